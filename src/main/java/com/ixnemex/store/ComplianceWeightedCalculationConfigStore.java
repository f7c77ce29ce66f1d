/*
 * Singleton config store for "compliance.weighted.calculation" entities. It adds nothing to
 * AbstractConfigStore beyond the entity name, its own logger and the false flag passed to the
 * parent constructor.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class ComplianceWeightedCalculationConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(ComplianceWeightedCalculationConfigStore.class, "store", "Compliance Weighted Calculation Config Store");

  private static final ComplianceWeightedCalculationConfigStore STORE = new ComplianceWeightedCalculationConfigStore();

  private ComplianceWeightedCalculationConfigStore() {

    super("compliance.weighted.calculation", LOGGER,false);
  }


  public static ComplianceWeightedCalculationConfigStore getStore() {

    return STORE;
  }

}
