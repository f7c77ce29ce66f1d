/*
 * Registers local event-bus consumers for UI action addresses and serves each one by reading
 * config and cache stores, forwarding to other bus addresses, running blocking checks on worker
 * threads, or opening outbound connections for mail, LDAP, proxy, SMS, TCP and HTTP tests. Most
 * handlers treat the request JsonObject as the working record: they stamp status, error.code and
 * message onto it and send it back to the browser session. They do that either through notify,
 * which also posts a progress update and completes the tracked event, or straight through
 * EventBusConstants.publish keyed by session-id. Test-style handlers first announce an event on
 * event.add under a fresh event id, and often settle a Promise whose completion drives the final
 * notify. Asynchronous replies are handled in small on…Reply and publish… methods that receive the
 * request object and the AsyncResult. The only mutable instance state is the id of the pending
 * log-level reset timer.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.api.CredentialProfile;
import com.ixnemex.api.LogParser;
import com.ixnemex.api.StorageProfile;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.integration.IntegrationConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.log.LogEngineConstants;
import com.ixnemex.log.LogPatternDetector;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.report.ReportConstants;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.ActiveUserCacheStore;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ArtifactConfigStore;
import com.ixnemex.store.AuthTokenConfigStore;
import com.ixnemex.store.ConfigTemplateConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.DependencyMapperConfigStore;
import com.ixnemex.store.EventPolicyConfigStore;
import com.ixnemex.store.IntegrationCacheStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.store.IntegrationProfileConfigStore;
import com.ixnemex.store.MACScannerConfigStore;
import com.ixnemex.store.MailServerConfigStore;
import com.ixnemex.store.MetricCacheStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.ReportCacheStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.store.SNMPTrapProfileConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.TagRuleConfigStore;
import com.ixnemex.store.TrapCacheStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LDAPUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PingUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.TwoFactorAuthenticationUtil;
import com.ixnemex.util.WebClientUtil;
import com.ixnemex.util.WorkerUtil;
import com.opencsv.CSVWriterBuilder;
import com.unboundid.ldap.sdk.LDAPConnection;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.NetClientOptions;
import io.vertx.core.net.NetSocket;
import io.vertx.core.net.ProxyOptions;
import io.vertx.ext.mail.LoginOption;
import io.vertx.ext.mail.MailClient;
import io.vertx.ext.mail.MailConfig;
import io.vertx.ext.mail.MailMessage;
import io.vertx.ext.mail.StartTLSOptions;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;
import io.vertx.ext.web.handler.sockjs.impl.StringEscapeUtils;
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

/**
 * Handles UI action events received on the event bus, such as policy
 * suppression and clearing, metric poll timestamps, severity queries, report and
 * visualization rendering, CSV export, polling, rediscovery, scheduler triggers
 * and runbook or service forwarding.
 */
