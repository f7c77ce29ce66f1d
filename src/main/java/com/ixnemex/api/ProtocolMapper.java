package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.ProtocolMapperConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

/**
 * Protocol mapper API, maps protocol numbers to names; the flow processors get each change
 * (protocol.mapper.number / protocol.mapper.name) as a change notification.
 */
public class ProtocolMapper extends AbstractAPI {

    private static final Logger LOGGER = new Logger(ProtocolMapper.class, "api", "Protocol Mapper API");

    public ProtocolMapper() {
        super("protocol-mappers", ProtocolMapperConfigStore.getStore(), LOGGER);
    }

    @Override
    protected Future<Void> afterCreate(final JsonObject entity, final RoutingContext routingContext) {

        notify(ProtocolMapperConfigStore.getStore().getItem(entity.getLong("id")), EventBusConstants.ChangeNotificationType.ADD_PROTOCOL);

        return super.afterCreate(entity, routingContext);
    }

    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject entity, final RoutingContext routingContext) {

        notify(ProtocolMapperConfigStore.getStore().getItem(entity.getLong("id")), EventBusConstants.ChangeNotificationType.UPDATE_PROTOCOL);

        return super.afterUpdate(entity, routingContext);
    }

    // the deleted item is kept for the notification
    @Override
    protected Future<JsonObject> beforeDelete(final RoutingContext routingContext) {

        routingContext.put("item", ProtocolMapperConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id"))));

        return super.beforeDelete(routingContext);
    }

    @Override
    protected Future<Void> afterDelete(final JsonObject entity, final RoutingContext routingContext) {

        notify(routingContext.get("item"), EventBusConstants.ChangeNotificationType.DELETE_PROTOCOL);

        return super.afterDelete(entity, routingContext);
    }

    private void notify(final JsonObject item, final EventBusConstants.ChangeNotificationType type) {

        if (item != null) {

            Bootstrap.vertx().eventBus().publish("change.notification", item.put("change.notification.type", type.name()));
        }
    }
}
