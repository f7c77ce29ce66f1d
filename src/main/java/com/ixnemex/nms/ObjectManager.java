/*
 * Keeps monitored objects and their metrics in step across the config database, the in-memory
 * config and cache stores, the license counters and the rest of the system, as a Vert.x verticle.
 * Local event bus consumers registered in start handle enable, disable, suspend, maintenance,
 * unprovision, instance removal and rediscover requests. Most of them write through the config DB
 * service first, and refresh stores, notify and reply only inside its callback. New objects flow
 * through an EventEngine into provisionObject, which picks or reuses an object id, saves the
 * object and then fans out metric requests. Those requests come back through provisionMetric, send
 * and queueMACScannerEvent.
 */
package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.agent.AgentConstants;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.api.APIUtil;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.AgentCacheStore;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ApplicationMapperConfigStore;
import com.ixnemex.store.ArchivedObjectConfigStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.LicenseCacheStore;
import com.ixnemex.store.MACScannerConfigStore;
import com.ixnemex.store.MetricCacheStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectManagerCacheStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.PluginIdCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.store.SNMPDeviceCatalogConfigStore;
import com.ixnemex.store.SNMPOIDGroupConfigStore;
import com.ixnemex.store.SNMPTemplateOIDGroupCacheStore;
import com.ixnemex.store.SchedulerCacheStore;
import com.ixnemex.store.SystemFileConfigStore;
import com.ixnemex.store.SystemProcessConfigStore;
import com.ixnemex.store.SystemServiceConfigStore;
import com.ixnemex.store.TagCacheStore;
import com.ixnemex.util.AgentConfigUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Every consumer is a local consumer, so only senders inside the same Vert.x instance reach this
 * verticle. The one instance field, eventEngine, is assigned at the end of start and used in stop,
 * so stop relies on start having reached that point.
 */
public class ObjectManager extends AbstractVerticle {

    /**
     * Runs object.provision events one at a time. It is built after all consumers are registered
     * and is the only resource stop shuts down explicitly.
     */
    private EventEngine eventEngine;

    /**
     * Shared by every handler. It is also passed to each consumer's exceptionHandler and to the
     * EventEngine, so failures outside the try blocks land in the same log.
     */
    private static final Logger LOGGER = new Logger(ObjectManager.class, "nms", "Object Manager");

    /**
     * Read once when the class loads. When true, a NETWORK object being provisioned may take the
     * id of an archived object matched by target or IP, but only when both carry the same system
     * OID.
     */
    private static final boolean ARCHIVED_ENABLED = MotadataConfigUtil.archivedObjectEnabled();

