package com.ixnemex.visualization;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.api.DataRetentionPolicy;
import com.ixnemex.compliance.ComplianceConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.store.DataRetentionPolicyConfigStore;
import com.ixnemex.store.EventOrdinalCacheStore;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.TagCacheStore;
import com.ixnemex.store.TemplateConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.TopKUtil;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Visualization constants and helpers.
 * <p>
 * Query response buffer (what the datastore sends back and what pack* write), all numbers little endian:
 * <pre>
 * 0  query id (long)            8  sub query id (long)        16 progress (ubyte, 0..100)
 * 17 reserved (ubyte)           18 VisualizationCategoryOrdinal (ubyte)   19..32 reserved
 * 33 status (ubyte, 1 = succeed, 0 = fail)
 * 34 error length (int), 38 error (UTF-8)                     -- absent in a header only buffer
 * then the result (absent in an error only buffer):
 *    instance column name length (short) + name (UTF-8), prediction index (int, -1 = none),
 *    column count (short), per column: name length (short) + name (UTF-8), data type (byte, DatastoreConstants.DataType),
 *    value count (int), values: INT32 int, INT64 long, FLOAT32 float, STRING length (int) + UTF-8 bytes.
 *    Dummy (no value) cells: Integer.MIN_VALUE, Long.MIN_VALUE, -Float.MAX_VALUE.
 * </pre>
 */
public final class VisualizationConstants {

    private static final Logger LOGGER = new Logger(VisualizationConstants.class, "visualization", "Visualization Constants");

    // seconds a query may stay without any datastore response / acknowledgement before it is aborted
    public static final int INTERVAL_SECONDS = MotadataConfigUtil.getDBQueryAbortTimerSeconds();

    public static final boolean VISUALIZATION_CACHING_ENABLED = true;

    // result by columns that are resolved by the app instead of the datastore (none so far)
    public static final Map<String, String> REPLACEABLE_COLUMNS = Map.of();

    // instance types whose entity keys are built even for instance metrics (none so far)
    public static final Set<String> PASSOVER_FILTER_INSTANCES = Set.of();

    public static final JsonArray VM_DATA_POINTS = new JsonArray().add("esxi.vm~status").add("hyperv.vm~status").add("citrix.xen.vm~status").add("nutanix.vm~status");

    public static final JsonArray ACCESS_POINT_DATA_POINTS = new JsonArray().add("cisco.wireless.access.point~status").add("aruba.wireless.access.point~status").add("ruckus.wireless.access.point~status");

    public static final JsonArray APPLICATION_DATA_POINTS = new JsonArray().add("system.process~status").add("system.service~status");

    public static final Map<String, JsonObject> VISUALIZATION_APP_DATA_SOURCES = Map.of(
            "system.process", appDataSource("system.process", false),
            "system.service", appDataSource("system.service", false),
            "system.process.availability.statistics", appDataSource("system.process", true),
            "system.service.availability.statistics", appDataSource("system.service", true));

    public static final Map<String, String> VISUALIZATION_COMPLIANCE_TABLE_MAPPINGS = Map.of(
            "compliance.trail", ComplianceConstants.TABLE_COMPLIANCE_TRAIL,
            "compliance.stats.entity", ComplianceConstants.TABLE_COMPLIANCE_STATS_ENTITY,
            "compliance.stats.policy", ComplianceConstants.TABLE_COMPLIANCE_STATS_POLICY);

    private static final long DEFAULT_TEMPLATE_ID = 10000000000155L;

    private VisualizationConstants() {
    }

    public enum VisualizationDataSource {
        METRIC("metric"),
        AVAILABILITY("availability"),
        CONFIG_METRIC("config.metric"),
        CORRELATION_WORKLOG("correlation.worklog"),
        CORRELATED_METRIC("correlated.metric"),
        STATIC_METRIC("static.metric"),
        HEALTH_METRIC("health.metric"),
        LOG("log"),
        FLOW("flow"),
        TRAP("trap"),
        TRAP_ACKNOWLEDGEMENT("trap.acknowledgement"),
        TRAP_FLAP("trap.flap"),
        AUDIT("audit"),
        USER_NOTIFICATION("user.notification"),
        POLICY("policy"),
        POLICY_STREAM("policy.stream"),
        POLICY_TRIGGER_TICK("policy.trigger.tick"),
        POLICY_ACKNOWLEDGEMENT("policy.acknowledgement"),
        POLICY_RESULT("policy.result"),
        POLICY_FLAP("policy.flap"),
        STATUS_FLAP("status.flap"),
        RUNBOOK_WORKLOG("runbook.worklog"),
        EVENT_HISTORY("event.history"),
        COMPLIANCE("compliance"),
        COMPLIANCE_TRAIL("compliance.trail"),
        COMPLIANCE_STATS_ENTITY("compliance.stats.entity"),
        COMPLIANCE_STATS_POLICY("compliance.stats.policy");

        private static final Map<String, VisualizationDataSource> VALUES = index(values(), VisualizationDataSource::getName);

        private final String name;

        VisualizationDataSource(final String name) {
            this.name = name;
        }

        public static VisualizationDataSource valueOfName(final String name) {
            return name != null ? VALUES.get(name.toLowerCase()) : null;
        }

        public String getName() {
            return name;
        }
    }

    public enum VisualizationGrouping {
        MONITOR("monitor"),
        GROUP("group"),
        TAG("tag"),
        EVENT_SOURCE("event.source"),
        EVENT_SOURCE_TYPE("event.source.type"),
        EVENT_CATEGORY("event.category");

        private final String name;

