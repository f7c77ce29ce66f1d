/*
 * Exposes the base CRUD API for IP groups at flow-ip-groups, backed by the flow IP group config
 * store.
 */
package com.ixnemex.api;

import com.ixnemex.store.FlowIPGroupConfigStore;
import com.ixnemex.util.Logger;

public class FlowIPGroup extends AbstractAPI {
    public static final String FLOW_IP_GROUP = "flow.ip.group";

    public static final String FLOW_IP_GROUP_NAME = "flow.ip.group.name";

    private static final Logger LOGGER = new Logger(FlowIPGroup.class,"api","Flow IP Group API");

    public FlowIPGroup() {
        super("flow-ip-groups", FlowIPGroupConfigStore.getStore(), LOGGER);
    }
}
