/*
 * Config store for SNMP device catalog entries under the "snmp.device.catalog" prefix. Objects
 * reference an entry through the single-valued "object.snmp.device.catalog" property, and config
 * templates through the multi-valued "config.template.catalog.ids" property. getSNMPDeviceType
 * maps a device OID to its catalog type.
 */
package com.ixnemex.store;

import com.ixnemex.api.APIConstants;
import com.ixnemex.util.Logger;

import java.util.List;
import java.util.Map;

public class SNMPDeviceCatalogConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(SNMPDeviceCatalogConfigStore.class, "store", "SNMP Device Catalog Config Store");

    private static final SNMPDeviceCatalogConfigStore STORE = new SNMPDeviceCatalogConfigStore();

    private SNMPDeviceCatalogConfigStore() {

        super("snmp.device.catalog", LOGGER, false, List.of(Map.of("ref.entity", APIConstants.Entity.OBJECT, "ref.entity.prop", "object.snmp.device.catalog", "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.VALUE, "ref.entity.store", ConfigStore.OBJECT), Map.of("ref.entity", APIConstants.Entity.CONFIG_TEMPLATE, "ref.entity.prop", "config.template.catalog.ids", "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE, "ref.entity.store", ConfigStore.CONFIG_TEMPLATE)));
    }


    public static SNMPDeviceCatalogConfigStore getStore() {

        return STORE;
    }

    public String getSNMPDeviceType(String oid) {

        // Matching ignores case and skips entries without an OID. No match returns null. If
        // several entries share an OID, the map's iteration order decides which type is returned.
        return items.values().parallelStream().filter(item ->item.getString("snmp.device.catalog.oid") != null && item.getString("snmp.device.catalog.oid").equalsIgnoreCase(oid)).map(item->item.getString("snmp.device.catalog.type"))
                .findFirst().orElse(null);
    }


}
