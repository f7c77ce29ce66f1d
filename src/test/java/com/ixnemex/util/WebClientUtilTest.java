package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WebClientUtilTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    // "test SMS gateway" of the UI: the gateway gets the number and the message; an answer that names an error fails the test
    @Test
    void smsGatewayTestFromTheUIReachesTheGateway() throws Exception {

        final var received = new LinkedBlockingQueue<String>();

        final var replies = new LinkedBlockingQueue<JsonObject>();

        final var gateway = Bootstrap.vertx().createHttpServer().requestHandler(request -> {

            received.add(request.getParam("to") + "|" + request.getParam("text"));

            request.response().end("0".equals(request.getParam("to")) ? "ERROR: invalid number" : "OK: queued");

        }).listen(0, "127.0.0.1").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.sms-test", message -> replies.add(message.body().getJsonObject("event.context")));

        final var event = new JsonObject().put("sms.gateway.url", "http://127.0.0.1:" + gateway.actualPort() + "/send?to=$$number$$&text=$$message$$")
                .put("message", "disk full & more").put("session-id", "sms-test").put("user.name", "admin");

        Bootstrap.vertx().eventBus().send("ui.action.sms.gateway.test", event.copy().put("target", "+15550100"));

        assertEquals("+15550100|disk full & more", received.poll(20, TimeUnit.SECONDS));

        assertEquals("succeed", replies.poll(20, TimeUnit.SECONDS).getString("status"));

        Bootstrap.vertx().eventBus().send("ui.action.sms.gateway.test", event.copy().put("target", "0"));

        assertEquals("MD025", replies.poll(20, TimeUnit.SECONDS).getString("error.code"));

        consumer.unregister();

        gateway.close();
    }
}
