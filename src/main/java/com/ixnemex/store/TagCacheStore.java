/*
 * Builds and serves in-memory indexes that link monitored objects, their metric instances and
 * their tags. Every key is a string that joins an object id, usually an instance type, and further
 * parts with one shared separator. initStore fills the instance indexes from every metric
 * configuration, updateInstanceTags rebuilds them for one object and instance type, and init
 * maintains the object-level index. Tags written as key:value are split so lookups can go by tag
 * key, by value per instance, or by the full tag string. Each instance is recorded as
 * "objectId###instanceName", and the delete methods drop entries whose first key segment is a
 * given object id.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A single shared instance is reached through getStore. The maps are concurrent, but the JsonArray
 * and JsonObject values inside them are mutated in place by the build methods.
 */
public class TagCacheStore extends AbstractCacheStore {

    private static final Logger LOGGER = new Logger(TagCacheStore.class, "store", "Tag Cache Store");
    /**
     * Eagerly created singleton; the private constructor keeps callers on getStore.
     */
    private static final TagCacheStore STORE = new TagCacheStore();
    /**
     * Key objectId, instanceType and full tag string, joined by the separator. The value lists
     * "objectId###instanceName" for every instance carrying that tag; initStore appends without a
     * duplicate check.
     */
    private final Map<String, JsonArray> tagsByInstanceType = new ConcurrentHashMap<>();
    /**
     * Key objectId, instanceType and tag key (the part before the first colon). The value holds
     * the distinct full key:value tag strings seen under that key.
     */
    private final Map<String, JsonArray> tagsByTagKey = new ConcurrentHashMap<>();
    /**
     * Key objectId and instanceType. The value maps each full tag string to its
     * "objectId###instanceName" entries, and is the source for the getInstanceTags overloads and
     * the id queries at the end of the class.
     */
    private final Map<String, JsonObject> instanceTags = new ConcurrentHashMap<>();
    /**
     * Object-level index, filled only by init. Key objectId and tag key; the value holds the
     * distinct tag values (the part after the first colon).
     */
    private final Map<String, JsonArray> tagsByObject = new ConcurrentHashMap<>();
    /**
     * Key objectId, instanceType, tag key and instance name. The value lists that instance's
     * values for the tag key.
     */
    private final Map<String, JsonArray> tagsByInstance = new ConcurrentHashMap<>();
    /**
     * Key objectId, instanceType and instance name; for the type "interface" only the part after
     * the first hyphen is used. The value holds tag ids from TagConfigStore.getTag.
     */
    private final Map<String, JsonArray> tagsByInstanceName = new ConcurrentHashMap<>();

    private TagCacheStore() {

    }

    public static TagCacheStore getStore() {
        return STORE;
    }

