/*
 * Serves the backup profile API on the shared AbstractAPI behaviour, bound to the backup-profiles
 * path and the backup profile store. Listing combines each stored profile with its database-backup
 * scheduler, that scheduler's running state and its storage profile's protocol, then strips
 * sensitive fields. After an update the response goes out first; only Report DB profiles then send
 * a datastore notification carrying the remote event processor ids.
 */
package com.ixnemex.api;

import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.BackupProfileConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.SchedulerCacheStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.StorageProfileConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public class BackupProfile extends AbstractAPI {

    public static final Logger LOGGER = new Logger(BackupProfile.class, "api", "Backup Profile API");
    public static final String BACKUP_PROFILE_NAME = "backup.profile.name";
    public static final String BACKUP_STORAGE_PROFILE = "backup.storage.profile";
    public static final String BACKUP_PROFILE_TYPE = "backup.profile.type";
    public static final String BACKUP_PROFILE_CONTEXT = "backup.profile.context";

    public BackupProfile() {

        super("backup-profiles", BackupProfileConfigStore.getStore(), LOGGER);

    }

    /**
     * Catching here keeps a failure in this module's setup from reaching the caller's try block,
     * which would skip every module initialised after it.
     */
    @Override
    public void init(final Router router) {

        try {

            super.init(router);

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    @Override
    protected void getAll(final RoutingContext routingContext) {

        try {

            final JsonArray result = new JsonArray();

            final JsonArray entities = BackupProfileConfigStore.getStore().getItems();

            final JsonArray schedulers = SchedulerConfigStore.getStore().getItemsByValue("scheduler.job.type", JobScheduler.JobType.DATABASE_BACKUP.getName());

            for (int index = 0; index < entities.size(); index++) {

                final JsonObject entity = entities.getJsonObject(index);

                for (int entryIndex = 0; entryIndex < schedulers.size(); entryIndex++) {

                    final JsonObject scheduler = schedulers.getJsonObject(entryIndex);

                    // A scheduler belongs to a profile when the first entry of its context's
                    // objects array equals the profile id. For example, objects [7] matches
                    // profile 7.
                    if (scheduler.getJsonObject("scheduler.context").getJsonArray("objects").getLong(0).equals(entity.getLong("id"))) {

                        entity.put("state", SchedulerCacheStore.getStore().getSchedulerEvents(scheduler.getLong("id")) != null ? "Running" : "Not Running");

                        // Moving the scheduler's id to scheduler.id first stops the mergeIn below
                        // from overwriting the profile's own id. Other scheduler fields with the
                        // same name do replace profile values.
                        entity.put("scheduler.id", scheduler.remove("id"));

                        entity.mergeIn(scheduler);

                    }
                }

                // Any exception while reading the storage profile ends the whole request with the
                // 500 response below.
                entity.put("storage.profile.protocol", StorageProfileConfigStore.getStore().getItem(entity.getLong(BACKUP_STORAGE_PROFILE)).getString("storage.profile.protocol"));

                result.add(CommonUtil.removeSensitiveFields(entity, false));

            }

            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", result));

        } catch (Exception exception) {

            LOGGER.error(exception);

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject entity, final RoutingContext routingContext) {

        // The client gets its response before the notification runs, so a failure below is only
        // logged and never changes what was sent.
        send(routingContext, entity);

        try {

            final JsonObject item = configStore.getItem(entity.getLong("id"));

            // Re-reads the stored item to decide the type; Config DB profiles stop here without
            // notifying.
            if (item.getString(BACKUP_PROFILE_TYPE).equalsIgnoreCase(BackupProfileType.REPORT_DB.getName())) {

                DatastoreConstants.notify(new JsonObject().put("datastore.types", item.getJsonObject("backup.profile.context").getJsonArray("datastore.types")), DatastoreConstants.OperationType.MODIFY_BACKUP_PROFILE.ordinal(), RemoteEventProcessorConfigStore.getStore().getIds());

            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }

        return Future.succeededFuture();
    }

    public enum BackupProfileType {

        CONFIG_DB("Config DB"),
        REPORT_DB("Report DB");
        /**
         * The map is keyed by display name, so valueOfName is an exact, case-sensitive lookup.
         */
        private static final Map<String, BackupProfileType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(BackupProfileType::getName, entity -> entity)));

        private final String name;

        BackupProfileType(final String name) {

            this.name = name;
        }

        /**
         * Returns null for names not in the map. For example, "Report DB" gives REPORT_DB, but
         * "report db" gives null.
         */
        public static BackupProfileType valueOfName(String name) {

            return VALUES.get(name);
        }

        public String getName() {

            return this.name;
        }
    }
}
