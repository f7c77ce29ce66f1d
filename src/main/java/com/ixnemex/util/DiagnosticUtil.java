/*
 * Collects a diagnostic bundle on request and keeps the latest statistics for each engine in
 * memory. Messages on "diagnostic.stats" fill the static STATS object, keyed by engine type, and a
 * periodic timer writes it to events/engine-stats.json. A "diagnostic" message runs an external
 * utility for the requested processor type. When the request targets this app instance, the
 * handler also dumps configuration and faulty objects into the diagnostic-logs folder. After every
 * dump has finished, whether it succeeded or not, the folder is zipped and deleted, and in the app
 * case a UI notification names the archive.
 */
package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.ArtifactConfigStore;
import com.ixnemex.store.RemoteEventProcessorCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.zip.ZipUtil;

public class DiagnosticUtil extends AbstractVerticle {
    public static final String MOTADATA_DIAGNOSTIC = "Motadata Diagnostic Logs ";
    /**
     * Static, so every deployed instance of this verticle shares it. Each entry holds the whole
     * latest stats event for one engine type.
     */
    private static final JsonObject STATS = new JsonObject();
    private static final String DIAGNOSTIC_LOGS = "diagnostic-logs";
    /**
     * Ends with a separator, so dump file names can be appended directly, as in PATH +
     * "faulty-objects.json".
     */
    private static final String PATH = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR
            + DIAGNOSTIC_LOGS + GlobalConstants.PATH_SEPARATOR;
    private static final Logger LOGGER = new Logger(DiagnosticUtil.class, "util", "Diagnostic Util");

