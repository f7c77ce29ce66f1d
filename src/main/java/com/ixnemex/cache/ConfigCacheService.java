/*
 * Declares the event-bus service for device configuration summaries. create builds the local
 * implementation, and createProxy returns a client that sends calls to the given address with the
 * configured cache-service send timeout.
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
public interface ConfigCacheService {
  @GenIgnore
  static void create(Vertx vertx, Handler<AsyncResult<ConfigCacheService>> handler) {

    // The implementation's constructor reports success to the handler itself, so the handler runs
    // before create returns.
    new ConfigCacheServiceImpl(vertx, handler);

  }

  @GenIgnore
  static ConfigCacheService createProxy(Vertx vertx, String address) {

    return new ConfigCacheServiceVertxEBProxy(vertx, address, new DeliveryOptions().setSendTimeout(MotadataConfigUtil.getCacheServiceTimeoutMillis()));
  }

  @Fluent
  ConfigCacheService getDeviceConfigSummary(JsonObject context, Handler<AsyncResult<JsonObject>> handler);

}
