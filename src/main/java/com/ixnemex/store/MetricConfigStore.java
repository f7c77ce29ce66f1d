/*
 * Keeps an in-memory cache of metric configuration records loaded from the "metric" config table,
 * plus several lookup indexes derived from them: metrics grouped by monitored object, instance
 * names per object, instance names per plugin id, and application names per object. initStore
 * loads every record, clears and rebuilds all indexes, registers pollable metrics with
 * MetricCacheStore and then initializes TagCacheStore. addItem, updateItem and
 * updateItems(JsonArray) refresh the base records first and then rebuild the indexes through the
 * private updateItems(JsonObject, ...) helper. deleteItemByObject and deleteMetricObject undo
 * these indexes, and removing an application metric also sends dependency removal messages on the
 * event bus. The maps are ConcurrentHashMaps, but the JsonObject and JsonArray values inside them
 * are changed in place.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Singleton store: the private constructor and the static STORE instance make getStore the only
 * way to reach it, so every caller shares the same maps.
 */
public class MetricConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(MetricConfigStore.class, "store", "Metric Config Store");

    private static final MetricConfigStore STORE = new MetricConfigStore();

    /**
     * Object id to an array of that object's metric records; in initStore the array holds the very
     * record objects that are also put into items.
     */
    private final Map<Long, JsonArray> metricsByObject = new ConcurrentHashMap<>();

    /**
     * Object id to a JsonObject whose keys are instance categories (values of
     * DISCOVERABLE_INSTANCE_PLUGINS, "apps", "discovered.objects") and whose values are arrays of
     * names.
     */
    private final Map<Long, JsonObject> instancesByObject = new ConcurrentHashMap<>();

    /**
     * Plugin id to a JsonObject keyed by the object id as a string, each value being that object's
     * list of instance names for the plugin.
     */
    private final Map<Integer, JsonObject> instancesByPlugin = new ConcurrentHashMap<>();

    /**
     * Object id to a JsonObject mapping an application's object.name to its metric.type.
     */
    private final Map<Long, JsonObject> apps = new ConcurrentHashMap<>();

    private MetricConfigStore() {
        super("metric", LOGGER, true);
    }

    public static MetricConfigStore getStore() {
        return STORE;
    }

    /**
     * Returns a copy, so callers cannot change the cached entry; null when the object has no
     * applications recorded.
     */
    public JsonObject getAppsByObjectId(long objectId) {
        return apps.containsKey(objectId) ? apps.get(objectId).copy() : null;
    }

    public JsonObject getMetricInstances(long objectId) {
        return instancesByObject.containsKey(objectId) ? instancesByObject.get(objectId).copy() : null;
    }

    /**
     * Falls back to an empty array when either the object or that instance type is unknown;
     * otherwise returns a copy of the stored array.
     */
    public JsonArray getMetricInstancesByInstanceType(long objectId, String instanceType) {
        return instancesByObject.containsKey(objectId) && instancesByObject.get(objectId).containsKey(instanceType) ?
                instancesByObject.get(objectId).getJsonArray(instanceType).copy() : new JsonArray(new ArrayList(1));
    }

    /**
     * Each stored element is passed through JsonObject.mapFrom into a new list; unknown objects
     * yield an empty list rather than null.
     */
    public List<JsonObject> getItemsByObject(long objectId) {
        return metricsByObject.containsKey(objectId) ? metricsByObject.get(objectId).stream()
                .map(JsonObject::mapFrom).collect(Collectors.toList()) : new ArrayList<>(1);
    }

    /**
     * The state comparison ignores case, so "enable" and "ENABLE" both match.
     */
    public List<JsonObject> getItemsByObjectState(long objectId, String state) {
        return metricsByObject.containsKey(objectId) ? metricsByObject.get(objectId).stream().filter(item -> JsonObject.mapFrom(item)
                .getString("metric.state").equalsIgnoreCase(state)).map(JsonObject::mapFrom).collect(Collectors.toList()) : new ArrayList<>(1);
    }

    /**
     * -1 is the sentinel for an unknown metric id.
     */
    public long getMetricObjectId(long id) {
        return items.containsKey(id) ? items.get(id).getLong("metric.object") : -1;
    }

    public String getMetricName(long id) {
        return items.containsKey(id) ? items.get(id).getString("metric.name") : "";
    }

    /**
     * Resolves the owning object's name through ObjectConfigStore; an unknown metric id gives an
     * empty string.
     */
    public String getMetricObjectName(long id) {
        return items.containsKey(id) ? ObjectConfigStore.getStore().getObjectName(items.get(id).getLong("metric.object")) : "";
    }

    /**
     * Returns null, not an empty map, when the metric does not exist or its context has no
     * "objects" array.
     */
    public Map<String, JsonObject> getObjects(long id) {
        Map<String, JsonObject> result = null;

        if (existItem(id)) {
            result = getObjects(getItem(id).getJsonObject("metric.context"));
        }

        return result;
    }

    /**
     * Returns an empty JsonObject when the metric id is unknown.
     */
    public JsonObject getObjects(long id, String key, String value) {
        JsonObject result = new JsonObject();
        if (existItem(id)) {
            result = getObjects(getItem(id).getJsonObject("metric.context"),key,value);
        }

        return result;
    }
    public JsonObject getObjects(JsonObject context, String key, String value) {
        JsonObject result = new JsonObject();
        if (context != null && context.containsKey("objects")) {
            JsonArray objects = context.getJsonArray("objects");

            for (int index = 0; index < objects.size(); index++) {
                JsonObject object = objects.getJsonObject(index);
                if (object.getValue(key) != null && object.getValue(value) != null)
                    result.put(object.getString(key),object.getValue(value));
            }
        }
        return result;
    }
    /**
     * Keys are object.name, and a repeated name keeps the last instance; a null context or a
     * missing "objects" key returns null.
     */
    public Map<String, JsonObject> getObjects(JsonObject context) {
        Map<String, JsonObject> result = null;

        if (context != null && context.containsKey("objects")) {

            JsonArray objects = context.getJsonArray("objects");

            result = new HashMap<>();

            for (int index = 0; index < objects.size(); index++) {
                JsonObject object = objects.getJsonObject(index);
                result.put(object.getString("object.name"), object);
            }
        }

        return result;
    }

    /**
     * Scans every metric and collects the instances whose object.type matches the type's name,
     * ignoring case. The "id" is put directly onto the object inside the cached context, so the
     * stored record carries that field afterwards as well.
     */
    public JsonArray getObjects(NMSConstants.Type type) {
        JsonArray items = new JsonArray();
        this.items.forEach((key, value) -> {
            JsonObject context = value.getJsonObject("metric.context");
            if (context != null && context.containsKey("objects")) {

                JsonArray objects = context.getJsonArray("objects");

                for (int index = 0; index < objects.size(); index++) {
                    if (objects.getJsonObject(index).getString("object.type").equalsIgnoreCase(type.getName())) {
                        items.add(objects.getJsonObject(index).put("id", key));
                    }
                }
            }
        });
        return items;
    }

    /**
     * A copy of the object's metric array, or an empty array when the object has none.
     */
    public JsonArray getItemsByObjectId(long id) {
        return metricsByObject.containsKey(id) ? metricsByObject.get(id).copy() : new JsonArray();
    }

    /**
     * Removes the metric from items first, then unwinds each derived index in turn: the per-object
     * metric list, the instance categories, the per-plugin instances and the application map.
     */
    public void deleteItemByObject(long id) {
        JsonObject metric = items.remove(id);

        if (metric != null) {

            // Walks the owning object's metric list and removes every entry whose id equals the
            // deleted metric id.
            if (metricsByObject.containsKey(metric.getLong("metric.object"))) {
                Iterator<Object> iterator = metricsByObject.get(metric.getLong("metric.object")).iterator();

                while (iterator.hasNext()) {
                    if (JsonObject.mapFrom(iterator.next()).getLong("id").equals(id)) {
                        iterator.remove();
                    }
                }
            }

            // For discoverable-instance plugins, the whole category key is dropped from the
            // object's instances; for application plugins, entries in "apps" equal to this
            // metric's type are removed.
            if (instancesByObject.containsKey(metric.getLong("metric.object"))) {
                if (NMSConstants.DISCOVERABLE_INSTANCE_PLUGINS.containsKey(metric.getString("metric.plugin"))) {
                    instancesByObject.get(metric.getLong("metric.object")).remove(NMSConstants.DISCOVERABLE_INSTANCE_PLUGINS.get(metric.getString("metric.plugin")));
                }

                if (NMSConstants.APPLICATION_PLUGINS.contains(metric.getString("metric.plugin")) && instancesByObject.get(metric.getLong("metric.object")).getJsonArray("apps") != null) {
                    Iterator<Object> iterator = instancesByObject.get(metric.getLong("metric.object")).getJsonArray("apps").iterator();
                    while (iterator.hasNext()) {
                        if (metric.getString("metric.type").equalsIgnoreCase(CommonUtil.getString(iterator.next()))) {
                            iterator.remove();
                        }
                    }
                }
            }
            // The plugin id comes from the metric's context; only this object's string-keyed entry
            // is removed from that plugin's instances.
            Integer pluginId = metric.getJsonObject("metric.context").getInteger("plugin.id");
            if (instancesByPlugin.containsKey(pluginId) && !instancesByPlugin.get(pluginId).isEmpty()) {
                instancesByPlugin.get(pluginId).remove(CommonUtil.getString(metric.getLong("metric.object")));
            }
            // Application cleanup runs only while the owning object still exists in
            // ObjectConfigStore. Its app name is dropped from apps, then one REMOVE message per
            // DependencyType goes to "dependency.<type name>". Each message carries the object's
            // fields, plus the level looked up by metric.type and that type as the filter.
            if (NMSConstants.APPLICATION_PLUGINS.contains(metric.getString("metric.plugin"))) {
                JsonObject object = ObjectConfigStore.getStore().getItem(metric.getLong("metric.object"));
                if (object != null) {
                    if (metric.getJsonObject("metric.context").getJsonObject("object") != null && apps.get(metric.getLong("metric.object")).containsKey(metric.getJsonObject("metric.context").getJsonObject("object").getString("object.name"))) {
                       apps.get(metric.getLong("metric.object")).remove(metric.getJsonObject("metric.context").getJsonObject("object").getString("object.name"));
                    }
                    for (AIOpsConstants.DependencyType dependencyType : AIOpsConstants.DependencyType.values()) {
                        Bootstrap.vertx().eventBus().send("dependency." + dependencyType.getName(), new JsonObject().mergeIn(object)
                                .put("dependency.operation",AIOpsConstants.DependencyOperation.REMOVE.getName())
                                .put("dependency.level",AIOpsConstants.LEVELS_BY_APPLICATIONS.get(metric.getString("metric.type")))
                                .put("dependency.filter",metric.getString("metric.type"))
                                .put("dependency.source", object.getString("object.ip"))
                                .put("dependency.type",dependencyType.getName())
                                .put("dependency.dependent.field",metric.getString("dependency.dependent.field")));
                    }
                }
            }

        }
    }

    /**
     * Once the base record is refreshed, the indexes are rebuilt with update=true, which reloads
     * this object's metric list from items before rebuilding.
     */
    @Override
    public Future<Void> updateItem(long id) {
        return super.updateItem(id).onComplete(result -> {

            if (result.succeeded()) {

                updateItems(items.get(id), true, false);
            }
        });
    }

    /**
     * Same path as updateItem: the indexes are rebuilt only when the base add succeeded.
     */
    @Override
    public Future<Void> addItem(long id) {
        return super.addItem(id).onComplete(result -> {

            if (result.succeeded()) {

                updateItems(items.get(id), true, true);
            }
        });
    }

    /**
     * Loads every metric record asynchronously; the returned future completes only after all
     * indexes are rebuilt and TagCacheStore has been initialized.
     */
    @Override
    public Future<Void> initStore() {

        Promise<Void> promise = Promise.promise();

        try {
            Bootstrap.configDBService().getAll("metric", result -> {

                if (result.succeeded()) {

                    // All five maps are cleared before repopulating, so running this again leaves
                    // no stale entries from an earlier load.
                    items.clear();

                    metricsByObject.clear();

                    instancesByObject.clear();

                    instancesByPlugin.clear();

                    apps.clear();

                    if (result.result() != null && !result.result().isEmpty()) {

                        for (int index = 0; index < result.result().size(); index++) {

                            JsonObject item = result.result().getJsonObject(index);

                            items.put(item.getLong("id"), item);

                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug(String.format("item added %s into the store", CommonUtil.removeSensitiveFields(item, false).encodePrettily()));
                            }

                            // Groups records by owning object as they are read, which is why
                            // updateItems below is called with update=false.
                            if (!metricsByObject.containsKey(item.getLong("metric.object"))) {

                                metricsByObject.put(item.getLong("metric.object"), new JsonArray());
                            }

                            metricsByObject.get(item.getLong("metric.object")).add(item);

                            // Only metrics that are enabled, on an object that is present and
                            // enabled in ObjectConfigStore, and not using INLINE discovery are
                            // registered for polling with their polling time.
                            if (item.getString("metric.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {

                                JsonObject object = ObjectConfigStore.getStore().getItem(item.getLong("metric.object"));

                                if (object != null && object.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && !item.getString("metric.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.INLINE.name())) {

                                    MetricCacheStore.getStore().addMetric(item.getLong("id"), item.getInteger("metric.polling.time"));
                                }
                            }

                            // Derives the instance, plugin and application indexes for this
                            // record; any failure inside is logged there, so the loop continues
                            // with the next record.
                            updateItems(item, false, true);
                        }
                    }

                    // Tag cache initialization runs only after every metric record is loaded.
                    TagCacheStore.getStore().initStore();

                    promise.complete();

                    LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));
                } else {
                    LOGGER.fatal(String.format("failed to init store %s , reason : %s...", getClass().getSimpleName(), result.cause()));

                    promise.fail(result.cause());
                }
            });
        } catch (Exception exception) {
            // Covers exceptions thrown while issuing the query itself; the promise then fails with
            // the exception's message.
            LOGGER.error(exception);

            promise.fail(exception.getMessage());
        }

        return promise.future();
    }

    /**
     * Replaces the object's metric list with the result of getItemsByValue on "metric.object",
     * rebuilding it from items.
     */
    private void update(long id) {
        metricsByObject.put(id, getStore().getItemsByValue("metric.object", id));
    }

    /**
     * Rebuilds the derived indexes for one record. update=true also reloads the object's metric
     * list first. Any exception is logged and swallowed, so callers never see a failure from here.
     */
    private void updateItems(JsonObject item, boolean update, boolean init) {

        try {

            if (update) {

                update(item.getLong("metric.object"));
            }

            Integer pluginId = item.getJsonObject("metric.context").getInteger("plugin.id");

            // computeIfAbsent guarantees both containers exist, so the puts below never hit a
            // missing entry.
            instancesByObject.computeIfAbsent(item.getLong("metric.object"), value -> new JsonObject());
            
            instancesByPlugin.computeIfAbsent(pluginId,value -> new JsonObject());

            JsonObject instances = instancesByObject.get(item.getLong("metric.object"));

            JsonObject pluginInstances = instancesByPlugin.get(pluginId);
            // For discoverable-instance plugins, the object's category key is replaced with the
            // instance names. The per-plugin entry is also replaced: it uses the "interface" field
            // for SNMP interface metrics and object.name for the others, each converted to a
            // string.
            if (NMSConstants.DISCOVERABLE_INSTANCE_PLUGINS.containsKey(item.getString("metric.plugin")) && item.getJsonObject("metric.context") != null
                    && item.getJsonObject("metric.context").getJsonArray("objects") != null) {

                instances.put(NMSConstants.DISCOVERABLE_INSTANCE_PLUGINS.get(item.getString("metric.plugin")), new JsonArray(item.getJsonObject("metric.context").getJsonArray("objects").stream().map(object -> JsonObject.mapFrom(object).getValue("object.name")).toList()));

                pluginInstances.put(CommonUtil.getString(item.getLong("metric.object")), item.getJsonObject("metric.context").getJsonArray("objects").stream().map(object -> CommonUtil.getString(item.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName()) ? JsonObject.mapFrom(object).getValue("interface") :
                        JsonObject.mapFrom(object).getValue("object.name"))).toList());
            }

            // WAN link metrics point pluginInstances at the IPSLA plugin's map instead. The
            // object's entry there is replaced with object.name values gathered from every IPSLA
            // metric plugin found on this object.
            if(NMSConstants.isWANLinkMetric(item.getString("metric.plugin"))){

                instancesByPlugin.computeIfAbsent(ObjectManagerCacheStore.getStore().getPluginIdByMetricPlugin(NMSConstants.MetricPlugin.IPSLA.getName()),value -> new JsonObject());

                pluginInstances = instancesByPlugin.get(ObjectManagerCacheStore.getStore().getPluginIdByMetricPlugin(NMSConstants.MetricPlugin.IPSLA.getName()));

                ArrayList<String> items = new ArrayList<>();

                NMSConstants.IPSLA_METRIC_PLUGINS.forEach(plugin -> {
                    JsonObject metric = getStore().getItem(getStore().getItemByMetricPlugin(item.getLong("metric.object"), plugin));
                    if (metric != null && metric.getJsonObject("metric.context").containsKey("objects")) {

                        JsonArray objects = metric.getJsonObject("metric.context").getJsonArray("objects");

                        for (int index = 0; index < objects.size(); index++) {
                            items.add(objects.getJsonObject(index).getString("object.name"));
                        }
                    }
                });

                // This repointed pluginInstances is also what the dummy-plugin step below writes
                // to.
                pluginInstances.put(CommonUtil.getString(item.getLong("metric.object")),items);

            }

            // Dummy-instance plugins get an empty array, so the object still appears under the
            // plugin with no instances.
            if (NMSConstants.DUMMY_INSTANCE_PLUGINS.contains(item.getString("metric.plugin"))) {

                pluginInstances.put(CommonUtil.getString(item.getLong("metric.object")), new JsonArray());
            }

            // For SNMP interface metrics, the "interface" values of discovered.objects are kept
            // under "discovered.objects" when that array is non-empty.
            if (item.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName())) {

                JsonArray discoveredObjects = item.getJsonObject("metric.context").getJsonArray("discovered.objects");

                if (discoveredObjects != null && !discoveredObjects.isEmpty()) {
                    instances.put("discovered.objects", new JsonArray(discoveredObjects.stream().map(object -> JsonObject.mapFrom(object).getString("interface")).toList()));
                }
            }

            // "apps" holds each application type at most once per object; the contains check
            // prevents duplicates when a record is processed again.
            if (NMSConstants.APPLICATION_PLUGINS.contains(item.getString("metric.plugin"))) {

                if (!instances.containsKey("apps")) {
                    instances.put("apps", new JsonArray());
                }

                if (!instances.getJsonArray("apps").contains(item.getString("metric.type"))) {
                    instances.getJsonArray("apps").add(item.getString("metric.type"));
                }
                // The apps map records object.name to metric.type only when the context names an
                // application object; the first app for an object creates its JsonObject.
                if (item.getJsonObject("metric.context").getJsonObject("object") != null) {
                    if (apps.containsKey(item.getLong("metric.object"))) {
                        apps.get(item.getLong("metric.object")).put(item.getJsonObject("metric.context").getJsonObject("object").getString("object.name"),item.getString("metric.type"));
                    }
                    else{
                        apps.put(item.getLong("metric.object"),new JsonObject().put(item.getJsonObject("metric.context").getJsonObject("object").getString("object.name"),item.getString("metric.type")));
                    }
                }
            }

            // Tells ObjectConfigStore which plugin the object now uses; this runs for every record
            // that reaches it without an exception.
            ObjectConfigStore.getStore().updateItemPlugin(pluginId, item.getLong("metric.object"));

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Returns the id of the first metric on the object whose plugin matches, ignoring case; -1
     * when the object or plugin is absent.
     */
    public long getItemByMetricPlugin(long objectId, String metricPlugin) {

        return metricsByObject.containsKey(objectId) ? metricsByObject.get(objectId).stream().filter(item -> JsonObject.mapFrom(item).getString("metric.plugin").equalsIgnoreCase(metricPlugin)).map(item -> JsonObject.mapFrom(item).getLong("id")).findFirst().orElse(CommonUtil.getLong(-1)) : -1;
    }

    /**
     * id is the object key for the three per-object maps and for the string key inside every
     * plugin's instances, while objectId is passed separately to remove tags.
     */
    public void deleteMetricObject(long id, long objectId) {

        metricsByObject.remove(id);
        instancesByObject.remove(id);
        apps.remove(id);

        for (JsonObject item : instancesByPlugin.values()) {
            if (item.containsKey(CommonUtil.getString(id))) {
                item.remove(CommonUtil.getString(id));
            }
        }

        TagCacheStore.getStore().deleteTags(objectId);
    }

    /**
     * Keeps records whose field equals value and whose flatField value is in flatValues, returning
     * copies. Example: field "metric.object" = 7, flatField "metric.plugin" in ["snmp"] keeps
     * object 7's snmp metrics.
     */
    public List<JsonObject> flatItemsByMultipleValues(String field, Object value, String flatField, JsonArray flatValues) {

        return items.values().parallelStream().filter(item -> item.getValue(field).equals(value) && flatValues.contains(item.getValue(flatField))).map(JsonObject::copy).collect(Collectors.toList());
    }

    /**
     * Captures each metric's state before reloading, so that enable and disable transitions can be
     * detected once the new records arrive.
     */
    @Override
    public Future<Void> updateItems(JsonArray ids) {
        Promise<Void> promise = Promise.promise();
        try {
            JsonArray oldItems = getStore().getItems(ids);
            HashMap<Long, String> oldStates = new HashMap<>();
            if (oldItems != null) {
                for (int index = 0; index < oldItems.size(); index++) {
                    oldStates.put(oldItems.getJsonObject(index).getLong("id"), oldItems.getJsonObject(index).getString("metric.state"));
                }
            }

            // Fetches all the given ids in one query; the promise completes after every returned
            // record is processed, even if some of them fail.
            Bootstrap.configDBService().get("metric", new JsonObject().put("field", "id").put("value", ids), result -> {

                if (result.succeeded()) {

                    for (int index = 0; index < result.result().size(); index++) {
                        try {
                            JsonObject metric = result.result().getJsonObject(index);

                            items.put(metric.getLong("id"), metric);
                            // A DISABLE to ENABLE change sends "metric.enable", and ENABLE to
                            // DISABLE sends "metric.disable". Any other change re-registers
                            // polling when the metric is enabled and not INLINE. Ids that had no
                            // prior state get none of these actions.
                            if (oldStates.get(metric.getLong("id")) != null) {
                                if (oldStates.get(metric.getLong("id")).equalsIgnoreCase(NMSConstants.State.DISABLE.name()) && metric.getString("metric.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {
                                    Bootstrap.vertx().eventBus().send("metric.enable", metric);
                                } else if (oldStates.get(metric.getLong("id")).equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && metric.getString("metric.state").equalsIgnoreCase(NMSConstants.State.DISABLE.name())) {
                                    Bootstrap.vertx().eventBus().send("metric.disable", metric);
                                } else {
                                    if (metric.getString("metric.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && !metric.getString("metric.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.INLINE.name())) {
                                        MetricCacheStore.getStore().addMetric(metric.getLong("id"), metric.getInteger("metric.polling.time"));
                                    }
                                }
                            }

                            // Merges the fresh fields into the matching record inside the object's
                            // list in place, so keys missing from the new record keep their old
                            // values there.
                            JsonArray metrics = metricsByObject.get(metric.getLong("metric.object"));

                            if (metrics != null && !metrics.isEmpty()) {
                                for (int i = 0; i < metrics.size(); i++) {
                                    if (metrics.getJsonObject(i).getLong("id").equals(metric.getLong("id"))) {
                                        metrics.getJsonObject(i).getMap().putAll(metric.getMap());
                                    }
                                }
                            }

                            // Runs with update=false because the object's list was just patched
                            // directly rather than reloaded.
                            updateItems(metric, false, false);
                        } catch (Exception exception) {
                            LOGGER.error(exception);

                        }
                    }

                    promise.complete();
                } else {

                    promise.fail(result.cause());
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }
        return promise.future();
    }

    /**
     * Distinct metric.type values across all records, leaving out the types listed in
     * CUSTOM_METRIC_TYPES.
     */
    public JsonArray getMetricTypes() {

        return new JsonArray(items.values().parallelStream().filter(item -> !NMSConstants.CUSTOM_METRIC_TYPES.contains(item.getString("metric.type"))).map(item -> item.getString("metric.type")).distinct().collect(Collectors.toList()));
    }

    /**
     * For each requested plugin id, keeps the instance entries whose object id, resolved through
     * ObjectConfigStore.getObjectId, is in the given set. Each result holds that object id, the
     * plugin id exactly as passed, and the instance list.
     */
    public List<JsonObject> getInstanceObjectsByPlugins(Set<Integer> objects, JsonArray pluginIds) {

        ArrayList<JsonObject> items = new ArrayList<>();

        pluginIds.forEach(pluginId -> {

            if (instancesByPlugin.containsKey(CommonUtil.getInteger(pluginId))) {

                instancesByPlugin.get(CommonUtil.getInteger(pluginId)).getMap().entrySet().stream().filter(item -> objects.contains(ObjectConfigStore.getStore().getObjectId(CommonUtil.getLong(item.getKey())))).forEach(item -> items.add(new JsonObject().put("object.id", ObjectConfigStore.getStore().getObjectId(CommonUtil.getLong(item.getKey()))).put("plugin.id", pluginId).put("objects", item.getValue())));
            }
        });

        return items;
    }

    /**
     * Maps each plugin name to its id, then returns that plugin's instance list for object id,
     * keyed by the plugin name.
     */
    public JsonObject getInstancesByPlugins(long id, JsonArray plugins) {
        JsonObject items = new JsonObject();

        plugins.forEach(plugin -> {

            int pluginId = ObjectManagerCacheStore.getStore().getPluginIdByMetricPlugin(plugin.toString());
            if (instancesByPlugin.containsKey(pluginId)) {

                // Keys are stored as strings, so each key is parsed back to a long and compared
                // with id.
                for (Map.Entry<String, Object> entry : instancesByPlugin.get(pluginId)) {
                    if (CommonUtil.getLong(entry.getKey()) == id) {
                        items.put(plugin.toString(), entry.getValue());
                    }
                }
            }
        });
        return items;
    }

    /**
     * Resolves the IP to an object id, then collects the instances of every metric whose name
     * matches the network interface rediscovery job; an unknown IP yields an empty array.
     */
    public JsonArray getNetworkInterfacesBySource(String ipAddress) {

        Long id = ObjectConfigStore.getStore().getItemByIP(ipAddress);

        if(id != null) {

            JsonArray objects = getStore().getItemsByObjectId(id);

            JsonArray items = new JsonArray();

            for (int index = 0; index < objects.size(); index++) {

                JsonObject object = objects.getJsonObject(index);

                if (NMSConstants.RediscoverJob.NETWORK_INTERFACE.getName().equalsIgnoreCase(object.getString("metric.name")) && object.getJsonObject("metric.context").getJsonArray("objects") != null) {
                    items.addAll(object.getJsonObject("metric.context").getJsonArray("objects"));
                }
            }

            return items;
        }

        return  new JsonArray();
    }

    /**
     * One plugin id per metric across all the given objects; duplicates are kept.
     */
    public JsonArray getMetricPluginsByObjects(JsonArray objects) {

        JsonArray items = new JsonArray();

        objects.forEach(objectId -> metricsByObject.getOrDefault(CommonUtil.getLong(objectId), new JsonArray()).forEach(metric -> items.add(JsonObject.mapFrom(metric).getJsonObject("metric.context").getInteger("plugin.id"))));

        return items;
    }

    /**
     * Names of all metrics on the object, or an empty array when it has none.
     */
    public JsonArray getMetricNamesByObject(long id) {

        JsonArray items = new JsonArray();

        metricsByObject.getOrDefault(id, new JsonArray()).forEach(metric -> items.add(JsonObject.mapFrom(metric).getString("metric.name")));

        return items;
    }
    /**
     * Sums the sizes of the array under key across all objects. Example: two objects holding 3 and
     * 5 entries give 8.
     */
    public int getProvisionedInstances(String key){
        return instancesByObject.values().stream().mapToInt(instance -> instance.containsKey(key) ? instance.getJsonArray(key).size() : 0).sum();
    }
    /**
     * Adds ip to name pairs from the metric's instances into the caller's items, skipping entries
     * without both fields; an empty plugin name or a missing metric adds nothing.
     */
    public void getObjectsByMetricPlugin(long id,String metricPlugin,JsonObject items){
        if(!metricPlugin.equalsIgnoreCase("")) {
            JsonObject metric = getStore().getItem(getStore().getItemByMetricPlugin(id, metricPlugin));
            JsonObject context = metric != null ? metric.getJsonObject("metric.context") : new JsonObject();
            if (context.containsKey("objects")) {
                for (int index = 0; index < context.getJsonArray("objects").size(); index++) {
                    JsonObject item = context.getJsonArray("objects").getJsonObject(index);
                    if (CommonUtil.isNotNullOrEmpty(item.getString("object.name")) && CommonUtil.isNotNullOrEmpty(item.getString("object.ip"))) {
                        items.put(item.getString("object.ip"), item.getString("object.name"));
                    }
                }
            }
        }
    }

    /**
     * This int overload delegates to ObjectManagerCacheStore, while the long overload reads the
     * metric record, so an int argument selects this lookup instead.
     */
    public String getMetricName(int id) {

        return ObjectManagerCacheStore.getStore().getMetricName(id);
    }

    /**
     * The count is the size of the first category met in the object's key order that contains
     * "access.points", "interfaces", "vms" or "processes"; 0 when none match or the object is
     * unknown.
     */
    public int getInstances(long objectId) {
        int count = 0;
        if (instancesByObject.containsKey(objectId)) {

            JsonObject instances = instancesByObject.get(objectId);

            for (Map.Entry<String, Object> instance : instances) {

                if (instance.getKey().contains("access.points")) {
                    count = instances.getJsonArray("access.points").size();
                    break;
                } else if (instance.getKey().contains("interfaces")) {
                    count = instances.getJsonArray("interfaces").size();
                    break;
                } else if (instance.getKey().contains("vms")) {
                    count = instances.getJsonArray("vms").size();
                    break;
                } else if (instance.getKey().contains("processes")) {
                    count = instances.getJsonArray("processes").size();
                    break;
                }
            }

        }
        return count;
    }
}
