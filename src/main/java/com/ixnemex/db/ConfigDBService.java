package com.ixnemex.db;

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
public interface ConfigDBService {

    @GenIgnore
    static void create(final Vertx vertx, final Handler<AsyncResult<ConfigDBService>> handler) {

        new ConfigDBServiceImpl(vertx, handler);
    }

    @GenIgnore
    static ConfigDBService createProxy(final Vertx vertx, final String address) {

        return new ConfigDBServiceVertxEBProxy(vertx, address, new DeliveryOptions().setSendTimeout(MotadataConfigUtil.getConfigDBServiceTimeoutMillis()));
    }

    @Fluent
    ConfigDBService save(final String collection, final JsonObject document, final String user, final String remoteIP, final Handler<AsyncResult<Long>> handler);

    @Fluent
    ConfigDBService saveAll(final String collection, final JsonArray array, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler);

    @Fluent
    ConfigDBService get(final String collection, final JsonObject filter, final Handler<AsyncResult<JsonArray>> handler);

    @Fluent
    ConfigDBService getById(final String collection, final long id, final Handler<AsyncResult<JsonObject>> handler);

    @Fluent
    ConfigDBService getOneByQuery(final String collection, final JsonObject query, final Handler<AsyncResult<JsonObject>> handler);

    @Fluent
    ConfigDBService getOne(final String collection, final Handler<AsyncResult<JsonObject>> handler);

    @Fluent
    ConfigDBService getAll(final String collection, final Handler<AsyncResult<JsonArray>> handler);

    @Fluent
    ConfigDBService delete(final String collection, final JsonObject filter, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler);

    @Fluent
    ConfigDBService deleteAll(final String collection, final JsonObject filter, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler);

    @Fluent
    ConfigDBService drop(final String collection, final Handler<AsyncResult<Void>> handler);

    @Fluent
    ConfigDBService update(final String collection, final JsonObject filter, final JsonObject document, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler);

    @Fluent
    ConfigDBService upsert(final String collection, final JsonObject filter, final JsonObject document, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler);

    @Fluent
    ConfigDBService updateAll(final String collection, final JsonObject filter, final JsonObject document, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler);

    @Fluent
    ConfigDBService compact();

    void close(final Handler<AsyncResult<Void>> handler);

    void backup(final JsonObject payload, final Handler<AsyncResult<JsonObject>> handler);
}
