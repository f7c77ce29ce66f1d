package com.ixnemex.api;

import com.ixnemex.store.PasswordPolicyConfigStore;
import com.ixnemex.util.Logger;

public class PasswordPolicy extends AbstractAPI {

    private static final Logger LOGGER = new Logger(PasswordPolicy.class, "api", "Password Policy API");

    public PasswordPolicy() {
        super("password-policy", PasswordPolicyConfigStore.getStore(), LOGGER);
    }
}
