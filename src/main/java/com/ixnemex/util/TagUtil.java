/*
 * Runs tag rules that attach tag ids to, or remove them from, monitored objects and the objects
 * inside metric instances. It listens on three local event-bus addresses and runs a periodic
 * timer. A "tag.rule.run" request selects the records whose fields satisfy the rule's conditions.
 * In test mode it replies with the matches; otherwise it rewrites their tags in the config
 * database and refreshes the in-memory stores. Ids of newly added objects arrive through change
 * notifications and are buffered in a shared array; each timer tick runs the buffer through every
 * object-type Assign rule. "tag.sync" merges incoming system tags for one object with tags it
 * already holds.
 */
package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.api.APIConstants;
import com.ixnemex.api.Tag;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.TagCacheStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.store.TagRuleConfigStore;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class TagUtil extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(TagUtil.class, "util", "Tag Util");

    /**
     * Read once when the class loads; the periodic timer in start multiplies it by 1000 to get
     * milliseconds.
     */
    private static final int INTERVAL_SECONDS = MotadataConfigUtil.getTagRuleTriggerTimerSeconds();

    /**
     * Buffer of object ids taken from ADD_OBJECT notifications. The change consumer fills it and
     * the periodic timer drains it. Both handlers are registered by this verticle, so Vert.x runs
     * them on its own context rather than concurrently.
     */
    private final JsonArray objects = new JsonArray();

    /**
     * Registers the three consumers and the timer, then completes the start promise straight away.
     */
    public void start(final Promise<Void> promise) {

        vertx.eventBus().localConsumer("tag.rule.run", message -> {
            try {
                final var input = (JsonObject) message.body();
                if (input.containsKey("tag.rule.conditions")) {
                    final var conditions = input.getJsonArray("tag.rule.conditions");

                    // The rule type is compared case-insensitively with the object entity name.
                    // Any other value is treated as an instance type and looked up in the
                    // plugin-by-instance map by getInstances.
                    if (APIConstants.Entity.OBJECT.getName().toLowerCase().equalsIgnoreCase(input.getString("tag.rule.type"))) {
                        // Passing null as the object list makes qualify scan every object in the
                        // object store instead of a given batch.
                        final var qualifiedObjects = qualify(conditions, "yes".equalsIgnoreCase(input.getString("tag.rule.inclusive.condition")), null);
                        // The test flag must be present in the request, because unboxing a missing
                        // Boolean throws into the catch below.
                        if (input.getBoolean("tag.rule.test")) {
                            if (!qualifiedObjects.isEmpty()) {
                                message.reply(new JsonObject().put("result", qualifiedObjects).put("status", "succeed"));
                            } else {
                                message.fail(404, "No data found");
                            }
                        } else {
                            if (!qualifiedObjects.isEmpty()) {
                                // Only the operation "Assign" adds tags; any other operation value
                                // makes updateTags remove the listed and dynamic tags.
                                updateTags(qualifiedObjects, input.getJsonArray("tag.rule.tags"), input.getJsonObject("tag.rule.dynamic.tags"), "Assign".equalsIgnoreCase(input.getString("tag.rule.operation")))
                                        .onComplete(result -> {
                                            if (result.succeeded()) {
                                                message.reply(new JsonObject().put("status", "succeed"));
                                            } else {
                                                message.fail(500, result.cause().getMessage());
                                            }
                                        });
                            } else {
                                // An empty match still counts as a successful run, so the caller
                                // gets a success reply rather than a failure.
                                message.reply(new JsonObject().put("status", "succeed"));
                                LOGGER.info("No Monitor qualified for Rule: " + input.getString("tag.rule.name"));
                            }
                        }

                    } else {
                        // Instance rules return a map from metric id to the matched objects inside
                        // that metric's context, instead of a flat id list.
                        final var qualifiedInstances = qualify(conditions, input.getString("tag.rule.type"), "yes".equalsIgnoreCase(input.getString("tag.rule.inclusive.condition")), input.getBoolean("tag.rule.test"));
                        if (input.getBoolean("tag.rule.test")) {
                            JsonArray instances = new JsonArray();
                            var count = 0;
                            // test results stop growing once about 1000 instances are collected
                            for (var entry : qualifiedInstances.entrySet()) {
                                final var objects = entry.getValue();
                                // The check runs before each entry is added, so the cap can be
                                // overshot by one entry. For example, entries of 600 and 600
                                // objects both get in, giving 1200, and only a third entry would
                                // be skipped.
                                if (count >= 1000) {
                                    break;
                                }
                                instances.addAll(objects);
                                count += objects.size();
                            }
                            if (!instances.isEmpty()) {
                                message.reply(new JsonObject().put("result", instances).put("status", "succeed"));
                            } else {
                                message.fail(404, "No data found");
                            }
                        } else {
                            if (!qualifiedInstances.isEmpty()) {
                                updateTags(qualifiedInstances, input.getJsonArray("tag.rule.tags"), input.getJsonObject("tag.rule.dynamic.tags"), "Assign".equalsIgnoreCase(input.getString("tag.rule.operation")))
                                        .onComplete(result -> {
                                            if (result.succeeded()) {
                                                // The reply carries the whole metric-id-to-objects
                                                // map, not just a status.
                                                message.reply(new JsonObject().put("result", qualifiedInstances).put("status", "succeed"));
                                            } else {
                                                message.fail(500, result.cause().getMessage());
                                            }
                                        });
                            } else {
                                message.reply(new JsonObject().put("status", "succeed"));
                                LOGGER.info("No Instance qualified for Rule: " + input.getString("tag.rule.name"));
                            }
                        }

                    }
                }
                // Every non-test run stamps the rule's triggered time, even when the request had
                // no conditions to evaluate.
                if (!input.getBoolean("tag.rule.test")) {
                    // The cached rule item gets the new timestamp before the write, and that item
                    // is what is sent to the database. The store entry is reloaded only when the
                    // write succeeds.
                    Bootstrap.configDBService().update("tag.rule", new JsonObject().put("field", "id").put("value", input.getLong("id")), TagRuleConfigStore.getStore().getItem(input.getLong("id")).put("tag.rule.triggered.time", System.currentTimeMillis()), "admin", "127.0.0.1", result -> {
                        if (result.succeeded()) {
                            TagRuleConfigStore.getStore().updateItem(input.getLong("id"));
                        }
                    });
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }

        });

        // Only ADD_OBJECT notifications queue an id. valueOf throws for a type name the enum does
        // not define.
        vertx.eventBus().localConsumer("change.notification").exceptionHandler(LOGGER::error).handler(message -> {
            var input = (JsonObject) message.body();
            if (EventBusConstants.ChangeNotificationType.valueOf(input.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.ADD_OBJECT) {
                objects.add(input.getLong("id"));
            }
        });

        // newly added objects are collected and run against the assign rules in batches
        vertx.setPeriodic(INTERVAL_SECONDS * 1000L, l -> {
            try {
                if (!objects.isEmpty()) {
                    // assign works through the whole batch, including issuing its updates, before
                    // clear runs on the shared buffer.
                    assign(new JsonArray(objects.getList()));
                    objects.clear();
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        });

        // Expects "metric.object" to hold an object id and "system.tags" to hold tag names. An
        // absent, null or empty tag list leaves the message untouched.
        vertx.eventBus().localConsumer("tag.sync", message -> {
            try {
                var input = (JsonObject) message.body();
                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace("Event Received for : tag.sync");
                }
                if (input.containsKey("system.tags") && input.getValue("system.tags") != null && !input.getJsonArray("system.tags").isEmpty()) {
                    // Despite the name, this holds the object's current tag ids. The next line
                    // keeps those the tag store matches under the OBJECT type with flag "1", the
                    // same flag processDynamicTags uses when it creates tags.
                    final var sysTags = ObjectConfigStore.getStore().getItem(input.getLong("metric.object")).getJsonArray("object.tags", new JsonArray());
                    final var existingCustomTags = TagConfigStore.getStore().getItems(sysTags, Tag.TagType.OBJECT, "1");
                    final var existingSystemTags = new JsonArray();
                    for (int index = 0; index < input.getJsonArray("system.tags").size(); index++) {
                        // System tag names are lowercased before registration, so names that
                        // differ only by case map to the same tag.
                        existingSystemTags.add(input.getJsonArray("system.tags").getString(index).toLowerCase());
                    }
                    // Registers the names as OBJECT tags with flag "0" and returns their ids. Both
                    // this result and the filtered list must be non-null before anything is
                    // written.
                    final var systemTags = TagConfigStore.getStore().addItems(existingSystemTags, Tag.TagType.OBJECT.getName(), "0");
                    if (systemTags != null && existingCustomTags != null) {
                        // The new tag list has the system tag ids first, then the ids of the kept
                        // existing tags that are not already present. The object store entry is
                        // reloaded whether or not the write succeeded.
                        Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", input.getLong("metric.object")), new JsonObject().put("object.tags", enrich(systemTags, TagConfigStore.getStore().getIdsByItems(existingCustomTags))), "admin", "127.0.0.1", result -> {
                            ObjectConfigStore.getStore().updateItem(input.getLong("metric.object"));
                        });
                    }
                    // Renames "system.tags" to "object.tags" on the received body once the tags
                    // have been stored.
                    input.put("object.tags", input.remove("system.tags"));
                }

            } catch (Exception exception) {
                LOGGER.error(exception);
            }

        });
        promise.complete();
    }

    /**
     * Scans every metric whose plugin belongs to the given instance type. It checks each object in
     * the metric's context against the rule's conditions and groups the matches by metric id.
     */
    private Map<Long, JsonArray> qualify(final JsonArray conditions, final String type, final boolean inclusive, boolean test) {
        final var instances = getInstances(type);
        final var qualifiedInstances = new HashMap<Long, JsonArray>();

        boolean criterion;
        try {
            for (var i = 0; i < instances.size(); i++) {
                var instance = instances.getJsonObject(i);
                var metricContext = instance.getJsonObject("metric.context");

                final var objects = metricContext.getJsonArray("objects");
                if (objects != null && !objects.isEmpty()) {
                    var qualified = new JsonArray();
                    for (var k = 0; k < objects.size(); k++) {
                        var object = objects.getJsonObject(k);
                        // The running result is reset for each object, so one object's match never
                        // carries over to the next.
                        criterion = false;
                        for (var j = 0; j < conditions.size(); j++) {
                            var condition = conditions.getJsonObject(j);
                            // A condition whose data point is absent on the object is skipped and
                            // leaves the running result as it was.
                            if (object.getValue(condition.getString("data.point")) != null) {
                                final Object value;
                                // An IN condition stores its value as JSON array text, which is
                                // parsed here so evaluateCondition gets a JsonArray.
                                if (PolicyEngineConstants.Operator.IN.getName().equalsIgnoreCase(condition.getString("operator"))) {
                                    value = new JsonArray(condition.getString("value"));
                                } else {
                                    value = condition.getValue("value");
                                }
                                // The condition's filter decides how its result combines with the
                                // running result. AND combines with &&, OR combines with ||, and
                                // any other filter replaces the running result outright. For
                                // example, an unfiltered true followed by an OR false leaves true.
                                if (condition.getString("filter").equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName())) {
                                    criterion = criterion && PolicyEngineConstants.evaluateCondition(inclusive, condition.getString("operator"), value, object.getValue(condition.getString("data.point")));
                                } else if (condition.getString("filter").equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName())) {
                                    criterion = criterion || PolicyEngineConstants.evaluateCondition(inclusive, condition.getString("operator"), value, object.getValue(condition.getString("data.point")));
                                } else {
                                    criterion = PolicyEngineConstants.evaluateCondition(inclusive, condition.getString("operator"), value, object.getValue(condition.getString("data.point")));
                                }
                            }
                        }
                        if (criterion) {
                            // In test mode for interface rules, the matched object's name is
                            // replaced by its interface name so the test output shows interfaces.
                            if ("interface".equalsIgnoreCase(type) && test) {
                                object.put("object.name", object.getString("interface.name"));
                            }
                            qualified.add(object);
                        }
                    }

                    if (!qualified.isEmpty()) {
                        // Only metrics with at least one matching object enter the map, so an
                        // empty map means nothing qualified.
                        qualifiedInstances.put(instance.getLong("id"), qualified);
                    }
                }

            }
        } catch (Exception exception) {
            // Any exception ends the whole scan, and the matches gathered up to that point are
            // still returned.
            LOGGER.error(exception);
        }

        return qualifiedInstances;
    }

    /**
     * Same condition evaluation as the instance form, but over object-store records. It returns
     * the ids of the matching objects, taken either from the whole store (objects null) or from
     * the given ids only.
     */
    private JsonArray qualify(final JsonArray conditions, final boolean inclusive, final JsonArray objects) {

        boolean criterion;
        final var qualified = new JsonArray();
        try {

            final var items = objects == null ? ObjectConfigStore.getStore().getItems() : ObjectConfigStore.getStore().getItems(objects);

            for (var i = 0; i < items.size(); i++) {
                var item = items.getJsonObject(i);
                criterion = false;
                for (int j = 0; j < conditions.size(); j++) {
                    var condition = conditions.getJsonObject(j);
                    if (item.getValue(condition.getString("data.point")) != null) {
                        final Object value;
                        if (PolicyEngineConstants.Operator.IN.getName().equalsIgnoreCase(condition.getString("operator"))) {
                            value = new JsonArray(condition.getString("value"));
                        } else {
                            value = condition.getValue("value");
                        }
                        if (condition.getString("filter").equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName())) {
                            criterion = criterion && PolicyEngineConstants.evaluateCondition(inclusive, condition.getString("operator"), value, item.getValue(condition.getString("data.point")));
                        } else if (condition.getString("filter").equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName())) {
                            criterion = criterion || PolicyEngineConstants.evaluateCondition(inclusive, condition.getString("operator"), value, item.getValue(condition.getString("data.point")));
                        } else {
                            criterion = PolicyEngineConstants.evaluateCondition(inclusive, condition.getString("operator"), value, item.getValue(condition.getString("data.point")));
                        }
                    }
                }
                if (criterion) {
                    // Collects ids only; callers look the records up again from the store when
                    // they need them.
                    qualified.add(item.getLong("id"));
                }
            }


        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        return qualified;
    }

    /**
     * Rewrites "object.tags" for each given object id, writes it to the database and reloads the
     * store entry. The returned future joins all per-object writes. Work only starts when the
     * fixed tags or the dynamic tags are non-empty.
     */
    private Future<JsonObject> updateTags(final JsonArray qualifiedObjects, final JsonArray tags, final JsonObject dynamicTags, final boolean assign) {
        var taskPromise = Promise.<JsonObject>promise();
        try {
            if (!tags.isEmpty() || !dynamicTags.isEmpty()) {

                final var futures = new ArrayList<Future<Void>>();

                for (var object : qualifiedObjects) {
                    // In assign mode the new list starts with the rule's tags and then picks up
                    // existing tags. For example, rule tags [5] and existing [3,5] give [5,3]. In
                    // remove mode with existing [3,5], the result is [3].
                    var allTags = assign ? new JsonArray().addAll(tags) : new JsonArray();
                    var interim = Promise.<Void>promise();
                    futures.add(interim.future());
                    // In remove mode the removals edit this array in place, and that same array
                    // then becomes the list that is written.
                    final var existingTags = ObjectConfigStore.getStore().getItem(CommonUtil.getLong(object)).getJsonArray("object.tags");
                    if (existingTags != null) {
                        if (assign) {
                            for (var existingTag : existingTags) {
                                // Existing tags are converted to Integer so that contains matches
                                // the Integer values from the rule.
                                if (!allTags.contains(CommonUtil.getInteger(existingTag))) {
                                    allTags.add(CommonUtil.getInteger(existingTag));
                                }
                            }
                        } else {
                            for (var index = 0; index < tags.size(); index++) {
                                existingTags.remove(tags.getInteger(index));
                            }
                            allTags = existingTags;
                        }

                    }

                    // Dynamic tags are resolved from each object's own fields, so different
                    // objects can get different tag ids from the same rule.
                    if (!dynamicTags.isEmpty()) {
                        var objectItem = ObjectConfigStore.getStore().getItem(CommonUtil.getLong(object));
                        final var dynamicTagsArray = processDynamicTags(objectItem, dynamicTags);
                        if (assign) {
                            for (var index = 0; index < dynamicTagsArray.size(); index++) {
                                if (!allTags.contains(dynamicTagsArray.getInteger(index))) {
                                    allTags.add(dynamicTagsArray.getInteger(index));
                                }
                            }
                        } else {
                            // When existing tags are present they are already allTags, so removing
                            // from existingTags also removes from the written list.
                            if (existingTags != null && !dynamicTagsArray.isEmpty()) {
                                for (var index = 0; index < dynamicTagsArray.size(); index++) {
                                    existingTags.remove(dynamicTagsArray.getInteger(index));
                                }
                            } else if (existingTags == null) {
                                // With no existing tags, a remove run writes an empty tag list.
                                allTags.clear();
                            }

                        }
                    }

                    // Each object is written separately. Its interim future completes only after
                    // the store entry has reloaded, so the joined future means every store entry
                    // is current.
                    Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", object), new JsonObject().put("object.tags", allTags), "admin", "127.0.0.1", result -> {
                        // A success also needs a non-empty result; anything else fails this
                        // object's future.
                        if (result.succeeded() && !result.result().isEmpty()) {
                            ObjectConfigStore.getStore().updateItem(CommonUtil.getLong(object)).onComplete(res -> interim.complete());
                        } else {
                            interim.fail(result.cause());
                        }
                    });
                }

                // Future.join waits for all per-object futures to finish and fails if any one of
                // them failed.
                Future.join(futures).onComplete(result -> {
                    if (result.succeeded()) {
                        taskPromise.complete(new JsonObject().put("status", "succeed"));
                    } else {
                        taskPromise.fail(result.cause());
                    }
                });
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
            taskPromise.fail(exception);
        }
        return taskPromise.future();
    }

    /**
     * Applies tag changes to the matched objects inside each metric's context. It updates the tag
     * cache, writes the metric record and joins all the writes. Afterwards it refreshes all
     * touched metrics in one batch store update.
     */
    private Future<JsonObject> updateTags(final Map<Long, JsonArray> instances, final JsonArray tags, final JsonObject dynamicTags, final boolean assign) {
        var taskPromise = Promise.<JsonObject>promise();
        try {
            Iterator<Map.Entry<Long, JsonArray>> iterator;
            Map.Entry<Long, JsonArray> entry;

            final var futures = new ArrayList<Future<Void>>();

            iterator = instances.entrySet().iterator();

            final var qualifiedInstances = new JsonArray();

            while (iterator.hasNext()) {
                entry = iterator.next();
                var instance = MetricConfigStore.getStore().getItem(entry.getKey());

                var interim = Promise.<Void>promise();
                futures.add(interim.future());
                // The ids are gathered so the metric store can be refreshed once, after every
                // write has finished.
                qualifiedInstances.add(instance.getLong("id"));
                var object = new JsonArray();
                if (instance.getJsonObject("metric.context").getJsonArray("objects") != null && !instance.getJsonObject("metric.context").getJsonArray("objects").isEmpty()) {
                    object.addAll(instance.getJsonObject("metric.context").getJsonArray("objects"));
                }

                // setTags works on the objects in this metric's context; the whole metric record
                // is what gets written back next.
                setTags(tags, dynamicTags, entry.getValue(), object, assign);

                // The tag cache is updated before the database write, keyed by the plugin's
                // instance type, or an empty string for an unmapped plugin.
                TagCacheStore.getStore().updateInstanceTags(instance.getLong("id"), object, NMSConstants.INSTANCE_TYPES.getOrDefault(instance.getString("metric.plugin"), ""));
                Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", instance.getLong("id")), instance, "admin", "127.0.0.1", result -> {
                    if (result.succeeded()) {
                        interim.complete();
                    } else {
                        interim.fail(result.cause().getMessage());
                    }
                });
            }

            Future.join(futures).onComplete(result -> {
                // The store is refreshed even when some writes failed. An empty input map fails
                // the task with "No instance qualified".
                if (!qualifiedInstances.isEmpty()) {
                    MetricConfigStore.getStore().updateItems(qualifiedInstances);
                    if (result.succeeded()) {
                        taskPromise.complete(new JsonObject().put("status", "succeed"));
                        LOGGER.info("Tags are Updated in Instances..");
                    } else {
                        taskPromise.fail(result.cause());
                    }
                } else {
                    taskPromise.fail("No instance qualified");
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
            taskPromise.fail(exception);
        }
        return taskPromise.future();
    }

    /**
     * Objects are matched to the qualified list by "object.name"; their "instance.tags" arrays are
     * then edited in place on each object.
     */
    private void setTags(final JsonArray tags, final JsonObject dynamicTags, final JsonArray qualifiedObjects, final JsonArray objects, final boolean assign) {

        try {
            Integer tag;
            final var qualifiedIdentities = new HashSet<String>();
            for (var index = 0; index < qualifiedObjects.size(); index++) {
                // Because matching is by name, every context object sharing a qualified object's
                // name gets the same tag change.
                qualifiedIdentities.add(qualifiedObjects.getJsonObject(index).getString("object.name"));
            }
            for (var index = 0; index < objects.size(); index++) {
                var object = objects.getJsonObject(index);
                if (object.getString("object.name") != null && qualifiedIdentities.contains(object.getString("object.name"))) {
                    for (var k = 0; k < tags.size(); k++) {
                        tag = tags.getInteger(k);
                        // computeIfAbsent on the backing map creates "instance.tags" on the object
                        // itself when it is missing, so added tags stay on the object.
                        var objectsTags = (JsonArray) object.getMap().computeIfAbsent("instance.tags", val -> new JsonArray());
                        if (!objectsTags.contains(tag) && assign) {
                            objectsTags.add(tag);
                        } else if (objectsTags.contains(tag) && !assign) {
                            objectsTags.remove(tag);
                        }
                    }

                    if (!dynamicTags.isEmpty()) {
                        if (assign) {
                            final var dynamicTagsArray = processDynamicTags(object, dynamicTags);
                            // When the object has no "instance.tags", the default array is not
                            // attached to the object, which is why the put below is needed.
                            final var existingTags = object.getJsonArray("instance.tags", new JsonArray());
                            for (var position = 0; position < dynamicTagsArray.size(); position++) {
                                if (!existingTags.contains(dynamicTagsArray.getInteger(position))) {
                                    existingTags.add(dynamicTagsArray.getInteger(position));
                                }
                            }
                            object.put("instance.tags", existingTags);
                        } else {
                            // In remove mode nothing is put back, because a missing tag array has
                            // nothing to remove.
                            final var dynamicTagsArray = processDynamicTags(object, dynamicTags);
                            final var existingTags = object.getJsonArray("instance.tags", new JsonArray());
                            for (var position = 0; position < dynamicTagsArray.size(); position++) {
                                existingTags.remove(dynamicTagsArray.getInteger(position));
                            }
                        }

                    }
                }
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }


    /**
     * Builds "key:value" tag names from an object's fields, registers them as OBJECT tags with
     * flag "1" and returns their ids. For example, {"env":"location"} on an object whose location
     * is "dc1" yields the name "env:dc1".
     */
    private JsonArray processDynamicTags(final JsonObject object, final JsonObject dynamicTags) {
        final var tagsArray = new JsonArray();
        var resultantTags = new JsonArray();
        String value;
        try {
            // each entry maps a tag key to the object field that supplies its value
            for (var key : dynamicTags.fieldNames()) {
                value = dynamicTags.getString(key);
                // Entries with a blank field name, or naming a field the object lacks, are
                // skipped. If all are skipped, an empty array is returned without touching the tag
                // store.
                if (value != null && !value.isEmpty() && object.containsKey(value)) {
                    tagsArray.add(key + ":" + object.getString(value));
                }
            }
            if (!tagsArray.isEmpty()) {
                resultantTags = TagConfigStore.getStore().addItems(tagsArray, Tag.TagType.OBJECT.getName(), "1");
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return resultantTags;
    }


    /**
     * Maps an instance type to its plugin names and collects the metric records of each plugin. An
     * unknown type gives an empty array.
     */
    private JsonArray getInstances(String instanceType) {
        final var instances = new JsonArray();
        try {
            final var pluginInstances = NMSConstants.PLUGIN_BY_INSTANCES.getOrDefault(instanceType, new JsonArray());
            if (!pluginInstances.isEmpty()) {
                for (var plugin : pluginInstances) {
                    instances.addAll(MetricConfigStore.getStore().getItemsByValue("metric.plugin", CommonUtil.getString(plugin)));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return instances;
    }

    /**
     * For a batch of new object ids, runs every object-type Assign rule that has conditions,
     * restricted to that batch. It accumulates each object's fixed and dynamic tags across rules,
     * then issues one updateTags call per object.
     */
    private void assign(final JsonArray objects) {
        try {
            HashMap<Long, JsonArray> tags = new HashMap<>();
            HashMap<Long, JsonObject> dynamicTags = new HashMap<>();

            if (!objects.isEmpty()) {
                final var items = TagRuleConfigStore.getStore().getItems();
                for (int i = 0; i < items.size(); i++) {
                    var item = items.getJsonObject(i);
                    if (item.containsKey("tag.rule.conditions") && APIConstants.Entity.OBJECT.getName().toLowerCase().equalsIgnoreCase(item.getString("tag.rule.type")) && "Assign".equalsIgnoreCase(item.getString("tag.rule.operation"))) {
                        final var qualifiedObjects = qualify(item.getJsonArray("tag.rule.conditions"), "yes".equalsIgnoreCase(item.getString("tag.rule.inclusive.condition")), objects);
                        for (var object : qualifiedObjects) {
                            tags.computeIfAbsent(CommonUtil.getLong(object), value -> new JsonArray()).addAll(item.getJsonArray("tag.rule.tags"));
                            // Dynamic tag maps from several rules are merged, and a later rule's
                            // key overrides an earlier rule's value for the same key.
                            dynamicTags.computeIfAbsent(CommonUtil.getLong(object), value -> new JsonObject()).mergeIn(item.getJsonObject("tag.rule.dynamic.tags"));
                        }
                    }

                }
                for (var i = 0; i < objects.size(); i++) {
                    // Objects no rule matched get empty tags and dynamic tags, for which
                    // updateTags issues no write.
                    updateTags(new JsonArray().add(objects.getLong(i)), tags.getOrDefault(objects.getLong(i), new JsonArray()), dynamicTags.getOrDefault(objects.getLong(i), new JsonObject()), true).onComplete(result -> {
                        if (result.succeeded()) {
                            LOGGER.info("Monitor Tags are assigned..");
                        }
                    });
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Appends to systemTags each custom id it does not already contain, keeping system ids first,
     * and returns the same array it was given.
     */
    private JsonArray enrich(final JsonArray systemTags, final JsonArray customTags) {
        try {
            for (var index = 0; index < customTags.size(); index++) {
                if (!systemTags.contains(customTags.getLong(index))) {
                    systemTags.add(customTags.getLong(index));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return systemTags;
    }
}
