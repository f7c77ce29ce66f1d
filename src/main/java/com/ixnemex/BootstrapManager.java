/*
 * Starts the manager process only when config/motadata.json exists under the current directory.
 * For the agent bootstrap type, it first loads agent.json into AgentConfigUtil. It then
 * initialises the web client, sets the manager registration id, and starts a forwarder, a
 * subscriber, the app manager and the session manager, each only after the one before it succeeds.
 * A failed chain is logged as a warning and does not stop the node, while a missing config file
 * makes the process exit with status 0.
 */
package com.ixnemex;

import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.RemoteEventForwarder;
import com.ixnemex.eventbus.RemoteEventSubscriber;
import com.ixnemex.eventbus.RemoteSessionManager;
import com.ixnemex.manager.MotadataAppManager;
import com.ixnemex.util.AgentConfigUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WebClientUtil;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BootstrapManager {

    private final static Logger LOGGER = new Logger(BootstrapManager.class, "system", "Bootstrap Manager");

    public void start() {

        try {

            // find motadata.json config file
            final var configFile = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "motadata.json");

            if (configFile.exists()) {

                LOGGER.info("motadata manager is getting started ...");

                // The bootstrap type is compared with the AGENT name without regard to case.
                // agent.json is read as UTF-8 and parsed as JSON. A missing or malformed file
                // throws into the outer catch, which only logs, so no engine below is started.
                if (MotadataConfigUtil.getSystemBootstrapType().equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                    //find agent.json
                    final var agentFile = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "agent.json");

                    AgentConfigUtil.loadAgentConfigs(new JsonObject(Files.readString(agentFile.toPath(), StandardCharsets.UTF_8)));
                }

                WebClientUtil.init();

                EventBusConstants.setManagerRegistrationId();

                // init remote event processors
                final var remoteEventProcessorService = new RemoteEventForwarder(MotadataConfigUtil.getMotadataManagerEventPublisherPort());

                // The forwarder is created with the manager publisher port, and the subscriber
                // below with the manager subscriber port.
                Bootstrap.startEngine(remoteEventProcessorService, RemoteEventForwarder.class.getSimpleName() + " " + MotadataConfigUtil.getMotadataManagerEventSubscriberPort(), null).compose(v -> {

                    return Bootstrap.startEngine(new RemoteEventSubscriber(MotadataConfigUtil.getMotadataManagerEventSubscriberPort()), RemoteEventSubscriber.class.getSimpleName(), null);

                }).compose(v -> {

                    return Bootstrap.startEngine(new MotadataAppManager(), MotadataAppManager.class.getSimpleName(), null, "remote");

                }).compose(v -> {

                    return Bootstrap.startEngine(new RemoteSessionManager(), RemoteSessionManager.class.getSimpleName(), null);

                }).onComplete(v -> {

                    if (v.succeeded()) {

                        //reset log level after the configured timer

                        LogUtil.resetLogLevel(MotadataConfigUtil.getLogLevelResetTimerSeconds());

                        LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", Bootstrap.bootstrapType()));

                    } else {

                        // Unlike the other bootstrap paths, a failure here only logs a warning,
                        // without calling Bootstrap.stop.
                        LOGGER.warn(String.format("Motadata manager started to failed : reason %s ", v.cause()));
                    }

                });

            } else {

                LOGGER.warn(String.format("failed to find %s configuration file, hence aborting motadata boot process....", configFile.getName()));

                System.exit(0);
            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }
}
