/*
 * Upgrade step for version 8.0.10 that sets the raw retention value of the FLOW entry in the
 * default data retention policy to 2. It edits the item taken from the store, writes it to the
 * config database, and then refreshes the store's copy. The returned future completes only after
 * that refresh has finished.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.DataRetentionPolicyConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

public class Patch8010 implements Patch {

    private static final Logger LOGGER = new Logger(Patch8010.class, "patch", "Patch 8.0.10");

    private static final String VERSION = "8.0.10";

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public Future<Void> doPatch() {

        final Promise<Void> promise = Promise.promise();

        try {

            final JsonObject item = DataRetentionPolicyConfigStore.getStore().getItem(GlobalConstants.DEFAULT_ID);

            if(item != null ){

                // Throws if the policy context or its FLOW entry is absent, and the catch turns
                // that into a failed future.
                item.getJsonObject("data.retention.policy.context").getJsonObject("FLOW").put("raw" , 2);

                Bootstrap.configDBService().update("data.retention.policy", new JsonObject().put("field", "id").put("value", GlobalConstants.DEFAULT_ID),
                        item, "admin" , "127.0.0.1",result -> {

                    if (result.succeeded()) {

                        // The refresh result is not checked, so the patch succeeds once the
                        // database write succeeds, whatever the refresh outcome.
                        DataRetentionPolicyConfigStore.getStore().updateItem(GlobalConstants.DEFAULT_ID).onComplete(handler ->{

                            LOGGER.info("Data retention value changed for flow");

                            promise.complete();
                        });

                    }else{

                        LOGGER.warn(String.format("Failed to update Data retention with reason : %s", result.cause().getMessage()));

                        promise.fail(result.cause());
                    }
                });
            }else{

                LOGGER.warn("Data retention item not found");

                promise.fail("Data retention item not found");
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }
}
