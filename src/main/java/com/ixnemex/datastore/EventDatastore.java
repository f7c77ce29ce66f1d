/*
 * Forwards buffered event-category records for one remote event processor. A DatastoreEngine
 * stores events and hands them back in batches. Each batch goes to the datastore write publication
 * on a standalone or primary install, or to the remote address as an HA sync otherwise. Pings for
 * this processor's uuid drive the engine: an Up status activates a batch, and enough non-Up pings
 * close the store files until a later Up reloads them.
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

import java.util.concurrent.atomic.AtomicLong;

public class EventDatastore extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(EventDatastore.class, "datastore", "Event Datastore");

    /**
     * Computed once when the class loads; it picks the send target for every event.
     */
    private static final boolean STANDALONE_OR_PRIMARY = Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name()) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name());

    /**
     * Counts non-Up pings since the files were last closed or reloaded; an Up ping while the files
     * are open does not reset it.
     */
    private final AtomicLong duration = new AtomicLong();
    private DatastoreEngine eventEngine;
    /**
     * Set after `.close` is sent, so the next Up ping sends `.load` before activating.
     */
    private boolean closed = false;
    private String uuid;

    @Override
    public void start(Promise<Void> promise) throws Exception {
        try {
            vertx.eventBus().localConsumer("datastore.ping", (Handler<Message<JsonObject>>) message -> {
                final JsonObject event = message.body();
                // Pings for other processors are ignored; the uuid match ignores case.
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
                        duration.getAndIncrement();
                    }

                    // A count of pings is compared, not elapsed time: with a limit of 60, the 61st
                    // non-Up ping closes the files.
                    if (duration.get() > MotadataConfigUtil.getDatastoreFileCloseTimerSeconds()) {
                        vertx.eventBus().send(config().getString("event.type") + ".close", uuid);
                        duration.set(0);
                        closed = true;
                        LOGGER.info(String.format("closing files for : %s ", config().getString("event.type")));
                    }
                }
            });

            // The retention cutoff is now minus the configured days in milliseconds; 7 days moves
            // it back 604800000 ms.
            vertx.eventBus().localConsumer("event.datastore.retention.trigger", (Handler<Message<Object>>) message -> DatastoreConstants.runRetention(config().getString("event.type"), DateTimeUtil.currentMilliSeconds() - (MotadataConfigUtil.getDatastoreRetentionDays() * 86400000L), LOGGER));

            // The engine starts with its gate closed, so events only accumulate until the first Up
            // ping. It receives this verticle's promise, so deployment finishes only when the
            // helper does.
            eventEngine = new DatastoreEngine()
                    .setEventType(config().getString("event.type"))
                    .setPersistEventOffset(true).setStatus(false)
                    .setEventQueueSize(MotadataConfigUtil.getEventDatastoreEngineQueueSize())
                    .setLogger(LOGGER)
                    .setEventHandler(event -> {
                        this.send(event);
                    }).start(vertx, promise);
            // The uuid is the fourth dot-separated segment of the event type, e.g. `a.b.c.p1`
            // gives `p1`. A type with fewer segments throws, and the exception is only logged.
            uuid = config().getString("event.type").split("\\.")[3];

            vertx.eventBus().localConsumer(config().getString("event.type") + ".inactive", (Handler<Message<String>>) message -> {
                LOGGER.debug(String.format("inactivate : type  %s ", config().getString("event.type")));
                // Closes the engine's gate after each drained batch, so draining resumes only on a
                // later Up ping.
                eventEngine.setStatus(false);
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Both branches add fields to the event in place, so the dev-mode test copy carries them too.
     */
    private void send(final JsonObject event) {
        if (STANDALONE_OR_PRIMARY) {

            vertx.eventBus().send("publication.datastore.write." + DatastoreConstants.DatastoreCategory.EVENT.getName(), event.put("remote.event.processor.uuid", uuid)
                    .put("event.topic", "datastore.broker.operation "));
            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("event sent to datastore %s , timestamp : %s", uuid, event.getLong("event.timestamp")));

            }
        } else {
            vertx.eventBus().send("remote", event.put("remote.event.processor.uuid", uuid).put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).put("datastore.category", DatastoreConstants.DatastoreCategory.EVENT.getName()).put("event.type", "ha.datastore.secondary.sync"));
            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("datastore event sent to primary app with timestamp : %s ", event.getLong("event.timestamp")));

            }
        }
        if (MotadataConfigUtil.devMode()) {
            vertx.eventBus().send("test.datastore.event", event);
        }
    }

    /**
     * The engine undeploys its helper, which saves and closes the store, and completes the promise
     * itself.
     */
    @Override
    public void stop(Promise<Void> promise) throws Exception {
        try {
            eventEngine.stop(vertx, promise);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }
}
