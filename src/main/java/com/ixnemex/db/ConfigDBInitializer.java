package com.ixnemex.db;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.api.BackupProfile;
import com.ixnemex.api.CredentialProfile;
import com.ixnemex.api.DataRetentionPolicy;
import com.ixnemex.api.Group;
import com.ixnemex.api.RunbookPlugin;
import com.ixnemex.api.SingleSignOn;
import com.ixnemex.api.StorageProfile;
import com.ixnemex.api.Template;
import com.ixnemex.api.TwoFactorAuthentication;
import com.ixnemex.api.UserRole;
import com.ixnemex.compliance.ComplianceConstants;
import com.ixnemex.integration.IntegrationConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.apache.commons.io.IOUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.IntStream;

/**
 * Saves the default documents of a new installation. init() completes with true on the first start
 * (the "system" document holds no installation date yet) and with false afterwards.
 */
public final class ConfigDBInitializer {

    private static final Logger LOGGER = new Logger(ConfigDBInitializer.class, "db", "Config DB Initializer");

    private static final long REPORT_DB_ID = 10000000000002L;

    private static final long GROUP_ID = 10000000000002L;

    private static final long DEFAULT_TEMPLATE_ID = 10000000000155L;

    private ConfigDBInitializer() {

    }

    public static Future<Boolean> init() {

        final Promise<Boolean> promise = Promise.promise();

        Bootstrap.configDBService().getOne("system", result -> {

            if (result.succeeded()) {

                if (result.result().containsKey("installation.date")) {

                    promise.complete(false);

                } else {

                    LOGGER.info("new installation, saving default config...");

                    saveDefaults().onComplete(asyncResult -> {

                        if (asyncResult.succeeded()) {

                            LOGGER.info("default config saved successfully...");

                            promise.complete(true);

                        } else {

                            LOGGER.error(asyncResult.cause());

                            promise.fail(asyncResult.cause());
                        }
                    });
                }
            } else {

                LOGGER.error(result.cause());

                promise.fail(result.cause());
            }
        });

        return promise.future();
    }

    private static Future<Void> saveDefaults() {

        final List<Future<Void>> futures = new ArrayList<>();

        // default roles: the admin role (user.role of the default user) and the read only role
        futures.add(save("user.role", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0").put(UserRole.USER_ROLE_NAME, "Admin")
                        .put(UserRole.USER_ROLE_CONTEXT, new JsonObject().put("permissions", new JsonArray().add("user-settings:read-write"))))
                .add(new JsonObject().put("id", UserRole.USER_ROLE_READ_ONLY).put("_type", "0").put(UserRole.USER_ROLE_NAME, "Read Only")
                        .put(UserRole.USER_ROLE_CONTEXT, new JsonObject().put("permissions", new JsonArray())))));

