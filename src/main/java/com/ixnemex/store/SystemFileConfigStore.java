/*
 * Exposes the single shared store for "system.file" items; all loading and lookup behaviour comes
 * from AbstractConfigStore, set only through the constructor arguments.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class SystemFileConfigStore extends AbstractConfigStore {
  private static final Logger LOGGER = new Logger(SystemFileConfigStore.class, "store", "System File Config Store");

  private static final SystemFileConfigStore STORE = new SystemFileConfigStore();

  private SystemFileConfigStore() {
    super("system.file", LOGGER, false);
  }

  public static SystemFileConfigStore getStore() {
    return STORE;
  }
}
