/*
 * Republishes JSON messages from a local Vert.x event-bus address over a ZeroMQ PUB socket. The
 * address comes from the deployment config key "event.type", and the socket is bound on the port
 * given to the constructor. Each outgoing message has two frames: a topic frame, then a payload
 * frame. The handler reads "event.topic" to pick the target identifier and the payload form: plain
 * encoded JSON, compressed then encrypted JSON, or the raw bytes under "event.context". Events
 * with no topic are published under their own "event.type" followed by a space. The socket is
 * configured and bound in start and closed in stop.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.RemoteEventProcessorCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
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

public class EventPublisher extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(EventPublisher.class, "event-bus", "Event Publisher");

    /**
     * Created from the shared ZeroMQ context when the verticle is constructed. Only the consumer
     * handler and stop touch it, and a ZeroMQ socket must not be shared across threads.
     */
    private final ZMQ.Socket publisher = Bootstrap.zcontext().socket(SocketType.PUB);

    private final int publisherPort;

    private final String publisherType;

    public EventPublisher(final int publisherPort, final String publisherType) {

        this.publisherPort = publisherPort;

        this.publisherType = publisherType;
    }


    @Override
    public void start(final Promise<Void> promise) throws Exception {
        // The socket options are set before bind. No-drop combined with the zero send timeout
        // below means a send that finds the queue at its high-water mark returns at once instead
        // of blocking the event loop.
        this.publisher.setXpubNoDrop(true);

        // Both the send high-water mark and the combined high-water mark are set to the same
        // configured backlog size.
        this.publisher.setSndHWM(MotadataConfigUtil.getEventBacklogSize());

        this.publisher.setHWM(MotadataConfigUtil.getEventBacklogSize());

        this.publisher.setSendTimeOut(0);

        // Binds on all interfaces. A bind error propagates out of start, so the promise is never
        // completed and the deployment fails.
        this.publisher.bind("tcp://*:" + this.publisherPort);

        // give the socket a moment to finish binding before events are published
        LockSupport.parkNanos(Duration.ofMillis(100L).toNanos());

        LOGGER.info(String.format("event publisher: %s bind to port %s", this.config().getString("event.type"),
                this.publisherPort));

        final var cipherUtil = new CipherUtil();

        // Messages on this address must carry a JsonObject body. Any other body type raises a
        // ClassCastException, which the catch below logs.
        final var consumer = this.vertx.eventBus().localConsumer(this.config().getString("event.type"), message -> {

            try {

                var event = ((JsonObject) message.body());

                // A missing or empty "event.topic" skips the switch entirely and falls through to
                // the per-event-type publish at the bottom of the handler.
                if (CommonUtil.isNotNullOrEmpty(event.getString("event.topic"))) {

                    var uuid = "";

                    switch (event.getString("event.topic")) {

                        // The topic strings in these cases end with a space, and that space is
                        // part of the frame sent. Subscribers match by prefix, so they must
                        // subscribe with the same trailing space.
                        case "motadata.manager " -> {

                            // "agent.id" takes precedence. For example, an event carrying both
                            // "agent.id" and "remote.event.processor.uuid" is tagged AGENT and
                            // sent under the agent id. An existing "system.bootstrap.type" is kept
                            // only on the remote-processor path, where COLLECTOR is the default.
                            if (event.containsKey("agent.id")) {

                                event.put("system.bootstrap.type", GlobalConstants.BootstrapType.AGENT.name());

                                uuid = event.getString("agent.id", "");

                            } else if (event.containsKey("remote.event.processor.uuid")) {

                                event.put("system.bootstrap.type", event.getString("system.bootstrap.type",
                                        GlobalConstants.BootstrapType.COLLECTOR.name()));

                                uuid = event.getString("remote.event.processor.uuid", "");
                            }

                            // With neither id present, uuid stays empty and nothing is published.
                            // The trace line below still logs.
                            if (!uuid.isEmpty()) {

                                // This topic carries the plain encoded JSON, without compression
                                // or encryption.
                                send(uuid + ".motadata.manager ", event.encode().getBytes());
                            }

                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace(String.format("sending event %s to motadata manager %s for bootstrap type %s ",
                                        event.getString("event.type"), uuid, event.getString("system.bootstrap.type")));
                            }
                        }

                        case "agent " -> {

                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace(String.format("sending event %s with event topic %s to agent %s", event.getString("event.type"),
                                        event.getString("event.topic"), event.getString("agent.id")));
                            }

                            // The agent payload is compressed and then encrypted. The topic frame
                            // is "<agent.id>.agent ".
                            send(event.getString("agent.id") + ".agent ",
                                    cipherUtil.encrypt(CodecUtil.compress(event.encode())));

                        }


                        case "remote.event.processor " -> {

                            if (CommonUtil.isNotNullOrEmpty(event.getString("remote.event.processor.uuid"))) {

                                // A named processor receives the event directly. Without a uuid,
                                // the event goes to every configured processor except this node's
                                // own registration id, provided its cached duration exceeds
                                // DUMMY_ID.
                                send(cipherUtil.encrypt(CodecUtil.compress(event.encode())),
                                        event.getString("remote.event.processor.uuid"),
                                        event.getString("event.type"), "remote.event.processor ");

                            } else {

                                // broadcast to every other remote event processor that is currently alive
                                RemoteEventProcessorConfigStore.getStore().getItems().stream().filter(item -> !JsonObject.mapFrom(item).getString("remote.event.processor.uuid")
                                        .equalsIgnoreCase(Bootstrap.getRegistrationId()) && RemoteEventProcessorCacheStore.getStore().getDuration(JsonObject.mapFrom(item).getLong("id")) > GlobalConstants.DUMMY_ID).forEach(item -> {

                                    // Compression and encryption are repeated for each target
                                    // processor.
                                    this.send(cipherUtil.encrypt(CodecUtil.compress(event.encode())), JsonObject.mapFrom(item).getString("remote.event.processor.uuid"),
                                            event.getString("event.type"), "remote.event.processor ");

                                });

                            }

                        }

                        case "datastore.broker.operation " -> {

                            // The "event.context" bytes pass through unchanged; only the topic is
                            // built here.
                            send(event.getString("remote.event.processor.uuid") + ".datastore.broker.operation ",
                                    event.getBinary("event.context"));
                        }

                        case "datastore.operation " -> {

                            // The target is whichever processor the cache store currently reports
                            // as the active datastore processor.
                            send(RemoteEventProcessorCacheStore.getStore().getActiveDatastoreProcessor() + ".datastore.operation ",
                                    event.getBinary("event.context"));
                        }

                        case "datastore.query " -> {

                            var datastoreProcessor = RemoteEventProcessorCacheStore.getStore().getActiveDatastoreProcessor();

                            if (CommonUtil.traceEnabled()) {

                                // The first byte of the context is skipped before the rest is
                                // parsed as JSON for the trace output.
                                var buffer = Buffer.buffer(event.getBinary("event.context"));

                                if (CommonUtil.traceEnabled()) {

                                    LOGGER.trace("sending Datastore Query :: " + (new JsonObject(buffer.getString(1, buffer.length()))));
                                }

                            }

                            // In dev mode only, an empty active-processor id is replaced by the
                            // processor registered with the PRIMARY installation mode.
                            if (MotadataConfigUtil.devMode() && datastoreProcessor.equalsIgnoreCase("")) {

                                var id = RemoteEventProcessorConfigStore.getStore().getItemByMode(GlobalConstants.InstallationMode.PRIMARY);

                                var remoteEventProcessor = RemoteEventProcessorConfigStore.getStore().getItem(id.longValue());

                                send(remoteEventProcessor.getString("remote.event.processor.uuid") + ".datastore.query ",
                                        event.getBinary("event.context"));

                            } else {

                                send(datastoreProcessor + ".datastore.query ",
                                        event.getBinary("event.context"));

                            }

                        }

                        case "datastore.connection.alive " -> {

                            // The topic is the uuid, a dot, and the string value stored in the
                            // event under the key "remote.event.processor ".
                            send(event.getString("remote.event.processor.uuid") + "." + event.getString("remote.event.processor "),
                                    event.getBinary("event.context"));

                        }

                        // Unrecognised topics are dropped. The warning is written only when debug
                        // logging is enabled.
                        default -> {

                            if (CommonUtil.debugEnabled()) {

                                LOGGER.warn(String.format("received unknown event %s", event));
                            }

                        }
                    }

                } else {

                    // The topic frame is the event type plus a space, and the body is compressed
                    // and then encrypted.
                    send(event.getString("event.type") + " ", cipherUtil.encrypt(CodecUtil.compress(event.encode())));

                }

            } catch (Exception exception) {

                LOGGER.error(exception);

            }
        });

        consumer.exceptionHandler(LOGGER::error);

        promise.complete();
    }

    /**
     * Builds the topic frame as "<uuid>.<topic>" and logs the event type only for tracing.
     */
    private void send(final byte[] bytes, final String uuid, final String eventType, final String topic) {

        if (CommonUtil.traceEnabled()) {

            LOGGER.trace(String.format("sending event %s to collector uuid %s and topic %s", eventType, uuid, topic));
        }

        // SNDMORE marks the topic frame as the first part of a multipart message, so ZeroMQ
        // delivers the topic and payload frames together or not at all.
        this.publisher.send((uuid + "." + topic).getBytes(), ZMQ.SNDMORE);

        this.publisher.send(bytes);
    }

    /**
     * Sends a pre-built topic frame followed by the payload as the final frame.
     */
    private void send(final String topic, final byte[] bytes) {

        if (CommonUtil.traceEnabled()) {

            LOGGER.trace(String.format("sending event to topic %s", topic));
        }

        this.publisher.send(topic.getBytes(), ZMQ.SNDMORE);

        this.publisher.send(bytes);
    }

    @Override
    public void stop(final Promise<Void> promise) throws Exception {

        // Closes the socket. Messages still queued may be discarded, depending on the socket's
        // linger setting.
        this.publisher.close();

        promise.complete();

    }
}
