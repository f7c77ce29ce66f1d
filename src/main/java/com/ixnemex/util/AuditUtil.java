/*
 * Turns configuration change messages into audit records and exports stored audit rows as CSV, as
 * a verticle with two local event-bus consumers. An "audit" message names a collection, a request
 * type and the old and new property sets. The handler looks up the entity schema for the
 * collection and builds a readable message: a plain line for create and delete, and for a
 * successful update a line plus a JSON diff. In the diff, ids are resolved to names through the
 * config stores and sensitive fields are masked. It may notify the user, then writes one audit
 * event to the datastore, passing the shared mappers set and builder on every write. An
 * "event.audit.export" message turns query result rows into a CSV file under the uploads directory
 * and tells the requesting session when the file is ready.
 */
package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.ApplicationMapperConfigStore;
import com.ixnemex.store.ArchivedObjectConfigStore;
import com.ixnemex.store.BackupProfileConfigStore;
import com.ixnemex.store.BusinessHourConfigStore;
import com.ixnemex.store.ComplianceBenchmarkConfigStore;
import com.ixnemex.store.CompliancePolicyConfigStore;
import com.ixnemex.store.ComplianceRuleConfigStore;
import com.ixnemex.store.ConfigTemplateConfigStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.CustomMonitoringFieldConfigStore;
import com.ixnemex.store.DashboardConfigStore;
import com.ixnemex.store.DependencyMapperConfigStore;
import com.ixnemex.store.DiscoveryConfigStore;
import com.ixnemex.store.EventPolicyConfigStore;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.FlowASMapperConfigStore;
import com.ixnemex.store.FlowGeolocationMapperConfigStore;
import com.ixnemex.store.FlowIPGroupConfigStore;
import com.ixnemex.store.FlowIPMapperConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.LogCollectorConfigStore;
import com.ixnemex.store.LogForwarderConfigStore;
import com.ixnemex.store.LogParserConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPluginConfigStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.PersonalAccessTokenConfigStore;
import com.ixnemex.store.ProtocolMapperConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.ReportConfigStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.store.SNMPDeviceCatalogConfigStore;
import com.ixnemex.store.SNMPOIDGroupConfigStore;
import com.ixnemex.store.SNMPTrapForwarderConfigStore;
import com.ixnemex.store.SNMPTrapProfileConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.StorageProfileConfigStore;
import com.ixnemex.store.SystemFileConfigStore;
import com.ixnemex.store.SystemProcessConfigStore;
import com.ixnemex.store.SystemServiceConfigStore;
import com.ixnemex.store.TagRuleConfigStore;
import com.ixnemex.store.TemplateConfigStore;
import com.ixnemex.store.TopologyPluginConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.store.UserRoleConfigStore;
import com.ixnemex.store.WidgetConfigStore;
import com.ixnemex.visualization.VisualizationConstants;
import com.opencsv.CSVWriterBuilder;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.handler.sockjs.impl.StringEscapeUtils;

import java.io.FileWriter;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * All lookup tables are instance fields built with Map.ofEntries, which throws
 * IllegalArgumentException on a duplicate key. A key added twice therefore fails when the verticle
 * is constructed, not when the key is first looked up.
 */
public class AuditUtil extends AbstractVerticle {

  /**
   * These keys name the fields of the audit event written to the datastore. The export handler
   * reads the same names back from query rows with a "^value" suffix, so renaming one here also
   * changes the CSV column it feeds.
   */
  public static final String AUDIT_MODULE = "audit.module";

  public static final String AUDIT_OPERATION = "audit.operation";

  public static final String AUDIT_USER = "audit.user";

  public static final String AUDIT_MESSAGE = "audit.message";

  public static final String AUDIT_STATUS = "audit.status";

  public static final String AUDIT_REMOTE_IP = "audit.remote.ip";

  private static final Logger LOGGER = new Logger(AuditUtil.class, "audit", "Audit Util");

  /**
   * Maps the message's "collection" value to the schema module passed to
   * CommonUtil.getEntitySchema. When the resulting schema is null, the audit handler skips the
   * message entirely, so no audit event is written for it.
   */
  private final Map<String, String> MODULES_BY_COLLECTION = Map.ofEntries(Map.entry("agent", "agents"), Map.entry("application.mapper", "application-mappers"), Map.entry("business.hour", "business-hours"), Map.entry("credential.profile", "credential-profiles"), Map.entry("custom.monitoring.field", "custom-monitoring-fields"), Map.entry("discovery", "discoveries"), Map.entry("dependency.mapper", "dependency-mappers"), Map.entry("dns.server", "dns-server-configuration"), Map.entry("group", "groups"), Map.entry("ldap.server", "ldap-servers"), Map.entry("mail.server", "mail-server-configuration"), Map.entry("rebranding", "rebranding"), Map.entry("metric.plugin", "metric-plugins"), Map.entry("object", "objects"), Map.entry("password.policy", "password-policy"), Map.entry("protocol.mapper", "protocol-mappers"), Map.entry("remote.event.processor", "remote-event-processors"), Map.entry("scheduler", "schedulers"), Map.entry("sms.gateway", "sms-gateway-configuration"), Map.entry("snmp.device.catalog", "snmp-device-catalogs"), Map.entry("oid.group", "snmp-oid-groups"), Map.entry("snmp.trap.forwarder", "snmp-trap-forwarders"), Map.entry("snmp.trap.listener", "snmp-trap-listener-configuration"), Map.entry("snmp.trap.profile", "snmp-trap-profiles"), Map.entry("system.file", "system-files"), Map.entry("system.process", "system-processes"), Map.entry("system.service", "system-services"), Map.entry("user.role", "user-roles"), Map.entry("metric", "metrics"), Map.entry("widget", "widgets"), Map.entry("log.parser", "log-parsers"), Map.entry("log.parser.plugin", "log-parser-plugins"), Map.entry("flow.sampling.rate", "flow-sampling-rates"), Map.entry("flow.ip.group", "flow-ip-groups"), Map.entry("dashboard", "dashboards"), Map.entry("metric.policy", "metric-policies"), Map.entry("event.policy", "event-policies"), Map.entry("user", "users"), Map.entry("template", "templates"), Map.entry("flow.setting", "flow-settings"), Map.entry("event.source", "event-sources"), Map.entry("runbook.plugin", "runbook-plugins"), Map.entry("topology.plugin", "topology-plugins"), Map.entry("report", "reports"), Map.entry("data.retention.policy", "data-retention-policy"), Map.entry("configuration", "configurations"), Map.entry("config.template", "config-templates"), Map.entry("backup.profile", "backup-profiles"), Map.entry("storage.profile", "storage-profiles"), Map.entry("integration", "integrations"), Map.entry("flow.as.mapper", "flow-as-mappers"), Map.entry("flow.geolocation.mapper", "flow-geolocation-mappers"), Map.entry("flow.ip.mapper", "flow-ip-mappers"), Map.entry("personal.access.token", "personal-access-tokens"), Map.entry("log.forwarder", "log-forwarders"), Map.entry("log.collector", "log-collectors"), Map.entry("compliance.rule", "compliance-rules"), Map.entry("compliance.policy", "compliance-policies"), Map.entry("compliance.benchmark", "compliance-benchmarks"), Map.entry("two.factor.authentication", "two-factor-authentication"), Map.entry("tag.rule", "tag-rules"));

