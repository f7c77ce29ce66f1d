/*
 * Correlates availability events for monitored objects. When an object or one of its instances
 * goes down, it walks the dependency graph through dependency.query and pings parents and children
 * with the ping runbook. It then marks the down object down and the objects behind it unreachable,
 * and suspends their metrics; an up event for the object re-enables what was suspended. Incoming
 * events reach an EventEngine handler, which guards against concurrent runs per correlation key,
 * chooses forward or reverse correlation by probe type, and sends outcomes to the reply topic.
 * Stored correlations, running-probe holds and pending instance-downs are compressed to a config
 * file on .write, restored on .read, and pushed to HA observers when marked dirty.
 */
package com.ixnemex.aiops;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.agent.AgentConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectManagerCacheStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs as a Vert.x verticle; all state below lives in plain HashMaps and flags that are read and
 * changed from event-bus handlers, reply callbacks and the executeBlocking bodies of the write and
 * read consumers.
 */
public class AvailabilityCorrelationEngine extends AbstractVerticle {
    private static final Logger LOGGER = new Logger(AvailabilityCorrelationEngine.class, "aiops", "Availability Correlation Engine");

    /**
     * Used by the dependency, runbook and self-query requests that pass this.deliveryOptions; 5 *
     * 60 * 1000 gives a send timeout of 300000 ms, so such a request with no reply fails after
     * five minutes.
     */
    private final DeliveryOptions deliveryOptions = new DeliveryOptions().setSendTimeout(5 * 60 * 1000);

    /**
     * Route between correlation key and logs.
     * key : correlation key (object id, optionally with instance)
     * value : map(key : probe type, value : logs)
     */
    private final Map<String, Map<String, JsonArray>> correlationLogs = new HashMap<>();

    /**
     * Stored correlation results, persisted by the write consumer. The key is the monitor id of
     * the first down object found, optionally followed by the separator _|@#|_ and an instance
     * name. The value maps a probe type to a map from result field (correlated.down.objects,
     * correlated.unreachable.objects, correlated.up.objects, correlated.applications) to the ids
     * or names found. Only OBJECT_DOWN and INSTANCE_DOWN results are stored; up runs read and
     * strip them.
     */
    private final Map<String, Map<String, Map<String, List<Object>>>> correlations = new HashMap<>();

    /**
     * It contains map of running probes.
     * key: probes name, value : running correlation objects.
     */
    private final Map<String, Set<Object>> runningProbes = new HashMap<>();

    /**
     * Route between monitor down objects and instances.
     * key : monitor id,
     * value : list of down instance names.
     */
    private final Map<Long, List<String>> downObjects = new HashMap<>();

    /**
     * Set once in start to the event.type config value plus .reply; correlation results, discarded
     * requests and error replies are all sent to this topic.
     */
    private String replyTopic;

    /**
     * Delivers incoming availability events to the handler built in start; stop delegates to it.
     */
    private EventEngine eventEngine;

    /**
     * This variable is used for flushing correlation objects to the config.
     */
    private boolean writePending = false;

    /**
     * This variable is marked as true : to persist data into disk/config.
     */
    private boolean dirty = false;

    /**
     * Registers the change, write, read and query consumers on the local event bus, then builds
     * the event engine and hands it startPromise, so the engine is what completes the verticle's
     * start.
     */
    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        this.replyTopic = config().getString("event.type") + ".reply";

        // Seeds an empty set for every probe type so runningProbes.get(type) does not return null
        // in the many places that call add, remove or isEmpty on it directly; deserialize may
        // later replace these sets.
        for (AIOpsConstants.AvailabilityProbeType probeType : AIOpsConstants.AvailabilityProbeType.values()) {
            this.runningProbes.put(probeType.getName(), new HashSet<>());
        }

