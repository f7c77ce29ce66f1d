/*
 * Keeps an in-memory cache of "configuration" records in the inherited items map, keyed by record
 * id, plus three secondary indexes: object id to record id, management status to object ids, and
 * last discovery status to object ids. initStore rebuilds all four maps from the config database.
 * addItem, deleteItem, updateItem and updateItemStatus patch the indexes as records change. The
 * query methods use these indexes, together with ObjectConfigStore, to convert between record ids,
 * object ids and categories. The status indexes hold object ids rather than record ids, so
 * reaching a record usually goes through itemsByObjectId and then items.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(ConfigurationConfigStore.class, "store", "Configuration Config Store");

    private static final ConfigurationConfigStore STORE = new ConfigurationConfigStore();

    /**
     * Maps each config.object value to the id of its configuration record; if two records share an
     * object, the one put last wins.
     */
    private final Map<Integer, Long> itemsByObjectId = new ConcurrentHashMap<>();

    /**
     * Groups object ids by config.management.status; the status keys used elsewhere in this class
     * are "yes" and "no".
     */
    private final Map<String, JsonArray> itemsByStatus = new ConcurrentHashMap<>();

    /**
     * Groups object ids by config.last.discovery.status; "succeed" is the bucket read by
     * getItemsByDiscoveryStatus(Set).
     */
    private final Map<String, JsonArray> itemsByDiscoveryStatus = new ConcurrentHashMap<>();

    private ConfigurationConfigStore() {
        super("configuration", LOGGER, false);
    }

    public static ConfigurationConfigStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {
        final Promise<Void> promise = Promise.promise();
        try {
            Bootstrap.configDBService().getAll("configuration", result -> {
                if (result.succeeded()) {
                    // All four maps are cleared only once the database read has succeeded, so a
                    // failed reload leaves the previous cache and indexes in place.
                    items.clear();
                    itemsByObjectId.clear();
                    itemsByStatus.clear();
                    itemsByDiscoveryStatus.clear();

                    if (result.result() != null && !result.result().isEmpty()) {
                        for (int index = 0; index < result.result().size(); index++) {
                            final JsonObject item = result.result().getJsonObject(index);
                            items.put(item.getLong("id"), item);
                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug(String.format("item added %s into the store", CommonUtil.removeSensitiveFields(item, false).encodePrettily()));
                            }
                            // A record without config.object is indexed under a null key here,
                            // which ConcurrentHashMap rejects with a NullPointerException.
                            itemsByObjectId.put(item.getInteger("config.object"), item.getLong("id"));
                            if (item.containsKey("config.management.status")) {
                                itemsByStatus.computeIfAbsent(item.getString("config.management.status"), value -> new JsonArray()).add(item.getInteger("config.object"));
                            }

                            if (item.containsKey("config.last.discovery.status")) {
                                itemsByDiscoveryStatus.computeIfAbsent(item.getString("config.last.discovery.status"), value -> new JsonArray()).add(item.getInteger("config.object"));
                            }
                        }
                    }
                    promise.complete();
                    LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));
                } else {
                    LOGGER.fatal(String.format("failed to init store %s , reason : %s...", getClass().getSimpleName(), result.cause()));
                    promise.fail(result.cause());
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
            // Covers exceptions thrown while issuing the request; database failures arrive through
            // the callback instead.
            promise.fail(exception.getMessage());
        }
        return promise.future();
    }

    @Override
    public Future<Void> addItem(final long id) {
        // The indexes are updated only after super.addItem succeeds, by reading the entry that is
        // now in items for this id. The add is not checked for duplicates, so an object already
        // listed under a status can appear there twice.
        return super.addItem(id).onComplete(result -> {
            if (result.succeeded()) {
                itemsByObjectId.put(items.get(id).getInteger("config.object"), id);

                if (items.get(id).containsKey("config.management.status")) {
                    itemsByStatus.computeIfAbsent(items.get(id).getString("config.management.status"), value -> new JsonArray()).add(items.get(id).getInteger("config.object"));
                }
                if (items.get(id).containsKey("config.last.discovery.status")) {
                    itemsByDiscoveryStatus.computeIfAbsent(items.get(id).getString("config.last.discovery.status"), value -> new JsonArray()).add(items.get(id).getInteger("config.object"));
                }
            }
        });
    }

    @Override
    public void deleteItem(final long id) {
        // The id must already be in items, or these lookups throw NullPointerException. The index
        // cleanup reads the cached record, so it runs before super.deleteItem is called.
        itemsByObjectId.remove(items.get(id).getInteger("config.object"));
        if (items.get(id).containsKey("config.management.status") && itemsByStatus.containsKey(items.get(id).getString("config.management.status"))) {
            itemsByStatus.get(items.get(id).getString("config.management.status")).remove(items.get(id).getInteger("config.object"));
        }

        if (items.get(id).containsKey("config.last.discovery.status") && itemsByDiscoveryStatus.containsKey(items.get(id).getString("config.last.discovery.status"))) {
            itemsByDiscoveryStatus.get(items.get(id).getString("config.last.discovery.status")).remove(items.get(id).getInteger("config.object"));
        }
        super.deleteItem(id);
    }


    /**
     * Writes the changes to the database, matched on the "id" field, then refreshes the cache. A
     * null or empty object skips the database and completes with that same object.
     */
    public Future<JsonObject> updateItem(final long id, final JsonObject object, final String userName, final String remoteAddress) {
        final Promise<JsonObject> promise = Promise.promise();
        try {
            if (object != null && !object.isEmpty()) {
                Bootstrap.configDBService().update("configuration", new JsonObject().put("field", "id").put("value", id), object, userName, remoteAddress, future -> {
                    if (future.succeeded() && !future.result().isEmpty()) {
                        super.updateItem(id).onComplete(result -> {
                            // Removes the object from every discovery bucket before re-adding it,
                            // because the previous discovery status is not known here. The
                            // management-status index is left alone; updateItemStatus maintains
                            // it.
                            itemsByDiscoveryStatus.values().forEach(objects -> objects.remove(items.get(id).getInteger("config.object")));

                            if (items.get(id).containsKey("config.last.discovery.status")) {
                                itemsByDiscoveryStatus.computeIfAbsent(items.get(id).getString("config.last.discovery.status"), value -> new JsonArray());

                                if (!itemsByDiscoveryStatus.get(items.get(id).getString("config.last.discovery.status")).contains(items.get(id).getInteger("config.object"))) {
                                    itemsByDiscoveryStatus.get(items.get(id).getString("config.last.discovery.status")).add(items.get(id).getInteger("config.object"));
                                }
                            }
                        });
                        // The returned future completes as soon as the database update succeeds,
                        // without waiting for the cache refresh started above.
                        promise.complete(object);
                    } else {
                        // Also covers a successful call whose result is empty; in that case cause
                        // is null, so the generic message is used.
                        promise.fail(future.cause() != null ? future.cause().getMessage() : "failed to update item " + id);
                    }
                });
            } else {
                promise.complete(object);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception.getMessage());
        }
        return promise.future();
    }

    public int getObjectId(final long id) {
        // Returns -1 when the record id is not cached.
        return items.containsKey(id) ? CommonUtil.getInteger(items.get(id).getValue("config.object")) : -1;
    }

    public long getIdByObjectId(final int id) {
        // Returns -1 when no record points at this object id.
        return itemsByObjectId.containsKey(id) ? itemsByObjectId.get(id) : -1;
    }

    public JsonArray getItemsByObjectIds(final JsonArray objectIds) {
        // The output has the same order and length as the input; an object id with no record
        // produces a null entry at its position.
        return new JsonArray(objectIds.stream().map(CommonUtil::getInteger).map(itemsByObjectId::get).toList());
    }

    public void updateItemStatus(final long id, final String status) {
        // Treats status as one of two values: anything other than "yes" (ignoring case) is taken
        // to mean "no". For example, "no" clears the object from the "yes" bucket and adds it to
        // "no".
        final String key = status.equalsIgnoreCase("yes") ? "no" : "yes";

        if (itemsByStatus.containsKey(key)) {
            itemsByStatus.get(key).remove(items.get(id).getInteger("config.object"));
        }
        itemsByStatus.computeIfAbsent(status, value -> new JsonArray()).add(items.get(id).getInteger("config.object"));
    }

    private JsonArray getItemsByStatus(final String status, final boolean copy) {
        // With copy set, the caller gets a private copy of the bucket. Without it, the caller gets
        // the live array from the index. An unknown status yields a new empty array.
        return itemsByStatus.containsKey(status) ? copy ? itemsByStatus.get(status).copy() : itemsByStatus.get(status) : new JsonArray(new ArrayList<>(1));
    }

    private JsonArray getItemsByDiscoveryStatus(final String status, final boolean copy) {
        return itemsByDiscoveryStatus.containsKey(status) ? copy ? itemsByDiscoveryStatus.get(status).copy() : itemsByDiscoveryStatus.get(status) : new JsonArray(new ArrayList<>(1));
    }

    public JsonArray getItemsByStatus(final String status, final JsonArray objectIds) {
        // A status of "yes" or "no" is looked up in the management index; any other value, such as
        // "succeed", goes to the discovery index. The bucket is kept only where it intersects
        // objectIds, and duplicates are removed.
        if (status.equalsIgnoreCase("yes") || status.equalsIgnoreCase("no")) {
            return itemsByStatus.containsKey(status) && itemsByStatus.get(status) != null ? new JsonArray(getItemsByStatus(status, true).stream().filter(objectIds::contains).distinct().toList()) : new JsonArray(new ArrayList<>(1));
        }
        return itemsByDiscoveryStatus.containsKey(status) && itemsByDiscoveryStatus.get(status) != null ? new JsonArray(getItemsByDiscoveryStatus(status, true).stream().filter(objectIds::contains).distinct().toList()) : new JsonArray(new ArrayList<>(1));
    }

    public JsonArray getItemsByStatus(final JsonArray ids, final JsonArray categories, final String status) {
        // For "yes" and "no", ids are first converted with ObjectConfigStore.getObjectIdsByIds;
        // for discovery statuses they are passed through as they are. Either way, the result is
        // narrowed to the given categories.
        final JsonArray objectIds = ObjectConfigStore.getStore().getObjectIdsByCategories(categories, status.equalsIgnoreCase("yes") || status.equalsIgnoreCase("no") ? ObjectConfigStore.getStore().getObjectIdsByIds(ids) : ids);
        if (objectIds != null && !objectIds.isEmpty()) {

            final JsonArray statusObjectIds = getItemsByStatus(status, objectIds);

            if (statusObjectIds != null && !statusObjectIds.isEmpty()) {
                return getItems(getItemsByObjectIds(statusObjectIds));
            }
        }
        // Returns null, not an empty array, when no category or status match is found.
        return null;
    }

    public JsonArray getItemsByDiscoveryStatus(final Set<Integer> ids) {
        final JsonArray configurations = new JsonArray();
        // Only the "succeed" discovery bucket is scanned; each matching object's record is
        // returned as a copy.
        final JsonArray objectIds = itemsByDiscoveryStatus.get("succeed");
        if (objectIds != null && !objectIds.isEmpty()) {

            for (int i = 0; i < objectIds.size(); i++) {
                final Integer objectId = objectIds.getInteger(i);
                if (ids.contains(objectId)) {
                    configurations.add(this.items.get(itemsByObjectId.get(objectId)).copy());
                }
            }
        }
        return configurations;
    }

    @Override
    public JsonArray flatItemsByMultipleValue(final String field, final JsonArray values, final String flatField, final String flatValue) {
        // Keeps records whose field value is one of values and whose flatField equals flatValue.
        // The matches are copied, and distinct drops records with equal content.
        return new JsonArray(items.values().stream().filter(item -> values.contains(item.getValue(field)) && item.getValue(flatField) != null && item.getValue(flatField).equals(flatValue)).map(JsonObject::copy).distinct().toList());
    }

    public int getProvisionedItems() {
        // Counts cached records whose last discovery status is exactly "succeed"; records without
        // that key are not counted.
        return items.values().parallelStream().filter(item -> item.containsKey("config.last.discovery.status") && item.getString("config.last.discovery.status").equals("succeed")).toList().size();
    }

    public JsonArray getObjectIdsByIds(final JsonArray ids) {
        final JsonArray objectIds = new JsonArray();
        for (int i = 0; i < ids.size(); i++) {
            if (items.containsKey(ids.getLong(i))) {
                // Maps a configuration record id to the id of its object's ObjectConfigStore
                // record. Ids that are not cached are skipped, so the output can be shorter than
                // ids.
                objectIds.add(ObjectConfigStore.getStore().getItemByObjectId(items.get(ids.getLong(i)).getInteger("config.object")).getLong("id"));
            }
        }
        return objectIds;
    }
}
