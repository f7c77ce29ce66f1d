/*
 * Schedules metric polling jobs onto three families of Vert.x worker executors and reports each
 * job's outcome on the event bus. Requests arriving on metric.poll are queued in MetricCacheStore,
 * and their ids are filed into pending lists: network-service probes, availability pings grouped
 * by retry count, and all other plugins by category and timeout value type, split again by batch
 * support. Three timers (1 s, 500 ms and 100 ms) drain those lists while free-slot counters allow.
 * They hand each batch to the executor with the most free threads, and executeBlocking completion
 * handlers give the slots back. engine.stats reports the backlog, and poller.auto.scale adds
 * executors and slots at run time.
 */
package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.store.EventCacheStore;
import com.ixnemex.store.MetricCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PingUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class MetricPoller extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(MetricPoller.class, "nms", "Metric Poller");

    /**
     * Metric executors are addressed by list position, and that position is also their key in
     * idleMetricWorkersByExecutor; entries are only appended, so both stay aligned.
     */
    private final List<WorkerExecutor> metricWorkerExecutors = new ArrayList<>();

    /**
     * Network-service executors, indexed the same way as their free-thread entries in
     * idleNetworkServiceWorkersByExecutor.
     */
    private final List<WorkerExecutor> networkServiceWorkerExecutors = new ArrayList<>();
    private final List<WorkerExecutor> availabilityWorkerExecutors = new ArrayList<>();
    /**
     * Per-category slot budget for metric batches. setWorkers fills it only for categories with a
     * positive configured count. It is lowered when batches are charged to a category and raised
     * again as each batch's task completes.
     */
    private final Map<NMSConstants.Category, Integer> idleWorkersByCategory = new EnumMap<>(NMSConstants.Category.class);
    /**
     * Free threads per metric executor index; the dispatch loop serves executors from the highest
     * value down.
     */
    private final Map<Integer, Integer> idleMetricWorkersByExecutor = new HashMap<>();
    private final Map<Integer, Integer> idleAvailabilityWorkersByExecutor = new HashMap<>();
    private final Map<Integer, Integer> idleNetworkServiceWorkersByExecutor = new HashMap<>();
    /**
     * Pending metric ids for plugins without batch support, keyed by category and then by timeout
     * value type; setWorkers creates a list for every pair, so lookups need no null checks.
     */
    private final Map<NMSConstants.Category, Map<Byte, List<Long>>> metricsByCategory = new EnumMap<>(NMSConstants.Category.class);
    /**
     * Same layout for plugins with batch support; these are drawn with the GO engine at the
     * configured batch size.
     */
    private final Map<NMSConstants.Category, Map<Byte, List<Long>>> batchMetricsByCategory = new EnumMap<>(NMSConstants.Category.class);
    /**
     * Running count per category of events rejected by MetricCacheStore.queue, reported through
     * engine.stats; nothing here lowers it.
     */
    private final Map<NMSConstants.Category, Integer> discardedMetricsByCategory = new EnumMap<>(NMSConstants.Category.class);
    /**
     * Availability and ping ids keyed by ping.check.retries. Insertion order decides which retry
     * group dequeue() serves first. Every batch comes from a single group, so one packet count
     * fits all its targets.
     */
    private final Map<Integer, List<Long>> pendingAvailabilityMetrics = new LinkedHashMap<>();
    /**
     * Network-service ids in arrival order, drained by the 100 ms timer.
     */
    private final List<Long> pendingNetworkServiceMetrics = new ArrayList<>();
    /**
     * Contexts whose object.ip was already in the fping batch being built; they are answered with
     * the result of the target that was probed. Worker threads read and clear this map while
     * dequeue fills it, so every access holds its monitor.
     */
    private final Map<String, List<JsonObject>> duplicateMetrics = new HashMap<>();
    /**
     * Per-category cursor over timeout value types. qualify reads the list for the current type
     * and then advances the cursor, so successive batches of one category rotate across the
     * timeout lists.
     */
    private final Map<NMSConstants.Category, NMSConstants.MetricTimeoutValueType> metricTimeoutValueTypesByCategory = new EnumMap<>(NMSConstants.Category.class);
    /**
     * Global pool of free metric slots shared by all categories; a batch needs room here and in a
     * category budget.
     */
    private final AtomicInteger idleMetricWorkers = new AtomicInteger();
    /**
     * Free availability slots. Lowered once per batch built in dequeue(), and raised when that
     * batch's task completes or the batch proves empty.
     */
    private int idleAvailabilityWorkers;
    /**
     * Initial network-service slots: configured executor count times threads per executor.
     */
    private int idleNetworkServiceWorkers = MotadataConfigUtil.getNetworkServiceWorkers() * MotadataConfigUtil.getWorkers();

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        // create workers and it's adjacent executor to poll metrics.

        for (int i = 0; i < MotadataConfigUtil.getMetricPollerWorkers(); i++) {
            // Each executor is a named shared pool of getWorkers() threads with a 60-second
            // maximum execute time. Its position in the list doubles as its key in the free-thread
            // map.
            metricWorkerExecutors.add(vertx.createSharedWorkerExecutor("Metric Poller " + i, MotadataConfigUtil.getWorkers(),
                    60, TimeUnit.SECONDS));
            // Every thread of a new executor starts free.
            idleMetricWorkersByExecutor.put(i, MotadataConfigUtil.getWorkers());
        }

        // The loop bound is the initial network-service slot total, so one executor is created per
        // unit of it, each seeded with getWorkers() free threads.
        for (int i = 0; i < idleNetworkServiceWorkers; i++) {
            networkServiceWorkerExecutors.add(vertx.createSharedWorkerExecutor("Network Service Poller " + i,
                    MotadataConfigUtil.getWorkers(), 60, TimeUnit.SECONDS));
            idleNetworkServiceWorkersByExecutor.put(i, MotadataConfigUtil.getWorkers());
        }

        // Must run before the handlers below are registered, since they index metricsByCategory,
        // batchMetricsByCategory and metricTimeoutValueTypesByCategory without null checks.
        setWorkers();

        final var availabilityWorkers = MotadataConfigUtil.getAvailabilityWorkers();

        // Availability slots equal executors times threads, e.g. 2 executors of 4 threads allow 8
        // fping batches in flight.
        idleAvailabilityWorkers = availabilityWorkers * MotadataConfigUtil.getWorkers();

        for (int i = 0; i < availabilityWorkers; i++) {
            availabilityWorkerExecutors.add(vertx.createSharedWorkerExecutor("Availability Poller " + i, MotadataConfigUtil.getWorkers(),
                    60, TimeUnit.SECONDS));
            idleAvailabilityWorkersByExecutor.put(i, MotadataConfigUtil.getWorkers());
        }

        // Builds a health snapshot: per-category pending counts, batch-pending counts, free
        // budgets and discard totals, then single rows for availability and network service, with
        // overall totals summed over the categories.
        vertx.eventBus().localConsumer("engine.stats", (Message<JsonObject> message) -> {

            final var pendingEvents = new AtomicInteger();

            final var pendingBatchEvents = new AtomicInteger();

            final var droppedEvents = new AtomicInteger();

            final var idleWorkers = new AtomicInteger();

            final var categories = new JsonArray();

            metricsByCategory.forEach((metricCategory, metrics) -> {

                // Sum of the list sizes over all timeout types, e.g. lists holding 3, 0 and 2 ids
                // give 5.
                var categoryPendingMetrics = metrics.values().stream().map(List::size).reduce(0, Integer::sum);

                pendingEvents.addAndGet(categoryPendingMetrics);

                final JsonObject category;

                category = new JsonObject().put("metric.category", metricCategory.getName())
                        .put("metric.category.pending.events", categoryPendingMetrics);

                // The lambda parameter is reused to read the same category's batch-capable lists.
                metrics = batchMetricsByCategory.get(metricCategory);

                if (metrics != null && !metrics.isEmpty()) {
                    categoryPendingMetrics = metrics.values().stream().map(List::size).reduce(0, Integer::sum);

                    pendingBatchEvents.addAndGet(categoryPendingMetrics);
                    category.put("metric.category.pending.batch.events", categoryPendingMetrics);
                } else {
                    category.put("metric.category.pending.batch.events", 0);
                }

                final var categoryIdleWorkers = idleWorkersByCategory.get(metricCategory);

                idleWorkers.addAndGet(categoryIdleWorkers);

                category.put("metric.category.idle.workers", categoryIdleWorkers);

                // Discard counts exist only for categories that have rejected at least one event,
                // so the field is absent otherwise.
                if (discardedMetricsByCategory.containsKey(metricCategory)) {
                    final var discardedMetrics = discardedMetricsByCategory.get(metricCategory);
                    droppedEvents.addAndGet(discardedMetrics);
                    category.put("metric.category.discarded.events", discardedMetrics);
                }

                categories.add(category);
            });

            // Adds rows only for categories missing from metricsByCategory, so no category is
            // counted twice.
            batchMetricsByCategory.forEach((metricCategory, metrics) -> {

                if (!metricsByCategory.containsKey(metricCategory)) {

                    final var category = new JsonObject().put("metric.category", metricCategory.getName())
                            .put("metric.category.pending.events", 0);

                    final var categoryPendingMetrics = metrics.values().stream().map(List::size).reduce(0, Integer::sum);

                    pendingBatchEvents.addAndGet(categoryPendingMetrics);
                    category.put("metric.category.pending.batch.events", categoryPendingMetrics);

                    final var categoryIdleWorkers = idleWorkersByCategory.get(metricCategory);

                    idleWorkers.addAndGet(categoryIdleWorkers);

                    category.put("metric.category.idle.workers", categoryIdleWorkers);

                    if (discardedMetricsByCategory.containsKey(metricCategory)) {
                        final var discardedMetrics = discardedMetricsByCategory.get(metricCategory);
                        droppedEvents.addAndGet(discardedMetrics);
                        category.put("metric.category.discarded.events", discardedMetrics);
                    }

                    categories.add(category);
                }
            });

            // Availability backlog is the total over every retry-count group.
            categories.add(new JsonObject().put("metric.category", "availability")
                    .put("metric.category.pending.events",
                            pendingAvailabilityMetrics.values().stream().map(List::size).reduce(0, Integer::sum))
                    .put("metric.category.idle.workers", idleAvailabilityWorkers));

            categories.add(new JsonObject().put("metric.category", "network.service")
                    .put("metric.category.pending.events", pendingNetworkServiceMetrics.size())
                    .put("metric.category.idle.workers", idleNetworkServiceWorkers));

            // In dev mode the snapshot is published to every listener; otherwise send delivers it
            // to a single handler. The address is engine.stats.response on a non-collector,
            // non-secondary install and remote otherwise.
            if (MotadataConfigUtil.devMode()) {
                vertx.eventBus().publish(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR
                        && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "engine.stats.response" :
                        "remote", new JsonObject().put("event.type", "engine.stats")
                        .put("engine.type", "metric.poll")
                        .put("remote.event.processor.uuid", Bootstrap.getRegistrationId())
                        .put("remote.event.processor.type", Bootstrap.bootstrapType().name())
                        .put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode())
                        .put("health.stats", new JsonObject().put("pending.events", pendingEvents.get())
                                .put("metric.category", categories).put("pending.batch.events", pendingBatchEvents.get())
                                .put("dropped.events", droppedEvents)
                                .put("idle.workers", idleWorkers.get())));
            } else {
                vertx.eventBus().send(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR
                        && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "engine.stats.response" :
                        "remote", new JsonObject().put("event.type", "engine.stats")
                        .put("engine.type", "metric.poll")
                        .put("remote.event.processor.uuid", Bootstrap.getRegistrationId())
                        .put("remote.event.processor.type", Bootstrap.bootstrapType().name())
                        .put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode())
                        .put("health.stats", new JsonObject().put("pending.events", pendingEvents.get()).put("metric.category", categories)
                                .put("pending.batch.events", pendingBatchEvents.get()).put("dropped.events", droppedEvents)
                                .put("idle.workers", idleWorkers.get())));
            }
        });

        // Every second, pulls pending metric ids into batches while global and per-category slots
        // remain, then hands each batch to a metric executor.
        vertx.setPeriodic(1000L, timer -> {

            try {
                // Nothing is drawn unless MetricCacheStore reports queued work and at least one
                // global slot is free.
                if (MetricCacheStore.getStore().getQueuedMetrics() > 0 && idleMetricWorkers.get() > 0) {

                    // categories and metrics grow in lockstep. Each batch that qualify adds is
                    // paired with the category whose budget paid for it, so entry i of one belongs
                    // to entry i of the other.
                    final var categories = new ArrayList<NMSConstants.Category>();

                    // Ids still pending per category after the first pass; the second pass decides
                    // what to redistribute from these counts.
                    final var pendingMetricsByCategory = new EnumMap<NMSConstants.Category, Integer>(NMSConstants.Category.class);

                    final var pendingBatchMetricsByCategory = new EnumMap<NMSConstants.Category, Integer>(NMSConstants.Category.class);

                    int pendingMetrics = 0;

                    int pendingBatchMetrics = 0;

                    final var metrics = new ArrayList<Map<Long, JsonObject>>();

                    // First pass: each category spends its own budget, drawing batch-capable work
                    // with GO before single-metric work with PYTHON.
                    for (NMSConstants.Category category : NMSConstants.Category.values()) {
                        pendingBatchMetrics += dequeue(category, categories, pendingBatchMetricsByCategory, metrics, PluginEngineConstants.PluginEngine.GO);
                        pendingMetrics += dequeue(category, categories, pendingMetricsByCategory, metrics, PluginEngineConstants.PluginEngine.PYTHON);
                    }

                    // Second pass: categories with leftovers may borrow other categories' free
                    // budget while global slots remain.
                    if (idleMetricWorkers.get() > 0) {
                        if (pendingBatchMetrics > 0) {
                            dequeue(pendingBatchMetricsByCategory, categories, metrics, PluginEngineConstants.PluginEngine.GO);
                        }

                        if (pendingMetrics > 0) {
                            dequeue(pendingMetricsByCategory, categories, metrics, PluginEngineConstants.PluginEngine.PYTHON);
                        }
                    }

                    if (!metrics.isEmpty()) {

                        int index = 0;

                        // Executors with free threads, ordered from most to fewest free; the
                        // LinkedHashMap keeps that order. Batches go out in list order, and each
                        // executor takes up to its free count.
                        for (var entry : idleMetricWorkersByExecutor.entrySet().stream().filter(entry -> entry.getValue() > 0).sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new)).entrySet()) {
                            // index keeps advancing across executors, so no batch is handed out
                            // twice.
                            for (var worker = 0; worker < entry.getValue() && index < metrics.size(); index++, worker++) {
                                final var category = categories.get(index);

                                final var contexts = metrics.get(index);

                                final var size = contexts.size();

                                if (size > 0) {
                                    // The live map is lowered here. The sorted copy that drives
                                    // this loop is not, which is why the inner loop is bounded by
                                    // the copy's value.
                                    idleMetricWorkersByExecutor.put(entry.getKey(), idleMetricWorkersByExecutor.get(entry.getKey()) - 1);
                                    // ordered=false lets batches submitted to the same executor
                                    // run in parallel on its threads.
                                    metricWorkerExecutors.get(entry.getKey()).executeBlocking((Promise<Void> future) -> {
                                        try {
                                            // Marks each event in the batch as started on this
                                            // worker thread.
                                            final var eventIds = new ArrayList<Long>();
                                            for (var item : contexts.values()) {
                                                eventIds.add(item.getLong("event.id"));
                                                EventBusConstants.startEvent(item.getLong("event.id"), Thread.currentThread().getName());
                                            }
                                            var latency = System.currentTimeMillis();
                                            // The first context stands for the batch: every id
                                            // came from one category and timeout-type list, so
                                            // they share a timeout type.
                                            final var context = contexts.values().stream().findFirst().get();
                                            final var pluginEngine = PluginEngineConstants.PluginEngine.valueOfName(context.getString("plugin.engine"));
                                            // Keys are event ids, collected only for the debug
                                            // log.
                                            final var qualifiedMetrics = contexts.keySet().stream().map(CommonUtil::getLong).collect(Collectors.toList());

                                            // GO batches use the configured batch timeout for
                                            // their timeout value type; other engines use the
                                            // context's timeout, or 60 when it is absent.
                                            final var timeout = pluginEngine == PluginEngineConstants.PluginEngine.GO
                                                    ? MotadataConfigUtil.getMetricPollerBatchTimeoutSeconds(NMSConstants.MetricTimeoutValueType
                                                    .valueOfName(NMSConstants.getMetricTimeoutValueType(context))) : context.getInteger("timeout", 60);

                                            // Blocks this worker thread until the plugin run ends,
                                            // so the latency below spans the whole batch.
                                            WorkerUtil.spawnWorker(contexts, context, eventIds, timeout, false,
                                                    pluginEngine, latency, true);
                                            latency = System.currentTimeMillis() - latency;
                                            if (CommonUtil.debugEnabled()) {
                                                LOGGER.debug(String.format("Worker thread %s took %s ms with timeout %s to poll %s %s category metrics : %s", Thread.currentThread().getName(), latency,
                                                        timeout, size, context.getString("metric.category"), qualifiedMetrics));
                                            }
                                        } catch (Exception exception) {
                                            LOGGER.error(exception);
                                        } finally {
                                            // Completing in finally means the completion handler
                                            // runs even when spawnWorker throws, so the slots are
                                            // always returned.
                                            future.complete();
                                        }
                                    }, false, (result) -> {
                                        // Runs on the verticle's context after the task. It
                                        // returns the slot to the global pool, to the executor,
                                        // and to the category that paid for it; after borrowing,
                                        // that category can differ from the metrics' own.
                                        idleMetricWorkers.incrementAndGet();
                                        idleWorkersByCategory.put(category, idleWorkersByCategory.get(category) + 1);
                                        idleMetricWorkersByExecutor.put(entry.getKey(), idleMetricWorkersByExecutor.get(entry.getKey()) + 1);

                                    });
                                } else {
                                    // An empty batch took global and category slots but was never
                                    // submitted, so those slots go back at once; its executor was
                                    // never charged.
                                    idleMetricWorkers.incrementAndGet();
                                    idleWorkersByCategory.put(category, idleWorkersByCategory.get(category) + 1);
                                }
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        });

        // Every 500 ms, turns pending availability ids into fping batches of up to 200 distinct
        // IPs and runs each batch on one availability worker thread.
        vertx.setPeriodic(500L, timer -> {

            try {
                if (idleAvailabilityWorkers > 0 && !pendingAvailabilityMetrics.isEmpty()) {
                    // dequeue() has already lowered idleAvailabilityWorkers by one for each batch
                    // it returns.
                    final var metrics = dequeue();

                    if (!metrics.isEmpty()) {

                        int index = 0;

                        for (var entry : idleAvailabilityWorkersByExecutor.entrySet().stream().filter(entry -> entry.getValue() > 0).sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new)).entrySet()) {
                            for (var worker = 0; worker < entry.getValue() && index < metrics.size(); index++, worker++) {
                                final var contexts = metrics.get(index);
                                // A batch whose ids were all stale or invalid is empty, and its
                                // slot is returned directly.
                                if (!contexts.isEmpty()) {
                                    idleAvailabilityWorkersByExecutor.put(entry.getKey(), idleAvailabilityWorkersByExecutor.get(entry.getKey()) - 1);
                                    availabilityWorkerExecutors.get(entry.getKey()).executeBlocking((Promise<Object> future) -> {
                                        try {
                                            // Targets are the batch's distinct IPs; further events
                                            // for the same IP wait in duplicateMetrics.
                                            final var targets = new JsonArray(new ArrayList<>(contexts.keySet()));

                                            // All contexts in a batch come from one retry group,
                                            // so the first one's ping.check.retries (default 3)
                                            // applies to every target.
                                            final var packets = contexts.values().stream().findFirst().get().getInteger("ping.check.retries", 3);

                                            var latency = System.currentTimeMillis();

                                            // Probes every target in one call with the fixed ping
                                            // timeout, tagged with this thread's name.
                                            final var results = PingUtil.fping(targets, NMSConstants.PING_CHECK_TIMEOUT_SECONDS, packets, contexts, Thread.currentThread().getName());

                                            latency = System.currentTimeMillis() - latency;

                                            if (CommonUtil.debugEnabled()) {
                                                LOGGER.debug(String.format("Worker thread %s took %s ms to poll %s %s objects with %s packet", Thread.currentThread().getName(),
                                                        latency, targets.size(), targets, packets));
                                            }

                                            for (int i = 0; i < results.size(); i++) {
                                                final var result = results.getJsonObject(i);
                                                // Each result is matched to its context by
                                                // object.target and removed, so the contexts still
                                                // in the map afterwards are targets with no result.
                                                // Latency is shared evenly in whole milliseconds,
                                                // e.g. 1001 ms over 4 targets gives 250.
                                                send(contexts.remove(result.getString("object.target")).put("latency.ms", CommonUtil.getFloat(latency / targets.size()))
                                                        .put("status", "succeed").put("error.code", "MD000").put("result", result));
                                                // Events parked for this target receive the same
                                                // result and are then dropped from the map.
                                                synchronized (duplicateMetrics) {
                                                    if (duplicateMetrics.containsKey(result.getString("object.target"))) {
                                                        for (int j = 0; j < duplicateMetrics.get(result.getString("object.target")).size(); j++) {
                                                            send(duplicateMetrics.get(result.getString("object.target")).get(j).put("latency.ms", CommonUtil.getFloat(latency / targets.size()))
                                                                    .put("status", "succeed").put("error.code", "MD000").put("result", result));

                                                        }
                                                        duplicateMetrics.remove(result.getString("object.target"));
                                                    }
                                                }
                                            }
                                            // Targets that fping returned nothing for fail with
                                            // MD031 and the generic internal-error message.
                                            send(contexts, "MD031", null);
                                            future.complete();
                                        } catch (Exception exception) {
                                            // Failing the promise still triggers the completion
                                            // handler, which returns the slot. Every context still
                                            // in the map, with its duplicates, gets MD115 when the
                                            // message reports a killed process, or MD031
                                            // otherwise, with the stack trace attached.
                                            future.fail(exception);
                                            send(contexts, (exception.getMessage() != null && exception.getMessage().contains("Timed out: Process was killed")) ? "MD115" : "MD031",
                                                    CommonUtil.formatStackTrace(exception.getStackTrace()));
                                        }
                                    }, false, (result) -> {
                                        // Runs for success and failure alike, since the handler
                                        // receives the async result either way.
                                        idleAvailabilityWorkers += 1;
                                        idleAvailabilityWorkersByExecutor.put(entry.getKey(), idleAvailabilityWorkersByExecutor.get(entry.getKey()) + 1);
                                    });
                                } else {
                                    idleAvailabilityWorkers += 1;
                                }
                            }
                        }
                    }
                }

            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        });

        // Every 100 ms, moves up to idleNetworkServiceWorkers ids off the pending list, reserving
        // one slot each, then probes each metric's network services on a network-service executor.
        vertx.setPeriodic(100L, timer -> {
            try {
                if (idleNetworkServiceWorkers > 0 && !pendingNetworkServiceMetrics.isEmpty()) {
                    final var metrics = new ArrayList<Long>();
                    final var iterator = pendingNetworkServiceMetrics.listIterator();
                    // Slots are reserved per id before it is known whether the id is still queued;
                    // the branches below give the slot back wherever no task starts.
                    while (idleNetworkServiceWorkers > 0 && iterator.hasNext()) {
                        metrics.add(iterator.next());
                        iterator.remove();

                        idleNetworkServiceWorkers -= 1;
                    }
                    int index = 0;

                    for (var entry : idleNetworkServiceWorkersByExecutor.entrySet().stream().filter(entry -> entry.getValue() > 0).sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new)).entrySet()) {
                        for (var worker = 0; worker < entry.getValue() && index < metrics.size(); index++, worker++) {
                            // An id no longer held by MetricCacheStore is answered through abort
                            // as a deleted or disabled metric.
                            if (MetricCacheStore.getStore().queuedMetric(metrics.get(index))) {
                                final var metric = MetricCacheStore.getStore().dequeue(metrics.get(index));
                                // An event no longer valid in EventCacheStore is dropped with no
                                // response; only its slot is returned.
                                if (EventCacheStore.getStore().validItem(metric.getLong("event.id"))) {
                                    EventBusConstants.updateEvent(metric.getLong("event.id"), String.format("Event qualified for running at %s", DateTimeUtil.timestamp()));
                                    idleNetworkServiceWorkersByExecutor.put(entry.getKey(), idleNetworkServiceWorkersByExecutor.get(entry.getKey()) - 1);

                                    networkServiceWorkerExecutors.get(entry.getKey()).executeBlocking((Promise<Void> future) -> {
                                        EventBusConstants.startEvent(metric.getLong("event.id"), Thread.currentThread().getName());
                                        // A metric without objects is answered with abort MD022
                                        // instead of being probed.
                                        if (metric.getJsonArray("objects") != null && !metric.getJsonArray("objects").isEmpty()) {
                                            final var networkServices = new JsonArray();

                                            var latency = System.currentTimeMillis();

                                            for (int objectIndex = 0; objectIndex < metric.getJsonArray("objects").size(); objectIndex++) {
                                                try {
                                                    final var objectName = metric.getJsonArray("objects").getJsonObject(objectIndex).getString("object.name");
                                                    // The port is the text of object.name before the
                                                    // first '(' parsed as an integer, e.g. '8080 (web)'
                                                    // gives 8080. The probe timeout comes from the
                                                    // metric, or 1 when absent.
                                                    final var probe = PortUtil.test(metric.getString("object.ip"), CommonUtil.getInteger(objectName.split("\\(")[0].trim()),
                                                                    metric.getInteger("timeout", 1)).put("network.service", objectName);

                                                    // A probe that carries result has it moved to
                                                    // network.service.latency.ms as a long; probes
                                                    // without it are kept as returned.
                                                    networkServices.add(probe.containsKey("result") ? probe.put("network.service.latency.ms", CommonUtil.getLong(probe.remove("result"))) : probe);

                                                } catch (Exception exception) {
                                                    // An object whose port text or probe fails is logged
                                                    // and left out, while the other objects are still
                                                    // reported.
                                                    LOGGER.error(exception);
                                                }
                                            }

                                            latency = System.currentTimeMillis() - latency;

                                            if (CommonUtil.debugEnabled()) {
                                                LOGGER.debug(String.format("Worker thread %s took %s ms to poll metric %s of object %s", Thread.currentThread().getName(),
                                                        latency, metric.getString("metric.name"), metric.getString("object.name")));
                                            }

                                            // latency.ms covers all objects, which are probed one
                                            // after another.
                                            metric.put("latency.ms", CommonUtil.getFloat(latency));

                                            metric.put("status", "succeed")
                                                    .put("error.code", "MD000")
                                                    .put("result", new JsonObject().put("network.service", networkServices));
                                        } else {
                                            metric.put("status", "abort").put("error.code", "MD022")
                                                    .put("message", String.format("Metric polling aborted, No valid %s (s) found",
                                                            NMSConstants.Type.NETWORK_SERVICE.getName()));
                                        }
                                        send(metric);

                                        future.complete();
                                    }, false, (result) -> {
                                        idleNetworkServiceWorkers += 1;
                                        idleNetworkServiceWorkersByExecutor.put(entry.getKey(), idleNetworkServiceWorkersByExecutor.get(entry.getKey()) + 1);
                                    });
                                } else {
                                    // Event no longer valid: only the reserved slot is returned.
                                    idleNetworkServiceWorkers += 1;
                                }
                            } else {
                                // Not queued: returns the reserved slot and reports the metric as
                                // deleted or disabled.
                                idleNetworkServiceWorkers += 1;
                                abort(metrics.get(index));
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        });

        // Grows the metric pool at run time. It adds the requested number of executors and splits
        // their threads across the categories listed in event.context.
        vertx.eventBus().localConsumer("poller.auto.scale", (Message<JsonObject> message) -> {
            final var event = message.body();
            if (event != null) {

                final var workers = event.getInteger("workers");

                final var categories = event.getJsonArray("event.context");

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("before execute idle workers: %s, idle workers by category: %s, " +
                                    "idle workers by executor: %s, metric workers by executor: %s", idleMetricWorkers.get(), idleWorkersByCategory,
                            idleMetricWorkersByExecutor, metricWorkerExecutors.size()));
                }

                for (int index = 0; index < workers; index++) {

                    // New indexes continue after the last existing executor, so the list and the
                    // free-thread map stay aligned.
                    final var i = metricWorkerExecutors.size();
                    metricWorkerExecutors.add(vertx.createSharedWorkerExecutor("Metric Poller " + i,
                            MotadataConfigUtil.getWorkers(), 60, TimeUnit.SECONDS));

                    idleMetricWorkersByExecutor.put(i, MotadataConfigUtil.getWorkers());
                }

                // Example: 2 executors of 5 threads give 10 slots. Over 3 categories that is 3
                // each with remainder 1, which goes to the first category listed, giving 4, 3 and
                // 3.
                final var extraWorkers = workers * MotadataConfigUtil.getWorkers();
                // event.context must not be empty; a size of zero makes this division throw.
                final var workersByCategory = extraWorkers / categories.size();
                final int remainder = extraWorkers % categories.size();

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("extra workers: %s, workers by category: %s, remainder: %s",
                            extraWorkers, workersByCategory, remainder));
                }

                for (int index = 0; index < categories.size(); index++) {
                    final var category = categories.getString(index);
                    if (index == 0) {
                        // Each listed category needs an existing budget entry, since its current
                        // value is unboxed before adding.
                        idleWorkersByCategory.put(NMSConstants.Category.valueOfName(category),
                                idleWorkersByCategory.get(NMSConstants.Category.valueOfName(category)) + workersByCategory + remainder);

                    } else {
                        idleWorkersByCategory.put(NMSConstants.Category.valueOfName(category),
                                idleWorkersByCategory.get(NMSConstants.Category.valueOfName(category)) + workersByCategory);
                    }
                }

                // The global pool grows by the full extra count, equal to the total given to the
                // categories.
                idleMetricWorkers.set(idleMetricWorkers.get() + extraWorkers);

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("after execute idle workers: %s, idle workers by category: %s, " +
                                    "idle workers by executor: %s, metric workers by executor: %s", idleMetricWorkers.get(), idleWorkersByCategory,
                            idleMetricWorkersByExecutor, metricWorkerExecutors.size()));
                }

                // In dev mode, announces the scaling so listeners on metric.poller.test can check
                // it.
                if (MotadataConfigUtil.devMode()) {
                    vertx.eventBus().publish("metric.poller.test", new JsonObject().put("categories", categories)
                            .put("workers", workers));
                }
            }
        });
        // Entry point for polling requests. It hands the event to MetricCacheStore and files its
        // id in the pending list that its plugin type selects.
        vertx.eventBus().localConsumer("metric.poll", (Message<JsonObject> message) -> {
            try {

                if (message.body() != null) {
                    final var event = message.body();

                    final var category = NMSConstants.Category.valueOfName(event.getString("metric.category"));

                    // -1 lets the event through; any other value is reported as the ref id of a
                    // duplicate event, and this event is rejected.
                    final var id = MetricCacheStore.getStore().queue(event);

                    if (id != -1) {

                        // Counts the rejection under its category for engine.stats.
                        if (discardedMetricsByCategory.containsKey(category)) {
                            discardedMetricsByCategory.put(category, discardedMetricsByCategory.get(category) + 1);
                        } else {
                            discardedMetricsByCategory.put(category, 1);
                        }

                        // Its tracking entry is removed, since the event will not run.
                        EventCacheStore.getStore().deleteItem(event.getLong("event.id"));

                        LOGGER.warn(String.format("metric %s of object %s discarded due to over utilization of poller ...", event.getString("metric.name"), event.getString("object.name")));
                        // Answered as abort MD094 naming the ref id; published in dev mode,
                        // otherwise sent to a single handler.
                        if (MotadataConfigUtil.devMode()) {
                            vertx.eventBus().publish(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR
                                    && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name())
                                    ? "metric.poll.response" : "remote", event.put("status", "abort")
                                    .put("error.code", "MD094")
                                    .put("message", String.format("Metric polling failed. Possible reason: %s",
                                            String.format("duplicate event [ref id: %s]", id))));
                        } else {
                            vertx.eventBus().send(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR
                                    && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name())
                                    ? "metric.poll.response" : "remote", event.put("status", "abort")
                                    .put("error.code", "MD094")
                                    .put("message", String.format("Metric polling failed. Possible reason: %s",
                                            String.format("duplicate event [ref id: %s]", id))));
                        }
                    } else {

                        switch (NMSConstants.MetricPlugin.valueOfName(event.getString("metric.plugin"))) {
                            case NETWORK_SERVICE:
                                // Network-service ids go to the flat list served by the 100 ms
                                // timer.
                                pendingNetworkServiceMetrics.add(event.getLong("id"));
                                break;
                            case AVAILABILITY, PING:
                                // Grouped by retry count so one fping run can use a single packet
                                // count.
                                final var packet = event.getInteger("ping.check.retries", 3);

                                if (!pendingAvailabilityMetrics.containsKey(packet)) {
                                    pendingAvailabilityMetrics.put(packet, new ArrayList<>());
                                }
                                pendingAvailabilityMetrics.get(packet).add(event.getLong("id"));
                                break;
                            default:
                                // Remaining plugins are filed under category and timeout value
                                // type, in the batch map when the plugin engine supports batching.
                                if (PluginEngineConstants.hasBatchSupport(event)) {
                                    batchMetricsByCategory.get(category).get(NMSConstants.getMetricTimeoutValueType(event))
                                            .add(event.getLong("id"));
                                } else {
                                    metricsByCategory.get(category).get(NMSConstants.getMetricTimeoutValueType(event))
                                            .add(event.getLong("id"));
                                }
                                break;
                        }
                    }
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        }).exceptionHandler(LOGGER::error);
        // Completes once all executors, timers and consumers are in place.
        promise.complete();
    }

    /**
     * Builds availability batches. On each pass over the retry groups, a group with ids and a free
     * slot yields one batch of up to 200 valid events keyed by object.ip, costing one slot. An
     * empty group or a lack of slots counts as a probe, and the loop ends after 5 probes in total.
     * An empty map would never count a probe, so the timer checks isEmpty first.
     */
    private List<Map<String, JsonObject>> dequeue() {
        final var metrics = new ArrayList<Map<String, JsonObject>>();

        int probes = 0;
        int batchSize = 200;

        try {
            while (idleAvailabilityWorkers > 0 && probes < 5) {
                for (List<Long> pendingMetrics : pendingAvailabilityMetrics.values()) {
                    if (idleAvailabilityWorkers > 0) {
                        final var iterator = pendingMetrics.iterator();

                        if (iterator.hasNext()) {

                            final var batch = new HashMap<String, JsonObject>();
                            metrics.add(batch);

                            int count = 0;

                            // count includes only valid events, so stale ids do not use up the 200
                            // places.
                            while (count < batchSize && iterator.hasNext()) {

                                final var id = iterator.next();

                                if (MetricCacheStore.getStore().queuedMetric(id)) {

                                    final var event = MetricCacheStore.getStore().dequeue(id);

                                    // An event that is no longer valid in EventCacheStore is taken
                                    // off the queue and dropped with no response.
                                    if (EventCacheStore.getStore().validItem(event.getLong("event.id"))) {
                                        count = count + 1;
                                        EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Event qualified for running at %s", DateTimeUtil.timestamp()));
                                        // A second event for an IP already in this batch is parked
                                        // in duplicateMetrics under that IP and answered with the
                                        // first one's result.
                                        if (batch.containsKey(event.getString("object.ip"))) {
                                            synchronized (duplicateMetrics) {
                                                duplicateMetrics.computeIfAbsent(event.getString("object.ip"), value -> new ArrayList<>());

                                                duplicateMetrics.get(event.getString("object.ip")).add(event);
                                            }
                                        } else {
                                            batch.put(event.getString("object.ip"), event);
                                        }
                                    }

                                } else {
                                    // An id no longer queued is reported as a deleted or disabled
                                    // metric.
                                    abort(id);
                                }
                                // Every examined id leaves the pending list, whatever its outcome.
                                iterator.remove();
                            }

                            // One slot per batch, even one that turned out empty; the dispatcher
                            // returns the slot in that case.
                            idleAvailabilityWorkers -= 1;
                        } else {
                            probes += 1;
                        }
                    } else {
                        probes += 1;
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return metrics;
    }

    /**
     * Fails each context left in the map with the same code and removes it, so the map is empty
     * afterwards. MD115 gets the killed-process message; any other code gets Internal error.
     */
    private void send(final Map<String, JsonObject> contexts, final String errorCode, final String error) {
        for (Iterator<String> iterator = contexts.keySet().iterator(); iterator.hasNext(); ) {
            extract(contexts.get(iterator.next()), errorCode.equalsIgnoreCase("MD115") ? "Timed out: Process was killed" :
                    "Internal error", errorCode, error);
            iterator.remove();
        }
    }

    /**
     * Attaches an errors array, including the stack-trace text when error is given. It sets status
     * timeout for MD115 and fail otherwise, sends the response, then sends the same failure to
     * every duplicate parked under the context's object.ip and clears them.
     */
    private void extract(final JsonObject context, final String message, final String errorCode,
                         final String error) {

        if (error == null) {
            context.put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("message", message)
                    .put("error.code", errorCode)));
        } else {
            context.put("error", error).put("errors",
                    new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("error", error).put("error.code", errorCode)
                            .put("message", message)));

        }
        send(context.put("status", errorCode.equalsIgnoreCase("MD115") ? "timeout" : "fail")
                .put("error.code", errorCode)
                .put("message", String.format("Metric polling failed. Possible reason: %s", message)));
        // Locked because this runs on worker threads while dequeue fills the map on the verticle's
        // context.
        synchronized (duplicateMetrics) {
            if (context.containsKey("object.ip") && duplicateMetrics.containsKey(context.getString("object.ip"))) {
                for (int i = 0; i < duplicateMetrics.get(context.getString("object.ip")).size(); i++) {
                    send(duplicateMetrics.get(context.getString("object.ip")).get(i).put("status", errorCode.equalsIgnoreCase("MD115") ? "timeout" : "fail")
                            .put("error.code", errorCode)
                            .put("message", String.format("Metric polling failed. Possible reason: %s", message)));
                }
                duplicateMetrics.remove(context.getString("object.ip"));
            }
        }

    }

    /**
     * Records the response time on the event. It then publishes to metric.poll.response on a
     * non-collector, non-secondary install; otherwise it sends to remote with event.topic set.
     */
    private void send(JsonObject event) {
        EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Response sent at %s", DateTimeUtil.timestamp()));
        if (Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR
                && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name())) {
            vertx.eventBus().publish("metric.poll.response", event);
        } else {
            vertx.eventBus().send("remote", event.put("event.topic", "remote" +
                    ".event" + ".processor "));
        }
    }

    /**
     * Reports a metric that is no longer queued: reads it back with getDeletedMetric, drops its
     * tracking entry, logs it and answers abort MD084.
     */
    private void abort(final long id) {
        final var metric = MetricCacheStore.getStore().getDeletedMetric(id);
        EventCacheStore.getStore().deleteItem(metric.getLong("event.id"));
        LOGGER.info(String.format("metric %s of object %s deleted, reason: Either metric deleted or disabled...",
                metric.getString("metric.name"), metric.getString("object.name")));
        if (MotadataConfigUtil.devMode()) {
            vertx.eventBus()
                    .publish(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR
                            && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name())
                            ? "metric.poll.response" : "remote",
                            metric.put("status", "abort")
                                    .put("error.code", "MD084").put("message", String.format("metric %s of object %s deleted, " +
                                            "reason: " +
                                            "Either metric deleted or disabled...", metric.getString("metric.name"), metric.getString("object.name"))));
        } else {
            vertx.eventBus()
                    .send(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR
                                    && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name())
                                    ? "metric.poll.response" : "remote",
                            metric.put("status", "abort")
                                    .put("error.code", "MD084").put("message", String.format("metric %s of object %s deleted, reason: Either metric" +
                                            " deleted or disabled...", metric.getString("metric.name"), metric.getString("object.name"))));
        }

    }

    /**
     * First-pass draw for one category and engine. It draws only when both the category budget and
     * the global pool have a free slot, taking from the batch map for GO and from the regular map
     * otherwise. Records and returns the ids still pending afterwards, or 0 when nothing was
     * drawn.
     */
    private int dequeue(NMSConstants.Category category, List<NMSConstants.Category> metricCategories,
                        Map<NMSConstants.Category, Integer> pendingMetricsByCategory,
                        List<Map<Long, JsonObject>> batches, PluginEngineConstants.PluginEngine pluginEngine) {
        int result = 0;
        try {
            final var pendingMetrics = idleWorkersByCategory.get(category) > 0 &&
                    idleMetricWorkers.get() > 0 ? pluginEngine == PluginEngineConstants.PluginEngine.GO ? batchMetricsByCategory.get(category) : metricsByCategory.get(category)
                    : null;

            if (pendingMetrics != null && !pendingMetrics.isEmpty()) {

                pendingMetricsByCategory.put(category, dequeue(pendingMetrics, idleWorkersByCategory.get(category), category,
                        batches, metricCategories, pluginEngine, category));

                result += pendingMetricsByCategory.get(category);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return result;
    }

    /**
     * Borrowing step: batches entry1's pending metrics against entry2's free budget. entry1's
     * timeout cursor is used, but the slots and the paired categories entry are charged to entry2.
     * The leftover count replaces entry1's value in pendingMetricsByCategory.
     */
    private void dequeue(List<NMSConstants.Category> metricCategories, Map<NMSConstants.Category, Integer> pendingMetricsByCategory,
                         final Map.Entry<NMSConstants.Category, Integer> entry1,
                         final Map.Entry<NMSConstants.Category, Integer> entry2, List<Map<Long, JsonObject>> batches,
                         PluginEngineConstants.PluginEngine pluginEngine) {
        try {
            final var pendingMetrics = pluginEngine == PluginEngineConstants.PluginEngine.GO ? batchMetricsByCategory.get(entry1.getKey()) : metricsByCategory.get(entry1.getKey());

            if (pendingMetrics != null && !pendingMetrics.isEmpty()) {

                pendingMetricsByCategory.put(entry1.getKey(), dequeue(pendingMetrics, idleWorkersByCategory.get(entry2.getKey()), entry2.getKey(),
                        batches, metricCategories, pluginEngine, entry1.getKey()));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Works out how many batches to build. For each timeout type, WorkerUtil.getWorkers sizes the
     * need from that list's length and the batch size, capped by the slots still unassigned, which
     * shrink as types are served. It then calls qualify that many times, charges only the calls
     * that produced a batch, and returns the ids left across all types.
     */
    private int dequeue(Map<Byte, List<Long>> pendingMetrics, int pendingWorkers, NMSConstants.Category category,
                        List<Map<Long, JsonObject>> batches, List<NMSConstants.Category> metricCategories,
                        PluginEngineConstants.PluginEngine pluginEngine, NMSConstants.Category qualifiedCategory) {

        // GO batches hold up to the configured batch size; any other engine runs one metric per
        // batch.
        final var batchSize = pluginEngine == PluginEngineConstants.PluginEngine.GO ? MotadataConfigUtil.getMetricPollerBatchSize() : 1;

        var workers = 0;

        for (NMSConstants.MetricTimeoutValueType type : NMSConstants.MetricTimeoutValueType.values()) {
            if (pendingWorkers > 0) {
                final var assignedWorkers = WorkerUtil.getWorkers(pendingMetrics.get(type.getName()).size(),
                        batchSize, pendingWorkers);

                if (assignedWorkers > 0) {
                    pendingWorkers -= assignedWorkers;
                    workers += assignedWorkers;
                }
            }
        }

        int allocations = 0;
        int usedWorkers = 0;

        // The loop counts attempts, not batches: a call that finds the current timeout list empty,
        // or only stale ids, spends an attempt without using a slot.
        while (idleMetricWorkers.get() > 0 && allocations < workers) {
            allocations += 1;

            if (qualify(batches, pendingMetrics, batchSize, qualifiedCategory)) {
                usedWorkers += 1;
                // category is the budget holder, which after borrowing differs from
                // qualifiedCategory.
                metricCategories.add(category);
            }
        }

        // Slots are charged once after the loop for the batches actually built.
        idleMetricWorkers.set(idleMetricWorkers.get() - usedWorkers);

        idleWorkersByCategory.put(category, idleWorkersByCategory.get(category) - usedWorkers);

        return pendingMetrics.values().stream().map(List::size).reduce(0, Integer::sum);
    }

    /**
     * Builds one batch from the list for the category's current timeout type, keyed by event.id,
     * with up to batchSize valid events. Example: with a batch size of 50 and a list of 30 ids, 2
     * of them no longer queued, the batch gets 28 events, the 2 are aborted and the list is
     * emptied. Returns true only when the batch was added.
     */
    private boolean qualify(List<Map<Long, JsonObject>> batches, Map<Byte, List<Long>> pendingMetrics, int batchSize,
                            NMSConstants.Category category) {
        var valid = false;
        int qualifications = 0;

        final var batchMetrics = new HashMap<Long, JsonObject>();
        try {
            final var iterator = pendingMetrics.get(metricTimeoutValueTypesByCategory.get(category).getName()).iterator();

            // The cursor moves on whether or not this draw yields anything, so an empty list does
            // not stall the rotation.
            metricTimeoutValueTypesByCategory.put(category, NMSConstants.getIncrementedMetricTimeoutValueType(metricTimeoutValueTypesByCategory.get(category)));

            while (iterator.hasNext() && qualifications < batchSize) {
                final var id = iterator.next();
                // Removed before the checks, so stale and invalid ids also leave the list.
                iterator.remove();
                if (MetricCacheStore.getStore().queuedMetric(id)) {
                    final var metric = MetricCacheStore.getStore().dequeue(id);
                    if (EventCacheStore.getStore().validItem(metric.getLong("event.id"))) {
                        EventBusConstants.updateEvent(metric.getLong("event.id"), String.format("Event qualified for running at %s", DateTimeUtil.timestamp()));
                        qualifications++;
                        batchMetrics.put(metric.getLong("event.id"), metric);
                    }
                } else {
                    abort(id);
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        // An empty batch is not added, which keeps batches and the categories list in step.
        if (qualifications > 0) {
            valid = true;
            batches.add(batchMetrics);
        }

        return valid;
    }

    /**
     * Second pass: lenders with free budget are ordered most-free first, borrowers by most
     * leftover ids first, and each borrower tries each lender until the global pool runs out.
     * sortedByWorkers only fixes the order, and every borrow reads the lender's live budget.
     * Writes to pendingMetricsByCategory do not disturb the stream, which iterates a copied map.
     */
    private void dequeue(Map<NMSConstants.Category, Integer> pendingMetricsByCategory,
                         List<NMSConstants.Category> metricCategories, List<Map<Long, JsonObject>> batches, PluginEngineConstants.PluginEngine pluginEngine) {

        final var sortedByWorkers = idleWorkersByCategory.entrySet().stream()
                .filter(entry -> entry.getValue() > 0).sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));

        pendingMetricsByCategory.entrySet().stream().filter(entry -> entry.getValue() > 0).sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new))
                .entrySet().stream().takeWhile(entry1 -> idleMetricWorkers.get() > 0)
                .forEach(entry1 -> sortedByWorkers.entrySet().stream().takeWhile(entry2 -> idleMetricWorkers.get() > 0)
                        .forEach(entry2 -> dequeue(metricCategories, pendingMetricsByCategory, entry1, entry2, batches, pluginEngine)));
    }

    /**
     * Seeds the global pool with metric executors times threads. Each category with a positive
     * configured count gets that count times threads, e.g. 2 times 5 gives 10. It also creates
     * empty pending lists for every category and timeout type and starts every timeout cursor at
     * SMALL.
     */
    private void setWorkers() {

        final var workers = MotadataConfigUtil.getWorkers();

        idleMetricWorkers.set(MotadataConfigUtil.getMetricPollerWorkers() * workers);

        for (NMSConstants.Category category : NMSConstants.Category.values()) {

            var pollingWorkers = NMSConstants.getPollerWorkersByCategory(category);

            // Categories configured with zero or less get no budget entry.
            if (pollingWorkers > 0) {
                pollingWorkers = (pollingWorkers * workers);

                idleWorkersByCategory.put(category, pollingWorkers);

            }
            metricsByCategory.put(category, new HashMap<>());

            batchMetricsByCategory.put(category, new HashMap<>());

            metricTimeoutValueTypesByCategory.put(category, NMSConstants.MetricTimeoutValueType.SMALL);

            for (NMSConstants.MetricTimeoutValueType type : NMSConstants.MetricTimeoutValueType.values()) {

                metricsByCategory.get(category).put(type.getName(), new ArrayList<>());

                batchMetricsByCategory.get(category).put(type.getName(), new ArrayList<>());
            }
        }
    }

    /**
     * Closes every executor created in start or by auto-scaling, then completes.
     */
    @Override
    public void stop(final Promise<Void> promise) throws Exception {

        metricWorkerExecutors.forEach(WorkerExecutor::close);

        availabilityWorkerExecutors.forEach(WorkerExecutor::close);

        networkServiceWorkerExecutors.forEach(WorkerExecutor::close);

        promise.complete();
    }

}
