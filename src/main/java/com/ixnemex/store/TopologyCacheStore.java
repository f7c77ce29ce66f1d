/*
 * Holds two kinds of topology state in memory. At start-up initStore reads the encrypted topology
 * config file, decrypts it and builds one context per vendor, inlining each entry's script file
 * text and filling gaps in vendor contexts with the "Generic" entries; getItems hands out copies
 * of these. At run time each topology id gets an event id and timestamp, a dependency-to-interface
 * map and a destination-to-ports map. startTopology creates all three and completeTopology drops
 * them together. Callers must call startTopology for an id before any other per-id method.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TopologyCacheStore extends AbstractCacheStore {
    private static final Logger LOGGER = new Logger(TopologyCacheStore.class, "store", "Topology Cache Store");

    private static final TopologyCacheStore STORE = new TopologyCacheStore();

    /**
     * Vendor name to context of topology plugin entries, built once in initStore.
     */
    private final Map<String, JsonObject> items = new ConcurrentHashMap<>();
    /**
     * The three per-id maps share their key set: startTopology adds an id to all three and
     * completeTopology removes it from all three.
     */
    private final Map<Long, JsonObject> runningTopologies = new ConcurrentHashMap<>();
    private final Map<Long, JsonObject> dependencies = new ConcurrentHashMap<>();
    private final Map<Long, JsonObject> connectedLinks = new ConcurrentHashMap<>();

    private TopologyCacheStore() {
    }

    public static TopologyCacheStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {
        final Promise<Void> promise = Promise.promise();
        // The store refuses to load on a collector boot and fails the returned future at once.
        if (GlobalConstants.BootstrapType.COLLECTOR == Bootstrap.bootstrapType()) {
            promise.fail("remote event processor can not init store... it must be master or default boot sequence...");
        } else {
            // File reads and decryption block, so they run on a worker thread via executeBlocking
            // and the outcome is relayed to the promise.
            Bootstrap.vertx().executeBlocking(future -> {
                        try {
                            final Buffer buffer = Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" +
                                    GlobalConstants.PATH_SEPARATOR + "topology-config.db");
                            // A missing, empty or decrypted-empty file fails the load instead of
                            // leaving an empty store.
                            if (buffer != null && buffer.length() > 0) {
                                // config db is stored encrypted
                                final JsonObject items = new JsonObject(new CipherUtil().decrypt(buffer.toString()));
                                if (!items.isEmpty()) {
                                    for (final Map.Entry<String, Object> item : items) {
                                        final JsonObject context = new JsonObject();
                                        JsonObject.mapFrom(item.getValue()).forEach(entry -> update(context, entry));
                                        // Generic entries fill only keys the vendor lacks, so a
                                        // vendor entry overrides the generic one of the same key,
                                        // and an entry that update dropped for a missing script
                                        // file is replaced by the Generic one. If the file has
                                        // vendors but no "Generic" key, this loop throws and fails
                                        // the whole load.
                                        if (!item.getKey().equalsIgnoreCase("Generic")) {
                                            // add generic to specific vendor context
                                            for (final Map.Entry<String, Object> entry : items.getJsonObject("Generic")) {
                                                if (!context.containsKey(entry.getKey())) {
                                                    update(context, entry);
                                                }
                                            }
                                        }
                                        this.items.put(item.getKey(), context);
                                    }
                                    future.complete();
                                    LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));
                                } else {
                                    future.fail("failed to load topology config db...");
                                }
                            } else {
                                future.fail("failed to load topology config db...");
                            }
                        } catch (Exception exception) {
                            future.fail(exception.getMessage());
                            LOGGER.error(exception);
                        }
                    }
                    , result -> {
                        if (result.succeeded()) {
                            promise.complete();
                        } else {
                            promise.fail(result.cause());
                        }
                    });
        }
        return promise.future();
    }

    /**
     * Copies one plugin entry into context, lifting its nested "topology.plugin.context" fields to
     * the top level and replacing the script name with the trimmed text of that file. CUSTOM
     * plugin types read the name from "script", others from "parsing.script". If the file does not
     * exist the entry is left out of context, and any exception is logged and the entry skipped.
     */
    private void update(final JsonObject context, final Map.Entry<String, Object> entry) {
        try {
            final JsonObject item = JsonObject.mapFrom(entry.getValue());
            if (item.containsKey("topology.plugin.context")) {
                item.mergeIn(item.getJsonObject("topology.plugin.context"));
                item.remove("topology.plugin.context");
            }
            final String key = item.getString("topology.plugin.type").equalsIgnoreCase(NMSConstants.TopologyPluginType.CUSTOM.getName()) ? "script" : "parsing.script";
            final String file = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "plugin-scripts" + GlobalConstants.PATH_SEPARATOR +
                    "topology" + GlobalConstants.PATH_SEPARATOR + item.getString(key);
            if (Bootstrap.vertx().fileSystem().existsBlocking(file)) {
                item.put(key, CommonUtil.getString(Bootstrap.vertx().fileSystem().readFileBlocking(file))
                        .trim());
                context.put(entry.getKey(), item);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    public JsonObject getItems(final String vendor) {
        // Unknown vendors fall back to the "Generic" context; both paths return a copy so callers
        // cannot change the cached context.
        return items.containsKey(vendor) ? items.get(vendor).copy() : items.get("Generic").copy();
    }

    public void startTopology(final long id) {
        // computeIfAbsent and putIfAbsent keep the first event id, timestamp and maps, so starting
        // a running topology again changes nothing.
        runningTopologies.computeIfAbsent(id, value -> new JsonObject().put("event.id", CommonUtil.newEventId()).put("event.timestamp", DateTimeUtil.currentSeconds()));
        dependencies.putIfAbsent(id, new JsonObject());
        connectedLinks.putIfAbsent(id, new JsonObject());
    }

    public boolean topologyRunning(final long id) {
        return runningTopologies.containsKey(id);
    }

    /**
     * This and the dependency and link methods below require startTopology for the id first;
     * otherwise the map lookup is null and the call throws NullPointerException.
     */
    public long getEventId(final long id) {
        return runningTopologies.get(id).getLong("event.id");
    }

    public long getTimeStamp(final long id) {
        return runningTopologies.get(id).getLong("event.timestamp");
    }

    public void completeTopology(final long id) {
        runningTopologies.remove(id);
        dependencies.remove(id);
        connectedLinks.remove(id);
    }

    public void updateDependency(final long id, final String dependency, final String interfaceName) {
        dependencies.get(id).put(dependency, interfaceName);
    }

    public String getInterfaceByDependency(final long id, final String dependency) {
        return dependencies.get(id).getString(dependency);
    }

    public boolean existDependency(final long id, final String dependency) {
        return dependencies.get(id).containsKey(dependency);
    }

    /**
     * Returns the live object, so changes made by the caller show in the store.
     */
    public JsonObject getDependencies(final long id) {
        return dependencies.get(id);
    }

    public void addConnectedLink(final long id, final String destination, final String port) {
        // The array for a destination is created on first use and each call appends, so adding
        // port "p1" for "d1" twice yields ["p1","p1"].
        connectedLinks.get(id).getMap().putIfAbsent(destination, new JsonArray());
        connectedLinks.get(id).getJsonArray(destination).add(port);
    }

    /**
     * Returns null for a destination with no links yet.
     */
    public JsonArray getConnectedLinks(final long id, final String destination) {
        return connectedLinks.get(id)
                .getJsonArray(destination);
    }
}
