/*
 * Turns report requests into visualization render requests, counts the partial responses that come
 * back for each report, and hands the full set on once the expected number has arrived. Ordinary
 * reports are forwarded to "report.response.processor". Custom-script reports are written to a
 * temporary file and run by an interpreter process. The process's stdout is read for delimited
 * JSON frames, and collected query results are written back into its stdin. Three maps keyed by
 * report id hold the shared state: trackers for counts and responses, tickers for start times that
 * a periodic sweep expires, and processTrackers for running scripts. The bus handlers change these
 * maps, while the reader thread reaches them only by sending bus messages.
 */
package com.ixnemex.report;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ReportConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WorkerUtil;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * The event bus address prefix comes from the verticle config "event.type". Every other address
 * this verticle listens on is that prefix plus a suffix.
 */
@SuppressWarnings("unchecked")
public class ReportManager extends AbstractVerticle {

    /**
     * Log entries from this class are written under the "reporting" module.
     */
    private static final Logger LOGGER = new Logger(ReportManager.class,"reporting", "Report Manager");


    /**
     * Per-report state. "report.widgets" holds the number of responses expected, "event.context"
     * collects the responses received, and the query id, UI event id and session id are kept for
     * replies. An entry is removed once the count is reached, or when the sweep times it out.
     */
    private final Map<Long, JsonObject> trackers = new HashMap<>();
    /**
     * Maps a report id to the wall-clock millisecond time its rendering started. The periodic
     * sweep expires entries by this time, and process removes them on completion.
     */
    private final Map<Long, Long> tickers = new HashMap<>();
    /**
     * Running custom-script processes, keyed by report id. The presence of an entry is what makes
     * process hand responses to the script instead of the response processor.
     */
    private final Map<Long, Process> processTrackers = new HashMap<>();

    /**
     * Maps a metric column name to its mapper object, which holds "mapper.plugin.ids",
     * "mapper.data.categories" and "mapper.instance". It starts empty and is filled by the startup
     * query and by change notifications.
     */
    private final JsonObject columns = new JsonObject();

