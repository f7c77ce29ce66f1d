/*
 * Upgrade step for version 8.0.11 that gives every runbook plugin lacking a category one derived
 * from its log collection flag. Each changed plugin is written to the config database and then
 * refreshed in the store, and each write gets a future that is collected in a list. The patch
 * fails only when the store holds no plugins or an exception escapes the loop. Failures of
 * individual writes are logged, and the patch still completes.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;

public class Patch8011 implements Patch {

    private static final Logger LOGGER = new Logger(Patch8011.class, "patch", "Patch 8.0.11");

    private static final String VERSION = "8.0.11";

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public Future<Void> doPatch() {


        final Promise<Void> promise = Promise.promise();

        try {

            final ArrayList<Future<Void>> futures = new ArrayList<>();
            final JsonArray items = RunbookPluginConfigStore.getStore().getItems();

            // A null or empty store fails the patch instead of completing it with nothing to do.
            if (items != null && !items.isEmpty()) {
                for (int i = 0; i < items.size(); i++) {
                    final JsonObject item = items.getJsonObject(i);
                    boolean isChanged = false;
                    // plugins without a category get one derived from their log collection flag
                    if (!item.containsKey("runbook.plugin.category") || item.getString("runbook.plugin.category").isEmpty()) {
                        // Example: runbook.plugin.log.collection "YES" with no category yields
                        // LOG_COLLECTION; a missing flag or any other value yields OTHER.
                        var runbookPluginCategory = item.containsKey("runbook.plugin.log.collection") &&
                                item.getString("runbook.plugin.log.collection").equalsIgnoreCase("yes")
                                ? Runbook.RunbookCategory.LOG_COLLECTION : Runbook.RunbookCategory.OTHER;
                        item.put("runbook.plugin.category", runbookPluginCategory.getName());
                        isChanged = true;
                    }
                    if (isChanged) {
                        // The future is added before the update starts, so the join below waits
                        // for this write even though its callback runs later.
                        final var future = Promise.<Void>promise();
                        futures.add(future.future());
                        Bootstrap.configDBService().update("runbook.plugin", new JsonObject().put("field", "id").put("value", item.getLong("id")), item,
                                "admin", "system", result -> {
                                    if (result.succeeded()) {
                                        // Refreshes the store entry for this id, and only after
                                        // the database write has succeeded.
                                        RunbookPluginConfigStore.getStore().updateItem(item.getLong("id")).onComplete(asyncResult -> {
                                            if (asyncResult.succeeded()) {
                                                LOGGER.info(String.format("Successfully updated runbook plugin object %s", item.getString("runbook.plugin.name")));
                                                future.complete();
                                            } else {
                                                LOGGER.warn(String.format("Unable to update runbook plugin config store item %s with reason %s", item.encode(), asyncResult.cause().getMessage()));
                                                future.fail(asyncResult.cause().getMessage());
                                            }
                                        });
                                    } else {
                                        LOGGER.warn(String.format("Unable to update runbook plugin config store item %s with reason %s", item.encode(), result.cause().getMessage()));
                                        future.fail(result.cause().getMessage());
                                    }
                                });
                    }
                }

                // join waits until every future has finished, successfully or not, and the patch
                // then completes either way. When no plugin changed, the list is empty and
                // completion is immediate.
                Future.join(futures).onComplete(handler -> promise.complete());
            } else {

                LOGGER.warn("Runbook plugin item not found");

                promise.fail("Runbook plugin item not found");
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }
}
