/*
 * Turns decoded SNMP trap events into stored trap records and sends them on to live streaming,
 * event policies, trap forwarders and interface status updates. start loads an OID-to-name table
 * in the background. It builds two in-memory indexes from config stores: trap profile id to
 * forwarder ids, and device IP to interface index to metric id. It keeps both current from change
 * notifications, then starts the trap listener and an event engine whose handler does the per-trap
 * work. For each trap the handler derives a normalised trap OID, drops the trap if a filter
 * profile claims that OID, builds a message from the profile's translator or a default text, then
 * writes and dispatches the result.
 */
package com.ixnemex.nms;

import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.notification.Notification;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.SNMPTrapForwarderConfigStore;
import com.ixnemex.store.SNMPTrapProfileConfigStore;
import com.ixnemex.store.SNMPTrapVendorCacheStore;
import com.ixnemex.store.TrapCacheStore;
import com.ixnemex.streaming.StreamingEngine;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.VariableBinding;

public class SNMPTrapProcessor extends AbstractVerticle {
    public static final String SNMP_TRAP_GENERIC_NAME = "trap.generic.name";
    public static final String SNMP_TRAP_VENDOR = "trap.vendor";
    public static final String SNMP_TRAP_OID = "trap.oid";
    public static final String SNMP_TRAP_RAW_MESSAGE = "trap.raw.message";
    public static final String SNMP_TRAP_MESSAGE = "trap.message";
    public static final String SNMP_TRAP_VARIABLES = "trap.variables";
    public static final String SNMP_TRAP_ACK_STATUS = "trap.ack.status";
    public static final String SNMP_TRAP_ACKS = "trap-acks";
    private static final Logger LOGGER = new Logger(SNMPTrapProcessor.class, "nms", "SNMP Trap Processor");
    private static final String SNMP_TRAP_ENTERPRISE_ID = "trap.enterprise.id";
    private static final String SNMP_TRAP_ENTERPRISE = "trap.enterprise";
    private static final String SNMP_TRAP_COMMUNITY = "trap.community";
    private static final String SNMP_TRAP_TYPE = "trap.type";
    private static final String OTHER = "Other";
    /**
     * Read once when the class loads. It is compared against the character length of the compact
     * JSON of a trap's variables, and longer text is cut to this many characters.
     */
    private static final int MAX_TRAP_SIZE_BYTES = MotadataConfigUtil.getMaxTrapSizeBytes();
    /**
     * Position in the variable value list that holds the interface index for v2c and v3 traps; v1
     * traps use position 0 instead.
     */
    private static final int INTERFACE_INDEX_MAPPING = 2;
    /**
     * Maps a dot-prefixed OID to a display name. It is filled from the decrypted trap-types file
     * and used both to rename variable keys and to pick the trap type.
     */
    private final Map<String, String> trapTypes = new HashMap<>();
    /**
     * Trap profile id to the ids of the forwarders that list that profile, without duplicates.
     * Example: forwarder 7 with traps [3, 4] and forwarder 8 with [3] give {3: [7, 8], 4: [7]}.
     */
    private final Map<Long, JsonArray> forwarderProfiles = new HashMap<>();
    /**
     * One buffer handed to every datastore write and reused across traps rather than allocated per
     * event.
     */
    private final StringBuilder builder = new StringBuilder(0);
    /**
     * Device IP to a map of interface index to SNMP interface metric id, used to turn link up and
     * link down traps into interface status results.
     */
    private final Map<String, Map<String, Long>> interfaceMetricIdsBySource = new HashMap<>();
    /**
     * Sources already announced with ADD_EVENT_SOURCE. It is never cleared, so each source is
     * announced once per verticle run.
     */
    private Set<String> sources;
    private EventEngine eventEngine;
    /**
     * Passed with each datastore write; created empty in start.
     */
    private Set<String> mappers;
    /**
     * Toggled by START_TRAP_TAIL and STOP_TRAP_TAIL; while true, every processed trap is also sent
     * to streaming.broadcast.
     */
    private boolean streaming = false;

