/*
 * Singleton config store registered with the parent under the name "password.policy" and the flag
 * false.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class PasswordPolicyConfigStore extends AbstractConfigStore {

    private final static Logger LOGGER = new Logger(PasswordPolicyConfigStore.class, "store", "Password Policy Config Store");

    private final static PasswordPolicyConfigStore STORE = new PasswordPolicyConfigStore();

    private PasswordPolicyConfigStore() {
        super("password.policy", LOGGER, false);
    }

    public static PasswordPolicyConfigStore getStore() {
        return STORE;
    }

}
