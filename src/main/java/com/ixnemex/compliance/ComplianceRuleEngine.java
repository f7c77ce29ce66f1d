/*
 * Runs compliance policy scans as a Vert.x verticle. An EventEngine hands each policy event to
 * inspect, which picks the objects the policy covers, splits the benchmark's rules into
 * config-file rules and CLI rules, and produces one trail record per object and rule. Config-file
 * rules are checked at once against the latest startup or running backup in
 * ConfigurationCacheStore. CLI rules go to the plugin engine through the router, and their replies
 * come back on the "<event.type>.result" address. The records map collects trail records per
 * policy id and activeRequests holds the request keys still awaiting a reply; when a policy's
 * pending set is empty, the result handler rolls its records up into per-object and per-policy
 * statistics, saves three tables and announces completion.
 */
package com.ixnemex.compliance;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.CompliancePolicyCacheStore;
import com.ixnemex.store.ComplianceRuleConfigStore;
import com.ixnemex.store.ConfigurationCacheStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PingUtil;
import com.ixnemex.util.PortUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Deployed with a config whose "event.type" names two things: the queue EventEngine consumes, and,
 * with ".result" appended, the address where plugin engine replies and local completion markers
 * arrive.
 */
public class ComplianceRuleEngine extends AbstractVerticle {
    private static final Logger LOGGER = new Logger(ComplianceRuleEngine.class, "compliance", "Compliance Rule Engine");
    /**
     * Uses the configured SSH client timeout, in seconds, when it is at most 120 and falls back to
     * 60 otherwise. A setting of 90 gives 90 and a setting of 300 gives 60; the value is read
     * once, when the class loads.
     */
    private static final int SSH_CLIENT_TIMEOUT = ( MotadataConfigUtil.getSSHClientTimeoutSeconds() <= 120 ? MotadataConfigUtil.getSSHClientTimeoutSeconds() : 60 );
    /**
     * Compiled regexes keyed by their source string, shared by block criteria and condition checks
     * so each distinct string is compiled once; nothing in this class removes entries.
     */
    private final Map<String, Pattern> patterns = new HashMap<>();
    /**
     * Compliance rules by rule id, filled in start and kept current by change notifications;
     * inspect and the result handler look rules up here.
     */
    private final Map<Long, JsonObject> rules = new HashMap<>();
    /**
     * Trail records gathered per policy id during a run. The result handler reacts only to ids
     * present here, and clear drops the entry once the run's statistics are written.
     */
    private final Map<Long, JsonArray> records = new HashMap<>();
    /**
     * Request keys of CLI rules sent to the plugin engine and not yet answered, per policy id; a
     * run counts as finished once its set is missing or empty.
     */
    private final Map<Long, Set<String>> activeRequests = new HashMap<>();
    /**
     * Credential profiles by id, used to fill connection details into CLI rule requests.
     */
    private final Map<Long, JsonObject> credentialProfiles = new HashMap<>();
    /**
     * Created at the end of start and stopped in stop.
     */
    private EventEngine eventEngine;

