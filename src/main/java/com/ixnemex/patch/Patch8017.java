/*
 * Copies each LDAP server's ldap.server.host value into ldap.server.primary.host, writes the
 * changed record through the config database service, and then refreshes that server's entry in
 * the LDAP server store. doPatch starts executeLDAPServerPatch and waits on its future through
 * Future.join. executeLDAPServerPatch gives one promise to each server it changes and joins them
 * all, so the patch succeeds only when every write and store refresh succeeds.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.store.LDAPServerConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Patch8017 implements Patch {
    private static final String VERSION = "8.0.17";
    private static final Logger LOGGER = new Logger(Patch8017.class, "patch", "Patch 8.0.17");

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public Future<Void> doPatch() {
        Promise<Void> promise = Promise.promise();

        List<Future<Void>> futures = new ArrayList<>();

        LOGGER.info("executing patch 8.0.17");
        futures.add(executeLDAPServerPatch());

        // With one future in the list, the joined result simply mirrors the outcome of the LDAP
        // server step.
        Future.join(futures).onComplete(result -> {
            if (result.succeeded()) {
                promise.complete();
                LOGGER.info("successfully executed patch 8.0.17");
            } else {
               promise.fail(result.cause());
               LOGGER.error(result.cause());
            }
        });

        return promise.future();
    }

    private Future<Void> executeLDAPServerPatch() {
        Promise<Void> promise = Promise.promise();

        try {
            JsonArray servers = LDAPServerConfigStore.getStore().getItems();

            List<Future<Void>> futures = new ArrayList<>();

            for (int index = 0; index < servers.size(); index++) {
                JsonObject server = servers.getJsonObject(index);

                // copy the old host into the primary host field
                if (server.containsKey("ldap.server.host") && CommonUtil.isNotNullOrEmpty(server.getString("ldap.server.host"))) {
                    // Servers with no host, or an empty one, get no promise at all. The old key is
                    // kept, so the value is copied rather than moved.
                    Promise<Void> future = Promise.promise();

                    futures.add(future.future());

                    server.put("ldap.server.primary.host", server.getString("ldap.server.host"));

                    // The record is matched by its id field. The store entry is refreshed only
                    // after the database write succeeds, so a failed write leaves the store as it
                    // was and fails this server's promise.
                    Bootstrap.configDBService().update("ldap.server", new JsonObject().put("field", "id").put("value", server.getLong("id")), server, "admin", "system", updateResult -> {
                        if (updateResult.succeeded()) {
                            LDAPServerConfigStore.getStore().updateItem(server.getLong("id")).onComplete(result -> {
                                if (result.succeeded()) {
                                    if (CommonUtil.traceEnabled()){
                                        LOGGER.trace(String.format("updated ldap server : %s ", server.encode()));
                                    }

                                    future.complete();
                                } else {
                                    future.fail(result.cause());
                                }
                            });
                        } else {
                            LOGGER.error(updateResult.cause());
                            future.fail(updateResult.cause());
                        }
                    });
                }
            }

            // If no server qualified, the list is empty and join succeeds at once. Otherwise it
            // waits for every server and fails if any one failed.
            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {
                    LOGGER.info("LDAP Servers updated successfully!");
                    promise.complete();
                } else {
                    LOGGER.info("Failed to LDAP Servers : " + result.cause());
                    promise.fail(result.cause());
                }
            });
        } catch (Exception exception) {
            // Only errors thrown while reading the store or sending the writes land here; failures
            // inside the callbacks arrive through the promises instead.
            LOGGER.error(exception);
            promise.fail(exception);
        }

        return promise.future();
    }

}
