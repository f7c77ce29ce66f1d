/*
 * Declares the event-bus service for policy data. create builds PolicyCacheServiceImpl, and
 * createProxy returns a client that sends to the given address with the configured cache-service
 * send timeout. Each call takes a JsonObject context, answers its handler with a JsonObject and
 * returns the service for chaining.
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
public interface PolicyCacheService {

  /**
   * GenIgnore keeps the static factories out of the generated proxy.
   */
  @GenIgnore
  static void create(Vertx vertx, Handler<AsyncResult<PolicyCacheService>> handler) {

    new PolicyCacheServiceImpl(vertx, handler);

  }

  @GenIgnore
  static PolicyCacheService createProxy(Vertx vertx, String address) {

    return new PolicyCacheServiceVertxEBProxy(vertx, address, new DeliveryOptions().setSendTimeout(MotadataConfigUtil.getCacheServiceTimeoutMillis()));
  }

  @Fluent
  PolicyCacheService getPolicyHeatmap(JsonObject context, Handler<AsyncResult<JsonObject>> handler);

  @Fluent
  PolicyCacheService getActivePolicies(JsonObject context, Handler<AsyncResult<JsonObject>> handler);

  @Fluent
  PolicyCacheService getPoliciesByGroup(JsonObject context, Handler<AsyncResult<JsonObject>> handler);

  @Fluent
  PolicyCacheService getPolicyLastTriggeredTicks(JsonObject context, Handler<AsyncResult<JsonObject>> handler);

}
