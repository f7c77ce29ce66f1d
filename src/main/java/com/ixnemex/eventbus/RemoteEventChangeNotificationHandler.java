/*
 * Receives change notifications on the local event bus address change.notification and acts on
 * each one by its change.notification.type. Discovery, rediscovery, plugin-engine and topology
 * commands are relayed to their own addresses. Configuration snapshots and deltas are applied to
 * the matching config store and then announced. Log-level changes take effect at once and fall
 * back to the info level after a timed delay. Collection names in messages are resolved to stores
 * through one fixed lookup table, so a collection not listed there is never stored.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.AbstractConfigStore;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ApplicationMapperConfigStore;
import com.ixnemex.store.BusinessHourConfigStore;
import com.ixnemex.store.ConfigTemplateConfigStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.DependencyMapperConfigStore;
import com.ixnemex.store.DiscoveryConfigStore;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.FlowASMapperConfigStore;
import com.ixnemex.store.FlowGeolocationMapperConfigStore;
import com.ixnemex.store.FlowSamplingRateConfigStore;
import com.ixnemex.store.FlowSettingsConfigStore;
import com.ixnemex.store.LogParserConfigStore;
import com.ixnemex.store.LogParserPluginConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPluginConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ProtocolMapperConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.store.SNMPDeviceCatalogConfigStore;
import com.ixnemex.store.SNMPOIDGroupConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.StorageProfileConfigStore;
import com.ixnemex.store.SystemFileConfigStore;
import com.ixnemex.store.SystemProcessConfigStore;
import com.ixnemex.store.SystemServiceConfigStore;
import com.ixnemex.store.TopologyPluginConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs as a verticle whose work all happens inside the one consumer callback, so the timer field
 * is only read and written from that callback.
 */
