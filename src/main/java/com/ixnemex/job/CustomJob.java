/*
 * Runs one fired Quartz schedule by loading its stored scheduler record, layering job data and the
 * record's own context onto it, and dispatching it by job type to the database service, license
 * quotas, log retention or event bus addresses. It runs only for an enabled schedule with no
 * pending probes; otherwise it logs a warning and, for rediscovery or topology with a session id,
 * notifies the UI session. Rediscovery goes through rediscover, which picks metrics by plugin and
 * sends each eligible one on through send and eligible. qualifyObjects limits those objects to the
 * user's groups, and complete clears the scheduler context when nothing qualified. Exceptions are
 * logged and never rethrown to Quartz.
 */
package com.ixnemex.job;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.BackupProfile;
import com.ixnemex.api.StorageProfile;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.BackupProfileConfigStore;
import com.ixnemex.store.DiscoveryCacheStore;
import com.ixnemex.store.DiscoveryConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.store.SchedulerCacheStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.StorageProfileConfigStore;
import com.ixnemex.store.SystemProcessConfigStore;
import com.ixnemex.store.SystemServiceConfigStore;
import com.ixnemex.store.TopologyCacheStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * Quartz job used for every custom schedule; it keeps no per-instance state, so everything it
 * needs comes from the job data map and the stores.
 */
public class CustomJob implements Job {

    /**
     * Shared logger under the "job" category; debug and trace lines are guarded by CommonUtil
     * checks so messages are not built when those levels are off.
     */
    private final static Logger LOGGER = new Logger(CustomJob.class, "job", "Custom Job");

