/*
 * Buffers events of one type on disk and replays them in bounded batches to a handler. The store
 * is owned by a helper verticle that runs on a single worker thread. The helper writes each event
 * arriving on the bare event-type address into the store. A count sent to `<type>.produce` makes
 * the helper read up to that many stored events and send their bytes to `<type>.consume`, where
 * the engine parses each one into a JsonObject for the handler. When the in-flight counter returns
 * to zero the engine asks for a full batch, so producer and consumer form a pull loop gated by the
 * shared `status` flag. Call the setters, then start, then one of the stop methods.
 */
package com.ixnemex.datastore;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.ha.HAConstants;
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
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DatastoreEngine {

    private final AtomicBoolean hasMoreEvent = new AtomicBoolean(true);

    /**
     * Events sent to the consume address but not yet handled. The helper increments it before each
     * send and the consume handler decrements it in its finally block.
     */
    private final AtomicInteger queuedEvents = new AtomicInteger(0);

    /**
     * Running total of handled events, including those whose handler threw; reported as
     * finished.events in engine stats.
     */
    private final AtomicInteger finishedEvents = new AtomicInteger(0);

    private Logger logger;

    private String eventType;

    private boolean persistEventOffset;

    private Handler<JsonObject> eventHandler;

    private String helperDeploymentId;

    /**
     * Batch size requested on each refill and on activation. It defaults to the metric queue-size
     * setting and is normally replaced through setEventQueueSize.
     */
    private int eventQueueSize = MotadataConfigUtil.getMetricDatastoreEngineQueueSize();

    private int eventSegments;

    /**
     * Gate read by the helper's producer: while false, a produce request drains nothing and only
     * marks the drain idle. The helper sets it true on `<type>.active`; it is cleared through
     * setStatus.
     */
    private boolean status = true;

    public DatastoreEngine() {

    }

    public DatastoreEngine setEventType(final String type) {
        eventType = type;

        return this;
    }

    public DatastoreEngine setPersistEventOffset(final boolean persist) {
        persistEventOffset = persist;

        return this;
    }

    public DatastoreEngine setEventHandler(final Handler<JsonObject> handler) {
        eventHandler = handler;

        return this;
    }

    public DatastoreEngine setStatus(final boolean active) {
        status = active;

        return this;
    }

    public DatastoreEngine setEventQueueSize(final int count) {
        eventQueueSize = count;

        return this;
    }

    public DatastoreEngine setLogger(final Logger eventLogger) {
        logger = eventLogger;

        return this;
    }

    /**
     * Requires eventType and eventHandler; if either is missing the promise fails and nothing is
     * registered. Otherwise the promise completes only once the helper verticle has deployed, or
     * fails if that deployment fails.
     */
    public DatastoreEngine start(final Vertx vertx, final Promise<Void> promise) {
        try {

            if (CommonUtil.isNullOrEmpty(eventType)) {

                promise.fail("Event Type is missing...");

                return this;
            }

            if (eventHandler == null) {

                promise.fail("Event Handler is missing...");

                return this;
            }

            final String eventConsumerAddress = eventType + ".consume";

            final String eventProducerAddress = eventType + ".produce";

            // The body is the raw bytes read from the store, parsed as JSON text before reaching
            // the handler.
            MessageConsumer consumer = vertx.eventBus().localConsumer(eventConsumerAddress, (Handler<Message<byte[]>>) message -> {
                try {

                    eventHandler.handle(new JsonObject(Buffer.buffer(message.body())));

                } catch (Exception exception) {

                    logger.error(exception);

                } finally {

                    // Counting happens in finally, so an event whose handler throws still advances
                    // the batch.
                    finishedEvents.incrementAndGet();

                    // The event that brings the in-flight count to zero asks the helper for a full
                    // batch, e.g. 500 events when eventQueueSize is 500.
                    if (queuedEvents.decrementAndGet() == 0) {

                        vertx.eventBus().send(eventProducerAddress, eventQueueSize);
                    }
                }
            });
            consumer.exceptionHandler(logger::error);

            startDatastoreEngineHelper(promise);

        } catch (Exception exception) {

            logger.error(exception);

            promise.fail(exception);

            logger.fatal(String.format("failed to start event engine %s...", eventType));
        }
        return this;
    }

    /**
     * Undeploys the helper, which saves and closes the store, and completes the promise when
     * undeployment finishes. If no helper was deployed, or it is already gone, the promise
     * completes at once.
     */
    public void stop(final Vertx vertx, final Promise<Void> promise) {

        try {

            hasMoreEvent.set(false);

            if (CommonUtil.isNotNullOrEmpty(helperDeploymentId) && vertx.deploymentIDs().contains(helperDeploymentId)) {

                vertx.undeploy(helperDeploymentId, result -> {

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
     * Same undeploy as the promise-based stop, but nothing reports completion and undeploy
     * failures are logged only at debug level.
     */
    public void stop(final Vertx vertx) {

        try {

            hasMoreEvent.set(false);

            if (CommonUtil.isNotNullOrEmpty(helperDeploymentId) && vertx.deploymentIDs().contains(helperDeploymentId)) {

                vertx.undeploy(helperDeploymentId, result -> {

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
     * Deploys the helper as a worker verticle on a one-thread pool named `wp.<type>.helper`, so
     * its handlers run one at a time and its plain fields are touched by one thread. The returned
     * future belongs to the caller's promise.
     */
    private Future<Void> startDatastoreEngineHelper(final Promise<Void> promise) {

        try {

            if (eventSegments < 1) {

                eventSegments = 2;
            }

            Bootstrap.vertx().deployVerticle(new DatastoreEngineHelper()
                            .setEventType(eventType)
                            .setPersist(persistEventOffset)
                            .setLogger(logger),
                    new DeploymentOptions().setThreadingModel(ThreadingModel.WORKER)
                            .setWorkerPoolSize(1)
                            .setWorkerPoolName("wp." + eventType + ".helper"),
                    result -> {

                        if (result.succeeded()) {

                            promise.complete();

                            // The deployment id lets both stop methods undeploy this exact helper.
                            helperDeploymentId = result.result();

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
     * Owns the on-disk Datastore and the pending-event count. Being an inner class, it reads and
     * updates the engine's queuedEvents, finishedEvents, status and eventQueueSize directly.
     */
    private class DatastoreEngineHelper extends AbstractVerticle {

        private Logger logger;

        private String eventType;

        private boolean persist;

        private Datastore eventStore;

        /**
         * Events believed to remain in the store: incremented on each put, decremented per event
         * sent, and replaced by the store's own count on load.
         */
        private long pendingEvents;

        /**
         * True while a produce request or batch is outstanding. It stops every new event from
         * sending its own kick-off request.
         */
        private boolean consumerActive;

        private boolean dirty;

        public DatastoreEngineHelper() {

        }

        public DatastoreEngineHelper setEventType(final String type) {
            eventType = type;

            return this;
        }

        public DatastoreEngineHelper setPersist(final boolean persisted) {
            persist = persisted;

            return this;
        }

        public DatastoreEngineHelper setLogger(final Logger eventLogger) {
            logger = eventLogger;

            return this;
        }

        public void start(final Promise<Void> promise) {
            try {
                final String eventProducerAddress = eventType + ".produce";

                // The store lives in `<current dir>/events/<type after
                // EventBusConstants.replace>`, created with parent directories if absent.
                File storeDir = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "events" + GlobalConstants.PATH_SEPARATOR
                        + EventBusConstants.replace(eventType));

                if (!storeDir.exists()) {
                    storeDir.mkdirs();
                }

                eventStore = new Datastore(storeDir.getPath());

                // Each incoming event is persisted before anything else. If no drain is running, a
                // one-event produce request then starts the loop.
                final MessageConsumer eventConsumer = vertx.eventBus().localConsumer(eventType, (Handler<Message<JsonObject>>) message -> {

                    try {
                        eventStore.put(message.body());

                        pendingEvents += 1;

                        dirty = true;

                        if (!consumerActive) {

                            consumerActive = true;

                            vertx.eventBus().send(eventProducerAddress, 1);
                        }

                    } catch (Exception exception) {

                        logger.error(exception);
                    }
                });

                eventConsumer.exceptionHandler(logger::error);

                final String eventConsumerAddress = eventType + ".consume";

                // Serves produce requests; the Integer body is how many events the caller wants.
                final MessageConsumer producer = vertx.eventBus().localConsumer(eventProducerAddress, (Handler<Message<Integer>>) message -> {
                    try {

                        if (pendingEvents > 0) {
                            // drain up to the requested number of stored events to the consumer while the engine is active
                            if (status) {

                                // Sends the smaller of the request and the pending count. For
                                // example, a request of 500 with 30 pending sends 30, and a
                                // kick-off request of 1 with 30 pending sends 1.
                                final long messages = (message.body() > pendingEvents) ? pendingEvents : message.body();

                                for (int index = 0; index < messages; index++) {
                                    try {

                                        final byte[] event = eventStore.get();

                                        // A null read leaves pendingEvents unchanged, so a batch
                                        // may hold fewer events than computed.
                                        if (event != null) {
                                            queuedEvents.incrementAndGet();

                                            vertx.eventBus().send(eventConsumerAddress, event);

                                            pendingEvents -= 1;
                                        }

                                    } catch (Exception exception) {
                                        logger.error(exception);
                                    }
                                }
                                // With nothing in flight after the loop, no consume-side refill
                                // will follow, so the drain is marked idle.
                                if (queuedEvents.get() == 0) {
                                    consumerActive = false;
                                }
                                // `<type>.inactive` makes the owning verticle set status false, so
                                // later produce requests drain nothing until the next
                                // `<type>.active`.
                                vertx.eventBus().send(eventType + ".inactive", 1);
                            } else {
                                consumerActive = false;
                            }
                        } else {

                            consumerActive = false;
                        }

                    } catch (Exception exception) {

                        logger.error(exception);
                    }
                });
                producer.exceptionHandler(logger::error);

                // Activation with nothing pending replies to the observer with an HA
                // acknowledgement carrying the sender's uuid. Otherwise it opens the status gate
                // and requests a full batch.
                vertx.eventBus().localConsumer(eventType + ".active", (Handler<Message<String>>) message -> {

                    if (pendingEvents == 0) {
                        if (CommonUtil.traceEnabled()) {

                            logger.trace(String.format(" pending event is zero. so sending ack for %s ", message.body()));
                        }

                        vertx.eventBus().send("publication.motadata.observer", new JsonObject()
                                .put("event.topic", "remote.event.processor ")
                                .put("copy.required", false)
                                .put("remote.event.processor.uuid", message.body())
                                .put("event.type", "ha.acknowledgement")
                                .put("ha.sync.type", HAConstants.HASyncType.CONFIG.getName())
                        );
                    } else {

                        status = true;

                        vertx.eventBus().send(eventProducerAddress, eventQueueSize);
                    }
                });

                // Releases the store files on request from the owning verticle; `.load` later
                // reopens them.
                vertx.eventBus().localConsumer(eventType + ".close", (Handler<Message<String>>) message -> {

                    try {
                        eventStore.close();
                        logger.info(String.format("event store closed event-type : %s ", eventType));

                    } catch (Exception exception) {

                        logger.error(exception);
                    }
                });

                vertx.eventBus().localConsumer(eventType + ".load", (Handler<Message<String>>) message -> {

                    try {
                        // Reloading replaces the in-memory pending count with what the store
                        // reports, then restarts the drain if it is idle.
                        pendingEvents = eventStore.load();

                        logger.info(String.format("store loaded again, pending event : %s for event type ; %s ", pendingEvents, eventType));

                        if (!consumerActive) {

                            consumerActive = true;

                            vertx.eventBus().send(eventProducerAddress, 1);
                        }

                    } catch (Exception exception) {

                        logger.error(exception);
                    }
                });

                vertx.eventBus().localConsumer("event.datastore.retention.trigger." + eventType, (Handler<Message<Long>>) message -> {

                    // Retention for this type: the Long body is handed to the store's remove.
                    eventStore.remove(message.body());
                });

                // Every helper answers engine.stats with its own type and counters.
                vertx.eventBus().localConsumer("engine.stats", (Handler<Message<JsonObject>>) message -> {

                    final JsonObject event = new JsonObject().put("event.type", "engine.stats")

                            .put("engine.type", eventType)

                            .put("remote.event.processor.uuid", Bootstrap.getRegistrationId())

                            .put("remote.event.processor.type", Bootstrap.bootstrapType().name())

                            .put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode())

                            .put("health.stats", new JsonObject().put("pending.events", pendingEvents)
                                    .put("finished.events",finishedEvents.get())
                                    .put("queued.events",queuedEvents.get())
                                    .put("engine.category","default"));

                    // Stats go to engine.stats.response, except on a collector or a secondary
                    // installation, where they go to the remote address.
                    vertx.eventBus().send((Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name())) ? "engine.stats.response" : "remote", event);
                });

                // With persistence on, the pending count is read from the store at start and the
                // store is saved every 30 seconds. A drain starts at once if events were left
                // over.
                if (persist) {

                    pendingEvents = eventStore.load();

                    logger.info(String.format("pending event found : %s for event type ; %s ", pendingEvents, eventType));

                    vertx.setPeriodic(30000, timer -> eventStore.save());

                    if (CommonUtil.debugEnabled()) {

                        logger.debug(String.format("event store %s loaded...", eventType));
                    }

                    if (pendingEvents > 0) {
                        if (!consumerActive) {

                            consumerActive = true;

                            vertx.eventBus().send(eventProducerAddress, 1);
                        }
                    }
                }

                promise.complete();

            } catch (Exception exception) {

                logger.error(exception);

                logger.fatal(String.format("failed to start event engine helper %s...", eventType));

                promise.fail(exception);
            }
        }

    /**
     * Runs when the engine undeploys the helper: saves the store if persistence is on, then closes
     * it.
     */
    @Override
    public void stop(Promise<Void> promise) throws Exception {
        try {

            hasMoreEvent.set(false);

            if (persist) {
                eventStore.save();
            }

            if (eventStore != null) {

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
