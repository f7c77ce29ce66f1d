/*
 * Singleton in-memory map from an object id to the status string of each of its ports, held in
 * nested concurrent maps. updateItem creates the inner map the first time an object is seen, and
 * deletes for an unknown object do nothing.
 */
package com.ixnemex.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkServiceCacheStore extends AbstractCacheStore {

    private static final NetworkServiceCacheStore STORE = new NetworkServiceCacheStore();

    private final Map<Long, Map<Integer, String>> items = new ConcurrentHashMap<>();

    private NetworkServiceCacheStore() {
    }

    public static NetworkServiceCacheStore getStore() {

        return STORE;
    }

    public String getItem(final long objectId, final int port) {

        // The result is null both when the object has no entry and when the port has no status.
        return items.containsKey(objectId) ? items.get(objectId).get(port) : null;
    }

    public void deleteItem(final long objectId) {

        items.remove(objectId);
    }

    public void deleteItem(final long objectId, final int port) {

        if (items.containsKey(objectId)) {

            items.get(objectId).remove(port);
        }
    }

    public void updateItem(final long objectId, final int port, final String status) {

        items.computeIfAbsent(objectId, value -> new ConcurrentHashMap<>()).put(port, status);
    }
}
