package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mail.MailClient;
import io.vertx.ext.mail.MailConfig;
import io.vertx.ext.mail.MailMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UIActionEventHandler extends AbstractVerticle {

  private static final Logger LOGGER = new Logger(UIActionEventHandler.class, "event-bus", "UI Action Event Handler");

  @Override
  public void start(Promise<Void> startPromise) throws Exception {
    vertx.eventBus().localConsumer("ui.action.ldap.server.test", message -> _lambda$start$4(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.mail.server.test", message -> _lambda$start$7(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.log.forwarder.profile.test", message -> _lambda$start$9(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.sms.gateway.test", message -> _lambda$start$12(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.proxy.server.test", message -> _lambda$start$15(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.two.factor.authentication.test", message -> _lambda$start$17(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.credential.profile.test", message -> _lambda$start$20(message));
    vertx.eventBus().localConsumer("ui.action.oid.group.test", message -> _lambda$start$24(message));
    vertx.eventBus().localConsumer("ui.action.task.stream.start", message -> _lambda$start$25(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.task.stream.stop", message -> _lambda$start$26(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.task.stream.context", message -> _lambda$start$27(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.topology.hierarchy.fetch", message -> _lambda$start$30(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.topology.parent.fetch", message -> _lambda$start$33(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.metric.plugin.test", message -> _lambda$start$34(message));
    vertx.eventBus().localConsumer("ui.action.runbook.plugin.test", message -> _lambda$start$36(message));
    vertx.eventBus().localConsumer("ui.action.topology.plugin.test", message -> _lambda$start$38(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.runbook.plugin.run", message -> _lambda$start$39(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.compliance.policy.run", message -> _lambda$start$40(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.streaming.start", message -> _lambda$start$41(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.streaming.stop", message -> _lambda$start$42(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.scheduler.run", message -> _lambda$start$43(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.rediscover", message -> _lambda$start$44(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.rediscover.stop", message -> _lambda$start$45(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.topology.stop", message -> _lambda$start$46(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.poll", message -> _lambda$start$47(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.discovery.result.export", message -> _lambda$start$49(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.visualization.render", message -> _lambda$start$50(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.instance.severity.query", message -> _lambda$start$51(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.visualization.abort", message -> _lambda$start$52(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.metric.poll.timestamp.fetch", message -> _lambda$start$53(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.policy.clear", message -> _lambda$start$54(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.policy.suppress", message -> _lambda$start$58(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.policy.acknowledge", message -> _lambda$start$59(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.policy.comment.update", message -> _lambda$start$60(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.trap.acknowledge", message -> _lambda$start$61(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.log.parser.sample.file.read", message -> _lambda$start$63(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.log.parser.sample.log.parse", message -> _lambda$start$65(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.log.parser.sample.file.upload", message -> _lambda$start$67(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.log.parser.pattern.detect", message -> _lambda$start$73(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.log.parser.pattern.parse", message -> _lambda$start$76(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.snmp.oid.search", message -> _lambda$start$79(message));
    vertx.eventBus().localConsumer("ui.action.report.export", message -> _lambda$start$80(message));
    vertx.eventBus().localConsumer("ui.action.session.active", message -> _lambda$start$81(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.session.inactive", message -> _lambda$start$82(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.logon.session.populate", message -> _lambda$start$84(message));
    vertx.eventBus().localConsumer("ui.action.user.session.update", message -> _lambda$start$85(message));
    vertx.eventBus().localConsumer("ui.action.logger.level.change", message -> _lambda$start$87(message));
    vertx.eventBus().localConsumer("ui.action.logger.level.get", message -> _lambda$start$88(message));
    vertx.eventBus().localConsumer("ui.action.user.navigate", message -> _lambda$start$89(message));
    vertx.eventBus().localConsumer("ui.action.share", message -> _lambda$start$91(message));
    vertx.eventBus().localConsumer("ui.action.storage.profile.test", message -> _lambda$start$95(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.config.template.export", message -> _lambda$start$98(message));
    vertx.eventBus().localConsumer("ui.action.artifact.compatibility.check", message -> _lambda$start$100(message));
    vertx.eventBus().localConsumer("ui.action.integration.test", message -> _lambda$start$102(message));
    vertx.eventBus().localConsumer("ui.action.integration.sync", message -> _lambda$start$104(message));
    vertx.eventBus().localConsumer("ui.integration.profile.test", message -> _lambda$start$108(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.integration.response.get", message -> _lambda$start$110(message));
    vertx.eventBus().localConsumer("ui.action.declare.incident", message -> _lambda$start$111(message));
    vertx.eventBus().localConsumer("ui.action.object.polling.error.query", message -> _lambda$start$113(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.archive.enable.get", message -> _lambda$start$114(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.diagnostic.run", message -> _lambda$start$115(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.ssh.client.manager", message -> _lambda$start$116(message));
    vertx.eventBus().localConsumer("ui.notification.active.notification.clear", message -> _lambda$start$118(message)).exceptionHandler(LOGGER::error);
    vertx.eventBus().localConsumer("ui.action.tag.rule.test", message -> _lambda$start$120(message));
    vertx.eventBus().localConsumer("ui.action.tag.rule.run", message -> _lambda$start$122(message));
    startPromise.complete();
  }

  private String getVersion(String fileName) {
    String version = null;

    try (ZipFile zipFile = new ZipFile(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName)) {

      final ZipEntry zipEntry = zipFile.getEntry("VERSION");

      if (zipEntry != null && zipEntry.getSize() < (1024L * 1024 * 1024)) {

        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry)));

        final String line = bufferedReader.readLine();

        if (CommonUtil.isNotNullOrEmpty(line)) {
          version = line.trim().split(GlobalConstants.NEW_LINE)[0].trim();
        }

        bufferedReader.close();
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
    }

    return version;
  }

  private void enrich(JsonObject event, String field, String credentialProfileField, String metricType) {

    JsonObject credentials = event.containsKey(credentialProfileField) ? CredentialProfileConfigStore.getStore().getItem(event.getLong(credentialProfileField)) : null;

    JsonObject context = new JsonObject();

    if (NMSConstants.Type.PING.getName().equalsIgnoreCase(event.getString("metric.plugin.type")) && NMSConstants.Category.OTHER.getName().equalsIgnoreCase(event.getString("object.category"))) {
      context = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(event.getLong("id"), NMSConstants.MetricPlugin.AVAILABILITY.getName()));
    } else {
      context = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(event.getLong("id"), NMSConstants.getMetricPlugin(NMSConstants.Type.valueOfName(metricType != null ? metricType : event.getString(field, event.getString("object.type"))))));
    }

    if (context != null) {

      if (context.containsKey("metric.context")) {
        context.mergeIn(context.getJsonObject("metric.context"));
      }

      context.remove("metric.context");

      event.mergeIn(context);

      if (credentials == null) {
        credentials = CredentialProfileConfigStore.getStore().getItem(context.getLong("metric.credential.profile"));
      }
    }

    if (credentials != null && !credentials.isEmpty()) {

      credentials.mergeIn(credentials.getJsonObject("credential.profile.context"));

      credentials.remove("credential.profile.context");

      event.mergeIn(credentials);
    }

    if (event.containsKey("object.agent")) {
      event.put("metric.type", (event.containsKey(field) ? event.getString(field) : event.getString("object.type")));
    }
  }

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

  private void sendEmail(JsonObject event, MailConfig mailConfig, MailMessage mailMessage, Promise<JsonObject> promise) {

    MailClient mailClient = MailClient.create(Bootstrap.vertx(), mailConfig);

    mailClient.sendMail(mailMessage, result -> _lambda$sendEmail$123(mailClient, promise, event, result));
  }
}
