/*
 * Serves the runbook plugin REST endpoint on top of the generic AbstractAPI handlers, backed by
 * RunbookPluginConfigStore. Extra routes assign or unassign entity ids in a plugin's
 * runbook.plugin.entities list; both write only that field through the config database, then
 * refresh the cached store item. Single and list reads are annotated with a running state from
 * RunbookCacheStore and a scheduler flag from SchedulerConfigStore. Reference and count hooks add
 * the plugin's assigned objects or groups and every non-archived metric or event policy whose
 * runbook action names the plugin's id.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.EventPolicyConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RunbookCacheStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;

public class RunbookPlugin extends AbstractAPI {

    /**
     * Keys of the plugin's stored JSON item and request bodies; the entity type, entities and
     * context keys drive assign, unassign and reference lookups.
     */
    public static final String RUNBOOK_PLUGIN_NAME = "runbook.plugin.name";
    public static final String RUNBOOK_PLUGIN_TYPE = "runbook.plugin.type";
    public static final String RUNBOOK_PLUGIN_VARIABLES = "runbook.plugin.variables";
    public static final String RUNBOOK_PLUGIN_CONTEXT = "runbook.plugin.context";
    public static final String RUNBOOK_PLUGIN_CATEGORY = "runbook.plugin.category";
    public static final String RUNBOOK_PLUGIN_ENTITY_TYPE = "runbook.plugin.entity.type";
    public static final String RUNBOOK_PLUGIN_ENTITIES = "runbook.plugin.entities";
    public static final String RUNBOOK_PLUGIN_OBJECTS = "runbook.plugin.objects";
    public static final String RUNBOOK_SCHEDULER = "runbook.scheduler";
    public static final String RUNBOOK_RUNNABLE = "runbook.runnable";

    public static final String RUNBOOK_PLUGIN_INSTANCES = "runbook.plugin.instances";
    public static final String RUNBOOK_PLUGIN_CREDENTIAL_PROFILE = "runbook.plugin.credential.profile";
    public static final String RUNBOOK_PLUGIN_LAST_EXECUTION_TIME = "runbook.plugin.last.execution.time";
    public static final String RUNBOOK_PLUGIN_DESCRIPTION = "runbook.plugin.description";
    public static final String RUNBOOK_PLUGIN_NOTIFICATION_EMAIL_RECIPIENTS = "runbook.plugin.notification.email.recipients";
    public static final String RUNBOOK_PLUGIN_NOTIFICATION_EMAIL_SUBJECT = "runbook.plugin.notification.email.subject";
    /**
     * Used by init and the hooks to log errors they swallow; the base class gets its own Logger
     * instance from the constructor.
     */
    private static final Logger LOGGER = new Logger(RunbookPlugin.class, "api", "Runbook Plugin API");

    public RunbookPlugin() {

        // The endpoint name given here becomes the route prefix and the key for
        // CommonUtil.getEntitySchema in assign and unassign.
        super("runbook-plugins", RunbookPluginConfigStore.getStore(), new Logger(RunbookPlugin.class, "api", "Runbook Plugin API"));
    }

    @Override
    public void init(Router router) {
        try {
            // Base routes are registered first, then the sub-routes; a failure while registering
            // is only logged, so the router may end up with part of the routes.
            super.init(router);
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
            router.put("/" + endpoint + "/:id/unassign").handler(this::unassign);
            router.put("/" + endpoint + "/:id/assign").handler(this::assign);

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected Future<JsonObject> beforeUpdate(RoutingContext routingContext) {
        JsonObject parameters = routingContext.body().asJsonObject();

        // When the body omits the variables key, that key is listed under garbage.fields,
        // replacing any garbage.fields already in the body; for example {"name":"x"} becomes
        // {"name":"x","garbage.fields":["runbook.plugin.variables"]}.
        if (!parameters.containsKey(RUNBOOK_PLUGIN_VARIABLES)) {
            parameters.put("garbage.fields", new JsonArray().add(RUNBOOK_PLUGIN_VARIABLES));
        }

        return Future.succeededFuture(parameters);
    }


    /**
     * Handles PUT /runbook-plugins/:id/assign with a body {"ids":[...]}, appending ids not yet
     * assigned; any exception, such as a missing ids array, goes to APIUtil.sendResponse.
     */
    private void assign(RoutingContext routingContext) {

        try {
            JsonObject schema = CommonUtil.getEntitySchema(endpoint);

            // Without a schema file for the endpoint the request fails with 400 and error code
            // MD031 before the item is read.
            if (schema != null) {

                JsonObject item = RunbookPluginConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

                // flatten the stored plugin context into the item itself
                if (item.containsKey(RUNBOOK_PLUGIN_CONTEXT)) {

                    // Keys inside the context object overwrite top-level keys of the same name, so
                    // an entities list kept in the context becomes the one read below.
                    item.mergeIn(item.getJsonObject(RUNBOOK_PLUGIN_CONTEXT));

                    item.remove(RUNBOOK_PLUGIN_CONTEXT);
                }

                // A plugin with no entities yet starts from an empty list.
                JsonArray entities = item.containsKey(RUNBOOK_PLUGIN_ENTITIES) ? item.getJsonArray(RUNBOOK_PLUGIN_ENTITIES) : new JsonArray(new ArrayList(1));

                JsonArray updatedIds = routingContext.body().asJsonObject().getJsonArray("ids");

                JsonArray ids = new JsonArray();

                // Only ids not already assigned are collected; for example stored [1,2] and
                // request [2,3] give ids [3], so the written list is [1,2,3].
                for (int index = 0; index < updatedIds.size(); index++) {
                    Long id = updatedIds.getLong(index);

                    if (!entities.contains(id)) {
                        ids.add(id);
                    }
                }

                // When every requested id is already assigned, success is reported without a
                // database write.
                if (!ids.isEmpty()) {

                    // addAll appends to entities and returns that same array, so the full merged
                    // list is what gets written.
                    updateItem(item, entities.addAll(ids), routingContext).onComplete(handler -> {
                        if (handler.succeeded()) {
                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s assigned successfully", APIConstants.Entity.RUNBOOK_PLUGIN.getName())));
                        } else {
                            send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.valueOf(handler.cause() != null ? handler.cause().getMessage() : null)));
                        }
                    });
                } else {
                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s assigned successfully", APIConstants.Entity.RUNBOOK_PLUGIN.getName())));
                }


            } else {
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD031").put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Handles PUT /runbook-plugins/:id/unassign with a body {"ids":[...]}, removing each listed id
     * that is currently assigned.
     */
    private void unassign(RoutingContext routingContext) {
        try {

            JsonObject schema = CommonUtil.getEntitySchema(endpoint);

            if (schema != null) {

                JsonObject item = RunbookPluginConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

                JsonArray updatedIds = routingContext.body().asJsonObject().getJsonArray("ids");

                // flatten the stored plugin context into the item itself
                if (item.containsKey(RUNBOOK_PLUGIN_CONTEXT)) {

                    item.mergeIn(item.getJsonObject(RUNBOOK_PLUGIN_CONTEXT));

                    item.remove(RUNBOOK_PLUGIN_CONTEXT);
                }

                JsonArray entities = item.getJsonArray(RUNBOOK_PLUGIN_ENTITIES);

                boolean changed = false;

                // For example stored [1,2,3] and request [2,4] remove 2, leaving [1,3] with
                // changed set; 4 is ignored.
                for (int index = 0; index < updatedIds.size(); index++) {

                    Long id = updatedIds.getLong(index);

                    if (entities.contains(id)) {
                        changed = true;
                        entities.remove(id);
                    }
                }

                // If no requested id was assigned, success is reported and nothing is written.
                if (changed) {

                    updateItem(item, entities, routingContext).onComplete(handler -> {
                        if (handler.succeeded()) {
                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s unassigned successfully", APIConstants.Entity.RUNBOOK_PLUGIN.getName())));
                        } else {
                            send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.valueOf(handler.cause() != null ? handler.cause().getMessage() : null)));
                        }
                    });
                } else {
                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s unassigned successfully", APIConstants.Entity.RUNBOOK_PLUGIN.getName())));
                }
            } else {
                send(routingContext, new JsonObject().put("error.code", "MD031").put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);

        }
    }

    /**
     * Writes only runbook.plugin.entities to the runbook.plugin row matching the item's id, so
     * other keys merged into item by the flattening step are not saved.
     */
    private Future<Void> updateItem(JsonObject item, JsonArray entities, RoutingContext context) {

        Promise<Void> promise = Promise.promise();

        Bootstrap.configDBService().update("runbook.plugin", new JsonObject().put("field", "id").put("value", item.getLong("id")), new JsonObject().put(RUNBOOK_PLUGIN_ENTITIES, entities), context.user().principal().getString("user.name") != null ? context.user().principal().getString("user.name") : "admin", context.request().remoteAddress().host() != null ? context.request().remoteAddress().host() : "127.0.0.1", handler -> {
            if (handler.succeeded()) {
                // After a successful write the store reloads the item by id; the promise completes
                // once that reload finishes, whatever its outcome.
                RunbookPluginConfigStore.getStore().updateItem(item.getLong("id")).onComplete(handler1 -> {
                    promise.complete();
                });
            } else {
                // A failed write fails the promise, which assign and unassign turn into a 400
                // carrying the cause's message.
                promise.fail(handler.cause());
            }
        });

        return promise.future();
    }

    @Override
    protected void get(RoutingContext routingContext) {
        try {
            long id = CommonUtil.getLong(routingContext.request().getParam("id"));
            JsonObject item = RunbookPluginConfigStore.getStore().getItem(id);
            if (item != null && !item.isEmpty()) {
                // Asks for runbook-type schedulers whose scheduler.context objects include this
                // id; the flag below is yes only if the returned array contains the id.
                JsonArray schedulers = SchedulerConfigStore.getStore().getSchedulerObjects("scheduler.context", "objects", new JsonArray(new ArrayList<>(1)).add(id), JobScheduler.JobType.RUNBOOK.getName());

                // The cache store returns -1 when the runbook is not executing, so any other value
                // reports Running.
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", item.put("state", RunbookCacheStore.getStore().getItem(id) != -1 ? "Running" : "Not Running").put(RUNBOOK_SCHEDULER, schedulers.contains(item.getLong("id")) ? "yes" : "no")));

            } else {
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", new JsonObject()));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }


    @Override
    protected Future<Void> afterGetAll(JsonArray entities, RoutingContext routingContext) {

        // A single scheduler lookup over all plugin ids serves every entity in the list instead of
        // one lookup per item.
        JsonArray schedulers = SchedulerConfigStore.getStore().getSchedulerObjects("scheduler.context", "objects", RunbookPluginConfigStore.getStore().getIds(), JobScheduler.JobType.RUNBOOK.getName());

        JsonArray items = new JsonArray();

        for (int index = 0; index < entities.size(); index++) {
            JsonObject item = entities.getJsonObject(index);
            item.put(RUNBOOK_SCHEDULER, schedulers.contains(item.getLong("id")) ? "yes" : "no").put("state", RunbookCacheStore.getStore().getItem(item.getLong("id").longValue()) != -1 ? "Running" : "Not Running");
            // A plugin counts as runnable only when it has at least one assigned entity.
            item.put(RUNBOOK_RUNNABLE, item.getJsonArray(RUNBOOK_PLUGIN_ENTITIES) != null && !item.getJsonArray(RUNBOOK_PLUGIN_ENTITIES).isEmpty());
            items.add(item);
        }

        // This hook sends the list response itself and then returns an already completed future.
        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", items));

        return Future.succeededFuture();
    }

    @Override
    protected Future<Void> afterDelete(JsonObject entity, RoutingContext context) {
        // Runbook-type schedulers tied to the deleted plugin are removed before the base delete
        // hook runs.
        JobScheduler.deleteSchedulers(entity, JobScheduler.JobType.RUNBOOK.getName());

        return super.afterDelete(entity, context);
    }


    @Override
    protected Future<JsonObject> getReferencesPreHook(RoutingContext routingContext, JsonObject response) {

        try {

            JsonObject item = RunbookPluginConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

            if (item != null && item.getJsonArray(RUNBOOK_PLUGIN_ENTITIES) != null && !item.getJsonArray(RUNBOOK_PLUGIN_ENTITIES).isEmpty()) {

                // The entity type is compared case-insensitively; a type other than object or
                // group adds no entity references.
                if (item.getString(RUNBOOK_PLUGIN_ENTITY_TYPE).equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {
                    response.put(APIConstants.Entity.OBJECT.getName(), ObjectConfigStore.getStore().getItems(item.getJsonArray(RUNBOOK_PLUGIN_ENTITIES)));
                } else if (item.getString(RUNBOOK_PLUGIN_ENTITY_TYPE).equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {
                    response.put(APIConstants.Entity.GROUP.getName(), GroupConfigStore.getStore().getItems(item.getJsonArray(RUNBOOK_PLUGIN_ENTITIES)));
                }

            }

            JsonArray items = MetricPolicyConfigStore.getStore().getItems();

            JsonArray metricPolicies = new JsonArray();

            for (int index = 0; index < items.size(); index++) {
                JsonObject policy = items.getJsonObject(index);

                // With no stored item, no policy can match, so both policy lists stay empty and
                // are left out of the response.
                if (item != null && isRunbookInUse(policy, item.getLong("id"))) {
                    metricPolicies.add(policy);
                }
            }

            if (!metricPolicies.isEmpty()) {
                response.put(APIConstants.Entity.METRIC_POLICY.getName(), metricPolicies);
            }

            JsonArray eventPolicies = new JsonArray();

            items = EventPolicyConfigStore.getStore().getItems();

            for (int index = 0; index < items.size(); index++) {
                JsonObject policy = items.getJsonObject(index);
                if (item != null && isRunbookInUse(policy, item.getLong("id"))) {
                    eventPolicies.add(policy);
                }
            }

            if (!eventPolicies.isEmpty()) {
                response.put(APIConstants.Entity.EVENT_POLICY.getName(), eventPolicies);
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        return Future.succeededFuture(response);
    }

    @Override
    protected Future<JsonObject> getEntityCountPreHook(JsonObject response) {

        try {
            JsonArray items = RunbookPluginConfigStore.getStore().getItems();
            for (int index = 0; index < items.size(); index++) {

                JsonObject item = items.getJsonObject(index);

                String id = CommonUtil.getString(item.getLong("id"));
                int references = item.getJsonArray(RUNBOOK_PLUGIN_ENTITIES) != null ? item.getJsonArray(RUNBOOK_PLUGIN_ENTITIES).size() : 0;

                // Both policy lists are fetched again for every plugin, so the work grows with
                // plugins times policies.
                JsonArray metricPolicies = MetricPolicyConfigStore.getStore().getItems();

                for (int i = 0; i < metricPolicies.size(); i++) {

                    JsonObject policy = metricPolicies.getJsonObject(i);

                    if (isRunbookInUse(policy, item.getLong("id"))) {
                        references++;
                    }

                }
                JsonArray eventPolicies = EventPolicyConfigStore.getStore().getItems();

                for (int i = 0; i < eventPolicies.size(); i++) {

                    JsonObject policy = eventPolicies.getJsonObject(i);

                    if (isRunbookInUse(policy, item.getLong("id"))) {
                        references++;
                    }
                }

                response.put(id, response.containsKey(id) ? response.getInteger(id) + references : references);
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return Future.succeededFuture(response);

    }

    /**
     * True when a policy is not archived (a missing flag counts as not archived) and its runbook
     * action, keyed by severity name, holds an entry whose id equals the given id; for example
     * {"policy.actions":{runbook:{CRITICAL:[{"id":7}]}}} matches 7.
     */
    private boolean isRunbookInUse(JsonObject policy, long id) {
        boolean status = false;
        try {
            if ("no".equalsIgnoreCase(policy.getString("policy.archived", "no")) && policy.containsKey("policy.actions") && !policy.getJsonObject("policy.actions").isEmpty() && policy.getJsonObject("policy.actions").containsKey(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()) && !policy.getJsonObject("policy.actions").getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).isEmpty()) {

                JsonObject runbook = policy.getJsonObject("policy.actions").getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName());

                for (GlobalConstants.Severity severity : GlobalConstants.Severity.values()) {
                    // Severities missing from the action or mapped to an empty array are skipped.
                    if (runbook.containsKey(severity.name()) && !runbook.getJsonArray(severity.name()).isEmpty()) {

                        JsonArray items = runbook.getJsonArray(severity.name());

                        for (int index = 0; index < items.size(); index++) {

                            if (items.getJsonObject(index).containsKey("id") && items.getJsonObject(index).getLong("id").equals(id)) {
                                status = true;
                                // The break only leaves the entry loop; the check below stops the
                                // severity loop once a match is found.
                                break;
                            }
                        }
                    }
                    if (status) {
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            // A malformed policy, such as a severity mapped to something other than an array, is
            // logged and counted as not using the runbook.
            LOGGER.error(exception);
        }
        return status;

    }

}
