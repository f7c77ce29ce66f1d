/*
 * Serves the REST endpoints for remote event processor records and adds start, stop and restart
 * actions to the inherited create, read, update and delete handling. Read responses merge each
 * configuration record with its runtime cache entry and derive a yes/no disabled flag from the
 * cached state duration. Each action passes through validateAction, which rejects unknown or busy
 * processors. It then reaches publishEvent, which marks the processor busy in the cache, notifies
 * the UI and queues the event for dispatch over the event bus. Deletion rewrites the request body
 * in beforeDelete so afterDelete can still read the processor UUID after the record is gone.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.RemoteEventProcessorCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class RemoteEventProcessor extends AbstractAPI {

    /**
     * JSON keys shared with other code. The UUID key also identifies the target processor in every
     * published action event, and publishEvent requires it.
     */
    public static final String REMOTE_EVENT_PROCESSOR_UUID = "remote.event.processor.uuid";
    public static final String REMOTE_EVENT_PROCESSOR_HOST = "remote.event.processor.host";
    public static final String REMOTE_EVENT_PROCESSOR_IP = "remote.event.processor.ip";
    public static final String REMOTE_EVENT_PROCESSOR_TYPE = "remote.event.processor.type";
    public static final String REMOTE_EVENT_PROCESSOR_VERSION = "remote.event.processor.version";
    public static final String REMOTE_EVENT_PROCESSOR_INSTALLATION_MODE = "remote.event.processor.installation.mode";
    private static final Logger LOGGER = new Logger(RemoteEventProcessor.class, "api", "Remote Event Processor API");

    public RemoteEventProcessor() {
        super("remote-event-processors", RemoteEventProcessorConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {
        try {
            super.init(router);
            router.get("/" + endpoint).handler(this::getAll);
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);

            router.post("/" + endpoint + "/:id/start").handler(this::validateAction).handler(this::start);

            router.post("/" + endpoint + "/:id/stop").handler(this::validateAction).handler(this::stop);

            router.post("/" + endpoint + "/:id/restart").handler(this::validateAction).handler(this::restart);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {
        final var future = Promise.<JsonObject>promise();
        final var parameters = routingContext.body().asJsonObject();
        parameters.remove(REMOTE_EVENT_PROCESSOR_UUID);
        future.complete(parameters);
        return future.future();
    }

    @Override
    protected Future<Void> afterGet(final JsonObject entity, final RoutingContext routingContext) {
        try {
            send(routingContext, (new JsonObject().put("response-code", 200).put("status", "succeed").put("result", enrich(entity))));
        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
        return Future.succeededFuture();
    }

    @Override
    protected Future<Void> afterGetAll(final JsonArray entities, final RoutingContext routingContext) {
        try {
            final var items = new JsonArray();
            for (var index = 0; index < entities.size(); index++) {

                items.add(enrich(entities.getJsonObject(index)));
            }
            send(routingContext, (new JsonObject().put("status", "succeed").put("response-code", 200).put("result", items)));
        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
        return Future.succeededFuture();
    }

    /**
     * Builds a new object from the configuration record and then the cache entry for the same id,
     * so cache values win on shared keys. The raw duration is replaced by its form from
     * DateTimeUtil.convertTime. The disabled flag is always recomputed here and overrides any
     * cached value: a state duration of 0 gives no, and any positive value, such as 5, gives yes.
     */
    private JsonObject enrich(final JsonObject entity) {
        final var item = new JsonObject().mergeIn(entity).mergeIn(RemoteEventProcessorCacheStore.getStore().getItem(entity.getLong("id")));
        if (item.containsKey("duration")) {
            item.put("duration", DateTimeUtil.convertTime(item.getLong("duration")));
        }
        item.put("disabled", RemoteEventProcessorCacheStore.getStore().getStateDuration(entity.getLong("id")) > 0L ? "yes" : "no");
        return item;
    }

    @Override
    protected Future<JsonObject> beforeDelete(final RoutingContext routingContext) {
        final var item = configStore.getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
        routingContext.setBody(Buffer.buffer(new JsonObject().put("id", item.getLong("id")).put(REMOTE_EVENT_PROCESSOR_UUID, item.getString(REMOTE_EVENT_PROCESSOR_UUID)).toString()));
        return super.beforeDelete(routingContext);
    }

    @Override
    protected Future<Void> afterDelete(final JsonObject entity, final RoutingContext routingContext) {
        final var remoteEventProcessorType = RemoteEventProcessorConfigStore.getStore().getItem(entity.getLong("id")) != null ? RemoteEventProcessorConfigStore.getStore().getItem(entity.getLong("id")).getString(REMOTE_EVENT_PROCESSOR_TYPE) : GlobalConstants.BootstrapType.COLLECTOR;
        // The artifact type is APP when the deleted UUID equals this instance's registration id,
        // compared case-insensitively, and COLLECTOR otherwise.
        Bootstrap.vertx().eventBus().send("change.local.notification"
                , routingContext.body().asJsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_ARTIFACT.name()).put("id", entity.getLong("id"))
                        .put("artifact.type", routingContext.body().asJsonObject().getString(REMOTE_EVENT_PROCESSOR_UUID).equalsIgnoreCase(Bootstrap.getRegistrationId()) ? GlobalConstants.BootstrapType.APP.name() : GlobalConstants.BootstrapType.COLLECTOR.name()));
        // publish reaches every consumer of the address, while the send calls in this class each
        // deliver to a single consumer.
        Bootstrap.vertx().eventBus().publish("change.notification",
                new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_REMOTE_POLLER.name()).put("id", entity.getLong("id")));
        RemoteEventProcessorCacheStore.getStore().deleteItem(entity.getLong("id"));

        publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "remote.event.processor.delete").put("id", entity.getLong("id"))
                .put("session-id", routingContext.user().principal().getString("session-id")).put("user.name", routingContext.user().principal().getString("user.name"))
                .put(REMOTE_EVENT_PROCESSOR_UUID, routingContext.body().asJsonObject().getString(REMOTE_EVENT_PROCESSOR_UUID)).put("system.bootstrap.type", remoteEventProcessorType));
        return super.afterDelete(entity, routingContext);
    }


    /**
     * Looks up the configuration record for the path id. When it exists and is not empty, this
     * publishes a start event carrying disabled=yes, so publishEvent marks the processor busy.
     * This check uses the configuration store, while validateAction checked the cache store, so
     * the id must be present in both. The 200 reply confirms only that the request was queued, not
     * that the processor started; a missing or empty record yields 400 with code MD084.
     */
    private void start(final RoutingContext routingContext) {
        try {
            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));

            final var item = RemoteEventProcessorConfigStore.getStore().getItem(id);
            if (item != null && !item.isEmpty()) {
                LOGGER.debug(String.format("starting remote event processor %s", id));

                publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "remote.event.processor.start").put("id", id)
                        .put("user.name", routingContext.user().principal().getString("user.name")).put(RemoteEventProcessor.REMOTE_EVENT_PROCESSOR_UUID, item.getString(RemoteEventProcessor.REMOTE_EVENT_PROCESSOR_UUID))
                        .put("session-id", routingContext.user().principal().getString("session-id")).put("disabled", "yes").put("system.bootstrap.type", item.getString(REMOTE_EVENT_PROCESSOR_TYPE)));

                send(routingContext, (new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", String.format("Request initiated to start %s", APIConstants.Entity.REMOTE_EVENT_PROCESSOR.getName()))));

            } else {
                LOGGER.debug(String.format("No Remote Event Processor found with id: %s", CommonUtil.getString(id)));

                send(routingContext, (new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id"))
                        .put("message", String.format("No Remote Event Processor found with id: %s", CommonUtil.getString(id)))));

            }
        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Follows the same flow as start with the stop event type, including disabled=yes and the 400
     * MD084 reply for an unknown id.
     */
    private void stop(final RoutingContext routingContext) {
        try {
            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
            final var item = RemoteEventProcessorConfigStore.getStore().getItem(id);
            if (item != null && !item.isEmpty()) {
                LOGGER.debug(String.format("stopping remote event processor %s", id));

                publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "remote.event.processor.stop").put("id", id)
                        .put("session-id", routingContext.user().principal().getString("session-id")).put("disabled", "yes")
                        .put("user.name", routingContext.user().principal().getString("user.name")).put(RemoteEventProcessor.REMOTE_EVENT_PROCESSOR_UUID, item.getString(RemoteEventProcessor.REMOTE_EVENT_PROCESSOR_UUID))
                        .put("system.bootstrap.type", item.getString(REMOTE_EVENT_PROCESSOR_TYPE)));

                send(routingContext, (new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", String.format("Request initiated to stop %s", APIConstants.Entity.REMOTE_EVENT_PROCESSOR.getName()))));

            } else {
                LOGGER.debug(String.format("No Remote Event Processor found with id: %s", CommonUtil.getString(id)));
                send(routingContext, (new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id"))
                        .put("message", String.format("No Remote Event Processor found with id: %s", CommonUtil.getString(id)))));

            }

        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Follows the same flow as start with the restart event type, including disabled=yes and the
     * 400 MD084 reply for an unknown id.
     */
    private void restart(final RoutingContext routingContext) {
        try {
            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
            final var item = RemoteEventProcessorConfigStore.getStore().getItem(id);
            if (item != null && !item.isEmpty()) {
                LOGGER.debug(String.format("restarting remote event processor %s", id));

                publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "remote.event.processor.restart").put("id", id)
                        .put("session-id", routingContext.user().principal().getString("session-id")).put("disabled", "yes")
                        .put("user.name", routingContext.user().principal().getString("user.name")).put(RemoteEventProcessor.REMOTE_EVENT_PROCESSOR_UUID, item.getString(RemoteEventProcessor.REMOTE_EVENT_PROCESSOR_UUID))
                        .put("system.bootstrap.type", item.getString(REMOTE_EVENT_PROCESSOR_TYPE)));

                send(routingContext, (new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", String.format("Request initiated to restart %s", APIConstants.Entity.REMOTE_EVENT_PROCESSOR.getName()))));

            } else {
                LOGGER.debug(String.format("No Remote Event Processor found with id: %s", CommonUtil.getString(id)));

                send(routingContext, (new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id"))
                        .put("message", String.format("No Remote Event Processor found with id: %s", CommonUtil.getString(id)))));

            }
        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }

    }

    /**
     * Dispatches an action event only when it is non-empty and carries both an event type and a
     * processor UUID; otherwise it only logs a warning. A fresh event id is attached first, so the
     * audit context and the dispatched event share it.
     */
    private void publishEvent(final JsonObject event) {
        if (!event.isEmpty() && CommonUtil.isNotNullOrEmpty(event.getString("event.type")) && CommonUtil.isNotNullOrEmpty(event.getString(REMOTE_EVENT_PROCESSOR_UUID))) {
            event.put("event.id", CommonUtil.newEventId());
            // mark the processor busy and notify the UI before dispatching the action
            if (CommonUtil.isNotNullOrEmpty(event.getString("disabled"))) {
                // The disabled value goes to the cache, and the same value is pushed to the UI
                // notification address so clients can show the busy state.
                RemoteEventProcessorCacheStore.getStore().updateDuration(event.getLong("id"), event.getString("disabled"));
                EventBusConstants.publish("ui.notification.remote.processor", new JsonObject().put("event.type", "remote.event.processor.action").put("id", event.getLong("id")).put(REMOTE_EVENT_PROCESSOR_UUID, event.getString(REMOTE_EVENT_PROCESSOR_UUID)).put("disabled", event.getString("disabled")));
            }
            // user.name is removed from the event and moved to the top level of the context sent
            // to event.add, so the event dispatched below no longer carries it.
            final var context = new JsonObject().put("event.context", event).put("event.id", event.getLong("event.id")).put("user.name", event.remove("user.name")).put("event.type", event.getString("event.type"));
            // ui.event.uuid is copied only when the caller set it; none of the callers in this
            // class set it.
            if (event.getString("ui.event.uuid") != null) {
                context.put("ui.event.uuid", event.getString("ui.event.uuid"));
            }
            Bootstrap.vertx().eventBus().send("event.add", context);
            // Routing depends on the exact topic string, with its trailing space and with case
            // ignored. The agent topic goes to the publication address and the manager topic goes
            // to its own publication address. Any other topic is recorded through event.add but
            // not dispatched.
            if ("agent ".equalsIgnoreCase(event.getString("event.topic"))) {
                Bootstrap.vertx().eventBus().send("publication", event);
            } else if ("motadata.manager ".equalsIgnoreCase(event.getString("event.topic"))) {
                Bootstrap.vertx().eventBus().send("publication.motadata.manager", event);
            }
        } else {
            LOGGER.warn(String.format("failed to send event %s", event));
        }
    }

    /**
     * Runs before each action handler. It answers 400 MD084 when the cache has no entry for the
     * id, and 400 MD123 while the cached disabled flag is yes. Only otherwise does it pass control
     * to the action handler.
     */
    private void validateAction(final RoutingContext routingContext) {
        final var item  = RemoteEventProcessorCacheStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
        if (item == null) {
            send(routingContext, (new JsonObject().put("error.code", "MD084").put("status", "fail").put("response-code", 400).put("message", String.format("Item %s not found", APIConstants.Entity.REMOTE_EVENT_PROCESSOR.getName()))));
        } else if (item.containsKey("disabled") && item.getString("disabled").equalsIgnoreCase("yes")) {
            // a previous action is still in progress
            send(routingContext, (new JsonObject().put("id", CommonUtil.getLong(routingContext.request().getParam("id"))).put("error.code", "MD123").put("status", "fail").put("response-code", 400).put("message",
                    String.format("Remote Event Processor %s is busy. Please wait a few minutes and try again.", item.getString(REMOTE_EVENT_PROCESSOR_UUID)))));
        } else {
            routingContext.next();

        }
    }
}
