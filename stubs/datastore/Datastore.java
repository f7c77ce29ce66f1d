/*
 * Stand-in for the product's datastore server (`./motadatadb DATASTORE`), which can't be had here. Run from the program
 * folder by stubs/motadatadb. Over ZeroMQ it registers with the app as a DATASTORE remote event processor (PUSH to
 * datastore.event.subscriber.port), keeps in memory the metric, event and availability records the app writes (SUB to
 * the writer ports, the app's write format of MetricEnricher / ObjectStatusCalculator / DatastoreConstants.write) and
 * answers the app's DATA_READ queries (SUB to datastore.reader.port) from them, in the response buffer format that
 * VisualizationConstants.unpack reads; the seconds and percentages of the availability states come from the status
 * records. The diagnostics request (PROFILER) gets its own state back as health statistics (HEALTH_STATS). Stored
 * monitor records are reported to the app (DATA_FLUSH), and the AIOps policy queries (Forecast, Baseline, Anomaly) are
 * computed from the values held.
 */

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.xerial.snappy.Snappy;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public final class Datastore {

    private static final byte DATA_READ = 2, DATA_FLUSH = 9, STORE_RETENTION = 14, HEALTH_STATS = 19, PROFILER = 21;

    private static final int VERTICAL = 0;

    private static final int HEARTBEAT_MILLIS = 10_000;

    // the columns of an event that the app maps to the generic log event plugin (DatastoreConstants.updateEventFieldBatch)
    private static final Set<String> EVENT_HISTORY_COLUMNS = Set.of("message", "event.source", "event.category", "event.source.type", "event.severity");

    // one written record: timestamp (seconds), plugin ("id-name"), vertical (metric / availability: entity is the object id, else the event source), instance, columns
    private record Record(long timestamp, String plugin, boolean vertical, String entity, String instance, Map<String, Object> values) {
    }

    // the seconds in one state of those in all states, of availability records
    private record Share(long part, long whole) {
    }

    private static final List<Record> RECORDS = new ArrayList<>();

    private static final Set<String> AIOPS_CATEGORIES = Set.of("Forecast", "Baseline", "Anomaly");

    private static final ZContext CONTEXT = new ZContext();

    private static ZMQ.Socket pusher;

    private static volatile boolean acknowledged;

    private static final AtomicLong QUERIES = new AtomicLong();

    private static final long STARTED = System.currentTimeMillis();

    public static void main(final String[] args) throws Exception {

        final var config = read(Path.of("config", "motadata.json"));

        final var uuid = uuid();

        final var registration = new JsonObject().put("remote.event.processor.uuid", uuid)
                .put("remote.event.processor.type", "DATASTORE")
                .put("remote.event.processor.installation.mode", config.getString("installation.mode", "STANDALONE"))
                .put("remote.event.processor.version", Files.readAllLines(Path.of("VERSION")).getFirst().trim())
                .put("remote.event.processor.ip", config.getString("host", "127.0.0.1"))
                .put("remote.event.processor.host", InetAddress.getLocalHost().getHostName())
                .put("duration", System.currentTimeMillis() / 1000);

        pusher = CONTEXT.createSocket(SocketType.PUSH);

        pusher.connect("tcp://127.0.0.1:" + config.getInteger("datastore.event.subscriber.port", 9456));

        // the writer ports of the records, then the operation and query ports
        for (final var port : List.of("availability.datastore.writer.port:9471", "metric.datastore.writer.port:9472", "event.datastore.writer.port:9473", "datastore.writer.port:9455", "datastore.reader.port:9457")) {

            final var tokens = port.split(":");

            subscribe(config.getInteger(tokens[0], Integer.parseInt(tokens[1])), uuid, !tokens[0].startsWith("datastore."));
        }

        System.out.printf("datastore stand-in %s started in %s%n", uuid, Path.of("").toAbsolutePath());

        // the registration is sent again until the app sends anything to this datastore (its 60 s keep alive at the latest)
        while (!Thread.currentThread().isInterrupted()) {

            if (!acknowledged) {

                send("datastore.operation ", Snappy.compress(registration.copy().put("event.type", "registration").encode().getBytes(StandardCharsets.UTF_8)));
            }

            send("datastore.operation ", Snappy.compress(registration.copy().put("event.type", "remote.event.processor.heartbeat").encode().getBytes(StandardCharsets.UTF_8)));

            Thread.sleep(HEARTBEAT_MILLIS);
        }
    }

    // the manager waits for the id in config/motadata-datastore.json; the processes of a host share the manager's id
    private static String uuid() throws Exception {

        final var file = Path.of("config", "motadata-datastore.json");

        final var configs = read(file);

        var uuid = read(Path.of("config", "registration.json")).getString("manager.id", configs.getString("remote.event.processor.uuid", ""));

        if (uuid.isEmpty()) {

            uuid = UUID.randomUUID().toString();
        }

        Files.createDirectories(file.getParent());

        Files.writeString(file, configs.put("remote.event.processor.uuid", uuid).encodePrettily());

        return uuid;
    }

    private static JsonObject read(final Path file) {

        try {

            return new JsonObject(Files.readString(file));

        } catch (Exception exception) {

            return new JsonObject();
        }
    }

    // one frame: topic length (short, little endian), topic, payload (EventSubscriber)
    private static synchronized void send(final String topic, final byte[] payload) {

        final var bytes = topic.getBytes(StandardCharsets.UTF_8);

        pusher.send(ByteBuffer.allocate(2 + bytes.length + payload.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) bytes.length).put(bytes).put(payload).array());
    }

    private static void subscribe(final int port, final String uuid, final boolean records) {

        final var socket = CONTEXT.createSocket(SocketType.SUB);

        socket.connect("tcp://127.0.0.1:" + port);

        socket.subscribe((uuid + ".").getBytes(StandardCharsets.UTF_8));

        final var thread = new Thread(() -> {

            while (!Thread.currentThread().isInterrupted()) {

                try {

                    final var topic = socket.recvStr();

                    final var payload = socket.recv();

                    acknowledged = true;

                    if (records && topic.endsWith(".datastore.broker.operation ")) {

                        store(ByteBuffer.wrap(Snappy.uncompress(payload)).order(ByteOrder.LITTLE_ENDIAN), uuid);

                    } else if (topic.endsWith(".datastore.query ") && payload.length > 1 && payload[0] == DATA_READ) {

                        query(new JsonObject(new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8)));

                    } else if (topic.endsWith(".datastore.operation ") && payload.length > 1 && payload[0] == STORE_RETENTION) {

                        System.out.println("datastore stand-in: data retention policy " + new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8));

                    } else if (topic.endsWith(".datastore.operation ") && payload.length == 1 && payload[0] == PROFILER) {

                        profile(uuid);
                    }

                } catch (Exception exception) {

                    System.out.println("datastore stand-in: " + exception);
                }
            }
        }, "datastore-" + port);

        thread.setDaemon(true);

        thread.start();
    }

    // the diagnostics request: this datastore's own state, as the health statistics the app stores for it (HealthUtil)
    private static void profile(final String uuid) throws Exception {

        final int records;

        synchronized (RECORDS) {

            records = RECORDS.size();
        }

        final var runtime = Runtime.getRuntime();

        send("datastore.operation ", Snappy.compress(new JsonObject().put("operation.type", HEALTH_STATS).put("remote.event.processor.uuid", uuid).put("plugin.id", 500014)
                .put("event.timestamp", System.currentTimeMillis() / 1000).put("health.stats", new JsonObject().put("datastore.records", records).put("datastore.queries", QUERIES.get())
                        .put("datastore.memory.used.bytes", runtime.totalMemory() - runtime.freeMemory()).put("datastore.threads", Thread.activeCount())
                        .put("datastore.uptime.seconds", (System.currentTimeMillis() - STARTED) / 1000)).encode().getBytes(StandardCharsets.UTF_8)));
    }

    /* ------------------------------------------------------------------ records */

    // timestamp, plugin, format, type, then object id + instance (vertical) or event source (horizontal), then the columns
    private static void store(final ByteBuffer buffer, final String uuid) throws Exception {

        final var timestamp = buffer.getLong();

        final var plugin = string(buffer, buffer.getInt());

        final var format = buffer.get();

        buffer.get();

        final var entity = format == VERTICAL ? String.valueOf(buffer.getInt()) : string(buffer, buffer.getShort());

        final var instance = format == VERTICAL ? string(buffer, buffer.getInt()) : "";

        final var values = new LinkedHashMap<String, Object>();

        while (buffer.hasRemaining()) {

            final var category = buffer.get();

            final var column = string(buffer, buffer.getInt());

            values.put(column, category == 1 ? (Object) buffer.getLong() : category == 2 ? (Object) buffer.getDouble() : string(buffer, buffer.getInt()));
        }

        synchronized (RECORDS) {

            RECORDS.add(new Record(timestamp, plugin, format == VERTICAL, entity, instance, values));
        }

        // the records of a plugin's object are stored: the app learns which objects and plugins have new data (DATA_FLUSH)
        if (format == VERTICAL) {

            send("datastore.operation ", Snappy.compress(new JsonObject().put("operation.type", DATA_FLUSH).put("remote.event.processor.uuid", uuid)
                    .put("event.context", new JsonObject().put("plugin", plugin).put("object", new JsonArray().add(Integer.parseInt(entity)))).encode().getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static String string(final ByteBuffer buffer, final int length) {

        final var bytes = new byte[length];

        buffer.get(bytes);

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /* ------------------------------------------------------------------ queries */

    private static void query(final JsonObject context) throws Exception {

        final long queryId = context.getLong("query.id"), subQueryId = context.getLong("sub.query.id");

        QUERIES.incrementAndGet();

        send("datastore.query.ack ", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(queryId).array());

        byte[] response;

        try {

            response = result(context, queryId, subQueryId);

        } catch (Exception exception) {

            response = error(exception.getMessage() != null ? exception.getMessage() : exception.toString(), queryId, subQueryId);
        }

        send("datastore.query.response ", Snappy.compress(response));
    }

    private static byte[] result(final JsonObject context, final long queryId, final long subQueryId) {

        final var source = context.getValue("visualization.data.sources") instanceof JsonArray sources ? sources.getJsonObject(0) : context.getJsonObject("visualization.data.sources");

        final var timeline = context.getJsonObject("visualization.timeline", new JsonObject());

        final long from = timeline.getLong("from.datetime", 0L), to = timeline.getLong("to.datetime", Long.MAX_VALUE);

        final var groups = source.getJsonArray("visualization.result.by", new JsonArray()).stream().map(String::valueOf).toList();

        final var instanceType = source.getValue("instance.type") instanceof String value ? value : "";

        final var filter = source.getJsonObject("filters", new JsonObject()).getJsonObject("data.filter", new JsonObject());

        // a chart is a time series: one row per interval, a column per group and data point
        final var chart = "Chart".equalsIgnoreCase(context.getString("visualization.category"));

        final var interval = chart ? interval(context) : 0L;

        final List<Record> records;

        synchronized (RECORDS) {

            records = RECORDS.stream().filter(record -> record.timestamp * 1000 >= from && record.timestamp * 1000 <= to).sorted(Comparator.comparingLong(Record::timestamp)).toList();
        }

        final var dataPoints = source.getJsonArray("data.points", new JsonArray());

        if (AIOPS_CATEGORIES.contains(context.getString("visualization.category"))) {

            return predict(context, source, records, groups, instanceType, filter, queryId, subQueryId);
        }

        // event history: the events themselves, newest first, with their time and a "<column>^value" per data point
        if ("event.history".equalsIgnoreCase(source.getString("type"))) {

            final var events = new ArrayList<Map<String, Object>>();

            for (final var record : records.reversed()) {

                final var row = new LinkedHashMap<String, Object>(Map.of("Timestamp", record.timestamp * 1000));

                for (var index = 0; index < dataPoints.size(); index++) {

                    final var column = dataPoints.getJsonObject(index).getString("data.point");

                    if (qualifies(dataPoints.getJsonObject(index), record) && record.values.containsKey(column) && passes(filter, field -> value(record, field, instanceType))) {

                        row.put(column + "^value", record.values.get(column));
                    }
                }

                if (row.size() > 1) {

                    events.add(row);
                }
            }

            return pack(events, List.of(), instanceType, 0, queryId, subQueryId);
        }

        // row key -> row (its key columns, then column -> values), column -> aggregator
        final var rows = new TreeMap<String, Map<String, Object>>();

        final var values = new TreeMap<String, Map<String, List<Object>>>();

        final var aggregators = new LinkedHashMap<String, String>();

        for (var index = 0; index < dataPoints.size(); index++) {

            final var dataPoint = dataPoints.getJsonObject(index);

            final var column = dataPoint.getString("data.point");

            final var name = column + "^" + dataPoint.getString("aggregator");

            if (!chart || groups.isEmpty()) {

                aggregators.put(name, dataPoint.getString("aggregator"));
            }

            for (final var record : records) {

                if (qualifies(dataPoint, record) && cell(record, column) != null && passes(filter, field -> value(record, field, instanceType))) {

                    for (final var group : groupValues(source, groups, record, instanceType)) {

                        final var key = chart ? String.format("%020d", record.timestamp * 1000 / interval * interval) : String.join("\u0000", group.values().stream().map(String::valueOf).toList());

                        final var cell = chart && !group.isEmpty() ? String.join("^", group.values().stream().map(String::valueOf).toList()) + "^" + name : name;

                        aggregators.putIfAbsent(cell, dataPoint.getString("aggregator"));

                        rows.computeIfAbsent(key, item -> chart ? new LinkedHashMap<>(Map.of("Timestamp", Long.parseLong(key))) : new LinkedHashMap<>(group));

                        values.computeIfAbsent(key, item -> new LinkedHashMap<>()).computeIfAbsent(cell, item -> new ArrayList<>()).add(cell(record, column));
                    }
                }
            }
        }

        rows.forEach((key, row) -> values.get(key).forEach((cell, items) -> row.put(cell, aggregate(aggregators.get(cell), items))));

        final var result = new ArrayList<>(rows.values());

        if (!chart) {

            sort(context, result, aggregators.keySet().stream().limit(dataPoints.size()).toList());
        }

        return pack(result, new ArrayList<>(aggregators.keySet()), instanceType, chart ? 1 : 0, queryId, subQueryId);
    }

    // the AIOps policy queries (AIOpsMetricPolicyManager) of the first data point, from its values per monitor (and instance)
    // averaged per interval of the granularity: Forecast and Baseline get a row per monitor with the latest interval's value
    // ("<column>^<aggregator>") and the linear trend of the intervals one interval ahead ("...^forecast") or their average
    // ("...^baseline"); Anomaly gets a row per interval with the value and 1 when it lies more than two standard deviations
    // from the mean of the intervals ("<object id>[###<instance>]^<column>^<aggregator>[^anomaly]"), of the last
    // "data.points" intervals of the anomaly properties when set
    private static byte[] predict(final JsonObject context, final JsonObject source, final List<Record> records, final List<String> groups, final String instanceType,
                                  final JsonObject filter, final long queryId, final long subQueryId) {

        final var dataPoint = source.getJsonArray("data.points").getJsonObject(0);

        final var column = dataPoint.getString("data.point");

        final var aggregator = dataPoint.getString("aggregator");

        final var name = column + "^" + aggregator;

        final var category = context.getString("visualization.category").toLowerCase();

        final var interval = interval(context);

        final var series = new LinkedHashMap<Map<String, Object>, TreeMap<Long, List<Object>>>();

        for (final var record : records) {

            if (qualifies(dataPoint, record) && cell(record, column) instanceof Number && passes(filter, field -> value(record, field, instanceType))) {

                for (final var group : groupValues(source, groups, record, instanceType)) {

                    series.computeIfAbsent(group, item -> new TreeMap<>()).computeIfAbsent(record.timestamp * 1000 / interval * interval, item -> new ArrayList<>()).add(cell(record, column));
                }
            }
        }

        final var rows = new TreeMap<Object, Map<String, Object>>();

        final var limit = context.getJsonObject("visualization.properties", new JsonObject()).getJsonObject("anomaly", new JsonObject()).getInteger("data.points", -1);

        series.forEach((group, intervals) -> {

            final var times = new ArrayList<>(intervals.keySet());

            final var values = intervals.values().stream().mapToDouble(items -> ((Number) aggregate(aggregator, items)).doubleValue()).toArray();

            final var mean = Arrays.stream(values).average().orElse(0);

            if (category.equals("anomaly")) {

                final var deviation = Math.sqrt(Arrays.stream(values).map(value -> (value - mean) * (value - mean)).average().orElse(0));

                final var key = group.get("monitor") + (instanceType.isEmpty() || group.get(instanceType) == null ? "" : "###" + group.get(instanceType)) + "^" + name;

                for (var index = limit > 0 ? Math.max(0, values.length - limit) : 0; index < values.length; index++) {

                    final var row = rows.computeIfAbsent(times.get(index), item -> new LinkedHashMap<>(Map.of("Timestamp", item)));

                    row.put(key, (float) values[index]);

                    row.put(key + "^anomaly", Math.abs(values[index] - mean) > 2 * deviation && deviation > 0 ? 1L : 0L);
                }

            } else {

                // least squares line through the intervals (x: interval number from the first)
                double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;

                for (var index = 0; index < values.length; index++) {

                    final double x = (times.get(index) - times.getFirst()) / (double) interval;

                    sumX += x;
                    sumY += values[index];
                    sumXY += x * values[index];
                    sumXX += x * x;
                }

                final var slope = values.length > 1 && values.length * sumXX - sumX * sumX != 0 ? (values.length * sumXY - sumX * sumY) / (values.length * sumXX - sumX * sumX) : 0;

                final var next = (times.getLast() - times.getFirst()) / (double) interval + 1;

                final var row = new LinkedHashMap<>(group);

                row.put(name, (float) values[values.length - 1]);

                row.put(name + "^" + category, (float) (category.equals("forecast") ? (sumY - slope * sumX) / values.length + slope * next : mean));

                rows.put(String.valueOf(group.values()), row);
            }
        });

        return pack(new ArrayList<>(rows.values()), List.of(), instanceType, category.equals("anomaly") ? 1 : 0, queryId, subQueryId);
    }

    // metric data points name their objects ("entities": object id -> plugin) or instances ("entity.keys"), event data points their sources and plugins
    private static boolean qualifies(final JsonObject dataPoint, final Record record) {

        final var plugins = dataPoint.getValue("plugins") instanceof JsonArray items ? items : new JsonArray();

        final var plugin = !record.vertical && EVENT_HISTORY_COLUMNS.contains(dataPoint.getString("data.point")) ? "499999-event.history" : record.plugin;

        if (!plugins.isEmpty() && !plugins.contains(plugin)) {

            return false;
        }

        final var entities = dataPoint.getValue("entities");

        if (entities instanceof JsonObject objects && !objects.containsKey(record.entity)) {

            return false;
        }

        if (entities instanceof JsonArray sources && !sources.isEmpty() && !sources.contains(record.entity)) {

            return false;
        }

        final var instances = dataPoint.getJsonObject("entity.keys");

        return instances == null || instances.isEmpty() || record.instance.isEmpty() || instances.containsKey(record.entity + "^" + record.instance + "^" + dataPoint.getString("data.point"));
    }

    // an availability record holds the seconds ("duration") its monitor or instance spent in the state "metric" names
    // ("monitor.uptime", "interface~downtime"): it gives the seconds of each state of that entity ("<metric>.seconds", 0 for
    // the other states) and their share of its seconds ("<metric>.percent")
    private static Object cell(final Record record, final String column) {

        final var state = column.endsWith("time.seconds") || column.endsWith("time.percent") ? column.substring(0, column.lastIndexOf('.')) : "";

        if (record.values.get("metric") instanceof String metric && record.values.get("duration") instanceof Long duration && !state.isEmpty()
                && metric.substring(0, Math.max(metric.lastIndexOf('.'), metric.lastIndexOf('~')) + 1).equals(state.substring(0, Math.max(state.lastIndexOf('.'), state.lastIndexOf('~')) + 1))) {

            final var seconds = metric.equals(state) ? duration : 0L;

            return column.endsWith(".percent") ? new Share(seconds, duration) : seconds;
        }

        return record.values.get(column);
    }

    // the values a record is counted under for the result by columns: monitor, group / tag (data source maps), instance type, or a column
    private static List<Map<String, Object>> groupValues(final JsonObject source, final List<String> groups, final Record record, final String instanceType) {

        var result = new ArrayList<Map<String, Object>>();

        result.add(new LinkedHashMap<>());

        for (final var group : groups) {

            final var values = new ArrayList<Object>();

            if (source.getValue(group) instanceof JsonObject members) {

                members.forEach(member -> {

                    if (member.getValue() instanceof JsonArray items && items.stream().anyMatch(item -> String.valueOf(item).equals(record.entity))) {

                        values.add(member.getKey());
                    }
                });

            } else if (value(record, group, instanceType) != null) {

                values.add(value(record, group, instanceType));
            }

            final var next = new ArrayList<Map<String, Object>>();

            for (final var row : result) {

                for (final var value : values) {

                    final var item = new LinkedHashMap<>(row);

                    item.put(group, value);

                    next.add(item);
                }
            }

            result = next;
        }

        return result;
    }

    private static Object value(final Record record, final String field, final String instanceType) {

        if (record.values.containsKey(field)) {

            return record.values.get(field);
        }

        if (field.equals("monitor") || field.equals("object.id")) {

            return record.vertical ? Integer.parseInt(record.entity) : null;
        }

        if (field.equals("event.source")) {

            return record.vertical ? null : record.entity;
        }

        return !instanceType.isEmpty() && field.equals(instanceType) && !record.instance.isEmpty() ? record.instance : null;
    }

    // data filter: {operator, filter, groups: [{operator, filter, conditions: [{operand, operator, value}]}]}
    private static boolean passes(final JsonObject filter, final Function<String, Object> values) {

        final var groups = filter.getJsonArray("groups", new JsonArray());

        if (groups.isEmpty()) {

            return true;
        }

        final var any = "or".equalsIgnoreCase(filter.getString("operator", "and"));

        var result = !any;

        for (var index = 0; index < groups.size(); index++) {

            final var group = groups.getJsonObject(index);

            final var conditions = group.getJsonArray("conditions", new JsonArray());

            final var anyCondition = "or".equalsIgnoreCase(group.getString("operator", "and"));

            var matched = conditions.isEmpty() || !anyCondition;

            for (var position = 0; position < conditions.size(); position++) {

                final var condition = conditions.getJsonObject(position);

                final var met = matches(condition.getString("operator", "="), condition.getValue("value"), values.apply(condition.getString("operand", "").split("\\^")[0]));

                matched = anyCondition ? matched || met : matched && met;
            }

            matched = "exclude".equalsIgnoreCase(group.getString("filter", "include")) != matched;

            result = any ? result || matched : result && matched;
        }

        return "exclude".equalsIgnoreCase(filter.getString("filter", "include")) != result;
    }

    private static boolean matches(final String operator, final Object expected, final Object actual) {

        if (actual == null) {

            return false;
        }

        final var text = String.valueOf(actual).toLowerCase();

        final List<?> items = expected instanceof JsonArray values ? values.getList() : List.of(expected);

        return switch (operator.toLowerCase()) {
            case "=" -> compare(actual, expected) == 0;
            case "!=" -> compare(actual, expected) != 0;
            case ">" -> compare(actual, expected) > 0;
            case ">=" -> compare(actual, expected) >= 0;
            case "<" -> compare(actual, expected) < 0;
            case "<=" -> compare(actual, expected) <= 0;
            case "in" -> items.stream().anyMatch(item -> compare(actual, item) == 0);
            case "not in" -> items.stream().noneMatch(item -> compare(actual, item) == 0);
            case "contain" -> text.contains(String.valueOf(expected).toLowerCase());
            case "not contain" -> !text.contains(String.valueOf(expected).toLowerCase());
            case "start with" -> text.startsWith(String.valueOf(expected).toLowerCase());
            case "end with" -> text.endsWith(String.valueOf(expected).toLowerCase());
            default -> throw new IllegalArgumentException("unsupported filter operator " + operator);
        };
    }

    private static int compare(final Object actual, final Object expected) {

        try {

            return Double.compare(Double.parseDouble(String.valueOf(actual)), Double.parseDouble(String.valueOf(expected)));

        } catch (NumberFormatException exception) {

            return Integer.signum(String.valueOf(actual).compareToIgnoreCase(String.valueOf(expected)));
        }
    }

    private static Object aggregate(final String aggregator, final List<Object> values) {

        if (values.getFirst() instanceof Share) {

            return (float) (100.0 * values.stream().mapToLong(value -> ((Share) value).part).sum() / Math.max(1, values.stream().mapToLong(value -> ((Share) value).whole).sum()));
        }

        if (values.stream().anyMatch(value -> value instanceof String)) {

            return switch (aggregator) {
                case "count" -> (long) values.size();
                case "min" -> values.stream().map(String::valueOf).min(String::compareTo).orElse("");
                case "max" -> values.stream().map(String::valueOf).max(String::compareTo).orElse("");
                default -> String.valueOf(values.getLast());
            };
        }

        final var integral = values.stream().allMatch(value -> value instanceof Long);

        final var numbers = values.stream().mapToDouble(value -> ((Number) value).doubleValue());

        final var result = switch (aggregator) {
            case "count" -> (double) values.size();
            case "sum" -> numbers.sum();
            case "min" -> numbers.min().orElse(0);
            case "max" -> numbers.max().orElse(0);
            case "avg" -> numbers.average().orElse(0);
            case "last", "none" -> ((Number) values.getLast()).doubleValue();
            default -> throw new IllegalArgumentException("unsupported aggregator " + aggregator);
        };

        return aggregator.equals("count") || (integral && !aggregator.equals("avg")) ? (Object) Math.round(result) : (Object) (float) result;
    }

    // "visualization.granularity" ("5 m", "1 h", ...) of a chart, 5 minutes by default
    private static long interval(final JsonObject context) {

        final var tokens = context.getString("visualization.granularity", "5 m").trim().split("\\s+");

        final var unit = tokens.length > 1 ? tokens[1].toLowerCase() : "m";

        final var seconds = unit.startsWith("s") ? 1 : unit.startsWith("h") ? 3600 : unit.startsWith("d") ? 86400 : 60;

        return Math.max(1, Long.parseLong(tokens[0])) * seconds * 1000;
    }

    // sorting ({limit, order}) of the visualization properties, on the first data point
    private static void sort(final JsonObject context, final List<Map<String, Object>> rows, final List<String> columns) {

        for (final var properties : context.getJsonObject("visualization.properties", new JsonObject())) {

            if (properties.getValue() instanceof JsonObject value && value.getValue("sorting") instanceof JsonObject sorting) {

                if (!columns.isEmpty()) {

                    final var column = columns.getFirst();

                    rows.sort((left, right) -> compare(left.getOrDefault(column, Long.MIN_VALUE), right.getOrDefault(column, Long.MIN_VALUE)) * ("asc".equalsIgnoreCase(sorting.getString("order", "desc")) ? 1 : -1));
                }

                if (sorting.getInteger("limit") != null && rows.size() > sorting.getInteger("limit")) {

                    rows.subList(sorting.getInteger("limit"), rows.size()).clear();
                }
            }
        }
    }

    /* ------------------------------------------------------------------ response buffers */

    private static ByteBuffer headers(final int size, final long queryId, final long subQueryId, final int ordinal, final int status) {

        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putLong(0, queryId).putLong(8, subQueryId).put(16, (byte) 100).put(18, (byte) ordinal).put(33, (byte) status).position(34);
    }

    private static byte[] error(final String message, final long queryId, final long subQueryId) {

        final var bytes = message.getBytes(StandardCharsets.UTF_8);

        return headers(38 + bytes.length, queryId, subQueryId, 0, 0).putInt(bytes.length).put(bytes).array();
    }

    // header, error length 0, instance column, prediction index (-1: none), columns: name, data type, value count, values
    private static byte[] pack(final List<Map<String, Object>> rows, final List<String> dataPoints, final String instance, final int ordinal, final long queryId, final long subQueryId) {

        final var columns = new ArrayList<String>();

        rows.forEach(row -> row.keySet().stream().filter(column -> !columns.contains(column)).forEach(columns::add));

        dataPoints.stream().filter(column -> !columns.contains(column)).forEach(columns::add);

        final var output = new ByteArrayOutputStream();

        final var head = headers(38, queryId, subQueryId, ordinal, 1).putInt(0);

        output.writeBytes(head.array());

        output.writeBytes(text(instance, 2));

        output.writeBytes(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(-1).putShort((short) columns.size()).array());

        for (final var column : columns) {

            final var values = rows.stream().map(row -> row.get(column)).toList();

            final var type = values.stream().anyMatch(value -> value instanceof String) ? 0xb0 : values.stream().anyMatch(value -> value instanceof Float) ? 0xa0 : values.stream().anyMatch(value -> value instanceof Long) ? 0x70 : values.stream().allMatch(value -> value == null) ? 0x70 : 0x30;

            output.writeBytes(text(column, 2));

            output.writeBytes(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).putInt(values.size()).array());

            for (final var value : values) {

                output.writeBytes(switch (type) {
                    case 0xb0 -> text(value != null ? String.valueOf(value) : "", 4);
                    case 0xa0 -> ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value != null ? ((Number) value).floatValue() : -Float.MAX_VALUE).array();
                    case 0x70 -> ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value != null ? ((Number) value).longValue() : Long.MIN_VALUE).array();
                    default -> ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value != null ? ((Number) value).intValue() : Integer.MIN_VALUE).array();
                });
            }
        }

        return output.toByteArray();
    }

    private static byte[] text(final String value, final int lengthBytes) {

        final var bytes = value.getBytes(StandardCharsets.UTF_8);

        final var buffer = ByteBuffer.allocate(lengthBytes + bytes.length).order(ByteOrder.LITTLE_ENDIAN);

        return (lengthBytes == 2 ? buffer.putShort((short) bytes.length) : buffer.putInt(bytes.length)).put(bytes).array();
    }
}
