/*
 * Builds the entity to save on update by merging the request body over the stored system service
 * item, so fields absent from the request keep their stored values.
 */
package com.ixnemex.api;

import com.ixnemex.store.SystemServiceConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public class SystemService extends AbstractAPI {
    public static final String SYSTEM_SERVICE_OS = "system.service.os";
    public static final String SYSTEM_SERVICE_APP_TYPE = "system.service.app.type";
    public static final String SYSTEM_SERVICE = "system.service";

    public SystemService() {
        super("system-services", SystemServiceConfigStore.getStore(), new Logger(SystemService.class, "api", "System Service API"));
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {
        final Promise<JsonObject> promise = Promise.promise();

        // The stored item, looked up by the id path parameter, is the merge base.
        final JsonObject context = SystemServiceConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

        // an app type missing from the request is dropped from the stored item
        if (!routingContext.body().asJsonObject().containsKey(SYSTEM_SERVICE_APP_TYPE)) {
            context.put("garbage.fields", new JsonArray().add(SYSTEM_SERVICE_APP_TYPE));
        }

        // Request values replace stored ones key by key, and the garbage.fields marker set above
        // travels with the merged result to the save.
        context.mergeIn(routingContext.body().asJsonObject());

        promise.complete(context);

        return promise.future();
    }
}
