package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.report.ReportConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.EventPolicyConfigStore;
import com.ixnemex.store.MACScannerConfigStore;
import com.ixnemex.store.MetricCacheStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.opencsv.CSVWriterBuilder;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.io.FileWriter;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles UI action events received on the event bus, such as policy
 * suppression and clearing, metric poll timestamps, severity queries, report and
 * visualization rendering, CSV export, polling, rediscovery, scheduler triggers
 * and runbook or service forwarding.
 */
public class UIActionEventHandler extends AbstractVerticle {

    private final static Logger LOGGER = new Logger(UIActionEventHandler.class, "event-bus", "UI Action Event Handler");

    private void handlePolicySuppression(final JsonObject event, final String dateTime, final AtomicBoolean eventPolicy, final AsyncResult reply) {
        if (reply.succeeded() && Boolean.FALSE.equals(((Message<?>) reply.result()).body())) {
            event.put("scheduler.times", new JsonArray().add(dateTime.split(" ")[1]))
                    .put("scheduler.start.date", dateTime.split(" ")[0])
                    .put("scheduler.job.type", JobScheduler.JobType.POLICY_SUPPRESSION.getName())
                    .put("scheduler.state", "yes")
                    .put("scheduler.timeline", "Once");
            Bootstrap.configDBService().save("scheduler", event, "admin", "127.0.0.1", response -> {
                if (response.succeeded()) {
                    SchedulerConfigStore.getStore().addItem(((long) response.result())).onComplete(future -> {
                        JobScheduler.scheduleCustomJob(SchedulerConfigStore.getStore().getItem(((long) response.result())));
                    });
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

    private void handlePolicyClear(final Message<?> message) {
        final var event = (JsonObject) message.body();

        Bootstrap.vertx().eventBus().publish("policy.clear", event.put("entity.id", event.remove("object.id")));

        vertx.eventBus().send("user.notification",
                new JsonObject().put("status", "succeed")
                        .put("event.type", "policy.action")
                        .put("message", String.format("Policy %s cleared by %s", event.getLong("policy.id") > 0 ? MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id")).getString("policy.name") : "", event.getString("user.name")))
        );
    }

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

    private void handleVisualizationQueryAbort(final Message<?> message) {
        vertx.eventBus().publish("visualization.query.abort", ((JsonObject) message.body()).getLong("query.id"));
    }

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
                try (final var writer = new CSVWriterBuilder(new FileWriter(exportFile)).withSeparator(',').withLineEnd("\n").build()) {
                    writer.writeNext(new String[]{"IP Address", "Hostname", "Target", "Device Type", "Status", "Reason"}, true);
                    if (response.succeeded() && !response.result().isEmpty()) {
                        for (var index = 0; index < response.result().size(); index++) {
                            final var row = response.result().getJsonObject(index);
                            writer.writeNext(new String[]{row.getString("object.ip", ""), row.getString("object.host", ""), row.getString("object.target", ""), row.getString("object.type", ""), row.getString("object.state", ""), row.getString("message", "")}, true);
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

    private void handleRediscoverRequest(final Message<?> message) {
        try {
            final var event = (JsonObject) message.body();
            if (event.getString("object.vendor").equalsIgnoreCase("Cisco Systems")) {
                var errorMessage = "";
                final var object = ObjectConfigStore.getStore().getItem(event.getLong("id"));
                if (object != null && object.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && (ObjectStatusCacheStore.getStore().getItem(object.getLong("id")) == null || ObjectStatusCacheStore.getStore().getItem(object.getLong("id")).equalsIgnoreCase("Up"))) {
                    final var credential = event.containsKey("discovery.credential.profiles") ? CredentialProfileConfigStore.getStore().getItem(event.getLong("discovery.credential.profiles")) : null;
                    if (credential != null && !credential.isEmpty() && (credential.getString("credential.profile.protocol").equalsIgnoreCase(NMSConstants.Protocol.SNMPV3.getName()) || credential.getJsonObject("credential.profile.context").containsKey("snmp.write.community"))) {
                        final var provisionedInstances = MetricConfigStore.getStore().getInstancesByPlugins(object.getLong("id"), JsonArray.of("ipsla"));
                        final var objects = new JsonArray();
                        var valid = true;
                        final var keyBuilder = new StringBuilder();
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
                                    final var columns = content.trim().split("\\n");
                                    // first line is the header; each row holds probe type, interface ip, source location,
                                    // destination ip, destination location and internet service provider
                                    for (int index = 0; index < columns.length; index++) {
                                        if (index > 0 && columns[index].trim().split(",").length >= 6) {
                                            final var context = new JsonObject();
                                            final var values = columns[index].trim().split(",");
                                            keyBuilder.setLength(0);
                                            if (CommonUtil.isNotNullOrEmpty(values[0]) && NMSConstants.MetricPlugin.valueOfName(values[0]) != null) {
                                                context.put("object.type", values[0]);
                                            } else {
                                                errorMessage = String.format("Failed to rediscover, Possible reason: %s", "provided WAN probe type is not valid");
                                            }
                                            context.put("source.ip.address", object.getString("object.ip"));
                                            keyBuilder.append(object.getString("object.ip")).append("->");
                                            if (CommonUtil.isNotNullOrEmpty(values[1])) {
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
                                                keyBuilder.insert(0, values[0] + "-" + values[5] + "-");
                                            } else {
                                                valid = false;
                                                errorMessage = String.format("Failed to rediscover, Possible reason: %s", "provided internet service provider is not valid");
                                            }
                                            if (valid) {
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
                            event.mergeIn(object);
                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace(String.format("qualified objects for IPSLA rediscovery %s", objects.encode()));
                            }
                            event.put("objects", objects).put("metric.plugin", NMSConstants.MetricPlugin.IPSLA.getName()).put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin");

                            EventBusConstants.publish(event.getString("session-id"), "ui.action.rediscover.start", new JsonObject().put("id", event.getLong("id")).put("rediscover.job", event.getString("rediscover.job")).put("message", String.format("Initializing WAN-Link configuration on source: %s", object.getString("object.name"))));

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

    private static void handleSchedulerTrigger(final Message<?> message) {
        final var event = (JsonObject) message.body();
        try {
            JobScheduler.triggerJob(SchedulerConfigStore.getStore().getItem(event.getLong("id")).put("session-id", event.getString("session-id")).put("user.name", event.getString("user.name")));
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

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

}
