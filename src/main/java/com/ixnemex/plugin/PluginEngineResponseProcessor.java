/*
 * Turns finished plugin engine work into follow-up actions. A blocking event engine runs parsing
 * scripts in a worker process, decodes the Base64 JSON they print into the event, assigns a status
 * and error code, then replies and forwards the event by event.type. A local consumer on
 * "plugin.engine.response" completes or clears tracked events and routes by request type: config
 * and compliance go onward unchanged, MAC scanner runbooks become new MAC scanner records, and
 * network metric discoveries are split into one metric provisioning request per returned object. A
 * second consumer builds MAC scanner records from scanner responses; both paths skip MAC addresses
 * the config store already holds and save the new ones through the config database.
 */
package com.ixnemex.plugin;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.MACScannerConfigStore;
import com.ixnemex.store.SNMPTemplateOIDGroupCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

public class PluginEngineResponseProcessor extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(PluginEngineResponseProcessor.class, "plugin-engine", "Plugin Engine Response Processor");

    /**
     * Kept so stop can shut down the same engine that start created.
     */
    private EventEngine eventEngine;

    @Override
    public void start(Promise<Void> promise) throws Exception {

        // Every parsed event is sent here after the worker finishes, in addition to the type-based
        // forwarding done by send.
        final var replyTopic = "plugin.engine.response.processor.reply";

        // Blocking handler: each incoming event runs a parsing script in a worker process and is
        // completed with a status whatever the outcome.
        eventEngine = new EventEngine().setEventType("plugin.engine.response.processor").setBlockingEvent(true).setLogger(LOGGER).setEventHandler(event -> {

            try {
                // A fresh child id identifies the worker run; the parent event's history records
                // when it was forked.
                var eventId = CommonUtil.newEventId();

                EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Child event %s forked at %s", eventId, DateTimeUtil.timestamp()));

                // The false flag runs these blocking tasks unordered, so several parsing scripts
                // can run at once and finish in any order.
                vertx.executeBlocking(future -> {

                    try {
                        var result = WorkerUtil.spawnWorker(event, event.getLong("event.id"), eventId, event.getString("script.language"), false);
                        if (CommonUtil.isNotNullOrEmpty(result)) {
                            // The worker's trimmed output is Base64-decoded into a JSON string and
                            // deep-merged into the event, so script fields overwrite same-named
                            // input fields.
                            event.mergeIn(new JsonObject(new String(Base64.getDecoder().decode(result.trim()))), true);

                            ErrorMessageConstants.extractError(event);

                            // Only an explicit "succeed" status earns MD000; a missing or other
                            // status gets an error code derived by extractErrorCode with "Failed
                            // to parse script" as fallback message.
                            if (event.containsKey("status") && event.getString("status").equalsIgnoreCase("succeed")) {
                                event.put("error.code", "MD000");
                            } else {
                                ErrorMessageConstants.extractErrorCode(event, "Failed to parse script", null, null, null);
                            }
                        } else {
                            // Empty or null worker output is treated as a failed parse with MD105.
                            event.put("status", "fail").put("message", "Failed to parse script").put("error.code", "MD105");
                        }

                        future.complete(event);
                    } catch (Exception exception) {
                        LOGGER.error(exception);

                        // A timeout is recognised only by this message text and gets MD115; any
                        // other exception gets MD031 plus the formatted stack trace.
                        if (exception.getMessage() != null && exception.getMessage().contains("Timed out: Process was killed")) {
                            event.put("status", "fail").put("message", "Failed to parse script").put("error.code", "MD115");
                        } else {
                            event.put("status", "fail").put("message", "Failed to parse script").put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(exception.getStackTrace()));
                        }

                        // The future is completed on both paths, so the result handler always
                        // receives the event.
                        future.complete(event);
                    }
                }, false, result -> {
                    vertx.eventBus().send(replyTopic, result.result());

                    // Forwards by event.type after the reply; types send does not handle are
                    // dropped there.
                    send((JsonObject) result.result());
                });
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        }).start(vertx, promise);

        // Entry point for responses from any plugin engine; request stays null when the request
        // field is absent or not a known display name, which sends the event to the generic
        // branch.
        vertx.eventBus().localConsumer("plugin.engine.response", message -> {

            try {

                var event = (JsonObject) message.body();

                var request = PluginEngineConstants.PluginEngineRequest.valueOfName(event.getString(PluginEngineConstants.PLUGIN_ENGINE_REQUEST));

                // The receipt is recorded only for responses tagged with this instance's
                // registration id.
                if (event.getString("remote.event.processor.uuid") != null && event.getString("remote.event.processor.uuid").equalsIgnoreCase(Bootstrap.getRegistrationId())) {
                    EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Response received at %s", DateTimeUtil.timestamp()));
                }

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("plugin engine response event: %s", CommonUtil.removeSensitiveFields(event, true).encodePrettily()));
                }

                // Config responses carrying an operation bypass completion and go straight to the
                // config processor with copy.required set false.
                if (request == PluginEngineConstants.PluginEngineRequest.CONFIG && event.containsKey("config.operation")) {
                    vertx.eventBus().send("config.response.processor", event.put("copy.required", false));
                } else if (request == PluginEngineConstants.PluginEngineRequest.COMPLIANCE) {
                    // Compliance responses are returned to whatever address the requester put on
                    // the event.
                    vertx.eventBus().send(event.getString("address"), event);
                } else {
                    // Runbook plugin test events from the UI are cleared instead of completed, so
                    // they skip all result handling below.
                    if (event.containsKey("event") && (event.getString("event").equalsIgnoreCase("ui.action.runbook.plugin.test"))) {
                        EventBusConstants.clear(event);
                    } else {
                        EventBusConstants.complete(event);

                        // Runbooks in the config category are forwarded to the config processor
                        // whatever their status.
                        if (event.containsKey("runbook.plugin.category") && event.getString("runbook.plugin.category").equalsIgnoreCase(Runbook.RunbookCategory.CONFIG.getName())) {
                            vertx.eventBus().send("config.response.processor", event);
                        }

                        // Result processing needs status "succeed" and a result object; a missing
                        // status throws here and is caught and logged below.
                        if (event.getString("status").equalsIgnoreCase("succeed") && event.getJsonObject("result") != null) {
                            if (request == PluginEngineConstants.PluginEngineRequest.RUNBOOK && (event.getString("runbook.plugin.type") != null && event.getString("runbook.plugin.type").equalsIgnoreCase(Runbook.RunbookPluginType.MAC_SCANNER.getName()))) {

                                var result = event.getJsonObject("result");

                                // The result is detached so later copies and forwarded events do
                                // not carry it.
                                event.remove("result");

                                var objects = result.getJsonArray("objects");

                                if (objects == null || objects.isEmpty()) {
                                    LOGGER.info(String.format("mac scanning response is null or empty for object %s ", event.getString("object.name")));
                                } else {
                                    var items = new JsonArray();

                                    var objectIP = event.getString("object.ip");

                                    for (var index = 0; index < objects.size(); index++) {

                                        var object = objects.getJsonObject(index);

                                        // Objects report MAC data under either system interface
                                        // keys or interface keys; the system key is preferred and
                                        // objects with neither are skipped.
                                        if (CommonUtil.isNotNullOrEmpty(object.getString("system.network.interface.mac.address"))) {
                                            enrich(items, object, "system.network.interface.mac.address", "system.network.interface.ip.address", "system.network.interface", "system.network.interface.name", objectIP);
                                        } else if (CommonUtil.isNotNullOrEmpty(object.getString("interface.address"))) {
                                            enrich(items, object, "interface.address", "interface.ip.address", "interface.index", "interface.name", objectIP);
                                        }
                                    }

                                    save(items);
                                }

                            } else if (request == PluginEngineConstants.PluginEngineRequest.NETWORK_METRIC) {

                                var result = event.getJsonObject("result");

                                event.remove("result");

                                // Objects with no "objects" array produce only an info log and no
                                // provisioning.
                                if (result.getJsonArray("objects") != null) {

                                    var objects = result.getJsonArray("objects");

                                    // Removed before the loop so each per-object context copied
                                    // from the event omits the raw object list.
                                    event.remove("objects");

                                    for (var index = 0; index < objects.size(); index++) {

                                        // A fresh copy per object keeps one object's metric fields
                                        // from leaking into the next; mergeIn copies only
                                        // top-level entries, so nested objects such as oid.group
                                        // stay shared.
                                        var context = new JsonObject().mergeIn(event);

                                        var object = objects.getJsonObject(index);

                                        var valid = true;

                                        // The same OID group from the request event applies to
                                        // every returned object.
                                        var oidGroup = event.getJsonObject("oid.group");

                                        if (object.containsKey("invalid.oids")) {

                                            // The group's OID keys minus the reported invalid
                                            // ones: with OIDs A and B and invalid [A], B remains
                                            // and the object is provisioned; with invalid [A, B]
                                            // nothing remains and it is skipped.
                                            var validOIDs = oidGroup.getJsonObject("oid.group.oids").stream().map(Map.Entry::getKey).collect(Collectors.toList());

                                            object.getJsonArray("invalid.oids").forEach(invalidOID -> validOIDs.remove(CommonUtil.getString(invalidOID)));

                                            if (validOIDs.isEmpty()) {
                                                valid = false;
                                            }
                                        }

                                        if (valid) {
                                            // Group-level settings apply only when the object
                                            // names its group; polling interval and state go on
                                            // the context, while timeout goes on the object that
                                            // becomes metric.context.
                                            if (object.getString("oid.group.id") != null) {
                                                context.put("metric.name", SNMPTemplateOIDGroupCacheStore.getStore().getGroupName(object.getString("oid.group.id")));
                                                if (oidGroup.containsKey("oid.group.polling.interval.sec")) {
                                                    context.put("metric.polling.time", oidGroup.getInteger("oid.group.polling.interval.sec"));
                                                }
                                                if (oidGroup.containsKey("oid.group.polling.timeout.sec")) {
                                                    object.put("timeout", oidGroup.getInteger("oid.group.polling.timeout.sec"));
                                                }
                                                if (oidGroup.containsKey("oid.group.state")) {
                                                    context.put("metric.state", oidGroup.getString("oid.group.state"));
                                                }
                                            }

                                            //moving the metric plugin from the discovered object into the provisioning context
                                            context.put("metric.plugin", object.remove("metric.plugin")).put("metric.context", object).put("metric.object", context.getLong("id")).put("metric.credential.profile", context.getLong("object.credential.profile"));

                                            // Each valid object becomes its own provisioning
                                            // request, linked to the device by its id and
                                            // credential profile.
                                            vertx.eventBus().send("metric.provision", context);
                                        } else {
                                            // Objects whose OIDs were all invalid are only logged.
                                            LOGGER.warn(String.format("failed to provision metric %s for object %s , reason : %s", SNMPTemplateOIDGroupCacheStore.getStore().getGroupName(object.getString("oid.group.id")), event.getString("object.name"), "Invalid SNMP OID group."));
                                        }
                                    }
                                } else {
                                    LOGGER.info(String.format("no valid network device metrics found for %s object...", event.getString("object.name")));
                                }
                            }
                        }
                    }

                    // Streaming responses always publish a stop to all listeners, whether the
                    // event was completed or cleared.
                    if (request == PluginEngineConstants.PluginEngineRequest.STREAMING) {
                        vertx.eventBus().publish("streaming.stop", event);
                    }
                }

            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        }).exceptionHandler(LOGGER::error);

        // Handles MAC scanner results keyed by interface.address; a missing result or empty object
        // list saves nothing.
        vertx.eventBus().localConsumer("mac.scanner.response", message -> {

            var event = (JsonObject) message.body();

            try {

                var result = event.getJsonObject("result");

                if (result != null) {

                    var objects = result.getJsonArray("objects");

                    if (objects != null && !objects.isEmpty()) {

                        var items = new JsonArray();

                        for (var index = 0; index < objects.size(); index++) {

                            var object = objects.getJsonObject(index);

                            // Entries without a MAC or whose MAC the config store already knows
                            // are skipped.
                            if (CommonUtil.isNotNullOrEmpty(object.getString("interface.address")) && MACScannerConfigStore.getStore().getItemByMACAddress(object.getString("interface.address")) == null) {

                                var item = new JsonObject().put("mac.scanner.interface", object.getString("interface.name")).put("mac.scanner.address", object.getString("interface.address")).put("mac.scanner.device.ip.address", event.getString("object.ip"));

                                if (CommonUtil.isNotNullOrEmpty(object.getString("interface.ip.address"))) {
                                    item.put("mac.scanner.interface.ip.address", object.getString("interface.ip.address"));
                                }

                                items.add(item);

                                // A local IP on the interface adds a second record with the same
                                // MAC and that IP, so one interface can produce two items.
                                if (object.containsKey("interface.local.ip.address")) {
                                    items.add(item.copy().put("mac.scanner.interface.ip.address", object.getString("interface.local.ip.address")));
                                }
                            }
                        }

                        save(items);
                    }
                }

            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        }).exceptionHandler(LOGGER::error);
    }

    /**
     * Appends one MAC scanner record for an object when its MAC is non-empty and not yet in the
     * config store; the key arguments let callers pass either system or plain interface field
     * names.
     */
    private void enrich(JsonArray items, JsonObject object, String macAddressKey, String ipAddressKey, String interfaceKey, String interfaceNameKey, String objectIP) {

        var macAddress = object.getString(macAddressKey);

        if (CommonUtil.isNotNullOrEmpty(macAddress) && (MACScannerConfigStore.getStore().getItemByMACAddress(macAddress)) == null) {

            if (CommonUtil.isNotNullOrEmpty(object.getString(ipAddressKey))) {

                // The interface name is preferred and the interface key value used only when the
                // name is empty; the interface IP is set only when present.
                items.add(new JsonObject().put("mac.scanner.interface", CommonUtil.isNotNullOrEmpty(object.getString(interfaceNameKey)) ?  object.getString(interfaceNameKey) : object.getString(interfaceKey)).put("mac.scanner.address", macAddress).put("mac.scanner.device.ip.address", objectIP).put("mac.scanner.interface.ip.address", object.getString(ipAddressKey)));
            } else {
                items.add(new JsonObject().put("mac.scanner.interface", CommonUtil.isNotNullOrEmpty(object.getString(interfaceNameKey)) ?  object.getString(interfaceNameKey) : object.getString(interfaceKey)).put("mac.scanner.address", macAddress).put("mac.scanner.device.ip.address", objectIP));
            }
        }
    }

    /**
     * Routes a parsed event by event.type; topology and poll results are validated first only on
     * success.
     */
    private void send(JsonObject event) {

        switch (event.getString("event.type")) {

            case "topology" -> {

                if (CommonUtil.isNotNullOrEmpty(event.getString("status")) && event.getString("status").equalsIgnoreCase("succeed")) {
                    NMSConstants.validateJSONArray(event);
                }

                // Collector bootstraps and secondary installations send results to "remote" rather
                // than handling them locally.
                vertx.eventBus().send(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "topology.response" : "remote", event);
            }

            case PluginEngineConstants.PLUGIN_ENGINE -> vertx.eventBus().send(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "plugin.engine.response" : "remote", event);

            case "metric.poll" -> {

                if (CommonUtil.isNotNullOrEmpty(event.getString("status")) && event.getString("status").equalsIgnoreCase("succeed")) {
                    NMSConstants.validateJSONObject(event);
                }

                // In dev mode poll responses are published to every consumer rather than sent to
                // one.
                if(MotadataConfigUtil.devMode()){
                    vertx.eventBus().publish(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "metric.poll.response" : "remote", event);
                } else {
                    vertx.eventBus().send(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "metric.poll.response" : "remote", event);
                }
            }

            // Other event types are not forwarded anywhere.
            default -> {
            }
        }
    }

    /**
     * Persists new MAC scanner records and then refreshes the cache store with what the save
     * returned; an empty batch is a no-op.
     */
    private void save(JsonArray items) {

        if (!items.isEmpty()) {

            // Saved under the admin user and loopback address; a failed save is only logged, and
            // the store is then left without the new records.
            Bootstrap.configDBService().saveAll("mac.scanner", items, "admin", "127.0.0.1", result -> {
                if (result.succeeded()) {

                    MACScannerConfigStore.getStore().updateItems(result.result());
                } else {

                    LOGGER.error(result.cause());
                }
            });
        }
    }

    /**
     * Shutdown is delegated to the event engine, which completes the promise.
     */
    @Override
    public void stop(Promise<Void> promise) throws Exception {

        eventEngine.stop(vertx, promise);
    }
}
