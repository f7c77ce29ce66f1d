/*
 * Provides a reusable REST base for one configuration entity: init mounts list, read, create,
 * update and delete routes under a single endpoint on a Vert.x Router, and the per-id and
 * body-carrying routes run validate before their handler. Each handler runs a before-hook, works
 * against the config database reached through Bootstrap.configDBService and against the
 * configStore cache, then runs an after-hook that writes the JSON reply through send. Writes reach
 * the database first, and the store changes only after the database reports success, so the two
 * stay in step. Subclasses can override the protected hooks to reshape input, output or checks.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.AbstractConfigStore;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Set;

/**
 * Holds no per-request state: every handler works only from the RoutingContext it is given plus
 * the shared collaborators, so one instance can serve every request on its routes.
 */
public abstract class AbstractAPI {

    /**
     * Path segment under which the routes are mounted, and also the key used to look up the entity
     * schema and the validation rules, so all three must agree.
     */
    protected final String endpoint;
    /**
     * Cache of the entity's items; handlers read it synchronously and update it only after a
     * database write succeeds.
     */
    protected final AbstractConfigStore configStore;
    private final Logger logger;
    /**
     * Only the four-argument constructor assigns this; alterParameters needs it whenever a schema
     * declares a password-typed property.
     */
    protected CipherUtil cipherUtil;

    /**
     * With this form cipherUtil stays null.
     */
    protected AbstractAPI(String endpoint, AbstractConfigStore configStore, Logger logger) {

        this.endpoint = endpoint;
        this.configStore = configStore;
        this.logger = logger;
    }

    protected AbstractAPI(String endpoint, AbstractConfigStore configStore, Logger logger, CipherUtil cipherUtil) {

        this.endpoint = endpoint;
        this.configStore = configStore;
        this.logger = logger;
        this.cipherUtil = cipherUtil;
    }

    /**
     * Mounts all six routes: the collection GET and DELETE go straight to their handlers, while
     * the per-id GET, PUT and DELETE and the POST run validate first, which forwards only accepted
     * requests. For an endpoint named "users" this yields GET /users, GET /users/:id, POST /users,
     * PUT /users/:id, DELETE /users/:id and DELETE /users.
     */
    public void init(Router router) {

        try {

            router.get("/" + this.endpoint).handler(this::getAll);

            router.get("/" + this.endpoint + "/:id").handler(this::validate).handler(this::get);

            router.post("/" + this.endpoint).handler(this::validate).handler(this::create);

            router.put("/" + this.endpoint + "/:id").handler(this::validate).handler(this::update);

            router.delete("/" + this.endpoint + "/:id").handler(this::validate).handler(this::delete);

            router.delete("/" + this.endpoint).handler(this::deleteAll);

        } catch (Exception exception) {

            // A failure while registering is only logged, so routes added before it stay mounted
            // and the rest are absent.
            logger.error(exception);
        }
    }

    /**
     * Mounts the same routes as init(Router), but each operation name in filters suppresses its
     * group: "get" drops both reads and "delete" drops both deletes. For filters
     * {"create","delete"} only GET /endpoint, GET /endpoint/:id and PUT /endpoint/:id are mounted.
     * Names are matched exactly, so "Get" suppresses nothing.
     */
    public void init(Router router, Set<String> filters) {

        try {

            if (!filters.contains("get")) {

                router.get("/" + this.endpoint).handler(this::getAll);

                router.get("/" + this.endpoint + "/:id").handler(this::validate).handler(this::get);
            }

            if (!filters.contains("create")) {

                router.post("/" + this.endpoint).handler(this::validate).handler(this::create);
            }

            if (!filters.contains("update")) {

                router.put("/" + this.endpoint + "/:id").handler(this::validate).handler(this::update);
            }

            if (!filters.contains("delete")) {

                router.delete("/" + this.endpoint + "/:id").handler(this::validate).handler(this::delete);

                router.delete("/" + this.endpoint).handler(this::deleteAll);
            }
        } catch (Exception exception) {

            logger.error(exception);
        }
    }

    /**
     * Runs before the list is built; a failed future skips the listing and afterGetAll, and the
     * base class then sends nothing.
     */
    protected Future<Void> beforeGetAll(RoutingContext routingContext) {

        return Future.succeededFuture();
    }

