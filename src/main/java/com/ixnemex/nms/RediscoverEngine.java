/*
 * Queues rediscovery requests from the local event bus per rediscover job, then drains them once a
 * second into batches run on a shared worker pool, limited by a global count and a per-job count
 * of idle workers. Requests with batch support, other than WAN link, go to a batch queue run under
 * GO; the rest go to a plain queue run one event per batch under PYTHON. Each tick first spends
 * every job's own idle workers, then lends spare workers to jobs that still hold work, and each
 * finished batch gives one worker back to the job it was charged to. Network service batches are
 * answered here by a port check; all others go through spawnWorker. A stop request drops queued
 * events of the named schedulers, and a stats request reports queue sizes and idle workers.
 */
package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants.BootstrapType;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventBusConstants.ChangeNotificationType;
import com.ixnemex.nms.NMSConstants.RediscoverJob;
import com.ixnemex.plugin.PluginEngineConstants.PluginEngine;
import com.ixnemex.store.EventCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static com.ixnemex.GlobalConstants.BootstrapType.COLLECTOR;
import static com.ixnemex.GlobalConstants.InstallationMode.SECONDARY;
import static com.ixnemex.eventbus.EventBusConstants.startEvent;
import static com.ixnemex.nms.NMSConstants.RediscoverJob.CLOUD;
import static com.ixnemex.nms.NMSConstants.RediscoverJob.NETWORK_SERVICE;
import static com.ixnemex.nms.NMSConstants.RediscoverJob.WAN_LINK;
import static com.ixnemex.plugin.PluginEngineConstants.hasBatchSupport;
import static com.ixnemex.util.DateTimeUtil.timestamp;
import static com.ixnemex.util.LicenseUtil.LicenseEdition.ESSENTIAL;
import static com.ixnemex.util.PortUtil.isOpen;
import static com.ixnemex.util.WorkerUtil.getWorkers;
import static com.ixnemex.util.WorkerUtil.spawnWorker;
import static java.lang.String.format;

/**
 * The queue maps are plain HashMaps used from this verticle's event-bus and timer handlers; the
 * blocking tasks only read their own batch maps.
 */
