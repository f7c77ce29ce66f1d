/*
 * Evaluates incoming metric poll results against availability and static threshold policies and
 * raises, clears, correlates and unprovisions on the resulting alerts. On start it requests the
 * metric column mapper, loads the qualifying unarchived policies and indexes them into per-object,
 * per-group and per-tag maps keyed by "policy type``||``metric", with each id list sorted newest
 * first. The EventEngine hands each event to inspect, which evaluates conditions into severity
 * contexts grouped by metric and type; updateContext then counts trigger occurrences and passes
 * the context to PolicyEngineConstants.processPolicyFlap or to availability correlation. A
 * periodic timer counts down the auto-clear, re-notification and unprovision fields in
 * policyTimerContexts, and change notifications keep policies, indexes, suppression and runtime
 * state in line with the configuration. All of this state lives in plain HashMaps that every
 * handler below shares.
 */
package com.ixnemex.policy;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectManagerCacheStore;
import com.ixnemex.store.TagCacheStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The three policiesBy* indexes are rebuilt wholesale by assign() whenever policies or column
 * mappers change. Only a policy delete patches them in place, by removing the id from each list.
 */
@SuppressWarnings({"rawtypes", "unchecked", "Duplicates"})
public class MetricPolicyInspector extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(MetricPolicyInspector.class, "policy", "Metric Policy Inspector");

    // The send timeout of 400000 ms (400 s) applies to the availability.correlation and
    // dependency.query requests. A request that gets no reply in that time fails, and its callback
    // only logs the cause.
    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(400000L);

    // Sets both the timer period and the amount subtracted from every auto-clear, re-notification
    // and unprovision countdown on each tick. Those countdowns therefore run in seconds.
    private static final int INTERVAL_SECONDS = MotadataConfigUtil.getPolicyCleanupTimerSeconds();

    // This is read once when the class loads. runAvailabilityCorrelation correlates when this flag
    // or dev mode is on.
    private static final boolean CORRELATION_ENABLED = MotadataConfigUtil.correlationEnabled();

    // This is the delay before the deferred reassignment that ADD_METRIC requests. Each enabled
    // tick subtracts a fixed 10 from the countdown, so a value of 60 fires the reassignment on the
    // sixth tick whatever INTERVAL_SECONDS is.
    private static final int SETUP_TIMER_SECONDS = MotadataConfigUtil.getPolicySetupTimerSeconds();

    // Maps policy id to its policy JSON. It holds only availability and static policies that are
    // not archived, and tag policies carry tag ids in place of tag names.
    private final Map<Long, JsonObject> policies = new HashMap<>();

    /**
     * stores the policy timer runtime context
     */
    private final Map<String, JsonObject> policyTimerContexts = new HashMap<>();

    /**
     * stores the policy trigger occurrences and trigger duration
     */

    private final Map<String, JsonObject> policyTriggerContexts = new HashMap<>();

    // Maps entity id to the policy ids suppressed on it. A set is created on first suppression and
    // dropped once it empties, so containsKey means at least one suppression exists.
    private final Map<Long, Set<Long>> suppressedPolicies = new HashMap<>();

    /**
     * stores the triggered alerts per object-metric
     */
    private final Map<String, JsonObject> triggeredPolicies = new HashMap<>();

    // Maps object id to metric key ("policy type``||``metric") to policy ids, newest first. It
    // also takes policies with no explicit entities, which are expanded to all objects of the
    // matching plugins.
    private final Map<Long, Map<String, List<Long>>> policiesByObject = new HashMap<>();

    // Has the same shape as policiesByObject, but is keyed by group id for policies whose
    // entity.type is the group entity.
    private final Map<Long, Map<String, List<Long>>> policiesByGroup = new HashMap<>();

    // Has the same shape again, keyed by tag id. It works because tag names are converted to ids
    // when policies load.
    private final Map<Long, Map<String, List<Long>>> policiesByTag = new HashMap<>();

    /**
     * stores the column mapper per metric column as key
     */
    private final JsonObject columns = new JsonObject();

    // Only policies of these two types are ever loaded. Every other type in the config store is
    // ignored by start and by ADD_POLICY/UPDATE_POLICY.
    private final Set<String> qualifiedPolicyTypes = Set.of(PolicyEngineConstants.PolicyType.AVAILABILITY.getName(), PolicyEngineConstants.PolicyType.STATIC.getName());

    // Created last in start and stopped in stop. It delivers each incoming event to inspect.
    private EventEngine eventEngine;

    // This builder is passed to the PolicyEngineConstants calls made outside the correlation
    // reply. Inside that reply a local builder is passed instead.
    private final StringBuilder builder = new StringBuilder(0);

    // Set by ADD_METRIC and cleared after the timer has run the deferred assign().
    private boolean policyTimerEnabled = false;

    // Starts empty in start and is handed to every PolicyEngineConstants call. Nothing in this
    // class adds to it.
    private Set<String> mappers;

    // Wiring order matters. The column mapper request loads policies asynchronously, then
    // consumers and the timer are registered, and the EventEngine starts last with the deploy
    // promise. Events can therefore reach inspect before the mapper reply has filled the indexes.
    @Override
    public void start(Promise<Void> promise) throws Exception {

        this.mappers = new HashSet<>();

        /**
         * get metric column mappers and load the qualified policies
         */

        this.vertx.eventBus()
                .request("metric.column.mapper.query", "", reply -> {

                    // Loads the column-to-mapper entries (plugin ids, data categories, instance)
                    // before any policy is loaded. assign() needs them to expand static policies
                    // that have no explicit entities into the objects of the mapped plugins.
                    this.columns.mergeIn(((JsonObject) reply.result().body()).getJsonObject("metric-columns"));

                    final JsonArray items = MetricPolicyConfigStore.getStore().getItems();

                    try {
                        for (int index = 0; index < items.size(); index++) {

                            final JsonObject policy = items.getJsonObject(index);

                            // A policy qualifies only when its type is availability or static and
                            // "policy.archived" is absent or "no", compared case-insensitively.
                            // Every other policy is skipped.
                            if (this.qualifiedPolicyTypes.contains(policy.getString("policy.type")) && (!policy.containsKey("policy.archived") || policy.getString("policy.archived").equalsIgnoreCase("no"))) {

                                /**
                                 * convert tag names to tag ids
                                 */

                                final JsonObject policyContext = policy.getJsonObject("policy.context");

                                // For tag-scoped policies the entity list holds tag names. They
                                // are replaced with tag ids so they match the keys assign() writes
                                // into policiesByTag.
                                if (policyContext.containsKey("entity.type") && policyContext.getString("entity.type").equalsIgnoreCase("tag")) {

                                    policy.put("policy.context", policyContext.put("entities", TagConfigStore.getStore().getIdsByItems(policyContext.getJsonArray("entities"))));
                                }

                                // Keyed by id, so a repeated id in the store leaves the last copy.
                                this.policies.put(policy.getLong("id"), policy);
                            }
                        }

                        // Indexes are built once, after every qualifying policy is in the map. Any
                        // exception in the loop skips this call and leaves the indexes empty.
                        this.assign();
                    } catch (Exception exception) {

                        LOGGER.error(exception);
                    }
                });

        /**
         * set consumer for updating column mapper
         */

        this.vertx.eventBus()
                .localConsumer("column.mapper.update", handler -> {

                    // Mapper updates from other components flow through updateColumnMapper, which
                    // acts only on UPDATE_METRIC_COLUMN and may trigger a reassignment.
                    this.updateColumnMapper(((JsonObject) handler.body()));
                });

        /**
         * A triggered policy may have some action(s) which can be assigned to a timer such as delete instance / object action which have a configurable amount of timing
         * for checking the validity of timing of these actions and to take actions accordingly a timer is setup
         */

        final AtomicInteger setupTimer = new AtomicInteger(SETUP_TIMER_SECONDS);

        // The period is INTERVAL_SECONDS * 1000 ms. Every runtime countdown below loses
        // INTERVAL_SECONDS per tick.
        this.vertx.setPeriodic(INTERVAL_SECONDS * 1000L, handler -> {

            /*
             * Counts down the auto clear, re-notification and unprovision timers of the triggered policies
             * and unprovisions the object / metric instance once its unprovision timer has expired
             */

            try {

                // Deferred reassignment after ADD_METRIC. Further ADD_METRIC messages while the
                // countdown runs do not reset it, so a burst of new metrics leads to a single
                // assign() call. For example, with 30 the countdown goes 20, 10, 0, and assign
                // runs on the third tick before the counter is reset to 30.
                if (this.policyTimerEnabled) {

                    setupTimer.set(setupTimer.get() - 10);

                    if (setupTimer.get() <= 0) {

                        this.assign();

                        this.policyTimerEnabled = false;

                        setupTimer.set(SETUP_TIMER_SECONDS);
                    }
                }

                // Each entry is keyed by the same policy key as triggeredPolicies
                // ("entity``||``type``||``metric[``||``instance]"). Its optional countdown fields
                // are handled independently.
                this.policyTimerContexts.forEach((key, value) -> {

                    // Auto clear: the countdown drops by INTERVAL_SECONDS each tick, and once it
                    // reaches zero or below a CLEAR context with value "Auto Clear" is flapped,
                    // with the auto-clear flag set to true. For example, 300 with a 30 s interval
                    // clears on the tenth tick.
                    if (value.containsKey("policy.auto.clear.timer.seconds")) {

                        value.put("policy.auto.clear.timer.seconds", value.getInteger("policy.auto.clear.timer.seconds") - INTERVAL_SECONDS);

                        if (value.getInteger("policy.auto.clear.timer.seconds") <= 0) {

                            /**
                             * trigger the policy clear for the entity metric instance
                             */

                            PolicyEngineConstants.processPolicyFlap(value.put("event.timestamp", DateTimeUtil.currentSeconds()).put("severity", GlobalConstants.Severity.CLEAR.name()).put("value", "Auto Clear"), this.policies.get(value.getLong("id")), true, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, this.builder);
                        }
                    }

                    /**
                     * re-notification
                     */

                    if (value.containsKey("policy.actions") && !value.getJsonObject("policy.actions").isEmpty() && value.getJsonObject("policy.actions").containsKey(PolicyEngineConstants.PolicyTriggerActionType.RENOTIFICATION.getName()) && !value.getJsonObject("policy.actions").getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RENOTIFICATION.getName()).isEmpty()) {

                        // Re-notification settings hold one object per severity, and each carries
                        // its own "timer.seconds" countdown.
                        final JsonObject context = value.getJsonObject("policy.actions").getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RENOTIFICATION.getName());

                        // Only severities present in the settings are decremented. This loop does
                        // nothing else when a value reaches zero, and values may go below zero.
                        for (GlobalConstants.Severity severity : GlobalConstants.Severity.values()) {

                            if (context.containsKey(severity.name())) {

                                context.getJsonObject(severity.name()).put("timer.seconds", context.getJsonObject(severity.name()).getInteger("timer.seconds") - INTERVAL_SECONDS);
                            }
                        }
                    }

                    // Unprovision countdown. The unprovision request is sent only once the
                    // countdown has reached zero or below and the alert for the same key is still
                    // in triggeredPolicies.
                    if (value.containsKey("policy.unprovision.object.timer.seconds")) {

                        value.put("policy.unprovision.object.timer.seconds", value.getInteger("policy.unprovision.object.timer.seconds") - INTERVAL_SECONDS);

                        if (value.getInteger("policy.unprovision.object.timer.seconds") <= 0 && this.triggeredPolicies.get(key) != null) {

                            final JsonObject context = this.triggeredPolicies.get(key);

                            // A "~" in the key comes from an instance metric name. In that case
                            // only that metric instance is unprovisioned; otherwise the whole
                            // object is.
                            if (key.contains("~")) {

                                LOGGER.info(String.format("unprovisioning instance %s of monitor %s", context.getString("instance"), context.getString("object.name")));

                                // The request names the metric by the triggered context's
                                // "metric.id" and carries the instance value as a one-element
                                // list.
                                Bootstrap.vertx().eventBus().send("metric.instance.unprovision", new JsonObject()
                                        .put("id", context.getLong("metric.id"))
                                        .put("metric.instances", new JsonArray().add(context.getString("instance")))
                                );
                            } else {
                                LOGGER.info(String.format("unprovisioning monitor %s", context.getString("object.name")));

                                // The first key segment is the object id. Its config item is sent
                                // with a local address and the admin user name set as the
                                // requester fields.
                                Bootstrap.vertx().eventBus().send("object.unprovision", ObjectConfigStore.getStore().getItem(CommonUtil.getLong(key.split("``\\|\\|``")[0])).put("remote.address", "127.0.0.1").put("user.name", "admin"));
                            }
                        }
                    }
                });
            } catch (Exception exception) {

                LOGGER.error(exception);
            }
        });

        /*
         *
         * Manual clear for Trigger Policies for an entity & metric (instance)
         *
         */

        this.vertx.eventBus()
                .localConsumer("policy.clear", handler -> {

                    try {
                        // The message must carry "policy.id", "entity.id" and "metric", plus
                        // "instance" for an instance alert.
                        final JsonObject context = (JsonObject) handler.body();

                        if (CommonUtil.traceEnabled())
                            LOGGER.trace(String.format("policy clear request received : %s ", context.encode()));

                        // Nothing happens unless the policy is currently loaded. Archived and
                        // deleted policies cannot be cleared here.
                        if (handler.body() != null && !context.isEmpty() && this.policies.containsKey(context.getLong("policy.id"))) {

                            // Rebuilds the key exactly as updateContext does. For example, entity
                            // 42, a static policy and metric "system.cpu" give "42``||``<static
                            // type>``||``system.cpu", with "``||``eth0" appended when an instance
                            // is given. Any mismatch, such as a different instance spelling, finds
                            // no triggered entry and clears nothing.
                            final String key = context.containsKey("instance") ? context.getLong("entity.id") + "``||``" + this.policies.get(context.getLong("policy.id")).getString("policy.type") + "``||``" + context.getString("metric") + "``||``" + context.getValue("instance") : context.getLong("entity.id") + "``||``" + this.policies.get(context.getLong("policy.id")).getString("policy.type") + "``||``" + context.getString("metric");

                            if (this.triggeredPolicies.containsKey(key)) {

                                // A fresh object holding the triggered fields is flapped with
                                // CLEAR and "Manual Clear", and the auto-clear flag is false,
                                // unlike the timer path above.
                                PolicyEngineConstants.processPolicyFlap(new JsonObject().mergeIn(this.triggeredPolicies.get(key)).put("event.timestamp", DateTimeUtil.currentSeconds()).put("severity", GlobalConstants.Severity.CLEAR.name()).put("value", "Manual Clear"), this.policies.get(context.getLong("policy.id")), false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, this.builder);
                            }
                        }
                    } catch (Exception exception) {

                        LOGGER.error(exception);
                    }
                });

        this.vertx.eventBus()
                .localConsumer("metric.policy.suppress", handler -> {

                    try {

                        final JsonObject context = (JsonObject) handler.body();

                        // Replies true only when the entity has a suppression set that contains
                        // the policy id. Any missing key or null body gives false.
                        handler.reply(handler.body() != null && this.suppressedPolicies.containsKey(context.getLong("entity.id")) && this.suppressedPolicies.get(context.getLong("entity.id")).contains(context.getLong("policy.id")));
                    } catch (Exception exception) {

                        LOGGER.error(exception);
                    }
                });

        /*
         *
         * Change notifications keep the policies, their assignments and the runtime contexts in sync with the configuration
         *
         */

        this.vertx.eventBus()
                .localConsumer("change.notification", handler -> {

                    try {

                        final JsonObject context = (JsonObject) handler.body();

                        // valueOf throws for a type name it does not know. The exception is caught
                        // and logged below, and known types without a case fall through the switch
                        // with no effect.
                        switch (EventBusConstants.ChangeNotificationType.valueOf(context.getString("change.notification.type"))) {

                            case ADD_POLICY:
                            case UPDATE_POLICY: {

                                // The policy is read fresh from the config store. If it no longer
                                // exists or is not a qualifying type, this branch changes nothing.
                                final JsonObject policy = MetricPolicyConfigStore.getStore().getItem(context.getLong("id"));

                                if (policy != null && this.qualifiedPolicyTypes.contains(policy.getString("policy.type"))) {

                                    final JsonObject policyContext = policy.getJsonObject("policy.context");

                                    // Uses the same tag-name-to-id conversion as in start, so
                                    // policiesByTag lookups keep working after an edit.
                                    if (policyContext.containsKey("entity.type") && policyContext.getString("entity.type").equalsIgnoreCase("tag")) {

                                        policy.put("policy.context", policyContext.put("entities", TagConfigStore.getStore().getIdsByItems(policyContext.getJsonArray("entities"))));
                                    }

                                    // An update that archives the policy removes it from the
                                    // loaded map, and the reassign below drops it from every
                                    // index.
                                    if (!policy.containsKey("policy.archived") || policy.getString("policy.archived").equalsIgnoreCase("no")) {

                                        this.policies.put(context.getLong("id"), policy);
                                    } else {

                                        this.policies.remove(context.getLong("id"));
                                    }

                                    /**
                                     * remove the timer context corresponding the policy
                                     */

                                    this.policyTimerContexts.values().removeIf(item -> item != null && !item.isEmpty() && item.containsKey("id") && item.getLong("id").equals(context.getLong("id")));

                                    // Timer contexts for this policy were discarded just above, so
                                    // pending auto-clear and unprovision countdowns stop until
                                    // processPolicyFlap creates new ones. triggeredPolicies and
                                    // trigger-occurrence contexts for the policy are kept.
                                    this.assign();
                                }
                            }
                            break;

                            case DELETE_POLICY: {

                                // Unlike add and update, a delete patches the indexes in place
                                // instead of rebuilding them. getLong returns a Long, so
                                // List.remove(Object) removes the id by value rather than by
                                // position.
                                this.policies.remove(context.getLong("id"));

                                this.policiesByObject.values().forEach(policiesByMetric -> policiesByMetric.keySet().forEach(key -> policiesByMetric.get(key).remove(context.getLong("id"))));

                                this.policiesByGroup.values().forEach(policiesByMetric -> policiesByMetric.keySet().forEach(key -> policiesByMetric.get(key).remove(context.getLong("id"))));

                                this.policiesByTag.values().forEach(policiesByMetric -> policiesByMetric.keySet().forEach(key -> policiesByMetric.get(key).remove(context.getLong("id"))));

                                // Set.remove returns true only when the id was present, so an
                                // entity's set is dropped only when this removal emptied it.
                                this.suppressedPolicies.values().removeIf(item -> item.remove(context.getLong("id")) && item.isEmpty());

                                // Every triggered, occurrence-counting and timer context of the
                                // deleted policy is discarded, which matches them by their "id"
                                // field.
                                this.triggeredPolicies.values().removeIf(value -> value.getLong("id").equals(context.getLong("id")));

                                this.policyTriggerContexts.values().removeIf(value -> value.getLong("id").equals(context.getLong("id")));

                                this.policyTimerContexts.values().removeIf(item -> item != null && !item.isEmpty() && item.containsKey("id") && item.getLong("id").equals(context.getLong("id")));

                                MetricPolicyCacheStore.getStore().cleanup(context.getLong("id"));

                                // Removing ids keeps the remaining lists in order, but all lists
                                // are sorted again anyway.
                                this.sort();
                            }
                            break;

                            // Handles two cases. With "metric.instances", only the runtime state
                            // of those instances is removed. Without it, every alert and index
                            // entry for the whole object goes.
                            case DELETE_OBJECT: {

                                if (context.containsKey("metric.instances") && context.getValue("metric.instances") != null) {

                                    final Long id = context.getLong("id");

                                    final JsonArray instances = context.getJsonArray("metric.instances");

                                    for (int index = 0; index < instances.size(); index++) {

                                        final String instance = instances.getString(index);

                                        // Only four-segment instance keys are matched: the first
                                        // segment must equal the object id and the fourth the
                                        // instance, ignoring case. For example,
                                        // "17``||``T``||``m``||``eth0" matches id 17 and instance
                                        // "ETH0". The keys are collected into a list first, so the
                                        // map is not changed while the stream runs over it.
                                        for (final String key : this.triggeredPolicies.keySet().stream().filter(item -> item.split("``\\|\\|``").length == 4 && item.split("``\\|\\|``")[0].trim().equals(CommonUtil.getString(id)) && item.split("``\\|\\|``")[3].trim().equalsIgnoreCase(instance)).collect(Collectors.toList())) {

                                            if (CommonUtil.isNotNullOrEmpty(key)) {

                                                this.triggeredPolicies.remove(key);

                                                this.policyTimerContexts.remove(key);

                                                this.policyTriggerContexts.remove(key);

                                                // The cached copy of the alert is removed by object
                                                // id, instance and key, so it is not reloaded later.
                                                MetricPolicyCacheStore.getStore().deleteItem(id, instance, key);
                                            }
                                        }
                                    }
                                } else {

                                    // Only policiesByObject is keyed by object, so the group and
                                    // tag indexes stay as they are. Alerts are matched by the
                                    // object id in the first key segment.
                                    this.policiesByObject.remove(context.getLong("id"));

                                    this.suppressedPolicies.remove(context.getLong("id"));

                                    this.triggeredPolicies.entrySet().removeIf(entry -> CommonUtil.getLong(entry.getKey().split("``\\|\\|``")[0].trim()) == context.getLong("id"));

                                    this.policyTimerContexts.entrySet().removeIf(entry -> CommonUtil.getLong(entry.getKey().split("``\\|\\|``")[0].trim()) == context.getLong("id"));

                                    this.policyTriggerContexts.entrySet().removeIf(entry -> CommonUtil.getLong(entry.getKey().split("``\\|\\|``")[0].trim()) == context.getLong("id"));

                                    MetricPolicyCacheStore.getStore().deleteItem(context.getLong("id"));
                                }
                            }
                            break;

                            // The reassignment is deferred to the timer instead of being run per
                            // message. The setup countdown then batches a burst of metric
                            // additions into one assign().
                            case ADD_METRIC: {

                                this.enablePolicyAssignTimer();
                            }
                            break;

                            case SUPPRESS_POLICY: {

                                // Suppression is recorded only for a loaded policy and an explicit
                                // entity. The per-entity set is created on first use.
                                if (context.containsKey("entity.id") && this.policies.containsKey(context.getLong("policy.id"))) {

                                    final Long objectId = context.getLong("entity.id");

                                    if (!this.suppressedPolicies.containsKey(objectId)) {

                                        this.suppressedPolicies.put(objectId, new HashSet<>());
                                    }

                                    this.suppressedPolicies.get(objectId).add(context.getLong("policy.id"));
                                }
                            }
                            break;

                            case UNSUPPRESS_POLICY: {

                                // Once the last policy id is removed, the entity entry is dropped,
                                // which keeps suppressedPolicies free of empty sets.
                                if (context.containsKey("entity.id") && this.suppressedPolicies.containsKey(context.getLong("entity.id"))) {

                                    final Long objectId = context.getLong("entity.id");

                                    this.suppressedPolicies.get(objectId).remove(context.getLong("policy.id"));

                                    if (this.suppressedPolicies.get(objectId).isEmpty()) {
                                        this.suppressedPolicies.remove(objectId); // cleanup
                                    }
                                }

                            }
                        }
                    } catch (Exception exception) {

                        LOGGER.error(exception);
                    }
                }).exceptionHandler(LOGGER::error);

        /*
         * For executing trigger action from Integration
         */
        this.vertx.eventBus()
                .localConsumer("policy.action.trigger", handler -> {

                    final JsonObject context = (JsonObject) handler.body();

                    if (context != null) {

                        // The same object is passed both as the event and as the context, after
                        // "runbook.worklog.type" is set to the runbook action type. Its
                        // "entity.id" and "id" pick the entity and the policy.
                        PolicyEngineConstants.writeTriggeredActionEvent(null, context, context.getLong("entity.id"), context.getLong("id"), context.put("runbook.worklog.type", PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()), LOGGER, this.mappers, this.builder);
                    } else {
                        LOGGER.warn("Invalid context received from integration");
                    }
                });

        // The event type comes from the verticle config, and offsets are persisted. Each event
        // body is evaluated by inspect, and the deploy promise completes through the engine's
        // start.
        this.eventEngine = new EventEngine()
                .setEventType(this.config().getString("event.type"))
                .setPersistEventOffset(true)
                .setLogger(LOGGER)
                .setEventHandler(handler -> {

                    this.inspect(handler);
                })
                .start(this.vertx, promise);
    }

    // Only sets the flag. The periodic timer performs the actual reassignment later.
    private void enablePolicyAssignTimer() {

        this.policyTimerEnabled = true;
    }

    // Reassigns only when some non-availability policy targets this metric, compared
    // case-insensitively. It is used after a new plugin joins a column mapper, because such
    // policies without explicit entities take their objects from that mapper's plugin ids.
    private void assign(final String metric) {

        boolean update = false;

        for (final JsonObject policy : this.policies.values()) {

            if (!policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName()) && policy.getJsonObject("policy.context").getString("metric").equalsIgnoreCase(metric)) {

                update = true;
            }
        }

        if (update) {

            this.assign();
        }
    }

    // Clears all three indexes, then derives each policy's metric key and entity list and files
    // the policy under the right index. The lists are sorted newest first at the end. A failure in
    // any policy aborts the rest of the rebuild and the sort.
    private void assign() {

        try {

            this.policiesByObject.clear();

            this.policiesByGroup.clear();

            this.policiesByTag.clear();

            this.policies.forEach((key, value) -> {

                boolean objectPolicy;

                String metric = "";

                JsonArray entities;

                // Availability policies without a metric use "status". For example, such a policy
                // gets "<availability type>``||``status", the same key qualifyPolicyByMetric and
                // the correlation code look up. Static policies always use their configured
                // metric.
                if (value.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName())) {

                    metric = value.getJsonObject("policy.context").getString("metric") != null ? value.getString("policy.type") + "``||``" + value.getJsonObject("policy.context").getString("metric") : value.getString("policy.type") + "``||``status";
                } else {

                    metric = value.getString("policy.type") + "``||``" + value.getJsonObject("policy.context").getString("metric");
                }

                // Defaults to the object index. With an explicit list, only group and tag scopes
                // switch this away.
                objectPolicy = true;

                boolean tagPolicy = true;

                final JsonObject policyContext = value.getJsonObject("policy.context");

                // With no explicit entities, the policy applies to every object of the relevant
                // plugins. For availability that is the availability plugin; for static it is the
                // plugins mapped to the metric column. A static policy whose metric has no mapper
                // yet gets an empty list until updateColumnMapper calls assign(metric).
                if (policyContext.getJsonArray("entities") == null || policyContext.getJsonArray("entities").isEmpty()) {

                    if (value.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName())) {

                        entities = ObjectConfigStore.getStore().getItemsByPlugin(new JsonArray().add(ObjectManagerCacheStore.getStore().getPluginIdByMetricPlugin(NMSConstants.MetricPlugin.AVAILABILITY.getName())), true);
                    } else {

                        if (!this.columns.isEmpty() && this.columns.containsKey(policyContext.getString("metric"))) {

                            entities = ObjectConfigStore.getStore().getItemsByPlugin(this.columns.getJsonObject(policyContext.getString("metric")).getJsonArray("mapper.plugin.ids"), true);
                        } else {

                            entities = new JsonArray();
                        }
                    }
                } else {

                    // Explicit entities are group ids, tag ids (already converted) or, for any
                    // other entity.type, object ids.
                    entities = policyContext.getJsonArray("entities");

                    if (policyContext.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {

                        objectPolicy = false;

                        tagPolicy = false;
                    } else if (policyContext.getString("entity.type").equalsIgnoreCase("tag")) {

                        objectPolicy = false;
                    }
                }

                // The two flags pick the target index: objectPolicy selects policiesByObject,
                // otherwise tagPolicy selects policiesByTag, and policiesByGroup is used when both
                // are false.
                this.assign(value.getLong("id"), metric, entities, objectPolicy ? this.policiesByObject : tagPolicy ? this.policiesByTag : this.policiesByGroup);
            });

            this.sort();
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    // Adds the policy id under each entity and metric key, creating the inner map and list when
    // missing and skipping ids already listed. A non-numeric entity makes getLong throw, which is
    // logged and leaves the entities before it assigned.
    private void assign(final long policyId, final String metricKey, final JsonArray entities, final Map<Long, Map<String, List<Long>>> policiesByEntity) {

        try {

            for (int i = 0; i < entities.size(); i++) {

                final Long object = entities.getLong(i);

                if (!policiesByEntity.containsKey(object)) {

                    policiesByEntity.put(object, new HashMap<>());

                    policiesByEntity.get(object).put(metricKey, new ArrayList<>());
                } else {
                    if (!policiesByEntity.get(object).containsKey(metricKey)) {
                        policiesByEntity.get(object).put(metricKey, new ArrayList<>());
                    }
                }

                if (!policiesByEntity.get(object).get(metricKey).contains(policyId)) {

                    policiesByEntity.get(object).get(metricKey).add(policyId);
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    // Orders every id list in all three indexes by "policy.creation.time", descending, so the
    // first id of each list belongs to the most recently created policy.
    private void sort() {

        try {

            for (final Map<String, List<Long>> values : this.policiesByObject.values()) {

                for (final Map.Entry<String, List<Long>> entry : values.entrySet()) {

                    entry.getValue().sort(Comparator.comparing(key -> this.policies.get(CommonUtil.getLong(key)).getLong("policy.creation.time")).reversed());
                }
            }

            for (final Map<String, List<Long>> values : this.policiesByGroup.values()) {

                for (final Map.Entry<String, List<Long>> entry : values.entrySet()) {

                    entry.getValue().sort(Comparator.comparing(key -> this.policies.get(CommonUtil.getLong(key)).getLong("policy.creation.time")).reversed());
                }
            }

            for (final Map<String, List<Long>> values : this.policiesByTag.values()) {

                for (final Map.Entry<String, List<Long>> entry : values.entrySet()) {

                    entry.getValue().sort(Comparator.comparing(key -> this.policies.get(CommonUtil.getLong(key)).getLong("policy.creation.time")).reversed());
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    // Handles two kinds of input. Contexts carrying "correlation.probe" (either "yes" or "no") are
    // already evaluated and go straight to processPolicyFlap. Everything else is a poll result to
    // evaluate.
    private void inspect(JsonObject context) {

        try {

            if (context.containsKey("correlation.probe")) {

                PolicyEngineConstants.processPolicyFlap(context, this.policies.get(context.getLong("id")), false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, this.builder);
            } else {

                // A poll with no result, or an empty one, yields no evaluation and leaves all
                // runtime state unchanged.
                if (context.getJsonObject("result") == null || context.getJsonObject("result").isEmpty()) {

                    return;
                }

                final JsonObject result = context.getJsonObject("result");

                /**
                 * group corelated context and perform dup removal on that
                 */

                final HashMap<String, List<JsonObject>> contexts = new HashMap<>(1);

                // A single event context is shared by every policy qualified for this poll.
                // Per-policy fields are overwritten before each evaluation, and
                // inspectScalarMetric copies it into a new output. "entity.id" is the polled
                // object and "metric.id" is the metric's id, while "metric.category" wins over
                // "object.category" when present.
                final JsonObject eventContext = new JsonObject().put("object.id", context.getInteger("object.id")).put("metric.type", context.getString("metric.type")).put("event.timestamp", context.containsKey("event.timestamp") ? context.getLong("event.timestamp") : DateTimeUtil.currentSeconds()).put("object.category", context.containsKey("metric.category") ? context.getString("metric.category") : context.getString("object.category")).put("plugin.id", context.getInteger("plugin.id")).put("entity.id", context.getLong("metric.object")).put("metric.id", context.getLong("id"));

                // Polls for objects missing from the config store are not evaluated.
                final JsonObject item = ObjectConfigStore.getStore().getItem(context.getLong("metric.object"));

                if (item != null) {

                    /*
                     * Qualify all policies with respect to current metric result and perform corresponding action
                     */

                    PolicyEngineConstants.qualify(context.getJsonArray("object.groups", new JsonArray()), context.getJsonArray("tags"), context.getLong("metric.object"), this.policies, this.policiesByObject, this.policiesByGroup, this.policiesByTag).forEach((key, value) -> {

                        try {

                            if (!value.isEmpty()) {
                                // Each qualified key has the form "policy type``||``metric", so
                                // the second segment is the metric. For example, "<static
                                // type>``||``interface~in.traffic" gives "interface~in.traffic".
                                final String metric = key.split("``\\|\\|``")[1];

                                // Only the first id of each qualified list is evaluated, so a
                                // metric key yields at most one policy per poll.
                                final Long policyId =
                                        value.stream().findFirst().get();

                                final JsonObject policy = this.policies.get(policyId);

                                // Disabled policies, where "policy.state" is not "yes", are
                                // skipped without clearing anything.
                                if (policy.getString("policy.state").equalsIgnoreCase("yes")) {
                                    // Skips the policy only when this object has it suppressed.
                                    if (!this.suppressedPolicies.containsKey(context.getLong("metric.object")) || (this.suppressedPolicies.containsKey(context.getLong("metric.object")) && !this.suppressedPolicies.get(context.getLong("metric.object")).contains(policyId))) {

                                        final JsonObject policyContext = policy.getJsonObject("policy.context");

                                        // These three fields have to be set before evaluation,
                                        // because the output copies the event context and the
                                        // grouping key uses "policy.type".
                                        eventContext.put("metric", metric).put("id", policyId).put("policy.type", policy.getString("policy.type"));

                                        /**
                                         * if there is instance
                                         */

                                        if (!metric.contains("~") && !CommonUtil.isNotNullOrEmpty(policyContext.getString("instance.type"))) {

                                            /**
                                             * remove the instance (if any from event context)
                                             */

                                            eventContext.remove("instance");

                                            // Scalar path: a plain metric with no instance type is
                                            // evaluated only when the poll result carries that
                                            // metric key.
                                            if (result.containsKey(metric)) {

                                                this.inspectScalarMetric(result, metric, policyContext.getJsonObject("policy.severity"), eventContext, contexts, policy.getString("policy.type"));
                                            }
                                        } else {

                                            /*
                                             * For metric instances the instance is the part of the metric before '~',
                                             * otherwise the configured instance type is used
                                             */

                                            final String instance = metric.contains("~") ? metric.split("~")[0] : policyContext.getString("instance.type");

                                            // Instance path: the instance group name is the part
                                            // before "~" of the metric, or the policy's instance
                                            // type. The result must hold a non-empty array of rows
                                            // under that name.
                                            if (result.containsKey(instance) && result.getJsonArray(instance) != null && !result.getJsonArray(instance).isEmpty()) {

                                                // Here "instance" holds the group name, such as
                                                // "interface". inspectScalarMetric reads each row's
                                                // own instance value from it.
                                                eventContext.put("instance", instance);

                                                // The severity conditions travel on the context for
                                                // the instance path, and each output drops them
                                                // again.
                                                this.inspectInstanceMetric(policyContext, result, eventContext.put("policy.severity", policyContext.getJsonObject("policy.severity")), contexts, policy.getString("policy.type"));
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception exception) {

                            LOGGER.error(exception);
                        }
                    });
                }

                // Outputs grouped by "metric``||``policy type" are passed on for per-key
                // processing.
                if (!contexts.isEmpty()) {

                    this.removeDuplicateObjects(contexts);
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    private void inspectScalarMetric(final JsonObject result, final String metric, final JsonObject condition, final JsonObject context, final Map<String, List<JsonObject>> contexts, final String policyType) {

        /*
         *
         * Cater instance config metric group (column) and perform evaluation of condition in runtime
         */

        final String instance = context.getString("instance", null);

        // For instance rows, "instance" is the group name and result is the row, so
        // result.getValue(instance) gives that row's instance value. For scalar metrics it is
        // null.
        String metricValue = CommonUtil.getString(result.getValue(metric));

        // Normalizes the value by the column's data categories, with FLOAT checked before NUMERIC.
        // For example, "12.6" stays 12.6 as float and becomes "13" as numeric. Columns without a
        // mapper keep the raw string.
        if (this.columns.containsKey(metric)) {
            final JsonArray categories = this.columns.getJsonObject(metric).getJsonArray("mapper.data.categories");
            if (categories.contains(CommonUtil.getInteger(DatastoreConstants.DataCategory.FLOAT.getName()))) {

                metricValue = CommonUtil.getString(CommonUtil.getDouble(metricValue));
            } else if (categories.contains(CommonUtil.getInteger(DatastoreConstants.DataCategory.NUMERIC.getName()))) {

                metricValue = CommonUtil.getString(Math.round(CommonUtil.getDouble(metricValue)));
            }
        }

        // The normalized string is written back into the result or row, so later policies on the
        // same poll see it.
        result.put(metric, metricValue);

        JsonObject output = this.evaluateCondition(result.getValue(metric), condition, policyType);

        // A static policy whose thresholds all miss yields CLEAR. An availability value other than
        // Down, Up or Unreachable yields nothing.
        if (output.isEmpty() && !context.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName())) {

            output = new JsonObject().put("severity", GlobalConstants.Severity.CLEAR.name());
        }

        if (!output.isEmpty()) {

            // Event fields are copied over the evaluation output, and the severity conditions the
            // instance path put on the context are removed.
            output.mergeIn(context).remove("policy.severity");

            // Outputs are grouped per "metric``||``policy type". Each one carries its instance
            // value, or null, and the normalized metric value.
            contexts.computeIfAbsent(metric + "``||``" + context.getString("policy.type"), value -> new ArrayList<>(1)).add(output.put("instance", instance != null ? CommonUtil.getString(result.getValue(instance)) : null).put("value", result.getValue(metric)));
        }
    }

    // Evaluates one metric across the instance rows of a poll. Rows are narrowed by the policy's
    // data filter when one is set, and for tag-scoped policies by instance tags; each row left is
    // then passed to inspectScalarMetric.
    private void inspectInstanceMetric(final JsonObject policyContext, final JsonObject result, final JsonObject context, final Map<String, List<JsonObject>> contexts, final String policyType) {

        /*
         * When a metric instance has "filter" config, only that instances for which the filter condition
         * evaluates to true will be used for evaluation
         */
        try {
            final JsonArray entries = result.getJsonArray(context.getString("instance"));

            // The policy must hold a "filters" object; only its optional "data.filter" is used
            // here.
            final JsonObject filter = policyContext.getJsonObject("filters").getJsonObject("data.filter", null);

            if (entries != null && !entries.isEmpty()) {

                final boolean policyByTag = policyContext.containsKey("entity.type") && policyContext.getString("entity.type").equalsIgnoreCase("tag");

                // Tag-scoped policies carry the tag ids that an instance must have at least one
                // of.
                final JsonArray entities = policyByTag ? policyContext.getJsonArray("entities") : null;

                if (filter != null && !filter.isEmpty()) {

                    // Only the first condition group of the filter is evaluated.
                    final JsonObject conditionGroup = filter.getJsonArray("groups").getJsonObject(0);

                    final String operator = conditionGroup.getString("operator");

                    final JsonArray conditions = conditionGroup.getJsonArray("conditions");

                    for (int index = 0; index < entries.size(); index++) {

                        // A row's outcome is the result of the last condition evaluated. OR stops
                        // at the first true and AND at the first false. A row missing a
                        // condition's column counts as false, which stops AND but lets OR try the
                        // next condition. For example, under AND a row lacking the second
                        // operand's column is excluded even if the first condition held.
                        boolean included = false;

                        final JsonObject entry = entries.getJsonObject(index);

                        for (int i = 0; i < conditions.size(); i++) {

                            final JsonObject condition = conditions.getJsonObject(i);

                            // An operand such as "speed^avg" names the row column "speed", the
                            // text before "^".
                            final String column = condition.getString("operand").contains("^") ? condition.getString("operand").split("\\^")[0] : condition.getString("operand");

                            if (entry.containsKey(column)) {

                                // Whether the group is an include filter is passed along with the
                                // operator, the configured value and the row's value.
                                included = PolicyEngineConstants.evaluateCondition(conditionGroup.getString("filter").equalsIgnoreCase("include"), condition.getString("operator"), condition.getValue("value"), entry.getValue(column));

                                if ((included && operator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName())) || (!included && operator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName()))) {

                                    break;
                                }
                            } else {

                                included = false;

                                if (operator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName())) {

                                    break;
                                }
                            }
                        }

                        // Included rows that do not carry the metric produce no output.
                        if (included && entry.containsKey(context.getString("metric"))) {

                            // Instance tags are looked up by object id, instance group and
                            // instance value joined with the same two-character separator.
                            // Interface rows use their "interface~index" value instead of the
                            // group-named field.
                            final JsonArray tags = TagCacheStore.getStore().getTags(context.getInteger("object.id") + "\u00a1\u00b0" + context.getString("instance") + "\u00a1\u00b0" + (context.getString("instance").equalsIgnoreCase("interface") ? entry.getString("interface~index") : entry.getString(context.getString("instance"))));

                            // Non-tag policies accept every included row. Tag policies accept a
                            // row only when it has tags and one of them is among the policy's tag
                            // ids.
                            if (!policyByTag || tags != null && entities != null && entities.stream().map(CommonUtil::getLong).anyMatch(tags::contains)) {

                                this.inspectScalarMetric(entry, context.getString("metric"), context.getJsonObject("policy.severity"), context, contexts, policyType);
                            }
                        }
                    }
                } else {

                    // Without a filter, every row that carries the metric and passes the tag check
                    // is evaluated.
                    for (int index = 0; index < entries.size(); index++) {

                        final JsonObject entry = entries.getJsonObject(index);

                        final JsonArray tags = TagCacheStore.getStore().getTags(context.getInteger("object.id") + "\u00a1\u00b0" + context.getString("instance") + "\u00a1\u00b0" + (context.getString("instance").equalsIgnoreCase("interface") ? entry.getString("interface~index") : entry.getString(context.getString("instance"))));

                        if (entry.containsKey(context.getString("metric")) && (!policyByTag || tags != null && entities != null && entities.stream().map(CommonUtil::getLong).anyMatch(tags::contains))) {

                            this.inspectScalarMetric(entry, context.getString("metric"), context.getJsonObject("policy.severity"), context, contexts, policyType);
                        }
                    }
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    // Maps a value to a severity and threshold. Availability values "Down", "Up" and "Unreachable"
    // become DOWN, CLEAR and UNREACHABLE. Other policies test severities in POLICY_SEVERITIES
    // order, and the first matching threshold wins. An empty object means nothing matched, and
    // null conditions on a non-availability policy always give an empty object.
    private JsonObject evaluateCondition(final Object value, final JsonObject conditions, final String policyType) {

        final JsonObject output = new JsonObject();

        if (policyType.equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName())) {

            if (PolicyEngineConstants.evaluateCondition(Boolean.TRUE, PolicyEngineConstants.Operator.EQUAL.getName(), "Down", value)) {

                output.put("severity", GlobalConstants.Severity.DOWN.name());

                output.put("policy.threshold", "Down");
            } else if (PolicyEngineConstants.evaluateCondition(Boolean.TRUE, PolicyEngineConstants.Operator.EQUAL.getName(), "Up", value)) {

                output.put("severity", GlobalConstants.Severity.CLEAR.name());

                output.put("policy.threshold", "Up");
            } else if (PolicyEngineConstants.evaluateCondition(Boolean.TRUE, PolicyEngineConstants.Operator.EQUAL.getName(), "Unreachable", value)) {

                output.put("severity", GlobalConstants.Severity.UNREACHABLE.name());

                output.put("policy.threshold", "Unreachable");
            }
        } else if (conditions != null) {

            // The order of POLICY_SEVERITIES sets the priority when several thresholds match the
            // same value.
            for (int index = 0; index < PolicyEngineConstants.POLICY_SEVERITIES.size(); index++) {

                final String severity = PolicyEngineConstants.POLICY_SEVERITIES.getString(index);

                final JsonObject condition = conditions.getJsonObject(severity, null);

                if (condition != null) {

                    if (PolicyEngineConstants.evaluateCondition(Boolean.TRUE, condition.getString("policy.condition"), condition.getValue("policy.threshold"), value)) {

                        output.put("severity", GlobalConstants.Severity.valueOf(severity));

                        output.put("policy.threshold", CommonUtil.getString(condition.getValue("policy.threshold")));

                        break;
                    }
                }
            }
        }

        return output;
    }

    // Builds the policy key, then applies the policy's occurrence rule before dispatching.
    // Availability alerts go through runAvailabilityCorrelation; static ones go directly to
    // processPolicyFlap.
    private void updateContext(final JsonObject context) {

        try {

            final JsonObject policy = this.policies.get(context.getLong("id"));

            // Examples: entity 42 with metric "system.cpu" gives "42``||``<type>``||``system.cpu",
            // and instance "eth0" of "interface~in.traffic" gives
            // "42``||``<type>``||``interface~in.traffic``||``eth0".
            final String policyKey = context.getLong("entity.id") + "``||``" + ((context.getValue("instance", null) != null ? context.getString("policy.type") + "``||``" + context.getString("metric") + "``||``" + context.getValue("instance") : context.getString("policy.type") + "``||``" + context.getString("metric")));

            context.put("policy.key", policyKey);

            // The counting path is used only when "policy.trigger.occurrences" is set and is not
            // 1. Otherwise every evaluation is dispatched at once.
            if (policy.getJsonObject("policy.context").getInteger("policy.trigger.occurrences") != null && policy.getJsonObject("policy.context").getInteger("policy.trigger.occurrences") != 1) {

                // CLEAR is never counted. It is dispatched at once and discards any partial count
                // for the key.
                if (context.getString("severity").equalsIgnoreCase(GlobalConstants.Severity.CLEAR.name())) {

                    if (policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName())) {

                        this.runAvailabilityCorrelation(context, policy);
                    } else {

                        PolicyEngineConstants.processPolicyFlap(context, policy, false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, this.builder);
                    }

                    this.policyTriggerContexts.remove(policyKey);
                } else {

                    if (this.policyTriggerContexts.containsKey(policyKey)) {

                        final JsonObject policyTriggerContext = this.policyTriggerContexts.get(policyKey);

                        // A repeat counts only when it has the same severity and falls within
                        // "policy.trigger.time" of the first occurrence, in event timestamp units.
                        // For example, with 3 occurrences and 300: MAJOR at 0, 60 and 120 counts
                        // 1, 2, 3 and triggers at 120. A MAJOR at 400 instead restarts the count
                        // at 1 with time 400.
                        if (policyTriggerContext.getString("severity").equalsIgnoreCase(context.getString("severity")) && context.getLong("event.timestamp") - policyTriggerContext.getLong("policy.trigger.time") < policy.getJsonObject("policy.context").getInteger("policy.trigger.time")) {

                            policyTriggerContext.put("policy.trigger.occurrences", policyTriggerContext.getInteger("policy.trigger.occurrences") + 1);

                            /*
                             * trigger action only once the configured occurrences are reached
                             */
                            if (policyTriggerContext.getInteger("policy.trigger.occurrences").equals(policy.getJsonObject("policy.context").getInteger("policy.trigger.occurrences"))) {

                                // The count is removed before dispatch, so the next event starts a
                                // new count.
                                this.policyTriggerContexts.remove(policyKey);

                                if (policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName())) {

                                    this.runAvailabilityCorrelation(context, policy);
                                } else {

                                    PolicyEngineConstants.processPolicyFlap(context, policy, false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, this.builder);
                                }
                            }
                        } else {

                            // A different severity or an expired window replaces the count with a
                            // new one that starts at this event.
                            this.policyTriggerContexts.remove(policyKey);

                            this.policyTriggerContexts.computeIfAbsent(policyKey, key -> new JsonObject()).put("policy.trigger.time", context.getLong("event.timestamp")).put("policy.trigger.occurrences", 1).put("severity", context.getString("severity")).put("id", context.getLong("id"));
                        }
                    } else {
                        this.policyTriggerContexts.computeIfAbsent(policyKey, key -> new JsonObject()).put("policy.trigger.time", context.getLong("event.timestamp")).put("policy.trigger.occurrences", 1).put("severity", context.getString("severity")).put("id", context.getLong("id"));
                    }
                }
            } else {
                if (policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName())) {

                    this.runAvailabilityCorrelation(context, policy);
                } else {

                    PolicyEngineConstants.processPolicyFlap(context, policy, false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, this.builder);
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    // With correlation off, and neither dev mode nor the flag set, every availability context is
    // flapped directly. With it on, UNREACHABLE and categories outside server, network,
    // virtualization and HCI are also flapped directly. Other contexts either ask the availability
    // correlation service or refresh an unchanged alert.
    private void runAvailabilityCorrelation(final JsonObject context, final JsonObject policy) {

        final String severity = context.getString("severity");

        try {

            if (MotadataConfigUtil.devMode() || CORRELATION_ENABLED) {

                if (severity.equalsIgnoreCase(GlobalConstants.Severity.UNREACHABLE.name())) {

                    /*
                     * No correlation for unreachable severity
                     *
                     */
                    PolicyEngineConstants.processPolicyFlap(context, policy, false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, this.builder);
                } else {

                    if (context.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVER.getName()) || context.getString("object.category").equalsIgnoreCase(NMSConstants.Category.NETWORK.getName()) || context.getString("object.category").equalsIgnoreCase(NMSConstants.Category.VIRTUALIZATION.getName()) || context.getString("object.category").equalsIgnoreCase(NMSConstants.Category.HCI.getName())) {

                        boolean valid = false;

                        // A key already triggered with an equal value (for example "Down" again)
                        // skips the correlation request and refreshes durations instead.
                        if (this.triggeredPolicies.containsKey(context.getString("policy.key"))) {

                            valid = this.triggeredPolicies.get(context.getString("policy.key")).getValue("value").equals(context.getValue("value"));
                        }

                        if (!valid) {

                            /*
                             *
                             * Before raising alert for the object, request availability correlation to check if the object is part of a cascaded availability issue.
                             * This is only hit if the object has not already the same triggered value.
                             *
                             */

                            final String probeType;

                            // A DOWN severity maps to a down probe and anything else, such as
                            // CLEAR, to an up probe. The instance or object variant depends on
                            // whether the context has an instance.
                            if (context.getString("instance") != null) {

                                probeType = severity.equalsIgnoreCase(GlobalConstants.Severity.DOWN.name()) ? AIOpsConstants.AvailabilityProbeType.INSTANCE_DOWN.getName() : AIOpsConstants.AvailabilityProbeType.INSTANCE_UP.getName();
                            } else {

                                probeType = severity.equalsIgnoreCase(GlobalConstants.Severity.DOWN.name()) ? AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName() : AIOpsConstants.AvailabilityProbeType.OBJECT_UP.getName();
                            }

                            final JsonObject object = ObjectConfigStore.getStore().getItem(context.getLong("entity.id"));

                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace(String.format("request send to run correlation for %s probe type %s", object.getString("object.name"), probeType));
                            }

                            // ".reply" is set to "yes", and the callback handles the outcome once
                            // the reply arrives. It closes over this event's context and policy.
                            vertx.eventBus()
                                    .request("availability.correlation", new JsonObject()
                                            .put("object.name", object.getString("object.name"))
                                            .put("object.type", object.getString("object.type"))
                                            .put("object.groups", object.getJsonArray("object.groups"))
                                            .put("correlation.instance", context.getString("instance") != null ? context.getString("instance") : "")
                                            .put(".reply", "yes")
                                            .put("metric.object", context.getLong("entity.id"))
                                            .put("availability.probe.type", probeType)
                                            .put("event.timestamp", context.getLong("event.timestamp"))
                                            .put("object.id", object.getInteger("object.id"))
                                            .put("object.category", object.getString("object.category")), DELIVERY_OPTIONS, ar -> {

                                        // If the request fails, the cause is logged and no alert
                                        // is raised for this event.
                                        if (ar.succeeded()) {

                                            try {
                                                final JsonObject event = (JsonObject) ar.result().body();

                                                // An "abort" status means correlation found nothing.
                                                // The alert is raised on this object unless the key
                                                // is already triggered, although up probes are
                                                // always flapped so the alert can clear.
                                                if (event.containsKey("status") && event.getString("status").equalsIgnoreCase("abort")) {
                                                    /*
                                                     *
                                                     * Correlation ruled out, therefore raise alert on the object
                                                     *
                                                     */

                                                    if (!this.triggeredPolicies.containsKey(context.getString("policy.key")) || (probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_UP.getName()) || probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.INSTANCE_UP.getName()))) {

                                                        PolicyEngineConstants.processPolicyFlap(context, policy, false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, this.builder);
                                                    }
                                                } else {

                                                    // The local builder collects the names of the
                                                    // correlated unreachable objects for logging and for
                                                    // the alert's "correlated.unreachable.objects" text.
                                                    final StringBuilder builder = new StringBuilder();

                                                    final JsonArray unreachableObjects = new JsonArray();

                                                    /**
                                                     * DOWN event
                                                     */

                                                    if (probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.OBJECT_DOWN.getName()) && event.containsKey("correlated.down.objects")) {

                                                        LOGGER.info(String.format("correlation result probe type %s for %s ", event.getString("availability.probe.type"), ObjectConfigStore.getStore().getObjectNames(event.getJsonArray("correlated.down.objects"))));

                                                        // This sends an UNREACHABLE context for every
                                                        // unreachable object that has an availability status
                                                        // policy. It returns true whenever the reply listed
                                                        // any unreachable object.
                                                        if (this.processUnreachableObjects(unreachableObjects, builder, event, context)) {

                                                            LOGGER.info(String.format("correlated keys are : %s for %s ", builder, ObjectConfigStore.getStore().getObjectNames(event.getJsonArray("correlated.down.objects"))));

                                                            if (event.containsKey("correlated.down.objects") && !event.getJsonArray("correlated.down.objects").isEmpty()) {

                                                                // The trailing comma of the name list is removed,
                                                                // and the count is the full size of the reply's
                                                                // unreachable list.
                                                                context.put("correlated.unreachable.objects",
                                                                        !builder.isEmpty() ?
                                                                                builder.deleteCharAt(builder.length() - 1).toString() : ""
                                                                ).put("correlation.objects", event.getJsonArray("correlated.unreachable.objects").size());

                                                                // A single context is reused for every down object,
                                                                // and each iteration overwrites its object-specific
                                                                // fields before use.
                                                                final JsonObject downContext = new JsonObject().put("severity", GlobalConstants.Severity.DOWN.name())
                                                                        .put("metric", "status")
                                                                        .put("policy.threshold", "Down")
                                                                        .put("value", "Down");
                                                                // Both values survive the loop, so
                                                                // writeCorrelationMap receives the policy id of the
                                                                // last down object that qualified, or 0 if none did.
                                                                String downPolicyKey = "";
                                                                long policyId = 0;
                                                                /*
                                                                 * Raise alert on the DOWN Objects for a correlated alert
                                                                 */

                                                                for (final Object downObject : event.getJsonArray("correlated.down.objects")) {

                                                                    /*
                                                                     * An Object may be qualified for multiple policy
                                                                     *
                                                                     */
                                                                    final JsonObject item = ObjectConfigStore.getStore().getItem(CommonUtil.getLong(downObject));

                                                                    // Down objects without an availability status policy
                                                                    // are skipped.
                                                                    policyId = this.qualifyPolicyByMetric(item.getJsonArray("object.groups"), item.getLong("id"), item.getJsonArray("object.tags"));

                                                                    if (policyId > 0) {

                                                                        // The key matches what assign() and updateContext
                                                                        // produce for the object's availability status
                                                                        // alert.
                                                                        downPolicyKey = downObject + "``||``" + PolicyEngineConstants.PolicyType.AVAILABILITY.getName() + "``||``status";

                                                                        downContext.put("correlated.unreachable.objects", unreachableObjects).put("policy.key", downPolicyKey).put("metric.type", context.getString("metric.type")).put("plugin.id", context.getInteger("plugin.id")).put("policy.type", context.getString("policy.type")).put("correlation.probe", "yes").put("event.timestamp", context.getLong("event.timestamp")).put("id", policyId).put("object.category", item.getString("object.category")).put("entity.id", CommonUtil.getLong(downObject)).put("object.name", item.getString("object.name")).put("object.ip", item.getString("object.ip")).put("object.type", item.getString("object.type")).put("object.id", item.getInteger("object.id")).put("correlation.objects", context.getInteger("correlation.objects"));

                                                                        LOGGER.info(String.format("down object %s for correlated alert", item.getString("object.name")));

                                                                        // The object whose event started the correlation is
                                                                        // flapped here with the triggering policy. Every
                                                                        // other down object is sent on "metric.policy" as a
                                                                        // correlation probe.
                                                                        if (context.getLong("entity.id").equals(downObject)) {

                                                                            PolicyEngineConstants.processPolicyFlap(downContext, policy, false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, builder);
                                                                        } else {

                                                                            this.send(downContext);
                                                                        }
                                                                    }
                                                                }

                                                                // The dependency map is requested for the first
                                                                // listed down object.
                                                                this.writeCorrelationMap(ObjectConfigStore.getStore().getItem(event.getJsonArray("correlated.down.objects").getLong(0)), event, policyId);
                                                            }
                                                        } else {

                                                            /**
                                                             * no unreachable object is correlated, trigger the alert for the object
                                                             */

                                                            if (event.containsKey("correlated.down.objects") && !event.getJsonArray("correlated.down.objects").isEmpty()) {

                                                                // With no unreachable objects, the triggering
                                                                // context is flapped once for each listed down
                                                                // object.
                                                                event.getJsonArray("correlated.down.objects")
                                                                        .forEach(downObject -> {

                                                                            PolicyEngineConstants.processPolicyFlap(context, policy, false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, builder);
                                                                        });
                                                            }
                                                        }
                                                    } else {

                                                        /**
                                                         * Object or Instance UP or Instance Down
                                                         */

                                                        LOGGER.info(String.format("correlation result probe type %s for %s ", event.getString("availability.probe.type"), object.getString("object.name")));

                                                        // Only an instance-down probe with correlated
                                                        // unreachable objects is resent as a probe and gets
                                                        // a map. Object or instance up, and uncorrelated
                                                        // instance down, are flapped directly.
                                                        if ((probeType.equalsIgnoreCase(AIOpsConstants.AvailabilityProbeType.INSTANCE_DOWN.getName()) && this.processUnreachableObjects(unreachableObjects, builder, event, context))) {

                                                            LOGGER.info(String.format("correlated keys are : %s for %s ", builder, object.getString("object.name")));

                                                            // The probe goes out on "metric.policy" with the
                                                            // unreachable keys, and inspect hands such probes
                                                            // straight to processPolicyFlap.
                                                            this.send(context.put("correlated.unreachable.objects", unreachableObjects).put("object.id", ObjectConfigStore.getStore().getItem(context.getLong("entity.id")).getInteger("object.id")).put("correlation.probe", "yes"));

                                                            this.writeCorrelationMap(ObjectConfigStore.getStore().getItem(context.getLong("entity.id")), event, context.getLong("id"));
                                                        } else {
                                                            /*
                                                             * trigger the availability context for the object & metric instance
                                                             */
                                                            PolicyEngineConstants.processPolicyFlap(context, policy, false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, builder);
                                                        }
                                                    }
                                                }

                                            } catch (Exception exception) {

                                                LOGGER.error(exception);
                                            }
                                        } else {

                                            LOGGER.error(ar.cause());
                                        }
                                    });
                        } else {
                            /*
                             * Trigger the same context as already triggered
                             *
                             */
                            PolicyEngineConstants.processPolicyFlap(context, policy, false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, this.builder);
                            /*
                             *
                             * Also refresh the trigger duration of the unreachable objects correlated with this policy
                             *
                             */
                            final JsonObject item = MetricPolicyCacheStore.getStore().getItem(context.getString("policy.key").hashCode());

                            // The cached alert, looked up by the hash of its policy key, lists the
                            // unreachable keys correlated with it. Each of those keys gets its
                            // trigger duration moved to this event's timestamp.
                            if (item.containsKey("correlated.unreachable.objects")) {

                                for (final Object key : item.getJsonArray("correlated.unreachable.objects")) {

                                    // Keys still in triggeredPolicies are updated in place.
                                    // Otherwise the cached context for that key is used, with its
                                    // type, key and timestamp filled in.
                                    if (this.triggeredPolicies.containsKey(CommonUtil.getString(key))) {

                                        PolicyEngineConstants.updatePolicyTriggerDuration(this.triggeredPolicies.get(CommonUtil.getString(key)).put("event.timestamp", context.getLong("event.timestamp")));
                                    } else {

                                        final JsonObject policyContext = MetricPolicyCacheStore.getStore().getItem(key.hashCode());

                                        PolicyEngineConstants.updatePolicyTriggerDuration(policyContext.put("policy.type", this.policies.get(policyContext.getLong("id")).getString("policy.type")).put("policy.key", key).put("event.timestamp", context.getLong("event.timestamp")));
                                    }
                                }
                            }
                        }
                    } else {

                        /*
                         * For other object categories trigger event directly
                         */

                        PolicyEngineConstants.processPolicyFlap(context, policy, false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, this.builder);
                    }
                }
            } else {

                /*
                 * In case Correlation is not enabled
                 */

                PolicyEngineConstants.processPolicyFlap(context, policy, false, this.triggeredPolicies, this.policyTimerContexts, LOGGER, this.mappers, this.builder);
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * qualify the latest availability status policy for an object based on its own, group and tag assignments
     *
     * @param groups contains groups assigned to the config of an object
     * @param id     stores the id of an object
     * @param tags   stores the list of tags assigned to an object
     * @return id of the latest qualified policy, 0 if none qualifies
     */

    private long qualifyPolicyByMetric(final JsonArray groups, final long id, final JsonArray tags) {

        // Gathers candidate ids from the object, each of its groups and each tag, under the
        // availability "status" key only. Availability policies with another metric are never
        // picked here, and duplicate ids do not change the result.
        final ArrayList<Long> policyIds = new ArrayList<>();

        try {

            if (this.policiesByObject.containsKey(id) && this.policiesByObject.get(id).containsKey(PolicyEngineConstants.PolicyType.AVAILABILITY.getName() + "``||``status")) {

                policyIds.addAll(this.policiesByObject.get(id).get(PolicyEngineConstants.PolicyType.AVAILABILITY.getName() + "``||``status"));
            }

            for (int i = 0; i < groups.size(); i++) {

                final Long group = groups.getLong(i);

                if (this.policiesByGroup.containsKey(group) && this.policiesByGroup.get(group).containsKey(PolicyEngineConstants.PolicyType.AVAILABILITY.getName() + "``||``status")) {

                    policyIds.addAll(this.policiesByGroup.get(group).get(PolicyEngineConstants.PolicyType.AVAILABILITY.getName() + "``||``status"));
                }
            }

            if (tags != null) {
                for (int i = 0; i < tags.size(); i++) {

                    final Long tag = tags.getLong(i);

                    if (this.policiesByTag.containsKey(tag) && this.policiesByTag.get(tag).containsKey(PolicyEngineConstants.PolicyType.AVAILABILITY.getName() + "``||``status")) {

                        policyIds.addAll(this.policiesByTag.get(tag).get(PolicyEngineConstants.PolicyType.AVAILABILITY.getName() + "``||``status"));
                    }
                }
            }

            // Sorted by creation time, descending, so the newest applicable policy wins wherever
            // it was assigned.
            if (!policyIds.isEmpty()) {

                /**
                 * execute the latest policy
                 */

                policyIds.sort(Comparator.comparing(item -> this.policies.get(CommonUtil.getLong(item)).getLong("policy.creation.time")).reversed());
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }

        return policyIds.isEmpty() ? 0 : policyIds.get(0);

    }

    // For each metric and policy type group, instance outputs are each passed to updateContext.
    // For a scalar metric only the first output is, with its null instance removed so the key has
    // no instance segment.
    private void removeDuplicateObjects(final Map<String, List<JsonObject>> contexts) {

        contexts.forEach((key, value) -> {

            try {

                if (value.get(0).getString("instance") != null) {

                    value.forEach(this::updateContext);
                } else {

                    value.get(0).remove("instance");

                    this.updateContext(value.get(0));
                }
            } catch (Exception exception) {

                LOGGER.error(exception);
            }
        });
    }

    // Parses a mapper string of the form "category§plugin§column§instance". The limit of -1 keeps
    // empty trailing tokens, so an empty instance still yields four tokens.
    private void updateColumnMapper(final JsonObject context) {

        try {

            if (context.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name())) {

                final String[] tokens = context.getString("mapper").split("§", -1);

                // The mapper is created on first sight of the column, and its plugin and category
                // lists start as new arrays when missing.
                if (!this.columns.containsKey(tokens[2])) {

                    this.columns.put(tokens[2], new JsonObject());
                }

                final JsonObject mapper = this.columns.getJsonObject(tokens[2]);

                JsonArray plugins = mapper.getJsonArray("mapper.plugin.ids");

                if (plugins == null) {

                    plugins = new JsonArray(new ArrayList(1));
                }

                JsonArray categories = mapper.getJsonArray("mapper.data.categories");

                if (categories == null) {

                    categories = new JsonArray(new ArrayList(1));
                }

                // Categories and plugin ids are added only when not already present. The instance
                // is overwritten on every update.
                if (!categories.contains(CommonUtil.getInteger(tokens[0]))) {

                    mapper.put("mapper.data.categories", categories.add(CommonUtil.getInteger(tokens[0])));
                }

                mapper.put("mapper.instance", tokens[3]);

                // Only a newly added plugin changes which objects unscoped policies apply to, so
                // only then is assign(column) triggered.
                if (!plugins.contains(CommonUtil.getInteger(tokens[1]))) {

                    mapper.put("mapper.plugin.ids", plugins.add(CommonUtil.getInteger(tokens[1])));

                    this.assign(tokens[2]);
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    @Override
    public void stop(Promise<Void> promise) throws Exception {

        // Only the event engine is stopped here, and it completes the undeploy promise.
        this.eventEngine.stop(this.vertx, promise);
    }

    // Sends an UNREACHABLE context for each reported unreachable object that has an availability
    // status policy. It records each key in unreachableObjects and appends names to builder. The
    // return value is true whenever the reply listed any unreachable objects, even if none
    // qualified.
    private boolean processUnreachableObjects(final JsonArray unreachableObjects, final StringBuilder builder, final JsonObject correlationResult, final JsonObject context) {

        boolean correlated = false;

        try {

            if (correlationResult.containsKey("correlated.unreachable.objects") && !correlationResult.getJsonArray("correlated.unreachable.objects").isEmpty()) {

                correlated = true;

                // A single context is reused for every object, with its per-object fields
                // overwritten before each send. "correlation.probe" = "no" still routes it
                // straight to processPolicyFlap in inspect.
                final JsonObject correlationContext = new JsonObject().put("severity", GlobalConstants.Severity.UNREACHABLE.name())
                        .put("metric", "status")
                        .put("policy.threshold", "Unreachable")
                        .put("value", "Unreachable");

                int count = 0;

                for (final Object object : correlationResult.getJsonArray("correlated.unreachable.objects")) {

                    /*
                     * An Object may be qualified for multiple policy
                     *
                     */
                    final JsonObject item = ObjectConfigStore.getStore().getItem(CommonUtil.getLong(object));

                    final long policyId = this.qualifyPolicyByMetric(item.getJsonArray("object.groups"), item.getLong("id"), item.getJsonArray("tags"));

                    if (policyId > 0) {

                        // Names are appended while count ≤ MAX_CORRELATED_OBJECT_NAMES, so up to
                        // one more than that limit are listed.
                        if (count <= AIOpsConstants.MAX_CORRELATED_OBJECT_NAMES) {
                            builder.append(item.getString("object.name")).append(",");
                        }

                        final String key = object + "``||``" + PolicyEngineConstants.PolicyType.AVAILABILITY.getName() + "``||``status";

                        unreachableObjects.add(key);

                        correlationContext.put("policy.key", key)
                                .put("event.timestamp", context.getLong("event.timestamp"))
                                .put("plugin.id", context.getInteger("plugin.id"))
                                .put("metric.type", context.getString("metric.type"))
                                .put("id", policyId)
                                .put("policy.type", context.getString("policy.type"))
                                .put("correlation.probe", "no")
                                .put("entity.id", CommonUtil.getLong(object))
                                .put("object.category", item.getString("object.category"))
                                .put("object.type", item.getString("object.type"))
                                .put("object.name", item.getString("object.name"))
                                .put("object.ip", item.getString("object.ip"))
                                .put("object.id", item.getInteger("object.id"));

                        this.send(correlationContext);

                        count++;
                    }
                }

                // Once more than MAX_CORRELATED_OBJECT_NAMES objects qualify, the trailing comma
                // is replaced by the listed count minus the qualified count, followed by " more,".
                if (count > AIOpsConstants.MAX_CORRELATED_OBJECT_NAMES) {

                    builder.deleteCharAt(builder.length() - 1).append(correlationResult.getJsonArray("correlated.unreachable.objects").size() - count).append(" more,");
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }

        return correlated;
    }

    // Publishes a context to "metric.policy", whose handler is set up outside this class.
    private void send(final JsonObject context) {

        this.vertx.eventBus().send("metric.policy", context);
    }

    // Requests the object's recursive local-domain dependency hierarchy in top-to-bottom form. It
    // then writes a compressed JSON file under cache-files named "<object id>-<policy
    // id>-<correlation.instance>-correlation.map", for example "42-7-eth0-correlation.map". The
    // file holds the number of correlated unreachable objects and the encoded hierarchy.
    private void writeCorrelationMap(final JsonObject object, final JsonObject context, final long policyId) {

        this.vertx.eventBus()
                .request("dependency.query", new JsonObject()
                                .put("entity.id", CommonUtil.getLong(object.getLong("id")))
                                .put("object.category", NMSConstants.Category.valueOfName(object.getString("object.category")))
                                .put("object.type", object.getString("object.type"))
                                .put(".reply", "yes")
                                .put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName())
                                .put("recursive.dependencies", "yes")
                                .put("event.type", "availability.correlation")
                                .put("dependency.format", AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName()),
                        DELIVERY_OPTIONS,
                        ar -> {

                            try {
                                if (ar.succeeded()) {

                                    LOGGER.info(String.format("writing correlation map for %s ", object.getString("object.name")));

                                    // In dev mode an extra event is also sent for writing the map,
                                    // alongside the file written below.
                                    if (MotadataConfigUtil.devMode()) {

                                        vertx.eventBus().send("event.write.correlation.map", new JsonObject().put("id", object.getLong("id")).put("policy.id", policyId).put("instance", context.getString("correlation.instance", "")));
                                    }

                                    vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "cache-files" + GlobalConstants.PATH_SEPARATOR + object.getLong("id") + "-" + policyId + "-" + context.getString("correlation.instance") + "-correlation.map", Buffer.buffer(CodecUtil.compress(new JsonObject().put("result", new JsonObject().put("correlation.objects", context.getJsonArray("correlated.unreachable.objects").size()).put("correlation.map", ((JsonObject) ar.result().body()).getJsonObject("result").encode())).encode().getBytes())));
                                } else {

                                    LOGGER.error(ar.cause());
                                }
                            } catch (Exception exception) {

                                LOGGER.error(exception);
                            }
                        });
    }
}
