/*
 * Singleton config cache for "data.retention.policy" records, with all behaviour coming from
 * AbstractConfigStore.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class DataRetentionPolicyConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(DataRetentionPolicyConfigStore.class, "store", "Data Retention Policy Config Store");

    private static final DataRetentionPolicyConfigStore STORE = new DataRetentionPolicyConfigStore();

    private DataRetentionPolicyConfigStore() {
        super("data.retention.policy", LOGGER, false);
    }

    public static DataRetentionPolicyConfigStore getStore() {
        return STORE;
    }
}