// Verticle that runs UI action tests (two-factor authentication, proxy server, SMS gateway,
// log forwarder profile) and reports each outcome through notify.
public class UIActionEventHandler extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(UIActionEventHandler.class, "event-bus", "UI Action Event Handler");

    /**
     * Send timeout of 300000 ms, five minutes, for request calls whose remote work can run long
     * (plugin tests, runbooks, dependency queries, tag rules, integrations). Requests made without
     * these options use the Vert.x default of 30 seconds. When no reply arrives within the
     * timeout, the AsyncResult fails with a timeout.
     */
    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(300000L);

    /**
     * Id of the timer that restores the INFO log level after a temporary change. It starts at 0
     * and is replaced on every local change, so only the newest timer survives. Only
     * handleLoggerLevelChange reads or writes it.
     */
    private long timer = 0;

  /**
   * Binds each UI action address to one handler with localConsumer, so only senders in this Vert.x
   * instance reach them. The start promise completes right after the registration calls. Some
   * consumers get LOGGER::error as their stream exception handler and some get none, and many
   * handlers catch their own exceptions and turn them into fail replies.
   */
  @Override
  public void start(Promise<Void> startPromise) throws Exception {
    vertx.eventBus().localConsumer("ui.action.ldap.server.test", message -> handleLdapServerTest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.mail.server.test", message -> handleMailServerTest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().<JsonObject>localConsumer("ui.action.log.forwarder.profile.test", message -> handleLogForwarderProfileTest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().<JsonObject>localConsumer("ui.action.sms.gateway.test", message -> handleSmsGatewayTest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().<JsonObject>localConsumer("ui.action.proxy.server.test", message -> handleProxyServerTest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().<JsonObject>localConsumer("ui.action.two.factor.authentication.test", message -> handleTwoFactorAuthenticationTest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.credential.profile.test", message -> runCredentialProfileTest(message));
    vertx.eventBus().localConsumer("ui.action.oid.group.test", message -> runOidGroupTest(message));
    vertx.eventBus().localConsumer("ui.action.task.stream.start", message -> forwardTrackerStreamStart(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.task.stream.stop", message -> forwardTrackerStreamStop(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.task.stream.context", message -> forwardTrackerStreamContext(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.topology.hierarchy.fetch", message -> handleTopologyHierarchyFetch(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.topology.parent.fetch", message -> handleTopologyParentFetch(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.metric.plugin.test", message -> handleMetricPluginTest(message));
    vertx.eventBus().localConsumer("ui.action.runbook.plugin.test", message -> handleRunbookPluginTest(message));
    vertx.eventBus().localConsumer("ui.action.topology.plugin.test", message -> handleTopologyPluginTest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.runbook.plugin.run", message -> handleRunbookRequest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.compliance.policy.run", message -> forwardComplianceManager(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.streaming.start", message -> forwardStreamingStart(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.streaming.stop", message -> forwardStreamingStop(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.scheduler.run", message -> handleSchedulerTrigger(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.rediscover", message -> handleRediscoverRequest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.rediscover.stop", message -> forwardRediscoverStop(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.topology.stop", message -> forwardTopologyStop(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.poll", message -> handlePollRequest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.discovery.result.export", message -> handleDiscoveryExportRequest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.visualization.render", message -> handleVisualizationRender(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.instance.severity.query", message -> handleInstanceSeverityQuery(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.visualization.abort", message -> handleVisualizationQueryAbort(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.metric.poll.timestamp.fetch", message -> handleMetricPollTimestampFetch(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.policy.clear", message -> handlePolicyClear(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.policy.suppress", message -> handlePolicySuppressRequest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.policy.acknowledge", message -> handlePolicyAcknowledge(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.policy.comment.update", message -> handlePolicyCommentUpdate(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.trap.acknowledge", message -> handleTrapAcknowledge(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.log.parser.sample.file.read", message -> handleLogParserSampleFileRead(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.log.parser.sample.log.parse", message -> handleLogParserSampleLogParse(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.log.parser.sample.file.upload", message -> handleLogParserSampleFileUpload(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.log.parser.pattern.detect", message -> handleLogParserPatternDetect(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.log.parser.pattern.parse", message -> handleLogParserPatternParse(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.snmp.oid.search", message -> handleSnmpOidSearch(message));
    vertx.eventBus().localConsumer("ui.action.report.export", message -> handleReportExport(message));
    vertx.eventBus().localConsumer("ui.action.session.active", message -> forwardSessionActive(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.session.inactive", message -> forwardSessionInactive(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.logon.session.populate", message -> handleLogonSessionPopulate(message));
    vertx.eventBus().localConsumer("ui.action.user.session.update", message -> handleUserSessionUpdate(message));
    vertx.eventBus().localConsumer("ui.action.logger.level.change", message -> handleLoggerLevelChange(message));
    vertx.eventBus().localConsumer("ui.action.logger.level.get", message -> handleLoggerLevelGet(message));
    vertx.eventBus().localConsumer("ui.action.user.navigate", message -> handleUserNavigate(message));
    vertx.eventBus().localConsumer("ui.action.share", message -> handleShare(message));
    vertx.eventBus().localConsumer("ui.action.storage.profile.test", message -> handleStorageProfileTest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.config.template.export", message -> handleConfigTemplateExport(message));
    vertx.eventBus().localConsumer("ui.action.artifact.compatibility.check", message -> handleArtifactCompatibilityCheck(message));
    vertx.eventBus().localConsumer("ui.action.integration.test", message -> handleIntegrationTest(message));
    vertx.eventBus().localConsumer("ui.action.integration.sync", message -> handleIntegrationSync(message));
    vertx.eventBus().localConsumer("ui.integration.profile.test", message -> handleIntegrationProfileTest(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.integration.response.get", message -> handleIntegrationResponseGet(message));
    vertx.eventBus().localConsumer("ui.action.declare.incident", message -> forwardDeclareIncident(message));
    vertx.eventBus().localConsumer("ui.action.object.polling.error.query", message -> handleObjectPollingErrorQuery(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.archive.enable.get", message -> handleArchiveEnableGet(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.diagnostic.run", message -> handleDiagnosticRun(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.ssh.client.manager", message -> forwardSshClientManager(message));
    vertx.eventBus().localConsumer("ui.notification.active.notification.clear", message -> handleActiveNotificationClear(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.tag.rule.test", message -> handleTagRuleTest(message));
    vertx.eventBus().localConsumer("ui.action.tag.rule.run", message -> handleTagRuleRun(message));
    startPromise.complete();
  }

  /**
   * Reads the VERSION entry of an uploaded patch archive in the uploads directory and returns its
   * first line, trimmed. It returns null when the entry is missing, when the entry reports 1 GiB
   * or more, when the line is empty, or on any exception, which is logged. For example, a first
   * line of "  x.y  " yields "x.y". The ZipFile is closed by try-with-resources. The result feeds
   * the compatible and upgradable checks in handleArtifactCompatibilityCheck.
   */
  private String getVersion(String fileName) {
    String version = null;

    try (ZipFile zipFile = new ZipFile(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName)) {

      final ZipEntry zipEntry = zipFile.getEntry("VERSION");

      // The limit is 1024 * 1024 * 1024 = 1073741824 bytes. getSize returns -1 when the archive
      // records no size, and -1 passes this test.
      if (zipEntry != null && zipEntry.getSize() < (1024L * 1024 * 1024)) {

        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry)));

        final String line = bufferedReader.readLine();

        if (CommonUtil.isNotNullOrEmpty(line)) {
          // readLine has already dropped the line terminator. The trim and the split on
          // GlobalConstants.NEW_LINE keep only the text before any remaining separator, trimmed
          // again.
          version = line.trim().split(GlobalConstants.NEW_LINE)[0].trim();
        }

        bufferedReader.close();
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
    }

    return version;
  }

  /**
   * Fills a plugin-test event with the monitor's stored metric settings and a credential profile,
   * so the router receives one flat object. The metric row is looked up by the monitor id in the
   * event's id and a plugin name, and its metric.context is flattened into it first. Merging
   * overwrites, so stored metric keys replace request keys, and credentials merged afterwards
   * replace both on shared names. Callers are handleTopologyPluginTest and handleMetricPluginTest.
   */
  private void enrich(JsonObject event, String field, String credentialProfileField, String metricType) {

    JsonObject credentials = event.containsKey(credentialProfileField) ? CredentialProfileConfigStore.getStore().getItem(event.getLong(credentialProfileField)) : null;

    JsonObject context = new JsonObject();

    // PING monitors in the OTHER category take the AVAILABILITY plugin row. Every other monitor
    // maps a type to its plugin, preferring the explicit metricType, then event[field], then
    // object.type. For example, with metricType null and no field key, the lookup uses
    // object.type.
    if (NMSConstants.Type.PING.getName().equalsIgnoreCase(event.getString("metric.plugin.type")) && NMSConstants.Category.OTHER.getName().equalsIgnoreCase(event.getString("object.category"))) {
      context = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(event.getLong("id"), NMSConstants.MetricPlugin.AVAILABILITY.getName()));
    } else {
      context = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(event.getLong("id"), NMSConstants.getMetricPlugin(NMSConstants.Type.valueOfName(metricType != null ? metricType : event.getString(field, event.getString("object.type"))))));
    }

    if (context != null) {

      if (context.containsKey("metric.context")) {
        // metric.context holds nested settings. Flattening lifts them to the top level, and
        // removing the nested copy keeps it from being merged into the event a second time.
        context.mergeIn(context.getJsonObject("metric.context"));
      }

      context.remove("metric.context");

      event.mergeIn(context);

      // Reached when the caller's credential field was absent or named no stored profile. The
      // metric row's own metric.credential.profile is then used, and if that is also unknown no
      // credentials are merged.
      if (credentials == null) {
        credentials = CredentialProfileConfigStore.getStore().getItem(context.getLong("metric.credential.profile"));
      }
    }

    if (credentials != null && !credentials.isEmpty()) {

      // The credential.profile.context object is flattened the same way as metric.context, so its
      // fields sit at the top level of the event after the merge.
      credentials.mergeIn(credentials.getJsonObject("credential.profile.context"));

      credentials.remove("credential.profile.context");

      event.mergeIn(credentials);
    }

    // Agent-based monitors get metric.type from event[field], or from object.type when that key is
    // absent. Events without object.agent keep whatever metric.type the merges left.
    if (event.containsKey("object.agent")) {
      event.put("metric.type", (event.containsKey(field) ? event.getString(field) : event.getString("object.type")));
    }
  }

  /**
   * Final reply path for tracked UI actions. Any status other than succeed gets a one-entry errors
   * array with message and error.code, plus the raw error when the event has one; this replaces
   * any errors key already present. The whole event is then sent as the progress context for
   * event.id, the event is completed, and it is published to the session under accessMethod. The
   * event must carry status, because the first check calls equalsIgnoreCase on it.
   */
  private void notify(JsonObject event, String accessMethod) {

    if (!event.getString("status").equalsIgnoreCase("succeed")) {
      event.put("errors", event.containsKey("error") ? new JsonArray(new ArrayList<>(1))
        .add(new JsonObject().put("error", event.getValue("error"))
          .put("message", event.getString("message")).put("error.code", event.getString("error.code"))) : new JsonArray(new ArrayList<>(1))
        .add(new JsonObject().put("message", event.getString("message")).put("error.code", event.getString("error.code"))));
    }

    vertx.eventBus().send("event.progress.update", new JsonObject().put("event.id", event.getLong("event.id")).put("event.context", event));

    EventBusConstants.complete(event);

    EventBusConstants.publish(event.getString("session-id"), accessMethod, event);
  }

  /**
   * A MailClient is created per test on the Bootstrap Vert.x instance. onTestMailSent closes it
   * and completes the promise, so the promise stays pending until the SMTP exchange finishes or
   * fails.
   */
  private void sendEmail(JsonObject event, MailConfig mailConfig, MailMessage mailMessage, Promise<JsonObject> promise) {

    MailClient mailClient = MailClient.create(Bootstrap.vertx(), mailConfig);

    mailClient.sendMail(mailMessage, result -> onTestMailSent(mailClient, promise, event, result));
  }

    /**
     * Splits share recipients into email addresses and channel targets. Each entry's type is
     * compared case-insensitively with the EMAIl, CHANNEL and USER recipient types; a missing type
     * reads as "" and unknown types are ignored. A channel entry is grouped under its
     * integration's integration.type, with the entry id as target, and is dropped when the
     * integration id is unknown. A user entry adds that user's non-empty user.email. Both
     * collections are sets, so an address listed directly and through a user appears once.
     */
    private static void setRecipients(final JsonArray array, final Set<String> emailAddress, final Map<String, Set<String>> channelIds) {
        for (int i = 0; i < array.size(); i++) {
            final var recipient = array.getJsonObject(i);

            if (recipient.getString("type", "").equalsIgnoreCase(PolicyEngineConstants.RecipientType.EMAIl.getName())) {
                emailAddress.add(recipient.getString("recipient"));
            } else if (recipient.getString("type", "").equalsIgnoreCase(PolicyEngineConstants.RecipientType.CHANNEL.getName())) {
                // The integration key must be present on a channel entry, because longValue is
                // called on it.
                final var integration = IntegrationConfigStore.getStore().getItem(recipient.getLong("integration").longValue());

                if (integration != null) {
                    channelIds.computeIfAbsent(integration.getString("integration.type"), key -> new HashSet<>()).add(recipient.getString("id"));
                }
            } else if (recipient.getString("type", "").equalsIgnoreCase(PolicyEngineConstants.RecipientType.USER.getName())) {
                final var user = UserConfigStore.getStore().getItemByValue("user.name", CommonUtil.getString(recipient.getString("recipient")));

                if (user != null && !user.isEmpty()) {
                    if (user.containsKey("user.email") && !user.getString("user.email").isEmpty())
                        emailAddress.add(user.getString("user.email"));
                }

            }

        }
    }


    /**
     * Builds the placeholder map for share templates from a copy of the request, with message
     * defaulting to "" and user.name copied over. When policy.type is set, the method merges in
     * policy fields from the metric or event policy store, joins runbook names for the current
     * severity into policy.action, flattens policy.context, and normalizes Timestamp and severity.
     * mergeIn overwrites, so the policy record and then the object record replace request keys of
     * the same name.
     */
    private static JsonObject enrich(final JsonObject event) {
        final JsonObject context = new JsonObject();
        context.mergeIn(event).put("message", event.getString("message", "")).put("user.name", event.getString("user.name"));

        if (event.containsKey("policy.type") && !event.getString("policy.type").isEmpty()) {
            // event policies (trap, log, flow) only when the policy exists in the event policy store; otherwise fall back to metric policies
            if (!PolicyEngineConstants.PolicyType.TRAP.getName().equalsIgnoreCase(event.getString("policy.type")) && !PolicyEngineConstants.PolicyType.LOG.getName().equalsIgnoreCase(event.getString("policy.type")) && !PolicyEngineConstants.PolicyType.FLOW.getName().equalsIgnoreCase(event.getString("policy.type"))
                    || !EventPolicyConfigStore.getStore().existItem(event.getLong("policy.id"))) {
                if (MetricPolicyConfigStore.getStore().existItem(event.getLong("policy.id"))) {
                    final JsonObject policy = MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id").longValue());
                    context.mergeIn(policy);

                    if (ObjectConfigStore.getStore().existItem(event.getLong(APIConstants.Entity.OBJECT.getName().toLowerCase()))) {
                        final JsonObject object = ObjectConfigStore.getStore().getItem(event.getLong(APIConstants.Entity.OBJECT.getName().toLowerCase()).longValue());
                        context.mergeIn(object);
                    }

                    // active.since is the current time minus duration seconds; a duration of 300
                    // places it 300000 ms earlier. duration must be present, because longValue is
                    // called on it.
                    context.put("active.since", DateTimeUtil.timestamp(DateTimeUtil.currentMilliSeconds() - ((event.getLong("duration").longValue() * 1000L))));

                    // Example: metric "cpu", severity "CRITICAL", value "95", host "h1" and ip
                    // "ip1" give "cpu has entered into critical state with value 95 on h1(ip1)".
                    // Missing parts become empty strings.
                    context.put("policy.message", String.format("%s has entered into %s state with value %s on %s(%s)", context.getString("metric", ""), context.getString("severity", "").toLowerCase(), context.getString("value", ""), context.getString("object.host", ""), context.getString("object.ip", "")));
                }
            } else {
                final JsonObject policy = EventPolicyConfigStore.getStore().getItem(event.getLong("policy.id").longValue());
                context.mergeIn(policy);

                // For event policies the start time is not computed from a duration. It is
                // formatted from the request's last.seen epoch value.
                context.put("active.since", DateTimeUtil.getTimeStampFromEpochTimestamp(event.getLong("last.seen"), true));
            }

            // policy.actions maps action types to objects keyed by severity. Only the RUNBOOK
            // entry for this context's severity is read, and each listed runbook id that still
            // exists contributes its runbook.plugin.name.
            final var actions = context.getJsonObject("policy.actions", new JsonObject());

            // A HashSet removes duplicates, so two entries naming the same runbook produce one
            // name. The order of names in the joined string is not fixed.
            final var commands = new HashSet<String>();


            if (!actions.isEmpty()) {
                if (actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()) != null && !actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).isEmpty()) {
                    if (actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).containsKey(context.getString("severity", "")) && !actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).getJsonArray(context.getString("severity", "")).isEmpty()) {
                        final var runbooks = actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).getJsonArray(context.getString("severity", ""));

                        for (var index = 0; index < runbooks.size(); index++) {
                            if (RunbookPluginConfigStore.getStore().existItem(runbooks.getJsonObject(index).getLong("id"))) {
                                commands.add(RunbookPluginConfigStore.getStore().getItem(runbooks.getJsonObject(index).getLong("id").longValue()).getString("runbook.plugin.name"));
                            }
                        }
                    }

                }
            }


            // An empty set stores "" instead of leaving the key out, so a ${policy.action}
            // placeholder is always replaced by the substitutor.
            context.put("policy.action", commands.isEmpty() ? "" : String.join(",", commands));

            if (context.containsKey("policy.context") && context.getJsonObject("policy.context") != null) {
                context.mergeIn(context.getJsonObject("policy.context"));
                context.remove("policy.context");
            }

            // event.field mirrors metric, and Timestamp is reformatted from the request's epoch
            // value. severity must be present at this point, because toLowerCase is called on it.
            context.put("event.field", context.getString("metric"));
            context.put("Timestamp", DateTimeUtil.getTimeStampFromEpochTimestamp(event.getLong("Timestamp"), false));
            context.put("severity", context.getString("severity").toLowerCase());
        }

        // Double quotes in search.query become single quotes; for example level="error" becomes
        // level='error'. This runs with or without a policy.
        if (context.containsKey("search.query"))
            context.put("search.query", context.getString("search.query").replace("\"", "'"));

        return context;
    }

    /**
     * Fills the test message and transport flags. From starts as mail.server.username, is replaced
     * by a non-empty mail.server.sender, and falls back to a fixed address when still null or
     * empty. Protocol "SSL" in any case turns on implicit SSL, "TLS" requires STARTTLS, and any
     * other value keeps MailConfig defaults. The recipient is target when non-empty, else a fixed
     * test address. Both the plain path and the OAuth path call this after their authentication
     * settings are on configs.
     */
    private void buildMessage(final JsonObject event, final MailConfig configs, final MailMessage mailMessage) {

        mailMessage.setFrom(event.getString("mail.server.username"));

        if (CommonUtil.isNotNullOrEmpty(event.getString("mail.server.protocol"))) {

            if (event.getString("mail.server.protocol").equalsIgnoreCase("SSL")) {
                configs.setSsl(true);
            }
            if (event.getString("mail.server.protocol").equalsIgnoreCase("TLS")) {
                configs.setStarttls(StartTLSOptions.REQUIRED);
            }
        }

        if (CommonUtil.isNotNullOrEmpty(event.getString("mail.server.sender"))) {

            mailMessage.setFrom(event.getString("mail.server.sender"));
        }
        mailMessage.setSubject("ExampleApp : Email Server Configuration Test");

        mailMessage.setText("This a test mail from ExampleApp.");

        if (mailMessage.getFrom() == null || mailMessage.getFrom().isEmpty()) {

            mailMessage.setFrom("api@exampleapp.example");
        }
        if (CommonUtil.isNotNullOrEmpty(event.getString("target"))) {
            mailMessage.setTo(event.getString("target"));
        } else {

            mailMessage.setTo("mailtest@exampleapp.example");
        }

    }

    @Override
    public void stop(final Promise<Void> promise) {

        LOGGER.info("UIActionEventHandler undeploy ... ");

        promise.complete();
    }

    /**
     * Closes the per-test client before looking at the result. Success becomes status succeed with
     * MD000; failure becomes MD024 with the SMTP cause message and its formatted stack trace. Both
     * branches complete the promise rather than fail it, so the caller's completion handler
     * receives an event object.
     */
    private static void onTestMailSent(MailClient mailClient, Promise promise, JsonObject event, AsyncResult result) {
        try {
            mailClient.close();
            if (result.succeeded()) {
                promise.complete(event.put("status", "succeed").put("error.code", "MD000").put("message", "Email server connection test successful"));
            } else {
                promise.complete(event.put("status", "fail").put("error.code", "MD024").put("message", String.format("Email server test failed. Possible reason: %s", result.cause().getMessage())).put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
            }
        } catch (Exception exception) {
            LOGGER.warn(String.format("Mail Send Event Failed Reason : %s", CommonUtil.formatStackTrace(exception.getStackTrace())));
            promise.complete(event.put("status", "fail").put("error.code", "MD024").put("message", String.format("Email server test failed. Possible reason: %s", result.cause().getMessage())).put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
        }
    }

    /**
     * Applies a stored tag rule. The rule stored under id is merged into the request, overwriting
     * request keys, and tag.rule.test is set to false. The combined object goes to tag.rule.run
     * with the five-minute timeout.
     */
    private void handleTagRuleRun(Message handler) {
        final JsonObject event = (JsonObject) handler.body();
        event.mergeIn(TagRuleConfigStore.getStore().getItem(event.getLong("id")));
        vertx.eventBus().request("tag.rule.run", event.put("tag.rule.test", false), DELIVERY_OPTIONS, reply -> onTagRuleRunReply(event, reply));
    }

    /**
     * The reply body is merged onto the request, and its status picks the applied or failed
     * message. A failed or timed-out request becomes MD031 with the cause stack. notify sits after
     * the try block, so the UI is answered even when handling the reply throws.
     */
    private void onTagRuleRunReply(JsonObject event, AsyncResult reply) {
        try {
            if (reply.succeeded()) {
                event.mergeIn((JsonObject) ((Message) reply.result()).body());
                if (event.containsKey("status") && event.getString("status").equalsIgnoreCase("succeed")) {
                    event.put("message", "Tags have been applied Successfully!");
                } else {
                    event.put("message", "Failed to Apply Tags!");
                }
            } else {
                event.put("status", "fail").put("error.code", "MD031").put("message", "Failed to Apply Tags!").put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace()));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        notify(event, "ui.action.tag.rule.run");
    }

    /**
     * Evaluates a rule carried in the request without loading anything from the store.
     * tag.rule.test is true, and the same tag.rule.run consumer's reply status is reported as
     * satisfied or not satisfied.
     */
    private void handleTagRuleTest(Message handler) {
        final JsonObject event = (JsonObject) handler.body();
        vertx.eventBus().request("tag.rule.run", event.put("tag.rule.test", true), DELIVERY_OPTIONS, reply -> onTagRuleTestReply(event, reply));
    }

    /**
     * Same shape as onTagRuleRunReply, except that a transport failure reports the raw cause
     * message instead of a fixed text.
     */
    private void onTagRuleTestReply(JsonObject event, AsyncResult reply) {
        try {
            if (reply.succeeded()) {
                event.mergeIn((JsonObject) ((Message) reply.result()).body());
                if (event.containsKey("status") && event.getString("status").equalsIgnoreCase("succeed")) {
                    event.put("message", "Rule Condition satisfied");
                } else {
                    event.put("message", "Rule Condition not satisfied");
                }
            } else {
                event.put("status", "fail").put("error.code", "MD031").put("message", reply.cause().getMessage()).put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace()));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        notify(event, "ui.action.tag.rule.test");
    }

    /**
     * Logs the request, then asks active.notification.clear with the default bus timeout. Only the
     * reply handler answers the UI.
     */
    private void handleActiveNotificationClear(Message message) {
        LOGGER.info(String.format("clear alert notification : %s ", ((JsonObject) message.body()).encode()));
        vertx.eventBus().request("active.notification.clear", message.body(), reply -> onActiveNotificationClearReply(message, reply));
    }

    /**
     * On success the session receives a count of 0 on the notification query address. A failed or
     * timed-out request publishes nothing.
     */
    private static void onActiveNotificationClearReply(Message message, AsyncResult reply) {
        if (reply.succeeded()) {
            EventBusConstants.publish(((JsonObject) message.body()).getString("session-id"), "ui.notification.active.notification.query", new JsonObject().put("count", 0));
        }
    }

    /**
     * send delivers to a single consumer and no reply is requested, so nothing from the downstream
     * handler returns through this class.
     */
    private void forwardSshClientManager(Message message) {
        vertx.eventBus().send("ssh.client.manager", message.body());
    }

    /**
     * Routes a diagnostics request to one of three targets. It runs locally only when the uuid
     * equals this node's registration id and the type is "app"; an "app" type with another uuid
     * falls through to the generic publication branch. "datastore" targets get two writes carrying
     * the PROFILER operation, and every other type is published as a diagnostic event addressed by
     * uuid and type. remote.event.processor.type must be present, because equalsIgnoreCase is
     * called on it.
     */
    private void handleDiagnosticRun(Message message) {
        final JsonObject event = (JsonObject) message.body();
        LOGGER.info(String.format("Diagnostics data collection for processor type: %s processor uuid: %s ", event.getString("remote.event.processor.type"), event.getString("remote.event.processor.uuid")));
        if (Bootstrap.getRegistrationId().equalsIgnoreCase(event.getString("remote.event.processor.uuid")) && event.getString("remote.event.processor.type").equalsIgnoreCase("app")) {
            vertx.eventBus().send("diagnostic", event);
        } else if (event.getString("remote.event.processor.type").equalsIgnoreCase("datastore")) {
            // event.context holds only the operation code byte, with no payload after it. The two
            // writes differ in their event.topic.
            Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject().put("copy.required", false).put("event.topic", "datastore.connection.alive ").put("remote.event.processor ", "datastore.operation ").put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.PROFILER.getName().byteValue()).getBytes()));
            Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject().put("copy.required", false).put("event.topic", "datastore.broker.operation ").put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.PROFILER.getName().byteValue()).getBytes()));
        } else {
            Bootstrap.vertx().eventBus().send("publication", new JsonObject().put("event.type", "diagnostic").put("event.topic", "remote.event.processor ").put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("remote.event.processor.type", event.getString("remote.event.processor.type")));
        }
    }

    /**
     * Replies at once with the archive flag from configuration. No event is tracked.
     */
    private static void handleArchiveEnableGet(Message message) {
        final JsonObject event = (JsonObject) message.body();
        EventBusConstants.publish(event.getString("session-id"), "ui.action.archive.enable.get", event.put("archive.enabled", MotadataConfigUtil.archivedObjectEnabled()));
    }

    /**
     * Asks NMSConstants for faulty objects, passing false. The UI gets a reply through notify only
     * when that future succeeds; a failed lookup sends nothing.
     */
    private void handleObjectPollingErrorQuery(Message message) {
        NMSConstants.getFaultyObjects(false).onComplete(reply -> onFaultyObjectsReply(message, reply));
    }

    private void onFaultyObjectsReply(Message message, AsyncResult reply) {
        if (reply.succeeded()) {
            // The list goes under result, and status is set to succeed before notify, which
            // requires a status.
            notify(((JsonObject) message.body()).mergeIn(new JsonObject().put("result", reply.result()).put("status", "succeed")), "ui.action.object.polling.error.query");
        }
    }

    private void forwardDeclareIncident(Message message) {
        vertx.eventBus().send("integration", message.body());
    }

    /**
     * Finds which integration issued an acknowledgement id, then asks that integration's
     * response.get address. The lookup uses the full ack.id, but the forwarded ack.id is the
     * segment after the first '#': "t#42" becomes "42", and "t#42#x" also becomes "42". An id
     * without '#' throws ArrayIndexOutOfBoundsException, which is logged with no reply. An id with
     * no known integration also gets no reply.
     */
    private void handleIntegrationResponseGet(Message handler) {
        try {
            final JsonObject event = (JsonObject) handler.body();
            final String integrationType = IntegrationCacheStore.getStore().getIntegration(event.getValue("ack.id"));
            if (CommonUtil.isNotNullOrEmpty(integrationType)) {
                vertx.eventBus().request(integrationType + ".integration.response.get", event.put("ack.id", event.getString("ack.id").split("#")[1]), DELIVERY_OPTIONS, reply -> onIntegrationResponseReply(event, reply));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * A reply whose status is fail is reported as a generic "Internal error", and any other reply
     * is marked succeed. In both cases the reply's fields overwrite the request's. A transport
     * failure reports the cause message.
     */
    private static void onIntegrationResponseReply(JsonObject event, AsyncResult reply) {
        if (reply.succeeded()) {
            if (((JsonObject) ((Message) reply.result()).body()).containsKey("status") && "fail".equalsIgnoreCase(((JsonObject) ((Message) reply.result()).body()).getString("status"))) {
                EventBusConstants.publish(event.getString("session-id"), "ui.action.integration.response.get", event.mergeIn(((JsonObject) ((Message) reply.result()).body()).put("status", "fail").put("message", "Internal error")));
            } else {
                EventBusConstants.publish(event.getString("session-id"), "ui.action.integration.response.get", event.mergeIn(((JsonObject) ((Message) reply.result()).body()).put("status", "succeed")));
            }
        } else {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.integration.response.get", event.mergeIn(new JsonObject().put("status", "fail").put("message", reply.cause().getMessage())));
        }
    }

    /**
     * Tests an integration profile by sending a real message. The profile comes from the request
     * for type "create", or from the store for an existing id with its stored context flattened;
     * an unknown id fails with MD084. The request's integration.profile.context is then laid over
     * it, so values not yet saved take part in the test. Only one integration id is handled; for
     * any other id the method returns without a reply.
     */
    private void handleIntegrationProfileTest(Message message) {
        LOGGER.info(String.format("integration profile test : %s ", ((JsonObject) message.body()).encode()));
        final JsonObject event = (JsonObject) message.body();
        final long eventId = CommonUtil.newEventId();
        event.put("event.id", eventId);
        try {
            vertx.eventBus().send("event.add", new JsonObject().put("event.context", event).put("event.type", "ui.integration.profile.test").put("event.state", "queued").put("user.name", event.getString("user.name")).put("event.id", eventId));
            event.put("event.type", "ui.integration.profile.test");
            final JsonObject entity = new JsonObject();
            boolean valid = true;
            if (event.getString("type").equalsIgnoreCase("create")) {
                entity.mergeIn(event.getJsonObject("integration.profile.context")).put("integration.profile.name", event.getString("integration.profile.name")).put("integration", event.getString("integration"));
            } else if (IntegrationProfileConfigStore.getStore().existItem(event.getLong("id"))) {
                final JsonObject item = IntegrationProfileConfigStore.getStore().getItem(event.getLong("id"));
                if (item != null && !item.isEmpty()) {
                    item.mergeIn(item.getJsonObject("integration.profile.context"));
                    entity.mergeIn(item);
                }
            } else {
                valid = false;
                event.put("error.code", "MD084").put("status", "fail").put("message", ErrorMessageConstants.INTEGRATION_PROFILE_TEST_FAILED_NOT_FOUND);
                notify(event, "ui.integration.profile.test");
            }
            if (valid) {
                if (event.containsKey("integration.profile.context")) {
                    entity.mergeIn(event.getJsonObject("integration.profile.context"));
                    entity.remove("integration.profile.context");
                }

                event.remove("integration.profile.context");

                final IntegrationConstants.IntegrationId integrationId = IntegrationConstants.IntegrationId.valueOfName(event.getLong("integration"));

                if (IntegrationConstants.IntegrationId.MICROSOFT_TEAMS == integrationId) {
                    // The integration's own settings are merged after the profile, so they replace
                    // profile keys of the same name. integration.context is flattened after that
                    // merge.
                    final JsonObject integration = IntegrationConfigStore.getStore().getItem(integrationId.getName());
                    entity.mergeIn(integration);
                    if (entity.containsKey("integration.context")) {
                        entity.mergeIn(entity.getJsonObject("integration.context"));
                        entity.remove("integration.context");
                    }
                    if (entity.containsKey("integration.credential.profile") && !entity.getString("integration.credential.profile").trim().isEmpty() && CredentialProfileConfigStore.getStore().existItem(entity.getLong("integration.credential.profile"))) {
                        final JsonObject item = CredentialProfileConfigStore.getStore().getItem(entity.getLong("integration.credential.profile"));
                        entity.mergeIn(item);
                        // The message path is appended directly to target, so target must end with
                        // a separator. Example: target "T/", team "t1" and channel "c1" give
                        // "T/teams/t1/channels/c1/messages".
                        final String url = entity.getString("target", "") + String.format("teams/%s/channels/%s/messages", entity.getString("team", ""), entity.getString("channel", ""));
                        final Promise<JsonObject> future = Promise.promise();
                        // A token is requested with the credential profile item and a 15 second
                        // timeout. onIntegrationTokenReply posts the message and completes the
                        // promise, and that completion sends the notify.
                        Bootstrap.vertx().eventBus().request("oauth.token.generate", item, new DeliveryOptions().setSendTimeout(15000), reply -> onIntegrationTokenReply(url, entity, future, event, reply));
                        future.future().onComplete(reply -> notifyIntegrationProfileTestResult(reply));
                    } else {
                        event.put("error.code", "MD084").put("status", "fail").put("message", ErrorMessageConstants.INTEGRATION_PROFILE_TEST_FAILED_INTEGRATION_NOT_CONFIGURED);
                        notify(event, "ui.integration.profile.test");
                    }
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            event.put("status", "fail").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031").put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));
            notify(event, "ui.integration.profile.test");
        }
    }

    private void notifyIntegrationProfileTestResult(AsyncResult reply) {
        notify((JsonObject) reply.result(), "ui.integration.profile.test");
    }

    /**
     * With a token, posts a fixed JSON message body using bearer authentication. The HTTP timeout
     * is the entity's timeout in seconds, default 60, so 60 becomes 60000 ms. A failed token
     * request completes the promise with status fail and the cause text instead of failing it, so
     * the notify still runs.
     */
    private static void onIntegrationTokenReply(String url, JsonObject entity, Promise future, JsonObject event, AsyncResult reply) {
        if (reply.succeeded()) {
            WebClientUtil.getWebClient().postAbs(url).timeout(TimeUnit.SECONDS.toMillis(entity.getLong("timeout", 60L))).bearerTokenAuthentication((String) ((Message) reply.result()).body()).sendJson(new JsonObject("{\"subject\": null,\"body\": {\"contentType\": \"html\",\"content\": \"<p>This a test message from ExampleApp.<p>\"}}"), response -> onTeamsMessageResponse(future, event, response));
        } else {
            LOGGER.error(reply.cause());
            future.complete(event.put("status", "fail").put("message", String.format("Integration profile test failed, reason: %s", reply.cause())));
        }
    }

    /**
     * Only HTTP 200 or 201 counts as success. For example, 403 reports "Integration profile test
     * failed, reason: Invalid status code 403". A transport error reports its cause.
     */
    private static void onTeamsMessageResponse(Promise future, JsonObject event, AsyncResult response) {
        if (response.succeeded()) {
            HttpResponse<Buffer> result = (HttpResponse) response.result();
            if (result.statusCode() == 200 || result.statusCode() == 201) {
                future.complete(event.put("status", "succeed").put("message", "Integration Profile tested successfully"));
            } else {
                future.complete(event.put("status", "fail").put("message", String.format("Integration profile test failed, reason: %s", String.format("Invalid status code %s", result.statusCode()))));
            }
        } else {
            LOGGER.warn(String.format("Integration profile test failed, reason: %s", response.cause()));
            future.complete(event.put("status", "fail").put("message", String.format("Integration profile test failed, reason: %s", response.cause())));
        }
    }

    /**
     * Starts a tracked sync: registers a queued event, then requests
     * "<integration.type>.integration.sync" with the five-minute timeout. A missing
     * integration.type gives the address ".integration.sync". Any failed request, including one to
     * an address without a consumer, is reported with MD084.
     */
    private void handleIntegrationSync(Message message) {
        try {
            final JsonObject event = (JsonObject) message.body();
            final long eventId = CommonUtil.newEventId();
            event.put("event.id", eventId);
            vertx.eventBus().send("event.add", new JsonObject().put("event.context", event).put("event.type", "ui.action.integration.sync").put("event.state", "queued").put("user.name", event.getString("user.name")).put("event.id", eventId));
            vertx.eventBus().request(event.getString("integration.type", "") + ".integration.sync", event, DELIVERY_OPTIONS, reply -> onIntegrationSyncReply(event, reply));
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    private void onIntegrationSyncReply(JsonObject event, AsyncResult reply) {
        if (reply.succeeded()) {
            // error.code is set to MD000 after the merge, replacing any code the reply carried.
            // Status and message come from the reply.
            notify(event.mergeIn((JsonObject) ((Message) reply.result()).body()).put("error.code", "MD000"), "ui.action.integration.sync");
        } else {
            notify(event.mergeIn(new JsonObject().put("status", "fail").put("error.code", "MD084").put("message", reply.cause().getMessage())), "ui.action.integration.sync");
        }
    }

    /**
     * Untracked: no event id is created, and the outcome is published directly instead of through
     * notify. No progress update or completion is sent.
     */
    private void handleIntegrationTest(Message message) {
        try {
            final JsonObject event = (JsonObject) message.body();
            vertx.eventBus().request(event.getString("integration.type", "") + ".integration.test", event, DELIVERY_OPTIONS, reply -> onIntegrationTestReply(event, reply));
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    private static void onIntegrationTestReply(JsonObject event, AsyncResult reply) {
        if (reply.succeeded()) {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.integration.test", event.mergeIn((JsonObject) ((Message) reply.result()).body()));
        } else {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.integration.test", event.mergeIn(new JsonObject().put("status", "fail").put("message", reply.cause().getMessage())));
        }
    }

    /**
     * Reports, for each installed agent or remote processor, whether the uploaded patch can be
     * applied. The version comes from the archive's VERSION entry, and without one the promise
     * fails. For AGENT the compatibility test depends only on the version, so it gives the same
     * answer for every agent. Each agent with an artifact record gets MD138 when incompatible,
     * MD139 when upgradable, and MD000 otherwise. Other types list processors of that type. Items
     * without an artifact record are returned unchanged.
     */
    private void handleArtifactCompatibilityCheck(Message message) {
        Promise<JsonArray> future = Promise.promise();
        JsonObject event = (JsonObject) message.body();
        try {
            final String version = getVersion(event.getString("patch.artifact.file"));
            if (version != null && !version.isEmpty()) {
                JsonArray types = event.getJsonArray("artifact.type");
                JsonArray upgradableItems = new JsonArray();
                for (int index = 0; index < types.size(); index++) {
                    if (types.getString(index).equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {
                        JsonArray items = AgentConfigStore.getStore().getItems();
                        for (int i = 0; i < items.size(); i++) {
                            JsonObject item = items.getJsonObject(i);
                            JsonObject artifact = ArtifactConfigStore.getStore().getItem(item.getLong("id"));
                            if (artifact != null) {
                                if (MotadataConfigUtil.compatible(GlobalConstants.BootstrapType.AGENT.name().toLowerCase(), version)) {
                                    if (MotadataConfigUtil.upgradable(version, item.getString("agent.version"))) {
                                        artifact.put("error.code", "MD139");
                                    } else {
                                        artifact.put("error.code", "MD000");
                                    }
                                } else {
                                    artifact.put("error.code", "MD138");
                                }
                                item.mergeIn(artifact);
                            }
                        }
                        upgradableItems.addAll(items);
                    } else {
                        JsonArray items = RemoteEventProcessorConfigStore.getStore().getItemsByValue("remote.event.processor.type", types.getString(index));
                        // APP processors skip the compatibility test and are checked only for
                        // upgradability, so an upgradable version gets MD139 for them in every
                        // case.
                        boolean isMaster = types.getString(index).equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name());
                        for (int i = 0; i < items.size(); i++) {
                            JsonObject item = items.getJsonObject(i);
                            JsonObject artifact = ArtifactConfigStore.getStore().getItem(item.getLong("id"));
                            if (artifact != null) {
                                if (!isMaster && !MotadataConfigUtil.compatible(item.getString("remote.event.processor.type"), version)) {
                                    artifact.put("error.code", "MD138");
                                } else if (MotadataConfigUtil.upgradable(version, item.getString("remote.event.processor.version"))) {
                                    artifact.put("error.code", "MD139");
                                } else {
                                    artifact.put("error.code", "MD000");
                                }
                                item.mergeIn(artifact);
                            }
                        }
                        upgradableItems.addAll(items);
                    }
                }
                future.complete(upgradableItems);
            } else {
                future.fail("compatibility check failed, reason: version not found");
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            future.fail(exception);
        }
        // The promise was completed or failed synchronously above. Attaching onComplete to a
        // finished future runs the handler at once, so the publish still happens.
        future.future().onComplete(reply -> publishArtifactCompatibility(event, reply));
    }

    /**
     * Success carries the item array with response-code 200. Failure uses 400 and the cause
     * message, even for unexpected exceptions.
     */
    private static void publishArtifactCompatibility(JsonObject event, AsyncResult result) {
        if (result.succeeded()) {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.artifact.compatibility.check", event.put("status", "succeed").put("response-code", 200).put("result", result.result()));
        } else {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.artifact.compatibility.check", event.put("response-code", 400).put("status", "fail").put("message", String.format("Internal server exception, Possible reason: %s", result.cause().getMessage())));
        }
    }

    /**
     * Writes a stored config template as a JSON file under uploads and announces it on the CSV
     * export ready address. executeBlocking is called with ordered false, so the export may run in
     * parallel with this verticle's other blocking tasks. A request without id gets a 400 fail
     * immediately.
     */
    private void handleConfigTemplateExport(Message message) {
        JsonObject event = (JsonObject) message.body();
        try {
            if (event.containsKey("id")) {
                vertx.executeBlocking(promise -> writeConfigTemplateExport(event, promise), false, result -> publishConfigTemplateExport(result));
            } else {
                EventBusConstants.publish(event.getString("session-id"), "ui.action.config.template.export", event.put("response-code", 400).put("status", "fail").put("error", String.format("Invalid Parameter: %s", "id")).put("message", String.format("Invalid Parameter: %s", "id")));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            EventBusConstants.publish(event.getString("session-id"), "ui.action.config.template.export", event.put("response-code", 500).put("status", "fail").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031").put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
    }

    /**
     * Reads session-id from the completed result, which is the request event itself with file.name
     * added.
     */
    private static void publishConfigTemplateExport(AsyncResult result) {
        EventBusConstants.publish(((JsonObject) result.result()).getString("session-id"), "ui.notification.csv.export.ready", ((JsonObject) result.result()).put("response-code", 200).put("status", "succeed"));
    }

    /**
     * The file name is the template's config.template.name plus ".json"; for example "edge"
     * becomes "edge.json". The content is the template with sensitive fields removed,
     * pretty-printed. writeFileBlocking is called from the worker thread that executeBlocking
     * provides.
     */
    private void writeConfigTemplateExport(JsonObject event, Promise future) {
        var id = CommonUtil.getLong(event.getValue("id"));
        var configTemplate = ConfigTemplateConfigStore.getStore().getItem(id);
        event.put("file.name", configTemplate.getString("config.template.name") + ".json");
        vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + event.getString("file.name"), Buffer.buffer(CommonUtil.removeSensitiveFields(configTemplate, true).encodePrettily()));
        future.complete(event);
    }

    /**
     * Unlike most tests, this sends no event.add. It only stamps a fresh event.id, runs the check
     * on a worker thread, and notifies with whatever event the check completes with.
     */
    private void handleStorageProfileTest(Message message) {
        var eventId = CommonUtil.newEventId();
        JsonObject event = (JsonObject) message.body();
        event.put("event.id", eventId);
        vertx.executeBlocking(promise -> runStorageProfileCheck(eventId, event, promise), result -> notifyStorageProfileTestResult(result));
    }

    private void notifyStorageProfileTestResult(AsyncResult result) {
        notify((JsonObject) result.result(), "ui.action.storage.profile.test");
    }

    /**
     * Turns the storage profile into a one-entity runbook request. storage.profile.context is
     * flattened, the entity is object.target, and the processor is the first APP processor for the
     * current installation mode. The timeout defaults to 60, and a test file name and a source
     * path under uploads are set. FTP, TFTP and SFTP go to the protocol's runbook, LOCAL copies
     * in-process, and any other protocol value fails with MD022.
     */
    private void runStorageProfileCheck(long eventId, JsonObject event, Promise future) {
        EventBusConstants.startEvent(eventId, Thread.currentThread().getName());
        if (event.containsKey("storage.profile.context")) {
            event.mergeIn(event.getJsonObject("storage.profile.context")).remove("storage.profile.context");
        }
        // getJsonObject(0) needs at least one APP processor for the installation mode. With none
        // it throws, and executeBlocking fails the task.
        event.put("runbook.plugin.entities", new JsonArray().add(event.getString("object.target"))).put("object.event.processors", new JsonArray().add(RemoteEventProcessorConfigStore.getStore().flatItemsByValue("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name(), "remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).getJsonObject(0).getLong("id"))).put(".reply", "yes").put("timeout", event.getInteger("timeout", 60)).put("dest.file.name", "storage-test.txt").put("src.file.path", GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + "storage-test.txt");
        StorageProfile.StorageProtocol protocol = StorageProfile.StorageProtocol.valueOfName(event.getString("storage.profile.protocol"));
        // remote protocols are tested through the runbook registered for the protocol
        if (StorageProfile.StorageProtocol.FTP == protocol || StorageProfile.StorageProtocol.TFTP == protocol || StorageProfile.StorageProtocol.SFTP == protocol) {
            var runbookId = Runbook.getStorageProfileRunbookId(protocol);
            // DUMMY_ID means no runbook is registered for the protocol, which is reported as
            // "runbook not found".
            if (runbookId != GlobalConstants.DUMMY_ID) {
                vertx.eventBus().request("runbook", event.put("id", runbookId), DELIVERY_OPTIONS, reply -> onStorageProfileRunbookReply(event, future, reply));
            } else {
                future.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Storage profile test failed, reason : %s", "runbook not found")));
            }
        } else if (StorageProfile.StorageProtocol.LOCAL == protocol) {
            // CommonUtil.copy works on the event itself. Any message key present afterwards is
            // treated as the failure reason and reported with MD083.
            CommonUtil.copy(event);
            if (event.containsKey("message")) {
                future.complete(event.put("status", "fail").put("message", event.getString("message")).put("error.code", "MD083"));
            } else {
                future.complete(event.put("status", "succeed").put("message", "Storage Profile tested successfully"));
            }
        } else {
            future.complete(event.put("status", "fail").put("error.code", "MD022").put("message", "Invalid Storage Protocol"));
        }
    }

    /**
     * Takes the first entry of event.reply.contexts as the outcome: it is merged, errors are
     * extracted, and a status other than succeed becomes a message through extractErrorCode with
     * MD137. A missing or empty list, or a failed request, becomes MD031. The exception path
     * completes the promise itself, so the tryComplete at the end does nothing there; on every
     * other path that tryComplete is what completes it.
     */
    private static void onStorageProfileRunbookReply(JsonObject event, Promise future, AsyncResult reply) {
        try {
            if (reply.succeeded()) {
                event.mergeIn((JsonObject) ((Message) reply.result()).body());
                var replyContexts = event.getJsonArray("event.reply.contexts");
                if (replyContexts != null && !replyContexts.isEmpty()) {
                    event.mergeIn(replyContexts.getJsonObject(0));
                    ErrorMessageConstants.extractError(event);
                    if (event.containsKey("status") && event.getString("status").equalsIgnoreCase("succeed")) {
                        event.put("message", "Storage Profile tested successfully");
                    } else {
                        ErrorMessageConstants.extractErrorCode(event, "Storage profile test failed, reason : %s", "MD137", null, null);
                    }
                } else {
                    event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Storage profile test failed, reason : %s", "reply contexts not found"));
                }
            } else {
                event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Storage profile test failed, reason : %s", reply.cause().getMessage())).put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace()));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            future.complete(event.put("status", "fail").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031").put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
        future.tryComplete(event);
    }

    /**
     * Shares an alert, or a file under uploads, with email and channel recipients. Nothing is sent
     * without a non-empty recipients array, and a non-alert share needs a file name that resolves
     * inside uploads and exists there. Email goes out as one notification publish covering all
     * addresses, and channels get one Notification.send per integration type. Subjects and bodies
     * are rendered by StringSubstitutor, which fills ${key} placeholders from the enrich(event)
     * map and leaves unknown placeholders as they are.
     */
    private void handleShare(Message message) {
        try {
            JsonObject event = (JsonObject) message.body();
            if (event.containsKey("recipients") && !event.getJsonArray("recipients").isEmpty()) {
                var recipients = event.getJsonArray("recipients");
                var type = event.getString("type");
                // This is the static one-argument enrich overload, which builds the template map;
                // the plugin-test helper is a different method.
                var context = enrich(event);
                var fileName = event.getString("filename");
                if (Notification.ShareType.ALERT.getName().equalsIgnoreCase(type) || (isUploadFile(fileName) && Bootstrap.vertx().fileSystem().existsBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName))) {
                    var emailRecipients = new HashSet<String>();
                    var channelRecipients = new HashMap<String, Set<String>>();
                    setRecipients(recipients, emailRecipients, channelRecipients);
                    if (!emailRecipients.isEmpty()) {
                        // Attachments always start with the common inline icons. A file share adds
                        // the file name, and an alert adds "<severity>.png", so severity CRITICAL
                        // gives "critical.png".
                        var attachments = new JsonArray().addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS);
                        if (!Notification.ShareType.ALERT.getName().equalsIgnoreCase(type)) {
                            attachments.add(fileName);
                        } else {
                            attachments.add(context.getString("severity").toLowerCase() + ".png");
                        }
                        // publish, not send, so every consumer of "notification" receives the
                        // email request. The rendered content is passed as UTF-8 bytes.
                        Bootstrap.vertx().eventBus().publish("notification", new JsonObject().put("email.notification.attachment.disposition.type", "inline").put("email.notification.attachment.type", "image/png").put("notification.type", Notification.NotificationType.EMAIL.getName()).put("email.notification.recipients", new JsonArray(new ArrayList<>(emailRecipients))).put("email.notification.message", event.getString("message", "")).put("email.notification.subject", new StringSubstitutor(context.getMap()).replace(Notification.getNotificationSubject(Notification.NotificationType.EMAIL.getName(), type))).put("email.notification.attachments", attachments).put("email.notification.content", new StringSubstitutor(context.getMap()).replace(Notification.getNotificationTemplate(Notification.NotificationType.EMAIL.getName(), type, event.getString("policy.type"))).getBytes(StandardCharsets.UTF_8)));
                        if (CommonUtil.debugEnabled()) {
                            LOGGER.debug(String.format("For entity %s, email sent to %s, from username %s", event.getString("type"), emailRecipients, event.getString("user.name")));
                        }

                    }

                    if (!channelRecipients.isEmpty()) {
                        channelRecipients.forEach((channelType, targets) -> {
                            if (!targets.isEmpty()) {
                                if (!Notification.ShareType.ALERT.getName().equalsIgnoreCase(type)) {
                                    // For file shares the whole file is read and base64-encoded
                                    // into content for every channel type, so the channel template
                                    // can use ${content}. readFileBlocking runs on the calling
                                    // thread.
                                    context.put("content", Base64.getEncoder().encodeToString(vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + CommonUtil.getString(fileName)).getBytes()));
                                }
                                Notification.send(new JsonObject().put("notification.type", channelType).put("severity", context.getString("severity", "").toLowerCase()).put("channels", new JsonArray(new ArrayList<>(targets))).put("channel.notification.content", new StringSubstitutor(context.getMap()).replace(Notification.getNotificationTemplate(channelType, type, event.getString("policy.type")))));
                            }
                        });
                        if (CommonUtil.debugEnabled()) {
                            LOGGER.debug(String.format("For entity %s, Channel Message sent to %s, from username %s", event.getString("type"), channelRecipients, event.getString("user.name")));
                        }
                    }
                } else if (CommonUtil.debugEnabled()) {
                    LOGGER.debug(String.format("File: %s not found", fileName));
                }
            } else if (CommonUtil.debugEnabled()) {
                LOGGER.debug(String.format("No recipients found to share the %s", event.getString("type")));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Example: "report.pdf" resolves inside uploads and passes. "../conf/x" normalizes to a
     * sibling of uploads and fails. "" normalizes to uploads itself and fails.
     */
    private static boolean isUploadFile(String fileName) {
        var base = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads").toAbsolutePath().normalize();
        var path = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName).toAbsolutePath().normalize();
        return path.startsWith(base) && !path.equals(base);
    }

    /**
     * Replaces the cached entry for session-id with the request's event.context plus
     * last.active.timestamp in seconds. event.context must be present, because put is called on
     * it.
     */
    private static void handleUserNavigate(Message message) {
        JsonObject event = (JsonObject) message.body();
        ActiveUserCacheStore.getStore().updateItem(event.getString("session-id"), event.getJsonObject("event.context").put("last.active.timestamp", DateTimeUtil.currentSeconds()));
    }

    /**
     * Returns the current level straight from CommonUtil with response-code 200.
     */
    private static void handleLoggerLevelGet(Message message) {
        JsonObject event = (JsonObject) message.body();
        EventBusConstants.publish(event.getString("session-id"), "ui.action.logger.level.get", event.put("response-code", 200).put("status", "succeed").put("system.log.level", CommonUtil.getLogLevel()));
    }

    /**
     * Changes the log level on the node the request names. The local node, matched by registration
     * id and type "app", applies the level and arms a reset timer. "datastore" targets get a write
     * whose payload is the MODIFY_LOG_LEVEL byte followed by JSON with the level and the reset
     * seconds. All other nodes get a LOGGER_LEVEL_CHANGE publication. remote.event.processor.type
     * must be present.
     */
    private void handleLoggerLevelChange(Message message) {
        JsonObject event = (JsonObject) message.body();
        if (Bootstrap.getRegistrationId().equalsIgnoreCase(event.getString("remote.event.processor.uuid")) && event.getString("remote.event.processor.type").equalsIgnoreCase("app")) {
            LOGGER.info(String.format("Changing log-level: %s to %s", GlobalConstants.LOG_LEVELS.get(CommonUtil.getLogLevel()), GlobalConstants.LOG_LEVELS.get(event.getInteger("system.log.level"))));
            LogUtil.setLogLevel(event.getInteger("system.log.level"));
            // The previous timer is cancelled first, so only the latest change's countdown
            // restores the level; a second change inside the window restarts it. Cancelling the
            // initial 0 or an already fired id simply returns false.
            vertx.cancelTimer(timer);
            // the level goes back to the default once the reset timer fires
            timer = vertx.setTimer(TimeUnit.SECONDS.toMillis(CommonUtil.getLong(event.getString("log.level.reset.timer.seconds"))), timerId -> resetLogLevel(timerId));
        } else if (event.getString("remote.event.processor.type").equalsIgnoreCase("datastore")) {
            Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject().put("copy.required", Boolean.FALSE).put("event.topic", "datastore.operation ").put("remote.event.processor ", "datastore.operation ").put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.MODIFY_LOG_LEVEL.getName()).appendBytes(new JsonObject().put("system.log.level", event.getInteger("system.log.level")).put("log.level.reset.timer.seconds", CommonUtil.getLong(event.getString("log.level.reset.timer.seconds"))).encode().getBytes()).getBytes()));

        } else {
            Bootstrap.vertx().eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("event.topic", "remote.event.processor ").put("change.notification.type", EventBusConstants.ChangeNotificationType.LOGGER_LEVEL_CHANGE.name()).put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("system.log.level", event.getInteger("system.log.level")).put("log.level.reset.timer.seconds", CommonUtil.getInteger(event.getString("log.level.reset.timer.seconds"))));
        }
    }

    /**
     * Always sets LOG_LEVEL_INFO, whatever the level was before the temporary change. The timer id
     * is not used.
     */
    private static void resetLogLevel(Long timerId) {
        LOGGER.info(String.format("Changing log-level: %s to %s", GlobalConstants.LOG_LEVELS.get(CommonUtil.getLogLevel()), GlobalConstants.LOG_LEVELS.get(GlobalConstants.LOG_LEVEL_INFO)));
        LogUtil.setLogLevel(GlobalConstants.LOG_LEVEL_INFO);
    }

    /**
     * Refreshes only the session's last-activity time in seconds. Failures are logged and no reply
     * is sent.
     */
    private static void handleUserSessionUpdate(Message message) {
        try {
            JsonObject event = (JsonObject) message.body();
            ActiveUserCacheStore.getStore().updateTimestamp(event.getString("session-id"), DateTimeUtil.currentSeconds());
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Lists active sessions that have an auth token under the same session-id, adding duration,
     * user.name and remote.address. duration is whole seconds since the token's millisecond
     * event.timestamp, using integer division: 125400 ms gives 125. Sessions without a token row
     * are skipped.
     */
    private static void handleLogonSessionPopulate(Message message) {
        JsonObject event = (JsonObject) message.body();
        var sessions = new JsonArray();
        ActiveUserCacheStore.getStore().getItems().forEach((key, value) -> {
            var item = AuthTokenConfigStore.getStore().getItemByValue("session-id", key);
            if (item != null) {
                sessions.add(value.put("duration", CommonUtil.getLong((DateTimeUtil.currentMilliSeconds() - item.getLong("event.timestamp")) / 1000)).put("user.name", UserConfigStore.getStore().getItem(value.getLong("user.id")).getString("user.name")).put("remote.address", item.getString("remote.address")));
            }
        });
        EventBusConstants.publish(event.getString("session-id"), "ui.action.logon.session.populate", new JsonObject().put("result", sessions));

    }

    private void forwardSessionInactive(Message message) {
        vertx.eventBus().send("visualization.session.inactive", message.body());
    }

    private void forwardSessionActive(Message message) {
        vertx.eventBus().send("visualization.session.active", message.body());
    }

    /**
     * Queues a report export unless the report cache already holds an entry for the id, which is
     * reported as an export already running. The 200 reply is sent right after the send, carries
     * an empty result, and only confirms that the request was queued. id is converted to a Long
     * before both the lookup and the send.
     */
    private static void handleReportExport(Message message) {
        JsonObject event = (JsonObject) message.body();
        try {
            if (event.containsKey("id")) {
                var id = CommonUtil.getLong(event.getValue("id"));
                if (ReportCacheStore.getStore().getItem(CommonUtil.getLong(id)) == null) {
                    Bootstrap.vertx().eventBus().send("report.export", event.put("id", id));
                    EventBusConstants.publish(event.getString("session-id"), "ui.action.report.export", event.put("response-code", 200).put("status", "succeed").put("result", new JsonObject()));
                } else {
                    EventBusConstants.publish(event.getString("session-id"), "ui.action.report.export", event.put("response-code", 400).put("status", "fail").put("message", String.format("Failed to export report, reason: export job for report %s is already running", id)));
                }
            } else {
                EventBusConstants.publish(event.getString("session-id"), "ui.action.report.export", event.put("response-code", 400).put("status", "fail").put("message", String.format("Invalid Parameter: %s", "id")));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            EventBusConstants.publish(event.getString("session-id"), "ui.action.report.export", event.put("response-code", 500).put("status", "fail").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031").put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
    }

    /**
     * Runs the Lucene search on a worker thread. No result handler is given, because
     * searchSnmpOids publishes its own reply.
     */
    private static void handleSnmpOidSearch(Message message) {
        Bootstrap.vertx().executeBlocking(promise -> searchSnmpOids(message, promise));
    }

    /**
     * Resolves fileName against the uploads directory and returns the normalized path, or null
     * when it lands outside uploads or on uploads itself. An absolute name replaces the base in
     * resolve, so "/tmp/x" returns null, while "logs/a.log" returns a path inside uploads.
     */
    private static String resolveUploadFile(String fileName) {

        final Path base = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads").toAbsolutePath().normalize();

        final Path path = base.resolve(fileName).normalize();

        return path.startsWith(base) && !path.equals(base) ? path.toString() : null;
    }

    // SNMP OID search on single given vendor

    private static void searchSnmpOids(Message message, Promise future) {

        // Builds a Lucene query from filter.vendor, filter.oid.name and filter.oid.type, then
        // groups the hits by parent.oid. The vendor is lowercased, trimmed and escaped; the name
        // is lowercased, stripped of spaces and wrapped in wildcards. For example, vendor "v1",
        // name "If Descr" and type "scalar" give "+vendor:(v1) AND +oid.name:(*ifdescr*) AND
        // +oid.type:scalar". Directory and reader are closed by try-with-resources. A missing
        // filter or any exception fails the promise.
        final var event = (JsonObject) message.body();

        try (FSDirectory directory = FSDirectory.open(Paths.get( GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "indices" ))) {

            if ( event.containsKey("filter") ) {

                final var result = new JsonObject();

                final var startTime = System.currentTimeMillis();

                final var queryContext = event.getJsonObject("filter");

                var query = "+vendor:(" + StringEscapeUtils.escapeJavaScript(queryContext.getString("vendor").toLowerCase().trim()) + ") " +
                        "AND +oid.name:(*" + queryContext.getString("oid.name").toLowerCase().replaceAll(" ", "").trim() + "*) " +
                        "AND +oid.type:" + queryContext.getString("oid.type").toLowerCase().trim();

                // For tabular OIDs the name may match either oid.name or parent.name. A document
                // whose parent.name matches is returned even when its own oid.name does not.
                if ( queryContext.getString("oid.type").equalsIgnoreCase("tabular") ) {

                    query = "+vendor:(" + StringEscapeUtils.escapeJavaScript(queryContext.getString("vendor").toLowerCase().trim()) + ") " +
                            "AND ((+oid.name:(*" + queryContext.getString("oid.name").toLowerCase().replaceAll(" ", "").trim() + "*)) " +
                            "OR (+parent.name:(*" + queryContext.getString("oid.name").toLowerCase().replaceAll(" ", "").trim() + "*))) " +
                            "AND +oid.type:" + queryContext.getString("oid.type").toLowerCase().trim();
                }

                try (final var reader = DirectoryReader.open(directory)) {

                final var searcher = new IndexSearcher(reader);

                // The first constructor argument is the default field, used only for terms without
                // an explicit field; every clause here names its field. KeywordAnalyzer keeps each
                // value as a single token. Leading wildcards must be allowed for the "*name*"
                // patterns to parse.
                final var queryParser = new QueryParser(query , new KeywordAnalyzer());

                queryParser.setAllowLeadingWildcard(true);

                // At most the 1000 top-scoring documents are returned, while totalHits in the log
                // can be larger.
                final var documents = searcher.search(queryParser.parse(query.trim()), 1000);

                LOGGER.info("query executed : " + query + " total docs : " + documents.totalHits);

                for (final var scoreDoc : documents.scoreDocs) {

                    final var document = searcher.doc(scoreDoc.doc);

                    if (document != null) {

                        // Each distinct parent.oid becomes a key holding an array of {oid.name,
                        // oid, optional parent.name}. For example, two hits under parent p1 give
                        // {"p1": [a, b]}.
                        if ( result.getJsonArray(document.get("parent.oid")) == null ) {

                            result.put(document.get("parent.oid"), new JsonArray());
                        }

                        final var item  = new JsonObject().put("oid.name", document.get("oid.name")).put("oid", document.get("oid"));

                        if ( document.get("parent.name") != null ) {

                            item.put("parent.name", document.get("parent.name"));
                        }

                        result.getJsonArray(document.get("parent.oid")).add(item);
                    }
                }

                }

                LOGGER.info(String.format("query took %s ms time", System.currentTimeMillis() - startTime));

                future.complete(result);

            } else {

                future.fail(String.format("Missing information: %s is a required field", "filter"));
            }

        } catch (Exception exception) {

            future.fail(exception);
        }

        // The promise is already settled here, so the publish runs immediately on this worker
        // thread.
        future.future().onComplete( result -> publishSnmpOidSearchResult(event, (AsyncResult) result));
    }

    /**
     * Success replies 200 with the grouped map. Failure replies 400 with the cause message.
     */
    private static void publishSnmpOidSearchResult(JsonObject event, AsyncResult result) {

        if ( result.succeeded() ) {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.snmp.oid.search", event.put("status", "succeed").put("response-code", 200)
                            .put("result", result.result()));

        } else {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.snmp.oid.search", event.put("status", "fail").put("response-code", 400)
                            .put("message", result.cause().getMessage()));
        }
    }

    // Log Parser Action

    private static void handleLogParserPatternParse(Message message) {

        // Tests a hand-written regex against a sample log line after a keyword gate. When keywords
        // are present and the condition is not "all", any one keyword is enough; otherwise all
        // must appear. Both sides are lowercased, and an empty keyword list passes because
        // allMatch over nothing is true. With keywords [error, disk], "Disk full" passes under
        // condition "any" and fails under "all". log.parser.event and
        // log.parser.condition.keywords must be present.
        final var event = (JsonObject) message.body();

        try {

            final var log = event.getString("log.parser.event");

            final var conditionCheck = !event.getJsonArray("log.parser.condition.keywords").isEmpty() && !event.getString("log.parser.condition").equals("all")
                    ? event.getJsonArray("log.parser.condition.keywords").stream().map(item -> CommonUtil.getString(item).toLowerCase()).toList().stream().anyMatch(log.toLowerCase()::contains)
                    : event.getJsonArray("log.parser.condition.keywords").stream().map(item -> CommonUtil.getString(item).toLowerCase()).toList().stream().allMatch(log.toLowerCase()::contains);

            if (conditionCheck) {

                if ( event.getString("log.parser.type").equalsIgnoreCase(LogEngineConstants.LogParserType.REGEX.getName()) ) {

                    // result starts out holding the regex itself, so it is never empty. A regex
                    // that matches nothing still replies succeed, with no fields or positions.
                    final var result = new JsonObject().put(LogEngineConstants.LogParserType.REGEX.getName(), event.getString(LogEngineConstants.LogParserType.REGEX.getName()));

                    // Matching ignores case. An invalid regex throws here, outside the inner try,
                    // and becomes the 500 reply.
                    final var pattern = Pattern.compile(event.getString(LogEngineConstants.LogParserType.REGEX.getName()), Pattern.CASE_INSENSITIVE);

                    try {

                        final var matcher = pattern.matcher(log);

                        // Only the first match is used, and each non-null group j becomes "Field
                        // j" with its offsets. For example, "(\d+) (\w+)" on "42 ok" gives Field 1
                        // "42" from 0 to 2 and Field 2 "ok" from 3 to 5. A group that took no part
                        // in the match is skipped, so the numbering can have gaps.
                        if ( matcher.find() ) {

                            final var fields = new JsonArray();

                            final var positions = new JsonArray();

                            if ( matcher.groupCount() > 0 ) {

                                for (var j = 1; j <= matcher.groupCount(); j++) {

                                    if ( matcher.group(j) != null ) {

                                        positions.add(new JsonObject().put("start.position", matcher.start(j)).put("end.position", matcher.end(j)));

                                        fields.add(new JsonObject().put(LogParser.LogParserField.TYPE.getName(), "none").put(LogParser.LogParserField.VALUE.getName(), matcher.group(j)).put(LogParser.LogParserField.NAME.getName(), "Field " + j));
                                    }
                                }
                            }

                            result.put("log.parser.fields", fields).put("log.parser.log.positions", positions);
                        }
                    } catch (Exception exception) {

                        LOGGER.error(exception);
                    }

                    if ( CommonUtil.debugEnabled() ) {

                        LOGGER.debug(String.format("Result : %s for log : %s",result.encode(),log));
                    }

                    if ( !result.isEmpty() ) {

                        EventBusConstants.publish(event.getString("session-id"),
                                "ui.action.log.parser.pattern.parse", event.put("response-code", 200).put("status", "succeed").put("result", result));
                    } else {

                        EventBusConstants.publish(event.getString("session-id"),
                                "ui.action.log.parser.pattern.parse", event.put("status", "fail").put("error.code", "MD022")
                                        .put("response-code", 400).put("message", "Failed to parse event"));
                    }

                } else {

                    EventBusConstants.publish(event.getString("session-id"),
                            "ui.action.log.parser.pattern.parse", event.put("status", "fail").put("error.code", "MD022")
                                    .put("response-code", 400).put("message", "Log parser type not selected"));
                }

            } else {

                EventBusConstants.publish(event.getString("session-id"),
                        "ui.action.log.parser.pattern.parse", event.put("status", "fail").put("error.code", "MD022")
                                .put("response-code", 400).put("message", "Failed to parse event"));
            }
        } catch (Exception exception) {

            LOGGER.error(exception);

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.pattern.parse", event.put("response-code", 500).put("status", "fail")
                            .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031")
                            .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
    }

    /**
     * Derives a pattern from a sample line and positions chosen by the user, behind the same
     * keyword gate as handleLogParserPatternParse. REGEX asks LogPatternDetector.buildPattern for
     * the regex. CUSTOM sends the line to the parser plugin and answers from
     * onLogParserPluginParseReply. Any other type is rejected. Every path publishes on the pattern
     * detect address.
     */
    private static void handleLogParserPatternDetect(Message message) {

        final var event = (JsonObject) message.body();

        try {

            final var log = event.getString("log.parser.event");

            final var positions = event.getJsonArray("log.parser.log.positions");

            final var conditionCheck = !event.getJsonArray("log.parser.condition.keywords").isEmpty() && !event.getString("log.parser.condition").equals("all")
                    ? event.getJsonArray("log.parser.condition.keywords").stream().map(item -> CommonUtil.getString(item).toLowerCase()).toList().stream().anyMatch(log.toLowerCase()::contains)
                    : event.getJsonArray("log.parser.condition.keywords").stream().map(item -> CommonUtil.getString(item).toLowerCase()).toList().stream().allMatch(log.toLowerCase()::contains);

            if (conditionCheck ) {

                if ( event.getString("log.parser.type").equalsIgnoreCase(LogEngineConstants.LogParserType.REGEX.getName()) ) {

                    final var result = LogPatternDetector.buildPattern(log,positions);

                    if ( CommonUtil.debugEnabled() ) {

                        LOGGER.debug(String.format("generated regex %s for log %s",result.getString("regex"),log));
                    }

                    if ( !result.isEmpty() ) {

                        EventBusConstants.publish(event.getString("session-id"),
                                "ui.action.log.parser.pattern.detect", event.put("response-code", 200).put("status", "succeed").put("result", result));
                    } else {

                        EventBusConstants.publish(event.getString("session-id"),
                                "ui.action.log.parser.pattern.detect", event.put("status", "fail").put("error.code", "MD022")
                                        .put("response-code", 400).put("message", "Failed to parse event"));
                    }

                } else if ( event.getString("log.parser.type").equalsIgnoreCase(LogEngineConstants.LogParserType.CUSTOM.getName()) ) {

                    final var result = new JsonObject();

                    // Uses the default bus timeout. The raw line is stored under event for the
                    // plugin, and the empty result object is filled by the reply handler.
                    Bootstrap.vertx().eventBus().request("log.parser.plugin.parse",event.put("event",log),reply -> onLogParserPluginParseReply(result, event, reply));

                } else {

                    EventBusConstants.publish(event.getString("session-id"),
                            "ui.action.log.parser.pattern.detect", event.put("status", "fail").put("error.code", "MD022")
                                    .put("response-code", 400).put("message", "Log parser type not selected"));
                }

            } else {

                EventBusConstants.publish(event.getString("session-id"),
                        "ui.action.log.parser.pattern.detect", event.put("status", "fail").put("error.code", "MD022")
                                .put("response-code", 400).put("message", "Failed to parse event"));
            }
        } catch (Exception exception) {

            LOGGER.error(exception);

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.pattern.detect", event.put("response-code", 500).put("status", "fail")
                            .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031")
                            .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
    }

    /**
     * Turns the plugin's parsed map into field descriptors, skipping the message key. A key named
     * timestamp, in any case, gets type timestamp; all others get none. For {timestamp: t, level:
     * "INFO", message: m} the result has two fields. A failed request, a null body or an empty
     * body leaves result empty and replies 400.
     */
    private static void onLogParserPluginParseReply(JsonObject result, JsonObject event, AsyncResult reply) {

        if ( reply.succeeded() && ((Message) reply.result()).body() != null && !(((JsonObject)((Message) reply.result()).body()).isEmpty())) {

            final var parsedEvent = ((JsonObject)((Message) reply.result()).body());

            final var fields = new JsonArray();

            parsedEvent.getMap().entrySet().stream().filter(item -> !item.getKey().equalsIgnoreCase("message")).forEach(field ->
                    fields.add(new JsonObject().put(LogParser.LogParserField.TYPE.getName() , field.getKey().equalsIgnoreCase("timestamp")? "timestamp" : "none").put(LogParser.LogParserField.VALUE.getName(),field.getValue()).put(LogParser.LogParserField.NAME.getName(),field.getKey()))
            );

            result.put("log.parser.fields",fields);
        }

        if ( !result.isEmpty() ) {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.pattern.detect", event.put("response-code", 200).put("status", "succeed").put("result", result));
        } else {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.pattern.detect", event.put("status", "fail").put("error.code", "MD022")
                            .put("response-code", 400).put("message", "Failed to parse event"));
        }
    }

    /**
     * Feeds every line of a sample file under uploads into the log pipeline as a log event tagged
     * with the request id and a loopback source. Each line's byte length, in the platform charset,
     * is charged to the licensed log quota first, and the line is sent only when
     * updateUsedLogQuota accepts it. A missing sample.file, a name outside uploads or a missing
     * file still gets the success reply; only an exception gives 500.
     */
    private static void handleLogParserSampleFileUpload(Message message) {

       final var event = (JsonObject) message.body();

       try {

           if ( event.containsKey("sample.file") ) {

               final var logFile = resolveUploadFile(String.valueOf(event.getString("sample.file")));

               if ( logFile != null && Bootstrap.vertx().fileSystem().existsBlocking(logFile) ) {

                   try (var reader = Files.lines(Paths.get(logFile))) {

                       reader.forEach(line -> {

                           if ( LicenseUtil.updateUsedLogQuota(line.getBytes().length) ) {

                               // Lines are trimmed before sending, but event.volume.bytes is the
                               // untrimmed length that was charged to the quota.
                               Bootstrap.vertx().eventBus().send("log", new JsonObject().put("event.volume.bytes", line.getBytes().length).put("event", line.trim()).put("id", event.getValue("id")).put("event.source","127.0.0.1").put("event.received.time",DateTimeUtil.currentSeconds()).put("event.type", "log"));
                           }
                       });
                   }
               }
           }

           EventBusConstants.publish(event.getString("session-id"),
                   "ui.action.log.parser.sample.file.upload", event.put("response-code", 200).put("status", "succeed").put("message", "File Uploaded Successfully"));

        } catch (Exception exception) {

           LOGGER.error(exception);

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.sample.file.upload", event.put("response-code", 500).put("status", "fail")
                            .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031")
                            .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
       }
    }

    /**
     * Tags the request with the processor category for its source type and asks log.parsing.probe,
     * with the default timeout. The reply body becomes result.
     */
    private void handleLogParserSampleLogParse(Message message) {

        final var event = (JsonObject) message.body();

        event.put("processor.category" ,  LogEngineConstants.getCategory(LogEngineConstants.Type.valueOfName(event.getString("log.parser.source.type"))).getName());

        vertx.eventBus().request("log.parsing.probe",event).onComplete(reply -> onLogParsingProbeReply(event, reply));
    }

    /**
     * Both outcomes use response-code 200; only status and message tell a failed probe apart.
     */
    private static void onLogParsingProbeReply(JsonObject event, AsyncResult result) {

        if ( result.succeeded() ) {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.sample.log.parse", event.put("response-code", 200).put("status", "succeed").put("result", ((Message) result.result()).body()));

        } else {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.sample.log.parse", event.put("response-code", 200).put("status", "fail").put("message", result.cause().getMessage()));
        }
    }

    /**
     * Returns up to the first 1000 lines of a sample file, trimmed. A line over 1000000 bytes
     * marks the file invalid and is left out, but reading continues and the other lines are kept.
     * The publish always sets result to the collected lines. When sample.file is absent or the
     * file cannot be resolved, the reply carries just an empty result and no status.
     */
    private static void handleLogParserSampleFileRead(Message message) {

        final var event = (JsonObject) message.body();

        try {

            final var sampleEvent = new JsonArray();

            if ( event.containsKey("sample.file") ) {

                final var logFile = resolveUploadFile(CommonUtil.getString(event.getString("sample.file")));

                if ( logFile != null && Bootstrap.vertx().fileSystem().existsBlocking(logFile) ) {

                    var validFile = new AtomicBoolean(true);

                    try (var reader = Files.lines(Paths.get(logFile))) {

                        // limit(1000) ends the stream after 1000 lines, so a larger file is read
                        // only in part.
                        reader.limit(1000).forEach(line -> {

                            if ( line.getBytes().length > 1000000 ) {

                                validFile.set(false);
                            } else {

                                sampleEvent.add(line.trim());
                            }
                        });
                    }

                    if ( validFile.get() ) {

                        event.put("response-code",200).put("status" , "succeed").put("result" , sampleEvent);
                    } else {

                        event.put("response-code",400).put("status" , "fail").put("message" , "Failed to read the log file: File size limit has been exceeded");
                    }
                }
            }

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.sample.file.read", event.put("result" , sampleEvent));

         }  catch (Exception exception) {

            LOGGER.error(exception);

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.sample.file.read", event.put("response-code", 500).put("status", "fail")
                            .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031")
                            .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
    }

    // Update Trap Acknowledgement

    private void handleTrapAcknowledge(Message message) {

        // Stores the acknowledge value in the trap cache under "<event.source>-<trap.oid>"; source
        // "s1" and oid "o1" give "s1-o1". It then sends a user notification naming the trap
        // profile for that OID and the user. acknowledge must be present: "yes" in any case reads
        // as acknowledged, anything else as unacknowledged.
        final var event = (JsonObject) message.body();

        final var buffer = Buffer.buffer();

        buffer.appendByte(DatastoreConstants.OperationType.TRAP_ACKNOWLEDGE.getName()).appendBytes(event.put("event.type", DatastoreConstants.DatastoreType.TRAP.ordinal()).encode().getBytes());

        TrapCacheStore.getStore().updateItem(event.getString("event.source") +"-"+event.getString("trap.oid") ,event.getString("acknowledge") );

        // With no trap.oid the profile name is "". With one, getTrapProfiles must return a
        // profile, because getString is called on its result.
        vertx.eventBus().send("user.notification", new JsonObject().put("status", "succeed").put("event.type","trap.action").put("message",String.format(event.getString("acknowledge").equalsIgnoreCase("yes") ? "Trap %s acknowledged by %s" : "Trap %s unacknowledged by %s", event.getString("trap.oid") != null ? SNMPTrapProfileConfigStore.getStore().getTrapProfiles(event.getString("trap.oid")).getString("snmp.trap.profile.name") : "", event.getString("user.name"))));
    }

    // Update policy Comment

    private void handlePolicyCommentUpdate(Message message) {

        // Forwards the note to metric.policy.comment.update only when object.id is present, but
        // sends the user notification in every case. policy.id must be present; a value of 0 or
        // below gives an empty policy name instead of a store lookup.
        final var event = (JsonObject) message.body();

        if ( event.containsKey("object.id") ) {

            vertx.eventBus().send("metric.policy.comment.update", event);
        }

        vertx.eventBus().send("user.notification", new JsonObject().put("status", "succeed").put("event.type","policy.action").put("message",String.format("Policy %s noted by %s. Policy Note : %s ", event.getLong("policy.id") > 0 ? MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id")).getString("policy.name") : "", event.getString("user.name"), event.getString("policy.note"))));
    }

    // Update Policy Acknowledgement

    private void handlePolicyAcknowledge(Message message) {

        // session-id, action.type and alert.type are removed first, so neither the forwarded
        // payload nor the later reads carry them. Forwarding depends on object.id, and the
        // notification text depends on acknowledge being "yes".
        final var event = (JsonObject) message.body();

        event.remove("session-id");

        event.remove("action.type");

        event.remove("alert.type");

        if ( event.containsKey("object.id") ) {

            vertx.eventBus().send("metric.policy.acknowledge", event);
        }

        vertx.eventBus().send("user.notification", new JsonObject().put("status", "succeed").put("event.type","policy.action").put("message",String.format(event.getString("acknowledge").equalsIgnoreCase("yes") ? "Policy %s acknowledged by %s" : "Policy %s unacknowledged by %s", event.getLong("policy.id") > 0 ? MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id")).getString("policy.name") : "", event.getString("user.name"))));
    }

    // Apply Policy Suppression Action

    private void handlePolicySuppressRequest(Message message) {

        // Suppresses a policy until now plus policy.suppression.time seconds, so 3600 gives a time
        // one hour ahead, formatted by getScheduledTimestamp. Without object.id the request goes
        // to event.policy.suppress. With object.id, that key is renamed entity.id and the request
        // goes to metric.policy.suppress. The final AtomicBoolean records which store holds the
        // policy and is captured by the reply lambda.
        final var event = (JsonObject) message.body();

        final var dateTime = DateTimeUtil.getScheduledTimestamp(System.currentTimeMillis() + (event.getLong("policy.suppression.time") * 1000));

        var request = "event.policy.suppress";

        var eventPolicy = new AtomicBoolean(true);

        if (event.containsKey("object.id")) {

            event.put("entity.id", event.remove("object.id"));

            request = "metric.policy.suppress";

            eventPolicy.set(false);
        }

        Bootstrap.vertx().eventBus().request( request , event , reply -> handlePolicySuppression(event, dateTime, eventPolicy, reply));
    }

    /**
     * Proceeds only when the reply body is Boolean.FALSE; any other body, or a failed request, is
     * logged as already suppressed. dateTime must hold a date and a time separated by one space.
     * The first part becomes scheduler.start.date and the second the single entry in
     * scheduler.times, on a "Once" timeline. The job row is saved as admin from 127.0.0.1.
     */
    private void handlePolicySuppression(final JsonObject event, final String dateTime, final AtomicBoolean eventPolicy, final AsyncResult reply) {
        if (reply.succeeded() && Boolean.FALSE.equals(((Message<?>) reply.result()).body())) {
            event.put("scheduler.times", new JsonArray().add(dateTime.split(" ")[1]))
                    .put("scheduler.start.date", dateTime.split(" ")[0])
                    .put("scheduler.job.type", JobScheduler.JobType.POLICY_SUPPRESSION.getName())
                    .put("scheduler.state", "yes")
                    .put("scheduler.timeline", "Once");
            Bootstrap.configDBService().save("scheduler", event, "admin", "127.0.0.1", response -> {
                if (response.succeeded()) {
                    // The job is scheduled only after addItem completes, because scheduleCustomJob
                    // reads the row back from SchedulerConfigStore by the saved id.
                    SchedulerConfigStore.getStore().addItem(((long) response.result())).onComplete(future -> {
                        JobScheduler.scheduleCustomJob(SchedulerConfigStore.getStore().getItem(((long) response.result())));
                    });
                    // the policy inspectors suppress the policy until the scheduled job unsuppresses it
                    vertx.eventBus().publish("change.notification", new JsonObject().mergeIn(event).put("change.notification.type", EventBusConstants.ChangeNotificationType.SUPPRESS_POLICY.name()));
                    // The policy name comes from the event or metric policy store, following the
                    // flag set in handlePolicySuppressRequest. A failed save sends no
                    // notification.
                    vertx.eventBus().send("user.notification",
                            new JsonObject().put("status", "succeed")
                                    .put("event.type", "policy.action")
                                    .put("message", String.format("Policy %s suppressed by %s till %s", eventPolicy.get() ? EventPolicyConfigStore.getStore().getItem(event.getLong("policy.id")).getString("policy.name") : MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id")).getString("policy.name"), event.getString("user.name"), dateTime))
                    );

                }
            });
        } else {
            LOGGER.info(String.format("Policy %s is already suppressed...", eventPolicy.get() ? EventPolicyConfigStore.getStore().getItem(event.getLong("policy.id")).getString("policy.name") : MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id")).getString("policy.name")));
        }
    }

    /**
     * Publishes the clear to every policy.clear consumer, with object.id renamed entity.id; when
     * object.id is absent, entity.id is null. The notification needs policy.id, and a value of 0
     * or below leaves the name empty.
     */
    private void handlePolicyClear(final Message<?> message) {
        final var event = (JsonObject) message.body();

        Bootstrap.vertx().eventBus().publish("policy.clear", event.put("entity.id", event.remove("object.id")));

        vertx.eventBus().send("user.notification",
                new JsonObject().put("status", "succeed")
                        .put("event.type", "policy.action")
                        .put("message", String.format("Policy %s cleared by %s", event.getLong("policy.id") > 0 ? MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id")).getString("policy.name") : "", event.getString("user.name")))
        );
    }

    /**
     * Reports last poll times for one object's metrics. The type is the request's application, or
     * else the object's object.type. A metric is kept when its metric.type equals that type, or
     * when it has a custom metric type whose metric.context.metric.plugin.type equals it. The
     * result maps metric.name to its timestamp and adds id and event.timestamp. With no cached
     * timestamps the request is returned unchanged.
     */
    private static void handleMetricPollTimestampFetch(final Message<?> message) {
        final var event = (JsonObject) message.body();

        final var timestamps = MetricCacheStore.getStore().getMetricPollTimestamps(event.getLong("id"));

        if (!timestamps.isEmpty()) {
            final var items = MetricConfigStore.getStore().getItemsByObject(event.getLong("id"));
            var type = "";
            if (event.containsKey("application")) {
                type = event.getString("application");
            } else {
                type = ObjectConfigStore.getStore().getItem(event.getLong("id")).getString("object.type");
            }
            final var result = new JsonObject();
            for (final var item : items) {
                if (item.getString("metric.type").equalsIgnoreCase(type)) {
                    result.put(item.getString("metric.name"), timestamps.getLong(item.getString("metric.name")));
                } else if (NMSConstants.CUSTOM_METRIC_TYPES.contains(item.getString("metric.type")) && item.containsKey("metric.context") && item.getJsonObject("metric.context").getString("metric.plugin.type").equalsIgnoreCase(type)) {
                    result.put(item.getString("metric.name"), timestamps.getLong(item.getString("metric.name")));
                }
            }
            result.put("id", event.getLong("id"));
            result.put("event.timestamp", timestamps.getString("event.timestamp"));
            EventBusConstants.publish(event.getString("session-id"), "ui.action.metric.poll.timestamp.fetch", event.put("result", result));
        } else {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.metric.poll.timestamp.fetch", event);
        }
    }

    /**
     * publish delivers the query id to every consumer of visualization.query.abort, not just one.
     * The body is the bare query.id Long.
     */
    private void handleVisualizationQueryAbort(final Message<?> message) {
        vertx.eventBus().publish("visualization.query.abort", ((JsonObject) message.body()).getLong("query.id"));
    }

    /**
     * Looks up severities for (entity, instance) pairs: instance severities when the request's
     * instance flag is true, application severities otherwise. Keys join entity.id and instance
     * with "``||``", so entity 7 and instance "eth0" give "7``||``eth0". A missing severity
     * becomes UNKNOWN. With a non-empty context list, the instance flag must be present because it
     * is unboxed; an empty list returns the request unchanged.
     */
    private static void handleInstanceSeverityQuery(final Message<?> message) {
        final var event = (JsonObject) message.body();
        final var result = new JsonObject();
        String severity = "";
        if (!event.getJsonArray("event.context").isEmpty()) {
            var key = "apps";
            if (event.getBoolean("instance")) {
                key = "instance";
            }
            final var contexts = event.getJsonArray("event.context");
            for (int i = 0; i < contexts.size(); i++) {
                final var context = contexts.getJsonObject(i);
                if (key.equalsIgnoreCase("instance")) {
                    severity = MetricPolicyCacheStore.getStore().getInstanceSeverity(context.getValue("entity.id") + "``||``" + context.getValue("instance"));
                } else {
                    severity = MetricPolicyCacheStore.getStore().getAppSeverity(context.getValue("entity.id") + "``||``" + context.getValue("instance"));
                }
                result.put(context.getValue("entity.id") + "``||``" + context.getValue("instance"), severity != null ? severity : GlobalConstants.Severity.UNKNOWN.name());
            }
        }
        if (!result.isEmpty()) {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.instance.severity.query", event.put("result", result));
        } else {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.instance.severity.query", event);
        }
    }

    /**
     * Any request with report.id goes to report.render untouched. Otherwise, a report container
     * preview is capped at REPORT_PREVIEW_MAX_RECORDS before the request goes to
     * visualization.render.
     */
    private void handleVisualizationRender(final Message<?> message) {
        final var event = (JsonObject) message.body();
        if (event.containsKey("report.id")) {
            vertx.eventBus().send("report.render", event);
        } else {
            if (event.containsKey("container.type") && event.getString("container.type").equalsIgnoreCase("report")) {
                event.put("max.records", ReportConstants.REPORT_PREVIEW_MAX_RECORDS);
            }
            vertx.eventBus().send("visualization.render", event);
        }
    }

    /**
     * Exports one discovery run's results as a CSV file under uploads, named after the trimmed
     * ui.event.uuid. Only the first id in ids is used, and the collection name is
     * "discovery.result_" plus that id. The header row is always written, but data rows and the
     * ready notification follow only when the query succeeds with rows, so an empty result leaves
     * a header-only file and no notification. Every field is quoted. A name that resolves outside
     * uploads is logged and skipped.
     */
    private static void handleDiscoveryExportRequest(final Message<?> message) {
        try {
            final var event = (JsonObject) message.body();
            final var discoveryId = event.getJsonArray("ids").getLong(0);
            Bootstrap.configDBService().getAll("discovery.result_" + discoveryId, response -> {
                final var exportFile = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + (event.getString("ui.event.uuid")).trim() + ".csv";
                if (!isInsideUploads(exportFile)) {
                    LOGGER.info(String.format("Invalid export file name %s", event.getString("ui.event.uuid")));
                    return;
                }
                // FileWriter writes in the platform default charset. try-with-resources closes the
                // CSV writer and the file when this block ends.
                try (final var writer = new CSVWriterBuilder(new FileWriter(exportFile)).withSeparator(',').withLineEnd("\n").build()) {
                    writer.writeNext(new String[]{"IP Address", "Hostname", "Target", "Device Type", "Status", "Reason"}, true);
                    if (response.succeeded() && !response.result().isEmpty()) {
                        for (var index = 0; index < response.result().size(); index++) {
                            final var row = response.result().getJsonObject(index);
                            writer.writeNext(new String[]{row.getString("object.ip", ""), row.getString("object.host", ""), row.getString("object.target", ""), row.getString("object.type", ""), row.getString("object.state", ""), row.getString("message", "")}, true);
                            // Each row is flushed as it is written, and once more after the loop.
                            writer.flushQuietly();
                        }
                        writer.flushQuietly();
                        EventBusConstants.publish(event.getString("session-id"), "ui.notification.csv.export.ready", new JsonObject().put("file.name", event.getString("ui.event.uuid").trim() + ".csv").put("status", "succeed").put("ui.event.uuid", event.getString("ui.event.uuid")).put("response-code", 200));
                    }
                } catch (final Exception exception) {
                    LOGGER.error(exception);
                }
            });
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Queues a poll for an enabled monitor and replies in every case except an exception. Any
     * other state is reported with its name capitalized, so "DISABLE" shows as "Disable". An
     * unknown id gives MD084. Only the monitor id is sent to metric.poll.schedule.
     */
    private void handlePollRequest(final Message<?> message) {

        final var event = (JsonObject) message.body();

        try {

            if (ObjectConfigStore.getStore().existItem(event.getLong("id"))) {
                if (ObjectConfigStore.getStore().getItem(event.getLong("id")).getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {
                    vertx.eventBus().send("metric.poll.schedule", event.getLong("id"));
                    event.put("status", "succeed").put("error.code", "MD000").put("user.name", event.getString("user.name")).put("message", "Polling request is queued, Please wait...");
                } else {
                    event.put("status", "fail").put("error.code", "MD022").put("user.name", event.getString("user.name")).put("message", String.format("Monitor is in %s state", StringUtils.capitalize(ObjectConfigStore.getStore().getItem(event.getLong("id")).getString("object.state").toLowerCase())));
                }
            } else {
                event.put("status", "fail").put("error.code", "MD084").put("message", "Monitor not found");
            }

            EventBusConstants.publish(event.getString("session-id"), "ui.action.poll", event);
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    private void forwardTopologyStop(final Message<?> message) {
        vertx.eventBus().send("topology.stop", message.body());
    }

    private void forwardRediscoverStop(final Message<?> message) {
        vertx.eventBus().send("rediscover.stop", message.body());
    }

    /**
     * Rediscovers WAN links with the IPSLA metric plugin, only for one exact vendor string
     * compared case-insensitively; any other vendor, and any exception, gets no reply. The monitor
     * must exist, be enabled, and have status null or Up. The credential profile must be SNMPv3 or
     * carry snmp.write.community. Candidate links come from an uploaded CSV or from the request's
     * object, and a link is skipped when its key is already among the monitor's provisioned ipsla
     * instances. Only the last error message is reported, and only when no link qualifies.
     */
    private void handleRediscoverRequest(final Message<?> message) {
        try {
            final var event = (JsonObject) message.body();
            if (event.getString("object.vendor").equalsIgnoreCase("Cisco Systems")) {
                var errorMessage = "";
                final var object = ObjectConfigStore.getStore().getItem(event.getLong("id"));
                if (object != null && object.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && (ObjectStatusCacheStore.getStore().getItem(object.getLong("id")) == null || ObjectStatusCacheStore.getStore().getItem(object.getLong("id")).equalsIgnoreCase("Up"))) {
                    // discovery.credential.profiles is read as a single id here. An absent key or
                    // an unknown profile ends in MD126.
                    final var credential = event.containsKey("discovery.credential.profiles") ? CredentialProfileConfigStore.getStore().getItem(event.getLong("discovery.credential.profiles")) : null;
                    if (credential != null && !credential.isEmpty() && (credential.getString("credential.profile.protocol").equalsIgnoreCase(NMSConstants.Protocol.SNMPV3.getName()) || credential.getJsonObject("credential.profile.context").containsKey("snmp.write.community"))) {
                        final var provisionedInstances = MetricConfigStore.getStore().getInstancesByPlugins(object.getLong("id"), JsonArray.of("ipsla"));
                        final var objects = new JsonArray();
                        var valid = true;
                        final var keyBuilder = new StringBuilder();
                        // The credential context and the object context are both flattened, and
                        // the credentials are merged into the request so their fields travel with
                        // it to the router.
                        credential.mergeIn(credential.getJsonObject("credential.profile.context"));
                        credential.remove("credential.profile.context");
                        event.mergeIn(credential);
                        if (object.getJsonObject("object.context") != null) {
                            object.mergeIn(object.getJsonObject("object.context"));
                            object.remove("object.context");
                        }
                        if (CommonUtil.getString(event.remove("discovery.object.type")).equalsIgnoreCase("csv")) {
                            final var csvFile = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + CommonUtil.getString(event.remove("discovery.target"));
                            if (isInsideUploads(csvFile) && Bootstrap.vertx().fileSystem().existsBlocking(csvFile)) {
                                final var content = CommonUtil.getString(Bootstrap.vertx().fileSystem().readFileBlocking(csvFile));
                                if (CommonUtil.isNotNullOrEmpty(content)) {
                                    // Rows are split on "\n" and each row is trimmed, so CRLF line
                                    // ends leave no trailing characters in the values. A row needs
                                    // at least six comma-separated fields.
                                    final var rows = content.trim().split("\\n");
                                    // first line is the header; each row holds probe type, interface ip, source location,
                                    // destination ip, destination location and internet service provider
                                    for (int index = 0; index < rows.length; index++) {
                                        if (index > 0 && rows[index].trim().split(",").length >= 6) {
                                            final var context = new JsonObject();
                                            final var values = rows[index].trim().split(",");
                                            // Each row's key takes the form
                                            // "<type>-<isp>-<source>-><destination>". Row
                                            // "p1,if1,locA,dst,locB,isp1", with if1 a known
                                            // interface IP and dst a valid destination IP, gives
                                            // "p1-isp1-if1->dst". Without an interface IP the
                                            // monitor's object.ip is the source. keyBuilder and
                                            // valid are reset for each row.
                                            keyBuilder.setLength(0);
                                            valid = true;
                                            if (CommonUtil.isNotNullOrEmpty(values[0]) && NMSConstants.MetricPlugin.valueOfName(values[0]) != null) {
                                                context.put("object.type", values[0]);
                                            } else {
                                                errorMessage = String.format("Failed to rediscover, Possible reason: %s", "provided WAN probe type is not valid");
                                            }
                                            context.put("source.ip.address", object.getString("object.ip"));
                                            keyBuilder.append(object.getString("object.ip")).append("->");
                                            if (CommonUtil.isNotNullOrEmpty(values[1])) {
                                                // An interface IP is accepted only when a MAC
                                                // scanner entry has it as
                                                // mac.scanner.interface.ip.address; that entry also
                                                // supplies source.interface.name. An unknown IP
                                                // invalidates the row.
                                                final var item = MACScannerConfigStore.getStore().getItemByValue("mac.scanner.interface.ip.address", values[1]);
                                                if (item != null) {
                                                    context.put("source.ip.address", values[1]);
                                                    context.put("source.interface.name", item.getString("mac.scanner.interface"));
                                                    keyBuilder.setLength(0);
                                                    keyBuilder.append(values[1]).append("->");
                                                } else {
                                                    valid = false;
                                                    errorMessage = String.format("Failed to rediscover, Possible reason: %s", "provided interface ip address is not found");
                                                }
                                            }
                                            if (CommonUtil.isNotNullOrEmpty(values[2])) {
                                                context.put("source.router.location", values[2]);
                                            }
                                            // The destination must match the IPv4 or IPv6 pattern
                                            // through find, which accepts a match anywhere in the
                                            // value unless the pattern anchors itself.
                                            if (CommonUtil.isNotNullOrEmpty(values[3]) && (APIConstants.PATTERN_IP_ADDRESS.matcher(values[3]).find() || APIConstants.PATTERN_IPV6_ADDRESS.matcher(values[3]).find())) {
                                                context.put("destination.ip.address", values[3]);
                                                keyBuilder.append(values[3]);
                                            } else {
                                                valid = false;
                                                errorMessage = String.format("Failed to rediscover, Possible reason: %s", "provided ip address is not valid");
                                            }
                                            if (CommonUtil.isNotNullOrEmpty(values[4])) {
                                                context.put("destination.router.location", values[4]);
                                            }
                                            if (CommonUtil.isNotNullOrEmpty(values[5])) {
                                                context.put("internet.service.provider", values[5]);
                                                // Inserting at 0 puts "<type>-<isp>-" in front of
                                                // the source and destination already appended, which
                                                // completes the key.
                                                keyBuilder.insert(0, values[0] + "-" + values[5] + "-");
                                            } else {
                                                valid = false;
                                                errorMessage = String.format("Failed to rediscover, Possible reason: %s", "provided internet service provider is not valid");
                                            }
                                            if (valid) {
                                                // A link whose key is already provisioned records an
                                                // error and is skipped, and the remaining rows are
                                                // still processed.
                                                if (provisionedInstances.containsKey("ipsla") && provisionedInstances.getJsonArray("ipsla").contains(keyBuilder.toString())) {
                                                    errorMessage = String.format("Failed to rediscover, Possible reason: %s", "WAN Link is already provisioned");
                                                } else {
                                                    objects.add(context);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // The single-link form takes its fields from the request's object and
                            // builds the same key shape: type "p1", isp "isp1", interface IP "if1"
                            // and destination "d1" give "p1-isp1-if1->d1".
                            final var context = event.getJsonObject("object").put("object.type", event.getString("object.type"));
                            keyBuilder.append(context.getString("object.type")).append("-").append(context.getString("internet.service.provider")).append("-");
                            context.put("source.ip.address", object.getString("object.ip"));
                            if (context.containsKey("interface.ip.address")) {
                                context.put("source.ip.address", context.getString("interface.ip.address"));
                                context.put("source.interface.name", context.getString("interface.name"));
                                keyBuilder.append(context.getString("source.ip.address")).append("->");
                            } else {
                                keyBuilder.append(object.getString("object.ip")).append("->");
                            }
                            keyBuilder.append(context.getString("destination.ip.address"));
                            if (provisionedInstances.containsKey("ipsla") && provisionedInstances.getJsonArray("ipsla").contains(keyBuilder.toString())) {
                                errorMessage = String.format("Failed to rediscover, Possible reason: %s", "WAN Link is already provisioned");
                            } else {
                                objects.add(new JsonObject().mergeIn(context));
                                event.remove("object");
                                event.remove("object.type");
                            }
                        }
                        if (!objects.isEmpty()) {
                            // The monitor record is merged over the request. objects, the IPSLA
                            // plugin and a user name defaulting to admin are then set before the
                            // start message and the router send.
                            event.mergeIn(object);
                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace(String.format("qualified objects for IPSLA rediscovery %s", objects.encode()));
                            }
                            event.put("objects", objects).put("metric.plugin", NMSConstants.MetricPlugin.IPSLA.getName()).put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin");

                            EventBusConstants.publish(event.getString("session-id"), "ui.action.rediscover.start", new JsonObject().put("id", event.getLong("id")).put("rediscover.job", event.getString("rediscover.job")).put("message", String.format("Initializing WAN-Link configuration on source: %s", object.getString("object.name"))));

                            // The router message gets a fresh event id, a timeout defaulting to
                            // 120, and the first APP processor for the installation mode. send
                            // requests no reply here.
                            vertx.eventBus().send("router", event.put("event.type", "rediscover").put("event.id", CommonUtil.newEventId()).put("timeout", event.containsKey("timeout") ? event.getInteger("timeout") : 120).put("object.event.processors", new JsonArray().add(RemoteEventProcessorConfigStore.getStore().flatItemsByValue("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name(), "remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).getJsonObject(0).getLong("id"))));
                        } else {
                            EventBusConstants.publish(event.getString("session-id"), "ui.notification.rediscover.progress", event.put("status", "fail").put("message", errorMessage).put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin"));
                        }
                    } else {
                        EventBusConstants.publish(event.getString("session-id"), "ui.notification.rediscover.progress", event.put("status", "fail").put("error.code", "MD126").put("message", String.format("Failed to rediscover, Possible reason: %s", "Either credential profile not found or write community is not provided")).put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin"));
                    }
                } else {
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.rediscover.progress", event.put("status", "fail").put("error.code", "MD084").put("message", String.format("Failed to rediscover, Possible reason: %s", "Either Monitor is disabled or down")).put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin"));

                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Loads the scheduler job by id, adds the caller's session-id and user name, and triggers it
     * immediately. Any exception is only logged, and no reply is sent.
     */
    private static void handleSchedulerTrigger(final Message<?> message) {
        final var event = (JsonObject) message.body();
        try {
            JobScheduler.triggerJob(SchedulerConfigStore.getStore().getItem(event.getLong("id")).put("session-id", event.getString("session-id")).put("user.name", event.getString("user.name")));
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Same containment test as isUploadFile, but for a full path: "<uploads>/a.csv" passes, while
     * "<uploads>/../x" normalizes outside and fails. A relative path is made absolute against the
     * working directory before the test.
     */
    private static boolean isInsideUploads(final String file) {
        final var base = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads").toAbsolutePath().normalize();
        final var path = Paths.get(file).toAbsolutePath().normalize();
        return path.startsWith(base) && !path.equals(base);
    }

    private void forwardStreamingStop(final Message<?> message) {
        vertx.eventBus().send("streaming.stop", message.body());
    }

    private void forwardStreamingStart(final Message<?> message) {
        vertx.eventBus().send("streaming.start", message.body());
    }

    private void forwardComplianceManager(final Message<?> message) {
        vertx.eventBus().send("compliance.manager", message.body());
    }

    /**
     * Runs a runbook once per listed instance, sending a copy that carries that instance each
     * time. Without a non-empty instance list the request is sent once, unchanged. No reply is
     * awaited.
     */
    private void handleRunbookRequest(final Message<?> message) {
        try {
            final var event = (JsonObject) message.body();
            if (event.getValue("runbook.plugin.instances") != null && !event.getJsonArray("runbook.plugin.instances").isEmpty()) {
                final var instances = event.getJsonArray("runbook.plugin.instances");
                for (var i = 0; i < instances.size(); i++) {
                    vertx.eventBus().send("runbook", event.copy().put("instance", instances.getString(i)));
                }
            } else {
                vertx.eventBus().send("runbook", event);
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Tests a topology plugin against one monitor. The monitor record, with object.context
     * flattened, is merged over the request, so stored values win. An enabled monitor with status
     * null or Up gets the topology plugin context flattened and its discovery method mapped to
     * AGENT or REMOTE. It then gets credentials and metric settings from enrich and is requested
     * on router with the five-minute timeout. Otherwise, or on any exception, the result is a fail
     * notify.
     */
    private void handleTopologyPluginTest(Message<Object> message) {

        var event = (JsonObject) message.body();

        var eventId = CommonUtil.newEventId();

        event.put("event.id", eventId);

        try {
            var object = ObjectConfigStore.getStore().getItem(event.getLong("id"));

            if (object.getJsonObject("object.context") != null) {

                object.mergeIn(object.getJsonObject("object.context"));

                object.remove("object.context");
            }

            vertx.eventBus()
                    .send("event.add",
                            new JsonObject().put("event.context", event)
                                    .put("event.type", "ui.action.topology.plugin.test")
                                    .put("event.state", "queued")
                                    .put("user.name", event.getString("user.name"))
                                    .put("event.id", eventId)
                    );

            var status = ObjectStatusCacheStore.getStore().getItem(object.getLong("id"));

            event.mergeIn(object);

            if (event.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) &&
                    (status == null || status.equalsIgnoreCase("Up")
                    )) { // status may be null, so null or up is accepted

                if (event.containsKey("topology.plugin.context")) {
                    event.mergeIn(event.getJsonObject("topology.plugin.context"));

                    event.remove("topology.plugin.context");
                }

                // valueOf requires object.discovery.method to be the exact name of an enum
                // constant. Any other value throws and is reported as MD031.
                event.put("metric.discovery.method", NMSConstants.DiscoveryMethod.valueOf(object.getString("object.discovery.method")) == NMSConstants.DiscoveryMethod.AGENT ? NMSConstants.DiscoveryMethod.AGENT.name() : NMSConstants.DiscoveryMethod.REMOTE.name())
                        .put("event.type", "topology");

                // SNMP_DEVICE is passed as the metric type, so the SNMP device metric row is used.
                // Its credential profile applies unless the request has
                // topology.plugin.credential.profile.
                enrich(event, "metric.type", "topology.plugin.credential.profile", NMSConstants.Type.SNMP_DEVICE.getName());

                // id is set back to the monitor id after the merges in enrich.
                event.put("id", object.getLong("id"))
                        .put("event", "ui.action.topology.plugin.test")
                        .put("event.type", "topology")
                        .put(".reply", "yes");


                // plugin.engine is set only when getPluginEngine finds an engine. Otherwise it
                // keeps any value merged in earlier.
                var pluginEngine = PluginEngineConstants.getPluginEngine(event);

                if (pluginEngine != null) {

                    event.put("plugin.engine", pluginEngine);
                }

                vertx.eventBus()
                        .send("event.progress.update", new JsonObject()
                                .put("event.id", eventId)
                                .put("event.context", event)
                        );

                // startEvent marks the tracked event as running under the current thread's name
                // before the router request.
                EventBusConstants.startEvent(eventId, Thread.currentThread().getName());

                vertx.eventBus()
                        .request("router", event, DELIVERY_OPTIONS, response -> onTopologyPluginReply(event, response));

            } else{
                event.put("status", "fail")
                        .put("error.code", "MD084")
                        .put("message", String.format("Topology Plugin test failed, Possible reason: %s", "Either Monitor is disabled or down"));

                notify(event, "ui.action.topology.plugin.test");
            }

        }
        catch (Exception exception) {
            LOGGER.error(exception);

            event.put("status", "fail")
                    .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                    .put("error.code", "MD031")
                    .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));

            notify(event, "ui.action.topology.plugin.test");
        }

    }

    /**
     * The reply is merged and extractError normalizes its errors. A status other than succeed
     * becomes a message through extractErrorCode with MD073, and a failed request becomes MD031.
     * notify follows the try block, so the UI is answered even if handling throws.
     */
    private void onTopologyPluginReply(JsonObject event, AsyncResult<Message<Object>> reply) {
        try {
            if (reply.succeeded()) {
                event.mergeIn((JsonObject) reply.result().body());

                ErrorMessageConstants.extractError(event);

                if (event.containsKey("status") && event.getString("status").equalsIgnoreCase("succeed")) {


                    event.put("message", "Topology Plugin tested successfully");

                } else {
                    ErrorMessageConstants.extractErrorCode(event, "Topology Plugin test failed, Possible reason: %s", "MD073", null, null);

                }
            } else {
                event.put("status", "fail")
                        .put("error.code", "MD031")
                        .put("message", String.format("Topology Plugin test failed, Possible reason: %s", reply.cause().getMessage()))
                        .put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace()));

            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        notify(event, "ui.action.topology.plugin.test");
    }

    /**
     * Tests a runbook plugin once per entity: the request's id, else its event.source, else every
     * entry in runbook.plugin.entities. Each run uses a deep copy with its own event id and a
     * single-entity list, is announced on event.add, and is requested on runbook. Replies come
     * back independently through onRunbookPluginReply. An exception stops the loop and notifies
     * the original request.
     */
    private void handleRunbookPluginTest(Message<Object> message) {

        var event = (JsonObject) message.body();

        try {

            var entities = new JsonArray();

            if (event.containsKey("id")) {
                entities.add(event.getLong("id"));
            } else if (event.containsKey("event.source")) {
                entities.add(event.getString("event.source"));
            } else {
                entities.addAll(event.getJsonArray("runbook.plugin.entities"));
            }

            for (int index = 0; index < entities.size(); index++) {
                var context = event.copy();

                var eventId = CommonUtil.newEventId();

                context.put("event.id", eventId); // generate event id for each entity

                context.put("runbook.plugin.entities", new JsonArray().add(entities.getValue(index)));

                vertx.eventBus()
                        .send("event.add", new JsonObject().put("event.context", context)
                                .put("event.type", "ui.action.runbook.plugin.test")
                                .put("event.state", "queued")
                                .put("user.name", context.getString("user.name"))
                                .put("event.id", eventId));

                context.put("event.type", "runbook");

                // Runs that target an event source are marked REMOTE. runbook.plugin.entity.type
                // must be present, because equalsIgnoreCase is called on it.
                if (context.getString("runbook.plugin.entity.type").equalsIgnoreCase("event.source")) {

                    context.put("object.discovery.method", NMSConstants.DiscoveryMethod.REMOTE.name());
                }


                var pluginContext = context.getJsonObject("runbook.plugin.context");

                // With a timeout of t seconds, request.timeout becomes t times the entity count,
                // plus 1; 30 seconds and 3 entities give 91. Each run reads t from its own fresh
                // copy, so the value does not compound across runs. Without a timeout, 60 is set
                // and request.timeout is not, so the five-minute options apply.
                // runbook.plugin.context must be present.
                if (pluginContext.getValue("timeout") != null) {
                    pluginContext.put("request.timeout", pluginContext.getLong("timeout") * entities.size() + 1L);
                } else {
                    pluginContext.put("timeout", 60L);
                }

                context.put("event", "ui.action.runbook.plugin.test").put(".reply", "yes");

                // A GROUP entity type is rewritten to OBJECT. This happens after the REMOTE check
                // above.
                if (context.containsKey("runbook.plugin.entity.type") && context.getString("runbook.plugin.entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {
                    context.put("runbook.plugin.entity.type", APIConstants.Entity.OBJECT.getName());
                }

                vertx.eventBus()
                        .send("event.progress.update", new JsonObject()
                                .put("event.id", eventId)
                                .put("event.context", context)
                        );

                // The send timeout is request.timeout converted from seconds, so 91 becomes 91000
                // ms. It falls back to the five-minute options when request.timeout is missing or
                // not positive.
                vertx.eventBus()
                        .request("runbook", context, pluginContext.containsKey("request.timeout") && pluginContext.getLong("request.timeout") > 0 ? new DeliveryOptions().setSendTimeout(TimeUnit.SECONDS.toMillis(pluginContext.getLong("request.timeout"))) : DELIVERY_OPTIONS, response -> onRunbookPluginReply(context, response));

            }


        } catch (Exception exception) {
            LOGGER.error(exception);
            event.put("status", "fail")
                    .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                    .put("error.code", "MD031")
                    .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));

            notify(event, "ui.action.runbook.plugin.test");
        }
    }

    /**
     * Merges the first reply context after removeSensitiveFields, so the fields that method strips
     * never reach the UI reply. After extractError, success sets the success message and any other
     * status becomes MD106, keeping the extracted message. Missing reply contexts, or a failed
     * request, give MD031. notify always follows, after an optional debug log.
     */
    private void onRunbookPluginReply(JsonObject context, AsyncResult<Message<Object>> reply) {
        try {
            if (reply.succeeded()) {
                context.mergeIn((JsonObject) reply.result().body());

                var replyContexts = context.getJsonArray("event.reply.contexts");

                if (replyContexts != null && !replyContexts.isEmpty()) {

                    context.mergeIn(CommonUtil.removeSensitiveFields(replyContexts.getJsonObject(0), true));

                    ErrorMessageConstants.extractError(context);

                    if (context.containsKey("status") && context.getString("status").equalsIgnoreCase("succeed")) {

                        context.put("message", "Runbook Plugin tested successfully");

                    } else {
                        context.put("status", "fail").put("error.code", "MD106");
                    }
                } else {
                    context.put("status", "fail")
                            .put("error.code", "MD031")
                            .put("message", String.format("Runbook Plugin failed, Possible reason: %s", "reply contexts not found"));
                }
            } else {
                context.put("status", "fail")
                        .put("error.code", "MD031")
                        .put("message", String.format("Runbook Plugin failed, Possible reason: %s", reply.cause().getMessage()))
                        .put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace()));

            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        if (CommonUtil.debugEnabled()) {
            LOGGER.debug("Runbook was executed for " + context.getString("runbook.plugin.name") + " status : " + context.getString("status") + " Message : " + context.getString("message"));
        }

        notify(context, "ui.action.runbook.plugin.test");
    }

    /**
     * Tests a metric plugin on each target monitor: only id when the entity type is GROUP or id is
     * present, else every id in metric.plugin.entities. Each monitor gets a copy of the request
     * with its own event id, is announced, and is checked for enabled state and null-or-Up status.
     * It is then enriched and sent to router. send asks for no reply, so only disabled or down
     * monitors and exceptions are notified here, per monitor. metric.plugin.entity.type must be
     * present.
     */
    private void handleMetricPluginTest(Message<Object> message) {

        var event = (JsonObject) message.body();

        var entities = new JsonArray();

        // pluginContext is the request's own object, shared by all iterations and not taken from
        // the per-monitor copy. It is only read.
        JsonObject pluginContext = event.containsKey("metric.plugin.context") ? event.getJsonObject("metric.plugin.context") : null;

        if (event.getString("metric.plugin.entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName()) || event.containsKey("id")) {
            entities.add(event.getLong("id"));
        } else {
            entities.addAll(event.getJsonArray("metric.plugin.entities"));
        }


        for (int index = 0; index < entities.size(); index++) {

            var context = event.copy();

            var eventId = CommonUtil.newEventId();

            context.put("event.id", eventId);

            try {

                var object = ObjectConfigStore.getStore().getItem(entities.getLong(index));

                if (object.getJsonObject("object.context") != null) {

                    object.mergeIn(object.getJsonObject("object.context"));

                    object.remove("object.context");
                }

                vertx.eventBus()
                        .send("event.add",
                                new JsonObject().put("event.context", context)
                                        .put("event.type", "ui.action.metric.plugin.test")
                                        .put("event.state", "queued")
                                        .put("user.name", context.getString("user.name"))
                                        .put("event.id", eventId));

                var status = ObjectStatusCacheStore.getStore().getItem(object.getLong("id"));

                context.mergeIn(object);

                if (context.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && (status == null || status.equalsIgnoreCase("Up"))) // status may be null, so null or up is accepted
                {

                    // A credential profile chosen in the plugin context is copied to the top level
                    // before enrich, so enrich uses it instead of the metric row's profile.
                    if (pluginContext != null && pluginContext.containsKey("metric.plugin.credential.profile")) {
                        context.put("metric.plugin.credential.profile", pluginContext.getLong("metric.plugin.credential.profile"));
                    }

                    context.put("event.type", "metric.poll");

                    // The monitor's object.type is passed as metricType, which takes priority over
                    // metric.plugin.type in enrich's plugin lookup.
                    enrich(context, "metric.plugin.type", "metric.plugin.credential.profile", context.getString("object.type"));

                    if (pluginContext != null) {
                        // The plugin context is merged after enrich, so its values override the
                        // stored metric and credential fields.
                        context.mergeIn(pluginContext);
                        context.remove("metric.plugin.context");
                    }

                    context.put("timeout", context.getLong("timeout", 60L));

                    // url.endpoint is appended directly, so target "h:8080" with "/health" gives
                    // "h:8080/health".
                    if (context.getString("url.endpoint") != null) {
                        context.put("object.target", context.getString("object.target") + context.getString("url.endpoint"));
                    }

                    // A fresh id replaces the monitor id. metric.plugin is the plugin for
                    // metric.plugin.protocol, except that the SNMP topology-plugin name maps to
                    // SNMP_METRIC. metric.plugin.protocol must be present.
                    context.put("id", CommonUtil.newId())
                            .put("event", "ui.action.metric.plugin.test")
                            .put("metric.plugin", NMSConstants.MetricPlugin.valueOfName(!context.getString("metric.plugin.protocol").equalsIgnoreCase(NMSConstants.TopologyPluginType.SNMP.getName()) ? context.getString("metric.plugin.protocol") : NMSConstants.MetricPlugin.SNMP_METRIC.getName()).getName());

                    vertx.eventBus()
                            .send("event.progress.update", new JsonObject()
                                    .put("event.id", eventId)
                                    .put("event.context", context)
                            );

                    EventBusConstants.startEvent(eventId, Thread.currentThread().getName());

                    vertx.eventBus().send("router", context);

                } else {
                    context.put("status", "fail")
                            .put("error.code", "MD084")
                            .put("message", String.format("Metric Plugin test failed, Possible reason: %s", "Either Monitor is disabled or down"));

                    notify(context, "ui.action.metric.plugin.test");

                }
            } catch (Exception exception) {
                LOGGER.error(exception);

                context.put("status", "fail")
                        .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                        .put("error.code", "MD031")
                        .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));

                notify(context, "ui.action.metric.plugin.test");
            }
        }

    }

    /**
     * Lists monitors that can act as topology parents for a category. NETWORK answers straight
     * from the dependency mapper. CLOUD, VIRTUALIZATION, HCI, SDN and OTHER first collect the ids
     * of monitors of the parent types, then query dependencies for each and keep those with
     * dependents. Any other category answers with an empty list. Exceptions are only logged.
     */
    private void handleTopologyParentFetch(Message<Object> message) {

        var event = (JsonObject) message.body();

        try {
            var category = event.getString("object.category");

            if (category.equalsIgnoreCase(NMSConstants.Category.NETWORK.getName())) {

                EventBusConstants.publish(event.getString("session-id"), "ui.action.topology.parent.fetch",
                        event.put("dependency.parent", DependencyMapperConfigStore.getStore().getParents()));

            } else {

                var hierarchy = new AtomicBoolean(true);

                if (category.equalsIgnoreCase(NMSConstants.Category.CLOUD.getName())) {

                    event.put("dependency.parent", ObjectConfigStore.getStore().flatItemsByValues("object.type", new JsonArray().add(NMSConstants.Type.AWS_CLOUD.getName()).add(NMSConstants.Type.AZURE_CLOUD.getName()), "id"));

                } else if (category.equalsIgnoreCase(NMSConstants.Category.VIRTUALIZATION.getName())) {
                    event.put("dependency.parent", ObjectConfigStore.getStore().flatItemsByValues("object.type", new JsonArray(NMSConstants.VIRTUALIZATION_TYPES.stream().map(CommonUtil::getString).collect(Collectors.toList())), "id"));

                } else if (category.equalsIgnoreCase(NMSConstants.Category.HCI.getName())) {

                    event.put("dependency.parent", ObjectConfigStore.getStore().flatItemsByValues("object.type", new JsonArray(NMSConstants.HCI_TYPES.stream().map(CommonUtil::getString).collect(Collectors.toList())), "id"));

                } else if (category.equalsIgnoreCase(NMSConstants.Category.SDN.getName())) {

                    event.put("dependency.parent", ObjectConfigStore.getStore().flatItemsByValues("object.type", new JsonArray().add(NMSConstants.Type.CISCO_VMANAGE.getName()).add(NMSConstants.Type.CISCO_VEDGE.getName()), "id"));

                } else if (category.equalsIgnoreCase(NMSConstants.Category.OTHER.getName())) {

                    hierarchy.set(false); // UCS parents use a flat dependency query to check for any relation at all

                    event.put("dependency.parent", ObjectConfigStore.getStore().flatItems("object.type", NMSConstants.Type.CISCO_UCS.getName(), "id"));
                }
                // One promise is joined per candidate. onDependencyQueryReply completes its
                // promise after every outcome, so the join always finishes and the list is
                // published once, in reply arrival order.
                if (event.getJsonArray("dependency.parent") != null) {
                    var parents = new JsonArray();

                    var futures = new ArrayList<Future<Void>>();

                    for (var parent : event.getJsonArray("dependency.parent")) {
                        var future = Promise.<Void>promise();

                        futures.add(future.future());

                        // Each query asks for the candidate's local-domain dependencies without
                        // recursion, as a top-to-bottom hierarchy or, for OTHER, as a flat list.
                        vertx.eventBus().request("dependency.query", new JsonObject().put("entity.id", CommonUtil.getLong(parent)).put("object.category", NMSConstants.Category.valueOfName(category)).put(".reply", "yes").put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("recursive.dependencies", "no").put("dependency.format", hierarchy.get() ? AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName() : AIOpsConstants.DependencyFormat.FLAT.getName()), DELIVERY_OPTIONS, response -> onDependencyQueryReply(hierarchy, parents, parent, future, response));
                    }

                    Future.join(futures).onComplete(response -> publishParents(event, parents, response));

                } else {
                    EventBusConstants.publish(event.getString("session-id"), "ui.action.topology.parent.fetch",
                            event.put("dependency.parent", new JsonArray(new ArrayList<>(1))));
                }

            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    private static void publishParents(JsonObject event, JsonArray parents, AsyncResult<CompositeFuture> response) {
        EventBusConstants.publish(event.getString("session-id"), "ui.action.topology.parent.fetch",
                event.put("dependency.parent", parents));
    }

    /**
     * Keeps a candidate when its dependency reply shows a dependent. A hierarchy reply counts
     * unless result is present with missing or empty dependency.children, so a reply without
     * result is kept. A flat reply counts only when some entry has dependency.destination. Failed
     * requests are dropped.
     */
    private static void onDependencyQueryReply(AtomicBoolean hierarchy, JsonArray parents, Object parent, Promise<Void> future, AsyncResult<Message<Object>> response) {
        try {
            if (response.succeeded()) {

                var valid = true;

                var reply = (JsonObject) response.result().body();

                if (hierarchy.get()) {

                    var result = reply.getJsonObject("result");

                    if (result != null) {
                        if (result.getJsonArray("dependency.children") == null || result.getJsonArray("dependency.children").isEmpty()) {
                            valid = false;
                        }
                    }

                } else {
                    var validate = false;

                    var flat = reply.getJsonArray("result");

                    if (flat != null) {
                        for (var index = 0; index < flat.size(); index++) {
                            var topology = flat.getJsonObject(index);

                            if (topology.containsKey("dependency.destination")) {
                                validate = true;
                                break;
                            }
                        }
                    }

                    if (!validate) {
                        valid = false;
                    }
                }

                if (valid) {
                    parents.add(parent);
                }
            }


        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        future.complete();
    }

    /**
     * Passes the request to dependency.query as a local-domain query, with the category converted
     * to its enum, and publishes the reply body as-is on success. A failed request or an exception
     * publishes the request with status fail and MD031.
     */
    private void handleTopologyHierarchyFetch(Message<Object> message) {

        var event = (JsonObject) message.body();

        Promise<JsonObject> future = Promise.promise();

        try {
            event.put("event.type", "ui.action.topology.hierarchy.fetch").put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("object.category", NMSConstants.Category.valueOfName(event.getString("object.category")));

            vertx.eventBus().request("dependency.query", event, DELIVERY_OPTIONS, response -> onHierarchyQueryReply(future, event, response));

        } catch (Exception exception) {

            LOGGER.error(exception);

            future.complete(event.put("status", "fail").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031").put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }

        future.future().onComplete(response -> publishHierarchy(event, future, response));
    }

    /**
     * Reads the value from the promise, which the code above completes and never fails.
     */
    private static void publishHierarchy(JsonObject event, Promise<JsonObject> future, AsyncResult<JsonObject> response) {
        EventBusConstants.publish(event.getString("session-id"), "ui.action.topology.hierarchy.fetch", future.future().result());
    }

    private static void onHierarchyQueryReply(Promise<JsonObject> future, JsonObject event, AsyncResult<Message<Object>> response) {
        if (response.succeeded()) {
            future.complete((JsonObject) response.result().body());

        } else {
            future.complete(event.put("status", "fail").put("error", CommonUtil.formatStackTrace(response.cause().getStackTrace())).put("error.code", "MD031"));
        }
    }

    private void forwardTrackerStreamContext(Message<Object> message) {
        vertx.eventBus().send("tracker.stream.context", message.body());
    }

    private void forwardTrackerStreamStop(Message<Object> message) {
        vertx.eventBus().send("tracker.stream.stop", message.body());
    }

    private void forwardTrackerStreamStart(Message<Object> message) {
        vertx.eventBus().send("tracker.stream.start", message.body());
    }

    /**
     * Tests an SNMP OID group on one monitor. The group gets a random UUID id and the scalar or
     * tabular SNMP plugin. monitorId is read before the monitor record is merged in, and the
     * lookups below use it because id is replaced with a fresh one before the router request. An
     * enabled monitor with status null or Up gets its SNMP device metric context and credential
     * profile merged in, then is requested on router with the five-minute timeout; otherwise the
     * result is MD084.
     */
    @SuppressWarnings("rawtypes")
	private void runOidGroupTest(final Message message) {

        final JsonObject event = (JsonObject) message.body();
        final var eventId = CommonUtil.newEventId();
        event.put("event.id", eventId);
        final var future = Promise.<JsonObject>promise();
        try {
            final var monitorId = event.getLong("id");
            event.put("oid.group.id", CommonUtil.getString(UUID.randomUUID()))
                    .put("metric.plugin", event.getString("oid.group.type").equalsIgnoreCase(NMSConstants.OIDGroupType.SCALAR.getName()) ? NMSConstants.MetricPlugin.SNMP_SCALAR_METRIC.getName()
                            : NMSConstants.MetricPlugin.SNMP_TABULAR_METRIC.getName());

            event.mergeIn(ObjectConfigStore.getStore().getItem(monitorId));
            if (event.containsKey("object.context")) {
                event.mergeIn(event.getJsonObject("object.context"));
                event.remove("object.context");
            }
            vertx.eventBus().send("event.add", new JsonObject().put("event.context", event)
                    .put("event.type", "ui.action.oid.group.test")
                    .put("event.state", "queued")
                    .put("user.name", event.getString("user.name"))
                    .put("event.id", eventId));
            final var objectStatus = ObjectStatusCacheStore.getStore().getItem(monitorId);
            if (event.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && (objectStatus == null || objectStatus.equalsIgnoreCase("Up"))) {
                // The metric row is the monitor's SNMP device plugin row. Without it, the request
                // goes out with no stored metric context or credentials.
                final var metricConfig = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(monitorId, NMSConstants.getMetricPlugin(NMSConstants.Type.SNMP_DEVICE)));
                if (metricConfig != null) {
                    final var profile = CredentialProfileConfigStore.getStore().getItem(metricConfig.getLong("metric.credential.profile"));
                    // The profile is flattened and merged after metric.context, so profile keys
                    // win on shared names.
                    profile.mergeIn(profile.getJsonObject("credential.profile.context"));
                    profile.remove("credential.profile.context");
                    if (metricConfig.containsKey("metric.context")) {
                        event.mergeIn(metricConfig.getJsonObject("metric.context"));
                    }
                    event.mergeIn(profile);
                }
                event.put("event.id", eventId)
                        .put("event",
                                "ui.action.oid.group.test")
                        .put("metric.category",
                                event.getString("object.category"))
                        .put("metric.type", event.getString("object.type"))
                        .put("id", CommonUtil.newId())
                        .put("event.type",
                                "metric.poll")
                        .put(".reply", "yes");
                vertx.eventBus().send("event.progress.update",
                        new JsonObject().put("event.id", eventId)
                                .put("event.context", event));
                if (!event.containsKey("timeout")) {
                    event.put("timeout", 60);
                }
                vertx.eventBus().request("router", event, DELIVERY_OPTIONS, response ->
                        handleOidGroupTestReply(event, future, eventId, response));
            } else {
                event.put("status", "fail").put("error.code", "MD084").put("message", String.format("SNMP OID Group test failed, Possible reason: %s", "Either Monitor is disabled or down"));
                future.complete(event);
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            future.complete(event.put("status", "fail")
                .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                    .put("error.code", "MD031")
                    .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
		future.future().onComplete(reply -> notifyOidGroupTestResult(reply));
    }

    private void notifyOidGroupTestResult(AsyncResult result) {
		notify((JsonObject) result.result(), "ui.action.oid.group.test");
	}

	/**
	 * Interprets the router reply for an OID group test. After extractError, a succeed status for
	 * a scalar group turns result into an array: invalid OIDs that have an error message become
	 * fail entries, and every remaining OID value becomes a succeed entry. Tabular results stay as
	 * returned. Example: {o1: 5, invalid.oids: [o2, o3]} with errors [{oid: o2, message: m}] gives
	 * [{o2, fail, m}, {o1, 5, succeed}], and o3 is dropped. Other statuses use extractErrorCode
	 * with MD030.
	 */
	@SuppressWarnings("unused")
    private static void handleOidGroupTestReply(final JsonObject request, Promise future, long eventId, AsyncResult reply) {
        try {
            if (reply.succeeded()) {
                request.mergeIn((JsonObject) ((Message<?>) reply.result()).body());
                ErrorMessageConstants.extractError(request);
                if (request.containsKey("status") && request.getString("status").equalsIgnoreCase("succeed")) {
                if (request.containsKey("metric.plugin") && request.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_SCALAR_METRIC.getName())){
                    final JsonArray results = new JsonArray();
                    if (request.getJsonObject("result") != null) {
                        // valid.oids is removed first, and invalid.oids just below, so the forEach
                        // sees only OID-to-value pairs.
                        request.getJsonObject("result").remove("valid.oids");
                        final JsonArray invalidOIDs = request.getJsonObject("result").getJsonArray("invalid.oids");

                        if (invalidOIDs != null) {
                            request.getJsonObject("result").remove("invalid.oids");
                            final JsonObject errors = new JsonObject();
                            if (request.getJsonArray("errors") !=null) {
                                for (int i = 0; i < request.getJsonArray("errors").size(); i++) {
                                    if (request.getJsonArray("errors").getJsonObject(i).containsKey("oid")) {
                                        errors.put(request.getJsonArray("errors").getJsonObject(i).getString("oid"), request.getJsonArray("errors").getJsonObject(i).getString("message"));
                                    }
                                }
                            }
                            for (final Object invalidOID : invalidOIDs) {
                                if (errors.containsKey(CommonUtil.getString(invalidOID))) {
                                    results.add(new JsonObject().put("oid", invalidOID).put("status", "fail").put("message", errors.getString(CommonUtil.getString(invalidOID))));
                                }
                            }
                        }
                        request.getJsonObject("result").getMap().forEach((oid, value) -> results.add(new JsonObject().put("oid", oid)
                            .put("value", value).put("status", "succeed")));
                }
                    request.put("result", results);
                }
                future.complete(request.put("status", "succeed").put("error.code", "MD000")
                            .put("message", "SNMP OID Group tested successfully")
                            .put("event.id", eventId));
                } else {
                    ErrorMessageConstants.extractErrorCode(request, "SNMP OID Group test failed, Possible reason: %s", "MD030", null, null);
                    future.complete(request.put("status", "fail").put("event.id", eventId));
                }
            } else {
                future.complete(request.put("status", "fail").put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace())).put("errors", new JsonArray(new ArrayList<>(1))
                            .add(new JsonObject().put("message", String.format("SNMP OID Group test failed, Possible reason: %s", reply.cause().getMessage())).put("error.code", "MD031")))
                    .put("event.id", eventId)
                        .put("message", String.format("SNMP OID Group test failed, Possible reason: %s", reply.cause().getMessage())));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

	/**
	 * 
	 * Credential Profile check
	 * 
	 * @param message
	 * 
	 */

    private void runCredentialProfileTest(final Message message) {

        // Tests a credential profile. The profile comes from the request for type "create", or
        // from the store by id with its stored context flattened; an unknown id fails with MD084.
        // The request's credential.profile.context is then laid over it. object.ip is set from
        // target, and the protocol decides the plugin, the port and whether a port check is still
        // needed. HTTP profiles using OAuth with authorization code stop at a redirect URL; every
        // other profile is checked on a worker thread by runCredentialProfileCheck.
        final JsonObject event = (JsonObject) message.body();
        var eventId = CommonUtil.newEventId();
        event.put("event.id", eventId);
		try {
			vertx.eventBus().send("event.add", new JsonObject().put("event.context", event)
					.put("event.type", "ui.action.credential.profile.test")
                    .put("event.state", "queued").put("user.name", event.getString("user.name"))
                    .put("event.id", eventId));

            event.put("event.type", "ui.action.credential.profile.test");
            var available = true;

            JsonObject pluginEngineContext = new JsonObject();
			if (event.getString("type").equalsIgnoreCase("create")) {
                pluginEngineContext.mergeIn(event.getJsonObject("credential.profile.context"))
						.put("credential.profile.name", event.getString("credential.profile.name"))
						.put("credential.profile.protocol", event.getString("credential.profile.protocol"));
			} else if (CredentialProfileConfigStore.getStore().existItem(event.getLong("id"))) {
                final JsonObject credential = CredentialProfileConfigStore.getStore().getItem(event.getLong("id"));
                if (credential != null && !credential.isEmpty()) {
                    credential.mergeIn(credential.getJsonObject("credential.profile.context"));
                    pluginEngineContext.mergeIn(credential);
                }
            } else {
                available = false;
                event.put("error.code", "MD084").put("status", "fail").put("message", ErrorMessageConstants.CREDENTIAL_PROFILE_TEST_FAILED_NOT_FOUND);
                notify(event, "ui.action.credential.profile.test");
            }

            if (available) {

                if (event.containsKey("credential.profile.context")) {
                    pluginEngineContext.mergeIn(event.getJsonObject("credential.profile.context"));
                    pluginEngineContext.remove("credential.profile.context");
                }

                event.remove("credential.profile.context");
                event.put("object.ip", event.getString("target"));

                // A status of true tells runCredentialProfileCheck to skip its TCP port check. The
                // CLI path and the SNMP fallback set it.
                final var status = new AtomicBoolean(false);
                final var protocol = NMSConstants.Protocol.valueOfName(event.getString("credential.profile.protocol"));

                var oAuthType = false;
                if (protocol == NMSConstants.Protocol.SSH || protocol == NMSConstants.Protocol.TELNET) {

					// Without a port in the profile, TELNET uses TELNET_PORT and SSH uses
					// SSH_PORT.
					event.put("port", pluginEngineContext.getInteger("port", (protocol == NMSConstants.Protocol.TELNET ? GlobalConstants.TELNET_PORT : GlobalConstants.SSH_PORT)));
                    // cli.enabled "yes", matched case-sensitively, switches to the GO engine in
                    // the NETWORK category with object.target set. The ping and port checks for
                    // CLI happen in runCredentialProfileCheck.
                    if (pluginEngineContext.containsKey("cli.enabled") && pluginEngineContext.getString("cli.enabled").equals("yes")) {
                        event.put("plugin.engine", PluginEngineConstants.PluginEngine.GO.getName());
                        event.put("object.target", event.getString("object.ip"));
						event.put("object.category",
								NMSConstants.Category.NETWORK.getName());
                        status.set(true);
                    } else {
                        event.put("metric.plugin", NMSConstants.MetricPlugin.LINUX.getName());
                    }
                 }else if (protocol == NMSConstants.Protocol.POWERSHELL) {
                    // PowerShell profiles are always tested on port 5985; any port in the profile
                    // is not used.
                    event.put("port", 5985);
					event.put("metric.plugin",
							NMSConstants.MetricPlugin.WINDOWS.getName());
                } else if(protocol == NMSConstants.Protocol.HTTP_HTTPS && NMSConstants.AuthenticationType.OAUTH.getName().equalsIgnoreCase(pluginEngineContext.getString("authentication.type")) &&
                  NMSConstants.OAuthGrantType.AUTHORIZATION_CODE.getName().equalsIgnoreCase(pluginEngineContext.getString("grant.type"))){
                // The redirect URL sends the browser to authentication.url with the client id, the
                // redirect URL, the scopes joined by spaces, and a state that is the JSON of
                // session-id and event type; scopes ["a", "b"] give scope "a b". The merged
                // context goes to oauth.context.update, and the UI is notified with status
                // running. No worker check runs for this case.
                oAuthType = true;
                    final var clientId = pluginEngineContext.getString("client.id");
                    final var authURL = pluginEngineContext.getString("authentication.url");
                    final var redirectURL = pluginEngineContext.getString("redirect.url");
                    final var scopes = pluginEngineContext.getJsonArray("scopes");
                    pluginEngineContext.mergeIn(event);
                    event.put("redirect.url", String.format(authURL + "?client_id=%s&response_type=code&redirect_uri=%s&scope=%s&state=%s&access_type=offline&prompt=consent",
                        clientId, redirectURL, StringUtils.join(scopes.getList(), " "), new JsonObject().put("session-id", event.getString("session-id"))
                            .put("event.type", "ui.action.credential.profile.test").encode()));
                    event.put("status", "running").put("message", "Requesting an access token");
                    Bootstrap.vertx().eventBus().send("oauth.context.update", pluginEngineContext);
                    notify(event, "ui.action.credential.profile.test");
                }else {
                    // Every other protocol is tested as an SNMP device on port 161, with no port
                    // check.
                    event.put("metric.plugin", NMSConstants.MetricPlugin.SNMP_DEVICE.getName());
                    event.put("port", 161);
                    status.set(true);
                }
                if(!oAuthType) {
                    if(!event.containsKey("plugin.engine")) {
                        // The engine is derived from metric.plugin unless the CLI path already
                        // chose one. A null engine name falls back to PYTHON.
                        event.put("plugin.engine", PluginEngineConstants.getPluginEngine(event.getString("metric.plugin")));
                    }
                    // The plugin receives the merged profile as the only entry of
                    // discovery.credential.profiles.
                    event.put("discovery.credential.profiles", new JsonArray(new ArrayList<>(1)).add(pluginEngineContext));

                    final var engine = event.getString("plugin.engine") != null ? PluginEngineConstants.PluginEngine.valueOfName(event.getString("plugin.engine"))  : PluginEngineConstants.PluginEngine.PYTHON;
                    vertx.eventBus().send("event.progress.update", new JsonObject().put("event.id", eventId)
                            .put("event.context", event));
                    // executeBlocking keeps the ping, port checks and worker process off the event
                    // loop. notifyCredentialProfileTestResult reports whatever event the check
                    // completes with.
                    vertx.executeBlocking(promise -> runCredentialProfileCheck(eventId, pluginEngineContext, event, status, engine, promise), asyncResult ->
                            notifyCredentialProfileTestResult(asyncResult));
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            event.put("status", "fail").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031")
                    .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));
            notify(event, "ui.action.credential.profile.test");
        }
    }

    private void notifyCredentialProfileTestResult(AsyncResult result) {
		notify((JsonObject) result.result(), "ui.action.credential.profile.test");
	}

    /**
	 * 
	 * check credential config on machine
	 * 
	 */

	private static void runCredentialProfileCheck(long eventId, final JsonObject credentialProfile, final JsonObject event, AtomicBoolean status, PluginEngineConstants.PluginEngine engine, Promise promise) {
        // Runs on a worker thread. CLI profiles first need a ping and a port connection; each
        // failure completes with MD001 or MD002. Profiles without a preset status need a TCP
        // connection to target:port; success publishes an interim "Connected to port N" message to
        // the session, and failure completes with MD002. When both checks pass, a worker process
        // is run synchronously with a default 60 second timeout, and its output decides the
        // result.
        try {
            var available = true;
            EventBusConstants.startEvent(eventId, Thread.currentThread().getName());
            if (credentialProfile.containsKey("cli.enabled") && credentialProfile.getString("cli.enabled").equals("yes")) {
                available = false;
                event.mergeIn(credentialProfile).put("config.work.logs", new JsonObject()).put("event", "ui.action.credential.profile.test")
                        .put("event.id", eventId)
                        .put("plugin.engine.request", PluginEngineConstants.PluginEngineRequest.CONFIG.getName())
                        .put("config.operation", ConfigConstants.ConfigOperation.TEST.getName())
						.put("event.timestamp", System.currentTimeMillis())
                        .put("timeout", 60)
                        .put(".reply", "yes");
                // Ping passes 3 as its second argument and ping.check.retries, default 3, as the
                // retry count. The port defaults to ConfigConstants.SSH_PORT, with the global port
                // timeout.
                if (PingUtil.isReachable(event.getString("object.ip"), 3, event.getInteger("ping.check.retries", 3), eventId)) {
                    if (PortUtil.isConnected(event.getString("object.ip"), event.getInteger("port", ConfigConstants.SSH_PORT), GlobalConstants.PORT_TIMEOUT_SECONDS)) {
                        available = true;
                    } else {
                        event.put("status", "fail").put("error.code", "MD002").put("message", String.format("Connection to port %s failed", event.getInteger("port", ConfigConstants.SSH_PORT))).put("error", event.getString("message"));
                        promise.complete(event);
                    }
                } else {
                    event.put("status", "fail").put("error.code", "MD001").put("message", String.format("Host/IP Unreachable: %s", event.getString("object.ip"))).put("error", event.getString("message"));
                    promise.complete(event);
                }

            }

            if (!status.get()) {
                status.set(PortUtil.isConnected(event.getString("target"), event.getInteger("port")));
                if (status.get()) {
                    EventBusConstants.publish(event.getString("session-id"), event.getString("event.type"), event.put("message", String.format("Connected to port %s", event.getInteger("port"))));
                } else {
                    promise.complete(event.put("status", "fail").put("error.code", "MD002").put("message", String.format("Connection to port %s failed", event.getInteger("port"))));
                }
                EventBusConstants.updateEvent(eventId, String.format("Port check ran at %s", DateTimeUtil.timestamp()));
            }

            if (status.get() && available) {
                event.remove("message");
                if (event.containsKey("cli.enabled") && event.getString("cli.enabled").equals("yes")) {

                    event.put("event.type", "plugin.engine");
                } else {
                    event.put("event.type", "discovery");
                }

                // When a monitor already exists with this IP, its category is copied onto the
                // event for the plugin run.
                if (ObjectConfigStore.getStore().getItemByValue("object.ip", event.getString("object.ip")) != null) {
                    event.put("object.category", ObjectConfigStore.getStore().getItemByValue("object.ip", event.getString("object.ip")).getString("object.category"));
                }

                final ArrayList<Long> eventIds = new ArrayList<>(1);
                eventIds.add(eventId);

                final HashMap<Long, JsonObject> events = new HashMap<>();
                events.put(eventId, event);

                // spawnWorker runs synchronously with a one-entry event map and id list for this
                // single test, using the event's timeout (default 60) and the chosen engine.
                final JsonObject eventOutput = WorkerUtil.spawnWorker(events, event, eventIds, event.getInteger("timeout", 60), false, engine, System.currentTimeMillis(), false);

                final var error = NMSConstants.getErrorCode(eventOutput);

				// Only error code MD115 counts as a killed process. With no output, that case
				// becomes status timeout with MD115, and any other code becomes fail with MD031.
				final var errorMessage = error.equalsIgnoreCase("MD115") ? "Timed out: Process was killed" : "Internal error";
				if (eventOutput.containsKey("result") && !eventOutput.getString("result").isEmpty()) {
					// result holds base64-encoded JSON parts joined by a fixed separator. Each
					// part is decoded and replaces eventOutput, and its status picks success with
					// MD000 or a fail through extractErrorCode with MD029.
					for (final String response : eventOutput.getString("result").split("_\\|@#\\|_")) {
						eventOutput.clear().mergeIn(new JsonObject(new String(Base64.getDecoder().decode(response.trim().replace("_|@#|_", "")))));
						ErrorMessageConstants.extractError(eventOutput);
						if (eventOutput.containsKey("status") && eventOutput.getString("status").equalsIgnoreCase("succeed")) {
							promise.complete(eventOutput.put("error.code", "MD000").put("message", "Successful"));
						} else {
							ErrorMessageConstants.extractErrorCode(eventOutput, "Credential profile test failed, reason: %s", "MD029", null, null);
							promise.complete(eventOutput.put("status", "fail"));
						}
					}
				} else {
					promise.complete(
							event.put("status", errorMessage.equalsIgnoreCase("Timed out: Process was killed") ? "timeout"
									: "fail")
									.put("error.code",
											errorMessage.equalsIgnoreCase("Timed out: Process was killed") ? "MD115"
													: "MD031")
									.put("message", String.format("Credential profile test failed, reason: %s", errorMessage)));
				}
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            // An exception whose message contains the killed-process text is reported as timeout
            // with MD115. Any other exception is reported as fail with MD031 and its stack.
            if (exception.getMessage() != null && exception.getMessage().contains("Timed out: Process was killed")) {
				promise.complete(event.put("status", "timeout").put("error.code", "MD115").put("message", "Timed out: Process was killed"));
            } else {
                promise.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Credential profile test failed, reason: %s", exception.getMessage())).put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
            }
        }
        
	}

  /**
   * Sends or verifies an email one-time password for the calling user. A configured mail server
   * and a non-blank user.email are required. Type "create" generates an OTP, stores it with the
   * creation time under the user's email in ActiveUserCacheStore, and mails it. Any other type
   * checks the request's otp against that entry. The outcome reaches notify through a promise.
   */
  private void handleTwoFactorAuthenticationTest(Message<JsonObject> message) {

    final JsonObject event = message.body();

    final Promise<JsonObject> future = Promise.promise();

    long eventId = CommonUtil.newEventId();

    event.put("event.id", eventId);

    vertx.eventBus().send("event.add", new JsonObject()
      .put("event.context", event).put("event.type", "ui.action.two.factor.authentication.test")
      .put("user.name", event.getString("user.name")).put("event.id", eventId));

    try {

      if(MailServerConfigStore.getStore().isConfigured()) {

        JsonObject user = UserConfigStore.getStore().getItemByValue("user.name", event.getString("user.name"));

        if (user != null && user.containsKey("user.email") && !user.getString("user.email").trim().isEmpty()) {

          if (event.getString("type").equalsIgnoreCase("create")) {

            final int otp = TwoFactorAuthenticationUtil.generateOTP();

            // expiry.time holds the creation time in milliseconds, and verification measures age
            // from it. A later create for the same email replaces the entry, so only the newest
            // code is accepted.
            ActiveUserCacheStore.getStore().updateItem(user.getString("user.email"), new JsonObject()
              .put("otp", otp).put("expiry.time", System.currentTimeMillis()));

            // StringSubstitutor fills the ${user.name} and ${otp} placeholders in the HTML
            // template. The lock icon and the common inline icons are attached inline so the
            // template's cid references resolve.
            Notification.sendEmail(new JsonObject()
              .put("email.notification.attachment.disposition.type", "inline")
              .put("email.notification.attachment.type", "image/png")
              .put("email.notification.attachments", new JsonArray().add("security-lock.png")
                .addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
              .put("email.notification.subject", "Your One-Time Password")
              .put("email.notification.recipients", new JsonArray().add(user.getString("user.email")))
              .put("email.notification.content", new StringSubstitutor(new JsonObject().put("user.name", user.getString("user.name"))
                .put("otp", otp).getMap()).replace("<!doctype html> <html> <head> <meta charset=\"utf-8\"> <title>Examplesoft AIOps - Authentication Code</title> </head> <body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"> <table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\" border-collapse: collapse; font-family: Arial, Helvetica, sans-serif; background:#F3F6F8;\"> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"40\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" width=\"650\" valign=\"top\" align=\"center\"> <a href=\"https://www.examplesoft.example/\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px; height:25px;\" src=\"cid:logo.png\" alt=\"examplesoft\" /></a> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"24\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" valign=\"top\" align=\"center\"> <table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\" padding:0 24px; border-top: 4px solid #009DDC; background:#fff;\"> <tbody> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"24\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0; text-align: center;\"><img width=\"37\" height=\"37\" style=\"width:37px; height:37px;\" src=\"cid:security-lock.png\" alt=\"Examplesoft AIOps - Authentication Code\" /></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"10\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0; text-align: center;\"> <h1 style=\"font-size: 16px; color:#364658; font-family: Arial, Helvetica, sans-serif; margin:0; padding:0 0 5px;\"> Examplesoft AIOps - Authentication Code</h1> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"32\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"16\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <p style=\"font-size:#364658; font-size:11px; line-height:16px; padding:0; margin:0;\">Hi ${user.name}, </p> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"12\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <p style=\"font-size:#364658; font-size:11px; line-height:16px; padding:0 0 12px 0; margin:0;\"> The One Time Password (OTP) to access Examplesoft AIOps is ${otp}.<br /> The OTP is valid for 3 minutes.</p> <p style=\"font-size:#364658; font-size:11px; line-height:16px; padding:0; margin:0;\">For your security, please do not share this OTP to anyone.</p> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"12\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <p style=\"font-size:#364658; font-size:11px; line-height:16px; padding:0; margin:0;\"> Best regards,<br />Examplesoft team </p> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"16\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr style=\"margin:0; padding:0;\"> <td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td colspan=\"3\" style=\"margin:0; padding:0;\"> <p style=\"color:#364658; font-size:10px; line-height:14px; text-align:center; margin:0; padding:0 0 5px;\"> <strong>Disclaimer:</strong> This is an automated message generated by Examplesoft.Please do not reply to this email.<br /> For any queries, reach out to your System Admin</p> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td> </tr> </tbody> </table> </td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"24\"></td> </tr> <tr align=\"center\" ; style=\"margin:0; padding:0; text-align: center;\"> <td style=\"margin:0; padding:0;\"> <p style=\"font-size:10px; margin:0; padding:0; color:#7B8FA5;\">For more details, visit <a style=\"color:#009DDC; text-decoration: none;\" href=\"https://www.examplesoft.example/\" target=\"_blank\">www.examplesoft.example</a></p> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"16\"></td> </tr> <tr align=\"center\" style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\" border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr> <td><a href=\"https://www.facebook.com/examplesoft\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:fb.png\" alt=\"Facebook\" /></a></td> <td><a href=\"https://twitter.com/ExamplesoftSystems\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:twitter.png\" alt=\"Twitter\" /></a> </td> <td><a href=\"https://www.linkedin.com/company/examplesoft/\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\" /></a> </td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"32\"></td> </tr> </table> </body> </html>").getBytes(StandardCharsets.UTF_8)));

            future.complete(event.put("error.code", "MD000").put("status", "succeed").put("message", "OTP has been sent to designated mail successfully"));
          } else {

            JsonObject item = ActiveUserCacheStore.getStore().getItem(user.getString("user.email"));

            // A code counts as expired when no entry exists, the entry has no time, or its age is
            // 3 minutes or more. Created at t, it is still valid at t plus 179999 ms, and at t
            // plus 180000 ms it is deleted and rejected.
            if (item == null || !item.containsKey("expiry.time") || System.currentTimeMillis() - item.getLong("expiry.time") >= TimeUnit.MINUTES.toMillis(3)) {

              ActiveUserCacheStore.getStore().deleteItem(user.getString("user.email"));

              future.complete(event.put("status", "fail").put("error.code", "MD083").put("message", "Your One-Time Password (OTP) has expired. Please request a new code to continue"));
            } else {
              // Both values are read as Integers, so otp must arrive as a JSON number. A match
              // deletes the entry, so each code works once. A wrong code leaves the entry in place
              // for another try before expiry.
              if (Objects.equals(item.getInteger("otp"), event.getInteger("otp"))) {
                // DELETE
                ActiveUserCacheStore.getStore().deleteItem(user.getString("user.email"));
                future.complete(event.put("error.code", "MD000").put("status", "succeed").put("message", "Email ID has been validated successfully."));
              } else {
                future.complete(event.put("status", "fail").put("error.code", "MD083").put("message", "Provided OTP is invalid"));
              }
            }
          }

        } else {

          future.complete(event.put("status", "fail").put("error.code", "MD083").put("message", "Email address is not updated in the user profile"));
        }
      } else {

        future.complete(event.put("status", "fail").put("error.code", "MD084").put("message", "The mail server settings are not configured. Please ensure they are set up correctly."));
      }
    } catch (Exception exception) {

      LOGGER.error(exception);

      future.complete(event.put("status", "fail")
        .put("error.code", "MD031")
        .put("message", exception.getMessage())
        .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
    }

    future.future().onComplete(this::onTwoFactorAuthenticationTestComplete);
  }

  private void onTwoFactorAuthenticationTestComplete(AsyncResult<JsonObject> result) {

    notify(result.result(), "ui.action.two.factor.authentication.test");
  }

  /**
   * Checks a proxy by fetching target through it. A new WebClient is built for this test with
   * trust-all TLS and host verification off, and it is closed when the promise completes. Proxy
   * credentials are applied only when both username and password are present. The timeout is
   * proxy.server.timeout seconds times 1000, default 60000 ms. Only HTTP 200 succeeds; any other
   * status reports the body with MD083, and a transport error reports MD056.
   */
  private void handleProxyServerTest(Message<JsonObject> message) {

    final JsonObject event = message.body();

    final Promise<JsonObject> future = Promise.promise();

    long eventId = CommonUtil.newEventId();

    event.put("event.id", eventId);

    vertx.eventBus().send("event.add", new JsonObject()
      .put("event.context", event).put("event.type", "ui.action.proxy.server.test")
      .put("user.name", event.getString("user.name")).put("event.id", eventId));

    final ProxyOptions proxyOptions = new ProxyOptions()
      .setHost(event.getString("proxy.server.host"))
      .setPort(event.getInteger("proxy.server.port"));

    if (event.getString("proxy.server.username") != null && event.getString("proxy.server.password") != null) {

      proxyOptions.setUsername(event.getString("proxy.server.username"))
        .setPassword(event.getString("proxy.server.password"));
    }

    final WebClient webClient = WebClient.create(vertx, new WebClientOptions()
      .setTrustAll(true)
      .setVerifyHost(false)
      .setProxyOptions(proxyOptions));

    try {

      webClient.getAbs(event.getString("target"))
        .timeout(event.containsKey("proxy.server.timeout") ? event.getInteger("proxy.server.timeout") * 1000 : 60 * 1000)
        .send(response -> onProxyServerResponse(future, event, response));
    } catch (Exception exception) {

      LOGGER.error(exception);

      future.complete(event.put("status", "fail")
        .put("error.code", "MD031")
        .put("message", String.format("Proxy Server Test Failed. Possible reason: %s", exception.getMessage()))
        .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
    }

    future.future().onComplete(result -> onProxyServerTestComplete(webClient, result));
  }

  private void onProxyServerTestComplete(WebClient webClient, AsyncResult<JsonObject> result) {

    webClient.close();

    notify(result.result(), "ui.action.proxy.server.test");
  }

  private static void onProxyServerResponse(Promise future, JsonObject event, AsyncResult result) {

    if (result.succeeded()) {
      if (((HttpResponse) result.result()).statusCode() == 200) {

        future.complete(event.put("error.code", "MD000")
          .put("status", "succeed")
          .put("message", "Proxy server tested successfully"));
      } else {

        future.complete(event.put("status", "fail")
          .put("error.code", "MD083")
          .put("message", String.format("Proxy Server Test Failed. Possible reason: %s", ((HttpResponse) result.result()).bodyAsString())));
      }
    } else {

      LOGGER.error(result.cause());

      future.complete(event.put("status", "fail")
        .put("error.code", "MD056")
        .put("message", String.format("Proxy Server Test Failed. Possible reason: %s", result.cause().getMessage()))
        .put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
    }
  }

  /**
   * Sends a real test SMS by putting the URL-encoded target and message into the gateway URL in
   * place of the $$number$$ and $$message$$ markers; "hi there" becomes "hi+there". The shared
   * proxy client is used only when proxy.enabled is "yes" and proxy options exist. The request
   * times out after 120 seconds.
   */
  private void handleSmsGatewayTest(Message<JsonObject> message) {

    final JsonObject event = message.body();

    final Promise<JsonObject> future = Promise.promise();

    long eventId = CommonUtil.newEventId();

    vertx.eventBus().send("event.add", new JsonObject()
      .put("event.context", event).put("event.type", "ui.action.sms.gateway.test")
      .put("user.name", event.getString("user.name")).put("event.id", eventId));

    try {

      final WebClient webClient = event.getValue("proxy.enabled") != null
        && event.getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null
        ? WebClientUtil.getProxyWebClient() : WebClientUtil.getWebClient();

      webClient.getAbs(event.getString("sms.gateway.url")
          .replace("$$number$$", URLEncoder.encode(event.getString("target"), StandardCharsets.UTF_8))
          .replace("$$message$$", URLEncoder.encode(event.getString("message"), StandardCharsets.UTF_8)))
        .timeout(120000L)
        .send(response -> onSmsGatewayResponse(future, event, response));
    } catch (Exception exception) {

      LOGGER.error(exception);

      future.complete(event.put("status", "fail")
        .put("error.code", "MD031")
        .put("message", String.format("SMS Gateway Test Failed. Possible reason: %s", exception.getMessage()))
        .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
    }

    future.future().onComplete(this::onSmsGatewayTestComplete);
  }

  private void onSmsGatewayTestComplete(AsyncResult<JsonObject> result) {

    notify(result.result(), "ui.action.sms.gateway.test");
  }

  private static void onSmsGatewayResponse(Promise future, JsonObject event, AsyncResult result) {

    if (result.succeeded()) {
      if (((HttpResponse) result.result()).statusCode() == 200) {

        final String output = ((HttpResponse) result.result()).bodyAsString().toLowerCase();

        // A 200 response still fails with MD025 when the lowercased body contains any known
        // gateway error code. A code containing uppercase letters can therefore never match.
        if (Notification.SMS_GATEWAY_ERROR_CODES.stream().anyMatch(output::contains)) {

          future.complete(event.put("error.code", "MD025").put("status", "fail")
            .put("message", String.format("SMS Gateway Test Failed. Possible reason: %s", ((HttpResponse) result.result()).bodyAsString())));
        } else {

          future.complete(event.put("error.code", "MD000").put("status", "succeed")
            .put("message", "SMS gateway tested successfully"));
        }
      } else {

        future.complete(event.put("status", "fail")
          .put("error.code", "MD083")
          .put("message", String.format("SMS Gateway Test Failed. Possible reason: %s", ((HttpResponse) result.result()).bodyAsString())));
      }
    } else {

      LOGGER.error(result.cause());

      future.complete(event.put("status", "fail")
        .put("error.code", "MD056")
        .put("message", String.format("SMS Gateway Test Failed. Possible reason: %s", result.cause().getMessage()))
        .put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
    }
  }

  /**
   * Tests a log forwarder destination. For TCP it opens a connection, with reconnect attempts and
   * interval (retry seconds times 1000) from configuration. For UDP, which has no connection to
   * open, reachability is judged by a ping on a worker thread. Any other or missing
   * log.forwarder.type gets no reply.
   */
  private void handleLogForwarderProfileTest(Message<JsonObject> message) {

    final JsonObject event = message.body();

    long eventId = CommonUtil.newEventId();

    vertx.eventBus().send("event.add", new JsonObject()
      .put("event.context", event).put("event.type", "ui.action.log.forwarder.profile.test")
      .put("user.name", event.getString("user.name")).put("event.id", eventId));

    try {
      if (event.containsKey("log.forwarder.type") && event.getString("log.forwarder.type").equalsIgnoreCase("tcp")) {

        try {

          // The destination port arrives as a string and is converted. The NetClient retries with
          // its reconnect settings before the connect future fails.
          Bootstrap.vertx().createNetClient(new NetClientOptions()
              .setReconnectAttempts(MotadataConfigUtil.getLogForwarderTCPRetries())
              .setReconnectInterval(MotadataConfigUtil.getLogForwarderTCPRetrySeconds() * 1000L))
            .connect(CommonUtil.getInteger(event.getString("log.forwarder.destination.port")), event.getString("log.forwarder.destination.ip"))
            .onComplete(result -> onTcpConnectResult(event, result));
        } catch (Exception exception) {

          LOGGER.error(exception);

          event.put("status", "fail")
            .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
            .put("error.code", "MD031")
            .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));

          notify(event, "ui.action.log.forwarder.profile.test");
        }
      } else if (event.containsKey("log.forwarder.type") && event.getString("log.forwarder.type").equalsIgnoreCase("udp")) {

        vertx.<Boolean>executeBlocking(promise -> promise.complete(PingUtil.isReachable(event.getString("log.forwarder.destination.ip"), 3, event.getInteger("ping.check.retries", 3), eventId)), result -> {
        if (result.succeeded() && Boolean.TRUE.equals(result.result())) {

          LOGGER.info("UDP Connection established successfully...");

          event.put("status", "succeed")
            .put("error.code", "MD000")
            .put("message", "Log Forwarder connection established successfully");

          notify(event, "ui.action.log.forwarder.profile.test");
        } else {

          LOGGER.info("Failed to established UDP connection, " + String.format("Host/IP Unreachable: %s", event.getString("log.forwarder.destination.ip")));

          event.put("status", "fail")
            .put("error.code", "MD047")
            .put("message", String.format("Log Forwarder Connection Failed. Possible reason: %s", String.format("Host/IP Unreachable: %s", event.getString("log.forwarder.destination.ip"))))
            .put("error", String.format("Host/IP Unreachable: %s", event.getString("log.forwarder.destination.ip")));

          notify(event, "ui.action.log.forwarder.profile.test");
        }
        });
      }
    } catch (Exception exception) {

      LOGGER.error(exception);

      event.put("status", "fail")
        .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
        .put("error.code", "MD031")
        .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));

      notify(event, "ui.action.log.forwarder.profile.test");
    }

  }

  /**
   * On success the UI is notified first and the socket is then closed, since only the ability to
   * connect is being tested.
   */
  private void onTcpConnectResult(JsonObject event, AsyncResult result) {

    if (result.succeeded()) {

      LOGGER.info("TCP Connection established successfully...");

      event.put("status", "succeed")
        .put("error.code", "MD000")
        .put("message", "Log Forwarder connection established successfully");

      notify(event, "ui.action.log.forwarder.profile.test");

      ((NetSocket) result.result()).close();
    } else {

      LOGGER.info("Failed to established TCP connection, " + result.cause().getMessage());

      event.put("status", "fail")
        .put("error.code", "MD047")
        .put("message", String.format("Log Forwarder Connection Failed. Possible reason: %s", result.cause().getMessage()))
        .put("error", result.cause().getMessage());

      notify(event, "ui.action.log.forwarder.profile.test");
    }
  }

  /**
   * Tests a mail server by sending a real test message. A credential profile other than the
   * default one selects OAuth: a token is requested with a 15 second timeout and becomes the
   * XOAUTH2 password. Otherwise LOGIN is used. Login is required, with username and password set,
   * when mail.server.authentication is "yes", and disabled otherwise. Proxy options apply when
   * proxy.enabled is "yes" and a proxy is configured.
   */
  private void handleMailServerTest(Message message) {

    var event = (JsonObject) message.body();

    var eventId = CommonUtil.newEventId();

    var future = Promise.<JsonObject>promise();

    vertx.eventBus().send("event.add", new JsonObject().put("event.context", event).put("event.type", "ui.action.mail.server.test").put("user.name", event.getString("user.name")).put("event.id", eventId));

    try {

      var configs = new io.vertx.ext.mail.MailConfig()
      .setHostname(event.getString("mail.server.host"))
      .setPort(event.getInteger("mail.server.port"));

      if (event.getValue("proxy.enabled") != null && event.getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null) {

        configs.setProxyOptions(WebClientUtil.getProxyOptions());
      }

      var mailMessage = new MailMessage();

      // timeout is given in seconds, defaults to 50
      configs.setConnectTimeout((event.containsKey("timeout") ? event.getInteger("timeout") : 50) * 1000);

      if (CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE != event.getLong("mail.server.credential.profile")) {

        var credentials = CredentialProfileConfigStore.getStore().getItem(event.getLong("mail.server.credential.profile"));

        configs.setUsername(event.getString("mail.server.username"));

        Bootstrap.vertx().eventBus().request("oauth.token.generate", credentials,
        new DeliveryOptions().setSendTimeout(15000L),
        reply -> onOAuthTokenReceived(configs, event, mailMessage, future, reply));
      } 
      
      else {

        if (event.containsKey("mail.server.authentication") && event.getString("mail.server.authentication").equalsIgnoreCase("yes")) {

          configs.setUsername(event.getString("mail.server.username")).setPassword(event.getString("mail.server.password"));

          configs.setLogin(LoginOption.REQUIRED);
        } 
        else {

          configs.setLogin(LoginOption.DISABLED);
        }

        // Plain authentication is restricted to the LOGIN method whether or not login is required.
        configs.setAuthMethods("LOGIN");

        buildMessage(event, configs, mailMessage);

        sendEmail(event, configs, mailMessage, future);
      }
    } 
    catch (Exception exception) {

      LOGGER.error(exception);

      future.complete(event.put("status", "fail")
      .put("error.code", "MD031")
      .put("message", String.format("Email server test failed. Possible reason: %s", exception.getMessage()))
      .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
    }

    future.future().onComplete(reply -> onMailServerTestComplete(reply));
  }

  private void onMailServerTestComplete(AsyncResult result) {

    notify((JsonObject) result.result(), "ui.action.mail.server.test");
  }

  /**
   * The token from the reply body becomes the password and XOAUTH2 the only auth method. The
   * message is then built and sent as on the plain path. A failed token request fails the promise
   * with its cause.
   */
  private void onOAuthTokenReceived(MailConfig configs, JsonObject event, MailMessage mailMessage, Promise future, AsyncResult result) {

    if (result.succeeded()) {

      configs.setPassword(((Message) result.result()).body().toString());

      configs.setAuthMethods("XOAUTH2");

      buildMessage(event, configs, mailMessage);

      sendEmail(event, configs, mailMessage, future);
    } 
    else {

      future.fail(result.cause());
    }
  }

  /**
   * Tests LDAP by opening a connection on a worker thread. Primary host, fully qualified domain,
   * user name, password and port are required, and a missing one fails with MD022 without
   * connecting. The secondary host and protocol are optional and passed through.
   */
  private void handleLdapServerTest(Message message) {

    var event = (JsonObject) message.body();

    var eventId = CommonUtil.newEventId();

    var future = Promise.<JsonObject>promise();

    vertx.eventBus().send("event.add", new JsonObject().put("event.context", message.body()).put("event.type", "ui.action.ldap.server.test").put("event.state", "queued").put("user.name", event.getString("user.name")).put("event.id", eventId));

    try {

      var primaryHost = event.getString("ldap.server.primary.host");

      var userName = event.getString("ldap.server.username");

      var password = event.getString("ldap.server.password");

      var domain = event.getString("ldap.server.fqdn");

      var port = event.getInteger("ldap.server.port");

      if (!CommonUtil.isNullOrEmpty(primaryHost) && !CommonUtil.isNullOrEmpty(domain) && !CommonUtil.isNullOrEmpty(userName) && !CommonUtil.isNullOrEmpty(password) && port != null) {

        vertx.executeBlocking(promise -> connectLdap(eventId, primaryHost, event, port, userName, password, domain, promise),
        reply -> onLdapConnectionResult(future, event, reply));
      } 
      else {

        future.complete(event.put("status", "fail")
        .put("error.code", "MD022")
        .put("message", "LDAP Test Failed: Required Fields Missing"));
      }
    } 
    catch (Exception exception) {

      LOGGER.error(exception);

      future.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("LDAP test failed. Possible reason: %s", exception.getMessage()))
      .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
    }

    future.future().onComplete(reply -> onLdapServerTestComplete(reply));
  }

  private void onLdapServerTestComplete(AsyncResult result) {

    notify((JsonObject) result.result(), "ui.action.ldap.server.test");
  }

  /**
   * LDAPUtil.getLDAPConnection returns a map. Its result entry holds the connection or null, and
   * its message and error entries describe a failure, which is reported with MD023. Success
   * reports the connected address. The connection is closed after the reply is prepared, including
   * when it is null.
   */
  private static void onLdapConnectionResult(Promise future, JsonObject event, AsyncResult result) {

    if (result.succeeded()) {

      LDAPConnection ldapConnection = (LDAPConnection) ((Map<String, Object>) result.result()).get("result");

      if (ldapConnection != null) {

        future.complete(event.put("status",
        "succeed").put("error.code", "MD000")
        .put("message", String.format("LDAP server: %s connection test successful", ldapConnection.getConnectedAddress())));
      } 
      else {

        future.complete(event.put("status", "fail").put("message", String.format("LDAP test failed. Possible reason: %s", ((Map<String, Object>) result.result()).get("message"))).put("error.code", "MD023").put("error", ((Map<String, Object>) result.result()).get("error")));
      }

      LDAPUtil.close(ldapConnection);
    } 
    else {

      future.complete(event.put("status", "fail").put("message", String.format("LDAP test failed. Possible reason: %s", result.cause().getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
    }
  }

  /**
   * startEvent marks the tracked event as running under this worker thread's name before the
   * connection attempt.
   */
  private static void connectLdap(long eventId, String primaryHost, JsonObject event, Integer port, String userName, String password, String domain, Promise future) {

    EventBusConstants.startEvent(eventId, Thread.currentThread().getName());

    future.complete(LDAPUtil.getLDAPConnection(primaryHost, event.getString("ldap.server.secondary.host"), port, userName, password, domain, event.getString("ldap.server.protocol")));
  }
}
