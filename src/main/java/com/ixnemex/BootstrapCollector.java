/*
 * Boots the collector variant of the engine: start() sets up the port, web client and process
 * helpers, then startRemoteEventProcessor brings up the remote event plumbing and the collector
 * engines. The change notification handler starts first; all forwarders come next, then
 * registration and a cipher handler, then all subscribers, and then a fixed chain of discovery,
 * config upgrade, topology, rediscovery, plugin, polling, health, log parsing and session engines.
 * The chain ends with three worker engines. Each stage begins only after the previous one has
 * fully succeeded, and any failure is passed to Bootstrap.stop.
 */
package com.ixnemex;

import com.ixnemex.config.ConfigUpgradeManager;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.LocalEventRouter;
import com.ixnemex.eventbus.RemoteEventChangeNotificationHandler;
import com.ixnemex.eventbus.RemoteEventForwarder;
import com.ixnemex.eventbus.RemoteEventSubscriber;
import com.ixnemex.eventbus.RemoteSessionManager;
import com.ixnemex.log.LogParser;
import com.ixnemex.log.UDPLogCollector;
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
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.ProcessUtil;
import com.ixnemex.util.WebClientUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.util.ArrayList;

public class BootstrapCollector {

    private final static Logger LOGGER = new Logger(BootstrapCollector.class, "system", "Bootstrap Collector");

    /**
     * Every later stage is nested inside the handler's completion, so nothing else starts if the
     * change notification handler fails.
     */
    private static void startRemoteEventProcessor() {

        Bootstrap.startEngine(new RemoteEventChangeNotificationHandler(), RemoteEventChangeNotificationHandler.class.getSimpleName(), null).onComplete(response -> {

            if (response.succeeded()) {

                final var futures = new ArrayList<Future<Object>>();

                final var forwarderPort = CommonUtil.getEventPublisherPort();

                // Unlike the agent bootstrap, no port is tested first, so every publisher gets a
                // forwarder and a promise.
                for (int i = 0; i < MotadataConfigUtil.getEventPublishers(); i++) {

                    final var promise = Promise.promise();

                    futures.add(promise.future());

                    //register remote event forwarder.
                    Bootstrap.startEngine(new RemoteEventForwarder(forwarderPort + i), RemoteEventForwarder.class.getSimpleName() + ' ' + (forwarderPort + i), null).onComplete(promiseResponse -> {

                        if (promiseResponse.succeeded()) {

                            promise.complete();
                        } else {

                            promise.fail(promiseResponse.cause());
                        }
                    });
                }

                // join fails if any forwarder failed, but only after all of them have finished.
                Future.join(futures).onComplete(forwarderResponse -> {

                    if (forwarderResponse.succeeded()) {

                        try {

                            // The registration id is set and CipherUtil is registered before any
                            // subscriber starts, and only after all forwarders are up.
                            EventBusConstants.setRemoteEventProcessorRegistrationId();

                            EventBusConstants.register(new CipherUtil());

                            final var promises = new ArrayList<Future<Object>>();

                            final var subscriberPort = CommonUtil.getEventSubscriberPort();

                            // Subscribers use consecutive ports from the subscriber base, one
                            // engine per configured subscriber.
                            for (int i = 0; i < MotadataConfigUtil.getEventSubscribers(); i++) {

                                final var promise = Promise.promise();

                                promises.add(promise.future());

                                //register remote event subscriber.
                                Bootstrap.startEngine(new RemoteEventSubscriber(subscriberPort + i), RemoteEventSubscriber.class.getSimpleName() + ' ' + (subscriberPort + i), null).onComplete(promiseResponse -> {

                                    if (promiseResponse.succeeded()) {

                                        promise.complete();
                                    } else {

                                        promise.fail(promiseResponse.cause());
                                    }
                                });
                            }

                            // Each compose step starts the next engine only if the previous step
                            // succeeded, so the order here is the start order and the first
                            // failure skips every later engine.
                            Future.join(promises).compose(promiseResponse ->
                                    Bootstrap.startEngine(new DiscoveryEngine(), DiscoveryEngine.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startEngine(new LocalEventRouter("config.upgrade.manager", "config.object", MotadataConfigUtil.getConfigUpgradeMaxWorkers(), ConfigUpgradeManager.class.getCanonicalName(), true), ConfigUpgradeManager.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startEngine(new TopologyEngine(), TopologyEngine.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startEngine(new RediscoverEngine(), RediscoverEngine.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startEngine(new PluginEngine(), PluginEngine.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startEngine(new MetricPoller(), MetricPoller.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startEngine(new PluginEngineResponseProcessor(), PluginEngineResponseProcessor.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startEngine(new HealthUtil(), HealthUtil.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startEngine(new LocalEventRouter("log", "event.source", MotadataConfigUtil.getLogParsers(), LogParser.class.getCanonicalName(), true, true, EventBusConstants.EventRouter.ROUND_ROBIN), LogParser.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startEngine(new RemoteSessionManager(), RemoteSessionManager.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startWorkerEngine(new UDPLogCollector(), UDPLogCollector.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startWorkerEngine(new JVMStatUtil(), JVMStatUtil.class.getSimpleName(), null)
                            ).compose(promiseResponse ->
                                    Bootstrap.startWorkerEngine(new DiagnosticUtil(), DiagnosticUtil.class.getSimpleName(), null)
                            ).onComplete(futureResponse -> {

                                if (futureResponse.failed()) {

                                    Bootstrap.stop(futureResponse.cause());
                                } else {

                                    // The log level reset timer starts only once every engine in
                                    // the chain has started.
                                    LogUtil.resetLogLevel(MotadataConfigUtil.getLogLevelResetTimerSeconds());

                                    LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", Bootstrap.bootstrapType()));
                                }
                            });


                        } catch (final Exception exception) {

                            // Unlike the agent bootstrap, the exception itself is passed to stop
                            // rather than its cause.
                            Bootstrap.stop(exception);
                        }

                    } else {

                        Bootstrap.stop(forwarderResponse.cause());
                    }
                });
            } else {

                Bootstrap.stop(response.cause());
            }
        });
    }

    /**
     * No config file is read here; configuration is read through MotadataConfigUtil, which this
     * class never loads.
     */
    public void start() {

        try {

            Bootstrap.logSystemConfig();

            //init port util.
            PortUtil.init();

            //init web client util.
            WebClientUtil.init();

            //set common processors.
            ProcessUtil.setProcessors();

            // Runs only if all the helper setup above succeeded; an exception before it is logged
            // and the event processor is never started.
            startRemoteEventProcessor();

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }
}
