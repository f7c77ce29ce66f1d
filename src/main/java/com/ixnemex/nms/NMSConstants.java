package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class NMSConstants {

    private static final Logger LOGGER = new Logger(NMSConstants.class, "nms", "NMS Constants");

    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(300000L);

    // object types polled by the generic snmp device plugin
    private static final Set<Type> SNMP_DEVICE_TYPES = EnumSet.of(Type.SNMP_DEVICE, Type.SWITCH, Type.ROUTER, Type.FIREWALL, Type.PRINTER, Type.LOAD_BALANCER, Type.UPS, Type.WIRELESS_CONTROLLER, Type.HARDWARE_SENSOR, Type.EMAIL_GATEWAY);

    private static final List<Type> APPLICATIONS = List.of(Type.ORACLE_DATABASE, Type.SQL_SERVER, Type.POSTGRESQL, Type.MYSQL, Type.MARIADB, Type.IBM_DB2, Type.SYBASE, Type.SAP_HANA, Type.SAP_MAXDB,
            Type.APACHE_TOMCAT, Type.IBM_WEBSPHERE, Type.IBM_MQ, Type.MSMQ, Type.RABBITMQ, Type.WILDFLY, Type.MICROSOFT_IIS, Type.APACHE_HTTP, Type.LIGHTTPD, Type.HA_PROXY, Type.NGINX,
            Type.ZIMBRA, Type.WINDOWS_RDP, Type.ACTIVE_DIRECTORY, Type.BIND9, Type.WINDOWS_DNS, Type.LINUX_DHCP, Type.WINDOWS_DHCP, Type.EXCHANGE_CLIENT_ACCESS_ROLE,
            Type.EXCHANGE_EDGE_TRANSPORT_ROLE, Type.EXCHANGE_MAILBOX, Type.EXCHANGE_MAILBOX_ROLE);

    // base metric plugin of each object type: the snmp device plugin for snmp devices, else the plugin of the same constant name
    private static final Map<Type, String> METRIC_PLUGINS_BY_TYPE = new EnumMap<>(Type.class);

    static {

        final var plugins = Arrays.stream(MetricPlugin.values()).collect(Collectors.toMap(Enum::name, MetricPlugin::getName));

        for (final var type : Type.values()) {

            if (SNMP_DEVICE_TYPES.contains(type)) {

                METRIC_PLUGINS_BY_TYPE.put(type, MetricPlugin.SNMP_DEVICE.getName());

            } else if (plugins.containsKey(type.name())) {

                METRIC_PLUGINS_BY_TYPE.put(type, plugins.get(type.name()));
            }
        }
    }

    public static final int PING_CHECK_TIMEOUT_SECONDS = MotadataConfigUtil.getPingCheckTimeoutSeconds();

    public static final Set<String> APPLICATION_TYPES = APPLICATIONS.stream().map(Type::getName).collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));

    public static final Set<String> APPLICATION_PLUGINS = APPLICATIONS.stream().map(NMSConstants::getMetricPlugin).collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));

    public static final Set<String> CLOUD_TYPES = setOf(Type.AWS_CLOUD.getName(), Type.AZURE_CLOUD.getName(), Type.OFFICE_365.getName());

    public static final Set<String> CLOUD_PLUGINS = METRIC_PLUGINS_BY_TYPE.entrySet().stream().filter(entry -> getCategory(entry.getKey()) == Category.CLOUD).map(Map.Entry::getValue).collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));

    public static final Set<String> CUSTOM_METRIC_TYPES = setOf(MetricPlugin.CUSTOM.getName(), MetricPlugin.DATABASE.getName(), MetricPlugin.SNMP_METRIC.getName());

    public static final Set<String> NETWORK_DEVICES = setOf(Type.SNMP_DEVICE.getName(), Type.SWITCH.getName(), Type.ROUTER.getName(), Type.FIREWALL.getName(), Type.PRINTER.getName(),
            Type.LOAD_BALANCER.getName(), Type.UPS.getName(), Type.WIRELESS_CONTROLLER.getName(), Type.HARDWARE_SENSOR.getName(), Type.EMAIL_GATEWAY.getName(), Type.RUCKUS_WIRELESS.getName());

    public static final Set<String> VIRTUALIZATION_TYPES = setOf(Type.VCENTER.getName(), Type.VMWARE_ESXI.getName(), Type.HYPER_V_CLUSTER.getName(), Type.HYPER_V.getName(),
            Type.CITRIX_XEN_CLUSTER.getName(), Type.CITRIX_XEN.getName());

    public static final Set<String> VIRTUALIZATION_CLUSTER_TYPES = setOf(Type.VCENTER.getName(), Type.HYPER_V_CLUSTER.getName(), Type.CITRIX_XEN_CLUSTER.getName());

    public static final Set<String> HCI_TYPES = setOf(Type.PRISM.getName(), Type.NUTANIX.getName());

    public static final Set<String> HCI_CLUSTER_TYPES = setOf(Type.PRISM.getName());

    public static final List<String> IPSLA_METRIC_PLUGINS = Collections.unmodifiableList(Arrays.asList(MetricPlugin.IPSLA_ICMP_ECHO.getName(), MetricPlugin.IPSLA_ICMP_JITTER.getName(), MetricPlugin.IPSLA_PATH_ECHO.getName()));

    // instance key of the poll result ("interface", "esxi.vm", ...) by metric plugin
    public static final Map<String, String> DISCOVERABLE_INSTANCES = mapOf(Map.ofEntries(
            Map.entry(MetricPlugin.SNMP_INTERFACE.getName(), "interface"),
            Map.entry(MetricPlugin.VMWARE_ESXI_VM.getName(), "esxi.vm"),
            Map.entry(MetricPlugin.HYPER_V_VM.getName(), "hyperv.vm"),
            Map.entry(MetricPlugin.CITRIX_XEN_VM.getName(), "citrix.xen.vm"),
            Map.entry(MetricPlugin.NUTANIX_VM.getName(), "nutanix.vm"),
            Map.entry(MetricPlugin.CISCO_WIRELESS_ACCESS_POINT.getName(), "cisco.wireless.access.point"),
            Map.entry(MetricPlugin.ARUBA_WIRELESS_ACCESS_POINT.getName(), "aruba.wireless.access.point"),
            Map.entry(MetricPlugin.RUCKUS_WIRELESS_ACCESS_POINT.getName(), "ruckus.wireless.access.point"),
            Map.entry(MetricPlugin.LINUX_PROCESS.getName(), Type.SYSTEM_PROCESS.getName()),
            Map.entry(MetricPlugin.WINDOWS_PROCESS.getName(), Type.SYSTEM_PROCESS.getName()),
            Map.entry(MetricPlugin.IBM_AIX_PROCESS.getName(), Type.SYSTEM_PROCESS.getName()),
            Map.entry(MetricPlugin.HP_UX_PROCESS.getName(), Type.SYSTEM_PROCESS.getName()),
            Map.entry(MetricPlugin.SOLARIS_PROCESS.getName(), Type.SYSTEM_PROCESS.getName()),
            Map.entry(MetricPlugin.WINDOWS_SERVICE.getName(), Type.SYSTEM_SERVICE.getName()),
            Map.entry(MetricPlugin.NETWORK_SERVICE.getName(), "network.service"),
            Map.entry(MetricPlugin.LINUX_FILE.getName(), "system.file"),
            Map.entry(MetricPlugin.WINDOWS_FILE.getName(), "system.file"),
            Map.entry(MetricPlugin.LINUX_DIR.getName(), "system.dir"),
            Map.entry(MetricPlugin.WINDOWS_DIR.getName(), "system.dir")));

    // instance type used for instance tags by metric plugin; wan link probes share "ipsla"
    public static final Map<String, String> INSTANCE_TYPES = Stream.concat(DISCOVERABLE_INSTANCES.entrySet().stream(), IPSLA_METRIC_PLUGINS.stream().map(plugin -> Map.entry(plugin, "ipsla")))
            .collect(Collectors.collectingAndThen(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue), Collections::unmodifiableMap));

    // metric plugins by instance type, the reverse of INSTANCE_TYPES
    public static final Map<String, JsonArray> PLUGIN_BY_INSTANCES = INSTANCE_TYPES.entrySet().stream()
            .collect(Collectors.collectingAndThen(Collectors.groupingBy(Map.Entry::getValue, Collectors.collectingAndThen(Collectors.mapping(Map.Entry::getKey, Collectors.toList()), JsonArray::new)), Collections::unmodifiableMap));

    // key under which the provisioned instance names of a metric plugin are kept per object (see MetricConfigStore)
    public static final Map<String, String> DISCOVERABLE_INSTANCE_PLUGINS = mapOf(Map.ofEntries(
            Map.entry(MetricPlugin.SNMP_INTERFACE.getName(), "interfaces"),
            Map.entry(MetricPlugin.VMWARE_ESXI_VM.getName(), "vms"),
            Map.entry(MetricPlugin.HYPER_V_VM.getName(), "vms"),
            Map.entry(MetricPlugin.CITRIX_XEN_VM.getName(), "vms"),
            Map.entry(MetricPlugin.NUTANIX_VM.getName(), "vms"),
            Map.entry(MetricPlugin.CISCO_WIRELESS_ACCESS_POINT.getName(), "access.points"),
            Map.entry(MetricPlugin.ARUBA_WIRELESS_ACCESS_POINT.getName(), "access.points"),
            Map.entry(MetricPlugin.RUCKUS_WIRELESS_ACCESS_POINT.getName(), "access.points"),
            Map.entry(MetricPlugin.LINUX_PROCESS.getName(), "processes"),
            Map.entry(MetricPlugin.WINDOWS_PROCESS.getName(), "processes"),
            Map.entry(MetricPlugin.IBM_AIX_PROCESS.getName(), "processes"),
            Map.entry(MetricPlugin.HP_UX_PROCESS.getName(), "processes"),
            Map.entry(MetricPlugin.SOLARIS_PROCESS.getName(), "processes"),
            Map.entry(MetricPlugin.WINDOWS_SERVICE.getName(), "services"),
            Map.entry(MetricPlugin.NETWORK_SERVICE.getName(), "network.services"),
            Map.entry(MetricPlugin.LINUX_FILE.getName(), "files"),
            Map.entry(MetricPlugin.WINDOWS_FILE.getName(), "files"),
            Map.entry(MetricPlugin.LINUX_DIR.getName(), "directories"),
            Map.entry(MetricPlugin.WINDOWS_DIR.getName(), "directories"),
            Map.entry(MetricPlugin.IPSLA_ICMP_ECHO.getName(), "wan.links"),
            Map.entry(MetricPlugin.IPSLA_ICMP_JITTER.getName(), "wan.links"),
            Map.entry(MetricPlugin.IPSLA_PATH_ECHO.getName(), "wan.links")));

    // metric holding the ip address of an instance, by instance type
    public static final Map<String, String> INSTANCE_IP_METRICS = mapOf(Map.ofEntries(
            Map.entry("interface", "interface.ip.address"),
            Map.entry("esxi.vm", "esxi.vm.ip"),
            Map.entry("hyperv.vm", "hyperv.vm.ip"),
            Map.entry("citrix.xen.vm", "citrix.xen.vm.ip"),
            Map.entry("nutanix.vm", "nutanix.vm.ip")));

    // instance plugins whose instances come from the poll result only, without provisioned objects
    public static final Set<String> DUMMY_INSTANCE_PLUGINS = setOf(MetricPlugin.CISCO_WIRELESS_CLIENT.getName(), MetricPlugin.ARUBA_WIRELESS_CLIENT.getName(), MetricPlugin.RUCKUS_WIRELESS_CLIENT.getName(),
            MetricPlugin.CISCO_VEDGE_TUNNEL.getName(), MetricPlugin.VCENTER_CLUSTER.getName(), MetricPlugin.VCENTER_DATA_CENTER.getName(), MetricPlugin.PRISM_CLUSTER.getName(),
            MetricPlugin.CISCO_UCS_CHASSIS.getName(), MetricPlugin.CISCO_UCS_FABRIC_INTERCONNECT.getName(), MetricPlugin.CISCO_UCS_RACK_MOUNT.getName(), MetricPlugin.ORACLE_SESSION.getName(),
            MetricPlugin.SQL_SERVER_SESSION.getName(), MetricPlugin.POSTGRESQL_SESSION.getName(), MetricPlugin.IBM_DB2_SESSION.getName(), MetricPlugin.SAP_HANA_SESSION.getName());

    // metric plugins polling only the instances found by a rediscover job
    public static final Set<String> REDISCOVER_JOB_METRIC_PLUGINS = DISCOVERABLE_INSTANCE_PLUGINS.keySet().stream().filter(plugin -> !plugin.equalsIgnoreCase(MetricPlugin.NETWORK_SERVICE.getName()))
            .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));

    // plugin of the process/service metric of a server type by the type of the discovered application object
    public static final Map<String, JsonObject> PLUGINS_BY_OBJECT_TYPE = mapOf(Map.ofEntries(
            Map.entry(Type.WINDOWS.getName(), new JsonObject().put(Type.SYSTEM_PROCESS.getName(), MetricPlugin.WINDOWS_PROCESS.getName()).put(Type.SYSTEM_SERVICE.getName(), MetricPlugin.WINDOWS_SERVICE.getName())),
            Map.entry(Type.LINUX.getName(), new JsonObject().put(Type.SYSTEM_PROCESS.getName(), MetricPlugin.LINUX_PROCESS.getName())),
            Map.entry(Type.IBM_AIX.getName(), new JsonObject().put(Type.SYSTEM_PROCESS.getName(), MetricPlugin.IBM_AIX_PROCESS.getName())),
            Map.entry(Type.HP_UX.getName(), new JsonObject().put(Type.SYSTEM_PROCESS.getName(), MetricPlugin.HP_UX_PROCESS.getName())),
            Map.entry(Type.SOLARIS.getName(), new JsonObject().put(Type.SYSTEM_PROCESS.getName(), MetricPlugin.SOLARIS_PROCESS.getName()))));

    // dependency level of a topology protocol: layer 2 protocols are level six, layer 3 protocols level five
    public static final Map<String, Byte> LEVELS_BY_NETWORK_PROTOCOLS = mapOf(Map.ofEntries(
            Map.entry(TopologyProtocol.CDP.getName(), AIOpsConstants.DependencyLevel.SIX.getName()),
            Map.entry(TopologyProtocol.LLDP.getName(), AIOpsConstants.DependencyLevel.SIX.getName()),
            Map.entry(TopologyProtocol.SPM.getName(), AIOpsConstants.DependencyLevel.SIX.getName()),
            Map.entry(TopologyProtocol.OSPF.getName(), AIOpsConstants.DependencyLevel.FIVE.getName()),
            Map.entry(TopologyProtocol.IS_IS.getName(), AIOpsConstants.DependencyLevel.FIVE.getName()),
            Map.entry(TopologyProtocol.BGP.getName(), AIOpsConstants.DependencyLevel.FIVE.getName())));

    // request-only fields dropped from poll responses and tracked event contexts
    public static final Set<String> GARBAGE_FIELDS = setOf("script", "parsing.script", "metric.plugin.variables", "snmp.check.timeout.seconds", "discover.down.interface.status");

    // percentage of the metric poller workers reserved for each category
    private static final Map<Category, Integer> POLLER_WORKERS_BY_CATEGORY_PERCENT = Map.ofEntries(
            Map.entry(Category.SERVER, 15),
            Map.entry(Category.NETWORK, 15),
            Map.entry(Category.VIRTUALIZATION, 8),
            Map.entry(Category.CLOUD, 8),
            Map.entry(Category.SERVICE_CHECK, 15),
            Map.entry(Category.OTHER, 8),
            Map.entry(Category.HCI, 8),
            Map.entry(Category.SDN, 8),
            Map.entry(Category.STORAGE, 8),
            Map.entry(Category.CUSTOM, 7));

    // base plugins of the monitored object types (cloud ones are in CLOUD_PLUGINS)
    private static final Set<String> BASE_TYPE_METRIC_PLUGINS = METRIC_PLUGINS_BY_TYPE.entrySet().stream().filter(entry -> entry.getKey() != Type.NETWORK_SERVICE && getCategory(entry.getKey()) != Category.CLOUD)
            .map(Map.Entry::getValue).collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));

    private NMSConstants() {

    }

    // read-only collections that answer lookups of a missing (null) value with false/null
    private static Set<String> setOf(final String... items) {

        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(items)));
    }

    private static <V> Map<String, V> mapOf(final Map<String, V> items) {

        return Collections.unmodifiableMap(new HashMap<>(items));
    }

    public static Category getCategory(final Type type) {

        if (type == null) {

            return Category.OTHER;
        }

        final Category category;

        switch (type) {

            case LINUX, WINDOWS, IBM_AIX, HP_UX, SOLARIS, WINDOWS_CLUSTER, APACHE_HTTP, APACHE_TOMCAT, IBM_WEBSPHERE, WILDFLY, IBM_MQ, MSMQ, RABBITMQ,
                 MICROSOFT_IIS, LIGHTTPD, HA_PROXY, NGINX, ORACLE_DATABASE, SQL_SERVER, POSTGRESQL, MYSQL, MARIADB, IBM_DB2, SYBASE, SAP_HANA, SAP_MAXDB, ZIMBRA,
                 WINDOWS_RDP, ACTIVE_DIRECTORY, BIND9, WINDOWS_DNS, LINUX_DHCP, WINDOWS_DHCP, EXCHANGE_CLIENT_ACCESS_ROLE, EXCHANGE_EDGE_TRANSPORT_ROLE,
                 EXCHANGE_MAILBOX, EXCHANGE_MAILBOX_ROLE -> category = Category.SERVER;

            case SNMP_DEVICE, SWITCH, ROUTER, FIREWALL, PRINTER, LOAD_BALANCER, UPS, WIRELESS_CONTROLLER, HARDWARE_SENSOR, EMAIL_GATEWAY, CISCO_WIRELESS,
                 ARUBA_WIRELESS, RUCKUS_WIRELESS, CISCO_MERAKI -> category = Category.NETWORK;

            case VMWARE_ESXI, VCENTER, HYPER_V, HYPER_V_CLUSTER, CITRIX_XEN, CITRIX_XEN_CLUSTER -> category = Category.VIRTUALIZATION;

            case NUTANIX, PRISM -> category = Category.HCI;

            case CISCO_VMANAGE, CISCO_VSMART, CISCO_VBOND, CISCO_VEDGE -> category = Category.SDN;

            case AWS_CLOUD, AZURE_CLOUD, OFFICE_365, AMAZON_CLOUD_FRONT, AWS_AUTO_SCALING, AMAZON_DOCUMENTDB, AWS_LAMBDA, AMAZON_SQS, AWS_ELASTIC_BEANSTALK,
                 AMAZON_DYNAMO_DB, AMAZON_SNS, AMAZON_S3, AMAZON_RDS, AMAZON_EC2, AWS_ELB, AMAZON_EBS, AZURE_COSMOS_DB, AZURE_VM, AZURE_WEB_APP, AZURE_MYSQL,
                 AZURE_POSTGRESQL, AZURE_SERVICE_BUS, AZURE_APPLICATION_GATEWAY, AZURE_FUNCTION, AZURE_LOAD_BALANCER, AZURE_VM_SCALE_SET, AZURE_CDN,
                 AZURE_STORAGE, AZURE_SQL_DATABASE -> category = Category.CLOUD;

            case PING, PORT, URL, DNS, NTP, RADIUS, FTP, DOMAIN, EMAIL, CERTIFICATE -> category = Category.SERVICE_CHECK;

            default -> category = Category.OTHER;
        }

        return category;
    }

    // type of the cloud account a cloud service belongs to
    public static Type getCloudType(final Type type) {

        final Type cloudType;

        switch (type) {

            case AWS_CLOUD, AMAZON_CLOUD_FRONT, AWS_AUTO_SCALING, AMAZON_DOCUMENTDB, AWS_LAMBDA, AMAZON_SQS, AWS_ELASTIC_BEANSTALK, AMAZON_DYNAMO_DB,
                 AMAZON_SNS, AMAZON_S3, AMAZON_RDS, AMAZON_EC2, AWS_ELB, AMAZON_EBS -> cloudType = Type.AWS_CLOUD;

            case AZURE_CLOUD, AZURE_COSMOS_DB, AZURE_VM, AZURE_WEB_APP, AZURE_MYSQL, AZURE_POSTGRESQL, AZURE_SERVICE_BUS, AZURE_APPLICATION_GATEWAY,
                 AZURE_FUNCTION, AZURE_LOAD_BALANCER, AZURE_VM_SCALE_SET, AZURE_CDN, AZURE_STORAGE, AZURE_SQL_DATABASE -> cloudType = Type.AZURE_CLOUD;

            default -> cloudType = type;
        }

        return cloudType;
    }

    // sdn devices are discovered through their vManage
    public static Type getSDNType(final Type type) {

        return type == Type.CISCO_VSMART || type == Type.CISCO_VBOND || type == Type.CISCO_VEDGE ? Type.CISCO_VMANAGE : type;
    }

    public static String getMetricPlugin(final Type type) {

        return type != null ? METRIC_PLUGINS_BY_TYPE.getOrDefault(type, "") : "";
    }

    public static Protocol getProtocol(final Type type) {

        if (type == null) {

            return null;
        }

        final Protocol protocol;

        switch (type) {

            case LINUX, IBM_AIX, HP_UX, SOLARIS, LINUX_DHCP, BIND9, ZIMBRA -> protocol = Protocol.SSH;

            case WINDOWS, WINDOWS_CLUSTER, HYPER_V, HYPER_V_CLUSTER, MICROSOFT_IIS, MSMQ, ACTIVE_DIRECTORY, WINDOWS_DNS, WINDOWS_DHCP, WINDOWS_RDP,
                 EXCHANGE_CLIENT_ACCESS_ROLE, EXCHANGE_EDGE_TRANSPORT_ROLE, EXCHANGE_MAILBOX, EXCHANGE_MAILBOX_ROLE -> protocol = Protocol.POWERSHELL;

            case APACHE_HTTP, APACHE_TOMCAT, IBM_WEBSPHERE, WILDFLY, RABBITMQ, NGINX, LIGHTTPD, HA_PROXY, VMWARE_ESXI, VCENTER, CITRIX_XEN,
                 CITRIX_XEN_CLUSTER, NUTANIX, PRISM, CISCO_UCS, CISCO_VMANAGE -> protocol = Protocol.HTTP_HTTPS;

            default -> protocol = null;
        }

        return protocol;
    }

    public static Type getType(final String osName) {

        final var name = osName != null ? osName.toLowerCase() : "";

        final Type type;

        if (name.contains("windows")) {

            type = Type.WINDOWS;

        } else if (name.contains("aix")) {

            type = Type.IBM_AIX;

        } else if (name.contains("hp-ux")) {

            type = Type.HP_UX;

        } else if (name.contains("sunos") || name.contains("solaris")) {

            type = Type.SOLARIS;

        } else {

            type = Type.LINUX;
        }

        return type;
    }

    // ids of the groups named after the type or its category
    public static JsonArray getGroups(final Type type) {

        final var category = getCategory(type).getName();

        final var groups = GroupConfigStore.getStore().getItems();

        final var ids = new JsonArray();

        for (var index = 0; index < groups.size(); index++) {

            final var group = groups.getJsonObject(index);

            if (group.getString("group.name", "").equalsIgnoreCase(type.getName()) || group.getString("group.name", "").equalsIgnoreCase(category)) {

                ids.add(group.getLong("id"));
            }
        }

        return ids;
    }

    public static boolean isWireless(final Type type) {

        return type == Type.CISCO_WIRELESS || type == Type.ARUBA_WIRELESS || type == Type.RUCKUS_WIRELESS;
    }

    public static boolean isHypervisor(final String objectType) {

        final var category = getCategory(Type.valueOfName(objectType));

        return category == Category.VIRTUALIZATION || category == Category.HCI;
    }

    public static boolean isVirtualizationCluster(final String objectType) {

        return VIRTUALIZATION_CLUSTER_TYPES.contains(objectType);
    }

    public static boolean isHCICluster(final String objectType) {

        return HCI_CLUSTER_TYPES.contains(objectType);
    }

    public static boolean isBaseTypeMetricPlugin(final String metricPlugin) {

        return BASE_TYPE_METRIC_PLUGINS.contains(metricPlugin);
    }

    public static boolean isVirtualMachineMetric(final String metricPlugin) {

        return MetricPlugin.VMWARE_ESXI_VM.getName().equalsIgnoreCase(metricPlugin) || MetricPlugin.HYPER_V_VM.getName().equalsIgnoreCase(metricPlugin)
                || MetricPlugin.CITRIX_XEN_VM.getName().equalsIgnoreCase(metricPlugin) || MetricPlugin.NUTANIX_VM.getName().equalsIgnoreCase(metricPlugin);
    }

    public static boolean isAccessPointMetric(final String metricPlugin) {

        return MetricPlugin.CISCO_WIRELESS_ACCESS_POINT.getName().equalsIgnoreCase(metricPlugin) || MetricPlugin.ARUBA_WIRELESS_ACCESS_POINT.getName().equalsIgnoreCase(metricPlugin)
                || MetricPlugin.RUCKUS_WIRELESS_ACCESS_POINT.getName().equalsIgnoreCase(metricPlugin);
    }

    public static boolean isWANLinkMetric(final String metricPlugin) {

        return IPSLA_METRIC_PLUGINS.contains(metricPlugin);
    }

    // objects reached over snmp or behind a cloud/api endpoint need no ping check before discovery
    public static boolean pingCheckRequire(final Type type) {

        final var category = getCategory(type);

        return type != null && type != Type.CISCO_MERAKI && category != Category.CLOUD && category != Category.SERVICE_CHECK;
    }

    // objects reached over a tcp port (ssh, winrm, https, application ports) get a port check before discovery and polling
    public static boolean portCheckRequire(final Type type) {

        final var category = getCategory(type);

        return type == Type.PORT || type == Type.RUCKUS_WIRELESS || type == Type.CISCO_UCS
                || (type != null && (category == Category.SERVER || category == Category.VIRTUALIZATION || category == Category.HCI || category == Category.SDN));
    }

    public static int getPollerWorkersByCategory(final Category category) {

        final var workers = Math.round(CommonUtil.getFloat(POLLER_WORKERS_BY_CATEGORY_PERCENT.getOrDefault(category, 0) * MotadataConfigUtil.getMetricPollerWorkers()) / 100.0F);

        return workers == 0 ? 1 : workers;
    }

    // every rediscover job gets its own share of rediscovery workers
    public static int getRediscoveryWorkersByJob(final RediscoverJob rediscoverJob) {

        return MotadataConfigUtil.getRediscoveryWorkers();
    }

    public static int getTopologyWorkersByPluginType(final TopologyPluginType topologyPluginType) {

        return Math.max(1, MotadataConfigUtil.getTopologyWorkers() / TopologyPluginType.values().length);
    }

    // timeout class of a metric by its timeout seconds, matching the batch timeouts of the poller
    public static byte getMetricTimeoutValueType(final JsonObject metric) {

        final var timeout = metric.getInteger("timeout", 60);

        final MetricTimeoutValueType type;

        if (timeout <= 60) {

            type = MetricTimeoutValueType.SMALL;

        } else if (timeout <= 150) {

            type = MetricTimeoutValueType.MEDIUM;

        } else if (timeout <= 300) {

            type = MetricTimeoutValueType.LARGE;

        } else {

            type = MetricTimeoutValueType.EXTRA_LARGE;
        }

        return type.getName();
    }

    // next timeout class in round robin order
    public static MetricTimeoutValueType getIncrementedMetricTimeoutValueType(final MetricTimeoutValueType type) {

        return MetricTimeoutValueType.values()[(type.ordinal() + 1) % MetricTimeoutValueType.values().length];
    }

    public static int getSNMPCheckTimeoutSeconds(final MetricTimeoutValueType type) {

        return Math.max(1, MotadataConfigUtil.getMetricPollerBatchTimeoutSeconds(type) / 10);
    }

    public static String getErrorCode(final JsonObject output) {

        return output != null && output.getValue(WorkerUtil.EXIT_CODE) != null && WorkerUtil.ABNORMAL_PROCESS_EXIT_CODES.contains(output.getInteger(WorkerUtil.EXIT_CODE)) ? "MD115" : "MD031";
    }

    // credential profiles of the discovery: cli (ssh/telnet) profiles for config management, the others for monitoring
    public static JsonArray filterCredentialProfiles(final JsonObject event, final boolean config) {

        final var profiles = CredentialProfileConfigStore.getStore().getItems(event.getJsonArray("discovery.credential.profiles"));

        final var items = new JsonArray();

        if (profiles != null) {

            for (var index = 0; index < profiles.size(); index++) {

                final var profile = profiles.getJsonObject(index);

                final var protocol = Protocol.valueOfName(profile.getString("credential.profile.protocol"));

                if ((protocol == Protocol.SSH || protocol == Protocol.TELNET) == config) {

                    items.add(profile);
                }
            }
        }

        return items;
    }

    // provisioned instance names of an object by instance key ("vms", "access.points", ...)
    public static JsonArray getInstances(final Long id, final String key) {

        return MetricConfigStore.getStore().getMetricInstancesByInstanceType(id, key);
    }

    // applications provisioned on a server and the process/service each one is bound to
    public static JsonObject getServerApps(final List<JsonObject> metrics) {

        final var apps = new JsonArray();

        final var processes = new JsonObject();

        for (final var metric : metrics) {

            if (APPLICATION_PLUGINS.contains(metric.getString("metric.plugin"))) {

                apps.add(new JsonObject().put("id", metric.getLong("id")).put("metric.type", metric.getString("metric.type")).put("metric.name", metric.getString("metric.name")));

                final var context = metric.getJsonObject("metric.context");

                if (context != null && context.getJsonObject("object") != null) {

                    processes.put(metric.getString("metric.type"), context.getJsonObject("object").getString("object.name"));
                }
            }
        }

        return new JsonObject().put("apps", apps).put("app.process", processes);
    }

    // a process/service metric must keep the processes/services the provisioned applications are bound to
    public static boolean validateInstances(final String metricPlugin, final JsonObject metric) {

        final var plugin = MetricPlugin.valueOfName(metricPlugin);

        if (plugin == null || metric.getLong("metric.object") == null || !DISCOVERABLE_INSTANCES.containsKey(metricPlugin)
                || !(Type.SYSTEM_PROCESS.getName().equals(DISCOVERABLE_INSTANCES.get(metricPlugin)) || Type.SYSTEM_SERVICE.getName().equals(DISCOVERABLE_INSTANCES.get(metricPlugin)))) {

            return true;
        }

        final var context = metric.getJsonObject("metric.context");

        final var objects = context != null && context.getJsonArray("objects") != null ? context.getJsonArray("objects") : new JsonArray();

        for (final var item : MetricConfigStore.getStore().getItemsByObject(metric.getLong("metric.object"))) {

            final var appContext = item.getJsonObject("metric.context");

            if (APPLICATION_PLUGINS.contains(item.getString("metric.plugin")) && appContext != null && appContext.getJsonObject("object") != null
                    && DISCOVERABLE_INSTANCES.get(metricPlugin).equalsIgnoreCase(appContext.getJsonObject("object").getString("object.type"))) {

                final var name = appContext.getJsonObject("object").getString("object.name");

                if (objects.stream().noneMatch(object -> JsonObject.mapFrom(object).getString("object.name", "").equalsIgnoreCase(name))) {

                    return false;
                }
            }
        }

        return true;
    }

    // adds the instances of the other wan link probes of the object, as they share the "ipsla" instance tags
    public static void updateIPSLAMetrics(final String metricPlugin, final long objectId, final JsonArray objects) {

        for (final var plugin : IPSLA_METRIC_PLUGINS) {

            if (!plugin.equalsIgnoreCase(metricPlugin)) {

                final var metric = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(objectId, plugin));

                if (metric != null && metric.getJsonObject("metric.context") != null && metric.getJsonObject("metric.context").getJsonArray("objects") != null) {

                    objects.addAll(metric.getJsonObject("metric.context").getJsonArray("objects"));
                }
            }
        }
    }

    // sends the metric requests one after the other to the provision/unprovision address and completes when all replied
    public static Future<Void> updateMetrics(final List<JsonObject> metrics, final String address) {

        var future = Future.<Void>succeededFuture();

        for (final var metric : metrics) {

            future = future.compose(result -> Bootstrap.vertx().eventBus().request(address, metric, DELIVERY_OPTIONS).otherwiseEmpty().<Void>mapEmpty());
        }

        return future.onFailure(LOGGER::error);
    }

    // provision request of a custom metric plugin for an object
    public static void setMetricPluginContext(final JsonObject metricPlugin, final JsonObject object, final List<JsonObject> requests) {

        final var context = metricPlugin.copy();

        context.put("entity.id", metricPlugin.getLong("id"));

        context.remove("id");

        context.remove("metric.plugin");

        context.remove("metric.plugin.name");

        context.remove("metric.plugin.entities");

        context.remove("metric.plugin.entity.type");

        context.remove("metric.plugin.credential.profile");

        context.remove("_type");

        final var request = new JsonObject().put("metric.plugin", metricPlugin.getString("metric.plugin"))
                .put("metric.name", metricPlugin.getString("metric.plugin.name"))
                .put("metric.object", object.getLong("id"))
                .put("metric.category", Category.CUSTOM.getName())
                .put("metric.credential.profile", metricPlugin.getLong("metric.plugin.credential.profile", object.getLong("object.credential.profile", -1L)))
                .put("metric.discovery.method", object.getString("object.discovery.method", DiscoveryMethod.REMOTE.name()))
                .put("metric.context", context);

        if (metricPlugin.containsKey("metric.polling.time")) {

            request.put("metric.polling.time", metricPlugin.getInteger("metric.polling.time"));
        }

        requests.add(request);
    }

    // provisions the metric of an snmp oid group on each object of the event
    public static void sendSNMPMetricProvisionEvent(final JsonObject event) {

        final var group = event.getJsonObject("oid.group");

        final var objects = event.getJsonArray("objects");

        if (group == null || objects == null) {

            return;
        }

        for (var index = 0; index < objects.size(); index++) {

            final var context = new JsonObject().put("oid.group.id", group.getString("oid.group.id"));

            if (group.containsKey("oid.group.polling.timeout.sec")) {

                context.put("timeout", group.getInteger("oid.group.polling.timeout.sec"));
            }

            final var request = new JsonObject().put("metric.plugin", OIDGroupType.SCALAR.getName().equalsIgnoreCase(group.getString("oid.group.type")) ? MetricPlugin.SNMP_SCALAR_METRIC.getName() : MetricPlugin.SNMP_TABULAR_METRIC.getName())
                    .put("metric.name", group.getString("oid.group.name"))
                    .put("metric.object", objects.getLong(index))
                    .put("metric.credential.profile", event.getLong("metric.credential.profile", -1L))
                    .put("metric.context", context);

            if (group.containsKey("oid.group.polling.interval.sec")) {

                request.put("metric.polling.time", group.getInteger("oid.group.polling.interval.sec"));
            }

            if (group.containsKey("oid.group.state")) {

                request.put("metric.state", group.getString("oid.group.state"));
            }

            Bootstrap.vertx().eventBus().send("metric.provision", request);
        }
    }

    public static void removeGarbageFields(final JsonObject event) {

        GARBAGE_FIELDS.forEach(event::remove);
    }

    // a metric poll result must be a json object
    public static void validateJSONObject(final JsonObject event) {

        final var result = event.getValue("result");

        if (result != null && !(result instanceof JsonObject)) {

            try {

                event.put("result", new JsonObject(CommonUtil.getString(result)));

            } catch (Exception exception) {

                event.remove("result");

                event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Invalid result, Possible reason: %s", exception.getMessage()));
            }
        }
    }

    // a topology result must be a json array
    public static void validateJSONArray(final JsonObject event) {

        final var result = event.getValue("result");

        if (result != null && !(result instanceof JsonArray)) {

            try {

                event.put("result", new JsonArray(CommonUtil.getString(result)));

            } catch (Exception exception) {

                event.remove("result");

                event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Invalid result, Possible reason: %s", exception.getMessage()));
            }
        }
    }

    // matches an abbreviated interface name ("Gi0/1") with the full one ("GigabitEthernet0/1") and returns its mapped value
    public static String normalizeInterfaceName(final JsonObject interfaces, final String name) {

        if (interfaces == null || CommonUtil.isNullOrEmpty(name)) {

            return null;
        }

        final var prefix = name.replaceAll("[^A-Za-z].*$", "").toLowerCase();

        final var suffix = name.substring(prefix.length()).trim();

        for (final var entry : interfaces) {

            final var key = entry.getKey();

            final var keyPrefix = key.replaceAll("[^A-Za-z].*$", "").toLowerCase();

            if (!prefix.isEmpty() && !keyPrefix.isEmpty() && (keyPrefix.startsWith(prefix) || prefix.startsWith(keyPrefix)) && key.substring(keyPrefix.length()).trim().equalsIgnoreCase(suffix)) {

                return CommonUtil.getString(entry.getValue());
            }
        }

        return null;
    }

    // objects failing to poll, collected from every metric enricher
    public static Future<JsonArray> getFaultyObjects(final boolean report) {

        final Promise<JsonArray> promise = Promise.promise();

        final var futures = new ArrayList<Future<Message<JsonObject>>>();

        for (var index = 1; index <= MotadataConfigUtil.getMetricEnricherInstances(); index++) {

            futures.add(Bootstrap.vertx().eventBus().request("polling.error.query." + index, new JsonObject()));
        }

        Future.join(futures).onComplete(result -> {

            final var items = new JsonArray();

            try {

                final var errors = new HashMap<Long, JsonObject>();

                for (final var future : futures) {

                    if (future.succeeded() && future.result().body() != null) {

                        future.result().body().forEach(entry -> errors.put(CommonUtil.getLong(entry.getKey()), JsonObject.mapFrom(entry.getValue())));
                    }
                }

                errors.forEach((id, error) -> {

                    final var object = ObjectConfigStore.getStore().getItem(id);

                    if (object != null) {

                        final var item = new JsonObject().put("object.name", object.getString("object.name")).put("object.ip", object.getString("object.ip", ""))
                                .put("object.type", object.getString("object.type")).put("object.category", object.getString("object.category"))
                                .put("message", error.getString("message", ""));

                        if (report) {

                            item.put("event.timestamp", DateTimeUtil.timestamp(error.getLong("event.timestamp", 0L) * 1000)).put("duration", DateTimeUtil.millisToDuration(error.getLong("duration", 0L) * 1000));

                        } else {

                            item.put("id", id).put("event.timestamp", error.getLong("event.timestamp")).put("duration", error.getLong("duration"));
                        }

                        items.add(item);
                    }
                });

            } catch (Exception exception) {

                LOGGER.error(exception);
            }

            promise.complete(items);
        });

        return promise.future();
    }

    public enum Category {

        SERVER("Server"),

        NETWORK("Network"),

        VIRTUALIZATION("Virtualization"),

        CLOUD("Cloud"),

        SERVICE_CHECK("Service Check"),

        OTHER("Other"),

        HCI("HCI"),

        SDN("SDN"),

        STORAGE("Storage"),

        CUSTOM("Custom");

        private static final Map<String, Category> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(Category::getName, e -> e)));

        private final String name;

        Category(final String name) {
            this.name = name;
        }

        public static Category valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum Type {

        LINUX("Linux"),

        WINDOWS("Windows"),

        IBM_AIX("IBM AIX"),

        HP_UX("HP-UX"),

        SOLARIS("Solaris"),

        WINDOWS_CLUSTER("Windows Cluster"),

        SNMP_DEVICE("SNMP Device"),

        SWITCH("Switch"),

        ROUTER("Router"),

        FIREWALL("Firewall"),

        PRINTER("Printer"),

        LOAD_BALANCER("Load Balancer"),

        UPS("UPS"),

        WIRELESS_CONTROLLER("Wireless Controller"),

        HARDWARE_SENSOR("Hardware Sensor"),

        EMAIL_GATEWAY("Email Gateway"),

        CISCO_WIRELESS("Cisco Wireless"),

        ARUBA_WIRELESS("Aruba Wireless"),

        RUCKUS_WIRELESS("Ruckus Wireless"),

        CISCO_MERAKI("Cisco Meraki"),

        VMWARE_ESXI("VMware ESXi"),

        VCENTER("vCenter"),

        HYPER_V("Hyper-V"),

        HYPER_V_CLUSTER("Hyper-V Cluster"),

        CITRIX_XEN("Citrix Xen"),

        CITRIX_XEN_CLUSTER("Citrix Xen Cluster"),

        NUTANIX("Nutanix"),

        PRISM("Prism"),

        CISCO_VMANAGE("Cisco vManage"),

        CISCO_VSMART("Cisco vSmart"),

        CISCO_VBOND("Cisco vBond"),

        CISCO_VEDGE("Cisco vEdge"),

        CISCO_UCS("Cisco UCS"),

        IBM_TAPE_LIBRARY("IBM Tape Library"),

        AWS_CLOUD("AWS Cloud"),

        AZURE_CLOUD("Azure Cloud"),

        OFFICE_365("Office 365"),

        AMAZON_CLOUD_FRONT("Amazon CloudFront"),

        AWS_AUTO_SCALING("AWS Auto Scaling"),

        AMAZON_DOCUMENTDB("Amazon DocumentDB"),

        AWS_LAMBDA("AWS Lambda"),

        AMAZON_SQS("Amazon SQS"),

        AWS_ELASTIC_BEANSTALK("AWS Elastic Beanstalk"),

        AMAZON_DYNAMO_DB("Amazon DynamoDB"),

        AMAZON_SNS("Amazon SNS"),

        AMAZON_S3("Amazon S3"),

        AMAZON_RDS("Amazon RDS"),

        AMAZON_EC2("Amazon EC2"),

        AWS_ELB("AWS ELB"),

        AMAZON_EBS("Amazon EBS"),

        AZURE_COSMOS_DB("Azure Cosmos DB"),

        AZURE_VM("Azure VM"),

        AZURE_WEB_APP("Azure WebApp"),

        AZURE_MYSQL("Azure MySQL Server"),

        AZURE_POSTGRESQL("Azure PostgreSQL Server"),

        AZURE_SERVICE_BUS("Azure Service Bus"),

        AZURE_APPLICATION_GATEWAY("Azure Application Gateway"),

        AZURE_FUNCTION("Azure Function"),

        AZURE_LOAD_BALANCER("Azure Load Balancer"),

        AZURE_VM_SCALE_SET("Azure VM Scale Set"),

        AZURE_CDN("Azure CDN"),

        AZURE_STORAGE("Azure Storage"),

        AZURE_SQL_DATABASE("Azure SQL Database"),

        PING("Ping"),

        PORT("Port"),

        URL("URL"),

        DNS("DNS"),

        NTP("NTP"),

        RADIUS("RADIUS"),

        FTP("FTP"),

        DOMAIN("Domain"),

        EMAIL("Email"),

        CERTIFICATE("SSL Certificate"),

        APACHE_HTTP("Apache HTTP"),

        APACHE_TOMCAT("Apache Tomcat"),

        IBM_WEBSPHERE("IBM WebSphere"),

        WILDFLY("WildFly"),

        IBM_MQ("IBM MQ"),

        MSMQ("MSMQ"),

        RABBITMQ("RabbitMQ"),

        MICROSOFT_IIS("Microsoft IIS"),

        LIGHTTPD("Light Httpd"),

        HA_PROXY("HAProxy"),

        NGINX("Nginx"),

        ORACLE_DATABASE("Oracle Database"),

        SQL_SERVER("SQL Server"),

        POSTGRESQL("PostgreSQL"),

        MYSQL("MySQL"),

        MARIADB("MariaDB"),

        IBM_DB2("IBM Db2"),

        SYBASE("Sybase"),

        SAP_HANA("SAP HANA"),

        SAP_MAXDB("SAP MaxDB"),

        ZIMBRA("Zimbra"),

        WINDOWS_RDP("Windows RDP"),

        ACTIVE_DIRECTORY("Active Directory"),

        BIND9("Bind9"),

        WINDOWS_DNS("Windows DNS"),

        LINUX_DHCP("Linux DHCP"),

        WINDOWS_DHCP("Windows DHCP"),

        EXCHANGE_CLIENT_ACCESS_ROLE("Exchange Client Access Role"),

        EXCHANGE_EDGE_TRANSPORT_ROLE("Exchange Edge Transport Role"),

        EXCHANGE_MAILBOX("Exchange Mailbox"),

        EXCHANGE_MAILBOX_ROLE("Exchange Mailbox Role"),

        NETWORK_SERVICE("Network Service"),

        VIRTUAL_MACHINE("Virtual Machine"),

        ACCESS_POINT("Access Point"),

        SYSTEM_PROCESS("system.process"),

        SYSTEM_SERVICE("system.service"),

        SYSTEM_DISK_VOLUME("system.disk.volume"),

        SYSTEM_CPU_CORE("system.cpu.core"),

        SYSTEM_NETWORK_INTERFACE("system.network.interface"),

        SYSTEM_PROCESS_NETWORK_CONNECTION("system.process.network.connection");

        private static final Map<String, Type> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(Type::getName, e -> e)));

        private final String name;

        Type(final String name) {
            this.name = name;
        }

        public static Type valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum MetricPlugin {

        AVAILABILITY("availability"),

        OBJECT_STATUS("object.status"),

        NETWORK_SERVICE("network.service"),

        LINUX("linux"),

        LINUX_PROCESS("linux.process"),

        LINUX_DISK("linux.disk"),

        LINUX_CPU_CORE("linux.cpu.core"),

        LINUX_NETWORK_INTERFACE("linux.network.interface"),

        LINUX_FILE("linux.file"),

        LINUX_DIR("linux.dir"),

        WINDOWS("windows"),

        WINDOWS_PROCESS("windows.process"),

        WINDOWS_SERVICE("windows.service"),

        WINDOWS_DISK("windows.disk"),

        WINDOWS_CPU_CORE("windows.cpu.core"),

        WINDOWS_NETWORK_INTERFACE("windows.network.interface"),

        WINDOWS_FILE("windows.file"),

        WINDOWS_DIR("windows.dir"),

        WINDOWS_CLUSTER("windows.cluster"),

        IBM_AIX("ibm.aix"),

        IBM_AIX_PROCESS("ibm.aix.process"),

        IBM_AIX_DISK("ibm.aix.disk"),

        IBM_AIX_CPU_CORE("ibm.aix.cpu.core"),

        IBM_AIX_NETWORK_INTERFACE("ibm.aix.network.interface"),

        HP_UX("hp.ux"),

        HP_UX_PROCESS("hp.ux.process"),

        SOLARIS("solaris"),

        SOLARIS_PROCESS("solaris.process"),

        SNMP_DEVICE("snmp.device"),

        SNMP_INTERFACE("snmp.interface"),

        SNMP_NETWORK_CONNECTION("snmp.network.connection"),

        SNMP_METRIC("snmp.metric"),

        SNMP_SCALAR_METRIC("snmp.scalar.metric"),

        SNMP_TABULAR_METRIC("snmp.tabular.metric"),

        SYMANTEC_MESSAGING_GATEWAY("symantec.messaging.gateway"),

        ROUTING("routing"),

        BGP("bgp"),

        OSPF("ospf"),

        ISIS("isis"),

        IPSLA("ipsla"),

        IPSLA_ICMP_ECHO("ipsla.icmp.echo"),

        IPSLA_ICMP_JITTER("ipsla.icmp.jitter"),

        IPSLA_PATH_ECHO("ipsla.path.echo"),

        CISCO_WIRELESS("cisco.wireless"),

        CISCO_WIRELESS_ACCESS_POINT("cisco.wireless.access.point"),

        CISCO_WIRELESS_CLIENT("cisco.wireless.client"),

        ARUBA_WIRELESS("aruba.wireless"),

        ARUBA_WIRELESS_ACCESS_POINT("aruba.wireless.access.point"),

        ARUBA_WIRELESS_CLIENT("aruba.wireless.client"),

        RUCKUS_WIRELESS("ruckus.wireless"),

        RUCKUS_WIRELESS_ACCESS_POINT("ruckus.wireless.access.point"),

        RUCKUS_WIRELESS_CLIENT("ruckus.wireless.client"),

        CISCO_MERAKI("cisco.meraki"),

        VMWARE_ESXI("vmware.esxi"),

        VMWARE_ESXI_VM("vmware.esxi.vm"),

        VCENTER("vcenter"),

        VCENTER_CLUSTER("vcenter.cluster"),

        VCENTER_DATA_CENTER("vcenter.data.center"),

        HYPER_V("hyperv"),

        HYPER_V_VM("hyperv.vm"),

        HYPER_V_CLUSTER("hyperv.cluster"),

        CITRIX_XEN("citrix.xen"),

        CITRIX_XEN_VM("citrix.xen.vm"),

        CITRIX_XEN_CLUSTER("citrix.xen.cluster"),

        NUTANIX("nutanix"),

        NUTANIX_VM("nutanix.vm"),

        PRISM("prism"),

        PRISM_CLUSTER("prism.cluster"),

        CISCO_VMANAGE("cisco.vmanage"),

        CISCO_VSMART("cisco.vsmart"),

        CISCO_VBOND("cisco.vbond"),

        CISCO_VEDGE("cisco.vedge"),

        CISCO_VEDGE_TUNNEL("cisco.vedge.tunnel"),

        CISCO_UCS("cisco.ucs"),

        CISCO_UCS_CHASSIS("cisco.ucs.chassis"),

        CISCO_UCS_FABRIC_INTERCONNECT("cisco.ucs.fabric.interconnect"),

        CISCO_UCS_RACK_MOUNT("cisco.ucs.rack.mount"),

        IBM_TAPE_LIBRARY("ibm.tape.library"),

        AWS_CLOUD("aws.cloud"),

        AZURE_CLOUD("azure.cloud"),

        OFFICE_365("office.365"),

        OFFICE_365_STATUS("office.365.status"),

        EXCHANGE_ONLINE_STATUS("exchange.online.status"),

        AMAZON_CLOUD_FRONT("amazon.cloudfront"),

        AWS_AUTO_SCALING("aws.auto.scaling"),

        AMAZON_DOCUMENTDB("amazon.documentdb"),

        AWS_LAMBDA("aws.lambda"),

        AMAZON_SQS("amazon.sqs"),

        AWS_ELASTIC_BEANSTALK("aws.elastic.beanstalk"),

        AMAZON_DYNAMO_DB("amazon.dynamodb"),

        AMAZON_SNS("amazon.sns"),

        AMAZON_S3("amazon.s3"),

        AMAZON_RDS("amazon.rds"),

        AMAZON_EC2("amazon.ec2"),

        AWS_ELB("aws.elb"),

        AMAZON_EBS("amazon.ebs"),

        AZURE_COSMOS_DB("azure.cosmos.db"),

        AZURE_VM("azure.vm"),

        AZURE_WEB_APP("azure.webapp"),

        AZURE_MYSQL("azure.mysql.server"),

        AZURE_POSTGRESQL("azure.postgresql.server"),

        AZURE_SERVICE_BUS("azure.servicebus"),

        AZURE_APPLICATION_GATEWAY("azure.application.gateway"),

        AZURE_FUNCTION("azure.function"),

        AZURE_LOAD_BALANCER("azure.loadbalancer"),

        AZURE_VM_SCALE_SET("azure.vmscaleset"),

        AZURE_CDN("azure.cdn"),

        AZURE_STORAGE("azure.storage"),

        AZURE_SQL_DATABASE("azure.sql.database"),

        PING("ping"),

        PORT("port"),

        URL("url"),

        DNS("dns"),

        NTP("ntp"),

        RADIUS("radius"),

        FTP("ftp"),

        DOMAIN("domain"),

        EMAIL("email"),

        CERTIFICATE("certificate"),

        APACHE_HTTP("apache.http"),

        APACHE_TOMCAT("apache.tomcat"),

        IBM_WEBSPHERE("ibm.websphere"),

        WILDFLY("wildfly"),

        IBM_MQ("ibm.mq"),

        MSMQ("msmq"),

        RABBITMQ("rabbitmq"),

        MICROSOFT_IIS("microsoft.iis"),

        LIGHTTPD("lighttpd"),

        HA_PROXY("haproxy"),

        NGINX("nginx"),

        ORACLE_DATABASE("oracle.database"),

        ORACLE_SESSION("oracle.session"),

        SQL_SERVER("sql.server"),

        SQL_SERVER_SESSION("sql.server.session"),

        POSTGRESQL("postgresql"),

        POSTGRESQL_SESSION("postgresql.session"),

        MYSQL("mysql"),

        MARIADB("mariadb"),

        IBM_DB2("ibm.db2"),

        IBM_DB2_SESSION("ibm.db2.session"),

        SYBASE("sybase"),

        SAP_HANA("sap.hana"),

        SAP_HANA_SESSION("sap.hana.session"),

        SAP_MAXDB("sap.maxdb"),

        ZIMBRA("zimbra"),

        WINDOWS_RDP("windows.rdp"),

        ACTIVE_DIRECTORY("active.directory"),

        BIND9("bind9"),

        WINDOWS_DNS("windows.dns"),

        LINUX_DHCP("linux.dhcp"),

        WINDOWS_DHCP("windows.dhcp"),

        EXCHANGE_CLIENT_ACCESS_ROLE("exchange.client.access.role"),

        EXCHANGE_EDGE_TRANSPORT_ROLE("exchange.edge.transport.role"),

        EXCHANGE_MAILBOX("exchange.mailbox"),

        EXCHANGE_MAILBOX_ROLE("exchange.mailbox.role"),

        CUSTOM("custom"),

        DATABASE("database");

        private static final Map<String, MetricPlugin> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(MetricPlugin::getName, e -> e)));

        private final String name;

        MetricPlugin(final String name) {
            this.name = name;
        }

        public static MetricPlugin valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum Protocol {

        SNMPV1V2c("SNMP V1/V2c"),

        SNMPV3("SNMP V3"),

        SSH("SSH"),

        TELNET("Telnet"),

        POWERSHELL("Powershell"),

        HTTP_HTTPS("HTTP/HTTPS"),

        CUSTOM("Custom"),

        UNKNOWN("Unknown");

        private static final Map<String, Protocol> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(Protocol::getName, e -> e)));

        private final String name;

        Protocol(final String name) {
            this.name = name;
        }

        public static Protocol valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum State {

        NEW, PROVISION, UNPROVISION, ENABLE, DISABLE, MAINTENANCE, SUSPEND, INVALID, ARCHIVE
    }

    public enum DiscoveryMethod {

        REMOTE, AGENT, INLINE
    }

    public enum DiscoveryTargetType {

        OBJECT, URL
    }

    public enum RediscoverJob {

        NETWORK_INTERFACE("Network Interface"),

        ACCESS_POINT("Access Point"),

        VIRTUAL_MACHINE("Virtual Machine"),

        VIRTUAL_MACHINE_HCI("Virtual Machine HCI"),

        NETWORK_SERVICE("Network Service"),

        FILE_DIRECTORY("File/Directory"),

        PROCESS("Process"),

        WINDOWS_SERVICE("Windows Service"),

        CLOUD("Cloud"),

        APP("Application"),

        WAN_LINK("WAN Link");

        private static final Map<String, RediscoverJob> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(RediscoverJob::getName, e -> e)));

        private final String name;

        RediscoverJob(final String name) {
            this.name = name;
        }

        public static RediscoverJob valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum MetricTimeoutValueType {

        SMALL((byte) 0),

        MEDIUM((byte) 1),

        LARGE((byte) 2),

        EXTRA_LARGE((byte) 3);

        private static final Map<Byte, MetricTimeoutValueType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(MetricTimeoutValueType::getName, e -> e)));

        private final byte name;

        MetricTimeoutValueType(final byte name) {
            this.name = name;
        }

        public static MetricTimeoutValueType valueOfName(final byte name) {
            return VALUES.get(name);
        }

        public byte getName() {
            return name;
        }
    }

    public enum SystemVariable {

        OBJECT_IP("$$$object.ip$$$"),

        OBJECT_TARGET("$$$object.target$$$"),

        OBJECT_HOST("$$$object.host$$$"),

        OBJECT_TYPE("$$$object.type$$$"),

        OBJECT_CATEGORY("$$$object.category$$$"),

        OBJECT_NAME("$$$object.name$$$"),

        USERNAME("$$$username$$$"),

        PASSWORD("$$$password$$$"),

        PORT("$$$port$$$"),

        DATABASE("$$$database$$$"),

        INSTANCE("$$$instance$$$");

        private final String name;

        SystemVariable(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum OIDGroupType {

        SCALAR("scalar"),

        TABULAR("tabular");

        private final String name;

        OIDGroupType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum TopologyPluginType {

        SNMP("SNMP"),

        CUSTOM("Custom");

        private static final Map<String, TopologyPluginType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(TopologyPluginType::getName, e -> e)));

        private final String name;

        TopologyPluginType(final String name) {
            this.name = name;
        }

        public static TopologyPluginType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum TopologyLinkLayer {

        L2("L2"),

        L3("L3");

        private final String name;

        TopologyLinkLayer(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum TopologyProtocol {

        CDP("CDP"),

        LLDP("LLDP"),

        SPM("SPM"),

        OSPF("OSPF"),

        IS_IS("IS-IS"),

        BGP("BGP");

        private final String name;

        TopologyProtocol(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // lldp port id subtypes (IEEE 802.1AB)
    public enum LLDPPortSubType {

        ONE("1"),

        TWO("2"),

        THREE("3"),

        FOUR("4"),

        FIVE("5"),

        SIX("6"),

        SEVEN("7");

        private static final Map<String, LLDPPortSubType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(LLDPPortSubType::getName, e -> e)));

        private final String name;

        LLDPPortSubType(final String name) {
            this.name = name;
        }

        public static LLDPPortSubType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum TopologyFilterType {

        IP_ADDRESS("ip.address"),

        IP_ADDRESS_RANGE("ip.address.range"),

        GROUP("group"),

        TAG("tag");

        private static final Map<String, TopologyFilterType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(TopologyFilterType::getName, e -> e)));

        private final String name;

        TopologyFilterType(final String name) {
            this.name = name;
        }

        public static TopologyFilterType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum AuthenticationType {

        BASIC("basic"),

        OAUTH("oauth");

        private final String name;

        AuthenticationType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum OAuthGrantType {

        AUTHORIZATION_CODE("authorization_code"),

        PASSWORD("password");

        private final String name;

        OAuthGrantType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
