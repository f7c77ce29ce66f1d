/*
 * Watches how recently remote events arrived and, once they stop for too long, rebuilds the remote
 * event links. A local event-bus consumer stores the newest timestamp sent on
 * remote.session.update. A periodic timer calls checkConnection, which compares the time since
 * that stamp with the configured timeout. When the threshold is passed and both the remote
 * publisher and subscriber ports answer, the RemoteEventSubscriber and RemoteEventForwarder
 * deployments are undeployed and then deployed again. Manager nodes restart one pair on the
 * manager ports, while other nodes restart one verticle per configured subscriber or publisher on
 * consecutive ports.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;

import java.util.concurrent.TimeUnit;

public class RemoteSessionManager extends AbstractVerticle {

    // LOGGER initiation

    private final static Logger LOGGER = new Logger(RemoteSessionManager.class, "event-bus", "Remote Session Manager");

    // timestamp

    private long timestamp = System.currentTimeMillis();

    @Override
    public void start(Promise<Void> promise) throws Exception {

        // Local consumer, so only senders in this Vert.x instance reach it. The body must be a
        // Long because the cast fails for other types. Null, zero and negative values are ignored,
        // so the stored stamp is only replaced by a positive time.
        vertx.eventBus().localConsumer("remote.session.update", message -> {
            if (message.body() != null && (long) message.body() > 0) {
                timestamp = (long) message.body();
            }
        });

        // The probe interval is read once here, in minutes, and converted: 5 gives a timer every
        // 300000 ms. A later change to the setting does not reschedule this timer.
        vertx.setPeriodic(TimeUnit.MINUTES.toMillis(MotadataConfigUtil.getRemoteSessionProbeMinutes()), timer -> {
            checkConnection();
        });

        // Deployment completes at once and does not wait for a first check.
        promise.complete();
    }

    // check connection

    private void checkConnection() {
        // Every step is inside one try, so a failure anywhere is logged instead of being thrown
        // out of the timer callback.
        try {
            var bootstrapType = Bootstrap.bootstrapType();

            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("running connectivity check for : %s", bootstrapType));
            }

            // if current time subtract last updated time is greater then by provided remote session time out minutes then its considered as disconnected.

            if (System.currentTimeMillis() - timestamp > TimeUnit.MINUTES.toMillis(MotadataConfigUtil.getRemoteSessionTimeoutMinutes())) {

                // With a 10 minute timeout the limit is 600000 ms, so a stamp last set 601000 ms
                // ago takes this branch and one set 599000 ms ago does not. Nothing here moves
                // timestamp, so every later probe takes this path again until a new update
                // arrives.
                LOGGER.info(String.format("last event timestamp threshold reached for %s", bootstrapType.name()));

                // Manager nodes take their ports from the manager settings and run a single
                // subscriber and forwarder. Every other bootstrap type goes to the else branch.
                if (bootstrapType.equals(GlobalConstants.BootstrapType.MANAGER)) {
                    var remoteEventPublisherPort = MotadataConfigUtil.getMotadataManagerEventPublisherPort();
                    var remoteEventPublisher = CommonUtil.getRemoteEventPublisher();
                    var remoteEventSubscriberPort = MotadataConfigUtil.getMotadataManagerEventSubscriberPort();
                    var remoteEventSubscriber = CommonUtil.getRemoteEventSubscriber();

                    // check if remote event publisher and subscriber connectivity for the given port

                    if (PortUtil.isConnected(remoteEventPublisher, remoteEventPublisherPort, GlobalConstants.PORT_TIMEOUT_SECONDS) &&
                            PortUtil.isConnected(remoteEventSubscriber, remoteEventSubscriberPort)) {

                        // Reached only when both remote ends accept a connection. If either is
                        // down nothing is redeployed and the next probe tries again.
                        LOGGER.info(String.format("%s:%s and %s:%s is up", remoteEventPublisher, remoteEventPublisherPort, remoteEventSubscriber, remoteEventSubscriberPort));

                        // The manager subscriber is undeployed under the bare class name, without
                        // a port, so that name has to match the one it was deployed under. If the
                        // undeploy fails, no redeploy follows. The new instance starts only inside
                        // the completion handler, after the old one has gone.
                        Bootstrap.undeployVerticle(RemoteEventSubscriber.class.getSimpleName())
                                .onComplete(result -> {
                                    if (result.succeeded()) {
                                        LOGGER.info(String.format("%s undeployed successfully", RemoteEventSubscriber.class.getSimpleName()));

                                        Bootstrap.startEngine(new RemoteEventSubscriber(remoteEventSubscriberPort), RemoteEventSubscriber.class.getSimpleName(), null)
                                                .onComplete(response -> {
                                                    if (response.succeeded()) {
                                                        LOGGER.info(String.format("%s deployed successfully", RemoteEventSubscriber.class.getSimpleName()));
                                                    } else {
                                                        LOGGER.warn(String.format("failed to deploy %s, reason : %s", RemoteEventSubscriber.class.getSimpleName(), response.cause()));
                                                    }
                                                });
                                    } else {
                                        LOGGER.warn(String.format("failed to undeploy %s, reason : %s", RemoteEventSubscriber.class.getSimpleName(), result.cause()));
                                    }
                                });

                        // The forwarder restart runs in parallel with the subscriber restart
                        // above. Its deployment name is the class name, a space and the publisher
                        // port.
                        Bootstrap.undeployVerticle(RemoteEventForwarder.class.getSimpleName() + " " + remoteEventPublisherPort)
                                .onComplete(result -> {
                                    if (result.succeeded()) {
                                        LOGGER.info(String.format("%s undeployed successfully", RemoteEventForwarder.class.getSimpleName() + " " + remoteEventPublisherPort));
                                        Bootstrap.startEngine(new RemoteEventForwarder(remoteEventPublisherPort), RemoteEventForwarder.class.getSimpleName() + " " + remoteEventPublisherPort, null)
                                                .onComplete(response -> {
                                                    if (response.succeeded()) {
                                                        LOGGER.info(String.format("%s deployed successfully", RemoteEventForwarder.class.getSimpleName() + " " + remoteEventPublisherPort));
                                                    } else {
                                                        LOGGER.warn(String.format("failed to deploy %s, reason : %s", RemoteEventForwarder.class.getSimpleName() + " " + remoteEventPublisherPort, response.cause()));
                                                    }
                                                });
                                    } else {
                                        LOGGER.warn(String.format("failed to undeploy %s, reason : %s", RemoteEventForwarder.class.getSimpleName() + " " + remoteEventPublisherPort, result.cause()));
                                    }
                                });
                    } else {
                        LOGGER.warn(String.format("%s:%s or %s:%s is down", remoteEventPublisher, remoteEventPublisherPort, remoteEventSubscriber, remoteEventSubscriberPort));
                    }
                } else {
                    // Non-manager nodes use the local publisher and subscriber base ports, while
                    // the hosts still come from the remote settings.
                    var remoteEventPublisherPort = CommonUtil.getEventPublisherPort();
                    var remoteEventPublisher = CommonUtil.getRemoteEventPublisher();
                    var remoteEventSubscriberPort = CommonUtil.getEventSubscriberPort();
                    var remoteEventSubscriber = CommonUtil.getRemoteEventSubscriber();

                    if (PortUtil.isConnected(remoteEventPublisher, remoteEventPublisherPort, GlobalConstants.PORT_TIMEOUT_SECONDS) &&
                            PortUtil.isConnected(remoteEventSubscriber, remoteEventSubscriberPort)) {
                        LOGGER.info(String.format("%s:%s and %s:%s is up", remoteEventPublisher, remoteEventPublisherPort, remoteEventSubscriber, remoteEventSubscriberPort));

                        // One subscriber runs per configured count, at consecutive ports from the
                        // base: with base port P and 3 subscribers the names end in P, P+1 and
                        // P+2. port is a fresh local on each pass, so each callback keeps its own
                        // value. A count of zero restarts nothing.
                        for (var index = 0; index < MotadataConfigUtil.getEventSubscribers(); index++) {
                            var port = remoteEventSubscriberPort + index;

                            Bootstrap.undeployVerticle(RemoteEventSubscriber.class.getSimpleName() + " " + port)
                                    .onComplete(result -> {
                                        if (result.succeeded()) {
                                            LOGGER.info(String.format("%s undeployed successfully", RemoteEventSubscriber.class.getSimpleName() + " " + port));

                                            Bootstrap.startEngine(new RemoteEventSubscriber(port), RemoteEventSubscriber.class.getSimpleName() + " " + port, null)
                                                    .onComplete(response -> {
                                                        if (response.succeeded()) {
                                                            LOGGER.info(String.format("%s deployed successfully", RemoteEventSubscriber.class.getSimpleName() + " " + port));
                                                        } else {
                                                            LOGGER.warn(String.format("failed to deploy %s, reason : %s", RemoteEventSubscriber.class.getSimpleName() + " " + port, response.cause()));
                                                        }
                                                    });
                                        } else {
                                            LOGGER.warn(String.format("failed to undeploy %s, reason : %s", RemoteEventSubscriber.class.getSimpleName() + " " + port, result.cause()));
                                        }
                                    });
                        }

                        // Forwarders follow the same scheme from the publisher base port. These
                        // restarts are not ordered relative to the subscriber restarts.
                        for (var index = 0; index < MotadataConfigUtil.getEventPublishers(); index++) {
                            var port = remoteEventPublisherPort + index;

                            Bootstrap.undeployVerticle(RemoteEventForwarder.class.getSimpleName() + " " + port)
                                    .onComplete(result -> {
                                        if (result.succeeded()) {
                                            LOGGER.info(String.format("%s undeployed successfully", RemoteEventForwarder.class.getSimpleName() + " " + port));
                                            Bootstrap.startEngine(new RemoteEventForwarder(port), RemoteEventForwarder.class.getSimpleName() + " " + port, null)
                                                    .onComplete(response -> {
                                                        if (response.succeeded()) {
                                                            LOGGER.info(String.format("%s deployed successfully", RemoteEventForwarder.class.getSimpleName() + " " + port));
                                                        } else {
                                                            LOGGER.warn(String.format("failed to deploy %s, reason : %s", RemoteEventForwarder.class.getSimpleName() + " " + port, response.cause()));
                                                        }
                                                    });
                                        } else {
                                            LOGGER.warn(String.format("failed to undeploy %s, reason : %s", RemoteEventForwarder.class.getSimpleName() + " " + port, result.cause()));
                                        }
                                    });
                        }
                    } else {
                        LOGGER.info(String.format("%s:%s or %s:%s is down", remoteEventPublisher, remoteEventPublisherPort, remoteEventSubscriber, remoteEventSubscriberPort));
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }
}
