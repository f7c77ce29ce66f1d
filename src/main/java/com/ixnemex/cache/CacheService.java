/*
 * Declares an event-bus service that answers correlation and trap-acknowledgement queries as JSON.
 * create builds the implementation and passes it to the ready handler. createProxy returns a
 * client that sends calls to an address with a configured send timeout.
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
public interface CacheService {

  @GenIgnore 
  static void create(final Vertx vertx,final Handler<AsyncResult<CacheService>> readyHandler) {

    new CacheServiceImpl(vertx,readyHandler);
  }

  @GenIgnore 
  static CacheService createProxy(final Vertx vertx,final String address) {

    return new CacheServiceVertxEBProxy(vertx, address, new DeliveryOptions().setSendTimeout(MotadataConfigUtil.getCacheServiceTimeoutMillis()));
  }

  @Fluent 
  CacheService getCorrelatedMetrics(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler);

  @Fluent 
  CacheService getCorrelationWorklogs(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler);

  /**
   * Takes no context, because the result covers every stored trap acknowledgement.
   */
  @Fluent 
  CacheService getTrapAcks(final Handler<AsyncResult<JsonObject>> handler);
}
