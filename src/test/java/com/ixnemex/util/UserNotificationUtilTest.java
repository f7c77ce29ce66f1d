package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.eventbus.EventBusConstants;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UserNotificationUtilTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    // a user notification (e.g. a failed remote processor registration) is pushed to every UI session; a session clears them
    @Test
    void userNotificationReachesTheUIAndIsCleared() throws Exception {

        final var events = new LinkedBlockingQueue<JsonObject>();

        final Handler<Message<JsonObject>> handler = message -> {

            if (message.body().getString("event.type").startsWith("ui.notification.user.notification")) {

                events.add(message.body());
            }
        };

        final var all = Bootstrap.vertx().eventBus().consumer("ui.event", handler);

        final var session = Bootstrap.vertx().eventBus().consumer("user.event.notification-test", handler);

        EventBusConstants.publishUserNotificationEvent(new JsonObject().put("status", "fail").put("event.type", "registration").put("message", "test notification"));

        var event = events.poll(10, TimeUnit.SECONDS);

        assertEquals("ui.notification.user.notification", event.getString("event.type"));

        assertEquals("test notification", event.getJsonObject("event.context").getString("message"));

        Bootstrap.vertx().eventBus().send("ui.notification.user.notification.clear", new JsonObject().put("session-id", "notification-test"));

        event = events.poll(10, TimeUnit.SECONDS);

        all.unregister();

        session.unregister();

        assertEquals("ui.notification.user.notification.clear", event.getString("event.type"));

        assertEquals("succeed", event.getJsonObject("event.context").getString("status"));
    }
}
