/*
 * Indexes metric policies whose type is in the AIOps type set, then turns fresh datastore writes
 * into visualization queries for them. Policies load from the config store once the metric column
 * map arrives. assign() files each policy id under the objects, groups or tags it targets, keyed
 * by "type``||``metric". Flush events mark object and plugin pairs. The event engine handler
 * records which instances pass each policy's filters. A periodic timer resolves the marked pairs
 * to the newest active policy and sends queries, at most four at a time. Replies are unpacked and
 * forwarded on "aiops.metric.policy".
 */
package com.ixnemex.policy;

import com.ixnemex.api.APIConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectManagerCacheStore;
import com.ixnemex.store.TagCacheStore;
import com.ixnemex.store.TagConfigStore;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Indexing depends on the column map: until it is merged, a policy without explicit entities and
 * of a type other than availability resolves to no entities. For that reason start() loads
 * policies only inside the column reply, and column updates that add a plugin trigger a full
 * reassign.
 */
public class AIOpsMetricPolicyManager extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(AIOpsMetricPolicyManager.class, "policy", "AIOps Metric Policy Manager");

    /**
     * Read once when the class loads. Anomaly queries drop any object created fewer than this many
     * seconds ago, together with its pending instance keys.
     */
    private static final int ANOMALY_TRIGGER_INTERVAL_SECONDS = MotadataConfigUtil.getAnomalyPolicyTriggerTimerSeconds();

    /**
     * Read once when the class loads. Baseline queries drop any object created fewer than this
     * many seconds ago.
     */
    private static final int BASELINE_TRIGGER_INTERVAL_SECONDS = MotadataConfigUtil.getBaselinePolicyTriggerTimerSeconds();

    /**
     * Policy id to policy JSON. It holds only AIOps-type, non-archived policies, and tag-targeted
     * policies have their "entities" already turned into tag ids.
     */
    private final Map<Long, JsonObject> policies = new HashMap<>();

    /**
     * Config entity id to a map from "type``||``metric" key to policy ids. After sort() each list
     * runs newest creation time first, so index 0 is the policy that wins.
     */
    private final Map<Long, Map<String, List<Long>>> policiesByObject = new HashMap<>();

    /**
     * Same layout as policiesByObject, keyed by group id. It is filled only by policies whose
     * entity type is group.
     */
    private final Map<Long, Map<String, List<Long>>> policiesByGroup = new HashMap<>();

    /**
     * Same layout as policiesByObject, keyed by tag id. It is filled only by policies whose entity
     * type is tag.
     */
    private final Map<Long, Map<String, List<Long>>> policiesByTag = new HashMap<>();

    /**
     * "object.id" value, not the config id, to the plugin ids flushed since the last inspection
     * tick. The timer drains every entry it visits.
     */
    private final Map<Integer, Set<Integer>> pluginsByObject = new HashMap<>();

    /**
     * "object.id" to a map from metric to strings "instanceValue``||``pluginId", for example
     * "eth0``||``181". inspectInstanceMetric adds them. executeQuery removes a metric's set when
     * it builds instance keys or drops a too-young object.
     */
    private final Map<Integer, Map<String, Set<String>>> instancesByObject = new HashMap<>();

    /**
     * Request ids sent to "visualization.render" whose reply has not yet reported progress of 100
     * or more. The size of this list is the concurrency limit that send() checks.
     */
    private final List<Long> runningQueries = new ArrayList<>();

    /**
     * Request ids waiting for a free slot, served first in, first out by send().
     */
    private final List<Long> queuedQueries = new ArrayList<>();

    /**
     * Contexts for the ids in queuedQueries. Each entry is removed when its id is dequeued, so the
     * two collections stay in step.
     */
    private final Map<Long, JsonObject> queryContexts = new HashMap<>();

    /**
     * Feeds polled metric events to updateContext. Created at the end of start() and stopped in
     * stop().
     */
    private EventEngine eventEngine;

    /**
     * Entity id to the ids of policies suppressed for that entity. An entity's set is removed once
     * it empties, so containsKey alone means at least one suppression exists.
     */
    private final Map<Long, Set<Long>> suppressedPolicies = new HashMap<>();

    /**
     * Metric name to its mapper object, which carries "mapper.plugin.ids",
     * "mapper.data.categories" and "mapper.instance". qualify() and assign() read the plugin ids
     * to tie a metric to the plugins that produce it.
     */
    private final JsonObject columns = new JsonObject();

    /**
     * Registers every consumer and the inspection timer, then starts the event engine, which
     * completes the promise. Policy loading runs asynchronously inside the column reply, so
     * deployment can finish before the indexes exist.
     */
    @Override
    public void start(final Promise<Void> promise) throws Exception {
        // Policies are read only after the column map is merged, because assign() resolves
        // untargeted policies through columns.
        vertx.eventBus().request("metric.column.mapper.query", "", reply -> {
            columns.mergeIn(((JsonObject) reply.result().body()).getJsonObject("metric-columns"));

            final var items = MetricPolicyConfigStore.getStore().getItems();

            try {
                for (var index = 0; index < items.size(); index++) {
                    final var policy = items.getJsonObject(index);

                    // A policy with no "policy.archived" key counts as not archived. Any other
                    // value than "no" excludes it.
                    if (PolicyEngineConstants.AIOPS_POLICY_TYPES.contains(policy.getString("policy.type")) &&
                            (!policy.containsKey("policy.archived") ||
                                    policy.getString("policy.archived").equalsIgnoreCase("no"))) {
                        final var policyContext = policy.getJsonObject("policy.context");

                        if (policyContext.containsKey("entity.type")) {
                            // Tag entities arrive as tag items and are swapped for their ids, so
                            // that lookups in policiesByTag and tag-overlap checks compare ids.
                            if (policyContext.getString("entity.type").equalsIgnoreCase("tag")) {
                                policy.put("policy.context", policyContext.put("entities",
                                        TagConfigStore.getStore().getIdsByItems(policyContext.getJsonArray("entities"))));
                            }
                        }

                        policies.put(policy.getLong("id"), policy);
                    }
                }

                // One full rebuild after all eligible policies are in, rather than one per policy.
                assign();
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        });

        // Column mapper changes may add a plugin to a metric, which can widen the entities of
        // untargeted policies.
        vertx.eventBus().localConsumer("column.mapper.update", message -> {
            updateColumnMapper((JsonObject) message.body());
        });

        // In dev mode a test consumer replies with snapshots of the plugin and instance maps.
        if (MotadataConfigUtil.devMode()) {
            vertx.eventBus().localConsumer("aiops.metric.policy.manager.test", message -> {
                message.reply(new JsonObject().put("plugin.objects", JsonObject.mapFrom(pluginsByObject))
                        .put("instance.objects", JsonObject.mapFrom(instancesByObject)));
            });
        }

        // On each tick, every object marked by a flush is matched against the indexes for each of
        // its flushed plugins. Only the newest qualifying policy per metric key is used, and only
        // when it is enabled and not suppressed for that entity. Entity ids are grouped under
        // "policyId``||``metric``||``plugin" and passed to executeQuery.
        vertx.setPeriodic(MotadataConfigUtil.getAIOpsPolicyInspectionTimerSeconds() * 1000L, timer -> {

            if (CommonUtil.traceEnabled()) {
                LOGGER.trace("AIOps policy inspection plugins qualified by object::" + pluginsByObject);
            }

            try {
                // The entry is removed after processing, so a flushed pair is inspected once per
                // flush. A later flush marks it again.
                final var pluginIterator = pluginsByObject.entrySet().iterator();
                final var qualifiedPolicies = new HashMap<String, List<Long>>();

                while (pluginIterator.hasNext()) {
                    final var entry = pluginIterator.next();

                    // Flush events key by "object.id". A non-positive config id means the object
                    // is unknown, and its entry is dropped without a query.
                    final var entityId = ObjectConfigStore.getStore().getIdByObjectId(entry.getKey());

                    if (entityId > 0) {
                        final var object = ObjectConfigStore.getStore().getItem(entityId);
                        // Object tags are combined with the instance tags of the object, so
                        // policies filed under either kind of tag qualify.
                        final var tags = object.getJsonArray("object.tags", new JsonArray())
                                .addAll(TagCacheStore.getStore().getInstanceTagsByObjectId(object.getInteger("object.id")));

                        for (final var plugin : entry.getValue()) {

                            // qualify() keeps only metric keys whose column mapper lists this
                            // plugin. For example, plugin 181 matches a metric whose
                            // "mapper.plugin.ids" contains 181.
                            qualify(object.getJsonArray("object.groups"), tags, entityId, CommonUtil.getInteger(plugin)).forEach((metricKey, value) -> {
                                if (!value.isEmpty()) {
                                    // The key is "type``||``metric", so segment 1 is the metric
                                    // name.
                                    final var metric = metricKey.split("``\\|\\|``")[1];

                                    // The lists are sorted newest first, so getFirst() is the
                                    // policy that takes precedence for this metric on this entity.
                                    final var policy = policies.get(value.getFirst());

                                    if (policy.getString("policy.state").equalsIgnoreCase("yes") &&
                                            (!suppressedPolicies.containsKey(entityId) ||
                                                    (suppressedPolicies.containsKey(entityId) && !suppressedPolicies.get(entityId).contains(value.getFirst())))) {
                                        // For example, policy 42, metric "m" and plugin 181 give
                                        // "42``||``m``||``181". executeQuery splits this back into
                                        // policy id, metric and plugin. Several entities sharing a
                                        // key are batched into one query.
                                        qualifiedPolicies.computeIfAbsent(policy.getLong("id") + "``||``" + metric +
                                                "``||``" + plugin, val -> new ArrayList<>()).add(entityId);
                                    }
                                }
                            });
                        }
                    }
                    // Removal happens even when the entity id is unknown.
                    pluginIterator.remove();
                }
                // Nothing is sent on a tick where no policy qualified.
                if (!qualifiedPolicies.isEmpty()) {
                    executeQuery(qualifiedPolicies);

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace("AIOps Policies qualified for inspection:" + qualifiedPolicies);
                    }
                } else {
                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace("No policies qualified for inspection");
                    }
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        });

        // Receives visualization replies. Completing a request frees a concurrency slot. Non-empty
        // results are forwarded to "aiops.metric.policy", one message per response for anomaly
        // policies and one per row for forecast and baseline policies.
        vertx.eventBus().localConsumer("aiops.metric.policy.response", message -> {
            try {
                final var event = (JsonObject) message.body();

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace("AIOps Metric Policy Response Received::" + event);
                }

                if (message.body() != null) {
                    // Partial progress replies keep their slot. Only a reply at 100 or more frees
                    // it, and then the oldest queued query goes out.
                    if (event.getInteger("query.progress") >= 100) {
                        runningQueries.remove(event.getLong("request.id"));

                        if (!queuedQueries.isEmpty()) {
                            send();
                        }
                    }

                    final var policy = policies.get(event.getLong("policy.id"));

                    // The binary "result" is unpacked into a JSON object with the result rows and
                    // the instance grouping name, which is empty when results are grouped by
                    // monitor only.
                    final var result = VisualizationConstants.unpack(Buffer.buffer(event.getBinary("result")), LOGGER, false, event, true, true);

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace("AIOps Metric Policy Response Received::" + result);
                    }

                    if (result.containsKey("result") && !result.getJsonArray("result").isEmpty()) {
                        final var instance = result.getString("instance");

                        final var rows = result.getJsonArray("result");

                        // Anomaly-style replies carry one series per column, so the object and
                        // instance are recovered from a column name, and all rows travel together.
                        if (!policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.FORECAST.getName()) &&
                                !policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.BASELINE.getName())) {
                            int objectId = -1;
                            var instanceValue = "";

                            final var row = rows.getJsonObject(0);

                            // the first non-timestamp column carries the object id (and instance, if any)
                            for (final var key : row.getMap().keySet()) {

                                if (key.equalsIgnoreCase("timestamp")) {
                                    continue;
                                }

                                // With instance grouping, a column such as "12###eth0^x" gives
                                // object id 12 and instance "eth0". Without it, "12^x" gives
                                // object id 12.
                                if (!instance.isEmpty()) {
                                    final var entityKey = key.split("\\^")[0];

                                    objectId = CommonUtil.getInteger(entityKey.split("###")[0]);

                                    instanceValue = entityKey.split("###")[1].trim();
                                } else {
                                    objectId = CommonUtil.getInteger(key.split("\\^")[0]);
                                }
                                // Only the first non-timestamp column is read, so a reply is taken
                                // to concern a single object and instance.
                                break;
                            }
                            // objectId stays -1 when every column is "timestamp".
                            vertx.eventBus().send("aiops.metric.policy", new JsonObject().put("instance", instanceValue)
                                    .put("event.timestamp", event.getLong("event.timestamp")).put("result", rows)
                                    .put("metric", event.getString("metric")).put("plugin.id", CommonUtil.getInteger(event.getValue("plugin.id")))
                                    .put("policy.id", event.getLong("policy.id"))
                                    .put("object.id", objectId));
                        } else {
                            // Forecast and baseline rows each carry their own "monitor" and
                            // instance columns. "monitor" is renamed to "object.id", and the
                            // instance value is read from the column named by the instance.
                            for (var i = 0; i < rows.size(); i++) {
                                final var row = rows.getJsonObject(i);
                                row.put("object.id", CommonUtil.getInteger(row.remove("monitor"))).put("instance", !instance.isEmpty() ?
                                        CommonUtil.getString(row.getValue(instance)) : "");
                                vertx.eventBus().send("aiops.metric.policy", row.put("event.timestamp", event.getLong("event.timestamp"))
                                        .put("metric", event.getString("metric")).put("plugin.id", CommonUtil.getInteger(event.getValue("plugin.id")))
                                        .put("policy.id", event.getLong("policy.id")));
                            }
                        }
                    }
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        });

        // Marks an object for the next inspection tick when a plugin's data is flushed for it and
        // some policy targets it by id, by one of its groups or by one of its tags.
        vertx.eventBus().localConsumer("datastore.flush", message -> {
            final var context = ((JsonObject) message.body()).getJsonObject("event.context");

            // The plugin string's leading "-"-separated segment is the plugin id. Only ids below
            // 10000 are tracked.
            final var pluginId = CommonUtil.getInteger(context.getString("plugin").split("-")[0]);

            if (pluginId < 10000) {
                context.getJsonArray("object").forEach(objectId -> {
                    final var object = ObjectConfigStore.getStore().getItemByObjectId(CommonUtil.getInteger(objectId));

                    if (object != null) {
                        // Instance tags and object tags are both checked against policiesByTag.
                        final var tags = TagCacheStore.getStore().getInstanceTagsByObjectId(CommonUtil.getInteger(objectId)).addAll(object.getJsonArray("object.tags", new JsonArray()));

                        if (policiesByObject.containsKey(object.getLong("id")) ||
                                object.getJsonArray("object.groups").stream().map(CommonUtil::getLong).anyMatch(policiesByGroup::containsKey) ||
                                tags.stream().map(CommonUtil::getLong).anyMatch(policiesByTag::containsKey)) {
                            // Keyed by "object.id", which the timer maps back to the config id.
                            pluginsByObject.computeIfAbsent(object.getInteger("object.id"), value -> new HashSet<>()).add(pluginId);
                        }
                    }
                });
            }
        });

        // Replies true only when the body is present and the policy is suppressed for that entity.
        // Otherwise it replies false.
        vertx.eventBus().localConsumer("metric.policy.suppress", message -> {
            final var event = (JsonObject) message.body();

            message.reply(message.body() != null && suppressedPolicies.containsKey(event.getLong("entity.id")) &&
                    suppressedPolicies.get(event.getLong("entity.id")).contains(event.getLong("policy.id")));
        });

        // Keeps policies, indexes and suppressions current as policies and objects change. Handler
        // exceptions go to the logger.
        vertx.eventBus().localConsumer("change.notification", message -> {
            final var event = (JsonObject) message.body();

            switch (EventBusConstants.ChangeNotificationType.valueOf((event.getString("change.notification.type")))) {
                // The id is removed from every index list. The metric keys and entity entries stay
                // even when a list empties. The cached policy state is cleaned up as well.
                case DELETE_POLICY -> {
                    policies.remove(event.getLong("id"));

                    policiesByObject.values().forEach(items -> {
                        for (final var objectPolicies : items.values()) {
                            objectPolicies.remove(event.getLong("id"));
                        }
                    });

                    policiesByGroup.values().forEach(items -> {
                        for (final var groupPolicies : items.values()) {
                            groupPolicies.remove(event.getLong("id"));
                        }
                    });

                    policiesByTag.values().forEach(items -> {
                        for (final var tagPolicies : items.values()) {
                            tagPolicies.remove(event.getLong("id"));
                        }
                    });

                    MetricPolicyCacheStore.getStore().cleanup(event.getLong("id"));

                    sort();
                }

                // The policy is reloaded from the config store and indexed again from scratch.
                // Types outside the AIOps set are ignored, and an archived policy is dropped from
                // policies before the rebuild.
                case ADD_POLICY, UPDATE_POLICY -> {
                    final var policy = MetricPolicyConfigStore.getStore().getItem(event.getLong("id"));

                    if (policy != null && PolicyEngineConstants.AIOPS_POLICY_TYPES.contains(policy.getString("policy.type"))) {
                        final var policyContext = policy.getJsonObject("policy.context");

                        // Same tag-item-to-id swap as at load time.
                        if (policyContext.containsKey("entity.type") &&
                                policyContext.getString("entity.type").equalsIgnoreCase("tag")) {
                            policy.put("policy.context", policyContext.put("entities",
                                    TagConfigStore.getStore().getIdsByItems(policyContext.getJsonArray("entities"))));
                        }

                        if (!policy.containsKey("policy.archived") || policy.getString("policy.archived").equalsIgnoreCase("no")) {
                            policies.put(event.getLong("id"), policy);
                        } else {
                            policies.remove(event.getLong("id"));
                        }

                        // A full rebuild, because entity type, entities or metric may all have
                        // changed.
                        assign();
                    }
                }

                case DELETE_OBJECT -> {
                    // An event carrying "metric.instances" concerns part of an object and leaves
                    // the index alone. Only whole-object deletion removes the entity's policies
                    // and cached state.
                    if (!event.containsKey("metric.instances") || event.getValue("metric.instances") == null) {
                        policiesByObject.remove(event.getLong("id"));

                        MetricPolicyCacheStore.getStore().deleteItem(event.getLong("id"));
                    }
                }

                case ADD_OBJECT -> {
                    // Rebuilding lets untargeted policies, resolved by plugin, pick up the new
                    // object.
                    assign();
                }

                case SUPPRESS_POLICY -> {
                    // Suppression is recorded only for policies currently indexed here.
                    if (message.body() != null && event.containsKey("entity.id") && policies.containsKey(event.getLong("policy.id"))) {
                        final var objectId = event.getLong("entity.id");

                        if (!suppressedPolicies.containsKey(objectId)) {
                            suppressedPolicies.put(objectId, new HashSet<>());
                        }
                        suppressedPolicies.get(objectId).add(event.getLong("policy.id"));
                    }
                }

                case UNSUPPRESS_POLICY -> {
                    // Unsuppressing an unknown entity is a no-op. The set is dropped when it
                    // empties.
                    if (message.body() != null && event.containsKey("entity.id") && suppressedPolicies.containsKey(event.getLong("entity.id"))) {
                        final var objectId = event.getLong("entity.id");

                        suppressedPolicies.get(objectId).remove(event.getLong("policy.id"));

                        if (suppressedPolicies.get(objectId).isEmpty()) {
                            suppressedPolicies.remove(objectId);
                        }
                    }
                }

                default -> {
                }
            }
        }).exceptionHandler(LOGGER::error);

        // The event type comes from the verticle config. Offsets are not persisted, so after a
        // restart events are not replayed from a stored position.
        eventEngine = new EventEngine().setEventType(config().getString("event.type")).setPersistEventOffset(false).setLogger(LOGGER)
                .setEventHandler(event -> updateContext(event)).start(vertx, promise);
    }

    /**
     * Handles each event-engine metric event. It finds the newest enabled, unsuppressed policy per
     * metric key for the event's object. For instance-level metrics, it hands the matching result
     * array to inspectInstanceMetric. Monitor-level metrics are not recorded here.
     */
    private void updateContext(final JsonObject event) {

        try {
            if (event.getJsonObject("result") != null && !event.getJsonObject("result").isEmpty()) {
                final var result = event.getJsonObject("result");

                // A missing "event.timestamp" falls back to now, and "metric.category" takes
                // precedence over "object.category".
                final var context = new JsonObject().put("metric.type", event.getString("metric.type"))
                        .put("event.timestamp", event.containsKey("event.timestamp") ? event.getLong("event.timestamp") :
                                DateTimeUtil.currentSeconds())
                        .put("object.category", event.containsKey("metric.category") ? event.getString("metric.category") :
                                event.getString("object.category"))
                        .put("plugin.id", event.getInteger("plugin.id")).put("entity.id", event.getLong("metric.object"));

                // "metric.object" is the config id. Events for unknown objects are skipped.
                final var item = ObjectConfigStore.getStore().getItem(event.getLong("metric.object"));

                if (item != null) {

                    // This uses the shared qualifier over all indexes, without the per-plugin
                    // filter of this class's qualify().
                    PolicyEngineConstants.qualify(event.getJsonArray("object.groups", new JsonArray()), event.getJsonArray("tags"),
                            event.getLong("metric.object"), policies, policiesByObject, policiesByGroup, policiesByTag).forEach((key, value) -> {

                        if (!value.isEmpty()) {

                            final var metric = key.split("``\\|\\|``")[1];
                            // First is newest, because the index lists are kept sorted by creation
                            // time, descending.
                            final var policyId = value.stream().findFirst().get();
                            final var policy = policies.get(policyId);

                            if (policy.getString("policy.state").equalsIgnoreCase("yes") &&
                                    (!suppressedPolicies.containsKey(event.getLong("metric.object")) ||
                                    (suppressedPolicies.containsKey(event.getLong("metric.object")) &&
                                            !suppressedPolicies.get(event.getLong("metric.object")).contains(policyId)))) {
                                final var policyContext = policy.getJsonObject("policy.context");

                                context.put("object.id", item.getInteger("object.id"))
                                        .put("metric", metric).put("id", policyId)
                                        .put("policy.type", policy.getString("policy.type"));

                                // The instance type is the part before "~" for metrics like
                                // "interface~in.packets", giving "interface". Otherwise the
                                // policy's "instance.type" is used.
                                if (metric.contains("~") || CommonUtil.isNotNullOrEmpty(policyContext.getString("instance.type"))) {
                                    final var instance = metric.contains("~") ? metric.split("~")[0] : policyContext.getString("instance.type");

                                    // The result must hold a non-empty array named after the
                                    // instance type, otherwise nothing is recorded for this
                                    // policy.
                                    if (result.containsKey(instance) && result.getJsonArray(instance) != null &&
                                            !result.getJsonArray(instance).isEmpty()) {
                                        context.put("instance", instance);

                                        inspectInstanceMetric(policyContext, result, context.put("policy.severity",
                                                policyContext.getJsonObject("policy.severity")));
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Records into instancesByObject every result entry that has the metric, passes the policy's
     * data filter and, for tag-targeted policies, has an instance tag among the policy's tag ids.
     * executeQuery later turns these records into entity keys.
     */
    private void inspectInstanceMetric(final JsonObject policyContext, final JsonObject result, final JsonObject context) {
        try {
            final var entries = result.getJsonArray(context.getString("instance"));

            // "filters" must be present in the policy context. "data.filter" may be absent, and
            // then every entry qualifies on the filter step.
            final var filter = policyContext.getJsonObject("filters").getJsonObject("data.filter", null);

            if (entries != null && !entries.isEmpty()) {
                final var policyByTag = policyContext.containsKey("entity.type") &&
                        policyContext.getString("entity.type").equalsIgnoreCase("tag");

                // These are tag ids, converted when the policy was loaded.
                final var entities = policyByTag ? policyContext.getJsonArray("entities") : null;

                if (filter != null && !filter.isEmpty()) {
                    // Only the first condition group is evaluated.
                    final var conditionGroup = filter.getJsonArray("groups").getJsonObject(0);

                    final var operator = conditionGroup.getString("operator");

                    final var conditions = conditionGroup.getJsonArray("conditions");

                    // The condition results combine by the group operator. Each entry starts
                    // unsatisfied, so an empty condition list passes nothing.
                    for (var i = 0; i < entries.size(); i++) {

                        var satisfied = false;

                        final var entry = entries.getJsonObject(i);

                        for (var j = 0; j < conditions.size(); j++) {
                            final var condition = conditions.getJsonObject(j);

                            // A "^" suffix is dropped, so "interface~name^last" is compared
                            // through the entry field "interface~name".
                            final var operand = condition.getString("operand").contains("^") ? condition.getString("operand").split("\\^")[0] :
                                    condition.getString("operand");

                            if (entry.containsKey(operand)) {
                                // The include or exclude flag of the group is passed, so
                                // evaluateCondition decides how a match counts.
                                satisfied = PolicyEngineConstants.evaluateCondition(conditionGroup.getString("filter").equalsIgnoreCase("include"),
                                        condition.getString("operator"), condition.getValue("value"), entry.getValue(operand));

                                // This short-circuits: OR stops at the first true condition, AND
                                // at the first false. When the loop runs out, satisfied holds the
                                // result of the last condition evaluated.
                                if ((satisfied && operator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName())) ||
                                        (!satisfied && operator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName()))) {
                                    break;
                                }
                            } else {
                                // A missing field counts as false. Under OR the loop continues, so
                                // a later condition can still satisfy the entry.
                                satisfied = false;

                                if (operator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName())) {
                                    break;
                                }
                            }
                        }
                        if (satisfied && entry.containsKey(context.getString("metric"))) {
                            // The tag cache key is the object id, the instance type and the
                            // instance value joined by a fixed separator. Interfaces are keyed by
                            // "interface~index" rather than by their instance value.
                            final var tags = TagCacheStore.getStore().getTags(context.getInteger("object.id") + "¡°" +
                                    context.getString("instance") + "¡°" + (context.getString("instance").equalsIgnoreCase("interface") ?
                                    entry.getString("interface~index") : entry.getString(context.getString("instance"))));

                            // Non-tag policies skip the tag test. Tag policies need at least one
                            // shared tag id.
                            if (!policyByTag || (tags != null && entities != null && entities.stream().map(CommonUtil::getLong).anyMatch(tags::contains))) {
                                // The value is stored as "instanceValue``||``pluginId".
                                // executeQuery splits it on "``||``" into the instance and the
                                // plugin.
                                instancesByObject.computeIfAbsent(context.getInteger("object.id"), value -> new HashMap<>())
                                        .computeIfAbsent(context.getString("metric"), value -> new HashSet<>()).add(CommonUtil.getString(entry
                                                .getValue(context.getString("instance"))) + "``||``" + context.getInteger("plugin.id"));
                            }
                        }
                    }
                } else {
                    // Without a filter, every entry that carries the metric qualifies, subject to
                    // the tag test.
                    for (var i = 0; i < entries.size(); i++) {
                        final var entry = entries.getJsonObject(i);

                        final var tags = TagCacheStore.getStore().getTags(context.getInteger("object.id") + "¡°" +
                                context.getString("instance") + "¡°" + (context.getString("instance").equalsIgnoreCase("interface") ?
                                entry.getString("interface~index") : entry.getString(context.getString("instance"))));

                        if (entry.containsKey(context.getString("metric")) &&
                                (!policyByTag || (tags != null && entities != null && entities.stream().map(CommonUtil::getLong).anyMatch(tags::contains)))) {
                            instancesByObject.computeIfAbsent(context.getInteger("object.id"), value -> new HashMap<>())
                                    .computeIfAbsent(context.getString("metric"), value -> new HashSet<>()).add(CommonUtil.getString(entry
                                            .getValue(context.getString("instance"))) + "``||``" + context.getInteger("plugin.id"));
                        }
                    }
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Collects metric keys and policy ids for one object and plugin, from the object index, then
     * its groups, then its tags. A key is admitted only when its metric's mapper lists the plugin.
     * A metric missing from columns throws inside the try, and the map built so far is returned.
     */
    private Map<String, List<Long>> qualify(final JsonArray groups, final JsonArray tags, final long objectId, final int pluginId) {
        final var qualifiedPolicies = new HashMap<String, List<Long>>();

        // Lists drawn from a single source are already newest first. A re-sort is needed only when
        // a group or tag adds ids to a key that was already present.
        var sort = false;

        try {
            if (policiesByObject.containsKey(objectId)) {
                for (final var entry : policiesByObject.get(objectId).entrySet()) {
                    // The metric is segment 1 of "type``||``metric", trimmed before the column
                    // lookup.
                    if (columns.getJsonObject(entry.getKey().split("``\\|\\|``")[1].trim()).getJsonArray("mapper.plugin.ids")
                            .stream().map(CommonUtil::getInteger).anyMatch(plugin -> plugin == pluginId)) {
                        qualifiedPolicies.computeIfAbsent(entry.getKey(), value -> new ArrayList<>());
                        for (final var policy : entry.getValue()) {
                            if (!qualifiedPolicies.get(entry.getKey()).contains(policy)) {
                                qualifiedPolicies.get(entry.getKey()).add(policy);
                            }
                        }
                    }
                }
            }

            for (var index = 0; index < groups.size(); index++) {
                final var group = groups.getLong(index);

                if (policiesByGroup.containsKey(group)) {
                    for (final var entry : policiesByGroup.get(group).entrySet()) {
                        // An already admitted key skips the plugin check and just merges further
                        // policy ids, without duplicates.
                        if (qualifiedPolicies.containsKey(entry.getKey())) {
                            sort = true;
                        } else {
                            if (columns.getJsonObject(entry.getKey().split("``\\|\\|``")[1].trim()).getJsonArray("mapper.plugin.ids")
                                    .stream().map(CommonUtil::getInteger).anyMatch(plugin -> plugin == pluginId)) {
                                qualifiedPolicies.put(entry.getKey(), new ArrayList<>());
                            }
                        }

                        for (final var policy : entry.getValue()) {
                            if (qualifiedPolicies.containsKey(entry.getKey()) && !qualifiedPolicies.get(entry.getKey()).contains(policy)) {
                                qualifiedPolicies.get(entry.getKey()).add(policy);
                            }
                        }
                    }
                }
            }

            for (var index = 0; index < tags.size(); index++) {
                final var tagId = tags.getLong(index);

                if (policiesByTag.containsKey(tagId)) {
                    for (final var entry : policiesByTag.get(tagId).entrySet()) {
                        if (qualifiedPolicies.containsKey(entry.getKey())) {
                            sort = true;
                        } else {
                            if (columns.getJsonObject(entry.getKey().split("``\\|\\|``")[1].trim()).getJsonArray("mapper.plugin.ids")
                                    .stream().map(CommonUtil::getInteger).anyMatch(plugin -> plugin == pluginId)) {
                                qualifiedPolicies.put(entry.getKey(), new ArrayList<>());
                            }
                        }

                        for (final var policy : entry.getValue()) {
                            if (qualifiedPolicies.containsKey(entry.getKey()) && !qualifiedPolicies.get(entry.getKey()).contains(policy)) {
                                qualifiedPolicies.get(entry.getKey()).add(policy);
                            }
                        }
                    }
                }
            }

            // Merged lists are ordered by "policy.creation.time", descending, so callers can keep
            // taking the first element as the newest policy.
            if (sort) {
                for (final var entry : qualifiedPolicies.entrySet()) {
                    if (entry.getValue().size() > 1) {
                        entry.getValue().sort(Comparator.comparing(item -> policies.get(CommonUtil.getLong(item)).getLong("policy.creation.time")).reversed());
                    }
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
        return qualifiedPolicies;
    }

    /**
     * Called when a metric gains a plugin. It rebuilds everything, but only if some policy other
     * than availability watches that metric.
     */
    private void assign(final String metric) {
        var update = false;

        for (final var policy : policies.values()) {
            if (!policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName()) &&
                    policy.getJsonObject("policy.context").getString("metric")
                            .equalsIgnoreCase(metric)) {
                update = true;
            }
        }

        if (update) {
            assign();
        }
    }

    /**
     * Rebuilds the three indexes from policies. The clears come first, so removed policies and
     * entity changes leave no stale entries.
     */
    private void assign() {

        policiesByObject.clear();
        policiesByGroup.clear();
        policiesByTag.clear();

        policies.forEach((key, value) -> {

            // For example, type "anomaly" with metric "m" gives "anomaly``||``m".
            final var metric = value.getString("policy.type") + "``||``" +
                    value.getJsonObject("policy.context").getString("metric");

            var policyByObject = true;
            var policyByTag = true;

            final JsonArray entities;

            final var policyContext = value.getJsonObject("policy.context");

            // Explicit entities decide the index: group goes to policiesByGroup, tag to
            // policiesByTag, and any other entity type to policiesByObject.
            if (policyContext.getJsonArray("entities") != null &&
                    !policyContext.getJsonArray("entities").isEmpty()) {
                entities = policyContext.getJsonArray("entities");

                if (policyContext.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {
                    policyByObject = false;
                    policyByTag = false;
                } else if (policyContext.getString("entity.type").equalsIgnoreCase("tag")) {
                    policyByObject = false;
                }
            } else {
                // With no explicit entities, the policy applies to every object with a matching
                // plugin. Availability policies use the availability plugin, and others use the
                // metric's mapped plugins. A metric absent from columns indexes the policy
                // nowhere.
                if (value.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName())) {
                    entities = ObjectConfigStore.getStore().getItemsByPlugin(new JsonArray().add(ObjectManagerCacheStore.getStore()
                            .getPluginIdByMetricPlugin(NMSConstants.MetricPlugin.AVAILABILITY.getName())), true);
                } else {
                    if (!columns.isEmpty() && columns.containsKey(policyContext.getString("metric"))) {
                        entities = ObjectConfigStore.getStore().getItemsByPlugin(columns.getJsonObject(policyContext.getString("metric"))
                                .getJsonArray("mapper.plugin.ids"), true);
                    } else {
                        entities = new JsonArray();
                    }
                }
            }
            // Both flags stay true for untargeted policies, so they land in policiesByObject.
            assign(value.getLong("id"), metric, entities, policyByObject ? policiesByObject : (policyByTag ? policiesByTag : policiesByGroup));
        });
        // Re-sorts every list so each key's first id is its newest policy.
        sort();
    }

    /**
     * Adds the policy id under each entity and metric key, creating the maps on first use and
     * skipping duplicates. A non-numeric entity throws, and the error is logged after the earlier
     * entities are added.
     */
    private void assign(final long policyId, final String metricKey, final JsonArray entities,
                        final Map<Long, Map<String, List<Long>>> policiesByEntity) {
        try {
            for (var i = 0; i < entities.size(); i++) {
                final var object = entities.getLong(i);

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
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Orders every index list by "policy.creation.time", descending. Every id in the lists must
     * still be in policies, which is why deletion removes ids from the lists as well.
     */
    private void sort() {

        for (final var values : policiesByObject.values()) {
            for (final var entry : values.entrySet()) {
                entry.getValue().sort(Comparator.comparing(item -> policies.get(CommonUtil.getLong(item)).getLong("policy.creation.time")).reversed());
            }
        }

        for (final var values : policiesByGroup.values()) {
            for (final var entry : values.entrySet()) {
                entry.getValue().sort(Comparator.comparing(item -> policies.get(CommonUtil.getLong(item)).getLong("policy.creation.time")).reversed());
            }
        }

        for (final var values : policiesByTag.values()) {
            for (final var entry : values.entrySet()) {
                entry.getValue().sort(Comparator.comparing(item -> policies.get(CommonUtil.getLong(item)).getLong("policy.creation.time")).reversed());
            }
        }
    }

    /**
     * Applies a metric column update. The mapper string splits into at least four tokens: token 0
     * is a data category, token 1 a plugin id, token 2 the metric name and token 3 the instance.
     * The -1 limit keeps empty trailing tokens, so token 3 exists even when blank.
     */
    private void updateColumnMapper(final JsonObject event) {
        try {
            if (event.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name())) {
                final var tokens = event.getString("mapper").split("§", -1);

                if (!columns.containsKey(tokens[2])) {
                    columns.put(tokens[2], new JsonObject());
                }
                final var mapper = columns.getJsonObject(tokens[2]);

                var plugins = mapper.getJsonArray("mapper.plugin.ids");
                if (plugins == null) {
                    plugins = new JsonArray(new ArrayList<>(1));
                }

                var categories = mapper.getJsonArray("mapper.data.categories");
                if (categories == null) {
                    categories = new JsonArray(new ArrayList<>(1));
                }

                // Categories and plugin ids are added without duplicates. The instance value is
                // overwritten on each update.
                if (!categories.contains(CommonUtil.getInteger(tokens[0]))) {
                    mapper.put("mapper.data.categories", categories.add(CommonUtil.getInteger(tokens[0])));
                }

                mapper.put("mapper.instance", tokens[3]);

                // A reindex happens only when the plugin is new, because only plugin ids change
                // which entities untargeted policies resolve to.
                if (!plugins.contains(CommonUtil.getInteger(tokens[1]))) {
                    mapper.put("mapper.plugin.ids", plugins.add(CommonUtil.getInteger(tokens[1])));
                    assign(tokens[2]);
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Turns each "policyId``||``metric``||``plugin" key and its entity list into visualization
     * requests. Timeline and granularity depend on the policy type. Instance metrics are narrowed
     * by instance keys. Lists longer than the datastore batch size are split into separate
     * requests.
     */
    private void executeQuery(final Map<String, List<Long>> qualifiedPolicies) {
        try {
            qualifiedPolicies.forEach((key, value) -> {

                final var tokens = key.split("``\\|\\|``");

                final var policyId = CommonUtil.getLong(tokens[0]);

                final var policy = policies.get(policyId);

                // This base request is a grid over today at 5-minute granularity with one metric
                // data source. The branches below override the category, timeline, granularity and
                // result type.
                final var context = new JsonObject("{\"visualization.timeline\":{\"relative.timeline\":\"today\",\"visualization.time.range.inclusive\":\"no\"}," +
                        "\"visualization.granularity\":\"5 m\",\"visualization.properties\":{\"grid\":{\"searchable\"" +
                        ":\"yes\",\"column.selection\":\"no\",\"header\":\"yes\",\"style\":{\"header.font.size\":\"small\"}}},\"granularity\":{\"unit\":\"m\",\"value\":5}," +
                        "\"user.name\":\"admin\",\"id\":-1,\"visualization.category\":\"Chart\",\"visualization.data.sources\":[{\"type\":\"metric\"," +
                        "\"filters\":{\"data.filter\":{},\"result.filter\":{}},\"data.points\":[]}],\"visualization.type\":\"Grid\"}");

                final var metric = tokens[1].trim();

                // Instance-level metrics are written as "instance~metric".
                final var instanceRequest = metric.contains("~");

                context.put("passover.step1.query", "yes");
                final String timeline;

                // Forecast requests use the last 24 hours at 15 minutes, compacted, with no
                // object-age filter.
                if (policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.FORECAST.getName())) {
                    timeline = VisualizationConstants.VisualizationTimeline.LAST_24_HOURS.getName();

                    context.put("visualization.category", VisualizationConstants.VisualizationCategory.FORECAST.getName());

                    context.put("visualization.granularity", "15 m");

                    context.put("visualization.result.type", VisualizationConstants.VisualizationResultType.COMPACTED.getName());
                } else if (policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.BASELINE.getName())) {
                    timeline = VisualizationConstants.VisualizationTimeline.LAST_15_DAYS.getName();

                    context.put("visualization.category", VisualizationConstants.VisualizationCategory.BASELINE.getName());

                    context.put("visualization.granularity", "30 m");

                    // Young objects are removed from the shared entity list itself, so later
                    // batching and the empty check see only the objects that remain.
                    final var iterator = value.iterator();

                    while (iterator.hasNext()) {
                        final var object = ObjectConfigStore.getStore().getItem(iterator.next());

                        if (DateTimeUtil.currentSeconds() - object.getLong("object.creation.time.seconds") < BASELINE_TRIGGER_INTERVAL_SECONDS) {
                            iterator.remove();
                        }
                    }
                    context.put("visualization.result.type", VisualizationConstants.VisualizationResultType.COMPACTED.getName());
                } else {
                    long creationTimeSeconds= 0;

                    final var iterator = value.iterator();

                    // skip recently created objects and find the oldest creation time among the rest
                    while (iterator.hasNext()) {

                        final var object = ObjectConfigStore.getStore().getItem(iterator.next());

                        // Pending instance keys of a dropped object are discarded, so they are not
                        // reused on a later tick.
                        if (DateTimeUtil.currentSeconds() - object.getLong("object.creation.time.seconds") < ANOMALY_TRIGGER_INTERVAL_SECONDS) {
                            iterator.remove();

                            if (instancesByObject.containsKey(object.getInteger("object.id"))) {
                                instancesByObject.get(object.getInteger("object.id")).remove(metric);
                            }
                        } else {
                            if (creationTimeSeconds > 0) {
                                if (object.getLong("object.creation.time.seconds") < creationTimeSeconds) {
                                    creationTimeSeconds = object.getLong("object.creation.time.seconds");
                                }
                            } else {
                                creationTimeSeconds = object.getLong("object.creation.time.seconds");
                            }
                        }
                    }
                    context.put("visualization.granularity", "30 m");

                    // Whole days since the oldest remaining object was created. For example, 3.5
                    // days gives 3, which means "-3d" at 15 minutes. 0 or 1 gives the last 24
                    // hours at 5 minutes, 7 to 89 gives "-Nd" at 30 minutes, and 90 or more gives
                    // "-90d". If every object was dropped, the base stays 0 and the duration
                    // exceeds 90.
                    final var duration = (TimeUnit.DAYS.convert(DateTimeUtil.currentSeconds() - creationTimeSeconds, TimeUnit.SECONDS));

                    if (duration >= 90) {
                        timeline = "-90d";
                    } else {
                        if (duration <= 1) {
                            context.put("visualization.granularity", "5 m");
                        } else if (duration <= 6) {
                            context.put("visualization.granularity", "15 m");
                        }

                        timeline = duration <= 1 ? VisualizationConstants.VisualizationTimeline.LAST_24_HOURS.getName() : "-" + duration + "d";
                    }

                    context.put("publish.sub.query.progress", true).put("visualization.category", VisualizationConstants.VisualizationCategory.ANOMALY.getName())
                            .put("visualization.type", "Line");

                    // "data.points" is taken from the policy context, and -1 when absent.
                    context.getJsonObject("visualization.properties").put("anomaly", new JsonObject().put("data.points",
                            policy.getJsonObject("policy.context").getInteger("data.points", -1)));

                    context.put("visualization.result.type", VisualizationConstants.VisualizationResultType.EXTENDED.getName());
                }

                final var dataSource = context.getJsonArray("visualization.data.sources").getJsonObject(0);

                // Every entity is averaged over the metric named by the key's middle segment.
                final var dataPoint = new JsonObject().put("aggregator", DatastoreConstants.AggregationType.AVG.getName())
                        .put("data.point", key.split("``\\|\\|``")[1]);

                dataPoint.put("entity.type", VisualizationConstants.VisualizationGrouping.MONITOR.getName());

                dataPoint.put("entities", value);

                context.getJsonObject("visualization.timeline").put("relative.timeline", timeline);

                dataSource.put("data.points", new JsonArray().add(dataPoint));

                final var instanceKeys = new ArrayList<String>();

                final var id = CommonUtil.newEventId();

                if (instanceRequest) {
                    // Consumes each entity's recorded instances for this metric. For example,
                    // object 12 with "eth0``||``181" becomes "12^eth0^metric``||``181-" followed
                    // by the metric name that MetricConfigStore gives for plugin 181.
                    value.forEach(entity -> {
                        if (instancesByObject.containsKey(ObjectConfigStore.getStore().getObjectId(entity)) &&
                                instancesByObject.get(ObjectConfigStore.getStore().getObjectId(entity)).containsKey(metric)) {

                            for (final var instance : instancesByObject.get(ObjectConfigStore.getStore().getObjectId(entity)).remove(metric)) {
                                instanceKeys.add(ObjectConfigStore.getStore().getObjectId(entity) + "^" + (instance.split("``\\|\\|``")[0]) +
                                        "^" + metric + "``||``" + instance.split("``\\|\\|``")[1] + "-" + MetricConfigStore.getStore()
                                        .getMetricName(CommonUtil.getInteger(instance.split("``\\|\\|``")[1])));
                            }
                        }
                    });

                    // Grouping by monitor and instance type produces the column names parsed in
                    // the response handler.
                    dataSource.put("visualization.result.by", new JsonArray()
                            .add(VisualizationConstants.VisualizationGrouping.MONITOR.getName()).add(metric.split("~")[0]));
                } else {
                    dataSource.put("visualization.result.by", new JsonArray()
                            .add(VisualizationConstants.VisualizationGrouping.MONITOR.getName()));
                }

                if (!value.isEmpty()) {
                    if (instanceRequest) {
                        if (!instanceKeys.isEmpty()) {
                            // Each batch fills the shared dataPoint first and then copies the
                            // context. Every queued request therefore holds its own keys and its
                            // own request id, which frees its slot when that batch completes.
                            if (instanceKeys.size() > DatastoreConstants.DATASTORE_REQUEST_BATCH_SIZE) {
                                for (var i = 0; i < instanceKeys.size(); i += DatastoreConstants.DATASTORE_REQUEST_BATCH_SIZE) {
                                    final var entityKeys = new HashMap<>();

                                    instanceKeys.subList(i, Math.min(i + DatastoreConstants.DATASTORE_REQUEST_BATCH_SIZE, instanceKeys.size())).forEach(entityKey ->
                                            entityKeys.put(entityKey.split("``\\|\\|``")[0], entityKey.split("``\\|\\|``")[1]));

                                    dataPoint.put("entity.keys", entityKeys);

                                    final var batchId = CommonUtil.newEventId();

                                    send(batchId, context.copy().put("event.timestamp", DateTimeUtil.currentSeconds()).put("request.id", batchId)
                                            .put("metric", metric).put("policy.id", policyId).put("user.name", "admin")
                                            .put("plugin.id", tokens[2])
                                            .put("event.type", "aiops.metric.policy.response"));
                                }
                            } else {
                                // A single batch reuses the context and the id generated above,
                                // without copying.
                                final var entityKeys = new HashMap<>();

                                instanceKeys.forEach(entityKey -> entityKeys.put(entityKey.split("``\\|\\|``")[0], entityKey.split("``\\|\\|``")[1]));

                                dataPoint.put("entity.keys", entityKeys);

                                send(id, context.put("event.timestamp", DateTimeUtil.currentSeconds()).put("request.id", id)
                                        .put("metric", metric).put("policy.id", policyId).put("plugin.id", tokens[2])
                                        .put("user.name", "admin")
                                        .put("event.type", "aiops.metric.policy.response"));
                            }
                        } else {
                            LOGGER.warn("No instances qualified for AIOps policy inspection");
                        }
                    } else {
                        // The same copy-per-batch scheme over entity ids. Each batch's dataPoint
                        // holds a subList view of the entity list.
                        if (value.size() > DatastoreConstants.DATASTORE_REQUEST_BATCH_SIZE) {

                            for (var i = 0; i < value.size(); i += DatastoreConstants.DATASTORE_REQUEST_BATCH_SIZE) {

                                dataPoint.put("entities", value.subList(i, Math.min(i + DatastoreConstants.DATASTORE_REQUEST_BATCH_SIZE,
                                        value.size())));

                                final var batchId = CommonUtil.newEventId();

                                send(batchId, context.copy().put("event.timestamp", DateTimeUtil.currentSeconds()).put("request.id", batchId)
                                        .put("metric", metric).put("policy.id", policyId).put("plugin.id", tokens[2])
                                        .put("user.name", "admin")
                                        .put("event.type", "aiops.metric.policy.response"));
                            }
                        } else {
                            send(id, context.put("event.timestamp", DateTimeUtil.currentSeconds()).put("request.id", id)
                                    .put("metric", metric).put("policy.id", policyId).put("plugin.id", tokens[2])
                                    .put("user.name", "admin")
                                    .put("event.type", "aiops.metric.policy.response"));
                        }
                    }
                } else {
                    LOGGER.warn("No entities qualified for AIOps policy inspection");
                }
            });
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Dequeues the oldest waiting query. The caller checks that the queue is not empty, and the
     * response handler has already freed a slot.
     */
    private void send() {
        final var id = queuedQueries.removeFirst();

        send(id, queryContexts.remove(id));
    }

    // at most four queries run at once; the rest wait in the queue
    private void send(final long id, final JsonObject context) {
        // If four requests are running, the context is parked until a response at 100 or more
        // frees a slot. Otherwise the request is sent and counted as running.
        if (runningQueries.size() == 4) {
            queryContexts.put(id, context);
            queuedQueries.add(id);
        } else {
            runningQueries.add(id);

            vertx.eventBus().send("visualization.render", context);
        }
    }

    /**
     * Stopping the event engine completes the promise.
     */
    @Override
    public void stop(final Promise<Void> promise) throws Exception {
        eventEngine.stop(vertx, promise);
    }
}
