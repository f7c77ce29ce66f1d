package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.StorageProfile;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.ActiveUserCacheStore;
import com.ixnemex.store.AuthTokenConfigStore;
import com.ixnemex.store.ConfigTemplateConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.ReportCacheStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.commons.text.StringSubstitutor;

public class UIActionEventHandler extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(UIActionEventHandler.class, "event-bus", "UI Action Event Handler");
    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(5 * 60 * 1000);

    private long timer = 0;

    private static void _lambda$start$99(JsonObject event, AsyncResult result) {
        if (result.succeeded()) {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.artifact.compatibility.check", event.put("status", "succeed").put("response-code", 200).put("result", result.result()));
        } else {
            EventBusConstants.publish(event.getString("session-id"), "ui.action.artifact.compatibility.check", event.put("response-code", 400).put("status", "fail").put("message", String.format("Internal server exception, Possible reason: %s", result.cause().getMessage())));
        }
    }

    private void _lambda$start$98(Message message) {
        JsonObject event = (JsonObject) message.body();
        try {
            if (event.containsKey("id")) {
                vertx.executeBlocking(promise -> _lambda$start$96(event, promise), false, result -> _lambda$start$97(result));
            } else {
                EventBusConstants.publish(event.getString("session-id"), "ui.action.config.template.export", event.put("response-code", 400).put("status", "fail").put("error", String.format("Invalid Parameter: %s", "id")).put("message", String.format("Invalid Parameter: %s", "id")));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            EventBusConstants.publish(event.getString("session-id"), "ui.action.config.template.export", event.put("response-code", 500).put("status", "fail").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031").put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
    }

    private static void _lambda$start$97(AsyncResult result) {
        EventBusConstants.publish(((JsonObject) result.result()).getString("session-id"), "ui.notification.csv.export.ready", ((JsonObject) result.result()).put("response-code", 200).put("status", "succeed"));
    }

    private void _lambda$start$96(JsonObject event, Promise future) {
        var id = CommonUtil.getLong(event.getValue("id"));
        var configTemplate = ConfigTemplateConfigStore.getStore().getItem(id);
        event.put("file.name", configTemplate.getString("config.template.name") + ".json");
        vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + event.getString("file.name"), Buffer.buffer(CommonUtil.removeSensitiveFields(configTemplate, true).encodePrettily()));
        future.complete(event);
    }

    private void _lambda$start$95(Message message) {
        var eventId = CommonUtil.newEventId();
        JsonObject event = (JsonObject) message.body();
        event.put("event.id", eventId);
        vertx.executeBlocking(promise -> _lambda$start$93(eventId, event, promise), result -> _lambda$start$94(result));
    }

    private void _lambda$start$94(AsyncResult result) {
        notify((JsonObject) result.result(), "ui.action.storage.profile.test");
    }

    private void _lambda$start$93(long eventId, JsonObject event, Promise future) {
        EventBusConstants.startEvent(eventId, Thread.currentThread().getName());
        if (event.containsKey("storage.profile.context")) {
            event.mergeIn(event.getJsonObject("storage.profile.context")).remove("storage.profile.context");
        }
        event.put("runbook.plugin.entities", new JsonArray().add(event.getString("object.target"))).put("object.event.processors", new JsonArray().add(RemoteEventProcessorConfigStore.getStore().flatItemsByValue("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name(), "remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).getJsonObject(0).getLong("id"))).put(".reply", "yes").put("timeout", event.getInteger("timeout", 60)).put("dest.file.name", "storage-test.txt").put("src.file.path", GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + "storage-test.txt");
        StorageProfile.StorageProtocol protocol = StorageProfile.StorageProtocol.valueOfName(event.getString("storage.profile.protocol"));
        // remote protocols are tested through the runbook registered for the protocol
        if (StorageProfile.StorageProtocol.FTP == protocol || StorageProfile.StorageProtocol.TFTP == protocol || StorageProfile.StorageProtocol.SFTP == protocol) {
            var runbookId = Runbook.getStorageProfileRunbookId(protocol);
            if (runbookId != GlobalConstants.DUMMY_ID) {
                vertx.eventBus().request("runbook", event.put("id", runbookId), DELIVERY_OPTIONS, reply -> _lambda$start$92(event, future, reply));
            }
        } else if (StorageProfile.StorageProtocol.LOCAL == protocol) {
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

    private static void _lambda$start$92(JsonObject event, Promise future, AsyncResult reply) {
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

    private void _lambda$start$91(Message message) {
        try {
            JsonObject event = (JsonObject) message.body();
            if (event.containsKey("recipients") && !event.getJsonArray("recipients").isEmpty()) {
                var recipients = event.getJsonArray("recipients");
                var type = event.getString("type");
                var context = enrich(event);
                var fileName = event.getString("filename");
                if (Notification.ShareType.ALERT.getName().equalsIgnoreCase(type) || (isUploadFile(fileName) && Bootstrap.vertx().fileSystem().existsBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName))) {
                    var emailRecipients = new HashSet<String>();
                    var channelRecipients = new HashMap<String, Set<String>>();
                    setRecipients(recipients, emailRecipients, channelRecipients);
                    if (!emailRecipients.isEmpty()) {
                        var attachments = new JsonArray().addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS);
                        if (!Notification.ShareType.ALERT.getName().equalsIgnoreCase(type)) {
                            attachments.add(fileName);
                        } else {
                            attachments.add(context.getString("severity").toLowerCase() + ".png");
                        }
                        Bootstrap.vertx().eventBus().publish("notification", new JsonObject().put("email.notification.attachment.disposition.type", "inline").put("email.notification.attachment.type", "image/png").put("notification.type", Notification.NotificationType.EMAIL.getName()).put("email.notification.recipients", new JsonArray(new ArrayList<>(emailRecipients))).put("email.notification.message", event.getString("message", "")).put("email.notification.subject", new StringSubstitutor(context.getMap()).replace(Notification.getNotificationSubject(Notification.NotificationType.EMAIL.getName(), type))).put("email.notification.attachments", attachments).put("email.notification.content", new StringSubstitutor(context.getMap()).replace(Notification.getNotificationTemplate(Notification.NotificationType.EMAIL.getName(), type, event.getString("policy.type"))).getBytes(StandardCharsets.UTF_8)));
                        if (CommonUtil.debugEnabled()) {
                            LOGGER.debug(String.format("For entity %s, email sent to %s, from username %s", event.getString("type"), emailRecipients, event.getString("user.name")));
                        }

                    }

                    if (!channelRecipients.isEmpty()) {
                        channelRecipients.forEach((channelType, targets) -> {
                            if (!targets.isEmpty()) {
                                if (!Notification.ShareType.ALERT.getName().equalsIgnoreCase(type)) {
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

    private static boolean isUploadFile(String fileName) {
        var base = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads").toAbsolutePath().normalize();
        var path = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName).toAbsolutePath().normalize();
        return path.startsWith(base) && !path.equals(base);
    }

    private static void _lambda$start$89(Message message) {
        JsonObject event = (JsonObject) message.body();
        ActiveUserCacheStore.getStore().updateItem(event.getString("session-id"), event.getJsonObject("event.context").put("last.active.timestamp", DateTimeUtil.currentSeconds()));
    }

    private static void _lambda$start$88(Message message) {
        JsonObject event = (JsonObject) message.body();
        EventBusConstants.publish(event.getString("session-id"), "ui.action.logger.level.get", event.put("response-code", 200).put("status", "succeed").put("system.log.level", CommonUtil.getLogLevel()));
    }

    private void _lambda$start$87(Message message) {
        JsonObject event = (JsonObject) message.body();
        if (Bootstrap.getRegistrationId().equalsIgnoreCase(event.getString("remote.event.processor.uuid")) && event.getString("remote.event.processor.type").equalsIgnoreCase("app")) {
            LOGGER.info(String.format("Changing log-level: %s to %s", GlobalConstants.LOG_LEVELS.get(CommonUtil.getLogLevel()), GlobalConstants.LOG_LEVELS.get(event.getInteger("system.log.level"))));
            LogUtil.setLogLevel(event.getInteger("system.log.level"));
            vertx.cancelTimer(timer);
            // the level goes back to the default once the reset timer fires
            timer = vertx.setTimer(TimeUnit.SECONDS.toMillis(CommonUtil.getLong(event.getString("log.level.reset.timer.seconds"))), timerId -> _lambda$start$86(timerId));
        } else if (event.getString("remote.event.processor.type").equalsIgnoreCase("datastore")) {
            Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject().put("copy.required", Boolean.FALSE).put("event.topic", "datastore.operation ").put("remote.event.processor ", "datastore.operation ").put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.MODIFY_LOG_LEVEL.getName()).appendBytes(new JsonObject().put("system.log.level", event.getInteger("system.log.level")).put("log.level.reset.timer.seconds", CommonUtil.getLong(event.getString("log.level.reset.timer.seconds"))).encode().getBytes()).getBytes()));

        } else {
            Bootstrap.vertx().eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("event.topic", "remote.event.processor ").put("change.notification.type", EventBusConstants.ChangeNotificationType.LOGGER_LEVEL_CHANGE.name()).put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("system.log.level", event.getInteger("system.log.level")).put("log.level.reset.timer.seconds", CommonUtil.getInteger(event.getString("log.level.reset.timer.seconds"))));
        }
    }

    private static void _lambda$start$86(Long timerId) {
        LOGGER.info(String.format("Changing log-level: %s to %s", GlobalConstants.LOG_LEVELS.get(CommonUtil.getLogLevel()), GlobalConstants.LOG_LEVELS.get(2)));
        LogUtil.setLogLevel(2);
    }

    private static void _lambda$start$85(Message message) {
        try {
            JsonObject event = (JsonObject) message.body();
            ActiveUserCacheStore.getStore().updateTimestamp(event.getString("session-id"), DateTimeUtil.currentSeconds());
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    private static void _lambda$start$84(Message message) {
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

    private void _lambda$start$82(Message message) {
        vertx.eventBus().send("visualization.session.inactive", message.body());
    }

    private void _lambda$start$81(Message message) {
        vertx.eventBus().send("visualization.session.active", message.body());
    }

    private static void _lambda$start$80(Message message) {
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

    private static void _lambda$start$79(Message message) {
        Bootstrap.vertx().executeBlocking((Handler) promise -> _lambda$start$78(message, (Promise) promise));
    }
}
