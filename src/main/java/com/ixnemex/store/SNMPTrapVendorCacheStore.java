/*
 * Reads the encrypted vendors.db file once at startup into a map from trap index to vendor name.
 * After that it answers single lookups and lists the distinct vendor names. Only the JSON members
 * whose values are strings are kept. On a collector bootstrap, initStore fails without reading the
 * file.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SNMPTrapVendorCacheStore extends AbstractCacheStore {

    private static final Logger LOGGER = new Logger(SNMPTrapVendorCacheStore.class,"store","SNMP Trap Vendor Cache Store");

    private static final SNMPTrapVendorCacheStore STORE = new SNMPTrapVendorCacheStore();

    /**
     * Maps a trap index to its vendor name. Only initStore writes to it.
     */
    private final Map<String,String> items = new ConcurrentHashMap<>();

    private SNMPTrapVendorCacheStore() {

    }

    public static SNMPTrapVendorCacheStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        final Promise<Void> promise = Promise.promise();

        // Collector nodes do not load the vendor map, so the returned future fails at once.
        if (GlobalConstants.BootstrapType.COLLECTOR == Bootstrap.bootstrapType()) {

            promise.fail("remote event processor can not init store... it must be master or default boot sequence...");
        } else {

            // The file read and the decryption block, so they run on a worker thread. The handler
            // then relays the outcome to the promise.
            Bootstrap.vertx().<Void>executeBlocking(future -> {


                try {

                    // trap index mapped to its vendor name.

                    for (Map.Entry<String, Object> entry : new JsonObject(new CipherUtil().decrypt(Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "vendors.db").toString())).getMap().entrySet()) {

                        // Non-string values, such as numbers or nested objects, are dropped.
                        if (entry.getValue() instanceof String) {

                            items.put(entry.getKey(), CommonUtil.getString(entry.getValue()));
                        }
                    }
                    future.complete();

                    LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));

                } catch (Exception exception) {

                    // A read, decrypt or parse failure fails the initialisation with the exception
                    // message. Entries already copied stay in the map.
                    future.fail(exception.getMessage());

                    LOGGER.error(exception);
                }
            }, result -> {

                if (result.succeeded()) {

                    promise.complete();
                } else {

                    promise.fail(result.cause());
                }
            });
        }

        return promise.future();
    }

    public String getItem(String trapIndex) {

        // Returns null for an unknown trap index.
        return items.getOrDefault(trapIndex,null);
    }

    public JsonArray getItems() {

        // Vendor names are deduplicated. For example, indexes "1" and "2" both mapped to "acme"
        // give a single "acme". The order follows the map's iteration.
        return new JsonArray(items.values().stream().distinct().collect(Collectors.toList()));
    }

}
