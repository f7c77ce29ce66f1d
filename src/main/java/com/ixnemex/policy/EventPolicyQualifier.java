/*
 * Matches incoming events against active event policies and forwards each match on the
 * "event.policy" address. On start it loads the event column map, reads the non-archived,
 * non-scheduled policies from the config store and builds three indexes: policy ids per event
 * source, per source type and per source group, each keyed by data point. Change notifications
 * edit the policy and filter maps and then rebuild those indexes, and suppress notifications mark
 * policies that matching must skip. Each event handed over by the EventEngine is resolved to its
 * source record, and its candidate policies are gathered from the indexes. Each candidate is
 * checked for type, state, suppression, required columns and its data filter before a reduced
 * result is sent.
 */
package com.ixnemex.policy;

import com.ixnemex.api.APIConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.store.EventPolicyConfigStore;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventPolicyQualifier extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(EventPolicyQualifier.class, "policy", "Event Policy Qualifier");

    /**
     * Active policies by id; the indexes below hold only ids, so every id they return is looked up
     * here during matching.
     */
    private final Map<Long, JsonObject> policies = new HashMap<>();

    /**
     * Per policy id, the event columns copied into the outgoing result: the policy's result-by
     * columns followed by its data point, or just the data point.
     */
    private final Map<Long, JsonArray> filters = new HashMap<>();

    /**
     * Event column name to mapper details, filled from the column mapper query and kept current by
     * column update messages; its "mapper.plugin.ids" decide which sources a column-based policy
     * applies to.
     */
    private final JsonObject eventColumns = new JsonObject();

    /**
     * Event source to data point to policy ids; cleared and rebuilt on every call to qualify().
     */
    private final Map<String, Map<String, List<Long>>> policiesBySource = new HashMap<>();

    private final Map<String, Map<String, List<Long>>> policiesBySourceType = new HashMap<>();

    /**
     * Source group id to data point to policy ids, built from policies whose entity type is a
     * group.
     */
    private final Map<Long, Map<String, List<Long>>> policiesByGroup = new HashMap<>();

    private EventEngine eventEngine;

    /**
     * Ids of policies whose matches are skipped until an unsuppress notification arrives; also
     * answered through the "event.policy.suppress" consumer.
     */
    private final Set<Long> suppressedPolicies = new HashSet<>();

    @Override
    public void start(final Promise<Void> promise) throws Exception { // NOSONAR

        // Policy loading waits for the column map reply, because qualify() needs eventColumns to
        // index policies that target a mapped column.
        this.vertx.eventBus().request("event.column.mapper.query", "", reply -> { // NOSONAR

            this.eventColumns.mergeIn(((JsonObject) reply.result().body()).getJsonObject("event-columns"));

            try {

                final JsonArray items = EventPolicyConfigStore.getStore().getItems();

                for (int index = 0; index < items.size(); index++) {

                    final JsonObject policy = items.getJsonObject(index);

                    // A policy is loaded only when each of its archived and scheduled flags is
                    // absent or "no".
                    if (!policy.containsKey("policy.archived")
                            || policy.getString("policy.archived").equalsIgnoreCase("no")) {

                        if (!policy.containsKey("policy.scheduled")
                                || policy.getString("policy.scheduled").equalsIgnoreCase("no")) {

                            this.policies.put(policy.getLong("id"), policy);

                            final JsonObject context = policy.getJsonObject("policy.context");

                            if (context.containsKey("policy.result.by")) {

                                // For result-by ["src.ip","dst.ip"] and data point "bytes", the
                                // filter becomes ["src.ip","dst.ip","bytes"].
                                this.filters.put(policy.getLong("id"), new JsonArray().addAll(context.getJsonArray("policy.result.by").add(context.getString("data.point"))));
                            } else {

                                this.filters.put(policy.getLong("id"), new JsonArray().add(context.getString("data.point")));
                            }
                        }

                    }

                }

                // Indexes are built once, after all policies are in the map.
                this.qualify();

            } catch (final Exception exception) {

                LOGGER.error(exception);
            }
        });

        this.vertx.eventBus().localConsumer("column.mapper.update", message -> {

            try {

                final JsonObject event = (JsonObject) message.body();

                // The limit of -1 keeps trailing empty tokens, so a mapper string that ends in the
                // separator still yields the same token count.
                final String[] tokens = event.getString("mapper").split("§", -1);

                if (event.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_EVENT_COLUMN.name())) {

                    PolicyEngineConstants.update(this.eventColumns, tokens, false);
                }
            } catch (final Exception exception) {

                LOGGER.error(exception);
            }
        }).exceptionHandler(LOGGER::error);

        // The engine delivers events of the configured type to qualify(event) and completes the
        // start promise; event offsets are persisted.
        this.eventEngine = new EventEngine().setEventType(this.config().getString("event.type"))
                .setPersistEventOffset(true).setLogger(LOGGER)
                .setEventHandler(event -> this.qualify(event)).start(this.vertx, promise);

        this.vertx.eventBus().localConsumer("change.notification", message -> {

            final JsonObject event = (JsonObject) message.body();

            final EventBusConstants.ChangeNotificationType notificationType = EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"));

            switch (notificationType) {

                case ADD_POLICY: // NOSONAR

                case UPDATE_POLICY:

                    // Add and update share this path: the policy is reread from the store, and its
                    // filter entry is refreshed even when the policy is dropped from the active
                    // map as archived or scheduled.
                    final JsonObject policy = EventPolicyConfigStore.getStore().getItem(event.getLong("id"));

                    if ((!policy.containsKey("policy.archived") || policy.getString("policy.archived").equalsIgnoreCase("no"))
                            && (!policy.containsKey("policy.scheduled") || policy.getString("policy.scheduled").equalsIgnoreCase("no"))) {

                        this.policies.put(policy.getLong("id"), policy);

                    } else {

                        this.policies.remove(policy.getLong("id"));
                    }

                    final JsonObject context = policy.getJsonObject("policy.context");

                    if (context.containsKey("policy.result.by")) {

                        this.filters.put(policy.getLong("id"), new JsonArray().addAll(context.getJsonArray("policy.result.by").add(context.getString("data.point"))));
                    } else {

                        this.filters.put(policy.getLong("id"), new JsonArray().add(context.getString("data.point")));
                    }

                    // Every policy change rebuilds all three indexes, not just the entries for
                    // this policy.
                    this.qualify();

                    break;

                case DELETE_POLICY:

                    // Delete uses only the id from the notification, since the store no longer
                    // holds the policy.
                    this.policies.remove(event.getLong("id"));

                    this.filters.remove(event.getLong("id"));

                    this.qualify();

                    break;

                case SUPPRESS_POLICY:

                   // Only a policy currently in the active map can be suppressed; an unknown id is
                   // ignored.
                   if(message.body() != null && this.policies.containsKey(event.getLong("policy.id"))) {

                       this.suppressedPolicies.add(event.getLong("policy.id"));
                   }

                    break;

                case UNSUPPRESS_POLICY:

                    // Unsuppress removes the id without checking the active map, so a deleted
                    // policy's id can still be cleared.
                    if(message.body() != null) {

                        this.suppressedPolicies.remove(event.getLong("policy.id"));
                    }
                   break;

                default:
                    break;
            }
        }).exceptionHandler(LOGGER::error);

        this.vertx.eventBus().localConsumer("event.policy.suppress", message -> {

          // Replies true only when the body names a policy id present in the suppressed set.
          message.reply((message.body() != null && this.suppressedPolicies.contains(((JsonObject) message.body()).getLong("policy.id"))));

        });

    }

    /**
     * Rebuilds the source, source type and group indexes from the active policies. Policies with
     * an entity list go to the index their entity type selects. Policies without one are spread
     * over event sources chosen by their data point.
     */
    private void qualify() { // NOSONAR

        // Clearing first means entries for removed or changed policies do not survive the rebuild.
        this.policiesBySource.clear();

        this.policiesByGroup.clear();

        this.policiesBySourceType.clear();

        try {

            this.policies.forEach((key, value) -> {

                final JsonObject policyContext = value.getJsonObject("policy.context");

                final String dataPoint = policyContext.getString("data.point");

                if (policyContext.getJsonArray("entities") != null && !policyContext.getJsonArray("entities").isEmpty()) {

                    final JsonArray entities = policyContext.getJsonArray("entities");

                    // A group entity list holds group ids and goes to the numeric-keyed index;
                    // source type and plain source lists are keyed by string.
                    if (policyContext.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {

                        this.assignById(value.getLong("id"), dataPoint, entities, this.policiesByGroup);

                    } else {

                        if (policyContext.getString("entity.type").equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.EVENT_SOURCE_TYPE.getName())) {

                            this.assignBySource(value.getLong("id"), dataPoint, entities, this.policiesBySourceType);

                        } else {

                            this.assignBySource(value.getLong("id"), dataPoint, entities, this.policiesBySource);
                        }
                    }

                } else {

                    final JsonArray entities;

                    // Policies on these generic data points apply to every event source the store
                    // knows.
                    if (dataPoint.equalsIgnoreCase("message") || dataPoint.equalsIgnoreCase("event.category") || dataPoint.equalsIgnoreCase("event.source.type") || dataPoint.equalsIgnoreCase("event.source")) {

                        entities = EventSourceConfigStore.getStore().flatItems("event.source");

                    } else {

                        // A policy on a mapped column applies to the event sources the store
                        // returns for the lower-cased policy type as event type and the plugin ids
                        // mapped to that column; an unknown column gives an empty list, so the
                        // policy is indexed nowhere.
                        if (!this.eventColumns.isEmpty() && this.eventColumns.containsKey(dataPoint)) { // NOSONAR

                            entities = EventSourceConfigStore.getStore().flatItemsByMultiValueFields("event.type", value.getString("policy.type")
                                    .toLowerCase(), "event.source", "plugin.id", this.eventColumns.getJsonObject(dataPoint).getJsonArray("mapper.plugin.ids"));

                        } else {

                            entities = new JsonArray();
                        }
                    }

                    this.assignBySource(value.getLong("id"), dataPoint, entities, this.policiesBySource);
                }

            });

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

    }

    /**
     * Adds policy id under each entity name and data point key, creating the inner map and list as
     * needed. An id already in a list is not added again, so repeated rebuild paths cannot
     * duplicate it.
     */
    private void assignBySource(final long id, final String key, final JsonArray entities, final Map<String, Map<String, List<Long>>> policies) {

        try {

            entities.forEach(entity -> {

                // Entities are turned to strings, so numeric and text source values end up under
                // the same kind of key.
                final String object = CommonUtil.getString(entity);

                if (!policies.containsKey(object)) {

                    policies.put(object, new HashMap<>());

                    policies.get(object).put(key, new ArrayList<>());

                } else {

                    if (!policies.get(object).containsKey(key)) {

                        policies.get(object).put(key, new ArrayList<>());

                    }

                }

                if (!policies.get(object).get(key).contains(id)) {

                    policies.get(object).get(key).add(id);

                }
            });
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Same as assignBySource but keys the outer map by the entity as a long, matching the group
     * ids read from source records.
     */
    private void assignById(final long id, final String key, final JsonArray entities, final Map<Long, Map<String, List<Long>>> policies) {

        try {

            entities.forEach(entity -> {

                final long object = CommonUtil.getLong(entity);

                if (!policies.containsKey(object)) {

                    policies.put(object, new HashMap<>());

                    policies.get(object).put(key, new ArrayList<>());

                } else {

                    if (!policies.get(object).containsKey(key)) {

                        policies.get(object).put(key, new ArrayList<>());

                    }

                }

                if (!policies.get(object).get(key).contains(id)) {

                    policies.get(object).get(key).add(id);

                }
            });
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Collects candidate policy ids per data point for one event, merging the source index, then
     * the source type index, then each of the event's groups. Sets remove ids reached by more than
     * one route, and LinkedHashSet keeps that first-seen order.
     */
    private Map<String, Set<Long>> assign(final JsonArray groups, final String source, final String sourceType) { // NOSONAR

        final HashMap<String, Set<Long>> qualifiedPolicies = new HashMap<>();

        try {

            this.policiesBySource.getOrDefault(source, Collections.emptyMap()).forEach((key, value) -> {

                        if (!value.isEmpty()) {

                            qualifiedPolicies.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).addAll(value);
                        }
                    }
            );

            // An event without a source type gets no source type policies.
            if (CommonUtil.isNotNullOrEmpty(sourceType)) {

                this.policiesBySourceType.getOrDefault(sourceType, Collections.emptyMap()).forEach((key, value) -> {

                            if (!value.isEmpty()) {

                                qualifiedPolicies.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).addAll(value);
                            }
                        }
                );
            }

            // groups comes from the source record's "source.groups"; each id is looked up in the
            // group index in array order.
            for (int index = 0; index < groups.size(); index++) {

                final Long group = groups.getLong(index);

                this.policiesByGroup.getOrDefault(group, Collections.emptyMap()).forEach((key, value) -> {

                    if (!value.isEmpty()) {

                        qualifiedPolicies.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).addAll(value);
                    }

                });
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return qualifiedPolicies;

    }

    /**
     * Runs for each engine event: works out the event type from its plugin id, gathers candidate
     * policies for its source and checks each one. Every accepted match is sent to "event.policy".
     * Any exception is logged and the rest of the event is dropped.
     */
    private void qualify(final JsonObject event) {

        try {

            // Events are treated as "log" unless the plugin id names the flow or trap plugin; this
            // value must equal the policy's type, ignoring case.
            String eventType = "log";

            final JsonObject item = EventSourceConfigStore.getStore().getItemByHost(event.getString("event.source"), false);

            if (event.containsKey("plugin.id") && event.getInteger("plugin.id") != null) {

                if (event.getInteger("plugin.id") == DatastoreConstants.PluginId.FLOW_EVENT.getName()) {

                    eventType = "flow";

                } else {

                    if (event.getInteger("plugin.id") == DatastoreConstants.PluginId.TRAP_EVENT.getName()) {

                        eventType = "trap";

                    }

                }

            }

            // Events from a host with no source record match nothing.
            if (item != null) {

                for (final Map.Entry<String, Set<Long>> entry : this.assign(item.getJsonArray("source.groups"), event.getString("event.source"), event.getString("event.source.type")).entrySet()) {

                    for (final Long policyId : entry.getValue()) {

                        final JsonObject policy = this.policies.get(policyId);

                        // A candidate passes on only if its type matches the event type, its state
                        // is "yes" and it is not suppressed.
                        if (policy.getString("policy.type").equalsIgnoreCase(eventType) && policy.getString("policy.state").equalsIgnoreCase("yes") && !this.suppressedPolicies.contains(policyId)) {

                            final JsonObject context = policy.getJsonObject("policy.context");

                            // The event must carry a non-null value for the data point the policy
                            // was indexed under.
                            if (event.containsKey(entry.getKey()) && event.getValue(entry.getKey()) != null) {

                                boolean valid = true;

                                if (context.containsKey("policy.result.by") && !context.getJsonArray("policy.result.by").isEmpty()) {

                                    for (int i = 0; i < context.getJsonArray("policy.result.by").size(); i++) {

                                        final String counter = context.getJsonArray("policy.result.by").getString(i);

                                        // A result-by column fails the policy only when the event
                                        // neither has that key nor a non-empty value for it; one
                                        // failing column is enough, and the loop keeps going.
                                        if (!(event.containsKey(counter) || CommonUtil.isNotNullOrEmpty(CommonUtil.getString(event.getValue(counter))))) {

                                            valid = false;

                                        }
                                    }
                                }

                                if (valid) {

                                    // A missing or empty data filter means the policy matches
                                    // every event that reached this point.
                                    final JsonObject filter = context.getJsonObject("filters").getJsonObject("data.filter", null);

                                    boolean groupConditionSatisfied = true;

                                    if (filter == null || filter.isEmpty()) {

                                        if ("trap".equalsIgnoreCase(eventType)) {

                                            // Trap matches send the whole event with policy.id put
                                            // on it, instead of the reduced column set sent for
                                            // other types.
                                            this.vertx.eventBus().send("event.policy", event.put("policy.id", policyId));

                                        } else {

                                            final JsonObject result = new JsonObject();

                                            // Only the policy's filter columns are copied, as
                                            // strings; for filter ["src.ip","bytes"] the result
                                            // holds those two fields plus policy.id,
                                            // event.timestamp and copy.required.
                                            for (final Object key : this.filters.get(policy.getLong("id"))) {

                                                result.put(CommonUtil.getString(key), event.getString(CommonUtil.getString(key)));

                                            }

                                            this.vertx.eventBus().send("event.policy", result.put("policy.id", policyId).put("event.timestamp", event.getLong("event.timestamp")).put("copy.required", false));
                                        }

                                        // In dev mode a small copy of each match is also published
                                        // on "event.policy.test".
                                        if(MotadataConfigUtil.devMode()) {

                                            this.vertx.eventBus().publish("event.policy.test", new JsonObject().put("policy.id", policyId).put("event.timestamp", event.getLong("event.timestamp")).put("copy.required", false));
                                        }

                                    } else {

                                        if ("trap".equalsIgnoreCase(eventType)) {

                                            // Trap filters are checked by
                                            // PolicyEngineConstants.filterTrap rather than by the
                                            // group loop below.
                                            groupConditionSatisfied = PolicyEngineConstants.filterTrap(filter, event);

                                            if (groupConditionSatisfied) {

                                                this.vertx.eventBus().send("event.policy", event.put("policy.id", policyId));
                                            }

                                        } else {

                                            // The filter holds condition groups joined by the
                                            // top-level operator; each group joins its own
                                            // conditions with its own operator and sets include or
                                            // exclude for them.
                                            final String groupOperator = filter.getString("operator");

                                            final JsonArray conditionGroups = filter.getJsonArray("groups");

                                            for (int index = 0; index < conditionGroups.size(); index++) {

                                                final JsonObject conditionGroup = conditionGroups.getJsonObject(index);

                                                final String operator = conditionGroup.getString("operator");

                                                final JsonArray conditions = conditionGroup.getJsonArray("conditions");

                                                boolean satisfied = false;

                                                // Within a group, "or" stops at the first true
                                                // condition and "and" stops at the first false one,
                                                // so satisfied ends as the last evaluated result.
                                                // For "and" with A true and B false, the loop stops
                                                // at B with satisfied false. A group with no
                                                // conditions stays false.
                                                for (int j = 0; j < conditions.size(); j++) {

                                                    final JsonObject condition = conditions.getJsonObject(j);

                                                    // An operand such as "src.ip^count" is checked
                                                    // against the event field "src.ip", the part before
                                                    // the first caret.
                                                    final String operand = condition.getString("operand").contains("^") ? condition.getString("operand").split("\\^")[0] : condition.getString("operand");

                                                    if (event.containsKey(operand)) {

                                                        satisfied = PolicyEngineConstants.evaluateCondition(conditionGroup.getString("filter").equalsIgnoreCase("include"), condition.getString("operator"), condition.getValue("value"), event.getValue(operand));

                                                        if ((satisfied && operator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName())) || !satisfied && operator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName())) {

                                                            break;
                                                        }
                                                    } else {

                                                        // A condition whose field is missing from the event
                                                        // counts as false; under "and" that ends the group
                                                        // at once.
                                                        satisfied = false;

                                                        if (operator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName())) {

                                                            break;
                                                        }
                                                    }
                                                }

                                                // Between groups, "and" fails at the first false
                                                // group and "or" succeeds at the first true one.
                                                // Under "or", a false group sets the result to false
                                                // and the loop moves on. An empty group list leaves
                                                // the result true.
                                                if (!satisfied && groupOperator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName())) {

                                                    groupConditionSatisfied = false;

                                                    break;
                                                }

                                                if (satisfied && groupOperator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName())) {

                                                    groupConditionSatisfied = true;

                                                    break;
                                                }

                                                if (!satisfied && groupOperator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName())) {

                                                    groupConditionSatisfied = false;
                                                }
                                            }

                                            if (groupConditionSatisfied) {

                                                final JsonObject result = new JsonObject();

                                                for (final Object key : this.filters.get(policy.getLong("id"))) {

                                                    result.put(CommonUtil.getString(key), event.getString(CommonUtil.getString(key)));

                                                }

                                                this.vertx.eventBus().send("event.policy", result.put("policy.id", policyId).put("event.timestamp", event.getLong("event.timestamp")).put("copy.required", false));
                                            }
                                        }

                                        // Unlike the unfiltered branch, a filtered policy is
                                        // published for testing only when its filter matched.
                                        if(groupConditionSatisfied && MotadataConfigUtil.devMode()) {

                                            this.vertx.eventBus().publish("event.policy.test", new JsonObject().put("policy.id", policyId).put("event.timestamp", event.getLong("event.timestamp")).put("copy.required", false));
                                        }
                                    }

                                }

                            }

                        }

                    }

                }
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

    }

    @Override
    public void stop(final Promise<Void> promise) throws Exception {

        // Stopping hands the promise to the engine, which completes it when its own shutdown
        // finishes.
        this.eventEngine.stop(this.vertx, promise);
    }
}
