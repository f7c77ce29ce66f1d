/*
 * Singleton config store with the name "protocol.mapper"; unlike most sibling stores, it passes
 * true to the parent.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class ProtocolMapperConfigStore extends AbstractConfigStore {

    private final static Logger LOGGER = new Logger(ProtocolMapperConfigStore.class, "store", "Protocol Mapper Config Store");

    private final static ProtocolMapperConfigStore STORE = new ProtocolMapperConfigStore();

    private ProtocolMapperConfigStore() {
        super("protocol.mapper", LOGGER, true);
    }

    public static ProtocolMapperConfigStore getStore() {
        return STORE;
    }


}
