/*
 * Exposes read-only lookup endpoints for dashboards and device configuration: SNMP models, archive
 * state, column mappers, indexable columns, flow interfaces, event sources, trap vendors,
 * countries, firmware files and firmware checksums. init binds each GET path to a handler. Each
 * handler reads an optional "filter" JSON query parameter or a named parameter, pulls data from a
 * config store, a utility or an event-bus query, and replies through send with a response-code,
 * status and result envelope. Exceptions raised before any asynchronous step are passed to
 * APIUtil.sendResponse. Failures inside event-bus or future callbacks are answered inside those
 * callbacks.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.FlowSamplingRateConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MiscConfigStore;
import com.ixnemex.store.SNMPDeviceCatalogConfigStore;
import com.ixnemex.store.SNMPTrapVendorCacheStore;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.GeoDBUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * API component registered under the name "misc" and backed by MiscConfigStore. It holds no
 * per-request state, so every handler works only from its RoutingContext and the stores it
 * queries.
 */
public class Misc extends AbstractAPI {

    private static final Logger LOGGER = new Logger(Misc.class, "api", "Misc API");

    public Misc() {
        super("misc", MiscConfigStore.getStore(), LOGGER, new CipherUtil());
    }

    @Override
    public void init(Router router) {

        // Routes are relative to whatever router the caller passes in. The same handler instance
        // serves every request on these paths.
        router.get("/models").handler(this::getModels);

        router.get("/archived-status").handler(this::getArchivedStatus);

        router.get("/column-mappers").handler(this::getColumnMappers);

        router.get("/indexable-columns").handler(this::getIndexableColumns);

        router.get("/flow-interfaces").handler(this::getFlowInterfaces);

        // Returns the event sources whose multi-valued "event.type" field matches the "group.type"
        // query parameter. This route has no try/catch, so a failure in the store lookup is not
        // turned into an error envelope here.
        router.get("/sources").handler(routingContext -> send(routingContext, new JsonObject()
                .put("response-code", 200)
                .put("status", "succeed")
                .put("result", EventSourceConfigStore.getStore().getItemsByMultiValueField("event.type", routingContext.request().getParam("group.type")))));

        // Returns the whole trap vendor cache without filtering.
        router.get("/vendors").handler(routingContext -> send(routingContext, new JsonObject()
                .put("response-code", 200)
                .put("status", "succeed")
                .put("result", SNMPTrapVendorCacheStore.getStore().getItems())));

        router.get("/firmware-files").handler(this::getFirmwareFiles);

        router.get("/md5-checksum").handler(this::generateMD5Checksum);

        router.get("/countries").handler(routingContext -> send(routingContext, new JsonObject()
                .put("response-code", 200)
                .put("status", "succeed")
                .put("result", GeoDBUtil.getCountries())));
    }

    /**
     * The result always has a single key, "archive.enabled", taken from the current configuration
     * value.
     */
    private void getArchivedStatus(RoutingContext routingContext) {
        try {
            send(routingContext, new JsonObject()
                    .put("response-code", 200)
                    .put("status", "succeed")
                    .put("result", new JsonObject().put("archive.enabled", MotadataConfigUtil.archivedObjectEnabled())));
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void getModels(RoutingContext routingContext) {
        try {
            // The "filter" parameter must be a JSON object string. Text that cannot be decoded, or
            // a value that does not map to an object, throws and is answered by the catch block.
            JsonObject filter = JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter")));

            if (filter != null && !filter.isEmpty()) {

                // Example: the filter {"object.vendor":"acme"} returns the model of every catalog
                // entry whose vendor equals "acme" ignoring case, with duplicate model names
                // removed by distinct(). If "object.vendor" is absent, getString returns null and
                // the comparison throws into the catch block.
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                        .put("result", new JsonArray(SNMPDeviceCatalogConfigStore.getStore().flatMap().values()
                                .stream().filter(item -> filter.getString("object.vendor").equalsIgnoreCase(item.getString("snmp.device.catalog.vendor")))
                                .map(item -> item.getString("snmp.device.catalog.model")).distinct().collect(Collectors.toList()))));
            } else {
                // An empty filter object is rejected with 400 instead of returning every model.
                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail")
                        .put("message", "Connection failure: Invalid input parameters"));
            }

        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }

    }

