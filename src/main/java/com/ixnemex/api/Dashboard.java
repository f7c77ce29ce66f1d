/*
 * Serves dashboards through the base API, stamping creation time and owner on create and seeding
 * an empty widget list on certain renames. The listing groups dashboards by category, hides the
 * Home Screens category, and shows private dashboards only to their listed users. Deleting a
 * dashboard repoints any user whose home screen was that dashboard.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.DashboardConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public class Dashboard extends AbstractAPI {

  public static final String DASHBOARD_NAME = "dashboard.name";
  public static final String DASHBOARD_CATEGORY = "dashboard.category";
  public static final String DASHBOARD_ACCESS_TYPE = "dashboard.access.type";
  public static final String DASHBOARD_ACCESS_TYPE_PUBLIC = "public";
  public static final String DASHBOARD_ACCESS_TYPE_PRIVATE = "private";
  public static final String DASHBOARD_CONTEXT = "dashboard.context";
  public static final String DASHBOARD_WIDGETS = "dashboard.widgets";
  public static final String DASHBOARD_USERS = "dashboard.users";
  public static final String DASHBOARD_CREATION_TIME = "dashboard.creation.time";
  public static final String DASHBOARD_MODIFICATION_TIME = "dashboard.modification.time";
  public static final String DASHBOARD_OWNER = "dashboard.owner";
  public static final String DASHBOARD_CATEGORY_HOME_SCREENS = "Home Screens";
  private static final Logger LOGGER = new Logger(Dashboard.class, "api", "Dashboard API");

  public Dashboard() {
    super("dashboards", DashboardConfigStore.getStore(), LOGGER);
  }

  @Override
  protected Future<JsonObject> beforeCreate(final RoutingContext routingContext) {
    final JsonObject requestPayload = routingContext.body().asJsonObject();
    final JsonObject dashboardContext = requestPayload.getJsonObject(DASHBOARD_CONTEXT);
    // Creation time and owner are written inside dashboard.context, not at the top level, and the
    // owner is the id of the authenticated principal; the request must carry a context object.
    dashboardContext.put(DASHBOARD_CREATION_TIME, DateTimeUtil.currentMilliSeconds()).put(DASHBOARD_OWNER, routingContext.user().principal().getLong("id"));
    return Future.succeededFuture(requestPayload);
  }

  @Override
  protected Future<JsonObject> beforeUpdate(RoutingContext routingContext) {
    JsonObject requestPayload = routingContext.body().asJsonObject();
    JsonObject context = requestPayload.getJsonObject(DASHBOARD_CONTEXT);
    // Only a request that renames the dashboard and sends a context without widgets gets an empty
    // widget list and a new modification time; any other update passes through untouched.
    if (context != null && !context.containsKey(DASHBOARD_WIDGETS) && requestPayload.containsKey(DASHBOARD_NAME)) {
      context.put(DASHBOARD_WIDGETS, new JsonArray());
      context.put(Dashboard.DASHBOARD_MODIFICATION_TIME,DateTimeUtil.currentMilliSeconds());
    }
    return Future.succeededFuture(requestPayload);
  }

  @Override
  protected Future<Void> afterDelete(JsonObject entity, RoutingContext routingContext) {
    // Replies first, then repoints user home screens away from the deleted dashboard's id.
    send(routingContext, entity);
    updateUserHomeScreen(entity.getLong("id"), routingContext);
    return Future.succeededFuture();
  }

  @Override
  protected void getAll(RoutingContext routingContext) {
    try {
      final JsonObject response = new JsonObject();
      final JsonArray dashboards = DashboardConfigStore.getStore().getItems();
      for (int i = 0; i < dashboards.size(); i++) {
        final JsonObject dashboard = dashboards.getJsonObject(i);
        final String category = dashboard.getString(DASHBOARD_CATEGORY);
        // The category is compared without case against Home Screens and is read directly, so
        // every stored dashboard must have a category.
        if(!dashboard.getString(DASHBOARD_CATEGORY).equalsIgnoreCase(DASHBOARD_CATEGORY_HOME_SCREENS)) {
          // Backfills a missing creation time with the current time, on the dashboard object
          // returned by the store.
          dashboard.getJsonObject(DASHBOARD_CONTEXT).put(Dashboard.DASHBOARD_CREATION_TIME,dashboard.getJsonObject(DASHBOARD_CONTEXT).getLong(Dashboard.DASHBOARD_CREATION_TIME,DateTimeUtil.currentMilliSeconds()));
          // The category key is created before the access check, so a category whose only
          // dashboards are private to other users still appears, with an empty array.
          if (!response.containsKey(category)) {
            response.put(category, new JsonArray());
          }
          if (dashboard.containsKey(DASHBOARD_ACCESS_TYPE) && dashboard.getString(DASHBOARD_ACCESS_TYPE).equalsIgnoreCase(DASHBOARD_ACCESS_TYPE_PRIVATE)) {
            JsonArray users = dashboard.getJsonArray(DASHBOARD_USERS);
            // Private dashboards are listed only when dashboard.users holds the caller's principal
            // id.
            if (users.contains(routingContext.user().principal().getLong("id"))) {
              response.getJsonArray(category).add(dashboard);
            }
          } else {
            response.getJsonArray(category).add(dashboard);
          }
        }
      }
      super.send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", response));
    } catch (Exception exception) {
      APIUtil.sendResponse(exception, routingContext);
    }
  }

  /**
   * Scans every user. A user with no preferences or no home screen reads as 0, so it is skipped
   * unless the deleted id is 0. A matching user's home screen is set to DEFAULT_ID and the record
   * is saved; the cache is refreshed only if that save succeeds, so a failed save leaves the cache
   * as it was.
   */
  private void updateUserHomeScreen(final long id, final RoutingContext routingContext) {
    try {
      final JsonArray users = UserConfigStore.getStore().getItems();
      for (int i = 0; i < users.size(); i++) {
        final JsonObject user = users.getJsonObject(i);
        final JsonObject preferences = user.getJsonObject("user.preferences", new JsonObject());
        if (preferences.getLong("user.home.screen", 0L).equals(id)) {
          preferences.put("user.home.screen", GlobalConstants.DEFAULT_ID);
          Bootstrap.configDBService().update("user", new JsonObject().put("field", "id").put("value", user.getLong("id")), user.put("user.preferences", preferences), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {
            if (result.succeeded()) {
              UserConfigStore.getStore().updateItem(user.getLong("id"));
            }
          });
        }
      }
    } catch (Exception exception) {
      APIUtil.sendResponse(exception, routingContext);
    }
  }
}
