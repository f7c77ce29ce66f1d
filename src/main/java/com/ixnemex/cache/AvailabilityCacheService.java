/*
 * Declares an event-bus service for availability queries. Each operation takes a JSON context and
 * answers with a JSON result through its handler, and it returns the service itself so calls can
 * be chained. create builds the implementation and passes it to the ready handler, while
 * createProxy returns a client that sends each call to the given address.
 */
package com.ixnemex.cache;

import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.codegen.annotations.Fluent;
import io.vertx.codegen.annotations.GenIgnore;
import io.vertx.codegen.annotations.ProxyGen;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

@ProxyGen
public interface AvailabilityCacheService {
    @GenIgnore
    static void create(final Vertx vertx, final Handler<AsyncResult<AvailabilityCacheService>> readyHandler) {

        new AvailabilityCacheServiceImpl(vertx, readyHandler);
    }

    @GenIgnore
    static AvailabilityCacheService createProxy(final Vertx vertx, final String address) {

        // The send timeout comes from configuration, so a call that gets no reply within that many
        // milliseconds fails on the caller's side.
        return new AvailabilityCacheServiceVertxEBProxy(vertx, address, new DeliveryOptions().setSendTimeout(MotadataConfigUtil.getCacheServiceTimeoutMillis()));
    }

    @Fluent
    AvailabilityCacheService getAvailabilityByStatus(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler);
    @Fluent
    AvailabilityCacheService getAvailabilityHeatmap(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler);

    @Fluent
    AvailabilityCacheService getActiveStatus(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler);
    @Fluent
    AvailabilityCacheService getApplicationStatus(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler);
    @Fluent
    AvailabilityCacheService getDrillDownResult(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler);
}
