/*
 * Serves the REST API for metric plugin records. It adds routes to a generic create, update and
 * delete base for listing references, assigning and unassigning objects or groups, and
 * bulk-provisioning custom plugins. Creation and assignment go through provisionMetric, which
 * builds "metric.provision" requests for each target object that has no metric yet from this
 * plugin. Deletion and unassignment queue "metric.unprovision" requests for the plugin's metrics.
 * After each config DB write, the matching in-memory store is refreshed with updateItem so that
 * later reads through the stores see the change.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPluginConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.List;

public class MetricPlugin extends AbstractAPI {

    /**
     * Field keys shared by request bodies and stored plugin records. The entity type key decides
     * whether the entities list holds object ids or group ids, and every handler below branches on
     * it.
     */
    public static final String METRIC_PLUGIN_NAME = "metric.plugin.name";
    public static final String METRIC_PLUGIN_CREDENTIAL_PROFILE = "metric.plugin.credential.profile";
    public static final String METRIC_PLUGIN_CONTEXT = "metric.plugin.context";
    public static final String METRIC_PLUGIN_PROTOCOL = "metric.plugin.protocol";
    public static final String METRIC_PLUGIN_VARIABLES = "metric.plugin.variables";
    public static final String METRIC_PLUGIN_ENTITY_TYPE = "metric.plugin.entity.type";
    public static final String METRIC_PLUGIN_VENDOR = "metric.plugin.vendor";
    public static final String METRIC_PLUGIN_ENTITIES = "metric.plugin.entities";
    public static final String METRIC_PLUGIN_TYPE = "metric.plugin.type";
    private static final Logger LOGGER = new Logger(MetricPlugin.class, "api", "Metric Plugin API");

    public MetricPlugin() {
        // Passes the route path segment, the plugin store backing the generic handlers, and this
        // class's logger to the base.
        super("metric-plugins", MetricPluginConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(Router router) {
        try {
            // Base routes are registered first and the extra routes follow under the same
            // endpoint. An exception is only logged, so the router keeps whatever routes were
            // added before the failure.
            super.init(router);
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
            router.put("/" + endpoint + "/:id/assign").handler(this::assign);
            router.post("/" + endpoint + "/provision").handler(this::provision);
            router.put("/" + endpoint + "/:id/unassign").handler(this::unassign);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected Future<JsonObject> beforeCreate(RoutingContext routingContext) {
        Promise<JsonObject> promise = Promise.promise();
        try {
            JsonObject params = routingContext.body().asJsonObject();
            // The body must carry a context object; without it, context is null, the put throws,
            // and the catch below fails the promise with the exception message.
            JsonObject context = params.getJsonObject(METRIC_PLUGIN_CONTEXT);
            // Stores the resolved plugin name in the context. When the protocol equals the SNMP
            // topology plugin name, ignoring case, the SNMP metric plugin name is used; any other
            // protocol string is looked up by name itself. A missing protocol throws and fails the
            // promise.
            context.put("metric.plugin",
                    NMSConstants.MetricPlugin.valueOfName(!params.getString(METRIC_PLUGIN_PROTOCOL).equalsIgnoreCase(NMSConstants.TopologyPluginType.SNMP.getName()) ?
                            params.getString(METRIC_PLUGIN_PROTOCOL) : NMSConstants.MetricPlugin.SNMP_METRIC.getName()).getName()
            );
            params.put(METRIC_PLUGIN_CONTEXT, context);
            // Database plugins read only the first entity id. The plugin type falls back to that
            // object's object.type, which selects the metric plugin whose existing metric on the
            // object supplies the "database" value copied into the plugin context.
            if ("database".equalsIgnoreCase(params.getString(METRIC_PLUGIN_PROTOCOL))) {
                JsonObject object = ObjectConfigStore.getStore().getItem(params.getJsonArray(METRIC_PLUGIN_ENTITIES).getLong(0));
                JsonObject metric = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(object.getLong("id"), NMSConstants.getMetricPlugin(NMSConstants.Type.valueOfName(params.getString(METRIC_PLUGIN_TYPE, object.getString("object.type"))))));
                // Creation is refused when the object has no such metric or the metric has no
                // context. A missing object makes object.getLong throw, which also fails the
                // promise.
                if (metric != null && metric.containsKey("metric.context")) {
                    params.getJsonObject(METRIC_PLUGIN_CONTEXT).put("database", metric.getJsonObject("metric.context").getString("database"));
                    promise.complete(params);
                } else {
                    promise.fail(String.format("Failed to create %s, Possible reason: %s", "metric.plugin", "does not have database instance"));
                }
            } else {
                promise.complete(params);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception.getMessage());
        }
        return promise.future();
    }

    @Override
    protected Future<Void> afterDelete(JsonObject entity, RoutingContext routingContext) {
        try {
            // Finds every metric whose metric.context entity.id equals the deleted plugin's id
            // from the path, so that metrics this plugin created are unprovisioned with it.
            JsonArray records = MetricConfigStore.getStore().getItemsByMapValueField("metric.context", "entity.id", CommonUtil.getLong(routingContext.request().getParam("id")));
            ArrayList<JsonObject> requests = new ArrayList<>();
            for (int index = 0; index < records.size(); index++) {
                requests.add(new JsonObject().put("remote.address", routingContext.request().remoteAddress().host()).put("id", records.getJsonObject(index).getLong("id")).put("user.name", routingContext.user().principal().getString("user.name")));
            }
            // The unprovision result is not awaited, and any exception is only logged, so the base
            // afterDelete below still runs.
            NMSConstants.updateMetrics(requests, "metric.unprovision");
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return super.afterDelete(entity, routingContext);
    }

    @Override
    protected Future<Void> afterCreate(JsonObject entity, RoutingContext routingContext) {
        // The created entity is sent to the client before provisioning starts. The returned future
        // succeeds at once, so provisioning outcomes are not part of the response.
        super.send(routingContext, entity);
        Promise<Void> promise = Promise.promise();
        JsonObject jsonObject = MetricPluginConfigStore.getStore().getItem(entity.getLong("id"));
        // Re-reads the stored record by id and provisions its own entities with no credential
        // override (-1). Because isUpdate is false, the entity list is not rewritten.
        provisionMetric(jsonObject.getJsonArray(METRIC_PLUGIN_ENTITIES), -1, jsonObject, false, promise);
        return Future.succeededFuture();
    }

    @Override
    protected void update(RoutingContext routingContext) {
        try {
            JsonObject schema = CommonUtil.getEntitySchema(endpoint);
            if (schema != null) {
                long id = CommonUtil.getLong(routingContext.request().getParam("id"));
                JsonObject context = routingContext.body().asJsonObject();
                // A body without variables lists the key in "garbage.fields". This matches the
                // removal of variables from each metric context further down.
                if (!context.containsKey(METRIC_PLUGIN_VARIABLES)) {
                    context.put("garbage.fields", new JsonArray().add(METRIC_PLUGIN_VARIABLES));
                }
                // The plugin row is written as "admin" from 127.0.0.1. The metric rows below use
                // the caller's user name and remote host.
                Bootstrap.configDBService().update("metric.plugin", new JsonObject().put("field", "id").put("value", id), context, "admin", "127.0.0.1", ar -> {
                    try {
                        if (ar.succeeded()) {
                            MetricPluginConfigStore.getStore().updateItem(id);
                            ArrayList<Future<Void>> futures = new ArrayList<>();
                            // Every metric created by this plugin, matched through metric.context
                            // entity.id, gets its context rewritten. Variables are copied from the
                            // body or removed, then the body's plugin context is merged over it so
                            // the body's keys win.
                            JsonArray jsonArray = MetricConfigStore.getStore().getItemsByMapValueField("metric.context", "entity.id", id);
                            for (int index = 0; index < jsonArray.size(); index++) {
                                JsonObject jsonObject = jsonArray.getJsonObject(index);
                                // Each metric write gets its own promise, completed only after the
                                // metric store is refreshed, so the join below waits for every
                                // write to settle.
                                Promise<Void> promise = Promise.promise();
                                futures.add(promise.future());
                                JsonObject metricContext = jsonObject.getJsonObject("metric.context");
                                if (context.containsKey(METRIC_PLUGIN_VARIABLES)) {
                                    metricContext.put(METRIC_PLUGIN_VARIABLES, context.getJsonObject(METRIC_PLUGIN_VARIABLES));
                                } else {
                                    metricContext.remove(METRIC_PLUGIN_VARIABLES);
                                }
                                jsonObject.put("metric.context", context.getJsonObject(METRIC_PLUGIN_CONTEXT) != null ? metricContext.mergeIn(context.getJsonObject(METRIC_PLUGIN_CONTEXT)) : metricContext);
                                Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", jsonObject.getLong("id")), jsonObject,
                                        routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {
                                            if (result.succeeded()) {
                                                MetricConfigStore.getStore().updateItem(jsonObject.getLong("id"));
                                                promise.complete();
                                            } else {
                                                promise.fail(result.cause().getMessage());
                                            }
                                        });
                            }
                            // Join waits for all writes and fails if any failed. With no matching
                            // metrics the list is empty and the response is 200 at once.
                            Future.join(futures).onComplete(result -> {
                                if (result.succeeded()) {
                                    super.send(routingContext, new JsonObject().put("response-code", 200).put("id", id).put("status", "succeed").put("message", String.format("%s updated successfully", APIConstants.Entity.METRIC_PLUGIN.getName())));
                                } else {
                                    super.send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error.code", "MD031").put("message", String.format("Metric Plugin update failed, Possible reason: %s", result.cause().getMessage())));
                                }
                            });
                        } else {
                            super.send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error.code", "MD031").put("message", String.format("Metric Plugin update failed, Possible reason: %s", ar.cause().getMessage())));
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                });
            } else {
                super.send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void unassign(RoutingContext routingContext) {
        try {
            JsonObject schema = CommonUtil.getEntitySchema(endpoint);
            if (schema != null) {
                JsonArray ids = routingContext.body().asJsonObject().getJsonArray("ids");
                JsonObject jsonObject = MetricPluginConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
                // Object-type plugins use the body ids as object ids directly. Group-type plugins
                // expand the group ids into their member object ids.
                JsonArray jsonArray = jsonObject.getString(METRIC_PLUGIN_ENTITY_TYPE).equalsIgnoreCase(APIConstants.Entity.OBJECT.getName()) ? ids : ObjectConfigStore.getStore().getItemsByGroups(ids);
                // Loads all metrics created by this plugin. Only those whose metric.object is
                // among the resolved object ids get an unprovision request.
                JsonArray records = MetricConfigStore.getStore().getItemsByMapMultiValueField("metric.context", "entity.id", new JsonArray(new ArrayList<>(1)).add(CommonUtil.getLong(routingContext.request().getParam("id"))));
                ArrayList<JsonObject> requests = new ArrayList<>();
                for (int index = 0; index < records.size(); index++) {
                    JsonObject record = records.getJsonObject(index);
                    if (jsonArray.contains(record.getLong("metric.object"))) {
                        requests.add(new JsonObject().put("id", record.getLong("id")).put("remote.address", routingContext.request().remoteAddress().host()).put("user.name", routingContext.user().principal().getString("user.name")));
                    }
                }
                // The plugin's entity list is changed only after the unprovision call succeeds. If
                // it fails, the promise fails and the client gets 400 with the cause.
                NMSConstants.updateMetrics(requests, "metric.unprovision").onComplete(response -> {
                    Promise<Void> promise = Promise.promise();
                    if (response.succeeded()) {
                        JsonArray entities = jsonObject.getJsonArray(METRIC_PLUGIN_ENTITIES);
                        boolean isUpdate = false;
                        // Removes each body id found in the plugin's entities. For example,
                        // entities [4,7] and ids [7,9] leave [4] and set isUpdate; with no
                        // overlap, nothing is written.
                        for (int index = 0; index < ids.size(); index++) {
                            Long id = ids.getLong(index);
                            if (entities.contains(id)) {
                                isUpdate = true;
                                entities.remove(id);
                            }
                        }
                        if (isUpdate) {
                            Bootstrap.configDBService().update("metric.plugin", new JsonObject().put("field", "id").put("value", jsonObject.getLong("id")), new JsonObject().put(METRIC_PLUGIN_ENTITIES, entities), "admin", "127.0.0.1", result -> {
                                if (result.succeeded()) {
                                    // Completes after the store refresh finishes, whatever its
                                    // outcome, so the response follows the refresh.
                                    MetricPluginConfigStore.getStore().updateItem(jsonObject.getLong("id")).onComplete(recordResult -> {
                                        promise.complete();
                                    });
                                } else {
                                    promise.fail(result.cause());
                                }
                            });
                        } else {
                            promise.complete();
                        }
                    } else {
                        promise.fail(response.cause());
                    }
                    // The response is sent from this single promise. Success gives 200, and
                    // failure gives 400 with code MD031 plus the cause's formatted stack trace and
                    // message.
                    promise.future().onComplete(result -> {
                        if (result.succeeded()) {
                            super.send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s unassigned successfully", APIConstants.Entity.METRIC_PLUGIN.getName())));
                        } else {
                            super.send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error", result.failed() ? CommonUtil.formatStackTrace(result.cause().getStackTrace()) : "Unknown").put("error.code", "MD031").put("message", String.format("Failed to un-assign %s, Possible reason: %s", APIConstants.Entity.METRIC_PLUGIN.getName(), result.failed() ? result.cause().getMessage() :
                                    "Unknown")));
                        }
                    });
                });
            } else {
                super.send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void assign(RoutingContext routingContext) {
        try {
            JsonObject schema = CommonUtil.getEntitySchema(endpoint);
            if (schema != null) {
                Promise<Void> promise = Promise.promise();
                JsonObject context = routingContext.body().asJsonObject();

                // A missing credential profile defaults to -1, which provisionMetric treats as no
                // override. With isUpdate true, the assigned ids not yet listed are appended to
                // the plugin's entities.
                provisionMetric(context.getJsonArray("ids"), context.getLong(METRIC_PLUGIN_CREDENTIAL_PROFILE, CommonUtil.getLong(-1)), MetricPluginConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id"))), true, promise);

                promise.future().onComplete(result -> {
                    if (result.succeeded()) {
                        super.send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s assigned successfully", APIConstants.Entity.METRIC_PLUGIN.getName())));
                    } else {
                        super.send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error", result.failed() ? CommonUtil.formatStackTrace(result.cause().getStackTrace()) : "Unknown").put("error.code", "MD031").put("message", String.format("Failed to assign %s, Possible reason: %s", APIConstants.Entity.METRIC_PLUGIN.getName(), result.failed() ? result.cause().getMessage() :
                                "Unknown")));
                    }
                });


            } else {
                super.send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void provision(RoutingContext routingContext) {
        try {
            ArrayList<Future<Void>> futures = new ArrayList<>();
            JsonObject context = routingContext.body().asJsonObject();
            // Only plugins with the CUSTOM protocol are candidates. The credential profile named
            // in the body must exist, otherwise getItem's result is null and the catch sends the
            // error response.
            JsonArray metricPlugins = MetricPluginConfigStore.getStore().getItemsByValue(METRIC_PLUGIN_PROTOCOL, NMSConstants.Protocol.CUSTOM.getName());
            String protocol = CredentialProfileConfigStore.getStore().getItem(context.getLong(METRIC_PLUGIN_CREDENTIAL_PROFILE)).getString("credential.profile.protocol");
            for (int index = 0; index < metricPlugins.size(); index++) {
                JsonObject metricPlugin = metricPlugins.getJsonObject(index);
                // A plugin matches when its vendor and type equal the body's object.vendor and
                // object.type, ignoring case, and its context script.protocol equals the
                // credential profile's protocol. Plugins without a vendor or script.protocol are
                // skipped.
                if (metricPlugin.containsKey(METRIC_PLUGIN_VENDOR) && metricPlugin.getString(METRIC_PLUGIN_VENDOR).equalsIgnoreCase(context.getString("object.vendor")) && metricPlugin.getString(METRIC_PLUGIN_TYPE).equalsIgnoreCase(context.getString("object.type")) &&
                        metricPlugin.getJsonObject(METRIC_PLUGIN_CONTEXT).containsKey("script.protocol") && metricPlugin.getJsonObject(METRIC_PLUGIN_CONTEXT).getString("script.protocol").equalsIgnoreCase(protocol)) {
                    Promise<Void> promise = Promise.promise();
                    futures.add(promise.future());
                    // The matched plugin is given the body's credential profile and port before
                    // provisioning. This way the generated metric requests carry them after
                    // provisionMetric flattens the context.
                    metricPlugin.put(METRIC_PLUGIN_CREDENTIAL_PROFILE, context.getLong(METRIC_PLUGIN_CREDENTIAL_PROFILE));
                    metricPlugin.getJsonObject(METRIC_PLUGIN_CONTEXT).put("port", context.getValue("port"));
                    provisionMetric(context.getJsonArray("ids"), -1, metricPlugin, true, promise);
                }
            }
            // Join over zero matching plugins succeeds at once, so a request matching no plugin
            // still gets 200.
            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {
                    super.send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s assigned successfully", APIConstants.Entity.METRIC_PLUGIN.getName())));
                } else {
                    super.send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
                }
            });
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Runs the provisioning shared by create, assign and provision. It completes the given promise
     * when the entity list needs no write, or after the config DB write. An exception fails it.
     */
    private void provisionMetric(JsonArray jsonArray, long credential, JsonObject record, boolean isUpdate, Promise<Void> promise) {
        try {
            if (record.containsKey(METRIC_PLUGIN_CONTEXT)) {
                // Flattens the nested plugin context into the record's top level, with context
                // keys overwriting same-named record keys, and drops the nested copy.
                record.mergeIn(record.getJsonObject(METRIC_PLUGIN_CONTEXT));
                record.remove(METRIC_PLUGIN_CONTEXT);
            }
            // -1 is the sentinel for "keep the record's own credential profile".
            if (credential != -1) {
                record.put(METRIC_PLUGIN_CREDENTIAL_PROFILE, credential);
            }
            // entity.id must be set before the loop, because exists compares each metric's context
            // entity.id against it.
            record.put("entity.id", record.getLong("id"));
            ArrayList<JsonObject> requests = new ArrayList<>();
            JsonArray entity = record.getJsonArray(METRIC_PLUGIN_ENTITIES);
            // Group-type plugins expand the given group ids into member object ids. Object-type
            // plugins take the ids as object ids.
            JsonArray objects = record.getString(METRIC_PLUGIN_ENTITY_TYPE).equalsIgnoreCase(APIConstants.Entity.GROUP.getName()) ? ObjectConfigStore.getStore().getItemsByGroups(jsonArray) : jsonArray;
            for (int i = 0; i < objects.size(); i++) {
                JsonObject object = ObjectConfigStore.getStore().getItem(objects.getLong(i));
                // Unknown object ids are skipped, as are objects that already have a metric from
                // this plugin. Repeated assignment therefore adds no duplicate metrics.
                if (object != null && !exists(object, record)) {
                    NMSConstants.setMetricPluginContext(record, object, requests);
                }
            }
            if (!requests.isEmpty()) {
                // The provision call is not awaited; the promise below reflects only the entity
                // list write.
                NMSConstants.updateMetrics(requests, "metric.provision");
            }
            // The entity list is written only for updates that produced requests, or for
            // group-type plugins. Groups are thus recorded even when every member object was
            // already provisioned.
            if (isUpdate && (!requests.isEmpty() || record.getString(METRIC_PLUGIN_ENTITY_TYPE).equalsIgnoreCase(APIConstants.Entity.GROUP.getName()))) {
                JsonArray newIds = new JsonArray();
                // Appends only ids not already listed. For example, entities [1,2] with ids [2,3]
                // give newIds [3], and [1,2,3] is stored.
                for (int i = 0; i < jsonArray.size(); i++) {
                    Long id = jsonArray.getLong(i);
                    if (!entity.contains(id)) {
                        newIds.add(id);
                    }
                }
                if (!newIds.isEmpty()) {
                    Bootstrap.configDBService().update("metric.plugin", new JsonObject().put("field", "id").put("value", record.getLong("id")), new JsonObject().put(METRIC_PLUGIN_ENTITIES, entity.addAll(newIds)), "admin", "127.0.0.1", result -> {
                        if (result.succeeded()) {
                            // The refresh is started, but the promise completes without waiting
                            // for it.
                            MetricPluginConfigStore.getStore().updateItem(record.getLong("id"));
                            promise.complete();
                        } else {
                            promise.fail(result.cause());
                        }
                    });
                } else {
                    promise.complete();
                }
            } else {
                promise.complete();
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            // tryFail is used instead of fail so that a promise completed before the exception
            // does not throw a second time.
            promise.tryFail(exception);
        }
    }

    private boolean exists(JsonObject object, JsonObject record) {
        boolean isExists = false;
        // Returns true when any metric on the object has a metric.context whose entity.id equals
        // the record's entity.id. Metrics without a context never match.
        List<JsonObject> items = MetricConfigStore.getStore().getItemsByObject(object.getLong("id"));
        for (JsonObject item : items) {
            JsonObject metricContext = item.getJsonObject("metric.context");
            if (metricContext != null) {
                if (metricContext.containsKey("entity.id") && metricContext.getLong("entity.id").equals(record.getLong("entity.id"))) {
                    isExists = true;
                    break;
                }
            }
        }
        return isExists;
    }

    @Override
    protected Future<JsonObject> getReferencesPreHook(RoutingContext routingContext, JsonObject response) {
        try {
            // The plugin's referenced objects or groups are added to the response under the
            // matching entity name. A missing plugin or an empty or absent entity list leaves the
            // response unchanged.
            JsonObject record = MetricPluginConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
            if (record != null && record.getJsonArray(METRIC_PLUGIN_ENTITIES) != null && !record.getJsonArray(METRIC_PLUGIN_ENTITIES).isEmpty()) {
                if (record.getString(METRIC_PLUGIN_ENTITY_TYPE).equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {
                    response.put(APIConstants.Entity.OBJECT.getName(), ObjectConfigStore.getStore().getItems(record.getJsonArray(METRIC_PLUGIN_ENTITIES)));
                } else {
                    response.put(APIConstants.Entity.GROUP.getName(), GroupConfigStore.getStore().getItems(record.getJsonArray(METRIC_PLUGIN_ENTITIES)));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        // Succeeds even after a logged exception, with whatever the response held by then.
        return Future.succeededFuture(response);
    }

    @Override
    protected Future<JsonObject> getEntityCountPreHook(JsonObject response) {
        try {
            // Adds each plugin's entity count to any count already in the response under its id as
            // a string. For example, {"5":2} plus plugin 5 listing three ids gives {"5":5}.
            // Group-type plugins count groups, not member objects.
            JsonArray jsonArray = MetricPluginConfigStore.getStore().getItems();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject record = jsonArray.getJsonObject(i);
                String id = CommonUtil.getString(record.getLong("id"));
                int count = record.getJsonArray(METRIC_PLUGIN_ENTITIES) != null ? record.getJsonArray(METRIC_PLUGIN_ENTITIES).size() : 0;
                response.put(id, response.containsKey(id) ? response.getInteger(id) + count : count);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return Future.succeededFuture(response);
    }
}
