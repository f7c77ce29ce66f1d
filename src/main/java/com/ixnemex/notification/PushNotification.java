/*
 * Returns no promise, so the engine reports push notifications as an invalid type.
 */
package com.ixnemex.notification;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

class PushNotification extends Notification {

    @Override
    public Promise<JsonObject> notify(JsonObject event) {
        return null;
    }
}
