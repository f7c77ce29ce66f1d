/*
 * Brings up the primary server in stages: it checks that the observer publisher port answers, runs
 * static setup, then starts engines through chained Vert.x futures, where compose starts the next
 * engine only after the previous one succeeded and the first failure skips the rest and reaches
 * Bootstrap.stop. After the core services and the license and compliance database step, sync polls
 * until the config sync is done, then the event publishers and subscribers open and initConfig
 * loads the config database and stores, runs the patch step and deploys the HTTP API verticle.
 * initConfig then calls init, which runs startPrimary to start the shared engines, periodic cache
 * dumps and the license-gated feature groups. runCompatibilityCheck runs once, two minutes later,
 * on a worker thread and flags or stops registered artifacts whose version does not fit.
 */
package com.ixnemex;

import com.ixnemex.agent.AgentEventProcessor;
import com.ixnemex.agent.MetricAgentEventProcessor;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.aiops.AvailabilityCorrelationEngine;
import com.ixnemex.aiops.DependencyManager;
import com.ixnemex.aiops.DependencyQueryProcessor;
import com.ixnemex.api.APIServer;
import com.ixnemex.cache.CacheServiceProvider;
import com.ixnemex.compliance.ComplianceDBServiceProvider;
import com.ixnemex.compliance.ComplianceManager;
import com.ixnemex.compliance.ComplianceRuleEngine;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.config.ConfigManager;
import com.ixnemex.config.ConfigResponseProcessor;
import com.ixnemex.config.ConfigUpgradeManager;
import com.ixnemex.config.SSHClientManager;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.datastore.DatastoreManager;
import com.ixnemex.db.ConfigDBChangeEventProcessor;
import com.ixnemex.db.ConfigDBInitializer;
import com.ixnemex.db.ConfigDBServiceProvider;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventPublisher;
import com.ixnemex.eventbus.EventSubscriber;
import com.ixnemex.eventbus.EventTracker;
import com.ixnemex.eventbus.LocalEventChangeNotificationHandler;
import com.ixnemex.eventbus.LocalEventRouter;
import com.ixnemex.eventbus.RemoteEventForwarder;
import com.ixnemex.eventbus.RemoteEventRouter;
import com.ixnemex.eventbus.RemoteEventSubscriber;
import com.ixnemex.eventbus.UIActionEventHandler;
import com.ixnemex.flow.FlowListener;
import com.ixnemex.flow.FlowProcessor;
import com.ixnemex.flow.FlowStatCalculator;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.ha.Observer;
import com.ixnemex.integration.IntegrationEngine;
import com.ixnemex.integration.ServiceNowIntegration;
import com.ixnemex.integration.ServiceOpsIntegration;
import com.ixnemex.integration.TeamsIntegration;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.log.LogCollector;
import com.ixnemex.log.LogForwarder;
import com.ixnemex.log.LogParser;
import com.ixnemex.log.LogProcessor;
import com.ixnemex.log.LogStatCalculator;
import com.ixnemex.log.TCPLogListener;
import com.ixnemex.log.UDPLogCollector;
import com.ixnemex.log.UDPLogListener;
import com.ixnemex.manager.ManagerResponseProcessor;
import com.ixnemex.nms.AutoScaler;
import com.ixnemex.nms.DiscoveryEngine;
import com.ixnemex.nms.MetricEnricher;
import com.ixnemex.nms.MetricPoller;
import com.ixnemex.nms.MetricScheduler;
import com.ixnemex.nms.ObjectManager;
import com.ixnemex.nms.ObjectStatusCalculator;
import com.ixnemex.nms.ObjectStatusChangeEventProcessor;
import com.ixnemex.nms.RediscoverEngine;
import com.ixnemex.nms.ResponseProcessor;
import com.ixnemex.nms.SNMPTrapProcessor;
import com.ixnemex.nms.TopologyEngine;
import com.ixnemex.notification.NotificationEngine;
import com.ixnemex.plugin.PluginEngine;
import com.ixnemex.plugin.PluginEngineResponseProcessor;
import com.ixnemex.policy.AIOpsMetricPolicyInspector;
import com.ixnemex.policy.AIOpsMetricPolicyManager;
import com.ixnemex.policy.EventPolicyInspector;
import com.ixnemex.policy.EventPolicyQualifier;
import com.ixnemex.policy.MetricPolicyInspector;
import com.ixnemex.policy.MetricPolicyTriggerDurationCalculator;
import com.ixnemex.policy.SeverityChangeEventProcessor;
import com.ixnemex.report.ReportManager;
import com.ixnemex.report.ReportResponseProcessor;
import com.ixnemex.report.ReportingEngine;
import com.ixnemex.runbook.RunbookEngine;
import com.ixnemex.store.AgentCacheStore;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ArtifactConfigStore;
import com.ixnemex.store.EventOrdinalCacheStore;
import com.ixnemex.store.EventPolicyCacheStore;
import com.ixnemex.store.LogPatternCacheStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.RemoteEventProcessorCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.TrapCacheStore;
import com.ixnemex.streaming.StreamingEngine;
import com.ixnemex.util.AuditUtil;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DNSUtil;
import com.ixnemex.util.DiagnosticUtil;
import com.ixnemex.util.EmailUtil;
import com.ixnemex.util.GeoDBUtil;
import com.ixnemex.util.HealthUtil;
import com.ixnemex.util.JVMStatUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.OAuthUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.ProcessUtil;
import com.ixnemex.util.ProxyServiceUtil;
import com.ixnemex.util.SingleSignOnUtil;
import com.ixnemex.util.TagUtil;
import com.ixnemex.util.UserNotificationUtil;
import com.ixnemex.util.WebClientUtil;
import com.ixnemex.visualization.VisualizationAvailabilityManager;
import com.ixnemex.visualization.VisualizationCacheEngine;
import com.ixnemex.visualization.VisualizationComplianceManager;
import com.ixnemex.visualization.VisualizationEventHistoryManager;
import com.ixnemex.visualization.VisualizationEventHistoryResponseProcessor;
import com.ixnemex.visualization.VisualizationEventManager;
import com.ixnemex.visualization.VisualizationEventResponseProcessor;
import com.ixnemex.visualization.VisualizationManager;
import com.ixnemex.visualization.VisualizationMetricManager;
import com.ixnemex.visualization.VisualizationMetricResponseProcessor;
import com.ixnemex.visualization.VisualizationQueryHelper;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BootstrapPrimary {

    /**
     * Shared logger for every step below, tagged with the system category and a fixed label.
     */
    private static final Logger LOGGER = new Logger(BootstrapPrimary.class, "system", "Bootstrap Primary");
    /**
     * Set to true by the monitoring, config management and compliance branches of startPrimary
     * once their engines are up; nothing in this class sets it back to false.
     */
    private static final AtomicBoolean INIT_DONE = new AtomicBoolean(false);

    /**
     * Entry point for the primary role. Exceptions thrown while the chains are being built are
     * caught and only logged, while failures of the asynchronous start steps go to Bootstrap.stop
     * instead. In the test environment the observer reachability check is skipped, so startup goes
     * on without an observer.
     */
    public void start() {
        try {
            // Startup is aborted only when both parts hold: the environment is not test and the
            // connection check to the observer publisher host and port fails within the port
            // timeout. Because of the && short circuit, the port is never probed in the test
            // environment.
            if (!MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test") && !PortUtil.isConnected(MotadataConfigUtil.getRemoteEventObserverPublisher(), MotadataConfigUtil.getMotadataObserverEventPublisherPort(), GlobalConstants.PORT_TIMEOUT_SECONDS)) {

                // Shutdown is requested first, before the reason is logged and before the process
                // exits.
                Bootstrap.stop("motadata observer server is not reachable...");

                LOGGER.info(String.format("motadata observer server is not reachable... %s:%s ", MotadataConfigUtil.getRemoteEventObserverPublisher(), MotadataConfigUtil.getMotadataObserverEventPublisherPort()));

                // Terminates the JVM right away, so nothing after this branch runs.
                System.exit(0);
            } else {
                // These static setup calls run synchronously and in this order, before any engine
                // in the chain below is constructed.
                DatastoreConstants.loadConfigs();

                Bootstrap.logSystemConfig();

                PortUtil.init();

                WebClientUtil.init();

                ProcessUtil.setProcessors();

                EventBusConstants.setManagerRegistrationId();

                // Core chain, in order: config database service, cache service, SSH client
                // manager, the forwarder to the observer subscriber port, the subscriber on the
                // observer publisher port, audit, datastore manager and observer. Each compose
                // lambda ignores the previous value and runs only when the prior start succeeded;
                // a failure anywhere skips the remaining starts and reaches onComplete as a failed
                // result.
                Bootstrap.startEngine(new ConfigDBServiceProvider(), ConfigDBServiceProvider.class.getSimpleName(), null).compose(previous -> Bootstrap.startEngine(new CacheServiceProvider(), CacheServiceProvider.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new SSHClientManager(), SSHClientManager.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new RemoteEventForwarder(MotadataConfigUtil.getMotadataObserverEventSubscriberPort(), MotadataConfigUtil.getRemoteEventObserverSubscriber()), RemoteEventForwarder.class.getSimpleName() + " " + MotadataConfigUtil.getMotadataObserverEventSubscriberPort(), null)).compose(previous -> Bootstrap.startEngine(new RemoteEventSubscriber(MotadataConfigUtil.getMotadataObserverEventPublisherPort(), MotadataConfigUtil.getRemoteEventObserverPublisher()), RemoteEventSubscriber.class.getSimpleName() + " " + MotadataConfigUtil.getMotadataObserverEventPublisherPort(), null)).compose(previous -> Bootstrap.startEngine(new AuditUtil(), AuditUtil.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new DatastoreManager(), DatastoreManager.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new Observer(), Observer.class.getSimpleName(), null)).onComplete(result -> {
                    if (result.succeeded()) {
                        // Runs after the core chain, so the config database service started there
                        // is available for the system record lookup.
                        initComplianceDBService().onComplete(responseHandler -> {
                            if (responseHandler.succeeded()) {
                                // The future from sync is only ever completed, never failed, so
                                // its result is not checked; this callback fires once the config
                                // sync has finished, or on the first tick in test.
                                sync().onComplete(futureResult -> {

                                    // Collects one future per numbered publisher so that all of
                                    // them can be awaited together.
                                    final ArrayList<Future<Object>> asyncFutures = new ArrayList<>();

                                    final int publisherPort = CommonUtil.getEventPublisherPort();

                                    // Starts the configured number of publishers on consecutive
                                    // ports from the base port, all at once rather than chained.
                                    // With a base of 9000 and three publishers the ports are 9000,
                                    // 9001 and 9002, each labelled with its own port; with a count
                                    // of zero the list stays empty and the join below succeeds at
                                    // once.
                                    for (int index = 0; index < MotadataConfigUtil.getEventPublishers(); index++) {
                                        // A fresh promise per iteration mirrors that start's
                                        // outcome, which gives the list a uniform Future<Object>
                                        // type.
                                        final Promise<Object> promise = Promise.promise();
                                        asyncFutures.add(promise.future());

                                        // Every numbered publisher gets the string "publication"
                                        // as its last argument, while the fixed-port publishers
                                        // below get more specific strings such as
                                        // "publication.datastore.write".
                                        Bootstrap.startEngine(new EventPublisher(publisherPort + index, "Event Publisher " + (publisherPort + index)), EventPublisher.class.getSimpleName() + " " + (publisherPort + index), null, "publication").onComplete(asyncResult -> {
                                            if (asyncResult.succeeded()) {
                                                promise.complete();
                                            } else {
                                                promise.fail(asyncResult.cause());
                                            }
                                        });
                                    }


                                    // Future.join waits for every numbered publisher to settle and
                                    // fails if any of them failed, so no fixed-port endpoint
                                    // starts unless all of them are up. The chain then starts, in
                                    // order, the manager publisher and manager subscriber, the
                                    // general, metric, event and availability datastore writer
                                    // publishers, the datastore reader publisher and the datastore
                                    // event subscriber; subscribers go through startWorkerEngine,
                                    // publishers through startEngine.
                                    Future.join(asyncFutures).compose(previous -> Bootstrap.startEngine(new EventPublisher(MotadataConfigUtil.getMotadataManagerEventPublisherPort(), "Motadata Manager Publisher"), EventPublisher.class.getSimpleName() + " " + MotadataConfigUtil.getMotadataManagerEventPublisherPort(), null, "publication.motadata.manager")).compose(previous -> Bootstrap.startWorkerEngine(new EventSubscriber(MotadataConfigUtil.getMotadataManagerEventSubscriberPort(), "Motadata Manager Subscriber"), EventSubscriber.class.getSimpleName() + " " + MotadataConfigUtil.getMotadataManagerEventSubscriberPort(), null)).compose(previous -> Bootstrap.startEngine(new EventPublisher(MotadataConfigUtil.getDatastoreWriterPort(), "Datastore Writer Event Publisher"), EventPublisher.class.getSimpleName() + " " + MotadataConfigUtil.getDatastoreWriterPort(), null, "publication.datastore.write")).compose(previous -> Bootstrap.startEngine(new EventPublisher(MotadataConfigUtil.getMetricDatastoreWriterPort(), "Metric Datastore Writer Event Publisher"), EventPublisher.class.getSimpleName() + " " + MotadataConfigUtil.getMetricDatastoreWriterPort(), null, "publication.datastore.write." + DatastoreConstants.DatastoreCategory.METRIC.getName())).compose(previous -> Bootstrap.startEngine(new EventPublisher(MotadataConfigUtil.getEventDatastoreWriterPort(), "Event Datastore Writer Event Publisher"), EventPublisher.class.getSimpleName() + " " + MotadataConfigUtil.getEventDatastoreWriterPort(), null, "publication.datastore.write." + DatastoreConstants.DatastoreCategory.EVENT.getName())).compose(previous -> Bootstrap.startEngine(new EventPublisher(MotadataConfigUtil.getAvailabilityDatastoreWriterPort(), "Availability Datastore Writer Event Publisher"), EventPublisher.class.getSimpleName() + " " + MotadataConfigUtil.getAvailabilityDatastoreWriterPort(), null, "publication.datastore.write." + DatastoreConstants.DatastoreCategory.AVAILABILITY.getName())).compose(previous -> Bootstrap.startEngine(new EventPublisher(MotadataConfigUtil.getDatastoreReaderPort(), "Datastore Reader Event Publisher"), EventPublisher.class.getSimpleName() + " " + MotadataConfigUtil.getDatastoreReaderPort(), null, "publication.datastore.read")).compose(previous -> Bootstrap.startWorkerEngine(new EventSubscriber(MotadataConfigUtil.getDatastoreEventSubscriberPort(), "Data Store Event Subscriber"), EventSubscriber.class.getSimpleName() + " " + MotadataConfigUtil.getDatastoreEventSubscriberPort(), null)).onComplete(asyncResult -> {

                                        if (asyncResult.succeeded()) {

                                            final ArrayList<Future<Object>> responses = new ArrayList<>();

                                            final int subscriberPort = CommonUtil.getEventSubscriberPort();

                                            // Numbered subscribers follow the same pattern as the
                                            // publishers: consecutive ports from the subscriber
                                            // base, all started together, each mirrored into its
                                            // own promise.
                                            for (int index = 0; index < MotadataConfigUtil.getEventSubscribers(); index++) {
                                                final Promise<Object> promise = Promise.promise();
                                                responses.add(promise.future());

                                                Bootstrap.startWorkerEngine(new EventSubscriber(subscriberPort + index, "Event Subscriber " + (subscriberPort + index)), EventSubscriber.class.getSimpleName() + " " + (subscriberPort + index), null).onComplete(asyncResponse -> {
                                                    if (asyncResponse.succeeded()) {
                                                        promise.complete();
                                                    } else {
                                                        promise.fail(asyncResponse.cause());
                                                    }
                                                });

                                            }

                                            // Config loading begins only when every numbered
                                            // subscriber has started; passing true makes
                                            // initConfig go on to init once the HTTP server is up.
                                            Future.join(responses).onComplete(response -> {
                                                if (response.succeeded()) {
                                                    initConfig(true);
                                                } else {
                                                    Bootstrap.stop(response.cause());
                                                }
                                            });
                                        } else {
                                            Bootstrap.stop(asyncResult.cause());
                                        }
                                    });
                                });
                            } else {
                                LOGGER.error(responseHandler.cause());

                                Bootstrap.stop(responseHandler.cause());
                            }
                        });
                    } else {
                        Bootstrap.stop(result.cause());
                    }
                });
            }
        } catch (Exception exception) {
            // Only exceptions thrown while the chains are being built land here; they are logged
            // and not passed to Bootstrap.stop.
            LOGGER.error(exception);
        }
    }

    /**
     * Runs the config phase as a fixed sequence: config database initialisation, loading every
     * config and cache store, the patch step fed with the initialiser's result, then deployment of
     * the HTTP API verticle. Each step starts only inside the success branch of the step before
     * it, and any failure calls Bootstrap.stop. When init is true, init runs once the API verticle
     * is deployed.
     */
    private void initConfig(boolean init) {
        // Tracks the outcome of the whole phase; it is completed or failed along each path, but
        // the method itself returns nothing.
        final Promise<Void> promise = Promise.promise();

        LOGGER.info("initializing config db");

        ConfigDBInitializer.init().onComplete(result -> {
            if (result.succeeded()) {
                LOGGER.info("loading all config/cache store");

                Bootstrap.initStores().onComplete(asyncResult -> {
                    if (asyncResult.succeeded()) {

                        LOGGER.info("all config/cache stores loaded successfully...");

                        // The value produced by ConfigDBInitializer.init is handed to the patch
                        // step, which runs only after all stores have loaded.
                        Bootstrap.patch(result.result()).onComplete(response -> {
                            if (response.succeeded()) {
                                Promise<Void> asyncFuture = Promise.promise();

                                // Deploys the API server by class name with as many instances as
                                // the configured HTTP server count; on success the callback
                                // receives the deployment id.
                                Bootstrap.vertx().deployVerticle(APIServer.class.getCanonicalName(), new DeploymentOptions().setInstances(MotadataConfigUtil.getHTTPServerInstances()), future -> {
                                    if (future.succeeded()) {
                                        // The deployment id is kept under the simple class name in
                                        // the shared map of deployed verticles.
                                        Bootstrap.getDeployedVerticles().put(APIServer.class.getSimpleName(), future.result());

                                        LOGGER.info("HTTP server started successfully...");

                                        // The remote event processor registration id is set once
                                        // the HTTP server is up; startPrimary sets it again before
                                        // its timers start.
                                        EventBusConstants.setRemoteEventProcessorRegistrationId();

                                        asyncFuture.complete();

                                    } else {
                                        asyncFuture.fail(future.cause());
                                    }
                                });

                                asyncFuture.future().onComplete(futureResult -> {
                                    if (futureResult.succeeded()) {
                                        // The phase promise is completed before init is called, so
                                        // init runs only after the API deployment has been
                                        // recorded.
                                        promise.complete();

                                        if (init) {
                                            init();
                                        }
                                    } else {
                                        promise.fail(futureResult.cause());

                                        Bootstrap.stop(futureResult.cause());
                                    }
                                });


                            } else {
                                Bootstrap.stop(response.cause());

                                promise.fail(response.cause());
                            }
                        });
                    } else {
                        Bootstrap.stop(asyncResult.cause());

                        promise.fail(asyncResult.cause());
                    }
                });
            } else {
                promise.fail(result.cause());

                Bootstrap.stop(result.cause());
            }
        });

        promise.future();
    }

    /**
     * Decides whether this is a first run, verifies and loads the license, and starts the
     * compliance database provider only when the license enables compliance. The returned future
     * succeeds once that provider is up, or straight away when compliance is off; a failed
     * provider start fails it and stops the server.
     */
    private Future<Void> initComplianceDBService() {

        final Promise<Void> promise = Promise.promise();
        final Promise<Boolean> asyncPromise = Promise.promise();

        // The system record is read from the config database service started in the core chain.
        Bootstrap.configDBService().getOne("system", result -> {
            // A record that carries installation.date yields false; a failed read or a record
            // without that key yields true, and that boolean is what LicenseUtil.init receives.
            if (result.succeeded() && result.result().containsKey("installation.date")) {
                asyncPromise.complete(false);
            } else {
                asyncPromise.complete(true);
            }
        });

        // response.result() is always a Boolean here, because asyncPromise is only ever completed
        // and never failed.
        asyncPromise.future().onComplete(response -> {
            LOGGER.info("verifying license...");
            LicenseUtil.init(response.result()).onComplete(asyncResult -> {
                if (asyncResult.succeeded()) {
                    LOGGER.info("license verified successfully...");

                    // The verified result is loaded before the compliance flag is read below.
                    LicenseUtil.load(asyncResult.result());

                    if (LicenseUtil.COMPLIANCE_ENABLED.get()) {
                        // This is Bootstrap's own initComplianceDBService, a different method from
                        // this one, and it is called before the provider engine is started.
                        Bootstrap.initComplianceDBService();

                        Bootstrap.startEngine(new ComplianceDBServiceProvider(), ComplianceDBServiceProvider.class.getSimpleName(), null).onComplete(result -> {
                            if (result.failed()) {
                                promise.fail(result.cause());

                                Bootstrap.stop(result.cause());
                            } else {
                                LOGGER.info("howdy, Motadata compliance service provider started successfully... :)");

                                promise.complete();
                            }
                        });
                    } else {
                        promise.complete();
                    }
                } else {
                    // On a failed license check only Bootstrap.stop is called.
                    Bootstrap.stop(asyncResult.cause());
                }
            });
        });

        return promise.future();
    }

    /**
     * Wraps startPrimary so that any exception escaping it becomes a shutdown request instead of
     * being thrown back into the config phase callback.
     */
    private void init() {
        try {
            startPrimary();
        } catch (Exception exception) {
            Bootstrap.stop(exception);
        }
    }

    /**
     * Starts the engines shared by every license, then the timers, then the license-gated groups.
     * The base chain is strict: each engine waits on the one before it and any failure stops the
     * server. Once it finishes, the gated groups run concurrently with each other, and those whose
     * promises go into futures are awaited together before the log level reset and job scheduler
     * start.
     */
    private void startPrimary() {
        try {
            // Base chain, in order: plugin responses, notification, event tracking, the router on
            // "router" keyed by object.target, manager responses, the proxy, email, OAuth, DNS and
            // user notification utilities, dependency queries, health, three visualization
            // response processors, the visualization cache, six visualization routers keyed by id,
            // streaming, UI actions, the config database, severity, status and local change
            // processors, then the report routers. The report response processor starts inside the
            // ReportManager step, so the outer chain waits for it too; the inner onComplete only
            // logs or stops.
            Bootstrap.startEngine(new PluginEngineResponseProcessor(), PluginEngineResponseProcessor.class.getSimpleName(), null).compose(previous -> Bootstrap.startEngine(new NotificationEngine(), NotificationEngine.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new EventTracker(), EventTracker.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("router", "object.target", MotadataConfigUtil.getRouterInstances(), RemoteEventRouter.class.getCanonicalName(), false), RemoteEventRouter.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new ManagerResponseProcessor(), ManagerResponseProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new ProxyServiceUtil(), ProxyServiceUtil.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new EmailUtil(), EmailUtil.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new OAuthUtil(), OAuthUtil.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new DNSUtil(), DNSUtil.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new UserNotificationUtil(), UserNotificationUtil.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new DependencyQueryProcessor(), DependencyQueryProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new HealthUtil(), HealthUtil.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new VisualizationMetricResponseProcessor(), VisualizationMetricResponseProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new VisualizationEventResponseProcessor(), VisualizationEventResponseProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new VisualizationEventHistoryResponseProcessor(), VisualizationEventHistoryResponseProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new VisualizationCacheEngine(), VisualizationCacheEngine.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("visualization.render", "id", MotadataConfigUtil.getVisualizationManagerInstances(), VisualizationManager.class.getCanonicalName(), true), VisualizationManager.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("visualization.metric.render", "id", MotadataConfigUtil.getVisualizationManagerInstances(), VisualizationMetricManager.class.getCanonicalName(), true), VisualizationMetricManager.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("visualization.availability.render", "id", MotadataConfigUtil.getVisualizationManagerInstances(), VisualizationAvailabilityManager.class.getCanonicalName(), true), VisualizationAvailabilityManager.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("visualization.event.render", "id", MotadataConfigUtil.getVisualizationManagerInstances(), VisualizationEventManager.class.getCanonicalName(), true), VisualizationEventManager.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("visualization.event.history.render", "id", MotadataConfigUtil.getVisualizationManagerInstances(), VisualizationEventHistoryManager.class.getCanonicalName(), true), VisualizationEventHistoryManager.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("visualization.compliance.render", "id", MotadataConfigUtil.getVisualizationManagerInstances(), VisualizationComplianceManager.class.getCanonicalName(), true), VisualizationComplianceManager.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new StreamingEngine(), StreamingEngine.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new UIActionEventHandler(), UIActionEventHandler.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new ConfigDBChangeEventProcessor(), ConfigDBChangeEventProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new SeverityChangeEventProcessor(), SeverityChangeEventProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new ObjectStatusChangeEventProcessor(), ObjectStatusChangeEventProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventChangeNotificationHandler(), LocalEventChangeNotificationHandler.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("report", "id", MotadataConfigUtil.getReportEngineInstances(), ReportingEngine.class.getCanonicalName(), false), ReportingEngine.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("report.render", "report.id", MotadataConfigUtil.getReportManagerInstances(), ReportManager.class.getCanonicalName(), false), ReportManager.class.getSimpleName(), null).compose(result -> Bootstrap.startEngine(new LocalEventRouter("report.response.processor", "id", MotadataConfigUtil.getReportManagerInstances(), ReportResponseProcessor.class.getCanonicalName(), false), ReportResponseProcessor.class.getSimpleName(), null)).onComplete(result -> {
                        if (result.succeeded()) {
                            LOGGER.info("howdy, Report Engine started successfully... :)");
                        } else {
                            Bootstrap.stop(result.cause());
                        }
                    })).onComplete(asyncResponse -> {
                        if (asyncResponse.succeeded()) {
                            try {
                                // Holds the promises that gate the final step; only the
                                // monitoring, config management, compliance and event policy
                                // groups add to it, while the log and flow groups do not.
                                final ArrayList<Future<Object>> futures = new ArrayList<>();

                                // The registration id is set again, then CipherUtil is registered
                                // and the GeoDB and single sign-on helpers are initialised, all
                                // before any timer below is armed.
                                EventBusConstants.setRemoteEventProcessorRegistrationId();

                                EventBusConstants.register(new CipherUtil());

                                GeoDBUtil.init(Bootstrap.vertx());

                                SingleSignOnUtil.init();

                                // Cross-domain dependencies are flushed on this timer from now on;
                                // local-domain flushing is armed only after the monitoring engines
                                // start. Seconds are multiplied by 1000L so the product is a long,
                                // for example 300 seconds gives 300000 ms, and a large setting
                                // cannot overflow int.
                                Bootstrap.vertx().setPeriodic(MotadataConfigUtil.getDependencyFlushTimerSeconds() * 1000L, timer -> Bootstrap.writeDependencies(AIOpsConstants.DependencyType.CROSS_DOMAIN));

                                // Five cache stores are dumped, each on its own period, to files
                                // under config in the current directory; four of these files, all
                                // but status-flaps, are read back by the change notification
                                // consumer below and sent to the observer.
                                Bootstrap.vertx().setPeriodic(MotadataConfigUtil.getLogPatternFlushTimerSeconds() * 1000L, timer -> LogPatternCacheStore.getStore().dump(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "log-patterns"));

                                Bootstrap.vertx().setPeriodic(MotadataConfigUtil.getEventOrdinalFlushTimerSeconds() * 1000L, timer -> EventOrdinalCacheStore.getStore().dump(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "event-ordinals"));

                                Bootstrap.vertx().setPeriodic(MotadataConfigUtil.getTrapAckCacheFlushTimerSeconds() * 1000L, timer -> TrapCacheStore.getStore().dump(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "trap-acks"));

                                Bootstrap.vertx().setPeriodic(MotadataConfigUtil.getEventPolicyCacheFlushTimerSeconds() * 1000L, timer -> EventPolicyCacheStore.getStore().dump(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "event-policy-trigger-ticks"));

                                Bootstrap.vertx().setPeriodic(MotadataConfigUtil.getStatusFlapCacheFlushTimerSeconds() * 1000L, timer -> ObjectStatusCacheStore.getStore().dump(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "status-flaps"));

                                // A one-shot timer: TimeUnit turns 2 minutes into 120000 ms, after
                                // which runCompatibilityCheck runs once.
                                Bootstrap.vertx().setTimer(TimeUnit.MINUTES.toMillis(2), timer -> runCompatibilityCheck());

                                // Called with the ATTACHE operation name before any license-gated
                                // group starts.
                                HAConstants.switchOverIP(HAConstants.HASyncOperation.ATTACHE.getName());

                                // Monitoring group. Its promise is added to futures before the
                                // chain starts, so the final join also waits for it.
                                if (LicenseUtil.MONITORING_ENABLED.get()) {
                                    final Promise<Object> promise = Promise.promise();
                                    futures.add(promise.future());

                                    // Order: agent events, SNMP traps, object management, status
                                    // calculation, the metric enricher router keyed by object.id,
                                    // responses, metric agent events, discovery, topology,
                                    // rediscovery, plugins, polling, autoscaling, visualization
                                    // queries, metric scheduling, the metric policy router,
                                    // trigger duration calculation, the availability correlation
                                    // router keyed by metric.object, then the JVM stat, diagnostic
                                    // and tag utilities as worker engines.
                                    Bootstrap.startEngine(new AgentEventProcessor(), AgentEventProcessor.class.getSimpleName(), null).compose(previous -> Bootstrap.startEngine(new SNMPTrapProcessor(), SNMPTrapProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new ObjectManager(), ObjectManager.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new ObjectStatusCalculator(), ObjectStatusCalculator.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("metric.enricher", "object.id", MotadataConfigUtil.getMetricEnricherInstances(), MetricEnricher.class.getCanonicalName(), true), MetricEnricher.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new ResponseProcessor(), ResponseProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new MetricAgentEventProcessor(), MetricAgentEventProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new DiscoveryEngine(), DiscoveryEngine.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new TopologyEngine(), TopologyEngine.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new RediscoverEngine(), RediscoverEngine.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new PluginEngine(), PluginEngine.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new MetricPoller(), MetricPoller.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new AutoScaler(), AutoScaler.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new VisualizationQueryHelper(), VisualizationQueryHelper.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new MetricScheduler(), MetricScheduler.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("metric.policy", "object.id", MotadataConfigUtil.getMetricPolicyWorkers(), MetricPolicyInspector.class.getCanonicalName(), true), MetricPolicyInspector.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new MetricPolicyTriggerDurationCalculator(), MetricPolicyTriggerDurationCalculator.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("availability.correlation", "metric.object", MotadataConfigUtil.getAvailabilityCorrelationEngineInstances(), AvailabilityCorrelationEngine.class.getCanonicalName(), true), "availability.correlation", null)).compose(previous -> Bootstrap.startWorkerEngine(new JVMStatUtil(), JVMStatUtil.class.getSimpleName(), null)).compose(previous -> Bootstrap.startWorkerEngine(new DiagnosticUtil(), DiagnosticUtil.class.getSimpleName(), null)).compose(previous -> Bootstrap.startWorkerEngine(new TagUtil(), TagUtil.class.getSimpleName(), null)).onComplete(result -> {
                                        if (result.failed()) {
                                            Bootstrap.stop(result.cause());
                                        } else {
                                            // Only the HYBRID_LITE, HYBRID and OBSERVABILITY
                                            // editions start the dependency and integration
                                            // engines; any other edition completes the monitoring
                                            // promise straight away.
                                            if (LicenseUtil.LICENSE_EDITION.get() == LicenseUtil.LicenseEdition.HYBRID_LITE || LicenseUtil.LICENSE_EDITION.get() == LicenseUtil.LicenseEdition.HYBRID || LicenseUtil.LICENSE_EDITION.get() == LicenseUtil.LicenseEdition.OBSERVABILITY) {

                                                if (LicenseUtil.LICENSE_EDITION.get() == LicenseUtil.LicenseEdition.OBSERVABILITY) {
                                                    // OBSERVABILITY alone adds the AIOps policy manager,
                                                    // fixed at one instance, and the AIOps policy
                                                    // inspector router; this chain is not composed with
                                                    // the dependency chain below, so both run at the
                                                    // same time.
                                                    Bootstrap.startEngine(new LocalEventRouter("aiops.metric.policy.manager", "object.id", 1, AIOpsMetricPolicyManager.class.getCanonicalName(), false), AIOpsMetricPolicyManager.class.getSimpleName(), null).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("aiops.metric.policy", "object.id", MotadataConfigUtil.getAIOpsMetricPolicyWorkers(), AIOpsMetricPolicyInspector.class.getCanonicalName(), true), AIOpsMetricPolicyInspector.class.getSimpleName(), null).onComplete(asyncResult -> {
                                                        if (asyncResult.failed()) {
                                                            Bootstrap.stop(asyncResult.cause());
                                                        } else {
                                                            promise.complete();
                                                        }
                                                    }));
                                                }

                                                // Starts the local-domain dependency router, another
                                                // TopologyEngine start, the cross-domain dependency
                                                // router, both routers keyed by dependency.source,
                                                // then the runbook engine, the integration engine
                                                // and three integration connectors; success
                                                // completes the monitoring promise.
                                                Bootstrap.startEngine(new LocalEventRouter("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), "dependency.source", MotadataConfigUtil.getDependencyLocalDomainInstances(), DependencyManager.class.getCanonicalName(), false), ("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()), null).compose(previous -> Bootstrap.startEngine(new TopologyEngine(), TopologyEngine.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("dependency." + AIOpsConstants.DependencyType.CROSS_DOMAIN.getName(), "dependency.source", MotadataConfigUtil.getDependencyCrossDomainInstances(), DependencyManager.class.getCanonicalName(), false), ("dependency." + AIOpsConstants.DependencyType.CROSS_DOMAIN.getName()), null)).compose(previous -> Bootstrap.startEngine(new RunbookEngine(), RunbookEngine.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new IntegrationEngine(), IntegrationEngine.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new ServiceOpsIntegration(), ServiceOpsIntegration.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new ServiceNowIntegration(), ServiceNowIntegration.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new TeamsIntegration(), TeamsIntegration.class.getSimpleName(), null)).onComplete(asyncResult -> {
                                                    if (asyncResult.failed()) {
                                                        Bootstrap.stop(asyncResult.cause());
                                                    } else {
                                                        promise.complete();
                                                    }
                                                });
                                            } else {
                                                promise.complete();
                                            }

                                            // This log line and the flag and timers below run as
                                            // soon as the monitoring chain succeeds, without
                                            // waiting for the edition-specific chains started
                                            // above.
                                            LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", GlobalConstants.BootstrapType.APP.name()));

                                            INIT_DONE.set(true);

                                            // Local-domain dependency flushing reuses the
                                            // dependency flush period and correlated resources get
                                            // their own period; both timers exist only when
                                            // monitoring is licensed and its chain succeeded.
                                            Bootstrap.vertx().setPeriodic(MotadataConfigUtil.getDependencyFlushTimerSeconds() * 1000L, timer -> Bootstrap.writeDependencies(AIOpsConstants.DependencyType.LOCAL_DOMAIN));
                                            Bootstrap.vertx().setPeriodic(MotadataConfigUtil.getCorrelatedResourceFlushTimerSeconds() * 1000L, timer -> Bootstrap.writeCorrelatedResources());
                                        }
                                    });

                                }

                                // Config management group: the config manager, then the response
                                // processor and upgrade manager routers, both keyed by
                                // config.object.
                                if (LicenseUtil.CONFIG_MANAGEMENT_ENABLED.get()) {
                                    final Promise<Object> promise = Promise.promise();
                                    futures.add(promise.future());

                                    Bootstrap.startEngine(new ConfigManager(), ConfigManager.class.getSimpleName(), null).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("config.response.processor", "config.object", MotadataConfigUtil.getConfigManagementResponseProcessorWorkers(), ConfigResponseProcessor.class.getCanonicalName(), true), ConfigResponseProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("config.upgrade.manager", "config.object", MotadataConfigUtil.getConfigUpgradeMaxWorkers(), ConfigUpgradeManager.class.getCanonicalName(), true), ConfigUpgradeManager.class.getSimpleName(), null)).onComplete(result -> {
                                        if (result.failed()) {
                                            Bootstrap.stop(result.cause());

                                        } else {

                                            LOGGER.info(String.format("howdy, Motadata config engine %s started successfully... :)", GlobalConstants.BootstrapType.APP.name()));

                                            promise.complete();

                                            INIT_DONE.set(true);

                                            // The file transfer service is launched only after the
                                            // config engines are up; the future returned by
                                            // startService is not waited on here.
                                            startService(ConfigConstants.FILE_TRANSFER_SERVICE_COMMAND_ARGS, "file-transfer-service");
                                        }
                                    });
                                }

                                // Compliance group: the compliance manager, then the rule engine
                                // router keyed by id with the configured worker count.
                                if (LicenseUtil.COMPLIANCE_ENABLED.get()) {
                                    final Promise<Object> promise = Promise.promise();
                                    futures.add(promise.future());

                                    Bootstrap.startEngine(new ComplianceManager(), ComplianceManager.class.getSimpleName(), null).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("rule.engine", "id", MotadataConfigUtil.getComplianceRuleEngineWorkers(), ComplianceRuleEngine.class.getCanonicalName(), false), ComplianceRuleEngine.class.getSimpleName(), null)).onComplete(result -> {
                                        if (result.failed()) {
                                            Bootstrap.stop(result.cause());
                                        } else {

                                            LOGGER.info(String.format("howdy, Motadata compliance engine %s started successfully... :)", GlobalConstants.BootstrapType.APP.name()));

                                            promise.complete();

                                            INIT_DONE.set(true);
                                        }
                                    });
                                }

                                // Log group, not added to futures. Both branches start the same
                                // chain, except that when the log processor is enabled it is
                                // preceded by a single-instance LogProcessor router on
                                // log.process.
                                if (LicenseUtil.LOG_ENABLED.get()) {
                                    if (MotadataConfigUtil.logProcessorEnabled()) {

                                        // Order: processor router, parser router keyed by
                                        // event.source, stat router keyed by event.stat.key,
                                        // TCPLogListener, UDPLogListener and UDPLogCollector as
                                        // worker engines, the collector, then the forwarder
                                        // router; the parser, stat and forwarder routers all take
                                        // the parser count.
                                        Bootstrap.startEngine(new LocalEventRouter("log.process", "event.source", 1, LogProcessor.class.getCanonicalName(), true, true, EventBusConstants.EventRouter.ROUND_ROBIN), LogProcessor.class.getSimpleName(), null).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("log", "event.source", MotadataConfigUtil.getLogParsers(), LogParser.class.getCanonicalName(), true, true, EventBusConstants.EventRouter.ROUND_ROBIN), LogParser.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("log.stat", "event.stat.key", MotadataConfigUtil.getLogParsers(), LogStatCalculator.class.getCanonicalName(), true, false), LogStatCalculator.class.getSimpleName(), null)).compose(previous -> Bootstrap.startWorkerEngine(new TCPLogListener(), TCPLogListener.class.getSimpleName(), null)).compose(previous -> Bootstrap.startWorkerEngine(new UDPLogListener(), UDPLogListener.class.getSimpleName(), null)).compose(previous -> Bootstrap.startWorkerEngine(new UDPLogCollector(), UDPLogCollector.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LogCollector(), LogCollector.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("log.forwarder", "event.source", MotadataConfigUtil.getLogParsers(), LogForwarder.class.getCanonicalName(), true, false, EventBusConstants.EventRouter.ROUND_ROBIN), LogForwarder.class.getSimpleName(), null)).onComplete(asyncResult -> {
                                            if (asyncResult.succeeded()) {

                                                LOGGER.info("howdy, log engine started successfully... :)");

                                            } else {
                                                Bootstrap.stop(asyncResult.cause());
                                            }
                                        });
                                    } else {
                                        Bootstrap.startEngine(new LocalEventRouter("log", "event.source", MotadataConfigUtil.getLogParsers(), LogParser.class.getCanonicalName(), true, true, EventBusConstants.EventRouter.ROUND_ROBIN), LogParser.class.getSimpleName(), null).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("log.stat", "event.stat.key", MotadataConfigUtil.getLogParsers(), LogStatCalculator.class.getCanonicalName(), true, false), LogStatCalculator.class.getSimpleName(), null)).compose(previous -> Bootstrap.startWorkerEngine(new TCPLogListener(), TCPLogListener.class.getSimpleName(), null)).compose(previous -> Bootstrap.startWorkerEngine(new UDPLogListener(), UDPLogListener.class.getSimpleName(), null)).compose(previous -> Bootstrap.startWorkerEngine(new UDPLogCollector(), UDPLogCollector.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LogCollector(), LogCollector.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("log.forwarder", "event.source", MotadataConfigUtil.getLogParsers(), LogForwarder.class.getCanonicalName(), true, false, EventBusConstants.EventRouter.ROUND_ROBIN), LogForwarder.class.getSimpleName(), null)).onComplete(asyncResult -> {
                                            if (asyncResult.succeeded()) {

                                                LOGGER.info("howdy, log engine started successfully... :)");

                                            } else {
                                                Bootstrap.stop(asyncResult.cause());
                                            }
                                        });
                                    }
                                }

                                // Flow group, not added to futures: the flow listener, then the
                                // processor router keyed by peer_ip_src and the stat router keyed
                                // by event.source, both sized by the flow processor count.
                                if (LicenseUtil.FLOW_ENABLED.get()) {
                                    Bootstrap.startEngine(new FlowListener(), FlowListener.class.getSimpleName(), null).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("flow", "peer_ip_src", MotadataConfigUtil.getFlowProcessors(), FlowProcessor.class.getCanonicalName(), true, true, EventBusConstants.EventRouter.ROUND_ROBIN), FlowProcessor.class.getSimpleName(), null)).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("flow.stat", "event.source", MotadataConfigUtil.getFlowProcessors(), FlowStatCalculator.class.getCanonicalName(), false), FlowStatCalculator.class.getSimpleName(), null)).onComplete(result -> {
                                        if (result.succeeded()) {

                                            LOGGER.info("howdy, flow engine started successfully... :)");

                                        } else {
                                            Bootstrap.stop(result.cause());
                                        }
                                    });
                                }

                                // The event policy group is started under every license and always
                                // gates the final join.
                                final Promise<Object> promise = Promise.promise();
                                futures.add(promise.future());

                                // License usage is written every 10000 ms, that is every 10
                                // seconds, regardless of license flags.
                                Bootstrap.vertx().setPeriodic(10000, timer -> LicenseUtil.writeLicenseUsage());

                                // Both policy worker counts are doubled only when log and flow are
                                // both licensed: with 4 configured qualifier workers that gives 8,
                                // and with only one of the two licensed it stays 4. The qualifier
                                // router is keyed by event.source, the inspector router by
                                // policy.id, and the inspector starts after the qualifier.
                                Bootstrap.startEngine(new LocalEventRouter("event.policy.qualify", "event.source", MotadataConfigUtil.getEventPolicyQualifierWorkers() * (LicenseUtil.LOG_ENABLED.get() && LicenseUtil.FLOW_ENABLED.get() ? 2 : 1), EventPolicyQualifier.class.getCanonicalName(), true, true, EventBusConstants.EventRouter.ROUND_ROBIN), EventPolicyQualifier.class.getSimpleName(), null).compose(previous -> Bootstrap.startEngine(new LocalEventRouter("event.policy", "policy.id", MotadataConfigUtil.getEventPolicyWorkers() * (LicenseUtil.LOG_ENABLED.get() && LicenseUtil.FLOW_ENABLED.get() ? 2 : 1), EventPolicyInspector.class.getCanonicalName(), true), EventPolicyInspector.class.getSimpleName(), null)).onComplete(result -> {
                                    if (result.succeeded()) {
                                        promise.complete();

                                        LOGGER.info("howdy, event policy inspection engine started successfully... :)");
                                    } else {
                                        Bootstrap.stop(result.cause());
                                    }
                                });

                                // on cache updates, dirty cache files are re-read and pushed to the observer
                                final MessageConsumer consumer = Bootstrap.vertx().eventBus().localConsumer("change.notification", message -> {
                                    // Only UPDATE_CACHE notifications are acted on; a null body is
                                    // ignored, and valueOf throws for a type string that names no
                                    // enum constant.
                                    if (message.body() != null && EventBusConstants.ChangeNotificationType.valueOf(((JsonObject) message.body()).getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.UPDATE_CACHE) {
                                        // Each store is handled the same way: the dirty flag is
                                        // cleared before the file is read, and what is sent is the
                                        // file as last written by the periodic dump, under the
                                        // cache name that matches the file name.
                                        if (EventPolicyCacheStore.getStore().dirty()) {
                                            EventPolicyCacheStore.getStore().setDirty(false);

                                            HAConstants.notifyObserver(new JsonObject().put("cache.name", "event-policy-trigger-ticks").put("result", Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "event-policy-trigger-ticks")));
                                        }

                                        if (EventOrdinalCacheStore.getStore().dirty()) {
                                            EventOrdinalCacheStore.getStore().setDirty(false);

                                            HAConstants.notifyObserver(new JsonObject().put("cache.name", "event-ordinals").put("result", Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "event-ordinals")));
                                        }

                                        if (TrapCacheStore.getStore().dirty()) {
                                            TrapCacheStore.getStore().setDirty(false);


                                            HAConstants.notifyObserver(new JsonObject().put("cache.name", "trap-acks").put("result", Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "trap-acks")));
                                        }

                                        if (LogPatternCacheStore.getStore().dirty()) {
                                            LogPatternCacheStore.getStore().setDirty(false);

                                            HAConstants.notifyObserver(new JsonObject().put("cache.name", "log-patterns").put("result", Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "log-patterns")));
                                        }
                                    }
                                });

                                // Errors reported on the consumer stream go to the logger.
                                consumer.exceptionHandler(LOGGER::error);

                                // Future.join settles only after every promise in futures has been
                                // completed or failed; onComplete then runs for either outcome,
                                // resetting the log level with the configured reset timer seconds
                                // and starting the job scheduler.
                                Future.join(futures).onComplete(result -> {
                                    LogUtil.resetLogLevel(MotadataConfigUtil.getLogLevelResetTimerSeconds());

                                    JobScheduler.init();
                                });

                            } catch (Exception exception) {
                                Bootstrap.stop(exception);
                            }
                        } else {
                            Bootstrap.stop(asyncResponse.cause());
                        }
                    });
        } catch (Exception exception) {
            Bootstrap.stop(exception);
        }
    }

    /**
     * Launches an external service process on a new thread named after the service, passing the
     * current directory to ProcessUtil.start. The returned future mirrors the outcome of that
     * start, and an exception while creating or starting the thread fails it at once.
     */
    private Future<Void> startService(List<String> arguments, String serviceName) {
        final Promise<Void> promise = Promise.promise();

        try {
            final Thread thread = new Thread(() -> ProcessUtil.start(serviceName, arguments, GlobalConstants.CURRENT_DIR).onComplete(result -> {
                if (result.succeeded()) {
                    promise.complete();
                } else {
                    promise.fail(result.cause());
                }
            }), serviceName);

            thread.start();
        } catch (final Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }
        return promise.future();
    }

    /**
     * Polls every 10000 ms until the config sync is done, so the first check comes after 10
     * seconds, not at once. In the test environment the first tick completes the future. Otherwise
     * each tick with a reachable observer asks Bootstrap.syncDone and, once it is true, cancels
     * the timer and completes; an unreachable observer only logs a warning and the timer keeps
     * running. The future is never failed, so startup keeps waiting while the sync is not done.
     */
    private Future<Void> sync() {
        final Promise<Void> promise = Promise.promise();
        Bootstrap.vertx().setPeriodic(10000, timer -> {
            LOGGER.info(String.format("%s server waiting for config sync ...", GlobalConstants.InstallationMode.PRIMARY.name()));

            if (MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test")) {
                // The timer is cancelled before completing so that no later tick tries to complete
                // the promise a second time, which a Vert.x promise rejects with an exception.
                Bootstrap.vertx().cancelTimer(timer);

                promise.complete();
            } else if (PortUtil.isConnected(MotadataConfigUtil.getRemoteEventObserverPublisher(), MotadataConfigUtil.getMotadataObserverEventPublisherPort(), GlobalConstants.PORT_TIMEOUT_SECONDS)) {
                if (Bootstrap.syncDone()) {
                    Bootstrap.vertx().cancelTimer(timer);

                    LOGGER.info(String.format("%s server config sync completed...", GlobalConstants.InstallationMode.PRIMARY.name()));

                    promise.complete();
                }
            } else {
                LOGGER.warn(String.format("Observer server is down , address : %s ", (MotadataConfigUtil.getRemoteEventObserverPublisher() + ":" + MotadataConfigUtil.getMotadataObserverEventPublisherPort())));
            }
        });

        return promise.future();
    }

    /**
     * Checks each registered artifact's version against this server. Incompatible artifacts get
     * error code MD138, are asked to stop when their heartbeat state is Running, and are published
     * as an artifact update; compatible artifacts that can be upgraded get MD139 and the same
     * update notification. Artifacts that are neither get no message.
     */
    public void runCompatibilityCheck() {
        LOGGER.info("executing compatibility check");

        // executeBlocking moves the loop over all artifacts onto a worker thread, so the event
        // loop is not held while it runs.
        Bootstrap.vertx().executeBlocking(promise -> {

            for (final JsonObject artifact : ArtifactConfigStore.getStore().flatMap().values()) {
                // The try sits inside the loop, so an exception for one artifact is logged and the
                // remaining artifacts are still checked.
                try {

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(artifact);
                    }

                    final String artifactType = artifact.getString("artifact.type");

                    // this instance's own artifact is not checked
                    if (artifact.getString("artifact.id", "").equalsIgnoreCase(Bootstrap.getRegistrationId())) {
                        continue;
                    }

                    // compatible is given the artifact's type and version; a false result takes
                    // the flag-and-stop path.
                    if (!MotadataConfigUtil.compatible(artifactType, artifact.getString("artifact.version"))) {

                        LOGGER.info(String.format("artifact type %s with uuid %s is not compatible, artifact : %s", artifactType, artifact.getString("artifact.id"), artifact.encode()));

                        // The error code is written into the artifact object itself, which is
                        // later sent as event.context.
                        artifact.put("error.code", "MD138");

                        // Agents are looked up in the agent config and cache stores by the
                        // artifact's numeric id; every other artifact type is treated as a remote
                        // event processor.
                        if (artifactType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {
                            JsonObject agent = AgentConfigStore.getStore().getItem(artifact.getLong("id"));

                            // A stop request is sent only when the config entry exists and is
                            // non-empty and the cached heartbeat.state equals Running, ignoring
                            // case; otherwise the artifact is only flagged.
                            if (agent != null && !agent.isEmpty() && AgentCacheStore.getStore().getItem(agent.getLong("id")).containsKey("heartbeat.state") && AgentCacheStore.getStore().getItem(agent.getLong("id")).getString("heartbeat.state").equalsIgnoreCase("Running")) {

                                LOGGER.info(String.format("stopping  %s", artifactType));

                                // The stop request goes to the manager publication address, with
                                // the artifact id as agent.id and the numeric id.
                                Bootstrap.vertx().eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.stop").put("agent.id", artifact.getString("artifact.id")).put("id", artifact.getLong("id")));

                            }
                        } else {
                            JsonObject item = RemoteEventProcessorConfigStore.getStore().getItem(artifact.getLong("id"));

                            if (item != null && !item.isEmpty() && RemoteEventProcessorCacheStore.getStore().getItem(item.getLong("id")).containsKey("heartbeat.state") && RemoteEventProcessorCacheStore.getStore().getItem(item.getLong("id")).getString("heartbeat.state").equalsIgnoreCase("Running")) {

                                LOGGER.info(String.format("stopping  %s", artifactType));

                                // The remote processor stop carries its uuid, the artifact type in
                                // upper case as the bootstrap type, and the numeric id.
                                Bootstrap.vertx().eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "remote.event.processor.stop").put("remote.event.processor.uuid", artifact.getString("artifact.id")).put("system.bootstrap.type", artifactType.toUpperCase()).put("id", artifact.getLong("id")));
                            }
                        }

                        // The update notification is sent whether or not a stop request went out,
                        // with copy.required set to false.
                        Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_ARTIFACT.name()).put("event.context", artifact).put("copy.required", false));

                    } else {
                        // Compares this server's version with the artifact's version; when
                        // upgradable, MD139 is put into the artifact inside the same expression
                        // that builds the notification.
                        if (MotadataConfigUtil.upgradable(MotadataConfigUtil.getVersion(), artifact.getString("artifact.version"))) {

                            LOGGER.debug(String.format("upgrade available for artifact type %s with uuid %s, artifact : %s", artifactType, artifact.getString("artifact.id"), artifact.encode()));

                            Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_ARTIFACT.name()).put("event.context", artifact.put("error.code", "MD139")).put("copy.required", false));
                        }
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            }
        });
    }
}
