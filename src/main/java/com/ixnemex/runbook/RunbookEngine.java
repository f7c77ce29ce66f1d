/*
 * Runs runbook plugins as a verticle. An EventEngine hands each runbook event to one handler. The
 * handler finds the runbook definition, turns its entities into monitored objects or plain
 * event-source addresses, and builds one context per target, which route sends to the "router"
 * address. Every per-target result passes through complete, which lowers the running count kept in
 * RunbookCacheStore, builds a worklog entry, pushes it to the UI session, can email the output,
 * and writes it to the datastore. Entries from manual runs also go into the in-memory worklogs
 * map, which loadCache fills at start, a periodic timer writes to a compressed file, and the
 * "runbook.worklog.query" consumer serves back.
 */
package com.ixnemex.runbook;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ProxyServerConfigStore;
import com.ixnemex.store.RunbookCacheStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.text.StringSubstitutor;

public class RunbookEngine extends AbstractVerticle {
    /**
     * Name of the file under the config directory that holds the compressed worklog cache; the
     * same name is used as the cache name when the file is forwarded to HA observers.
     */
    public static final String RUNBOOK_WORKLOG_DIR = "runbook-worklogs";
    private static final Logger LOGGER = new Logger(RunbookEngine.class, "runbook", "Runbook Engine");

    /**
     * Key under which a worklog entry stores its target address. It is also the entity-type value
     * that selects plain event sources, and the second-level key of worklogs.
     */
    private static final String EVENT_SOURCE = "event.source";

    /**
     * Event key that marks a run as manual when its value is "yes". Only manual runs reset and
     * fill the worklog cache and save the runbook's last execution time.
     */
    private static final String MANUAL_RUN = "manual.run";
    /**
     * Shared by every router request and the email request; route sets its send timeout before
     * each router request, so the email request uses whatever timeout was set last.
     */
    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions();
    /**
     * Reused buffer for the rendered result text in complete; it is cleared before each use and
     * also passed to DatastoreConstants.write.
     */
    private final StringBuilder builder = new StringBuilder(0);
    private final Map<Long, Map<String, JsonObject>> worklogs = new HashMap<>();
    /**
     * Passed to DatastoreConstants.write with every worklog row; it starts empty in start.
     */
    private Set<String> mappers;
    private EventEngine eventEngine;
    /**
     * Set whenever a manual run changes worklogs; the next one-minute tick clears it and writes
     * the file.
     */
    private boolean updated = false;
    /**
     * Set after every write of the cache file. An UPDATE_CACHE notification clears it and forwards
     * the file to HA observers, so an unchanged file is not sent again.
     */
    private boolean dirty = false;
    /**
     * Seconds left until an unconditional flush; each one-minute tick subtracts 60. For example, a
     * configured 300 forces a write on the fifth tick, after which the counter is reset from
     * configuration.
     */
    private int cacheFlushTimer = MotadataConfigUtil.getRunbookWorklogCacheFlushTimerSeconds();