        // Keeps stored correlations in step with object deletions and pushes the persisted file to
        // HA observers on cache updates; any exception in the body is only logged.
        vertx.eventBus().localConsumer("change.notification", (Message<JsonObject> message) -> {
            try {
                JsonObject change = message.body();

                if (change.containsKey("change.notification.type")) {
                    // On deletion, the down and unreachable objects recorded against the deleted
                    // object, and against its deleted instances, are collected into keys so their
                    // suspended metrics are enabled again and their running-probe holds released.
                    if (EventBusConstants.ChangeNotificationType.valueOf(change.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.DELETE_OBJECT) {
                        JsonObject object = change.getJsonObject("object");

                        HashSet<Long> keys = new HashSet<>();

                        // Service checks are skipped. For other objects, every correlation key
                        // starting with the object's id text is matched, which takes in both the
                        // plain id key and the id_|@#|_instance keys of that object.
                        if (object != null && object.containsKey("object.category") && !object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName())) {
                            for (Map.Entry<String, Map<String, Map<String, List<Object>>>> entry : this.correlations.entrySet()) {
                                if (entry.getKey().startsWith(CommonUtil.getString(object.getLong("id")))) {
                                    if (entry.getValue().get(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName()) != null) {
                                        update(entry.getValue().get(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName()), keys);
                                    }
                                    if (entry.getValue().get(AIOpsConstants.AvailabilityProbeType.INSTANCE_DOWN.getName()) != null) {
                                        update(entry.getValue().get(AIOpsConstants.AvailabilityProbeType.INSTANCE_DOWN.getName()), keys);
                                    }
                                }
                            }
                        }

                        // Instance deletions carry the monitor id and the deleted instance names;
                        // each name is reduced to its last dash-separated token, the same
                        // reduction the event handler applies to network device instances, so the
                        // built key can match a stored one.
                        if (change.containsKey("metric.instances")) {
                            String name = CommonUtil.getString(change.getLong("id"));

                            JsonArray instances = change.getJsonArray("metric.instances");

                            for (int i = 0; i < instances.size(); i++) {
                                String[] filtered = instances.getString(i).split("-");

                                // Example: monitor 42 and instance a-b-c split to [a, b, c], so c
                                // is used and the key looked up is 42_|@#|_c.
                                if (this.correlations.containsKey(name + "_|@#|_" + filtered[filtered.length - 1])) {
                                    Map<String, List<Object>> opened = this.correlations.get(name + "_|@#|_" + filtered[filtered.length - 1]).get(AIOpsConstants.AvailabilityProbeType.INSTANCE_DOWN.getName());

                                    if (opened != null && !opened.isEmpty()) {
                                        update(opened, keys);
                                    }

                                    // The deleted instance is also dropped from the monitor's
                                    // pending instance-down list, which the event handler checks
                                    // when it detects duplicate INSTANCE_DOWN requests.
                                    if (this.downObjects.containsKey(change.getLong("id"))) {
                                        this.downObjects.get(change.getLong("id")).remove(filtered[filtered.length - 1]);
                                    }
                                }
                            }
                        }

                        if (!keys.isEmpty()) {
                            keys.forEach(key -> {
                                // enableMetric with a null correlation releases the id from the
                                // running set of every probe type, and null logs skips the
                                // per-metric log lines; the id's whole pending list is then
                                // removed.
                                enableMetric(key, null, null, object);

                                this.downObjects.remove(key);
                            });
                        }
                    } else if (EventBusConstants.ChangeNotificationType.valueOf(change.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.UPDATE_CACHE) {
                        // The file is pushed only when some correlation change has set dirty since
                        // the last push; the flag is cleared before the read, so changes made
                        // after this point mark it again for the next notification.
                        if (this.dirty) {
                            this.dirty = false;

                            // The file comes from config/<event.router.config> under the current
                            // directory, the same path the write consumer fills, so observers
                            // receive what was last written rather than the live maps.
                            HAConstants.notifyObserver(new JsonObject().put("cache.name", config().getString("event.router.config")).put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + config().getString("event.router.config"))));
                        } else {
                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace("correlation not dirty");
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        }).exceptionHandler(LOGGER::error);

        // Persists stored correlations, running probes and down objects. The reply carries the
        // compressed bytes written, or null when there was nothing to write or when a write or
        // read was already in progress.
        vertx.eventBus().localConsumer(config().getString("event.type") + ".write", (Message<JsonObject> message) -> {
            LOGGER.info(String.format("writing correlated objects into config for %s with flag %s", config().getString("event.router.config"), !this.writePending));

            // writePending stays true until the blocking write has replied, and the read consumer
            // also holds it during a load, so a write never overlaps another write or a load.
            if (!this.writePending) {
                this.writePending = true;

                HashMap<Object, Object> data = new HashMap<>();

                // Only non-empty sections are put into the map; an engine with nothing to keep
                // writes no file at all, and deserialize then simply finds fewer keys.
                if (!this.correlations.isEmpty()) {
                    data.put("correlations", this.correlations);
                }

                // runningProbes itself is never empty after start because of the per-type seeding,
                // so this loop checks whether any type actually holds an id; if all sets are empty
                // the section is left out.
                if (!this.runningProbes.isEmpty()) {
                    boolean valid = false;

                    for (AIOpsConstants.AvailabilityProbeType type : AIOpsConstants.AvailabilityProbeType.values()) {
                        if (!this.runningProbes.get(type.getName()).isEmpty()) {
                            valid = true;

                            break;
                        }
                    }

                    if (valid) {
                        data.put("running.probes", this.runningProbes);
                    }
                }

                if (!this.downObjects.isEmpty()) {
                    data.put("down.objects", this.downObjects);
                }

                // Serialization, compression and the file write run off the event loop; ordered is
                // false, so this task is not queued behind other blocking tasks of the verticle.
                vertx.executeBlocking(event -> {
                    byte[] serialized = null;

                    try {
                        boolean valid = false;

                        if (!data.isEmpty()) {
                            // Output is compressed and written only when serialization produced
                            // bytes; the read consumer passes the file through CodecUtil.toBytes
                            // before deserializing it.
                            serialized = CodecUtil.serialize(data);

                            if (serialized != null && serialized.length > 0) {
                                valid = true;

                                serialized = CodecUtil.compress(serialized);

                                LOGGER.info(String.format("updating new correlated objects of %s bytes into config %s", serialized.length, config().getString("event.router.config")));

                                // The file is replaced as a whole on each write, so it always
                                // holds a full snapshot of the three sections, never a delta.
                                vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + config().getString("event.router.config"), Buffer.buffer(serialized));

                                LOGGER.info(String.format("new correlated objects updated into config %s", config().getString("event.router.config")));
                            }
                        }

                        if (!valid) {
                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace(String.format("%s to write dependency for %s ", "Item not found", config().getString("event.router.config")));
                            }
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }

                    // The promise is completed after the try block, exception or not, so the reply
                    // below is always sent and writePending always reset; the result may be null.
                    event.complete(serialized);
                }, false, event -> {
                    message.reply(event.result());

                    this.writePending = false;
                });
            } else {
                // A concurrent write request is answered with null at once rather than waiting for
                // the running one.
                message.reply(null);
            }
        }).exceptionHandler(LOGGER::error);

        // Restores state from the file named by the requesting context's event.type (passed
        // through EventBusConstants.replace) and replies with the monitor ids that have stored
        // correlations. Loaded entries are merged into the maps per key rather than replacing them
        // wholesale.
        vertx.eventBus().localConsumer(config().getString("event.type") + ".read", (Message<JsonObject> message) -> {
            vertx.executeBlocking((Promise<JsonArray> promise) -> {
                JsonObject context = message.body();

                HashSet<Long> instances = new HashSet<>();

                // Holding writePending during the load makes any .write request meanwhile reply
                // null, so the file is not rewritten while it is being read; it is cleared in the
                // result handler.
                this.writePending = true;

                LOGGER.info(String.format("correlation engine consumer started successfully for %s into %s", context.getString("event.type"), config().getString("event.type")));

                try {
                    String path = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + EventBusConstants.replace(context.getString("event.type"));

                    Buffer result = vertx.fileSystem().existsBlocking(path) ? vertx.fileSystem().readFileBlocking(path) : null;

                    if (result != null && result.length() > 0) {
                        // The map read back has the section keys the write consumer used;
                        // deserialize casts each section to the shape it was written in.
                        Map<String, Object> items = (Map<String, Object>) CodecUtil.deserialize(CodecUtil.toBytes(result.getBytes()), Map.class);
                        if (items != null) {
                            deserialize(items, instances);
                        }

                        LOGGER.info(String.format("correlated objects for %s inserted successfully into %s", context.getString("event.type"), config().getString("event.type")));
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }

                // The promise completes even after a failure, so the reply is always sent. Ids are
                // gathered in a set, so keys 42 and 42_|@#|_c yield a single 42.
                promise.complete(new JsonArray(new ArrayList<>(instances)));
            }, false, event -> {
                this.writePending = false;

                message.reply(event.result());
            });
        }).exceptionHandler(LOGGER::error);

        // Answers two queries this engine makes of itself: the ids already held in stored down
        // correlations, or the ids held by running probes of the requested types. Every request is
        // expected to carry correlated.object.query.
        vertx.eventBus().localConsumer(config().getString("event.type") + ".query", (Message<JsonObject> message) -> {
            JsonObject data = message.body();

            if (data.getString("correlated.object.query").equalsIgnoreCase("yes")) {
                JsonArray results = new JsonArray();

                try {
                    // Walks every stored correlation, takes only its OBJECT_DOWN and INSTANCE_DOWN
                    // entries, and merges their down and unreachable ids into one list without
                    // duplicates, comparing each id after conversion with CommonUtil.getLong.
                    for (Map<String, Map<String, List<Object>>> value : this.correlations.values()) {
                        for (Map.Entry<String, Map<String, List<Object>>> entry : value.entrySet()) {
                            if (entry.getKey().equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.INSTANCE_DOWN.getName()) || entry.getKey().equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName())) {
                                Map<String, List<Object>> correlation = entry.getValue();

                                if (correlation.get("correlated.down.objects") != null) {
                                    correlation.get("correlated.down.objects").stream().filter(id -> !results.contains(CommonUtil.getLong(id))).map(CommonUtil::getLong).forEach(results::add);
                                }

                                if (correlation.get("correlated.unreachable.objects") != null) {
                                    correlation.get("correlated.unreachable.objects").stream().filter(id -> !results.contains(CommonUtil.getLong(id))).map(CommonUtil::getLong).forEach(results::add);
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }

                message.reply(results);
            } else {
                // Returns the ids held under each requested probe type that exists in
                // runningProbes, in set iteration order; an id held by two of the requested types
                // appears once per type.
                message.reply(new JsonArray(data.getJsonArray("availability.probe.type").stream().filter(this.runningProbes::containsKey).flatMap(type -> this.runningProbes.get(CommonUtil.getString(type)).stream()).toList()));
            }
        }).exceptionHandler(LOGGER::error);

        // Builds the engine that delivers availability events to this handler. The handler returns
        // as soon as its asynchronous chain is started; the run ends later by sending to the reply
        // topic from discard, complete or one of the error branches.
        this.eventEngine = new EventEngine().setEventType(config().getString("event.type")).setLogger(LOGGER).setPersistEventOffset(true).setBlockingEvent(true).setEventQueueSize(1).setEventHandler(context -> {

            try {
                // Objects whose ping check is off are refused with status fail before any state is
                // touched, so discard gets no correlation key.
                if (checkPingStatus(context.getLong("metric.object"))) {
                    Long id = context.getLong("metric.object");

                    String instance = context.getString("correlation.instance");

                    // Network device instances are cut to their last dash-separated token and
                    // written back into the context, so the key and the downObjects entries use
                    // the short name; example: a-b-c becomes c.
                    if (CommonUtil.isNotNullOrEmpty(instance) && NMSConstants.NETWORK_DEVICES.contains(context.getString("object.type"))) {
                        String[] filtered = instance.split("-");
                        instance = filtered[filtered.length - 1];

                        context.put("correlation.instance", instance);
                    }

                    // Example: object 42 with instance c gives the key 42_|@#|_c; without an
                    // instance the key is just 42.
                    String name = instance != null ? CommonUtil.getString(id + "_|@#|_" + instance) : CommonUtil.getString(id);

                    // category keeps the object's own category; only the copy put into the context
                    // below turns SERVER into NETWORK, and the SERVER checks in both
                    // runCorrelation variants use this local value.
                    NMSConstants.Category category = NMSConstants.Category.valueOfName(context.getString("object.category"));

                    String probeType = context.getString("availability.probe.type");

                    LOGGER.info(String.format("request received to run correlation %s for object %s", probeType, context.getString("object.name")));

                    // The logs map doubles as an in-flight guard: the first event for a key and
                    // probe type creates the log array and proceeds, another one while it exists
                    // is aborted, and complete or discard removes the entry when the run ends.
                    if (!this.correlationLogs.containsKey(name)) {
                        this.correlationLogs.put(name, new HashMap<>());
                    }

                    if (!this.correlationLogs.get(name).containsKey(probeType)) {
                        this.correlationLogs.get(name).put(probeType, new JsonArray());

                        // key holds the reduced instance name, or null for object-level events;
                        // complete appends it to the first down object's id when it builds the
                        // stored correlation key.
                        String key = instance;

                        // Fetches the ids held by the paired probe types, OBJECT_UP with
                        // INSTANCE_UP or OBJECT_DOWN with INSTANCE_DOWN, through this engine's own
                        // query topic; the array is kept as correlation.running.probes and later
                        // excludes objects already held by another run.
                        getRunningProbes(probeType).onComplete(object -> {
                            JsonArray logs = this.correlationLogs.get(name).get(probeType);

                            JsonArray probes = object.result();
                            logs.add(String.format("running correlation objects for correlation %s are %s at %s", probeType, probes, DateTimeUtil.timestamp()));

                            // SERVER objects are presented as NETWORK in the context passed on to
                            // dependency queries and runbooks, while the local category still
                            // decides the application handling.
                            context.put("correlation.running.probes", probes).put("object.category", category == NMSConstants.Category.SERVER ? NMSConstants.Category.NETWORK : category);

                            // If the event's own object is already held by a running probe of
                            // either paired type, the request is aborted rather than probing it
                            // twice.
                            if (!probes.contains(id)) {
                                Promise<Boolean> promise = Promise.promise();

                                // Down probes first check whether the object already belongs to a
                                // stored down correlation; up probes skip that check.
                                if (probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName()) || probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.INSTANCE_DOWN.getName())) {
                                    vertx.eventBus().request(config().getString("event.type") + ".query", new JsonObject().put("bulk.query", "yes").put("correlated.object.query", "yes"), this.deliveryOptions, reply -> {
                                        if (reply.succeeded()) {
                                            try {
                                                JsonArray correlatedObjects = (JsonArray) reply.result().body();

                                                // Not yet correlated: the only reason to stop is a
                                                // pending INSTANCE_DOWN for the same monitor and
                                                // instance, which is answered as a duplicate with
                                                // status fail.
                                                if (!correlatedObjects.contains(id)) {
                                                    if (this.downObjects.containsKey(id) && this.downObjects.get(id).contains(key)) {
                                                        promise.complete(false);

                                                        // Copies the stored down, unreachable, up and
                                                        // application lists into the context, so the fail
                                                        // reply carries the earlier correlation result.
                                                        this.correlations.get(name).get(probeType).forEach(context::put);

                                                        discard(context, name, String.format("duplicate request found with key : %s", name), "fail");
                                                    } else {
                                                        promise.complete(true);
                                                    }
                                                } else {
                                                    // Already correlated: the object is down or
                                                    // unreachable in an earlier correlation, so this
                                                    // event is not run again.
                                                    promise.complete(false);

                                                    // If the object is itself the key of a stored
                                                    // correlation for this probe type, the earlier
                                                    // result is returned with status fail and its
                                                    // discoverable instances are reported Unreachable
                                                    // again; otherwise it was found only inside another
                                                    // object's correlation and the request is aborted.
                                                    if (this.correlations.containsKey(name) && this.correlations.get(name).containsKey(probeType)) {
                                                        this.correlations.get(name).get(probeType).forEach(context::put);

                                                        updateInstanceStatus(context, logs);

                                                        discard(context, name, String.format("%s already correlated", context.getString("object.name")), "fail");
                                                    } else {
                                                        discard(context, name, String.format("%s already correlated", context.getString("object.name")), "abort");
                                                    }
                                                }
                                            } catch (Exception exception) {
                                                LOGGER.error(exception);

                                                promise.complete(false);

                                                vertx.eventBus().send(this.replyTopic, context.put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to run correlation for monitor %s, Possible reason: %s", context.getString("object.name"), exception.getMessage())).put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
                                            }
                                        } else {
                                            LOGGER.error(reply.cause());

                                            promise.complete(false);

                                            vertx.eventBus().send(this.replyTopic, context.put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to run correlation for monitor %s, Possible reason: %s", context.getString("object.name"), "Internal error")).put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace())));
                                        }
                                    });
                                } else {
                                    // OBJECT_UP and INSTANCE_UP need no pre-check.
                                    promise.complete(true);
                                }

                                // A false result means the request was already answered by discard
                                // or an error reply, so nothing more happens for it.
                                promise.future().onComplete(event -> {
                                    if (event.succeeded() && event.result().equals(true)) {
                                        Promise<JsonObject> future = Promise.promise();

                                        context.remove("object.event.processors");

                                        // Up probes revert the stored correlation of the matching
                                        // down type through the reverse runCorrelation; down
                                        // probes build a new one through the forward
                                        // runCorrelation. The context lists are created empty
                                        // first because the helpers add to and search them without
                                        // null checks.
                                        switch (AIOpsConstants.AvailabilityProbeType.valueOfName(probeType)) {
                                            case OBJECT_UP -> {
                                                context.put("correlated.up.objects", new JsonArray());

                                                runCorrelation(context, name, logs, future, AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName(), new JsonArray(), category);
                                            }
                                            case INSTANCE_UP -> {
                                                context.put("correlated.up.objects", new JsonArray()).put("correlated.applications", new JsonArray());

                                                runCorrelation(context, name, logs, future, AIOpsConstants.AvailabilityProbeType.INSTANCE_DOWN.getName(), new JsonArray(), category);
                                            }
                                            case OBJECT_DOWN -> {
                                                context.put("correlated.down.objects", new JsonArray()).put("correlated.unreachable.objects", new JsonArray()).put("correlated.up.objects", new JsonArray());

                                                runCorrelation(context, id, probeType, category, logs, future);
                                            }
                                            case INSTANCE_DOWN -> {
                                                context.put("correlated.down.objects", new JsonArray()).put("correlated.unreachable.objects", new JsonArray()).put("correlated.applications", new JsonArray()).put("correlated.up.objects", new JsonArray());

                                                runCorrelation(context, id, probeType, category, logs, future);
                                            }
                                            // An unknown probe type completes with status abort
                                            // without touching any state.
                                            default ->
                                                    future.complete(context.put("status", "abort").put("message", String.format("Failed to run correlation for monitor %s, Possible reason: %s", context.getString("object.name"), "Invalid correlation probe type")));
                                        }

                                        // complete only attaches a handler to future, so it works
                                        // whether the correlation finished synchronously or after
                                        // several event-bus round trips.
                                        complete(future, name, probeType, logs, key, context);
                                    }
                                });
                            } else {
                                // The event's object is held by a running probe of the same or the
                                // paired type, possibly belonging to another correlation.
                                discard(context, name, String.format("Failed to run correlation for monitor %s, Possible reason: %s", context.getString("object.name"), "same object found on running correlations of any engine"), "abort");
                            }
                        });
                    } else {
                        // A run for the same key and probe type is still in progress.
                        discard(context, name, String.format("Failed to run correlation for monitor %s, Possible reason: %s", context.getString("object.name"), "same object found on running correlations of any engine"), "abort");
                    }
                } else {
                    discard(context, "", String.format("ping is disabled for %s monitor", context.getString("object.name")), "fail");
                }
            } catch (Exception exception) {
                LOGGER.error(exception);

                // Synchronous failures send the context back so the caller still gets a reply;
                // failures inside the asynchronous callbacks are handled there.
                vertx.eventBus().send(this.replyTopic, context);
            }
        }).start(vertx, startPromise);
    }

    /*
        After completing correlation, remove the found unreachable/down objects and the correlated object from the given running probes.
     */
    private void remove(JsonArray correlations, JsonObject result) {
        // Called only for OBJECT_DOWN and INSTANCE_DOWN results, whose context has both arrays
        // created before the run, so neither lookup returns null here.
        JsonArray unreachables = result.getJsonArray("correlated.unreachable.objects");

        JsonArray downs = result.getJsonArray("correlated.down.objects");

        // correlations holds probe type names, not ids; complete passes OBJECT_UP and INSTANCE_UP,
        // so a new down result releases these ids from the up probe sets.
        for (int i = 0; i < correlations.size(); i++) {
            String correlation = correlations.getString(i);

            unreachables.forEach(id -> this.runningProbes.get(correlation).remove(id));

            downs.forEach(id -> this.runningProbes.get(correlation).remove(id));

            this.runningProbes.get(correlation).remove(result.getLong("metric.object"));
        }
    }

    /**
     * Inverse of the write consumer's map: each of the three sections is cast back to the shape it
     * was written in and merged into the live state.
     */
    private void deserialize(Map<String, Object> items, Set<Long> instances) {
        items.forEach((key, value) -> {
            if (key.equalsIgnoreCase("correlations")) {
                Map<String, Map<String, Map<String, List<Object>>>> values = (Map<String, Map<String, Map<String, List<Object>>>>) value;

                values.forEach((id, entry) -> {
                    // Collects the monitor id of each key for the read reply: 42_|@#|_c splits on
                    // the escaped separator to 42, while a plain key 42 is used as is.
                    instances.add(id.contains("_|@#|_") ? CommonUtil.getLong(id.split("_\\|@#\\|_")[0]) : CommonUtil.getLong(id));

                    this.correlations.put(id, entry);
                });
            } else if (key.equalsIgnoreCase("running.probes")) {
                Map<String, List<Object>> values = (Map<String, List<Object>>) value;

                for (Map.Entry<String, List<Object>> entry : values.entrySet()) {
                    // Each persisted probe type replaces its seeded set with a fresh HashSet of
                    // the stored ids; types absent from the file keep their current set.
                    this.runningProbes.put(entry.getKey(), new HashSet<>());

                    for (Object val : entry.getValue()) {
                        this.runningProbes.get(entry.getKey()).add(val);
                    }
                }
            } else if (key.equalsIgnoreCase("down.objects")) {
                Map<Long, List<String>> values = (Map<Long, List<String>>) value;

                for (Map.Entry<Long, List<String>> entry : values.entrySet()) {
                    // Keys go through CommonUtil.getLong rather than being used as read, and the
                    // lists of a monitor that already has an entry are appended to.
                    long monitor = CommonUtil.getLong(entry.getKey());
                    this.downObjects.computeIfAbsent(monitor, (id) -> new ArrayList<>()).addAll(entry.getValue());
                }
            }
        });
    }

    // collect the down and unreachable objects of a correlation
    private void update(Map<String, List<Object>> context, Set<Long> objects) {
        // Ids go through CommonUtil.getLong so the set holds Long values whatever number type the
        // stored list uses; missing lists are skipped.
        if (context.get("correlated.down.objects") != null) {
            context.get("correlated.down.objects").stream().map(CommonUtil::getLong).forEach(objects::add);
        }

        if (context.get("correlated.unreachable.objects") != null) {
            context.get("correlated.unreachable.objects").stream().map(CommonUtil::getLong).forEach(objects::add);
        }
    }

    /**
     * Finishes a run once future completes: attaches the logs, frees the in-flight guard, records
     * the result and sends it to the reply topic. The code that feeds future only ever completes
     * it, never fails it, so event.result() holds the context.
     */
    private void complete(Promise<JsonObject> future, String name, String probeType, JsonArray logs, String instance, JsonObject context) {
        future.future().onComplete((AsyncResult<JsonObject> event) -> {
            try {
                JsonObject result = event.result();

                result.put("correlation.logs", logs);

                // Removing the probe type entry frees the guard checked in the event handler; the
                // key itself goes once no other probe type is running for it.
                this.correlationLogs.get(name).remove(probeType);

                if (this.correlationLogs.get(name).isEmpty()) {
                    this.correlationLogs.remove(name);
                }

                if (CommonUtil.debugEnabled()) {
                    LOGGER.debug(String.format("correlation %s result for object %s is %s", probeType, result.getString("object.name"), CommonUtil.removeSensitiveFields(result, true).encodePrettily()));
                }

                // correlation is the stored form of the result: only non-empty lists are kept,
                // converted to plain Java lists so they serialize with the rest of the maps.
                HashMap<String, List<Object>> correlation = new HashMap<>();

                JsonArray objects = result.getJsonArray("correlated.down.objects");

                String key = name;

                if (objects != null && !objects.isEmpty()) {
                    // The stored key comes from the first down object, not from the event's
                    // object, so a correlation whose down object is a parent is stored under that
                    // parent. Example: correlated.down.objects [3, 9] gives key 3, or 3_|@#|_c for
                    // instance c.
                    key = instance != null ? CommonUtil.getString(objects.getLong(0) + "_|@#|_" + instance) : CommonUtil.getString(objects.getLong(0));

                    correlation.put("correlated.down.objects", objects.stream().toList());

                    // Down and unreachable ids stay in this probe type's running set after the
                    // run, so later events for them are aborted until enableMetric releases them.
                    this.runningProbes.get(probeType).addAll(objects.stream().toList());

                    this.dirty = true;
                }

                objects = result.getJsonArray("correlated.unreachable.objects");

                if (objects != null && !objects.isEmpty()) {
                    correlation.put("correlated.unreachable.objects", objects.stream().toList());

                    this.runningProbes.get(probeType).addAll(objects.stream().toList());

                    this.dirty = true;
                }

                objects = result.getJsonArray("correlated.up.objects");

                if (objects != null && !objects.isEmpty()) {
                    correlation.put("correlated.up.objects", objects.stream().toList());
                }

                objects = result.getJsonArray("correlated.applications");

                if (objects != null && !objects.isEmpty()) {
                    correlation.put("correlated.applications", objects.stream().toList());
                }

                // On abort, the ids recorded in correlation.objects, every object a runbook
                // replied for during this run, are released from the running set and nothing is
                // stored.
                if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("abort")) {
                    result.getJsonArray("correlation.objects").stream().forEach((id -> this.runningProbes.get(probeType).remove(id)));

                    this.dirty = true;
                } else if (probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName()) || probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.INSTANCE_DOWN.getName())) {
                    // Only down results are stored; a later result for the same key and probe type
                    // replaces the earlier map.
                    this.correlations.computeIfAbsent(key, (id) -> new HashMap<>()).put(probeType, correlation);

                    // Objects now down or unreachable, and the event's object, are released from
                    // the OBJECT_UP and INSTANCE_UP sets, so an up run that held them no longer
                    // blocks up events for them.
                    remove(new JsonArray().add(AIOpsConstants.AvailabilityProbeType.OBJECT_UP.getName()).add(AIOpsConstants.AvailabilityProbeType.INSTANCE_UP.getName()), result);

                    this.dirty = true;
                }
                // correlation.objects is internal bookkeeping and is stripped before the result
                // leaves the engine.
                result.remove("correlation.objects");

                vertx.eventBus().send(this.replyTopic, result);
            } catch (Exception exception) {
                LOGGER.error(exception);

                vertx.eventBus().send(this.replyTopic, context.put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to run correlation for monitor %s, Possible reason: %s", context.getString("object.name"), "Internal error")).put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
            }
        });
    }

    /**
     * Ends a request without a correlation: drops the logs kept for the key across every probe
     * type and replies with the given status, fail or abort, and message, which is also logged as
     * a warning.
     */
    private void discard(JsonObject context, String name, String message, String status) {
        LOGGER.warn(message);

        this.correlationLogs.remove(name);

        context.put("status", status).put("message", message);

        vertx.eventBus().send(this.replyTopic, context);
    }

    /**
     * Reverts a stored down correlation when an up probe arrives: the objects it marked down or
     * unreachable have their suspended metrics enabled and their status reset to Unknown, the
     * stored lists are cleared, and the result lists only the event's object as up. correlation
     * names the down probe type to revert, and correlations collects the ids to enable.
     */
    private void runCorrelation(JsonObject context, String name, JsonArray logs, Promise<JsonObject> promise, String correlation, JsonArray correlations, NMSConstants.Category category) {
        try {
            String probeType = context.getString("availability.probe.type");

            Long id = context.getLong("metric.object");

            // probes is the snapshot taken when the request started; objects held by another run
            // at that moment are neither enabled nor held again here.
            JsonArray probes = context.getJsonArray("correlation.running.probes");

            if (this.correlations.containsKey(name) && this.correlations.get(name).containsKey(correlation)) {
                // delete down/unreachable objects from pending correlations
                Map<String, List<Object>> correlatedObject = this.correlations.get(name).get(correlation);

                if (correlatedObject.get("correlated.down.objects") != null) {
                    // Each stored down id outside the snapshot is queued for enabling, and is
                    // added to this up probe type's running set only when it has no pending
                    // instance-down entries. Example: stored [3, 9] with 9 in probes queues only
                    // 3.
                    correlatedObject.get("correlated.down.objects").stream().filter(down -> !probes.contains(CommonUtil.getLong(down))).map(CommonUtil::getLong).forEach(down -> {
                        if (!this.downObjects.containsKey(down) || this.downObjects.get(down).isEmpty()) {
                            this.runningProbes.get(probeType).add(down);
                        }

                        correlations.add(down);
                    });
                }

                if (correlatedObject.get("correlated.unreachable.objects") != null) {
                    correlatedObject.get("correlated.unreachable.objects").stream().filter(unreachable -> !probes.contains(CommonUtil.getLong(unreachable))).map(CommonUtil::getLong).forEach(unreachable -> {
                        if (!this.downObjects.containsKey(unreachable) || this.downObjects.get(unreachable).isEmpty()) {
                            this.runningProbes.get(probeType).add(unreachable);
                        }

                        correlations.add(unreachable);
                    });
                }

                // The four result lists are removed from the stored map as a whole, including ids
                // skipped above, so the stored correlation no longer refers to any of them.
                correlatedObject.remove("correlated.down.objects");

                correlatedObject.remove("correlated.unreachable.objects");

                correlatedObject.remove("correlated.up.objects");

                correlatedObject.remove("correlated.applications");

                this.dirty = true;

                boolean valid = false;

                // The key is dropped when no probe type under it still has a non-empty list.
                // Example: a key holding only this OBJECT_DOWN entry now maps it to an empty map,
                // nothing non-empty is found, and the key is removed.
                for (Map.Entry<String, Map<String, List<Object>>> entry : this.correlations.get(name).entrySet()) {
                    for (Map.Entry<String, List<Object>> event : entry.getValue().entrySet()) {
                        if (!event.getValue().isEmpty()) {
                            valid = true;

                            break;
                        }
                    }

                    if (valid) {
                        break;
                    }
                }

                if (!valid) {
                    this.correlations.remove(name);
                }
            } else {
                if (CommonUtil.debugEnabled()) {
                    LOGGER.debug(String.format("key %s not found for %s", name, probeType));
                }
            }

            // For an OBJECT_UP reverting OBJECT_DOWN, the event's own object is enabled too; for
            // INSTANCE_UP only the stored ids are.
            if (!correlations.contains(id) && correlation.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName())) {
                correlations.add(id);
            }

            // The event's instance is removed from the monitor's pending instance-down list; the
            // monitor entry is dropped and the state marked dirty once the list is empty.
            if (this.downObjects.containsKey(id)) {
                this.downObjects.get(id).remove(context.getString("correlation.instance"));

                if (this.downObjects.get(id).isEmpty()) {
                    this.downObjects.remove(id);

                    this.dirty = true;
                }
            }

            LOGGER.info(String.format("enabling metrics for : %s with key : %s", ObjectConfigStore.getStore().getObjectNames(correlations), name));

            // enableMetric gets the down probe type, so each enabled id is also released from the
            // down running set where complete put it.
            for (int i = 0; i < correlations.size(); i++) {
                enableMetric(correlations.getLong(i), logs, correlation, context);
            }

            // The up result lists only the event's object, replacing the empty array the handler
            // created.
            context.put("correlated.up.objects", new JsonArray(new ArrayList<>(1)).add(id)).put("correlation.logs", logs);

            if (correlation.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_UP.getName())) {
                promise.complete(context);
            } else if (category == NMSConstants.Category.SERVER) {
                getApps(context, id).onComplete((AsyncResult<JsonArray> object) -> {
                    if (object.succeeded()) {
                        JsonArray apps = object.result();

                        context.put("correlated.applications", apps);

                        if (!apps.isEmpty()) {
                            List<JsonObject> instances = MetricConfigStore.getStore().getItemsByObject(id);

                            for (int i = 0; i < apps.size(); i++) {
                                enableMetric(instances, apps.getString(i), logs, id);
                            }
                        }
                    } else {
                        logs.add(String.format("failed to find applications for object %s with process %s and reason: %s at %s", context.getString("object.name"), context.getString("correlation.instance"), CommonUtil.formatStackTrace(object.cause().getStackTrace()), DateTimeUtil.timestamp()));
                    }

                    promise.complete(context);
                });
            } else {
                promise.complete(context);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    // find the applications connected to the correlated instance of the object
    private Future<JsonArray> getApps(JsonObject context, long id) {
        Promise<JsonArray> promise = Promise.promise();

        // Requests a one-level, top-to-bottom local-domain dependency view of the object, with the
        // correlation context merged in, and filters the reply's result.dependency.children.
        vertx.eventBus().request("dependency.query", new JsonObject().mergeIn(context).put("event.type", "availability.correlation").put("entity.id", id).put("event.type", "availability.correlation").put("recursive.dependencies", "no").put("dependency.format", AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName()).put(".reply", "yes").put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()), this.deliveryOptions, reply -> {
            if (reply.succeeded()) {
                JsonArray apps = new JsonArray();

                JsonObject result = ((JsonObject) reply.result().body()).getJsonObject("result");

                if (result != null) {
                    JsonArray items = result.getJsonArray("dependency.children");

                    if (items != null) {
                        for (int i = 0; i < items.size(); i++) {
                            JsonObject item = items.getJsonObject(i);

                            // A child counts as an application when its dependency.level has an
                            // application level, its connected link equals the event's
                            // correlation.instance ignoring case, and its destination is not
                            // listed yet. Example: children linked through c and d with instance c
                            // yield only the c destinations.
                            if (AIOpsConstants.hasApplicationLevel(CommonUtil.getByteValue(item.getValue("dependency.level"))) && CommonUtil.isNotNullOrEmpty(item.getString("dependency.connected.link")) && item.getString("dependency.connected.link").equalsIgnoreCase(context.getString("correlation.instance")) && !apps.contains(item.getString("dependency.destination"))) {
                                apps.add(item.getString("dependency.destination"));
                            }
                        }
                    }
                }

                // A missing result or children array yields an empty list; only a failed request
                // fails the future.
                promise.complete(apps);
            } else {
                LOGGER.error(reply.cause());

                promise.fail(reply.cause());
            }
        });

        return promise.future();
    }

    /**
     * Enables the object's suspended metrics whose metric.type equals the application name;
     * metrics in other states are left untouched.
     */
    private void enableMetric(List<JsonObject> instances, String app, JsonArray logs, long id) {
        String name = ObjectConfigStore.getStore().getObjectName(id);

        instances.stream().filter(instance -> instance.getString("metric.type").equalsIgnoreCase(app)).filter(instance -> instance.getString("metric.state").equalsIgnoreCase(NMSConstants.State.SUSPEND.name())).toList().forEach(instance -> {
            logs.add(String.format("enabling metric %s of object %s at %s", instance.getString("metric.name"), name, DateTimeUtil.timestamp()));

            vertx.eventBus().send("metric.enable", instance);
        });
    }

    /**
     * Suspends each enabled metric of the object and logs it. With exclude true, metrics of the
     * availability plugin stay enabled; update passes true only for objects marked down, so
     * unreachable objects and hosted servers have every enabled metric suspended.
     */
    private void suspendMetric(long id, JsonArray logs, boolean exclude) {
        String object = ObjectConfigStore.getStore().getObjectName(id);

        List<JsonObject> metrics = MetricConfigStore.getStore().getItemsByObject(id);

        for (JsonObject metric : metrics) {
            if ((metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.AVAILABILITY.getName())) && exclude) {
                continue;
            }

            // Metrics not in ENABLE state are skipped, so marking an object again sends no repeat
            // suspend events for them.
            if (!metric.getString("metric.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {
                continue;
            }

            logs.add(String.format("object %s metric %s state changed to suspended and deleting metric from polling scheduler at %s", object, metric.getString("metric.name"), DateTimeUtil.timestamp()));

            vertx.eventBus().send("metric.suspend", metric);
        }
    }

    /**
     * Decides whether ping-based correlation may run for an object. With an object.context it is
     * allowed unless ping.check.status is present and not yes; without one, only when the object's
     * agent exists and reports the PING status type; otherwise it is refused. Example:
     * object.context {} gives true, {ping.check.status: no} gives false.
     */
    private boolean checkPingStatus(long id) {
        JsonObject object = ObjectConfigStore.getStore().getItem(id);

        if (object.containsKey("object.context")) {
            return !ObjectConfigStore.getStore().getItem(id).getJsonObject("object.context").containsKey("ping.check.status") || ObjectConfigStore.getStore().getItem(id).getJsonObject("object.context").getString("ping.check.status").equalsIgnoreCase("yes");
        }

        if (object.containsKey("object.agent") && AgentConfigStore.getStore().existItem(object.getLong("object.agent"))) {
            return AgentConfigStore.getStore().getItem(object.getLong("object.agent")).getString("agent.status.type").equalsIgnoreCase(AgentConstants.AgentStatusType.PING.getName());
        }

        return false;
    }

    /**
     * Forward correlation for OBJECT_DOWN and INSTANCE_DOWN: immediate neighbours are found and
     * pinged, the chains beyond those that did not answer are built and pinged, down and
     * unreachable objects are marked, and the instance or hosted-server follow-up runs before
     * promise completes with the context. A failed probe stage completes it with status abort and
     * the failure message.
     */
    private void runCorrelation(JsonObject context, long id, String probeType, NMSConstants.Category category, JsonArray logs, Promise<JsonObject> promise) {
        // get dependencies from dependency mapper (parents/children) and probe their availability
        ArrayList<Long> parents = new ArrayList<>();

        ArrayList<Long> children = new ArrayList<>();

        // correlation.objects gathers every id a runbook replied for during this run; complete
        // releases them on abort.
        context.put("correlation.objects", new JsonArray());

        // find immediate parent and children
        getImmediateNeighbors(new JsonObject().mergeIn(context).put("entity.id", id).put("recursive.dependencies", "no"), parents, children, logs, context, category).onComplete((AsyncResult<Void> event) -> {
            // query immediate parent and children availability
            probeObjectAvailability(context, parents, children, logs, probeType, category).onComplete(query -> {
                if (query.succeeded()) {
                    // runPingProbe removes parents that answered up from parents, so an empty list
                    // means the object had no qualifying parent or every immediate parent is up;
                    // for OBJECT_DOWN the object itself is then the down object.
                    if (parents.isEmpty() && probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName())) {
                        update(context, "correlated.down.objects", context.getLong("metric.object"), logs);
                    }
                    // build n level parents and probe them
                    ArrayList<Future<Void>> results = new ArrayList<>();

                    // Chains are built only from the immediate parents and children still listed,
                    // which are those that did not answer up.
                    results.add(runCorrelation(context, logs, probeType, parents, true));
                    // build n level children and probe them
                    results.add(runCorrelation(context, logs, probeType, children, false));

                    // join waits for both chains even if one fails; any failure, such as a
                    // rerouted pending interface-down, turns into status abort.
                    Future.join(results).onComplete(response -> {
                        if (response.succeeded()) {
                            if (probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.INSTANCE_DOWN.getName())) {
                                // For INSTANCE_DOWN the instance is recorded as pending for the
                                // monitor, which makes a repeat event for it a duplicate, and the
                                // linked applications' metrics are suspended before completing.
                                this.downObjects.computeIfAbsent(id, key -> new ArrayList<>()).add(context.getString("correlation.instance"));

                                // object.result() is the same context the promise is completed
                                // with.
                                runCorrelation(context, logs, id, category).onComplete(object -> promise.complete(object.result()));
                            } else {
                                // For OBJECT_DOWN the object's discoverable instances are reported
                                // Unreachable and servers hosted on it have their metrics
                                // suspended; both only send messages, and promise completes right
                                // after.
                                updateInstanceStatus(context, logs);

                                runCorrelation(logs, id, AIOpsConstants.getMetricPlugin(context.getString("object.type")), context);

                                promise.complete(context);
                            }
                        } else {
                            LOGGER.warn(response.cause().getMessage());

                            context.put("message", response.cause().getMessage()).put("status", "abort");

                            promise.complete(context);
                        }
                    });
                } else {
                    LOGGER.warn(query.cause().getMessage());

                    context.put("message", query.cause().getMessage()).put("status", "abort");

                    promise.complete(context);
                }
            });
        });
    }

