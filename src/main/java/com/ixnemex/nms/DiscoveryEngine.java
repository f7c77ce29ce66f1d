/*
 * Runs network discovery as a Vert.x verticle: it expands a discovery profile into targets, queues
 * one discovery event per target, and hands those events in batches to a shared worker pool after
 * ping and port pre-checks. On a standalone app node or a primary install, event-bus handlers for
 * run, complete and abort drive a discovery's whole lifecycle; other nodes only keep the
 * per-discovery queues and free-slot counters. A 500 ms periodic timer drains the queues into
 * batches, and each finished batch returns its slot through complete(). On completion, results are
 * merged with the previous run, saved, and summarized into the discovery record, its scheduler and
 * notifications.
 */
package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.api.APIUtil;
import com.ixnemex.api.Discovery;
import com.ixnemex.api.Tag;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.store.ArchivedObjectConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.DNSCacheStore;
import com.ixnemex.store.DiscoveryCacheStore;
import com.ixnemex.store.DiscoveryConfigStore;
import com.ixnemex.store.EventCacheStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectManagerCacheStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.SNMPDeviceCatalogConfigStore;
import com.ixnemex.store.SchedulerCacheStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PingUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * Keeps its queues and counters in plain instance maps that are read and changed from the
 * verticle's event-bus and timer handlers. The lifecycle handlers, the batch dispatcher and the
 * private helpers all share those two maps, so the order of slot and queue updates described below
 * matters whenever a handler is changed.
 */
public class DiscoveryEngine extends AbstractVerticle {
    private static final Logger LOGGER = new Logger(DiscoveryEngine.class, "nms", "Discovery Engine");
    /**
     * Named shared worker pool that runs the blocking ping, port and worker-spawn step of every
     * batch. Its size comes from configuration, and a task running past 60 minutes is reported by
     * Vert.x's blocked-thread checker. stop() closes it.
     */
    private final WorkerExecutor workerExecutor = Bootstrap.vertx().createSharedWorkerExecutor("Discovery Engine", MotadataConfigUtil.getDiscoveryWorkers(), 60, TimeUnit.MINUTES);
    /**
     * Pending discovery events per discovery id, in arrival order. The "discovery" consumer
     * appends to a queue, the periodic timer takes events from the front as it builds batches, and
     * remove() drops a whole queue. An event whose id has no key here is ignored, so
     * "discovery.run" must create the queue before that discovery's target events arrive.
     */
    private final Map<Long, List<JsonObject>> discoveryEvents = new HashMap<>();

    /**
     * Free worker slots per discovery id. Each starts at the configured event-queue size, drops by
     * one for every non-empty batch the timer dispatches, and rises by one in complete() when that
     * batch ends. Removing a key makes later complete() calls for that id do nothing, and the
     * abort and completion paths use this to stop the slot accounting.
     */
    private final Map<Long, Integer> idleWorkersByDiscovery = new HashMap<>();
    /**
     * Number of empty queues the timer has seen since it last found work. Each key checked with an
     * empty queue adds one, and any non-empty queue resets the count to zero, so the value spans
     * all discoveries and not just one.
     */
    private int eventProbes;
    /**
     * Ensures only one periodic dispatcher runs at a time. It is set when the timer starts and
     * cleared when the timer cancels itself, so the next incoming event starts a new timer.
     */
    private boolean timeHandlerActive = false;