    @Override
    public void start(Promise<Void> promise) throws Exception {

        mappers = new HashSet<>();

        // Address that receives the finished request event for every runbook run, including
        // failures and aborts.
        final String replyTopic = "runbook.reply";

        // Loads earlier worklogs before any consumer or timer is registered, so early queries and
        // the first flush already see them.
        loadCache();

        // persists the worklog cache when it changed and again on every flush interval
        vertx.setPeriodic(60 * 1000, timer -> {

            try {

                // Writes only when a manual run changed the cache since the previous tick.
                if (updated) {
                    updated = false;

                    // The cache is stored as {"items": worklogs}, encoded as JSON and compressed
                    // with CodecUtil; loadCache reverses this with CodecUtil.toBytes.
                    Bootstrap.vertx().fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + RUNBOOK_WORKLOG_DIR,
                            Buffer.buffer(CodecUtil.compress(new JsonObject().put("items", worklogs).encode().getBytes())));

                    dirty = true;

                }

                // The tick runs every 60 seconds, so 60 is taken off the remaining flush time on
                // each tick.
                cacheFlushTimer -= 60;

                // Even with no change, the file is rewritten once per configured flush period,
                // which also marks it dirty so it is replicated again.
                if (cacheFlushTimer <= 0) {

                    Bootstrap.vertx().fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + RUNBOOK_WORKLOG_DIR,
                            Buffer.buffer(CodecUtil.compress(new JsonObject().put("items", worklogs).encode().getBytes())));

                    dirty = true;

                    cacheFlushTimer = MotadataConfigUtil.getRunbookWorklogCacheFlushTimerSeconds();
                }

            } catch (Exception exception) {

                LOGGER.warn(exception);
            }
        });

        vertx.eventBus().localConsumer("runbook.worklog.query", message -> {

            try {

                // Expects "id" as the runbook id and, optionally, event.source, plus session-id
                // and ui.event.uuid, which address the reply.
                final JsonObject entity = (JsonObject) message.body();

                // A null, empty or id-less request gets no reply at all.
                if (entity != null && !entity.isEmpty() && entity.containsKey("id")) {

                    // With an event source, the reply's result is the single entry for that
                    // target, or an empty object when the runbook or source has no entry.
                    if (entity.containsKey(EVENT_SOURCE)) {

                        final Long id = entity.getLong("id");

                        final String eventSource = entity.getString(EVENT_SOURCE);

                        final JsonObject item = new JsonObject();

                        if (id != null && worklogs.containsKey(id)) {

                            final Map<String, JsonObject> objects = worklogs.get(id);

                            if (objects != null && eventSource != null && objects.containsKey(eventSource)) {

                                // Copies into a fresh object, so the published reply does not
                                // share the cached instance.
                                item.mergeIn(objects.get(eventSource));
                            }
                        }

                        EventBusConstants.publish(entity.getString("session-id"), "runbook.worklog.query", new JsonObject()
                                .put("event.type", "runbook.worklog.query")
                                .put("ui.event.uuid", entity.getString("ui.event.uuid"))
                                .put("result", item));

                    } else {

                        // Without an event source, every target's entry for the runbook is
                        // returned as an array.
                        final Long id = entity.getLong("id");

                        final JsonArray items = new JsonArray();

                        if (id != null && worklogs.containsKey(id)) {

                            // Each entry is copied and tagged with its map key as event.source; a
                            // runbook with no cached entries yields an empty array.
                            worklogs.get(id).forEach((key, value) -> items.add(new JsonObject().mergeIn(value).put(EVENT_SOURCE, key)));
                        }

                        EventBusConstants.publish(entity.getString("session-id"), "runbook.worklog.query", new JsonObject()
                                .put("event.type", "runbook.worklog.query")
                                .put("ui.event.uuid", entity.getString("ui.event.uuid"))
                                .put("result", items));
                    }
                }

            } catch (Exception exception) {

                LOGGER.warn(exception);
            }
        });

        vertx.eventBus().localConsumer("change.notification", message -> {

            try {

                final JsonObject entity = (JsonObject) message.body();

                // valueOf throws for a missing or unknown type; the catch below only logs it.
                final EventBusConstants.ChangeNotificationType changeNotificationType = EventBusConstants.ChangeNotificationType.valueOf(entity.getString("change.notification.type"));

                // Forwards the file only when it was written since the last forward; other
                // notification types are ignored here.
                if (changeNotificationType == EventBusConstants.ChangeNotificationType.UPDATE_CACHE && dirty) {
                    dirty = false;

                    // The raw file bytes, still compressed, go to the HA observers under this
                    // cache's name.
                    HAConstants.notifyObserver(new JsonObject().put("cache.name", RUNBOOK_WORKLOG_DIR).put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + RUNBOOK_WORKLOG_DIR)));

                }
            } catch (Exception exception) {

                LOGGER.warn(exception);
            }

        }).exceptionHandler(LOGGER::error);

        // One handler per runbook request event; offsets are persisted and events are handled as
        // blocking, as configured here.
        eventEngine = new EventEngine().setEventType("runbook").setPersistEventOffset(true).setBlockingEvent(true).setLogger(LOGGER).setEventHandler(event -> {

            try {

                final Long eventId = event.getLong("event.id");

                // Manual is true only for an explicit "yes", in any letter case.
                final boolean manual = event.containsKey(MANUAL_RUN) && event.getString(MANUAL_RUN).equalsIgnoreCase("yes");

                // A UI plugin test builds a temporary runbook with a fresh id from the event's
                // name and type. Any other event looks the runbook up by the event's id, and a
                // missing runbook leads to the abort reply below.
                final JsonObject runbook = event.containsKey("event") && event.getString("event").equalsIgnoreCase("ui.action.runbook.plugin.test") ? new JsonObject().put("runbook.plugin.name", event.getString("runbook.plugin.name")).put("id", CommonUtil.newId()).put("runbook.plugin.type", event.getString("runbook.plugin.type")) : RunbookPluginConfigStore.getStore().getItem(event.getLong("id"));

                if (runbook != null) {

                    if (CommonUtil.debugEnabled()) {

                        LOGGER.debug(String.format("request received to run runbook %s", runbook.getString("runbook.plugin.name")));
                    }

                    // Event fields override stored runbook fields, so per-request values such as
                    // entities, port or user.name take effect.
                    runbook.mergeIn(event);

                    JsonObject runbookContext = null;

                    // Runbook context keys are lifted to the top level. The context is also kept
                    // in runbookContext so it can be laid over each object's own context later.
                    if (runbook.containsKey("runbook.plugin.context")) {

                        runbook.mergeIn(runbook.getJsonObject("runbook.plugin.context"));

                        runbookContext = runbook.getJsonObject("runbook.plugin.context");

                        runbook.remove("runbook.plugin.context");
                    }

                    // Read after the merge, so an id in the event replaces the stored one. It keys
                    // the running count and worklogs and is sent as entity.id with every target.
                    final Long id = runbook.getLong("id");

                    JsonArray objects = null;

                    JsonArray eventSources = null;

                    // Proxy settings are added only when the runbook variables enable the proxy
                    // with "yes".
                    if (runbook.containsKey("runbook.plugin.variables") && runbook.getJsonObject("runbook.plugin.variables").containsKey("proxy.enabled") && runbook.getJsonObject("runbook.plugin.variables").getString("proxy.enabled").equalsIgnoreCase("yes")) {

                        runbook.mergeIn(new JsonObject().put("proxy", ProxyServerConfigStore.getStore().getItem()));
                    }

                    final Runbook.RunbookPluginType runbookPluginType = Runbook.RunbookPluginType.valueOfName(runbook.getString("runbook.plugin.type"));

                    // Marks the event as started on the current thread before any target is
                    // dispatched.
                    EventBusConstants.startEvent(eventId, Thread.currentThread().getName());

                    // For the ANSIBLE_PLAYBOOK type this handler routes nothing and sends nothing
                    // on replyTopic.
                    if (runbookPluginType != Runbook.RunbookPluginType.ANSIBLE_PLAYBOOK) {

                        // When "yes", route waits for each router response, and the per-target
                        // results are attached to the event as event.reply.contexts; otherwise
                        // route returns the request context at once.
                        boolean reply = event.containsKey(".reply") && event.getString(".reply").equalsIgnoreCase("yes");

                        if (runbook.getJsonArray("runbook.plugin.entities") != null && !runbook.getJsonArray("runbook.plugin.entities").isEmpty()) {

                            if (runbook.getString("runbook.plugin.entity.type").equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {

                                // Object entities are looked up directly by id, with no filter on
                                // object type.
                                objects = ObjectConfigStore.getStore().getItems(runbook.getJsonArray("runbook.plugin.entities"));

                            } else if (runbook.getString("runbook.plugin.entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {

                                // Group entities are expanded to the objects of those groups,
                                // keeping only object types allowed for this plugin type. A null
                                // type list lets every object through.
                                final JsonArray items = ObjectConfigStore.getStore().getItems(ObjectConfigStore.getStore().getItemsByGroups(runbook.getJsonArray("runbook.plugin.entities")));

                                if (items != null) {

                                    final JsonArray types = Runbook.getObjectTypesByRunbookPluginType(runbookPluginType);

                                    objects = new JsonArray();

                                    for (int index = 0; index < items.size(); index++) {

                                        if (types == null || types.contains(items.getJsonObject(index).getString("object.type"))) {

                                            objects.add(items.getJsonObject(index));
                                        }
                                    }
                                }
                            } else if (runbook.getString("runbook.plugin.entity.type").equalsIgnoreCase(EVENT_SOURCE)) {

                                // Event-source entities are plain addresses. Each becomes a
                                // minimal target whose object.target and object.ip both hold that
                                // address.
                                eventSources = new JsonArray();

                                for (final Object entity : runbook.getJsonArray("runbook.plugin.entities")) {

                                    eventSources.add(new JsonObject().put("object.target", entity).put("object.ip", entity));
                                }
                            }
                        }

                        if(runbook.containsKey("event.scheduler")){

                            // Scheduled runs record how many targets they will touch. For example,
                            // 3 objects give 3; no objects and 2 event sources give 2; neither
                            // gives 0.
                            runbook.put("runbook.plugin.objects", objects != null && !objects.isEmpty() ? objects.size() : eventSources != null ? eventSources.size() : 0);
                        }

                        final ArrayList<Future<JsonObject>> futures = new ArrayList<>();

                        // A scheduled run is refused while the stored running count is anything
                        // other than -1. That covers a previous run that has not finished all its
                        // targets.
                        if (runbook.containsKey("event.scheduler") && RunbookCacheStore.getStore().getItem(id).intValue() != - 1) {

                            event.put("status", "fail").put("error.code", "MD031").put("message", String.format("failed to run runbook %s, reason: already running", runbook.getString("runbook.plugin.name")));

                            LOGGER.warn(event.getString("message"));

                        } else if (objects != null && !objects.isEmpty()) {

                            // Stores the number of outstanding targets. complete lowers it by one
                            // per result and finishes the run at zero; for example, 3 objects
                            // start at 3 and the third result brings it to 0.
                            RunbookCacheStore.getStore().updateItem(id, objects.size());

                            if (manual) {

                                // A manual run over objects drops the runbook's previous worklog
                                // entries, so the cache shows only this run's targets, and marks
                                // the cache for the next flush.
                                updated = true;

                                worklogs.remove(id);
                            }

                            // Only scheduled or UI-started runs announce their state; complete
                            // announces "Not Running" under the same condition.
                            if (runbook.containsKey("event.scheduler") || runbook.containsKey("ui.event.uuid")) {

                                EventBusConstants.publish("runbook.state.change", new JsonObject().put("id", id).put("state", "Running"));
                            }

                            for (int index = 0; index < objects.size(); index++) {

                                // One promise per target; Future.join below waits for all of them
                                // before replying.
                                final Promise<JsonObject> future = Promise.promise();

                                futures.add(future.future());

                                final JsonObject object = objects.getJsonObject(index);

                                // The object context is flattened, then the runbook context is
                                // laid over it, so runbook-level values win. This happens only for
                                // objects that carry an object.context.
                                if (object.containsKey("object.context")) {

                                    object.mergeIn(object.getJsonObject("object.context"));

                                    if (runbookContext != null) {

                                        object.mergeIn(runbookContext);
                                    }

                                    object.remove("object.context");
                                }

                                if (runbookPluginType == Runbook.RunbookPluginType.PING) {

                                    boolean pingProbe = true;

                                    // Merge order is runbook first, then object, so object fields
                                    // such as id and object.ip replace runbook fields; user.name
                                    // falls back to "admin".
                                    final JsonObject availabilityProbe = new JsonObject().mergeIn(runbook).mergeIn(object).put("user.name", runbook.getString("user.name", "admin"));

                                    // The plugin engine request defaults to PING unless the event
                                    // names one. entity.id ties the result back to this runbook's
                                    // running count in complete.
                                    availabilityProbe.put("plugin.engine.request", CommonUtil.isNotNullOrEmpty(event.getString("plugin.engine.request")) ? event.getString("plugin.engine.request") : PluginEngineConstants.PluginEngineRequest.PING.getName()).put("metric.object", object.getLong("id")).put("event.type", "plugin.engine").put(".reply", "yes").put("event.id", CommonUtil.newEventId()).put("object.discovery.method", NMSConstants.DiscoveryMethod.REMOTE.name()).put("entity.id", id);

                                    // Agent-managed objects skip the direct ping check. They are
                                    // routed only when the agent is still known; otherwise the
                                    // target fails at once and goes through complete, so the
                                    // running count still drops.
                                    if (object.containsKey("object.agent")) {

                                        final JsonObject item = AgentConfigStore.getStore().getItem(object.getLong("object.agent"));

                                        pingProbe = false;

                                        if (item != null) {

                                            route(availabilityProbe, reply, manual).onComplete(result -> future.complete(result.result()));
                                        } else {

                                            future.complete(availabilityProbe.put("status", "fail").put("error.code", "MD031").put("message", String.format("failed to run runbook %s for monitor %s, reason: %s", runbook.getString("runbook.plugin.name"), object.getString("object.ip"), "agent not found")));

                                            complete(availabilityProbe, manual);
                                        }
                                    }

                                    if (pingProbe) {

                                        // Without an agent, the probe runs only for objects of the
                                        // PING type or with the ping check enabled.
                                        if ((object.containsKey("object.type") && object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.PING.getName())) || (object.containsKey("ping.check.status") && object.getString("ping.check.status").equalsIgnoreCase("yes"))) {

                                            route(availabilityProbe, reply, manual).onComplete(result -> future.complete(result.result()));
                                        } else {

                                            // The failure is also written to the outer event,
                                            // which replyTopic receives. The probe is completed
                                            // and passed to complete so the running count and
                                            // worklog stay consistent with the number of targets.
                                            event.put("status", "fail").put("error.code", "MD031").put("message", String.format("failed to run runbook %s for monitor %s, reason: %s", runbook.getString("runbook.plugin.name"), object.getString("object.ip"), "ping check is disabled"));

                                            future.complete(availabilityProbe.put("status", "fail").put("error.code", "MD031").put("message", String.format("failed to run runbook %s for monitor %s, reason: %s", runbook.getString("runbook.plugin.name"), object.getString("object.ip"), "ping check is disabled")));

                                            complete(availabilityProbe.put("status", "fail").put("error.code", "MD031").put("message", String.format("failed to run runbook %s for monitor %s, reason: %s", runbook.getString("runbook.plugin.name"), object.getString("object.ip"), "ping check is disabled")), manual);

                                            LOGGER.warn(event.getString("message"));

                                        }
                                    }
                                } else {

                                    // The runbook's port is copied onto the object because the
                                    // object is merged last and would otherwise replace it.
                                    if (runbook.containsKey("port")) {

                                        object.put("port", runbook.getInteger("port"));
                                    }

                                    final JsonObject context = new JsonObject().mergeIn(runbook).mergeIn(object).put("user.name", runbook.getString("user.name", "admin"));

                                    // Adds the object's metric or configuration settings and
                                    // credentials according to the runbook category.
                                    enrich(context, runbook);

                                    context.put("plugin.engine.request", PluginEngineConstants.PluginEngineRequest.RUNBOOK.getName()).put("event.type", "plugin.engine").put(".reply", "yes").put("event.id", CommonUtil.newEventId()).put("entity.id", id);

                                    // qualify can reject the target; it then completes the promise
                                    // and calls complete itself, so route must not run.
                                    if (qualify(context, runbook, future)) {

                                        route(context, reply, manual).onComplete(result -> future.complete(result.result()));
                                    }
                                }
                            }

                        } else if (eventSources != null && !eventSources.isEmpty()) {

                            // Unlike the object branch, manual runs over event sources do not
                            // clear earlier worklog entries.
                            RunbookCacheStore.getStore().updateItem(id, eventSources.size());

                            if (runbook.containsKey("event.scheduler") || runbook.containsKey("ui.event.uuid")) {

                                EventBusConstants.publish("runbook.state.change", new JsonObject().put("id", id).put("state", "Running"));
                            }

                            for (int index = 0; index < eventSources.size(); index++) {

                                final JsonObject source = eventSources.getJsonObject(index);

                                if (runbook.containsKey("port")) {

                                    source.put("port", runbook.getInteger("port"));
                                }

                                final JsonObject context = new JsonObject().mergeIn(runbook).mergeIn(source).put("user.name", runbook.getString("user.name", "admin"));

                                // Credentials come only from the runbook's own credential profile,
                                // since plain event sources have no metric or configuration item.
                                final JsonObject credential = runbook.containsKey("runbook.plugin.credential.profile") ? CredentialProfileConfigStore.getStore().getItem(runbook.getLong("runbook.plugin.credential.profile")) : null;

                                if (credential != null) {

                                    if (credential.containsKey("credential.profile.context")) {

                                        credential.mergeIn(credential.getJsonObject("credential.profile.context"));

                                        credential.remove("credential.profile.context");
                                    }

                                    // The credential's id is dropped so the context keeps its own
                                    // id.
                                    credential.remove("id");

                                    context.mergeIn(credential);
                                }

                                context.put("plugin.engine.request", PluginEngineConstants.PluginEngineRequest.RUNBOOK.getName()).put("event.type", "plugin.engine").put(".reply", "yes").put("event.id", CommonUtil.newEventId()).put("object.discovery.method", NMSConstants.DiscoveryMethod.REMOTE.name()).put("entity.id", id);

                                final Promise<JsonObject> future = Promise.promise();

                                futures.add(future.future());

                                route(context, reply, manual).onComplete(result -> future.complete(result.result()));
                            }
                        } else {

                            // With no qualifying target, no count is stored and no promise is
                            // created, so the join completes at once and the failed event is sent.
                            event.put("status", "fail").put("error.code", "MD031").put("message", String.format("failed to run runbook %s, reason: object(s) not qualified", runbook.getString("runbook.plugin.name")));

                            LOGGER.warn(event.getString("message"));

                        }

                        // Every per-target promise is completed with a value, never failed, so the
                        // join waits for all targets and the event is sent exactly once.
                        Future.join(futures).onComplete(result -> {

                            if (reply) {

                                // Results keep the order of the targets; an entry can be null
                                // where a router reply carried no body.
                                event.put("event.reply.contexts", new JsonArray(result.result().list()));
                            }

                            vertx.eventBus().send(replyTopic, event);
                        });
                    }
                } else {

                    LOGGER.warn(String.format("failed to run runbook %s, reason: %s", event.getLong("id"), String.format("Item %s not found", APIConstants.Entity.RUNBOOK_PLUGIN.getName())));

                    // A missing runbook is answered with status abort and error code MD022, and
                    // nothing is routed.
                    vertx.eventBus().send(replyTopic, event.put("status", "abort").put("message", String.format("Failed to execute runbook. Possible reason: %s", String.format("Item %s not found", APIConstants.Entity.RUNBOOK_PLUGIN.getName()))).put("error.code", "MD022"));
                }
            } catch (Exception exception) {

                LOGGER.error(exception);

                // After an unexpected error the event is sent as it stands, without a status set
                // here.
                vertx.eventBus().send(replyTopic, event);
            }
        });

        // The deploy promise is handed to the EventEngine, which completes it when the engine has
        // started.
        eventEngine.start(vertx, promise);
    }

    /**
     * Adds target-specific settings and credentials to the context according to the runbook
     * category. Monitoring-type categories add the metric item for the object's metric plugin;
     * CONFIG adds the object's configuration item. Item and credential fields then overwrite
     * context fields, except the removed id, timeout, and port when the runbook sets one.
     */
    private void enrich(final JsonObject context, final JsonObject runbook) {

        final Runbook.RunbookCategory runbookCategory = Runbook.RunbookCategory.valueOfName(runbook.getString("runbook.plugin.category"));

        JsonObject item = null;

        JsonObject credentialProfile = null;

        switch (runbookCategory) {

            case DIAGNOSTICS:
            case TROUBLESHOOTING:
            case INTEGRATION:
            case LOG_COLLECTION:
            case SYSTEM_MANAGEMENT:
            case PERFORMANCE_MONITORING:
            case STORAGE_PROFILE:
            case OTHER: {

                // metric.type, when present, chooses the metric plugin in place of object.type;
                // the metric item is found by object id and that plugin.
                item = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(context.getLong("id"), NMSConstants.getMetricPlugin(NMSConstants.Type.valueOfName(context.containsKey("metric.type") ? context.getString("metric.type") : context.getString("object.type")))));

                if (item != null && item.containsKey("metric.context")) {

                    item.mergeIn(item.getJsonObject("metric.context"));

                    item.remove("metric.context");
                }

                // A credential profile set on the runbook takes precedence over the one on the
                // metric item; with neither, no credentials are added.
                if (runbook.containsKey("runbook.plugin.credential.profile")) {

                    credentialProfile = CredentialProfileConfigStore.getStore().getItem(runbook.getLong("runbook.plugin.credential.profile"));
                } else {

                    credentialProfile = item != null ? CredentialProfileConfigStore.getStore().getItem(item.getLong("metric.credential.profile")) : null;
                }

                break;
            }

            case CONFIG: {

                item = ConfigurationConfigStore.getStore().getItem(ConfigurationConfigStore.getStore().getIdByObjectId(ObjectConfigStore.getStore().getObjectId(context.getLong("id"))));

                // An object without a configuration item gets nothing merged, and its credentials
                // stay null.
                if (item == null) {

                    break;
                }

                item.mergeIn(item.getJsonObject("config.context"));

                item.remove("config.context");

                // Keeps an existing timestamp, otherwise stamps the current time in seconds.
                item.put("event.timestamp", item.containsKey("event.timestamp") ? item.getLong("event.timestamp") : DateTimeUtil.currentSeconds());

                credentialProfile = CredentialProfileConfigStore.getStore().getItem(item.getLong("config.credential.profile"));

                // Marks the configuration request as running. route publishes "Not Running" on a
                // router reply, and qualify does so on a rejection.
                EventBusConstants.publish("config.request.state.change", new JsonObject().put("config.operation", ConfigConstants.ConfigOperation.RUNBOOK.getName()).put("id", item.getLong("id")).put("state", "Running"));

                break;
            }

            default:
                break;
        }

        if (item != null) {

            // Removing id keeps the object id in the context. timeout is dropped so the runbook or
            // object timeout drives route, and port is dropped only when the runbook sets one.
            item.remove("id");

            if (runbook.containsKey("port")) {

                item.remove("port");
            }

            item.remove("timeout");

            context.mergeIn(item);
        }

        if (credentialProfile != null) {

            // Credential context keys are lifted to the top level before merging, as with the
            // other contexts.
            if (credentialProfile.containsKey("credential.profile.context")) {

                credentialProfile.mergeIn(credentialProfile.getJsonObject("credential.profile.context"));

                credentialProfile.remove("credential.profile.context");
            }

            credentialProfile.remove("id");

            context.mergeIn(credentialProfile);
        }
    }

    /**
     * Sends one target's context to the "router" address and returns a future for its outcome.
     * With notify false, the future completes at once with the request context, while the router
     * reply is still handled later. With notify true, it completes with the router response, or
     * with the failed event on error. Each path ends by passing the result to complete.
     */
    private Future<JsonObject> route(final JsonObject event, final boolean notify, boolean manual) {

        final Promise<JsonObject> promise = Promise.promise();

        // The endpoint is appended to the target. For example, "host" with "/api/status" becomes
        // "host/api/status".
        if (event.getString("url.endpoint") != null) {

            event.put("object.target", event.getString("object.target") + event.getString("url.endpoint"));
        }

        // A timeout in seconds is copied to request.timeout. Without one, timeout is set to 60 and
        // request.timeout stays absent, so the router request falls back to five minutes.
        if (event.getValue("timeout") != null) {

            event.put("request.timeout", event.getLong("timeout"));
        } else {

            event.put("timeout", 60L);
        }

        if (CommonUtil.traceEnabled()) {

            LOGGER.trace(String.format("runbook context : %s", CommonUtil.removeSensitiveFields(event, true)));
        }

        // Records the queued plugin engine event before dispatch, with user.name defaulting to
        // "admin".
        vertx.eventBus().send("event.add", new JsonObject().put("event.context", event).put("event.id", event.getLong("event.id")).put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin").put("event.state", "queued").put("event.type", "plugin.engine"));

        if (CommonUtil.debugEnabled()) {

            LOGGER.debug(String.format("runbook %s executing on object %s", event.getString("runbook.plugin.name"), event.getString("object.name")));
        }

        if (!notify) {

            promise.complete(event);
        }

        // The send timeout comes from request.timeout in seconds, e.g. 30 gives 30000 ms. A
        // missing or non-positive value gives 300000 ms.
        vertx.eventBus().request("router", event, event.containsKey("request.timeout") && event.getLong("request.timeout") > 0 ? DELIVERY_OPTIONS.setSendTimeout(TimeUnit.SECONDS.toMillis(event.getLong("request.timeout"))) : DELIVERY_OPTIONS.setSendTimeout(5 * 60 * 1000), reply -> {

            try {

                if (reply.succeeded()) {

                    final JsonObject response = (JsonObject) reply.result().body();

                    if (CommonUtil.traceEnabled()) {

                        LOGGER.trace(String.format("runbook result : %s", response != null ? (CommonUtil.removeSensitiveFields(response, true)) : null));
                    }

                    // A router reply for a CONFIG runbook marks the object's configuration request
                    // as no longer running.
                    if(event.containsKey("runbook.plugin.category") && event.getString("runbook.plugin.category").equalsIgnoreCase(Runbook.RunbookCategory.CONFIG.getName())){

                        EventBusConstants.publish("config.request.state.change", new JsonObject().put("config.operation", ConfigConstants.ConfigOperation.RUNBOOK.getName()).put("id", ConfigurationConfigStore.getStore().getIdByObjectId(ObjectConfigStore.getStore().getObjectId(event.getLong("id")))).put("state", "Not Running"));
                    }

                    // complete runs before the promise completes, so the running count and worklog
                    // are already updated when the join sees this result.
                    complete(response, manual);

                    if (notify) {

                        if (reply.succeeded()) {

                            // A response whose status is anything but "succeed" gets its error
                            // code and message filled in through ErrorMessageConstants.
                            if (response != null && response.getString("status") != null && !response.getString("status").equalsIgnoreCase("succeed")) {

                                ErrorMessageConstants.extractErrorCode(response, "Failed to execute runbook. Possible reason: %s", null, null, null);
                            }

                            promise.complete(response);

                        } else {

                            ErrorMessageConstants.extractErrorCode(event.put("errors", new JsonArray(new ArrayList<>(1)).add(reply.cause())), "Failed to execute runbook. Possible reason: %s", null, null, null);

                            promise.complete(event);
                        }
                    }
                } else {

                    // A failed request, such as a timeout or no handler, marks the event as failed
                    // with MD031 and the cause's message.
                    LOGGER.warn(reply.cause().getMessage());

                    event.put("status", "fail").put("error.code", "MD031").put("message", reply.cause().getMessage());

                    // With notify false, the promise already completed before the request, so it
                    // is completed only when still pending.
                    if (!promise.future().isComplete()) {

                        promise.complete(event);
                    }

                    complete(event, manual);
                }
            } catch (Exception exception) {

                LOGGER.error(exception);

                // An exception while handling the reply becomes a failed result whose message is
                // the formatted stack trace.
                event.put("status", "fail").put("error.code", "MD031").put("message", CommonUtil.formatStackTrace(exception.getStackTrace()));

                if (!promise.future().isComplete()) {

                    promise.complete(event);
                }

                complete(event, manual);
            }
        });

        return promise.future();
    }

    /**
     * Finishes one target result. It lowers the runbook's running count, and when the count
     * reaches zero or below it ends the run; the result then becomes a worklog entry unless it
     * came from a plugin test.
     */
    private void complete(final JsonObject event, final boolean manual) {

        // Results without entity.id, or null or empty results, change neither the count nor the
        // worklog.
        if (event != null && !event.isEmpty() && event.containsKey("entity.id")) {

            final Long entityId = event.getLong("entity.id", 0L);

            // For example, a stored count of 3 becomes 2; the third result brings it to 0, and the
            // run ends.
            final int count = RunbookCacheStore.getStore().getItem(entityId) - 1;

            RunbookCacheStore.getStore().updateItem(event.getLong("entity.id"), count);

            if (count <= 0) {

                // Only scheduled or UI-started runs announce "Not Running", matching the "Running"
                // announcement at start.
                if (event.containsKey("event.scheduler") || event.containsKey("ui.event.uuid")) {

                    EventBusConstants.publish("runbook.state.change", new JsonObject().put("id", event.getLong("entity.id")).put("state", "Not Running"));

                    if (event.containsKey("event.scheduler")) {

                        // The scheduler is told once, with the event of the last result that ended
                        // the run.
                        vertx.eventBus().send("scheduler.complete", event);
                    }
                }

                RunbookCacheStore.getStore().complete(event.getLong("entity.id"));

                if (manual) {

                    // Saves the last execution time, from the event's timestamp or now, and
                    // refreshes the in-memory store only after the update succeeds.
                    Bootstrap.configDBService().update("runbook.plugin", new JsonObject().put("field", "id").put("value", entityId), new JsonObject().put("runbook.plugin.last.execution.time", event.getLong("event.timestamp", DateTimeUtil.currentSeconds())), event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", result -> {

                        if (result.succeeded()) {

                            RunbookPluginConfigStore.getStore().updateItem(entityId);

                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace(String.format("updated runbook plugin : %s", entityId));
                            }
                        } else {

                            LOGGER.warn(String.format("failed to update runbook plugin : %s ", entityId));
                        }
                    });
                }
            }

            // Plugin tests started from the UI produce no worklog, UI push, email or datastore
            // row.
            if (!event.containsKey("event") || !event.getString("event").equalsIgnoreCase("ui.action.runbook.plugin.test")) {

                builder.setLength(0);

                // An array or object result is rendered as pretty JSON; any other value is
                // rendered as its string form.
                if (event.containsKey("result") && event.getValue("result") != null) {

                    if (event.getValue("result") instanceof JsonArray) {

                        builder.append(event.getJsonArray("result").encodePrettily());

                    } else if (event.getValue("result") instanceof JsonObject) {

                        builder.append(event.getJsonObject("result").encodePrettily());
                    } else {

                        builder.append(event.getString("result"));
                    }
                }

                // The result text is capped at 1,000,000 characters; the error text below has the
                // same cap.
                if (builder.length() > 1000000) {

                    builder.setLength(1000000);
                }

                String error = "";

                // Any status other than "succeed", including a missing one, is stored as fail. The
                // error becomes JSON from error.code, default MD031, and message, with a generic
                // default.
                if (!event.getString("status", "").equalsIgnoreCase("succeed")) {

                    event.put("status", "fail");

                    error = new JsonObject().put("error.code", event.getString("error.code", "MD031")).put("message", event.getString("message", String.format("Runbook Plugin failed, Possible reason: %s", "Unknown"))).encodePrettily();

                } else {

                    // On success, an "error" field is kept as given, otherwise the error is empty.
                    error = event.getString("error", "");
                }

                if (error.length() > 1000000) {

                    error = error.substring(0, 1000000);
                }

                final JsonObject worklog = new JsonObject().put("runbook.worklog.status", event.getValue("status", "fail")).put("runbook.worklog.result", builder.toString()).put("runbook.worklog.id", entityId).put("event.timestamp", event.containsKey("event.timestamp") ? (event.getLong("event.timestamp") * 1000) : DateTimeUtil.currentMilliSeconds()).put("user.name", event.getString("user.name", "admin")).put("runbook.worklog.error", error).put(EVENT_SOURCE, event.containsKey("object.ip") ? event.getString("object.ip") : "127.0.0.1").put("object.id", event.containsKey("id") ? event.getLong("id") : 0L).put("instance", event.getString("instance", ""));

                if (manual) {

                    updated = true;

                    // Entries are kept per runbook and source and merged, so a later result for
                    // the same target overwrites the earlier fields.
                    worklogs.computeIfAbsent(entityId, ignored -> new HashMap<>()).computeIfAbsent(worklog.getString(EVENT_SOURCE), ignored -> new JsonObject()).mergeIn(worklog);
                }

                if (event.containsKey("ui.event.uuid")) {

                    // A UI-started run gets each target's entry pushed to its session as it
                    // finishes.
                    EventBusConstants.publish(event.getString("session-id"), "runbook.worklog.query", new JsonObject().put("event.type", "runbook.worklog.query").put("ui.event.uuid", event.getString("ui.event.uuid")).put("result", worklog));
                }

                if (event.containsKey("runbook.plugin.notification.email.recipients")) {

                    // The output is written to a text file under uploads, named runbook name,
                    // target ip and current seconds, so it can be attached to the email.
                    final String fileName = event.getString("runbook.plugin.name", "") + "-" + event.getString("object.ip") + "-" + DateTimeUtil.currentSeconds() + ".txt";

                    vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName, Buffer.buffer(builder.toString()));

                    // The email is built from the inline template, filled with runbook name,
                    // timestamp, policy name and severity. The temporary file is deleted once the
                    // request returns, whatever its outcome.
                    Bootstrap.vertx().eventBus().request("email.notification", new JsonObject().put("email.notification.attachment.disposition.type", "inline").put("email.notification.attachment.type", "image/png").put("email.notification.attachments", new JsonArray().add("information.png").add(fileName).addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))

                            .put("email.notification.subject", event.getString("runbook.plugin.notification.email.subject", "Executed Runbook")).put("email.notification.recipients", event.getJsonArray("runbook.plugin.notification.email.recipients")).put("email.notification.content", Buffer.buffer(new StringSubstitutor(new JsonObject().put("runbook.plugin.name", event.getString("runbook.plugin.name", "")).put("timestamp", DateTimeUtil.timestamp(event.getLong("event.timestamp") * 1000)).put("policy.name", event.getString("policy.name", "")).put("severity", event.getString("severity", "").toLowerCase()).getMap()).replace("<!doctype html> <html> <head> <meta charset=\"utf-8\"> <title>Executed – Runbook</title> <style type=\"text/css\">@media screen and (max-width:599px){.mobile-block{display:block}.mobile-100p{width:100%;height:auto}.mobile-hide{display:none}.mobile-space{padding-top:8px!important;padding-bottom:8px!important}.space16{height:16px}.side-spacing{padding-left:16px!important;padding-right:16px!important}.message-width{width:65%}}.major{color:#f58518}.critical{color:#f04e3e}.clear{color:#89c540}.down{color:#ed7c70}.warning{color:#f5bc18}.major.border{border-color:#f58518!important}.critical.border{border-color:#f04e3e!important}.clear.border{border-color:#89c540!important}.down.border{border-color:#ed7c70!important}.warning.border{border-color:#f5bc18!important}</style> </head> <body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"> <table width=\"100%\" bgcolor=\"#F3F6F8\"  border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\" border-collapse: collapse; font-family: Arial, Helvetica, sans-serif; background:#F3F6F8;\"> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"40\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" width=\"650\" valign=\"top\" align=\"center\"> <a href=\"https://www.acmesoft.example/\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px; height:25px;\" src=\"cid:${logo}\" alt=\"acmesoft\"/></a> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" valign=\"top\" align=\"center\"> <table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"  bgcolor=\"#ffffff\" style=\" padding:0 24px; border-top: 4px solid #009DDC; background:#fff;\"> <tbody> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><img width=\"36\" height=\"36\" style=\"width:36px; height:36px;\" src=\"cid:information.png\" alt=\"clear\"/></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"10\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0; text-align: center;\"> <h1 style=\"font-size: 16px; color:#364658;  font-family: Arial, Helvetica, sans-serif; margin:0; padding:0 0 5px;\">Executed – Runbook</h1> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr style=\"margin:0; padding:0;\" valign=\"top\"> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Runbook</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${runbook.plugin.name}</p> </td> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Triggred Policy</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${policy.name}</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\" valign=\"top\"> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Severity</p> <p class=\"${severity}\" style=\"font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${severity}</p> </td> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Executed At</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${timestamp}</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td colspan=\"3\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Message</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">Kindly find the output of the executed runbook attached with this email.</p> </td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td colspan=\"3\" style=\"margin:0; padding:0;\"> <p style=\"color:#364658; font-size:10px; line-height:14px; text-align:center; margin:0; padding:0 0 5px;\"><strong>Disclaimer:</strong> This is an automated message generated by Acmesoft.Please do not reply to this email.<br/> For any queries, reach out to your System Admin</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr> </tbody> </table> </td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr> <tr align=\"center\"; style=\"margin:0; padding:0; text-align: center;\"><td style=\"margin:0; padding:0;\"><p style=\"font-size:10px; margin:0; padding:0; color:#7B8FA5;\">For more details, visit  <a style=\"color:#009DDC; text-decoration: none; text-align:center;\" href=\"https://www.acmesoft.example/\" target=\"_blank\">www.acmesoft.example</a></p></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr align=\"center\" style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\" border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr> <td><a href=\"https://www.facebook.com/acmesoft\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:fb.png\" alt=\"Facebook\"></a></td> <td><a href=\"https://twitter.com/acmesoft\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:twitter.png\" alt=\"Twitter\"></a></td> <td><a href=\"https://www.linkedin.com/company/acmesoft/\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"></a></td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr> </table> </body> </html> "))), DELIVERY_OPTIONS, reply -> vertx.fileSystem().deleteBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName));
                }

                // The datastore row replaces object.id with the object id from ObjectConfigStore
                // and puts event.timestamp back in seconds. Policy id defaults to 0.
                DatastoreConstants.write(worklog.put("runbook.worklog.type", PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.ordinal()).put("object.id", event.containsKey("id") ? ObjectConfigStore.getStore().getObjectId(event.getLong("id")) : 0).put("policy.id", event.containsKey("policy.id") ? event.getLong("policy.id") : 0L).put("plugin.id", DatastoreConstants.PluginId.RUNBOOK_WORKLOG.getName()).put("datastore.type", DatastoreConstants.DatastoreType.RUNBOOK_WORKLOG.ordinal()).put("event.timestamp", event.containsKey("event.timestamp") ? event.getLong("event.timestamp") : DateTimeUtil.currentSeconds()), VisualizationConstants.VisualizationDataSource.RUNBOOK_WORKLOG.getName(), mappers, builder);

            }
        }
    }

    /**
     * Checks whether a target may run. A CONFIG runbook needs configuration management set to
     * "yes" on the object. Otherwise the request is marked as not running, the promise completes
     * with MD084, and complete is called, so the caller must only route when this returns true.
     * Every other category passes.
     */
    private boolean qualify(JsonObject context, JsonObject runbook, Promise<JsonObject> promise) {

        switch (Runbook.RunbookCategory.valueOfName(runbook.getString("runbook.plugin.category"))) {

            case CONFIG: {

                if (context.getString("config.management.status", "").equalsIgnoreCase("yes")) {

                    return true;
                }

                EventBusConstants.publish("config.request.state.change", new JsonObject().put("config.operation", ConfigConstants.ConfigOperation.RUNBOOK.getName()).put("id", ConfigurationConfigStore.getStore().getIdByObjectId(ObjectConfigStore.getStore().getObjectId(context.getLong("id")))).put("state", "Not Running"));

                // The promise gets a failure body listing the error, so the join result shows why
                // this target was skipped.
                promise.complete(new JsonObject().put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD084").put("message", "Either Monitor is disabled or down"))));

                // The manual flag is read from the context, which carries manual.run through the
                // merged event, so the count and worklog are handled as for a routed result.
                complete(context.put("status", "fail").put("error", new JsonObject().put("error.code", "MD084").put("message", String.format("Runbook Plugin failed, Possible reason: %s", "Either Monitor is disabled or down")).encodePrettily()), context.containsKey(MANUAL_RUN) && context.getString(MANUAL_RUN).equalsIgnoreCase("yes"));

                return false;
            }

            default: {

                return true;
            }
        }
    }

    @Override
    public void stop(Promise<Void> promise) throws Exception {

        // Stopping is left to the EventEngine, which completes the promise.
        eventEngine.stop(vertx, promise);
    }

    /**
     * Rebuilds worklogs from the cache file. A missing file is created empty and an empty file is
     * skipped. Errors are only logged, which can leave the cache partly filled.
     */
    private void loadCache() {

        try {

            final File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + RUNBOOK_WORKLOG_DIR);

            if (file.exists()) {

                final Buffer buffer = Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath());

                if (buffer != null && buffer.getBytes().length > 0) {

                    // The file is decompressed with CodecUtil.toBytes. Its string runbook ids are
                    // turned back into Long keys, and each stored entry is merged into a fresh
                    // JsonObject per source.
                    final Map<String, Object> context = new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))).getMap();

                    ((Map<String, Map<String, Object>>) context.get("items")).forEach((key, value) -> value.forEach((objectIp, result) -> worklogs.computeIfAbsent(CommonUtil.getLong(key), ignored -> new HashMap<>()).computeIfAbsent(objectIp, ignored -> new JsonObject()).mergeIn(JsonObject.mapFrom(result))));

                    if (CommonUtil.traceEnabled()) {

                        LOGGER.trace(String.format("results: %s", worklogs));
                    }
                }
            } else {

                Bootstrap.vertx().fileSystem().createFileBlocking(file.getPath());
            }

        } catch (Exception exception) {

            LOGGER.warn(exception);
        }
    }
}
