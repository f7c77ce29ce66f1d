/*
 * Calls a webhook by POSTing an empty JSON object to the URL in the event's target and records the
 * HTTP outcome in the event. The promise always completes rather than fails. A 200 response, any
 * other response, a transport error and a thrown exception each add their own status and error
 * code. A missing target leaves the event unchanged.
 */
package com.ixnemex.notification;

import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.WebClientUtil;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

class WebHookNotification extends Notification {

    private static final Logger LOGGER = new Logger(WebHookNotification.class, "notification", "WebHook Notification");

    public WebHookNotification() {
    }

    @Override
    public Promise<JsonObject> notify(JsonObject event) {

        /*
          {
            "target": ""
           }
         */

        final Promise<JsonObject> promise = Promise.promise();

        try {

            if (CommonUtil.isNotNullOrEmpty(event.getString("target"))){

                WebClientUtil.getWebClient()
                .postAbs(event.getString("target"))
                .timeout(event.containsKey("timeout") ? event.getLong("timeout") * 1000 : 30000)
                .sendJsonObject(new JsonObject(), result -> {

                    if (result.succeeded()) {

                        // Only 200 counts as success; any other code, including 201 or 204, is
                        // reported as MD083 with the response's status message.
                        if (result.result().statusCode() == 200) {

                            promise.complete(event.put("status", "succeed").put("error.code" , "MD000").put("result" , result.result().bodyAsString()));
                        } else {

                            promise.complete(event.put("status", "fail").put("error.code" , "MD083").put("message" , result.result().statusMessage()));
                        }
                    } else {

                        LOGGER.error(result.cause());

                        // MD056 marks a request that got no HTTP response at all, such as a
                        // connection failure or a timeout.
                        promise.complete(event.put("status", "fail").put("message", result.cause().getMessage()).put("error.code" , "MD056").put("error" , CommonUtil.formatStackTrace(result.cause().getStackTrace())));
                    }
                });
            }else{

                promise.complete(event);
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);

            promise.complete(event.put("status", "fail").put("message", exception.getMessage()).put("error.code" , "MD031").put("error" , CommonUtil.formatStackTrace(exception.getStackTrace())));
        }

        return promise;
    }
}
