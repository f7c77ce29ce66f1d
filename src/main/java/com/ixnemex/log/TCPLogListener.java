/*
 * Accepts newline-delimited log lines over TCP and turns each line into a log event on the event
 * bus. Events go to the processor address or straight to the log address, depending on
 * configuration. Lines are accepted only on an event collector or while the log quota allows them.
 * Log-tail notifications switch a flag that also copies each accepted event to the streaming
 * broadcast address.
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
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.NetServerOptions;
import io.vertx.core.parsetools.RecordParser;

public class TCPLogListener extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(TCPLogListener.class, "log", "TCP Log Listener");
    private static final boolean PROCESSOR_ENABLED = MotadataConfigUtil.logProcessorEnabled();
    private boolean streaming = false;

    @Override
    public void start(Promise<Void> promise) throws Exception {

        vertx.createNetServer(new NetServerOptions().setReuseAddress(true).setReusePort(true).setTcpKeepAlive(true)).connectHandler(socket -> {

            if (CommonUtil.debugEnabled()) {
                LOGGER.debug("[TCP] connection from :" + socket.remoteAddress().host() + "->" + socket.remoteAddress().port());
            }

            final var parser = RecordParser.newDelimited("\r\n", socket);

            // The parser is created for CRLF but switched to LF at once, so both line endings
            // split records and the trailing CR of a CRLF line is removed by the trim below.
            parser.delimitedMode("\n");

            parser.endHandler((ignored) -> {

                socket.close();

                if (CommonUtil.debugEnabled()) {
                    LOGGER.debug("[TCP] connection closed : " + socket.remoteAddress().host() + "->" + socket.remoteAddress().port());
                }
            }).exceptionHandler(exception -> {

                LOGGER.error(exception);

                socket.close();

            }).handler(packet -> {

                // On an event collector the quota is never consulted; elsewhere a line is dropped
                // when updateUsedLogQuota returns false. The counted bytes include a trailing CR
                // but not the LF.
                if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR || LicenseUtil.updateUsedLogQuota(packet.getBytes().length)) {

                    final var event = new JsonObject().put("event.volume.bytes",
                            packet.getBytes().length).put("event", packet.toString().trim()).put("event.source", socket.remoteAddress().host()).put("event.received.time", DateTimeUtil.currentSeconds()).put("event.type", "log");

                    if (PROCESSOR_ENABLED) {
                        vertx.eventBus().send("log.process", event);
                    } else {
                        vertx.eventBus().send("log", event);
                    }

                    if (streaming) {
                        vertx.eventBus().send("streaming.broadcast", new JsonObject().put("streaming.type", StreamingEngine.StreamingType.LOG_TAIL.getName()).put("event.context", event));

                    }

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("log received from TCP source: %s %s", socket.remoteAddress().host(), CommonUtil.getString(packet)));
                    }
                }
            });
        }).listen(MotadataConfigUtil.getTCPPort(), "0.0.0.0", result -> {

            // Start completes only once the port is bound on all interfaces; a bind failure fails
            // the deployment.
            if (result.succeeded()) {

                LOGGER.info(String.format("LOG listener connected port %s", MotadataConfigUtil.getTCPPort()));

                promise.complete();

            } else {

                LOGGER.info(String.format("LOG listener failed to connected : %s ", result.cause()));

                promise.fail(result.cause());

            }
        });

        // Registered whether or not listening succeeded; notification types other than the two
        // log-tail ones leave the flag unchanged.
        vertx.eventBus().localConsumer("change.notification", (Message<JsonObject> message) -> {

            switch (EventBusConstants.ChangeNotificationType.valueOf(message.body().getString("change.notification.type"))) {

                case START_LOG_TAIL -> {

                    streaming = true;
                }

                case STOP_LOG_TAIL -> {
                    streaming = false;
                }
            }

        }).exceptionHandler(LOGGER::error);

    }
}
