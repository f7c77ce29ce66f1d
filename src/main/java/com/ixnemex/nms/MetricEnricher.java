/*
 * Turns each polled metric event into binary datastore records, derived rates and polling-failure
 * alerts. Events come from an event engine into calculate, which splits the result into correlated
 * lists, per-instance lists and scalar values. Each kind is written through its own path, and the
 * cleaned event is then republished for policy evaluation. Counter readings kept in contexts let
 * successive polls of the same id yield per-second rates, and change notifications prune those
 * readings. Polling errors are kept per monitor for a query endpoint, while a periodic timer
 * drains per-monitor countdowns that hold back repeated email and SMS alerts.
 */
package com.ixnemex.nms;

import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.notification.Notification;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectCacheStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.TagCacheStore;
import com.ixnemex.util.ByteUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * Keeps all of its working state in instance fields, so each deployed instance tracks its own
 * counter history, announced column mappers and polling errors.
 */
public class MetricEnricher extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(MetricEnricher.class, "nms", "Metric Enricher");

    /**
     * Period in seconds of the timer that counts down pollingErrorTrackers; each tick subtracts
     * this same amount, so countdowns shrink in steps of this size.
     */
    private static final int INTERVAL_SECONDS = MotadataConfigUtil.getPollingErrorCleanupTimerSeconds();

    /**
     * Previous counter readings per event id. The inner key is the metric column for scalars, the
     * instance value plus ':' plus the column for instances, or the interface index plus ':' for
     * interface traffic. Each entry holds timestamp and value, or timestamp, sent.bytes,
     * received.bytes and started.time for interfaces. The ':' in instance keys is what lets a
     * DELETE_OBJECT notification drop one object's entries by prefix.
     */
    private final Map<Long, Map<String, Map<String, Long>>> contexts = new HashMap<>();

    /**
     * Scratch builder for mapper strings in updateBuffer; it is cleared before each use, so no
     * text carries over from one column to the next.
     */
    private final StringBuilder builder = new StringBuilder(0);
    /**
     * Scratch builder handed to DatastoreConstants.write for correlated rows, cleared before each
     * row.
     */
    private final StringBuilder cBuilder = new StringBuilder(0);

    private EventEngine eventEngine;
    /**
     * Mapper strings already handed to DatastoreConstants.write for correlated metrics, shared
     * across all correlated rows.
     */
    private Set<String> cMappers;
    /**
     * Mapper strings already announced on column.mapper.update. Membership here stops the same
     * mapper from being published on every poll; the set lives only in memory, so after a restart
     * each mapper is announced once again.
     */
    private Set<String> mappers;

    /**
     * Key under which pollingErrors keeps the timestamp of the first failing poll; the query
     * handler subtracts it from the current time to report duration.
     */
    private static final String FIRST_TRIGGERED = "first.triggered";

    /**
     * Monitor id to remaining seconds before another polling-failure notification may go out.
     * notify sends nothing for an id present here, the periodic timer removes entries that reach
     * zero, and a successful poll removes the entry at once.
     */
    private final Map<Long, Integer> pollingErrorTrackers = new HashMap<>();
    /**
     * Monitor id to its latest polling error, holding event.timestamp, message and
     * first.triggered, plus a duration that is added whenever the errors are queried.
     */
    private final Map<Long, JsonObject> pollingErrors = new HashMap<>();

    /**
     * Column name to alias column name, read from shadow-counters.json; updateBuffer registers a
     * mapper for the alias as well as for the column itself.
     */
    private JsonObject shadowCounters;

    @Override
    public void start(final Promise<Void> promise) throws Exception {
        // Shadow counters and the mapper sets are built before the event engine starts, because
        // calculate and updateBuffer read them for every event.
        this.shadowCounters = new JsonObject();
        this.loadShadowCounters(this.shadowCounters);

        this.mappers = new HashSet<>();
        this.cMappers = new HashSet<>();

        // Events of the configured type are passed to calculate, with the engine persisting its
        // event offset; the start promise is handed to the engine's start.
        eventEngine = new EventEngine().setEventType(this.config().getString("event.type")).setPersistEventOffset(true).setLogger(LOGGER).setEventHandler(event -> calculate(event)).start(vertx, promise);

        // Drops stored counter history when metrics or objects change, so that rates do not
        // compare a fresh poll against readings taken before the change.
        final MessageConsumer<JsonObject> consumer = vertx.eventBus().localConsumer("change.notification", message -> {
            final JsonObject event = message.body();
            switch (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"))) {
                case DISABLE_METRIC:
                case SUSPEND_METRIC:
                case DELETE_METRIC:
                    // The whole history for this id is dropped, so the first poll after the metric
                    // returns yields zero rates and only sets a new baseline.
                    this.contexts.remove(event.getLong("id"));
                    break;
                case DELETE_OBJECT:
                    // A DELETE_OBJECT notification that carries a non-null metric.instances leaves
                    // the history untouched.
                    if (event.containsKey("metric.instances") && event.getValue("metric.instances") != null) {
                        break;
                    }
                    if (event.getJsonArray("objects") != null) {
                        final Long id = event.getLong("id");

                        event.getJsonArray("objects").forEach(object -> {
                            if (this.contexts.containsKey(id)) {
                                // Removes every history key that begins with the object's string
                                // form, which matches instance keys such as 'C:disk~io.rate' for
                                // object C or interface keys such as '3:' for object 3. The
                                // matching keys are collected first and then removed, so the map
                                // is not changed while its key stream is being read.
                                this.contexts.get(id).keySet().stream().filter(key -> key.startsWith(CommonUtil.getString(object))).collect(Collectors.toSet()).forEach(key -> this.contexts.get(id).remove(CommonUtil.getString(key))
                                );
                            }
                        });
                    } else {
                        // Without an objects list, the whole history for the id is removed.
                        this.contexts.remove(event.getLong("id"));
                    }
            }
        });

        consumer.exceptionHandler(LOGGER::error);

        // Answers polling-error queries on an address built from the third dot-separated part of
        // event.type; for example, an event.type of a.b.c listens on polling.error.query.c.
        vertx.eventBus().localConsumer("polling.error.query." + config().getString("event.type").split("\\.")[2], message -> {

            try {
                // Duration is recomputed on each query as now minus first.triggered, so an error
                // first seen at second 1000 and queried at second 1300 reports 300.
                for (final Map.Entry<Long, JsonObject> entry : pollingErrors.entrySet()) {
                    entry.getValue().put("duration", DateTimeUtil.currentSeconds() - entry.getValue().getLong(FIRST_TRIGGERED));
                }

                // The reply maps each monitor id to its error object. If building it fails, an
                // empty object is sent instead, so the caller still gets an answer.
                final JsonObject reply = JsonObject.mapFrom(pollingErrors);

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("Sending reply for polling errors %s", reply.encodePrettily()));
                }

                message.reply(reply);
            } catch (Exception exception) {
                LOGGER.error(exception);

                message.reply(new JsonObject());
            }
        });

        // Counts each tracker down by one interval per tick. With a renotification timer of 300
        // and an interval of 60, the entry passes through 240, 180, 120 and 60, and is removed on
        // the fifth tick; after that the next failing poll can notify again. The iterator is used
        // so that entries can be removed during the walk.
        vertx.setPeriodic(INTERVAL_SECONDS * 1000L, timer -> {
            final Iterator<Map.Entry<Long, Integer>> iterator = pollingErrorTrackers.entrySet().iterator();

            while (iterator.hasNext()) {
                final Map.Entry<Long, Integer> item = iterator.next();
                item.setValue(item.getValue() - INTERVAL_SECONDS);
                if (item.getValue() <= 0) {
                    iterator.remove();
                }
            }
        });

        // In the test environment the trackers are logged at start and can be read back over
        // polling.error.notification.test.
        if (MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test")) {
            LOGGER.info("PollingErrors : " + pollingErrorTrackers);

            vertx.eventBus().localConsumer("polling.error.notification.test", message -> message.reply(JsonObject.mapFrom(pollingErrorTrackers)));
        }
    }

    @Override
    public void stop(final Promise<Void> promise) {
        // Stopping is delegated to the event engine, which receives the stop promise.
        eventEngine.stop(vertx, promise);
    }

    /**
     * Handles one polled event. Only events with a non-null result are enriched and written, but
     * the error-code check further down runs for every event, so a failed poll without a result
     * still reaches notify. Any exception is logged and the rest of that event is dropped.
     */
    private void calculate(final JsonObject event) {
        try {
            // structure is the event's own backing map, so every removal and put below also
            // changes event; this is why event.getJsonObject("result") later sees the already
            // cleaned result.
            final Map<String, Object> structure = event.getMap();

            if (structure != null && CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("metric poll received for enriching: %s", CommonUtil.removeSensitiveFields(structure, false).encodePrettily()));
            }
            if (structure != null && structure.get("result") != null) {

                this.builder.setLength(0);

                // Garbage fields are stripped before anything is written or republished.
                structure.entrySet().removeIf(item -> NMSConstants.GARBAGE_FIELDS.contains(item.getKey()));

                final long id = CommonUtil.getLong(structure.get("id"));

                final Map<String, Object> result = (Map<String, Object>) structure.get("result");

                final AtomicLong uptime = new AtomicLong();

                // For the SNMP interface plugin, the device start time is taken out of the result,
                // falling back to the current second when it is absent. It is later compared with
                // the stored value to detect a restart, and removing it here keeps it from being
                // written as a metric column.
                if (CommonUtil.getString(structure.get("metric.plugin")).equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName())) {
                    uptime.set(CommonUtil.getLong(result.remove("started.time.seconds"), DateTimeUtil.currentSeconds()));

                    result.remove("started.time");
                }

                // Names of list-valued entries that count as correlation output. The list itself
                // is then removed, together with errors and invalid.oids, so none of them are
                // written as metric columns.
                final ArrayList<String> correlationMetricNames = result.containsKey("correlation.metrics") ? (ArrayList<String>) result.get("correlation.metrics") : null;

                // Creates the per-id history map before any rate calculation, because
                // calculateMetricRate and calculateInterfaceMetricRate call contexts.get(id)
                // without a null check.
                if (!this.contexts.containsKey(id)) {
                    this.contexts.put(id, new HashMap<>());
                }

                result.remove("correlation.metrics");
                result.remove("errors");
                result.remove("invalid.oids");

                final Buffer buffer = Buffer.buffer("UTF-8");

                // The header is written first, so the scalar columns that updateBuffer appends
                // follow it.
                this.appendBytes(event, buffer);

                // Scalar records carry a zero length in the slot where instance records put the
                // instance key, and no key bytes follow it.
                buffer.appendIntLE("".length());
                buffer.appendString("");

                final Iterator<Map.Entry<String, Object>> iterator = result.entrySet().iterator();

                final Map<String, Object> correlatedMetrics = new HashMap<>();
                final Map<String, Object> metrics = new HashMap<>();
                final Map<String, Object> instanceMetrics = new HashMap<>();

                // Each result entry is sorted by value type. Lists named in correlation.metrics
                // are correlated, other lists hold one row per instance, and any non-list value is
                // a scalar; for example {cpu: 12, process: [...]} yields one scalar and one
                // instance key.
                while (iterator.hasNext()) {
                    final Map.Entry<String, Object> entry = iterator.next();

                    if (entry.getValue() instanceof List) {
                        if (correlationMetricNames != null && correlationMetricNames.contains(entry.getKey())) {
                            correlatedMetrics.put(entry.getKey(), entry.getValue());
                        } else if (correlationMetricNames != null && correlationMetricNames.contains(entry.getKey())) {
                            // Ignore vertical metric.
                        } else {
                            instanceMetrics.put(entry.getKey(), entry.getValue());
                        }
                    } else {
                        metrics.put(entry.getKey(), entry.getValue());
                    }
                }

                // tags starts from object.tags and is later extended with instance tags in
                // processInstanceMetrics, which appends to this same array.
                structure.put("tags", new JsonArray(structure.get("object.tags") != null ? (ArrayList<String>) structure.get("object.tags") : new ArrayList<>()));

                // Correlated lists go first, then instance lists, then scalars. For the interface
                // and virtual machine plugins, the instance step appends its total count to the
                // shared header buffer and sends it; the scalar step then appends its own columns
                // to that same buffer.
                if (!correlatedMetrics.isEmpty()) {
                    this.processCorrelatedMetrics(correlatedMetrics, structure);
                }

                if (!instanceMetrics.isEmpty()) {
                    this.processInstanceMetrics(instanceMetrics, structure, buffer, result, event, id, uptime);
                }

                if (!metrics.isEmpty()) {
                    this.processScalarMetrics(metrics, buffer, result, event, id);
                }

                // Published after the writes, so policy evaluation sees rates and totals already
                // merged into result; copy.required is set to false.
                vertx.eventBus().publish("metric.policy", new JsonObject(structure).put("copy.required", false));

                if (MotadataConfigUtil.devMode()) {
                    vertx.eventBus().publish("metric.enricher.test", new JsonObject(structure));
                }

                // A non-empty result clears any tracked polling error and any countdown for the
                // monitor. The availability and network service plugins leave those entries in
                // place.
                if (!event.getJsonObject("result").isEmpty()) {
                    if (!event.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.AVAILABILITY.getName()) && !event.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.NETWORK_SERVICE.getName())) {
                        if (!pollingErrorTrackers.isEmpty()) {
                            pollingErrorTrackers.remove(event.getLong("metric.object"));
                        }
                        if (!pollingErrors.isEmpty()) {
                            pollingErrors.remove(event.getLong("metric.object"));
                        }
                    }
                }
            }

            if (event.containsKey("error.code")) {
                // Only the four listed error codes are treated as polling failures.
                if (event.getString("error.code").equalsIgnoreCase("MD004") || event.getString("error.code").equalsIgnoreCase("MD003") || event.getString("error.code").equalsIgnoreCase("MD002") || event.getString("error.code").equalsIgnoreCase("MD047")) {
                    // The first failure records first.triggered, and it is stored only when the
                    // monitor exists in ObjectConfigStore. Later failures only move
                    // event.timestamp, so the reported duration keeps growing from the first one.
                    if (!pollingErrors.containsKey(event.getLong("metric.object"))) {
                        JsonObject object = ObjectConfigStore.getStore().getItem(event.getLong("metric.object"));
                        if (object != null) {
                            pollingErrors.put(event.getLong("metric.object"), new JsonObject().put("event.timestamp", event.getLong("event.timestamp")).put("message", event.getString("message")).put(FIRST_TRIGGERED, event.getLong("event.timestamp")));
                        }
                    } else if (pollingErrors.containsKey(event.getLong("metric.object"))) {
                        pollingErrors.get(event.getLong("metric.object")).put("event.timestamp", event.getLong("event.timestamp"));
                    }

                    // notify runs on every matching failure; its own tracker check decides whether
                    // anything is actually sent.
                    this.notify(event.getLong("metric.object"), event);
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * For each correlated list, writes a compressed JSON snapshot to cache-files named object id,
     * key and current date, so a later poll on the same day overwrites it. Each row is then
     * written as an event-category record marked as a correlated metric. event.source comes from
     * object.ip, or from object.target when object.ip is absent.
     */
    private void processCorrelatedMetrics(Map<String, Object> correlatedMetrics, Map<String, Object> structure) {
        correlatedMetrics.forEach((key, value) -> {
            vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "cache-files" + GlobalConstants.PATH_SEPARATOR + structure.get("object.id") + "-" + key + "-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Buffer.buffer(CodecUtil.compress(new JsonObject().put("result", value).encode().getBytes())));

            ((List<Map<String, Object>>) value).forEach(map -> {
                this.cBuilder.setLength(0);

                DatastoreConstants.write(new JsonObject().mergeIn(new JsonObject(map)).put("correlation.metrics", "yes").put("plugin.id", DatastoreConstants.PluginId.CORRELATED_METRIC.getName()).put("event.timestamp", structure.get("event.timestamp")).put("datastore.category", DatastoreConstants.DatastoreCategory.EVENT.getName()).put("datastore.type", DatastoreConstants.DatastoreType.CORRELATED_METRIC.ordinal()).put("event.source", structure.getOrDefault("object.ip", structure.get("object.target"))).put("object.id", structure.get("object.id")), key, this.cMappers, this.cBuilder);
            });
        });
    }

    /**
     * Writes the scalar columns into the header buffer, replaces raw rate inputs in result with
     * derived values, and sends the finished record.
     */
    private void processScalarMetrics(Map<String, Object> metrics, Buffer buffer, Map<String, Object> result, JsonObject event, long id) {
        final Set<String> invalid = new HashSet<>();
        final JsonObject rates = new JsonObject();

        // Keys ending in '.rate.' already hold a rate and are stored under the key without its
        // last dot, so 'disk.io.rate.' becomes 'disk.io.rate'. Keys ending in '.rate' are raw
        // counters turned into a per-second rate, and status is never written as a column. Every
        // other non-null value goes straight into the buffer.
        metrics.forEach((key, value) -> {
            boolean set = false;

            if (key.endsWith(".rate.")) {
                rates.put(key.substring(0, key.lastIndexOf(".")), CommonUtil.getLong(value));
                invalid.add(key);

                set = true;
            } else if (key.endsWith(".rate")) {
                // For a key of 'bytes.rate', this puts bytes.per.sec and bytes into rates, with
                // the history kept under 'bytes.rate'.
                this.calculateMetricRate(id, key, key, CommonUtil.getLong(value), rates);
                invalid.add(key);

                set = true;
            } else if (key.equalsIgnoreCase("status")) {
                set = true;
            }

            if (!set && value != null) {
                this.updateBuffer(key, CommonUtil.getString(value), event.getInteger("plugin.id"), buffer);
            }
        });

        // Derived values are merged into result and written as columns. The raw keys are then
        // removed, so the republished event carries bytes and bytes.per.sec instead of bytes.rate.
        if (!rates.isEmpty()) {
            result.putAll(rates.getMap());

            rates.getMap().forEach((key, value) -> {
                if (value != null) {
                    this.updateBuffer(key, CommonUtil.getString(value), event.getInteger("plugin.id"), buffer);
                }
            });

            rates.clear();
        }

        if (!invalid.isEmpty()) {
            invalid.forEach(result::remove);

            invalid.clear();
        }

        // The finished record, header plus all columns, goes to the metric datastore writer as raw
        // bytes.
        vertx.eventBus().send("datastore.write." + DatastoreConstants.DatastoreCategory.METRIC.getName(), buffer.getBytes());
    }

    /**
     * Writes one datastore record per row of each instance list, renaming columns into key~column
     * form. Along the way it merges configured interface data, computes interface traffic and
     * counter rates, updates the object and status caches, and collects instance tags into the
     * event.
     */
    private void processInstanceMetrics(Map<String, Object> instanceMetrics, Map<String, Object> structure, Buffer buffer, Map<String, Object> result, JsonObject event, long id, AtomicLong uptime) {
        final long monitor = CommonUtil.getLong(structure.get("metric.object"));

        // rates gathers per-event totals such as total.interfaces and total.vms, which are merged
        // into result at the end.
        final JsonObject rates = new JsonObject();
        final JsonArray tags = (JsonArray) structure.get("tags");

        instanceMetrics.forEach((key, value) -> {
            final List<Map<String, Object>> instances = (List<Map<String, Object>>) value;

            // Filled once per key from the configured objects of this id, indexed by
            // interface.index, and then reused for every row of the list.
            Map<String, JsonObject> interfaces = new HashMap<>();

            // Holds one row's derived values and is cleared after each use, so nothing leaks into
            // the next row.
            final JsonObject rate = new JsonObject();
            final Set<String> invalid = new HashSet<>();

            // Interface and virtual machine plugins get their row count written into the shared
            // header buffer, which is sent right away.
            if (CommonUtil.getString(structure.get("metric.plugin")).equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName())) {
                rates.put("total.interfaces", instances.size());

                this.updateBuffer("total.interfaces", CommonUtil.getString(instances.size()), event.getInteger("plugin.id"), buffer);

                vertx.eventBus().send("datastore.write." + DatastoreConstants.DatastoreCategory.METRIC.getName(), buffer.getBytes());
            } else if (NMSConstants.isVirtualMachineMetric(CommonUtil.getString(structure.get("metric.plugin")))) {
                rates.put("total.vms", instances.size());

                this.updateBuffer("total.vms", CommonUtil.getString(instances.size()), event.getInteger("plugin.id"), buffer);

                vertx.eventBus().send("datastore.write." + DatastoreConstants.DatastoreCategory.METRIC.getName(), buffer.getBytes());
            }

            for (int index = 0; index < instances.size(); index++) {
                final Map<String, Object> context = instances.get(index);
                final Map<String, Object> instance = new HashMap<>();

                final boolean instanceStatusFound = context.containsKey("status");

                // Rows with no value for the key are skipped entirely: no record, no cache update
                // and no tags.
                if (context.get(key) != null) {
                    // one datastore record per instance
                    final Buffer instanceBuffer = Buffer.buffer("UTF-8");

                    this.appendBytes(event, instanceBuffer);

                    // The instance name is the key's value with '~', '^', '@#$', '#@#', '#' and
                    // '@' removed in that order; for example 'eth~0#' becomes 'eth0'.
                    instance.put(key, (CommonUtil.getString(context.get(key)).replace("~", "")).replace("^", "").replace("@#$", "").replace("#@#", "").replace("#", "").replace("@", ""));

                    instance.put(key + "~instance.name", CommonUtil.getString(instance.get(key)));

                    // Every other column is renamed into key~column form. A column that starts
                    // with the key has 'key.' replaced by 'key~', and any other column is simply
                    // prefixed. With key interface, interface.sent.octets becomes
                    // interface~sent.octets and status becomes interface~status.
                    for (Map.Entry<String, Object> entry : context.entrySet()) {
                        if (!key.equalsIgnoreCase(entry.getKey())) {
                            if (entry.getKey().startsWith(key)) {
                                // key.metric.name becomes key~metric.name
                                instance.put(entry.getKey().replace(key + ".", key + "~"), context.get(entry.getKey()));
                            } else {
                                // other columns get the key~ prefix
                                instance.put(key + "~" + entry.getKey(), context.get(entry.getKey()));
                            }
                        }
                    }

                    // special scenario for interface.
                    if (key.equalsIgnoreCase("interface") && !(structure.get("metric.plugin").equals(NMSConstants.MetricPlugin.RUCKUS_WIRELESS.getName()))) {
                        // Configured interfaces are loaded lazily, on the first interface row, and
                        // only when none have been loaded yet for this key.
                        if (interfaces.isEmpty()) {
                            final Map<String, JsonObject> objects = MetricConfigStore.getStore().getObjects(id);

                            if (objects != null) {
                                for (final Map.Entry<String, JsonObject> item : objects.entrySet()) {
                                    if (item.getValue() != null) {
                                        interfaces.put(item.getValue().getString("interface.index"), item.getValue());
                                    }
                                }
                            }
                        }

                        final String interfaceIndex = CommonUtil.getString(context.get("interface"));

                        if (!interfaces.isEmpty()) {
                            // A row whose index matches a configured interface takes that
                            // configuration, minus object.name, status and object.type, into both
                            // context and instance. The name is rebuilt afterwards because the
                            // merged values can replace the key's value in context.
                            if (interfaces.containsKey(interfaceIndex)) {
                                interfaces.get(interfaceIndex).remove("object.name");
                                interfaces.get(interfaceIndex).remove("status");
                                interfaces.get(interfaceIndex).remove("object.type");

                                context.putAll(interfaces.get(interfaceIndex).getMap());

                                for (final Map.Entry<String, Object> entry : interfaces.get(interfaceIndex).getMap().entrySet()) {
                                    if (!key.equalsIgnoreCase(entry.getKey())) {
                                        instance.put(entry.getKey().replace(key + ".", key + "~"), context.get(entry.getKey()));
                                    }
                                }

                                instance.put(key, (CommonUtil.getString(context.get(key)).replace("~", "")).replace("^", "").replace("@#$", "").replace("#@#", "").replace("#", "").replace("@", ""));

                                instance.put(key + "~instance.name", CommonUtil.getString(instance.get(key)));

                                // Only matched interface rows are replaced by the renamed map in
                                // the list; unmatched interface rows stay as they arrived.
                                instances.set(index, instance);
                            }
                        }

                        if (key.equalsIgnoreCase("interface")) {
                            // bit.type present marks an interface whose counters are rated. An
                            // interface with status Up gets computed traffic rates, and any other
                            // status gets all six traffic values set to 0. bit.type and speed are
                            // removed from the row after the column loop.
                            if (instance.get("interface~bit.type") != null) {
                                if (CommonUtil.getString(instance.get(key + "~status")).equalsIgnoreCase("Up")) {
                                    // The history key is the interface index plus ':', so index 7
                                    // is stored under '7:'.
                                    this.calculateInterfaceMetricRate(id, CommonUtil.getString(instance.get("interface~index")) + ":", rate, instance, uptime.get(), CommonUtil.getString(structure.get("object.name")));
                                } else {
                                    // updating metrics with rate as 0.
                                    rate.put("interface~out.traffic.bytes.per.sec", 0).put("interface~out.traffic.utilization.percent", 0).put("interface~in.traffic.bytes.per.sec", 0).put("interface~in.traffic.utilization.percent", 0).put("interface~traffic.bytes.per.sec", 0).put("interface~traffic.utilization.percent", 0);
                                }

                                invalid.add("interface~bit.type");
                                invalid.add("interface~speed.bytes.per.sec");
                            }
                        }
                    } else {
                        instances.set(index, instance);
                    }

                    // Rows whose key is listed in INSTANCE_IP_METRICS update the object cache with
                    // the cleaned instance name.
                    if (NMSConstants.INSTANCE_IP_METRICS.containsKey(key)) {
                        ObjectCacheStore.getStore().update(monitor, context, key, CommonUtil.getString(instance.get(key)));
                    }

                    if (instanceStatusFound) {
                        // The status cache entry is keyed by key~name~pluginId, for example
                        // interface~eth0~12, and holds the row's status with the event timestamp.
                        ObjectStatusCacheStore.getStore().updateItem(monitor, key + "~" + CommonUtil.getString(instance.get(key)) + "~" + structure.get("plugin.id"), CommonUtil.getString(instance.get(key + "~status")), CommonUtil.getLong(structure.get("event.timestamp")));
                    }

                    // Interface rates are merged before the column loop, so they are written
                    // together with the other columns.
                    if (!rate.isEmpty()) {
                        instance.putAll(rate.getMap());

                        rate.clear();
                    }

                    // The key slot holds the key's current context value, as polled or as merged
                    // from configuration, not the cleaned instance name.
                    byte[] bytes = CommonUtil.getString(context.get(key)).getBytes(StandardCharsets.UTF_8);

                    instanceBuffer.appendIntLE(bytes.length);

                    instanceBuffer.appendBytes(bytes);

                    // Columns follow the scalar rules. For key disk with the row {disk: C,
                    // disk.io.rate: 5000}, the column disk~io.rate is rated under the history key
                    // 'C:disk~io.rate' and yields disk~io.per.sec and disk~io.
                    for (final Map.Entry<String, Object> entry : instance.entrySet()) {
                        String metric = entry.getKey();

                        boolean set = false;

                        if (metric.endsWith(".rate.")) {
                            rate.put(metric.substring(0, metric.lastIndexOf(".")), CommonUtil.getLong(instance.get(metric)));
                            invalid.add(metric);

                            set = true;
                        } else if (metric.endsWith(".rate")) {
                            this.calculateMetricRate(id, metric, context.get(key) + ":" + metric, CommonUtil.getLong(instance.get(metric)), rate);
                            invalid.add(metric);

                            set = true;
                        }

                        if (!set && entry.getValue() != null) {
                            this.updateBuffer(metric, CommonUtil.getString(entry.getValue()), event.getInteger("plugin.id"), instanceBuffer);
                        }
                    }

                    // Raw rate inputs and interface inputs are removed only after the loop,
                    // because the loop is iterating over instance.
                    if (!invalid.isEmpty()) {
                        invalid.forEach(instance::remove);

                        invalid.clear();
                    }

                    // Derived rates are added to the row and written after the other columns.
                    if (!rate.isEmpty()) {
                        instance.putAll(rate.getMap());

                        rate.getMap().forEach((k, v) -> {
                            if (v != null) {
                                this.updateBuffer(k, CommonUtil.getString(v), event.getInteger("plugin.id"), instanceBuffer);
                            }
                        });

                        rate.clear();
                    }

                    // merge tags.
                    final JsonArray metadata = TagCacheStore.getStore().getTags(structure.get("object.id") + "\u00a1\u00b0" + key + "\u00a1\u00b0" + context.get(event.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName()) ? "interface.index" : key));

                    // Tags are looked up by object id, key and instance value (interface.index for
                    // the SNMP interface plugin), joined by separator characters. Any tags found
                    // are appended to the event's shared tags array.
                    if (metadata != null && !metadata.isEmpty()) {
                        tags.addAll(metadata);
                    }

                    vertx.eventBus().send("datastore.write." + DatastoreConstants.DatastoreCategory.METRIC.getName(), instanceBuffer.getBytes());
                }
            }
        });

        // Totals are merged into result so the republished event carries them.
        if (!rates.isEmpty()) {
            result.putAll(rates.getMap());
        }

        // Only under the observability license edition is a copy of the event sent to the AIOps
        // metric policy manager.
        if (LicenseUtil.LICENSE_EDITION.get() == LicenseUtil.LicenseEdition.OBSERVABILITY) {
            vertx.eventBus().send("aiops.metric.policy.manager", new JsonObject(structure).put("copy.required", false));
        }
    }

    /**
     * Writes the header that every performance record here starts with. It consists of the event
     * timestamp as an 8-byte little-endian long, the length-prefixed UTF-8 text
     * 'pluginId-metricName', a vertical-format byte, a performance-metric type byte, and the
     * object id as a little-endian int. For plugin id 5 named ping, the name part is the int 6
     * followed by '5-ping'.
     */
    private void appendBytes(final JsonObject event, final Buffer buffer) {
        // Writing at offset 0 overwrites the buffer's initial bytes and grows it to eight, so
        // every later append starts at byte 8.
        buffer.setLongLE(0, event.getLong("event.timestamp"));

        final String plugin = event.getInteger("plugin.id") + "-" + MetricConfigStore.getStore().getMetricName(event.getInteger("plugin.id"));

        final byte[] bytes = plugin.getBytes(StandardCharsets.UTF_8);

        buffer.appendIntLE(bytes.length);

        buffer.appendBytes(bytes);

        buffer.appendByte(DatastoreConstants.DatastoreFormat.VERTICAL.getName().byteValue());

        buffer.appendByte(CommonUtil.getByteValue(DatastoreConstants.DatastoreType.PERFORMANCE_METRIC.ordinal()));

        buffer.appendIntLE(event.getInteger("object.id"));
    }

    /**
     * Appends one column as a category byte, a length-prefixed UTF-8 column name and the value,
     * then makes sure the column's mapper has been announced. status is never written. An
     * exception is logged and ends the handling of this column only.
     */
    private void updateBuffer(String column, String value, int id, Buffer buffer) {
        try {

            if (!column.equalsIgnoreCase("status")) {
                this.builder.setLength(0);

                final byte category;

                // The category is chosen by DatastoreConstants from the column name and the value
                // text.
                category = DatastoreConstants.getDataCategory(true, column, value);

                buffer.appendByte(category);

                byte[] bytes = column.getBytes(StandardCharsets.UTF_8);

                buffer.appendIntLE(bytes.length);
                buffer.appendBytes(bytes);

                // FLOAT values go through ByteUtil.writeDouble, and NUMERIC values are rounded to
                // a little-endian long, so 12.6 becomes 13 and 12.4 becomes 12. Anything else is
                // written as a length-prefixed UTF-8 string.
                if (category == DatastoreConstants.DataCategory.FLOAT.getName()) {
                    ByteUtil.writeDouble(buffer, CommonUtil.getDouble(value));
                } else if (category == DatastoreConstants.DataCategory.NUMERIC.getName()) {
                    buffer.appendLongLE(Math.round(CommonUtil.getDouble(value)));
                } else {
                    bytes = value.getBytes(StandardCharsets.UTF_8);

                    buffer.appendIntLE(bytes.length);

                    buffer.appendBytes(bytes);
                }

                // The mapper text joins category, plugin id, column and 'no' with a separator
                // character. The same column seen under another category or plugin yields a
                // different mapper and is announced separately.
                this.builder.append(category).append("\u00a7").append(id)
                        .append("\u00a7").append(column)
                        .append("\u00a7")
                        .append("no");

                if (!this.mappers.contains(this.builder.toString())) {
                    this.mappers.add(this.builder.toString());

                    vertx.eventBus().publish("column.mapper.update", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name()).put("mapper", this.builder.toString()));
                }

                // A column with a shadow counter also registers a mapper under its alias, with the
                // same category and plugin id. Only the mapper is added; the value is written
                // once, under the real column.
                if (this.shadowCounters.containsKey(column)) {
                    this.builder.setLength(0);

                    this.builder.append(category).append("\u00a7").append(id)
                            .append("\u00a7")
                            .append(this.shadowCounters.getString(column))
                            .append("\u00a7")
                            .append("no");

                    if (!this.mappers.contains(this.builder.toString())) {
                        this.mappers.add(this.builder.toString());

                        vertx.eventBus().publish("column.mapper.update", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name()).put("mapper", this.builder.toString()));
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Puts the raw value under the column minus its last dot-segment, and puts column.per.sec as
     * the increase per elapsed second since the previous reading under key. The rate stays 0 on
     * the first reading, when the value did not rise, or when no whole second has passed. The new
     * reading always becomes the baseline.
     */
    private void calculateMetricRate(final long id, String column, final String key, final long value, final JsonObject rate) {

        final long timestamp = DateTimeUtil.currentSeconds();

        // strip the trailing ".rate" suffix
        column = column.substring(0, column.lastIndexOf('.'));

        final Map<String, Long> context;

        rate.put(column + ".per.sec", 0);

        if (this.contexts.get(id).containsKey(key)) {
            // previous poll exists.
            context = this.contexts.get(id).get(key);

            final Long previous = context.get("value");

            // A previous reading of 1000 at second 100 and a current reading of 1600 at second 160
            // give a delta of 600 over 60 seconds, so 10.0. A drop from 1000 to 200 keeps the rate
            // at 0 and makes 200 the next baseline.
            if (value > previous) {
                final long delta = value - previous;

                final Long time = context.get("timestamp");

                final long elapsed = timestamp - time; // diff in sec

                if (elapsed > 0) {
                    rate.put(column + ".per.sec", CommonUtil.getFloat((float) delta / elapsed));
                }
            }
        } else {
            // init.
            context = new HashMap<>();

            this.contexts.get(id).put(key, context);
        }

        context.put("timestamp", timestamp);
        context.put("value", value);

        rate.put(column, value);
    }

    /**
     * Derives in and out bytes per second and utilization for one interface from its sent and
     * received octets, using the history under the index key. The first reading only stores a
     * baseline. Errors are logged, and the rates written so far stay in rate.
     */
    private void calculateInterfaceMetricRate(final long id, final String key, final JsonObject rate, final Map<String, Object> instance, final long uptime, final String deviceName) {
        try {
            Map<String, Long> context;

            final long timestamp = DateTimeUtil.currentSeconds();

            long out = CommonUtil.getLong(instance.get("interface~sent.octets"));

            long in = CommonUtil.getLong(instance.get("interface~received.octets"));

            if (this.contexts.get(id).get(key) != null) {
                context = this.contexts.get(id).get(key);

                // uptime is the started.time.seconds value reported with this poll. A value below
                // the stored one skips the rates for this poll, and the baseline is still replaced
                // below.
                final Long started = context.get("started.time");
                // device is not restarted.
                if (uptime >= started) {
                    final Long oPrevious = context.get("sent.bytes"); // out octets
                    final Long iPrevious = context.get("received.bytes"); // in octets
                    final Long time = context.get("timestamp"); // previous sec
                    // bit.type 0 marks 32-bit counters, the only type for which a drop is treated
                    // as a wraparound; for other types a drop yields no rate for that direction.
                    final int type = CommonUtil.getInteger(instance.get("interface~bit.type"));
                    final long diff = timestamp - time;
                    final float speed = CommonUtil.getFloat(instance.get("interface~speed.bytes.per.sec"));
                    if (out > oPrevious) {
                        this.calculateInterfaceBandwidth(out, oPrevious, diff, rate, "interface~out.traffic.bytes.per.sec", speed);
                    }
                    // rollover for 32bit
                    else if (type == 0) {
                        if (CommonUtil.traceEnabled()) {
                            LOGGER.trace(String.format("interface metric has been rolled over for interface %s of object %s", instance.get("interface"), deviceName));
                        }
                        // A 32-bit counter that went from 4294967000 to 500 becomes 4294967795
                        // after adding 4294967295, giving an increase of 795 octets. The adjusted
                        // value is what gets stored, so the next raw reading again looks like a
                        // drop and is adjusted the same way.
                        out = out + 4294967295L;
                        if (out > oPrevious) {
                            this.calculateInterfaceBandwidth(out, oPrevious, diff, rate, "interface~out.traffic.bytes.per.sec", speed);
                        }
                    }
                    if (in > iPrevious) {
                        this.calculateInterfaceBandwidth(in, iPrevious, diff, rate, "interface~in.traffic.bytes.per.sec", speed);
                    }
                    // rollover for 32bit
                    else if (type == 0) {
                        if (CommonUtil.traceEnabled()) {
                            LOGGER.trace(String.format("interface metric has been rolled over for interface %s of object %s", instance.get("interface"), deviceName));
                        }
                        in = in + 4294967295L;
                        if (in > iPrevious) {
                            this.calculateInterfaceBandwidth(in, iPrevious, diff, rate, "interface~in.traffic.bytes.per.sec", speed);
                        }
                    }

                    // SUM in + out traffic metric.
                    rate.put("interface~traffic.bytes.per.sec", CommonUtil.getFloat(rate.getValue("interface~in.traffic.bytes.per.sec")) + CommonUtil.getFloat(rate.getValue("interface~out.traffic.bytes.per.sec")));
                    // average of in & out traffic utilization metric.
                    rate.put("interface~traffic.utilization.percent", CommonUtil.getFloat((CommonUtil.getFloat(rate.getValue("interface~out.traffic.utilization.percent")) + CommonUtil.getFloat(rate.getValue("interface~in.traffic.utilization.percent"))) / 2.0F));
                } else {
                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("device was rebooted hence discarding the first poll of object %s", deviceName));
                    }
                }
            } else {
                context = new HashMap<>();

                this.contexts.get(id).put(key, context);
            }

            // The baseline is always refreshed, including on the first poll and after a detected
            // restart.
            context.put("timestamp", timestamp);

            context.put("sent.bytes", out);
            context.put("received.bytes", in);
            context.put("started.time", uptime);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * diff is zero when two polls fall in the same second, and then nothing is written for this
     * direction. An out counter going from 1,000,000 to 1,600,000 over 60 seconds gives 10000
     * bytes per second.
     */
    private void calculateInterfaceBandwidth(long value, long previous, float diff, JsonObject rate, String column, float deviceIfSpeed) {
        if (diff > 0) {
            float throughput = CommonUtil.getFloat((value - previous) / diff);
            if (column.equalsIgnoreCase("interface~out.traffic.bytes.per.sec")) {
                rate.put("interface~out.traffic.bytes.per.sec", throughput);
                rate.put("interface~out.traffic.utilization.percent", calculateInterfaceUtilization(throughput, deviceIfSpeed));
            } else {
                rate.put("interface~in.traffic.bytes.per.sec", throughput);
                rate.put("interface~in.traffic.utilization.percent", calculateInterfaceUtilization(throughput, deviceIfSpeed));
            }
        }
    }

    /**
     * Utilization is throughput times 100 divided by speed, capped at 100, and 0 when there was no
     * traffic. 250 bytes per second on a speed of 1000 gives 25, and 2000 gives 100. A speed of 0
     * with traffic divides to float infinity, which the cap turns into 100.
     */
    private float calculateInterfaceUtilization(float throughput, float speed) {
        float utilization = 0;
        if (throughput > 0) {
            utilization = (throughput * 100) / speed;
            if (utilization > 100) {
                utilization = 100;
            }
        }
        return CommonUtil.getFloat(utilization);
    }

    /**
     * Sends the polling-failure email and SMS for a monitor unless a countdown for it is still
     * running. Recipients are used only when the object's polling-failed notification status is
     * yes. A positive renotification timer starts a countdown that blocks further alerts until the
     * periodic timer drains it; without one, every failing poll alerts again.
     */
    private void notify(long id, JsonObject event) {
        if (!this.pollingErrorTrackers.containsKey(id)) {
            final Set<String> sms = new HashSet<>();
            final Set<String> emails = new HashSet<>();
            final JsonObject object = ObjectConfigStore.getStore().getItem(id);
            if (object != null && object.containsKey("object.monitor.polling.failed.notification.status") && object.getString("object.monitor.polling.failed.notification.status").equalsIgnoreCase("yes")) {
                if (object.getValue("object.sms.notification.recipients") != null && !object.getJsonArray("object.sms.notification.recipients").isEmpty()) {
                    sms.addAll(object.getJsonArray("object.sms.notification.recipients").getList());
                }
                if (object.getValue("object.email.notification.recipients") != null && !object.getJsonArray("object.email.notification.recipients").isEmpty()) {
                    emails.addAll(object.getJsonArray("object.email.notification.recipients").getList());
                }
                if (object.containsKey("object.monitor.polling.failed.renotification.timer.seconds") && object.getInteger("object.monitor.polling.failed.renotification.timer.seconds") > 0) {
                    if (CommonUtil.debugEnabled()) {
                        LOGGER.debug("Polling error found for monitor : " + id);
                    }
                    this.pollingErrorTrackers.put(id, object.getInteger("object.monitor.polling.failed.renotification.timer.seconds"));
                }
            }
            // Each group id in the event is turned into its hierarchy text, and the results are
            // joined with commas for the template.
            if (!emails.isEmpty()) {
                final JsonArray group = new JsonArray();
                final StringBuilder builder = new StringBuilder();

                event.getJsonArray("object.groups").forEach(item -> {
                    builder.setLength(0);
                    CommonUtil.normalizeGroupHierarchy(GroupConfigStore.getStore().getItem(CommonUtil.getLong(item)), builder, null);
                    group.add(builder.toString());
                });
                // The subject uses object.ip, or object.target when it is absent. The HTML body
                // has its ${...} placeholders filled from the event merged with a critical
                // severity, the joined groups and the event timestamp converted from seconds to
                // milliseconds. The critical icon is attached inline together with the standard
                // icons.
                Notification.sendEmail(new JsonObject().put(".reply", "yes").put("notification.type", Notification.NotificationType.EMAIL.getName()).put("email.notification.attachment.disposition.type", "inline").put("email.notification.attachment.type", "image/png").put("email.notification.attachments", new JsonArray().add(GlobalConstants.Severity.CRITICAL.name().toLowerCase() + ".png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS)).put("email.notification.subject", event.getString("object.ip", event.getString("object.target")) + "- Monitor Polling Failed").put("email.notification.recipients", new ArrayList<>(emails)).put("email.notification.content", new StringSubstitutor(new JsonObject().mergeIn(event).put("severity", GlobalConstants.Severity.CRITICAL.name().toLowerCase()).put("object.groups", StringUtils.join(group, ",")).put("timestamp", DateTimeUtil.timestamp(event.getLong("event.timestamp") * 1000L)).getMap()).replace("<!doctype html><html><head><meta charset=\"utf-8\"><title>Executed \u2013 (Monitor Polling Failed Notification)</title></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\"border-collapse:collapse;font-family:Arial,Helvetica,sans-serif;background:#f3f6f8\"><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"40\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" width=\"650\" valign=\"top\" align=\"center\"><a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px;height:25px\" src=\"cid:${logo}\" alt=\"netwatch\"></a></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" valign=\"top\" align=\"center\"><table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\"padding:0 24px;border-top:4px solid #f04e3e;background:#fff\"><tbody><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><img width=\"36\" height=\"36\" style=\"width:36px;height:36px\" src=\"cid:${severity}.png\" alt=\"clear\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"10\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><h1 style=\"font-size:16px;color:#364658;font-family:Arial,Helvetica,sans-serif;margin:0;padding:0 0 5px\">${object.name} \u2013 (Polling Failed)</h1><p style=\"color:#9ba3ab;font-size:12px;text-align:center;margin:0;padding:3px 0 0 0;font-weight:700\">${timestamp}</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\" valign=\"top\"><td width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:10px;line-height:14px;margin:0;padding:0 0 5px\">Object Name</p><p style=\"color:#364658;font-size:10px;font-weight:700;line-height:14px;margin:0;padding:0\">${object.name}</p></td><td width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:10px;line-height:14px;margin:0;padding:0 0 5px\">IP / Host</p><p style=\"color:#364658;font-size:10px;font-weight:700;line-height:14px;margin:0;padding:0\">${object.target}</p></td><td width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:10px;line-height:14px;margin:0;padding:0 0 5px\">Group</p><p style=\"color:#364658;font-size:10px;font-weight:700;line-height:14px;margin:0;padding:0\">${object.groups}</p></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:10px;line-height:14px;margin:0;padding:0 0 5px\">Message</p><p style=\"color:#364658;font-size:10px;font-weight:700;line-height:14px;margin:0;padding:0\">${message}</p></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><p style=\"color:#364658;font-size:10px;line-height:14px;text-align:center;margin:0;padding:0 0 5px\"><strong>Disclaimer:</strong>This is an automated message generated by Netwatch.Please do not reply to this email.<br>For any queries, reach out to your System Admin</p></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr></tbody></table></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr align=\"center\" ; style=\"margin:0;padding:0;text-align:center\"><td style=\"margin:0;padding:0\"><p style=\"font-size:10px;margin:0;padding:0;color:#7b8fa5\">For more details, visit<a style=\"color:#009ddc;text-decoration:none\" href=\"https://www.netwatch.example/\" target=\"_blank\">www.netwatch.example</a></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr><td><a href=\"https://social.netwatch.example/facebook\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:fb.png\" alt=\"Facebook\"></a></td><td><a href=\"https://social.netwatch.example/twitter\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:twitter.png\" alt=\"Twitter\"></a></td><td><a href=\"https://social.netwatch.example/linkedin\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"></a></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr></table></body></html>").getBytes(StandardCharsets.UTF_8)));
            }
            if (!sms.isEmpty()) {
                // The SMS names the object from ObjectConfigStore and carries the event's message.
                Notification.sendSMS(String.format("Failed to poll %s, reason: %s", ObjectConfigStore.getStore().getObjectName(id), event.getString("message")), new JsonArray(new ArrayList<>(sms)));
            }
        }
    }

    /**
     * Reads db-files/shadow-counters.json under the current directory into the given object, which
     * maps column names to alias names. A missing file is created empty, and an empty file adds no
     * shadow counters. Read or parse errors are logged, and the object keeps whatever it held
     * before.
     */
    private void loadShadowCounters(final JsonObject shadowCounters) {
        try {
            final File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "shadow-counters.json");
            if (file.exists()) {
                final Buffer buffer = vertx.fileSystem().readFileBlocking(file.getPath());
                if (buffer != null && buffer.getBytes().length > 0) {
                    shadowCounters.mergeIn(new JsonObject(buffer));

                    LOGGER.info("shadow-counters.json is Loaded...");
                }
            } else {
                vertx.fileSystem().createFileBlocking(file.getPath());
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }
}
