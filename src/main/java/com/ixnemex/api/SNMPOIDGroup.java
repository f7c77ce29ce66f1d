package com.ixnemex.api;

import com.ixnemex.store.SNMPOIDGroupConfigStore;
import com.ixnemex.util.Logger;

public class SNMPOIDGroup extends AbstractAPI {

    private static final Logger LOGGER = new Logger(SNMPOIDGroup.class, "api", "SNMP OID Group API");

    public SNMPOIDGroup() {
        super("snmp-oid-groups", SNMPOIDGroupConfigStore.getStore(), LOGGER);
    }
}
