/*
 * Exposes the agent REST endpoints: listing, editing, deleting, enabling or disabling agents,
 * starting, stopping and restarting them, and importing, exporting or resetting their
 * configuration. Handlers read the agent from AgentConfigStore and its linked monitored object
 * from ObjectConfigStore, persist changes through the config DB service, then refresh the
 * in-memory stores and AgentCacheStore. Agent commands go through publishEvent, which records the
 * event, marks the agent busy in the cache and sends the event to the topic's publication address.
 * validateAction reads that busy flag to turn away further actions on a busy agent. Agents whose
 * UUID belongs to a remote event processor are skipped by the bulk and state-change paths.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.agent.AgentConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.AgentCacheStore;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.BusinessHourConfigStore;
import com.ixnemex.store.LicenseCacheStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

/**
 * REST handler for the "agents" endpoint. It builds on the generic CRUD handling of AbstractAPI
 * and overrides its get, delete and reference hooks so that agent records are joined with their
 * monitored object and cache state.
 */
public class Agent extends AbstractAPI {
    private static final Logger LOGGER = new Logger(Agent.class, "api", "Agent API");
    /**
     * Key of the metric section inside an agent's configuration JSON. It is one of the four
     * sections, with "agent", log and packet, that an imported file must contain and that
     * updateConfigs compares.
     */
    public final static String AGENT_METRIC = "metric.agent";
    /**
     * Key of the packet section inside an agent's configuration JSON.
     */
    public final static String AGENT_PACKET = "packet.agent";

    /**
     * Key of the log section inside an agent's configuration JSON.
     */
    public final static String AGENT_LOG = "log.agent";

    /**
     * Field holding the agent's UUID. publishEvent refuses events without it, and it is matched
     * against remote event processor UUIDs to pick out health agents.
     */
    public final static String AGENT_UUID = "agent.id";

    public final static String AGENT_VERSION = "agent.version";

    /**
     * Field holding the agent's current configuration as an encoded JSON string. Handlers parse it
     * with new JsonObject(...) before reading or merging it.
     */
    public final static String AGENT_CONFIGS = "agent.configs";
    /**
     * Field holding the encoded default configuration that reset and resetAll send back to the
     * agent.
     */
    public final static String AGENT_DEFAULT_CONFIG = "agent.default.configs";
    public final static String AGENT_OS_NAME = "agent.os.name";

    public final static String AGENT_BUSINESS_HOUR_PROFILE = "agent.business.hour.profile";
    /**
     * Busy flag in the agent cache. publishEvent sets it from the event, and validateAction
     * rejects actions while it reads "yes".
     */
    public final static String AGENT_DISABLE = "agent.disable";

    /**
     * Field written to the agent collection by changeAgentState with the requested object.state
     * value.
     */
    public final static String AGENT_STATE = "agent.state";
    /**
     * Status-check mode of the agent. In update, the PING mode enables the object's availability
     * metric and any other mode disables it.
     */
    public final static String AGENT_STATUS_TYPE = "agent.status.type";

    public final static String AGENT_STATUS = "agent.status";

    /**
     * Request field naming the uploaded configuration file, resolved under the uploads directory
     * by getUploadPath.
     */
    public final static String AGENT_CONFIGURATION_FILE = "agent.configuration.file";

    public final static String AGENT_FILE = "agent.json";

    public final static String AGENT_DELETION_STATUS = "agent.deactivation.status";
    /**
     * Binds the base class to the "agents" endpoint and the agent config store, so inherited
     * handlers use configStore and endpoint from here.
     */
    public Agent() {
        super("agents",AgentConfigStore.getStore(),LOGGER);
    }

