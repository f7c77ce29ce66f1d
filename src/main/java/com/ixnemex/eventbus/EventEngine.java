/*
 * Runs one event type as a store-and-forward pipeline over the Vert.x event bus, with optional
 * ZeroMQ links to other processes. start checks the settings, opens a PUSH socket and/or a PULL
 * reader thread, registers the consumer for "<eventType>.consume", then deploys a single-threaded
 * worker helper. The helper stores events that arrive on the "<eventType>" address in an
 * EventStore and sends them in batches to ".consume" whenever ".produce" asks. The shared
 * queuedEvents counter carries the flow control: the helper raises it per dispatched event, the
 * consumer lowers it, and reaching zero asks ".produce" for the next eventQueueSize events.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.zeromq.SocketType;
import org.zeromq.ZMQ;

/**
 * Event Engine refers microservice communication mechanism.
 * <p>
 * Provide event local and remote event consumer and producer.
 */

@SuppressWarnings("Duplicates")
public class EventEngine {

    /**
     * Loop condition of the remote subscriber thread; both stop methods and the helper's stop
     * clear it, and it is checked only between blocking receives.
     */
    private final AtomicBoolean hasMoreEvent = new AtomicBoolean(true);
    /**
     * Events dispatched to ".consume" and not yet finished; the consumer that brings it back to 0
     * requests the next batch.
     */
    private final AtomicInteger queuedEvents = new AtomicInteger(0);
    /**
     * Running total of finished events, reported only through the "engine.stats" reply.
     */
    private final AtomicInteger finishedEvents = new AtomicInteger(0);
    private Logger logger;
    /**
     * eventForwarder sends consumed events out over a PUSH socket instead of to the handler;
     * remoteEventProcessor reads events from a remote PUSH peer and stores them as raw bytes.
     */
    private boolean eventForwarder, remoteEventProcessor;
    private String remoteEventPublisher;
    private int remoteEventPublisherPort, eventForwarderPort;
    private Handler<JsonObject> eventHandler;
    private ZMQ.Socket forwarder, remoteEventSubscriber;
    private CipherUtil cipherUtil;
    private String eventEngineHelper;
    /**
     * event.id to Vert.x reply address, created only in blocking mode without forwarding; a
     * duplicate id replaces the earlier address.
     */
    private Map<Long, String> replyAddresses;
    /**
     * A queue size of 0 becomes 100 in blocking mode or 5000 otherwise, and fewer than 1 segment
     * becomes 2, when the helper is deployed.
     */
    private int eventQueueSize, eventSegments;
    private String eventType;
    /**
     * persistEventOffset makes the helper reload its backlog at start and save its position
     * periodically; blockingEvent routes each handled event's result back to its sender.
     */
    private boolean persistEventOffset,blockingEvent;

    public EventEngine setEventType(final String eventType) {
        this.eventType = eventType;

        return this;
    }

    public EventEngine setPersistEventOffset(final boolean persistEventOffset) {
        this.persistEventOffset = persistEventOffset;

        return this;
    }

    public EventEngine setBlockingEvent(final boolean blockingEvent) {
        this.blockingEvent = blockingEvent;

        return this;
    }

    public EventEngine setEventHandler(final Handler<JsonObject> handler) {
        this.eventHandler = handler;

        return this;
    }

    /**
     * With forwarding on, no event handler is required, because consumed bytes go to the socket
     * and never to the handler.
     */
    public EventEngine setEventForwarder(final boolean eventForwarder) {
        this.eventForwarder = eventForwarder;

        return this;
    }

    public EventEngine setEventForwarderPort(final int eventForwarderPort) {
        this.eventForwarderPort = eventForwarderPort;

        return this;
    }

    public EventEngine setEventQueueSize(int eventQueueSize) {
        this.eventQueueSize = eventQueueSize;

        return this;
    }

    public EventEngine setRemoteEventProcessor(final boolean remoteEventProcessor) {
        this.remoteEventProcessor = remoteEventProcessor;

        return this;
    }

