/*
 * Answers availability queries for monitored objects and their instances by reading in-memory
 * stores of status, config, severity, tag and application mappings. Each public method runs a
 * private builder on a worker thread through unordered executeBlocking and reports a JsonObject
 * through the caller's handler. Most builders return column-oriented tables. These are parallel
 * JsonArrays created up front, where the i-th cell of every column forms one row, and they are
 * filled by setColumns or the update helpers, which assume the columns already exist.
 * buildStatusResult instead returns counts per status. The request context drives every builder
 * through keys such as entities, status (a filter list matched against lowercased statuses),
 * instance.type, group.by, the tag map and plugins, and active statuses also need durations
 * fetched over the event bus.
 */
package com.ixnemex.cache;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.ObjectCacheStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Keeps no query data between calls: every builder reads the stores through their getStore()
 * accessors at call time.
 */
public class AvailabilityCacheServiceImpl implements AvailabilityCacheService {

    private static final Logger LOGGER = new Logger(AvailabilityCacheServiceImpl.class, "cache", "Availability Cache Service");

    /**
     * Used only to schedule the blocking work of the public queries.
     */
    private final Vertx vertx;

    /**
     * Package-private. It reports readiness by completing the handler synchronously with this
     * instance, so the service can be used as soon as the constructor returns.
     */
    AvailabilityCacheServiceImpl(final Vertx vertx, final Handler<AsyncResult<AvailabilityCacheService>> handler) {

        this.vertx = vertx;

        handler.handle(Future.succeededFuture(this));
    }

    @Override
    public AvailabilityCacheService getAvailabilityByStatus(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler) {
        vertx.executeBlocking(event -> {

            final var response = buildStatusResult(context, context.getJsonArray("entities"));

            if (!response.isEmpty()) {
                event.complete(response);
            } else {
                event.fail("Invalid data source");
            }
        }, false, response -> {

            if (response.succeeded()) {
                handler.handle(Future.succeededFuture((JsonObject) response.result()));
            } else {
                LOGGER.error(response.cause());
                handler.handle(Future.failedFuture(response.cause()));
            }
        });

        return this;
    }

    @Override
    public AvailabilityCacheService getAvailabilityHeatmap(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler) {

        vertx.executeBlocking(event -> {

            final var response = buildAvailabilityHeatmap(context, context.getJsonArray("entities"));

            if (!response.isEmpty()) {
                handler.handle(Future.succeededFuture(response));
            } else {
                handler.handle(Future.failedFuture("Invalid data source"));
            }

        }, false, response -> {

            if (response.succeeded()) {
                handler.handle(Future.succeededFuture((JsonObject) response.result()));
            } else {
                LOGGER.error(response.cause());
                handler.handle(Future.failedFuture(response.cause()));
            }
        });

        return this;
    }

    @Override
    public AvailabilityCacheService getActiveStatus(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler) {

        // The builder's future is wired directly to the caller's handler. The handler therefore
        // fires once the event-bus reply inside getObjectActiveStatuses has been processed, not
        // when the blocking code returns.
        vertx.executeBlocking(event ->

                        getObjectActiveStatuses(context, context.getJsonArray("entities")).onComplete(handler)

                , false, response -> {

                    if (response.succeeded()) {
                        handler.handle(Future.succeededFuture((JsonObject) response.result()));
                    } else {
                        LOGGER.error(response.cause());
                        handler.handle(Future.failedFuture(response.cause()));
                    }
                });

        return this;
    }

    @Override
    public AvailabilityCacheService getApplicationStatus(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler) {

        // The builder runs synchronously inside the blocking code, and its future goes straight to
        // the caller's handler.
        vertx.executeBlocking(event ->

                        buildApplicationStatusResult(context.getJsonArray("entities")).onComplete(handler)

                , false, response -> {

                    if (response.succeeded()) {
                        handler.handle(Future.succeededFuture((JsonObject) response.result()));
                    } else {
                        LOGGER.error(response.cause());
                        handler.handle(Future.failedFuture(response.cause()));
                    }
                });

        return this;
    }

    @Override
    public AvailabilityCacheService getDrillDownResult(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler) {

        // The drill-down future goes straight to the caller's handler once the builder finishes.
        vertx.executeBlocking(event ->

                        buildDrillDownResult(context, context.getJsonArray("entities")).onComplete(handler)

                , false, response -> {

                    if (response.succeeded()) {
                        handler.handle(Future.succeededFuture((JsonObject) response.result()));
                    } else {
                        LOGGER.error(response.cause());
                        handler.handle(Future.failedFuture(response.cause()));
                    }
                });

        return this;
    }

