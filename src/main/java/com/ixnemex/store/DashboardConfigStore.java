/*
 * Singleton config cache for "dashboard" records, adding nothing to AbstractConfigStore.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class DashboardConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(DashboardConfigStore.class, "store", "Dashboard Config Store");

    private static final DashboardConfigStore STORE = new DashboardConfigStore();

    private DashboardConfigStore() {
        super("dashboard", LOGGER, false);
    }

    public static DashboardConfigStore getStore() {
        return STORE;
    }
}
