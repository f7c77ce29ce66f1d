/*
 * Tracks browser sessions and policy notifications for the UI, and is driven entirely by event-bus
 * messages. Severity changes are buffered per session and delivered in one batch on each
 * "user.ping", grouped by severity type. Every incoming policy notification goes into a bounded
 * newest-last list and raises per-user counters. The ping and query handlers use those counters to
 * decide how many of the newest entries to filter by the user's visible objects and then publish.
 * All maps are plain HashMaps touched only from this verticle's handlers. A session must ping once
 * before "active.notification.query" can resolve its user.
 */
package com.ixnemex.policy;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SeverityChangeEventProcessor extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(SeverityChangeEventProcessor.class, "policy", "Severity Change Event Processor");
    /**
     * Session id to pending severity changes keyed by policy key; each value maps the policy key
     * to its severity plus a "severity.type" used for grouping, and the buffer is cleared once a
     * ping delivers it.
     */
    private final Map<String, JsonObject> eventsBySessionId = new HashMap<>();
    /**
     * Epoch millis of each session's last ping or severity query; the periodic sweep expires
     * sessions from it.
     */
    private final Map<String, Long> ticksBySessionId = new HashMap<>();
    /**
     * Per-user notifications since the user last cleared them; it grows by one per notification,
     * as the list does, and both stop at MAX_NOTIFICATIONS, so it stays no larger than the list
     * size and is used as a window over the newest entries.
     */
    private final Map<Long, Integer> notificationCounts = new HashMap<>();
    /**
     * Same kind of counter, kept only for users whose popup preference is "yes"; it is reset to 0
     * after a popup batch is pushed, so it counts notifications not yet popped up.
     */
    private final Map<Long, Integer> recentNotificationCounts = new HashMap<>();
    private final Map<String, Long> activeSessions = new HashMap<>();
    /**
     * User id to that user's live session ids, so one computed result is published to every open
     * session of the user.
     */
    private final Map<Long, Set<String>> activeUsers = new HashMap<>();
    /**
     * Caps both the retained notification list and every counter.
     */
    private final static int MAX_NOTIFICATIONS = MotadataConfigUtil.getMaxPolicyNotifications();
    /**
     * Notification messages, oldest first; the oldest is evicted when the list is full.
     */
    private final List<JsonObject> triggeredNotifications = new LinkedList<>();

    /**
     * Log, flow and trap policies are event based: they skip the object visibility check, are not
     * trigger-checked and are counted by event timestamp instead of policy key.
     */
    private static boolean isEventPolicy(final JsonObject item) {
        return item.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.LOG.getName()) ||
                item.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.FLOW.getName()) ||
                item.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.TRAP.getName());
    }

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        // Seeding counters for all configured users means notifications that arrive before a
        // user's first ping are still counted.
        final JsonArray ids = UserConfigStore.getStore().getIds();

        for (int i = 0; i < ids.size(); i++) {

            // every known user starts counting notifications at startup
            notificationCounts.put(ids.getLong(i), 0);

            final JsonObject preferences = UserConfigStore.getStore().getItem(ids.getLong(i)).getJsonObject("user.preferences");

            // A missing popup key or any value other than "yes" leaves the user without a popup
            // counter.
            if (preferences.containsKey("user.preference.notification.popup.status") && preferences.getString("user.preference.notification.popup.status").equalsIgnoreCase("yes")) {

                recentNotificationCounts.put(ids.getLong(i), 0);
            }
        }

        // Keeps popup counters in step with user updates: switching to "yes" starts a counter at 0
        // without resetting an existing one, any other value drops it, and an update without the
        // key changes nothing.
        final MessageConsumer<Object> preferenceChangeConsumer = vertx.eventBus().localConsumer("change.notification", message -> {

            final JsonObject ebMessage = (JsonObject) message.body();

            try {

                // valueOf throws IllegalArgumentException for an unknown type name, which the
                // catch below logs.
                if (ebMessage.containsKey("change.notification.type") && EventBusConstants.ChangeNotificationType.valueOf(ebMessage.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.UPDATE_USER) {

                    final JsonObject preferences = UserConfigStore.getStore().getItem(ebMessage.getLong("id")).getJsonObject("user.preferences");
                    if (preferences.containsKey("user.preference.notification.popup.status")) {
                        if (preferences.getString("user.preference.notification.popup.status").equalsIgnoreCase("yes")) {
                            recentNotificationCounts.putIfAbsent(ebMessage.getLong("id"), 0);
                        } else {
                            recentNotificationCounts.remove(ebMessage.getLong("id"));
                        }
                    }
                }

            } catch (Exception exception) {

                LOGGER.error(exception);
            }
        });

        preferenceChangeConsumer.exceptionHandler(throwable -> LOGGER.error(throwable));

        vertx.eventBus().localConsumer("active.notification.query", message -> {

            final JsonObject ebMessage = (JsonObject) message.body();

            // Null when the session has not pinged yet, which falls through to the bare "fail"
            // reply below.
            final Long userId = activeSessions.get(ebMessage.getString("session-id"));

            if (notificationCounts.containsKey(userId) && notificationCounts.get(userId).intValue() > 0 && !triggeredNotifications.isEmpty()) {

                // The default id sees every object; other users see only objects in their groups.
                // Passing true keeps only metric policies that are still triggered.
                filterNotifications(notificationCounts.get(userId).intValue(), true, userId.equals(GlobalConstants.DEFAULT_ID) ? ObjectConfigStore.getStore().getObjectIds() : ObjectConfigStore.getStore().getObjectIdsByGroups(UserConfigStore.getStore().getItem(userId, false).getJsonArray("user.groups"))).onComplete(handler -> {

                    if (handler.succeeded()) {

                        EventBusConstants.publish(ebMessage.getString("session-id"), "active.notification.query", new JsonObject()
                                .put("status", "succeed")
                                .put("result", handler.result()));
                    } else {

                        EventBusConstants.publish(ebMessage.getString("session-id"), "active.notification.query", new JsonObject()
                                .put("status", "fail")
                                .put("message", handler.cause()));
                    }

                });
            } else {

                // Also sent when the count is zero or no notifications are retained, so the UI
                // always gets an answer on the session address.
                EventBusConstants.publish(ebMessage.getString("session-id"), "active.notification.query", new JsonObject()
                        .put("status", "fail"));

            }
        });

        // Marks everything read for the session's user; the empty reply is sent even when the
        // lookup fails, so the requester's call still completes.
        vertx.eventBus().localConsumer("active.notification.clear", message -> {

            try {
                final Long userId = activeSessions.get(((JsonObject) message.body()).getString("session-id"));
                if (userId != null) {
                    notificationCounts.put(userId, 0);
                }
            } catch (Exception exception) {

                LOGGER.error(exception);
            }
            message.reply(new JsonObject());
        });

        vertx.eventBus().localConsumer("policy.notification", message -> {

            final JsonObject ebMessage = (JsonObject) message.body();

            try {
                // Replacing the value of an existing key does not change the map's structure
                // during forEach. With MAX 100, a counter at 100 stays at 100 while the list drops
                // its oldest entry, so the window keeps covering the newest 100.
                notificationCounts.forEach((key, value) -> {
                    if (notificationCounts.getOrDefault(key, 0) < MAX_NOTIFICATIONS) {
                        notificationCounts.put(key, notificationCounts.getOrDefault(key, 0) + 1);
                    }
                });

                recentNotificationCounts.forEach((key, value) -> {
                    if (recentNotificationCounts.getOrDefault(key, 0) < MAX_NOTIFICATIONS) {
                        recentNotificationCounts.put(key, recentNotificationCounts.getOrDefault(key, 0) + 1);
                    }
                });

                // Evicting before appending keeps the list at most MAX_NOTIFICATIONS long.
                if (triggeredNotifications.size() >= MAX_NOTIFICATIONS) {
                    triggeredNotifications.removeFirst();
                }

                triggeredNotifications.add(ebMessage);
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        });

        vertx.eventBus().localConsumer("severity.query", message -> {

            final JsonObject ebMessage = (JsonObject) message.body();

            try {

                final String sessionId = ebMessage.getString("session-id");

                // A severity query re-registers the session with an empty buffer right after the
                // full snapshot is sent, so later pings carry only changes made after the
                // snapshot.
                ticksBySessionId.put(sessionId, System.currentTimeMillis());
                eventsBySessionId.put(sessionId, new JsonObject());
                EventBusConstants.publish(sessionId, "severity.query", MetricPolicyCacheStore.getStore().getSeverities());
            } catch (Exception exception) {

                LOGGER.error(exception);
            }
        });

        vertx.eventBus().localConsumer("severity.change", message -> {

            final JsonObject ebMessage = (JsonObject) message.body();

            if (CommonUtil.traceEnabled()) {

                LOGGER.trace(ebMessage.encode());
            }

            try {

                // Fans each change into every registered session's buffer; a later change for the
                // same policy key overwrites the earlier one, so each session sees only the latest
                // severity per key.
                eventsBySessionId.forEach((key, value) -> value.put(ebMessage.getString("policy.key"), new JsonObject().put(ebMessage.getString("policy.key"), ebMessage.getString("severity")).put("severity.type", ebMessage.getString("severity.type"))));
            } catch (Exception exception) {

                LOGGER.error(exception);
            }
        });

        vertx.eventBus().localConsumer("user.ping", message -> {

            final JsonObject ebMessage = (JsonObject) message.body();

            try {

                final String sessionId = ebMessage.getString("session-id");

                ticksBySessionId.put(sessionId, System.currentTimeMillis());

                // A session that pings without a prior severity query still gets a buffer here.
                eventsBySessionId.computeIfAbsent(sessionId, value -> new JsonObject());

                if (!eventsBySessionId.get(sessionId).isEmpty()) {

                    final Iterator<Map.Entry<String, Object>> iterator = eventsBySessionId.get(sessionId).iterator();

                    final JsonObject result = new JsonObject();

                    while (iterator.hasNext()) {

                        // Regroups by type, for example entries {k1:{k1:"S1",severity.type:"T"}}
                        // and {k2:{k2:"S2",severity.type:"T"}} become {"T":{k1:"S1",k2:"S2"}};
                        // entries without a type are dropped.
                        final JsonObject status = JsonObject.mapFrom(iterator.next().getValue());

                        final String type = CommonUtil.getString(status.remove("severity.type"));

                        if (type != null) {

                            if (result.containsKey(type)) {
                                result.getJsonObject(type).mergeIn(status);
                            } else {
                                result.put(type, new JsonObject().mergeIn(status));
                            }
                        }
                    }

                    EventBusConstants.publish(sessionId, "severity.query", result);
                    // Clearing after publishing delivers each buffered change once per session.
                    eventsBySessionId.get(sessionId).clear();
                }

                // The first ping binds the session to the user found by "user.name"; later pings
                // reuse that binding.
                activeSessions.computeIfAbsent(sessionId, value -> UserConfigStore.getStore().getItemByValue("user.name", ebMessage.getString("user.name")).getLong("id"));

                final Long userId = activeSessions.get(sessionId);

                activeUsers.computeIfAbsent(userId, value -> new HashSet<>()).add(sessionId);

                // Users created after startup get their counters here.
                notificationCounts.putIfAbsent(userId, 0);

                if (!recentNotificationCounts.containsKey(userId) && UserConfigStore.getStore().getItem(userId, false).getJsonObject("user.preferences").getString("user.preference.notification.popup.status", "no").equalsIgnoreCase("yes")) {

                    recentNotificationCounts.put(userId, 0);
                }

                final JsonArray objectIds = userId.equals(GlobalConstants.DEFAULT_ID) ? ObjectConfigStore.getStore().getObjectIds() : ObjectConfigStore.getStore().getObjectIdsByGroups(UserConfigStore.getStore().getItem(userId, false).getJsonArray("user.groups"));

                // Pushes the newest unseen popup notifications, without the trigger check, to all
                // of the user's sessions, and resets the popup counter only when filtering
                // succeeds. For example, a count of 3 filters the last three list entries by the
                // user's objects.
                if (recentNotificationCounts.containsKey(userId) && recentNotificationCounts.get(userId).intValue() > 0 && !triggeredNotifications.isEmpty()) {

                    filterNotifications(recentNotificationCounts.get(userId).intValue(), false, objectIds).onComplete(handler -> {

                        if (handler.succeeded()) {
                            recentNotificationCounts.put(userId, 0);
                            activeUsers.get(userId).forEach(s -> EventBusConstants.publish(s, "severity.change", new JsonObject().put("result", handler.result())));
                        }
                    });
                }

                // Badge count: the distinct keys among the newest entries visible to the user, so
                // repeated triggers of the same entity, policy, metric and instance count once.
                final long counts = getActiveNotificationCount(notificationCounts.get(userId), objectIds);

                activeUsers.get(userId).forEach(s -> EventBusConstants.publish(s, "ui.notification.active.notification.query", new JsonObject().put("count", counts)));

            } catch (Exception exception) {

                LOGGER.error(exception);
            }
        });

        // drop sessions that have not pinged within the last five minutes
        vertx.setPeriodic(TimeUnit.MINUTES.toMillis(MotadataConfigUtil.getUISessionTimeoutMinutes()), timer -> {

            // Runs on the configured session-timeout interval, but a session expires only after
            // the fixed five-minute cutoff below; removal goes through the iterator so the map is
            // not modified mid-iteration.
            final Iterator<Map.Entry<String, Long>> iterator = ticksBySessionId.entrySet().iterator();

            while (iterator.hasNext()) {
                final Map.Entry<String, Long> entry = iterator.next();
                if (entry.getValue() < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5L)) {
                    if (CommonUtil.debugEnabled()) {
                        LOGGER.debug("removing " + entry.getKey());
                    }
                    eventsBySessionId.remove(entry.getKey());
                    // Only sessions already bound to a user are removed from activeUsers; the
                    // activeSessions binding itself is kept.
                    if (activeSessions.containsKey(entry.getKey())) {
                        activeUsers.get(activeSessions.get(entry.getKey())).remove(entry.getKey());
                    }
                    iterator.remove();
                }
            }
        });
        // Start completes synchronously once every handler and the timer are registered.
        promise.complete();
    }

    /**
     * Scans the newest count entries, indices size-count through size-1, oldest first. When active
     * is true it first requests the currently triggered metric policies, keyed like the policy
     * keys below; otherwise trigger stays null and is never read.
     */
    private Future<JsonArray> filterNotifications(final int count, final boolean active, final JsonArray ids) {

        final Promise<JsonArray> promise = Promise.promise();

        final JsonArray qualified = new JsonArray();

        try {

            final Promise<JsonObject> durationPromise = Promise.promise();

            if (active) {

                Bootstrap.vertx().eventBus().request("policy.metric.trigger.duration.query", new JsonObject(), handler -> {

                    if (handler.succeeded()) {
                        durationPromise.complete((JsonObject) handler.result().body());
                    } else {

                        LOGGER.error(handler.cause());
                        // A failed request fails the returned future, so callers publish a failure
                        // or skip the push.
                        durationPromise.fail(handler.cause());
                    }
                });
            } else {
                durationPromise.complete(null);
            }

            durationPromise.future().onComplete(future -> {

                try {

                    if (future.succeeded()) {

                        final JsonObject trigger = future.result();

                        final HashSet<Object> addedPolicyKeys = new HashSet<>();

                        for (int i = triggeredNotifications.size() - count; i < triggeredNotifications.size(); i++) {

                            final JsonObject notification = triggeredNotifications.get(i);

                            if (isEventPolicy(notification)) {
                                qualified.add(notification);
                            } else {
                                // A metric notification passes only when its entity's object id is
                                // among the visible ids; a null ids array excludes all of them.
                                if (ids != null && ids.contains(ObjectConfigStore.getStore().getObjectId(notification.getLong("entity.id")))) {

                                    final JsonObject policy = MetricPolicyConfigStore.getStore().getItem(notification.getLong("id"), false);

                                    if (active) {

                                        // For example, entity 5, policy 7, metric "m" and instance
                                        // "eth0" give "5``||``7``||``m``||``eth0"; with no
                                        // instance or an empty one the key is "5``||``7``||``m".
                                        final String policyKey = CommonUtil.getString(notification.getLong("entity.id") + "``||``" + notification.getLong("id") + "``||``" + (notification.getValue("instance", null) != null && !CommonUtil.getString(notification.getValue("instance")).isEmpty() ? notification.getString("metric") + "``||``" + notification.getValue("instance") : notification.getString("metric")));

                                        final JsonObject triggerValue = trigger.containsKey(policyKey) ? trigger.getJsonObject(policyKey) : null;

                                        // Kept only while the policy is still triggered at the
                                        // notification's own severity, so cleared or re-graded
                                        // alerts drop out of the active list.
                                        if (triggerValue != null && triggerValue.getString("severity").equalsIgnoreCase(notification.getString("severity"))) {

                                            // Within one call only the oldest window entry for
                                            // each key is kept; the result merges the
                                            // notification, the trigger data and the object's
                                            // configuration.
                                            if (!addedPolicyKeys.contains(policyKey.hashCode())) {

                                                qualified.add(new JsonObject().mergeIn(notification).mergeIn(triggerValue).mergeIn(ObjectConfigStore.getStore().getItem(notification.getLong("entity.id"), false)).put("policy.name", policy.getString("policy.name")));

                                                addedPolicyKeys.add(policyKey.hashCode());
                                            }
                                        }
                                    } else {
                                        // Popup path: no trigger check and no de-duplication; for
                                        // application metric types the metric type is shown as the
                                        // instance.
                                        qualified.add(new JsonObject().mergeIn(notification).put("policy.name", policy.getString("policy.name")).put("instance", NMSConstants.APPLICATION_TYPES.contains(notification.getString("metric.type")) ? notification.getString("metric.type") : notification.getString("instance")));
                                    }
                                }
                            }
                        }
                        if (CommonUtil.traceEnabled()) {
                            LOGGER.trace(String.format(" qualified items : %s , count : %s , notification : %s ", qualified, qualified.size(), active));
                        }

                        // Completed inside the duration callback, so with active true the result
                        // arrives only after the request round trip.
                        promise.complete(qualified);
                    } else {
                        promise.fail(future.cause());
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                    promise.fail(exception);
                }
            });

        } catch (Exception exception) {

            LOGGER.error(exception);
            promise.fail(exception);
        }
        return promise.future();
    }


    /**
     * Uses the same window and visibility rules as filterNotifications without the trigger check,
     * and counts distinct keys: event policies by timestamp, metric policies by the
     * entity/policy/metric/instance key.
     */
    private long getActiveNotificationCount(final int count, final JsonArray ids) {
        return triggeredNotifications.subList(triggeredNotifications.size() - count, triggeredNotifications.size())
                .stream().filter(json -> isEventPolicy(json) || ids != null && ids.contains(ObjectConfigStore.getStore().getObjectId(json.getLong("entity.id")))).map(json ->
                        isEventPolicy(json) ? CommonUtil.getString(json.getLong("event.timestamp")) :
                                CommonUtil.getString(json.getLong("entity.id") + "``||``" + json.getLong("id") + "``||``" + (json.getValue("instance", null) != null && !CommonUtil.getString(json.getValue("instance")).isEmpty() ? json.getString("metric") + "``||``" + json.getValue("instance") : json.getString("metric")))
                ).distinct().count();
    }

    @Override
    public void stop(final Promise<Void> promise) throws Exception {
        // Vert.x unregisters this verticle's consumers and cancels its timer on undeploy, so
        // nothing else is released here.
        promise.complete();
    }

}
