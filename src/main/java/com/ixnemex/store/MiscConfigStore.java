/*
 * Singleton config store that fills the inherited items map with every record the config database
 * service returns for "template", keyed by each record's "id". The map holds nothing until
 * initStore has run and its future has succeeded. A later call replaces the earlier contents only
 * when the fetch succeeds.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

public class MiscConfigStore extends AbstractConfigStore {
    private static final Logger LOGGER = new Logger(MiscConfigStore.class, "store", "Misc Config Store");

    private static final MiscConfigStore STORE = new MiscConfigStore();

    private MiscConfigStore() {
        super(LOGGER);
    }

    public static MiscConfigStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        Promise<Void> promise = Promise.promise();

        try {

            Bootstrap.configDBService().getAll("template", reply -> {

                if (reply.succeeded()) {

                    // The map is cleared only after a successful reply, so a failed reload leaves
                    // the earlier entries in place. Records that share an id overwrite each other,
                    // and the last one wins.
                    items.clear();

                    if (reply.result() != null && !reply.result().isEmpty()) {

                        for (int i = 0; i < reply.result().size(); i++) {

                            JsonObject item = reply.result().getJsonObject(i);

                            items.put(item.getLong("id"), item);

                            // The check avoids pretty-encoding each record when debug is off, and
                            // the record passes through removeSensitiveFields before it is logged.
                            if (CommonUtil.debugEnabled()) {

                                LOGGER.debug(String.format("item added %s into the store", CommonUtil.removeSensitiveFields(item, false).encodePrettily()));
                            }
                        }
                    }

                    promise.complete();

                    LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));
                } else {

                    promise.fail(reply.cause());

                    LOGGER.fatal(String.format("failed to init store %s , reason : %s...", getClass().getSimpleName(), reply.cause()));
                }
            });
        } catch (Exception exception) {
            // Only exceptions thrown while issuing the request reach this point; failures reported
            // through the reply take the branch above.
            LOGGER.error(exception);

            promise.fail(exception.getMessage());
        }

        return promise.future();
    }

}
