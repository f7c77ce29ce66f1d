/*
 * Keeps the single shared store of "system.process" items and adds two lookups that match items on
 * a flat field, compared without case, plus a substring test against a given value.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.stream.Collectors;

public class SystemProcessConfigStore extends AbstractConfigStore {
  private static final Logger LOGGER = new Logger(SystemProcessConfigStore.class, "store", "System Process Config Store");

  private static final SystemProcessConfigStore STORE = new SystemProcessConfigStore();

  private SystemProcessConfigStore() {
    super("system.process", LOGGER, false);
  }

  public static SystemProcessConfigStore getStore() {
    return STORE;
  }

  public JsonObject getItemByValue(String field, String value, String flatField, String flatFieldValue){
    // An item matches when the trimmed value contains the item's field, e.g. value "/usr/bin/java
    // -jar app" matches an item whose field is "java"; findFirst keeps the encounter order of the
    // map's values.
    var processInfo =   items.values().parallelStream().filter(item -> item.containsKey(flatField) && (item.getString(flatField)).equalsIgnoreCase(flatFieldValue) && value.trim().contains(item.getString(field))).findFirst().orElse(null);
    // A copy is returned so that callers cannot change the stored item.
    return processInfo != null ? processInfo.copy() : null;
  }

  public JsonArray getItemsByValue(String field, String value, String flatField, String flatFieldValue){

   // Same test as getItemByValue, but it gathers every match as a copy and gives an empty array
   // when none match.
   return  new JsonArray(items.values().stream().filter(item -> item.containsKey(flatField) && (item.getString(flatField)).equalsIgnoreCase(flatFieldValue) && value.trim().contains(item.getString(field))).map(JsonObject::copy).collect(Collectors.toList()));
  }
}