    /**
     * Builds a drill-down table of matching objects, or of matching instances when the context's
     * instance.type string is non-empty. Each match appends one cell to severity, object,
     * object.ip, object.type, object.groups and object.tags, plus one to instance in instance
     * mode, so index i across all columns describes one row. The entities array holds the internal
     * ids used for the config and status lookups.
     */
    private Future<JsonObject> buildDrillDownResult(final JsonObject context, final JsonArray objects) {
        final var result = new JsonObject();

        final var promise = Promise.<JsonObject>promise();

        // All columns are created up front, so result is never empty, and success depends only on
        // whether the object column received a row.
        result.put("severity", new JsonArray())
                .put(APIConstants.Entity.OBJECT.getName().toLowerCase(), new JsonArray())
                .put("object.ip", new JsonArray())
                .put("object.type", new JsonArray())
                .put("object.groups", new JsonArray())
                .put("object.tags", new JsonArray());

        // Chosen once per call: an absent or empty instance.type string keeps object-level
        // matching.
        boolean instance = false;

        // Scratch buffer that setColumns uses to join tags and groups. setColumns leaves it empty,
        // so every row starts clean.
        var tags = new StringBuilder();

        if (context.containsKey("instance.type") && !context.getString("instance.type").isEmpty()) {
            instance = true;
            result.put("instance", new JsonArray());
        }

        try {
            for (int index = 0; index < objects.size(); index++) {

                // The config's id field feeds the status and severity lookups, while setColumns
                // reports its object.id field.
                final var object = ObjectConfigStore.getStore().getItem(objects.getLong(index));

                if (instance) {
                    final var instances = ObjectStatusCacheStore.getStore().getInstanceItems(objects.getLong(index), false);

                    if (instances != null && !instances.isEmpty()) {
                        for (var item : instances.entrySet()) {

                            // instance keys are "type~instance~pluginId"
                            final var instanceType = item.getKey().split("~");

                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug(String.format("instance : %s , status : %s", item.getKey(), item.getValue()));
                            }

                            // A row is added when the key's type part equals instance.type
                            // (ignoring case) and the lowercased status is in the status list. For
                            // example, with instance.type 'interface' and status ['down'], key
                            // 'interface~eth0~5' holding 'DOWN' adds instance 'eth0'.
                            if (instanceType[0].equalsIgnoreCase(context.getString("instance.type")) && context.getJsonArray("status").contains(CommonUtil.getString(item.getValue()).toLowerCase())) {
                                result.getJsonArray("instance").add(instanceType[1]);
                                // Instance severity is keyed by the object id, the literal ``||``
                                // separator and the instance name, e.g. '42``||``eth0'. A missing
                                // severity is reported as UNKNOWN, so the severity column stays
                                // aligned with the others.
                                result.getJsonArray("severity").add(MetricPolicyCacheStore.getStore().getInstanceSeverity(object.getLong("id") + "``||``" + instanceType[1]) != null ? MetricPolicyCacheStore.getStore().getInstanceSeverity(object.getLong("id") + "``||``" + instanceType[1]) : GlobalConstants.Severity.UNKNOWN.name());
                                setColumns(result, tags, object);
                            }
                        }
                    }
                } else {
                    // Object-level mode skips objects with no cached status, and a context without
                    // a status list filters out every object.
                    if (ObjectStatusCacheStore.getStore().getItem(object.getLong("id")) != null) {
                        if (context.containsKey("status") && context.getJsonArray("status").contains(ObjectStatusCacheStore.getStore().getItem(object.getLong("id")).toLowerCase())) {
                            result.getJsonArray("severity").add(MetricPolicyCacheStore.getStore().getSeverity(object.getLong("id")) != null ? MetricPolicyCacheStore.getStore().getSeverity(object.getLong("id")) : GlobalConstants.Severity.UNKNOWN.name());
                            setColumns(result, tags, object);
                        }
                    }
                }
            }

            // Fails with 'No data found' when no row matched, including when entities is empty.
            if (!result.isEmpty() && !result.getJsonArray(APIConstants.Entity.OBJECT.getName().toLowerCase()).isEmpty()) {
                promise.complete(result);
            } else {
                promise.fail("No data found");
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }
        return promise.future();
    }

