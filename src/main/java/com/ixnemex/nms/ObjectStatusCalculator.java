/*
 * Tracks how long each monitored object, and each of its metric instances, has held its current
 * status, and turns that into datastore records. A 10-second timer adds elapsed seconds to
 * per-entity counters in the durations JSON. It also writes availability records built from
 * ObjectStatusCacheStore at set intervals and saves the counters, compressed, to a config file.
 * Status-change messages on "object.status.update" write a flap-history event carrying the
 * accumulated seconds and reset that counter. Change notifications prune deleted objects or
 * instances and forward the saved files to HA observers, while "object.status.duration.query"
 * reads the counters back.
 */
package com.ixnemex.nms;

import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The event-bus handlers and the timer all share the fields below, so the scratch builder must be
 * emptied after each use.
 */
public class ObjectStatusCalculator extends AbstractVerticle {
    private static final Logger LOGGER;
    /**
     * Suffixes added to availability metric names when registering column mappers; the static
     * block sets them to seconds and percent.
     */
    private static final JsonArray AVAILABILITY_METRICS;
    /**
     * Countdown lengths in seconds, read from configuration. The timer lowers each by 10 per tick
     * and acts once it reaches zero or less.
     */
    private static final int STATUS_FLAP_FLUSH_TIMER_SECONDS;
    private static final int INSTANCE_STATUS_FLUSH_TIMER_SECONDS;
    private static final int OBJECT_STATUS_FLUSH_TIMER_SECONDS;

    /**
     * Shared scratch buffer for column-mapper strings. updateScalarBatch clears it on entry and
     * processFlap clears it after each mapper, because leftover text would corrupt the next mapper
     * key.
     */
    private final StringBuilder builder = new StringBuilder(0);
    /**
     * Maps an entity id (as a string) to an object of per-key seconds: one object-level key plus
     * one key per instance, in the form prefix~instance~pluginId. It is loaded from and saved to
     * the status-flap-durations file.
     */
    private final JsonObject durations = new JsonObject();

    /**
     * Set when a deleted object is dropped from durations, so the next flap flush rewrites the
     * file even if durations is now empty.
     */
    private final AtomicBoolean updated = new AtomicBoolean();

    /**
     * Set after each file save and cleared when an UPDATE_CACHE notification forwards the file to
     * HA observers, so each save is forwarded at most once.
     */
    private boolean dirty = false;
    /**
     * Column-mapper strings already published on column.mapper.update; a string is published only
     * the first time this instance sees it.
     */
    private Set<String> mappers;

