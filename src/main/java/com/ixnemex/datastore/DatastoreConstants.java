/*
 * Turns event JSON into little-endian binary records that are published on the event bus. It also
 * classifies values as string, numeric or float, triggers retention for old event files listed in
 * a bookmarks file, loads floating column names, and forwards backup-profile changes to remote
 * datastore processors. write builds the header through appendBytes, then calls
 * updateEventFieldBatch once per field. Both share the caller's mappers set and StringBuilder, and
 * each publishes a column-mapper update the first time it sees a mapper key. loadConfigs fills
 * floatingColumns, which getDataCategory reads, so it must run before classification for those
 * columns to count as float.
 */
package com.ixnemex.datastore;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

public class DatastoreConstants {

    private static final Logger LOGGER = new Logger(DatastoreConstants.class, "datastore", "Datastore Constants");

    /**
     * Column names whose numeric values are classed as FLOAT. loadConfigs only adds to this set
     * and never removes from it.
     */
    public static final Set<String> floatingColumns = new HashSet<>();
    public static final String METRIC_COLUMNS = "metric-columns";
    public static final String EVENT_COLUMNS = "event-columns";
    public static final String INDEXABLE_COLUMNS = "indexable-columns";
    public static final String EVENT_CATEGORIES = "event-categories";
    public static final String FLOATING_COLUMNS = "floating-columns";
    public static final String MAPPER = "mapper";
    public static final String MAPPER_PLUGIN_IDS = "mapper.plugin.ids";
    public static final String MAPPER_DATA_CATEGORIES = "mapper.data.categories";
    public static final String MAPPER_INSTANCE = "mapper.instance";
    public static final String MAPPER_CORRELATED = "mapper.correlated";
    public static final String MAPPER_SHADOW_COUNTER = "mapper.shadow.counter";
    public static final String MAPPER_EVENT_CATEGORY = "mapper.event.category";
    public static final String MAPPER_DURATION = "mapper.duration";
    public static final String MAPPER_STATUS = "mapper.status";
    public static final String MAPPER_GROUP = "mapper.group";
    public static final String DATASTORE_CATEGORY = "datastore.category";
    public static final String DATASTORE_FORMAT = "datastore.format";
    public static final String DATASTORE_TYPE = "datastore.type";
    public static final String OPERATION_TYPE = "operation.type";
    public static final String BATCHES = "batches";
    public static final String BATCH_FILE = "batch.file";
    public static final String BACKUP_SIZE_BYTES = "backup.size.bytes";
    public static final String DATASTORE_WRITER_MAX_BUFFER_BYTES = "datastore.writer.max.buffer.bytes";
    /**
     * Fields that write either places in the record header through appendBytes or leaves out
     * entirely, so they never become per-field entries.
     */
    public static final Set<String> EVENT_BATCH_PASSOVER_FIELDS = Set.of("plugin.id", "event.timestamp", "datastore.type", "event.source", "event.volume.bytes", "copy.required");
    public static final String DATASTORE_UUID = "datastore.uuid";
    public static final String DATASTORE_PASSOVER_STEP_1_QUERY = "passover.step1.query";
    /**
     * Read once from configuration when the class is initialised.
     */
    public static final int DATASTORE_REQUEST_BATCH_SIZE = MotadataConfigUtil.getDatastoreRequestBatchSize();
    public static final String DATASTORE_TYPES = "datastore.types";

    private DatastoreConstants() {

    }

