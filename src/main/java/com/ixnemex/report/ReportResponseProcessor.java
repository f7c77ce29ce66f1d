/*
 * Listens on the local event bus for finished report query events and turns them into one grid for
 * the requesting session to render. process looks up the report config by the event id and picks a
 * composer from the visualization type, which a "capacity.planning" report type overrides. Most
 * composers decode each packed result in "event.context", reshape the rows into column arrays and
 * publish them as a packed grid inside the report template on "ui.action.visualization.render".
 * evaluate and calculate are shared helpers for the capacity-planning and forecast paths. Each
 * message builds its own collections, so no working state carries over between events.
 */
package com.ixnemex.report;

import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.ReportConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReportResponseProcessor extends AbstractVerticle {

    /**
     * Shared by every composer; exceptions are logged here instead of being rethrown to the event
     * bus.
     */
    private static final Logger LOGGER = new Logger(ReportResponseProcessor.class,"reporting","Report Response Processor");

    @Override
    public void start(Promise<Void> promise) throws Exception {

        // The address comes from the deployment config key "event.type", so the verticle must be
        // deployed with it; a local consumer only receives messages sent within this Vert.x
        // instance.
        vertx.eventBus().localConsumer(config().getString("event.type"), (Message<JsonObject> message) -> process(message));

        // The promise completes right after registration, without waiting for any message.
        promise.complete();

    }

    private void process(Message<JsonObject> message){

        try {

            final var event = message.body();

            // The event's "id" must match a report held in ReportConfigStore; the report supplies
            // the template, alias map and thresholds that the composers read.
            final var report = ReportConfigStore.getStore().getItem(event.getLong("id"));

            var visualizationType = report.getJsonObject("report.context").getString("visualization.type","");

            // A capacity.planning report type takes priority over the visualization type stored on
            // the report, whatever that value is.
            if (event.containsKey("report.type") && event.getString("report.type").equalsIgnoreCase("capacity.planning")){
                visualizationType = ReportConstants.ReportVisualizationType.MULTIPLE_CAPACITY_PLANNING_REPORT.getName();
            }

            // Only the five listed types produce a response; any other type publishes nothing, and
            // a failure here is caught and logged below, so the session gets no render message.
            switch (ReportConstants.ReportVisualizationType.valueOfName(visualizationType)){

                case MULTIPLE_TOP_N -> composeMultiTopNResponse(event,report);

                case MULTIPLE_AVAILABILITY -> composeMultiAvailabilityResponse(event,report);

                case MULTIPLE_CAPACITY_PLANNING_REPORT -> composeMultiCapacityPlaningReportResponse(event,report);

                case FORECAST -> composeForecastResponse(event,report);

                case UNHEALTHY_MONITORS -> composeUnhealthyMonitorListResponse(event,report);
            }

        }catch (Exception exception){

            LOGGER.error(exception);
        }

    }

    /**
     * Merges the rows of all queries, renames columns through the report's alias map, keeps the
     * top rows by the sort column and publishes them as a grid.
     */
    private void composeMultiTopNResponse(final JsonObject context, final JsonObject report) {

        try {

            List<JsonObject> rows = new ArrayList<>();

            var alias = report.getJsonObject("report.context").getJsonObject("alias");

            for (var object : context.getJsonArray("event.context")) {

                // Each event.context entry carries its query output as binary under "result";
                // entries whose unpacked form lacks "result" add no rows.
                var unpackedResult = VisualizationConstants.unpack(
                        Buffer.buffer(((JsonObject) object).getBinary("result")), LOGGER,
                        false, null, false, true);

                if (unpackedResult.containsKey("result")) {

                    var result = unpackedResult.getJsonArray("result");

                    for (int index = 0; index < result.size(); index++) {
                        // Each key is replaced by its alias when one exists, else kept, so {"k":5}
                        // with alias {"k":"CPU"} becomes {"CPU":5}.
                        var row = new JsonObject(result.getJsonObject(index).getMap()
                                .entrySet().stream()
                                .collect(Collectors.toMap(entry -> alias.getString(entry.getKey(), entry.getKey()), Map.Entry::getValue)));

                        rows.add(row);
                    }

                }

            }

            var template = report.getJsonObject("report.context").getJsonObject("template");

            // The template must hold visualization.properties.grid.sorting with a "column" (an
            // aliased name, since rows are already renamed) and a "limit".
            var sorting = template.getJsonObject("visualization.properties").getJsonObject("grid").getJsonObject("sorting");

            // Rows are ordered by the sort column, largest first, with rows lacking a value last:
            // values 5, null, 9 become 9, 5, null.
            rows.sort(Comparator.comparing(row -> row.getLong(sorting.getString("column")), Comparator.nullsLast(Comparator.reverseOrder())));

            if (rows.size() > sorting.getInteger("limit")) {

                // subList is a view over the sorted list; with limit 10 and 25 rows only the first
                // 10 stay.
                rows = rows.subList(0, sorting.getInteger("limit"));
            }

            var groupedResult = new JsonObject();

            for (var row : rows) {

                // Pivots rows into columns: [{a:1,b:2},{a:3,b:4}] becomes {a:[1,3], b:[2,4]}, the
                // column-wise shape packGridResult receives.
                row.getMap().forEach((key, value) -> ((JsonArray) groupedResult.getMap().computeIfAbsent(key, instance -> new JsonArray())).add(value));

            }

            // The template is updated in place with an uncompressed marker and the packed grid
            // bytes, then sent to the session that asked for the report.
            EventBusConstants.publish(context.getString("session-id"), "ui.action.visualization.render", template.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO)
                    .put("result", VisualizationConstants.packGridResult(groupedResult, VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal(), context.getLong("query.id"), -1)
                            .getBytes()));

        } catch (Exception exception) {

            LOGGER.error(exception);
        }


    }

    /**
     * Builds an availability grid from all queries, padding each row with the four uptime/downtime
     * columns before renaming and pivoting.
     */
    private void composeMultiAvailabilityResponse(final JsonObject context, final JsonObject report) {

        try {

            var rows = new ArrayList<JsonObject>();

            var alias = report.getJsonObject("report.context").getJsonObject("alias");

            for (var object : context.getJsonArray("event.context")) {

                var unpackedResult = VisualizationConstants.unpack(
                        Buffer.buffer(((JsonObject) object).getBinary("result")), LOGGER,
                        false, null, false, true);

                if (unpackedResult.containsKey("result")) {

                    // Maps each expected column to a type code; "#counter#" becomes the first
                    // "visualization.result.by" value, so with "monitor" the keys read
                    // "monitor~uptime.seconds^sum" and so on.
                    var fields = new JsonObject("{\"#counter#~uptime.seconds^sum\":112,\"#counter#~uptime.percent^avg\":160,\"#counter#~downtime.seconds^sum\":112,\"#counter#~downtime.percent^avg\":160}"
                            .replace("#counter#", ((JsonObject) object).getJsonArray("visualization.result.by")
                            .getString(0)));

                    var result = unpackedResult.getJsonArray("result");

                    for (var index = 0; index < result.size(); index++) {

                        var row = result.getJsonObject(index);

                        var iterator = fields.stream().iterator();

                        // missing columns get the default value of their data type
                        while (iterator.hasNext()) {

                            var entry = iterator.next();

                            var key = entry.getKey();
                            // The code is read back as an integer and drives the branches below:
                            // 160, 112 and 48 each pick a different filler, anything else an empty
                            // string.
                            var type = CommonUtil.getInteger(entry.getValue().toString());

                            if (!row.containsKey(key)) {

                                if (type == 160) {

                                    row.put(key, Float.MIN_VALUE);
                                } else if (type == 112) {

                                    row.put(key, Long.MIN_VALUE);

                                } else if (type == 48) {

                                    row.put(key, Integer.MIN_VALUE);

                                } else {

                                    row.put(key, "");
                                }

                            }

                        }

                        // The row is rebuilt from the same result entry the fillers were just put
                        // into, so padded columns are renamed through the alias map along with the
                        // rest.
                        rows.add(new JsonObject(result.getJsonObject(index).getMap().entrySet().stream()
                                .collect(Collectors.toMap(entry -> alias.getString(entry.getKey(), entry.getKey()), Map.Entry::getValue))));
                    }

                }

            }


            var template = report.getJsonObject("report.context").getJsonObject("template");

            var groupedResult = new JsonObject();

            for (var row : rows) {

                // Same column pivot as the Top N grid; no sort or limit is applied to availability
                // rows.
                row.getMap().forEach((key, value) -> ((JsonArray) groupedResult.getMap().computeIfAbsent(key, instance -> new JsonArray())).add(value));

            }

            EventBusConstants.publish(context.getString("session-id"), "ui.action.visualization.render", template.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO)
                    .put("result", VisualizationConstants.packGridResult(groupedResult, VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal(), context.getLong("query.id"), -1)
                            .getBytes()));

        } catch (Exception exception) {

            LOGGER.error(exception);
        }


    }

    /**
     * For each instance, counts how often cpu, memory and disk samples meet the threshold
     * criteria, turns the counts into percentages and lists the instances whose percentage meets
     * the separate capacity criteria.
     */
    private void composeMultiCapacityPlaningReportResponse(final JsonObject context, final JsonObject report){

        try{

            var rows = new ArrayList<JsonObject>();

            var result = new JsonObject();

            var template = report.getJsonObject("report.context").getJsonObject("template");

            // Threshold criteria decide whether a single sample counts; criteria decide whether an
            // instance's resulting percentage qualifies it.
            var threshold = report.getJsonObject("report.context").getJsonObject("report.capacity.planning.threshold.criteria");

            var criteria = report.getJsonObject("report.context").getJsonObject("report.capacity.planning.criteria");

            // The three column names are read by position: index 0 pairs with cpu, 1 with memory,
            // 2 with disk.
            var columns = report.getJsonObject("report.context").getJsonArray("report.capacity.planning.column");

            var instances = new HashSet<Integer>();

            var stats = new HashMap<String,Map<Integer,JsonObject>>();

            for (var object : context.getJsonArray("event.context")) {

                var unpackedResult = VisualizationConstants.unpack(
                        Buffer.buffer(((JsonObject) object).getBinary("result")), LOGGER,
                        false, null, false, true);

                if (unpackedResult.containsKey("result")) {

                    var array = unpackedResult.getJsonArray("result");

                    for (var i = 0; i < array.size(); i++) {

                        rows.add(array.getJsonObject(i));
                    }
                }

            }

            if (!rows.isEmpty()) {

                // Created up front so the stats.get calls below and in calculate never see a
                // missing group.
                stats.computeIfAbsent("cpu.stats", instance -> new HashMap<>());
                stats.computeIfAbsent("memory.stats", instance -> new HashMap<>());
                stats.computeIfAbsent("disk.stats", instance -> new HashMap<>());

                for (var row : rows) {

                    row.getMap().forEach((key, value) -> {

                        // Timestamps are skipped, as are values whose conversion yields
                        // Long.MIN_VALUE or -Float.MAX_VALUE, so those samples are neither counted
                        // nor tested.
                        if (!key.equalsIgnoreCase("timestamp") && (CommonUtil.getLong(value) != Long.MIN_VALUE && CommonUtil.getFloat(value) != -Float.MAX_VALUE)) {

                            if ((key.contains("cpu") || key.contains("memory") || key.contains("disk"))) {

                                // A usable key has three "^" parts: the first is parsed as the
                                // instance id, the second names the threshold entry;
                                // "7^cpu.percent^avg" gives instance 7 and looks up "cpu.percent"
                                // and "cpu.percent.condition".
                                var array = key.split("\\^");

                                if (array.length == 3) {
                                    JsonObject stat = null;

                                    // The checks run in order, so a key that contains both "cpu"
                                    // and "memory" is counted only as cpu.
                                    if (key.contains("cpu")) {

                                        stat = stats.get("cpu.stats").computeIfAbsent(CommonUtil.getInteger(array[0]), (instance) -> new JsonObject());
                                    } else if (key.contains("memory")) {

                                        stat = stats.get("memory.stats").computeIfAbsent(CommonUtil.getInteger(array[0]), (instance) -> new JsonObject());
                                    } else if (key.contains("disk")) {

                                        stat = stats.get("disk.stats").computeIfAbsent(CommonUtil.getInteger(array[0]), (instance) -> new JsonObject());

                                    }

                                    if (stat != null) {

                                        // Every sample raises count; only samples that pass the
                                        // threshold also raise threshold.count, and calculate
                                        // divides the two.
                                        stat.put("count", stat.getInteger("count", 0) + 1);

                                        if (evaluate(threshold.getDouble(array[1]), threshold.getString(array[1] + ".condition"), value)) {

                                            stat.put("threshold.count", stat.getInteger("threshold.count", 0) + 1);

                                        }

                                        // An instance is listed once however many samples or
                                        // resources it has, since the set drops repeats.
                                        instances.add(CommonUtil.getInteger(array[0]));

                                    }

                                } else {

                                    LOGGER.warn("Invalid key : " + key);
                                }

                            }
                        }

                    });

                }

            }

            if (!instances.isEmpty()){

                for (var instance : instances){

                    // Each call gives a whole percentage, or 0 if the instance has no data for
                    // that resource.
                    var cpu = calculate(stats.get("cpu.stats"),instance);

                    var memory = calculate(stats.get("memory.stats"),instance);

                    var disk = calculate(stats.get("disk.stats"),instance);

                    // One matching resource is enough; with criteria "cpu.percent" 50 and ">", a
                    // cpu value of 60 qualifies the instance even if memory and disk are 0.
                    if (evaluate(criteria.getDouble(columns.getString(0)),criteria.getString(columns.getString(0) + ".condition"),cpu)
                    || evaluate(criteria.getDouble(columns.getString(1)),criteria.getString(columns.getString(1) + ".condition"),memory)
                    || evaluate(criteria.getDouble(columns.getString(2)),criteria.getString(columns.getString(2) + ".condition"),disk)){

                        // The four columns are created only when some instance qualifies, so every
                        // column gets exactly one value per listed instance.
                        result.getMap().computeIfAbsent(VisualizationConstants.VisualizationGrouping.MONITOR.getName(), payload -> new JsonArray());
                        result.getMap().computeIfAbsent("cpu.utilization",payload -> new JsonArray());
                        result.getMap().computeIfAbsent("memory.utilization",payload -> new JsonArray());
                        result.getMap().computeIfAbsent("disk.utilization",payload -> new JsonArray());

                        result.getJsonArray(VisualizationConstants.VisualizationGrouping.MONITOR.getName()).add(instance);

                        // Produces text such as "60% of time CPU Utilization > 80%", using the
                        // per-sample threshold and its condition, not the qualifying criteria.
                        result.getJsonArray("cpu.utilization").add(String.format("%s%s of time %s %s %s%s",cpu,"%","CPU Utilization"
                        ,threshold.getString(columns.getString(0) + ".condition"),threshold.getString(columns.getString(0)),"%"));

                        result.getJsonArray("memory.utilization").add(String.format("%s%s of time %s %s %s%s",memory,"%","Memory Utilization"
                                ,threshold.getString(columns.getString(1) + ".condition"),threshold.getString(columns.getString(1)),"%"));

                        result.getJsonArray("disk.utilization").add(String.format("%s%s of time %s %s %s%s",disk,"%","Disk Utilization"
                                ,threshold.getString(columns.getString(2) + ".condition"),threshold.getString(columns.getString(2)),"%"));

                    }

                }

            } else {

                LOGGER.warn("Qualified monitors not found !!");
            }

            // Published even when nothing qualified; the grid is then empty.
            EventBusConstants.publish(context.getString("session-id"), "ui.action.visualization.render", template.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO)
                    .put("result", VisualizationConstants.packGridResult(result, VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal(), context.getLong("query.id"), -1)
                            .getBytes()));

        }catch (Exception exception){

            LOGGER.error(exception);

            // On failure an error packet is published on the same address, built from the event
            // context instead of the template.
            EventBusConstants.publish(context.getString("session-id"), "ui.action.visualization.render", context.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO)
                    .put("result", VisualizationConstants.packError(String.format("Report : %s, Got exception while generating report %s", report.getString("report.name"), exception.getMessage()), context.getLong("query.id"), -1)));

        }

    }

    /**
     * Predicts when each group's metrics will cross the configured thresholds, using each query's
     * forecast rows, and publishes one grid row per group with a duration, "Already Reached",
     * "Stable Growth" or "Insufficient Data".
     */
    private void composeForecastResponse(final JsonObject context, final JsonObject report) {

        try {

            final var result = new JsonObject();

            final var reportContext = report.getJsonObject("report.context");

            final var template = reportContext.getJsonObject("template");

            final var conditions = reportContext.getJsonArray("report.forecast.threshold.conditions");

            final var columns = reportContext.getJsonArray("report.forecast.column");

            final var stats = new HashMap<String, JsonObject>();

            // Reset from each query's unpacked output; it marks the row where predicted values
            // begin.
            var predictionIndex = 0;

            // Queries are handled one at a time; stats is cleared after each, while result keeps
            // growing across all of them.
            for (int j = 0; j < context.getJsonArray("event.context").size(); j++) {

                final var rows = new ArrayList<JsonObject>();

                final var eventContext = context.getJsonArray("event.context").getJsonObject(j);

                // Unlike the other composers, the query's own "query.context" is passed to unpack
                // when the entry has one.
                final var unpackedResult = VisualizationConstants.unpack(
                        Buffer.buffer(eventContext.getBinary("result")), LOGGER,
                        false, eventContext.containsKey("query.context") ? eventContext.getJsonObject("query.context") : null, false, true);

                predictionIndex = unpackedResult.containsKey("prediction.index") ? unpackedResult.getInteger("prediction.index") : 0;

                if (unpackedResult.containsKey("result")) {

                    final var array = unpackedResult.getJsonArray("result");

                    for (var i = 0; i < array.size(); i++) {

                        rows.add(array.getJsonObject(i));
                    }

                }

                if (!rows.isEmpty()) {

                    // Only the first row is scanned to find the groups, the first "^" part of each
                    // key; a later row with a new group is never tracked.
                    final var row = rows.getFirst();

                    row.getMap().forEach((key, value) -> {

                        if (!key.equalsIgnoreCase("timestamp")) {

                            final var array = key.split("\\^");

                            if (array.length == 3) {

                                // A group named in the unpack error as "group: <name>" is stored
                                // as null, which later yields "Insufficient Data" in every column.
                                if (unpackedResult.containsKey("error") && unpackedResult.getString("error").contains("group: " + array[0]) && unpackedResult.containsKey("result")){

                                    stats.put(array[0],null);

                                }else {

                                    stats.put(array[0], new JsonObject());
                                }
                            }

                        }

                    });

                    // Scanning starts two rows before the prediction index: index 10 starts at row
                    // 8, while 0 or 1 start at row 0.
                    for (var index = Math.max(0, predictionIndex - 2); index < rows.size(); index++) {

                        final var row1 = rows.get(index);

                        row1.getMap().forEach((key, value) -> {

                            // Sentinel values and the upper/lower bound series are skipped, so
                            // only the predicted value series is tested.
                            if (!key.equalsIgnoreCase("timestamp") && (CommonUtil.getLong(value) != Long.MIN_VALUE && CommonUtil.getFloat(value) != -Float.MAX_VALUE) && !key.contains("upperbound") && !key.contains("lowerbound")) {

                                final var array = key.split("\\^");

                                if (array.length == 3) {

                                    final var stat = stats.get(array[0]);

                                    if (stat != null) {

                                        for (var i = 0; i < conditions.size(); i++) {

                                            final var condition = conditions.getJsonObject(i);

                                            // Each threshold is recorded once per metric, under
                                            // "<metric>.<threshold>", such as "cpu.percent.80",
                                            // and a group holds at most three entries; the first
                                            // row in scan order that meets it wins.
                                            if (stat.size() < 3 && !stat.containsKey(array[1] + "." + condition.getInteger("threshold")) && evaluate(condition.getInteger("threshold"), condition.getString("condition"), value)) {

                                                // Rows are read by "Timestamp"; a row at or before
                                                // now means the threshold is already met, otherwise
                                                // the gap to now is shown as a duration.
                                                if (row1.getLong("Timestamp") <= System.currentTimeMillis()) {

                                                    stat.put(array[1] + "." + condition.getInteger("threshold"), "Already Reached");

                                                } else {

                                                    stat.put(array[1] + "." + condition.getInteger("threshold"), DateTimeUtil.millisToDuration(row1.getLong("Timestamp") - System.currentTimeMillis()));
                                                }

                                            }

                                        }

                                    }

                                } else {

                                    LOGGER.warn("Invalid key : " + key);
                                }

                            }

                        });

                    }

                }

                if (!stats.isEmpty()) {

                    // Header columns are created once, at the first query that yields groups, and
                    // reused for later queries.
                    if (result.isEmpty()) {

                        if (reportContext.containsKey("instance")) {

                            result.getMap().computeIfAbsent("instance", payload -> new JsonArray());

                        }

                        result.getMap().computeIfAbsent(VisualizationConstants.VisualizationGrouping.MONITOR.getName(), payload -> new JsonArray());

                        // Column names must match stats keys such as "cpu.percent.80" to show a
                        // time; any other column falls back to "Stable Growth".
                        for (var column : columns) {

                            result.getMap().computeIfAbsent(column.toString(), payload -> new JsonArray());
                        }

                    }

                    for (var entry : stats.entrySet()) {

                        // A group key of the form "monitor###instance" is split to fill the
                        // monitor and instance columns.
                        if (entry.getKey().contains("###")) {

                            result.getJsonArray(VisualizationConstants.VisualizationGrouping.MONITOR.getName()).add(entry.getKey().split("###")[0]);

                            result.getJsonArray("instance").add(entry.getKey().split("###")[1]);

                        } else {

                            result.getJsonArray(VisualizationConstants.VisualizationGrouping.MONITOR.getName()).add(entry.getKey());

                        }

                        // Every column gets one value per group, so column arrays stay the same
                        // length as the monitor array.
                        for (var column : columns) {

                            if (entry.getValue() == null) {

                                result.getJsonArray(column.toString()).add("Insufficient Data");

                            } else {

                                if (entry.getValue().isEmpty() || (entry.getValue().isEmpty() || !entry.getValue().containsKey(column.toString()))) {

                                    result.getJsonArray(column.toString()).add("Stable Growth");

                                } else {

                                    if (!entry.getValue().isEmpty() && entry.getValue().containsKey(String.valueOf(column.toString()))) {

                                        result.getJsonArray(column.toString()).add(entry.getValue().getString(column.toString()));

                                    }

                                }

                            }

                        }

                    }

                } else {

                    LOGGER.warn("Qualified monitors not found !!");
                }

                stats.clear();

            }

            // Reports how many monitor rows were built, only when tracing is enabled.
            if (CommonUtil.traceEnabled()){

                LOGGER.trace("Publishing result of report ID : " + context.getLong("id") + " | Size of result : " + result.getJsonArray(VisualizationConstants.VisualizationGrouping.MONITOR.getName()).size());
            }

            EventBusConstants.publish(context.getString("session-id"), "ui.action.visualization.render", template.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO)
                    .put("result", VisualizationConstants.packGridResult(result, VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal(), context.getLong("query.id"), -1)
                            .getBytes()));

        } catch (Exception exception) {

            LOGGER.error(exception);

            // Mirrors the capacity-planning path: the error packet is built on the event context
            // with the report name and exception message.
            EventBusConstants.publish(context.getString("session-id"), "ui.action.visualization.render", context.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO)
                    .put("result", VisualizationConstants.packError(String.format("Report : %s, Got exception while generating report %s", report.getString("report.name"), exception.getMessage()), context.getLong("query.id"), -1)));

        }

    }

    /**
     * Pivots the already decoded rows in "event.context" into a grid without unpacking anything; a
     * missing or empty array publishes an empty grid.
     */
    private void composeUnhealthyMonitorListResponse(final JsonObject context, final JsonObject report) {

        try{

            final var result = new JsonObject();

            final var template = report.getJsonObject("report.context").getJsonObject("template");

            if (context.containsKey("event.context") && !context.getJsonArray("event.context").isEmpty()) {

                final var array = context.getJsonArray("event.context");

                for (var i = 0; i < array.size(); i++) {

                    // Each row's values are appended under its keys, so [{m:"a"},{m:"b"}] becomes
                    // {m:["a","b"]}.
                    array.getJsonObject(i).forEach(entry -> ((JsonArray) result.getMap()
                            .computeIfAbsent(entry.getKey(), instance -> new JsonArray())).add(entry.getValue()));
                }

            }

            EventBusConstants.publish(context.getString("session-id"), "ui.action.visualization.render", template.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO)
                    .put("result", VisualizationConstants.packGridResult(result, VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal(), context.getLong("query.id"), -1)
                            .getBytes()));

        }catch (Exception exception){

            LOGGER.error(exception);

            EventBusConstants.publish(context.getString("session-id"), "ui.action.visualization.render", context.put("compression.type", GlobalConstants.COMPRESSION_TYPE_ZERO)
                    .put("result", VisualizationConstants.packError(String.format("Report : %s, Got exception while generating report %s", report.getString("report.name"), exception.getMessage()), context.getLong("query.id"), -1)));

        }

    }

    /**
     * Returns the share of samples that met the threshold as a whole percentage: threshold.count 2
     * of count 3 gives round(200/3) = 67.
     */
    private int calculate(Map<Integer,JsonObject> stats,int instance) {

        var value = 0;

        // An instance with samples but none over the threshold has no threshold.count key and
        // returns 0, as does an instance missing from this group.
        if (stats.containsKey(instance) && stats.get(instance).containsKey("threshold.count")) {

            if (stats.get(instance).getInteger("count") > 0){

                value = Math.round((stats.get(instance).getFloat("threshold.count") * 100) / stats.get(instance).getInteger("count"));

            }

        }

        return value;

    }

    /**
     * Both sides are converted with CommonUtil.getDouble before comparing; an unknown condition
     * returns false, and a null condition makes the string switch throw NullPointerException,
     * which the callers' try blocks catch.
     */
    private boolean evaluate(Object threshold, String condition, Object value) {

        return switch (condition) {
            case ">" -> CommonUtil.getDouble(value) > CommonUtil.getDouble(threshold);
            case "<" -> CommonUtil.getDouble(value) < CommonUtil.getDouble(threshold);
            case ">=" -> CommonUtil.getDouble(value) >= CommonUtil.getDouble(threshold);
            case "<=" -> CommonUtil.getDouble(value) <= CommonUtil.getDouble(threshold);
            // "=" and "==" are the same test, exact equality of the two doubles.
            case "=", "==" -> CommonUtil.getDouble(value) == CommonUtil.getDouble(threshold);
            default -> false;
        };

    }

}
