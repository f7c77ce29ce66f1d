/*
 * Brings stored configuration up to version 8.0.9 by lower-casing tag values on object and metric
 * records. toLowerCase scans the object store and metric store items, rewrites their tag arrays in
 * place, and for each changed record starts a database update followed by a store refresh by id,
 * adding one future per record to a shared list. doPatch waits on that whole list, then
 * reinitializes the tag cache store so it is rebuilt from the lowercased tags. Any failed record
 * update fails the patch and skips the cache rebuild.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.TagCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;

public class Patch809 implements Patch {

    private static final Logger LOGGER = new Logger(Patch809.class, "patch", "Patch 8.0.9");

    private static final String VERSION = "8.0.9";

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public Future<Void> doPatch() {

        final Promise<Void> promise = Promise.promise();

        try {
            // Filled synchronously by toLowerCase before join is called; each entry completes
            // later, when its record's update and refresh finish.
            final ArrayList<Future<Void>> futures = new ArrayList<>();

            toLowerCase(futures);

            // Future.join waits for every future to finish and fails if any failed. With no
            // changed records the list is empty and join succeeds at once, so the cache is still
            // rebuilt.
            Future.join(futures)
                    .onComplete(result -> {
                        if (result.succeeded()) {
                            // The patch promise completes whatever initStore's outcome, so a
                            // failed cache rebuild does not fail the patch.
                            TagCacheStore.getStore().initStore()
                                    .onComplete(asyncResult -> promise.complete());
                        } else {
                            promise.fail(result.cause());
                        }
                    });

        } catch (final Exception exception) {
            // Catches exceptions thrown while scanning items. Updates already started keep
            // running, but their futures are no longer awaited.
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }

    /**
     * Adds one future per rewritten record to futures; each future fails with the cause's message
     * only, so stack traces are lost.
     */
    private void toLowerCase(final ArrayList<Future<Void>> futures) {
        JsonArray items = ObjectConfigStore.getStore().getItems();

        // A null or empty store adds no futures.
        if (items != null && !items.isEmpty()) {
            for (int index = 0; index < items.size(); index++) {
                final JsonObject item = items.getJsonObject(index);

                boolean valid = false;

                // Only present, non-empty arrays are rewritten, e.g. ["Prod","DB"] becomes
                // ["prod","db"] in a new array with the same order.
                if (item.containsKey("object.user.tags") && item.getJsonArray("object.user.tags") != null && !item.getJsonArray("object.user.tags").isEmpty()) {
                    item.put("object.user.tags", item.getJsonArray("object.user.tags").stream().map(tag -> CommonUtil.getString(tag).toLowerCase()).collect(JsonArray::new, JsonArray::add, JsonArray::add));

                    valid = true;
                }

                if (item.containsKey("object.system.tags") && item.getJsonArray("object.system.tags") != null && !item.getJsonArray("object.system.tags").isEmpty()) {
                    item.put("object.system.tags", item.getJsonArray("object.system.tags").stream().map(tag -> CommonUtil.getString(tag).toLowerCase()).collect(JsonArray::new, JsonArray::add, JsonArray::add));

                    valid = true;
                }

                // Set if either tag array changed, so an object with both arrays rewritten still
                // gets a single database write.
                if (valid) {
                    final Promise<Void> future = Promise.promise();

                    futures.add(future.future());

                    // Writes the whole mutated item, matched on its id. The store refresh runs
                    // only after the database write succeeds, so the store reloads the persisted
                    // record.
                    Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", item.getLong("id")), item, "admin", "127.0.0.1", result -> {
                        if (result.succeeded()) {
                            ObjectConfigStore.getStore().updateItem(item.getLong("id"))
                                    .onComplete(asyncResult -> {
                                        if (asyncResult.succeeded()) {
                                            LOGGER.info(String.format("Successfully updated object %s", item.getString("object.name", "")));
                                            future.complete();
                                        } else {
                                            LOGGER.warn(String.format("Unable to update object store item %s with reason %s", item.encode(), asyncResult.cause().getMessage()));

                                            future.fail(asyncResult.cause().getMessage());
                                        }
                                    });

                        } else {
                            LOGGER.warn(String.format("Unable to update object config store item %s with reason %s", item.encode(), result.cause().getMessage()));

                            future.fail(result.cause().getMessage());
                        }
                    });
                }
            }
        }

        // Reuses items for the metric store; the object pass above has already queued all its
        // updates.
        items = MetricConfigStore.getStore().getItems();

        if (items != null && !items.isEmpty()) {
            for (int index = 0; index < items.size(); index++) {
                final JsonObject item = items.getJsonObject(index);

                boolean valid = false;

                // Tags for metrics sit inside each entry of the context's objects array, not on
                // the metric itself.
                JsonObject jsonObject  = item.getJsonObject("metric.context");

                if (jsonObject.containsKey("objects")) {
                    final JsonArray objects = jsonObject.getJsonArray("objects");

                    if (objects != null && !objects.isEmpty()) {
                        for (int i = 0; i < objects.size(); i++) {
                            JsonObject object = objects.getJsonObject(i);

                            // Checks only that the key exists, so an entry holding an empty array
                            // is still rewritten and marks the metric as changed.
                            if (object.containsKey("instance.user.tag")) {
                                object.put("instance.user.tag", object.getJsonArray("instance.user.tag").stream().map(tag -> CommonUtil.getString(tag).toLowerCase()).collect(JsonArray::new, JsonArray::add, JsonArray::add));

                                valid = true;
                            }
                        }
                    }
                }

                // One update per metric, however many of its context objects were rewritten.
                if (valid) {
                    final Promise<Void> future = Promise.promise();

                    futures.add(future.future());

                    // Same write-then-refresh order as the object path, against the metric table
                    // and MetricConfigStore.
                    Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", item.getLong("id")), item, "admin", "127.0.0.1", result -> {
                        if (result.succeeded()) {
                            MetricConfigStore.getStore().updateItem(item.getLong("id"))
                                    .onComplete(asyncResult -> {
                                        if (asyncResult.succeeded()) {
                                            LOGGER.info(String.format("Successfully updated config metric %s", item.getString("metric.name", "")));

                                            future.complete();
                                        } else {
                                            LOGGER.warn(String.format("Unable to update metric config store item %s with reason %s", item.encode(), asyncResult.cause().getMessage()));

                                            future.fail(asyncResult.cause().getMessage());
                                        }
                                    });
                        } else {
                            LOGGER.warn(String.format("Unable to update metric config store item %s with reason %s", item.encode(), result.cause().getMessage()));

                            future.fail(result.cause().getMessage());
                        }
                    });
                }
            }
        }
    }
}
