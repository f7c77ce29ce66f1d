/*
 * Receives framed messages on a ZeroMQ PULL socket and routes them onto the Vert.x event bus by
 * topic and event type. A dedicated thread blocks on the socket and forwards each non-empty frame
 * as raw bytes to one local address: "remote.event.processor" on event and flow collectors,
 * "remote" on every other bootstrap type. The consumer on that address splits the frame into topic
 * and payload, decrypts or decodes the payload as the topic requires, and sends, publishes or
 * updates the cache and config stores. A separate consumer toggles log-tail streaming, which the
 * "log" routing reads, and stopping the verticle clears the flag that keeps the receive thread
 * looping.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.store.ConfigurationCacheStore;
import com.ixnemex.store.RemoteEventProcessorCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.streaming.StreamingEngine;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeromq.SocketType;
import org.zeromq.ZMQ;

public class EventSubscriber extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(EventSubscriber.class, "event-bus", "Event Subscriber");

    /**
     * Created in start, not in the constructor, and closed by the receive thread once its loop
     * ends.
     */
    private ZMQ.Socket subscriber;

    private final int subscriberPort;
    private final String subscriberIP;

    /**
     * A PULL socket takes no subscription filter, so this value serves only as the log label and
     * the receive thread's name.
     */
    private final String subscriberType;

    /**
     * Polled by the receive thread before each receive; stop sets it false so the loop ends and
     * the socket is closed.
     */
    private final AtomicBoolean hasMoreEvent = new AtomicBoolean(true);

    /**
     * Set and cleared by the change-notification consumer; while true, each "log" event is also
     * copied to the streaming broadcast.
     */
    private boolean streaming = false;

    public EventSubscriber(final int port, final String type, final String IP) {

        this.subscriberPort = port;
        this.subscriberType = type;
        this.subscriberIP = IP;

    }

    /**
     * Binds on "*", the ZeroMQ TCP wildcard for every local interface.
     */
    public EventSubscriber(final int port, final String type) {

        this.subscriberPort = port;
        this.subscriberType = type;
        this.subscriberIP = "*";

    }

    /**
     * The consumers are registered before the socket is bound and the thread is started, so the
     * address already has a handler when the first frame is forwarded.
     */
    @Override
    public void start(final Promise<Void> promise) throws Exception {

        // One instance decrypts payloads for the remote event processor, agent and HA observer
        // topics; datastore and flow payloads are read without decryption.
        final var cipherUtil = new CipherUtil();

        vertx.eventBus()
                .localConsumer("change.notification", context -> {
                    // A missing or unknown type name makes valueOf throw; enum constants other
                    // than the two handled leave the flag unchanged.
                    switch (EventBusConstants.ChangeNotificationType.valueOf(((JsonObject) context.body())
                            .getString("change.notification.type"))) {
                        case START_LOG_TAIL -> streaming = true;
                        case STOP_LOG_TAIL -> streaming = false;
                    }
                }).exceptionHandler(LOGGER::error);

        // Collectors handle only flow frames; every other topic arriving on their address is
        // ignored.
        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.FLOW_COLLECTOR) {
            vertx.eventBus().localConsumer("remote.event.processor", context -> {
                try {
                    // Null or empty bodies are skipped; the receive thread already drops empty
                    // frames.
                    if (context.body() != null && ((byte[]) context.body()).length > 0) {

                        final var buffer = Buffer.buffer((byte[]) context.body());
                        int offset = 0;

                        // frame layout: topic length (short, little endian), topic, payload
                        final var topic = buffer.getString(2, buffer.getShortLE(offset) + 2);

                        // Example: a frame starting with bytes 05 00 and then "flow " has topic
                        // length 5, so the topic is bytes 2 to 7 and the payload starts at offset
                        // 7.
                        offset = 2 + buffer.getShortLE(offset);

                        // The quota is not counted here, and event.volume.bytes is the whole frame
                        // length including the topic header.
                        if (topic.startsWith("flow ")) {
                            vertx.eventBus().send("flow", new JsonObject(buffer.getBuffer(offset, buffer.length())).put("event.volume.bytes", buffer.length()));
                        }
                    }
                } catch (final Exception exception) {
                    LOGGER.error(exception);
                }
            }).exceptionHandler(LOGGER::error);
        } else {
            vertx.eventBus().localConsumer("remote", message -> {
                try {
                    if (message.body() != null && ((byte[]) message.body()).length > 0) {

                        final var buffer = Buffer.buffer((byte[]) message.body());
                        int offset = 0;

                        // frame layout: topic length (short, little endian), topic, payload
                        final var topic = buffer.getString(2, buffer.getShortLE(offset) + 2);
                        // Same layout as the collector branch: two header bytes, then the topic,
                        // then the payload from this offset to the end.
                        offset = 2 + buffer.getShortLE(offset);

                        if (CommonUtil.traceEnabled()) {
                            LOGGER.trace(String.format("event received for topic : %s ", topic));
                        }

                        // Topics are matched by substring with a trailing space, in this order, so
                        // a topic containing several keys goes only to the first matching branch.
                        if (topic.contains("remote.event.processor ")) {
                            final var event = CodecUtil.toJSONObject(cipherUtil.decrypt(buffer.getBytes(offset, buffer.length())));

                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace(String.format("event received for event type : %s ", event.getString("event.type")));
                            }

                            // A payload without event.type makes this string switch throw a
                            // NullPointerException, which the catch below logs.
                            switch (event.getString("event.type")) {
                                case "remote.event.processor.heartbeat" -> {
                                    // The duration is stored only when the UUID is non-empty and
                                    // resolves, together with type and installation mode, to a
                                    // known config item.
                                    if (CommonUtil.isNotNullOrEmpty(event.getString("remote.event.processor.uuid")) && Objects.nonNull(RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(event.getString("remote.event.processor.uuid"), event.getString("remote.event.processor.type"), event.getString("remote.event.processor.installation.mode")))) {
                                        RemoteEventProcessorCacheStore.getStore().updateDuration(RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(event.getString("remote.event.processor.uuid"), event.getString("remote.event.processor.type"), event.getString("remote.event.processor.installation.mode")), event.getLong("duration"));
                                    }
                                }
                                case "registration" -> vertx.eventBus().send(event.getString("event.type"), event.put("copy.required", false));
                                case "discovery" -> vertx.eventBus().send("discovery.response", event.put("copy.required", false));
                                case "topology" -> vertx.eventBus().send("topology.response", event.put("copy.required", false));
                                case "metric.poll" -> vertx.eventBus().publish("metric.poll.response", event);
                                case "acknowledgement" -> vertx.eventBus().publish(event.getString("event.type"), event.put("copy.required", false));
                                case "jvm.stats" -> vertx.eventBus().publish("jvm.stats.response", event.put("copy.required", false));
                                case "engine.stats" -> vertx.eventBus().publish("engine.stats.response", event.put("copy.required", false));
                                case "ha.datastore.secondary.sync" -> vertx.eventBus().send("ha.datastore.secondary.sync", event);
                                case "ha.cache.observer.sync" -> vertx.eventBus().send("ha.cache.observer.sync", event);
                                case "app" -> HAConstants.switchOverIP(event.getValue("ha.sync.operation"));
                                case "rediscover" -> vertx.eventBus().send("rediscover.response", event);
                                case "ha.config.observer.sync" -> vertx.eventBus().send("ha.config.observer.sync", event);
                                case "log" -> {
                                    // The streaming copy is sent regardless of quota, so a tailed
                                    // log can be shown even when it is not forwarded for storage.
                                    if (streaming) {
                                        vertx.eventBus().send("streaming.broadcast", new JsonObject().put("streaming.type", StreamingEngine.StreamingType.LOG_TAIL.getName()).put("event.context", event).put("copy.required", false));
                                    }
                                    // Forwarded only when the event reports its size and the log
                                    // quota update, given that size, returns true.
                                    if (event.containsKey("event.volume.bytes") && LicenseUtil.updateUsedLogQuota(event.getInteger("event.volume.bytes"))) {
                                        vertx.eventBus().send("log", event.put("copy.required", false));
                                    }
                                }
                                case "plugin.engine" -> {
                                    // Worker-tracking events take precedence; upgrade results
                                    // follow; every remaining plugin engine event goes to the
                                    // plain response address.
                                    if (event.containsKey("worker.context")) {
                                        vertx.eventBus().send("streaming.worker.tracker", event.put("copy.required", false));
                                    } else if (event.containsKey("config.operation") && event.getString("config.operation").equalsIgnoreCase(ConfigConstants.ConfigOperation.UPGRADE.getName())) {
                                        // An upgrade event carrying both status and state is a
                                        // final response; without both, it is treated as a state
                                        // change and the stored operation for its id is updated.
                                        if (event.containsKey("status") && event.containsKey("state")) {
                                            vertx.eventBus().send("plugin.engine.response", event);
                                        } else {
                                            EventBusConstants.publish("config.request.state.change", event);
                                            ConfigurationCacheStore.getStore().updateOperation(event.getLong("id"), ConfigConstants.ConfigOperation.UPGRADE, event.getString("state"));
                                        }
                                    } else {
                                        vertx.eventBus().send("plugin.engine.response", event.put("copy.required", false));
                                    }
                                }
                                case "flow" -> {
                                    // Same quota rule as logs, but against the flow quota.
                                    if (event.containsKey("event.volume.bytes") && LicenseUtil.updateUsedFlowQuota(event.getInteger("event.volume.bytes"))) {
                                        // The forwarded event carries no event.type, and its
                                        // source is copied into peer_ip_src.
                                        event.remove("event.type");
                                        vertx.eventBus().send("flow", event.put("peer_ip_src", event.getString("event.source")));
                                    }
                                }
                                // Any other type is used as the address itself: removing
                                // event.type returns the value that names the destination, and the
                                // event is sent without it.
                                default -> vertx.eventBus().send(CommonUtil.getString(event.remove("event.type")), event);
                            }

                        } else if (topic.contains("datastore.query.response ")) {
                            // Query responses are published as raw bytes, undecoded, so every
                            // listener on the address receives them.
                            vertx.eventBus().publish("datastore.query.response", buffer.getBytes(offset, buffer.length()));
                        } else if (topic.contains("datastore.operation ")) {

                            // Datastore payloads are decoded straight to JSON, with no decryption
                            // step.
                            final var context = CodecUtil.toJSONObject(buffer.getBytes(offset, buffer.length()));

                            if (context.containsKey("operation.type")) {
                                // operation.type is compared with the integer value of each
                                // operation type; a value matching none of them is ignored.
                                if (context.getInteger("operation.type").intValue() == DatastoreConstants.OperationType.DATA_FLUSH.getName().intValue()) {
                                    // Flush requests are acted on only when they come from the
                                    // processor the cache store reports as the active datastore.
                                    if (RemoteEventProcessorCacheStore.getStore().getActiveDatastoreProcessor().equalsIgnoreCase(context.getString("remote.event.processor.uuid"))) {
                                        vertx.eventBus().publish("datastore.flush", context.put("copy.required", false));
                                    }
                                } else if (context.getInteger("operation.type").intValue() == DatastoreConstants.OperationType.DATASTORE_INIT.getName().intValue()) {
                                    vertx.eventBus().send("datastore.init", context.put("copy.required", false));
                                } else if (context.getInteger("operation.type").intValue() == DatastoreConstants.OperationType.INDEX_UPDATE.getName().intValue()) {
                                    if (RemoteEventProcessorCacheStore.getStore().getActiveDatastoreProcessor().equalsIgnoreCase(context.getString("remote.event.processor.uuid"))) {
                                        vertx.eventBus().publish("indexable.column.update", context.put("copy.required", false));
                                    }
                                } else if (context.getInteger("operation.type").intValue() == DatastoreConstants.OperationType.HEALTH_STATS.getName().intValue()) {

                                    // Health stats are published only for a processor UUID found
                                    // in the config store, tagged with that processor's IP as
                                    // event.source.
                                    final var item = RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", context.getString("remote.event.processor.uuid"));

                                    if (Objects.nonNull(item)) {
                                        Bootstrap.vertx().eventBus().publish("datastore.stats.response", context.put("event.source", item.getString("remote.event.processor.ip")));
                                    }
                                }
                            } else if (context.containsKey("event.type") && context.getString("event.type").equalsIgnoreCase("registration")) {
                                // A datastore registration goes to both the general registration
                                // address and the datastore registration address.
                                vertx.eventBus().send("registration", context);
                                vertx.eventBus().send("datastore.register", context);
                            } else if (context.containsKey("event.type") && context.getString("event.type").equalsIgnoreCase("remote.event.processor.heartbeat") && CommonUtil.isNotNullOrEmpty(context.getString("remote.event.processor.uuid")) && Objects.nonNull(RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(context.getString("remote.event.processor.uuid"), context.getString("remote.event.processor.type"), EventBusConstants.getInstallationMode(context)))) {
                                // Unlike the remote processor heartbeat, the installation mode
                                // here is read through the event bus helper, not straight from the
                                // event.
                                RemoteEventProcessorCacheStore.getStore().updateDuration(RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(context.getString("remote.event.processor.uuid"), context.getString("remote.event.processor.type"), EventBusConstants.getInstallationMode(context)), context.getLong("duration"));
                            }
                        } else if (topic.contains("datastore.query.ack ")) {
                            // The payload is a single little-endian long read at the payload
                            // offset.
                            vertx.eventBus().send("datastore.acknowledgement", buffer.getLongLE(offset));
                        } else if (topic.contains("agent ")) {
                            vertx.eventBus().publish("agent", CodecUtil.toJSONObject(cipherUtil.decrypt(buffer.getBytes(offset, buffer.length()))).put("copy.required", false));
                        } else if (topic.contains("motadata.manager ")) {
                            // In dev mode every manager response consumer gets the message;
                            // otherwise it is sent to one consumer.
                            if (MotadataConfigUtil.devMode()) {
                                vertx.eventBus().publish("manager.response.processor", new JsonObject(buffer.getBuffer(offset, buffer.length())));
                            } else {
                                vertx.eventBus().send("manager.response.processor", new JsonObject(buffer.getBuffer(offset, buffer.length())));
                            }
                        } else if (topic.contains("ha.observer ")) {
                            final var event = CodecUtil.toJSONObject(cipherUtil.decrypt(buffer.getBytes(offset, buffer.length())));
                            // The decrypted event's own event.type is the destination address, and
                            // the event is sent with that field kept.
                            vertx.eventBus().send(event.getString("event.type"), event);
                        } else if (topic.startsWith("flow ")) {
                            // The flow quota is charged with the whole frame length, topic header
                            // included, and the same figure is stored as event.volume.bytes.
                            if (LicenseUtil.updateUsedFlowQuota(buffer.length())) {
                                vertx.eventBus().send("flow", new JsonObject(buffer.getBuffer(offset, buffer.length())).put("event.volume.bytes", buffer.length()));
                            }
                        } else if (topic.contains("shutdown ")) {
                            // A shutdown frame stops the whole process through the bootstrap.
                            Bootstrap.stop(true, null, true);
                        }
                    }
                } catch (final Exception exception) {
                    LOGGER.error(exception);
                }
            }).exceptionHandler(LOGGER::error);
        }

        // made on deployment, not in the constructor, so an instance that is never deployed leaves no open socket
        // to hold up the ZeroMQ context's close at stop
        this.subscriber = Bootstrap.zcontext().socket(SocketType.PULL);

        // The address chosen here must match the consumer registered above for this bootstrap
        // type, or forwarded frames would reach no handler.
        this.subscribe(subscriber, subscriberPort, subscriberType, subscriberIP, (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.FLOW_COLLECTOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR) ? "remote.event.processor" : "remote");

        promise.complete();
    }

    /**
     * Configures and binds the socket, then starts a named thread that hands each received frame
     * to the given event bus address.
     */
    private void subscribe(final ZMQ.Socket zmqSubscriber, final int port, final String filter, final String IP, final String address) {

        // Both limits use the configured backlog size, bounding how many messages ZeroMQ queues
        // before this thread reads them.
        zmqSubscriber.setHWM(MotadataConfigUtil.getEventBacklogSize());
        zmqSubscriber.setRcvHWM(MotadataConfigUtil.getEventBacklogSize());

        // A failed bind throws out of start, so deployment fails before the receive thread exists.
        zmqSubscriber.bind("tcp://" + IP + ":" + port);

        LOGGER.info(String.format("%s bind to port %s with queue size : %s ", filter.toLowerCase(), port, MotadataConfigUtil.getEventBacklogSize()));
        // A plain thread is used because recv blocks, which must not happen on a Vert.x event
        // loop.
        new Thread(() -> {
            // The flag is checked only between receives, so after stop the thread leaves only once
            // the pending recv returns or throws.
            while (hasMoreEvent.get()) {
                try {
                    // An exception from recv is logged and the loop goes on, re-checking the flag.
                    final var bytes = zmqSubscriber.recv();
                    if (bytes != null && bytes.length > 0) {
                        // Frames are sent as raw byte arrays; topic parsing and decryption happen
                        // in the consumer on the event loop.
                        vertx.eventBus().send(address, bytes);
                    }
                } catch (final Exception exception) {
                    LOGGER.error(exception);
                }
            }
            // The socket is closed by the thread that used it, after the loop ends.
            zmqSubscriber.close();
            LOGGER.warn(String.format("%s disconnected......", filter));
            LOGGER.info(String.format("stopping motadata %s ....", Bootstrap.bootstrapType().toString().toLowerCase()));
        }, filter).start();
    }

    @Override
    public void stop(final Promise<Void> promise) throws Exception {

        // Completes at once without waiting for the receive thread to exit or close the socket.
        hasMoreEvent.set(false);
        promise.complete();
    }
}
