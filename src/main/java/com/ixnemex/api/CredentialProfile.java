/*
 * Serves the REST endpoint for credential profiles on top of the shared AbstractAPI create,
 * update, delete and lookup flow, and adds a route that lists what uses a profile. An HTTP/HTTPS
 * profile that uses OAuth with the authorization-code grant and still carries a session-id gets
 * its OAuth context from the event bus before it is saved, on both create and update. Each
 * successful add, update or delete is published on change.notification with a type tag. The
 * reference listing and the per-profile usage counts are both built from the metric, integration
 * and object config stores, keyed on the profile id.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class CredentialProfile extends AbstractAPI {

  /**
   * JSON keys of a profile record; the context key holds a nested object from which the OAuth
   * checks below read authentication.type, grant.type and session-id.
   */
  public static final String CREDENTIAL_PROFILE_PROTOCOL = "credential.profile.protocol";
  public static final String CREDENTIAL_PROFILE_NAME = "credential.profile.name";
  public static final String CREDENTIAL_PROFILE_CONTEXT = "credential.profile.context";
  public static final long DEFAULT_EMAIL_CREDENTIAL_PROFILE = 10000000000002L;
  private final static Logger LOGGER = new Logger(CredentialProfile.class, "api", "Credential Profile API");

  public CredentialProfile() {
    super("credential-profiles", CredentialProfileConfigStore.getStore(), LOGGER);
  }

  @Override
  public void init(Router router) {
    try {
      super.init(router);
      // Adds the references route next to the routes the base class sets up, served by the
      // inherited getReferences handler; if any of this throws, the error is only logged.
      router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
    } catch (Exception exception) {
      LOGGER.error(exception);
    }

  }


  @Override
  protected void update(RoutingContext routingContext) {
    try {
      JsonObject request = routingContext.body().asJsonObject();
      try {
        // Loads the stored profile by the path id and deep-merges the request body into it, so
        // fields left out of the request keep their stored values and nested context keys are
        // merged rather than replaced.
        JsonObject config = CredentialProfileConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
        config.mergeIn(routingContext.body().asJsonObject(), true);
        final Promise<JsonObject> promise = Promise.promise();
        // Same OAuth authorization-code condition as beforeCreate; when it holds, the promise
        // waits on the event bus fetch, otherwise it completes at once with no value, which the
        // handler below does not read.
        if (config.containsKey(CREDENTIAL_PROFILE_PROTOCOL) && NMSConstants.Protocol.HTTP_HTTPS.getName().equalsIgnoreCase(config.getString(CREDENTIAL_PROFILE_PROTOCOL)) && config.getJsonObject(CREDENTIAL_PROFILE_CONTEXT).containsKey("authentication.type") && NMSConstants.AuthenticationType.OAUTH.getName().equalsIgnoreCase(config.getJsonObject(CREDENTIAL_PROFILE_CONTEXT).getString("authentication.type")) && NMSConstants.OAuthGrantType.AUTHORIZATION_CODE.getName().equalsIgnoreCase(config.getJsonObject(CREDENTIAL_PROFILE_CONTEXT).getString("grant.type"))
            && config.getJsonObject(CREDENTIAL_PROFILE_CONTEXT).containsKey("session-id")) {
          prepareContext(config, promise);
        } else {
          promise.complete();
        }
        promise.future().onComplete(handler -> {
          if (handler.succeeded()) {
            // True only when the request carried a context and the merged context encodes to
            // exactly the same JSON as the request's context, key order included; it decides
            // whether invalid metrics are re-enabled after the save.
            boolean isCredentialModified = request.getJsonObject(CredentialProfile.CREDENTIAL_PROFILE_CONTEXT) != null && config.getJsonObject(CredentialProfile.CREDENTIAL_PROFILE_CONTEXT).encode().equals(request.getJsonObject(CredentialProfile.CREDENTIAL_PROFILE_CONTEXT).encode());
            // Persists the whole merged record under its id, passing along the caller's user name
            // and remote host.
            Bootstrap.configDBService().update("credential.profile", new JsonObject().put("field", "id").put("value", config.getLong("id")), config, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {

              if (result.succeeded()) {
                // Refreshes the cached copy before replying; the 200 reply and the notification go
                // out once that refresh completes, whether it succeeded or not.
                CredentialProfileConfigStore.getStore().updateItem(config.getLong("id")).onComplete(handle -> {
                  send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s updated successfully", APIConstants.Entity.CREDENTIAL_PROFILES.getName())));
                  // Publishes a copy so the change.notification.type key is not added to the
                  // config object itself.
                  Bootstrap.vertx().eventBus().publish("change.notification", config.copy().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_CREDENTIAL_PROFILE.name()));
                  if (isCredentialModified) {
                    // Each metric bound to this profile whose state matches INVALID, compared
                    // without case, is sent to metric.enable; metrics in other states are left
                    // alone.
                    JsonArray metrics = MetricConfigStore.getStore().getItemsByValue("metric.credential.profile", config.getLong("id"));
                    for (int i = 0; i < metrics.size(); i++) {
                      JsonObject metric = metrics.getJsonObject(i);
                      if (metric.getString("metric.state").equalsIgnoreCase(NMSConstants.State.INVALID.name())) {
                        Bootstrap.vertx().eventBus().send("metric.enable", metric);
                      }
                    }
                  }
                });
              } else {
                send(routingContext,
                  new JsonObject().put("response-code", 400)
                    .put("status", "fail")
                    .put("error.code", "MD031")
                    .put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.CREDENTIAL_PROFILES.getName(), result.cause())));
              }
            });
          } else {
            // Reached when the OAuth context fetch failed or timed out; nothing is written to the
            // database in that case.
            send(routingContext,
              new JsonObject().put("response-code", 400)
                .put("status", "fail")
                .put("error.code", "MD031")
                .put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.CREDENTIAL_PROFILES.getName(), handler.cause())));
          }
        });
      } catch (Exception exception) {
        APIUtil.sendResponse(exception, routingContext);
      }
    } catch (Exception exception) {
      APIUtil.sendResponse(exception, routingContext);
    }
  }

  @Override
  protected Future<JsonObject> afterUpdate(JsonObject config, RoutingContext routingContext) {
    send(routingContext, config);
    Bootstrap.vertx().eventBus().publish("change.notification", config.put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_CREDENTIAL_PROFILE.name()));
    return Future.succeededFuture();
  }

  @Override
  protected Future<Void> afterCreate(JsonObject config, RoutingContext routingContext) {
    send(routingContext, config);
    Bootstrap.vertx().eventBus().publish("change.notification", config.put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_CREDENTIAL_PROFILE.name()));
    return Future.succeededFuture();
  }

  /**
   * Unlike the create and update hooks, this one finishes by returning the base class delete
   * hook's future instead of a plain succeeded one.
   */
  @Override
  protected Future<Void> afterDelete(JsonObject config, RoutingContext routingContext) {
    send(routingContext, config);
    Bootstrap.vertx().eventBus().publish("change.notification", config.put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_CREDENTIAL_PROFILE.name()));
    return super.afterDelete(config, routingContext);
  }

  /**
   * Fills the response with the users of the profile named by the path id. A metric of a custom
   * metric type goes under the metric entity. A metric whose plugin is a base-type or cloud plugin
   * goes under apps when its type is an application type, and under the object entity otherwise.
   * Any other metric is left out. Each listed metric is merged with its object's record.
   */
  @Override
  protected Future<JsonObject> getReferencesPreHook(RoutingContext routingContext, JsonObject response) {
    try {
      long id = CommonUtil.getLong(routingContext.request().getParam("id"));
      JsonArray metrics = MetricConfigStore.getStore().getItemsByValue("metric.credential.profile", id);
      for (int i = 0; i < metrics.size(); i++) {
        JsonObject metricConfig = metrics.getJsonObject(i);
        if (NMSConstants.CUSTOM_METRIC_TYPES.contains(metricConfig.getString("metric.type"))) {
          addEntity(response, APIConstants.Entity.METRIC.getName());
          response.getJsonArray(APIConstants.Entity.METRIC.getName()).add(enrich(metricConfig));
        } else if (NMSConstants.isBaseTypeMetricPlugin(metricConfig.getString("metric.plugin")) || NMSConstants.CLOUD_PLUGINS.contains(metricConfig.getString("metric.plugin"))) {
          if (NMSConstants.APPLICATION_TYPES.contains(metricConfig.getString("metric.type"))) {
            addEntity(response, "apps");
            response.getJsonArray("apps").add(enrich(metricConfig));
          } else {
            addEntity(response, APIConstants.Entity.OBJECT.getName());
            response.getJsonArray(APIConstants.Entity.OBJECT.getName()).add(enrich(metricConfig));
          }
        }
      }
      // Integrations are matched on integration.credential.profile inside their
      // integration.context map, and integration.attributes is removed from each one before it is
      // listed.
      JsonArray integrations = IntegrationConfigStore.getStore().getItemsByMapValueField("integration.context", "integration.credential.profile", id);
      for (int i = 0; i < integrations.size(); i++) {
        JsonObject integrationConfig = integrations.getJsonObject(i);
        integrationConfig.remove("integration.attributes");
        addEntity(response, APIConstants.Entity.INTEGRATION.getName());
        response.getJsonArray(APIConstants.Entity.INTEGRATION.getName()).add(integrationConfig);
      }
      // Configuration entries already present in the incoming response are widened in place with
      // the fields of the object whose object.id equals their config.object, after
      // removeGarbageFields strips that object record.
      if (response != null && !response.isEmpty() && response.containsKey(APIConstants.Entity.CONFIGURATION.getName())) {
        final JsonArray configurations = response.getJsonArray(APIConstants.Entity.CONFIGURATION.getName());

        for (int i = 0; i < configurations.size(); i++) {
          final JsonObject configuration = configurations.getJsonObject(i);
          final JsonObject item = ObjectConfigStore.getStore().getItemByValue("object.id", configuration.getInteger("config.object"));
          ConfigConstants.removeGarbageFields(item);
          configuration.mergeIn(item);
        }
      }
    } catch (Exception exception) {
      // Any failure is only logged, and the response is returned holding whatever was added before
      // the failure.
      LOGGER.error(exception);
    }
    return Future.succeededFuture(response);
  }

  /**
   * Creates the named array on first use, so a category with no matches never appears in the
   * response.
   */
  private void addEntity(final JsonObject response, final String name) {
    if (!response.containsKey(name)) {
      response.put(name, new JsonArray());
    }
  }

  /**
   * Shallow-merges the object record named by metric.object into the metric config itself, so
   * object fields overwrite metric fields of the same name, and returns that same config; when no
   * object is found, the metric is returned unchanged.
   */
  private JsonObject enrich(final JsonObject config) {
    final JsonObject object = ObjectConfigStore.getStore().getItem(config.getLong("metric.object"));
    if (object != null) {
      config.mergeIn(object);
    }
    return config;
  }

  /**
   * For each stored profile id, counts the metrics that the reference listing would show (custom
   * type, base-type plugin or cloud plugin) plus the integrations using the profile, and adds that
   * to any count already under the id's string key. For example, a profile with two such metrics
   * and one integration, already at 4 in the response, ends at 7.
   */
  @Override
  protected Future<JsonObject> getEntityCountPreHook(JsonObject response) {
    try {
      JsonArray ids = CredentialProfileConfigStore.getStore().getIds();
      for (int i = 0; i < ids.size(); i++) {
        JsonArray metrics = MetricConfigStore.getStore().getItemsByValue("metric.credential.profile", ids.getLong(i));
        int count = 0;
        for (int j = 0; j < metrics.size(); j++) {
          JsonObject metric = metrics.getJsonObject(j);
          if (NMSConstants.CUSTOM_METRIC_TYPES.contains(metric.getString("metric.type")) || NMSConstants.isBaseTypeMetricPlugin(metric.getString("metric.plugin")) || NMSConstants.CLOUD_PLUGINS.contains(metric.getString("metric.plugin"))) {
            count = count + 1;
          }
        }
        JsonArray integrations = IntegrationConfigStore.getStore().getItemsByMapValueField("integration.context", "integration.credential.profile", ids.getLong(i));
        count = count + integrations.size();
        response.put(CommonUtil.getString(ids.getLong(i)), response.containsKey(CommonUtil.getString(ids.getLong(i))) ? response.getInteger(CommonUtil.getString(ids.getLong(i))) + count : count);
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
    }
    return Future.succeededFuture(response);
  }

  /**
   * Hands the request body on to creation, first folding in the OAuth context when the profile is
   * HTTP/HTTPS with OAuth, the authorization-code grant and a session-id. For an HTTP/HTTPS
   * profile the context object must be present, since its keys are read without a null check. If
   * the fetch fails, the returned future fails and nothing is created.
   */
  @Override
  protected Future<JsonObject> beforeCreate(RoutingContext routingContext) {
    JsonObject config = routingContext.body().asJsonObject();
    final Promise<JsonObject> promise = Promise.promise();
    if (config.containsKey(CREDENTIAL_PROFILE_PROTOCOL) && NMSConstants.Protocol.HTTP_HTTPS.getName().equalsIgnoreCase(config.getString(CREDENTIAL_PROFILE_PROTOCOL))) {
      if (config.getJsonObject(CREDENTIAL_PROFILE_CONTEXT).containsKey("authentication.type") && NMSConstants.AuthenticationType.OAUTH.getName().equalsIgnoreCase(config.getJsonObject(CREDENTIAL_PROFILE_CONTEXT).getString("authentication.type"))
        && config.getJsonObject(CREDENTIAL_PROFILE_CONTEXT).containsKey("session-id") && NMSConstants.OAuthGrantType.AUTHORIZATION_CODE.getName().equalsIgnoreCase(config.getJsonObject(CREDENTIAL_PROFILE_CONTEXT).getString("grant.type"))) {
        prepareContext(config, promise);
      } else {
        promise.complete(config);
      }
    } else {
      promise.complete(config);
    }
    return promise.future();
  }

  // Merges the OAuth context fetched for the pending session into the profile context and drops the session id.
  private void prepareContext(JsonObject config, Promise<JsonObject> promise) {
    try {
      JsonObject context = config.getJsonObject(CredentialProfile.CREDENTIAL_PROFILE_CONTEXT);
      // Sends the context itself as the request, with a 2000 ms send timeout. Because the reply is
      // merged into that same nested object, the enclosing config holds the new fields and has
      // lost session-id by the time the promise completes with it. A timeout, or no consumer on
      // the address, fails the promise.
      Bootstrap.vertx().eventBus().request("oauth.context.fetch", context, new DeliveryOptions().setSendTimeout(2000L), reply -> {
        if (reply.succeeded()) {
          context.mergeIn((JsonObject) reply.result().body());
          context.remove("session-id");
          promise.complete(config);
        } else {
          promise.fail(reply.cause());
        }
      });
    } catch (Exception exception) {
      // A synchronous failure is logged and also fails the promise, so callers waiting on it still
      // get an answer.
      LOGGER.error(exception);
      promise.fail(exception);
    }
  }

}
