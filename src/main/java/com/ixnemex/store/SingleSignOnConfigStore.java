/*
 * Singleton config store for single.sign.on settings. All loading, caching and lookup behaviour
 * comes from AbstractConfigStore without additions.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class SingleSignOnConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(SingleSignOnConfigStore.class,"store","Single Sign On Config Store");

    private static final SingleSignOnConfigStore STORE = new SingleSignOnConfigStore();

    private SingleSignOnConfigStore() {

        // Passes the entity key and logger to the shared base.
        super("single.sign.on", LOGGER,false);
    }

    public static SingleSignOnConfigStore getStore() {

        return STORE;
    }
}
