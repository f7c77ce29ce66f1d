/*
 * Brings up a standby node, but only after the observer's publisher host and port answer within
 * the port timeout. After that it starts services in a long chain of Vert.x futures, where each
 * step begins only after the one before it succeeds. The order is: the config DB provider, the
 * observer forwarder and subscriber, and the datastore manager. Then comes a license check whose
 * mode depends on whether the system record already holds an installation date. Then the optional
 * compliance DB, config DB initialisation, the config stores, the numbered forwarder and
 * subscriber pools, and finally the observer, the notification handlers, the session manager and
 * the worker utilities. Steps share state through static helpers such as Bootstrap, LicenseUtil
 * and MotadataConfigUtil rather than through values passed along the chain.
 */
package com.ixnemex;

import com.ixnemex.compliance.ComplianceDBServiceProvider;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.datastore.DatastoreManager;
import com.ixnemex.db.ConfigDBInitializer;
import com.ixnemex.db.ConfigDBServiceProvider;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.LocalEventChangeNotificationHandler;
import com.ixnemex.eventbus.RemoteEventChangeNotificationHandler;
import com.ixnemex.eventbus.RemoteEventForwarder;
import com.ixnemex.eventbus.RemoteEventSubscriber;
import com.ixnemex.eventbus.RemoteSessionManager;
import com.ixnemex.ha.Observer;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DiagnosticUtil;
import com.ixnemex.util.JVMStatUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.ProcessUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.util.ArrayList;

public class BootstrapFailover {

    private final static Logger LOGGER = new Logger(BootstrapFailover.class, "system", "Bootstrap Failover");

