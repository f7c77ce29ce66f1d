/*
 * Singleton store for integration records. It can list the configured integrations that have a
 * target, with their secrets stripped.
 */
package com.ixnemex.store;

import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;

public class IntegrationConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(IntegrationConfigStore.class, "store", "Integration Config Store");

  private static final IntegrationConfigStore STORE = new IntegrationConfigStore();

  private IntegrationConfigStore() {

    super("integration", LOGGER, false);
  }

  public static IntegrationConfigStore getStore() {

    return STORE;
  }

  public JsonArray getActiveIntegrations() {

    final JsonArray items = new JsonArray();

    for (Map.Entry<Long, JsonObject> entry : this.items.entrySet()) {

      JsonObject item = entry.getValue();

      // An integration counts as active only when integration.context is present and non-empty and
      // holds a non-empty target string.
      if (item.containsKey("integration.context") && !item.getJsonObject("integration.context").isEmpty() && item.getJsonObject("integration.context").containsKey("target") && CommonUtil.isNotNullOrEmpty(item.getJsonObject("integration.context").getString("target"))) {
        // The record is copied before stripping, so the stored record keeps its sensitive fields
        // and integration.attributes.
        item = item.copy();
        CommonUtil.removeSensitiveFields(item, true);
        item.remove("integration.attributes");
        items.add(item);
      }
    }

    return items;
  }

}
