/*
 * Exposes the single shared store for "system.service" items; loading and lookups are inherited
 * unchanged from AbstractConfigStore, configured only by the constructor arguments.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class SystemServiceConfigStore extends AbstractConfigStore {
  private static final Logger LOGGER = new Logger(SystemServiceConfigStore.class, "store", "System Service Config Store");

  private static final SystemServiceConfigStore STORE = new SystemServiceConfigStore();

  private SystemServiceConfigStore() {
    super("system.service", LOGGER, false);
  }

  public static SystemServiceConfigStore getStore() {
    return STORE;
  }
}
