/*
 * Keeps the latest status of each monitored object, keyed by numeric id, and of its instances,
 * keyed by a "~"-separated instance name, and turns status changes into event bus messages.
 * updateItem is the only write path: it compares the incoming status with the cached one, sends
 * flap, status-change and widget-refresh messages, then records the status as the flap reason and
 * updates the poll time. The updated flag links those writes to dump, which encodes all four maps
 * as JSON and passes the bytes through CodecUtil.compress. loadItems, called from initStore, reads
 * the same four sections back after CodecUtil.toBytes.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ObjectStatusCacheStore extends AbstractCacheStore {

    private final static Logger LOGGER = new Logger(ObjectStatusCacheStore.class, "store", "Object Status Cache Store");

    private final static ObjectStatusCacheStore STORE = new ObjectStatusCacheStore();

    /**
     * Object-level status per id, written only by updateItem calls that pass an empty instance
     * name.
     */
    private final Map<Long, String> items = new ConcurrentHashMap<>();

    /**
     * Per-id map from instance name to status; only names containing "~" are ever stored here.
     */
    private final Map<Long, ConcurrentMap<String, String>> itemsByInstances = new ConcurrentHashMap<>();

    /**
     * Per-id map from name to the time of first sighting or of the last status change; the
     * object-level entry uses the key "".
     */
    private final Map<Long, ConcurrentMap<String, Long>> timestamps = new ConcurrentHashMap<>();

    /**
     * Per-id map from name to the last status passed to updateItem, for the object ("") and for
     * its instances alike.
     */
    private final Map<Long, ConcurrentMap<String, String>> flapReasons = new ConcurrentHashMap<>();

    private final Set<Long> objects = new HashSet<>();

    /**
     * Set whenever a flap happens or a first timestamp is recorded; dump writes only while it is
     * true and clears it after a successful write.
     */
    private final AtomicBoolean updated = new AtomicBoolean();

    /**
     * Raised after each successful dump; only callers clear it, through setDirty.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();


    private ObjectStatusCacheStore() {

    }

    public static ObjectStatusCacheStore getStore() {
        return STORE;
    }

    /**
     * Loading is synchronous and loadItems logs its own failures, so the returned future has
     * always already succeeded.
     */
    @Override
    public Future<Void> initStore() {

        final Promise<Void> promise = Promise.promise();

        loadItems();

        promise.complete();
        LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));
        return promise.future();
    }


    public Map<Long, String> getItems() {

        return new HashMap<>(items);
    }

    /**
     * Matches case-insensitively but puts the argument back as given in "status"; ids missing from
     * ObjectConfigStore are skipped, and "object.ip" falls back to "object.target".
     */
    public JsonArray getItemsByStatus(final String status) {

        final JsonArray items = new JsonArray();

        for (final Map.Entry<Long, String> entry : this.items.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(status)) {
                final JsonObject object = ObjectConfigStore.getStore().getItem(entry.getKey());
                if(object != null) {
                    items.add(new JsonObject().put("id", entry.getKey()).put("object.name", object.getString("object.name"))
                            .put("object.ip", object.getString("object.ip", object.getString("object.target")))
                            .put("status", status).put("object.id", object.getInteger("object.id")));
                }
            }
        }
        return items;
    }

    /**
     * Shallow copy: the outer map is new, but each inner map is the live one that updateItem keeps
     * writing to.
     */
    public Map<Long, Map<String, String>> getInstanceItems() {
        return new HashMap<>(itemsByInstances);
    }
    /**
     * Unknown ids are skipped, so the result can be shorter than the input and need not line up
     * with it by index.
     */
    public JsonArray getInstanceItems(final JsonArray IDs) {
        final JsonArray result = new JsonArray();
        for (int i = 0; i < IDs.size(); i++) {
            final Long id = IDs.getLong(i);
            if(itemsByInstances.containsKey(id)){
                result.add(itemsByInstances.get(id));
            }
        }
        return result;
    }

    /**
     * With copy true, an unknown id yields an empty map; with copy false, it yields null, and a
     * known id yields the live map.
     */
    public Map<String, String> getInstanceItems(final long id, final boolean copy) {
        return copy ? new HashMap<>(itemsByInstances.getOrDefault(id, new ConcurrentHashMap<>())) : itemsByInstances.getOrDefault(id, null);
    }

    public boolean existItem(final long id) {
        return items.containsKey(id);
    }

    /**
     * The empty name selects the object-level branch, which writes items rather than
     * itemsByInstances.
     */
    public void updateItem(final long id, final String status, final long timestamp) {

        updateItem(id, "", status, timestamp);
    }

    /**
     * Example: a first poll at 1000 stores 1000, and later polls with the same status leave it
     * alone, so the value marks when the current status began; a flap at 5000 replaces it with
     * 5000.
     */
    private void updatePollTime(final long id, final String object, final long timestamp, final boolean flap) {

        if (flap || (!this.timestamps.containsKey(id) || !this.timestamps.get(id).containsKey(object))) {

            updated.set(true);

            this.timestamps.computeIfAbsent(id, value -> new ConcurrentHashMap<>()).put(object, timestamp);
        }
    }

    public String getItem(final long id, final String object) {
        return this.itemsByInstances.containsKey(id) ? itemsByInstances.get(id).get(object) : null;
    }

    /**
     * Returns "" rather than null when nothing is recorded.
     */
    public String getItemByReason(final long id, final String object) {

        return this.flapReasons.containsKey(id) && this.flapReasons.get(id).containsKey(object) ? this.flapReasons.get(id).get(object) : "";
    }

    public String getItem(final long id) {
        return items.getOrDefault(id, null);
    }

    public void deleteItem(final long id) {
        items.remove(id);
        itemsByInstances.remove(id);
        flapReasons.remove(id);
    }

    /**
     * Only the listed instance names are removed; the JSON entries are passed to remove as they
     * are, so they must be the exact name strings.
     */
    public void deleteItem(final long id, final JsonArray objects) {

        ConcurrentMap<String, String> item = itemsByInstances.get(id);

        if (item != null) {
            objects.forEach(item::remove);
        }

        item = flapReasons.get(id);

        if (item != null) {
            objects.forEach(item::remove);
        }
    }

    // if instance name is empty then object otherwise it is instance
    public void updateItem(final long id, final String object, final String status, final long timestamp) {

        // True only when a cached status exists and differs ignoring case; it makes updatePollTime
        // overwrite the stored timestamp.
        boolean flap = false;

        // Stays false for a non-empty name without "~", and such a call changes nothing.
        boolean valid = false;

        if (object.equalsIgnoreCase("")) {

            valid = true;

            // Looked up first because the "plugin" field of the refresh messages is built from the
            // availability plugin's metric name.
            final int pluginId = ObjectManagerCacheStore.getStore().getPluginIdByMetricPlugin(NMSConstants.MetricPlugin.AVAILABILITY.getName());

            if (items.containsKey(id) && !items.get(id).equalsIgnoreCase(status)) {

                flap = true;

                updated.set(true);

                // Sent before items.put, so "previous.flap.status" and "previous.flap.timestamp"
                // still hold the old status and the time it began.
                Bootstrap.vertx().eventBus().send("object.status.update", new JsonObject()
                        .put("previous.flap.timestamp", timestamps.get(id).get(object))
                        .put("event.timestamp", timestamp).put("id", id).put("instance.name", object)
                        .put(VisualizationConstants.VisualizationDataSource.STATUS_FLAP.getName(), "yes")
                        .put("previous.flap.status", items.get(id)).put("status", status));

                Bootstrap.vertx().eventBus().send("object.status.change",
                        new JsonObject().put("id", id).put("status.key", id).put("status", status).put("status.type",
                                "object.status"));

                Bootstrap.vertx().eventBus().send("visualization.realtime.widget.refresh",
                        new JsonObject().put("event.context", new JsonObject().put("plugin","0" + "-" + ObjectManagerCacheStore.getStore().getMetricName(pluginId))
                                .put("object", new JsonArray().add(CommonUtil.getString(ObjectConfigStore.getStore().getObjectId(id))))
                        ));

            }

            // put returns null only when the id is first seen; on a flap it returns the old value,
            // so change and refresh messages come from one branch or the other, and an unchanged
            // status sends none.
            if (items.put(id, status) == null) {

                Bootstrap.vertx().eventBus().send("object.status.change",
                        new JsonObject().put("id", id).put("status.key", id).put("status", status).put("status.type",
                                "object.status"));

                Bootstrap.vertx().eventBus().send("visualization.realtime.widget.refresh",
                        new JsonObject().put("event.context", new JsonObject().put("plugin", pluginId + "-" + ObjectManagerCacheStore.getStore().getMetricName(pluginId))
                                .put("object", new JsonArray().add(CommonUtil.getString(ObjectConfigStore.getStore().getObjectId(id))))
                        ));

            }
        } else if (object.contains("~")) {

            valid = true;

            // As used below, tokens[0] is the instance type, tokens[1] goes into the status key
            // and tokens[2] is a plugin id; "esxi.vm~vm01~123" gives the key "<id>``||``vm01" and
            // the plugin "123-<metric name>".
            final String[] tokens = object.split("~");

            // Unlike the object branch, a flap here needs an existing entry for this exact
            // instance name.
            if (itemsByInstances.containsKey(id) && itemsByInstances.get(id).containsKey(object) && !itemsByInstances.get(id).get(object).equalsIgnoreCase(status)) {

                flap = true;

                updated.set(true);

                Bootstrap.vertx().eventBus().send("object.status.update", new JsonObject()
                        .put("previous.flap.timestamp", timestamps.get(id).get(object))
                        .put("event.timestamp", timestamp).put("id", id).put("instance.name", object)
                        .put(VisualizationConstants.VisualizationDataSource.STATUS_FLAP.getName(), "yes")
                        .put("previous.flap.status", itemsByInstances.get(id).get(object)).put("status", status));

                // Only these instance types produce an "instance.status" change; other types still
                // get the flap event and the widget refresh.
                if (tokens[0].equalsIgnoreCase("hyperv.vm") || tokens[0].equalsIgnoreCase("citrix.xen.vm")  || tokens[0].equalsIgnoreCase("esxi.vm") || tokens[0].equalsIgnoreCase("nutanix.vm") ||
                        tokens[0].equalsIgnoreCase("system.service") || tokens[0].equalsIgnoreCase("system.process") ||
                        tokens[0].equalsIgnoreCase("aruba.wireless.access.point") || tokens[0].equalsIgnoreCase("cisco.wireless.access.point") ||
                        tokens[0].equalsIgnoreCase("ruckus.wireless.access.point")) {

                    Bootstrap.vertx().eventBus().send("object.status.change",
                        new JsonObject().put("id", id).put("status.key", id + "``||``" + object.split("~")[1]  ).put("status", status).put("status.type",
                        "instance.status"));
                }

                Bootstrap.vertx().eventBus().send("visualization.realtime.widget.refresh",
                        new JsonObject().put("event.context", new JsonObject().put("plugin", tokens[2] + "-" + ObjectManagerCacheStore.getStore().getMetricName(CommonUtil.getInteger(tokens[2]))).put("object", new JsonArray().add(CommonUtil.getString(ObjectConfigStore.getStore().getObjectId(id))))
                        ));

            }

            // computeIfAbsent creates the per-id map on first use, and a null from put again marks
            // the first sighting of this name.
            if (itemsByInstances.computeIfAbsent(id, value -> new ConcurrentHashMap<>()).put(object, status) == null) {

                if (tokens[0].equalsIgnoreCase("hyperv.vm") || tokens[0].equalsIgnoreCase("citrix.xen.vm")  || tokens[0].equalsIgnoreCase("esxi.vm") || tokens[0].equalsIgnoreCase("nutanix.vm") ||
                        tokens[0].equalsIgnoreCase("system.service") || tokens[0].equalsIgnoreCase("system.process") ||
                        tokens[0].equalsIgnoreCase("aruba.wireless.access.point") || tokens[0].equalsIgnoreCase("cisco.wireless.access.point") ||
                        tokens[0].equalsIgnoreCase("ruckus.wireless.access.point") ) {

                    Bootstrap.vertx().eventBus().send("object.status.change",
                            new JsonObject().put("id", id).put("status.key", id + "``||``" + object.split("~")[1]  ).put("status", status).put("status.type",
                        "instance.status"));
                }

                Bootstrap.vertx().eventBus().send("visualization.realtime.widget.refresh",
                        new JsonObject().put("event.context", new JsonObject().put("plugin", tokens[2] + "-" + ObjectManagerCacheStore.getStore().getMetricName(CommonUtil.getInteger(tokens[2]))).put("object", new JsonArray().add(CommonUtil.getString(ObjectConfigStore.getStore().getObjectId(id))))
                        ));

            }

        }

        // Runs for every accepted name, so flapReasons always holds the latest status, while the
        // timestamp moves only on a first sighting or a flap.
        if (valid) {

            updateFlapReason(id, object, status);

            updatePollTime(id, object, timestamp, flap);
        }

    }

    /**
     * The status itself is stored as the reason.
     */
    private void updateFlapReason(final long id, final String object, final String reason) {

        this.flapReasons.computeIfAbsent(id, value -> new ConcurrentHashMap<>()).put(object, reason);
    }

    public JsonArray getObjects() {
        return new JsonArray(objects.stream().toList());
    }

    public void addObject(final long id) {

        objects.add(id);
    }

    public boolean exist(final long id) {
        return !objects.contains(id);
    }

    public void deleteObject(final long id) {

        objects.remove(id);
    }

    /**
     * Object-level timestamp, stored under the empty name; 0 when none is known.
     */
    public long getTimestamp(final long id) {
        return this.timestamps.containsKey(id) ? this.timestamps.get(id).getOrDefault("", 0L) : 0L;
    }

    public long getTimestamp(final long id, final String object) {
        return this.timestamps.containsKey(id) && this.timestamps.get(id).containsKey(object) ? this.timestamps.get(id).get(object) : 0L;
    }

    /**
     * Restores the four maps from config/status-flaps under the current directory; a missing file
     * is created empty and an empty file loads nothing. A missing section or unreadable content
     * throws, and the exception is caught and logged, which keeps the sections already loaded.
     */
    public void loadItems() {

        try {

            final File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "status-flaps");

            if (file.exists()) {
                final Buffer buffer = Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath());
                if (buffer != null && buffer.getBytes().length > 0) {
                    // JSON object keys are strings, so ids are turned back into longs with
                    // CommonUtil.getLong.
                    final Map<String, Object> context = new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))).getMap();
                    ((Map<String, Object>) context.get("items")).forEach((key, value) -> this.items.put(CommonUtil.getLong(key), CommonUtil.getString(value)));
                    ((Map<String, Object>) context.get("timestamps")).forEach((key, value) -> {
                        final ConcurrentHashMap<String,Long> time = new ConcurrentHashMap<>();
                        // If the id already has a map, computeIfAbsent keeps it and the map filled
                        // below is dropped; the two sections after this one do the same.
                        this.timestamps.computeIfAbsent(CommonUtil.getLong(key), val -> time);
                        ((Map<String, Object>) value).forEach((object, timestamp) -> time.put(object, CommonUtil.getLong(timestamp)));
                    });

                    ((Map<String, Object>) context.get("item.instances")).forEach((key, value) -> {
                        final ConcurrentHashMap<String,String> instance = new ConcurrentHashMap<>();
                        this.itemsByInstances.computeIfAbsent(CommonUtil.getLong(key), val -> instance);
                        ((Map<String, Object>) value).forEach((instanceName, status) -> instance.put(instanceName, CommonUtil.getString(status)));
                    });

                    ((Map<String, Object>) context.get("flap.reasons")).forEach((key, value) -> {
                        final ConcurrentHashMap<String,String> flapReason = new ConcurrentHashMap<>();
                        this.flapReasons.computeIfAbsent(CommonUtil.getLong(key), val -> flapReason);
                        ((Map<String, Object>) value).forEach((instanceName, reason) -> flapReason.put(instanceName, CommonUtil.getString(reason)));
                    });

                    LOGGER.info("loaded object cache items");
                }
            } else {
                Bootstrap.vertx().fileSystem().createFileBlocking(file.getPath());
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

    }

    public boolean dirty() {
        return dirty.get();
    }


    public void setDirty(final boolean value) {
        dirty.set(value);
    }

    public void dump(final String path) {

        // Nothing is written while no object status exists or when nothing has changed since the
        // last successful write.
        if (!items.isEmpty() && this.updated.get()) {

            // The write runs off the event loop; the HashMap copies are shallow, so the inner maps
            // are encoded as they stand when encode runs.
            Bootstrap.vertx().executeBlocking(result -> {
                try {
                    Bootstrap.vertx().fileSystem().writeFileBlocking(path, Buffer.buffer(CodecUtil.compress(new JsonObject().put("items", new HashMap<>(items)).put("item.instances", new  HashMap<>(itemsByInstances))
                            .put("timestamps", new HashMap<>(timestamps)).put("flap.reasons", new HashMap<>(this.flapReasons)).encode().getBytes())));
                    // Both flags change only after the write succeeds, so after a failure updated
                    // stays true and the next dump tries again.
                    this.updated.set(false);
                    dirty.set(true);
                } catch (final Exception exception) {
                    LOGGER.error(exception);
                }
                // Completes even when the write failed, since that failure is only logged.
                result.complete();
            });
        }
    }

}
