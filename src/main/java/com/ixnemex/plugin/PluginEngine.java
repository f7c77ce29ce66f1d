/*
 * Queues plugin-engine events from the local event bus, groups them into batches per request type
 * and runs each batch on a shared worker pool. Each accepted event is stored in events, and its id
 * goes either to a batch queue run by the GO engine (ping types and batch-capable events) or to a
 * plain queue run by the PYTHON engine. A 500 ms periodic timer, started by a message and
 * cancelled after a run of idle ticks, drains those queues through the dequeue overloads. These
 * build four index-aligned lists (batches, owning request types, qualified request types, engines)
 * and charge a global idle-worker count and a per-type quota, which complete refunds when a batch
 * finishes. Other consumers abort events that are still waiting and report queue depth and idle
 * workers.
 */
package com.ixnemex.plugin;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants.PluginEngineRequest;
import com.ixnemex.store.EventCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PingUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Keeps all mutable state in plain maps and counters that are only touched from this verticle's
 * event-loop handlers; the blocking batch code reads only its own per-batch copies, plus the
 * global counter, which is atomic.
 */
public class PluginEngine extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(PluginEngine.class, "plugin-engine", "Plugin Engine");

    /**
     * Every accepted event keyed by event.id in arrival order; an id stays here only until its
     * batch is taken for execution or it is aborted, so its size is the pending count reported by
     * engine.stats.
     */
    private final Map<Long, JsonObject> events = new LinkedHashMap<>();

    /**
     * Per request type, ids run by the PYTHON engine; these ids are taken one per batch, since the
     * larger batch sizes apply only to GO, PING, PING_PROBE and STREAMING, and ping types never
     * land in this queue.
     */
    private final Map<PluginEngineRequest, List<Long>> eventsByPluginEngineRequest = new EnumMap<>(
            PluginEngineRequest.class);

    /**
     * Per request type, ids run by the GO engine, taken in configured batch sizes.
     */
    private final Map<PluginEngineRequest, List<Long>> batchEventsByPluginEngineRequest = new EnumMap<>(
            PluginEngineRequest.class);

    /**
     * Pool size comes from configuration; the 60 minutes is the longest a task may run before
     * Vert.x reports the thread as blocked.
     */
    private final WorkerExecutor workerExecutor = Bootstrap.vertx().createSharedWorkerExecutor("Plugin Engine",
            MotadataConfigUtil.getPluginEngineWorkers(), 60, TimeUnit.MINUTES);

    /**
     * Free workers across all types: starts at the pool size, is lowered by one per batch created
     * in dequeue and raised by one per batch in complete.
     */
    private final AtomicInteger idleWorkers = new AtomicInteger(MotadataConfigUtil.getPluginEngineWorkers());

    /**
     * Remaining worker quota per request type; when workers are lent, the lending type's quota is
     * charged and later refunded, not the borrower's.
     */
    private final Map<PluginEngineRequest, Integer> idleWorkersByPluginEngineRequest = new EnumMap<>(PluginEngineRequest.class);

    /**
     * Consecutive timer ticks that found events empty.
     */
    private int idleTicks;

    /**
     * Ensures at most one periodic timer runs at a time.
     */
    private boolean timeHandlerActive = false;

    @Override
    public void start(Promise<Void> promise) throws Exception {
        // Every enum value gets both queues and a quota here, so later get calls on these maps
        // never return null for a valid type.
        for (final PluginEngineRequest pluginEngineRequest : PluginEngineRequest.values()) {
            eventsByPluginEngineRequest.put(pluginEngineRequest, new ArrayList<>());
            batchEventsByPluginEngineRequest.put(pluginEngineRequest, new ArrayList<>());

            idleWorkersByPluginEngineRequest.put(pluginEngineRequest,
                    PluginEngineConstants.getPluginEngineWorkersByRequest(pluginEngineRequest));
        }

        vertx.eventBus().localConsumer("engine.stats", (Handler<Message<JsonObject>>) message -> {
            // In dev mode the stats are published to every consumer; otherwise they are sent to a
            // single consumer. Non-collector, non-secondary installs answer on
            // engine.stats.response, and all others go through remote.
            if(MotadataConfigUtil.devMode()){
                vertx.eventBus().publish((Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name())) ? "engine.stats.response" : "remote", new JsonObject()
                        .put("event.type", "engine.stats")
                        .put("engine.type", "plugin.engine")
                        .put("remote.event.processor.uuid", Bootstrap.getRegistrationId())
                        .put("remote.event.processor.type", Bootstrap.bootstrapType().name())
                        .put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode())
                        .put("health.stats", new JsonObject()
                                .put("pending.events", events.size())
                                .put("idle.workers", idleWorkers.get())));
            } else {
                vertx.eventBus().send((Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name())) ? "engine.stats.response" : "remote", new JsonObject()
                        .put("event.type", "engine.stats")
                        .put("engine.type", "plugin.engine")
                        .put("remote.event.processor.uuid", Bootstrap.getRegistrationId())
                        .put("remote.event.processor.type", Bootstrap.bootstrapType().name())
                        .put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode())
                        .put("health.stats", new JsonObject()
                                .put("pending.events", events.size())
                                .put("idle.workers", idleWorkers.get())));
            }
        });

        vertx.eventBus().localConsumer("plugin.engine", (Handler<Message<JsonObject>>) message -> {
            if (message.body() != null) {
                final JsonObject event = message.body();

                // Messages without a body or without both keys are not queued, yet they still
                // start the timer below.
                if (event.containsKey("event.id") && event.containsKey("plugin.engine.request")) {
                    final PluginEngineRequest pluginEngineRequest = PluginEngineRequest.valueOfName(event.getString("plugin.engine.request"));

                    // PING and PING_PROBE always take the batch queue; other types take it only
                    // when the event declares batch support.
                    if (pluginEngineRequest == PluginEngineRequest.PING || pluginEngineRequest == PluginEngineRequest.PING_PROBE || PluginEngineConstants.hasBatchSupport(event)) {
                        batchEventsByPluginEngineRequest.get(pluginEngineRequest).add(event.getLong("event.id"));
                    } else {
                        eventsByPluginEngineRequest.get(pluginEngineRequest).add(event.getLong("event.id"));
                    }

                    // A repeated event.id overwrites the stored event and queues the id again;
                    // once batched, only the first copy finds the event in events, and the later
                    // one is skipped.
                    events.put(event.getLong("event.id"), event);
                }
            }

            // the scheduler stops itself after more than 10 consecutive idle ticks and restarts on the next event
            if (!timeHandlerActive) {
                // A fresh timer starts its idle count from zero.
                idleTicks = 0;

                timeHandlerActive = true;

                vertx.setPeriodic(500, timer -> {
                    if (!events.isEmpty()) {
                        // Pending events keep the timer alive even when no worker is free.
                        idleTicks = 0;

                        if (idleWorkers.get() > 0) {
                            // The four lists are always appended together, so index i of each
                            // describes the same batch.
                            final List<PluginEngineRequest> pluginEngineRequests = new ArrayList<>();
                            final List<PluginEngineRequest> qualifiedPluginEngineRequests = new ArrayList<>();

                            final Map<PluginEngineRequest, Integer> pendingEventsByPluginEngineRequest = new EnumMap<>(PluginEngineRequest.class);
                            final Map<PluginEngineRequest, Integer> pendingBatchEventsByPluginEngineRequest = new EnumMap<>(PluginEngineRequest.class);

                            int pendingEvents = 0;
                            int pendingBatchEvents = 0;

                            final List<List<Long>> batchEvents = new ArrayList<>();
                            final List<PluginEngineConstants.PluginEngine> pluginEngines = new ArrayList<>();

                            // First pass: each type spends its own quota, GO queue before PYTHON
                            // queue; the returned totals and maps record what is still waiting.
                            for (final PluginEngineRequest pluginEngineRequest : PluginEngineRequest.values()) {
                                pendingBatchEvents = pendingBatchEvents + dequeue(pluginEngineRequest, pluginEngineRequests, pendingBatchEventsByPluginEngineRequest, batchEvents, qualifiedPluginEngineRequests, pluginEngines, PluginEngineConstants.PluginEngine.GO);

                                pendingEvents = pendingEvents + dequeue(pluginEngineRequest, pluginEngineRequests, pendingEventsByPluginEngineRequest, batchEvents, qualifiedPluginEngineRequests, pluginEngines, PluginEngineConstants.PluginEngine.PYTHON);
                            }

                            // spare workers left over are lent to request types that still have pending events
                            if (idleWorkers.get() > 0) {
                                // Leftover GO events borrow spare quota before leftover PYTHON
                                // events do.
                                if (pendingBatchEvents > 0) {
                                    dequeue(pendingBatchEventsByPluginEngineRequest, pluginEngineRequests, batchEvents, pluginEngines, PluginEngineConstants.PluginEngine.GO, qualifiedPluginEngineRequests);
                                }

                                if (pendingEvents > 0) {
                                    dequeue(pendingEventsByPluginEngineRequest, pluginEngineRequests, batchEvents, pluginEngines, PluginEngineConstants.PluginEngine.PYTHON, qualifiedPluginEngineRequests);
                                }
                            }

                            for (int index = 0; index < batchEvents.size(); index++) {
                                // request owns the worker slot that complete refunds;
                                // qualifiedRequest is the type the events were queued under and
                                // decides how they run.
                                final PluginEngineRequest request = pluginEngineRequests.get(index);
                                final PluginEngineRequest qualifiedRequest = qualifiedPluginEngineRequests.get(index);
                                final PluginEngineConstants.PluginEngine pluginEngine = pluginEngines.get(index);

                                final List<Long> eventIds = new ArrayList<>();

                                final Map<Long, JsonObject> contexts = new HashMap<>();
                                final JsonArray targets = new JsonArray();
                                final Map<String, List<Long>> eventIdsByTarget = new HashMap<>();

                                final boolean pingProbe = qualifiedRequest == PluginEngineRequest.PING_PROBE || qualifiedRequest == PluginEngineRequest.PING;

                                for (final Long eventId : batchEvents.get(index)) {
                                    // Removing the event here means the abort consumer can no
                                    // longer reach it; an already-aborted id returns null and is
                                    // skipped.
                                    final JsonObject context = events.remove(eventId);

                                    if (context != null) {
                                        // Events the cache store no longer holds as valid are
                                        // dropped without any response.
                                        if (EventCacheStore.getStore().validItem(eventId)) {
                                            eventIds.add(eventId);
                                            EventBusConstants.updateEvent(eventId, String.format("Event qualified for running at %s", DateTimeUtil.timestamp()));
                                            contexts.put(eventId, context);

                                            if (pingProbe) {
                                                targets.add(context.getString("object.ip"));
                                                // Several events on the same IP share one key in
                                                // eventIdsByTarget, while the IP is repeated in
                                                // targets.
                                                eventIdsByTarget.computeIfAbsent(context.getString("object.ip"), value -> new ArrayList<>()).add(eventId);
                                            }
                                        }
                                    }
                                }

                                // A batch whose events were all aborted or invalid still consumed
                                // a worker, so it is refunded at once.
                                if (!contexts.isEmpty()) {
                                    // Passing false lets batches run in parallel instead of one
                                    // after another; the result handler runs complete(request)
                                    // once the task completes.
                                    workerExecutor.executeBlocking(future -> {
                                        for (final Long eventId : eventIds) {
                                            EventBusConstants.startEvent(eventId, Thread.currentThread().getName());
                                        }

                                        // contexts was checked non-empty, so orElseThrow cannot
                                        // fire; this first context drives the STREAMING response
                                        // and the PYTHON timeout.
                                        final JsonObject context = contexts.values().stream().findFirst().orElseThrow();

                                        try {
                                            switch (qualifiedRequest) {
                                                case PING, PING_PROBE -> {
                                                    // probePing completes its future before returning,
                                                    // so this callback runs immediately on the worker
                                                    // thread and every response is sent before
                                                    // future.complete.
                                                    probePing(targets, qualifiedRequest).onComplete(result -> {
                                                        try {
                                                            if (result.succeeded()) {
                                                                for (int count = 0; count < result.result().size(); count++) {
                                                                    final JsonObject probe = result.result().getJsonObject(count);

                                                                    if (probe.containsKey("ping.latency.ms")) {
                                                                        // The latency is copied under latency.ms as a float.
                                                                        probe.put("latency.ms", CommonUtil.getFloat(probe.getValue("ping.latency.ms")));
                                                                    }

                                                                    // Matching is by the probe's object.target; once a
                                                                    // target is answered its map entry is removed, so a
                                                                    // later probe for the same target is ignored.
                                                                    if (eventIdsByTarget.containsKey(probe.getString("object.target"))) {
                                                                        for (final Long eventId : eventIdsByTarget.get(probe.getString("object.target"))) {
                                                                            final JsonObject event = contexts.remove(eventId);

                                                                            if(event.containsKey("runbook.plugin.name")){
                                                                                event.put("result", probe);
                                                                            }

                                                                            // A status of Up, in any case, gives succeed with
                                                                            // MD000; anything else gives fail with MD001.
                                                                            if(probe.getString("status").equalsIgnoreCase("Up")) {
                                                                                send(event.put("status", "succeed").put("error.code", "MD000"));
                                                                            }else {
                                                                                send(event.put("status", "fail").put("error.code", "MD001"));
                                                                            }
                                                                        }

                                                                        eventIdsByTarget.remove(probe.getString("object.target"));
                                                                    }

                                                                    // JsonArray.remove(Object) drops only the first
                                                                    // occurrence; repeated IPs stay in targets but have
                                                                    // no map entry left, so the loop below skips them.
                                                                    targets.remove(probe.getString("object.target"));
                                                                }

                                                                // targets without a probe result are reported as timed out
                                                                String errorCode = "MD115";
                                                                String status = "timeout";

                                                                // For example, with targets a and b and a result
                                                                // holding only a, b's events get timeout and MD115;
                                                                // if the result is empty, all of them get fail and
                                                                // MD001.
                                                                if(result.result().isEmpty()){
                                                                    status = "fail";
                                                                    errorCode = "MD001";
                                                                }

                                                                for (final Object target : targets) {
                                                                    if (eventIdsByTarget.containsKey(CommonUtil.getString(target))) {
                                                                        for (final Long id : eventIdsByTarget.remove(CommonUtil.getString(target))) {
                                                                            send(contexts.remove(id).put("status", status).put("error.code", errorCode));
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                String errorCode = "MD001";

                                                                // A failure whose message reports the process was
                                                                // killed for timing out is reported as timeout,
                                                                // MD115; every other failure becomes fail, MD001.
                                                                if(result.cause() != null && result.cause().getMessage().contains("Timed out: Process was killed")){
                                                                    errorCode = "MD115";
                                                                }

                                                                String status = "fail";

                                                                if(errorCode.equalsIgnoreCase("MD115")){
                                                                    status = "timeout";
                                                                }

                                                                for (final Object target : targets) {
                                                                    if (eventIdsByTarget.containsKey(CommonUtil.getString(target))) {
                                                                        for (final Long id : eventIdsByTarget.remove(CommonUtil.getString(target))) {
                                                                            send(contexts.remove(id).put("status", status)
                                                                                    .put("error.code", errorCode));
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception exception) {
                                                            // An exception here is only logged, and events of
                                                            // this batch not yet sent get no response.
                                                            LOGGER.error(exception);
                                                        }
                                                    });
                                                }
                                                case STREAMING -> {
                                                    // Streaming runs with a fixed 300-second timeout,
                                                    // and the succeed response for the first context is
                                                    // sent as soon as spawnWorker returns.
                                                    WorkerUtil.spawnWorker(contexts, context, eventIds, 300, true, pluginEngine, System.currentTimeMillis(), true);

                                                    send(context.put("status", "succeed").put("error.code", "MD000"));
                                                }
                                                // GO batches use the configured probe batch timeout;
                                                // PYTHON runs use the first context's timeout,
                                                // defaulting to 60.
                                                default -> WorkerUtil.spawnWorker(contexts, context, eventIds, (pluginEngine == PluginEngineConstants.PluginEngine.GO ? MotadataConfigUtil.getPluginEngineProbeBatchTimeoutSeconds(): context.getInteger("timeout", 60)), false, pluginEngine, System.currentTimeMillis(), true);
                                            }
                                        } catch (Exception exception) {
                                            LOGGER.error(exception);
                                        } finally {
                                            // Completing in finally ensures the result handler,
                                            // and so complete, runs even when the switch threw.
                                            future.complete();
                                        }
                                    }, false, result -> complete(request));
                                } else {
                                    complete(request);
                                }
                            }
                        }
                    } else {
                        idleTicks++;
                    }

                    // With a threshold of 10, the eleventh consecutive idle tick, about 5.5
                    // seconds at 500 ms, cancels the timer.
                    if (idleTicks > 10) {
                        vertx.cancelTimer(timer);

                        timeHandlerActive = false;
                    }
                });
            }
        }).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("plugin.engine.abort", (Handler<Message<JsonObject>>) message -> {
            final JsonObject event = message.body();

            // Only events still waiting in events can be aborted; once an event's batch is taken,
            // this handler does nothing for it.
            if (this.events.containsKey(event.getLong("event.id"))) {
                // event.getLong yields a Long, so List.remove(Object) removes the id by value
                // rather than by index; both queues are tried because the event sits in only one
                // of them.
                this.eventsByPluginEngineRequest.get(PluginEngineRequest.valueOfName(event.getString("plugin.engine.request"))).remove(event.getLong("event.id"));
                this.batchEventsByPluginEngineRequest.get(PluginEngineRequest.valueOfName(event.getString("plugin.engine.request"))).remove(event.getLong("event.id"));

                EventCacheStore.getStore().deleteItem(event.getLong("event.id"));

                // The stored event, not the abort message, is returned with status abort and
                // MD095.
                vertx.eventBus().send((Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name())) ? "plugin.engine.response" : "remote", this.events.remove(event.getLong("event.id")).put("status", "abort")
                        .put("error.code", "MD095").put("message", "User aborted the event"));
            }
        });

        promise.complete();
    }

    /**
     * Runs fping synchronously and wraps the outcome in an already-completed future, failed if
     * fping threw.
     */
    private Future<JsonArray> probePing(final JsonArray targets, final PluginEngineRequest qualifiedRequest) {
        Promise<JsonArray> promise = Promise.promise();

        try {
            // PING_PROBE uses the configured packet count and PING uses 3.
            promise.complete(PingUtil.fping(targets, NMSConstants.PING_CHECK_TIMEOUT_SECONDS, qualifiedRequest == PluginEngineRequest.PING_PROBE ? MotadataConfigUtil.getPluginEnginePingPackets() : 3, null, null));
        } catch (Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }

    /**
     * Refunds one worker to the global count and to the given type's quota; it must be called once
     * for every batch created in dequeue.
     */
    private void complete(final PluginEngineRequest pluginEngineRequest) {
        idleWorkers.getAndIncrement();

        idleWorkersByPluginEngineRequest.put(pluginEngineRequest, idleWorkersByPluginEngineRequest.get(pluginEngineRequest) + 1);
    }

    private void send(final JsonObject event) {
        EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Response sent at %s", DateTimeUtil.timestamp()));

        // Non-collector, non-secondary installs answer locally on plugin.engine.response; all
        // others forward through remote with an event.topic field added.
        if (Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()))
            vertx.eventBus().send("plugin.engine.response", event);
        else {
            vertx.eventBus().send("remote", event.put("event.topic", "remote.event.processor "));
        }
    }

    /**
     * First-pass step for one type: it proceeds only if both the type's quota and the global count
     * are positive, picks the GO or PYTHON queue by engine, records the remaining count in the
     * pending map and returns it. A skipped or empty type leaves no map entry and adds zero.
     */
    private int dequeue(final PluginEngineRequest pluginEngineRequest, final List<PluginEngineRequest> pluginEngineRequests, final Map<PluginEngineRequest, Integer> pendingEventsByPluginEngineRequest, final List<List<Long>> batches, final List<PluginEngineRequest> qualifiedPluginEngineRequests, final List<PluginEngineConstants.PluginEngine> pluginEngines, final PluginEngineConstants.PluginEngine pluginEngine) {
        int pendingEvents = 0;

        try {
            final List<Long> events = idleWorkersByPluginEngineRequest.get(pluginEngineRequest) > 0 && idleWorkers.get() > 0 ? (pluginEngine == PluginEngineConstants.PluginEngine.GO ? batchEventsByPluginEngineRequest.get(pluginEngineRequest) : eventsByPluginEngineRequest.get(pluginEngineRequest)) : null;

            if (events != null && !events.isEmpty()) {
                pendingEventsByPluginEngineRequest.put(pluginEngineRequest, dequeue(events, idleWorkersByPluginEngineRequest.get(pluginEngineRequest), pluginEngineRequest, batches, pluginEngineRequests, pluginEngineRequest, qualifiedPluginEngineRequests, pluginEngines, pluginEngine));

                pendingEvents = pendingEvents + pendingEventsByPluginEngineRequest.get(pluginEngineRequest);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        return pendingEvents;
    }

    // splits the queued events into batches for the available workers and returns how many events remain queued
    private int dequeue(final List<Long> events, final int availableWorkers, final PluginEngineRequest request, final List<List<Long>> batches, final List<PluginEngineRequest> requests, final PluginEngineRequest qualifiedRequest, final List<PluginEngineRequest> qualifiedRequests, final List<PluginEngineConstants.PluginEngine> pluginEngines, final PluginEngineConstants.PluginEngine pluginEngine) {
        final ListIterator<Long> iterator = events.listIterator();

        // Batch size starts at 1; GO and PING use the probe batch size, and then STREAMING forces
        // 1 and PING_PROBE uses the ping batch size, so this order of checks matters.
        int batch = 1;

        if (pluginEngine == PluginEngineConstants.PluginEngine.GO || qualifiedRequest == PluginEngineRequest.PING) {
            batch = MotadataConfigUtil.getPluginEngineProbeBatchSize();
        }

        if (qualifiedRequest == PluginEngineRequest.STREAMING) {
            batch = 1;
        } else if (qualifiedRequest == PluginEngineRequest.PING_PROBE) {
            batch = MotadataConfigUtil.getPluginEnginePingBatchSize();
        }

        // iterations is the number of batches to create, given the queue length, batch size and
        // workers available.
        final int iterations = WorkerUtil.getWorkers(events.size(), batch, availableWorkers);

        for (int index = 0; index < iterations; index++) {
            if (iterator.hasNext()) {
                final List<Long> activeEvents = new ArrayList<>();

                // One entry is appended to each of the four lists so their indexes stay aligned.
                batches.add(activeEvents);
                requests.add(request);
                qualifiedRequests.add(qualifiedRequest);
                pluginEngines.add(pluginEngine);

                // For example, with iterations 3 and batch 10, a queue of 25 ids yields batches of
                // 10, 10 and 5, and zero is returned.
                for (int count = 0; count < batch; count++) {
                    if (iterator.hasNext()) {
                        activeEvents.add(iterator.next());

                        // Ids are removed from the shared queue as they are taken, so the next
                        // tick will not batch them again.
                        iterator.remove();
                    }
                }
            }
        }

        // Both counters drop by iterations: the global count and the quota of request, which is
        // the lender's quota when workers are borrowed.
        idleWorkers.set(idleWorkers.get() - iterations);

        idleWorkersByPluginEngineRequest.put(request, availableWorkers - iterations);

        return events.size();
    }

    /**
     * Lending step: it takes events from entry1's queue, spends entry2's current quota, and
     * records entry2 as owner and entry1 as qualified type, so complete refunds entry2 while the
     * batch runs as entry1.
     */
    private void dequeue(final List<PluginEngineRequest> requests, final Map<PluginEngineRequest, Integer> pendingEventsByPluginEngineRequest, final Map.Entry<PluginEngineRequest, Integer> entry1, final Map.Entry<PluginEngineRequest, Integer> entry2, final List<List<Long>> batches, final List<PluginEngineRequest> qualifiedRequests, final List<PluginEngineConstants.PluginEngine> pluginEngines, final PluginEngineConstants.PluginEngine pluginEngine) {
        try {
            final List<Long> pendingEvents = pluginEngine == PluginEngineConstants.PluginEngine.GO ? batchEventsByPluginEngineRequest.get(entry1.getKey()) : eventsByPluginEngineRequest.get(entry1.getKey());

            if (pendingEvents != null && !pendingEvents.isEmpty()) {
                pendingEventsByPluginEngineRequest.put(entry1.getKey(), dequeue(pendingEvents, idleWorkersByPluginEngineRequest.get(entry2.getKey()), entry2.getKey(), batches, requests, entry1.getKey(), qualifiedRequests, pluginEngines, pluginEngine));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Pairs every type still holding events, largest backlog first, with every type that has spare
     * quota, largest first, and stops as soon as the global count reaches zero.
     */
    private void dequeue(final Map<PluginEngineRequest, Integer> pendingEventsByPluginEngineRequest, final List<PluginEngineRequest> pluginEngineRequests, final List<List<Long>> batchEvents, final List<PluginEngineConstants.PluginEngine> pluginEngines, final PluginEngineConstants.PluginEngine pluginEngine, final List<PluginEngineRequest> qualifiedPluginEngineRequests) {
        // The quota order is a snapshot, but each pairing reads the live quota, so a lender
        // drained by an earlier pairing gets its current value.
        final Map<PluginEngineRequest, Integer> sortedByWorkers = idleWorkersByPluginEngineRequest.entrySet().stream().filter(entry -> entry.getValue() > 0).sorted(Map.Entry.<PluginEngineRequest, Integer>comparingByValue().reversed()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));

        // For example, with pending PING 40 and X 5 and spare quotas A 3 and B 1, PING tries A and
        // then B, and X then tries A and B with whatever is left.
        pendingEventsByPluginEngineRequest.entrySet().stream().filter(entry -> entry.getValue() > 0).sorted(Map.Entry.<PluginEngineRequest, Integer>comparingByValue().reversed()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new)).entrySet().stream().takeWhile(entry1 -> idleWorkers.get() > 0).forEach(entry1 -> sortedByWorkers.entrySet().stream().takeWhile(entry2 -> idleWorkers.get() > 0).forEach(entry2 -> dequeue(pluginEngineRequests, pendingEventsByPluginEngineRequest, entry1, entry2, batchEvents, qualifiedPluginEngineRequests, pluginEngines, pluginEngine)));
    }

    @Override
    public void stop(final Promise<Void> promise) {
        // Closing the shared executor releases this verticle's use of the pool.
        workerExecutor.close();

        promise.complete();
    }
}
