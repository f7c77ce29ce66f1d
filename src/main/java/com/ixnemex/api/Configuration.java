/*
 * Serves the REST endpoints for per-object configuration records on a Vert.x router. Reads join
 * each stored record with its backup-scheduler membership, template name, any running operation,
 * and the owning object's details through enrich, which then strips sensitive fields. Writes go to
 * configDBService first. On success, ConfigurationConfigStore is refreshed through updateItem or
 * updateItems so the in-memory store follows the database. Baseline assignment and removal also
 * update ConfigurationCacheStore and may delete an older stored running-backup result. Management
 * changes and operations are not run here; they are handed to event-bus addresses.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.ConfigTemplateConfigStore;
import com.ixnemex.store.ConfigurationCacheStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Passes the name "configurations", the configuration store and the shared logger to AbstractAPI.
 * The routes below are built from the inherited endpoint field.
 */
public class Configuration extends AbstractAPI {
    /**
     * JSON keys shared by stored configuration records and request bodies. For this key,
     * updateStatus accepts only the exact values "yes" or "no".
     */
    public static final String CONFIG_MANAGEMENT_STATUS = "config.management.status";
    public static final String CONFIG_OBJECT = "config.object";
    public static final String CONFIG_CREDENTIAL_PROFILE = "config.credential.profile";
    public static final String CONFIG_STORAGE_PROFILE = "config.storage.profile";
    public static final String CONFIG_LAST_ACTION_PERFORMED = "config.last.action.performed";
    public static final String CONFIG_LAST_ACTION_TIME = "config.last.action.time";
    public static final String CONFIG_LAST_ACTION_STATUS = "config.last.action.status";
    public static final String CONFIG_LAST_BACKUP_STATUS = "config.last.backup.status";
    public static final String CONFIG_LAST_BACKUP_TIME = "config.last.backup.time";
    public static final String CONFIG_LAST_DISCOVERY_STATUS = "config.last.discovery.status";
    public static final String CONFIG_LAST_DISCOVERY_TIME = "config.last.discovery.time";
    public static final String CONFIG_LAST_ACTION_ERROR_MESSAGE = "config.last.action.error.message";
    public static final String CONFIG_CONTEXT = "config.context";
    public static final String CONFIG_CREDENTIAL_STATUS = "config.credential.status";
    public static final String CONFIG_WORK_LOGS = "config.work.logs";
    public static final String CONFIG_TEMPLATE = "config.template";
    /**
     * Version counters for startup and running backups. The running minimum version is compared
     * with baseline versions to decide whether an old baseline result row may be deleted.
     */
    public static final String CONFIG_BACKUP_FILE_STARTUP_CURRENT_VERSION = "config.startup.file.current.version";
    public static final String CONFIG_BACKUP_FILE_RUNNING_CURRENT_VERSION = "config.running.file.current.version";
    public static final String CONFIG_BACKUP_FILE_STARTUP_MIN_VERSION = "config.startup.file.min.version";
    public static final String CONFIG_BACKUP_FILE_RUNNING_MIN_VERSION = "config.running.file.min.version";

    /**
     * The running-versus-baseline status is computed by ConfigConstants.detectConflicts when a
     * baseline is assigned, and reset to the NA status when it is removed.
     */
    public static final String CONFIG_BACKUP_FILE_RUNNING_WITH_STARTUP_CONFLICT_STATUS = "config.running.startup.file.conflict.status";
    public static final String CONFIG_BACKUP_FILE_RUNNING_WITH_BASELINE_CONFLICT_STATUS = "config.running.baseline.file.conflict.status";
    /**
     * This class treats a missing key and the value 0 the same: no baseline is assigned.
     */
    public static final String CONFIG_BACKUP_FILE_BASELINE_VERSION = "config.backup.file.baseline.version";
    /**
     * Backup file content is read as binary from database result rows and decoded with CodecUtil
     * when it is compared.
     */
    public static final String CONFIG_BACKUP_FILE_CONTENT = "config.backup.file.content";
    public static final String CONFIG_BACKUP_TIME = "config.backup.time";
    public static final String CONFIG_OPERATION_OUTPUT = "config.operation.output";
    public static final String CONFIG_LAST_UPGRADE_STATUS = "config.last.upgrade.status";
    public static final String CONFIG_LAST_UPGRADE_TIME = "config.last.upgrade.time";
    /**
     * Also used by execute as the event-bus address for the INFO operation.
     */
    public static final String CONFIG_INFO = "config.info";