    public void start(Promise<Void> promise) throws Exception {

        try {
            // Loads every stored rule and credential profile up front. A failure here is only
            // logged, which can leave the maps partly filled; the consumers below still register.
            JsonArray items = ComplianceRuleConfigStore.getStore().getItems();
            JsonObject item;
            for (int i = 0; i < items.size(); i++) {
                item = items.getJsonObject(i);
                rules.put(item.getLong("id"), item);
            }
            items = CredentialProfileConfigStore.getStore().getItems();

            for (int i = 0; i < items.size(); i++) {
                item = items.getJsonObject(i);

                credentialProfiles.put(item.getLong("id"), item);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        // Keeps the rule and credential profile maps in step with config changes. Add and update
        // reload the item from its store, delete removes the id, and other notification types pass
        // through the switch with no effect. An unknown type name makes valueOf throw, which is
        // caught and logged.
        vertx.eventBus().localConsumer("change.notification", message -> {
                    try {
                        JsonObject event = (JsonObject) message.body();

                        switch (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"))) {
                            case ADD_COMPLIANCE_RULE, UPDATE_COMPLIANCE_RULE -> {
                                JsonObject item = ComplianceRuleConfigStore.getStore().getItem(event.getLong("id"));
                                rules.put(item.getLong("id"), item);
                            }
                            case DELETE_COMPLIANCE_RULE -> rules.remove(event.getLong("id"));
                            case ADD_CREDENTIAL_PROFILE, UPDATE_CREDENTIAL_PROFILE -> {
                                final JsonObject item = CredentialProfileConfigStore.getStore().getItem(event.getLong("id"));
                                credentialProfiles.put(item.getLong("id"), item);
                            }
                            case DELETE_CREDENTIAL_PROFILE ->
                                    credentialProfiles.remove(event.getLong("id"));

                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                }).exceptionHandler(LOGGER::error);

        // Receives both plugin engine replies for CLI rules and the marker events inspect sends
        // after an object's records are queued; events for policy ids with no records entry are
        // ignored.
        vertx.eventBus().localConsumer(config().getString("event.type") + ".result", message -> {

            final JsonObject event = (JsonObject) message.body();

            if (records.containsKey(event.getLong("id"))) {
                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("Event received for %s for compliance policy", event.getLong("id")));
                }

                EventBusConstants.complete(event);

                // request key: policy id, object id and rule id joined by ``||``

                if (activeRequests.containsKey(event.getLong("id")) && activeRequests.get(event.getLong("id")).remove(event.getLong("id") + "``||``" + event.getInteger("object.id") + "``||``" + event.getLong("compliance.rule.id"))) {

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("Event received from Plugin Engine Response Processor for compliance policy %s, object.id %s and compliance.rule.id %s.", event.getLong("id"), event.getInteger("object.id"), event.getLong("compliance.rule.id")));
                    }

                    // Only a reply whose key was still pending gets here. A repeated reply, or a
                    // marker whose compliance.rule.id is null, builds a key that is not in the
                    // set, so remove returns false and nothing is recorded twice.
                    final JsonObject rule = rules.get(event.getLong("compliance.rule.id"));

                    final JsonObject trailRecord = new JsonObject();

                    // The record starts with UNKNOWN for both scans. last.scan.timestamp stays
                    // Long.MIN_VALUE unless updateLastScanRecord finds an earlier timestamp in the
                    // cache, and object.id falls back to config.object when the reply has no
                    // object.id.
                    trailRecord.put("current.scan.timestamp", DateTimeUtil.currentMilliSeconds())
                            .put("last.scan.timestamp", Long.MIN_VALUE)
                            .put("compliance.rule.id", rule.getLong("id"))
                            .put("object.id", (event.containsKey("object.id") ? event.getInteger("object.id") : event.getInteger("config.object")))
                            .put("compliance.policy.id", event.getLong("id"))
                            .put("compliance.rule.severity", rule.getString("compliance.rule.severity"))
                            .put("compliance.benchmark.id", event.getLong("compliance.policy.benchmark"))
                            .put("current.scan.status", ComplianceConstants.RuleStatus.UNKNOWN.getType())
                            .put("last.scan.status", ComplianceConstants.RuleStatus.UNKNOWN.getType());

                    // A reply counts as FAILED when it carries an error, lacks result.output, or
                    // has a null or empty output; only a non-empty output is matched against the
                    // rule's conditions.
                    if (!event.containsKey("error") && event.containsKey("result") && event.getJsonObject("result").containsKey("output")) {

                        final String output = event.getJsonObject("result").getString("output");

                        if (output != null && !output.isEmpty()) {
                            // The output is put under content because evaluateConditions reads the
                            // text from there, and it is removed right after so the saved trail
                            // row does not carry raw device output.
                            trailRecord.put("content", output);
                            trailRecord.put("current.scan.status", evaluateConditions(rule.getJsonObject("compliance.rule.context").getJsonArray("compliance.rule.conditions"), trailRecord).getInteger("status"));

                            trailRecord.remove("content");

                            updateLastScanRecord(event, trailRecord);
                        } else {
                            trailRecord.put("current.scan.status", ComplianceConstants.RuleStatus.FAILED.getType());
                            updateLastScanRecord(event, trailRecord);
                        }
                    } else {
                        trailRecord.put("current.scan.status", ComplianceConstants.RuleStatus.FAILED.getType());
                        updateLastScanRecord(event, trailRecord);
                    }

                    // The outer records check ensures an entry exists for this policy id, so get
                    // does not return null here.
                    records.get(event.getLong("id")).add(trailRecord);
                }

                // Roll-up runs when no CLI request of the policy is pending. Either none were
                // sent, as with config-file rules only, in which case the marker event triggers
                // it, or the last pending reply has just been handled.
                if (!activeRequests.containsKey((event.getLong("id"))) || activeRequests.get((event.getLong("id"))).isEmpty()) {
                    activeRequests.remove(event.getLong("id"));

                    // Maps each object id to its count of succeeded and not-succeeded rule results
                    // for this run.
                    final HashMap<Integer, JsonObject> statuses = new HashMap<>();
                    final JsonArray trailRecords = new JsonArray();
                    final JsonArray entityStatsRecords = new JsonArray();

                    final JsonArray policyStatsRecords = new JsonArray();
                    final JsonObject policyStatsRecord = new JsonObject();

                    policyStatsRecord.put("compliance.policy.id", event.getLong("id"));

                    // All four state counters start at zero so calculate can increment the one
                    // chosen for each object.
                    policyStatsRecord.put(ComplianceConstants.ComplianceState.VULNERABLE.name().toLowerCase(), 0)
                            .put(ComplianceConstants.ComplianceState.MODERATE.name().toLowerCase(), 0)
                            .put(ComplianceConstants.ComplianceState.SECURE.name().toLowerCase(), 0)
                            .put(ComplianceConstants.ComplianceState.POOR.name().toLowerCase(), 0);

                    policyStatsRecord.put("last.scan.timestamp", DateTimeUtil.currentMilliSeconds());

                    final JsonArray entities = records.get(event.getLong("id"));

                    trailRecords.addAll(entities);

                    for (int i = 0; i < entities.size(); i++) {
                        final JsonObject entity = entities.getJsonObject(i);

                        // Any status other than SUCCEEDED, UNKNOWN included, counts toward fail.
                        statuses.computeIfAbsent(entity.getInteger("object.id"), value -> new JsonObject().put("succeed", 0).put("fail", 0));

                        final JsonObject value = statuses.get(entity.getInteger("object.id"));

                        if (entity.getInteger("current.scan.status").equals(ComplianceConstants.RuleStatus.SUCCEEDED.getType())) {
                            value.put("succeed", value.getInteger("succeed") + 1);
                        } else {
                            value.put("fail", value.getInteger("fail") + 1);
                        }
                    }

                    for (final Map.Entry<Integer, JsonObject> entity : statuses.entrySet()) {
                        final JsonObject value = entity.getValue();
                        final JsonObject entityStatsRecord = new JsonObject();

                        entityStatsRecord.put("scanned.rule", (value.getInteger("succeed") + value.getInteger("fail")));
                        entityStatsRecord.put("compliance.policy.id", event.getLong("id"));

                        entityStatsRecord.put("object.id", entity.getKey());

                        // Every object row is marked SUCCEEDED with a completion message whatever
                        // its rule results; those results show only through compliance.percentage
                        // and severity, which calculate sets.
                        entityStatsRecord.put("last.scan.status", ComplianceConstants.RuleStatus.SUCCEEDED.getType());
                        entityStatsRecord.put("message", "Scan Completed Successfully");

                        // scannedRules is at least 1 here, because each statuses entry was created
                        // for a record that was then counted.
                        calculate(policyStatsRecord, entityStatsRecord, (value.getInteger("succeed") + value.getInteger("fail")), value.getInteger("succeed"));

                        entityStatsRecord.put("last.scan.timestamp", DateTimeUtil.currentMilliSeconds());

                        entityStatsRecords.add(entityStatsRecord);

                        // Sums the per-object percentages, and the division after the loop turns
                        // the sum into an integer mean. For example, objects at 100 and 50 give
                        // 150 / 2 = 75, and 100, 50 and 33 give 183 / 3 = 61.
                        policyStatsRecord.put("compliance.percentage", policyStatsRecord.getInteger("compliance.percentage", 0) + entityStatsRecord.getInteger("compliance.percentage"));
                    }

                    policyStatsRecord.put("compliance.percentage", (policyStatsRecord.getInteger("compliance.percentage")) / statuses.size());

                    policyStatsRecords.add(policyStatsRecord);

                    // The three saves are issued without waiting on each other and their failures
                    // are only logged, so the completion messages below go out whether or not the
                    // rows were stored.
                    Bootstrap.complianceDBService().saveAll("tbl_compliance_trail", trailRecords, "admin", "127.0.0.1", result -> {
                        if (result.succeeded()) {
                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug("Inserted Successfully for tbl_compliance_trail");
                            }
                        } else {
                            LOGGER.error(result.cause().getCause());
                        }
                    });

                    Bootstrap.complianceDBService().saveAll("tbl_compliance_stats_entity", entityStatsRecords, "admin", "127.0.0.1", result -> {
                        if (result.succeeded()) {
                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug("Inserted Successfully for tbl_compliance_stats_entity");
                            }
                        } else {
                            LOGGER.error(result.cause().getCause());
                        }

                    });

                    Bootstrap.complianceDBService().saveAll("tbl_compliance_stats_policy", policyStatsRecords, "admin", "127.0.0.1", result -> {
                        if (result.succeeded()) {
                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug("Inserted Successfully for tbl_compliance_stats_policy");
                            }
                        } else {
                            LOGGER.error(result.cause().getCause());
                        }

                    });

                    // In dev mode the same summary also goes to the test address.
                    if (MotadataConfigUtil.devMode()) {
                        vertx.eventBus().send("test.compliance.manager", new JsonObject().put("id", event.getLong("id")).put("message", "Scan Completed")
                                .put("event.scheduler", event.getLong("event.scheduler", null))
                                .put(ComplianceConstants.ComplianceState.VULNERABLE.name().toLowerCase(), policyStatsRecords.getJsonObject(0).getInteger(ComplianceConstants.ComplianceState.VULNERABLE.name().toLowerCase()))
                                .put(ComplianceConstants.ComplianceState.POOR.name().toLowerCase(), policyStatsRecords.getJsonObject(0).getInteger(ComplianceConstants.ComplianceState.POOR.name().toLowerCase()))
                                .put(ComplianceConstants.ComplianceState.MODERATE.name().toLowerCase(), policyStatsRecords.getJsonObject(0).getInteger(ComplianceConstants.ComplianceState.MODERATE.name().toLowerCase()))
                                .put(ComplianceConstants.ComplianceState.SECURE.name().toLowerCase(), policyStatsRecords.getJsonObject(0).getInteger(ComplianceConstants.ComplianceState.SECURE.name().toLowerCase()))
                                .put("compliance.percentage", policyStatsRecords.getJsonObject(0).getInteger("compliance.percentage")));
                    }

                    LOGGER.info(event.getLong("id") + " Processing for " + DateTimeUtil.currentSeconds());

                    // Announces the finished run with the policy's four state counts and its mean
                    // percentage, read back from the single policy stats record.
                    vertx.eventBus().send("compliance.policy.inspection.complete", new JsonObject().put("id", event.getLong("id")).put("message", "Scan Completed")
                            .put("event.scheduler", event.getLong("event.scheduler", null))
                            .put(ComplianceConstants.ComplianceState.VULNERABLE.name().toLowerCase(), policyStatsRecords.getJsonObject(0).getInteger(ComplianceConstants.ComplianceState.VULNERABLE.name().toLowerCase()))
                            .put(ComplianceConstants.ComplianceState.POOR.name().toLowerCase(), policyStatsRecords.getJsonObject(0).getInteger(ComplianceConstants.ComplianceState.POOR.name().toLowerCase()))
                            .put(ComplianceConstants.ComplianceState.MODERATE.name().toLowerCase(), policyStatsRecords.getJsonObject(0).getInteger(ComplianceConstants.ComplianceState.MODERATE.name().toLowerCase()))
                            .put(ComplianceConstants.ComplianceState.SECURE.name().toLowerCase(), policyStatsRecords.getJsonObject(0).getInteger(ComplianceConstants.ComplianceState.SECURE.name().toLowerCase()))
                            .put("compliance.percentage", policyStatsRecords.getJsonObject(0).getInteger("compliance.percentage")));

                    vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "compliance.policy").put("message", "Scan Completed Successfully").put("status", "succeed"));

