/*
 * Holds constants shared by the whole application: values captured from JVM system properties when
 * the class loads (working directory, path and line separators, OS flags), file and directory
 * names, JSON key names, status strings, text separators with regex-escaped twins, log levels and
 * several enums. Static fields are set in declaration order the first time the class is used, so
 * derived fields such as the OS flags and the cache path rely on the fields declared above them.
 * StatusType keeps a byte-to-constant lookup map, and the list of sensitive field names is exposed
 * through a single getter.
 */
package com.ixnemex;

import com.ixnemex.config.ConfigConstants;

import java.nio.file.FileSystems;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Contains all Constants which used across the application.
 */
public final class GlobalConstants {

    /**
     * Read once at class load, so a later System.setProperty("user.dir", ...) does not change this
     * value or the paths built from it.
     */
    public static final String CURRENT_DIR = System.getProperty("user.dir");

    /**
     * The default file system's name separator, "/" on Unix-like systems and "\" on Windows; used
     * to join path pieces such as the remote event processor cache path.
     */
    public static final String PATH_SEPARATOR = FileSystems.getDefault().getSeparator();

    public static final String NEW_LINE = System.lineSeparator();

    /**
     * Lowercased once so that the OS flags below can use plain, case-sensitive contains checks.
     */
    public static final String OS_NAME = System.getProperty("os.name").toLowerCase();

    public static final String OS_VERSION = System.getProperty("os.version");

    /**
     * Matches any OS name containing "win", such as "windows 10".
     */
    public static final boolean OS_WINDOWS = OS_NAME.contains("win");

    /**
     * Treats AIX as Linux-like as well, so whenever OS_AIX is true this flag is also true. For
     * example, "linux" matches "nux", while "sunos" matches none of the three parts and leaves
     * this false, with only OS_SOLARIS set.
     */
    public static final boolean OS_LINUX = OS_NAME.contains("nix") || OS_NAME.contains("nux") || OS_NAME.contains("aix");

    public static final boolean OS_AIX = OS_NAME.contains("aix");

    public static final boolean OS_SOLARIS = OS_NAME.contains("sunos");

    public static final String CONFIG_DIR = "config";

    public static final String SHADOW_COUNTERS_FILE = "shadow-counters.json";

    public static final String LOGS_DIR = "logs";

    public static final String REGISTRATION_FILE = "registration.json";

    public static final String MOTADATA_CONFIG_FILE = "motadata.json";

    public static final String DATASTORE_FILE = "motadata-datastore.json";

    public static final String DB_DIR = "db-files";

    public static final String GEO_LOCATION = "geo-location";

    public static final String SNMP_TEMPLATE_DIR = "snmp-templates";

    public static final String CUSTOM_PLUGIN_SCRIPT_DIR = "customscripts";

    public static final String RUNBOOK_DIR = "runbook";

    public static final String INTEGRATION_DIR = "integration";

    public static final String PYTHON_PLUGIN_ENGINE_DIR = "pluginengine";

    public static final String CACHE_DIR = "cache-files";

    public static final String PLUGIN_CONTEXT_DIR = "plugin-contexts";

    public static final String PLUGIN_SCRIPT_DIR = "plugin-scripts";

    public static final String PLUGIN_PARSER_DIR = "plugins";

    public static final String PARSE_METHOD = "parse";

    public static final String TOPOLOGY_DIR = "topology";

    public static final String PYTHON_PLUGIN_ENGINE_BIN = "bootstrap.pyc";

    public static final String PYTHON_BIN = "python3";

    public static final String NODE_BIN = "node";

    public static final String REPORT_ENGINE_BIN = "./report-engine";

    public static final String REPORTS = "reports";

    public static final String GO_BIN = "go";

    public static final String GO_RUN_BIN = "run";

    public static final String GO_PLUGIN_ENGINE_DIR = "goengine";

    public static final String GO_PLUGIN_ENGINE_BIN = "./gopluginengine";

    public static final String UPLOADS = "uploads";

    public static final String FILE_NAME = "file.name";

    public static final String KEYS = "keys";

    public static final String DOWNLOADS = "downloads";

    public static final String INSTALLATION_MODE = "installation.mode";

    public static final String INSTALLATION_TYPE = "installation.type";

    public static final String INSTALLATION_DATE = "installation.date";

