/*
 * Serves policy views built from cached policy state: severity counts, heatmaps, tables of active
 * policies and first-trigger ticks. Each public method runs its builder inside
 * vertx.executeBlocking, answers the caller's handler, and logs and forwards any failure of the
 * blocking task. Metric results are read from MetricPolicyCacheStore items, filtered by valid, and
 * joined with the object, policy, user and integration stores; event results come from
 * EventPolicyCacheStore trigger ticks. Tables are columnar: a JsonObject of equally long
 * JsonArrays, one per data point, which sort reorders by descending timestamp. Worklog durations
 * and first-trigger ticks are fetched over the event bus on each call.
 */
package com.ixnemex.cache;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.GlobalConstants.Severity;
import com.ixnemex.api.APIConstants.Entity;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.EventPolicyCacheStore;
import com.ixnemex.store.EventPolicyConfigStore;
import com.ixnemex.store.IntegrationCacheStore;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.visualization.VisualizationConstants.VisualizationDataSource;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only the Vertx used for blocking work; stores and the event bus are reached through static
 * accessors, so each request builds its answer from the current cache contents.
 */
public class PolicyCacheServiceImpl implements PolicyCacheService {

    private final Vertx vertx;

    private static final Logger LOGGER = new Logger(PolicyCacheServiceImpl.class, "cache", "Policy Cache Service");

    /**
     * Completes readyHandler at once with this instance, because construction needs no
     * asynchronous setup.
     */
    PolicyCacheServiceImpl(Vertx vertx, Handler<AsyncResult<PolicyCacheService>> readyHandler) {
        this.vertx = vertx;
        readyHandler.handle(Future.succeededFuture(this));
    }