                    // Dropping the policy's records and pending set lets a later run of the same
                    // policy start fresh, and makes later markers or replies for this run fail the
                    // records check above.
                    clear(event.getLong("id"));
                }
            }
        }).exceptionHandler(LOGGER::error);

        eventEngine = new EventEngine().setEventType(config().getString("event.type")).setPersistEventOffset(true).setLogger(LOGGER).setEventHandler(event -> inspect(event)).start(vertx, promise);
    }

    /**
     * Only NETWORK category policies are scanned; other categories are logged as unsupported. The
     * event object is changed in place for each object and rule (object.id, compliance.rule.id,
     * port and other connection fields), so values written for one rule stay on it when the next
     * rule is handled.
     */
    private void inspect(final JsonObject event) {
        try {
            LOGGER.info(event.getLong("id") + " Processing for " + DateTimeUtil.currentSeconds());

            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("Event received for rule %s for compliance policy", event.getLong("id")));
            }

            // An empty or null object list marks the policy Not Running and tells the user the
            // scan failed.
            final JsonArray objects = ComplianceConstants.qualifyObjects(event, NMSConstants.Category.valueOfName(event.getString("compliance.policy.category")));

            if (objects != null && !objects.isEmpty()) {

                if (event.getString("compliance.policy.category").equalsIgnoreCase(NMSConstants.Category.NETWORK.getName())) {

                    // Splits the benchmark's rules once per event. Rules whose check type is the
                    // config file are evaluated locally, and every other rule goes out as a CLI
                    // command.
                    final JsonArray ruleIds = event.getJsonArray("compliance.benchmark.rule.ids");
                    final JsonArray rulesByConfig = new JsonArray();
                    final JsonArray rulesByCLI = new JsonArray();

                    for (int index = 0; index < ruleIds.size(); index++) {

                        final JsonObject rule = rules.get(ruleIds.getLong(index));

                        if (rule.getJsonObject("compliance.rule.context").getString("compliance.rule.check.type").equalsIgnoreCase(ComplianceConstants.RuleCheckIn.CONFIG_FILE.getName())) {
                            rulesByConfig.add(rule);
                        } else {
                            rulesByCLI.add(rule);
                        }
                    }

                    for (int i = 0; i < objects.size(); i++) {
                        JsonObject item = objects.getJsonObject(i);

                        // The monitor id is looked up from object.id, or config.object when that
                        // is absent, and is later used to read the object's status from the cache.
                        long monitorId = ObjectConfigStore.getStore().getIdByObjectId(item.containsKey("object.id") ?
                                item.getInteger("object.id") :
                                item.getInteger("config.object"));

                        // For Object or Tag entities, the object's configuration item is loaded
                        // and the qualified item is merged over it. For Group entities, the
                        // object's store item is merged into the qualified item, and
                        // config.object.id takes the id left after that merge.
                        if (event.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.OBJECT.getName()) || event.getString("entity.type").equalsIgnoreCase("Tag")) {

                            item = ConfigurationConfigStore.getStore().getItem(ConfigurationConfigStore.getStore().getIdByObjectId(item.getInteger("object.id"))).mergeIn(item);

                        } else if (event.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {

                            item.mergeIn(ObjectConfigStore.getStore().getItem(monitorId)).put("config.object.id", item.getLong("id"));

                        }

                        if (item != null && !item.isEmpty()) {

                            // object.id on the event carries the config object id, which the
                            // request keys, trail records and updateLastScanRecord all read.
                            event.put("object.id", item.getInteger("config.object"));

                            event.put("compliance.policy.id", event.getLong("id"));

                            final String objectStatus = ObjectStatusCacheStore.getStore().getItem(monitorId);

                            boolean valid = false;

                            // CLI rules need a live connection. The object must be Up in the
                            // status cache or answer a ping, and its config port must accept a
                            // connection; only then is valid set and the port copied onto the
                            // event.
                            if (!rulesByCLI.isEmpty()) {
                                event.put("object.discovery.method", item.getString("object.discovery.method"));

                                if (item.containsKey("object.event.processors")) {
                                    event.put("object.event.processors", item.getJsonArray("object.event.processors"));
                                }

                                if ((objectStatus != null && objectStatus.equalsIgnoreCase("Up")) || PingUtil.isReachable(item.getString("object.ip"), 3, 3, CommonUtil.newEventId())) {
                                    final JsonObject configContext = item.getJsonObject("config.context");

                                    if (PortUtil.isConnected(item.getString("object.ip"), configContext.getInteger("port"), GlobalConstants.PORT_TIMEOUT_SECONDS)) {
                                        event.put("port", configContext.getInteger("port"));

                                        valid = true;
                                    } else {
                                        LOGGER.trace(String.format("Connection to port %s failed", configContext.getInteger("port")));
                                    }
                                } else {
                                    LOGGER.trace(String.format("Host/IP Unreachable: %s", item.getString("object.ip")));
                                }

                                // Each CLI rule yields either a pending request or an immediate
                                // trail record, so no rule is dropped for this object.
                                for (int idy = 0; idy < rulesByCLI.size(); idy++) {
                                    final JsonObject rule = rulesByCLI.getJsonObject(idy);

                                    event.put("compliance.rule.id", rule.getLong("id"));

                                    if (valid && item.getString("config.management.status").equalsIgnoreCase("yes")) {

                                        // The key is registered before evaluate sends the request
                                        // so the reply can find it; evaluate removes the key again
                                        // if building or sending the request throws.
                                        activeRequests.computeIfAbsent(event.getLong("id"), k-> new HashSet<>()).add(event.getLong("id") + "``||``" + item.getInteger("config.object") + "``||``" + rule.getLong("id"));

                                        // compliance.rule.name is written onto the shared item, so
                                        // the item carries the current rule's name into evaluate.
                                        evaluate(event, item.put("object.name", item.getString("object.name")).put("compliance.rule.name", rule.getString("compliance.rule.name")), rule);
                                    } else {
                                        final JsonObject trailRecord = new JsonObject();

                                        trailRecord.put("current.scan.timestamp", DateTimeUtil.currentMilliSeconds())
                                                .put("last.scan.timestamp", Long.MIN_VALUE)
                                                .put("compliance.rule.id", rule.getLong("id"))
                                                .put("object.id", item.getInteger("config.object"))
                                                .put("compliance.policy.id", event.getLong("id"))
                                                .put("compliance.rule.severity", rule.getString("compliance.rule.severity"))
                                                .put("compliance.benchmark.id", event.getLong("compliance.policy.benchmark"))
                                                .put("current.scan.status", ComplianceConstants.RuleStatus.UNKNOWN.getType())
                                                .put("last.scan.status", ComplianceConstants.RuleStatus.UNKNOWN.getType());

                                        // FAILED replaces UNKNOWN here; this branch covers an
                                        // unreachable host, a closed port and config management
                                        // turned off.
                                        trailRecord.put("current.scan.status", ComplianceConstants.RuleStatus.FAILED.getType());

                                        updateLastScanRecord(event, trailRecord);

                                        // Stored at once, because no reply will arrive for a rule
                                        // that was never sent.
                                        records.computeIfAbsent(event.getLong("id"), value -> new JsonArray()).add(trailRecord);

                                        if (CommonUtil.traceEnabled()) {
                                            LOGGER.trace(String.format("Executing for CLI rule %s on device %s %s which are failed due to connection or config management status is off", rule.getString("compliance.rule.name"), item.getString("object.name"), rule.getString("id")));
                                        }
                                    }
                                }
                            }

                            // Config-file rules are evaluated synchronously into a fresh trail
                            // record each, so they never enter activeRequests.
                            if (!rulesByConfig.isEmpty()) {
                                for (int idx = 0; idx < rulesByConfig.size(); idx++) {

                                    final JsonObject trailRecord = new JsonObject();

                                    final JsonObject rule = rulesByConfig.getJsonObject(idx);

                                    event.put("compliance.rule.id", rule.getLong("id"));

                                    if (CommonUtil.traceEnabled()) {
                                        LOGGER.trace(String.format("Executing rule %s on device %s", rule.getString("compliance.rule.name"), item.getString("object.name")));
                                    }

                                    evaluate(event, item.put("object.name", item.getString("object.name")).put("compliance.rule.name", rule.getString("compliance.rule.name")), rule, trailRecord);

                                    records.computeIfAbsent(event.getLong("id"), value -> new JsonArray()).add(trailRecord);

                                }
                            }

                            // Once any record exists for the policy, a copy of the event with a
                            // null compliance.rule.id goes to the result address. Its key matches
                            // no pending request, so the handler only checks whether the run can
                            // be rolled up.
                            if (records.containsKey(event.getLong("id")) && !records.get(event.getLong("id")).isEmpty()) {
                                vertx.eventBus().send(config().getString("event.type") + ".result", event.copy().putNull("compliance.rule.id"));
                            }

                        } else {
                            LOGGER.debug("Item is null or empty that being used for Compliance Policy");
                        }
                    }

                } else {
                    LOGGER.warn(String.format("Unsupported category %s", event.getString("compliance.policy.category")));
                }

            } else {
                LOGGER.info("No object Found for Compliance Policy to run for " + event.getString("compliance.policy.name"));
                // Publishes a Not Running state change for the policy.
                EventBusConstants.publish("compliance.policy.state.change", new JsonObject().put("id", event.getLong("id")).put("compliance.policy.scheduler", "yes").put("state", "Not Running"));
                vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "compliance.policy").put("message", "Scan Failed, No Object Found for Compliance Policy.").put("status", "fail"));
            }


        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * The percentage uses integer division: 7 passed of 9 gives 700 / 9 = 77. The state label from
     * ComplianceConstants.getState becomes the object's severity and also names the policy counter
     * that is incremented, so it must match one of the four keys set up in the result handler.
     */
    private void calculate(final JsonObject policyStatsRecord, final JsonObject entityStatsRecord, final int scannedRules, final int passedRules) {
        final int compliancePercentage = CommonUtil.getInteger((passedRules * 100) / scannedRules);

        entityStatsRecord.put("compliance.percentage", compliancePercentage);
        final String state = ComplianceConstants.getState(compliancePercentage).toLowerCase();

        entityStatsRecord.put("severity", state);

        policyStatsRecord.put(state, policyStatsRecord.getInteger(state) + 1);
    }


    /**
     * Fills trailRecord in place for one config-file rule. With config management off, the rule is
     * FAILED; otherwise the latest startup or running backup, chosen by the policy's config file
     * type, is the text under test. A rule whose check type is not the config file leaves the
     * record with its base fields and UNKNOWN status.
     */
    private void evaluate(final JsonObject event, final JsonObject item, final JsonObject rule, final JsonObject trailRecord) {
        try {

            trailRecord.put("current.scan.timestamp", DateTimeUtil.currentMilliSeconds())
                    .put("last.scan.timestamp", Long.MIN_VALUE)
                    .put("compliance.rule.id", rule.getLong("id"))
                    .put("object.id", item.getInteger("config.object"))
                    .put("compliance.policy.id", event.getLong("id"))
                    .put("compliance.rule.severity", rule.getString("compliance.rule.severity"))
                    .put("compliance.benchmark.id", event.getLong("compliance.policy.benchmark"))
                    .put("current.scan.status", ComplianceConstants.RuleStatus.UNKNOWN.getType())
                    .put("last.scan.status", ComplianceConstants.RuleStatus.UNKNOWN.getType());

            if (item.getString("config.management.status").equalsIgnoreCase("yes")) {

                final JsonObject ruleContext = rule.getJsonObject("compliance.rule.context");

                if (ruleContext.getString("compliance.rule.check.type").equalsIgnoreCase(ComplianceConstants.RuleCheckIn.CONFIG_FILE.getName())) {

                    if (event.getString("compliance.policy.config.file.type").equalsIgnoreCase(ConfigConstants.ConfigBackupType.STARTUP.getName())) {
                        trailRecord.put("content", CodecUtil.toString(ConfigurationCacheStore.getStore().getRecentStartUpBackupRecords(item.getInteger("config.object"))));
                    } else {
                        trailRecord.put("content", CodecUtil.toString(ConfigurationCacheStore.getStore().getRecentRunningBackupRecords(item.getInteger("config.object"))));
                    }

                    // A missing or empty backup makes the rule FAILED without evaluating any
                    // condition.
                    if (trailRecord.getString("content") != null && !trailRecord.getString("content").isEmpty()) {

                        // ADVANCED rules first cut the backup down to blocks that run from a start
                        // regex to an optional end regex, then test conditions only against those
                        // blocks; any other category tests the whole backup.
                        if (ruleContext.getString("compliance.rule.check.category").equalsIgnoreCase(ComplianceConstants.RuleCheckConfiguration.ADVANCED.name())) {

                            final JsonObject blockCriteria = ruleContext.getJsonObject("compliance.rule.block.criteria");

                            final String pattern;

                            if (blockCriteria.containsKey("compliance.rule.block.end") && !blockCriteria.getString("compliance.rule.block.end").isEmpty()) {
                                // A start, a lazy run of any characters, then the end, so each
                                // match stops at the first end after its start; DOTALL lets the
                                // run span lines. Text holding two such sections gives two
                                // matches.
                                pattern = String.format("%s.*?%s", blockCriteria.getString("compliance.rule.block.start"), blockCriteria.getString("compliance.rule.block.end"));

                            } else {
                                // With no end, the greedy trailing .* runs to the end of the text,
                                // so the first start match takes everything after it and yields a
                                // single block.
                                pattern = String.format("%s.*?.*", blockCriteria.getString("compliance.rule.block.start"));

                            }

                            // DOTALL is set only for block patterns; condition patterns are
                            // compiled without flags.
                            patterns.computeIfAbsent(pattern, value -> Pattern.compile(value, Pattern.DOTALL));

                            final Matcher matcher = patterns.get(pattern).matcher(trailRecord.getString("content"));

                            // All matches are joined with a blank line between them, and no match
                            // at all makes the rule FAILED.
                            final String result = matcher.results().map(MatchResult::group).collect(Collectors.joining("\n\n"));

                            if (!result.isEmpty()) {

                                trailRecord.put("content", result);

                                // When the block criteria carry their own conditions, those must
                                // return SUCCEEDED before the rule's conditions are checked on the
                                // same blocks; otherwise the rule is FAILED without checking the
                                // rule's conditions.
                                if (blockCriteria.containsKey("compliance.rule.conditions") && !blockCriteria.getJsonArray("compliance.rule.conditions").isEmpty()) {

                                    trailRecord.put("current.scan.status", evaluateConditions(blockCriteria.getJsonArray("compliance.rule.conditions"), trailRecord).getInteger("status").equals(ComplianceConstants.RuleStatus.SUCCEEDED.getType()) ? evaluateConditions(ruleContext.getJsonArray("compliance.rule.conditions"), trailRecord).getInteger("status") : ComplianceConstants.RuleStatus.FAILED.getType());
                                } else {
                                    trailRecord.put("current.scan.status", evaluateConditions(ruleContext.getJsonArray("compliance.rule.conditions"), trailRecord).getInteger("status"));
                                }
                            } else {
                                trailRecord.put("current.scan.status", ComplianceConstants.RuleStatus.FAILED.getType());
                            }
                        } else {
                            trailRecord.put("current.scan.status", evaluateConditions(ruleContext.getJsonArray("compliance.rule.conditions"), trailRecord).getInteger("status"));
                        }
                    } else {
                        trailRecord.put("current.scan.status", ComplianceConstants.RuleStatus.FAILED.getType());
                    }

                    // Content is removed before the record is kept, so only statuses and ids are
                    // saved.
                    trailRecord.remove("content");

                    updateLastScanRecord(event, trailRecord);

                    LOGGER.debug(String.format("Output for rule %s on device %s is %s", rule.getString("compliance.rule.name"), item.getString("object.name"), trailRecord));
                }
            } else {
                LOGGER.warn(String.format("Manage status for device %s is off", item.getString("object.name")));
                trailRecord.put("current.scan.status", ComplianceConstants.RuleStatus.FAILED.getType());
                updateLastScanRecord(event, trailRecord);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Builds a plugin engine request for a CLI rule. It stamps a new event id, the object's
     * credential profile data and the reply address onto the shared event, records the request
     * through event.add as queued, and sends it to router. Any exception takes the key out of the
     * pending set and stores a FAILED trail record instead, so the run can still finish.
     */
    private void evaluate(final JsonObject event, final JsonObject item, final JsonObject rule) {
        try {

            final long eventId = CommonUtil.newEventId();

            event.put("event.id", eventId);

            final JsonObject ruleContext = rule.getJsonObject("compliance.rule.context");

            final String command = ruleContext.getString("compliance.rule.command");

            // The object's config.credential.profile id selects the profile from the map kept
            // current by change notifications.
            final JsonObject credential = credentialProfiles.get(item.getLong("config.credential.profile"));

            event.put("credential.profile.protocol", credential.getString("credential.profile.protocol"));

            // The credential context is merged after the fixed fields, so a context key with the
            // same name replaces them. object.ip, object.context and object.target are put after
            // the merge, so they come from the item.
            event.put("event.id", event.getLong("event.id"))
                    .put("plugin.engine.request", PluginEngineConstants.PluginEngineRequest.COMPLIANCE.getName())
                    .put("event.type", "plugin.engine")
                    .put("address", config().getString("event.type") + ".result")
                    .put("event.timestamp", DateTimeUtil.currentSeconds())
                    .put("timeout", SSH_CLIENT_TIMEOUT)
                    .put("compliance.rule.command", command)
                    .mergeIn(credential.getJsonObject("credential.profile.context"))
                    .put("object.ip", item.getString("object.ip"))
                    .put("object.context", item.getJsonObject("object.context"))
                    .put("object.target", item.getString("object.target"));

            // user.name falls back to admin when the event has none.
            vertx.eventBus().send("event.add", new JsonObject().put("event.id", event.getLong("event.id")).put("plugin.engine.request", PluginEngineConstants.PluginEngineRequest.COMPLIANCE.getName()).put("event.type", "plugin.engine").put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin").put("event.state", "queued").put("event.context", event));

            // Ensures the policy has a records entry, because the result handler handles a reply
            // only when that entry exists.
            records.computeIfAbsent(event.getLong("id"), value -> new JsonArray());

            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("Executing for CLI rule %s on device %s %s", rule.getString("compliance.rule.name"), item.getString("object.name"), rule.getString("id")));
            }

            vertx.eventBus().send("router", event);
        } catch (Exception exception) {
            LOGGER.error(exception);

            // getOrDefault hands back a throwaway set when the policy has no pending entry, so the
            // removal then changes nothing.
            activeRequests.getOrDefault(event.getLong("id"), new HashSet<>()).remove(event.getLong("id") + "``||``" + item.getInteger("config.object") + "``||``" + rule.getLong("id"));

            final JsonObject trailRecord = new JsonObject();

            trailRecord.put("current.scan.timestamp", DateTimeUtil.currentMilliSeconds())
                    .put("last.scan.timestamp", Long.MIN_VALUE)
                    .put("compliance.rule.id", rule.getLong("id"))
                    .put("object.id", item.getInteger("config.object"))
                    .put("compliance.policy.id", event.getLong("id"))
                    .put("compliance.rule.severity", rule.getString("compliance.rule.severity"))
                    .put("compliance.benchmark.id", event.getLong("compliance.policy.benchmark"))
                    .put("current.scan.status", ComplianceConstants.RuleStatus.FAILED.getType())
                    .put("last.scan.status", ComplianceConstants.RuleStatus.UNKNOWN.getType());

            updateLastScanRecord(event, trailRecord);

            records.computeIfAbsent(event.getLong("id"), value -> new JsonArray()).add(trailRecord);
        }
    }

    /**
     * Carries the previous status and timestamp from CompliancePolicyCacheStore into the trail
     * record, then stores this scan's values as the new last ones. Reading before writing keeps
     * last.* apart from current.*; writing first would copy this scan into its own last fields. A
     * missing status leaves last.scan.status as the caller set it, and a timestamp of 0 or less
     * leaves Long.MIN_VALUE. The cache keys come from the event, so the event's object.id and
     * compliance.rule.id must match the record's.
     */
    private void updateLastScanRecord(final JsonObject event, final JsonObject trailRecord) {
        if (CompliancePolicyCacheStore.getStore().getLastScanStatus(event.getLong("id"), event.getInteger("object.id"), event.getLong("compliance.rule.id")) != null) {
            trailRecord.put("last.scan.status", CompliancePolicyCacheStore.getStore().getLastScanStatus(event.getLong("id"), event.getInteger("object.id"), event.getLong("compliance.rule.id")));
        }

        CompliancePolicyCacheStore.getStore().updateLastScanStatus(event.getLong("id"), event.getInteger("object.id"), event.getLong("compliance.rule.id"), trailRecord.getInteger("current.scan.status"));

        if (CompliancePolicyCacheStore.getStore().getLastScanTimestamp(event.getLong("id"), event.getInteger("object.id"), event.getLong("compliance.rule.id")) > 0) {
            trailRecord.put("last.scan.timestamp", CompliancePolicyCacheStore.getStore().getLastScanTimestamp(event.getLong("id"), event.getInteger("object.id"), event.getLong("compliance.rule.id")));
        }

        CompliancePolicyCacheStore.getStore().updateLastScanTimestamp(event.getLong("id"), event.getInteger("object.id"), event.getLong("compliance.rule.id"), trailRecord.getLong("current.scan.timestamp"));
    }

    /**
     * Folds the conditions left to right into one pass or fail flag. It returns SUCCEEDED unless
     * the final flag is false, in which case it returns FAILED with every missed condition in
     * errors and the message of the last miss. An empty list returns SUCCEEDED, and any exception
     * returns FAILED.
     */
    private JsonObject evaluateConditions(final JsonArray conditions, final JsonObject context) {

        final JsonObject result = new JsonObject().put("status", ComplianceConstants.RuleStatus.SUCCEEDED.getType());

        try {
            boolean output = false;
            boolean previousStatus = true;

            final JsonArray errors = new JsonArray();

            for (int index = 0; index < conditions.size(); index++) {
                final JsonObject condition = conditions.getJsonObject(index);

                // An absent occurrence becomes -1, which evaluateCondition treats as any positive
                // number of matches.
                final int occurrence = condition.containsKey("occurrence") ? condition.getInteger("occurrence") : -1;

                // Compiles each condition pattern once, before evaluateCondition looks it up by
                // the same string.
                patterns.computeIfAbsent(condition.getString("result.pattern"), value -> Pattern.compile(condition.getString("result.pattern")));

                output = evaluateCondition(condition.getString("condition"), condition.getString("result.pattern"), context.getValue("content"), occurrence);

                // AND keeps the flag true only if this condition matched. OR gives true when this
                // condition matched or, after the first condition, when the flag was already true.
                // Any other operator replaces the flag with this condition's result. Matched,
                // missed, matched under AND, AND, OR gives true, false, then true, so the rule
                // succeeds.
                if (condition.getString("operator").equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName())) {
                    previousStatus = previousStatus && output;
                } else if (condition.getString("operator").equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName())) {
                    previousStatus = (index > 0 && previousStatus) || output;
                } else {
                    previousStatus = output;
                }

                // Every miss is listed, even one that later operators outvote, but errors are
                // returned only when the final flag is false.
                if (!output) {
                    errors.add(new JsonObject().put("condition", condition.getString("condition")).put("result.pattern", condition.getString("result.pattern")).put("message", "Regex match/occurrence not found"));
                }
            }
            // A false flag can only come from at least one miss, so errors is not empty here and
            // the last entry exists.
            if (!previousStatus) {

                result.put("status", ComplianceConstants.RuleStatus.FAILED.getType()).put("errors", errors).put("message", errors.getJsonObject(errors.size() - 1).getString("message"));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);

            result.put("status", ComplianceConstants.RuleStatus.FAILED.getType());
        }

        return result;
    }

    /**
     * Stops the event engine, which completes the promise.
     */
    @Override
    public void stop(Promise<Void> promise) throws Exception {
        eventEngine.stop(vertx, promise);
    }
    /**
     * Finds the regex in patterns by its string, so evaluateConditions must compile it first.
     * CONTAINS counts the matches in the text. With occurrence -1 any positive count passes;
     * otherwise only an exact count does, so occurrence 2 with three matches fails. NOT_CONTAINS
     * passes only when there is no match. Any other operator, or a null condition or pattern,
     * gives false.
     */
    private boolean evaluateCondition(final String condition, final Object conditionValue, final Object operandValue, final Object occurrence) {
        boolean result = false;

        if (condition != null && conditionValue != null) {
            switch (PolicyEngineConstants.Operator.valueOfName(condition)) {
                case CONTAINS -> {
                    long count = 0;
                    final Pattern pattern = patterns.get(CommonUtil.getString(conditionValue));

                    if (pattern != null) {
                        count = pattern.matcher(CommonUtil.getString(operandValue)).results().count();
                    }

                    // -1 means any number of matches is accepted
                    if (CommonUtil.getInteger(occurrence) == -1) {
                        result = count > 0;
                    } else {
                        result = count == CommonUtil.getInteger(occurrence);
                    }
                }
                // Stops at the first match, since one match is enough to fail the check.
                case NOT_CONTAINS -> result = patterns.get(CommonUtil.getString(conditionValue)).matcher(CommonUtil.getString(operandValue)).results().findAny().isEmpty();
                default -> {
                }
            }
        }
        return result;
    }

    /**
     * Ends a run's in-memory state; the cached last-scan values in CompliancePolicyCacheStore are
     * kept for the next run.
     */
    private void clear(long id) {
        records.remove(id);
        activeRequests.remove(id);
    }
}
