package com.ixnemex.policy;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.DateTimeUtil;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.mail;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A metric policy created through the REST API on a monitor's metric: a poll result crossing its threshold raises an
 * alert (severity cache, UI session events) and mails it through the configured mail server (a tiny SMTP server on
 * 127.0.0.20); then the alert is handled from the UI: re-notified until acknowledged, noted, cleared and suppressed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MetricPolicyAlertTest {

    private static final LinkedBlockingQueue<JsonObject> UI_EVENTS = new LinkedBlockingQueue<>();

    private static long id;

    private static long policy;

    private static JsonObject metric;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        TestSupport.mailServer();

        // a ping monitor whose own availability poll stays off: only the polls below reach the policy
        api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(new JsonObject().put("object.type", "Ping").put("object.category", "Other")
                .put("object.ip", "127.0.0.20").put("object.target", "127.0.0.20").put("object.name", "alert-test").put("object.discovery.method", "REMOTE")
                .put("object.context", new JsonObject().put("ping.check.status", "no")))));

        until(() -> ObjectConfigStore.getStore().getItemByIP("127.0.0.20") != null);

        id = ObjectConfigStore.getStore().getItemByIP("127.0.0.20");

        until(() -> MetricConfigStore.getStore().getItemsByObject(id).stream().anyMatch(item -> "availability".equals(item.getString("metric.plugin"))));

        metric = MetricConfigStore.getStore().getItemsByObject(id).stream().filter(item -> "availability".equals(item.getString("metric.plugin"))).findFirst().orElseThrow();

        final var recipients = new JsonArray().add(new JsonObject().put("type", "Email").put("recipient", "noc@example.org"));

        policy = new JsonObject(api("POST", "/api/v1/settings/metric-policies", new JsonObject().put("policy.name", "latency-high").put("policy.type", "Static")
                .put("policy.context", new JsonObject().put("metric", "ping.latency.ms").put("policy.trigger.time", 300).put("entity.type", "Monitor").put("entities", new JsonArray().add(id))
                        .put("policy.severity", new JsonObject().put("CRITICAL", new JsonObject().put("policy.condition", ">").put("policy.threshold", 100))))
                .put("policy.actions", new JsonObject().put("Notification", new JsonObject().put("Email", new JsonObject().put("CRITICAL", recipients).put("CLEAR", recipients)))
                        .put("Renotification", new JsonObject().put("renotify.acknowledged", "no").put("CRITICAL", new JsonObject().put("timer.seconds", 1).put("recipients", recipients))))).body()).getLong("id");

        Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.alerts-ui", message -> UI_EVENTS.add(message.body()));

        // a UI session that is open before the alert (it asks for the severities when it opens) and pings only after it
        Bootstrap.vertx().eventBus().send("severity.query", new JsonObject().put("session-id", "alerts-ui").put("user.name", "admin"));
    }

    // the poll result of the monitor, as the poller publishes it
    private static void poll(final int latency) {

        Bootstrap.vertx().eventBus().publish("metric.poll.response", new JsonObject().mergeIn(metric).put("plugin.id", 0).put("object.id", ObjectConfigStore.getStore().getObjectId(id))
                .put("status", "succeed").put("event.timestamp", DateTimeUtil.currentSeconds()).put("result", new JsonObject().put("status", "Up").put("ping.latency.ms", latency)));
    }

    private static String severity() {

        final var alert = MetricPolicyCacheStore.getStore().getItems(new JsonArray().add(id)).get(id + "``||``Static``||``ping.latency.ms");

        return alert != null ? alert.getString("severity") : null;
    }

    private static void ui(final String action, final JsonObject event) {

        Bootstrap.vertx().eventBus().send(action, event.put("object.id", id).put("policy.id", policy).put("metric", "ping.latency.ms").put("session-id", "alerts-ui").put("user.name", "admin"));
    }

    // the active alert as the UI lists it (trigger duration, acknowledgement, note)
    private static JsonObject alert() {

        return Bootstrap.vertx().eventBus().<JsonObject>request("policy.metric.trigger.duration.query", new JsonObject()).toCompletionStage().toCompletableFuture()
                .join().body().getJsonObject(id + "``||``" + policy + "``||``ping.latency.ms", new JsonObject());
    }

    @Test
    @Order(1)
    void metricCrossingTheThresholdRaisesAnAlertAndMailsIt() throws Exception {

        until(() -> {

            poll(250);

            return "CRITICAL".equals(severity());
        });

        final var mail = mail("Subject: CRITICAL - Policy latency-high has been triggered");

        assertTrue(mail != null && mail.contains("To: noc@example.org") && mail.contains("Value : 250"), mail);

        // the severity icon and the logo its html refers to (cid:) go with it
        assertTrue(mail.contains("Content-ID: <critical.png>") && mail.contains("Content-ID: <logo.png>"), mail);

        // the open session learns the monitor's new severity and the count of its active notifications on its next ping
        UI_EVENTS.clear();

        Bootstrap.vertx().eventBus().publish("user.ping", new JsonObject().put("session-id", "alerts-ui").put("user.name", "admin"));

        final var events = new JsonObject();

        until(() -> {

            UI_EVENTS.forEach(event -> events.put(event.getString("event.type"), event.getJsonObject("event.context")));

            return events.containsKey("severity.query") && events.containsKey("ui.notification.active.notification.query");
        });

        assertEquals("CRITICAL", events.getJsonObject("severity.query").getJsonObject("object.severity").getString(String.valueOf(id)));

        assertTrue(events.getJsonObject("ui.notification.active.notification.query").getLong("count") > 0);

        // the session's query of its active notifications lists the alert
        UI_EVENTS.clear();

        Bootstrap.vertx().eventBus().send("active.notification.query", new JsonObject().put("session-id", "alerts-ui").put("user.name", "admin"));

        final var active = UI_EVENTS.poll(20, TimeUnit.SECONDS);

        assertEquals("succeed", active.getJsonObject("event.context").getString("status"), active.encode());

        assertTrue(active.getJsonObject("event.context").getJsonArray("result").stream().anyMatch(alert -> "latency-high".equals(((JsonObject) alert).getString("policy.name"))), active.encode());
    }

    @Test
    @Order(2)
    void alertIsRenotifiedUntilAcknowledgedThenNotedClearedAndSuppressed() throws Exception {

        // still critical once the re-notification timer ran out: mailed again
        final var timer = Bootstrap.vertx().setPeriodic(1000, tick -> poll(300));

        final var mail = mail("Policy latency-high is still active");

        Bootstrap.vertx().cancelTimer(timer);

        assertNotNull(mail);

        ui("ui.action.policy.acknowledge", new JsonObject().put("acknowledge", "yes"));

        ui("ui.action.policy.comment.update", new JsonObject().put("policy.note", "checking the link"));

        until(() -> alert().containsKey("policy.acknowledge") && "checking the link".equals(alert().getString("policy.note")));

        // acknowledged: the policy does not re-notify ("renotify.acknowledged": "no"), so the next mail is the one of the manual clear
        Thread.sleep(11000);

        poll(301);

        until(() -> String.valueOf(alert().getValue("value")).startsWith("301"));

        ui("ui.action.policy.clear", new JsonObject());

        until(() -> "CLEAR".equals(severity()));

        final var next = mail("Policy latency-high");

        assertTrue(next != null && next.contains("Subject: CLEAR - Policy latency-high has been triggered") && next.contains("Value : Manual Clear"), next);

        ui("ui.action.policy.suppress", new JsonObject().put("policy.suppression.time", 3600));

        until(() -> Bootstrap.vertx().eventBus().<Boolean>request("metric.policy.suppress", new JsonObject().put("entity.id", id).put("policy.id", policy)).toCompletionStage().toCompletableFuture().join().body());
    }
}
