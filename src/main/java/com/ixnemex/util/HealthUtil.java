/*
 * Gathers health statistics reported over the Vert.x event bus and acts on them. Engine reports
 * are cached per engine category and remote processor id, so the health.statistics query can
 * answer from the cache. Datastore and JVM reports are written as health metric rows, and each new
 * event source, plugin id or column is announced first. On an agent node, a timer samples each
 * agent process's CPU and memory through OS commands and sends warning, critical or clear events
 * after consecutive breaches. On other nodes, disk usage reports raise notifications, emails and
 * stop commands, and a primary app also tracks observer heartbeats.
 */
package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.BootstrapAgent;
import com.ixnemex.BootstrapStandalone;
import com.ixnemex.GlobalConstants;
import com.ixnemex.agent.AgentConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.text.StringSubstitutor;

/**
 * A verticle whose start method registers every consumer and timer, so all of its behaviour runs
 * from event bus messages and periodic callbacks after deployment.
 */
public class HealthUtil extends AbstractVerticle {

    /**
     * Key under which each stats response carries its statistics object; every consumer in start
     * reads the payload from it.
     */
    public static final String HEALTH_STATS = "health.stats";

    /**
     * Key inside the JVM stats payload for a single object of JVM metrics, written as one health
     * metric row.
     */
    public static final String JVM_STATS = "jvm.stats";

    /**
     * Key inside the JVM stats payload for an array of collector objects, each written as its own
     * health metric row.
     */
    public static final String JVM_GC_STATS = "jvm.gc.stats";

    public static final String DROPPED_EVENTS = "dropped.events";

    public static final String PENDING_BATCH_EVENTS = "pending.batch.events";

    public static final String IDLE_WORKERS = "idle.workers";

    public static final String PENDING_EVENTS = "pending.events";

    private static final Logger LOGGER = new Logger(HealthUtil.class, "util", "Health Util");

    /**
     * Maps an event source to the plugin ids already registered for it. loadEventSources seeds it
     * from the config store, and checkEventSource adds to it. A source and plugin pair that is
     * missing here triggers an ADD_EVENT_SOURCE change notification.
     */
    private final Map<String, Set<Integer>> sources = new HashMap<>();

    /**
     * Engine category, then remote processor store id, then a JsonObject keyed by engine type that
     * holds the latest stats object. A new report for the same category, id and type replaces the
     * previous one. The health.statistics consumer reads this map.
     */
    private final Map<String, Map<Long, JsonObject>> statistics = new HashMap<>();

    /**
     * Engine types whose stats reports are also published to health.manager.notification, beyond
     * being cached.
     */
    private final Set<String> events = Set.of("metric.poll", "discovery", "rediscover", "plugin.engine", "topology");

    /**
     * A single buffer shared by checkEventSource, which builds mapper keys in it, and by
     * DatastoreConstants.write, which receives it. It keeps its old contents, so each use starts
     * with setLength(0).
     */
    private final StringBuilder builder = new StringBuilder(0);

    /**
     * Column mapper entries already announced on column.mapper.update. Because start creates it
     * empty, each entry is published at most once per deployment.
     */
    private Set<String> mappers;

    /**
     * The number of consecutive breaching samples that notifyServer needs before it sends a
     * warning or critical event. It is set only when this node bootstraps as an agent.
     */
    private AtomicInteger rollingWindows;

    /**
     * Per agent name, the count of consecutive samples above the memory warning threshold.
     * diagnosis resets it to 0 when a sample falls back below, and notifyServer resets it once an
     * event is sent.
     */
    private Map<String, Integer> memoryWarningThresholdEvents;

    /**
     * Per agent name, the count of consecutive samples above the memory critical threshold. It
     * only grows while the warning threshold is also exceeded.
     */
    private Map<String, Integer> memoryCriticalThresholdEvents;

    /**
     * The CPU counterparts of the two memory counters, kept and reset by the same rules in
     * diagnosis and notifyServer.
     */
    private Map<String, Integer> cpuWarningThresholdEvents;

    private Map<String, Integer> cpuCriticalThresholdEvents;

    /**
     * Holds the name of the last non-clear disk severity that changed for any agent. It starts at
     * CLEAR.
     */
    private String previousSeverity = GlobalConstants.Severity.CLEAR.name();

    /**
     * Agent uuid to the name of the last disk severity that was emailed. Removing the entry on
     * CLEAR lets a later breach at the same level email again.
     */
    private final Map<String, String> severities = new HashMap<>();

