/*
 * Maps string keys to integer plugin ids, loaded from the "plugin.id" records of the config
 * database, and registers each id's metric name with ObjectManagerCacheStore. New ids come from
 * generateNextPluginId, and addItem both caches and saves them.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class PluginIdCacheStore extends AbstractCacheStore {

    private final static Logger LOGGER = new Logger(PluginIdCacheStore.class, "store", "Plugin Id Cache Store");

    private final static PluginIdCacheStore STORE = new PluginIdCacheStore();

    private final Map<String, Integer> items = new ConcurrentHashMap<>();

    private PluginIdCacheStore() {
        // to avoid instantiation.
    }

    public static PluginIdCacheStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        final Promise<Void> promise = Promise.promise();

        // The future completes only after every record is cached; a failed query fails
        // initialization with the same cause.
        Bootstrap.configDBService().getAll("plugin.id", future -> {
            if (future.succeeded()) {
                for (int index = 0; index < future.result().size(); index++) {
                    final JsonObject item = future.result().getJsonObject(index);
                    this.items.put(item.getString("object"), item.getInteger("plugin.id"));
                    // Without "metric.name", the key's text before "``||``" is used, trimmed; for
                    // example "cpu ``||``x" gives "cpu".
                    ObjectManagerCacheStore.getStore().addMetricName(item.getInteger("plugin.id"), item.containsKey("metric.name") ? item.getString("metric.name") : item.getString("object").split(Pattern.quote("``||``"))[0].trim());
                }
                promise.complete();
                LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));
            } else {
                LOGGER.error(future.cause());
                promise.fail(future.cause());
            }
        });
        return promise.future();
    }

    /**
     * putIfAbsent keeps an existing id for the key, yet the metric name is still registered and
     * the record is still saved; the save result is ignored.
     */
    public void addItem(final String key, final int pluginId, final String metricName) {
        this.items.putIfAbsent(key, pluginId);
        ObjectManagerCacheStore.getStore().addMetricName(pluginId, metricName);
        Bootstrap.configDBService().save("plugin.id", new JsonObject().put("object", key).put("plugin.id", pluginId).put("metric.name", metricName), "admin", "127.0.0.1", result -> {
        });
    }

    public Integer getPluginId(final String key) {
        // Returns -1 for a key that is not cached.
        return this.items.getOrDefault(key, -1);
    }

    public Integer generateNextPluginId() {
        // Returns the highest cached id plus one, or 501 (500 + 1) when nothing is cached.
        return this.items.values().stream().mapToInt(id -> id).max().orElse(100 * 5) + 1;
    }

}
