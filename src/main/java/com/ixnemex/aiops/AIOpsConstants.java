/*
 * Holds the JSON key names, level tables and name-to-constant enums shared by dependency mapping
 * and correlation, plus small classifiers that choose dependency handling from a metric plugin
 * name or a JSON item. LEVELS_BY_APPLICATIONS ranks application types at levels 0 to 3, and
 * hasApplicationLevel accepts exactly that range. getDependencyLevel ranks link-layer items at 5
 * or 6 instead. Each nested enum pairs its constants with a wire name and builds a static reverse
 * map once at class initialization, so valueOfName is a single map lookup. The JSON item given to
 * getDependencyLevel is the only argument any method here changes.
 */
package com.ixnemex.aiops;

import com.ixnemex.api.DependencyMapper;
import com.ixnemex.nms.NMSConstants;

import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Static-only holder: the private constructor blocks instances, and every member is a constant, a
 * pure check or a nested enum.
 */
public final class AIOpsConstants {


  /**
   * The dependency keys below are literal JSON field names. Changing a value changes the field
   * written or read wherever the constant is used, while code holding the literal keeps the old
   * name.
   */
  public static final String DEPENDENCY_FILTER = "dependency.filter";

  public static final String DEPENDENCY_LEVEL = "dependency.level";

  public static final String DEPENDENCY_DEPENDENT_FIELD = "dependency.dependent.field";
  public static final String DEPENDENCY_SOURCE = "dependency.source";

  public static final String DEPENDENCY_SOURCE_PORT = "dependency.source.port";

  public static final String DEPENDENCY_INSTANCE = "dependency.instance";

  public static final String DEPENDENCY_DESTINATION = "dependency.destination";

  public static final String DEPENDENCY_DESTINATION_PORT = "dependency.destination.port";

  public static final String DEPENDENCY_PARENT = "dependency.parent";

  public static final String DEPENDENCY_CHILDREN = "dependency.children";

  public static final String DEPENDENCY_CONNECTED_LINK = "dependency.connected.link";

  public static final String ENTITY_ID = "entity.id";

  public static final String DEPENDENCY_FORMAT = "dependency.format";

  public static final String INSTANCES = "instances";

  public static final String DEPENDENCY_TYPE = "dependency.type";

