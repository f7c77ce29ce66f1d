/*
 * Accepts log datagrams on every IPv4 interface and wraps each trimmed payload as a JSON log event
 * whose source is the sender's host. It forwards the event either to the log processor or straight
 * to the log address. Binding completes or fails the start promise, and a local
 * change-notification consumer toggles a flag that also sends each event to the log-tail stream.
 */
package com.ixnemex.log;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.streaming.StreamingEngine;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.datagram.DatagramSocketOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

public class UDPLogListener extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(UDPLogListener.class, "log", "UDP Log Listener");
    /**
     * Read once at class initialisation, so every instance routes by the same value for the life
     * of the loaded class.
     */
    private static final boolean PROCESSOR_ENABLED = MotadataConfigUtil.logProcessorEnabled();
    private boolean streaming = false;

    @Override
    public void start(Promise<Void> promise) throws Exception {

        vertx.createDatagramSocket(new DatagramSocketOptions().setIpV6(false).setReusePort(true).setReuseAddress(true))
                .listen(MotadataConfigUtil.getUDPPort(), "0.0.0.0", (AsyncResult<DatagramSocket> result) -> {

                    if (result.succeeded()) {

                        LOGGER.info(String.format("UDP Log listener connected to %s ", MotadataConfigUtil.getUDPPort() + ":" + MotadataConfigUtil.getVIPIPAddress()));
                        result.result().handler(packet -> {

                            var log = packet.data().getString(0, packet.data().length());

                            // An EVENT_COLLECTOR never calls updateUsedLogQuota; other nodes
                            // charge the byte length of the decoded string and drop the packet
                            // when the call returns false.
                            if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR || LicenseUtil.updateUsedLogQuota(log.getBytes().length)) {

                                var event = new JsonObject().put("event.volume.bytes", log.getBytes().length).put("event", log.trim()).put("event.source", packet.sender().host()).put("event.received.time", DateTimeUtil.currentSeconds()).put("event.type", "log");

                                // With the processor enabled the event goes to log.process,
                                // otherwise directly to log; a streamed copy is sent either way
                                // while tailing is on.
                                if (PROCESSOR_ENABLED) {

                                    vertx.eventBus().send("log.process", event);

                                } else {

                                    vertx.eventBus().send("log", event);
                                }

                                if (streaming) {

                                    vertx.eventBus().send("streaming.broadcast", new JsonObject().put("streaming.type", StreamingEngine.StreamingType.LOG_TAIL.getName()).put("event.context", event));

                                }

                                if (CommonUtil.traceEnabled()) {

                                    LOGGER.trace(String.format("log received from UDP source: %s %s", packet.sender().host(), CommonUtil.getString(log)));

                                }
                            }

                        });

                        promise.complete();
                    } else {


                        LOGGER.info(String.format("UDP Log listener failed to connected to %s ", MotadataConfigUtil.getUDPPort() + ":" + MotadataConfigUtil.getVIPIPAddress()));

                        promise.fail(result.cause());
                    }

                }).endHandler(unused -> LOGGER.info("UDP log listener down..."));

        vertx.eventBus().localConsumer("change.notification", (Message<JsonObject> message) -> {

            // valueOf throws for a type name the enum lacks; known types other than the two tail
            // types leave the flag unchanged.
            switch (EventBusConstants.ChangeNotificationType.valueOf(message.body().getString("change.notification.type"))) {

                case START_LOG_TAIL -> streaming = true;
                case STOP_LOG_TAIL -> streaming = false;
                default -> {
                }
            }

        }).exceptionHandler(LOGGER::error);

    }


}
