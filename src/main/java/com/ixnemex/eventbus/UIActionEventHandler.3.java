package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.integration.IntegrationConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ArtifactConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.IntegrationCacheStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.store.IntegrationProfileConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.TagRuleConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WebClientUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mail.MailClient;
import io.vertx.ext.mail.MailConfig;
import io.vertx.ext.mail.MailMessage;
import io.vertx.ext.mail.StartTLSOptions;
import io.vertx.ext.web.client.HttpResponse;
import java.util.concurrent.TimeUnit;

public class UIActionEventHandler extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(UIActionEventHandler.class, "event-bus", "UI Action Event Handler");

    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(300000);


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

    private static void _lambda$sendEmail$123(MailClient mailClient, Promise promise, JsonObject event, AsyncResult result) {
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

    private void _lambda$start$122(Message handler) {
        final JsonObject event = (JsonObject) handler.body();
        event.mergeIn(TagRuleConfigStore.getStore().getItem(event.getLong("id")));
        vertx.eventBus().request("tag.rule.run", event.put("tag.rule.test", false), DELIVERY_OPTIONS, reply -> _lambda$start$121(event, (AsyncResult) reply));
    }

    private void _lambda$start$121(JsonObject event, AsyncResult reply) {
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

    private void _lambda$start$120(Message handler) {
        final JsonObject event = (JsonObject) handler.body();
        vertx.eventBus().request("tag.rule.run", event.put("tag.rule.test", true), DELIVERY_OPTIONS, reply -> _lambda$start$119(event, (AsyncResult) reply));
    }

    private void _lambda$start$119(JsonObject event, AsyncResult reply) {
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

    private void _lambda$start$118(Message message) {
        LOGGER.info(String.format("clear alert notification : %s ", ((JsonObject) message.body()).encode()));
        vertx.eventBus().request("active.notification.clear", message.body(), reply -> _lambda$start$117(message, (AsyncResult) reply));
    }

    private static void _lambda$start$117(Message message, AsyncResult reply) {
        if (reply.succeeded()) {
            EventBusConstants.publish(((JsonObject) message.body()).getString("session-id"), "ui.notification.active.notification.query", new JsonObject().put("count", 0));
        }
    }

    private void _lambda$start$116(Message message) {
        vertx.eventBus().send("ssh.client.manager", message.body());
    }

    private void _lambda$start$115(Message message) {
        final JsonObject event = (JsonObject) message.body();
        LOGGER.info(String.format("Diagnostics data collection for processor type: %s processor uuid: %s ", event.getString("remote.event.processor.type"), event.getString("remote.event.processor.uuid")));
        if (Bootstrap.getRegistrationId().equalsIgnoreCase(event.getString("remote.event.processor.uuid")) && event.getString("remote.event.processor.type").equalsIgnoreCase("app")) {
            vertx.eventBus().send("diagnostic", event);
        } else if (event.getString("remote.event.processor.type").equalsIgnoreCase("datastore")) {
            Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject().put("copy.required", false).put("event.topic", "datastore.connection.alive ").put("remote.event.processor ", "datastore.operation ").put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.PROFILER.getName().byteValue()).getBytes()));
            Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject().put("copy.required", false).put("event.topic", "datastore.broker.operation ").put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.PROFILER.getName().byteValue()).getBytes()));
        } else {
            Bootstrap.vertx().eventBus().send("publication", new JsonObject().put("event.type", "diagnostic").put("event.topic", "remote.event.processor ").put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("remote.event.processor.type", event.getString("remote.event.processor.type")));
        }
    }

    private static void _lambda$start$114(Message message) {
        final JsonObject event = (JsonObject) message.body();
        EventBusConstants.publish(event.getString("session-id"), "ui.action.archive.enable.get", event.put("archive.enabled", MotadataConfigUtil.archivedObjectEnabled()));
    }

    private void _lambda$start$113(Message message) {
        NMSConstants.getFaultyObjects(false).onComplete(reply -> _lambda$start$112(message, (AsyncResult) reply));
    }

    private void _lambda$start$112(Message message, AsyncResult reply) {
        if (reply.succeeded()) {
            notify(((JsonObject) message.body()).mergeIn(new JsonObject().put("result", reply.result()).put("status", "succeed")), "ui.action.object.polling.error.query");
        }
    }

    private void _lambda$start$111(Message message) {
        vertx.eventBus().send("integration", message.body());
    }

    private void _lambda$start$110(Message handler) {
        try {
            final JsonObject event = (JsonObject) handler.body();
            final String integrationType = IntegrationCacheStore.getStore().getIntegration(event.getValue("ack.id"));
            if (CommonUtil.isNotNullOrEmpty(integrationType)) {
                vertx.eventBus().request(integrationType + ".integration.response.get", event.put("ack.id", event.getString("ack.id").split("#")[1]), DELIVERY_OPTIONS, reply -> _lambda$start$109(event, (AsyncResult) reply));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    private static void _lambda$start$109(JsonObject event, AsyncResult reply) {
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

    private void _lambda$start$108(Message message) {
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
                    final JsonObject integration = IntegrationConfigStore.getStore().getItem(integrationId.getName());
                    entity.mergeIn(integration);
                    if (entity.containsKey("integration.context")) {
                        entity.mergeIn(entity.getJsonObject("integration.context"));
                        entity.remove("integration.context");
                    }
                    if (entity.containsKey("integration.credential.profile") && !entity.getString("integration.credential.profile").trim().isEmpty() && CredentialProfileConfigStore.getStore().existItem(entity.getLong("integration.credential.profile"))) {
                        final JsonObject item = CredentialProfileConfigStore.getStore().getItem(entity.getLong("integration.credential.profile"));
                        entity.mergeIn(item);
                        final String url = entity.getString("target", "") + String.format("teams/%s/channels/%s/messages", entity.getString("team", ""), entity.getString("channel", ""));
                        final Promise<JsonObject> future = Promise.promise();
                        Bootstrap.vertx().eventBus().request("oauth.token.generate", item, new DeliveryOptions().setSendTimeout(15000), reply -> _lambda$start$106(url, entity, future, event, (AsyncResult) reply));
                        future.future().onComplete(reply -> _lambda$start$107((AsyncResult) reply));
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

    private void _lambda$start$107(AsyncResult reply) {
        notify((JsonObject) reply.result(), "ui.integration.profile.test");
    }

    private static void _lambda$start$106(String url, JsonObject entity, Promise future, JsonObject event, AsyncResult reply) {
        if (reply.succeeded()) {
            WebClientUtil.getWebClient().postAbs(url).timeout(TimeUnit.SECONDS.toMillis(entity.getLong("timeout", 60L))).bearerTokenAuthentication((String) ((Message) reply.result()).body()).sendJson(new JsonObject("{\"subject\": null,\"body\": {\"contentType\": \"html\",\"content\": \"<p>This a test message from ExampleApp.<p>\"}}"), response -> _lambda$start$105(future, event, (AsyncResult) response));
        } else {
            LOGGER.error(reply.cause());
            future.complete(event.put("status", "fail").put("message", String.format("Integration profile test failed, reason: %s", reply.cause())));
        }
    }

    private static void _lambda$start$105(Promise future, JsonObject event, AsyncResult response) {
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

    private void _lambda$start$104(Message message) {
        try {
            final JsonObject event = (JsonObject) message.body();
            final long eventId = CommonUtil.newEventId();
            event.put("event.id", eventId);
            vertx.eventBus().send("event.add", new JsonObject().put("event.context", event).put("event.type", "ui.action.integration.sync").put("event.state", "queued").put("user.name", event.getString("user.name")).put("event.id", eventId));
            vertx.eventBus().request(event.getString("integration.type", "") + ".integration.sync", event, DELIVERY_OPTIONS, reply -> _lambda$start$103(event, (AsyncResult) reply));
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    private void _lambda$start$103(JsonObject event, AsyncResult reply) {
        if (reply.succeeded()) {
            notify(event.mergeIn((JsonObject) ((Message) reply.result()).body()).put("error.code", "MD000"), "ui.action.integration.sync");
        } else {
            notify(event.mergeIn(new JsonObject().put("status", "fail").put("error.code", "MD084").put("message", reply.cause().getMessage())), "ui.action.integration.sync");
        }
    }

    private void _lambda$start$102(Message message) {
        try {
            final JsonObject event = (JsonObject) message.body();
            vertx.eventBus().request(event.getString("integration.type", "") + ".integration.test", event, DELIVERY_OPTIONS, reply -> _lambda$start$101(event, (AsyncResult) reply));
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    private static void _lambda$start$101(JsonObject event, AsyncResult reply) {
        if (reply.succeeded()) {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.integration.test", event.mergeIn((JsonObject) ((Message) reply.result()).body()));
        } else {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.integration.test", event.mergeIn(new JsonObject().put("status", "fail").put("message", reply.cause().getMessage())));
        }
    }

    private void _lambda$start$100(Message message) {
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
        future.future().onComplete(reply -> _lambda$start$99(event, (AsyncResult) reply));
    }
}
