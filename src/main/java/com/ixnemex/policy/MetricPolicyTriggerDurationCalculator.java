/*
 * Tracks, for each entity, policy, metric and optional instance, the severity of the latest metric
 * policy event and how long it has held, and writes a flap record to the datastore whenever that
 * severity changes. Two in-memory maps, statuses and first-trigger ticks, are restored at start
 * from compressed files under the config directory and written back by timers and on stop. A
 * 10-second timer grows each live status's duration, and a 30-second timer writes changed ticks
 * and, once the flush interval has run down, the statuses. Event bus consumers handle severity
 * events, copy queries, acknowledgements, notes, object deletion and cache-update notifications,
 * which hand the files to the HA observer when their dirty flags are set. All handlers and timers
 * are registered on this verticle's context and share the maps without locks.
 */
package com.ixnemex.policy;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.MetricPolicyFlapDurationCacheStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectManagerCacheStore;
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
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MetricPolicyTriggerDurationCalculator extends AbstractVerticle {
    private static final Logger LOGGER = new Logger(MetricPolicyTriggerDurationCalculator.class, "policy", "Metric Policy Trigger Duration Calculator");
    /**
     * Flush interval for the status file in seconds; the 30-second timer counts it down in steps
     * of 30.
     */
    private static final int POLICY_FLAP_FLUSH_TIMER_SECONDS = MotadataConfigUtil.getPolicyFlapFlushTimerSeconds();
    /**
     * Maps each key to its status: the last merged event plus duration, previous.flap.timestamp,
     * previous.flap.value, policy.note and, when acknowledged, policy.acknowledge.
     */
    private final JsonObject objectPolicyStatuses = new JsonObject();
    /**
     * Maps each key to the wall-clock milliseconds at which it was first seen; a key gets its tick
     * once and it is not replaced afterwards.
     */
    private final JsonObject policyTriggerTicks = new JsonObject();
    /**
     * Set when the ticks file is rewritten and cleared once an UPDATE_CACHE notification has
     * handed that file to the HA observer.
     */
    private final AtomicBoolean policyTriggerTickDirty = new AtomicBoolean();
    /**
     * Set when the status file is rewritten and cleared once an UPDATE_CACHE notification has
     * handed that file to the HA observer.
     */
    private final AtomicBoolean policyStatusDirty = new AtomicBoolean();
    /**
     * Marks that a new tick was added since the last 30-second timer run, which writes the ticks
     * file and clears it.
     */
    private boolean updated = false;

    @Override
    public void start(Promise<Void> promise) throws Exception {
        try {
            // Held in an AtomicInteger so the timer lambda can change it; it starts at the full
            // flush interval.
            final AtomicInteger flushTimerSeconds = new AtomicInteger(POLICY_FLAP_FLUSH_TIMER_SECONDS);
//          Load flap cache files policy trigger ticks 'metric-policy-trigger-ticks'
            File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "metric-policy-trigger-ticks");
            // When the file is absent an empty one is created, so the blocking reads in the
            // UPDATE_CACHE handler find a file.
            if (file.exists()) {
                final Buffer buffer = vertx.fileSystem().readFileBlocking(file.getPath());
                if (buffer != null && buffer.getBytes().length > 0) {
                    // The content is passed through CodecUtil.toBytes before parsing because the
                    // timers write it with CodecUtil.compress.
                    policyTriggerTicks.mergeIn(new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))));
                    LOGGER.info(String.format("%s loaded from the backup file...", "metric-policy-trigger-ticks"));
                }
            } else {
                vertx.fileSystem().createFileBlocking(file.getPath());
            }