    public void start(final Promise<Void> promise) throws Exception {

        sources = new HashSet<>();

        mappers = new HashSet<>();

        // load the encrypted OID -> trap type names mapping
        vertx.executeBlocking(future -> {

            // Runs on a worker thread without ordering, and start does not wait for it. Traps
            // handled before it finishes see no names, so they keep raw OIDs as keys and get the
            // "Other" type.
            try {

                final CipherUtil cipherUtil = new CipherUtil();

                for (Map.Entry<String, Object> entry : new JsonObject(cipherUtil.decrypt(vertx.fileSystem()
                        .readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "trap-types.db").toString())).getMap().entrySet()) {

                    // Only string values are kept; entries of any other JSON type are skipped.
                    if (entry.getValue() instanceof String) {

                        trapTypes.put(entry.getKey(), CommonUtil.getString(entry.getValue()));
                    }
                }
            } catch (final Exception exception) {

                // A missing or unreadable file only logs; the table stays empty and trap
                // processing still goes ahead.
                LOGGER.error(exception);
            }

            // Completed whether or not loading succeeded, and the result handler ignores the
            // outcome.
            future.complete();

        }, false, result -> {
        });

        // Builds the forwarder index from every configured forwarder before the event engine
        // starts handling traps.
        JsonArray items = SNMPTrapForwarderConfigStore.getStore().getItems();

        for (int index = 0; index < items.size(); index++) {

            loadSNMPTrapForwarderProfiles(items.getJsonObject(index));
        }

        // Only metrics using the SNMP interface plugin feed the interface index.
        items = MetricConfigStore.getStore().getItemsByValue("metric.plugin", NMSConstants.MetricPlugin.SNMP_INTERFACE.getName());

        for (int index = 0; index < items.size(); index++) {

            setInterfaceMetricIds(items.getJsonObject(index));
        }

        // Keeps the in-memory indexes and the streaming flag in step with config changes. Any
        // failure, such as an unknown notification type in valueOf, is logged and the message is
        // ignored.
        vertx.eventBus().localConsumer("change.notification", message -> {

            final JsonObject event = (JsonObject) message.body();

            try {

                switch (EventBusConstants.ChangeNotificationType.valueOf(((JsonObject) message.body()).getString("change.notification.type"))) {

                    case SNMP_TRAP_FORWARDER -> {

                        // With an id, only that forwarder is refreshed: its id is removed from
                        // every profile list, then re-added for the profiles it now lists.
                        // Removing first is what drops profiles the forwarder no longer names, and
                        // lists left empty stay in the map.
                        if (event.containsKey("id")) {

                            forwarderProfiles.values().forEach(ids -> ids.remove(event.getLong("id")));

                            loadSNMPTrapForwarderProfiles(SNMPTrapForwarderConfigStore.getStore().getItem(event.getLong("id")));
                        } else {

                            // Without an id, the index is rebuilt from scratch from the store.
                            forwarderProfiles.clear();

                            JsonArray entities = SNMPTrapForwarderConfigStore.getStore().getItems();

                            for (int index = 0; index < entities.size(); index++) {

                                loadSNMPTrapForwarderProfiles(entities.getJsonObject(index));
                            }
                        }
                    }

                    case START_TRAP_TAIL -> streaming = true;

                    case STOP_TRAP_TAIL -> streaming = false;

                    case ADD_METRIC -> {

                        JsonObject item = MetricConfigStore.getStore().getItem(event.getLong("id"));

                        // Only SNMP interface metrics are indexed; other added metrics are
                        // ignored.
                        if (NMSConstants.MetricPlugin.SNMP_INTERFACE.getName().equalsIgnoreCase(item.getString("metric.plugin"))) {

                            setInterfaceMetricIds(item);
                        }
                    }

                    case DELETE_OBJECT -> {

                        // Only whole-object deletions, where no metric instances are named, drop a
                        // device's interface index. The entry is keyed by the object's IP and
                        // removed only for network category objects.
                        if (!event.containsKey("metric.instances") || event.getValue("metric.instances") == null) {

                            JsonObject item = ObjectConfigStore.getStore().getItem(event.getLong("id"));

                            if (NMSConstants.Category.NETWORK.getName().equalsIgnoreCase(item.getString("object.category"))) {

                                interfaceMetricIdsBySource.remove(item.getString("object.ip"));
                            }
                        }
                    }

                }
            } catch (Exception exception) {

                LOGGER.error(exception);
            }

        });