    /**
     * Failures reported through futures end in Bootstrap.stop or a process exit. An exception that
     * reaches the outer catch is only logged, and the node stays up.
     */
    public void start() {

        try {

            // If the observer cannot be reached, nothing is started. The else branch stops the
            // node with a message and exits.
            if (PortUtil.isConnected(MotadataConfigUtil.getRemoteEventObserverPublisher(), MotadataConfigUtil.getMotadataObserverEventPublisherPort(), GlobalConstants.PORT_TIMEOUT_SECONDS)) {

                // Datastore configs, processor settings and the remote event processor
                // registration id are all set synchronously here, before the first engine in the
                // chain is deployed.
                DatastoreConstants.loadConfigs();

                Bootstrap.logSystemConfig();

                ProcessUtil.setProcessors();

                EventBusConstants.setRemoteEventProcessorRegistrationId();

                final var configDBService = new ConfigDBServiceProvider();

                // Each compose starts the next engine only when the previous future succeeded. The
                // first failure skips every remaining start and goes straight to the onComplete
                // below with that cause.
                Bootstrap.startEngine(configDBService, ConfigDBServiceProvider.class.getSimpleName(), null).compose(v -> {

                    // This forwarder takes the observer's subscriber port and host, and the
                    // subscriber below takes the observer's publisher port and host. The numbered
                    // pools started later take their base ports from CommonUtil instead. Each
                    // engine name ends with its port so that instances can be told apart.
                    return Bootstrap.startEngine(new RemoteEventForwarder(MotadataConfigUtil.getMotadataObserverEventSubscriberPort(), MotadataConfigUtil.getRemoteEventObserverSubscriber()), RemoteEventForwarder.class.getSimpleName() + " " + MotadataConfigUtil.getMotadataObserverEventSubscriberPort(), null);

                }).compose(v -> {

                    return Bootstrap.startEngine(new RemoteEventSubscriber(MotadataConfigUtil.getMotadataObserverEventPublisherPort(), MotadataConfigUtil.getRemoteEventObserverPublisher()), RemoteEventSubscriber.class.getSimpleName() + " " + MotadataConfigUtil.getMotadataObserverEventPublisherPort(), null);

                }).compose(v -> {

                    return Bootstrap.startEngine(new DatastoreManager(), DatastoreManager.class.getSimpleName(), null);

                }).onComplete(v -> {

                    if (v.succeeded()) {

                        // completablePromise turns the callback-style getOne into a future. It
                        // completes with true when the system record cannot be read or lacks
                        // installation.date, and with false once that key is present.
                        Promise<Boolean> completablePromise = Promise.promise();

                        Bootstrap.configDBService().getOne("system", systemResult -> {

                            // A failed read is treated the same as a record with no installation
                            // date, so both give true.
                            if (systemResult.succeeded() && systemResult.result().containsKey("installation.date")) {

                                completablePromise.complete(false);

                            } else {

                                completablePromise.complete(true);
                            }
                        });

                        completablePromise.future().onComplete(future -> {

                            // The flag chosen above is passed to LicenseUtil.init. If init fails,
                            // the node is stopped. On success its result is loaded into
                            // LicenseUtil, and the COMPLIANCE_ENABLED flag read next depends on
                            // that load.
                            LicenseUtil.init(future.result()).onComplete(handler -> {

                                if (handler.succeeded()) {

                                    try {

                                        LOGGER.info("license verified successfully...");

                                        LicenseUtil.load(handler.result());

                                        // compliancePromise lets both branches meet at one point.
                                        // It completes directly when compliance is off, or after
                                        // the compliance DB provider starts. If that start fails,
                                        // Bootstrap.stop is called and this promise stays pending,
                                        // so nothing after it runs.
                                        final Promise<Object> compliancePromise = Promise.promise();
                                        if (LicenseUtil.COMPLIANCE_ENABLED.get()) {

                                            // The compliance DB service is initialised before its
                                            // provider engine is deployed.
                                            Bootstrap.initComplianceDBService();

                                            Bootstrap.startEngine(new ComplianceDBServiceProvider(), ComplianceDBServiceProvider.class.getSimpleName(), null).onComplete(complianceResult -> {

                                                if (complianceResult.failed()) {

                                                    Bootstrap.stop(complianceResult.cause());

                                                } else {

                                                    LOGGER.info("howdy, Motadata compliance service provider started successfully... :)");

                                                    compliancePromise.complete();
                                                }
                                            });

                                        } else {

                                            compliancePromise.complete();
                                        }

                                        // Only the success path is handled here, because
                                        // compliancePromise is only ever completed, never failed.
                                        compliancePromise.future().onComplete(complianceResult -> {

                                            if (complianceResult.succeeded()) {

                                                // Config DB initialisation runs only after licensing
                                                // and the compliance step, and it must succeed
                                                // before any store is loaded.
                                                ConfigDBInitializer.init().onComplete(initResult -> {

                                                    if (initResult.succeeded()) {

                                                        // The success log is written before storesPromise
                                                        // completes, so it comes before the forwarder pool
                                                        // begins to start.
                                                        Promise<Object> storesPromise = Promise.promise();

                                                        Bootstrap.initStores().onComplete(f -> {

                                                            if (f.succeeded()) {

                                                                LOGGER.info("all config/cache stores loaded successfully...");

                                                                storesPromise.complete();

                                                            } else {

                                                                storesPromise.fail(f.cause());
                                                            }

                                                        });

                                                        storesPromise.future().onComplete(storesResult -> {

                                                            if (storesResult.succeeded()) {

                                                                // Starts getEventPublishers() forwarders on
                                                                // consecutive ports counted from the publisher base
                                                                // port. For example, a base of 5000 with 3
                                                                // publishers gives ports 5000, 5001 and 5002, and
                                                                // each engine name carries its port.
                                                                final var forwarderFutures = new ArrayList<Future<Object>>();

                                                                var startRPort = CommonUtil.getEventPublisherPort();

                                                                for (var i = 0; i < MotadataConfigUtil.getEventPublishers(); i++) {

                                                                    var forwarder = new RemoteEventForwarder(startRPort + i);

                                                                    // Each promise is added before its engine start is
                                                                    // requested, so the list holds one future per
                                                                    // forwarder, in port order, when join is called
                                                                    // below.
                                                                    Promise<Object> forwarderPromise = Promise.promise();
                                                                    forwarderFutures.add(forwarderPromise.future());

                                                                    Bootstrap.startEngine(forwarder, RemoteEventForwarder.class.getSimpleName() + " " + (startRPort + i), null).onComplete(f -> {

                                                                        if (f.succeeded()) {

                                                                            forwarderPromise.complete();

                                                                        } else {

                                                                            forwarderPromise.fail(f.cause());
                                                                        }

                                                                    });

                                                                }

                                                                // Future.join waits for every forwarder to finish,
                                                                // whether it succeeded or failed, and fails if any
                                                                // of them failed. With zero publishers the list is
                                                                // empty and join succeeds at once.
                                                                Future.join(forwarderFutures).onComplete(f -> {

                                                                    if (f.succeeded()) {

                                                                        final var subscriberFutures = new ArrayList<Future<Object>>();

                                                                        // The subscriber pool uses the same scheme from the
                                                                        // subscriber base port: base plus i for each of
                                                                        // getEventSubscribers() instances. It starts only
                                                                        // after every forwarder has finished.
                                                                        var startSPort = CommonUtil.getEventSubscriberPort();

                                                                        for (var i = 0; i < MotadataConfigUtil.getEventSubscribers(); i++) {

                                                                            final var service = new RemoteEventSubscriber(startSPort + i);

                                                                            Promise<Object> subscriberPromise = Promise.promise();

                                                                            subscriberFutures.add(subscriberPromise.future());

                                                                            Bootstrap.startEngine(service, RemoteEventSubscriber.class.getSimpleName() + " " + (startSPort + i), null).onComplete(subscriberResult -> {

                                                                                if (subscriberResult.succeeded()) {

                                                                                    subscriberPromise.complete();

                                                                                } else {

                                                                                    subscriberPromise.fail(subscriberResult.cause());
                                                                                }

                                                                            });

                                                                        }

                                                                        Future.join(subscriberFutures).onComplete(p -> {

                                                                            // If any subscriber failed, the cause is logged and
                                                                            // the node stopped, and the return keeps the
                                                                            // observer chain from starting.
                                                                            if (p.failed()) {

                                                                                LOGGER.error(p.cause());

                                                                                Bootstrap.stop(p.cause());

                                                                                return;
                                                                            }

                                                                            //start observer service

                                                                            Bootstrap.startEngine(new Observer(), Observer.class.getCanonicalName(), null).compose(vo -> {

                                                                                // The observer engine above is named by its
                                                                                // canonical class name. It is followed, one at a
                                                                                // time, by the remote and local notification
                                                                                // handlers, the session manager and two utilities
                                                                                // started through startWorkerEngine. Any failure
                                                                                // skips the rest.
                                                                                return Bootstrap.startEngine(new RemoteEventChangeNotificationHandler(), RemoteEventChangeNotificationHandler.class.getSimpleName(), null);

                                                                            }).compose(vo -> {

                                                                                return Bootstrap.startEngine(new LocalEventChangeNotificationHandler(), LocalEventChangeNotificationHandler.class.getSimpleName(), null);

                                                                            }).compose(vo -> {

                                                                                return Bootstrap.startEngine(new RemoteSessionManager(), RemoteSessionManager.class.getSimpleName(), null);

                                                                            }).compose(vo -> {

                                                                                return Bootstrap.startWorkerEngine(new JVMStatUtil(), JVMStatUtil.class.getSimpleName(), null);

                                                                            }).compose(vo -> {

                                                                                return Bootstrap.startWorkerEngine(new DiagnosticUtil(), DiagnosticUtil.class.getSimpleName(), null);

                                                                            }).onComplete(startResult -> {

                                                                                try {

                                                                                    if (startResult.succeeded()) {

                                                                                        // CipherUtil is registered on the event bus and the
                                                                                        // log-level reset timer is armed only after the
                                                                                        // whole final chain has succeeded.
                                                                                        EventBusConstants.register(new CipherUtil());

                                                                                        LogUtil.resetLogLevel(MotadataConfigUtil.getLogLevelResetTimerSeconds());

                                                                                        // The startup message reports
                                                                                        // Bootstrap.getInstallationMode().
                                                                                        LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", Bootstrap.getInstallationMode()));

                                                                                    } else {

                                                                                        LOGGER.error(startResult.cause());

                                                                                        Bootstrap.stop(startResult.cause());
                                                                                    }

                                                                                } catch (Exception exception) {
                                                                                    // An exception thrown while finishing startup is
                                                                                    // only logged. It does not stop the node.
                                                                                    LOGGER.error(exception);
                                                                                }

                                                                            });

                                                                        });

                                                                    } else {

                                                                        LOGGER.error(f.cause());

                                                                        // A failed forwarder pool is logged and ends the JVM
                                                                        // directly with status 0, without going through
                                                                        // Bootstrap.stop.
                                                                        System.exit(0);
                                                                    }

                                                                });

                                                            } else {

                                                                Bootstrap.stop(storesResult.cause());
                                                            }

                                                        });

                                                    } else {

                                                        Bootstrap.stop(initResult.cause());
                                                    }

                                                });

                                            }

                                        });

                                    } catch (Exception exception) {

                                        // An exception thrown synchronously while loading the
                                        // license or wiring the compliance step stops the node
                                        // with that exception.
                                        Bootstrap.stop(exception);
                                    }

                                } else {

                                    Bootstrap.stop(handler.cause());
                                }

                            });

                        });

                    } else {

                        Bootstrap.stop(v.cause());
                    }

                });

            } else {

                Bootstrap.stop("motadata observer server is not reachable...");

                System.exit(0);
            }

        } catch (Exception exception) {

            // Exceptions reaching this catch are logged only.
            LOGGER.error(exception);
        }
    }
}
