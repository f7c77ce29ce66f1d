/*
 * Singleton store for the integration.profile collection; all of its behaviour comes from
 * AbstractConfigStore.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class IntegrationProfileConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(IntegrationProfileConfigStore.class, "store", "Integration Profile Config Store");

  private static final IntegrationProfileConfigStore STORE = new IntegrationProfileConfigStore();

  private IntegrationProfileConfigStore() {

    super("integration.profile", LOGGER, false);
  }

  public static IntegrationProfileConfigStore getStore() {

    return STORE;
  }

}
