package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.IntegrationProfileConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

/**
 * Integration profile API; the integrations get each change as a change notification with the profile
 * (its id and "integration", the id of the integration it belongs to).
 */
public class IntegrationProfile extends AbstractAPI {

    private static final Logger LOGGER = new Logger(IntegrationProfile.class, "api", "Integration Profile API");

    public IntegrationProfile() {
        super("integration-profiles", IntegrationProfileConfigStore.getStore(), LOGGER);
    }

    @Override
    protected Future<Void> afterCreate(final JsonObject entity, final RoutingContext routingContext) {

        notify(IntegrationProfileConfigStore.getStore().getItem(entity.getLong("id")), EventBusConstants.ChangeNotificationType.ADD_INTEGRATION_PROFILE);

        return super.afterCreate(entity, routingContext);
    }

    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject entity, final RoutingContext routingContext) {

        notify(IntegrationProfileConfigStore.getStore().getItem(entity.getLong("id")), EventBusConstants.ChangeNotificationType.UPDATE_INTEGRATION_PROFILE);

        return super.afterUpdate(entity, routingContext);
    }

    // the deleted item is kept for the notification
    @Override
    protected Future<JsonObject> beforeDelete(final RoutingContext routingContext) {

        routingContext.put("item", IntegrationProfileConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id"))));

        return super.beforeDelete(routingContext);
    }

    @Override
    protected Future<Void> afterDelete(final JsonObject entity, final RoutingContext routingContext) {

        notify(routingContext.get("item"), EventBusConstants.ChangeNotificationType.DELETE_INTEGRATION_PROFILE);

        return super.afterDelete(entity, routingContext);
    }

    private void notify(final JsonObject item, final EventBusConstants.ChangeNotificationType type) {

        if (item != null) {

            Bootstrap.vertx().eventBus().publish("change.notification", item.put("change.notification.type", type.name()));
        }
    }
}