public class RemoteEventChangeNotificationHandler extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(RemoteEventChangeNotificationHandler.class, "event-bus", "Remote Event Change Notification Handler");

    /**
     * Maps each collection name, as sent in change notifications, to the singleton store that
     * caches that collection's items by id. Map.ofEntries builds an immutable map that rejects
     * duplicate keys when the class loads and throws on a null lookup key, so each new collection
     * needs a unique name here.
     */
    private static final Map<String, AbstractConfigStore> STORES_BY_COLLECTION = Map.ofEntries(Map.entry("discovery", DiscoveryConfigStore.getStore()), Map.entry("dependency.mapper", DependencyMapperConfigStore.getStore()), Map.entry("application.mapper", ApplicationMapperConfigStore.getStore()), Map.entry("metric", MetricConfigStore.getStore()), Map.entry("metric.plugin", MetricPluginConfigStore.getStore()), Map.entry("runbook.plugin", RunbookPluginConfigStore.getStore()), Map.entry("oid.group", SNMPOIDGroupConfigStore.getStore()), Map.entry("scheduler", SchedulerConfigStore.getStore()), Map.entry("system.process", SystemProcessConfigStore.getStore()), Map.entry("system.file", SystemFileConfigStore.getStore()), Map.entry("system.service", SystemServiceConfigStore.getStore()), Map.entry("topology.plugin", TopologyPluginConfigStore.getStore()), Map.entry("object", ObjectConfigStore.getStore()), Map.entry("business.hour", BusinessHourConfigStore.getStore()), Map.entry("credential.profile", CredentialProfileConfigStore.getStore()), Map.entry("agent", AgentConfigStore.getStore()), Map.entry("remote.event.processor", RemoteEventProcessorConfigStore.getStore()), Map.entry("snmp.device.catalog", SNMPDeviceCatalogConfigStore.getStore()), Map.entry("log.parser", LogParserConfigStore.getStore()), Map.entry("log.parser.plugin", LogParserPluginConfigStore.getStore()), Map.entry("config.template", ConfigTemplateConfigStore.getStore()), Map.entry("configuration", ConfigurationConfigStore.getStore()), Map.entry("storage.profile", StorageProfileConfigStore.getStore()),Map.entry("flow.setting", FlowSettingsConfigStore.getStore()),Map.entry("event.source", EventSourceConfigStore.getStore()), Map.entry("protocol.mapper", ProtocolMapperConfigStore.getStore()),Map.entry("flow.sampling.rate", FlowSamplingRateConfigStore.getStore()),Map.entry("flow.as.mapper", FlowASMapperConfigStore.getStore()),Map.entry("flow.geolocation.mapper", FlowGeolocationMapperConfigStore.getStore()));

    /**
     * Holds the id of the latest log-level reset timer so that a later level change can cancel the
     * earlier countdown.
     */
    private long timer = 0L;

    @Override
    public void start(final Promise<Void> promise) throws Exception {
        // localConsumer keeps the handler on this node only; the body is cast to JsonObject, so
        // any other body type fails inside the callback.
        vertx.eventBus().localConsumer("change.notification", handler -> {
            final JsonObject event = (JsonObject) handler.body();

            // valueOf needs the exact constant name; a missing or unknown type throws from the
            // callback, and that message is not handled.
            switch (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"))) {
                case RUN_DISCOVERY -> vertx.eventBus().send("discovery.run", event);
                // The completion and abort receivers get only the numeric id, while the other
                // relayed cases pass the whole event.
                case COMPLETE_DISCOVERY -> vertx.eventBus().send("discovery.complete", event.getLong("id"));
                case ABORT_DISCOVERY -> vertx.eventBus().send("discovery.abort", event.getLong("id"));
                case STOP_REDISCOVER_JOB -> vertx.eventBus().send("rediscover.stop", event);
                case ABORT_PLUGIN_ENGINE_REQUEST -> vertx.eventBus().send("plugin.engine.abort", event);
                case RUN_TOPOLOGY -> vertx.eventBus().send("topology.run", event);
                case COMPLETE_TOPOLOGY -> vertx.eventBus().send("topology.complete", event);
                case STOP_TOPOLOGY -> vertx.eventBus().send("topology.stop", event);
                case CONFIG_INIT -> {

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace("Config init event received...");
                    }

                    // reload every known store from the full snapshot
                    for (final var entry : event.getJsonObject("result")) {

                        // The result object maps collection names to arrays of items. Names
                        // without a store are skipped. A store whose collection is absent from the
                        // snapshot keeps its current items, because only the listed stores are
                        // cleared.
                        final AbstractConfigStore store = STORES_BY_COLLECTION.get(entry.getKey());

                        if (store != null) {
                            // Clearing before refilling makes the store match the snapshot
                            // exactly, so items deleted upstream do not linger; each item is keyed
                            // by its own id field.
                            store.clear();

                            for (final var object : (JsonArray) entry.getValue()) {
                                final var item = (JsonObject) object;

                                store.addItem(item.getLong("id"), item);
                            }
                        }
                    }

                    // The ready signal depends on the license. With a license object, it is loaded
                    // and success is published to every config.init subscriber. Without one, the
                    // stores are still reloaded but nothing is published.
                    if (event.containsKey("license") && (event.getJsonObject("license") != null)) {
                        LicenseUtil.load(event.getJsonObject("license"));

                        Bootstrap.vertx().eventBus().publish("config.init", new JsonObject().put("status", "succeed"));
                    } else {
                        LOGGER.warn("licence details not received...");
                    }
                }
                case CONFIG_CHANGE -> {

                    final String collection = event.getString("collection");
                    final String request = event.getString("request");

                    // Both names are checked before the lookup because the immutable map throws on
                    // a null key; an unknown collection drops the message without publishing
                    // anything.
                    if (CommonUtil.isNotNullOrEmpty(collection) && CommonUtil.isNotNullOrEmpty(request) && STORES_BY_COLLECTION.get(collection) != null) {

                        final AbstractConfigStore store = STORES_BY_COLLECTION.get(collection);

                        // Create and update both go through addItem, so the store treats them
                        // alike as a put by id. Any other request value leaves the store unchanged
                        // but is still published below.
                        if (request.equalsIgnoreCase("create") || request.equalsIgnoreCase("update")) {
                            store.addItem(event.getLong("id"), event.getJsonObject("result"));
                        } else if (request.equalsIgnoreCase("delete")) {
                            store.deleteItem(event.getLong("id"));
                        }
                        // a new log parser plugin is published only after its script has been loaded locally
                        if ("create".equalsIgnoreCase(request) && "log.parser.plugin".equalsIgnoreCase(collection)) {
                            // The plugin fields are lifted from result to the top level of the
                            // event. The event is then sent on, and later published, in this
                            // flattened shape with no result object, unlike every other
                            // collection.
                            event.mergeIn(event.getJsonObject("result"));
                            event.remove("result");
                            // The file name is the plugin name with hyphens and spaces removed;
                            // for example "syslog-parser v2" becomes "syslogparserv2".
                            String fileName = event.getString("log.parser.plugin.name");
                            fileName = fileName.replace("-", "");
                            fileName = fileName.replace(" ", "");
                            // This is a request, not a publish. The type is switched to
                            // ADD_LOG_PARSER_PLUGIN and the reply flag is set, and config.change
                            // is published only when the reply carries status succeed. The store
                            // already holds the plugin from addItem above, whatever the reply
                            // says.
                            Bootstrap.vertx().eventBus().request("change.local.notification", event.put("filename", fileName).put(".reply", "yes").put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_LOG_PARSER_PLUGIN), response -> {
                                if (response.succeeded()) {
                                    final JsonObject reply = (JsonObject) response.result().body();
                                    if (reply.containsKey("status") && "succeed".equalsIgnoreCase(reply.getString("status"))) {
                                        Bootstrap.vertx().eventBus().publish("config.change", event);
                                    } else if (reply.containsKey("error") && "Failed to find parse method in the script".equalsIgnoreCase(reply.getString("error"))) {
                                        LOGGER.warn("Failed to find parse method in the script");
                                    } else
                                        LOGGER.warn("Timed out");
                                } else
                                    LOGGER.warn("Timed out");
                            });
                        } else
                            Bootstrap.vertx().eventBus().publish("config.change", event);
                    }
                }
                case LOGGER_LEVEL_CHANGE -> {

                    // Both levels are shown by name through the LOG_LEVELS table, the current
                    // level first and then the one requested in system.log.level.
                    LOGGER.info(String.format("Changing log-level: %s to %s", GlobalConstants.LOG_LEVELS.get(CommonUtil.getLogLevel()), GlobalConstants.LOG_LEVELS.get(event.getInteger("system.log.level"))));

                    LogUtil.setLogLevel(event.getInteger("system.log.level"));

                    // Cancelling the earlier timer means repeated changes restart the countdown,
                    // and only the most recent change's timer can reset the level.
                    vertx.cancelTimer(timer);

                    // restore the info log level once the reset timer fires
                    timer = vertx.setTimer(TimeUnit.SECONDS.toMillis(CommonUtil.getLong(event.getString("log.level.reset.timer.seconds"))), timerId -> {
                        // The delay comes from log.level.reset.timer.seconds, which is sent as a
                        // string and converted to milliseconds; for example "300" gives 300000 ms.
                        // When the timer fires, the level returns to info whatever level is active
                        // at that moment.
                        LOGGER.info(String.format("Changing log-level: %s to %s", GlobalConstants.LOG_LEVELS.get(CommonUtil.getLogLevel()), GlobalConstants.LOG_LEVELS.get(GlobalConstants.LOG_LEVEL_INFO)));
                        LogUtil.setLogLevel(GlobalConstants.LOG_LEVEL_INFO);
                    });
                }
            }
        });

        // The promise completes right after the consumer is registered, without waiting for the
        // registration to reach the bus.
        promise.complete();
    }

}
