/*
 * Serves the metrics REST endpoint on a Vert.x router, reading metric records from
 * MetricConfigStore and object records from ObjectConfigStore. Read handlers group or filter
 * metrics in memory and reply at once. Write handlers send each record to
 * Bootstrap.configDBService() with its own promise, and join all the promises before replying.
 * After the join, MetricConfigStore.updateItems gets the ids whose database write did not fail, so
 * the in-memory store catches up with the database. Delete first asks getReferencesPreHook for
 * runbook and metric plugins that still use the object and metric type, and unprovisions only when
 * none are found.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.LicenseCacheStore;
import com.ixnemex.store.MetricCacheStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPluginConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.store.TagCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;

/**
 * The id path parameter in get, update and delete is used as an object id. The handlers look up
 * all metrics of that object through getItemsByObject rather than a single metric.
 */
public class Metric extends AbstractAPI {

    /**
     * Keys of the JSON fields in metric records and in request bodies. Other classes can refer to
     * them through these public constants.
     */
    public static final String METRIC_POLLING_TIME = "metric.polling.time";
    public static final String METRIC_OBJECT = "metric.object";
    public static final String METRIC_NAME = "metric.name";
    public static final String METRIC_CREDENTIAL_PROFILE = "metric.credential.profile";
    public static final String METRIC_CREDENTIAL_PROFILE_PROTOCOL = "metric.credential.profile.protocol";
    public static final String METRIC_TYPE = "metric.type";
    public static final String METRIC_CATEGORY = "metric.category";
    public static final String METRIC_DISCOVERY_METHOD = "metric.discovery.method";
    public static final String METRIC_PLUGIN = "metric.plugin";

    /**
     * Key of a nested JsonObject whose "objects" array holds the instances a metric polls and
     * whose "timeout" is set by updateAll.
     */
    public static final String METRIC_CONTEXT = "metric.context";

    /**
     * Compared case-insensitively with "Suspend" and with NMSConstants.State names. updateAll
     * moves INVALID to ENABLE and never overwrites a suspended state.
     */
    public final static String METRIC_STATE = "metric.state";

    private static final Logger LOGGER = new Logger(Metric.class, "api", "Metric API");


