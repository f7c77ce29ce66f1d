/*
 * Receives configuration-management requests on local event-bus addresses and carries out
 * provisioning, discovery, backup, sync, info, restore, upgrade, deletion, manage-status changes,
 * exports, runbook runs and backup retention. Most operations resolve configuration ids through
 * ConfigurationConfigStore and merge each stored item into a copy of the request. They then pass
 * it to the three-argument send, which checks the manage flag, the monitor, the credential profile
 * and, for network devices, ping and port before forwarding to "router". Restore and upgrade run
 * in two passes: a request without "config.post.operation" is first routed to "config.backup" with
 * that key set, and only a request that already carries it does the real work. Creation goes
 * through an EventEngine that start builds and stop shuts down.
 */
package com.ixnemex.config;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.store.ConfigTemplateConfigStore;
import com.ixnemex.store.ConfigurationCacheStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.LicenseCacheStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PingUtil;
import com.ixnemex.util.PortUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Unchecked casts of event-bus bodies to JsonObject rely on this suppression. All handlers run on
 * this verticle's context unless they move work into executeBlocking.
 */
@SuppressWarnings("unchecked")
public class ConfigManager extends AbstractVerticle {
    /**
     * Shared by every handler, including code running on worker threads inside executeBlocking.
     */
    private static final Logger LOGGER = new Logger(ConfigManager.class, "configuration", "Configuration Manager");

    /**
     * Built in start for "config.create" requests and stopped in stop. stop dereferences it, so
     * start must have run first.
     */
    private EventEngine eventEngine;

    /**
     * Registers every consumer before the EventEngine starts. The deployment promise is passed
     * only to EventEngine.start, so deployment finishes when that engine reports it has started.
     */
    @Override
    public void start(final Promise<Void> future) throws Exception {

        // The same reply address is used whether provisioning succeeds, fails asynchronously or
        // throws synchronously. Listeners tell the outcomes apart only by the "status" field.
        final var createReplyEventType = "config.create.reply";

        // Discovery, backup, sync and info share the two-argument send and differ only in the
        // operation enum passed along.
        vertx.eventBus().localConsumer("config.discovery", message -> send((JsonObject) message.body(), ConfigConstants.ConfigOperation.DISCOVERY)).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("config.backup", message -> send((JsonObject) message.body(), ConfigConstants.ConfigOperation.BACKUP)).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("config.sync", message -> send((JsonObject) message.body(), ConfigConstants.ConfigOperation.SYNC)).exceptionHandler(LOGGER::error);

        // Restore, delete, manage, export, upgrade and runbook need extra steps, such as two-pass
        // dispatch, database lookups or replies, so they have their own handlers.
        vertx.eventBus().localConsumer("config.restore", this::restore).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("config.delete", this::delete).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("config.manage", this::manage).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("config.export", this::export).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("config.upgrade", this::upgrade).exceptionHandler(LOGGER::error);

        vertx.eventBus().localConsumer("config.runbook", this::execute).exceptionHandler(LOGGER::error);

        // Info requests take the same path as discovery: id lookup, validity check, then the gated
        // send.
        vertx.eventBus().localConsumer("config.info", message -> send((JsonObject) message.body(), ConfigConstants.ConfigOperation.INFO)).exceptionHandler(LOGGER::error);

        // The "version" field is passed to cleanup as the number of recent backup versions to keep
        // for each object and type.
        vertx.eventBus().localConsumer("config.backup.cleanup", message -> cleanup(((JsonObject) message.body()).getInteger("version")));

        // The engine is marked blocking, and its handler calls provision for each queued create
        // request. The reply on "config.create.reply" is the original event with "status" added.
        eventEngine = new EventEngine().setEventType("config.create").setBlockingEvent(true).setLogger(LOGGER).setEventHandler(event -> {
            // This try only catches exceptions thrown while provision runs synchronously.
            // Asynchronous failures arrive through onComplete as a failed future and are mapped to
            // "fail" there.
            try {
                provision(event).onComplete(result -> {
                    event.put("status", result.succeeded() ? "succeed" : "fail");
                    vertx.eventBus().send(createReplyEventType, event);
                });
            } catch (final Exception exception) {
                LOGGER.error(exception);
                event.put("status", "fail");
                vertx.eventBus().send(createReplyEventType, event);
            }
        }).start(vertx, future);
    }

