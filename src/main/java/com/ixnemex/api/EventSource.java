/*
 * Serves the REST API for log event sources and links each one to the log parsers whose
 * log.parser.entities field lists its event.source name. Reads attach the linked parsers or their
 * counts. Create and update force the item to event type log, then signal other components over
 * the Vert.x event bus. The extra assign and unassign routes only forward the requested parser
 * list as a local bus message and do not write to the store themselves. Everything is read from
 * the in-memory config stores, so only the count lookup and the base-class hooks are asynchronous.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.LogParserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Set;
import java.util.stream.Collectors;

public class EventSource extends AbstractAPI {

    private static final Logger LOGGER = new Logger(EventSource.class, "api", "Event Source API");

    public EventSource() {
        super("event-sources", EventSourceConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {
        // The base routes are registered first, given a set that names delete. Then three
        // sub-routes are added under /event-sources/:id.
        super.init(router, Set.of("delete"));
        router.get("/" + this.endpoint + "/:id/references").handler(this::getReferences);
        router.put("/" + this.endpoint + "/:id/assign").handler(this::assign);
        router.put("/" + this.endpoint + "/:id/unassign").handler(this::unassign);

    }

    @Override
    protected void get(final RoutingContext routingContext) {

        // Looks up the item by the id path parameter. If it exists, it adds a summary (id, name,
        // source type) of every log parser naming this event source, strips sensitive fields and
        // passes the result to afterGet. A missing or empty item becomes an empty object instead.
        beforeGet().compose(handler -> Future.<JsonObject>future(promise -> {

            long id = CommonUtil.getLong(routingContext.request().getParam("id"));

            JsonObject json = configStore.getItem(id);

            if (json != null && !json.isEmpty()) {

                JsonArray logParsers = LogParserConfigStore.getStore().getItemsByMultiValueField("log.parser.entities", json.getString("event.source"));

                // The assigned.log.parsers key is added only when at least one parser matches, so
                // clients must treat its absence as none.
                if (!logParsers.isEmpty()) {

                    json.put("assigned.log.parsers", logParsers.stream().map(object -> new JsonObject().put("id", ((JsonObject) object).getLong("id")).
                            put("log.parser.name", ((JsonObject) object).getString("log.parser.name")).
                            put("log.parser.source.type", ((JsonObject) object).getString("log.parser.source.type"))).collect(Collectors.toList()));
                }

                promise.complete(CommonUtil.removeSensitiveFields(json, true));
            }
            else {
                promise.complete(new JsonObject());
            }
        }).compose(item -> afterGet(item, routingContext)));
    }

    @Override
    protected void getAll(final RoutingContext routingContext) {

        try {
            // Flow of this chain: store reference counts, then getEntityCountPreHook (which
            // recomputes them), then filtering, then afterGetAll. Either failure branch sends its
            // own 500 response and fails the promise, so afterGetAll is then skipped.
            beforeGetAll(routingContext).compose(handler -> Future.<JsonArray>future(promise -> configStore.getReferenceCountsByItem().onComplete(countResponseAsyncResult -> {

                if (countResponseAsyncResult.succeeded()) {
                    getEntityCountPreHook(countResponseAsyncResult.result()).onComplete(count -> {

                        if (count.succeeded()) {

                            // Only items whose event.type contains log are listed. Each of them is
                            // then checked again below.
                            JsonArray logArray = configStore.getItemsByMultiValueField("event.type", "log");

                            JsonArray eventSources = new JsonArray();

                            for (int i = 0; i < logArray.size(); i++) {

                                JsonObject eventSource = CommonUtil.removeSensitiveFields(logArray.getJsonObject(i), true);

                                // Because && binds tighter than ||, an item is kept if _type
                                // equals "1" (any case) or it has a non-empty event.category
                                // array. An item with neither is dropped.
                                if ("1".equalsIgnoreCase(eventSource.getString("_type")) || eventSource.getJsonArray("event.category") != null && !eventSource.getJsonArray("event.category").isEmpty()) {

                                    // The count map is keyed by the id as a string. For example,
                                    // item 7 with two matching parsers gets count 2, and an id
                                    // absent from the map gets no count key at all.
                                    if (count.result() != null && count.result().containsKey(CommonUtil.getString(eventSource.getLong("id")))) {
                                        eventSource.put("count", count.result().getInteger(CommonUtil.getString(eventSource.getLong("id"))));
                                    }

                                    eventSources.add(eventSource);
                                }
                            }
                            promise.complete(eventSources);
                        } else {
                            send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Internal server exception, Possible reason: %s",count.cause().getMessage())).put("error.code", "MD031").put("error",CommonUtil.formatStackTrace(count.cause().getStackTrace())));
                            promise.fail(count.cause());
                        }
                    });
                } else {
                    send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Internal server exception, Possible reason: %s",countResponseAsyncResult.cause().getMessage())).put("error.code", "MD031").put("error",CommonUtil.formatStackTrace(countResponseAsyncResult.cause().getStackTrace())));
                    promise.fail(countResponseAsyncResult.cause());
                }
            })).compose(array -> afterGetAll(array, routingContext)));

        } catch (Exception exception) {
            APIUtil.sendResponse(exception,routingContext);
        }
    }

    @Override
    protected Future<JsonObject> beforeCreate(final RoutingContext routingContext) {

        Promise<JsonObject> promise = Promise.promise();

        String name = routingContext.body().asJsonObject().getString("event.source");

        // Uniqueness is checked on the event.source name. An existing item with that name is
        // rejected only when its event.type includes log, answering 400 with MD022.
        JsonObject json = this.configStore.getItemByValue("event.source", name);

        if (json != null && json.getJsonArray("event.type").contains("log")) {
            send(routingContext, new JsonObject().put("status","fail").put("error.code","MD022").put("response-code",400).put("message",String.format("%s is not unique", name)));
            promise.fail(String.format("%s is not unique", name));
        } else {
            // On success the body's event.type is overwritten to exactly ["log"]. The derived
            // assigned.log.parsers key is named in garbage.fields.
            promise.complete(routingContext.body().asJsonObject().put("event.type", new JsonArray().add("log")).put("garbage.fields", new JsonArray().add("assigned.log.parsers")));
        }
        return promise.future();
    }

    @Override
    protected Future<Void> afterCreate(final JsonObject json, final RoutingContext routingContext) {

        // A point-to-point send on the local address carries the parser-assignment notice, with
        // object.ip set from event.source. A publish to change.notification then reaches every
        // registered consumer.
        Bootstrap.vertx().eventBus().send("change.local.notification", routingContext.body().asJsonObject().put("change.notification.type",EventBusConstants.ChangeNotificationType.ASSIGN_LOG_PARSER.name()).put("object.ip",routingContext.body().asJsonObject().getString("event.source")));

        Bootstrap.vertx().eventBus().publish("change.notification", routingContext.body().asJsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_EVENT_SOURCE.name()));

        return super.afterCreate(json,routingContext);
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {

        // Names the read-only assigned.log.parsers key in garbage.fields before the base update
        // runs, as beforeCreate does.
        routingContext.body().asJsonObject().put("garbage.fields", new JsonArray().add("assigned.log.parsers"));

        return super.beforeUpdate(routingContext);
    }

    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject json, final RoutingContext routingContext) {

        // Sends the same two bus messages as afterCreate, in the same order, after a successful
        // update.
        Bootstrap.vertx().eventBus().send("change.local.notification", routingContext.body().asJsonObject().put("change.notification.type",EventBusConstants.ChangeNotificationType.ASSIGN_LOG_PARSER).put("object.ip",routingContext.body().asJsonObject().getString("event.source")));

        Bootstrap.vertx().eventBus().publish("change.notification", routingContext.body().asJsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_EVENT_SOURCE.name()));

        return super.afterUpdate(json,routingContext);
    }

    @Override
    protected Future<JsonObject> getEntityCountPreHook(JsonObject countResponse) {
        try {
            // The incoming counts are discarded and rebuilt for every event source of any type.
            // Each id string maps to its number of linked log parsers, e.g. {"7": 2, "9": 0}.
            countResponse = new JsonObject();

            JsonArray items = EventSourceConfigStore.getStore().getItems();

            for (int i = 0; i < items.size(); i++) {

                JsonObject object = items.getJsonObject(i);

                countResponse.put(CommonUtil.getString(object.getLong("id")), LogParserConfigStore.getStore().getItemsByMultiValueField("log.parser.entities", object.getString("event.source")).size());
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        // The future returned here always succeeds. If an exception interrupts the loop, it is
        // logged and the partly filled map is returned.
        return Future.succeededFuture(countResponse);
    }

    @Override
    protected Future<JsonObject> getReferencesPreHook(final RoutingContext routingContext,JsonObject referenceResponse) {

        try {
            // Any incoming reference data is replaced with a fresh object listing only the parsers
            // linked to the requested item.
            referenceResponse = new JsonObject();

            JsonObject json = EventSourceConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

            JsonArray logParsers = LogParserConfigStore.getStore().getItemsByMultiValueField("log.parser.entities", json.getString("event.source"));

            if (!logParsers.isEmpty()) {
                referenceResponse.put("assigned.log.parsers", logParsers.stream().map(object -> new JsonObject().put("id", ((JsonObject) object).getLong("id")).
                        put("log.parser.name", ((JsonObject) object).getString("log.parser.name")).
                        put("log.parser.source.type", ((JsonObject) object).getString("log.parser.source.type"))).collect(Collectors.toList()));
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return Future.succeededFuture(referenceResponse);
    }

    /**
     * Looks up the entity schema first, so that messages can use its entity label; without a
     * schema it answers 400.
     */
    private void assign(final RoutingContext routingContext) {

        try {

            JsonObject schema = CommonUtil.getEntitySchema(endpoint);

            if (schema != null) {

                long id = CommonUtil.getLong(routingContext.request().getParam("id"));

                JsonObject json = configStore.getItem(id);

                if (json != null) {
                    // The stored item is sent with the notification type, object.ip and the body's
                    // params array as assigned.log.parsers. The reply is 200 right away, without
                    // waiting for any consumer to handle the message.
                    Bootstrap.vertx().eventBus().send("change.local.notification", json.put("change.notification.type", EventBusConstants.ChangeNotificationType.ASSIGN_LOG_PARSER).put("object.ip",json.getString("event.source")).put("assigned.log.parsers",routingContext.body().asJsonObject().getJsonArray("params")));

                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s assigned successfully", schema.getString("entity"))).put("id", id));
                } else {
                    send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Item %s not found", schema.getString("entity"))).put("error.code","MD084"));

                }
            } else {
                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        }
        catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Mirrors assign, but marks the message UNASSIGN_LOG_PARSER and carries params as
     * unassigned.log.parsers.
     */
    private void unassign(final RoutingContext routingContext) {
        try {
            JsonObject schema = CommonUtil.getEntitySchema(endpoint);

            if (schema != null) {

                long id = CommonUtil.getLong(routingContext.request().getParam("id"));

                JsonObject json = configStore.getItem(id);

                if (json != null) {
                    Bootstrap.vertx().eventBus().send("change.local.notification", json.put("object.ip",json.getString("event.source")).put("change.notification.type", EventBusConstants.ChangeNotificationType.UNASSIGN_LOG_PARSER).put("unassigned.log.parsers",routingContext.body().asJsonObject().getJsonArray("params")));

                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s unassigned successfully", schema.getString("entity"))).put("id", id));
                } else {
                    // When the item is missing, this branch answers status fail with MD084 under
                    // response-code 200.
                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "fail").put("message", String.format("Item %s not found", schema.getString("entity"))).put("error.code","MD084"));
                }
            } else {
                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        }
        catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }
}
