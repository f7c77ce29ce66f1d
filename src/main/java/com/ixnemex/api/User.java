package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public class User extends AbstractAPI {

    private static final Logger LOGGER = new Logger(User.class, "api", "User API");

    public User() {
        super("users", UserConfigStore.getStore(), LOGGER, new CipherUtil());
    }

    // passwords are saved encrypted (the "password" props of the schema)
    @Override
    protected Future<JsonObject> beforeCreate(final RoutingContext routingContext) {

        alterParameters(routingContext, CommonUtil.getEntitySchema(endpoint));

        return super.beforeCreate(routingContext);
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {

        alterParameters(routingContext, CommonUtil.getEntitySchema(endpoint));

        return super.beforeUpdate(routingContext);
    }

    // the tokens of a deleted user are removed and the visualization caches drop its sessions
    @Override
    protected Future<Void> afterDelete(final JsonObject entity, final RoutingContext routingContext) {

        Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_ACCESS_TOKEN.name()).put("id", entity.getLong("id")));

        Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_USER.name()).put("event.context", new JsonObject().put("id", entity.getLong("id"))));

        return super.afterDelete(entity, routingContext);
    }
}
