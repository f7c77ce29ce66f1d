/*
 * Forwards messages from one local event bus address to a remote peer over a ZeroMQ PUSH socket.
 * The process's bootstrap type chooses the address, topic, queue limits and payload format. The
 * constructor fixes host and port. start then configures and connects the socket, waits 100 ms and
 * registers a single consumer whose callback frames and sends each message. stop closes the
 * socket. Payloads are JSON that is compressed and then encrypted, except in the manager role, and
 * an unrecognised bootstrap type fails deployment.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.AgentConfigUtil;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import org.zeromq.SocketType;
import org.zeromq.ZMQ;

// frames are sent as: little-endian topic length, topic, payload
public class RemoteEventForwarder extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(RemoteEventForwarder.class, "event-bus", "Remote Event Forwarder");

    /**
     * Created from the shared ZeroMQ context when the verticle is constructed, before start knows
     * the role; every branch of start uses this same socket and stop closes it.
     */
    private final ZMQ.Socket forwarder = Bootstrap.zcontext().socket(SocketType.PUSH);

    private final int forwarderPort;

    private final String forwarderHost;

    /**
     * Without an explicit host, the address returned by CommonUtil.getRemoteEventPublisher is
     * used.
     */
    public RemoteEventForwarder(final int port) {
        this.forwarderPort = port;
        this.forwarderHost = CommonUtil.getRemoteEventPublisher();
    }

    public RemoteEventForwarder(final int port, final String host) {
        this.forwarderPort = port;
        this.forwarderHost = host;
    }

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        try {
            if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) {

                // One cipher instance per start call is shared by every message the consumer
                // encrypts.
                final CipherUtil cipherUtil = new CipherUtil();

                // The high-water marks cap how many messages queue in the socket while the peer is
                // slow or absent. With a send timeout of 0, a send at the cap returns at once
                // instead of blocking, and because its result is not checked, that message is not
                // sent.
                this.forwarder.setHWM(MotadataConfigUtil.getDatastoreEventQueueSize());

                this.forwarder.setSndHWM(MotadataConfigUtil.getDatastoreEventQueueSize());

                LOGGER.info(String.format("datastore queue size %s ", MotadataConfigUtil.getDatastoreEventQueueSize()));

                this.forwarder.setSendTimeOut(0);

                this.forwarder.setTCPKeepAlive(1);

                // Linger 0 makes close discard queued, unsent messages instead of waiting to
                // deliver them.
                this.forwarder.setLinger(0);

                this.forwarder.connect("tcp://" + this.forwarderHost + ":" + this.forwarderPort);

                // The 100 ms park gives the asynchronous connect a moment before the consumer
                // starts sending; it does not confirm that the peer is reachable.
                LockSupport.parkNanos(Duration.ofMillis(100).toNanos());

                LOGGER.info(String.format("event publisher connected to %s successfully...", this.forwarderHost + ":" + this.forwarderPort));

                // On the observer subscriber port the consumer forwards ha.observer messages, and
                // on any other port it forwards remote messages, so each forwarder serves exactly
                // one address.
                if (MotadataConfigUtil.getMotadataObserverEventSubscriberPort() == forwarderPort) {
                    vertx.eventBus().localConsumer("ha.observer", event -> {
                        try {
                            if (event.body() != null && (!((JsonObject) event.body()).isEmpty())) {
                                // The topic "ha.observer " includes a trailing space. The frame
                                // therefore starts with 12 as a two-byte little-endian length,
                                // then those 12 bytes, then the encrypted, compressed JSON. Null
                                // or empty bodies are skipped.
                                this.forwarder.send(Buffer.buffer().appendShortLE(CommonUtil.getShort("ha.observer ".length())).appendString("ha.observer ").appendBytes(cipherUtil.encrypt(CodecUtil.compress((((JsonObject) event.body()).encode())))).getBytes());

                            }
                        } catch (final Exception exception) {
                            LOGGER.error(exception);
                        }
                    });
                } else {
                    vertx.eventBus().localConsumer("remote", event -> {
                        try {
                            if (event.body() != null && (!((JsonObject) event.body()).isEmpty())) {

                                // Same framing with the topic "remote.event.processor ", giving a
                                // length prefix of 23.
                                this.forwarder.send(Buffer.buffer().appendShortLE(CommonUtil.getShort("remote.event.processor ".length())).appendString("remote.event.processor ").appendBytes(cipherUtil.encrypt(CodecUtil.compress((((JsonObject) event.body()).encode())))).getBytes());

                            }
                        } catch (final Exception exception) {
                            LOGGER.error(exception);
                        }

                    });
                }

                promise.complete();
            } else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.FLOW_COLLECTOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_PROCESSOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.COLLECTOR) {

                // Collector and event-processor roles size the queue from the event backlog
                // setting and, unlike the app and agent roles, leave TCP keep-alive unset.
                final CipherUtil cipherUtil = new CipherUtil();

                this.forwarder.setSndHWM(MotadataConfigUtil.getEventBacklogSize());

                this.forwarder.setHWM(MotadataConfigUtil.getEventBacklogSize());

                this.forwarder.setSendTimeOut(0);

                this.forwarder.setLinger(0);

                this.forwarder.connect("tcp://" + this.forwarderHost + ":" + this.forwarderPort);

                LockSupport.parkNanos(Duration.ofMillis(100).toNanos());

                LOGGER.info(String.format("event publisher connected to %s successfully...",CommonUtil.getRemoteEventSubscriber() + ":" + this.forwarderPort) );

                vertx.eventBus().localConsumer("remote", event -> {
                    try {
                        final JsonObject body= ((JsonObject) event.body());

                        // A non-empty event.topic in the body replaces the default topic, and the
                        // length prefix is taken from it. This branch has no empty-body check, so
                        // a null body throws and is logged by the catch.
                        if(CommonUtil.isNotNullOrEmpty(body.getString("event.topic"))){

                            this.forwarder.send(Buffer.buffer().appendShortLE(CommonUtil.getShort(body.getString("event.topic").length())).appendString(body.getString("event.topic")).appendBytes(cipherUtil.encrypt(CodecUtil.compress(((JsonObject) event.body()).encode()))).getBytes());
                        }else {
                            // The fallback topic has two trailing spaces, giving a length prefix
                            // of 24.
                            this.forwarder.send(Buffer.buffer().appendShortLE(CommonUtil.getShort("remote.event.processor  ".length())).appendString("remote.event.processor  ").appendBytes(cipherUtil.encrypt(CodecUtil.compress((((JsonObject) event.body()).encode())))).getBytes());

                        }

                    } catch (final Exception exception) {
                        LOGGER.error(exception);
                    }
                }).exceptionHandler(LOGGER::error);

                promise.complete();
            }else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.AGENT) {

                final CipherUtil cipherUtil = new CipherUtil();

                // Agent queue limits come from the agent's own backlog setting, and messages go
                // out under the topic "agent " with a length prefix of 6.
                this.forwarder.setHWM(AgentConfigUtil.getAgentMaxEventBacklogQueueSize());

                this.forwarder.setSndHWM(AgentConfigUtil.getAgentMaxEventBacklogQueueSize());

                this.forwarder.setSendTimeOut(0);

                this.forwarder.setTCPKeepAlive(1);

                this.forwarder.setLinger(0);

                this.forwarder.connect("tcp://" + this.forwarderHost + ":" + this.forwarderPort);

                LockSupport.parkNanos(Duration.ofMillis(100).toNanos());

                LOGGER.info(String.format("event publisher connected to %s successfully...", CommonUtil.getRemoteEventPublisher() + ":" + this.forwarderPort));

                vertx.eventBus().localConsumer("agent", event -> {
                    try {
                        if (event.body() != null && (!((JsonObject) event.body()).isEmpty())) {
                            this.forwarder.send(Buffer.buffer().appendShortLE(CommonUtil.getShort("agent ".length())).appendString("agent ").appendBytes(cipherUtil.encrypt(CodecUtil.compress((((JsonObject) event.body()).encode())))).getBytes());
                        }
                    } catch (final Exception exception) {
                        LOGGER.error(exception);
                    }
                });

                promise.complete();
            } else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.MANAGER) {
                // The manager role uses a fixed limit of 500 queued messages.
                this.forwarder.setSndHWM(500);

                this.forwarder.setHWM(500);

                this.forwarder.setSendTimeOut(0);

                this.forwarder.setLinger(0);

                this.forwarder.connect("tcp://" + this.forwarderHost + ":" + this.forwarderPort);

                LockSupport.parkNanos(Duration.ofMillis(100).toNanos());

                LOGGER.info(String.format("event publisher connected to %s successfully...", CommonUtil.getRemoteEventPublisher() + ":" + this.forwarderPort));

                // manager events are sent as plain JSON, without compression or encryption
                vertx.eventBus().localConsumer("motadata.manager", event -> {
                    try {
                        if (event.body() != null && (!((JsonObject) event.body()).isEmpty())) {
                            // The topic "motadata.manager " gives a length prefix of 17, followed
                            // by the JSON text as written by appendString.
                            this.forwarder.send(Buffer.buffer().appendShortLE(CommonUtil.getShort("motadata.manager ".length())).appendString("motadata.manager ").appendString(((JsonObject) event.body()).encode()).getBytes());
                        }
                    } catch (final Exception exception) {
                        LOGGER.error(exception);
                    }
                });
                promise.complete();
            } else {
                // Any other role fails deployment with no socket connection and no consumer.
                promise.fail(String.format("failed to start %s, reason: invalid boot sequence...",this.getClass().getSimpleName()));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            // The check avoids failing a promise that an earlier branch already completed, since
            // failing a completed promise would itself throw.
            if (!promise.future().isComplete()) {
                promise.fail(exception);
            }
        }
    }

    @Override
    public void stop(final Promise<Void> promise) throws Exception {
        try {
            // With linger 0, closing drops anything still queued; if close throws, the promise
            // fails instead of completing.
            forwarder.close();

            promise.complete();
        } catch (final Exception exception) {
            promise.fail(exception);

            LOGGER.error(exception);
        }
    }
}
