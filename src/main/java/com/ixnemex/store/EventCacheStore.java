/*
 * Tracks pending event ids as a one-shot set: addItem registers an id, and validItem checks and
 * removes it in one step.
 */
package com.ixnemex.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventCacheStore extends AbstractCacheStore {

    private static final EventCacheStore STORE = new EventCacheStore();

    /**
     * Pending event ids; an id is consumed once it is validated.
     */

    private final Map<Long, Long> events = new ConcurrentHashMap<>();

    private EventCacheStore() {

    }

    public static EventCacheStore getStore() {
        return STORE;
    }

    public boolean validItem(long eventId) {
        // The remove is atomic on the concurrent map, so only one caller can get true for a given
        // added id.
        return events.remove(eventId) != null;
    }

    public void deleteItem(long eventId) {
        events.remove(eventId);
    }

    public void addItem(long eventId) {
        events.put(eventId, eventId);
    }
}