    /**
     * Passes "metrics" as the endpoint name, so init builds the paths /metrics and /metrics/:id.
     * The metric store becomes the configStore that delete queries for references.
     */
    public Metric() {
        super("metrics", MetricConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(Router router) {
        // POST /metrics goes to the private updateAll, which is a bulk update, not a create
        // handler. If one registration throws, the error is only logged and the routes after it
        // stay unregistered.
        try {
            router.get("/" + endpoint + "/:id").handler(this::get);
            router.get("/" + endpoint).handler(this::getAll);
            router.put("/" + endpoint + "/:id").handler(this::update);
            router.post("/" + endpoint).handler(this::updateAll);
            router.delete("/" + endpoint + "/:id").handler(this::delete);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected void delete(final RoutingContext routingContext) {
        try {

            // The reference check runs in two stages: the config store's own lookup, then
            // getReferencesPreHook, which adds runbook and metric plugin users of the same object
            // and metric type. The delete goes on only if the combined map is empty.
            configStore.getReferenceEntities(CommonUtil.getLong(routingContext.request().getParam("id"))).onComplete(asyncResult -> {
                if (asyncResult.succeeded()) {

                    getReferencesPreHook(routingContext, asyncResult.result()).onComplete(handler -> {
                        if (handler.succeeded() && !handler.result().isEmpty()) {

                            // The 400 reply carries the reference map under "result", so the
                            // caller can see which entities block the delete.
                            send(routingContext, new JsonObject().put("response-code", 400).put("result", handler.result()).put("message", String.format("Failed to delete %s, Possible reason: Entity is in use", APIConstants.Entity.METRIC.getName())).put("status", "fail"));

                        } else {

                            long id = CommonUtil.getLong(routingContext.request().getParam("id"));
                            // metric.type comes from the query string. If it is absent,
                            // equalsIgnoreCase(null) below is false for every metric, so nothing
                            // is unprovisioned, yet the 200 reply and the notification are still
                            // sent.
                            String metricType = routingContext.request().getParam("metric.type");

                            ArrayList<JsonObject> requests = new ArrayList<JsonObject>();

                            for (JsonObject metric : MetricConfigStore.getStore().getItemsByObject(CommonUtil.getLong(routingContext.request().getParam("id")))) {

                                if (metric.getString(Metric.METRIC_TYPE).equalsIgnoreCase(metricType)) {
                                    // Builds one unprovision request per matching metric of the
                                    // object, carrying the metric id along with the caller's
                                    // address and user name.
                                    requests.add(new JsonObject().put("remote.address", routingContext.request().remoteAddress().host()).put("id", metric.getLong("id"))
                                      .put("user.name",routingContext.user().principal().getString("user.name")));
                                }

                            }

                            // unprovision the metrics of the requested type

                            NMSConstants.updateMetrics(requests, "metric.unprovision");

                            // The reply is sent as soon as the unprovision requests are handed
                            // off, without waiting for any result from them.
                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                                    .put("id", CommonUtil.getLong(routingContext.request().getParam("id"))));

                            // send delivers the DELETE_APPLICATION notice to one consumer of the
                            // local address, whereas update uses publish to reach every consumer.
                            Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("id", id)
                                    .put("metric.type", metricType).put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_APPLICATION.name()));

                        }
                    });


                } else {

                    // Reached only when the reference lookup itself fails. The reply uses error
                    // code MD031 and includes the formatted stack trace.
                    send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail")
                            .put("message", String.format("Internal server exception, Possible reason: %s", asyncResult.cause().getMessage())).put("error.code", "MD031")
                            .put("error", CommonUtil.formatStackTrace(asyncResult.cause().getStackTrace())));
                }
            });


        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);

        }

    }

    @Override
    protected void get(RoutingContext routingContext) {

        try {

            // Set when the object is in the server category and has an object.agent key. Its
            // availability-plugin metrics are then left out of the result.
            boolean isAgent = false;

            final JsonObject object = ObjectConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

            if (object != null && object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVER.getName()) && object.containsKey("object.agent")) {

                isAgent = true;

            }

            // Maps a group key to an array of metric records. Example: a metric named "A" of type
            // "T" with two context objects ends up both under "A", as a one-element array, and
            // inside the "T" array. A metric without objects appears only under its type.
            final JsonObject consolidationMap = new JsonObject();

            for (JsonObject metricJson : MetricConfigStore.getStore().getItemsByObject(CommonUtil.getLong(routingContext.request().getParam("id")))) {

                // ignore availability plugin if server monitor is monitoring over agent.

                if (isAgent && metricJson.getString(Metric.METRIC_PLUGIN).equalsIgnoreCase(NMSConstants.MetricPlugin.AVAILABILITY.getName())) {

                    continue;

                }

                // validate application provision state.

                if (metricJson.containsKey(Metric.METRIC_CONTEXT) && metricJson.getJsonObject(Metric.METRIC_CONTEXT).getJsonArray("objects") != null && !metricJson.getJsonObject(Metric.METRIC_CONTEXT).getJsonArray("objects").isEmpty()) {

                    // The ArrayList size argument is only an initial capacity, so the array holds
                    // just this metric. A later metric with the same name replaces the entry.
                    consolidationMap.put(metricJson.getString(Metric.METRIC_NAME), new JsonArray(new ArrayList(metricJson.size())).add(metricJson));
                }

                String type = metricJson.getString(Metric.METRIC_TYPE);

                // Every type listed in CUSTOM_METRIC_TYPES is merged into a single group named
                // after the CUSTOM category.
                if (NMSConstants.CUSTOM_METRIC_TYPES.contains(metricJson.getString(Metric.METRIC_TYPE))) {

                    type = NMSConstants.Category.CUSTOM.getName();

                }

                if (consolidationMap.containsKey(type)) {

                    consolidationMap.getJsonArray(type).add(metricJson);

                } else {

                    consolidationMap.put(type, new JsonArray().add(metricJson));
                }

            }

            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                    .put("result", consolidationMap));


        } catch (Exception exception) {

            APIUtil.sendResponse(exception, routingContext);

        }
    }

    @Override
    protected void update(RoutingContext routingContext) {
        try {

            // Each element of params is a full metric record. It is written as given, keyed by its
            // own id, not by the path id.
            final JsonArray params = routingContext.body().asJsonObject().getJsonArray("params");

            final ArrayList<Future<Void>> futures = new ArrayList<Future<Void>>();

            final JsonArray ids = new JsonArray();

            for (int index = 0; index < params.size(); index++) {

                final JsonObject request = params.getJsonObject(index);

                final String plugin = request.getString(Metric.METRIC_PLUGIN);

                // Records that fail validateInstances get no promise and no id. They are skipped
                // without affecting the reply, unless every record fails validation.
                if (NMSConstants.validateInstances(plugin, request)) {

                    final Promise<Void> promise = Promise.promise();

                    futures.add(promise.future());

                    // ids starts with every attempted metric, and each failed database write
                    // removes its id. After the join, ids holds only the records that were
                    // written.
                    ids.add(request.getLong("id"));

                    final JsonArray instances = new JsonArray();

                    // For WAN link plugins, the IPSLA helper receives the empty instances array
                    // before the context objects are appended to it.
                    if (plugin != null && NMSConstants.isWANLinkMetric(plugin)) {

                        final Long object = request.getLong(METRIC_OBJECT);

                        NMSConstants.updateIPSLAMetrics(plugin, object, instances);
                    }

                    // Expects the record to carry a metric.context object. The tag store then
                    // receives the combined instance list with the plugin's instance type, or ""
                    // when the plugin has no entry in INSTANCE_TYPES.
                    if (request.getJsonObject(METRIC_CONTEXT).getJsonArray("objects") != null && !request.getJsonObject(METRIC_CONTEXT).getJsonArray("objects").isEmpty()) {

                        instances.addAll(request.getJsonObject(METRIC_CONTEXT).getJsonArray("objects"));

                    }

                    // Tags are updated before the database write starts, whatever the write's
                    // outcome turns out to be.
                    TagCacheStore.getStore().updateInstanceTags(request.getLong("id"), instances, NMSConstants.INSTANCE_TYPES.getOrDefault(request.getString(Metric.METRIC_PLUGIN), ""));

                    Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", request.getLong("id")), request, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), handler -> {

                        if (handler.succeeded()) {

                            promise.complete();

                        } else {

                            ids.remove(request.getLong("id"));

                            promise.fail(handler.cause().getMessage());

                        }

                    });

                }

            }

            // Future.join waits for every promise, even after one fails, and fails if any failed.
            // With no promises at all it succeeds, and the empty ids list then leads to the last
            // branch.
            Future.join(futures).onComplete(handler -> {

                if (handler.failed()) {

                    send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error.code", "MD031").put("message", String.format("Failed to update metric settings. Possible reason: %s", handler.cause().getMessage())));

                    if (!ids.isEmpty()) {

                        // Even on failure, the ids that were written are reloaded, so the store
                        // matches what the database now holds.
                        MetricConfigStore.getStore().updateItems(ids);

                    }

                } else if (!ids.isEmpty()) {

                    // The message names the monitor given by the path id, which is the object
                    // whose metrics were updated.
                    send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("ids", ids).put("message", String.format("Metrics for monitor %s updated successfully", ObjectConfigStore.getStore().getObjectName(CommonUtil.getLong(routingContext.request().getParam("id"))))));

                    MetricConfigStore.getStore().updateItems(ids);

                    // A body type of "delete" marks a removal of instances. Only the first params
                    // record decides the license category and supplies the instances and the
                    // object id.
                    if (routingContext.body().asJsonObject().containsKey("type") && routingContext.body().asJsonObject().getString("type").equalsIgnoreCase("delete") && params.getJsonObject(0) != null) {

                        final JsonObject request = params.getJsonObject(0);

                        if (NMSConstants.isVirtualMachineMetric(request.getString(Metric.METRIC_PLUGIN))) {

                            // The license bucket is picked by plugin family in order: virtual
                            // machine, access point, then WAN link. Other plugins touch no license
                            // count. The count passed is the size of metric.instances, with false
                            // as the third argument.
                            LicenseCacheStore.getStore().update("vms", request.getJsonArray("metric.instances").size(), false);

                        } else if (NMSConstants.isAccessPointMetric(params.getJsonObject(0).getString(Metric.METRIC_PLUGIN))) {

                            LicenseCacheStore.getStore().update("access.points", request.getJsonArray("metric.instances").size(), false);

                        } else if (NMSConstants.isWANLinkMetric(request.getString(Metric.METRIC_PLUGIN))) {

                            LicenseCacheStore.getStore().update("wan.links", request.getJsonArray("metric.instances").size(), false);

                        }


                        // publish reaches every consumer of "change.notification" with a
                        // DELETE_OBJECT notice carrying the object id and its instances.
                        Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type",
                                EventBusConstants.ChangeNotificationType.DELETE_OBJECT).put("id", params.getJsonObject(0).getLong(Metric.METRIC_OBJECT)).put("metric.instances", params.getJsonObject(0).getJsonArray("metric.instances")));

                    }

                } else {

                    // Reached when the join succeeded but ids is empty, meaning no params record
                    // passed validateInstances.
                    send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error.code", "MD031").put("message", String.format("Failed to update metric settings. Possible reason: %s", "Application is provisioned into system with selected object")));

                }

            });

        } catch (Exception exception){

            APIUtil.sendResponse(exception,routingContext);
        }

    }

    @Override
    protected void getAll(RoutingContext routingContext) {

        try {

            // filter is a JSON query parameter. It must contain object.type; otherwise the 400
            // MD022 reply below is sent.
            final JsonObject filter = JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter")));


            if (filter != null && filter.containsKey("object.type")) {


                final JsonArray result = new JsonArray();

                // With metric.name the result holds object records; without it, the result holds
                // metric records. The shape of result therefore depends on the filter.
                if (filter.containsKey(Metric.METRIC_NAME)) {


                    // flatItems collects the metric.object values of metrics with the given name.
                    // Those object ids are then resolved to objects and narrowed to the requested
                    // object type.
                    final JsonArray response = ObjectConfigStore.getStore().getItems(MetricConfigStore.getStore().flatItems(Metric.METRIC_NAME, filter.getString(Metric.METRIC_NAME), METRIC_OBJECT));

                    if (response != null) {

                        for (int index = 0; index < response.size(); index++) {

                            final JsonObject object = response.getJsonObject(index);

                            if (object.getString("object.type").equalsIgnoreCase(filter.getString("object.type"))) {


                                result.add(object);
                            }


                        }


                    }
                } else {


                    // Works in the reverse direction: the ids of objects of the requested type
                    // select their metrics.
                    final JsonArray response = MetricConfigStore.getStore().getItemsByValues(METRIC_OBJECT, ObjectConfigStore.getStore().flatItems("object.type", filter.getString("object.type"), "id"));

                    final JsonArray metricNames = new JsonArray();

                    for (int index = 0; index < response.size(); index++) {

                        final JsonObject metricJson = response.getJsonObject(index);


                        // Keeps only the first metric per name. Example: three routers that each
                        // have a "CPU" metric yield one "CPU" record, the one returned first.
                        if (!metricNames.contains(metricJson.getString(METRIC_NAME))) {

                            metricNames.add(metricJson.getString(METRIC_NAME));

                            result.add(metricJson);

                        }

                    }

                }

                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                        .put("result", result));

            } else {

                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail")
                        .put("error.code", "MD022").put("message", "Connection failure: Invalid input parameters"));

            }

        } catch (Exception exception){

            APIUtil.sendResponse(exception,routingContext);
        }
    }

    private void updateAll(RoutingContext routingContext) {

        try {

            // The presence of credential.profile.protocol picks the mode: either credential
            // profile reassignment across objects, or polling settings for one metric name on the
            // listed objects.
            final JsonObject request = routingContext.body().asJsonObject();

            if (request.containsKey("credential.profile.protocol")) {

                final JsonArray params = request.getJsonArray("params");

                request.remove("params");

                final ArrayList<Future<Void>> futures = new ArrayList<Future<Void>>();

                final JsonArray ids = new JsonArray();

                // SNMP v1/v2c and v3 count as one family, so a new SNMP profile of either version
                // can replace an existing profile of either version.
                boolean isSNMP = request.getString("credential.profile.protocol").equalsIgnoreCase(NMSConstants.Protocol.SNMPV1V2c.getName()) || request.getString("credential.profile.protocol").equalsIgnoreCase(NMSConstants.Protocol.SNMPV3.getName());

                for (int index = 0; index < params.size(); index++) {

                    final JsonObject credential = params.getJsonObject(index);

                    // Each params entry names an object, a credential profile id and a metric
                    // type. Every metric of that object that has both a protocol and a type is
                    // checked.
                    for (JsonObject metric : MetricConfigStore.getStore().getItemsByObject(credential.getLong(Metric.METRIC_OBJECT))) {


                        if (metric.getString(Metric.METRIC_CREDENTIAL_PROFILE_PROTOCOL) != null && metric.getString(Metric.METRIC_TYPE) != null) {


                            boolean isValid = false;

                            if (isSNMP) {

                                isValid = metric.getString(Metric.METRIC_CREDENTIAL_PROFILE_PROTOCOL).equalsIgnoreCase(NMSConstants.Protocol.SNMPV1V2c.getName()) || metric.getString(Metric.METRIC_CREDENTIAL_PROFILE_PROTOCOL).equalsIgnoreCase(NMSConstants.Protocol.SNMPV3.getName());

                            } else {

                                // For non-SNMP protocols, only metrics whose type equals the
                                // entry's metric.type get the new profile.
                                isValid = metric.getString(Metric.METRIC_TYPE).equalsIgnoreCase(credential.getString(Metric.METRIC_TYPE));

                            }

                            if (isValid) {

                                final Promise<Void> promise = Promise.promise();

                                futures.add(promise.future());

                                ids.add(metric.getLong("id"));

                                // Only the changed fields are sent, unlike the other mode, which
                                // writes the whole record.
                                JsonObject updateJson = new JsonObject().put(Metric.METRIC_CREDENTIAL_PROFILE, credential.getLong(Metric.METRIC_CREDENTIAL_PROFILE));

                                if (isSNMP && request.getString("credential.profile.protocol") != null) {

                                    updateJson.put(Metric.METRIC_CREDENTIAL_PROFILE_PROTOCOL, request.getString("credential.profile.protocol"));

                                }

                                // A metric in INVALID state is set to ENABLE together with the new
                                // profile.
                                if (metric.getString(Metric.METRIC_STATE).equalsIgnoreCase(NMSConstants.State.INVALID.name())) {

                                    updateJson.put(Metric.METRIC_STATE, NMSConstants.State.ENABLE.name());

                                }

                                Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", metric.getLong("id")), updateJson, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), handler -> {

                                    if (handler.succeeded()) {

                                        promise.complete();

                                        // After a successful write, metrics not discovered INLINE
                                        // are added to MetricCacheStore, using the polling time
                                        // from the record as it was read before the update.
                                        if (!metric.getString(Metric.METRIC_DISCOVERY_METHOD).equalsIgnoreCase(NMSConstants.DiscoveryMethod.INLINE.name())) {

                                            MetricCacheStore.getStore().addMetric(metric.getLong("id"), metric.getInteger(Metric.METRIC_POLLING_TIME));

                                        }

                                    } else {

                                        // Removing the id keeps the failed metric out of the store
                                        // reload after the join.
                                        ids.remove(metric.getLong("id"));

                                        promise.fail(handler.cause().getMessage());

                                    }

                                });


                            }
                        }


                    }
                }

                // The reply reports 500 if any update failed, yet the reload below still runs for
                // the ids that succeeded.
                Future.join(futures).onComplete(handler -> {

                    if (handler.succeeded()) {

                        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s updated successfully", APIConstants.Entity.CREDENTIAL_PROFILES.getName())));

                    } else {

                        send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.CREDENTIAL_PROFILES.getName(), handler.cause().getMessage())));

                    }

                    if (!ids.isEmpty()) {

                        // updateItems runs in executeBlocking with ordered set to false. The
                        // blocking promise completes whatever updateItems returns, and the result
                        // handler is empty, so a reload failure is not reported.
                        Bootstrap.vertx().executeBlocking(promise -> {

                            MetricConfigStore.getStore().updateItems(ids).onComplete(handler1 -> promise.complete());

                        }, false, result -> {

                        });

                    }
                });


            } else {

                // In this mode ids are object ids. metric.name is removed from the body and used
                // with them to select the metrics to change.
                final JsonArray ids = request.getJsonArray("ids");

                request.remove("ids");

                final ArrayList<Future<Void>> futures = new ArrayList<Future<Void>>();

                final JsonArray metricIds = new JsonArray();


                MetricConfigStore.getStore().flatItemsByMultipleValues(Metric.METRIC_NAME, CommonUtil.getString(request.remove(Metric.METRIC_NAME)), Metric.METRIC_OBJECT, ids).forEach((JsonObject object) -> {

                    final Promise<Void> promise = Promise.promise();

                    futures.add(promise.future());

                    // A metric in "Suspend" state, in any letter case, keeps that state; every
                    // other metric takes the requested state.
                    if (!object.getString(Metric.METRIC_STATE).equalsIgnoreCase("Suspend")) {

                        object.put(Metric.METRIC_STATE, request.getString(Metric.METRIC_STATE));

                    }

                    object.put(Metric.METRIC_POLLING_TIME, request.getInteger(Metric.METRIC_POLLING_TIME));

                    // If the record has no metric.context, the timeout goes into a detached
                    // default object and is not written.
                    object.getJsonObject(Metric.METRIC_CONTEXT, new JsonObject()).put("timeout", request.getInteger("timeout"));

                    Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", object.getLong("id")), object, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), handler -> {

                        if (handler.succeeded()) {

                            // Unlike ids in the other branches, metricIds is filled only on
                            // success. It ends up with the same meaning: the records that were
                            // written.
                            metricIds.add(object.getLong("id"));

                            promise.complete();

                        } else {

                            promise.fail(handler.cause().getMessage());

                        }

                    });


                });


                Future.join(futures).onComplete(handler -> {

                    if (handler.succeeded()) {

                        // The reply echoes the requested object ids, not the ids of the metrics
                        // that were updated.
                        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s updated successfully", APIConstants.Entity.METRIC.getName()))
                                .put("ids", ids));

                    } else {

                        send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.METRIC.getName(), handler.cause().getMessage())));

                    }

                    if (!metricIds.isEmpty()) {

                        Bootstrap.vertx().executeBlocking(promise -> {

                            MetricConfigStore.getStore().updateItems(metricIds).onComplete(handler1 -> promise.complete());

                        }, false, result -> {

                        });
                    }

                });

            }
        } catch (Exception exception) {

            APIUtil.sendResponse(exception,routingContext);

        }

    }

    @Override
    protected Future<JsonObject> getReferencesPreHook(final RoutingContext routingContext, final JsonObject response) {

        try {

            // Entities are matched on the path id, the same object id that delete uses.
            JsonArray configs = RunbookPluginConfigStore.getStore().getItemsByMultiValueFieldAny("runbook.plugin.entities", new JsonArray().add(CommonUtil.getLong(routingContext.request().getParam("id"))));

            if (!configs.isEmpty()) {

                for (int index = 0; index < configs.size(); index++) {

                    final JsonObject config = configs.getJsonObject(index);

                    final JsonObject context = config.getJsonObject("runbook.plugin.context");

                    if (context.containsKey(Metric.METRIC_TYPE) && context.getString(Metric.METRIC_TYPE).equalsIgnoreCase(routingContext.request().getParam("metric.type"))) {

                        // computeIfAbsent creates the list only once, so two matching runbooks
                        // "r1" and "r2" end up as one array ["r1","r2"] under the runbook plugin
                        // entity name.
                        response.getMap().computeIfAbsent(APIConstants.Entity.RUNBOOK_PLUGIN.getName(), value -> new JsonArray());

                        response.getJsonArray(APIConstants.Entity.RUNBOOK_PLUGIN.getName()).add(config.getString("runbook.plugin.name"));

                    }

                }
            }

            // for metric plugin delete validation

            configs = MetricPluginConfigStore.getStore().getItemsByMultiValueFieldAny("metric.plugin.entities", new JsonArray().add(CommonUtil.getLong(routingContext.request().getParam("id"))));

            if (!configs.isEmpty()) {

                for (int index = 0; index < configs.size(); index++) {

                    final JsonObject config = configs.getJsonObject(index);

                    final JsonObject context = config.getJsonObject("metric.plugin.context");

                    if (context.containsKey(Metric.METRIC_TYPE) && context.getString(Metric.METRIC_TYPE).equalsIgnoreCase(routingContext.request().getParam("metric.type"))) {

                        // Metric plugins are grouped the same way under their own entity name, so
                        // both kinds can appear in one reply.
                        response.getMap().computeIfAbsent(APIConstants.Entity.METRIC_PLUGIN.getName(), value -> new JsonArray());

                        response.getJsonArray(APIConstants.Entity.METRIC_PLUGIN.getName()).add(config.getString("metric.plugin.name"));

                    }

                }
            }

        } catch (Exception exception) {

            // Errors are only logged, and the map gathered so far is still returned.
            LOGGER.error(exception);

        }

        // The returned future always succeeds, so delete decides only on whether the map is empty.
        return Future.succeededFuture(response);

    }

}