    /**
     * Completes once every metric item has been indexed. Any exception thrown while indexing,
     * including inside the per-tag lambda, is logged and fails the returned future, leaving the
     * maps partly filled.
     */
    @Override
    public Future<Void> initStore() {
        Promise<Void> promise = Promise.promise();
        // A collector boot fails at once without touching the maps.
        if (GlobalConstants.BootstrapType.COLLECTOR == Bootstrap.bootstrapType()) {
            promise.fail("remote event processor can not init store... it must be master or default boot sequence...");
        } else {
            try {
                JsonArray items = MetricConfigStore.getStore().getItems();

                for (int index = 0; index < items.size(); index++) {
                    JsonObject item = items.getJsonObject(index);

                    JsonObject context = item.getJsonObject("metric.context");

                    // Only metric contexts that list objects are indexed. A missing metric.context
                    // makes context null here and ends in the catch block.
                    if (context.containsKey("objects")) {

                        // Resolves the metric id to its owning object through both config stores;
                        // this int is the first segment of every key built below.
                        int objectId = ObjectConfigStore.getStore().getObjectId(MetricConfigStore.getStore().getMetricObjectId(item.getLong("id")));

                        JsonArray objects = context.getJsonArray("objects");

                        if ((objects != null) && !objects.isEmpty()) {

                            // A plugin mapped in INSTANCE_TYPES wins. Otherwise the first object's
                            // object.type is applied to all objects of this metric.
                            String instanceType = NMSConstants.INSTANCE_TYPES.getOrDefault(item.getString("metric.plugin"), objects.getJsonObject(0).getString("object.type"));

                            String instanceKey = objectId + "\u00a1\u00b0" + instanceType;

                            // Collects tag to instances for this metric only. It is stored under
                            // instanceKey after the loop, replacing any earlier value for the same
                            // object and instance type.
                            JsonObject instancesByTag = new JsonObject();

                            for (int i = 0; i < objects.size(); i++) {

                                JsonObject object = objects.getJsonObject(i);
                                if (object.containsKey("instance.tags")) {

                                    // SNMP interface metrics name their instances by the interface
                                    // field, and all other plugins by object.name.
                                    String instanceName = item.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName()) ? object.getString("interface") : object.getString("object.name");

                                    TagConfigStore.getStore().getItems(object.getJsonArray("instance.tags")).forEach(tag -> {
                                        // Only key:value tags feed the key-based indexes. For
                                        // "env:prod:eu" the tokens are env, prod and eu, so the
                                        // key is env and the stored value is just prod. For "env:"
                                        // the trailing empty token is dropped, the length is 1,
                                        // and the tag is skipped.
                                        if (CommonUtil.getString(tag).contains(":")) {
                                            String[] tokens = CommonUtil.getString(tag).split(":");
                                            if ((tokens.length > 1) && !tokens[0].trim().isEmpty() && !tokens[1].trim().isEmpty()) {
                                                String key = objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tokens[0];
                                                tagsByTagKey.computeIfAbsent(key, value -> new JsonArray());

                                                if (!tagsByTagKey.get(key).contains(CommonUtil.getString(tag))) {
                                                    tagsByTagKey.get(key).add(CommonUtil.getString(tag));
                                                }

                                                // The same key with the instance name appended, so a
                                                // single instance's values for the key can be looked
                                                // up directly.
                                                key = objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tokens[0] + "\u00a1\u00b0" + instanceName;
                                                tagsByInstance.computeIfAbsent(key, value -> new JsonArray());
                                                if (!tagsByInstance.get(key).contains(tokens[1])) {
                                                    tagsByInstance.get(key).add(tokens[1]);
                                                }
                                            }
                                        }
                                        // Plain tags reach this step too. For interfaces the name
                                        // is cut at hyphens and the second part is kept, so
                                        // "Gi0-12" gives "12"; a name with no hyphen throws and
                                        // fails initialization.
                                        String key = objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + (instanceType.equalsIgnoreCase("interface") ? instanceName.split("-")[1] : instanceName);
                                        JsonArray tags = tagsByInstanceName.computeIfAbsent(key, value -> new JsonArray());

                                        long tagId = TagConfigStore.getStore().getTag(CommonUtil.getString(tag));

                                        if (!tags.contains(tagId)) {
                                            tags.add(tagId);
                                        }

                                        // Key objectId, instanceType and full tag string, shared
                                        // with getInstanceTagEntities and the group lookups.
                                        key = instanceKey + "\u00a1\u00b0" + CommonUtil.getString(tag);

                                        tagsByInstanceType.computeIfAbsent(key, value -> new JsonArray());

                                        tagsByInstanceType.get(key).add(objectId + "###" + instanceName);

                                        // getJsonArray returns the existing array or a new one,
                                        // and put stores the same array back after the add.
                                        instancesByTag.put(CommonUtil.getString(tag), instancesByTag.getJsonArray(CommonUtil.getString(tag), new JsonArray()).add(objectId + "###" + instanceName));

                                    });
                                }
                            }

                            // Object and type pairs with no tagged instance get no entry at all.
                            if (!instancesByTag.isEmpty()) {
                                instanceTags.put(instanceKey, instancesByTag);
                            }
                        }
                    }
                }
                LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));
                promise.complete();
            } catch (Exception exception) {
                LOGGER.error(exception);

                promise.fail(exception);
            }
        }

        return promise.future();
    }

    /**
     * Replaces one object's entries in the object-level index. Old entries are removed first, so
     * tags dropped from the object disappear, and then each item returned by TagConfigStore for
     * object.tags is added. Errors are only logged.
     */
    public void init(JsonObject item) {
        try {
            // The first key segment is compared with object.id as text, so an object whose id is
            // missing or different keeps its entries.
            tagsByObject.entrySet().removeIf(entry -> entry.getKey().split("\u00a1\u00b0")[0].equalsIgnoreCase(CommonUtil.getString(item.getLong("object.id"))));

            if (item.containsKey("object.tags") && (item.getJsonArray("object.tags") != null)) {
                for (Object tag : TagConfigStore.getStore().getItems(item.getJsonArray("object.tags"))) {
                    updateObjectByTags(item, tag);
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Clears only the object-level index for this object; the instance indexes are handled by
     * deleteTags.
     */
    public void deleteTagsByMonitor(long objectId) {
        tagsByObject.entrySet().removeIf(entry -> entry.getKey().split("\u00a1\u00b0")[0].equalsIgnoreCase(CommonUtil.getString(objectId)));
    }

    /**
     * Removes the object from all five instance-level maps by the first key segment, but leaves
     * the object-level index alone.
     */
    public void deleteTags(long objectId) {
        tagsByTagKey.entrySet().removeIf(entry -> entry.getKey().split("\u00a1\u00b0")[0].equalsIgnoreCase(CommonUtil.getString(objectId)));
        tagsByInstanceType.entrySet().removeIf(entry -> entry.getKey().split("\u00a1\u00b0")[0].equalsIgnoreCase(CommonUtil.getString(objectId)));
        instanceTags.entrySet().removeIf(entry -> entry.getKey().split("\u00a1\u00b0")[0].equalsIgnoreCase(CommonUtil.getString(objectId)));

        tagsByInstance.entrySet().removeIf(entry -> entry.getKey().split("\u00a1\u00b0")[0].equalsIgnoreCase(CommonUtil.getString(objectId)));

        tagsByInstanceName.entrySet().removeIf(entry -> entry.getKey().split("\u00a1\u00b0")[0].equalsIgnoreCase(CommonUtil.getString(objectId)));
    }

    /**
     * Rebuilds every instance index for one object and instance type from a fresh object list.
     * Entries of other types of the same object are meant to stay. Errors are logged and
     * swallowed, which can leave the maps half updated.
     */
    public void updateInstanceTags(long metricId, JsonArray objects, String instanceType) {
        try {
            int objectId = ObjectConfigStore.getStore().getObjectId(MetricConfigStore.getStore().getMetricObjectId(metricId));

            JsonObject instancesByTag = new JsonObject();
            HashMap<String, JsonArray> instancesByInstanceKey = new HashMap<>();
            HashMap<String, JsonArray> tagsByKey = new HashMap<>();

            String instanceKey = objectId + "\u00a1\u00b0" + instanceType;
            // These two maps are cleared up front and then refilled directly inside the loop,
            // while the other two are staged in the local maps and swapped in at the end.
            tagsByInstance.entrySet().removeIf(entry -> entry.getKey().startsWith(CommonUtil.getString(objectId) + "\u00a1\u00b0" + instanceType));
            tagsByInstanceName.entrySet().removeIf(entry -> entry.getKey().startsWith(instanceKey + "\u00a1\u00b0"));

            for (int index = 0; index < objects.size(); index++) {

                JsonObject object = objects.getJsonObject(index);
                if (object.containsKey("instance.tags")) {
                    // Unlike initStore, the instance name is chosen by instance type rather than
                    // by plugin name.
                    String instanceName = instanceType.equalsIgnoreCase("interface") ? object.getString("interface") : object.getString("object.name");

                    TagConfigStore.getStore().getItems(object.getJsonArray("instance.tags")).forEach(tag -> {
                        if (CommonUtil.getString(tag).contains(":")) {
                            String[] tokens = CommonUtil.getString(tag).split(":");
                            if ((tokens.length > 1) && !tokens[0].trim().isEmpty() && !tokens[1].trim().isEmpty()) {
                                String key = objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tokens[0];
                                tagsByKey.computeIfAbsent(key, value -> new JsonArray());

                                if (!tagsByKey.get(key).contains(CommonUtil.getString(tag))) {
                                    tagsByKey.get(key).add(CommonUtil.getString(tag));
                                }

                                key = objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tokens[0] + "\u00a1\u00b0" + instanceName;
                                tagsByInstance.computeIfAbsent(key, value -> new JsonArray());
                                // Values are appended here without the contains check that
                                // initStore applies, so a value repeated on one instance appears
                                // twice.
                                tagsByInstance.get(key).add(tokens[1]);
                            }
                        }
                        // The same interface rule as in initStore applies: "Gi0-12" is stored
                        // under "12", and a hyphen-free name throws into the catch block.
                        String key = objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + (instanceType.equalsIgnoreCase("interface") ? instanceName.split("-")[1] : instanceName);

                        JsonArray tags = tagsByInstanceName.computeIfAbsent(key, value -> new JsonArray());

                        long tagId = TagConfigStore.getStore().getTag(CommonUtil.getString(tag));

                        if (!tags.contains(tagId)) {
                            tags.add(tagId);
                        }
                        key = instanceKey + "\u00a1\u00b0" + CommonUtil.getString(tag);

                        instancesByInstanceKey.computeIfAbsent(key, value -> new JsonArray());
                        instancesByInstanceKey.get(key).add(objectId + "###" + instanceName);
                        instancesByTag.put(CommonUtil.getString(tag), instancesByTag.getJsonArray(CommonUtil.getString(tag), new JsonArray()).add(objectId + "###" + instanceName));
                    });
                }
            }

            // An object whose instances lost all tags has its entry removed, so getInstanceTags no
            // longer reports it.
            if (!instancesByTag.isEmpty()) {
                instanceTags.put(instanceKey, instancesByTag);
            } else {
                instanceTags.remove(instanceKey);
            }

            // Old tag to instance entries for this object and type are dropped before the staged
            // ones are copied in, so tags that were removed do not linger.
            tagsByInstanceType.entrySet().removeIf(entry -> entry.getKey().startsWith(objectId + "\u00a1\u00b0" + instanceType));

            tagsByInstanceType.putAll(instancesByInstanceKey);

            // The same replace-after-clear step applied to the tag-key index.
            tagsByTagKey.entrySet().removeIf(entry -> entry.getKey().startsWith(CommonUtil.getString(objectId) + "\u00a1\u00b0" + instanceType));

            tagsByTagKey.putAll(tagsByKey);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Returns the live stored array of values, or null when the object has no tag with this key.
     */
    public JsonArray getObjectTagsByTagKey(int objectId, String tagKey) {
        return tagsByObject.getOrDefault(CommonUtil.getString(objectId) + "\u00a1\u00b0" + tagKey, null);
    }

    /**
     * Merges tag to instances across the given object ids for one instance type. Arrays are copied
     * into new ones, so callers never hold the stored arrays. Ids without an entry are skipped,
     * and the key is built from each id's string form.
     */
    public Map<String, JsonArray> getInstanceTags(JsonArray ids, String instanceType) {
        HashMap<String, JsonArray> items = new HashMap<>();

        for (Object objectId : ids) {
            if (instanceTags.containsKey(objectId + "\u00a1\u00b0" + instanceType)) {
                for (Map.Entry<String, Object> entry : instanceTags.get(objectId + "\u00a1\u00b0" + instanceType).getMap().entrySet()) {
                    String tag = CommonUtil.getString(entry.getKey());
                    if (items.containsKey(tag)) {
                        // The tag was already met under an earlier id, so its instances are
                        // appended to the same result array.
                        for (Object instanceValue : (JsonArray) entry.getValue()) {
                            items.get(tag).add(instanceValue);

                        }
                    } else {
                        JsonArray instances = new JsonArray();

                        for (Object instanceValue : (JsonArray) entry.getValue()) {
                            instances.add(instanceValue);
                        }

                        items.put(tag, instances);

                    }
                }
            }
        }

        return items;
    }

    /**
     * Same merge as the single-type overload, over every pair of object id and instance type.
     */
    public Map<String, JsonArray> getInstanceTags(JsonArray ids, JsonArray instanceTypes) {
        HashMap<String, JsonArray> items = new HashMap<>();

        for (Object objectId : ids) {
            for (Object instanceType : instanceTypes) {
                if (instanceTags.containsKey(objectId + "\u00a1\u00b0" + instanceType)) {
                    for (Map.Entry<String, Object> entry : instanceTags.get(objectId + "\u00a1\u00b0" + instanceType).getMap().entrySet()) {
                        String tag = CommonUtil.getString(entry.getKey());
                        if (items.containsKey(tag)) {
                            for (Object instanceValue : (JsonArray) entry.getValue()) {
                                items.get(tag).add(instanceValue);

                            }
                        } else {
                            JsonArray instances = new JsonArray();

                            for (Object instanceValue : (JsonArray) entry.getValue()) {
                                instances.add(instanceValue);
                            }

                            items.put(tag, instances);

                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Scans every tag-index key and keeps those whose third segment is one of the given full tag
     * strings. It returns the distinct object ids as strings, in stream order.
     */
    public JsonArray getInstanceIdsByTags(JsonArray tags) {
        return new JsonArray(tagsByInstanceType.keySet().stream().filter(key -> tags.contains(key.split("\u00a1\u00b0")[2])).map(key -> key.split("\u00a1\u00b0")[0]).distinct().collect(Collectors.toList()));
    }

    /**
     * Same as above, but only keys whose instance type equals the given one, ignoring case.
     */
    public JsonArray getInstanceIdsByTags(String instance, JsonArray tags) {
        return new JsonArray(tagsByInstanceType.keySet().stream().filter(key -> tags.contains(key.split("\u00a1\u00b0")[2])).filter(key -> instance.equalsIgnoreCase(key.split("\u00a1\u00b0")[1])).map(key -> key.split("\u00a1\u00b0")[0]).distinct().collect(Collectors.toList()));
    }

    /**
     * Returns three parallel arrays, where position i of id, instance and tags describes one
     * tagged instance. An instance with several of the requested tags appears once per tag.
     */
    public JsonObject getInstanceTagEntities(Set<Integer> ids, JsonArray tags, String instanceType) {
        JsonObject entities = new JsonObject();
        entities.put("id", new JsonArray()).put("instance", new JsonArray()).put("tags", new JsonArray());

        for (Integer objectId : ids) {
            for (Object tag : tags) {
                if (tagsByInstanceType.containsKey(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tag)) {

                    for (Object entry : tagsByInstanceType.get(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tag)) {
                        // Each stored entry is "objectId###instanceName", so tokens[0] is the id
                        // as text and tokens[1] the instance name.
                        String[] tokens = CommonUtil.getString(entry).split("###");
                        entities.getJsonArray("id").add(tokens[0]);
                        entities.getJsonArray("instance").add(tokens[1]);
                        entities.getJsonArray("tags").add(CommonUtil.getString(tag));
                    }
                }
            }
        }
        return entities;
    }

    /**
     * Flattens the tag names of every object and type entry; a tag used on several objects is
     * listed once per entry.
     */
    public JsonArray getInstanceTags() {
        JsonArray items = new JsonArray();
        for (Map.Entry<String, JsonObject> instance : instanceTags.entrySet()) {
            instance.getValue().getMap().forEach((key, value) -> {
                items.add(key);
            });

        }
        return items;
    }

    /**
     * For the given tag key, collects every full tag string under that key for each object. It
     * then maps each such tag to the instances carrying it, merged across objects, with fresh
     * result arrays. With ids [5] and tag key env, stored tags env:prod and env:dev give one
     * result entry per tag.
     */
    public Map<String, JsonArray> getTagsByGroupInstanceType(JsonArray ids, String instanceType, String tagKey) {

        HashMap<String, JsonArray> items = new HashMap<>();

        for (Object objectId : ids) {
            if (tagsByTagKey.containsKey(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tagKey)) {
                for (Object entry : tagsByTagKey.get(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tagKey)) {
                    String tag = CommonUtil.getString(entry);
                    // A tag listed under the key but with no instance entry is left out of the
                    // result.
                    if (tagsByInstanceType.containsKey(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tag)) {

                        if (items.containsKey(tag)) {
                            // Both branches look up by entry, which holds the same string as tag.
                            tagsByInstanceType.get(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + entry).forEach(instance -> items.get(CommonUtil.getString(entry)).add(instance));
                        } else {
                            JsonArray instances = new JsonArray();
                            tagsByInstanceType.get(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + entry).forEach(instances::add);
                            items.put(CommonUtil.getString(entry), instances);

                        }
                    }
                }
            }
        }

        return items;
    }

    /**
     * Returns the live array of one instance's values for the tag key, or null when the instance
     * has none.
     */
    public JsonArray getInstanceTagKeys(Integer objectId, String tagKey, String instance, String instanceType) {
        return tagsByInstance.getOrDefault(CommonUtil.getString(objectId) + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tagKey + "\u00a1\u00b0" + instance, null);
    }

    /**
     * Returns the live array of full tag strings under this key, or null.
     */
    public JsonArray getTagsByTagKey(Integer objectId, String instanceType, String tagKey) {
        return tagsByTagKey.getOrDefault(CommonUtil.getString(objectId) + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tagKey, null);
    }

    /**
     * Same as getTagsByGroupInstanceType, repeated for each instance type, with instances of equal
     * tags merged across all types and objects.
     */
    public Map<String, JsonArray> getTagsByGroupInstanceTypes(JsonArray ids, JsonArray instanceTypes, String tagKey) {

        HashMap<String, JsonArray> items = new HashMap<>();

        for (Object objectId : ids) {
            for (Object instanceType : instanceTypes) {

                if (tagsByTagKey.containsKey(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tagKey)) {
                    for (Object entry : tagsByTagKey.get(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tagKey)) {
                        String tag = CommonUtil.getString(entry);
                        if (tagsByInstanceType.containsKey(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + tag)) {

                            if (items.containsKey(tag)) {
                                tagsByInstanceType.get(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + entry).forEach(instance -> items.get(CommonUtil.getString(entry)).add(instance));
                            } else {
                                JsonArray instances = new JsonArray();
                                tagsByInstanceType.get(objectId + "\u00a1\u00b0" + instanceType + "\u00a1\u00b0" + entry).forEach(instances::add);
                                items.put(CommonUtil.getString(entry), instances);

                            }
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Uses the same key:value split as the instance indexes. "env:prod" stores prod under objectId
     * plus env, while tags without a colon or with an empty side are ignored.
     */
    private void updateObjectByTags(JsonObject object, Object tag) {
        if (CommonUtil.getString(tag).contains(":")) {
            String[] tokens = CommonUtil.getString(tag).split(":");
            if ((tokens.length > 1) && !tokens[0].trim().isEmpty() && !tokens[1].trim().isEmpty()) {
                String key = object.getInteger("object.id") + "\u00a1\u00b0" + tokens[0];
                tagsByObject.computeIfAbsent(key, value -> new JsonArray());

                if (!tagsByObject.get(key).contains(tokens[1])) {
                    tagsByObject.get(key).add(tokens[1]);
                }
            }
        }
    }

    /**
     * The key must be built exactly as in the instance-name index, including the interface suffix
     * rule. Returns the live array of tag ids, or null.
     */
    public JsonArray getTags(String key) {
        return tagsByInstanceName.getOrDefault(key, null);
    }

    /**
     * Gathers the tag names of every instance type of the object and passes each group to
     * TagConfigStore.getIdsByItems, appending the results. The prefix ends with the separator, so
     * object 1 does not match keys of object 12.
     */
    public JsonArray getInstanceTagsByObjectId(int objectId) {
        JsonArray tags = new JsonArray();
        for (Map.Entry<String, JsonObject> entry : instanceTags.entrySet()) {
            if (entry.getKey().startsWith(CommonUtil.getString(objectId) + "\u00a1\u00b0")) {
                tags.addAll(TagConfigStore.getStore().getIdsByItems(new JsonArray(entry.getValue().getMap().keySet().stream().toList())));
            }
        }
        return tags;
    }

    /**
     * Maps each object id to the full tag strings of its instance entries, taken from the key's
     * first segment. Because put replaces, an object with several instance types keeps just one of
     * its entries.
     */
    public Map<Integer, JsonArray> getInstanceTagIds() {
        HashMap<Integer, JsonArray> items = new HashMap<>();
        for (Map.Entry<String, JsonObject> entry : instanceTags.entrySet()) {
            items.put(CommonUtil.getInteger(entry.getKey().split("\u00a1\u00b0")[0]), new JsonArray(entry.getValue().getMap().keySet().stream().toList()));
        }
        return items;
    }

}
