/*
 * Singleton config store for metric plugin items, using the base store's behaviour unchanged with
 * its third constructor flag set to false.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class MetricPluginConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(MetricPluginConfigStore.class, "store", "Metric Plugin Config Store");

  private static final MetricPluginConfigStore STORE = new MetricPluginConfigStore();

  private MetricPluginConfigStore() {

    super("metric.plugin", LOGGER, false);
  }

  public static MetricPluginConfigStore getStore() {

    return STORE;
  }
}
