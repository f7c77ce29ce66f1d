/*
 * Runs as a verticle that consumes "notification" events and records each as queued. It dispatches
 * each event by "notification.type" to one of eight notifiers created once at start, then turns
 * the notifier's result into a reply plus a succeed or fail event. The SNMP session and UDP socket
 * are handed to the trap and syslog notifiers and closed on stop.
 */
package com.ixnemex.notification;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.json.JsonObject;

import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class NotificationEngine extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(NotificationEngine.class, "notification", "Notification Engine");

    /**
     * Created with the instance, passed to the syslog notifier, and closed in stop.
     */
    private final DatagramSocket socket = Bootstrap.vertx().createDatagramSocket();

    private EventEngine eventEngine;

    private Snmp snmp = null;

    @Override
    public void start(Promise<Void> promise) throws Exception {

        final String replyTopic = "notification.reply";

        // One UDP transport with v1, v2c and v3 processing models lets the shared SNMP session
        // handle messages of any of those versions.
        final TransportMapping transport = new DefaultUdpTransportMapping();
        snmp = new Snmp(transport);
        snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
        snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
        snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3());

        final EmailNotification emailNotification = new EmailNotification();
        final PushNotification pushNotification = new PushNotification();
        final SMSNotification smsNotification = new SMSNotification();
        final SyslogNotification syslogNotification = new SyslogNotification(socket);
        final SNMPTrapNotification trapNotification = new SNMPTrapNotification(snmp);
        final WebHookNotification webHookNotification = new WebHookNotification();
        final SoundNotification soundNotification = new SoundNotification();
        final MicrosoftTeamsNotification teamsNotification = new MicrosoftTeamsNotification();

        eventEngine = new EventEngine().setEventType("notification").setBlockingEvent(true).setLogger(LOGGER).setEventHandler(event -> {
            try {
                final Long eventId = event.getLong("event.id");

                // The queued record uses "admin" as the user when the event carries no
                // "user.name", and embeds the whole event as context.
                vertx.eventBus().send("event.add", new JsonObject().put("event.id", eventId).put("event.type", "notification").put("event.state", "queued").put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin").put("event.context", event));

                Promise<JsonObject> result = switch (Notification.NotificationType.valueOfName(event.getString("notification.type"))) {
                    case EMAIL -> emailNotification.notify(event);
                    case PUSH -> pushNotification.notify(event);
                    case SMS -> smsNotification.notify(event);
                    case WEBHOOK -> webHookNotification.notify(event);
                    case SNMP_TRAP -> trapNotification.notify(event);
                    case SYSLOG -> syslogNotification.notify(event);
                    case SOUND -> soundNotification.notify(event);
                    case MICROSOFT_TEAMS -> teamsNotification.notify(event);
                };
                // A null promise, as the push notifier returns, means nothing was sent: the reply
                // still goes out and the event is failed as an invalid type.
                if (result == null) {
                    vertx.eventBus().send(replyTopic, event.put("event.id", eventId));
                    vertx.eventBus().send("event.fail", event.put("message", "invalid notification type..."));
                } else {
                    result.future().onComplete(asyncResult -> {
                        // A failed promise has no result, so the merge only happens when a
                        // notifier completed with a result.
                        if (asyncResult.result() != null) {
                            event.mergeIn(asyncResult.result());
                        }
                        // The reply is sent before the succeed or fail event, and both carry the
                        // merged event with its original "event.id".
                        vertx.eventBus().send(replyTopic, event.put("event.id", eventId));
                        if (asyncResult.succeeded()) {
                            // Only a "status" of "succeed", in any letter case, counts as success;
                            // results lacking "status", such as MD022 outcomes, are reported as
                            // failed.
                            if (asyncResult.result().containsKey("status")) {
                                if (asyncResult.result().getString("status").equalsIgnoreCase("succeed")) {
                                    vertx.eventBus().send("event.succeed", event);
                                } else {
                                    vertx.eventBus().send("event.fail", event);
                                }
                            } else {
                                vertx.eventBus().send("event.fail", event);
                            }
                        } else {
                            vertx.eventBus().send("event.fail", event.put("status", "fail").put("message", asyncResult.cause().getMessage()).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(asyncResult.cause().getStackTrace())));
                        }
                    });
                }
            } catch (Exception exception) {
                // An exception during dispatch is only logged and replied to; no succeed or fail
                // event is sent for it.
                LOGGER.error(exception);
                vertx.eventBus().send(replyTopic, event);
            }
        }).start(vertx, promise);
    }

    @Override
    public void stop(Promise<Void> promise) throws Exception {
        // The session is still null if start stopped before creating it.
        if (snmp != null) {
            snmp.close();
        }
        socket.close();
        eventEngine.stop(vertx, promise);
    }
}