    /**
     * Entry point called by Quartz on each firing; all work sits inside one try so a failure in
     * any branch is logged and does not escape to the scheduler thread.
     */
    @Override
    public void execute(final JobExecutionContext jobExecutionContext) {
        try {

            if (CommonUtil.debugEnabled()) {
                LOGGER.debug("executing custom scheduler...");
            }

            // The job data map carries the scheduler id plus optional session-id, username,
            // remote.address, object.state and job.type entries set when the job was scheduled.
            final JobDataMap jobContext = jobExecutionContext.getJobDetail().getJobDataMap();

            // Without an "id" entry there is no scheduler record to load, and the firing does
            // nothing.
            if (jobContext.containsKey("id")) {

                // one-shot jobs are removed from the scheduler once fired
                if (jobContext.containsKey("job.type")) {
                    // The key is removed before any work starts, so a one-shot job is unscheduled
                    // even if the dispatch below fails.
                    JobScheduler.removeJob(jobExecutionContext.getJobDetail().getKey());
                }

                // The stored scheduler record becomes the working event for every branch below,
                // and later puts and merges write into this object.
                final JsonObject scheduler = SchedulerConfigStore.getStore().getItem(jobContext.getLong("id"));

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace("executing custom scheduler for job " + scheduler.getString("scheduler.job.type"));
                }
                // A "result" left on the record would otherwise be carried into the events built
                // from it.
                scheduler.remove("result");

                // Present only when a UI session triggered the run; the UI notifications below
                // depend on it.
                if (jobContext.containsKey("session-id")) {
                    scheduler.put("session-id", jobContext.getString("session-id"));
                }

                final String jobType = scheduler.getString("scheduler.job.type");

                // Keys inside scheduler.context are lifted to the top level, overwriting
                // same-named keys; for example a context of {"objects":[5]} leaves
                // scheduler.objects equal to [5].
                if (scheduler.containsKey("scheduler.context")) {
                    scheduler.mergeIn(scheduler.getJsonObject("scheduler.context"));
                    scheduler.remove("scheduler.context");
                }

                // These are written after the context merge, so event.scheduler, user name and
                // remote address always win over any same-named context keys. User name falls back
                // to "admin" and the address to 127.0.0.1.
                scheduler.put("event.scheduler", scheduler.getLong("id"));
                scheduler.put("user.name",jobContext.containsKey("username")?jobContext.getString("username"):"admin");
                scheduler.put("remote.address", jobContext.containsKey("remote.address")?jobContext.getString("remote.address"):"127.0.0.1");

                // Only a state of "yes", in any case, runs the job; any other value goes to the
                // disabled branch at the end.
                if (scheduler.getString("scheduler.state").equalsIgnoreCase("yes")) {

                    // A non-zero count of pending probes for this scheduler means an earlier run
                    // has not finished, so this firing is skipped rather than overlapped.
                    if (SchedulerCacheStore.getStore().getSchedulerPendingProbes(scheduler.getLong("id")) != 0) {

                        LOGGER.warn(String.format("failed to execute scheduler for job type %s , reason : already running",
                                jobType.equalsIgnoreCase(JobScheduler.JobType.REDISCOVER.getName()) ? scheduler.getString("rediscover.job") : jobType));

                        // Only a rediscovery started from a UI session gets an error notification;
                        // other job types only log.
                        if (scheduler.getString("session-id") != null && jobType.equalsIgnoreCase(JobScheduler.JobType.REDISCOVER.getName())) {
                            EventBusConstants.publish(scheduler.getString("session-id"), "ui.notification.rediscover.error", new JsonObject().put("message", "Rediscovery is already running"));
                        }
                    } else {

                        // valueOfName maps the stored type string to the JobType enum; job types
                        // with no case here do nothing and fall through to the completion log.
                        switch (JobScheduler.JobType.valueOfName(jobType)) {

                            case CONFIG_DB_COMPACT: {

                                LOGGER.info("config db compact started successfully....");

                                // Compaction runs synchronously on the configuration database
                                // service.
                                Bootstrap.configDBService().compact();

                                break;

                            }

                            case LICENSE_QUOTA_RESET: {

                                LOGGER.info("resetting log/flow traffic usage quota....");

                                // Both the log and the flow usage quotas are reset together on
                                // each run.
                                LicenseUtil.resetUsedLogQuota();
                                LicenseUtil.resetUsedFlowQuota();

                                break;

                            }

                            case SYSTEM_LOG_RETENTION: {

                                LOGGER.info("system log retention started successfully....");

                                // Retention days are read from the "system" config record at run
                                // time, so a change to that setting applies from the next run; on
                                // a failed read only the error is logged.
                                Bootstrap.configDBService().getOne("system", result -> {
                                    if (result.succeeded()) {

                                        LogUtil.runLogRetention(result.result().getInteger("system.log.retention.days"));
                                    } else {
                                        LOGGER.error(result.cause());
                                    }
                                });

                                break;

                            }

                            case DISCOVERY: {

                                // For discovery the first entry of "objects" is the discovery id;
                                // any further entries are ignored.
                                final Long discoveryId = scheduler.getJsonArray("objects").getLong(0);


                                // The cache check prevents two runs of the same discovery; the
                                // warning branch looks up the discovery's name only for the log.
                                if (!DiscoveryCacheStore.getStore().discoveryRunning(discoveryId)) {

                                    // The scheduler context is set up before the discovery is
                                    // marked running and sent, so it already exists when the
                                    // discovery.run handler gets the event.
                                    SchedulerCacheStore.getStore().initSchedulerContext(scheduler.getLong("id"), scheduler.getString("user.name"));

                                    DiscoveryCacheStore.getStore().startDiscovery(discoveryId);

                                        DiscoveryConfigStore.getStore().markDiscoveryStatusAsRunning(discoveryId);

                                        // Only the scheduler id, the discovery id and the user
                                        // name are sent, not the whole scheduler record.
                                        Bootstrap.vertx().eventBus().send("discovery.run", new JsonObject().put("event.scheduler", scheduler.getLong("id")).put("id", discoveryId).put("user.name",scheduler.containsKey("user.name")?scheduler.getString("user.name"):"admin"));

                                } else {
                                    LOGGER.warn(String.format("Discovery for %s is already running", DiscoveryConfigStore.getStore().getDiscoveryName(discoveryId)));
                                }

                                break;
                            }

                            case MAINTENANCE: {

                                SchedulerCacheStore.getStore().initSchedulerContext(scheduler.getLong("id"), scheduler.getString("user.name"));

                                // The job data's object.state picks the address: MAINTENANCE, in
                                // any case, goes to object.maintenance and any other value to
                                // object.enable. object.state must be present in the job data, and
                                // the first object id is sent as "id".
                                Bootstrap.vertx().eventBus().request(jobContext.getString("object.state").equalsIgnoreCase(NMSConstants.State.MAINTENANCE.name()) ? "object.maintenance" : "object.enable", scheduler
                                        .put("object.state", jobContext.getString("object.state"))
                                        .put("id", scheduler.getJsonArray("objects").getLong(0)), result -> {

                                    // scheduler.complete is sent whether the request succeeded or
                                    // failed, so the scheduler context started above is closed in
                                    // both cases.
                                    Bootstrap.vertx().eventBus().send("scheduler.complete", new JsonObject().put("event.scheduler", jobContext.getLong("id")));

                                });

                                break;

                            }

                            case RUNBOOK: {

                                // The first entry of "objects" is the runbook plugin id; a missing
                                // plugin only logs a warning.
                                final JsonObject runbook = RunbookPluginConfigStore.getStore().getItem(scheduler.getJsonArray("objects").getLong(0));

                                if (runbook != null){
                                    // Flattening the plugin context puts its keys at the top level
                                    // where the runbook handler reads them.
                                    if (runbook.containsKey("runbook.plugin.context")){

                                        runbook.mergeIn(runbook.getJsonObject("runbook.plugin.context"));

                                        runbook.remove("runbook.plugin.context");

                                    }

                                    SchedulerCacheStore.getStore().initSchedulerContext(scheduler.getLong("id"),scheduler.getString("user.name"));

                                    // The runbook is merged into the scheduler, so runbook keys
                                    // overwrite scheduler keys that share a name.
                                    Bootstrap.vertx().eventBus().send("runbook", scheduler.mergeIn(runbook));
                                }else {
                                    LOGGER.warn(String.format("failed to run runbook scheduler %s, reason: items not found in store", scheduler.getLong("id")));
                                }

                                break;

                            }

                            case TOPOLOGY: {

                                // Topology runs are tracked by scheduler id, so one schedule
                                // cannot overlap itself.
                                if (!TopologyCacheStore.getStore().topologyRunning(scheduler.getLong("id"))) {

                                    SchedulerCacheStore.getStore().initSchedulerContext(scheduler.getLong("id"), scheduler.getString("user.name"));

                                    TopologyCacheStore.getStore().startTopology(scheduler.getLong("id"));

                                    // The UI is told of the start before the run request is sent
                                    // on topology.run.
                                    EventBusConstants.publish("ui.action.topology.start", scheduler);

                                    Bootstrap.vertx().eventBus().send("topology.run", scheduler);

                                }else {
                                    LOGGER.warn(String.format("failed to run topology, reason: topology is already running for scheduler %s", scheduler.getLong("id")));
                                }

                                break;

                            }

                            case REDISCOVER:{

                                // The job data's session id is copied onto the scheduler again
                                // before rediscovery; without a session id in the job data the
                                // value put here is null.
                                rediscover(scheduler.put("session-id", jobContext.getString("session-id")));

                                break;

                            }

                            case POLICY_SUPPRESSION: {

                                // Published rather than sent, so every change.notification
                                // consumer receives the unsuppress request.
                                Bootstrap.vertx().eventBus().publish("change.notification", scheduler.put("change.notification.type", EventBusConstants.ChangeNotificationType.UNSUPPRESS_POLICY.name()));

                                break;

                            }

                            case REPORT: {

                                // The first object is the report id, and the whole scheduler
                                // record travels as that report's scheduler.context.
                                Bootstrap.vertx().eventBus().send("report", new JsonObject().put("id",scheduler.getJsonArray("objects").getLong(0)).put("scheduler.context",scheduler));

                                break;

                            }

                            case POLICY_ACTION_TRIGGER_DISABLE: {

                                Bootstrap.vertx().eventBus().publish("change.notification", scheduler.put("change.notification.type", EventBusConstants.ChangeNotificationType.DISABLE_POLICY_ACTION_TRIGGER.name()));

                                break;

                            }

                            case EVENT_POLICY: {

                                // The scheduler id doubles as policy.id, and schedule=yes marks
                                // the event as coming from a schedule.
                                Bootstrap.vertx().eventBus().publish("event.policy", scheduler.put("schedule", "yes").put("policy.id",scheduler.getLong("id")));

                                break;

                            }

                            case CONFIG_BACKUP_OPERATION:{

                                // Config backup is dispatched only when objects are present and
                                // the system is not in dev mode; in dev mode the same warning is
                                // logged.
                                if(scheduler.containsKey("objects") && !MotadataConfigUtil.devMode()){

                                    Bootstrap.vertx().eventBus().send("config.backup",scheduler);

                                }
                                else {

                                    LOGGER.warn("Not able to schedule config backup job as, objects are not present : "+scheduler.getString("scheduler.job.type"));

                                }

                                break;
                            }

                            case COMPLIANCE_POLICY:{

                                // A non-empty entity list goes to the compliance manager with a
                                // scheduler context. Otherwise a compliance.policy.job key sends a
                                // datastore dump. Dev mode disables both paths.
                                if(scheduler.containsKey("compliance.policy.entities") && !scheduler.getJsonArray("compliance.policy.entities").isEmpty() && !MotadataConfigUtil.devMode()) {

                                    SchedulerCacheStore.getStore().initSchedulerContext(scheduler.getLong("id"), scheduler.getString("user.name"));

                                    Bootstrap.vertx().eventBus().send("compliance.manager", scheduler);

                                }else if (scheduler.containsKey("compliance.policy.job") && !MotadataConfigUtil.devMode()) {

                                    Bootstrap.vertx().eventBus().send("compliance.policy.datastore.dump",scheduler);

                                }
                                else {

                                    LOGGER.warn("Not able to schedule audit policy job as, objects are not present : "+scheduler.getString("scheduler.job.type"));

                                }

                                break;

                            }


                            case DATABASE_BACKUP: {

                                // The promise joins the two paths below: the config DB backup
                                // finishes asynchronously, while other profile types complete it
                                // at once with the plain context.
                                final Promise<JsonObject> promise = Promise.promise();

                                final JsonObject backupProfile = BackupProfileConfigStore.getStore().getItem(scheduler.getJsonArray("objects").getLong(0));

                                final long startTime = DateTimeUtil.currentMilliSeconds();

                                // The first object is the backup profile id; the context copies
                                // the profile and adds the scheduler id and start time used in the
                                // success and failure reports.
                                JsonObject context = new JsonObject().mergeIn(backupProfile).put("event.scheduler", scheduler.getLong("id")).put("backup.start.time",startTime);

                                // The scheduler context and the UI start notice are set up before
                                // any backup begins.
                                SchedulerCacheStore.getStore().initSchedulerContext(scheduler.getLong("id"), scheduler.getString("user.name"));

                                EventBusConstants.publish("ui.action.backup.start", scheduler);

                                LOGGER.info(String.format("%s backup started ....", backupProfile.getString("backup.profile.type")));

                                // only the config db is backed up here, other profiles go straight to the manager
                                if (backupProfile.getString("backup.profile.type").equalsIgnoreCase(BackupProfile.BackupProfileType.CONFIG_DB.getName())){

                                    // The database service writes the backup and returns the event
                                    // to pass on; exceptions raised while completing the promise
                                    // are logged inside the callback.
                                    Bootstrap.configDBService().backup(context, result -> {
                                        try {
                                            if (result.succeeded()) {

                                                promise.complete(result.result());

                                            } else {

                                                promise.fail(result.cause());

                                            }
                                        }catch (final Exception exception){
                                            LOGGER.error(exception);
                                        }
                                    });

                                } else {
                                    promise.complete(context);
                                }

                                // Runs after either path completes the promise; success sends a
                                // backup event to the manager, and failure sends a failure
                                // response.
                                promise.future().onComplete(result -> {
                                    if (result.succeeded()) {

                                        JsonObject event = new JsonObject().mergeIn(result.result());

                                        LOGGER.info(String.format("%s backup completed ", event.getString("backup.profile.type")));

                                        // The profile's backup.storage.profile id selects where
                                        // the backup file goes.
                                        final JsonObject storageProfile = StorageProfileConfigStore.getStore().getItem(event.getLong("backup.storage.profile"));

                                        String protocol = storageProfile.getString("storage.profile.protocol");

                                        // Storage settings held in storage.profile.context are
                                        // lifted to the top level before the profile is merged
                                        // into the event.
                                        storageProfile.mergeIn(storageProfile.getJsonObject("storage.profile.context"));

                                        storageProfile.remove("storage.profile.context");

                                        // Merge order matters: storage profile keys overwrite
                                        // backup result keys, and scheduler keys overwrite both.
                                        event.mergeIn(storageProfile).mergeIn(scheduler);

                                        // In dev mode the UI receives the stop notice here, before
                                        // the event is sent to the manager.
                                        if (MotadataConfigUtil.devMode()) {

                                            EventBusConstants.publish("ui.action.backup.stop", event);

                                        }

                                        // Local storage needs no transfer runbook; any other
                                        // protocol is mapped to a runbook id by
                                        // Runbook.getStorageProfileRunbookId.
                                        if (!protocol.equalsIgnoreCase(StorageProfile.StorageProtocol.LOCAL.getName())) {

                                            final long id = Runbook.getStorageProfileRunbookId(StorageProfile.StorageProtocol.valueOfName(storageProfile.getString("storage.profile.protocol")));

                                            // DUMMY_ID means the protocol has no runbook, and the
                                            // event is sent without runbook fields.
                                            if (id != GlobalConstants.DUMMY_ID){

                                                JsonObject runbook = RunbookPluginConfigStore.getStore().getItem(id);

                                                runbook.mergeIn(runbook.getJsonObject("runbook.plugin.context"));

                                                runbook.remove("runbook.plugin.context");

                                                event.mergeIn(runbook);

                                            }else {
                                                LOGGER.warn(String.format("Invalid Protocol for runbook %s", storageProfile.getString("storage.profile.protocol")));
                                            }

                                        }

                                        // These fields mark the event as a database backup and set
                                        // delete.src.file to "yes" for its handler.
                                        event.put("event.topic", "motadata.manager ").put("event.type", "database.backup").put("delete.src.file", "yes").put("system.bootstrap.type",MotadataConfigUtil.getSystemBootstrapType());

                                        // A config DB backup targets this instance's registration
                                        // id; other profile types go to the remote event processor
                                        // registered for the current installation mode, and no
                                        // uuid is set if none is registered.
                                        if (event.getString("backup.profile.type").equalsIgnoreCase(BackupProfile.BackupProfileType.CONFIG_DB.getName())){

                                            event.put("remote.event.processor.uuid",Bootstrap.getRegistrationId());
                                        }else {
                                            Long id = RemoteEventProcessorConfigStore.getStore().getItemByMode(GlobalConstants.InstallationMode.valueOf(Bootstrap.getInstallationMode()));

                                            if (id != null) {
                                                event.put("remote.event.processor.uuid", RemoteEventProcessorConfigStore.getStore().getItem(id).getString("remote.event.processor.uuid"));
                                            }
                                        }

                                        // Sensitive fields are stripped from the logged text by
                                        // CommonUtil.removeSensitiveFields.
                                        LOGGER.info(String.format("sending event %s for backup", CommonUtil.removeSensitiveFields(event,false)));

                                        Bootstrap.vertx().eventBus().send("publication.motadata.manager", event);

                                    } else {

                                        LOGGER.info(String.format("Config DB backup failed , reason : %s ",result.cause()));

                                        // The failure is reported as a config DB backup with
                                        // status "fail", the same start time, a fresh end time and
                                        // error code MD031 carrying the cause's message.
                                        Bootstrap.vertx().eventBus().send("manager.response.processor", new JsonObject().put("backup.profile.type", BackupProfile.BackupProfileType.CONFIG_DB.getName()).put("event.type", "database.backup").put("status", "fail").put("backup.start.time",startTime).put("backup.end.time",DateTimeUtil.currentMilliSeconds()).put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD031").put("error", result.cause().getMessage()))));
                                    }
                                });

                                break;

                            }

                        }

                        // Logged once dispatch returns; work handed to the event bus or to async
                        // callbacks may still be running.
                        LOGGER.info(String.format("completing custom scheduler for job type %s", jobType.equalsIgnoreCase(JobScheduler.JobType.REDISCOVER.getName()) ? scheduler.getString("rediscover.job") : jobType));

                    }

                } else {

                    // For rediscovery the log names the rediscover.job subtype instead of the
                    // generic type.
                    LOGGER.warn(String.format("Failed to execute scheduler for job type %s , reason : scheduler state is disabled", jobType.equalsIgnoreCase(JobScheduler.JobType.REDISCOVER.getName()) ? scheduler.getString("rediscover.job") : jobType));

                    // With a session id, rediscovery and topology each get their own UI error
                    // notification; other types only log.
                    if (scheduler.getString("session-id") != null && jobType.equalsIgnoreCase(JobScheduler.JobType.REDISCOVER.getName())) {
                        EventBusConstants.publish(scheduler.getString("session-id"), "ui.notification.rediscover.error", new JsonObject().put("message", String.format("Failed to execute scheduler for job type %s , reason : scheduler state is disabled", jobType)));
                    } else if (scheduler.getString("session-id") != null && jobType.equalsIgnoreCase(JobScheduler.JobType.TOPOLOGY.getName())) {
                        EventBusConstants.publish(scheduler.getString("session-id"), "ui.notification.topology.error", new JsonObject().put("message", String.format("Failed to execute scheduler for job type %s , reason : scheduler state is disabled", jobType)));
                    }

                }

            }

        } catch (Exception exception) {

            // Any failure, including a missing scheduler record or a missing required key, ends
            // here and only logs.
            LOGGER.error(exception);

        }

    }

