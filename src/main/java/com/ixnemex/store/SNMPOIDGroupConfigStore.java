/*
 * Config store for SNMP OID groups under the "oid.group" prefix. Once the base store has loaded,
 * it copies each group that carries an "oid.group.id" into SNMPTemplateOIDGroupCacheStore, keyed
 * by that id. The returned future fails if the base load fails or starting it throws.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;

public class SNMPOIDGroupConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(SNMPOIDGroupConfigStore.class, "store", "SNMP OID Group Config Store");

    private static final SNMPOIDGroupConfigStore STORE = new SNMPOIDGroupConfigStore();

    private SNMPOIDGroupConfigStore() {

        super("oid.group", LOGGER, false);
    }

    public static SNMPOIDGroupConfigStore getStore() {

        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        Promise<Void> promise = Promise.promise();

        try {

            super.initStore().onComplete(handler -> {

                if (handler.succeeded()) {

                    // Groups lacking "oid.group.id" are left out of the cache, since it has no key
                    // for them.
                    items.values().stream().filter(item -> item.getString("oid.group.id") != null).toList().forEach(item -> SNMPTemplateOIDGroupCacheStore.getStore().updateItem(item.getString("oid.group.id"), item));

                    promise.complete();

                } else {

                    promise.fail(handler.cause());
                }
            });

        } catch (Exception exception) {

            LOGGER.error(exception);

            // Only exceptions thrown while starting the base load reach this point, and the future
            // then fails with the message alone.
            promise.fail(exception.getMessage());
        }

        return promise.future();
    }
}
