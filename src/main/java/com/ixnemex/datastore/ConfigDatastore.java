/*
 * Runs a DatastoreEngine for the config sync type of one uuid and forwards every event it yields
 * to the observer address as a SAVE sync operation. A 30-second timer waits until the number of
 * registered APP processors equals the configured failover node count, then sets a flag and
 * cancels itself. Two further periodic timers do nothing until that flag is set. After that, they
 * publish a cache update notification and an activation message for this node's sync address
 * whenever the observer publisher port accepts a connection, and log a warning otherwise.
 */
package com.ixnemex.datastore;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

public class ConfigDatastore extends AbstractVerticle {

  private static final Logger LOGGER = new Logger(ConfigDatastore.class, "datastore", "Config Datastore");
  private final String uuid;
  /**
   * Written only by the registration timer and read by the two polling timers; once true it is
   * never reset.
   */
  private boolean failoverNodesRegistered = false;
  private DatastoreEngine eventEngine;

  public ConfigDatastore(String uuid) {

    this.uuid = uuid;

  }

  @Override
  public void start(Promise<Void> promise) throws Exception {

    // The engine starts with status off, the same state the .inactive consumer returns it to, and
    // receives the start promise.
    eventEngine = new DatastoreEngine().setEventType("ha.config.manager.sync." + uuid).setPersistEventOffset(true).setStatus(false).setLogger(LOGGER).setEventHandler(event -> publish(event)).start(vertx, promise);

    vertx.eventBus().localConsumer("ha.config.manager.sync." + uuid + ".inactive", (Message<Object> message) -> {

      eventEngine.setStatus(false);

    });

    /*   timer listener which check registered app size with motadata app (ER) if this two will get same size then data
     sent to obs from app will start.  */

    vertx.setPeriodic(30 * 1000, timer -> {

      // Needs an exact match: with 3 failover nodes it passes only while exactly 3 APP items are
      // in the store, and the timer keeps firing until then.
      if (RemoteEventProcessorConfigStore.getStore().getItemsByValue("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name()).size() == MotadataConfigUtil.getHAFailoverNodes()) {

        failoverNodesRegistered = true;//if all failover apps are registered

        vertx.cancelTimer(timer);

        LOGGER.info(String.format("%s item registered. now app can send the data to observer to write data with respect to uuid", MotadataConfigUtil.getHAFailoverNodes()));

      }

    });

    //sending cache update notification
    vertx.setPeriodic(MotadataConfigUtil.getCachePollTimerSeconds(), timer -> {

      if (failoverNodesRegistered) {

        if (PortUtil.isConnected(MotadataConfigUtil.getRemoteEventObserverPublisher(), MotadataConfigUtil.getMotadataObserverEventPublisherPort(), GlobalConstants.PORT_TIMEOUT_SECONDS)) {

          vertx.eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_CACHE.name()));

        } else {

          LOGGER.warn(String.format("observer is down , address : %s ", MotadataConfigUtil.getRemoteEventObserverPublisher() + ":" + MotadataConfigUtil.getMotadataObserverEventPublisherPort()));

        }
      }

    });

    //config db for all active app
    vertx.setPeriodic(MotadataConfigUtil.getConfigDBPollTimerSeconds(), timer -> {

      if (failoverNodesRegistered) {

        if (PortUtil.isConnected(MotadataConfigUtil.getRemoteEventObserverPublisher(), MotadataConfigUtil.getMotadataObserverEventPublisherPort(), GlobalConstants.PORT_TIMEOUT_SECONDS)) {

          // The address uses the registration id, not the constructor uuid, so it names this
          // engine's event type only when the two are equal.
          vertx.eventBus().publish("ha.config.manager.sync." + Bootstrap.getRegistrationId() + ".active", Bootstrap.getRegistrationId());

        } else {

          LOGGER.warn(String.format("Observer is down , address : %s ", MotadataConfigUtil.getRemoteEventObserverPublisher() + ":" + MotadataConfigUtil.getMotadataObserverEventPublisherPort()));

        }

      }

    });

  }

  private void publish(JsonObject event) {

    // The uuid placed in the event is the registration id rather than the constructor uuid, and
    // the event type is replaced with the observer sync type.
    vertx.eventBus().send("ha.observer", event.put("ha.sync.operation", HAConstants.HASyncOperation.SAVE.getName()).put("event.topic", "ha.observer").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("event.type", "ha.config.observer.sync"));

    if (CommonUtil.traceEnabled()) {
      LOGGER.trace(String.format("event sent to motadata observer %s ", uuid));
    }

    if (MotadataConfigUtil.devMode()) {

      vertx.eventBus().send("test.config.datastore.manager", event);

    }

  }

  @Override
  public void stop(Promise<Void> promise) throws Exception {

    try {

      // Guards against stop running when start never built the engine.
      if (eventEngine != null) {

        eventEngine.stop(vertx, promise);
      }

    } catch (Exception exception) {

      LOGGER.error(exception);
    }

  }
}