    @Override
    public void start(final Promise<Void> promise) throws Exception {
        // periodically flushes the latest engine stats to disk
        this.vertx.setPeriodic(MotadataConfigUtil.getEventEngineStatFlushTimerSeconds() * 1000L, timer -> {
            // While no engine has reported yet, nothing is written, so a file left from an earlier
            // run stays as it is.
            if (!STATS.isEmpty()) {
                this.vertx.fileSystem()
                        .writeFileBlocking(GlobalConstants.CURRENT_DIR
                                + GlobalConstants.PATH_SEPARATOR + "events"
                                + GlobalConstants.PATH_SEPARATOR + "engine-stats.json", STATS.toBuffer());
            }
        });

        Bootstrap.vertx().eventBus().localConsumer("diagnostic", message -> {
            final var event = (JsonObject) message.body();
            // The app case holds only when the request's processor UUID equals this instance's
            // registration id (ignoring case) and its type is "app". Any other request gets only
            // the utility's stats, zipped into the working directory instead of uploads.
            final var app = Bootstrap.getRegistrationId()
                    .equalsIgnoreCase(event.getString("remote.event.processor.uuid")) && event.getString("remote.event.processor.type")
                    .equalsIgnoreCase("app");

            // Creates the folder that the dumps below write into when it does not exist yet.
            if (!Bootstrap.vertx().fileSystem().existsBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + DIAGNOSTIC_LOGS)) {
                Bootstrap.vertx().fileSystem().mkdirs(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + DIAGNOSTIC_LOGS);
            }

            final var futures = new ArrayList<Future<Void>>();

            // The stats dump runs for every request. It gets the processor type from the request,
            // not this instance's bootstrap type.
            futures.add(this.dumpStats(event.getString("remote.event.processor.type")));

            // The configuration and faulty-object dumps read this instance's local stores, so they
            // are added only in the app case.
            if (app) {
                futures.add(this.dumpConfigs());
                futures.add(this.dumpFaultyObjects());
            }

            // Future.join waits until every dump has finished, even after one fails, and this
            // handler does not check the result. Zipping therefore goes ahead with whatever files
            // exist; for example, a failed dump because there are no faulty objects still yields
            // an archive.
            Future.join(futures)
                    .onComplete(result -> {
                        LOGGER.info("All Stats are collected, Zipping the Folder...");

                        try {
                            if (app) {
                                // App bundles are written into the uploads folder, under the same
                                // file name that the notification below sends: the diagnostic
                                // prefix, then the bootstrap type, then ".zip".
                                ZipUtil.pack(new File(GlobalConstants.CURRENT_DIR
                                                + GlobalConstants.PATH_SEPARATOR + DIAGNOSTIC_LOGS),
                                        new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR
                                                + "uploads" + GlobalConstants.PATH_SEPARATOR
                                                + MOTADATA_DIAGNOSTIC + Bootstrap.bootstrapType() + ".zip"), true);
                            } else {
                                // Non-app bundles are written directly into the working directory,
                                // with the same name pattern.
                                ZipUtil.pack(new File(GlobalConstants.CURRENT_DIR
                                                + GlobalConstants.PATH_SEPARATOR + DIAGNOSTIC_LOGS),
                                        new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR
                                                + MOTADATA_DIAGNOSTIC + Bootstrap.bootstrapType() + ".zip"), true);
                            }

                            // The source folder is removed after packing, so the next request
                            // collects into a fresh folder. deleteQuietly does not throw when the
                            // folder is missing.
                            FileUtils.deleteQuietly(new File(GlobalConstants.CURRENT_DIR
                                    + GlobalConstants.PATH_SEPARATOR + DIAGNOSTIC_LOGS));

                            if (app) {
                                EventBusConstants.publish(event.getString("session-id"), "ui.notification.diagnostic.zip.available",
                                        new JsonObject().put("file.name", (MOTADATA_DIAGNOSTIC + Bootstrap.bootstrapType() + ".zip")).put("status", "succeed").put("ui.event.uuid", event.getString("ui.event.uuid")));
                            }
                        } catch (final Exception exception) {
                            // A packing or notification error is only logged, and the requester
                            // gets no failure notification.
                            LOGGER.error(exception);
                        }
                    });
        });

        Bootstrap.vertx().eventBus().localConsumer("diagnostic.stats", message -> {
            try {
                final var event = (JsonObject) message.body();

                // Null or empty events, and events without engine.type, are ignored. A report for
                // a known engine type replaces the stored one.
                if (event != null && !event.isEmpty()) {
                    if (event.containsKey("engine.type")) {
                        STATS.put(event.getString("engine.type"), event);
                    }
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        });

        promise.complete();
    }

    /**
     * Writes the list from NMSConstants.getFaultyObjects(false) to faulty-objects.json as
     * pretty-printed JSON. The returned future fails both when the lookup fails and when the list
     * is empty; the join in the diagnostic handler tolerates either failure.
     */
    private Future<Void> dumpFaultyObjects() {
        final var promise = Promise.<Void>promise();

        NMSConstants.getFaultyObjects(false)
                .onComplete(result -> {
                    if (result.succeeded()) {
                        final var items = result.result();

                        if (!items.isEmpty()) {
                            Bootstrap.vertx().fileSystem().writeFileBlocking(PATH + "faulty-objects.json", Buffer.buffer(items.encodePrettily()));

                            LOGGER.info("Collected Faulty Objects...");

                            promise.complete();
                        } else {
                            promise.fail("No Faulty Objects are available...");
                        }
                    } else {
                        promise.fail(result.cause());
                    }
                });

        return promise.future();
    }

    // runs the external diagnostic utility for the given bootstrap type
    private Future<Void> dumpStats(final String bootstrapType) {
        final var promise = Promise.<Void>promise();

        try {
            // In dev mode the "java" command from the system path runs the utility; otherwise the
            // bundled jdk/bin/java under the working directory runs it. The processor type is the
            // only argument passed to diagnostic-utils.jar.
            final var processBuilder = new ProcessBuilder(MotadataConfigUtil.devMode() ? "java" : GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR
                    + "jdk" + GlobalConstants.PATH_SEPARATOR + "bin" + GlobalConstants.PATH_SEPARATOR + "java", "-jar",
                    GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "diagnostic-utils.jar", bootstrapType);

            final var process = processBuilder.start();

            // Hands the process and its builder to WorkerUtil's cleanup timer with a value of 25,
            // alongside the 20-second wait below.
            WorkerUtil.setupCleanupTimer(25, process, processBuilder, -1L, null, null);

            // Blocks the calling thread for up to 20 seconds. The future completes whenever the
            // process exits within that time, whatever its exit code, and fails on timeout.
            final var exited = process.waitFor(20, TimeUnit.SECONDS);

            if (exited) {
                promise.complete();
            } else {
                LOGGER.warn("Error while spawning utility...");

                promise.fail("Error while spawning utility...");
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }

    /**
     * Writes up to two files: deployment-settings.json from the remote event processor config
     * store, enriched from the cache store, and artifacts.json from the artifact store. A file is
     * skipped when its store is empty. The returned future follows the join of the writes that
     * were started, so with no writes it completes at once.
     */
    private Future<Void> dumpConfigs() {
        final var promise = Promise.<Void>promise();

        try {
            final var futures = new ArrayList<Future<Void>>();

            var items = RemoteEventProcessorConfigStore.getStore().getItems();

            if (items != null && !items.isEmpty()) {
                for (var index = 0; index < items.size(); index++) {
                    final var item = items.getJsonObject(index);

                    // Cache fields for the same id are merged over the config fields, so a key
                    // present in both takes the cache value.
                    item.mergeIn(RemoteEventProcessorCacheStore.getStore().getItem(item.getLong("id")));

                    if (item.containsKey("duration")) {
                        // The raw duration number is replaced with DateTimeUtil's converted form
                        // before export.
                        item.put("duration", DateTimeUtil.convertTime(item.getLong("duration")));
                    }

                    // Any positive state duration in the cache store marks the processor as
                    // disabled ("yes"); zero or a negative value gives "no".
                    item.put("disabled", RemoteEventProcessorCacheStore.getStore().getStateDuration(item.getLong("id")) > 0 ? "yes" : "no");
                }

                futures.add(Bootstrap.vertx().fileSystem().writeFile(PATH + "deployment-settings.json", Buffer.buffer(items.encodePrettily())).onComplete(result -> {
                    if (result.succeeded()) {
                        LOGGER.info("Collected RemoteEventProcessor ConfigStore...");
                    } else {
                        LOGGER.warn("Error while Collecting RemoteEventProcessor ConfigStore...");
                    }
                }));
            }

            items = ArtifactConfigStore.getStore().getItems();

            if (items != null && !items.isEmpty()) {
                // The written content comes from a second getItems call, not from the list checked
                // just above.
                futures.add(Bootstrap.vertx().fileSystem().writeFile(PATH + "artifacts.json", Buffer.buffer(ArtifactConfigStore.getStore().getItems().encodePrettily())).onComplete(result -> {
                    if (result.succeeded()) {
                        LOGGER.info("Collected Artifact ConfigStore...");
                    } else {
                        LOGGER.warn("Error while Collecting Artifact ConfigStore...");
                    }
                }));
            }

            // The outer promise succeeds only if every started write succeeded. Otherwise it fails
            // with the join's cause.
            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {
                    promise.tryComplete();
                } else {
                    promise.tryFail(result.cause());
                }
            });
        } catch (final Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }
}
