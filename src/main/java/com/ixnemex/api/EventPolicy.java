/*
 * Serves the REST endpoint for event policies on top of the shared AbstractAPI flow, adding a
 * references route and a state toggle route. Create and update hooks enforce name uniqueness among
 * live policies and stamp default fields, then keep a matching scheduler record, its
 * SchedulerConfigStore entry and its JobScheduler job in step with the policy's scheduled flag.
 * Delete is overridden to archive a policy rather than remove it, and every successful change
 * publishes a change notification on the event bus. Listing attaches to each policy a count of the
 * event sources it applies to.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.EventPolicyConfigStore;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.LogParserConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class EventPolicy extends AbstractAPI {

    /**
     * Request field whose case-insensitive value "yes" makes afterCreate and afterUpdate keep a
     * scheduler record for the policy; any other value removes an existing one on update.
     */
    public static final String POLICY_SCHEDULED = "policy.scheduled";
    public static final String EVALUATION_WINDOW = "evaluation.window";
    public static final String EVALUATION_WINDOW_UNIT = "evaluation.window.unit";
    public static final String TRIGGER_MODE = "trigger.mode";
    public static final String TRIGGERED_VALUE = "triggered.value";
    public static final String POLICY_CLEAR_STATE = "policy.clear.state";
    public static final String POLICY_CLEAR_FILTERS = "policy.clear.filters";
    public static final String POLICY_SUPPRESS_WINDOW = "policy.suppress.window";
    public static final String POLICY_SUPPRESS_WINDOW_UNIT = "policy.suppress.window.unit";
    public static final String POLICY_SUPPRESS_ACTION = "policy.suppress.action";
    public static final String POLICY_RESULT_BY = "policy.result.by";
    /**
     * Handed to the base class through the constructor, so base and override paths log under the
     * same logger.
     */
    private static final Logger LOGGER = new Logger(EventPolicy.class, "api", "Event Policy API");

    public EventPolicy() {
        // The endpoint string becomes the first path segment of every route registered here and by
        // the base class.
        super("event-policies", EventPolicyConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(Router router) {
        try {
            // Base routes are registered first; the two extra routes below are added to the same
            // router after them.
            super.init(router);
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
            router.put("/" + endpoint + "/:id/state").handler(this::updateState);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

    }


    @Override
    protected Future<JsonObject> beforeCreate(RoutingContext routingContext) {

        // The promise either fails after a 400 response has already been sent, or completes with
        // the request body plus defaults for the base create flow to persist.
        Promise<JsonObject> promise = Promise.promise();
        JsonArray items = EventPolicyConfigStore.getStore().getItems();
        final JsonObject params = routingContext.body().asJsonObject();

        // NAME UNIQUENESS ALWAYS FOR EVENT POLICY
        boolean passed = true;

        for (int index = 0; index < items.size(); index++) {
            final JsonObject item = items.getJsonObject(index);

            // A stored policy clashes only if it is live (no policy.archived key or value "no")
            // and both type and name match ignoring case; e.g. a live "Login Fail" of type "Log"
            // blocks "login fail"/"log", while an archived one or one of another type does not.
            if ((!item.containsKey("policy.archived") || item.getString("policy.archived").equalsIgnoreCase("no"))
                    && item.getString("policy.type").equalsIgnoreCase(params.getString("policy.type")) && item.getString("policy.name").equalsIgnoreCase(params.getString("policy.name"))) {
                passed = false;

                // The error response is sent here, so the failed promise must not lead to a second
                // response; break stops at the first clash so only one is sent.
                send(routingContext, new JsonObject().put("status", "fail").put("error.code", "MD022").put("response-code", 400).put("message", String.format("%s is not unique", "policy.name")));

                promise.fail(String.format("%s is not unique", "policy.name"));

                break;

            }

        }


        if (passed) {

            // New policies start live, enabled (policy.state "yes") and stamped with the current
            // time in seconds.
            promise.complete(params.put("policy.archived", "no")
                    .put("policy.creation.time", DateTimeUtil.currentSeconds()).put("policy.state", "yes"));

        }

        return promise.future();
    }

    @Override
    protected Future<Void> afterCreate(JsonObject entity, RoutingContext routingContext) {

        // The client gets its answer before scheduler work starts, so a failed scheduler save is
        // not reported back in the response.
        send(routingContext, entity);

        final JsonObject params = routingContext.body().asJsonObject();

        if (params.getString(EventPolicy.POLICY_SCHEDULED).equalsIgnoreCase("yes")) {

            // The request body itself becomes the scheduler record, tagged with the event-policy
            // job type and given the policy's id, so scheduler and policy share one id that later
            // lookups rely on.
            Bootstrap.configDBService().save("scheduler", params.put("scheduler.job.type", JobScheduler.JobType.EVENT_POLICY.getName()).put("scheduler.state", "yes").put("id", entity.getLong("id")),
                    "admin", "127.0.0.1",
                    future -> {
                        if (future.succeeded()) {

                            // The job is scheduled only after the new record has been loaded into
                            // the scheduler store, because scheduleCustomJob receives the record
                            // read back from that store.
                            SchedulerConfigStore.getStore().addItem(future.result()).onComplete(result -> JobScheduler.scheduleCustomJob(SchedulerConfigStore.getStore().getItem(future.result())));

                        }

                    });

        }

        // The persisted entity is tagged with ADD_POLICY and broadcast to every listener of
        // change.notification.
        Bootstrap.vertx().eventBus().publish("change.notification",
                entity.put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_POLICY.name()));
        return Future.succeededFuture();
    }

    @Override
    protected Future<JsonObject> beforeUpdate(RoutingContext routingContext) {

        // Every update overwrites policy.creation.time with the current time in seconds.
        return Future.succeededFuture(routingContext.body().asJsonObject().put("policy.creation.time", DateTimeUtil.currentSeconds()));

    }

    @Override
    protected Future<JsonObject> afterUpdate(JsonObject entity, RoutingContext routingContext) {

        send(routingContext, entity);

        final JsonObject params = routingContext.body().asJsonObject();

        // Whether a scheduler record already exists picks the branch: scheduled and existing
        // updates it, scheduled and absent saves a new one, not scheduled and existing deletes it,
        // not scheduled and absent does nothing.
        final JsonObject scheduler = SchedulerConfigStore.getStore().getItem(entity.getLong("id"));

        if (params.getString(EventPolicy.POLICY_SCHEDULED).equalsIgnoreCase("yes")) {

            if (scheduler != null) {

                Bootstrap.configDBService().update("scheduler", new JsonObject().put("field", "id").put("value", entity.getLong("id")),
                        params.put("id", entity.getLong("id")), "admin", "127.0.0.1",
                        future -> {
                            if (future.succeeded()) {

                                // After the database update, the store reloads the record and the
                                // job is rescheduled from that reloaded copy.
                                SchedulerConfigStore.getStore().updateItem(entity.getLong("id")).onComplete(result -> JobScheduler.scheduleCustomJob(SchedulerConfigStore.getStore().getItem(entity.getLong("id"))));

                            }

                        });

            } else {

                // Same path as afterCreate for a policy that becomes scheduled for the first time
                // on update.
                Bootstrap.configDBService().save("scheduler", params.put("scheduler.job.type", JobScheduler.JobType.EVENT_POLICY.getName()).put("scheduler.state", "yes").put("id", entity.getLong("id")),
                        "admin", "127.0.0.1",
                        future -> {
                            if (future.succeeded()) {

                                SchedulerConfigStore.getStore().addItem(future.result()).onComplete(result -> JobScheduler.scheduleCustomJob(SchedulerConfigStore.getStore().getItem(future.result())));

                            }

                        });

            }

        } else {

            if (scheduler != null) {

                // The store entry and the job are dropped only after the database delete succeeds,
                // so a failed delete leaves all three in place.
                Bootstrap.configDBService().delete("scheduler", new JsonObject().put("field", "id").put("value", entity.getLong("id")), "admin", "127.0.0.1", future -> {
                    if (future.succeeded()) {
                        SchedulerConfigStore.getStore().deleteItem(entity.getLong("id"));
                        JobScheduler.removeJob(entity.getLong("id"));
                    }
                });

            }

        }

        Bootstrap.vertx().eventBus().publish("change.notification",
                entity.put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_POLICY.name()));
        return Future.succeededFuture();
    }

    @Override
    protected Future<Void> afterDelete(JsonObject entity, RoutingContext routingContext) {


        // Called from delete after archiving succeeds; entity is the success message built there,
        // whose id is the policy id.
        send(routingContext, entity);

        // A scheduler record tied to an archived policy is deleted using the same steps as the
        // unscheduled update branch.
        final JsonObject scheduler = SchedulerConfigStore.getStore().getItem(entity.getLong("id"));

        if (scheduler != null) {

            Bootstrap.configDBService().delete("scheduler", new JsonObject().put("field", "id").put("value", entity.getLong("id")), "admin", "127.0.0.1", future -> {
                if (future.succeeded()) {
                    SchedulerConfigStore.getStore().deleteItem(entity.getLong("id"));
                    JobScheduler.removeJob(entity.getLong("id"));
                }
            });

        }

        // The published notification carries the delete result object tagged DELETE_POLICY;
        // listeners can read the policy id from its id field.
        Bootstrap.vertx().eventBus().publish("change.notification",
                entity.put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_POLICY.name()));
        return Future.succeededFuture();
    }

    @Override
    protected Future<JsonObject> getReferencesPreHook(RoutingContext routingContext, JsonObject response) {
        try {

            // A fresh object replaces the passed-in response, and all event sources found are
            // placed under the event-source entity key.
            response = new JsonObject();

            final JsonObject policy = EventPolicyConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

            final JsonObject context = policy.getJsonObject("policy.context");

            // With a non-empty entity list, entity.type selects how sources are matched; with
            // none, sources are matched by the policy type.
            if (context.getJsonArray("entities") != null && !context.getJsonArray("entities").isEmpty()) {

                if (context.getString("entity.type").equalsIgnoreCase("event.source")) {

                    // Entities here are event source values, matched directly on the event.source
                    // field.
                    response.put(APIConstants.Entity.EVENT_SOURCE.getName(), EventSourceConfigStore.getStore().getItemsByValues("event.source", context.getJsonArray("entities")));

                } else if (context.getString("entity.type").equalsIgnoreCase("event.source.type")) {
                    // Entities are source types, resolved through log parsers to plugin ids; e.g.
                    // entities ["linux"] with parsers linux→5 and windows→6 gives [5], and every
                    // event source whose plugin.id contains 5 is returned.
                    response.put(APIConstants.Entity.EVENT_SOURCE.getName(), EventSourceConfigStore.getStore().getItemsByMultiValueFieldAny("plugin.id", new JsonArray(LogParserConfigStore.getStore().getItems().stream().map(JsonObject::mapFrom).filter(logParser -> context.getJsonArray("entities").contains(logParser.getString("log.parser.source.type"))).map(logParser -> logParser.getInteger("plugin.id")).toList())));
                } else {

                    // Any other entity type treats the entities as groups, matching sources whose
                    // source.groups holds at least one of them.
                    response.put(APIConstants.Entity.EVENT_SOURCE.getName(), EventSourceConfigStore.getStore().getItemsByMultiValueFieldAny("source.groups", context.getJsonArray("entities")));

                }

            } else {

                // Without entities, the policy applies to all sources whose event.type contains
                // the lowercased policy type, e.g. "Log" matches "log".
                response.put(APIConstants.Entity.EVENT_SOURCE.getName(), EventSourceConfigStore.getStore().getItemsByMultiValueField("event.type", policy.getString("policy.type").toLowerCase()));

            }

        } catch (Exception exception) {

            // On an exception the response is still returned successfully, possibly empty.
            LOGGER.error(exception);

        }

        return Future.succeededFuture(response);
    }


    @Override
    protected Future<JsonObject> getEntityCountPreHook(JsonObject response) {
        try {

            // Result maps each policy id, as a string, to the number of event sources it covers,
            // using the same matching rules as getReferencesPreHook.
            response = new JsonObject();

            JsonArray ids = EventPolicyConfigStore.getStore().getIds();


            for (int index = 0; index < ids.size(); index++) {

                final JsonObject eventPolicy = EventPolicyConfigStore.getStore().getItem(ids.getLong(index));

                final JsonObject context = eventPolicy.getJsonObject("policy.context");

                if (context.getJsonArray("entities") != null && !context.getJsonArray("entities").isEmpty()) {

                    if (context.getString("entity.type").equalsIgnoreCase("event.source")) {

                        // For named event sources, the count is the length of the entity list
                        // itself, without looking those sources up.
                        response.put(CommonUtil.getString(ids.getLong(index)), context.getJsonArray("entities").size());

                    } else if (context.getString("entity.type").equalsIgnoreCase("event.source.type")) {
                        response.put(CommonUtil.getString(ids.getLong(index)), EventSourceConfigStore.getStore().getItemsByMultiValueFieldAny("plugin.id", new JsonArray(LogParserConfigStore.getStore().getItems().stream().map(JsonObject::mapFrom).filter(logParser -> context.getJsonArray("entities").contains(logParser.getString("log.parser.source.type"))).map(logParser -> logParser.getInteger("plugin.id")).toList())).size());
                    } else {

                        response.put(CommonUtil.getString(ids.getLong(index)), EventSourceConfigStore.getStore().getItemsByMultiValueFieldAny("source.groups", context.getJsonArray("entities")).size());
                    }


                } else {
                    // Counts the flattened event.source values of sources whose event.type
                    // contains the lowercased policy type.
                    response.put(CommonUtil.getString(ids.getLong(index)), EventSourceConfigStore.getStore().flatItemsByMultiValueField("event.type", eventPolicy.getString("policy.type").toLowerCase(), "event.source").size());

                }


            }


        } catch (Exception exception) {

            // An exception ends the loop, so ids handled before it keep their counts and the rest
            // get none.
            LOGGER.error(exception);

        }

        return Future.succeededFuture(response);
    }

    @Override
    protected void delete(RoutingContext routingContext) {
        try {


            final JsonObject schema = CommonUtil.getEntitySchema(endpoint);
            if (schema != null) {
                final String collection = schema.getString("collection");

                // The chain runs beforeDelete, then the archive step below, then afterDelete with
                // the object the archive step completes with.
                beforeDelete(routingContext).compose(handler -> Future.<JsonObject>future(promise -> {
                    final long id = CommonUtil.getLong(routingContext.request().getParam("id"));

                    final JsonObject item = configStore.getItem(id);

                    if (item != null && !item.isEmpty()) {
                        boolean passed = true;

                        // An item whose _type is "0" is a default one and is refused with a 400
                        // and a failed audit event instead of being archived.
                        if (item.getString("_type") != null && item.getString("_type").equalsIgnoreCase("0")) {

                            passed = false;

                            final String message = String.format("Unable to remove default %s", schema.getString("entity"));

                            send(routingContext, new JsonObject().put("response-code", 400).put("message", message).put("status", "fail"));

                            promise.fail(message);

                            Bootstrap.vertx().eventBus().send("audit", new JsonObject().put("user.name", routingContext.user().principal().getString("user.name"))
                                    .put("collection", collection).put("request", "create").put("message", message).put("status", Boolean.FALSE));

                        }

                        if (passed) {

                            // policies are archived rather than removed
                            Bootstrap.configDBService().update(collection, new JsonObject().put("field", "id").put("value", id), item.put("policy.archived", "yes"), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {
                                if (result.succeeded()) {

                                    // An empty update result is taken as a failure with an unknown
                                    // reason.
                                    if (!result.result().isEmpty()) {

                                        // The store reload is not awaited, so the cached item may
                                        // briefly still show the policy as live.
                                        configStore.updateItem(id);

                                        // This object is not sent here; afterDelete sends it and
                                        // publishes it.
                                        promise.complete(new JsonObject().put("response-code", 200).put("status", "succeed").put("message",
                                                String.format("%s deleted successfully", schema.getString("entity"))).put("id", id));


                                    } else {

                                        send(routingContext, new JsonObject().put("response-code", 400)
                                                .put("message", String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), "Unknown")).put("status", "fail"));

                                        promise.fail(String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), "Unknown"));
                                    }

                                } else {

                                    send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message",
                                                    String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), result.cause().getMessage())).
                                            put("error.code","MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));

                                    promise.fail(result.cause());

                                }
                            });
                        }
                    } else {
                        // A missing item gets a 500 response, unlike the 400 used for a refused
                        // default item.
                        send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message",
                                String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), String.format("Item %s not found", collection))));
                        promise.fail(String.format("Item %s not found", collection));
                    }
                }).compose(entity -> afterDelete(entity, routingContext)));

            } else {
                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail")
                        .put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            // Only exceptions thrown while building the chain land here; failures inside the
            // futures send their own responses.
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void updateState(RoutingContext routingContext) {

        // The new state comes from policy.state in the body; "yes" means enabled, any other value
        // is reported as disabled.
        final String state = routingContext.body().asJsonObject().getString("policy.state");
        final long policyId = CommonUtil.getLong(routingContext.request().getParam("id"));

        try {

            Bootstrap.configDBService().update("event.policy", new JsonObject().put("field", "id").put("value", policyId),
                    new JsonObject().put("policy.state", state),
                    routingContext.user().principal().getString("user.name"),
                    routingContext.request().remoteAddress().host(), result -> {
                        if (result.succeeded()) {
                            // The notification is published only after the store has reloaded the
                            // policy, so listeners read the new state; the HTTP response below
                            // does not wait for this.
                            EventPolicyConfigStore.getStore().updateItem(policyId).onComplete(updated -> {
                                        if (updated.succeeded()) {
                                            Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("id", policyId).put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_POLICY.name()));
                                        }
                                    }
                            );

                            // The name is read from the store, which holds the policy before
                            // reload; e.g. state "yes" for "Brute Force" yields "Brute Force
                            // Enabled successfully...".
                            send(routingContext, new JsonObject().put("message", EventPolicyConfigStore.getStore().getItem(policyId).getString("policy.name") + (state.equalsIgnoreCase("yes") ? " Enabled" : " Disabled") + " successfully...").
                                    put("response-code", 200).put("status", "succeed").put("id", policyId));

                        } else {
                            send(routingContext, new JsonObject().put("message", "Failed to " + (state.equalsIgnoreCase("yes") ? "Enable" : "Disable") + " policy " + EventPolicyConfigStore.getStore().getItem(policyId).getString("policy.name") + String.format(", Possible reason: %s", result.cause().getMessage())).put("response-code", 500).
                                    put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())).put("error.code","MD031").put("status", "fail").put("id", policyId));
                        }
                    });

        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }

    }

    @Override
    protected void getAll(RoutingContext routingContext) {

        try {

            // The filter query parameter is a JSON object whose key names a field and whose value
            // is an array of values to match, e.g. {"key":"policy.type","value":["Log"]}.
            final JsonObject params = JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter")));

            // Counts are computed for all policies first, then the filtered items are built and
            // passed to afterGetAll.
            beforeGetAll(routingContext).compose(handler -> Future.<JsonArray>future(promise -> getEntityCountPreHook(new JsonObject()).onComplete(result -> {
                if (result.succeeded()) {

                    JsonObject item = null;

                    final JsonArray items = configStore.getItemsByValues(params.getString("key"), params.getJsonArray("value"));

                    JsonArray entities = new JsonArray();

                    for (int index = 0; index < items.size(); index++) {

                        // Each item is passed through removeSensitiveFields before it is returned.
                        item = CommonUtil.removeSensitiveFields(items.getJsonObject(index), true);

                        // The count is attached only when getEntityCountPreHook produced an entry
                        // for this id; otherwise the item has no count field.
                        if (result.result() != null && result.result().containsKey(CommonUtil.getString(item.getLong("id")))) {

                            item.put("count", result.result().getInteger(CommonUtil.getString(item.getLong("id"))));
                        }

                        entities.add(item);
                    }

                    promise.complete(entities);

                } else {

                    send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail")
                            .put("message", String.format("Internal server exception, Possible reason: %s", result.cause().getMessage())).put("error.code","MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));

                    promise.fail(result.cause());
                }
            })).compose(entities -> afterGetAll(entities, routingContext)));

        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }

    }
}
