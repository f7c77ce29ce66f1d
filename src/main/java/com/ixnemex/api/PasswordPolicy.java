package com.ixnemex.api;

import com.ixnemex.store.PasswordPolicyConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.ext.web.Router;

import java.util.Set;

public class PasswordPolicy extends AbstractAPI {

    private static final Logger LOGGER = new Logger(PasswordPolicy.class, "api", "Password Policy API");

    public PasswordPolicy() {
        super("password-policy", PasswordPolicyConfigStore.getStore(), LOGGER);
    }

    // one policy of the installation: read and updated only
    @Override
    public void init(final Router router) {
        super.init(router, Set.of("create", "delete"));
    }
}
