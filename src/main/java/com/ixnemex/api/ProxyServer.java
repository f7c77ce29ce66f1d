package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.ProxyServerConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

// the proxy service (util/ProxyServiceUtil) rebuilds its proxy client from the reloaded store, or drops it once the proxy server is deleted
public class ProxyServer extends AbstractAPI {

    private static final Logger LOGGER = new Logger(ProxyServer.class, "api", "Proxy Server API");

    public ProxyServer() {
        super("proxy-server", ProxyServerConfigStore.getStore(), LOGGER);
    }

    @Override
    protected Future<Void> afterCreate(final JsonObject entity, final RoutingContext routingContext) {

        ProxyServerConfigStore.getStore().updateStore();

        return super.afterCreate(entity, routingContext);
    }

    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject entity, final RoutingContext routingContext) {

        ProxyServerConfigStore.getStore().updateStore();

        return super.afterUpdate(entity, routingContext);
    }

    @Override
    protected Future<Void> afterDelete(final JsonObject entity, final RoutingContext routingContext) {

        Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.DISABLE_PROXY_SERVER.name()));

        return super.afterDelete(entity, routingContext);
    }
}
