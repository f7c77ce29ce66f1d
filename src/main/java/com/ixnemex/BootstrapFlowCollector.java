/*
 * Starts a flow-collector node along two independent tracks. The first track: after synchronous
 * setup, start deploys the remote event change notification handler. Once that is up, it starts
 * the numbered subscriber pool, then the forwarder pool, then registers CipherUtil and initialises
 * GeoDBUtil. The second track is a local consumer on "config.init". For each message with a
 * non-null body it starts the flow pipeline in sequence: a listener, a local event subscriber, a
 * round-robin router over flow processors, the session manager, a health utility and two worker
 * utilities.
 */
package com.ixnemex;

import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventSubscriber;
import com.ixnemex.eventbus.LocalEventRouter;
import com.ixnemex.eventbus.RemoteEventChangeNotificationHandler;
import com.ixnemex.eventbus.RemoteEventForwarder;
import com.ixnemex.eventbus.RemoteEventSubscriber;
import com.ixnemex.eventbus.RemoteSessionManager;
import com.ixnemex.flow.FlowListener;
import com.ixnemex.flow.FlowProcessor;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DiagnosticUtil;
import com.ixnemex.util.GeoDBUtil;
import com.ixnemex.util.HealthUtil;
import com.ixnemex.util.JVMStatUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.ProcessUtil;
import com.ixnemex.util.WebClientUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.util.ArrayList;

public class BootstrapFlowCollector {

    private final static Logger LOGGER = new Logger(BootstrapFlowCollector.class, "system", "Bootstrap Flow Collector");

