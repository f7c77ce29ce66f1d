/*
 * Routes policy alert events to ticketing integrations and keeps the integration cache in step
 * with configuration changes. start schedules a 30-second timer that writes the cache store to two
 * compressed files under config. It then seeds an in-memory profile map from the profile config
 * store and registers two local consumers. The change.notification consumer prunes cache entries
 * when a policy loses its integration action or is deleted, keeps the profile map current, and
 * sends the written files to HA observers when the cache is dirty. The integration consumer
 * completes each alert event with a timestamp, message and policy key, binds the alert to a
 * profile id through the cache, and forwards it to that integration's address.
 */
package com.ixnemex.integration;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.IntegrationCacheStore;
import com.ixnemex.store.IntegrationProfileConfigStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IntegrationEngine extends AbstractVerticle {

    /**
     * File name under config for the compressed items, history and profiles snapshot; also sent as
     * the cache name to HA observers.
     */
    public static final String INTEGRATIONS = "integrations";
    /**
     * File name under config for the compressed pending-events snapshot, also used as its cache
     * name for observers.
     */
    public static final String INTEGRATIONS_PENDING_EVENTS = "integrations-pending-events";
    public static final String ACK_ID = "ack.id";
    /**
     * Set to true on an event only when its alert key is bound to a profile for the first time;
     * later events for the same key do not get it from this engine.
     */
    public static final String CREATE_TICKET = "create.ticket";
    private static final Logger LOGGER = new Logger(IntegrationEngine.class, "integration", "Integration Engine");

    /**
     * Profile config by profile id, seeded in start and changed only by the profile change
     * notifications; an event whose profile id is missing here is not forwarded, and its alert key
     * is unbound.
     */
    private final Map<Long, JsonObject> integrationProfiles = new HashMap<>();

    @Override
    public void start(Promise<Void> promise) throws Exception {

        // Seconds left until a forced flush; each 30-second tick subtracts 30, so a setting of 300
        // forces a write on every tenth tick and a setting of 30 or less forces one on every tick.
        var refreshTimer = new AtomicInteger(MotadataConfigUtil.getIntegrationCacheFlushTimerSeconds());

        // persist the integration cache when it changed, and in any case once per flush interval
        vertx.setPeriodic(30000L, timer -> {

            // A change-driven write clears the update flag and raises the dirty flag, which lets
            // the next UPDATE_CACHE notification push the files to observers; the interval write
            // further down does not raise dirty.
            if (IntegrationCacheStore.getStore().updated()) {

                IntegrationCacheStore.getStore().setUpdate(false);

                IntegrationCacheStore.getStore().setDirty(true);

                // Each store map is copied into a new HashMap before encoding and the JSON bytes
                // are compressed; items, history (from getMappers) and profiles share one file,
                // while pending events get their own.
                Bootstrap.vertx().fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + INTEGRATIONS,
                        Buffer.buffer(CodecUtil.compress(new JsonObject().put("items", new HashMap<>(IntegrationCacheStore.getStore().getItems()))
                                .put("history", new HashMap<>(IntegrationCacheStore.getStore().getMappers()))
                                .put("profiles", new HashMap<>(IntegrationCacheStore.getStore().getProfiles()))
                                .encode().getBytes())));

                Bootstrap.vertx().fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + INTEGRATIONS_PENDING_EVENTS,
                        Buffer.buffer(CodecUtil.compress(new JsonObject().put("pendingEvents", new HashMap<>(IntegrationCacheStore.getStore().getPendingEvents())).encode().getBytes())));

            }

            // Counts down on every tick, including ticks that already wrote because of a change,
            // so a forced write can follow a change-driven one within the same tick.
            refreshTimer.set(refreshTimer.get() - 30);

            if (refreshTimer.get() <= 0) {

                Bootstrap.vertx().fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + INTEGRATIONS,
                        Buffer.buffer(CodecUtil.compress(new JsonObject().put("items", new HashMap<>(IntegrationCacheStore.getStore().getItems()))
                                .put("history", new HashMap<>(IntegrationCacheStore.getStore().getMappers()))
                                .put("profiles", new HashMap<>(IntegrationCacheStore.getStore().getProfiles()))
                                .encode().getBytes())));

                Bootstrap.vertx().fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + INTEGRATIONS_PENDING_EVENTS,
                        Buffer.buffer(CodecUtil.compress(new JsonObject().put("pendingEvents", new HashMap<>(IntegrationCacheStore.getStore().getPendingEvents())).encode().getBytes())));

                // The countdown restarts from the configured interval only after a forced write.
                refreshTimer.set(MotadataConfigUtil.getIntegrationCacheFlushTimerSeconds());
            }

        });

        // Seeds the profile map before the consumers are registered, keyed by each profile's id.
        JsonArray items = IntegrationProfileConfigStore.getStore().getItems();

        for (int index = 0; index < items.size(); index++) {

            JsonObject item = items.getJsonObject(index);

            integrationProfiles.put(item.getLong("id"), item);

        }
        vertx.eventBus().localConsumer("change.notification",
                message -> {

                    // valueOf turns the notification type string into an enum constant; types
                    // without a case below fall through the switch and change nothing.
                    switch (EventBusConstants.ChangeNotificationType.valueOf(((JsonObject) message.body()).getString("change.notification.type"))) {

                        case UPDATE_POLICY:

                            try {

                                JsonObject event = ((JsonObject) message.body());

                                if (event.containsKey("id")) {

                                    JsonObject item = MetricPolicyConfigStore.getStore().getItem(event.getLong("id"));

                                    if (item != null) {

                                        // Profile mappings for the policy are dropped when
                                        // policy.actions, or its integration entry, is missing,
                                        // null or empty; a policy that still has integration
                                        // actions keeps them, and an unknown policy id changes
                                        // nothing.
                                        if (!item.containsKey("policy.actions") || (item.getValue("policy.actions") == null)
                                                || !item.getJsonObject("policy.actions").containsKey(PolicyEngineConstants.PolicyTriggerActionType.INTEGRATION.getName())
                                                || (item.getJsonObject("policy.actions").getValue(PolicyEngineConstants.PolicyTriggerActionType.INTEGRATION.getName()) == null)
                                                || item.getJsonObject("policy.actions").getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.INTEGRATION.getName()).isEmpty()) {

                                            IntegrationCacheStore.getStore().removeProfiles(event.getString("id"));

                                        }
                                    }

                                }

                            } catch (Exception exception) {

                                LOGGER.error(exception);

                            }

                            break;

                        case DELETE_POLICY:

                            try {

                                JsonObject event = ((JsonObject) message.body());

                                if (event.containsKey("id")) {

                                    // A deleted policy gets both remove and removeProfiles with
                                    // its id as a string, whereas an updated policy only gets
                                    // removeProfiles.
                                    IntegrationCacheStore.getStore().remove(event.getString("id"));

                                    IntegrationCacheStore.getStore().removeProfiles(event.getString("id"));

                                }

                            } catch (Exception exception) {

                                LOGGER.error(exception);

                            }

                            break;

                        case UPDATE_CACHE:

                            // Only a change-driven timer write sets dirty, so observers receive
                            // the two files once per such write rather than on every notification;
                            // the contents are read back from disk as the timer last wrote them.
                            if (IntegrationCacheStore.getStore().dirty()) {

                                IntegrationCacheStore.getStore().setDirty(false);

                                HAConstants.notifyObserver(new JsonObject().put("cache.name", INTEGRATIONS)
                                        .put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + INTEGRATIONS)));


                                HAConstants.notifyObserver(new JsonObject().put("cache.name", INTEGRATIONS_PENDING_EVENTS)
                                        .put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + INTEGRATIONS_PENDING_EVENTS)));

                            }

                            break;

                        case ADD_INTEGRATION_PROFILE:

                        case UPDATE_INTEGRATION_PROFILE:

                            try {

                                JsonObject event = ((JsonObject) message.body());

                                // Only notifications with a non-null id and an integration key
                                // touch the map; the profile is re-read from the config store
                                // rather than taken from the message, so add and update share one
                                // path.
                                if (event.containsKey("id") && (event.getValue("id") != null) && event.containsKey("integration")) {

                                    integrationProfiles.put(event.getLong("id"), IntegrationProfileConfigStore.getStore().getItem(event.getLong("id")));

                                }

                            } catch (Exception exception) {

                                LOGGER.error(exception);

                            }

                            break;

                        case DELETE_INTEGRATION_PROFILE:

                            try {

                                JsonObject event = ((JsonObject) message.body());

                                if (event.containsKey("id") && (event.getValue("id") != null) && event.containsKey("integration")) {

                                    // Removal uses the same guard as the add path, so a
                                    // notification without an integration key leaves the map
                                    // unchanged.
                                    integrationProfiles.remove(event.getLong("id"));

                                }

                            } catch (Exception exception) {

                                LOGGER.error(exception);

                            }

                            break;
                    }

                })
                .exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("integration",
                message -> {

                    try {

                        JsonObject event = (JsonObject) message.body();

                        if (CommonUtil.traceEnabled()) {
                            
                            LOGGER.trace(String.format("received event : %s",event.encode()));
                            
                        }
                        
                        // Events without a timestamp are stamped with the current time in seconds
                        // on arrival.
                        if (!event.containsKey("event.timestamp")) {

                            event.put("event.timestamp", DateTimeUtil.currentSeconds());

                        }

                        // Events without a message get one built from their metric policy; this
                        // path reads policy.id and needs it to name an existing policy, or the
                        // lookup result is null and the event fails into the catch below.
                        if (!event.containsKey("message")) {

                            JsonObject item = MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id"));

                            JsonObject context = item.getJsonObject("policy.context");

                            String policyMessage = "";

                            // For an availability policy on object web01, with no instance and
                            // value "up", the message is "web01  is now Available"; any value
                            // other than Up (in any case) reads Unavailable.
                            if (item.getString("policy.type").equals(PolicyEngineConstants.PolicyType.AVAILABILITY.getName())) {

                                policyMessage = String.format("%s %s is now %s", ObjectConfigStore.getStore().getObjectName(event.getLong("entity.id")),
                                        event.getString("instance") != null ? event.getString("instance") : "",
                                        event.getString("value").equalsIgnoreCase("Up") ? "Available" : "Unavailable");

                            } else {

                                // Static policies take condition and threshold from the severity
                                // block matching the event's severity, blank when absent; trigger
                                // time is in seconds, so 300 shows as 5 mins and 90 as 1 by
                                // integer division. Other policy types leave the default message
                                // empty.
                                if (item.getString("policy.type").equals(PolicyEngineConstants.PolicyType.STATIC.getName())) {

                                    policyMessage = String.format("%s %s over %s was %s %s during last %s mins with %s abnormality occurrences.", event.getString("metric"), event.getString("instance") != null ? event.getString("instance") : "",
                                            ObjectConfigStore.getStore().getObjectName(event.getLong("entity.id")),
                                            context.getJsonObject("policy.severity").getJsonObject(event.getString("severity")) != null ? context.getJsonObject("policy.severity").getJsonObject(event.getString("severity")).getString("policy.condition") : "",
                                            context.getJsonObject("policy.severity").getJsonObject(event.getString("severity")) != null ? context.getJsonObject("policy.severity").getJsonObject(event.getString("severity")).getString("policy.threshold") : "", context.getInteger("policy.trigger.time") / 60,
                                            context.getInteger("policy.trigger.occurrences"));

                                }

                            }

                            // The policy's own message (empty when blank) and the built default
                            // are both passed to the placeholder replacement, whose result becomes
                            // the event message.
                            event.put("message", PolicyEngineConstants.replaceMetricPolicyPlaceholders(item, event, (item.getString("policy.message") != null && !item.getString("policy.message").isEmpty() ? item.getString("policy.message"): ""), policyMessage));

                        }

                        // A missing key joins entity, policy type, metric and, when non-empty,
                        // instance with ``||``; entity 42, type Static, metric cpu and no instance
                        // give 42``||``Static``||``cpu.
                        if (!event.containsKey("policy.key")) {

                            event.put("policy.key", event.getLong("entity.id") + "``||``" + (event.getValue("instance", null) != null && !event.getString("instance").isEmpty() ? event.getString("policy.type") + "``||``" + event.getString("metric") + "``||``" + event.getValue("instance") : event.getString("policy.type") + "``||``" + event.getString("metric")));
                        }

                        Long id = null;

                        // The cache key prefixes the policy id, so policy 7 with the key above
                        // gives 7``||``42``||``Static``||``cpu, and the same alert under two
                        // policies is tracked separately.
                        String key = event.getString("policy.id") + "``||``" + event.getString("policy.key");

                        // Any result other than -1 means the alert is already bound, and that
                        // profile id replaces the event's id when forwarded; a clear severity
                        // unbinds the key, but the clear event itself is still forwarded.
                        if (IntegrationCacheStore.getStore().getProfileId(key) != -1) {

                            id = IntegrationCacheStore.getStore().getProfileId(key);

                            if (event.containsKey("severity") && event.getString("severity").equalsIgnoreCase(GlobalConstants.Severity.CLEAR.name())) {

                                IntegrationCacheStore.getStore().removeItem(key);

                            }

                        } else {

                            // An unbound alert is bound only when the event carries a profile id;
                            // the event is then flagged for ticket creation and the key recorded,
                            // so later events for the same alert reuse this id even without one.
                            if (event.containsKey("id") && (event.getValue("id") != null)) {

                                event.put(CREATE_TICKET, true);

                                id = event.getLong("id");

                                IntegrationCacheStore.getStore().updateItem(key, id);

                            } else if (CommonUtil.traceEnabled()) {

                                // The dev-mode test send sits inside the trace check, so it only
                                // happens when tracing is also on.
                                LOGGER.trace(String.format("not generating ticket for severity : %s", event.getString("severity")));

                                if (MotadataConfigUtil.devMode()) {

                                    vertx.eventBus().send("test.integration", event);

                                }
                            }

                        }

                        if (id != null) {

                            // The profile must be in the local map and non-empty; otherwise the
                            // key is unbound and a warning logged, so the next event for this
                            // alert needs its own id to bind again.
                            JsonObject item = integrationProfiles.get(id);

                            if ((item != null) && (!item.isEmpty())) {

                                Long integration = item.containsKey("integration") ? item.getLong("integration"): null;

                                if (integration != null) {

                                    // Two integration ids are forwarded to their type name plus
                                    // ".integration", with the profile id written into the event;
                                    // the notification integration's id reaches the default case
                                    // and nothing is sent.
                                    switch (IntegrationConstants.IntegrationId.valueOfName(item.getLong("integration"))) {

                                        case SERVICENOW:

                                            vertx.eventBus().send(IntegrationConstants.IntegrationType.SERVICENOW.getName() + ".integration", event.put("id", id));

                                            break;

                                        case SERVICEOPS:

                                            vertx.eventBus().send(IntegrationConstants.IntegrationType.SERVICEOPS.getName() + ".integration", event.put("id", id));

                                            break;

                                        default:

                                            break;
                                    }
                                } else {

                                    // A profile without an integration field is handled like an
                                    // unknown profile: the key is unbound and a warning logged.
                                    IntegrationCacheStore.getStore().removeItem(key);

                                    LOGGER.warn(String.format("invalid integration request received for integration profile with integration id: %s", item.getLong("integration")));

                                    if (MotadataConfigUtil.devMode()) {

                                        vertx.eventBus().send("test.integration", event.put("message", "invalid integration request received"));

                                    }

                                }

                            } else {

                                IntegrationCacheStore.getStore().removeItem(key);

                                LOGGER.warn(String.format("invalid integration request received for integration profile id: %s", event.getLong("id")));

                                if (MotadataConfigUtil.devMode()) {

                                    vertx.eventBus().send("test.integration", event.put("message", "invalid integration request received"));

                                }

                            }

                        }

                    } catch (Exception exception) {

                        // Any failure while handling one event is logged and that event is not
                        // retried here; the consumer stays registered for later events.
                        LOGGER.error(exception);

                    }

                });

        // Completes startup right after registration; neither consumer waits for the timer's first
        // run.
        promise.complete();

    }

}
