/*
 * Runs network topology discovery as a Vert.x verticle. On standalone APP or primary installs, a
 * "topology.run" request seeds probe() with entry-point objects. probe() then walks outward: it
 * optionally fetches next hops through a runbook, picks protocols and plugin contexts per
 * dependency level, and route() sends each context to "router" and turns neighbour replies into
 * dependency links, mapper entries and further objects to probe. Pending-probe counts in
 * SchedulerCacheStore decide when a run ends, at which point "topology.complete" or
 * "topology.stop" call complete() to finalize the scheduler. Separately, "topology" plugin events
 * are queued per plugin type and batched onto a shared worker pool by a 500 ms timer, within
 * global and per-type idle-worker budgets.
 */
package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.api.APIUtil;
import com.ixnemex.api.DependencyMapper;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.notification.Notification;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.DependencyMapperConfigStore;
import com.ixnemex.store.EventCacheStore;
import com.ixnemex.store.MACScannerConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.store.SchedulerCacheStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.TopologyCacheStore;
import com.ixnemex.store.TopologyPluginConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * The collections below are plain, non-thread-safe maps changed from bus handlers and timer
 * callbacks; only idleWorkers is atomic.
 */
public class TopologyEngine extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(TopologyEngine.class, "nms", "Topology Engine");
    /**
     * Ten-minute send timeout (10 * 60 * 1000 = 600000 ms), used for the "runbook" and "router"
     * requests, which can run far longer than the event bus default of 30 seconds.
     */
    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(10 * 60 * 1000L);
    /**
     * Shared pool for the blocking plugin batches dispatched by the timer. Its size is the
     * configured topology worker count, the same number idleWorkers starts from, and each task may
     * run for up to 60 minutes. It is closed in stop().
     */
    private final WorkerExecutor workerExecutor = Bootstrap.vertx().createSharedWorkerExecutor("Topology Engine", MotadataConfigUtil.getTopologyWorkers(), 60, TimeUnit.MINUTES);

    // Event Id as a key and JsonObject as a Value(event)
    private final Map<Long, JsonObject> events = new HashMap<>();

    // TopologyPluginType as a key and List of Event Id as a Value.
    private final Map<NMSConstants.TopologyPluginType, List<Long>> eventsByPluginType = new EnumMap<>(NMSConstants.TopologyPluginType.class);

    /**
     * Remaining worker budget per plugin type. start() seeds it from
     * NMSConstants.getTopologyWorkersByPluginType, dequeue lowers it by the number of batches
     * taken, and complete(pluginType) raises it by one per finished batch.
     */
    private final Map<NMSConstants.TopologyPluginType, Integer> idleWorkersByPluginType = new EnumMap<>(NMSConstants.TopologyPluginType.class);


    /**
     * Global count of free workers across all plugin types. A batch may be dispatched only while
     * it is above zero, even when a type still has budget of its own.
     */
    private final AtomicInteger idleWorkers = new AtomicInteger(MotadataConfigUtil.getTopologyWorkers());
    /**
     * Link-layer name to protocol names, filled in start(). probe() intersects these lists with
     * the layers and protocols the run asked for.
     */
    private final Map<String, JsonArray> protocolsByLinkLayer = new HashMap<>();
    /**
     * For each pair of L2 neighbours seen so far, the parent chosen the first time the pair was
     * linked, keyed "a_|@#|_b". Later sightings of the same pair, in either direction, reuse that
     * parent. Any "topology.complete" message clears it.
     */
    private final Map<String, String> connections = new HashMap<>();
    /**
     * Consecutive timer ticks with no queued events. It is reset whenever events are present, and
     * the timer cancels itself once it passes 10.
     */
    private int eventProbes = 0;
    /**
     * True while the dispatch timer exists, so a burst of "topology" events starts only one
     * periodic timer.
     */
    private boolean timeHandlerActive = false;


    /**
     * Registers every consumer and completes the promise at once. No work waits on startup beyond
     * building the protocol and budget maps.
     */
    @Override
    public void start(final Promise<Void> promise) throws Exception {
        // A protocol whose level equals DependencyLevel.SIX's name is filed under L2, and a
        // protocol at any other level is filed under L3. route() and the mapper entries use the
        // same SIX test to choose L2 behaviour.
        for (final Map.Entry<String, Byte> entry : NMSConstants.LEVELS_BY_NETWORK_PROTOCOLS.entrySet()) {
            final String linkLayer = entry.getValue().equals(AIOpsConstants.DependencyLevel.SIX.getName()) ? NMSConstants.TopologyLinkLayer.L2.getName() : NMSConstants.TopologyLinkLayer.L3.getName();
            protocolsByLinkLayer.computeIfAbsent(linkLayer, value -> new JsonArray()).add(entry.getKey());
        }

        // Every plugin type gets an empty queue and a budget up front. The "topology" handler,
        // abort and dequeue call get() on these maps without a null check, so the entries must
        // exist before any event arrives.
        for (final NMSConstants.TopologyPluginType topologyType : NMSConstants.TopologyPluginType.values()) {

            eventsByPluginType.put(topologyType, new ArrayList<>());

            idleWorkersByPluginType.put(topologyType, NMSConstants.getTopologyWorkersByPluginType(topologyType));
        }

        // Health report for "engine.stats". "pending.events" is the number of queued "topology"
        // events not yet dispatched, and "idle.workers" is the global free count. In dev mode the
        // report is published, otherwise it is sent point to point. It goes to
        // "engine.stats.response" locally, or to "remote" on a collector or a secondary install.
        vertx.eventBus().localConsumer("engine.stats", message -> {
            if (MotadataConfigUtil.devMode()) {
                vertx.eventBus().publish(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "engine.stats.response" : "remote", new JsonObject().put("event.type", "engine.stats").put("engine.type", "topology").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("remote.event.processor.type", Bootstrap.bootstrapType().name()).put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).put("health.stats", new JsonObject().put("pending.events", events.size()).put("idle.workers", idleWorkers.get())));
            } else {
                vertx.eventBus().send(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "engine.stats.response" : "remote", new JsonObject().put("event.type", "engine.stats").put("engine.type", "topology").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("remote.event.processor.type", Bootstrap.bootstrapType().name()).put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).put("health.stats", new JsonObject().put("pending.events", events.size()).put("idle.workers", idleWorkers.get())));
            }
        });


        // Only a standalone APP or a primary installation can start runs. Other nodes still
        // register the completion, stop and plugin-event consumers below.
        if ((Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP && Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name())) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {
            vertx.eventBus().localConsumer("topology.run", message -> {
                try {
                    final JsonObject event = (JsonObject) message.body();

                    // A null or empty request is ignored without logging.
                    if (event != null && !event.isEmpty()) {

                        // The scheduler id keys every per-run cache used later: event id, pending
                        // probes, dependencies, connected links and start time.
                        final Long schedulerId = event.getLong("event.scheduler");

                        LOGGER.info(String.format("request received to schedule topology for scheduler id %s", schedulerId));

                        // Requests carrying "topology.plugin.discovery" do not broadcast
                        // RUN_TOPOLOGY. All other runs tell remote processors that this scheduler
                        // started.
                        if (!event.containsKey("topology.plugin.discovery")) {
                            vertx.eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("change.notification.type", EventBusConstants.ChangeNotificationType.RUN_TOPOLOGY.name()).put("event.topic", "remote.event.processor ").put("id", schedulerId).put("event.scheduler", schedulerId));
                        }

                        // Registers the run as a queued event under the event id
                        // TopologyCacheStore holds for this scheduler. The request is both stored
                        // as "event.context" and merged into the top level of the event record.
                        vertx.eventBus().send("event.add", new JsonObject().put("event.id", TopologyCacheStore.getStore().getEventId(schedulerId)).put("event.type", "topology.run").put("event.state", "queued").put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin").put("event.context", event).mergeIn(event));

                        // Entry points are object ids resolved to full object records. If none
                        // resolve, the run is stopped with MD084 ("Seed IP is missing").
                        final JsonArray objects = ObjectConfigStore.getStore().getItems(event.getJsonArray("topology.plugin.entry.points"));

                        if (objects != null && !objects.isEmpty()) {

                            // The run is marked running before any probe starts, so probe traffic
                            // never reports an event that is still queued.
                            EventBusConstants.updateEvent(TopologyCacheStore.getStore().getEventId(schedulerId), String.format("Event started at %s", DateTimeUtil.timestamp()), "running");

                            // Counts the seeds that actually pass the enabled-and-up check. If it
                            // ends at zero, the run is stopped as failed.
                            int probes = 0;

                            // The next-hop runbook is loaded once and shared by every probe in
                            // this run, including recursive probes of discovered neighbours.
                            final JsonObject runbook = getNextHopRunbook();

                            // Replaces the raw filter targets with the expanded set of IP
                            // addresses from setFilterTargets. route() compares each neighbour's
                            // IP against this array.
                            event.put("topology.plugin.filter.targets", new JsonArray(new ArrayList<>(setFilterTargets(event))));

                            // Object id to the plugin configs that apply to it. It is computed
                            // once per run and shared by all probes.
                            final Map<Long, List<JsonObject>> qualifiedPlugins = qualify();

                            final HashMap<Long, Long> credentials = new HashMap<>();

                            // Fallback SNMP credentials: for every object with SNMP_DEVICE
                            // metrics, the credential profile of the first such metric in stream
                            // order. getCredential uses this map only when neither the plugin nor
                            // the object names a profile.
                            MetricConfigStore.getStore().flatMap().values().stream().filter(item -> item.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_DEVICE.getName())).collect(Collectors.groupingBy(item -> item.getLong("metric.object"), Collectors.mapping(item -> item.getLong("metric.credential.profile"), Collectors.toList()))).forEach((key, value) -> credentials.put(key, value.getFirst()));

                            // IPs already probed in this run. It is shared across every recursive
                            // probe, so each IP is probed at most once per run.
                            final HashSet<String> qualifiedObjects = new HashSet<>();

                            // Protocols the user selected. probe() keeps only protocols that are
                            // both in this list and in a selected link layer.
                            final JsonArray qualifiedProtocols = event.getJsonArray("topology.protocols");

                            for (int index = 0; index < objects.size(); index++) {

                                final JsonObject object = objects.getJsonObject(index);

                                LOGGER.info(String.format("seed ip is : %s ", object.getString("object.ip")));

                                final String status = ObjectStatusCacheStore.getStore().getItem(object.getLong("id"));

                                // Only enabled seeds whose cached status is missing or "Up" are
                                // probed. A disabled or down seed is skipped quietly and only
                                // affects the zero-probe check below.
                                if (object.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && (status == null || status.equalsIgnoreCase("Up"))) {

                                    probes++;

                                    // A seed passes its own IP as the parent, so links found from
                                    // it treat it as the root.
                                    probe(object, qualifiedObjects, runbook, credentials, qualifiedPlugins, event, object.getString("object.ip"), qualifiedProtocols);
                                }
                            }
                            // Every seed was skipped. Sending "topology.stop" with MD084 aborts
                            // queued events and finalizes the run as failed.
                            if (probes == 0) {
                                LOGGER.info(String.format("topology scheduler aborted, reason: %s", "Either Monitor is disabled or down"));

                                vertx.eventBus().send("topology.stop", event.put("error.code", "MD084").put("message", String.format("Failed to run topology, Possible reason: %s", "Either Monitor is disabled or down")));
                            }

                        } else {
                            LOGGER.info(String.format("topology scheduler aborted, reason: %s", "Seed IP is missing"));
                            vertx.eventBus().send("topology.stop", event.put("error.code", "MD084").put("message", String.format("Failed to run topology, Possible reason: %s", "Seed IP is missing")));
                        }
                    }
                } catch (final Exception exception) {
                    // Errors are only logged. The run is not stopped here, so a failure part-way
                    // through can leave it marked running.
                    LOGGER.error(exception);
                }
            }).exceptionHandler(LOGGER::error);
        }

        vertx.eventBus().localConsumer("topology.complete", message -> {
            try {
                final JsonObject event = (JsonObject) message.body();

                // Cached links for this scheduler. Keys have five tokens,
                // "level``||``parent``||``source``||``sourcePort``||``destination", and each value
                // is the destination port. An empty value means the far-end port was never
                // learned, so route() never sent that link.
                final JsonObject dependencies = TopologyCacheStore.getStore().getDependencies(event.getLong("event.scheduler"));

                if (dependencies != null && !dependencies.isEmpty()) {

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("dependencies cache after running topology on scheduler id %s is %s", event.getLong("event.scheduler"), dependencies.encode()));
                    }
                    for (final Map.Entry<String, Object> entry : dependencies.getMap().entrySet()) {
                        // Only links whose destination port stayed empty are sent here, as ADD
                        // with an empty destination port. Java's split drops trailing empty
                        // strings, so a key with an empty last token yields fewer than five tokens
                        // and is skipped. An empty parent token in the middle still yields five.
                        if (entry.getValue().toString().equalsIgnoreCase("") && entry.getKey().split("``\\|\\|``").length == 5) {

                            final String[] tokens = entry.getKey().split("``\\|\\|``");

                            // The source port (token 3) also fills "dependency.dependent.field".
                            // "dependency.parent" takes token 1, which is empty for non-L2 links.
                            vertx.eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), new JsonObject().put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("dependency.operation", AIOpsConstants.DependencyOperation.ADD.getName()).put("dependency.level", AIOpsConstants.DependencyLevel.valueOfName(CommonUtil.getByteValue(tokens[0])).getName()).put("dependency.dependent.field", tokens[3]).put("dependency.source", tokens[2]).put("dependency.source.port", tokens[3]).put("dependency.destination", tokens[4]).put("dependency.destination.port", "").put("dependency.parent", tokens[1]));
                        }
                    }
                }

                // The pair-parent memory is dropped on every completion, whatever the scheduler,
                // so the next run chooses L2 parents afresh.
                connections.clear();

                LOGGER.info(String.format("topology discovery %s completed successfully....", event.getLong("event.scheduler")));

                if (!event.containsKey("topology.plugin.discovery") && (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) && Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name()) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {
                    vertx.eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("change.notification.type", EventBusConstants.ChangeNotificationType.COMPLETE_TOPOLOGY.name()).put("event.topic", "remote.event.processor ").put("id", event.getLong("event.scheduler")));
                }

                // Only the first completion for a running scheduler marks the event succeeded and
                // finalizes the run. complete() ends with completeTopology, so a repeated
                // "topology.complete" for the same scheduler does nothing here.
                if (TopologyCacheStore.getStore().topologyRunning(event.getLong("event.scheduler"))) {
                    vertx.eventBus().send("event.succeed", new JsonObject().put("event.id", TopologyCacheStore.getStore().getEventId(event.getLong("event.scheduler"))));

                    complete(event, event.getLong("event.scheduler"), true);
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        }).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("topology.stop", message -> {
            try {
                final JsonObject event = (JsonObject) message.body();

                // Stop requests without a positive scheduler id are ignored entirely.
                if (CommonUtil.getLong(event.getValue("event.scheduler")) > 0) {
                    // Queued plugin events for this scheduler are removed before the stop is
                    // broadcast, so the timer cannot dispatch them afterwards.
                    abort(event);

                    if ((Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) && Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name()) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {
                        vertx.eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("change.notification.type", EventBusConstants.ChangeNotificationType.STOP_TOPOLOGY.name()).put("event.topic", "remote.event.processor ").put("id", event.getLong("event.scheduler")));
                    }
                    // The same running check as on completion, so a stop after completion, or a
                    // second stop, neither aborts the event again nor sends a second notification.
                    if (TopologyCacheStore.getStore().topologyRunning(event.getLong("event.scheduler"))) {
                        // The stop request itself, with the run's event id added, is sent as the
                        // abort.
                        vertx.eventBus().send("event.abort", event.put("event.id", TopologyCacheStore.getStore().getEventId(event.getLong("event.scheduler"))));

                        complete(event, event.getLong("event.scheduler"), false);
                    }
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        }).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("topology", message -> {
            final JsonObject event = (JsonObject) message.body();
            try {
                // Plugin events are queued per plugin type in arrival order, and their contexts
                // are kept by event id until dispatch or abort.
                eventsByPluginType.get(NMSConstants.TopologyPluginType.valueOfName(event.getString("topology.plugin.type"))).add(event.getLong("event.id"));

                events.put(event.getLong("event.id"), event);

                // The dispatch timer is started lazily on the first event after it went idle.
                // eventProbes is reset so a fresh timer gets the full idle grace period.
                if (!timeHandlerActive) {

                    eventProbes = 0;

                    timeHandlerActive = true;

                    // Every 500 ms the timer checks for queued events. It stops after 11
                    // consecutive empty ticks, about 5.5 seconds of idleness. Ticks with events
                    // but no free worker still reset the idle count, so the timer keeps running
                    // while work waits.
                    vertx.setPeriodic(500, timer -> {

                        if (!events.isEmpty()) {
                            eventProbes = 0;
                            if (idleWorkers.get() > 0) {

                                // batchEvents, topologyPluginTypes and pluginEngines are parallel
                                // lists. Index i of each describes the same batch, and dequeue
                                // always appends to all three together.
                                final ArrayList<NMSConstants.TopologyPluginType> topologyPluginTypes = new ArrayList<>();

                                final EnumMap<NMSConstants.TopologyPluginType, Integer> pendingEventsByTopologyPluginType = new EnumMap<>(NMSConstants.TopologyPluginType.class);

                                int pendingEvents = 0;

                                final ArrayList<List<Long>> batchEvents = new ArrayList<>();

                                final ArrayList<PluginEngineConstants.PluginEngine> pluginEngines = new ArrayList<>();

                                // First pass: each type dispatches from its own queue within its
                                // own budget. SNMP runs on the GO engine, which takes several
                                // events per batch; every other type runs on PYTHON, one event per
                                // batch. The return values add up to the events still left in the
                                // queues.
                                for (final NMSConstants.TopologyPluginType pluginType : NMSConstants.TopologyPluginType.values()) {
                                    pendingEvents += dequeue(pluginType, topologyPluginTypes, pendingEventsByTopologyPluginType, batchEvents, pluginEngines, pluginType == NMSConstants.TopologyPluginType.SNMP ? PluginEngineConstants.PluginEngine.GO : PluginEngineConstants.PluginEngine.PYTHON);
                                }

                                // Second pass: only when workers are still free and some type has
                                // leftovers, spare budget from other types is lent to the types
                                // with leftovers.
                                if (idleWorkers.get() > 0 && pendingEvents > 0) {
                                    dequeue(pendingEventsByTopologyPluginType, topologyPluginTypes, batchEvents, pluginEngines);
                                }

                                for (int index = 0; index < batchEvents.size(); index++) {

                                    final ArrayList<Long> eventIds = new ArrayList<>();

                                    final HashMap<Long, JsonObject> contexts = new HashMap<>();

                                    final NMSConstants.TopologyPluginType topologyPluginType = topologyPluginTypes.get(index);

                                    final PluginEngineConstants.PluginEngine pluginEngine = pluginEngines.get(index);

                                    // The batch timeout is the largest of 60 and every context's
                                    // "timeout". For example, contexts with 30 and 90 give 90, and
                                    // contexts that all say 30 give 60.
                                    int timeout = 60;

                                    for (final Long id : batchEvents.get(index)) {
                                        // Removing the context here is what dispatches it. Ids
                                        // whose context was already removed by abort return null
                                        // and are skipped. Ids no longer held in EventCacheStore
                                        // are dropped too.
                                        JsonObject context = events.remove(id);

                                        if (context != null) {
                                            final Long eventId = context.getLong("event.id");
                                            if (EventCacheStore.getStore().validItem(eventId)) {
                                                eventIds.add(eventId);

                                                EventBusConstants.updateEvent(eventId, String.format("Event qualified for running at %s", DateTimeUtil.timestamp()));

                                                contexts.put(eventId, context);

                                                if (context.containsKey("timeout") && context.getInteger("timeout") > timeout) {
                                                    timeout = context.getInteger("timeout");
                                                }
                                            }
                                        }
                                    }

                                    // One context, whichever the HashMap yields first, carries the
                                    // batch timeout and goes to spawnWorker as the batch's lead
                                    // alongside all the contexts.
                                    if (!contexts.isEmpty()) {

                                        final JsonObject context = contexts.values().stream().findFirst().get();

                                        context.put("timeout", timeout);

                                        // Unordered executeBlocking lets batches run in parallel
                                        // on the pool. The future is completed in finally, so the
                                        // result handler always returns the worker slot through
                                        // complete(topologyPluginType), even when spawning throws.
                                        workerExecutor.executeBlocking(future -> {
                                            try {
                                                for (final Long eventId : eventIds) {
                                                    EventBusConstants.startEvent(eventId, Thread.currentThread().getName());
                                                }

                                                WorkerUtil.spawnWorker(contexts, context, eventIds, context.getInteger("timeout"), false, pluginEngine, System.currentTimeMillis(), true);

                                            } catch (final Exception exception) {
                                                LOGGER.error(exception);
                                            } finally {
                                                future.complete();
                                            }
                                        }, false, result -> {
                                            complete(topologyPluginType);
                                        });
                                    } else {
                                        // A batch whose events were all aborted or invalid gives
                                        // its worker slot back at once.
                                        complete(topologyPluginType);
                                    }
                                }
                            }
                        } else {
                            eventProbes++;
                        }

                        if (eventProbes > 10) {
                            vertx.cancelTimer(timer);
                            timeHandlerActive = false;
                        }
                    });
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        });

        promise.complete();
    }

    /**
     * Loads the SNMP next-hop runbook plugin and lifts the fields of its "runbook.plugin.context"
     * to the top level, so they merge straight into request contexts. It returns null when the
     * plugin is not configured, and then probe() skips next-hop lookups.
     */
    private JsonObject getNextHopRunbook() {
        final JsonObject runbook = RunbookPluginConfigStore.getStore().getItem(Runbook.RunbookPluginId.SNMP_NEXT_HOP.getName());
        if (runbook != null && runbook.containsKey("runbook.plugin.context")) {
            runbook.mergeIn(runbook.getJsonObject("runbook.plugin.context"));
            runbook.remove("runbook.plugin.context");
        }

        return runbook;
    }

    /**
     * Probes one object at most once per run. It reserves a pending probe, optionally fetches next
     * hops, chooses protocol contexts per dependency level, clears old auto-created mapper links
     * at those levels, and routes every context. Only after all levels have answered does it
     * recurse into newly found neighbours and release its probes. "parent" is the IP of the object
     * whose probe discovered this one; for a seed it is the seed's own IP.
     */
    private void probe(final JsonObject object, final Set<String> qualifiedObjects, final JsonObject runbook, final Map<Long, Long> credentials, final Map<Long, List<JsonObject>> qualifiedPlugins, JsonObject event, final String parent, final JsonArray qualifiedProtocols) {

        try {
            // The IP is marked as probed before any asynchronous work. Neighbours found later in
            // the same run therefore do not probe this object again.
            if (!qualifiedObjects.contains(object.getString("object.ip"))) {

                qualifiedObjects.add(object.getString("object.ip"));

                final Long schedulerId = event.getLong("event.scheduler");

                // Once a run has been stopped or completed, no new objects are expanded, though
                // replies already in flight still arrive.
                if (TopologyCacheStore.getStore().topologyRunning(schedulerId)) {

                    // Reserves one pending probe synchronously, before any reply can arrive, so
                    // the scheduler's count cannot reach zero while this object is still in
                    // progress.
                    updateProbe(event, 1);

                    final Promise<JsonObject> promise = Promise.promise();

                    if (runbook != null) {
                        // A next-hop lookup is made only for discovery-flagged runs or objects
                        // with a ROUTING metric. Otherwise the context carries no
                        // "topology.next.hops".
                        if (event.containsKey("topology.plugin.discovery") || MetricConfigStore.getStore().getItemsByObject(object.getLong("id")).stream().anyMatch(item -> item.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.ROUTING.getName()))) {

                            // The runbook request merges event, object and runbook fields, targets
                            // only this object's id, asks for a reply and gets a fresh event id.
                            // The scheduler id is removed from this copy.
                            final JsonObject context = new JsonObject().mergeIn(event).mergeIn(object).mergeIn(runbook).put("runbook.plugin.entities", new JsonArray(new ArrayList<>(1)).add(object.getLong("id"))).put(".reply", "yes").put("event.id", CommonUtil.newEventId()).put("event.type", "runbook");

                            context.remove("event.scheduler");

                            vertx.eventBus().request("runbook", context, DELIVERY_OPTIONS, reply -> {

                                JsonObject items = null;

                                // On a failed reply or a non-"succeed" status, items stays null,
                                // so the context gets a null "topology.next.hops" and route()
                                // treats next hops as absent.
                                if (reply.succeeded()) {
                                    try {
                                        final JsonObject results = (JsonObject) reply.result().body();
                                        if (results != null && results.containsKey("event.reply.contexts") && !results.getJsonArray("event.reply.contexts").isEmpty()) {
                                            final JsonObject result = results.getJsonArray("event.reply.contexts").getJsonObject(0);
                                            if (result != null && CommonUtil.isNotNullOrEmpty(result.getString("status")) && result.getString("status").equalsIgnoreCase("succeed")) {
                                                items = result.getJsonObject("result");
                                                if (CommonUtil.debugEnabled()) {

                                                    LOGGER.debug(String.format("monitor %s next-hops :- %s", object.getString("object.ip"), items));
                                                }
                                            }
                                            // The reply contexts are dropped from the reply body
                                            // once the first one has been read.
                                            results.remove("event.reply.contexts");
                                        }
                                    } catch (final Exception exception) {
                                        LOGGER.error(exception);
                                    }
                                }
                                // The promise is completed on every reply path, so a failing
                                // runbook never blocks the probe.
                                promise.complete(new JsonObject().mergeIn(event).mergeIn(object).put("topology.next.hops", items));

                            });
                        } else {
                            promise.complete(new JsonObject().mergeIn(event).mergeIn(object));
                        }
                    } else {
                        promise.complete(new JsonObject().mergeIn(event).mergeIn(object));
                    }

                    // Without a runbook request the promise is already complete, so this handler
                    // runs at once in the same call.
                    promise.future().onComplete(response -> {
                        try {

                            final JsonObject context = response.result();

                            // Plugins qualified for this object. When it is null, only vendor
                            // probes from TopologyCacheStore can supply contexts.
                            final List<JsonObject> topologyPlugins = qualifiedPlugins.getOrDefault(context.getLong("id"), null);

                            final JsonArray protocols = new JsonArray();

                            for (final Map.Entry<String, JsonArray> entry : protocolsByLinkLayer.entrySet()) {
                                // A protocol qualifies only if its link layer is among the run's
                                // "topology.link.layer" values and the user selected it. An empty
                                // or missing selection therefore yields no protocols at all.
                                if (event.getJsonArray("topology.link.layer").contains(entry.getKey()) && CommonUtil.isNotNullOrEmpty(qualifiedProtocols)) {
                                    for (final Object value : entry.getValue()) {
                                        final String protocol = CommonUtil.getString(value);
                                        if (protocol != null && qualifiedProtocols.contains(protocol)) {

                                            // Objects whose vendor is missing or null get no
                                            // protocols and end up releasing their reserved probe.
                                            if (object.containsKey("object.vendor") && object.getString("object.vendor") != null) {

                                                // CDP is kept only when the object's vendor equals
                                                // one specific vendor string. Every other protocol
                                                // passes this check.
                                                boolean valid = !protocol.equalsIgnoreCase(NMSConstants.TopologyProtocol.CDP.getName()) || object.getString("object.vendor").equalsIgnoreCase("Cisco Systems");

                                                // Skip L3 protocols when the monitor has no routing metric provisioned.
                                                if (protocolsByLinkLayer.get(NMSConstants.TopologyLinkLayer.L3.getName()).contains(protocol) && MetricConfigStore.getStore().getItemsByObject(object.getLong("id")).stream().noneMatch(item -> item.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.ROUTING.getName()))) {
                                                    valid = false;
                                                }

                                                if (valid) {
                                                    protocols.add(protocol);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // One fresh event id and type are set on the shared context that all
                            // of this object's protocol contexts copy.
                            context.put("event.id", CommonUtil.newEventId()).put("event.type", "topology");

                            // contexts maps level to protocol contexts, itemProbes maps level to
                            // route() calls still awaiting a reply, and items maps level to the
                            // links collected so far. size counts contexts across all levels and
                            // is the number of probes this object holds.
                            final HashMap<Byte, List<JsonObject>> contexts = new HashMap<>();

                            final HashMap<Byte, Integer> itemProbes = new HashMap<>();

                            final HashMap<Byte, JsonArray> items = new HashMap<>();

                            final AtomicInteger size = new AtomicInteger(0);

                            if (topologyPlugins != null && !topologyPlugins.isEmpty()) {
                                for (final JsonObject topologyPlugin : topologyPlugins) {
                                    // Configured plugins come first. Once a plugin covers a
                                    // protocol, the protocol is removed, so a second plugin for
                                    // the same protocol fails this check, and the vendor probes
                                    // below never duplicate it.
                                    if (protocols.contains(topologyPlugin.getString("topology.plugin.protocol"))) {

                                        // Flattening changes the plugin object shared through
                                        // qualifiedPlugins. Because the context key is removed,
                                        // flattening the same plugin again for another object does
                                        // nothing.
                                        if (topologyPlugin.containsKey("topology.plugin.context")) {
                                            topologyPlugin.mergeIn(topologyPlugin.getJsonObject("topology.plugin.context"));
                                            topologyPlugin.remove("topology.plugin.context");
                                        }

                                        final Byte level = NMSConstants.LEVELS_BY_NETWORK_PROTOCOLS.get(topologyPlugin.getString("topology.plugin.protocol"));

                                        update(items, itemProbes, level, contexts);

                                        // Plugin fields are merged first and context fields
                                        // override them. The timeout is the plugin's own if set,
                                        // else the context's, else 60. "object" is set to the
                                        // protocol name.
                                        contexts.get(level).add(new JsonObject().mergeIn(topologyPlugin).mergeIn(context).put("timeout", topologyPlugin.containsKey("timeout") ? topologyPlugin.getInteger("timeout") : context.getInteger("timeout", 60)).put("event.scheduler", schedulerId).put("dependency.level", level).put("object", topologyPlugin.getString("topology.plugin.protocol")).put("event.type", "topology"));

                                        protocols.remove(topologyPlugin.getString("topology.plugin.protocol"));

                                        size.getAndIncrement();
                                    }
                                }
                            }

                            if (CommonUtil.debugEnabled()) {

                                LOGGER.debug("Protocols qualified : " + protocols + " for monitor " + object.getString("object.ip"));
                            }


                            // Protocols not covered by a plugin fall back to vendor-specific
                            // probes cached in TopologyCacheStore and keyed by protocol. This path
                            // needs a non-empty vendor.
                            if (!protocols.isEmpty() && CommonUtil.isNotNullOrEmpty(context.getString("object.vendor"))) {

                                final JsonObject probes = TopologyCacheStore.getStore().getItems(context.getString("object.vendor"));

                                final Iterator<Object> iterator = protocols.iterator();

                                while (iterator.hasNext()) {
                                    final String protocol = CommonUtil.getString(iterator.next());

                                    if (probes.containsKey(protocol)) {

                                        // The protocol is removed as soon as a cached probe covers
                                        // it. Whatever stays in protocols gets no context.
                                        iterator.remove();

                                        final Byte level = NMSConstants.LEVELS_BY_NETWORK_PROTOCOLS.get(protocol);

                                        update(items, itemProbes, level, contexts);

                                        final JsonObject probe = probes.getJsonObject(protocol);

                                        if (probe.containsKey("topology.plugin.context")) {
                                            probe.mergeIn(probe.getJsonObject("topology.plugin.context"));
                                            probe.remove("topology.plugin.context");
                                        }

                                        // The timeout is the probe's own if set, else the
                                        // context's, else 60.
                                        contexts.get(level).add(new JsonObject().mergeIn(probe).mergeIn(context).put("timeout", probe.getInteger("timeout", context.getInteger("timeout", 60))).put("dependency.level", level).put("object", protocol).put("event.scheduler", schedulerId).put("event.type", "topology"));

                                        size.getAndIncrement();
                                    }
                                }
                            }
                            // When no context was built, the else branch releases the single
                            // reserved probe.
                            if (!contexts.isEmpty()) {

                                // Turns the one reserved probe into one per context. For example,
                                // three contexts add 3 - 1 = 2, giving 3 pending, and the three
                                // releases after Future.join bring the object back to zero.
                                updateProbe(context, size.get() - 1);

                                // route() reads the parent from the "dependency.parent" field of
                                // the event attached to each context, so it is set here on the
                                // shared run event.
                                event.put("event.scheduler", schedulerId);
                                event.put("dependency.parent", parent);

                                // Collects interfaces already linked on this object during this
                                // run and the parent interfaces of mapper entries not created by
                                // topology. The list goes with the REMOVE_PARENT request as
                                // "existing.children".
                                final JsonArray existingChildren = new JsonArray();

                                if (TopologyCacheStore.getStore().getConnectedLinks(schedulerId, context.getString("object.ip")) != null) {
                                    existingChildren.addAll(TopologyCacheStore.getStore().getConnectedLinks(schedulerId, context.getString("object.ip")));
                                }

                                // The mapper entries that involve this IP, split into "parents"
                                // and "children" lists. route() uses both.
                                final Map<String, List<JsonObject>> mappers = DependencyMapperConfigStore.getStore().getItemsByObject(context.getString("object.ip"));

                                final Iterator<JsonObject> iterator = mappers.get("parents").iterator();

                                final JsonArray ids = new JsonArray();

                                // Auto-created entries (_type "0") at a level being rediscovered
                                // are queued for deletion and removed from the parents list, so
                                // route()'s manual-link check ignores them. All other entries
                                // stay, and their parent interfaces join existingChildren.
                                while (iterator.hasNext()) {
                                    final JsonObject item = JsonObject.mapFrom(iterator.next());
                                    if (item.getString("_type").equalsIgnoreCase("0") && contexts.containsKey((AIOpsConstants.getDependencyLevel(item, false)))) {
                                        ids.add(item.getLong("id"));

                                        iterator.remove();
                                    }
                                    if (!item.getString("_type").equalsIgnoreCase("0")) {
                                        if (item.containsKey("dependency.mapper.context")) {
                                            existingChildren.add(item.getJsonObject("dependency.mapper.context").getString("dependency.mapper.parent.interface"));
                                        }
                                    }
                                }

                                vertx.eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), new JsonObject().put("dependency.source", context.getString("object.ip")).put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("object.ip", context.getString("object.ip")).put("dependency.level", AIOpsConstants.DependencyLevel.MINUS_ONE.getName()).put("dependency.operation", AIOpsConstants.DependencyOperation.REMOVE_PARENT.getName()).put("existing.children", existingChildren));

                                // Routing waits for the delete callback, or starts at once when
                                // nothing is to be deleted. The callback completes this future
                                // whether or not the delete succeeded.
                                final Promise<Void> future = Promise.promise();

                                if (!ids.isEmpty()) {
                                    Bootstrap.configDBService().deleteAll("dependency.mapper", new JsonObject().put("field", "id").put("value", ids), "admin", "127.0.0.1", result -> {
                                        DependencyMapperConfigStore.getStore().deleteItems(ids);

                                        future.complete();
                                    });
                                } else {
                                    future.complete();
                                }

                                future.future().onComplete(asyncResult -> {

                                    final ArrayList<JsonObject> connectedObjects = new ArrayList<>();

                                    final ArrayList<Future<Void>> futures = new ArrayList<>();

                                    // Each non-empty level gets one promise, which route()
                                    // completes when that level's last reply arrives. All contexts
                                    // share connectedObjects and the per-level maps.
                                    for (final Map.Entry<Byte, List<JsonObject>> entry : contexts.entrySet()) {
                                        if (!entry.getValue().isEmpty()) {
                                            final Promise<Void> asyncFuture = Promise.promise();
                                            futures.add(asyncFuture.future());
                                            entry.getValue().forEach(eventContext -> {

                                                eventContext.put("event", event);

                                                // The chosen credential profile's fields are merged
                                                // into each context before it goes to the router.
                                                eventContext.mergeIn(getCredential(eventContext, credentials));

                                                route(eventContext, qualifiedObjects, items, itemProbes, mappers, connectedObjects, asyncFuture);

                                            });
                                        }
                                    }

                                    // Future.join waits for every level, whether it succeeded or
                                    // failed. Unprobed neighbours are then probed with this object
                                    // as parent. Each recursive probe reserves its own probe
                                    // synchronously, so releasing this object's size probes
                                    // afterwards cannot bring the scheduler's count to zero early.
                                    Future.join(futures).onComplete(result -> {

                                        for (final JsonObject connectedObject : connectedObjects) {
                                            if (!qualifiedObjects.contains(connectedObject.getString("object.ip"))) {
                                                probe(connectedObject, qualifiedObjects, runbook, credentials, qualifiedPlugins, event, context.getString("object.ip"), qualifiedProtocols);
                                            }
                                        }

                                        for (int index = 0; index < size.get(); index++) {
                                            updateProbe(context);
                                        }
                                    });

                                });
                            } else {
                                // No context was built, so the reserved probe is released,
                                // possibly ending the run.
                                updateProbe(context);
                            }
                        } catch (final Exception exception) {
                            LOGGER.error(exception);
                        }
                    });
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Registers one more context at a level. It raises itemProbes for that level (0 to 1 on first
     * use) and makes sure the level has an empty link array and context list. Two calls for the
     * same level leave its itemProbes at 2.
     */
    private void update(Map<Byte, JsonArray> items, Map<Byte, Integer> itemProbes, Byte level, Map<Byte, List<JsonObject>> contexts) {
        itemProbes.putIfAbsent(level, 0);

        itemProbes.put(level, itemProbes.get(level) + 1);

        items.computeIfAbsent(level, value -> new JsonArray(new ArrayList<>(1)));

        contexts.computeIfAbsent(level, value -> new ArrayList<>(1));
    }

    /**
     * Adds count to the scheduler's pending-probe total as a read then a write. probe() passes 1
     * to reserve and size - 1 to expand, which is zero when only one context exists.
     */
    private void updateProbe(final JsonObject event, final int count) {
        SchedulerCacheStore.getStore().updatePendingProbes(event.getLong("event.scheduler"), SchedulerCacheStore.getStore().getSchedulerPendingProbes(event.getLong("event.scheduler")) + count);
    }

    /**
     * Releases one pending probe through the single-argument store update. If nothing remains,
     * "message" is removed and the event is sent to "topology.complete".
     */
    private void updateProbe(final JsonObject event) {
        SchedulerCacheStore.getStore().updatePendingProbes(event.getLong("event.scheduler"));
        if (SchedulerCacheStore.getStore().getSchedulerPendingProbes(event.getLong("event.scheduler")) == 0) {
            event.remove("message");
            vertx.eventBus().send("topology.complete", event);
        }
    }


    /**
     * Sends one protocol context to "router" and turns the returned neighbours into dependency
     * links at the context's level. It writes the dependency cache and auto mapper entries, and
     * lists neighbours for recursion. When the last context at that level answers, it completes
     * the level's promise, adds manual mapper links and sends every link of the level as one
     * ADD_MAP request.
     */
    private void route(final JsonObject context, final Set<String> qualifiedObjects, final Map<Byte, JsonArray> items, final Map<Byte, Integer> itemProbes, final Map<String, List<JsonObject>> dependencyMappers, final List<JsonObject> connectedObjects, final Promise<Void> promise) {

        try {
            final long eventId = CommonUtil.newEventId();

            // The attached run event is taken off the context, so it is not sent to the router,
            // and the parent is read from a copy of it.
            final JsonObject event = JsonObject.mapFrom(context.remove("event"));

            final String parent = CommonUtil.getString(event.remove("dependency.parent"));

            final String objectIP = context.getString("object.ip");

            final TopologyCacheStore store = TopologyCacheStore.getStore();

            final Long schedulerId = event.getLong("event.scheduler");

            // The "event.id" set here is replaced with the numeric event id on the next line,
            // before the router request is sent.
            context.put(".reply", "yes").put("event.id", context).put("event.type", "topology");

            // Each protocol context is registered as its own queued "topology" event, using the
            // fresh id also placed on the context.
            vertx.eventBus().send("event.add", new JsonObject().put("event.context", context.put("event.id", eventId)).put("event.id", eventId).put("user.name", context.containsKey("user.name") ? context.getString("user.name") : "admin").put("event.state", "queued").put("event.type", "topology"));

            final Byte level = CommonUtil.getByteValue(context.getValue("dependency.level"));

            vertx.eventBus().request("router", context, DELIVERY_OPTIONS, reply -> {
                // The level's outstanding count drops on every reply, successful or not, before
                // parsing. The last reply at a level therefore always reaches the completion block
                // below.
                itemProbes.put(level, itemProbes.get(level) != null ? itemProbes.get(level) - 1 : 0);

                if (reply.succeeded()) {
                    try {
                        final JsonObject response = (JsonObject) reply.result().body();

                        if (response != null && response.getString("status") != null && response.getString("status").equalsIgnoreCase("succeed")) {

                            final JsonArray neighbors = response.getJsonArray("result");

                            if (neighbors != null && !neighbors.isEmpty()) {

                                if (CommonUtil.debugEnabled()) {
                                    LOGGER.debug(String.format("topology discovery results for object %s and protocol %s :- %s", objectIP, context.getString("topology.plugin.protocol"), neighbors));
                                }

                                JsonObject transformedObjects = null;

                                JsonObject objects = null;

                                JsonObject interfaceAliases = null;

                                JsonObject interfaceNames = null;

                                // The responding object's SNMP_INTERFACE metric supplies the
                                // lookup tables. objects maps interface index to name,
                                // interfaceAliases maps alias to index and interfaceNames maps
                                // name to index. CUSTOM plugins over SSH also get
                                // transformedObjects, mapping name or description to index.
                                JsonObject metric = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(response.getLong("id"), NMSConstants.MetricPlugin.SNMP_INTERFACE.getName()));

                                if (metric != null) {

                                    if (response.getString("topology.plugin.type").equalsIgnoreCase(NMSConstants.TopologyPluginType.CUSTOM.getName()) && response.getString("credential.profile.protocol").equalsIgnoreCase(NMSConstants.Protocol.SSH.getName())) {
                                        transformedObjects = MetricConfigStore.getStore().getObjects(metric.getJsonObject("metric.context"), "interface.name", "interface.index").mergeIn(MetricConfigStore.getStore().getObjects(metric.getJsonObject("metric.context"), "interface.description", "interface.index"));
                                    }
                                    objects = MetricConfigStore.getStore().getObjects(metric.getJsonObject("metric.context"), "interface.index", "interface.name");

                                    interfaceAliases = MetricConfigStore.getStore().getObjects(metric.getJsonObject("metric.context"), "interface.alias", "interface.index");

                                    interfaceNames = MetricConfigStore.getStore().getObjects(metric.getJsonObject("metric.context"), "interface.name", "interface.index");

                                } else {
                                    // Without an interface metric, objects stays null, so every
                                    // neighbour in this reply is ignored. One pending probe is
                                    // also released here.
                                    LOGGER.warn(String.format("failed to build dependency for network object %s, reason: no active interfaces found", context.getString("object.name")));
                                    updateProbe(context);
                                }

                                if (objects != null) {

                                    final JsonArray filters = context.getJsonArray("topology.plugin.filter.targets");

                                    final JsonObject hops = context.getJsonObject("topology.next.hops");

                                    final JsonArray dependencies = new JsonArray();

                                    for (int index = 0; index < neighbors.size(); index++) {

                                        final JsonObject neighbor = neighbors.getJsonObject(index);

                                        // Neighbours missing a remote object or a local interface
                                        // are skipped.
                                        if (CommonUtil.isNotNullOrEmpty(neighbor.getString("object")) && CommonUtil.isNotNullOrEmpty(neighbor.getString("interface"))) {

                                            String destination = neighbor.getString("object");

                                            // Values that are not IPv4 or IPv6 and contain no
                                            // colon are treated as object names and replaced by
                                            // that object's IP when one exists. Colon-containing
                                            // values skip this step and go on to the MAC scanner
                                            // mapping.
                                            if (!APIConstants.PATTERN_IP_ADDRESS.matcher(destination).find() && !APIConstants.PATTERN_IPV6_ADDRESS.matcher(destination).find() && !destination.contains(":")) {
                                                if (ObjectConfigStore.getStore().getItemByValue("object.name", destination) != null) {
                                                    destination = ObjectConfigStore.getStore().getItemByValue("object.name", destination).getString("object.ip");
                                                }
                                            }

                                            // The MAC scanner mapping is checked first by MAC
                                            // address and then by IP. When neither matches, the
                                            // value is kept as is.
                                            destination = (MACScannerConfigStore.getStore().getItemByMACAddress(destination) != null ? MACScannerConfigStore.getStore().getItemByMACAddress(destination) : (MACScannerConfigStore.getStore().getItemByIPAddress(destination) != null ? MACScannerConfigStore.getStore().getItemByIPAddress(destination) : destination));

                                            // Only IP destinations are linked, and a neighbour
                                            // that reports this object's own IP is dropped.
                                            if ((APIConstants.PATTERN_IP_ADDRESS.matcher(destination).find() || APIConstants.PATTERN_IPV6_ADDRESS.matcher(destination).find()) && !objectIP.equalsIgnoreCase(destination)) {

                                                // CUSTOM plugins over SSH report interface names or
                                                // descriptions, which are translated to an index
                                                // here. Other plugins report the interface as is.
                                                String connectedLink = (transformedObjects != null && response.getString("topology.plugin.type").equalsIgnoreCase(NMSConstants.TopologyPluginType.CUSTOM.getName()) && response.getString("credential.profile.protocol").equalsIgnoreCase(NMSConstants.Protocol.SSH.getName())) ? transformedObjects.getString(neighbor.getString("interface")) : neighbor.getString("interface");

                                                // When the neighbour gives an LLDP port subtype, it
                                                // decides how the local interface is read. ONE goes
                                                // through the alias table. THREE maps the MAC
                                                // through the scanner to an interface name and then
                                                // to an index. FIVE looks up the name table, with
                                                // normalization as fallback. Any other subtype
                                                // yields null and a warning.
                                                if (neighbor.containsKey("interface.port.subtype")) {
                                                    switch (NMSConstants.LLDPPortSubType.valueOfName(neighbor.getString("interface.port.subtype"))) {
                                                        case ONE: {
                                                            connectedLink = interfaceAliases.getString(neighbor.getString("interface"));

                                                            break;
                                                        }
                                                        case THREE: {

                                                            final JsonObject item = MACScannerConfigStore.getStore().getItemByValue("mac.scanner.address", neighbor.getString("interface"));
                                                            if (item != null && CommonUtil.isNotNullOrEmpty(item.getString("mac.scanner.interface"))) {
                                                                connectedLink = (interfaceNames.getString(item.getString("mac.scanner.interface")) != null ? interfaceNames.getString(item.getString("mac.scanner.interface")) : NMSConstants.normalizeInterfaceName(interfaceNames, item.getString("mac.scanner.interface")));
                                                            } else {
                                                                connectedLink = null;
                                                            }

                                                            break;
                                                        }
                                                        case FIVE: {
                                                            connectedLink = (interfaceNames.getString(neighbor.getString("interface")) != null ? interfaceNames.getString(neighbor.getString("interface")) : NMSConstants.normalizeInterfaceName(interfaceNames, neighbor.getString("interface")));
                                                            break;
                                                        }
                                                        default: {
                                                            connectedLink = null;
                                                            break;
                                                        }
                                                    }
                                                }

                                                // The local link must be a key of objects, which
                                                // maps index to name, so the resolved value must be
                                                // an interface index. For example, subtype FIVE with
                                                // interface "Gi0/1", where interfaceNames maps
                                                // "Gi0/1" to "3" and objects has "3", continues with
                                                // link "3".
                                                if (CommonUtil.isNotNullOrEmpty(connectedLink) && objects.containsKey(connectedLink)) {

                                                    final JsonObject dependency = new JsonObject().put("dependency.source.port", connectedLink).put("dependency.source", objectIP).put("dependency.destination", destination);

                                                    if (level.equals(AIOpsConstants.DependencyLevel.SIX.getName())) {

                                                        // L2 parent choice: if the next hop for this object
                                                        // is this very link, the destination is the parent.
                                                        // Otherwise, if neither end is the current parent,
                                                        // this object is the parent, and else the current
                                                        // parent is kept. For example, with parent P, source
                                                        // A and destination B and no hop, B ≠ P and A ≠ P,
                                                        // so A becomes the parent.
                                                        dependency.put("dependency.parent", (hops != null && hops.containsKey(objectIP) && hops.getString(objectIP).equalsIgnoreCase(connectedLink)) ? destination : (!(destination.equalsIgnoreCase(parent) || objectIP.equalsIgnoreCase(parent)) ? objectIP : parent));


                                                        // Once a pair has a parent, it stays. The key is
                                                        // checked as "B_|@#|_A" and then "A_|@#|_B", and the
                                                        // choice is stored under the second form only if
                                                        // neither exists. Every later sighting of the pair
                                                        // reuses the stored parent.
                                                        String connection = destination + "_|@#|_" + objectIP;

                                                        if (connections.containsKey(connection)) {
                                                            final String immediateParent = connections.get(connection);
                                                            if (!immediateParent.equalsIgnoreCase(dependency.getString("dependency.parent"))) {
                                                                dependency.put("dependency.parent", immediateParent);
                                                            }
                                                        } else {
                                                            connection = objectIP + "_|@#|_" + destination;
                                                            if (connections.containsKey(connection)) {
                                                                final String immediateParent = connections.get(connection);
                                                                if (!immediateParent.equalsIgnoreCase(dependency.getString("dependency.parent"))) {
                                                                    dependency.put("dependency.parent", immediateParent);
                                                                }
                                                            } else {
                                                                connections.put(connection, dependency.getString("dependency.parent"));
                                                            }
                                                        }
                                                    }

                                                    boolean manualLink = false;

                                                    // A remaining manual parent entry at this level
                                                    // whose parent interface equals this link overrides
                                                    // the destination with the mapper's child. No new
                                                    // auto mapper entry is then written.
                                                    for (final JsonObject parentDependency : dependencyMappers.get("parents")) {
                                                        if ((AIOpsConstants.getDependencyLevel(parentDependency, true).equals(level)) && CommonUtil.isNotNullOrEmpty(parentDependency.getString("dependency.mapper.parent.interface")) && parentDependency.getString("dependency.mapper.parent.interface").equalsIgnoreCase(connectedLink)) {

                                                            manualLink = true;

                                                            destination = parentDependency.getString("dependency.mapper.child");

                                                            dependency.put("dependency.destination", parentDependency.getString("dependency.mapper.child"));
                                                            break;
                                                        }
                                                    }

                                                    // The destination must be a provisioned object, or
                                                    // the neighbour is only logged.
                                                    final JsonObject destinationObject = ObjectConfigStore.getStore().getItemByIP(destination) != null ? ObjectConfigStore.getStore().getItem(ObjectConfigStore.getStore().getItemByIP(destination)) : null;

                                                    // With no filters every destination passes. With
                                                    // filters, an "include" type passes only listed IPs
                                                    // and any other type passes only unlisted ones. A
                                                    // missing type with non-empty filters drops every
                                                    // destination.
                                                    if (destinationObject != null && (filters.isEmpty() || (context.containsKey("topology.plugin.filter.target.type") && context.getString("topology.plugin.filter.target.type").contains("include") == filters.contains(destination)))) {

                                                        // The neighbour's remote port name is resolved to
                                                        // the destination's interface index only for
                                                        // network-device destinations that have an interface
                                                        // metric. The result is recorded as a connected link
                                                        // of the destination for this run.
                                                        String reverseLink = neighbor.getString("interface.name");

                                                        if (reverseLink != null && CommonUtil.isNotNullOrEmpty(reverseLink)) {
                                                            if (NMSConstants.NETWORK_DEVICES.contains(destinationObject.getString("object.type"))) {

                                                                metric = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(destinationObject.getLong("id"), NMSConstants.MetricPlugin.SNMP_INTERFACE.getName()));

                                                                if (metric != null) {

                                                                    final JsonObject convertedObjects = MetricConfigStore.getStore().getObjects(metric.getJsonObject("metric.context"), "interface.name", "interface.index").mergeIn(MetricConfigStore.getStore().getObjects(metric.getJsonObject("metric.context"), "interface.description", "interface.index"));

                                                                    final JsonObject interfaceObjects = MetricConfigStore.getStore().getObjects(metric.getJsonObject("metric.context"), "interface.alias", "interface.name");

                                                                    // Subtype ONE maps alias to name, and THREE maps a
                                                                    // MAC to the scanner's interface name. Other
                                                                    // subtypes keep the raw name.
                                                                    if (neighbor.containsKey("interface.name.port.subtype")) {
                                                                        switch (NMSConstants.LLDPPortSubType.valueOfName(neighbor.getString("interface.name.port.subtype"))) {
                                                                            case ONE: {
                                                                                reverseLink = interfaceObjects.getString(neighbor.getString("interface.name"));
                                                                                break;
                                                                            }
                                                                            case THREE: {
                                                                                reverseLink = MACScannerConfigStore.getStore().getItemByValue("mac.scanner.address", neighbor.getString("interface.name")) != null ? MACScannerConfigStore.getStore().getItemByValue("mac.scanner.address", neighbor.getString("interface.name")).getString("mac.scanner.interface") : null;
                                                                                break;
                                                                            }
                                                                            default: {
                                                                                break;
                                                                            }
                                                                        }
                                                                    }

                                                                    // The name or description is turned into an index,
                                                                    // with normalization against the same table when
                                                                    // there is no exact key.
                                                                    reverseLink = (reverseLink != null && convertedObjects.containsKey(reverseLink)) ? CommonUtil.getString(convertedObjects.getValue(reverseLink)) : NMSConstants.normalizeInterfaceName(convertedObjects, reverseLink);

                                                                    if (CommonUtil.isNotNullOrEmpty(reverseLink)) {
                                                                        store.addConnectedLink(schedulerId, destination, reverseLink);

                                                                        dependency.put("dependency.destination.port", reverseLink);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (NMSConstants.NETWORK_DEVICES.contains(destinationObject.getString("object.type"))) {
                                                            // When a network-device destination reported a
                                                            // remote port that could not be resolved, the
                                                            // neighbour is skipped entirely. It gets no link, no
                                                            // mapper entry and no recursion.
                                                            if (reverseLink != null && !CommonUtil.isNotNullOrEmpty(dependency.getString("dependency.destination.port"))) {
                                                                LOGGER.warn(String.format("Failed to create topology %s for monitor %s, Possible reason: %s", context.getString("object"), context.getString("object.name"), String.format("either connected destination monitor %s interface %s is not found or not provisioned into system", destination, reverseLink)));
                                                                continue;
                                                            }
                                                        }
                                                        if (!manualLink) {

                                                            // Auto mapper entry (_type "0") with a fresh id,
                                                            // linking this object to the destination. Its link
                                                            // layer is L2 for level SIX and L3 otherwise, and
                                                            // its parent interface is the local link.
                                                            final JsonObject dependencyContext = new JsonObject().put("dependency.mapper.parent", objectIP).put("dependency.mapper.child", destination).put("dependency.mapper.archived", "no").put("_type", "0").put("id", CommonUtil.newId()).put("dependency.mapper.context", new JsonObject().put("dependency.mapper.link.layer", level.equals(AIOpsConstants.DependencyLevel.SIX.getName()) ? DependencyMapper.DependencyMapperLinkLayer.L2.getName() : DependencyMapper.DependencyMapperLinkLayer.L3.getName()).put("dependency.mapper.parent.interface", connectedLink));

                                                            // Cache keys: forward is
                                                            // "level||parent||source||sourcePort||destination",
                                                            // and backward is the reverse view from the
                                                            // destination's side, using the destination port.
                                                            // Only L2 links include the parent; other levels
                                                            // leave it empty.
                                                            final String destinationPort = dependency.containsKey("dependency.destination.port") ? dependency.getString("dependency.destination.port") : "";

                                                            final String dependencyParent = level.equals(AIOpsConstants.DependencyLevel.SIX.getName()) ? dependency.getString("dependency.parent") : "";

                                                            final String forwardLink = level + "``||``" + dependencyParent + "``||``" + dependency.getString("dependency.source") + "``||``" + dependency.getString("dependency.source.port") + "``||``" + dependency.getString("dependency.destination");

                                                            final String backwardLink = level + "``||``" + dependencyParent + "``||``" + dependency.getString("dependency.destination") + "``||``" + destinationPort + "``||``" + dependency.getString("dependency.source");

                                                            // Four cases. A backward key with an empty stored
                                                            // port gets this source port. A forward key with an
                                                            // empty port gets the destination port. A backward
                                                            // key holding a different port is overwritten. A new
                                                            // forward key is stored with whatever port is known,
                                                            // even "". A link is added for sending only when its
                                                            // destination port is known. For example, A sees B
                                                            // on port 3 with no remote port, stores "", and
                                                            // sends nothing; when B later reports A on port 3,
                                                            // the first case fills the port and the link is
                                                            // sent.
                                                            if (!destinationPort.equalsIgnoreCase("") && store.existDependency(schedulerId, backwardLink) && store.getInterfaceByDependency(schedulerId, backwardLink).equalsIgnoreCase("")) {
                                                                store.updateDependency(schedulerId, backwardLink, dependency.getString("dependency.source.port"));
                                                                dependencies.add(dependency);
                                                            } else if (!destinationPort.equalsIgnoreCase("") && store.existDependency(schedulerId, forwardLink) && store.getInterfaceByDependency(schedulerId, forwardLink).equalsIgnoreCase("")) {
                                                                store.updateDependency(schedulerId, forwardLink, destinationPort);
                                                                dependencies.add(dependency);
                                                            } else if (!destinationPort.equalsIgnoreCase("") && store.existDependency(schedulerId, backwardLink) && !(store.getInterfaceByDependency(schedulerId, backwardLink).equalsIgnoreCase(dependency.getString("dependency.destination.port")))) {
                                                                store.updateDependency(schedulerId, backwardLink, dependency.getString("dependency.source.port"));
                                                                dependencies.add(dependency);
                                                            } else if (!store.existDependency(schedulerId, forwardLink)) {
                                                                store.updateDependency(schedulerId, forwardLink, destinationPort);
                                                                if (!destinationPort.equalsIgnoreCase("")) {
                                                                    dependencies.add(dependency);
                                                                }
                                                            }
                                                            // The mapper entry records the destination port only
                                                            // when it was resolved.
                                                            if (CommonUtil.isNotNullOrEmpty(dependency.getString("dependency.destination.port"))) {
                                                                dependencyContext.getJsonObject("dependency.mapper.context").put("dependency.mapper.child.interface", dependency.getString("dependency.destination.port"));
                                                            }

                                                            // The new mapper entry goes out as a local change
                                                            // notification, tagged with the parent IP.
                                                            vertx.eventBus().send("change.local.notification", new JsonObject().put("object.ip", parent).put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_DEPENDENCY_MAPPER.name()).put("event.context", dependencyContext));

                                                        } else {
                                                            LOGGER.info(String.format("failed to update dependency %s into dependency mapper, reason: %s", dependency, "already exists"));

                                                        }
                                                        // Only network-category destinations not yet probed,
                                                        // enabled, and with status missing or "Up" are
                                                        // queued for recursion. Other network destinations
                                                        // are logged as disabled or down.
                                                        if (destinationObject.getString("object.category").equalsIgnoreCase(NMSConstants.Category.NETWORK.getName())) {
                                                            if (!qualifiedObjects.contains(destinationObject.getString("object.ip"))) {
                                                                final String status = ObjectStatusCacheStore.getStore().getItem(destinationObject.getLong("id"));
                                                                if (destinationObject.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && (status == null || status.equalsIgnoreCase("Up"))) {
                                                                    connectedObjects.add(destinationObject);
                                                                } else {
                                                                    LOGGER.warn(String.format("topology probe failed for monitor %s, reason: %s", destinationObject.getString("object.name"), "Either Monitor is disabled or down"));
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (destinationObject == null) {
                                                            LOGGER.warn(String.format("Failed to create topology %s for monitor %s, Possible reason: %s", context.getString("object"), context.getString("object.name"), String.format("connected destination monitor %s is not provisioned into system", destination)));
                                                        }
                                                    }
                                                } else {
                                                    LOGGER.warn(String.format("Failed to create topology %s for monitor %s, Possible reason: %s", context.getString("object"), context.getString("object.name"), String.format("either connected source monitor interface %s is not found or not provisioned into system", connectedLink)));
                                                }
                                            }
                                        }
                                    }

                                    // This reply's links join the level's collection, which is
                                    // sent once the level finishes.
                                    if (!dependencies.isEmpty()) {
                                        items.get(level).addAll(dependencies);
                                    }
                                }
                            }
                        } else {
                            LOGGER.warn(String.format("topology %s creation failed for monitor %s, reason: %s", context.getString("object"), context.getString("object.ip"), response != null && CommonUtil.isNotNullOrEmpty(response.getString("message")) ? response.getString("message") : "either response is null or failed to discover"));
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                } else {
                    LOGGER.warn(String.format("Failed to create topology %s for monitor %s, Possible reason: %s", context.getString("object"), context.getString("object.name"), reply.cause()));
                }

                // The last reply at this level has arrived. Completing the promise lets
                // Future.join in probe() go ahead, and the level's links are then sent.
                if (itemProbes.get(level) == 0) {

                    promise.complete();

                    final JsonArray dependencies = items.get(level);

                    for (final JsonObject parentDependency : dependencyMappers.get("parents")) {

                        // Manual parent entries (_type "1") that are not archived, have no parent
                        // interface and sit at this level become links from parent to child.
                        if (parentDependency.getString("_type").equalsIgnoreCase("1") && parentDependency.getString("dependency.mapper.archived").equalsIgnoreCase("no") && CommonUtil.isNullOrEmpty(parentDependency.getString("dependency.mapper.parent.interface")) && (AIOpsConstants.getDependencyLevel(parentDependency, true).equals(level))) {
                            dependencies.add(new JsonObject().put("dependency.source", parentDependency.getString("dependency.mapper.parent")).put("dependency.parent", parentDependency.getString("dependency.mapper.parent")).put("dependency.source.port", parentDependency.getString("dependency.mapper.parent.interface")).put("dependency.destination.port", parentDependency.getString("dependency.mapper.child.interface")).put("dependency.destination", parentDependency.getString("dependency.mapper.child")));
                        }
                    }

                    for (final JsonObject childDependency : dependencyMappers.get("children")) {

                        // Manual child entries (_type "1") that are not archived and sit at this
                        // level become links from this child to its parent, with the ports swapped
                        // to match.
                        if (childDependency.getString("_type").equalsIgnoreCase("1") && childDependency.getString("dependency.mapper.archived").equalsIgnoreCase("no") && (AIOpsConstants.getDependencyLevel(childDependency, true).equals(level))) {
                            dependencies.add(new JsonObject().put("dependency.source", childDependency.getString("dependency.mapper.child")).put("dependency.destination", childDependency.getString("dependency.mapper.parent")).put("dependency.parent", childDependency.getString("dependency.mapper.parent")).put("dependency.destination.port", childDependency.getString("dependency.mapper.parent.interface")).put("dependency.source.port", childDependency.getString("dependency.mapper.child.interface")));
                        }
                    }

                    if (!dependencies.isEmpty()) {
                        // The context is cleared and reused as the message body. All of the
                        // level's links go in one ADD_MAP with this object as source.
                        vertx.eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), context.clear().put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("event.type", "topology").put("dependency.operation", AIOpsConstants.DependencyOperation.ADD_MAP.getName()).put("dependency.level", level).put("dependency.source", objectIP).put("result", dependencies));
                    }
                }
            });
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Maps object ids to the topology plugin configs that apply to them. OBJECT-type plugins list
     * ids directly. Other plugins list groups, and a network device in those groups is kept when
     * its make and model match, its vendor matches, or the plugin vendor is "Generic". A plugin
     * with no entities applies to nothing, and a plugin can appear under many ids.
     */
    private Map<Long, List<JsonObject>> qualify() {

        final HashMap<Long, List<JsonObject>> plugins = new HashMap<>();

        final JsonArray items = TopologyPluginConfigStore.getStore().getItems();

        final JsonArray networkDevices = new JsonArray(new ArrayList<>(NMSConstants.NETWORK_DEVICES));

        for (int index = 0; index < items.size(); index++) {
            final JsonObject item = items.getJsonObject(index);

            final JsonArray ids = new JsonArray();

            if (item.getJsonArray("topology.plugin.entities") != null && !item.getJsonArray("topology.plugin.entities").isEmpty()) {

                if (item.getString("topology.plugin.entity.type").equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {

                    ids.addAll(item.getJsonArray("topology.plugin.entities"));
                } else {
                    final JsonArray objects = ObjectConfigStore.getStore().getItems(ObjectConfigStore.getStore().getItemsByGroups(item.getJsonArray("topology.plugin.entities"), networkDevices));

                    for (int count = 0; count < objects.size(); count++) {
                        final JsonObject object = objects.getJsonObject(count);

                        // Because && binds tighter than ||, this reads as a make/model match, or a
                        // non-null plugin vendor with either a matching object vendor or
                        // "Generic".
                        if ((item.getString("topology.plugin.make.model") != null && (CommonUtil.isNotNullOrEmpty(object.getString("object.make.model")) && object.getString("object.make.model").equalsIgnoreCase(item.getString("topology.plugin.make.model")))) || (item.getString("topology.plugin.vendor") != null && (CommonUtil.isNotNullOrEmpty(object.getString("object.vendor")) && object.getString("object.vendor").equalsIgnoreCase(item.getString("topology.plugin.vendor")) || item.getString("topology.plugin.vendor").equalsIgnoreCase("Generic")))) {
                            ids.add(object.getLong("id"));
                        }
                    }
                }
                for (int count = 0; count < ids.size(); count++) {
                    plugins.computeIfAbsent(ids.getLong(count), value -> new ArrayList<>()).add(item);
                }
            }
        }
        return plugins;
    }

    /**
     * Picks the credential profile in order: the plugin's, then the object's, then the SNMP
     * fallback map by object id. Its context fields are lifted to the top level and "id" is
     * removed, so merging into a probe context does not overwrite the object id there. Without a
     * profile, or when loading fails, it returns an empty object.
     */
    private JsonObject getCredential(final JsonObject context, final Map<Long, Long> credentials) {

        final JsonObject credential = new JsonObject();

        try {
            long credentialId = -1;

            if (context.containsKey("topology.plugin.credential.profile")) {
                credentialId = context.getLong("topology.plugin.credential.profile");
            } else if (context.containsKey("object.credential.profile")) {
                credentialId = context.getLong("object.credential.profile");
            } else if (credentials != null) {
                credentialId = credentials.containsKey(context.getLong("id")) ? credentials.get(context.getLong("id")) : -1;
            }

            if (credentialId != -1) {

                credential.mergeIn(CredentialProfileConfigStore.getStore().getItem(credentialId));

                if (credential.containsKey("credential.profile.context")) {
                    credential.mergeIn(credential.getJsonObject("credential.profile.context"));
                    credential.remove("credential.profile.context");
                }
                credential.remove("id");
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
        return credential;
    }

    /**
     * Expands the run's filter targets into a set of IP strings. The filter kind is the part of
     * the type after the first hyphen. IP_ADDRESS keeps targets as given, while GROUP and TAG take
     * the IPs of matching objects (an object without an IP adds ""). Any exception is logged and
     * whatever was collected so far is returned.
     */
    private Set<String> setFilterTargets(final JsonObject item) {

        final HashSet<String> filters = new HashSet<>();

        try {
            if (item.containsKey("topology.plugin.filter.target.type") && item.getString("topology.plugin.filter.target.type", "").split("-").length > 0 && !item.getJsonArray("topology.plugin.filter.targets").isEmpty()) {

                final JsonArray targets = item.getJsonArray("topology.plugin.filter.targets");

                switch (NMSConstants.TopologyFilterType.valueOfName(item.getString("topology.plugin.filter.target.type").split("-")[1])) {
                    case IP_ADDRESS: {

                        targets.forEach(target -> filters.add(CommonUtil.getString(target)));

                        break;
                    }
                    case IP_ADDRESS_RANGE: {
                        for (int index = 0; index < targets.size(); index++) {
                            final String range = targets.getString(index);
                            final String start = range.split("-")[0].trim();
                            final String end = start.substring(0, start.lastIndexOf('.')) + "." + range.split("-")[1].trim();
                            if (APIUtil.validateRange(start, end)) {
                                CommonUtil.calculateIPRange(InetAddress.getByName(start), InetAddress.getByName(end)).forEach(ip -> filters.add(CommonUtil.getString(ip)));
                            }
                        }

                        break;
                    }
                    case GROUP: {

                        ObjectConfigStore.getStore().getItemsByGroups(targets).forEach(id -> filters.add(ObjectConfigStore.getStore().getItem(CommonUtil.getLong(id)).getString("object.ip", "")));

                        break;
                    }
                    case TAG: {

                        ObjectConfigStore.getStore().getObjectIdsByTags(targets).forEach(id -> filters.add(ObjectConfigStore.getStore().getItemByObjectId(CommonUtil.getInteger(id)).getString("object.ip", "")));

                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return filters;
    }

    /**
     * Finalizes a run. It clears the scheduler context, computes the runtime in seconds, and
     * publishes the UI stop with that runtime. Discovery-flagged runs then delete their scheduler;
     * other runs store the runtime and send notifications. completeTopology runs after the try
     * block, so the run is marked complete even if any step throws.
     */
    private void complete(JsonObject event, long id, boolean succeeded) {
        try {
            SchedulerCacheStore.getStore().clearSchedulerContext(id);

            // The runtime is now minus the cached start time, both in seconds. A run started at
            // 1000 and finished at 1045 reports 45.
            final long totalRuntime = DateTimeUtil.currentSeconds() - TopologyCacheStore.getStore().getTimeStamp(id);

            EventBusConstants.publish("ui.action.topology.stop", event.put("event.timestamp", totalRuntime));

            if (event.containsKey("topology.plugin.discovery")) {
                // Discovery-flagged schedulers are one-off. After a successful delete they also
                // leave the config store and the job scheduler.
                Bootstrap.configDBService().delete("scheduler", new JsonObject().put("field", "id").put("value", id), "admin", "127.0.0.1", result -> {
                    if (result.succeeded()) {
                        SchedulerConfigStore.getStore().deleteItem(id);
                        JobScheduler.removeJob(id);
                    }
                });
            } else {


                Bootstrap.configDBService().update("scheduler", new JsonObject().put("field", "id").put("value", id), new JsonObject().put("event.timestamp", totalRuntime), "admin", "127.0.0.1", result -> {
                    SchedulerConfigStore.getStore().updateItem(id);
                });

                // The scheduler record is read back, with its context fields lifted to the top
                // level, for the recipient lists, link layers and entry points.
                final JsonObject scheduler = SchedulerConfigStore.getStore().getItem(id);

                if (scheduler != null) {
                    if (scheduler.containsKey("scheduler.context")) {
                        scheduler.mergeIn(scheduler.getJsonObject("scheduler.context"));
                        scheduler.remove("scheduler.context");
                    }

                    // Email goes out only for successful runs that have recipients. The HTML
                    // template's placeholders are filled from the timestamp, the link layers and
                    // the entry-point names.
                    if (succeeded && scheduler.getJsonArray("scheduler.email.recipients") != null && !scheduler.getJsonArray("scheduler.email.recipients").isEmpty()) {

                        Notification.sendEmail(new JsonObject()

                                .put("email.notification.attachment.disposition.type", "inline")

                                .put("email.notification.attachment.type", "image/png")

                                .put("email.notification.attachments", new JsonArray().add("information.png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))

                                .put("email.notification.recipients", scheduler.getJsonArray("scheduler.email.recipients"))

                                .put("email.notification.content", new StringSubstitutor(new JsonObject().put("timestamp", DateTimeUtil.timestamp()).put("topology.plugin.protocol", StringUtils.join(scheduler.getJsonArray("topology.link.layer"), ",")).put("topology.plugin.entry.points", StringUtils.join(ObjectConfigStore.getStore().getObjectNames(scheduler.getJsonArray("topology.plugin.entry.points")), ",")).getMap()).replace("<!doctype html><html><head><meta charset=\"utf-8\"><title>Executed \u2013 (Topology Scanner)</title><style type=\"text/css\">.success{ color:#89C540;}.Failure{color: #F04E3E;}</style></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\" border-collapse: collapse; font-family: Arial, Helvetica, sans-serif; background:#F3F6F8;\"><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"40\"></td></tr><tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" width=\"650\" valign=\"top\" align=\"center\"> <a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px; height:25px;\" src=\"cid:${logo}\" alt=\"netpulse\"/></a> </td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" valign=\"top\" align=\"center\"> <table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\" padding:0 24px; border-top: 4px solid #009DDC; background:#fff;\"> <tbody> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><img width=\"36\" height=\"36\" style=\"width:36px; height:36px;\" src=\"cid:information.png\" alt=\"clear\"/></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"10\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><h1 style=\"font-size: 16px; color:#364658; font-family: Arial, Helvetica, sans-serif; margin:0; padding:0 0 5px;\">Executed \u2013 (Topology Scanner)</h1><p style=\"color:#9BA3AB; font-size:12px; text-align:center; margin:0; padding:3px 0 0 0; font-weight:bold;\">${timestamp}</p></td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr style=\"margin:0; padding:0;\" valign=\"top\"> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Entry Point(s) </p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${topology.plugin.entry.points}</p> </td> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Execution Type</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">Daily</p> </td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0\" valign=\"top\"> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Link Layer</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${topology.plugin.protocol}</p> </td> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Status</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\"><span style=\"color:#89C540\">Success</span></p> </td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0 5px;\"><p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Message</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">Topology Scanner has been Successfully executed.</p></td></tr> </tbody></table></td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\"><p style=\"color:#364658; font-size:10px; line-height:14px; text-align:center; margin:0; padding:0 0 5px;\"><strong>Disclaimer:</strong> This is an automated message generated by Netpulse.Please do not reply to this email.<br/> For any queries, reach out to your System Admin</p></td> </tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr> </tbody></table> </td> </tr> </tbody></table> </td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr align=\"center\"; style=\"margin:0; padding:0; text-align: center;\"><td style=\"margin:0; padding:0;\"><p style=\"font-size:10px; margin:0; padding:0; color:#7B8FA5;\">For more details, visit <a style=\"color:#009DDC; text-decoration: none;\" href=\"https://www.netpulse.example/\" target=\"_blank\">www.netpulse.example</a></p></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\" border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr> <td><a href=\"https://www.facebook.com/netpulse\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:fb.png\" alt=\"Facebook\"/></a></td> <td><a href=\"https://twitter.com/NetpulseHQ\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:twitter.png\" alt=\"Twitter\"/></a></td> <td><a href=\"https://www.linkedin.com/company/netpulse/\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"icid:linkedin.png\" alt=\"Linkedin\"/></a></td></tr> </tbody></table></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr></table></body></html>").getBytes(StandardCharsets.UTF_8)).put("email.notification.subject", "Netpulse Notification \n Topology Discovery Job Completed"));
                    }
                    // SMS goes out on success and on failure alike. It carries entry-point names,
                    // the scheduler's "topology.plugin.protocol" array and the runtime.
                    if (scheduler.getJsonArray("scheduler.sms.recipients") != null && !scheduler.getJsonArray("scheduler.sms.recipients").isEmpty()) {


                        Notification.sendSMS(String.format("Netpulse Notification: \n Entry Points : %s \n Discovery Protocols : %s \n Total Running time : %s (sec)", ObjectConfigStore.getStore().getObjectNames(scheduler.getJsonArray("topology.plugin.entry.points")), scheduler.getJsonArray("topology.plugin.protocol"), totalRuntime), scheduler.getJsonArray("scheduler.sms.recipients"));

                    }

                }
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        TopologyCacheStore.getStore().completeTopology(id);

    }

    /**
     * Removes queued plugin events of the stop request's plugin type that belong to its scheduler,
     * from both the pending map and EventCacheStore. An event whose session matches the stop
     * request gets a direct MD095 "abort" reply. Without a plugin type on the request nothing is
     * removed.
     */
    private void abort(final JsonObject event) {

        if (CommonUtil.isNotNullOrEmpty(event.getString("topology.plugin.type"))) {
            final Iterator<Long> iterator = eventsByPluginType.get(NMSConstants.TopologyPluginType.valueOfName(event.getString("topology.plugin.type"))).iterator();

            while (iterator.hasNext()) {

                // Ids whose context is gone return null and are left in the queue.
                final JsonObject context = events.get(iterator.next());

                if (context != null && context.getLong("event.scheduler").equals(event.getLong("event.scheduler"))) {

                    events.remove(context.getLong("event.id"));

                    EventCacheStore.getStore().deleteItem(context.getLong("event.id"));

                    if (context.containsKey("session-id") && context.getString("session-id").equalsIgnoreCase(event.getString("session-id"))) {

                        Bootstrap.vertx().eventBus().send(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "topology.response" : "remote", context.put("status", "abort").put("error.code", "MD095").put("message", String.format("Failed to rediscover, Possible reason: %s", "User aborted the event")));

                    }

                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns one worker slot to both the global and the per-type budget.
     */
    private void complete(NMSConstants.TopologyPluginType pluginType) {
        idleWorkers.getAndIncrement();
        idleWorkersByPluginType.put(pluginType, idleWorkersByPluginType.get(pluginType) + 1);
    }

    /**
     * Dispatches from one type's own queue only while that type and the pool both have free
     * workers. It records the events left in the queue for the lending pass and returns that
     * count, or 0 when nothing was taken.
     */
    private int dequeue(NMSConstants.TopologyPluginType pluginType, List<NMSConstants.TopologyPluginType> pluginTypes, Map<NMSConstants.TopologyPluginType, Integer> pendingEventsByPlugin, List<List<Long>> batches, List<PluginEngineConstants.PluginEngine> pluginEngines, PluginEngineConstants.PluginEngine pluginEngine) {

        int result = 0;

        try {
            final List<Long> qualifiedEvents = idleWorkersByPluginType.get(pluginType) > 0 && idleWorkers.get() > 0 ? eventsByPluginType.get(pluginType) : null;
            if (qualifiedEvents != null && !qualifiedEvents.isEmpty()) {
                pendingEventsByPlugin.put(pluginType, dequeue(qualifiedEvents, idleWorkersByPluginType.get(pluginType), pluginType, batches, pluginTypes, pluginEngines, pluginEngine));

                result += pendingEventsByPlugin.get(pluginType);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        return result;
    }

    /**
     * Cuts the head of a queue into batches. GO batches take the configured batch size, and any
     * other engine takes one event per batch. WorkerUtil.getWorkers decides how many batches, and
     * both budgets drop by that number. The return value is the queue's remaining length. For
     * example, with 7 events and batch size 3, if getWorkers returns 2, the batches are events 1–3
     * and 4–6 and 1 is returned.
     */
    private int dequeue(final List<Long> events, final int availableWorkers, final NMSConstants.TopologyPluginType pluginType, final List<List<Long>> batches, final List<NMSConstants.TopologyPluginType> pluginTypes, final List<PluginEngineConstants.PluginEngine> pluginEngines, final PluginEngineConstants.PluginEngine pluginEngine) {

        final ListIterator<Long> iterator = events.listIterator();

        final int batchSize = (pluginEngine == PluginEngineConstants.PluginEngine.GO) ? MotadataConfigUtil.getTopologyDiscoveryBatchSize() : 1;

        final int workers = WorkerUtil.getWorkers(events.size(), batchSize, availableWorkers);

        for (int allocations = 0; allocations < workers && iterator.hasNext(); allocations++) {

            final ArrayList<Long> batchEvents = new ArrayList<>();

            batches.add(batchEvents);

            pluginTypes.add(pluginType);

            pluginEngines.add(pluginEngine);

            for (int index = 0; index < batchSize && iterator.hasNext(); index++) {
                batchEvents.add(iterator.next());

                iterator.remove();
            }
        }

        // Budgets drop by the computed worker count, even when the queue ran out before that many
        // batches were filled.
        idleWorkers.set(idleWorkers.get() - workers);
        idleWorkersByPluginType.put(pluginType, availableWorkers - workers);

        return events.size();
    }

    /**
     * Lends budget: events from the pending type's queue are batched against the idle type's
     * budget. Each batch is labelled with the lender's type but uses the engine chosen for the
     * pending type, so completion returns the slot to the lender.
     */
    private void dequeue(final List<NMSConstants.TopologyPluginType> pluginTypes, final Map<NMSConstants.TopologyPluginType, Integer> pendingEventsByPluginType, final Map.Entry<NMSConstants.TopologyPluginType, Integer> pendingEntry, final Map.Entry<NMSConstants.TopologyPluginType, Integer> idleEntry, final List<List<Long>> batches, final List<PluginEngineConstants.PluginEngine> pluginEngines, final PluginEngineConstants.PluginEngine pluginEngine) {
        try {
            final List<Long> qualifiedEvents = eventsByPluginType.get(pendingEntry.getKey());
            if (qualifiedEvents != null && !qualifiedEvents.isEmpty()) {

                pendingEventsByPluginType.put(pendingEntry.getKey(), dequeue(qualifiedEvents, idleWorkersByPluginType.get(idleEntry.getKey()), idleEntry.getKey(), batches, pluginTypes, pluginEngines, pluginEngine));
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Lenders are types with spare budget, sorted largest first, and borrowers are types with
     * leftover events, sorted most first. Each borrower tries each lender in turn while any global
     * worker is free. The lender list is a snapshot, but each call reads the lender's current
     * budget.
     */
    private void dequeue(final Map<NMSConstants.TopologyPluginType, Integer> pendingEventsByPluginType, final List<NMSConstants.TopologyPluginType> pluginTypes, final List<List<Long>> batchEvents, final List<PluginEngineConstants.PluginEngine> pluginEngines) {

        final LinkedHashMap<NMSConstants.TopologyPluginType, Integer> sortedByWorkers = idleWorkersByPluginType.entrySet().stream().filter(entry -> entry.getValue() > 0).sorted(Map.Entry.<NMSConstants.TopologyPluginType, Integer>comparingByValue().reversed()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));


        pendingEventsByPluginType.entrySet().stream().filter(entry -> entry.getValue() > 0).sorted(Map.Entry.<NMSConstants.TopologyPluginType, Integer>comparingByValue().reversed()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new)).entrySet().stream().takeWhile(pendingEntry -> idleWorkers.get() > 0).forEach(pendingEntry -> sortedByWorkers.entrySet().stream().takeWhile(idleEntry -> idleWorkers.get() > 0).forEach(idleEntry -> dequeue(pluginTypes, pendingEventsByPluginType, pendingEntry, idleEntry, batchEvents, pluginEngines, pendingEntry.getKey() == NMSConstants.TopologyPluginType.SNMP ? PluginEngineConstants.PluginEngine.GO : PluginEngineConstants.PluginEngine.PYTHON)));
    }

    @Override
    public void stop(final Promise<Void> promise) throws Exception {

        // Closing the shared executor releases the pool's threads. No queued events are flushed
        // first.
        workerExecutor.close();

        promise.complete();
    }
}