    /**
     * Appends one row's object, type, ip, tags and groups cells, with type and ip defaulting to an
     * empty string. Tag ids are resolved to names through TagConfigStore and joined with commas,
     * so tags [3, 7] resolving to 'prod' and 'db' give 'prod,db'. Groups are joined as stored. The
     * buffer must be empty on entry and is cleared after each column, so callers can reuse it
     * across rows.
     */
    private void setColumns(JsonObject result, StringBuilder tags, JsonObject object) {
        // The reported id is the config's object.id field, not the internal id used for the
        // lookups.
        result.getJsonArray(APIConstants.Entity.OBJECT.getName().toLowerCase()).add(object.getInteger("object.id"));
        result.getJsonArray("object.type").add(object.getString("object.type", ""));
        result.getJsonArray("object.ip").add(object.getString("object.ip", ""));
        if (object.containsKey("object.tags") && object.getJsonArray("object.tags") != null && !object.getJsonArray("object.tags").isEmpty()) {
            for (var tag : object.getJsonArray("object.tags")) {
                if (!tags.isEmpty()) {
                    tags.append(",");
                }
                tags.append(TagConfigStore.getStore().getTag(CommonUtil.getLong(tag)));
            }
        } else {
            // Even with no tags, a cell (an empty string) is still added, so the tags column stays
            // aligned with the other columns.
            tags.append("");
        }
        result.getJsonArray("object.tags").add(tags.toString());

        // Cleared so that the group names are not appended after the tag names.
        tags.setLength(0);

        if (object.containsKey("object.groups") && !object.getJsonArray("object.groups").isEmpty()) {
            for (var group : object.getJsonArray("object.groups")) {
                if (!tags.isEmpty()) {
                    tags.append(",");
                }
                tags.append(group);
            }
        } else {
            tags.append("");
        }
        result.getJsonArray("object.groups").add(tags.toString());
        tags.setLength(0);
    }