    @Override
    public void init(Router router) {
        try {
            // The base class sets up the shared routes, with "update" passed in the set. The PUT
            // /agents/:id route below is served by updateAgent.
            super.init(router, Set.of("update"));
            // Routes that take an :id act on one agent. Routes without one read an "ids" array
            // from the body and act on many.
            router.put("/" + endpoint + "/:id").handler(this::updateAgent);
            router.put("/" + endpoint + "/:id" + "/state").handler(this::updateState);
            router.post("/" + endpoint + "/state").handler(this::updateStateAll);
            // Handlers run in the order given. validateAction calls next() only when the agent is
            // not busy, so configure never runs for a busy agent.
            router.put("/" + endpoint + "/:id" + "/configure").handler(this::validate).handler(this::validateAction).handler(this::configure);
            router.get("/" + endpoint + "/:id" + "/configuration").handler(this::exportConfig);
            // Start, stop, restart and reset check only the busy flag before running. The bulk
            // variants below skip that check and instead leave out health agents.
            router.post("/" + endpoint + "/:id" + "/start").handler(this::validateAction).handler(this::start);
            router.post("/" + endpoint + "/:id" + "/stop").handler(this::validateAction).handler(this::stop);
            router.post("/" + endpoint + "/:id" + "/restart").handler(this::validateAction).handler(this::restart);
            router.post("/" + endpoint + "/:id" + "/reset").handler(this::validateAction).handler(this::reset);
            router.get("/" + endpoint + "/:id" + "/log").handler(this::validate).handler(this::validateAction).handler(this::downloadLog);
            router.post("/" + endpoint + "/:id" + "/configuration").handler(this::validateAction).handler(this::importConfigs);
            router.post("/" + endpoint + "/start").handler(this::startAll);
            router.post("/" + endpoint + "/stop").handler(this::stopAll);
            router.post("/" + endpoint + "/restart").handler(this::restartAll);
            router.post("/" + endpoint + "/reset").handler(this::resetAll);
            router.post("/" + endpoint + "/configure").handler(this::configureAll);
            router.post("/" + endpoint + "/configuration").handler(this::importConfigAll);
            router.post("/" + endpoint + "/update").handler(this::updateAll);
            // A POST to the bare endpoint deletes in bulk: the agent ids come in the request body,
            // not in the path.
            router.post("/" + endpoint).handler(this::deleteAll);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Bulk update of object tags or object groups for the agents listed in "ids". Tags come first:
     * when both keys are sent, only tags are applied.
     */
    protected void updateAll(RoutingContext routingContext) {
        try {
            final var params = routingContext.body().asJsonObject();
            if (params.containsKey("object.tags")) {
                // Tag values from the request are passed through TagConfigStore.addItems with the
                // object tag type, and what it returns replaces the request's values before the
                // per-agent merge.
                params.put("object.tags",TagConfigStore.getStore().addItems(params.getJsonArray("object.tags"), Tag.TagType.OBJECT.getName(),"1"));
                updateAll(routingContext, params);
            } else if (params.containsKey("object.groups")) {
                updateAll(routingContext,params);
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception,routingContext);
        }
    }

    /**
     * Merges the requested tag or group ids into each agent's existing set and persists the
     * result. It replies once every non-health agent's update future has completed.
     */
    protected void updateAll(RoutingContext routingContext, JsonObject params) {
        try {
            // The same key is used for the whole batch. It is "object.tags" whenever that key is
            // present, and "object.groups" otherwise.
            final var param = params.containsKey("object.tags") ? "object.tags" : "object.groups";
            final var ids = params.getJsonArray("ids");
            final var futures = new ArrayList<Future<Void>>();
            for (var id : ids) {
                // A fresh copy of the requested ids is made for each agent, so ids merged in for
                // one agent never leak into the next.
                final var objects = new JsonArray().addAll(params.getJsonArray(param));
                // Agents whose UUID is registered as a remote event processor are health agents.
                // They get no promise and no update, and they do not hold up the join below.
                if (RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", AgentConfigStore.getStore().getItem(CommonUtil.getLong(id)).getString(Agent.AGENT_UUID)) == null) {
                    final Promise<Void> promise = Promise.promise();
                    futures.add(promise.future());
                    final var items = ObjectConfigStore.getStore().getItemByAgentId(CommonUtil.getLong(id)).getJsonArray(param,new JsonArray());
                    // Adds each existing id that is not already requested, so the update only ever
                    // grows the set. Example: requested [5] and existing [5, 7] give [5, 7], and
                    // requested [9] with existing [5] gives [9, 5].
                    if (items != null && !items.isEmpty()) {
                        for (var item : items) {
                            if (!objects.contains(CommonUtil.getLong(item))) {
                                objects.add(CommonUtil.getLong(item));
                            }
                        }
                    }
                    // The write is audited with the caller's user name and remote host. An empty
                    // result is treated the same as a failure.
                    Bootstrap.configDBService().update("agent", new JsonObject().put("field", "id").put("value", id), new JsonObject().put(param, objects), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {
                        // After a write that changes something, a local change notification with
                        // the agent id and its merged list is sent. The notification type says
                        // whether tags or groups changed.
                        if (result.succeeded() && !result.result().isEmpty()) {
                            if (param.equalsIgnoreCase("object.tags")) {
                                Bootstrap.vertx().eventBus().send("change.local.notification", params.put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_AGENT_TAGS).put("id", id).put(param, objects));
                            } else {
                                Bootstrap.vertx().eventBus().send("change.local.notification", params.put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_AGENT_GROUPS).put("id", id).put(param, objects));
                            }
                            // The config store is reloaded for this id before the cache entry gets
                            // the merged list, so both stores agree before the agent's promise
                            // completes.
                            AgentConfigStore.getStore().updateItem(CommonUtil.getLong(id)).onComplete(asyncResult -> {
                                if (asyncResult.succeeded()) {
                                    AgentCacheStore.getStore().updateItem(CommonUtil.getLong(id), AgentCacheStore.getStore().getItem(CommonUtil.getLong(id)).put(param, objects));
                                    promise.complete();
                                } else {
                                    promise.fail(asyncResult.cause());
                                }
                            });
                        } else {
                            promise.fail(result.cause());
                        }
                    });
                }
            }
            // Future.join waits for every agent's future, even after one has failed. The reply is
            // 200 only when all of them succeeded, and otherwise carries the first failure's
            // message and stack trace.
            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {
                    send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("ids", new JsonArray().add(ids)).put("message", String.format("%s updated successfully", APIConstants.Entity.AGENT.getName())));
                } else {
                    send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error", result.failed() ? CommonUtil.formatStackTrace(result.cause().getStackTrace()) :
                            "Unknown").put("error.code", "MD031").put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.AGENT.getName(), result.failed() ? result.cause().getMessage() :
                            "Unknown")));
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Bulk delete. An agent still referenced by other entities is kept and its references are
     * reported. Unreferenced agents are deleted, and the reply names the ids that were actually
     * deleted.
     */
    @Override
    protected void deleteAll(RoutingContext routingContext) {
        try {
            // Fills deletedItems and references from asynchronous callbacks and reads both only
            // inside the final join.
            final var ids = routingContext.body().asJsonObject().getJsonArray("ids");
            final var deletedItems = new JsonArray();
            if (ids != null && !ids.isEmpty()) {
                final var futures = new ArrayList<Future<Void>>();
                final var references = new JsonArray();
                for (var id : ids) {
                    // Health agents are skipped silently: they are neither deleted nor listed in
                    // the reply.
                    if (RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", AgentConfigStore.getStore().getItem(CommonUtil.getLong(id)).getString(Agent.AGENT_UUID)) == null) {
                        Promise<Void> promise = Promise.promise();
                        futures.add(promise.future());
                        // A non-empty reference map means something still uses the agent. The
                        // agent is then kept and its promise completes with success, so the join
                        // does not treat it as an error.
                        configStore.getReferenceEntities(CommonUtil.getLong(id)).onComplete(result -> {
                            if (result.failed()) {
                                promise.fail(result.cause());
                            } else if (!result.result().isEmpty()) {
                                // Turns each referencing entity into a {type, entity, name} entry,
                                // reading the display property for that entity type from
                                // REF_PROPS_BY_ENTITY.
                                result.result().getMap().keySet().forEach(key -> {
                                    for (int index = 0; index < result.result().getJsonArray(key).size(); index++) {
                                        var reference = result.result().getJsonArray(key).getJsonObject(index);
                                        references.add(new JsonObject().put("type", key).put("entity", reference.getString(APIConstants.REF_PROPS_BY_ENTITY.get(key))).put("name", reference.getString(APIConstants.REF_PROPS_BY_ENTITY.get(key))));
                                    }
                                });
                                promise.complete();
                            } else {
                                // The id is recorded as deleted, and the delete notifications are
                                // sent, before the database delete has returned.
                                deletedItems.add(id);
                                final var agent = AgentConfigStore.getStore().getItem(CommonUtil.getLong(id));
                                // A local DELETE_ARTIFACT notification goes to one consumer, while
                                // DELETE_AGENT is published with the agent UUID to every
                                // change.notification listener.
                                Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("change.notification.type",EventBusConstants.ChangeNotificationType.DELETE_ARTIFACT.name()).put("id", CommonUtil.getLong(id)).put("artifact.type", GlobalConstants.BootstrapType.AGENT.name()));
                                Bootstrap.vertx().eventBus().publish("change.notification",new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_AGENT.name()).put(Agent.AGENT_UUID,agent.getString(Agent.AGENT_UUID)));
                                Bootstrap.configDBService().delete("agent", new JsonObject().put("field", "id").put("value", CommonUtil.getLong(id)), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), asyncResult -> {
                                    try {
                                        // Only a non-empty result from the database delete counts
                                        // as success. Then the agent is removed from the config
                                        // store and the cache, and its linked object is looked up.
                                        if (asyncResult.succeeded() && !asyncResult.result().isEmpty()) {
                                            configStore.deleteItem(CommonUtil.getLong(id));
                                            AgentCacheStore.getStore().deleteItem(CommonUtil.getLong(id));
                                            final var item = ObjectConfigStore.getStore().getItemByAgentId(CommonUtil.getLong(id));
                                            // The delete command goes to the manager topic, with
                                            // the busy flag set, so the manager can act on the
                                            // agent.
                                            publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.delete").put("id", CommonUtil.getLong(id)).put("session-id", routingContext.user().principal().getString("session-id")).put(Agent.AGENT_DISABLE, "yes").put("user.name", routingContext.user().principal().getString("user.name")).put(Agent.AGENT_UUID,agent.getString(Agent.AGENT_UUID)));
                                            final var configs = new JsonObject(agent.getString(Agent.AGENT_CONFIGS));
                                            // When the deleted agent had its metric agent switched
                                            // on ("yes"), the license cache is told one fewer
                                            // agent is in use.
                                            if ("yes".equalsIgnoreCase(configs.getJsonObject("agent").getString("metric.agent.status"))) {
                                                LicenseCacheStore.getStore().update("agents",false);
                                            }
                                            // The agent's object is unprovisioned and marked Down
                                            // now. Skipping this would leave a monitored object
                                            // behind that has no agent.
                                            if (item != null) {
                                                Bootstrap.vertx().eventBus().send("object.unprovision", item);
                                                ObjectStatusCacheStore.getStore().updateItem(item.getLong("id"), "Down", DateTimeUtil.currentSeconds());
                                            }
                                            promise.complete();
                                        } else {
                                            // A failed database delete sends a 500 reply at once,
                                            // with the cause and the error code MD031.
                                            send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to delete %s, Possible reason: %s", APIConstants.Entity.AGENT.getName(), asyncResult.failed() ? asyncResult.cause().getMessage() : "Unknown")).put("error.code", "MD031").put("error",
                                                    asyncResult.failed() ? CommonUtil.formatStackTrace(asyncResult.cause().getStackTrace()) : "Unknown"));
                                            promise.fail(asyncResult.failed() ? asyncResult.cause().getMessage() : "Unknown");
                                        }
                                    } catch (Exception exception) {
                                        LOGGER.error(exception);
                                        promise.fail(exception);
                                    }
                                });
                            }
                        });
                    }
                }
                // Runs after every started agent has finished. If any agent was kept because of
                // references, the reply is 400 with those references. Otherwise it is 200 listing
                // the deleted ids.
                Future.join(futures).onComplete(result -> {
                    if (!references.isEmpty()) {
                        send(routingContext, new JsonObject().put("response-code", 400).put("result", references).put("ids", deletedItems).put("message", String.format("Failed to delete %s, Possible reason: Entity is in use", APIConstants.Entity.OBJECT.getName())).put("status", "fail"));
                    } else {
                        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", "Agent deleted successfully").put("ids", deletedItems));
                    }
                });
            } else {
                // An empty or missing "ids" array is rejected before any store lookup.
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD022").put("status", "fail").put("message", "Connection failure: Invalid input parameters"));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }


    /**
     * Route guard for single-agent actions. It reads the agent's busy flag from AgentCacheStore
     * using the :id path parameter and passes control on only while the flag is not "yes".
     */
    private void validateAction(RoutingContext routingContext) {
        final var item = AgentCacheStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
        if (item.containsKey(Agent.AGENT_DISABLE) && item.getString(Agent.AGENT_DISABLE).equalsIgnoreCase("yes")) {
            // The reply names the agent by its object name and carries error code MD104, so
            // callers can retry later.
            send(routingContext, new JsonObject().put("id", CommonUtil.getLong(routingContext.request().getParam("id"))).put("error.code", "MD104").put("status", "fail").put("response-code", 400).put("message", String.format("Agent %s is busy. Please wait a few minutes and try again.",
                    ObjectConfigStore.getStore().getAgentObjectName(CommonUtil.getLong(routingContext.request().getParam("id"))))));
        } else {
            routingContext.next();
        }
    }

    /**
     * Updates one agent and its linked object from the request body. It writes the agent fields,
     * then the object fields, then calls update() to refresh the stores and push changes to the
     * agent, and it replies at the end.
     */
    private void updateAgent(RoutingContext routingContext) {
        try {
            // Both entity schemas are needed: the agent schema gives the agent collection and
            // entity name, and the "objects" schema gives the object collection.
            final var schema = CommonUtil.getEntitySchema(endpoint);
            if (schema != null) {
                final var objectSchema = CommonUtil.getEntitySchema("objects");
                if (objectSchema != null) {
                    final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
                    var oldItem = configStore.getItem(id);
                    var oldObjectItem = ObjectConfigStore.getStore().getItemByAgentId(id);
                    if (oldObjectItem != null) {
                        // Flattens the object's nested "object.context" into the top level, then
                        // merges the object into oldItem. Afterwards oldItem holds the object's
                        // fields, including its own "id", which later updates treat as the object
                        // id.
                        if (oldObjectItem.containsKey("object.context")) {
                            oldObjectItem.mergeIn(oldObjectItem.getJsonObject("object.context"));
                            oldObjectItem.remove("object.context");
                        }
                        oldItem.mergeIn(oldObjectItem);
                        final var parameters = routingContext.body().asJsonObject();
                        // Only the business hour profile, the status type and, when sent, the
                        // status are written to the agent record. Other body fields go to the
                        // object record.
                        final var agentContext = new JsonObject().put(Agent.AGENT_BUSINESS_HOUR_PROFILE, parameters.getLong(Agent.AGENT_BUSINESS_HOUR_PROFILE)).put(Agent.AGENT_STATUS_TYPE, parameters.getString(Agent.AGENT_STATUS_TYPE));
                        if (parameters.containsKey(Agent.AGENT_STATUS)) {
                            agentContext.put(Agent.AGENT_STATUS, parameters.getString(Agent.AGENT_STATUS));
                        }
                        {
                            // New tags are registered first, and the returned values go into both
                            // the agent update and the body. A tag change notification is then
                            // sent before any database write.
                            if (parameters.getJsonArray("object.tags") != null) {
                                final var items = TagConfigStore.getStore().addItems(parameters.getJsonArray("object.tags"), Tag.TagType.OBJECT.getName(),"1");
                                agentContext.put("object.tags", items);
                                parameters.put("object.tags", items);
                                Bootstrap.vertx().eventBus().send("change.local.notification", parameters.put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_AGENT_TAGS).put("id", id));
                            }
                        }
                        // A rename is refused with 400 when another object already has the new
                        // name. Keeping the current name, in any letter case, skips the check.
                        if (parameters.containsKey("object.name") && !parameters.getString("object.name").equalsIgnoreCase(oldObjectItem.getString("object.name")) && ObjectConfigStore.getStore().getIdByObjectName(parameters.getString("object.name")) != null) {
                            send(routingContext, new JsonObject().put("response-code", 400).put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.AGENT.getName(), "provided monitor name is already in use")).put("status", "fail"));
                            return;
                        } else {
                            // Passes the old and new object names to the object store before the
                            // database writes.
                            ObjectConfigStore.getStore().updateItem(oldObjectItem.getString("object.name"), parameters.getString("object.name"));
                        }
                        {
                            // Object fields written to the object collection: name, business hour
                            // profile, groups and IP, all taken straight from the request body.
                            final var objectContext = new JsonObject().put("object.name", parameters.getString("object.name")).put("object.business.hour.profile", parameters.getLong(Agent.AGENT_BUSINESS_HOUR_PROFILE)).put("object.groups", parameters.getJsonArray("object.groups")).put("object.ip", parameters.getString("object.ip"));
                            // The object update starts only after the agent update returns a
                            // non-empty result. A failed or empty agent write ends with a 400
                            // reply.
                            Bootstrap.configDBService().update(schema.getString("collection"), new JsonObject().put("field", "id").put("value", id), agentContext, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {
                                if (result.succeeded() && !result.result().isEmpty()) {
                                    Bootstrap.configDBService().update(objectSchema.getString("collection"), new JsonObject().put("field", "id").put("value", oldItem.getLong("id")), objectContext, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), asyncResult -> {
                                        // The reply is sent when update() completes, with the
                                        // object write's outcome not checked here.
                                        update(id, routingContext, oldItem, agentContext).onComplete(future -> {
                                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s updated successfully", schema.getString("entity"))).put("id", id));
                                        });
                                    });
                                } else {
                                    send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("Failed to update %s, Possible reason: %s", schema.getString("entity"), "Unknown")));
                                }
                            });
                        }
                    } else {
                        send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error.code", "MD084").put("message", String.format("Item %s not found", APIConstants.Entity.OBJECT.getName())));
                    }
                } else {
                    send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("message", String.format("Schema file not found for %s", "objects")));
                }
            } else {
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Refreshes caches after updateAgent's writes and pushes any side effects to the agent. It
     * completes the returned future once the agent store reload has returned and these steps have
     * been started.
     */
    private Future<Void> update(long id, RoutingContext routingContext, JsonObject oldItem, JsonObject agentContext) {
        Promise<Void> promise = Promise.promise();
        try {
            AgentConfigStore.getStore().updateItem(id).onComplete(result -> {
                final var agent = AgentConfigStore.getStore().getItem(id);
                // Removes the old IP's entry from the object store before the object is reloaded,
                // so an IP change does not leave an entry under the old IP.
                ObjectConfigStore.getStore().deleteItem(oldItem.getString("object.ip"));
                ObjectConfigStore.getStore().updateItem(oldItem.getLong("id")).onComplete(asyncResult -> {
                    if (asyncResult.succeeded()) {
                        // The agent cache gets the written agent fields plus the body's groups and
                        // name, but only after the object store reload succeeds.
                        AgentCacheStore.getStore().updateItem(id, AgentCacheStore.getStore().getItem(id).mergeIn(agentContext).put("object.groups", routingContext.body().asJsonObject().getJsonArray("object.groups")).put("object.name", routingContext.body().asJsonObject().getString("object.name")));
                    }
                });
                // A changed business hour profile is sent to the agent as a config change, with
                // the full profile object placed in the metric section. An unchanged profile, or
                // one not found in BusinessHourConfigStore, sends nothing.
                if (!Objects.equals(routingContext.body().asJsonObject().getLong(Agent.AGENT_BUSINESS_HOUR_PROFILE), oldItem.getLong(Agent.AGENT_BUSINESS_HOUR_PROFILE))) {
                    final var businessHour = BusinessHourConfigStore.getStore().getItem(agent.getLong(Agent.AGENT_BUSINESS_HOUR_PROFILE));
                    if (businessHour != null) {
                        LOGGER.debug(String.format("agent %s updated...", id));
                        final var configs = new JsonObject(agent.getString(Agent.AGENT_CONFIGS));
                        configs.getJsonObject(Agent.AGENT_METRIC).put(Agent.AGENT_BUSINESS_HOUR_PROFILE, businessHour);
                        publishEvent(new JsonObject().put("event.topic", "agent ").put("event.type", "agent.config.change").put("id", id).put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)).put("session-id", routingContext.user().principal().getString("session-id")).put("user.name", routingContext.user().principal().getString("user.name")).put(Agent.AGENT_DISABLE, "yes").put(Agent.AGENT_CONFIGS,configs.encode()));
                    }
                }
                // Looks up the object's availability metric. Its enabled state follows the status
                // type: PING means ENABLE, and any other type means DISABLE.
                final var metric = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(oldItem.getLong("id"), NMSConstants.MetricPlugin.AVAILABILITY.getName()));
                if (metric != null) {
                    final var state = agentContext.getString(Agent.AGENT_STATUS_TYPE).equalsIgnoreCase(AgentConstants.AgentStatusType.PING.getName()) ? NMSConstants.State.ENABLE.name() : NMSConstants.State.DISABLE.name();
                    // The enable or disable message is sent only when the state actually changes,
                    // with metric.state already set on the metric it carries.
                    if (!metric.getString("metric.state").equalsIgnoreCase(state)) {
                        Bootstrap.vertx().eventBus().send(state.equalsIgnoreCase(NMSConstants.State.ENABLE.name()) ? "metric.enable" : "metric.disable", metric.put("metric.state", state));
                    }
                }
                promise.complete();
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }
        return promise.future();
    }

    /**
     * Sends the single agent enriched with its cache and object data, in place of the base class's
     * plain record.
     */
    @Override
    protected Future<Void> afterGet(JsonObject item, RoutingContext routingContext) {
        try {
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", enrich(item)));
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
        return Future.succeededFuture();
    }
    /**
     * Enriches each agent in turn and returns them all in one 200 reply.
     */
    @Override
    protected Future<Void> afterGetAll(JsonArray entities, RoutingContext routingContext) {
        final var items = new JsonArray();
        for (int index = 0; index < entities.size(); index++) {
            items.add(enrich(entities.getJsonObject(index)));
        }
        send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("result", items));
        return Future.succeededFuture();
    }
    /**
     * Builds the view of one agent. It starts from a new object so the stored item is left
     * unchanged, then merges in the cache entry and the linked object's fields. Object values
     * overwrite agent values for keys that exist in both.
     */
    private JsonObject enrich(JsonObject item) {
        final var agent = new JsonObject().mergeIn(item);
        try {
            agent.mergeIn(AgentCacheStore.getStore().getItem(agent.getLong("id")));
            var objectItem = ObjectConfigStore.getStore().getItemByAgentId(agent.getLong("id"));
            if (objectItem != null) {
                // Keeps the object's id as "entity.id" before the merge, because the object's "id"
                // would otherwise overwrite the agent's. The object's default parameters are
                // removed first.
                objectItem.put("entity.id", objectItem.getLong("id"));
                APIUtil.removeDefaultParameters(objectItem);
                agent.mergeIn(objectItem);
                // "apps" lists the application metric types found on the object, and
                // "object.instances" lists its metric instances.
                agent.put("apps", enrich(MetricConfigStore.getStore().getItemsByObject(objectItem.getLong("entity.id"))));
                agent.put("object.instances", MetricConfigStore.getStore().getInstances(objectItem.getLong("entity.id")));
                // Tag ids are replaced by the tag items returned from TagConfigStore.
                if (agent.getJsonArray("object.tags") != null) {
                    agent.put("object.tags", TagConfigStore.getStore().getItems(agent.getJsonArray("object.tags")));
                }
            }
            // The raw duration number is replaced with DateTimeUtil.convertTime's result for
            // display.
            if (agent.containsKey("duration")) {
                agent.put("duration", DateTimeUtil.convertTime(agent.getLong("duration")));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return agent;
    }

    /**
     * Collects the distinct metric types that belong to NMSConstants.APPLICATION_TYPES, in order
     * of first appearance. Example: types [A, X, A, B], where A and B are application types, give
     * [A, B].
     */
    private JsonArray enrich(List<JsonObject> items) {
        final var metrics = new JsonArray();
        for (final var item : items) {
            if (!metrics.contains(item.getString("metric.type")) && NMSConstants.APPLICATION_TYPES.contains(item.getString("metric.type"))) {
                metrics.add(item.getString("metric.type"));
            }
        }
        return metrics;
    }

    /**
     * Applies one partial configuration to many agents. For each non-health agent, the agent's
     * stored config is merged deeply with the request's config and pushed through updateConfigs.
     */
    private void configureAll(RoutingContext routingContext) {
        try {
            final var agents = AgentConfigStore.getStore().getItems(routingContext.body().asJsonObject().getJsonArray("ids"));
            if (agents != null && !agents.isEmpty()) {
                // AGENT_CONFIGS arrives as an encoded JSON string, not as a nested object.
                final var configs = new JsonObject(routingContext.body().asJsonObject().getString(AGENT_CONFIGS));
                final var requestParameters = routingContext.body().asJsonObject();
                final var sessionId = routingContext.user().principal().getString("session-id");
                final var userName = routingContext.user().principal().getString("user.name");
                for (int index = 0; index < agents.size(); index++) {
                    final var agent = agents.getJsonObject(index);
                    if (agent != null) {
                        if (RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", agent.getString(Agent.AGENT_UUID)) == null) {
                            LOGGER.debug(String.format("configuring agent %s", agent.getLong("id")));
                            // The shared configs object is reused across agents, so each agent's
                            // UUID is written into it just before its merge.
                            configs.put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID));
                            // mergeIn with deep set to true merges nested sections key by key, so
                            // the request only has to carry the values that change.
                            updateConfigs(agent, new JsonObject(agent.getString(AGENT_CONFIGS)).mergeIn(configs, true), sessionId, userName, requestParameters);
                        } else {
                            LOGGER.debug(String.format("%s is a health agent", ObjectConfigStore.getStore().getAgentObjectName(agent.getLong("id"))));
                        }
                    }
                }
                // The 200 reply only means the requests were started. License rejections inside
                // updateConfigs are reported through notifications, not in this reply.
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", "Request initiated to change agent configuration in bulk"));
            } else {
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", routingContext.body().asJsonObject().getJsonArray("ids").toString())));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }

    }

    /**
     * Sends the agent's current configuration as a pretty-printed JSON download, named after the
     * linked object. Both the agent and its object have to exist.
     */
    private void exportConfig(RoutingContext routingContext) {
        try {
            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
            final var agent = AgentConfigStore.getStore().getItem(id);
            final var object = ObjectConfigStore.getStore().getItemByAgentId(id);
            if (agent != null && object != null) {
                routingContext.response().setStatusCode(200).putHeader("content-type", "application/octet-stream")
                        .putHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + "\"" + object.getString("object.name") + "\""
                        ).end(Buffer.buffer(new JsonObject(agent.getString(AGENT_CONFIGS)).encodePrettily()));
            } else {
                LOGGER.debug(String.format("No Agent found with id: %s", CommonUtil.getString(id)));
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", CommonUtil.getString(id))));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Single-agent form of configureAll: deep-merges the body's config into the stored one and
     * hands it to updateConfigs. validate and validateAction run before it on this route.
     */
    private void configure(RoutingContext routingContext) {
        try {
            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
            final var agent = AgentConfigStore.getStore().getItem(id);
            if (agent != null && !agent.isEmpty()) {
                final var configs = new JsonObject(routingContext.body().asJsonObject().getString(AGENT_CONFIGS));
                LOGGER.debug(String.format("configuring agent %s", id));
                updateConfigs(agent, new JsonObject(agent.getString(AGENT_CONFIGS)).mergeIn(configs, true), routingContext.user().principal().getString("session-id"), routingContext.user().principal().getString("user.name"), routingContext.body().asJsonObject());
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", "Request initiated to change agent configuration"));
            } else {
                LOGGER.debug(String.format("No Agent found with id: %s", CommonUtil.getString(id)));
                send(routingContext, new JsonObject().put("error.code", "MD084").put("response-code", 400).put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", CommonUtil.getString(id))));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Sends each non-health agent its stored default configuration through updateConfigs. The
     * request body still decides whether a restart-scoped event is built.
     */
    private void resetAll(RoutingContext routingContext) {
        try {
            final var agentIds = routingContext.body().asJsonObject().getJsonArray("ids");
            final var agents = AgentConfigStore.getStore().getItems(agentIds);
            if (agents != null && !agents.isEmpty()) {
                final var requestParameters = routingContext.body().asJsonObject();
                final var sessionId = routingContext.user().principal().getString("session-id");
                final var userName = routingContext.user().principal().getString("user.name");
                for (int index = 0; index < agents.size(); index++) {
                    final var agent = agents.getJsonObject(index);
                    if (agent != null) {
                        if (RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", agent.getString(Agent.AGENT_UUID)) == null) {
                            LOGGER.debug(String.format("resetting agent %s", agent.getLong("id")));
                            updateConfigs(agent, new JsonObject(agent.getString(AGENT_DEFAULT_CONFIG)), sessionId, userName, requestParameters);
                        } else {
                            LOGGER.debug(String.format("%s is a health agent", ObjectConfigStore.getStore().getAgentObjectName(agent.getLong("id"))));
                        }
                    }
                }
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", "Request initiated to reset agent"));
            } else {
                LOGGER.debug(String.format("No Agent found with id: %s", agentIds.toString()));
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", agentIds)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Single-agent reset: sends AGENT_DEFAULT_CONFIG in full, with no merge.
     */
    private void reset(RoutingContext routingContext) {
        try {
            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
            final var agent = AgentConfigStore.getStore().getItem(id);
            if (agent != null && !agent.isEmpty()) {
                LOGGER.debug(String.format("resetting agent %s", id));
                updateConfigs(agent, new JsonObject(agent.getString(AGENT_DEFAULT_CONFIG)), routingContext.user().principal().getString("session-id"), routingContext.user().principal().getString("user.name"), routingContext.body().asJsonObject());
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", "Request initiated to reset agent"));
            } else {
                LOGGER.debug(String.format("No Agent found with id: %s", CommonUtil.getString(id)));
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", CommonUtil.getString(id))));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Asks the agent to upload its log by publishing a download event. The caller's
     * "ui.event.uuid" query parameter is carried along so the upload can be matched to the UI
     * request.
     */
    private void downloadLog(RoutingContext routingContext) {
        try {
            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
            final var agent = AgentConfigStore.getStore().getItem(id);
            if (agent != null && !agent.isEmpty()) {
                LOGGER.debug(String.format("downloading log for agent %s", id));
                publishEvent(new JsonObject().put("event.topic", "agent ").put("ui.event.uuid", routingContext.request().getParam("ui.event.uuid")).put("event.type", "agent.download.log").put("id", id).put("session-id", routingContext.user().principal().getString("session-id")).put(Agent.AGENT_DISABLE, "yes").put("user.name", routingContext.user().principal().getString("user.name")).put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)));
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", "Request initiated to download agent log"));
            } else {
                LOGGER.debug(String.format("No Agent found with id: %s", CommonUtil.getString(id)));
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", CommonUtil.getString(id))));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Adds to the base references the entities that point at this agent's object: custom metrics,
     * rediscovery schedulers and runbook plugins. Each group is listed under its entity name.
     */
    @Override
    protected Future<JsonObject> getReferencesPreHook(RoutingContext routingContext, JsonObject response) {
        try {
            final var object = ObjectConfigStore.getStore().getItemByAgentId(CommonUtil.getLong(routingContext.request().getParam("id")));
            if (object != null) {
                // The object id is wrapped in a one-element array because the store lookups take
                // arrays of values.
                final var ids = new JsonArray(new ArrayList<>(1)).add(object.getLong("id"));
                var items = MetricConfigStore.getStore().getItemsByValues("metric.object", ids);
                for (int index = 0; index < items.size(); index++) {
                    var metric = items.getJsonObject(index);
                    // Only metrics whose type is in CUSTOM_METRIC_TYPES count as references. Other
                    // metrics on the object do not block deletion.
                    if (NMSConstants.CUSTOM_METRIC_TYPES.contains(metric.getString("metric.type"))) {
                        if (!response.containsKey(APIConstants.Entity.METRIC.getName())) {
                            response.put(APIConstants.Entity.METRIC.getName(), new JsonArray());
                        }
                        response.getJsonArray(APIConstants.Entity.METRIC.getName()).add(metric);
                    }
                }
                // Finds rediscovery schedulers whose context "objects" list holds this object,
                // then loads their full items.
                items = SchedulerConfigStore.getStore().getItems(SchedulerConfigStore.getStore().getItems("scheduler.context", "objects", ids,
                        JobScheduler.JobType.REDISCOVER.getName()));
                if (items != null && !items.isEmpty()) {
                    if (!response.containsKey(APIConstants.Entity.SCHEDULER.getName())) {
                        response.put(APIConstants.Entity.SCHEDULER.getName(), new JsonArray());
                    }
                    response.getJsonArray(APIConstants.Entity.SCHEDULER.getName()).addAll(items);
                }
                items = RunbookPluginConfigStore.getStore().getItemsByMultiValueFieldAny("runbook.plugin.entities", ids);
                if (!items.isEmpty()) {
                    if (!response.containsKey(APIConstants.Entity.RUNBOOK_PLUGIN.getName())) {
                        response.put(APIConstants.Entity.RUNBOOK_PLUGIN.getName(), new JsonArray());
                    }
                    response.getJsonArray(APIConstants.Entity.RUNBOOK_PLUGIN.getName()).addAll(items);
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return Future.succeededFuture(response);
    }
    /**
     * Adds per-agent reference counts to the response, keyed by the agent id as a string. It
     * counts the same three kinds of references as getReferencesPreHook.
     */
    @Override
    protected Future<JsonObject> getEntityCountPreHook(JsonObject response) {
        try {
            final var agentByObjects = new HashMap<Long, Long>();
            // Maps each object id to its agent id. When objects repeat, the first agent seen for
            // that id is kept.
            ObjectConfigStore.getStore().getItemsByAgentIds().stream().filter(item -> item.containsKey("object.agent")).collect(Collectors.groupingBy(item -> item.getLong("id"), Collectors.mapping(item -> item.getLong("object.agent"), Collectors.toList()))).forEach((key, value) -> agentByObjects.put(key, value.getFirst()));
            final var ids = new JsonArray(new ArrayList<>(agentByObjects.keySet()));
            var items = MetricConfigStore.getStore().getItemsByValues("metric.object", ids);
            for (int index = 0; index < items.size(); index++) {
                var metric = items.getJsonObject(index);
                if (NMSConstants.CUSTOM_METRIC_TYPES.contains(metric.getString("metric.type"))) {
                    final var id = CommonUtil.getString(agentByObjects.get(metric.getLong("metric.object")));
                    // Increments the agent's count once per custom metric. Example: object 10
                    // belongs to agent 3 and has two custom metrics, so the response gets {"3":
                    // 2}.
                    response.put(id, response.containsKey(id) ? response.getInteger(id) + 1 : 1);
                }
            }
            items = SchedulerConfigStore.getStore().getItems(SchedulerConfigStore.getStore().getItems("scheduler.context", "objects", ids,
                    JobScheduler.JobType.REDISCOVER.getName()));
            if (items != null) {
                for (int index = 0; index < items.size(); index++) {
                    var scheduler = items.getJsonObject(index);
                    // The scheduler context is flattened so its "objects" array can be read at the
                    // top level. Each listed object adds one to its agent's count.
                    if (scheduler.containsKey("scheduler.context")) {
                        scheduler.mergeIn(scheduler.getJsonObject("scheduler.context"));
                    }
                    for (var object : scheduler.getJsonArray("objects")) {
                        final var id = CommonUtil.getString(agentByObjects.get(CommonUtil.getLong(object)));
                        response.put(id, response.containsKey(id) ? response.getInteger(id) + 1 : 1);
                    }
                }
            }
            // Each runbook plugin entity adds one to the count of the agent that owns that object.
            items = RunbookPluginConfigStore.getStore().getItemsByValues("runbook.plugin.entities", ids);
            for (int index = 0; index < items.size(); index++) {
                for (var object : items.getJsonObject(index).getJsonArray("runbook.plugin.entities")) {
                    final var id = CommonUtil.getString(agentByObjects.get(CommonUtil.getLong(object)));
                    response.put(id, response.containsKey(id) ? response.getInteger(id) + 1 : 1);
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return Future.succeededFuture(response);
    }

    /**
     * Marks agent deletion as shallow for the base delete flow, which then calls afterDelete.
     */
    @Override
    protected Future<JsonObject> beforeDelete(RoutingContext routingContext) {
        return Future.succeededFuture(new JsonObject().put("shallow.delete", "yes"));
    }

    /**
     * Finishes a single-agent delete in the same way as the per-agent branch of deleteAll:
     * notifications, database delete, store and cache removal, the manager delete event, the
     * license update and object unprovisioning. It replies itself once the database delete
     * returns.
     */
    @Override
    protected Future<Void> afterDelete(JsonObject entity, RoutingContext routingContext) {
        final var id = entity.getLong("id");
        final var item = AgentConfigStore.getStore().getItem(id);
        Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("change.notification.type",EventBusConstants.ChangeNotificationType.DELETE_ARTIFACT.name()).put("id", id).put("artifact.type", GlobalConstants.BootstrapType.AGENT.name()));
        Bootstrap.vertx().eventBus().publish("change.notification",new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_AGENT.name()).put(Agent.AGENT_UUID,item.getString(Agent.AGENT_UUID)));
        // The reply is sent from this callback. The returned future has already succeeded, so the
        // caller cannot wait on the database delete.
        Bootstrap.configDBService().delete("agent", new JsonObject().put("field", "id").put("value", id), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {
            try {
                if (result.succeeded() && !result.result().isEmpty()) {
                    configStore.deleteItem(id);
                    AgentCacheStore.getStore().deleteItem(id);
                    final var object = ObjectConfigStore.getStore().getItemByAgentId(id);
                    publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.delete").put("id", id).put("session-id", routingContext.user().principal().getString("session-id")).put(Agent.AGENT_DISABLE, "yes").put("user.name", routingContext.user().principal().getString("user.name")).put(Agent.AGENT_UUID,item.getString(Agent.AGENT_UUID)));
                    final var configs = new JsonObject(item.getString(Agent.AGENT_CONFIGS));
                    if ("yes".equalsIgnoreCase(configs.getJsonObject("agent").getString("metric.agent.status"))) {
                        LicenseCacheStore.getStore().update("agents",false);
                    }
                    if (object != null) {
                        Bootstrap.vertx().eventBus().send("object.unprovision", object);
                        ObjectStatusCacheStore.getStore().updateItem(object.getLong("id"), "Down", DateTimeUtil.currentSeconds());
                    }
                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", "Request initiated to delete agent"));
                } else {
                    send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to delete %s, Possible reason: %s", APIConstants.Entity.AGENT.getName(), result.failed() ? result.cause().getMessage() : "Unknown")).put("error.code", "MD031").put("error",
                            result.failed() ? CommonUtil.formatStackTrace(result.cause().getStackTrace()) : "Unknown"));
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
                APIUtil.sendResponse(exception, routingContext);
            }
        });
        return Future.succeededFuture();
    }


    /**
     * Publishes a start command to the manager topic and replies 200 at once. The agent stays
     * marked busy after publishEvent.
     */
    private void start(RoutingContext routingContext) {
        try {
            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
            final var agent = AgentConfigStore.getStore().getItem(id);
            if (agent != null && !agent.isEmpty()) {
                LOGGER.debug(String.format("starting agent %s", id));
                // The manager topic string ends with a space, and publishEvent compares the exact
                // string, so it has to be kept as it is.
                publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.start").put("id", id).put("user.name", routingContext.user().principal().getString("user.name")).put(Agent.AGENT_DISABLE, "yes").put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)).put("session-id", routingContext.user().principal().getString("session-id")));
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", String.format("Request initiated to start %s", APIConstants.Entity.AGENT.getName())));
            } else {
                LOGGER.debug(String.format("No Agent found with id: %s", CommonUtil.getString(id)));
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", CommonUtil.getString(id))));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Publishes a stop command to the manager topic, built the same way as start.
     */
    private void stop(RoutingContext routingContext) {
        try {
            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
            final var agent = AgentConfigStore.getStore().getItem(id);
            if (agent != null && !agent.isEmpty()) {
                LOGGER.debug(String.format("stopping agent %s", id));
                publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.stop").put("id", id).put("session-id", routingContext.user().principal().getString("session-id")).put(Agent.AGENT_DISABLE, "yes").put("user.name", routingContext.user().principal().getString("user.name")).put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)));
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", String.format("Request initiated to stop %s", APIConstants.Entity.AGENT.getName())));
            } else {
                LOGGER.debug(String.format("No Agent found with id: %s", CommonUtil.getString(id)));
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", CommonUtil.getString(id))));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Publishes a restart command to the manager topic, built the same way as start.
     */
    private void restart(RoutingContext routingContext) {
        try {
            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
            var agent = AgentConfigStore.getStore().getItem(id);
            if (agent != null && !agent.isEmpty()) {
                LOGGER.debug(String.format("restarting agent %s", id));
                publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.restart").put("id", id).put("session-id", routingContext.user().principal().getString("session-id")).put(Agent.AGENT_DISABLE, "yes").put("user.name", routingContext.user().principal().getString("user.name")).put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)));
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", String.format("Request initiated to restart %s", APIConstants.Entity.AGENT.getName())));
            } else {
                LOGGER.debug(String.format("No Agent found with id: %s", CommonUtil.getString(id)));
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", CommonUtil.getString(id))));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Bulk start. Unlike the single route, the busy flag is not checked, and health agents are
     * left out.
     */
    private void startAll(RoutingContext routingContext) {
        try {
            final var agentIds = routingContext.body().asJsonObject().getJsonArray("ids");
            final var agents = AgentConfigStore.getStore().getItems(agentIds);
            if (agents != null && !agents.isEmpty()) {
                for (int index = 0; index < agents.size(); index++) {
                    final var agent = agents.getJsonObject(index);
                    if (agent != null) {
                        // Health agents are only logged. They are still counted as handled in the
                        // 200 reply.
                        if (RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", agent.getString(Agent.AGENT_UUID)) == null) {
                            LOGGER.debug(String.format("starting agent %s", agent.getLong("id")));
                            publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.start").put("session-id", routingContext.user().principal().getString("session-id")).put("id", agent.getLong("id")).put(Agent.AGENT_DISABLE, "yes").put("user.name", routingContext.user().principal().getString("user.name")).put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)));
                        } else {
                            LOGGER.debug(String.format("%s is a health agent", ObjectConfigStore.getStore().getAgentObjectName(agent.getLong("id"))));
                        }
                    }
                }
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", String.format("Request initiated to start %s", APIConstants.Entity.AGENT.getName())));
            } else {
                LOGGER.debug(String.format("No Agent found with id: %s", agentIds.toString()));
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", agentIds)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Bulk stop, built like startAll.
     */
    private void stopAll(RoutingContext routingContext) {
        try {
            final var agentIds = routingContext.body().asJsonObject().getJsonArray("ids");
            final var agents = AgentConfigStore.getStore().getItems(agentIds);
            if (agents != null && !agents.isEmpty()) {
                for (int index = 0; index < agents.size(); index++) {
                    final var agent = agents.getJsonObject(index);
                    if (agent != null) {
                        if (RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", agent.getString(Agent.AGENT_UUID)) == null) {
                            LOGGER.debug(String.format("stopping agent %s", agent.getLong("id")));
                            publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.stop").put("session-id", routingContext.user().principal().getString("session-id")).put("id", agent.getLong("id")).put(Agent.AGENT_DISABLE, "yes").put("user.name", routingContext.user().principal().getString("user.name")).put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)));
                        } else {
                            LOGGER.debug(String.format("%s is a health agent", ObjectConfigStore.getStore().getAgentObjectName(agent.getLong("id"))));
                        }
                    }
                }
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", String.format("Request initiated to stop %s", APIConstants.Entity.AGENT.getName())));
            } else {
                LOGGER.debug(String.format("No Agent found with id: %s", agentIds.toString()));
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", agentIds)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Bulk restart, built like startAll.
     */
    private void restartAll(RoutingContext routingContext) {
        try {
            final var agentIds = routingContext.body().asJsonObject().getJsonArray("ids");
            final var agents = AgentConfigStore.getStore().getItems(agentIds);
            if (agents != null && !agents.isEmpty()) {
                for (int index = 0; index < agents.size(); index++) {
                    final var agent = agents.getJsonObject(index);
                    if (agent != null) {
                        if (RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", agent.getString(Agent.AGENT_UUID)) == null) {
                            LOGGER.debug(String.format("restarting agent %s", agent.getLong("id")));
                            publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.restart").put("id", agent.getLong("id")).put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)).put(Agent.AGENT_DISABLE, "yes").put("user.name", routingContext.user().principal().getString("user.name")).put("session-id", routingContext.user().principal().getString("session-id")));
                        } else {
                            LOGGER.debug(String.format("%s is a health agent", ObjectConfigStore.getStore().getAgentObjectName(agent.getLong("id"))));
                        }
                    }
                }
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", String.format("Request initiated to restart %s", APIConstants.Entity.AGENT.getName())));
            } else {
                LOGGER.debug(String.format("No Agent found with id: %s", agentIds.toString()));
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", agentIds)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Applies an uploaded configuration file to one agent. The file is validated first, then read
     * again, stamped with the agent's UUID and handed to updateConfigs.
     */
    private void importConfigs(RoutingContext routingContext) {
        final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
        final var body = routingContext.body().asJsonObject();
        if (body != null && body.containsKey(AGENT_CONFIGURATION_FILE)) {
            doPostConfigValidation(body.getString(AGENT_CONFIGURATION_FILE), routingContext).onComplete(result -> {
                // doPostConfigValidation completes with true when the file is invalid, so only a
                // successful false result goes on. In the other case the validation step has
                // already sent a reply.
                if (result.succeeded() && !result.result()) {
                    // getUploadPath confines the name to the uploads directory. An escaping name
                    // throws and ends in an error reply.
                    try (var inputStream = new FileInputStream(getUploadPath(body.getString(AGENT_CONFIGURATION_FILE)))) {
                        JsonObject configs = new JsonObject(IOUtils.toString(Objects.requireNonNull(inputStream), StandardCharsets.UTF_8)
                        );
                        final var agent = AgentConfigStore.getStore().getItem(id);
                        if (agent != null && !agent.isEmpty()) {
                            LOGGER.debug(String.format("import config for agent %s", agent.getLong("id")));
                            // The UUID goes into the "agent" section of the imported config, so a
                            // file exported from another agent does not carry that agent's
                            // identity.
                            configs.getJsonObject("agent").put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID));
                            updateConfigs(agent, configs, routingContext.user().principal().getString("session-id"), routingContext.user().principal().getString("user.name"), body);
                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", "Request initiated to change agent configuration"));
                        } else {
                            LOGGER.debug(String.format("No Agent found with id: %s", CommonUtil.getString(id)));
                            send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", CommonUtil.getString(id))));
                        }
                    } catch (Exception exception) {
                        APIUtil.sendResponse(exception, routingContext);
                    }
                }
            });
        } else {
            send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("Missing information: %s is a required field", AGENT_CONFIGURATION_FILE)));
        }
    }

    /**
     * Pushes a configuration to an agent as an agent.config.change event, or rejects it on license
     * grounds. configs is the full target config and oldConfigs is what is stored now.
     */
    private void updateConfigs(JsonObject agent, JsonObject configs, String sessionId, String userName, JsonObject requestParameters) {
        final var oldConfigs = new JsonObject(agent.getString(AGENT_CONFIGS));
        // Rejected only when all four hold: the agent is not the one with this server's
        // registration id, the metric agent status changes, the new status is not "no", and the
        // new status is not "yes" or licensedObjectConsumed() returns false. So changing to "no"
        // always passes, and changing to "yes" needs licensedObjectConsumed() to be true.
        if (!oldConfigs.getJsonObject("agent").getString(Agent.AGENT_UUID).equalsIgnoreCase(Bootstrap.getRegistrationId()) && !oldConfigs.getJsonObject("agent").getString("metric.agent.status").equalsIgnoreCase(configs.getJsonObject("agent").getString("metric.agent.status")) && !"no".equalsIgnoreCase(configs.getJsonObject("agent").getString("metric.agent.status")) && (!"yes".equalsIgnoreCase(configs.getJsonObject("agent").getString("metric.agent.status")) || !LicenseUtil.licensedObjectConsumed())) {
            // The rejection goes out as a user notification and a session progress message, and
            // nothing is published to the agent.
            Bootstrap.vertx().eventBus().send("user.notification", new JsonObject().put("event.type", "agent").put("error.code", "MD122").put("message", String.format("Failed to update the configuration for agent %s. Possible Reason: %s", userName, "License limit exceeded")).put("status", "fail").put("copy.required", false));
            EventBusConstants.publish(sessionId, "ui.notification.object.provision.progress", new JsonObject().put("event.type", "agent").put("error.code", "MD122").put("message", String.format("Failed to update the configuration for agent %s. Possible Reason: %s", userName, "License limit exceeded")).put("status", "fail").put("copy.required", false));
            LOGGER.warn(String.format("Failed to update the configuration for agent %s. Possible Reason: %s", userName, "License limit exceeded"));
        } else {
            // When the request asks for a restart ("agent.restart.required" present and not "no"),
            // the event also lists the config sections that changed.
            if ((requestParameters.containsKey("agent.restart.required") && !requestParameters.getString("agent.restart.required").equalsIgnoreCase("no"))) {

                // A changed metric agent status updates the license cache: true when it becomes
                // "yes", false otherwise.
                if (!configs.getJsonObject("agent").getString("metric.agent.status").equalsIgnoreCase(oldConfigs.getJsonObject("agent").getString("metric.agent.status"))) {
                    LicenseCacheStore.getStore().update("agents", "yes".equalsIgnoreCase(configs.getJsonObject("agent").getString("metric.agent.status")));
                }
                var updatedAgents = new JsonArray();
                // Sections are compared by JsonObject hash code. Each differing section adds its
                // name to "agent.type". Example: only the log section changed, so the list is
                // [LOG's name].
                if (oldConfigs.getJsonObject("agent").hashCode() != configs.getJsonObject("agent").hashCode()) {
                    updatedAgents.add("agent");
                }
                if (oldConfigs.getJsonObject(Agent.AGENT_METRIC).hashCode() != configs.getJsonObject(Agent.AGENT_METRIC).hashCode()) {
                    updatedAgents.add(AgentConstants.Agent.METRIC.getName());
                }
                if (oldConfigs.getJsonObject(Agent.AGENT_LOG).hashCode() != configs.getJsonObject(Agent.AGENT_LOG).hashCode()) {
                    updatedAgents.add(AgentConstants.Agent.LOG.getName());
                }
                if (oldConfigs.getJsonObject(Agent.AGENT_PACKET).hashCode() != configs.getJsonObject(Agent.AGENT_PACKET).hashCode()) {
                    updatedAgents.add(AgentConstants.Agent.PACKET.getName());
                }
                publishEvent(new JsonObject().put("event.topic", "agent ").put("event.type", "agent.config.change").put("id", agent.getLong("id")).put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)).put(Agent.AGENT_DISABLE, "yes").put("agent.type", updatedAgents).put("session-id", sessionId).put("user.name", userName).put(Agent.AGENT_CONFIGS, configs.encodePrettily()));
            } else {
                // Without a restart request the same event is sent without "agent.type", so no
                // section list goes to the agent.
                publishEvent(new JsonObject().put("event.topic", "agent ").put("event.type", "agent.config.change").put("id", agent.getLong("id")).put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)).put(Agent.AGENT_DISABLE, "yes").put("session-id", sessionId).put("user.name", userName).put(Agent.AGENT_CONFIGS, configs.encodePrettily()));
            }
        }
    }

    /**
     * Bulk form of importConfigs. The validated file is parsed once and sent to every non-health
     * agent in "ids".
     */
    private void importConfigAll(RoutingContext routingContext) {
        final var body = routingContext.body().asJsonObject();
        if (!body.isEmpty() && body.containsKey(AGENT_CONFIGURATION_FILE)) {
            doPostConfigValidation(body.getString(AGENT_CONFIGURATION_FILE), routingContext).onComplete(result -> {
                if (result.succeeded() && !result.result()) {
                    final var agentIds = body.getJsonArray("ids");
                    try (var inputStream = new FileInputStream(getUploadPath(body.getString(AGENT_CONFIGURATION_FILE)))) {
                        final var configs = new JsonObject(IOUtils.toString(Objects.requireNonNull(inputStream), StandardCharsets.UTF_8));
                        final var agents = AgentConfigStore.getStore().getItems(agentIds);
                        if (agents != null && !agents.isEmpty()) {
                            final var userName = routingContext.user().principal().getString("user.name");
                            final var sessionId = routingContext.user().principal().getString("session-id");
                            for (int index = 0; index < agents.size(); index++) {
                                final var agent = agents.getJsonObject(index);
                                if (agent != null) {
                                    if (RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", agent.getString(Agent.AGENT_UUID)) == null) {
                                        LOGGER.debug(String.format("import config for agent %s", agent.getLong("id")));
                                        // The same configs object is reused for each agent with
                                        // its UUID overwritten, so it has to be stamped right
                                        // before each updateConfigs call.
                                        configs.getJsonObject("agent").put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID));
                                        updateConfigs(agent, configs, sessionId, userName, body);
                                    } else {
                                        LOGGER.debug(String.format("%s is a health agent", ObjectConfigStore.getStore().getAgentObjectName(agent.getLong("id"))));
                                    }
                                }
                            }
                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("session-id", routingContext.user().principal().getString("session-id")).put("result", "Request initiated to change agent configuration in bulk"));
                        } else {
                            LOGGER.debug(String.format("No Agent found with id: %s", agentIds.toString()));
                            send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD084").put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("No Agent found with id: %s", agentIds)));
                        }

                    } catch (Exception exception) {
                        APIUtil.sendResponse(exception, routingContext);
                    }
                }
            });
        } else {
            send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("session-id", routingContext.user().principal().getString("session-id")).put("message", String.format("Missing information: %s is a required field", AGENT_CONFIGURATION_FILE)));
        }
    }

    /**
     * Checks an uploaded configuration file. The result is true when it is invalid and false when
     * it can be applied. Callers go on only on false.
     */
    private Future<Boolean> doPostConfigValidation(String fileName, RoutingContext routingContext) {
        final Promise<Boolean> promise = Promise.promise();
        try (var inputStream = new FileInputStream(getUploadPath(fileName))) {
            final var configs = new JsonObject(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            // Starts as invalid, so a file missing a section stays rejected after the 400 reply
            // below.
            var invalid = true;
            // All four sections, "agent", metric, log and packet, have to be present as JSON
            // objects.
            if (!configs.isEmpty() && configs.getJsonObject("agent") != null && configs.getJsonObject(Agent.AGENT_METRIC) != null && configs.getJsonObject(Agent.AGENT_LOG) != null && configs.getJsonObject(Agent.AGENT_PACKET) != null) {
                final var requestParameters = new JsonObject();
                // The sections are flattened into one object for field-level validation. Where
                // sections share a key, the later section's value wins.
                requestParameters.mergeIn(configs.getJsonObject("agent")).mergeIn(configs.getJsonObject(Agent.AGENT_METRIC)).mergeIn(configs.getJsonObject(Agent.AGENT_LOG)).mergeIn(configs.getJsonObject(Agent.AGENT_PACKET));
                // Validated as a create request against the agent schema. The validator's return
                // value becomes the invalid flag.
                invalid = RequestValidator.validateRequest("motadata-agent", "create", routingContext, requestParameters, true, configStore);
            } else {
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD031").put("session-id", routingContext.user().principal().getString("session-id")).put("status", "fail").put("message", "Invalid Agent Config File"));
            }
            promise.complete(invalid);
        } catch (Exception exception) {
            // The promise is failed, so callers do nothing further, and the exception is sent as
            // the reply here.
            promise.fail(exception);
            APIUtil.sendResponse(exception, routingContext);
        }
        return promise.future();
    }

    /**
     * Resolves an upload name inside the uploads directory under the working directory. Example:
     * "cfg.json" gives base/cfg.json, "a/../cfg.json" normalizes to the same path, and
     * "../cfg.json" is refused.
     */
    private String getUploadPath(String fileName) throws IOException {
        final var base = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads").toAbsolutePath().normalize();
        final var file = base.resolve(fileName).normalize();
        // The check runs after normalizing, so ".." segments cannot climb out of the directory. A
        // name that resolves to the directory itself is also refused.
        if (!file.startsWith(base) || file.equals(base)) {
            throw new IOException(String.format("Invalid file name: %s", fileName));
        }
        return file.toString();
    }

    /**
     * Central dispatch for agent commands. It needs a non-empty event with both "event.type" and
     * the agent UUID, otherwise the event is only logged. It assigns a new event id, records the
     * event and routes it by topic.
     */
    private void publishEvent(JsonObject event) {
        try {
            if (!event.isEmpty() && CommonUtil.isNotNullOrEmpty(event.getString("event.type")) && CommonUtil.isNotNullOrEmpty(event.getString(Agent.AGENT_UUID))) {
                event.put("event.id", CommonUtil.newEventId());
                // A non-empty busy value is written to the agent's cache entry and its duration,
                // then announced on the UI agent channel. This is the flag validateAction later
                // checks, so it needs the event's "id".
                if (CommonUtil.isNotNullOrEmpty(event.getString(Agent.AGENT_DISABLE))) {
                    AgentCacheStore.getStore().updateItem(event.getLong("id"), AgentCacheStore.getStore().getItem(event.getLong("id")).put(Agent.AGENT_DISABLE, event.getString(Agent.AGENT_DISABLE)));
                    AgentCacheStore.getStore().updateDuration(event.getLong("id"), event.getString(Agent.AGENT_DISABLE));
                    EventBusConstants.publish("ui.notification.agent", new JsonObject().put("event.type", "agent.action").put("id", event.getLong("id")).put(Agent.AGENT_UUID, event.getString(Agent.AGENT_UUID)).put(Agent.AGENT_DISABLE, event.getString(Agent.AGENT_DISABLE)));
                }
                // user.name is taken off the event and placed on the "event.add" context. The
                // event itself travels on without it.
                final var context = new JsonObject().put("event.context", event).put("event.id", event.getLong("event.id")).put("user.name", event.remove("user.name")).put("event.type", event.getString("event.type"));
                if (event.getString("ui.event.uuid") != null) {
                    context.put("ui.event.uuid", event.getString("ui.event.uuid"));
                }
                Bootstrap.vertx().eventBus().send("event.add", context);
                // Topic strings are matched exactly, trailing space included. "agent " goes to
                // "publication" and the manager topic to its own address. Any other topic is only
                // recorded.
                if ("agent ".equalsIgnoreCase(event.getString("event.topic"))) {
                    Bootstrap.vertx().eventBus().send("publication", event);
                } else if ("motadata.manager ".equalsIgnoreCase(event.getString("event.topic"))) {
                    Bootstrap.vertx().eventBus().send("publication.motadata.manager", event);
                }
            } else {
                LOGGER.warn(String.format("failed to send event %s", event));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }


    /**
     * Enables or disables one agent by the body's "object.state" and replies when changeAgentState
     * completes.
     */
    private void updateState(RoutingContext routingContext) {
        try {
            changeAgentState(CommonUtil.getLong(routingContext.request().getParam("id")), routingContext).onComplete(result -> {
                if (result.succeeded()) {
                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s updated successfully", APIConstants.Entity.AGENT.getName())).put("id", CommonUtil.getLong(routingContext.request().getParam("id"))));
                } else {
                    send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD031").put("status", "fail").put("message", String.format("Failed to update %s, Possible reason: %s", CommonUtil.getEntitySchema(endpoint).getString("entity"), "Unknown")));
                }
            });

        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }

    }

    /**
     * Starts a state change for every id at once and replies after all of them have completed. Any
     * failure gives a 400 carrying the first cause.
     */
    private void updateStateAll(RoutingContext routingContext) {
        try {
            var futures = new ArrayList<Future<Void>>();
            JsonArray ids = routingContext.body().asJsonObject().getJsonArray("ids");
            for (var i = 0; i < ids.size(); i++) {
                futures.add(changeAgentState(ids.getLong(i), routingContext));
            }
            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {
                    send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("ids", ids).put("message", String.format("%s updated successfully", APIConstants.Entity.AGENT.getName())));
                } else {
                    send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())).put("error.code", "MD031").put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.OBJECT.getName(), result.cause().getMessage())));
                }
            });
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Changes one agent's enabled state to match the body's "object.state". A state equal to the
     * current one, or a health agent, completes at once without changes. The returned promise
     * completes after the object enable or disable request has been answered.
     */
    private Future<Void> changeAgentState(long id, RoutingContext routingContext) {
        Promise<Void> promise = Promise.promise();
        try {
            var oldItem = AgentConfigStore.getStore().getItem(id);
            var oldObjectItem = ObjectConfigStore.getStore().getItemByAgentId(id);
            // The agent's object state lives on the linked object, so it is merged into oldItem
            // before the comparison. With no object, the change fails with MD084.
            if (oldObjectItem != null) {
                if (oldObjectItem.containsKey("object.context")) {
                    oldObjectItem.mergeIn(oldObjectItem.getJsonObject("object.context"));
                    oldObjectItem.remove("object.context");
                }
                oldItem.mergeIn(oldObjectItem);
                final var parameters = routingContext.body().asJsonObject();
                if (!parameters.getString("object.state").equalsIgnoreCase(oldItem.getString("object.state"))) {
                    if (RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", oldItem.getString(Agent.AGENT_UUID)) == null) {
                        // Order matters: the agent state is written to the database, the config
                        // store is reloaded, the object is enabled or disabled, and only then are
                        // the agent commands published.
                        Bootstrap.configDBService().update("agent", new JsonObject().put("field", "id").put("value", id), new JsonObject().put(Agent.AGENT_STATE, parameters.getString("object.state")), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {
                            if (result.succeeded()) {
                                AgentConfigStore.getStore().updateItem(id).onComplete(asyncResult -> {
                                    if (asyncResult.succeeded()) {
                                        var agent = AgentConfigStore.getStore().getItem(id);
                                        // Reuses oldItem's "id", which after the merge is the
                                        // object id, not the agent id. The callback runs whether
                                        // or not the request succeeded.
                                        Bootstrap.vertx().eventBus().request(parameters.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) ? "object.enable" : "object.disable", new JsonObject().put("id", oldItem.getLong("id")).put("state", parameters.getString("object.state")).put("user.name", routingContext.user().principal().getString("user.name")), future -> {
                                            publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", parameters.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) ? "agent.enable" : "agent.disable").put("id", id).put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)).put("session-id", routingContext.user().principal().getString("session-id")).put("user.name", routingContext.user().principal().getString("user.name")).put("127.0.0.1", routingContext.request().remoteAddress().host()));
                                            // After agent.enable or agent.disable, a matching
                                            // start or stop command is published, so enabling also
                                            // starts the agent and disabling also stops it.
                                            publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", parameters.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) ? "agent.start" : "agent.stop").put("id", id).put("session-id", routingContext.user().principal().getString("session-id")).put("user.name", routingContext.user().principal().getString("user.name")).put(Agent.AGENT_UUID, agent.getString(Agent.AGENT_UUID)));
                                            promise.complete();
                                        });
                                    } else {
                                        promise.fail(asyncResult.cause());
                                    }

                                });
                            } else {
                                promise.fail(result.cause());
                            }
                        });
                    } else {
                        LOGGER.debug(String.format("%s is a health agent", ObjectConfigStore.getStore().getAgentObjectName(id)));
                        promise.complete();
                    }
                } else {
                    promise.complete();
                }
            } else {
                // Fails the promise and also replies directly with MD084, naming the missing
                // object.
                promise.fail(String.format("Item %s not found", APIConstants.Entity.OBJECT.getName()));
                send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error.code", "MD084").put("message", String.format("Item %s not found", APIConstants.Entity.OBJECT.getName())));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }
        return promise.future();
    }
}
