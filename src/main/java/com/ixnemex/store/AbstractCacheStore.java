/*
 * Base type and factory for the cache stores. getCacheStore turns a CacheStore key into the
 * matching singleton by calling that class's getStore. initStore is the start-up hook a store
 * overrides to load its data, as the agent store does by reading its cache file. The base hook
 * completes at once, so stores with nothing to load need no override.
 */
package com.ixnemex.store;

import io.vertx.core.Future;

public abstract class AbstractCacheStore {

    public static AbstractCacheStore getCacheStore(final CacheStore store) {
        final AbstractCacheStore cacheStore;

        // A switch expression over an enum with no default must cover every constant, so adding a
        // CacheStore value without a case here stops compilation. A null key throws
        // NullPointerException.
        cacheStore = switch (store) {
            case SNMP_TEMPLATE_OID_GROUP -> SNMPTemplateOIDGroupCacheStore.getStore();
            case DNS -> DNSCacheStore.getStore();
            case OBJECT_MANAGER -> ObjectManagerCacheStore.getStore();
            case PLUGIN_ID -> PluginIdCacheStore.getStore();
            case TOPOLOGY -> TopologyCacheStore.getStore();
            case AGENT -> AgentCacheStore.getStore();
            case REMOTE_EVENT_PROCESSOR -> RemoteEventProcessorCacheStore.getStore();
            case SNMP_TRAP_VENDOR -> SNMPTrapVendorCacheStore.getStore();
            case LOG_PATTERN -> LogPatternCacheStore.getStore();
            case EVENT_ORDINAL -> EventOrdinalCacheStore.getStore();
            case EVENT_POLICY -> EventPolicyCacheStore.getStore();
            case LICENSE -> LicenseCacheStore.getStore();
            case CONFIGURATION -> ConfigurationCacheStore.getStore();
            case OBJECT_STATUS -> ObjectStatusCacheStore.getStore();
            case TAG -> TagCacheStore.getStore();
            case TRAP -> TrapCacheStore.getStore();
            case INTEGRATION -> IntegrationCacheStore.getStore();
            case METRIC_POLICY_FLAP_DURATION -> MetricPolicyFlapDurationCacheStore.getStore();
            case OBJECT -> ObjectCacheStore.getStore();
            case COMPLIANCE_POLICY -> CompliancePolicyCacheStore.getStore();
        };

        return cacheStore;
    }

    public Future<Void> initStore() {
        return Future.succeededFuture();
    }

    /**
     * Each constant selects one singleton returned by getCacheStore.
     */
    public enum CacheStore {
        SNMP_TEMPLATE_OID_GROUP,
        DNS,
        OBJECT_MANAGER,
        PLUGIN_ID,
        TOPOLOGY,
        AGENT,
        REMOTE_EVENT_PROCESSOR,
        SNMP_TRAP_VENDOR,
        LOG_PATTERN,
        EVENT_ORDINAL,
        EVENT_POLICY,
        LICENSE,
        CONFIGURATION,
        OBJECT_STATUS,
        TAG,
        TRAP,
        INTEGRATION,
        METRIC_POLICY_FLAP_DURATION,
        OBJECT,
        COMPLIANCE_POLICY
    }
}
