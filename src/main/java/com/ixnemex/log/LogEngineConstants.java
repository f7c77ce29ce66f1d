/*
 * Shared keys, enums and helpers for log processing. It holds the class loader for the
 * plugin-scripts directory, JSON key names used across log events, and a mapping from source type
 * to category. write packs an event's selected fields into a compact binary blob under "event" and
 * then hands the event to the datastore writer. The enums pair each constant with a display name
 * and look constants up by that name.
 */
package com.ixnemex.log;

import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.store.EventOrdinalCacheStore;
import com.ixnemex.util.CommonUtil;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class LogEngineConstants {

    /**
     * Loader for classes under the plugin-scripts directory of the current directory; it is null
     * if building the URL failed.
     */
    public static final URLClassLoader LOG_PLUGIN_CLASS_LOADER = init();

    public static final String SOURCE_GROUPS = "source.groups";

    public static final String PROCESSOR_CATEGORY = "processor.category";

    public static final String RECEIVED_TIMESTAMP = "event.received.time";

    public static final String MAXIMUM_EVENTS = "maximum.events";

    public static final String SAMPLE_FILE_NAME = "sample.file";

    public static final String ASSIGNED_LOG_PARSERS = "assigned.log.parsers";

    public static final String UNASSIGNED_LOG_PARSERS = "unassigned.log.parsers";

    public static final String EVENT_PATTERN_ID = "event.pattern.id";

    public static final String EVENT_PATTERN = "event.pattern";

    public static final String EVENT_CATEGORY = "event.category";

    public static final String EVENT_SOURCE_TYPE = "event.source.type";

    public static final String LOG_PATTERNS = "log-patterns";

    public static final String EVENT_ORDINALS = "event-ordinals";

    public static final String EVENT_STAT_KEY = "event.stat.key";

    public static final String LOG_VOLUME_BYTES = "log.volume.bytes";

    public static final String LOGS_PER_SEC = "logs.per.sec";

    public static final String LOG_VOLUME_BYTES_PER_SEC = "log.volume.bytes.per.sec";

    public static final String EVENT_SEVERITY = "event.severity";

    /**
     * Fields that are never packed into the binary record: metadata, plus "event", which holds the
     * packed result itself.
     */
    private static final Set<String> INDEXING_METADATA_FIELDS = Set.of("plugin.id", "event.timestamp", "message", "event.received.time", "event.type", "datastore.type", "event.volume.bytes", "event");

    /**
     * Maps lowercase short severity names to their display form; any other severity passes through
     * and is only capitalized.
     */
    private static final JsonObject SEVERITIES = new JsonObject().put("info", "Informational").put("warn", "Warning");


    private LogEngineConstants() {

    }

    /**
     * Runs during class initialization; any exception yields null instead of propagating, so a bad
     * path does not stop LogEngineConstants from loading.
     */
    private static URLClassLoader init() {
        try {
            return new URLClassLoader(new URL[]{new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "plugin-scripts" + GlobalConstants.PATH_SEPARATOR).toURI().toURL()});
        } catch (Exception exception) {
            return null;
        }
    }


    /**
     * Types not listed, such as CISCO_UCS, ARUBA_WIRELESS, SYMANTEC_MESSAGING_GATEWAY, NUTANIX,
     * CUSTOM and OTHER, fall to OTHER, and SDN is never returned; a null type throws
     * NullPointerException at the switch.
     */
    public static Category getCategory(final Type type) {

        final Category category;

        switch (type) {
            case WINDOWS:
            case LINUX:
            case IBM_AIX:
            case HP_UX:
            case SOLARIS:
                category = Category.SERVER;
                break;

            case APACHE_HTTP:
            case MICROSOFT_IIS:
            case NGINX:
            case HA_PROXY:
            case LIGHTTPD:
                category = Category.WEB_SERVER;
                break;
            case AWS_CLOUD:
            case AZURE_CLOUD:
            case OFFICE_365:
            case MICROSOFT_TEAMS:
                category = Category.CLOUD;
                break;
            case BIND9:
            case IBM_MQ:
            case MSMQ:
            case RABBITMQ:
            case APACHE_MQ:
            case ORACLE_WEBLOGIC:
            case GLASS_FISH_SERVER:
            case APACHE_TOMCAT:
            case IBM_WEBSPHERE:
            case WILDFLY:
                category = Category.MIDDLEWARE;
                break;
            case IBM_DB2:
            case ORACLE_DATABASE:
            case SQL_SERVER:
            case MYSQL:
            case MARIADB:
            case POSTGRESQL:
            case SYBASE:
            case SAP_HANA:
            case SAP_MAXDB:
                category = Category.DATABASE;
                break;
            case CISCO_WIRELESS:
            case RUCKUS_WIRELESS:
            case SWITCH:
            case ROUTER:
            case FIREWALL:
            case PRINTER:
            case LOAD_BALANCER:
            case UPS:
            case SNMP_DEVICE:
            case WIRELESS_CONTROLLER:
                category = Category.NETWORK;
                break;
            case CITRIX_XEN:
            case VMWARE_ESXI:
            case HYPER_V:
            case VCENTER:
                category = Category.VIRTUALIZATION;
                break;
            default:
                category = Category.OTHER;
                break;
        }
        return category;
    }

    /**
     * Changes the event in place and then passes it to DatastoreConstants.write. Each packed field
     * is a record of a little-endian int ordinal from EventOrdinalCacheStore for
     * "pluginId``||``key", a little-endian short byte length and the UTF-8 value bytes. The
     * severity record, when written, always comes last. Two keys are removed, oversized values are
     * truncated, and event.severity and datastore.type are set.
     */
    public static void write(final JsonObject event, final Set<String> mappers, final StringBuilder builder, final JsonObject indexableColumns) {

        // Removing these keys keeps them out of both the packed blob and the event handed to the
        // datastore writer.
        event.remove("copy.required");
        event.remove("event.stat.key");

        final Iterator<String> iterator = event.getMap().keySet().iterator();

        Buffer buffer = Buffer.buffer();

        String severityKey = "";
        // Key into indexableColumns; for example, plugin.id 42 with category " Web Server" gives
        // "42-web.server".
        final String plugin = event.getInteger("plugin.id") + "-" + event.getString(LogEngineConstants.EVENT_CATEGORY).trim().replace(" ", ".").toLowerCase();
        while (iterator.hasNext()) {

            final String key = iterator.next();

            // A field is packed if it is not metadata and one of three holds: the plugin id is
            // below the LOG_EVENT id, no column list exists for this plugin, or that list names
            // the field.
            if (!INDEXING_METADATA_FIELDS.contains(key) && (event.getInteger("plugin.id") < DatastoreConstants.PluginId.LOG_EVENT.getName() || !indexableColumns.containsKey(plugin) || (indexableColumns.containsKey(plugin) && indexableColumns.getJsonArray(plugin).contains(key)))) {
                // the severity is written once, normalized, after the loop
                if (EVENT_SEVERITY.equals(key)) {
                    severityKey = key;
                    continue;
                }

                buffer.appendIntLE(EventOrdinalCacheStore.getStore().getOrdinal(event.getInteger("plugin.id") + "``||``" + key));

                byte[] bytes = CommonUtil.getString(event.getValue(key)).getBytes(StandardCharsets.UTF_8);

                // the value length is written as a short, so cap the encoded value at Short.MAX_VALUE bytes
                if (bytes.length > Short.MAX_VALUE) {

                    // Example: a 40000-byte value keeps its first 32767 bytes, and the event field
                    // is replaced by that byte array instead of the string.
                    bytes = Arrays.copyOf(bytes, Short.MAX_VALUE);

                    event.put(key, bytes);
                }

                // Any other packed key containing "severity" is written as a normal field and also
                // becomes the source of the normalized severity; if several keys match, the last
                // one iterated wins.
                if (key.contains("severity")) {
                    severityKey = key;
                }

                buffer.appendShortLE(CommonUtil.getShort(bytes.length));

                buffer.appendBytes(bytes);
            }

        }

        // skipSeverity stays true only when no severity field was packed but event.severity
        // exists, that is, it was filtered out by the column list; no severity record is then
        // written.
        boolean skipSeverity = true;

        if (severityKey.isEmpty()) {
            if (!event.containsKey(LogEngineConstants.EVENT_SEVERITY)) {
                skipSeverity = false;
                // An event with no severity at all gets the default "Informational".
                event.put(LogEngineConstants.EVENT_SEVERITY, "Informational");
            }
        } else {
            skipSeverity = false;

            // Example: "WARN" lowercases to "warn" and becomes "Warning"; "error" is not in
            // SEVERITIES, so it stays as is and capitalizes to "Error".
            event.put(LogEngineConstants.EVENT_SEVERITY, StringUtils.capitalize(SEVERITIES.getString(event.getString(severityKey).toLowerCase(), event.getString(severityKey))));
        }

        // A default severity is packed only when some other field was packed, so an event with no
        // packable fields gets no blob at all.
        if (!skipSeverity && (buffer.length() > 0 || !severityKey.isEmpty())) {
            buffer.appendIntLE(EventOrdinalCacheStore.getStore().getOrdinal(event.getInteger("plugin.id") + "``||``" + EVENT_SEVERITY));

            buffer.appendShortLE(CommonUtil.getShort(event.getString(EVENT_SEVERITY).getBytes(StandardCharsets.UTF_8).length));

            buffer.appendBytes(event.getString(EVENT_SEVERITY).getBytes(StandardCharsets.UTF_8));
        }

        if (buffer.length() > 0) {
            // When nothing was packed, any "event" value the event already carried is left in
            // place.
            event.put("event", buffer.getBytes());
        }

        // datastore.type is set to the LOG ordinal before the event, its category and the caller's
        // mappers and builder go to the datastore writer.
        DatastoreConstants.write(event.put("datastore.type", DatastoreConstants.DatastoreType.LOG.ordinal()), event.getString("event.category"), mappers, builder);
    }

    public enum LogDateTimeFormatterType {

        FORMATTER("formatter"),
        NUMERIC("numeric");

        private final String name;

        LogDateTimeFormatterType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum LogDateTimeUnit {
        SECONDS("seconds"),
        MILLIS("millis");

        private final String name;

        LogDateTimeUnit(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    public enum LogParserType {

        REGEX("regex"),
        JSON("json"),

        DELIMITER("delimiter"),

        CUSTOM("custom");

        /**
         * Built once from the display names; Collectors.toMap throws on a duplicate name, so the
         * names must stay distinct.
         */
        private static final Map<String, LogParserType> VALUES = Collections.unmodifiableMap(Arrays.stream(LogEngineConstants.LogParserType.values())
                .collect(Collectors.toMap(LogParserType::getName, e -> e)));
        private final String name;

        LogParserType(String name) {
            this.name = name;
        }

        /**
         * Exact, case-sensitive match on the display name; an unknown or null name returns null.
         */
        public static LogParserType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum LogCollectorType {

        PYTHON("Python"),
        SSH("SSH"),
        POWERSHELL("Powershell"),
        HTTP_HTTPS("HTTP/HTTPS");

        private static final Map<String, LogCollectorType> VALUES = Collections.unmodifiableMap(Arrays.stream(LogEngineConstants.LogCollectorType.values())
                .collect(Collectors.toMap(LogCollectorType::getName, e -> e)));
        private final String name;

        LogCollectorType(String name) {
            this.name = name;
        }

        /**
         * Matches display names such as "HTTP/HTTPS", not constant names like HTTP_HTTPS; an
         * unknown name returns null.
         */
        public static LogCollectorType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Log source types; getCategory groups them into a Category, and valueOfName resolves display
     * names, so "IBM Db2" gives IBM_DB2.
     */
    public enum Type {

        WINDOWS("Windows"),
        LINUX("Linux"),

        IBM_AIX("IBM AIX"),

        HP_UX("HP-UX"),

        APACHE_HTTP("Apache HTTP"),

        AWS_CLOUD("AWS Cloud"),

        AZURE_CLOUD("Azure Cloud"),

        BIND9("Bind9"),

        MICROSOFT_IIS("Microsoft IIS"),

        NGINX("Nginx"),

        IBM_DB2("IBM Db2"),

        ORACLE_DATABASE("Oracle Database"),

        SQL_SERVER("SQL Server"),

        MYSQL("MySQL"),

        MARIADB("MariaDB"),

        POSTGRESQL("PostgreSQL"),

        HA_PROXY("HAProxy"),

        IBM_MQ("IBM MQ"),

        MSMQ("MSMQ"),

        RABBITMQ("RabbitMQ"),

        APACHE_MQ("Apache MQ"),

        ORACLE_WEBLOGIC("Oracle WebLogic"),

        GLASS_FISH_SERVER("GlassFish Server"),

        LIGHTTPD("Light Httpd"),

        APACHE_TOMCAT("Apache Tomcat"),

        IBM_WEBSPHERE("IBM WebSphere"),

        WILDFLY("WildFly"),

        SYBASE("Sybase"),

        SAP_HANA("SAP HANA"),

        SAP_MAXDB("SAP MaxDB"),

        CISCO_UCS("Cisco UCS"),

        CISCO_WIRELESS("Cisco Wireless"),

        CITRIX_XEN("Citrix Xen"),

        VMWARE_ESXI("VMware ESXi"),

        HYPER_V("Hyper-V"),

        OFFICE_365("Office 365"),

        RUCKUS_WIRELESS("Ruckus Wireless"),

        ARUBA_WIRELESS("Aruba Wireless"),

        SOLARIS("Solaris"),

        MICROSOFT_TEAMS("Microsoft Teams"),

        VCENTER("vCenter"),

        SWITCH("Switch"),

        ROUTER("Router"),

        FIREWALL("Firewall"),

        PRINTER("Printer"),

        LOAD_BALANCER("Load Balancer"),

        UPS("UPS"),

        SYMANTEC_MESSAGING_GATEWAY("Symantec Messaging Gateway"),

        SNMP_DEVICE("SNMP Device"),

        NUTANIX("Nutanix"),

        WIRELESS_CONTROLLER("Wireless Controller"),

        CUSTOM("Custom"),

        OTHER("Other");

        /**
         * Display-name lookup like the other enums; the names are all distinct, as toMap requires.
         */
        private static final Map<String, Type> VALUES = Collections.unmodifiableMap(Arrays.stream(LogEngineConstants.Type.values()).collect(Collectors.toMap(Type::getName, e -> e)));
        private final String name;

        Type(String name) {
            this.name = name;
        }

        /**
         * Case-sensitive: "mysql" returns null, while "MySQL" returns MYSQL.
         */
        public static Type valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }


    }

    /**
     * Groups that getCategory returns, plus SDN, which it never produces.
     */
    public enum Category {

        SERVER("Server"),

        CLOUD("Cloud"),

        NETWORK("Network"),

        VIRTUALIZATION("Virtualization"),

        MIDDLEWARE("Middleware"),

        DATABASE("Database"),

        WEB_SERVER("Web Server"),

        SDN("SDN"),

        OTHER("Other");

        private static final Map<String, Category> VALUES = Collections.unmodifiableMap(Arrays.stream(LogEngineConstants.Category.values()).collect(Collectors.toMap(Category::getName, e -> e)));
        private final String name;

        Category(String name) {
            this.name = name;
        }

        /**
         * Resolves a display name such as "Web Server" to WEB_SERVER; an unknown name returns
         * null.
         */
        public static Category valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }


    }

}
