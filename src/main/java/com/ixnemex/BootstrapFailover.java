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

    public void start() {

        try {

            if (PortUtil.isConnected(MotadataConfigUtil.getRemoteEventObserverPublisher(), MotadataConfigUtil.getMotadataObserverEventPublisherPort(), GlobalConstants.PORT_TIMEOUT_SECONDS)) {

                DatastoreConstants.loadConfigs();

                Bootstrap.logSystemConfig();

                ProcessUtil.setProcessors();

                EventBusConstants.setRemoteEventProcessorRegistrationId();

                final var configDBService = new ConfigDBServiceProvider();

                Bootstrap.startEngine(configDBService, ConfigDBServiceProvider.class.getSimpleName(), null).compose(v -> {

                    return Bootstrap.startEngine(new RemoteEventForwarder(MotadataConfigUtil.getMotadataObserverEventSubscriberPort(), MotadataConfigUtil.getRemoteEventObserverSubscriber()), RemoteEventForwarder.class.getSimpleName() + " " + MotadataConfigUtil.getMotadataObserverEventSubscriberPort(), null);

                }).compose(v -> {

                    return Bootstrap.startEngine(new RemoteEventSubscriber(MotadataConfigUtil.getMotadataObserverEventPublisherPort(), MotadataConfigUtil.getRemoteEventObserverPublisher()), RemoteEventSubscriber.class.getSimpleName() + " " + MotadataConfigUtil.getMotadataObserverEventPublisherPort(), null);

                }).compose(v -> {

                    return Bootstrap.startEngine(new DatastoreManager(), DatastoreManager.class.getSimpleName(), null);

                }).onComplete(v -> {

                    if (v.succeeded()) {

                        Promise<Boolean> completablePromise = Promise.promise();

                        Bootstrap.configDBService().getOne("system", promise -> {

                            if (promise.succeeded() && promise.result().containsKey("installation.date")) {

                                completablePromise.complete(false);

                            } else {

                                completablePromise.complete(true);
                            }
                        });

                        completablePromise.future().onComplete(future -> {

                            LicenseUtil.init(future.result()).onComplete(handler -> {

                                if (handler.succeeded()) {

                                    try {

                                        LOGGER.info("license verified successfully...");

                                        LicenseUtil.load(handler.result());

                                        final Promise<Object> compliancePromise = Promise.promise();
                                        if (LicenseUtil.COMPLIANCE_ENABLED.get()) {

                                            Bootstrap.initComplianceDBService();

                                            Bootstrap.startEngine(new ComplianceDBServiceProvider(), ComplianceDBServiceProvider.class.getSimpleName(), null).onComplete(promise -> {

                                                if (promise.failed()) {

                                                    Bootstrap.stop(promise.cause());

                                                } else {

                                                    LOGGER.info("howdy, Motadata compliance service provider started successfully... :)");

                                                    compliancePromise.complete();
                                                }
                                            });

                                        } else {

                                            compliancePromise.complete();
                                        }

                                        compliancePromise.future().onComplete(promise -> {

                                            if (promise.succeeded()) {

                                                ConfigDBInitializer.init().onComplete(configPromise -> {

                                                    if (configPromise.succeeded()) {

                                                        Promise<Object> promise1 = Promise.promise();

                                                        Bootstrap.initStores().onComplete(f -> {

                                                            if (f.succeeded()) {

                                                                LOGGER.info("all config/cache stores loaded successfully...");

                                                                promise1.complete();

                                                            } else {

                                                                promise1.fail(f.cause());
                                                            }

                                                        });

                                                        promise1.future().onComplete(completablePromise1 -> {

                                                            if (completablePromise1.succeeded()) {

                                                                final var list = new ArrayList<Future<Object>>();

                                                                var startRPort = CommonUtil.getEventPublisherPort();

                                                                for (var i = 0; i < MotadataConfigUtil.getEventPublishers(); i++) {

                                                                    var service1 = new RemoteEventForwarder(startRPort + i);

                                                                    Promise<Object> promise2 = Promise.promise();
                                                                    list.add(promise2.future());

                                                                    Bootstrap.startEngine(service1, RemoteEventForwarder.class.getSimpleName() + " " + (startRPort + i), null).onComplete(f -> {

                                                                        if (f.succeeded()) {

                                                                            promise2.complete();

                                                                        } else {

                                                                            promise2.fail(f.cause());
                                                                        }

                                                                    });

                                                                }

                                                                Future.join(list).onComplete(f -> {

                                                                    if (f.succeeded()) {

                                                                        final var list1 = new ArrayList<Future<Object>>();

                                                                        var startSPort = CommonUtil.getEventSubscriberPort();

                                                                        for (var i = 0; i < MotadataConfigUtil.getEventSubscribers(); i++) {

                                                                            final var service = new RemoteEventSubscriber(startSPort + i);

                                                                            Promise<Object> objectPromise = Promise.promise();

                                                                            list1.add(objectPromise.future());

                                                                            Bootstrap.startEngine(service, RemoteEventSubscriber.class.getSimpleName() + " " + (startSPort + i), null).onComplete(object -> {

                                                                                if (object.succeeded()) {

                                                                                    objectPromise.complete();

                                                                                } else {

                                                                                    objectPromise.fail(object.cause());
                                                                                }

                                                                            });

                                                                        }

                                                                        Future.join(list1).onComplete(p -> {

                                                                            if (p.failed()) {

                                                                                LOGGER.error(p.cause());

                                                                                Bootstrap.stop(p.cause());

                                                                                return;
                                                                            }

                                                                            //start observer service

                                                                            Bootstrap.startEngine(new Observer(), Observer.class.getCanonicalName(), null).compose(vo -> {

                                                                                return Bootstrap.startEngine(new RemoteEventChangeNotificationHandler(), RemoteEventChangeNotificationHandler.class.getSimpleName(), null);

                                                                            }).compose(vo -> {

                                                                                return Bootstrap.startEngine(new LocalEventChangeNotificationHandler(), LocalEventChangeNotificationHandler.class.getSimpleName(), null);

                                                                            }).compose(vo -> {

                                                                                return Bootstrap.startEngine(new RemoteSessionManager(), RemoteSessionManager.class.getSimpleName(), null);

                                                                            }).compose(vo -> {

                                                                                return Bootstrap.startWorkerEngine(new JVMStatUtil(), JVMStatUtil.class.getSimpleName(), null);

                                                                            }).compose(vo -> {

                                                                                return Bootstrap.startWorkerEngine(new DiagnosticUtil(), DiagnosticUtil.class.getSimpleName(), null);

                                                                            }).onComplete(objectPromise1 -> {

                                                                                try {

                                                                                    if (objectPromise1.succeeded()) {

                                                                                        EventBusConstants.register(new CipherUtil());

                                                                                        LogUtil.resetLogLevel(MotadataConfigUtil.getLogLevelResetTimerSeconds());

                                                                                        LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", Bootstrap.getInstallationMode()));

                                                                                    } else {

                                                                                        LOGGER.error(objectPromise1.cause());

                                                                                        Bootstrap.stop(objectPromise1.cause());
                                                                                    }

                                                                                } catch (Exception exception) {
                                                                                    LOGGER.error(exception);
                                                                                }

                                                                            });

                                                                        });

                                                                    } else {

                                                                        LOGGER.error(f.cause());

                                                                        System.exit(0);
                                                                    }

                                                                });

                                                            } else {

                                                                Bootstrap.stop(completablePromise1.cause());
                                                            }

                                                        });

                                                    } else {

                                                        Bootstrap.stop(configPromise.cause());
                                                    }

                                                });

                                            }

                                        });

                                    } catch (Exception exception) {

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

            LOGGER.error(exception);
        }
    }
}
