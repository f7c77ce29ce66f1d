/*
 * Receives messages from a remote ZeroMQ publisher and hands them to the Vert.x event bus, with
 * behaviour chosen by the bootstrap type. A SUB socket subscribes to a per-node topic prefix and a
 * dedicated thread blocks on two-frame messages (topic frame, then payload frame). Each message is
 * repacked as a little-endian short topic length, the topic bytes and the payload bytes, then sent
 * to a local address. For APP and collector nodes a local consumer decrypts the payload to JSON
 * and routes it by event.type; agents forward the packed bytes to "remote"; managers parse the
 * payload as JSON and send it to "remote". stop clears a flag that ends the receive loop, and the
 * thread then closes the socket.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.BootstrapAgent;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.EventCacheStore;
import com.ixnemex.util.AgentConfigUtil;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeromq.SocketType;
import org.zeromq.ZMQ;

import static com.ixnemex.GlobalConstants.BootstrapType.AGENT;
import static com.ixnemex.GlobalConstants.BootstrapType.APP;
import static com.ixnemex.GlobalConstants.BootstrapType.COLLECTOR;
import static com.ixnemex.GlobalConstants.BootstrapType.EVENT_COLLECTOR;
import static com.ixnemex.GlobalConstants.BootstrapType.EVENT_PROCESSOR;
import static com.ixnemex.GlobalConstants.BootstrapType.FLOW_COLLECTOR;
import static com.ixnemex.GlobalConstants.BootstrapType.MANAGER;

public class RemoteEventSubscriber extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(RemoteEventSubscriber.class, "event-bus", "Remote Event Subscriber");

    /**
     * Created in the constructor from the shared ZeroMQ context but configured, read and closed
     * only by the receive thread that start launches.
     */
    private final ZMQ.Socket subscriber;

    private final int subscriberPort;

    private final String subscriberHost;

    /**
     * Loop condition for the receive thread; stop sets it to false, and the loop checks it only
     * between receives.
     */
    private final AtomicBoolean hasMoreEvent = new AtomicBoolean(true);

    /**
     * Prefix filter the SUB socket subscribes with; computed once at construction from the
     * bootstrap type.
     */
    private final String remoteEventTopic;

    /**
     * Uses the host from CommonUtil.getRemoteEventSubscriber(); the port is kept for the connect
     * address and, in APP mode, for the local address name.
     */
    public RemoteEventSubscriber(final int port) {

        this.remoteEventTopic = getRemoteEventTopic(Bootstrap.bootstrapType());

        subscriber = Bootstrap.zcontext().socket(SocketType.SUB);

        subscriberPort = port;

        subscriberHost = CommonUtil.getRemoteEventSubscriber();
    }

    /**
     * The explicit host is read only by the APP branch of start; the other branches connect to
     * CommonUtil.getRemoteEventSubscriber().
     */
    public RemoteEventSubscriber(final int port, final String host) {

        this.remoteEventTopic = getRemoteEventTopic(Bootstrap.bootstrapType());

        subscriber = Bootstrap.zcontext().socket(SocketType.SUB);

        subscriberPort = port;

        subscriberHost = host;
    }

    /**
     * Each branch completes the promise right after starting its thread, so start succeeds before
     * any connection or message exists.
     */
    @Override
    public void start(final Promise<Void> promise) throws Exception {

        if (Bootstrap.bootstrapType() == APP) {

            // Watermarks are set before connect so they apply to the new connection and cap how
            // many unread messages queue up.
            subscriber.setHWM(MotadataConfigUtil.getEventBacklogSize());

            subscriber.setRcvHWM(MotadataConfigUtil.getEventBacklogSize());

            // Subscribing before connecting means matching messages are filtered from the first
            // one received.
            subscriber.subscribe(remoteEventTopic);

            subscriber.connect("tcp://" + subscriberHost + ":" + subscriberPort);

            LOGGER.info(String.format("event subscriber connected to %s with topic %s ", subscriberHost + ":" + subscriberPort, remoteEventTopic));

            // One cipher instance is shared by every message the consumer below handles.
            final CipherUtil cipherUtil = new CipherUtil();

            LOGGER.info(String.format("consumer register with event type : %s ", "app." + subscriberPort));

            // The address includes the port, e.g. port 9449 gives "app.9449", so several APP
            // subscribers on different ports do not share a consumer.
            vertx.eventBus().localConsumer("app." + subscriberPort, message -> {

                // Null or empty bodies are skipped without any session update.
                if (message.body() != null && ((byte[]) message.body()).length > 0) {

                    final var buffer = Buffer.buffer(((byte[]) message.body()));

                    // The first two bytes hold the topic length n, so the encrypted payload starts
                    // at 2 + n; a 30-byte topic puts it at offset 32 through the end.
                    final var event = CodecUtil.toJSONObject(cipherUtil.decrypt(buffer.getBytes(2 + buffer.getShortLE(0), buffer.length())));

                    // Every decoded message refreshes the remote session timestamp, whatever its
                    // type.
                    vertx.eventBus().send("remote.session.update", System.currentTimeMillis());

                    // Event types not listed here are dropped with no acknowledgement.
                    switch (event.getString("event.type")) {

                        // For work events the sender is acknowledged and the id recorded and
                        // cached before the event goes to the handler registered under its own
                        // type.
                        case "metric.poll", "rediscover", "discovery", "plugin.engine", "topology" -> {

                            vertx.eventBus().send("remote", new JsonObject().put("event.type", "acknowledgement").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("event.id", event.getLong("event.id")));

                            EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Event received by %s at %s", Bootstrap.getRegistrationId(), DateTimeUtil.timestamp()));

                            EventCacheStore.getStore().addItem(event.getLong("event.id"));

                            vertx.eventBus().send(event.getString("event.type"), event);
                        }
                        // A timeout only removes the id that the work-event branch cached.
                        case "time.out" -> EventCacheStore.getStore().deleteItem(event.getLong("event.id"));
                        // These types are published to every local consumer, unlike the work
                        // events, which are sent to one.
                        case "change.notification", "engine.stats" -> vertx.eventBus().publish(event.getString("event.type"), event);
                        case "ha.datastore.secondary.sync" -> vertx.eventBus().publish("ha.datastore.secondary.sync", event);
                        case "ha.config.observer.sync" -> vertx.eventBus().publish("ha.config.observer.sync", event);
                        case "ha.cache.observer.sync" -> vertx.eventBus().publish("ha.cache.observer.sync", event);
                        case "ha.acknowledgement" -> vertx.eventBus().publish("ha.acknowledgement", event);
                        // Heartbeats go to a single consumer rather than being published.
                        case "observer.heartbeat" -> vertx.eventBus().send("observer.heartbeat", event);
                    }
                }
            });

            // A separate thread is needed because recv blocks until a message arrives.
            new Thread(() -> {

                while (hasMoreEvent.get()) {

                    try {

                        // Messages arrive as a topic frame then a payload frame, so the two recv
                        // calls must stay in this order.
                        final var topic = subscriber.recv();

                        final var buffer = subscriber.recv();

                        // Empty payload frames are dropped, though the topic frame was still
                        // consumed.
                        if (buffer.length > 0) {

                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace(String.format("receiving on %s port ", subscriberPort));
                            }

                            // Packs length, topic and payload, e.g. a 5-byte topic and 100-byte
                            // payload give 2 + 5 + 100 = 107 bytes; the consumer reads the length
                            // back with getShortLE(0).
                            vertx.eventBus().send("app." + subscriberPort, Buffer.buffer().appendShortLE(CommonUtil.getShort(topic.length)).appendBytes(topic).appendBytes(buffer).getBytes());
                        }

                    } catch (final Exception exception) {

                        // A failure on one message is logged and the loop keeps receiving.
                        LOGGER.error(exception);
                    }
                }

                // The socket is closed on the thread that used it, once the flag is cleared.
                subscriber.close();

                LOGGER.warn("Remote Event Subscriber disconnected.....");

                // disconnect only writes a log line.
                disconnect();

            }, "Remote Event Subscriber APP").start();

            promise.complete();

        } else if (Bootstrap.bootstrapType() == FLOW_COLLECTOR || Bootstrap.bootstrapType() == EVENT_COLLECTOR || Bootstrap.bootstrapType() == EVENT_PROCESSOR || Bootstrap.bootstrapType() == COLLECTOR) {

            // Shared by every message the publication consumer decrypts.
            final var cipherUtil = new CipherUtil();

            // Decoding runs inside a try so one bad message is logged instead of reaching the bus.
            final var publicationConsumer = vertx.eventBus().localConsumer("publication", message -> {

                try {

                    if (message.body() != null && ((byte[]) message.body()).length > 0) {

                        vertx.eventBus().send("remote.session.update", System.currentTimeMillis());

                        final var buffer = Buffer.buffer(((byte[]) message.body()));

                        // Reads the topic text from byte 2 up to 2 + n, where n is the stored
                        // length.
                        final var topic = buffer.getString(2, buffer.getShortLE(0) + 2);

                        vertx.eventBus().send("remote.session.update", System.currentTimeMillis());

                        // A topic starting with "shutdown " stops the node and its payload is not
                        // decoded.
                        if (topic.startsWith("shutdown ")) {

                            Bootstrap.stop(true, null, true);

                        } else if (topic.contains("remote.event.processor ")) {

                            // Only topics containing "remote.event.processor " are decrypted and
                            // routed; others are ignored.
                            final var event = CodecUtil.toJSONObject(cipherUtil.decrypt(buffer.getBytes(2 + buffer.getShortLE(0), buffer.length())));

                            switch (event.getString("event.type")) {

                                // Same acknowledge, record, cache and dispatch sequence as in APP
                                // mode, with config.upgrade.manager also treated as a work event.
                                case "metric.poll", "rediscover", "discovery", "plugin.engine", "topology", "config.upgrade.manager" -> {

                                    vertx.eventBus().send("remote", new JsonObject().put("event.type", "acknowledgement").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("event.id", event.getLong("event.id")));

                                    EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Event received by %s at %s", Bootstrap.getRegistrationId(), DateTimeUtil.timestamp()));

                                    EventCacheStore.getStore().addItem(event.getLong("event.id"));

                                    vertx.eventBus().send(event.getString("event.type"), event);
                                }
                                // Diagnostic events are dispatched without acknowledgement or
                                // caching.
                                case "diagnostic" -> vertx.eventBus().send(event.getString("event.type"), event);
                                case "time.out" -> EventCacheStore.getStore().deleteItem(event.getLong("event.id"));
                                case "change.notification", "engine.stats" -> vertx.eventBus().publish(event.getString("event.type"), event);
                            }
                        }
                    }
                } catch (final Exception exception) {

                    LOGGER.error(exception);
                }
            });

            // Catches handler failures that escape the try block above.
            publicationConsumer.exceptionHandler(LOGGER::error);

            subscriber.setHWM(MotadataConfigUtil.getEventBacklogSize());

            subscriber.setRcvHWM(MotadataConfigUtil.getEventBacklogSize());

            subscriber.subscribe(remoteEventTopic);

            // Connects to the host from CommonUtil rather than the host given to the constructor.
            subscriber.connect("tcp://" + CommonUtil.getRemoteEventSubscriber() + ":" + subscriberPort);

            LOGGER.info(String.format("event subscriber connected to %s", CommonUtil.getRemoteEventPublisher() + ":" + subscriberPort));

            new Thread(() -> {

                while (hasMoreEvent.get()) {

                    try {

                        final var topic = subscriber.recv();

                        final var buffer = subscriber.recv();

                        if (buffer.length > 0) {

                            // Packs the message the same way as APP mode, but onto the shared
                            // "publication" address.
                            vertx.eventBus().send("publication", Buffer.buffer().appendShortLE(CommonUtil.getShort(topic.length)).appendBytes(topic).appendBytes(buffer).getBytes());
                        }

                    } catch (final Exception exception) {

                        LOGGER.error(exception);
                    }
                }

                subscriber.close();

                LOGGER.warn("Remote Event Subscriber disconnected....");

            }, "Remote Event Subscriber").start();

            promise.complete();

        } else if (Bootstrap.bootstrapType() == AGENT) {

            // Agents take their watermark from the agent configuration instead of the event
            // backlog size.
            subscriber.setHWM(AgentConfigUtil.getAgentMaxEventBacklogQueueSize());

            subscriber.setRcvHWM(AgentConfigUtil.getAgentMaxEventBacklogQueueSize());

            subscriber.subscribe(remoteEventTopic);

            subscriber.connect("tcp://" + CommonUtil.getRemoteEventSubscriber() + ":" + subscriberPort);

            LOGGER.info(String.format("event subscriber connected to %s", CommonUtil.getRemoteEventSubscriber() + ":" + subscriberPort));

            new Thread(() -> {

                while (hasMoreEvent.get()) {

                    try {

                        final var topic = subscriber.recv();

                        final var buffer = subscriber.recv();

                        if (buffer.length > 0) {

                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace(String.format("receiving on %s port ", subscriberPort));
                            }

                            // The packed bytes go straight to "remote"; no decryption or routing
                            // happens here.
                            vertx.eventBus().send("remote", Buffer.buffer().appendShortLE(CommonUtil.getShort(topic.length)).appendBytes(topic).appendBytes(buffer).getBytes());
                        }

                    } catch (final Exception exception) {

                        LOGGER.error(exception);
                    }
                }

                subscriber.close();

                LOGGER.warn("Agent Event Subscriber disconnected.....");

            }, "Agent Event Subscriber").start();

            promise.complete();

        } else if (Bootstrap.bootstrapType() == MANAGER) {

            // The manager uses a fixed watermark of 500 unread messages.
            subscriber.setHWM(500);

            subscriber.setRcvHWM(500);

            subscriber.subscribe(remoteEventTopic);

            subscriber.connect("tcp://" + CommonUtil.getRemoteEventSubscriber() + ":" + subscriberPort);

            LOGGER.info(String.format("event subscriber connected to %s with topic %s", CommonUtil.getRemoteEventSubscriber() + ":" + subscriberPort, remoteEventTopic));

            // Unlike the collector consumer, this one neither checks the topic nor decrypts: the
            // payload after the topic is parsed as JSON directly.
            final var publicationConsumer = vertx.eventBus().localConsumer("publication", message -> {

                try {

                    if (message.body() != null && ((byte[]) message.body()).length > 0) {

                        vertx.eventBus().send("remote.session.update", System.currentTimeMillis());

                        final var buffer = Buffer.buffer(((byte[]) message.body()));

                        // With a 12-byte topic the JSON text spans byte 14 to the end.
                        vertx.eventBus().send("remote", new JsonObject(buffer.getBuffer(2 + buffer.getShortLE(0), buffer.length())));

                        vertx.eventBus().send("remote.session.update", System.currentTimeMillis());
                    }
                } catch (final Exception exception) {

                    LOGGER.error(exception);
                }
            });

            publicationConsumer.exceptionHandler(LOGGER::error);

            new Thread(() -> {

                while (hasMoreEvent.get()) {

                    try {

                        final var topic = subscriber.recv();

                        final var buffer = subscriber.recv();

                        if (buffer.length > 0) {

                            vertx.eventBus().send("publication", Buffer.buffer().appendShortLE(CommonUtil.getShort(topic.length)).appendBytes(topic).appendBytes(buffer).getBytes());
                        }

                    } catch (final Exception exception) {

                        LOGGER.error(exception);
                    }
                }

                subscriber.close();

                LOGGER.warn("Remote Event Subscriber disconnected....");

            }, "Motadata Manager").start();

            promise.complete();

        } else {

            // Other bootstrap types connect no socket and start no thread.
            promise.fail(String.format("failed to start %s, reason: invalid boot sequence...", this.getClass().getSimpleName()));
        }
    }

    private void disconnect() {

        LOGGER.info(String.format("stopping motadata %s ....", Bootstrap.bootstrapType().toString().toLowerCase()));
    }

    /**
     * APP and collector-type nodes share the same processor topic; the manager and processor
     * topics end with a space, so a subscription cannot prefix-match a longer name that merely
     * extends them.
     */
    private String getRemoteEventTopic(final GlobalConstants.BootstrapType bootstrapType) {

        var topic = "";

        if (bootstrapType == MANAGER) {

            topic = Bootstrap.getRegistrationId() + ".motadata.manager ";
        } else if (bootstrapType == AGENT) {
            topic = BootstrapAgent.getAgentUUID() + ".agent";
        } else if (bootstrapType == COLLECTOR || bootstrapType == EVENT_COLLECTOR || bootstrapType == EVENT_PROCESSOR || bootstrapType == FLOW_COLLECTOR) {
            topic = Bootstrap.getRegistrationId() + ".remote.event.processor ";
        } else if (bootstrapType == APP) {
            topic = Bootstrap.getRegistrationId() + ".remote.event.processor ";
        }
        return topic;
    }

    /**
     * The flag is seen only after the current recv returns, so the thread may stay blocked until
     * one more message arrives; the promise completes without waiting for it.
     */
    @Override
    public void stop(final Promise<Void> promise) throws Exception {
        hasMoreEvent.set(false);
        promise.complete();
    }
}
