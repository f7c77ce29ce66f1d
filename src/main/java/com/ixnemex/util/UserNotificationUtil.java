package com.ixnemex.util;

import com.ixnemex.eventbus.EventBusConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;

// consumer of "user.notification": pushes each notification to the logged-in UI sessions and keeps the latest ones until a user clears them
public class UserNotificationUtil extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(UserNotificationUtil.class, "util", "User Notification Util");

    private final Deque<JsonObject> notifications = new ArrayDeque<>();

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        final var entries = MotadataConfigUtil.getUserNotificationEntries();

        vertx.eventBus().<JsonObject>localConsumer("user.notification", message -> {

            final var notification = message.body();

            notification.put("event.timestamp", DateTimeUtil.currentMilliSeconds());

            notifications.addLast(notification);

            while (notifications.size() > entries) {
                notifications.removeFirst();
            }

            if (CommonUtil.debugEnabled()) {
                LOGGER.debug(String.format("user notification %s", notification.encode()));
            }

            EventBusConstants.publish("ui.notification.user.notification", notification);

        }).exceptionHandler(LOGGER::error);

        // requested by ConfigDBChangeEventProcessor on "ui.notification.user.notification.clear"; the reply goes back to the session
        vertx.eventBus().<JsonObject>localConsumer("user.notification.clear", (Message<JsonObject> message) -> {

            notifications.clear();

            message.reply(new JsonObject().put("status", "succeed"));

        }).exceptionHandler(LOGGER::error);

        promise.complete();
    }
}