  /**
   * Gives the display label returned by getEntityName(long, String, JsonObject) when a store has
   * no item for the id. A collection missing here falls back to an empty label.
   */
  private final Map<String, String> ENTITIES_BY_COLLECTION = Map.ofEntries(Map.entry("agent", "Agent"), Map.entry("application.mapper", "Application Mapper"), Map.entry("business.hour", "Monitoring Hour"), Map.entry("credential.profile", "Credential Profile"), Map.entry("custom.monitoring.field", "Custom Monitoring Field"), Map.entry("discovery", "Discovery"), Map.entry("dependency.mapper", "Dependency Mapper"), Map.entry("dns.server", "DNS Server Configuration"), Map.entry("group", "Group"), Map.entry("ldap.server", "LDAP Server"), Map.entry("mail.server", "Mail Server Configuration"), Map.entry("rebranding", "Rebranding"), Map.entry("metric.plugin", "Metric Plugin"), Map.entry("object", "Monitor"), Map.entry("password.policy", "Password Policy"), Map.entry("protocol.mapper", "Protocol Mapper"), Map.entry("remote.event.processor", "Remote Event Processor"), Map.entry("scheduler", "Scheduler"), Map.entry("sms.gateway", "SMS Gateway Configuration"), Map.entry("snmp.device.catalog", "SNMP Device Catalog"), Map.entry("oid.group", "SNMP OID Group"), Map.entry("snmp.trap.forwarder", "SNMP Trap Forwarder"), Map.entry("snmp.trap.listener", "SNMP Trap Listener"), Map.entry("snmp.trap.profile", "SNMP Trap Profile"), Map.entry("system.file", "System File"), Map.entry("system.process", "System Process"), Map.entry("system.service", "System Service"), Map.entry("user.role", "User Role"), Map.entry("metric", "Metric"), Map.entry("widget", "Widget"), Map.entry("log.parser", "Log Parser"), Map.entry("log.parser.plugin", "Log Parser Plugin"), Map.entry("flow.sampling.rate", "Flow Sampling Rate"), Map.entry("flow.ip.group", "Flow IP Group"), Map.entry("dashboard", "Dashboard"), Map.entry("metric.policy", "Metric Policy"), Map.entry("event.policy", "Event Policy"), Map.entry("user", "User"), Map.entry("template", "Template"), Map.entry("flow.settings", "Flow Settings"), Map.entry("event.source", "Event Source"), Map.entry("runbook.plugin", "Runbook Plugin"), Map.entry("topology.plugin", "Topology Plugin"), Map.entry("report", "Report"), Map.entry("data.retention.policy", "Data Retention Policy"), Map.entry("configuration", "Configuration"), Map.entry("config.template", "Config Template"), Map.entry("backup.profile", "Backup Profile"), Map.entry("storage.profile", "Storage Profile"), Map.entry("integration", "Integration"), Map.entry("flow.as.mapper", "Flow AS Mapper"), Map.entry("flow.geolocation.mapper", "Flow Geolocation Mapper"), Map.entry("flow.ip.mapper", "Flow IP Mapper"), Map.entry("log.collector", "Log Collector"), Map.entry("log.forwarder", "Log Forwarder"), Map.entry("compliance.rule", "Compliance Rule"), Map.entry("compliance.benchmark", "Compliance Benchmark"), Map.entry("compliance.policy", "Compliance Policy"), Map.entry("two.factor.authentication", "Two Factor Authentication"), Map.entry("tag.rule", "Tag Rule"));

  /**
   * Lists, per entity display name, the property keys left out of update diffs. The update handler
   * applies it to top-level keys and to changed child keys of nested objects, and normalize
   * applies it at every nesting level.
   */
  private final Map<String, JsonArray> PASSOVER_FIELDS_BY_ENTITY = Map.ofEntries(Map.entry(APIConstants.Entity.AGENT.getName(), new JsonArray().add("processes").add("services")), Map.entry("User", new JsonArray().add("ui.columns")), Map.entry(APIConstants.Entity.SCHEDULER.getName(), new JsonArray().add("result")), Map.entry(APIConstants.Entity.METRIC.getName(), new JsonArray().add("metric.context").add("objects")));

  /**
   * When an Object's props contain "object.agent", the handler swaps in the "agents" schema for
   * field titles. It checks old.props for an update and new.props otherwise. The audit module and
   * message still use the entity name read from the original schema.
   */
  private final Map<String, JsonObject> SUBSTITUTE_MODULES_BY_ENTITY = Map.ofEntries(Map.entry(APIConstants.Entity.OBJECT.getName(), new JsonObject().put("object.agent", "agents")));

  /**
   * Names, per entity, the single property key whose changes go to auditCustomFieldChanges instead
   * of the generic diff in the update handler.
   */
  private final Map<String, String> CUSTOM_AUDIT_MODULES_BY_ENTITY = Map.ofEntries(Map.entry(APIConstants.Entity.AGENT.getName(), "agent.configs"), Map.entry(APIConstants.Entity.OBJECT.getName(), "object.custom.fields"));

  /**
   * Only whether an entity has an entry here is checked. For a listed entity, a property whose old
   * and new values are both JsonObjects is not expanded child by child. The final branch records
   * it whole instead.
   */
  private final Map<String, String> PASSOVER_ENTITY_CONTEXT_FIELDS = Map.ofEntries(Map.entry("SNMP OID Group", "oid.group.oids"));

  /**
   * Only entities listed here cause a user notification. The array holds the request types that
   * are excluded: User skips "login", and the empty array for Object lets every request type
   * through.
   */
  private final Map<String, JsonArray> USER_NOTIFICATION_PASSOVER_REQUESTS_BY_ENTITY = Map.ofEntries(Map.entry(APIConstants.Entity.USER.getName(), new JsonArray().add("login")), Map.entry(APIConstants.Entity.OBJECT.getName(), new JsonArray()));

  /**
   * A single builder, created once, is handed to every DatastoreConstants.write call made by the
   * audit consumer.
   */
  private final StringBuilder builder = new StringBuilder(0);

  /**
   * Created in start before the consumers are registered, then passed to every
   * DatastoreConstants.write call.
   */
  private Set<String> mappers;

