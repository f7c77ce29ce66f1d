/*
 * Starts a secondary node's engines in a fixed order once the observer's event publisher port is
 * reachable, or at once in a "test" environment. Engines start one after another through Vert.x
 * future chains, each stage waiting for the last: config DB and observer links, then license,
 * optional compliance DB, config DB initialization and stores, then pools of event forwarders and
 * subscribers, then the processing engines. Work is delegated to the static helpers and shared
 * state in Bootstrap. Failures go to Bootstrap's stop or end the process with System.exit(0),
 * depending on the stage.
 */
package com.ixnemex;

import com.ixnemex.compliance.ComplianceDBServiceProvider;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.datastore.DatastoreManager;
import com.ixnemex.db.ConfigDBInitializer;
import com.ixnemex.db.ConfigDBServiceProvider;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.LocalEventChangeNotificationHandler;
import com.ixnemex.eventbus.LocalEventRouter;
import com.ixnemex.eventbus.RemoteEventChangeNotificationHandler;
import com.ixnemex.eventbus.RemoteEventForwarder;
import com.ixnemex.eventbus.RemoteEventSubscriber;
import com.ixnemex.eventbus.RemoteSessionManager;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.ha.Observer;
import com.ixnemex.log.LogParser;
import com.ixnemex.log.UDPLogCollector;
import com.ixnemex.nms.AutoScaler;
import com.ixnemex.nms.DiscoveryEngine;
import com.ixnemex.nms.MetricPoller;
import com.ixnemex.nms.RediscoverEngine;
import com.ixnemex.nms.TopologyEngine;
import com.ixnemex.plugin.PluginEngine;
import com.ixnemex.plugin.PluginEngineResponseProcessor;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DiagnosticUtil;
import com.ixnemex.util.HealthUtil;
import com.ixnemex.util.JVMStatUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.ProcessUtil;
import com.ixnemex.util.TagUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static com.ixnemex.Bootstrap.configDBService;
import static com.ixnemex.Bootstrap.getInstallationMode;
import static com.ixnemex.Bootstrap.initComplianceDBService;
import static com.ixnemex.Bootstrap.initStores;
import static com.ixnemex.Bootstrap.logSystemConfig;
import static com.ixnemex.Bootstrap.startEngine;
import static com.ixnemex.Bootstrap.startWorkerEngine;
import static com.ixnemex.Bootstrap.stop;
import static com.ixnemex.Bootstrap.vertx;

/**
 * Holds no instance state, so each call to start runs the whole startup sequence again against
 * Bootstrap's static helpers.
 */
public class BootstrapSecondary {

    /**
     * Shared logger for every stage of the startup chain, including the asynchronous callbacks
     * that run long after start returns.
     */
    private static final Logger LOGGER = new Logger(BootstrapSecondary.class,"system","Bootstrap Secondary");