    // suspend the metrics of the applications connected to the down instance
    private Future<JsonObject> runCorrelation(JsonObject context, JsonArray logs, long id, NMSConstants.Category category) {
        Promise<JsonObject> promise = Promise.promise();

        // Only SERVER objects have applications looked up; other categories complete at once. A
        // failed lookup is written to the correlation logs and the context still completes.
        if (category == NMSConstants.Category.SERVER) {
            getApps(context, id).onComplete(result -> {
                String instance = context.getString("correlation.instance");

                if (result.succeeded()) {
                    JsonArray apps = result.result();

                    context.put("correlated.applications", apps);

                    // Metrics are fetched once for the object and filtered per application by
                    // suspendMetric.
                    if (!apps.isEmpty()) {
                        List<JsonObject> metrics = MetricConfigStore.getStore().getItemsByObject(id);

                        for (int i = 0; i < apps.size(); i++) {
                            suspendMetric(metrics, apps.getString(i), logs, id);
                        }
                    }
                } else {
                    logs.add(String.format("failed to find applications for object %s with process %s and reason: %s at %s", context.getString("object.name"), instance, CommonUtil.formatStackTrace(result.cause().getStackTrace()), DateTimeUtil.timestamp()));
                }

                promise.complete(context);
            });
        } else {
            promise.complete(context);
        }

        return promise.future();
    }