    /**
     * Registers all local consumers first and builds the provisioning EventEngine last. The start
     * promise is handed to that engine's start, so deployment completes when the engine settles it
     * rather than when this method returns.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception {

        // Every provisioning outcome is sent here with the request event itself as the body:
        // success, failure, or a synchronous exception.
        final var replyTopic = "object.provision.reply";

        // Object removal is delegated to unprovisionObject. That method marks the row ARCHIVE in
        // the database and clears the in-memory stores.
        vertx.eventBus()
                .<JsonObject>localConsumer("object.unprovision", message -> unprovisionObject(message))
                .exceptionHandler(LOGGER::error);

        // Metric creation is delegated to provisionMetric. It builds the metric from a cached
        // plugin template and replies on every path it reaches, including exceptions.
        vertx.eventBus()
                .<JsonObject>localConsumer("metric.provision", message -> provisionMetric(message))
                .exceptionHandler(LOGGER::error);

        // Removes one metric by id. License units are released first, by reading the metric still
        // held in MetricConfigStore, so the store must still hold this id when the request
        // arrives. Otherwise getItem feeds a null into the plugin checks and the catch block only
        // replies.
        vertx.eventBus()
                .localConsumer("metric.unprovision", message -> {

                    try {

                        final var request = (JsonObject) message.body();

                        // The metric plugin decides which license pool gets units back. VM, access
                        // point and WAN link plugins release one unit per entry in metric.context
                        // objects: a VM metric holding 5 instances returns 5 to vms. Application
                        // plugins return a single app unit. Any other plugin releases nothing.
                        if (NMSConstants.isVirtualMachineMetric(MetricConfigStore.getStore().getItem(request.getLong("id")).getString("metric.plugin"))) {

                            LicenseCacheStore.getStore().update("vms", MetricConfigStore.getStore().getItem(request.getLong("id")).getJsonObject("metric.context").getJsonArray("objects").size(), false);

                        } else if (NMSConstants.isAccessPointMetric(MetricConfigStore.getStore().getItem(request.getLong("id")).getString("metric.plugin"))) {

                            LicenseCacheStore.getStore().update("access.points", MetricConfigStore.getStore().getItem(request.getLong("id")).getJsonObject("metric.context").getJsonArray("objects").size(), false);

                        } else if (NMSConstants.isWANLinkMetric(MetricConfigStore.getStore().getItem(request.getLong("id")).getString("metric.plugin"))) {

                            LicenseCacheStore.getStore().update("wan.links", MetricConfigStore.getStore().getItem(request.getLong("id")).getJsonObject("metric.context").getJsonArray("objects").size(), false);

                        } else if (NMSConstants.APPLICATION_PLUGINS.contains(MetricConfigStore.getStore().getItem(request.getLong("id")).getString("metric.plugin"))) {

                            // Application metrics are counted per metric rather than per instance,
                            // hence the overload without a count.
                            LicenseCacheStore.getStore().update("apps", false);
                        }

                        // Deletes the metric row by id. The change is credited to user.name and
                        // remote.address when the request has them, and otherwise to the admin
                        // user and the loopback address that every handler in this class falls
                        // back to.
                        Bootstrap.configDBService().delete("metric", new JsonObject()
                                .put("field", "id")
                                .put("value", request.getLong("id")), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", result -> {

                            // A call that succeeds but returns an empty result goes down the
                            // warning branch together with a failed call. Nothing is removed from
                            // the stores in that case.
                            if (result.succeeded() && !result.result().isEmpty()) {

                                // The name lookups here run before the cache and config entries
                                // are removed below, so they still resolve to the metric and its
                                // object.
                                LOGGER.info(String.format("metric %s of object %s deleted successfully...", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id"))));

                                // The send to publication, tagged with an event.topic for remote
                                // event processors, carries the deletion beyond this process. The
                                // publish below broadcasts the same DELETE_METRIC change to every
                                // local change.notification listener.
                                vertx.eventBus().send("publication", new JsonObject()
                                        .put("event.type", "change.notification")
                                        .put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_METRIC.name())
                                        .put("event.topic", "remote.event.processor ")
                                        .put("id", request.getLong("id")));

                                vertx.eventBus().publish("change.notification", new JsonObject()
                                        .put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_METRIC.name())
                                        .put("id", request.getLong("id")));

                                // Takes the metric out of MetricCacheStore, which the enable and
                                // provision paths in this class fill through addMetric with a
                                // polling interval.
                                MetricCacheStore.getStore().deleteMetric(request.getLong("id"));

                                // The config-store entry is removed last, after every lookup by
                                // this id in the callback has run.
                                MetricConfigStore.getStore().deleteItemByObject(request.getLong("id"));

                            } else {

                                LOGGER.warn(String.format("failed to delete metric %s of object %s , reason : %s", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")), result.cause().getMessage() != null ? result.cause().getMessage() : "Unknown"));
                            }

                            // The reply is an empty string whether the delete worked or not. A
                            // caller learns only that the request finished, not its outcome.
                            message.reply("");
                        });

                    } catch (Exception exception) {

                        LOGGER.error(exception);

                        // Replies on an exception too, so a requester waiting on the bus gets an
                        // answer instead of running into its timeout.
                        message.reply("");
                    }

                }).exceptionHandler(LOGGER::error);

        // Enables one metric. metric.state becomes ENABLE in the database, the metric is reloaded
        // into MetricConfigStore, and only then are notifications sent, polling re-armed and a
        // reply given. Readers of the store therefore see the new state by the time listeners hear
        // of it.
        vertx.eventBus()
                .localConsumer("metric.enable", message -> {

                    final var request = (JsonObject) message.body();

                    try {

                        Bootstrap.configDBService()
                                .update("metric", new JsonObject()
                                        .put("field", "id")
                                        .put("value", request.getLong("id")), new JsonObject()
                                        .put("metric.state", NMSConstants.State.ENABLE.name()), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", result -> {

                                    if (result.succeeded()) {

                                        // updateItem reloads the stored copy from the database.
                                        // Everything after it runs inside onComplete whatever the
                                        // reload's outcome, so notifications and the success reply
                                        // follow either way.
                                        MetricConfigStore.getStore()
                                                .updateItem(request.getLong("id"))
                                                .onComplete(handler -> {

                                                    vertx.eventBus().send("publication", new JsonObject()
                                                            .put("event.type", "change.notification")
                                                            .put("change.notification.type", EventBusConstants.ChangeNotificationType.ENABLE_METRIC.name())
                                                            .put("event.topic", "remote.event.processor ")
                                                            .put("id", request.getLong("id")));

                                                    vertx.eventBus().publish("change.notification", new JsonObject()
                                                            .put("change.notification.type", EventBusConstants.ChangeNotificationType.ENABLE_METRIC.name())
                                                            .put("id", request.getLong("id")));

                                                    LOGGER.info(String.format("metric %s of object %s enabled successfully...", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id"))));

                                                    // Polling resumes only if the owning object exists
                                                    // and is itself ENABLE. A metric enabled under a
                                                    // disabled or maintenance object stays out of
                                                    // MetricCacheStore until object.enable adds the
                                                    // object's enabled metrics.
                                                    final var object = ObjectConfigStore.getStore().getItem(MetricConfigStore.getStore().getItem(request.getLong("id")).getLong("metric.object"));

                                                    if (object != null) {

                                                        if (object.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {

                                                            final var metric = MetricConfigStore.getStore().getItem(request.getLong("id"));

                                                            // INLINE metrics are never handed to
                                                            // MetricCacheStore here, matching every other
                                                            // addMetric call in this class.
                                                            if (!metric.getString("metric.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.INLINE.name())) {

                                                                // Uses the metric's own metric.polling.time.
                                                                // provisionMetric, by contrast, seeds new metrics
                                                                // with a fixed 10.
                                                                MetricCacheStore.getStore().addMetric(request.getLong("id"), metric.getInteger("metric.polling.time"));
                                                            }
                                                        }
                                                    }

                                                    message.reply(new JsonObject()
                                                            .put("status", "succeed")
                                                            .put("error.code", "MD000")
                                                            .put("id", request.getLong("id"))
                                                            .put("message", String.format("metric %s of object %s enabled successfully...", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")))));
                                                });

                                    } else {

                                        // On a database failure the stores are left as they were.
                                        // The reply carries MD085 and the cause's message as
                                        // error.
                                        LOGGER.warn(String.format("failed to enable metric %s of object %s , reason : %s", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")), result.cause().getMessage()));

                                        message.reply(new JsonObject()
                                                .put("status", "fail")
                                                .put("id", request.getLong("id"))
                                                .put("error.code", "MD085")
                                                .put("error", result.cause().getMessage())
                                                .put("message", String.format("Failed to enable metric %s of object %s", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")))));
                                    }
                                }
                        );

                    } catch (Exception exception) {

                        LOGGER.error(exception);

                        // An exception thrown while building the update replies MD031. The error
                        // field holds the formatted stack trace rather than the exception message.
                        message.reply(new JsonObject()
                                .put("status", "fail")
                                .put("id", request.getLong("id"))
                                .put("error.code", "MD031")
                                .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                                .put("message", String.format("Failed to enable metric %s of object %s", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")))));
                    }

                }).exceptionHandler(LOGGER::error);


        // Disables one metric, mirroring metric.enable with the DISABLE state. After the reload
        // the metric is always removed from MetricCacheStore, whatever the owning object's state.
        vertx.eventBus()
                .localConsumer("metric.disable", message -> {

                    final var request = (JsonObject) message.body();

                    try {

                        Bootstrap.configDBService()
                                .update("metric", new JsonObject()
                                        .put("field", "id")
                                        .put("value", request.getLong("id")), new JsonObject()
                                        .put("metric.state", NMSConstants.State.DISABLE.name()), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", result -> {

                                    if (result.succeeded()) {

                                        MetricConfigStore.getStore()
                                                .updateItem(request.getLong("id"))
                                                .onComplete(handler -> {

                                                    vertx.eventBus().send("publication", new JsonObject()
                                                            .put("event.type", "change.notification")
                                                            .put("change.notification.type", EventBusConstants.ChangeNotificationType.DISABLE_METRIC.name())
                                                            .put("event.topic", "remote.event.processor ")
                                                            .put("id", request.getLong("id")));

                                                    vertx.eventBus().publish("change.notification", new JsonObject()
                                                            .put("change.notification.type", EventBusConstants.ChangeNotificationType.DISABLE_METRIC.name())
                                                            .put("id", request.getLong("id")));

                                                    // Polling stops after both notifications have gone
                                                    // out, and regardless of whether the store reload
                                                    // succeeded.
                                                    MetricCacheStore.getStore().deleteMetric(request.getLong("id"));

                                                    LOGGER.info(String.format("metric %s of object %s disabled successfully...", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id"))));

                                                    message.reply(new JsonObject()
                                                            .put("status", "succeed")
                                                            .put("error.code", "MD000")
                                                            .put("id", request.getLong("id"))
                                                            .put("message", String.format("metric %s of object %s disabled successfully...", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")))));
                                                });

                                    } else {

                                        // A failed update leaves the metric polling as before and
                                        // replies MD085 with the database cause.
                                        LOGGER.warn(String.format("failed to disable metric %s of object %s , reason : %s", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")), result.cause().getMessage()));

                                        message.reply(new JsonObject()
                                                .put("status", "fail")
                                                .put("id", request.getLong("id"))
                                                .put("error.code", "MD085")
                                                .put("error", result.cause().getMessage())
                                                .put("message", String.format("Failed to disable metric %s of object %s", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")))));
                                    }
                                }
                        );

                    } catch (Exception exception) {

                        LOGGER.error(exception);

                        message.reply(new JsonObject()
                                .put("status", "fail")
                                .put("id", request.getLong("id"))
                                .put("error.code", "MD031")
                                .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                                .put("message", String.format("Failed to disable metric %s of object %s", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")))));
                    }

                }).exceptionHandler(LOGGER::error);


        // Suspends one metric. Unlike disable, this handler does not touch MetricCacheStore; it
        // only records the new state, refreshes the store and notifies.
        vertx.eventBus()
                .localConsumer("metric.suspend", message -> {

                    final var request = (JsonObject) message.body();

                    try {

                        // The stored state depends on the request. When event.type is present and
                        // equals metric.poll, compared without case, INVALID is written. Any other
                        // event.type, or none at all, writes SUSPEND.
                        Bootstrap.configDBService()
                                .update("metric", new JsonObject().put("field", "id").put("value", request.getLong("id")), new JsonObject().put("metric.state", request.containsKey("event.type") && request.getString("event.type").equalsIgnoreCase("metric.poll") ? NMSConstants.State.INVALID.name() : NMSConstants.State.SUSPEND.name()), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", result -> {

                                    if (result.succeeded()) {

                                        MetricConfigStore.getStore()
                                                .updateItem(request.getLong("id"))
                                                .onComplete(handler -> {

                                                    // Listeners receive SUSPEND_METRIC even when INVALID
                                                    // was stored, so they cannot tell the two apart from
                                                    // this notification.
                                                    vertx.eventBus().send("publication", new JsonObject()
                                                            .put("event.type", "change.notification")
                                                            .put("change.notification.type", EventBusConstants.ChangeNotificationType.SUSPEND_METRIC.name())
                                                            .put("event.topic", "remote.event.processor ")
                                                            .put("id", request.getLong("id")));

                                                    vertx.eventBus().publish("change.notification", new JsonObject()
                                                            .put("change.notification.type", EventBusConstants.ChangeNotificationType.SUSPEND_METRIC.name())
                                                            .put("id", request.getLong("id")));

                                                    LOGGER.info(String.format("metric %s of object %s suspended successfully...", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id"))));

                                                    message.reply(new JsonObject()
                                                            .put("status", "succeed")
                                                            .put("error.code", "MD000")
                                                            .put("id", request.getLong("id"))
                                                            .put("message", String.format("metric %s of object %s suspended successfully...", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")))));
                                                });

                                    } else {

                                        // On failure the metric keeps its previous state; the
                                        // reply carries MD085 and the database cause.
                                        LOGGER.warn(String.format("failed to suspend metric %s of object %s , reason : %s", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")), result.cause().getMessage()));

                                        message.reply(new JsonObject()
                                                .put("status", "fail")
                                                .put("id", request.getLong("id"))
                                                .put("error.code", "MD085")
                                                .put("error", result.cause().getMessage())
                                                .put("message", String.format("Failed to suspend metric %s of object %s", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")))));
                                    }
                                }
                        );

                    } catch (Exception exception) {

                        LOGGER.error(exception);

                        message.reply(new JsonObject()
                                .put("status", "fail")
                                .put("id", request.getLong("id"))
                                .put("error.code", "MD031")
                                .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                                .put("message", String.format("Failed to suspend metric %s of object %s", MetricConfigStore.getStore().getMetricName(request.getLong("id")), MetricConfigStore.getStore().getMetricObjectName(request.getLong("id")))));
                    }

                }).exceptionHandler(LOGGER::error);

        // Enables an object and re-arms polling for its enabled metrics. object.modification.time
        // is stamped in the same database update as the state.
        vertx.eventBus()
                .localConsumer("object.enable", message -> {

                    final var request = (JsonObject) message.body();

                    try {

                        Bootstrap.configDBService()
                                .update("object", new JsonObject()
                                        .put("field", "id")
                                        .put("value", request.getLong("id")), new JsonObject()
                                        .put("object.state", NMSConstants.State.ENABLE.name())
                                        .put("object.modification.time", DateTimeUtil.timestamp()), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", result -> {

                                    if (result.succeeded()) {

                                        // Reloads the object into ObjectConfigStore from the
                                        // database. The returned future is not awaited before the
                                        // status and metric steps below.
                                        ObjectConfigStore.getStore().updateItem(request.getLong("id"));

                                        // The status is set to Unknown, and then the object leaves
                                        // the ObjectStatusCacheStore set that object.disable and
                                        // object.maintenance add it to. This undoes both of those
                                        // handlers.
                                        ObjectStatusCacheStore.getStore().updateItem(request.getLong("id"), "Unknown", DateTimeUtil.currentSeconds());

                                        ObjectStatusCacheStore.getStore().deleteObject(request.getLong("id"));

                                        LOGGER.info(String.format("object %s enabled successfully...", ObjectConfigStore.getStore().getObjectName(request.getLong("id"))));

                                        // Fetches this object's metrics by object id and the
                                        // ENABLE state. Each one that is not INLINE goes back into
                                        // MetricCacheStore with its own polling time, so metrics
                                        // disabled individually stay off.
                                        final var items = MetricConfigStore.getStore().getItemsByObjectState(request.getLong("id"), NMSConstants.State.ENABLE.name());

                                        for (var metric : items) {

                                            if (!metric.getString("metric.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.INLINE.name())) {

                                                MetricCacheStore.getStore().addMetric(metric.getLong("id"), metric.getInteger("metric.polling.time"));
                                            }
                                        }

                                        // The reply goes out before updateConfigManagementStatus,
                                        // so the caller has its answer before config management is
                                        // told.
                                        message.reply(new JsonObject()
                                                .put("status", "succeed")
                                                .put("error.code", "MD000")
                                                .put("id", request.getLong("id"))
                                                .put("message", String.format("object %s enabled successfully...", ObjectConfigStore.getStore().getObjectName(request.getLong("id")))));

                                        // Sets config management to yes, but only when a
                                        // configuration entry exists for this object; see
                                        // updateConfigManagementStatus. That method also rewrites
                                        // request's id.
                                        updateConfigManagementStatus(request, "yes");

                                    } else {

                                        // A failed update leaves all stores untouched and replies
                                        // MD085 with the database cause.
                                        LOGGER.warn(String.format("Failed to enable monitor %s", ObjectConfigStore.getStore().getObjectName(request.getLong("id"))));

                                        message.reply(new JsonObject()
                                                .put("status", "fail")
                                                .put("id", request.getLong("id"))
                                                .put("error.code", "MD085")
                                                .put("error", result.cause().getMessage())
                                                .put("message", String.format("Failed to enable monitor %s", ObjectConfigStore.getStore().getObjectName(request.getLong("id")))));
                                    }
                                }
                        );

                    } catch (Exception exception) {

                        LOGGER.error(exception);

                        message.reply(new JsonObject()
                                .put("status", "fail")
                                .put("id", request.getLong("id"))
                                .put("error.code", "MD031")
                                .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                                .put("message", String.format("Failed to enable monitor %s", ObjectConfigStore.getStore().getObjectName(request.getLong("id")))));
                    }

                }).exceptionHandler(LOGGER::error);

        // Disables an object: it writes DISABLE, sets status Disable, and adds the object to the
        // ObjectStatusCacheStore set that object.enable clears. The object's metrics are not
        // removed from MetricCacheStore by this handler.
        vertx.eventBus()
                .localConsumer("object.disable", message -> {

                    final var request = (JsonObject) message.body();

                    try {

                        Bootstrap.configDBService()
                                .update("object", new JsonObject()
                                        .put("field", "id")
                                        .put("value", request.getLong("id")), new JsonObject()
                                        .put("object.state", NMSConstants.State.DISABLE.name())
                                        .put("object.modification.time", DateTimeUtil.timestamp()), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", result -> {

                                    if (result.succeeded()) {

                                        ObjectConfigStore.getStore().updateItem(request.getLong("id"));

                                        ObjectStatusCacheStore.getStore().updateItem(request.getLong("id"), "Disable", DateTimeUtil.currentSeconds());

                                        ObjectStatusCacheStore.getStore().addObject(request.getLong("id"));

                                        LOGGER.info(String.format("object %s disabled successfully...", ObjectConfigStore.getStore().getObjectName(request.getLong("id"))));

                                        // Unlike the enable reply, this success reply carries no
                                        // error.code field.
                                        message.reply(new JsonObject()
                                                .put("status", "succeed")
                                                .put("id", request.getLong("id"))
                                                .put("message", String.format("object %s disabled successfully...", ObjectConfigStore.getStore().getObjectName(request.getLong("id")))));

                                        // Turns config management off with status no when the
                                        // object has a configuration entry.
                                        updateConfigManagementStatus(request, "no");

                                    } else {

                                        LOGGER.warn(String.format("Failed to disable monitor %s", ObjectConfigStore.getStore().getObjectName(request.getLong("id"))));

                                        message.reply(new JsonObject()
                                                .put("status", "fail")
                                                .put("id", request.getLong("id"))
                                                .put("error.code", "MD085")
                                                .put("error", result.cause().getMessage())
                                                .put("message", String.format("Failed to disable monitor %s", ObjectConfigStore.getStore().getObjectName(request.getLong("id")))));
                                    }
                                }
                        );

                    } catch (Exception exception) {

                        LOGGER.error(exception);

                        message.reply(new JsonObject()
                                .put("status", "fail")
                                .put("id", request.getLong("id"))
                                .put("error.code", "MD031")
                                .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                                .put("message", String.format("Failed to disable monitor %s", ObjectConfigStore.getStore().getObjectName(request.getLong("id")))));
                    }

                }).exceptionHandler(LOGGER::error);

        // Puts an object into maintenance with the same flow as object.disable, storing
        // MAINTENANCE and status Maintenance. Config management is also set to no. object.enable
        // reverses the state, the status set membership and the config management status.
        vertx.eventBus()
                .localConsumer("object.maintenance", message -> {

                    final var request = (JsonObject) message.body();

                    try {

                        Bootstrap.configDBService()
                                .update("object", new JsonObject()
                                        .put("field", "id")
                                        .put("value", request.getLong("id")), new JsonObject()
                                        .put("object.state", NMSConstants.State.MAINTENANCE.name())
                                        .put("object.modification.time", DateTimeUtil.timestamp()), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", result -> {

                                    if (result.succeeded()) {

                                        ObjectConfigStore.getStore().updateItem(request.getLong("id"));

                                        // Maintenance uses its own status string, so consumers of
                                        // ObjectStatusCacheStore can tell it from Disable, while
                                        // both add the object to the same set.
                                        ObjectStatusCacheStore.getStore().updateItem(request.getLong("id"), "Maintenance", DateTimeUtil.currentSeconds());

                                        ObjectStatusCacheStore.getStore().addObject(request.getLong("id"));

                                        LOGGER.info(String.format("object %s entered into maintenance state successfully...", ObjectConfigStore.getStore().getObjectName(request.getLong("id"))));

                                        message.reply(new JsonObject()
                                                .put("status", "succeed")
                                                .put("id", request.getLong("id"))
                                                .put("message", String.format("object %s entered into maintenance state successfully...", ObjectConfigStore.getStore().getObjectName(request.getLong("id")))));

                                        updateConfigManagementStatus(request, "no");

                                    } else {

                                        LOGGER.warn(String.format("Failed to on maintenance mode of monitor %s", ObjectConfigStore.getStore().getObjectName(request.getLong("id"))));

                                        message.reply(new JsonObject()
                                                .put("status", "fail")
                                                .put("id", request.getLong("id"))
                                                .put("error.code", "MD085")
                                                .put("error", result.cause().getMessage())
                                                .put("message", String.format("Failed to on maintenance mode of monitor %s", ObjectConfigStore.getStore().getObjectName(request.getLong("id")))));
                                    }
                                }
                        );

                    } catch (Exception exception) {

                        LOGGER.error(exception);

                        message.reply(new JsonObject()
                                .put("status", "fail")
                                .put("id", request.getLong("id"))
                                .put("error.code", "MD031")
                                .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                                .put("message", String.format("Failed to on maintenance mode of monitor %s", ObjectConfigStore.getStore().getObjectName(request.getLong("id")))));
                    }

                }).exceptionHandler(LOGGER::error);


        // Starts a rediscover run for a metric. The plugin picks where the candidate names come
        // from, and send then queues a rediscover event through the router. No reply is ever sent,
        // and exceptions are only logged.
        vertx.eventBus()
                .localConsumer("metric.rediscover", message -> {

                    final var request = (JsonObject) message.body();

                    try {

                        // The plugin name in the request selects the candidate source in the
                        // switch below.
                        final var metricPlugin = NMSConstants.MetricPlugin.valueOfName(request.getString("metric.plugin"));

                        switch (metricPlugin) {

                            // All five process plugins share one source. If the request carries
                            // objects, the candidates are the process names whose application type
                            // is in that list. Otherwise they are every process configured for the
                            // OS named by the request's metric.type.
                            case LINUX_PROCESS:
                            case HP_UX_PROCESS:
                            case IBM_AIX_PROCESS:
                            case SOLARIS_PROCESS:
                            case WINDOWS_PROCESS: {

                                if (request.getValue("objects") != null) {

                                    send(SystemProcessConfigStore.getStore().flatItemsByValues("system.process.app.type", request.getJsonArray("objects"), "system.process"), request);
                                } else {

                                    send(SystemProcessConfigStore.getStore().flatItems("system.process.os", request.getString("metric.type"), "system.process"), request);
                                }

                                break;
                            }
                            // File and directory plugins filter the OS's configured paths by kind
                            // in qualifySystemFileObjects. That method sends nothing when no path
                            // qualifies.
                            case LINUX_FILE:
                            case WINDOWS_FILE:
                            case LINUX_DIR:
                            case WINDOWS_DIR: {

                                qualifySystemFileObjects(request, metricPlugin);

                                break;
                            }
                            // The service plugin mirrors the process case against
                            // SystemServiceConfigStore: it uses the application types from objects
                            // when given, and otherwise all services of the OS in metric.type.
                            case WINDOWS_SERVICE: {

                                if (request.getValue("objects") != null) {

                                    send(SystemServiceConfigStore.getStore().flatItemsByValues("system.service.app.type", request.getJsonArray("objects"), "system.service"), request);
                                } else {

                                    send(SystemServiceConfigStore.getStore().flatItems("system.service.os", request.getString("metric.type"), "system.service"), request);
                                }

                                break;
                            }
                            // Network service candidates are every port the application mapper
                            // holds for the TCP protocol, independent of anything in the request.
                            case NETWORK_SERVICE: {

                                send(ApplicationMapperConfigStore.getStore().flatItems("application.mapper.protocol", "TCP", "application.mapper.port"), request);

                                break;
                            }
                            // Any other plugin sends no candidate list. send then leaves whatever
                            // objects the request already carried.
                            default: {

                                send(null, request);
                            }
                        }

                    } catch (Exception exception) {

                        LOGGER.error(exception);
                    }

                }).exceptionHandler(LOGGER::error);


        // Removes named instances from a metric's metric.context objects and writes the trimmed
        // metric back. For VM, access point or WAN link plugins, the license pool is released by
        // the size of metric.instances once the update succeeds.
        vertx.eventBus()
                .localConsumer("metric.instance.unprovision", message -> {

                    final var request = (JsonObject) message.body();

                    try {

                        // The item from the store is edited by the removals below and then written
                        // whole to the database.
                        final var item = MetricConfigStore.getStore().getItem(request.getLong("id"));

                        final var metricPlugin = item.getString("metric.plugin");

                        final var instances = request.getJsonArray("metric.instances");

                        // Continues only when the request lists instances and the metric has a
                        // non-empty objects array. Otherwise it replies MD031 with the no valid
                        // instances message and writes nothing.
                        if (instances != null && item.getJsonObject("metric.context").getJsonArray("objects") != null && !item.getJsonObject("metric.context").getJsonArray("objects").isEmpty()) {

                            // SNMP interface instances are identified by their interface value.
                            // Every other plugin identifies instances by object.name.
                            final var instanceObjectKey = NMSConstants.MetricPlugin.SNMP_INTERFACE.getName().equalsIgnoreCase(metricPlugin) ? "interface" : "object.name";

                            final var availableObjects = item.getJsonObject("metric.context").getJsonArray("objects");

                            // Removes matches through a list iterator over getList(), which edits
                            // the JsonArray's own backing list during the walk. Entries lacking
                            // the key are kept. With objects eth0, eth1, eth2 and instances
                            // [eth1], the array ends as eth0, eth2.
                            final var iterator = availableObjects.getList().listIterator();

                            while (iterator.hasNext()) {

                                final var object = (JsonObject) iterator.next();

                                if (object.containsKey(instanceObjectKey) && instances.contains(object.getString(instanceObjectKey))) {

                                    iterator.remove();
                                }
                            }

                            // validateInstances decides whether the trimmed metric may be saved.
                            // When it refuses, nothing is written and the handler replies MD031
                            // with the no valid instances message.
                            if (NMSConstants.validateInstances(metricPlugin, item)) {

                                // This array is only for tag refresh. WAN link plugins first let
                                // updateIPSLAMetrics work on it for the owning object; then the
                                // remaining instances are appended.
                                final var objects = new JsonArray();

                                if (NMSConstants.isWANLinkMetric(metricPlugin)) {

                                    NMSConstants.updateIPSLAMetrics(metricPlugin, item.getLong("metric.object"), objects);
                                }

                                objects.addAll(availableObjects);

                                // Instance tags are rebuilt from the combined list. The instance
                                // type comes from INSTANCE_TYPES by plugin, or an empty string
                                // when the plugin has none.
                                TagCacheStore.getStore().updateInstanceTags(item.getLong("id"), objects, NMSConstants.INSTANCE_TYPES.getOrDefault(item.getString("metric.plugin"), ""));

                                // The full item, including its trimmed context, replaces the
                                // stored metric. Credit goes to the request's user and address
                                // when present.
                                Bootstrap.configDBService().update("metric", new JsonObject()
                                        .put("field", "id")
                                        .put("value", item.getLong("id")), item, request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", result -> {

                                            if (result.succeeded()) {

                                                MetricConfigStore.getStore().updateItem(item.getLong("id"));

                                                // Local listeners receive DELETE_OBJECT with the
                                                // owning object's id, and the removed names under
                                                // metric.instances, so they can drop just those
                                                // instances.
                                                Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_OBJECT).put("id", item.getLong("metric.object")).put("metric.instances", instances));

                                                LOGGER.info(String.format("metric instances %s unprovisioned successfully", instances));

                                                if (NMSConstants.isVirtualMachineMetric(metricPlugin)) {

                                                    LicenseCacheStore.getStore().update("vms", instances.size(), false);

                                                } else if (NMSConstants.isAccessPointMetric(metricPlugin)) {

                                                    LicenseCacheStore.getStore().update("access.points", instances.size(), false);

                                                } else if (NMSConstants.isWANLinkMetric(metricPlugin)) {

                                                    LicenseCacheStore.getStore().update("wan.links", instances.size(), false);
                                                }

                                                // The success reply names the owning object, looked
                                                // up by metric.object.
                                                message.reply(new JsonObject().put("status", "succeed").put("id", item.getLong("id")).put("message", String.format("Metrics for monitor %s updated successfully", ObjectConfigStore.getStore().getObjectName(CommonUtil.getLong(item.getLong("metric.object"))))));

                                            } else {

                                                LOGGER.warn(String.format("Failed to unprovision instances %s of monitor %s, Possible reason: %s", instances, ObjectConfigStore.getStore().getObjectName(item.getLong("metric.object")), result.cause().getMessage()));

                                                message.reply(new JsonObject().put("status", "fail").put("id", item.getLong("id")).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())).put("message", String.format("Failed to unprovision instances %s of monitor %s, Possible reason: %s", instances, ObjectConfigStore.getStore().getObjectName(item.getLong("metric.object")), result.cause().getMessage())));
                                            }
                                        }
                                );

                            } else {

                                LOGGER.warn(String.format("Failed to unprovision instances %s of monitor %s, Possible reason: %s", instances, ObjectConfigStore.getStore().getObjectName(item.getLong("metric.object")), "no valid instances found"));

                                message.reply(new JsonObject().put("status", "fail").put("id", item.getLong("id")).put("error.code", "MD031").put("error", String.format("Failed to update metric settings. Possible reason: %s", "no valid instances found")).put("message", String.format("Failed to update metric settings. Possible reason: %s", String.format("Failed to update metric settings. Possible reason: %s", "no valid instances found"))));
                            }

                        } else {

                            LOGGER.warn(String.format("Failed to unprovision instances %s of monitor %s, Possible reason: %s", instances, ObjectConfigStore.getStore().getObjectName(item.getLong("metric.object")), "no valid instances found"));

                            message.reply(new JsonObject().put("status", "fail").put("id", item.getLong("id")).put("error.code", "MD031").put("error", String.format("Failed to update metric settings. Possible reason: %s", "no valid instances found")).put("message", String.format("Failed to update metric settings. Possible reason: %s", String.format("Failed to update metric settings. Possible reason: %s", "no valid instances found"))));

                        }

                    } catch (Exception exception) {

                        LOGGER.error(exception);

                        // The exception path takes the id from the request, because item may be
                        // the cause of the failure. It reports the exception message.
                        message.reply(new JsonObject().put("status", "fail").put("id", request.getLong("id")).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("message", String.format("Failed to update metric settings. Possible reason: %s", exception.getMessage())));
                    }

                }).exceptionHandler(LOGGER::error);

        // object.provision events run through this EventEngine as blocking events with a queue
        // size of one. provisionObject's future decides the status written onto the event before
        // it is sent to replyTopic.
        eventEngine = new EventEngine()
                .setEventType("object.provision")
                .setBlockingEvent(true)
                .setEventQueueSize(1)
                .setLogger(LOGGER)
                .setEventHandler(requestEvent -> {

                    try {

                        // status is written into the same request event provisionObject worked on,
                        // so the reply also carries fields it put there, such as message and
                        // error.code from its publish calls.
                        provisionObject(requestEvent)
                                .onComplete(result -> {

                                    requestEvent.put("status", result.succeeded() ? "succeed" : "fail");

                                    vertx.eventBus().send(replyTopic, requestEvent);
                                });

                    } catch (Exception exception) {

                        LOGGER.error(exception);

                        // A synchronous exception sends the event without setting status here.
                        vertx.eventBus().send(replyTopic, requestEvent);
                    }

                })
                .start(vertx, promise);
    }

    /**
     * Builds the candidate paths for a file or directory rediscover from SystemFileConfigStore
     * entries whose OS equals the request's metric.type. The two FILE plugins want entries of type
     * File, the two DIR plugins entries of type Directory, compared without case. If none match,
     * no rediscover event is sent at all, unlike the default case, which sends one without
     * candidates.
     */
    private void qualifySystemFileObjects(JsonObject request, NMSConstants.MetricPlugin metricPlugin) {

        final var items = SystemFileConfigStore.getStore().getItemsByValue("system.file.os", request.getString("metric.type"));

        final var type = (metricPlugin == NMSConstants.MetricPlugin.LINUX_FILE || metricPlugin == NMSConstants.MetricPlugin.WINDOWS_FILE) ? "File" : "Directory";

        final var objects = new JsonArray();

        for (var index = 0; index < items.size(); index++) {

            final var type1 = items.getJsonObject(index).getString("system.file.type");

            if (type1.equalsIgnoreCase(type)) {

                objects.add(items.getJsonObject(index).getString("system.file"));
            }
        }

        if (!objects.isEmpty()) {

            send(objects, request);
        }
    }

