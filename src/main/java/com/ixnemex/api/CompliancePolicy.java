/*
 * Serves the REST endpoint for compliance policies, building on the shared
 * create/read/update/delete flow of AbstractAPI and adding routes to list references and to assign
 * or unassign entities. Each policy holds a context object whose "entity.type" (object, group or
 * tag) decides how its "entities" list is resolved for reference lists and entity counts. Read
 * paths add live details to each stored policy: a running state from the policy cache store,
 * whether a scheduler targets it, and full tag records in place of tag ids. Each create, update,
 * delete, assign or unassign publishes a "change.notification" event on the event bus so other
 * components can react.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.CompliancePolicyCacheStore;
import com.ixnemex.store.CompliancePolicyConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CompliancePolicy extends AbstractAPI {

    /**
     * Keys used in policy records; COMPLIANCE_POLICY_ENTITIES is also the scheduler context key
     * used to find schedulers that target a policy.
     */
    public static final String COMPLIANCE_POLICY_NAME = "compliance.policy.name";
    public static final String COMPLIANCE_POLICY_JOB = "compliance.policy.job";
    public static final String COMPLIANCE_POLICY_DESCRIPTION = "compliance.policy.description";
    public static final String COMPLIANCE_POLICY_TAGS = "compliance.policy.tags";
    public static final String COMPLIANCE_POLICY_CREATION_TIME = "compliance.policy.creation.time";
    public static final String COMPLIANCE_POLICY_BENCHMARK = "compliance.policy.benchmark";
    public static final String COMPLIANCE_POLICY_CONTEXT = "compliance.policy.context";
    public static final String COMPLIANCE_POLICY_CONFIG_FILE_TYPE = "compliance.policy.config.file.type";
    public static final String COMPLIANCE_POLICY_CATEGORY = "compliance.policy.category";
    public static final String COMPLIANCE_POLICY_SCHEDULER = "compliance.policy.scheduler";
    public static final String COMPLIANCE_POLICY_ENTITIES = "compliance.policy.entities";
    private static final Logger LOGGER = new Logger(CompliancePolicy.class, "api", "Compliance Policy API");

    protected CompliancePolicy() {
        super("compliance-policies", CompliancePolicyConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {
        try {
            // Base routes are registered first; the extra routes below reuse the same endpoint
            // prefix, and any failure is only logged, so the server still starts.
            super.init(router);
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
            router.put("/" + endpoint + "/:id/unassign").handler(this::unassign);
            router.put("/" + endpoint + "/:id/assign").handler(this::assign);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected Future<JsonObject> getReferencesPreHook(final RoutingContext routingContext, final JsonObject response) {
        try {

            // The stored policy's context decides where its entities are looked up; the response
            // gets an entry only when the lookup finds something.
            final JsonObject context =
                    CompliancePolicyConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id"))).getJsonObject("compliance.policy.context");

            if (context.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {
                final JsonArray objects = ObjectConfigStore.getStore().getItems(context.getJsonArray("entities"));
                if (!objects.isEmpty()) {
                    response.put(APIConstants.Entity.OBJECT.getName(), objects);
                }
            } else if (context.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {
                final JsonArray groups = GroupConfigStore.getStore().getItems(context.getJsonArray("entities"));
                if (!groups.isEmpty()) {
                    response.put(APIConstants.Entity.GROUP.getName(), groups);
                }
            } else if (context.getString("entity.type").equalsIgnoreCase("tag")) {
                final JsonArray objects = new JsonArray();
                // Tag entries in the context are resolved to tag ids first, then every object
                // carrying any of those ids in "object.tags" is fetched.
                final List<Integer> tagIds = TagConfigStore.getStore().getIdsByItems(context.getJsonArray("entities")).stream().map(CommonUtil::getInteger).toList();
                // an object can carry several of the tags; keep each one once
                final HashSet<Long> uniqueObjects = new HashSet<>();
                final JsonArray items = ObjectConfigStore.getStore().getItemsByMultiValueFieldAny("object.tags", new JsonArray(tagIds));
                for (int index = 0; index < items.size(); index++) {
                    final JsonObject item = items.getJsonObject(index);
                    // HashSet.add returns false for an id already seen, so an object tagged with
                    // both tags 3 and 7 is added to the list only once.
                    if (uniqueObjects.add(item.getLong("id"))) {
                        objects.add(item);
                    }
                }
                if (!objects.isEmpty()) {
                    response.put(APIConstants.Entity.OBJECT.getName(), objects);
                }
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        // Errors are logged and the response is still returned as a success, carrying whatever
        // reference entries were added before the failure.
        return Future.succeededFuture(response);
    }

    @Override
    protected Future<JsonObject> getEntityCountPreHook(final JsonObject result) {
        final Promise<JsonObject> promise = Promise.promise();

        try {
            final JsonArray ids = CompliancePolicyConfigStore.getStore().getIds();
            for (int index = 0; index < ids.size(); index++) {
                final JsonObject context = CompliancePolicyConfigStore.getStore().getItem(ids.getLong(index)).getJsonObject("compliance.policy.context");
                if (context.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {
                    // For objects the count is simply the length of the stored list, so entities
                    // [5, 6, 7] give 3.
                    result.put(CommonUtil.getString(ids.getLong(index)), context.getJsonArray("entities").size());
                } else if (context.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {
                    // For groups only groups still found in the group store are counted, so a
                    // deleted group id is not included.
                    result.put(CommonUtil.getString(ids.getLong(index)), GroupConfigStore.getStore().getItems(context.getJsonArray("entities")).size());
                } else if (context.getString("entity.type").equalsIgnoreCase("tag")) {
                    final List<Integer> tagIds = TagConfigStore.getStore().getIdsByItems(context.getJsonArray("entities")).stream().map(CommonUtil::getInteger).toList();
                    final HashSet<Object> uniqueObjects = new HashSet<>();
                    final JsonArray items = ObjectConfigStore.getStore().getItemsByMultiValueFieldAny("object.tags", new JsonArray(tagIds));
                    for (int index1 = 0; index1 < items.size(); index1++) {
                        final JsonObject item = items.getJsonObject(index1);
                        // Objects matched by several of the policy's tags are counted once because
                        // the set keeps distinct "object.id" values.
                        uniqueObjects.add(item.getInteger("object.id"));
                    }

                    result.put(CommonUtil.getString(ids.getLong(index)), uniqueObjects.size());
                }
            }
            promise.complete(result);
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }

        return promise.future();
    }

    @Override
    @SuppressWarnings("ALL")
    protected Future<Void> afterCreate(final JsonObject response, final RoutingContext routingContext) {
        // The reply is sent before the notification is published; the published message is the
        // same response object with the notification type added.
        send(routingContext, response);
        Bootstrap.vertx().eventBus().publish("change.notification",
                response.put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_COMPLIANCE_POLICY.name()));
        return Future.succeededFuture();
    }

    @Override
    protected void get(final RoutingContext routingContext) {
        try {
            final long id = CommonUtil.getLong(routingContext.request().getParam("id"));
            final JsonObject response = CompliancePolicyConfigStore.getStore().getItem(id);
            // A missing or empty record is answered with status 200 and an empty result rather
            // than an error.
            if (response != null && !response.isEmpty()) {
                // Schedulers are searched by this single policy id under the scheduler context key
                // for the compliance policy job type.
                final JsonArray schedulerObjects = SchedulerConfigStore.getStore().getSchedulerObjects("scheduler.context",
                        COMPLIANCE_POLICY_ENTITIES, new JsonArray(new ArrayList<>(1)).add(id), JobScheduler.JobType.COMPLIANCE_POLICY.getName());

                // State is "Running" when the policy cache store holds a value other than -1 for
                // this id, and the stored tag ids are replaced by full tag records.
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                        .put("result", response.put("state", CompliancePolicyCacheStore.getStore().getItem(id) != -1 ? "Running" : "Not Running")
                                .put(COMPLIANCE_POLICY_SCHEDULER, schedulerObjects.contains(response.getLong("id")) ? "yes" : "no").put(COMPLIANCE_POLICY_TAGS, TagConfigStore.getStore().getItems(response.getJsonArray(COMPLIANCE_POLICY_TAGS)))));
            } else {
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", new JsonObject()));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Adds the body's "ids" to the policy's entity list and saves it only when at least one id is
     * new.
     */
    private void assign(final RoutingContext routingContext) {
        try {
            final JsonObject entitySchema = CommonUtil.getEntitySchema(endpoint);
            if (entitySchema != null) {
                final JsonObject item = CompliancePolicyConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
                // A policy whose context has no "entities" key starts from an empty list, so the
                // first assign creates it.
                final JsonArray entities = item.getJsonObject(COMPLIANCE_POLICY_CONTEXT).containsKey("entities") ? item.getJsonObject(COMPLIANCE_POLICY_CONTEXT).getJsonArray("entities") : new JsonArray(new ArrayList<>(1));
                final JsonArray ids = routingContext.body().asJsonObject().getJsonArray("ids");
                boolean flag = false;
                for (int index = 0; index < ids.size(); index++) {
                    final Long id = ids.getLong(index);
                    // Duplicates are skipped: entities [1, 2] with ids [2, 3] become [1, 2, 3] and
                    // flag becomes true because 3 is new.
                    if (!entities.contains(id)) {
                        entities.add(id);
                        flag = true;
                    }
                }

                if (flag) {
                    // A failed save is answered with status 400 and the cause message; success
                    // carries the same message as the no-change case.
                    updateItem(item, entities, routingContext).onComplete(result -> send(routingContext, result.succeeded() ? new JsonObject().put("response-code", 200)
                            .put("status", "succeed").put("message", String.format("%s assigned successfully", APIConstants.Entity.COMPLIANCE_POLICY.getName()))
                            : new JsonObject().put("response-code", 400).put("status", "fail").put("message", result.cause().getMessage())));
                } else {
                    // When every id was already assigned nothing is written and no notification is
                    // sent, yet the caller still gets a success reply.
                    send(routingContext, new JsonObject().put("response-code", 200)
                            .put("status", "succeed").put("message", String.format("%s assigned successfully", APIConstants.Entity.COMPLIANCE_POLICY.getName())));
                }
            } else {
                // Both assign and unassign refuse with error code MD031 when no entity schema
                // exists for this endpoint.
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD031").put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Removes the body's "ids" from the policy's entity list and saves it only when at least one
     * of them was present.
     */
    private void unassign(final RoutingContext routingContext) {
        try {
            final JsonObject entitySchema = CommonUtil.getEntitySchema(endpoint);
            if (entitySchema != null) {
                final JsonObject item = CompliancePolicyConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
                final JsonArray ids = routingContext.body().asJsonObject().getJsonArray("ids");
                final JsonArray entities = item.getJsonObject(COMPLIANCE_POLICY_CONTEXT).getJsonArray("entities");
                boolean flag = false;
                for (int index = 0; index < ids.size(); index++) {
                    final Long id = ids.getLong(index);
                    // Ids not in the list are ignored: entities [1, 2, 3] with ids [2, 4] become
                    // [1, 3], with flag set by the match on 2.
                    if (entities.contains(id)) {
                        flag = true;
                        entities.remove(id);
                    }
                }

                if (flag) {
                    updateItem(item, entities, routingContext).onComplete(result -> send(routingContext, result.succeeded() ? new JsonObject().put("response-code", 200)
                            .put("status", "succeed").put("message", String.format("%s unassigned successfully", APIConstants.Entity.COMPLIANCE_POLICY.getName()))
                            : new JsonObject().put("response-code", 400).put("status", "fail").put("message", result.cause().getMessage())));
                } else {
                    send(routingContext, new JsonObject().put("response-code", 200)
                            .put("status", "succeed").put("message", String.format("%s unassigned successfully", APIConstants.Entity.COMPLIANCE_POLICY.getName())));
                }
            } else {
                send(routingContext, new JsonObject().put("error.code", "MD031").put("response-code", 400).put("status", "fail")
                        .put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Writes the new entity list into the policy's context, saves only the context field to the
     * config database, then refreshes the cached copy and publishes an update notification before
     * completing.
     */
    private Future<Void> updateItem(final JsonObject item, final JsonArray entities, final RoutingContext routingContext) {
        final Promise<Void> promise = Promise.promise();
        item.getJsonObject(COMPLIANCE_POLICY_CONTEXT).put("entities", entities);
        Bootstrap.configDBService().update("compliance.policy",
                new JsonObject().put("field", "id").put("value", item.getLong("id")),
                new JsonObject().put(COMPLIANCE_POLICY_CONTEXT, item.getJsonObject(COMPLIANCE_POLICY_CONTEXT)),
                routingContext.user().principal().getString("user.name") != null ? routingContext.user().principal().getString("user.name") : "admin",
                routingContext.request().remoteAddress().host() != null ? routingContext.request().remoteAddress().host() : "127.0.0.1",
                result -> {
                    // On a database failure the store and notification steps are skipped and the
                    // caller sees the cause.
                    if (result.failed()) {
                        promise.fail(result.cause());
                        return;
                    }
                    // The in-memory store is reloaded for this id before the notification, so
                    // listeners reading the store see the saved entities.
                    CompliancePolicyConfigStore.getStore().updateItem(item.getLong("id")).onComplete(updated -> {
                        Bootstrap.vertx().eventBus().publish("change.notification",
                                new JsonObject().put("id", item.getLong("id")).put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_COMPLIANCE_POLICY.name()));
                        promise.complete();
                    });
                });
        return promise.future();
    }

    @Override
    @SuppressWarnings("ALL")
    protected Future<JsonObject> afterUpdate(final JsonObject response, final RoutingContext routingContext) {
        send(routingContext, response);
        Bootstrap.vertx().eventBus().publish("change.notification",
                response.put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_COMPLIANCE_POLICY.name()));
        return Future.succeededFuture();
    }

    @Override
    protected Future<Void> afterGetAll(final JsonArray response, final RoutingContext routingContext) {
        // Schedulers are looked up once for all stored policy ids rather than once per row.
        final JsonArray schedulerObjects = SchedulerConfigStore.getStore().getSchedulerObjects("scheduler.context",
                COMPLIANCE_POLICY_ENTITIES, CompliancePolicyConfigStore.getStore().getIds(), JobScheduler.JobType.COMPLIANCE_POLICY.getName());
        final JsonArray result = new JsonArray();
        for (int index = 0; index < response.size(); index++) {
            final JsonObject data = response.getJsonObject(index);
            // Each row gets the same scheduler flag, running state and tag expansion as the
            // single-item get.
            data.put(COMPLIANCE_POLICY_SCHEDULER, schedulerObjects.contains(data.getLong("id")) ? "yes" : "no")
                    .put("state", CompliancePolicyCacheStore.getStore().getItem(data.getLong("id")) != -1 ? "Running" : "Not Running");
            data.put(COMPLIANCE_POLICY_TAGS, TagConfigStore.getStore().getItems(data.getJsonArray(COMPLIANCE_POLICY_TAGS)));
            result.add(data);
        }
        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", result));
        return Future.succeededFuture();
    }

    @Override
    @SuppressWarnings("ALL")
    protected Future<Void> afterDelete(final JsonObject response, final RoutingContext routingContext) {
        send(routingContext, response);
        Bootstrap.vertx().eventBus().publish("change.notification",
                response.put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_COMPLIANCE_POLICY.name()));

        // After the reply and notification, schedulers tied to the deleted policy are removed and
        // its cache entry is dropped before the base class finishes the delete.
        JobScheduler.deleteSchedulers(response, JobScheduler.JobType.COMPLIANCE_POLICY.getName());
        CompliancePolicyCacheStore.getStore().deleteItem(response.getLong("id"));

        return super.afterDelete(response, routingContext);
    }

    @Override
    protected Future<JsonObject> beforeCreate(final RoutingContext routingContext) {
        // qualify edits the parsed request body, replacing the tag list with the value returned by
        // TagConfigStore.addItems for compliance tags; its returned future is not awaited here.
        qualify(routingContext, "create");
        final JsonObject params = routingContext.body().asJsonObject();
        // Creation time is stamped server-side in milliseconds, so any value sent by the client is
        // overwritten.
        params.put(COMPLIANCE_POLICY_CREATION_TIME, DateTimeUtil.currentMilliSeconds());
        return Future.succeededFuture(params);
    }

    private Future<JsonObject> qualify(final RoutingContext routingContext, final String operation) {
        final Promise<JsonObject> promise = Promise.promise();
        final JsonObject params = routingContext.body().asJsonObject();
        // The promise is completed only for "create" and "update", the two operations this class
        // passes in.
        if (operation.equalsIgnoreCase("create") || operation.equalsIgnoreCase("update")) {
            params.put(COMPLIANCE_POLICY_TAGS, TagConfigStore.getStore().addItems(params.getJsonArray(COMPLIANCE_POLICY_TAGS), Tag.TagType.COMPLIANCE.getName(), "1"));
            promise.complete(params);
        }
        return promise.future();
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {
        return qualify(routingContext, "update");
    }

    @Override
    protected Future<Void> afterGet(JsonObject result, final RoutingContext routingContext) {
        try {
            // The record is copied before the tag list is expanded into full tag records, so the
            // object handed in by the caller keeps its plain tag ids.
            result = new JsonObject().mergeIn(result);
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                    .put("result", result.put(COMPLIANCE_POLICY_TAGS, TagConfigStore.getStore().getItems(result.getJsonArray(COMPLIANCE_POLICY_TAGS)))));
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }

        return Future.succeededFuture();
    }
}
