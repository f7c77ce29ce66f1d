/*
 * Brings up the event processor's engines in two independent tracks on Bootstrap's Vert.x
 * instance. The remote track starts the change-notification handler, then a configured number of
 * subscribers and forwarders on consecutive ports, then registers through EventBusConstants and
 * logs that the engine started. The local track waits for a "config.init" message with a non-null
 * body. It then starts the log router, local change handler, session manager, health, JVM stat and
 * diagnostic engines, and adds the flow router only for the observability license edition.
 * Failures on either track go to Bootstrap.stop; no TCP, UDP or flow listener is started here.
 */
package com.ixnemex;

import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.LocalEventChangeNotificationHandler;
import com.ixnemex.eventbus.LocalEventRouter;
import com.ixnemex.eventbus.RemoteEventChangeNotificationHandler;
import com.ixnemex.eventbus.RemoteEventForwarder;
import com.ixnemex.eventbus.RemoteEventSubscriber;
import com.ixnemex.eventbus.RemoteSessionManager;
import com.ixnemex.flow.FlowProcessor;
import com.ixnemex.log.LogParser;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DiagnosticUtil;
import com.ixnemex.util.GeoDBUtil;
import com.ixnemex.util.HealthUtil;
import com.ixnemex.util.JVMStatUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.ProcessUtil;
import com.ixnemex.util.WebClientUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.util.ArrayList;

/**
 * Stateless; start() triggers all startup work, which then proceeds through asynchronous
 * callbacks.
 */
public class BootstrapEventProcessor {

    private static final Logger LOGGER = new Logger(BootstrapEventProcessor.class, "system", "Bootstrap Event Processor");