    // suspend the metrics of the servers hosted on the virtual instances/cloud of a down object
    private void runCorrelation(JsonArray logs, long id, String metricPlugin, JsonObject context) {
        try {
            // Acts only on OBJECT_DOWN and only when the object type maps to a non-empty metric
            // plugin name; other events pass through unchanged.
            if (!metricPlugin.equalsIgnoreCase("") && context.getString("availability.probe.type").equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName())) {
                JsonObject metric = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(id, metricPlugin));

                if (metric != null) {
                    if (metric.getJsonObject("metric.context") != null && metric.getJsonObject("metric.context").getJsonArray("objects") != null) {
                        // When the metric context lists objects, their object.ip values are
                        // collected, skipping entries without one, and every SERVER monitor with a
                        // matching IP has all its enabled metrics suspended, availability
                        // included.
                        JsonArray targets = new JsonArray(metric.getJsonObject("metric.context").getJsonArray("objects").stream().filter(item -> JsonObject.mapFrom(item).getString("object.ip") != null).map(item -> JsonObject.mapFrom(item).getString("object.ip")).toList());

                        if (!targets.isEmpty()) {
                            ObjectConfigStore.getStore().getItemsByValues("object.ip", targets).stream().filter(item -> JsonObject.mapFrom(item).getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVER.getName())).map(item -> JsonObject.mapFrom(item).getLong("id")).toList().forEach(object -> suspendMetric(object.longValue(), logs, false));
                        }
                    } else if (metric.getString("metric.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName())) {
                        // CLOUD metrics without an objects list match SERVER monitors by the
                        // event's object.ip, falling back to object.target.
                        ObjectConfigStore.getStore().getItemsByValue("object.ip", context.containsKey("object.ip") ? context.getString("object.ip") : context.getString("object.target")).stream().filter(item -> JsonObject.mapFrom(item).getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVER.getName())).map(item -> JsonObject.mapFrom(item).getLong("id")).toList().forEach(object -> suspendMetric(object.longValue(), logs, false));
                    } else {
                        // Any other metric suspends nothing; the miss is only logged.
                        logs.add(String.format("failed to find virtual instances/metrics %s of object %s at %s", metricPlugin, ObjectConfigStore.getStore().getObjectName(id), DateTimeUtil.timestamp()));
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Turns each map entry into one ordered list, the immediate object first and its n-level
     * objects after it in the order found, and probes each list separately; the futures are
     * appended to promises for the caller to wait on.
     */
    private void probeHierarchies(JsonObject context, Map<Long, List<Long>> hierarchies, JsonArray logs, String probeType, List<Future<Void>> promises, boolean parent) {
        for (Map.Entry<Long, List<Long>> objects : hierarchies.entrySet()) {
            // the immediate object followed by its n level objects
            ArrayList<Long> hierarchy = new ArrayList<>();

            hierarchy.add(objects.getKey());

            hierarchy.addAll(objects.getValue());

            promises.add(probeObjectAvailability(context, hierarchy, logs, probeType, false, parent));
        }
    }

    /**
     * Builds the n-level chain above each parent or below each child, then pings every chain. The
     * returned future fails only when a chain probe fails, and completes at once for an empty
     * list.
     */
    private Future<Void> runCorrelation(JsonObject context, JsonArray logs, String probeType, List<Long> objects, boolean parent) {
        Promise<Void> promise = Promise.promise();

        try {
            if (!objects.isEmpty()) {
                HashMap<Long, List<Long>> parents = new HashMap<>();

                HashMap<Long, List<Long>> children = new HashMap<>();

                ArrayList<Future<Void>> promises = new ArrayList<>();

                // Each object gets its own empty list before its dependency request is sent,
                // because the qualify helpers read map.get(object) while collecting.
                if (parent) {
                    for (Long object : objects) {
                        parents.put(object, new ArrayList<>());

                        // Each request gets its own copy of the context with entity.id set, since
                        // the builders add request fields to the payload they are given.
                        promises.add(buildParentDependencies(new JsonObject().mergeIn(context).put("entity.id", object), object, parents, logs));
                    }
                } else {
                    for (Long object : objects) {
                        children.put(object, new ArrayList<>());

                        promises.add(buildChildrenDependencies(new JsonObject().mergeIn(context).put("entity.id", object), object, children, object, logs));
                    }
                }

                // The builders complete even when their request fails, so join here simply waits
                // for all dependency replies; only one of the two maps is filled in a given call.
                Future.join(promises).onComplete(event -> {
                    ArrayList<Future<Void>> hierarchies = new ArrayList<>();

                    // query the availability of the parent hierarchies
                    probeHierarchies(context, parents, logs, probeType, hierarchies, true);

                    // query the availability of the child hierarchies
                    probeHierarchies(context, children, logs, probeType, hierarchies, false);

                    // complete the future when ping runbook execution for children and parents are completed
                    Future.all(hierarchies).onComplete(event1 -> {
                        if (event1.succeeded()) {
                            promise.complete();
                        } else {
                            promise.fail(event1.cause());
                        }
                    });
                });
            } else {
                promise.complete();
            }
        } catch (Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }

    /**
     * Pings immediate parents in one bulk runbook request and immediate children in another,
     * skipping both for CLOUD objects; afterwards, for OBJECT_DOWN, the parents that answered up
     * are checked for a down interface towards this object. The future fails only when such an
     * interface is found and rerouted.
     */
    private Future<Void> probeObjectAvailability(JsonObject context, List<Long> parents, List<Long> children, JsonArray logs, String probeType, NMSConstants.Category category) {
        Promise<Void> promise = Promise.promise();

        ArrayList<Future<Void>> results = new ArrayList<>();

        // A copy of the parents taken before pinging; after runPingProbe has removed the up ones
        // from parents, filter turns this copy into the list of up parents.
        ArrayList<Long> probedParents = new ArrayList<>(parents);

        if (category != NMSConstants.Category.CLOUD) {
            // ping request parents
            if (!parents.isEmpty()) {
                results.add(probeObjectAvailability(context, parents, logs, probeType, true, true));
            }

            // ping request children
            if (!children.isEmpty()) {
                results.add(probeObjectAvailability(context, children, logs, probeType, true, false));
            }
        }

        // Example: parents [1, 2] with 2 answering up leave parents [1]; the copy [1, 2] minus [1]
        // gives [2] as the up parent to query.
        Future.join(results).onComplete(event -> {
            checkPendingRequest(context, parents, probedParents, context.getLong("metric.object"), logs, promise, true);
        });

        return promise.future();
    }

    /**
     * Removes parents from upParents so only the up objects remain, asks each for its dependency
     * links to downObject, and checks the interfaces found. discard decides what happens when none
     * is pending: true completes, false marks the remaining chain down and unreachable.
     */
    private void checkPendingRequest(JsonObject context, List<Long> parents, List<Long> upParents, long downObject, JsonArray logs, Promise<Void> promise, boolean discard) {
        if (context.getString("availability.probe.type").equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName())) { //for ping correlation.
            ArrayList<Future<Void>> promises = new ArrayList<>();

            HashMap<Long, JsonArray> objects = new HashMap<>();

            filter(upParents, parents);

            logs.add(String.format("querying %s for %s at %s", ObjectConfigStore.getStore().getObjectNames(new JsonArray(upParents)), ObjectConfigStore.getStore().getObjectName(downObject), DateTimeUtil.timestamp()));

            // query fills objects with interface instance names, keyed by the dependency source
            // that owns them.
            for (Long up : upParents) {
                // it will fetch interface instances from the dependency mapper and collect into the objects list
                promises.add(query(ObjectConfigStore.getStore().getItem(up), downObject, objects));
            }

            // join tolerates failed dependency queries; only what was collected gets checked.
            Future.join(promises).onComplete(event -> {
                // verify is there any pending interface request to be executed
                checkStatus(context, objects, parents, logs, promise, discard);
            });
        } else {
            promise.complete();
        }
    }

    // check the status of the collected instances and re-route pending instance down requests
    private void checkStatus(JsonObject context, Map<Long, JsonArray> objects, List<Long> parents, JsonArray logs, Promise<Void> promise, boolean discard) {
        // An empty map, meaning no up object has a mapped interface towards the down object,
        // completes the promise at once whatever discard is.
        if (!objects.isEmpty()) {
            ArrayList<Future<Void>> promises = new ArrayList<>();

            for (Map.Entry<Long, JsonArray> attributes : objects.entrySet()) {
                // on failure, fall back to the latest polled instance status
                promises.add(getInstanceStatus(attributes.getKey(), attributes.getValue(), logs).onFailure(throwable -> getInstanceStatus(attributes.getKey(), attributes.getValue())));
            }

            Future.join(promises).onComplete(event -> {
                boolean valid = false;

                for (Map.Entry<Long, JsonArray> attributes : objects.entrySet()) {
                    // Both status lookups remove interfaces found Up from these shared arrays, so
                    // a non-empty array lists interfaces still down; they are routed to the metric
                    // policy and the promise fails.
                    if (attributes.getValue() != null && !attributes.getValue().isEmpty()) {
                        // pending down request found

                        valid = true;

                        route(attributes.getKey(), attributes.getValue());
                    }
                }

                if (!valid) {
                    if (discard) {
                        promise.complete();
                    } else {
                        // No interface pending and discard false: the last object of the remaining
                        // parent chain is marked down and the event's object and the rest of the
                        // chain unreachable.
                        markDownLastLeafObject(parents, parents.getLast(), context, logs, promise, true);
                    }
                } else {
                    // re-route the existing down request

                    promise.fail("pending instance down request found, hence rerouted to Metric Policy Inspector ....");
                }
            });
        } else {
            promise.complete();
        }
    }

    /**
     * Removes every parent from candidates in place and returns the first candidate left, or
     * GlobalConstants.DUMMY_ID when none remain. Example: candidates [1, 2, 3, 4] with parents [1,
     * 2] become [3, 4] and 3 is returned.
     */
    private long filter(List<Long> candidates, List<Long> parents) {
        for (Long parent : parents) {
            candidates.remove(parent);
        }

        return !candidates.isEmpty() ? candidates.getFirst() : GlobalConstants.DUMMY_ID;
    }

    /**
     * Collects, for one up object, the interfaces through which it links to objectToFind: its
     * direct children are fetched, and each link whose destination is objectToFind is mapped
     * through the object's SNMP interface metric to an instance name stored under the link's
     * source id.
     */
    private Future<Void> query(JsonObject object, long objectToFind, Map<Long, JsonArray> objects) {
        Promise<Void> promise = Promise.promise();

        vertx.eventBus().request("dependency.query", new JsonObject().put("entity.id", CommonUtil.getLong(object.getLong("id"))).put("object.category", NMSConstants.Category.valueOfName(object.getString("object.category"))).put("object.type", object.getString("object.type")).put(".reply", "yes").put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("recursive.dependencies", "no").put("dependency.format", AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName()), this.deliveryOptions, response -> {
            try {
                if (response.succeeded()) {
                    // A reply without result.dependency.children throws here and fails the future
                    // through the catch below.
                    JsonArray result = ((JsonObject) response.result().body()).getJsonObject("result").getJsonArray("dependency.children");

                    long id = MetricConfigStore.getStore().getItemByMetricPlugin(object.getLong("id"), NMSConstants.MetricPlugin.SNMP_INTERFACE.getName());

                    // An id of -1 from getItemByMetricPlugin skips the lookup, so objects without
                    // that metric contribute nothing but still complete.
                    if (id != -1L) {
                        JsonObject metric = MetricConfigStore.getStore().getItem(id);

                        JsonObject labels = MetricConfigStore.getStore().getObjects(metric.getJsonObject("metric.context"), "object.name", "interface");

                        for (int i = 0; i < result.size(); i++) {
                            JsonObject item = result.getJsonObject(i);

                            if (item.getLong("dependency.destination").equals(objectToFind)) {
                                // The link name is looked up in labels to get the instance name;
                                // links absent from labels are only warned about.
                                String instance = labels.getString(item.getString("dependency.connected.link"));

                                if (instance != null) {
                                    objects.computeIfAbsent(item.getLong("dependency.source"), value -> new JsonArray()).add(instance);
                                } else {
                                    LOGGER.warn(String.format("%s link not found for %s object", item.getString("dependency.connected.link"), object.getString("object.name")));
                                }
                            }
                        }
                    }

                    promise.complete();
                } else {
                    LOGGER.error(response.cause());

                    promise.fail(response.cause());
                }
            } catch (Exception exception) {
                LOGGER.error(exception);

                promise.fail(exception);
            }
        });
        return promise.future();
    }

    /**
     * Sends an object's still-down interfaces to metric.policy as an availability result, one Down
     * entry per interface, skipping interfaces whose instance is already pending in downObjects
     * for the object.
     */
    private void route(long id, JsonArray result) {
        LOGGER.info(String.format("%s are down interfaces of %s", result, ObjectConfigStore.getStore().getObjectName(id)));

        JsonObject object = ObjectConfigStore.getStore().getItem(id);

        JsonObject context = new JsonObject().put("interface", new JsonArray());

        for (int i = 0; i < result.size(); i++) {
            // Each entry is split on dashes: the first token becomes interface.name and the second
            // is the instance checked against downObjects and sent as object.name; example a-b
            // gives a and b.
            String[] instance = result.getString(i).split("-");

            if (this.downObjects.containsKey(id) && this.downObjects.get(id).contains(instance[1])) {
                if (CommonUtil.debugEnabled()) {
                    LOGGER.debug(String.format("request already sent of %s interface of %s object", result.getString(i), object.getString("object.name")));
                }

                continue;
            }

            context.getJsonArray("interface").add(new JsonObject().put("interface", result.getString(i)).put("interface.name", instance[0]).put("interface~status", "Down").put("object.name", instance[1]).put("status", "Down"));
        }

        // Sent one-way through Bootstrap.vertx(); plugin.id is that of the SNMP interface plugin
        // while metric.plugin names the availability plugin.
        Bootstrap.vertx().eventBus().send("metric.policy", new JsonObject().put("metric.object", id).put("metric.type", object.getString("object.type")).put("plugin.id", ObjectManagerCacheStore.getStore().getPluginIdByMetricPlugin(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName())).put("object.groups", object.getJsonArray("object.groups")).put("object.id", object.getInteger("object.id")).put("metric.plugin", NMSConstants.MetricPlugin.AVAILABILITY.getName()).put("object.category", object.getString("object.category")).put("result", context));
    }

    /**
     * Runs the interface status runbook for one object and removes each instance reported Up from
     * instances, the same array held in the caller's map. Completes without checking when the
     * object has no SNMP interface metric; fails when the runbook fails or returns no reply
     * context, letting the caller fall back to the status cache.
     */
    private Future<Void> getInstanceStatus(long id, JsonArray instances, JsonArray logs) {
        Promise<Void> promise = Promise.promise();

        try {
            JsonObject metric = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(id, NMSConstants.MetricPlugin.SNMP_INTERFACE.getName()));

            if (metric != null) {
                // creating request for execution
                JsonObject event = new JsonObject().mergeIn(ObjectConfigStore.getStore().getItem(id)).mergeIn(RunbookPluginConfigStore.getStore().getItem(Runbook.RunbookPluginId.INTERFACE_STATUS.getName())).put("metric.credential.profile", metric.getLong("metric.credential.profile")).put("metric.type", metric.getString("metric.type")).put("event.id", CommonUtil.newEventId()).put("event.type", "runbook").put(".reply", "yes").put("object.discovery.method", NMSConstants.DiscoveryMethod.REMOTE.name()).put("runbook.plugin.variables", new JsonObject().put("objects", instances)).put("runbook.plugin.entities", new JsonArray(new ArrayList<>(1)).add(id));

                logs.add(String.format("checking status for %s of %s at %s", instances, ObjectConfigStore.getStore().getObjectName(id), DateTimeUtil.timestamp()));

                // request for event execution
                Bootstrap.vertx().eventBus().request("runbook", event, reply -> {
                    try {
                        if (reply.succeeded()) {
                            JsonArray result = ((JsonObject) reply.result().body()).getJsonArray("event.reply.contexts");

                            if (result != null && !result.isEmpty()) {
                                // Only the first reply context is read; its result maps each
                                // instance name to a status.
                                JsonObject data = result.getJsonObject(0);

                                // event processed successfully
                                if (data.getString("status").equalsIgnoreCase("succeed")) {
                                    data = data.getJsonObject("result");

                                    if (CommonUtil.traceEnabled()) {
                                        LOGGER.trace(String.format("runbook result : %s for object %s", data.encodePrettily(), ObjectConfigStore.getStore().getObjectName(id)));
                                    }

                                    data.stream().forEach(entry -> {
                                        // The comparison ignores case; any other value is logged
                                        // as down and the instance stays in instances.
                                        if (CommonUtil.getString(entry.getValue()).equalsIgnoreCase("Up")) {
                                            logs.add(String.format("%s is up at %s", entry.getKey(), DateTimeUtil.timestamp()));

                                            // if interface is in running state, then delete it from instances array, preventing new re-try from runbook result.
                                            instances.remove(entry.getKey());
                                        } else {
                                            logs.add(String.format("%s is down %s", entry.getKey(), DateTimeUtil.timestamp()));
                                        }
                                    });

                                    promise.complete();
                                } else {
                                    if (CommonUtil.debugEnabled()) {
                                        LOGGER.debug(String.format("interface status runbook failed : reason : %s ", data.getString("message")));
                                    }

                                    promise.fail(data.getString("message"));
                                }
                            } else {
                                if (CommonUtil.debugEnabled()) {
                                    LOGGER.debug("runbook failed, reply contexts not found");
                                }

                                promise.fail("runbook failed, reply contexts not found");
                            }
                        } else {
                            LOGGER.error(reply.cause());

                            promise.fail(reply.cause());
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);

                        promise.fail(exception);
                    }
                });
            } else {
                promise.complete();
            }
        } catch (Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }

    /**
     * Cache fallback: reads the object's last polled instance statuses and removes each name whose
     * status is Up. The name is the last dash-separated token of the second tilde-separated part;
     * example: attribute x~a-b gives b.
     */
    private void getInstanceStatus(long id, JsonArray instances) {
        // get item against the given id from latest polling
        Map<String, String> entries = ObjectStatusCacheStore.getStore().getInstanceItems(id, false);

        // A null map from the cache leaves instances unchanged.
        if (entries != null) {
            entries.forEach((attribute, value) -> {
                String[] instance = attribute.split("~")[1].split("-");

                String name = instance[instance.length - 1];

                if (instances.contains(name) && value.equalsIgnoreCase("Up")) {
                    instances.remove(name);
                }
            });
        }
    }

    /**
     * Pings objects through the ping runbook. Immediate neighbours go in one bulk request. A
     * parent chain is pinged in bulk and cut at the first up parent, then the last parent left is
     * marked down. A child chain pings its root first and pings and marks the rest only if the
     * root did not answer up. objects is pruned in place.
     */
    private Future<Void> probeObjectAvailability(JsonObject context, List<Long> objects, JsonArray logs, String probeType, boolean immediateNeighbors, boolean isParent) {
        Promise<Void> promise = Promise.promise();

        JsonObject event = RunbookPluginConfigStore.getStore().getItem(Runbook.RunbookPluginId.PING.getName());

        if (event != null) {
            JsonObject data;
            // bulk ping request for immediate neighbors
            if (immediateNeighbors) {
                // The entities list is a copy, so the request keeps its full list while
                // runPingProbe prunes objects.
                data = new JsonObject().mergeIn(context).mergeIn(event).put("runbook.plugin.entities", new JsonArray(new ArrayList<>(objects))).put(".reply", "yes").put("event.id", CommonUtil.newEventId()).put("event.type", "runbook");

                runPingProbe(data, probeType, logs, objects, false, true).onComplete(response -> {
                    promise.complete();
                });
            } else {
                // ping request for n level parents or children
                data = new JsonObject().mergeIn(context).mergeIn(event).put(".reply", "yes").put("event.id", CommonUtil.newEventId()).put("event.type", "runbook");

                if (isParent) {
                    // pending keeps the full chain so that after pruning the removed part can be
                    // found and its first element taken as the first up parent.
                    ArrayList<Long> pending = new ArrayList<>(objects);

                    data.put("runbook.plugin.entities", new JsonArray(objects));

                    runPingProbe(data, probeType, logs, objects, true, true).onComplete(response -> {
                        if (!objects.isEmpty()) {
                            // A size change means a parent answered up. Example: chain [1, 2, 3,
                            // 4] with 3 up is pruned to [1, 2]; filter leaves [3, 4] in pending
                            // and returns 3, which is then asked for a down interface towards 2.
                            if (probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName()) && pending.size() != objects.size()) {
                                // find the last up parent and check pending instance down requests on it
                                long parent = filter(pending, objects);

                                ArrayList<Long> ids = new ArrayList<>(1);

                                ids.add(parent);

                                checkPendingRequest(context, objects, ids, objects.getLast(), logs, promise, false);
                            } else {
                                // Otherwise, no parent answered up or the probe is not
                                // OBJECT_DOWN, so the last parent left in the chain is marked down
                                // and the others unreachable.
                                markDownLastLeafObject(objects, objects.getLast(), context, logs, promise, true);
                            }
                        } else {
                            // An empty chain means the first parent in order answered up, which
                            // cuts all the rest, so nothing is marked.
                            promise.complete();
                        }
                    });
                } else {
                    // probe the first (root) child first
                    Long child = objects.getFirst();

                    // Only the root child, the immediate child from the earlier stage, is pinged
                    // first.
                    data.put("runbook.plugin.entities", new JsonArray(new ArrayList<>(1)).add(child));

                    runPingProbe(data, probeType, logs, objects, false, false).onComplete(response -> {
                        // The root child is still listed only when it did not answer up; then the
                        // whole chain, root included, is pinged in bulk and the root and every
                        // child still listed are marked unreachable.
                        if (objects.contains(child)) {
                            // root child is not up, probe the rest in bulk
                            data.put("runbook.plugin.entities", new JsonArray(objects));

                            runPingProbe(data, probeType, logs, objects, true, false).onComplete(complete -> {
                                if (complete.succeeded()) {
                                    // runPingProbe always completes its future, so the success
                                    // branch is the one taken.
                                    markDownLastLeafObject(objects, child, context, logs, promise, false);
                                } else {
                                    promise.complete();
                                }
                            });
                        } else {
                            // An up root child ends the chain without pinging its descendants.
                            promise.complete();
                        }
                    });
                }
            }
        } else {
            // Without a ping runbook configuration the list is treated as probed with nothing
            // found.
            LOGGER.warn("failed to find ping runbook...");

            promise.complete();
        }

        return promise.future();
    }

    /**
     * For parents, lastPendingObject is marked down, the event's object unreachable if different,
     * and the rest of the chain unreachable; the promise completes when the down update, including
     * its child sweep, finishes. For children everything is marked unreachable and the promise
     * completes at once. update skips ids already marked, so lastPendingObject appearing again in
     * objects changes nothing.
     */
    private void markDownLastLeafObject(List<Long> objects, long lastPendingObject, JsonObject context, JsonArray logs, Promise<Void> promise, boolean isParent) {
        if (isParent) {
            update(context, "correlated.down.objects", lastPendingObject, logs).onComplete(result -> {
                promise.complete();
            });

            if (lastPendingObject != context.getLong("metric.object")) {
                // the correlated object is unreachable behind the down dependency
                update(context, "correlated.unreachable.objects", context.getLong("metric.object"), logs);
            }
        } else {
            update(context, "correlated.unreachable.objects", lastPendingObject, logs);
        }

        // mark all the remaining objects unreachable
        for (Long pending : objects) {
            update(context, "correlated.unreachable.objects", pending, logs);
        }

        if (!isParent) {
            promise.complete();
        }
    }

    private Future<Void> update(JsonObject context, String correlationObjects, long id, JsonArray logs) {
        /*
         * Marks the object down/unreachable once and suspends its metrics.
         * For a down dependency, its children are marked unreachable as well.
         */
        Promise<Void> promise = Promise.promise();

        try {
            // An id first marked unreachable and later found down is moved to the down list;
            // nothing moves an id the other way.
            if (correlationObjects.equalsIgnoreCase("correlated.down.objects") && context.getJsonArray("correlated.unreachable.objects").contains(id)) {
                context.getJsonArray("correlated.unreachable.objects").remove(id);
            }

            // An id is marked only if it is in none of the down, unreachable or up lists, so each
            // object is marked once per run and objects that answered up are never marked by this
            // method.
            if (!context.getJsonArray(correlationObjects).contains(id) && !context.getJsonArray(correlationObjects.equalsIgnoreCase("correlated.down.objects") ? "correlated.unreachable.objects" : "correlated.down.objects").contains(id) && !context.getJsonArray("correlated.up.objects").contains(id)) {
                LOGGER.info(String.format("updating status for object :%s  with status ; %s ", ObjectConfigStore.getStore().getItem(id), correlationObjects.equalsIgnoreCase("correlated.down.objects") ? "Down" : "Unreachable"));

                // update current availability status.
                ObjectStatusCacheStore.getStore().updateItem(id, correlationObjects.equalsIgnoreCase("correlated.down.objects") ? "Down" : "Unreachable", DateTimeUtil.currentSeconds());

                context.getJsonArray(correlationObjects).add(id);

                // Down objects keep their availability metrics enabled; unreachable ones have
                // every enabled metric suspended.
                suspendMetric(id, logs, correlationObjects.equalsIgnoreCase("correlated.down.objects"));

                // JsonObject.mergeIn copies entries shallowly, so object describes the marked
                // object while still sharing the run's result arrays and probe type.
                JsonObject object = new JsonObject().mergeIn(context).mergeIn(ObjectConfigStore.getStore().getItem(id));

                if (object != null) {
                    // Servers hosted on the marked object have their metrics suspended when the
                    // probe is OBJECT_DOWN.
                    object.put("metric.object", object.getLong("id"));
                    // suspend metrics of the servers hosted on this object (virtual instances/cloud)
                    runCorrelation(logs, object.getLong("id"), AIOpsConstants.getMetricPlugin(object.getString("object.type")), object);

                    // Discoverable instances are reported Unreachable only for objects other than
                    // the event's own; the event's object is handled by the forward correlation.
                    if (!context.getLong("metric.object").equals(id)) {
                        updateInstanceStatus(object, logs);
                    }
                }

                // find immediate children and update its status to unreachable
                if (correlationObjects.equalsIgnoreCase("correlated.down.objects") && !context.getLong("metric.object").equals(id)) {
                    // For a down object other than the event's own, its children are fetched
                    // top-to-bottom, pinged, and those that stay silent are held in the running
                    // set and marked unreachable; the promise completes only after this.
                    vertx.eventBus().request("dependency.query", new JsonObject().mergeIn(context).put(".reply", "yes")
                            .put("event.type", "availability.correlation")
                            .put("entity.id", id)
                            .put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName())
                            .put("dependency.format", AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName()), this.deliveryOptions, (AsyncResult<Message<JsonObject>> response) -> {
                        ArrayList<Long> adjunctChildren = new ArrayList<>();

                        try {
                            if (response.succeeded()) {
                                JsonObject result = response.result().body().getJsonObject("result");

                                if (result != null) {
                                    // The running-probe snapshot excludes children already held by
                                    // any run; passing parent true turns off the instance link
                                    // filter.
                                    qualifyChildren(result, context, adjunctChildren, true, true, logs, context.getJsonArray("correlation.running.probes"));
                                }
                            }

                            // The ping is sent even when the dependency query failed, then with an
                            // empty entity list.
                            JsonObject event = new JsonObject().mergeIn(context).mergeIn(RunbookPluginConfigStore.getStore().getItem(Runbook.RunbookPluginId.PING.getName()));

                            event.put(".reply", "yes").put("runbook.plugin.entities", new JsonArray(adjunctChildren)).put("event.id", CommonUtil.newEventId()).put("event.type", "runbook");

                            runPingProbe(event, context.getString("availability.probe.type"), logs, adjunctChildren, false, true).onComplete(result -> {
                                logs.add(String.format("updating children %s of parent %s at %s", ObjectConfigStore.getStore().getObjectNames(new JsonArray(new ArrayList<>(adjunctChildren))), ObjectConfigStore.getStore().getObjectName(id), DateTimeUtil.timestamp()));
                                // add children to running probe object.
                                this.runningProbes.get(context.getString("availability.probe.type")).addAll(adjunctChildren);

                                // Each child goes through update as unreachable, which suspends
                                // its metrics but does not look further down.
                                adjunctChildren.forEach(adjunctChild -> update(context, "correlated.unreachable.objects", adjunctChild, logs));

                                promise.complete();
                            });
                        } catch (Exception exception) {
                            LOGGER.error(exception);
                        }
                    });
                } else {
                    promise.complete();
                }
            } else {
                promise.complete(); // already marked
            }
        } catch (Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }

    /**
     * Sends one runbook request and records the replies: every replying object is added to
     * correlation.objects, and those with status succeed to correlated.up.objects and are released
     * from the probe type's running set. objects is then pruned in place. The future always
     * completes, even on a failed request, so callers go on with what is left in objects.
     */
    private Future<Void> runPingProbe(JsonObject context, String probeType, JsonArray logs, List<Long> objects, boolean bulk, boolean isParent) {
        Promise<Void> promise = Promise.promise();

        Set<Object> probes = this.runningProbes.get(probeType);

        // context here is a shallow mergeIn copy of the run's context, so adding to its
        // correlated.up.objects and correlation.objects updates the run's own arrays.
        vertx.eventBus().request("runbook", context, this.deliveryOptions, response -> {
            try {
                if (response.succeeded()) {
                    JsonObject result = (JsonObject) response.result().body();

                    JsonArray contexts = result.getJsonArray("event.reply.contexts");

                    if (contexts != null && !contexts.isEmpty()) {
                        for (int i = 0; i < contexts.size(); i++) {
                            JsonObject correlation = contexts.getJsonObject(i);

                            // Only status succeed counts as answering the ping; any other status
                            // is logged as down or unreachable.
                            if (correlation.getString("status").equalsIgnoreCase("succeed")) {
                                context.getJsonArray("correlated.up.objects").add(correlation.getLong("metric.object"));

                                probes.remove(correlation.getLong("metric.object"));

                                logs.add(String.format("object %s is up at %s", correlation.getString("object.name"), DateTimeUtil.timestamp()));
                            } else {
                                logs.add(String.format("object %s is down/unreachable at %s", correlation.getString("object.name"), DateTimeUtil.timestamp()));
                            }

                            context.getJsonArray("correlation.objects").add(correlation.getLong("metric.object"));
                        }
                    } else {
                        LOGGER.info("Invalid runbook response");
                    }
                } else {
                    LOGGER.error(response.cause());

                    logs.add(String.format("getting exception %s for objects %s availability", response.cause(), objects));
                }

                // remove up objects; for bulk parent probes, also drop every object after the first up one
                Iterator<Long> object = objects.iterator();

                // Marks that the first up object has been met while walking a bulk parent chain.
                boolean found = false;

                while (object.hasNext()) {
                    Long ping = object.next();

                    // Bulk parent chains run from the immediate parent upward, so the first up
                    // parent and every parent after it are removed; example [1, 2, 3, 4] with 3 up
                    // leaves [1, 2]. Other calls just remove each up object.
                    if (bulk) {
                        if (isParent) {
                            if (found) {
                                object.remove();
                            } else if (context.getJsonArray("correlated.up.objects").contains(ping)) {
                                found = true;

                                object.remove();
                            }
                        } else {
                            if (context.getJsonArray("correlated.up.objects").contains(ping)) {
                                object.remove();
                            }
                        }
                    } else {
                        if (context.getJsonArray("correlated.up.objects").contains(ping)) {
                            object.remove();
                        }
                    }
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            } finally {
                // Completing in finally keeps the caller's chain moving even after an exception
                // while reading the reply.
                promise.complete();
            }
        });

        return promise.future();
    }

    /**
     * Collects the n-level children below parent into children.get(parent), holding the root and
     * every found child in the running set; the future completes even when the query fails.
     */
    private Future<Void> buildChildrenDependencies(JsonObject context, long parent, Map<Long, List<Long>> children, long id, JsonArray logs) {
        Promise<Void> promise = Promise.promise();

        JsonArray probes = context.getJsonArray("correlation.running.probes");

        String probeType = context.getString("availability.probe.type");

        // The root is held before the query, so runs started meanwhile see it in their
        // running-probe snapshot.
        this.runningProbes.get(probeType).add(id);

        logs.add(String.format("finding n level child for object %s from dependencies at %s", ObjectConfigStore.getStore().getObjectName(id), DateTimeUtil.timestamp()));

        // context is the per-object copy made by the caller, so the request fields put here do not
        // leak into the run's context.
        vertx.eventBus().request("dependency.query", context.put(".reply", "yes").put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("dependency.format", AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName()), this.deliveryOptions, response -> {
            try {
                ArrayList<Long> results = new ArrayList<>();

                if (response.succeeded()) {
                    JsonObject result = ((JsonObject) response.result().body()).getJsonObject("result");

                    if (result != null) {
                        // Walks the nested dependency.children tree and appends qualifying
                        // hypervisors to results in visit order.
                        qualifyChildren(result, children, parent, results, id, probes, logs);
                    }
                }

                if (!results.isEmpty()) {
                    children.get(parent).addAll(results);

                    this.runningProbes.get(probeType).addAll(results);

                    logs.add(String.format("n level child for object %s from dependencies are %s at %s", ObjectConfigStore.getStore().getObjectName(id), ObjectConfigStore.getStore().getObjectNames(new JsonArray(new ArrayList<>(results))), DateTimeUtil.timestamp()));
                } else {
                    logs.add(String.format("n level child not found for object %s from dependencies at %s", ObjectConfigStore.getStore().getObjectName(id), DateTimeUtil.timestamp()));
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }

            promise.complete();
        });

        return promise.future();
    }

    /**
     * Recursive child walk for one chain: a child with a Long destination that is a hypervisor but
     * neither an HCI nor a virtualization cluster, passes eligibleChild and is not yet collected
     * for the chain is added, and its own children are walked.
     */
    private void qualifyChildren(JsonObject payload, Map<Long, List<Long>> children, long parent, List<Long> adjunctChildren, long id, JsonArray probes, JsonArray logs) {
        try {
            JsonArray metrics = payload.getJsonArray("dependency.children");

            if (metrics != null && !metrics.isEmpty()) {
                for (int i = 0; i < metrics.size(); i++) {
                    JsonObject metric = metrics.getJsonObject(i);

                    if (metric.getValue("dependency.destination") instanceof Long) {
                        Long adjunctChild = metric.getLong("dependency.destination");

                        JsonObject item = ObjectConfigStore.getStore().getItem(adjunctChild);

                        if (item != null) {
                            // A child with ping disabled ends this level's loop via return, so
                            // siblings after it are not visited.
                            if (!checkPingStatus(adjunctChild)) {
                                logs.add(String.format("ping is disabled for %s monitor", item.getString("object.name")));

                                return;
                            }

                            if (!NMSConstants.isHCICluster(item.getString("object.type")) && NMSConstants.isHypervisor(item.getString("object.type")) && !NMSConstants.isVirtualizationCluster(item.getString("object.type"))) {
                                /*
                                    only hypervisors qualify, HCI and virtualization clusters are skipped from correlation.
                                 */
                                if (adjunctChild > GlobalConstants.DUMMY_ID && parent != adjunctChild && !adjunctChildren.contains(adjunctChild) && !children.get(parent).contains(adjunctChild)) {
                                    // eligibleChild rejects the chain root id, ids in the
                                    // running-probe snapshot and service checks.
                                    if (eligibleChild(adjunctChild, id, probes)) {
                                        adjunctChildren.add(adjunctChild);

                                        qualifyChildren(metric, children, parent, adjunctChildren, id, probes, logs);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Collects the n-level parents above parent into parents.get(parent) by walking the
     * bottom-to-top view, holding the root and every found parent in the running set; the future
     * completes even when the query fails.
     */
    private Future<Void> buildParentDependencies(JsonObject context, long parent, Map<Long, List<Long>> parents, JsonArray logs) {
        Promise<Void> promise = Promise.promise();

        JsonArray probes = context.getJsonArray("correlation.running.probes");

        String probeType = context.getString("availability.probe.type");

        this.runningProbes.get(probeType).add(parent);

        logs.add(String.format("finding n level parent for object %s from dependencies at %s", ObjectConfigStore.getStore().getObjectName(parent), DateTimeUtil.timestamp()));

        vertx.eventBus().request("dependency.query", context.put(".reply", "yes").put("event.type", "availability.correlation").put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("dependency.format", AIOpsConstants.DependencyFormat.BOTTOM_TOP_HIERARCHY.getName()), this.deliveryOptions, response -> {
            try {
                LinkedList<Long> results = new LinkedList<>();

                if (response.succeeded()) {
                    JsonObject result = ((JsonObject) response.result().body()).getJsonObject("result");

                    if (result != null) {
                        // results is a LinkedList because qualifyParents may drop its last entry
                        // when the walk loops back to the root.
                        qualifyParents(result, parents, parent, results, probes, logs);
                    }
                }

                if (!results.isEmpty()) {
                    parents.get(parent).addAll(results);

                    this.runningProbes.get(probeType).addAll(results);

                    logs.add(String.format("n level parent for object %s from dependencies are %s at %s", ObjectConfigStore.getStore().getObjectName(parent), ObjectConfigStore.getStore().getObjectNames(new JsonArray(new ArrayList<>(results))), DateTimeUtil.timestamp()));
                } else {
                    logs.add(String.format("n level parent not found for object %s from dependencies at %s", ObjectConfigStore.getStore().getObjectName(parent), DateTimeUtil.timestamp()));
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }

            promise.complete();
        });

        return promise.future();
    }

    // keep building parents
    private void qualifyParents(JsonObject payload, Map<Long, List<Long>> map, long parent, LinkedList<Long> parents, JsonArray probes, JsonArray logs) {
        try {
            // Each level of the bottom-to-top view nests its own dependency.parent array, so the
            // recursion follows the chain upward and results end up ordered from nearest to
            // farthest.
            JsonArray metrics = payload.getJsonArray("dependency.parent");

            if (metrics != null && !metrics.isEmpty()) {
                for (int i = 0; i < metrics.size(); i++) {
                    JsonObject metric = metrics.getJsonObject(i);

                    long adjunctParent = CommonUtil.getLong(metric.getLong("dependency.destination"));

                    // A parent with ping disabled ends this level's loop, so later entries at this
                    // level are not visited.
                    if (!checkPingStatus(adjunctParent)) {
                        logs.add(String.format("ping is disabled for %s monitor", ObjectConfigStore.getStore().getObjectName(adjunctParent)));

                        return;
                    }

                    // Ids at or below GlobalConstants.DUMMY_ID, ids already in the chain and ids
                    // already stored for this root are skipped; eligibleParent also rejects held
                    // ids and service checks.
                    if (adjunctParent > GlobalConstants.DUMMY_ID && !parents.contains(adjunctParent) && !map.get(parent).contains(adjunctParent)) {
                        if (eligibleParent(adjunctParent, probes)) {
                            // Reaching the root again means a cycle: the last collected parent is
                            // dropped and this level stops. Example: root 5 reaching 8 and then 5
                            // leaves [] rather than [8].
                            if (parent == adjunctParent) {
                                parents.removeLast();

                                break;
                            }

                            parents.add(adjunctParent);

                            qualifyParents(metric, map, parent, parents, probes, logs);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    // collect immediate parents
    private void qualifyParents(JsonObject payload, JsonObject context, List<Long> parents, JsonArray logs, JsonArray probes) {
        try {
            // Immediate parents come from the one-level bottom-to-top view, excluding the event's
            // own object, duplicates, ids at or below DUMMY_ID and ids held by running probes; a
            // parent with ping disabled ends the loop and keeps those found before it.
            JsonArray items = payload.getJsonArray("dependency.parent");

            if (items != null && !items.isEmpty()) {
                for (int i = 0; i < items.size(); i++) {
                    JsonObject item = items.getJsonObject(i);

                    long parent = CommonUtil.getLong(item.getLong("dependency.destination"));

                    if (!checkPingStatus(parent)) {
                        logs.add(String.format("ping is disabled for %s monitor", ObjectConfigStore.getStore().getObjectName(parent)));

                        return;
                    }

                    if (parent > GlobalConstants.DUMMY_ID && context.getLong("metric.object") != parent && !parents.contains(parent) && !probes.contains(parent)) {
                        parents.add(parent);
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Collects children from a top-to-bottom view. With parent false only links whose second
     * dash-separated token equals the event's correlation.instance count, unless the event has no
     * instance; example: instance c accepts link x-c-y. Only hypervisors that are neither HCI nor
     * virtualization clusters are taken, and discoverChildren recurses with the link filter off.
     */
    private void qualifyChildren(JsonObject payload, JsonObject context, List<Long> children, boolean discoverChildren, boolean parent, JsonArray logs, JsonArray probes) {
        try {
            JsonArray metrics = payload.getJsonArray("dependency.children");

            if (metrics != null && !metrics.isEmpty()) {
                for (int i = 0; i < metrics.size(); i++) {
                    JsonObject metric = metrics.getJsonObject(i);

                    String[] tokens = metric.getString("dependency.connected.link").split("-");

                    if (metric.getValue("dependency.destination") instanceof Long && (parent || CommonUtil.isNullOrEmpty(context.getString("correlation.instance")) || (tokens.length > 1 && context.getString("correlation.instance").equalsIgnoreCase(tokens[1])))) {
                        Long adjunctChild = metric.getLong("dependency.destination");

                        JsonObject item = ObjectConfigStore.getStore().getItem(adjunctChild);

                        if (item != null) {
                            if (!checkPingStatus(adjunctChild)) {
                                logs.add(String.format("ping is disabled for %s monitor", item.getString("object.name")));

                                // A child with ping disabled ends this level's loop; children of a
                                // skipped type only move on to the next entry.
                                return;
                            }

                            if (NMSConstants.isHCICluster(item.getString("object.type")) || !NMSConstants.isHypervisor(item.getString("object.type")) || NMSConstants.isVirtualizationCluster(item.getString("object.type"))) {
                                continue;
                            }

                            // The event's own object, duplicates, ids at or below DUMMY_ID and ids
                            // in the running-probe snapshot are not collected, and their subtrees
                            // are not walked either.
                            if (adjunctChild > GlobalConstants.DUMMY_ID && !context.getLong("metric.object").equals(adjunctChild) && !children.contains(adjunctChild)) {
                                if (!probes.contains(adjunctChild)) {
                                    children.add(adjunctChild);

                                    if (discoverChildren) {
                                        qualifyChildren(metric, context, children, true, true, logs, probes);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Finds the immediate parents and children of the event's object. Parents are looked up only
     * for OBJECT_DOWN and children only for network device types, so other cases may end with
     * none.
     */
    private Future<Void> getImmediateNeighbors(JsonObject payload, List<Long> parents, List<Long> children, JsonArray logs, JsonObject context, NMSConstants.Category category) {
        Promise<Void> promise = Promise.promise();

        if (category == NMSConstants.Category.CLOUD || category == NMSConstants.Category.VIRTUALIZATION || category == NMSConstants.Category.HCI) { // skip neighbors for cloud, virtualization and HCI objects
            promise.complete();
        } else {
            ArrayList<Future<Void>> promises = new ArrayList<>();

            String probeType = context.getString("availability.probe.type");

            if (probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName())) {
                promises.add(getImmediateNeighbors(payload, context, parents, children, logs, true, probeType));
            }

            if (NMSConstants.NETWORK_DEVICES.contains(payload.getString("object.type"))) {
                promises.add(getImmediateNeighbors(payload, context, parents, children, logs, false, probeType));
            }

            // Both lookups complete even when they fail, so the promise completes once both are
            // done.
            Future.join(promises).onComplete(event -> {
                promise.complete();
            });
        }

        return promise.future();
    }

    /**
     * One dependency lookup: build true asks for the bottom-to-top view and collects parents,
     * false the top-to-bottom view and collects children without descending. Found ids are added
     * to the probe type's running set at once. The future completes in every case, with failures
     * only written to the logs.
     */
    private Future<Void> getImmediateNeighbors(JsonObject payload, JsonObject context, List<Long> parents, List<Long> children, JsonArray logs, boolean build, String probeType) {
        Promise<Void> promise = Promise.promise();

        String objectName = context.getString("object.name");

        vertx.eventBus().request("dependency.query", payload.put(".reply", "yes").put("recursive.dependencies", "no").put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("event.type", "availability.correlation").put("dependency.format", build ? AIOpsConstants.DependencyFormat.BOTTOM_TOP_HIERARCHY.getName() : AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName()), this.deliveryOptions, response -> {
            try {
                if (response.succeeded()) {
                    JsonObject result = ((JsonObject) response.result().body()).getJsonObject("result");

                    if (build) {
                        qualifyParents(result, context, parents, logs, context.getJsonArray("correlation.running.probes"));
                    } else {
                        qualifyChildren(result, context, children, false, false, logs, context.getJsonArray("correlation.running.probes"));
                    }

                    if (build && !parents.isEmpty()) {
                        logs.add(String.format("immediate parents for object %s are %s at %s", objectName, ObjectConfigStore.getStore().getObjectNames(new JsonArray(parents)), DateTimeUtil.timestamp()));

                        this.runningProbes.get(probeType).addAll(parents);
                    }

                    if (!build && !children.isEmpty()) {
                        logs.add(String.format("immediate children for object %s are %s at %s", objectName, ObjectConfigStore.getStore().getObjectNames(new JsonArray(children)), DateTimeUtil.timestamp()));

                        this.runningProbes.get(probeType).addAll(children);
                    }
                } else {
                    logs.add(String.format("failed to find immediate %s for object %s, reason: %s at %s", build ? "parent" : "child", objectName, response.cause(), DateTimeUtil.timestamp()));
                }
            } catch (Exception exception) {
                LOGGER.error(exception);

                logs.add(String.format("failed to find immediate %s for object %s, reason: %s at %s", build ? "parent" : "child", objectName, exception.getMessage(), DateTimeUtil.timestamp()));
            }

            promise.complete();
        });

        return promise.future();
    }

    /**
     * Maps a probe type to itself and its pair, the up types or the down types, and asks this
     * engine's query consumer for the ids they hold; example: INSTANCE_DOWN queries OBJECT_DOWN
     * and INSTANCE_DOWN.
     */
    private Future<JsonArray> getRunningProbes(String probeType) {
        Promise<JsonArray> promise = Promise.promise();

        JsonArray probes = switch (AIOpsConstants.AvailabilityProbeType.valueOfName(probeType)) {
            case OBJECT_UP, INSTANCE_UP ->
                    new JsonArray(new ArrayList<>(2)).add(AIOpsConstants.AvailabilityProbeType.OBJECT_UP.getName()).add(AIOpsConstants.AvailabilityProbeType.INSTANCE_UP.getName());
            case OBJECT_DOWN, INSTANCE_DOWN ->
                    new JsonArray(new ArrayList<>(2)).add(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName()).add(AIOpsConstants.AvailabilityProbeType.INSTANCE_DOWN.getName());
        };

        vertx.eventBus().request(config().getString("event.type") + ".query", new JsonObject().put("bulk.query", "yes").put("availability.probe.type", probes).put("correlated.object.query", "no"), this.deliveryOptions, (AsyncResult<Message<JsonArray>> response) -> {
            promise.complete(response.result().body());
        });
        return promise.future();
    }

    /**
     * A parent qualifies when it exists in the object store, is not in the running-probe snapshot
     * and is not a service check.
     */
    private boolean eligibleParent(long id, JsonArray probes) {
        JsonObject object = ObjectConfigStore.getStore().getItem(id);

        return object != null && !probes.contains(object.getLong("id")) && !object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName());
    }

    /**
     * Same test as eligibleParent, additionally rejecting the chain's own root id.
     */
    private boolean eligibleChild(long id, long parent, JsonArray probes) {
        JsonObject object = ObjectConfigStore.getStore().getItem(id);

        return object != null && !object.getLong("id").equals(parent) && !probes.contains(object.getLong("id")) && !object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName());
    }

    /**
     * Reports every discoverable instance of the event's object as Unreachable through the metric
     * enricher, one message per metric whose plugin has discoverable instances.
     */
    private void updateInstanceStatus(JsonObject context, JsonArray logs) {
        try {
            LOGGER.info(String.format("updating status of %s object's instances", context.getString("object.name")));

            List<JsonObject> metrics = MetricConfigStore.getStore().getItemsByObject(context.getLong("metric.object"));

            for (JsonObject metric : metrics) {
                updateDiscoverableInstances(context.getLong("metric.object"), metric.getString("metric.plugin"), metric, context, logs, "Unreachable");
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Builds an instance status result for one metric: every instance of the plugin's discoverable
     * type gets the given status, the result is appended to event.instances, and the merged event
     * and metric are sent to metric.enricher. Plugins without discoverable instances, or with none
     * found, send nothing.
     */
    private void updateDiscoverableInstances(long id, String metricPlugin, JsonObject metric, JsonObject event, JsonArray logs, String status) {
        try {
            if (NMSConstants.DISCOVERABLE_INSTANCE_PLUGINS.containsKey(metricPlugin)) {
                JsonArray instances = MetricConfigStore.getStore().getMetricInstancesByInstanceType(id, NMSConstants.DISCOVERABLE_INSTANCE_PLUGINS.get(metricPlugin));

                String instanceName = NMSConstants.DISCOVERABLE_INSTANCES.get(metricPlugin);

                if (instanceName != null && !instances.isEmpty()) {
                    JsonArray messages = new JsonArray();

                    for (int i = 0; i < instances.size(); i++) {
                        messages.add(new JsonObject().put(instanceName, instances.getString(i)).put("status", status));
                    }

                    if (logs != null) {
                        logs.add(String.format("object %s instances %s changed to %s at %s", ObjectConfigStore.getStore().getObjectName(id), instanceName, status, DateTimeUtil.timestamp()));
                    }

                    JsonObject response = new JsonObject().put(instanceName, messages);

                    // event.instances accumulates across calls, so one context collects the
                    // results of every metric it is used for.
                    if (!event.containsKey("instances")) {
                        event.put("instances", new JsonArray());
                    }

                    event.getJsonArray("instances").add(response);

                    // plugin.id comes from the metric context, while object.id and object.groups
                    // come from the event.
                    vertx.eventBus().send("metric.enricher", new JsonObject().mergeIn(event).mergeIn(metric).put("plugin.id", metric.getJsonObject("metric.context").getInteger("plugin.id")).put("object.id", event.getInteger("object.id")).put("object.groups", event.getJsonArray("object.groups")).put("result", response));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Suspends the object's enabled metrics whose metric.type equals the application name; metrics
     * in other states are skipped.
     */
    private void suspendMetric(List<JsonObject> instances, String app, JsonArray logs, long id) {
        String object = ObjectConfigStore.getStore().getObjectName(id);

        instances.stream().filter(instance -> instance.getString("metric.type").equalsIgnoreCase(app)).filter(instance -> instance.getString("metric.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())).toList().forEach(instance -> {
            logs.add(String.format("object %s metric %s state changed to unreachable and deleting metric from polling scheduler at %s", object, instance.getString("metric.name"), DateTimeUtil.timestamp()));

            vertx.eventBus().send("metric.suspend", instance);
        });
    }

    /**
     * Undoes a mark: resets the object's status to Unknown, enables every suspended metric and
     * reports its discoverable instances Unknown, then releases the id from the running set of the
     * given probe type.
     */
    private void enableMetric(long id, JsonArray logs, String correlation, JsonObject context) {
        try {
            String name = ObjectConfigStore.getStore().getObjectName(id);

            // reset current availability status to unknown
            ObjectStatusCacheStore.getStore().updateItem(id, "Unknown", DateTimeUtil.currentSeconds());

            List<JsonObject> metrics = MetricConfigStore.getStore().getItemsByObject(id);

            for (JsonObject metric : metrics) {
                if (metric.getString("metric.state").equalsIgnoreCase(NMSConstants.State.SUSPEND.name())) {
                    if (logs != null) {
                        logs.add(String.format("enabling metric %s of object %s at %s", metric.getString("metric.name"), name, DateTimeUtil.timestamp()));
                    }

                    vertx.eventBus().send("metric.enable", metric);

                    updateDiscoverableInstances(id, metric.getString("metric.plugin"), metric, context, logs, "Unknown");
                }
            }

            // A null correlation, as from the delete notification, releases the id from every
            // probe type's set.
            if (correlation != null) {
                this.runningProbes.get(correlation).remove(id);
            } else {
                for (AIOpsConstants.AvailabilityProbeType type : AIOpsConstants.AvailabilityProbeType.values()) {
                    this.runningProbes.get(type.getName()).remove(id);
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Stops the event engine with the verticle's stop promise; the state maps are not written
     * here.
     */
    @Override
    public void stop(Promise<Void> promise) {
        this.eventEngine.stop(vertx, promise);
    }

}