    public EventEngine setRemoteEventPublisher(final String remoteEventPublisher) {
        this.remoteEventPublisher = remoteEventPublisher;

        return this;
    }

    public EventEngine setRemoteEventPublisherPort(final int remoteEventPublisherPort) {
        this.remoteEventPublisherPort = remoteEventPublisherPort;

        return this;
    }

    public EventEngine setEventSegments(int eventSegments) {
        this.eventSegments = eventSegments;

        return this;
    }

    public EventEngine setLogger(final Logger logger) {
        this.logger = logger;

        return this;
    }

    /**
     * Each setting check fails the promise and returns without throwing, so the promise is already
     * failed when start returns; on success the promise completes only once the helper verticle is
     * deployed.
     */
    public EventEngine start(final Vertx vertx, final Promise<Void> promise) {
        try {
            // Created before the checks because both the forwarder consumer and the remote reader
            // thread use it to encrypt or decrypt payloads.
            cipherUtil = new CipherUtil();
            if (CommonUtil.isNullOrEmpty(eventType)) {
                promise.fail("Event Type is missing...");
                return this;
            }
            if (eventHandler == null && !eventForwarder) {
                promise.fail("Event Handler is missing...");
                return this;
            }
            if(eventForwarder) {
                if (eventForwarderPort <= 0) {
                    promise.fail("Event forwarder port is invalid...");
                    return this;
                }
            }
            if (remoteEventProcessor) {
                if (remoteEventPublisherPort <= 0) {
                    promise.fail("Remote Event publisher port is invalid...");
                    return this;
                }
                if (CommonUtil.isNullOrEmpty(remoteEventPublisher)) {
                    promise.fail("Remote Event publisher is missing...");
                    return this;
                }
            }
            // The PUSH socket binds on every interface at the forwarder port, with its high-water
            // marks set from the backlog size; a send timeout of 0 makes send return at once
            // instead of waiting when it cannot queue, and linger 0 drops unsent messages on
            // close.
            if (eventForwarder) {
                forwarder = Bootstrap.zcontext().socket(SocketType.PUSH);
                forwarder.setSndHWM(MotadataConfigUtil.getEventBacklogSize());
                forwarder.setHWM(MotadataConfigUtil.getEventBacklogSize());
                forwarder.setSendTimeOut(0);
                forwarder.setTCPKeepAlive(1);
                forwarder.setLinger(0);
                forwarder.bind("tcp://*:" + eventForwarderPort);
                LockSupport.parkNanos(Duration.ofMillis(100).toNanos());
            }
            // The PULL socket connects to the remote publisher, and a dedicated thread blocks on
            // recv, decrypts each message and sends the bytes to the "<eventType>" address, where
            // the helper stores them.
            if (remoteEventProcessor) {
                remoteEventSubscriber = Bootstrap.zcontext().socket(SocketType.PULL);
                remoteEventSubscriber.setHWM(MotadataConfigUtil.getEventBacklogSize());
                remoteEventSubscriber.setRcvHWM(MotadataConfigUtil.getEventBacklogSize());
                remoteEventSubscriber.connect("tcp://" + remoteEventPublisher + ":" + remoteEventPublisherPort);
                new Thread(() -> {
                    while (hasMoreEvent.get()) {
                        try {
                            final byte[] bytes = cipherUtil.decrypt(remoteEventSubscriber.recv());
                            // A null decryption result is dropped without being stored.
                            if (bytes != null) {
                                vertx.eventBus().send(eventType, bytes);
                            }
                        } catch (Exception exception) {
                            logger.error(exception);
                        }
                    }
                    // The socket is closed by this thread itself, and only after the flag is
                    // cleared and one more receive returns.
                    remoteEventSubscriber.close();
                }, "remote " + eventType + " subscriber").start();
            }
            // For eventType "metric" these are "metric.consume" and "metric.produce".
            final var eventConsumerAddress = eventType + ".consume";
            final var eventProducerAddress = eventType + ".produce";

            if (eventForwarder) {
                // Each body is encrypted and pushed; the finally block counts the event as
                // finished whether or not the send threw.
                vertx.eventBus().localConsumer(eventConsumerAddress, message -> {
                    try {
                        forwarder.send(cipherUtil.encrypt((byte[]) message.body()));
                    } catch (Exception exception) {
                       logger.error(exception);
                    } finally {
                        finishedEvents.incrementAndGet();
                        if (queuedEvents.decrementAndGet() == 0) {
                            vertx.eventBus().send(eventProducerAddress, eventQueueSize);
                        }
                    }
                }).exceptionHandler(logger::error);
            } else if(blockingEvent) {
                replyAddresses = new HashMap<>();
                // Every handled event must lead to a message on ".reply" carrying its event.id;
                // otherwise queuedEvents never returns to 0 and no further batch is requested.
                vertx.eventBus().localConsumer(eventType + ".reply", message -> {
                    try {
                        // The address is removed as it is used, so a second reply with the same id
                        // finds nothing and is not forwarded, though it still lowers the counter.
                        final var replyAddress = replyAddresses.remove(((JsonObject) message.body()).getLong("event.id"));
                        if (replyAddress != null) {
                            vertx.eventBus().send(replyAddress,message.body());
                        }
                    } catch (Exception exception) {
                        logger.error(exception);
                    } finally {
                        finishedEvents.incrementAndGet();
                        if (queuedEvents.decrementAndGet() == 0) {
                            vertx.eventBus().send(eventProducerAddress, eventQueueSize);
                        }
                    }
                });
                vertx.eventBus().localConsumer(eventConsumerAddress, message -> {
                    try {
                        var event = new JsonObject(Buffer.buffer((byte[]) message.body()));
                        // The sender's address is kept only when ".reply" is "yes", and it is
                        // removed from the event before the handler sees it.
                        if (event.containsKey(".reply") && event.getString(".reply").equalsIgnoreCase("yes")) {
                            replyAddresses.put(event.getLong("event.id"), CommonUtil.getString(event.remove("reply.address")));
                        }
                        eventHandler.handle(event);
                    } catch (Exception exception) {
                        // An event whose handler threw will get no reply, so it is counted as
                        // finished here instead.
                        logger.error(exception);
                        finishedEvents.incrementAndGet();
                        if (queuedEvents.decrementAndGet() == 0) {
                            vertx.eventBus().send(eventProducerAddress, eventQueueSize);
                        }
                    }
                }).exceptionHandler(logger::error);
            } else {
                // Non-blocking mode counts an event as finished as soon as handle returns, so work
                // the handler starts asynchronously is not tracked.
                vertx.eventBus().localConsumer(eventConsumerAddress, message -> {
                    try {
                        eventHandler.handle(new JsonObject(Buffer.buffer((byte[]) message.body())));
                    } catch (Exception exception) {
                        logger.error(exception);
                    } finally {
                        finishedEvents.incrementAndGet();
                        if (queuedEvents.decrementAndGet() == 0) {
                            vertx.eventBus().send(eventProducerAddress, eventQueueSize);
                        }
                    }
                }).exceptionHandler(logger::error);
            }
            startEventEngineHelper(promise);
        } catch (Exception exception) {
            logger.error(exception);

            promise.fail(exception);

            logger.fatal(String.format("failed to start event engine %s...", eventType));
        }

        return this;
    }