  public static final String DEPENDENCY_OPERATION = "dependency.operation";
  /**
   * Ranks application types by tier: databases at 0, application servers and message queues at 1,
   * web servers and proxies at 2, directory, DNS, DHCP, mail and remote desktop at 3.
   * Map.ofEntries builds an immutable map. It throws IllegalArgumentException during class
   * initialization if two Type names collide, and it rejects null keys, so get(null) throws.
   * Example: the MYSQL type name maps to (byte) 0, and a type not listed yields null.
   */
  public static final Map<String, Byte> LEVELS_BY_APPLICATIONS = Map
          .ofEntries(Map.entry(NMSConstants.Type.ORACLE_DATABASE.getName(), DependencyLevel.ZERO.getName()),
                  Map.entry(NMSConstants.Type.SQL_SERVER.getName(), DependencyLevel.ZERO.getName()),
                  Map.entry(NMSConstants.Type.POSTGRESQL.getName(), DependencyLevel.ZERO.getName()),
                  Map.entry(NMSConstants.Type.MYSQL.getName(), DependencyLevel.ZERO.getName()),
                  Map.entry(NMSConstants.Type.MARIADB.getName(), DependencyLevel.ZERO.getName()),
                  Map.entry(NMSConstants.Type.IBM_DB2.getName(), DependencyLevel.ZERO.getName()),
                  Map.entry(NMSConstants.Type.SYBASE.getName(), DependencyLevel.ZERO.getName()),
                  Map.entry(NMSConstants.Type.SAP_HANA.getName(), DependencyLevel.ZERO.getName()),
                  Map.entry(NMSConstants.Type.SAP_MAXDB.getName(), DependencyLevel.ZERO.getName()),
                  Map.entry(NMSConstants.Type.APACHE_TOMCAT.getName(), DependencyLevel.ONE.getName()),
                  Map.entry(NMSConstants.Type.IBM_WEBSPHERE.getName(), DependencyLevel.ONE.getName()),
                  Map.entry(NMSConstants.Type.IBM_MQ.getName(), DependencyLevel.ONE.getName()),
                  Map.entry(NMSConstants.Type.MSMQ.getName(), DependencyLevel.ONE.getName()),
                  Map.entry(NMSConstants.Type.RABBITMQ.getName(), DependencyLevel.ONE.getName()),
                  Map.entry(NMSConstants.Type.WILDFLY.getName(), DependencyLevel.ONE.getName()),
                  Map.entry(NMSConstants.Type.MICROSOFT_IIS.getName(), DependencyLevel.TWO.getName()),
                  Map.entry(NMSConstants.Type.APACHE_HTTP.getName(), DependencyLevel.TWO.getName()),
                  Map.entry(NMSConstants.Type.LIGHTTPD.getName(), DependencyLevel.TWO.getName()),
                  Map.entry(NMSConstants.Type.HA_PROXY.getName(), DependencyLevel.TWO.getName()),
                  Map.entry(NMSConstants.Type.NGINX.getName(), DependencyLevel.TWO.getName()),
                  Map.entry(NMSConstants.Type.ZIMBRA.getName(), DependencyLevel.THREE.getName()),
                  Map.entry(NMSConstants.Type.WINDOWS_RDP.getName(), DependencyLevel.THREE.getName()),
                  Map.entry(NMSConstants.Type.ACTIVE_DIRECTORY.getName(), DependencyLevel.THREE.getName()),
                  Map.entry(NMSConstants.Type.BIND9.getName(), DependencyLevel.THREE.getName()),
                  Map.entry(NMSConstants.Type.WINDOWS_DNS.getName(), DependencyLevel.THREE.getName()),
                  Map.entry(NMSConstants.Type.LINUX_DHCP.getName(), DependencyLevel.THREE.getName()),
                  Map.entry(NMSConstants.Type.WINDOWS_DHCP.getName(), DependencyLevel.THREE.getName()),
                  Map.entry(NMSConstants.Type.EXCHANGE_CLIENT_ACCESS_ROLE.getName(), DependencyLevel.THREE.getName()),
                  Map.entry(NMSConstants.Type.EXCHANGE_EDGE_TRANSPORT_ROLE.getName(), DependencyLevel.THREE.getName()),
                  Map.entry(NMSConstants.Type.EXCHANGE_MAILBOX.getName(), DependencyLevel.THREE.getName()),
                  Map.entry(NMSConstants.Type.EXCHANGE_MAILBOX_ROLE.getName(), DependencyLevel.THREE.getName()));

  /**
   * Flags a request asking for dependencies to be followed past the first level. The correlation
   * keys below follow the same literal-name rule as the dependency keys.
   */
  public static final String RECURSIVE_DEPENDENCIES = "recursive.dependencies";


  public static final String CORRELATION_TYPE = "correlation.type";

  public static final String CORRELATED_UP_OBJECTS = "correlated.up.objects";

  public static final String CORRELATION_INSTANCE = "correlation.instance";

  public static final String CORRELATED_DOWN_OBJECTS = "correlated.down.objects";

  public static final String CORRELATED_UNREACHABLE_OBJECTS = "correlated.unreachable.objects";

  public static final String CORRELATION_OBJECTS = "correlation.objects";
  public static final String CORRELATION_MAP = "correlation.map";

  public static final String CORRELATION_LOGS = "correlation.logs";

  public static final String CORRELATION_ROOT_OBJECT = "correlation.root.object";
  public static final String CORRELATED_APPLICATIONS = "correlated.applications";

  public static final String CORRELATION_RUNNING_PROBES = "correlation.running.probes";

  public static final String CORRELATED_OBJECT_QUERY = "correlated.object.query";

  public static final String AVAILABILITY_PROBE_TYPE = "availability.probe.type";

  public static final String CORRELATION_PROBE = "correlation.probe";
  /**
   * Fixed cap of 10 on how many correlated object names are carried.
   */
  public static final int MAX_CORRELATED_OBJECT_NAMES = 10;

  public static final String PENDING_REQUEST_FOUND = "pending instance down request found, hence rerouted to Metric Policy Inspector ....";


