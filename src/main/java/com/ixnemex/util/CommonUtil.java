/*
 * Static helpers shared across the process: lenient conversion of loosely typed values into
 * numbers and strings, choice of event hosts, ports and timeouts by the running bootstrap type,
 * stripping or masking sensitive fields, IPv4 address arithmetic and local interface discovery,
 * and substitution of system and custom variables into plugin scripts. The class keeps only static
 * state: two atomic id counters seeded from the clock, a log level that debugEnabled and
 * traceEnabled compare against, and an installation time that callers set and read. Script text
 * flows through replaceScriptVariables, which first merges the plugin's nested context into the
 * request and then hands the script to replaceSystemVariables. Config-dependent lookups go to
 * AgentConfigUtil on agents and to the general config util for the other bootstrap types.
 */
package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.store.GroupConfigStore;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class CommonUtil {

    /**
     * Source for newId; it starts at the current time in milliseconds minus a fixed offset, so ids
     * begin at a large value and rise by one per call, and the atomic increment keeps concurrent
     * callers from receiving the same value.
     */
    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis() - 1672531200000L);

    /**
     * Separate counter for newEventId, seeded the same way; unlike COUNTER it can be reseeded
     * through resetEventId.
     */
    private static final AtomicLong EVENT_COUNTER = new AtomicLong(System.currentTimeMillis() - 1672531200000L);

    private static final Logger LOGGER = new Logger(CommonUtil.class, "util", "Common Util");

    /**
     * Threshold compared by debugEnabled and traceEnabled; it stays 0 until setLogLevel is called.
     */
    private static int logLevel;

    /**
     * Only stored and returned here; setSystemInstallationTimeSeconds must run before readers get
     * a value other than 0.
     */
    private static long systemInstallationTimeSeconds;

    /**
     * Private so the class is used only through its static methods.
     */
    private CommonUtil() {

    }

    /**
     * Writes the context as indented JSON to the named file in the config directory under the
     * current directory, replacing any existing content; returns false and logs when the file
     * cannot be opened or written, so the caller learns of the failure only through the return
     * value.
     */
    public static boolean dumpConfigs(final String configFile, final JsonObject context) {

        var result = true;

        final var filePath = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + configFile;

        try (var writer = new FileWriter(filePath)) {

            writer.write(Json.encodePrettily(context));

            writer.flush();

        } catch (final Exception exception) {

            result = false;

            LOGGER.error(exception);
        }

        return result;

    }

    /**
     * True when the configured level does not exceed the debug constant, so lower configured
     * values enable more logging.
     */
    public static boolean debugEnabled() {

        return GlobalConstants.LOG_LEVEL_DEBUG >= logLevel;
    }

    public static boolean traceEnabled() {

        // Same comparison as debugEnabled, but against the trace constant.
        return GlobalConstants.LOG_LEVEL_TRACE >= logLevel;
    }

    public static int getLogLevel() {

        return logLevel;

    }


    public static void setLogLevel(final int level) {

        logLevel = level;

    }

    /**
     * A Long is returned unchanged; other values go through their text, so "7.5" gives 8 and
     * "-7.5" gives -7 because Math.round rounds halves upward. Null, empty text, "Infinity",
     * "-Infinity" and "NaN" (any case) give the dummy id, and other non-numeric text throws
     * NumberFormatException from BigDecimal.
     */
    public static long getLong(final Object target)
    {

        var value = GlobalConstants.DUMMY_ID;

        if (target instanceof Long)
        {
            return (Long) target;
        }

        if (target != null && !target.toString().isEmpty() && !target.toString().equalsIgnoreCase("-Infinity") && !target.toString().equalsIgnoreCase("Infinity") && !target.toString().equalsIgnoreCase("NaN")) {

            value = Math.round(new BigDecimal(target.toString()).doubleValue());
        }

        return value;
    }

    /**
     * Same conversion as the one-argument getLong, except that null, empty and infinite or NaN
     * text yield the caller's defaultValue instead of the dummy id.
     */
    public static long getLong(final Object target, final long defaultValue) {

        var value = defaultValue;

        if (target instanceof Long) {

            return (Long) target;
        }

        if (target != null && !target.toString().isEmpty() && !target.toString().equalsIgnoreCase("-Infinity") && !target.toString().equalsIgnoreCase("Infinity") && !target.toString().equalsIgnoreCase("NaN")) {

            value = Math.round(new BigDecimal(target.toString()).doubleValue());
        }

        return value;

    }
    /**
     * Null stays null; anything else is converted with String.valueOf and trimmed, so "  a b "
     * becomes "a b".
     */
    public static String getString(final Object target) {

        String value = null;
        if (target != null) {
            value = String.valueOf(target).trim();
        }

        return value;

    }

    /**
     * Goes through getString, so surrounding spaces are trimmed first; text outside -128 to 127 or
     * not an integer throws NumberFormatException.
     */
    public static Byte getByteValue(final Object target) {

        Byte value = null;

        if (target != null) {
            value = Byte.valueOf(getString(target));
        }

        return value;
    }

    public static int getInteger(final Object target) {

        return getInteger(target, 0);

    }

    /**
     * Only null falls back to defaultValue; the text is parsed as is, so " 5", "5.0" or an empty
     * string throw NumberFormatException instead of defaulting.
     */
    public static int getInteger(final Object target, final int defaultValue) {

        var value = defaultValue;

        if (target != null) {
            value = Integer.parseInt(target.toString());
        }

        return value;
    }

    /**
     * Null gives 0; other values are parsed untrimmed and throw NumberFormatException when not a
     * whole number within the short range.
     */
    public static short getShort(final Object target) {

        short value = 0;

        if (target != null) {
            value = Short.parseShort(target.toString());
        }

        return value;
    }

    /**
     * Rounds to two decimals half up before narrowing, so "2.345" gives 2.35F; null, empty,
     * infinite and NaN text give 0.0F.
     */
    public static float getFloat(final Object target) {

        var value = 0.0F;

        if (target != null && !target.toString().isEmpty() && !target.toString().equalsIgnoreCase("-Infinity") && !target.toString().equalsIgnoreCase("Infinity") && !target.toString().equalsIgnoreCase("NaN")) {

            value = new BigDecimal(target.toString()).setScale(2, RoundingMode.HALF_UP).floatValue();
        }

        return value;
    }

    /**
     * Same rules as getFloat at double precision: "3.14159" gives 3.14, and non-numeric text other
     * than the special words throws NumberFormatException.
     */
    public static double getDouble(final Object target)
    {

        var value = 0.0D;

        if (target != null && !target.toString().isEmpty() && !target.toString().equalsIgnoreCase("-Infinity") && !target.toString().equalsIgnoreCase("Infinity") && !target.toString().equalsIgnoreCase("NaN")) {

            value = new BigDecimal(target.toString()).setScale(2, RoundingMode.HALF_UP).doubleValue();
        }

        return value;
    }

    public static boolean isNotNullOrEmpty(final String s) {

        return s != null && !s.isEmpty();
    }

    public static boolean isNotNullOrEmpty(final JsonArray item) {

        return item != null && !item.isEmpty();
    }

    public static boolean isNullOrEmpty(final String s) {

        return s == null || s.isEmpty();
    }

    /**
     * Agents read the port from the agent config, the six listed server-side types read it from
     * the general config, and any other bootstrap type falls back to the fixed 9444.
     */
    public static int getEventPublisherPort() {

        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.AGENT) {

            return AgentConfigUtil.getEventPublisherPort();

        } else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.FLOW_COLLECTOR ||
                Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_PROCESSOR ||
                Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR ||
                Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.COLLECTOR ||
                Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP ||
                Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.MANAGER) {

            return MotadataConfigUtil.getEventPublisherPort();

        }

        return 9444;
    }

    /**
     * A manager picks its config source from the system bootstrap type recorded in the general
     * config, so a manager installed on an agent system reads the agent config; otherwise agents
     * use the agent config and every other type uses the general config.
     */
    public static String getRemoteEventSubscriber() {
        String host;
        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.MANAGER) {
            if (MotadataConfigUtil.getSystemBootstrapType().equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                host = AgentConfigUtil.getRemoteEventSubscriber();

            } else {

                host = MotadataConfigUtil.getRemoteEventSubscriber();

            }
        } else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.AGENT) {

            host = AgentConfigUtil.getRemoteEventSubscriber();

        } else {

            host = MotadataConfigUtil.getRemoteEventSubscriber();
        }

        return host;
    }

    /**
     * Chooses the config source with the same rules as getRemoteEventSubscriber.
     */
    public static String getRemoteEventPublisher() {

        String host;

        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.MANAGER) {
            if (MotadataConfigUtil.getSystemBootstrapType().equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                host = AgentConfigUtil.getRemoteEventPublisher();

            } else {

                host = MotadataConfigUtil.getRemoteEventPublisher();

            }

        } else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.AGENT) {

            host = AgentConfigUtil.getRemoteEventPublisher();

        } else {

            host = MotadataConfigUtil.getRemoteEventPublisher();
        }

        return host;
    }

    /**
     * APP, MANAGER and the four collector and processor types all read the general config; agents
     * read the agent config, and any other type falls back to the fixed 9449.
     */
    public static int getEventSubscriberPort()
    {

        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.AGENT) {

            return AgentConfigUtil.getEventSubscriberPort();

        } else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) {

            return MotadataConfigUtil.getEventSubscriberPort();

        } else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.MANAGER) {

            return MotadataConfigUtil.getEventSubscriberPort();

        } else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.FLOW_COLLECTOR ||
                Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_PROCESSOR ||
                Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR ||
                Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.COLLECTOR) {

            return MotadataConfigUtil.getEventSubscriberPort();

        }

        return 9449;
    }

    /**
     * Loads entity-schemas/<entity>.json from the context class loader and parses it as a JSON
     * object; a missing resource makes requireNonNull throw, so that case, like a parse error, is
     * logged and returns null, as does a null entity.
     */
    public static JsonObject getEntitySchema(final String entity)
    {
        JsonObject schema = null;

        if (entity != null)
        {
            try (var inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("entity-schemas" + GlobalConstants.PATH_SEPARATOR + entity + ".json"))
            {
                schema = new JsonObject(IOUtils.toString(Objects.requireNonNull(inputStream), StandardCharsets.UTF_8));

            } catch (final Exception exception)
            {
                LOGGER.error(exception);

            }
        }

        return schema;
    }
    /**
     * Returns "localhost" when the local host name cannot be resolved, so callers always receive a
     * non-null name.
     */
    public static String getHostName() {

        var hostName = "localhost";

        try {

            final InetAddress ip = InetAddress.getLocalHost();

            hostName = ip.getHostName();

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return hostName;
    }

    /**
     * Renders each frame as a tab, "at " and the frame text, followed by a newline, in the usual
     * stack trace layout; a null array gives an empty string.
     */
    public static String formatStackTrace(final StackTraceElement[] stackTraceElements) {

        final var stackTrace = new StringBuilder();

        try {

            if (stackTraceElements != null) {

                for (final StackTraceElement stackTraceElement : stackTraceElements) {

                    stackTrace.append("\tat ").append(stackTraceElement).append(GlobalConstants.NEW_LINE);
                }
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

        }

        return stackTrace.toString();

    }

    /**
     * Wraps the map in a JsonObject and applies the JsonObject overload.
     */
    public static JsonObject removeSensitiveFields(final Map<String, Object> context, final boolean deep) {

        return removeSensitiveFields(new JsonObject(context), deep);

    }

    /**
     * Works on a merged copy, so the caller's top-level object keeps its keys. Each sensitive key
     * is removed; with deep set, a sensitive key whose value is an object or map is kept and
     * replaced by a copy with sensitive keys removed one level further down, not recursively.
     * Sensitive keys nested under other, non-sensitive keys are left untouched.
     */
    public static JsonObject removeSensitiveFields(final JsonObject context, final boolean deep) {

        final var result = new JsonObject().mergeIn(context);

        for (final String key : GlobalConstants.getSensitiveFields()) {

            if (deep) {

                if (result.getValue(key) instanceof JsonObject || result.getValue(key) instanceof Map) {

                    result.put(key, removeSensitiveFields(result.getJsonObject(key), false));

                } else {

                    result.remove(key);
                }

            } else {

                result.remove(key);
            }

        }

        return result;
    }

    /**
     * This method is used for masking the sensitive data and return the masked data
     */
    public static JsonObject maskSensitiveFields(final JsonObject context) {

        // Works on a merged copy and keeps each sensitive key that is present, replacing its value
        // with "****" so the shape of the object is still visible; keys that are absent are not
        // added.
        final var result = new JsonObject().mergeIn(context);

        for (final String field : GlobalConstants.getSensitiveFields()) {

            if (result.containsKey(field)) {

                result.put(field, "****");

            }

        }

        return result;

    }


    public static long convertIPToLong(final InetAddress ip) {

        final byte[] octets = ip.getAddress();

        var result = 0L;

        for (final byte octet : octets) {

            result <<= 8;

            // Bytes are signed in Java, so the mask turns 192, stored as -64, back into 192 before
            // it is ORed in.
            result |= octet & 0xff;

        }

        return result;
    }

    public static Set<String> calculateIPRange(final InetAddress startAddress, final InetAddress endAddress) {

        final var nodes = new HashSet<String>();

        final var startOctetBytes = getIPOctetBytes(startAddress);

        final var endOctetBytes = getIPOctetBytes(endAddress);

        try {

            if (startOctetBytes != null && endOctetBytes != null) {

                var firstByteInt = Integer.parseInt(startOctetBytes[0]);

                var secondByteInt = Integer.parseInt(startOctetBytes[1]);

                var thirdByteInt = Integer.parseInt(startOctetBytes[2]);

                var fourthByteInt = Integer.parseInt(startOctetBytes[3]);

                var firstByteIntOfLast = Integer.parseInt(endOctetBytes[0]);

                var secondByteIntOfLast = Integer.parseInt(endOctetBytes[1]);

                var thirdByteIntOfLast = Integer.parseInt(endOctetBytes[2]);

                var fourthByteIntOfLast = Integer.parseInt(endOctetBytes[3]);

                var secondLastByte = 0;

                var thirdLastByte = 0;

                var fourthLastByte = 0;

                while (firstByteInt <= firstByteIntOfLast) {

                    if (firstByteInt == firstByteIntOfLast) {

                        secondLastByte = secondByteIntOfLast;

                    } else {

                        secondLastByte = 255;
                    }

                    while (secondByteInt <= secondLastByte) {

                        // the end octet only bounds the range once all higher octets have reached their end values
                        if (firstByteInt == firstByteIntOfLast && secondByteInt == secondByteIntOfLast) {

                            thirdLastByte = thirdByteIntOfLast;

                        } else {

                            thirdLastByte = 255;
                        }

                        while (thirdByteInt <= thirdLastByte) {

                            if (firstByteInt == firstByteIntOfLast && secondByteInt == secondByteIntOfLast && thirdByteInt == thirdByteIntOfLast) {

                                fourthLastByte = fourthByteIntOfLast;

                            } else {

                                fourthLastByte = 255;

                            }

                            while (fourthByteInt <= fourthLastByte) {

                                nodes.add(firstByteInt + "." + secondByteInt + "." + thirdByteInt + "." + fourthByteInt);

                                fourthByteInt += 1;
                            }

                            // The inner loop leaves the octet at 256 after covering a full span,
                            // so it is wrapped to 0 before the next value of the octet above is
                            // enumerated.
                            if (fourthByteInt == 256) {

                                fourthByteInt = 0;

                            }

                            thirdByteInt += 1;
                        }

                        // Same wrap for the third octet once its loop has run past 255.
                        if (thirdByteInt == 256) {

                            thirdByteInt = 0;

                        }

                        secondByteInt += 1;

                    }

                    // Same wrap for the second octet before the first octet advances.
                    if (secondByteInt == 256) {

                        secondByteInt = 0;

                    }

                    firstByteInt += 1;
                }
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

        }

        return nodes;
    }


    /**
     * Splits the textual host address on dots, giving four strings for an IPv4 address; failures
     * are logged and return null, which calculateIPRange checks before parsing.
     */
    public static String[] getIPOctetBytes(final InetAddress inetAddress) {

        String[] octetBytes = null;

        try {

            String ipAddress = inetAddress.getHostAddress();

            if (ipAddress != null) {

                octetBytes = ipAddress.split("\\.");

            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

        }

        return octetBytes;

    }


    public static long newId() {

        return COUNTER.incrementAndGet();
    }

    public static void resetEventId() {

        // Reseeds the event counter from the current clock with the same offset used at class
        // load, so the next event id again reflects the current time.
        EVENT_COUNTER.set(System.currentTimeMillis() - 1672531200000L);
    }

    public static long newEventId() {

        return EVENT_COUNTER.incrementAndGet();

    }

    /**
     * Custom plugins keep their script under "script", others under "parsing.script".
     */
    public static String replaceScriptVariables(final JsonObject context, final boolean customPlugin) {

        return replaceScriptVariables(customPlugin ? "script" : "parsing.script", context);

    }

    /**
     * Mutates the context: for the first plugin kind found, checked in the order metric, runbook,
     * topology, its nested context object is merged into the top level and removed before
     * substitution, so values it holds, such as object.ip, become visible to
     * replaceSystemVariables. Returns an empty string when the key is absent, no plugin type key
     * is present, or substitution throws.
     */
    public static String replaceScriptVariables(final String key, final JsonObject context) {

        var result = "";

        try {

            if (context.containsKey(key)) {

                if (context.containsKey("metric.plugin.type")) {

                    if (context.containsKey("metric.plugin.context")) {

                        context.mergeIn(context.getJsonObject("metric.plugin.context"));

                        context.remove("metric.plugin.context");

                    }

                    result = replaceSystemVariables(context.getString(key), context.getJsonObject("metric.plugin.variables"), context);

                } else if (context.containsKey("runbook.plugin.type")) {

                    if (context.containsKey("runbook.plugin.context")) {

                        context.mergeIn(context.getJsonObject("runbook.plugin.context"));

                        context.remove("runbook.plugin.context");

                    }

                    result = replaceSystemVariables(context.getString(key), context.getJsonObject("runbook.plugin.variables"), context);

                } else if (context.containsKey("topology.plugin.type")) {

                    if (context.containsKey("topology.plugin.context")) {

                        context.mergeIn(context.getJsonObject("topology.plugin.context"));

                        context.remove("topology.plugin.context");
                    }

                    result = replaceSystemVariables(context.getString(key), context.getJsonObject("topology.plugin.variables"), context);

                }

            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

        }

        return result;

    }

    /**
     * First replaces each system variable token with the matching context value, skipping tokens
     * whose value is missing, then replaces each custom variable written as $$$name$$$ with its
     * value, so {"path": "/tmp"} turns "$$$path$$$" into "/tmp". Custom variables are applied
     * after system variables.
     */
    public static String replaceSystemVariables(final String input, final JsonObject variables, final JsonObject context) {

        String replacedValue = input;

        for (final NMSConstants.SystemVariable variable : NMSConstants.SystemVariable.values()) {

            switch (variable) {

                case OBJECT_IP -> replacedValue = context.getString("object.ip") != null ? replacedValue.replace(variable.getName(), context.getString("object.ip")) : replacedValue;

                case OBJECT_TARGET -> replacedValue = context.getString("object.target") != null ? replacedValue.replace(variable.getName(), context.getString("object.target")) : replacedValue;

                case OBJECT_HOST -> replacedValue = context.getString("object.host") != null ? replacedValue.replace(variable.getName(), context.getString("object.host")) : replacedValue;

                case OBJECT_TYPE -> replacedValue = context.getString("object.type") != null ? replacedValue.replace(variable.getName(), context.getString("object.type")) : replacedValue;

                case OBJECT_CATEGORY -> replacedValue = context.getString("object.category") != null ? replacedValue.replace(variable.getName(), context.getString("object.category")) : replacedValue;

                case USERNAME -> replacedValue = context.getString("username") != null ? replacedValue.replace(variable.getName(), context.getString("username")) : replacedValue;

                case PASSWORD -> replacedValue = context.getString("password") != null ? replacedValue.replace(variable.getName(), context.getString("password")) : replacedValue;

                case OBJECT_NAME -> replacedValue = context.getString("object.name") != null ? replacedValue.replace(variable.getName(), context.getString("object.name")) : replacedValue;

                // The port is read with getValue and converted through getString, so a numeric
                // port is turned into text before replacement.
                case PORT -> replacedValue = context.getValue("port") != null ? replacedValue.replace(variable.getName(), getString(context.getValue("port"))) : replacedValue;

                case DATABASE -> replacedValue = context.getString("database") != null ? replacedValue.replace(variable.getName(), context.getString("database")) : replacedValue;

                case INSTANCE -> replacedValue = context.getString("instance") != null ? replacedValue.replace(variable.getName(), context.getString("instance")) : replacedValue;

                default -> {
                }
            }
        }

        if (variables != null) {

            for (final Map.Entry<String, Object> variable : variables) {

                replacedValue = replacedValue.replace("$$$" + variable.getKey() + "$$$", getString(variable.getValue()));

            }

        }

        return replacedValue;
    }

    public static boolean isWANLink(final String ip)
    {
        try
        {
            final Inet4Address address = (Inet4Address) InetAddress.getByName(ip);

            return !address.isSiteLocalAddress() && !address.isAnyLocalAddress() && !address.isLinkLocalAddress() && !address.isLoopbackAddress() && !address.isMulticastAddress();

        } catch (final Exception exception)
        {
            return false;

        }

    }

    /**
     * Applies only to non-custom plugins whose status is "succeed" (any case). A non-empty parsing
     * script returns true and sets plugin.engine from script.language; otherwise metric.poll and
     * topology results are passed to the NMSConstants validators and false is returned. event.type
     * must be present when no parsing script is set.
     */
    public static boolean parsingRequired(final JsonObject context)
    {
        var result = false;

        if (!PluginEngineConstants.isCustomPlugin(context) && context.containsKey("status") && context.getString("status").equalsIgnoreCase("succeed"))
        {
            if (CommonUtil.isNotNullOrEmpty(context.getString("parsing.script")))
            {
                result = true;

                context.put("plugin.engine", context.getString("script.language"));
            }
            else if (context.getString("event.type").equalsIgnoreCase("metric.poll"))
            {
                NMSConstants.validateJSONObject(context);
            }
            else if (context.getString("event.type").equalsIgnoreCase("topology"))
            {
                NMSConstants.validateJSONArray(context);
            }
        }

        return result;
    }

    /**
     * Collects the IPv4 addresses of interfaces that are up, not loopback and not virtual, and
     * that have a hardware address not containing "00:00:00:00", leaving out the configured
     * virtual IP. Errors are logged and return the addresses gathered so far.
     */
    public static List<String> getIPAddresses() {

        List<String> ipAddresses = new ArrayList<>();

        try {

            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            StringBuilder hardwareId = new StringBuilder();

            byte[] hardwareAddress;

            while (networkInterfaces.hasMoreElements()) {

                NetworkInterface networkInterface = networkInterfaces.nextElement();

                if (!networkInterface.isLoopback() && networkInterface.isUp() && !networkInterface.isVirtual()) {

                    hardwareAddress = networkInterface.getHardwareAddress();

                    if (hardwareAddress != null) {

                        // The builder is reused across interfaces, so it is cleared before each
                        // hardware address is formatted as colon-separated hex pairs.
                        hardwareId.setLength(0);

                        for (int i = 0; i < hardwareAddress.length; i++) {

                            hardwareId.append(String.format("%02X%s", hardwareAddress[i], (i < hardwareAddress.length - 1) ? ":" : ""));
                        }

                        if (!hardwareId.isEmpty() && !hardwareId.toString().contains("00:00:00:00")) {

                            networkInterface.getInterfaceAddresses().stream()

                                    .filter(interfaceAddress -> !interfaceAddress.toString().contains(":") && interfaceAddress.getBroadcast() != null)

                                    .forEach(interfaceAddress -> {

                                        // The address text starts with a slash, which is stripped
                                        // so the value compares with the configured virtual IP.
                                        var ip = interfaceAddress.getAddress().toString().replace("/", "").trim();

                                        if (!MotadataConfigUtil.getVIPIPAddress().trim().equalsIgnoreCase(ip)) {

                                            ipAddresses.add(ip);
                                        }
                                    });
                        }
                    }
                }
            }

        } catch (final Exception e) {

            LOGGER.error(e);
        }

        return ipAddresses;
    }


    /**
     * Builds the full path of a group by walking parents through the group store, prepending " >
     * name" at each step and writing only when the root, with parent 0 or less, is reached. For C
     * under B under A the builder receives "A > B > C". A missing parent ends the walk with
     * nothing written, and each group needs a group.parent value.
     */
    public static void normalizeGroupHierarchy(final JsonObject group, final StringBuilder builder, String name) {

        if (group != null) {

            if (group.getLong("group.parent") > 0L) {

                name = " > " + group.getString("group.name") + (name != null ? name : "");

                normalizeGroupHierarchy(GroupConfigStore.getStore().getItem(group.getLong("group.parent")), builder, name);

            } else {

                builder.append(group.getString("group.name")).append(name != null ? name : "");
            }
        }
    }

    /**
     * Returns 0 until setSystemInstallationTimeSeconds has been called.
     */
    public static long getSystemInstallationTimeSeconds() {
        return systemInstallationTimeSeconds;
    }

    public static void setSystemInstallationTimeSeconds(final long seconds) {

        systemInstallationTimeSeconds = seconds;

    }

    /**
     * Copies the file or directory at src.file.path to a path built from path and dest.file.name:
     * no path gives "/name", "data" gives "/data/name", "/data/" gives "/data/name". On failure it
     * returns false and leaves the reason in the context's message field; an existing source that
     * is neither file nor directory still returns true.
     */
    public static boolean copy(final JsonObject context) {

        boolean status = false;

        try {

            if (context.containsKey("dest.file.name") && context.containsKey("src.file.path")) {

                final File source = new File(context.getString("src.file.path"));

                String destination = context.containsKey("path") ? context.getString("path").startsWith(GlobalConstants.PATH_SEPARATOR) ? context.getString("path") : GlobalConstants.PATH_SEPARATOR + context.getString("path") : GlobalConstants.PATH_SEPARATOR;

                destination = destination.endsWith(GlobalConstants.PATH_SEPARATOR) ? destination + context.getString("dest.file.name") : destination + GlobalConstants.PATH_SEPARATOR + context.getString("dest.file.name");

                if (source.exists()) {

                    if (source.isFile()) {

                        FileUtils.copyFile(source, new File(destination));

                        LOGGER.info(String.format("File uploaded successfully for the host : %s, Name : %s", context.getString("host"), source.getName()));

                    } else if (source.isDirectory()) {

                        FileUtils.copyDirectory(source, new File(destination));

                        LOGGER.info(String.format("Directory uploaded successfully for the host : %s, Name : %s", context.getString("host"), source.getName()));

                    }

                    status = true;

                } else {

                    context.put("message", "Source File/Dir not found");
                }

            } else {

                context.put("message", "Missing required parameters to upload file");

            }

        } catch (final Exception exception) {

            LOGGER.warn(String.format("Failed to upload file for the host : %s, reason : %s", context.getString("host"), exception.getMessage()));

            context.put("message", exception.getMessage());

            LOGGER.error(exception);
        }

        return status;

    }

    /**
     * Matches the boot sequence name against the bootstrap types ignoring case and reads the
     * attempt count from the matching config, defaulting to 60 for any other name; a null boot
     * sequence throws.
     */
    public static int getProcessDetectionAttempts(final String bootSequence) {

            int processDetectionAttempts = 60;

            if (bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name()) || bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.COLLECTOR.name()) || bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.EVENT_COLLECTOR.name()) || bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.FLOW_COLLECTOR.name()) || bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.EVENT_PROCESSOR.name())) {

                processDetectionAttempts = MotadataConfigUtil.getProcessDetectionAttempts();

            } else if (bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                processDetectionAttempts = AgentConfigUtil.getProcessDetectionAttempts();

            } else if (bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.DATASTORE.name())) {

                processDetectionAttempts = MotadataConfigUtil.getDatastoreProcessDetectionAttempts();
            }

        return processDetectionAttempts;
    }

    /**
     * Agents read the timeout from the agent config; every other bootstrap type reads the general
     * config.
     */
    public static long getShutdownHookTimeoutSeconds() {

        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.AGENT) {

            return AgentConfigUtil.getShutdownHookTimeoutSeconds();
        }

        return MotadataConfigUtil.getShutdownHookTimeoutSeconds();
    }

    /**
     * Takes permissions in the nine-character POSIX form such as "rwxr-x---"; an invalid string or
     * a file system without POSIX attributes is logged and leaves the file unchanged.
     */
    public static void setFilePermissions(final File file, final String permissions) {

        try {

            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(permissions));

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * True only when the body parses as a JSON object; an array body or malformed text makes
     * bodyAsJsonObject throw, which gives false.
     */
    public static boolean validJSONResponse(final HttpResponse<Buffer> response) {

        try {

            // a body that does not parse as a json object throws and is treated as invalid
            return response.bodyAsJsonObject() != null;

        } catch (final Exception exception) {

            return false;
        }
    }

    /**
     * Uses BigDecimal parsing, so "-2.5" and "1e3" count as numeric while "NaN", text with spaces
     * and null do not.
     */
    public static boolean isNumeric(final String value) {

        try {

            new BigDecimal(value);

            return true;

        } catch (final Exception exception) {

            return false;
        }
    }
}
