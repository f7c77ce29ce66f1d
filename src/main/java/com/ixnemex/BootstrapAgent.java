/*
 * Boots the agent variant of the engine: start() reads the base and agent JSON configs from the
 * config folder under the current directory, sets up the port, web client and process helpers,
 * then hands control to startAgent. startAgent checks and opens each remote event publisher port,
 * registers the agent, checks and opens each subscriber port, and then starts the manager engines
 * one after another. Each stage waits for every future of the stage before it, and any failure
 * ends in Bootstrap.stop. The static agent UUID and local address are shared with other classes
 * through the accessors.
 */
package com.ixnemex;

import com.ixnemex.agent.AgentCacheManager;
import com.ixnemex.agent.AgentConstants;
import com.ixnemex.agent.AgentManager;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.RemoteEventForwarder;
import com.ixnemex.eventbus.RemoteEventSubscriber;
import com.ixnemex.eventbus.RemoteSessionManager;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.util.AgentConfigUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.HealthUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.ProcessUtil;
import com.ixnemex.util.WebClientUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class BootstrapAgent {

    private final static Logger LOGGER = new Logger(BootstrapAgent.class, "system", "Bootstrap Agent");

    /**
     * Returns whatever setAgentUUID last stored, or null if it has never been called.
     */
    public static String getAgentUUID() {
        return agentUUID;
    }

    private static String agentUUID;

    /**
     * Stays empty until a publisher port check passes; each passing check overwrites it, so after
     * the loop it holds the address reported for the last port checked.
     */
    private static String localAddress = "";

    public static void setAgentUUID(final String agentUUID) {
        BootstrapAgent.agentUUID = agentUUID;
    }

    public static String getLocalAddress() {
        return localAddress;
    }

    /**
     * Stages run strictly in order: forwarders, registration, subscribers, then the engine chain,
     * and no stage starts unless every future of the previous one succeeded.
     */
    private static void startAgent() {

        final var futures = new ArrayList<Future<Object>>();

        // Forwarder ports are consecutive from this base, e.g. a base of 9449 with two publishers
        // gives 9449 and 9450.
        final var publisherPort = CommonUtil.getEventPublisherPort();

        for (int i = 0; i < MotadataConfigUtil.getEventPublishers(); i++) {

            final var promise = Promise.promise();

            futures.add(promise.future());

            // PortUtil.init has already run in start() before this point.
            final var json = PortUtil.test(CommonUtil.getRemoteEventPublisher(), publisherPort + i, GlobalConstants.PORT_TIMEOUT_SECONDS);

            // In dev mode the status is ignored, so forwarders start even when the remote port is
            // not reported "Up".
            if (!MotadataConfigUtil.devMode() && (!json.containsKey("status") || !json.getString("status").equalsIgnoreCase("Up"))) {

                LOGGER.warn(String.format("failed to establish connection with %s:%s", CommonUtil.getRemoteEventPublisher(), publisherPort + i));

                promise.fail(String.format("failed to establish connection with %s:%s", CommonUtil.getRemoteEventPublisher(), publisherPort + i));

                // Later publishers get no promise at all, so the join below sees only the failed
                // one plus those added before it.
                break;
            }
            //register remote event forwarder.
            localAddress = json.getString("ip.address");

            LOGGER.debug("local address is " + localAddress);

            // Each forwarder is named by class name and port, so forwarders on different ports get
            // distinct names.
            Bootstrap.startEngine(new RemoteEventForwarder(publisherPort + i), RemoteEventForwarder.class.getSimpleName() + ' ' + (publisherPort + i), null).onComplete(response -> {

                if (response.succeeded()) {

                    promise.complete();
                } else {

                    promise.fail(response.cause());
                }
            });
        }

        // join waits for all futures to finish and fails if any of them failed, so a single bad
        // port stops the whole boot.
        Future.join(futures).onComplete(response -> {

            if (response.succeeded()) {

                try {

                    LOGGER.debug("sending for registration");

                    // Registration is sent only after every forwarder has started.
                    EventBusConstants.registerAgent(true);

                    final var promises = new ArrayList<Future<Object>>();

                    final var port = CommonUtil.getEventSubscriberPort();

                    // Subscribers follow the same scheme as the forwarders, with consecutive ports
                    // from the subscriber base and the same early break on a failed check.
                    for (int i = 0; i < MotadataConfigUtil.getEventSubscribers(); i++) {

                        final var promise = Promise.promise();

                        promises.add(promise.future());

                        final var json = PortUtil.test(CommonUtil.getRemoteEventSubscriber(), port + i, GlobalConstants.PORT_TIMEOUT_SECONDS);

                        if (!MotadataConfigUtil.devMode() && (!json.containsKey("status") || !json.getString("status").equalsIgnoreCase("Up"))) {

                            LOGGER.warn(String.format("failed to establish connection with %s:%s", CommonUtil.getRemoteEventSubscriber(), port + i));

                            promise.fail(String.format("failed to establish connection with %s:%s", CommonUtil.getRemoteEventSubscriber(), port + i));

                            break;
                        }
                        //register remote event subscriber.
                        Bootstrap.startEngine(new RemoteEventSubscriber(port + i), RemoteEventSubscriber.class.getSimpleName() + ' ' + (port + i), null).onComplete(promiseResponse -> {

                            if (promiseResponse.succeeded()) {

                                promise.complete();
                            } else {

                                promise.fail(promiseResponse.cause());
                            }
                        });
                    }

                    // compose starts each engine only after the previous one succeeded:
                    // AgentManager, AgentCacheManager, HealthUtil, then RemoteSessionManager.
                    Future.join(promises).compose(responseHandler -> Bootstrap.startEngine(new AgentManager(), AgentManager.class.getSimpleName(), null)).compose(responseHandler -> Bootstrap.startEngine(new AgentCacheManager(), AgentCacheManager.class.getSimpleName(), null)).compose(responseHandler -> Bootstrap.startEngine(new HealthUtil(), HealthUtil.class.getSimpleName(), null)).compose(responseHandler -> Bootstrap.startEngine(new RemoteSessionManager(), RemoteSessionManager.class.getSimpleName(), null)).onComplete(futureResponse -> {

                        if (futureResponse.succeeded()) {

                            // Jobs, agent processes and the log level timer start only once every
                            // engine is up.
                            JobScheduler.init();

                            // ProcessUtil.start relies on the processors set in start() by
                            // ProcessUtil.setProcessors.
                            AgentConstants.agents.forEach(type -> ProcessUtil.start(type, "agent.start"));

                            LogUtil.resetLogLevel(MotadataConfigUtil.getLogLevelResetTimerSeconds());

                            LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", Bootstrap.bootstrapType()));
                        } else {

                            Bootstrap.stop(futureResponse.cause());
                        }
                    });

                } catch (final Exception exception) {

                    // Hands the exception's cause, not the exception itself, to Bootstrap.stop.
                    Bootstrap.stop(exception.getCause());
                }
            } else {

                Bootstrap.stop(response.cause());
            }
        });
    }

    public void start() {

        try {

            //get agent.json(agent config file).
            final var agentConfigFile = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "agent.json");

            // Without agent.json the process exits with status 0, and motadata.json is never read.
            if (agentConfigFile.exists()) {
                //load motadata config(base config file)
                MotadataConfigUtil.loadConfigs(new JsonObject(Files.readString(new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "motadata.json").toPath(), StandardCharsets.UTF_8)));

                LOGGER.info("motadata config loaded");

                //load agent config
                AgentConfigUtil.loadAgentConfigs(new JsonObject(Files.readString(agentConfigFile.toPath(), StandardCharsets.UTF_8)));

                LOGGER.info("agent config loaded");

                // Logging comes after both configs are loaded, so it reflects the loaded values.
                Bootstrap.logSystemConfig();

                //init port util.
                PortUtil.init();

                //init web client.
                WebClientUtil.init();

                //set common processors.
                ProcessUtil.setProcessors();

                // Reached only if both config files were read and parsed, and all three helpers
                // were initialised.
                startAgent();
            } else {

                LOGGER.warn(String.format("failed to find %s configuration file, hence aborting motadata boot process....", agentConfigFile.getName()));

                System.exit(0);
            }

        } catch (final Exception exception) {

            // A missing motadata.json or invalid JSON in either file lands here: it is logged, and
            // startAgent is never called.
            LOGGER.error(exception);
        }
    }
}
