/*
 * Holds shared definitions for the agent modules: agent and status-type names with reverse lookup,
 * JSON keys, and values read once from agent configuration. It also has a helper that enables or
 * disables an object's metrics when its metric agent status changes.
 */
package com.ixnemex.agent;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.AgentConfigUtil;

import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class AgentConstants {

    public enum Agent {

        METRIC("metric"), LOG("log"), WINDOWS_EVENT_LOG("windows.event.log"), PACKET("packet");

        /**
         * Reverse lookup from name to constant. valueOfName returns null for a name with no
         * constant, for example "Metric" with a capital letter, since the match is exact and
         * case-sensitive.
         */
        private static final Map<String, Agent> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(Agent::getName, e -> e)));

        private final String name;

        Agent(String name) {
            this.name = name;
        }

        public static Agent valueOfName(String name) {

            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum AgentStatusType {

        HEARTBEAT("Heartbeat"), PING("Ping");

        private static final Map<String, AgentStatusType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(AgentStatusType::getName, e -> e)));

        private final String name;

        AgentStatusType(String name) {
            this.name = name;
        }

        public static AgentStatusType valueOfName(String name) {

            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public final static String CPU_PERCENT = "cpu.percent";
    public final static String MEMORY_MB = "memory.mb";
    public final static String AGENT = "agent";
    public final static String AGENT_TYPE = "agent.type";
    public final static String AGENT_HEALTH_DIAGNOSIS = "agent.health.diagnosis";
    public final static String METRIC_AGENT_STATUS = "metric.agent.status";
    public final static String PACKET_AGENT_STATUS = "packet.agent.status";
    public final static String LOG_AGENT_STATUS = "log.agent.status";
    public final static String PACKET_AGENT_APPLICATIONS = "applications";
    public final static String AGENT_RESTART_REQUIRED ="agent.restart.required";
    /**
     * Read from agent configuration once, when this class is first loaded, so later configuration
     * changes do not alter it.
     */
    public final static int AGENT_PING_INTERVAL_SECONDS = AgentConfigUtil.getAgentPingTimerSeconds();
    public final static String AGENT_CACHE_PATH = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "agent-cache";
    public final static String AGENT_COMPRESSED_LOG = "agent-logs.zip";
    /**
     * Immutable set of the four agent type names. Set.of has no fixed iteration order, so loops
     * over it visit the types in an unspecified order.
     */
    public final static Set<String> agents = Set.of(Agent.METRIC.getName(), Agent.PACKET.getName(), Agent.LOG.getName(), Agent.WINDOWS_EVENT_LOG.getName());

    public final static int MEMORY_WARNING_THRESHOLD_MB = 0;
    public final static int MEMORY_CRITICAL_THRESHOLD_MB = 1;
    public final static int CPU_WARNING_THRESHOLD_PERCENT = 2;
    public final static int CPU_CRITICAL_THRESHOLD_PERCENT = 3;

    private AgentConstants() {

    }

    /**
     * Expects "agent.configs" as a JSON string and "id" as the agent id. The new metric agent
     * status is compared with the one in the agent config store, so this must run before the store
     * takes the new configs, or no change is seen.
     */
    public static void updateMetric(final JsonObject event) {

        final String status = new JsonObject(event.getString("agent.configs")).getJsonObject(AGENT)
                .getString(METRIC_AGENT_STATUS);

        // enable or disable all non-availability metrics of the object when the metric agent status changed
        if (!status.equalsIgnoreCase(new JsonObject(AgentConfigStore.getStore().getItem(event.getLong("id"))
                .getString("agent.configs")).getJsonObject(AGENT).getString(METRIC_AGENT_STATUS))) {

            // Example: if the stored status is "no" and the new one is "Yes", they differ ignoring
            // case, so every metric of the agent's object except the availability plugin gets a
            // metric.enable message. Any other new value sends metric.disable. The admin field is
            // the event's user.name, or "admin" when that is absent.
            MetricConfigStore.getStore().getItemsByObject(ObjectConfigStore.getStore().getItemByAgentId(event.getLong("id")).getLong("id")).stream().filter(item -> !item.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.AVAILABILITY.getName()))
                    .forEach(item -> Bootstrap.vertx().eventBus().send(status.equalsIgnoreCase("yes") ? "metric.enable" : "metric.disable",
                            new JsonObject().put("copy.required", false).put("id", item.getLong("id")).put("admin", (event.containsKey("user.name") ? event.getString("user.name") : "admin"))));

        }
    }

}
