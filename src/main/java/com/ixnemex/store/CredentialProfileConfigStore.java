/*
 * Singleton cache of "credential.profile" records. The constructor registers three entities that
 * refer to a profile: discovery, through a multi-value property, and configuration and mail server
 * configuration, each through a single-value property. AbstractConfigStore receives these
 * references together with the entity name.
 */
package com.ixnemex.store;

import com.ixnemex.api.APIConstants;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

public class CredentialProfileConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(CredentialProfileConfigStore.class, "store", "Credential Profile Config Store");

    private static final CredentialProfileConfigStore STORE = new CredentialProfileConfigStore();

    private CredentialProfileConfigStore() {
        super("credential.profile", LOGGER, false,
                List.of(Map.of("ref.entity", APIConstants.Entity.DISCOVERY, "ref.entity.prop", "discovery.credential.profiles", "ref.entity.store", AbstractConfigStore.ConfigStore.DISCOVERY, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE),
                        Map.of("ref.entity", APIConstants.Entity.CONFIGURATION, "ref.entity.prop", "config.credential.profile", "ref.entity.store", AbstractConfigStore.ConfigStore.CONFIGURATION, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.VALUE),
                        Map.of("ref.entity", APIConstants.Entity.MAIL_SERVER_CONFIGURATION, "ref.entity.prop", "mail.server.credential.profile", "ref.entity.store", AbstractConfigStore.ConfigStore.MAIL_SERVER, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.VALUE)));

    }

    public static CredentialProfileConfigStore getStore() {
        return STORE;
    }

    @Override
    public JsonObject getItem(final long id) {
        // An id of -1 returns an empty JsonObject without consulting the cache.
        return id == -1 ? new JsonObject() : super.getItem(id);
    }
}
