/*
 * Shared store for compliance benchmark records, adding only a reference description to the base
 * store's behaviour.
 */
package com.ixnemex.store;

import com.ixnemex.api.APIConstants;
import com.ixnemex.util.Logger;

import java.util.List;
import java.util.Map;

public class ComplianceBenchmarkConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(ComplianceBenchmarkConfigStore.class, "store", "Compliance Benchmark Config Store");

  private static final ComplianceBenchmarkConfigStore STORE = new ComplianceBenchmarkConfigStore();

  private ComplianceBenchmarkConfigStore(){

    // The single reference names compliance policies in the compliance policy store and their
    // compliance.policy.benchmark property, declared as a value-type property.
    super("compliance.benchmark",LOGGER,false,
      List.of(Map.of("ref.entity", APIConstants.Entity.COMPLIANCE_POLICY,
        "ref.entity.store", ConfigStore.COMPLIANCE_POLICY,
        "ref.entity.prop", "compliance.policy.benchmark",
        "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.VALUE)));

  }

  public static ComplianceBenchmarkConfigStore getStore(){

    return STORE;

  }
}
