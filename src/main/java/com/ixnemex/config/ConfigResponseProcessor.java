/*
 * Consumes config-management operation responses from an EventEngine and turns each one into
 * stored state, versioned backups, metric records and notifications. processResponse first
 * validates backup content, then checks the config license for a successful discovery. It then
 * either fails the event or, for network-category objects, builds a record with setConfigContext,
 * enriches it through processResult and readBackupFile (versioned backup records, conflict status,
 * storage transfer) and writes it to ConfigurationConfigStore. Once that settles, a completion
 * handler cleans up files, dumps a binary static-metric event for most operations and sends
 * email/SMS. It then clears the running operation in the cache and publishes a Not Running state
 * change. The sources set and groupBuilder are instance state reused across events.
 */
package com.ixnemex.config;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.StorageProfile;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.ConfigurationCacheStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.EventOrdinalCacheStore;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.LicenseCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.StorageProfileConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * Deployed as a verticle; events arrive through the EventEngine created in start, and stop hands
 * shutdown back to that same engine.
 */
public class ConfigResponseProcessor extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(ConfigResponseProcessor.class, "configuration", "Config Manager Response Processor");
    /**
     * Scratch buffer reused by notify to render each group's hierarchy string; it is cleared
     * before and after every group so one group's text never leaks into the next.
     */
    private final StringBuilder groupBuilder = new StringBuilder();
    /**
     * Object IPs already known as static-metric event sources, seeded in start from
     * EventSourceConfigStore and grown by dump, so the add-source notification goes out once per
     * IP for the life of this verticle instance.
     */
    private final Set<String> sources = new HashSet<>();
    /**
     * Assigned in start and used by stop, so stop relies on start having run first.
     */
    private EventEngine eventEngine;
    /**
     * Created empty in start and passed to every DatastoreConstants.write call made by dump.
     */
    private Set<String> mappers;

    /**
     * Builds the partial configuration record to store for one operation response. The status flag
     * selects the success path (true when called from process) or the failure path (false from
     * processResponse). Any exception is logged and the context built up to that point is
     * returned, so callers always get a non-null object. For discovery it also replaces
     * config.operation.output in the event itself with its compressed form.
     */
    public static JsonObject setConfigContext(final JsonObject event, final ConfigConstants.ConfigOperation request, final boolean status) {

        final var context = new JsonObject();

        try {

            // Discovery gets its own fields (per-step work logs, credential outcome, template,
            // discovery status); every other operation records last-action fields instead.
            if (request.equals(ConfigConstants.ConfigOperation.DISCOVERY)) {
                // Starts at succeed and flips to fail at the first step whose log reports failure;
                // later steps cannot flip it back.
                var credentialStatus = "succeed";

                final var logs = event.getJsonObject("config.work.logs");
                if (logs != null && !logs.isEmpty()) {

                    final var workLogs = new JsonObject();
                    // Every known step gets an entry, first set to a placeholder whose outcome
                    // part is [NA], so the stored map has the full step key set even when the
                    // collector reported fewer steps.
                    for (final String key : ConfigConstants.CONFIG_WORK_LOG_STEPS) {
                        workLogs.put(key, "_|@@|_[NA]");
                        if (logs.containsKey(key)) {
                            workLogs.put(key, logs.getString(key));
                            // Log values are read as prefix and outcome split on the _|@@|_
                            // separator; for example "x_|@@|_fail" splits into [x, fail] and sets
                            // the status to fail. A value with nothing after the separator leaves
                            // only one element, so index 1 throws into the outer catch, which
                            // returns the context built so far.
                            if (credentialStatus.equals("succeed") && logs.getString(key).split("_\\|@@\\|_")[1].equals("fail")) {
                                credentialStatus = "fail";
                            }
                        }
                    }
                    context.put("config.work.logs", workLogs).put("config.credential.status", credentialStatus);
                } else {
                    // Without logs neither work logs nor credential status are written, but the
                    // rest of the discovery context is still built.
                    LOGGER.warn(String.format("Config worklogs not found for the object : %s", event.getString("object.ip")));
                }

                // On the failure path only the credential profile is kept: the object's own
                // profile when the event has one, otherwise the id of the first entry of the
                // discovery credential profiles.
                if (!status) {
                    if (event.containsKey("object.credential.profile")) {
                        context.put("config.credential.profile", CommonUtil.getLong(event.getString("object.credential.profile")));
                    } else if (event.containsKey("discovery.credential.profiles")) {
                        // Takes index 0, so an empty profile array throws and the catch returns
                        // what was built so far.
                        context.put("config.credential.profile", event.getJsonArray("discovery.credential.profiles").getJsonObject(0).getLong("id"));
                    }
                } else {
                    // On the success path the template, credential profile and discovery time are
                    // recorded together with discovery status succeed.
                    context.put("config.template", CommonUtil.getLong(event.getString("config.template")))
                            .put("config.credential.profile", CommonUtil.getLong(event.getString("object.credential.profile")))
                            .put("config.last.discovery.status", "succeed")
                            .put("config.last.discovery.time", event.getLong("event.timestamp"));
                }

                // Compresses the raw output into the event before copying it, so both the event
                // and the stored context carry the compressed form; a missing output compresses an
                // empty string.
                event.put("config.operation.output", CodecUtil.compress(event.getString("config.operation.output", "")));
                context.put("config.operation.output", event.getString("config.operation.output"));
                // The error field takes the event's message only when the status maps to fail; any
                // other mapped status stores an empty error.
                if (ConfigConstants.getStatus(event.getString("status")).equalsIgnoreCase("fail")) {
                    context.put("error", event.getString("message"));
                } else {
                    context.put("error", "");
                }
            } else {
                // Non-discovery operations record the operation name, time and outcome: an empty
                // error and succeed when status is true, otherwise the event's message and fail.
                context.put("config.last.action.error.message", status ? "" : event.getString("message"))
                        .put("config.last.action.status", status ? "succeed" : "fail")
                        .put("config.last.action.performed", request.getName())
                        .put("config.last.action.time", event.getLong("event.timestamp"));
            }

            // Precedence groups this as BACKUP with any status, or DISCOVERY whose status maps to
            // succeed. Backup and action status are preset to fail here; processResult overwrites
            // both with succeed only after every backup file is handled without error, so any
            // earlier failure leaves fail in the stored record.
            if (request.equals(ConfigConstants.ConfigOperation.BACKUP) ||
                    request.equals(ConfigConstants.ConfigOperation.DISCOVERY) && ConfigConstants.getStatus(event.getString("status")).equalsIgnoreCase("succeed")) {
                // A successful discovery is recorded as a backup action as well, matching
                // processResult, which reads backup files for both operations.
                context.put("config.last.action.performed", ConfigConstants.ConfigOperation.BACKUP.getName())
                        .put("config.last.backup.time", event.getLong("event.timestamp"))
                        .put("config.last.backup.status", "fail")
                        .put("config.last.action.status", "fail")
                        .put("config.last.action.time", event.getLong("event.timestamp"));
            } else if (request.equals(ConfigConstants.ConfigOperation.SYNC) && status) {
                // processResult runs no conflict detection for SYNC, so this SYNC conflict status
                // is what gets stored for a successful sync.
                context.put("config.running.startup.file.conflict.status", ConfigConstants.ConfigConflictStatus.SYNC.getName());
            } else if (request.equals(ConfigConstants.ConfigOperation.UPGRADE)) {
                // Upgrade time and mapped status are recorded whatever the status flag says, so a
                // failed upgrade is stored as well.
                context.put("config.last.upgrade.time", event.getLong("event.timestamp"))
                        .put("config.last.upgrade.status", ConfigConstants.getStatus(event.getString("status")));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }

        return context;
    }

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        mappers = new HashSet<>();
        final var items = EventSourceConfigStore.getStore().flatItemsByValues("event.type", new JsonArray().add(VisualizationConstants.VisualizationDataSource.STATIC_METRIC.getName()), "event.source");

        for (int index = 0; index < items.size(); index++) {
            sources.add(items.getJsonObject(index).getString("object.ip"));
        }

        eventEngine = new EventEngine().setEventType(config().getString("event.type"))
                .setPersistEventOffset(true)
                .setLogger(LOGGER)
                .setEventHandler(data -> processResponse(data))
                .start(vertx, promise);

    }

    /**
     * Handles one response event. The local promise collects the outcome of whichever branch runs;
     * cleanup, the metric dump, notifications and the state-change publish all hang off its
     * completion at the bottom. The event object is mutated throughout and is what finally gets
     * published.
     */
    private void processResponse(final JsonObject event) {

        final var promise = Promise.<JsonObject>promise();
        final var operation = ConfigConstants.ConfigOperation.valueOfName(event.getString("config.operation"));

        try {

            // Runbook responses identify the object by object.id; its configuration record is
            // looked up by config.object so that later store updates and cache calls use the
            // configuration id.
            if (operation.equals(ConfigConstants.ConfigOperation.RUNBOOK)) {
                event.put("id", ConfigurationConfigStore.getStore().getItemByValue("config.object", event.getLong("object.id")).getLong("id"));
            }

            // Must run before verifyLicense and the status checks: on blank or unreadable backup
            // content it rewrites status to fail, which sends the event down the failure branch
            // and skips the license step.
            validate(event, operation);

            // Drops the script payload before the event is stored, notified or published.
            event.remove("script");

            // True when the license check for a successful discovery, on an event without
            // config.last.discovery.status, came out negative; see verifyLicense for the exact
            // rule.
            if (verifyLicense(event, operation)) {

                // Turns the response into a failure carrying the license error code, both inside
                // the errors array and at top level. The final error value reads the message set a
                // few calls earlier in this same chain, because the receiver chain is evaluated
                // before the argument.
                event.put("status", "fail").put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject()
                        .put("error.code", "MD122")
                        .put("message", String.format("Failed to discover %s : %s , Possible reason : %s"
                                , event.getString("object.category") + " Config", event.getString("object.ip"), "License limit exceeded"))))
                        .put("error.code", "MD122")
                        .put("message", String.format("Failed to discover %s : %s , Possible reason : %s"
                                , event.getString("object.category") + " Config", event.getString("object.ip"), "License limit exceeded"))
                        .put("error", event.getString("message"));

                Bootstrap.vertx().eventBus().send("user.notification", event);

                EventBusConstants.complete(event);

                LOGGER.info(String.format("Sending config manage request with status : %s , for the object : %s as license expired", "no", event.getString("object.name")));

                // Asks the config.manage handler to set management status to no for this
                // configuration id, passing along the caller's user and remote address.
                Bootstrap.vertx().eventBus().send("config.manage", new JsonObject()
                        .put("id", event.getLong("id"))
                        .put("config.management.status", "no")
                        .put("user.name", event.getString("user.name"))
                        .put("remote.address", event.getString("remote.address")));

                // This result is merged into the event later, so the published event shows
                // management status no.
                promise.complete(new JsonObject().put("config.management.status", "no"));
            } else {
                EventBusConstants.complete(event);

                // The success path needs both a status that maps to succeed and a result object;
                // validate may already have turned the status to fail.
                if (ConfigConstants.getStatus(event.getString("status")).equalsIgnoreCase("succeed") && event.getJsonObject("result") != null) {

                    final var category = event.getString("object.category");
                    // Only network-category objects are processed and stored; any other category
                    // completes the promise with no value.
                    if (NMSConstants.Category.NETWORK.getName().equals(category)) {
                        // Builds a context from the event and hands it to ConfigConstants.notify
                        // before storage; process then does the file work and store update and
                        // completes the promise.
                        final var item = ConfigConstants.getContext(event);
                        ConfigConstants.notify(event, item);
                        process(event, operation, promise);
                    } else {
                        promise.complete();
                    }
                } else {
                    final var category = event.getString("object.category");
                    if (NMSConstants.Category.NETWORK.getName().equals(category)) {
                        // Failure path for network objects: stores the failure context (status
                        // flag false) under the event's configuration id, defaulting the audit
                        // user to admin and the address to the loopback address when the event
                        // lacks them.
                        ConfigurationConfigStore.getStore().updateItem(event.getLong("id"), setConfigContext(event, operation, false),
                                        event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1")
                                .onComplete(result -> {
                                    if (result.succeeded()) {
                                        LOGGER.info(String.format("Configuration updated successfully by operation : %s , for the object : %s "
                                                , operation.getName(), event.getString("object.ip")));
                                        // The record returned by the store is merged into the
                                        // event once the promise settles.
                                        promise.complete(result.result());
                                    } else {
                                        // The failure reason is only logged by the completion
                                        // handler; the event still continues to cleanup and
                                        // notification.
                                        promise.fail(String.format("Failed to update configuration by the request : %s , for the object : %s, reason : %s"
                                                , operation.getName(), event.getString("object.ip"), result.cause().getMessage()));
                                    }
                                });
                    } else {
                        promise.complete();
                    }
                }
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
            // Exceptions thrown while handling are turned into a promise failure carrying just the
            // message.
            promise.fail(exception.getMessage());
        }

        // Runs once the chosen branch settles, whether it succeeded or failed.
        promise.future().onComplete(result -> {

            try {

                if (result.succeeded()) {
                    // Merges the stored record, or the management status, into the event so the
                    // dump and notifications see the final values.
                    event.mergeIn(result.result());
                } else {
                    LOGGER.warn(result.cause().getMessage() + " : " + CommonUtil.formatStackTrace(result.cause().getStackTrace()));
                }
                // A restore response names a file in the config management directory, which is
                // deleted here whatever the outcome of the store update.
                if (operation.equals(ConfigConstants.ConfigOperation.RESTORE)) {
                    if (event.containsKey("restore.file.name")) {
                        if (CommonUtil.debugEnabled()) {
                            LOGGER.debug(String.format("Deleting restore file : %s, object: %s", event.getString("restore.file.name"),
                                    event.getString("object.name")));
                        }
                        FileUtils.deleteQuietly(new File(ConfigConstants.CONFIG_MANAGEMENT_DEFAULT_DIR + GlobalConstants.PATH_SEPARATOR + event.getString("restore.file.name")));
                    }
                } else if (event.containsKey("error.code")
                        && event.getString("error.code").equals("MD122")
                        && (operation == ConfigConstants.ConfigOperation.BACKUP || operation == ConfigConstants.ConfigOperation.DISCOVERY)) {
                    ConfigConstants.deleteBackupFile(event);
                }

                // Discovery and test responses are not written as static-metric events; every
                // other operation is.
                if (!operation.equals(ConfigConstants.ConfigOperation.DISCOVERY) && !operation.equals(ConfigConstants.ConfigOperation.TEST)) {
                    dump(event);
                }
                notify(event);

            } catch (final Exception exception) {
                LOGGER.error(exception);
            } finally {
                // Clears the running operation in the cache even after an exception, reading the
                // operation name again from the event rather than reusing the parsed value.
                ConfigurationCacheStore.getStore().completeOperation(event.getLong("id"), ConfigConstants.ConfigOperation.valueOfName(event.getString("config.operation")));
                // Publishes the event, passed through removeSensitiveFields, with state Not
                // Running so listeners see the operation as finished.
                EventBusConstants.publish("config.request.state.change", CommonUtil.removeSensitiveFields(event, true).put("state", "Not Running"));
            }
        });
    }

    /**
     * Success path for network objects: builds the success context, lets processResult add backup
     * versions, conflict status or info, then stores it under the event's configuration id and
     * completes the caller's promise with the store's result. Every failure reaches the caller as
     * a promise failure carrying only the message.
     */
    private void process(final JsonObject event, final ConfigConstants.ConfigOperation operation, final Promise<JsonObject> promise) {
        try {

            processResult(event, setConfigContext(event, operation, true), operation).onComplete(asyncResult -> {

                if (asyncResult.succeeded()) {

                    ConfigurationConfigStore.getStore().updateItem(event.getLong("id"), asyncResult.result(),
                                    event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1")
                            .onComplete(result -> {
                                if (result.succeeded()) {
                                    LOGGER.info(String.format("Configuration updated successfully by operation : %s , for the object : %s "
                                            , operation.getName(), event.getString("object.ip")));
                                    // A discovery whose incoming event had no
                                    // config.last.discovery.status gets a default backup schedule.
                                    // The check reads the event, not the context just stored,
                                    // because the store result is merged into the event only after
                                    // this promise completes.
                                    if (operation.equals(ConfigConstants.ConfigOperation.DISCOVERY) && !event.containsKey("config.last.discovery.status")) {
                                        scheduleBackupJob(event);
                                        // Marks the event so notifications and the published state
                                        // show a backup scheduler was requested; the schedule
                                        // itself is saved asynchronously and can still fail after
                                        // this.
                                        event.put("config.backup.scheduler", "yes");
                                    }
                                    promise.complete(result.result());
                                } else {
                                    promise.fail(String.format("Failed to update configuration by the request : %s , for the object : %s, reason : %s"
                                            , operation.getName(), event.getString("object.ip"), result.cause().getMessage()));
                                }
                            });
                } else {
                    promise.fail(asyncResult.cause().getMessage());
                }
            });

        } catch (final Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception.getMessage());
        }

    }

    /**
     * Creates a daily backup job for this one object at 01:00, enabled, with a start date derived
     * from the current time. The record is saved to the config database, the scheduler store is
     * refreshed from the new id, and only then is the job scheduled from the stored item as admin
     * from the loopback address. Failures at either step are only logged, because the caller has
     * already moved on.
     */
    private void scheduleBackupJob(final JsonObject event) {
        final var scheduler = new JsonObject().put("scheduler.job.type", JobScheduler.JobType.CONFIG_BACKUP_OPERATION.getName())
                .put("scheduler.start.date", DateTimeUtil.getScheduledDate(System.currentTimeMillis()))
                .put("scheduler.times", new JsonArray().add("01:00"))
                .put("scheduler.timeline", "Daily")
                .put("_type", "1")
                .put("scheduler.state", "yes")
                .put("scheduler.context", new JsonObject().put("objects", new JsonArray().add(event.getLong("id"))));

        Bootstrap.configDBService().save("scheduler", scheduler, event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", created -> {

            if (created.succeeded()) {
                SchedulerConfigStore.getStore().updateItem(created.result()).onComplete(updated -> {
                    if (updated.succeeded()) {
                        LOGGER.info(String.format("Configuration default backup scheduler created successfully for the object : %s ", event.getString("object.ip")));
                        JobScheduler.scheduleCustomJob(SchedulerConfigStore.getStore().getItem(created.result()).put("user.name", "admin").put("remote.address", "127.0.0.1"));
                    } else {
                        LOGGER.warn(String.format("Failed to create default configuration backup scheduler for the object : %s, reason : %s "
                                , event.getString("object.ip"), updated.cause().getMessage()));
                    }

                });
            } else {
                LOGGER.warn(String.format("Failed to create default configuration backup scheduler for the object : %s, reason : %s "
                        , event.getString("object.ip"), created.cause().getMessage()));
            }
        });

    }

    /**
     * Acts only on a discovery whose status maps to succeed, that has a result and whose event
     * lacks config.last.discovery.status; otherwise it returns false and leaves license counts
     * alone. In that case it returns true exactly when LicenseUtil.licensedConfigConsumed()
     * reports false. Only when that call reports true does it update the config.devices entry in
     * LicenseCacheStore. The trace lines log consumed and total counts around that update.
     */
    private boolean verifyLicense(final JsonObject event, final ConfigConstants.ConfigOperation requestType) {

        // Starts false, so every event outside the discovery case returns false.
        final var licenseConsumed = new AtomicBoolean(false);

        if (requestType == ConfigConstants.ConfigOperation.DISCOVERY
                && ConfigConstants.getStatus(event.getString("status")).equalsIgnoreCase("succeed")
                && event.getJsonObject("result") != null && !event.containsKey("config.last.discovery.status")) {

            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("Before, License Consumed : %d, Total License : %d, Object : %s"
                        , LicenseCacheStore.getStore().getConsumedConfigLicenses(), LicenseUtil.LICENSED_CONFIG_DEVICES.get(), event.getString("object.name")));
            }

            licenseConsumed.set(!LicenseUtil.licensedConfigConsumed());

            if (!licenseConsumed.get()) {
                LicenseCacheStore.getStore().update("config.devices", true);
            }

            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("After, License Consumed : %d, Total License : %d, Object : %s"
                        , LicenseCacheStore.getStore().getConsumedConfigLicenses(), LicenseUtil.LICENSED_CONFIG_DEVICES.get(), event.getString("object.name")));
            }
        }
        return licenseConsumed.get();
    }

    /**
     * Completes with updatedConfig in every branch, file errors included, so process never sees a
     * failure from here. Problems show up instead as config.last.action.error.message, with backup
     * and action status left at the fail preset by setConfigContext. Info responses store their
     * result; all other operations pass the context through.
     */
    private Future<JsonObject> processResult(final JsonObject event, final JsonObject updatedConfig, final ConfigConstants.ConfigOperation operation) {

        final var promise = Promise.<JsonObject>promise();

        if (operation.equals(ConfigConstants.ConfigOperation.DISCOVERY) || operation.equals(ConfigConstants.ConfigOperation.BACKUP)) {
            final var futures = new ArrayList<Future<Void>>();
            // One read per backup type, all started together; each read puts its content on the
            // event under the type followed by .file for the conflict checks below.
            for (final var type : ConfigConstants.ConfigBackupType.values()) {
                futures.add(readBackupFile(event, updatedConfig, type, event.getJsonObject("result")));
            }
            // join waits for every read to finish and fails if any failed, so conflict status is
            // only computed when every type succeeded or was absent from the result.
            Future.join(futures).onComplete(result -> {
                try {

                    if (result.succeeded()) {

                        // Contents are removed from the event once read here, so the raw file text
                        // does not stay on it; a type that was absent compares as an empty string.
                        final var runningConfigFileContent = event.containsKey(ConfigConstants.ConfigBackupType.RUNNING + ".file")
                                ? String.valueOf(event.remove(ConfigConstants.ConfigBackupType.RUNNING + ".file")) : "";
                        final var startupConfigFileContent = event.containsKey(ConfigConstants.ConfigBackupType.STARTUP + ".file")
                                ? String.valueOf(event.remove(ConfigConstants.ConfigBackupType.STARTUP + ".file")) : "";

                        // Overwrites the fail values preset by setConfigContext.
                        updatedConfig.put("config.last.backup.status", "succeed").put("config.last.action.status", "succeed");

                        // Running is compared with startup; the baseline status defaults to NA and
                        // changes only if a baseline version exists.
                        updatedConfig.put("config.running.startup.file.conflict.status", ConfigConstants.detectConflicts(runningConfigFileContent, startupConfigFileContent));
                        updatedConfig.put("config.running.baseline.file.conflict.status", ConfigConstants.ConfigConflictStatus.NA.getName());

                        // A missing baseline version, or version 0, means no baseline, leaving the
                        // running-versus-baseline status at NA.
                        if (event.containsKey("config.backup.file.baseline.version") && event.getInteger("config.backup.file.baseline.version") != 0) {

                            // Compares the current running content against the most recent
                            // baseline backup cached for config.object.
                            final var baselineRunningFileContent = CodecUtil.toString(ConfigurationCacheStore.getStore().getRecentBaselineBackupRecords(event.getInteger("config.object")));

                            updatedConfig.put("config.running.baseline.file.conflict.status", ConfigConstants.detectConflicts(runningConfigFileContent, baselineRunningFileContent));

                        }
                    } else {
                        LOGGER.warn(result.cause().getMessage());
                        // Keeps the join's failure message in the record; backup and action status
                        // stay fail.
                        updatedConfig.put("config.last.action.error.message", result.cause().getMessage());
                    }
                } catch (final Exception exception) {
                    LOGGER.error(exception);
                    LOGGER.warn(String.format("Failed to process operation : %s, object : %s, reason : %s", operation,
                            event.getString("object.ip"), exception.getMessage()));
                    // Unexpected errors store a generic message in the record instead of the
                    // exception text.
                    updatedConfig.put("config.last.action.error.message", "Internal Error while processing.");
                } finally {
                    promise.complete(updatedConfig);
                }
            });
        } else if (operation.equals(ConfigConstants.ConfigOperation.INFO)) {
            // Info responses store the collector's result object as config.info.
            updatedConfig.put("config.info", event.getJsonObject("result"));
            promise.complete(updatedConfig);
        } else {
            promise.complete(updatedConfig);
        }

        return promise.future();
    }

    /**
     * Handles one backup type from the collector result. It writes the file to disk when the
     * content arrived inline, raises the type's version only when content differs from the cached
     * latest copy, and saves a versioned record. It then refreshes the cache and either hands the
     * file to the storage profile or deletes it. An absent status completes quietly; a non-succeed
     * status or a missing file fails.
     */
    private Future<Void> readBackupFile(final JsonObject event, final JsonObject updatedConfig, final ConfigConstants.ConfigBackupType type, final JsonObject result) {

        final var promise = Promise.<Void>promise();

        try {
            if (result.containsKey(type.getName() + ".status") && result.getString(type.getName() + ".status").equals("succeed")) {

                // The result field named after the type holds the file name inside the config
                // management directory.
                final var backupFile = new File(ConfigConstants.CONFIG_MANAGEMENT_DEFAULT_DIR + GlobalConstants.PATH_SEPARATOR + result.getString(type.getName()));

                // The content was put in the result by the collector or by validate after reading
                // the file; it is removed from the result once read.
                final var content = result.containsKey(type.getName() + ".file.content") ? CommonUtil.getString(result.remove(type.getName() + ".file.content")) : "";

                // With transfer protocol NONE the content arrives inline and is written to disk
                // here, so the existence check and the later transfer have a file to work with.
                if (event.containsKey("file.transfer.protocol") && event.getString("file.transfer.protocol").equals(StorageProfile.StorageProtocol.NONE.getName()) && !content.isEmpty()) {
                    FileUtils.writeStringToFile(backupFile, content, StandardCharsets.UTF_8);
                }

                if (backupFile.exists()) {

                    // Running and startup keep separate version counters, read from the event with
                    // the default version when the key is absent.
                    final var key = type.equals(ConfigConstants.ConfigBackupType.RUNNING) ? "config.running.file.current.version" : "config.startup.file.current.version";
                    var version = event.getInteger(key, ConfigConstants.BACKUP_FILE_DEFAULT_VERSION);
                    var valid = true;


                    // Stored before the comparison, so conflict detection in processResult
                    // receives the content even when this version turns out unchanged and is
                    // skipped.
                    event.put(type + ".file", content);

                    // Previous content is the most recent cached backup of this type for
                    // config.object, or empty when nothing is cached.
                    final var previousFileContent = type.equals(ConfigConstants.ConfigBackupType.RUNNING)
                            ? ConfigurationCacheStore.getStore().getRecentRunningBackupRecords(event.getInteger("config.object")) != null
                            ? CodecUtil.toString(ConfigurationCacheStore.getStore().getRecentRunningBackupRecords(event.getInteger("config.object"))) : ""
                            : ConfigurationCacheStore.getStore().getRecentStartUpBackupRecords(event.getInteger("config.object")) != null ?
                            CodecUtil.toString(ConfigurationCacheStore.getStore().getRecentStartUpBackupRecords(event.getInteger("config.object"))) : "";

                    // Three cases. If previous content exists and differs, the version rises by
                    // one and a record is saved. If nothing was cached, a record is saved at the
                    // current version. If the content matches, nothing is saved and the file is
                    // deleted. Example: version 3 with changed content becomes 4.
                    if (!previousFileContent.isEmpty() && StringUtils.compare(content, previousFileContent) != 0) {
                        version++;
                    } else {
                        valid = previousFileContent.isEmpty();
                    }

                    // The version is written to the record even when content is unchanged and
                    // nothing new is saved.
                    updatedConfig.put(key, version);

                    if (valid) {

                        // A record saved at version 1 also sets the type's minimum version to 1.
                        if (version == 1) {
                            updatedConfig.put(type.equals(ConfigConstants.ConfigBackupType.RUNNING) ? "config.running.file.min.version" : "config.startup.file.min.version", 1);
                        }

                        // Content is compressed before saving, and the same compressed bytes go
                        // into the cache afterwards.
                        final var item = new JsonObject().put("config.object", event.getInteger("config.object"))
                                .put("config.backup.file.content", CodecUtil.compress(content))
                                .put("config.backup.time", event.getLong("event.timestamp"));

                        // Each version and type gets its own collection; version 4 of a type whose
                        // name is x is saved to config.result_4_x.
                        Bootstrap.configDBService().save(String.format("config.result_%s_%s", version, type.getName()), item,
                                event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", asyncResult -> {
                                    if (asyncResult.succeeded()) {
                                        LOGGER.info(String.format("Configuration result added successfully for file type : %s , for the object : %s "
                                                , type.getName(), event.getString("object.name")));

                                        try {

                                            // Refreshes the cached latest copy so the next backup
                                            // of this type compares against this content.
                                            switch (type) {
                                                case RUNNING: {
                                                    ConfigurationCacheStore.getStore().updateRecentRunningBackupRecords(event.getInteger("config.object"),
                                                            item.getBinary("config.backup.file.content"));
                                                    break;
                                                }
                                                case STARTUP: {
                                                    ConfigurationCacheStore.getStore().updateRecentStartUpBackupRecords(event.getInteger("config.object"),
                                                            item.getBinary("config.backup.file.content"));
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }

                                            // When the event names a storage profile that still
                                            // exists, the file is handed to save for transfer;
                                            // otherwise the local file is deleted now.
                                            if (event.containsKey("config.storage.profile") && StorageProfileConfigStore.getStore().existItem(event.getLong("config.storage.profile"))) {
                                                save(StorageProfileConfigStore.getStore().getItem(event.getLong("config.storage.profile"))
                                                        .put("dest.file.name", backupFile.getName())
                                                        .put("src.file.path", backupFile.getAbsolutePath()));
                                            } else {
                                                if (CommonUtil.debugEnabled()) {
                                                    LOGGER.debug(String.format("Deleting file : %s, object : %s", type.getName(), event.getString("object.name")));
                                                }
                                                FileUtils.deleteQuietly(backupFile);
                                            }

                                            // Completes only after the record, cache and file
                                            // handling are all done.
                                            promise.complete();
                                        } catch (final Exception exception) {
                                            LOGGER.error(exception);
                                            promise.fail(exception.getMessage());
                                        }
                                    } else {
                                        promise.fail(String.format("Failed to add configuration result for file type : %s , for the object : %s, reason : %s "
                                                , type.getName(), event.getString("object.name"), asyncResult.cause().getMessage()));
                                    }
                                });

                    } else {

                        if (CommonUtil.debugEnabled()) {
                            LOGGER.debug(String.format("Deleting file : %s, object : %s as no changes detected", type.getName(), event.getString("object.name")));
                        }

                        // Unchanged content produces no new version and removes the downloaded
                        // file.
                        FileUtils.deleteQuietly(backupFile);
                        promise.complete();
                    }
                } else {
                    // A succeed status with no file on disk counts as a failure for this type and
                    // so fails the whole join.
                    promise.fail(String.format("Config backup file not found : %s, for the object : %s", result.getString(type.getName()),
                            event.getString("object.ip")));
                }
            } else if (result.containsKey(type.getName() + ".status")) {
                // A reported status other than succeed fails this type and therefore the whole
                // join in processResult.
                promise.fail(String.format("Found failed backup status for the object : %s", event.getString("object.ip")));
            } else {
                // No status for this type means it was not part of the response; completing keeps
                // the join from failing.
                promise.complete();
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception.getMessage());
        }
        return promise.future();
    }

    /**
     * Prepares a storage profile item for transfer. It flattens storage.profile.context into the
     * top level, sets delete.src.file, targets object.target as the runbook entity and picks the
     * first APP-type remote event processor for this installation mode. FTP, TFTP and SFTP go to
     * the runbook address with that protocol's runbook id unless it is the dummy id; LOCAL is
     * copied in process. Any other protocol is left untouched.
     */
    private void save(final JsonObject item) {

        if (item.containsKey("storage.profile.context")) {
            // Merging first lets context keys override top-level keys of the same name; the nested
            // copy is then dropped.
            item.mergeIn(item.getJsonObject("storage.profile.context")).remove("storage.profile.context");
        }
        // Takes the first matching remote event processor, so at least one must exist for this
        // call not to throw.
        item.put("delete.src.file", "yes").put("runbook.plugin.entities", new JsonArray().add(item.getString("object.target")))
                .put("object.event.processors", new JsonArray().add(RemoteEventProcessorConfigStore.getStore().flatItemsByValue("remote.event.processor.type",
                                GlobalConstants.BootstrapType.APP.name(), "remote.event.processor.installation.mode", Bootstrap.getInstallationMode())
                        .getJsonObject(0).getLong("id")));

        final var type = StorageProfile.StorageProtocol.valueOfName(item.getString("storage.profile.protocol"));

        if (StorageProfile.StorageProtocol.FTP == type || StorageProfile.StorageProtocol.TFTP == type || StorageProfile.StorageProtocol.SFTP == type) {
            final var runbookId = Runbook.getStorageProfileRunbookId(type);
            if (runbookId != GlobalConstants.DUMMY_ID) {
                // The runbook id replaces the item's own id before the item is sent.
                vertx.eventBus().send("runbook", item.put("id", runbookId));
            }
        } else if (StorageProfile.StorageProtocol.LOCAL == type) {
            // CommonUtil.copy reports problems by putting a message into the item, which is only
            // logged here.
            CommonUtil.copy(item);
            if (item.containsKey("message")) {
                LOGGER.warn(item.getString("message"));
            }
        }
    }

    /**
     * Sends the completion email and SMS. For each channel the discovery recipients are used when
     * present and non-empty, otherwise the scheduler recipients, otherwise nothing is sent. Both
     * messages are filled from a merged copy of the event plus a timestamp and the group names
     * joined with commas. Any exception, such as a missing object.groups array, is logged and
     * skips whatever had not yet been sent.
     */
    private void notify(final JsonObject event) {
        try {
            final var mailRecipients = event.getJsonArray("discovery.email.recipients") != null && !event.getJsonArray("discovery.email.recipients").isEmpty() ?
                    event.getJsonArray("discovery.email.recipients") : event.getJsonArray("scheduler.email.recipients") != null &&
                    !event.getJsonArray("scheduler.email.recipients").isEmpty() ? event.getJsonArray("scheduler.email.recipients") : null;
            final var smsRecipients = event.getJsonArray("discovery.sms.recipients") != null && !event.getJsonArray("discovery.sms.recipients").isEmpty() ?
                    event.getJsonArray("discovery.sms.recipients") : event.getJsonArray("scheduler.sms.recipients") != null &&
                    !event.getJsonArray("scheduler.sms.recipients").isEmpty() ? event.getJsonArray("scheduler.sms.recipients") : null;

            final var groups = new JsonArray();
            groupBuilder.setLength(0);
            // Each group id is resolved through GroupConfigStore and rendered as its hierarchy
            // string into the shared builder before being collected.
            event.getJsonArray("object.groups").forEach(group -> {
                CommonUtil.normalizeGroupHierarchy(GroupConfigStore.getStore().getItem(CommonUtil.getLong(group)), groupBuilder, null);
                groups.add(groupBuilder.toString());
                groupBuilder.setLength(0);
            });

            if (mailRecipients != null && !mailRecipients.isEmpty()) {
                // Placeholders such as ${object.name} are replaced from the merged map; names
                // missing from the map stay in the text as written.
                Notification.sendEmail(new JsonObject()
                        .put("email.notification.attachment.disposition.type", "inline")
                        .put("email.notification.attachment.type", "image/png")
                        .put("email.notification.attachments", new JsonArray().add("information.png")
                                .addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
                        .put("email.notification.subject", String.format("Examplesoft Notification \n Config Discovery: %s Completed", event.getString("object.name")))
                        .put("email.notification.recipients", mailRecipients)
                        .put("email.notification.content", new StringSubstitutor(new JsonObject().mergeIn(event)
                                .put("timestamp", DateTimeUtil.timestamp())
                                .put("object.groups", StringUtils.join(groups, ",")).getMap())
                                .replace("<!doctype html><html><head><meta charset=\"utf-8\"><title>Executed – (${config.operation})</title><style type=\"text/css\">.success{ color:#89C540;}.Failure{color: #F04E3E;}</style></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" " +
                                        "align=\"center\" style=\" border-collapse: collapse; font-family: Arial, Helvetica, sans-serif; background:#F3F6F8;\"><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"40\"></td></tr><tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" width=\"650\" valign=\"top\" align=\"center\"> <a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px; height:25px;\" src=\"cid:${logo}\" alt=\"examplesoft\"/></a> </td></tr><tr style=\"margin:0; padding:0;\">" +
                                        "<td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" valign=\"top\" align=\"center\"> <table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\" padding:0 24px; border-top: 4px solid #009DDC; background:#fff;\"> <tbody> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><img width=\"36\" height=\"36\" " +
                                        "style=\"width:36px; height:36px;\" src=\"cid:information.png\" alt=\"clear\"/></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"10\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><h1 style=\"font-size: 16px; color:#364658; font-family: Arial, Helvetica, sans-serif; margin:0; padding:0 0 5px;\">Executed – (Discovery Profile)</h1><p style=\"color:#9BA3AB; font-size:12px; text-align:center; " +
                                        "margin:0; padding:3px 0 0 0; font-weight:bold;\">${timestamp}</p></td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr style=\"margin:0; padding:0;\" valign=\"top\"> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Object Name</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${object.name}</p> </td> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Object Type</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${object.type}</p> </td> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Group</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${object.groups}</p> </td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0\" valign=\"top\"> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Operation Type</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${config.operation}</p> </td> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Execution Type</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">(Manual/Scheduled)</p> </td> <td width=\"33.333%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Status</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\"><span class=\"${discovery.status}\">${status}</span></p> </td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0 5px;\"><p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Message</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${config.operation} for the ${object.name} executed.</p></td></tr> </tbody></table></td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\"><p style=\"margin:0; padding:0; font-size:11px; color:#727E8A; text-align:center;\">For more information, <a href=\"https://203.0.113.10:8443/alerts/dashboard\" target=\"_blank\" style=\"color:#009DDC; text-decoration: underline;\">Click here.</a></p></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\"><p style=\"color:#364658; font-size:10px; line-height:14px; text-align:center; margin:0; padding:0 0 5px;\"><strong>Disclaimer:</strong> This is an automated message generated by Examplesoft.Please do not reply to this email.<br/> For any queries, reach out to your System Admin</p></td> </tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr> </tbody></table> </td> </tr> </tbody></table> </td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr align=\"center\"; style=\"margin:0; padding:0; text-align: center;\"><td style=\"margin:0; padding:0;\"><p style=\"font-size:10px; margin:0; padding:0; color:#7B8FA5;\">For more details, visit <a style=\"color:#009DDC; text-decoration: none;\" href=\"https://www.examplesoft.example/\" target=\"_blank\">www.examplesoft.example</a></p></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\" border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr> <td><a href=\"https://www.facebook.com/examplesoft\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:fb.png\" alt=\"Facebook\"/></a></td> <td><a href=\"https://twitter.com/ExamplesoftHQ\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:twitter.png\" alt=\"Twitter\"/></a></td> <td><a href=\"https://www.linkedin.com/company/examplesoft/\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"/></a></td></tr> </tbody></table></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr></table></body></html>")
                                .getBytes(StandardCharsets.UTF_8)));
            }
            if (smsRecipients != null && !smsRecipients.isEmpty()) {
                // The SMS uses the same placeholder map as the email, built again from the event.
                Notification.sendSMS(new StringSubstitutor(new JsonObject().mergeIn(event).put("timestamp", DateTimeUtil.timestamp())
                        .put("object.groups", StringUtils.join(groups, ",")).getMap())
                        .replace("Examplesoft Notification: \n Object Name : ${object.name}, \n Object Type : ${object.type}, \n Object Groups : ${object.groups}, " +
                                "\n Status : ${status}, \n Operation Type : ${config.operation}"), smsRecipients);
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Checks that each backed-up file of a successful discovery or backup has non-blank content.
     * It reads the inline result field when the protocol is NONE and the field is present,
     * otherwise the file on disk. On blank content or any exception it deletes the backup file and
     * rewrites the event as failed with its own error code, which sends processResponse down the
     * failure branch.
     */
    private void validate(final JsonObject event, final ConfigConstants.ConfigOperation operation) {

        var valid = true;

        try {

            if (ConfigConstants.getStatus(event.getString("status")).equalsIgnoreCase("succeed") && event.getJsonObject("result") != null
                    && (operation == ConfigConstants.ConfigOperation.DISCOVERY || operation == ConfigConstants.ConfigOperation.BACKUP)) {

                final var result = event.getJsonObject("result");

                for (final var type : ConfigConstants.ConfigBackupType.values()) {
                    if (result.containsKey(type.getName() + ".status")
                            && result.getString(type.getName() + ".status").equals("succeed")) {

                        var content = "";
                        final var backupFile = new File(ConfigConstants.CONFIG_MANAGEMENT_DEFAULT_DIR + GlobalConstants.PATH_SEPARATOR + result.getString(type.getName()));

                        if (event.containsKey("file.transfer.protocol") && event.getString("file.transfer.protocol").equals(StorageProfile.StorageProtocol.NONE.getName()) && result.containsKey(type.getName() + ".file.content")) {
                            content = CommonUtil.getString(result.getString(type.getName() + ".file.content"));
                        } else {
                            // Content read from disk is stored back in the result so
                            // readBackupFile reuses it instead of reading the file again.
                            content = FileUtils.readFileToString(backupFile, StandardCharsets.UTF_8);
                            result.put(type.getName() + ".file.content", content);
                        }

                        // Whitespace-only content counts as blank.
                        valid = !content.trim().isEmpty();

                        if (!valid) {
                            // Stops at the first blank type; later types are not checked.
                            break;
                        }
                    } else if (result.containsKey(type.getName() + ".status")) {

                        // A failed or missing status is only logged here; readBackupFile later
                        // fails the failed status and ignores the missing one.
                        LOGGER.warn(String.format("Found failed backup status for the object : %s", event.getString("object.ip")));
                    } else {
                        LOGGER.warn(String.format("result does not contain key : %s", type.getName() + ".status"));
                    }
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            valid = false;// for safer side, treat the file is bad!
        } finally {
            // Runs after the catch, so both blank content and exceptions end up here.
            if (!valid) {
                ConfigConstants.deleteBackupFile(event);
                // Writes the error into the errors array and the top-level fields, then copies the
                // newly set message into error, the same shape as the license failure in
                // processResponse.
                event.put("status", "fail").put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject()
                        .put("error.code", "MD140")
                        .put("message", String.format("Failed to %s %s : %s , Possible reason : %s"
                                , operation, event.getString("object.category") + " Config", event.getString("object.ip"), "Content is blank"))))
                        .put("error.code", "MD140")
                        .put("message", String.format("Failed to %s %s : %s , Possible reason : %s"
                                , operation.getName(), event.getString("object.category") + " Config", event.getString("object.ip"), "Content is blank"))
                        .put("error", event.getString("message"));
            }
        }
    }

    /**
     * Encodes the configured action fields as one binary record and writes it to the datastore as
     * a static-metric event for the object's IP, registering that IP as an event source the first
     * time this instance sees it.
     */
    private void dump(final JsonObject event) {

        // Sends the add-source change notification once per IP; sources lives only in memory and
        // is reseeded from the store on each start.
        if (!sources.contains(event.getString("object.ip"))) {
            sources.add(event.getString("object.ip"));
            vertx.eventBus().send("change.local.notification", new JsonObject()
                    .put("event.source", event.getString("object.ip"))
                    .put("event", VisualizationConstants.VisualizationDataSource.STATIC_METRIC.getName())
                    .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE)
                    .put("plugin.id", Integer.valueOf(DatastoreConstants.PluginId.STATIC_METRIC.getName()))
                    .put("event.category", VisualizationConstants.VisualizationDataSource.STATIC_METRIC.getName()));
        }

        final var buffer = Buffer.buffer();

        String value;
        // Each field is written as a 4-byte little-endian ordinal, a 2-byte little-endian length
        // and the UTF-8 bytes. Example: a status field with value succeed becomes its ordinal,
        // length 7, then the 7 bytes of the text.
        for (final String key : ConfigConstants.CONFIG_ACTION_FIELDS) {
            value = "";
            if (key.equalsIgnoreCase("config.operation.status")) {
                // Status is normalised through getStatus rather than read raw from the event.
                value = ConfigConstants.getStatus(event.getString("status"));
            } else if (key.equalsIgnoreCase("config.operation.message")) {
                // The message reads successful when the status maps to succeed, otherwise the
                // event's message.
                value = ConfigConstants.getStatus(event.getString("status")).equalsIgnoreCase("succeed") ? "successful" : event.getString("message");
            } else {
                value = CommonUtil.getString(event.getValue(key, ""));
            }

            // Output longer than the limit is cut to that many characters before encoding.
            if (key.equalsIgnoreCase("config.operation.output") && value.length() > ConfigConstants.CONFIG_OUTPUT_MAX_BYTES) {
                value = value.substring(0, ConfigConstants.CONFIG_OUTPUT_MAX_BYTES);
            }

            // The ordinal is looked up by the static-metric plugin id joined to the field name
            // with the ``||`` separator.
            buffer.appendIntLE(EventOrdinalCacheStore.getStore().getOrdinal(DatastoreConstants.PluginId.STATIC_METRIC.getName() + "``||``" + key));
            final var bytes = CommonUtil.getString(value).getBytes(StandardCharsets.UTF_8);
            // getShort narrows the byte count into the 2-byte length field.
            buffer.appendShortLE(CommonUtil.getShort(bytes.length));
            buffer.appendBytes(bytes);
        }

        // The encoded record is also kept on the event under config.event when it is non-empty.
        if (buffer.length() > 0) {
            event.put("config.event", buffer.getBytes());
        }

        // The event's own event.category, defaulting to static metric, selects the write target;
        // mappers and a fresh builder are passed along with the record.
        DatastoreConstants.write(new JsonObject().put("config.event", buffer.getBytes())
                        .put("datastore.type", DatastoreConstants.DatastoreType.STATIC_METRIC.ordinal())
                        .put("event.source", event.getString("object.ip"))
                        .put("plugin.id", DatastoreConstants.PluginId.STATIC_METRIC.getName())
                        .put("event.category", VisualizationConstants.VisualizationDataSource.STATIC_METRIC.getName())
                        .put("event.timestamp", event.getLong("event.timestamp")),
                event.getString("event.category", VisualizationConstants.VisualizationDataSource.STATIC_METRIC.getName()), mappers, new StringBuilder());
    }

    @Override
    public void stop(final Promise<Void> promise) {
        // Hands the undeploy promise to the event engine created in start.
        eventEngine.stop(vertx, promise);
    }


}