    /**
     * Sends runbook requests for a set of configuration ids. With an uploaded CSV context file,
     * each device gets one runbook message per CSV row, with "$header" placeholders filled from
     * that row. Without the file, one message covers all devices and the command is left
     * unchanged.
     */
    private void execute(final Message<JsonObject> message) {
        final JsonObject event = message.body();
        try {
            // An absent or empty "objects" array only produces a warning, and nothing is sent.
            if (event.containsKey("objects") && !event.getJsonArray("objects").isEmpty()) {
                // The result is later matched with contains() against
                // ObjectConfigStore.getItemByIP, so it must hold the same kind of value that
                // lookup returns.
                final JsonArray ids = ConfigurationConfigStore.getStore().getObjectIdsByIds(event.getJsonArray("objects"));
                final JsonObject runbook = RunbookPluginConfigStore.getStore().getItemByValue("id", event.getLong("config.runbook.id"));
                event.put("config.operation", ConfigConstants.ConfigOperation.RUNBOOK.getName());
                // A missing or empty file name takes the plain branch below, which uses no per-row
                // substitution.
                if (event.containsKey("config.runbook.context.filename") && !event.getString("config.runbook.context.filename").isEmpty()) {
                    // The file is read from the uploads directory under the current working
                    // directory, and the read is asynchronous.
                    vertx.fileSystem().readFile(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + event.getString("config.runbook.context.filename"), result -> {
                        if (result.succeeded()) {
                            // Row 0 is the header, and column 0 of each data row is the device IP
                            // used to choose the target object.
                            final String[] rows = result.result().toString().split(GlobalConstants.NEW_LINE);
                            final String[] headers = rows[0].trim().split(",");
                            // The template command is captured once, before the loop writes
                            // substituted commands back into the runbook. Each row therefore
                            // starts from the unmodified template and not from the previous row's
                            // result.
                            final String command = runbook.getJsonObject("runbook.plugin.context").getString("command");
                            // Grouping rows and sending messages happen on a worker thread. The
                            // result of this blocking call is not observed.
                            vertx.executeBlocking(() -> {
                                final HashMap<String, List<String>> rowsByIP = new HashMap<>();
                                // A row whose IP does not resolve to one of the selected objects
                                // is silently dropped.
                                for (int row = 1; row < rows.length; row++) {
                                    final String[] columns = rows[row].trim().split(",");
                                    if (ids.contains(ObjectConfigStore.getStore().getItemByIP(columns[0].trim()))) {
                                        // Rows are grouped per IP in file order, so each device
                                        // runs its commands in the order the file lists them.
                                        rowsByIP.computeIfAbsent(columns[0], values -> new ArrayList<>()).add(rows[row]);
                                    }
                                }
                                // HashMap iteration order decides which device is processed first.
                                // Order is only kept within one device's rows.
                                for (final String value : rowsByIP.keySet()) {
                                    // A backup post operation is cleared at the start of each
                                    // device, so only that device's final row carries it. A device
                                    // with three rows sends "", "", then the backup name.
                                    if (event.containsKey("config.post.operation") && event.getString("config.post.operation").equalsIgnoreCase(ConfigConstants.ConfigOperation.BACKUP.getName())) {
                                        event.put("config.post.operation", "");
                                    }
                                    final List<String> data = rowsByIP.get(value);
                                    for (int i = 0; i < data.size(); i++) {
                                        // The backup post operation is set only on the last row of
                                        // a device, and only when the request had the key at all.
                                        // The backup therefore follows the final command.
                                        if (event.containsKey("config.post.operation") && i == (data.size() - 1)) {
                                            event.put("config.post.operation", ConfigConstants.ConfigOperation.BACKUP.getName());
                                        }
                                        // Substitution works on a fresh copy of the template for
                                        // every row.
                                        String running_command = command;
                                        for (int col = 1; col < headers.length; col++) {
                                            // split with limit -1 keeps trailing empty cells, so a
                                            // blank last cell substitutes an empty string. A row
                                            // with fewer cells than headers throws an index
                                            // exception, which ends this blocking loop.
                                            running_command = running_command.replace("$" + headers[col].trim(), data.get(i).split(",", -1)[col].trim());
                                        }
                                        // The same runbook object is changed in place for every
                                        // row, and the target entity is set to the single object
                                        // resolved from this IP.
                                        runbook.getJsonObject("runbook.plugin.context").put("command", running_command)
                                                .put("runbook.plugin.entities", new JsonArray().add(ObjectConfigStore.getStore().getItemByIP(value)))
                                                .put("runbook.plugin.entity.type", APIConstants.Entity.OBJECT.getName());
                                        // The runbook is merged into the same event on every
                                        // iteration, so fields such as the command and entities
                                        // are overwritten row by row.
                                        event.mergeIn(runbook);
                                        // Vert.x copies a JsonObject body when it is sent, so each
                                        // message carries the command and post operation as they
                                        // stood at this point.
                                        vertx.eventBus().send("runbook", event.put("event.timestamp", DateTimeUtil.currentSeconds()));
                                        LOGGER.info(String.format("runbook started for device : %s", event.getJsonArray("runbook.plugin.entities").getString(0)));
                                    }
                                }
                                return null;
                            });
                        } else {
                            // A failed file read is only logged. No runbook message is sent for
                            // any device.
                            LOGGER.error(result.cause());
                        }
                    });
                } else {
                    // Without a context file, all resolved object ids go into one runbook request
                    // as its entities.
                    event.mergeIn(runbook.put("runbook.plugin.entities", ids).put("runbook.plugin.entity.type", APIConstants.Entity.OBJECT.getName()));
                    vertx.eventBus().send("runbook", event.put("event.timestamp", DateTimeUtil.currentSeconds()));
                }
            } else {
                LOGGER.warn("No config objects available to execute runbook");
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Saves a configuration row for the object, adds it to the in-memory store and then starts
     * discovery for it. The progress is reported through event.add, event.succeed and event.fail
     * under one event id. The returned future completes once the store add finishes and does not
     * wait for discovery.
     */
    private Future<Void> provision(final JsonObject event) {
        final Promise<Void> promise = Promise.promise();
        // The same id is used in the queued, succeed and fail notifications, so they all update
        // one event record.
        final long eventId = CommonUtil.newEventId();
        try {
            if (CommonUtil.debugEnabled()) {
                LOGGER.debug(String.format("Received configuration create request for the object : %s ", event.getString("object.name")));
            }
            // The management status defaults to "no" when the discovery request does not carry
            // one.
            final JsonObject item = new JsonObject().put("config.object", event.getInteger("object.id")).put("config.management.status",
                    event.getString("discovery.config.management.status", "no")).put("object.category", event.getString("object.category")).put("object.name", event.getString("object.name"));
            final JsonObject context = event.getJsonObject("object.context");
            // When management is "yes", "config.port" in the request's own context is renamed to
            // "port", so {"config.port":22} becomes {"port":22}. Otherwise the stored context is
            // empty. A missing "object.context" with "yes" throws and is handled by the catch
            // below.
            item.put("config.context", item.containsKey("config.management.status") && item.getString("config.management.status").equalsIgnoreCase("yes") ? context.put("port", context.remove("config.port")) : new JsonObject());
            // The event is recorded as queued before the save, and "event.type" is also written
            // into the request itself.
            vertx.eventBus().send("event.add", new JsonObject().put("event.id", eventId).put("event.type", "config.create").put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin")
                    .put("event.state", "queued").put("event.context", event.put("event.type", "config.create")));

            Bootstrap.configDBService().save("configuration", item, event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", handler -> {
                if (handler.succeeded()) {
                    // The save result is the new configuration id, and the store loads that row
                    // into memory.
                    ConfigurationConfigStore.getStore().addItem(handler.result()).onComplete(config_handler -> {
                        if (config_handler.succeeded()) {
                            LOGGER.info(String.format("Configuration created successfully for the object : %s ", event.getString("object.name")));
                            vertx.eventBus().send("event.succeed", new JsonObject().put("event.id", eventId).put("event.type", "config.create")
                                    .put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin"));
                            // The saved item gets its id plus the discovery credential profiles
                            // and recipients. The gated send accepts a discovery only when these
                            // profiles are non-empty or a stored credential profile exists.
                            item.put("id", handler.result())
                                    .put("discovery.credential.profiles", event.getJsonArray("discovery.credential.profiles"))
                                    .put("discovery.email.recipients", event.getJsonArray("discovery.email.recipients"))
                                    .put("discovery.sms.recipients", event.getJsonArray("discovery.sms.recipients"))
                                    .put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin")
                                    .put("remote.address", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1");
                            // Discovery is tracked under a fresh event id, separate from the
                            // creation event, and this promise does not wait for it.
                            send(item, ConfigConstants.ConfigOperation.DISCOVERY, CommonUtil.newEventId());
                            promise.complete();
                        } else {
                            vertx.eventBus().send("event.fail", new JsonObject().put("event.id", eventId)
                                    .put("event.type", "config.create").put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin")
                                    .put("error.code", "MD031")
                                    .put("error", CommonUtil.formatStackTrace(config_handler.cause().getStackTrace())).put("message", String.format("Failed to create configuration %s. Possible Reason: %s", event.getString("object.name"), config_handler.cause().getMessage())));
                            // When the store add fails, the database row just saved is deleted so
                            // it does not stay behind without an in-memory item. The outcome of
                            // that delete is ignored.
                            promise.fail(String.format("Failed to create configuration %s. Possible Reason: %s", event.getString("object.name"), config_handler.cause().getMessage()));
                            Bootstrap.configDBService().delete("configuration", new JsonObject().put("field", "id").put("value", handler.result()), event.containsKey("user.name") ? event.getString("user.name") : "admin",
                                    event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", delete_handler -> {
                                    });
                        }
                    });
                } else {
                    // A failed save leaves nothing to undo. Only the fail event is sent and the
                    // future fails.
                    vertx.eventBus().send("event.fail", new JsonObject().put("event.id", eventId)
                            .put("event.type", "config.create").put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin")
                            .put("error.code", "MD031")
                            .put("error", CommonUtil.formatStackTrace(handler.cause().getStackTrace())).put("message", String.format("Failed to create configuration %s. Possible Reason: %s", event.getString("object.name"), handler.cause().getMessage())));
                    promise.fail(String.format("Failed to create configuration %s. Possible Reason: %s", event.getString("object.name"), handler.cause().getMessage()));
                }
            });
        } catch (final Exception exception) {
            LOGGER.error(exception);
            // Synchronous exceptions, such as a missing context when management is on, are
            // reported with the same MD031 code as asynchronous failures.
            vertx.eventBus().send("event.fail", new JsonObject().put("event.id", eventId)
                    .put("event.type", "config.create").put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin")
                    .put("error.code", "MD031")
                    .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("message", String.format("Failed to create configuration %s. Possible Reason: %s", event.getString("object.name"), exception.getMessage())));

            // The guard stops a second completion attempt, which would throw if the promise had
            // already been completed.
            if (!promise.future().isComplete()) {
                promise.fail(CommonUtil.formatStackTrace(exception.getStackTrace()));
            }
        }
        return promise.future();
    }

    /**
     * Restores configurations for the given ids in two passes. The first pass routes the request
     * to "config.backup" with a restore post operation. The second pass, for a request that
     * already carries that key, loads the content for each object and hands it to the file-writing
     * send.
     */
    private void restore(final Message<JsonObject> message) {
        final JsonObject event = message.body();
        final JsonArray ids = event.getJsonArray("objects");
        if (ids != null && !ids.isEmpty()) {
            // The first-pass check uses only whether the key is present, not its value.
            if (!event.containsKey("config.post.operation")) {
                event.put("config.post.operation", ConfigConstants.ConfigOperation.RESTORE.getName());
                Bootstrap.vertx().eventBus().send("config.backup", event);
            } else {
                // The per-object store reads and file writes happen on a worker thread, with
                // results ignored.
                vertx.executeBlocking(restore_promise -> {
                    for (int i = 0; i < ids.size(); i++) {
                        // The try is per id, so one bad object is logged and the loop goes on to
                        // the next.
                        try {
                            final Long id = ids.getLong(i);
                            if (ConfigurationConfigStore.getStore().existItem(id)) {
                                final JsonObject item = ConfigurationConfigStore.getStore().getItem(id);
                                // The stored item is annotated with caller details and a post
                                // operation, which defaults to "config.backup" when the request
                                // has no value.
                                item.put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin")
                                        .put("remote.address", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1").put("config.post.operation", event.getString("config.post.operation", "config.backup"));
                                // For a bulk restore, baseline content is used only when
                                // "config.restore.from" is "baseline" and the item has a non-zero
                                // baseline version. Otherwise the most recent running backup is
                                // used. A missing "config.restore.from" throws inside this id's
                                // try.
                                if (event.containsKey("config.bulk.restore") && event.getString("config.bulk.restore").equals("yes")) {
                                    final boolean baselineRestore = event.getString("config.restore.from").equals("baseline") && item.containsKey("config.backup.file.baseline.version") && item.getInteger("config.backup.file.baseline.version").intValue() != 0;
                                    send(CodecUtil.toString(baselineRestore ? ConfigurationCacheStore.getStore().getRecentBaselineBackupRecords(item.getInteger("config.object")) : ConfigurationCacheStore.getStore().getRecentRunningBackupRecords(item.getInteger("config.object"))), item);
                                } else if (event.containsKey("config.backup.file.version") && event.containsKey("config.backup.file.type")) {
                                    Bootstrap.configDBService().get(String.format("config.result_%s_%s", event.getInteger("config.backup.file.version"), event.getString("config.backup.file.type")), new JsonObject().put("field", "config.object").put("value", item.getInteger("config.object")), handler -> {
                                        if (handler.succeeded()) {
                                            // The content is taken from the first returned row and
                                            // decoded to text before being written to a restore
                                            // file.
                                            send(CodecUtil.toString(handler.result().getJsonObject(0).getBinary("config.backup.file.content")), item);
                                        } else {
                                            LOGGER.warn(handler.cause().getMessage());
                                        }
                                    });
                                } else {
                                    // Without the bulk flag or a version and type pair there is
                                    // nothing to restore, so the object is skipped with a warning.
                                    LOGGER.warn(String.format("Invalid API parameter while restoring for the object : %s ", ObjectConfigStore.getStore().getObjectName(item.getInteger("config.object"))));
                                }
                            } else {
                                LOGGER.warn(String.format("Failed to send config operation : %s , reason : config not found , id : %s ", ConfigConstants.ConfigOperation.RESTORE.getName(), ids.getLong(i)));
                            }
                        } catch (final Exception exception) {
                            LOGGER.error(exception);
                        }
                    }
                    // The promise completes after the loop, before the database lookups started
                    // above have called back.
                    restore_promise.complete();
                }, false, result -> {
                });
            }
        } else {
            LOGGER.warn(String.format("Empty object Ids while sending config operation : %s", ConfigConstants.ConfigOperation.RESTORE.getName()));
        }
    }

    /**
     * Runs a firmware or config upgrade in the same two passes as restore. The first pass goes
     * through "config.backup" with the upgrade post operation, and the second goes to the
     * two-argument send.
     */
    private void upgrade(final Message<JsonObject> message) {
        final JsonObject event = message.body();
        final JsonArray ids = event.getJsonArray("objects");
        if (ids != null && !ids.isEmpty()) {
            if (!event.containsKey("config.post.operation")) {
                Bootstrap.vertx().eventBus().send("config.backup", event.put("config.post.operation", ConfigConstants.ConfigOperation.UPGRADE.getName()));
            } else {
                send(event, ConfigConstants.ConfigOperation.UPGRADE);
            }
        } else {
            LOGGER.warn(String.format("Empty object Ids while sending config operation : %s", ConfigConstants.ConfigOperation.UPGRADE.getName()));
        }
    }

    /**
     * Removes an object's configuration. The database row is deleted first, then schedulers,
     * cached operations and backup results, then the store item. License bookkeeping happens in
     * the promise callback at the end.
     */
    private void delete(final Message<JsonObject> message) {
        final Promise<JsonObject> promise = Promise.promise();
        final JsonObject event = message.body();
        try {
            if (event.containsKey("object.id")) {
                // -1 means the object has no configuration, and the request fails without touching
                // the database.
                final long id = ConfigurationConfigStore.getStore().getIdByObjectId(event.getInteger("object.id"));
                if (id != -1) {
                    Bootstrap.configDBService().delete("configuration", new JsonObject().put("field", "id").put("value", id), event.containsKey("user.name") ? event.getString("user.name") : "admin",
                            event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", handler -> {
                                try {
                                    // A succeeded call with an empty result is treated as a
                                    // failure, so the store and references stay as they were.
                                    if (handler.succeeded() && !handler.result().isEmpty()) {
                                        LOGGER.info(String.format("Configuration deleted successfully for the object : %s", ObjectConfigStore.getStore().getObjectName(event.getLong("id"))));
                                        // The stored item is merged into the event before it is
                                        // removed, so deleteReferences can read "config.object"
                                        // and the version bounds, and the license check below can
                                        // read the discovery status.
                                        deleteReferences(event.mergeIn(ConfigurationConfigStore.getStore().getItem(id)), id);
                                        // The store item is deleted only after its references are
                                        // cleared, because deleteReferences relies on the merged
                                        // copy taken above.
                                        ConfigurationConfigStore.getStore().deleteItem(id);
                                        promise.complete(event);
                                    } else {
                                        LOGGER.warn(String.format("Failed to delete configuration for the object : %s, reason : %s", ObjectConfigStore.getStore().getObjectName(event.getLong("id")), handler.cause().getMessage() != null ? handler.cause().getMessage() : "Unknown"));
                                        promise.fail(handler.cause());
                                    }
                                } catch (final Exception exception) {
                                    LOGGER.error(exception);
                                }
                            });
                } else {
                    promise.fail("No config device available");
                }
            } else {
                promise.fail("Object id not available");
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception.getMessage());
        }
        // On success, a configuration that had been discovered, shown by
        // "config.last.discovery.status" in the merged event, triggers the "config.devices"
        // license update with false.
        promise.future().onComplete(handler -> {
            if (handler.succeeded()) {
                if (event.containsKey("config.last.discovery.status")) {
                    LicenseCacheStore.getStore().update("config.devices", false);
                    LOGGER.info(String.format("Config device license removed for the object : %s", event.getString("object.name")));
                }
            } else {
                LOGGER.warn(String.format("Config Un-provisioning fail for the object : %s , reason : %s", event.getString("object.name"), handler.cause().getMessage()));
            }
        });
    }

    /**
     * Clears everything tied to a configuration id: the cached operation, the backup schedulers
     * and the stored backup results. Any exception is logged and the remaining steps are skipped.
     */
    private void deleteReferences(final JsonObject event, final long id) {
        try {
            ConfigurationCacheStore.getStore().removeOperation(id);
            // The scheduler deletion is keyed by configuration id and limited to the config-backup
            // job type.
            JobScheduler.deleteSchedulers(new JsonObject().put("id", id).put("remote.address", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1").put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin"), JobScheduler.JobType.CONFIG_BACKUP_OPERATION.getName());
            deleteConfigBackups(event);
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Deletes the cached records for the object, then every stored backup version of each backup
     * type from the current version down to the minimum. With current 5 and minimum 3, versions 5,
     * 4 and 3 are deleted. A type with no recorded minimum is skipped.
     */
    private void deleteConfigBackups(final JsonObject event) {
        try {
            ConfigurationCacheStore.getStore().delete(event.getInteger("config.object"));
            for (final ConfigConstants.ConfigBackupType backupType : ConfigConstants.ConfigBackupType.values()) {
                // A missing current version becomes -1, which is below any minimum of zero or
                // more, so nothing of that type is deleted.
                int currentBackupVersion = backupType.equals(ConfigConstants.ConfigBackupType.RUNNING) ? event.containsKey("config.running.file.current.version") ? event.getInteger("config.running.file.current.version") : -1 : event.containsKey("config.startup.file.current.version") ? event.getInteger("config.startup.file.current.version") : -1;
                int minimumBackupRecords = backupType.equals(ConfigConstants.ConfigBackupType.RUNNING) ? event.containsKey("config.running.file.min.version") ? event.getInteger("config.running.file.min.version") : -1 : event.containsKey("config.startup.file.min.version") ? event.getInteger("config.startup.file.min.version") : -1;
                while (minimumBackupRecords != -1 && currentBackupVersion >= minimumBackupRecords) {
                    LOGGER.info("Deleting config backup result : " + backupType.getName() + " , version : " + currentBackupVersion);
                    // The loop variable changes on each pass, so the lambda captures this fixed
                    // copy for its log message.
                    final int finalCurrentBackupVersion = currentBackupVersion;
                    // Deletions are started without waiting. Each result is only logged, and a
                    // failed version stays in the database.
                    Bootstrap.configDBService().delete(String.format("config.result_%s_%s", currentBackupVersion, backupType.getName()), new JsonObject().put("field", "config.object").put("value", event.getInteger("config.object")), event.containsKey("user.name") ? event.getString("user.name") : "admin",
                            event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", handler -> {
                                if (handler.succeeded()) {
                                    LOGGER.info(String.format("Configuration backup result deleted successfully, object : %s, file type : %s, version : %s", event.getString("object.name"), backupType.getName(), finalCurrentBackupVersion));
                                } else {
                                    LOGGER.warn(String.format("Failed to delete configuration config backup result, object : %s, file type : %s, version : %s, reason : %s", event.getString("object.name"), backupType.getName(), finalCurrentBackupVersion, handler.cause().getMessage()));
                                }
                            });
                    currentBackupVersion--;
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Turns configuration management on or off and replies with the outcome. Turning it on for a
     * configuration never discovered needs licensing to allow it. A successful database update
     * then refreshes the store item and the backup scheduler state.
     */
    private void manage(final Message<JsonObject> message) {
        try {
            final JsonObject event = message.body();
            // CommonUtil.getLong converts the incoming id, and the configuration is looked up by
            // it.
            final long id = CommonUtil.getLong(event.getLong("id"));
            final JsonObject config = ConfigurationConfigStore.getStore().getItem(id);
            // The request is rejected with MD122 when the new status is anything but "no", the
            // configuration has no "config.last.discovery.status", and licensedConfigConsumed
            // returns false. Turning management off never hits this check.
            if (!event.getString("config.management.status").equals("no") && !config.containsKey("config.last.discovery.status") && !LicenseUtil.licensedConfigConsumed()) {
                message.reply(new JsonObject().put("response-code", "MD122").put("status", "fail").put("message", "License limit exceeded"));
                LOGGER.warn(String.format("Failed to update manage status : %s , for the object : %s, reason : %s", event.getString("config.management.status"), event.getString("object.name"), "License limit exceeded"));
            } else {
                // Only the management status field is written. The reply is sent from the
                // callback.
                Bootstrap.configDBService().update("configuration", new JsonObject().put("field", "id").put("value", id), new JsonObject().put("config.management.status", event.getString("config.management.status")), event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", handler -> {
                    try {
                        if (handler.succeeded() && !handler.result().isEmpty()) {
                            LOGGER.info(String.format("Config manage status updated , status : %s , for the object : %s", event.getString("config.management.status"), config.getString("object.name")));
                            // The store item is reloaded, and its status is also set from the
                            // request directly.
                            ConfigurationConfigStore.getStore().updateItem(id);
                            ConfigurationConfigStore.getStore().updateItemStatus(id, event.getString("config.management.status"));
                            // The scheduler state is given the same string as the management
                            // status, so backup schedules follow it.
                            JobScheduler.updateSchedulerStatus(event.put("scheduler.state", event.getString("config.management.status")), JobScheduler.JobType.CONFIG_BACKUP_OPERATION.getName());
                            message.reply(new JsonObject().put("status", "succeed").put("id", id).put("message", String.format("%s updated successfully", "Config Manage Status")));
                        } else {
                            LOGGER.warn(String.format("Failed to update manage status , object : %s reason : %s ", config.getString("object.name"), handler.cause().getMessage()));
                            message.reply(new JsonObject().put("response-code", 500).put("status", "fail").put("message", CommonUtil.formatStackTrace(handler.cause().getStackTrace())));
                        }
                    } catch (final Exception exception) {
                        // An exception inside the callback is only logged and no reply is sent, so
                        // the caller gets no answer.
                        LOGGER.error(exception);
                    }
                });
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            // A synchronous failure, such as a missing "config.management.status", is answered
            // with response code 500.
            message.reply(new JsonObject().put("response-code", 500).put("status", "fail").put("message", CommonUtil.formatStackTrace(exception.getStackTrace())));
        }
    }

    /**
     * Writes a backup export into the uploads directory and publishes a
     * "ui.notification.csv.export.ready" notification to the caller's "session-id". With a file
     * type it writes one version as text. Without one it zips the latest running and startup
     * contents.
     */
    private void export(final Message<JsonObject> message) {
        final JsonObject event = message.body();
        // In the typed branch the promise is completed from the database callback. executeBlocking
        // waits for that completion before calling the result handler.
        vertx.<JsonObject>executeBlocking(promise -> {
            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("Exporting config backup , context : %s", event.encodePrettily()));
            }
            try {
                final Long id = event.getLong("id");
                final String type = event.getString("file.type");
                final JsonObject config = ConfigurationConfigStore.getStore().getItem(id);
                // The type together with "version" selects one results table, and the file is
                // named "<object.name>-<type>.txt".
                if (CommonUtil.isNotNullOrEmpty(type)) {
                    Bootstrap.configDBService().get(String.format("config.result_%s_%s", event.getInteger("version"), type), new JsonObject().put("field", "config.object").put("value", config.getInteger("config.object")), handler -> {
                        try {
                            if (handler.succeeded()) {
                                event.put("file.name", String.format("%s-%s.%s", config.getString("object.name"), type, "txt"));
                                final String content = CodecUtil.toString(handler.result().getJsonObject(0).getBinary("config.backup.file.content"));
                                // An existing file with the same name in uploads is replaced.
                                Bootstrap.vertx().fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + event.getString("file.name"), Buffer.buffer(content));
                                promise.complete(event.put("error.code", "MD000").put("status", "succeed"));
                            } else {
                                promise.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to fetch backup result , reason > %s ", handler.cause().getMessage())));
                            }
                        } catch (final Exception exception) {
                            LOGGER.error(exception);
                            promise.complete(event.put("status", "fail").put("error.code", "MD031").put("message", exception.getMessage()));
                        }
                    });
                } else {
                    // empty_file stays true until at least one non-empty backup has been added to
                    // the zip.
                    boolean empty_file = true;
                    // Keys are the backup type names. The values are the object's most recent
                    // running and startup contents decoded to text, and either may be empty.
                    final JsonObject data = new JsonObject().put(ConfigConstants.ConfigBackupType.RUNNING.getName(),
                            CodecUtil.toString(ConfigurationCacheStore.getStore().getRecentRunningBackupRecords(config.getInteger("config.object"))))
                            .put(ConfigConstants.ConfigBackupType.STARTUP.getName(), CodecUtil.toString(ConfigurationCacheStore.getStore().getRecentStartUpBackupRecords(config.getInteger("config.object"))));
                    // The zip is named after the object, so repeated exports of one device
                    // overwrite each other.
                    event.put("file.name", String.format("%s.%s", config.getString("object.name"), "zip"));
                    try (final ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + event.getString("file.name")))) {
                        // The copy buffer is 1 KB. Each entry is streamed in chunks of that size.
                        final var buffer = new byte[1024];
                        for (final Map.Entry<?, ?> entry : data) {
                            // Empty contents are skipped, so the zip holds only the types that
                            // have data.
                            if (CommonUtil.isNotNullOrEmpty(CommonUtil.getString(entry.getValue()))) {
                                // Each type is first written as "<type>.txt" in uploads and then
                                // copied into the zip under that file name.
                                final File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + entry.getKey() + ".txt");
                                Bootstrap.vertx().fileSystem().writeFileBlocking(file.getAbsolutePath(), Buffer.buffer(CommonUtil.getString(entry.getValue())));
                                try (final FileInputStream fileInputStream = new FileInputStream(file)) {
                                    zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
                                    var fileLength = 0;
                                    // read returns -1 at end of file, so the loop ends there. It
                                    // also stops on a zero-length read.
                                    while ((fileLength = fileInputStream.read(buffer)) > 0) {
                                        zipOutputStream.write(buffer, 0, fileLength);
                                    }
                                    // The zip file is still created when both contents are empty.
                                    // That case is reported as "File not found".
                                    empty_file = false;
                                    zipOutputStream.closeEntry();
                                }
                            }
                        }
                    }

                    if (!empty_file) {
                        promise.complete(event.put("error.code", "MD000").put("status", "succeed"));
                    } else {
                        promise.complete(event.put("status", "fail").put("error.code", "MD031").put("message", "File not found"));
                    }
                }
            } catch (final Exception exception) {
                // Every branch completes the promise with the event carrying a status, so the
                // notification below always has a body.
                promise.complete(event.put("status", "fail").put("error.code", "MD031").put("message", exception.getMessage()));
                LOGGER.error(exception);
            }
        }, result -> {
            // Success and failure are published the same way, and the UI tells them apart by
            // "status" and "error.code".
            EventBusConstants.publish(result.result().getString("session-id"), "ui.notification.csv.export.ready", result.result());
        });
    }

    /**
     * Writes restore content to a new file in the configuration-management directory and sends a
     * RESTORE operation that names it. For config.object 12 the file is "R_12_<nanoTime>.cfg", and
     * the nano time keeps repeated restores apart.
     */
    private void send(final String fileContent, final JsonObject item) {
        try {
            // Null or empty content only logs a warning, and no file or restore request is
            // produced.
            if (CommonUtil.isNotNullOrEmpty(fileContent)) {
                final String fileName = String.format("R_%s_%s%s", item.getInteger("config.object"), System.nanoTime(), ".cfg");
                FileUtils.writeStringToFile(new File(ConfigConstants.CONFIG_MANAGEMENT_DEFAULT_DIR + GlobalConstants.PATH_SEPARATOR + fileName), fileContent, StandardCharsets.UTF_8);
                // The file name is stored on the item so the restore request can find the file.
                item.put("restore.file.name", fileName);
                send(item, ConfigConstants.ConfigOperation.RESTORE, CommonUtil.newEventId());
            } else {
                LOGGER.warn(String.format("File Content not found to restore for the object : %s ", ObjectConfigStore.getStore().getObjectName(item.getInteger("config.object"))));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Fans a request out to each configuration id in "objects". Each existing configuration that
     * passes valid gets its own message, built from a copy of the request merged with the stored
     * item. The loop runs on a worker thread.
     */
    private void send(JsonObject event, final ConfigConstants.ConfigOperation configOperation) {
        try {
            JsonArray ids = event.getJsonArray("objects");
            if (ids != null && !ids.isEmpty()) {
                vertx.executeBlocking(promise -> {
                    for (int i = 0; i < ids.size(); i++) {
                        if (ConfigurationConfigStore.getStore().existItem(ids.getLong(i))) {
                            final JsonObject item = ConfigurationConfigStore.getStore().getItem(ids.getLong(i));
                            // Output from an earlier operation is removed before merging, so it is
                            // not carried into the new request.
                            item.remove("config.operation.output");
                            // This check only matters for SYNC. Every other operation always
                            // passes.
                            if (valid(item, configOperation)) {
                                // Copying the request keeps one object's merged fields out of the
                                // next object's message. Fields from the stored item override the
                                // request's fields, and recipients absent from the request are
                                // written as null.
                                send(event.copy().mergeIn(item).put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin")
                                        .put("remote.address", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1")
                                        .put("scheduler.email.recipients", event.containsKey("scheduler.email.recipients") ? event.getJsonArray("scheduler.email.recipients") : null)
                                        .put("scheduler.sms.recipients", event.containsKey("scheduler.sms.recipients") ? event.getJsonArray("scheduler.sms.recipients") : null), configOperation, CommonUtil.newEventId());
                            } else {
                                // The log message uses the request's own "config.operation" field,
                                // which may be absent on a first dispatch.
                                LOGGER.warn(String.format("Config Operation : %s, not applicable for the object : %s", event.getString("config.operation"), item.getString("object.name")));
                            }
                        } else {
                            LOGGER.warn(String.format("Failed to send config operation : %s , reason : config not found , id : %s ", configOperation.getName(), ids.getLong(i)));
                        }
                    }
                    promise.complete();
                }, false, result -> {
                });
            } else {
                LOGGER.warn(String.format("Empty object Ids while sending config operation : %s", configOperation));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Runs the gates for one configuration before routing it. The manage flag must be "yes", the
     * monitor must exist, and a credential must be available. For network devices, ping and port
     * must also succeed. Each failure leaves a message that the finally block logs, and most also
     * publish a failure on "plugin.engine.response". Only a request passing every gate goes to
     * "router".
     */
    private void send(JsonObject event, final ConfigConstants.ConfigOperation configOperation, final long eventId) {
        JsonObject object;
        // valid becomes true only after both the ping and port checks succeed.
        boolean valid = false;
        String message = "";
        // The same output object is stored in the event as "config.work.logs", so the ping and
        // port results written later appear in it.
        JsonObject output = new JsonObject();
        try {
            // The comparison ignores case, and a missing status counts as off.
            if (event.containsKey("config.management.status") && event.getString("config.management.status").equalsIgnoreCase("yes")) {
                // The object is resolved from the configuration's "config.object" before the
                // monitor checks.
                final long objectId = ObjectConfigStore.getStore().getIdByObjectId(event.getInteger("config.object"));
                LOGGER.info(String.format("Sending config operation : %s , for the object : %s ", configOperation.getName(), ObjectConfigStore.getStore().getObjectName(objectId)));
                if (ObjectConfigStore.getStore().existItem(objectId)) {
                    object = ObjectConfigStore.getStore().getItem(objectId);
                    // Fields removed here are not merged into the request.
                    ConfigConstants.removeGarbageFields(object);
                    // Upgrades are tagged for the upgrade manager, and every other operation for
                    // the plugin engine. The timeout depends on the object's category and on the
                    // operation.
                    event = event.mergeIn(object).put("event.id", eventId).put("plugin.engine.request", PluginEngineConstants.PluginEngineRequest.CONFIG.getName())
                            .put("event.type", configOperation.getName().equalsIgnoreCase(ConfigConstants.ConfigOperation.UPGRADE.getName()) ? "config.upgrade.manager" : "plugin.engine")
                            .put("config.operation", configOperation.getName()).put("config.work.logs", output).put("event.timestamp", DateTimeUtil.currentSeconds())
                            .put("timeout", MotadataConfigUtil.getConfigRequestTimeoutSeconds(NMSConstants.Category.valueOfName(event.getString("object.category")), configOperation));
                    // The operation is marked as started in the cache before any gate below can
                    // fail.
                    ConfigurationCacheStore.getStore().startOperation(event.getLong("id"), configOperation);
                    // Upgrades are announced with the IN_QUEUE state and all other operations with
                    // the literal "Running".
                    EventBusConstants.publish("config.request.state.change", configOperation.getName().equalsIgnoreCase(ConfigConstants.ConfigOperation.UPGRADE.getName()) ? event.put("config.operation", configOperation.getName()).put("state", ConfigConstants.ConfigOperationState.IN_QUEUE.getName()) : event.put("config.operation", configOperation.getName()).put("state", "Running"));

                    // The queued event record gets a copy of the event as it stands now, before
                    // enrichment and gate results.
                    vertx.eventBus().send("event.add", new JsonObject().put("event.id", eventId)
                            .put("plugin.engine.request", PluginEngineConstants.PluginEngineRequest.CONFIG.getName())
                            .put("event.type", configOperation.getName().equalsIgnoreCase(ConfigConstants.ConfigOperation.UPGRADE.getName()) ? "config.upgrade.manager" : "plugin.engine").put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin")
                            .put("event.state", "queued").put("event.context", event));

                    // enrich runs after the event-record copy, so its additions appear only in the
                    // routed or failure messages.
                    ConfigConstants.enrich(event, configOperation);
                    // && binds tighter than ||. The branch is taken for a DISCOVERY with non-empty
                    // "discovery.credential.profiles", or for any operation whose
                    // "config.credential.profile" exists in the credential store.
                    if (configOperation.equals(ConfigConstants.ConfigOperation.DISCOVERY) && event.containsKey("discovery.credential.profiles") && !event.getJsonArray("discovery.credential.profiles").isEmpty() || event.containsKey("config.credential.profile") && CredentialProfileConfigStore.getStore().existItem(event.getLong("config.credential.profile"))) {
                        // Only network devices get templates and reachability checks. For any
                        // other category valid stays false and the message is empty, so nothing is
                        // routed, published or logged.
                        if (NMSConstants.Category.NETWORK.getName().equals(event.getString("object.category"))) {
                            if (configOperation.equals(ConfigConstants.ConfigOperation.DISCOVERY)) {
                                // Discovery uses the configured template when it exists in the
                                // template store. Otherwise it uses the candidates returned by
                                // qualifyTemplate.
                                event.put("config.templates", event.containsKey("config.template") && ConfigTemplateConfigStore.getStore().existItem(event.getLong("config.template")) ? new JsonArray().add(ConfigTemplateConfigStore.getStore().getItem(event.getLong("config.template"))) : ConfigConstants.qualifyTemplate(event));
                            } else {
                                // Non-discovery operations get the single template named by
                                // "config.template".
                                event.put("config.template", ConfigTemplateConfigStore.getStore().getItem(event.getLong("config.template")));
                            }
                            // The server context is merged last, so its keys override any with the
                            // same name in the event.
                            event = event.mergeIn(ConfigConstants.SERVER_CONTEXT);
                            final String monitorStatus = ObjectStatusCacheStore.getStore().getItem(ObjectConfigStore.getStore().getIdByObjectId(event.getInteger("config.object")));
                            // A cached monitor status of "Up", in any case, skips the ping.
                            // Otherwise PingUtil is called with 3 and 3 and the event id.
                            if ((monitorStatus != null && monitorStatus.equalsIgnoreCase("Up")) || PingUtil.isReachable(event.getString("object.ip"), 3, 3, eventId)) {
                                output.put("ping", event.getString("object.ip") + "_|@@|_succeed");
                                // The port check runs only after the host is known to be
                                // reachable, with the global port timeout.
                                if (PortUtil.isConnected(event.getString("object.ip"), event.getInteger("port"), GlobalConstants.PORT_TIMEOUT_SECONDS)) {
                                    output.put("port", event.getInteger("port") + "_|@@|_succeed");
                                    valid = true;
                                } else {
                                    message = String.format("Connection to port %s failed", event.getInteger("port"));
                                    output.put("port", event.getInteger("port") + "_|@@|_fail");
                                    // Port failure publishes MD002 with the plain reason, and the
                                    // message is then rewritten to the fuller form for the log.
                                    vertx.eventBus().publish("plugin.engine.response", event.put("status", "fail")
                                            .put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("error.code", "MD002").put("message", message))).put("error.code", "MD002").put("error", message).put("message", message));
                                    message= String.format("Failed to send config operation : %s , for the object : %s, reason : %s ", configOperation.getName(), event.getString("object.name"), message);
                                }
                            } else {
                                message= String.format("Host/IP Unreachable: %s", event.getString("object.ip"));
                                output.put("ping", event.getString("object.ip") + "_|@@|_fail");
                                // An unreachable host publishes MD001, and the port is never
                                // tried.
                                vertx.eventBus().publish("plugin.engine.response", event.put("status", "fail")
                                        .put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("error.code", "MD001").put("message", message))).put("error.code", "MD001").put("error", message).put("message", message));
                                message= String.format("Failed to send config operation : %s , for the object : %s, reason : %s ", configOperation.getName(), event.getString("object.name"), message);
                            }
                        }
                        // Only a request that passed every check goes to "router".
                        if (valid) {
                            vertx.eventBus().send("router", event);
                        }
                    } else {
                        // Without a usable credential profile the operation fails with MD126, and
                        // no reachability check is made.
                        message = "Credential profile not assigned";
                        vertx.eventBus().publish("plugin.engine.response", event.put("status", "fail")
                                .put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("error.code", "MD126").put("message", message))).put("error.code", "MD126").put("error", message).put("message", message));
                        message= String.format("Failed to send config operation : %s , for the object : %s, reason : %s ", configOperation.getName(), event.getString("object.name"), message);
                    }
                } else {
                    // When the monitor is missing, the failure is only logged. Nothing is
                    // published on "plugin.engine.response".
                    message= String.format("Failed to send config operation : %s , for the object : %s, reason : %s ", configOperation.getName(), ObjectConfigStore.getStore().getObjectName(objectId), "Monitor not found");
                }
            } else {
                // With the manage flag off the request is also dropped with only a log line.
                message= String.format("Failed to send config operation : %s , for the object : %s, reason : %s ", configOperation.getName(), event.getString("object.name"), "Manage config flag is OFF");
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            // Exceptions are published as MD031 on the same response address used by the gate
            // failures.
            vertx.eventBus().publish("plugin.engine.response", event.put("status", "fail")
                    .put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("error.code", "MD031").put("message", exception.getMessage())))
                    .put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("message", exception.getMessage()));
        }finally {
            // The finally block logs whichever failure message the gates left, and each path sets
            // at most one.
            if(CommonUtil.isNotNullOrEmpty(message)){
                LOGGER.warn(message);
            }
        }
    }

    /**
     * Returns false only for SYNC when the item's "config.running.startup.file.conflict.status" is
     * present and equals NA, ignoring case. Every other operation and state passes.
     */
    private boolean valid(final JsonObject item, final ConfigConstants.ConfigOperation configOperation) {
        return !configOperation.getName().equalsIgnoreCase(ConfigConstants.ConfigOperation.SYNC.getName()) || !item.containsKey("config.running.startup.file.conflict.status") || !item.getString("config.running.startup.file.conflict.status").equalsIgnoreCase(ConfigConstants.ConfigConflictStatus.NA.getName());
    }

    /**
     * Retention job for network devices. For each backup type it deletes old result versions so
     * that about minimumBackupRecords of the newest remain, skipping a running baseline version,
     * and then raises the stored minimum version. Every delete and update future is collected, and
     * the job ends after all of them complete.
     */
    private void cleanup(final int minimumBackupRecords) {
        try {
            LOGGER.info("Configuration backup retention job started...");
            final JsonArray configs = ConfigurationConfigStore.getStore().getItems();
            if (configs != null && !configs.isEmpty()) {
                final ArrayList<Future<Void>> futures = new ArrayList<>();
                final long start = DateTimeUtil.currentSeconds();
                Bootstrap.vertx().executeBlocking(promise -> {
                    for (int i = 0; i < configs.size(); i++) {
                        final JsonObject item = configs.getJsonObject(i);
                        // The second argument to getItem is passed as shown. A non-network object
                        // skips the whole configuration.
                        final JsonObject object = ObjectConfigStore.getStore().getItem(ObjectConfigStore.getStore().getIdByObjectId(item.getInteger("config.object")), false);
                        if (object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.NETWORK.getName())) {
                            // Configurations that have never stored a backup version have nothing
                            // to prune.
                            if (item.containsKey("config.running.file.current.version") || item.containsKey("config.startup.file.current.version")) {
                                for (final ConfigConstants.ConfigBackupType type : ConfigConstants.ConfigBackupType.values()) {
                                    boolean valid = false;
                                    final JsonObject updatedContext = new JsonObject();
                                    // The stored minimum version for this type, or -1 when none is
                                    // recorded.
                                    int minimumAllowedRecords = type == ConfigConstants.ConfigBackupType.RUNNING && item.containsKey("config.running.file.min.version") ? item.getInteger("config.running.file.min.version") : type == ConfigConstants.ConfigBackupType.STARTUP && item.containsKey("config.startup.file.min.version") ? item.getInteger("config.startup.file.min.version") : -1;
                                    final int currentBackupVersion = type == ConfigConstants.ConfigBackupType.RUNNING && item.containsKey("config.running.file.current.version") ? item.getInteger("config.running.file.current.version") : type == ConfigConstants.ConfigBackupType.STARTUP && item.containsKey("config.startup.file.current.version") ? item.getInteger("config.startup.file.current.version") : -1;
                                    // delta is the highest version to delete. With current 10 and
                                    // a retention count of 5, delta is 5, so with minimum 3 the
                                    // versions 3, 4 and 5 are deleted and 6 to 10 remain.
                                    int delta = currentBackupVersion - minimumBackupRecords;
                                    LOGGER.info(String.format("%s Min Version : %d, Current Version : %d, baseline version : %d, Delta : %d for object %s", type.getName(), minimumAllowedRecords, currentBackupVersion, item.getInteger("config.backup.file.baseline.version", -1), delta, object.getString("object.ip")));
                                    // valid is decided before the baseline adjustments below, so
                                    // whether the minimum is updated depends only on the raw
                                    // delta.
                                    if (delta >= minimumAllowedRecords) {
                                        valid = true;
                                    }
                                    // A running baseline older than the current minimum, with
                                    // baseline 2 and minimum 3, raises delta by one, so one more
                                    // version is deleted. From delta 5, versions 3 to 6 go and the
                                    // new minimum is 7.
                                    if (type == ConfigConstants.ConfigBackupType.RUNNING && item.containsKey("config.backup.file.baseline.version") && item.getInteger("config.backup.file.baseline.version") > 0 && item.getInteger("config.backup.file.baseline.version") < minimumAllowedRecords) {
                                        delta += 1;
                                    }
                                    // delta can grow inside the loop, and the bound is read again
                                    // on every pass.
                                    for (int delete_version = minimumAllowedRecords; delete_version <= delta; delete_version++) {
                                        // The baseline version itself is never deleted. With
                                        // minimum 3, delta 5 and baseline 4, version 3 is deleted,
                                        // 4 is skipped with delta raised to 6, and 5 and 6 are
                                        // deleted. The same count goes and the new minimum becomes
                                        // 7.
                                        if (type == ConfigConstants.ConfigBackupType.RUNNING && item.containsKey("config.backup.file.baseline.version") && item.getInteger("config.backup.file.baseline.version") != 0 && item.getInteger("config.backup.file.baseline.version") <= delta && item.getInteger("config.backup.file.baseline.version").intValue() == delete_version) {
                                            LOGGER.info(String.format("Skipping %d version as it is assigned as baseline for object %s", delete_version, object.getString("object.ip")));
                                            delta++;
                                        } else {
                                            final Promise<Void> future = Promise.promise();
                                            futures.add(future.future());
                                            // Each version lives in its own table,
                                            // "config.result_<version>_<type>", and rows are
                                            // matched by the object's "config.object".
                                            Bootstrap.configDBService().delete(String.format("config.result_%s_%s", delete_version, type.getName()), new JsonObject().put("field", "config.object").put("value", item.getInteger("config.object")), "admin", "remote.address", handler -> {
                                                if (handler.succeeded()) {
                                                    future.complete();
                                                } else {
                                                    LOGGER.warn(handler.cause().getMessage());
                                                    future.fail(handler.cause());
                                                }
                                            });
                                        }
                                    }
                                    if (valid) {
                                        // The new minimum is one above the last deleted version,
                                        // including any baseline shifts.
                                        updatedContext.put(type == ConfigConstants.ConfigBackupType.RUNNING ? "config.running.file.min.version" : "config.startup.file.min.version", delta + 1);
                                        final Promise<Void> future = Promise.promise();
                                        futures.add(future.future());
                                        // The configuration row is updated by "config.object", and
                                        // the store item is then reloaded. Its future completes
                                        // after that reload, whatever the reload's outcome.
                                        Bootstrap.configDBService().update("configuration", new JsonObject().put("field", "config.object").put("value", item.getInteger("config.object")), updatedContext, "admin", "remote.address", handler -> {
                                            if (handler.succeeded()) {
                                                ConfigurationConfigStore.getStore().updateItem(item.getLong("id")).onComplete(updateHandler -> {
                                                    future.complete();
                                                });
                                            } else {
                                                LOGGER.warn(handler.cause().getMessage());
                                                future.fail(handler.cause());
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }

                    // Future.join waits for every collected future, failed or not, before logging
                    // the elapsed time and ending the blocking task.
                    Future.join(futures).onComplete(completionHandler -> {
                        LOGGER.info(String.format("Configuration retention performed with time %s (second)", DateTimeUtil.currentSeconds() - start));
                        promise.complete();
                    });
                }, false, result -> {
                });
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Stops the create-request engine and hands it the stop promise, so undeploy finishes when the
     * engine has stopped.
     */
    @Override
    public void stop(final Promise<Void> promise) {
        eventEngine.stop(vertx, promise);
    }
}