    /**
     * Returns as soon as both tracks are wired. Each engine start yields a Future whose outcome
     * decides the next step, and nothing is reported back to start().
     */
    private static void startRemoteEventProcessor() {

        Bootstrap.startEngine(
                        new RemoteEventChangeNotificationHandler(),
                        RemoteEventChangeNotificationHandler.class.getSimpleName(),
                        null)
                .onComplete(response -> {

                    if (response.succeeded()) {

                        // Set only after the handler has started, before subscribers are created.
                        EventBusConstants.setRemoteEventProcessorRegistrationId();

                        final ArrayList<Future<Object>> asyncResults = new ArrayList<>();

                        // Subscriber i listens on base plus i; a base of 7000 with two subscribers
                        // gives 7000 and 7001.
                        final var startRemoteEventSubscriberPort = CommonUtil.getEventSubscriberPort();

                        // With a count of zero no promise is added, and the join of the empty list
                        // succeeds immediately.
                        for (int index = 0; index < MotadataConfigUtil.getEventSubscribers(); index++) {

                            // Bridges each start result into a Future<Object> so the whole batch
                            // can be joined; success completes it with null.
                            final var promise = Promise.promise();

                            asyncResults.add(promise.future());

                            Bootstrap.startEngine(
                                            new RemoteEventSubscriber(startRemoteEventSubscriberPort + index),
                                            RemoteEventSubscriber.class.getSimpleName() + " " + (startRemoteEventSubscriberPort + index),
                                            null)
                                    .onComplete(subscriberResult -> {
                                        if (subscriberResult.succeeded()) {
                                            promise.complete();
                                        } else {
                                            promise.fail(subscriberResult.cause());
                                        }
                                    });
                        }

                        // join waits for all subscriber starts to settle and fails if any failed,
                        // reporting that failure only after the rest finish.
                        Future.join(asyncResults).onComplete(joinResult -> {

                            if (joinResult.succeeded()) {

                                // Synchronous exceptions while creating or starting forwarders
                                // stop the bootstrap instead of escaping the callback.
                                try {

                                    var futureList = new ArrayList<Future<Object>>();

                                    final var startRemoteEventForwarderPort = CommonUtil.getEventPublisherPort();

                                    // Forwarders follow the subscriber numbering, counting up from
                                    // the publisher port.
                                    for (int index = 0; index < MotadataConfigUtil.getEventPublishers(); index++) {

                                        final var promise = Promise.promise();

                                        futureList.add(promise.future());

                                        Bootstrap.startEngine(
                                                        new RemoteEventForwarder(startRemoteEventForwarderPort + index),
                                                        RemoteEventForwarder.class.getSimpleName() + " " + (startRemoteEventForwarderPort + index),
                                                        null)
                                                .onComplete(forwarderResult -> {
                                                    if (forwarderResult.succeeded()) {
                                                        promise.complete();
                                                    } else {
                                                        promise.fail(forwarderResult.cause());
                                                    }
                                                });
                                    }

                                    // Any failed forwarder stops the bootstrap before
                                    // registration.
                                    Future.join(futureList).onComplete(registerResult -> {

                                        if (registerResult.failed()) {

                                            Bootstrap.stop(registerResult.cause());

                                        } else {

                                            try {

                                                LOGGER.info(String.format("%s request to register...", Bootstrap.bootstrapType()));

                                                // Reached only when every subscriber and forwarder
                                                // started. An exception here is logged but not
                                                // passed to Bootstrap.stop.
                                                EventBusConstants.register(new CipherUtil());

                                            } catch (final Exception exception) {

                                                LOGGER.error(exception);
                                            }

                                            // Sits after the try block, so it runs whether or not
                                            // register threw.
                                            LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", Bootstrap.bootstrapType()));
                                        }
                                    });

                                } catch (final Exception exception) {

                                    Bootstrap.stop(exception);
                                }

                            } else {

                                Bootstrap.stop(joinResult.cause());
                            }
                        });

                    } else {

                        // Handler failure ends this track before any subscriber starts.
                        Bootstrap.stop(response.cause());
                    }
                });


        // Registered without waiting for the handler start above, so the two tracks can progress
        // in either order. localConsumer sees only messages from this node's event bus, and a null
        // body starts nothing.
        Bootstrap.vertx().eventBus().localConsumer("config.init", message -> {

            if (message.body() != null) {

                // compose runs each start only after the previous one succeeded; the first failure
                // skips the rest and reaches onComplete with its cause. The log router gets the
                // parser count from configuration, the LogParser class name and round-robin
                // routing.
                Bootstrap.startEngine(
                                new LocalEventRouter("log",
                                        "event.source",
                                        MotadataConfigUtil.getLogParsers(),
                                        LogParser.class.getCanonicalName(),
                                        true,
                                        true,
                                        EventBusConstants.EventRouter.ROUND_ROBIN),
                                LogParser.class.getSimpleName(),
                                null)
                        .compose(ignore -> Bootstrap.startEngine(
                                new LocalEventChangeNotificationHandler(),
                                LocalEventChangeNotificationHandler.class.getSimpleName(),
                                null))
                        .compose(ignore -> Bootstrap.startEngine(
                                new RemoteSessionManager(),
                                RemoteSessionManager.class.getSimpleName(),
                                null))
                        .compose(ignore -> Bootstrap.startEngine(
                                new HealthUtil(),
                                HealthUtil.class.getSimpleName(),
                                null))
                        .compose(ignore -> Bootstrap.startWorkerEngine(
                                new JVMStatUtil(),
                                JVMStatUtil.class.getSimpleName(),
                                null))
                        .compose(ignore -> Bootstrap.startWorkerEngine(
                                new DiagnosticUtil(),
                                DiagnosticUtil.class.getSimpleName(),
                                null))
                        .onComplete(outcome -> {

                            // Any failed engine in the chain stops the bootstrap and skips
                            // log-level reset and GeoDB setup.
                            if (outcome.failed()) {

                                Bootstrap.stop(outcome.cause());

                            } else {

                                // Both run only after all six engines in the chain have started.
                                LogUtil.resetLogLevel(MotadataConfigUtil.getLogLevelResetTimerSeconds());

                                GeoDBUtil.init(Bootstrap.vertx());

                                // Only the observability edition starts the flow router; for any
                                // other edition startup is reported complete without flow
                                // processing.
                                if (LicenseUtil.LICENSE_EDITION.get() == LicenseUtil.LicenseEdition.OBSERVABILITY) {

                                    Bootstrap.startEngine(
                                            new LocalEventRouter("flow",
                                                    "peer_ip_src",
                                                    MotadataConfigUtil.getFlowProcessors(),
                                                    FlowProcessor.class.getCanonicalName(),
                                                    true,
                                                    true,
                                                    EventBusConstants.EventRouter.ROUND_ROBIN),
                                            FlowProcessor.class.getSimpleName(),
                                            null).onComplete(flowOutcome -> {

                                        // Success is logged only after the flow router started; a
                                        // failure stops the bootstrap.
                                        if (flowOutcome.succeeded()) {
                                            LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", Bootstrap.bootstrapType()));
                                        } else {
                                            Bootstrap.stop(flowOutcome.cause());
                                        }

                                    });

                                } else {

                                    LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", Bootstrap.bootstrapType()));

                                }
                            }
                        });
            }
        });
    }

    /**
     * Performs config logging, then port, web client and processor setup, in order, before wiring
     * the engine tracks. A synchronous exception from any step is logged, and the remaining steps,
     * including the tracks, are skipped.
     */
    public void start() {

        try {

            Bootstrap.logSystemConfig();

            PortUtil.init();

            WebClientUtil.init();

            ProcessUtil.setProcessors();

            //remote event processor is the gate way for any new event subscribers.

            startRemoteEventProcessor();

        } catch (final Exception exception) {

            // Asynchronous start failures never reach this catch; they are handled by
            // Bootstrap.stop in the callbacks.
            LOGGER.error(exception);

        }
    }
}
