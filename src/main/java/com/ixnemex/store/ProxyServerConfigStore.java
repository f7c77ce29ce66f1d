/*
 * Config store for "proxy.server" whose successful updates also announce a proxy change on the
 * event bus.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

public class ProxyServerConfigStore extends AbstractConfigStore {

    private final static Logger LOGGER = new Logger(ProxyServerConfigStore.class, "store", "Proxy Server Config Store");

    private final static ProxyServerConfigStore STORE = new ProxyServerConfigStore();

    private ProxyServerConfigStore() {
        super("proxy.server", LOGGER, false);
    }

    public static ProxyServerConfigStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> updateStore() {

        final Promise<Void> promise = Promise.promise();

        // The notification is published only after the parent update succeeds, so every consumer
        // of "change.notification" sees it; on failure the cause is passed on and nothing is
        // published.
        super.updateStore().onComplete(result -> {
            if(result.succeeded()){
                Bootstrap.vertx().eventBus().publish("change.notification",
                        new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.PROXY_SERVER.name()));
                promise.complete();
            }else{
                promise.fail(result.cause());
            }
        });
        return promise.future();
    }
}
