/*
 * Serves the REST endpoints for monitored objects under the "objects" endpoint on a Vert.x router.
 * Reads come from ObjectConfigStore, joined with metric, scheduler, tag, group and credential data
 * from the other config stores. State changes, provisioning and unprovisioning are handed to
 * event-bus addresses such as object.enable, object.provision and object.unprovision. init
 * registers the handlers. The overridden hooks (getReferencesPreHook, beforeUpdate, afterUpdate,
 * beforeDelete, afterDelete, getAll, get, deleteAll) plug into the flows of AbstractAPI. Bulk
 * handlers fan out one event-bus request or database write per id and gather them with Future.join
 * before sending a single reply. Updates end with notify, which announces the changed object to
 * local listeners and to the publication address.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.DiscoveryConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * REST handler for object records, built on the generic endpoint plumbing of AbstractAPI and keyed
 * on the field names declared below.
 */
public class AIOpsObject extends AbstractAPI {



  /**
   * Binds the endpoint name "objects" to the object config store, so every route below is rooted
   * at "/objects" and the inherited configStore field reads objects.
   */
  public AIOpsObject() {

    super("objects", ObjectConfigStore.getStore(), LOGGER);
  }

  /**
   * Field names used as keys in object records, request bodies and filters; the store queries and
   * event payloads in this class all rely on these exact strings.
   */
  public static final String OBJECT_EVENT_PROCESSORS = "object.event.processors";
  public static final String OBJECT_NAME = "object.name";
  public static final String OBJECT_TYPE = "object.type";
  public static final String OBJECT_CATEGORY = "object.category";
  public static final String OBJECT_CONTEXT = "object.context";
  public static final String OBJECT_IP = "object.ip";
  public static final String OBJECT_ID = "object.id";
  public static final String OBJECT_VENDOR = "object.vendor";
  public static final String OBJECT_INSTANCES = "object.instances";
  public static final String OBJECT_PARENT_IP = "object.parent.ip";
  public static final String OBJECT_SYSTEM_OID = "object.system.oid";
  public static final String OBJECT_SNMP_DEVICE_CATALOG = "object.snmp.device.catalog";
  public static final String OBJECT_CREATION_TIME = "object.creation.time";
  public static final String OBJECT_CREATION_TIME_SECONDS = "object.creation.time.seconds";
  public static final String OBJECT_MODIFICATION_TIME = "object.modification.time";
  public static final String OBJECT_TARGET = "object.target";
  public static final String OBJECT_HOST = "object.host";
  public static final String OBJECT_ACCOUNT_ID = "object.account.id";
  public static final String OBJECT_GROUPS = "object.groups";
  public static final String OBJECT_CREDENTIAL_PROFILE = "object.credential.profile";
  public static final String OBJECT_BUSINESS_HOUR_PROFILE = "object.business.hour.profile";
  public static final String OBJECT_STATE = "object.state";
  public static final String OBJECT_DISCOVERY_METHOD = "object.discovery.method";
  public static final String OBJECT_AGENT = "object.agent";
  public static final String OBJECT_SCHEDULER = "object.scheduler";
  public static final String OBJECT_REGION = "object.region";
  public static final String OBJECT_RESOURCE_GROUP = "object.resource.group";
  public static final String OBJECT_CUSTOM_FIELDS = "object.custom.fields";

  public static final String OBJECT_SYSTEM_TAGS = "object.system.tags";
  public static final String OBJECT_USER_TAGS = "object.user.tags";
  public static final String OBJECT_TAGS = "object.tags";
  public static final String OBJECT_MAKE_MODEL = "object.make.model";
  /**
   * Shared logger for this API; errors caught in handlers that do not reply through APIUtil are
   * only recorded here.
   */
  private static final Logger LOGGER = new Logger(AIOpsObject.class, "api", "Object API");

  @Override
  public void init(Router router) {
    try {
      // The base init receives a set holding only "get", and the read routes are then registered
      // here with this class's own getAll and get handlers.
      super.init(router, Set.of("get"));
      router.get().path("/" + endpoint).handler(this::getAll);
      router.get().path("/" + endpoint + "/:id").handler(this::get);
      // The single-object state change uses PUT on /objects/:id/state, while the bulk variant
      // below uses POST on /objects/state with an ids array in the body.
      router.put().path("/" + endpoint + "/:id/state").handler(this::updateState);
      router.post().path("/" + endpoint + "/state").handler(this::updateStates);
      router.post().path("/" + endpoint + "/provision").handler(this::provision);
      router.post().path("/" + endpoint + "/update").handler(this::updateAll);
      router.get().path("/" + endpoint + "/:id/references").handler(this::getReferences);
    } catch (Exception exception) {
      LOGGER.error(exception);
    }
  }

  @Override
  protected Future<JsonObject> getReferencesPreHook(RoutingContext routingContext, JsonObject result) {
    try {
      // The id path parameter identifies the object whose references were already collected by the
      // base flow into result.
      long id = CommonUtil.getLong(routingContext.request().getParam("id"));

      // topology schedulers that use this object as a plugin entry point also count as references
      var schedulers =
        SchedulerConfigStore.getStore().getItemsByMapMultiValueField("scheduler.context", "topology.plugin.entry.points", id);

      // Matching schedulers are appended to any scheduler references already present, creating the
      // array first, so both sources appear under the one scheduler entity key.
      if (schedulers != null && !schedulers.isEmpty()) {
        if (!result.containsKey(APIConstants.Entity.SCHEDULER.getName())) {
          result.put(APIConstants.Entity.SCHEDULER.getName(), new JsonArray());
        }
        result.getJsonArray(APIConstants.Entity.SCHEDULER.getName()).addAll(schedulers);
      }
    } catch (Exception exception) {
      // A lookup failure is only logged, and the references gathered so far are still returned as
      // a succeeded future.
      LOGGER.error(exception);
    }

    return Future.succeededFuture(result);

  }

