/*
 * Pushes a notification event to UI clients by publishing it on the event bus, and reports success
 * as soon as the publish call returns.
 */
package com.ixnemex.notification;

import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

public class SoundNotification extends Notification {

    private static final Logger LOGGER = new Logger(SoundNotification.class, "notification", "Sound Notification");

    @Override
    public Promise<JsonObject> notify(JsonObject event) {

        final Promise<JsonObject> promise = Promise.promise();

        try {

            // Publish delivers to every consumer of the address and waits for no reply, so the
            // status below reflects only that publishing did not throw.
            EventBusConstants.publish("ui.notification.sound.notification", event);

            promise.complete(event.put("status", "succeed").put("error.code" , "MD000"));

        } catch (final Exception exception) {

            LOGGER.error(exception);

            promise.complete(event.put("status", "fail").put("message", exception.getMessage()).put("error.code" , "MD031").put("error" , CommonUtil.formatStackTrace(exception.getStackTrace())));
        }

        return promise;
    }
}