    /**
     * Wraps the sanitized list in the standard 200 envelope of response-code, status and result.
     */
    protected Future<Void> afterGetAll(JsonArray entities, RoutingContext routingContext) {

        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", entities));

        return Future.succeededFuture();
    }

    /**
     * Takes no context, unlike the other hooks, so an override cannot inspect the request; a
     * failed future skips the lookup and afterGet.
     */
    protected Future<Void> beforeGet() {

        return Future.succeededFuture();
    }

    /**
     * Sends 200 even when the entity is an empty object, which is what get passes for an unknown
     * id.
     */
    protected Future<Void> afterGet(JsonObject entity, RoutingContext routingContext) {

        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", entity));

        return Future.succeededFuture();
    }

    /**
     * The default completes with null, which is why delete checks parameters for null before
     * reading shallow.delete; an override can return {"shallow.delete":"yes"} to skip the database
     * delete.
     */
    protected Future<JsonObject> beforeDelete(RoutingContext routingContext) {

        return Future.succeededFuture();
    }

    protected Future<Void> afterDelete(JsonObject entity, RoutingContext routingContext) {

        return handleResponse(routingContext, entity);
    }

    /**
     * The default passes the request body on as the record to save; create then stamps _type onto
     * whatever object this yields.
     */
    protected Future<JsonObject> beforeCreate(RoutingContext routingContext) {

        return Future.succeededFuture(routingContext.body().asJsonObject());
    }

    protected Future<Void> afterCreate(JsonObject entity, RoutingContext routingContext) {

        return handleResponse(routingContext, entity);
    }

    /**
     * The default yields the request body, which update strips of default parameters before
     * writing.
     */
    protected Future<JsonObject> beforeUpdate(RoutingContext routingContext) {

        return Future.succeededFuture(routingContext.body().asJsonObject());
    }

    /**
     * Sends the object update built, whose response-code sets the HTTP status; the returned future
     * carries null.
     */
    protected Future<JsonObject> afterUpdate(JsonObject entity, RoutingContext routingContext) {

        send(routingContext, entity);

        return Future.succeededFuture();
    }

    protected Future<Void> beforeDeleteAll(RoutingContext routingContext) {

        return Future.succeededFuture();
    }

    /**
     * Receives the 200 envelope that deleteAll builds, which lists the deleted ids.
     */
    protected Future<Void> afterDeleteAll(JsonObject response, RoutingContext routingContext) {

        return handleResponse(routingContext, response);
    }

    /**
     * Every object passed here needs an integer response-code, because it becomes the HTTP status;
     * the body is that same object pretty-printed, with response-code included.
     */
    protected void send(RoutingContext routingContext, JsonObject response) {

        routingContext.response().putHeader("content-type", "application/json").setStatusCode(response.getInteger("response-code")).end(response.encodePrettily());
    }

    private Future<Void> handleResponse(RoutingContext routingContext, JsonObject response) {

        send(routingContext, response);

        return Future.succeededFuture();
    }

    /**
     * Lets a subclass adjust the per-id reference counts before getAll merges them into the items;
     * the default returns them unchanged.
     */
    protected Future<JsonObject> getEntityCountPreHook(JsonObject response) {

        return Future.succeededFuture(response);
    }

    /**
     * Lets a subclass adjust the references found for an id; delete refuses removal whenever the
     * object left after this hook is non-empty.
     */
    protected Future<JsonObject> getReferencesPreHook(RoutingContext routingContext, JsonObject response) {

        return Future.succeededFuture(response);
    }

