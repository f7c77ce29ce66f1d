/*
 * Sends a notification's message as one UDP datagram to the host and port named in the event,
 * through a socket supplied by the caller. The promise completes from the send callback, with
 * status and error fields added to the event. When target, port or message is missing, it
 * completes with the event unchanged.
 */
package com.ixnemex.notification;

import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Promise;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.json.JsonObject;

class SyslogNotification extends Notification {

    private static final Logger LOGGER = new Logger(SyslogNotification.class, "notification", "Syslog Notification");

    private final DatagramSocket socket;

    public SyslogNotification(final DatagramSocket socket) {

        this.socket = socket;

    }

    @Override
    public Promise<JsonObject> notify(JsonObject event) {

        /*
          {
            "target": "",
            "message":"",
            "port": ""
           }
         */

        final Promise<JsonObject> promise = Promise.promise();

        try {

            // A missing target or port, or an empty message below, completes the promise with no
            // status key, so the caller sees neither succeed nor fail for a skipped event.
            if(CommonUtil.isNotNullOrEmpty(event.getString("target")) && event.getInteger("port") != null) {

                if (CommonUtil.isNotNullOrEmpty(event.getString("message"))) {

                    socket.send(event.getString("message"), event.getInteger("port"), event.getString("target"), result -> {

                        if (result.succeeded()) {

                            // UDP gives no delivery receipt; success means only that the socket
                            // accepted the datagram.
                            promise.complete(event.put("status", "succeed").put("error.code", "MD000"));

                        } else {

                            LOGGER.error(result.cause());

                            promise.complete(event.put("status", "fail").put("message", result.cause().getMessage()).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
                        }
                    });
                } else {

                    promise.complete(event);
                }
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
