package com.ixnemex.eventbus;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.store.DependencyMapperConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class UIActionEventHandler extends AbstractVerticle {
    private static final Logger LOGGER = new Logger(UIActionEventHandler.class, "event-bus", "UI Action Event Handler");
    private final static DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(300000);

    private void handleTopologyPluginTest(Message<Object> message) {

        var event = (JsonObject) message.body();

        var eventId = CommonUtil.newEventId();

        event.put("event.id", eventId);

        try {
            var object = ObjectConfigStore.getStore().getItem(event.getLong("id"));

            if (object.getJsonObject("object.context") != null) {

                object.mergeIn(object.getJsonObject("object.context"));

                object.remove("object.context");
            }

            vertx.eventBus()
                    .send("event.add",
                            new JsonObject().put("event.context", event)
                                    .put("event.type", "ui.action.topology.plugin.test")
                                    .put("event.state", "queued")
                                    .put("user.name", event.getString("user.name"))
                                    .put("event.id", eventId)
                    );

            var status = ObjectStatusCacheStore.getStore().getItem(object.getLong("id"));

            event.mergeIn(object);

            if (event.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) &&
                    (status == null || status.equalsIgnoreCase("Up")
                    )) { // status may be null, so null or up is accepted

                if (event.containsKey("topology.plugin.context")) {
                    event.mergeIn(event.getJsonObject("topology.plugin.context"));

                    event.remove("topology.plugin.context");
                }

                event.put("metric.discovery.method", NMSConstants.DiscoveryMethod.valueOf(object.getString("object.discovery.method")) == NMSConstants.DiscoveryMethod.AGENT ? NMSConstants.DiscoveryMethod.AGENT.name() : NMSConstants.DiscoveryMethod.REMOTE.name())
                        .put("event.type", "topology");

                enrich(event, "metric.type", "topology.plugin.credential.profile", NMSConstants.Type.SNMP_DEVICE.getName());

                event.put("id", object.getLong("id"))
                        .put("event", "ui.action.topology.plugin.test")
                        .put("event.type", "topology")
                        .put(".reply", "yes");


                var pluginEngine = PluginEngineConstants.getPluginEngine(event);

                if (pluginEngine != null) {

                    event.put("plugin.engine", pluginEngine);
                }

                vertx.eventBus()
                        .send("event.progress.update", new JsonObject()
                                .put("event.id", eventId)
                                .put("event.context", event)
                        );

                EventBusConstants.startEvent(eventId, Thread.currentThread().getName());

                vertx.eventBus()
                        .request("router", event, DELIVERY_OPTIONS, response -> onTopologyPluginReply(event, response));

            } else{
                event.put("status", "fail")
                        .put("error.code", "MD084")
                        .put("message", String.format("Topology Plugin test failed, Possible reason: %s", "Either Monitor is disabled or down"));

                notify(event, "ui.action.topology.plugin.test");
            }

        }
        catch (Exception exception) {
            LOGGER.error(exception);

            event.put("status", "fail")
                    .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                    .put("error.code", "MD031")
                    .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));

            notify(event, "ui.action.topology.plugin.test");
        }

    }

    private void onTopologyPluginReply(JsonObject event, AsyncResult<Message<Object>> reply) {
        try {
            if (reply.succeeded()) {
                event.mergeIn((JsonObject) reply.result().body());

                ErrorMessageConstants.extractError(event);

                if (event.containsKey("status") && event.getString("status").equalsIgnoreCase("succeed")) {


                    event.put("message", "Topology Plugin tested successfully");

                } else {
                    ErrorMessageConstants.extractErrorCode(event, "Topology Plugin test failed, Possible reason: %s", "MD073", null, null);

                }
            } else {
                event.put("status", "fail")
                        .put("error.code", "MD031")
                        .put("message", String.format("Topology Plugin test failed, Possible reason: %s", reply.cause().getMessage()))
                        .put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace()));

            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        notify(event, "ui.action.topology.plugin.test");
    }

    private void handleRunbookPluginTest(Message<Object> message) {

        var event = (JsonObject) message.body();

        try {

            var entities = new JsonArray();

            if (event.containsKey("id")) {
                entities.add(event.getLong("id"));
            } else if (event.containsKey("event.source")) {
                entities.add(event.getString("event.source"));
            } else {
                entities.addAll(event.getJsonArray("runbook.plugin.entities"));
            }

            for (int index = 0; index < entities.size(); index++) {
                var context = event.copy();

                var eventId = CommonUtil.newEventId();

                context.put("event.id", eventId); // generate event id for each entity

                context.put("runbook.plugin.entities", new JsonArray().add(entities.getValue(index)));

                vertx.eventBus()
                        .send("event.add", new JsonObject().put("event.context", context)
                                .put("event.type", "ui.action.runbook.plugin.test")
                                .put("event.state", "queued")
                                .put("user.name", context.getString("user.name"))
                                .put("event.id", eventId));

                context.put("event.type", "runbook");

                if (context.getString("runbook.plugin.entity.type").equalsIgnoreCase("event.source")) {

                    context.put("object.discovery.method", NMSConstants.DiscoveryMethod.REMOTE.name());
                }


                var pluginContext = context.getJsonObject("runbook.plugin.context");

                if (pluginContext.getValue("timeout") != null) {
                    pluginContext.put("request.timeout", pluginContext.getLong("timeout") * entities.size() + 1L);
                } else {
                    pluginContext.put("timeout", 60L);
                }

                context.put("event", "ui.action.runbook.plugin.test").put(".reply", "yes");

                if (context.containsKey("runbook.plugin.entity.type") && context.getString("runbook.plugin.entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {
                    context.put("runbook.plugin.entity.type", APIConstants.Entity.OBJECT.getName());
                }

                vertx.eventBus()
                        .send("event.progress.update", new JsonObject()
                                .put("event.id", eventId)
                                .put("event.context", context)
                        );

                vertx.eventBus()
                        .request("runbook", context, pluginContext.containsKey("request.timeout") && pluginContext.getLong("request.timeout") > 0 ? new DeliveryOptions().setSendTimeout(TimeUnit.SECONDS.toMillis(pluginContext.getLong("request.timeout"))) : DELIVERY_OPTIONS, response -> onRunbookPluginReply(context, response));

            }


        } catch (Exception exception) {
            LOGGER.error(exception);
            event.put("status", "fail")
                    .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                    .put("error.code", "MD031")
                    .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));

            notify(event, "ui.action.runbook.plugin.test");
        }
    }

    private void onRunbookPluginReply(JsonObject context, AsyncResult<Message<Object>> reply) {
        try {
            if (reply.succeeded()) {
                context.mergeIn((JsonObject) reply.result().body());

                var replyContexts = context.getJsonArray("event.reply.contexts");

                if (replyContexts != null && !replyContexts.isEmpty()) {

                    context.mergeIn(CommonUtil.removeSensitiveFields(replyContexts.getJsonObject(0), true));

                    ErrorMessageConstants.extractError(context);

                    if (context.containsKey("status") && context.getString("status").equalsIgnoreCase("succeed")) {

                        context.put("message", "Runbook Plugin tested successfully");

                    } else {
                        context.put("status", "fail").put("error.code", "MD106");
                    }
                } else {
                    context.put("status", "fail")
                            .put("error.code", "MD031")
                            .put("message", String.format("Runbook Plugin failed, Possible reason: %s", "reply contexts not found"));
                }
            } else {
                context.put("status", "fail")
                        .put("error.code", "MD031")
                        .put("message", String.format("Runbook Plugin failed, Possible reason: %s", reply.cause().getMessage()))
                        .put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace()));

            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        if (CommonUtil.debugEnabled()) {
            LOGGER.debug("Runbook was executed for " + context.getString("runbook.plugin.name") + " status : " + context.getString("status") + " Message : " + context.getString("message"));
        }

        notify(context, "ui.action.runbook.plugin.test");
    }

    private void handleMetricPluginTest(Message<Object> message) {

        var event = (JsonObject) message.body();

        var entities = new JsonArray();

        JsonObject pluginContext = event.containsKey("metric.plugin.context") ? event.getJsonObject("metric.plugin.context") : null;

        if (event.getString("metric.plugin.entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName()) || event.containsKey("id")) {
            entities.add(event.getLong("id"));
        } else {
            entities.addAll(event.getJsonArray("metric.plugin.entities"));
        }


        for (int index = 0; index < entities.size(); index++) {

            var context = event.copy();

            var eventId = CommonUtil.newEventId();

            context.put("event.id", eventId);

            try {

                var object = ObjectConfigStore.getStore().getItem(entities.getLong(index));

                if (object.getJsonObject("object.context") != null) {

                    object.mergeIn(object.getJsonObject("object.context"));

                    object.remove("object.context");
                }

                vertx.eventBus()
                        .send("event.add",
                                new JsonObject().put("event.context", context)
                                        .put("event.type", "ui.action.metric.plugin.test")
                                        .put("event.state", "queued")
                                        .put("user.name", context.getString("user.name"))
                                        .put("event.id", eventId));

                var status = ObjectStatusCacheStore.getStore().getItem(object.getLong("id"));

                context.mergeIn(object);

                if (context.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && (status == null || status.equalsIgnoreCase("Up"))) // status may be null, so null or up is accepted
                {

                    if (pluginContext != null && pluginContext.containsKey("metric.plugin.credential.profile")) {
                        context.put("metric.plugin.credential.profile", pluginContext.getLong("metric.plugin.credential.profile"));
                    }

                    context.put("event.type", "metric.poll");

                    enrich(context, "metric.plugin.type", "metric.plugin.credential.profile", context.getString("object.type"));

                    if (pluginContext != null) {
                        context.mergeIn(pluginContext);
                        context.remove("metric.plugin.context");
                    }

                    context.put("timeout", context.getLong("timeout", 60L));

                    if (context.getString("url.endpoint") != null) {
                        context.put("object.target", context.getString("object.target") + context.getString("url.endpoint"));
                    }

                    context.put("id", CommonUtil.newId())
                            .put("event", "ui.action.metric.plugin.test")
                            .put("metric.plugin", NMSConstants.MetricPlugin.valueOfName(!context.getString("metric.plugin.protocol").equalsIgnoreCase(NMSConstants.TopologyPluginType.SNMP.getName()) ? context.getString("metric.plugin.protocol") : NMSConstants.MetricPlugin.SNMP_METRIC.getName()).getName());

                    vertx.eventBus()
                            .send("event.progress.update", new JsonObject()
                                    .put("event.id", eventId)
                                    .put("event.context", context)
                            );

                    EventBusConstants.startEvent(eventId, Thread.currentThread().getName());

                    vertx.eventBus().send("router", context);

                } else {
                    context.put("status", "fail")
                            .put("error.code", "MD084")
                            .put("message", String.format("Metric Plugin test failed, Possible reason: %s", "Either Monitor is disabled or down"));

                    notify(context, "ui.action.metric.plugin.test");

                }
            } catch (Exception exception) {
                LOGGER.error(exception);

                context.put("status", "fail")
                        .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                        .put("error.code", "MD031")
                        .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));

                notify(context, "ui.action.metric.plugin.test");
            }
        }

    }

    private void handleTopologyParentFetch(Message<Object> message) {

        var event = (JsonObject) message.body();

        try {
            var category = event.getString("object.category");

            if (category.equalsIgnoreCase(NMSConstants.Category.NETWORK.getName())) {

                EventBusConstants.publish(event.getString("session-id"), "ui.action.topology.parent.fetch",
                        event.put("dependency.parent", DependencyMapperConfigStore.getStore().getParents()));

            } else {

                var hierarchy = new AtomicBoolean(true);

                if (category.equalsIgnoreCase(NMSConstants.Category.CLOUD.getName())) {

                    event.put("dependency.parent", ObjectConfigStore.getStore().flatItemsByValues("object.type", new JsonArray().add(NMSConstants.Type.AWS_CLOUD.getName()).add(NMSConstants.Type.AZURE_CLOUD.getName()), "id"));

                } else if (category.equalsIgnoreCase(NMSConstants.Category.VIRTUALIZATION.getName())) {
                    event.put("dependency.parent", ObjectConfigStore.getStore().flatItemsByValues("object.type", new JsonArray(NMSConstants.VIRTUALIZATION_TYPES.stream().map(CommonUtil::getString).collect(Collectors.toList())), "id"));

                } else if (category.equalsIgnoreCase(NMSConstants.Category.HCI.getName())) {

                    event.put("dependency.parent", ObjectConfigStore.getStore().flatItemsByValues("object.type", new JsonArray(NMSConstants.HCI_TYPES.stream().map(CommonUtil::getString).collect(Collectors.toList())), "id"));

                } else if (category.equalsIgnoreCase(NMSConstants.Category.SDN.getName())) {

                    event.put("dependency.parent", ObjectConfigStore.getStore().flatItemsByValues("object.type", new JsonArray().add(NMSConstants.Type.CISCO_VMANAGE.getName()).add(NMSConstants.Type.CISCO_VEDGE.getName()), "id"));

                } else if (category.equalsIgnoreCase(NMSConstants.Category.OTHER.getName())) {

                    hierarchy.set(false); // UCS parents use a flat dependency query to check for any relation at all

                    event.put("dependency.parent", ObjectConfigStore.getStore().flatItems("object.type", NMSConstants.Type.CISCO_UCS.getName(), "id"));
                }
                if (event.getJsonArray("dependency.parent") != null) {
                    var parents = new JsonArray();

                    var futures = new ArrayList<Future<Void>>();

                    for (var parent : event.getJsonArray("dependency.parent")) {
                        var future = Promise.<Void>promise();

                        futures.add(future.future());

                        vertx.eventBus().request("dependency.query", new JsonObject().put("entity.id", CommonUtil.getLong(parent)).put("object.category", category).put(".reply", "yes").put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("recursive.dependencies", "no").put("dependency.format", hierarchy.get() ? AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName() : AIOpsConstants.DependencyFormat.FLAT.getName()), DELIVERY_OPTIONS, response -> onDependencyQueryReply(hierarchy, parents, parent, future, response));
                    }

                    Future.join(futures).onComplete(response -> publishParents(event, parents, response));

                } else {
                    EventBusConstants.publish(event.getString("session-id"), "ui.action.topology.parent.fetch",
                            event.put("dependency.parent", new JsonArray(new ArrayList<>(1))));
                }

            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    private static void publishParents(JsonObject event, JsonArray parents, AsyncResult<CompositeFuture> response) {
        EventBusConstants.publish(event.getString("session-id"), "ui.action.topology.parent.fetch",
                event.put("dependency.parent", parents));
    }

    private static void onDependencyQueryReply(AtomicBoolean hierarchy, JsonArray parents, Object parent, Promise<Void> future, AsyncResult<Message<Object>> response) {
        try {
            if (response.succeeded()) {

                var valid = true;

                var reply = (JsonObject) response.result().body();

                if (hierarchy.get()) {

                    var result = reply.getJsonObject("result");

                    if (result != null) {
                        if (result.getJsonArray("dependency.children") == null || result.getJsonArray("dependency.children").isEmpty()) {
                            valid = false;
                        }
                    }

                } else {
                    var validate = false;

                    var flat = reply.getJsonArray("result");

                    if (flat != null) {
                        for (var tolopogyIndex = 0; tolopogyIndex < flat.size(); tolopogyIndex++) {
                            var topology = flat.getJsonObject(tolopogyIndex);

                            if (topology.containsKey("dependency.destination")) {
                                validate = true;
                                break;
                            }
                        }
                    }

                    if (!validate) {
                        valid = false;
                    }
                }

                if (valid) {
                    parents.add(parent);
                }
            }


        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        future.complete();
    }

    private void handleTopologyHierarchyFetch(Message<Object> message) {

        var event = (JsonObject) message.body();

        Promise<JsonObject> future = Promise.promise();

        try {
            event.put("event.type", "ui.action.topology.hierarchy.fetch").put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName());

            vertx.eventBus().request("dependency.query", event, DELIVERY_OPTIONS, response -> onHierarchyQueryReply(future, event, response));

        } catch (Exception exception) {

            LOGGER.error(exception);

            future.complete(event.put("status", "fail").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031").put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }

        future.future().onComplete(response -> publishHierarchy(event, future, response));
    }

    private static void publishHierarchy(JsonObject event, Promise<JsonObject> future, AsyncResult<JsonObject> response) {
        EventBusConstants.publish(event.getString("session-id"), "ui.action.topology.hierarchy.fetch", future.future().result());
    }

    private static void onHierarchyQueryReply(Promise<JsonObject> future, JsonObject event, AsyncResult<Message<Object>> response) {
        if (response.succeeded()) {
            future.complete((JsonObject) response.result().body());

        } else {
            future.complete(event.put("status", "fail").put("error", CommonUtil.formatStackTrace(response.cause().getStackTrace())).put("error.code", "MD031"));
        }
    }

    private void forwardTrackerStreamContext(Message<Object> message) {
        vertx.eventBus().send("tracker.stream.context", message.body());
    }

    private void forwardTrackerStreamStop(Message<Object> message) {
        vertx.eventBus().send("tracker.stream.stop", message.body());
    }

    private void forwardTrackerStreamStart(Message<Object> message) {
        vertx.eventBus().send("tracker.stream.start", message.body());
    }

}
