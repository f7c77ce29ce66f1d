package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.nms.SNMPTrapListener;
import com.ixnemex.store.SNMPTrapListenerConfigStore;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Set;

/**
 * The SNMP trap listener configuration (v1/v2c and v3 ports, states and the v3 security user) of the installation:
 * read and updated only; an update restarts the running listeners with it.
 */
public class SNMPTrapListenerConfiguration extends AbstractAPI {

    // SNMPv3 security levels (snmp4j SecurityLevel): no authentication no privacy, authentication no privacy, authentication privacy
    public static final short SNMP_V3_SECURITY_LEVEL1 = 1;

    public static final short SNMP_V3_SECURITY_LEVEL2 = 2;

    public static final short SNMP_V3_SECURITY_LEVEL3 = 3;

    private static final Logger LOGGER = new Logger(SNMPTrapListenerConfiguration.class, "api", "SNMP Trap Listener Configuration API");

    public SNMPTrapListenerConfiguration() {
        super("snmp-trap-listener-configuration", SNMPTrapListenerConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {
        super.init(router, Set.of("create", "delete"));
    }

    // the listeners run with the trap processor, i.e. with the monitoring licence
    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject entity, final RoutingContext routingContext) {

        if (LicenseUtil.MONITORING_ENABLED.get()) {

            Bootstrap.vertx().executeBlocking(() -> {

                SNMPTrapListener.stop();

                SNMPTrapListener.start();

                return null;

            }).onFailure(LOGGER::error);
        }

        return super.afterUpdate(entity, routingContext);
    }
}
