package com.ixnemex.notification;

import com.ixnemex.Bootstrap;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.SMSGatewayConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.WebClientUtil;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base of the notification channels dispatched by {@link NotificationEngine}, with the static senders and the
 * share/channel templates used across the server.
 */
public abstract class Notification {

    // inline images every product mail refers to (cid:logo.png / the rebranded logo, and the footer icons)
    public static final JsonArray EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS = new JsonArray().add("logo.png").add("fb.png").add("twitter.png").add("linkedin.png");

    // texts in an SMS gateway's answer (lower case) that mean the message was not accepted
    public static final Set<String> SMS_GATEWAY_ERROR_CODES = Set.of("error", "fail", "invalid", "unauthorized", "denied", "insufficient");

    private static final Logger LOGGER = new Logger(Notification.class, "notification", "Notification");

    private static final long SMS_TIMEOUT_MILLIS = 30000L;

    private static final int SNMP_TRAP_PORT = 162;

    protected Notification() {

    }

    public abstract Promise<JsonObject> notify(JsonObject event);

    // mails are sent by util/EmailUtil
    public static void sendEmail(final JsonObject event) {

        Bootstrap.vertx().eventBus().request("email.notification", event, reply -> {

            if (reply.failed()) {

                LOGGER.warn(String.format("failed to send email %s, reason: %s", event.getString("email.notification.subject"), reply.cause().getMessage()));
            }
        });
    }