    /**
     * Handlers are bound as follows: the base address to render, ".process" to process,
     * ".process.close" to close and ".tracker" to update. Responses and control messages for one
     * report all travel on these addresses.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception {

        // Starting under any other bootstrap type fails the promise, and no handler is registered.
        if (Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.APP) {
            promise.fail("failed to start Report Manager, reason: invalid boot sequence...");
            return;
        }

        vertx.eventBus().localConsumer(config().getString("event.type"), (Message<JsonObject> message) -> render(message));
        vertx.eventBus().localConsumer(config().getString("event.type") + ".process", (Message<JsonObject> message) -> process(message));
        vertx.eventBus().localConsumer(config().getString("event.type") + ".process.close", (Message<JsonObject> message) -> close(message));
        vertx.eventBus().localConsumer(config().getString("event.type") + ".tracker", (Message<JsonObject> message) -> update(message));

        // The reply arrives asynchronously. Until it does, or if it fails, columns stays empty and
        // getInstanceKeys returns no keys.
        Bootstrap.vertx().eventBus().request("metric.column.mapper.query", "", query -> {
            if (query.succeeded()) {
                columns.mergeIn(((JsonObject) query.result().body()).getJsonObject("metric-columns"));
            }
        });

        // Column mapper changes are applied to the same columns object that the startup reply
        // merges into.
        vertx.eventBus().localConsumer("column.mapper.update", message -> updateColumnMapper((JsonObject) message.body()));

        // Sweeps every 30 s (5 s in dev mode). A report expires once 600000 ms (20000 ms in dev)
        // have passed since it started. Because the sweep runs at intervals, an expiry can be
        // noticed up to one interval late, for example at 630 s.
        vertx.setPeriodic((MotadataConfigUtil.devMode() ? 5000 : 30000), timer -> {
            //Gc cycle for Forcefully terminate the custom scripts
            try {
                for (Iterator<Map.Entry<Long, Long>> iterator = tickers.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Long, Long> pair = iterator.next();
                    if ((pair.getValue() + (MotadataConfigUtil.devMode() ? 20000 : 600000)) <= System.currentTimeMillis()) {
                        // Dropping the tracker makes any later responses for this report fall
                        // through the containsKey check in process.
                        trackers.remove(pair.getKey());
                        // Asks close to kill the report's script process, if one is registered.
                        // close ignores ids that have no process.
                        vertx.eventBus().send(config().getString("event.type") + ".process.close", new JsonObject().put("report.id", pair.getKey()).put("reason", "Timed out"));
                        // Removing through the iterator is what allows an entry to be deleted
                        // while the map is being iterated.
                        iterator.remove();
                        LOGGER.warn(String.format("%s is cleaned up due to timeout", pair.getKey()));
                        if(MotadataConfigUtil.devMode()) {
                            vertx.eventBus().send("test.report.timeout",new JsonObject().put("status","succeed"));
                        }
                    }
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        });

        promise.complete();
    }

    /**
     * Events without a "report.id" are ignored. Any exception is logged and nothing is sent back
     * to the caller.
     */
    private void render(Message<JsonObject> message) {
        try {
            final JsonObject event = message.body();

            if (event.getLong("report.id", -1L) != -1) {

                final JsonObject report = new JsonObject();

                // The dummy id marks an ad-hoc report whose definition is the event itself. It
                // gets a fresh id, the requesting user's id and a fixed name, so its tracker never
                // collides with a stored report.
                if (event.getLong("report.id").equals(GlobalConstants.DUMMY_ID)) {
                    report.mergeIn(event);
                    JsonObject user = UserConfigStore.getStore().getItemByValue("user.name", report.getString("user.name"));
                    report.put("id", CommonUtil.newId()).put("report.user", user.getLong("id")).put("report.name", "Test Custom Report");
                } else {
                    // An id not in the store yields an empty report, which leads to the warning at
                    // the end.
                    report.mergeIn(ReportConfigStore.getStore().existItem(event.getLong("report.id")) ? ReportConfigStore.getStore().getItem(event.getLong("report.id")) : new JsonObject());
                }

                if (!report.isEmpty()) {
                    // The user is taken from the request first, and from the report's own
                    // "user.name" if the request names no known user.
                    JsonObject item = UserConfigStore.getStore().getItemByValue("user.name", event.getString("user.name"));
                    if (Objects.isNull(item)) {
                        item = UserConfigStore.getStore().getItemByValue("user.name", report.getString("user.name"));
                    }
                    String type = report.getString("report.type");
                    // Reports with a visualization type in their context, and custom scripts, are
                    // tracked and may fan out. All others take the single-widget path below.
                    if ((report.containsKey("report.context") && report.getJsonObject("report.context").containsKey("visualization.type")) || type.equals("custom.script")) {

                        final JsonArray widgets = report.getJsonArray("report.widgets");

                        // The caller's "query.id" is reused when present, otherwise a new event id
                        // is used. The UI is told which query id belongs to the request's "id".
                        final AtomicLong queryId = new AtomicLong(CommonUtil.newEventId());
                        if (event.containsKey("query.id")) {
                            queryId.set(event.getLong("query.id"));
                        }
                        EventBusConstants.publish(event.getString("session-id"), "ui.notification.widget.query.id", new JsonObject()
                                .put("ui.event.uuid", event.getString("ui.event.uuid"))
                                .put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO)
                                .put(CommonUtil.getString(event.getLong("id")), queryId.get()));

                        // The ticker is stored before any query is sent, so even a report that
                        // never answers is timed out by the sweep.
                        tickers.put(report.getLong("id"), System.currentTimeMillis());

                        // Initial expected count: 1 for a custom script, which can raise it later
                        // through the ".tracker" address, or otherwise one per widget.
                        trackers.put(report.getLong("id"), new JsonObject()
                                .put("report.widgets", type.equalsIgnoreCase("custom.script") ? 1 : widgets.size())
                                .put("query.id",queryId)
                                .put("ui.event.uuid", event.getString("ui.event.uuid"))
                                .put("session-id",event.getString("session-id")));


                        if (type.equalsIgnoreCase("custom.script")) {
                            executeCustomScript(report, event, queryId.get(), item);
                        }else if(type.equalsIgnoreCase("capacity.planning") || type.equalsIgnoreCase("forecast")) {

                            // Capacity planning and forecast reports drop their first widget. The
                            // remaining widgets are rendered once per batch of monitors.
                            String category = NMSConstants.Category.SERVER.getName();
                            widgets.remove(0);
                            // The batch size is taken from the request in a test environment,
                            // fixed at 50 for forecasts outside test, and otherwise the datastore
                            // request batch size.
                            int batchSize = MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test") ? event.getInteger("test.request.batch.size") : DatastoreConstants.DATASTORE_REQUEST_BATCH_SIZE;
                            if(!MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test") && type.equalsIgnoreCase("forecast")) {
                                batchSize = 50;
                            }

                            JsonArray userGroups;
                            // The default user is scoped to every group, and other users to their
                            // own groups.
                            if (item.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {
                                userGroups = GroupConfigStore.getStore().flatItems("id");
                            } else {
                                userGroups = item.getJsonArray("user.groups");
                            }

                            List<Object> ids;
                            if (widgets.getJsonObject(0).containsKey("visualization.inventory.types") && !widgets.getJsonObject(0).getJsonArray("visualization.inventory.types").isEmpty()) {
                                // With inventory types, matching object ids are deduplicated
                                // through a set, which does not keep their order. Without them,
                                // all server-category objects in the user's groups are used.
                                ids = ObjectConfigStore.getStore().getItemsByGroups(userGroups, widgets.getJsonObject(0).getJsonArray("visualization.inventory.types")).stream().collect(Collectors.toSet()).stream().toList();
                            } else {
                                ids = ObjectConfigStore.getStore().getItemsByGroups(userGroups, "object.category", new JsonArray().add(category)).stream().collect(Collectors.toList());
                            }

                            if (!ids.isEmpty()) {

                                // Expected responses equal batches per widget times widgets. For
                                // example, 250 ids with a batch of 100 and 2 widgets give
                                // ceil(2.5) = 3, times 2, so 6.
                                trackers.put(report.getLong("id"), new JsonObject()
                                                .put("report.widgets", (Math.ceil(((double) ids.size() / batchSize)) * widgets.size()))
                                                .put("query.id",queryId)
                                                .put("ui.event.uuid", event.getString("ui.event.uuid"))
                                                .put("session-id",event.getString("session-id"))
                                                .put("capacity.planning", "capacity.planning")
                                                .put("report.type", type));

                                for (int i = 0; i < widgets.size(); i++) {
                                    final JsonObject widget = widgets.getJsonObject(i);
                                    JsonArray dataPoints = widget.getJsonArray("visualization.data.sources").getJsonObject(0).getJsonArray("data.points");
                                    // The histogram sort limit is set to the batch size so each
                                    // batch query can return a row for every entity it was given.
                                    widget.getJsonObject("visualization.properties").getJsonObject(VisualizationConstants.VisualizationCategory.HISTOGRAM.getName().toLowerCase())
                                            .getJsonObject("sorting").put("limit", batchSize);

                                    // Each widget sent from this path is marked
                                    // "passover.step1.query" "yes".
                                    widget.put("passover.step1.query", "yes");

                                    if (CommonUtil.traceEnabled()) LOGGER.trace("Batch Size : " + batchSize + " | Total qualified batches : " + (ids.size()/batchSize + 1) + " | Size of Entities : " + ids.size());

                                    // Without an instance type, batching is by monitor ids. With
                                    // one, batching is by instance keys in the else branch.
                                    if (!report.getJsonObject("report.context").containsKey("instance") || report.getJsonObject("report.context").getString("instance").isEmpty()) {
                                        if (ids.size() > batchSize) {
                                            // Ids are sliced in steps of batchSize. For example,
                                            // 250 ids with a batch of 100 give [0,100), [100,200)
                                            // and [200,250).
                                            for (int j = 0; j < ids.size(); j = j + batchSize) {

                                                dataPoints.getJsonObject(0).put("entity.type", VisualizationConstants.VisualizationGrouping.MONITOR.getName())
                                                        .put("entities", ids.subList(j, Math.min(j + batchSize, ids.size())));

                                                // Setting "event.type" to the ".process" address is
                                                // how each response finds its way back to process
                                                // under this report id.
                                                widget.put("report.id", report.getLong("id")).put("event.type", config().getString("event.type") + ".process")
                                                        .put("session-id",event.getString("session-id")).put("user.name", item.getString("user.name"));

                                                if(MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test")) {
                                                    // In a test environment requests are published to
                                                    // the test address. Otherwise they are sent to the
                                                    // visualization engine.
                                                    vertx.eventBus().publish("test.visualization.render", event.mergeIn(widget));
                                                } else {
                                                    vertx.eventBus().send("visualization.render", event.mergeIn(widget));
                                                }
                                            }
                                        }else {
                                            dataPoints.getJsonObject(0).put("entity.type", VisualizationConstants.VisualizationGrouping.MONITOR.getName())
                                                    .put("entities", ids);

                                            widget.put("report.id", report.getLong("id")).put("event.type", config().getString("event.type") + ".process")
                                                    .put("session-id",event.getString("session-id"))
                                                    .put("user.name", item.getString("user.name"));

                                            if(MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test")) {
                                                vertx.eventBus().publish("test.visualization.render", event.mergeIn(widget));
                                            } else {
                                                vertx.eventBus().send("visualization.render", event.mergeIn(widget));
                                            }
                                        }
                                    }else {
                                        // For instance reports every batch queries all monitor
                                        // ids, and "entity.keys" narrows each query to one slice
                                        // of instance keys.
                                        widget.put("report.id", report.getLong("id")).put("event.type", config().getString("event.type") + ".process")
                                                .put("session-id",event.getString("session-id")).put("user.name", item.getString("user.name"));

                                        List<String> instanceKeys = getInstanceKeys(ids,report.getJsonObject("report.context").getString("instance"),dataPoints.getJsonObject(0).getString("data.point"));
                                        if (CommonUtil.traceEnabled()) LOGGER.trace("Batch Size : " + batchSize + " | Total batches : " + (instanceKeys.size() / batchSize + 1) + " | Size of InstanceKeys : " + instanceKeys.size());
                                        // Overwrites the expected count using instance keys
                                        // instead of ids. For example, 30 keys with a batch of 25
                                        // and 1 widget give ceil(1.2) = 2.
                                        trackers.get(report.getLong("id")).put("report.widgets", (Math.ceil(((double) instanceKeys.size() / batchSize)) * widgets.size()));

                                        dataPoints.getJsonObject(0).put("entity.type", VisualizationConstants.VisualizationGrouping.MONITOR.getName())
                                                .put("entities", ids);

                                        // Results are grouped by monitor and by the data point's
                                        // prefix before the first "~".
                                        widget.getJsonArray("visualization.data.sources").getJsonObject(0)
                                                .put("visualization.result.by", new JsonArray()
                                                        .add(VisualizationConstants.VisualizationGrouping.MONITOR.getName())
                                                        .add(dataPoints.getJsonObject(0).getString("data.point").split("~")[0]));
                                        if (instanceKeys.size() > batchSize) {
                                            for (int j = 0; j < instanceKeys.size(); j = j + batchSize) {
                                                HashMap<Object, Object> entityKeys = new HashMap<>();
                                                // Each key "A``||``B" becomes the map entry A → B,
                                                // taken from getInstanceKeys' object^instance^metric
                                                // and plugin-name halves.
                                                instanceKeys.subList(j, Math.min(j + batchSize, instanceKeys.size())).
                                                        forEach(entityKey -> entityKeys.put(entityKey.split("``\\|\\|``")[0], entityKey.split("``\\|\\|``")[1]));
                                                dataPoints.getJsonObject(0).put("entity.keys", entityKeys);

                                                if(MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test")) {
                                                    vertx.eventBus().publish("test.visualization.render", event.mergeIn(widget));
                                                } else {
                                                    vertx.eventBus().send("visualization.render", event.mergeIn(widget));
                                                }
                                            }
                                        } else {
                                            HashMap<Object, Object> entityKeys = new HashMap<>();
                                            instanceKeys.forEach(entityKey -> entityKeys.put(entityKey.split("``\\|\\|``")[0], entityKey.split("``\\|\\|``")[1]));
                                            dataPoints.getJsonObject(0).put("entity.keys", entityKeys);

                                            if(MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test")) {
                                                vertx.eventBus().publish("test.visualization.render", event.mergeIn(widget));
                                            } else {
                                                vertx.eventBus().send("visualization.render", event.mergeIn(widget));
                                            }
                                        }
                                    }
                                }
                            }else {
                                // When no entity qualifies, an error packed with the query id goes
                                // to the UI session. The tracker and ticker stay until the sweep
                                // removes them.
                                EventBusConstants.publish(event.getString("session-id"), "ui.action.visualization.render",
                                        event.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO).put("result", VisualizationConstants.packError(String.format("Failed to execute query for widget %s, Possible reason: %s",
                                                event.getString("visualization.name", "Preview Widget"), "No entity qualified"), queryId.get(), 0L).getBytes()));
                            }
                        } else if (type.equalsIgnoreCase("unhealthy.monitors")) {
                            // No render requests are sent here. The faulty-object list becomes the
                            // tracker's "event.context" and is forwarded as soon as it is ready.
                            // On failure nothing is removed, and the sweep clears the entry.
                            NMSConstants.getFaultyObjects(true).onComplete(result -> {
                                if (result.succeeded()) {
                                    trackers.get(event.getLong("report.id")).put("event.context", result.result());
                                    vertx.eventBus().send("report.response.processor", trackers.get(event.getLong("report.id")).put("id", event.getLong("report.id")));
                                    trackers.remove(event.getLong("report.id"));
                                    tickers.remove(event.getLong("report.id"));
                                }
                            });
                        } else {

                            // Default path: each widget is rendered once, and its response comes
                            // back to process through the ".process" address set below.
                            for (int i = 0; i < widgets.size(); i++) {
                                final JsonObject widget = widgets.getJsonObject(i);

                                widget.put("report.id", report.getLong("id")).put("event.type", config().getString("event.type") + ".process")
                                        .put("session-id",event.getString("session-id")).put("user.name", item.getString("user.name"));

                                ReportConstants.setMaxRecords(event, widget);

                                // Here dev mode, not the environment type, selects the test
                                // address.
                                if(MotadataConfigUtil.devMode()) {
                                    vertx.eventBus().publish("test.visualization.render", widget);
                                } else {
                                    vertx.eventBus().send("visualization.render", widget);
                                }
                            }
                        }
                    } else {
                        // Only the first widget is rendered, and no tracker or ticker is
                        // registered, so nothing is counted or timed out for it.
                        if (report.getJsonArray("report.widgets") != null && !report.getJsonArray("report.widgets").isEmpty()) {
                            JsonObject widget = report.getJsonArray("report.widgets").getJsonObject(0);

                            ReportConstants.setMaxRecords(event, widget);

                            // Removing the request's "id" leaves only the widget's id, if it has
                            // one, in the merged request.
                            event.remove("id");
                            vertx.eventBus().send(MotadataConfigUtil.devMode() ? "test.visualization.render" : "visualization.render", event.mergeIn(widget).put("user.name", item.getString("user.name")));
                        } else {
                            // A report without widgets produces only a debug log entry.
                            if(CommonUtil.debugEnabled()) LOGGER.debug(String.format("Report widgets are null or empty for, %s", report.encode()));
                        }
                    }
                } else {
                    LOGGER.warn(String.format("Report not found for id: %d", event.getLong("report.id")));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Each widget or batch response for a known report is appended to the tracker. Responses for
     * unknown or expired reports are dropped.
     */
    private void process(final Message<JsonObject> message) {
        try {
            final JsonObject event = message.body();

            final Long reportId = event.getLong("report.id");
            if (trackers.containsKey(reportId)) {
                if (CommonUtil.traceEnabled()) LOGGER.trace("Received response of : " + reportId + " and Query Progress : " + event.getInteger("query.progress"));
                // The first response for a report creates the collecting array.
                trackers.get(reportId).getMap().computeIfAbsent("event.context", value -> new JsonArray());

                trackers.get(reportId).getJsonArray("event.context").add(event);

                // When the count of collected responses reaches the expected count the report is
                // complete. For example, with 6 expected, the sixth response triggers completion.
                if (trackers.get(reportId).getInteger("report.widgets") == trackers.get(reportId).getJsonArray("event.context").size()) {
                    if (processTrackers.containsKey(reportId)) {
                        // For a script, the last response is written to its stdin and the stream
                        // is closed. Otherwise the whole tracker, including all responses, goes to
                        // the response processor.
                        send(event, reportId);
                    } else {
                        vertx.eventBus().send("report.response.processor", trackers.get(reportId).put("id", reportId));
                    }
                    // Both entries are removed together so the sweep does not later expire a
                    // finished report.
                    trackers.remove(reportId);
                    tickers.remove(reportId);
                } else {
                    // acknowledged scripts get each partial response while batches are still pending
                    if (trackers.get(reportId).containsKey("acknowledge") && trackers.get(reportId).getBoolean("acknowledge").equals(true)) {
                        // Partial responses are marked "pending" so send keeps the script's stdin
                        // open for more.
                        if (processTrackers.get(reportId) != null) {
                            send(event.put("pending", true), reportId);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Writes the report's script to a uniquely named file under "customscripts", then starts it
     * with "--context" followed by a JSON object. That object holds the report id, query id, the
     * ".process" reply address, the session details and the enriched request fields.
     */
    private void executeCustomScript(JsonObject report, JsonObject event, long queryId, JsonObject user) {
        String script = "";
        try {
            JsonObject reportEvent = new JsonObject()
                    .put("report.id", report.getLong("id")).put("query.id", queryId)
                    .put("event.type", this.config().getString("event.type") + ".process")
                    .put("ui.event.uuid", event.getString("ui.event.uuid"))
                    .put("session-id",event.getString("session-id"))
                    .put("user.name", user.getString("user.name"));

            JsonObject eventContext = enrich(event);
            if (!eventContext.isEmpty()) {
                reportEvent.put("event.context", eventContext);
            }

            ArrayList<String> arguments = new ArrayList<>();

            JsonObject reportContext = report.getJsonObject("report.context");
            // The script type and the script body are read from the report first, and from its
            // "report.context" when absent there.
            String reportScriptType = report.containsKey("report.script.type") ? report.getString("report.script.type") : reportContext.getString("report.script.type");
            // A name based on System.nanoTime keeps concurrent runs from overwriting each other's
            // script files.
            String fileName = CommonUtil.getString(System.nanoTime());


            // Go scripts run through "go run", Python through "python3" and Node through "node".
            // Any other type leaves script empty, and the steps below then end in the catch.
            if (reportScriptType.equalsIgnoreCase(PluginEngineConstants.PluginEngine.GO.getName())) {
                arguments.add("go");
                arguments.add("run");
                script = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "customscripts" + GlobalConstants.PATH_SEPARATOR + fileName + ".go";
            } else if (reportScriptType.equalsIgnoreCase(PluginEngineConstants.PluginEngine.PYTHON.getName())) {
                arguments.add("python3");
                script = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "customscripts" + GlobalConstants.PATH_SEPARATOR + fileName + ".py";
            } else if (reportScriptType.equalsIgnoreCase(PluginEngineConstants.PluginEngine.NODE.getName())) {
                arguments.add("node");
                script = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "customscripts" + GlobalConstants.PATH_SEPARATOR + fileName + ".js";
            }


            FileUtils.writeStringToFile(new File(script), report.containsKey("report.script") ? report.getString("report.script") : reportContext.getString("report.script"), (StandardCharsets.UTF_8));

            arguments.add(script);
            arguments.add("--context");
            arguments.add(reportEvent.encode());

            // Merging stderr into stdout lets read see error output as well. Any line that is not
            // a delimited frame is then collected as an error.
            final ProcessBuilder processBuilder = new ProcessBuilder(arguments).redirectErrorStream(true);

            final Process process = processBuilder.start();

            long pid = process.pid();

            if (CommonUtil.traceEnabled()) {
                LOGGER.info(String.format("Report : %s, Process started with %s timeout having pid %s", report.getString("report.name"), 60, pid));
            }
            // The process is registered before reading starts, so send and close can find it once
            // responses or timeouts arrive.
            processTrackers.put(report.getLong("id"), process);

            WorkerUtil.setupCleanupTimer(MotadataConfigUtil.getReportManagerCustomScriptTimeoutSeconds(), process, processBuilder, -1L, null, null);

            // The script path is stored so read can delete the file, and the query id so read can
            // pack errors against it.
            report.put("script", script).put("query.id", queryId).put("report.id", report.getLong("id"));
            // Reading blocks until the script writes or exits, so it runs on a dedicated thread
            // instead of the event loop.
            new Thread(() -> read(process, event, user, report), String.format("Report Custom Process (%s)", report.getLong("id"))).start();

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }


    /**
     * Collects stdout into a buffer until it contains the delimiter "_|@#|_". The text before the
     * delimiter is then parsed as one JSON frame and dispatched. Lines are joined without
     * newlines, and the buffer is cleared after every line, so each frame must end on the line
     * where it starts.
     */
    private void read(Process process, JsonObject event, JsonObject user, JsonObject report) {
        StringBuilder output = new StringBuilder(1000);
        StringBuilder errors = new StringBuilder(1000);

        try {
            long pid = process.pid();

            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    output.append(line);

                    try {
                        if (!output.isEmpty()) {
                            String response = output.toString();

                            if (response.contains("_|@#|_")) {
                                LOGGER.info("Response successfully received from script !! ");
                                String[] values = response.split("_\\|@#\\|_");

                                JsonObject context = new JsonObject(values[0]);
                                // A "batches" frame resets the expected response count through the
                                // ".tracker" address, optionally turning on acknowledged partial
                                // delivery.
                                if(context.containsKey("batches")) {
                                    JsonObject item = new JsonObject().put("report.widgets",context.getInteger("batches")).put("report.id",report.getLong("report.id"));
                                    if(context.containsKey("acknowledge")) {
                                        item.put("acknowledge",context.getBoolean("acknowledge"));
                                    }
                                    vertx.eventBus().send(config().getString("event.type") + ".tracker",item);
                                }
                                // An error frame stops the reading. The message is reported to the
                                // UI in the finally block.
                                if (context.containsKey("error")) {
                                    errors.append(context.getString("error"));
                                    break;
                                } else if (context.containsKey("result")) {
                                    // Row records are pivoted into columns. For example,
                                    // [{a:1,b:2},{a:3,b:4}] becomes {a:[1,3],b:[2,4]}, which is
                                    // then packed and published straight to the UI.
                                    JsonArray records = context.getJsonObject("result").getJsonArray("result");

                                    JsonObject result = new JsonObject();
                                    for (int i = 0; i < records.size(); i++) {
                                        records.getJsonObject(i).getMap().forEach((key, value) -> {
                                            ((JsonArray) result.getMap().computeIfAbsent(key, val -> new JsonArray())).add(value);
                                        });
                                    }

                                    if(context.containsKey("query.progress.required") && context.getString("query.progress.required").equalsIgnoreCase("yes")){
                                        result.put("query.progress",context.getInteger("query.progress"));
                                    }

                                    pack(context, result);

                                    EventBusConstants.publish(context.getString("session-id"), "ui.action.visualization.render", context.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO));
                                } else {
                                    // Any other frame is treated as a widget query request and
                                    // sent to the visualization engine under the report's user.
                                    ReportConstants.setMaxRecords(event, context);

                                    vertx.eventBus().send(MotadataConfigUtil.devMode() ? "test.visualization.render" : "visualization.render", context.put("user.name", user.getString("user.name")));
                                }

                                output.setLength(0);
                            } else {
                                // Output without the delimiter is collected as error text.
                                errors.append(response);
                                output.setLength(0);
                            }
                        }
                    } catch (Exception exception) {
                        // A frame that fails to parse or dispatch is recorded as an error, and
                        // reading carries on with the next line.
                        errors.append(String.format("Report : %s, Got exception while processing result %s", report.getString("report.name"), exception.getMessage()));
                        LOGGER.error(new Exception(exception.getMessage())); // logs only the message, not the original stack trace
                    }
                }
            }

            // The exit code is logged only if the process has already ended when its output
            // closes.
            if (!process.isAlive()) {
                int exitCode = process.exitValue();
                LOGGER.info(String.format("Report : %s with pid  %s exited with status code : %s", report.getString("report.name"), pid, exitCode));

                if (!WorkerUtil.ABNORMAL_PROCESS_EXIT_CODES.contains(exitCode)) {
                    LOGGER.info(String.format("Report Process %s exited at %s for the report %s", process.pid(), DateTimeUtil.timestamp(), report.getString("report.name")));
                }
            }
        } catch (Exception exception) {
            errors.append(String.format("Report : %s, Got exception while generating report %s", report.getString("report.name"), exception.getMessage()));
            LOGGER.error(exception);
        } finally {
            // Collected errors are published to the UI as one packed error under the report's
            // query id, and are kept as the close reason.
            if (!errors.isEmpty()) {
                errors.insert(0, "Error from script : ");
                LOGGER.warn(errors.toString());
                EventBusConstants.publish(event.getString("session-id"), "ui.action.visualization.render",
                        event.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO).put("result", VisualizationConstants.packError(errors.toString(),report.getLong("query.id"),
                                event.getLong("sub.query.id", 0L)).getBytes()));
                report.put("reason", errors.toString());
            }

            // The finally block sends this close on every run, so a live process is killed and its
            // processTrackers entry removed.
            vertx.eventBus().send(config().getString("event.type") + ".process.close", report);

            // The temporary script file is deleted once reading ends, unless no path was set.
            if (!report.getString("script").equals("")) {
                FileUtils.deleteQuietly(new File(report.getString("script")));
            }
        }
    }


    /**
     * Removes the report's process entry and forcibly kills it if still running. Errors from the
     * kill are ignored, and ids without a process are a no-op.
     */
    private void close(Message<JsonObject> message) {
        final JsonObject event = message.body();
        if (event.containsKey("report.id") && processTrackers.containsKey(event.getLong("report.id"))) {
            final Process process = processTrackers.remove(event.getLong("report.id"));
            if (process != null && process.isAlive()) {
                try {
                    LOGGER.info(String.format("Killing process for report with pid : %s, reason : %s", process.pid(), (event.containsKey("reason") ? event.getString("reason") : "Unknown")));
                    process.destroyForcibly();
                } catch (Exception ignore) {

                }
            }
        }
    }

    /**
     * Merges a script's control frame into an existing tracker. Its "report.widgets" replaces the
     * expected count, and its "acknowledge" enables partial delivery. Unknown report ids are
     * ignored.
     */
    private void update(Message<JsonObject> message) {
        final JsonObject event = message.body();
        if (event.containsKey("report.id") && trackers.containsKey(event.getLong("report.id"))) {
            trackers.put(event.getLong("report.id"), trackers.get(event.getLong("report.id")).mergeIn(event));
        }
    }

    /**
     * Replaces the context's "result" with packed bytes. TOP_N packs a grid when the visualization
     * type is grid and a histogram chart otherwise. HISTOGRAM packs a histogram chart, and every
     * other category packs a grid. Packing errors are logged, and the result is left as it was.
     */
    private void pack(JsonObject context, JsonObject result) {
        try {
            String category = context.getString("visualization.category");
            String type = context.getString("visualization.type");
            switch (VisualizationConstants.VisualizationCategory.valueOfName(category)) {
                case TOP_N:
                    if (type.equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GRID.getName())) {
                        context.put("result", VisualizationConstants.packGridResult(result,
                                VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal(),
                                context.getLong("query.id"), -1).getBytes());
                    } else {
                        context.put("result", VisualizationConstants.packChartResult(result,
                                VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_HISTOGRAM.ordinal(),
                                context.getLong("query.id"),
                                -1).getBytes());
                    }
                    break;
                case HISTOGRAM:
                    context.put("result", VisualizationConstants.packChartResult(result,
                            VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_HISTOGRAM.ordinal(),
                            context.getLong("query.id"), -1).getBytes());
                    break;
                default:
                    context.put("result", VisualizationConstants.packGridResult(result,
                            VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal(),
                            context.getLong("query.id"), -1).getBytes());
                    break;
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Copies only the request's entity, grouping and timeline fields, when present, into the
     * context handed to a script. An empty result is left out of the script's context.
     */
    private JsonObject enrich(JsonObject event) {
        JsonObject context = new JsonObject();

        if (event.containsKey("entity.type")) {
            context.put("entity.type", event.getString("entity.type"));
        }

        if (event.containsKey("entities")) {
            context.put("entities", event.getJsonArray("entities"));
        }

        if (event.containsKey("visualization.result.by")) {
            context.put("visualization.result.by", event.getString("visualization.result.by"));
        }

        if (event.containsKey("visualization.timeline")) {
            context.put("visualization.timeline", event.getJsonObject("visualization.timeline"));
        }

        return context;
    }

    /**
     * Writes one collected response into the script's stdin as JSON followed by "_|@#|_". Callers
     * call it only when a process is registered for the report.
     */
    private void send(JsonObject event, long reportId) {
        StringBuilder errors = new StringBuilder();
        Process process = processTrackers.get(reportId);
        // The context keeps the request's session and query ids for the UI error message. It is
        // built before "query.id" is removed from the event.
        JsonObject context = new JsonObject().mergeIn(event).mergeIn(trackers.get(reportId));
        OutputStream outputStream = process.getOutputStream();
        try {
            // With the request's query id removed, the merged output keeps the tracker's query id.
            event.remove("query.id");

            if (event.containsKey("result")) {
                // The binary result is unpacked. Only results that contain a "result" key are
                // forwarded, and anything else is turned into an error message.
                JsonObject result = VisualizationConstants.unpack(Buffer.buffer(event.getBinary("result")), LOGGER, false, null, false, true);
                if (result.containsKey("result")) {
                    event.put("result", result);
                    JsonObject output = new JsonObject().mergeIn(trackers.get(reportId)).mergeIn(event);
                    output.remove("event.context");
                    outputStream.write((output.encode() + "_|@#|_").getBytes());
                    outputStream.flush();
                }else {
                    errors.append(result.containsKey("error") ? result.getString("error") : String.format("Failed to execute query for widget %s, Possible reason: %s", "Preview Widget", "No entity qualified"));
                }
            }else {
                errors.append(String.format("Failed to execute query for widget %s, Possible reason: %s", "Preview Widget", "Result not available"));
            }
        }catch (Exception exception) {
            errors.append("Exception occurred while executing query");
            LOGGER.error(exception);
        }finally {
            try {
                // Errors are also written to the script as a frame carrying "error", so the script
                // learns of the failure.
                if(!errors.isEmpty()) {
                    LOGGER.warn(errors.toString());
                    event.put("error",errors.toString());
                    JsonObject output = new JsonObject().mergeIn(trackers.get(reportId)).mergeIn(event);
                    output.remove("event.context");
                    outputStream.write((output.encode() + "_|@#|_").getBytes());
                    outputStream.flush();
                    // Reports that did not set "acknowledge" also show the error in the UI.
                    if(!trackers.get(reportId).containsKey("acknowledge")) {
                        EventBusConstants.publish(context.getString("session-id"), "ui.action.visualization.render",
                                context.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO).put("result", VisualizationConstants.packError(errors.toString(),context.getLong("query.id"),context.getLong("sub.query.id")).getBytes()));
                    }
                }
                // Without "pending" this is the final response, so stdin is closed and the script
                // sees end of input.
                if(!event.containsKey("pending")) {
                    LOGGER.info("closing the stream for report id : " +reportId);
                    outputStream.close();
                }
            }catch (Exception ignore) {

            }
        }
    }

    /**
     * Builds "objectId^instance^metric``||``pluginId-metricName" keys for each object and each of
     * its instances of the given type, using the metric's first mapped plugin id. For example,
     * object 7 with instances i1 and i2 yields two keys. The list is empty when the metric has no
     * column mapping.
     */
    private List<String> getInstanceKeys(List<Object> ids ,String instanceType ,String metric) {
        ArrayList<String> instanceKeys = new ArrayList<>();
        if(!columns.isEmpty() && columns.containsKey(metric)) {
            for (Object id : ids) {
                for (Object instance : MetricConfigStore.getStore().getMetricInstancesByInstanceType(CommonUtil.getLong(id), instanceType)) {
                    instanceKeys.add(ObjectConfigStore.getStore().getObjectId(CommonUtil.getLong(id)) + "^" + instance + "^" + metric + "``||``" +
                            columns.getJsonObject(metric).getJsonArray("mapper.plugin.ids").getInteger(0) + "-" + MetricConfigStore.getStore().getMetricName(CommonUtil.getInteger(columns.getJsonObject(metric).getJsonArray("mapper.plugin.ids").getInteger(0))));
                }
            }
        }
        return instanceKeys;
    }

    /**
     * The "mapper" value is split on "§" into data category, plugin id, metric column and
     * instance. The -1 limit keeps trailing empty tokens, so an empty instance still appears as
     * tokens[3].
     */
    private void updateColumnMapper(JsonObject event) {
        try {
            if(event.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name())) {
                String[] tokens = event.getString("mapper").split("§", -1);

                // The first notification for a metric creates its mapper object. Later ones update
                // the same object in place.
                if (!columns.containsKey(tokens[2])) {
                    columns.put(tokens[2], new JsonObject());
                }

                JsonObject mapper = columns.getJsonObject(tokens[2]);

                JsonArray plugins = mapper.getJsonArray("mapper.plugin.ids");

                if (plugins == null) {
                    plugins = new JsonArray(new ArrayList<>(1));
                }

                JsonArray categories = mapper.getJsonArray("mapper.data.categories");

                if (categories == null) {
                    categories = new JsonArray(new ArrayList<>(1));
                }

                // Categories and plugin ids are added only once. Repeated notifications with the
                // same values leave the lists unchanged.
                if(!categories.contains(CommonUtil.getInteger(tokens[0]))) {
                    mapper.put("mapper.data.categories", categories.add(CommonUtil.getInteger(tokens[0])));
                }

                // The instance is overwritten on every update, so the latest notification wins.
                mapper.put("mapper.instance", tokens[3]);

                if(!plugins.contains(CommonUtil.getInteger(tokens[1]))) {
                    mapper.put("mapper.plugin.ids", plugins.add(CommonUtil.getInteger(tokens[1])));
                }
            }
        }catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * No cleanup of its own is done here: running script processes and trackers are left as they
     * are when the verticle stops.
     */
    @Override
    public void stop(Promise<Void> stop) throws Exception {
        super.stop(stop);
    }
}
