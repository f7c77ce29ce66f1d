/*
 * Singleton config store for snmp.trap.listener records. All loading, caching and lookup behaviour
 * comes from AbstractConfigStore with no additions.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class SNMPTrapListenerConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(SNMPTrapListenerConfigStore.class,"store","SNMP Trap Listener Config Store");

    private static final SNMPTrapListenerConfigStore STORE = new SNMPTrapListenerConfigStore();

    private SNMPTrapListenerConfigStore() {

        // Registers the entity key and logger with the base store.
        super("snmp.trap.listener",LOGGER,false);
    }

    public static SNMPTrapListenerConfigStore getStore() {
        
        return STORE;
    }
}