    /**
     * Registers every consumer and then completes the promise at once, without waiting for any
     * discovery. The handlers registered depend on the node's bootstrap type and installation
     * mode, which are read once, here.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception {
        // Answers a health probe. pending.events is the sum of all queue lengths and idle.workers
        // is the sum of free slots. Example: queues holding 4 and 0 events, with 2 and 10 free
        // slots, report 4 and 12.
        vertx.eventBus().localConsumer("engine.stats", message -> {
            // In dev mode the stats are published to every consumer, otherwise they are sent point
            // to point. The address is the local stats reply address unless this node is a
            // collector or a secondary install, in which case the stats go through "remote".
            if(MotadataConfigUtil.devMode()){
                vertx.eventBus().publish((Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()))? "engine.stats.response" : "remote", new JsonObject().put("event.type", "engine.stats").put("engine.type", "discovery").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("remote.event.processor.type", Bootstrap.bootstrapType().name()).put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).put("health.stats",new JsonObject().put("pending.events", discoveryEvents.values().stream().map(List::size).reduce(0, Integer::sum)).put("idle.workers", idleWorkersByDiscovery.values().stream().reduce(0, Integer::sum))));
            } else {
                vertx.eventBus().send((Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()))? "engine.stats.response" : "remote", new JsonObject().put("event.type", "engine.stats").put("engine.type", "discovery").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("remote.event.processor.type", Bootstrap.bootstrapType().name()).put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).put("health.stats",new JsonObject().put("pending.events", discoveryEvents.values().stream().map(List::size).reduce(0, Integer::sum)).put("idle.workers", idleWorkersByDiscovery.values().stream().reduce(0, Integer::sum))));
            }
        });
        // Only a standalone app node or a primary install owns the discovery lifecycle: starting,
        // results, status updates and notifications. Every other node takes the else branch below
        // and only mirrors the queue and slot bookkeeping for the ids it is told about.
        if ((Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP && Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name())) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {
            vertx.eventBus().localConsumer("discovery.run", message -> {
                try {
                    var event = (JsonObject) message.body();
                    var discoveryId = event.getLong("id");
                    var discovery = DiscoveryConfigStore.getStore().getItem(discoveryId);
                    // The stored profile keeps extra settings nested under discovery.context.
                    // Flattening them into the top level lets start() and the target events read
                    // them as ordinary discovery keys.
                    if (discovery.containsKey("discovery.context")) {
                        discovery.mergeIn(discovery.getJsonObject("discovery.context"));
                        discovery.remove("discovery.context");
                    }
                    // Copies the current down-interface setting into the discovery, so every
                    // target event built from it in start() carries the setting.
                    discovery.put("discover.down.interface.status", MotadataConfigUtil.getDownInterfaceDiscoveryStatus());
                    // The queue and the full slot count are created before start() runs, because
                    // start() sends the target events at once and the "discovery" consumer drops
                    // any event whose id has no queue.
                    discoveryEvents.put(discovery.getLong("id"), new ArrayList<>());
                    idleWorkersByDiscovery.put(discovery.getLong("id"), MotadataConfigUtil.getDiscoveryEventQueueSize());
                    // A run triggered by a scheduler carries event.scheduler, and in that case
                    // these cache and config running-state updates are not made here.
                    if (!event.containsKey("event.scheduler")) {
                        DiscoveryCacheStore.getStore().startDiscovery(discoveryId);
                        DiscoveryConfigStore.getStore().markDiscoveryStatusAsRunning(discoveryId);
                    }
                    LOGGER.debug(String.format("discovery %s started successfully...", discovery.getString("discovery.name")));
                    // Tells remote event processors about the run, so their own "discovery.run"
                    // handler (the else branch below) creates a matching queue and slot count for
                    // this id.
                    vertx.eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("change.notification.type", EventBusConstants.ChangeNotificationType.RUN_DISCOVERY.name()).put("event.topic", "remote.event.processor ").put("id", discoveryId));
                    // Registers the run itself as a queued event. Because mergeIn(event) comes
                    // last, fields of the incoming message override the defaults set here, and
                    // user.name falls back to "admin" only when the message has none.
                    vertx.eventBus().send("event.add", new JsonObject().put("event.type", "discovery.run").put("event.id", DiscoveryCacheStore.getStore().getDiscoveryEventId(discoveryId)).put("event.state", "queued").put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin").put("event.context", discovery).mergeIn(event));
                    EventBusConstants.publish("ui.notification.discovery.state.change", new JsonObject().put("id", discoveryId).put("state", "Running").put("discovery.status", DiscoveryConfigStore.getStore().getItem(discoveryId).getString("discovery.status")));
                    EventBusConstants.publish("ui.notification.discovery.progress", new JsonObject().put("status", "succeed").put("message", "Calculating discovery range").put("id", discoveryId).put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin"));
                    // start() expands the targets and queues their events; only its failure is
                    // handled here. A successful run ends later through "discovery.complete".
                    start(discovery, event.containsKey("user.name") ? event.getString("user.name") : "admin").onComplete(result -> {
                        if (result.failed()) {
                            // On failure, the run event is failed and the record gets a "Last ran
                            // failed at" status. update() receives null results, which clears the
                            // scheduler context of a scheduled run. The queue, the slot entry and
                            // the remote processors' copies are then torn down.
                            var status = String.format("Last ran failed at %s", DateTimeUtil.timestamp());
                            EventBusConstants.publish("ui.notification.discovery.state.change", new JsonObject().put("id", discoveryId).put("state", "Not Running").put("discovery.status", status));
                            EventBusConstants.publish("ui.notification.discovery.progress", new JsonObject().put("id", discoveryId).put("error.code", "MD038").put("status", "fail").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())).put("message", String.format("Failed to start the discovery, Possible reason: %s", result.cause().getMessage())).put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin"));
                            LOGGER.warn(String.format("failed to start discovery %s due to %s", discovery.getString("discovery.name"), result.cause().getMessage()));
                            vertx.eventBus().send("event.fail", new JsonObject().put("event.id", DiscoveryCacheStore.getStore().getDiscoveryEventId(discoveryId)).put("message", result.cause().getMessage()).put("error.code", "MD038").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
                            update(discoveryId, status, null);
                            remove(discoveryId);
                            idleWorkersByDiscovery.remove(discoveryId);
                            vertx.eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("change.notification.type", EventBusConstants.ChangeNotificationType.COMPLETE_DISCOVERY.name()).put("event.topic", "remote.event.processor ").put("id", discoveryId));
                        }
                    });
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            }).exceptionHandler(LOGGER::error);
            vertx.eventBus().localConsumer("discovery.complete", message -> {
                try {
                    // The message body is the bare discovery id. Work is done only while this
                    // engine still has a queue or slot entry for it, so a second completion for
                    // the same id, or one that arrives after an abort, does nothing.
                    var discoveryId = (Long) message.body();
                    if (discoveryEvents.containsKey(discoveryId) || idleWorkersByDiscovery.containsKey(discoveryId)) {
                        // Removing the queue and the slot entry first means batches still running
                        // find no key in complete(). They then return no slot and do not touch the
                        // queue again.
                        remove(discoveryId);
                        idleWorkersByDiscovery.remove(discoveryId);
                        vertx.eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("change.notification.type", EventBusConstants.ChangeNotificationType.COMPLETE_DISCOVERY.name()).put("event.topic", "remote.event.processor ").put("id", discoveryId));
                        EventBusConstants.publish("ui.notification.discovery.progress", new JsonObject().put("id", discoveryId).put("message", "Please wait while ExampleNMS processes the discovery results"));
                        // Reads the previous run's stored results before drop() deletes that
                        // collection. The map from target to state lets prepare() mark targets
                        // seen before as PROVISION or UNPROVISION instead of NEW. A failed or
                        // empty read leaves the map empty, so every row stays NEW.
                        Bootstrap.configDBService().getAll("discovery.result_" + discoveryId, future -> {
                            var previousDiscoveredObjects = new JsonObject();
                            if (future.succeeded() && !future.result().isEmpty()) {
                                for (var index = 0; index < future.result().size(); index++) {
                                    var result = future.result().getJsonObject(index);
                                    previousDiscoveredObjects.put(result.getString("object.target"), result.getString("object.state"));
                                }
                            }
                            // JsonArray.addAll returns the array it was called on, so objects is
                            // the discovered list with the failed entries appended to it.
                            var objects = DiscoveryCacheStore.getStore().getDiscoveredObjects(discoveryId).addAll(DiscoveryCacheStore.getStore().getFailedObjects(discoveryId));
                            if (objects != null && !objects.isEmpty()) {
                                // prepare() turns raw worker responses into result rows, using the
                                // profile's groups, tags, context and the previous states.
                                var discoveredObjects = prepare(objects, DiscoveryConfigStore.getStore().getItem(discoveryId), previousDiscoveredObjects);
                                vertx.eventBus().send("user.notification", DiscoveryCacheStore.getStore().getDiscoveryStatistics(discoveryId).put("id", discoveryId).put("user.notification.type", "system").put("status", "succeed").put("event.type", "discovery"));
                                // For a scheduled run, the event tracker returns the run event,
                                // and each prepared row is also added to that scheduler's event
                                // list.
                                vertx.eventBus().request("event.tracker", new JsonObject().put("event.id", DiscoveryCacheStore.getStore().getDiscoveryEventId(discoveryId)), reply -> {
                                    if (reply.succeeded()) {
                                        var event = (JsonObject) reply.result().body();
                                        if (!discoveredObjects.isEmpty() && event.containsKey("event.scheduler")) {
                                            for (var index = 0; index < discoveredObjects.size(); index++) {
                                                SchedulerCacheStore.getStore().addSchedulerEvent(event.getLong("event.scheduler"), discoveredObjects.getJsonObject(index));
                                            }
                                        }
                                    }
                                });
                                // The old results are dropped before saveAll, so the collection
                                // holds only this run. drop() completes even when the drop itself
                                // fails, so the save is always attempted. Both a successful and a
                                // failed save end with event.succeed and an update() that carries
                                // the prepared rows.
                                drop(discoveryId).onComplete(asyncResult -> Bootstrap.configDBService().saveAll("discovery.result_" + discoveryId, discoveredObjects, "admin", "127.0.0.1", result -> {
                                    if (result.succeeded()) {
                                        LOGGER.info(String.format("discovery %s result saved successfully...", DiscoveryConfigStore.getStore().getDiscoveryName(discoveryId)));
                                        EventBusConstants.publish("ui.notification.discovery.progress", new JsonObject().put("status", "succeed").put("id", discoveryId));
                                    } else {
                                        EventBusConstants.publish("ui.notification.discovery.progress", new JsonObject().put("status", "fail").put("id", discoveryId).put("error.code", "MD033").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())).put("message", String.format("Failed to save the discovery result in the database, Possible reason: %s", result.cause().getMessage())));
                                        LOGGER.warn(String.format("failed to save discovery %s result in the db...", DiscoveryConfigStore.getStore().getDiscoveryName(discoveryId)));
                                    }
                                    vertx.eventBus().send("event.succeed", new JsonObject().put("event.id", DiscoveryCacheStore.getStore().getDiscoveryEventId(discoveryId)));
                                    var status = String.format("Last ran at %s", DateTimeUtil.timestamp());
                                    // Passing non-null results makes update() send
                                    // scheduler.complete for a scheduled run rather than clearing
                                    // its scheduler context.
                                    update(discoveryId, status, discoveredObjects);
                                    EventBusConstants.publish("ui.notification.discovery.state.change", new JsonObject().put("id", discoveryId).put("state", "Not Running").put("discovery.status", status));
                                }));
                            } else {
                                // With nothing discovered and nothing failed, the run event still
                                // succeeds, but the user notification carries status fail and
                                // update() gets null results.
                                vertx.eventBus().send("event.succeed", new JsonObject().put("event.id", DiscoveryCacheStore.getStore().getDiscoveryEventId(discoveryId)));
                                vertx.eventBus().send("user.notification", DiscoveryCacheStore.getStore().getDiscoveryStatistics(discoveryId).put("id", discoveryId).put("user.notification.type", "system").put("status", "fail").put("event.type", "discovery"));
                                var status = String.format("Last ran at %s", DateTimeUtil.timestamp());
                                update(discoveryId, status, null);
                                EventBusConstants.publish("ui.notification.discovery.state.change", new JsonObject().put("id", discoveryId).put("state", "Not Running").put("discovery.status", status));
                            }
                        });
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            }).exceptionHandler(LOGGER::error);
            vertx.eventBus().localConsumer("discovery.abort", message -> {
                try {
                    // The slot entry is removed before anything else, so batches already running
                    // find no key in complete(). They neither return a slot nor remove the queue.
                    var discoveryId = (Long) message.body();
                    idleWorkersByDiscovery.remove(discoveryId);
                    vertx.eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("change.notification.type", EventBusConstants.ChangeNotificationType.ABORT_DISCOVERY.name()).put("event.topic", "remote.event.processor ").put("id", discoveryId));
                    // Only a discovery the cache still reports as running is aborted. Otherwise
                    // only the remote notification above goes out, and the queue is left for
                    // complete() or a later completion to clear.
                    if (DiscoveryCacheStore.getStore().discoveryRunning(discoveryId)) {
                        // abort() answers every event still queued for this id as aborted and
                        // removes the queue. Batches already handed to workers are not stopped
                        // here.
                        abort(discoveryId);
                        vertx.eventBus().send("event.abort", new JsonObject().put("event.id", DiscoveryCacheStore.getStore().getDiscoveryEventId(discoveryId)));
                        // update() sees "Aborted" in this status and writes only the status, not
                        // the run statistics, and it skips email and SMS.
                        var status = String.format("Aborted at %s", DateTimeUtil.timestamp());
                        update(discoveryId, status, null);
                        EventBusConstants.publish("ui.notification.discovery.state.change", new JsonObject().put("id", discoveryId).put("state", "Not Running").put("discovery.status", status));
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            }).exceptionHandler(LOGGER::error);
        } else {
            // Non-owner nodes only mirror bookkeeping. Their queues fill with "discovery" messages
            // routed to this node, and they answer through "remote" via send(JsonObject).
            vertx.eventBus().localConsumer("discovery.run", message -> {
                var event = (JsonObject) message.body();
                discoveryEvents.put(event.getLong("id"), new ArrayList<>());
                idleWorkersByDiscovery.put(event.getLong("id"), MotadataConfigUtil.getDiscoveryEventQueueSize());
            }).exceptionHandler(LOGGER::error);
            // Completion here drops the queue and the slot entry, so later complete() calls for
            // this id do nothing.
            vertx.eventBus().localConsumer("discovery.complete", message -> {
                remove((Long) message.body());
                idleWorkersByDiscovery.remove(message.body());
            }).exceptionHandler(LOGGER::error);
            // The slot entry is removed before abort() so running batches stop returning slots,
            // and every still-queued event is answered as aborted.
            vertx.eventBus().localConsumer("discovery.abort", message -> {
                idleWorkersByDiscovery.remove(message.body());
                abort((Long) message.body());
            }).exceptionHandler(LOGGER::error);
        }
        // The DUMMY_ID queue is created on every node and remove() never deletes it, so events
        // tagged with that id are always accepted, whether or not any discovery run exists.
        discoveryEvents.put(GlobalConstants.DUMMY_ID, new ArrayList<>());
        idleWorkersByDiscovery.put(GlobalConstants.DUMMY_ID, MotadataConfigUtil.getDiscoveryEventQueueSize());
        vertx.eventBus().localConsumer("discovery", message -> {
            var event = (JsonObject) message.body();
            // An event for an id with no queue is dropped without any reply or failure response.
            if (discoveryEvents.containsKey(event.getLong("id"))) {
                discoveryEvents.get(event.getLong("id")).add(event);
            }
            // The first event after the timer stopped resets the empty counter and starts a new
            // 500 ms dispatcher.
            if (!timeHandlerActive) {
                eventProbes = 0;
                timeHandlerActive = true;
                // dispatches queued events in batches to idle workers; the timer stops after more than 10 empty ticks
                vertx.setPeriodic(500, timer -> discoveryEvents.keySet().forEach(discoveryId -> {
                    try {
                        var iterator = discoveryEvents.get(discoveryId).listIterator();
                        // Worked count: with only the DUMMY_ID queue present and empty, the
                        // counter grows by one per tick, so the timer cancels on the 11th tick,
                        // about 5.5 seconds after it started. Each further empty queue adds one
                        // more per tick and shortens that time.
                        if (iterator.hasNext()) {
                            eventProbes = 0;
                        } else {
                            eventProbes++;
                        }
                        // A batch is built only when the discovery has a free slot and at least
                        // one queued event. Otherwise this key is just counted above and left
                        // alone.
                        if (idleWorkersByDiscovery.get(discoveryId) > 0 && iterator.hasNext()) {
                            var batches = new ArrayList<Map<Long, JsonObject>>();
                            // The first queued event stands for the whole queue in this tick. Its
                            // category, metric plugin, plugin engine and credential profiles
                            // decide whether batching is used, the timeout and which engine runs
                            // every batch built from this queue.
                            var discovery = discoveryEvents.get(discoveryId).getFirst();
                            var metricPlugin = !discoveryId.equals(GlobalConstants.DUMMY_ID) ? discovery.getString("metric.plugin") : null;
                            // Grouping is (not cloud and the plugin supports batches) or metric
                            // plugin is PING. A PING discovery therefore batches even when
                            // hasBatchSupport says no, and a cloud discovery batches only through
                            // that PING case.
                            var batchProbe = !discovery.getString("discovery.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName()) && PluginEngineConstants.hasBatchSupport(discovery) || (metricPlugin != null && metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.PING.getName()));
                            var pluginEngine = PluginEngineConstants.PluginEngine.valueOfName(discovery.getString("plugin.engine"));
                            var allocations = 0;
                            var pendingWorkers = idleWorkersByDiscovery.get(discoveryId);
                            // Without batch support, every worker takes exactly one event.
                            var batchSize = batchProbe ? MotadataConfigUtil.getDiscoveryBatchSize() : 1;
                            // Worked example: 3 free slots, batch size 50 and 120 queued events
                            // give batches of 50, 50 and 20, and the slot count drops to 0. With
                            // batch size 1 and 5 events, 3 single-event batches go out and 2
                            // events wait for the next tick.
                            while (allocations < pendingWorkers && iterator.hasNext()) {
                                allocations++;
                                var events = new HashMap<Long, JsonObject>();
                                batches.add(events);
                                for (var index = 0; index < batchSize; index++) {
                                    if (iterator.hasNext()) {
                                        var discoveryEvent = iterator.next();
                                        events.put(discoveryEvent.getLong("event.id"), discoveryEvent);
                                        // Events leave the queue as they are batched and are never
                                        // put back, so each one is later either handed to a
                                        // worker, answered with a failure, or silently dropped by
                                        // qualify().
                                        iterator.remove();
                                    } else {
                                        break;
                                    }
                                }
                                // A slot is charged only for a non-empty batch. The loop condition
                                // already guarantees at least one event per batch, so each charged
                                // slot matches a batch that will reach complete().
                                if (!events.isEmpty()) {
                                    idleWorkersByDiscovery.put(discoveryId, idleWorkersByDiscovery.get(discoveryId) - 1);
                                }
                            }
                            var index = 0;
                            // The loop runs pendingWorkers times, but only the first
                            // batches.size() passes do work. index walks the batches in the order
                            // they were built.
                            for (var i = 0; i < pendingWorkers; i++) {
                                if (!batches.isEmpty() && index < batches.size()) {
                                    var eventIdsByTarget = new HashMap<String, Long>();
                                    // qualify() removes events the event cache no longer holds,
                                    // for example those deleted by abort(), and fills
                                    // eventIdsByTarget with a map from object.ip to event id for
                                    // the survivors.
                                    var contexts = qualify(batches.get(index), eventIdsByTarget);
                                    index++;
                                    if (contexts != null && !contexts.isEmpty()) {
                                        // The target list is a separate array. The ping and port
                                        // checks remove failed targets from it, from contexts and
                                        // from eventIdsByTarget together, so all three describe
                                        // the same survivors.
                                        var targets = new JsonArray(new ArrayList<>(eventIdsByTarget.keySet()));
                                        // Passing false for ordered lets several batches from this
                                        // tick run at once on the pool. The result handler runs
                                        // back on the verticle's context and returns the slot
                                        // through complete().
                                        workerExecutor.executeBlocking(future -> {
                                            try {
                                                for (var eventId : eventIdsByTarget.values()) {
                                                    // Each event in the batch is marked started with the
                                                    // pool thread's name before any check runs.
                                                    EventBusConstants.startEvent(eventId, Thread.currentThread().getName());
                                                }
                                                // The ping check runs first and removes unreachable
                                                // targets, then the port check sees only the
                                                // survivors. Each check returns false once no
                                                // context remains, which skips the later steps. The
                                                // first remaining context supplies the object type
                                                // and check settings for the whole batch.
                                                if (runPingCheck(contexts, targets, eventIdsByTarget, contexts.values().stream().findFirst().get()) && runPortCheck(contexts, targets, discovery, eventIdsByTarget, contexts.values().stream().findFirst().get(), discoveryId)) {
                                                    var context = contexts.values().stream().findFirst().get();
                                                    // A batch uses the configured batch timeout. A
                                                    // single-event run uses the context's timeout and
                                                    // falls back to 60 seconds when none is set.
                                                    var timeout = batchProbe ? MotadataConfigUtil.getDiscoveryBatchTimeoutSeconds() : context.getInteger("timeout", 60);
                                                    if (discovery.containsKey("discovery.credential.profiles") && !discovery.getJsonArray("discovery.credential.profiles").isEmpty()) {
                                                        // The timeout grows with the number of credential
                                                        // profiles to try. Example: 60 seconds and 3
                                                        // profiles give 180. DUMMY_ID events count the
                                                        // context's own profiles, and real discoveries count
                                                        // the profile list of the queue's first event.
                                                        timeout = discoveryId.equals(GlobalConstants.DUMMY_ID) ? timeout * context.getJsonArray("discovery.credential.profiles").size() : timeout * discovery.getJsonArray("discovery.credential.profiles").size();
                                                    }
                                                    // The worker gets every surviving context together
                                                    // with the event ids still in eventIdsByTarget,
                                                    // which are the targets that passed both checks.
                                                    WorkerUtil.spawnWorker(contexts, context, eventIdsByTarget.values().stream().map(CommonUtil::getLong).collect(Collectors.toList()), timeout, false, pluginEngine, System.currentTimeMillis(), true);
                                                }
                                            } catch (Exception exception) {
                                                LOGGER.error(exception);
                                                // Any exception fails every context still in the
                                                // batch with MD031 and "Internal error". Because
                                                // connectionProbe is false, eventIdsByTarget is left
                                                // as it is.
                                                send(contexts, "MD031", "Internal error", CommonUtil.formatStackTrace(exception.getStackTrace()), targets, false, eventIdsByTarget);
                                            } finally {
                                                // Completing in finally means the result handler,
                                                // and so complete(), runs after every batch,
                                                // including batches that fail or whose checks
                                                // removed all targets.
                                                future.complete();
                                            }
                                        }, false, result -> complete(discoveryId));
                                    } else {
                                        // A batch whose events were all dropped by qualify() never
                                        // reaches the pool, so its slot is returned right away.
                                        complete(discoveryId);
                                    }
                                }
                            }
                        }
                        // The check runs inside the per-key loop, so the timer can cancel partway
                        // through a tick. The remaining keys are still visited in that final tick.
                        if (eventProbes > 10) {
                            vertx.cancelTimer(timer);
                            timeHandlerActive = false;
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                }));
            }
        }).exceptionHandler(LOGGER::error);
        promise.complete();
    }

    /**
     * Returns one slot to the discovery after a batch ends, and only while its slot entry still
     * exists. If the cache no longer reports the discovery as running and its queue is empty, the
     * queue is removed too, so the timer stops visiting that id. DUMMY_ID is never removed.
     */
    private void complete(long discoveryId) {
        if (idleWorkersByDiscovery.containsKey(discoveryId)) {
            if (discoveryId != GlobalConstants.DUMMY_ID && !DiscoveryCacheStore.getStore().discoveryRunning(discoveryId)) {
                if (discoveryEvents.get(discoveryId) != null && discoveryEvents.get(discoveryId).isEmpty()) {
                    remove(discoveryId);
                }
            }
            idleWorkersByDiscovery.put(discoveryId, idleWorkersByDiscovery.get(discoveryId) + 1);
        }
    }

