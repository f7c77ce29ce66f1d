package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Set;

/**
 * The integrations (ServiceNow, ServiceOps, Microsoft Teams) are fixed items that are read and configured only;
 * the integration of an updated item reloads it from the change notification (id, integration.context).
 */
public class Integration extends AbstractAPI {

    private static final Logger LOGGER = new Logger(Integration.class, "api", "Integration API");

    public Integration() {
        super("integrations", IntegrationConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {
        super.init(router, Set.of("create", "delete"));
    }

    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject entity, final RoutingContext routingContext) {

        final var item = IntegrationConfigStore.getStore().getItem(entity.getLong("id"));

        if (item != null) {

            Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_INTEGRATION.name())
                    .put("id", entity.getLong("id")).put("integration.context", item.getJsonObject("integration.context")));
        }

        return super.afterUpdate(entity, routingContext);
    }
}