    /**
     * Reads events/<eventType with EventBusConstants.replace applied>/bookmarks as a JSON object
     * whose keys are timestamps. It sends each timestamp that is older than the cutoff and has a
     * <timestamp>.dat file to the retention trigger address. Example: cutoff 1000 with keys "900"
     * and "1200" sends only 900, and only if 900.dat exists. The address uses the raw eventType,
     * not the replaced one. A read or parse failure is logged through the given logger and nothing
     * is rethrown.
     */
    public static void runRetention(final String eventType, final long cutoffMillis, final Logger logger) {
        try {
            final var path = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR +
                    "events" + GlobalConstants.PATH_SEPARATOR + EventBusConstants.replace(eventType);

            final var bookmarks = new File(path + GlobalConstants.PATH_SEPARATOR + "bookmarks");

            if (bookmarks.exists()) {
                final var content = Files.readString(bookmarks.toPath(), StandardCharsets.UTF_8);

                // An empty bookmarks file is skipped, because new JsonObject("") would fail to
                // parse.
                if (!content.isEmpty()) {
                    final var events = new JsonObject(content);

                    logger.info(String.format("%s file found in path : %s ", events.size(), bookmarks.getPath()));

                    if (!events.isEmpty()) {
                        for (final Map.Entry<String, Object> entry : events.getMap().entrySet()) {
                            final long timestamp = CommonUtil.getLong(entry.getKey());

                            // The comparison is strict, so a timestamp equal to the cutoff is
                            // kept.
                            if (new File(path + GlobalConstants.PATH_SEPARATOR + timestamp + ".dat").exists() && timestamp < cutoffMillis) {
                                Bootstrap.vertx().eventBus().send("event.datastore.retention.trigger." +
                                        eventType, timestamp);
                            }
                        }
                    }
                }
            }
        } catch (final Exception exception) {
            logger.error(exception);
        }
    }

    /**
     * Returns a DataCategory code. For metrics, identifier-like suffixes such as ".id", ".uptime"
     * or ".status" stay STRING even when the value is numeric, so ("host.uptime", "42") gives
     * STRING. Otherwise a number-like value becomes FLOAT when its key matches a float suffix,
     * contains ".avg." or is listed in floatingColumns, and NUMERIC when CommonUtil.isNumeric
     * accepts it. Example: ("cpu.percent", "12.5") gives FLOAT. A null value, a "0x" value or an
     * "instance.name" key stays STRING.
     */
    public static byte getDataCategory(final boolean metric, final String key, final String value) {
        var category = DataCategory.STRING.getName();

        if (metric && (key.endsWith(".id") || key.endsWith(".uptime") || key.endsWith(".version") ||
                key.endsWith(".state") || key.endsWith(".status") || key.endsWith(".creation.time.seconds")
                || key.endsWith(".uptime.sec") || key.endsWith(".uptime.seconds") || key.endsWith(".time.seconds") || key.endsWith(".started.time"))) {
            return category;
        }

        // The null check comes before startsWith, so a null value falls through to STRING instead
        // of throwing.
        if (!key.endsWith("instance.name") && value != null && !value.startsWith("0x") && NumberUtils.isCreatable(value)) {
            if (key.endsWith(".percent") || key.endsWith(".cost") || key.endsWith(".amount") || key.endsWith(".system.load.avg") ||
                    key.contains(".avg.") || floatingColumns.contains(key)) {

                category = DataCategory.FLOAT.getName();
            } else if(CommonUtil.isNumeric(value)){
            	category = DataCategory.NUMERIC.getName();
            }
        }

        return category;
    }

