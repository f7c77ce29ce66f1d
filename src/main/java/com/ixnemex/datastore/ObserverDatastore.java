/*
 * Syncs HA cache and config data between this node and the remote event processor named by uuid,
 * over the event bus. WRITE messages store a received binary cache file under a per-uuid events
 * directory, after checking that the resolved path stays inside it. READ messages send each
 * eligible file in that directory to the observer publication address and delete it once it is
 * sent. A DatastoreEngine on the per-uuid config sync event type passes its events through send,
 * which tags them with this uuid. start sets the directory before registering the consumers, and
 * stop stops the engine only if start created it.
 */
package com.ixnemex.datastore;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Path;

public class ObserverDatastore extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(ObserverDatastore.class, "datastore", "Observer Datastore");

    /**
     * Identifies the remote event processor this verticle serves; it ends the directory name, both
     * consumer addresses and the engine's event type.
     */
    private final String uuid;
    private String path;
    private DatastoreEngine eventEngine;

    public ObserverDatastore(final String uuid) {

        this.uuid = uuid;
    }

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        try {

            // The directory sits under "events" in the current directory and is named from the
            // replaced config sync address, a "-" and the uuid.
            this.path = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR
                    + "events" + GlobalConstants.PATH_SEPARATOR
                    + EventBusConstants.replace("ha.config.manager.sync") + "-"
                    + this.uuid;

            vertx.eventBus().localConsumer("ha.cache.manager.sync." + uuid, message -> {

                final var event = (JsonObject) message.body();

                // The operation field is read as a byte and mapped to the enum; any operation
                // other than WRITE or READ does nothing.
                switch (HAConstants.HASyncOperation.valueOfName(CommonUtil.getByteValue(event.getValue("ha.sync.operation")))) {

                    case WRITE -> {
                        try {

                            if (CommonUtil.debugEnabled()) {

                                LOGGER.debug(String.format("received updated cache file %s ", event.getString("cache.name")));
                            }

                            // Both paths are normalized before the startsWith check, so a name
                            // such as "../x" resolves outside base and is rejected; a name that
                            // resolves to the directory itself is rejected too.
                            final var base = Path.of(this.path).toAbsolutePath().normalize();

                            final var file = base.resolve(event.getString("cache.name")).normalize();

                            if (!file.startsWith(base) || file.equals(base)) {

                                throw new IllegalArgumentException(String.format("invalid cache file name %s", event.getString("cache.name")));
                            }

                            Bootstrap.vertx()
                                    .fileSystem()
                                    .writeFileBlocking(file.toString(), Buffer.buffer(event.getBinary("result")));
                        } catch (final Exception exception) {

                            // Write failures, including rejected names, are only logged; no reply
                            // is sent.
                            LOGGER.error(exception);
                        }
                    }

                    case READ -> {

                        // listFiles returns null when the directory is missing or unreadable, and
                        // READ then sends nothing.
                        final var caches = new File(this.path).listFiles();

                        if (caches != null) {

                            for (final var cache : caches) {

                                // skip the engine's own event files, bookmarks and offset data
                                if (!cache.getName().equalsIgnoreCase("event-files") && !cache.getName().contains("bookmarks") && !cache.getName().endsWith(".dat")) {

                                    final var bytes = vertx.fileSystem().readFileBlocking(this.path + GlobalConstants.PATH_SEPARATOR + cache.getName());

                                    vertx.eventBus().send("publication.motadata.observer",
                                            new JsonObject().put("event.topic", "remote.event.processor ")
                                                    .put("copy.required", false)
                                                    .put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid"))
                                                    .put("event.type", "ha.cache.observer.sync")
                                                    .put("ha.sync.operation", HAConstants.HASyncOperation.READ.getName())
                                                    .put("cache.name", cache.getName())
                                                    .put("result", bytes));


                                    if (CommonUtil.debugEnabled()) {

                                        LOGGER.debug(String.format("cache %s , size %s bytes , read by uuid %s ", cache.getName(), bytes.length(), event.getString("remote.event.processor.uuid")));
                                    }

                                    // The file is deleted right after its bytes are sent, so a
                                    // later READ returns only caches written since this one.
                                    vertx.fileSystem().deleteBlocking(this.path + GlobalConstants.PATH_SEPARATOR + cache.getName());
                                }
                            }
                        }
                    }
                }
            });

            // The engine receives the start promise, and each event it hands over goes out through
            // send.
            this.eventEngine = new DatastoreEngine().setEventType("ha.config.manager.sync." + this.uuid).setPersistEventOffset(true).setStatus(false).setLogger(LOGGER).setEventHandler(event -> send(event)).start(vertx, promise);

            // A message on the ".inactive" address puts the engine status back to false, the value
            // it was created with.
            vertx.eventBus().localConsumer("ha.config.manager.sync." + uuid + ".inactive", message -> this.eventEngine.setStatus(false));
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Sets the uuid, topic and config observer sync type on the event itself before sending it.
     */
    private void send(final JsonObject event) {

        vertx.eventBus().send("publication.motadata.observer", event.put("remote.event.processor.uuid", this.uuid).put("event.topic", "remote.event.processor ").put("event.type", "ha.config.observer.sync"));

        if (CommonUtil.traceEnabled()) {

            LOGGER.trace(String.format("event sent to publication motadata observer %s ", this.uuid));
        }
    }

    @Override
    public void stop(final Promise<Void> promise) throws Exception {

        try {

            // eventEngine stays null when start failed before creating it, and stopping is then
            // skipped.
            if (this.eventEngine != null) {

                this.eventEngine.stop(vertx, promise);
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }
}
