/*
 * Singleton config store for the "user.role" entity, reached through getStore(), with loading and
 * lookup left to AbstractConfigStore.
 */
package com.ixnemex.store;

import com.ixnemex.api.APIConstants;
import com.ixnemex.util.Logger;

import java.util.List;
import java.util.Map;

public class UserRoleConfigStore extends AbstractConfigStore {
    private static final Logger LOGGER = new Logger(UserRoleConfigStore.class, "store", "User Role Config Store");
    private static final UserRoleConfigStore STORE = new UserRoleConfigStore();

    private UserRoleConfigStore() {
        // Passes one reference descriptor naming the USER entity, its "user.role" property, the
        // USER store and the VALUE property type.
        super("user.role", LOGGER, false, List.of(Map.of("ref.entity", APIConstants.Entity.USER, "ref.entity.prop", "user.role",
                "ref.entity.store", ConfigStore.USER,
                "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.VALUE)));
    }

    public static UserRoleConfigStore getStore() {
        return STORE;
    }

}