    /**
     * Maps the rediscover.job subtype to the metric plugins it covers, and stores a message that
     * complete sends to the UI if nothing qualifies. Every subtype except APP goes through send;
     * an unknown subtype makes valueOfName fail, which the catch logs.
     */
    private void rediscover(final JsonObject scheduler) {

        try {

            String rediscoverJob = scheduler.getString("rediscover.job");

            // Each branch puts its own "message" on the scheduler before sending; the message is
            // only published when no metric qualifies.
            switch (NMSConstants.RediscoverJob.valueOfName(rediscoverJob)) {

                case NETWORK_INTERFACE: {

                    // Single-plugin subtypes use getItemsByValue, and multi-plugin subtypes pass a
                    // JsonArray of plugin names to getItemsByValues.
                    send(MetricConfigStore.getStore().getItemsByValue("metric.plugin", NMSConstants.MetricPlugin.SNMP_INTERFACE.getName()), scheduler.put("message", "No 'Network' monitor found"));

                    break;

                }

                case ACCESS_POINT: {

                    send(MetricConfigStore.getStore().getItemsByValues("metric.plugin", new JsonArray().add(NMSConstants.MetricPlugin.CISCO_WIRELESS_ACCESS_POINT.getName()).add(NMSConstants.MetricPlugin.ARUBA_WIRELESS_ACCESS_POINT.getName()).add(NMSConstants.MetricPlugin.RUCKUS_WIRELESS_ACCESS_POINT.getName())), scheduler.put("message", "No 'Network' monitor found"));

                    break;

                }
                case VIRTUAL_MACHINE: {

                    send(MetricConfigStore.getStore().getItemsByValues("metric.plugin", new JsonArray().add(NMSConstants.MetricPlugin.HYPER_V_VM.getName()).add(NMSConstants.MetricPlugin.VMWARE_ESXI_VM.getName()).add(NMSConstants.MetricPlugin.CITRIX_XEN_VM.getName())), scheduler.put("message", ErrorMessageConstants.VIRTUAL_MACHINE_OBJECT_NOT_FOUND));

                    break;

                }
                case VIRTUAL_MACHINE_HCI: {

                    send(MetricConfigStore.getStore().getItemsByValues("metric.plugin", new JsonArray().add(NMSConstants.MetricPlugin.NUTANIX_VM.getName())), scheduler.put("message", String.format("No %s type monitor found", NMSConstants.Type.NUTANIX.getName())));

                    break;

                }
                case NETWORK_SERVICE: {

                    send(MetricConfigStore.getStore().getItemsByValue("metric.plugin", NMSConstants.MetricPlugin.NETWORK_SERVICE.getName()), scheduler.put("message", ErrorMessageConstants.VIRTUAL_MACHINE_OBJECT_NOT_FOUND));

                    break;

                }
                case FILE_DIRECTORY: {

                    send(MetricConfigStore.getStore().getItemsByValues("metric.plugin", new JsonArray().add(NMSConstants.MetricPlugin.WINDOWS_DIR.getName()).add(NMSConstants.MetricPlugin.WINDOWS_FILE.getName()).add(NMSConstants.MetricPlugin.LINUX_DIR.getName()).add(NMSConstants.MetricPlugin.LINUX_FILE.getName())), scheduler.put("message", "No 'Server' monitor found"));

                    break;

                }

                case PROCESS: {

                    send(MetricConfigStore.getStore().getItemsByValues("metric.plugin", new JsonArray().add(NMSConstants.MetricPlugin.WINDOWS_PROCESS.getName()).add(NMSConstants.MetricPlugin.LINUX_PROCESS.getName()).add(NMSConstants.MetricPlugin.IBM_AIX_PROCESS.getName()).add(NMSConstants.MetricPlugin.HP_UX_PROCESS.getName()).add(NMSConstants.MetricPlugin.SOLARIS_PROCESS.getName())), scheduler.put("message", "No 'Server' monitor found"));

                    break;

                }

                case WINDOWS_SERVICE: {

                    send(MetricConfigStore.getStore().getItemsByValue("metric.plugin", NMSConstants.MetricPlugin.WINDOWS_SERVICE.getName()), scheduler.put("message", "No 'Windows Server' monitor found"));

                    break;

                }

                case CLOUD: {

                    send(MetricConfigStore.getStore().getItemsByValues("metric.plugin", new JsonArray().add(NMSConstants.MetricPlugin.AWS_CLOUD.getName()).add(NMSConstants.MetricPlugin.AZURE_CLOUD.getName()).add(NMSConstants.MetricPlugin.OFFICE_365.getName())), scheduler.put("message", "No 'AWS/Azure/Office365' monitor found"));

                    break;

                }

                case APP: {

                    // APP covers process metrics on the five server OS plugins plus Windows
                    // services; here "objects" lists application types, not object ids.
                    JsonArray items = MetricConfigStore.getStore().getItemsByValues("metric.plugin", new JsonArray().add(NMSConstants.MetricPlugin.WINDOWS_PROCESS.getName()).add(NMSConstants.MetricPlugin.LINUX_PROCESS.getName()).add(NMSConstants.MetricPlugin.IBM_AIX_PROCESS.getName()).add(NMSConstants.MetricPlugin.HP_UX_PROCESS.getName()).add(NMSConstants.MetricPlugin.SOLARIS_PROCESS.getName()).add(NMSConstants.MetricPlugin.WINDOWS_SERVICE.getName()));

                    // Becomes true on the first object that passes the checks and stays true; it
                    // decides both the single UI start notice and the final complete call.
                    boolean qualified = false;

                    scheduler.put("message", "No 'Server' monitor found");

                    // With no matching metrics, nothing is sent and complete is called with
                    // qualified false.
                    if (!items.isEmpty()) {

                        final JsonArray applications = new JsonArray();

                        // without explicit applications, every known server application type is rediscovered
                        if (scheduler.getJsonArray("objects") != null && !scheduler.getJsonArray("objects").isEmpty()) {

                            // Explicit application types from the scheduler are used as given.
                            applications.addAll(scheduler.getJsonArray("objects"));

                        } else {

                            final JsonArray values = new JsonArray().add(NMSConstants.Type.WINDOWS.getName()).add(NMSConstants.Type.LINUX.getName()).add(NMSConstants.Type.IBM_AIX.getName()).add(NMSConstants.Type.HP_UX.getName()).add(NMSConstants.Type.SOLARIS.getName());

                            // Otherwise the app types of every process defined for the five OS
                            // types are collected once each.
                            SystemProcessConfigStore.getStore().flatItemsByValues("system.process.os", values, "system.process.app.type").stream().distinct().forEach(applications::add);

                            // Service app types not already collected are added, so applications
                            // holds no duplicates across processes and services.
                            SystemServiceConfigStore.getStore().flatItemsByValues("system.service.os", values, "system.service.app.type").stream().filter(item -> !applications.contains(item)).distinct().forEach(applications::add);

                        }

                        // Auto provisioning defaults to "no" when the scheduler does not set it.
                        String autoProvision = scheduler.getString("auto.provision.status") != null ? scheduler.getString("auto.provision.status") : "no";

                        // The scheduler context is opened before any metric is sent; complete
                        // clears it again if no object qualifies.
                        SchedulerCacheStore.getStore().initSchedulerContext(scheduler.getLong("id"), scheduler.containsKey("user.name") ? scheduler.getString("user.name") : "admin");

                        if (!items.isEmpty()) {

                            JsonObject context = new JsonObject().put("event.scheduler", scheduler.getLong("id")).put("auto.provision.status", autoProvision).put("user.name", scheduler.containsKey("user.name") ? scheduler.getString("user.name") : "admin").put("rediscover.job", rediscoverJob).put("session-id", scheduler.getString("session-id"));

                            // Only objects in groups the scheduling user can see are considered.
                            JsonArray qualifiedObjects = qualifyObjects(scheduler);

                            for (int index = 0; index < items.size(); index++) {

                                JsonObject object = ObjectConfigStore.getStore().getItem(items.getJsonObject(index).getLong("metric.object"));

                                // The same test as eligible: the object exists, is enabled, has no
                                // cached status or a status of "Up", and is visible to the user.
                                if (object != null &&  object.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && (ObjectStatusCacheStore.getStore().getItem(object.getLong("id")) == null || ObjectStatusCacheStore.getStore().getItem(object.getLong("id")).equalsIgnoreCase("Up")) && qualifiedObjects.contains(object.getLong("id"))) {

                                    // The UI start notice is sent once, on the first qualifying
                                    // object, and only when a session id is present.
                                    if (!qualified && scheduler.getString("session-id") != null) {
                                        EventBusConstants.publish(scheduler.getString("session-id"), "ui.action.rediscover.start", scheduler.put("rediscover.job", rediscoverJob));
                                    }

                                    qualified = true;

                                    JsonArray metrics = MetricConfigStore.getStore().getItemsByObjectId(items.getJsonObject(index).getLong("metric.object"));

                                    // Each object works on its own copy, so the split below does
                                    // not change the shared application list.
                                    JsonArray qualifiedApplications = applications.copy();

                                    JsonArray provisionApplications = new JsonArray();

                                    // applications already monitored on the object are split off from the ones still to discover
                                    for (int metricIndex = 0; metricIndex < metrics.size(); metricIndex++) {
                                        // Example: with applications [A,B,C] and the object's
                                        // metric types [B,X], apps becomes [B] and objects becomes
                                        // [A,C]; type X is not in the list and is ignored.
                                        String metricType = metrics.getJsonObject(metricIndex).getString("metric.type");
                                        if (qualifiedApplications.contains(metricType)) {
                                            provisionApplications.add(metricType);
                                            qualifiedApplications.remove(metricType);
                                        }
                                    }

                                    // The metric item's keys overwrite the shared context keys,
                                    // then apps and objects are set last.
                                    Bootstrap.vertx().eventBus().send("metric.rediscover", new JsonObject().mergeIn(context).mergeIn(items.getJsonObject(index)).put("apps", provisionApplications).put("objects", qualifiedApplications));
                                }
                            }
                        }

                    }

                    // Clears the scheduler context and notifies the UI only when no object
                    // qualified.
                    complete(qualified, scheduler);

                    break;

                }

            }

        } catch (Exception exception) {

            LOGGER.error(exception);

        }

    }