public class RediscoverEngine extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(RediscoverEngine.class, "nms", "Rediscover Engine");

    /**
     * Plain queue per job, keyed by the request's "id" rather than its event.id, so a second
     * request with the same id is rejected as a duplicate.
     */
    private final Map<RediscoverJob, Map<Long, JsonObject>> eventsByRediscoverJob = new EnumMap<>(RediscoverJob.class);
    /**
     * Batch queue per job, drained under GO in batches of the configured size, except network
     * service, which uses batches of one.
     */
    private final Map<RediscoverJob, Map<Long, JsonObject>> batchEventsByRediscoverJob = new EnumMap<>(RediscoverJob.class);
    /**
     * Starts at the number of jobs times the configured rediscovery workers; lowered when batches
     * are dequeued and raised by complete, one per batch.
     */
    private final AtomicInteger idleWorkers = new AtomicInteger(RediscoverJob.values().length * MotadataConfigUtil.getRediscoveryWorkers());
    /**
     * Seeded in start from NMSConstants; a job dequeues on its own only while its count is above
     * zero, and workers lent to another job are charged to the lender.
     */
    private final Map<RediscoverJob, Integer> idleWorkersByRediscoverJob = new EnumMap<>(RediscoverJob.class);
    /**
     * Pool sized to the initial global count; the 60 minute value is the time a blocking task may
     * run before Vert.x warns about a blocked thread.
     */
    private final WorkerExecutor workerExecutor = Bootstrap.vertx().createSharedWorkerExecutor("Rediscover Engine", RediscoverJob.values().length * MotadataConfigUtil.getRediscoveryWorkers(), 60, TimeUnit.MINUTES);
    /**
     * Consecutive ticks that found every queue empty; more than 10 stops the timer.
     */
    private int eventProbes;
    /**
     * Stops a second periodic timer from starting; reset when the timer cancels itself, so the
     * next request starts it again.
     */
    private boolean timeHandlerActive = false;

    @Override
    public void start(final Promise<Void> promise) throws Exception {
        // Every job needs both queues and a count before any consumer runs, because later code
        // calls get on these maps with no null check.
        for (final RediscoverJob rediscoverJob : RediscoverJob.values()) {
            eventsByRediscoverJob.put(rediscoverJob, new HashMap<>());
            batchEventsByRediscoverJob.put(rediscoverJob, new HashMap<>());
            idleWorkersByRediscoverJob.put(rediscoverJob, NMSConstants.getRediscoveryWorkersByJob(rediscoverJob));
        }

        // Pending events are the sum of both queues over all jobs. Collectors and secondary
        // installs reply over "remote", others over "engine.stats.response"; dev mode publishes to
        // every consumer instead of sending to one.
        vertx.eventBus().localConsumer("engine.stats", message -> {
            if (MotadataConfigUtil.devMode()) {
                vertx.eventBus().publish((Bootstrap.bootstrapType() == COLLECTOR || Bootstrap.getInstallationMode().equalsIgnoreCase(SECONDARY.name())) ? "remote" : "engine.stats.response", new JsonObject().put("event.type", "engine.stats").put("engine.type", "rediscover").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("remote.event.processor.type", Bootstrap.bootstrapType().name()).put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).put("health.stats", new JsonObject().put("pending.events", eventsByRediscoverJob.values().stream().map(Map::size).reduce(0, Integer::sum) + batchEventsByRediscoverJob.values().stream().map(Map::size).reduce(0, Integer::sum)).put("idle.workers", idleWorkers.get())));
            } else {
                vertx.eventBus().send((Bootstrap.bootstrapType() == COLLECTOR || Bootstrap.getInstallationMode().equalsIgnoreCase(SECONDARY.name())) ? "remote" : "engine.stats.response", new JsonObject().put("event.type", "engine.stats").put("engine.type", "rediscover").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("remote.event.processor.type", Bootstrap.bootstrapType().name()).put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).put("health.stats", new JsonObject().put("pending.events", eventsByRediscoverJob.values().stream().map(Map::size).reduce(0, Integer::sum) + batchEventsByRediscoverJob.values().stream().map(Map::size).reduce(0, Integer::sum)).put("idle.workers", idleWorkers.get())));
            }
        });

        vertx.eventBus().localConsumer("rediscover", message -> {
            final JsonObject event = (JsonObject) message.body();

            // A null body, or one without rediscover.job, is not queued but still falls through to
            // start the timer.
            if (event != null) {
                if (event.containsKey("rediscover.job")) {
                    if (CommonUtil.debugEnabled()) {
                        LOGGER.debug(format("event received %s ", event.encode()));
                    }

                    event.put("discover.down.interface.status", MotadataConfigUtil.getDownInterfaceDiscoveryStatus());

                    // A WAN link request goes to the plain queue even when hasBatchSupport accepts
                    // it; any other job goes to its batch queue only if hasBatchSupport accepts
                    // it.
                    final Map<Long, JsonObject> events = !event.getString("rediscover.job").equalsIgnoreCase(WAN_LINK.getName()) && hasBatchSupport(event) ? batchEventsByRediscoverJob.get(RediscoverJob.valueOfName(event.getString("rediscover.job"))) : eventsByRediscoverJob.get(RediscoverJob.valueOfName(event.getString("rediscover.job")));

                    if (!events.containsKey(event.getLong("id"))) {
                        events.put(event.getLong("id"), event);
                    } else {
                        // The reply is built on the duplicate request and names the event.id of
                        // the request already queued.
                        vertx.eventBus().send((Bootstrap.bootstrapType() == COLLECTOR || Bootstrap.getInstallationMode().equalsIgnoreCase(SECONDARY.name())) ? "remote" : "rediscover.response", event.put("status", "abort").put("error.code", "MD094").put("message", format("Failed to rediscover, Possible reason: %s", format("duplicate event [ref id: %s]", events.get(event.getLong("id")).getLong("event.id")))));

                        // The duplicate's session joins the queued request's event.subscribers,
                        // creating the array the first time.
                        if (event.getString("session-id") != null) {
                            if (events.get(event.getLong("id")).containsKey("event.subscribers")) {
                                events.get(event.getLong("id")).getJsonArray("event.subscribers").add(event.getString("session-id"));
                            } else {
                                events.get(event.getLong("id")).put("event.subscribers", new JsonArray().add(event.getString("session-id")));
                            }
                        }

                        // Only the rejected request's cache entry is deleted; the queued one keeps
                        // its entry.
                        EventCacheStore.getStore().deleteItem(event.getLong("event.id"));
                    }
                }
            }

            // The first request starts the timer, and it keeps running while work exists; after
            // more than 10 empty ticks, about 11 seconds, it cancels itself.
            if (!timeHandlerActive) {
                eventProbes = 0;
                timeHandlerActive = true;
                vertx.setPeriodic(1000, timerId -> {
                    if (exists()) {
                        eventProbes = 0;
                        // With no idle worker the tick does nothing and waits for complete to free
                        // one.
                        if (idleWorkers.get() > 0) {
                            // rediscoverJobs and batchEvents are parallel lists: entry i of
                            // rediscoverJobs is the job charged for batch i, and it gets the
                            // worker back when that batch ends.
                            final List<RediscoverJob> rediscoverJobs = new ArrayList<>();
                            // Queue sizes left after the first pass, kept apart for GO and PYTHON
                            // so the second pass knows which queues still hold work.
                            final EnumMap<RediscoverJob, Integer> pendingEventsByRediscoverJob = new EnumMap<>(RediscoverJob.class);
                            final EnumMap<RediscoverJob, Integer> pendingBatchEventsByRediscoverJob = new EnumMap<>(RediscoverJob.class);
                            int pendingEvents = 0;
                            int pendingBatchEvents = 0;
                            final List<Map<Long, JsonObject>> batchEvents = new ArrayList<>();
                            for (final RediscoverJob rediscoverJob : RediscoverJob.values()) {
                                // Under the ESSENTIAL edition the APP, CLOUD and WAN_LINK queues
                                // are never dequeued.
                                if (LicenseUtil.LICENSE_EDITION.get() == ESSENTIAL) {
                                    if (!rediscoverJob.getName().equalsIgnoreCase(RediscoverJob.APP.getName()) && !rediscoverJob.getName().equalsIgnoreCase(RediscoverJob.CLOUD.getName()) && !rediscoverJob.getName().equalsIgnoreCase(RediscoverJob.WAN_LINK.getName())) {
                                        // For each job the GO queue is dequeued before the PYTHON
                                        // queue, so batch work takes the job's idle workers first.
                                        pendingBatchEvents += dequeue(rediscoverJob, rediscoverJobs, pendingBatchEventsByRediscoverJob, batchEvents, PluginEngine.GO);
                                        pendingEvents += dequeue(rediscoverJob, rediscoverJobs, pendingEventsByRediscoverJob, batchEvents, PluginEngine.PYTHON);
                                    }
                                } else {
                                    pendingBatchEvents += dequeue(rediscoverJob, rediscoverJobs, pendingBatchEventsByRediscoverJob, batchEvents, PluginEngine.GO);
                                    pendingEvents += dequeue(rediscoverJob, rediscoverJobs, pendingEventsByRediscoverJob, batchEvents, PluginEngine.PYTHON);
                                }
                            }

                            // Second pass: workers still idle in any job are lent to jobs with
                            // leftover events, GO queues before PYTHON queues.
                            if (idleWorkers.get() > 0) {
                                if (pendingBatchEvents > 0) {
                                    dequeue(pendingBatchEventsByRediscoverJob, rediscoverJobs, batchEvents, PluginEngine.GO);
                                }

                                if (pendingEvents > 0) {
                                    dequeue(pendingEventsByRediscoverJob, rediscoverJobs, batchEvents, PluginEngine.PYTHON);
                                }
                            }

                            // Each non-empty batch becomes one blocking task; ordered is false, so
                            // tasks may run in parallel up to the pool size.
                            for (int index = 0; index < batchEvents.size(); index++) {
                                final RediscoverJob rediscoverJob = rediscoverJobs.get(index);
                                final Map<Long, JsonObject> contexts = batchEvents.get(index);
                                if (!contexts.isEmpty()) {
                                    final List<Long> eventIds = contexts.values().stream().map(item -> item.getLong("event.id")).collect(Collectors.toList());
                                    workerExecutor.executeBlocking(future -> {
                                        for (final Long eventId : eventIds) {
                                            // Marks each event as started and records the pool
                                            // thread that runs it.
                                            startEvent(eventId, Thread.currentThread().getName());
                                        }

                                        // The first context picks the path, since a batch is drawn
                                        // from one job's queue, and network service batches hold
                                        // one event.
                                        final JsonObject context = contexts.values().stream().findFirst().get();
                                        if (context.getString("rediscover.job").equalsIgnoreCase(NETWORK_SERVICE.getName())) {
                                            try {
                                                final JsonArray objects = context.getJsonArray("objects");
                                                if (objects != null && !objects.isEmpty()) {
                                                    // The future completes only inside this callback, so
                                                    // the worker stays in use until the port check ends.
                                                    isOpen(context.getString("object.ip"), objects).onComplete(result -> {
                                                        if (result.succeeded()) {
                                                            if (result.result() != null && !result.result().isEmpty()) {
                                                                final JsonArray probes = new JsonArray();
                                                                // Keeps only ports whose status is "Up" in any case;
                                                                // for example, three checked ports with one Up give
                                                                // a succeed result holding that one port.
                                                                for (int i = 0; i < result.result().size(); i++) {
                                                                    final JsonObject probe = result.result().getJsonObject(i);
                                                                    if (probe.containsKey("status") && probe.getString("status").equalsIgnoreCase("Up")) {
                                                                        probes.add(probe);
                                                                    }
                                                                }
                                                                send(context.put("status", "succeed").put("result", new JsonObject().put("objects", probes)));
                                                            } else {
                                                                // The check finished but returned no ports, so the
                                                                // reason is reported as Unknown.
                                                                send(context.put("status", "fail").put("error.code", "MD031").put("message", format("Failed to rediscover, Possible reason: %s", "Unknown")));
                                                            }

                                                        } else {
                                                            send(context.put("status", "fail").put("error.code", "MD031").put("message", format("Failed to rediscover, Possible reason: %s", result.cause().getMessage())).put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
                                                        }
                                                        future.complete();
                                                    });
                                                } else {
                                                    // No ports were given to check, so the request fails
                                                    // at once with MD084.
                                                    send(context.put("status", "fail").put("error.code", "MD084").put("message", format("Failed to rediscover, Possible reason: %s", "Port not found")));
                                                    future.complete();
                                                }
                                            } catch (final Exception exception) {
                                                // An exception here is only logged and no response
                                                // is sent, but the future still completes so the
                                                // worker is returned.
                                                LOGGER.error(exception);
                                                future.complete();
                                            }
                                        } else {
                                            try {
                                                final PluginEngine pluginEngine = PluginEngine.valueOfName(context.getString("plugin.engine"));
                                                // CLOUD and WAN_LINK use the request's timeout
                                                // (default 60); other GO batches use the configured
                                                // batch timeout; PYTHON events use the request's
                                                // timeout (default 60). For example, a GO batch for
                                                // an APP job gets the batch timeout even if its
                                                // requests set one.
                                                spawnWorker(contexts, context, eventIds, rediscoverJob == CLOUD || rediscoverJob == WAN_LINK ? context.getInteger("timeout", 60) : pluginEngine == PluginEngine.GO ? MotadataConfigUtil.getRediscoveryBatchTimeoutSeconds() : context.getInteger("timeout", 60), false, pluginEngine, System.currentTimeMillis(), true);
                                            } catch (final Exception exception) {
                                                LOGGER.error(exception);
                                            } finally {
                                                // Completing in finally means complete runs for this
                                                // batch even when spawnWorker throws.
                                                future.complete();
                                            }
                                        }
                                    }, false, result -> complete(rediscoverJob));
                                } else {
                                    // A batch left empty because every item failed the cache check
                                    // still gives its worker back.
                                    complete(rediscoverJob);
                                }
                            }
                        }
                    } else {
                        // A tick that finds every queue empty is counted toward stopping the
                        // timer.
                        eventProbes++;
                    }

                    if (eventProbes > 10) {
                        vertx.cancelTimer(timerId);
                        timeHandlerActive = false;
                    }
                });
            }
        }).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("rediscover.stop", message -> {
            final JsonObject event = (JsonObject) message.body();

            // On the APP node the request is also published to remote event processors as a
            // STOP_REDISCOVER_JOB change notification, with the request's fields merged in.
            if (Bootstrap.bootstrapType() == BootstrapType.APP) {
                //forward the stop request to remote event processors
                vertx.eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("event.topic", "remote.event.processor ").put("change.notification.type", ChangeNotificationType.STOP_REDISCOVER_JOB.name()).mergeIn(event));
            }

            // Both queues of the named job are scanned, matching each event's event.scheduler
            // against ids.
            abort(batchEventsByRediscoverJob, event.getString("session-id"), RediscoverJob.valueOfName(event.getString("rediscover.job")), event.getJsonArray("ids"));
            abort(eventsByRediscoverJob, event.getString("session-id"), RediscoverJob.valueOfName(event.getString("rediscover.job")), event.getJsonArray("ids"));
        }).exceptionHandler(LOGGER::error);
        promise.complete();
    }

    /**
     * True as soon as any job has an event in either queue; this is what keeps the timer alive.
     */
    private boolean exists() {
        boolean valid = false;
        for (final RediscoverJob rediscoverJob : RediscoverJob.values()) {
            if (!eventsByRediscoverJob.get(rediscoverJob).isEmpty() || !batchEventsByRediscoverJob.get(rediscoverJob).isEmpty()) {
                valid = true;
                break;
            }
        }
        return valid;
    }

    /**
     * Gives one worker back to both the global count and the job the batch was charged to.
     */
    private void complete(final RediscoverJob rediscoverJob) {
        idleWorkers.getAndIncrement();
        idleWorkersByRediscoverJob.put(rediscoverJob, idleWorkersByRediscoverJob.get(rediscoverJob) + 1);
    }

    /**
     * Records the response time on the event, then routes it like the other replies: "remote" for
     * collectors and secondary installs, "rediscover.response" otherwise.
     */
    private void send(final JsonObject event) {
        EventBusConstants.updateEvent(event.getLong("event.id"), format("Response sent at %s", timestamp()));
        if (Bootstrap.bootstrapType() == COLLECTOR || Bootstrap.getInstallationMode().equalsIgnoreCase(SECONDARY.name())) {
            vertx.eventBus().send("remote", event.put("event.topic", "remote.event.processor "));
        } else {
            vertx.eventBus().send("rediscover.response", event);
        }
    }

    /**
     * First-pass dequeue of one job's GO or PYTHON queue using only that job's own idle workers;
     * returns the events left in that queue, or 0 if it was skipped or failed.
     */
    private int dequeue(final RediscoverJob rediscoverJob, final List<RediscoverJob> rediscoverJobs, final Map<RediscoverJob, Integer> pendingEventsByRediscoverJob, final List<Map<Long, JsonObject>> batches, final PluginEngine pluginEngine) {
        int result = 0;
        try {
            // Null, and so nothing taken, when the job or the whole engine has no idle worker
            // left.
            final Map<Long, JsonObject> events = (idleWorkersByRediscoverJob.get(rediscoverJob) > 0 && idleWorkers.get() > 0) ? (pluginEngine == PluginEngine.GO) ? batchEventsByRediscoverJob.get(rediscoverJob) : eventsByRediscoverJob.get(rediscoverJob) : null;

            if (events != null && !events.isEmpty()) {
                // A remaining size is stored only for queues that held events, so the second pass
                // sees just the jobs with leftovers.
                pendingEventsByRediscoverJob.put(rediscoverJob, dequeue(events, idleWorkersByRediscoverJob.get(rediscoverJob), rediscoverJob, batches, rediscoverJobs, rediscoverJob, pluginEngine));
                result += pendingEventsByRediscoverJob.get(rediscoverJob);
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }

        return result;
    }

    /**
     * Cuts batches off the front of events, appends each to batches with rediscoverJob as its
     * charged job, and returns how many events stay queued. qualifiedRediscoverJob only picks the
     * batch size, so a borrowed worker can run another job's events.
     */
    private int dequeue(final Map<Long, JsonObject> events, final int availableWorkers, final RediscoverJob rediscoverJob, final List<Map<Long, JsonObject>> batches, final List<RediscoverJob> rediscoverJobs, final RediscoverJob qualifiedRediscoverJob, final PluginEngine pluginEngine) {
        int index = 0;
        final Iterator<Map.Entry<Long, JsonObject>> iterator = events.entrySet().iterator();
        // Network service and PYTHON events run one per batch; other GO events use the configured
        // batch size.
        final int batchSize = qualifiedRediscoverJob == NETWORK_SERVICE || pluginEngine == PluginEngine.PYTHON ? 1 : MotadataConfigUtil.getRediscoveryBatchSize();
        // How many batches to build is left to getWorkers, from the queue size, batch size and
        // available workers.
        final int workers = getWorkers(events.size(), batchSize, availableWorkers);

        for (int count = 0; count < workers && iterator.hasNext(); count++) {
            final HashMap<Long, JsonObject> batchEvents = new HashMap<>();
            batches.add(batchEvents);
            rediscoverJobs.add(rediscoverJob);

            // Example: with batch size 3, 7 queued events and workers of 2, the batches take 3 and
            // 3 events and 1 stays queued, so 1 is returned.
            while (index < batchSize && iterator.hasNext()) {
                final JsonObject item = iterator.next().getValue();
                // Items whose event.id is no longer valid in EventCacheStore are still removed
                // from the queue, but are dropped without a response.
                if (EventCacheStore.getStore().validItem(item.getLong("event.id"))) {
                    batchEvents.put(item.getLong("event.id"), item);
                }
                iterator.remove();
                index++;
            }
            index = 0;
        }

        // Both counts drop by workers; callers pass as availableWorkers the current count of the
        // same job given as rediscoverJob, so the per-job count stays in step.
        idleWorkers.set(idleWorkers.get() - workers);
        idleWorkersByRediscoverJob.put(rediscoverJob, availableWorkers - workers);

        return events.size();
    }

    /**
     * Lends the idle workers of workerEntry's job to pendingEntry's queue: batches are charged to
     * the lender, while the batch size follows the borrowing job.
     */
    private void dequeue(final List<RediscoverJob> rediscoverJobs, final Map<RediscoverJob, Integer> pendingEventsByRediscoverJob, final Map.Entry<RediscoverJob, Integer> pendingEntry, final Map.Entry<RediscoverJob, Integer> workerEntry, final List<Map<Long, JsonObject>> batches, final PluginEngine pluginEngine) {
        try {
            final Map<Long, JsonObject> events = pluginEngine == PluginEngine.GO ? batchEventsByRediscoverJob.get(pendingEntry.getKey()) : eventsByRediscoverJob.get(pendingEntry.getKey());
            if (events != null && !events.isEmpty()) {
                final int processed = dequeue(events, idleWorkersByRediscoverJob.get(workerEntry.getKey()), workerEntry.getKey(), batches, rediscoverJobs, pendingEntry.getKey(), pluginEngine);
                // Stores what is left in the borrowing job's queue, so later lenders see the
                // updated size.
                pendingEventsByRediscoverJob.put(pendingEntry.getKey(), processed);
            }
        } catch (final
        Exception exception) {
            LOGGER.error(exception);
        }


    }

    /**
     * Jobs with idle workers are taken in descending order of idle count, and jobs with leftovers
     * in descending order of leftover count. Example: idle counts of CLOUD 2 and APP 1 with
     * leftovers of WAN_LINK 5 let WAN_LINK borrow from CLOUD first, then from APP.
     */
    private void dequeue(final Map<RediscoverJob, Integer> pendingEventsByRediscoverJob, final List<RediscoverJob> rediscoverJobs, final List<Map<Long, JsonObject>> batchEvents, final PluginEngine pluginEngine) {

        // Snapshot of lender order taken once per call; the counts used when lending are read
        // again from the live map.
        final LinkedHashMap<RediscoverJob, Integer> sortedByWorkers = idleWorkersByRediscoverJob.entrySet().stream().filter(entry -> entry.getValue() > 0).sorted(Map.Entry.<RediscoverJob, Integer>comparingByValue().reversed()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));

        // Both loops stop as soon as the global idle count reaches zero.
        pendingEventsByRediscoverJob.entrySet().stream().filter(entry -> entry.getValue() > 0).sorted(Map.Entry.<RediscoverJob, Integer>comparingByValue().reversed()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new)).entrySet().stream().takeWhile(entry -> idleWorkers.get() > 0).forEach(pendingEntry -> sortedByWorkers.entrySet().stream().takeWhile(entry -> idleWorkers.get() > 0).forEach(workerEntry -> dequeue(rediscoverJobs, pendingEventsByRediscoverJob, pendingEntry, workerEntry, batchEvents, pluginEngine)));
    }

    /**
     * Drops every queued event of the job whose event.scheduler is in schedulerIds, deleting its
     * cache entry and answering it with abort MD095.
     */
    private void abort(final Map<RediscoverJob, Map<Long, JsonObject>> eventsByRediscoverJob, final String sessionId, final RediscoverJob rediscoverJob, final JsonArray schedulerIds) {

        if (eventsByRediscoverJob.containsKey(rediscoverJob)) {
            final Iterator<Map.Entry<Long, JsonObject>> iterator = eventsByRediscoverJob.get(rediscoverJob).entrySet().iterator();

            while (iterator.hasNext()) {
                final JsonObject event = iterator.next().getValue();

                if (event != null) {
                    if (schedulerIds.contains(event.getLong("event.scheduler"))) {
                        event.put("status", "abort").put("error.code", "MD095").put("message", format("Failed to rediscover, Possible reason: %s", "User aborted the event"));
                        EventCacheStore.getStore().deleteItem(event.getLong("event.id"));
                        // The session that asked for the stop gets this event sent directly as
                        // well as through send below.
                        if (event.containsKey("session-id") && event.getString("session-id").equalsIgnoreCase(sessionId)) {
                            vertx.eventBus().send((Bootstrap.bootstrapType() == COLLECTOR || Bootstrap.getInstallationMode().equalsIgnoreCase(SECONDARY.name())) ? "remote" : "rediscover.response", event);
                        }
                        send(event);
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public void stop(final Promise<Void> promise) {
        // Closing the shared executor ends its pool for this verticle before the stop completes.
        workerExecutor.close();
        promise.complete();
    }

}