  /**
   * Registers both consumers before completing the promise, so the verticle reports itself started
   * only once it can receive audit and export messages.
   */
  @Override
  public void start(final Promise<Void> promise) throws Exception {

    // This must happen before the "audit" consumer is registered, because its handler hands this
    // set to the datastore write.
    mappers = new HashSet<>();

    // The handler reads these fields from the body: request, status, collection, old.props,
    // new.props, error, message, remote.address and user.name. A missing request throws at the
    // first string comparison or at the switch, and the catch below logs the exception, so nothing
    // is written.
    vertx.eventBus().<JsonObject>localConsumer("audit", message -> {

      final var request = message.body().getString("request");

      // A missing status counts as a failure, so the failure wording and a "fail" audit status are
      // used.
      final var status = message.body().getBoolean("status", Boolean.FALSE);

      // The value stays empty unless a branch sets it. An empty value skips both the notification
      // and the datastore write at the check further down.
      String value = StringUtils.EMPTY;

      var schema = CommonUtil.getEntitySchema(MODULES_BY_COLLECTION.get(message.body().getString("collection")));

      // The item name starts empty. If no positive id is found, create and delete messages
      // therefore begin with a blank name, as in " Discovery created successfully". If a lookup
      // returns null, the branch leaves the value empty and nothing is audited.
      var itemName = "";

      if (schema != null) {

        try {

          // The entity name is read before any schema substitution, so both the audit module and
          // the message text keep the original entity even when the "agents" schema replaces it.
          final var entityName = schema.getString("entity");

          final var substituteModules = SUBSTITUTE_MODULES_BY_ENTITY.get(entityName);

          if (substituteModules != null) {

            // For each substitute key, the schema is replaced when the chosen props contain that
            // key. If several keys matched, the last match would win.
            for (final var key : substituteModules.getMap().keySet()) {

              if (message.body().getJsonObject((request.equalsIgnoreCase("update")) ? "old.props" : "new.props") != null && message.body().getJsonObject((request.equalsIgnoreCase("update")) ? "old.props" : "new.props").containsKey(key)) {
                schema = CommonUtil.getEntitySchema(substituteModules.getString(key));
              }
            }
          }

          // Request names are matched exactly and are case-sensitive. Any other request, for
          // example a login, is audited with the body's "message" field used verbatim.
          switch (request) {

            case "create" -> {

              // A name is resolved only when new.props is present and its id is positive. An id of
              // zero or less keeps the empty item name.
              if (message.body().getJsonObject("new.props") != null && message.body().getJsonObject("new.props").getLong("id") > 0) {
                // Passing new.props as the data context makes getEntityName read the name from the
                // payload instead of looking it up in the store.
                itemName = getEntityName(message.body().getJsonObject("new.props").getLong("id"), message.body().getString("collection"),message.body().getJsonObject("new.props"));
              }

              if (itemName != null) {
                // On failure, the raw "error" text becomes the whole audit message, without the
                // entity name in front.
                value = (status) ? String.format("%s %s created successfully", itemName, entityName) : message.body().getString("error");
              }
            }

            case "update" -> {

              if (status) {

                // Both property sets are needed to build a diff. If either is missing, a
                // successful update leaves the value empty and produces no audit event.
                if (message.body().getJsonObject("old.props") != null && message.body().getJsonObject("new.props") != null) {

                  final var oldProps = message.body().getJsonObject("old.props");

                  if (oldProps.getLong("id") > 0) {
                    // Unlike create and delete, no data context is passed here, so the name is
                    // looked up in the config store by the old id.
                    itemName = getEntityName((long) oldProps.getLong("id"), message.body().getString("collection"));
                  }

                  if (itemName != null) {

                    final var newProps = message.body().getJsonObject("new.props");

                    final var previousContext = new JsonObject();

                    final var updatedContext = new JsonObject();

                    // Maps schema property names to their display titles. Top-level changes are
                    // keyed by title when one exists and by the raw key otherwise.
                    final var fields = mapFieldTitles(schema);

                    // Keeps the keys whose new value is non-null and that are either absent from
                    // old.props or unequal to the old value, leaving out passover fields. Keys
                    // present only in old.props are never reported. For example, old {"a":1,"b":2}
                    // and new {"a":1,"b":3,"c":null} yield only "b".
                    newProps.getMap().keySet().stream().filter(key -> newProps.getValue(key) != null && (!oldProps.containsKey(key) || !newProps.getValue(key).equals(oldProps.getValue(key))) && (PASSOVER_FIELDS_BY_ENTITY.get(entityName) == null || !PASSOVER_FIELDS_BY_ENTITY.get(entityName).contains(key))).forEach(key -> {

                      if (CUSTOM_AUDIT_MODULES_BY_ENTITY.get(entityName) != null && CUSTOM_AUDIT_MODULES_BY_ENTITY.get(entityName).equalsIgnoreCase(key)) {
                        // The entity's custom module key, such as agent.configs for Agent, is
                        // diffed by auditCustomFieldChanges. It writes into the same two contexts
                        // as the generic diff.
                        auditCustomFieldChanges(entityName, key, oldProps, newProps, previousContext, updatedContext);
                      } else if (PASSOVER_ENTITY_CONTEXT_FIELDS.get(entityName) == null && newProps.getValue(key) instanceof JsonObject && oldProps.getValue(key) instanceof JsonObject) {

                        // When both sides are JsonObjects, the child keys of both are merged into
                        // one set. Children present on only one side are compared as well.
                        final var diffKeys = Stream.concat(newProps.getJsonObject(key).getMap().keySet().stream(), oldProps.getJsonObject(key).getMap().keySet().stream()).collect(Collectors.toSet());

                        // Keeps the children missing from one side, plus the children whose values
                        // differ and are not passover fields. The passover check does not apply to
                        // added or removed children. Child keys go into the context as-is, without
                        // title mapping, so they can overwrite a same-named top-level entry.
                        diffKeys.stream().filter(childKey -> !oldProps.getJsonObject(key).containsKey(childKey) || !newProps.getJsonObject(key).containsKey(childKey) || (!oldProps.getJsonObject(key).getValue(childKey).equals(newProps.getJsonObject(key).getValue(childKey)) && ((PASSOVER_FIELDS_BY_ENTITY.get(entityName) == null || !PASSOVER_FIELDS_BY_ENTITY.get(entityName).contains(childKey))))).forEach(childKey -> {

                          // Children absent on a side are recorded as an empty string. For old
                          // {"x":1,"y":2} and new {"y":3,"z":4}, the diff is x: 1 to "", y: 2 to
                          // 3, and z: "" to 4.
                          previousContext.put(childKey, (oldProps.getJsonObject(key).getValue(childKey) != null) ? getUpdatedEntityName(oldProps.getJsonObject(key).getValue(childKey), childKey) : StringUtils.EMPTY);

                          updatedContext.put(childKey, (newProps.getJsonObject(key).getValue(childKey) != null) ? getUpdatedEntityName(newProps.getJsonObject(key).getValue(childKey), childKey) : StringUtils.EMPTY);
                        });
                      } else if (newProps.getValue(key) instanceof JsonObject && oldProps.getValue(key) == null) {

                        // A nested object that appears for the first time lists every child, each
                        // with an empty previous value.
                        newProps.getJsonObject(key).getMap().keySet().forEach(childKey -> {

                          previousContext.put(childKey, StringUtils.EMPTY);

                          updatedContext.put(childKey, getUpdatedEntityName(newProps.getJsonObject(key).getValue(childKey, StringUtils.EMPTY), childKey));
                        });
                      } else {
                        // Scalars, arrays and mismatched types land here. An absent old value
                        // becomes an empty string before name resolution, so a newly added key
                        // shows "" as its previous value.
                        previousContext.put((fields.getString(key) != null) ? fields.getString(key) : key, getUpdatedEntityName(oldProps.getValue(key, StringUtils.EMPTY), key));

                        updatedContext.put((fields.getString(key) != null) ? fields.getString(key) : key, getUpdatedEntityName(newProps.getValue(key, StringUtils.EMPTY), key));
                      }
                    });

                    // Masking happens after names are resolved, so the texts that go into the
                    // message are the masked ones.
                    final var previousContextWithMaskedSensitiveFields = CommonUtil.maskSensitiveFields(previousContext);

                    final var updatedContextWithMaskedSensitiveFields = CommonUtil.maskSensitiveFields(updatedContext);

                    // If nothing auditable changed, both contexts are empty, the value stays
                    // empty, and no event or notification follows the update.
                    if (!previousContextWithMaskedSensitiveFields.isEmpty() && !updatedContextWithMaskedSensitiveFields.isEmpty()) {
                      // The first line is the summary. After the newline comes pretty-printed JSON
                      // with "old.prop.value" and "new.prop.value" objects, whose entries are
                      // keyed the same way.
                      value = String.format("%s %s modified successfully", itemName, entityName) + GlobalConstants.NEW_LINE + new JsonObject().put("old.prop.value", previousContextWithMaskedSensitiveFields).put("new.prop.value", updatedContextWithMaskedSensitiveFields).encodePrettily();
                    }
                  }
                }
              } else {
                // A failed update skips every props check and reports the entity and the error,
                // without an item name.
                value = String.format("Failed to update %s, Possible reason: %s", entityName, message.body().getString("error"));
              }
            }
            case "delete" -> {

              if (message.body().getJsonObject("new.props") != null && message.body().getJsonObject("new.props").getLong("id") > 0) {
                // As with create, the name is taken from the new.props payload rather than from
                // the store.
                itemName = getEntityName(message.body().getJsonObject("new.props").getLong("id"), message.body().getString("collection"),message.body().getJsonObject("new.props"));
              }

              if (itemName != null) {
                // On failure, the entity and the body's error text are reported, without the item
                // name.
                value = (status) ? String.format("%s %s deleted successfully", itemName, entityName) : String.format("Failed to delete %s, Possible reason: %s", entityName, message.body().getString("error"));
              }
            }

            // Requests other than create, update and delete are audited with the sender's own
            // text. When that text is absent or empty, nothing is written.
            default -> value = message.body().getString("message");
          }

          // All audit output depends on a non-empty value, so branches that leave it empty produce
          // neither a notification nor a datastore event.
          if (CommonUtil.isNotNullOrEmpty(value)) {

            // A notification is sent only when the entity has an entry and the request is not on
            // that entity's excluded list.
            if (USER_NOTIFICATION_PASSOVER_REQUESTS_BY_ENTITY.containsKey(entityName) && !USER_NOTIFICATION_PASSOVER_REQUESTS_BY_ENTITY.get(entityName).contains(request)) {

              // For a successful update, the notification carries only the summary line, not the
              // JSON diff. Other requests reuse the audit value. The message is sent
              // point-to-point on "user.notification".
              Bootstrap.vertx().eventBus().send("user.notification", new JsonObject().put("message", (request.equalsIgnoreCase("update") && status) ? String.format("%s %s modified successfully", itemName, entityName) : value).put("user.notification.type", "system").put("status", (status) ? "succeed" : "fail").put("entity", entityName));
            }

            // We are generating the audit event for the operations performed

            DatastoreConstants.write(new JsonObject().put("plugin.id", DatastoreConstants.PluginId.AUDIT_EVENT.getName()).put("datastore.type", DatastoreConstants.DatastoreType.AUDIT.ordinal()).put("event.timestamp", DateTimeUtil.currentSeconds()).put(AUDIT_MODULE, entityName).put(AUDIT_REMOTE_IP, message.body().getString("remote.address")).put(AUDIT_OPERATION, StringUtils.capitalize(message.body().getString("request"))).put(AUDIT_USER, message.body().getString("user.name")).put(AUDIT_MESSAGE, value).put(AUDIT_STATUS, (status) ? "succeed" : "fail").put("event.source", message.body().getString("remote.address")), VisualizationConstants.VisualizationDataSource.AUDIT.getName(), mappers, builder);
          }
        } catch (final Exception exception) {
          // Any failure, including an id missing from a store, is logged here. No audit event is
          // written and no reply is sent.
          LOGGER.error(exception);
        }
      }
    });

    // The handler reads these fields from the body: ui.event.uuid, user.name, result, session-id,
    // and optionally unpacked.
    vertx.eventBus().<JsonObject>localConsumer("event.audit.export", message -> {

      final var event = message.body();

      // The file name is the trimmed UUID plus ".csv", resolved inside the uploads directory.
      // try-with-resources closes the writer and the file even when writing fails. A name that
      // resolves outside that directory throws, and the catch below logs it, so nothing is
      // exported.
      try (final var writer = new CSVWriterBuilder(new FileWriter(resolveUploadFile(event.getString("ui.event.uuid").trim() + ".csv"))).withSeparator(',').withLineEnd("\n").build()) {

        // The exporting user's date-time preference sets the format of the Time column. An unknown
        // user name fails here and is logged by the catch below.
        final var item = UserConfigStore.getStore().getItemByValue("user.name", event.getString("user.name"));

        final SimpleDateFormat dateFormat = DateTimeUtil.getDateFormat(item.getJsonObject("user.preferences").getString("user.preference.date.time.format"), item);

        final JsonObject result;
        // The mere presence of "unpacked" means "result" is already a JsonObject. Otherwise the
        // binary result is decoded with VisualizationConstants.unpack first.
        if (event.containsKey("unpacked")) {
          result = event.getJsonObject("result");
        } else {
          result = VisualizationConstants.unpack(Buffer.buffer(event.getBinary("result")), LOGGER, false, null, false, true);
        }

        // The second argument quotes every field. The order of this header must match the cell
        // order in each row below.
        writer.writeNext(new String[]{"Operation Type", "User", "Message", "Remote IP", "Time", "Module", "Status"}, true);

        // Without a "result" array, the file holds only the header and no ready notification is
        // published.
        if (result.getJsonArray("result") != null) {

          final var rows = result.getJsonArray("result");

          for (int index = 0; index < rows.size(); index++) {

            // Null entries in the rows array are skipped, so they leave no blank line in the CSV.
            if (rows.getJsonObject(index) != null) {

              final var row = rows.getJsonObject(index);

              // Missing string fields become empty cells. The Time cell formats the row's
              // "Timestamp" long with the user's date format.
              writer.writeNext(new String[]{row.getString("audit.operation^value", StringUtils.EMPTY), row.getString("audit.user^value", StringUtils.EMPTY), row.getString("audit.message^value", StringUtils.EMPTY), row.getString("audit.remote.ip^value", StringUtils.EMPTY), dateFormat.format(new Date(row.getLong("Timestamp", DateTimeUtil.currentSeconds()))), row.getString("audit.module^value", StringUtils.EMPTY), row.getString("audit.status^value", StringUtils.EMPTY),}, true);

              // The writer is flushed after every row, so the content already written reaches the
              // file even if a later row throws.
              writer.flushQuietly();
            }
          }

          writer.flushQuietly();

          // Published to the requesting session's address only after all rows are written. It
          // carries the file name and the UUID so the client can match the notification to its
          // request.
          EventBusConstants.publish(event.getString("session-id"), "ui.notification.csv.export.ready", new JsonObject().put("file.name", event.getString("ui.event.uuid").trim() + ".csv").put("status", "succeed").put("ui.event.uuid", event.getString("ui.event.uuid")));
        }
      } catch (final Exception exception) {
        LOGGER.error(exception);
      }
    });

    // Reached only after both consumers are registered.
    promise.complete();
  }