    /**
     * Sends each eligible metric item to metric.rediscover and reports a start notice once, then
     * calls complete; a null or empty item list goes straight to complete with no qualified
     * objects.
     */
    private void send(final JsonArray items, final JsonObject scheduler) {

        // Overwritten on every item, so its final value is not used for the result; probes records
        // whether any item qualified.
        boolean qualified = false;

        // Common fields merged into every metric sent; user name defaults to "admin" and auto
        // provisioning to "no".
        JsonObject context = new JsonObject().put("event.scheduler", scheduler.getLong("id")).put("rediscover.job", scheduler.getString("rediscover.job")).put("user.name", scheduler.containsKey("user.name") ? scheduler.getString("user.name") : "admin").put("auto.provision.status", scheduler.getString("auto.provision.status") != null ? scheduler.getString("auto.provision.status") : "no").put("session-id", scheduler.getString("session-id"));

        // Goes from 0 to 1 on the first eligible item and no further, so probes > 0 means at least
        // one metric was sent.
        int probes = 0;

        // Opened before any send so rediscovery handlers find it; complete clears it if nothing
        // qualified.
        SchedulerCacheStore.getStore().initSchedulerContext(scheduler.getLong("id"), scheduler.containsKey("user.name") ? scheduler.getString("user.name") : "admin");

        // Objects the scheduling user can see; an unknown user yields an empty array and no item
        // qualifies.
        JsonArray qualifiedObjects = qualifyObjects(scheduler);

        if (items != null && !items.isEmpty()) {

            for (int index = 0; index < items.size(); index++) {
                final JsonObject item = items.getJsonObject(index);
                // With no "objects" key every matching metric is a candidate; otherwise only
                // metrics whose metric.object is listed.
                if (scheduler.getValue("objects") == null || scheduler.getJsonArray("objects").contains(item.getLong("metric.object"))) {

                    // eligible both checks the object and, when it qualifies, sends the metric.
                    qualified = eligible(qualifiedObjects, ObjectConfigStore.getStore().getItem(item.getLong("metric.object")), item, context);

                    // The start notice is published only on the first eligible item, when a
                    // session id is present.
                    if (qualified && probes == 0) {

                        probes++;

                        if (scheduler.getString("session-id") != null) {
                            EventBusConstants.publish(scheduler.getString("session-id"), "ui.action.rediscover.start", scheduler.put("rediscover.job", scheduler.getString("rediscover.job")));
                        }
                    }
                }
            }
        }

        // With probes at 0, complete clears the scheduler context and sends the stored message to
        // the session.
        complete(probes > 0, scheduler);
    }

