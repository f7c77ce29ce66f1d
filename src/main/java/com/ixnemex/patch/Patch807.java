/*
 * Migrates stored configuration for version 8.0.7. It links LDAP users to the configured LDAP
 * server, strips Windows drive-root entries from directory metrics and system files, fills each
 * topology scheduler's protocol list from its link layers, and adds BGP, OSPF and IS-IS metrics
 * beside each routing metric. doPatch starts all of these steps at once and collects one future
 * per asynchronous unit of work, then waits on them together with Future.join. Each unit writes to
 * the config database first and changes the matching in-memory store only after that write
 * succeeds, so store and database change in step.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.LDAPServerConfigStore;
import com.ixnemex.store.MetricCacheStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectManagerCacheStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.SystemFileConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

@SuppressWarnings("all")
public class Patch807 implements Patch {
    private final static Logger LOGGER = new Logger(Patch807.class, "patch", "Patch 8.0.7");
    private final static String VERSION = "8.0.7";
    /**
     * Matches a bare drive root: one letter, a colon and a single backslash with nothing after.
     * For example "C:\" matches, while "C:\logs" does not because of the end anchor, so find()
     * here acts as a whole-string match.
     */
    private final static Pattern DRIVE_NAME_PATTERN = Pattern.compile("^[A-Za-z]:\\\\$");

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public Future<Void> doPatch() {
        // Settled only from the Future.join callback below, or from the outer catch if setup
        // throws.
        Promise<Void> promise = Promise.promise();

        try {

            LOGGER.info(String.format("executing patch %s", VERSION));

            // One future per pending unit of work; the patch result is the join of this list.
            List<Future<Void>> futures = new ArrayList<>();

            futures.add(updateLDAPUsers());

            futures.add(updateWindowsDirectoryMetric());

            futures.add(deleteSystemDefaultWindowsDirectory());

            // flatItems yields only the ids of schedulers whose job type is topology; the full
            // item is fetched per id below.
            JsonArray schedulers = SchedulerConfigStore.getStore().flatItems("scheduler.job.type", JobScheduler.JobType.TOPOLOGY.getName(), "id");

            for (int index = 0; index < schedulers.size(); index += 1) {
                // The scheduler with this one id is left untouched by the patch.
                if (!Objects.equals(schedulers.getLong(index), 10000000000012L)) {
                    Promise<Void> handler = Promise.promise();

                    try {
                        JsonObject item = SchedulerConfigStore.getStore().getItem(schedulers.getLong(index));

                        // A missing context leaves layers null, which takes the warning branch
                        // instead of the update.
                        JsonArray layers = item.containsKey("scheduler.context") ? item.getJsonObject("scheduler.context").getJsonArray("topology.link.layer") : null;

                        if (CommonUtil.isNotNullOrEmpty(layers)) {
                            // Only schedulers that have layers add their future to the join. A
                            // scheduler without layers, or one whose lookup throws before this
                            // point, is logged, but its failed handler never fails the patch.
                            futures.add(handler.future());

                            JsonArray protocols = new JsonArray();

                            // Each layer adds three protocols: L2 (matched ignoring case) adds
                            // CDP, LLDP and SPM, and any other value adds OSPF, IS_IS and BGP. For
                            // example, layers ["L2","L3"] give six protocols, and a repeated layer
                            // repeats its three entries.
                            for (int i = 0; i < layers.size(); i++) {
                                if (layers.getString(i).equalsIgnoreCase(NMSConstants.TopologyLinkLayer.L2.getName())) {
                                    protocols.add(NMSConstants.TopologyProtocol.CDP.getName()).add(NMSConstants.TopologyProtocol.LLDP.getName()).add(NMSConstants.TopologyProtocol.SPM.getName());
                                } else {
                                    protocols.add(NMSConstants.TopologyProtocol.OSPF.getName()).add(NMSConstants.TopologyProtocol.IS_IS.getName()).add(NMSConstants.TopologyProtocol.BGP.getName());
                                }
                            }

                            // Overwrites any existing topology.protocols; the context is then
                            // written back by updateSchedulerConfigStore.
                            item.getJsonObject("scheduler.context").put("topology.protocols", protocols);

                            updateSchedulerConfigStore(handler, item);

                        } else {
                            LOGGER.warn(String.format("Failed to update scheduler for %s with reason %s", item, "eiter scheduler context not found or topology link layer not found"));

                            handler.fail(String.format("Failed to update scheduler for %s with reason %s", item, "eiter scheduler context not found or topology link layer not found"));
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);

                        handler.fail(exception);
                    }
                }

            }

            // Ids of every metric whose plugin is the routing plugin; each one serves as a
            // template for the per-protocol metrics.
            JsonArray metrics = MetricConfigStore.getStore().flatItems("metric.plugin", NMSConstants.MetricPlugin.ROUTING.getName(), "id");

            LOGGER.info("Total routing protocol metrics are  " + metrics.size());

            for (int index = 0; index < metrics.size(); index++) {
                Promise<Void> handler = Promise.promise();

                try {
                    // Registered before any work, so a failure at any later step of this metric is
                    // counted by the join.
                    futures.add(handler.future());

                    JsonObject metric = MetricConfigStore.getStore().getItem(metrics.getLong(index));

                    // Dropped so that none of the copies handed to save carry the routing metric's
                    // own id.
                    metric.remove("id");

                    // The three protocols are added one after another, each from a fresh copy,
                    // because the helper overwrites metric.plugin, metric.name and the context
                    // plugin.id on what it receives. The chain stops at the first failure. The
                    // helper fails only when the database save fails; skips and exceptions
                    // complete it.
                    addNetworkLayerProtocolsMetricGroups(metric.copy(), NMSConstants.MetricPlugin.BGP).compose(future -> addNetworkLayerProtocolsMetricGroups(metric.copy(), NMSConstants.MetricPlugin.OSPF)).compose(future -> addNetworkLayerProtocolsMetricGroups(metric.copy(), NMSConstants.MetricPlugin.ISIS)).onComplete(handle -> {
                        if (handle.succeeded()) {
                            handler.complete();
                        } else {
                            LOGGER.error(handle.cause());

                            handler.fail(handle.cause());
                        }
                    });

                } catch (Exception exception) {
                    LOGGER.error(exception);

                    handler.fail(exception);
                }
            }

            // join waits until every future has finished, even after a failure. It then fails with
            // the cause of a failed future if any failed, so all work settles before the patch
            // reports.
            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {

                    LOGGER.info("Patch version 8.0.7 executed successfully");

                    promise.complete();
                } else {
                    promise.fail(result.cause());
                }
            });
        } catch (Exception exception) {
            // Reached only if setup throws synchronously; units already started keep running, but
            // their results are no longer observed.
            promise.fail(exception);

            LOGGER.error(exception);
        }

        return promise.future();
    }




    /**
     * update scheduler context in config db and scheduler config store
     *
     * @param handler completed once the scheduler is updated
     * @param item    scheduler item holding the new context
     */
    private void updateSchedulerConfigStore(Promise<Void> handler, JsonObject item) {
        // Only the scheduler.context field is sent, keyed by the scheduler id. The store entry is
        // refreshed after the database write succeeds.
        Bootstrap.configDBService().update("scheduler", new JsonObject().put("field", "id").put("value", item.getLong("id")), new JsonObject().put("scheduler.context", item.getJsonObject("scheduler.context")), "admin", "127.0.0.1", asyncResult -> {
            try {
                if (asyncResult.succeeded()) {
                    // The handler follows the store refresh, so a refresh failure fails this
                    // scheduler's future.
                    SchedulerConfigStore.getStore().updateItem(item.getLong("id")).onComplete(result -> {
                        if (result.succeeded()) {

                            LOGGER.trace(String.format("item updated successfully for scheduler %s", item));

                            handler.complete();
                        } else {
                            LOGGER.warn(String.format("Failed to update scheduler for %s with reason %s", item, result.cause()));

                            handler.fail(result.cause());
                        }
                    });
                } else {
                    LOGGER.warn(String.format("Failed to update Config DB entry of scheduler for %s with reason %s", item, asyncResult.cause()));

                    handler.fail(asyncResult.cause());
                }
            } catch (Exception exception) {
                // An exception inside the callback completes rather than fails the handler, so it
                // does not fail the patch.
                handler.complete();

                LOGGER.error(exception);
            }
        });
    }

    /**
     * add the metric group of the given routing protocol to the metric's object, unless it already has one
     *
     * @param metric routing metric used as template for the new metric
     * @param plugin routing protocol metric plugin to add
     * @return future completed once the metric is added or skipped
     */
    private Future<Void> addNetworkLayerProtocolsMetricGroups(JsonObject metric, NMSConstants.MetricPlugin plugin) {
        Promise<Void> handler = Promise.promise();
        try {
            // Template holding the plugin and name to use. If no template exists, reading it below
            // throws, and the outer catch completes the future as a skip.
            JsonObject item = ObjectManagerCacheStore.getStore().getItemByMetricPlugin(plugin.getName());

            JsonObject object = ObjectConfigStore.getStore().getItem(metric.getLong("metric.object"));

            // Skips when the object is not found, or when the lookup for this object and plugin
            // returns anything other than -1. That keeps a rerun from adding a second metric of
            // the same plugin to one object.
            if (object != null && MetricConfigStore.getStore().getItemByMetricPlugin(object.getLong("id"),plugin.getName()) == -1) {
                metric.put("metric.plugin", item.getString("metric.plugin")).put("metric.name", item.getString("metric.name"));
                if(metric.containsKey("metric.context")){
                    // plugin.id is set only when the template metric already has a context; no
                    // context is created otherwise.
                    metric.getJsonObject("metric.context").put("plugin.id",ObjectManagerCacheStore.getStore().getPluginIdByMetricPlugin(plugin.getName()));
                }

                Bootstrap.configDBService().save("metric", metric, "admin", "127.0.0.1", result -> {
                    try {
                        if (result.succeeded()) {
                            // The saved record is added to the config store and registered in the
                            // cache with the copied polling time, so it takes part in polling
                            // without a reload.
                            MetricConfigStore.getStore().addItem(result.result());

                            MetricCacheStore.getStore()
                                    .addMetric(result.result(), metric.getInteger("metric.polling.time"));

                            LOGGER.info(String.format("instance %s of metric %s of object %s added", object.getString("object.name"), metric.getString("metric.name"), metric.getString("metric.name")));

                            handler.complete();
                        } else {
                            LOGGER.info(String.format("failed to add instance %s of metric %s of object %s", object.getString("object.name"), metric.getString("metric.name"), metric.getString("metric.name")));

                            // The only failing path; it stops the remaining protocols in the
                            // caller's compose chain for this routing metric.
                            handler.fail(result.cause().getMessage());
                        }
                    } catch (Exception exception) {
                        handler.complete();

                        LOGGER.error(exception);
                    }
                });
            } else {
                handler.complete();
            }
        } catch (Exception exception) {
            // Any exception, including a missing template or object lookup error, is treated as a
            // skip so the chain continues.
            handler.complete();

            LOGGER.error(exception);
        }

        return handler.future();
    }

    private Future<Void> updateLDAPUsers() {
        Promise<Void> promise = Promise.promise();

        try {

            // A single LDAP server item; a missing or empty one completes immediately at the end.
            JsonObject item = LDAPServerConfigStore.getStore().getItem();


            if (item != null && !item.isEmpty()) {

                Long serverId = item.getLong("id");

                // A non-empty host means a real server is configured: the server is updated and
                // LDAP users are linked to it. Otherwise the leftover server entry is deleted.
                if (item.containsKey("ldap.server.host") && CommonUtil.isNotNullOrEmpty(item.getString("ldap.server.host"))) {


                    List<Future<Void>> promises = new ArrayList<>();

                    Promise<Void> handler = Promise.promise();

                    promises.add(handler.future());


                    // item.put changes the fetched item itself, adding _type "1" before it is
                    // written back under its id.
                    Bootstrap.configDBService().update("ldap.server", new JsonObject().put("field", "id").put("value", serverId), item.put("_type", "1"), "admin", "127.0.0.1", result -> {

                        if (result.succeeded()) {

                            // Completes whatever the refresh outcome, so only the database write
                            // decides this future.
                            LDAPServerConfigStore.getStore().updateItem(serverId).onComplete(future -> {

                                handler.complete();
                            });
                        } else {
                            LOGGER.warn(String.format("failed to update ldap server: %s. Possible reason: %s", serverId, result.cause()));

                            handler.fail(result.cause());
                        }
                    });

                    // User updates start immediately, without waiting for the server update above.
                    JsonArray users = UserConfigStore.getStore().getItemsByValue("user.type", "LDAP");

                    if (users != null && !users.isEmpty()) {
                        for (int index = 0; index < users.size(); index++) {

                            Promise<Void> userHandler = Promise.promise();

                            promises.add(userHandler.future());

                            JsonObject user = users.getJsonObject(index);

                            // Each LDAP user gets the server id in user.ldap.server, written to
                            // the database and then refreshed in the store.
                            Bootstrap.configDBService().update("user", new JsonObject().put("field", "id").put("value", user.getLong("id")), user.put("user.ldap.server", serverId), "admin", "127.0.0.1", update -> {

                                if (update.succeeded()) {

                                    UserConfigStore.getStore().updateItem(user.getLong("id")).onComplete(future -> {

                                        userHandler.complete();
                                    });

                                } else {
                                    LOGGER.warn(String.format("failed to update user: %s. Possible reason: %s", user.getLong("id"), update.cause()));

                                    userHandler.fail(update.cause());

                                }
                            });

                        }
                    }

                    // Future.all fails as soon as any update fails, unlike the join used
                    // elsewhere, so remaining updates may still be running when this future fails.
                    Future.all(promises).onComplete(result -> {

                        if (result.succeeded()) {

                            LOGGER.info("Added ID in all LDAP users!");

                            promise.complete();

                        } else {
                            LOGGER.warn(String.format("Failed to update LDAP users. Possible reason: %s", result.cause()));

                            promise.fail(result.cause());
                        }
                    });

                } else {

                    // No host configured: the server row is removed from the database, and only
                    // after that from the store.
                    Bootstrap.configDBService().delete("ldap.server", new JsonObject().put("field", "id").put("value", serverId), "admin", "127.0.0.1", result -> {

                        if (result.succeeded()) {

                            LOGGER.info("No LDAP sever is configure, deleting default entry");

                            LDAPServerConfigStore.getStore().deleteItem(serverId);

                            promise.complete();

                        } else {
                            LOGGER.warn("Failed to delete LDAP server, Possible reason : " + result.cause().getMessage());

                            promise.fail(result.cause());

                        }

                    });
                }
            } else {
                LOGGER.info("No LDAP server exists!");
                promise.complete();
            }

        } catch (Exception exception) {

            LOGGER.error(exception);

            // Promise.fail throws on a promise that is already settled, so this check keeps the
            // failure report from raising a second exception.
            if (!promise.future().isComplete()) {
                promise.fail(exception.getMessage());
            }
        }

        return promise.future();
    }

    private Future<Void> updateWindowsDirectoryMetric() {
        Promise<Void> promise = Promise.promise();

        try {
            // Full metric items, not ids, are read here, so the drive-root filtering below works
            // on these objects directly.
            final JsonArray windowsDirectoryMetrics = MetricConfigStore.getStore().getItemsByValue("metric.plugin", NMSConstants.MetricPlugin.WINDOWS_DIR.getName());

            final List<Future<Void>> futures = new ArrayList<>();

            for (int index = 0; index < windowsDirectoryMetrics.size(); index++) {
                Promise<Void> handler = Promise.promise();

                futures.add(handler.future());

                JsonObject item = windowsDirectoryMetrics.getJsonObject(index);

                final Long id = item.getLong("id");

                JsonObject metricContext = item.getJsonObject("metric.context");

                // Removes monitored objects whose object.name is a bare drive root. For example,
                // an object named "D:\" is dropped and one named "D:\data" stays.
                if (metricContext != null && !metricContext.isEmpty() && metricContext.containsKey("objects") && CommonUtil.isNotNullOrEmpty(metricContext.getJsonArray("objects"))) {

                    for (Iterator<Object> iterator = metricContext.getJsonArray("objects").iterator(); iterator.hasNext(); ) {

                        // Each element is converted with JsonObject.mapFrom before reading its
                        // name; an element without object.name gives null, and the matcher throws,
                        // which the outer catch reports.
                        if (DRIVE_NAME_PATTERN.matcher(JsonObject.mapFrom(iterator.next()).getString("object.name")).find()) {

                            iterator.remove();
                        }
                    }

                }
                if (item.containsKey("metric.instances") && CommonUtil.isNotNullOrEmpty(item.getJsonArray("metric.instances"))) {

                    // Instances are plain values compared through toString, using the same
                    // drive-root rule as the objects.
                    for (Iterator<Object> iterator = item.getJsonArray("metric.instances").iterator(); iterator.hasNext(); ) {

                        if (DRIVE_NAME_PATTERN.matcher(iterator.next().toString()).find()) {

                            iterator.remove();
                        }
                    }

                }
                // Every Windows directory metric is written back, whether or not anything was
                // removed.
                Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", id), item, "admin", "127.0.0.1", result -> {
                    if (result.succeeded()) {
                        // Completes after the refresh whatever its outcome, so only the database
                        // write can fail this metric.
                        MetricConfigStore.getStore().updateItem(id).onComplete(ignored -> handler.complete());
                    } else {
                        LOGGER.warn(String.format("Failed to update metric : %s, Possible reason : %s", id, result.cause().getMessage()));

                        handler.fail(result.cause().getMessage());
                    }

                });

            }

            // Waits for every metric, then reports a fixed message in place of the individual
            // causes.
            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {
                    LOGGER.info("Windows directory metric plugin updated successfully!");
                    promise.complete();
                } else {
                    LOGGER.warn("Failed to update windows directory metric plugin");

                    promise.fail("Failed to update windows directory metric plugin");
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);

            if (!promise.future().isComplete()) {
                promise.fail(exception.getMessage());
            }
        }

        return promise.future();
    }

    private Future<Void> deleteSystemDefaultWindowsDirectory() {
        Promise<Void> promise = Promise.promise();

        try {
            final JsonArray systemFiles = SystemFileConfigStore.getStore().getItems();

            final List<Future<Void>> futures = new ArrayList<>();

            for (int index = 0; index < systemFiles.size(); index++) {

                final JsonObject item = systemFiles.getJsonObject(index);

                final Long id = item.getLong("id");

                // Only Windows entries are examined; the OS name is compared ignoring case.
                if(!item.isEmpty() && item.containsKey("system.file.os") && item.getString("system.file.os").equalsIgnoreCase(NMSConstants.Type.WINDOWS.getName())){

                    // Only entries whose system.file is a bare drive root, such as "C:\", are
                    // deleted; directory paths stay.
                    if(item.containsKey("system.file") && DRIVE_NAME_PATTERN.matcher(item.getString("system.file")).find()){

                        Promise<Void> handler = Promise.promise();

                        futures.add(handler.future());

                        Bootstrap.configDBService().delete("system.file", new JsonObject().put("field", "id").put("value", id), "admin", "127.0.0.1", result -> {
                            if (result.succeeded()) {
                                LOGGER.info(String.format("%s drive removed successfully!",item.getString("system.file")));
                                // Removed from the store only after the database delete succeeds.
                                SystemFileConfigStore.getStore().deleteItem(id);
                                handler.complete();
                            } else {
                                LOGGER.warn(String.format("Failed to delete system file : %s, Possible reason : %s", item.getString("system.file"), result.cause().getMessage()));

                                handler.fail(result.cause().getMessage());
                            }

                        });
                    }
                }

            }

            // With no matching entries the list is empty, and the join succeeds at once.
            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {
                    LOGGER.info("System file config store updated successfully!");
                    promise.complete();
                } else {
                    LOGGER.warn("Failed to update system file config store");

                    promise.fail("Failed to update system file config store");
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);

            if (!promise.future().isComplete()) {
                promise.fail(exception.getMessage());
            }
        }

        return promise.future();
    }


}
