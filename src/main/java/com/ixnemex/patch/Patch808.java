/*
 * Copies firmware upgrade fields of each configuration item into the newer upgrade field names and
 * sets the version in the CONFIG section of the default data retention policy. Every configuration
 * write and the policy write add a future to one list. Future.join then waits for all of them, and
 * the patch fails if any failed.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.DataRetentionPolicyConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class Patch808 implements Patch {
    private final static Logger LOGGER = new Logger(Patch808.class, "patch", "Patch 8.0.8");
    private final static String VERSION = "8.0.8";

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public Future<Void> doPatch() {
        Promise<Void> promise = Promise.promise();

        try {

            final List<Future<Void>> futures = new ArrayList<>();

            // Every configuration item is checked; only those holding an old field are written
            // back.
            JsonArray configurations = ConfigurationConfigStore.getStore().getItems();

            for (int index = 0; index < configurations.size(); index++) {
                final JsonObject config = configurations.getJsonObject(index);

                boolean oldConfigEntryExists = false;

                // The old values are copied, not moved: the firmware-named keys stay in the item
                // alongside the new ones.
                if (config.containsKey("config.last.firmware.upgrade.status")) {

                    config.put("config.last.upgrade.status", config.getString("config.last.firmware.upgrade.status"));

                    oldConfigEntryExists = true;
                }

                if (config.containsKey("config.last.firmware.upgrade.time")) {

                    config.put("config.last.upgrade.time", config.getLong("config.last.firmware.upgrade.time"));

                    oldConfigEntryExists = true;
                }

                // Items without either old key cause no write and add no future.
                if (oldConfigEntryExists) {
                    final Promise<Void> handler = Promise.promise();

                    futures.add(handler.future());
                    // The whole item is written under its id, then the store entry is refreshed;
                    // the future follows the refresh result.
                    Bootstrap.configDBService().update("configuration", new JsonObject().put("field", "id").put("value", config.getLong("id")), config, "admin", "system", promiseHandler -> {
                        if (promiseHandler.succeeded()) {
                            ConfigurationConfigStore.getStore().updateItem(config.getLong("id")).onComplete(result -> {
                                if (result.succeeded()) {
                                    LOGGER.info(String.format("Successfully updated config object %s", config.getInteger("config.object")));

                                    handler.complete();
                                } else {
                                    LOGGER.warn(String.format("Unable to update configuration config store item %s with reason %s", config.encode(), result.cause().getMessage()));

                                    handler.fail(result.cause().getMessage());
                                }
                            });
                        } else {
                            LOGGER.warn(String.format("Unable to update configuration config store item %s with reason %s", config.encode(), promiseHandler.cause().getMessage()));

                            handler.fail(promiseHandler.cause().getMessage());
                        }
                    });
                }
            }

            // Added before the lookup, so a missing policy fails the patch through the join after
            // the configuration updates settle.
            final Promise<Void> asyncFuture = Promise.promise();

            futures.add(asyncFuture.future());

            final JsonObject item = DataRetentionPolicyConfigStore.getStore().getItem(GlobalConstants.DEFAULT_ID);

            if (item != null) {
                // Throws if the policy has no context or no CONFIG section; the outer catch then
                // fails the patch while any configuration writes already started keep running.
                item.getJsonObject("data.retention.policy.context").getJsonObject("CONFIG").put("version", 15);
                Bootstrap.configDBService().update("data.retention.policy", new JsonObject().put("field", "id").put("value", GlobalConstants.DEFAULT_ID), item, "admin", "127.0.0.1", result -> {
                    if (result.succeeded()) {
                        // Completes after the refresh whatever its outcome, so only the database
                        // write decides this future.
                        DataRetentionPolicyConfigStore.getStore().updateItem(GlobalConstants.DEFAULT_ID).onComplete(v -> {
                            LOGGER.info("Data retention value changed for Config");
                            asyncFuture.complete();
                        });
                    } else {
                        LOGGER.warn(String.format("Failed to update Data retention with reason : %s", result.cause().getMessage()));
                        asyncFuture.fail(result.cause());
                    }

                });
            } else {
                LOGGER.warn("Data retention item not found");
                asyncFuture.fail("Data retention item not found");
            }

            // join waits for every configuration update and the policy update, then fails if any
            // one of them failed.
            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {
                    promise.complete();
                } else {
                    promise.fail(result.cause());
                }
            });

        } catch (Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }


}
