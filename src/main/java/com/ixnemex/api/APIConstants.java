package com.ixnemex.api;

import com.ixnemex.visualization.VisualizationConstants;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class APIConstants {

    public static final Pattern PATTERN_IP_ADDRESS = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static final Pattern PATTERN_IPV6_ADDRESS = Pattern.compile("^(([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}|([0-9a-fA-F]{1,4}:){1,7}:|([0-9a-fA-F]{1,4}:){1,6}:[0-9a-fA-F]{1,4}|([0-9a-fA-F]{1,4}:){1,5}(:[0-9a-fA-F]{1,4}){1,2}|([0-9a-fA-F]{1,4}:){1,4}(:[0-9a-fA-F]{1,4}){1,3}|([0-9a-fA-F]{1,4}:){1,3}(:[0-9a-fA-F]{1,4}){1,4}|([0-9a-fA-F]{1,4}:){1,2}(:[0-9a-fA-F]{1,4}){1,5}|[0-9a-fA-F]{1,4}:(:[0-9a-fA-F]{1,4}){1,6}|:((:[0-9a-fA-F]{1,4}){1,7}|:)|fe80:(:[0-9a-fA-F]{0,4}){0,4}%[0-9a-zA-Z]+|::(ffff(:0{1,4})?:)?((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)|([0-9a-fA-F]{1,4}:){1,4}:((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d))$");

    // cookie the agent sends with its log upload to the app (agent/AgentManager)
    public static final String COOKIE = "client.id=motadata-agent";

    // required fields of a query request per visualization category: top level field -> required fields of its nested object(s)
    public static final Map<String, Map<String, Set<String>>> QUERY_RULES = Map.of(
            VisualizationConstants.VisualizationCategory.HISTOGRAM.getName(), Map.of("type", Set.of(), "queries", Set.of("data.point", "aggregator"), "timeline", Set.of("from.date", "from.time", "to.date", "to.time")),
            VisualizationConstants.VisualizationCategory.GRID.getName(), Map.of("type", Set.of(), "queries", Set.of("data.point", "aggregator"), "timeline", Set.of("from.date", "from.time", "to.date", "to.time")));

    // property that names a referencing item, by the entity name the references are grouped under
    public static final Map<String, String> REF_PROPS_BY_ENTITY = Map.ofEntries(
            Map.entry(Entity.OBJECT.getName(), "object.name"),
            Map.entry(Entity.AGENT.getName(), "object.name"),
            Map.entry(Entity.CONFIGURATION.getName(), "object.name"),
            Map.entry(Entity.METRIC.getName(), "metric.name"),
            Map.entry("apps", "metric.name"),
            Map.entry(Entity.DISCOVERY.getName(), "discovery.name"),
            Map.entry(Entity.GROUP.getName(), "group.name"),
            Map.entry(Entity.USER.getName(), "user.name"),
            Map.entry(Entity.METRIC_PLUGIN.getName(), "metric.plugin.name"),
            Map.entry(Entity.RUNBOOK_PLUGIN.getName(), "runbook.plugin.name"),
            Map.entry(Entity.TOPOLOGY_PLUGIN.getName(), "topology.plugin.name"),
            Map.entry(Entity.METRIC_POLICY.getName(), "policy.name"),
            Map.entry(Entity.EVENT_POLICY.getName(), "policy.name"),
            Map.entry(Entity.CONFIG_TEMPLATE.getName(), "config.template.name"),
            Map.entry(Entity.MAIL_SERVER_CONFIGURATION.getName(), "mail.server.host"),
            Map.entry(Entity.SNMP_TRAP_FORWARDER.getName(), "snmp.trap.forwarder.name"),
            Map.entry(Entity.COMPLIANCE_BENCHMARK.getName(), "compliance.benchmark.name"),
            Map.entry(Entity.COMPLIANCE_POLICY.getName(), "compliance.policy.name"),
            Map.entry(Entity.BACKUP_PROFILE.getName(), "backup.profile.name"),
            Map.entry(Entity.PERSONAL_ACCESS_TOKEN.getName(), "personal.access.token.name"),
            Map.entry(Entity.INTEGRATION.getName(), "integration.type"),
            Map.entry(Entity.EVENT_SOURCE.getName(), "event.source"),
            Map.entry(Entity.DASHBOARD.getName(), "dashboard.name"),
            Map.entry(Entity.TEMPLATE.getName(), "template.name"));

    private APIConstants() {

    }

    public enum Entity {

        AGENT("Agent"),
        BACKUP_PROFILE("Backup Profile"),
        COMPLIANCE_BENCHMARK("Compliance Benchmark"),
        COMPLIANCE_POLICY("Compliance Policy"),
        CONFIGURATION("Configuration"),
        CONFIG_TEMPLATE("Config Template"),
        CREDENTIAL_PROFILES("Credential Profile"),
        DASHBOARD("Dashboard"),
        DEPENDENCY_MAPPER("Dependency Mapper"),
        DISCOVERY("Discovery"),
        EVENT_POLICY("Event Policy"),
        EVENT_SOURCE("Event Source"),
        GROUP("Group"),
        INTEGRATION("Integration"),
        LOG_PARSER("Log Parser"),
        MAIL_SERVER_CONFIGURATION("Mail Server Configuration"),
        METRIC("Metric"),
        METRIC_PLUGIN("Metric Plugin"),
        METRIC_POLICY("Metric Policy"),
        OBJECT("Monitor"),
        PERSONAL_ACCESS_TOKEN("Personal Access Token"),
        REMOTE_EVENT_PROCESSOR("Remote Event Processor"),
        RUNBOOK_PLUGIN("Runbook Plugin"),
        SCHEDULER("Scheduler"),
        SNMP_TRAP_FORWARDER("SNMP Trap Forwarder"),
        TEMPLATE("Template"),
        TOPOLOGY_PLUGIN("Topology Plugin"),
        USER("User"),
        USER_ROLE("User Role"),
        WIDGET("Widget");

        private final String name;

        Entity(final String name) {

            this.name = name;
        }

        public String getName() {

            return name;
        }
    }

    public enum ReferenceEntityPropertyType {

        VALUE,
        MULTI_VALUE,
        MULTIMAP_VALUE,
        CONTEXT_VALUE
    }
}
