/*
 * Singleton config store for "compliance.rule" entities; it extends AbstractConfigStore with one
 * declared reference entity.
 */
package com.ixnemex.store;

import com.ixnemex.api.APIConstants;
import com.ixnemex.util.Logger;

import java.util.List;
import java.util.Map;

public class ComplianceRuleConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(ComplianceRuleConfigStore.class, "store", "Compliance Rule Config Store");

  private static final ComplianceRuleConfigStore STORE = new ComplianceRuleConfigStore();

  private ComplianceRuleConfigStore() {

    // The single reference ties rules to compliance benchmarks through the benchmark config store,
    // where the multi-value "compliance.benchmark.rule.ids" property lists the rule ids.
    super("compliance.rule", LOGGER,false, List.of(
      Map.of("ref.entity", APIConstants.Entity.COMPLIANCE_BENCHMARK, "ref.entity.store", AbstractConfigStore.ConfigStore.COMPLIANCE_BENCHMARK,"ref.entity.prop", "compliance.benchmark.rule.ids","ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE)));
  }


  public static ComplianceRuleConfigStore getStore() {

    return STORE;
  }

}
