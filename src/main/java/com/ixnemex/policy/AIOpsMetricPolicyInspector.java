/*
 * Evaluates incoming AIOps metric events against anomaly, forecast and baseline policies, and
 * passes each verdict to PolicyEngineConstants.processPolicyFlap, which keeps the shared
 * triggeredPolicies and contexts maps. Eligible policies are loaded into memory at start and then
 * kept in sync by change notifications, which also drop state for deleted policies and objects.
 * Events from the EventEngine go through inspect, which picks the matching metric and a
 * type-specific evaluator, then adds the policy key and entity details to the result. A periodic
 * timer counts down auto-clear and renotification timers in contexts, and a local consumer handles
 * manual clears by the same key format.
 */
package com.ixnemex.policy;

import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AIOpsMetricPolicyInspector extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(AIOpsMetricPolicyInspector.class, "policy", "AIOps Metric Policy Inspector");

    /**
     * Tick length of the periodic timer; every countdown in contexts is reduced by this many
     * seconds per tick, so timers resolve only to whole ticks.
     */
    private static final int INTERVAL_SECONDS = MotadataConfigUtil.getPolicyCleanupTimerSeconds();
    /**
     * Active, non-archived AIOps policies keyed by policy id; an event whose policy.id is missing
     * here cannot be inspected.
     */
    private final Map<Long, JsonObject> policies = new HashMap<>();
    /**
     * Per-key state kept by processPolicyFlap; values hold the policy id plus optional auto-clear
     * and renotification countdowns decremented by the timer.
     */
    private final Map<String, JsonObject> contexts = new HashMap<>();
    /**
     * Last triggered result per policy key (entity id, policy type, metric and optional instance
     * joined by ``||``), used for manual clears and removed on policy or object deletion.
     */
    private final Map<String, JsonObject> triggeredPolicies = new HashMap<>();
    /**
     * Filled from the "metric-columns" object of the column mapper reply at start.
     */
    private final JsonObject columns = new JsonObject();

    /**
     * Scratch buffer handed to every processPolicyFlap call instead of allocating one per call.
     */
    private final StringBuilder builder = new StringBuilder(0);
    private EventEngine eventEngine;

    /**
     * Set shared with processPolicyFlap on every call; created empty at start.
     */
    private Set<String> mappers;

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        mappers = new HashSet<>();

        // Asynchronous request; the policy cache below is filled only when the reply arrives, not
        // before start continues.
        vertx.eventBus().request("metric.column.mapper.query", "", reply -> {

            columns.mergeIn(((JsonObject) reply.result().body()).getJsonObject("metric-columns"));

            final JsonArray items = MetricPolicyConfigStore.getStore().getItems();

            try {

                for (int index = 0; index < items.size(); index++) {

                    final JsonObject policy = items.getJsonObject(index);

                    // A policy qualifies only when its type is an AIOps type and it is not
                    // archived; a missing policy.archived counts as not archived.
                    if (PolicyEngineConstants.AIOPS_POLICY_TYPES.contains(policy.getString("policy.type")) && (!policy.containsKey("policy.archived") || policy.getString("policy.archived").equalsIgnoreCase("no"))) {

                        policies.put(policy.getLong("id"), policy);
                    }
                }
            } catch (Exception exception) {

                LOGGER.error(exception);
            }
        });

        // Runs every INTERVAL_SECONDS, e.g. a 300 second auto-clear with a 60 second interval
        // reaches zero and clears on the fifth tick.
        vertx.setPeriodic(INTERVAL_SECONDS * 1000L, timer -> {

            contexts.forEach((key, value) -> {

                if (value.containsKey("policy.auto.clear.timer.seconds")) {

                    // Countdown is stored back into the context itself, so it persists between
                    // ticks until processPolicyFlap replaces or removes the entry.
                    value.put("policy.auto.clear.timer.seconds", value.getInteger("policy.auto.clear.timer.seconds") - INTERVAL_SECONDS);

                    if (value.getInteger("policy.auto.clear.timer.seconds") <= 0) {

                        // The context is stamped with the current time, CLEAR severity and an
                        // "Auto Clear" value, and passed with its policy and the true flag.
                        PolicyEngineConstants.processPolicyFlap(value.put("event.timestamp", DateTimeUtil.currentSeconds()).put("severity", GlobalConstants.Severity.CLEAR.name()).put("value", "Auto Clear"), policies.get(value.getLong("id")), true, triggeredPolicies, contexts, LOGGER, mappers, builder);
                    }
                }

                // Only contexts with a non-empty renotification action are counted down; other
                // action types are left untouched.
                if (value.containsKey("policy.actions") && !value.getJsonObject("policy.actions").isEmpty() && value.getJsonObject("policy.actions").containsKey(PolicyEngineConstants.PolicyTriggerActionType.RENOTIFICATION.getName()) && !value.getJsonObject("policy.actions").getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RENOTIFICATION.getName()).isEmpty()) {

                    final JsonObject context = value.getJsonObject("policy.actions").getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RENOTIFICATION.getName());

                    for (final GlobalConstants.Severity severity : GlobalConstants.Severity.values()) {

                        if (context.containsKey(severity.name())) {

                            // Each severity that has a renotification entry loses one interval
                            // from its timer.seconds; the value can go negative here.
                            context.getJsonObject(severity.name()).put("timer.seconds", context.getJsonObject(severity.name()).getInteger("timer.seconds") - INTERVAL_SECONDS);
                        }
                    }
                }
            });
        });

        // Manual clear request; ignored when the payload is empty or names a policy not held in
        // the policies map.
        vertx.eventBus().localConsumer("policy.clear", message -> {

            final JsonObject payload = (JsonObject) message.body();

            if (!payload.isEmpty() && policies.containsKey(payload.getLong("policy.id"))) {

                // Rebuilds the same entity``||``type``||``metric[``||``instance] key that inspect
                // writes as policy.key, so it can find the triggered entry.
                final String key = payload.containsKey("instance") ? payload.getLong("entity.id") + "``||``" + policies.get(payload.getLong("policy.id")).getString("policy.type") + "``||``" + payload.getString("metric") + "``||``" + payload.getValue("instance") : payload.getLong("entity.id") + "``||``" + policies.get(payload.getLong("policy.id")).getString("policy.type") + "``||``" + payload.getString("metric");

                if (triggeredPolicies.containsKey(key)) {

                    // A copy of the triggered entry is used, so stamping it with CLEAR and "Manual
                    // Clear" does not alter the stored map value before processPolicyFlap acts.
                    PolicyEngineConstants.processPolicyFlap(new JsonObject().mergeIn(triggeredPolicies.get(key)).put("event.timestamp", DateTimeUtil.currentSeconds()).put("severity", GlobalConstants.Severity.CLEAR.name()).put("value", "Manual Clear"), policies.get(payload.getLong("policy.id")), false, triggeredPolicies, contexts, LOGGER, mappers, builder);
                }
            }
        });

        // Keeps the in-memory policy cache and its state in step with configuration changes.
        vertx.eventBus().localConsumer("change.notification", message -> {

            final JsonObject payload = (JsonObject) message.body();

            switch (EventBusConstants.ChangeNotificationType.valueOf(payload.getString("change.notification.type"))) {

                case ADD_POLICY:
                case UPDATE_POLICY: {

                    final JsonObject policy = MetricPolicyConfigStore.getStore().getItem(payload.getLong("id"));

                    // Re-reads the stored policy; one that is gone, no longer AIOps or now
                    // archived falls to the removal branch.
                    if (policy != null && PolicyEngineConstants.AIOPS_POLICY_TYPES.contains(policy.getString("policy.type")) && (!policy.containsKey("policy.archived") || policy.getString("policy.archived").equalsIgnoreCase("no"))) {

                        policies.put(payload.getLong("id"), MetricPolicyConfigStore.getStore().getItem(payload.getLong("id")));
                    } else if (policies.remove(payload.getLong("id")) != null) {

                        // State for a policy is dropped only if it was cached, matching entries by
                        // the id each value carries.
                        triggeredPolicies.values().removeIf(item -> item.getLong("id").equals(payload.getLong("id")));

                        contexts.values().removeIf(item -> item.getLong("id").equals(payload.getLong("id")));
                    }

                    break;
                }
                // Removal runs even if the policy was not cached; removing absent entries has no
                // effect.
                case DELETE_POLICY: {

                    policies.remove(payload.getLong("id"));

                    triggeredPolicies.values().removeIf(item -> item.getLong("id").equals(payload.getLong("id")));

                    contexts.values().removeIf(item -> item.getLong("id").equals(payload.getLong("id")));

                    break;
                }
                // Clears object state only when the notification has no metric.instances value,
                // treating that as deletion of the whole object.
                case DELETE_OBJECT: {

                    // keys start with the entity id, followed by ``||``-separated parts
                    if (!payload.containsKey("metric.instances") || payload.getValue("metric.instances") == null) {

                        // The first ``||`` part of each key is parsed as the entity id and
                        // compared with the deleted object's id.
                        triggeredPolicies.entrySet().removeIf(entry -> CommonUtil.getLong(entry.getKey().split("``\\|\\|``")[0].trim()) == payload.getLong("id"));

                        contexts.entrySet().removeIf(entry -> CommonUtil.getLong(entry.getKey().split("``\\|\\|``")[0].trim()) == payload.getLong("id"));

                        // Also drops the object's entry from the shared policy cache store.
                        MetricPolicyCacheStore.getStore().deleteItem(payload.getLong("id"));
                    }

                    break;
                }
                default:
                    break;
            }

        }).exceptionHandler(LOGGER::error);

        // The start promise is handed to the EventEngine, so deployment completes when the engine
        // starts; each received event is routed to inspect.
        eventEngine = new EventEngine().setEventType(config().getString("event.type")).setPersistEventOffset(true).setLogger(LOGGER).setEventHandler(event -> inspect(event)).start(vertx, promise);
    }

    /**
     * Resolves the policy, object and metric for an event, runs the type-specific check, enriches
     * the result and forwards it to processPolicyFlap; any failure is logged and the event
     * dropped.
     */
    private void inspect(final JsonObject event) {

        try {

            if (CommonUtil.traceEnabled()) {

                LOGGER.trace("Event received for policy inspection::" + event);
            }

            final JsonObject result = new JsonObject();

            final JsonObject policy = policies.get(event.getLong("policy.id"));

            // The event carries the object's external object.id, which is mapped to the stored
            // item id before lookup.
            final JsonObject object = ObjectConfigStore.getStore().getItem(ObjectConfigStore.getStore().getIdByObjectId(event.getInteger("object.id")));

            final JsonObject qualifiedMetric = new JsonObject();

            // Takes the first metric of the object whose context plugin.id equals the event's;
            // later matches are ignored.
            for (JsonObject metric : MetricConfigStore.getStore().getItemsByObject(object.getLong("id"))) {

                if (metric.containsKey("metric.context") && metric.getJsonObject("metric.context").getInteger("plugin.id").equals(event.getValue("plugin.id"))) {

                    qualifiedMetric.mergeIn(metric);

                    break;
                }
            }

            if (!qualifiedMetric.isEmpty()) {

                // Type comparisons ignore case; a policy of any other type leaves the result empty
                // and nothing is processed.
                if (policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.ANOMALY.getName())) {

                    inspectAnomaly(event, policy, "anomaly", result);
                } else if (policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.FORECAST.getName()) || policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.BASELINE.getName())) {

                    inspect(event, policy, policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.FORECAST.getName()) ? "forecast" : "baseline", result);
                }

                if (!result.isEmpty()) {

                    // policy.key includes the instance only when it is non-null and non-empty,
                    // e.g. entity 12, type Forecast and metric cpu without instance give
                    // 12``||``Forecast``||``cpu; event.timestamp falls back to the current time.
                    result.put("instance", event.getValue("instance", null)).put("metric.type", qualifiedMetric.getString("metric.type")).put("event.timestamp", event.containsKey("event.timestamp") ? event.getLong("event.timestamp") : DateTimeUtil.currentSeconds()).put("object.category", qualifiedMetric.containsKey("metric.category") ? qualifiedMetric.getString("metric.category") : object.getString("object.category")).put("plugin.id", event.getInteger("plugin.id")).put("entity.id", object.getLong("id")).put("policy.key", object.getLong("id") + "``||``" + (event.getValue("instance", null) != null && !event.getString("instance").isEmpty() ? policy.getString("policy.type") + "``||``" + event.getString("metric") + "``||``" + event.getValue("instance") : policy.getString("policy.type") + "``||``" + event.getString("metric"))).put("metric", event.getString("metric")).put("policy.type", policy.getString("policy.type")).put("id", policy.getLong("id"));

                    PolicyEngineConstants.processPolicyFlap(result, policy, false, triggeredPolicies, contexts, LOGGER, mappers, builder);
                }

                // In dev mode the result is published even when it is empty.
                if (MotadataConfigUtil.devMode()) {

                    vertx.eventBus().publish("aiops.metric.policy.manager.test", result);
                }

            } else {

                LOGGER.warn("Failed to qualify metric, policy inspection failed for " + object.getString("object.name"));
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Scores anomalies as the percentage of result rows flagged 1 for this object, metric and
     * type, then maps that percentage to the first severity whose condition holds.
     */
    private void inspectAnomaly(final JsonObject event, final JsonObject policy, final String type, final JsonObject result) {

        try {

            final JsonArray rows = event.getJsonArray("result");

            int violations = 0;
            float value = 0;

            // Column key is object id (plus ###instance when present), metric, avg aggregation and
            // type joined by ^, e.g. 7###eth0^bytes^avg^anomaly.
            final String key = (event.containsKey("instance") && event.getValue("instance") != null && !event.getString("instance").isEmpty() ? event.getInteger("object.id") + "###" + event.getValue("instance") : event.getInteger("object.id")) + "^" + event.getString("metric") + "^" + DatastoreConstants.AggregationType.AVG.getName() + "^" + type;

            for (int index = 0; index < rows.size(); index++) {

                final JsonObject row = rows.getJsonObject(index);

                // A row counts as a violation only when its value under that key equals "1".
                if (PolicyEngineConstants.evaluateCondition(Boolean.TRUE, PolicyEngineConstants.Operator.EQUAL.getName(), "1", row.getValue(key))) {

                    violations++;
                }
            }

            // A non-zero count also guarantees rows is non-empty, so the division below cannot be
            // by zero.
            if (violations > 0) {

                // Integer division happens before the float conversion, e.g. 3 of 8 rows gives 300
                // / 8 = 37, not 37.5.
                value = CommonUtil.getFloat((violations * 100) / rows.size());

                final JsonObject conditions = policy.getJsonObject("policy.context").getJsonObject("policy.severity");

                if (conditions != null) {

                    // Severities are checked in the POLICY_SEVERITIES order and the first matching
                    // condition wins.
                    for (int index = 0; index < PolicyEngineConstants.POLICY_SEVERITIES.size(); index++) {

                        final String severity = PolicyEngineConstants.POLICY_SEVERITIES.getString(index);

                        final JsonObject condition = conditions.getJsonObject(severity, null);

                        if (condition != null && PolicyEngineConstants.evaluateCondition(Boolean.TRUE, condition.getString("policy.condition"), condition.getValue("policy.threshold"), value)) {

                            result.put("value", value);
                            result.put("severity", GlobalConstants.Severity.valueOf(severity));
                            // For anomalies the reported threshold is the violation count, not the
                            // configured percentage.
                            result.put("policy.threshold", violations);

                            break;
                        }
                    }
                }
            }

            // With no match, or no violations, the result is CLEAR carrying the percentage and
            // count.
            if (result.isEmpty()) {

                result.put("value", value).put("severity", GlobalConstants.Severity.CLEAR.name()).put("policy.threshold", violations);
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Compares the metric's average against a threshold derived from the forecast or baseline
     * value for each severity in turn; a policy without a context or severity conditions yields an
     * empty result.
     */
    private void inspect(final JsonObject event, final JsonObject policy, final String type, final JsonObject result) {

        try {

            // Predicted value is read from metric^avg^type, e.g. cpu^avg^forecast, and the
            // observed value from metric^avg.
            final Object forecastValue = event.getValue(event.getString("metric") + "^" + DatastoreConstants.AggregationType.AVG.getName() + "^" + type);

            final Object value = event.getValue(event.getString("metric") + "^" + DatastoreConstants.AggregationType.AVG.getName());

            final JsonObject context = policy.getJsonObject("policy.context");

            if (context != null) {

                final JsonObject conditions = context.getJsonObject("policy.severity");

                if (conditions != null) {

                    for (int index = 0; index < PolicyEngineConstants.POLICY_SEVERITIES.size(); index++) {

                        final String severity = PolicyEngineConstants.POLICY_SEVERITIES.getString(index);

                        final JsonObject condition = conditions.getJsonObject(severity, null);

                        if (condition != null) {

                            // Threshold type defaults to relative when the policy context does not
                            // set one.
                            final Object threshold = calculateThreshold(condition.getString("policy.condition"), conditions.getJsonObject(severity, null), forecastValue, context.getString("threshold.type", PolicyEngineConstants.ThresholdType.RELATIVE.getName()));

                            // The observed value is tested against the derived threshold using the
                            // condition's own operator.
                            if (PolicyEngineConstants.evaluateCondition(Boolean.TRUE, condition.getString("policy.condition"), threshold, value)) {

                                result.put("value", value);
                                result.put("severity", GlobalConstants.Severity.valueOf(severity));
                                result.put("policy.threshold", threshold);

                                break;
                            }
                        }
                    }

                    // With no severity matched, the CLEAR result reports the predicted value as
                    // its threshold.
                    if (result.isEmpty()) {

                        result.put("value", value).put("severity", GlobalConstants.Severity.CLEAR.name()).put("policy.threshold", forecastValue);
                    }
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Offsets the predicted value by the configured threshold, upward for ABOVE and downward for
     * any other operator, either by an absolute amount or by a percentage of the prediction.
     */
    private Object calculateThreshold(final String policyCondition, final JsonObject context, final Object value, final String thresholdType) {

        final Object thresholdValue;

        // E.g. prediction 80 with a relative threshold of 10 gives 88 for ABOVE and 72 otherwise;
        // an absolute threshold of 5 gives 85 or 75.
        if (policyCondition.equals(PolicyEngineConstants.Operator.ABOVE.getName())) {

            thresholdValue = thresholdType.equalsIgnoreCase(PolicyEngineConstants.ThresholdType.ABSOLUTE.getName())
                    ? CommonUtil.getDouble(value) + CommonUtil.getDouble(context.getValue("policy.threshold"))
                    :
                    CommonUtil.getDouble(value) + CommonUtil.getDouble(value) * CommonUtil.getDouble(context.getValue("policy.threshold")) / 100;
        } else {

            thresholdValue = thresholdType.equalsIgnoreCase(PolicyEngineConstants.ThresholdType.ABSOLUTE.getName())
                    ? CommonUtil.getDouble(value) - CommonUtil.getDouble(context.getValue("policy.threshold"))
                    :
                    CommonUtil.getDouble(value) - CommonUtil.getDouble(value) * CommonUtil.getDouble(context.getValue("policy.threshold")) / 100;
        }

        // Rounded to the nearest whole number, so a computed 88.6 becomes 89 and the threshold is
        // returned as a long.
        return Math.round(CommonUtil.getDouble(thresholdValue));
    }

    /**
     * Stops the event engine and lets it complete the stop promise.
     */
    @Override
    public void stop(final Promise<Void> promise) throws Exception {

        eventEngine.stop(vertx, promise);
    }
}