    /**
     * Port, web client and processor setup all finish before any engine is deployed. Exceptions
     * from them are logged and do not stop the process.
     */
    public void start() {

        try {

            Bootstrap.logSystemConfig();

            PortUtil.init();

            WebClientUtil.init();

            ProcessUtil.setProcessors();

            startRemoteEventProcessor();

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Deploys the handler first and starts the remote pools from its completion callback. The
     * config.init consumer is registered in the same call, right after that start is requested, so
     * it exists whether or not the handler comes up.
     */
    private static void startRemoteEventProcessor() {

        var remoteEventProcessor = new RemoteEventChangeNotificationHandler();

        Bootstrap.startEngine(remoteEventProcessor, RemoteEventChangeNotificationHandler.class.getSimpleName(), null).onComplete(response -> {

            if (response.succeeded()) {

                // The registration id is set only once the notification handler has been deployed.
                EventBusConstants.setRemoteEventProcessorRegistrationId();

                final var subscriberFutures = new ArrayList<Future<Object>>();

                // Subscribers are started on ports counted up from the subscriber base port, one
                // for each of getEventSubscribers().
                final var startPort = CommonUtil.getEventSubscriberPort();

                for (var i = 0; i < MotadataConfigUtil.getEventSubscribers(); i++) {

                    var service = new RemoteEventSubscriber(startPort + i);

                    final Promise<Object> promise = Promise.promise();

                    subscriberFutures.add(promise.future());

                    Bootstrap.startEngine(service, RemoteEventSubscriber.class.getSimpleName() + " " + (startPort + i), null)
                            .onComplete(result -> {
                                if (result.succeeded()) {

                                    promise.complete();

                                } else {

                                    promise.fail(result.cause());
                                }

                            });

                }

                // Join waits until every subscriber has finished. It fails if any failed, and it
                // succeeds at once when the list is empty.
                Future.join(subscriberFutures).onComplete(asyncResponse -> {

                    if (asyncResponse.succeeded()) {

                        try {

                            final var forwarderFutures = new ArrayList<Future<Object>>();

                            var startRPort = CommonUtil.getEventPublisherPort();

                            // Forwarders start only after the whole subscriber pool has finished,
                            // on ports counted up from the publisher base port.
                            for (var i = 0; i < MotadataConfigUtil.getEventPublishers(); i++) {

                                var service = new RemoteEventForwarder(startRPort + i);

                                final Promise<Object> promise = Promise.promise();

                                forwarderFutures.add(promise.future());

                                Bootstrap.startEngine(service, RemoteEventForwarder.class.getSimpleName() + " " + (startRPort + i), null)
                                        .onComplete(asyncResult -> {
                                            if (asyncResult.succeeded()) {

                                                promise.complete();

                                            } else {

                                                promise.fail(asyncResult.cause());
                                            }

                                        });

                            }

                            Future.join(forwarderFutures).onComplete(result -> {

                                if (result.failed()) {

                                    Bootstrap.stop(result.cause());

                                } else {

                                    try {

                                        LOGGER.info(String.format("%s request to register...", Bootstrap.bootstrapType()));

                                        // After both pools are up, CipherUtil is registered and
                                        // GeoDBUtil is initialised on the shared Vert.x instance.
                                        // Exceptions here are only logged.
                                        EventBusConstants.register(new CipherUtil());

                                        GeoDBUtil.init(Bootstrap.vertx());

                                    } catch (Exception exception) {

                                        LOGGER.error(exception);
                                    }

                                }

                            });

                        } catch (Exception exception) {

                            // An exception while building the forwarder pool stops the node.
                            Bootstrap.stop(exception);
                        }

                    } else {

                        Bootstrap.stop(asyncResponse.cause());
                    }

                });

            } else {

                Bootstrap.stop(response.cause());
            }


        });

        //start flow engines once config is initialized

        Bootstrap.vertx().eventBus().localConsumer("config.init", message -> {

            // A null body is ignored. Each config.init message with a non-null body runs the whole
            // flow chain, and a failure at any step skips the remaining steps.
            if (message.body() != null) {

                Bootstrap.startEngine(new FlowListener(), FlowListener.class.getSimpleName(), null).compose(v -> {

                    // This subscriber gets the base subscriber port, the same value the first
                    // RemoteEventSubscriber above uses, and "localhost" as its last argument.
                    return Bootstrap.startWorkerEngine(new EventSubscriber(CommonUtil.getEventSubscriberPort(), "Event Subscriber " + CommonUtil.getEventSubscriberPort(), "localhost"), EventSubscriber.class.getSimpleName() + " " + CommonUtil.getEventSubscriberPort(), null);

                }).compose(v -> {

                    // The router is given the "flow" address, the "peer_ip_src" argument as
                    // written, getFlowProcessors() as its count and FlowProcessor's canonical
                    // class name, with round-robin routing.
                    return Bootstrap.startEngine(new LocalEventRouter("flow", "peer_ip_src", MotadataConfigUtil.getFlowProcessors(), FlowProcessor.class.getCanonicalName(), true, true, EventBusConstants.EventRouter.ROUND_ROBIN), FlowProcessor.class.getSimpleName(), null);

                }).compose(v -> {

                    return Bootstrap.startEngine(new RemoteSessionManager(), RemoteSessionManager.class.getSimpleName(), null);

                }).compose(v -> {

                    return Bootstrap.startEngine(new HealthUtil(), HealthUtil.class.getSimpleName(), null);

                }).compose(v -> {

                    return Bootstrap.startWorkerEngine(new JVMStatUtil(), JVMStatUtil.class.getSimpleName(), null);

                }).compose(v -> {

                    return Bootstrap.startWorkerEngine(new DiagnosticUtil(), DiagnosticUtil.class.getSimpleName(), null);

                }).onComplete(response -> {

                    // Any failure in the flow chain stops the node. On success the log-level reset
                    // timer is armed.
                    if (response.failed()) {

                        Bootstrap.stop(response.cause());

                    } else {

                        LogUtil.resetLogLevel(MotadataConfigUtil.getLogLevelResetTimerSeconds());

                        LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", Bootstrap.bootstrapType()));
                    }

                });
            }

        });

    }
}