        // default user, its password is stored encrypted like the passwords the API saves
        futures.add(save("user", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0")
                        .put("user.name", "admin")
                        .put("user.password", new CipherUtil().encrypt("admin"))
                        .put("user.first.name", "admin")
                        .put("user.role", GlobalConstants.DEFAULT_ID)
                        .put("user.groups", new JsonArray())
                        .put("user.status", "yes")
                        .put("user.preferences", new JsonObject()
                                .put("user.preference.date.time.format", "ddd, MMM DD, YYYY hh:mm:ss A")
                                .put("user.preference.time.zone", TimeZone.getDefault().getID())
                                .put("user.preference.notification.popup.status", "yes")))));

        // default monitoring hour profile of every new object (object.business.hour.profile)
        final JsonObject hours = new JsonObject();

        for (final String day : new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"}) {

            hours.put(day, new JsonArray(IntStream.range(0, 24).boxed().toList()));
        }

        futures.add(save("business.hour", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0").put("business.hour.name", "24x7").put("business.hour.context", hours))));

        // system groups: a top-level group per object category, named after it, whose object type rule takes in the objects of
        // the category (a ping object is of the Service Check or the Other category); Other is the default group AIOpsObject falls back to
        final JsonArray groups = new JsonArray();

        for (final NMSConstants.Category category : NMSConstants.Category.values()) {

            final List<String> types = Arrays.stream(NMSConstants.Type.values())
                    .filter(type -> NMSConstants.getCategory(type) == category || (type == NMSConstants.Type.PING && category == NMSConstants.Category.OTHER))
                    .map(NMSConstants.Type::getName).toList();

            if (!types.isEmpty()) {

                groups.add(new JsonObject().put("id", category == NMSConstants.Category.OTHER ? GlobalConstants.DEFAULT_ID : GROUP_ID + category.ordinal()).put("_type", "0")
                        .put(Group.FIELD_GROUP_NAME, category.getName())
                        .put(Group.FIELD_PARENT_GROUP, GlobalConstants.DUMMY_ID)
                        .put(Group.GROUP_CONTEXT, new JsonObject().put(Group.GROUP_AUTO_ASSIGN, "yes").put(Group.AutoAssignmentRule.OBJECT_TYPE.getName(), new JsonArray(types))));
            }
        }

        futures.add(save("group", groups));

        // flow engine settings (the values FlowSettingsConfigStore falls back to)
        futures.add(save("flow.setting", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0")
                        .put("flow.settings.sflow.port", 6343)
                        .put("flow.settings.netflow.port", 2055)
                        .put("flow.settings.aggregation.interval.minutes", 1)
                        .put("flow.settings.bgp.flow.enabled", "no")
                        .put("flow.settings.bgp.sflow.port", 6344)
                        .put("flow.settings.bgp.netflow.port", 2056)
                        .put("flow.settings.sflow.direction", "ingress"))));

        // local storage of the config db and report db backups (paths as StorageProfileConfigStore sets them)
        futures.add(save("storage.profile", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0")
                        .put(StorageProfile.STORAGE_PROFILE_NAME, "Config DB Local Storage")
                        .put(StorageProfile.STORAGE_PROFILE_PROTOCOL, StorageProfile.StorageProtocol.LOCAL.getName())
                        .put(StorageProfile.STORAGE_PROFILE_CONTEXT, new JsonObject().put("path", GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "CONFIG-DB-BACKUP-LOCAL")))
                .add(new JsonObject().put("id", REPORT_DB_ID).put("_type", "0")
                        .put(StorageProfile.STORAGE_PROFILE_NAME, "Report DB Local Storage")
                        .put(StorageProfile.STORAGE_PROFILE_PROTOCOL, StorageProfile.StorageProtocol.LOCAL.getName())
                        .put(StorageProfile.STORAGE_PROFILE_CONTEXT, new JsonObject().put("path", GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "REPORT-DB-BACKUP-LOCAL")))));

        futures.add(save("backup.profile", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0")
                        .put(BackupProfile.BACKUP_PROFILE_NAME, "Config DB Backup Profile")
                        .put(BackupProfile.BACKUP_PROFILE_TYPE, BackupProfile.BackupProfileType.CONFIG_DB.getName())
                        .put(BackupProfile.BACKUP_STORAGE_PROFILE, GlobalConstants.DEFAULT_ID))
                .add(new JsonObject().put("id", REPORT_DB_ID).put("_type", "0")
                        .put(BackupProfile.BACKUP_PROFILE_NAME, "Report DB Backup Profile")
                        .put(BackupProfile.BACKUP_PROFILE_TYPE, BackupProfile.BackupProfileType.REPORT_DB.getName())
                        .put(BackupProfile.BACKUP_PROFILE_CONTEXT, new JsonObject().put("datastore.types", new JsonArray().add("metric").add("log").add("trap").add("alert").add("config.history").add("system.event")))
                        .put(BackupProfile.BACKUP_STORAGE_PROFILE, REPORT_DB_ID))));

        // compliance percentage ranges of the object states
        futures.add(save("compliance.weighted.calculation", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0")
                        .put(ComplianceConstants.OBJECT_STATE_WEIGHTAGE, new JsonObject()
                                .put(ComplianceConstants.ComplianceState.VULNERABLE.name(), range(0, 25))
                                .put(ComplianceConstants.ComplianceState.POOR.name(), range(26, 50))
                                .put(ComplianceConstants.ComplianceState.MODERATE.name(), range(51, 75))
                                .put(ComplianceConstants.ComplianceState.SECURE.name(), range(76, 100))))));

        futures.add(save("two.factor.authentication", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0")
                        .put(TwoFactorAuthentication.TWO_FACTOR_AUTHENTICATION_ENABLE, "no")
                        .put(TwoFactorAuthentication.TWO_FACTOR_AUTHENTICATION_MODE, TwoFactorAuthentication.AuthenticationType.EMAIL.getName()))));

        // the fixed integrations, read by their ids and configured through their update API
        futures.add(save("integration", new JsonArray(Arrays.stream(IntegrationConstants.IntegrationId.values())
                .map(id -> new JsonObject().put("id", id.getName()).put("_type", "0")
                        .put("integration.type", IntegrationConstants.IntegrationType.valueOf(id.name()).getName())
                        .put("integration.context", new JsonObject()).put("integration.attributes", new JsonObject())).toList())));

        // SNMP trap listener: v1/v2c on the standard port, v3 off
        futures.add(save("snmp.trap.listener", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0")
                        .put("snmp.trap.listener.v1.v2.status", "yes")
                        .put("snmp.trap.listener.v1.v2.port", 162)
                        .put("snmp.community", "public")
                        .put("snmp.trap.listener.v3.status", "no")
                        .put("snmp.trap.listener.v3.port", 1162))));

        // single sign on for the update API: no SAML client comes of the empty context, so SSO stays off
        futures.add(save("single.sign.on", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0").put(SingleSignOn.SAML_AUTHENTICATION_CONTEXT, new JsonObject()))));

        // mail server without a host (not configured) and the default email credential profile it points to
        futures.add(save("credential.profile", new JsonArray()
                .add(new JsonObject().put("id", CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE).put("_type", "0")
                        .put(CredentialProfile.CREDENTIAL_PROFILE_NAME, "Default Email Credential Profile")
                        .put(CredentialProfile.CREDENTIAL_PROFILE_PROTOCOL, NMSConstants.Protocol.UNKNOWN.getName())
                        .put(CredentialProfile.CREDENTIAL_PROFILE_CONTEXT, new JsonObject()))));

        futures.add(save("mail.server", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0")
                        .put("mail.server.port", 25)
                        .put("mail.server.credential.profile", CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE))));

        // the system Ping runbook (Runbook.RunbookPluginId.PING), which confirms the status of a monitor whose availability poll timed out
        futures.add(save("runbook.plugin", new JsonArray()
                .add(new JsonObject().put("id", Runbook.RunbookPluginId.PING.getName()).put("_type", "0")
                        .put(RunbookPlugin.RUNBOOK_PLUGIN_NAME, "Ping")
                        .put(RunbookPlugin.RUNBOOK_PLUGIN_TYPE, Runbook.RunbookPluginType.PING.getName())
                        .put(RunbookPlugin.RUNBOOK_PLUGIN_CATEGORY, Runbook.RunbookCategory.DIAGNOSTICS.getName())
                        .put(RunbookPlugin.RUNBOOK_PLUGIN_ENTITY_TYPE, APIConstants.Entity.OBJECT.getName())
                        .put(RunbookPlugin.RUNBOOK_PLUGIN_CONTEXT, new JsonObject()))));

        // the system runbooks read by their ids, run by the go plugin engine: the MAC scanner of a newly provisioned server (ObjectManager),
        // the SNMP next hop of a topology run (TopologyEngine) and the interface status of the availability correlation (AvailabilityCorrelationEngine)
        futures.add(save("runbook.plugin", new JsonArray()
                .add(runbook(Runbook.RunbookPluginId.MAC_SCANNER, "MAC Scanner", Runbook.RunbookPluginType.MAC_SCANNER, new JsonObject()))
                .add(runbook(Runbook.RunbookPluginId.SNMP_NEXT_HOP, "SNMP Next Hop", Runbook.RunbookPluginType.SNMP, new JsonObject().put("snmp.request", "next.hop")))
                .add(runbook(Runbook.RunbookPluginId.INTERFACE_STATUS, "Interface Status", Runbook.RunbookPluginType.SNMP, new JsonObject().put("snmp.request", "interface.status")))));

        // the system FTP, TFTP and SFTP runbooks (Runbook.getStorageProfileRunbookId), which copy a file to a storage profile's server:
        // Go custom scripts on the storage server as event source, all three the script of runbook-scripts/storage-transfer.go
        futures.add(save("runbook.plugin", new JsonArray()
                .add(storageRunbook(Runbook.RunbookPluginId.FTP.getName(), "FTP"))
                .add(storageRunbook(Runbook.RunbookPluginId.TFTP.getName(), "TFTP"))
                .add(storageRunbook(Runbook.RunbookPluginId.SFTP.getName(), "SFTP"))));

        // the data retention policy (days per datastore) that DataRetentionPolicy hands on to the datastores on change, by its default id
        futures.add(save("data.retention.policy", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0")
                        .put(DataRetentionPolicy.DATA_RETENTION_POLICY_CONTEXT, new JsonObject()
                                .put("CONFIG", new JsonObject().put("version", 15))
                                .put("FLOW", new JsonObject().put("raw", 2))))));

        // the default template, which the templates lookup answers and falls back to when no template matches an object
        futures.add(save("template", new JsonArray()
                .add(new JsonObject().put("id", DEFAULT_TEMPLATE_ID).put("_type", "0")
                        .put(Template.TEMPLATE_NAME, "Default")
                        .put(Template.TEMPLATE_TABS, new JsonArray())
                        .put("template.widgets", new JsonArray()))));

        // daily system jobs, nothing else schedules them
        futures.add(save("scheduler", new JsonArray()
                .add(scheduler(GlobalConstants.DEFAULT_ID, JobScheduler.JobType.LICENSE_QUOTA_RESET.getName(), "00:00"))
                .add(scheduler(10000000000002L, JobScheduler.JobType.SYSTEM_LOG_RETENTION.getName(), "01:00"))
                .add(scheduler(10000000000003L, JobScheduler.JobType.CONFIG_DB_COMPACT.getName(), "02:00"))));

        // one record per router type of eventbus/LocalEventRouter, which updates its deployed routers there and, at the next start,
        // has them read back the dependencies and the availability correlation state they saved
        futures.add(save("dependency", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0").put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()))
                .add(new JsonObject().put("id", 10000000000002L).put("_type", "0").put("dependency.type", AIOpsConstants.DependencyType.CROSS_DOMAIN.getName()))));

        futures.add(save("correlation", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0").put("correlation.type", AIOpsConstants.CorrelationType.AVAILABILITY.getName()))));

        // the system document goes last: its installation date marks the defaults as saved
        return Future.join(futures).compose(result -> save("system", new JsonArray()
                .add(new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("_type", "0")
                        .put("installation.date", DateTimeUtil.currentMilliSeconds())
                        .put("version", MotadataConfigUtil.getVersion())
                        .put("system.log.retention.days", MotadataConfigUtil.getLogRetentionDays()))));
    }

    private static JsonObject storageRunbook(final long id, final String name) {

        var script = "";

        try {

            script = IOUtils.resourceToString("runbook-scripts/storage-transfer.go", StandardCharsets.UTF_8, ConfigDBInitializer.class.getClassLoader());

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return new JsonObject().put("id", id).put("_type", "0")
                .put(RunbookPlugin.RUNBOOK_PLUGIN_NAME, name)
                .put(RunbookPlugin.RUNBOOK_PLUGIN_TYPE, Runbook.RunbookPluginType.CUSTOM_SCRIPT.getName())
                .put(RunbookPlugin.RUNBOOK_PLUGIN_CATEGORY, Runbook.RunbookCategory.STORAGE_PROFILE.getName())
                .put(RunbookPlugin.RUNBOOK_PLUGIN_ENTITY_TYPE, "event.source")
                .put(RunbookPlugin.RUNBOOK_PLUGIN_CONTEXT, new JsonObject().put("script", script).put("script.language", PluginEngineConstants.PluginEngine.GO.getName()));
    }

    private static JsonObject range(final int start, final int end) {

        return new JsonObject().put(ComplianceConstants.START_RANGE, start).put(ComplianceConstants.END_RANGE, end);
    }

    private static JsonObject runbook(final Runbook.RunbookPluginId id, final String name, final Runbook.RunbookPluginType type, final JsonObject context) {

        return new JsonObject().put("id", id.getName()).put("_type", "0")
                .put(RunbookPlugin.RUNBOOK_PLUGIN_NAME, name)
                .put(RunbookPlugin.RUNBOOK_PLUGIN_TYPE, type.getName())
                .put(RunbookPlugin.RUNBOOK_PLUGIN_CATEGORY, Runbook.RunbookCategory.DIAGNOSTICS.getName())
                .put(RunbookPlugin.RUNBOOK_PLUGIN_ENTITY_TYPE, APIConstants.Entity.OBJECT.getName())
                .put(RunbookPlugin.RUNBOOK_PLUGIN_CONTEXT, context);
    }

    private static JsonObject scheduler(final long id, final String jobType, final String time) {

        return new JsonObject().put("id", id).put("_type", "0")
                .put("scheduler.job.type", jobType)
                .put("scheduler.timeline", "Daily")
                .put("scheduler.start.date", DateTimeUtil.getScheduledDate(System.currentTimeMillis()))
                .put("scheduler.times", new JsonArray().add(time))
                .put("scheduler.context", new JsonObject())
                .put("scheduler.state", "yes");
    }

    private static Future<Void> save(final String collection, final JsonArray documents) {

        final Promise<Void> promise = Promise.promise();

        Bootstrap.configDBService().saveAll(collection, documents, "admin", "system", result -> {

            if (result.succeeded()) {

                promise.complete();

            } else {

                promise.fail(result.cause());
            }
        });

        return promise.future();
    }
}