  /**
   * Private, so the class can't be instantiated, even by subclasses, since the class is also
   * final.
   */
  private AIOpsConstants() {

  }

  /**
   * Each getName() returns a Byte that is unboxed for the == comparison, so this is a numeric test
   * and not an identity test. It holds only for 0, 1, 2 and 3, the same levels
   * LEVELS_BY_APPLICATIONS uses. For example, FIVE or SIX from getDependencyLevel and MINUS_ONE
   * all return false.
   */
  public static boolean hasApplicationLevel(byte level) {
    return level == DependencyLevel.ZERO.getName() || level == DependencyLevel.ONE.getName() || level == DependencyLevel.TWO.getName() ||
            level == DependencyLevel.THREE.getName();
  }

  /**
   * Case-insensitive match against ten plugin names: five process plugins (Linux, Windows, HP-UX,
   * AIX, Solaris) and five database session plugins (Oracle, SAP HANA, SQL Server, PostgreSQL,
   * DB2). equalsIgnoreCase is called on the argument, so a null metricPlugin throws
   * NullPointerException instead of returning false.
   */
  public static boolean hasCrossDomainDependencyProp(String metricPlugin) {
    return metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.LINUX_PROCESS.getName()) ||
            metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.WINDOWS_PROCESS.getName()) ||
            metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.HP_UX_PROCESS.getName()) ||
            metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.IBM_AIX_PROCESS.getName()) ||
            metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.SOLARIS_PROCESS.getName()) ||
            metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.ORACLE_SESSION.getName()) ||
            metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.SAP_HANA_SESSION.getName()) ||
            metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.SQL_SERVER_SESSION.getName()) ||
            metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.POSTGRESQL_SESSION.getName()) ||
            metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.IBM_DB2_SESSION.getName());
  }

  /**
   * The boolean picks which list is tested. true tests instance-level plugins: VMs, SNMP
   * interfaces, processes, wireless access points and the vEdge tunnel. false tests object-level
   * plugins and then falls back to the instance list. Like the method above, a null name throws
   * NullPointerException.
   */
  public static boolean hasDependencyProp(String metricPlugin, boolean instance) {
    if (instance) {
      return metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.VMWARE_ESXI_VM.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.CITRIX_XEN_VM.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.NUTANIX_VM.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.HYPER_V_VM.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.LINUX_PROCESS.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.WINDOWS_PROCESS.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.HP_UX_PROCESS.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.IBM_AIX_PROCESS.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.SOLARIS_PROCESS.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.RUCKUS_WIRELESS_ACCESS_POINT.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.ARUBA_WIRELESS_ACCESS_POINT.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.CISCO_WIRELESS_ACCESS_POINT.getName())
              || metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.CISCO_VEDGE_TUNNEL.getName());
    } else {
      // The trailing hasDependencyProp(metricPlugin, true) makes the object-level answer a
      // superset of the instance-level one, and the recursion is one level deep. Example: the
      // LINUX_PROCESS name with instance=false misses this list, reaches the fallback, and returns
      // true. The five session plugins besides those already in the instance list appear here
      // directly.
      return metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.AWS_CLOUD.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.AZURE_CLOUD.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.WINDOWS_CLUSTER.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.PRISM_CLUSTER.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.PRISM.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.HYPER_V_CLUSTER.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.VCENTER.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.VCENTER_CLUSTER.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.VCENTER_DATA_CENTER.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.CITRIX_XEN_CLUSTER.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.CISCO_WIRELESS.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.CISCO_WIRELESS_CLIENT.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.ARUBA_WIRELESS.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.ARUBA_WIRELESS_CLIENT.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.RUCKUS_WIRELESS.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.RUCKUS_WIRELESS_CLIENT.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.POSTGRESQL_SESSION.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.IBM_DB2_SESSION.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.SAP_HANA_SESSION.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.ORACLE_SESSION.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.SQL_SERVER_SESSION.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.CISCO_UCS.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.CISCO_UCS_FABRIC_INTERCONNECT.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.CISCO_VMANAGE.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.CISCO_UCS_RACK_MOUNT.getName()) ||
              metricPlugin.equalsIgnoreCase(NMSConstants.MetricPlugin.CISCO_UCS_CHASSIS.getName()) ||
              hasDependencyProp(metricPlugin, true);
    }
  }


  /**
   * Returns SIX (6) when the item's link layer is L2, otherwise FIVE (5). It never returns an
   * application level 0 to 3, so hasApplicationLevel is false for its result. The item passed in
   * is modified.
   */
  public static Byte getDependencyLevel(JsonObject item, boolean remove) {
    // flattens the mapper context into the item so the link layer can be read from it
    if (item.containsKey("dependency.mapper.context")) {
      // mergeIn is a shallow merge, so the nested context's keys overwrite same-named top-level
      // keys in the item. getJsonObject throws ClassCastException if the context value is not a
      // JSON object.
      item.mergeIn(item.getJsonObject("dependency.mapper.context"));

      // With remove=false, the item keeps both the nested context and its flattened copy. With
      // remove=true, only the flattened keys stay.
      if (remove) {
        item.remove("dependency.mapper.context");
      }
    }

    // getString returns null when the key is absent, and calling equalsIgnoreCase on it then
    // throws NullPointerException. The item therefore needs the link layer either at the top level
    // or inside the merged context. Any value other than the L2 name, compared without case, gives
    // FIVE.
    return item.getString("dependency.mapper.link.layer")
            .equalsIgnoreCase(DependencyMapper.DependencyMapperLinkLayer.L2.getName()) ? DependencyLevel.SIX.getName() :
            DependencyLevel.FIVE.getName();
  }

  /**
   * Maps a hypervisor or cloud host type to the plugin that collects its guest VMs or instances.
   * Six types are mapped, and all other types return an empty string, never null. If valueOfName
   * returns null for an unknown name, the switch throws NullPointerException.
   */
  public static String getMetricPlugin(String type) {
    String metricPlugin;

    switch (NMSConstants.Type.valueOfName(type)) {
      case VMWARE_ESXI:
        metricPlugin = NMSConstants.MetricPlugin.VMWARE_ESXI_VM.getName();

        break;

      case HYPER_V:
        metricPlugin = NMSConstants.MetricPlugin.HYPER_V_VM.getName();

        break;

      case CITRIX_XEN:
        metricPlugin = NMSConstants.MetricPlugin.CITRIX_XEN_VM.getName();

        break;

      case NUTANIX:
        metricPlugin = NMSConstants.MetricPlugin.NUTANIX_VM.getName();

        break;

      case AMAZON_EC2:
        metricPlugin = NMSConstants.MetricPlugin.AMAZON_EC2.getName();

        break;

      case AZURE_VM:
        metricPlugin = NMSConstants.MetricPlugin.AZURE_VM.getName();

        break;

      default:
        metricPlugin = "";

        break;
    }

    return metricPlugin;
  }


  /**
   * Shape of a dependency result: a flat list, or a hierarchy walked bottom-up or top-down.
   */
  public enum DependencyFormat {

    FLAT("flat"), BOTTOM_TOP_HIERARCHY("bottom.top.hierarchy"), TOP_BOTTOM_HIERARCHY("top.bottom.hierarchy");


    private final String name;

    /**
     * Enum constants are initialized before later static fields, so values() is complete here.
     * Collectors.toMap throws IllegalStateException at class initialization if two constants share
     * a name.
     */
    private static final Map<String, DependencyFormat> VALUES = Collections
            .unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(DependencyFormat::getName, e -> e)));

    DependencyFormat(String name) {
      this.name = name;
    }

    /**
     * Exact, case-sensitive lookup: for example "flat" gives FLAT, while "Flat" or an unknown name
     * returns null. Callers must handle null.
     */
    public static AIOpsConstants.DependencyFormat valueOfName(String name) {
      return VALUES.get(name);
    }

    public String getName() {
      return this.name;
    }
  }

  /**
   * Numeric dependency levels from -1 to 12, stored as Byte. Levels 0 to 3 rank applications and
   * levels 5 and 6 come from link layers. The other levels are defined but not assigned anywhere
   * in this class.
   */
  public enum DependencyLevel {

    MINUS_ONE((byte) -1), ZERO((byte) 0), ONE((byte) 1), TWO((byte) 2), THREE((byte) 3), FOUR((byte) 4), FIVE((byte) 5), SIX((byte) 6),
    SEVEN((byte) 7), EIGHT((byte) 8), NINE((byte) 9), TEN((byte) 10), ELEVEN((byte) 11), TWELVE((byte) 12);

    private final Byte name;

    /**
     * The key is a boxed Byte, and Byte.equals compares values, so lookup works for any Byte with
     * the same value, not only the cached instance.
     */
    private static final Map<Byte, DependencyLevel> VALUES = Collections
            .unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(DependencyLevel::getName, e -> e)));

    DependencyLevel(Byte name) {
      this.name = name;
    }

    /**
     * A byte argument autoboxes: valueOfName((byte) 6) returns SIX, and values outside -1 to 12
     * return null.
     */
    public static AIOpsConstants.DependencyLevel valueOfName(Byte name) {
      return VALUES.get(name);
    }

    public Byte getName() {
      return this.name;
    }
  }

  /**
   * Separates dependencies within one domain from those that cross domains.
   * hasCrossDomainDependencyProp lists the plugins whose data feeds the cross-domain kind.
   */
  public enum DependencyType {

    LOCAL_DOMAIN("local.domain"), CROSS_DOMAIN("cross.domain");

    private final String name;

    private static final Map<String, DependencyType> VALUES = Collections
            .unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(DependencyType::getName, e -> e)));

    DependencyType(String name) {
      this.name = name;
    }

    /**
     * Unknown names return null, as in the other enums.
     */
    public static AIOpsConstants.DependencyType valueOfName(String name) {
      return VALUES.get(name);
    }

    public String getName() {
      return this.name;
    }
  }

  /**
   * Change to apply to the dependency store: single add or remove, batch forms, a whole-map add,
   * and removal of a parent link.
   */
  public enum DependencyOperation {

    /**
     * "remove" + ".multiples" is a compile-time constant concatenation equal to
     * "remove.multiples", so lookup by that full string finds REMOVE_MULTIPLES.
     */
    ADD("add"), ADD_MULTIPLES("add.multiples"), ADD_MAP("add.map"), REMOVE("remove"), REMOVE_PARENT("remove.parent"), REMOVE_MULTIPLES("remove" +
            ".multiples");

    private final String name;

    private static final Map<String, DependencyOperation> VALUES = Collections
            .unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(DependencyOperation::getName, e -> e)));


    DependencyOperation(String name) {
      this.name = name;
    }

    /**
     * Returns null for any operation name not listed, so a dispatch on the result must handle null
     * before switching on it.
     */
    public static AIOpsConstants.DependencyOperation valueOfName(String name) {
      return VALUES.get(name);
    }

    public String getName() {
      return this.name;
    }
  }

  /**
   * Kind of correlation run: availability-driven or rule-driven.
   */
  public enum CorrelationType {

    AVAILABILITY("availability"), RULE("rule");

    private final String name;

    private static final Map<String, CorrelationType> VALUES = Collections
            .unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(CorrelationType::getName, e -> e)));


    CorrelationType(String name) {
      this.name = name;
    }

    /**
     * Exact, case-sensitive lookup; an unknown or differently cased name returns null.
     */
    public static AIOpsConstants.CorrelationType valueOfName(String name) {
      return VALUES.get(name);
    }

    public String getName() {
      return this.name;
    }
  }


  /**
   * Availability event that starts a correlation probe, split by whether a whole object or one of
   * its instances went up or down.
   */
  public enum AvailabilityProbeType {

    OBJECT_UP("object.up"), OBJECT_DOWN("object.down"), INSTANCE_UP("instance.up"), INSTANCE_DOWN("instance.down");


    private final String name;

    private static final Map<String, AvailabilityProbeType> VALUES = Collections
            .unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(AvailabilityProbeType::getName, e -> e)));


    AvailabilityProbeType(String name) {
      this.name = name;
    }

    /**
     * Case-sensitive reverse lookup from the wire name: "instance.down" gives INSTANCE_DOWN, and
     * any other string returns null.
     */
    public static AIOpsConstants.AvailabilityProbeType valueOfName(String name) {
      return VALUES.get(name);
    }

    public String getName() {
      return this.name;
    }
  }

}
