package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.LogForwarderConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

// the log forwarders (log/LogForwarder) take each change from the change notification with the item id
public class LogForwarder extends AbstractAPI {

    private static final Logger LOGGER = new Logger(LogForwarder.class, "api", "Log Forwarder API");

    public LogForwarder() {
        super("log-forwarders", LogForwarderConfigStore.getStore(), LOGGER);
    }

    @Override
    protected Future<Void> afterCreate(final JsonObject entity, final RoutingContext routingContext) {

        notify(entity.getLong("id"), EventBusConstants.ChangeNotificationType.ADD_LOG_FORWARDER);

        return super.afterCreate(entity, routingContext);
    }

    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject entity, final RoutingContext routingContext) {

        notify(entity.getLong("id"), EventBusConstants.ChangeNotificationType.UPDATE_LOG_FORWARDER);

        return super.afterUpdate(entity, routingContext);
    }

    @Override
    protected Future<Void> afterDelete(final JsonObject entity, final RoutingContext routingContext) {

        notify(entity.getLong("id"), EventBusConstants.ChangeNotificationType.DELETE_LOG_FORWARDER);

        return super.afterDelete(entity, routingContext);
    }

    private void notify(final long id, final EventBusConstants.ChangeNotificationType type) {

        Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", type.name()).put("id", id));
    }
}