    /**
     * For each queued event, deletes it from the event cache and sends an abort response with
     * error code MD095. A real discovery's queue is taken out of the map. The DUMMY_ID queue is
     * only read, so its list stays registered and its events remain in it.
     */
    private void abort(long discoveryId) {
        if (discoveryEvents.containsKey(discoveryId)) {
            var events = discoveryId == GlobalConstants.DUMMY_ID ? discoveryEvents.get(discoveryId) : discoveryEvents.remove(discoveryId);
            for (JsonObject event : events) {
                EventCacheStore.getStore().deleteItem(event.getLong("event.id"));
                send(event.put("status", "abort").put("error.code", "MD095").put("message", "discovery aborted"));
            }
        }
    }

    /**
     * Only ids greater than DUMMY_ID are removed, which keeps the dummy queue alive through every
     * completion and abort path.
     */
    private void remove(long discoveryId) {
        if (discoveryId > GlobalConstants.DUMMY_ID) {
            discoveryEvents.remove(discoveryId);
        }
    }

    /**
     * Filters a batch in place and returns the same map. Events whose id the event cache no longer
     * holds are removed. Each survivor gets a "qualified" progress note and an eventIdsByTarget
     * entry keyed by its object.ip. Two survivors with the same object.ip leave only the later
     * event id in that map. A null batch is returned unchanged.
     */
    private Map<Long, JsonObject> qualify(Map<Long, JsonObject> context, Map<String, Long> eventIdsByTarget) {
        if (context != null) {
            final var iterator = context.keySet().iterator();
            while (iterator.hasNext()) {
                final var item = context.get(iterator.next());
                if (EventCacheStore.getStore().validItem(item.getLong("event.id"))) {
                    eventIdsByTarget.put(item.getString("object.ip"), item.getLong("event.id"));
                    EventBusConstants.updateEvent(item.getLong("event.id"), String.format("Event qualified for running at %s", DateTimeUtil.timestamp()));
                } else {
                    iterator.remove();
                }
            }
        }
        return context;
    }