    /**
     * Returns the objects in the groups visible to the scheduling user, found by name with "admin"
     * as the default name; an unknown user gives an empty array.
     */
    private JsonArray qualifyObjects(final JsonObject scheduler) {

        JsonArray items = new JsonArray();

        JsonObject item = UserConfigStore.getStore().getItemByValue("user.name", scheduler.containsKey("user.name") ? scheduler.getString("user.name") : "admin");

        if (item != null) {

            // the default user sees objects of every group
            if (item.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {

                // For the default user the list of all group ids from GroupConfigStore is passed
                // to getItemsByGroups.
                items = ObjectConfigStore.getStore().getItemsByGroups(GroupConfigStore.getStore().flatItems("id"));

            } else {
                // Any other user is limited to the group ids in their user.groups.
                items = ObjectConfigStore.getStore().getItemsByGroups(item.getJsonArray("user.groups"));
            }

        }

        return items;
    }

    /**
     * Checks one object and sends its metric if the object qualifies; returns true only when it
     * sent. A null object, for example a metric whose object record no longer exists, returns
     * false.
     */
    private boolean eligible(final JsonArray qualifiedObjects, final JsonObject object, final JsonObject metric, final JsonObject context) {

        boolean qualified = false;

        // The object must exist, be enabled in any case, have no cached status or a status of
        // "Up", and be among the user's visible objects.
        if (object != null &&  object.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && (ObjectStatusCacheStore.getStore().getItem(object.getLong("id")) == null || ObjectStatusCacheStore.getStore().getItem(object.getLong("id")).equalsIgnoreCase("Up")) && qualifiedObjects.contains(object.getLong("id"))) {

            qualified = true;

            // Agent-hosted objects carry their agent id, name and type on the metric so the
            // rediscovery handler can route it.
            if (object.containsKey("object.agent")) {
                metric.put("object.agent", object.getLong("object.agent")).put("object.name", object.getString("object.name")).put("object.type", object.getString("object.type"));
            }

            // mergeIn writes the context into the metric item passed in, and context keys
            // overwrite same-named metric keys.
            Bootstrap.vertx().eventBus().send("metric.rediscover", metric.mergeIn(context));

        }
        return qualified;
    }

    /**
     * Closes an unused rediscovery run; when something qualified it does nothing here.
     */
    private void complete(final boolean qualified, final JsonObject scheduler) {

        // Only a run that sent nothing clears its scheduler context here, and with a session id
        // the UI gets the stored "message" in a progress notification.
        if (!qualified) {
            SchedulerCacheStore.getStore().clearSchedulerContext(scheduler.getLong("id"));

            if (scheduler.getString("session-id") != null) {
                EventBusConstants.publish(scheduler.getString("session-id"), "ui.notification.rediscover.progress", new JsonObject().put("event.scheduler", scheduler.getLong("id")).put("message", scheduler.getString("message")));
            }
        }
    }

}
