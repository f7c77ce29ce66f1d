/*
 * Reads flow collector settings from the single flow.setting record, with a fixed default for any
 * key that is missing.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class FlowSettingsConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(FlowSettingsConfigStore.class, "store", "Flow Settings Config Store");

  private static final FlowSettingsConfigStore STORE = new FlowSettingsConfigStore();

  private FlowSettingsConfigStore() {
    super("flow.setting", LOGGER, true);
  }

  public static FlowSettingsConfigStore getStore() {

    return STORE;
  }

  public int getsFlowPort() {

    // Each getter falls back to its literal default when the key is absent, for example sFlow port
    // 6343 and NetFlow port 2055.
    return getItem().getInteger("flow.settings.sflow.port", 6343);
  }

  public int getNetFlowPort() {

    return getItem().getInteger("flow.settings.netflow.port", 2055);
  }

  public int getFlowEngineAggregationTimerMinutes() {

    return getItem().getInteger("flow.settings.aggregation.interval.minutes", 1);
  }

  public int getBGPsFlowPort() {

    return getItem().getInteger("flow.settings.bgp.sflow.port", 6344);
  }

  public int getBGPNetFlowPort() {

    return getItem().getInteger("flow.settings.bgp.netflow.port", 2056);
  }

  public boolean getBGPFlowEnabled() {

    // Only the string "yes", in any letter case, counts as enabled; a missing value defaults to
    // "no" and gives false.
    return "yes".equalsIgnoreCase(getItem().getString("flow.settings.bgp.flow.enabled", "no"));
  }

}