    public static final String SYSTEM_START_TIME = "system.start.time";

    public static final String SYSTEM_LOG_RETENTION_DAYS = "system.log.retention.days";

    public static final String SYSTEM_BOOTSTRAP_TYPE = "system.bootstrap.type";

    public static final String SYSTEM_SCHEMA_VERSIONS = "system.schema.versions";

    public static final String MANAGER_UUID = "manager.id";

    /**
     * Date-format pattern: two-digit day, full month name (which depends on the locale),
     * four-digit year and 24-hour hour. It carries no minutes, so values built from it change once
     * per hour.
     */
    public static final String LOGGER_DATE_FORMAT = "dd-MMMM-yyyy HH";

    /**
     * The same day, month and year layout as LOGGER_DATE_FORMAT but without the hour.
     */
    public static final String LOG_RETENTION_DATE_FORMAT = "dd-MMMM-yyyy";

    /**
     * Uses a 12-hour clock (hh) with milliseconds and an AM/PM marker, unlike the 24-hour HH in
     * LOGGER_DATE_FORMAT.
     */
    public static final String LOGGER_TIME_FORMAT = "hh:mm:ss.SSS a";

    public static final String SYSTEM_LOG_LEVEL = "system.log.level";

    /**
     * A lower number means a more detailed level; LOG_LEVELS maps each of these numbers to its
     * name.
     */
    public static final int LOG_LEVEL_TRACE = 0;

    public static final int LOG_LEVEL_DEBUG = 1;

    public static final int LOG_LEVEL_INFO = 2;

    public static final String LOG_LEVEL_RESET_TIMER_SECONDS = "log.level.reset.timer.seconds";

    public static final String MOTADATA_SYSTEM = "system";

    public static final String MOTADATA_OBSERVER = "observer";

    public static final String MOTADATA_PLUGIN_ENGINE = "plugin-engine";

    public static final String MOTADATA_LOG = "log";

    public static final String MOTADATA_FLOW = "flow";

    public static final String MOTADATA_NMS = "nms";

    public static final String MOTADATA_STREAMING = "streaming";

    public static final String MOTADATA_RUNBOOK = "runbook";

    public static final String MOTADATA_DB = "db";

    public static final String MOTADATA_DATASTORE = "datastore";

    public static final String MOTADATA_CACHE = "cache";

    public static final String MOTADATA_STORE = "store";

    public static final String MOTADATA_POLICY = "policy";

    public static final String MOTADATA_UTIL = "util";

    public static final String MOTADATA_AIOPS = "aiops";

    public static final String MOTADATA_PATCH = "patch";

    public static final String MOTADATA_TRACE = "apm";

    public static final String MOTADATA_NOTIFICATION = "notification";

    public static final String MOTADATA_JOB = "job";

    public static final String MOTADATA_CONFIGURATION = "configuration";

    public static final String MOTADATA_EVENT_BUS = "event-bus";

    public static final String MOTADATA_API = "api";

    public static final String MOTADATA_AGENT = "agent";

    public static final String MOTADATA_APP_MANAGER = "motadata-app-manager";

    public static final String MOTADATA_AUDIT = "audit";

    public static final String MOTADATA_HA = "ha";

    public static final String MOTADATA_VISUALIZATION = "visualization";

    public static final String MOTADATA_REPORTING = "reporting";

    public static final String MOTADATA_COMPLIANCE = "compliance";

    public static final String PLUGIN_ID = "plugin.id";

    public static final String EVENT_TIMEZONE = "event.timezone";

    public static final String LATITUDE = "latitude";

    public static final String LONGITUDE = "longitude";

    public static final String ERROR_CODE = "error.code";

    public static final String ERROR = "error";

    public static final String ERRORS = "errors";

    public static final String STATUS = "status";

    public static final String STATUS_SUCCEED = "succeed";

    public static final String STATUS_FAILED = "failed";

    public static final String STATUS_WARNING = "warning";

    public static final String STATUS_PENDING = "pending";

    public static final String STATUS_FAIL = "fail";

    public static final String STATUS_TIME_OUT = "timeout";

    public static final String STATUS_ABORT = "abort";

    /**
     * From here on the status values are capitalized words, while the earlier ones are lowercase,
     * so string comparisons must use the exact constant.
     */
    public static final String STATUS_UP = "Up";

