/*
 * Serves the widget API on the shared AbstractAPI flow, backed by WidgetConfigStore. Listing
 * returns the store's items directly. After create, update and delete, a change notification
 * carrying the result is published on the event bus under the matching widget notification type.
 * The references hook finds every dashboard and template whose widget list contains the requested
 * widget id.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.DashboardConfigStore;
import com.ixnemex.store.TemplateConfigStore;
import com.ixnemex.store.WidgetConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public class Widget extends AbstractAPI {

    private static final Logger LOGGER = new Logger(Widget.class, "api", "Widget API");

    public Widget() {
        super("widgets", WidgetConfigStore.getStore(), LOGGER);
    }

    /**
     * Answers with every widget in the store in one 200 response. An exception is only logged.
     */
    @Override
    protected void getAll(final RoutingContext routingContext) {
        try {
            super.send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", WidgetConfigStore.getStore().getItems()));
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Responds to the client first, then publishes ADD_WIDGET with the create result as its event
     * context.
     */
    @Override
    protected Future<Void> afterCreate(JsonObject response, RoutingContext routingContext) {
        send(routingContext, response);
        Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_WIDGET.name()).put("event.context", response));
        return Future.succeededFuture();
    }

    /**
     * Uses the same order for updates with UPDATE_WIDGET. The returned future carries no object.
     */
    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject response, RoutingContext routingContext) {
        send(routingContext, response);
        Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_WIDGET.name()).put("event.context", response));
        return Future.succeededFuture();
    }


    /**
     * Deletion publishes DELETE_WIDGET first and leaves the rest of the handling to the base
     * afterDelete.
     */
    @Override
    protected Future<Void> afterDelete(final JsonObject response, RoutingContext routingContext) {
        Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_WIDGET.name()).put("event.context", response));
        return super.afterDelete(response, routingContext);
    }

    @Override
    protected Future<JsonObject> getReferencesPreHook(final RoutingContext routingContext, JsonObject response) {
        try {
            // The incoming response is replaced, so only dashboard and template matches end up in
            // the result.
            response = new JsonObject();
            long id = CommonUtil.getLong(routingContext.request().getParam("id"));
            JsonArray dashboardIds = DashboardConfigStore.getStore().getIds();
            JsonArray items = TemplateConfigStore.getStore().getItems();
            JsonArray dashboards = new JsonArray();
            JsonArray templates = new JsonArray();
            // A dashboard matches when any entry in its context's "dashboard.widgets" has this id.
            // The break adds each dashboard once, even if it holds the widget twice. Dashboards
            // without a context are skipped.
            for (int index = 0; index < dashboardIds.size(); index++) {
                JsonObject dashboard = DashboardConfigStore.getStore().getItem(dashboardIds.getLong(index));
                JsonObject dashboardContext = dashboard.getJsonObject("dashboard.context");
                if (dashboardContext != null) {
                    JsonArray widgets = dashboardContext.getJsonArray("dashboard.widgets", new JsonArray());
                    for (int widgetsIndex = 0; widgetsIndex < widgets.size(); widgetsIndex++) {
                        JsonObject widget = widgets.getJsonObject(widgetsIndex);
                        if (widget != null && !widget.isEmpty() && widget.containsKey("id")) {
                            if (widget.getLong("id").equals(id)) {
                                dashboards.add(DashboardConfigStore.getStore().getItem(dashboardIds.getLong(index)));
                                break;
                            }
                        }
                    }
                }
            }
            // Templates are scanned the same way over "template.widgets". Entries that are null,
            // empty or lack an id are ignored.
            for (int index = 0; index < items.size(); index++) {
                JsonArray widgets = items.getJsonObject(index).getJsonArray("template.widgets", new JsonArray());
                if (!widgets.isEmpty()) {
                    for (int widgetsIndex = 0; widgetsIndex < widgets.size(); widgetsIndex++) {
                        JsonObject widget = widgets.getJsonObject(widgetsIndex);
                        if (widget != null && !widget.isEmpty() && widget.containsKey("id")) {
                            if (widget.getLong("id").equals(id)) {
                                templates.add(items.getJsonObject(index));
                                break;
                            }
                        }
                    }
                }
            }
            // A key is added only for a non-empty list. For example, widget 42 on two dashboards
            // and no template yields one dashboard key holding both, and no template key.
            if (!dashboards.isEmpty()) {
                response.put(APIConstants.Entity.DASHBOARD.getName(), dashboards);
            }
            if (!templates.isEmpty()) {
                response.put(APIConstants.Entity.TEMPLATE.getName(), templates);
            }
        } catch (Exception exception) {
            // Errors are logged, and whatever was collected is still returned as a success.
            LOGGER.error(exception);
        }
        return Future.succeededFuture(response);
    }

}