    /**
     * Returns as soon as the first asynchronous stage is scheduled; the rest of startup runs later
     * in Vert.x callbacks, so callers cannot rely on engines being up when this method returns.
     */
    public void start(){
        try {
            // The "test" environment check is case-insensitive and short-circuits, so the port
            // probe to the observer publisher is skipped in tests; otherwise the probe waits at
            // most PORT_TIMEOUT_SECONDS before the node gives up.
            if (MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test") || PortUtil.isConnected(MotadataConfigUtil.getRemoteEventObserverPublisher(), MotadataConfigUtil.getMotadataObserverEventPublisherPort(), GlobalConstants.PORT_TIMEOUT_SECONDS)) {

                // Datastore settings are loaded before any engine is created, so engines that read
                // them during start see loaded values.
                DatastoreConstants.loadConfigs();

                logSystemConfig();

                ProcessUtil.setProcessors();

                // The registration id is set before the remote forwarder and subscriber start,
                // because they are constructed in the chain just below.
                EventBusConstants.setRemoteEventProcessorRegistrationId();

                // Each compose starts its engine only after the previous one succeeded, so the
                // first failure skips every later engine and reaches the failure branch of the
                // onComplete handler below. The observer forwarder and subscriber get an explicit
                // host, unlike the local pools started later.
                startEngine(new ConfigDBServiceProvider(), ConfigDBServiceProvider.class.getSimpleName(), null).
compose((ignored)->startEngine(new RemoteEventForwarder(MotadataConfigUtil.getMotadataObserverEventSubscriberPort(),MotadataConfigUtil.getRemoteEventObserverSubscriber()),RemoteEventForwarder.class.getSimpleName()+" "+MotadataConfigUtil.getMotadataObserverEventSubscriberPort(),null)).
                        compose((ignored)->startEngine(new RemoteEventSubscriber(MotadataConfigUtil.getMotadataObserverEventPublisherPort(),MotadataConfigUtil.getRemoteEventObserverPublisher()),RemoteEventSubscriber.class.getSimpleName()+" "+MotadataConfigUtil.getMotadataObserverEventPublisherPort(),null)).
                        compose((ignored)->startEngine(new DatastoreManager(),DatastoreManager.class.getSimpleName(),null)).
                        onComplete(promiseResult -> {

                            // Only when the config DB provider, both observer links and the
                            // datastore manager are all up is the config DB queried.
                            if (promiseResult.succeeded()) {

                                LOGGER.info("initializing config db");

                                // Carries a flag to the license check: true means this looks like
                                // a fresh installation, false means an earlier one exists.
                                Promise<Boolean> asyncFuture = Promise.promise();

                                // A failed lookup is treated the same as a missing installation
                                // date, so a read error also yields true and the license check
                                // runs as for a fresh install.
                                configDBService().getOne("system", configResult -> {
                                    if (configResult.succeeded() && configResult.result().containsKey("installation.date")) {
                                       // an installation date means an earlier installation exists
                                        asyncFuture.complete(false);
                                    } else {
                                        asyncFuture.complete(true);
                                    }
                                });



                                // asyncFuture is only ever completed, never failed, so
                                // asyncResponse.result() is always true or false here.
                                asyncFuture.future().onComplete(asyncResponse -> {

                                    // The installation flag from the system record is passed to
                                    // the license check.
                                    LicenseUtil.init(asyncResponse.result()).onComplete(licenseResult -> {

                                        if (licenseResult.succeeded()) {

                                            try {
                                                LOGGER.info("license verified successfully...");

                                                // The license result is loaded before
                                                // COMPLIANCE_ENABLED is read on the next lines, so
                                                // the compliance decision follows this load.
                                                LicenseUtil.load(licenseResult.result());

                                                // Gates config DB initialization so it runs only
                                                // after the compliance decision, whether or not
                                                // compliance is enabled.
                                                Promise<Object> compliancePromise = Promise.promise();

                                                if (LicenseUtil.COMPLIANCE_ENABLED.get()) {
                                                    // The compliance DB service is initialized before
                                                    // its provider engine starts.
                                                    initComplianceDBService();
                                                    startEngine(new ComplianceDBServiceProvider(), ComplianceDBServiceProvider.class.getSimpleName(), null).
                                                            onComplete(complianceResult -> {
                                                                if (complianceResult.failed()) {
                                                                    // On failure stop is called and compliancePromise is
                                                                    // left incomplete, so the later startup stages never
                                                                    // run.
                                                                    stop(complianceResult.cause());
                                                                } else {
                                                                    LOGGER.info("howdy, Motadata compliance service provider started successfully... :)");
                                                                    compliancePromise.complete();
                                                                }
                                                            });

                                              } else {
                                                    // Compliance disabled: the gate opens immediately
                                                    // and startup continues with no compliance provider.
                                                    compliancePromise.complete();
                                                }
                                                // futurePromise can only succeed, since
                                                // compliancePromise is never failed; a compliance
                                                // failure leaves it pending instead.
                                                compliancePromise.future().onComplete(futurePromise -> {
                                                    if (futurePromise.succeeded()) {
                                                        // Config DB initialization must finish before the
                                                        // config and cache stores are loaded from it.
                                                        ConfigDBInitializer.init().onComplete(futureResult -> {

                                                            if (futureResult.succeeded()) {

                                                                LOGGER.info("loading all config/cache store");

                                                                // Mirrors the initStores outcome so the pool startup
                                                                // below waits for every store to load.
                                                                Promise<Object> asyncPromise = Promise.promise();

                                                                initStores().onComplete(response -> {
                                                                            if (response.succeeded()) {
                                                                                LOGGER.info("all config/cache stores loaded successfully...");
                                                                                asyncPromise.complete();
                                                                            } else {
                                                                                asyncPromise.fail(response.cause());
                                                                            }
                                                                        });


                                                                asyncPromise.future().onComplete(asyncPromiseResponse -> {
                                                                    if (asyncPromiseResponse.succeeded()) {
                                                                        // Collects one future per forwarder so all of them
                                                                        // can be awaited together.
                                                                        List<Future<Object>> futures = new ArrayList<>();
                                                                        // Forwarders use consecutive ports from this base;
                                                                        // for example, a base of 5000 with 3 publishers
                                                                        // starts forwarders on 5000, 5001 and 5002, each
                                                                        // named with its port.
                                                                        int forwarderPort = CommonUtil.getEventPublisherPort();
                                                                        // All forwarders are started without waiting on each
                                                                        // other; a count of zero starts none and leaves the
                                                                        // list empty.
                                                                        for (int index = 0; index < MotadataConfigUtil.getEventPublishers(); index++) {
                                                                            Promise<Object> promise = Promise.promise();
                                                                            futures.add(promise.future());
                                                                            startEngine(new RemoteEventForwarder(forwarderPort + index), RemoteEventForwarder.class.getSimpleName() + " " + (forwarderPort + index), null).
onComplete(startResult -> {
                                                                                        if (startResult.succeeded()) {
                                                                                            promise.complete();
                                                                                        } else {
                                                                                            promise.fail(startResult.cause());
                                                                                        }
                                                                                    });
                                                                        }
                                                                        // Future.join waits until every forwarder has
                                                                        // finished, even after one fails, then fails if any
                                                                        // failed; an empty list succeeds at once, so
                                                                        // subscribers still start.
                                                                        Future.join(futures).onComplete(joinResult -> {
                                                                            if (joinResult.succeeded()) {
                                                                                // Subscribers follow the same pattern on consecutive
                                                                                // ports from their own base, starting only after
                                                                                // every forwarder is up.
                                                                                List<Future<Object>> asyncResults = new ArrayList<>();
                                                                                int subscriberPort = CommonUtil.getEventSubscriberPort();
                                                                                // The subscriber count comes from config; zero
                                                                                // subscribers gives an empty join that succeeds
                                                                                // immediately.
                                                                                for (int index = 0; index < MotadataConfigUtil.getEventSubscribers(); index++) {
                                                                                    Promise<Object> subscriberPromise = Promise.promise();
                                                                                    asyncResults.add(subscriberPromise.future());
                                                                                        startEngine(new RemoteEventSubscriber(subscriberPort + index), RemoteEventSubscriber.class.getSimpleName() + " " + (subscriberPort + index), null).
                                                                                                onComplete(subscriberResult -> {
                                                                                                    if (subscriberResult.succeeded()) {
                                                                                                        subscriberPromise.complete();
                                                                                                    } else {
                                                                                                        subscriberPromise.fail(subscriberResult.cause());
                                                                                                    }
                                                                                                });
                                                                                }

                                                                                // Runs only after every subscriber start attempt has
                                                                                // completed.
                                                                                Future.join(asyncResults).onComplete(asyncFutureResult -> {
                                                                                    if (asyncFutureResult.failed()) {
                                                                                        LOGGER.error(asyncFutureResult.cause());
                                                                                        // A failed subscriber ends the JVM with status 0
                                                                                        // after logging, without calling stop; the return
                                                                                        // keeps the engine chain from being scheduled if
                                                                                        // exit does not end execution here.
                                                                                        System.exit(0);
                                                                                        return;
                                                                                    }
                                                                                    // Starts the remaining engines strictly in order,
                                                                                    // each only after the previous one succeeded.
                                                                                    // Observer is registered under its canonical name,
                                                                                    // the others under simple names. The log router
                                                                                    // takes its parser count from config and routes on
                                                                                    // "event.source". The last four run through
                                                                                    // startWorkerEngine rather than startEngine.
                                                                                    startEngine(new Observer(), Observer.class.getCanonicalName(), null).compose((ignored) -> startEngine(new RemoteEventChangeNotificationHandler(), RemoteEventChangeNotificationHandler.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startEngine(new LocalEventChangeNotificationHandler(), LocalEventChangeNotificationHandler.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startEngine(new DiscoveryEngine(), DiscoveryEngine.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startEngine(new TopologyEngine(), TopologyEngine.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startEngine(new RediscoverEngine(), RediscoverEngine.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startEngine(new PluginEngine(), PluginEngine.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startEngine(new MetricPoller(), MetricPoller.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startEngine(new AutoScaler(), AutoScaler.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startEngine(new PluginEngineResponseProcessor(), PluginEngineResponseProcessor.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startEngine(new HealthUtil(), HealthUtil.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startEngine(new LocalEventRouter("log", "event.source", MotadataConfigUtil.getLogParsers(), LogParser.class.getCanonicalName(), true), LogParser.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startEngine(new RemoteSessionManager(), RemoteSessionManager.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startWorkerEngine(new UDPLogCollector(), UDPLogCollector.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startWorkerEngine(new JVMStatUtil(), JVMStatUtil.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startWorkerEngine(new DiagnosticUtil(), DiagnosticUtil.class.getSimpleName(), null)).
                                                                                            compose((ignored) -> startWorkerEngine(new TagUtil(), TagUtil.class.getSimpleName(), null)).
                                                                                            onComplete(result -> {
                                                                                                try {
                                                                                                    // Success here means every engine in the chain above
                                                                                                    // started.
                                                                                                    if (result.succeeded()) {
                                                                                                        // CipherUtil is registered only after every engine
                                                                                                        // is running.
                                                                                                        EventBusConstants.register(new CipherUtil());
                                                                                                        // register event bus ids for new JVM. when we attach to JVM.
                                                                                                        vertx().eventBus().send("remote", new JsonObject().put("event.type", "app").put("ha.sync.operation", HAConstants.HASyncOperation.ATTACHE.getName()).put("event.topic", "remote.event.processor "));

                                                                                                        // The log-level reset timer starts only once the
                                                                                                        // whole node is running.
                                                                                                        LogUtil.resetLogLevel(MotadataConfigUtil.getLogLevelResetTimerSeconds());

                                                                                                        // The installation mode in this message comes from
                                                                                                        // Bootstrap.
                                                                                                        LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", getInstallationMode()));

                                                                                                    } else {
                                                                                                        // The first engine that failed in the chain supplies
                                                                                                        // this cause; the engines after it were never
                                                                                                        // started.
                                                                                                        LOGGER.error(result.cause());
                                                                                                        stop(result.cause());
                                                                                                    }

                                                                                                } catch (Exception exception) {
                                                                                                    // Exceptions thrown while finishing startup are only
                                                                                                    // logged; stop is not called, so engines already
                                                                                                    // started keep running.
                                                                                                    LOGGER.error(exception);
                                                                                                }
                                                                                            });

                                                                                });
                                                                            } else {
                                                                                // A failed forwarder ends the JVM with status 0 and
                                                                                // no subscriber is started.
                                                                                LOGGER.error(joinResult.cause());
                                                                                System.exit(0);
                                                                            }
                                                                        });
                                                                    } else {
                                                                        // Store loading failed, so stop is called before any
                                                                        // event forwarder is started.
                                                                        stop(asyncPromiseResponse.cause());
                                                                    }
                                                                });
                                                            } else {
                                                                // Config DB initialization failed, so stop is called
                                                                // before the stores are loaded.
                                                                stop(futureResult.cause());
                                                            }
                                                        });
                                                    }
                                                });

                                            } catch (Exception exception) {
                                                // Catches synchronous exceptions from license
                                                // loading and from scheduling the compliance and
                                                // config stages; errors raised inside their later
                                                // callbacks do not reach this catch.
                                                stop(exception);
                                            }
                                        } else {
                                            // License verification failed, so stop is called and
                                            // no further engine is started.
                                            stop(licenseResult.cause());
                                        }
                                    });
                                });
                            } else {
                                // One of the first four engines failed; its cause goes to stop and
                                // the config DB is never queried.
                                stop(promiseResult.cause());
                            }
                        });
            } else {
                // The observer could not be reached within the timeout, so no engine starts and
                // the process exits with status 0.
                Bootstrap.stop("motadata observer server is not reachable...");
                System.exit(0);
            }
        } catch (Exception exception) {
            // Only catches exceptions thrown before the first asynchronous stage is scheduled;
            // failures inside later callbacks never reach this handler.
            LOGGER.error(exception);
        }
    }

}