        // The listener is set up and started before the event engine; the handler below reads the
        // serialized PDU from each event's "event" field.
        SNMPTrapListener.init();

        SNMPTrapListener.start();

        // The handler catches every exception, so one bad trap only logs and later traps are still
        // processed. start(vertx, promise) hands the verticle's start promise to the engine.
        eventEngine = new EventEngine().setEventType("trap").setPersistEventOffset(true).setLogger(LOGGER).setEventHandler(event -> {

            try {

                PDU pdu;

                // A null decode skips the event without any log.
                if ((pdu = (PDU) CodecUtil.toObject(event.getBinary("event"))) != null) {

                    JsonObject trap = new JsonObject();

                    JsonObject variables = new JsonObject();

                    JsonArray variableValues = new JsonArray();

                    JsonObject trapVariables = new JsonObject();

                    // Version defaults to v1. Only the MPv3 and MPv2c message-processing ids map
                    // to v3 and v2c, so any other value is labelled v1.
                    String version = TrapVersion.V1.getName();

                    if (event.getInteger("trap.version") == MPv3.ID) {

                        version = TrapVersion.V3.getName();
                    } else if (event.getInteger("trap.version") == MPv2c.ID) {

                        version = TrapVersion.V2C.getName();
                    }

                    // -92 is the SNMPv1 trap PDU type
                    if (pdu.getType() == PDU.V1TRAP) {

                        // Generic v1 traps get the standard OID and a readable name for their
                        // generic code. Enterprise-specific traps use the enterprise OID as the
                        // trap OID and record the specific trap number. Any other generic code
                        // sets no OID here.
                        final PDUv1 pduV1 = (PDUv1) pdu;

                        trap.put(SNMP_TRAP_ENTERPRISE_ID, pduV1.getEnterprise().toString());

                        if (pduV1.getGenericTrap() == PDUv1.LINKUP) {

                            trap.put(SNMP_TRAP_OID, SnmpConstants.linkUp.toString());

                            trap.put(SNMP_TRAP_GENERIC_NAME, "Link Up");
                        } else if (pduV1.getGenericTrap() == PDUv1.LINKDOWN) {

                            trap.put(SNMP_TRAP_OID, SnmpConstants.linkDown.toString());

                            trap.put(SNMP_TRAP_GENERIC_NAME, "Link Down");
                        } else if (pduV1.getGenericTrap() == PDUv1.COLDSTART) {

                            trap.put(SNMP_TRAP_OID, SnmpConstants.coldStart.toString());

                            trap.put(SNMP_TRAP_GENERIC_NAME, "Cold Start");
                        } else if (pduV1.getGenericTrap() == PDUv1.WARMSTART) {

                            trap.put(SNMP_TRAP_OID, SnmpConstants.warmStart.toString());

                            trap.put(SNMP_TRAP_GENERIC_NAME, "Warm Start");
                        } else if (pduV1.getGenericTrap() == PDUv1.AUTHENTICATIONFAILURE) {

                            trap.put(SNMP_TRAP_OID, SnmpConstants.authenticationFailure.toString());

                            trap.put(SNMP_TRAP_GENERIC_NAME, "Authentication Failure");
                        } else if (pduV1.getGenericTrap() == PDUv1.ENTERPRISE_SPECIFIC) {

                            trap.put(SNMP_TRAP_OID, pduV1.getEnterprise().toString());

                            trap.put(SNMP_TRAP_ENTERPRISE, pduV1.getSpecificTrap());

                            trap.put(SNMP_TRAP_GENERIC_NAME, "Enterprise Specific");
                        }
                    }

                    // Each binding is stored three ways: raw OID to value in variables, the value
                    // alone in variableValues in binding order, and a name-or-OID key to value in
                    // trapVariables.
                    for (int index = 0; index < pdu.size(); index++) {

                        final VariableBinding variableBinding = pdu.get(index);

                        final String oid = CommonUtil.getString(variableBinding.getOid());

                        final String value = CommonUtil.getString(variableBinding.getVariable());

                        variables.put(oid, value);

                        variableValues.add(value);

                        // Enterprise and community bindings copy their values into the trap
                        // record; an enterprise binding overrides the v1 enterprise id set above.
                        if (variableBinding.getOid().equals(SnmpConstants.snmpTrapEnterprise)) {

                            trap.put(SNMP_TRAP_ENTERPRISE_ID, variables.getString(SnmpConstants.snmpTrapEnterprise.toString()));
                        }

                        if (variableBinding.getOid().equals(SnmpConstants.snmpTrapCommunity)) {

                            trap.put(SNMP_TRAP_COMMUNITY, variables.getString(SnmpConstants.snmpTrapCommunity.toString()));
                        }

                        // A trap OID binding sets or overrides the trap OID, which is how v2c and
                        // v3 traps get one.
                        if (variableBinding.getOid().equals(SnmpConstants.snmpTrapOID)) {

                            trap.put(SNMP_TRAP_OID, value);
                        }

                        // The key is the OID with a leading dot added when missing, replaced by
                        // its name from trapTypes if one is known. Two bindings that resolve to
                        // the same key collapse into one entry holding the later value.
                        trapVariables.put(trapTypes.getOrDefault(oid.startsWith(".") ?
                                oid :
                                "." + oid, oid.startsWith(".") ?
                                oid :
                                "." + oid), value);
                    }

                    // A trap with no OID from either the v1 header or a binding is skipped
                    // silently.
                    if (trap.getString(SNMP_TRAP_OID) != null) {

                        // Normalised to a leading dot so it matches the profile, type and link
                        // status lookups, e.g. "1.3.6.1.4.1.99999.1" becomes
                        // ".1.3.6.1.4.1.99999.1".
                        final String profileOID = !trap.getString(SNMP_TRAP_OID).startsWith(".") ? "." + trap.getString(SNMP_TRAP_OID) : trap.getString(SNMP_TRAP_OID);

                        trap.put(SNMP_TRAP_OID, profileOID);

                        // Processed only when the filter lookup returns DUMMY_ID, meaning no
                        // filter profile claims this OID. Any other id drops the trap with an info
                        // log.
                        if (SNMPTrapProfileConfigStore.getStore().getFilterProfileId(profileOID).equals(GlobalConstants.DUMMY_ID)) {

                            final JsonObject profile = SNMPTrapProfileConfigStore.getStore().getTrapProfiles(profileOID);

                            // Falls back to the empty string when there is no profile or no
                            // translator, which selects the default message below.
                            String translator = profile != null && CommonUtil.getString(profile.getString("snmp.trap.profile.translator")) != null ?
                                    profile.getString("snmp.trap.profile.translator") :
                                    "";

                            if (!translator.trim().isEmpty()) {

                                // $1, $2 and so on are replaced by trapVariables values in the
                                // order they were added, counting from 1. Example: translator
                                // "Port $1 is $2" with values "5" and "down" gives "Port 5 is
                                // down". Placeholders with no matching value stay in the text.
                                int index = 1;

                                if (!trapVariables.isEmpty()) {

                                    for (Object variable : trapVariables.getMap().values()) {

                                        if (translator.contains("$" + index)) {

                                            translator = translator.replace("$" + index, CommonUtil.getString(variable));
                                        }
                                        index++;
                                    }
                                }
                            } else {

                                // The event timestamp is in seconds, so it is multiplied by 1000
                                // for DateTimeUtil.timestamp. The pretty-printed variables are
                                // appended when there are any.
                                translator = String.format("Trap %s received from %s at %s ", profileOID, event.getString("event.source"), DateTimeUtil.timestamp(event.getLong("event.timestamp") * 1000L));

                                if (!trapVariables.isEmpty()) {

                                    translator = translator.concat(trapVariables.encodePrettily());
                                }
                            }

                            // Splitting the dotted OID on "." leaves an empty first token, so
                            // tokens[7] is the seventh OID component. For ".1.3.6.1.4.1.99999.1"
                            // it is "99999", which is used as the vendor lookup key.
                            final String[] tokens = profileOID.trim().split("\\.");

                            // The length check and the cut use the compact encoding, while
                            // payloads within the limit are stored pretty-printed.
                            if (variables.toString().length() > MAX_TRAP_SIZE_BYTES) {

                                trap.put(SNMP_TRAP_RAW_MESSAGE, variables.toString().substring(0, MAX_TRAP_SIZE_BYTES));

                                if (CommonUtil.traceEnabled()) {

                                    LOGGER.trace(String.format("%s trimmed to %d bytes, reason: trap size is too big", variables, MAX_TRAP_SIZE_BYTES));
                                }
                            } else {

                                trap.put(SNMP_TRAP_RAW_MESSAGE, variables.encodePrettily());
                            }

                            // Trap type comes from trapTypes by OID and vendor from the vendor
                            // cache by tokens[7]. Both fall back to "Other"; the vendor also does
                            // so when the OID yields fewer than eight tokens.
                            trap
                                    .put("trap.version", version)
                                    .put("event.timestamp", event.getLong("event.timestamp"))
                                    .put("event.source", event.getString("event.source"))
                                    .put(SNMP_TRAP_TYPE, trapTypes.get(profileOID) != null ?
                                            trapTypes.get(profileOID) : OTHER)
                                    .put(SNMP_TRAP_MESSAGE, translator)
                                    .put(SNMP_TRAP_VENDOR, tokens.length > 7 && SNMPTrapVendorCacheStore.getStore().getItem(tokens[7]) != null ?
                                            SNMPTrapVendorCacheStore.getStore().getItem(tokens[7]) :
                                            OTHER
                                    );

                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace(String.format("received trap event %s", CommonUtil.getString(trap)));
                            }

                            // The key is the source, a hyphen and the normalised OID; the value
                            // "no" is stored for every processed trap.
                            TrapCacheStore.getStore().updateItem(event.getString("event.source") + "-" + trap.getString(SNMP_TRAP_OID), "no");

                            // Plugin id and datastore type are put into the trap record itself
                            // before the write, so later steps that use the record see these
                            // fields too.
                            DatastoreConstants.write(trap
                                    .put("plugin.id", DatastoreConstants.PluginId.TRAP_EVENT.getName())
                                    .put("datastore.type", DatastoreConstants.DatastoreType.TRAP.ordinal())
                                    .put("event.source", event.getString("event.source"))
                                    , VisualizationConstants.VisualizationDataSource.TRAP.getName(), mappers, builder);

                            // The streamed copy carries the full pretty-printed variables even
                            // when the stored raw message was trimmed.
                            if (streaming) {

                                vertx.eventBus().send("streaming.broadcast",
                                        new JsonObject()
                                                .put("streaming.type", StreamingEngine.StreamingType.TRAP_TAIL.getName())
                                                .put("event.context", new JsonObject()
                                                        .put(SNMPTrapProcessor.SNMP_TRAP_OID, trap.getString(SNMPTrapProcessor.SNMP_TRAP_OID))
                                                        .put(SNMPTrapProcessor.SNMP_TRAP_MESSAGE, translator)
                                                        .put(SNMPTrapProcessor.SNMP_TRAP_RAW_MESSAGE, variables.encodePrettily())
                                                        .put("event.source", event.getString("event.source"))
                                                        .put("event.timestamp", event.getLong("event.timestamp"))
                                                )
                                );
                            }

                            // Announced once per source, since the set is checked and filled only
                            // here and never emptied.
                            if (!sources.contains(event.getString("event.source"))) {

                                sources.add(event.getString("event.source"));

                                vertx.eventBus().send("change.local.notification", new JsonObject()
                                        .put("event.source", event.getString("event.source"))
                                        .put("event", "trap")
                                        .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE)
                                        .put("plugin.id", Integer.valueOf(DatastoreConstants.PluginId.TRAP_EVENT.getName())));
                            }

                            // Forwarding needs a matching trap profile. The original event, not
                            // the built record, goes to each forwarder the store returns for that
                            // profile's forwarder ids.
                            if (profile != null) {

                                final JsonArray forwarders = SNMPTrapForwarderConfigStore.getStore().getItems(forwarderProfiles.get(profile.getLong("id")));

                                if (forwarders != null) {

                                    for (int index = 0; index < forwarders.size(); index++) {

                                        Notification.sendSNMPTrap(event, forwarders.getJsonObject(index));
                                    }
                                }
                            }

                            // Policies receive the full record plus the binding values, in binding
                            // order, under trap.variables.
                            vertx.eventBus().send("event.policy.qualify", trap.put("event", "trap").put(SNMPTrapProcessor.SNMP_TRAP_VARIABLES, variableValues));

                            // Non-empty only for the two OIDs getLinkStatus maps, so all other
                            // traps end here.
                            final String status = getLinkStatus(profileOID);

                            if (!"".equalsIgnoreCase(status)) {

                                // Needs the source to match an indexed device IP and the chosen
                                // variable value to match one of its interface indexes; otherwise
                                // the trap only traces.
                                if (interfaceMetricIdsBySource.containsKey(trap.getString("event.source"))) {

                                    final Map<String, Long> context = interfaceMetricIdsBySource.get(trap.getString("event.source"));

                                    // -92 is the SNMPv1 trap PDU type, whose first variable is the interface index
                                    final int interfaceIndex = pdu.getType() == PDU.V1TRAP ? 0 : INTERFACE_INDEX_MAPPING;

                                    // Example: for a v2c trap with values [uptime, trapOid, "5",
                                    // ...], position 2 gives interface "5", which must be a key in
                                    // the device's map.
                                    if (!variableValues.isEmpty() && variableValues.size() > interfaceIndex && context.containsKey(variableValues.getString(interfaceIndex))) {

                                        // Builds a one-entry interface result with the trap's
                                        // status, as if the metric had been polled, and publishes
                                        // it to every metric.poll.response consumer. On merge the
                                        // metric's fields override the object's, and the plugin id
                                        // comes from the metric context.
                                        JsonObject metric = MetricConfigStore.getStore().getItem(context.get(variableValues.getString(interfaceIndex)));

                                        JsonArray entries = new JsonArray();
                                        JsonObject item = new JsonObject();
                                        item.put("interface", variableValues.getString(interfaceIndex));
                                        item.put("status", status);
                                        entries.add(item);

                                        vertx.eventBus().publish("metric.poll.response", ObjectConfigStore.getStore().getItem(metric.getLong("metric.object")).mergeIn(metric
                                                .put("status", "succeed")
                                                .put("event.timestamp", DateTimeUtil.currentSeconds())
                                                .put("result", new JsonObject().put("interface", entries))
                                                .put("plugin.id", metric.getJsonObject("metric.context").getInteger("plugin.id"))));
                                        if (CommonUtil.traceEnabled()) {
                                            LOGGER.trace("Interface: " + variableValues.getString(interfaceIndex) + " Status: " + status + " Event Source: " + trap.getString("event.source"));
                                        }

                                    } else {
                                        if (CommonUtil.traceEnabled())
                                            LOGGER.trace("Does not qualify Interface dose not qualify, " + trap);
                                    }
                                } else {
                                    if (CommonUtil.traceEnabled())
                                        LOGGER.trace(trap.getString("event.source") + ", event source is not provisioned, " + trap);
                                }
                            }
                        } else {

                            LOGGER.info(String.format("trap dropped due to filter: %s", profileOID));
                        }
                    }
                }
            } catch (final Exception exception) {

                LOGGER.error(exception);
            }

        }).start(vertx, promise);
    }

    /**
     * Adds the item's id to the list of each trap profile id in snmp.trap.forwarder.traps,
     * creating the list on first use. Ids already present are skipped, so repeated loads do not
     * duplicate. A null item, or one without that key, changes nothing.
     */
    private void loadSNMPTrapForwarderProfiles(final JsonObject item) {

        if (item != null && item.containsKey("snmp.trap.forwarder.traps")) {

            final JsonArray trapProfiles = item.getJsonArray("snmp.trap.forwarder.traps");

            for (int index = 0; index < trapProfiles.size(); index++) {

                final Long trapProfile = trapProfiles.getLong(index);

                if (!forwarderProfiles.containsKey(trapProfile)) {

                    forwarderProfiles.put(trapProfile, new JsonArray(new ArrayList(1)).add(item.getLong("id")));
                } else if (!forwarderProfiles.get(trapProfile).contains(item.getLong("id"))) {

                    forwarderProfiles.get(trapProfile).add(item.getLong("id"));
                }
            }
        }
    }

    @Override
    public void stop(final Promise<Void> promise) {

        // The listener stops first so that no new traps arrive while the engine shuts down and
        // completes the promise.
        SNMPTrapListener.stop();

        eventEngine.stop(vertx, promise);
    }

    /**
     * Maps each interface.index in the metric's context objects to this metric's id and stores the
     * map under the metric object's IP, replacing any earlier map for that IP. Metrics with no
     * objects leave the index unchanged, and errors such as a missing context are logged.
     */
    private void setInterfaceMetricIds(final JsonObject item) {

        try {

            HashMap<String, Long> context = new HashMap<>();

            JsonArray objects = item.getJsonObject("metric.context").getJsonArray("objects");

            if (objects != null && !objects.isEmpty()) {

                for (int j = 0; j < objects.size(); j++) {

                    context.put(objects.getJsonObject(j).getString("interface.index"), item.getLong("id"));
                }

                interfaceMetricIdsBySource.put(ObjectConfigStore.getStore().getItem(item.getLong("metric.object"), false).getString("object.ip"), context);
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Maps exactly two dot-prefixed OIDs to "Down" and "Up"; anything else, including the same OID
     * without the leading dot, gives "".
     */
    private String getLinkStatus(String oid) {
        return switch (oid) {

            case ".1.3.6.1.6.3.1.1.5.3" -> "Down";
            case ".1.3.6.1.6.3.1.1.5.4" -> "Up";
            default -> "";
        };
    }

    /**
     * Version labels written to trap.version; valueOfName looks a label up in a prebuilt map and
     * returns null for an unknown label.
     */
    public enum TrapVersion {

        V1("v1"),
        V2C("v2c"),
        V3("v3");

        /**
         * Built once when the enum loads, keyed by label, and unmodifiable.
         */
        private static final Map<String, TrapVersion> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(TrapVersion::getName, e -> e)));

        private final String name;

        TrapVersion(final String name) {

            this.name = name;
        }

        public static TrapVersion valueOfName(final String name) {

            return VALUES.get(name);
        }

        public String getName() {

            return name;
        }
    }
}