    @Override
    public PolicyCacheService getPoliciesByGroup(JsonObject request, Handler<AsyncResult<JsonObject>> handler) {
        // Passing false lets Vert.x run these blocking tasks in parallel rather than one after
        // another, so concurrent requests do not queue behind each other.
        vertx.executeBlocking(blocking -> {
            var result = getPolicyCounts(request);
            // An empty map means no item matched, or the entities produced no severities; it is
            // reported as a failure with the message shown.
            if (!result.isEmpty()) {
                handler.handle(Future.succeededFuture(result));
            } else {
                handler.handle(Future.failedFuture("Invalid data source"));
            }
        }, false, result -> {
            // Reached with a failure when the blocking code throws, for example on a missing or
            // mistyped request field; the cause is logged and passed on.
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture((JsonObject) result.result()));
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
            }
        });
        return this;
    }

    @Override
    public PolicyCacheService getPolicyHeatmap(JsonObject request, Handler<AsyncResult<JsonObject>> handler) {
        vertx.executeBlocking(blocking -> {
            // Groups by object and application type when group.by is application, otherwise by
            // object alone; see buildAlertHeatmap.
            var result = buildAlertHeatmap(request);
            if (!result.isEmpty()) {
                handler.handle(Future.succeededFuture(result));
            } else {
                handler.handle(Future.failedFuture("Invalid data source"));
            }
        }, false, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture((JsonObject) result.result()));
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
            }
        });
        return this;
    }

    @Override
    public PolicyCacheService getActivePolicies(JsonObject request, Handler<AsyncResult<JsonObject>> handler) {
        // Picks the source from the request. A log, flow or trap category reads event policies. A
        // group.by naming the object entity counts object severities per type. Every other request
        // reads metric policies. Each result goes through sort before it reaches the handler.
        if (request.containsKey("category") && (request.getString("category").equalsIgnoreCase(VisualizationDataSource.LOG.getName())
                        || request.getString("category").equalsIgnoreCase(VisualizationDataSource.FLOW.getName())
                        || request.getString("category").equalsIgnoreCase(VisualizationDataSource.TRAP.getName()))) {
            vertx.executeBlocking(blocking -> {
                // getEventPolicies always completes with a value, so response.result() is the
                // built table; sort reorders it only when it has a timestamp column.
                getEventPolicies(request).onComplete(response -> handler.handle(Future.succeededFuture(sort(response.result()))));
            }, false, result -> {
                if (result.succeeded()) {
                    handler.handle(Future.succeededFuture((JsonObject) result.result()));
                } else {
                    LOGGER.error(result.cause());
                    handler.handle(Future.failedFuture(result.cause()));
                }
            });
        } else if (request.containsKey("group.by") && request.getString("group.by").equalsIgnoreCase(Entity.OBJECT.getName().toLowerCase())) {
            vertx.executeBlocking(blocking -> {
                // The per-type count table has no timestamp column, so sort returns it unchanged.
                getObjectSeverities(request).onComplete(response -> handler.handle(Future.succeededFuture(sort(response.result()))));
            }, false, result -> {
                if (result.succeeded()) {
                    handler.handle(Future.succeededFuture((JsonObject) result.result()));
                } else {
                    LOGGER.error(result.cause());
                    handler.handle(Future.failedFuture(result.cause()));
                }
            });
        } else {
            vertx.executeBlocking(blocking -> {
                // This future completes inside the event-bus reply, after the blocking task itself
                // has returned.
                getMetricPolicies(request).onComplete(response -> handler.handle(Future.succeededFuture(sort(response.result()))));
            }, false, result -> {
                if (result.succeeded()) {
                    handler.handle(Future.succeededFuture((JsonObject) result.result()));
                } else {
                    LOGGER.error(result.cause());
                    handler.handle(Future.failedFuture(result.cause()));
                }
            });
        }
        return this;
    }

    @Override
    public PolicyCacheService getPolicyLastTriggeredTicks(JsonObject request, Handler<AsyncResult<JsonObject>> handler) {
        vertx.executeBlocking(blocking -> {
            // Entity ids in the request select which cached trigger ticks are returned; an empty
            // entity list yields an empty object.
            getMetricPolicyLastTriggeredTicks(request).onComplete(response -> handler.handle(Future.succeededFuture(response.result())));
        }, false, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture((JsonObject) result.result()));
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
            }
        });
        return this;
    }

    /**
     * Builds active metric policy records, either grouped with counts or as worklog rows.
     *
     * @param context handles data for data filtering, grouping and prepare worklog records.
     * @return incidents
     */
    private Future<JsonObject> getMetricPolicies(JsonObject context) {
        var promise = Promise.<JsonObject>promise();
        try {
            // Cached policy items for the requested entities, keyed by string; the correlation
            // branch below looks one up by joining the root object id, the availability policy
            // type name and the metric, with the instance when one is given, using the ``||``
            // separator.
            var dataSource = MetricPolicyCacheStore.getStore().getItems(context.getJsonArray("entities"));
            var data = new JsonObject();
            // Set when the request has a severity.result key; its value is not read. It switches
            // grouped output from one column per grouping field to one row per object with one
            // count column per severity.
            var severityResult = new AtomicBoolean();
            if (context.containsKey("severity.result")) {
                severityResult.set(true);
            }
            // Key parts for the current item. The loop and its lambdas share these lists, so they
            // are cleared before each item rather than created anew.
            var policiesKey = new ArrayList<String>();
            var correlationKey = new ArrayList<String>();
            // Counts per joined group key; for example "10^CRITICAL" maps to 3 when three matching
            // items share those group values.
            var grouped = new HashMap<String, Integer>();
            // Durations, acknowledgements and flap timestamps come from this query and are passed
            // to buildCorrelationWorklog, and all result building happens in the reply. If the
            // request fails, durations.result() is null, the cast throws, the error is logged and
            // an empty object is still completed.
            Bootstrap.vertx().eventBus().request("policy.metric.trigger.duration.query", new JsonObject(), durations -> {
                try {
                    var durationResponse = (JsonObject) durations.result().body();
                    // With no visualization.result.by fields, items become worklog rows instead of
                    // counts.
                    var groups = context.getJsonArray("visualization.result.by", new JsonArray());
                    // Correlation mode lists the objects that the root object's availability
                    // policy marked unreachable, one worklog row each. The metric and instance
                    // pair is used only when both are non-empty; otherwise the status metric is
                    // looked up.
                    if (context.containsKey("correlation.root.object")) {
                        String key;
                        if (CommonUtil.isNotNullOrEmpty(context.getString("metric")) && CommonUtil.isNotNullOrEmpty(context.getString("instance"))) {
                            key = context.getLong("correlation.root.object") + "``||``" + PolicyEngineConstants.PolicyType.AVAILABILITY.getName() + "``||``" + context.getString("metric") + "``||``" + context.getString("instance");
                        } else {
                            key = context.getLong("correlation.root.object") + "``||``" + PolicyEngineConstants.PolicyType.AVAILABILITY.getName() + "``||``" + "status";
                        }
                        var policy = dataSource.get(key);
                        var fields = context.getJsonArray("data.points");
                        if (policy != null) {
                            var unreachableObjects = policy.getJsonArray("correlated.unreachable.objects");
                            for (var index = 0; index < unreachableObjects.size(); index++) {
                                // Unreachable objects are held as strings, and the cache item is
                                // looked up by each string's hashCode; objects with no cached item
                                // are skipped.
                                var unreachableObject = MetricPolicyCacheStore.getStore().getItem(unreachableObjects.getString(index).hashCode());
                                if (unreachableObject != null) {
                                    var downItem = MetricPolicyConfigStore.getStore().getItem(unreachableObject.getLong("id"));
                                    buildCorrelationWorklog(fields, data, unreachableObject, downItem, durationResponse);
                                }
                            }
                        }
                    } else {
                        // Without a correlation root, each cached item that passes valid is either
                        // counted under its group key or appended as a worklog row.
                        for (var items : dataSource.entrySet()) {
                            try {
                                policiesKey.clear();
                                correlationKey.clear();
                                if (valid(items.getValue(), context)) {
                                    // Policy config for the item's id: the policy.type group reads
                                    // it, and worklog rows take name, type and tags from it.
                                    var item = MetricPolicyConfigStore.getStore().getItem(items.getValue().getLong("id"));
                                    if (!groups.isEmpty()) {
                                        // Builds one key part per grouping field, in field order.
                                        // object.id maps the entity id to its object id,
                                        // object.type reads the object config, policy.type reads
                                        // the policy config, and any other field reads the cached
                                        // item itself.
                                        groups.forEach(groupingField -> {
                                            var key = CommonUtil.getString(groupingField);
                                            if (key.equalsIgnoreCase("policy.type")) {
                                                policiesKey.add(item.getString(key));
                                            } else if (key.equalsIgnoreCase("object.id")) {
                                                policiesKey.add(CommonUtil.getString(ObjectConfigStore.getStore().getObjectId(items.getValue().getLong("entity.id"))));
                                            } else if (key.equalsIgnoreCase("object.type")) {
                                                policiesKey.add(ObjectConfigStore.getStore().getItem(items.getValue().getLong("entity.id")).getString("object.type"));
                                            } else if (key.equalsIgnoreCase("object.category")) {
                                                policiesKey.add(items.getValue().getString(key));
                                                // Under object.category, a correlation-probe item is
                                                // also counted a second time under a two-part key:
                                                // its severity and the label Correlated Policies.
                                                if (items.getValue().containsKey("correlation.probe")) {
                                                    correlationKey.add(items.getValue().getString("severity"));
                                                    correlationKey.add("Correlated Policies");
                                                }
                                            } else {
                                                policiesKey.add(items.getValue().getString(key));
                                            }
                                        });
                                        // StringUtils.join writes a null part as an empty string,
                                        // so a missing value still takes its slot; parts [5, null]
                                        // give "5^". If any part lookup throws, the item is
                                        // skipped before merge and is not counted.
                                        var key = StringUtils.join(policiesKey, "^");
                                        grouped.merge(key, 1, Integer::sum);
                                        if (!correlationKey.isEmpty()) {
                                            key = StringUtils.join(correlationKey, "^");
                                            grouped.merge(key, 1, Integer::sum);
                                        }
                                    } else {
                                        buildCorrelationWorklog(context.getJsonArray("data.points"), data, items.getValue(), item, durationResponse);
                                    }
                                }
                            } catch (Exception exception) {
                                // A failing item is logged and skipped, and the remaining items
                                // are still processed.
                                LOGGER.error(exception);
                            }
                        }
                    }
                    // Grouped counts become output only when grouping fields were given; worklog
                    // rows are already in data.
                    if (!groups.isEmpty()) {
                        if (!severityResult.get()) {
                            // One column per grouping field plus a count column, so each grouped
                            // key becomes one row across all of them.
                            groups.forEach(groupingField -> {
                                var key = CommonUtil.getString(groupingField);
                                data.put(key, new JsonArray());
                            });
                            data.put(DatastoreConstants.AggregationType.COUNT.getName(), new JsonArray());
                            grouped.forEach((key, value) -> {
                                try {
                                    // The -1 limit keeps trailing empty parts, so "5^" splits into
                                    // ["5", ""] and fills two grouping columns; without it the
                                    // split gives ["5"], index 1 would throw, and the row would be
                                    // logged and dropped.
                                    var tokens = key.split("\\^", -1);
                                    for (var index = 0; index < groups.size(); index++) {
                                        if (tokens[index] != null) {
                                            data.getJsonArray(groups.getString(index)).add(tokens[index]);
                                        } else {
                                            data.getJsonArray(groups.getString(index)).add("");
                                        }
                                    }
                                    data.getJsonArray(DatastoreConstants.AggregationType.COUNT.getName()).add(value);
                                } catch (Exception exception) {
                                    LOGGER.error(exception);
                                }
                            });
                        } else {
                            // Severity matrix: the first key part names the row and the second the
                            // severity. For {"10^CRITICAL": 2, "10^MAJOR": 1} and severity
                            // [CRITICAL, MAJOR, WARNING], the object column gets 10 and the count
                            // columns get 2, 1 and 0; each count column is named by the severity,
                            // a dot and the count aggregation name.
                            var result = new HashMap<String, JsonObject>();
                            grouped.forEach((key, value) -> {
                                try {
                                    var tokens = key.split("\\^");
                                    result.computeIfAbsent(tokens[0], inner -> new JsonObject()).put(tokens[1] + "." + DatastoreConstants.AggregationType.COUNT.getName(), value);
                                } catch (Exception exception) {
                                    LOGGER.error(exception);
                                }
                            });
                            for (var entry : result.entrySet()) {
                                ((JsonArray) data.getMap().computeIfAbsent(Entity.OBJECT.getName(), inner -> new JsonArray())).add(entry.getKey());
                                var values = entry.getValue();
                                // Every requested severity gets a column and one value per row, 0
                                // where the row had no such count, so the columns stay the same
                                // length.
                                for (var severity : context.getJsonArray("severity")) {
                                    ((JsonArray) data.getMap().computeIfAbsent(severity + "." + DatastoreConstants.AggregationType.COUNT.getName(), inner -> new JsonArray())).add(values.containsKey(severity + "." + DatastoreConstants.AggregationType.COUNT.getName()) ? values.getValue(severity + "." + DatastoreConstants.AggregationType.COUNT.getName()) : 0);
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
                // Completed whether or not building threw, so the caller always gets the data
                // gathered so far.
                promise.complete(data);
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return promise.future();
    }

    /**
     * Counts the severities of the given objects per object type.
     *
     * @param context holds the entities to count.
     * @return object types, severities and their counts
     */
    private Future<JsonObject> getObjectSeverities(JsonObject context) {
        var promise = Promise.<JsonObject>promise();
        var data = new JsonObject();
        var severities = new JsonObject();
        data.put("object.type", new JsonArray()).put("severity", new JsonArray()).put("count", new JsonArray());
        // Counts each object's current cached severity under an "objectType:severity" key; objects
        // with no severity or no config are left out.
        for (var entity : context.getJsonArray("entities")) {
            var severity = MetricPolicyCacheStore.getStore().getSeverity(CommonUtil.getLong(entity));
            var item = ObjectConfigStore.getStore().getItem(CommonUtil.getLong(entity), false);
            if (severity != null && item != null) {
                setSeverityCounts(severities, item.getString("object.type") + ":" + severity);
            }
        }
        if (!severities.isEmpty()) {
            for (var entry : severities.getMap().entrySet()) {
                // Splits the key back into type and severity; "X:CRITICAL" with count 2 becomes
                // one row with object.type X, severity CRITICAL and count 2.
                var tokens = entry.getKey().split(":");
                data.getJsonArray("object.type").add(tokens[0]);
                data.getJsonArray("severity").add(tokens[1]);
                data.getJsonArray("count").add(entry.getValue());
            }
        }
        // Completed synchronously, so the caller's onComplete runs straight away.
        promise.complete(data);
        return promise.future();
    }

    /**
     * Builds the records of triggered event policies.
     *
     * @param request holds the category filter and the data points to return.
     * @return incidents
     */
    private Future<JsonObject> getEventPolicies(JsonObject request) {
        var promise = Promise.<JsonObject>promise();
        var result = new JsonObject();
        try {
            var fields = request.getJsonArray("data.points");
            // Trigger ticks per event policy, keyed by policy id; each value holds the first and
            // last trigger ticks.
            var cache = EventPolicyCacheStore.getStore().getTriggerTicks();
            cache.forEach((key, value) -> {
                var item = EventPolicyConfigStore.getStore().getItem(CommonUtil.getLong(key));
                // Without a category every policy passes. With one, the policy's config must exist
                // and its policy.type must match the category, ignoring case.
                var valid = !request.containsKey("category") || (item != null && request.getString("category").equalsIgnoreCase(item.getString("policy.type")));
                if (valid) {
                    // Each passing policy adds exactly one value to every requested column, which
                    // keeps the columns aligned as rows.
                    for (var index = 0; index < fields.size(); index++) {
                        var key1 = fields.getJsonObject(index).getString("data.point");
                        // Columns are created on first use, so a table with no passing policy
                        // stays empty and sort leaves it alone.
                        result.getMap().computeIfAbsent(key1, k -> new JsonArray());
                        if (key1.equalsIgnoreCase("policy.id")) {
                            result.getJsonArray(key1).add(CommonUtil.getLong(key));
                        } else if (key1.equalsIgnoreCase("policy.tags")) {
                            // Tags are joined with commas; a missing config or tag list gives an
                            // empty string.
                            result.getJsonArray(key1).add(item != null && item.getJsonArray("policy.tags") != null ? StringUtils.join(item.getJsonArray("policy.tags").getList(), ",") : "");
                        } else if (key1.equalsIgnoreCase("policy.first.trigger.tick")) {
                            // A policy with no tick value reports 0 in both tick columns.
                            result.getJsonArray(key1).add(value != null ? value.getLong("policy.first.trigger.tick") : 0L);
                        } else if (key1.equalsIgnoreCase("policy.last.trigger.tick")) {
                            result.getJsonArray(key1).add(value != null ? value.getLong("policy.last.trigger.tick") : 0L);
                        } else {
                            // Any other data point is read from the policy config as a string, or
                            // is empty when absent.
                            result.getJsonArray(key1).add(item != null && item.containsKey(key1) && item.getValue(key1) != null ? CommonUtil.getString(item.getValue(key1)) : "");
                        }
                    }
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        // Completed even after an exception, with the columns built so far.
        promise.complete(result);
        return promise.future();
    }

    /**
     * Counts for getPoliciesByGroup. With group.by monitor, it counts the current severity of each
     * requested entity; otherwise it counts the value of the first visualization.result.by field
     * over cached items that pass valid. Three entities with severities CRITICAL, CRITICAL and
     * MAJOR give {CRITICAL: 2, MAJOR: 1}.
     */
    private JsonObject getPolicyCounts(JsonObject context) {
        var result = new JsonObject();
        if (context.containsKey("group.by") && context.getString("group.by").equalsIgnoreCase("monitor")) {
            for (var object : context.getJsonArray("entities")) {
                var severity = MetricPolicyCacheStore.getStore().getSeverity(CommonUtil.getLong(object));
                if (severity != null) {
                    setSeverityCounts(result, severity);
                }
            }
        } else {
            var dataSource = MetricPolicyCacheStore.getStore().getItems(context.getJsonArray("entities"));
            for (var item : dataSource.entrySet()) {
                try {
                    if (valid(item.getValue(), context)) {
                        var group = item.getValue().getString(context.getJsonArray("visualization.result.by").getString(0));
                        setSeverityCounts(result, group);
                    }
                } catch (Exception exception) {
                    // A failing item is logged and skipped without stopping the count.
                    LOGGER.error(exception);
                }
            }
        }
        return result;
    }

    /**
     * Increments the count stored under group, starting at 1 for a key not yet present.
     */
    private void setSeverityCounts(JsonObject result, String group) {
        var count = result.getInteger(group);
        if (count != null) {
            result.put(group, count + 1);
        } else {
            result.put(group, 1);
        }
    }

    /**
     * Heatmap cells by object, or by object and application type when group.by is application.
     */
    private JsonObject buildAlertHeatmap(JsonObject context) {
        var result = new JsonObject();
        if (context.containsKey("group.by") && context.getString("group.by").equalsIgnoreCase("application")) {
            buildHeatmapByApplications(context, result);
        } else {
            buildHeatmapByObjects(context, result);
        }
        return result;
    }

    /**
     * Each object gets one cell holding the highest of its severities. Highest means declared last
     * in Severity, because a TreeSet of enum values orders them by declaration.
     */
    private void buildHeatmapByObjects(JsonObject context, JsonObject result) {
        var severities = new HashMap<Long, TreeSet<Severity>>();
        result.put(Entity.OBJECT.getName().toLowerCase(), new JsonArray()).put("severity", new JsonArray()).put("object.type", new JsonArray());
        // With a policy filter, severities come from each matching cached policy item; otherwise
        // they come from each object's own cached severity, filtered only by the severities list.
        if (context.containsKey("policies") && !context.getJsonArray("policies").isEmpty()) {
            var dataSource = MetricPolicyCacheStore.getStore().getItems(context.getJsonArray("entities"));
            dataSource.forEach((key, value) -> {
                try {
                    if (valid(value, context)) {
                        var severity = value.getString("severity");
                        // A DOWN severity on an instance-level item counts as CRITICAL, so only an
                        // object-level DOWN shows the object as DOWN.
                        if (value.getString("instance") != null && value.getString("severity").equalsIgnoreCase(Severity.DOWN.name())) {
                            severity = Severity.CRITICAL.name();
                        }
                        // Severity.valueOf throws on a name outside the enum, and that item is
                        // then logged and skipped.
                        severities.computeIfAbsent(value.getLong("entity.id"), k -> new TreeSet<>()).add(Severity.valueOf(severity));
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            });
        } else {
            var objectIds = context.getJsonArray("entities");
            for (var index = 0; index < objectIds.size(); index++) {
                var severity = MetricPolicyCacheStore.getStore().getSeverity(objectIds.getLong(index));
                if (severity != null) {
                    if (context.containsKey("severities") && (!context.getJsonArray("severities").isEmpty())) {
                        if (context.getJsonArray("severities").contains(severity)) {
                            severities.computeIfAbsent(objectIds.getLong(index), k -> new TreeSet<>()).add(Severity.valueOf(severity));
                        }
                    } else {
                        severities.computeIfAbsent(objectIds.getLong(index), k -> new TreeSet<>()).add(Severity.valueOf(severity));
                    }
                }
            }
        }
        // Rows come out in HashMap order; an object with no config gets an empty object.type.
        severities.forEach((key, value) -> {
            try {
                var item = ObjectConfigStore.getStore().getItem(key);
                result.getJsonArray(Entity.OBJECT.getName().toLowerCase()).add(ObjectConfigStore.getStore().getObjectId(key));
                result.getJsonArray("object.type").add(item != null ? item.getString("object.type") : "");
                // last() is the greatest element of the set; a set holding two severities yields
                // the one declared later in Severity.
                result.getJsonArray("severity").add(value.last().name());
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        });
    }

    /**
     * One cell per object and application type, each holding the highest severity among that
     * pair's policy items.
     */
    private void buildHeatmapByApplications(JsonObject context, JsonObject result) {
        var severities = new HashMap<Long, Map<String, TreeSet<Severity>>>();
        result.put(Entity.OBJECT.getName().toLowerCase(), new JsonArray()).put("severity", new JsonArray()).put("metric.type", new JsonArray());
        var dataSource = MetricPolicyCacheStore.getStore().getItems(context.getJsonArray("entities"));
        if (dataSource != null && !dataSource.isEmpty()) {
            dataSource.forEach((key, value) -> {
                try {
                    // Only items whose metric.type has a second ``||`` segment naming an
                    // application type pass; "A ``||`` B" splits into ["A ", " B"], and B is
                    // checked after trim. A non-empty metric.type without the separator makes
                    // index 1 throw, and that item is logged and skipped.
                    if (valid(value, context) && !value.getString("metric.type").equalsIgnoreCase("") && NMSConstants.APPLICATION_TYPES.contains(value.getString("metric.type").split("``\\|\\|``")[1].trim())) {
                        var severity = value.getString("severity");
                        // As in buildHeatmapByObjects, a DOWN on an instance-level item counts as
                        // CRITICAL.
                        if (value.getString("instance") != null && value.getString("severity").equalsIgnoreCase(Severity.DOWN.name())) {
                            severity = Severity.CRITICAL.name();
                        }
                        severities.computeIfAbsent(value.getLong("entity.id"), k -> new HashMap<>()).computeIfAbsent(value.getString("metric.type").split("``\\|\\|``")[1].trim(), k -> new TreeSet<>()).add(Severity.valueOf(severity));
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            });
        }
        severities.forEach((key, value) -> {
            try {
                // Each application type under an object adds one row, repeating the object id.
                for (var entry : value.entrySet()) {
                    result.getJsonArray(Entity.OBJECT.getName().toLowerCase()).add(ObjectConfigStore.getStore().getObjectId(key));
                    result.getJsonArray("metric.type").add(entry.getKey());
                    result.getJsonArray("severity").add(entry.getValue().last().name());
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        });
    }

    /**
     * Reorders a columnar result by descending timestamp. It rebuilds rows from column positions 0
     * up to the timestamp column's length, sorts the rows, then clears result and appends each
     * row's values back column by column. Results without a timestamp column are returned
     * unchanged.
     */
    private JsonObject sort(JsonObject result) {
        try {
            if (result != null && !result.isEmpty() && result.containsKey("timestamp")) {
                var array = new ArrayList<JsonObject>();
                var size = result.getJsonArray("timestamp").size();
                for (var index = 0; index < size; index++) {
                    var row = new JsonObject();
                    for (var entry : result.getMap().entrySet()) {
                        // A column held in the map as a plain ArrayList is wrapped so it can be
                        // read by index.
                        var values = entry.getValue() instanceof ArrayList arrayList ? new JsonArray(arrayList) : (JsonArray) entry.getValue();
                        // A column shorter than the timestamp column throws here, before result is
                        // cleared, so the result is logged and returned in its original order.
                        row.put(entry.getKey(), values.getValue(index));
                    }
                    array.add(row);
                }
                // Newest first, so larger timestamps come before smaller ones. A null timestamp
                // makes the comparator throw, which leaves the order unchanged as described above.
                array.sort(Comparator.comparing((JsonObject item) -> JsonObject.mapFrom(item).getLong("timestamp")).reversed());
                result.clear();
                for (var row : array) {
                    // Appending rows in sorted order rebuilds every column in that order, and each
                    // value, null included, stays with its row.
                    row.getMap().forEach((key, value) -> ((JsonArray) result.getMap().computeIfAbsent(key, k -> new JsonArray())).add(value));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return result;
    }

    /**
     * Reads first-trigger ticks of metric policies for the requested entities over the event bus
     * and lays them out as columns. A failed request or an empty entity list gives an empty
     * object, and the promise is completed in the reply either way.
     */
    private Future<JsonObject> getMetricPolicyLastTriggeredTicks(JsonObject request) {
        var promise = Promise.<JsonObject>promise();
        var result = new JsonObject();
        var entityIds = request.getJsonArray("entities", new JsonArray());
        Bootstrap.vertx().eventBus().request("metric.policy.trigger.tick.query", new JsonObject(), response -> {
            // Reply keys are read as entity, policy and metric joined by ``||`` with an optional
            // fourth instance part, and each value as the first trigger tick.
            var triggerTicks = response.succeeded() && response.result() != null ? (JsonObject) response.result().body() : new JsonObject();
            if (!entityIds.isEmpty()) {
                triggerTicks.getMap().forEach((key, value) -> {
                    try {
                        var tokens = key.split("``\\|\\|``");
                        var entityId = CommonUtil.getLong(tokens[0]);
                        // Only keys whose first part, parsed as a long, is in the requested entity
                        // list are used.
                        if (entityIds.contains(entityId)) {
                            var fields = request.getJsonArray("data.points");
                            for (var index = 0; index < fields.size(); index++) {
                                var key1 = fields.getJsonObject(index).getString("data.point");
                                // A requested data point not handled below still gets a column,
                                // but it stays empty.
                                result.getMap().computeIfAbsent(key1, k -> new JsonArray());
                                if (key1.equalsIgnoreCase("object.id")) {
                                    var objectId = ObjectConfigStore.getStore().getObjectId(CommonUtil.getLong(tokens[0]));
                                    result.getJsonArray(key1).add(objectId);
                                } else if (key1.equalsIgnoreCase("policy.id")) {
                                    result.getJsonArray(key1).add(CommonUtil.getLong(tokens[1]));
                                } else if (key1.equalsIgnoreCase("metric")) {
                                    result.getJsonArray(key1).add(CommonUtil.getString(tokens[2]));
                                } else if (key1.equalsIgnoreCase("instance")) {
                                    // A three-part key has no instance; "7``||``12``||``m" gives
                                    // object 7's id, policy 12, metric m and instance "".
                                    result.getJsonArray(key1).add(tokens.length > 3 ? CommonUtil.getString(tokens[3]) : "");
                                } else if (key1.equalsIgnoreCase("policy.first.trigger.tick")) {
                                    result.getJsonArray(key1).add(value);
                                }
                            }
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                });
            }
            promise.complete(result);
        });
        return promise.future();
    }

    /**
     * Applies the request's filters to one cached policy item, and an empty or absent filter lets
     * every item through. Severities, policy ids and metric type are checked in turn, then at most
     * one instance filter: filter.keys first, else instance.type, else instance.
     */
    private boolean valid(JsonObject value, JsonObject context) {
        var valid = true;
        if (context.containsKey("severities") && !context.getJsonArray("severities").isEmpty()) {
            valid = context.getJsonArray("severities").contains(value.getString("severity"));
        }
        if (valid && context.containsKey("policies") && !context.getJsonArray("policies").isEmpty()) {
            valid = context.getJsonArray("policies").contains(value.getLong("id"));
        }
        if (valid && context.containsKey("metric.type") && !context.getString("metric.type").isEmpty()) {
            // An item metric.type containing the ``||`` separator is compared by its trimmed
            // second part, otherwise as a whole, ignoring case.
            valid = context.getString("metric.type").equalsIgnoreCase(value.getString("metric.type").contains("``||``") ? value.getString("metric.type").split("``\\|\\|``")[1].trim() : value.getString("metric.type"));
        }
        if (valid && context.containsKey("filter.keys") && !context.getJsonArray("filter.keys").isEmpty()) {
            // Items without an instance fail when filter.keys is given.
            valid = value.getValue("instance") != null && context.getJsonArray("filter.keys").contains(value.getValue("instance"));
        } else if (valid && context.containsKey("instance.type") && !context.getString("instance.type").isEmpty()) {
            // The instance type is the trimmed text before the first ~ in the item's metric, so
            // metric "a~b" matches instance.type a. Items without an instance or without ~ fail.
            valid = value.getValue("instance") != null && value.getString("metric").contains("~") && context.getString("instance.type").equalsIgnoreCase(value.getString("metric").split("~")[0].trim());

        } else if (valid && value.containsKey("instance") && context.containsKey("instance") && !context.getString("instance").isEmpty()) {
            // Checked only when the item has an instance key, so object-level items pass this
            // filter.
            valid = context.getString("instance").equalsIgnoreCase(value.getString("instance"));
        }
        return valid;
    }

    /**
     * Appends one worklog row for a cached policy item (value) with its policy config (item). It
     * adds one value per requested data point, read from the cached item, the config or the
     * duration reply, so every touched column grows by one.
     */
    void buildCorrelationWorklog(JsonArray fields, JsonObject result, JsonObject value, JsonObject item, JsonObject durationResponse) {
        try {
            String key;
            for (var index = 0; index < fields.size(); index++) {
                key = fields.getJsonObject(index).getString("data.point");
                // The object.id data point is stored under the lowercased object entity name, and
                // previous.flap.timestamp under timestamp, which is the column sort orders by.
                if (key.equalsIgnoreCase("object.id")) {
                    key = Entity.OBJECT.getName().toLowerCase();
                    result.getMap().computeIfAbsent(key, k -> new JsonArray());
                } else if (key.equalsIgnoreCase("previous.flap.timestamp")) {
                    result.getMap().computeIfAbsent("timestamp", k -> new JsonArray());
                } else {
                    result.getMap().computeIfAbsent(key, k -> new JsonArray());
                }
                // The check ignores case, so it matches the lowercased column name set above.
                if (key.equalsIgnoreCase(Entity.OBJECT.getName())) {
                    result.getJsonArray(key).add(ObjectConfigStore.getStore().getObjectId(value.getLong("entity.id")));
                } else if (key.equalsIgnoreCase("policy.id")) {
                    result.getJsonArray(key).add(value.getValue("id"));
                } else if (key.equalsIgnoreCase("policy.tags")) {
                    result.getJsonArray(key).add(item != null && item.getJsonArray("policy.tags") != null ? StringUtils.join(item.getJsonArray("policy.tags").getList(), ",") : "");
                } else if (key.equalsIgnoreCase("policy.type")) {
                    result.getJsonArray(key).add(item != null ? item.getString("policy.type") : "");
                } else if (key.equalsIgnoreCase("policy.threshold")) {
                    result.getJsonArray(key).add(value.getString("policy.threshold", ""));
                } else if (key.equalsIgnoreCase("policy.name")) {
                    result.getJsonArray(key).add(item != null ? item.getString("policy.name") : "");
                } else if (key.equalsIgnoreCase("correlation.probe")) {
                    result.getJsonArray(key).add(value.containsKey("correlation.probe") ? value.getString("correlation.probe") : "no");

                } else if (key.equalsIgnoreCase("correlated.unreachable.objects")) {
                    result.getJsonArray(key).add(value.containsKey("correlated.unreachable.objects") ? value.getString("correlated.unreachable.objects") : "");

                } else if (key.equalsIgnoreCase("ack.id")) {
                    if (item != null) {
                        // The acknowledgement id comes from the integration cache under a key of
                        // policy id, entity id, policy type and metric, plus the instance when
                        // there is one. An absent or empty value, or -1, becomes an empty string.
                        var response = IntegrationCacheStore.getStore().getItem(IntegrationCacheStore.getStore().getIntegrationType(item.getString("id")), item.getString("id") + "``||``" + value.getLong("entity.id") + "``||``" + item.getString("policy.type") + "``||``" + (value.getValue("instance", null) != null ? value.getString("metric") + "``||``" + value.getValue("instance") : value.getString("metric")));
                        if (response == null || CommonUtil.getString(response).isEmpty() || response.equals(-1)) {
                            result.getJsonArray(key).add("");
                        } else {
                            result.getJsonArray(key).add(CommonUtil.getString(response));
                        }
                    } else {
                        result.getJsonArray(key).add("");
                    }
                } else if (key.equalsIgnoreCase("duration") || key.equalsIgnoreCase("policy.first.trigger.tick") || key.equalsIgnoreCase("previous.flap.timestamp") || key.equalsIgnoreCase("policy.acknowledge") || key.equalsIgnoreCase("policy.note") || key.equalsIgnoreCase("acknowledge") || key.equalsIgnoreCase("policy.acknowledge.by") || key.equalsIgnoreCase("policy.acknowledge.time") || key.equalsIgnoreCase("event.timestamp")) {
                    var jsonObject = durationResponse.getJsonObject(value.getLong("entity.id") + "``||``" + value.getLong("id") + "``||``" + (value.getValue("instance", null) != null ? value.getString("metric") + "``||``" + value.getValue("instance") : value.getString("metric")));
                    if (jsonObject != null) {
                        // The acknowledgement is held as a JSON string and is parsed only when
                        // present.
                        var acknowledge = jsonObject.containsKey("policy.acknowledge") ? new JsonObject(jsonObject.getString("policy.acknowledge")) : null;
                        if (key.equalsIgnoreCase("duration")) {
                            result.getJsonArray(key).add(jsonObject.getValue("duration", 0));
                        } else if (key.equalsIgnoreCase("policy.first.trigger.tick")) {
                            result.getJsonArray(key).add(jsonObject.getLong("policy.first.trigger.tick"));
                        } else if (key.equalsIgnoreCase("event.timestamp")) {
                            result.getMap().computeIfAbsent(key, k -> new JsonArray());
                            result.getJsonArray(key).add(jsonObject.getLong("event.timestamp"));
                        } else if (key.equalsIgnoreCase("previous.flap.timestamp")) {
                            // Stored under timestamp rather than the data point's own name and
                            // multiplied by 1000, so 5 is stored as 5000.
                            key = "timestamp";
                            result.getMap().computeIfAbsent(key, k -> new JsonArray());
                            result.getJsonArray(key).add(jsonObject.getLong("previous.flap.timestamp") * 1000);
                        } else if (key.equalsIgnoreCase("acknowledge")) {
                            result.getJsonArray(key).add(acknowledge != null ? acknowledge.containsKey("acknowledge") ? acknowledge.getString("acknowledge") : "no" : "no");
                        } else if (key.equalsIgnoreCase("policy.acknowledge.by")) {
                            // The acknowledging user's name is shown only when that user exists in
                            // the user store; no acknowledgement or an unknown user gives an empty
                            // string.
                            result.getJsonArray(key).add(acknowledge != null ? UserConfigStore.getStore().existItem(acknowledge.getLong("user.id", GlobalConstants.DUMMY_ID)) ? UserConfigStore.getStore().getItem(acknowledge.getLong("user.id", GlobalConstants.DUMMY_ID)).getString("user.name") : "" : "");
                        } else if (key.equalsIgnoreCase("policy.acknowledge.time")) {
                            // An acknowledgement without a time reports the current time in
                            // milliseconds.
                            result.getJsonArray(key).add(acknowledge != null ? acknowledge.getLong("policy.acknowledge.time", DateTimeUtil.currentMilliSeconds()) : "");
                        } else {
                            result.getJsonArray(key).add(jsonObject.getValue(key, ""));
                        }
                    } else if (key.equalsIgnoreCase("duration") || key.equalsIgnoreCase("policy.first.trigger.tick")) {
                        result.getJsonArray(key).add(0);
                    } else if (key.equalsIgnoreCase("previous.flap.timestamp")) {
                        key = "timestamp";
                        result.getMap().computeIfAbsent(key, k -> new JsonArray());
                        result.getJsonArray(key).add(0);
                    } else {
                        result.getJsonArray(key).add("");
                    }
                } else {
                    // Any other data point is copied from the cached item as a string, or is empty
                    // when missing.
                    result.getJsonArray(key).add(value.containsKey(key) && value.getValue(key) != null ? CommonUtil.getString(value.getValue(key)) : "");
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }
}