    /**
     * Registers the stats consumers, the statistics query and then either the agent sampling timer
     * or the server-side disk, heartbeat and stats-request handlers. It completes the promise as
     * soon as registration is done, so the handlers only run afterwards.
     */
    @Override
    public void start(final Promise<Void> promise) {

        // Created before any consumer is registered, because checkEventSource and
        // DatastoreConstants.write both use this set.
        mappers = new HashSet<>();

        // Known sources must be loaded before the stats consumers exist, or every configured
        // source would be announced again as new on its first report.
        loadEventSources();

        // Caches engine stats per category, processor and engine type, re-publishes selected types
        // and forwards every report with an engine type to diagnostic.stats.
        vertx.eventBus().localConsumer("engine.stats.response", message -> {

            try {

                final JsonObject event = (JsonObject) message.body();

                final JsonObject stats = event.getJsonObject(HEALTH_STATS);

                // Reports whose engine.type is missing or empty are only logged with a warning.
                // Nothing is cached or forwarded for them.
                if (event.containsKey("engine.type") && !event.getString("engine.type").isEmpty()) {

                    // Stats without engine.category fall under "core".
                    final String engineCategory = stats.getString("engine.category", "core");

                    final String engineType = event.getString("engine.type");

                    if (CommonUtil.debugEnabled()) {

                        LOGGER.debug(String.format("statistics received for engine type : %s and category : %s from uuid : %s , type : %s , mode : %s ", engineType, engineCategory, event.getString("remote.event.processor.uuid"), event.getString("remote.event.processor.type"), event.getString("remote.event.processor.installation.mode")));

                    }

                    // Resolves the reporting remote processor to its store id from its uuid, type
                    // and installation mode. When no processor matches, the id is null and the
                    // report is not cached, but it is still forwarded below.
                    final Long id = RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(event.getString("remote.event.processor.uuid"), event.getString("remote.event.processor.type"), EventBusConstants.getInstallationMode(event));

                    if (id != null) {

                        // Creates the nested category map and the per-id object on first use, so
                        // the next line can put the stats directly. For example, category core, id
                        // 5 and type metric.poll yield statistics {core: {5: {metric.poll:
                        // stats}}}.
                        statistics.computeIfAbsent(engineCategory, value -> new HashMap<>()).computeIfAbsent(id, value -> new JsonObject());

                        statistics.get(engineCategory).get(id).put(engineType, stats);

                        // Only the engine types listed in events go to
                        // health.manager.notification. That address is published to, so every
                        // consumer registered on it receives the report.
                        if (CommonUtil.isNotNullOrEmpty(engineType) && events.contains(engineType)) {

                            vertx.eventBus().publish("health.manager.notification", event);

                        }

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("statistics : %s ", stats.encode()));

                        }

                    }

                    // Sent point to point to diagnostic.stats whether or not a processor id was
                    // found.
                    vertx.eventBus().send("diagnostic.stats", event);

                } else {

                    LOGGER.warn(String.format("Health statistics event %s received with empty engine type value", event));

                }

            } catch (final Exception exception) {

                // Any exception in the report, such as a missing stats object, is logged here so
                // the consumer stays registered for the next message.
                LOGGER.error(exception);
            }

        });

        // Datastore health reports are checked for new sources and columns, then written as one
        // health metric row.
        vertx.eventBus().localConsumer("datastore.stats.response", message -> {

            try {

                final JsonObject event = (JsonObject) message.body();

                final JsonObject stats = event.getJsonObject(HEALTH_STATS);

                // Runs before the write, so that any new column of this report is already in
                // mappers when the set is passed to DatastoreConstants.write.
                checkEventSource(event, stats);

                if (CommonUtil.traceEnabled()) {

                    LOGGER.trace(String.format("Datastore health data received for plugin Id %d and statistics %s", event.getInteger("plugin.id"), stats.encode()));

                }

                // checkEventSource leaves its last mapper key in the shared builder, so the buffer
                // is emptied before write uses it.
                this.builder.setLength(0);

                // The stats object itself is changed in place with the plugin id, source,
                // timestamp and the HEALTH_METRIC datastore type ordinal, and then written under
                // the HEALTH_METRIC visualization source name.
                DatastoreConstants.write(stats.put("plugin.id", event.getInteger("plugin.id"))
                                .put("event.source", event.getString("event.source"))
                                .put("event.timestamp", event.getLong("event.timestamp"))
                                .put("datastore.type", DatastoreConstants.DatastoreType.HEALTH_METRIC.ordinal())
                        , VisualizationConstants.VisualizationDataSource.HEALTH_METRIC.getName(), mappers, builder
                );

            } catch (final Exception exception) {

                LOGGER.error(exception);
            }

        });

        // A JVM report can carry a single JVM object and an array of collector objects. Each part
        // is written only when present and non-empty, under its own plugin id.
        vertx.eventBus().localConsumer("jvm.stats.response", message -> {

            try {

                final JsonObject event = (JsonObject) message.body();

                final JsonObject stats = event.getJsonObject(HEALTH_STATS);

                if (stats.containsKey(JVM_STATS) && !stats.getJsonObject(JVM_STATS).isEmpty()) {

                    // event.put changes the incoming event, so the later event.getInteger calls
                    // read the JVM plugin id. The collector loop below overwrites it with its own
                    // id.
                    checkEventSource(event.put("plugin.id", DatastoreConstants.PluginId.JVM_HEALTH_METRIC.getName()), stats.getJsonObject(JVM_STATS));

                    if (CommonUtil.traceEnabled()) {

                        LOGGER.trace(String.format("JVM health data received for plugin Id %d and statistics %s", event.getInteger("plugin.id"), stats.getJsonObject(JVM_STATS).encode()));

                    }

                    this.builder.setLength(0);

                    DatastoreConstants.write(stats.getJsonObject(JVM_STATS).put("plugin.id", event.getInteger("plugin.id"))
                                    .put("event.source", event.getString("event.source"))
                                    .put("event.timestamp", event.getLong("event.timestamp"))
                                    .put("datastore.type", DatastoreConstants.DatastoreType.HEALTH_METRIC.ordinal())
                            , VisualizationConstants.VisualizationDataSource.HEALTH_METRIC.getName(), mappers, builder
                    );

                }

                // A missing or empty collector array is skipped. Each element is registered and
                // written separately, with the same source and timestamp as the event.
                if (stats.containsKey(JVM_GC_STATS) && !stats.getJsonArray(JVM_GC_STATS).isEmpty()) {

                    for (int index = 0; index < stats.getJsonArray(JVM_GC_STATS).size(); index++) {

                        final JsonObject item = stats.getJsonArray(JVM_GC_STATS).getJsonObject(index);

                        // The same event object is re-tagged with the collector plugin id on every
                        // iteration. It is not copied.
                        checkEventSource(event.put("plugin.id", DatastoreConstants.PluginId.JVM_GC_HEALTH_METRIC.getName()), item);

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("JVM Garbage Collector health data received for plugin Id %d and statistics %s", event.getInteger("plugin.id"), item.encode()));

                        }

                        this.builder.setLength(0);

                        DatastoreConstants.write(item.put("plugin.id", event.getInteger("plugin.id"))
                                        .put("event.source", event.getString("event.source"))
                                        .put("event.timestamp", event.getLong("event.timestamp"))
                                        .put("datastore.type", DatastoreConstants.DatastoreType.HEALTH_METRIC.ordinal())
                                , VisualizationConstants.VisualizationDataSource.HEALTH_METRIC.getName(), mappers, builder
                        );

                    }
                }

            } catch (final Exception exception) {

                LOGGER.error(exception);
            }

        });

        // Answers a statistics query for one engine category, optionally narrowed to engine types
        // that start with the requested engine.type. It flattens the cache into one array, and
        // each entry is merged with the config of its remote processor.
        vertx.eventBus().localConsumer("health.statistics", message -> {

            try {

                // An unknown or missing category gives null here, so the reply is an empty result
                // with status succeed.
                final Map<Long, JsonObject> items = statistics.get(((JsonObject) message.body()).getString("engine.category"));

                final JsonArray stats = new JsonArray();

                if (items != null) {

                    for (final Map.Entry<Long, JsonObject> item : items.entrySet()) {

                        for (final Map.Entry<String, Object> entry : item.getValue().getMap().entrySet()) {

                            // The filter is a prefix match. A request for engine.type metric keeps
                            // metric.poll but skips discovery.
                            if (((JsonObject) message.body()).containsKey("engine.type")) {

                                if (!entry.getKey().startsWith(((JsonObject) message.body()).getString("engine.type"))) {

                                    continue;
                                }

                            }

                            // This is the cached stats object itself, so the put and mergeIn below
                            // also change the cache. The engine type and processor fields stay in
                            // it for later queries until the next report replaces it.
                            final JsonObject value = (JsonObject) entry.getValue();

                            stats.add(
                                    value.put("engine.type", entry.getKey()).mergeIn(
                                            RemoteEventProcessorConfigStore.getStore().getItem(item.getKey())
                                    )
                            );

                        }
                    }
                }

                // The reply goes through EventBusConstants.publish to the requesting session. It
                // reuses the request body with status and result added.
                EventBusConstants.publish(((JsonObject) message.body()).getString("session-id"), "health.statistics", ((JsonObject) message.body()).put("status", "succeed").put("result", stats));

            } catch (final Exception exception) {

                LOGGER.error(exception);

                // On any exception, the same session gets the request back with status fail and no
                // result.
                EventBusConstants.publish(((JsonObject) message.body()).getString("session-id"), "health.statistics", ((JsonObject) message.body()).put("status", "fail"));

            }

        });

        // An agent node only samples its own agent processes. Every other node handles disk
        // reports and stats requests, and a primary app also handles observer heartbeats.
        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.AGENT) {

            // The window count is read once at start. Config changes after that do not affect
            // notifyServer until redeployment.
            rollingWindows = new AtomicInteger(AgentConfigUtil.getAgentHealthWindowCount());

            memoryWarningThresholdEvents = new HashMap<>();
            memoryCriticalThresholdEvents = new HashMap<>();

            cpuWarningThresholdEvents = new HashMap<>();
            cpuCriticalThresholdEvents = new HashMap<>();

            // Seeds all four counters with 0 for every agent name, so the get calls and arithmetic
            // in diagnosis and notifyServer find a value for these names.
            for (final AgentConstants.Agent agent : AgentConstants.Agent.values()) {

                memoryCriticalThresholdEvents.put(agent.getName(), 0);
                memoryWarningThresholdEvents.put(agent.getName(), 0);

                cpuCriticalThresholdEvents.put(agent.getName(), 0);
                cpuWarningThresholdEvents.put(agent.getName(), 0);
            }

            // The configured interval is in seconds, and setPeriodic takes milliseconds. For
            // example, 30 becomes 30000 ms.
            vertx.setPeriodic(AgentConfigUtil.getAgentHealthInspectionTimerSeconds() * 1000L, timer -> diagnosisAgentHealth());


        } else {

            // Handles disk usage reports from agents. It grades the worse of the root and current
            // partition, notifies or stops processors, and emails the default user when the
            // severity changes.
            vertx.eventBus().localConsumer("agent.health.stats", message -> {

                try {

                    final JsonObject context = ((JsonObject) message.body()).getJsonObject("result");

                    final String uuid = ((JsonObject) message.body()).getString("agent.id");

                    // All three disk keys must be present, and the uuid must be registered as a
                    // standalone collector, event collector, event processor or flow collector, or
                    // as an app or datastore under this node's installation mode. The lookups
                    // short-circuit at the first match.
                    if (context.containsKey("system.disk.used.percent") &&
                            context.containsKey("system.current.directory.used.percent") &&
                            context.containsKey("system.root.directory.used.percent") && (RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(uuid, GlobalConstants.BootstrapType.COLLECTOR.name(), GlobalConstants.InstallationMode.STANDALONE.name()) != null || RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(uuid, GlobalConstants.BootstrapType.EVENT_COLLECTOR.name(), GlobalConstants.InstallationMode.STANDALONE.name()) != null || RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(uuid, GlobalConstants.BootstrapType.EVENT_PROCESSOR.name(), GlobalConstants.InstallationMode.STANDALONE.name()) != null || RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(uuid, GlobalConstants.BootstrapType.FLOW_COLLECTOR.name(), GlobalConstants.InstallationMode.STANDALONE.name()) != null || RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(uuid, GlobalConstants.BootstrapType.APP.name(), Bootstrap.getInstallationMode()) != null || RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(uuid, GlobalConstants.BootstrapType.DATASTORE.name(), Bootstrap.getInstallationMode()) != null)) {

                        // Both values are unboxed in the comparisons below. The presence checks
                        // above ensure the keys exist.
                        final Double currentDirectoryUsedPercent = context.getDouble("system.current.directory.used.percent"), rootDirectoryUsedPercent = context.getDouble("system.root.directory.used.percent");

                        GlobalConstants.Severity severity = GlobalConstants.Severity.CLEAR;

                        // Levels are tested from the highest down: 90 is critical, 85 is major and
                        // 80 is warning, and the higher partition decides. For example, root 86
                        // and current 70 take the major branch, and only the root partition is
                        // logged and notified.
                        if (currentDirectoryUsedPercent >= 90 || rootDirectoryUsedPercent >= 90) {

                            /* Critical threshold disk utilization */

                            severity = GlobalConstants.Severity.CRITICAL;

                            // Every processor record with this uuid is handled, because one host
                            // can run several processor types. Each one is stopped according to
                            // its type.
                            final JsonArray remoteEventProcessors = RemoteEventProcessorConfigStore.getStore().getItemsByValue("remote.event.processor.uuid", ((JsonObject) message.body()).getString("agent.id"));

                            for (int index = 0; index < remoteEventProcessors.size(); index++) {

                                final JsonObject remoteEventProcessor = remoteEventProcessors.getJsonObject(index);

                                final String type = remoteEventProcessor.getString("remote.event.processor.type");

                                if (rootDirectoryUsedPercent >= 90) {

                                    LOGGER.info(String.format("Disk Utilization for %s is critical with value %s for type %s", "Root Partition", rootDirectoryUsedPercent, type));

                                }

                                if (currentDirectoryUsedPercent >= 90) {

                                    LOGGER.info(String.format("Disk Utilization for %s is critical with value %s for type %s", "Current Partition", currentDirectoryUsedPercent, type));

                                }

                                // valueOf throws for a type that is not a BootstrapType name. The
                                // outer catch logs it, and the remaining processors of the loop
                                // are skipped.
                                switch (GlobalConstants.BootstrapType.valueOf(type)) {

                                    // For the app on this node, the licensed verticles are
                                    // undeployed, and once that finishes, whether it succeeded or
                                    // failed, the app server flag is cleared.
                                    case APP -> {

                                        LOGGER.warn("stopping Acmeview App...");

                                        Bootstrap.undeployLicensedVerticle()
                                                .onComplete(result -> {

                                                    LOGGER.warn("acmeview engine stopped due to disk utilization...");

                                                    BootstrapStandalone.APP_SERVER_ONLINE.set(false);

                                                });

                                    }

                                    // Remote processor types get a remote.event.processor.stop
                                    // command through the publication channel, addressed by the
                                    // agent uuid and the processor type.
                                    case EVENT_COLLECTOR, FLOW_COLLECTOR, EVENT_PROCESSOR, COLLECTOR -> {

                                        Bootstrap.vertx().eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "remote.event.processor.stop").put("remote.event.processor.uuid", ((JsonObject) message.body()).getString("agent.id")).put("system.bootstrap.type", type));

                                        LOGGER.warn(String.format("shutdown command sent to remote event processor %s", ((JsonObject) message.body()).getString("agent.id")));

                                    }

                                    // For a datastore, the remote stop command is sent and the
                                    // local licensed verticles are also undeployed.
                                    case DATASTORE -> {

                                        LOGGER.warn("stopping Acmeview App and datastore...");

                                        Bootstrap.vertx().eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "remote.event.processor.stop").put("remote.event.processor.uuid", ((JsonObject) message.body()).getString("agent.id")).put("system.bootstrap.type", type));

                                        LOGGER.warn(String.format("shutdown command sent to remote event processor %s", ((JsonObject) message.body()).getString("agent.id")));

                                        Bootstrap.undeployLicensedVerticle()
                                                .onComplete(result -> {

                                                    LOGGER.warn("datastore and acmeview engine both stopped due to disk utilization...");

                                                    BootstrapStandalone.APP_SERVER_ONLINE.set(false);

                                                });

                                    }

                                    // Other bootstrap types are logged above but not stopped.
                                    default -> {

                                    }
                                }
                            }

                        } else if (currentDirectoryUsedPercent >= 85 || rootDirectoryUsedPercent >= 85) {

                            // Major level only raises UI notifications, one per partition at or
                            // above 85. It uses the first processor record found for the uuid.
                            severity = GlobalConstants.Severity.MAJOR;

                            final JsonObject remoteEventProcessor = RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", ((JsonObject) message.body()).getString("agent.id"));

                            if (rootDirectoryUsedPercent >= 85) {

                                LOGGER.warn(String.format("Disk Utilization for %s is major with value %f for type %s", "Root Partition", rootDirectoryUsedPercent, remoteEventProcessor.getString("remote.event.processor.type")));

                                EventBusConstants.publish("ui.notification.disk.utilization.exceed", new JsonObject().put("severity", severity)
                                        .put("message", String.format("Acmeview %s server %s is experiencing high disk utilization in %s with value %s above the %s threshold", remoteEventProcessor.getString("remote.event.processor.type"), remoteEventProcessor.getString("remote.event.processor.ip"), "Root Partition", rootDirectoryUsedPercent, 85)));

                            }

                            if (currentDirectoryUsedPercent >= 85) {

                                LOGGER.warn(String.format("Disk Utilization for %s is major with value %f for type %s", "Current Partition", currentDirectoryUsedPercent, remoteEventProcessor.getString("remote.event.processor.type")));

                                EventBusConstants.publish("ui.notification.disk.utilization.exceed", new JsonObject().put("severity", severity)
                                        .put("message", String.format("Acmeview %s server %s is experiencing high disk utilization in %s with value %s above the %s threshold", remoteEventProcessor.getString("remote.event.processor.type"), remoteEventProcessor.getString("remote.event.processor.ip"), "Current Partition", currentDirectoryUsedPercent, 85)));

                            }

                        } else if (currentDirectoryUsedPercent >= 80 || rootDirectoryUsedPercent >= 80) {

                            // Warning level behaves like major with an 80 threshold. Critical
                            // handling does not send these UI notifications.
                            severity = GlobalConstants.Severity.WARNING;

                            final JsonObject remoteEventProcessor = RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", ((JsonObject) message.body()).getString("agent.id"));

                            if (rootDirectoryUsedPercent >= 80) {

                                LOGGER.warn(String.format("Disk Utilization for %s is in warning state with value %f for type %s", "Root Partition", rootDirectoryUsedPercent, remoteEventProcessor.getString("remote.event.processor.type")));

                                EventBusConstants.publish("ui.notification.disk.utilization.exceed", new JsonObject().put("severity", severity)
                                        .put("message", String.format("Acmeview %s server %s is experiencing high disk utilization in %s with value %s above the %s threshold", remoteEventProcessor.getString("remote.event.processor.type"), remoteEventProcessor.getString("remote.event.processor.ip"), "Root Partition", rootDirectoryUsedPercent, 80)));


                            }

                            if (currentDirectoryUsedPercent >= 80) {

                                LOGGER.warn(String.format("Disk Utilization for %s is in warning state with value %f for type %s", "Current Partition", currentDirectoryUsedPercent, remoteEventProcessor.getString("remote.event.processor.type")));

                                EventBusConstants.publish("ui.notification.disk.utilization.exceed", new JsonObject().put("severity", severity)
                                        .put("message", String.format("Acmeview %s server %s is experiencing high disk utilization in %s with value %s above the %s threshold", remoteEventProcessor.getString("remote.event.processor.type"), remoteEventProcessor.getString("remote.event.processor.ip"), "Current Partition", currentDirectoryUsedPercent, 80)));

                            }

                        }

                        // Emails are sent only on a change of level per uuid, and CLEAR forgets
                        // the last level. Reports graded warning, warning, major, clear and
                        // warning email on the first, third and fifth report.
                        if (severity == GlobalConstants.Severity.CLEAR) {

                            severities.remove(uuid);

                        } else if (!severity.name().equalsIgnoreCase(severities.get(uuid))) {

                            severities.put(uuid, severity.name());

                            previousSeverity = severity.name();

                            // Reads the user stored under DEFAULT_ID. Mail goes out only when that
                            // user has a non-null user.email.
                            final JsonObject user = UserConfigStore.getStore().getItem(GlobalConstants.DEFAULT_ID, false);

                            if (user.containsKey("user.email") && user.getString("user.email") != null) {

                                // One email per partition at 80 or more, with the severity graded
                                // above. Root 92 and current 50 send only a root email marked
                                // CRITICAL.
                                if (rootDirectoryUsedPercent >= 80) {

                                    // Inline PNG attachments are the severity icon, named from the
                                    // lowercase severity name, plus the shared icons. The HTML
                                    // body has its ${...} placeholders filled by StringSubstitutor
                                    // from the map, and the event timestamp is converted from
                                    // seconds to milliseconds before formatting.
                                    Notification.sendEmail(new JsonObject().put("email.notification.attachment.disposition.type", "inline")
                                            .put("email.notification.attachment.type", "image/png")
                                            .put("email.notification.attachments", new JsonArray().add(severity.name().toLowerCase() + ".png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
                                            .put("email.notification.subject", String.format("System Disk Utilization reached %s level. for root partition", severity.name()))
                                            .put("email.notification.recipients", new JsonArray().add(user.getString("user.email")))
                                            .put("email.notification.content", new StringSubstitutor(
                                                            new JsonObject().put("severity", severity)
                                                                    .put("object.name", ((JsonObject) message.body()).getString("object.name"))
                                                                    .put("metric", "system.root.directory.used.percent")
                                                                    .put("timestamp", DateTimeUtil.timestamp(((JsonObject) message.body()).getLong("event.timestamp") * 1000))
                                                                    .put("object.target", ((JsonObject) message.body()).getString("object.target"))
                                                                    .put("object.type", ((JsonObject) message.body()).getString("object.type"))
                                                                    .put("value", context.getDouble("system.root.directory.used.percent"))
                                                                    .put("message", "Disk Utilization is beyond threshold for root partition")
                                                                    .getMap()
                                                    )
                                                    .replace("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width;initial-scale=1;maximum-scale=1;user-scalable=no;\"><meta name=\"x-apple-disable-message-reformatting\"><title>Major</title><style type=\"text/css\">@media screen and (max-width:599px){.mobile-block{display:block}.mobile-100p{width:100%;height:auto}.mobile-hide{display:none}.mobile-space{padding-top:8px!important;padding-bottom:8px!important}.space16{height:16px}.side-spacing{padding-left:16px!important;padding-right:16px!important}.message-width{width:65%}}.major{color:#f58518}.critical{color:#f04e3e}.clear{color:#89c540}.down{color:#ed7c70}.warning{color:#f5bc18}.major.border{border-color:#f58518!important}.critical.border{border-color:#f04e3e!important}.clear.border{border-color:#89c540!important}.down.border{border-color:#ed7c70!important}.warning.border{border-color:#f5bc18!important}</style></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\"border-collapse:collapse;font-family:Arial,Helvetica,sans-serif;background:#f3f6f8\"><tbody><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"40\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" class=\"mobile-100p\" width=\"650\" valign=\"top\" align=\"center\"><a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px;height:25px\" src=\"cid:${logo}\" alt=\"acmeview\"></a></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" valign=\"top\" align=\"center\"><table class=\"${severity} border mobile-100p side-spacing\" border=\"0\" width=\"600\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\"padding:0 24px;border-top:4px solid;background:#fff\"><tbody><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><img width=\"36\" height=\"36\" style=\"width:36px;height:36px\" src=\"cid:${severity}.png\" alt=\"clear\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"10\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><h1 style=\"font-size:16px;color:#364658;font-family:Arial,Helvetica,sans-serif;margin:0;padding:0 0 5px\">${object.name} - ${metric}</h1><p style=\"color:#9ba3ab;font-size:14px;text-align:center;margin:0;padding:3px 0 0 0;font-weight:700\">${timestamp}</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\" valign=\"top\"><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Object Name</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${object.name}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">IP / Host</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${object.target}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Object Type</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${object.type}</p></td></tr><tr class=\"mobile-hide\" style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\" valign=\"top\"><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Metric</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${metric}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Metric Value</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${value}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Severity</p><p class=\"${severity}\" style=\"font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${severity}</p></td></tr><tr class=\"mobile-hide\" style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Message</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${message}</p></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><p style=\"color:#364658;font-size:10px;line-height:14px;text-align:center;margin:0;padding:0 0 5px\"><strong>Disclaimer:</strong>This is an automated message generated by Acmeview.Please do not reply to this email.<br>For any queries, reach out to your System Admin</p></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr></tbody></table></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr align=\"center\" ;=\"\" style=\"margin:0;padding:0;text-align:center\"><td style=\"margin:0;padding:0\"><p style=\"font-size:10px;margin:0;padding:0;color:#7b8fa5\">For more details, visit<a style=\"color:#009ddc;text-decoration:none\" href=\"https://www.acmeview.example/\" target=\"_blank\">www.acmeview.example</a></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr><td><a href=\"https://www.facebook.com/acmeview\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:fb.png\" alt=\"Facebook\"></a></td><td><a href=\"https://twitter.com/Acmeview\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:twitter.png\" alt=\"Twitter\"></a></td><td><a href=\"https://www.linkedin.com/company/acmeview/\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"></a></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr></tbody></table></body></html>")
                                                    .getBytes(StandardCharsets.UTF_8)));
                                }

                                // The same email for the current partition, keyed on
                                // system.current.directory.used.percent.
                                if (currentDirectoryUsedPercent >= 80) {

                                    Notification.sendEmail(new JsonObject().put("email.notification.attachment.disposition.type", "inline")
                                            .put("email.notification.attachment.type", "image/png")
                                            .put("email.notification.attachments", new JsonArray().add(severity.name().toLowerCase() + ".png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
                                            .put("email.notification.subject", String.format("System Disk Utilization reached %s level. for current partition", severity.name()))
                                            .put("email.notification.recipients", new JsonArray().add(user.getString("user.email")))
                                            .put("email.notification.content", new StringSubstitutor(new JsonObject().put("severity", severity)
                                                                    .put("object.name", ((JsonObject) message.body()).getString("object.name"))
                                                                    .put("metric", "system.current.directory.used.percent")
                                                                    .put("timestamp", DateTimeUtil.timestamp(((JsonObject) message.body()).getLong("event.timestamp") * 1000))
                                                                    .put("object.target", ((JsonObject) message.body()).getString("object.target"))
                                                                    .put("object.type", ((JsonObject) message.body()).getString("object.type"))
                                                                    .put("value", context.getDouble("system.current.directory.used.percent"))
                                                                    .put("message", "Disk Utilization is beyond threshold for current partition")
                                                                    .getMap()
                                                    )
                                                    .replace("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width;initial-scale=1;maximum-scale=1;user-scalable=no;\"><meta name=\"x-apple-disable-message-reformatting\"><title>Major</title><style type=\"text/css\">@media screen and (max-width:599px){.mobile-block{display:block}.mobile-100p{width:100%;height:auto}.mobile-hide{display:none}.mobile-space{padding-top:8px!important;padding-bottom:8px!important}.space16{height:16px}.side-spacing{padding-left:16px!important;padding-right:16px!important}.message-width{width:65%}}.major{color:#f58518}.critical{color:#f04e3e}.clear{color:#89c540}.down{color:#ed7c70}.warning{color:#f5bc18}.major.border{border-color:#f58518!important}.critical.border{border-color:#f04e3e!important}.clear.border{border-color:#89c540!important}.down.border{border-color:#ed7c70!important}.warning.border{border-color:#f5bc18!important}</style></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\"border-collapse:collapse;font-family:Arial,Helvetica,sans-serif;background:#f3f6f8\"><tbody><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"40\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" class=\"mobile-100p\" width=\"650\" valign=\"top\" align=\"center\"><a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px;height:25px\" src=\"cid:${logo}\" alt=\"acmeview\"></a></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" valign=\"top\" align=\"center\"><table class=\"${severity} border mobile-100p side-spacing\" border=\"0\" width=\"600\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\"padding:0 24px;border-top:4px solid;background:#fff\"><tbody><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><img width=\"36\" height=\"36\" style=\"width:36px;height:36px\" src=\"cid:${severity}.png\" alt=\"clear\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"10\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><h1 style=\"font-size:16px;color:#364658;font-family:Arial,Helvetica,sans-serif;margin:0;padding:0 0 5px\">${object.name} - ${metric}</h1><p style=\"color:#9ba3ab;font-size:14px;text-align:center;margin:0;padding:3px 0 0 0;font-weight:700\">${timestamp}</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\" valign=\"top\"><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Object Name</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${object.name}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">IP / Host</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${object.target}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Object Type</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${object.type}</p></td></tr><tr class=\"mobile-hide\" style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\" valign=\"top\"><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Metric</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${metric}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Metric Value</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${value}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Severity</p><p class=\"${severity}\" style=\"font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${severity}</p></td></tr><tr class=\"mobile-hide\" style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Message</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${message}</p></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><p style=\"color:#364658;font-size:10px;line-height:14px;text-align:center;margin:0;padding:0 0 5px\"><strong>Disclaimer:</strong>This is an automated message generated by Acmeview.Please do not reply to this email.<br>For any queries, reach out to your System Admin</p></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr></tbody></table></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr align=\"center\" ;=\"\" style=\"margin:0;padding:0;text-align:center\"><td style=\"margin:0;padding:0\"><p style=\"font-size:10px;margin:0;padding:0;color:#7b8fa5\">For more details, visit<a style=\"color:#009ddc;text-decoration:none\" href=\"https://www.acmeview.example/\" target=\"_blank\">www.acmeview.example</a></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr><td><a href=\"https://www.facebook.com/acmeview\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:fb.png\" alt=\"Facebook\"></a></td><td><a href=\"https://twitter.com/Acmeview\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:twitter.png\" alt=\"Twitter\"></a></td><td><a href=\"https://www.linkedin.com/company/acmeview/\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"></a></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr></tbody></table></body></html>")
                                                    .getBytes(StandardCharsets.UTF_8)));
                                }

                            }
                        }
                    }
                } catch (final Exception exception) {

                    // Errors are logged, and the report is dropped without changing the stored
                    // severities.
                    LOGGER.error(exception);

                }

            });

            // Both request objects are built once and reused unchanged by every tick of the timer
            // below.
            final JsonObject context = new JsonObject().put("engine.type", "engine.stats");

            final JsonObject remoteContext = new JsonObject().put("event.type", "engine.stats")
                    .put("event.topic", "remote.event.processor ");

            // Stats requests are issued by a standalone app, or by any node whose installation
            // mode is primary.
            if ((Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP && Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name())) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {

                // Each tick publishes engine.stats to the local consumers and sends
                // remote.event.processor stats requests on the publication address. The interval
                // is set in seconds and converted to milliseconds.
                vertx.setPeriodic(MotadataConfigUtil.getEngineStatFlushTimerSeconds() * 1000L, timer -> {

                    try {

                        vertx.eventBus().publish("engine.stats", context);

                        vertx.eventBus().send("publication", remoteContext);

                    } catch (final Exception exception) {

                        LOGGER.error(exception);

                    }

                });

            }

            // Heartbeat tracking runs only on an app node installed in primary mode.
            if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP && Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {

                // Shared by the heartbeat consumer, the 10 second check and the status query. It
                // holds one object per registration id plus the top-level string keys object.ip
                // and object.host.
                final JsonObject durations = new JsonObject();

                vertx.eventBus().localConsumer("observer.heartbeat", message -> {

                    try {

                        // mergeIn is shallow, so each per-id object is replaced wholesale by the
                        // one in the heartbeat. Any status and duration the timer stored there are
                        // replaced as well.
                        durations.mergeIn(((JsonObject) message.body()).getJsonObject("duration")).put("object.ip", ((JsonObject) message.body()).getString("object.ip")).put("object.host", ((JsonObject) message.body()).getString("object.host"));

                    } catch (final Exception exception) {

                        LOGGER.error(exception);

                    }

                });

                // Every 10 seconds, checks the entry for this node's registration id. If it is
                // more than 60 seconds old, every entry is marked Not Running with the current
                // time as its duration, once, until a heartbeat resets the status.
                vertx.setPeriodic(10000, timer -> {

                    try {

                        final JsonObject duration = durations.getJsonObject(Bootstrap.getRegistrationId());

                        if (duration != null) {

                            // A missing event.timestamp falls back to DUMMY_ID. For example, a
                            // timestamp of 1000 checked at 1075 is 75 seconds old and counts as
                            // stale.
                            if ((DateTimeUtil.currentSeconds() - duration.getLong("event.timestamp", GlobalConstants.DUMMY_ID)) > 60) {

                                if (!duration.containsKey("status") || !duration.getString("status").equalsIgnoreCase("Not Running")) {

                                    for (final Map.Entry<String, Object> entry : durations.getMap().entrySet()) {

                                        // Skips the two string keys, because getJsonObject on a
                                        // string value would throw a ClassCastException.
                                        if (!entry.getKey().equalsIgnoreCase("object.ip") && !entry.getKey().equalsIgnoreCase("object.host")) {

                                            durations.getJsonObject(entry.getKey()).put("duration", DateTimeUtil.currentSeconds()).put("status", "Not Running");

                                            LOGGER.info(String.format("down duration : %s is update to %s", entry.getKey(), DateTimeUtil.currentSeconds()));

                                        }

                                    }

                                    LOGGER.warn(String.format("connectivity has been lost from APP %s to observer %s ", Bootstrap.getRegistrationId(), durations.getString("object.ip")));
                                }

                            } else {

                                // A fresh heartbeat marks this node's entry Running, which allows
                                // a later loss to be recorded again.
                                duration.put("status", "Running");
                            }
                        }

                    } catch (final Exception exception) {

                        LOGGER.error(exception);

                    }

                });

                // Lists every app processor with its heartbeat status, its down time and the
                // observer's address, and replies to the requesting session.
                vertx.eventBus().localConsumer("observer.heartbeat.status.query", message -> {

                    final JsonObject event = (JsonObject) message.body();

                    try {

                        final JsonArray items = RemoteEventProcessorConfigStore.getStore().getItemsByValue("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name());

                        for (int index = 0; index < items.size(); index++) {

                            final JsonObject item = items.getJsonObject(index);

                            // The null default means that app processors which never sent a
                            // heartbeat are reported as Not Running, without a duration.
                            final JsonObject duration = durations.getJsonObject(item.getString("remote.event.processor.uuid"), null);

                            if (duration != null) {

                                // Status is recomputed here from the timestamp with the same 60
                                // second limit, not taken from the status stored by the timer.
                                if ((DateTimeUtil.currentSeconds() - duration.getLong("event.timestamp", GlobalConstants.DUMMY_ID)) > 60) {

                                    item.put("status", "Not Running");

                                } else {

                                    item.put("status", "Running");

                                }

                                // Formats the second count that the timer stored as the down-since
                                // time.
                                item.put("duration", DateTimeUtil.convertTime(duration.getLong("duration")));

                            } else {

                                item.put("status", "Not Running");

                            }

                            item.put("object.ip", durations.getString("object.ip"))
                                    .put("object.host", durations.getString("object.host"));

                        }

                        EventBusConstants.publish(((JsonObject) message.body()).getString("session-id"), "observer.heartbeat", event.put("status", "succeed").put("result", items));

                    } catch (final Exception exception) {

                        LOGGER.error(exception);

                        EventBusConstants.publish(((JsonObject) message.body()).getString("session-id"), "observer.heartbeat", event.put("status", "fail").put("message", exception.getMessage()));

                    }

                });
            }

        }
        // Reached on every branch. A failure inside any handler later does not affect the
        // deployment result.
        promise.complete();
    }

    /**
     * Seeds sources from the event source configs of type health.metric. Plugin ids of records
     * that share an event source are merged into one set.
     */
    private void loadEventSources() {

        final JsonArray items = EventSourceConfigStore.getStore().flatItemsByValues("event.type", new JsonArray().add("health.metric"), "event.source");

        for (int index = 0; index < items.size(); index++) {

            final JsonObject item = items.getJsonObject(index);

            if (!sources.containsKey(item.getString("event.source"))) {

                // Copies the JSON list into a new set, so later additions do not change the config
                // item. A missing plugin.id gives an empty set.
                sources.put(item.getString("event.source"), new HashSet<>(item.getJsonArray("plugin.id", new JsonArray()).getList()));

            } else {

                final JsonArray pluginIds = item.getJsonArray("plugin.id", new JsonArray());

                for (int count = 0; count < pluginIds.size(); count++) {

                    sources.get(item.getString("event.source")).add(pluginIds.getInteger(count));
                }
            }
        }
    }

    /**
     * Announces an unseen source or source and plugin pair, then publishes a column mapper entry
     * for each key of healthStates that has not been seen before.
     */
    private void checkEventSource(final JsonObject event, final JsonObject healthStates) {

        // Holds the data category code for the current key. Only engine.type is treated as text.
        byte category;

        // A new source gets a set with just this plugin id, and a change notification is sent with
        // that id.
        if (!sources.containsKey(event.getString("event.source"))) {

            final HashSet<Integer> pluginIds = new HashSet<>();

            pluginIds.add(event.getInteger("plugin.id"));

            sources.put(event.getString("event.source"), pluginIds);

            vertx.eventBus().send("change.local.notification", new JsonObject().put("event.source", event.getString("event.source")).put("event", "health.metric").put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE).put("plugin.id", event.getInteger("plugin.id")).put("event.category", "health.metric"));

        } else if (sources.containsKey(event.getString("event.source")) && !sources.get(event.getString("event.source")).contains(event.getInteger("plugin.id"))) {

            // A known source with a new plugin id: the id is added and the same ADD_EVENT_SOURCE
            // notification is sent. Repeated pairs send nothing.
            sources.get(event.getString("event.source")).add(event.getInteger("plugin.id"));

            vertx.eventBus().send("change.local.notification", new JsonObject().put("event.source", event.getString("event.source")).put("event", "health.metric").put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE).put("plugin.id", event.getInteger("plugin.id")).put("event.category", "health.metric"));

        }

        // Each statistics key becomes a column. The datastore and JVM consumers call this before
        // adding plugin.id and the other tags, so those tags are not among the keys.
        for (final String key : healthStates.getMap().keySet()) {

            builder.setLength(0);

            if (key.equalsIgnoreCase("engine.type")) {

                category = DatastoreConstants.DataCategory.STRING.getName();

            } else {

                category = DatastoreConstants.DataCategory.NUMERIC.getName();

            }

            // column mapper entry: category, plugin id, column, flag and datastore type joined by the section sign
            builder.append(category)
                    .append("\u00a7")
                    .append(event.getInteger("plugin.id"))
                    .append("\u00a7")
                    .append(key)
                    .append("\u00a7")
                    .append("no")
                    .append("\u00a7")
                    .append("health.metric");

            // Only unseen entries are added and published. For plugin id 7 and key heap.used, the
            // entry is the numeric category code, 7, heap.used, no and health.metric, joined by
            // the section sign.
            if (!mappers.contains(builder.toString())) {

                mappers.add(builder.toString());

                vertx.eventBus().publish("column.mapper.update", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_EVENT_COLUMN.name()).put("mapper", builder.toString()));

            }

        }

    }

    /**
     * Runs on each agent timer tick. It hands every tracked agent process to a blocking sampler
     * for this OS, and processes on other systems are not sampled.
     */
    private void diagnosisAgentHealth() {

        try {

            // The processor count divides the sampled CPU figure, so the result is a share of the
            // whole machine rather than of one core.
            final int processors = ProcessUtil.getProcessors();

            if (ProcessUtil.getProcesses() != null) {

                ProcessUtil.getProcesses().forEach((agent, process) -> {

                    if (GlobalConstants.OS_SOLARIS || GlobalConstants.OS_LINUX) {

                        // ordered false lets the samples of different agents run at the same time
                        // on worker threads. The result handler is empty, so failures appear only
                        // in the sampler's own log.
                        Bootstrap.vertx().<Void>executeBlocking(promise -> {

                            diagnosisLinuxAgentHealth(process.pid(), processors, agent, promise);

                        }, false, result -> {

                        });

                    } else if (GlobalConstants.OS_WINDOWS) {

                        Bootstrap.vertx().<Void>executeBlocking(promise -> {

                            diagnosisWindowsAgentHealth(process.pid(), processors, agent, promise);

                        }, false, result -> {

                        });
                    }
                });
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Asks PowerShell WMI for the processes created by the agent process id and reads the CPU
     * percent and private working set of the first data line that contains the expected name
     * marker.
     */
    private void diagnosisWindowsAgentHealth(final long processId, final int processors, final String agent, Promise<Void> future) {

        final String[] arguments = {"cmd.exe", "/C", "powershell.exe", "Get-WmiObject -class Win32_PerfFormattedData_PerfProc_Process  -Filter  " + "\"CreatingProcessID=" + processId + "\" " + " | Select name,PercentProcessorTime,workingSetPrivate"};

        double cpuPercent = 0.0, memoryMB = 0.0;

        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(arguments).getInputStream()))) {

            StringBuilder output = new StringBuilder(0);

            String line;

            while ((line = reader.readLine()) != null) {

                output.append(line).append(GlobalConstants.NEW_LINE);
            }

            if (CommonUtil.debugEnabled()) {

                LOGGER.debug(String.format("Windows command %s output for process id %s is %s", Arrays.toString(arguments), processId, output));

            }

            // Header and dashed separator lines are skipped. Only the first matching line is used
            // because of the break.
            if (!output.isEmpty()) {

                for (final String result : output.toString().split(GlobalConstants.NEW_LINE)) {

                    line = result.trim();

                    if (!line.startsWith("name") && !line.contains("---")) {

                        if (line.contains("motadata-")) {

                            // The columns are name, CPU and memory. A CPU value of 50 on 4
                            // processors gives 12.5, and the memory value is divided by 1024.
                            final String[] tokens = line.split("\\s+");

                            cpuPercent = Double.parseDouble(tokens[1]) / processors;

                            memoryMB = Double.parseDouble(tokens[2]) / 1024;

                            break;
                        }
                    }
                }

                // When both readings stay at 0, for example because no line matched, diagnosis is
                // not called and the counters keep their values.
                if (cpuPercent > 0 || memoryMB > 0) {

                    // Both values are rounded to two decimals by formatting and parsing back
                    // before the thresholds are checked.
                    diagnosis(Double.parseDouble(String.format("%.2f", cpuPercent)), Double.parseDouble(String.format("%.2f", memoryMB)), agent);
                }
            }

            future.complete();

        } catch (final Exception exception) {

            LOGGER.error(exception);
            future.fail(exception);
        }
    }

    private void diagnosisLinuxAgentHealth(final long processId, final int processors, final String agent, Promise<Void> future) {

        final String[] arguments = {"bash", "-c", "ps -eo pid,rss,pcpu | awk '$1 == " + processId + "'"};

        double cpuPercent = 0.0, memoryMB = 0.0;

        try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(arguments).getInputStream()))) {

            String line = bufferedReader.readLine();

            if (CommonUtil.debugEnabled()) {

                LOGGER.debug(String.format("Linux command %s output for process id %s is %s", Arrays.toString(arguments), processId, line));

            }

            // Only the first output line is read. An empty output leaves both values at 0, so
            // diagnosis is skipped.
            if (line != null && !line.trim().isEmpty()) {

                final String[] tokens = line.trim().split("\\s+");

                cpuPercent = Double.parseDouble(tokens[2]) / processors;

                memoryMB = Double.parseDouble(tokens[1]) / 1024;
            }

            if (cpuPercent > 0 || memoryMB > 0) {

                diagnosis(Double.parseDouble(String.format("%.2f", cpuPercent)), Double.parseDouble(String.format("%.2f", memoryMB)), agent);
            }

            future.complete();

        } catch (final Exception exception) {

            LOGGER.error(exception);
            future.fail(exception);
        }
    }

    /**
     * Compares one sample with the agent's configured thresholds and updates the consecutive
     * breach counters. It sends a clear event when neither warning counter is set, and otherwise
     * lets notifyServer decide.
     */
    private void diagnosis(final Double cpuPercent, final Double memoryMB, final String agent) {

        try {

            // Agents without a configured threshold entry are not evaluated at all.
            if (AgentConfigUtil.getAgentHealthThresholds().get(agent) != null) {

                // thresholds: memory warning, memory critical, cpu warning, cpu critical
                final String[] tokens = AgentConfigUtil.getAgentHealthThresholds().get(agent).trim().split(",");

                // The critical counter is tested only inside the warning breach, and both counters
                // reset when memory is back under warning. With thresholds 512,1024,70,90, 800 MB
                // adds to warning only, 1100 MB adds to both, and 400 MB resets both.
                if (memoryMB > Double.parseDouble(tokens[0])) {

                    // The null checks keep compute from running for agent names that start did not
                    // seed.
                    if (memoryWarningThresholdEvents.get(agent) != null) {

                        memoryWarningThresholdEvents.compute(agent, (key, value) -> value + 1);

                    }

                    if (memoryMB > Double.parseDouble(tokens[1])) {

                        if (memoryCriticalThresholdEvents.get(agent) != null) {

                            memoryCriticalThresholdEvents.compute(agent, (key, value) -> value + 1);
                        }
                    }
                } else {

                    memoryWarningThresholdEvents.put(agent, 0);
                    memoryCriticalThresholdEvents.put(agent, 0);

                }

                if (cpuPercent > Double.parseDouble(tokens[2])) {

                    if (cpuWarningThresholdEvents.get(agent) != null) {

                        cpuWarningThresholdEvents.compute(agent, (key, value) -> value += 1);

                    }

                    if (cpuPercent > Double.parseDouble(tokens[3])) {

                        if (cpuCriticalThresholdEvents.get(agent) != null) {

                            cpuCriticalThresholdEvents.compute(agent, (key, value) -> value += 1);
                        }
                    }
                } else {

                    cpuWarningThresholdEvents.put(agent, 0);
                    cpuCriticalThresholdEvents.put(agent, 0);
                }

                // A clear event is sent on every sample where both warning counters are 0, that
                // is, where neither memory nor CPU exceeded its warning threshold.
                if (memoryWarningThresholdEvents.get(agent) == 0 && cpuWarningThresholdEvents.get(agent) == 0) {

                    Bootstrap.vertx().eventBus().send("agent", new JsonObject().put("agent.type", agent).put("memory", memoryMB).put("cpu", cpuPercent).put("agent.id", BootstrapAgent.getAgentUUID()).put("event.type", "agent.health.clear"));

                    LOGGER.debug(String.format("%s agent clear event sent successfully with cpu [%s] and memory [%s]", agent, cpuPercent, memoryMB));

                } else {

                    // Called on every breaching sample. It sends nothing until a counter reaches
                    // the window count.
                    notifyServer(agent, memoryMB, cpuPercent);

                }
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

        }

    }

    /**
     * Builds one context with both readings and sends memory and CPU events separately. The
     * event.type field is overwritten between the two sends, and the counters are reset after
     * sending.
     */
    private void notifyServer(final String agent, final Double memory, final Double cpu) {

        try {

            final JsonObject context = new JsonObject().put("agent.type", agent).put("memory.mb", memory).put("cpu.percent", cpu).put("agent.id", BootstrapAgent.getAgentUUID());

            // With a window of 3, the third consecutive memory breach sends an event. It is
            // critical if the critical counter has also reached 3, and warning otherwise.
            if (memoryWarningThresholdEvents.get(agent) >= rollingWindows.get()) {

                if (memoryCriticalThresholdEvents.get(agent) >= rollingWindows.get()) {

                    context.put("event.type", "memory.critical.event");

                    Bootstrap.vertx().eventBus().send("agent", context);

                    LOGGER.debug(String.format("%s agent memory goes into critical state with value [%s]", agent, memory));

                    // The critical counter is reset only when a critical event is sent. A partial
                    // critical streak keeps counting toward the next window.
                    memoryCriticalThresholdEvents.put(agent, 0);

                } else {

                    context.put("event.type", "memory.warning.event");

                    Bootstrap.vertx().eventBus().send("agent", context);

                    LOGGER.debug(String.format("%s agent memory goes into warning state with value [%s]", agent, memory));
                }

                // The warning counter restarts after either event, so a steady breach with a
                // window of 3 sends again on every third sample.
                memoryWarningThresholdEvents.put(agent, 0);
            }

            // The CPU branch follows the same rules with its own counters. The memory and CPU
            // checks are independent, so one sample can send both events.
            if (cpuWarningThresholdEvents.get(agent) >= rollingWindows.get()) {

                if (cpuCriticalThresholdEvents.get(agent) >= rollingWindows.get()) {

                    context.put("event.type", "cpu.critical.event");

                    Bootstrap.vertx().eventBus().send("agent", context);

                    LOGGER.debug(String.format("%s agent cpu goes into critical state with value [%s]", agent, cpu));

                    cpuCriticalThresholdEvents.put(agent, 0);

                } else {

                    context.put("event.type", "cpu.warning.event");

                    Bootstrap.vertx().eventBus().send("agent", context);

                    LOGGER.debug(String.format("%s agent cpu goes into warning state with value [%s]", agent, cpu));
                }

                cpuWarningThresholdEvents.put(agent, 0);

            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

        }

    }

    /**
     * Only logs and completes. Vert.x undeployment releases the consumers and timers that this
     * verticle registered.
     */
    @Override
    public void stop(final Promise<Void> promise) {

        LOGGER.info("undeploying HealthUtil... ");

        promise.complete();
    }

}