    public static final String STATUS_DOWN = "Down";

    public static final String STATUS_UNREACHABLE = "Unreachable";

    public static final String STATUS_SUSPEND = "Suspend";

    public static final String STATUS_UNKNOWN = "Unknown";

    public static final String STATUS_MAINTENANCE = "Maintenance";

    public static final String STATUS_NONE = "None";

    public static final String STATUS_DISABLE = "Disable";

    public static final String MESSAGE = "message";

    public static final String PROGRESS = "progress";

    public static final String RESULT = "result";

    public static final String REASON = "reason";

    public static final String LICENSE = "license";

    public static final String DURATION = "duration";

    /**
     * Negative, so it cannot collide with zero or a positive count.
     */
    public static final int NOT_AVAILABLE = -1;

    public static final String TARGET = "target";

    public static final String PORT = "port";

    public static final String HOST = "host";

    public static final String DATABASE = "database";

    public static final String ID = "id";

    /**
     * Boxed Long, as is DUMMY_ID, so comparing them with == checks object identity rather than
     * numeric value; equals compares the numbers.
     */
    public static final Long DEFAULT_ID = 10000000000001L;

    public static final String TIMEOUT = "timeout";

    public static final String REQUEST_TIMEOUT = "request.timeout";

    public static final String USERNAME = "username";

    public static final String PASSWORD = "password";

    public static final String OTP = "otp";

    public static final String YES = "yes";

    public static final String NO = "no";

    public static final String EMPTY_VALUE = "";

    public static final Long DUMMY_ID = 0L;

    public static final int DUMMY_NUMERIC_VALUE = 0;

    public static final float DUMMY_FLOAT_VALUE = 0F;

    public static final String COLUMN_SEPARATOR = "§";

    public static final String INSTANCE_SEPARATOR = "~";

    public static final String HASH_SEPARATOR = "#";

    public static final String COMMA_SEPARATOR = ",";

    public static final String DOT_SEPARATOR = ".";

    /**
     * Regex form of DOT_SEPARATOR, for use with String.split or replaceAll, where a bare "." would
     * match any character.
     */
    public static final String DOT_SEPARATOR_ESCAPE = "\\.";

    public static final String DASH_SEPARATOR = "-";

    public static final String ARROW_SEPARATOR = "->";

    public static final String CARET_SEPARATOR = "^";

    public static final String COLON_SEPARATOR = ":";

    public static final String SEPARATOR = "``||``";

    /**
     * Regex form of SEPARATOR: the pipes are escaped because an unescaped "|" means alternation,
     * which would make a split on the raw separator match the wrong text.
     */
    public static final String SEPARATOR_WITH_ESCAPE = "``\\|\\|``";

    /**
     * Regex form of CARET_SEPARATOR, since a bare "^" anchors to the start of the input.
     */
    public static final String CARET_SEPARATOR_WITH_ESCAPE = "\\^";

    public static final String VALUE_SEPARATOR = "_|@#|_";

    /**
     * Regex form of VALUE_SEPARATOR with each pipe escaped, for splitting text joined with that
     * separator.
     */
    public static final String VALUE_SEPARATOR_WITH_ESCAPE = "_\\|@#\\|_";

    public static final String KEY_SEPARATOR = "¡°";

    public static final String GROUP_SEPARATOR = "###";

    public static final String SEVERITY = "severity";

    public static final String SEVERITIES = "severities";

    public static final String TAGS = "tags";

    public static final String INSTANCE_TAGS = "instance.tags";

    public static final String POLICIES = "policies";

    /**
     * Has the same text as STATUS_UNKNOWN, so the two are interchangeable in string comparisons.
     */
    public static final String UNKNOWN = "Unknown";

    public static final String SYSTEM_USER = "admin";

    public static final String SYSTEM_REMOTE_ADDRESS = "127.0.0.1";

    public static final String REMOTE_ADDRESS = "remote.address";

    public static final String TIME_STAMP = "timestamp";

    public static final String TIME = "time";

    public static final String LIMIT = "limit";

    public static final String INFO = "info";

    public static final String ENV_TEST = "test";

    public static final String ENV_DEV = "dev";

    public static final String ENTITY_TYPE = "entity.type";