        VisualizationGrouping(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum VisualizationCategory {
        // HISTOGRAM comes first: "Chart" is looked up as HISTOGRAM, CHART is the same category seen from the chart widgets
        HISTOGRAM("Chart"),
        CHART("Chart"),
        GRID("Grid"),
        TOP_N("TopN"),
        GAUGE("Gauge"),
        HEAT_MAP("HeatMap"),
        MAP("Map"),
        STREAM("Stream"),
        ACTIVE_ALERT("ActiveAlert"),
        ANOMALY("Anomaly"),
        FORECAST("Forecast"),
        BASELINE("Baseline");

        private static final Map<String, VisualizationCategory> VALUES = index(values(), VisualizationCategory::getName);

        private final String name;

        VisualizationCategory(final String name) {
            this.name = name;
        }

        public static VisualizationCategory valueOfName(final String name) {
            return name != null ? VALUES.get(name.toLowerCase()) : null;
        }

        public String getName() {
            return name;
        }
    }

    // written at offset 18 of a query response buffer; an unset (0) byte means a grid
    public enum VisualizationCategoryOrdinal {
        VISUALIZATION_GRID,
        VISUALIZATION_HISTOGRAM,
        VISUALIZATION_EVENT_HISTORY
    }

    public enum VisualizationTimeline {
        LAST_5_MINUTES("-5m", 5),
        LAST_15_MINUTES("-15m", 15),
        LAST_30_MINUTES("-30m", 30),
        LAST_1_HOUR("-1h", 60),
        LAST_6_HOURS("-6h", 6 * 60),
        LAST_12_HOURS("-12h", 12 * 60),
        LAST_24_HOURS("-24h", 24 * 60),
        LAST_48_HOURS("-48h", 48 * 60),
        LAST_7_DAYS("-7d", 7 * 24 * 60),
        LAST_15_DAYS("-15d", 15 * 24 * 60),
        LAST_30_DAYS("-30d", 30 * 24 * 60),
        LAST_DAY("last.day", 24 * 60),
        TODAY("today", 0),
        YESTERDAY("yesterday", 0),
        THIS_WEEK("this.week", 0),
        LAST_WEEK("last.week", 0),
        THIS_MONTH("this.month", 0),
        LAST_MONTH("last.month", 0),
        THIS_QUARTER("this.quarter", 0),
        LAST_QUARTER("last.quarter", 0),
        THIS_YEAR("this.year", 0),
        LAST_YEAR("last.year", 0),
        CUSTOM("custom", 0);

        private static final Map<String, VisualizationTimeline> VALUES = index(values(), VisualizationTimeline::getName);

        private final String name;

        // minutes back from now, for the relative timelines
        private final int duration;

        VisualizationTimeline(final String name, final int duration) {
            this.name = name;
            this.duration = duration;
        }

        public static VisualizationTimeline valueOfName(final String name) {
            return name != null ? VALUES.get(name.toLowerCase()) : null;
        }

        public String getName() {
            return name;
        }

        public int getDuration() {
            return duration;
        }
    }

    public enum VisualizationResultType {
        COMPACTED("compacted"),
        EXTENDED("extended");

        private final String name;

        VisualizationResultType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum VisualizationJoinType {
        JOIN_TYPE_CUSTOM("custom");

        private final String name;

        VisualizationJoinType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // P0 queries go straight to the datastore, the others wait in the background query queue
    public enum QueryPriority {
        P0(0),
        P1(1);

        private final int name;

        QueryPriority(final int name) {
            this.name = name;
        }

        public int getName() {
            return name;
        }
    }

    public enum Template {
        CISCO_WIRELESS_ACCESS_POINT("Cisco Wireless Access Point"),
        ARUBA_WIRELESS_ACCESS_POINT("Aruba Wireless Access Point"),
        RUCKUS_WIRELESS_ACCESS_POINT("Ruckus Wireless Access Point"),
        VMWARE_ESXI_VM("VMware ESXi VM"),
        CITRIX_XEN_VM("Citrix Xen VM"),
        HYPER_V_VM("Hyper-V VM"),
        NUTANIX_VM("Nutanix VM"),
        LOG_ANALYTICS("Log Analytics"),
        TRAP_ANALYTICS("Trap Analytics"),
        FLOW_ANALYTICS("Flow Analytics");

        private final String name;

        Template(final String name) {
            this.name = name;
        }

        // id of the template with the given name, the default template when there is none
        public static long getTemplate(final String name) {
            final var item = name != null ? TemplateConfigStore.getStore().getItemByValue("template.name", name) : null;

            return item != null && item.getLong("id") != null ? item.getLong("id") : DEFAULT_TEMPLATE_ID;
        }

        public String getName() {
            return name;
        }
    }

    private static <T> Map<String, T> index(final T[] values, final Function<T, String> name) {
        return Arrays.stream(values).collect(Collectors.toUnmodifiableMap(value -> name.apply(value).toLowerCase(), value -> value, (first, second) -> first));
    }

    private static JsonObject appDataSource(final String instance, final boolean statistics) {
        final var dataPoints = new JsonArray();

        if (statistics) {
            dataPoints.add(new JsonObject().put("data.point", instance + "~uptime.percent").put("aggregator", DatastoreConstants.AggregationType.AVG.getName()))
                    .add(new JsonObject().put("data.point", instance + "~downtime.percent").put("aggregator", DatastoreConstants.AggregationType.AVG.getName()))
                    .add(new JsonObject().put("data.point", instance + "~uptime.seconds").put("aggregator", DatastoreConstants.AggregationType.SUM.getName()))
                    .add(new JsonObject().put("data.point", instance + "~downtime.seconds").put("aggregator", DatastoreConstants.AggregationType.SUM.getName()));
        } else {
            dataPoints.add(new JsonObject().put("data.point", instance + "~status").put("aggregator", DatastoreConstants.AggregationType.LAST.getName()));
        }

        return new JsonObject().put("visualization.data.sources", new JsonArray().add(new JsonObject()
                .put("type", VisualizationDataSource.AVAILABILITY.getName())
                .put("data.points", dataPoints)
                .put("visualization.result.by", new JsonArray().add(VisualizationGrouping.MONITOR.getName()).add(instance))));
    }

    /* ------------------------------------------------------------------ response buffers */

    public static void packHeaders(final Buffer buffer, final long queryId, final long subQueryId, final short progress, final short status) {
        buffer.setLongLE(0, queryId)
                .setLongLE(8, subQueryId)
                .setUnsignedByte(16, progress)
                .setBytes(17, new byte[16])
                .setUnsignedByte(33, status);
    }

    public static Buffer packError(final String error, final long queryId, final long subQueryId) {
        final var buffer = Buffer.buffer();

        packHeaders(buffer, queryId, subQueryId, (short) 100, (short) 0);

        final var bytes = (error != null ? error : "").getBytes(StandardCharsets.UTF_8);

        return buffer.appendIntLE(bytes.length).appendBytes(bytes);
    }

    public static Buffer packGridResult(final JsonObject result, final int ordinal, final long queryId, final long subQueryId) {
        return pack(result, ordinal, queryId, subQueryId);
    }

    public static Buffer packChartResult(final JsonObject result, final int ordinal, final long queryId, final long subQueryId) {
        return pack(result, ordinal, queryId, subQueryId);
    }

    // columnar result (column -> JsonArray of values, optional "query.progress") into a response buffer
    private static Buffer pack(final JsonObject result, final int ordinal, final long queryId, final long subQueryId) {
        final var buffer = Buffer.buffer();

        final var progress = result.getValue("query.progress") != null ? Math.min(100, Math.max(0, CommonUtil.getInteger(result.getValue("query.progress")))) : 100;

        packHeaders(buffer, queryId, subQueryId, (short) progress, (short) 1);

        buffer.setUnsignedByte(18, (short) ordinal);

        buffer.appendIntLE(0);

        final var instance = result.getValue("instance") instanceof String value ? value.getBytes(StandardCharsets.UTF_8) : new byte[0];

        buffer.appendShortLE((short) instance.length).appendBytes(instance);

        buffer.appendIntLE(result.getValue("prediction.index") instanceof Number index ? index.intValue() : -1);

        final var columns = new LinkedHashMap<String, List<?>>();

        for (final var entry : result.getMap().entrySet()) {
            if (entry.getValue() instanceof JsonArray values) {
                columns.put(entry.getKey(), values.getList());
            } else if (entry.getValue() instanceof List<?> values) {
                columns.put(entry.getKey(), values);
            }
        }

        buffer.appendShortLE((short) columns.size());

        columns.forEach((column, values) -> {
            final var name = column.getBytes(StandardCharsets.UTF_8);

            final var type = getDataType(values);

            buffer.appendShortLE((short) name.length).appendBytes(name).appendByte(type).appendIntLE(values.size());

            for (final var value : values) {
                if (type == DatastoreConstants.DataType.INT32.getName()) {
                    buffer.appendIntLE(value != null ? ((Number) value).intValue() : Integer.MIN_VALUE);
                } else if (type == DatastoreConstants.DataType.INT64.getName()) {
                    buffer.appendLongLE(value != null ? ((Number) value).longValue() : Long.MIN_VALUE);
                } else if (type == DatastoreConstants.DataType.FLOAT32.getName()) {
                    buffer.appendIntLE(Float.floatToIntBits(value != null ? ((Number) value).floatValue() : -Float.MAX_VALUE));
                } else {
                    final var bytes = toString(value).getBytes(StandardCharsets.UTF_8);

                    buffer.appendIntLE(bytes.length).appendBytes(bytes);
                }
            }
        });

        return buffer;
    }

    private static byte getDataType(final List<?> values) {
        var numeric = false;
        var floating = false;
        var wide = false;

        for (final var value : values) {
            if (value == null) {
                continue;
            }

            if (value instanceof Float || value instanceof Double) {
                floating = true;
            } else if (value instanceof Long) {
                wide = true;
            } else if (!(value instanceof Integer || value instanceof Short || value instanceof Byte)) {
                return DatastoreConstants.DataType.STRING.getName();
            }

            numeric = true;
        }

        if (!numeric) {
            return DatastoreConstants.DataType.STRING.getName();
        }

        return floating ? DatastoreConstants.DataType.FLOAT32.getName() : wide ? DatastoreConstants.DataType.INT64.getName() : DatastoreConstants.DataType.INT32.getName();
    }

    @SuppressWarnings("unchecked")
    private static String toString(final Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof JsonObject item) {
            return item.encode();
        } else if (value instanceof JsonArray item) {
            return item.encode();
        } else if (value instanceof Map<?, ?> item) {
            return new JsonObject((Map<String, Object>) item).encode();
        } else if (value instanceof List<?> item) {
            return new JsonArray((List<Object>) item).encode();
        } else if (value instanceof byte[] || value instanceof Buffer) {
            // the JSON binary encoding, so that getBinary() of the unpacked row gives the bytes back
            return new JsonArray().add(value).getString(0);
        }

        return CommonUtil.getString(value);
    }

    public static JsonObject unpack(final Buffer buffer, final Logger logger, final JsonObject context, final boolean discardDummyRows) {
        return unpack(buffer, logger, false, context, false, discardDummyRows);
    }

    /**
     * Response buffer into {query.id, sub.query.id, query.progress, error?, instance, prediction.index?, result?: [rows]}.
     * alias: name the "data.point^aggregator" columns by the "data.point.alias" of the context's data points,
     * skipDummyValues: leave dummy cells out of the rows, discardDummyRows: drop rows whose data point cells are all dummy.
     */
    public static JsonObject unpack(final Buffer buffer, final Logger logger, final boolean alias, final JsonObject context, final boolean skipDummyValues, final boolean discardDummyRows) {
        final var result = new JsonObject();

        try {
            result.put("query.id", buffer.getLongLE(0)).put("sub.query.id", buffer.getLongLE(8)).put("query.progress", (int) buffer.getUnsignedByte(16)).put("instance", "");

            if (buffer.length() >= 38) {
                var offset = 34;

                final var errorLength = buffer.getIntLE(offset);

                offset += 4;

                if (errorLength > 0) {
                    result.put("error", buffer.getString(offset, offset + errorLength, StandardCharsets.UTF_8.name()));
                }

                offset += errorLength;

                if (buffer.length() > offset) {
                    final var instanceLength = buffer.getUnsignedShortLE(offset);

                    offset += 2;

                    result.put("instance", buffer.getString(offset, offset + instanceLength, StandardCharsets.UTF_8.name()));

                    offset += instanceLength;

                    final var predictionIndex = buffer.getIntLE(offset);

                    offset += 4;

                    if (predictionIndex >= 0) {
                        result.put("prediction.index", predictionIndex);
                    }

                    final var aliases = alias ? getAliases(context) : Map.<String, String>of();

                    final var columns = buffer.getUnsignedShortLE(offset);

                    offset += 2;

                    final var rows = new ArrayList<JsonObject>();

                    final var numerics = new ArrayList<int[]>();

                    for (var column = 0; column < columns; column++) {
                        final var nameLength = buffer.getUnsignedShortLE(offset);

                        offset += 2;

                        var name = buffer.getString(offset, offset + nameLength, StandardCharsets.UTF_8.name());

                        offset += nameLength;

                        final var dataPoint = name.contains("^");

                        name = aliases.getOrDefault(name, name);

                        final var type = buffer.getByte(offset);

                        offset += 1;

                        final var count = buffer.getIntLE(offset);

                        offset += 4;

                        for (var index = 0; index < count; index++) {
                            while (rows.size() <= index) {
                                rows.add(new JsonObject());

                                numerics.add(new int[2]);
                            }

                            Object value;

                            var dummy = false;

                            if (type == DatastoreConstants.DataType.INT32.getName()) {
                                value = buffer.getIntLE(offset);

                                dummy = (int) value == Integer.MIN_VALUE;

                                offset += 4;
                            } else if (type == DatastoreConstants.DataType.INT64.getName()) {
                                value = buffer.getLongLE(offset);

                                dummy = (long) value == Long.MIN_VALUE;

                                offset += 8;
                            } else if (type == DatastoreConstants.DataType.FLOAT32.getName()) {
                                value = Float.intBitsToFloat(buffer.getIntLE(offset));

                                dummy = (float) value == -Float.MAX_VALUE;

                                offset += 4;
                            } else {
                                final var length = buffer.getIntLE(offset);

                                offset += 4;

                                value = buffer.getString(offset, offset + length, StandardCharsets.UTF_8.name());

                                offset += length;
                            }

                            // the data point columns ("data.point^aggregator") tell a dummy row
                            if (type != DatastoreConstants.DataType.STRING.getName() && dataPoint) {
                                numerics.get(index)[0]++;

                                if (dummy) {
                                    numerics.get(index)[1]++;
                                }
                            }

                            if (!dummy || !skipDummyValues) {
                                rows.get(index).put(name, value);
                            }
                        }
                    }

                    final var items = new JsonArray();

                    for (var index = 0; index < rows.size(); index++) {
                        if (!discardDummyRows || numerics.get(index)[0] == 0 || numerics.get(index)[1] < numerics.get(index)[0]) {
                            items.add(rows.get(index));
                        }
                    }

                    if (!items.isEmpty()) {
                        result.put("result", items);
                    }
                }
            }
        } catch (Exception exception) {
            (logger != null ? logger : LOGGER).error(exception);
        }

        return result;
    }

    private static Map<String, String> getAliases(final JsonObject context) {
        final var aliases = new HashMap<String, String>();

        if (context != null) {
            final var value = context.getValue("visualization.data.sources");

            final var sources = value instanceof JsonArray items ? items : value instanceof JsonObject item ? new JsonArray().add(item) : new JsonArray();

            for (var index = 0; index < sources.size(); index++) {
                final var dataPoints = sources.getJsonObject(index).getJsonArray("data.points", new JsonArray());

                for (var position = 0; position < dataPoints.size(); position++) {
                    final var dataPoint = dataPoints.getJsonObject(position);

                    if (CommonUtil.isNotNullOrEmpty(dataPoint.getString("data.point.alias"))) {
                        aliases.put(dataPoint.getString("data.point") + "^" + dataPoint.getString("aggregator", ""), dataPoint.getString("data.point.alias"));
                    }
                }
            }
        }

        return aliases;
    }

    // adds the values of a row to a columnar result
    public static void compose(final JsonObject row, final JsonObject result) {
        row.getMap().forEach((key, value) -> ((JsonArray) result.getMap().computeIfAbsent(key, column -> new JsonArray())).add(value));
    }

    /**
     * Composes the unpacked results of the sub queries of a custom query (result: sub query id -> unpacked result),
     * joined on the result by columns when a join was asked for, and hands the grid / chart to the query's manager.
     */
    public static void composeQueryResponse(final JsonObject columnMappers, final Integer progress, final JsonObject result, final String category, final Long queryId, final Long subQueryId, final JsonObject context, final Logger logger, final boolean dummyFields) {
        try {
            final var groups = new ArrayList<String>();

            final var dataSources = context.getValue("visualization.data.sources");

            final var sources = dataSources instanceof JsonArray items && !items.isEmpty() ? items.getJsonObject(0) : dataSources instanceof JsonObject item ? item : new JsonObject();

            for (final var column : sources.getJsonArray("visualization.result.by", context.getJsonArray("visualization.result.by", new JsonArray()))) {
                groups.add(CommonUtil.getString(column));
            }

            final var join = context.containsKey("join.type") || context.containsKey("join.result") || context.containsKey("join.alias");

            final var rows = new LinkedHashMap<String, JsonObject>();

            var index = 0;

            for (final var entry : result) {
                if (!(entry.getValue() instanceof JsonObject response) || response.getJsonArray("result") == null) {
                    continue;
                }

                final var items = response.getJsonArray("result");

                for (var position = 0; position < items.size(); position++) {
                    final var row = items.getJsonObject(position);

                    // a row of only dummy values carries nothing unless the widget asks for the dummy fields
                    if (!dummyFields && row.fieldNames().stream().anyMatch(column -> column.contains("^")) && row.stream().filter(cell -> cell.getKey().contains("^")).allMatch(cell -> cell.getValue() == null || isDummy(cell.getValue()))) {
                        continue;
                    }

                    final var key = join && !groups.isEmpty() ? groups.stream().map(group -> CommonUtil.getString(row.getValue(group))).collect(Collectors.joining("``||``")) : CommonUtil.getString(index++);

                    rows.computeIfAbsent(key, value -> new JsonObject()).mergeIn(row);
                }
            }

            final var columns = new LinkedHashMap<String, Object>();

            rows.values().forEach(row -> row.fieldNames().forEach(column -> columns.putIfAbsent(column, row.getValue(column))));

            final var composedResult = new JsonObject();

            for (final var row : rows.values()) {
                // every row gets every column, so that the columns stay aligned
                columns.forEach((column, sample) -> row.getMap().putIfAbsent(column, sample instanceof Number ? null : ""));

                compose(row, composedResult);
            }

            final var type = context.getString("visualization.type", category);

            if (composedResult.isEmpty()) {
                send(category, type, null, String.format("Failed to execute query for widget %s, Possible reason: %s", context.getLong("id", 0L) > 0 ? context.getString("visualization.name") : "Preview Widget", "No Data Found"), queryId, subQueryId, logger, "datastore.query.response");
            } else {
                send(category, type, composedResult.put("query.progress", progress != null ? progress : 100), null, queryId, subQueryId, logger, "datastore.query.response");
            }
        } catch (Exception exception) {
            logger.error(exception);
        }
    }

    private static boolean isDummy(final Object value) {
        return Integer.valueOf(Integer.MIN_VALUE).equals(value) || Long.valueOf(Long.MIN_VALUE).equals(value) || Float.valueOf(-Float.MAX_VALUE).equals(value) || (value instanceof Double item && item == -Float.MAX_VALUE);
    }

    // event bytes of a row: entries of ordinal (int, optionally preceded by 2 bytes), value length (short), value
    public static void extractEvent(final Buffer buffer, final JsonObject event, final Map<String, TopKUtil> topKObjects, final Map<String, Integer> counts, final Logger logger) {
        var index = 0;

        while (index < buffer.length()) {
            try {
                var ordinal = buffer.getIntLE(index);

                if (EventOrdinalCacheStore.getStore().getValue(ordinal) != null) {
                    index += 4;
                } else {
                    index += 2;

                    ordinal = buffer.getIntLE(index);

                    index += 4;
                }

                final var key = EventOrdinalCacheStore.getStore().getValue(ordinal).split("``\\|\\|``")[1];

                final var length = buffer.getShortLE(index);

                index += 2;

                final var value = buffer.getString(index, index + length);

                index += length;

                if (topKObjects != null) {
                    topKObjects.computeIfAbsent(key, item -> new TopKUtil(10)).add(value);

                    counts.put(key, counts.getOrDefault(key, 0) + 1);
                }

                event.put(key, value);
            } catch (Exception exception) {
                logger.error(exception);

                break;
            }
        }
    }

    /* ------------------------------------------------------------------ sending */

    // packs a result (or the error) and publishes it, compressed, on the given address
    public static void send(final String category, final String type, final JsonObject result, final String error, final long queryId, final long subQueryId, final Logger logger, final String address) {
        try {
            final Buffer buffer;

            if (error != null) {
                buffer = packError(error, queryId, subQueryId);
            } else {
                final var value = result != null ? result : new JsonObject();

                final var visualizationCategory = VisualizationCategory.valueOfName(category);

                if (visualizationCategory == VisualizationCategory.HISTOGRAM || (visualizationCategory == VisualizationCategory.TOP_N && !VisualizationCategory.GRID.getName().equalsIgnoreCase(type))) {
                    buffer = packChartResult(value, VisualizationCategoryOrdinal.VISUALIZATION_HISTOGRAM.ordinal(), queryId, subQueryId);
                } else {
                    buffer = packGridResult(value, VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal(), queryId, subQueryId);
                }
            }

            if (CommonUtil.traceEnabled()) {
                logger.trace(String.format("sending result of query %d sub query %d to %s, error : %s", queryId, subQueryId, address, error));
            }

            Bootstrap.vertx().eventBus().publish(address, CodecUtil.compress(buffer.getBytes()));
        } catch (Exception exception) {
            logger.error(exception);
        }
    }

    // widget aggregations (plugin -> aggregation context) of the given datastore format to the datastore
    public static void send(final int format, final JsonObject aggregations, final Logger logger) {
        try {
            send(Buffer.buffer().appendByte(DatastoreConstants.OperationType.WIDGET_CREATE.getName())
                    .appendBytes(new JsonObject().put("datastore.format", format).mergeIn(aggregations).encode().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception exception) {
            logger.error(exception);
        }
    }

    public static void send(final int format, final Map<String, ? extends Map<String, Object>> aggregations, final Logger logger) {
        final var items = new JsonObject();

        aggregations.forEach((plugin, aggregation) -> items.put(plugin, aggregation != null ? new JsonObject(aggregation) : new JsonObject()));

        send(format, items, logger);
    }

    // the data retention policy to the datastores among the given remote event processors
    public static void send(final Logger logger, final JsonArray ids) {
        try {
            final var policy = DataRetentionPolicyConfigStore.getStore().getItem(GlobalConstants.DEFAULT_ID);

            if (policy != null && policy.containsKey(DataRetentionPolicy.DATA_RETENTION_POLICY_CONTEXT)) {
                final var buffer = Buffer.buffer().appendByte(DatastoreConstants.OperationType.STORE_RETENTION.getName())
                        .appendBytes(policy.getJsonObject(DataRetentionPolicy.DATA_RETENTION_POLICY_CONTEXT).encode().getBytes(StandardCharsets.UTF_8));

                for (final var id : ids) {
                    final var item = RemoteEventProcessorConfigStore.getStore().getItem(CommonUtil.getLong(id));

                    if (item != null && GlobalConstants.BootstrapType.DATASTORE.name().equalsIgnoreCase(item.getString("remote.event.processor.type"))) {
                        Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject().put("copy.required", false)
                                .put("event.topic", "datastore.connection.alive ")
                                .put("remote.event.processor ", "datastore.operation ")
                                .put("remote.event.processor.uuid", item.getString("remote.event.processor.uuid"))
                                .put("event.context", buffer.getBytes()));
                    }
                }
            }
        } catch (Exception exception) {
            logger.error(exception);
        }
    }

    // an operation (operation type byte + context) to the datastore
    public static void send(final Buffer buffer) {
        Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject().put("copy.required", false)
                .put("event.topic", "datastore.operation ")
                .put("event.context", buffer.getBytes()));
    }

    /* ------------------------------------------------------------------ query building */

    // the datastore needs the object id of a monitor operand
    public static void validateFilters(final JsonObject filters) {
        if (filters != null && !filters.isEmpty()) {
            final var filter = filters.getJsonObject("data.filter");

            if (filter != null && !filter.isEmpty() && filter.containsKey("groups")) {
                for (var index = 0; index < filter.getJsonArray("groups").size(); index++) {
                    final var conditions = filter.getJsonArray("groups").getJsonObject(index).getJsonArray("conditions", new JsonArray());

                    for (var position = 0; position < conditions.size(); position++) {
                        final var condition = conditions.getJsonObject(position);

                        if (APIConstants.Entity.OBJECT.getName().equalsIgnoreCase(condition.getString("operand"))) {
                            condition.put("operand", "object.id");

                            condition.put("value", ObjectConfigStore.getStore().getObjectId(CommonUtil.getLong(condition.getValue("value"))));
                        }
                    }
                }
            }
        }
    }

    // priority (P0 for widgets of the UI, P1 for background requests that name an event.type) and aggregations of a sub query
    public static void setQueryParameters(final JsonObject event, final JsonObject context, final Set<String> aggregations, final Integer priority) {
        context.put("query.priority", priority != null ? priority : event.containsKey("event.type") ? QueryPriority.P1.getName() : QueryPriority.P0.getName());

        if (aggregations != null && !aggregations.isEmpty()) {
            context.put("aggregations", new JsonArray(new ArrayList<>(aggregations)));
        }
    }

    /**
     * Restricts the data source to the qualified entities (object ids), and to the severities / policies asked for by the event.
     * include: the conditions include (else exclude) the values, drillDown: they go to the drill down filter.
     */
    public static void applyFilter(final boolean include, final JsonObject event, final boolean drillDown, final JsonObject dataSource, final Set<Object> severities, final Set<Object> policies, final Set<String> entities) {
        final var conditions = new JsonArray();

        if (event.getBoolean("object.filter", false) && entities != null && !entities.isEmpty()) {
            conditions.add(new JsonObject().put("operand", "object.id").put("operator", DatastoreConstants.ConditionGroup.IN.getName())
                    .put("value", new JsonArray(entities.stream().map(CommonUtil::getInteger).collect(Collectors.toList()))));
        }

        if (severities != null) {
            addValues(severities, event.getValue("severity"));

            if (!severities.isEmpty()) {
                conditions.add(new JsonObject().put("operand", "severity").put("operator", DatastoreConstants.ConditionGroup.IN.getName()).put("value", new JsonArray(new ArrayList<>(severities))));
            }
        }

        if (policies != null) {
            addValues(policies, event.getValue("policy.id"));

            if (!policies.isEmpty()) {
                conditions.add(new JsonObject().put("operand", "policy.id").put("operator", DatastoreConstants.ConditionGroup.IN.getName()).put("value", new JsonArray(new ArrayList<>(policies))));
            }
        }

        if (!conditions.isEmpty()) {
            final var filters = dataSource.getJsonObject("filters", new JsonObject());

            dataSource.put("filters", filters);

            final var key = drillDown ? "drill.down.filter" : "data.filter";

            var filter = filters.getJsonObject(key);

            if (filter == null || filter.isEmpty()) {
                filter = new JsonObject().put("operator", DatastoreConstants.ConditionGroup.AND.getName()).put("filter", "include").put("groups", new JsonArray());

                filters.put(key, filter);
            }

            filter.getJsonArray("groups").add(new JsonObject().put("filter", include ? "include" : "exclude").put("operator", DatastoreConstants.ConditionGroup.AND.getName()).put("conditions", conditions));
        }
    }

    private static void addValues(final Set<Object> values, final Object value) {
        if (value instanceof JsonArray items) {
            items.forEach(values::add);
        } else if (value != null) {
            values.add(value);
        }
    }

    // objects (object ids) of the data point's entities (all, monitors, groups or tags) that the user may see
    public static Set<Integer> filterEntities(final JsonObject context, final JsonArray qualifiedGroups, final Set<Integer> qualifiedObjects, final Set<Object> filteredGroupEntities, final Set<Object> filteredTagEntities, final Logger logger, final boolean archived) {
        final var items = new HashSet<Integer>();

        try {
            final var entityType = context.getString("entity.type", "all");

            final var entities = context.getJsonArray("entities", new JsonArray());

            if (entities.isEmpty()) {
                items.addAll(qualifiedObjects);
            } else if (VisualizationGrouping.MONITOR.getName().equalsIgnoreCase(entityType)) {
                for (final var entity : entities) {
                    final var objectId = ObjectConfigStore.getStore().getObjectId(CommonUtil.getLong(entity));

                    if (objectId != -1 && (archived || qualifiedObjects.contains(objectId))) {
                        items.add(objectId);
                    }
                }
            } else if (VisualizationGrouping.GROUP.getName().equalsIgnoreCase(entityType)) {
                final var groups = new JsonArray();

                for (final var entity : entities) {
                    if (qualifiedGroups == null || qualifiedGroups.isEmpty() || qualifiedGroups.stream().anyMatch(group -> CommonUtil.getLong(group) == CommonUtil.getLong(entity))) {
                        groups.add(CommonUtil.getLong(entity));
                    }
                }

                if (filteredGroupEntities != null) {
                    filteredGroupEntities.addAll(groups.getList());
                }

                ObjectConfigStore.getStore().getUniqueObjectIdsByGroups(groups).stream().filter(qualifiedObjects::contains).forEach(items::add);
            } else if (VisualizationGrouping.TAG.getName().equalsIgnoreCase(entityType)) {
                if (filteredTagEntities != null) {
                    filteredTagEntities.addAll(entities.getList());
                }

                final var column = context.getString("data.point", "");

                final var objects = column.contains("~") ? TagCacheStore.getStore().getInstanceIdsByTags(column.split("~")[0], entities) : ObjectConfigStore.getStore().getObjectIdsByTags(entities);

                for (final var object : objects) {
                    if (qualifiedObjects.contains(CommonUtil.getInteger(object))) {
                        items.add(CommonUtil.getInteger(object));
                    }
                }
            } else {
                items.addAll(qualifiedObjects);
            }
        } catch (Exception exception) {
            logger.error(exception);
        }

        return items;
    }

    // group id -> objects (object ids) of the group, for a result by group
    public static JsonObject filterGroups(final String type, final Object groups) {
        final var result = new JsonObject();

        final var items = groups instanceof JsonArray values ? values.getList() : groups instanceof List<?> values ? values : List.of();

        for (final var group : items) {
            final var value = new JsonArray().add(CommonUtil.getLong(group));

            if (VisualizationDataSource.LOG.getName().equalsIgnoreCase(type) || VisualizationDataSource.FLOW.getName().equalsIgnoreCase(type) || VisualizationDataSource.TRAP.getName().equalsIgnoreCase(type)) {
                result.put(CommonUtil.getString(group), EventSourceConfigStore.getStore().flatItemsByMultiValueFieldAny("source.groups", value, "event.source"));
            } else {
                result.put(CommonUtil.getString(group), ObjectConfigStore.getStore().getObjectIdsByGroups(value));
            }
        }

        return result;
    }

    // object -> plugin for the objects that run one of the plugins (any object when archived)
    public static void setEntities(final JsonArray pluginIds, final boolean archived, final Set<Integer> items, final Map<String, String> entities, final Set<Object> plugins, final Map<String, Set<Integer>> pluginEntities) {
        for (final var pluginId : pluginIds) {
            final var metricName = MetricConfigStore.getStore().getMetricName(CommonUtil.getInteger(pluginId));

            if (metricName == null) {
                continue;
            }

            final var plugin = CommonUtil.getInteger(pluginId) + "-" + metricName;

            final var objects = archived ? new ArrayList<>(items) : ObjectConfigStore.getStore().getItemsByPlugin(items, CommonUtil.getInteger(pluginId));

            for (final var object : objects) {
                if (object != null) {
                    entities.putIfAbsent(CommonUtil.getString(object), plugin);

                    pluginEntities.computeIfAbsent(plugin, value -> new HashSet<>()).add(object);

                    plugins.add(plugin);
                }
            }
        }
    }

    // object -> plugin and object^instance^column -> plugin for the instances of the object(s) (the filter keys, else all its instances)
    public static void setEntities(final JsonArray pluginIds, final String column, final Map<String, String> entities, final Map<String, String> entityKeys, final Map<String, Set<Integer>> pluginEntities, final Set<Object> plugins, final JsonArray instanceKeys, final Set<Integer> items) {
        for (final var pluginId : pluginIds) {
            final var metricName = MetricConfigStore.getStore().getMetricName(CommonUtil.getInteger(pluginId));

            if (metricName == null) {
                continue;
            }

            final var plugin = CommonUtil.getInteger(pluginId) + "-" + metricName;

            for (final var object : ObjectConfigStore.getStore().getItemsByPlugin(items, CommonUtil.getInteger(pluginId))) {
                if (object == null) {
                    continue;
                }

                final var instances = !instanceKeys.isEmpty() ? instanceKeys : MetricConfigStore.getStore().getMetricInstancesByInstanceType(ObjectConfigStore.getStore().getIdByObjectId(object), column.split("~")[0]);

                for (final var instance : instances) {
                    entityKeys.put(object + "^" + CommonUtil.getString(instance) + "^" + column, plugin);
                }

                entities.putIfAbsent(CommonUtil.getString(object), plugin);

                pluginEntities.computeIfAbsent(plugin, value -> new HashSet<>()).add(object);

                plugins.add(plugin);
            }
        }
    }

    // as setEntities, for the tagged instances ({id: [object ids], instance: [instances], tags: [tags]})
    public static void setTagInstanceEntities(final JsonArray pluginIds, final String column, final Map<String, String> entities, final Map<String, String> entityKeys, final JsonObject filteredEntities, final Map<String, Set<Integer>> pluginEntities, final Set<Object> plugins) {
        final var ids = filteredEntities.getJsonArray("id", new JsonArray());

        final var instances = filteredEntities.getJsonArray("instance", new JsonArray());

        final var objects = new HashSet<Integer>();

        ids.forEach(id -> objects.add(CommonUtil.getInteger(id)));

        for (final var pluginId : pluginIds) {
            final var metricName = MetricConfigStore.getStore().getMetricName(CommonUtil.getInteger(pluginId));

            if (metricName == null) {
                continue;
            }

            final var plugin = CommonUtil.getInteger(pluginId) + "-" + metricName;

            final var qualified = new HashSet<>(ObjectConfigStore.getStore().getItemsByPlugin(objects, CommonUtil.getInteger(pluginId)));

            for (var index = 0; index < ids.size(); index++) {
                final var object = CommonUtil.getInteger(ids.getValue(index));

                if (qualified.contains(object)) {
                    entityKeys.put(object + "^" + instances.getValue(index) + "^" + column, plugin);

                    entities.putIfAbsent(CommonUtil.getString(object), plugin);

                    pluginEntities.computeIfAbsent(plugin, value -> new HashSet<>()).add(object);

                    plugins.add(plugin);
                }
            }
        }
    }

    // entities of a policy flap (metric policy) data point: object id -> policy flap plugin
    public static Map<String, Object> qualifyEntities(final boolean buildEntityKeys, final JsonObject context, final JsonArray qualifiedGroups, final Set<Integer> qualifiedObjects, final Set<Object> filteredGroupEntities, final Set<Object> filteredTagEntities, final Logger logger, final boolean archived) {
        Map<String, Object> qualifiedEntities = null;

        try {
            if (!context.containsKey("entity.type")) {
                context.put("entity.type", "all");
            }

            final var plugin = DatastoreConstants.PluginId.POLICY_DURATION_METRIC.getName() + "-" + VisualizationDataSource.POLICY_FLAP.getName();

            final var items = filterEntities(context, qualifiedGroups, qualifiedObjects, filteredGroupEntities, filteredTagEntities, logger, archived);

            if (!items.isEmpty()) {
                final var entities = new HashMap<String, String>();

                final var entityKeys = new HashMap<String, String>();

                for (final var item : items) {
                    entities.put(CommonUtil.getString(item), plugin);

                    if (buildEntityKeys) {
                        entityKeys.put(item + "^" + context.getString("data.point"), plugin);
                    }
                }

                qualifiedEntities = new HashMap<>();

                qualifiedEntities.put("entities", entities);

                qualifiedEntities.put("plugins", new ArrayList<>(List.of(plugin)));

                if (!entityKeys.isEmpty()) {
                    qualifiedEntities.put("entity.keys", entityKeys);
                }
            }
        } catch (Exception exception) {
            logger.error(exception);
        }

        return qualifiedEntities;
    }

    /**
     * Qualifies the data points of an event data source (log, flow, trap, audit, ...) against the event columns,
     * sets its plugins ("plugin id-event category") and, for log / flow / trap, the event sources the user may see.
     * Returns the error, "" when the data source is ready.
     */
    public static String prepareEventDataSource(final JsonObject eventColumns, final JsonObject event, final JsonObject dataSource, final Map<String, Object> entities, final JsonObject user, final JsonArray qualifiedSources, final Set<Object> filteredGroupEntities, final Logger logger, final Map<String, Set<String>> eventCategories) {
        try {
            final var category = dataSource.getString("category", dataSource.getString("type", ""));

            final var sourceFiltered = VisualizationDataSource.LOG.getName().equalsIgnoreCase(category) || VisualizationDataSource.FLOW.getName().equalsIgnoreCase(category) || VisualizationDataSource.TRAP.getName().equalsIgnoreCase(category);

            final var dataPoints = dataSource.getJsonArray("data.points", new JsonArray());

            final var visualizationDataPoints = new JsonArray();

            final var plugins = new HashSet<String>();

            final var sources = new HashSet<String>();

            for (var index = 0; index < dataPoints.size(); index++) {
                final var dataPoint = dataPoints.getJsonObject(index);

                if (event.containsKey("entity.type")) {
                    dataPoint.put("entity.type", event.getString("entity.type")).put("entities", event.getJsonArray("entities"));
                }

                final var mapper = eventColumns.getJsonObject(dataPoint.getString("data.point", ""));

                if (mapper == null) {
                    continue;
                }

                final var entityType = dataPoint.getString("entity.type", "all");

                final var values = dataPoint.getJsonArray("entities", new JsonArray());

                final var eventCategory = mapper.getString("mapper.event.category", category).replace(" ", ".").toLowerCase().trim();

                Set<String> allowedPlugins = null;

                if (!values.isEmpty() && VisualizationGrouping.EVENT_SOURCE_TYPE.getName().equalsIgnoreCase(entityType)) {
                    allowedPlugins = new HashSet<>();

                    for (final var value : values) {
                        allowedPlugins.addAll(eventCategories.getOrDefault(CommonUtil.getString(value), Set.of()));
                    }
                }

                final var dataPointPlugins = new JsonArray();

                for (final var pluginId : mapper.getJsonArray("mapper.plugin.ids", new JsonArray())) {
                    final var plugin = CommonUtil.getInteger(pluginId) + "-" + eventCategory;

                    if ((allowedPlugins == null || allowedPlugins.contains(plugin)) && (!VisualizationGrouping.EVENT_CATEGORY.getName().equalsIgnoreCase(entityType) || values.isEmpty() || values.stream().anyMatch(value -> CommonUtil.getString(value).replace(" ", ".").toLowerCase().equals(eventCategory)))) {
                        dataPointPlugins.add(plugin);
                    }
                }

                if (dataPointPlugins.isEmpty()) {
                    continue;
                }

                if (sourceFiltered) {
                    final JsonArray items;

                    if (values.isEmpty()) {
                        items = qualifiedSources;
                    } else if (VisualizationGrouping.EVENT_SOURCE.getName().equalsIgnoreCase(entityType)) {
                        items = values;
                    } else if (VisualizationGrouping.GROUP.getName().equalsIgnoreCase(entityType)) {
                        final var groups = new JsonArray();

                        values.forEach(value -> groups.add(CommonUtil.getLong(value)));

                        filteredGroupEntities.addAll(groups.getList());

                        items = EventSourceConfigStore.getStore().flatItemsByMultiValueFieldAny("source.groups", groups, "event.source");
                    } else if (VisualizationGrouping.EVENT_SOURCE_TYPE.getName().equalsIgnoreCase(entityType)) {
                        items = EventSourceConfigStore.getStore().flatItemsByValues("event.source.type", values, "event.source");
                    } else {
                        items = qualifiedSources;
                    }

                    final var qualified = new JsonArray();

                    for (final var item : items) {
                        if (qualifiedSources.contains(CommonUtil.getString(item))) {
                            qualified.add(CommonUtil.getString(item));

                            sources.add(CommonUtil.getString(item));
                        }
                    }

                    if (qualified.isEmpty()) {
                        continue;
                    }

                    dataPoint.put("entities", qualified);
                }

                dataPoint.put("plugins", dataPointPlugins);

                dataPointPlugins.forEach(plugin -> plugins.add(CommonUtil.getString(plugin)));

                visualizationDataPoints.add(dataPoint);
            }

            if (visualizationDataPoints.isEmpty()) {
                return "No entity qualified";
            }

            for (final var source : sources) {
                entities.put(source, new ArrayList<>(plugins));
            }

            dataSource.put("data.points", visualizationDataPoints);

            dataSource.put("entities", entities);

            dataSource.put("plugins", new ArrayList<>(plugins));

            if (CommonUtil.traceEnabled()) {
                logger.trace(String.format("event data source prepared for user %s : %s", user.getString("user.name"), dataSource.encode()));
            }

            return "";
        } catch (Exception exception) {
            logger.error(exception);

            return exception.getMessage() != null ? exception.getMessage() : "Invalid data source";
        }
    }

    /* ------------------------------------------------------------------ column mappers */

    // the column mapper update "data category§plugin id§column§status / correlated§duration / event category§group"
    public static void update(final JsonObject columns, final String[] tokens, final boolean metric) {
        try {
            final var column = tokens[DatastoreConstants.MetricWriterOrdinal.COLUMN.ordinal()].toLowerCase();

            var stringColumn = false;

            if (!columns.containsKey(column)) {
                columns.put(column, new JsonObject());
            }

            final var mapper = columns.getJsonObject(column);

            final var pluginIds = mapper.getJsonArray("mapper.plugin.ids", new JsonArray(new ArrayList<>(1)));

            if (!pluginIds.contains(CommonUtil.getInteger(tokens[1]))) {
                mapper.put("mapper.plugin.ids", pluginIds.add(CommonUtil.getInteger(tokens[1])));
            }

            final var dataCategories = mapper.getJsonArray("mapper.data.categories", new JsonArray(new ArrayList<>(1)));

            if (metric) {
                mapper.put("mapper.status", tokens[3]);

                // id, uptime, version, state and time like columns without status are strings
                if (mapper.getString("mapper.status").equalsIgnoreCase("no") && (column.endsWith(".id") || column.endsWith(".uptime") || column.endsWith(".version") || column.endsWith(".state") ||
                        column.endsWith(".status") || column.endsWith(".creation.time.seconds") || column.endsWith(".uptime.sec") || column.endsWith(".uptime.seconds") ||
                        column.endsWith(".time.seconds") || column.endsWith(".started.time"))) {
                    stringColumn = true;
                }
            }

            if (pluginIds.contains(DatastoreConstants.PluginId.CORRELATED_METRIC.getName())) {
                mapper.put("mapper.correlated", tokens[3]);
            }

            if (!metric && tokens.length > 4) {
                mapper.put("mapper.event.category", tokens[4]);
            }

            if (metric && tokens.length > 4) {
                mapper.put("mapper.duration", tokens[4]);
            }

            if (!dataCategories.contains(CommonUtil.getInteger(tokens[0]))) {
                mapper.put("mapper.data.categories", dataCategories.add(stringColumn ? (int) DatastoreConstants.DataCategory.STRING.getName() : CommonUtil.getInteger(tokens[0])));
            }

            if (column.contains("~")) {
                mapper.put("mapper.instance", column.split("~")[0].toLowerCase());
            }

            if (mapper.containsKey("mapper.correlated") && mapper.getString("mapper.correlated").equalsIgnoreCase("yes") && tokens.length > DatastoreConstants.EventWriterOrdinal.GROUP.ordinal()) {
                mapper.put("mapper.group", tokens[DatastoreConstants.EventWriterOrdinal.GROUP.ordinal()]);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    // event categories ("event source type``||``plugin id-event category") kept by the datastore manager in config/event-categories
    public static void loadCategories(final Map<String, Set<String>> eventCategories, final Logger logger) {
        try {
            final var file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + DatastoreConstants.EVENT_CATEGORIES);

            if (file.exists()) {
                final var buffer = Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath());

                if (buffer != null && buffer.length() > 0) {
                    for (final var category : new JsonArray(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes())))) {
                        final var tokens = CommonUtil.getString(category).split("``\\|\\|``");

                        if (tokens.length > 1) {
                            eventCategories.computeIfAbsent(tokens[0], value -> new HashSet<>()).add(tokens[1]);
                        }
                    }

                    logger.info(String.format("%s event categories loaded", eventCategories.size()));
                }
            }
        } catch (Exception exception) {
            logger.error(exception);
        }
    }
}
