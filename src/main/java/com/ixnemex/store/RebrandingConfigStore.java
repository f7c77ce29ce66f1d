/*
 * Singleton config store created with the name "rebranding" and the flag false, reached through
 * getStore.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class RebrandingConfigStore extends AbstractConfigStore {

    private final static Logger LOGGER = new Logger(RebrandingConfigStore.class, "store", "Rebranding Config Store");

    private final static RebrandingConfigStore STORE = new RebrandingConfigStore();

    private RebrandingConfigStore() {
        super("rebranding", LOGGER, false);
    }

    public static RebrandingConfigStore getStore() {
        return STORE;
    }

}