    /**
     * Runs before the per-id and body routes and calls next only when its checks pass; otherwise
     * the chain stops and the main handler never runs. GET and DELETE need a numeric id, PUT needs
     * a numeric id, a valid body and passing update rules, and POST needs a valid body and passing
     * create rules. Any other method is never forwarded.
     */
    protected void validate(RoutingContext routingContext) {

        try {

            final HttpMethod httpMethod = HttpMethod.valueOf(routingContext.request().method().name());

            if (HttpMethod.GET.equals(httpMethod) || HttpMethod.DELETE.equals(httpMethod)) {

                if (routingContext.request().params().contains("id") && APIUtil.testNumericRule(routingContext.request().params().get("id"), routingContext)) {

                    routingContext.next();
                }
            } else if (HttpMethod.PUT.equals(httpMethod)) {

                if (APIUtil.testNumericRule(routingContext.request().params().get("id"), routingContext)) {

                    if (RequestValidator.validateRequestBody(routingContext)) {

                        // validateRequest returns false when the body passes the endpoint's update
                        // rules, so the negation is what forwards the request.
                        if (!RequestValidator.validateRequest(this.endpoint, "update", routingContext, routingContext.body().asJsonObject(), true, this.configStore)) {

                            routingContext.next();
                        }
                    }
                }
            } else if (HttpMethod.POST.equals(httpMethod)) {

                if (RequestValidator.validateRequestBody(routingContext)) {

                    if (!RequestValidator.validateRequest(this.endpoint, "create", routingContext, routingContext.body().asJsonObject(), true, this.configStore)) {

                        routingContext.next();
                    }
                }
            }
        } catch (Exception exception) {

            // Exceptions from any check go to APIUtil.sendResponse instead of propagating to the
            // router.
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Looks up which entities refer to the id in the path, passes them through
     * getReferencesPreHook and sends them in a 200 envelope. A failure in either step yields a 500
     * envelope carrying the cause's message and formatted stack trace. Neither init mounts this
     * handler.
     */
    protected void getReferences(RoutingContext routingContext) {

        try {

            this.configStore.getReferenceEntities(CommonUtil.getLong(routingContext.request().getParam("id"))).onComplete(result -> {

                if (result.succeeded()) {

                    getReferencesPreHook(routingContext, result.result()).onComplete(asyncResult -> {

                        if (asyncResult.succeeded()) {

                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", asyncResult.result()));

                        } else {

                            send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Internal server exception, Possible reason: %s", asyncResult.cause().getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(asyncResult.cause().getStackTrace())));
                        }
                    });
                } else {

                    send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Internal server exception, Possible reason: %s", result.cause().getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
                }
            });

        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    protected void getAll(RoutingContext routingContext) {

        try {

            // A filter query parameter switches to the filtered path. It must decode to a JSON
            // object holding both key and value, for example {"key":"type","value":["a","b"]};
            // anything lacking either field gets a 400.
            if (routingContext.request().params().contains("filter")) {

                final JsonObject requestParameters = JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter")));

                if (requestParameters != null && requestParameters.containsKey("key") && requestParameters.containsKey("value")) {

                    filter(routingContext, requestParameters);

                } else {

                    send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", "Connection failure: Invalid input parameters"));
                }
            } else {

                // Listing runs in order: hook, reference counts, count hook, sanitized items, then
                // afterGetAll. Each failure branch sends its own 500 and fails the promise, so
                // afterGetAll is skipped and only one response is written.
                beforeGetAll(routingContext).compose(handler -> Future.<JsonArray>future(promise -> this.configStore.getReferenceCountsByItem().onComplete(result -> {

                    if (result.succeeded()) {

                        getEntityCountPreHook(result.result()).onComplete(asyncResult -> {

                            if (asyncResult.succeeded()) {

                                final JsonArray items = this.configStore.getItems();

                                final JsonArray entities = new JsonArray();

                                for (int index = 0; index < items.size(); index++) {

                                    // Fields flagged as sensitive are stripped before an item is
                                    // returned.
                                    final JsonObject item = CommonUtil.removeSensitiveFields(items.getJsonObject(index), true);

                                    // Counts are keyed by the item id as a string: with counts
                                    // {"42":3}, the item whose id is 42 gets count 3, and items
                                    // absent from the map carry no count field.
                                    if (asyncResult.result() != null && asyncResult.result().containsKey(CommonUtil.getString(item.getLong("id")))) {

                                        item.put("count", asyncResult.result().getInteger(CommonUtil.getString(item.getLong("id"))));
                                    }

                                    entities.add(item);
                                }

                                promise.complete(entities);

                            } else {

                                send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Internal server exception, Possible reason: %s", asyncResult.cause().getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(asyncResult.cause().getStackTrace())));

                                promise.fail(asyncResult.cause());

                            }
                        });

                    } else {

                        send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Internal server exception, Possible reason: %s", result.cause().getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));

                        promise.fail(result.cause());

                    }
                })).compose(entities -> afterGetAll(entities, routingContext)));
            }
        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Asks the store for items matching the key and the value array, which must be a JSON array,
     * and strips sensitive fields from each. A null result still gives a 200 with an empty list.
     */
    protected void filter(RoutingContext routingContext, JsonObject requestParameters) {

        try {

            final JsonArray result = this.configStore.getItemsByValues(requestParameters.getString("key"), requestParameters.getJsonArray("value"));

            final JsonArray items = new JsonArray();

            if (result != null) {

                for (int index = 0; index < result.size(); index++) {

                    items.add(CommonUtil.removeSensitiveFields(result.getJsonObject(index), true));
                }
            }

            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", items));

        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    protected void get(RoutingContext routingContext) {

        try {

            beforeGet().compose(handler -> Future.<JsonObject>future(promise -> {

                // The id parameter has already passed validate's numeric check before this handler
                // runs.
                final JsonObject item = this.configStore.getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

                if (item != null && !item.isEmpty()) {

                    promise.complete(CommonUtil.removeSensitiveFields(item, true));

                } else {

                    // An unknown id is not an error: it yields an empty result with status 200.
                    promise.complete(new JsonObject());
                }

            }).compose(entity -> afterGet(entity, routingContext)));

        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    protected void create(RoutingContext routingContext) {

        try {

            // The endpoint's schema supplies the database collection and the entity label used in
            // messages; without it the request ends with a 400.
            final JsonObject schema = CommonUtil.getEntitySchema(this.endpoint);

            if (schema != null) {

                final String collection = schema.getString("collection");

                beforeCreate(routingContext).compose(parameters -> Future.<JsonObject>future(promise -> {

                    // _type "1" marks a user-created record; delete refuses records whose _type is
                    // "0".
                    parameters.put("_type", "1");

                    // Passes the principal's user.name and the client host to the database service
                    // along with the record, so routingContext.user() must be non-null on this
                    // route.
                    Bootstrap.configDBService().save(collection, parameters, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {

                        if (result.succeeded()) {

                            // result.result() is the new record's id; it is added to the store and
                            // returned as id. The promise completes on either outcome of addItem,
                            // so a store failure still reports success.
                            this.configStore.addItem(result.result()).onComplete(asyncResult -> promise.complete(new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s created successfully", schema.getString("entity"))).put("id", result.result())));

                        } else {

                            send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to create %s, Possible reason: %s", schema.getString("entity"), result.cause().getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));

                            promise.fail(result.cause());
                        }
                    });
                }).compose(entity -> afterCreate(entity, routingContext)));

            } else {

                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", this.endpoint)));
            }

        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    protected void update(RoutingContext routingContext) {

        try {

            final JsonObject schema = CommonUtil.getEntitySchema(this.endpoint);

            if (schema != null) {

                final String collection = schema.getString("collection");

                beforeUpdate(routingContext).compose(parameters -> Future.<JsonObject>future(promise -> {

                    // Removes default parameters so they are not written over the stored record.
                    APIUtil.removeDefaultParameters(parameters);

                    final long id = CommonUtil.getLong(routingContext.request().getParam("id"));

                    Bootstrap.configDBService().update(collection, new JsonObject().put("field", "id").put("value", id), parameters, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {

                        // A successful call with an empty result also counts as failure, and its
                        // reason then reads "Unknown".
                        if (result.succeeded() && !result.result().isEmpty()) {

                            // The store entry is refreshed only after the database confirms the
                            // write, and the success reply goes out once that refresh finishes,
                            // whatever its outcome.
                            this.configStore.updateItem(id).onComplete(asyncResult -> promise.complete(new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s updated successfully", schema.getString("entity"))).put("id", id)));

                            parameters.put("id", id);

                            CommonUtil.removeSensitiveFields(parameters, true);

                        } else {

                            send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("error.code", "MD031").put("error", result.failed() ? CommonUtil.formatStackTrace(result.cause().getStackTrace()) : "Unknown").put("message", String.format("Failed to update %s, Possible reason: %s", schema.getString("entity"), result.failed() ? result.cause().getMessage() : "Unknown")));

                            promise.fail(result.failed() ? result.cause().getMessage() : "Unknown");

                            parameters.put("id", id);
                        }
                    });

                }).compose(entity -> afterUpdate(entity, routingContext)));
            } else {

                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", this.endpoint)));
            }
        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    protected void delete(RoutingContext routingContext) {

        try {

            // Delete passes three gates in order: the item must exist in the store, must not be a
            // default record, and must have no references left after getReferencesPreHook. Only
            // then, unless beforeDelete asked for a shallow delete, is the record removed from the
            // database and afterwards from the store.
            final JsonObject schema = CommonUtil.getEntitySchema(this.endpoint);

            if (schema != null) {

                final String collection = schema.getString("collection");

                beforeDelete(routingContext).compose(parameters -> Future.<JsonObject>future(promise -> {

                    final long id = CommonUtil.getLong(routingContext.request().getParam("id"));

                    final JsonObject item = this.configStore.getItem(id);

                    if (item != null && !item.isEmpty()) {

                        boolean validRequest = true;

                        // A default record (_type "0") is refused with a 400, and an audit event
                        // with the user and collection goes to the event bus.
                        if (item.getString("_type") != null && item.getString("_type").equalsIgnoreCase("0")) {

                            validRequest = false;

                            final String message = String.format("Unable to remove default %s", schema.getString("entity"));

                            send(routingContext, new JsonObject().put("response-code", 400).put("message", message).put("status", "fail"));

                            promise.fail(message);

                            Bootstrap.vertx().eventBus().send("audit", new JsonObject().put("user.name", routingContext.user().principal().getString("user.name")).put("collection", collection).put("request", "create").put("message", message).put("status", false));
                        }

                        if (validRequest) {

                            this.configStore.getReferenceEntities(CommonUtil.getLong(routingContext.request().getParam("id"))).onComplete(result -> {

                                if (result.succeeded()) {

                                    getReferencesPreHook(routingContext, result.result()).onComplete(asyncResult -> {

                                        if (asyncResult.succeeded()) {

                                            if (!asyncResult.result().isEmpty()) {

                                                final JsonObject references = new JsonObject();

                                                // Builds a readable list per referencing entity
                                                // type: each key keeps its name, and each of its
                                                // entries is reduced to the display property mapped
                                                // for that key in REF_PROPS_BY_ENTITY.
                                                asyncResult.result().getMap().keySet().forEach(key -> {

                                                    references.put(key, new JsonArray());

                                                    for (int index = 0; index < asyncResult.result().getJsonArray(key).size(); index++) {

                                                        final JsonObject reference = asyncResult.result().getJsonArray(key).getJsonObject(index);

                                                        // Scheduler references have no single name property,
                                                        // so they show the job type, or for a rediscover job
                                                        // the rediscover.job value from scheduler.context.
                                                        if (key.equalsIgnoreCase(APIConstants.Entity.SCHEDULER.getName())) {

                                                            references.getJsonArray(key).add(reference.getString("scheduler.job.type").equalsIgnoreCase(JobScheduler.JobType.REDISCOVER.getName()) ? reference.getJsonObject("scheduler.context").getString("rediscover.job") : reference.getString("scheduler.job.type"));

                                                        } else {

                                                            references.getJsonArray(key).add(reference.getString(APIConstants.REF_PROPS_BY_ENTITY.get(key)));
                                                        }
                                                    }
                                                });

                                                // An entity still in use is reported with a 400 and
                                                // the reference lists, and nothing is deleted.
                                                send(routingContext, new JsonObject().put("response-code", 400).put("result", references).put("message", String.format("Failed to delete %s, Possible reason: Entity is in use", schema.getString("entity"))).put("status", "fail"));

                                                promise.fail(String.format("Failed to delete %s, Possible reason: Entity is in use", schema.getString("entity")));

                                            } else if (parameters != null && parameters.containsKey("shallow.delete") && parameters.getString("shallow.delete").equalsIgnoreCase("yes")) {

                                                // A shallow delete completes with only the id and
                                                // leaves the database and store untouched, so
                                                // afterDelete receives {"id": id}.
                                                promise.complete(new JsonObject().put("id", id));

                                            } else {

                                                Bootstrap.configDBService().delete(collection, new JsonObject().put("field", "id").put("value", id), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), deleteResult -> {

                                                    // An empty delete result counts as failure, and the
                                                    // store entry is removed only after a non-empty
                                                    // success.
                                                    if (deleteResult.succeeded() && !deleteResult.result().isEmpty()) {

                                                        this.configStore.deleteItem(id);

                                                        promise.complete(new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s deleted successfully", schema.getString("entity"))).put("id", id));

                                                    } else {

                                                        send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), deleteResult.failed() ? deleteResult.cause().getMessage() : "Unknown")).put("error.code", "MD031").put("error", deleteResult.failed() ? CommonUtil.formatStackTrace(deleteResult.cause().getStackTrace()) : "Unknown"));

                                                        promise.fail(deleteResult.failed() ? deleteResult.cause().getMessage() : "Unknown");
                                                    }
                                                });
                                            }

                                        } else {

                                            send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), asyncResult.cause().getMessage())));

                                            promise.fail(asyncResult.cause());
                                        }
                                    });

                                } else {

                                    send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), result.cause().getMessage())));

                                    promise.fail(result.cause());
                                }
                            });
                        }
                    } else {

                        // An id absent from the store ends with a 500 before any database call.
                        send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), String.format("Item %s not found", schema.getString("entity")))));

                        promise.fail(String.format("Item %s not found", schema.getString("entity")));
                    }

                }).compose(entity -> afterDelete(entity, routingContext)));
            } else {

                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", this.endpoint)));
            }
        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Takes the ids from the request body, for example {"ids":[3,7]}, and proceeds only if the
     * store lookup of those ids is non-empty. It then deletes by the whole ids list in the
     * database and removes the ids from the store. No validate step runs on this route, so the
     * body is read directly here.
     */
    protected void deleteAll(RoutingContext routingContext) {

        try {

            final JsonObject schema = CommonUtil.getEntitySchema(this.endpoint);

            if (schema != null) {

                final String collection = schema.getString("collection");

                beforeDeleteAll(routingContext).compose(handler -> Future.<JsonObject>future(promise -> {

                    final JsonArray ids = routingContext.body().asJsonObject().getJsonArray("ids");

                    final JsonArray items = this.configStore.getItems(ids);

                    if (items != null && !items.isEmpty()) {

                        Bootstrap.configDBService().deleteAll(collection, new JsonObject().put("field", "id").put("value", ids), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {

                            if (result.succeeded()) {

                                final String message = String.format("%s deleted successfully", schema.getString("entity"));

                                // The store is trimmed only after the database call succeeds,
                                // which keeps it in step with the collection.
                                this.configStore.deleteItems(ids);

                                promise.complete(new JsonObject().put("response-code", 200).put("status", "succeed").put("ids", ids).put("message", message));

                            } else {

                                final String message = String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), result.cause().getMessage());

                                send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", message).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));

                                logger.error(result.cause());

                                promise.fail(result.cause());
                            }
                        });

                    } else {

                        send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Failed to delete %s, Possible reason: %s", schema.getString("entity"), String.format("Item %s not found", schema.getString("entity")))));

                        promise.fail(String.format("Item %s not found", schema.getString("entity")));
                    }

                }).compose(response -> afterDeleteAll(response, routingContext)));

            } else {

                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", this.endpoint)));
            }

        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Rewrites the request body against the schema's props: non-blank password-typed values are
     * replaced with their encryption, and private props absent from the body take the prop's
     * default. For props [{"name":"secret","type":"password"}] and body {"secret":"abc"}, secret
     * becomes the encrypted text. Nothing in this class calls it, so it must run before a handler
     * that reads the body.
     */
    protected void alterParameters(RoutingContext routingContext, JsonObject schema) {

        final JsonObject parameters = routingContext.body().asJsonObject();

        final JsonArray properties = schema.getJsonArray("props");

        if (properties != null && !properties.isEmpty()) {

            for (int index = 0; index < properties.size(); index++) {

                final JsonObject context = properties.getJsonObject(index);

                if (context != null && !context.isEmpty()) {

                    final String name = context.getString("name");

                    final String type = context.getString("type");

                    final Boolean privateField = context.getBoolean("private");

                    if (type.equalsIgnoreCase("password")) {

                        if (parameters.getValue(name) != null && !CommonUtil.getString(parameters.getValue(name)).isBlank()) {

                            parameters.put(name, this.cipherUtil.encrypt(CommonUtil.getString(parameters.getValue(name))));
                        }
                    }

                    if (privateField != null && privateField) {

                        if (parameters.getValue(name) == null) {

                            parameters.put(name, context.getValue("default"));
                        }
                    }
                }
            }

            // Writing the body back is what makes the changes visible to later body() reads; with
            // no props the body is left as it was.
            routingContext.setBody(Buffer.buffer(parameters.toString()));
        }
    }
}