    /**
     * Pending reply addresses are discarded, so replies arriving after stop are not forwarded; the
     * promise completes after the helper is undeployed, or at once if it never deployed.
     */
    public void stop(final Vertx vertx, final Promise<Void> promise) {
        try {
            hasMoreEvent.set(false);

            if (replyAddresses != null) {
                replyAddresses.clear();
            }
            if (forwarder != null) {
                forwarder.close();
            }

            if(CommonUtil.isNotNullOrEmpty(eventEngineHelper) && vertx.deploymentIDs().contains(eventEngineHelper)) {
                vertx.undeploy(eventEngineHelper, result -> {
                    if (result.succeeded()) {
                        promise.complete();
                    } else {
                        logger.error(result.cause());
                        promise.fail(result.cause());
                    }
                });
            } else {
                promise.complete();
            }
        } catch (Exception exception) {
            logger.error(exception);
            promise.fail(exception);
        }
    }
    /**
     * Same shutdown without a promise; an undeploy failure is logged only at debug level.
     */
    public void stop(final Vertx vertx) {
        try {
            hasMoreEvent.set(false);

            if (replyAddresses != null) {
                replyAddresses.clear();
            }
            if (forwarder != null) {
                forwarder.close();
            }

            if(CommonUtil.isNotNullOrEmpty(eventEngineHelper) && vertx.deploymentIDs().contains(eventEngineHelper)) {
                vertx.undeploy(eventEngineHelper, result -> {
                    if (result.failed()) {
                        logger.debug(result.cause());
                    }
                });
            }
        } catch (Exception exception) {
            logger.error(exception);
        }
    }

