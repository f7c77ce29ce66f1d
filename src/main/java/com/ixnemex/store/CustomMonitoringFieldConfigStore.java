/*
 * Singleton cache of "custom.monitoring.field" records. Its two accessors project every cached
 * record onto its field name or its id.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

import java.util.List;
import java.util.stream.Collectors;

public class CustomMonitoringFieldConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(CustomMonitoringFieldConfigStore.class, "store", "Custom Monitoring Field Config Store");

    private static final CustomMonitoringFieldConfigStore STORE = new CustomMonitoringFieldConfigStore();

    private CustomMonitoringFieldConfigStore() {
        super("custom.monitoring.field", LOGGER, false);
    }

    public static CustomMonitoringFieldConfigStore getStore() {
        return STORE;
    }

    public List<String> getFieldNames() {
        // Order follows iteration of the items map. A record without a name contributes a null
        // entry.
        return items.values().stream().map(item -> item.getString("custom.monitoring.field.name")).collect(Collectors.toList());
    }

    public List<String> getFieldIds() {
        return items.values().stream().map(item -> item.getString("id")).collect(Collectors.toList());
    }
}
