package com.ixnemex.store;

import com.ixnemex.util.CommonUtil;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Future of DiscoveryCacheStore
 * All future related to discovery will be supported here.
 *
 * @see AbstractCacheStore
 */

public class DiscoveryCacheStore extends AbstractCacheStore {

    /**
     * Single shared instance; the constructor is private, so every caller reaches these maps
     * through getStore.
     */
    private static final DiscoveryCacheStore STORE = new DiscoveryCacheStore();

    /**
     * key -> discovery id
     * value -> event id of current running discovery
     */
    private final Map<Long, Long> runningDiscoveries = new ConcurrentHashMap<>();

    /**
     * key -> discovery id
     * value -> progress
     */
    private final Map<Long, Integer> progressByDiscovery = new ConcurrentHashMap<>();

    /**
     * key -> discovery id
     * value -> total probes
     */
    private final Map<Long, Integer> totalProbesByDiscovery = new ConcurrentHashMap<>();

    /**
     * key -> discovery id
     * value -> discovered objects
     */
    private final Map<Long, JsonArray> discoveredObjects = new ConcurrentHashMap<>();

    /**
     * key -> discovery id
     * value -> failed objects
     */
    private final Map<Long, JsonArray> failedObjects = new ConcurrentHashMap<>();

    /**
     * key -> discovery id
     * value -> discovery progress event
     */
    private final Map<Long, JsonArray> discoveryProgressEvents = new ConcurrentHashMap<>();

    /**
     * key -> discovery id
     * value -> probe queue ( not completed yet & maps with discovery progress events )
     */
    private final Map<Long, JsonObject> probes = new ConcurrentHashMap<>();

    private DiscoveryCacheStore() {
    }

    public static DiscoveryCacheStore getStore() {
        return STORE;
    }

    /**
     * init all required items for running discovery.
     *
     * @param discoveryId
     */

    public void init(long discoveryId, int probes) {
        // Must run before any add or update call for this discovery, because those read these maps
        // without a presence check and would throw NullPointerException otherwise.
        progressByDiscovery.put(discoveryId, 0);
        totalProbesByDiscovery.put(discoveryId, probes);
        discoveryProgressEvents.put(discoveryId, new JsonArray());
        discoveredObjects.put(discoveryId, new JsonArray());
        failedObjects.put(discoveryId, new JsonArray());
    }

    public void addProbes(long discoveryId, JsonObject probes) {
        this.probes.put(discoveryId, probes);
    }

    public JsonObject getProbes(long discoveryId) {
        // Returns a copy, so callers cannot change the stored probe queue; an unknown discovery
        // yields an empty object.
        return probes.containsKey(discoveryId) ? probes.get(discoveryId).copy() : new JsonObject();
    }

    public void startDiscovery(long discoveryId) {
        // Each start gets a fresh event id, so a restarted discovery replaces the previous run's
        // id.
        runningDiscoveries.put(discoveryId, CommonUtil.newEventId());
    }

    /**
     * Returns a current running event id of given discovery id.
     *
     * @param discoveryId
     */

    public long getDiscoveryEventId(long discoveryId) {
        // Only call while the discovery is running; a missing entry unboxes null and throws
        // NullPointerException.
        return runningDiscoveries.get(discoveryId);
    }

    public boolean discoveryRunning(long discoveryId) {
        return runningDiscoveries.containsKey(discoveryId);
    }

    /**
     * Cleanup all maps related to discovery when discovery completes.
     *
     * @param discoveryId
     */

    public void completeDiscovery(long discoveryId) {
        // Progress is reset to 0 rather than removed, so statistics read after completion still
        // report 0.
        progressByDiscovery.put(discoveryId, 0);
        totalProbesByDiscovery.remove(discoveryId);
        discoveryProgressEvents.remove(discoveryId);
        discoveredObjects.remove(discoveryId);
        runningDiscoveries.remove(discoveryId);
        failedObjects.remove(discoveryId);
        probes.remove(discoveryId);
    }

    /**
     * Returns discovery statistics.
     *
     * @param discoveryId
     */

    public JsonObject getDiscoveryStatistics(long discoveryId) {
        // Each count falls back to 0 when the discovery is not initialised.
        return new JsonObject().put("discovery.total.objects", totalProbesByDiscovery.getOrDefault(discoveryId, 0))
                .put("discovery.discovered.objects",
                        discoveredObjects.containsKey(discoveryId) ? discoveredObjects.get(discoveryId).size() : 0)
                .put("discovery.failed.objects",
                        failedObjects.containsKey(discoveryId) ? failedObjects.get(discoveryId).size() : 0)
                .put("discovery.progress", progressByDiscovery.getOrDefault(discoveryId, 0));
    }

    public JsonArray getDiscoveredObjects(long discoveryId) {
        // Returns null, not an empty array, when init has not run for this discovery.
        return discoveredObjects.containsKey(discoveryId) ? discoveredObjects.get(discoveryId).copy() : null;
    }

    public JsonArray getFailedObjects(long discoveryId) {
        return failedObjects.containsKey(discoveryId) ? failedObjects.get(discoveryId).copy() : null;
    }

    public JsonArray getDiscoveryProgressEvents(long discoveryId) {
        // Unlike the object getters, this returns an empty array when there are no events.
        return discoveryProgressEvents.containsKey(discoveryId) ? discoveryProgressEvents.get(discoveryId).copy() : new JsonArray(new ArrayList<>(1));
    }

    /**
     * Returns current discovery progress after calculation and updates it.
     *
     * @param discoveryId
     */

    public int updateDiscoveryProgress(long discoveryId) {
        // Percentage of probes finished, truncated by integer division: 3 discovered plus 1 failed
        // of 8 probes gives 400 / 8 = 50. A total of zero throws ArithmeticException.
        final int progress = ((discoveredObjects.get(discoveryId).size() + failedObjects.get(discoveryId).size()) * 100) / totalProbesByDiscovery.get(discoveryId);

        progressByDiscovery.put(discoveryId, progress);

        return progress;
    }

    public void addFailedObject(long discoveryId, JsonObject failedObject) {
        failedObjects.get(discoveryId).add(failedObject);
    }

    public void addDiscoveredObject(long discoveryId, JsonObject discoveredObject) {
        discoveredObjects.get(discoveryId).add(discoveredObject);
    }

    public void addDiscoveryProgressEvent(long discoveryId, JsonObject discoveryProgressEvent) {

        // for delta add / update probes - discovery status

        if (probes.get(discoveryId) != null) {
            probes.get(discoveryId).stream().forEach(item -> JsonObject.mapFrom(item).remove(discoveryProgressEvent.getString("object.target")));
        }

        discoveryProgressEvents.get(discoveryId).add(discoveryProgressEvent);
    }

}