//          Load flap cache file policy statuses 'metric-policy-flap-durations'
            file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "metric-policy-flap-durations");
            if (file.exists()) {
                final Buffer buffer = vertx.fileSystem().readFileBlocking(file.getPath());
                if (buffer != null && buffer.getBytes().length > 0) {
                    // Parsed nested values are plain maps, so each is turned into a JsonObject;
                    // write() casts every value to JsonObject and would fail on a map.
                    new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))).getMap().forEach((key, value) -> objectPolicyStatuses.put(key, JsonObject.mapFrom(value)));
                    LOGGER.info(String.format("%s loaded from the backup file...", "metric-policy-flap-durations"));
                }
            } else {
                vertx.fileSystem().createFileBlocking(file.getPath());
            }

            vertx.eventBus().localConsumer("policy.severity.duration.calculate", message -> {
                try {
                    if (!((JsonObject) message.body()).isEmpty()) {
                        final JsonObject event = (JsonObject) message.body();
                        // Key format is entity``||``policy``||``metric, with ``||``instance
                        // appended when an instance is present; entity 5, policy 12, metric cpu
                        // and instance eth0 give 5``||``12``||``cpu``||``eth0. The acknowledge,
                        // comment and delete handlers rebuild or split this same format.
                        final String key = event.getLong("entity.id") + "``||``" + event.getLong("id") + "``||``" + ((event.getValue("instance", null) != null && !CommonUtil.getString(event.getValue("instance")).isEmpty()) ? (event.getString("metric") + "``||``" + event.getValue("instance")) : event.getString("metric"));
                        if (objectPolicyStatuses.containsKey(key)) {
                            // Seconds added by write() since the last flap, or zero for a new
                            // status.
                            final Integer duration = objectPolicyStatuses.getJsonObject(key).getInteger("duration", 0);
//                          event severity
                            if (!objectPolicyStatuses.getJsonObject(key).getString("severity").equalsIgnoreCase(event.getString("severity"))) {
//                              prepare event and publish for visualization persistence
                                final Long previousFlapTimeStamp = objectPolicyStatuses.getJsonObject(key).getLong("previous.flap.timestamp");
                                Long currentTimeStamp = event.getLong("event.timestamp");
                                // Length of the closing period in the event's time units.
                                long flapDiffSeconds = event.getLong("event.timestamp") - previousFlapTimeStamp;

                                // Forces a positive period length. With previous 1000, event 1000
                                // and duration 30, the diff is 0 and duration exceeds it, so the
                                // time becomes 1030 and the diff 30. With previous 1050, event
                                // 1000 and duration 30, the diff is -50 and 30 <= 50, so the time
                                // becomes 1051 and the diff 1.
                                if (flapDiffSeconds <= 0) {
//                                    Use metric poll time in such scenarios
//                                      1) currrent timestamp less than previous
//                                      2) current timestamp equal to previous
//                                      Need to alter current timestamp based on metric poll time
                                    currentTimeStamp = event.getLong("event.timestamp") + ((duration <= Math.abs(flapDiffSeconds)) ? 1 + Math.abs(flapDiffSeconds) : duration);
                                    flapDiffSeconds = currentTimeStamp - previousFlapTimeStamp;
                                }

                                // Records the closing period while the status still holds the old
                                // severity and start time; send() then resets duration to 0.
                                send(objectPolicyStatuses.getJsonObject(key).put("duration", flapDiffSeconds));
                                Bootstrap.vertx().eventBus().send("visualization.realtime.widget.refresh", new JsonObject().put("event.context", new JsonObject().put("plugin", DatastoreConstants.PluginId.POLICY_DURATION_METRIC.getName() + "-" + ObjectManagerCacheStore.getStore().getMetricName(DatastoreConstants.PluginId.POLICY_DURATION_METRIC.getName())).put("object", new JsonArray().add(CommonUtil.getString(ObjectConfigStore.getStore().getObjectId(event.getLong("entity.id")))))));
                                if (CommonUtil.traceEnabled()) {
                                    LOGGER.trace(String.format("Current severity for policy.key %s of %s is %s with %s is %d for duration %d with flapDiff %d and new Severity %s with timestamp is %d which triggered for value : %s", key, event.getString("object.ip"), objectPolicyStatuses.getJsonObject(key).getString("severity"),
                                            "previous.flap.timestamp", previousFlapTimeStamp, duration, flapDiffSeconds, event.getString("severity"), event.getLong("event.timestamp"), event.getString("value")));
                                }

                                // Starts the new period: takes the new event's fields, clears the
                                // note and any acknowledgement, and sets the period start and
                                // value from this event.
                                objectPolicyStatuses.getJsonObject(key).mergeIn(event).put("policy.note", "").put("previous.flap.timestamp", event.getLong("event.timestamp")).put("previous.flap.value", event.getValue("value")).remove("policy.acknowledge");

                                // When the time was adjusted above, the adjusted value becomes the
                                // period start, so the next difference is measured from it.
                                if ((event.getLong("event.timestamp") - previousFlapTimeStamp) <= 0) {
                                    if (CommonUtil.traceEnabled()) {
                                        LOGGER.trace(String.format("!!Altered timestamp!! ip : %s, %s : %d, event.timestamp : %d, duration : %d,updated %s : %d", event.getString("object.ip"), "previous.flap.timestamp", previousFlapTimeStamp,
                                                event.getLong("event.timestamp"), duration, "previous.flap.timestamp", currentTimeStamp));
                                    }
                                    objectPolicyStatuses.getJsonObject(key).put("previous.flap.timestamp", currentTimeStamp);
                                }

                                MetricPolicyFlapDurationCacheStore.getStore().update(key, objectPolicyStatuses.getJsonObject(key), true);
                            } else {
//                              merge event and retain current severity of the last triggered
                                objectPolicyStatuses.getJsonObject(key).mergeIn(event);
                            }
                        } else {
//                            update and persist for the first time
                            objectPolicyStatuses.put(key, event.put("duration", 0).put("policy.note", "").put("previous.flap.timestamp", event.getLong("event.timestamp")).put("previous.flap.value", event.getValue("value")));
                            // The new status starts with zero duration and a period start at the
                            // event's own timestamp.
                            MetricPolicyFlapDurationCacheStore.getStore().update(key, objectPolicyStatuses.getJsonObject(key), true);
                            Bootstrap.vertx().eventBus().send("visualization.realtime.widget.refresh", new JsonObject().put("event.context", new JsonObject().put("plugin", DatastoreConstants.PluginId.POLICY_DURATION_METRIC.getName() + "-" + ObjectManagerCacheStore.getStore().getMetricName(DatastoreConstants.PluginId.POLICY_DURATION_METRIC.getName())).put("object", new JsonArray().add(CommonUtil.getString(ObjectConfigStore.getStore().getObjectId(event.getLong("entity.id")))))));
                        }

                        // Only the first event for a key records a tick and sets the flag for the
                        // 30-second write.
                        if (!policyTriggerTicks.containsKey(key)) {
                            updated = true;
                            policyTriggerTicks.put(key, System.currentTimeMillis());
                        }

                        // In the first-time branch the event is the stored status object, so the
                        // tick is kept there too.
                        event.put("policy.first.trigger.tick", policyTriggerTicks.getLong(key));
                    }
                } catch (Exception exception) {
                    // Failures are logged and the message gets no reply.
                    LOGGER.error(exception);
                }
            });

            // Replies with a new top-level copy so callers do not alter the key set of the live
            // map.
            vertx.eventBus().localConsumer("policy.metric.trigger.duration.query", message -> message.reply(new JsonObject().mergeIn(objectPolicyStatuses)));
            vertx.eventBus().localConsumer("metric.policy.trigger.tick.query", message -> message.reply(new JsonObject().mergeIn(policyTriggerTicks)));

            vertx.eventBus().localConsumer("metric.policy.acknowledge", message -> {
                final JsonObject event = (JsonObject) message.body();

                // Acknowledge events carry only object and policy ids, so the metric for the key
                // comes from the policy's context.
                final JsonObject policy = MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id"));

                // Same key format as the severity handler, with object.id taking the place of
                // entity.id.
                final String key = event.getLong("object.id") + "``||``" + event.getLong("policy.id") + "``||``" + ((event.getValue("instance", null) != null && !CommonUtil.getString(event.getValue("instance")).isEmpty()) ? (policy.getJsonObject("policy.context").getString("metric") + "``||``" + event.getValue("instance")) : policy.getJsonObject("policy.context").getString("metric"));

                // The ids and instance are removed, and the rest is stored as an encoded string
                // until it is cleared or the next flap removes it.
                final JsonObject context = new JsonObject().mergeIn(event).put("policy.acknowledge.time", DateTimeUtil.currentMilliSeconds());

                context.remove("object.id");
                context.remove("policy.id");
                context.remove("instance");

                // Only yes, in any case, sets an acknowledgement; any other value clears it.
                // Either way a status must already exist for the key.
                if (context.getString("acknowledge").equalsIgnoreCase("yes")) {
                    objectPolicyStatuses.getJsonObject(key).put("policy.acknowledge", context.encode());
                    MetricPolicyFlapDurationCacheStore.getStore().update(key, objectPolicyStatuses.getJsonObject(key), false);
                } else {
                    objectPolicyStatuses.getJsonObject(key).remove("policy.acknowledge");
                    MetricPolicyFlapDurationCacheStore.getStore().update(key, objectPolicyStatuses.getJsonObject(key), false);
                }
            });

            vertx.eventBus().localConsumer("metric.policy.comment.update", message -> {
                final JsonObject event = (JsonObject) message.body();

                final JsonObject policy = MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id"));

                final String key = event.getLong("object.id") + "``||``" + event.getLong("policy.id") + "``||``" + ((event.getValue("instance", null) != null && !CommonUtil.getString(event.getValue("instance")).isEmpty()) ? (policy.getJsonObject("policy.context").getString("metric") + "``||``" + event.getValue("instance")) : policy.getJsonObject("policy.context").getString("metric"));

                // The note lives only in the in-memory status until the next flush, and the next
                // flap resets it to empty.
                objectPolicyStatuses.getJsonObject(key).put("policy.note", event.getString("policy.note"));
            });

            vertx.eventBus().localConsumer("change.notification", message -> {
                final JsonObject event = (JsonObject) message.body();
                // A deleted object with no metric.instances drops every status whose first key
                // segment equals the object's id.
                if (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.DELETE_OBJECT && (!event.containsKey("metric.instances") || event.getValue("metric.instances") == null)) {
                    objectPolicyStatuses.getMap().keySet().removeIf(key -> CommonUtil.getLong(key.split("``\\|\\|``")[0].trim()) == event.getLong("id"));
                } else if (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.UPDATE_CACHE) {
//                  policy metric trigger ticks
                    if (policyTriggerTickDirty.get()) {
                        // Cleared before reading so a later write can mark the file dirty again.
                        policyTriggerTickDirty.set(false);

                        // The raw file bytes, still in compressed form, are handed to the HA
                        // observer.
                        HAConstants.notifyObserver(new JsonObject().put("cache.name", "metric-policy-trigger-ticks").put("status", "succeed").put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "metric-policy-trigger-ticks")));
                    }
//                  policy metric flap statuses
                    if (policyStatusDirty.get()) {
                        // Cleared before reading so a later write can mark the file dirty again.
                        policyStatusDirty.set(false);

                        // The raw status file bytes, still in compressed form, are handed to the
                        // HA observer.
                        HAConstants.notifyObserver(new JsonObject().put("cache.name", "metric-policy-flap-durations").put("status", "succeed").put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "metric-policy-flap-durations")));
                    }
                }
            }).exceptionHandler(LOGGER::error);

            // Each run adds 10 seconds to every live status, so a duration approximates the
            // seconds since the last flap.
            vertx.setPeriodic(10 * 1000, timer -> write());

            vertx.setPeriodic(30 * 1000, timer -> {
                if (updated) {
                    policyTriggerTickDirty.set(true);
                    updated = false;

                    vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "metric-policy-trigger-ticks", Buffer.buffer(CodecUtil.compress(policyTriggerTicks.encode().getBytes())));
                }

                // With an interval of 90 the counter goes 60, 30, 0 and the statuses are written
                // every third run; with 100 it goes 70, 40, 10, -20 and writes on the fourth.
                // While there are no statuses the counter keeps falling, so the first run after
                // one appears writes at once.
                flushTimerSeconds.set(flushTimerSeconds.get() - 30);

                if (flushTimerSeconds.get() <= 0 && !objectPolicyStatuses.isEmpty()) {
                    policyStatusDirty.set(true);

                    // A top-level copy is encoded and compressed in the same form that start()
                    // reads back.
                    vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "metric-policy-flap-durations", Buffer.buffer(CodecUtil.compress(new JsonObject().mergeIn(objectPolicyStatuses).encode().getBytes())));
                    flushTimerSeconds.set(POLICY_FLAP_FLUSH_TIMER_SECONDS);
                }
            });

            // Runs after all consumers and timers are registered.
            MetricPolicyFlapDurationCacheStore.getStore().initStore();
        } catch (Exception exception) {
            LOGGER.error(exception);
            // Returns so that the promise is not also completed.
            promise.fail(exception);
            return;
        }
        promise.complete();
    }

    /**
     * Adds 10 to the duration of every status whose entity is still in ObjectConfigStore and
     * collects the keys of those that are not. The keys are removed after the loop, not while
     * iterating the map. A failure on one entry is logged and the others go on.
     */
    private void write() {
        final HashSet<String> deletedEntries = new HashSet<>();

        for (Map.Entry<String, Object> entry : objectPolicyStatuses.getMap().entrySet()) {
            try {
                // Values must be JsonObject; start() converts loaded values for this cast.
                final JsonObject value = (JsonObject) entry.getValue();

                final Long objectId = value.getLong("entity.id");

                final JsonObject object = ObjectConfigStore.getStore().getItem(objectId, false);

                if (object != null) {
                    value.put("duration", value.getInteger("duration", 0) + 10);
                } else {
                    deletedEntries.add(entry.getKey());
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        }
        if (!deletedEntries.isEmpty()) {
            deletedEntries.forEach(objectPolicyStatuses::remove);
        }
    }

    @Override
    public void stop(Promise<Void> promise) throws Exception {
        LOGGER.info("Undeploying verticle MetricTriggerDurationCalculator...");

        if (!objectPolicyStatuses.isEmpty()) {
            vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "metric-policy-flap-durations", Buffer.buffer(CodecUtil.compress(new JsonObject().mergeIn(objectPolicyStatuses).encode().getBytes())));
        }

        promise.complete();
    }

    /**
     * Encodes a status as one flap history record, a header followed by nine named fields, sends
     * it to the event datastore writer and then resets duration to 0. If any step throws, the
     * error is logged and duration keeps its value.
     */
    private void send(JsonObject value) {
        try {
            final Buffer buffer = Buffer.buffer();
//          append bytes
            appendBytes(buffer, value.getLong("previous.flap.timestamp"), DatastoreConstants.PluginId.POLICY_DURATION_METRIC.getName());
//          append batch
            updateEventFieldBatch("object.id", CommonUtil.getString(ObjectConfigStore.getStore().getItem(value.getLong("entity.id"), false).getInteger("object.id")), buffer);

            // An absent or empty instance is written as an empty string.
            updateEventFieldBatch("instance", value.getValue("instance") != null && !CommonUtil.getString(value.getValue("instance")).isEmpty() ? CommonUtil.getString(value.getValue("instance")) : "", buffer);
            updateEventFieldBatch("policy.id", CommonUtil.getString(value.getLong("id")), buffer);
            updateEventFieldBatch("duration", CommonUtil.getString(value.getInteger("duration")), buffer);
            updateEventFieldBatch("severity", value.getString("severity"), buffer);
            updateEventFieldBatch("policy.threshold", CommonUtil.getString(value.getValue("policy.threshold","")),buffer);
            // Falls back to the event's value when no period start value was stored.
            updateEventFieldBatch("value", CommonUtil.getString(value.getValue("previous.flap.value", value.getValue("value"))), buffer);
            updateEventFieldBatch("metric", CommonUtil.getString(value.getValue("metric")), buffer);
            updateEventFieldBatch("policy.type", CommonUtil.getString(value.getValue("policy.type")), buffer);

            vertx.eventBus().send("datastore.write." + DatastoreConstants.DatastoreCategory.EVENT.getName(), buffer.getBytes());

            value.put("duration", 0);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Writes the record header: an 8-byte little-endian timestamp at index 0, the plugin name with
     * an int length prefix, a format byte, a datastore type byte, and a tag with a short length
     * prefix. It must run first on an empty buffer, since the timestamp is set at index 0 and not
     * appended.
     */
    private void appendBytes(Buffer buffer, long timestamp, int pluginId) {
        buffer.setLongLE(0, timestamp);
        // Formed from the plugin id, a hyphen and the lowercased POLICY_FLAP data source name.
        final String plugin = pluginId + "-" + VisualizationConstants.VisualizationDataSource.POLICY_FLAP.getName().toLowerCase();
        buffer.appendIntLE(plugin.length());
        buffer.appendString(plugin);
        buffer.appendByte(DatastoreConstants.DatastoreFormat.HORIZONTAL.getName().byteValue());
        buffer.appendByte(CommonUtil.getByteValue(DatastoreConstants.DatastoreType.POLICY_FLAP_HISTORY.ordinal()));
        final String tag = "";
        // The tag is empty, so its length prefix is 0 and no tag bytes follow.
        buffer.appendShortLE(CommonUtil.getShort(tag.length()));
        buffer.appendString(tag);
    }

    /**
     * Appends one field as a category byte, the column name with an int length prefix, and then
     * the value. Only policy.id, duration and object.id are numeric and written as an 8-byte long;
     * every other column is a UTF-8 string with an int length prefix. For duration 30 this writes
     * the numeric byte, 8, duration, then the long 30.
     */
    private void updateEventFieldBatch(String column, String value, Buffer buffer) {
        try {
            byte category = DatastoreConstants.DataCategory.STRING.getName();

            if (column.equalsIgnoreCase("policy.id") || column.equalsIgnoreCase("duration") || column.equalsIgnoreCase("object.id")) {
                category = DatastoreConstants.DataCategory.NUMERIC.getName();
            }

            buffer.appendByte(category);
            buffer.appendIntLE(column.length());
            buffer.appendString(column);

            if (category == DatastoreConstants.DataCategory.NUMERIC.getName()) {
                // Numeric text is parsed as a double and rounded, so 12.6 is written as 13.
                buffer.appendLongLE(Math.round(CommonUtil.getDouble(value)));
            } else {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                buffer.appendIntLE(bytes.length);
                buffer.appendBytes(bytes);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }
}
