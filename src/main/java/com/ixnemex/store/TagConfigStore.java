/*
 * Keeps a singleton cache of tag records, each holding a tag name, a "_type", a list of tag types
 * under "tag.type" and an id, plus two indexes that map names to ids and ids back to names. After
 * the inherited load, initStore feeds the loaded records into updateItems to build the indexes.
 * addItems(tags, tagType, type) registers names by creating records keyed by the name's String
 * hash or widening an existing record's tag types and type. It then persists those changes through
 * the config DB service without waiting. The lookup methods read from the records or the indexes
 * and log any failure rather than throw it.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.Tag;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class TagConfigStore extends AbstractConfigStore {
    private static final Logger LOGGER = new Logger(TagConfigStore.class, "store", "Tag Config Store");

    private static final TagConfigStore STORE = new TagConfigStore();

    /**
     * Name-to-id and id-to-name indexes kept alongside the inherited records; the code shown only
     * adds to them.
     */
    private final Map<String, Long> itemsByName = new ConcurrentHashMap<>();
    private final Map<Long, String> itemsById = new ConcurrentHashMap<>();

    private TagConfigStore() {
        super("tag", LOGGER, true);
    }

    public static TagConfigStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {
        final Promise<Void> promise = Promise.promise();
        // The indexes can only be built after the parent has loaded the records into items, so
        // updateItems runs inside the completion handler; an exception there fails the returned
        // future.
        super.initStore().onComplete(result -> {
            if (result.succeeded()) {
                try {
                    getStore().updateItems(items);
                    promise.complete();
                } catch (Exception exception) {
                    promise.fail(exception);
                    LOGGER.warn("failed to init tag config store...");
                    LOGGER.error(exception);
                }
            } else {
                promise.fail(result.cause());
            }
        });
        return promise.future();
    }

    /**
     * Returns the names of the records with the given ids that list tagType's name in "tag.type"
     * and whose "_type" matches type ignoring case, with an empty type accepting any "_type". An
     * id with no record throws inside the loop; the exception is logged and the names collected up
     * to that point are returned.
     */
    public JsonArray getItems(final JsonArray ids, final Tag.TagType tagType, final String type) {
        final JsonArray items = new JsonArray();
        try {
            for (int index = 0; index < ids.size(); index++) {
                final JsonObject item = this.items.get(ids.getLong(index));
                if (item.getJsonArray("tag.type").contains(tagType.getName())) {
                    // check type based 0/1
                    if (item.getString("_type").equalsIgnoreCase(type) || "".equalsIgnoreCase(type)) {
                        items.add(item.getString("tag"));
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return items;
    }

    /**
     * Streams all records, keeps those whose "tag.type" contains the type's name and returns their
     * names; on an exception it logs and returns null instead of an array.
     */
    public JsonArray getItemsByTagType(final Tag.TagType type) {
        JsonArray items = null;
        try {
            items =
                    new JsonArray(this.items.values().stream().filter(item -> item.getJsonArray("tag.type").contains(type.getName())).map(item -> item.getString("tag")).collect(Collectors.toList()));
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return items;
    }

    /**
     * Persists changes without waiting: a non-empty items array is saved as new "tag" records, and
     * a non-empty ids array has document applied to every record whose "id" is in it. Results
     * arrive later in the callbacks, where failures are only logged, so the cache may already hold
     * changes the database did not take.
     */
    private void addItems(final JsonArray items, final JsonArray ids, final JsonObject document) {
        try {
            // add data into db store
            if (!(items == null || items.isEmpty())) {
                Bootstrap.configDBService().saveAll("tag", items, "admin", "127.0.0.1", result -> {
                    if (result.failed()) {
                        LOGGER.warn(String.format("failed to add tags, reason: %s", result.cause().getMessage()));
                    }
                });
            }
            // on update
            if (!ids.isEmpty()) {
                // update data into db store
                Bootstrap.configDBService().updateAll("tag", new JsonObject().put("field", "id").put("value", ids), document, "admin",
                        "127.0.0.1", result -> {
                            if (result.failed()) {
                                LOGGER.warn(String.format("failed to update tags, reason: %s", result.cause().getMessage()));
                            }
                        });

            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

    }

    /**
     * Adds each record's "tag" name and id to both indexes; an empty map leaves them untouched,
     * and a name already present is pointed at the newer id.
     */
    public void updateItems(final Map<Long, JsonObject> items) {
        if (!items.isEmpty()) {
            // on init
            for (final Map.Entry<Long, JsonObject> entry : items.entrySet()) {
                itemsByName.put(entry.getValue().getString("tag"), entry.getKey());
                itemsById.put(entry.getKey(), entry.getValue().getString("tag"));
            }
        }
    }


    /**
     * Maps names to ids in order; an unknown name adds a null, so the output keeps the size and
     * positions of the input.
     */
    public JsonArray getIdsByItems(final JsonArray items) {
        final JsonArray ids = new JsonArray();
        try {
            for (int index = 0; index < items.size(); index++) {
                ids.add(itemsByName.get(items.getString(index)));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return ids;
    }

    /**
     * Returns one id per input name, in input order, whether the tag was new or already known.
     */
    public JsonArray addItems(final JsonArray tags, final String tagType, final String type) {
        final JsonArray hashCodes = new JsonArray();
        try {
            final JsonArray items = new JsonArray();
            boolean update;
            for (int index = 0; index < tags.size(); index++) {
                update = false;
                final String tag = tags.getString(index);
                // A new tag's id is its String hash widened to long, for example "abc" gives
                // 96354; -1 marks an unknown name in the lookup below.
                final long hashCode = tag.hashCode();
                final Long id = itemsByName.getOrDefault(tag, -1L);
                if (id == -1L) {
                    // new tag
                    itemsByName.put(tag, hashCode);
                    itemsById.put(hashCode, tag);
                    hashCodes.add(hashCode);
                    final JsonObject item = new JsonObject().put("_type", type).put("tag", tag).put("tag.type", new JsonArray().add(tagType)).put("id", hashCode);
                    this.items.put(hashCode, item);
                    items.add(item);
                } else {
                    // tag exist
                    final JsonObject item = this.items.get(id);
                    final JsonArray tagTypes = item.getJsonArray("tag.type");
                    final String itemType = item.getString("_type");
                    final JsonObject params = new JsonObject();
                    // tagTypes is the record's own array, so adding to it changes the cached
                    // record as well as params.
                    if (!tagTypes.contains(tagType)) {
                        // put new tag type
                        update = true;
                        params.put("tag.type", tagTypes.add(tagType));
                    }
                    // Type only moves from "1" to "0": a record stored as "1" becomes "0" when
                    // added with type "0", never the other way.
                    if ("1".equalsIgnoreCase(itemType) && "0".equalsIgnoreCase(type)) {
                        update = true;
                        params.put("_type", type);
                    }
                    // Only the changed fields in params are merged into the cache and sent as an
                    // update for this one id.
                    if (update) {
                        this.items.put(hashCode, item.mergeIn(params));
                        addItems(new JsonArray(), new JsonArray().add(id), params);
                    }
                    hashCodes.add(id);
                }
            }
            // New records are saved in one batch after the loop rather than with one call per tag.
            if (!items.isEmpty()) {
                addItems(items, new JsonArray(), new JsonObject());
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return hashCodes;
    }

    public String getTag(final long id) {
        // An unknown id yields an empty string.
        return itemsById.getOrDefault(id, "");
    }

    public long getTag(final String name) {
        // An unknown name yields GlobalConstants.DUMMY_ID rather than null.
        return itemsByName.getOrDefault(name, GlobalConstants.DUMMY_ID);
    }

    /**
     * Returns tag names, not records; an unknown id adds a null, and a null ids array gives an
     * empty result.
     */
    @Override
    public JsonArray getItems(final JsonArray ids) {
        final JsonArray items = new JsonArray();
        try {
            if (ids != null) {
                for (int i = 0; i < ids.size(); i++) {
                    items.add(itemsById.get(ids.getLong(i)));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return items;
    }

}
