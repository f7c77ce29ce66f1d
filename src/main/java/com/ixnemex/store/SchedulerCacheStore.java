/*
 * Holds in-memory run state for each running scheduler, keyed by scheduler id. The state is the
 * events collected so far, the user who started the run, the number of probes still pending and
 * the number of objects discovered. initSchedulerContext must run before addSchedulerEvent, and
 * clearSchedulerContext removes all four entries for an id.
 */
package com.ixnemex.store;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SchedulerCacheStore extends AbstractCacheStore {

    private static final SchedulerCacheStore STORE = new SchedulerCacheStore();

    private final Map<Long,JsonArray> schedulerEvents = new ConcurrentHashMap<>();

    private final Map<Long,Integer> discoveredObjects = new ConcurrentHashMap<>();

    private final Map<Long,String> schedulerUsers = new ConcurrentHashMap<>();

    private final Map<Long,Integer> pendingProbesByScheduler = new ConcurrentHashMap<>();

    private SchedulerCacheStore() {

    }

    public static SchedulerCacheStore getStore() {

        return STORE;
    }

    public void initSchedulerContext(final long schedulerId,final String userName) {

        // Only the first call for an id creates the context. A repeat call keeps the existing
        // events and the original user.
        if(!schedulerEvents.containsKey(schedulerId)) {

            schedulerEvents.put(schedulerId,new JsonArray());

            schedulerUsers.put(schedulerId,userName);
        }
    }

    public void clearSchedulerContext(final long schedulerId) {

        schedulerEvents.remove(schedulerId);

        pendingProbesByScheduler.remove(schedulerId);

        schedulerUsers.remove(schedulerId);

        discoveredObjects.remove(schedulerId);
    }

    public JsonArray getSchedulerEvents(final long schedulerId) {

        // Returns a copy of the events, or null when the scheduler has no context.
        return schedulerEvents.get(schedulerId) != null ? schedulerEvents.get(schedulerId).copy() : null;
    }

    public String getSchedulerUser(final long id) {

        // Falls back to "admin" when no user is recorded for the id.
        return schedulerUsers.get(id) != null ? schedulerUsers.get(id) : "admin";

    }

    /**
     * Replaces the whole event array for the id, and does so even if no context was initialised.
     */
    public void updateSchedulerEvent(final long id,final JsonArray schedulers) {

        schedulerEvents.put(id,schedulers);
    }

    public int getSchedulerPendingProbes(final long id) {

        return pendingProbesByScheduler.get(id) != null ? pendingProbesByScheduler.get(id) : 0;
    }

    public int getDiscoveredObjects(final long id) {

        return discoveredObjects.get(id) != null ? discoveredObjects.get(id) : 0;
    }

    public void addSchedulerEvent(final long id,final JsonObject schedulerEvent) {

        // Appends to the array created by initSchedulerContext. Without that call, get returns
        // null and there is no array to append to.
        schedulerEvents.get(id).add(schedulerEvent);
    }

    public void addDiscoveredObjects(final long id, final int count) {

        // Stores the count, replacing any earlier value rather than adding to it.
        discoveredObjects.put(id,count);
    }

    public void updatePendingProbes(final long id,final int probes) {

        pendingProbesByScheduler.put(id,probes);
    }

    public void updatePendingProbes(final long id) {

        // Decrements the count by one and never goes below zero. For example, 3 becomes 2, while 0
        // or a missing entry stays at 0.
        pendingProbesByScheduler.put(id,getSchedulerPendingProbes(id) > 0 ? pendingProbesByScheduler.get(id) - 1 : 0);
    }

}
