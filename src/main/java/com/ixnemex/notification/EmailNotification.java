/*
 * Forwards a notification event to the "email.notification" event bus handler, completing the
 * promise with the reply or failing it with the request's cause.
 */
package com.ixnemex.notification;

import com.ixnemex.Bootstrap;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

class EmailNotification extends Notification {

    @Override
    public Promise<JsonObject> notify(JsonObject event) {
        Promise<JsonObject> promise = Promise.promise();

        Bootstrap.vertx().eventBus().request("email.notification", event, reply -> {
            if (reply.succeeded()) {
                // The reply body is cast to JsonObject, so the handler must answer with one.
                promise.complete((JsonObject) reply.result().body());
            } else {
                promise.fail(reply.cause());
            }
        });
        return promise;
    }
}
