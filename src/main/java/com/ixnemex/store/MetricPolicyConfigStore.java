/*
 * Singleton config store for "metric.policy" entries; loading and lookup come from
 * AbstractConfigStore, which receives this name, the logger and false.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class MetricPolicyConfigStore extends AbstractConfigStore {
    private static final Logger LOGGER = new Logger(MetricPolicyConfigStore.class, "store", "Metric Policy Config Store");
    private static final MetricPolicyConfigStore STORE = new MetricPolicyConfigStore();

    private MetricPolicyConfigStore() {
        super("metric.policy", LOGGER, false);
    }

    public static MetricPolicyConfigStore getStore() {
        return STORE;
    }
}
