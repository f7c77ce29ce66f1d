/*
 * Describes runbook plugin kinds for other code: which object type names each script kind can
 * target, and which fixed plugin id serves a storage profile's transfer protocol. Three enums
 * carry display names or numeric ids, and each has a static reverse-lookup map built from
 * values(), so a stored name or id can be turned back into a constant. Every member is static, and
 * the class keeps no mutable state.
 */
package com.ixnemex.runbook;

import com.ixnemex.GlobalConstants;
import com.ixnemex.api.StorageProfile;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.CommonUtil;

import io.vertx.core.json.JsonArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class Runbook {

    /**
     * Builds a new JsonArray on each call, so a caller may change the result without affecting
     * later calls. For example, SSH_SCRIPT yields fourteen names from LINUX through EMAIL_GATEWAY,
     * while DATABASE_SCRIPT yields five OS types. A null type throws NullPointerException at the
     * switch.
     */
    public static JsonArray getObjectTypesByRunbookPluginType(final RunbookPluginType type) {
        final JsonArray objectTypes;

        switch (type) {
            case SSH_SCRIPT -> objectTypes = new JsonArray()
                .add(NMSConstants.Type.LINUX.getName())
                .add(NMSConstants.Type.SOLARIS.getName())
                .add(NMSConstants.Type.HP_UX.getName())
                .add(NMSConstants.Type.IBM_AIX.getName())
                .add(NMSConstants.Type.ROUTER.getName())
                .add(NMSConstants.Type.SWITCH.getName())
                .add(NMSConstants.Type.FIREWALL.getName())
                .add(NMSConstants.Type.SNMP_DEVICE.getName())
                .add(NMSConstants.Type.PRINTER.getName())
                .add(NMSConstants.Type.LOAD_BALANCER.getName())
                .add(NMSConstants.Type.UPS.getName())
                .add(NMSConstants.Type.WIRELESS_CONTROLLER.getName())
                .add(NMSConstants.Type.HARDWARE_SENSOR.getName())
                .add(NMSConstants.Type.EMAIL_GATEWAY.getName());
            case POWERSHELL_SCRIPT -> objectTypes = new JsonArray()
                .add(NMSConstants.Type.WINDOWS.getName())
                .add(NMSConstants.Type.WINDOWS_CLUSTER.getName())
                .add(NMSConstants.Type.HYPER_V.getName())
                .add(NMSConstants.Type.HYPER_V_CLUSTER.getName());
            case DATABASE_SCRIPT -> objectTypes = new JsonArray()
                .add(NMSConstants.Type.WINDOWS.getName())
                .add(NMSConstants.Type.LINUX.getName())
                .add(NMSConstants.Type.SOLARIS.getName())
                .add(NMSConstants.Type.HP_UX.getName())
                .add(NMSConstants.Type.IBM_AIX.getName());
            // Starts from NMSConstants.NETWORK_DEVICES, converting each element with
            // CommonUtil.getString, then appends three more type names; JsonArray.add does not
            // remove any name already present.
            case SNMP -> objectTypes = new JsonArray(NMSConstants.NETWORK_DEVICES.stream().map(CommonUtil::getString).collect(Collectors.toList()))
                .add(NMSConstants.Type.ARUBA_WIRELESS.getName())
                .add(NMSConstants.Type.CISCO_WIRELESS.getName())
                .add(NMSConstants.Type.IBM_TAPE_LIBRARY.getName());
            // The seven plugin types not handled above land here and yield null rather than an
            // empty array, so callers must check for null.
            default -> objectTypes = null;
        }

        return objectTypes;
    }

    /**
     * Only FTP, TFTP and SFTP map to a real plugin id, taken from the matching RunbookPluginId
     * constant; for example, FTP returns 10000000000022. Every other protocol returns
     * GlobalConstants.DUMMY_ID instead of throwing or returning null.
     */
    public static long getStorageProfileRunbookId(final StorageProfile.StorageProtocol protocol) {
        final long id;

        switch (protocol) {
            case FTP -> id = RunbookPluginId.FTP.getName();
            case TFTP -> id = RunbookPluginId.TFTP.getName();
            case SFTP -> id = RunbookPluginId.SFTP.getName();
            default -> id = GlobalConstants.DUMMY_ID;
        }
        return id;
    }

    public enum RunbookPluginType {

        CUSTOM_SCRIPT("Custom Script"),
        SSH_SCRIPT("SSH Script"),
        POWERSHELL_SCRIPT("Powershell Script"),
        HTTP_SCRIPT("HTTP Script"),
        DATABASE_SCRIPT("Database Script"),
        SNMP("SNMP"),
        PING("Ping"),
        TRACE_ROUTE("Trace Route"),
        MAC_SCANNER("MAC Scanner"),
        ANSIBLE_PLAYBOOK("Ansible Playbook"),
        SHUTDOWN_MOTADATA("Shutdown Motadata");

        /**
         * Matches the display name exactly and case-sensitively. For example, "SSH Script" gives
         * SSH_SCRIPT, while "ssh script" or the constant name "SSH_SCRIPT" gives null.
         */
        public static RunbookPluginType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }

        private final String name;
        /**
         * Display names must stay unique, because Collectors.toMap throws on a duplicate key and
         * the enum would then fail to initialise. The map is built after the constants exist,
         * since enum static fields initialise after the constants.
         */
        private static final Map<String, RunbookPluginType> VALUES = Collections.unmodifiableMap(

            Arrays.stream(RunbookPluginType.values()).collect(Collectors.toMap(RunbookPluginType::getName, e -> e))

        );

        RunbookPluginType(final String name) {
            this.name = name;
        }
    }

    public enum RunbookPluginId {

        PING(10000000000001L),
        TRACE_ROUTE(10000000000002L),
        SNMP_NEXT_HOP(10000000000003L),
        MAC_SCANNER(10000000000004L),
        INTERFACE_STATUS(10000000000021L),
        FTP(10000000000022L),
        TFTP(10000000000023L),
        SFTP(10000000000024L),
        SERVICEOPS_TICKET(10000000000025L);

        /**
         * The long is boxed to Long for the lookup, so valueOfName(10000000000024L) returns SFTP,
         * and an id not listed here returns null.
         */
        public static RunbookPluginId valueOfName(final long name) {
            return VALUES.get(name);
        }

        public long getName() {
            return name;
        }

        private final long name;
        private static final Map<Long, RunbookPluginId> VALUES = Collections.unmodifiableMap(

            Arrays.stream(RunbookPluginId.values()).collect(Collectors.toMap(RunbookPluginId::getName, e -> e))

        );

        RunbookPluginId(final long name) {
            this.name = name;
        }
    }

    public enum RunbookCategory {

        DIAGNOSTICS("Diagnostics"),
        TROUBLESHOOTING("Troubleshooting"),
        INTEGRATION("Integration"),
        LOG_COLLECTION("Log Collection"),
        CONFIG("Config"),
        SYSTEM_MANAGEMENT("System Management"),
        PERFORMANCE_MONITORING("Performance Monitoring"),
        STORAGE_PROFILE("Storage Profile"),
        OTHER("Other");

        /**
         * Uses the same exact-match lookup as RunbookPluginType. For example, "Log Collection"
         * gives LOG_COLLECTION, and unknown names give null.
         */
        public static RunbookCategory valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }

        private final String name;
        private static final Map<String, RunbookCategory> VALUES = Collections.unmodifiableMap(

            Arrays.stream(RunbookCategory.values()).collect(Collectors.toMap(RunbookCategory::getName, e -> e))

        );

        RunbookCategory(final String name) {
            this.name = name;
        }
    }
}
