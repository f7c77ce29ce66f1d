/*
 * Singleton that reads the encrypted metrics.db file from the db-files directory under the current
 * directory and decrypts it into a JSON array of metric plugin definitions. It indexes them three
 * ways: the whole definition by "metric.plugin", the plugin engine by plugin, and a lowercase
 * dotted metric name by plugin id. initStore does the file work on a worker through
 * executeBlocking and refuses to run on a collector boot. The lookup methods read these maps
 * afterwards, and addMetricName adds names for further ids.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ObjectManagerCacheStore extends AbstractCacheStore {

    private static final Logger LOGGER = new Logger(ObjectManagerCacheStore.class, "store", "Object Manager Cache Store");

    private static final ObjectManagerCacheStore STORE = new ObjectManagerCacheStore();

    private final Map<String, JsonObject> items = new ConcurrentHashMap<>();

    private final Map<String, String> metricEngineByPlugin = new ConcurrentHashMap<>();

    private final Map<Integer, String> metricNamesByPlugin = new ConcurrentHashMap<>();

    private ObjectManagerCacheStore() {
        // private constructor for singleton
    }

    public static ObjectManagerCacheStore getStore() {

        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        final Promise<Void> promise = Promise.promise();

        // A collector boot fails the future at once without reading the file, so every map stays
        // empty.
        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.COLLECTOR) {

            promise.fail("failed to start object manager: invalid boot sequence...");

        } else {

            Bootstrap.vertx().executeBlocking(future -> {

                try {

                    // This runs inside executeBlocking, so the blocking file read and the
                    // decryption stay off the event loop.
                    final Buffer buffer = Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "metrics.db");

                    if (buffer != null && buffer.length() > 0) {

                        // The fixed names for id 0 and for the policy duration plugin id are put
                        // before the file entries, so the computeIfAbsent below cannot replace
                        // them.
                        metricNamesByPlugin.put(0, VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName().toLowerCase());

                        metricNamesByPlugin.put(DatastoreConstants.PluginId.POLICY_DURATION_METRIC.getName(), VisualizationConstants.VisualizationDataSource.POLICY_FLAP.getName().toLowerCase());

                        final JsonArray metricsPlugin = new JsonArray(new CipherUtil().decrypt(buffer.toString()));

                        if (!metricsPlugin.isEmpty()) {

                            for (int index = 0; index < metricsPlugin.size(); index++) {

                                final JsonObject metricPlugin = metricsPlugin.getJsonObject(index);

                                // In dev mode, each definition's polling time is overridden to
                                // 50000 before it is stored.
                                if (MotadataConfigUtil.devMode()) {

                                    metricPlugin.put("metric.polling.time", 50000);
                                }

                                // Definitions that share a "metric.plugin" value overwrite each
                                // other, and the last one in the array wins.
                                items.put(metricPlugin.getString("metric.plugin"), metricPlugin);

                                final JsonObject metricContext = metricPlugin.getJsonObject("metric.context");

                                if (metricContext != null && metricContext.getString("plugin.engine") != null) {

                                    metricEngineByPlugin.put(metricPlugin.getString("metric.plugin"), metricContext.getString("plugin.engine"));
                                }

                                if (metricContext != null && metricContext.containsKey("plugin.id") && metricContext.getValue("plugin.id") != null) {

                                    // The first definition wins for a given plugin id. Spaces in
                                    // the name become dots and the result is lowercased, so "CPU
                                    // Usage" is stored as "cpu.usage".
                                    metricNamesByPlugin.computeIfAbsent(metricContext.getInteger("plugin.id"), value -> metricPlugin.getString("metric.name").replace(" ", ".").trim().toLowerCase());
                                }

                            }

                        } else {

                            future.fail("failed to load metric db...");
                        }
                    } else {

                        future.fail("failed to load metric db...");
                    }

                    future.complete();
                } catch (Exception exception) {

                    future.fail(exception);

                    LOGGER.error(exception);
                }

            }, reply -> {
                if (reply.succeeded()) {

                    promise.complete();

                    LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));

                } else {

                    promise.fail(reply.cause());
                }
            });
        }

        return promise.future();
    }

    public JsonObject getItemByMetricPlugin(final String plugin) {

        // A copy is returned so callers can change it without touching the cached definition.
        // Unknown plugins give null.
        return items.containsKey(plugin) ? items.get(plugin).copy() : null;
    }

    public JsonArray getItems() {

        return new JsonArray(items.values().stream().map(JsonObject::mapFrom).collect(Collectors.toList()));
    }

    public int getPluginIdByMetricPlugin(final String plugin) {

        int pluginId = 0;

        final JsonObject metric = items.get(plugin);

        if (metric != null && metric.getJsonObject("metric.context") != null) {

            // The result falls back to 0 when the plugin, its context or its "plugin.id" is
            // missing, and getMetricName maps 0 to the availability name.
            pluginId = metric.getJsonObject("metric.context").getInteger("plugin.id") != null ? metric.getJsonObject("metric.context").getInteger("plugin.id") : 0;

        }

        return pluginId;
    }

    public int getTimeoutByMetricPlugin(final String plugin) {

        final JsonObject metric = items.get(plugin);

        // The default of 60 applies when the plugin, its context or its "timeout" is missing.
        int timeout = 60;

        if (metric != null && metric.getJsonObject("metric.context") != null) {

            timeout = metric.getJsonObject("metric.context").getInteger("timeout") != null ? metric.getJsonObject("metric.context").getInteger("timeout") : timeout;

        }

        return timeout;
    }

    public List<JsonObject> getItemsByObjectType(final NMSConstants.Type type) {

        // "metric.type" is compared with the type name ignoring case, and definitions without a
        // type never match. The list holds the cached objects themselves, not copies.
        return items.values().stream().filter(item -> item.getString("metric.type") != null && type.getName().equalsIgnoreCase(item.getString("metric.type"))).collect(Collectors.toList());
    }

    public String getPluginEngineByMetricPlugin(final String plugin) {

        // The result is null for plugins whose context had no "plugin.engine" at load time.
        return metricEngineByPlugin.getOrDefault(plugin, null);
    }

    public void addMetricName(final int metricId, final String metricName) {

        // An existing name for the id is kept, including the fixed and file-loaded ones. New names
        // are normalised the same way as the loaded ones.
        metricNamesByPlugin.computeIfAbsent(metricId, value -> metricName.replace(" ", ".").trim().toLowerCase());
    }

    public String getMetricName(final int metricId) {

        // Hyphens become dots only when a name is read, so a stored "disk-io" comes back as
        // "disk.io". Unknown ids give null.
        return metricNamesByPlugin.containsKey(metricId) ? metricNamesByPlugin.get(metricId).replace("-", ".") : null;
    }
}
