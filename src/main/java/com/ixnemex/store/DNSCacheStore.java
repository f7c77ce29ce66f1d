/*
 * Caches IP-to-host pairs, loaded from the "dns.record" table at startup and filled in from
 * event-bus lookups on a cache miss. lookup resolves a host to an IP, and reverseLookup resolves
 * an IP to a host. Both answer from the map when they can, otherwise they ask the "dns.lookup" or
 * "dns.reverse.lookup" address and cache a non-null reply. Both methods share the single records
 * map.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DNSCacheStore extends AbstractCacheStore {
    private static final Logger LOGGER = new Logger(DNSCacheStore.class, "store", "DNS Cache Store");

    private static final DNSCacheStore STORE = new DNSCacheStore();

    /**
     * Key is the IP and value is the host name, so each IP maps to at most one host.
     */
    private final Map<String, String> records = new ConcurrentHashMap<>();

    private DNSCacheStore() {
    }

    public static DNSCacheStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {
        final Promise<Void> promise = Promise.promise();
        // A COLLECTOR bootstrap fails initialization without reading the database.
        if (GlobalConstants.BootstrapType.COLLECTOR == Bootstrap.bootstrapType()) {
            promise.fail("remote event processor can not init store... it must be master or default boot sequence...");
        } else {
            Bootstrap.configDBService().getAll("dns.record", future -> {
                if (future.succeeded()) {
                    // Records are added to the existing map without clearing it first.
                    for (int index = 0; index < future.result().size(); index++) {
                        final JsonObject item = future.result().getJsonObject(index);
                        records.put(item.getString("ip"), item.getString("host"));
                        if (CommonUtil.debugEnabled()) {
                            LOGGER.debug(String.format("item added %s into the store", item.encodePrettily()));
                        }
                    }
                    promise.complete();
                    LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));
                } else {
                    LOGGER.error(future.cause());
                    promise.fail(future.cause());
                }
            });
        }
        return promise.future();
    }

    public Future<String> lookup(final String host) {
        final Promise<String> promise = Promise.promise();
        // containsValue matches the host exactly, while the stream filter below ignores case. It
        // returns the first IP found for that host in map iteration order.
        if (records.containsValue(host)) {
            promise.complete(records.entrySet().stream().filter(entry -> host.equalsIgnoreCase(entry.getValue())).map(Map.Entry::getKey).findFirst().get());
        } else {
            Bootstrap.vertx().eventBus().request("dns.lookup", host, reply -> {
                if (reply.succeeded()) {
                    if (reply.result().body() != null) {
                        promise.complete((String) reply.result().body());
                        // Caches the reply under the returned IP, replacing any host previously
                        // stored for that IP.
                        records.put((String) reply.result().body(), host);
                    } else {
                        promise.fail("No record found");
                    }
                } else {
                    promise.fail(reply.cause().getMessage());
                }
            });
        }
        return promise.future();
    }

    public Future<String> reverseLookup(final String ip) {
        final Promise<String> promise = Promise.promise();
        // A cached reverse entry is returned without checking the event bus.
        if (records.containsKey(ip)) {
            promise.complete(records.get(ip));
        } else {
            Bootstrap.vertx().eventBus().request("dns.reverse.lookup", ip, reply -> {
                if (reply.succeeded()) {
                    if (reply.result().body() != null) {
                        promise.complete((String) reply.result().body());
                        // A null reply body is reported as "No record found" and is not cached.
                        records.put(ip, (String) reply.result().body());
                    } else {
                        promise.fail("No record found");
                    }
                } else {
                    promise.fail(reply.cause().getMessage());
                }
            });
        }
        return promise.future();
    }

    public void clear () {
        records.clear();
    }

    public ConcurrentHashMap<String, String> copy() {
        // Returns a snapshot; later changes to the cache do not show up in it.
        return new ConcurrentHashMap<>(records);
    }
}