  private void updateState(RoutingContext routingContext) {
    try {
      // Any object.state other than enable or disable (compared ignoring case) falls through to
      // the maintenance action. For example, "Maintenance" or "paused" both go to
      // object.maintenance, while "ENABLE" goes to object.enable.
      String action = "object.maintenance";
      if (routingContext.body().asJsonObject().getString(OBJECT_STATE).equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {
        action = "object.enable";
      } else if (routingContext.body().asJsonObject().getString(OBJECT_STATE).equalsIgnoreCase(NMSConstants.State.DISABLE.name())) {
        action = "object.disable";
      }
      // The caller's remote host and user name travel with the request so the receiver can
      // attribute the change.
      Bootstrap.vertx().eventBus().request(action, new JsonObject().put("remote.address", routingContext.request().remoteAddress().host()).put("user.name", routingContext.user().principal().getString("user.name")).put("id", CommonUtil.getLong(routingContext.request().getParam("id"))), reply -> {
        // A transport failure or timeout on the event bus becomes a 400 carrying the cause
        // message.
        if (reply.failed()) {
          send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400)
            .put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.OBJECT.getName(), reply.cause().getMessage())));
          return;
        }
        JsonObject jsonObject = (JsonObject) reply.result().body();
        // The receiver's own reply body is passed through unchanged. Only its response-code is
        // set, to 200 when status is succeed and to 400 otherwise.
        if (jsonObject.getString("status").equalsIgnoreCase("succeed")) {
          send(routingContext, jsonObject.put("response-code", 200));
        } else {
          send(routingContext, jsonObject.put("response-code", 400));
        }
      });
    } catch (Exception exception) {
      APIUtil.sendResponse(exception, routingContext);
    }
  }

  private void updateStates(RoutingContext routingContext) {
    try {
      // One future per id is collected here, so the reply waits until every object's request has
      // answered.
      var futures = new ArrayList<Future<?>>();
      var array = routingContext.body().asJsonObject().getJsonArray("ids");
      String action = "object.maintenance";
      // The action is chosen with the same rule as updateState: enable or disable ignoring case,
      // and maintenance for anything else.
      if (routingContext.body().asJsonObject().getString(OBJECT_STATE).equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {
        action = "object.enable";
      } else if (routingContext.body().asJsonObject().getString(OBJECT_STATE).equalsIgnoreCase(NMSConstants.State.DISABLE.name())) {
        action = "object.disable";
      }
      // Each id in the ids array gets its own request to the chosen action address.
      for (int index = 0; index < array.size(); index++) {
        var promise = Promise.promise();
        futures.add(promise.future());
        Bootstrap.vertx().eventBus().request(action, new JsonObject().put("remote.address", routingContext.request().remoteAddress().host()).put("id", array.getLong(index)).put("remote.address", routingContext.request().remoteAddress().host()).put("user.name", routingContext.user().principal().getString("user.name")), reply -> {
          // A per-id success needs both a delivered reply and a status of succeed. Otherwise the
          // promise fails with the transport cause or the reply's message, defaulting to
          // "Unknown".
          if (reply.succeeded() && ((JsonObject) reply.result().body()).getString("status").equalsIgnoreCase("succeed")) {
            promise.complete();
          } else {
            promise.fail(reply.failed() ? reply.cause().getMessage() : ((JsonObject) reply.result().body()).getString("message", "Unknown"));
          }
        });
      }
      // Future.join waits for all ids and succeeds only if every promise completed. One failed id
      // makes the whole call answer 400 with that failure's message, although the other ids'
      // requests were still sent.
      Future.join(futures).onComplete(handler -> {
        if (handler.succeeded()) {
          send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("ids", array)
            .put("message", String.format("%s updated successfully", APIConstants.Entity.OBJECT.getName())));
        } else {
          send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400)
            .put("error", CommonUtil.formatStackTrace(handler.cause().getStackTrace())).put("error.code", "MD031")
            .put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.OBJECT.getName(), handler.cause().getMessage())));
        }
      });
    } catch (Exception exception) {
      APIUtil.sendResponse(exception, routingContext);
    }
  }

  @Override
  protected void getAll(RoutingContext routingContext) {
    try {
      // The caller's stored user record supplies the user.groups used to scope every non-admin
      // query below.
      var user = UserConfigStore.getStore().getItem(routingContext.user().principal().getLong("id"));
      // The built-in default user is given every group id, so the group filters below let it see
      // all objects.
      if (user.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {
        user.put("user.groups", GroupConfigStore.getStore().flatItems("id"));
      }
      JsonArray array;
      // Unscoped listing needs both the query parameter admin.role=yes and the
      // user-settings:read-write permission. Without both, results are limited to the user's
      // groups.
      if (routingContext.request().getParam("admin.role") != null && routingContext.request().getParam("admin.role").equalsIgnoreCase("yes") && routingContext.user().principal().getJsonArray("permissions").contains("user-settings:read-write")) {
        array = ObjectConfigStore.getStore().getItems();
        send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("result", enrich(array)));
      } else {
        if (routingContext.request().params().contains("filter")) {
          // The filter parameter is a JSON-encoded object, and the combinations of keys it
          // contains select the branches below. A filter with none of the expected keys gets a 400
          // with code MD022.
          var filters = JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter")));
          if (filters != null) {
            if (filters.containsKey("key") && filters.containsKey("value")) {
              // The key/value filter narrows the objects in the user's groups to those whose field
              // named by key matches one of the values, and returns the full records.
              array = ObjectConfigStore.getStore().getItems(ObjectConfigStore.getStore().getItemsByGroups(user.getJsonArray("user.groups"), filters.getString("key"), filters.getJsonArray("value")));
              send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", enrich(array)));
            } else if (filters.containsKey("credential.profile.protocol")) {
              // Here array holds the ids of objects in the user's groups, not records. The
              // containment checks below compare metric.object ids against it.
              array = ObjectConfigStore.getStore().getItemsByGroups(user.getJsonArray("user.groups"));
              if (filters.containsKey("metric.type")) {
                var items = MetricConfigStore.getStore().getItemsByValues("metric.type", filters.getJsonArray("metric.type"));
                var filteredIds = new JsonArray();
                for (int index = 0; index < items.size(); index++) {
                  var item = items.getJsonObject(index);
                  var credential = CredentialProfileConfigStore.getStore().getItem(item.getLong("metric.credential.profile"));
                  // Because && binds tighter than ||, a request whose metric.type list includes
                  // ping adds each matching metric's object through the second operand alone.
                  // Otherwise the credential profile's protocol must be in the filter, the object
                  // must not be listed yet, and it must belong to the user's groups.
                  if (credential.containsKey("credential.profile.protocol") && filters.getJsonArray("credential.profile.protocol").contains(credential.getString("credential.profile.protocol"))
                    && !filteredIds.contains(item.getLong("metric.object")) && array.contains(item.getLong("metric.object"))
                    || filters.getJsonArray("metric.type").contains(NMSConstants.Type.PING.getName())) {
                    filteredIds.add(item.getLong("metric.object"));
                  }
                }
                // The collected ids are turned back into object records; a null lookup result is
                // replaced by an empty array so the type filter and enrich can still run.
                array = ObjectConfigStore.getStore().getItems(filteredIds);
                if (array == null) {
                  array = new JsonArray();
                }
                if (filters.containsKey(OBJECT_TYPE)) {
                  // When object.type is filtered, objects returned by getItemsByAgentIds whose
                  // type is in the filter are appended to the result.
                  ObjectConfigStore.getStore().getItemsByAgentIds()
                    .stream().filter(item -> filters.getJsonArray(OBJECT_TYPE).contains(item.getString(OBJECT_TYPE))).toList().forEach(array::add);
                }
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", enrich(array)));
              } else {
                // Without metric.type, the reply groups the protocol's metrics into three lists
                // (objects, apps and custom metrics) and adds the distinct ids of the objects they
                // belong to.
                var result = new JsonObject().put(APIConstants.Entity.OBJECT.getName(), new JsonArray()).put("apps", new JsonArray()).put(APIConstants.Entity.METRIC.getName(), new JsonArray());
                JsonArray metrics;
                // any SNMP protocol selects metrics of both SNMP versions
                if (filters.getJsonArray("credential.profile.protocol").contains(NMSConstants.Protocol.SNMPV1V2c.getName()) || filters.getJsonArray("credential.profile.protocol").contains(NMSConstants.Protocol.SNMPV3.getName())) {
                  metrics = MetricConfigStore.getStore().getItemsByValues("metric.credential.profile.protocol", new JsonArray().add(NMSConstants.Protocol.SNMPV1V2c.getName()).add(NMSConstants.Protocol.SNMPV3.getName()));
                } else {
                  metrics = MetricConfigStore.getStore().getItemsByValues("metric.credential.profile.protocol", filters.getJsonArray("credential.profile.protocol"));
                }
                // A HashSet keeps each object id once even when several of its metrics match.
                var ids = new HashSet<Long>();
                for (int index = 0; index < metrics.size(); index++) {
                  var metric = metrics.getJsonObject(index);
                  // Custom metric types are listed and their objects counted without the
                  // user-group check applied to the other metrics.
                  if (NMSConstants.CUSTOM_METRIC_TYPES.contains(metric.getString("metric.type"))) {
                    result.getJsonArray(APIConstants.Entity.METRIC.getName()).add(metric);
                    ids.add(metric.getLong("metric.object"));
                  } else {
                    // Only base-type or cloud plugin metrics are kept here. Application types go
                    // to apps and the rest to the object list, and their object id counts only if
                    // it is in the user's groups.
                    if (NMSConstants.isBaseTypeMetricPlugin(metric.getString("metric.plugin")) || NMSConstants.CLOUD_PLUGINS.contains(metric.getString("metric.plugin"))) {
                      if (NMSConstants.APPLICATION_TYPES.contains(metric.getString("metric.type"))) {
                        result.getJsonArray("apps").add(metric);
                      } else {
                        result.getJsonArray(APIConstants.Entity.OBJECT.getName()).add(metric);
                      }
                      if (array.contains(metric.getLong("metric.object"))) {
                        ids.add(metric.getLong("metric.object"));
                      }
                    }
                  }
                }
                // The payload nests the grouped metrics under result.result and the object ids
                // under result.objects.
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", new JsonObject().put("result", result).put("objects", new JsonArray(new ArrayList<>(ids)))));
              }
            } else {
              send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022")
                .put("message", "Connection failure: Invalid input parameters"));
            }
          } else {
            send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022")
              .put("message", "Connection failure: Invalid input parameters"));
          }
        } else {
          // Without a filter, the object.category parameter must hold a JSON-encoded array of
          // categories. The optional object.discovery.method array narrows the query further.
          var categories = (JsonArray) Json.decodeValue(routingContext.request().getParam(OBJECT_CATEGORY));
          JsonArray ids;
          if (routingContext.request().params().contains(OBJECT_DISCOVERY_METHOD)) {
            var discoveryMethod = (JsonArray) Json.decodeValue(routingContext.request().getParam(OBJECT_DISCOVERY_METHOD));
            ids = ObjectConfigStore.getStore().getItemsByGroups(user.getJsonArray("user.groups"), OBJECT_CATEGORY, categories, OBJECT_DISCOVERY_METHOD, discoveryMethod);
          } else {
            ids = ObjectConfigStore.getStore().getItemsByGroups(user.getJsonArray("user.groups"), OBJECT_CATEGORY, categories);
          }
          var items = ObjectConfigStore.getStore().getItems(ids);
          if (items != null && !items.isEmpty()) {
            // Ids of objects that appear in maintenance-type schedulers, looked up once for the
            // whole page and used below to set each object's object.scheduler flag to yes or no.
            var schedulerObjects = SchedulerConfigStore.getStore().getSchedulerObjects("scheduler.context", "objects", ids, JobScheduler.JobType.MAINTENANCE.getName());
            array = new JsonArray();
            for (int index = 0; index < items.size(); index++) {
              var item = items.getJsonObject(index);
              // Server objects also carry their discovered apps and app.process, derived from
              // their metrics by NMSConstants.getServerApps.
              if (item.getString(OBJECT_CATEGORY).equalsIgnoreCase(NMSConstants.Category.SERVER.getName())) {
                var result = NMSConstants.getServerApps(MetricConfigStore.getStore().getItemsByObject(items.getJsonObject(index).getLong("id")));
                item.put("apps", result.getJsonArray("apps"));
                item.put("app.process", result.getJsonObject("app.process"));
              }
              item.put(OBJECT_INSTANCES, MetricConfigStore.getStore().getInstances(item.getLong("id")));
              // Every item gets its instances and scheduler flag. Cloud objects also pass through
              // removeSensitiveFields before they are added.
              array.add(item.getString(OBJECT_CATEGORY).equalsIgnoreCase(NMSConstants.Category.CLOUD.getName()) ? CommonUtil.removeSensitiveFields(item.put(OBJECT_SCHEDULER, schedulerObjects.contains(item.getLong("id")) ? "yes" : "no"), true) : item.put(OBJECT_SCHEDULER, schedulerObjects.contains(item.getLong("id")) ? "yes" : "no"));
            }
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", enrich(array)));
          } else {
            // An empty id lookup still succeeds, with an empty result array.
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", new JsonArray()));
          }
        }
      }
    } catch (Exception exception) {
      APIUtil.sendResponse(exception, routingContext);
    }
  }

  @Override
  protected void get(RoutingContext routingContext) {
    try {
      // The single object is read by path id through the inherited configStore, which is
      // ObjectConfigStore.
      var item = configStore.getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
      if (item != null && !item.isEmpty()) {
        // From here on the response is built from the copy returned by removeSensitiveFields,
        // while the raw item is used only for lookups.
        var object = CommonUtil.removeSensitiveFields(item, true);
        if (item.getString(OBJECT_CATEGORY).equalsIgnoreCase(NMSConstants.Category.SERVER.getName())) {
          var result = NMSConstants.getServerApps(MetricConfigStore.getStore().getItemsByObject(object.getLong("id")));
          object.put("apps", result.getJsonArray("apps"));
          object.put("app.process", result.getJsonObject("app.process"));
        }
        if (object.getJsonArray(OBJECT_TAGS) != null && !object.getJsonArray(OBJECT_TAGS).isEmpty()) {
          // Tag ids on the object are replaced by the tag records of object tag type before
          // sending.
          object.put(OBJECT_TAGS, TagConfigStore.getStore().getItems(object.getJsonArray(OBJECT_TAGS), Tag.TagType.OBJECT, ""));
        }
        // object.scheduler is yes only when a maintenance scheduler lists this object's id.
        // object.instances holds the object's metric instances.
        object.put(OBJECT_SCHEDULER, SchedulerConfigStore.getStore().getSchedulerObjects("scheduler.context", "objects", new JsonArray(new ArrayList<>(1)).add(object.getLong("id")), JobScheduler.JobType.MAINTENANCE.getName()).contains(object.getLong("id")) ? "yes" : "no").put(OBJECT_INSTANCES, MetricConfigStore.getStore().getInstances(item.getLong("id")));
        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", object.put(OBJECT_SCHEDULER, SchedulerConfigStore.getStore().getSchedulerObjects("scheduler.context", "objects", new JsonArray().add(item.getLong("id")), JobScheduler.JobType.MAINTENANCE.getName()).contains(object.getLong("id")) ? "yes" : "no")));
      } else {
        // An unknown id is not an error: the reply is 200 with an empty result object.
        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", new JsonObject()));
      }
    } catch (Exception exception) {
      APIUtil.sendResponse(exception, routingContext);
    }
  }

  @Override
  protected Future<JsonObject> beforeDelete(RoutingContext routingContext) {
    // The base delete flow receives a context with shallow.delete set to yes, and afterDelete
    // replies that the object was archived.
    return Future.succeededFuture(new JsonObject().put("shallow.delete", "yes"));
  }

  @Override
  protected Future<Void> afterDelete(JsonObject entity, RoutingContext routingContext) {
    // The stored object is read again by path id so the full record, plus caller host and user,
    // can be sent to object.unprovision.
    JsonObject object = ObjectConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
    Bootstrap.vertx().eventBus().send("object.unprovision", object.put("remote.address", routingContext.request().remoteAddress().host()).put("user.name", routingContext.user().principal().getString("user.name")));
    // The reply is sent from this hook, and the returned future then completes with no value.
    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", "Object archived successfully").put("id", CommonUtil.getLong(routingContext.request().getParam("id"))));

    return Future.succeededFuture();
  }

  @Override
  protected void deleteAll(RoutingContext routingContext) {
    try {
      // Bulk delete takes an ids array in the body; a missing or empty array answers 400 with code
      // MD022.
      var ids = routingContext.body().asJsonObject().getJsonArray("ids");
      if (ids != null && !ids.isEmpty()) {
        var deleteIds = new JsonArray();
        var futures = new ArrayList<Future<?>>();
        JsonArray references = new JsonArray();
        for (var id : ids) {
          var promise = Promise.promise();
          futures.add(promise.future());
          // Each id's references are gathered asynchronously. Every id's promise is completed
          // whatever the outcome, so the join below always succeeds.
          configStore.getReferenceEntities(CommonUtil.getLong(id)).onComplete(handler -> {
            boolean referenceExist = false;
            if (handler.succeeded()) {
              // As in getReferencesPreHook, topology schedulers that use the object as a plugin
              // entry point count as references too.
              var schedulers =
                SchedulerConfigStore.getStore().getItemsByMapMultiValueField("scheduler.context", "topology.plugin.entry.points", CommonUtil.getLong(id));

              if (schedulers != null && !schedulers.isEmpty()) {
                if (!handler.result().containsKey(APIConstants.Entity.SCHEDULER.getName())) {
                  handler.result().put(APIConstants.Entity.SCHEDULER.getName(), new JsonArray());
                }
                handler.result().getJsonArray(APIConstants.Entity.SCHEDULER.getName()).addAll(schedulers);
              }
              if (!handler.result().isEmpty()) {
                referenceExist = true;
              }
            } else {
              // A failed reference lookup is treated as in use, so that id is not unprovisioned.
              referenceExist = true;
            }
            if (referenceExist) {
              var entityName = ObjectConfigStore.getStore().getObjectName(CommonUtil.getLong(id));
              handler.result().getMap().keySet().forEach(entity -> {
                for (int index = 0; index < handler.result().getJsonArray(entity).size(); index++) {
                  var reference = handler.result().getJsonArray(entity).getJsonObject(index);
                  // A scheduler reference is named by its job type, except for rediscover jobs,
                  // which are named by the rediscover.job value in their scheduler.context.
                  if (entity.equalsIgnoreCase(APIConstants.Entity.SCHEDULER.getName())) {
                    references.add(new JsonObject().put("type", entity).put("entity", entityName)
                      .put("name",
                        reference.getString("scheduler.job.type")
                          .equalsIgnoreCase(JobScheduler.JobType.REDISCOVER.getName())
                          ? reference.getJsonObject("scheduler.context")
                          .getString("rediscover.job") : reference.getString("scheduler.job.type")));
                  } else {
                    // Other entities are named by the property that
                    // APIConstants.REF_PROPS_BY_ENTITY maps to the entity.
                    references.add(new JsonObject().put("type", entity).put("entity", entityName).put("name", reference.getString(APIConstants.REF_PROPS_BY_ENTITY.get(entity))));
                  }
                }
              });
            } else {
              // Ids without references are unprovisioned right away, even if other ids in the same
              // request turn out to be in use.
              deleteIds.add(id);
              Bootstrap.vertx().eventBus().send("object.unprovision", ObjectConfigStore.getStore().getItem(CommonUtil.getLong(id)).put("remote.address", routingContext.request().remoteAddress().host()).put("user.name", routingContext.user().principal().getString("user.name")));
            }
            promise.complete();
          });
        }
        Future.join(futures).onComplete(handler -> {
          // When any id was blocked, the reply is 400 listing the blocking references and also the
          // ids that were archived. For example, with ids [1, 2] where only 2 is referenced, id 1
          // is archived and deleteIds is [1].
          if (!references.isEmpty()) {
            send(routingContext, new JsonObject().put("response-code", 400).put("result", references).put("ids", deleteIds).put("message", String.format("Failed to delete %s, Possible reason: Entity is in use", APIConstants.Entity.OBJECT.getName())).put("status", "fail"));
          } else {
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", "Object archived successfully").put("ids", deleteIds));
          }
        });
      } else {
        send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD022").put("status", "fail")
          .put("message", "Connection failure: Invalid input parameters"));
      }
    } catch (Exception exception) {
      APIUtil.sendResponse(exception, routingContext);
    }
  }

  private void provision(RoutingContext routingContext) {
    try {
      // The params array holds one provisioning request per object; the body id names the
      // discovery the objects came from.
      var provisionObjects = routingContext.body().asJsonObject().getJsonArray("params");
      if (provisionObjects != null && !provisionObjects.isEmpty()) {
        var discovery = DiscoveryConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.body().asJsonObject().getLong("id")));
        // Success is reported before any work starts. The provisioning runs afterwards in
        // executeBlocking, unordered, and its errors are only logged.
        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", "Object provisioning started successfully"));
        Bootstrap.vertx().executeBlocking(future -> {
          try {
            var futures = new ArrayList<Future<?>>();
            var ids = new JsonArray();
            var eventId = routingContext.body().asJsonObject().getString("ui.event.uuid");
            for (int index = 0; index < provisionObjects.size(); index++) {
              var provisionObject = provisionObjects.getJsonObject(index);
              // The ui.event.uuid from the body is copied onto each object so the receiver can
              // relate its events to the caller's request.
              if (eventId != null) {
                provisionObject.put("ui.event.uuid", eventId);
              }
              // Config-management settings from the discovery are copied onto the object only when
              // that license flag is on, the discovery exists, and the object's type is accepted
              // by ConfigConstants.qualify.
              if (LicenseUtil.CONFIG_MANAGEMENT_ENABLED.get() && discovery != null && provisionObject.containsKey(OBJECT_TYPE) && ConfigConstants.qualify(NMSConstants.Type.valueOfName(provisionObject.getString(OBJECT_TYPE))) != null) {
                provisionObject.put("discovery.config.management.status", discovery.getString("discovery.config.management.status", "no"));
                // Credential profiles of the discovery are copied only when its config management
                // status is yes, which defaults to no when absent.
                if (provisionObject.getString("discovery.config.management.status").equals("yes")) {
                  provisionObject.put("discovery.credential.profiles", discovery.getJsonArray("discovery.credential.profiles"));
                }
                if (discovery.containsKey("discovery.email.recipients")) {
                  provisionObject.put("discovery.email.recipients", discovery.getJsonArray("discovery.email.recipients"));
                }
                if (discovery.containsKey("discovery.sms.recipients")) {
                  provisionObject.put("discovery.sms.recipients", discovery.getJsonArray("discovery.sms.recipients"));
                }
              }
              if (provisionObject.containsKey("rediscover.job")) {
                NMSConstants.RediscoverJob rediscoverJob = NMSConstants.RediscoverJob.valueOfName(provisionObject.getString("rediscover.job"));
                // For these rediscover job kinds, the object's nested object entry is wrapped in a
                // one-element objects array before sending. Other rediscover jobs are sent as they
                // are.
                if (rediscoverJob == NMSConstants.RediscoverJob.PROCESS || rediscoverJob == NMSConstants.RediscoverJob.WINDOWS_SERVICE
                  || rediscoverJob == NMSConstants.RediscoverJob.FILE_DIRECTORY || rediscoverJob == NMSConstants.RediscoverJob.VIRTUAL_MACHINE
                  || rediscoverJob == NMSConstants.RediscoverJob.NETWORK_INTERFACE
                  || rediscoverJob == NMSConstants.RediscoverJob.ACCESS_POINT
                  || rediscoverJob == NMSConstants.RediscoverJob.WAN_LINK
                  || rediscoverJob == NMSConstants.RediscoverJob.VIRTUAL_MACHINE_HCI) {
                  Bootstrap.vertx().eventBus().send("object.provision",
                    provisionObject.put("objects", new JsonArray().add(provisionObject.getJsonObject("object")))
                      .put("session-id", routingContext.user().principal().getString("session-id"))
                      .put("remote.address", routingContext.request().remoteAddress().host())
                      .put("user.name", routingContext.user().principal().getString("user.name")));
                } else {
                  Bootstrap.vertx().eventBus().send("object.provision", provisionObject
                    .put("session-id", routingContext.user().principal().getString("session-id"))
                    .put("remote.address", routingContext.request().remoteAddress().host())
                    .put("user.name", routingContext.user().principal().getString("user.name")));
                }
              } else if (provisionObject.containsKey(OBJECT_TYPE) && NMSConstants.NETWORK_DEVICES.contains(provisionObject.getString(OBJECT_TYPE))) {
                // network devices wait for a reply so their ids can be collected for topology discovery
                var promise = Promise.promise();
                futures.add(promise.future());
                // Setting .reply to yes makes the receiver answer, and the send timeout is 300 *
                // 1000 = 300000 ms, five minutes per device.
                Bootstrap.vertx().eventBus().request("object.provision", provisionObject.put(".reply", "yes")
                  .put("session-id", routingContext.user().principal().getString("session-id"))
                  .put("remote.address", routingContext.request().remoteAddress().host())
                  .put("user.name", routingContext.user().principal().getString("user.name")), new DeliveryOptions().setSendTimeout(300 * 1000), reply -> {
                  if (reply.succeeded()) {
                    try {
                      JsonObject jsonObject = (JsonObject) reply.result().body();
                      // Only replies with status succeed contribute their id. Failures, timeouts
                      // and parse errors still complete the promise, so one bad device cannot stop
                      // the topology step.
                      if (jsonObject != null && jsonObject.getString("status") != null && jsonObject.getString("status").equalsIgnoreCase("succeed")) {
                        ids.add(jsonObject.getLong("id"));
                      }
                    } catch (Exception exception) {
                      LOGGER.error(exception);
                    }
                  }
                  promise.complete();
                });
              } else {
                Bootstrap.vertx().eventBus().send("object.provision", provisionObject.put("session-id", routingContext.user().principal().getString("session-id"))
                  .put("remote.address", routingContext.request().remoteAddress().host())
                  .put("user.name", routingContext.user().principal().getString("user.name")));
              }
            }
            // After every network device has answered or timed out, the provisioned ids decide
            // whether a topology job is created.
            Future.join(futures).onComplete(handler -> {
              if (!ids.isEmpty() && discovery != null) {
                if (discovery.containsKey("discovery.context")) {
                  // Keys inside discovery.context are lifted to the top level of the discovery
                  // record, so topology.plugin.discovery and the topology settings can be read
                  // directly.
                  discovery.mergeIn(discovery.getJsonObject("discovery.context"));
                  discovery.remove("discovery.context");
                }
                // schedule a one-time topology job a minute from now for the provisioned devices
                if (discovery.containsKey("topology.plugin.discovery") && discovery.getString("topology.plugin.discovery").equalsIgnoreCase("yes")) {
                  discovery.put("objects", ids);
                  // The start time is now plus 1 * 60 * 1000 = 60000 ms. The formatted timestamp
                  // is split on its space into date (part 0) and time (part 1) for the one-time
                  // schedule.
                  var startTime = DateTimeUtil.getScheduledTimestamp(System.currentTimeMillis() + 1 * 60 * 1000);
                  var item = new JsonObject().put("scheduler.timeline", "Once")
                    .put("scheduler.times", new JsonArray().add(startTime.split(" ")[1]))
                    .put("scheduler.start.date", startTime.split(" ")[0])
                    .put("scheduler.job.type", JobScheduler.JobType.TOPOLOGY.getName())
                    .put("scheduler.state", "yes")
                    .put("scheduler.context", new JsonObject().put("topology.plugin.entry.points", discovery.getJsonArray("topology.plugin.entry.points"))
                      .put("topology.protocols", discovery.getJsonArray("topology.protocols"))
                      .put("topology.link.layer", discovery.getJsonArray("topology.link.layer"))
                      .put("topology.plugin.discovery", "yes"));
                  // The scheduler is saved under the fixed user admin and address 127.0.0.1. It is
                  // added to the store first, and only then scheduled, so scheduleCustomJob can
                  // read the stored item by its new id.
                  Bootstrap.configDBService().save("scheduler", item, "admin", "127.0.0.1", save -> {
                    if (save.succeeded()) {
                      SchedulerConfigStore.getStore().addItem(save.result()).onComplete(done -> {
                        JobScheduler.scheduleCustomJob(SchedulerConfigStore.getStore().getItem(save.result()));
                      });
                    }
                  });
                }
              }
            });
          } catch (Exception exception) {
            LOGGER.error(exception);
          } finally {
            // The blocking task always completes, even after an error, so the worker is released.
            future.complete();
          }
        }, false, response -> {
        });
      } else {
        send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD022").put("status", "fail")
          .put("message", String.format("Object provisioning failed, Possible reason: %s", "Connection failure: Invalid input parameters")));
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
    }
  }

  /**
   * Tag ids on each object are replaced in place by the tag records of object tag type. The same
   * array is returned for chaining.
   */
  private JsonArray enrich(JsonArray array) {
    for (int index = 0; index < array.size(); index++) {
      var json = array.getJsonObject(index);
      if (json.getJsonArray(OBJECT_TAGS) != null && !json.getJsonArray(OBJECT_TAGS).isEmpty()) {
        json.put(OBJECT_TAGS, TagConfigStore.getStore().getItems(json.getJsonArray(OBJECT_TAGS), Tag.TagType.OBJECT, ""));
      }
    }

    return array;
  }

  @Override
  protected Future<JsonObject> afterUpdate(JsonObject object, RoutingContext routingContext) {
    // The update reply goes out first, and the metric state changes and notifications that follow
    // do not affect it.
    send(routingContext, object);
    var item = ObjectConfigStore.getStore().getItem(object.getLong("id"));
    var context = item.getJsonObject(OBJECT_CONTEXT);
    // Metric states are adjusted only when the stored object's context carries a non-empty
    // ping.check.status or interface.discovery.
    if (context != null && (CommonUtil.isNotNullOrEmpty(context.getString("ping.check.status")) || CommonUtil.isNotNullOrEmpty(context.getString("interface.discovery")))) {
      // state is null when ping.check.status is empty. Otherwise yes (ignoring case) gives ENABLE
      // and any other value gives DISABLE.
      String state = !CommonUtil.isNotNullOrEmpty(context.getString("ping.check.status")) ? null :
        context.getString("ping.check.status").equalsIgnoreCase("yes") ? NMSConstants.State.ENABLE.name() : NMSConstants.State.DISABLE.name();
      // availability and object status metrics are kept in opposite states
      if (state != null && state.equalsIgnoreCase(NMSConstants.State.DISABLE.name())) {
        // Example: ping.check.status "no" gives DISABLE, so the object status metric is enabled
        // and availability is disabled. "yes" does the reverse.
        changeState(NMSConstants.State.ENABLE.name(), item, NMSConstants.MetricPlugin.OBJECT_STATUS.getName());
        changeState(state, item, NMSConstants.MetricPlugin.AVAILABILITY.getName());
      } else if (state != null) {
        changeState(state, item, NMSConstants.MetricPlugin.AVAILABILITY.getName());
        changeState(NMSConstants.State.DISABLE.name(), item, NMSConstants.MetricPlugin.OBJECT_STATUS.getName());
      }
      // interface.discovery yes enables the SNMP interface metric and any other value disables it.
      // This runs whenever the key exists, independent of the ping setting.
      if (context.containsKey("interface.discovery")) {
        changeState(context.getString("interface.discovery").equalsIgnoreCase("yes") ? NMSConstants.State.ENABLE.name() : NMSConstants.State.DISABLE.name(), item, NMSConstants.MetricPlugin.SNMP_INTERFACE.getName());
      }
    }
    // The local notification carries the object's groups from the store, alongside the broadcast
    // sent by notify.
    Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject()
      .put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_OBJECT.name())
      .put("id", object.getLong("id")).put(OBJECT_GROUPS, item.getJsonArray(OBJECT_GROUPS)));
    notify(object.getLong("id"));
    return Future.succeededFuture();
  }

  private void changeState(String state, JsonObject object, String metricPlugin) {
    if (state != null) {
      // The metric of the given plugin for this object is looked up through its id in the metric
      // store.
      var item = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(object.getLong("id"), metricPlugin));
      // An event is sent only when the metric exists and its current state differs ignoring case.
      // The item's metric.state is set before it is sent on metric.enable or metric.disable.
      if (item != null && !item.getString("metric.state").equalsIgnoreCase(state)) {
        Bootstrap.vertx().eventBus().send((state.equalsIgnoreCase(NMSConstants.State.ENABLE.name()) ? "metric.enable" : "metric.disable"), item.put("metric.state", state));
      }
    }
  }

  private void updateAll(RoutingContext routingContext, JsonObject json) {
    try {
      // The ids are taken out of the body so the remaining fields become the update applied to
      // every listed object.
      var ids = json.getJsonArray("ids");
      json.remove("ids");
      if (!json.containsKey(OBJECT_TAGS) && !json.containsKey(OBJECT_GROUPS)) {
        // Without tags or groups, all listed objects are written in one updateAll call. An empty
        // result is treated as failure.
        Bootstrap.configDBService().updateAll("object",
          new JsonObject().put("field", "id").put("value", ids), json, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(),
          handler -> {
            if (handler.succeeded() && !handler.result().isEmpty()) {
              // The store refreshes the listed ids from the database before the reply and the
              // per-id notifications, so listeners read the new values.
              ObjectConfigStore.getStore().updateItems(ids).onComplete(done -> {
                send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("ids", ids)
                  .put("message", String.format("%s updated successfully", APIConstants.Entity.OBJECT.getName())));
                for (int index = 0; index < ids.size(); index++) {
                  notify(ids.getLong(index));
                }
              });
            } else {
              send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400)
                .put("error", handler.failed() ? CommonUtil.formatStackTrace(handler.cause().getStackTrace()) : "Unknown").put("error.code", "MD031")
                .put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.OBJECT.getName(), handler.failed() ? handler.cause().getMessage() : "Unknown")));
            }
          });
      } else {
        // tags and groups are merged with the values already on each object
        String field = json.containsKey(OBJECT_TAGS) ? OBJECT_TAGS : OBJECT_GROUPS;
        var futures = new ArrayList<Future<?>>();
        for (Object id : ids) {
          // The submitted values come first, then each existing value not already present is
          // appended. For example, a request of [5] on an object holding [3, 5] stores [5, 3].
          var values = new JsonArray().addAll(json.getJsonArray(field));
          var promise = Promise.promise();
          futures.add(promise.future());
          var existingValues = ObjectConfigStore.getStore().getItem(CommonUtil.getLong(id)).getJsonArray(field);
          if (existingValues != null && !existingValues.isEmpty()) {
            for (Object value : existingValues) {
              if (!values.contains(CommonUtil.getLong(value))) {
                values.add(CommonUtil.getLong(value));
              }
            }
          }
          Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", id),
            new JsonObject().put(field, values), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(),
            handler -> {
              // Each per-object write refreshes that object in the store before its promise
              // completes, and an empty result counts as failure.
              if (handler.succeeded() && !handler.result().isEmpty()) {
                ObjectConfigStore.getStore().updateItem(CommonUtil.getLong(id)).onComplete(done -> {
                  promise.complete();
                });
              } else {
                promise.fail(handler.cause());
              }
            });
        }

        // The reply is 200 only if every per-object write and refresh succeeded; otherwise it is
        // 400 with code MD031 and the first failure's details.
        Future.join(futures).onComplete(handler -> {
          if (handler.succeeded()) {
            send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("ids", ids)
              .put("message", String.format("%s updated successfully", APIConstants.Entity.OBJECT.getName())));
          } else {
            send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400)
              .put("error", handler.failed() ? CommonUtil.formatStackTrace(handler.cause().getStackTrace()) : "Unknown").put("error.code", "MD031")
              .put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.OBJECT.getName(), handler.failed() ? handler.cause().getMessage() : "Unknown")));
          }
        });
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
    }
  }

  private void updateAll(RoutingContext routingContext) {
    try {
      var json = routingContext.body().asJsonObject();
      if (json.containsKey(OBJECT_TAGS)) {
        // Submitted tags are replaced by what TagConfigStore.addItems returns for the object tag
        // type before the shared update path runs.
        json.put(OBJECT_TAGS, TagConfigStore.getStore().addItems(json.getJsonArray(OBJECT_TAGS), Tag.TagType.OBJECT.getName(), "1"));
        updateAll(routingContext, json);
      } else {
        updateAll(routingContext, json);
      }
    } catch (Exception exception) {
      APIUtil.sendResponse(exception, routingContext);
    }
  }

  /**
   * The change is announced twice: once to the publication address with the remote event processor
   * topic, and once as a local broadcast on change.notification.
   */
  private void notify(long id) {
    Bootstrap.vertx().eventBus().send("publication", new JsonObject()
      .put("event.type", "change.notification").put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_OBJECT.name()).put("event.topic", "remote.event.processor ").put("id", id));
    Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject()
      .put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_OBJECT.name()).put("id", id));
  }

  @Override
  protected Future<JsonObject> beforeUpdate(RoutingContext routingContext) {
    Promise<JsonObject> promise = Promise.promise();
    var json = routingContext.body().asJsonObject();
    // Tags in the body are passed through TagConfigStore.addItems, as in the bulk update path,
    // before being stored.
    if (json.getJsonArray(OBJECT_TAGS) != null && !json.getJsonArray(OBJECT_TAGS).isEmpty()) {
      json.put(OBJECT_TAGS, TagConfigStore.getStore().addItems(json.getJsonArray(OBJECT_TAGS), Tag.TagType.OBJECT.getName(), "1"));
    }
    var item = ObjectConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
    if (json.containsKey(OBJECT_GROUPS)) {
      // fall back to the root group of the object's type, else the default group
      if (GroupConfigStore.getStore().getItems(json.getJsonArray(OBJECT_GROUPS)).isEmpty()) {
        // Example: if none of the submitted group ids exist, the list becomes the first group
        // whose context lists this object type and whose group.parent is 0, or DEFAULT_ID if there
        // is none.
        json.getJsonArray(OBJECT_GROUPS).clear().add(GroupConfigStore.getStore().getItemsByMapMultiValueField("group.context", OBJECT_TYPE, item.getString(OBJECT_TYPE))
          .stream().filter(group -> JsonObject.mapFrom(group).getLong("group.parent") == 0)
          .mapToLong(group -> JsonObject.mapFrom(group).getLong("id"))
          .findFirst().orElse(GlobalConstants.DEFAULT_ID));
      }
    }
    // Switching polling-failed notifications from yes to no also clears the email and SMS
    // recipient lists.
    if (item.containsKey("object.monitor.polling.failed.notification.status") && item.getString("object.monitor.polling.failed.notification.status").equalsIgnoreCase("yes") && "no".equalsIgnoreCase(routingContext.body().asJsonObject().getString("object.monitor.polling.failed.notification.status"))) {
      json.put("object.email.notification.recipients", new JsonArray()).put("object.sms.notification.recipients", new JsonArray());
    }
    // A rename is rejected with 400 only when the new name differs ignoring case from the current
    // one and already belongs to an object. The returned future then fails so the base flow does
    // not continue.
    if (json.containsKey(OBJECT_NAME) && !(json.getString(OBJECT_NAME).equalsIgnoreCase(item.getString(OBJECT_NAME))) && ObjectConfigStore.getStore().getIdByObjectName(json.getString(OBJECT_NAME)) != null) {
      send(routingContext, new JsonObject().put("response-code", 400)
        .put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.OBJECT.getName(), "provided monitor name is already in use")).put("status", "fail"));
      promise.fail(String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.OBJECT.getName(), "provided monitor name is already in use"));
    } else {
      // The store's name entry is moved from the old name to the new one before the merged record
      // is handed on.
      ObjectConfigStore.getStore().updateItem(item.getString(OBJECT_NAME), json.getString(OBJECT_NAME));
      // The object for the base update flow is the stored record with the request body merged over
      // it, so fields missing from the body keep their stored values.
      promise.complete(ObjectConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id"))).mergeIn(routingContext.body().asJsonObject()));
    }

    return promise.future();
  }

}
