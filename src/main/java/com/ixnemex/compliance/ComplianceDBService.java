/*
 * Declares the compliance database operations as a Vert.x event-bus service: @ProxyGen has codegen
 * build the proxy and handler classes, so callers send requests over the bus. Each operation
 * reports its outcome through an AsyncResult handler, and the @Fluent ones return the service so
 * calls can chain.
 */
package com.ixnemex.compliance;

import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.codegen.annotations.Fluent;
import io.vertx.codegen.annotations.GenIgnore;
import io.vertx.codegen.annotations.ProxyGen;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

@ProxyGen
public interface ComplianceDBService {

    @Fluent
    ComplianceDBService save(String table, JsonObject data, String user, String remoteIP, Handler<AsyncResult<Long>> resultHandler);

    @Fluent
    ComplianceDBService execute(String query, String user, String remoteIP, String conditionValue, Handler<AsyncResult<Long>> resultHandler);

    @Fluent
    ComplianceDBService saveAll(String table, JsonArray dataList, String user, String remoteIP, Handler<AsyncResult<Long>> resultHandler);

    @Fluent
    ComplianceDBService get(String query, JsonObject condition, Handler<AsyncResult<JsonObject>> resultHandler);

    @Fluent
    ComplianceDBService delete(String table, JsonObject condition, String user, String remoteIP, Handler<AsyncResult<JsonArray>> resultHandler);

    void close(Handler<AsyncResult<Void>> handler);

    @GenIgnore
    static void execute(Vertx vertx, Handler<AsyncResult<ComplianceDBService>> handler) {
        new ComplianceDBServiceImpl(vertx, handler);
    }

    @GenIgnore
    static ComplianceDBService createProxy(Vertx vertx, String address) {
        // The send timeout comes from the config DB service timeout setting, so a call with no
        // reply in that time fails through its handler.
        return new ComplianceDBServiceVertxEBProxy(vertx, address, new DeliveryOptions().setSendTimeout(MotadataConfigUtil.getConfigDBServiceTimeoutMillis()));
    }
}
