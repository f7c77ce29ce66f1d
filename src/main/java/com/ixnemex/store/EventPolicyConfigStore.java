/*
 * Singleton config store for event policies under "event.policy"; all behaviour is inherited, and
 * getStore is the only way to reach it.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class EventPolicyConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(EventPolicyConfigStore.class, "store", "Event Policy Config Store");

    private static final EventPolicyConfigStore STORE = new EventPolicyConfigStore();

    private EventPolicyConfigStore() {
        super("event.policy", LOGGER, false);
    }

    public static EventPolicyConfigStore getStore() {
        return STORE;
    }

}