    /**
     * Lists each application instance found on the given objects as parallel status, instance and
     * type columns. getAppsByObjectId gives a JsonObject mapping instance names to application
     * types, and an instance key matches when its middle part is one of those names.
     */
    private Future<JsonObject> buildApplicationStatusResult(final JsonArray objects) {

        final var result = new JsonObject();

        result.put("status", new JsonArray())
                .put("instance", new JsonArray())
                .put("type", new JsonArray());

        final var promise = Promise.<JsonObject>promise();
        try {
            for (var object : objects) {

                final var apps = MetricConfigStore.getStore().getAppsByObjectId(CommonUtil.getLong(object));

                final var items = ObjectStatusCacheStore.getStore().getInstanceItems(CommonUtil.getLong(object), false);

                // Objects with no application mapping or no cached instances contribute nothing.
                if (apps != null && items != null && !items.isEmpty()) {

                    for (var item : items.entrySet()) {

                        if (apps.containsKey(item.getKey().split("~")[1])) {

                            result.getJsonArray("status").add(item.getValue());
                            // The name is trimmed for output only, while matching and removal use
                            // the untrimmed middle part.
                            result.getJsonArray("instance").add(item.getKey().split("~")[1].trim());
                            // remove both returns the application type and drops the name, so each
                            // application appears at most once per object even if several instance
                            // keys share its name. For example, keys 'system.process~nginx~1' and
                            // 'system.service~nginx~2' yield one nginx row, taken from whichever
                            // key is visited first.
                            result.getJsonArray("type").add(apps.remove(item.getKey().split("~")[1]));

                        }

                        // Stops scanning this object's instances once every mapped application has
                        // been reported.
                        if (apps.isEmpty()) {
                            break;
                        }
                    }
                }
            }

            // The columns are pre-created, so the check that matters is whether any status cell
            // was added.
            if (!result.isEmpty() && !result.getJsonArray("status").isEmpty()) {
                promise.complete(result);
            } else {
                promise.fail("No data found");
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return promise.future();
    }

    /**
     * Counts matching objects or instances per lowercased status, returning e.g.
     * {"up":3,"down":1}. Instance mode applies when the context's instance.type string is
     * non-empty; otherwise each entity's object-level status is counted.
     */
    private JsonObject buildStatusResult(final JsonObject context, final JsonArray objects) {

        final var result = new JsonObject();

        if (context.containsKey("instance.type") && !context.getString("instance.type").isEmpty()) {

            for (int index = 0; index < objects.size(); index++) {

                final var instances = ObjectStatusCacheStore.getStore().getInstanceItems(objects.getLong(index), false);

                if (instances != null && !instances.isEmpty()) {

                    // With a non-empty tag map, only instances named by the tag values are
                    // counted. Each value has the form 'objectId###instance' and applies to this
                    // entity only when getIdByObjectId maps its objectId to the entity's id.
                    if (context.containsKey(VisualizationConstants.VisualizationGrouping.TAG.getName()) && !context.getJsonObject(VisualizationConstants.VisualizationGrouping.TAG.getName()).isEmpty()) {
                        for (var tag : context.getJsonObject(VisualizationConstants.VisualizationGrouping.TAG.getName())) {
                            for (var pluginId : context.getJsonArray("plugin.ids")) {
                                for (var tagValue : ((JsonArray) tag.getValue())) {
                                    // The key is built from instance.type, the value's instance
                                    // part and each plugin id, so type 'interface', value
                                    // '12###eth0' and plugin id 5 give 'interface~eth0~5'. A value
                                    // listed under several tags, or found under several plugin
                                    // ids, is counted once per match.
                                    if (objects.getLong(index).equals(CommonUtil.getLong(ObjectConfigStore.getStore().getIdByObjectId(CommonUtil.getInteger(CommonUtil.getString(tagValue).split("###")[0])))) && instances.containsKey(context.getString("instance.type") + "~" + CommonUtil.getString(tagValue).split("###")[1] + "~" + pluginId)) {
                                        final var status = instances.get(context.getString("instance.type") + "~" + CommonUtil.getString(tagValue).split("###")[1] + "~" + pluginId).toLowerCase();

                                        if (context.containsKey("status") && context.getJsonArray("status").contains(status)) {
                                            if (result.containsKey(status)) {
                                                result.put(status, result.getInteger(status) + 1);
                                            } else {
                                                result.put(status, 1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without tags, every instance of the requested type is counted. The type
                        // comparison ignores case, but the context's status list must already be
                        // lowercase to match.
                        for (var instance : instances.entrySet()) {

                            final var status = CommonUtil.getString(instance.getValue()).toLowerCase();

                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug(String.format("instance : %s , status : %s", instance.getKey(), instance.getValue()));
                            }

                            if (instance.getKey().split("~")[0].equalsIgnoreCase(context.getString("instance.type")) && context.getJsonArray("status").contains(status)) {
                                if (result.containsKey(status)) {
                                    result.put(status, result.getInteger(status) + 1);
                                } else {
                                    result.put(status, 1);
                                }
                            }
                        }
                    }
                }
            }
        } else {

            // Object mode skips entities with no cached status.
            for (int index = 0; index < objects.size(); index++) {
                if (ObjectStatusCacheStore.getStore().getItem(objects.getLong(index)) != null) {
                    final var status = ObjectStatusCacheStore.getStore().getItem(objects.getLong(index)).toLowerCase();

                    if (context.getJsonArray("status").contains(status)) {
                        if (result.containsKey(status)) {
                            result.put(status, result.getInteger(status) + 1);
                        } else {
                            result.put(status, 1);
                        }
                    }
                }
            }
        }

        // Each requested status missing from the counts is added with 0, so callers always see
        // every requested key. For example, status ['up','down'] with two up objects yields
        // {"up":2,"down":0}.
        context.getJsonArray("status").stream().filter(item -> !result.containsKey(CommonUtil.getString(item)))
                .forEach(item -> result.put(CommonUtil.getString(item), 0));

        return result;
    }

    /**
     * Builds the heatmap as parallel columns in which each row is one object or instance with its
     * status. Here instance.type is an array: a blank first entry selects object-level rows, and
     * any other value, or no key, selects instance-level rows. When visualization.result.by names
     * the tag grouping, a tag column records the tag each row came from. Any exception is logged,
     * and the partly filled result is returned as is.
     */
    private JsonObject buildAvailabilityHeatmap(final JsonObject context, final JsonArray objects) {
        final var result = new JsonObject();

        try {
            if (context.containsKey("instance.type") && context.getJsonArray("instance.type").getString(0).equalsIgnoreCase("")) {

                if (context.containsKey("visualization.result.by") && context.getJsonArray("visualization.result.by").getString(0).equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.TAG.getName())) {
                    result.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), new JsonArray())
                            .put(APIConstants.Entity.OBJECT.getName().toLowerCase(), new JsonArray())
                            .put("status", new JsonArray());
                    // Tag values here are external object ids, mapped to internal ids for the
                    // status lookup. Application grouping has no object-level rows, so it leaves
                    // the columns empty.
                    for (var entry : context.getJsonObject(VisualizationConstants.VisualizationGrouping.TAG.getName()).getMap().entrySet()) {
                        final var tag = entry.getKey();
                        for (var object : ((JsonArray) entry.getValue())) {

                            final var status = ObjectStatusCacheStore.getStore().getItem(ObjectConfigStore.getStore().getIdByObjectId(CommonUtil.getInteger(object)));
                            if (status != null && !context.getString("group.by").equalsIgnoreCase("application")) {
                                if (context.getJsonArray("status").contains(status.toLowerCase())) {
                                    // An empty instance means no instance cell is written, which
                                    // matches the columns created above.
                                    updateAvailabilityStatusByEntity(result, GlobalConstants.Status.valueOf(status.toUpperCase()), VisualizationConstants.VisualizationGrouping.TAG.getName(), tag, CommonUtil.getInteger(object), "");
                                }
                            }
                        }
                    }
                } else {
                    // Without tag grouping, each entity is an internal id, and
                    // updateAvailabilityStatus converts it to the external object id for the
                    // object column.
                    result.put(APIConstants.Entity.OBJECT.getName().toLowerCase(), new JsonArray())
                            .put("status", new JsonArray());
                    for (var object : objects) {

                        final var status = ObjectStatusCacheStore.getStore().getItem(CommonUtil.getLong(object));

                        if (status != null && !context.getString("group.by").equalsIgnoreCase("application")) {
                            if (context.getJsonArray("status").contains(status.toLowerCase())) {
                                // A timestamp of 0 keeps updateAvailabilityStatus from writing
                                // timestamp and duration cells, which the heatmap never creates.
                                updateAvailabilityStatus(result, GlobalConstants.Status.valueOf(status.toUpperCase()), CommonUtil.getLong(object), 0, 0, "", "");
                            }
                        }
                    }
                }
            } else {
                if (context.containsKey("visualization.result.by") && context.getJsonArray("visualization.result.by").getString(0).equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.TAG.getName())) {
                    result.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), new JsonArray())
                            .put(APIConstants.Entity.OBJECT.getName().toLowerCase(), new JsonArray())
                            .put("status", new JsonArray())
                            .put("instance", new JsonArray());
                    // setTagResult walks the tag map and writes a tag cell per row under the tag
                    // grouping key.
                    setTagResult(context, result, VisualizationConstants.VisualizationGrouping.TAG.getName());
                } else {

                    result.put(APIConstants.Entity.OBJECT.getName().toLowerCase(), new JsonArray())
                            .put("status", new JsonArray())
                            .put("instance", new JsonArray())
                            .put("instance.ip", new JsonArray());
                    // A non-empty tag map limits rows to the tagged instances. The empty key makes
                    // setTagResult skip the tag cell, and setTagResult does not write instance.ip.
                    // A tag key holding an empty map matches neither branch and leaves every
                    // column empty.
                    if (context.containsKey(VisualizationConstants.VisualizationGrouping.TAG.getName()) && !context.getJsonObject(VisualizationConstants.VisualizationGrouping.TAG.getName()).isEmpty()) {
                        setTagResult(context, result, "");
                    } else if (!context.containsKey(VisualizationConstants.VisualizationGrouping.TAG.getName())) {

                        for (var object : objects) {

                            JsonObject apps = null;

                            final var instances = ObjectStatusCacheStore.getStore().getInstanceItems(CommonUtil.getLong(object), false);

                            if (instances != null) {

                                // Only application grouping loads the object's map of instance
                                // names to application types. Every other grouping leaves apps
                                // null, so the first branch below never matches.
                                if (context.getString("group.by").equalsIgnoreCase("application")) {
                                    apps = MetricConfigStore.getStore().getAppsByObjectId(CommonUtil.getLong(object));
                                }

                                for (var instance : instances.entrySet()) {

                                    final var status = CommonUtil.getString(instance.getValue());

                                    final var instanceType = instance.getKey().split("~");

                                    // Maps the key's type part to the metric name used in plugins
                                    // entries, e.g. 'interface' becomes 'network.interface' under
                                    // interface grouping.
                                    final var instanceMetric = getInstanceTypeByMetric(context, instanceType, instanceType[0]);

                                    // Application rows are labelled with the application type
                                    // instead of the instance name. Instances missing from the map
                                    // are dropped, because the next branch excludes application
                                    // grouping.
                                    if (apps != null && apps.containsKey(instanceType[1])) {

                                        if (context.getJsonArray("status").contains(status.toLowerCase())) {
                                            // Status.valueOf needs the uppercased cached status to
                                            // name a Status constant. Otherwise it throws, and the
                                            // catch below ends the heatmap with the rows built so
                                            // far.
                                            updateAvailabilityStatus(result, GlobalConstants.Status.valueOf(status.toUpperCase()), CommonUtil.getLong(object), 0, 0, apps.getString(instanceType[1]), instanceType[0]);
                                        }

                                    } else if (!context.getString("group.by").equalsIgnoreCase("application") && !context.getString("group.by").equalsIgnoreCase("process")) {
                                        // Generic grouping keeps an instance when its type is
                                        // requested, its status is allowed and plugins holds
                                        // 'pluginId-metric'. For example, key 'interface~eth0~5'
                                        // under interface grouping needs '5-network.interface'.
                                        if (context.getJsonArray("instance.type").contains(instanceType[0])) {
                                            if (context.getJsonArray("status").contains(status.toLowerCase())) {
                                                if (context.getJsonArray("plugins").contains(instanceType[2] + "-" + instanceMetric)) {
                                                    updateAvailabilityStatus(result, GlobalConstants.Status.valueOf(status.toUpperCase()), CommonUtil.getLong(object), 0, 0, instanceType[1], instanceType[0]);
                                                }
                                            }
                                        }
                                    } else if (context.getString("group.by").equalsIgnoreCase("process")) {
                                        // Process grouping skips the plugin check, so any instance
                                        // of a requested type with an allowed status is shown.
                                        if (context.getJsonArray("instance.type").contains(instanceType[0])) {
                                            if (context.getJsonArray("status").contains(status.toLowerCase())) {
                                                updateAvailabilityStatus(result, GlobalConstants.Status.valueOf(status.toUpperCase()), CommonUtil.getLong(object), 0, 0, instanceType[1], instanceType[0]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return result;
    }

    /**
     * Adds one row per tagged instance found in the cache. Tag values have the form
     * 'objectId###instance' with an external object id, and each plugins entry has the form
     * 'pluginId-metric'. The metric is mapped back to an instance type to rebuild the cache key,
     * so '12###eth0' with '5-network.interface' under interface grouping looks up
     * 'interface~eth0~5'. A value matched by several plugins entries yields one row per match.
     */
    private void setTagResult(final JsonObject context, final JsonObject result, final String resultBy) {
        var mapping = context.getJsonArray("plugins");
        for (var entry : context.getJsonObject(VisualizationConstants.VisualizationGrouping.TAG.getName()).getMap().entrySet()) {
            final var tag = entry.getKey();
            for (var tagValue : ((JsonArray) entry.getValue())) {

                JsonObject apps = null;

                final var tagValues = CommonUtil.getString(tagValue).split("###");

                // Instances are fetched once per tag value and shared by every plugins entry tried
                // below.
                final var instances = ObjectStatusCacheStore.getStore().getInstanceItems(ObjectConfigStore.getStore().getIdByObjectId(CommonUtil.getInteger(tagValues[0])), false);

                for (var pluginMapping : mapping) {
                    final var values = CommonUtil.getString(pluginMapping).split("-");

                    final var instanceType = getInstanceMetricByType(context, values[1]);

                    if (instances != null && instances.containsKey(instanceType + "~" + tagValues[1] + "~" + values[0])) {

                        // Under application grouping, the application map is fetched only after a
                        // key has matched. An instance missing from it adds no row, because the
                        // other branch excludes application grouping.
                        if (context.getString("group.by").equalsIgnoreCase("application")) {
                            apps = MetricConfigStore.getStore().getAppsByObjectId(ObjectConfigStore.getStore().getIdByObjectId(CommonUtil.getInteger(tagValues[0])));
                        }

                        final var status = CommonUtil.getString(instances.get(instanceType + "~" + tagValues[1] + "~" + values[0]));

                        if (apps != null && apps.containsKey(tagValues[1])) {
                            if (context.getJsonArray("status").contains(status.toLowerCase())) {
                                // Here the row's instance cell is the application type, not the
                                // instance name.
                                updateAvailabilityStatusByEntity(result, GlobalConstants.Status.valueOf(status.toUpperCase()), resultBy, tag, CommonUtil.getInteger(tagValues[0]), apps.getString(tagValues[1]));
                            }
                        } else if (!context.getString("group.by").equalsIgnoreCase("application")) {
                            if (context.getJsonArray("status").contains(status.toLowerCase())) {
                                updateAvailabilityStatusByEntity(result, GlobalConstants.Status.valueOf(status.toUpperCase()), resultBy, tag, CommonUtil.getInteger(tagValues[0]), tagValues[1]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Translates an instance type to the metric name used in plugins entries, for vm grouping
     * (esxi.vm becomes vmware.esxi.vm) and interface grouping (interface becomes
     * network.interface) only. Every other case returns the passed instanceMetric unchanged, and
     * the heatmap passes the type itself there.
     */
    private String getInstanceTypeByMetric(final JsonObject context, final String[] instanceType, String instanceMetric) {
        if (context.getString("group.by").equalsIgnoreCase("vm") && instanceType[0].equalsIgnoreCase("esxi.vm")) {
            instanceMetric = "vmware.esxi.vm";
        } else if (context.getString("group.by").equalsIgnoreCase("interface") && instanceType[0].equalsIgnoreCase("interface")) {
            instanceMetric = "network.interface";
        }
        return instanceMetric;
    }

    /**
     * Turns the metric part of a plugins entry into the type part of an instance key, the reverse
     * of the plugin naming. Under application or process grouping, linux.process and
     * windows.process both become system.process and windows.service becomes system.service.
     * Unmatched names pass through, so 'network.interface' under vm grouping stays as is.
     */
    private String getInstanceMetricByType(final JsonObject context, final String pluginMapping) {

        var instanceType = pluginMapping;
        if (context.getString("group.by").equalsIgnoreCase("vm")) {
            if (instanceType.equalsIgnoreCase("vmware.esxi.vm")) {
                instanceType = "esxi.vm";
            }
        } else if (context.getString("group.by").equalsIgnoreCase("interface")) {
            if (instanceType.equalsIgnoreCase("network.interface")) {
                instanceType = "interface";
            }
        } else if (context.getString("group.by").equalsIgnoreCase("application") || context.getString("group.by").equalsIgnoreCase("process")) {
            if (instanceType.equalsIgnoreCase("linux.process") || instanceType.equalsIgnoreCase("windows.process")) {
                instanceType = "system.process";
            } else if (instanceType.equalsIgnoreCase("windows.service")) {
                instanceType = "system.service";
            }
        }
        return instanceType;
    }

    /**
     * Appends one row: the external object id looked up from the internal objectId, then the
     * status. The caller must have created every column touched here, including instance and
     * instance.ip when instance is non-empty, and timestamp and duration when timestamp is
     * positive.
     */
    private void updateAvailabilityStatus(JsonObject result, GlobalConstants.Status status, long objectId, long timestamp, int duration, String instance, String instanceType) {
        result.getJsonArray(APIConstants.Entity.OBJECT.getName().toLowerCase()).add(ObjectConfigStore.getStore().getObjectIdById(objectId));
        result.getJsonArray("status").add(status);
        if (instance != null && !instance.isEmpty()) {
            result.getJsonArray("instance").add(instance);
            // instance.ip gets a cell for every instance cell, empty when the type is not in
            // INSTANCE_IP_METRICS, so the two columns stay aligned.
            if (NMSConstants.INSTANCE_IP_METRICS.containsKey(instanceType)) {
                result.getJsonArray("instance.ip").add(ObjectCacheStore.getStore().getInstanceIP(objectId, instance));
            } else {
                result.getJsonArray("instance.ip").add("");
            }
        }
        if (timestamp > 0) {
            // The timestamp is scaled by 1000, e.g. 120 becomes 120000; a zero or negative
            // timestamp adds neither timestamp nor duration.
            result.getJsonArray("timestamp").add(timestamp * 1000);
            result.getJsonArray("duration").add(duration);
        }
    }

    /**
     * Appends a row for an id that is already external, so no lookup is done. An empty key skips
     * the grouping cell and an empty instance skips the instance cell, so the caller's columns
     * must match the arguments it passes.
     */
    private void updateAvailabilityStatusByEntity(JsonObject result, GlobalConstants.Status status, String key, String value, int id, String instance) {
        result.getJsonArray(APIConstants.Entity.OBJECT.getName().toLowerCase()).add(id);
        if (!key.equalsIgnoreCase("")) {
            result.getJsonArray(key).add(value);
        }
        result.getJsonArray("status").add(status);
        if (instance != null && !instance.isEmpty()) {
            result.getJsonArray("instance").add(instance);
        }
    }

    /**
     * Works like updateAvailabilityStatus but writes no instance.ip. The instance cell goes to the
     * column named by group.by, or by the first instance.type entry when group.by is null or
     * empty, which is the same rule getObjectActiveStatuses uses to create that column.
     */
    private void updateObjectStatus(JsonObject result, GlobalConstants.Status status, long objectId, long timestamp, int duration, String instance, JsonObject context) {
        result.getJsonArray(APIConstants.Entity.OBJECT.getName().toLowerCase()).add(ObjectConfigStore.getStore().getObjectIdById(objectId));
        result.getJsonArray("status").add(status);
        if (instance != null && !instance.isEmpty()) {
            result.getJsonArray((context.getString("group.by") != null && !context.getString("group.by").isEmpty()) ? context.getString("group.by") : context.getJsonArray("instance.type").getString(0)).add(instance);
        }
        if (timestamp > 0) {
            result.getJsonArray("timestamp").add(timestamp * 1000);
            result.getJsonArray("duration").add(duration);
        }
    }

    /**
     * Builds active-status rows that also record how long each object or instance has held its
     * status. The context is sent on the event bus to object.status.duration.query. The reply body
     * maps each object id, as a string, to an object of durations keyed by instance key, with the
     * object's own duration under the empty-string key. Rows are built only inside the reply
     * handler, so the returned future completes after the reply arrives.
     */
    private Future<JsonObject> getObjectActiveStatuses(final JsonObject context, final JsonArray objects) {
        final var result = new JsonObject();
        final var promise = Promise.<JsonObject>promise();
        try {
            Bootstrap.vertx().eventBus().<JsonObject>request("object.status.duration.query", context, response -> {
                try {
                    // A failed request or an empty reply leaves result empty, and the check below
                    // then fails the promise with 'No data found'.
                    if (response.result() != null && !response.result().body().isEmpty()) {
                        final var durations = response.result().body();
                        // A blank first instance.type entry selects object-level rows.
                        if (context.containsKey("instance.type") && context.getJsonArray("instance.type").getString(0).equalsIgnoreCase("")) {
                            result.put(APIConstants.Entity.OBJECT.getName().toLowerCase(), new JsonArray())
                                    .put("status", new JsonArray())
                                    .put("timestamp", new JsonArray())
                                    .put("duration", new JsonArray());
                            for (var object : objects) {

                                final var status = ObjectStatusCacheStore.getStore().getItem(CommonUtil.getLong(object));
                                if (status != null && !context.getString("group.by").equalsIgnoreCase("application")) {
                                    if (context.getJsonArray("status").contains(status.toLowerCase())) {
                                        // The object's own status timestamp and the duration under
                                        // the empty-string key are used, with the duration
                                        // defaulting to 0 when that key is absent.
                                        updateObjectStatus(result, GlobalConstants.Status.valueOf(status.toUpperCase()), CommonUtil.getLong(object), ObjectStatusCacheStore.getStore().getTimestamp(CommonUtil.getLong(object)),
                                                durations.getJsonObject(CommonUtil.getString(object)).getInteger("", 0), "", context);
                                    }
                                }
                            }
                        } else {
                            // The instance column is named by group.by, falling back to the first
                            // instance.type entry, the same rule updateObjectStatus uses to find
                            // it.
                            result.put(APIConstants.Entity.OBJECT.getName().toLowerCase(), new JsonArray())
                                    .put("status", new JsonArray())
                                    .put((context.getString("group.by") != null && !context.getString("group.by").isEmpty()) ? context.getString("group.by") : context.getJsonArray("instance.type").getString(0), new JsonArray())
                                    .put("timestamp", new JsonArray())
                                    .put("duration", new JsonArray());
                            for (var object : objects) {

                                JsonObject apps = null;

                                final var instances = ObjectStatusCacheStore.getStore().getInstanceItems(CommonUtil.getLong(object), false);

                                if (instances != null) {

                                    if (context.getString("group.by").equalsIgnoreCase("application")) {
                                        apps = MetricConfigStore.getStore().getAppsByObjectId(CommonUtil.getLong(object));
                                    }
                                    for (var instance : instances.entrySet()) {

                                        final var status = CommonUtil.getString(instance.getValue());
                                        // Instance rows use the timestamp stored for that instance
                                        // key rather than the object's.
                                        final var objectTimestamp = ObjectStatusCacheStore.getStore().getTimestamp(CommonUtil.getLong(object), instance.getKey());

                                        // Under application grouping, rows are labelled with the
                                        // application type, and instances missing from the map are
                                        // skipped.
                                        if (apps != null && apps.containsKey(instance.getKey().split("~")[1])) {
                                            if (context.getJsonArray("status").contains(status.toLowerCase())) {
                                                updateObjectStatus(result, GlobalConstants.Status.valueOf(status.toUpperCase()), CommonUtil.getLong(object), objectTimestamp,
                                                        durations.getJsonObject(CommonUtil.getString(object)).getInteger(instance.getKey(), 0), apps.getString(instance.getKey().split("~")[1]), context);
                                            }
                                        } else if (!context.getString("group.by").equalsIgnoreCase("application")) {
                                            // Other groupings keep instances whose type part is
                                            // listed in instance.type, and read the duration under
                                            // the full instance key.
                                            if (context.getJsonArray("instance.type").contains(instance.getKey().split("~")[0])) {
                                                if (context.getJsonArray("status").contains(status.toLowerCase())) {
                                                    updateObjectStatus(result, GlobalConstants.Status.valueOf(status.toUpperCase()), CommonUtil.getLong(object), objectTimestamp,
                                                            durations.getJsonObject(CommonUtil.getString(object)).getInteger(instance.getKey(), 0), instance.getKey().split("~")[1], context);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    // An exception stops the scan but is only logged. The check below still
                    // completes the promise with any rows added before it.
                    LOGGER.error(exception);
                }
                // Success requires at least one status cell.
                if (!result.isEmpty() && result.containsKey("status") && !result.getJsonArray("status").isEmpty()) {
                    promise.complete(result);
                } else {
                    promise.fail("No data found");
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return promise.future();
    }
}