    public static final String ENTITY_TYPE_OBJECT = "object";

    public static final String ENTITIES = "entities";

    public static final String METRIC = "metric";

    public static final String INSTANCE = "instance";

    public static final String INSTANCE_IP = "instance.ip";

    /**
     * Built during class initialization from fields declared above it. For example, with user.dir
     * set to /opt/app on a Unix-like system it becomes
     * "/opt/app/config/remote-event-processor-cache".
     */
    public static final String REMOTE_EVENT_PROCESSOR_CACHE_PATH = CURRENT_DIR + PATH_SEPARATOR + CONFIG_DIR + PATH_SEPARATOR + "remote-event-processor-cache";

    public static final byte COMPRESSION_TYPE_ZERO = 0;

    public static final byte COMPRESSION_TYPE_ONE = 1;

    public static final String VALUE = "value";

    public static final String FILTERS = "filters";

    public static final String DATA_FILTER = "data.filter";

    public static final String FILTER = "filter";

    public static final String OPERATOR = "operator";

    public static final String OPERAND = "operand";

    public static final String LENGTH = "length";

    public static final String CONDITIONS = "conditions";

    public static final String CONDITION_GROUPS = "groups";

    public static final String KEY = "key";

    public static final String URI = "uri";

    public static final String REQUEST_ID = "request.id";

    public static final int SSH_PORT = 22;

    public static final int TELNET_PORT = 23;

    public static final String VERSION_FILE = "VERSION";

    public static final String VERSION = "version";

    public static final String STORAGE_PATH = "path";

    public static final String SRC_FILE_PATH = "src.file.path";

    public static final String DEST_FILE_NAME = "dest.file.name";

    public static final String DELETE_SRC_FILE = "delete.src.file";

    public static final String SAMPLE_FILE = "storage-test.txt";

    /**
     * Map.of gives an immutable map that rejects duplicate keys, so if two log-level constants
     * ever shared a number, class initialization would fail with an IllegalArgumentException. get
     * returns null for a number with no entry, such as 3.
     */
    public static final Map<Integer, String> LOG_LEVELS = Map.of(LOG_LEVEL_TRACE, "trace", LOG_LEVEL_DEBUG, "debug", LOG_LEVEL_INFO, "info");

    /**
     * Given in seconds; callers must convert it if their API expects milliseconds.
     */
    public static final int PORT_TIMEOUT_SECONDS = 3;

    public static final String EVENT_PUBLISHER_HOST = "event.publisher.host";

    public static final String EVENT_SUBSCRIBER_HOST = "event.subscriber.host";

    public static final String EVENT_PUBLISHER_OBSERVER_HOST = "event.publisher.observer.host";

    public static final String EVENT_SUBSCRIBER_OBSERVER_HOST = "event.subscriber.observer.host";

    public static final String EVENT_SUBSCRIBER_SECONDARY_HOST = "event.subscriber.secondary.host";

    public static final String EVENT_PUBLISHER_PORT = "event.publisher.port";

    public static final String EVENT_SUBSCRIBER_PORT = "event.subscriber.port";

    public static final String HTTP_SERVER_PORT = "http.server.port";

    public static final String IP_ADDRESS = "ip.address";

    public static final String HTTP_SERVER_HOST = "http.server.host";

    public static final String DISABLED = "disabled";

    public static final String ACKNOWLEDGED = "acknowledge";

    /**
     * Symbolic POSIX permission form (owner, group, others): read and write for everyone.
     * ALL_PERMISSION below adds execute for everyone.
     */
    public static final String RW_PERMISSION = "rw-rw-rw-";

    public static final String ALL_PERMISSION = "rwxrwxrwx";

    /**
     * Differs from STATUS_SUCCEED ("succeed"), just as STATUS_FAILED differs from STATUS_FAIL, so
     * a producer and a consumer must use the same constant.
     */
    public static final String STATUS_SUCCEEDED = "succeeded";

    /**
     * Each constant's ordinal follows its position in the declaration, so inserting a constant in
     * the middle shifts the ordinal of every constant after it.
     */
    public enum Status {

        UNKNOWN,
        MAINTENANCE,
        UP,
        DISABLE,
        SUSPEND,
        UNREACHABLE,
        DOWN
    }

