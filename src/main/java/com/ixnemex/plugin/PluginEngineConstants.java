/*
 * Holds the shared event keys, request and engine enums, and the rules that decide which plugin
 * engine runs a given event. Worker counts come from a fixed percentage per request type applied
 * to the configured total. Engine choice reads event.type, the plugin request and plugin-type
 * fields in a fixed priority order, falling back to the object manager cache for plugin lookups.
 * Batch support is derived only from the resolved engine name being go.
 */
package com.ixnemex.plugin;

import com.ixnemex.nms.NMSConstants;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.ObjectManagerCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public final class PluginEngineConstants {

    /**
     * Event key holding the request type; the response processor resolves it with
     * PluginEngineRequest.valueOfName, so it must carry the display name such as "Network Metric".
     */
    public static final String PLUGIN_ENGINE_REQUEST = "plugin.engine.request";
    /**
     * Serves both as an event.type value and as the event key holding a resolved engine name,
     * which hasBatchSupport(JsonObject) reads.
     */
    public static final String PLUGIN_ENGINE = "plugin.engine";

    public static final String COMMAND = "command";

    public static final String SCRIPT = "script";

    public static final String PARSING_SCRIPT = "parsing.script";

    public static final String SCRIPT_LANGUAGE = "script.language";

    public static final String SCRIPT_PROTOCOL = "script.protocol";

    private static final Logger LOGGER = new Logger(PluginEngineConstants.class, "plugin-engine", "Plugin Engine Constants");

    // percentage of the configured plugin engine workers reserved for each request type
    private static final Map<PluginEngineRequest, Integer> PLUGIN_ENGINE_WORKERS_BY_REQUEST_PERCENT = Map.ofEntries(

            Map.entry(PluginEngineRequest.RUNBOOK, 27),
            Map.entry(PluginEngineRequest.STREAMING, 20),
            Map.entry(PluginEngineRequest.NETWORK_METRIC, 14),
            Map.entry(PluginEngineRequest.PING, 21),
            Map.entry(PluginEngineRequest.PING_PROBE, 20),
            Map.entry(PluginEngineRequest.COMPLIANCE, 15),
            Map.entry(PluginEngineRequest.CONFIG, 15)
    );

    private PluginEngineConstants() {
    }

    /**
     * Applies the request's percentage to the configured worker total and rounds: RUNBOOK at 27%
     * of 10 workers gives 270 / 100 = 2.7, rounded to 3.
     */
    public static Integer getPluginEngineWorkersByRequest(PluginEngineRequest request) {
        int workers = Math.round(CommonUtil.getFloat(PLUGIN_ENGINE_WORKERS_BY_REQUEST_PERCENT.getOrDefault(request, 0) * MotadataConfigUtil.getPluginEngineWorkers()) / 100.0F);

        // Floors the result at one, so a request type missing from the table (0%) or a small total
        // such as 14% of 2 (0.28, rounds to 0) still gets a single worker.
        return workers == 0 ? 1 : workers;
    }

    /**
     * Only the first of the three keys present is checked, so a topology type wins over runbook
     * and metric plugin fields even if those say custom.
     */
    public static boolean isCustomPlugin(JsonObject context) {

        var result = false;

        if (context.containsKey("topology.plugin.type")) {
            result = context.getString("topology.plugin.type").equalsIgnoreCase(NMSConstants.TopologyPluginType.CUSTOM.getName());
        } else if (context.containsKey("runbook.plugin.type")) {
            result = context.getString("runbook.plugin.type").equalsIgnoreCase(Runbook.RunbookPluginType.CUSTOM_SCRIPT.getName());
        } else if (context.containsKey("metric.plugin")) {
            result = context.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.CUSTOM.getName());
        }

        return result;
    }

    /**
     * Returns null when no branch matches or any lookup throws, for example when a required field
     * is absent and equalsIgnoreCase is called on null.
     */
    public static String getPluginEngine(JsonObject event) {

        String pluginEngine = null;

        try {
            var eventType = event.getString("event.type");
            if ("topology".equalsIgnoreCase(eventType)) {
                pluginEngine = event.getString("topology.plugin.type").equalsIgnoreCase(NMSConstants.TopologyPluginType.SNMP.getName()) ? PluginEngine.GO.getName() : PluginEngine.PYTHON.getName();
            } else if (PLUGIN_ENGINE.equalsIgnoreCase(eventType)) {
                // Compares against the enum constant name; the ignore-case match makes "Runbook"
                // and "RUNBOOK" equivalent here.
                if (event.getString(PLUGIN_ENGINE_REQUEST).equalsIgnoreCase(PluginEngineRequest.RUNBOOK.name())) {
                    pluginEngine = switch (Runbook.RunbookPluginType.valueOfName(event.getString("runbook.plugin.type"))) {
                        case SNMP, POWERSHELL_SCRIPT, HTTP_SCRIPT, SSH_SCRIPT, TRACE_ROUTE, MAC_SCANNER -> PluginEngine.GO.getName();
                        case DATABASE_SCRIPT, CUSTOM_SCRIPT -> PluginEngine.PYTHON.getName();
                        // Runbook plugin types not listed fall through to null, leaving the caller
                        // without an engine.
                        default -> null;
                    };
                } else if (event.getString(PLUGIN_ENGINE_REQUEST).equalsIgnoreCase(PluginEngineRequest.NETWORK_METRIC.getName())) {
                    pluginEngine = PluginEngine.GO.getName();
                } else if (event.getString(PLUGIN_ENGINE_REQUEST).equalsIgnoreCase(PluginEngineRequest.CONFIG.getName()) || event.getString(PLUGIN_ENGINE_REQUEST).equalsIgnoreCase(PluginEngineRequest.COMPLIANCE.getName())) {
                    pluginEngine = PluginEngine.GO.getName();
                }
            } else if (NMSConstants.MetricPlugin.CUSTOM.getName().equalsIgnoreCase(event.getString("metric.plugin"))) {

                // Custom metric plugins are resolved from script.language only when the event has
                // no nested "event" key; the match against "go" is case-sensitive. This branch is
                // tested before the poll and discovery types, so custom plugins never reach the
                // cache lookup below.
                if (!event.containsKey("event")) {
                    pluginEngine = event.getString(PluginEngineConstants.SCRIPT_LANGUAGE).equals(PluginEngine.GO.getName()) ? PluginEngine.GO.getName() : PluginEngine.PYTHON.getName();
                }
            } else if ("rediscover".equalsIgnoreCase(eventType) || "metric.poll".equalsIgnoreCase(eventType) || "discovery".equalsIgnoreCase(eventType)) {

                // Poll, rediscover and discovery events take the engine registered for their
                // metric plugin in the object manager cache; a missing plugin yields null without
                // a lookup.
                pluginEngine = event.getString("metric.plugin") != null ? ObjectManagerCacheStore.getStore().getPluginEngineByMetricPlugin(event.getString("metric.plugin")) : null;
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        return pluginEngine;
    }

    /**
     * Same cache lookup as the event-based resolver uses for poll and discovery events.
     */
    public static String getPluginEngine(String plugin){

        return ObjectManagerCacheStore.getStore().getPluginEngineByMetricPlugin(plugin);
    }

    /**
     * True only when the plugin resolves to the go engine; an unknown plugin gives null and
     * therefore false.
     */
    public static boolean hasBatchSupport(String plugin){

        var pluginEngine = getPluginEngine(plugin);

        return ((pluginEngine != null) && (pluginEngine.equalsIgnoreCase(PluginEngine.GO.getName())));
    }

    /**
     * Reads an engine name already stored on the event rather than resolving it again.
     */
    public static boolean hasBatchSupport(JsonObject event){

        return ((event.getString(PluginEngineConstants.PLUGIN_ENGINE) != null) && (event.getString(PluginEngineConstants.PLUGIN_ENGINE).equalsIgnoreCase(PluginEngine.GO.getName())));
    }

    /**
     * Request kinds used for worker sizing and response routing; valueOfName maps a display name
     * back to the constant.
     */
    public enum PluginEngineRequest {

        STREAMING("Streaming"), RUNBOOK("Runbook"), PING("Ping"), PING_PROBE("Ping Probe"), NETWORK_METRIC("Network Metric"), CONFIG("Config"), COMPLIANCE("Compliance");

        /**
         * Keyed by display name and matched case-sensitively, so a lookup with the constant name
         * such as "NETWORK_METRIC" returns null.
         */
        private static final Map<String, PluginEngineRequest> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(PluginEngineRequest::getName, e -> e)));

        private final String name;

        PluginEngineRequest(String name) {
            this.name = name;
        }

        public static PluginEngineRequest valueOfName(String name) {
            return VALUES.get(name);
        }

        public String getName() {

            return this.name;
        }
    }

    /**
     * Engine identifiers carried as lowercase names on events and in the cache.
     */
    public enum PluginEngine {

        PYTHON("python"), GO("go"), JAVA("java"), NODE("node");

        private static final Map<String, PluginEngine> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(PluginEngine::getName, e -> e)));

        private final String name;

        PluginEngine(String name) {
            this.name = name;
        }

        public static PluginEngine valueOfName(String name) {
            return VALUES.get(name);
        }

        public String getName() {

            return this.name;
        }
    }
}
