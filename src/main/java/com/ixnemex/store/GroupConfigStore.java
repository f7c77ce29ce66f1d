/*
 * Singleton store for group records. The constructor gives the base class a list of the properties
 * in other entities that hold group ids. getChildren finds sub-groups through a parent field, and
 * the two lookup methods return copies of stored groups.
 */
package com.ixnemex.store;

import com.ixnemex.api.APIConstants;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GroupConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(GroupConfigStore.class, "store", "Group Config Store");

    private static final GroupConfigStore STORE = new GroupConfigStore();


    private GroupConfigStore() {
        // Each map names a referencing entity, its property, its store, and the property type.
        // MULTI_VALUE properties hold an array of group ids; MULTIMAP_VALUE properties hold the
        // ids under the nested "entities" key of policy.context.
        super("group", LOGGER, false,
                List.of(Map.of("ref.entity", APIConstants.Entity.OBJECT, "ref.entity.prop", "object.groups", "ref.entity.store", ConfigStore.OBJECT, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE),
                        Map.of("ref.entity", APIConstants.Entity.DISCOVERY, "ref.entity.prop", "discovery.groups", "ref.entity.store", ConfigStore.DISCOVERY, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE),
                        Map.of("ref.entity", APIConstants.Entity.USER, "ref.entity.prop", "user.groups", "ref.entity.store", ConfigStore.USER, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE),
                        Map.of("ref.entity", APIConstants.Entity.METRIC_PLUGIN, "ref.entity.prop", "metric.plugin.entities", "ref.entity.store", ConfigStore.METRIC_PLUGIN, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE),
                        Map.of("ref.entity", APIConstants.Entity.RUNBOOK_PLUGIN, "ref.entity.prop", "runbook.plugin.entities", "ref.entity.store", ConfigStore.RUNBOOK_PLUGIN, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE),
                        Map.of("ref.entity", APIConstants.Entity.TOPOLOGY_PLUGIN, "ref.entity.prop", "topology.plugin.entities", "ref.entity.store", ConfigStore.TOPOLOGY_PLUGIN, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE),
                        Map.of("ref.entity", APIConstants.Entity.METRIC_POLICY, "ref.entity.prop", "policy.context", "ref.entity.nested.prop", "entities", "ref.entity.store", ConfigStore.METRIC_POLICY, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTIMAP_VALUE),
                        Map.of("ref.entity", APIConstants.Entity.EVENT_POLICY, "ref.entity.prop", "policy.context", "ref.entity.nested.prop", "entities", "ref.entity.store", ConfigStore.EVENT_POLICY, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTIMAP_VALUE)));
    }

    public static GroupConfigStore getStore() {

        return STORE;
    }

    /**
     * Looks two levels down. The first pass collects groups whose field equals value; the second
     * pass adds groups whose field is one of those ids. With chain 1←2←3←4, getChildren(field, 1)
     * gives [2, 3], and 4 is not reached.
     */
    public JsonArray getChildren(String field, long value) {

        final JsonArray groups = new JsonArray(items.values().stream().filter(item -> item.getLong(field) == value).map(item -> item.getLong("id")).distinct().collect(Collectors.toList()));

        // When the first pass finds nothing, an empty array is returned without the second scan.
        return (!groups.isEmpty()) ? groups.addAll(new JsonArray(items.values().stream().filter(item -> groups.contains(item.getLong(field))).map(item -> item.getLong("id")).distinct().collect(Collectors.toList()))) : new JsonArray();
    }

    public JsonArray getItemsByGroups(JsonArray groups) {

        // Returns copies, so callers can change the results without altering stored groups.
        return new JsonArray(items.values().stream().filter(item -> groups.contains(item.getLong("id"))).map(JsonObject::copy).collect(Collectors.toList()));
    }

    @Override
    public JsonArray getItems(JsonArray ids) {

        final JsonArray items = new JsonArray();

        if (ids != null && !ids.isEmpty()) {

            // Ids missing from the store are skipped; null or empty input yields an empty array.
            // The local array shadows the field, hence this.items.
            items.addAll(new JsonArray(ids.stream().filter(this.items::containsKey).map(id -> this.items.get(id).copy()).collect(Collectors.toList())));
        }

        return items;
    }
}
