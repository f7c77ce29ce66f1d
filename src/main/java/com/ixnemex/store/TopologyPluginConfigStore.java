/*
 * Singleton config store for the "topology.plugin" entity that declares no behaviour of its own
 * beyond AbstractConfigStore; callers reach it through getStore().
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class TopologyPluginConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(TopologyPluginConfigStore.class, "store", "Topology Plugin Config Store");
    private static final TopologyPluginConfigStore STORE = new TopologyPluginConfigStore();

    private TopologyPluginConfigStore() {
        super("topology.plugin", LOGGER, false);
    }

    public static TopologyPluginConfigStore getStore() {
        return STORE;
    }

}
