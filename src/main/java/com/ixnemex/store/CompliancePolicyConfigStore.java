/*
 * Singleton config store for "compliance.policy" entities; AbstractConfigStore does all the work,
 * given this entity name, this logger and the false flag.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class CompliancePolicyConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(CompliancePolicyConfigStore.class, "store", "Compliance Policy Config Store");

  private static final CompliancePolicyConfigStore STORE = new CompliancePolicyConfigStore();

  private CompliancePolicyConfigStore() {

    super("compliance.policy", LOGGER,false);
  }


  public static CompliancePolicyConfigStore getStore() {

    return STORE;
  }

}
