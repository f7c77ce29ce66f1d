/*
 * Exposes custom monitoring fields at the custom-monitoring-fields endpoint, using the base API's
 * standard handlers and its config store with no hooks of its own.
 */
package com.ixnemex.api;

import com.ixnemex.store.CustomMonitoringFieldConfigStore;
import com.ixnemex.util.Logger;

public class CustomMonitoringField extends AbstractAPI {

  public static final String CUSTOM_MONITORING_FIELD_NAME = "custom.monitoring.field.name";
  public CustomMonitoringField() {
    super("custom-monitoring-fields", CustomMonitoringFieldConfigStore.getStore(), new Logger(CustomMonitoringField.class, "api", "Custom Monitoring Field API"));
  }
}