  /**
   * Rejects names that, after normalization, escape the uploads directory or point at the
   * directory itself. "../x.csv" throws IllegalArgumentException, while "a/../b.csv" is accepted
   * as uploads/b.csv. The returned path is absolute.
   */
  private static String resolveUploadFile(final String fileName) {

    final var directory = Path.of(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads").toAbsolutePath().normalize();

    final var file = directory.resolve(fileName).normalize();

    if (!file.startsWith(directory) || file.equals(directory)) {
      throw new IllegalArgumentException("invalid export file name " + fileName);
    }

    return file.toString();
  }

  /**
   * Builds a name-to-title map from the schema's "props" array. A schema without props yields an
   * empty map, so every key is shown under its raw name.
   */
  private JsonObject mapFieldTitles(final JsonObject schema) {

    final var properties = schema.getJsonArray("props");

    final var fields = new JsonObject();

    if (properties != null && !properties.isEmpty()) {

      for (int index = 0; index < properties.size(); index++) {

        final var context = properties.getJsonObject(index);

        // Empty entries are skipped. Properties of type "password" get no title, so their changes
        // keep the raw property name as their key.
        if (context != null && !context.isEmpty() && !context.getString("type").equalsIgnoreCase("password")) {
          fields.put(context.getString("name"), context.getString("title"));
        }
      }
    }

    return fields;
  }

  /**
   * Get updated entity name.
   *
   * @param keys  keys of entity (name which have to fetch)
   * @param field key of entity (schema key)
   * @return updated entity name
   */
  private String getUpdatedEntityName(final Object keys, final String field) {

    // The empty result is what is returned when resolution throws, so a failed lookup shows as a
    // blank value in the diff.
    var result = StringUtils.EMPTY;

    try {

      final StringBuilder entityNames = new StringBuilder();

      // For an array, each JsonObject element is encoded and escaped, and each other element is
      // resolved by getEntityName. An element that throws is logged and left out, and the parts
      // are joined with commas.
      if (keys instanceof JsonArray) {

        ((JsonArray) keys).forEach(key -> {

          try {

            // JsonObject elements are escaped here, and then escaped again when the joined string
            // is escaped below.
            entityNames.append((key instanceof JsonObject) ? StringEscapeUtils.escapeJavaScript(JsonObject.mapFrom(key).encode()) : getEntityName(key, field)).append(",");

          } catch (final Exception exception) {
            LOGGER.error(exception);
          }
        });
      } else {
        // A single value is resolved the same way and also gets a trailing comma, so the trimming
        // below treats both paths alike.
        entityNames.append(getEntityName(keys, field)).append(",");
      }

      // The text after the last comma is dropped. For keys [3,5] under "object.groups", the parts
      // "Core,Edge," become "Core,Edge". An empty array leaves the builder empty and yields an
      // escaped empty string.
      result = (!entityNames.isEmpty()) ? StringEscapeUtils.escapeJavaScript(entityNames.substring(0, entityNames.lastIndexOf(",")).trim()) : StringEscapeUtils.escapeJavaScript(CommonUtil.getString(entityNames));

      // For policy actions and the WARNING, CRITICAL and MAJOR keys, the joined parts are treated
      // as runbook plugin ids.
      if (field.equalsIgnoreCase("policy.actions") || field.equalsIgnoreCase("WARNING") || field.equalsIgnoreCase("CRITICAL") || field.equalsIgnoreCase("MAJOR")) {

        for (String id : result.split(",")) {
          // Each part whose CommonUtil.getLong value differs from GlobalConstants.DUMMY_ID is
          // replaced with that runbook plugin's name. Other parts are left as they are.
          result = result.replace(id, (CommonUtil.getLong(id) != GlobalConstants.DUMMY_ID) ? RunbookPluginConfigStore.getStore().getItem(CommonUtil.getLong(id)).getString("runbook.plugin.name") : id);
        }
      }
    } catch (final Exception exception) {
      LOGGER.error(exception);
    }

    return result;
  }

  /**
   * Get the entity name.
   *
   * @param key   key of entity (name which have to fetch)
   * @param field key of entity (schema key)
   * @return entity name if exists otherwise key itself
   */
  private Object getEntityName(final Object key, final String field) {

    // Only values whose string form is all digits and positive are resolved. Names, "-3", "1.5"
    // and empty strings are returned unchanged, keeping their original type. For example, "12"
    // with field "user.groups" becomes the name of group 12.
    Object result = key;

    try {

      if (StringUtils.isNumeric(CommonUtil.getString(key)) && CommonUtil.getLong(key) > 0) {
        // The field name serves as the collection, so schema keys such as "object.groups" pick the
        // matching case in the switch.
        result = getEntityName(CommonUtil.getLong(key), field);
      }
    } catch (final Exception exception) {
      // A lookup that throws leaves the result as the original key, so the diff shows the raw id
      // instead of failing.
      LOGGER.error(exception);
    }

    return result;
  }

  /**
   * Get the entity name based on supplied id.
   *
   * @param id                entity id
   * @param entityCollection  entity collection
   * @return entity name if found based on supplied id otherwise entity
   */
  private String getEntityName(final long id, final String entityCollection) {
    // With no data context, every case reads from its config store by id.
    return getEntityName(id, entityCollection, null);
  }

  /**
   * Get the entity name based on supplied id.
   *
   * @param id                entity id
   * @param entityCollection  entity collection
   * @param dataContext       entity properties to read the name from instead of the store
   * @return entity name if found based on supplied id otherwise entity
   */
  private String getEntityName(final long id, final String entityCollection, final JsonObject dataContext) {

    // This label is returned by the store-backed cases when the id is not found. It is empty for
    // collections missing from ENTITIES_BY_COLLECTION.
    final var entityName = ENTITIES_BY_COLLECTION.getOrDefault(entityCollection, StringUtils.EMPTY);

    // Several field names share a case with their entity collection, so an id found under fields
    // like "discovery.groups" resolves the same way as a group id. Cases that read a store without
    // a null check expect the id to exist; otherwise the exception reaches the caller.
    return switch (entityCollection) {
      case "application.mapper" -> (dataContext != null) ? dataContext.getString("application.mapper.name") : (ApplicationMapperConfigStore.getStore().getItem(id) != null) ? ApplicationMapperConfigStore.getStore().getItem(id).getString("application.mapper.name") : entityName;
      case "business.hour", "object.business.hour.profile", "agent.business.hour.profile" -> (dataContext != null) ? dataContext.getString("business.hour.name") : BusinessHourConfigStore.getStore().getItem(id).getString("business.hour.name");
      case "credential.profile", "credential.profile.name", "discovery.credential.profiles", "metric.credential.profile", "config.credential.profile" -> (dataContext != null) ? dataContext.getString("credential.profile.name") : (CredentialProfileConfigStore.getStore().getItem(id) != null) ? CredentialProfileConfigStore.getStore().getItem(id).getString("credential.profile.name") : entityName;
      case "custom.monitoring.field" -> (dataContext != null) ? dataContext.getString("custom.monitoring.field.name") : (CustomMonitoringFieldConfigStore.getStore().getItem(id) != null) ? CustomMonitoringFieldConfigStore.getStore().getItem(id).getString("custom.monitoring.field.name") : entityName;
      case "discovery" -> (dataContext != null) ? dataContext.getString("discovery.name") : (DiscoveryConfigStore.getStore().getItem(id) != null) ? DiscoveryConfigStore.getStore().getItem(id).getString("discovery.name") : entityName;
      case "group", "user.groups", "group.parent", "object.groups", "discovery.groups" -> (dataContext != null) ? dataContext.getString("group.name") : (GroupConfigStore.getStore().getItem(id) != null) ? GroupConfigStore.getStore().getItem(id).getString("group.name") : entityName;
      case "metric.plugin" -> (dataContext != null) ? dataContext.getString("metric.plugin.name") : (MetricPluginConfigStore.getStore().getItem(id) != null) ? MetricPluginConfigStore.getStore().getItem(id).getString("metric.plugin.name") : entityName;
      // Objects are looked up in the live store first and then in the archived store, so deleted
      // monitors still resolve to a name.
      case "object" -> (dataContext != null) ? dataContext.getString("object.name") : ((ObjectConfigStore.getStore().getItem(id) != null) ? ObjectConfigStore.getStore().getItem(id).getString("object.name") : ArchivedObjectConfigStore.getStore().getItem(id).getString("object.name"));
      case "protocol.mapper" -> (dataContext != null) ? dataContext.getString("protocol.mapper.name") : (ProtocolMapperConfigStore.getStore().getItem(id) != null) ? ProtocolMapperConfigStore.getStore().getItem(id).getString("protocol.mapper.name") : entityName;
      case "remote.event.processor", "remote.event.processor.host", "object.event.processors" -> (dataContext != null) ? dataContext.getString("remote.event.processor.host") : (RemoteEventProcessorConfigStore.getStore().getItem(id) != null) ? RemoteEventProcessorConfigStore.getStore().getItem(id).getString("remote.event.processor.host") : entityName;
      case "snmp.trap.forwarder" -> (dataContext != null) ? dataContext.getString("snmp.trap.forwarder.name") : (SNMPTrapForwarderConfigStore.getStore().getItem(id) != null) ? SNMPTrapForwarderConfigStore.getStore().getItem(id).getString("snmp.trap.forwarder.name") : entityName;
      case "snmp.trap.profile", "snmp.trap.forwarder.traps" -> (dataContext != null) ? dataContext.getString("snmp.trap.profile.name") : (SNMPTrapProfileConfigStore.getStore().getItem(id) != null) ? SNMPTrapProfileConfigStore.getStore().getItem(id).getString("snmp.trap.profile.name") : entityName;
      case "user.role" -> (dataContext != null) ? dataContext.getString("user.role.name") : (UserRoleConfigStore.getStore().getItem(id) != null) ? UserRoleConfigStore.getStore().getItem(id).getString("user.role.name") : entityName;
      case "user" -> (dataContext != null) ? dataContext.getString("user.name") : (UserConfigStore.getStore().getItem(id) != null) ? UserConfigStore.getStore().getItem(id).getString("user.name") : entityName;
      // The name is built as the object name, then " Monitor ", then the metric name. With a
      // payload, the object is looked up in the live store and then the archive; without one, only
      // the live store is used.
      case "metric" -> (dataContext != null) ? ((ObjectConfigStore.getStore().getItem(dataContext.getLong("metric.object")) != null) ? ObjectConfigStore.getStore().getItem(dataContext.getLong("metric.object")).getString("object.name") : ArchivedObjectConfigStore.getStore().getItem(dataContext.getLong("metric.object")).getString("object.name")) + " Monitor " + dataContext.getString("metric.name") : ObjectConfigStore.getStore().getItem(MetricConfigStore.getStore().getItem(id).getLong("metric.object")).getString("object.name") + " Monitor " + MetricConfigStore.getStore().getItem(id).getString("metric.name");
      case "system.process" -> (dataContext != null) ? dataContext.getString("system.process") : (SystemProcessConfigStore.getStore().getItem(id) != null) ? SystemProcessConfigStore.getStore().getItem(id).getString("system.process") : entityName;
      case "system.service" -> (dataContext != null) ? dataContext.getString("system.service") : (SystemServiceConfigStore.getStore().getItem(id) != null) ? SystemServiceConfigStore.getStore().getItem(id).getString("system.service") : entityName;
      case "system.file" -> (dataContext != null) ? dataContext.getString("system.file") : (SystemFileConfigStore.getStore().getItem(id) != null) ? SystemFileConfigStore.getStore().getItem(id).getString("system.file") : entityName;
      case "snmp.device.catalog", "object.snmp.device.catalog" -> (dataContext != null) ? dataContext.getString("snmp.device.catalog.model") : (SNMPDeviceCatalogConfigStore.getStore().getItem(id) != null) ? SNMPDeviceCatalogConfigStore.getStore().getItem(id).getString("snmp.device.catalog.model") : entityName;
      case "oid.group" -> (dataContext != null) ? dataContext.getString("oid.group.name") : (SNMPOIDGroupConfigStore.getStore().getItem(id) != null) ? SNMPOIDGroupConfigStore.getStore().getItem(id).getString("oid.group.name") : entityName;
      // The agent id is resolved to its object through getItemByAgentId, so an agent is named
      // after the object name of the monitor linked to it.
      case "agent" -> (dataContext != null) ? dataContext.getString("object.name") : (ObjectConfigStore.getStore().getItemByAgentId(id) != null) ? ObjectConfigStore.getStore().getItemByAgentId(id).getString("object.name") : entityName;
      case "widget" -> (dataContext != null) ? dataContext.getString("visualization.name") : (WidgetConfigStore.getStore().getItem(id) != null) ? WidgetConfigStore.getStore().getItem(id).getString("visualization.name") : entityName;
      case "dashboard" -> (dataContext != null) ? dataContext.getString("dashboard.name") : (DashboardConfigStore.getStore().getItem(id) != null) ? DashboardConfigStore.getStore().getItem(id).getString("dashboard.name") : entityName;
      case "template" -> (dataContext != null) ? dataContext.getString("template.name") : (TemplateConfigStore.getStore().getItem(id) != null) ? TemplateConfigStore.getStore().getItem(id).getString("template.name") : entityName;
      case "log.parser" -> (dataContext != null) ? dataContext.getString("log.parser.name") : (LogParserConfigStore.getStore().getItem(id) != null) ? LogParserConfigStore.getStore().getItem(id).getString("log.parser.name") : entityName;
      case "log.parser.plugin" -> (dataContext != null) ? dataContext.getString("log.parser.plugin.name") : (LogParserConfigStore.getStore().getItem(id) != null) ? LogParserConfigStore.getStore().getItem(id).getString("log.parser.plugin.name") : entityName;
      case "flow.ip.group" -> (dataContext != null) ? dataContext.getString("flow.ip.group.name") : (FlowIPGroupConfigStore.getStore().getItem(id) != null) ? FlowIPGroupConfigStore.getStore().getItem(id).getString("flow.ip.group.name") : entityName;
      case "flow.as.mapper" -> (dataContext != null) ? dataContext.getString("flow.as.mapper.name") : (FlowASMapperConfigStore.getStore().getItem(id) != null) ? FlowASMapperConfigStore.getStore().getItem(id).getString("flow.as.mapper.name") : entityName;
      case "flow.geolocation.mapper" -> (dataContext != null) ? dataContext.getString("flow.geolocation.mapper.profile.name") : (FlowGeolocationMapperConfigStore.getStore().getItem(id) != null) ? FlowGeolocationMapperConfigStore.getStore().getItem(id).getString("flow.geolocation.mapper.profile.name") : entityName;
      case "flow.ip.mapper" -> (dataContext != null) ? dataContext.getString("flow.ip.mapper.profile.name") : (FlowIPMapperConfigStore.getStore().getItem(id) != null) ? FlowIPMapperConfigStore.getStore().getItem(id).getString("flow.ip.mapper.profile.name") : entityName;
      case "metric.policy" -> (dataContext != null) ? dataContext.getString("policy.name") : (MetricPolicyConfigStore.getStore().getItem(id) != null) ? MetricPolicyConfigStore.getStore().getItem(id).getString("policy.name") : entityName;
      case "event.policy" -> (dataContext != null) ? dataContext.getString("policy.name") : (EventPolicyConfigStore.getStore().getItem(id) != null) ? EventPolicyConfigStore.getStore().getItem(id).getString("policy.name") : entityName;
      case "report" -> (dataContext != null) ? dataContext.getString("report.name") : (ReportConfigStore.getStore().getItem(id) != null) ? ReportConfigStore.getStore().getItem(id).getString("report.name") : entityName;
      case "event.source" -> (dataContext != null) ? dataContext.getString("event.source") : (EventSourceConfigStore.getStore().getItem(id) != null) ? EventSourceConfigStore.getStore().getItem(id).getString("event.source") : entityName;
      case "log.forwarder" -> (dataContext != null) ? dataContext.getString("log.forwarder.name") : (LogForwarderConfigStore.getStore().getItem(id) != null) ? LogForwarderConfigStore.getStore().getItem(id).getString("log.forwarder.name") : entityName;
      case "log.collector" -> (dataContext != null) ? dataContext.getString("log.collector.name") : (LogCollectorConfigStore.getStore().getItem(id) != null) ? LogCollectorConfigStore.getStore().getItem(id).getString("log.collector.name") : entityName;
      // Setting-style collections have no per-item name, so their messages start with an empty
      // name.
      case "rebranding", "mail.server", "sms.gateway", "ldap.server", "password.policy", "snmp.trap.listener", "flow.sampling.rate", "integration", "two.factor.authentication", "flow.setting" -> StringUtils.EMPTY;
      case "scheduler" -> (dataContext != null) ? dataContext.getString("scheduler.job.type") : (SchedulerConfigStore.getStore().getItem(id) != null) ? SchedulerConfigStore.getStore().getItem(id).getString("scheduler.job.type") : entityName;
      case "topology.plugin" -> (dataContext != null) ? dataContext.getString("topology.plugin.name") : (TopologyPluginConfigStore.getStore().getItem(id) != null) ? TopologyPluginConfigStore.getStore().getItem(id).getString("topology.plugin.name") : entityName;
      case "runbook.plugin" -> (dataContext != null) ? dataContext.getString("runbook.plugin.name") : (RunbookPluginConfigStore.getStore().getItem(id) != null) ? RunbookPluginConfigStore.getStore().getItem(id).getString("runbook.plugin.name") : entityName;
      // These fields are passed to getScheduledTimestamp unscaled.
      case "user.password.last.updated.time", "user.temporary.password.created.time", "tag.rule.triggered.time" -> DateTimeUtil.getScheduledTimestamp(id);
      // These fields are multiplied by 1000 before formatting. A stored 60 becomes 60000.
      case "config.backup.time", "config.last.backup.time", "config.last.discovery.time", "config.last.action.time", "config.last.upgrade.time" -> DateTimeUtil.getScheduledTimestamp(id * 1000);
      // The name takes the form parent/parentInterface-child/childInterface, with an empty child
      // interface when absent. For example, parent r1, interface ge0 and child s1 give
      // "r1/ge0-s1/".
      case "dependency.mapper" -> (dataContext != null) ? dataContext.getString("dependency.mapper.parent") + "/" + dataContext.getJsonObject("dependency.mapper.context").getString("dependency.mapper.parent.interface") + "-" + dataContext.getString("dependency.mapper.child") + "/" + ((dataContext.getJsonObject("dependency.mapper.context").containsKey("dependency.mapper.child.interface")) ? dataContext.getJsonObject("dependency.mapper.context").getString("dependency.mapper.child.interface") : "") : DependencyMapperConfigStore.getStore().getItem(id).getString("dependency.mapper.parent") + "/" + DependencyMapperConfigStore.getStore().getItem(id).getJsonObject("dependency.mapper.context").getString("dependency.mapper.parent.interface") + "-" + DependencyMapperConfigStore.getStore().getItem(id).getString("dependency.mapper.child") + "/" + ((DependencyMapperConfigStore.getStore().getItem(id).getJsonObject("dependency.mapper.context").containsKey("dependency.mapper.child.interface")) ? DependencyMapperConfigStore.getStore().getItem(id).getJsonObject("dependency.mapper.context").getString("dependency.mapper.child.interface") : "");
      case "policy.creation.time" -> DateTimeUtil.getScheduledTimestamp(id * 1000);
      case "config.template" -> (dataContext != null) ? dataContext.getString("config.template.name") : (ConfigTemplateConfigStore.getStore().getItem(id) != null) ? ConfigTemplateConfigStore.getStore().getItem(id).getString("config.template.name") : entityName;
      // The configuration id is mapped to its object id, and that object's name comes from the
      // live store or, failing that, from the archive matched on "object.id".
      case "configuration" -> (dataContext != null) ? dataContext.getString("object.name") : ((ObjectConfigStore.getStore().getItemByObjectId(ConfigurationConfigStore.getStore().getObjectId(id)) != null) ? ObjectConfigStore.getStore().getItemByObjectId(ConfigurationConfigStore.getStore().getObjectId(id)).getString("object.name") : ArchivedObjectConfigStore.getStore().getItemByValue("object.id", ConfigurationConfigStore.getStore().getObjectId(id)).getString("object.name"));
      case "storage.profile", "config.storage.profile" -> (dataContext != null) ? dataContext.getString("storage.profile.name") : (StorageProfileConfigStore.getStore().getItem(id) != null) ? StorageProfileConfigStore.getStore().getItem(id).getString("storage.profile.name") : entityName;
      case "backup.profile" -> (dataContext != null) ? dataContext.getString("backup.profile.name") : (BackupProfileConfigStore.getStore().getItem(id) != null) ? BackupProfileConfigStore.getStore().getItem(id).getString("backup.profile.name") : entityName;
      case "personal.access.token" -> (dataContext != null) ? dataContext.getString("personal.access.token.name") : (PersonalAccessTokenConfigStore.getStore().getItem(id) != null) ? PersonalAccessTokenConfigStore.getStore().getItem(id).getString("personal.access.token.name") : entityName;
      case "compliance.rule" -> (dataContext != null) ? dataContext.getString("compliance.rule.name") : (ComplianceRuleConfigStore.getStore().getItem(id) !=null) ? ComplianceRuleConfigStore.getStore().getItem(id).getString("compliance.rule.name") : entityName;
      case "compliance.benchmark" -> (dataContext != null) ? dataContext.getString("compliance.benchmark.name") : (ComplianceBenchmarkConfigStore.getStore().getItem(id) != null) ? ComplianceBenchmarkConfigStore.getStore().getItem(id).getString("compliance.benchmark.name") : entityName;
      case "compliance.policy" -> (dataContext != null) ? dataContext.getString("compliance.policy.name") : (CompliancePolicyConfigStore.getStore().getItem(id) != null) ? CompliancePolicyConfigStore.getStore().getItem(id).getString("compliance.policy.name") : entityName;
      case "tag.rule" -> (dataContext != null) ? dataContext.getString("tag.rule.name") : (TagRuleConfigStore.getStore().getItem(id) != null) ? TagRuleConfigStore.getStore().getItem(id).getString("tag.rule.name") : entityName;
      // Fields not listed here return the id as text, so 42 becomes "42".
      default -> CommonUtil.getString(id);
    };
  }

  /**
   * Audit custom field changes for the given entity.
   *
   * <p>
   * This method compares two entity's custom properties and maps these changes to specific entities or objects based
   * on the entity name.
   * </p>
   *
   * <p>
   * The custom field changes for entities is tracked using the {@code CUSTOM_AUDIT_MODULES_BY_ENTITY} mapping, where you define which
   * custom fields to track for each entity.
   * </p>
   *
   * @param entity          name of entity
   * @param prop            property key
   * @param oldProps        old properties
   * @param newProps        new properties
   * @param originalContext original context
   * @param updatedContext  updated context
   */
  private void auditCustomFieldChanges(final String entity, final String prop, final JsonObject oldProps, final JsonObject newProps, final JsonObject originalContext, final JsonObject updatedContext) {

    // The agent configs are stored as JSON strings on both sides. They are parsed and diffed by
    // normalize with titles from the agent schema. Text that is not valid JSON throws to the
    // caller.
    if (entity.equalsIgnoreCase(APIConstants.Entity.AGENT.getName()) && prop.equalsIgnoreCase("agent.configs")) {
      // custom agent configuration audit changes.
      normalize(entity, new JsonObject(oldProps.getString(prop)), new JsonObject(newProps.getString(prop)), originalContext, updatedContext, mapFieldTitles(CommonUtil.getEntitySchema("motadata-agent")));
    } else if (entity.equalsIgnoreCase(APIConstants.Entity.OBJECT.getName()) && prop.equalsIgnoreCase("object.custom.fields") && newProps.getJsonObject(prop) != null && oldProps.getJsonObject(prop) != null) {
      // custom monitor fields value audit

      final var oldCustomProps = new JsonObject();

      // Both per-side objects hold one entry under the property key, which maps each custom field
      // name to its value.
      final var newCustomProps = new JsonObject();

      // The field ids from both sides are merged into one set. Each id must parse as a long and
      // exist in the custom monitoring field store, otherwise the lookup throws.
      final var customFields = Stream.concat(oldProps.getJsonObject(prop).getMap().keySet().stream(), newProps.getJsonObject(prop).getMap().keySet().stream()).collect(Collectors.toSet());

      // A side that lacks a field gets an empty string for it. Setting a field for the first time
      // therefore shows as a change from "" to the new value.
      customFields.forEach(key -> {

        ((JsonObject) oldCustomProps.getMap().computeIfAbsent(prop, value -> new JsonObject())).put(CustomMonitoringFieldConfigStore.getStore().getItem(Long.parseLong(key)).getString("custom.monitoring.field.name"), (oldProps.getJsonObject(prop) != null && oldProps.getJsonObject(prop).getValue(key) != null) ? oldProps.getJsonObject(prop).getValue(key) : StringUtils.EMPTY);

        ((JsonObject) newCustomProps.getMap().computeIfAbsent(prop, value -> new JsonObject())).put(CustomMonitoringFieldConfigStore.getStore().getItem(Long.parseLong(key)).getString("custom.monitoring.field.name"), (newProps.getJsonObject(prop) != null && newProps.getJsonObject(prop).getValue(key) != null) ? newProps.getJsonObject(prop).getValue(key) : StringUtils.EMPTY);
      });

      // The id-keyed values are now keyed by field name. Each side is read back as a JsonObject
      // and diffed by normalize with titles from the objects schema.
      normalize(entity, new JsonObject(oldCustomProps.getString(prop)), new JsonObject(newCustomProps.getString(prop)), originalContext, updatedContext, mapFieldTitles(CommonUtil.getEntitySchema("objects")));
    }
  }

  /**
   * normalize for values.
   *
   * @param entity          name of entity
   * @param oldProps        old properties
   * @param newProps        new properties
   * @param originalContext original context
   * @param updatedContext  updated context
   * @param fields          fields
   */
  private void normalize(final String entity, final JsonObject oldProps, final JsonObject newProps, final JsonObject originalContext, final JsonObject updatedContext, final JsonObject fields) {

    // Unlike the top-level diff, only keys present on both sides with unequal values are kept.
    // Keys that were added or removed are not reported.
    if (newProps != null) {

      // The passover list of the owning entity applies at every nesting level, because the same
      // entity is passed into each recursive call.
      newProps.getMap().keySet().stream().filter(key -> oldProps.containsKey(key) && !newProps.getValue(key).equals(oldProps.getValue(key)) && (PASSOVER_FIELDS_BY_ENTITY.get(entity) == null || !PASSOVER_FIELDS_BY_ENTITY.get(entity).contains(key))).forEach(key -> {

        if (oldProps.getValue(key) instanceof JsonObject && newProps.getValue(key) instanceof JsonObject) {
          // Nested objects are flattened. For old {"a":{"b":1}} and new {"a":{"b":2}}, the context
          // gets b from 1 to 2, with no "a" prefix, so same-named leaves overwrite each other.
          normalize(entity, oldProps.getJsonObject(key), newProps.getJsonObject(key), originalContext, updatedContext, fields);
        } else {
          // The key is the schema title when one exists and the raw key otherwise. The value goes
          // through getUpdatedEntityName so that ids show as names.
          originalContext.put((fields != null && fields.getString(key) != null) ? fields.getString(key) : key, getUpdatedEntityName(oldProps.getValue(key, StringUtils.EMPTY), key));
          updatedContext.put((fields != null && fields.getString(key) != null) ? fields.getString(key) : key, getUpdatedEntityName(newProps.getValue(key), key));
        }
      });
    }
  }
}