    /**
     * Mutates the caller's event: it removes correlation.metrics and adds event.category when
     * absent. Missing event.timestamp or plugin.id unboxes null into a primitive; the resulting
     * NullPointerException is caught and logged, and nothing is published.
     */
    public static void write(final JsonObject event, final String eventCategory, 
            final Set<String> mappers, final StringBuilder builder) {
        try {
            // Cleared here because appendBytes appends its mapper key without resetting the
            // builder.
            builder.setLength(0);

            final var source = event.getString("event.source");
            final var correlatedBatch = event.getString("correlation.metrics", "no");

            // Removed before the iterator is created, so the correlation flag is not emitted as a
            // column. Its value instead tags every mapper key.
            event.remove("correlation.metrics");

            if (!event.containsKey("event.category")) {
                event.put("event.category", eventCategory);
            }

            // Created after event.category is added, so the category is also written as a field.
            final var iterator = event.iterator();
            var buffer = Buffer.buffer("UTF-8");

            appendBytes(buffer, event.getLong("event.timestamp"), event.getInteger("plugin.id"), event.getInteger("datastore.type"), source != null ?
                    source : "", eventCategory, mappers, builder);

            while (iterator.hasNext()) {
                final Map.Entry<String, Object> entry = iterator.next();

                // Null values are skipped, since updateEventFieldBatch reads value bytes
                // unconditionally for string columns.
                if (!EVENT_BATCH_PASSOVER_FIELDS.contains(entry.getKey()) && (entry.getValue() != null)) {
                    updateEventFieldBatch(entry.getKey(), CommonUtil.getString(entry.getValue()), event.getInteger("plugin.id"), buffer,
                            mappers, builder, eventCategory, correlatedBatch);
                }
            }

            // DatastoreCategory.EVENT has code 1, so the address is "datastore.write.1". Publish
            // delivers the bytes to every consumer.
            Bootstrap.vertx().eventBus().publish("datastore.write." + DatastoreCategory.EVENT.getName(), buffer.getBytes());
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Header layout: int64 LE timestamp, int32 LE length plus UTF-8 plugin key, one byte for the
     * HORIZONTAL format code, one byte for the datastore type, then int16 LE length plus the
     * source bytes. It then registers the event-source column under the generic log plugin.
     */
    private static void appendBytes(final Buffer bytes, final long timestamp, final int pluginId, final int dataStoreType,
            final String source, final String eventCategory, final Set<String> mappers, final StringBuilder builder) {
        // The timestamp is set at offset 0 rather than appended, so it occupies the first eight
        // bytes whatever the buffer held. The appends below follow it.
        bytes.setLongLE(0, timestamp);

        // Example: plugin 600000 and category " Linux Syslog " give "600000-linux.syslog".
        // Trimming happens first, so only inner spaces become dots, one dot per space.
        final var plugin = pluginId + "-" + eventCategory.trim().replace(" ", ".").toLowerCase();

        byte[] valueBytes = plugin.getBytes(StandardCharsets.UTF_8);

        bytes.appendIntLE(valueBytes.length);

        bytes.appendBytes(valueBytes);

        bytes.appendByte(DatastoreFormat.HORIZONTAL.getName().byteValue());

        bytes.appendByte(CommonUtil.getByteValue(dataStoreType));

        valueBytes = source.getBytes(StandardCharsets.UTF_8);

        // The source length is stored as a short, unlike the int lengths used elsewhere.
        bytes.appendShortLE(CommonUtil.getShort(valueBytes.length));

        bytes.appendBytes(valueBytes);

        builder.append(DataCategory.STRING.getName()).append("\u00a7").append(PluginId.GENERIC_LOG_EVENT.getName()).
                append("\u00a7").append(VisualizationConstants.VisualizationGrouping.EVENT_SOURCE.getName()).append("\u00a7").
                append("no").append("\u00a7").
                append(VisualizationConstants.VisualizationDataSource.EVENT_HISTORY.getName());

        // Each distinct mapper key is published once per mappers set. Later events with the same
        // key send nothing.
        if (!mappers.contains(builder.toString())) {
            mappers.add(builder.toString());

            Bootstrap.vertx().eventBus().publish("column.mapper.update", new JsonObject().
                    put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_EVENT_COLUMN.name()).
                    put(DatastoreConstants.MAPPER, builder.toString()));

        }
    }

    /**
     * Appends one field entry: a category byte, an int32 LE length plus the column name, then
     * either an int64 LE value for NUMERIC or an int32 LE length plus UTF-8 bytes. The mapper key
     * is category§pluginId§column§correlated§eventCategory, for example
     * "1§600000§bytes.sent§no§Linux Syslog".
     */
    private static void updateEventFieldBatch(final String column, final String value, int pluginId, final Buffer buffer, 
            final Set<String> mappers, final StringBuilder builder, String eventCategory, final String correlatedMetric) {

        builder.setLength(0);
        byte category;

        // The match ignores case, so "Message" or "EVENT.SEVERITY" are forced to STRING. Their
        // mapper key uses the generic log plugin and "event.history" instead of the event's own
        // plugin and category.
        if (column.equalsIgnoreCase("message") || column.equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.EVENT_SOURCE.getName())
                || column.equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.EVENT_CATEGORY.getName()) || column.equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.EVENT_SOURCE_TYPE.getName())
                || column.equalsIgnoreCase("event.severity")) {
            pluginId = PluginId.GENERIC_LOG_EVENT.getName();
            category = DataCategory.STRING.getName();

            eventCategory = "event.history";
        } else {
            category = getDataCategory(false, column, value);
        }

        // FLOAT is written as NUMERIC, and category is reassigned so the mapper key records
        // NUMERIC too. As a result no entry or key ever carries FLOAT.
        if (category == DataCategory.FLOAT.getName()) {
            buffer.appendByte(DataCategory.NUMERIC.getName());
            category = DataCategory.NUMERIC.getName();
        } else {
            buffer.appendByte(category);
        }

        byte[] bytes = column.getBytes(StandardCharsets.UTF_8);

        buffer.appendIntLE(bytes.length);

        buffer.appendBytes(bytes);

        if (category == DataCategory.NUMERIC.getName()) {
            // The value is rounded half up to a long: "12.6" is stored as 13 and "2.5" as 3, so
            // fractional parts are lost.
            buffer.appendLongLE(Math.round(CommonUtil.getDouble(value)));
        } else {
            bytes = value.getBytes(StandardCharsets.UTF_8);

            buffer.appendIntLE(bytes.length);

            buffer.appendBytes(bytes);
        }

        builder.append(category).append("\u00a7").append(pluginId).append("\u00a7")
                .append(column).append("\u00a7").append(correlatedMetric).append("\u00a7")
                .append(eventCategory);

        if (!mappers.contains(builder.toString())) {
            mappers.add(builder.toString());

            Bootstrap.vertx().eventBus().publish("column.mapper.update", new JsonObject().
                    put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_EVENT_COLUMN.name()).
                    put(DatastoreConstants.MAPPER, builder.toString()));
        }
    }

    /**
     * Reads config/floating-columns with a blocking call, decodes it through CodecUtil.toBytes,
     * parses the result as a JSON object and adds its field names; the values are ignored. A
     * missing or empty file leaves the set unchanged.
     */
    public static void loadConfigs() {
        final var file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR +
                "config" + GlobalConstants.PATH_SEPARATOR + FLOATING_COLUMNS);

        if (file.exists()) {
            final var buffer = Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath());

            if (buffer != null && buffer.getBytes().length > 0) {
                floatingColumns.addAll(new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))).fieldNames());
            }
        }
    }

    /**
     * Acts only when operationType equals MODIFY_BACKUP_PROFILE's ordinal (19), not its byte code
     * (23). The payload is byte 23 followed by the encoded context, built once and sent to each
     * listed processor whose type is DATASTORE. Ids with no stored item are skipped.
     */
    public static void notify(final JsonObject context, final int operationType, final JsonArray ids) {
        final var buffer = Buffer.buffer();

        if (operationType == OperationType.MODIFY_BACKUP_PROFILE.ordinal()) {
            buffer.appendByte(OperationType.MODIFY_BACKUP_PROFILE.getName()).appendBytes(context.encode().getBytes());

            for (final Object id : ids) {
                final var item = RemoteEventProcessorConfigStore.getStore().getItem(CommonUtil.getLong(id));

                if (item != null && item.getString("remote.event.processor.type").equalsIgnoreCase(GlobalConstants.BootstrapType.DATASTORE.name())) {
                    Bootstrap.vertx().eventBus().send(
                            "publication.datastore.write",
                            new JsonObject().put("copy.required", false).put("event.topic",
                                    "datastore.connection.alive ").
                                    put("remote.event.processor ", "datastore.operation ")
                                    .put("remote.event.processor.uuid", item.getString("remote.event.processor.uuid")).
                                    put("event.context", buffer.getBytes())
                    );
                }
            }
        }
    }

    /**
     * Positions come only from ordinals, so reordering these constants shifts every position.
     */
    public enum MetricWriterOrdinal {
		DATA_CATEGORY, 
		OBJECT_ID, 
		COLUMN, 
		INSTANCE, 
		VALUE, 
		STATUS
    }
    
    /**
     * Positions come only from ordinals, so reordering these constants shifts every position.
     */
    public enum EventWriterOrdinal {
		DATA_CATEGORY,
		SOURCE,
		COLUMN,
		VALUE,
		GROUP
    }

    /**
     * Numeric plugin ids. valueOfName returns null for an unknown id. Collectors.toMap throws on
     * duplicate keys, so two constants with the same id would make class initialisation fail.
     */
    public enum PluginId {

        CORRELATED_METRIC(490000),

        FLOW_EVENT(500000),
        TRAP_EVENT(500001),
        AUDIT_EVENT(500002),
        POLICY_EVENT(500004),
        POLICY_FLOW(500005),
        POLICY_RESULT(500007),
        NOTIFICATION_EVENT(500008),
        UNKNOWN_LOG_EVENT(500009),
        POLICY_TRAP(500010),
        LOG_EVENT_STAT(500011),
        GENERIC_LOG_EVENT(499999),
        LOG_EVENT(600000),

        POLICY_DURATION_METRIC(499998),
        STATUS_DURATION_METRIC(0),

        HEALTH_METRIC(500014),

        CACHE_DATASTORE_EVENT(500015),

        PENDING_FILES_DATASTORE_EVENT(500016),

        QUERY_STATS_DATASTORE_EVENT(500017),

        FLOW_EVENT_STAT(500018), STATIC_METRIC(500019),

        JVM_HEALTH_METRIC(500020),

        JVM_GC_HEALTH_METRIC(500021),

        RUNBOOK_WORKLOG(500022), 
        
        COMPLIANCE(500023);

        private static final Map<Integer, PluginId> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(PluginId::getName, e -> e)));

        private final int name;

        PluginId(final int name) {
            this.name = name;
        }

        public static PluginId valueOfName(final int name) {
            return VALUES.get(name);
        }

        public int getName() {
            return name;
        }
    }

    /**
     * appendBytes writes HORIZONTAL's code, 1, into every event header.
     */
    public enum DatastoreFormat {
		VERTICAL(0),
		HORIZONTAL(1);

        private static final Map<Integer, DatastoreFormat> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(DatastoreFormat::getName, e -> e)));

        private final int name;

        DatastoreFormat(final Integer name) {
            this.name = name;
        }

        public static DatastoreFormat valueOfName(final Integer name) {
            return VALUES.get(name);
        }

        public Integer getName() {
            return name;
        }
    }

    /**
     * EVENT's code, 1, forms the suffix of the address that write publishes to.
     */
    public enum DatastoreCategory {
		METRIC(0),
		EVENT(1),
		AVAILABILITY(2);

        private static final Map<Integer, DatastoreCategory> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(DatastoreCategory::getName, e -> e)));

        private final int name;

        DatastoreCategory(final Integer name) {
            this.name = name;
        }

        public static DatastoreCategory valueOfName(final Integer name) {
            return VALUES.get(name);
        }

        public Integer getName() {
            return name;
        }
    }

    /**
     * Has no explicit codes, so only the ordinal identifies a constant, and adding constants
     * anywhere but the end renumbers the ones after it.
     */
    public enum DatastoreType {
		INDEX,
		PERFORMANCE_METRIC,
		STATUS_METRIC,
		TRAP_ACKNOWLEDGEMENT,
		METRIC_POLICY_ACKNOWLEDGEMENT,
		EVENT_POLICY_ACKNOWLEDGEMENT,
		AUDIT,
		NOTIFICATION,
		POLICY_FLAP_HISTORY,
		STATUS_FLAP_HISTORY,
		TRAP_FLAP_HISTORY,
		LOG,
		FLOW,
		TRAP,
		METRIC_POLICY,
		EVENT_POLICY, 
		CORRELATED_METRIC, 
		RUNBOOK_WORKLOG, 
		POLICY_RESULT, 
		CORRELATION_WORKLOG, 
		HEALTH_METRIC, 
		STATIC_METRIC,
		COMPLIANCE
    }

    /**
     * Byte codes have gaps (4, 7, 8 and 16 are unused), and valueOfName returns null for them.
     * MODIFY_BACKUP_PROFILE's code is the first byte of the payload that notify sends.
     */
    public enum OperationType {

        DATA_WRITE((byte) 0),

        DATA_UPDATE((byte) 1),

        DATA_READ((byte) 2),

        QUERY_ABORT((byte) 3),

        INDEX_UPDATE((byte) 5),

        DATASTORE_INIT((byte) 6),

        DATA_FLUSH((byte) 9),

        WIDGET_CREATE((byte) 10),

        TRAP_ACKNOWLEDGE((byte) 11),

        METRIC_POLICY_ACKNOWLEDGE((byte) 12),

        EVENT_POLICY_ACKNOWLEDGE((byte) 13),

        STORE_RETENTION((byte) 14),

        STORE_BACKUP((byte) 15),

        WIDGET_DELETE((byte) 17),

        CONNECTION_KEEP_ALIVE((byte) 18),

        HEALTH_STATS((byte) 19),

        MODIFY_LOG_LEVEL((byte) 20),

        PROFILER((byte) 21),

        ACKNOWLEDGE((byte) 22), MODIFY_BACKUP_PROFILE((byte) 23);

        private static final Map<Byte, OperationType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(OperationType::getName, e -> e)));

        private final Byte name;

        OperationType(final Byte name) {
            this.name = name;
        }

        public static OperationType valueOfName(final Byte name) {
            return VALUES.get(name);
        }

        public Byte getName() {
            return name;
        }
    }

    /**
     * Codes written as the first byte of each field entry and as the first part of mapper keys.
     */
    public enum DataCategory {
		STRING((byte) 0),
		NUMERIC((byte) 1),
		FLOAT((byte) 2);

        private static final Map<Byte, DataCategory> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(DataCategory::getName, e -> e)));

        private final byte name;

        DataCategory(final byte name) {
            this.name = name;
        }

        public static DataCategory valueOfName(final byte name) {
            return VALUES.get(name);
        }

        public byte getName() {
            return name;
        }
    }

    /**
     * The lookup is case-sensitive, so valueOfName("AND") returns null and only "and" matches.
     */
    public enum ConditionGroup {
		AND("and"),
		OR("or"),
		IN("in"),
		EQUAL("="),
		WHERE("where");

        private static final Map<String, ConditionGroup> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(ConditionGroup::getName, e -> e)));

        private final String name;

        ConditionGroup(final String name) {
            this.name = name;
        }

        public static ConditionGroup valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum DataType {

        /**
         * 0xa0 and 0xb0 exceed the byte range, so the casts store them as -96 and -80. valueOfName
         * therefore matches (byte) 0xa0, not the int 0xa0.
         */
        INT32((byte) 0x30), INT64((byte) 0x70), FLOAT32((byte) 0xa0), STRING((byte) 0xb0);

        private static final Map<Byte, DataType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(DataType::getName, e -> e)));

        private final byte name;

        DataType(final byte name) {
            this.name = name;
        }

        public static DataType valueOfName(final byte name) {
            return VALUES.get(name);
        }

        public byte getName() {
            return name;
        }

        public short getSize() {
            return (CommonUtil.getShort(getName()));
        }
    }

    /**
     * The lookup is case-sensitive and uses the lowercase names, so valueOfName("AVG") returns
     * null.
     */
    public enum AggregationType {
		NO_AGGREGATION("none"),
		AVG("avg"),
		MIN("min"),
		MAX("max"),
		SUM("sum"),
		COUNT("count"),
		SPARKLINE("sparkline"),
		LAST("last");

        private static final Map<String, AggregationType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(AggregationType::getName, e -> e)));

        private final String name;

        AggregationType(final String name) {
            this.name = name;
        }

        public static AggregationType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }
}