    // one request per recipient to the configured SMS gateway url ($$number$$ and $$message$$ are replaced)
    public static void sendSMS(final String message, final JsonArray recipients) {

        try {

            final var item = SMSGatewayConfigStore.getStore().getItem();

            if (item != null && CommonUtil.isNotNullOrEmpty(item.getString("sms.gateway.url")) && recipients != null && message != null) {

                final var webClient = item.getValue("proxy.enabled") != null && item.getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null ? WebClientUtil.getProxyWebClient() : WebClientUtil.getWebClient();

                for (final var recipient : recipients) {

                    if (recipient != null) {

                        webClient.getAbs(item.getString("sms.gateway.url").replace("$$number$$", URLEncoder.encode(recipient.toString(), StandardCharsets.UTF_8)).replace("$$message$$", URLEncoder.encode(message, StandardCharsets.UTF_8)))
                                .timeout(SMS_TIMEOUT_MILLIS).send(result -> {

                                    if (result.failed()) {

                                        LOGGER.warn(String.format("failed to send sms to %s, reason: %s", recipient, result.cause().getMessage()));

                                    } else if (result.result().statusCode() != 200) {

                                        LOGGER.warn(String.format("failed to send sms to %s, reason: %s", recipient, result.result().statusMessage()));
                                    }
                                });
                    }
                }

            } else if (CommonUtil.debugEnabled()) {

                LOGGER.debug("sms not sent, reason: sms gateway or recipients not configured");
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    // forwards a received trap (its pdu in "event") to one snmp trap forwarder
    public static void sendSNMPTrap(final JsonObject event, final JsonObject forwarder) {

        Bootstrap.vertx().eventBus().send("notification", new JsonObject()
                .put("notification.type", NotificationType.SNMP_TRAP.getName())
                .put("target", forwarder.getString("snmp.trap.forwarder.destination.ip") + "/" + CommonUtil.getInteger(forwarder.getValue("snmp.trap.forwarder.destination.port"), SNMP_TRAP_PORT))
                .put("trap.version", event.getInteger("trap.version"))
                .put("event", event.getBinary("event")));
    }

    public static void playSound(final JsonObject event) {

        Bootstrap.vertx().eventBus().send("notification", event.put("notification.type", NotificationType.SOUND.getName()));
    }

    // event carries its own notification.type (e.g. a channel integration type)
    public static void send(final JsonObject event) {

        Bootstrap.vertx().eventBus().send("notification", event);
    }

    public static String getNotificationSubject(final String channelType, final String shareType) {

        return ShareType.ALERT.getName().equalsIgnoreCase(shareType) ? "${severity} - Policy ${policy.name} shared by ${user.name}" : "${user.name} shared ${type} ${filename:-} with you";
    }

    // template of a shared alert or file: html for email, an adaptive card message for channels
    public static String getNotificationTemplate(final String channelType, final String shareType, final String policyType) {

        final var alert = ShareType.ALERT.getName().equalsIgnoreCase(shareType);

        final var rows = new JsonArray();

        if (alert) {

            rows.add(row("Policy", "${policy.name}")).add(row("Severity", "${severity}")).add(row("Policy Type", "${policy.type:-}"));

            if (eventPolicy(policyType)) {

                rows.add(row("Source", "${event.source:-}"));

            } else {

                rows.add(row("Monitor", "${object.name:-}")).add(row("IP", "${object.ip:-}")).add(row("Metric", "${metric:-}")).add(row("Value", "${value:-}"));
            }

            rows.add(row("Active Since", "${active.since:-}")).add(row("Policy Message", "${policy.message:-}"));

        } else {

            rows.add(row("File", "${filename:-}"));
        }

        rows.add(row("Shared By", "${user.name:-}")).add(row("Message", "${message:-}"));

        if (NotificationType.EMAIL.getName().equalsIgnoreCase(channelType)) {

            return html(alert ? "${severity} - ${policy.name}" : "${user.name} shared ${type} with you", alert ? "${severity}.png" : null, rows);
        }

        final var card = card(alert ? "${severity} - ${policy.name}" : "${user.name} shared ${type}", alert, rows);

        if (!alert) {

            card.getJsonArray("body").add(new JsonObject().put("type", "Image").put("url", "data:image/png;base64,${content}"));
        }

        return message(card);
    }

    // template of a policy notification sent to a channel (Microsoft Teams adaptive card, plain text otherwise)
    public static String getChannelNotificationTemplate(final String policyType, final String channelType, final boolean renotification) {

        final var title = renotification ? "${severity} - Policy ${policy.name} is still active" : "${severity} - Policy ${policy.name} has been triggered";

        final var rows = new JsonArray().add(row("Policy Type", "${policy.type}"));

        if (PolicyEngineConstants.PolicyType.TRAP.getName().equalsIgnoreCase(policyType)) {

            rows.add(row("Source", "${event.source:-}"));

        } else if (eventPolicy(policyType)) {

            rows.add(row("Condition", "${event.field:-} ${trigger.condition:-} ${triggered.value:-}")).add(row("Evaluation Window", "${evaluation.window:-}"));

        } else {

            rows.add(row("Monitor", "${object.name:-}")).add(row("Metric", "${metric:-}")).add(row("Value", "${value:-}"));
        }

        rows.add(row("Message", "${policy.message:-}")).add(row("Time", "${timestamp:-}"));

        if (NotificationType.MICROSOFT_TEAMS.getName().equalsIgnoreCase(channelType)) {

            return message(card(title, true, rows));
        }

        final var text = new StringBuilder(title);

        rows.forEach(row -> text.append("\n").append(((JsonObject) row).getString("title")).append(" : ").append(((JsonObject) row).getString("value")));

        return text.toString();
    }

    private static boolean eventPolicy(final String policyType) {

        return PolicyEngineConstants.PolicyType.TRAP.getName().equalsIgnoreCase(policyType) || PolicyEngineConstants.PolicyType.LOG.getName().equalsIgnoreCase(policyType) || PolicyEngineConstants.PolicyType.FLOW.getName().equalsIgnoreCase(policyType);
    }

    private static JsonObject row(final String title, final String value) {

        return new JsonObject().put("title", title).put("value", value);
    }

    private static JsonObject card(final String title, final boolean severityColor, final JsonArray rows) {

        final var heading = new JsonObject().put("type", "TextBlock").put("text", title).put("weight", "Bolder").put("size", "Medium").put("wrap", true);

        if (severityColor) {

            // ${severity.color} is filled in by MicrosoftTeamsNotification
            heading.put("color", "${severity.color}");
        }

        return new JsonObject().put("type", "AdaptiveCard").put("version", "1.4")
                .put("body", new JsonArray().add(heading).add(new JsonObject().put("type", "FactSet").put("facts", rows)));
    }

    // graph chat message carrying the adaptive card as its attachment
    private static String message(final JsonObject card) {

        return new JsonObject()
                .put("body", new JsonObject().put("contentType", "html").put("content", "<attachment id=\"1\"></attachment>"))
                .put("attachments", new JsonArray().add(new JsonObject().put("id", "1").put("contentType", "application/vnd.microsoft.card.adaptive").put("content", card.encode())))
                .encode();
    }

    // ${logo} and ${link} are filled in by util/EmailUtil
    private static String html(final String title, final String icon, final JsonArray rows) {

        final var html = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>").append(title).append("</title></head>")
                .append("<body bgcolor=\"#F3F6F8\" style=\"margin:0;padding:0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\"border-collapse:collapse;font-family:Arial,Helvetica,sans-serif;background:#F3F6F8\">")
                .append("<tr><td height=\"40\"></td></tr><tr><td width=\"650\" valign=\"top\" align=\"center\"><a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px;height:25px\" src=\"cid:${logo}\" alt=\"logo\"/></a></td></tr><tr><td height=\"24\"></td></tr>")
                .append("<tr><td valign=\"top\" align=\"center\"><table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\"padding:0 24px;border-top:4px solid #009DDC;background:#fff\"><tbody><tr><td height=\"24\"></td></tr>");

        if (icon != null) {

            html.append("<tr><td style=\"text-align:center\"><img width=\"36\" height=\"36\" style=\"width:36px;height:36px\" src=\"cid:").append(icon).append("\" alt=\"severity\"/></td></tr><tr><td height=\"10\"></td></tr>");
        }

        html.append("<tr><td style=\"text-align:center\"><h1 style=\"font-size:16px;color:#364658;margin:0;padding:0 0 5px\">").append(title).append("</h1></td></tr><tr><td height=\"24\"></td></tr>");

        rows.forEach(row -> html.append("<tr><td style=\"padding:0 0 12px\"><p style=\"color:#7B8FA5;font-size:10px;margin:0;padding:0 0 5px\">").append(((JsonObject) row).getString("title"))
                .append("</p><p style=\"color:#364658;font-size:11px;font-weight:bold;margin:0\">").append(((JsonObject) row).getString("value")).append("</p></td></tr>"));

        return html.append("<tr><td><hr style=\"border:1px solid #EEF2F6;margin:0\"></td></tr><tr><td height=\"16\"></td></tr><tr><td><p style=\"color:#364658;font-size:10px;line-height:14px;text-align:center;margin:0;padding:0 0 5px\"><strong>Disclaimer:</strong> This is an automated message generated by Nexora AIOps. Please do not reply to this email.<br/>For any queries, reach out to your System Admin</p></td></tr><tr><td height=\"24\"></td></tr></tbody></table></td></tr>")
                .append("<tr><td height=\"16\"></td></tr><tr align=\"center\"><td><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse\"><tbody><tr><td><img style=\"vertical-align:middle\" src=\"cid:fb.png\" alt=\"Facebook\"/></td><td><img style=\"vertical-align:middle\" src=\"cid:twitter.png\" alt=\"Twitter\"/></td><td><img style=\"vertical-align:middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"/></td></tr></tbody></table></td></tr><tr><td height=\"32\"></td></tr></table></body></html>")
                .toString();
    }

    public enum NotificationType {

        EMAIL("Email"),

        SMS("SMS"),

        PUSH("Push"),

        WEBHOOK("Webhook"),

        SNMP_TRAP("SNMP Trap"),

        SYSLOG("Syslog"),

        SOUND("Sound"),

        // same value as IntegrationConstants.IntegrationType.MICROSOFT_TEAMS: channel notifications carry the integration type
        MICROSOFT_TEAMS("Microsoft Teams");

        private static final Map<String, NotificationType> VALUES = Collections.unmodifiableMap(Arrays.stream(NotificationType.values()).collect(Collectors.toMap(NotificationType::getName, e -> e)));

        private final String name;

        NotificationType(final String name) {
            this.name = name;
        }

        public static NotificationType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

    public enum ShareType {

        ALERT("Alert");

        private final String name;

        ShareType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // mime types of mail attachments by file extension
    public enum ContentType {

        PNG("png", "image/png"),

        JPG("jpg", "image/jpeg"),

        JPEG("jpeg", "image/jpeg"),

        GIF("gif", "image/gif"),

        SVG("svg", "image/svg+xml"),

        PDF("pdf", "application/pdf"),

        CSV("csv", "text/csv"),

        XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),

        ZIP("zip", "application/zip"),

        TXT("txt", "text/plain"),

        JSON("json", "application/json"),

        HTML("html", "text/html");

        private static final Map<String, String> TYPES = Collections.unmodifiableMap(Arrays.stream(ContentType.values()).collect(Collectors.toMap(ContentType::getExtension, ContentType::getMimeType)));

        private final String extension;

        private final String mimeType;

        ContentType(final String extension, final String mimeType) {
            this.extension = extension;
            this.mimeType = mimeType;
        }

        public static String getType(final Object extension) {
            return TYPES.getOrDefault(CommonUtil.getString(extension).toLowerCase(), "application/octet-stream");
        }

        public String getExtension() {
            return extension;
        }

        public String getMimeType() {
            return mimeType;
        }
    }
}
