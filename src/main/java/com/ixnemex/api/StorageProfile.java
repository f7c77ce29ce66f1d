/*
 * Serves storage profile CRUD routes plus a references route, merging each referencing
 * configuration with its object's fields before the references are returned. StorageProtocol maps
 * the protocol display names used by profiles to enum constants.
 */
package com.ixnemex.api;

import com.ixnemex.config.ConfigConstants;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.StorageProfileConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public class StorageProfile extends AbstractAPI {

    public static final String STORAGE_PROFILE_NAME = "storage.profile.name";
    public static final String STORAGE_PROFILE_PROTOCOL = "storage.profile.protocol";
    public static final String STORAGE_PROFILE_CONTEXT = "storage.profile.context";
    private static final Logger LOGGER = new Logger(StorageProfile.class, "api", "Storage Profile API");

    public StorageProfile() {
        super("storage-profiles", StorageProfileConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {
        try {
            super.init(router);

            // Adds GET /storage-profiles/:id/references on top of the base routes, handled by the
            // inherited getReferences.
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);

        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected Future<JsonObject> getReferencesPreHook(final RoutingContext routingContext, final JsonObject context) {
        try {
            // Each configuration entry names an object through config.object. That object is found
            // by object.id, stripped of garbage fields and merged into the entry, its values
            // winning on equal keys. A failure is logged, and the context, possibly partly merged,
            // is still returned.
            if (context != null && (!context.isEmpty()) && context.containsKey(APIConstants.Entity.CONFIGURATION.getName())) {
                final JsonArray configs = context.getJsonArray(APIConstants.Entity.CONFIGURATION.getName());
                for (int i = 0; i < configs.size(); i++) {
                    final JsonObject config = configs.getJsonObject(i);
                    final JsonObject object = ObjectConfigStore.getStore().getItemByValue("object.id", config.getInteger("config.object").intValue());
                    ConfigConstants.removeGarbageFields(object);
                    config.mergeIn(object);
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }

        return Future.succeededFuture(context);
    }


    public enum StorageProtocol {
        TFTP("TFTP"),
        FTP("FTP"),
        SFTP("SCP/SFTP"),
        LOCAL("LOCAL"),
        NONE("NONE");

        /**
         * Lookup is by display name, exact and case-sensitive: "SCP/SFTP" gives SFTP, while "SFTP"
         * or any unknown name gives null.
         */
        private static final Map<String, StorageProtocol> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(StorageProtocol::getName, entity -> entity)));
        private final String name;

        StorageProtocol(final String name) {
            this.name = name;
        }

        public static StorageProtocol valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }

}
