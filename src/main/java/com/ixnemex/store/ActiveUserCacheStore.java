/*
 * Holds per-session context objects, keyed by session id, in a concurrent map on one shared
 * instance, and can stamp a session's last activity.
 */
package com.ixnemex.store;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActiveUserCacheStore extends AbstractCacheStore {

    private final static ActiveUserCacheStore STORE = new ActiveUserCacheStore();

    private final Map<String, JsonObject> items = new ConcurrentHashMap<>();

    public static ActiveUserCacheStore getStore() {
        return STORE;
    }

    /**
     * Copies only the map; the JsonObject values are the same instances held in the cache.
     */
    public Map<String, JsonObject> getItems() {
        return new HashMap<>(this.items);
    }

    public void updateItem(final String sessionId, final JsonObject context) {
        this.items.put(sessionId, context);
    }

    public void updateTimestamp(final String sessionId, final long timestamp) {
        if (this.items.containsKey(sessionId)) {
            if (this.items.get(sessionId) != null) {
                // Changes the stored JsonObject in place. An unknown session id is ignored and no
                // entry is created.
                this.items.put(sessionId, this.items.get(sessionId).put("last.active.timestamp",timestamp));
            }
        }
    }

    public void deleteItem(final String sessionId) {
        this.items.remove(sessionId);
    }

    public JsonObject getItem(final String sessionId) {
        // A missing session gets a fresh empty object that is not stored, while a present session
        // returns the live instance.
        return this.items.getOrDefault(sessionId,new JsonObject());
    }

}
