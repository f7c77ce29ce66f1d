/*
 * Singleton config store for "config.template" entities. It also answers which templates list a
 * given device catalog.
 */
package com.ixnemex.store;

import com.ixnemex.api.APIConstants;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;

import java.util.List;
import java.util.Map;

public class ConfigTemplateConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(ConfigTemplateConfigStore.class, "store", "Config Template Config Store");
  private static final ConfigTemplateConfigStore STORE = new ConfigTemplateConfigStore();

  private ConfigTemplateConfigStore() {

    // Declares one reference: configuration entities, held in the configuration store, point to a
    // template through their single-valued "config.template" property.
    super("config.template", LOGGER, false, List.of(
      Map.of("ref.entity", APIConstants.Entity.CONFIGURATION, "ref.entity.store", AbstractConfigStore.ConfigStore.CONFIGURATION, "ref.entity.prop", "config.template", "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.VALUE)));
  }

  public static ConfigTemplateConfigStore getStore() {
    return STORE;
  }

  /**
   * Returns the templates whose multi-value "config.template.catalog.ids" field contains
   * deviceCatalogId, looked up through the singleton instance.
   */
  public JsonArray getConfigTemplates(final Long deviceCatalogId) {

    return getStore().getItemsByMultiValueField("config.template.catalog.ids", deviceCatalogId);
  }
}
