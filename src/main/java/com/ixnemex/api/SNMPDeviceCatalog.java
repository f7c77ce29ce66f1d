package com.ixnemex.api;

import com.ixnemex.store.SNMPDeviceCatalogConfigStore;
import com.ixnemex.util.Logger;

public class SNMPDeviceCatalog extends AbstractAPI {

    private static final Logger LOGGER = new Logger(SNMPDeviceCatalog.class, "api", "SNMP Device Catalog API");

    public SNMPDeviceCatalog() {
        super("snmp-device-catalogs", SNMPDeviceCatalogConfigStore.getStore(), LOGGER);
    }
}