    private static final Logger LOGGER = new Logger(Configuration.class, "api", "Configuration API");

    public Configuration() {
        super("configurations", ConfigurationConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(Router router) {
        try {
            // Passes the operation names create and delete to the inherited init before the
            // class-specific routes below are added to the same router.
            super.init(router, Set.of("create", "delete"));

            router.get("/" + endpoint).handler(this::getAll);
            // Only the single-record GET runs the inherited validate handler before get.
            router.get("/" + endpoint + "/:id").handler(this::validate).handler(this::get);
            // Bulk update is a POST on a fixed path, so it does not collide with the PUT routes
            // that take an :id segment.
            router.post("/" + endpoint + "/update").handler(this::updateAll);
            router.put("/" + endpoint + "/:id/manage").handler(this::updateStatus);
            router.put("/" + endpoint + "/:id/assign-baseline").handler(this::assignBaseline);
            router.put("/" + endpoint + "/:id/remove-baseline").handler(this::removeBaseline);
            router.get("/" + endpoint + "/:id/backup-content").handler(this::getFileContent);
            router.post("/" + endpoint + "/execute-operation").handler(this::execute);

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected void get(RoutingContext routingContext) {
        try {

            // The record id comes from the :id path segment.
            final long id = CommonUtil.getLong(routingContext.request().getParam("id"));

            JsonObject resultObject = ConfigurationConfigStore.getStore().getItem(id);

            // A missing or empty record still answers 200 with an empty result object, not an
            // error.
            if (resultObject != null && !resultObject.isEmpty()) {

                // The scheduler lookup covers only this one id and only CONFIG_BACKUP_OPERATION
                // jobs. Enrich marks config.backup.scheduler as "yes" when the returned array
                // contains the id.
                enrich(resultObject, SchedulerConfigStore.getStore().getSchedulerObjects("scheduler.context",
                        "objects", new JsonArray().add(resultObject.getLong("id")),
                        JobScheduler.JobType.CONFIG_BACKUP_OPERATION.getName()));

                send(routingContext, new JsonObject().put("response-code", 200)
                        .put("status", "succeed").put("result", resultObject));

            } else {

                send(routingContext, new JsonObject().put("response-code", 200)
                        .put("status", "succeed").put("result", new JsonObject()));

            }

        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    @Override
    protected void getAll(RoutingContext routingContext) {

        final JsonArray resultArray = new JsonArray();

        try {

            // object.category is required. Without it the response is 200 with an empty array.
            final String objectCategory = CommonUtil.getString(routingContext.request().getParam("object.category"));

            final String filterConfig = CommonUtil.getString(routingContext.request().getParam("config.backup.required"));

            // The caller's user record is loaded by the id in the authenticated principal.
            final JsonObject userJson = UserConfigStore.getStore().getItem(routingContext.user().principal().getLong("id").longValue());

            // The default user is given every group id, so the group-based object lookup below
            // covers all objects.
            if (userJson.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {

                userJson.put("user.groups", GroupConfigStore.getStore().flatItems("id"));
            }

            // All object ids are used only when admin.role equals "yes" (case-insensitive) and the
            // principal has the user-settings:read-write permission. Otherwise the ids are limited
            // to objects in the user's groups.
            final JsonArray validObjectIds = routingContext.request().getParam("admin.role") != null && routingContext.request().getParam("admin.role").equalsIgnoreCase("yes") && routingContext.user().principal().getJsonArray("permissions").contains("user-settings:read-write") ? ObjectConfigStore.getStore().getObjectIds() : ObjectConfigStore.getStore().getObjectIdsByGroups(userJson.getJsonArray("user.groups"));

            // No visible objects or no category leads to 200 with an empty result array.
            if (validObjectIds != null && !validObjectIds.isEmpty() && CommonUtil.isNotNullOrEmpty(objectCategory)) {

                // When config.backup.required is exactly "yes", only records with status "succeed"
                // in the category are returned. Any other value selects every record whose
                // config.object is among the visible ids and whose object.category matches.
                final JsonArray results = (filterConfig != null && filterConfig.equals("yes")) ? ConfigurationConfigStore.getStore().getItemsByStatus(validObjectIds, new JsonArray().add(objectCategory), "succeed") : ConfigurationConfigStore.getStore().flatItemsByMultipleValue(Configuration.CONFIG_OBJECT, validObjectIds, "object.category", objectCategory);

                if (results != null && !results.isEmpty()) {

                    // In the filtered case schedulers stays null, so enrich marks every record
                    // "no". Otherwise a single scheduler lookup covers all result ids instead of
                    // one lookup per record.
                    final JsonArray schedulers = (filterConfig != null && filterConfig.equals("yes")) ? null : SchedulerConfigStore.getStore().getSchedulerObjects("scheduler.context", "objects", new JsonArray(results.stream().parallel().map(result -> JsonObject.mapFrom(result).getLong("id")).collect(Collectors.toList())), JobScheduler.JobType.CONFIG_BACKUP_OPERATION.getName());

                    for (int index = 0; index < results.size(); index++) {

                        JsonObject resultJson = results.getJsonObject(index);

                        // enrich changes resultJson in place, so the enriched fields go into the
                        // response.
                        enrich(resultJson, schedulers);

                        resultArray.add(resultJson);

                    }

                }
            }

            send(routingContext, new JsonObject().put("response-code", 200)
                    .put("status", "succeed").put("result", resultArray));

        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);

        }

    }

    @Override
    protected Future<JsonObject> beforeUpdate(RoutingContext routingContext) {

        // Body keys overwrite the stored record's keys one level deep. For example, stored
        // {a:1,b:2} merged with body {b:3} gives {a:1,b:3}, so fields left out of the body keep
        // their stored values.
        return Future.succeededFuture(ConfigurationConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id"))).mergeIn(routingContext.body().asJsonObject()));

    }

    private void enrich(JsonObject event, JsonArray schedulers) {

        try {

            // schedulers holds configuration ids. A null array, as getAll passes for
            // backup-filtered results, always yields "no".
            event.put("config.backup.scheduler", (schedulers != null && schedulers.contains(event.getLong("id"))) ? "yes" : "no");

            // Records without a credential status get a placeholder so the field is always present
            // in responses.
            if (!event.containsKey(Configuration.CONFIG_CREDENTIAL_STATUS)) {
                event.put(Configuration.CONFIG_CREDENTIAL_STATUS, "[Not Applicable]");
            }

            if (event.containsKey(CONFIG_TEMPLATE)) {

                // config.template holds a template id, which is resolved to its name and OS type.
                final JsonObject templateJson = ConfigTemplateConfigStore.getStore().getItem(event.getLong(Configuration.CONFIG_TEMPLATE).longValue());

                event.put("config.template.name", templateJson.getString("config.template.name"))
                        .put("config.template.os.type", templateJson.getString("config.template.os.type"));

            } else {

                event.put("config.template.name", "[Not Assigned]");

            }

            // The running-operation cache is merged over the record, so in-progress values replace
            // stored ones with the same key.
            final JsonObject cache = ConfigurationCacheStore.getStore().getRunningOperation(event.getLong("id"));

            if (cache != null) {

                event.mergeIn(cache);
            }


            // The owning object is found through config.object. Its unwanted fields are removed
            // and its tag ids are replaced by tag items before merging. Object fields replace
            // record fields that share a key.
            JsonObject object = ObjectConfigStore.getStore().getItemByObjectId(event.getInteger(Configuration.CONFIG_OBJECT));

            ConfigConstants.removeGarbageFields(object);

            if (object.containsKey("object.tags")) {
                object.put("object.tags", TagConfigStore.getStore().getItems(object.getJsonArray("object.tags")));
            }

            event.mergeIn(object);


        } catch (Exception exception) {

            // A failure part-way through is only logged. The event keeps whatever was added before
            // the failure.
            LOGGER.error(exception);

        } finally {

            // Sensitive fields are removed in finally, so they are stripped even when enrichment
            // fails.
            CommonUtil.removeSensitiveFields(event, true);

        }
    }

    private void updateStatus(RoutingContext routingContext) {

        try {

            final long id = CommonUtil.getLong(routingContext.request().getParam("id"));

            // A body without the management key yields null, which makes equals throw. The catch
            // then answers through APIUtil.sendResponse.
            final String status = routingContext.body().asJsonObject().getString(Configuration.CONFIG_MANAGEMENT_STATUS);

            // Only the exact strings "yes" and "no" are forwarded. Anything else gets a 400
            // without touching the event bus.
            if (status.equals("yes") || status.equals("no")) {

                // The change is made by whatever consumes "config.manage". This method waits for
                // the reply and sends the HTTP response only inside the reply callback, adding the
                // caller's user name and remote host for the consumer.
                Bootstrap.vertx().eventBus().request("config.manage", new JsonObject().put("id", id).put(Configuration.CONFIG_MANAGEMENT_STATUS, status).put("user.name", routingContext.user().principal().getString("user.name")).put("remote.address", routingContext.request().remoteAddress().host()), reply -> {

                    // A failed reply, such as no consumer or a timeout, answers 400 with the
                    // failure message.
                    if (reply.failed()) {
                        send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400)
                            .put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.CONFIGURATION.getName(), reply.cause().getMessage())));
                        return;
                    }

                    JsonObject resultJson = (JsonObject) reply.result().body();

                    // The consumer's own status field picks 200 or 400, and its reply body is
                    // returned with only response-code added.
                    if (resultJson.getString("status").equalsIgnoreCase("succeed")) {

                        send(routingContext, resultJson.put("response-code", 200));

                    } else {

                        send(routingContext, resultJson.put("response-code", 400));

                    }

                });

            } else {

                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", "Connection failure: Invalid input parameters"));

            }


        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);

        }

    }

    private void assignBaseline(RoutingContext routingContext) {

        try {

            final long id = CommonUtil.getLong(routingContext.request().getParam("id"));

            final JsonObject configJson = ConfigurationConfigStore.getStore().getItem(id);

            final Integer baselineVersion = routingContext.body().asJsonObject().getInteger(Configuration.CONFIG_BACKUP_FILE_BASELINE_VERSION);

            // Assignment requires an existing record, a running current version (so at least one
            // running backup exists), and a baseline version in the body. Otherwise it answers
            // 400.
            if (configJson != null && configJson.containsKey(Configuration.CONFIG_BACKUP_FILE_RUNNING_CURRENT_VERSION) && baselineVersion != null) {

                // previously assigned baseline version, 0 when none
                int previousBaselineVersion = configJson.containsKey(Configuration.CONFIG_BACKUP_FILE_BASELINE_VERSION) && configJson.getInteger(Configuration.CONFIG_BACKUP_FILE_BASELINE_VERSION) != 0 ? configJson.getInteger(Configuration.CONFIG_BACKUP_FILE_BASELINE_VERSION) : 0;

                // Backup results live in per-version tables named from the version and the RUNNING
                // backup type, for example version 3 gives "config.result_3_" followed by that
                // type's name. The rows are filtered to this record's object.
                Bootstrap.configDBService().get(String.format("config.result_%s_%s", baselineVersion, ConfigConstants.ConfigBackupType.RUNNING.getName()), new JsonObject().put("field", Configuration.CONFIG_OBJECT).put("value", configJson.getInteger(Configuration.CONFIG_OBJECT)), handler -> {

                    if (handler.succeeded()) {

                        // Content from the first matching row becomes the new baseline text.
                        String baselineRunningFileContent = CodecUtil.toString(handler.result().getJsonObject(0).getBinary(CONFIG_BACKUP_FILE_CONTENT));

                        // The baseline is compared with the most recent running backup held in the
                        // cache, not with a row read from the database.
                        String runningConfigFileContent = CodecUtil.toString(ConfigurationCacheStore.getStore().getRecentRunningBackupRecords(configJson.getInteger(Configuration.CONFIG_OBJECT).intValue()));

                        // Baseline version and conflict status are written in one update, with the
                        // caller's user name and remote host passed to the service.
                        Bootstrap.configDBService().update("configuration", new JsonObject().put("field", "id").put("value", id), new JsonObject().put(Configuration.CONFIG_BACKUP_FILE_BASELINE_VERSION, baselineVersion).put(Configuration.CONFIG_BACKUP_FILE_RUNNING_WITH_BASELINE_CONFLICT_STATUS, ConfigConstants.detectConflicts(runningConfigFileContent, baselineRunningFileContent)), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), assignHandler -> {

                            if (assignHandler.succeeded()) {

                                // After the database write, the store entry for this id is
                                // reloaded. The reply is sent from onComplete, so it does not wait
                                // on the reload's outcome.
                                ConfigurationConfigStore.getStore().updateItem(id).onComplete(update -> {

                                    // The cached baseline records for the object are replaced with
                                    // the binary content just fetched, so later conflict checks
                                    // use the new baseline.
                                    ConfigurationCacheStore.getStore().updateRecentBaselineBackupRecords(ConfigurationConfigStore.getStore().getObjectId(id), handler.result().getJsonObject(0).getBinary(Configuration.CONFIG_BACKUP_FILE_CONTENT));

                                    // The previous baseline's result row is deleted only if one
                                    // existed, it differs from the new version (an int compared
                                    // with the unboxed Integer), and it is below the running
                                    // minimum version. For example, previous 2, new 5, minimum 4
                                    // deletes version 2. Previous 6 with minimum 4 keeps it.
                                    if (previousBaselineVersion != 0 && previousBaselineVersion != baselineVersion && previousBaselineVersion < configJson.getInteger(CONFIG_BACKUP_FILE_RUNNING_MIN_VERSION)) {
                                        deleteBaseline(configJson, previousBaselineVersion);
                                    }

                                    send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("message", "Baseline version successfully attached"));

                                });

                            } else {

                                // MD031 is the error code shared by the database-update failures
                                // in this class.
                                send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error", assignHandler.failed() ? CommonUtil.formatStackTrace(assignHandler.cause().getStackTrace()) : "Unknown").put("error.code", "MD031").put("message", String.format("Failed to assign baseline version, reason : %s", assignHandler.cause().getMessage())));

                            }

                        });

                    } else {

                        send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error", handler.failed() ? CommonUtil.formatStackTrace(handler.cause().getStackTrace()) : "Unknown").put("error.code", "MD031").put("message", String.format("Failed to assign baseline version, reason : %s", handler.cause().getMessage())));
                    }

                });

            } else {

                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", "Connection failure: Invalid input parameters"));

            }


        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);

        }

    }

    private void removeBaseline(RoutingContext routingContext) {

        try {

            final long id = CommonUtil.getLong(routingContext.request().getParam("id"));

            final JsonObject configJson = ConfigurationConfigStore.getStore().getItem(id);


            // Removal requires a record whose baseline version is present and non-zero. Otherwise
            // it answers 400.
            if (configJson != null && configJson.containsKey(Configuration.CONFIG_BACKUP_FILE_BASELINE_VERSION) && configJson.getInteger(Configuration.CONFIG_BACKUP_FILE_BASELINE_VERSION) != 0) {


                // The version is read before the update so the matching result row can still be
                // found afterwards.
                Integer baselineVersion = configJson.getInteger(Configuration.CONFIG_BACKUP_FILE_BASELINE_VERSION);

                // Resets the baseline to 0, which this class treats as unassigned, and the
                // conflict status to NA in one write.
                Bootstrap.configDBService().update("configuration", new JsonObject().put("field", "id").put("value", id), new JsonObject().put(Configuration.CONFIG_BACKUP_FILE_BASELINE_VERSION, 0).put(Configuration.CONFIG_BACKUP_FILE_RUNNING_WITH_BASELINE_CONFLICT_STATUS, ConfigConstants.ConfigConflictStatus.NA.getName()), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), handler -> {

                    if (handler.succeeded()) {

                        ConfigurationConfigStore.getStore().updateItem(id).onComplete(update -> {

                            // Cached baseline records for the object are dropped along with the
                            // assignment.
                            ConfigurationCacheStore.getStore().deleteBaselineRecords(ConfigurationConfigStore.getStore().getObjectId(id));

                            // The old baseline row is deleted only when the running minimum
                            // version is above it. For example, baseline 3 with minimum 5 is
                            // deleted, while baseline 6 with minimum 5 is kept.
                            if (configJson.containsKey(CONFIG_BACKUP_FILE_RUNNING_MIN_VERSION) && configJson.getInteger(CONFIG_BACKUP_FILE_RUNNING_MIN_VERSION) > baselineVersion) {
                                deleteBaseline(configJson, baselineVersion);
                            }

                            send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("message", "Baseline version removed successfully"));

                        });

                    } else {

                        send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error", handler.failed() ? CommonUtil.formatStackTrace(handler.cause().getStackTrace()) : "Unknown").put("error.code", "MD031").put("message", String.format("Failed to unassign baseline version, reason : %s", handler.cause().getMessage())));

                    }

                });

            } else {

                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", "Connection failure: Invalid input parameters"));

            }


        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);

        }

    }

    private void getFileContent(RoutingContext routingContext) {

        try {

            final long id = CommonUtil.getLong(routingContext.request().getParam("id"));

            // The version and file.type query parameters select the per-version result table,
            // built the same way as in assignBaseline.
            final int version = CommonUtil.getInteger(routingContext.request().getParam("version"));

            final String fileType = CommonUtil.getString(routingContext.request().getParam("file.type"));


            final JsonObject configJson = ConfigurationConfigStore.getStore().getItem(id);

            if (configJson != null) {

                // file.type must name a ConfigBackupType. Otherwise the response is 400 with MD083
                // and no database call is made.
                if (ConfigConstants.ConfigBackupType.valueOfName(fileType) != null) {

                    // For example, version 7 reads the table "config.result_7_" followed by the
                    // file type, filtered to this record's object.
                    Bootstrap.configDBService().get(String.format("config.result_%s_%s", version, fileType), new JsonObject().put("field", Configuration.CONFIG_OBJECT).put("value", configJson.getInteger(Configuration.CONFIG_OBJECT)), handler -> {

                        if (handler.succeeded()) {

                            JsonObject content = handler.result().getJsonObject(0);

                            // Default parameters are removed from the row before its fields are
                            // merged to the top level of the response.
                            APIUtil.removeDefaultParameters(content);

                            send(routingContext, new JsonObject().mergeIn(content).put("status", "succeed").put("response-code", 200).put("message", "Backup file content retrieved successfully"));

                        } else {

                            send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error", handler.failed() ? CommonUtil.formatStackTrace(handler.cause().getStackTrace()) : "Unknown").put("error.code", "MD031").put("message", String.format("Enable to get file content, reason : %s", handler.cause().getMessage())));

                        }

                    });


                } else {

                    send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error.code", "MD083").put("message", String.format("Enable to get file content, reason : %s", " Not a valid file type")).put("error", String.format("Enable to get file content, reason : %s", " Not a valid file type")));

                }


            } else {

                // An unknown configuration id answers 400 with MD084.
                send(routingContext, new JsonObject().put("status", "fail").put("error.code", "MD084").put("response-code", 400).put("message", "Config not found"));

            }

        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);

        }

    }

    private void execute(RoutingContext routingContext) {

        try {

            final String operation = CommonUtil.getString(routingContext.body().asJsonObject().getString("config.operation"));

            if (CommonUtil.isNotNullOrEmpty(operation)) {

                // Maps the operation name to the event-bus address that performs it. Any enum
                // constant not listed maps to null and is answered with 400.
                final String eventType = switch (ConfigConstants.ConfigOperation.valueOfName(operation)) {

                    case DISCOVERY -> "config.discovery";

                    case BACKUP -> "config.backup";

                    case SYNC -> "config.sync";

                    case RESTORE -> "config.restore";

                    case UPGRADE -> "config.upgrade";

                    case INFO -> CONFIG_INFO;

                    case RUNBOOK -> "config.runbook";

                    default -> null;

                };

                if (CommonUtil.isNotNullOrEmpty(eventType)) {

                    // A one-way send: the request body, with user name and remote host added, goes
                    // to the operation's address. The reply says only that the operation was
                    // queued, whatever its later outcome.
                    Bootstrap.vertx().eventBus().send(eventType, routingContext.body().asJsonObject().put("user.name", routingContext.user().principal().getString("user.name")).put("remote.address", routingContext.request().remoteAddress().host()));

                    send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("message", String.format("Config %s operation queued, Please wait...", operation)));

                } else {

                    send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", "Connection failure: Invalid input parameters"));

                }

            } else {

                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", "Connection failure: Invalid input parameters"));

            }

        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);

        }

    }

    private void updateAll(RoutingContext routingContext) {

        try {

            JsonObject requestJson = routingContext.body().asJsonObject();

            final JsonArray ids = requestJson.getJsonArray("ids");

            // ids is taken out so every remaining body field becomes an update value applied to
            // each listed id.
            requestJson.remove("ids");

            // The filter value is the whole ids array, so one call updates every listed record.
            Bootstrap.configDBService().updateAll("configuration", new JsonObject().put("field", "id").put("value", ids), requestJson, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), handler -> {

                // A success that returns an empty result is treated as a failure and answered with
                // reason "Unknown".
                if (handler.succeeded() && !handler.result().isEmpty()) {

                    // The store reloads all listed ids. The reply is sent on completion whatever
                    // the reload's outcome.
                    ConfigurationConfigStore.getStore().updateItems(ids).onComplete(updateItems -> {

                        send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("ids", ids).put("message", String.format("%s updated successfully", APIConstants.Entity.CONFIGURATION.getName())));

                    });

                } else {

                    send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error", handler.failed() ? CommonUtil.formatStackTrace(handler.cause().getStackTrace()) : "Unknown").put("error.code", "MD031").put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.CONFIGURATION.getName(), handler.failed() ? handler.cause().getMessage() : "Unknown")));

                }

            });

        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);

        }

    }

    // delete the running backup result of the given version from DB
    private void deleteBaseline(JsonObject event, int version) {

        // Callers pass the stored configuration record. When it lacks user.name or remote.address,
        // fixed fallbacks are passed to the delete call instead.
        Bootstrap.configDBService().delete(String.format("config.result_%s_%s", version, ConfigConstants.ConfigBackupType.RUNNING.getName()), new JsonObject().put("field", Configuration.CONFIG_OBJECT).put("value", event.getInteger(Configuration.CONFIG_OBJECT)), event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", result -> {

            // The outcome is only logged, because the HTTP response has already been sent by the
            // caller.
            if (result.succeeded()) {

                LOGGER.info(String.format("Configuration backup result deleted successfully, object : %s, file type : %s, version : %s", event.getString("object.name"), ConfigConstants.ConfigBackupType.RUNNING.getName(), version));

            } else {

                LOGGER.warn(String.format("Failed to delete configuration config backup result, object : %s, file type : %s, version : %s, reason : %s", event.getString("object.name"), ConfigConstants.ConfigBackupType.RUNNING.getName(), version, result.cause().getMessage()));

            }
        });
    }
}