    /**
     * Applies the queue and segment defaults, then deploys the helper on a worker pool of size 1
     * named "wp.<eventType>.helper", so the helper's handlers run one at a time and its plain
     * fields need no locking.
     */
    private Future<Void> startEventEngineHelper(Promise<Void> promise) {
        try {
            if (blockingEvent) {
                if (eventQueueSize == 0) {
                    eventQueueSize = 100;
                }
            } else {
                if (eventQueueSize == 0) {
                    eventQueueSize = 5000;
                }
            }
            if(eventSegments < 1) {
                eventSegments = 2;
            }
            Bootstrap.vertx().deployVerticle(new EventEngineHelper().setEventType(eventType).setBlockingEvent(blockingEvent)
                            .setEventForwarder(eventForwarder).setPersist(persistEventOffset).setEventSegments(eventSegments)
                            .setRemoteEventProcessor(remoteEventProcessor).setLogger(logger),
                    new DeploymentOptions().setThreadingModel(ThreadingModel.WORKER).setWorkerPoolSize(1).setWorkerPoolName("wp." + eventType + ".helper"),
                    result -> {
                        if (result.succeeded()) {
                            promise.complete();
                            // The deployment id is what both stop methods check against
                            // vertx.deploymentIDs() before undeploying.
                            eventEngineHelper = result.result();
                        } else {
                            promise.fail(result.cause());
                        }
                    });
        } catch (Exception exception) {
            logger.error(exception);
            promise.fail(exception.getCause());
        }
        return promise.future();
    }

    /**
     * Owns the EventStore and the drain state: pendingEvents counts stored events not yet
     * dispatched, consumerActive marks a drain in progress so only one start message is sent, and
     * dirty marks changes since the last save.
     */
    private class EventEngineHelper extends AbstractVerticle {
        private Logger logger;
        private String eventType;
        private boolean persist,blockingEvent;
        private EventStore eventStore;
        private boolean remoteEventProcessor,eventForwarder;
        private long pendingEvents;
        private boolean consumerActive, dirty;
        private int eventSegments;
        public EventEngineHelper setRemoteEventProcessor(boolean remoteEventProcessor) {
            this.remoteEventProcessor = remoteEventProcessor;

            return this;
        }

        public EventEngineHelper setBlockingEvent(boolean blockingEvent) {
            this.blockingEvent = blockingEvent;

            return this;
        }

        public EventEngineHelper setEventType(String eventType) {
            this.eventType = eventType;

            return this;
        }

        public EventEngineHelper setPersist(boolean persist) {
            this.persist = persist;

            return this;
        }

        public EventEngineHelper setEventForwarder(boolean eventForwarder) {
            this.eventForwarder = eventForwarder;

            return this;
        }

