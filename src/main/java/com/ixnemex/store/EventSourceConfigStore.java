/*
 * Caches event source configuration items, loaded from the config database under the
 * "event.source" table, and keeps a second index from each item's "event.source" string to its
 * item. One shared instance is reached through getStore. initStore fills both the inherited items
 * map and the index. The add, update and delete overrides let the base store change items and then
 * bring the index in line. The query methods scan items and return one field from each match.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class EventSourceConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(EventSourceConfigStore.class, "store", "Event Source Config Store");

    private static final EventSourceConfigStore STORE = new EventSourceConfigStore();

    /**
     * Keyed by the item's "event.source" value; if two items share a value, the one indexed last
     * replaces the other.
     */
    private final Map<String, JsonObject> itemsBySource = new ConcurrentHashMap<>();

    protected EventSourceConfigStore() {
        super("event.source", LOGGER, true);
    }

    public static EventSourceConfigStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        final Promise<Void> promise = Promise.promise();

        try {

            // Both maps are cleared only once the load succeeds, so a failed reload leaves the
            // previous cache in place.
            Bootstrap.configDBService().getAll("event.source", result -> {

                if (result.succeeded()) {

                    items.clear();

                    itemsBySource.clear();

                    if (result.result() != null && !result.result().isEmpty()) {

                        for (int index = 0; index < result.result().size(); index++) {

                            final JsonObject item = result.result().getJsonObject(index);

                            items.put(item.getLong("id"), item);

                            // Items without an "event.source" value are cached by id but cannot be
                            // found through getItemByHost.
                            if (item.getString("event.source") != null) {

                                LOGGER.info("adding items::" + item);

                                itemsBySource.put(item.getString("event.source"), item);
                            }

                        }
                    }

                    promise.complete();

                    LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));

                } else {

                    LOGGER.fatal(String.format("failed to init store %s , reason : %s...", this.getClass().getSimpleName(), result.cause()));

                    promise.fail(result.cause());
                }
            });

        } catch (Exception exception) {

            LOGGER.error(exception);

            // Covers exceptions thrown while starting the call, before any callback runs.
            promise.fail(exception.getMessage());
        }

        return promise.future();
    }

    @Override
    public Future<Void> addItem(long id) {

        return super.addItem(id).onComplete(event -> {

            if (event.succeeded()) {

                try {

                    // The index gets a copy, so it holds a different object from the items map,
                    // unlike the entries added in initStore.
                    final JsonObject item = items.get(id).copy();

                    if (item.getString("event.source") != null) {
                        itemsBySource.put(item.getString("event.source"), item);
                    }

                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            }
        });
    }

    @Override
    public Future<Void> updateItem(long id) {

        return super.updateItem(id).onComplete(event -> {

            final JsonObject item = items.get(id).copy();

            // Removing by id rather than by key also drops the old entry when the item's
            // "event.source" value has changed.
            itemsBySource.values().removeIf(value -> value.getLong("id") == id);

            if (item.getString("event.source") != null) {
                itemsBySource.put(item.getString("event.source"), item);
            }

        });
    }

    @Override
    public void deleteItem(final long id) {

        // The index is cleared before the base delete, while the id is still known to both maps.
        itemsBySource.values().removeIf(value -> value.getLong("id") == id);

        super.deleteItem(id);
    }

    /**
     * Returns null for an unknown source; with copy set, callers can change the result without
     * touching the cache.
     */
    public JsonObject getItemByHost(String eventSource, boolean copy) {
        return itemsBySource.containsKey(eventSource) ? copy ? itemsBySource.get(eventSource).copy() : itemsBySource.get(eventSource) : null;
    }

    /**
     * Keeps items whose field1 array contains value, whose field2 array is non-empty and whose
     * "plugin.id" array contains pluginId. For example, field1 ["a","b"] with value "a" and
     * plugin.id [5] with pluginId 5 matches.
     */
    public JsonArray getItemsByMultiValueFields(String field1, Object value, String flatField, String field2, int pluginId) {
        return new JsonArray(items.values().parallelStream()
                .filter(item -> item.getJsonArray(field1) != null && item.getJsonArray(field2) != null && !item.getJsonArray(field2).isEmpty() && item.getJsonArray(field1).contains(value) && item.getJsonArray("plugin.id").contains(pluginId))
                .map(item -> item.getValue(flatField))
                .collect(Collectors.toList()));
    }

    /**
     * Keeps items where any element of field shares a value with values and whose "event.category"
     * array is non-empty.
     */
    public JsonArray getItemsByMultiValueFieldAny(String field, JsonArray values, String flatField) {
        return new JsonArray(items.values().stream()
                .filter(item -> item.getJsonArray(field) != null && !item.getJsonArray(field).isEmpty() && item.getJsonArray(field).stream().anyMatch(values::contains) && item.getJsonArray("event.category") != null && !item.getJsonArray("event.category").isEmpty())
                .map(item -> item.getValue(flatField))
                .collect(Collectors.toList()));
    }

    /**
     * Like getItemsByMultiValueFields without the plugin check, but field2 must also share at
     * least one element with values.
     */
    public JsonArray flatItemsByMultiValueFields(String field1, Object value, String flatField, String field2, JsonArray values) {
        return new JsonArray(items.values().parallelStream()
                .filter(item -> item.getJsonArray(field1) != null && item.getJsonArray(field2) != null && !item.getJsonArray(field2).isEmpty() && item.getJsonArray(field1).contains(value) && item.getJsonArray(field2).stream().anyMatch(values::contains))
                .map(item -> item.getValue(flatField))
                .collect(Collectors.toList()));
    }

}
