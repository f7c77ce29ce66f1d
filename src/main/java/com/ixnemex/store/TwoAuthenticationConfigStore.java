/*
 * Singleton config store for the "two.factor.authentication" entity that declares no behaviour of
 * its own beyond AbstractConfigStore; callers reach it through getStore().
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class TwoAuthenticationConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(TwoAuthenticationConfigStore.class, "store", "Two Factor Authentication Config Store");
    private static final TwoAuthenticationConfigStore STORE = new TwoAuthenticationConfigStore();

    private TwoAuthenticationConfigStore() {
        super("two.factor.authentication", LOGGER, false);
    }

    public static TwoAuthenticationConfigStore getStore() {
        return STORE;
    }
}
