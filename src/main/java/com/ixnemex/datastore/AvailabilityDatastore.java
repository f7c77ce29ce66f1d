/*
 * Drives one availability event type through a DatastoreEngine and watches ping messages for the
 * remote processor whose uuid is taken from that type. The engine hands each event to send. On
 * standalone or primary installs send routes it to the publication write address, and on other
 * installs to the remote sync address. Ping handling counts non-Up pings and, past the configured
 * close timer, tells the type's consumers to close files, then tells them to load again on the
 * next Up ping. The .inactive consumer turns the engine status off.
 */
package com.ixnemex.datastore;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class AvailabilityDatastore extends AbstractVerticle {// event -> datastore ,engine -> processor

  private static final Logger LOGGER = new Logger(AvailabilityDatastore.class, "datastore", "Availability Datastore");

  /**
   * Evaluated once when the class loads, comparing the install mode case-insensitively with the
   * standalone and primary names, so send never re-reads the mode for this choice.
   */
  private final static boolean STANDALONE_OR_PRIMARY =
    Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name()) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name());
  /**
   * Count of non-Up pings since the last reset, compared with the close timer value: with a timer
   * of 60, the count reaching 61 sends the close message and resets it to 0.
   */
  private final AtomicLong duration = new AtomicLong();
  private DatastoreEngine eventEngine;
  /**
   * Set after a close message, so the next Up ping sends one load message before the usual active
   * message.
   */
  private boolean closed = false;
  private String uuid;

  public AvailabilityDatastore() {

  }

  @Override
  public void start(Promise<Void> promise) throws Exception {

    try {

      vertx.eventBus().localConsumer("datastore.ping", message -> {

        var event = (JsonObject) message.body();

        // Pings for other processors arrive on the same address and are ignored.
        if (uuid.equalsIgnoreCase(event.getString("remote.event.processor.uuid"))) {

          if (CommonUtil.traceEnabled()) {

            LOGGER.trace(String.format("updating status for  %s : %s , event type : %s", event.getString("remote.event.processor.uuid"), event.getString("status"), config().getString("event.type")));

          }

          if (event.getString("status").equalsIgnoreCase("Up")) {

            if (closed) {

              vertx.eventBus().send(config().getString("event.type") + ".load", uuid);
              duration.set(0);
              closed = false;

              LOGGER.info(String.format("loading files for : %s ", config().getString("event.type")));

            }

            vertx.eventBus().send(config().getString("event.type") + ".active", uuid);

            LOGGER.debug(String.format("active : type  %s ", config().getString("event.type")));

          } else {

            // counting pings while down; files are closed once the count passes the close timer.

            duration.getAndIncrement();

          }

          // Checked after either branch, so the close fires on the same ping that pushed the count
          // past the limit.
          if (duration.get() > MotadataConfigUtil.getDatastoreFileCloseTimerSeconds()) {

            vertx.eventBus().send(config().getString("event.type") + ".close", uuid);

            duration.set(0);
            closed = true;

            LOGGER.info(String.format("closing files for : %s ", config().getString("event.type")));

          }

        }

      });

      /*  localConsumer for calling datastore run retention.   */
      vertx.eventBus().localConsumer("event.datastore.retention.trigger", (Handler<Message<Long>>) message -> DatastoreConstants.runRetention(config().getString("event.type"), DateTimeUtil.currentMilliSeconds() - TimeUnit.DAYS.toMillis(MotadataConfigUtil.getDatastoreRetentionDays()), LOGGER));

      // The start promise is passed to the engine, which is built with its status off, the same
      // state the .inactive consumer returns it to.
      eventEngine = new DatastoreEngine().setEventType(config().getString("event.type")).setPersistEventOffset(true).setEventQueueSize(MotadataConfigUtil.getAvailabilityDatastoreEngineQueueSize()).setStatus(false).setLogger(LOGGER).setEventHandler(event -> send(event)).start(vertx, promise);

      // The uuid is the fourth dot-separated segment of the event type, e.g. a.b.c.node1 gives
      // node1; a type with fewer than four segments throws here and the catch below only logs it.
      uuid = config().getString("event.type").split("\\.")[3];

      vertx.eventBus().localConsumer(config().getString("event.type") + ".inactive", message -> {

        LOGGER.debug(String.format("inactivate : type  %s ", config().getString("event.type")));

        eventEngine.setStatus(false);

      });

    } catch (Exception exception) {

      LOGGER.error(exception);
    }

  }

  // send event s to remote or publication based on installation mode.
  private void send(JsonObject event) {

    if (STANDALONE_OR_PRIMARY) {

      // put changes the event object itself, so the uuid and topic also appear in the dev-mode
      // copy sent below.
      vertx.eventBus().send("publication.datastore.write." + DatastoreConstants.DatastoreCategory.AVAILABILITY.getName(), event.put("remote.event.processor.uuid", uuid).put("event.topic", "datastore.broker.operation "));//publication address

      if (CommonUtil.traceEnabled()) {

        LOGGER.trace(String.format("event sent to datastore %s , timestamp : %s", uuid, event.getLong("event.timestamp")));

      }

    } else {

      // Besides the uuid, the event gets the install mode and the availability category name, and
      // its event type is replaced before it goes to the remote address.
      vertx.eventBus().send("remote", event.put("remote.event.processor.uuid", uuid).put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).put("datastore.category", DatastoreConstants.DatastoreCategory.AVAILABILITY.getName()).put("event.type", "ha.datastore.secondary.sync"));//remote address

      if (CommonUtil.traceEnabled()) {

        LOGGER.trace(String.format("datastore event sent to primary app with timestamp : %s ", event.getLong("event.timestamp")));
      }

    }

    if (MotadataConfigUtil.devMode()) {//testing submit

      vertx.eventBus().send("test.datastore.availability", event);

    }
  }


  @Override
  public void stop(Promise<Void> promise) throws Exception {

    try {

      // The stop promise is handed to the engine that start created.
      eventEngine.stop(vertx, promise);

    } catch (Exception exception) {

      LOGGER.error(exception);
    }

  }

}
