/*
 * Serves object configuration snapshots to UI sessions over the event bus. A "config.query"
 * request builds the filtered object list at once, enriches each object by category or type, and
 * publishes it to that session. "config.change" notifications are debounced for three seconds; the
 * enriched list is then cached in configChanges and every known session is flagged. Each
 * "user.ping" records the session's last tick and, if the session is flagged, publishes the cached
 * list and clears the flag. Users other than the default one receive only objects that share a
 * group with them, and a periodic sweep forgets sessions idle for five minutes.
 */
package com.ixnemex.db;

import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.ArchivedObjectConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectManagerCacheStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ConfigDBChangeEventProcessor extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(ConfigDBChangeEventProcessor.class, "db", "Config DB Change Event Processor");

    /**
     * Last enriched object list built by the change timer and read by user.ping; its contents are
     * replaced as a whole each time.
     */
    private final JsonArray configChanges = new JsonArray();
    /**
     * Per session, true means a newer configChanges list has not yet been published to it. A
     * session enters this map on its first ping or query.
     */
    private final Map<String, Boolean> statuesBySessionId = new HashMap<>();
    /**
     * Time in milliseconds of each session's last ping or query, read by the expiry sweep.
     */
    private final Map<String, Long> ticksBySessionId = new HashMap<>();
    /**
     * Taken once from the object manager cache store when the verticle is constructed, and sent as
     * "metric.database" in every reply.
     */
    private final JsonArray OBJECT_ITEMS = ObjectManagerCacheStore.getStore().getItems();
    /**
     * While true a timer is already scheduled, so further config.change messages are dropped.
     */
    private boolean timerPending = false;

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        vertx.eventBus()
                .localConsumer("config.change")
                .handler(message -> {
                    // Changes at 0 s, 1 s and 2.5 s all fall into the timer set at 0 s, which
                    // fires at 3 s; a change at 3.5 s starts a new timer.
                    if (!timerPending) {
                        timerPending = true;
                        vertx.setTimer(3000, timerId -> {
                            vertx.cancelTimer(timerId);
                            // collect changes for a short while, then rebuild the object list for all sessions
                            try {
                                // Category checks come first, so the virtualization, wireless and
                                // port branches apply only to objects that are neither SERVER nor
                                // CLOUD.
                                final var objects = ObjectConfigStore.getStore().getFilteredItems();
                                for (var index = 0; index < objects.size(); index++) {
                                    var object = objects.getJsonObject(index);
                                    if (object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVER.getName())) {
                                        var result = NMSConstants.getServerApps(MetricConfigStore.getStore().getItemsByObject(objects.getJsonObject(index).getLong("id")));
                                        object.put("apps", result.getJsonArray("apps"));
                                        object.put("app.process", result.getJsonObject("app.process"));
                                    } else if (object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName())) {
                                        var item = ObjectConfigStore.getStore().getItem(object.getLong("id"));
                                        if (item.containsKey("object.make.model")) {
                                            // Lower-casing and then capitalizing turns a
                                            // make/model of "AWS" into "Aws".
                                            object.put("object.make.model", StringUtils.capitalize(ObjectConfigStore.getStore().getItem(object.getLong("id")).getString("object.make.model").toLowerCase()));
                                        }

                                    } else if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.VMWARE_ESXI.getName()) || object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CITRIX_XEN.getName()) || object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.HYPER_V.getName()) || object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.NUTANIX.getName())) {
                                        object.put("vms", NMSConstants.getInstances(objects.getJsonObject(index).getLong("id"), "vms"));
                                    } else if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CISCO_WIRELESS.getName()) || object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.RUCKUS_WIRELESS.getName()) || object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.ARUBA_WIRELESS.getName())) {
                                        object.put("access.points", NMSConstants.getInstances(objects.getJsonObject(index).getLong("id"), "access.points"));
                                    } else if (object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName()) && (object.getString("object.type").equalsIgnoreCase("port"))) {
                                        // A port check with target "web01" and context port 8080
                                        // gets target "web01:8080".
                                        object.put("object.target", object.getString("object.target") + ":" + ObjectConfigStore.getStore().getItem(object.getLong("id")).getJsonObject("object.context").getInteger("port"));
                                    }

                                    if (object.getJsonArray("object.tags") != null) {
                                        // Tag ids are replaced by the tag items resolved from the
                                        // tag store.
                                        object.put("object.tags", TagConfigStore.getStore().getItems(object.getJsonArray("object.tags")));
                                    }
                                }
                                // The final array is cleared and refilled in place, so ping
                                // handlers read the new list through the same reference.
                                configChanges.clear();
                                configChanges.addAll(objects);
                                // Only values of existing keys are overwritten, so changing the
                                // map inside its own forEach is allowed; sessions first seen later
                                // start unflagged.
                                statuesBySessionId.forEach((k, v) -> statuesBySessionId.put(k, true));
                                timerPending = false;
                            } catch (final Exception exception) {
                                // The flag is reset on failure as well, otherwise no later change
                                // would ever schedule a timer.
                                timerPending = false;
                                LOGGER.error(exception);
                            }
                        });
                    }
                }).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("user.ping", event -> {
            final var body = (JsonObject) event.body();

            try {
                final var sessionId = body.getString("session-id");
                ticksBySessionId.put(sessionId, System.currentTimeMillis());
                // A new session starts unflagged, so its first ping sends nothing until a change
                // occurs or it queries.
                statuesBySessionId.computeIfAbsent(sessionId, k -> false);
                final var user = UserConfigStore.getStore().getItemByValue("user.name", body.getString("user.name"));

                if (statuesBySessionId.get(sessionId)) {
                    // The default user gets the whole cached list; every other user gets it
                    // filtered by group.
                    if (user.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {
                        // While the cache is empty the flag stays true, so a later ping tries
                        // again.
                        if (!configChanges.isEmpty()) {
                            statuesBySessionId.put(sessionId, false);
                            // With archived objects enabled a copy is extended, so archived
                            // entries never end up in configChanges.
                            EventBusConstants.publish(sessionId, "config.query", getConfigContext().put("metric.database", OBJECT_ITEMS).put("objects", MotadataConfigUtil.archivedObjectEnabled() ? configChanges.copy().addAll(ArchivedObjectConfigStore.getStore().getArchivedObjects()) : configChanges));
                        }
                    } else {
                        // For other users the flag is cleared and a reply is published even when
                        // no object qualifies, which sends an empty list.
                        final var qualifiedObjects = new JsonArray();
                        if (!configChanges.isEmpty()) {
                            for (var i = 0; i < configChanges.size(); i++) {
                                final var object = configChanges.getJsonObject(i);
                                // User groups [3, 7] match object groups [7] and the object is
                                // included; object groups [2] share nothing and it is left out.
                                if (user.getJsonArray("user.groups").stream().anyMatch(object.getJsonArray("object.groups")::contains)) {
                                    qualifiedObjects.add(object);
                                }
                            }
                        }
                        statuesBySessionId.put(sessionId, false);
                        // qualifiedObjects is built fresh for each ping, so adding archived
                        // objects to it changes no shared state.
                        EventBusConstants.publish(sessionId, "config.query", getConfigContext().put("metric.database", OBJECT_ITEMS).put("objects", MotadataConfigUtil.archivedObjectEnabled() ? qualifiedObjects.addAll(ArchivedObjectConfigStore.getStore().getArchivedObjects()) : qualifiedObjects));
                    }
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        });

        vertx.eventBus().localConsumer("config.query", event -> {
            final var body = (JsonObject) event.body();

            try {
                final var user = UserConfigStore.getStore().getItemByValue("user.name", body.getString("user.name"));
                final var sessionId = body.getString("session-id");
                ticksBySessionId.put(sessionId, System.currentTimeMillis());
                // The query answers in full, so any pending flag is cleared; otherwise the next
                // ping would resend the same list.
                statuesBySessionId.put(sessionId, false);
                // The same enrichment as in the debounce timer, run again for every query.
                final var objects = ObjectConfigStore.getStore().getFilteredItems();
                for (var index = 0; index < objects.size(); index++) {
                    final var object = objects.getJsonObject(index);
                    if (object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVER.getName())) {
                        var result = NMSConstants.getServerApps(MetricConfigStore.getStore().getItemsByObject(objects.getJsonObject(index).getLong("id")));
                        object.put("apps", result.getJsonArray("apps"));
                        object.put("app.process", result.getJsonObject("app.process"));
                    } else if (object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName())) {
                        var item = ObjectConfigStore.getStore().getItem(object.getLong("id"));
                        if (item.containsKey("object.make.model")) {
                            object.put("object.make.model", StringUtils.capitalize(ObjectConfigStore.getStore().getItem(object.getLong("id")).getString("object.make.model").toLowerCase()));
                        }
                    } else if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.VMWARE_ESXI.getName()) || object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CITRIX_XEN.getName()) || object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.HYPER_V.getName()) || object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.NUTANIX.getName())) {
                        object.put("vms", NMSConstants.getInstances(objects.getJsonObject(index).getLong("id"), "vms"));
                    } else if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CISCO_WIRELESS.getName()) || object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.RUCKUS_WIRELESS.getName()) || object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.ARUBA_WIRELESS.getName())) {
                        object.put("access.points", NMSConstants.getInstances(objects.getJsonObject(index).getLong("id"), "access.points"));
                    } else if (object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName()) && (object.getString("object.type").equalsIgnoreCase("port"))) {
                        object.put("object.target", object.getString("object.target") + ":" + ObjectConfigStore.getStore().getItem(object.getLong("id")).getJsonObject("object.context").getInteger("port"));
                    }
                    if (object.getJsonArray("object.tags") != null) {
                        object.put("object.tags", TagConfigStore.getStore().getItems(object.getJsonArray("object.tags")));
                    }
                }
                if (user.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {
                    EventBusConstants.publish(body.getString("session-id"), "config.query", getConfigContext().put("metric.database", OBJECT_ITEMS).put("objects", MotadataConfigUtil.archivedObjectEnabled() ? objects.addAll(ArchivedObjectConfigStore.getStore().getArchivedObjects()) : objects));
                } else {
                    final var qualifiedObjects = new JsonArray();
                    for (var i = 0; i < objects.size(); i++) {
                        // The try sits inside the loop, so an object without groups, whose method
                        // reference throws, is logged and skipped without stopping the reply.
                        try {
                            final var object = objects.getJsonObject(i);
                            if (user.getJsonArray("user.groups").stream().anyMatch(object.getJsonArray("object.groups")::contains)) {
                                qualifiedObjects.add(object);
                            }
                        } catch (final Exception exception) {
                            LOGGER.error(exception);
                        }
                    }
                    EventBusConstants.publish(body.getString("session-id"), "config.query", getConfigContext().put("metric.database", OBJECT_ITEMS).put("objects", MotadataConfigUtil.archivedObjectEnabled() ? qualifiedObjects.addAll(ArchivedObjectConfigStore.getStore().getArchivedObjects()) : qualifiedObjects));
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        });

        vertx.eventBus().localConsumer("ui.notification.user.notification.clear", event -> {
            final var body = (JsonObject) event.body();
            // Forwards the clear request and publishes the reply body to the requesting session.
            vertx.eventBus().request("user.notification.clear", body, handler -> EventBusConstants.publish(body.getString("session-id"), "ui.notification.user.notification.clear", (JsonObject) handler.result().body()));
        }).exceptionHandler(LOGGER::error);

        // The sweep runs every session-timeout minutes but expires after a fixed five; with a
        // 10-minute interval an idle session can linger up to about 15 minutes.
        vertx.setPeriodic(TimeUnit.MINUTES.toMillis(MotadataConfigUtil.getUISessionTimeoutMinutes()), handler -> {
            final var iterator = ticksBySessionId.entrySet().iterator();
            while (iterator.hasNext()) {
                final var entry = iterator.next();
                if (entry.getValue() < (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5))) {
                    if (CommonUtil.debugEnabled()) {
                        LOGGER.debug("removing " + entry.getKey());
                    }
                    statuesBySessionId.remove(entry.getKey());
                    // Removing through the iterator avoids a ConcurrentModificationException; both
                    // maps drop the session, so a returning session starts unflagged.
                    iterator.remove();
                }
            }
        });

        promise.complete();
    }

    /**
     * Adds to the metric types each distinct object type of agent-backed objects not already
     * there, then returns the object types, those metric types and the license details.
     */
    private JsonObject getConfigContext() {
        final var metricTypes = MetricConfigStore.getStore().getMetricTypes();
        ObjectConfigStore.getStore().getItemsByAgentIds().stream().filter(entry -> !metricTypes.contains(entry.getString("object.type"))).map(entry -> entry.getString("object.type")).distinct().toList().forEach(metricTypes::add);
        return new JsonObject().put("object.type", ObjectConfigStore.getStore().getObjectTypes()).put("metric.type", metricTypes).put("license", LicenseUtil.getLicenseDetails());
    }

}
