/*
 * Singleton config store for discovery items, adding two helpers over the inherited items map:
 * reading a discovery's name and stamping its status text with the current timestamp.
 */
package com.ixnemex.store;

import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

/**
 * Future of DiscoveryConfigStore
 * All future related to discovery will be supported here.
 *
 * @see AbstractConfigStore
 */

public class DiscoveryConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(DiscoveryConfigStore.class, "store", "Discovery Config Store");

    private static final DiscoveryConfigStore STORE = new DiscoveryConfigStore();

    private DiscoveryConfigStore() {
        super("discovery", LOGGER, false);
    }

    public static DiscoveryConfigStore getStore() {
        return STORE;
    }

    public String getDiscoveryName(long id) {

        // Returns null for an id that is not cached.
        return items.containsKey(id) ? items.get(id).getString("discovery.name") : null;
    }

    public void markDiscoveryStatusAsRunning(long id) {
        // The id must already be cached, or put is called on null and throws; the status is
        // changed in place on the cached object.
        items.get(id).put("discovery.status", String.format("Discovery is running, started at %s", DateTimeUtil.timestamp()));
    }

}