    private void getColumnMappers(RoutingContext routingContext) {
        JsonObject filter;
        try {

            filter = JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter")));
            // Metric and availability views take their columns from the metric column mapper.
            // Every other group type, such as log, flow or trap, queries the event column mapper
            // instead.
            if (filter.getString("visualization.group.type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.METRIC.getName())
                    || filter.getString("visualization.group.type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())) {

                // The request carries an empty body and is answered asynchronously, so this method
                // returns before the reply arrives. The outer try/catch does not cover anything
                // inside the callback.
                Bootstrap.vertx().eventBus().request("metric.column.mapper.query", "", reply -> {
                    if (reply.succeeded()) {
                        JsonObject event = (JsonObject) reply.result().body();
                        if (filter.getString("visualization.group.type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.METRIC.getName())) {
                            JsonObject result = new JsonObject();
                            // When the filter names entities, only columns mapped to at least one
                            // metric plugin used by those objects are kept. Example: entities
                            // whose plugins are [5] keep a column whose "mapper.plugin.ids" is [5,
                            // 9] and drop one whose list is [7].
                            if (filter.containsKey("entities")) {
                                JsonArray pluginIds = MetricConfigStore.getStore().getMetricPluginsByObjects(filter.getJsonArray("entities"));

                                for (Map.Entry<String, Object> entry : event.getJsonObject("metric-columns").getMap().entrySet()) {

                                    // Skips any column whose key contains its own mapper instance
                                    // followed by "~duration". For example, with mapper.instance
                                    // "interface", the key "interface~duration.x" is left out.
                                    if (!entry.getKey().contains(((JsonObject) entry.getValue()).getString("mapper.instance") + "~duration")) {
                                        if (JsonObject.mapFrom(entry.getValue()).getJsonArray("mapper.plugin.ids").stream().anyMatch(pluginIds::contains)) {
                                            result.put(entry.getKey(), entry.getValue());
                                        }
                                    }

                                }
                            } else {
                                for (Map.Entry<String, Object> entry : event.getJsonObject("metric-columns").getMap().entrySet()) {

                                    if (!entry.getKey().contains(((JsonObject) entry.getValue()).getString("mapper.instance") + "~duration")) {
                                        // Without entities, every column that carries a
                                        // "mapper.duration" attribute is also excluded, regardless
                                        // of plugin.
                                        if (!JsonObject.mapFrom(entry.getValue()).containsKey("mapper.duration")) {
                                            result.put(entry.getKey(), entry.getValue());
                                        }
                                    }

                                }
                            }

                            send(routingContext, new JsonObject()
                                    .put("response-code", 200).put("status", "succeed").put("result", result));
                        } else if (filter.getString("visualization.group.type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())) {
                            JsonObject result = new JsonObject();
                            // Availability columns are derived from status-capable mapper entries,
                            // meaning those with "mapper.status" equal to "yes" ignoring case.
                            // Derived names that collide keep the first mapper value seen.
                            event.getJsonObject("metric-columns").getMap().forEach((key, value) -> {
                                try {
                                    if (JsonObject.mapFrom(value).getString("mapper.status").equalsIgnoreCase("yes")) {
                                        // Gauge views get one count column per status type. With s
                                        // as a status type's lowercased string form, the key
                                        // "interface~x" becomes "interface~s.count" and the key
                                        // "object.x" becomes "object.s.count".
                                        if (filter.getString("visualization.category") != null && filter.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName())) {
                                            for (GlobalConstants.StatusType statusType : GlobalConstants.StatusType.values()) {
                                                String column = "";
                                                if (key.contains("~")) {
                                                    column = key.split("~")[0] + "~" + CommonUtil.getString(statusType).toLowerCase() + ".count";
                                                } else {
                                                    column = key.split("\\.")[0] + "." + CommonUtil.getString(statusType).toLowerCase() + ".count";
                                                }
                                                if (!result.containsKey(column)) {
                                                    result.put(column, value);
                                                }
                                            }

                                        } else if (filter.getString("visualization.type") != null && filter.getString("visualization.type").equalsIgnoreCase("report")) {

                                            String column = "";
                                            if (key.contains("~")) {
                                                column = key.split("~")[0].toLowerCase();
                                            } else {
                                                column = APIConstants.Entity.OBJECT.getName().toLowerCase();
                                            }
                                            if (!result.containsKey(column)) {
                                                result.put(column, value);
                                            }

                                        } else {
                                            // Other views get per-status time columns. The key
                                            // "interface~a.b" becomes "interface~stime.b", using
                                            // the second dot part after "~". The key "object.a.b"
                                            // becomes "object.stime.b", using the third dot part.
                                            for (GlobalConstants.StatusType statusType : GlobalConstants.StatusType.values()) {
                                                String column = "";
                                                // A key with too few parts throws an index error
                                                // here. It is logged for that status type and the
                                                // loop moves on, so other columns are still built.
                                                try {
                                                    if (key.contains("~")) {
                                                        String[] split = key.split("~");
                                                        column = split[0] + "~" + CommonUtil.getString(statusType).toLowerCase() + "time." + split[1].split("\\.")[1];
                                                    } else {
                                                        String[] split = key.split("\\.");
                                                        column = split[0] + "." + CommonUtil.getString(statusType).toLowerCase() + "time." + split[2];
                                                    }
                                                    if (!result.containsKey(column)) {
                                                        result.put(column, value);
                                                    }
                                                } catch (Exception exception) {
                                                    LOGGER.error(exception);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception exception) {
                                    // columns without a usable mapper status are skipped
                                }

                            });

                            send(routingContext, new JsonObject()
                                    .put("response-code", 200).put("status", "succeed").put("result", result));
                        }
                    } else {
                        // A failed mapper query is reported as 500 with error code MD031, the
                        // cause message and a formatted stack trace.
                        send(routingContext, new JsonObject()
                                .put("response-code", 500)
                                .put("status", "fail")
                                .put("message", String.format("Internal server exception, Possible reason: %s", reply.cause().getMessage()))
                                .put("error.code", "MD031")
                                .put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace())));
                    }
                });

            } else {
                Bootstrap.vertx().eventBus().request("event.column.mapper.query", "", reply -> {
                    if (reply.succeeded()) {
                        JsonObject event = (JsonObject) reply.result().body();

                        // Log columns are kept when any of their plugin ids is above the LOG_EVENT
                        // id or equals the generic log event or log event stat id. Ids are
                        // converted with CommonUtil.getInteger first, so numbers stored as strings
                        // still compare.
                        if (filter.getString("visualization.group.type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.LOG.getName())) {
                            JsonObject result = new JsonObject();

                            for (Map.Entry<String, Object> entry : event.getJsonObject("event-columns").getMap().entrySet()) {

                                if (JsonObject.mapFrom(entry.getValue()).getJsonArray("mapper.plugin.ids").stream()
                                        .map(CommonUtil::getInteger).anyMatch(id -> id > DatastoreConstants.PluginId.LOG_EVENT.getName() || id == DatastoreConstants.PluginId.GENERIC_LOG_EVENT.getName() || id == DatastoreConstants.PluginId.LOG_EVENT_STAT.getName())) {
                                    result.put(entry.getKey(), entry.getValue());
                                }
                            }
                            // The generic "event" column is dropped from the selection, even if it
                            // passed the plugin filter.
                            result.remove("event");
                            send(routingContext, new JsonObject()
                                    .put("response-code", 200).put("status", "succeed").put("result", result));
                        } else if (filter.getString("visualization.group.type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.FLOW.getName())) {
                            JsonObject result = new JsonObject();

                            for (Map.Entry<String, Object> entry : event.getJsonObject("event-columns").getMap().entrySet()) {

                                // Flow views keep only columns fed by the flow event or flow event
                                // statistics plugins.
                                if (JsonObject.mapFrom(entry.getValue()).getJsonArray("mapper.plugin.ids").stream()
                                        .map(CommonUtil::getInteger).anyMatch(id -> id == DatastoreConstants.PluginId.FLOW_EVENT.getName() || id == DatastoreConstants.PluginId.FLOW_EVENT_STAT.getName())) {
                                    result.put(entry.getKey(), entry.getValue());
                                }
                            }
                            result.remove("event");
                            send(routingContext, new JsonObject()
                                    .put("response-code", 200).put("status", "succeed").put("result", result));
                        } else if (filter.getString("visualization.group.type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.TRAP.getName())) {
                            JsonObject result = new JsonObject();

                            for (Map.Entry<String, Object> entry : event.getJsonObject("event-columns").getMap().entrySet()) {

                                // Trap views keep only columns fed by the trap event plugin.
                                if (JsonObject.mapFrom(entry.getValue()).getJsonArray("mapper.plugin.ids").stream()
                                        .map(CommonUtil::getInteger).anyMatch(id -> id == DatastoreConstants.PluginId.TRAP_EVENT.getName())) {
                                    result.put(entry.getKey(), entry.getValue());
                                }
                            }
                            result.remove("event");
                            send(routingContext, new JsonObject()
                                    .put("response-code", 200).put("status", "succeed").put("result", result));
                        }
                    } else {
                        send(routingContext, new JsonObject()
                                .put("response-code", 500)
                                .put("status", "fail").put("message", String.format("Internal server exception, Possible reason: %s", reply.cause().getMessage()))
                                .put("error.code", "MD031")
                                .put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace())));
                    }
                });

            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void getFlowInterfaces(RoutingContext routingContext) {
        try {
            JsonObject entities = new JsonObject();
            // "entities" is a list of source identifiers. A missing or empty list skips all
            // lookups and yields an empty result.
            JsonArray sources = JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter"))).getJsonArray("entities");
            HashMap<String, JsonObject> interfacesByKey = new HashMap<>();

            if (sources != null && !sources.isEmpty()) {

                for (int i = 0; i < sources.size(); i++) {
                    String source = sources.getString(i);
                    if (source != null) {
                        JsonArray sourceInterfaces = MetricConfigStore.getStore().getNetworkInterfacesBySource(source);

                        if (sourceInterfaces != null && !sourceInterfaces.isEmpty()) {

                            for (int j = 0; j < sourceInterfaces.size(); j++) {
                                JsonObject object = sourceInterfaces.getJsonObject(j);
                                // Interfaces are indexed by source and interface index joined with
                                // "``||``". This lets the sampling-rate entries below be matched
                                // back to their interface objects.
                                interfacesByKey.put(source + "``||``" + object.getString("interface.index"), object);
                            }

                            // Only interfaces that have a flow sampling-rate entry for this source
                            // are returned. Each is returned as interface name mapped to interface
                            // index, for example {"Gi0/1":"3"}.
                            JsonArray items = FlowSamplingRateConfigStore.getStore().getItemsByValue("event.source", source);

                            for (int j = 0; j < items.size(); j++) {
                                JsonObject item = items.getJsonObject(j);
                                String samplingKey = item.getString("event.source") + "``||``" + item.getString("interface.index");
                                if (interfacesByKey.containsKey(samplingKey) && interfacesByKey.get(samplingKey) != null) {
                                    // Interfaces from different sources that share a name write to
                                    // the same key, so the later one replaces the earlier.
                                    entities.put(interfacesByKey.get(samplingKey).getString("interface.name"), interfacesByKey.get(samplingKey).getString("interface.index"));
                                }
                            }
                        } else {
                            // When the source has no known network interfaces, the sampling-rate
                            // entries alone supply synthetic names. Example: index "3" becomes
                            // "interface-index-3": "3".
                            JsonArray items = FlowSamplingRateConfigStore.getStore().getItemsByValue("event.source", source);

                            for (int index = 0; index < items.size(); index++) {
                                entities.put("interface-index-" + items.getJsonObject(index).getString("interface.index"), items.getJsonObject(index).getString("interface.index"));
                            }
                        }
                    }
                }
            }
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                    .put("result", entities));

        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void getIndexableColumns(RoutingContext routingContext) {
        try {
            // Forwards the filter's "plugin.id" array to the indexable column query. On success,
            // the reply body's keys are merged into the top level of the response rather than
            // nested under "result". A failed reply is answered with 400 and the cause message.
            Bootstrap.vertx().eventBus().request("indexable.column.query", new JsonObject()
                            .put("plugin.id", JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter"))).getJsonArray("plugin.id")),
                    reply -> send(routingContext, reply.succeeded() ? new JsonObject().put("response-code", 200)
                            .put("status", "succeed").mergeIn((JsonObject) reply.result().body())
                            : new JsonObject().put("response-code", 400).put("status", "fail").put("message", reply.cause().getMessage())));
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void getFirmwareFiles(RoutingContext routingContext) {
        try {
            JsonArray entities = new JsonArray();
            // File.listFiles returns null when the firmware path is not a readable directory.
            // requireNonNull then throws, and the request is answered through the catch block.
            for (File file : Objects.requireNonNull(new File(ConfigConstants.CONFIG_FIRMWARE_DEFAULT_DIR).listFiles())) {
                // The size is File.length in bytes, so each entry reports the name and byte count
                // of one directory entry.
                entities.add(new JsonObject().put("config.firmware.image.file.name", file.getName())
                        .put("config.firmware.image.file.size", file.length()));
            }
            send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200)
                    .put("config.firmware.image.files", entities));
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void generateMD5Checksum(RoutingContext routingContext) {
        try {
            // The file name comes straight from the query parameter, so it may contain separators
            // or "..". That is why the canonical check below is needed.
            File file = new File(ConfigConstants.CONFIG_FIRMWARE_DEFAULT_DIR + GlobalConstants.PATH_SEPARATOR +
                    routingContext.request().getParam("config.firmware.image.file.name"));
            // the requested file must stay inside the firmware directory
            String directory = new File(ConfigConstants.CONFIG_FIRMWARE_DEFAULT_DIR).getCanonicalPath();
            // getCanonicalPath resolves "..", "." and symbolic links, so the comparison is made on
            // the real location.
            String path = file.getCanonicalPath();
            // Appending the separator stops sibling directories from passing. For example, with
            // the directory "/opt/fw", the path "/opt/fw2/x.bin" starts with "/opt/fw" but not
            // with "/opt/fw/".
            if (!path.equals(directory) && !path.startsWith(directory + File.separator)) {
                throw new IllegalArgumentException("Invalid firmware file name");
            }
            // File permissions are changed only after the containment check, so only paths under
            // the firmware directory are touched.
            CommonUtil.setFilePermissions(file, "rw-rw-r--");
            // The firmware lookup completes asynchronously. Its result is returned under
            // "config.firmware.image.files", and a failure becomes a 400 reply with error code
            // MD031.
            ConfigConstants.getFirmwareFile(file)
                    .onComplete(result -> {
                        if (result.succeeded()) {
                            send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200)
                                    .put("config.firmware.image.files", result.result()));
                        } else {
                            send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400)
                                    .put("error", result.failed() ? CommonUtil.formatStackTrace(result.cause().getStackTrace()) : "Unknown")
                                    .put("error.code", "MD031")
                                    .put("message", String.format("Internal server exception, Possible reason: %s", result.cause().getMessage())));
                        }
                    });
        } catch (Exception exception) {
            // Also receives the IllegalArgumentException raised when the name resolves outside the
            // firmware directory.
            APIUtil.sendResponse(exception, routingContext);
        }
    }
}