    /**
     * Provisions from one request and returns a future that the EventEngine turns into a status. A
     * request with objects and rediscover.job adds rediscovered instances or application metrics
     * to an existing object. One with rediscover.job but no objects provisions a child object
     * under the parent id. Anything else provisions a new object. Several branches complete the
     * promise before their database work finishes, so success there means the request was
     * accepted. Cloud accounts and HCI parents are provisioned by recursing into this method.
     */
    private Future<Void> provisionObject(final JsonObject request) {

        final var promise = Promise.<Void>promise();

        try {

            if (CommonUtil.debugEnabled()) {

                LOGGER.debug(String.format("object provision request received: %s", CommonUtil.removeSensitiveFields(request, true).encodePrettily()));
            }

            // Captured first because session-id is stripped from the saved object later, and it is
            // put back only when provisionObject recurses for a parent object.
            final var sessionId = request.containsKey("session-id") ? request.getString("session-id") : null;

            // Rediscover results carry both objects and rediscover.job. A child-object request has
            // rediscover.job without objects, and it falls through to the object provisioning
            // branch at the end.
            if (request.containsKey("objects") && request.containsKey("rediscover.job")) {

                final var rediscoverJob = NMSConstants.RediscoverJob.valueOfName(request.getString("rediscover.job"));

                // Application discovery turns one discovered application into metrics on the
                // existing object named by metric.object.
                if (rediscoverJob == NMSConstants.RediscoverJob.APP) {

                    // licensedObjectConsumed gates the whole branch. When it returns false, the
                    // promise still succeeds, and the refusal reaches only user.notification and
                    // the session's discovery progress topic.
                    if (LicenseUtil.licensedObjectConsumed()) {

                        EventBusConstants.publish("ui.notification.app.discovery.progress", request);

                        final var metrics = new ArrayList<JsonObject>();

                        vertx.eventBus().send("user.notification", request.put("message", String.format("Application Discovery for %s successfully completed on %s", request.getString("metric.type"), request.getString("object.target"))));

                        // The discovered process or service is taken out of discovery.context, so
                        // the context shared by most templates below does not carry it. Only
                        // application plugins get a merged copy with it put back.
                        final var discoveryContext = request.getJsonObject("discovery.context");

                        final var discoveredObject = discoveryContext.getJsonObject("object");

                        discoveryContext.remove("object");

                        // ADD_APPLICATION goes through send, so one local consumer gets it, with
                        // the application's object type passed as metric.type.
                        vertx.eventBus().send("change.local.notification", new JsonObject()
                                .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_APPLICATION.name())
                                .put("id", request.getLong("metric.object"))
                                .put("metric.type", request.getString("object.type")));

                        // Mailbox-role discovery also provisions every template of the mailbox
                        // type. These copies are marked ENABLE, which the per-type templates built
                        // below are not.
                        if (request.getString("object.type").equalsIgnoreCase(NMSConstants.Type.EXCHANGE_MAILBOX_ROLE.getName())) {

                            ObjectManagerCacheStore.getStore().getItemsByObjectType(NMSConstants.Type.EXCHANGE_MAILBOX).forEach(item -> {

                                // All copies share the same discoveryContext instance. A missing
                                // credential profile becomes -1, which provisionMetric treats as
                                // no profile when it looks up the protocol.
                                final var metric = new JsonObject().put("rediscover.job", NMSConstants.RediscoverJob.APP.getName()).put("metric.category", NMSConstants.getCategory(NMSConstants.Type.valueOfName(request.getString("metric.type"))).getName()).put("metric.discovery.method", request.getString("object.discovery.method")).put("metric.context", discoveryContext).put("metric.object", request.getLong("metric.object")).put("metric.plugin", item.getString("metric.plugin")).put("metric.credential.profile", request.containsKey("object.credential.profile") ? request.getLong("object.credential.profile") : -1).put("metric.state", NMSConstants.State.ENABLE);

                                if (request.getString("dependency.dependent.field") != null) {

                                    metric.put("dependency.dependent.field", request.getString("dependency.dependent.field"));
                                }

                                metrics.add(metric);
                            });
                        }

                        // One metric per template that ObjectManagerCacheStore holds for the
                        // discovered object.type, all pointing at the same parent object.
                        ObjectManagerCacheStore.getStore().getItemsByObjectType(NMSConstants.Type.valueOfName(request.getString("object.type"))).forEach(item -> {

                            final var metric = new JsonObject().put("rediscover.job", NMSConstants.RediscoverJob.APP.getName()).put("metric.category", NMSConstants.getCategory(NMSConstants.Type.valueOfName(request.getString("metric.type"))).getName()).put("metric.discovery.method", request.getString("object.discovery.method")).put("metric.context", discoveryContext).put("metric.object", request.getLong("metric.object")).put("metric.plugin", item.getString("metric.plugin")).put("metric.credential.profile", request.containsKey("object.credential.profile") ? request.getLong("object.credential.profile") : -1);

                            if (request.getString("dependency.dependent.field") != null) {

                                metric.put("dependency.dependent.field", request.getString("dependency.dependent.field"));
                            }

                            // Application plugins receive their own context copy with the
                            // discovered object restored. provisionMetric reads it there to add
                            // the instance to the matching process or service metric.
                            if (NMSConstants.APPLICATION_PLUGINS.contains(item.getString("metric.plugin"))) {

                                metric.put("metric.context", new JsonObject().mergeIn(discoveryContext).put("object", discoveredObject));
                            }

                            metrics.add(metric);

                            // Agent-managed objects also need the discovered process or service in
                            // the agent's configuration, pushed to the agent through the router. A
                            // failure here is logged and does not stop the other templates.
                            try {

                                final var object = ObjectConfigStore.getStore().getItem(request.getLong("metric.object"));

                                if (object != null) {

                                    if (object.containsKey("object.agent")) {

                                        if (AgentConfigStore.getStore().existItem(object.getLong("object.agent"))) {

                                            final var agent = AgentConfigStore.getStore().getItem(object.getLong("object.agent"));

                                            // agent.configs is stored as an encoded JSON string,
                                            // so it is parsed, edited and re-encoded before it is
                                            // sent.
                                            final var configs = new JsonObject(agent.getString("agent.configs"));

                                            // The agent record is merged into the object so the
                                            // router event carries both the object's and the
                                            // agent's fields.
                                            object.mergeIn(agent);

                                            boolean found = false;

                                            // A discovered object of type system.service goes into
                                            // the services list; any other type goes into
                                            // processes.
                                            final var objects = configs.getJsonObject("metric.agent").getJsonArray(discoveredObject.getString("object.type").equalsIgnoreCase("system.service") ? "services" : "processes");

                                            // Names are compared without case, with a missing name
                                            // treated as empty. The first match ends the scan.
                                            for (var index = 0; index < objects.size(); index++) {

                                                if (objects.getJsonObject(index).getString("object.name", "").equalsIgnoreCase(discoveredObject.getString("object.name", ""))) {

                                                    found = true;

                                                    break;
                                                }
                                            }

                                            if (!found) {

                                                objects.add(discoveredObject);

                                            } else {

                                                if (CommonUtil.traceEnabled()) {

                                                    LOGGER.trace("no new objects found!");
                                                }

                                                // return leaves only this forEach callback. The
                                                // metric already added for this template is still
                                                // provisioned; only the agent push is skipped.
                                                return;
                                            }

                                            object.put("agent.configs", configs.encodePrettily()).put(".reply", "yes");

                                            // A new event id is registered through event.add as
                                            // queued before the router sees the event, so the
                                            // change is tracked from its start.
                                            final var eventId = CommonUtil.newEventId();

                                            object.put("event.type", "agent.config.change").put("event.id", eventId);

                                            vertx.eventBus().send("event.add", new JsonObject()
                                                    .put("event.id", eventId)
                                                    .put("event.type", "agent.config.change")
                                                    .put("event.state", "queued")
                                                    .put("user.name", request.containsKey("user.name") ? request.getString("user.name") : "admin")
                                                    .put("event.context", object));

                                            vertx.eventBus().send("router", object);

                                            // In dev mode the same event is also published on
                                            // event.agent.test.
                                            if (MotadataConfigUtil.devMode()) {

                                                vertx.eventBus().publish("event.agent.test", object);
                                            }

                                        } else {

                                            // An object whose agent is gone from AgentConfigStore
                                            // gets only a warning; its metrics are still
                                            // provisioned.
                                            LOGGER.warn(String.format("either metric %s deleted or object %s disabled", request.getString("metric.name"), request.getString("object.name")));
                                        }
                                    }
                                }

                            } catch (Exception exception) {

                                LOGGER.warn("failed to upgrade agent configuration!");

                                LOGGER.error(exception);
                            }
                        });

                        // updateMetrics runs once every template has been collected. Its outcome
                        // is not checked: one app license unit is taken and the promise completes
                        // in any case.
                        NMSConstants.updateMetrics(metrics, "metric.provision")
                                .onComplete(result -> {

                                    LicenseCacheStore.getStore().update("apps", true);

                                    // The promise completes before the application mapper work
                                    // below, so mapper failures never reach the EventEngine.
                                    promise.complete();

                                    // When the discovery used a port, the application mapper is
                                    // brought in line. A port with no entry, or whose entry is not
                                    // TCP, gets a new TCP entry named after metric.type. The
                                    // mapper store is refreshed only when the database write
                                    // succeeds.
                                    if (discoveryContext.containsKey("port")) {

                                        final var mapper = ApplicationMapperConfigStore.getStore().getItem(ApplicationMapperConfigStore.getStore().getItemByPort(discoveryContext.getInteger("port")));

                                        if (mapper != null && mapper.getString("application.mapper.protocol").equalsIgnoreCase("TCP")) {

                                            if (mapper.getString("application.mapper.name").equalsIgnoreCase(request.getString("metric.type"))) {

                                                Bootstrap.configDBService().update("application.mapper", new JsonObject()
                                                        .put("field", "id")
                                                        .put("value", mapper.getLong("id")), new JsonObject()
                                                        .put("application.mapper.name", request.getString("metric.type")), "admin", "127.0.0.1", insert -> {

                                                    if (insert.succeeded()) {

                                                        ApplicationMapperConfigStore.getStore().updateItem(mapper.getLong("id"));
                                                    }
                                                });

                                            }

                                        } else {

                                            Bootstrap.configDBService().save("application.mapper", new JsonObject().put("application.mapper.protocol", "TCP").put("application.mapper.name", request.getString("metric.type")).put("application.mapper.port", discoveryContext.getInteger("port")).put("_type", "0"), "admin", "127.0.0.1", insert -> {

                                                if (insert.succeeded()) {

                                                    ApplicationMapperConfigStore.getStore().addItem(insert.result());
                                                }
                                            });
                                        }
                                    }

                                });

                    } else {

                        // Over the license limit the promise still succeeds. request is marked
                        // fail with MD122 and the license message, then it goes to
                        // user.notification and to the session's discovery progress topic.
                        promise.complete();

                        request.put("status", "fail").put("error.code", "MD122").put("message", String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", request.getString("object.type"), request.getString("object.name"), "License limit exceeded"));

                        vertx.eventBus().send("user.notification", request);

                        EventBusConstants.publish(request.getString("session-id"), "ui.notification.app.discovery.progress", request);
                    }

                } else if (rediscoverJob == NMSConstants.RediscoverJob.WAN_LINK) {

                    // WAN link rediscovery adds discovered links to this object's metric for the
                    // plugin, up to the number of units still left in the license.
                    final var objects = request.getJsonArray("objects");

                    if (objects != null) {

                        // Links beyond the remaining count are removed and reported one by one.
                        // With 2 units left and 5 links, the first two are kept and tagged, and
                        // the last three each get a user notification, a session publish and a
                        // warning.
                        final var remainingObject = LicenseUtil.getRemainingObjects(rediscoverJob.getName());

                        final var iterator = objects.iterator();

                        var discoveredObjects = 0;


                        while (iterator.hasNext()) {

                            final var object = (JsonObject) iterator.next();

                            if (discoveredObjects >= remainingObject) {

                                iterator.remove();

                                vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "rediscover").put("error.code", "MD122").put("message", String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", object.getString("object.name"), request.getString("object.name"), "License limit exceeded")).put("status", "fail"));

                                publish(new JsonObject().put("event.type", "rediscover").put("error.code", "MD122").put("message", String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", object.getString("object.name"), request.getString("object.name"), "License limit exceeded")).put("status", "fail"), sessionId);

                                LOGGER.warn(String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", object.getString("object.name"), request.getString("object.name"), "License limit exceeded"));

                                continue;
                            }

                            discoveredObjects++;

                            // Each kept link is tagged with its source and destination addresses
                            // and provider, as key:value strings. Interface name and router
                            // locations are added only when non-empty. object.type is then dropped
                            // from the link.
                            final var tags = JsonArray.of("source.ip.address:" + object.getString("source.ip.address"), "destination.ip.address:" + object.getString("destination.ip.address"), "internet.service.provider:" + object.getString("internet.service.provider"));

                            if (object.containsKey("source.interface.name") && CommonUtil.isNotNullOrEmpty(object.getString("source.interface.name"))) {

                                tags.add("source.interface.name:" + object.getString("source.interface.name"));
                            }

                            if (object.containsKey("source.router.location") && CommonUtil.isNotNullOrEmpty(object.getString("source.router.location"))) {

                                tags.add("source.router.location:" + object.getString("source.router.location"));
                            }

                            if (object.containsKey("destination.router.location") && CommonUtil.isNotNullOrEmpty(object.getString("destination.router.location"))) {

                                tags.add("destination.router.location:" + object.getString("destination.router.location"));
                            }

                            object.put("instance.tags", tags);

                            object.remove("object.type");
                        }

                        // If the object already has a metric for this plugin, the links are
                        // appended to it. Otherwise a new metric is created, together with an
                        // IPSLA metric when the object has none. A lookup result of -1 means no
                        // such metric.
                        if (MetricConfigStore.getStore().getItemByMetricPlugin(request.getLong("id"), request.getString("metric.plugin")) != -1) {

                            // Completes before the database update, so an update failure reaches
                            // only the session as a progress message with MD085.
                            promise.complete();

                            final var existingMetric = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(request.getLong("id"), request.getString("metric.plugin")));

                            // addAll appends the kept links to the existing metric's objects. That
                            // array is then put back into its context for the update.
                            final var availableObjects = existingMetric.getJsonObject("metric.context").getJsonArray("objects").addAll(objects);

                            Bootstrap.configDBService().update("metric", new JsonObject()
                                    .put("field", "id")
                                    .put("value", existingMetric.getLong("id")), existingMetric.put("metric.context", existingMetric.getJsonObject("metric.context", new JsonObject()).put("objects", availableObjects)), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", asyncResult -> {

                                        if (asyncResult.succeeded()) {

                                            // On success, IPSLA metrics are updated and tags are
                                            // rebuilt over the full list, with ipsla as the
                                            // fallback instance type. wan.links is charged only
                                            // for the newly added links.
                                            NMSConstants.updateIPSLAMetrics(existingMetric.getString("metric.plugin"), existingMetric.getLong("metric.object"), availableObjects);

                                            TagCacheStore.getStore().updateInstanceTags(existingMetric.getLong("id"), availableObjects, NMSConstants.INSTANCE_TYPES.getOrDefault(existingMetric.getString("metric.plugin"), "ipsla"));

                                            LicenseCacheStore.getStore().update("wan.links", objects.size(), true);

                                            MetricConfigStore.getStore().updateItem(existingMetric.getLong("id"));

                                            EventBusConstants.publish(sessionId, "ui.notification.rediscover.provision.progress", request.put("status", "succeed"));

                                        } else {

                                            LOGGER.warn(String.format("Failed to update metric %s of monitor %s", request.getString("metric.name"), request.getString("object.name")));

                                            request.put("status", "fail").put("error.code", "MD085").put("message", String.format("Failed to update metric %s of monitor %s", request.getString("metric.name"), request.getString("object.name")));

                                            EventBusConstants.publish(sessionId, "ui.notification.rediscover.provision.progress", request);
                                        }

                                    }
                            );

                        } else {

                            // The metric list for updateMetrics: IPSLA first when the object lacks
                            // it, then the WAN link plugin carrying the kept links in objects.
                            final var metrics = new ArrayList<JsonObject>();

                            if (MetricConfigStore.getStore().getItemByMetricPlugin(request.getLong("id"), NMSConstants.MetricPlugin.IPSLA.getName()) == -1) {

                                metrics.add(new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.IPSLA.getName()).put("metric.object", request.getLong("id")).put("metric.discovery.method", NMSConstants.DiscoveryMethod.REMOTE.name()).put("metric.credential.profile", -1));
                            }

                            metrics.add(new JsonObject().put("metric.plugin", request.getString("metric.plugin")).put("rediscover.job", request.getString("rediscover.job")).put("metric.category", NMSConstants.getCategory(NMSConstants.Type.valueOfName(request.getString("metric.type"))).getName()).put("metric.object", request.getLong("id")).put("objects", objects).put("metric.credential.profile", request.containsKey("object.credential.profile") ? request.getLong("object.credential.profile") : -1));

                            NMSConstants.updateMetrics(metrics, "metric.provision")
                                    .onComplete(result -> {

                                        // The license charge, the success publish and the promise
                                        // all follow updateMetrics whatever its outcome.
                                        LicenseCacheStore.getStore().update("wan.links", objects.size(), true);

                                        EventBusConstants.publish(sessionId, "ui.notification.rediscover.provision.progress", request.put("status", "succeed"));

                                        promise.complete();
                                    });
                        }

                    } else {

                        // A WAN link request without objects only completes the promise.
                        promise.complete();
                    }

                } else {

                    // All other rediscover jobs complete at once. Their results reach the caller
                    // only through the session progress topic and, on success,
                    // rediscover.scheduler.update.
                    promise.complete();

                    // Here id is the metric's id; the object is reached through the metric's
                    // metric.object.
                    final var id = request.getLong("id");

                    final var objects = request.getJsonArray("objects");

                    // VM, access point, cloud and HCI VM jobs are trimmed to the remaining license
                    // count. Only the VM jobs and access point jobs charge a pool afterwards.
                    if (rediscoverJob == NMSConstants.RediscoverJob.VIRTUAL_MACHINE || rediscoverJob == NMSConstants.RediscoverJob.ACCESS_POINT || rediscoverJob == NMSConstants.RediscoverJob.CLOUD || rediscoverJob == NMSConstants.RediscoverJob.VIRTUAL_MACHINE_HCI) {

                        final var remainingObject = LicenseUtil.getRemainingObjects(rediscoverJob.getName());

                        // Trimming runs only when there are more objects than units left. With 3
                        // units and 4 objects, the fourth is dropped and reported; with 3 objects,
                        // all are kept.
                        if (objects != null && remainingObject < objects.size()) {

                            final var iterator = objects.iterator();

                            var discoveredObjects = 0;

                            while (iterator.hasNext()) {

                                final var object = (JsonObject) iterator.next();

                                if (discoveredObjects >= remainingObject) {

                                    iterator.remove();

                                    vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "rediscover").put("error.code", "MD122").put("message", String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", object.getString("object.name"), request.getString("object.name"), "License limit exceeded")).put("status", "fail"));

                                    publish(new JsonObject().put("event.type", "rediscover").put("error.code", "MD122").put("message", String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", object.getString("object.name"), request.getString("object.name"), "License limit exceeded")).put("status", "fail"), sessionId);

                                    LOGGER.warn(String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", object.getString("object.name"), request.getString("object.name"), "License limit exceeded"));

                                    continue;
                                }

                                discoveredObjects++;
                            }
                        }

                        // The charge uses the size after trimming. VM and HCI VM share the vms
                        // pool; cloud charges nothing here.
                        if (rediscoverJob == NMSConstants.RediscoverJob.VIRTUAL_MACHINE || rediscoverJob == NMSConstants.RediscoverJob.VIRTUAL_MACHINE_HCI) {

                            if (objects != null) {

                                LicenseCacheStore.getStore().update("vms", objects.size(), true);
                            }

                        } else if (rediscoverJob == NMSConstants.RediscoverJob.ACCESS_POINT) {

                            if (objects != null) {

                                LicenseCacheStore.getStore().update("access.points", objects.size(), true);
                            }
                        }
                    }

                    // The metric may have been deleted since the run was queued. In that case the
                    // session gets MD084 and nothing is written.
                    if (MetricConfigStore.getStore().existItem(id)) {

                        final var metric = MetricConfigStore.getStore().getItem(id);

                        // Merges fresh results with the stored instances; see
                        // removeDuplicateObjects. Known names get their stored instance.tags back,
                        // names no longer found are appended, and any new name sets
                        // discovered.objects on request.
                        removeDuplicateObjects(request, objects, MetricConfigStore.getStore().getObjects(id.longValue()));

                        // The merged list replaces the metric's metric.context objects in the
                        // database.
                        Bootstrap.configDBService().update("metric", new JsonObject()
                                .put("field", "id")
                                .put("value", id), metric.put("metric.context", metric.getJsonObject("metric.context", new JsonObject()).put("objects", objects)), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", asyncResult -> {

                                    if (asyncResult.succeeded()) {

                                        MetricConfigStore.getStore().updateItem(id);

                                        final var object = ObjectConfigStore.getStore().getItem(metric.getLong("metric.object"));

                                        // For agent-managed objects, process and service jobs also
                                        // rewrite the agent's processes or services list with the
                                        // merged objects and push it. Success is reported only
                                        // after the router replies.
                                        if (object != null && object.containsKey("object.agent") && (rediscoverJob == NMSConstants.RediscoverJob.PROCESS || rediscoverJob == NMSConstants.RediscoverJob.WINDOWS_SERVICE)) {

                                            if (AgentConfigStore.getStore().existItem(object.getLong("object.agent"))) {

                                                final var agent = AgentConfigStore.getStore().getItem(object.getLong("object.agent"));

                                                final var configs = new JsonObject(agent.getString("agent.configs"));

                                                object.mergeIn(agent);

                                                configs.getJsonObject("metric.agent").put(rediscoverJob == NMSConstants.RediscoverJob.PROCESS ? "processes" : "services", objects);

                                                object.put("agent.configs", configs.encodePrettily()).put(".reply", "yes");

                                                final var eventId = CommonUtil.newEventId();

                                                object.put("event.type", "agent.config.change").put("event.id", eventId);

                                                vertx.eventBus().send("event.add", new JsonObject().put("event.id", eventId).put("event.type", "agent.config.change").put("event.state", "queued").put("user.name", request.containsKey("user.name") ? request.getString("user.name") : "admin").put("event.context", object));

                                                // request rather than send, so the session hears
                                                // success or failure from the router's reply.
                                                vertx.eventBus().request("router", object, result -> {

                                                    if (result.succeeded()) {

                                                        EventBusConstants.publish(sessionId, "ui.notification.rediscover.provision.progress", request.put("status", "succeed"));

                                                        vertx.eventBus().send("rediscover.scheduler.update", request.put("status", "succeed"));

                                                        // Process results also go to the dependency manager,
                                                        // as several additions at level FOUR from the
                                                        // object's IP.
                                                        if (rediscoverJob == NMSConstants.RediscoverJob.PROCESS) {

                                                            vertx.eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), object.put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("dependency.source", object.getString("object.ip")).put("dependency.level", AIOpsConstants.DependencyLevel.FOUR.getName()).put("objects", objects).put("dependency.operation", AIOpsConstants.DependencyOperation.ADD_MULTIPLES.getName()));
                                                        }

                                                    } else {

                                                        EventBusConstants.publish(sessionId, "ui.notification.rediscover.provision.progress", request.put("status", "fail").put("error.code", "MD031").put("errors", new JsonArray(new ArrayList<JsonObject>(1)).add(new JsonObject().put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())).put("message", result.cause().getMessage()))).put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())).put("message", String.format("Failed to update the configuration for agent %s. Possible Reason: %s", request.getString("object.name"), result.cause().getMessage())));
                                                    }

                                                });

                                            } else {

                                                // An agent missing from AgentConfigStore is reported
                                                // with MD084, although the metric update itself has
                                                // already been saved.
                                                request.put("status", "fail").put("error.code", "MD084").put("message", String.format("either metric %s deleted or object %s disabled", request.getString("metric.name"), request.getString("object.name")));

                                                LOGGER.warn(request.getString("message"));

                                                EventBusConstants.publish(sessionId, "ui.notification.rediscover.provision.progress", request);
                                            }

                                        } else {

                                            // Outside the agent path, success is reported right
                                            // after the save. The dependency manager is told when
                                            // the plugin has dependency properties.
                                            EventBusConstants.publish(sessionId, "ui.notification.rediscover.provision.progress", request.put("status", "succeed"));

                                            vertx.eventBus().send("rediscover.scheduler.update", request.put("status", "succeed"));

                                            if (AIOpsConstants.hasDependencyProp(metric.getString("metric.plugin"), true)) {

                                                notifyDependencyManager(metric, objects, request);
                                            }
                                        }

                                        // Interface rediscovery also forwards the merged
                                        // interfaces, attached to the object, to
                                        // mac.scanner.response.
                                        if (metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName()) && object != null) {

                                            vertx.eventBus().send("mac.scanner.response", object.put("result", new JsonObject().put("objects", objects)));
                                        }

                                    } else {

                                        LOGGER.warn(String.format("Failed to update metric %s of monitor %s", request.getString("metric.name"), request.getString("object.name")));

                                        request.put("status", "fail").put("error.code", "MD085").put("message", String.format("Failed to update metric %s of monitor %s", request.getString("metric.name"), request.getString("object.name")));

                                        EventBusConstants.publish(sessionId, "ui.notification.rediscover.provision.progress", request);
                                    }
                                }
                        );
                    } else {

                        request.put("status", "fail").put("error.code", "MD084").put("message", String.format("either metric %s deleted or object %s disabled", request.getString("metric.name"), request.getString("object.name")));

                        LOGGER.warn(request.getString("message"));

                        EventBusConstants.publish(sessionId, "ui.notification.rediscover.provision.progress", request);
                    }
                }

            } else {

                // New or child objects are tracked as an event. It is registered first with the
                // whole request as context, and is later updated and then failed or succeeded at
                // each exit.
                final var eventId = request.getLong("event.id");

                vertx.eventBus().send("event.add", new JsonObject()
                        .put("event.context", request)
                        .put("event.type", "object.provision")
                        .put("user.name", request.containsKey("user.name") ? request.getString("user.name") : "admin")
                        .put("event.id", eventId)
                );

                // One flag threaded through the checks below; each later step runs only while it
                // is still true.
                final var isSuccess = new AtomicBoolean(true);

                // newRequest becomes the saved object. request remains the carrier of status,
                // messages and fields read later, such as discovered.objects and
                // discovery.config.management.status.
                final JsonObject newRequest = new JsonObject();

                // True only for a child request whose parent already has an object.context. It
                // later makes the plugin context block update the parent's existing metrics.
                boolean isRediscover = false;

                // A child request takes its fields from request's object. It inherits the parent's
                // groups and non-empty event processors, and the parent's object.context with the
                // child's context merged over it, so the child's keys win.
                if (request.containsKey("rediscover.job")) {

                    final var id = request.getLong("id");

                    newRequest.mergeIn(request.getJsonObject("object"));

                    if (ObjectConfigStore.getStore().existItem(id)) {

                        final var parentObject = ObjectConfigStore.getStore().getItem(id);

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.debug(String.format("parent object: %s", CommonUtil.removeSensitiveFields(parentObject, true).encodePrettily()));
                        }

                        newRequest.put("object.groups", parentObject.getJsonArray("object.groups"));

                        if (parentObject.getJsonArray("object.event.processors") != null && !parentObject.getJsonArray("object.event.processors").isEmpty()) {

                            newRequest.put("object.event.processors", parentObject.getJsonArray("object.event.processors"));
                        }

                        if (parentObject.getJsonObject("object.context") != null) {

                            isRediscover = true;

                            parentObject.getJsonObject("object.context").mergeIn(newRequest.getJsonObject("object.context"));

                            newRequest.put("object.context", parentObject.getJsonObject("object.context"));
                        }

                    } else {

                        LOGGER.warn(String.format("parent object %s not found in the store...", id));

                        // A missing parent fails the promise, the event with MD040 and the session
                        // progress, and stops every later step.
                        promise.fail(String.format("parent object %s not found in the store...", id));

                        vertx.eventBus().send("event.fail", new JsonObject().put("event.id", eventId).put("error.code", "MD040").put("message", String.format("Failed to provision %s, reason: Parent monitor not found", newRequest.getString("object.name"))));

                        publish(request.put("status", "fail").put("error.code", "MD040").put("message", String.format("Failed to provision %s, reason: Parent monitor not found", newRequest.getString("object.name"))), sessionId);

                        isSuccess.set(false);
                    }

                } else {

                    newRequest.mergeIn(request);
                }

                if (isSuccess.get()) {

                    // The credential profile id is removed from the saved object and kept for the
                    // metrics. It is -1 when absent; an id with no stored profile stops
                    // provisioning with MD041.
                    final var credentialProfileId = newRequest.containsKey("object.credential.profile") ? CommonUtil.getLong(newRequest.remove("object.credential.profile")) : -1L;

                    if (credentialProfileId != -1) {

                        if (!CredentialProfileConfigStore.getStore().existItem(credentialProfileId)) {

                            isSuccess.set(false);
                        }
                    }

                    if (isSuccess.get()) {

                        // An explicit object.category wins. Otherwise the category is derived from
                        // the type.
                        final var type = NMSConstants.Type.valueOfName(newRequest.getString("object.type"));

                        final var category = CommonUtil.isNotNullOrEmpty(newRequest.getString("object.category")) ? NMSConstants.Category.valueOfName(newRequest.getString("object.category")) : NMSConstants.getCategory(type);

                        // Server objects with an agent skip the license check; everything else
                        // needs licensedObjectConsumed to return true. Java precedence reads this
                        // as (SERVER and agent) or licensed.
                        final var isSuccess1 = category == NMSConstants.Category.SERVER && newRequest.containsKey("object.agent") || LicenseUtil.licensedObjectConsumed();

                        if (isSuccess1) {

                            var id = 0;

                            // Pingable categories may also collide with an existing PING monitor
                            // of category OTHER on the same IP, checked below.
                            final var isPingable = category == NMSConstants.Category.NETWORK || category == NMSConstants.Category.SERVER || category == NMSConstants.Category.VIRTUALIZATION || category == NMSConstants.Category.HCI || category == NMSConstants.Category.SDN || category == NMSConstants.Category.STORAGE || category == NMSConstants.Category.OTHER;

                            // Looks for an existing object with the same identity. A result of -1
                            // means none was found.
                            if (category == NMSConstants.Category.SERVICE_CHECK) {

                                // Service checks match by name first, then through getObjectId's
                                // filters on agent, category, target or IP, and port.
                                id = getObjectId(ObjectConfigStore.getStore().getItemsByType(type, newRequest.getString("object.discovery.method")), newRequest, type, false);

                            } else if (type == NMSConstants.Type.PING) {

                                // PING monitors match by target, then IP, then name. The store id
                                // found is turned into that object's object.id, or -1.
                                var objectId = ObjectConfigStore.getStore().getItemByTarget(newRequest.getString("object.target"));

                                if (objectId == null) {

                                    objectId = ObjectConfigStore.getStore().getItemByIP(newRequest.getString("object.ip"));

                                    if (objectId == null) {

                                        objectId = ObjectConfigStore.getStore().getIdByObjectName(newRequest.getString("object.name"));
                                    }
                                }

                                id = objectId != null ? ObjectConfigStore.getStore().getItem(objectId).getInteger("object.id") : -1;

                            } else {

                                // Other types match by target and type, then by IP and type, then
                                // by name. Cloud objects skip the IP and name steps.
                                id = ObjectConfigStore.getStore().getObjectIdByTarget(newRequest.getString("object.target"), type);

                                if (id == -1) {

                                    id = category != NMSConstants.Category.CLOUD ? ObjectConfigStore.getStore().getObjectIdByIP(newRequest.getString("object.ip"), type) : -1;

                                    if (id == -1) {

                                        id = category != NMSConstants.Category.CLOUD ? ObjectConfigStore.getStore().getObjectIdByObjectName(newRequest.getString("object.name")) : -1;
                                    }
                                }

                                // A pingable object with no other match still counts as existing
                                // when a PING monitor of category OTHER holds the same IP.
                                if (id == -1 && isPingable) {

                                    final var ping = ObjectConfigStore.getStore().flatItemByMultipleValues("object.ip", newRequest.getString("object.ip"), "object.category", NMSConstants.Category.OTHER.getName(), "object.type", NMSConstants.Type.PING.getName());

                                    if (ping != null) {

                                        id = ping.getInteger("object.id");
                                    }
                                }
                            }

                            if (CommonUtil.debugEnabled()) {

                                LOGGER.debug(String.format("object id: %s", id));
                            }

                            // A match fails only the categories listed. An object of any other
                            // category goes on with the id that was found.
                            if (id != -1) {

                                if (category == NMSConstants.Category.SERVER || category == NMSConstants.Category.VIRTUALIZATION || category == NMSConstants.Category.NETWORK || category == NMSConstants.Category.OTHER || category == NMSConstants.Category.SERVICE_CHECK || category == NMSConstants.Category.HCI || category == NMSConstants.Category.SDN || category == NMSConstants.Category.STORAGE || category == NMSConstants.Category.CLOUD) {

                                    isSuccess.set(false);
                                }

                            } else {

                                // reuse the object id of a matching archived object, if any
                                if (category == NMSConstants.Category.SERVICE_CHECK) {

                                    // Archived service checks go through getObjectId without its
                                    // name lookup, which that method skips for archived lists.
                                    id = getObjectId(ArchivedObjectConfigStore.getStore().getItemsByType(type, newRequest.getString("object.discovery.method")), newRequest, type, true);

                                } else if (type == NMSConstants.Type.PING) {

                                    // Archived PING monitors match by target, then IP, within the
                                    // request's object.category.
                                    JsonObject object = ArchivedObjectConfigStore.getStore().getItemByTarget(newRequest.getString("object.target"), newRequest.getString("object.category"));

                                    if (object == null) {

                                        object = ArchivedObjectConfigStore.getStore().getItemByIP(newRequest.getString("object.ip"), newRequest.getString("object.category"));
                                    }

                                    id = object != null ? object.getInteger("object.id") : -1;

                                } else if ((ARCHIVED_ENABLED && category == NMSConstants.Category.NETWORK)) {

                                    // With ARCHIVED_ENABLED, a network device reuses an archived
                                    // id only when both sides carry object.system.oid and they
                                    // match without case. A device without an OID falls through to
                                    // a fresh id.
                                    JsonObject object = ArchivedObjectConfigStore.getStore().getItemByTarget(newRequest.getString("object.target"), type);

                                    if (object == null) {

                                        object = ArchivedObjectConfigStore.getStore().getItemByIP(newRequest.getString("object.ip"), type);
                                    }

                                    if (object != null) {

                                        if (newRequest.containsKey("object.system.oid") && object.containsKey("object.system.oid")) {

                                            id = newRequest.getString("object.system.oid").equalsIgnoreCase(object.getString("object.system.oid")) ? object.getInteger("object.id") : -1;
                                        }
                                    }

                                } else {

                                    // Other objects reuse an archived id by target and type, then
                                    // by IP and type outside cloud. Pingable categories may also
                                    // reuse the id of an archived PING monitor on the same IP.
                                    id = ArchivedObjectConfigStore.getStore().getObjectIdByTarget(newRequest.getString("object.target"), type);

                                    if (id == -1) {

                                        id = category != NMSConstants.Category.CLOUD ? ArchivedObjectConfigStore.getStore().getObjectIdByIP(newRequest.getString("object.ip"), type) : -1;
                                    }

                                    if (id == -1 && isPingable) {

                                        var object = ArchivedObjectConfigStore.getStore().flatItemByMultipleValues("object.ip", newRequest.getString("object.ip"), "object.category", NMSConstants.Category.OTHER.getName(), "object.type", NMSConstants.Type.PING.getName());

                                        if (object != null) {

                                            id = object.getInteger("object.id");
                                        }
                                    }
                                }

                                // A fresh id is the larger of both stores' next ids when the
                                // archive holds anything. With an archive next id of 120 and a
                                // live next id of 97, the new object gets 120, so it does not fall
                                // below ids the archive hands out.
                                if (id == -1) {

                                    if (!ArchivedObjectConfigStore.getStore().getItems().isEmpty()) {

                                        id = Math.max(ArchivedObjectConfigStore.getStore().getNextObjectId(), ObjectConfigStore.getStore().getNextObjectId());

                                    } else {

                                        id = ObjectConfigStore.getStore().getNextObjectId();
                                    }

                                    if (CommonUtil.debugEnabled()) {

                                        LOGGER.debug(String.format("new generated object id: %s", id));
                                    }
                                }
                            }

                            if (isSuccess.get()) {


                                // Stamps the creation time in both stored forms, the default
                                // business hour profile, the resolved category name, the ENABLE
                                // state and the chosen object.id.
                                newRequest.put("object.creation.time", DateTimeUtil.timestamp()).put("object.creation.time.seconds", DateTimeUtil.currentSeconds()).put("object.business.hour.profile", GlobalConstants.DEFAULT_ID).put("object.category", category.getName()).put("object.state", NMSConstants.State.ENABLE.name()).put("object.id", id);

                                // Non-wireless network devices with a system OID must match an
                                // SNMP device catalog entry, which supplies the catalog id, model
                                // and vendor. With no entry, provisioning stops with MD042.
                                if (category == NMSConstants.Category.NETWORK && newRequest.containsKey("object.system.oid") && !NMSConstants.isWireless(type)) {

                                    final var snmpDeviceCatalog = SNMPDeviceCatalogConfigStore.getStore().getItemByValue("snmp.device.catalog.oid", newRequest.getString("object.system.oid"));

                                    if (snmpDeviceCatalog != null && !snmpDeviceCatalog.isEmpty()) {

                                        if (CommonUtil.debugEnabled()) {

                                            LOGGER.debug(String.format("snmp device catalog: %s", snmpDeviceCatalog.encodePrettily()));
                                        }

                                        newRequest.put("object.snmp.device.catalog", snmpDeviceCatalog.getLong("id")).put("object.make.model", snmpDeviceCatalog.getString("snmp.device.catalog.model")).put("object.vendor", snmpDeviceCatalog.getString("snmp.device.catalog.vendor"));

                                    } else {

                                        isSuccess.set(false);

                                        LOGGER.warn(String.format(ErrorMessageConstants.PROVISION_OBJECT_FAILED_NO_SNMP_DEVICE_CATALOG_FOUND, newRequest.getString("object.name"), newRequest.getString("object.system.oid")));

                                        promise.fail(String.format(ErrorMessageConstants.PROVISION_OBJECT_FAILED_NO_SNMP_DEVICE_CATALOG_FOUND, newRequest.getString("object.name"), newRequest.getString("object.system.oid")));

                                        vertx.eventBus().send("event.fail", new JsonObject().put("event.id", eventId).put("error.code", "MD042").put("message", String.format(ErrorMessageConstants.PROVISION_OBJECT_FAILED_NO_SNMP_DEVICE_CATALOG_FOUND, newRequest.getString("object.name"), newRequest.getString("object.system.oid"))));

                                        publish(request.put("status", "fail").put("error.code", "MD042").put("message", String.format(ErrorMessageConstants.PROVISION_OBJECT_FAILED_NO_SNMP_DEVICE_CATALOG_FOUND, newRequest.getString("object.name"), newRequest.getString("object.system.oid"))), sessionId);
                                    }
                                }

                                if (isSuccess.get()) {

                                    // Discovered instances travel apart from the object. objects
                                    // is taken out for the metrics, and session-id and event.id
                                    // are removed so they are not saved.
                                    final var objects = newRequest.containsKey("objects") ? newRequest.getJsonArray("objects") : null;

                                    newRequest.remove("objects");

                                    newRequest.remove("session-id");

                                    newRequest.remove("event.id");

                                    // Cloud objects take their vendor from the name of their cloud
                                    // type.
                                    if (category == NMSConstants.Category.CLOUD) {

                                        newRequest.put("object.vendor", NMSConstants.getCloudType(type).getName());
                                    }

                                    final var objectContext = newRequest.getJsonObject("object.context");

                                    // discovered.objects moves from the object's context onto
                                    // request. The SNMP interface metric reads it from there
                                    // later.
                                    if (objectContext != null && objectContext.containsKey("discovered.objects")) {

                                        request.put("discovered.objects", objectContext.remove("discovered.objects"));
                                    }

                                    // This key is removed from the saved context. It is restored
                                    // below only for the two cloud types checked there.
                                    final var cloudServiceDown = objectContext != null && objectContext.containsKey("cloud.service.down.instance.discovery") ? CommonUtil.getString(objectContext.remove("cloud.service.down.instance.discovery")) : null;

                                    // Finds the plugin id of the type's main metric plugin,
                                    // resolving cloud and SDN types to their family type first. A
                                    // context block stored under that id is removed from the saved
                                    // object and handed to metrics instead.
                                    final var pluginId = CommonUtil.getString(ObjectManagerCacheStore.getStore().getPluginIdByMetricPlugin(NMSConstants.getMetricPlugin(category == NMSConstants.Category.CLOUD ? NMSConstants.getCloudType(type) : category == NMSConstants.Category.SDN ? NMSConstants.getSDNType(type) : type)));

                                    final var context = objectContext != null && pluginId != null && objectContext.containsKey(pluginId) ? objectContext.getJsonObject(pluginId) : null;

                                    if (context != null) {

                                        objectContext.remove(pluginId);

                                        // For a child rediscover under a parent with context, the
                                        // block is also written into the parent's existing metrics
                                        // of that main plugin, each in its own update.
                                        if (isRediscover) {

                                            final var items = MetricConfigStore.getStore().getItemsByObject(request.getLong("id"));

                                            for (var metric : items) {

                                                if (NMSConstants.getMetricPlugin(category == NMSConstants.Category.CLOUD ? NMSConstants.getCloudType(type) : type).equalsIgnoreCase(metric.getString("metric.plugin"))) {

                                                    metric.getJsonObject("metric.context").put(pluginId, context);

                                                    Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", metric.getLong("id")), metric, "admin", "127.0.0.1", result -> {

                                                        if (result.succeeded()) {

                                                            MetricConfigStore.getStore().updateItem(metric.getLong("id"));

                                                        } else {

                                                            LOGGER.error(result.cause());
                                                        }

                                                    });
                                                }
                                            }
                                        }
                                    }

                                    if (CommonUtil.isNotNullOrEmpty(cloudServiceDown) && (type == NMSConstants.Type.AWS_CLOUD || type == NMSConstants.Type.AZURE_CLOUD)) {

                                        objectContext.put("cloud.service.down.instance.discovery", cloudServiceDown);
                                    }

                                    // .reply and the discovery-only fields removed by removeFields
                                    // are dropped so they are not saved with the object.
                                    newRequest.remove(".reply");

                                    removeFields(newRequest);

                                    // The tracked event is updated with the object as it is about
                                    // to be saved.
                                    vertx.eventBus().send("event.progress.update", new JsonObject().put("event.id", eventId).put("event.context", newRequest));

                                    // Saves the object, then adds it to ObjectConfigStore.
                                    // Notifications, license charges and metrics follow only when
                                    // both succeed; if the store add fails, the saved row is
                                    // deleted again.
                                    Bootstrap.configDBService().save("object", newRequest, request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1",
                                            res -> {

                                                if (res.succeeded()) {

                                                    ObjectConfigStore.getStore().addItem(res.result()).onComplete(asyncResponse -> {

                                                        if (asyncResponse.succeeded()) {

                                                            vertx.eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_OBJECT.name()).put("event.topic", "remote.event.processor ").put("id", res.result()));

                                                            vertx.eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_OBJECT.name()).put("id", res.result()));

                                                            vertx.eventBus().send("event.succeed", new JsonObject().put("event.id", eventId));

                                                            LOGGER.info(String.format("object %s provisioned successfully...: %s", newRequest.getString("object.name"), res.result()));

                                                            // Uses request because removeFields took
                                                            // discovery.config.management.status out of
                                                            // newRequest. The new object.id is added before
                                                            // config.create is sent.
                                                            if (request.containsKey("discovery.config.management.status")) {

                                                                Bootstrap.vertx().eventBus().send("config.create", request.put("object.id", newRequest.getInteger("object.id")));
                                                            }

                                                            // Agent-discovered objects charge an agent unit only
                                                            // when the agent's metric agent status is yes and
                                                            // the agent is not registered as a remote event
                                                            // processor. Everything else charges one object
                                                            // unit.
                                                            if (NMSConstants.DiscoveryMethod.AGENT.name().equalsIgnoreCase(request.getString("object.discovery.method"))) {

                                                                final var config = new JsonObject(AgentConfigStore.getStore().getItem(request.getLong("object.agent")).getString("agent.configs"));

                                                                if ("yes".equalsIgnoreCase(config.getJsonObject("agent").getString("metric.agent.status")) && RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", config.getJsonObject("agent").getString("agent.id")) == null) {

                                                                    LicenseCacheStore.getStore().update("agents", true);
                                                                }

                                                            } else {

                                                                LicenseCacheStore.getStore().update("objects", true);
                                                            }

                                                            final var metrics = new ArrayList<JsonObject>();

                                                            publish(request.put("status", "succeed").put("message", String.format("Monitor %s provisioned successfully...", newRequest.getString("object.name"))), sessionId);

                                                            // Server objects with an agent get agent-based
                                                            // metrics. Availability is enabled only for the ping
                                                            // status type; network service and the file and
                                                            // directory plugins are added; every other template
                                                            // of the type is added as INLINE.
                                                            if (newRequest.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVER.getName()) && newRequest.containsKey("object.agent")) {

                                                                final var agent = AgentConfigStore.getStore().getItem(newRequest.getLong("object.agent"));

                                                                metrics.add(new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.AVAILABILITY.getName()).put("metric.state", agent.getString("agent.status.type").equalsIgnoreCase(AgentConstants.AgentStatusType.PING.getName()) ? NMSConstants.State.ENABLE.name() : NMSConstants.State.DISABLE.name()).put("metric.object", res.result()).put("metric.polling.time", AgentConfigUtil.getAgentPingTimerSeconds()).put("metric.discovery.method", NMSConstants.DiscoveryMethod.AGENT.name()).put("metric.context", new JsonObject().put("object.agent", newRequest.getLong("object.agent")).put("object.discovery.method", NMSConstants.DiscoveryMethod.REMOTE.name())).put("metric.credential.profile", -1));

                                                                metrics.add(new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.NETWORK_SERVICE.getName()).put("metric.object", res.result()).put("metric.discovery.method", NMSConstants.DiscoveryMethod.AGENT.name()).put("metric.context", new JsonObject().put("object.agent", newRequest.getLong("object.agent")).put("object.discovery.method", NMSConstants.DiscoveryMethod.AGENT.name())).put("metric.credential.profile", -1));

                                                                // The OS picks the file and directory pair. The
                                                                // first type tested gets its own pair, any type
                                                                // other than the excluded one gets the other pair,
                                                                // and the excluded type gets none.
                                                                final var plugins = new ArrayList<String>(2);

                                                                if (type == NMSConstants.Type.WINDOWS) {

                                                                    plugins.add(NMSConstants.MetricPlugin.WINDOWS_FILE.getName());

                                                                    plugins.add(NMSConstants.MetricPlugin.WINDOWS_DIR.getName());

                                                                } else if (type != NMSConstants.Type.IBM_AIX) {

                                                                    plugins.add(NMSConstants.MetricPlugin.LINUX_FILE.getName());

                                                                    plugins.add(NMSConstants.MetricPlugin.LINUX_DIR.getName());
                                                                }

                                                                for (var plugin : plugins) {

                                                                    metrics.add(new JsonObject().put("metric.plugin", plugin).put("metric.object", res.result()).put("metric.discovery.method", NMSConstants.DiscoveryMethod.AGENT.name()).put("metric.context", new JsonObject().put("object.agent", newRequest.getLong("object.agent")).put("object.discovery.method", NMSConstants.DiscoveryMethod.AGENT.name())).put("metric.credential.profile", -1));
                                                                }

                                                                final var items = ObjectManagerCacheStore.getStore().getItemsByObjectType(type);

                                                                for (var item : items) {

                                                                    // Templates already added as file or directory
                                                                    // plugins are skipped, so those are not provisioned
                                                                    // twice.
                                                                    if (!plugins.contains(item.getString("metric.plugin"))) {

                                                                        metrics.add(new JsonObject().put("metric.plugin", item.getString("metric.plugin")).put("session-id", sessionId).put("metric.object", res.result()).put("metric.discovery.method", NMSConstants.DiscoveryMethod.INLINE.name()).put("metric.context", new JsonObject().put("object.agent", newRequest.getLong("object.agent")).put("object.discovery.method", NMSConstants.DiscoveryMethod.AGENT.name())).put("metric.credential.profile", -1));
                                                                    }
                                                                }

                                                                // A present duration is converted through
                                                                // convertTime before the agent cache is copied into
                                                                // the UI and user notifications.
                                                                final var agentCache = AgentCacheStore.getStore().getItem(newRequest.getLong("object.agent"));

                                                                if (agentCache.getValue("duration") != null) {

                                                                    agentCache.put("duration", DateTimeUtil.convertTime(agentCache.getLong("duration")));
                                                                }

                                                                EventBusConstants.publish("ui.notification.agent", new JsonObject().mergeIn(agentCache).put("event.type", "agent.registration").put("status", "Up").put("agent.id", agent.getString("agent.id")).put("id", agent.getLong("id")));

                                                                vertx.eventBus().send("user.notification", new JsonObject().mergeIn(agentCache).put("event.type", "agent.registration").put("status", "succeed").put("message", String.format("Agent %s registered successfully", newRequest.getString("object.name"))));

                                                                // An agent-registered object starts with status Up
                                                                // and gets a MAC scanner run; then the promise
                                                                // completes.
                                                                ObjectStatusCacheStore.getStore().updateItem(res.result(), "Up", DateTimeUtil.currentSeconds());

                                                                queueMACScannerEvent(newRequest, request);

                                                                promise.complete();

                                                            } else {

                                                                // PING monitors of category OTHER get no templates
                                                                // of their type.
                                                                final var pingMonitor = type == NMSConstants.Type.PING && category == NMSConstants.Category.OTHER;

                                                                if (!pingMonitor) {

                                                                    final var items = ObjectManagerCacheStore.getStore().getItemsByObjectType(type);

                                                                    for (var item : items) {

                                                                        final var itemContext = item.getJsonObject("metric.context");

                                                                        // VM and access point templates take the discovered
                                                                        // instances, trimmed to the remaining license count
                                                                        // and charged by what is left.
                                                                        if (objects != null && (NMSConstants.isVirtualMachineMetric(item.getString("metric.plugin")) || NMSConstants.isAccessPointMetric(item.getString("metric.plugin")))) {

                                                                            final var errorMessage = NMSConstants.isVirtualMachineMetric(item.getString("metric.plugin")) ? "Failed to provision vm %s of monitor %s, Possible reason: %s" : "Failed to provision access point %s of controller %s, Possible reason: %s";

                                                                            final var message = NMSConstants.isVirtualMachineMetric(item.getString("metric.plugin")) ? "VM %s provisioned successfully..." : "Access Point %s provisioned successfully...";

                                                                            final var remainingObject = LicenseUtil.getRemainingObjects(item.getString("metric.plugin"));

                                                                            if (remainingObject < objects.size()) {

                                                                                final var iterator = objects.iterator();

                                                                                var discoveredObjects = 0;

                                                                                while (iterator.hasNext()) {

                                                                                    final var object = (JsonObject) iterator.next();

                                                                                    if (discoveredObjects >= remainingObject) {

                                                                                        iterator.remove();

                                                                                        vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "object.provision").put("error.code", "MD122").put("message", String.format(errorMessage, object.getString("object.name"), request.getString("object.name"), "License limit exceeded")).put("status", "fail"));

                                                                                        publish(new JsonObject().put("event.type", "object.provision").put("error.code", "MD122").put("message", String.format(errorMessage, object.getString("object.name"), request.getString("object.name"), "License limit exceeded")).put("status", "fail"), sessionId);

                                                                                        LOGGER.warn(String.format(errorMessage, object.getString("object.name"), request.getString("object.name"), "License limit exceeded"));

                                                                                        continue;
                                                                                    }

                                                                                    discoveredObjects++;
                                                                                }
                                                                            }

                                                                            if (NMSConstants.isVirtualMachineMetric(item.getString("metric.plugin"))) {

                                                                                LicenseCacheStore.getStore().update("vms", objects.size(), true);

                                                                            } else if (NMSConstants.isAccessPointMetric(item.getString("metric.plugin"))) {

                                                                                LicenseCacheStore.getStore().update("access.points", objects.size(), true);
                                                                            }

                                                                            // One progress message per kept instance, each
                                                                            // reusing request with that instance's name.
                                                                            for (var index = 0; index < objects.size(); index++) {

                                                                                EventBusConstants.publish(sessionId, "ui.notification.object.provision.progress", request.put("status", "succeed").put("message", String.format(message, objects.getJsonObject(index).getString("object.name"))));
                                                                            }

                                                                        }

                                                                        // Each template gets the saved object's id, the
                                                                        // profile id and its own template context. Only VM
                                                                        // and access point plugins also carry the instances.
                                                                        final var metric = new JsonObject().put("metric.plugin", item.getString("metric.plugin")).put("session-id", sessionId).put("metric.context", itemContext).put("metric.object", res.result()).put("metric.credential.profile", credentialProfileId).put("objects", ((NMSConstants.isVirtualMachineMetric(item.getString("metric.plugin")) || NMSConstants.isAccessPointMetric(item.getString("metric.plugin"))) ? objects : null));

                                                                        // The plugin context block goes into the metric's
                                                                        // context under the template's plugin.id, or the
                                                                        // main plugin id. Cloud objects get it only for the
                                                                        // main plugin of the two cloud types named here.
                                                                        if (context != null && (category != NMSConstants.Category.CLOUD || ((type == NMSConstants.Type.AWS_CLOUD || type == NMSConstants.Type.AZURE_CLOUD) && NMSConstants.getMetricPlugin(type).equalsIgnoreCase(item.getString("metric.plugin"))))) {

                                                                            metric.getJsonObject("metric.context").put(itemContext.containsKey("plugin.id") ? CommonUtil.getString(itemContext.getInteger("plugin.id")) : pluginId, context);
                                                                        }

                                                                        metrics.add(metric);
                                                                    }
                                                                }

                                                                // All network types but one get an SNMP interface
                                                                // metric. Wireless types start it with an empty
                                                                // list; others take the discovered interfaces, which
                                                                // also go to the MAC scanner when there are any.
                                                                if (category == NMSConstants.Category.NETWORK && type != NMSConstants.Type.RUCKUS_WIRELESS) {

                                                                    final var snmpMetric = new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.SNMP_INTERFACE.getName()).put("metric.object", res.result()).put("metric.credential.profile", credentialProfileId).put("objects", !NMSConstants.isWireless(type) ? objects : new JsonArray());

                                                                    if (request.getJsonArray("discovered.objects") != null) {

                                                                        snmpMetric.put("discovered.objects", request.getJsonArray("discovered.objects"));
                                                                    }

                                                                    if (context != null) {

                                                                        snmpMetric.put("metric.context", new JsonObject().put(pluginId, context));
                                                                    }

                                                                    metrics.add(snmpMetric);

                                                                    if (objects != null && !objects.isEmpty()) {

                                                                        vertx.eventBus().send("mac.scanner.response", new JsonObject().mergeIn(newRequest).put("result", new JsonObject().put("objects", objects)));
                                                                    }
                                                                }

                                                                // Categories outside the pingable set: service
                                                                // checks complete at once, and cloud objects make
                                                                // sure their account object exists.
                                                                if (category != NMSConstants.Category.SERVER && category != NMSConstants.Category.VIRTUALIZATION && category != NMSConstants.Category.NETWORK && category != NMSConstants.Category.HCI && category != NMSConstants.Category.SDN && category != NMSConstants.Category.STORAGE && category != NMSConstants.Category.OTHER) {

                                                                    if (category == NMSConstants.Category.SERVICE_CHECK) {

                                                                        promise.complete();

                                                                    } else if (category == NMSConstants.Category.CLOUD) {

                                                                        // The account object is looked up by account id and
                                                                        // cloud type; -1 means it does not exist yet.
                                                                        final var accountId = ObjectConfigStore.getStore().getObjectIdByAccountId(newRequest.getString("object.account.id"), NMSConstants.getCloudType(type));

                                                                        // provision the parent cloud account object when it doesn't exist yet
                                                                        if (accountId == -1) {

                                                                            // newRequest is reshaped into the account object.
                                                                            // Target and name become the cloud type name with
                                                                            // the account id in parentheses, so type T and
                                                                            // account 42 give T (42). Region, resource group and
                                                                            // model are removed, the profile and session return,
                                                                            // and a new id is set.
                                                                            final var cloudType = NMSConstants.getCloudType(type);

                                                                            newRequest.put("object.target", cloudType.getName() + " (" + newRequest.getString("object.account.id") + ")");

                                                                            newRequest.put("object.type", cloudType.getName());

                                                                            newRequest.put("object.name", newRequest.getString("object.target"));

                                                                            newRequest.put("object.credential.profile", credentialProfileId);

                                                                            newRequest.remove("object.region");

                                                                            newRequest.remove("object.resource.group");

                                                                            newRequest.remove("object.make.model");

                                                                            if (sessionId != null) {

                                                                                newRequest.put("session-id", sessionId);
                                                                            }

                                                                            newRequest.put("id", CommonUtil.newId());

                                                                            if (cloudType == NMSConstants.Type.AWS_CLOUD || cloudType == NMSConstants.Type.AZURE_CLOUD) {

                                                                                if (CommonUtil.isNotNullOrEmpty(cloudServiceDown)) {

                                                                                    objectContext.put("cloud.service.down.instance.discovery", cloudServiceDown);
                                                                                }

                                                                                if (context != null) {

                                                                                    objectContext.put(pluginId, context);
                                                                                }
                                                                            }

                                                                            // The recursive call's outcome is ignored; this
                                                                            // promise completes either way.
                                                                            provisionObject(newRequest)
                                                                                    .onComplete(response -> promise.complete());

                                                                        } else {

                                                                            promise.complete();
                                                                        }
                                                                    }


                                                                } else {

                                                                    // ping.check.status no swaps the enabled pair:
                                                                    // object status on, availability off. Otherwise
                                                                    // availability is on and object status is off.
                                                                    if (objectContext.containsKey("ping.check.status") && objectContext.getString("ping.check.status").equalsIgnoreCase("no")) {

                                                                        metrics.add(new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.OBJECT_STATUS.getName()).put("metric.state", NMSConstants.State.ENABLE.name()).put("metric.object", res.result()).put("metric.credential.profile", credentialProfileId));

                                                                        metrics.add(new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.AVAILABILITY.getName()).put("metric.state", NMSConstants.State.DISABLE.name()).put("metric.object", res.result()).put("metric.credential.profile", credentialProfileId));

                                                                    } else {

                                                                        metrics.add(new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.AVAILABILITY.getName()).put("metric.state", NMSConstants.State.ENABLE.name()).put("metric.object", res.result()).put("metric.credential.profile", credentialProfileId));

                                                                        metrics.add(new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.OBJECT_STATUS.getName()).put("metric.state", NMSConstants.State.DISABLE.name()).put("metric.object", res.result()).put("metric.credential.profile", credentialProfileId));
                                                                    }

                                                                    // Server objects also get a network service metric,
                                                                    // without a credential profile.
                                                                    if (category == NMSConstants.Category.SERVER) {

                                                                        metrics.add(new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.NETWORK_SERVICE.getName()).put("metric.object", res.result()).put("metric.credential.profile", -1));
                                                                    }

                                                                    // Email gateways whose vendor is the single vendor
                                                                    // string compared here get an extra messaging
                                                                    // gateway metric.
                                                                    if (type == NMSConstants.Type.EMAIL_GATEWAY && newRequest.getString("object.vendor").equals("Symantec Corporation")) {

                                                                        metrics.add(new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.SYMANTEC_MESSAGING_GATEWAY.getName()).put("metric.object", res.result()).put("metric.credential.profile", credentialProfileId));
                                                                    }

                                                                    // Non-wireless network devices get SNMP device and
                                                                    // network connection metrics. An immediate SNMP
                                                                    // device poll is also forked through the plugin
                                                                    // engine as child events.
                                                                    if (category == NMSConstants.Category.NETWORK && !NMSConstants.isWireless(type)) {

                                                                        metrics.add(new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.SNMP_DEVICE.getName()).put("metric.object", res.result()).put("metric.credential.profile", credentialProfileId));

                                                                        metrics.add(new JsonObject().put("metric.plugin", NMSConstants.MetricPlugin.SNMP_NETWORK_CONNECTION.getName()).put("metric.object", res.result()).put("metric.credential.profile", credentialProfileId));

                                                                        var childEventId = CommonUtil.newEventId();

                                                                        EventBusConstants.updateEvent(childEventId, String.format("Child event %s forked at %s", childEventId, DateTimeUtil.timestamp()));

                                                                        // newRequest is cleared and rebuilt as the plugin
                                                                        // engine request: the profile with its context
                                                                        // flattened, then the stored object with its context
                                                                        // flattened. The saved row is unaffected because it
                                                                        // was written before this.
                                                                        newRequest.clear();

                                                                        newRequest.mergeIn(CredentialProfileConfigStore.getStore().getItem(credentialProfileId));

                                                                        newRequest.mergeIn(newRequest.getJsonObject("credential.profile.context"));

                                                                        newRequest.remove("credential.profile.context");

                                                                        newRequest.mergeIn(ObjectConfigStore.getStore().getItem(res.result())).put("plugin.engine.request", PluginEngineConstants.PluginEngineRequest.NETWORK_METRIC.getName()).put("event.type", "plugin.engine").put("session-id", sessionId).put("object.credential.profile", credentialProfileId).put("metric.plugin", NMSConstants.MetricPlugin.SNMP_DEVICE.getName()).put("timeout", ObjectManagerCacheStore.getStore().getTimeoutByMetricPlugin(NMSConstants.MetricPlugin.SNMP_DEVICE.getName()));

                                                                        if (newRequest.containsKey("object.context")) {

                                                                            newRequest.mergeIn(objectContext);

                                                                            newRequest.remove("object.context");
                                                                        }

                                                                        final var eventObject = new JsonObject().put("event.id", childEventId).put("event.type", "plugin.engine").put("user.name", (request.containsKey("user.name") ? request.getString("user.name") : "admin")).put("event.state", "queued").put("event.context", newRequest);

                                                                        vertx.eventBus().send("event.add", eventObject);

                                                                        vertx.eventBus().send("router", newRequest.put("event.id", childEventId));

                                                                        // One more child event per SNMP template OID group
                                                                        // for the vendor and type. Each reuses newRequest
                                                                        // and eventObject with a fresh event id and the
                                                                        // group set under oid.group.
                                                                        if (newRequest.getString("object.vendor") != null) {

                                                                            final var items = SNMPTemplateOIDGroupCacheStore.getStore().getItemsByType(newRequest.getString("object.vendor"), type);

                                                                            if (items != null) {

                                                                                for (var index = 0; index < items.size(); index++) {

                                                                                    childEventId = CommonUtil.newEventId();

                                                                                    EventBusConstants.updateEvent(childEventId, String.format("Child event %s forked at %s", childEventId, DateTimeUtil.timestamp()));

                                                                                    vertx.eventBus().send("event.add", eventObject.put("event.id", childEventId).put("event.context", newRequest.put("oid.group", items.getJsonObject(index))));

                                                                                    vertx.eventBus().send("router", newRequest.put("event.id", childEventId));
                                                                                }
                                                                            }
                                                                        }

                                                                        // eventObject is then reused as the SNMP metric
                                                                        // provision event: catalog id, profile, _type 1 and
                                                                        // the new object id. One send goes out per OID group
                                                                        // of the device's catalog.
                                                                        eventObject.clear();

                                                                        eventObject.put("snmp.device.catalog.id", newRequest.getLong("object.snmp.device.catalog")).put("metric.credential.profile", credentialProfileId).put("_type", "1").put("objects", new JsonArray(new ArrayList<>(1)).add(res.result()));

                                                                        final var items = SNMPOIDGroupConfigStore.getStore().getItemsByValue("snmp.device.catalog.id", newRequest.getLong("object.snmp.device.catalog"));

                                                                        for (var index = 0; index < items.size(); index++) {

                                                                            NMSConstants.sendSNMPMetricProvisionEvent(eventObject.put("oid.group", items.getJsonObject(index)));
                                                                        }

                                                                    }

                                                                    // HCI objects make sure their parent object exists,
                                                                    // found by parent IP and type. If it is missing,
                                                                    // newRequest is reshaped into that parent, keyed by
                                                                    // the parent IP, and provisioned recursively.
                                                                    if (category == NMSConstants.Category.HCI) {

                                                                        final var prismObjectId = ObjectConfigStore.getStore().getObjectIdByIP(newRequest.getString("object.parent.ip"), NMSConstants.Type.PRISM);

                                                                        // provision the parent prism object when it doesn't exist yet
                                                                        if (prismObjectId == -1) {

                                                                            newRequest.put("object.ip", newRequest.getString("object.parent.ip"));

                                                                            newRequest.put("object.target", newRequest.getString("object.parent.ip"));

                                                                            newRequest.put("object.type", NMSConstants.Type.PRISM.getName());

                                                                            newRequest.put("object.name", newRequest.getString("object.target"));

                                                                            newRequest.put("object.host", newRequest.getString("object.target"));

                                                                            newRequest.put("object.credential.profile", credentialProfileId);

                                                                            newRequest.remove("prism.cluster");

                                                                            newRequest.remove("object.host.uuid");

                                                                            if (sessionId != null) {

                                                                                newRequest.put("session-id", sessionId);
                                                                            }

                                                                            newRequest.put("id", CommonUtil.newId());

                                                                            provisionObject(newRequest)
                                                                                    .onComplete(result -> promise.complete());

                                                                        } else {

                                                                            promise.complete();
                                                                        }
                                                                    } else {

                                                                        promise.complete();
                                                                    }
                                                                }
                                                            }

                                                            // All collected metrics go out in one updateMetrics
                                                            // call without waiting, after any early completion
                                                            // above. ADD_OBJECT then reaches local listeners.
                                                            NMSConstants.updateMetrics(metrics, "metric.provision");

                                                            vertx.eventBus().publish("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_OBJECT.name()).put("id", res.result()));

                                                        } else {

                                                            // The store add failed after a successful save. The
                                                            // event, session and promise report MD031, and the
                                                            // saved row is deleted so the two do not disagree.
                                                            vertx.eventBus().send("event.fail", new JsonObject()
                                                                    .put("event.id", eventId)
                                                                    .put("error.code", "MD031")
                                                                    .put("message", String.format("Failed to provision %s. Possible Reason: %s", newRequest.getString("object.name"), asyncResponse.cause().getMessage()))
                                                                    .put("error", CommonUtil.formatStackTrace(asyncResponse.cause().getStackTrace())));

                                                            publish(request.put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to provision %s. Possible Reason: %s", newRequest.getString("object.name"), asyncResponse.cause().getMessage())).put("error", CommonUtil.formatStackTrace(asyncResponse.cause().getStackTrace())), sessionId);

                                                            LOGGER.warn(String.format("Failed to provision monitor %s, Possible reason: %s", newRequest.getString("object.name"), asyncResponse.cause().getMessage()));

                                                            promise.fail(String.format("Failed to provision monitor %s, Possible reason: %s", newRequest.getString("object.name"), asyncResponse.cause().getMessage()));

                                                            Bootstrap.configDBService().delete("object", new JsonObject().put("field", "id").put("value", res.result()), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", result -> {
                                                            });

                                                        }
                                                    });

                                                } else {

                                                    // The save itself failed, so nothing needs undoing;
                                                    // the event, session and promise report MD031 with
                                                    // the cause.
                                                    vertx.eventBus().send("event.fail", new JsonObject()
                                                            .put("event.id", eventId)
                                                            .put("error.code", "MD031")
                                                            .put("message", String.format("Failed to provision %s. Possible Reason: %s", newRequest.getString("object.name"), res.cause().getMessage()))
                                                            .put("error", CommonUtil.formatStackTrace(res.cause().getStackTrace())));

                                                    publish(request.put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to provision %s. Possible Reason: %s", newRequest.getString("object.name"), res.cause().getMessage())).put("error", CommonUtil.formatStackTrace(res.cause().getStackTrace())), sessionId);

                                                    LOGGER.warn(String.format("Failed to provision monitor %s, Possible reason: %s", newRequest.getString("object.name"), res.cause().getMessage()));

                                                    promise.fail(String.format("Failed to provision monitor %s, Possible reason: %s", newRequest.getString("object.name"), res.cause().getMessage()));
                                                }
                                            });
                                }
                            } else {

                                // The object already exists, so the event and session report MD039
                                // and the promise fails.
                                LOGGER.warn(String.format("object %s already provisioned...", newRequest.getString("object.target")));

                                vertx.eventBus().send("event.progress.update", new JsonObject().put("event.id", eventId).put("event.context", newRequest));

                                vertx.eventBus().send("event.fail", new JsonObject().put("event.id", eventId).put("error.code", "MD039").put("message", String.format("Provision Failure: %s is already provisioned", newRequest.getString("object.name"))));

                                publish(request.put("status", "fail").put("error.code", "MD039").put("message", String.format("Provision Failure: %s is already provisioned", newRequest.getString("object.name"))), sessionId);

                                promise.fail(String.format("object %s already provisioned...", newRequest.getString("object.target")));
                            }

                        } else {

                            // The license check refused. The failure goes to the promise, the
                            // event and the session with MD122, and request also goes to
                            // user.notification.
                            LOGGER.warn("License limit exceeded");

                            promise.fail("License limit exceeded");

                            vertx.eventBus().send("event.progress.update", new JsonObject().put("event.id", eventId).put("event.context", newRequest));

                            vertx.eventBus().send("event.fail", new JsonObject().put("event.id", eventId).put("error.code", "MD122").put("message", String.format("Failed to provision %s. Possible Reason: %s", newRequest.getString("object.name"), "License limit exceeded")));

                            publish(request.put("status", "fail").put("error.code", "MD122").put("message", String.format("Failed to provision %s. Possible Reason: %s", newRequest.getString("object.name"), "License limit exceeded")), sessionId);

                            vertx.eventBus().send("user.notification", request);
                        }

                    } else {

                        // The credential profile id was given but no profile exists; MD041 is
                        // reported.
                        LOGGER.warn(String.format("credential profile %s not found...", credentialProfileId));

                        promise.fail(String.format("credential profile %s not found...", credentialProfileId));

                        vertx.eventBus().send("event.progress.update", new JsonObject().put("event.id", eventId).put("event.context", newRequest));

                        vertx.eventBus().send("event.fail", new JsonObject().put("event.id", eventId).put("error.code", "MD041").put("message", String.format("Failed to provision %s: Credential profile not found", newRequest.getString("object.name"))));

                        publish(request.put("status", "fail").put("error.code", "MD041").put("message", String.format("Failed to provision %s: Credential profile not found", newRequest.getString("object.name"))), sessionId);
                    }
                }

            }

        } catch (Exception exception) {

            LOGGER.error(exception);

            // An exception may come after a branch already completed the promise, and failing a
            // completed promise would throw again, hence the check.
            if (!promise.future().isComplete()) {

                promise.fail(exception);
            }
        }

        return promise.future();
    }

    /**
     * Merges fresh rediscovery results with a metric's known instances, keyed by object.name.
     * Known names take the stored instance.tags, or an empty array. An unknown name sets
     * discovered.objects to 1 on request. Known names not found again are appended. Stored a and b
     * with found a and c gives a with a's tags, c flagged, then b. Matched entries are removed
     * from the map passed in.
     */
    private void removeDuplicateObjects(JsonObject request, JsonArray objects, Map<String, JsonObject> instanceObjects) {

        if (instanceObjects != null && !instanceObjects.isEmpty()) {

            for (var index = 0; index < objects.size(); index++) {

                final var object = objects.getJsonObject(index);

                if (instanceObjects.containsKey(object.getString("object.name"))) {

                    object.put("instance.tags", instanceObjects.get(object.getString("object.name")).containsKey("instance.tags") ? instanceObjects.get(object.getString("object.name")).getJsonArray("instance.tags") : new JsonArray());

                    instanceObjects.remove(object.getString("object.name"));

                } else {

                    request.put("discovered.objects", 1);
                }

            }

            instanceObjects.values().forEach(objects::add);
        }
    }

    /**
     * Returns the object.id of an existing service check or PING match, or -1. For live lookups a
     * name match wins outright. Otherwise the first item passing every filter is used: same agent
     * when the method is AGENT, same category for PING, same target for URL or target or IP
     * otherwise, and the same port for PORT.
     */
    private int getObjectId(List<JsonObject> items, JsonObject request, NMSConstants.Type type, boolean isArchived) {

        var id = -1;

        if (!isArchived) {

            id = ObjectConfigStore.getStore().getObjectIdByObjectName(request.getString("object.name"));
        }

        return id != -1 ? id : items.stream()
                .filter(object -> !request.getString("object.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.AGENT.name()) || object.getLong("object.agent").equals(request.getLong("object.agent")))
                .filter(object -> type != NMSConstants.Type.PING || object.getString("object.category").equalsIgnoreCase(request.getString("object.category")))
                .filter(object -> type == NMSConstants.Type.URL ? object.getString("object.target").equalsIgnoreCase(request.getString("object.target")) : object.getString("object.target").equalsIgnoreCase(request.getString("object.target")) || object.getString("object.ip").equalsIgnoreCase(request.getString("object.ip")))
                .filter(object -> type != NMSConstants.Type.PORT || object.getJsonObject("object.context").getInteger("port").equals(request.getJsonObject("object.context").getInteger("port")))
                .map(object -> object.getInteger("object.id")).findFirst().orElse(-1);
    }

    /**
     * Builds a metric from the cached template of metric.plugin and overlays the request's fields,
     * falling back to the object's defaults. It then assigns a plugin id, saves, and queues
     * follow-up work. A reply is sent on every path; a failed store add deletes the saved row.
     */
    private void provisionMetric(Message<JsonObject> message) {

        try {

            final var request = message.body();

            if (CommonUtil.debugEnabled()) {

                LOGGER.debug(String.format("metric provision request received: %s", request.encodePrettily()));
            }

            // Starts from the plugin's template. The top-level fields set below land on this new
            // object.
            final var metric = new JsonObject().mergeIn(ObjectManagerCacheStore.getStore().getItemByMetricPlugin(request.getString("metric.plugin")));

            metric.put("metric.object", request.getLong("metric.object"));

            if (request.containsKey("metric.name")) {

                metric.put("metric.name", request.getString("metric.name"));
            }

            if (request.containsKey("metric.polling.time")) {

                metric.put("metric.polling.time", request.getInteger("metric.polling.time"));
            }

            if (request.containsKey("metric.state")) {

                metric.put("metric.state", request.getString("metric.state"));
            }

            // metric.type and metric.category fall back to the owning object's type and category
            // when neither the template nor the request supplies them.
            if (metric.getString("metric.type") == null) {

                metric.put("metric.type", ObjectConfigStore.getStore().getItem(request.getLong("metric.object")).getString("object.type"));
            }

            if (request.containsKey("metric.category")) {

                metric.put("metric.category", request.getString("metric.category"));

            } else {

                metric.put("metric.category", ObjectConfigStore.getStore().getItem(request.getLong("metric.object")).getString("object.category"));
            }

            // App rediscovery also adds the discovered process or service to the object's existing
            // metric for it. That metric's plugin is chosen through PLUGINS_BY_OBJECT_TYPE, by the
            // object's type and then the discovered object's type.
            if (NMSConstants.RediscoverJob.valueOfName(request.getString("rediscover.job")) == NMSConstants.RediscoverJob.APP && request.containsKey("metric.object")) {

                final var objectType = ObjectConfigStore.getStore().getItem(request.getLong("metric.object")).getString("object.type");

                if (NMSConstants.PLUGINS_BY_OBJECT_TYPE.containsKey(objectType) && request.getJsonObject("metric.context").containsKey("object")) {

                    final var object = request.getJsonObject("metric.context").getJsonObject("object");

                    if (object != null) {

                        final var id = MetricConfigStore.getStore().getItemByMetricPlugin(request.getLong("metric.object"), NMSConstants.PLUGINS_BY_OBJECT_TYPE.get(objectType).getString(object.getString("object.type")));

                        if (id != -1) {

                            final var processMetric = MetricConfigStore.getStore().getItem(id);

                            final var context = processMetric.getJsonObject("metric.context");

                            if (!context.containsKey("objects")) {

                                context.put("objects", new JsonArray());
                            }

                            // A name match, compared without case, skips the add. metric.instances
                            // receives the name only when that list already exists.
                            boolean found = false;

                            for (var index = 0; index < context.getJsonArray("objects").size(); index++) {

                                if (context.getJsonArray("objects").getJsonObject(index).getString("object.name").equalsIgnoreCase(object.getString("object.name"))) {

                                    found = true;

                                    break;
                                }
                            }

                            if (!found) {

                                context.getJsonArray("objects").add(object);
                            }

                            if (processMetric.containsKey("metric.instances")) {

                                if (!processMetric.getJsonArray("metric.instances").contains(object.getString("object.name"))) {

                                    processMetric.getJsonArray("metric.instances").add(object.getString("object.name"));
                                }
                            }

                            // The changed metric goes through save, and its result is then added
                            // to MetricConfigStore. Failure is only logged.
                            Bootstrap.configDBService().save("metric", processMetric, "admin", "127.0.0.1", result -> {

                                if (result.succeeded()) {

                                    MetricConfigStore.getStore().addItem(result.result());

                                    LOGGER.info(String.format("instance %s of metric %s of object %s added", object.getString("object.name"), metric.getString("metric.name"), processMetric.getString("metric.name")));

                                } else {

                                    LOGGER.info(String.format("failed to add instance %s of metric %s of object %s", object.getString("object.name"), metric.getString("metric.name"), processMetric.getString("metric.name")));
                                }
                            });
                        }
                    }
                }
            }

            final var objects = request.getJsonArray("objects");

            final var discoveredObjects = request.getJsonArray("discovered.objects");

            // For non-wireless SNMP interface metrics, each interface with an IP is marked WAN or
            // LAN by isWANLink. The one whose IP equals object.ip becomes the management port.
            // Without interfaces, the metric starts DISABLE.
            if (metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName())) {

                final var type = NMSConstants.Type.valueOfName(metric.getString("metric.type"));

                if (!NMSConstants.isWireless(type)) {

                    if (objects != null && !objects.isEmpty()) {


                        for (var index = 0; index < objects.size(); index++) {

                            final var object = objects.getJsonObject(index);

                            if (object.containsKey("interface.ip.address")) {

                                object.put("interface.link.type", CommonUtil.isWANLink(object.getString("interface.ip.address")) ? "WAN" : "LAN");

                                if (request.containsKey("object.ip") && object.getString("interface.ip.address").equalsIgnoreCase(request.getString("object.ip"))) {

                                    object.put("interface.management.port", "yes");
                                }
                            }
                        }
                    } else {

                        metric.put("metric.state", NMSConstants.State.DISABLE.name());
                    }
                }
            }

            // Request context keys override the template's context. objects, and a non-empty
            // discovered.objects, then override those.
            if (request.containsKey("metric.context")) {

                metric.getJsonObject("metric.context").mergeIn(request.getJsonObject("metric.context"));
            }

            if (objects != null) {

                metric.getJsonObject("metric.context").put("objects", objects);
            }

            if (discoveredObjects != null && !discoveredObjects.isEmpty()) {

                metric.getJsonObject("metric.context").put("discovered.objects", discoveredObjects);
            }

            // A real profile adds its protocol to the metric; -1 keeps only the id.
            if (request.containsKey("metric.credential.profile")) {

                metric.put("metric.credential.profile", request.getLong("metric.credential.profile"));

                if (request.getLong("metric.credential.profile") != -1) {

                    metric.put("metric.credential.profile.protocol", CredentialProfileConfigStore.getStore().getItem(metric.getLong("metric.credential.profile")).getString("credential.profile.protocol"));
                }
            }

            // object.discovery.method wins. Otherwise INLINE or AGENT is used when requested, and
            // REMOTE for anything else or when nothing is given.
            if (request.containsKey("object.discovery.method")) {

                metric.put("metric.discovery.method", request.getString("object.discovery.method"));

            } else {

                if (request.containsKey("metric.discovery.method") && request.getString("metric.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.INLINE.name())) {

                    metric.put("metric.discovery.method", NMSConstants.DiscoveryMethod.INLINE.name());

                } else if (request.containsKey("metric.discovery.method") && request.getString("metric.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.AGENT.name())) {

                    metric.put("metric.discovery.method", NMSConstants.DiscoveryMethod.AGENT.name());

                } else {

                    metric.put("metric.discovery.method", NMSConstants.DiscoveryMethod.REMOTE.name());
                }
            }


            // Without a plugin.id, one is reused or created per name and type key. Name CPU with
            // type T gives the key CPU``||``T, which maps to the same id every later time that
            // pair is provisioned.
            if (!metric.getJsonObject("metric.context").containsKey("plugin.id")) {

                final var uniqueMetricKey = metric.getString("metric.name") + "``||``" + metric.getString("metric.type");

                var id = PluginIdCacheStore.getStore().getPluginId(uniqueMetricKey);

                if (id == -1) {

                    id = PluginIdCacheStore.getStore().generateNextPluginId();

                    if (CommonUtil.debugEnabled()) {

                        LOGGER.debug(String.format("generated new plugin id %s for metric key %s ", id, uniqueMetricKey));
                    }

                    PluginIdCacheStore.getStore().addItem(uniqueMetricKey, id, metric.getString("metric.name"));
                }

                metric.getJsonObject("metric.context").put("plugin.id", id);
            }

            if (request.containsKey("dependency.dependent.field")) {

                metric.put("dependency.dependent.field", request.getString("dependency.dependent.field"));
            }

            // plugin.engine and .reply are dropped so they are not stored with the metric.
            metric.getJsonObject("metric.context").remove("plugin.engine");

            metric.remove(".reply");


            Bootstrap.configDBService().save("metric", metric,
                    "admin",
                    "127.0.0.1", result -> {

                        if (result.succeeded()) {

                            MetricConfigStore.getStore().addItem(result.result())
                                    .onComplete(res -> {

                                        if (res.succeeded()) {

                                            try {

                                                // Records the plugin id against the owning object.
                                                ObjectConfigStore.getStore().updateItemPlugin(metric.getJsonObject("metric.context").getInteger("plugin.id"), metric.getLong("metric.object"));

                                                vertx.eventBus().send("publication", new JsonObject()
                                                        .put("event.type", "change.notification")
                                                        .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_METRIC.name())
                                                        .put("event.topic", "remote.event.processor ")
                                                        .put("id", result.result()));

                                                vertx.eventBus().publish("change.notification", new JsonObject()
                                                        .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_METRIC.name())
                                                        .put("id", result.result()));

                                                // Base metrics of objects that are neither service
                                                // checks nor PING also trigger a local ADD_METRIC.
                                                if (NMSConstants.isBaseTypeMetricPlugin(metric.getString("metric.plugin")) && !metric.getString("metric.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName()) && !metric.getString("metric.type").equalsIgnoreCase(NMSConstants.Type.PING.getName())) {

                                                    vertx.eventBus().publish("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_METRIC.name()).put("id", result.result()));
                                                }

                                                // WAN link metrics rebuild instance tags over the
                                                // IPSLA entries plus the metric's own objects, with
                                                // ipsla as the fallback type.
                                                if (NMSConstants.isWANLinkMetric(metric.getString("metric.plugin"))) {

                                                    final var availableObjects = new JsonArray();

                                                    NMSConstants.updateIPSLAMetrics(metric.getString("metric.plugin"), metric.getLong("metric.object"), availableObjects);

                                                    if (metric.getJsonObject("metric.context").getJsonArray("objects") != null && !metric.getJsonObject("metric.context").getJsonArray("objects").isEmpty()) {

                                                        availableObjects.addAll(metric.getJsonObject("metric.context").getJsonArray("objects"));
                                                    }

                                                    TagCacheStore.getStore().updateInstanceTags(result.result(), availableObjects, NMSConstants.INSTANCE_TYPES.getOrDefault(metric.getString("metric.plugin"), "ipsla"));
                                                }

                                                LOGGER.info(String.format("metric %s of object %s provisioned successfully...", metric.getString("metric.name"), ObjectConfigStore.getStore().getObjectName(metric.getLong("metric.object"))));

                                                final var object = ObjectConfigStore.getStore().getItem(metric.getLong("metric.object"));

                                                // Known plugins get follow-up rediscover jobs. Each
                                                // is sent as a metric.rediscover event with
                                                // auto.provision.status yes and the new metric's id.
                                                if (NMSConstants.MetricPlugin.valueOfName(metric.getString("metric.plugin")) != null) {

                                                    final var event = new JsonObject().put("session-id", request.getString("session-id")).put("auto.provision.status", "yes");

                                                    final var jobs = new JsonArray();

                                                    final var metricPlugin = NMSConstants.MetricPlugin.valueOfName(metric.getString("metric.plugin"));

                                                    // rediscover jobs to run right after the metric is provisioned
                                                    switch (metricPlugin) {

                                                        case LINUX_PROCESS:
                                                        case HP_UX_PROCESS:
                                                        case IBM_AIX_PROCESS:
                                                        case SOLARIS_PROCESS:
                                                        case WINDOWS_PROCESS: {

                                                            jobs.add(NMSConstants.RediscoverJob.APP.getName()).add(NMSConstants.RediscoverJob.PROCESS.getName());

                                                            break;
                                                        }
                                                        case LINUX_FILE:
                                                        case WINDOWS_FILE:
                                                        case LINUX_DIR:
                                                        case WINDOWS_DIR: {

                                                            jobs.add(NMSConstants.RediscoverJob.FILE_DIRECTORY.getName());

                                                            break;
                                                        }
                                                        case WINDOWS_SERVICE: {

                                                            jobs.add(NMSConstants.RediscoverJob.APP.getName()).add(NMSConstants.RediscoverJob.WINDOWS_SERVICE.getName());

                                                            break;
                                                        }
                                                        case NETWORK_SERVICE: {

                                                            jobs.add(NMSConstants.RediscoverJob.NETWORK_SERVICE.getName());

                                                            break;
                                                        }
                                                        // Interface rediscovery is queued only for the two
                                                        // wireless types named here.
                                                        case SNMP_INTERFACE: {

                                                            if (NMSConstants.Type.valueOfName(metric.getString("metric.type")) == NMSConstants.Type.CISCO_WIRELESS || NMSConstants.Type.valueOfName(metric.getString("metric.type")) == NMSConstants.Type.ARUBA_WIRELESS) {

                                                                jobs.add(NMSConstants.RediscoverJob.NETWORK_INTERFACE.getName());
                                                            }

                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }

                                                    // Follow-ups need an enabled object whose status is
                                                    // absent or Up.
                                                    if (object != null && object.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && (ObjectStatusCacheStore.getStore().getItem(object.getLong("id")) == null || ObjectStatusCacheStore.getStore().getItem(object.getLong("id")).equalsIgnoreCase("Up"))) {

                                                        event.mergeIn(metric).mergeIn(object);

                                                        for (var index = 0; index < jobs.size(); index++) {

                                                            vertx.eventBus().send("metric.rediscover", new JsonObject().mergeIn(event).put("id", result.result()).put("rediscover.job", jobs.getString(index)));
                                                        }

                                                        // Base metrics of server, virtualization and HCI
                                                        // objects, and of the two device types named here,
                                                        // also start a MAC scanner run with the credential
                                                        // profile flattened in.
                                                        if (metric.getString("metric.category").equalsIgnoreCase(NMSConstants.Category.SERVER.getName()) || metric.getString("metric.category").equalsIgnoreCase(NMSConstants.Category.VIRTUALIZATION.getName()) || metric.getString("metric.category").equalsIgnoreCase(NMSConstants.Category.HCI.getName()) || metric.getString("metric.type").equalsIgnoreCase(NMSConstants.Type.RUCKUS_WIRELESS.getName()) || metric.getString("metric.type").equalsIgnoreCase(NMSConstants.Type.CISCO_UCS.getName())) {

                                                            if (NMSConstants.isBaseTypeMetricPlugin(metric.getString("metric.plugin"))) {

                                                                final var credentialProfile = CredentialProfileConfigStore.getStore().getItem(event.getLong("metric.credential.profile"));

                                                                if (credentialProfile != null) {

                                                                    APIUtil.removeDefaultParameters(credentialProfile);

                                                                    if (credentialProfile.containsKey("credential.profile.context")) {

                                                                        credentialProfile.mergeIn(credentialProfile.getJsonObject("credential.profile.context"));

                                                                        credentialProfile.remove("credential.profile.context");
                                                                    }

                                                                    queueMACScannerEvent(new JsonObject().mergeIn(event).mergeIn(credentialProfile).put("metric.object", result.result()), request);
                                                                }
                                                            }
                                                        }

                                                        // Application metrics from app rediscovery add a
                                                        // local-domain dependency from the object's IP to
                                                        // the application, at the level configured for that
                                                        // application.
                                                        if (NMSConstants.APPLICATION_PLUGINS.contains(metricPlugin.getName()) && request.containsKey("rediscover.job") && request.getString("rediscover.job").equalsIgnoreCase(NMSConstants.RediscoverJob.APP.getName())) {

                                                            final var dependency = new JsonObject().mergeIn(object).put("dependency.source", object.getString("object.ip")).put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("dependency.operation", AIOpsConstants.DependencyOperation.ADD.getName()).put("dependency.destination", metric.getString("metric.type")).put("dependency.level", AIOpsConstants.LEVELS_BY_APPLICATIONS.get(metric.getString("metric.type")));

                                                            if (request.containsKey("dependency.dependent.field")) {

                                                                dependency.put("dependency.dependent.field", request.getString("dependency.dependent.field"));
                                                            }

                                                            vertx.eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), dependency);
                                                        }

                                                        if (AIOpsConstants.hasDependencyProp(metric.getString("metric.plugin"), true)) {

                                                            notifyDependencyManager(metric, objects, request);
                                                        }
                                                    }

                                                }

                                                // Enabled metrics that are not INLINE join
                                                // MetricCacheStore with 10 instead of their polling
                                                // time.
                                                if (metric.getString("metric.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {

                                                    if (!metric.getString("metric.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.INLINE.name())) {

                                                        MetricCacheStore.getStore().addMetric(result.result(), 10);
                                                    }
                                                }

                                                // Application metrics with a port register a TCP
                                                // mapper entry when the port is unmapped. They also
                                                // add the port and metric name, such as 8080 (X),
                                                // with status Up to the object's network service
                                                // metric.
                                                if (NMSConstants.APPLICATION_PLUGINS.contains(metric.getString("metric.plugin"))) {

                                                    metric.mergeIn(metric.getJsonObject("metric.context"));

                                                    if (metric.containsKey("port")) {

                                                        final var mapper = ApplicationMapperConfigStore.getStore().getItemByValue("application.mapper.port", metric.getInteger("port"));

                                                        if (mapper == null) {

                                                            Bootstrap.configDBService().save("application.mapper", new JsonObject().put("application.mapper.name", metric.getString("metric.type")).put("application.mapper.protocol", "TCP").put("_type", "0").put("application.mapper.port", metric.getInteger("port")), "admin", "127.0.0.1", insert -> {

                                                                if (insert.succeeded()) {

                                                                    ApplicationMapperConfigStore.getStore().addItem(insert.result()).onComplete(handler -> {

                                                                        final var networkServiceMetric = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(metric.getLong("metric.object"), NMSConstants.MetricPlugin.NETWORK_SERVICE.getName()));

                                                                        if (networkServiceMetric != null && networkServiceMetric.getJsonObject("metric.context") != null && networkServiceMetric.getJsonObject("metric.context").getJsonArray("objects") != null) {

                                                                            networkServiceMetric.getJsonObject("metric.context").getJsonArray("objects").add(new JsonObject().put("status", "Up").put("object.name", metric.getInteger("port") + " (" + metric.getString("metric.name") + ")"));

                                                                            Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", networkServiceMetric.getLong("id")), networkServiceMetric, "admin", "127.0.0.1", update -> {

                                                                                MetricConfigStore.getStore().updateItem(networkServiceMetric.getLong("id"));
                                                                            });

                                                                        }

                                                                    });

                                                                } else {
                                                                    LOGGER.warn(String.format("failed to create application mapper port %s , reason : %s", metric.getInteger("port"), insert.cause().getMessage()));
                                                                }
                                                            });
                                                        }
                                                    }
                                                }

                                            } catch (Exception exception) {

                                                LOGGER.error(exception);
                                            }

                                            // The reply follows the follow-up work, even when some
                                            // of it threw and was logged.
                                            message.reply(new JsonObject()
                                                    .put("status", "succeed")
                                                    .put("id", result.result())
                                                    .put("message", String.format("metric %s of object %s provisioned successfully...", metric.getString("metric.name"), ObjectConfigStore.getStore().getObjectName(metric.getLong("metric.object")))));

                                        } else {

                                            LOGGER.warn(String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", metric.getString("metric.name"), ObjectConfigStore.getStore().getObjectName(metric.getLong("metric.object")), res.cause().getMessage()));

                                            // The store add failed after a successful save, so the
                                            // row is deleted and MD089 is replied.
                                            Bootstrap.configDBService().delete("metric", new JsonObject().put("field", "id").put("value", result.result()), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", deletion -> {
                                            });

                                            message.reply(new JsonObject()
                                                    .put("status", "fail")
                                                    .put("error.code", "MD089")
                                                    .put("id", result.result())
                                                    .put("message", String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", metric.getString("metric.name"), ObjectConfigStore.getStore().getObjectName(metric.getLong("metric.object")), res.cause().getMessage())));
                                        }
                                    });

                        } else {

                            // The save failed, so MD086 is replied without an id.
                            LOGGER.warn(String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", metric.getString("metric.name"), ObjectConfigStore.getStore().getObjectName(metric.getLong("metric.object")), result.cause().getMessage()));

                            message.reply(new JsonObject()
                                    .put("status", "fail")
                                    .put("error.code", "MD086")
                                    .put("message", String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", metric.getString("metric.name"), ObjectConfigStore.getStore().getObjectName(metric.getLong("metric.object")), result.cause().getMessage())));
                        }
                    });

        } catch (Exception exception) {

            LOGGER.error(exception);

            message.reply(new JsonObject().put("status", "fail").put("error.code", "MD031").put("message", CommonUtil.formatStackTrace(exception.getStackTrace())));
        }
    }

    /**
     * Runs the MAC scanner runbook against an object. The runbook plugin config, with its context
     * flattened and id removed, is merged over the object and the object's own context. It is then
     * queued as a RUNBOOK plugin engine event and routed. Nothing happens if that runbook is not
     * configured, and the passed object is modified.
     */
    private void queueMACScannerEvent(final JsonObject object, final JsonObject request) {

        final var runbook = RunbookPluginConfigStore.getStore().getItem(Runbook.RunbookPluginId.MAC_SCANNER.getName());

        if (runbook != null) {

            if (runbook.containsKey("runbook.plugin.context")) {

                runbook.mergeIn(runbook.getJsonObject("runbook.plugin.context"));

                runbook.remove("runbook.plugin.context");
            }

            // id is removed so the runbook's id does not overwrite the object's.
            runbook.remove("id");

            if (object.containsKey("object.context")) {

                object.mergeIn(object.getJsonObject("object.context"));
            }

            object.mergeIn(runbook);

            final long eventId = CommonUtil.newEventId();

            object.put("event.type", "plugin.engine")
                    .put("plugin.engine.request", PluginEngineConstants.PluginEngineRequest.RUNBOOK.getName())
                    .put("event.id", eventId);

            vertx.eventBus().send("event.add", new JsonObject()
                    .put("event.id", eventId)
                    .put("event.type", "plugin.engine")
                    .put("event.state", "queued")
                    .put("user.name", request.containsKey("user.name") ? request.getString("user.name") : "admin")
                    .put("event.context", object));

            vertx.eventBus().send("router", object);
        }
    }

    /**
     * Adds a metric's instances to the object's local-domain dependencies, at level EIGHT for VM
     * plugins and FOUR otherwise. When request holds a complete dependency.mapper.context, one
     * explicit link is added too. Nothing is sent when the object is gone or objects is empty, and
     * errors are logged.
     */
    private void notifyDependencyManager(final JsonObject metric, JsonArray objects, JsonObject request) {

        try {

            final var object = ObjectConfigStore.getStore().getItem(metric.getLong("metric.object"));

            if (object != null && objects != null && !objects.isEmpty()) {

                // The stored object is merged with the metric and sent with the dependency fields.
                vertx.eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), object
                        .mergeIn(metric)
                        .put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName())
                        .put("dependency.source", object.getString("object.ip"))
                        .put("dependency.level", NMSConstants.isVirtualMachineMetric(metric.getString("metric.plugin")) ? AIOpsConstants.DependencyLevel.EIGHT.getName() : AIOpsConstants.DependencyLevel.FOUR.getName())
                        .put("objects", objects)
                        .put("dependency.operation", AIOpsConstants.DependencyOperation.ADD_MULTIPLES.getName()));

                LOGGER.info(String.format("adding objects to dependency : %s  of object : %s ", objects.encode(), object.getString("object.name")));

                if (request.containsKey("dependency.mapper.context")) {

                    final var dependencyContext = request.getJsonObject("dependency.mapper.context");

                    if (CommonUtil.isNotNullOrEmpty(dependencyContext.getString("dependency.source")) && CommonUtil.isNotNullOrEmpty(dependencyContext.getString("dependency.destination")) && CommonUtil.isNotNullOrEmpty(dependencyContext.getString("dependency.dependent.field")) && dependencyContext.containsKey("dependency.level")) {

                        // dependency.parent is sent only for level SIX; other levels send null.
                        final var dependencyLevel = AIOpsConstants.DependencyLevel.valueOfName(CommonUtil.getByteValue(dependencyContext.getValue("dependency.level")));

                        Bootstrap.vertx().eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), new JsonObject()
                                .put("dependency.source", dependencyContext.getString("dependency.source"))
                                .put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName())
                                .put("dependency.operation", AIOpsConstants.DependencyOperation.ADD.getName())
                                .put("dependency.destination", dependencyContext.getString("dependency.destination"))
                                .put("dependency.dependent.field", dependencyContext.getString("dependency.dependent.field"))
                                .put("dependency.source.port", dependencyContext.getString("dependency.source.port"))
                                .put("dependency.destination.port", dependencyContext.getString("dependency.destination.port"))
                                .put("dependency.parent", dependencyLevel == AIOpsConstants.DependencyLevel.SIX ? dependencyContext.getString("dependency.parent") : null)
                                .put("dependency.level", dependencyLevel.getName()));

                        LOGGER.info(String.format("adding source : %s and destination : %s ", dependencyContext.getString("dependency.source") + "_|@#|_" + dependencyContext.getString("dependency.source.port"), dependencyContext.getString("dependency.destination") + "_|@#|_" + dependencyContext.getString("dependency.destination.port")));
                    }
                }
            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Archives an object. The state ARCHIVE and the plugin list are written, then notifications go
     * out, stores are cleared, metrics are unprovisioned, MAC scanner entries for the IP are
     * removed, maintenance schedulers are deleted and config.delete is sent. The reply precedes
     * the scheduler and config steps.
     */
    private void unprovisionObject(Message<JsonObject> message) {

        try {

            final var request = message.body();

            // The plugin list is read from the store before deleteItem runs below, and it is saved
            // with the archived row.
            Bootstrap.configDBService().update("object", new JsonObject()
                    .put("field", "id")
                    .put("value", request.getLong("id")), new JsonObject()
                    .put("object.state", NMSConstants.State.ARCHIVE.name())
                    .put("plugins", ObjectConfigStore.getStore().getPluginsById(request.getLong("id"))), request.containsKey("user.name") ? request.getString("user.name") : "admin", request.containsKey("remote.address") ? request.getString("remote.address") : "127.0.0.1", result -> {

                        if (result.succeeded() && !result.result().isEmpty()) {

                            vertx.eventBus().send("publication", new JsonObject()
                                    .put("event.type", "change.notification")
                                    .put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_OBJECT.name())
                                    .put("event.topic", "remote.event.processor ")
                                    .put("object.id", request.getLong("object.id"))
                                    .put("object", request)
                                    .put("id", request.getLong("id")));

                            vertx.eventBus().publish("change.notification", new JsonObject()
                                    .put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_OBJECT.name())
                                    .put("object.id", request.getLong("object.id"))
                                    .put("object", request)
                                    .put("id", request.getLong("id")));

                            vertx.eventBus().publish("change.local.notification", new JsonObject()
                                    .put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_OBJECT.name())
                                    .put("object.id", request.getLong("object.id"))
                                    .put("object", request)
                                    .put("id", request.getLong("id")));

                            LOGGER.info(String.format("object %s deleted successfully...", ObjectConfigStore.getStore().getObjectName(request.getLong("id"))));

                            ObjectConfigStore.getStore().deleteItem(request.getLong("id"));

                            ObjectStatusCacheStore.getStore().deleteItem(request.getLong("id"));

                            final var metrics = new ArrayList<JsonObject>();

                            final var items = MetricConfigStore.getStore().getItemsByObject(request.getLong("id"));

                            items.forEach(metric -> metrics.add(new JsonObject().put("id", metric.getLong("id"))));

                            // Only objects without an agent give an objects license unit back.
                            if (!request.containsKey("object.agent")) {

                                LicenseCacheStore.getStore().update("objects", false);
                            }

                            // One metric.unprovision request per metric id, sent through
                            // updateMetrics.
                            NMSConstants.updateMetrics(metrics, "metric.unprovision");

                            MetricConfigStore.getStore().deleteMetricObject(request.getLong("id"), request.getLong("object.id"));

                            // MAC scanner entries are removed by the object's IP, not by its id.
                            final var scannerIds = MACScannerConfigStore.getStore().flatItems("mac.scanner.device.ip.address", request.getString("object.ip"), "id");

                            scannerIds.stream().map(CommonUtil::getLong).forEach(id -> MACScannerConfigStore.getStore().deleteItem(id));

                            message.reply(new JsonObject().put("status", "succeed").put("error.code", "MD000").put("id", request.getLong("id")).put("message", String.format("object %s deleted successfully...", ObjectConfigStore.getStore().getObjectName(request.getLong("id")))));

                            JobScheduler.deleteSchedulers(request, JobScheduler.JobType.MAINTENANCE.getName());

                            Bootstrap.vertx().eventBus().send("config.delete", request);

                        } else {

                            LOGGER.warn(String.format("failed to delete object %s , reason : %s", ObjectConfigStore.getStore().getObjectName(request.getLong("id")), result.cause().getMessage() != null ? result.cause().getMessage() : "Unknown"));

                            message.reply(new JsonObject().put("status", "fail").put("id", request.getLong("id")).put("error.code", "MD085").put("error", result.cause().getMessage() != null ? result.cause().getMessage() : "Unknown").put("message", String.format("Failed to delete %s, Possible reason: %s", ObjectConfigStore.getStore().getObjectName(request.getLong("id")), result.cause().getMessage() != null ? result.cause().getMessage() : "Unknown")));
                        }

                    }
            );

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Queues a rediscover event for a metric request. It flattens metric.context and the object's
     * context into the request, keeps the metric id, filters the candidates and routes the event
     * with the credential merged in. It gives up with a warning when the object is gone.
     */
    private void send(final JsonArray objects, final JsonObject request) {

        try {

            if (ObjectConfigStore.getStore().existItem(request.getLong("metric.object"))) {

                final var eventId = CommonUtil.newEventId();

                if (request.containsKey("metric.context")) {

                    request.mergeIn(request.getJsonObject("metric.context"));

                    request.remove("metric.context");
                }

                // Polling time and state are removed so they do not travel with the rediscover
                // event.
                request.remove("metric.polling.time");

                request.remove("metric.state");

                final var object = ObjectConfigStore.getStore().getItem(request.getLong("metric.object"));

                if (object.containsKey("object.context")) {

                    object.mergeIn(object.getJsonObject("object.context"));

                    object.remove("object.context");
                }

                final var credential = CredentialProfileConfigStore.getStore().getItem(request.getLong("metric.credential.profile", -1L));

                if (credential != null && credential.containsKey("credential.profile.context")) {

                    credential.mergeIn(credential.getJsonObject("credential.profile.context"));

                    credential.remove("credential.profile.context");

                }

                final var id = request.getLong("id");

                // Merging the object replaces id with the object's id, so the metric id is put
                // back.
                request.mergeIn(object).put("id", id);

                // Jobs other than APP drop names the metric already knows. NETWORK_SERVICE sends
                // the rest as they are; others wrap each name under object.name. Candidates a and
                // b with a known give one entry, object.name b.
                if (objects != null && !objects.isEmpty()) {

                    // skip objects already known to the metric, except for application discovery
                    if (!request.getString("rediscover.job").equalsIgnoreCase(NMSConstants.RediscoverJob.APP.getName())) {

                        final var instanceObjects = MetricConfigStore.getStore().getObjects(id);

                        if (instanceObjects != null) {

                            instanceObjects.keySet().forEach(objects::remove);
                        }
                    }

                    request.put("objects", request.getString("rediscover.job").equalsIgnoreCase(NMSConstants.RediscoverJob.NETWORK_SERVICE.getName()) ? objects : new JsonArray(objects.stream().map(objectName -> new JsonObject().put("object.name", objectName)).collect(Collectors.toList())));
                }

                // A scheduled run raises the scheduler's pending probe count by one.
                if (request.containsKey("event.scheduler")) {

                    SchedulerCacheStore.getStore().updatePendingProbes(request.getLong("event.scheduler"), SchedulerCacheStore.getStore().getSchedulerPendingProbes(request.getLong("event.scheduler")) + 1);
                }

                vertx.eventBus().send("event.add", new JsonObject()
                        .put("event.id", eventId)
                        .put("event.type", "rediscover")
                        .put("event.state", "queued")
                        .put("user.name", request.containsKey("user.name") ? request.getString("user.name") : "admin")
                        .put("event.context", request)
                );

                // id is set again after the credential merge, which could otherwise replace it.
                vertx.eventBus().send("router", request.put("event.type", "rediscover").mergeIn(credential).put("event.id", eventId).put("id", id));

            } else {

                LOGGER.warn(String.format("aborting rediscover job for metric %s, reason: object not found", request.getString("metric.name")));
            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Sends a provisioning progress message to the session and to rediscover.scheduler.update.
     */
    private void publish(JsonObject dispatchObject, String sessionId) {

        EventBusConstants.publish(sessionId, "ui.notification.object.provision.progress", dispatchObject);

        vertx.eventBus().send("rediscover.scheduler.update", dispatchObject);
    }

    /**
     * Tells config management about a state change, but only for an object with a configuration
     * entry, found through its object.id. request's id is replaced with the configuration id
     * before the send.
     */
    private void updateConfigManagementStatus(final JsonObject request, final String status) {

        final var id = ConfigurationConfigStore.getStore().getIdByObjectId(ObjectConfigStore.getStore().getObjectId(request.getLong("id")));

        if (id != -1) {

            LOGGER.info(String.format("Sending config manage request with status : %s , for the object : %s", status, ObjectConfigStore.getStore().getObjectName(request.getLong("id"))));

            Bootstrap.vertx().eventBus().send("config.manage", request.put("id", id).put("config.management.status", status));
        }
    }

    /**
     * Removes discovery-only fields so they are not saved with the object.
     */
    private void removeFields(final JsonObject request) {

        request.remove("discovery.email.recipients");

        request.remove("discovery.sms.recipients");

        request.remove("discovery.config.management.status");

        request.remove("discovery.credential.profiles");
    }

    /**
     * Stops only the provisioning engine. The consumers are unregistered when Vert.x undeploys the
     * verticle.
     */
    @Override
    public void stop(Promise<Void> promise) {

        eventEngine.stop(vertx, promise);
    }


}
