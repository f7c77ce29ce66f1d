/*
 * Coordinates high-availability sync between remote event processors and runs in one of two roles,
 * chosen once in start from the bootstrap type. In the observer role it registers processors by
 * uuid and installation mode, persisting them to bookmarks.json and starting a datastore engine
 * for each. It relays config and cache sync events from the sender to every other registered
 * processor, and tracks per-uuid contact times in durations. Every 30 seconds it marks silent
 * processors, publishes heartbeats and writes durations to a compressed cache file. In the other
 * role it decodes framed sync events into config or compliance DB operations and answers each on
 * replyTopic, while a timer polls the observer with READ requests.
 */
package com.ixnemex.ha;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.BackupProfile;
import com.ixnemex.datastore.ConfigDatastore;
import com.ixnemex.datastore.ObserverDatastore;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class Observer extends AbstractVerticle {


    private final static Logger LOGGER = new Logger(Observer.class, "ha", "Observer");

    /**
     * Maps each registered processor uuid to its installation mode. An entry is added only after
     * that uuid's datastore engine starts successfully. The map is the fan-out target list for
     * relayed sync events and the recipient list for heartbeats, and it is saved whole to
     * bookmarks.json.
     */
    private final Map<String, String> items = new HashMap<>();

    /**
     * Per-uuid JsonObject with event.timestamp (seconds of the last contact), duration (seconds
     * when the entry was created or last marked down) and an optional status. It is sent whole in
     * every heartbeat and persisted to the observer cache file.
     */
    private final JsonObject durations = new JsonObject();

    /**
     * Set only in the non-observer role, so stop uses null here to tell the two roles apart.
     */
    private EventEngine eventEngine;

    /**
     * Assigned first in start because every DB handler and every decode failure path sends its
     * context back on this topic.
     */
    private String replyTopic;

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        try {

            replyTopic = "ha.config.observer.sync.reply";

            // Compares enum names case-insensitively; any bootstrap type other than OBSERVER takes
            // the processor branch below.
            if (Bootstrap.bootstrapType().name().equalsIgnoreCase(GlobalConstants.BootstrapType.OBSERVER.name())) {


                try {

                    // Runs before the consumers are registered, but its engine starts finish
                    // asynchronously, so restored uuids can join items after registrations have
                    // already begun arriving.
                    load();

                    // Every registration replaces the durations entry for its uuid, even a
                    // duplicate one, which resets both times to now and drops any Not Running
                    // status. An engine is started only when the uuid is new and no registered
                    // uuid already holds the same installation mode, so each mode has at most one
                    // processor. Example: with items {a: PRIMARY}, a registration from b with
                    // PRIMARY only logs that the entry exists, yet durations still gains b.
                    MessageConsumer<JsonObject> messageConsumer = vertx.eventBus().localConsumer("registration", message -> {

                        LOGGER.info(String.format("event %s ", message.body().encode()));

                        final String uuid = message.body().getString("remote.event.processor.uuid");

                        durations.put(uuid, new JsonObject().put("event.timestamp", DateTimeUtil.currentSeconds()).put("duration", DateTimeUtil.currentSeconds()));

                        if (!items.containsKey(uuid) && !items.containsValue(message.body().getString("remote.event.processor.installation.mode"))) {

                            Bootstrap.startEngine(new ObserverDatastore(uuid), ObserverDatastore.class.getSimpleName() + " " + uuid, null).onComplete(engineResult -> {

                                if (engineResult.succeeded()) {

                                    // Added only on success, so a failed engine start leaves the
                                    // uuid unregistered and a later registration retries it.
                                    items.put(uuid, message.body().getString("remote.event.processor.installation.mode"));

                                    LOGGER.info(String.format("%s app registration event completed...", uuid));

                                    // Rewrites the whole bookmarks file under an items key, which
                                    // is the shape load reads back on the next start.
                                    Bootstrap.vertx().fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "bookmarks.json", Buffer.buffer(new JsonObject().put("items", items).encodePrettily().getBytes()));

                                } else {
                                    LOGGER.error(engineResult.cause());
                                }
                            });
                        } else {
                            LOGGER.info(String.format("entry already exist : %s ", message.body().encode()));
                        }
                    });

                    messageConsumer.exceptionHandler(LOGGER::error);

                    vertx.eventBus().localConsumer("ha.config.observer.sync", message -> {

                        final JsonObject event = ((JsonObject) message.body());

                        if (CommonUtil.traceEnabled()) {
                            LOGGER.trace(String.format("request received for uuid %s operation type : %s ", event.getString("remote.event.processor.uuid"), event.getValue("ha.sync.operation")));
                        }
                        // The operation value is converted to a byte and mapped to the enum. WRITE
                        // and DELETE are accepted and ignored here.
                        switch (HAConstants.HASyncOperation.valueOfName(CommonUtil.getByteValue(event.getValue("ha.sync.operation")))) {
                            case SAVE: {

                                // Fans the event out to each registered uuid except the sender, on
                                // that uuid's config manager topic. The sender's own entry only
                                // has its timestamp refreshed. Example: with items {a, b, c} and
                                // sender b, a and c receive the event and b's event.timestamp
                                // becomes now. A sender missing from items gets no refresh, and
                                // every registered uuid receives the event.
                                items.keySet().forEach(uuid -> {

                                    if (!uuid.equalsIgnoreCase(event.getString("remote.event.processor.uuid"))) {

                                        // Dev mode only; log itself prints only when debug logging
                                        // is on.
                                        if (MotadataConfigUtil.devMode()) {
                                            log(event);
                                        }

                                        vertx.eventBus().send("ha.config.manager.sync." + uuid, event);

                                    } else {
                                        // Expects a durations entry for the sender, created by
                                        // registration or restored from the cache file. Putting
                                        // only event.timestamp keeps any status and duration
                                        // already stored.
                                        durations.put(event.getString("remote.event.processor.uuid"), durations.getJsonObject(event.getString("remote.event.processor.uuid")).put("event.timestamp", DateTimeUtil.currentSeconds()));
                                    }
                                });

                            }

                            break;

                            case READ: {

                                // A registered sender gets its own uuid on its .active topic and a
                                // timestamp refresh. An unregistered uuid instead gets an
                                // ha.acknowledgement of the CONFIG sync type published back to it.
                                if (items.containsKey(event.getString("remote.event.processor.uuid"))) {
                                    vertx.eventBus().send("ha.config.manager.sync." + event.getString("remote.event.processor.uuid") + ".active", event.getString("remote.event.processor.uuid"));

                                    durations.put(event.getString("remote.event.processor.uuid"), durations.getJsonObject(event.getString("remote.event.processor.uuid")).put("event.timestamp", DateTimeUtil.currentSeconds()));

                                } else {

                                    vertx.eventBus().send("publication.motadata.observer", new JsonObject()
                                            .put("event.topic", "remote.event.processor ")
                                            .put("copy.required", false)
                                            .put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid"))
                                            .put("event.type", "ha.acknowledgement").put("ha.sync.type", HAConstants.HASyncType.CONFIG.getName()));
                                }
                            }
                            break;

                            case WRITE:
                                break;

                            case DELETE:

                                break;

                        }

                    });

                    // Cache sync mirrors the config consumer. WRITE fans out to every other
                    // registered uuid. READ echoes the event to the sender's own cache manager
                    // topic without checking that the sender is registered, then refreshes its
                    // timestamp.
                    vertx.eventBus().localConsumer("ha.cache.observer.sync", message -> {

                        final JsonObject event = ((JsonObject) message.body());

                        switch (HAConstants.HASyncOperation.valueOfName(CommonUtil.getByteValue(event.getValue("ha.sync.operation")))) {

                            case WRITE: {

                                items.keySet().forEach(uuid -> {

                                    if (!uuid.equalsIgnoreCase(event.getString("remote.event.processor.uuid"))) {

                                        if (CommonUtil.debugEnabled()) {
                                            LOGGER.debug(String.format("writing cache %s for uuid %s ", event.getString("cache.name"), uuid));
                                        }

                                        vertx.eventBus().send("ha.cache.manager.sync." + uuid, event);

                                    } else {
                                        durations.put(event.getString("remote.event.processor.uuid"), durations.getJsonObject(event.getString("remote.event.processor.uuid")).put("event.timestamp", DateTimeUtil.currentSeconds()));
                                    }
                                });
                            }
                            break;

                            case READ: {

                                vertx.eventBus().send("ha.cache.manager.sync." + event.getString("remote.event.processor.uuid"), event);

                                durations.put(event.getString("remote.event.processor.uuid"), durations.getJsonObject(event.getString("remote.event.processor.uuid")).put("event.timestamp", DateTimeUtil.currentSeconds()));
                            }

                            break;

                            case DELETE:

                                break;
                        }

                    });

                    // Resolved once at startup and reused unchanged in every heartbeat.
                    final String ipAddress = CommonUtil.getIPAddresses().getFirst();

                    final String hostName = CommonUtil.getHostName();

                    // Each 30-second tick first marks silent processors, then publishes
                    // heartbeats, then persists durations on a worker thread.
                    vertx.setPeriodic(30 * 1000 /* 30 seconds */, timer -> {

                        try {
                            // mark apps without a heartbeat for more than 60 seconds as not running
                            for (Map.Entry<String, String> entry : items.entrySet()) {

                                final JsonObject duration = durations.getJsonObject(entry.getKey());

                                // Marks a uuid that has a durations entry, has been silent for
                                // more than 60 seconds and is not already Not Running. Example:
                                // timestamp 1000 and now 1065 give 65 > 60, so status becomes Not
                                // Running and duration becomes 1065. At 1095 the entry is skipped
                                // because it is already down, so duration keeps the time the
                                // processor was marked down. Later timestamp refreshes keep the
                                // status; only a new registration clears it.
                                if (duration != null && (DateTimeUtil.currentSeconds() - duration.getLong("event.timestamp", GlobalConstants.DUMMY_ID) > 60L) && (!duration.containsKey("status") || !duration.getString("status").equalsIgnoreCase("Not Running"))) {

                                    durations.put(entry.getKey(), duration.put("status", "Not Running").put("duration", DateTimeUtil.currentSeconds()));
                                }
                            }

                            // Each heartbeat carries the whole durations object, so every
                            // processor receives the status of all processors, not only its own.
                            for (Map.Entry<String, String> entry : items.entrySet()) {

                                vertx.eventBus().send("publication.motadata.observer", new JsonObject().put("event.topic", "remote.event.processor ")
                                        .put("copy.required", false).put("duration", durations).put("remote.event.processor.uuid", entry.getKey()).put("object.ip", ipAddress).put("object.host", hostName).put("event.type", "observer.heartbeat"));


                                LOGGER.info(String.format("heartbeat send to app : %s ", entry.getKey()));
                            }
                        } catch (final Exception exception) {
                            LOGGER.error(exception);
                        }

                        // Runs on a worker thread so the blocking file calls stay off the event
                        // loop. It runs on every tick, even when the heartbeat pass above threw.
                        Bootstrap.vertx().executeBlocking(internalPromise -> {

                            try {

                                // Creates the file when it is missing. When durations is empty or
                                // compression yields no bytes, nothing is written and earlier
                                // content stays. load reads this file back through
                                // CodecUtil.toJSONObject.
                                if (!vertx.fileSystem().existsBlocking(HAConstants.OBSERVER_CACHE)) {
                                    vertx.fileSystem().createFileBlocking(HAConstants.OBSERVER_CACHE);
                                }

                                if (!durations.isEmpty()) {
                                    final byte[] bytes = CodecUtil.compress(durations.encode());
                                    if (bytes != null && bytes.length > 0) {
                                        vertx.fileSystem().writeFileBlocking(HAConstants.OBSERVER_CACHE, Buffer.buffer(bytes));

                                        LOGGER.info(String.format("observer cache has been written with bytes size : %s ", bytes.length));
                                    }
                                }

                            } catch (Exception exception) {
                                LOGGER.error(exception);
                            }
                            internalPromise.complete();
                        });

                    });

                } catch (final Exception exception) {

                    // Setup failures are only logged, and the promise below is still completed, so
                    // the verticle deploys even if some consumers or the timer were never
                    // registered.
                    LOGGER.error(exception);
                }

                promise.complete();

            } else {

                // Processor role: sync events are consumed one at a time, with a queue size of 1,
                // blocking handling and persisted offsets, and each event goes to decodeEvent. The
                // deployment promise is handed to the engine's start, and this branch never
                // completes it itself.
                eventEngine = new EventEngine().setEventType("ha.config.observer.sync")

                        .setPersistEventOffset(true)
                        .setBlockingEvent(true)
                        .setEventQueueSize(1)
                        .setEventHandler(event -> decodeEvent(event))
                        .setLogger(LOGGER).start(vertx, promise);

                // Received cache files are written under the config directory by updateCache.
                vertx.eventBus().localConsumer("ha.cache.observer.sync", message -> {

                    updateCache((JsonObject) message.body());

                });

                // A PRIMARY processor starts its ConfigDatastore first and begins polling only
                // after that engine starts. A failed start is logged, and no polling begins.
                if (Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {

                    Bootstrap.startEngine(new ConfigDatastore(Bootstrap.getRegistrationId()), ConfigDatastore.class.getSimpleName(), null).onComplete(engineResult -> {

                        if (engineResult.succeeded()) {

                            vertx.setPeriodic(MotadataConfigUtil.getConfigDBPollTimerSeconds(), timer -> {

                                // Outside the test environment the observer publisher port must
                                // answer first, otherwise the tick only warns. In test the check
                                // is skipped and both READ requests are always sent.
                                if (!MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test") && !PortUtil.isConnected(MotadataConfigUtil.getRemoteEventObserverPublisher(), MotadataConfigUtil.getMotadataObserverEventPublisherPort(), GlobalConstants.PORT_TIMEOUT_SECONDS)) {
                                    LOGGER.warn(String.format("Observer server is down , address : %s ", MotadataConfigUtil.getRemoteEventObserverPublisher() + ":" + MotadataConfigUtil.getMotadataObserverEventPublisherPort()));
                                } else {

                                    vertx.eventBus().send("ha.observer", new JsonObject().put("event.type", "ha.config.observer.sync").put("ha.sync.operation", HAConstants.HASyncOperation.READ.getName()).put("installation.mode", Bootstrap.getInstallationMode()).put("remote.event.processor.uuid", Bootstrap.getRegistrationId()));

                                    vertx.eventBus().send("ha.observer", new JsonObject().put("event.type", "ha.cache.observer.sync").put("ha.sync.operation", HAConstants.HASyncOperation.READ.getName()).put("installation.mode", Bootstrap.getInstallationMode()).put("remote.event.processor.uuid", Bootstrap.getRegistrationId()));

                                    LOGGER.info(String.format("%s app server sent event request to observer", GlobalConstants.InstallationMode.PRIMARY.name()));

                                }

                                // Checked after the sends, so the tick on which sync is done still
                                // sends its READ requests before the timer is cancelled.
                                if (Bootstrap.syncDone()) {
                                    vertx.cancelTimer(timer);
                                }
                            });
                        } else {
                            LOGGER.error(engineResult.cause());
                        }

                    });

                } else {

                    // Non-primary processors always check the port, test environment included, and
                    // their timer is never cancelled.
                    vertx.setPeriodic(MotadataConfigUtil.getConfigDBPollTimerSeconds(), timer -> {

                        if (PortUtil.isConnected(MotadataConfigUtil.getRemoteEventObserverPublisher(), MotadataConfigUtil.getMotadataObserverEventPublisherPort(), GlobalConstants.PORT_TIMEOUT_SECONDS)) {

                            vertx.eventBus().send("ha.observer", new JsonObject().put("event.type", "ha.config.observer.sync").put("ha.sync.operation", HAConstants.HASyncOperation.READ.getName()).put("installation.mode", Bootstrap.getInstallationMode()).put("remote.event.processor.uuid", Bootstrap.getRegistrationId()));

                            vertx.eventBus().send("ha.observer", new JsonObject().put("event.type", "ha.cache.observer.sync").put("ha.sync.operation", HAConstants.HASyncOperation.READ.getName()).put("installation.mode", Bootstrap.getInstallationMode()).put("remote.event.processor.uuid", Bootstrap.getRegistrationId()));

                        } else {
                            LOGGER.warn(String.format("Observer server is down , address : %s ", MotadataConfigUtil.getRemoteEventObserverPublisher() + ":" + MotadataConfigUtil.getMotadataObserverEventPublisherPort()));
                        }
                    });

                }
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);

            // Reached only for failures outside the observer branch's inner catch, such as an
            // error while building the event engine.
            promise.fail(exception);

        }
    }

    /**
     * Restores registrations from bookmarks.json, starting an engine for each saved uuid and
     * adding it to items only when that start succeeds. A missing or zero-length file, or an empty
     * JSON object, restores nothing. Durations are restored from the cache file only inside the
     * non-empty branch. A non-empty file without an items object makes the loop throw, which the
     * outer catch logs, and the cache restore is then skipped.
     */
    private void load() {

        try {

            final File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "bookmarks.json");

            if (file.exists() && file.length() > 0) {

                final JsonObject context = new JsonObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));

                if (!context.isEmpty()) {

                    for (Map.Entry<String, Object> item : context.getJsonObject("items")) {

                        // Engine starts are asynchronous, so items fills in as each start
                        // completes and not in file order.
                        Bootstrap.startEngine(new ObserverDatastore(item.getKey()), ObserverDatastore.class.getSimpleName() + " " + item.getKey(), null).onComplete(result -> {

                            if (result.succeeded()) {

                                items.put(item.getKey(), CommonUtil.getString(item.getValue()));

                                LOGGER.info(String.format("%s app loaded .. : %s ", item.getKey(), ObserverDatastore.class.getSimpleName() + " " + item.getKey()));

                            } else {
                                LOGGER.error(result.cause());
                            }

                        });

                    }

                    // Restores durations on a worker thread. mergeIn lets cached entries replace
                    // any entries with the same uuid that are already present.
                    Bootstrap.vertx().executeBlocking(promise -> {

                        try {
                            Buffer buffer = Bootstrap.vertx().fileSystem().existsBlocking(HAConstants.OBSERVER_CACHE) ? Bootstrap.vertx().fileSystem().readFileBlocking(HAConstants.OBSERVER_CACHE) : null;
                            if (buffer != null && buffer.length() > 0) {
                                final JsonObject cache = CodecUtil.toJSONObject(buffer.getBytes());
                                durations.mergeIn(cache);
                            }
                        } catch (Exception exception) {
                            LOGGER.error(exception);
                        }

                        promise.complete();
                    });

                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Writes the binary result field to the file named by cache.name under the config directory.
     * Names that resolve outside it are rejected, for example ../bookmarks.json. No reply is sent
     * from this path.
     */
    private void updateCache(final JsonObject context) {

        try {
            LOGGER.info(String.format("received updated cache file %s ", context.getString("cache.name")));

            final String path = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + context.getString("cache.name");

            if (isInsideConfigDir(path)) {

                // Replaces the whole file with the received bytes.
                Bootstrap.vertx().fileSystem().writeFileBlocking(path, Buffer.buffer(context.getBinary("result")));

            } else {
                LOGGER.warn(String.format("invalid cache file %s ", context.getString("cache.name")));
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

        }
    }

    /**
     * Tags the context with remote.address observer, which every DB call below passes along as the
     * remote address. It acts only when ha.sync.operation is present, and it dispatches on the
     * database name. With no operation, no database or an unknown database name, no reply is sent
     * from here. An exception replies with the context as it stands.
     */
    private void update(final JsonObject context) {

        try {

            context.put("remote.address", "observer");

            if (context.containsKey("ha.sync.operation")) {

                if (context.containsKey("database")) {

                    LOGGER.info(String.format("request received to update %s ", context.getString("database")));

                    if (context.getString("database").equalsIgnoreCase(BackupProfile.BackupProfileType.CONFIG_DB.getName())) {

                        updateConfigDB(context);

                    } else if (context.getString("database").equalsIgnoreCase("Compliance DB")) {

                        updateComplianceDB(context);

                    }

                } else {
                    LOGGER.warn(String.format("Invalid context : %s ", context.encode()));
                }
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

            vertx.eventBus().send(replyTopic, context);
        }

    }

    /**
     * Applies one config DB operation from the decoded context and sends the context back on
     * replyTopic once the operation finishes, whether it succeeded or failed. SAVE, UPDATE,
     * UPDATE_ALL and UPSERT use only the first entry of db.documents, while SAVE_ALL passes the
     * whole array.
     */
    private void updateConfigDB(final JsonObject context) {

        final String collection = context.getString("collection");

        final HAConstants.HASyncOperation type = HAConstants.HASyncOperation.valueOfName(CommonUtil.getByteValue(context.getValue("ha.sync.operation")));

        if (collection != null && CommonUtil.debugEnabled()) {
            LOGGER.debug(String.format("performing config DB operation %s on collection %s", type, collection));
        }

        switch (type) {

            case SAVE: {

                // A SAVE that carries event.router.config is a cache file transfer, not a DB
                // write. The file is written synchronously and the reply goes out at once.
                if (!context.containsKey("event.router.config")) {
                    Bootstrap.configDBService().save(collection, context.getJsonArray("db.documents").getJsonObject(0), context.getString("user.name"), context.getString("remote.address"), result -> {

                        if (result.succeeded()) {

                            if (CommonUtil.debugEnabled()) {

                                LOGGER.debug(String.format("collection %s , type %s successfully", collection, type));
                            }

                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace(String.format("context : %s", CommonUtil.removeSensitiveFields(context.getJsonArray("db.documents").getJsonObject(0), true).encode()));
                            }

                        } else {

                            LOGGER.error(result.cause());

                            LOGGER.warn(String.format("error found in %s ", context.encodePrettily()));
                        }

                        vertx.eventBus().send(replyTopic, context);
                    });

                } else {

                    final String cacheFile = context.getString("cache.name");

                    // A blank name or a null or zero-length result skips the write, but the reply
                    // below is still sent.
                    if (CommonUtil.isNotNullOrEmpty(cacheFile) && context.getBinary("result") != null && context.getBinary("result").length > 0) {

                        if (CommonUtil.debugEnabled()) {
                            LOGGER.debug(String.format("received updated cache file %s ", cacheFile));
                        }

                        final String path = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + cacheFile;

                        // The same containment rule as updateCache stops names that resolve
                        // outside the config directory.
                        if (isInsideConfigDir(path)) {

                            Bootstrap.vertx().fileSystem().writeFileBlocking(path, Buffer.buffer(context.getBinary("result")));

                        } else {
                            LOGGER.warn(String.format("invalid cache file %s ", cacheFile));
                        }
                    }

                    vertx.eventBus().send(replyTopic, context);

                }
            }

            break;

            case SAVE_ALL: {
                Bootstrap.configDBService().saveAll(collection, context.getJsonArray("db.documents"), context.getString("user.name"), context.getString("remote.address"), result -> {

                    if (result.succeeded()) {

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.debug(String.format("collection %s , type %s successfully", collection, type));
                        }

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("context : %s", CommonUtil.removeSensitiveFields(context.getJsonArray("db.documents").getJsonObject(0), true).encode()));
                        }

                    } else {

                        LOGGER.error(result.cause());

                        LOGGER.warn(String.format("error found in %s ", context.encodePrettily()));
                    }

                    vertx.eventBus().send(replyTopic, context);
                });
            }

            break;

            case UPDATE: {

                Bootstrap.configDBService().update(collection, context.getJsonObject("db.query"), context.getJsonArray("db.documents").getJsonObject(0), context.getString("user.name"), context.getString("remote.address"), result -> {

                    if (result.succeeded()) {

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.debug(String.format("collection %s , type %s successfully", collection, type));
                        }

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("context : %s", CommonUtil.removeSensitiveFields(context.getJsonArray("db.documents").getJsonObject(0), true).encode()));
                        }

                    } else {

                        LOGGER.error(result.cause());

                        LOGGER.warn(String.format("error found in %s ", context.encodePrettily()));
                    }

                    vertx.eventBus().send(replyTopic, context);
                });

            }

            break;


            case UPDATE_ALL: {

                Bootstrap.configDBService().updateAll(collection, context.getJsonObject("db.query"), context.getJsonArray("db.documents").getJsonObject(0), context.getString("user.name"), context.getString("remote.address"), result -> {

                    if (result.succeeded()) {

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.debug(String.format("collection %s , type %s successfully", collection, type));
                        }

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("context : %s", CommonUtil.removeSensitiveFields(context.getJsonArray("db.documents").getJsonObject(0), true).encode()));
                        }

                    } else {

                        LOGGER.error(result.cause());

                        LOGGER.warn(String.format("error found in %s ", context.encodePrettily()));
                    }

                    vertx.eventBus().send(replyTopic, context);
                });

            }

            break;

            case UPSERT:
                // The acting user is fixed to admin here instead of the context's user.name.
                Bootstrap.configDBService().upsert(collection, context.getJsonObject("db.query"), context.getJsonArray("db.documents").getJsonObject(0), "admin", context.getString("remote.address"), result -> {

                    if (result.succeeded()) {

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.debug(String.format("collection %s , type %s successfully", collection, type));
                        }

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("context : %s", CommonUtil.removeSensitiveFields(context.getJsonArray("db.documents").getJsonObject(0), true).encode()));
                        }

                    } else {

                        LOGGER.error(result.cause());

                        LOGGER.warn(String.format("error found in %s ", context.encodePrettily()));
                    }

                    vertx.eventBus().send(replyTopic, context);
                });

                break;

            case DELETE: {
                // Delete and delete-all take only db.query. Their trace logging masks sensitive
                // fields of the whole context, not of a document.
                Bootstrap.configDBService().delete(collection, context.getJsonObject("db.query"), context.getString("user.name"), context.getString("remote.address"), result -> {

                    if (result.succeeded()) {

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.debug(String.format("collection %s , type %s successfully", collection, type));

                        }

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("context : %s", CommonUtil.removeSensitiveFields(context, true).encode()));
                        }

                    } else {
                        LOGGER.error(result.cause());

                        LOGGER.warn(String.format("error found in %s ", context.encodePrettily()));
                    }

                    vertx.eventBus().send(replyTopic, context);
                });
            }
            break;

            case DELETE_ALL: {
                Bootstrap.configDBService().deleteAll(collection, context.getJsonObject("db.query"), context.getString("user.name"), context.getString("remote.address"), result -> {

                    if (result.succeeded()) {

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.trace(String.format("collection %s , type %s successfully", collection, type));
                        }

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("context : %s", CommonUtil.removeSensitiveFields(context, true).encode()));
                        }

                    } else {
                        LOGGER.error(result.cause());

                        LOGGER.warn(String.format("error found in %s ", context.encodePrettily()));
                    }

                    vertx.eventBus().send(replyTopic, context);

                });
            }
            break;

            case DROP:

                // Only failures are logged. Success is silent, but it is still answered.
                Bootstrap.configDBService().drop(collection, result -> {

                    if (result.failed()) {
                        LOGGER.error(result.cause());

                        LOGGER.warn(String.format("error found in %s ", context.encodePrettily()));
                    }

                    vertx.eventBus().send(replyTopic, context);
                });
                break;

            // Operations with no case here, such as READ or WRITE, are answered immediately and
            // unchanged, so every operation that reaches this method produces a reply.
            default:

                vertx.eventBus().send(replyTopic, context);
        }
    }

    /**
     * Handles SAVE, SAVE_ALL and DELETE against the compliance DB and replies on replyTopic after
     * each one completes. Every other operation is answered immediately. The failure logs mask
     * sensitive fields of the context.
     */
    private void updateComplianceDB(final JsonObject context) {

        final String collection = context.getString("collection");

        final HAConstants.HASyncOperation type = HAConstants.HASyncOperation.valueOfName(CommonUtil.getByteValue(context.getValue("ha.sync.operation")));

        LOGGER.info(String.format("performing compliance DB operation %s on collection %s", type, collection));

        switch (type) {

            case SAVE: {
                Bootstrap.complianceDBService().save(collection, context.getJsonArray("db.documents").getJsonObject(0), context.getString("user.name"), context.getString("remote.address"), result -> {

                    if (result.succeeded()) {

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.debug(String.format("collection %s , type %s successfully", collection, type));
                        }

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("context : %s", CommonUtil.removeSensitiveFields(context.getJsonArray("db.documents").getJsonObject(0), true).encode()));
                        }

                    } else {
                        LOGGER.error(result.cause());

                        LOGGER.warn(String.format("Failed to update compliance DB context :%s ", CommonUtil.removeSensitiveFields(context, true).encode()));
                    }

                    vertx.eventBus().send(replyTopic, context);
                });
            }
            break;

            case SAVE_ALL: {
                Bootstrap.complianceDBService().saveAll(collection, context.getJsonArray("db.documents"), context.getString("user.name"), context.getString("remote.address"), result -> {

                    if (result.succeeded()) {

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.debug(String.format("collection %s , type %s successfully", collection, type));
                        }

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("context : %s", CommonUtil.removeSensitiveFields(context, true).encode()));
                        }

                    } else {
                        LOGGER.error(result.cause());

                        LOGGER.warn(String.format("Failed to update compliance DB context :%s ", CommonUtil.removeSensitiveFields(context, true).encode()));
                    }

                    vertx.eventBus().send(replyTopic, context);
                });
            }
            break;

            case DELETE: {
                Bootstrap.complianceDBService().delete(collection, context.getJsonObject("db.query"), context.getString("user.name"), context.getString("remote.address"), result -> {

                    if (result.succeeded()) {

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.debug(String.format("collection %s , type %s successfully", collection, type));

                        }

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("context : %s", CommonUtil.removeSensitiveFields(context, true).encode()));
                        }

                    } else {
                        LOGGER.error(result.cause());

                        LOGGER.warn(String.format("Failed to update compliance DB context :%s ", CommonUtil.removeSensitiveFields(context, true).encode()));
                    }

                    vertx.eventBus().send(replyTopic, context);
                });
            }
            break;

            default:

                vertx.eventBus().send(replyTopic, context);

        }
    }

    /**
     * Canonicalizes both paths, which resolves .. segments and symbolic links, then requires the
     * file to be strictly below the config directory. Path.startsWith compares whole name
     * elements, so a sibling such as config2 does not match. The config directory itself is
     * rejected. An IOException from canonicalization counts as outside.
     */
    private static boolean isInsideConfigDir(final String path) {

        try {

            final File base = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config").getCanonicalFile();

            final File file = new File(path).getCanonicalFile();

            return !file.equals(base) && file.toPath().startsWith(base.toPath());

        } catch (final IOException exception) {

            LOGGER.error(exception);

            return false;
        }
    }

    private void decodeEvent(final JsonObject event) {

        try {

            // The payload bytes are turned into a String with the platform default charset. A
            // short buffer or malformed JSON is caught below, and the raw event is then sent back
            // on replyTopic in place of a decoded context.
            final Buffer buffer = Buffer.buffer(event.getBinary("event.context"));

            // payload starts at offset 12, its length is stored little-endian at offset 8
            update(new JsonObject(new String(buffer.getBytes(12, (12 + buffer.getIntLE(8))))));

        } catch (Exception exception) {
            LOGGER.error(exception);

            vertx.eventBus().send(replyTopic, event);
        }
    }

    /**
     * Decodes the framed payload the same way decodeEvent does, purely for debug output. It is
     * called only in dev mode, and it prints only when debug logging is on.
     */
    private void log(final JsonObject event) {

        final Buffer buffer = Buffer.buffer(event.getBinary("event.context"));

        if (CommonUtil.debugEnabled()) {
            LOGGER.debug(String.format("context received :  %s ", new JsonObject(new String(buffer.getBytes(12, (12 + buffer.getIntLE(8))))).encode()));
        }
    }

    /**
     * In the processor role the promise is handed to the event engine's stop. In the observer role
     * it is completed at once.
     */
    @Override
    public void stop(final Promise<Void> promise) throws Exception {

        if (eventEngine != null) {

            eventEngine.stop(vertx, promise);

        } else {

            promise.complete();

        }
    }
}
