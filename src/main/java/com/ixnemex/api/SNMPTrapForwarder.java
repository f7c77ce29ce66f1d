package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.SNMPTrapForwarderConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

// the trap processor loads the trap profiles of a saved forwarder on its change notification (nms/SNMPTrapProcessor)
public class SNMPTrapForwarder extends AbstractAPI {

    private static final Logger LOGGER = new Logger(SNMPTrapForwarder.class, "api", "SNMP Trap Forwarder API");

    public SNMPTrapForwarder() {
        super("snmp-trap-forwarders", SNMPTrapForwarderConfigStore.getStore(), LOGGER);
    }

    @Override
    protected Future<Void> afterCreate(final JsonObject entity, final RoutingContext routingContext) {

        notify(entity.getLong("id"));

        return super.afterCreate(entity, routingContext);
    }

    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject entity, final RoutingContext routingContext) {

        notify(entity.getLong("id"));

        return super.afterUpdate(entity, routingContext);
    }

    private void notify(final long id) {

        Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.SNMP_TRAP_FORWARDER.name()).put("id", id));
    }
}
