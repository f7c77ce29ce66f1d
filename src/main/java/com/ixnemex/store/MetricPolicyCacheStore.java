/*
 * Keeps an in-memory record of the latest metric policy results and rolls them up into severities
 * at three levels: per monitored object, per application (entity id plus metric type) and per
 * instance (entity id plus the fourth policy-key token). Policy keys are joined with "``||``",
 * where token 0 is the entity id, token 2 the metric and token 3 the optional instance. updateItem
 * stores each result in maps keyed by the policy's hash code and links that hash to its entity in
 * policyKeysByObject. Only when a severity changes does it call update, which recomputes the
 * roll-ups and counts and publishes "severity.change" events. cleanup and deleteItem remove
 * entries and reset or recompute roll-ups, and the getters read the same shared concurrent maps.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class MetricPolicyCacheStore extends AbstractCacheStore {
    /**
     * Single shared instance; all callers see the same maps through getStore.
     */
    private static final MetricPolicyCacheStore STORE = new MetricPolicyCacheStore();
    private static final Logger LOGGER = new Logger(MetricPolicyCacheStore.class, "store", "Metric Policy Cache Store");
    /**
     * Maps a policy key to the hash code it was first registered with; a later updateItem with the
     * same key keeps the original mapping.
     */
    private final Map<String, Integer> policyKeys = new ConcurrentHashMap<>();
    /**
     * Maps a hash code back to its policy key; presence here is what getItem, update and getItems
     * treat as a registered policy.
     */
    private final Map<Integer, String> policyKeyHashCodes = new ConcurrentHashMap<>();
    /**
     * Maps an entity id to a comma-joined, unordered list of the policy hash codes seen for it,
     * e.g. "12,34". The whole string is rewritten on each change.
     */
    private final Map<Long, String> policyKeysByObject = new ConcurrentHashMap<>();
    /**
     * This map and the other Integer-keyed maps below hold one attribute per policy hash code.
     * updateItem fills most of them, update fills metricTypes, and cleanup(int) clears them
     * together.
     */
    private final Map<Integer, String> objectCategories = new ConcurrentHashMap<>();
    private final Map<Integer, Long> timestamps = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> plugins = new ConcurrentHashMap<>();
    private final Map<Integer, Long> policyIds = new ConcurrentHashMap<>();
    private final Map<Integer, GlobalConstants.Severity> severities = new ConcurrentHashMap<>();
    private final Map<Integer, String> values = new ConcurrentHashMap<>();
    private final Map<Integer, String> metricTypes = new ConcurrentHashMap<>();
    /**
     * Holds the comma-joined correlated unreachable objects of a policy whose latest result had
     * correlation.probe "yes".
     */
    private final Map<Integer, String> correlatedPolicies = new ConcurrentHashMap<>();
    private final Map<Integer, String> policyThresholds = new ConcurrentHashMap<>();
    /**
     * Holds the rolled-up severity name per entity id, as published with severity.type
     * "object.severity".
     */
    private final Map<Long, String> objects = new ConcurrentHashMap<>();
    /**
     * Holds a severity name per application key "entityId``||``metricType"; update may also set
     * DOWN here for an application found through MetricConfigStore.
     */
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    /**
     * Holds a severity name per instance key "entityId``||``instance".
     */
    private final Map<String, String> instances = new ConcurrentHashMap<>();
    /**
     * These six maps hold per-entity counts of policies at each severity; every update call
     * replaces them and getSeveritiesByObject reads them.
     */
    private final Map<Long, Integer> warningSeverities = new ConcurrentHashMap<>();
    private final Map<Long, Integer> criticalSeverities = new ConcurrentHashMap<>();
    private final Map<Long, Integer> clearSeverities = new ConcurrentHashMap<>();
    private final Map<Long, Integer> downSeverities = new ConcurrentHashMap<>();
    private final Map<Long, Integer> majorSeverities = new ConcurrentHashMap<>();
    private final Map<Long, Integer> unreachableSeverities = new ConcurrentHashMap<>();

    private MetricPolicyCacheStore() {

    }

    public static MetricPolicyCacheStore getStore() {
        return STORE;
    }

    /**
     * update/save metric  policy cache store with given key
     *
     * @param hashCode Integer
     * @param context  JsonObject
     */
    public void updateItem(int hashCode, JsonObject context) {
        try {
            // On the first sighting of a policy key, this block registers the key/hash mapping and
            // the attributes that are not rewritten by later results.
            if (policyKeys.getOrDefault(context.getString("policy.key"), null) == null) {
                policyKeys.put(context.getString("policy.key"), hashCode);
                objectCategories.put(hashCode, context.getString("object.category"));
                plugins.put(hashCode, context.getInteger("plugin.id"));
                policyKeyHashCodes.put(hashCode, context.getString("policy.key"));
            }
            // Correlated objects are stored only when probing is "yes" and the array is present.
            // Any other probe value drops a previous list, while "yes" without the array leaves an
            // older list in place.
            if (context.containsKey("correlation.probe") && context.getString("correlation.probe").equalsIgnoreCase("yes")) {
                if (context.getJsonArray("correlated.unreachable.objects") != null) {
                    correlatedPolicies.put(hashCode, StringUtils.join(context.getJsonArray("correlated.unreachable.objects"), ","));
                }
            } else {
                correlatedPolicies.remove(hashCode);
            }
            // Merges this hash into the entity's list through a set so repeats are not duplicated;
            // e.g. an existing "12,34" plus 12 stays two entries. The same set is handed to update
            // as the full set of the entity's policies.
            var keys = policyKeysByObject.getOrDefault(context.getLong("entity.id"), null);
            var items = new HashSet<String>();
            items.add(CommonUtil.getString(hashCode));
            if (keys != null && !keys.isEmpty()) {
                items.addAll(Arrays.asList(keys.split(",")));
                policyKeysByObject.put(context.getLong("entity.id"), StringUtils.join(items, ","));
            } else {
                policyKeysByObject.put(context.getLong("entity.id"), CommonUtil.getString(hashCode));
            }
            // Reads the previous severity before it is overwritten; a never-seen policy counts as
            // UNKNOWN, so its first non-UNKNOWN result triggers the roll-up.
            var severity = severities.getOrDefault(hashCode, GlobalConstants.Severity.UNKNOWN);
            policyIds.put(hashCode, context.getLong("id"));
            // Severity.valueOf needs an exact enum name; a missing or unmatched severity throws
            // and is only logged, after policyIds has already been written.
            severities.put(hashCode, GlobalConstants.Severity.valueOf(context.getString("severity")));
            values.put(hashCode, CommonUtil.getString(context.getValue("value")));
            timestamps.put(hashCode, context.getLong("event.timestamp"));
            policyThresholds.put(hashCode, CommonUtil.getString(context.getValue("policy.threshold", "")));
            // Roll-ups and events run only on a severity change; value, timestamp and threshold
            // updates alone send nothing.
            if (!severity.equals(GlobalConstants.Severity.valueOf(context.getString("severity")))) {
                update(hashCode, context, items);
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Recomputes the entity's object, application and instance severities from every hash in
     * items, reading the severities updateItem has just stored. Each roll-up is the last element
     * of a TreeSet, i.e. the severity declared latest in the Severity enum, and an event is sent
     * only when that name differs from the stored one.
     */
    private void update(int hashCode, JsonObject context, Set<String> items) {
        try {
            var severities = new TreeSet<GlobalConstants.Severity>();
            TreeSet<GlobalConstants.Severity> apps = null;
            TreeSet<GlobalConstants.Severity> instances = null;
            var entityId = context.getLong("entity.id");
            String policyKey = context.getString("policy.key");
            var instance = "";
            var app = "";
            // Only keys with more than three tokens have an instance; e.g.
            // "5``||``a``||``b``||``c" gives the instance key "5``||``c".
            if (policyKey != null && policyKey.split("``\\|\\|``").length > 3) {
                var tokens = policyKey.split("``\\|\\|``");
                instance = tokens[0] + "``||``" + tokens[3];
                instances = new TreeSet<>();
            }
            // Application metric types get an app key "entityId``||``metricType", remembered in
            // metricTypes so later updates and notify can match policies of the same application.
            if (NMSConstants.APPLICATION_TYPES.contains(context.getString("metric.type"))) {
                apps = new TreeSet<>();
                metricTypes.put(hashCode, entityId + "``||``" + context.getString("metric.type"));
                app = entityId + "``||``" + context.getString("metric.type");
            }
            int clearSeverities = 0;
            int criticalSeverities = 0;
            int downSeverities = 0;
            int majorSeverities = 0;
            int unreachableSeverities = 0;
            int warningSeverities = 0;
            // Each known policy feeds the object set and the severity counts, and also feeds the
            // app or instance set when its keys match the ones derived above.
            for (var item : items) {
                if (!item.isEmpty()) {
                    var policyHashCode = CommonUtil.getInteger(item);
                    var severity = this.severities.get(policyHashCode);
                    policyKey = policyKeyHashCodes.get(policyHashCode);
                    if (policyKey != null) {
                        var tokens = policyKey.split("``\\|\\|``");
                        if (tokens.length > 3) {
                            // For an instance policy, DOWN reaches the object roll-up as CRITICAL,
                            // while the instance set below still receives DOWN.
                            if (severity.equals(GlobalConstants.Severity.DOWN)) {
                                severities.add(GlobalConstants.Severity.CRITICAL);
                                if (!app.isEmpty() && metricTypes.containsKey(policyHashCode) && metricTypes.get(policyHashCode).equalsIgnoreCase(app)) {
                                    apps.add(severity);
                                } else {
                                    // A DOWN policy outside the current application is mapped
                                    // through MetricConfigStore, from its entity id and instance
                                    // name, to an application, and that app key is set to DOWN
                                    // directly without an event.
                                    var splittedTokens = (tokens[0] + "``||``" + tokens[3]).split("``\\|\\|``");
                                    var appItems = MetricConfigStore.getStore().getAppsByObjectId(CommonUtil.getLong(splittedTokens[0]));
                                    if (appItems != null) {
                                        this.apps.put(splittedTokens[0] + "``||``" + appItems.getString(splittedTokens[1]), GlobalConstants.Severity.DOWN.name());
                                    }
                                }
                            } else {
                                severities.add(severity);
                            }
                            if ((tokens[0] + "``||``" + tokens[3]).equalsIgnoreCase(instance)) {
                                instances.add(severity);
                            }
                        } else {
                            severities.add(severity);
                        }
                        if (!app.isEmpty() && metricTypes.containsKey(policyHashCode) && metricTypes.get(policyHashCode).equalsIgnoreCase(app)) {
                            apps.add(severity);
                        }
                        // Each policy counts once under its own severity; severities other than
                        // these six are not counted.
                        if (severity.equals(GlobalConstants.Severity.CLEAR)) {
                            clearSeverities++;
                        } else if (severity.equals(GlobalConstants.Severity.DOWN)) {
                            downSeverities++;
                        } else if (severity.equals(GlobalConstants.Severity.UNREACHABLE)) {
                            unreachableSeverities++;
                        } else if (severity.equals(GlobalConstants.Severity.WARNING)) {
                            warningSeverities++;
                        } else if (severity.equals(GlobalConstants.Severity.MAJOR)) {
                            majorSeverities++;
                        } else if (severity.equals(GlobalConstants.Severity.CRITICAL)) {
                            criticalSeverities++;
                        }
                    }
                }
            }
            // Counts are replaced, not added, so they describe exactly the policies in items; e.g.
            // items with one CLEAR and two WARNING policies store clear=1, warning=2 and 0 for the
            // rest.
            this.clearSeverities.put(entityId, clearSeverities);
            this.criticalSeverities.put(entityId, criticalSeverities);
            this.majorSeverities.put(entityId, majorSeverities);
            this.warningSeverities.put(entityId, warningSeverities);
            this.unreachableSeverities.put(entityId, unreachableSeverities);
            this.downSeverities.put(entityId, downSeverities);
            // The object event is published only when the roll-up name differs from the stored one
            // (a missing entry counts as UNKNOWN); the event carries the entity id as both
            // entity.id and policy.key.
            if (!objects.getOrDefault(entityId, GlobalConstants.Severity.UNKNOWN.name()).equalsIgnoreCase(severities.last().name())) {
                objects.put(entityId, severities.last().name());

                Bootstrap.vertx().eventBus().send("severity.change", new JsonObject().put("entity.id", entityId)
                        .put("policy.key", entityId).put("severity", objects.get(entityId)).put(
                                "severity.type", "object.severity"));
            }
            // The app and instance checks run only when this result defined those keys, which is
            // also when their TreeSets were created.
            if (!app.isEmpty() && !this.apps.getOrDefault(app, GlobalConstants.Severity.UNKNOWN.name()).equalsIgnoreCase(apps.last().name())) {
                this.apps.put(app, apps.last().name());
                Bootstrap.vertx().eventBus().send("severity.change", new JsonObject().put("entity.id", entityId)
                        .put("policy.key", app).put("instance", context.getString("metric.type")).put("severity", this.apps.get(app)).put(
                                "severity.type", "application.severity"));
            }
            if (!instance.isEmpty() && !this.instances.getOrDefault(instance, GlobalConstants.Severity.UNKNOWN.name()).equalsIgnoreCase(instances.last().name())) {
                this.instances.put(instance, instances.last().name());
                Bootstrap.vertx().eventBus().send("severity.change", new JsonObject().put("entity.id", entityId)
                        .put("policy.key", instance).put("instance", instance.split("``\\|\\|``")[1]
                                .trim()).put("severity", this.instances.get(instance)).put(
                                "severity.type", "instance.severity"));
            }
            // Every severity change forwards the full result to policy.notification with policy.id
            // copied from id; the put also modifies the caller's context object.
            Bootstrap.vertx().eventBus().send("policy.notification", context.put("policy.id", context.getLong("id")));
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * get metric policy data of the given entities
     *
     * @param entities JsonArray
     * @return Map
     */
    public Map<String, JsonObject> getItems(JsonArray entities) {
        // Results are keyed by policy key string, so each policy appears once. Entities with no
        // recorded policies add nothing, so an empty map comes back when none match.
        var items = new HashMap<String, JsonObject>();
        try {
            for (var index = 0; index < entities.size(); index++) {
                if (policyKeysByObject.containsKey(entities.getLong(index))) {
                    for (var key : policyKeysByObject.get(entities.getLong(index)).split(",")) {
                        // A bad entry skips only that key; the warning logs the entity's whole
                        // hash list and its object name.
                        try {
                            if (CommonUtil.isNotNullOrEmpty(key)) {
                                var hashCode = CommonUtil.getInteger(key);
                                if (policyKeyHashCodes.containsKey(hashCode)) {
                                    items.put(policyKeyHashCodes.get(hashCode), getItem(hashCode));
                                }
                            }
                        } catch (Exception exception) {
                            LOGGER.warn(String.format("exception occurred for key %s for monitor %s", policyKeysByObject.get(entities.getLong(index)), ObjectConfigStore.getStore().getObjectName(entities.getLong(index))));
                            LOGGER.error(exception);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return items;
    }

    /**
     * get policy data based on hashcode
     *
     * @param hashCode Integer
     * @return JsonObject
     */

    public JsonObject getItem(int hashCode) {
        // Returns null for an unregistered hash. Otherwise it rebuilds the result from the
        // per-hash maps, taking the metric (token 2), the instance (token 3, or null) and the
        // entity id (token 0) from the policy key.
        JsonObject item = null;
        try {
            if (policyKeyHashCodes.containsKey(hashCode)) {
                var policyKey = policyKeyHashCodes.get(hashCode);
                item = new JsonObject().put("metric", policyKey.split("``\\|\\|``")[2].trim()).put("instance", policyKey.split("``\\|\\|``").length > 3 ?
                                policyKey.split("``\\|\\|``")[3].trim() : null).put("id", policyIds.get(hashCode))
                        .put("entity.id", CommonUtil.getLong(policyKey.split("``\\|\\|``")[0])).put("object.category", objectCategories.get(hashCode))
                        .put("event.timestamp", timestamps.get(hashCode)).put("value", values.get(hashCode))
                        .put("severity", severities.get(hashCode)).put("metric.type", metricTypes.getOrDefault(hashCode, "")).put("policy.threshold", policyThresholds.getOrDefault(hashCode, "")).put("plugin.id",
                                plugins.get(hashCode));
                // Correlated objects are returned as a list split from the stored comma string.
                if (correlatedPolicies.containsKey(hashCode)) {
                    item.put("correlation.probe", "yes").put("correlated.unreachable.objects", new ArrayList<>(Arrays.stream(correlatedPolicies.get(hashCode).split(",")).toList()));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return item;
    }

    /**
     * Returns a snapshot of the three roll-up maps as JSON objects, under the same severity.type
     * names used in the events.
     */
    public JsonObject getSeverities() {
        return new JsonObject().put("object.severity", JsonObject.mapFrom(objects)).put("instance.severity", JsonObject.mapFrom(instances)).put("application.severity", JsonObject.mapFrom(apps));
    }

    /**
     * Returns the counts from the last update for this entity; an entity that was never rolled up
     * reports 0 for each severity.
     */
    public JsonObject getSeveritiesByObject(long id) {
        return new JsonObject().put(GlobalConstants.Severity.CRITICAL.name().toLowerCase(), criticalSeverities.getOrDefault(id, 0))
                .put(GlobalConstants.Severity.CLEAR.name().toLowerCase(), clearSeverities.getOrDefault(id, 0))
                .put(GlobalConstants.Severity.WARNING.name().toLowerCase(), warningSeverities.getOrDefault(id, 0))
                .put(GlobalConstants.Severity.UNREACHABLE.name().toLowerCase(), unreachableSeverities.getOrDefault(id, 0))
                .put(GlobalConstants.Severity.DOWN.name().toLowerCase(), downSeverities.getOrDefault(id, 0))
                .put(GlobalConstants.Severity.MAJOR.name().toLowerCase(), majorSeverities.getOrDefault(id, 0));
    }

    /**
     * Removes everything held for an entity: its object roll-up, the app and instance keys whose
     * first token equals the id, every policy hash it listed, and its counts. The only events sent
     * come from cleanup(int), for policies with an application metric type.
     */
    public void deleteItem(long id) {
        objects.remove(id);
        apps.keySet().removeIf(key -> CommonUtil.getLong(key.split("``\\|\\|``")[0]) == id);
        instances.keySet().removeIf(key -> CommonUtil.getLong(key.split("``\\|\\|``")[0]) == id);
        String keys = policyKeysByObject.remove(id);
        if (keys != null) {
            Arrays.stream(keys.split(",")).forEach(key -> cleanup(CommonUtil.getInteger(key)));
        }
        clearSeverities.remove(id);
        criticalSeverities.remove(id);
        majorSeverities.remove(id);
        warningSeverities.remove(id);
        unreachableSeverities.remove(id);
        downSeverities.remove(id);
    }

    /**
     * Drops one policy by hashing the given key with String.hashCode, so it finds only entries
     * stored under that value, and removes that instance roll-up. The entity's hash list and
     * counts are not touched here.
     */
    public void deleteItem(long id, String instance, String policyKey) {
        cleanup(policyKey.hashCode());
        this.instances.remove(id + "``||``" + instance);
    }

    /**
     * Removes every policy hash whose stored policy id equals id, across all entities. Matching
     * entries are removed from policyIds through the iterator while the hashes are grouped by the
     * entity id in token 0 of their policy key. Afterwards the object severity of each affected
     * entity is recomputed and published.
     */
    public void cleanup(long id) {
        try {
            var hashCodes = new HashSet<Integer>();
            var entities = new HashMap<Long, Set<String>>();
            var iterator = policyIds.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                if (entry.getValue().equals(id) && policyKeyHashCodes.containsKey(entry.getKey())) {
                    hashCodes.add(entry.getKey());
                    long entity = CommonUtil.getLong(policyKeyHashCodes.get(entry.getKey()).split("``\\|\\|``")[0]);
                    entities.computeIfAbsent(entity, value -> new HashSet<>()).add(CommonUtil.getString(entry.getKey()));
                    iterator.remove();
                }
            }
            if (!hashCodes.isEmpty()) {
                // cleanup(int) runs before notify so the removed policies no longer contribute
                // severities or metric types.
                hashCodes.forEach(this::cleanup);
                for (Map.Entry<Long, Set<String>> entry : entities.entrySet()) {
                    var items = new HashSet<>(Arrays.asList(policyKeysByObject.get(entry.getKey()).split(",")));
                    items.removeAll(entry.getValue());
                    // Only a non-empty remaining list is written back; notify receives the
                    // remaining set either way, and an empty set resets the object to UNKNOWN.
                    if (!items.isEmpty()) {
                        policyKeysByObject.put(entry.getKey(), StringUtils.join(items, ","));
                    }
                    notify(entry.getKey(), items);
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Recomputes an entity's object severity and per-application severities from the remaining
     * hashes, without the DOWN-to-CRITICAL mapping used in update. Unlike update, it always sends
     * the object event, plus an application event for each app found, even when nothing changed.
     * An empty set, or one with no known severities, sets the object to UNKNOWN.
     */
    private void notify(long id, Set<String> items) {
        try {
            if (!items.isEmpty()) {
                var severities = new TreeSet<GlobalConstants.Severity>();
                var apps = new HashMap<String, TreeSet<GlobalConstants.Severity>>();
                for (var item : items) {
                    if (CommonUtil.isNotNullOrEmpty(item)) {
                        if (this.severities.containsKey(CommonUtil.getInteger(item))) {
                            severities.add(this.severities.get(CommonUtil.getInteger(item)));
                        }
                        if (metricTypes.containsKey(CommonUtil.getInteger(item))) {
                            apps.computeIfAbsent(metricTypes.get(CommonUtil.getInteger(item)), metricType -> new TreeSet<>());
                            apps.get(metricTypes.get(CommonUtil.getInteger(item))).add(this.severities.get(CommonUtil.getInteger(item)));
                        }
                    }
                }
                if (!severities.isEmpty() && !objects.getOrDefault(id, GlobalConstants.Severity.UNKNOWN.name()).equalsIgnoreCase(severities.last().name())) {
                    objects.put(id, severities.last().name());
                } else if (severities.isEmpty()) {
                    objects.put(id, GlobalConstants.Severity.UNKNOWN.name());
                }
                apps.keySet().forEach(metricType -> {
                    this.apps.put(metricType, apps.get(metricType).last().name());
                    Bootstrap.vertx().eventBus().send("severity.change", new JsonObject().put("entity.id", id)
                            .put("policy.key", metricType).put("severity", this.apps.get(metricType)).put(
                                    "severity.type", "application.severity"));

                });
            } else {
                objects.put(id, GlobalConstants.Severity.UNKNOWN.name());
            }
            Bootstrap.vertx().eventBus().send("severity.change", new JsonObject().put("entity.id", id)
                    .put("policy.key", id).put("severity", objects.get(id)).put(
                            "severity.type", "object.severity"));
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Forgets one policy hash in every per-hash map. If the hash had an application metric type,
     * that app roll-up is removed and an UNKNOWN application.severity event is sent carrying only
     * the app key. policyKeys is scanned by value because it is keyed by policy key.
     */
    private void cleanup(int hashCode) {
        var type = metricTypes.remove(hashCode);
        if (type != null) {
            Bootstrap.vertx().eventBus().send("severity.change", new JsonObject().put("policy.key", type)
                    .put("severity", GlobalConstants.Severity.UNKNOWN).put(
                            "severity.type", "application.severity"));
            this.apps.remove(type);
        }
        this.severities.remove(hashCode);
        this.plugins.remove(hashCode);
        this.objectCategories.remove(hashCode);
        this.policyIds.remove(hashCode);
        this.values.remove(hashCode);
        this.timestamps.remove(hashCode);
        this.policyKeys.entrySet().removeIf(entry -> entry.getValue() == hashCode);
        this.policyKeyHashCodes.remove(hashCode);
        this.correlatedPolicies.remove(hashCode);
        this.policyThresholds.remove(hashCode);
    }

    /**
     * This getter and the two below return null when no roll-up exists for the key.
     */
    public String getSeverity(long entity) {
        return this.objects.getOrDefault(entity, null);
    }

    public String getInstanceSeverity(String entity) {
        return this.instances.getOrDefault(entity, null);
    }


    public String getAppSeverity(String entity) {
        return this.apps.getOrDefault(entity, null);
    }

    /**
     * Lists objects whose rolled-up severity matches case-insensitively, joined with their
     * configuration. Objects missing from ObjectConfigStore are skipped, and object.ip falls back
     * to object.target.
     */
    public JsonArray getItemsBySeverity(String severity) {
        var items = new JsonArray();
        for (var entry : objects.entrySet()) {
            if (severity.equalsIgnoreCase(objects.get(entry.getKey()))) {
                var object = ObjectConfigStore.getStore().getItem(entry.getKey());
                if (object != null) {
                    items.add(new JsonObject().put("id", entry.getKey()).put("object.name", object.getString("object.name")).put("object.ip", object.getString("object.ip", object.getString("object.target"))).put("severity", severity).put("object.id", object.getInteger(
                            "object.id")));
                }
            }
        }
        return items;
    }
}
