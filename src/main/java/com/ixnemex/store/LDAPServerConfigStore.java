/*
 * Singleton store for the ldap.server collection, relying entirely on AbstractConfigStore.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class LDAPServerConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(LDAPServerConfigStore.class, "store", "LDAP Server Config Store");

    private static final LDAPServerConfigStore STORE = new LDAPServerConfigStore();

    private LDAPServerConfigStore() {

        super("ldap.server", LOGGER, false);
    }

    public static LDAPServerConfigStore getStore() {

        return STORE;
    }
}
