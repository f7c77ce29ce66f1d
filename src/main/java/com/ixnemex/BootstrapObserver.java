/*
 * Starts the observer process. It loads datastore configs, logs the system config and sets
 * processors. It then deploys, in turn, a publisher on the observer publisher port, a
 * worker-engine subscriber on the observer subscriber port, and the Observer engine. On success it
 * arms the log-level reset timer, sets the manager registration id and initialises JobScheduler.
 * Any failure goes to Bootstrap.stop.
 */
package com.ixnemex;

import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventPublisher;
import com.ixnemex.eventbus.EventSubscriber;
import com.ixnemex.ha.Observer;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.ProcessUtil;

public class BootstrapObserver {

    private final static Logger LOGGER = new Logger(BootstrapObserver.class, "system", "Bootstrap Observer");

    public void start() {

        try {

            /*
             * Loads all datastore configs
             * */

            DatastoreConstants.loadConfigs();

            Bootstrap.logSystemConfig();

            ProcessUtil.setProcessors();

            EventPublisher eventPublisherService = new EventPublisher(MotadataConfigUtil.getMotadataObserverEventPublisherPort(), "Motadata Observer Publisher");

            // These are the same observer ports that a failover node probes and connects its
            // forwarder and subscriber to before it starts anything.
            Bootstrap.startEngine(eventPublisherService, EventPublisher.class.getSimpleName() + " " + MotadataConfigUtil.getMotadataObserverEventPublisherPort(), null, "publication.motadata.observer").compose(v -> {

                return Bootstrap.startWorkerEngine(new EventSubscriber(MotadataConfigUtil.getMotadataObserverEventSubscriberPort(), "Motadata Observer Subscriber"), EventSubscriber.class.getSimpleName() + " " + MotadataConfigUtil.getMotadataObserverEventSubscriberPort(), null);

            }).compose(v -> {

                return Bootstrap.startEngine(new Observer(), Observer.class.getSimpleName(), null);

            }).onComplete(response -> {

                if (response.succeeded()) {

                    LogUtil.resetLogLevel(MotadataConfigUtil.getLogLevelResetTimerSeconds());

                    EventBusConstants.setManagerRegistrationId();

                    // JobScheduler is initialised only after all three engines have started and
                    // the registration id is set.
                    JobScheduler.init();

                    LOGGER.info(String.format("howdy, motadata engine %s started successfully... :)", GlobalConstants.BootstrapType.OBSERVER));

                } else {

                    Bootstrap.stop(response.cause());
                }

            });

        } catch (Exception exception) {

            // Exceptions from the synchronous setup are logged only.
            LOGGER.error(exception);
        }
    }

}
