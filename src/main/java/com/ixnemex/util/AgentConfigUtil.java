/*
 * Keeps agent configuration in static state filled by loadAgentConfigs and exposes getters that
 * return a configured value or a default, some clamped to a range. The full config is merged into
 * childAgentConfigs and its "agent" object into agentConfigs, which the value getters read.
 * Loading also sets the log level and builds per-agent health threshold strings from the threshold
 * getters, so those strings reflect the merged values. Getters called before loading return their
 * defaults, and the JsonObject and Map getters hand out the shared live instances.
 */
package com.ixnemex.util;

import com.ixnemex.GlobalConstants;
import com.ixnemex.agent.AgentConstants;

import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AgentConfigUtil {

    private static final Logger LOGGER = new Logger(AgentConfigUtil.class, "util", "Agent Config Util");

    /**
     * Holds only the "agent" sub-object; read by most getters below.
     */
    private static final JsonObject agentConfigs = new JsonObject();
    /**
     * Holds the whole config passed to loadAgentConfigs.
     */
    private static final JsonObject childAgentConfigs = new JsonObject();
    /**
     * Agent name to a comma-joined string of four thresholds, filled during loading.
     */
    private static final Map<String, String> agentHealthThresholds = new HashMap<>();

    public static void loadAgentConfigs(final JsonObject configs) {


        try {

            // mergeIn adds or overwrites keys, so repeated loads accumulate rather than replace
            // earlier values.
            childAgentConfigs.mergeIn(configs);

            // If configs has no "agent" object, getJsonObject returns null and the merge throws,
            // which ends loading in the catch below.
            agentConfigs.mergeIn(configs.getJsonObject("agent"));

            CommonUtil.setLogLevel(agentConfigs.containsKey("system.log.level") ? agentConfigs.getInteger("system.log.level") : GlobalConstants.LOG_LEVEL_INFO);

            // Each array is ordered memory warning, memory critical, CPU warning, CPU critical;
            // with defaults the packet entry becomes "50,100,25,50".
            final var packetAgentThresholds = new Integer[]{getPacketAgentMemoryWarningThresholdMB(), getPacketAgentMemoryCriticalThresholdMB(), getPacketAgentCPUWarningThresholdPercent(), getPacketAgentCPUCriticalThresholdPercent()};
            final var logAgentThresholds = new Integer[]{getLogAgentMemoryWarningThresholdMB(), getLogAgentMemoryCriticalThresholdMB(), getLogAgentCPUWarningThresholdPercent(), getLogAgentCPUCriticalThresholdPercent()};
            final var metricAgentThresholds = new Integer[]{getMetricAgentMemoryWarningThresholdMB(), getMetricAgentMemoryCriticalThresholdMB(), getMetricAgentCPUWarningThresholdPercent(), getMetricAgentCPUCriticalThresholdPercent()};

            agentHealthThresholds.put(AgentConstants.Agent.PACKET.getName(), String.join(",", Arrays.stream(packetAgentThresholds).map(String::valueOf).toArray(String[]::new)));
            agentHealthThresholds.put(AgentConstants.Agent.LOG.getName(), String.join(",", Arrays.stream(logAgentThresholds).map(String::valueOf).toArray(String[]::new)));
            // Windows event log agents reuse the log agent's threshold string.
            agentHealthThresholds.put(AgentConstants.Agent.WINDOWS_EVENT_LOG.getName(), agentHealthThresholds.get(AgentConstants.Agent.LOG.getName()));
            agentHealthThresholds.put(AgentConstants.Agent.METRIC.getName(), String.join(",", Arrays.stream(metricAgentThresholds).map(String::valueOf).toArray(String[]::new)));

        } catch (final Exception exception) {

            // The failure is only logged, not rethrown, so callers continue with whatever was
            // merged before it.
            LOGGER.warn("failed to init agent config, hence aborting motadata boot process....");

            LOGGER.error(exception);
        }

    }

    public static int getAgentLogRetentionDays() {
        return agentConfigs.containsKey("agent.log.retention.days") ? agentConfigs.getInteger("agent.log.retention.days") : 2;
    }

    public static long getAgentCacheFlushTimerSeconds() {
        // Clamped to 10..300 seconds and returned in milliseconds: 5 gives 10000, 600 gives
        // 300000, absent gives 30000.
        return (agentConfigs.containsKey("cache.flush.timer.seconds") ? Math.max(10, Math.min(300, agentConfigs.getInteger("cache.flush.timer.seconds"))) : 30) * 1000L;
    }

    public static long getAgentCacheFileMaxSizeBytes() {
        // Megabytes converted to bytes; the 1024 MB default yields 1073741824.
        return (agentConfigs.containsKey("cache.file.max.size.mb") ? agentConfigs.getLong("cache.file.max.size.mb") : 1024) * 1024 * 1024L;
    }

    public static long getAgentHealthInspectionTimerSeconds() {
        // Clamped to 60..300 and returned in seconds, default 120.
        return agentConfigs.containsKey("agent.health.inspection.timer.seconds") ? Math.max(60, Math.min(300, agentConfigs.getInteger("agent.health.inspection.timer.seconds"))) : 120L;
    }

    public static int getAgentHealthWindowCount() {

        return agentConfigs.containsKey("agent.health.window.count") ? agentConfigs.getInteger("agent.health.window.count") : 5;
    }

    /**
     * Empty until loadAgentConfigs runs; callers share and can modify this map.
     */
    public static Map<String, String> getAgentHealthThresholds() {
        return agentHealthThresholds;
    }

    public static int getMetricAgentMemoryWarningThresholdMB() {
        return agentConfigs.containsKey("metric.agent.memory.warning.threshold.mb") ? agentConfigs.getInteger("metric.agent.memory.warning.threshold.mb") : 25;
    }

    public static int getMetricAgentMemoryCriticalThresholdMB() {
        return agentConfigs.containsKey("metric.agent.memory.critical.threshold.mb") ? agentConfigs.getInteger("metric.agent.memory.critical.threshold.mb") : 50;
    }

    public static int getLogAgentMemoryWarningThresholdMB() {
        return agentConfigs.containsKey("log.agent.memory.warning.threshold.mb") ? agentConfigs.getInteger("log.agent.memory.warning.threshold.mb") : 50;
    }

    public static int getLogAgentMemoryCriticalThresholdMB() {
        return agentConfigs.containsKey("log.agent.memory.critical.threshold.mb") ? agentConfigs.getInteger("log.agent.memory.critical.threshold.mb") : 100;
    }

    public static int getPacketAgentMemoryWarningThresholdMB() {
        return agentConfigs.containsKey("packet.agent.memory.warning.threshold.mb") ? agentConfigs.getInteger("packet.agent.memory.warning.threshold.mb") : 50;
    }

    public static int getPacketAgentMemoryCriticalThresholdMB() {
        return agentConfigs.containsKey("packet.agent.memory.critical.threshold.mb") ? agentConfigs.getInteger("packet.agent.memory.critical.threshold.mb") : 100;
    }

    public static int getMetricAgentCPUWarningThresholdPercent() {
        return agentConfigs.containsKey("metric.agent.cpu.warning.threshold.percent") ? agentConfigs.getInteger("metric.agent.cpu.warning.threshold.percent") : 10;
    }

    public static int getMetricAgentCPUCriticalThresholdPercent() {
        return agentConfigs.containsKey("metric.agent.cpu.critical.threshold.percent") ? agentConfigs.getInteger("metric.agent.cpu.critical.threshold.percent") : 25;
    }

    public static int getLogAgentCPUWarningThresholdPercent() {
        return agentConfigs.containsKey("log.agent.cpu.warning.threshold.percent") ? agentConfigs.getInteger("log.agent.cpu.warning.threshold.percent") : 50;
    }

    public static int getLogAgentCPUCriticalThresholdPercent() {
        return agentConfigs.containsKey("log.agent.cpu.critical.threshold.percent") ? agentConfigs.getInteger("log.agent.cpu.critical.threshold.percent") : 75;
    }

    public static int getPacketAgentCPUWarningThresholdPercent() {
        return agentConfigs.containsKey("packet.agent.cpu.warning.threshold.percent") ? agentConfigs.getInteger("packet.agent.cpu.warning.threshold.percent") : 25;
    }

    public static int getPacketAgentCPUCriticalThresholdPercent() {
        return agentConfigs.containsKey("packet.agent.cpu.critical.threshold.percent") ? agentConfigs.getInteger("packet.agent.cpu.critical.threshold.percent") : 50;
    }

    public static int getEventPublisherPort() {
        // The default applies only when the key is missing or null.
        return agentConfigs.getInteger("event.publisher.port", 9449);
    }

    public static int getEventSubscriberPort() {
        return agentConfigs.getInteger("event.subscriber.port", 9444);
    }

    public static String getRemoteEventPublisher() {
        return agentConfigs.getString("event.publisher.host", "127.0.0.1");
    }

    public static String getRemoteEventSubscriber() {
        return agentConfigs.getString("event.subscriber.host", "127.0.0.1");
    }

    public static int getAgentMaxEventBacklogQueueSize() {
        // Clamped to 5000..200000: 1000 becomes 5000, 500000 becomes 200000, absent gives 100000.
        return agentConfigs.containsKey("agent.max.event.backlog.queue.size") ? Math.max(5000, Math.min(agentConfigs.getInteger("agent.max.event.backlog.queue.size"), 200000)) : 100000;
    }

    public static int getAgentHTTPServerPort() {
        return agentConfigs.containsKey("http.server.port") ? agentConfigs.getInteger("http.server.port") : 443;
    }

    public static String getAgentEnableStatus(final String status) {
        // Returns the string stored under the given key, or "no" when it is null or empty.
        return CommonUtil.isNotNullOrEmpty(agentConfigs.getString(status)) ? agentConfigs.getString(status) : "no";
    }

    public static JsonObject getAgentConfigs() {
        return agentConfigs;
    }

    public static int getProcessDetectionAttempts() {
        // Reads the raw value with a default of 30 and leaves type conversion to
        // CommonUtil.getInteger.
        return CommonUtil.getInteger(AgentConfigUtil.getAgentConfigs().getValue("agent.process.detection.attempts", 30));
    }

    public static JsonObject getChildAgentConfigs() {
        return childAgentConfigs;
    }

    public static int getShutdownHookTimeoutSeconds() {
        return AgentConfigUtil.getAgentConfigs().getInteger("shutdown.hook.timeout.seconds", 30);
    }

    public static int getAgentPingTimerSeconds() {
        return agentConfigs.containsKey("agent.ping.timer.seconds") ? agentConfigs.getInteger("agent.ping.timer.seconds") : 60;
    }
}