    /**
     * Port pre-check for object types that need one. A target passes when the port connects or
     * when port.check.status is "no". PORT-type objects finish here with a successful
     * single-object result, while other types continue at 66.66 percent. Unreachable targets fail
     * with MD002 and are removed from contexts, targets and eventIdsByTarget. Returns false when
     * nothing is left to spawn a worker for.
     */
    private boolean runPortCheck(Map<Long, JsonObject> contexts, JsonArray targets, JsonObject discovery, Map<String, Long> eventIdsByTarget, JsonObject event, Long discoveryId) {
        var status = true;
        try {
            var objectType = NMSConstants.Type.valueOfName(event.getString("object.type"));
            if (NMSConstants.portCheckRequire(objectType)) {
                // A real discovery uses the profile's port. DUMMY_ID events carry their own port
                // in the representative event.
                var port = (discovery != null && !discoveryId.equals(GlobalConstants.DUMMY_ID)) ? discovery.getInteger("port") : event.getInteger("port");
                var iterator = targets.iterator();
                while (iterator.hasNext()) {
                    var target = CommonUtil.getString(iterator.next());
                    var eventId = eventIdsByTarget.get(target);
                    // a port check status other than "yes" skips probing the port
                    if (event.containsKey("port.check.status") && (!event.containsKey("port.check.status") || !event.getString("port.check.status").equalsIgnoreCase("yes"))) {
                        // Only "no" counts as a pass without probing. Any other value that is not
                        // "yes" skips the target with no response sent, and the target stays in
                        // the batch.
                        if (event.containsKey("port.check.status") && event.getString("port.check.status").equalsIgnoreCase("no")) {
                            EventBusConstants.updateEvent(eventId, String.format("Port check ran at %s", DateTimeUtil.timestamp()));
                            // A PORT-type discovery needs nothing beyond the port check, so the
                            // target is answered at 100 percent with one object whose
                            // object.target is the address, and it is removed from the batch.
                            if (objectType == NMSConstants.Type.PORT) {
                                eventIdsByTarget.remove(target);
                                send(contexts.remove(eventId).put("status", "succeed").put("discovery.progress", 100D).put("message", "Device discovery successful").put("error.code", "MD000").put("objects", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("object.target", target))));
                                iterator.remove();
                            } else {
                                // Other types stay in contexts and continue to the worker, with
                                // the progress shown as 66.66 percent.
                                send(contexts.get(eventId).put("status", "succeed").put("discovery.progress", 66.66D).put("message", "Port is reachable"));
                            }
                        }
                        continue;
                    }
                    // Each target is probed against the same port one after another on the pool
                    // thread, so a batch of many unreachable targets takes one connect attempt per
                    // target.
                    if (PortUtil.isConnected(target, port)) {
                        EventBusConstants.updateEvent(eventId, String.format("Port check ran at %s", DateTimeUtil.timestamp()));
                        if (objectType == NMSConstants.Type.PORT) {
                            eventIdsByTarget.remove(target);
                            send(contexts.remove(eventId).put("status", "succeed").put("discovery.progress", 100D).put("message", "Device discovery successful").put("error.code", "MD000").put("objects", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("object.target", target))));
                            iterator.remove();
                        } else {
                            send(contexts.get(eventId).put("status", "succeed").put("discovery.progress", 66.66D).put("message", "Port is reachable"));
                        }
                    } else {
                        EventBusConstants.updateEvent(eventId, String.format("Port check ran at %s", DateTimeUtil.timestamp()));
                        eventIdsByTarget.remove(target);
                        // An unreachable port is final for the target: it is failed at 100 percent
                        // with MD002 and removed from contexts, targets and eventIdsByTarget.
                        send(contexts.remove(eventId).put("status", "fail").put("discovery.progress", 100D).put("message", "Port is not reachable").put("error.code", "MD002"));
                        iterator.remove();
                    }
                    // Once every context has been answered, the check returns false, so no worker
                    // is spawned for this batch.
                    if (contexts.isEmpty()) {
                        status = false;
                    }
                }
            }
        } catch (Exception exception) {
            status = false;
            // Any exception fails every remaining context with MD031, with connectionProbe true so
            // their targets also leave eventIdsByTarget. The false result then stops the batch.
            send(contexts, "MD031", "Internal error", CommonUtil.formatStackTrace(exception.getStackTrace()), targets, true, eventIdsByTarget);
            LOGGER.error(exception);
        }
        return status;
    }

    /**
     * Ping pre-check. Cloud discoveries, PING objects, and types that need a ping check with
     * ping.check.status "yes" are probed. Reachable targets pass, except that PING objects finish
     * here with a successful single-object result. Unreachable or unanswered targets fail and are
     * removed from contexts, targets and eventIdsByTarget. Any other type skips the probe and
     * returns true.
     */
    private boolean runPingCheck(Map<Long, JsonObject> contexts, JsonArray targets, Map<String, Long> eventIdsByTarget, JsonObject event) {
        var status = true;
        var objectType = NMSConstants.Type.valueOfName(event.getString("object.type"));
        var category = NMSConstants.getCategory(objectType);
        if (NMSConstants.Category.CLOUD == category || (NMSConstants.pingCheckRequire(objectType) && event.containsKey("ping.check.status") && event.getString("ping.check.status").equalsIgnoreCase("yes")) || objectType == NMSConstants.Type.PING) {
            JsonArray probes = null;
            String errorCode = null;
            StackTraceElement[] stackTraceElements = null;
            try {
                // Non-cloud targets, apart from CISCO_MERAKI, are pinged together with fping,
                // retries defaulting to 3. Cloud and Meraki batches test reachability of a fixed
                // address once, tagged with the first event id, and return the representative
                // event marked Up or Down as the only probe row. An empty target map gives an
                // empty array.
                probes = (category != NMSConstants.Category.CLOUD && objectType != NMSConstants.Type.CISCO_MERAKI) ? PingUtil.fping(targets, NMSConstants.PING_CHECK_TIMEOUT_SECONDS, event.getInteger("ping.check.retries", 3), null, null) : eventIdsByTarget.values().stream().findFirst().map(id -> new JsonArray().add(event.put("status", (PingUtil.isReachable("8.8.8.8", id)) ? "Up" : "Down"))).orElse(new JsonArray());
            } catch (Exception exception) {
                LOGGER.error(exception);
                stackTraceElements = exception.getStackTrace();
                // A process-kill timeout message maps to MD115 and any other exception to MD001.
                // The outcome itself is reported in the finally block.
                errorCode = (exception.getMessage() != null && exception.getMessage().contains("Timed out: Process was killed")) ? "MD115" : "MD001";
            } finally {
                // All reporting lives in finally, so it runs after both a successful probe and an
                // exception. Every event in the batch gets a "Ping check ran" note first.
                eventIdsByTarget.values().forEach(eventId -> EventBusConstants.updateEvent(eventId, String.format("Ping check ran at %s", DateTimeUtil.timestamp())));
                var successMessage = category == NMSConstants.Category.CLOUD ? "Internet connection successful" : "Ping successful";
                var errorMessage = category == NMSConstants.Category.CLOUD ? "Internet connection failed" : "Ping failed";
                if (probes != null && !probes.isEmpty()) {
                    double progress = 0D;
                    // Progress after a passed ping depends on what still follows. Example: a
                    // SERVER target reaches 33.33, a NETWORK target 50, an IBM_TAPE_LIBRARY 50,
                    // and a PING object 100, because a PING object needs no further step.
                    if (category == NMSConstants.Category.SERVER || category == NMSConstants.Category.VIRTUALIZATION || category == NMSConstants.Category.HCI || category == NMSConstants.Category.SDN || category == NMSConstants.Category.STORAGE || category == NMSConstants.Category.OTHER) {
                        if (objectType == NMSConstants.Type.IBM_TAPE_LIBRARY) {
                            progress = 50D;
                        } else if (objectType == NMSConstants.Type.PING) {
                            progress = 100D;
                        } else {
                            progress = 33.33D;
                        }
                    } else if (category == NMSConstants.Category.CLOUD) {
                        progress = 50D;
                    } else if (category == NMSConstants.Category.NETWORK) {
                        if (objectType == NMSConstants.Type.RUCKUS_WIRELESS) {
                            progress = 33.33D;
                        } else {
                            progress = 50D;
                        }
                    } else if (objectType == NMSConstants.Type.PING) {
                        progress = 100D;
                    }
                    var qualifiedTargets = new ArrayList<>();
                    for (var index = 0; index < probes.size(); index++) {
                        final var probe = probes.getJsonObject(index);
                        final var eventId = eventIdsByTarget.get(probe.getString("object.target"));
                        // A row marked Up qualifies its target. For PING objects the result is
                        // final, so the context is answered with one object and removed from
                        // contexts, targets and the event-id map.
                        if (probe.getString("status").equalsIgnoreCase("Up")) {
                            qualifiedTargets.add(probe.getString("object.target"));
                            if (objectType == NMSConstants.Type.PING) {
                                eventIdsByTarget.remove(probe.getString("object.target"));
                                send(contexts.get(eventId).put("status", "succeed").put("discovery.progress", progress).put("message", successMessage).put("objects", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("object.target", probe.getString("object.target")))));
                                contexts.remove(eventId);
                                targets.remove(probe.getString("object.target"));
                            } else {
                                send(contexts.get(eventId).put("status", "succeed").put("discovery.progress", progress).put("message", successMessage));
                            }
                        } else {
                            // A row not marked Up is final: the context is failed at 100 percent
                            // with MD001 and removed from every collection.
                            eventIdsByTarget.remove(probe.getString("object.target"));
                            send(contexts.remove(eventId).put("error.code", "MD001").put("status", "fail").put("discovery.progress", 100D).put("message", errorMessage));
                            targets.remove(probe.getString("object.target"));
                        }
                    }
                    // probes is non-empty in this branch, so errorCode is always MD115 here. Any
                    // context whose IP got no probe row is therefore reported with status
                    // "timeout" and the kill-timeout message.
                    errorCode = probes.isEmpty() ? "MD001" : "MD115";
                    final var iterator = contexts.keySet().iterator();
                    while (iterator.hasNext()) {
                        final var context = contexts.get(iterator.next());
                        // This sweep catches contexts that fping returned no row for.
                        // context.remove("object.ip") both strips the field and returns the key
                        // used to drop the event id.
                        if (!qualifiedTargets.contains(context.getString("object.ip"))) {
                            send(context.put("discovery.progress", 100D).put("status", (errorCode.equalsIgnoreCase("MD115")) ? "timeout" : "fail").put("error.code", errorCode).put("message", (errorCode.equalsIgnoreCase("MD115") ? "Timed out: Process was killed" : errorMessage)));
                            targets.remove(context.getString("object.ip"));
                            eventIdsByTarget.remove(context.remove("object.ip"));
                            iterator.remove();
                        }
                    }
                } else {
                    // No rows and no exception fail the whole batch with MD031 and the ping or
                    // internet failure text. An exception reuses its MD115 or MD001 code and stack
                    // trace.
                    if (errorCode == null) {
                        send(contexts, "MD031", errorMessage, null, targets, true, eventIdsByTarget);
                    } else {
                        send(contexts, errorCode, errorCode.equalsIgnoreCase("MD115") ? "Timed out: Process was killed" : errorMessage, CommonUtil.formatStackTrace(stackTraceElements), targets, true, eventIdsByTarget);
                    }
                }
            }
            // Returns false once every context has been answered, so the port check and the worker
            // are skipped.
            if (contexts.isEmpty()) {
                status = false;
            }
        }
        return status;
    }

    /**
     * Fails every context in the map and empties it. Each context gets an errors array with the
     * code and message, plus an error field when a stack trace is given. MD115 maps to status
     * "timeout" and every other code to "fail". The target leaves targets when that array is
     * given, and leaves eventIdsByTarget only when connectionProbe is true.
     */
    private void send(Map<Long, JsonObject> contexts, String errorCode, String message, String error, JsonArray targets, boolean connectionProbe, Map<String, Long> eventIdsByTarget) {
        final var iterator = contexts.keySet().iterator();
        while (iterator.hasNext()) {
            final var context = contexts.get(iterator.next());
            if (error != null) {
                context.put("error", error).put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("error", error).put("error.code", errorCode).put("message", message)));
            } else {
                context.put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("message", message).put("error.code", errorCode)));
            }
            // Example: message "Ping failed" becomes "Failed to discover. Possible reason: Ping
            // failed" at 100 percent progress.
            send(context.put("status", (errorCode.equalsIgnoreCase("MD115")) ? "timeout" : "fail").put("error.code", errorCode).put("discovery.progress", 100D).put("message", String.format("Failed to discover. Possible reason: %s", message)));
            if (targets != null) {
                targets.remove(context.getString("object.ip"));
            }
            if (connectionProbe) {
                eventIdsByTarget.remove(context.getString("object.ip"));
            }
            iterator.remove();
        }
    }

    /**
     * Expands a discovery profile into target objects, then queues one discovery event per target.
     * Target builders add futures, and Future.join waits for all of them, including DNS lookups.
     * The promise fails when a network config-management profile has no credentials, when any
     * future fails, or when no target is left. Targets are dropped when their object is already
     * provisioned, so the last case produces "Monitor is already provisioned".
     */
    private Future<Void> start(JsonObject discovery, String user) {
        final var promise = Promise.<Void>promise();
        final var futures = new ArrayList<Future<Void>>();
        final var targets = new ArrayList<JsonObject>();
        try {
            // discovery.type and discovery.object.type are removed from the discovery object, so
            // the events later merged from it do not carry them. The object type is sent under
            // object.type instead.
            var discoveryType = CommonUtil.getString(discovery.remove("discovery.type"));
            var category = NMSConstants.Category.valueOfName(discovery.getString("discovery.category"));
            var type = NMSConstants.Type.valueOfName(CommonUtil.getString(discovery.remove("discovery.object.type")));
            discovery.put("metric.plugin", NMSConstants.getMetricPlugin(type));
            discovery.put("timeout", ObjectManagerCacheStore.getStore().getTimeoutByMetricPlugin(discovery.getString("metric.plugin")));
            discovery.put("plugin.id", ObjectManagerCacheStore.getStore().getPluginIdByMetricPlugin(discovery.getString("metric.plugin")));
            if (category == NMSConstants.Category.SERVER || category == NMSConstants.Category.VIRTUALIZATION || category == NMSConstants.Category.NETWORK || category == NMSConstants.Category.OTHER || category == NMSConstants.Category.CLOUD || category == NMSConstants.Category.HCI || category == NMSConstants.Category.SDN || category == NMSConstants.Category.STORAGE || type == NMSConstants.Type.URL) {
                // A network discovery with config management enabled filters its credential
                // profiles through NMSConstants. Every other discovery loads the listed profile
                // ids from the credential store.
                var credentials = ((category == NMSConstants.Category.NETWORK) && discovery.containsKey("discovery.config.management.status") && discovery.getString("discovery.config.management.status").equalsIgnoreCase("yes")) ? NMSConstants.filterCredentialProfiles(discovery, false) : CredentialProfileConfigStore.getStore().getItems(discovery.getJsonArray("discovery.credential.profiles"));
                // Missing credentials fail the run only for network config management. Other
                // discoveries continue with their original profile list.
                if ((credentials == null || credentials.isEmpty())) {
                    if ((category == NMSConstants.Category.NETWORK) && discovery.containsKey("discovery.config.management.status") && discovery.getString("discovery.config.management.status").equalsIgnoreCase("yes")) {
                        promise.fail("Credential profile not provided");
                    }
                } else {
                    for (int index = 0; index < credentials.size(); index++) {
                        final var credential = credentials.getJsonObject(index);
                        // Each profile's nested context is flattened into the profile itself, and
                        // the full profile objects then replace the id list on the discovery.
                        credential.mergeIn(credential.getJsonObject("credential.profile.context"));
                        credential.remove("credential.profile.context");
                    }
                    discovery.put("discovery.credential.profiles", credentials);
                }
                // After a credential failure no targets are built and the join below is skipped,
                // leaving the promise failed.
                if (!promise.future().isComplete()) {
                    if (type == NMSConstants.Type.URL) {
                        startServiceCheckDiscovery(discovery, targets, futures, discoveryType, type);
                    } else {
                        // Cloud and Meraki discoveries use one empty target context, because their
                        // single worker event covers the account or controller rather than an
                        // address range.
                        if (category == NMSConstants.Category.CLOUD || type == NMSConstants.Type.CISCO_MERAKI) {
                            var context = new JsonObject();
                            var future = Promise.<Void>promise();
                            futures.add(future.future());
                            targets.add(context);
                            future.complete();
                        } else {
                            setTargets(discoveryType, type, discovery, targets, new JsonObject(), futures, false);
                        }
                    }
                }
            } else {
                // Categories outside both lists, other than SERVICE_CHECK, build no targets. The
                // join then succeeds with an empty list and the run fails with "Monitor is already
                // provisioned".
                if (category == NMSConstants.Category.SERVICE_CHECK) {
                    startServiceCheckDiscovery(discovery, targets, futures, discoveryType, type);
                }
            }
            if (!promise.future().isComplete()) {
                // Future.join waits for every builder future, including pending DNS lookups, and
                // succeeds only when all of them succeed. A failed agent lookup therefore fails
                // the whole run.
                Future.join(futures).onComplete(result -> {
                    if (result.succeeded()) {
                        if (!targets.isEmpty()) {
                            EventBusConstants.updateEvent(DiscoveryCacheStore.getStore().getDiscoveryEventId(discovery.getLong("id")), String.format("Event started at %s", DateTimeUtil.timestamp()), "running");
                            // Cloud, HCI, SDN and STORAGE runs skip the probe map. Every other run
                            // publishes one progress entry per target, grouped by object.target,
                            // with object.ip falling back to the target.
                            if (category != NMSConstants.Category.CLOUD && category != NMSConstants.Category.HCI && category != NMSConstants.Category.SDN && category != NMSConstants.Category.STORAGE) {
                                var probes = new JsonObject();
                                var iterator = targets.iterator();

                                var doneProbes = 0;
                                while (iterator.hasNext()) {

                                    var target = iterator.next();
                                    // For CSV runs only the first DISCOVERY_CSV_MAX_PROBE_LIMIT
                                    // targets enter the probe map. doneProbes counts every target,
                                    // skipped ones included.
                                    if (discoveryType == null || !discoveryType.equalsIgnoreCase("csv") || doneProbes < Discovery.DISCOVERY_CSV_MAX_PROBE_LIMIT) {
                                        var context = new JsonObject().put("object.ip", target.getString("object.ip") != null ? target.getString("object.ip") : target.getString("object.target")).put("object.target", target.getString("object.target")).put("discovery.progress", 0D);
                                        if (target.containsKey("object.agent")) {
                                            context.put("object.agent", target.getLong("object.agent"));
                                        }
                                        if (!probes.containsKey(target.getString("object.target"))) {
                                            probes.put(target.getString("object.target"), new JsonArray(new ArrayList<>(1)));
                                        }
                                        probes.getJsonArray(target.getString("object.target")).add(context);
                                    }
                                    doneProbes++;
                                }
                                DiscoveryCacheStore.getStore().addProbes(discovery.getLong("id"), probes);
                            }
                            // The discovery statistics start from the full target count, even when
                            // the CSV probe map was cut short.
                            DiscoveryCacheStore.getStore().init(discovery.getLong("id"), targets.size());
                            // discovery.method must name a DiscoveryMethod constant, and REMOTE is
                            // used when the key is absent. The value is then copied into every
                            // target by the merge below.
                            discovery.put("object.discovery.method", discovery.containsKey("discovery.method") ? NMSConstants.DiscoveryMethod.valueOf(discovery.getString("discovery.method")).name() : NMSConstants.DiscoveryMethod.REMOTE.name());
                            if (discovery.getJsonArray("discovery.event.processors") != null) {
                                discovery.put("object.event.processors", discovery.getJsonArray("discovery.event.processors"));
                            }
                            EventBusConstants.publish("ui.notification.discovery.probes", new JsonObject().put("result", targets).put("id", discovery.getLong("id")));
                            EventBusConstants.publish("ui.notification.discovery.statistics", DiscoveryCacheStore.getStore().getDiscoveryStatistics(discovery.getLong("id")).put("id", discovery.getLong("id")));
                            for (var target : targets) {
                                // A target's own tags, such as a CSV row's tags, are written onto
                                // the discovery just before the merge, so they reach that target's
                                // event. Otherwise the discovery's current tag value is kept.
                                discovery.put("discovery.user.tags", target.getJsonArray("discovery.user.tags") != null ? target.getJsonArray("discovery.user.tags") : discovery.getJsonArray("discovery.user.tags"));
                                // Each target becomes a full event by merging every discovery
                                // field over it, with a fresh event id. That id is the key the
                                // dispatcher, the checks and the responses use.
                                target.mergeIn(discovery).put("object.type", type.getName()).put("event.id", CommonUtil.newEventId()).put("event.type", "discovery");
                                vertx.eventBus().send("event.add", new JsonObject().put("event.context", target).put("event.id", target.getLong("event.id")).put("user.name", user).put("event.state", "queued").put("event.type", "discovery"));
                                // Cloud and Meraki events go to "router.1" and all others to
                                // "router". The events reach this engine's queues through the
                                // "discovery" consumer.
                                vertx.eventBus().send((category != NMSConstants.Category.CLOUD && type != NMSConstants.Type.CISCO_MERAKI) ? "router" : "router.1", target);
                            }
                            promise.complete();
                        } else {
                            promise.fail("Monitor is already provisioned");
                        }
                    } else {
                        LOGGER.error(result.cause());
                        promise.fail(result.cause());
                    }
                });
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            // Synchronous errors fail the promise with the formatted stack trace of the
            // exception's cause, or of the exception itself when it has no cause.
            promise.fail(CommonUtil.formatStackTrace((exception.getCause() != null ? exception.getCause() : exception).getStackTrace()));
        }
        return promise.future();
    }

    /**
     * Builds service-check targets. With the AGENT method, each listed agent whose object status
     * is unknown or Up gets its own target context. Otherwise a single remote context is built.
     * Agents without a config object are skipped.
     */
    private void startServiceCheckDiscovery(JsonObject discovery, List<JsonObject> targets, List<Future<Void>> futures, String discoveryType, NMSConstants.Type type) {
        if (discovery.getString("discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.AGENT.name())) {
            final var ids = discovery.getJsonArray("discovery.agents");
            discovery.remove("discovery.agents");
            for (var index = 0; index < ids.size(); index++) {
                JsonObject object = null;
                if ((object = ObjectConfigStore.getStore().getItemByAgentId(ids.getLong(index))) != null) {
                    var status = ObjectStatusCacheStore.getStore().getItem(object.getLong("id"));
                    if (status == null || status.equalsIgnoreCase("Up")) {
                        // Each agent gets a shallow copy of the discovery, because
                        // setServiceCheckProbeContext removes discovery.target.type,
                        // discovery.target and url.endpoint from the object it receives. A shared
                        // object would lose those keys after the first agent.
                        setServiceCheckProbeContext(new JsonObject().put("object.agent", ids.getLong(index)), new JsonObject().mergeIn(discovery), targets, futures, discoveryType, type);
                    }
                }
            }
            // When no agent qualified, a failed future is added, so the join in start() fails the
            // run with the "is not available" message.
            if (futures.isEmpty()) {
                LOGGER.warn(String.format("%s is not available", APIConstants.Entity.AGENT.getName()));
                Promise<Void> promise = Promise.promise();
                futures.add(promise.future());
                promise.fail(String.format("%s is not available", APIConstants.Entity.AGENT.getName()));
            }
        } else {
            setServiceCheckProbeContext(new JsonObject(), discovery, targets, futures, discoveryType, type);
        }
    }

    /**
     * Turns discovery.target into targets according to the discovery type: a single address or
     * host, a dotted range, a CSV upload, or a CIDR block. Excluded targets are filtered out
     * first. One context object is reused for every target, which works because setIPContext and
     * setHostContext copy it before use. Any exception is logged and ends collection, leaving the
     * targets gathered so far.
     */
    private void setTargets(String discoveryType, NMSConstants.Type type, JsonObject discovery, List<JsonObject> targets, JsonObject context, List<Future<Void>> futures, boolean agent) {
        try {
            if (discoveryType.equalsIgnoreCase("ip.address")) {
                var target = CommonUtil.getString(discovery.remove("discovery.target"));
                // A target matching the IPv4 or IPv6 pattern is treated as an address. Anything
                // else is treated as a host name and resolved with a DNS lookup.
                if (APIConstants.PATTERN_IP_ADDRESS.matcher(target).find() || APIConstants.PATTERN_IPV6_ADDRESS.matcher(target).find()) {
                    setIPContext(type, context.put("object.target", target), targets, futures, discovery, agent);
                } else {
                    setHostContext(type, context.put("object.target", target), targets, futures, discovery, agent);
                }
            } else if (discoveryType.equalsIgnoreCase("ip.address.range")) {
                var range = CommonUtil.getString(discovery.remove("discovery.target"));
                var start = range.split("-")[0].trim();
                var end = start.substring(0, start.lastIndexOf('.')) + "." + range.split("-")[1].trim();
                if (APIUtil.validateRange(start, end)) {
                    var filters = excludeTargets(discovery);
                    CommonUtil.calculateIPRange(InetAddress.getByName(start), InetAddress.getByName(end)).stream().filter(item -> !filters.contains(item)).forEach(item -> setIPContext(type, context.put("object.target", item), targets, futures, discovery, agent));
                }
            } else if (discoveryType.equalsIgnoreCase("csv")) {
                // The file name is resolved under the uploads directory, and the normalized path
                // must stay inside it. Example: "../data.csv" normalizes outside uploads and is
                // ignored. A missing file or empty content also yields no targets.
                var csvFile = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + CommonUtil.getString(discovery.remove("discovery.target"));
                var uploadDir = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads").toAbsolutePath().normalize();
                if (Paths.get(csvFile).toAbsolutePath().normalize().startsWith(uploadDir) && Bootstrap.vertx().fileSystem().existsBlocking(csvFile)) {
                    var content = CommonUtil.getString(Bootstrap.vertx().fileSystem().readFileBlocking(csvFile));
                    if (CommonUtil.isNotNullOrEmpty(content)) {
                        var header = content.trim().split("\\n")[0];
                        if (CommonUtil.isNotNullOrEmpty(header)) {
                            int position = -1;
                            boolean valid = true;
                            final var qualifiedTargets = new HashMap<String, JsonObject>();
                            // position tracks the header column index, and only the first column
                            // named "target" is used. That column's index then locates the value
                            // in every line.
                            for (String column : header.trim().split(",")) {
                                position++;
                                if (valid && column.trim().equalsIgnoreCase("target")) {
                                    valid = false;
                                    var probes = 0;
                                    for (String line : content.trim().split("\\n")) {
                                        if (line.trim().split(",").length > 0) {
                                            // A limit of -1 keeps trailing empty cells, so the
                                            // column count is stable. A row shorter than the
                                            // target column throws, and the outer catch logs it
                                            // and ends target collection.
                                            String[] values = line.trim().split(",", -1);
                                            String object = values[position].trim();
                                            String objectName = "";
                                            var tags = new JsonArray();
                                            // With three or more cells, the cell after the target
                                            // is the object name, and the remaining cells are
                                            // tags, with quotes stripped. Tags are skipped when
                                            // the first tag cell is empty or holds the literal
                                            // header text "tag".
                                            if (values.length >= 3) {
                                                objectName = values[position + 1].trim();
                                                int tagPosition = position + 2;
                                                if (CommonUtil.isNotNullOrEmpty(values[tagPosition]) && !values[tagPosition].equalsIgnoreCase("tag")) {
                                                    Arrays.stream(values, tagPosition, values.length).map(tag -> tag.trim().replace("\"", "")).forEach(tags::add);
                                                }
                                            }
                                            // The header row is skipped because its target cell
                                            // reads "target" or its name cell reads
                                            // "monitor_name". Blank targets are skipped too.
                                            if (CommonUtil.isNotNullOrEmpty(object) && !object.equalsIgnoreCase("target") && !objectName.equalsIgnoreCase("monitor_name")) {
                                                probes++;
                                                // Targets are map keys, so a target repeated in the
                                                // file keeps only its last row's name and tags. The
                                                // tags are registered in the tag store, and the
                                                // returned value is kept as the target's user tags.
                                                qualifiedTargets.put(object, new JsonObject().put("object.name", objectName));
                                                qualifiedTargets.get(object).put("discovery.user.tags", TagConfigStore.getStore().addItems(tags, Tag.TagType.OBJECT.getName(), "1"));
                                            }
                                        }
                                        // probes counts accepted rows and stops reading at the CSV
                                        // limit. Rows after that point are never parsed.
                                        if (probes >= Discovery.DISCOVERY_CSV_MAX_PROBE_LIMIT) {
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!qualifiedTargets.isEmpty()) {
                                var filters = excludeTargets(discovery);
                                qualifiedTargets.entrySet().stream().filter(item -> !filters.contains(item.getKey())).forEach(item -> {
                                    if (APIConstants.PATTERN_IP_ADDRESS.matcher(item.getKey()).find() || APIConstants.PATTERN_IPV6_ADDRESS.matcher(item.getKey()).find()) {
                                        if (item.getValue().containsKey("discovery.user.tags")) {
                                            context.put("discovery.user.tags", item.getValue().getJsonArray("discovery.user.tags"));
                                        }
                                        setIPContext(type, context.put("object.target", item.getKey()).put("object.name", item.getValue().getString("object.name")), targets, futures, discovery, agent);
                                    } else {
                                        if (item.getValue().containsKey("discovery.user.tags")) {
                                            context.put("discovery.user.tags", item.getValue().getJsonArray("discovery.user.tags"));
                                        }
                                        setHostContext(type, context.put("object.target", item.getKey()).put("object.name", item.getValue().getString("object.name")), targets, futures, discovery, agent);
                                    }
                                });
                            }
                        }
                    }
                }
            } else if (discoveryType.equalsIgnoreCase("cidr")) {
                var subnet = new SubnetUtils(CommonUtil.getString(discovery.remove("discovery.target")));
                subnet.setInclusiveHostCount(false);
                final var qualifiedTargets = Arrays.stream(subnet.getInfo().getAllAddresses()).filter(item -> !item.endsWith(".0") && !item.endsWith(".255")).collect(Collectors.toSet());
                if (!qualifiedTargets.isEmpty()) {
                    var filters = excludeTargets(discovery);
                    qualifiedTargets.stream().filter(item -> !filters.contains(item)).forEach(item -> setIPContext(type, context.put("object.target", item), targets, futures, discovery, agent));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Adds an address target only when no existing object already monitors it. The context is
     * copied first, because callers reuse and keep changing it. The future is completed right
     * after the target is added.
     */
    private void setIPContext(NMSConstants.Type type, JsonObject context, List<JsonObject> targets, List<Future<Void>> futures, JsonObject discovery, boolean agent) {
        var target = new JsonObject().mergeIn(context);
        var objectId = -1;
        // A PING discovery filed under OTHER keeps that category. Every other discovery takes the
        // category tied to its object type.
        var category = (type == NMSConstants.Type.PING && discovery.containsKey("discovery.category") && discovery.getString("discovery.category").equalsIgnoreCase(NMSConstants.Category.OTHER.getName())) ? NMSConstants.Category.valueOfName(discovery.getString("discovery.category")) : NMSConstants.getCategory(type);
        if (category == NMSConstants.Category.SERVICE_CHECK) {
            objectId = getServiceCheckObjectId(agent, type, context, discovery);
        } else if (type == NMSConstants.Type.PING) {
            objectId = ObjectConfigStore.getStore().getItemByIP(target.getString("object.target")) != null ? ObjectConfigStore.getStore().getItem(ObjectConfigStore.getStore().getItemByIP(target.getString("object.target"))).getInteger("object.id") : -1;
        } else if (category != NMSConstants.Category.HCI && category != NMSConstants.Category.SDN) {
            // Network, server and storage objects are matched by IP within their category, and
            // other types by IP and type. If none is found, an existing OTHER/PING object on the
            // same IP also counts as provisioned.
            objectId = (category == NMSConstants.Category.NETWORK) || (category == NMSConstants.Category.SERVER) || (category == NMSConstants.Category.STORAGE) ? ObjectConfigStore.getStore().getObjectIdByIP(target.getString("object.target"), category) : ObjectConfigStore.getStore().getObjectIdByIP(target.getString("object.target"), type);
            if (objectId == -1) {
                objectId = getPingObjectId(category, "object.ip", target.getString("object.target"));
            }
        }
        // -1 means not provisioned, so the target is added with object.ip set to the address. The
        // targets list holds only unprovisioned targets, which is why an empty list means "already
        // provisioned" in start().
        if (objectId == -1) {
            target.put("object.ip", target.getString("object.target"));
            var future = Promise.<Void>promise();
            futures.add(future.future());
            // A reverse lookup fills object.host and replaces object.target with the resolved name
            // when it succeeds. A host already present skips the lookup.
            if (CommonUtil.isNullOrEmpty(target.getString("object.host"))) {
                DNSCacheStore.getStore().reverseLookup(target.getString("object.target")).onComplete(result -> {
                    if (result.succeeded()) {
                        target.put("object.host", result.result()).put("object.target", result.result());
                    }
                });
            }
            targets.add(target);
            future.complete();
        }
    }

    /**
     * Adds a host-name target unless a service check for it already exists. Both object.host and
     * object.ip start as the name, and a successful forward lookup replaces object.ip. The target
     * is added and the future completed in the lookup callback, whether the lookup succeeded or
     * failed.
     */
    private void setHostContext(NMSConstants.Type type, JsonObject context, List<JsonObject> targets, List<Future<Void>> futures, JsonObject discovery, boolean agent) {
        var target = new JsonObject().mergeIn(context);
        var objectId = -1;
        final var category = (type == NMSConstants.Type.PING && discovery.containsKey("discovery.category") && discovery.getString("discovery.category").equalsIgnoreCase(NMSConstants.Category.OTHER.getName())) ? NMSConstants.Category.valueOfName(discovery.getString("discovery.category")) : NMSConstants.getCategory(type);
        if (category == NMSConstants.Category.SERVICE_CHECK) {
            objectId = getServiceCheckObjectId(agent, type, context, discovery);
        }
        if (objectId == -1) {
            target.put("object.host", target.getString("object.target")).put("object.ip", target.getString("object.target"));
            var future = Promise.<Void>promise();
            futures.add(future.future());
            DNSCacheStore.getStore().lookup(target.getString("object.target")).onComplete(result -> {
                if (result.succeeded()) {
                    target.put("object.ip", result.result());
                }
                targets.add(target);
                future.complete();
            });
        }
    }

    /**
     * Finds an existing OTHER/PING object whose filter field equals the value, and returns its
     * object.id. Categories outside the listed ones, or no match, return -1.
     */
    private int getPingObjectId(NMSConstants.Category category, String filter, String value) {
        var objectId = -1;
        if (category == NMSConstants.Category.NETWORK || category == NMSConstants.Category.SERVER || category == NMSConstants.Category.VIRTUALIZATION || category == NMSConstants.Category.HCI || category == NMSConstants.Category.SDN || category == NMSConstants.Category.STORAGE || category == NMSConstants.Category.OTHER) {
            final var object = ObjectConfigStore.getStore().flatItemByMultipleValues(filter, value, "object.category", NMSConstants.Category.OTHER.getName(), "object.type", NMSConstants.Type.PING.getName());
            if (object != null) {
                objectId = object.getInteger("object.id");
            }
        }
        return objectId;
    }

    /**
     * Builds one service-check target from discovery.target.type. OBJECT reuses an existing or
     * archived object's address. URL resolves an IP or host name. Any other type goes through the
     * address and host builders, or through setTargets for PING and PORT. The target is added only
     * when no matching service check exists. The type key and the target key are removed from the
     * discovery.
     */
    private void setServiceCheckProbeContext(JsonObject context, JsonObject discovery, List<JsonObject> targets, List<Future<Void>> futures, String discoveryType, NMSConstants.Type type) {
        var discoveryTargetType = NMSConstants.DiscoveryTargetType.valueOf(CommonUtil.getString(discovery.remove("discovery.target.type")));
        if (discoveryTargetType == NMSConstants.DiscoveryTargetType.OBJECT) {
            var promise = Promise.<Void>promise();
            futures.add(promise.future());
            var target = CommonUtil.getLong(discovery.remove("discovery.target"));
            var object = ObjectConfigStore.getStore().getItem(target);
            // An id not found among live objects is looked up in the archived store. When neither
            // has it, no target is added but the future still completes.
            if (object == null) {
                object = ArchivedObjectConfigStore.getStore().getItem(target);
            }
            if (object != null) {
                // url.endpoint, when present, is appended to the object's target and removed from
                // the discovery. Example: target "host1" with endpoint "/health" becomes
                // "host1/health".
                context.put("object.target", discovery.getString("url.endpoint") != null ? object.getString("object.target") + CommonUtil.getString(discovery.remove("url.endpoint")) : object.getString("object.target")).put("object.host", object.getString("object.host")).put("object.ip", object.getString("object.ip"));
                var objectId = getServiceCheckObjectId(context.containsKey("object.agent"), type, context, discovery);
                if (objectId == -1) {
                    targets.add(context);
                }
            }
            promise.complete();
        } else if (discoveryTargetType == NMSConstants.DiscoveryTargetType.URL) {
            var target = CommonUtil.getString(discovery.remove("discovery.target"));
            var promise = Promise.<Void>promise();
            futures.add(promise.future());
            // An IP target is reverse-resolved and its object.target becomes the resolved name on
            // success. A host name is forward-resolved into object.ip. In both cases the endpoint
            // is appended after the lookup and the future completes in the callback.
            if (APIConstants.PATTERN_IP_ADDRESS.matcher(target).find()) {
                context.put("object.ip", target).put("object.target", target);
                DNSCacheStore.getStore().reverseLookup(target).onComplete(result -> {
                    if (result.succeeded()) {
                        context.put("object.host", result.result()).put("object.target", result.result());
                    }
                    if (discovery.getString("url.endpoint") != null) {
                        context.put("object.target", context.getString("object.target") + CommonUtil.getString(discovery.remove("url.endpoint")));
                    }
                    var objectId = (context.containsKey("object.agent")) ? getAgentObjectId(type, context) : getObjectId(type, context);
                    if (objectId == -1) {
                        targets.add(context);
                    }
                    promise.complete();
                });
            } else {
                context.put("object.host", target).put("object.target", target).put("object.ip", target);
                DNSCacheStore.getStore().lookup(target).onComplete(result -> {
                    if (result.succeeded()) {
                        context.put("object.ip", result.result());
                    }
                    if (discovery.getString("url.endpoint") != null) {
                        context.put("object.target", context.getString("object.target") + CommonUtil.getString(discovery.remove("url.endpoint")));
                    }
                    var objectId = (context.containsKey("object.agent")) ? getAgentObjectId(type, context) : getObjectId(type, context);
                    if (objectId == -1) {
                        targets.add(context);
                    }
                    promise.complete();
                });
            }
        } else {
            // PING and PORT service checks can span ranges, CSV files and CIDR blocks, so they use
            // setTargets. Other types take the target as one address or host.
            if (type == NMSConstants.Type.PING || type == NMSConstants.Type.PORT) {
                setTargets(discoveryType, type, discovery, targets, context, futures, context.containsKey("object.agent"));
            } else {
                var target = CommonUtil.getString(discovery.remove("discovery.target"));
                context.put("object.target", target);
                if (APIConstants.PATTERN_IP_ADDRESS.matcher(target).find() || APIConstants.PATTERN_IPV6_ADDRESS.matcher(target).find()) {
                    setIPContext(type, context, targets, futures, discovery, context.containsKey("object.agent"));
                } else {
                    setHostContext(type, context, targets, futures, discovery, context.containsKey("object.agent"));
                }
            }
        }
    }

    /**
     * Returns the object.id of an existing service check matching this target, or -1. PORT checks
     * must match the target or IP and the same port in object.context, and with an agent also the
     * same agent. Remote PING checks must match the discovery's category. Every other case matches
     * by agent or by remote discovery method.
     */
    private int getServiceCheckObjectId(boolean agent, NMSConstants.Type type, JsonObject context, JsonObject discovery) {
        var objectId = -1;
        if (type == NMSConstants.Type.PORT) {
            objectId = (agent) ? ObjectConfigStore.getStore().getItemsByType(type, NMSConstants.DiscoveryMethod.AGENT.name()).stream().filter(item -> item.getLong("object.agent").equals(context.getLong("object.agent"))).filter(item -> (item.getString("object.target").equalsIgnoreCase(context.getString("object.target")) || item.getString("object.ip").equalsIgnoreCase(context.getString("object.target")))).filter(item -> item.getJsonObject("object.context").getInteger("port").equals(discovery.getInteger("port"))).map(item -> item.getInteger("object.id")).findFirst().orElse(-1) : ObjectConfigStore.getStore().getItemsByType(type, NMSConstants.DiscoveryMethod.REMOTE.name()).stream().filter(item -> (item.getString("object.target").equalsIgnoreCase(context.getString("object.target")) || item.getString("object.ip").equalsIgnoreCase(context.getString("object.target")))).filter(item -> item.getJsonObject("object.context").getInteger("port").equals(discovery.getInteger("port"))).map(item -> item.getInteger("object.id")).findFirst().orElse(-1);
        } else if (!agent && type == NMSConstants.Type.PING) {
            objectId = ObjectConfigStore.getStore().getItemsByType(type, NMSConstants.DiscoveryMethod.REMOTE.name()).stream().filter(item -> discovery.getString("discovery.category").equalsIgnoreCase(item.getString("object.category"))).filter(item -> (item.getString("object.target").equalsIgnoreCase(context.getString("object.target")) || item.getString("object.ip").equalsIgnoreCase(context.getString("object.target")))).map(item -> item.getInteger("object.id")).findFirst().orElse(-1);
        } else {
            objectId = agent ? getAgentObjectId(type, context) : getObjectId(type, context);
        }
        return objectId;
    }

    /**
     * Returns the first agent-discovered object of this type on the same agent whose target
     * matches, or -1. URL objects compare object.target only. Other types also accept a match on
     * object.ip.
     */
    private int getAgentObjectId(NMSConstants.Type type, JsonObject context) {
        return ObjectConfigStore.getStore().getItemsByType(type, NMSConstants.DiscoveryMethod.AGENT.name()).stream().filter(item -> (type == NMSConstants.Type.URL) ? item.getString("object.target").equalsIgnoreCase(context.getString("object.target")) : (item.getString("object.target").equalsIgnoreCase(context.getString("object.target"))) || item.getString("object.ip").equalsIgnoreCase(context.getString("object.target"))).filter(item -> item.getLong("object.agent").equals(context.getLong("object.agent"))).map(item -> item.getInteger("object.id")).findFirst().orElse(-1);
    }

    /**
     * Returns the first remotely discovered object of this type whose target matches, or -1. URL
     * objects compare object.target only, other types also accept object.ip, and comparisons
     * ignore case.
     */
    private int getObjectId(NMSConstants.Type type, JsonObject context) {
        return ObjectConfigStore.getStore().getItemsByType(type, NMSConstants.DiscoveryMethod.REMOTE.name()).stream().filter(item -> (type == NMSConstants.Type.URL) ? item.getString("object.target").equalsIgnoreCase(context.getString("object.target")) : (item.getString("object.target").equalsIgnoreCase(context.getString("object.target"))) || item.getString("object.ip").equalsIgnoreCase(context.getString("object.target"))).filter(item -> item.getString("object.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.REMOTE.name())).map(item -> item.getInteger("object.id")).findFirst().orElse(-1);
    }

    /**
     * Deletes the stored result collection for the discovery. The returned future completes even
     * when the drop fails, so callers always proceed. In the test environment the profile is also
     * logged.
     */
    public Future<Void> drop(long discoveryId) {
        Promise<Void> promise = Promise.promise();
        if (MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test")) {
            LOGGER.info("Discovery id: "+discoveryId+" | "+DiscoveryConfigStore.getStore().getItem(discoveryId));
        }
        Bootstrap.configDBService().drop("discovery.result_" + discoveryId, result -> promise.complete());
        return promise.future();
    }

    /**
     * Writes the run's outcome to the discovery record, then settles the scheduler state and sends
     * notifications. Aborted runs write only the status. Other runs write the cache statistics
     * with the status. Scheduled runs with results get scheduler.complete, and scheduled runs
     * without results have their scheduler context cleared. Finally the cache marks the discovery
     * complete.
     */
    private void update(long discoveryId, String status, JsonArray discoveredObjects) {
        var eventId = DiscoveryCacheStore.getStore().getDiscoveryEventId(discoveryId);
        var discovery = DiscoveryConfigStore.getStore().getItem(discoveryId);
        var aborted = status.contains("Aborted");
        // The word "Aborted" in the status is what marks an abort. Such runs skip statistics,
        // email and SMS.
        var item = (!aborted) ? DiscoveryCacheStore.getStore().getDiscoveryStatistics(discoveryId).put("discovery.status", status) : new JsonObject().put("discovery.status", status);
        // Cloud, HCI, SDN and STORAGE counts are rebuilt from the result rows. Example: 5 rows, 2
        // of them FAILED, give 3 discovered. With a cached failed count of 2, the total is 5. The
        // failed count itself is not recounted and defaults to 0.
        if (discovery.getString("discovery.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName()) || discovery.getString("discovery.category").equalsIgnoreCase(NMSConstants.Category.HCI.getName()) || discovery.getString("discovery.category").equalsIgnoreCase(NMSConstants.Category.SDN.getName()) || discovery.getString("discovery.category").equalsIgnoreCase(NMSConstants.Category.STORAGE.getName())) {
            item.put("discovery.discovered.objects", 0);
            if (discoveredObjects != null) {
                for (int index = 0; index < discoveredObjects.size(); index++) {
                    if (!discoveredObjects.getJsonObject(index).getString("object.state").equalsIgnoreCase("FAILED")) {
                        item.put("discovery.discovered.objects", item.getInteger("discovery.discovered.objects") + 1);
                    }
                }
            }
            if (!item.containsKey("discovery.failed.objects")) {
                item.put("discovery.failed.objects", 0);
            }
            item.put("discovery.total.objects", item.getInteger("discovery.discovered.objects") + item.getInteger("discovery.failed.objects"));
        }
        // The record update is made under the "admin" user and the local address. The follow-up
        // steps wait on a promise that completes after the store refresh on success, or at once on
        // failure.
        Bootstrap.configDBService().update("discovery", new JsonObject().put("field", "id").put("value", discoveryId), item, "admin", "127.0.0.1", result -> {
            var promise = Promise.promise();
            if (result.succeeded()) {
                LOGGER.info(String.format("discovery %s updated successfully...", DiscoveryConfigStore.getStore().getDiscoveryName(discoveryId)));
                DiscoveryConfigStore.getStore().updateItem(discoveryId).onComplete(asyncResult -> promise.complete());
            } else {
                promise.complete();
                LOGGER.warn(String.format("failed to update discovery %s...", DiscoveryConfigStore.getStore().getDiscoveryName(discoveryId)));
            }
            // Everything below runs whether or not the database update succeeded.
            // completeDiscovery therefore always ends the run in the cache.
            promise.future().onComplete(asyncResult -> {
                vertx.eventBus().request("event.tracker", new JsonObject().put("event.id", eventId), reply -> {
                    if (reply.succeeded()) {
                        var event = ((JsonObject) reply.result().body());
                        // Only runs whose tracked event carries event.scheduler touch scheduler
                        // state. Non-null results mean the run finished with rows to hand on.
                        if (event.containsKey("event.scheduler")) {
                            if (discoveredObjects != null) {
                                vertx.eventBus().send("scheduler.complete", event);
                            } else {
                                SchedulerCacheStore.getStore().clearSchedulerContext(event.getLong("event.scheduler"));
                            }
                        }
                    }
                });
                if (!aborted) {
                    if (discovery.getJsonArray("discovery.email.recipients") != null && !discovery.getJsonArray("discovery.email.recipients").isEmpty()) {
                        final var groups = new JsonArray();
                        final var builder = new StringBuilder();
                        // Each group id becomes its full hierarchy string through
                        // normalizeGroupHierarchy. The builder is reset for every group, and the
                        // names are joined with commas for the email.
                        discovery.getJsonArray("discovery.groups").forEach(group -> {
                            builder.setLength(0);
                            CommonUtil.normalizeGroupHierarchy(GroupConfigStore.getStore().getItem(CommonUtil.getLong(group)), builder, null);
                            groups.add(builder.toString());
                        });
                        // StringSubstitutor fills ${...} placeholders from the discovery, then the
                        // statistics, the timestamp and the group names, with later sources
                        // overriding earlier ones. The HTML is sent inline together with the
                        // listed image attachments.
                        Notification.sendEmail(new JsonObject().put("email.notification.attachment.disposition.type", "inline").put("email.notification.attachment.type", "image/png").put("email.notification.attachments", new JsonArray().add("information.png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS)).put("email.notification.subject", String.format("ExampleNMS Notification \n Discovery: %s Completed", discovery.getString("discovery.name"))).put("email.notification.recipients", discovery.getJsonArray("discovery.email.recipients")).put("email.notification.content", new StringSubstitutor(new JsonObject().mergeIn(discovery).mergeIn(item).put("timestamp", DateTimeUtil.timestamp()).put("discovery.groups", StringUtils.join(groups, ",")).getMap()).replace("<!doctype html><html><head><meta charset=\"utf-8\"><title>Executed – (Discovery Profile)</title><style type=\"text/css\">.success{ color:#89C540;}.Failure{color: #F04E3E;}</style></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\" border-collapse: collapse; font-family: Arial, Helvetica, sans-serif; background:#F3F6F8;\"><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"40\"></td></tr><tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" width=\"650\" valign=\"top\" align=\"center\"> <a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px; height:25px;\" src=\"cid:${logo}\" alt=\"examplenms\"/></a> </td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" valign=\"top\" align=\"center\"> <table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\" padding:0 24px; border-top: 4px solid #009DDC; background:#fff;\"> <tbody> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><img width=\"36\" height=\"36\" style=\"width:36px; height:36px;\" src=\"cid:information.png\" alt=\"clear\"/></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"10\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><h1 style=\"font-size: 16px; color:#364658; font-family: Arial, Helvetica, sans-serif; margin:0; padding:0 0 5px;\">Executed – (Discovery Profile)</h1><p style=\"color:#9BA3AB; font-size:12px; text-align:center; margin:0; padding:3px 0 0 0; font-weight:bold;\">${timestamp}</p></td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr style=\"margin:0; padding:0;\" valign=\"top\"> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Discovery Profile(s)</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${discovery.name}</p> </td> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Object Type</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${discovery.object.type}</p> </td> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Group</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${discovery.groups}</p> </td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0\" valign=\"top\"> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Discovered Object(s) Count</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\"><span style=\"color:#89C540\">${discovery.discovered.objects}</span>/<span style=\"color:#F04E3E\">${discovery.failed.objects}</span></p> </td> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Execution Type</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">(Manual/Scheduled)</p> </td> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Status</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\"><span class=\"${discovery.status}\">${discovery.status}</span></p> </td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0 5px;\"><p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Message</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${discovery.name} has been successfully executed.</p></td></tr> </tbody></table></td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\"><p style=\"color:#364658; font-size:10px; line-height:14px; text-align:center; margin:0; padding:0 0 5px;\"><strong>Disclaimer:</strong> This is an automated message generated by ExampleNMS.Please do not reply to this email.<br/> For any queries, reach out to your System Admin</p></td> </tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr> </tbody></table> </td> </tr> </tbody></table> </td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr align=\"center\"; style=\"margin:0; padding:0; text-align: center;\"><td style=\"margin:0; padding:0;\"><p style=\"font-size:10px; margin:0; padding:0; color:#7B8FA5;\">For more details, visit <a style=\"color:#009DDC; text-decoration: none;\" href=\"https://www.examplenms.example/\" target=\"_blank\">www.examplenms.example</a></p></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\" border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr> <td><a href=\"https://www.facebook.com/examplenms\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:fb.png\" alt=\"Facebook\"/></a></td> <td><a href=\"https://twitter.com/examplenms\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:twitter.png\" alt=\"Twitter\"/></a></td> <td><a href=\"https://www.linkedin.com/company/examplenms/\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"/></a></td></tr> </tbody></table></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr></table></body></html>").getBytes(StandardCharsets.UTF_8)));
                    }
                    if (discovery.getJsonArray("discovery.sms.recipients") != null && !discovery.getJsonArray("discovery.sms.recipients").isEmpty()) {
                        // The SMS text reads the total, discovered, failed and progress values
                        // straight from the written statistics, so any of them may print as null
                        // when absent.
                        Notification.sendSMS(String.format("ExampleNMS Notification: \n Discovery Name : %s, \n Total Objects : %s, \n Discovered Objects : %s, \n Failed Objects : %s, \n Discovery Progress : %s ", discovery.getString("discovery.name"), item.getValue("discovery.total.objects"), item.getValue("discovery.discovered.objects"), item.getValue("discovery.failed.objects"), item.getValue("discovery.progress")), discovery.getJsonArray("discovery.sms.recipients"));
                    }
                }
                DiscoveryCacheStore.getStore().completeDiscovery(discoveryId);
            });
        });
    }

    /**
     * Collects addresses to skip: a plain list for "ip.address", or expanded dotted ranges for
     * "ip.address.range". Ranges use the same last-octet format as setTargets, and invalid ranges
     * add nothing. An exception is logged and the addresses collected so far are returned. A
     * missing exclude type or list returns an empty set.
     */
    private Set<String> excludeTargets(JsonObject discovery) {
        final var filters = new HashSet<String>();
        try {
            if (discovery.containsKey("discovery.exclude.targets") && discovery.getJsonArray("discovery.exclude.targets") != null) {
                if (discovery.getString("discovery.exclude.target.type").equalsIgnoreCase("ip.address")) {
                    discovery.getJsonArray("discovery.exclude.targets").forEach(target -> filters.add(CommonUtil.getString(target)));
                } else if (discovery.getString("discovery.exclude.target.type").equalsIgnoreCase("ip.address.range")) {
                    for (var index = 0; index < discovery.getJsonArray("discovery.exclude.targets").size(); index++) {
                        var range = discovery.getJsonArray("discovery.exclude.targets").getString(index);
                        var start = (range.split("-")[0].trim());
                        var end = (start.substring(0, start.lastIndexOf('.')) + "." + range.split("-")[1].trim());
                        if (APIUtil.validateRange(start, end)) {
                            CommonUtil.calculateIPRange(InetAddress.getByName(start), InetAddress.getByName(end)).forEach(ip -> filters.add(CommonUtil.getString(ip)));
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return filters;
    }

    /**
     * Turns raw worker responses into result rows. Responses with an objects array yield one row
     * per object, filled from the profile and the response, with state NEW, PROVISION or
     * UNPROVISION. Failed responses without objects yield one FAILED row. Every other response is
     * dropped. An exception ends processing and returns the rows built so far.
     */
    private JsonArray prepare(JsonArray discoveredObjects, final JsonObject discovery, final JsonObject previousDiscoveredObjects) {
        var items = new JsonArray();
        try {
            final var groups = discovery.getJsonArray("discovery.groups");
            final var eventProcessors = discovery.getJsonArray("discovery.event.processors");
            final var context = discovery.getJsonObject("discovery.context");
            // A PING profile filed under OTHER keeps that category. Otherwise the category comes
            // from the profile's object type, and that category is stamped on every row.
            final var category = (discovery.getString("discovery.object.type").equalsIgnoreCase(NMSConstants.Type.PING.getName()) && discovery.containsKey("discovery.category") && discovery.getString("discovery.category").equalsIgnoreCase(NMSConstants.Category.OTHER.getName())) ? NMSConstants.Category.valueOfName(discovery.getString("discovery.category")) : NMSConstants.getCategory(NMSConstants.Type.valueOfName(discovery.getString("discovery.object.type")));
            for (var index = 0; index < discoveredObjects.size(); index++) {
                final var discoveredObject = discoveredObjects.getJsonObject(index);
                if (discoveredObject.containsKey("objects")) {
                    var objects = discoveredObject.getJsonArray("objects");
                    if (objects != null && !objects.isEmpty()) {
                        if (category == NMSConstants.Category.SERVER || category == NMSConstants.Category.VIRTUALIZATION || category == NMSConstants.Category.NETWORK || category == NMSConstants.Category.OTHER || category == NMSConstants.Category.SERVICE_CHECK || category == NMSConstants.Category.CLOUD || category == NMSConstants.Category.HCI || category == NMSConstants.Category.SDN || category == NMSConstants.Category.STORAGE) {
                            for (var i = 0; i < objects.size(); i++) {
                                final var object = objects.getJsonObject(i);
                                object.put("object.groups", groups);
                                object.put("object.tags", discoveredObject.getJsonArray("discovery.user.tags") != null ? discoveredObject.getJsonArray("discovery.user.tags") : new JsonArray());
                                if (!object.containsKey("object.type") && discoveredObject.containsKey("object.type")) {
                                    object.put("object.type", discoveredObject.getString("object.type"));
                                }
                                if ((eventProcessors != null) && !eventProcessors.isEmpty()) {
                                    object.put("object.event.processors", eventProcessors);
                                }
                                // The profile's context gives the defaults, and the object's own
                                // context values override them, producing a new merged
                                // object.context.
                                if ((context != null && !context.isEmpty())) {
                                    var objectContext = new JsonObject().mergeIn(context);
                                    if (object.getJsonObject("object.context") != null) {
                                        objectContext.mergeIn(object.getJsonObject("object.context"));
                                    }
                                    object.put("object.context", objectContext);
                                }
                                if (discoveredObject.containsKey("object.discovery.method")) {
                                    var discoveryMethod = NMSConstants.DiscoveryMethod.valueOf(discoveredObject.getString("object.discovery.method"));
                                    object.put("object.discovery.method", discoveryMethod.name());
                                    if (discoveryMethod == NMSConstants.DiscoveryMethod.AGENT) {
                                        object.put("object.agent", discoveredObject.getLong("object.agent"));
                                    }
                                }
                                if (discoveredObject.containsKey("object.credential.profile")) {
                                    object.put("object.credential.profile", discoveredObject.getLong("object.credential.profile"));
                                }
                                if (!object.containsKey("object.ip") && discoveredObject.containsKey("object.ip")) {
                                    object.put("object.ip", discoveredObject.getString("object.ip"));
                                }
                                // A missing host falls back to the response's host, then to its
                                // target.
                                if (CommonUtil.isNullOrEmpty(object.getString("object.host"))) {
                                    if (CommonUtil.isNotNullOrEmpty(discoveredObject.getString("object.host"))) {
                                        object.put("object.host", discoveredObject.getString("object.host"));
                                    } else if (CommonUtil.isNotNullOrEmpty(discoveredObject.getString("object.target"))) {
                                        object.put("object.host", discoveredObject.getString("object.target"));
                                    }
                                }
                                if (!object.containsKey("object.target") && discoveredObject.containsKey("object.target")) {
                                    object.put("object.target", discoveredObject.getString("object.target"));
                                }
                                // A non-empty object.name on the response, such as a CSV name,
                                // always replaces the name the worker reported.
                                if (discoveredObject.containsKey("object.name") && CommonUtil.isNotNullOrEmpty(discoveredObject.getString("object.name"))) {
                                    object.put("object.name", discoveredObject.getString("object.name"));
                                }
                                // A still-missing name falls back to the host, except for service
                                // checks, and then to the target and then to the IP. Example: a
                                // service check with host "a" and target "a/health" is named
                                // "a/health".
                                if (CommonUtil.isNullOrEmpty(object.getString("object.name"))) {
                                    if (category != NMSConstants.Category.SERVICE_CHECK && CommonUtil.isNotNullOrEmpty(object.getString("object.host"))) {
                                        object.put("object.name", object.getString("object.host"));
                                    } else if (CommonUtil.isNotNullOrEmpty(object.getString("object.target"))) {
                                        object.put("object.name", object.getString("object.target"));
                                    } else if (CommonUtil.isNotNullOrEmpty(object.getString("object.ip"))) {
                                        object.put("object.name", object.getString("object.ip"));
                                    }
                                }
                                // For network objects, a system OID known to the SNMP catalog
                                // replaces object.type, unless the object is already typed as
                                // Cisco or Aruba wireless.
                                if (object.containsKey("object.system.oid") && category == NMSConstants.Category.NETWORK) {
                                    String type = SNMPDeviceCatalogConfigStore.getStore().getSNMPDeviceType(object.getString("object.system.oid"));
                                    if (type != null && !object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CISCO_WIRELESS.getName()) && !object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.ARUBA_WIRELESS.getName())) {
                                        object.put("object.type", type);
                                    }
                                }
                                object.put("object.state", NMSConstants.State.NEW.name()
                                ).put("object.category", category.getName());
                                // A target present in the previous run's results is PROVISION when
                                // a live object with that target and type exists, and UNPROVISION
                                // otherwise. A target not in the previous results stays NEW.
                                if (previousDiscoveredObjects.containsKey(object.getString("object.target"))) {
                                    object.put("object.state", (ObjectConfigStore.getStore().getObjectIdByTarget(object.getString("object.target"), NMSConstants.Type.valueOfName(CommonUtil.getString(object.getString("object.type")))) != -1) ? NMSConstants.State.PROVISION.name() : NMSConstants.State.UNPROVISION.name());
                                }
                                items.add(object);
                            }
                        }
                    }
                } else {
                    // Only responses with status "fail" become FAILED rows. Aborted or timed-out
                    // responses without objects do not appear in the results.
                    if (discoveredObject.containsKey("status") && discoveredObject.getString("status").equalsIgnoreCase("fail")) {
                        final var object = new JsonObject();
                        if (CommonUtil.isNotNullOrEmpty(discoveredObject.getString("object.ip"))) {
                            object.put("object.ip", discoveredObject.getString("object.ip"));
                        }
                        if (CommonUtil.isNotNullOrEmpty(discoveredObject.getString("object.type"))) {
                            object.put("object.type", discoveredObject.getString("object.type"));
                        }
                        // Cloud and Meraki failures keep an object.target even without one on the
                        // response, using an empty string as the value.
                        if (CommonUtil.isNotNullOrEmpty(discoveredObject.getString("object.target")) || (discoveredObject.containsKey("discovery.category") && (discoveredObject.getString("discovery.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName()) || (discoveredObject.containsKey("object.type") && discoveredObject.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CISCO_MERAKI.getName()))))) {
                            object.put("object.target", discoveredObject.getString("object.target", ""));
                        }
                        if (CommonUtil.isNotNullOrEmpty(discoveredObject.getString("object.discovery.method"))) {
                            object.put("object.discovery.method", discoveredObject.getString("object.discovery.method"));
                        }
                        if (CommonUtil.isNotNullOrEmpty(discoveredObject.getString("message"))) {
                            object.put("message", discoveredObject.getString("message"));
                        }
                        object.put("object.state", "FAILED").put("object.category", category.getName());
                        items.add(object);
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return items;
    }

    /**
     * Records a "Response sent" note on the event, then routes the response to the local discovery
     * response address. Collector and secondary nodes send it to "remote" instead.
     */
    private void send(JsonObject event) {
        EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Response sent at %s", DateTimeUtil.timestamp()));
        vertx.eventBus().send((Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()))? "discovery.response" : "remote", event);
    }

    /**
     * Closes the worker pool and completes at once, without waiting for batches that are still
     * running.
     */
    @Override
    public void stop(Promise<Void> promise) {
        workerExecutor.close();
        promise.complete();
    }
}
