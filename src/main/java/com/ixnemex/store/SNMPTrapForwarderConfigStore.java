/*
 * Singleton config store for snmp.trap.forwarder records. Loading, caching and lookup all come
 * from AbstractConfigStore. The trap profile store names this store as the holder of forwarder
 * references to profiles.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class SNMPTrapForwarderConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(SNMPTrapForwarderConfigStore.class,"store","SNMP Trap Forwarder Config Store");

    private static final SNMPTrapForwarderConfigStore STORE = new SNMPTrapForwarderConfigStore();

    private SNMPTrapForwarderConfigStore() {

        // Passes the entity key and this class's logger to the shared base.
        super("snmp.trap.forwarder",LOGGER,false);
    }

    public static SNMPTrapForwarderConfigStore getStore() {
        
        return STORE;
    }
}