        public EventEngineHelper setEventSegments(int eventSegments) {
            this.eventSegments = eventSegments;

            return this;
        }

        public EventEngineHelper setLogger(Logger logger) {
            this.logger = logger;

            return this;
        }
        @Override
        public void start(final Promise<Void> promise) throws Exception {
            try {
                final var eventProducerAddress = eventType + ".produce";
                // Store directory is <CURRENT_DIR>/events/<eventType after
                // EventBusConstants.replace>, created with any missing parents.
                final var storeDir = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "events"  + GlobalConstants.PATH_SEPARATOR + EventBusConstants.replace(eventType));
                if (!storeDir.exists()) {
                    storeDir.mkdirs();
                }
                eventStore = new EventStore(storeDir.getPath()).setStoreName(eventType).setMaxSegments(eventSegments);
                // All three intake consumers store the event, raise pendingEvents, and send 1 to
                // ".produce" when no drain is active, so the first batch after an idle spell is a
                // single event.
                if(remoteEventProcessor) {
                    // Remote bytes are stored as received from the reader thread, without
                    // converting them to JSON.
                    vertx.eventBus().localConsumer(eventType, message -> {
                        try {
                            eventStore.put((byte[]) message.body());
                            pendingEvents = pendingEvents + 1;
                            dirty = true;
                            if(!consumerActive) {
                                consumerActive = true;
                                vertx.eventBus().send(eventProducerAddress, 1);
                            }
                        } catch (Exception exception) {
                            logger.error(exception);
                        }

                    }).exceptionHandler(logger::error);
                } else {
                    if(blockingEvent) {
                        vertx.eventBus().localConsumer(eventType, message -> {
                            try {
                                final var event = (JsonObject) message.body();
                                // Events without an id get a new one here, because the engine
                                // finds the reply address by event.id.
                                if(!event.containsKey("event.id")) {
                                    event.put("event.id", CommonUtil.newEventId());
                                }
                                if(event.containsKey(".reply") && event.getString(".reply").equalsIgnoreCase("yes")) {
                                    // Stores the Vert.x reply address of the request so the
                                    // engine's ".reply" consumer can answer the original sender
                                    // later.
                                    event.put("reply.address", message.replyAddress());
                                }
                                eventStore.put(event);
                                pendingEvents = pendingEvents + 1;
                                dirty = true;
                                if(!consumerActive) {
                                    consumerActive = true;
                                    vertx.eventBus().send(eventProducerAddress, 1);
                                }
                            } catch (Exception exception) {
                                logger.error(exception);
                            }
                        }).exceptionHandler(logger::error);
                    } else {
                        vertx.eventBus().localConsumer(eventType, message -> {
                            try {
                                eventStore.put((JsonObject) message.body());
                                pendingEvents = pendingEvents + 1;
                                dirty = true;
                                if(!consumerActive) {
                                    consumerActive = true;
                                    vertx.eventBus().send(eventProducerAddress, 1);
                                }
                            } catch (Exception exception) {
                               logger.error(exception);
                            }
                        }).exceptionHandler(logger::error);
                    }
                }
                final var eventConsumerAddress = eventType + ".consume";
                // Sends min(requested, pendingEvents) events; for example, with three events
                // stored before the start message is handled, it sends 1, the consumer then
                // requests 5000, and this sends the remaining 2.
                vertx.eventBus().localConsumer(eventProducerAddress, message -> {
                    try {
                        if (pendingEvents > 0) {
                            long size = (int) message.body() > pendingEvents ? pendingEvents : (int) message.body();
                            for (int i = 0; i < size; i++) {
                                try {
                                    final var event = eventStore.get();
                                    // A null from the store ends the batch early even if
                                    // pendingEvents is still above 0.
                                    if (event == null) {
                                        break;
                                    }
                                    // Raised before sending so the consumer can never bring the
                                    // count to 0 while this event is still in flight.
                                    queuedEvents.incrementAndGet();
                                    vertx.eventBus().send(eventConsumerAddress, CodecUtil.toBytes(event, eventType));
                                    pendingEvents = pendingEvents - 1;
                                } catch (Exception exception) {
                                    logger.error(exception);
                                    logger.warn(String.format("corrupted event received in %s",eventType));
                                }
                            }
                            // If nothing is in flight, no consumer will request more, so the drain
                            // is marked idle and the next stored event starts a new one.
                            if (queuedEvents.get() == 0) {
                                consumerActive = false;
                            }
                        } else {
                            // A request with nothing pending ends the drain; later intake sends a
                            // new start message.
                            consumerActive = false;
                        }
                    } catch (Exception exception) {
                       logger.error(exception);
                    }
                }).exceptionHandler(logger::error);
                // Answers on "engine.stats.response" on an APP bootstrap in PRIMARY or STANDALONE
                // mode and on "remote" otherwise; dev mode publishes to every consumer, otherwise
                // it sends to one, and the two payloads place the processor type and installation
                // mode differently.
                vertx.eventBus().localConsumer("engine.stats", message -> {
                    if(MotadataConfigUtil.devMode()) {
                        vertx.eventBus().publish(Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP && (Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name()) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name())) ? "engine.stats.response" : "remote", new JsonObject().put("event.type", "engine.stats").put("engine.type", eventType).put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("health.stats", new JsonObject().put("pending.events", pendingEvents).put("remote.event.processor.type", Bootstrap.bootstrapType().name()).put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).put("finished.events", EventEngine.this.finishedEvents.get()).put("queued.events", EventEngine.this.queuedEvents.get()).put("engine.category", "default")));
                    } else {
                        vertx.eventBus().send(Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP && (Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name()) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name())) ? "engine.stats.response" : "remote", new JsonObject().put("event.type", "engine.stats").put("engine.type", eventType).put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("remote.event.processor.type", Bootstrap.bootstrapType().name()).put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).put("health.stats", new JsonObject().put("pending.events", pendingEvents).put("finished.events", EventEngine.this.finishedEvents.get()).put("queued.events", EventEngine.this.queuedEvents.get()).put("engine.category", "default")));
                    }
                });
                // With persistence, load returns the stored backlog count, and a 30-second timer
                // saves only when something changed since the last save.
                if (persist) {
                    pendingEvents = eventStore.load();
                    vertx.setPeriodic(30000, timer -> {
                        try {
                            if (dirty) {
                                eventStore.save();
                                dirty = false;
                            }
                        } catch (Exception exception) {
                            logger.warn(String.format("error occurred while saving bookmark %s",eventType));
                            logger.error(exception);
                        }
                    });
                    logger.debug(String.format("event store %s loaded...",eventType));
                    // A reloaded backlog starts draining at once instead of waiting for a new
                    // event to arrive.
                    if(pendingEvents > 0 && !consumerActive) {
                        consumerActive = true;
                        vertx.eventBus().send(eventProducerAddress, 1);
                    }
                } else {
                    // Without persistence the store is initialised instead of loaded, so
                    // pendingEvents starts at 0.
                    eventStore.init();
                    logger.debug(String.format("initialize event store %s...",eventType));
                }

                promise.complete();
            } catch (Exception exception) {
                logger.error(exception);

                logger.fatal(String.format("failed to start event engine helper %s...", eventType));

                promise.fail(exception);
            }
        }

        /**
         * Also clears the shared reader-thread flag; the store is saved only when persistence is
         * on and there are unsaved changes, then closed.
         */
        @Override
        public void stop(Promise<Void> promise) throws Exception {
            try {
                hasMoreEvent.set(false);
                if (persist && dirty) {
                    eventStore.save();
                }
                if(eventStore != null) {
                    eventStore.close();
                }
                promise.complete();
            } catch (Exception exception) {
                logger.error(exception);

                logger.fatal(String.format("failed to stop event engine helper %s...", eventType));

                promise.fail(exception);
            }
        }
    }

}
