/*
 * Answers cache queries by reading JSON cache files from the cache-files folder under the current
 * directory, and by reading the trap acknowledgement store. Each public method runs its work
 * through executeBlocking with ordered set to false. It then passes the result, or the failure
 * after logging it, to the caller's handler. Both file readers return column-shaped results, with
 * one JSON array per requested data point. A file that fails to read or parse is deleted.
 */
package com.ixnemex.cache;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.TrapCacheStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class CacheServiceImpl implements CacheService {

    private final Vertx vertx;

    private static final Logger LOGGER = new Logger(CacheServiceImpl.class, "cache", "Cache Service");

    CacheServiceImpl(final Vertx vertx, final Handler<AsyncResult<CacheService>> readyHandler) {

        this.vertx = vertx;

        // Setup has nothing asynchronous to wait on, so the ready handler is told of success at
        // once.
        readyHandler.handle(Future.succeededFuture(this));
    }

    @Override
    public CacheService getCorrelatedMetrics(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler) {

        // The blocking task only starts the build. The promise is completed later from the build's
        // completion handler, not when the lambda returns.
        vertx.executeBlocking((promise) -> buildCorrelatedMetricResult(context, context.getJsonArray("entities"))
          .onComplete((response) -> {
              // An empty result, for example when no cache file exists for any entity, is treated
              // as a failure rather than an empty success.
              if (response.succeeded() && !response.result().isEmpty()) {
                  promise.complete(response.result());
              } else {

                  promise.fail("Invalid data source");
              }

          }), false, (result) -> {
              if (result.succeeded()) {
                  handler.handle(Future.succeededFuture((JsonObject) result.result()));
              } else {
                  LOGGER.error(result.cause());
                  handler.handle(Future.failedFuture(result.cause()));
              }
          });
        return this;
    }

    @Override
    public CacheService getCorrelationWorklogs(final JsonObject context, final Handler<AsyncResult<JsonObject>> handler) {

        vertx.executeBlocking((promise) -> {

            JsonObject result = new JsonObject();

            // Only the part after the last dash of instance is used in the file name. Example:
            // instance "x-y-7", entity.id 3 and policy.id 5 give the file 3-5-7-correlation.map.
            final String[] tokens = context.getString("instance").split("-");

            final File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "cache-files" + GlobalConstants.PATH_SEPARATOR + context.getLong("entity.id") + "-" + context.getLong("policy.id") + "-" + tokens[tokens.length - 1] + "-correlation.map");

            if (file.exists()) {

                JsonArray dataPoints = context.getJsonArray("data.points");

                try {

                    JsonObject correlationWorklog = new JsonObject(Buffer.buffer(CodecUtil.toBytes(Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath()).getBytes()))).getJsonObject("result");

                    // Each data point gets an array holding one value from the worklog's result
                    // object, or an empty string when the worklog lacks that key. A repeated data
                    // point appends again to the same array.
                    for (int index = 0; index < dataPoints.size(); index++) {

                        final String dataPoint = dataPoints.getJsonObject(index).getString("data.point");

                        result.getMap().computeIfAbsent(dataPoint, value -> new JsonArray());

                        if (correlationWorklog.containsKey(dataPoint)) {

                            result.getJsonArray(dataPoint).add(correlationWorklog.getValue(CommonUtil.getString(dataPoint)));
                        } else {
                            result.getJsonArray(dataPoint).add("");
                        }
                    }
                } catch (Exception exception) {

                    // A file that fails is removed so later queries stop reading it, and anything
                    // already added to result is kept.
                    Bootstrap.vertx().fileSystem().deleteBlocking(file.getPath());
                }
            }

            // A missing file or an empty data.points list leaves result empty, which fails the
            // call with "Invalid data source".
            if (!result.isEmpty()) {
                promise.complete(result);
            } else {

                promise.fail("Invalid data source");
            }
        }, false, (result) -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture((JsonObject) result.result()));
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
            }
        });
        return this;
    }

    @Override
    public CacheService getTrapAcks(Handler<AsyncResult<JsonObject>> handler) {

        vertx.executeBlocking(event -> {
            JsonObject result = new JsonObject();
            Map<String, String> items = TrapCacheStore.getStore().getItems();
            result.put("trap.oid", new JsonArray()).put("event.source", new JsonArray()).put("trap.ack.status", new JsonArray());
            items.forEach((key, value) -> {
                // Each key must have the form source-oid. The first token becomes event.source,
                // the second becomes trap.oid, and any later tokens are dropped. Example: key
                // "h-1" with value v adds "h", "1" and v at the same index of the three arrays.
                String[] tokens = key.split("-");
                result.getJsonArray("event.source").add(tokens[0]);
                result.getJsonArray("trap.oid").add(tokens[1]);
                result.getJsonArray("trap.ack.status").add(value);
            });
            // An empty store still succeeds, with three empty arrays.
            event.complete(result);
        }, false, (result) -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture((JsonObject) result.result()));
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
            }
        });
        return this;
    }

    /**
     * Asks the column mapper over the event bus for column metadata. Then, for each entity in
     * items, it reads today's cache file for that entity's object id and the context's
     * mapper.group. Rows from every file are appended in order, so each data point's array ends
     * with one entry per row read. Example: two files of 3 and 4 rows give arrays of 7 entries.
     */
    private Future<JsonObject> buildCorrelatedMetricResult(final JsonObject context, final JsonArray items) {

        Promise<JsonObject> promise = Promise.promise();

        JsonObject result = new JsonObject();

        Bootstrap.vertx().eventBus().<JsonObject>request("event.column.mapper.query", "", (reply) -> {

            if (reply.succeeded()) {
                try {

                    for (int index = 0; index < items.size(); index++) {

                        // The date part uses the local clock, so only today's file, named
                        // objectId-group-yyyy-MM-dd, is looked up.
                        File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "cache-files" + GlobalConstants.PATH_SEPARATOR + ObjectConfigStore.getStore().getObjectId(items.getLong(index)) + "-" + context.getString("mapper.group") + "-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

                        if (file.exists()) {

                            JsonArray dataPoints = context.getJsonArray("data.points");

                            try {

                                JsonArray rows = new JsonObject(Buffer.buffer(CodecUtil.toBytes(Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath()).getBytes()))).getJsonArray("result");

                                for (int j = 0; j < rows.size(); j++) {

                                    JsonObject row = rows.getJsonObject(j);

                                    for (int i = 0; i < dataPoints.size(); i++) {

                                        final String dataPoint = dataPoints.getJsonObject(i).getString("data.point");

                                        result.getMap().computeIfAbsent(dataPoint, value -> new JsonArray());

                                        // A missing value falls back to a default from the mapper
                                        // reply. That default is an empty string for a column
                                        // whose categories include STRING, 0 for any other listed
                                        // column, and an empty string for a column the mapper does
                                        // not list.
                                        if (row.getValue(CommonUtil.getString(dataPoint)) != null) {

                                            result.getJsonArray(dataPoint).add(row.getValue(CommonUtil.getString(dataPoint)));

                                        } else if (reply.result().body().getJsonObject("event-columns") != null &&
                                          reply.result().body().getJsonObject("event-columns").getJsonObject(CommonUtil.getString(dataPoint)) != null) {

                                            JsonArray categories = reply.result().body().getJsonObject("event-columns").getJsonObject(CommonUtil.getString(dataPoint)).getJsonArray("mapper.data.categories");

                                            result.getJsonArray(dataPoint).add(categories.contains(DatastoreConstants.DataCategory.STRING.ordinal()) ? "" : 0);

                                        } else {

                                            result.getJsonArray(dataPoint).add("");
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                // Only this file is deleted, and the loop goes on with the next
                                // entity.
                                Bootstrap.vertx().fileSystem().deleteBlocking(file.getPath());
                            }
                        }
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                } finally {
                    // The promise completes with whatever was gathered even after an error, so
                    // only a failed mapper request fails it.
                    promise.complete(result);
                }
            } else {
                promise.fail(reply.cause());
            }
        });

        return promise.future();
    }
}
