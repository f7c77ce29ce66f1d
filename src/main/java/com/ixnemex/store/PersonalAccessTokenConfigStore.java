/*
 * Singleton config store created with the name "personal.access.token" and the flag false;
 * getStore returns the one shared instance.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class PersonalAccessTokenConfigStore extends AbstractConfigStore {

    private final static Logger LOGGER = new Logger(PersonalAccessTokenConfigStore.class, "store", "Personal Access Token Config Store");

    private final static PersonalAccessTokenConfigStore STORE = new PersonalAccessTokenConfigStore();

    private PersonalAccessTokenConfigStore() {
        super("personal.access.token", LOGGER, false);
    }

    public static PersonalAccessTokenConfigStore getStore() {
        return STORE;
    }

}