    /**
     * Registers the handlers, restores counters from disk, starts the 10-second timer and
     * completes the promise; an exception during setup fails the promise instead.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception {
        try {
            vertx.eventBus().localConsumer("object.status.update", message -> processFlap((JsonObject) message.body())).exceptionHandler(throwable -> LOGGER.error(throwable));

            vertx.eventBus().localConsumer("object.status.duration.query", message -> message.reply(fetch((JsonObject) message.body()))).exceptionHandler(throwable -> LOGGER.error(throwable));

            mappers = new HashSet<>();

            // Countdowns start at their full lengths, so the first flush of each kind happens one
            // full period after deployment, not at startup.
            var flapFlushSeconds = new AtomicInteger(STATUS_FLAP_FLUSH_TIMER_SECONDS);

            var objectFlushSeconds = new AtomicInteger(OBJECT_STATUS_FLUSH_TIMER_SECONDS);

            var instanceFlushSeconds = new AtomicInteger(INSTANCE_STATUS_FLUSH_TIMER_SECONDS);

            // The file is read once here and rewritten later by the timer and by stop. If it is
            // absent it is created empty, so later blocking writes and HA reads find it.
            var file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "status-flap-durations");

            if (file.exists()) {
                var buffer = vertx.fileSystem().readFileBlocking(file.getPath());

                // An empty file, such as a freshly created one, is skipped, leaving durations
                // empty instead of failing to parse.
                if (buffer != null && buffer.getBytes().length > 0) {
                    // Stored bytes are decoded with CodecUtil.toBytes before being parsed as JSON
                    // (saves use CodecUtil.compress), then merged into the still-empty durations.
                    durations.mergeIn(new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))));

                    LOGGER.info(String.format("%s loaded from the backup file...", "status-flap-durations"));
                }
            } else {

                vertx.fileSystem().createFileBlocking(file.getPath());
            }

            // every 10 seconds: accumulate durations and flush status metrics when the respective timers expire
            vertx.setPeriodic(10000L, timer -> {

                try {

                    // Each tick removes 10 seconds from every countdown. With a configured 60, the
                    // object flush fires on the sixth tick; with 25 it fires on the third tick at
                    // -5, because the checks use <= 0.
                    flapFlushSeconds.set(flapFlushSeconds.get() - 10);
                    objectFlushSeconds.set(objectFlushSeconds.get() - 10);
                    instanceFlushSeconds.set(instanceFlushSeconds.get() - 10);

                    // One timestamp is taken per tick, so every record written in the same pass
                    // shares it.
                    var timestamp = DateTimeUtil.currentSeconds();

                    // Walks every object with a cached status; the entry value is the object's
                    // status string, used for the metric name and the status column.
                    for (var item : ObjectStatusCacheStore.getStore().getItems().entrySet()) {

                        var data = ObjectConfigStore.getStore().getItem(item.getKey(), false);

                        // Cached statuses of objects missing from the config store are skipped, so
                        // their counters neither grow nor get written.
                        if (data != null) {

                            var entityId = CommonUtil.getString(item.getKey());

                            var objectId = data.getInteger("object.id");

                            if (!durations.containsKey(entityId)) {
                                // Creates the entity's counter object with the object-level key at
                                // 0, so the increment below reads a number instead of null.
                                durations.getMap().computeIfAbsent(entityId, value -> new JsonObject().put("", 0));
                            }

                            // Each tick credits 10 seconds to the object's current status; a
                            // counter of 350 means 35 ticks since the last flap reset.
                            durations.getJsonObject(entityId).put("", durations.getJsonObject(entityId).getInteger("") + 10);

                            // The countdown was already lowered for this tick, so all objects
                            // flush in the same pass; it is reset only after the loop ends.
                            if (objectFlushSeconds.get() <= 0) {

                                // Record layout: 8-byte little-endian timestamp, plugin name
                                // block, format and type bytes, object id, instance name block,
                                // then one typed column per updateScalarBatch call.
                                var buffer = Buffer.buffer();

                                appendBytes(buffer, timestamp, 0, objectId);

                                // Object-level records carry a length-prefixed instance name taken
                                // from a constant, which keeps the same layout as instance
                                // records.
                                buffer.appendIntLE("".length());

                                buffer.appendString("");

                                // The metric name is the lowercased entity name, a dot, the
                                // lowercased status and "time". With expression and showInMetric
                                // both set, this value also names the .seconds and .percent mapper
                                // columns for plugin 0.
                                updateScalarBatch("metric", APIConstants.Entity.OBJECT.getName().toLowerCase() + "." + item.getValue().toLowerCase() + "time", 0, buffer, true, true);

                                updateScalarBatch("status", item.getValue().toUpperCase(), 0, buffer, false, false);

                                updateScalarBatch("reason", ObjectStatusCacheStore.getStore().getItemByReason(data.getLong("id"), ""), 0, buffer, false, false);

                                // The duration column holds the flush period, not the accumulated
                                // counter, so each record stands for one period spent in the given
                                // status.
                                updateScalarBatch("duration", CommonUtil.getString(OBJECT_STATUS_FLUSH_TIMER_SECONDS), 0, buffer, false, false);

                                vertx.eventBus().send("datastore.write." + DatastoreConstants.DatastoreCategory.AVAILABILITY.getName(), buffer.getBytes());
                            }

                            // Instance statuses of this object, keyed prefix~instance~pluginId.
                            // When null, only the object counter advances.
                            var instances = ObjectStatusCacheStore.getStore().getInstanceItems(item.getKey(), false);

                            if (instances != null) {

                                for (var status : instances.entrySet()) {

                                    if (!durations.getJsonObject(entityId).containsKey(status.getKey())) {
                                        // Same lazy creation as the object counter, once per
                                        // instance key, starting at 0.
                                        durations.getJsonObject(entityId).getMap().computeIfAbsent(status.getKey(), value -> 0);
                                    }

                                    durations.getJsonObject(entityId).put(status.getKey(), durations.getJsonObject(entityId).getInteger(status.getKey()) + 10);

                                    if (instanceFlushSeconds.get() <= 0) {

                                        var buffer = Buffer.buffer();

                                        // For the key "ping~eth0~12", tokens[0] "ping" prefixes
                                        // the metric and tokens[1] "eth0" is the instance name
                                        // written to the record. tokens[2] parses to plugin id 12,
                                        // used for the plugin block and the mappers.
                                        var tokens = status.getKey().split("~");

                                        appendBytes(buffer, timestamp, CommonUtil.getInteger(tokens[2]), objectId);

                                        buffer.appendIntLE(tokens[1].length());

                                        buffer.appendString(tokens[1]);

                                        // With status "Down" the metric becomes "ping~downtime",
                                        // and its mapper columns are "ping~downtime.seconds" and
                                        // "ping~downtime.percent" under plugin 12.
                                        updateScalarBatch("metric", tokens[0] + "~" + status.getValue().toLowerCase() + "time", CommonUtil.getInteger(tokens[2]), buffer, true, true);

                                        updateScalarBatch("status", status.getValue().toUpperCase(), CommonUtil.getInteger(tokens[2]), buffer, false, false);

                                        updateScalarBatch("reason", ObjectStatusCacheStore.getStore().getItemByReason(data.getLong("id"), status.getKey()), CommonUtil.getInteger(tokens[2]), buffer, false, false);

                                        updateScalarBatch("duration", CommonUtil.getString(INSTANCE_STATUS_FLUSH_TIMER_SECONDS), CommonUtil.getInteger(tokens[2]), buffer, false, false);

                                        vertx.eventBus().send("datastore.write." + DatastoreConstants.DatastoreCategory.AVAILABILITY.getName(), buffer.getBytes());
                                    }
                                }
                            }
                        }
                    }

                    // Counters are saved after the loop, so the file holds this tick's increments.
                    if (flapFlushSeconds.get() <= 0) {

                        // Saves when counters exist, or after a deletion emptied them, so a
                        // removed object does not come back from the file on the next start.
                        if (!durations.isEmpty() || updated.get()) {

                            vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "status-flap-durations", Buffer.buffer(CodecUtil.compress(new JsonObject().mergeIn(durations).encode().getBytes())));

                            // Marks the file for forwarding on the next UPDATE_CACHE notification.
                            dirty = true;
                        }

                        // Cleared on every flap flush, even when nothing was written.
                        updated.set(false);

                        flapFlushSeconds.set(STATUS_FLAP_FLUSH_TIMER_SECONDS);
                    }

                    // Resets happen after the loop, so every object and instance in this tick saw
                    // the expired countdown.
                    if (objectFlushSeconds.get() <= 0) {

                        objectFlushSeconds.set(OBJECT_STATUS_FLUSH_TIMER_SECONDS);
                    }

                    if (instanceFlushSeconds.get() <= 0) {

                        instanceFlushSeconds.set(INSTANCE_STATUS_FLUSH_TIMER_SECONDS);
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }

            });

            // Handles object deletions and cache-sync requests; other notification types pass
            // through with no effect. Enum valueOf throws on an unknown type name.
            vertx.eventBus().localConsumer("change.notification", message -> {

                var notification = (JsonObject) message.body();

                if (EventBusConstants.ChangeNotificationType.valueOf(notification.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.DELETE_OBJECT) {

                    var id = notification.getLong("id");

                    // The object's instance-status map from the cache store, taken before any
                    // removal and used only for partial deletes.
                    var objects = ObjectStatusCacheStore.getStore().getInstanceItems().get(id);

                    // No instance list means the whole object is gone, so its cached statuses and
                    // all its counters are dropped together.
                    if (notification.getJsonArray("metric.instances") == null || notification.getJsonArray("metric.instances").isEmpty()) {

                        ObjectStatusCacheStore.getStore().deleteItem(id);

                        durations.remove(CommonUtil.getString(id));

                        // Forces the next flap flush to rewrite the file even if no counters
                        // remain.
                        updated.set(true);
                    } else {

                        // Partial delete: only cached instances whose name appears in the
                        // notification list are removed.
                        if (objects != null && !objects.isEmpty()) {

                            var instances = notification.getJsonArray("metric.instances");

                            var iterator = objects.entrySet().iterator();

                            // Removing through the iterator lets the loop edit the cache map while
                            // walking it. Each matched name is also taken out of the list, so the
                            // loop ends early once every listed name is matched, and each listed
                            // occurrence matches at most one entry.
                            while (iterator.hasNext() && !instances.isEmpty()) {

                                var next = iterator.next();

                                // Listed names are compared with the middle token of the key; for
                                // "ping~eth0~12" the listed name must be "eth0".
                                if (!next.getKey().equalsIgnoreCase("") && instances.contains(next.getKey().split("~")[1])) {
                                    iterator.remove();

                                    instances.remove(next.getKey().split("~")[1]);

                                    // Drops the matching counter, so it neither accumulates nor
                                    // gets saved again.
                                    durations.getJsonObject(CommonUtil.getString(id)).remove(next.getKey());
                                }
                            }
                        }
                    }
                } else if (EventBusConstants.ChangeNotificationType.valueOf(notification.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.UPDATE_CACHE) {

                    // Forwards the counter file only when a save happened since the last forward.
                    if (dirty) {
                        dirty = false;

                        HAConstants.notifyObserver(new JsonObject().put("cache.name", "status-flap-durations").put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "status-flap-durations")));
                    }

                    // The status cache keeps its own dirty flag; its file is forwarded the same
                    // way, with the flag cleared first.
                    if (ObjectStatusCacheStore.getStore().dirty()) {

                        ObjectStatusCacheStore.getStore().setDirty(false);

                        HAConstants.notifyObserver(new JsonObject().put("cache.name", "status-flaps").put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "status-flaps")));
                    }
                }
            }).exceptionHandler(throwable -> LOGGER.error(throwable));

            promise.complete();
        } catch (Exception exception) {
            promise.fail(exception.getCause());

            LOGGER.error(exception);
        }
    }

    /**
     * Answers duration queries with a map from each requested entity id to its counter object. An
     * id without counters maps to null, and an empty durations store yields an empty result.
     * Errors are logged and whatever was gathered so far is returned.
     */
    private JsonObject fetch(JsonObject context) {

        var result = new JsonObject();
        try {
            var entities = context.getJsonArray("entities");

            if (!durations.isEmpty()) {
                for (int index = 0; index < entities.size(); index++) {
                    result.put(CommonUtil.getString(entities.getLong(index)), durations.getJsonObject(CommonUtil.getString(entities.getLong(index))));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return result;
    }

    /**
     * Handles one status change. If the entity has a counter for the given instance key, it writes
     * a flap-history event with the seconds spent in the previous status, resets that counter to 0
     * and makes sure the duration and flap-history columns are registered. Changes for unknown
     * objects, or for counters the timer has not created yet, are ignored.
     */
    private void processFlap(JsonObject context) {

        try {

            var data = ObjectConfigStore.getStore().getItem(context.getLong("id"));

            if (data != null) {

                var objectId = data.getInteger("object.id");

                var instance = context.getString("instance.name");

                var entityId = CommonUtil.getString(context.getLong("id"));

                var buffer = Buffer.buffer();

                // Object-level changes take this branch; instance changes carry a
                // prefix~instance~pluginId name.
                if (CommonUtil.getString(context.getValue("instance.name")).equalsIgnoreCase("")) {

                    if (durations.containsKey(entityId) && durations.getJsonObject(entityId).containsKey(instance)) {

                        // Flap events use the three-argument header with plugin 0 and the
                        // timestamp of the previous flap. There is no object id in the header; it
                        // is written as a numeric column instead.
                        appendBytes(buffer, context.getLong("previous.flap.timestamp"), 0);

                        updateScalarBatch("object.id", CommonUtil.getString(objectId), 0, buffer, false, false);

                        updateScalarBatch("instance", "", 0, buffer, false, false);

                        updateScalarBatch("status.flap.history", context.getString("previous.flap.status").toUpperCase(), 0, buffer, false, false);

                        updateScalarBatch("reason", ObjectStatusCacheStore.getStore().getItemByReason(data.getLong("id"), ""), 0, buffer, false, false);

                        // The accumulated counter becomes the event's duration, so a counter of
                        // 120 records 120 seconds in the previous status.
                        updateScalarBatch("duration", CommonUtil.getString(durations.getJsonObject(entityId).getInteger(instance)), 0, buffer, false, false);

                        vertx.eventBus().send("datastore.write." + DatastoreConstants.DatastoreCategory.EVENT.getName(), buffer.getBytes());

                        // Reset so the new status starts counting from zero on the next tick.
                        durations.getJsonObject(entityId).put(instance, 0);

                        // Mapper string fields are joined by the section sign: category, plugin
                        // id, column, then two flags. The set check keeps each string published
                        // once.
                        builder.append(DatastoreConstants.DataCategory.NUMERIC.getName()).append("\u00a7").append(0).append("\u00a7").append("monitor.duration").append("\u00a7").append("no").append("\u00a7").append("yes");

                        if (!mappers.contains(builder.toString())) {

                            mappers.add(builder.toString());

                            vertx.eventBus().publish("column.mapper.update", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name()).put("mapper", builder.toString()));
                        }

                        // Cleared before reuse so the second mapper does not include the first.
                        builder.setLength(0);

                        builder.append(DatastoreConstants.DataCategory.STRING.getName()).append("\u00a7").append(0).append("\u00a7").append("monitor.status.flap.history").append("\u00a7").append("no").append("\u00a7").append("yes");

                        if (!mappers.contains(builder.toString())) {

                            mappers.add(builder.toString());

                            vertx.eventBus().publish("column.mapper.update", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name()).put("mapper", builder.toString()));
                        }

                        builder.setLength(0);
                    }

                } else {

                    if (durations.containsKey(entityId) && durations.getJsonObject(entityId).containsKey(instance)) {

                        var tokens = instance.split("~");

                        var pluginId = CommonUtil.getInteger(tokens[2]);

                        // Instance events are written only when the message's status-flap field is
                        // yes; otherwise the counter keeps growing without a reset.
                        if (context.getString(VisualizationConstants.VisualizationDataSource.STATUS_FLAP.getName()).equalsIgnoreCase("yes")) {

                            appendBytes(buffer, context.getLong("previous.flap.timestamp"), pluginId);

                            updateScalarBatch("object.id", CommonUtil.getString(objectId), pluginId, buffer, false, false);

                            updateScalarBatch("instance", tokens[1], pluginId, buffer, false, false);

                            updateScalarBatch("status.flap.history", context.getString("previous.flap.status").toUpperCase(), pluginId, buffer, false, false);

                            updateScalarBatch("reason", ObjectStatusCacheStore.getStore().getItemByReason(data.getLong("id"), instance), pluginId, buffer, false, false);

                            updateScalarBatch("duration", CommonUtil.getString(durations.getJsonObject(entityId).getInteger(instance)), pluginId, buffer, false, false);

                            vertx.eventBus().send("datastore.write." + DatastoreConstants.DatastoreCategory.EVENT.getName(), buffer.getBytes());

                            durations.getJsonObject(entityId).put(instance, 0);

                            // Instance columns are prefixed with the first key token, so for
                            // "ping~eth0~12" the mapper column is "ping~duration" under plugin 12.
                            builder.append(DatastoreConstants.DataCategory.NUMERIC.getName()).append("\u00a7").append(pluginId).append("\u00a7").append(tokens[0] + "~" + "duration").append("\u00a7").append("no").append("\u00a7").append("yes");

                            if (!mappers.contains(builder.toString())) {

                                mappers.add(builder.toString());

                                vertx.eventBus().publish("column.mapper.update", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name()).put("mapper", builder.toString()));
                            }

                            builder.setLength(0);

                            builder.append(DatastoreConstants.DataCategory.STRING.getName()).append("\u00a7").append(pluginId).append("\u00a7").append(tokens[0] + "~" + "status.flap.history").append("\u00a7").append("no").append("\u00a7").append("yes");

                            if (!mappers.contains(builder.toString())) {

                                mappers.add(builder.toString());

                                vertx.eventBus().publish("column.mapper.update", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name()).put("mapper", builder.toString()));
                            }

                            builder.setLength(0);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Writes the availability record header. The timestamp goes at offset 0, so the buffer must
     * start empty for later appends to follow it. Then come the int-length-prefixed plugin name
     * "<id>-<metric name>", the vertical format byte, the status-metric type byte and the object
     * id as an int; the caller appends the instance name next.
     */
    private void appendBytes(Buffer buffer, long previousTimestamp, int pluginId, int objectId) {

        buffer.setLongLE(0, previousTimestamp);

        // For plugin 5 with metric name "cpu", the block is the length 5 followed by "5-cpu".
        var plugin = pluginId + "-" + MetricConfigStore.getStore().getMetricName(pluginId);

        buffer.appendIntLE(plugin.length());

        buffer.appendString(plugin);

        buffer.appendByte(DatastoreConstants.DatastoreFormat.VERTICAL.getName().byteValue());

        buffer.appendByte(CommonUtil.getByteValue(DatastoreConstants.DatastoreType.STATUS_METRIC.ordinal()));

        buffer.appendIntLE(objectId);
    }

    /**
     * Writes the flap-history event header: the same timestamp and plugin block as above, but with
     * the horizontal format byte, the flap-history type byte and a short-length-prefixed string in
     * place of the object id and instance.
     */
    private void appendBytes(Buffer buffer, long previousTimestamp, int pluginId) {

        buffer.setLongLE(0, previousTimestamp);

        var plugin = pluginId + "-" + MetricConfigStore.getStore().getMetricName(pluginId);

        buffer.appendIntLE(plugin.length());

        buffer.appendString(plugin);

        buffer.appendByte(DatastoreConstants.DatastoreFormat.HORIZONTAL.getName().byteValue());

        buffer.appendByte(CommonUtil.getByteValue(DatastoreConstants.DatastoreType.STATUS_FLAP_HISTORY.ordinal()));

        buffer.appendShortLE(CommonUtil.getShort("".length()));

        buffer.appendString("");
    }

    /**
     * Appends one column: a category byte, the int-length-prefixed name, then the value. Only
     * object.id and duration are numeric; every other name is a string.
     */
    private void updateScalarBatch(String name, String value, int pluginId, Buffer buffer, boolean expression, boolean showInMetric) {

        try {
            builder.setLength(0);

            byte type = DatastoreConstants.DataCategory.STRING.getName();

            if (name.equalsIgnoreCase("object.id") || name.equalsIgnoreCase("duration")) {
                type = DatastoreConstants.DataCategory.NUMERIC.getName();
            }

            buffer.appendByte(type);

            buffer.appendIntLE(name.length());

            buffer.appendString(name);

            if (type == DatastoreConstants.DataCategory.NUMERIC.getName()) {
                // Numeric values are parsed as a double and rounded to an 8-byte long, so "12.6"
                // is stored as 13.
                buffer.appendLongLE(Math.round(CommonUtil.getDouble(value)));
            } else {
                // String values get an int length prefix followed by the string itself.
                buffer.appendIntLE(value.length());

                buffer.appendString(value);
            }

            // When expression is set, registers numeric .seconds and .percent columns under the
            // given plugin. showInMetric makes the value, instead of the column name, the base
            // name.
            if (expression) {

                var metric = name;
                if (showInMetric) {
                    metric = value;
                }

                for (int index = 0; index < AVAILABILITY_METRICS.size(); index++) {

                    // For metric "ping~downtime" under plugin 12, the two strings end in
                    // "12§ping~downtime.seconds§yes" and "12§ping~downtime.percent§yes". These
                    // carry one flag, unlike the two-flag strings in processFlap.
                    builder.append(DatastoreConstants.DataCategory.NUMERIC.getName()).append("\u00a7").append(pluginId).append("\u00a7").append(metric + "." + AVAILABILITY_METRICS.getString(index)).append("\u00a7").append("yes");

                    if (!mappers.contains(builder.toString())) {

                        mappers.add(builder.toString());

                        vertx.eventBus().publish("column.mapper.update", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name()).put("mapper", builder.toString()));
                    }

                    builder.setLength(0);
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Saves counters on undeploy so they survive a restart. An empty store leaves the previous
     * file as it is, and no HA forwarding happens here.
     */
    @Override
    public void stop(Promise<Void> promise) {

        LOGGER.info("Undeploying verticle " + ObjectStatusCalculator.class.getSimpleName() + "...");

        if (!durations.isEmpty()) {
            vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "status-flap-durations", Buffer.buffer(CodecUtil.compress(new JsonObject().mergeIn(durations).encode().getBytes())));
        }

        promise.complete();
    }

    static {
        LOGGER = new Logger(ObjectStatusCalculator.class, "nms", "Object Status Calculator");
        AVAILABILITY_METRICS = new JsonArray().add("seconds").add("percent");
        STATUS_FLAP_FLUSH_TIMER_SECONDS = MotadataConfigUtil.getStatusFlapFlushTimerSeconds();
        INSTANCE_STATUS_FLUSH_TIMER_SECONDS = MotadataConfigUtil.getInstanceStatusFlushTimerSeconds();
        OBJECT_STATUS_FLUSH_TIMER_SECONDS = MotadataConfigUtil.getObjectStatusFlushTimerSeconds();
    }
}
