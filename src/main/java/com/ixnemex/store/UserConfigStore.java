/*
 * Singleton config store for the "user" entity, reached through getStore(), with loading and
 * lookup left to AbstractConfigStore.
 */
package com.ixnemex.store;

import com.ixnemex.api.APIConstants;
import com.ixnemex.util.Logger;

import java.util.List;
import java.util.Map;

public class UserConfigStore extends AbstractConfigStore {
    private static final Logger LOGGER = new Logger(UserConfigStore.class, "store", "User Config Store");
    private static final UserConfigStore STORE = new UserConfigStore();

    private UserConfigStore() {
        // Passes one reference descriptor naming the PERSONAL_ACCESS_TOKEN entity, its
        // "personal.access.token.user" property, the PERSONAL_ACCESS_TOKEN store and the VALUE
        // property type.
        super("user", LOGGER, false, List.of(Map.of("ref.entity", APIConstants.Entity.PERSONAL_ACCESS_TOKEN, "ref.entity.prop", "personal.access.token.user",
                "ref.entity.store", ConfigStore.PERSONAL_ACCESS_TOKEN,
                "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.VALUE)));
    }

    public static UserConfigStore getStore() {
        return STORE;
    }

}
