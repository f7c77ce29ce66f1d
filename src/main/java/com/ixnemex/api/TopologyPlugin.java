/*
 * Serves the REST API for topology plugins on top of the shared create, read, update and delete
 * flow of AbstractAPI, and adds routes that list references and that assign or unassign entity
 * ids. The assign and unassign handlers load the plugin from TopologyPluginConfigStore, work out
 * the new entity list and pass it to updateItem. updateItem writes the list to the config database
 * and then reloads the plugin into the store, so later reads see the change. The reference and
 * count hooks read the same entity list from the store to report which objects or groups a plugin
 * covers and how many. Create is refused under the ESSENTIAL license edition.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.TopologyPluginConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;

public class TopologyPlugin extends AbstractAPI {

    public static final String TOPOLOGY_PLUGIN_NAME = "topology.plugin.name";
    public static final String TOPOLOGY_PLUGIN_VENDOR = "topology.plugin.vendor";
    public static final String TOPOLOGY_PLUGIN_MAKE_MODEL = "topology.plugin.make.model";
    public static final String TOPOLOGY_PLUGIN_ENTITY_TYPE = "topology.plugin.entity.type";
    public static final String TOPOLOGY_PLUGIN_ENTITIES = "topology.plugin.entities";
    public static final String TOPOLOGY_PLUGIN_TYPE = "topology.plugin.type";
    public static final String TOPOLOGY_PLUGIN_CONTEXT = "topology.plugin.context";
    public static final String TOPOLOGY_PLUGIN_ENTRY_POINTS = "topology.plugin.entry.points";
    public static final String TOPOLOGY_PLUGIN_CREDENTIAL_PROFILE = "topology.plugin.credential.profile";
    public static final String TOPOLOGY_PLUGIN_PROTOCOL = "topology.plugin.protocol";
    public static final String TOPOLOGY_PLUGIN_VARIABLES = "topology.plugin.variables";
    public static final String TOPOLOGY_PLUGIN_DISCOVERY = "topology.plugin.discovery";
    public static final String TOPOLOGY_PLUGIN_FILTER_TARGET_TYPE = "topology.plugin.filter.target.type";
    public static final String TOPOLOGY_PLUGIN_FILTER_TARGETS = "topology.plugin.filter.targets";

    private static final Logger LOGGER = new Logger(TopologyPlugin.class, "api", "Topology Plugin API");

    public TopologyPlugin() {
        super("topology-plugins", TopologyPluginConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {
        try {
            // The base routes are registered first, and the three extra routes follow under the
            // same prefix, for example GET /topology-plugins/5/references. A failure is only
            // logged, so startup continues with whatever routes were already added.
            super.init(router);
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
            router.put("/" + endpoint + "/:id/unassign").handler(this::unassign);
            router.put("/" + endpoint + "/:id/assign").handler(this::assign);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected Future<JsonObject> beforeCreate(final RoutingContext routingContext) {
        Promise<JsonObject> promise = Promise.promise();
        // Create is rejected when the license edition is ESSENTIAL. Any other edition passes the
        // request body on unchanged as the object to create.
        if (LicenseUtil.LICENSE_EDITION.get() == LicenseUtil.LicenseEdition.ESSENTIAL) {
            promise.fail(String.format("Failed to create %s, Possible reason: %s", "metric.plugin", "Feature Required Either Hybrid or Observability License"));
        } else {
            promise.complete(routingContext.body().asJsonObject());
        }
        return promise.future();
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {
        JsonObject body = routingContext.body().asJsonObject();
        // When an update omits the variables key, that key is listed under "garbage.fields" in the
        // body handed back to the update flow. A body that includes the key is passed on as it is.
        if (!body.containsKey(TopologyPlugin.TOPOLOGY_PLUGIN_VARIABLES)) {
            body.put("garbage.fields", new JsonArray().add(TopologyPlugin.TOPOLOGY_PLUGIN_VARIABLES));
        }
        return Future.succeededFuture(body);
    }

    private void assign(final RoutingContext routingContext) {
        try {

            // The schema only gates the request. Without a schema for this endpoint, a 400 with
            // MD031 is returned and nothing is read or written.
            JsonObject entitySchema = CommonUtil.getEntitySchema(endpoint);

            if (entitySchema != null) {
                JsonObject topologyPlugin = TopologyPluginConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

                // Fields nested under the context object are lifted to the top level and the
                // nested object is dropped. This way an entity list kept inside the context is
                // found by the top-level lookup below.
                if (topologyPlugin.containsKey("topology.plugin.context")) {
                    topologyPlugin.mergeIn(topologyPlugin.getJsonObject("topology.plugin.context"));
                    topologyPlugin.remove("topology.plugin.context");
                }

                // A plugin with no entity list yet starts from an empty array, so new ids can
                // still be appended.
                JsonArray entityIds = topologyPlugin.containsKey(TOPOLOGY_PLUGIN_ENTITIES) ? topologyPlugin.getJsonArray(TOPOLOGY_PLUGIN_ENTITIES) : new JsonArray(new ArrayList<>(1));

                JsonArray requestedIds = routingContext.body().asJsonObject().getJsonArray("ids");

                JsonArray ids = new JsonArray();

                // Only ids that are not already assigned are kept. For example, stored [1, 2] and
                // requested [2, 3] give ids [3], and the list written becomes [1, 2, 3].
                for (int i = 0; i < requestedIds.size(); i++) {
                    Long id = requestedIds.getLong(i);
                    if (!entityIds.contains(id)) {
                        ids.add(id);
                    }
                }

                // The whole combined list is written, not just the new ids. When every requested
                // id was already assigned, nothing is written and success is still reported.
                if (!ids.isEmpty()) {

                    updateItem(topologyPlugin, entityIds.addAll(ids), routingContext).onComplete(result ->
                            send(routingContext, result.succeeded() ? new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s assigned successfully", APIConstants.Entity.TOPOLOGY_PLUGIN.getName()))
                                    : new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to assign %s, Possible reason: %s", APIConstants.Entity.TOPOLOGY_PLUGIN.getName(), result.cause().getMessage())))
                    );
                } else {
                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s assigned successfully", APIConstants.Entity.TOPOLOGY_PLUGIN.getName())));
                }
            } else {
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD031").put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            // Any exception raised while handling the request is passed to APIUtil.sendResponse to
            // answer it.
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void unassign(final RoutingContext routingContext) {
        try {
            JsonObject entitySchema = CommonUtil.getEntitySchema(endpoint);

            if (entitySchema != null) {
                JsonObject topologyPlugin = TopologyPluginConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

                boolean removed = false;

                // A plugin without an entity list leaves removed false, so the request ends with
                // the success response and no write.
                JsonArray entityIds = topologyPlugin.getJsonArray(TOPOLOGY_PLUGIN_ENTITIES);

                if (entityIds != null) {

                    JsonArray requestedIds = routingContext.body().asJsonObject().getJsonArray("ids");

                    if (topologyPlugin.containsKey("topology.plugin.context")) {
                        topologyPlugin.mergeIn(topologyPlugin.getJsonObject("topology.plugin.context"));
                        topologyPlugin.remove("topology.plugin.context");
                    }

                    // Each requested id that is present is removed from the list in place. For
                    // example, stored [1, 2, 3] and requested [2, 4] leave [1, 3] and set removed,
                    // while 4 is ignored.
                    for (int i = 0; i < requestedIds.size(); i++) {
                        Long id = requestedIds.getLong(i);
                        if (entityIds.contains(id)) {
                            removed = true;
                            entityIds.remove(id);
                        }
                    }
                }

                // Only an actual change triggers the database write. Otherwise success is reported
                // without touching storage.
                if (removed) {
                    updateItem(topologyPlugin, entityIds, routingContext).onComplete(result ->
                            send(routingContext, result.succeeded() ? new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s unassigned successfully", APIConstants.Entity.TOPOLOGY_PLUGIN.getName()))
                                    : new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to un-assign %s, Possible reason: %s", APIConstants.Entity.TOPOLOGY_PLUGIN.getName(), result.cause().getMessage())))
                    );
                } else {
                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s unassigned successfully", APIConstants.Entity.TOPOLOGY_PLUGIN.getName())));
                }
            } else {
                send(routingContext, new JsonObject().put("error.code", "MD031").put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private Future<Void> updateItem(final JsonObject topologyPlugin, final JsonArray ids, final RoutingContext routingContext) {
        final Promise<Void> promise = Promise.promise();
        Bootstrap.configDBService().update("topology.plugin",
                new JsonObject().put("field", "id").put("value", topologyPlugin.getLong("id")),
                new JsonObject().put(TOPOLOGY_PLUGIN_ENTITIES, ids),
                (routingContext.user().principal().getString("user.name") != null) ? routingContext.user().principal().getString("user.name") : "admin",
                (routingContext.request().remoteAddress().host() != null) ? routingContext.request().remoteAddress().host() : "127.0.0.1", result -> {
                    if (result.succeeded()) {
                        TopologyPluginConfigStore.getStore().updateItem(topologyPlugin.getLong("id")).onComplete(item -> promise.complete());
                    } else {
                        promise.fail(result.cause());
                    }
                });


        return promise.future();
    }

    /**
     * Adds the plugin's assigned entities to the reference response. When the entity type equals
     * the object entity name, ignoring case, the ids are resolved through ObjectConfigStore; any
     * other type goes through GroupConfigStore. A missing plugin or an empty list leaves the
     * response unchanged. Errors are logged, and the response is still returned as a success.
     */
    @Override
    protected Future<JsonObject> getReferencesPreHook(final RoutingContext routingContext, final JsonObject response) {
        try {
            JsonObject topologyPlugin = TopologyPluginConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
            if (topologyPlugin != null && topologyPlugin.getJsonArray(TOPOLOGY_PLUGIN_ENTITIES) != null && !topologyPlugin.getJsonArray(TOPOLOGY_PLUGIN_ENTITIES).isEmpty()) {
                if (topologyPlugin.getString(TOPOLOGY_PLUGIN_ENTITY_TYPE).equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {
                    response.put(APIConstants.Entity.OBJECT.getName(), ObjectConfigStore.getStore().getItems(topologyPlugin.getJsonArray(TOPOLOGY_PLUGIN_ENTITIES)));
                } else {
                    response.put(APIConstants.Entity.GROUP.getName(), GroupConfigStore.getStore().getItems(topologyPlugin.getJsonArray(TOPOLOGY_PLUGIN_ENTITIES)));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return Future.succeededFuture(response);
    }

    /**
     * For every plugin, adds its entity count to any value already held under its id string. For
     * example, "7" mapped to 2 plus a plugin 7 with three entities gives 5, and a plugin with no
     * list adds 0. Errors are logged, and the response built so far is returned.
     */
    @Override
    protected Future<JsonObject> getEntityCountPreHook(final JsonObject response) {
        try {
            final JsonArray items = TopologyPluginConfigStore.getStore().getItems();
            for (int index = 0; index < items.size(); index++) {
                final JsonObject item = items.getJsonObject(index);
                final String id = CommonUtil.getString(item.getLong("id"));
                final int count = (item.getJsonArray(TOPOLOGY_PLUGIN_ENTITIES) != null) ? item.getJsonArray(TOPOLOGY_PLUGIN_ENTITIES).size() : 0;
                response.put(id, (response.containsKey(id) ? response.getInteger(id) + count : count));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return Future.succeededFuture(response);
    }
}
