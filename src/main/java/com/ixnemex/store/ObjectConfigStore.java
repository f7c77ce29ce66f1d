/*
 * Holds every monitored object record from the config database's "object" collection in memory,
 * keyed by its long "id", and derives lookup indexes from each record: by agent, IP, target, name,
 * object id, category, type and plugin. initStore clears the indexes, waits for
 * ObjectManagerCacheStore, loads enabled, disabled and maintenance records, builds their indexes
 * through init, and then initialises MetricConfigStore before it completes. addItem, updateItem
 * and deleteItem wrap the base store and keep the indexes, the tag cache and
 * ArchivedObjectConfigStore in step. Queries either scan the records or read an index.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.api.Tag;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ObjectConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(ObjectConfigStore.class, "store", "Object Config Store");
    /**
     * Single shared instance, created when the class loads; the private constructor means getStore
     * is the only way to obtain it.
     */
    private static final ObjectConfigStore STORE = new ObjectConfigStore();
    /**
     * Agent id to record id, filled only for SERVER-category records that carry an "object.agent"
     * value.
     */
    private final Map<Long, Long> itemsByAgent = new ConcurrentHashMap<>();
    /**
     * IP to record id for every category except CLOUD and SERVICE_CHECK; a later record with the
     * same IP overwrites the earlier mapping.
     */
    private final Map<String, Long> itemsByIP = new ConcurrentHashMap<>();
    /**
     * Target to record id, filled only for CLOUD-category records.
     */
    private final Map<String, Long> itemsByTarget = new ConcurrentHashMap<>();
    private final Map<String, Long> itemsByObjectName = new ConcurrentHashMap<>();
    /**
     * Plugin id to a list of record ids, filled only through updateItemPlugin; initStore does not
     * clear or rebuild it.
     */
    private final Map<Integer, JsonArray> itemsByPlugin = new ConcurrentHashMap<>();
    /**
     * Integer "object.id" to long record "id"; itemsById below is the reverse mapping.
     */
    private final Map<Integer, Long> itemsByObjectId = new ConcurrentHashMap<>();
    /**
     * Category string to the "object.id" values of records in that category; it is written only
     * when init runs with update false.
     */
    private final Map<String, JsonArray> itemsByCategory = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> itemsByType = new ConcurrentHashMap<>();
    /**
     * Record "id" to its integer "object.id"; getObjectIdById and the tag cleanup in deleteItem
     * depend on it.
     */
    private final Map<Long, Integer> itemsById = new ConcurrentHashMap<>();

    /**
     * Passes the base store the collection name, the logger, a flag and the field list, plus one
     * descriptor per entity that references objects. Each descriptor names that entity's property
     * and store and says how the value is shaped. MULTI_VALUE is a list. CONTEXT_VALUE applies
     * only when "discovery.target.type" is OBJECT. MULTIMAP_VALUE is nested under "objects" or
     * "entities" inside a context map.
     */
    private ObjectConfigStore() {

        super("object", LOGGER, true,
                new JsonArray().add("id")
                        .add("object.groups")
                        .add("object.ip")
                        .add("object.target")
                        .add("object.name")
                        .add("object.host")
                        .add("object.type")
                        .add("object.category")
                        .add("object.agent")
                        .add("object.state")
                        .add("object.id")
                        .add("object.vendor")
                        .add("object.tags"),
                List.of(
                        Map.of(
                                "ref.entity", APIConstants.Entity.METRIC_PLUGIN,
                                "ref.entity.prop", "metric.plugin.entities",
                                "ref.entity.store", ConfigStore.METRIC_PLUGIN,
                                "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE),
                        Map.of(
                                "ref.entity", APIConstants.Entity.RUNBOOK_PLUGIN,
                                "ref.entity.prop", "runbook.plugin.entities",
                                "ref.entity.store", ConfigStore.RUNBOOK_PLUGIN,
                                "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE),
                        Map.of(
                                "ref.entity", APIConstants.Entity.TOPOLOGY_PLUGIN,
                                "ref.entity.prop", "topology.plugin.entities",
                                "ref.entity.store", ConfigStore.TOPOLOGY_PLUGIN,
                                "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE),
                        Map.of(
                                "ref.entity", APIConstants.Entity.DISCOVERY,
                                "ref.entity.prop", "discovery.target",
                                "ref.entity.store", ConfigStore.DISCOVERY,
                                "ref.entity.context.prop.key", "discovery.target.type",
                                "ref.entity.context.prop.value", NMSConstants.DiscoveryTargetType.OBJECT.name(),
                                "ref.entity.context.prop.condition", "discovery.target",
                                "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.CONTEXT_VALUE),
                        Map.of(
                                "ref.entity", APIConstants.Entity.SCHEDULER,
                                "ref.entity.prop", "scheduler.context",
                                "ref.entity.nested.prop", "objects",
                                "ref.entity.store", ConfigStore.SCHEDULER,
                                "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTIMAP_VALUE),
                        Map.of(
                                "ref.entity", APIConstants.Entity.METRIC_POLICY,
                                "ref.entity.prop", "policy.context",
                                "ref.entity.nested.prop", "entities",
                                "ref.entity.store", ConfigStore.METRIC_POLICY,
                                "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTIMAP_VALUE),
                        Map.of(
                                "ref.entity", APIConstants.Entity.COMPLIANCE_POLICY,
                                "ref.entity.prop", "compliance.policy.context",
                                "ref.entity.nested.prop", "entities",
                                "ref.entity.store", ConfigStore.COMPLIANCE_POLICY,
                                "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTIMAP_VALUE)
                ));
    }

    public static ObjectConfigStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        // The promise completes only at the end of the nested callback chain; it fails on a
        // database error or on an exception thrown while setting up the call.
        final Promise<Void> promise = Promise.promise();

        try {
            // Only records whose "object.state" is ENABLE, DISABLE or MAINTENANCE are requested,
            // so records in other states are absent from the store and its indexes.
            Bootstrap.configDBService().<JsonArray>get("object",
                    new JsonObject()
                            .put("field", "object.state")
                            .put("value", new JsonArray()
                                    .add(NMSConstants.State.ENABLE.name())
                                    .add(NMSConstants.State.DISABLE.name())
                                    .add(NMSConstants.State.MAINTENANCE.name())
                            ),
                    result -> {

                        if (result.succeeded()) {

                            // The indexes are cleared only after a successful read, so a failed
                            // reload leaves the previous contents in place; itemsByPlugin is not
                            // cleared.
                            this.items.clear();
                            this.itemsByAgent.clear();
                            this.itemsByIP.clear();
                            this.itemsByObjectName.clear();
                            this.itemsByTarget.clear();
                            this.itemsByObjectId.clear();
                            itemsById.clear();
                            this.itemsByCategory.clear();
                            this.itemsByType.clear();

                            // Records are indexed only after ObjectManagerCacheStore finishes
                            // initialising, and this happens whether that step succeeded or
                            // failed, because the handler does not check the response.
                            ObjectManagerCacheStore.getStore().initStore().onComplete(response -> {

                                if (result.result() != null && !result.result().isEmpty()) {

                                    for (int index = 0; index < result.result().size(); index++) {

                                        final JsonObject item = result.result().getJsonObject(index);

                                        this.items.put(item.getLong("id"), item);

                                        if (CommonUtil.debugEnabled()) {

                                            LOGGER.debug(String.format("item added %s into the store", CommonUtil.removeSensitiveFields(item, false).encodePrettily()));
                                        }

                                        // A record that is not ENABLE gets a readable status
                                        // label, for example MAINTENANCE becomes "Maintenance".
                                        // That label is stored with the current time in
                                        // ObjectStatusCacheStore, so the status cache matches the
                                        // loaded state.
                                        if (!item.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {

                                            final String status = switch (NMSConstants.State.valueOf(item.getString("object.state"))) {

                                                case DISABLE -> "Disable";
                                                case MAINTENANCE -> "Maintenance";
                                                case SUSPEND -> "Suspend";
                                                default -> "Unknown";
                                            };

                                            LOGGER.info(String.format("updating state for object : %s with status : %s ", item.getString("object.state"), status));

                                            ObjectStatusCacheStore.getStore().updateItem(item.getLong("id"), status, DateTimeUtil.currentSeconds());
                                        }

                                        // update is false here, so the category, type and id
                                        // indexes are filled as well as the agent, IP, target and
                                        // name ones.
                                        init(item, false);
                                    }
                                }

                                // MetricConfigStore is initialised only after all object records
                                // are in memory, and this store's promise completes whatever the
                                // outcome of that step.
                                MetricConfigStore.getStore().initStore().onComplete(asyncResult -> {

                                    LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));

                                    promise.complete();
                                });
                            });
                        } else {

                            // On a database failure nothing is cleared or loaded, and the cause is
                            // passed on to the caller.
                            LOGGER.fatal(String.format("failed to init store %s , reason : %s...", this.getClass().getSimpleName(), result.cause()));

                            promise.fail(result.cause());
                        }
                    });

        } catch (Exception exception) {

            LOGGER.error(exception);

            promise.fail(exception.getMessage());
        }

        return promise.future();
    }

    /**
     * Returns -1 when the record is not loaded; otherwise it returns the record's "object.id"
     * converted through CommonUtil.getInteger.
     */
    public int getObjectId(final long id) {

        return this.items.containsKey(id) ? CommonUtil.getInteger(this.items.get(id).getValue("object.id")) : -1;
    }

    /**
     * Scans only the records loaded in memory. For example, object ids 3 and 7 give 8, and an
     * empty store gives 1, because max() is empty and orElse(0) supplies 0.
     */
    public int getNextObjectId() {

        return items.values().stream().mapToInt(item -> item.getInteger("object.id")).max().orElse(0) + 1;
    }

    /**
     * Falls back to ArchivedObjectConfigStore when the id is not loaded or its name is null or
     * empty, so names of deleted objects can still be resolved.
     */
    public String getObjectName(final long id) {
        String objectName = this.items.containsKey(id) ? this.items.get(id).getString("object.name") : "";
        if (CommonUtil.isNullOrEmpty(objectName)) {
            objectName = ArchivedObjectConfigStore.getStore().getObjectName(id);
        }
        return objectName;
    }

    /**
     * Resolves each id as getObjectName does, and leaves out ids that resolve to an empty name.
     * The result can therefore be shorter than the input, and its positions do not line up with
     * the input ids.
     */
    public JsonArray getObjectNames(final JsonArray ids) {

        final JsonArray objectNames = new JsonArray();

        for (int index = 0; index < ids.size(); index++) {
            final Long id = ids.getLong(index);
            String objectName = this.items.containsKey(id) ? this.items.get(id).getString("object.name") : "";
            if (CommonUtil.isNullOrEmpty(objectName)) {
                objectName = ArchivedObjectConfigStore.getStore().getObjectName(id);
            }
            if (!objectName.isEmpty()) {
                objectNames.add(objectName);
            }
        }
        return objectNames;
    }

    /**
     * Resolves the agent id to a record id and checks that the record still exists. If it does
     * not, it searches the archived store for a record whose "object.agent" equals the id.
     */
    public String getAgentObjectName(long id) {
        String objectName = this.itemsByAgent.containsKey(id) && this.items.get(this.itemsByAgent.get(id)) != null ? this.items.get(this.itemsByAgent.get(id)).getString("object.name") : "";
        if (CommonUtil.isNullOrEmpty(objectName)) {
            JsonObject item = ArchivedObjectConfigStore.getStore().getItemByValue("object.agent", id);
            if (item != null) {
                objectName = item.getString("object.name");
            }
        }
        return objectName;
    }

    /**
     * Pairs each record with each of its groups and keeps the pairs whose group equals the given
     * value. There is no distinct step, so a record that lists the group twice appears twice.
     */
    public JsonArray getItemsByGroup(final long group) {

        return new JsonArray(this.items.values().parallelStream()
                .filter(item -> item.getJsonArray("object.groups") != null)
                .flatMap(item -> item.getJsonArray("object.groups").stream().map(value -> new AbstractMap.SimpleEntry<>(item, value)))
                .filter(item -> item.getValue().equals(group))
                .map(item -> item.getKey().getLong("id"))
                .collect(Collectors.toList()));
    }

    /**
     * Each record is paired once for every requested group it belongs to, and distinct then
     * collapses the pairs. For example, record 5 in groups [1, 2] queried with [1, 2] yields 5
     * once.
     */
    public JsonArray getItemsByGroups(final JsonArray groups) {

        return new JsonArray(this.items.values().parallelStream()
                .filter(item -> item.getJsonArray("object.groups") != null)
                .flatMap(item -> item.getJsonArray("object.groups").stream().filter(groups::contains).map(value -> new AbstractMap.SimpleEntry<>(item, value)))
                .map(item -> item.getKey().getLong("id"))
                .distinct()
                .collect(Collectors.toList()));
    }

    /**
     * Same as the group query above, but the record's filterField string must also appear in
     * filterFieldValue before its groups are checked.
     */
    public JsonArray getItemsByGroups(final JsonArray groups, final String filterField, final JsonArray filterFieldValue) {

        return new JsonArray(this.items.values().parallelStream()
                .filter(item -> item.getJsonArray("object.groups") != null && filterFieldValue.contains(item.getString(filterField)))
                .flatMap(item -> item.getJsonArray("object.groups").stream().filter(groups::contains).map(value -> new AbstractMap.SimpleEntry<>(item, value)))
                .map(item -> item.getKey().getLong("id"))
                .distinct()
                .collect(Collectors.toList()));
    }

    /**
     * Adds a second field filter; both field values must appear in their lists.
     */
    public JsonArray getItemsByGroups(final JsonArray groups, final String filterField, final JsonArray filterFieldValue, final String subFilterField, final JsonArray subFilterFieldValue) {

        return new JsonArray(this.items.values().parallelStream()
                .filter(item -> item.getJsonArray("object.groups") != null && filterFieldValue.contains(item.getString(filterField)) && subFilterFieldValue.contains(item.getString(subFilterField)))
                .flatMap(item -> item.getJsonArray("object.groups").stream().filter(groups::contains).map(value -> new AbstractMap.SimpleEntry<>(item, value)))
                .map(item -> item.getKey().getLong("id"))
                .distinct()
                .collect(Collectors.toList()));
    }

    /**
     * Returns copies in input order and drops unknown ids. Elements must be Long values, because
     * an Integer never equals a Long key and is filtered out before the cast.
     */
    @Override
    public JsonArray getItems(final JsonArray ids) {

        final JsonArray items = new JsonArray();

        if (ids != null && !ids.isEmpty()) {

            items.addAll(new JsonArray(ids.stream()
                    .filter(this.items::containsKey)
                    .map(id -> this.items.get((Long) id).copy())
                    .collect(Collectors.toList())));
        }

        return items;
    }

    /**
     * Runs sequentially and has no distinct step, so a record that matches two of the requested
     * groups contributes its id twice.
     */
    public JsonArray getItemsByGroups(final JsonArray groups, final JsonArray types) {

        return new JsonArray(this.items.values().stream()
                .filter(item -> item.getJsonArray("object.groups") != null && types.contains(item.getString("object.type")))
                .flatMap(item -> item.getJsonArray("object.groups").stream().filter(groups::contains).map(value -> new AbstractMap.SimpleEntry<>(item, value)))
                .map(item -> item.getKey().getLong("id"))
                .collect(Collectors.toList()));
    }

    /**
     * Compares the record type with the enum's display name ignoring case; records without a type
     * are skipped.
     */
    public JsonArray getItemsByType(final NMSConstants.Type type) {

        return new JsonArray(this.items.values().parallelStream()
                .filter(item -> item.getString("object.type") != null && item.getString("object.type").equalsIgnoreCase(type.getName()))
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList()));
    }

    /**
     * Returns copies, so callers can modify them without touching the cache.
     */
    public List<JsonObject> getItemsByType(final NMSConstants.Type type, final String discoveryMethod) {

        return this.items.values().parallelStream()
                .filter(item -> item.getString("object.type").equalsIgnoreCase(type.getName()) && item.getString("object.discovery.method").equalsIgnoreCase(discoveryMethod))
                .map(JsonObject::copy)
                .collect(Collectors.toList());
    }

    /**
     * Unlike getItemsByType, this uses JsonArray.contains, so the type strings must match exactly,
     * including case.
     */
    public JsonArray getItemsByTypes(final JsonArray types) {

        return new JsonArray(this.items.values().stream()
                .filter(item -> item.getString("object.type") != null && types.contains(item.getString("object.type")))
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList()));
    }

    /**
     * Turns each distinct stored type string into its NMSConstants.Type constant.
     */
    public JsonArray getTypes() {
        return new JsonArray(this.items.values().stream()
                .filter(item -> item.getString("object.type") != null)
                .map(item -> NMSConstants.Type.valueOfName(item.getString("object.type")))
                .distinct()
                .collect(Collectors.toList()));
    }

    public JsonArray getItemsByCategory(final NMSConstants.Category category) {

        return new JsonArray(this.items.values().stream()
                .filter(item -> item.getString("object.category") != null && item.getString("object.category").equalsIgnoreCase(category.getName()))
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList()));
    }

    /**
     * Each stored category is converted to its enum constant before the contains check, so the
     * categories array must hold Category constants, not strings.
     */
    public JsonArray getItemsByCategories(final JsonArray categories) {

        return new JsonArray(this.items.values().stream()
                .filter(item -> item.getString("object.category") != null && categories.contains(NMSConstants.Category.valueOfName(item.getString("object.category"))))
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList()));
    }

    public JsonArray getItemsByState(final NMSConstants.State state) {

        return new JsonArray(this.items.values().stream()
                .filter(item -> item.getString("object.state") != null && item.getString("object.state").equalsIgnoreCase(state.name()))
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList()));
    }

    /**
     * Stored states are converted with State.valueOf, so the states array must hold State
     * constants.
     */
    public JsonArray getItemsByStates(final JsonArray states) {

        return new JsonArray(this.items.values().stream()
                .filter(item -> item.getString("object.state") != null && states.contains(NMSConstants.State.valueOf(item.getString("object.state"))))
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList()));
    }

    /**
     * Each event processor value goes through CommonUtil.getLong before the comparison, so numeric
     * or string entries can both match.
     */
    public JsonArray getItemsByRemoteEventProcessor(final long remoteEventProcessor) {

        return new JsonArray(this.items.values().stream()
                .filter(item -> item.getJsonArray("object.event.processors") != null && !item.getJsonArray("object.event.processors").isEmpty())
                .flatMap(item -> item.getJsonArray("object.event.processors").stream().map(value -> new AbstractMap.SimpleEntry<>(item, value)))
                .filter(item -> CommonUtil.getLong(item.getValue()) == remoteEventProcessor)
                .map(item -> item.getKey().getLong("id"))
                .collect(Collectors.toList()));
    }

    /**
     * First collects every record id whose IP matches ignoring case, then returns the first of
     * them whose type matches. It returns the live cached object, not a copy.
     */
    public JsonObject getItemByIP(final String ip, final NMSConstants.Type type) {

        return this.items.values().parallelStream()
                .filter(item -> item.getString("object.ip") != null && item.getString("object.ip").equalsIgnoreCase(ip))
                .map(item -> item.getLong("id"))
                .toList()
                .stream()
                .filter(id -> this.items.get(id).getString("object.type").equalsIgnoreCase(type.getName()))
                .map(this.items::get)
                .findFirst()
                .orElse(null);
    }

    /**
     * Same two-step search as the type variant, but matches on category name.
     */
    public JsonObject getItemByIP(final String ip, final NMSConstants.Category category) {

        return this.items.values().parallelStream()
                .filter(item -> item.getString("object.ip") != null && item.getString("object.ip").equalsIgnoreCase(ip))
                .map(item -> item.getLong("id"))
                .toList()
                .stream()
                .filter(id -> this.items.get(id).getString("object.category").equalsIgnoreCase(category.getName()))
                .map(this.items::get)
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds a new array of the agent ids currently indexed, so later index changes do not affect
     * it.
     */
    public JsonArray getAgents() {

        return new JsonArray(new ArrayList<>(this.itemsByAgent.keySet()));
    }

    public JsonObject getItemByAgentId(final long agent) {

        return this.itemsByAgent.get(agent) != null ? this.getItem(this.itemsByAgent.get(agent)) : null;
    }

    /**
     * Keeps the indexed agent ids that equal any input id after CommonUtil.getLong, and then drops
     * agents whose record is gone. The output follows the index's iteration order, not the input
     * order.
     */
    public JsonArray getItemsByAgentIds(final JsonArray agentIds) {

        JsonArray items = new JsonArray();

        if (agentIds != null && !agentIds.isEmpty()) {

            items = new JsonArray(this.itemsByAgent.keySet().stream()
                    .filter(id -> agentIds.stream().anyMatch(agentId -> id.equals(CommonUtil.getLong(agentId))))
                    .filter(id -> this.existItem(this.itemsByAgent.get(id)))
                    .map(id -> this.getItem(this.itemsByAgent.get(id)))
                    .collect(Collectors.toList()));
        }
        return items;
    }

    /**
     * Returns the records of every indexed agent that still has a loaded record.
     */
    public List<JsonObject> getItemsByAgentIds() {

        return this.itemsByAgent.keySet()
                .stream()
                .filter(id -> this.existItem(this.itemsByAgent.get(id)))
                .map(id -> this.getItem(this.itemsByAgent.get(id)))
                .collect(Collectors.toList());
    }

    /**
     * Same two-step search as getItemByIP, on "object.target" instead of "object.ip".
     */
    public JsonObject getItemByTarget(final String target, final NMSConstants.Type type) {

        return this.items.values().parallelStream()
                .filter(item -> item.getString("object.target") != null && item.getString("object.target").equalsIgnoreCase(target))
                .map(item -> item.getLong("id"))
                .toList()
                .stream()
                .filter(id -> this.items.get(id).getString("object.type").equalsIgnoreCase(type.getName()))
                .map(this.items::get)
                .findFirst()
                .orElse(null);
    }

    public JsonObject getItemByTarget(final String target, final NMSConstants.Category category) {

        return this.items.values().parallelStream()
                .filter(item -> item.getString("object.target") != null && item.getString("object.target").equalsIgnoreCase(target))
                .map(item -> item.getLong("id"))
                .toList()
                .stream()
                .filter(id -> this.items.get(id).getString("object.category").equalsIgnoreCase(category.getName()))
                .map(this.items::get)
                .findFirst()
                .orElse(null);
    }

    /**
     * Adds or overwrites one record's index entries; entries under values the record no longer has
     * are not removed here. update true refreshes only the agent, IP, target and name maps and the
     * tag cache, and leaves the category, type and id maps untouched. Any exception is logged,
     * which can leave the indexes partly filled.
     */
    private void init(final JsonObject item, final boolean update) {
        try {
            if (item.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVER.getName()) && item.getLong("object.agent") != null) {
                this.itemsByAgent.put(item.getLong("object.agent"), item.getLong("id"));
            }

            // CLOUD records are keyed by target, SERVICE_CHECK records by neither, and every other
            // category by IP.
            if (item.getString("object.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName())) {
                this.itemsByTarget.put(item.getString("object.target"), item.getLong("id"));
            } else if (!item.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName())) {
                this.itemsByIP.put(item.getString("object.ip"), item.getLong("id"));
            }

            if (item.getString("object.name") != null) {
                this.itemsByObjectName.put(item.getString("object.name"), item.getLong("id"));
            }

            // The category and type lists are appended without a duplicate check, so these writes
            // run only on first indexing; running them again would add repeated object ids.
            if (!update) {
                if (item.getString("object.category") != null) {
                    this.itemsByCategory.computeIfAbsent(item.getString("object.category"), value -> new JsonArray()).add(item.getInteger("object.id"));
                }
                if (item.getString("object.type") != null) {
                    this.itemsByType.computeIfAbsent(item.getString("object.type"), value -> new JsonArray()).add(item.getInteger("object.id"));
                }
                this.itemsById.put(item.getLong("id"), item.getInteger("object.id"));
                this.itemsByObjectId.put(item.getInteger("object.id"), item.getLong("id"));
            }

            TagCacheStore.getStore().init(item);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Returns the base store's future, so callers see the base add complete while the indexing and
     * archive work below runs in its callback. The new record is copied and indexed, then
     * announced with a create context before the archive is synced.
     */
    @Override
    public Future<Void> addItem(final long id) {

        return super.addItem(id)
                .onComplete(result -> {
                    if (result.succeeded()) {

                        try {
                            final JsonObject item = this.items.get(id).copy();
                            init(item, false);
                            notify(item, "create");
                            // an archived entry with the same object id but another id is a duplicate and gets removed first
                            if (ArchivedObjectConfigStore.getStore().getIdByObjectId(getStore().getObjectIdById(id)) != GlobalConstants.DUMMY_ID && ArchivedObjectConfigStore.getStore().getIdByObjectId(getStore().getObjectIdById(id)) != id) {
                                // The duplicate archived id is looked up again, deleted from the
                                // database collection with "admin" as the user and the loopback
                                // address, and then removed from the archived store before this id
                                // is archived.
                                Bootstrap.configDBService()
                                        .delete("object",
                                                new JsonObject().put("field", "id")
                                                        .put("value", ArchivedObjectConfigStore.getStore().getIdByObjectId(getStore().getObjectIdById(id))),
                                                "admin",
                                                "127.0.0.1",
                                                handler -> {
                                                    if (handler.succeeded()) {
                                                        ArchivedObjectConfigStore.getStore().deleteItem(ArchivedObjectConfigStore.getStore().getIdByObjectId(getStore().getObjectIdById(id)));
                                                        ArchivedObjectConfigStore.getStore().addItem(id);
                                                    } else {
                                                        // When the database delete fails, the new id is not
                                                        // added to the archive at all.
                                                        LOGGER.warn("Duplicate entry is not deleted from object collection...");
                                                    }

                                                });

                            } else {
                                // No archived entry exists for this object id, or the one that
                                // exists has the same id, so the record is simply archived.
                                ArchivedObjectConfigStore.getStore().addItem(id);
                            }

                        } catch (Exception exception) {
                            LOGGER.error(exception);
                        }
                    }
                });
    }

    @Override
    public void deleteItem(final long id) {

        // The record is read before the base delete removes it, because every index cleanup below
        // needs its fields.
        final JsonObject item = this.items.get(id);

        super.deleteItem(id);

        ArchivedObjectConfigStore.getStore().updateItem(id);

        // itemsById is read here, before its entry is removed two lines later, so the tags are
        // removed by the record's object id.
        TagCacheStore.getStore().deleteTagsByMonitor(itemsById.get(id));

        ObjectCacheStore.getStore().delete(id);

        itemsById.remove(id);

        // Removes the entry whose value is this record id, because the record's object id key is
        // not looked up first.
        itemsByObjectId.values().remove(id);

        if (item.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVER.getName()) && item.getLong("object.agent") != null) {
            this.itemsByAgent.remove(item.getLong("object.agent"));
        }
        if (item.getString("object.name") != null) {
            this.itemsByObjectName.remove(item.getString("object.name"));
        }
        // Target entries are removed only for categories other than SERVICE_CHECK, matching the
        // way init adds them for CLOUD records.
        if (!item.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName())) {
            if (item.getString("object.ip") != null) {
                this.itemsByIP.remove(item.getString("object.ip"));
            }
            if (item.getString("object.target") != null) {
                this.itemsByTarget.remove(item.getString("object.target"));
            }
        }

        // JsonArray.remove gets a boxed Long here, so the id is removed by value from every plugin
        // list rather than by position.
        for (final JsonArray items : itemsByPlugin.values()) {
            items.remove(id);
        }
        // The Integer argument makes this a removal by value of the object id from the category
        // and type lists.
        this.itemsByCategory.get(item.getString("object.category")).remove(item.getInteger("object.id"));
        this.itemsByType.get(item.getString("object.type")).remove(item.getInteger("object.id"));
        notify(item, "delete");
    }

    @Override
    public Future<Void> updateItem(final long id) {

        // Runs whether the base update succeeded or not. It re-indexes the live record with update
        // true, so a category or type change is not reflected in those two indexes.
        return super.updateItem(id)
                .onComplete(result -> {

                    notify(this.items.get(id).copy(), "update");

                    init(this.items.get(id), true);

                    ArchivedObjectConfigStore.getStore().updateItem(id);
                });
    }

    /**
     * Exact-string lookup in the IP index; it returns null when nothing is indexed under that IP.
     */
    public Long getItemByIP(final String ip) {

        return this.itemsByIP.getOrDefault(ip, null);
    }

    public Long getItemByTarget(final String target) {

        return this.itemsByTarget.getOrDefault(target, null);
    }

    /**
     * Builds a context holding the request kind and the record id. For any request other than
     * delete, it merges in the record's fields as returned by filter.
     */
    private void notify(final JsonObject item, final String request) {

        final JsonObject context = new JsonObject();

        context.put("request", request)
                .put("id", item.getLong("id"));


        if (!request.equalsIgnoreCase("delete")) {

            context.mergeIn(filter(item));
        }
    }

    /**
     * Returns -1 when ip is null or no record matches; a missing record makes the chained
     * getInteger throw, the exception is swallowed, and the initial -1 is kept.
     */
    public int getObjectIdByIP(final String ip, final NMSConstants.Type type) {

        int id = -1;

        try {

            if (ip != null) {

                id = this.getItemByIP(ip, type).getInteger("object.id");
            }

        } catch (Exception ignored) {

        }


        return id;
    }

    public int getObjectIdByIP(final String ip, final NMSConstants.Category category) {

        int id = -1;

        try {

            if (ip != null) {

                id = this.getItemByIP(ip, category).getInteger("object.id");
            }

        } catch (Exception ignored) {

        }


        return id;
    }

    /**
     * Exact-name lookup in the name index; it returns null when the name is not indexed.
     */
    public Long getIdByObjectName(final String name) {

        return this.itemsByObjectName.getOrDefault(name, null);
    }

    /**
     * Returns -1 when the name is null or not indexed, or when reading the record fails.
     */
    public int getObjectIdByObjectName(final String name) {

        int id = -1;
        try {

            if (name != null && this.itemsByObjectName.containsKey(name)) {

                id = this.getItem(this.itemsByObjectName.get(name)).getInteger("object.id");
            }
        } catch (Exception exception) {

        }
        return id;
    }

    public JsonObject getItemByObjectName(final String name) {

        return this.itemsByObjectName.containsKey(name) ? this.getItem(this.itemsByObjectName.get(name)) : null;
    }

    /**
     * Finds the first record of the given type whose "object.account.id" matches ignoring case.
     * When none matches, orElseThrow fails; the error is logged and -1 is returned.
     */
    public int getObjectIdByAccountId(final String accountId, final NMSConstants.Type type) {

        int objectId = -1;

        try {

            objectId = this.items.values().stream()
                    .filter(item -> item.getString("object.type") != null && item.getString("object.type").equalsIgnoreCase(type.getName()))
                    .map(item -> item.getLong("id"))
                    .toList()
                    .stream()
                    .filter(id -> this.items.get(id).getString("object.account.id").equalsIgnoreCase(accountId))
                    .map(this.items::get)
                    .findFirst()
                    .orElseThrow()
                    .getInteger("object.id");
        } catch (Exception exception) {

            LOGGER.error(exception);
        }

        return objectId;
    }

    /**
     * Returns -1 for a null target or no matching record, using the same swallowed-exception path
     * as getObjectIdByIP.
     */
    public int getObjectIdByTarget(final String target, final NMSConstants.Type type) {

        int id = -1;

        try {

            if (target != null) {

                id = this.getItemByTarget(target, type).getInteger("object.id");
            }

        } catch (Exception ignored) {

        }


        return id;
    }

    /**
     * Keeps records of the given type whose field equals fieldValue ignoring case, and whose
     * mapField object has a filter key whose value equals filterValue. It returns copies of those
     * records.
     */
    public JsonArray flatItemsByMapValueField(final NMSConstants.Type type, final String field, final String fieldValue, final String mapField, final String filter, final Integer filterValue) {

        return new JsonArray(this.items.values().stream()
                .filter(item -> item.getString("object.type").equalsIgnoreCase(type.getName()) && item.getString(field).equalsIgnoreCase(fieldValue) && item.getJsonObject(mapField) != null && item.getJsonObject(mapField).containsKey(filter) && item.getJsonObject(mapField).getValue(filter).equals(filterValue))
                .map(JsonObject::copy)
                .collect(Collectors.toList()));
    }

    /**
     * Distinct raw type strings; a record with no type contributes a null entry.
     */
    public JsonArray getObjectTypes() {

        return new JsonArray(this.items.values().parallelStream()
                .map(item -> item.getString("object.type"))
                .distinct()
                .collect(Collectors.toList()));
    }

    /**
     * The output is aligned with the input, and an id missing from itemsById adds null at its
     * position.
     */
    public JsonArray getObjectIdsByIds(final JsonArray ids) {

        final JsonArray objectIds = new JsonArray();

        for (int i = 0; i < ids.size(); i++) {

            objectIds.add(this.itemsById.get(ids.getLong(i)));
        }

        return objectIds;
    }

    /**
     * Converts each entry to an integer object id, drops ids that are not indexed, and returns the
     * matching long record ids.
     */
    public JsonArray getItemsByObjectIds(final List objectIds) {

        return new JsonArray((List) objectIds.stream()
                .map(CommonUtil::getInteger)
                .filter(this.itemsByObjectId::containsKey)
                .map(this.itemsByObjectId::get)
                .collect(Collectors.toList()));
    }

    /**
     * Returns -1 when the object id is not indexed.
     */
    public long getIdByObjectId(final int objectId) {

        return this.itemsByObjectId.containsKey(objectId) ? this.itemsByObjectId.get(objectId) : -1;
    }

    /**
     * Returns each record's object id once when it is in any requested group.
     */
    public JsonArray getObjectIdsByGroups(JsonArray groups) {

        return new JsonArray(this.items.values().parallelStream()
                .filter(item -> item.getJsonArray("object.groups") != null)
                .flatMap(item -> item.getJsonArray("object.groups").stream().filter(groups::contains).map(value -> new AbstractMap.SimpleEntry<>(item, value)))
                .map(item -> item.getKey().getInteger("object.id"))
                .distinct()
                .collect(Collectors.toList()));
    }

    /**
     * Same as getObjectIdsByGroups but returns a Set, which removes duplicates without a distinct
     * step.
     */
    public Set<Integer> getUniqueObjectIdsByGroups(JsonArray groups) {

        return this.items.values().parallelStream()
                .filter(item -> item.getJsonArray("object.groups") != null)
                .flatMap(item -> item.getJsonArray("object.groups").stream().filter(groups::contains).map(value -> new AbstractMap.SimpleEntry<>(item, value)))
                .map(item -> item.getKey().getInteger("object.id"))
                .collect(Collectors.toSet());
    }

    /**
     * Lists the keys of the object id index, in the map's iteration order.
     */
    public JsonArray getObjectIds() {
        final JsonArray result = new JsonArray();
        for (final Map.Entry<Integer, Long> entry : this.itemsByObjectId.entrySet()) {
            result.add(entry.getKey());
        }
        return result;
    }

    /**
     * Category strings must match the stored "object.category" exactly. A category listed twice
     * adds its object ids twice.
     */
    public JsonArray getObjectIdsByCategories(JsonArray categories) {
        final JsonArray objectIds = new JsonArray();
        for (int i = 0; i < categories.size(); i++) {
            if (this.itemsByCategory.containsKey(categories.getString(i))) {
                objectIds.addAll(this.itemsByCategory.get(categories.getString(i)));
            }
        }
        return objectIds;
    }

    /**
     * Same as getObjectIdsByCategories, using the type index.
     */
    public JsonArray getObjectIdsByTypes(final JsonArray types) {
        final JsonArray objectIds = new JsonArray();
        for (int i = 0; i < types.size(); i++) {
            if (this.itemsByType.containsKey(types.getString(i))) {
                objectIds.addAll(this.itemsByType.get(types.getString(i)));
            }
        }
        return objectIds;
    }

    /**
     * tagType selects OBJECT tags, INSTANCE tags, or, for any other value, all tag entries of each
     * record. Results are appended per record without removing duplicates across records.
     */
    public JsonArray getTags(String tagType, final String type) {
        final JsonArray result = new JsonArray();
        for (final Map.Entry<Long, JsonObject> entity : this.items.entrySet()) {
            final JsonObject item = entity.getValue();
            if (item.getJsonArray("object.tags") != null && !item.getJsonArray("object.tags").isEmpty()) {
                if (Tag.TagType.OBJECT.getName().equalsIgnoreCase(tagType)) {
                    result.addAll(TagConfigStore.getStore().getItems(item.getJsonArray("object.tags"), Tag.TagType.OBJECT, type));
                } else if (Tag.TagType.INSTANCE.getName().equalsIgnoreCase(tagType)) {
                    result.addAll(TagConfigStore.getStore().getItems(item.getJsonArray("object.tags"), Tag.TagType.INSTANCE, type));
                } else {
                    result.addAll(TagConfigStore.getStore().getItems(item.getJsonArray("object.tags")));
                }
            }
        }
        return result;
    }

    public int getProvisionedItems() {
        return this.items.size();
    }

    /**
     * Resolves each record's tag ids through TagConfigStore, and keeps the record's object id if
     * any resolved tag appears in tagsList.
     */
    public JsonArray getObjectIdsByTags(JsonArray tagsList) {
        return new JsonArray(this.items.values().parallelStream()
                .filter(item -> item.getJsonArray("object.tags") != null && TagConfigStore.getStore().getItems(item.getJsonArray("object.tags")).stream().anyMatch(tagsList::contains))
                .map(item -> item.getInteger("object.id"))
                .distinct()
                .collect(Collectors.toList()));
    }

    /**
     * Builds a map from tag label to the object ids that carry it. computeIfAbsent seeds a new
     * label with the current id, and the contains check keeps it from being added twice. For
     * example, objects 4 and 9 tagged "prod" give "prod" mapped to [4, 9]. An unknown object id
     * ends the loop with a logged error and returns the partial map.
     */
    public Map<String, JsonArray> getTagsByObjects(JsonArray objectsIdsList) {
        final HashMap<String, JsonArray> items = new HashMap<>();
        try {
            for (Object objectId : objectsIdsList) {
                final JsonObject item = this.items.get(itemsByObjectId.get(CommonUtil.getInteger(objectId)));
                if (item.getJsonArray("object.tags") != null) {
                    final JsonArray tags = item.getJsonArray("object.tags");
                    for (int j = 0; j < tags.size(); j++) {
                        String tagLabel = TagConfigStore.getStore().getTag(tags.getLong(j));
                        items.computeIfAbsent(tagLabel, value -> new JsonArray().add(item.getInteger("object.id")));
                        if (!items.get(tagLabel).contains(item.getInteger("object.id"))) {
                            items.get(tagLabel).add(item.getInteger("object.id"));
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return items;
    }

    public Map<String, JsonArray> getTagsByGroupObjects(JsonArray objectsIdsList, String groupTag) {

        final HashMap<String, JsonArray> result = new HashMap<>();

        try {

            for (Object objectId : objectsIdsList) {

                final JsonObject item = this.items.get(this.itemsByObjectId.get(CommonUtil.getInteger(objectId)));

                if (item.getJsonArray("object.tags") != null) {
                    final JsonArray tags = item.getJsonArray("object.tags");
                    for (int j = 0; j < tags.size(); j++) {
                        String tagLabel = TagConfigStore.getStore().getTag(tags.getLong(j));
                        // Only labels of the form "group:value" are kept, and the part before the
                        // first colon is compared with groupTag ignoring case; for example
                        // "env:prod" matches groupTag "ENV".
                        if (tagLabel.contains(":") && tagLabel.split(":")[0].equalsIgnoreCase(groupTag)) {
                            result.computeIfAbsent(tagLabel, value -> new JsonArray().add(item.getInteger("object.id")));
                            if (!result.get(tagLabel).contains(item.getInteger("object.id"))) {
                                result.get(tagLabel).add(item.getInteger("object.id"));
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return result;
    }

    /**
     * Creates the plugin's list on first use and adds the record id only once.
     */
    public void updateItemPlugin(final int pluginId, final long id) {
        this.itemsByPlugin.computeIfAbsent(pluginId, value -> new JsonArray());
        if (!this.itemsByPlugin.get(pluginId).contains(id)) {
            this.itemsByPlugin.get(pluginId).add(id);
        }
    }

    /**
     * Maps the plugin's record ids to object ids and keeps only those present in objects.
     */
    public List<Integer> getItemsByPlugin(final Set<Integer> objects, final int pluginId) {
        final List<Integer> items = new ArrayList<>();
        if (this.itemsByPlugin.containsKey(pluginId)) {
            items.addAll(this.itemsByPlugin.get(pluginId)
                    .stream().map(object -> itemsById.get(CommonUtil.getLong(object)))
                    .filter(objects::contains)
                    .toList());
        }
        return items;
    }

    /**
     * Collects, for each plugin with a non-empty list, either the raw record ids or the records
     * from getItem, depending on idsOnly.
     */
    public JsonArray getItemsByPlugin(final JsonArray pluginIds, final boolean idsOnly) {
        final JsonArray items = new JsonArray();
        for (Object pluginId : pluginIds) {
            if (this.itemsByPlugin.containsKey(CommonUtil.getInteger(pluginId)) && !this.itemsByPlugin.get(CommonUtil.getInteger(pluginId)).isEmpty()) {
                items.addAll(new JsonArray(this.itemsByPlugin.get(CommonUtil.getInteger(pluginId)).stream().map(object -> idsOnly ? CommonUtil.getLong(object) : ObjectConfigStore.getStore().getItem(CommonUtil.getLong(object), false)).toList()));
            }
        }
        return items;
    }

    /**
     * Counts the record ids registered for the plugin; an unknown plugin counts as 0.
     */
    public int getItemsByPlugin(final int pluginId) {
        return this.itemsByPlugin.getOrDefault(pluginId, new JsonArray()).size();
    }

    /**
     * Lists every plugin whose list contains the id, comparing by value through the boxed Long.
     */
    public JsonArray getPluginsById(final long id) {
        final JsonArray items = new JsonArray();
        for (final Map.Entry<Integer, JsonArray> plugins : this.itemsByPlugin.entrySet()) {
            if (plugins.getValue().contains(id)) {
                items.add(plugins.getKey());
            }
        }
        return items;
    }

    /**
     * Returns a copy, or null when the object id is not indexed.
     */
    public JsonObject getItemByObjectId(final int objectId) {

        return this.itemsByObjectId.get(objectId) != null ? this.items.get(this.itemsByObjectId.get(objectId)).copy() : null;
    }

    /**
     * The stored Integer is unboxed, so an id missing from itemsById throws NullPointerException;
     * callers must pass an indexed id.
     */
    public int getObjectIdById(final long id) {
        return itemsById.get(id);
    }

    /**
     * Moves the name index entry to the new name; nothing happens when the old name is not
     * indexed.
     */
    public void updateItem(String objectName, String updatedObjectName) {
        final Long value = itemsByObjectName.remove(objectName);
        if (value != null) {
            itemsByObjectName.put(updatedObjectName, value);
        }
    }

    /**
     * For each known category, copies its object id list and keeps only the ids that appear in
     * objectIds.
     */
    public JsonArray getObjectIdsByCategories(JsonArray categories, JsonArray objectIds) {
        final JsonArray categoryItems = new JsonArray();
        for (int index = 0; index < categories.size(); index++) {
            if (this.itemsByCategory.containsKey(categories.getString(index))) {
                categoryItems.addAll(new JsonArray(getItemsByCategory(categories.getString(index), true).stream().filter(objectIds::contains).toList()));
            }
        }
        return categoryItems;
    }

    /**
     * With copy false, the caller receives the live index list, and changes to it alter the index;
     * an unknown category yields a new empty array.
     */
    public JsonArray getItemsByCategory(final String category, boolean copy) {
        return this.itemsByCategory.containsKey(category) ? copy ? this.itemsByCategory.get(category).copy() : this.itemsByCategory.get(category) : new JsonArray(new ArrayList<>(1));
    }

    /**
     * Removes only the IP index entry and leaves the record and its other index entries untouched.
     */
    public void deleteItem(String ip){
        this.itemsByIP.remove(ip);
    }
}
