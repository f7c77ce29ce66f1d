/*
 * Serves the REST endpoint for configuration templates on the shared AbstractAPI flow and adds a
 * route that lists a template's references. Before references are returned, each configuration
 * entry is enriched with the fields of the object it points to.
 */
package com.ixnemex.api;

import com.ixnemex.config.ConfigConstants;
import com.ixnemex.store.ConfigTemplateConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class ConfigTemplate extends AbstractAPI {

    public static final String CONFIG_TEMPLATE_NAME = "config.template.name";
    public static final String CONFIG_TEMPLATE_CATALOG_IDS = "config.template.catalog.ids";
    public static final String CONFIG_TEMPLATE_OS_TYPE = "config.template.os.type";
    public static final String CONFIG_TEMPLATE_VENDOR = "config.template.vendor";
    public static final String CONFIG_TEMPLATE_DESCRIPTION = "config.template.description";

    private static final Logger LOGGER = new Logger(ConfigTemplate.class, "api", "Config Template API");

    public ConfigTemplate() {
        super("config-templates", ConfigTemplateConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {
        try {
            super.init(router);

            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected Future<JsonObject> getReferencesPreHook(final RoutingContext routingContext, final JsonObject response) {
        try {
            // Nothing is changed unless the response already holds a configuration list.
            if (response != null && !response.isEmpty() && response.containsKey(APIConstants.Entity.CONFIGURATION.getName())) {
                final JsonArray config = response.getJsonArray(APIConstants.Entity.CONFIGURATION.getName());
                for (int index = 0; index < config.size(); index++) {
                    final JsonObject item = config.getJsonObject(index);
                    // The object is found by matching its "object.id" to the entry's
                    // "config.object"; garbage fields are stripped and the rest is merged in, so
                    // object fields overwrite entry fields with the same key.
                    final JsonObject object = ObjectConfigStore.getStore().getItemByValue("object.id", item.getInteger("config.object").intValue());
                    ConfigConstants.removeGarbageFields(object);
                    item.mergeIn(object);
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        // Errors are logged and the response is still returned as a success, holding any entries
        // merged before the failure.
        return Future.succeededFuture(response);
    }

}
