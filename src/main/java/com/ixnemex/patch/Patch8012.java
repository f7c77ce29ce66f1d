/*
 * Runs the 8.0.12 data patch as two independent asynchronous jobs whose results are joined into
 * one future. The first turns each template's "Overview" tabs into "custom.tabs" entries on the
 * template that tab points at, and strips user-created tabs from that template's "template.tabs".
 * The second rewrites the "Report DB" backup profile and sets its database-backup scheduler to a
 * daily timeline. Each change is written to the config database first, and only after that write
 * succeeds is the matching in-memory store refreshed by id.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.api.BackupProfile;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.BackupProfileConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.TemplateConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Patch8012 implements Patch {
    private static final Logger LOGGER = new Logger(Patch8012.class, "patch", "Patch 8.0.12");
    private static final String VERSION = "8.0.12";

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public Future<Void> doPatch() {
        var promise = Promise.<Void>promise();

        try {
            LOGGER.info("executing 8.0.12 patch");

            // Both sub-patches start here without waiting on each other, so their database writes
            // may interleave.
            ArrayList<Future<Void>> futures = new ArrayList<>();
            futures.add(executeCustomTabPatch());
            futures.add(executeBackupProfilePatch());

            // Future.join waits for every future to finish, even after one fails, and then fails
            // with a cause if any of them failed.
            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {
                    LOGGER.info("successfully executed 8.0.12 patch");
                    promise.complete();
                } else {
                    LOGGER.error(result.cause());
                    promise.fail(result.cause());
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }
        return promise.future();
    }

    private Future<Void> executeCustomTabPatch() {
        var promise = Promise.<Void>promise();
        try {
            LOGGER.info("executing patch for retrieving all custom tabs...");
            final var futures = new ArrayList<Future<Void>>();
            // Each map key is the id of a template to update, and its value becomes that
            // template's whole "custom.tabs" array. If the map is empty, the join below has no
            // futures and succeeds at once.
            for (var entry : getCustomTabs().entrySet()) {
                // One promise per template, so the join below waits for every database write and
                // store refresh.
                var future = Promise.<Void>promise();
                futures.add(future.future());
                final var item = TemplateConfigStore.getStore().getItem(entry.getKey());
                Bootstrap.configDBService.update("template", new JsonObject().put("field", "id").put("value", item.getLong("id")),
                        updateTemplate(item, entry.getValue()), "admin", "system", result -> {
                            if (result.succeeded()) {
                                // Reloads the store entry only after the database write succeeds,
                                // so the cache never shows an update that was not persisted.
                                TemplateConfigStore.getStore().updateItem(item.getLong("id")).onComplete(
                                        innerResult -> {
                                            if (innerResult.succeeded()) {
                                                LOGGER.info(String.format("updated template : %s : item: %s", item.getLong("id"), TemplateConfigStore.getStore().getItem(item.getLong("id"))));
                                                future.complete();
                                            } else {
                                                LOGGER.warn(innerResult.cause().getMessage());
                                                future.fail(innerResult.cause());
                                            }
                                        }
                                );
                            } else {
                                LOGGER.warn(String.format("failed to update template : %s because of : %s ", item.getLong("id"), result.cause()));
                                future.fail(result.cause());
                            }
                        });
            }

            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {
                    promise.complete();
                } else {
                    promise.fail(result.cause());
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }
        return promise.future();
    }

    // groups templates by the tab id of their "Overview" tab, each entry listing the templates to show as custom tabs
    private Map<Long, JsonArray> getCustomTabs() {
        // Only templates whose "_type" is "1" are scanned.
        final var items = TemplateConfigStore.getStore().getItemsByValue("_type", "1");
        final var customTabs = new HashMap<Long, JsonArray>();
        for (var index = 0; index < items.size(); index++) {
            var item = items.getJsonObject(index);
            if (item.containsKey("template.tabs") && !item.getJsonArray("template.tabs").isEmpty()) {
                var tabs = item.getJsonArray("template.tabs");
                for (int i = 0; i < tabs.size(); i++) {
                    JsonObject tab = tabs.getJsonObject(i);
                    // Example: templates 5 and 6 each have an "Overview" tab with "tab.id" 100,
                    // giving 100 → [{tab.id:5,…},{tab.id:6,…}]. Template 100 then receives both
                    // entries as custom tabs.
                    if (tab.getString("text").equalsIgnoreCase("Overview")) {
                        // computeIfAbsent creates the array on the first hit for a key, so later
                        // templates pointing at the same tab id append to it.
                        customTabs.computeIfAbsent(tab.getLong("tab.id"), value -> new JsonArray()).add(
                                new JsonObject().put("tab.id", item.getLong("id")).put("text", item.getString("template.name")).put("user.created", "yes"));
                    }
                }
            }
        }
        return customTabs;
    }

    private JsonObject updateTemplate(final JsonObject item, final JsonArray customTabs) {
        LOGGER.info("ID : " + item.getLong("id") + " item : " + item.encode());
        // Replaces any existing "custom.tabs" outright rather than merging. The item object passed
        // in is changed and returned as the update body.
        item.put("custom.tabs", customTabs);
        if (item.containsKey("template.tabs") && !item.getJsonArray("template.tabs").isEmpty()) {
            var tabs = item.getJsonArray("template.tabs");
            for (int i = 0; i < tabs.size(); i++) {
                final var tab = tabs.getJsonObject(i);
                if (tab.containsKey("user.created") && tab.getString("user.created").equalsIgnoreCase("yes")) {
                    // The i-- keeps the index on the element that shifts into the removed slot.
                    // For [A(user), B(user), C], A is removed, B moves to index 0 and is checked
                    // next and removed, and C is kept.
                    tabs.remove(i--);
                }
            }
        }

        LOGGER.info("After adding and removing custom tabs for the " + item.getLong("id") + " : " + item.encode());
        return item;
    }

    @SuppressWarnings("Duplicates")
    private Future<Void> executeBackupProfilePatch() {
        final var promise = Promise.<Void>promise();
        try {
            final var profile = BackupProfileConfigStore.getStore().getItemByValue("backup.profile.type", BackupProfile.BackupProfileType.REPORT_DB.getName());
            // A null or empty lookup fails the whole patch with a message rather than skipping
            // this step.
            if (profile != null && !profile.isEmpty()) {
                LOGGER.info("profile : " + profile.encode());
                final var futures = new ArrayList<Future<Void>>();
                // The profile rewrite and the scheduler change run at the same time. Both receive
                // the profile read before either update, so both use the same "id".
                futures.add(updateBackupProfile(profile));
                futures.add(updateDatabaseBackupScheduler(profile));
                Future.join(futures).onComplete(handler -> {
                    if (handler.succeeded()) {
                        promise.complete();
                    } else {
                        LOGGER.error(handler.cause());
                        promise.fail(handler.cause());
                    }
                });
            } else {
                promise.fail("report db backup profile not found!");
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            // The guard stops a second completion if the promise was already settled before the
            // exception. The failure cause is the exception's cause, not the exception itself.
            if (!promise.future().isComplete()) {
                promise.fail(exception.getCause());
            }
        }
        return promise.future();
    }

    @SuppressWarnings("Duplicates")
    private Future<Void> updateBackupProfile(final JsonObject profile) {
        final var promise = Promise.<Void>promise();
        try {
            // The stored profile is updated with this fixed name, type, datastore list and storage
            // profile id, whatever values it held before.
            final var item = new JsonObject("{ \"backup.profile.name\": \"Report DB Backup Profile\", \"backup.profile.type\": \"Report DB\", \"backup.profile.context\": { \"datastore.types\" : [\"metric\", \"log\", \"trap\", \"alert\", \"config.history\", \"system.event\"] }, \"backup.storage.profile\": 10000000000002 }");
            Bootstrap.configDBService().update("backup.profile", new JsonObject().put("field", "id")
                    .put("value", profile.getLong("id")), item, "admin", "127.0.0.1", result -> {
                if (result.succeeded()) {
                    // The outcome of the store refresh is not checked; the promise completes
                    // either way once the database write has succeeded.
                    BackupProfileConfigStore.getStore().updateItem(profile.getLong("id")).onComplete(outvoid -> {
                        LOGGER.info(String.format("backup profile %s updated successfully", profile.getString("backup.profile.name")));
                        promise.complete();
                    });
                } else {
                    LOGGER.error(result.cause());
                    promise.fail(result.cause());
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception.getCause());
        }
        return promise.future();
    }

    @SuppressWarnings("Duplicates")
    private Future<Void> updateDatabaseBackupScheduler(final JsonObject profile) {

        final var promise = Promise.<Void>promise();
        JsonObject item = null;
        // Only schedulers of the database-backup job type are candidates.
        final var schedulers = SchedulerConfigStore.getStore().getItemsByValue("scheduler.job.type", JobScheduler.JobType.DATABASE_BACKUP.getName());
        for (int index = 0; index < schedulers.size(); index++) {
            // A scheduler matches when the first id in its context "objects" equals the profile
            // id. If several match, the last one in the array wins, because each match overwrites
            // item.
            if (schedulers.getJsonObject(index).getJsonObject("scheduler.context").getJsonArray("objects").getLong(0).equals(profile.getLong("id"))) {
                item = schedulers.getJsonObject(index);
            }
        }
        if (item != null && !item.isEmpty()) {
            LOGGER.info("scheduler : " + item);
            Long id = item.getLong("id");
            Bootstrap.configDBService().update("scheduler", new JsonObject().put("field", "id")
                    .put("value", id), new JsonObject("{\"scheduler.timeline\": \"Daily\"}"), "admin", "127.0.0.1", result -> {
                if (result.succeeded()) {
                    SchedulerConfigStore.getStore().updateItem(id).onComplete(outvoid -> {
                        LOGGER.info(String.format("updated scheduler %s successfully", id));
                        promise.complete();
                    });
                } else {
                    LOGGER.error(result.cause());
                    // A failed scheduler update is logged but completes the promise, so this step
                    // does not fail the backup-profile join.
                    promise.complete();
                }
            });
        } else {
            // When no matching scheduler exists, a warning is logged with the null item and the
            // step still counts as successful.
            LOGGER.warn("scheduler : " + item);
            promise.complete();
        }

        return promise.future();

    }
}
