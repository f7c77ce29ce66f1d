/*
 * Singleton cache of "dependency.mapper" records, each naming a parent and a child.
 * getItemsByObject splits the records around one target into those where it is the parent and
 * those where it is the child. getParents resolves parent values to object records through
 * ObjectConfigStore.getItemByIP.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DependencyMapperConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(DependencyMapperConfigStore.class, "store", "Dependency Mapper Config Store");

    private static final DependencyMapperConfigStore STORE = new DependencyMapperConfigStore();

    private DependencyMapperConfigStore() {
        super("dependency.mapper", LOGGER, false);
    }

    public static DependencyMapperConfigStore getStore() {
        return STORE;
    }

    public Map<String, List<JsonObject>> getItemsByObject(final String target) {

        // This local map shadows the inherited items field; the loop below reaches the cache
        // through this.items.
        final HashMap<String, List<JsonObject>> items = new HashMap<>();
        items.put("parents", new ArrayList<>(1));
        items.put("children", new ArrayList<>(1));

        for (final JsonObject item : this.items.values()) {
            // The check is case-insensitive, and parent takes priority: a record whose parent and
            // child both match the target goes only into "parents". A record without a parent
            // value throws NullPointerException here.
            if (item.getString("dependency.mapper.parent").equalsIgnoreCase(target)) {
                items.get("parents").add(item.copy());
            } else if (item.getString("dependency.mapper.child").equalsIgnoreCase(target)) {
                items.get("children").add(item.copy());
            }
        }

        return items;
    }

    public JsonArray getParents() {
        // Each parent is looked up twice, once to filter out parents with no object and once to
        // map to the object. distinct then drops repeated objects, so a parent shared by several
        // records appears once.
        return new JsonArray(items.values().stream().filter(item -> ObjectConfigStore.getStore().getItemByIP(item.getString("dependency.mapper.parent")) != null).map(item -> ObjectConfigStore.getStore().getItemByIP(item.getString("dependency.mapper.parent"))).distinct().collect(Collectors.toList()));
    }
}