    /**
     * Ordinals follow declaration order, from UNKNOWN at 0 to DOWN at 7, and compareTo uses that
     * order.
     */
    public enum Severity {
        UNKNOWN,
        MAINTENANCE,
        CLEAR,
        WARNING,
        MAJOR,
        CRITICAL,
        UNREACHABLE,
        DOWN

    }

    /**
     * Each constant carries a fixed byte code; valueOfName turns a code back into the constant.
     */
    public enum StatusType {

        UP((byte) 0x1),
        DOWN((byte)0x2),
        SUSPEND((byte)0x3),
        UNKNOWN((byte)0x4),
        MAINTENANCE((byte)0x5),
        DISABLE((byte)0x6),
        UNREACHABLE((byte)0x7);

        /**
         * Built from values() once the enum constants exist. Collectors.toMap throws an
         * IllegalStateException on a duplicate key, so each constant needs a distinct code or the
         * enum fails to initialize.
         */
        private static final Map<Byte, StatusType> VALUES =
                Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(StatusType::getType, e -> e)));

        private final byte type;

        StatusType(final byte id) {

            this.type = id;
        }

        /**
         * Autoboxes the byte for the map lookup. valueOfName((byte) 0x2) returns DOWN, while a
         * code with no constant, such as 0 or 8, returns null, so callers must handle null.
         */
        public static StatusType valueOfName(final byte type) {

            return VALUES.get(type);
        }

        public byte getType() {

            return type;
        }
    }

    /**
     * Two-valued mode: a node is either ACTIVE or PASSIVE.
     */
    public enum HAMode {
        ACTIVE, PASSIVE
    }

    /**
     * The value set for installation modes, kept apart from the INSTALLATION_MODE key string
     * declared above.
     */
    public enum InstallationMode {
        STANDALONE, PRIMARY, SECONDARY, REPLICA, FAILOVER
    }

    /**
     * Constant names are uppercase with underscores, so valueOf needs that exact spelling and
     * throws IllegalArgumentException for any other string.
     */
    public enum BootstrapType {
        DATASTORE, AGENT, CLOUD_DEFAULT, CLOUD_AGENT, APP, MANAGER, COLLECTOR, OBSERVER, CLOUD_COLLECTOR, EVENT_COLLECTOR, EVENT_PROCESSOR, FLOW_COLLECTOR, REMOTE_EVENT_FORWARDER
    }

    /**
     * Mixes plain key names with names wrapped in "$$$" markers, and a lookup needs an exact,
     * case-sensitive match, which is why both "password" and "Password" appear. The two
     * backup-type entries are built by calling ConfigConstants.ConfigBackupType.getName, so
     * loading this class also initializes that enum.
     */
    private static final String[] SENSITIVE_FIELDS = new String[]{"$$$" + PASSWORD + "$$$", "$$$snmp.private.password$$$", "$$$snmp.community$$$", "$$$snmp.authentication.password$$$", "$$$snmp.community$$$", "$$$snmp.authentication.password$$$", "$$$snmp.private.password$$$", "$$$user.password$$$", "$$$secret.key$$$", "$$$access.id$$$", "$$$client.id$$$", "$$$ssh.key$$$", "$$$passphrase$$$", "$$$key$$$", "metric.plugin.variables", "access_token", "refresh_token", "client.secret", "client.id", "password", "Password", "snmp.community", "snmp.authentication.password", "user.one.time.password", "snmp.private.password", "discovery.credential.profiles", "mail.server.password", "proxy.server.password", "ldap.server.password", "object.context", "discovery.context", "credential.profile.context", "user.password", "cloud.secret.key", "cloud.access.id", "cloud.client.id", "ssh.key", "passphrase", "SNMP Community", "Authentication Password", "Private Password", "user.password", "user.temporary.password", "enable.password", "storage.profile.context", ConfigConstants.ConfigBackupType.RUNNING.getName() + ".file.content", ConfigConstants.ConfigBackupType.STARTUP.getName() + ".file.content", "server.password", "personal.access.token", "key", "integration.context", "integration.access.token"};

    /**
     * Returns the single shared array itself, so any element a caller overwrites changes the
     * result for every later caller; callers that need to change it should work on a copy.
     */
    public static String[] getSensitiveFields() {

        return SENSITIVE_FIELDS;
    }
}
