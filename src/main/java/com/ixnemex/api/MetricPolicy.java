/*
 * Serves the REST API for metric policies on top of AbstractAPI and adds two routes, one listing
 * the objects a policy covers and one switching a policy on or off. The two pre-hooks ask the
 * event bus for the metric-column mapper, then use the policy's entity type and the object, tag,
 * status and group stores to find the covered objects, either listing them for one policy or
 * counting them for every policy. Create validates and stamps new policies, and update re-stamps
 * the creation time. Delete archives a policy instead of removing it. Create, update and delete
 * each send the HTTP response and then publish a change notification.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.TagCacheStore;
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
import java.util.Map;

public class MetricPolicy extends AbstractAPI {

    /**
     * Keys of fields in a policy's "policy.context" object. Of these, only POLICY_TRIGGER_TIME is
     * read in this class, by beforeCreate.
     */
    public static final String POLICY_CONDITION = "policy.condition";

    public static final String THRESHOLD_TYPE = "threshold.type";

    public static final String POLICY_THRESHOLD = "policy.threshold";

    public static final String POLICY_TRIGGER_OCCURRENCES = "policy.trigger.occurrences";

    public static final String POLICY_TRIGGER_TIME = "policy.trigger.time";

    public static final String POLICY_RENOTIFY = "policy.renotify";

    public static final String POLICY_AUTO_CLEAR_TIMER_SECONDS = "policy.auto.clear.timer.seconds";

    public static final String POLICY_UNPROVISION_OBJECT_TIMER_SECONDS = "policy.unprovision.object.timer.seconds";

    private static final Logger LOGGER = new Logger(MetricPolicy.class, "api", "Metric Policy API");

    public MetricPolicy ( ) {

        // Hands the base class the resource name, the metric policy config store and this logger;
        // endpoint and configStore used below are read from the base class.
        super("metric-policies", MetricPolicyConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init (final Router router) {

        try {

            // Base routes are registered first. An exception here or in the two extra routes is
            // only logged, so routes added before the failure stay registered.
            super.init(router);

            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);

            // PUT /<endpoint>/:id/state changes only the enabled flag, through updateState,
            // without going through the full update hooks.
            router.put("/" + endpoint + "/" + ":id/" + "state").handler(this::updateState);

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    @Override
    protected Future<JsonObject> getReferencesPreHook (final RoutingContext routingContext, final JsonObject response) {

        // The promise is completed only inside the event-bus reply handler, so the returned future
        // resolves after the mapper query answers.
        final var promise = Promise.<JsonObject>promise();

        try {

            // The empty-bodied request returns "metric-columns", keyed by metric name, each value
            // holding "mapper.plugin.ids". If the request fails, reply.result() is null, the body
            // call throws, and the inner catch fails the promise.
            Bootstrap.vertx().eventBus().<JsonObject>request("metric.column.mapper.query", "", reply -> {

                try {

                final var mappers = reply.result().body().getJsonObject("metric-columns");

                final JsonObject policy = MetricPolicyConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id"))).getJsonObject("policy.context");

                var objects = new JsonArray();

                // A policy with no entities, or an empty list, applies to every object that can
                // supply its metric. That means the objects of the mapped plugins, or every object
                // in the status cache for the metric "status". Any other metric leaves the list
                // empty.
                if (policy.getJsonArray("entities") == null || policy.getJsonArray("entities").isEmpty()) {

                    if (mappers.containsKey(policy.getString("metric"))) {

                        objects = ObjectConfigStore.getStore().getItemsByPlugin(mappers.getJsonObject(policy.getString("metric")).getJsonArray("mapper.plugin.ids"), false);

                    } else if (policy.getString("metric").equalsIgnoreCase("status")) {

                        // The status cache keys are the object ids, copied into a JsonArray so the
                        // config store can resolve them in one call.
                        objects = ObjectConfigStore.getStore().getItems(new JsonArray(new ArrayList<>(ObjectStatusCacheStore.getStore().getItems().keySet())));
                    }

                } else if (policy.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {

                    // For an object-type policy, the entity list holds the object ids themselves.
                    objects = ObjectConfigStore.getStore().getItems(policy.getJsonArray("entities"));

                } else if (policy.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {

                    // Group ids are expanded to the ids of the objects in those groups, and those
                    // ids are then resolved to full object records.
                    objects = ObjectConfigStore.getStore().getItems(ObjectConfigStore.getStore().getItemsByGroups(policy.getJsonArray("entities")));

                } else if (policy.getString("entity.type").equalsIgnoreCase("tag")) {

                    // Policy entities for tags are tag values. They are mapped back to tag ids and
                    // narrowed to Integer to match the "object.tags" field.
                    final var tags = TagConfigStore.getStore().getIdsByItems(policy.getJsonArray("entities")).stream().map(CommonUtil::getInteger).toList();

                    // Shared by the direct-tag pass and the instance-tag pass. HashSet.add returns
                    // false for an id already seen, so an object reached by both paths is listed
                    // once.
                    final var objectIds = new HashSet<Integer>();

                    final var taggedObjects = ObjectConfigStore.getStore().getItemsByMultiValueFieldAny("object.tags", new JsonArray(tags));

                    for (int index = 0; index < taggedObjects.size(); index++) {

                        final var id = taggedObjects.getJsonObject(index).getInteger("object.id");

                        if (objectIds.add(id)) {

                            objects.add(ObjectConfigStore.getStore().getItemByObjectId(id));
                        }
                    }

                    // objects whose instances carry one of the policy tags
                    final var instanceIds = TagCacheStore.getStore().getInstanceTagIds();

                    // Each tag id is turned back into its value with getTag, and every object's
                    // instance tag array is searched for that value. The cost is tags × objects in
                    // the cache.
                    for (final Integer tag : tags) {

                        for (final Map.Entry<Integer, JsonArray> entry : instanceIds.entrySet()) {

                            if (entry.getValue().contains(TagConfigStore.getStore().getTag(CommonUtil.getLong(tag))) && objectIds.add(entry.getKey())) {

                                objects.add(ObjectConfigStore.getStore().getItemByObjectId(entry.getKey()));
                            }
                        }
                    }
                }

                // The list is stored under the object entity name. An entity type that matches no
                // branch gives an empty array, not an error.
                promise.complete(response.put(APIConstants.Entity.OBJECT.getName(), objects));

                } catch (final Exception exception) {

                    LOGGER.error(exception);

                    promise.fail(exception);
                }
            });
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return promise.future();
    }

    @Override
    protected Future<JsonObject> getEntityCountPreHook (final JsonObject response) {

        // Works like getReferencesPreHook but for all policies at once. It writes a count, keyed
        // by the policy id as a string, instead of the object records.
        final var promise = Promise.<JsonObject>promise();

        try {

            Bootstrap.vertx().eventBus().<JsonObject>request("metric.column.mapper.query", "", reply -> {

                try {

                    final var mappers = reply.result().body().getJsonObject("metric-columns");

                    final var ids = MetricPolicyConfigStore.getStore().getIds();

                    for (int index = 0; index < ids.size(); index++) {

                        // The try is per policy, so a policy that throws is logged and left out of
                        // the response while the rest are still counted.
                        try {

                            final var policy = MetricPolicyConfigStore.getStore().getItem(ids.getLong(index)).getJsonObject("policy.context");

                            // Policies without a "metric" key get no entry at all.
                            if (policy.containsKey("metric")) {

                                if (policy.getJsonArray("entities") == null || policy.getJsonArray("entities").isEmpty()) {

                                    if (mappers.containsKey(policy.getString("metric"))) {

                                        try {

                                            // Only the size is used here. An exception from the
                                            // plugin lookup is logged and leaves this policy's key
                                            // out.
                                            response.put(CommonUtil.getString(ids.getLong(index)), ObjectConfigStore.getStore().getItemsByPlugin(mappers.getJsonObject(policy.getString("metric")).getJsonArray("mapper.plugin.ids"), true).size());

                                        } catch (final Exception exception) {

                                            LOGGER.error(exception);
                                        }

                                    } else if (policy.getString("metric").equalsIgnoreCase("status")) {

                                        // Every status-cached object counts, so a status policy
                                        // without entities reports the size of the whole status
                                        // cache.
                                        response.put(CommonUtil.getString(ids.getLong(index)), ObjectStatusCacheStore.getStore().getItems().size());
                                    }

                                } else if (policy.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {

                                    // Counts the listed ids as stored, without checking them
                                    // against the object store; a duplicated id counts twice.
                                    response.put(CommonUtil.getString(ids.getLong(index)), policy.getJsonArray("entities").size());

                                } else if (policy.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {

                                    response.put(CommonUtil.getString(ids.getLong(index)), ObjectConfigStore.getStore().getItemsByGroups(policy.getJsonArray("entities")).size());

                                } else if (policy.getString("entity.type").equalsIgnoreCase("tag")) {

                                    final var tags = TagConfigStore.getStore().getIdsByItems(policy.getJsonArray("entities")).stream().map(CommonUtil::getInteger).toList();

                                    // Holds the union of directly tagged and instance-tagged
                                    // object ids. For example, direct matches {3,5} and instance
                                    // matches {5,9} give a count of 3.
                                    final var objectIds = new HashSet<>();

                                    final var taggedObjects = ObjectConfigStore.getStore().getItemsByMultiValueFieldAny("object.tags", new JsonArray(tags));

                                    for (int i = 0; i < taggedObjects.size(); i++) {

                                        objectIds.add(taggedObjects.getJsonObject(i).getInteger("object.id"));
                                    }

                                    final var instanceIds = TagCacheStore.getStore().getInstanceTagIds();

                                    for (final Integer tag : tags) {

                                        for (final Map.Entry<Integer, JsonArray> entry : instanceIds.entrySet()) {

                                            if (entry.getValue().contains(TagConfigStore.getStore().getTag(CommonUtil.getLong(tag)))) {

                                                objectIds.add(entry.getKey());
                                            }
                                        }
                                    }

                                    response.put(CommonUtil.getString(ids.getLong(index)), objectIds.size());
                                }
                            }
                        } catch (final Exception exception) {

                            LOGGER.error(exception);
                        }
                    }

                    // Reached after every policy is tried, even when some were skipped because of
                    // errors.
                    promise.complete(response);

                } catch (final Exception exception) {

                    LOGGER.error(exception);

                    promise.fail(exception);
                }
            });
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return promise.future();
    }

    @Override
    protected Future<JsonObject> beforeCreate (final RoutingContext routingContext) {

        // On a validation failure the 400 response is sent here and the promise is failed, so the
        // caller must not send another response.
        final var promise = Promise.<JsonObject>promise();

        final var policies = MetricPolicyConfigStore.getStore().getItems();

        final var request = routingContext.body().asJsonObject();

        // The flag also marks a failed trigger-time check. Because the loop condition tests it, no
        // name comparison runs after that check sends its error.
        var isUnique = true;

        // the time window the inspector and the integration's incident text read from the policy context
        if (request.getJsonObject("policy.context", new JsonObject()).getValue(POLICY_TRIGGER_TIME) == null) {

            isUnique = false;

            send(routingContext, new JsonObject().put("status", "fail").put("error.code", "MD022").put("response-code", 400).put("message", String.format("Missing information: %s is a required field", POLICY_TRIGGER_TIME)));

            promise.fail(String.format("%s is required", POLICY_TRIGGER_TIME));
        }

        for (int index = 0; isUnique && index < policies.size(); index++) {

            final var entry = policies.getJsonObject(index);

            // Archived policies, with policy.archived set to "yes", are skipped, so a deleted
            // policy's name can be reused. Entries without the key count as live.
            if (!entry.containsKey("policy.archived") || entry.getString("policy.archived").equalsIgnoreCase("no")) {

                // The name match ignores case, so "CPU High" conflicts with "cpu high". A request
                // without policy.name never matches, because equalsIgnoreCase(null) returns false.
                if (entry.getString("policy.name").equalsIgnoreCase(request.getString("policy.name"))) {

                    isUnique = false;

                    send(routingContext, new JsonObject().put("status", "fail").put("error.code", "MD022").put("response-code", 400).put("message", String.format("%s is not unique", "policy.name")));

                    promise.fail(String.format("%s is not unique", "policy.name"));

                    break;
                }
            }
        }

        if (isUnique) {

            // New policies start live and enabled. The value "yes" for policy.state is the one
            // updateState reports as Enabled. The creation time is in epoch seconds.
            promise.complete(request.put("policy.archived", "no").put("policy.creation.time", DateTimeUtil.currentSeconds()).put("policy.state", "yes"));
        }

        return promise.future();
    }

    @Override
    protected Future<Void> afterCreate (final JsonObject entity, final RoutingContext routingContext) {

        // The response is sent before the entity is tagged for the notification, so the client
        // does not receive the "change.notification.type" key.
        send(routingContext, entity);

        Bootstrap.vertx().eventBus().publish("change.notification", entity.put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_POLICY.name()));

        return Future.succeededFuture();
    }

    @Override
    protected Future<JsonObject> beforeUpdate (final RoutingContext routingContext) {

        // Every update overwrites policy.creation.time with the current time, so after an edit the
        // field holds the time of the last write, not of the first creation.
        final var request = routingContext.body().asJsonObject();

        return Future.succeededFuture(request.put("policy.creation.time", DateTimeUtil.currentSeconds()));
    }

    @Override
    protected Future<JsonObject> afterUpdate (final JsonObject entity, final RoutingContext routingContext) {

        // The notification carries the full updated entity tagged UPDATE_POLICY.
        send(routingContext, entity);

        Bootstrap.vertx().eventBus().publish("change.notification", entity.put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_POLICY.name()));

        return Future.succeededFuture();
    }

    @Override
    protected void delete (final RoutingContext routingContext) {

        try {

            // The schema for this endpoint supplies the database collection name and the entity
            // label used in the messages.
            final var schema = CommonUtil.getEntitySchema(endpoint);

            if (schema != null) {

                final String collection = schema.getString("collection");

                // Whatever beforeDelete returns is not used. It only has to succeed for deletion
                // to continue, and the final result is passed on to afterDelete.
                beforeDelete(routingContext).compose(requestBody -> Future.<JsonObject>future(fut -> {

                    final var id = CommonUtil.getLong(routingContext.request().getParam("id"));

                    final var entity = configStore.getItem(id);

                    if (entity != null && !entity.isEmpty()) {

                        var validRequest = true;

                        // default policies cannot be removed
                        if (entity.getString("_type") != null && entity.getString("_type").equalsIgnoreCase("0")) {

                            // A policy whose "_type" is "0" is refused with a 400. The refusal is
                            // also written to the audit address with status false.
                            validRequest = false;

                            final var message = String.format("Unable to remove default %s", schema.getString("entity"));

                            send(routingContext, new JsonObject().put("response-code", 400).put("message", message).put("status", "fail"));

                            fut.fail(message);

                            Bootstrap.vertx().eventBus().send("audit", new JsonObject().put("user.name", routingContext.user().principal().getString("user.name")).put("collection", collection).put("request", "delete").put("message", message).put("status", Boolean.FALSE));
                        }

                        if (validRequest) {

                            // the policy is archived and detached from its entities instead of being removed
                            entity.getJsonObject("policy.context").put("entities", new JsonArray());

                            // The update is matched on the id field. The acting user name and
                            // remote host are passed with it, and the stored record is the cached
                            // entity mutated in place, with entities emptied and policy.archived
                            // set to "yes".
                            Bootstrap.configDBService().update(collection, new JsonObject().put("field", "id").put("value", id), entity.put("policy.archived", "yes"), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {

                                if (result.succeeded()) {

                                    // A successful call with an empty result is treated as a
                                    // failed delete and answered with a 400 whose reason is
                                    // "Unknown".
                                    if (!result.result().isEmpty()) {

                                        // Reloads this policy into the config store so its cached
                                        // copy matches the archived record.
                                        configStore.updateItem(id);

                                        // This success body goes to afterDelete, which sends it
                                        // and publishes DELETE_POLICY.
                                        fut.complete(new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s deleted successfully", schema.getString("entity"))).put("id", id));

                                    } else {

                                        send(routingContext, new JsonObject().put("response-code", 400).put("message", String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), "Unknown")).put("status", "fail"));

                                        fut.fail(String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), "Unknown"));
                                    }
                                } else {

                                    send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), result.cause().getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));

                                    fut.fail(result.cause());
                                }
                            });
                        }
                    } else {

                        // An unknown id, or an empty stored record, gets a 500 response with an
                        // "Item … not found" reason.
                        send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), String.format("Item %s not found", collection))));

                        fut.fail(String.format("Item %s not found", collection));
                    }
                })).compose(response -> afterDelete(response, routingContext));

            } else {

                // Without a schema for the endpoint nothing is changed and a 400 is sent.
                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }

        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    @Override
    protected Future<Void> afterDelete (final JsonObject entity, final RoutingContext routingContext) {

        // As in afterCreate, the response goes out before the notification type is added to the
        // same object.
        send(routingContext, entity);

        Bootstrap.vertx().eventBus().publish("change.notification", entity.put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_POLICY.name()));

        return Future.succeededFuture();
    }

    private void updateState (final RoutingContext routingContext) {

        // Only policy.state is read from the body. Any value other than "yes", ignoring case, is
        // reported as Disabled.
        final var state = routingContext.body().asJsonObject().getString("policy.state");

        final var policyId = CommonUtil.getLong(routingContext.request().getParam("id"));

        try {

            // Writes only policy.state to the "metric.policy" collection, leaving the rest of the
            // record as it is.
            Bootstrap.configDBService().update("metric.policy", new JsonObject().put("field", "id").put("value", policyId), new JsonObject().put("policy.state", state), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {

                if (result.succeeded()) {

                    // The store reload runs asynchronously. The change notification goes out only
                    // after the reload succeeds, so listeners see the new state in the store.
                    MetricPolicyConfigStore.getStore().updateItem(policyId).onComplete(asyncResult -> {

                        if (asyncResult.succeeded()) {

                            // Unlike afterUpdate, this notification carries only the policy id,
                            // not the full entity.
                            Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("id", policyId).put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_POLICY.name()));
                        }
                    });

                    // Sent without waiting for the store reload. The policy name comes from the
                    // cached copy, which this request does not change.
                    send(routingContext, new JsonObject().put("message", MetricPolicyConfigStore.getStore().getItem(policyId).getString("policy.name") + ((state.equalsIgnoreCase("yes")) ? " Enabled" : " Disabled") + " successfully...").put("response-code", 200).put("status", "succeed").put("id", policyId));

                } else {

                    // On a database failure the policy keeps its old state and a 500 is sent with
                    // the cause message and formatted stack trace.
                    send(routingContext, new JsonObject().put("message", "Failed to " + ((state.equalsIgnoreCase("yes")) ? "Enable" : "Disable") + " policy " + MetricPolicyConfigStore.getStore().getItem(policyId).getString("policy.name") + String.format(", Possible reason: %s", result.cause().getMessage())).put("response-code", 500).put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())).put("error.code", "MD031").put("status", "fail").put("id", policyId));
                }
            });

        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }
}
