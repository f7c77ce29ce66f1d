package com.ixnemex.notification;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Notifications handed to the notification engine ("notification") reach their target: a webhook is posted to an HTTP
 * server and a syslog message is sent to a UDP receiver, both on 127.0.0.21; the engine replies with the outcome.
 */
class NotificationEngineTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    private static JsonObject notify(final JsonObject notification) throws Exception {

        return Bootstrap.vertx().eventBus().<JsonObject>request("notification", notification.put(".reply", "yes")).toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS).body();
    }

    @Test
    void webhookIsPostedAndSyslogMessageIsSent() throws Exception {

        final var posted = new CompletableFuture<String>();

        final var server = Bootstrap.vertx().createHttpServer().requestHandler(request -> {

            posted.complete(request.method() + " " + request.path());

            request.response().end("received");

        }).listen(8021, "127.0.0.21").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

        final var webhook = notify(new JsonObject().put("notification.type", "Webhook").put("target", "http://127.0.0.21:8021/alerts"));

        assertEquals("POST /alerts", posted.get(10, TimeUnit.SECONDS));

        assertEquals("succeed", webhook.getString("status"));

        assertEquals("received", webhook.getString("result"));

        server.close();

        final var received = new CompletableFuture<String>();

        final var socket = Bootstrap.vertx().createDatagramSocket().handler(packet -> received.complete(packet.data().toString()))
                .listen(5514, "127.0.0.21").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

        final var syslog = notify(new JsonObject().put("notification.type", "Syslog").put("target", "127.0.0.21").put("port", 5514).put("message", "<11>link down on core-1"));

        assertEquals("<11>link down on core-1", received.get(10, TimeUnit.SECONDS));

        assertEquals("succeed", syslog.getString("status"));

        socket.close();
    }

    // a webhook target that answers 200 with an empty body is still reported as succeeded
    @Test
    void webhookAnsweredWithAnEmptyBodySucceeds() throws Exception {

        final var server = Bootstrap.vertx().createHttpServer().requestHandler(request -> request.response().end())
                .listen(8022, "127.0.0.21").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

        final var webhook = notify(new JsonObject().put("notification.type", "Webhook").put("target", "http://127.0.0.21:8022/alerts"));

        server.close();

        assertEquals("succeed", webhook.getString("status"));
    }
}
