package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.agent.AgentConstants;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class stores cache data for the Agent.
 * It provides methods to initialize the store, update and delete cache items, and manage durations and progress.
 */
public class AgentCacheStore extends AbstractCacheStore {

    private static final Logger LOGGER = new Logger(AgentCacheStore.class, "store", "Agent Cache Store");
    private static final AgentCacheStore STORE = new AgentCacheStore();

    /**
     * All three maps are keyed by agent id. durations holds the second at which tracking started.
     */
    private final Map<Long, JsonObject> items = new ConcurrentHashMap<>();
    private final Map<Long, Long> durations = new ConcurrentHashMap<>();
    private final Map<Long, Integer> progresses = new ConcurrentHashMap<>();

    /**
     * Private constructor to enforce Singleton pattern.
     */
    private AgentCacheStore() {
    }

    /**
     * Returns the singleton instance of AgentCacheStore.
     *
     * @return The AgentCacheStore instance.
     */
    public static AgentCacheStore getStore() {
        return STORE;
    }

    /**
     * Initializes the cache store by reading the agent cache file and populating items.
     *
     * @return A Future indicating the completion of the initialization process.
     */
    @Override
    public Future<Void> initStore() {
        final var promise = Promise.<Void>promise();
        // Reading the file is blocking work, so it runs through executeBlocking.
        Bootstrap.vertx()
            .executeBlocking(blockingPromise -> {
                try {
                    // A missing or empty cache file leaves the store empty and still counts as a
                    // successful init.
                    final var buffer = Bootstrap.vertx().fileSystem().existsBlocking(AgentConstants.AGENT_CACHE_PATH) ?
                        Bootstrap.vertx().fileSystem().readFileBlocking(AgentConstants.AGENT_CACHE_PATH)
                        : null;
                    if (buffer != null && buffer.length() > 0) {
                        // The file bytes go through CodecUtil.toBytes before being parsed as a
                        // JSON array. A read or parse error fails the returned future.
                        final var caches = new JsonArray(new String(CodecUtil.toBytes(buffer.getBytes())));
                        // iterate all agent cache items
                        for (int index = 0; index < caches.size(); index++) {
                            final var cache = caches.getJsonObject(index);
                            // process requests only if agent config items are available
                            if (AgentConfigStore.getStore().existItem(cache.getLong("id"))) {
                                this.items.put(cache.getLong("id"), cache);
                            }
                        }
                    }
                    blockingPromise.complete();
                    LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));
                } catch (Exception exception) {
                    blockingPromise.fail(exception);
                    LOGGER.error(exception);
                }
            }, result -> {
                if (result.succeeded()) {
                    promise.complete();
                } else {
                    promise.fail(result.cause());
                }
            });

        return promise.future();
    }

    /**
     * Updates or adds an item to the cache store.
     *
     * @param id      The ID of the item.
     * @param context The JsonObject containing the item data.
     */
    public void updateItem(final long id, final JsonObject context) {
        this.items.put(id, context);
    }

    /**
     * Starts or stops tracking the duration of an item.
     *
     * @param id    The ID of the item.
     * @param state "yes" to start tracking, anything else to stop.
     */
    public void updateDuration(final long id, final String state) {
        // update duration as current seconds.
        if (state.equalsIgnoreCase("yes")) {
            this.durations.put(id, DateTimeUtil.currentSeconds());
        } else {
            this.durations.remove(id);
        }
    }

    /**
     * Updates the progress of an item in the cache store.
     *
     * @param id       The ID of the item.
     * @param progress The progress value.
     */
    public void updateProgress(final long id, final int progress) {
        this.progresses.put(id, progress);
    }

    /**
     * Gets the progress value of an item.
     *
     * @param id The ID of the item.
     * @return The progress value.
     */
    public Integer getProgress(final long id) {
        // Returns null, not 0, when no progress has been recorded.
        return this.progresses.getOrDefault(id, null);
    }

    /**
     * Clears the progress value of an item.
     *
     * @param id The ID of the item.
     */
    public void clearProgress(final long id) {
        this.progresses.remove(id);
    }

    /**
     * Gets the time in seconds at which duration tracking of an item started.
     *
     * @param id The ID of the item.
     * @return The start time in seconds, or 0 if not tracked.
     */
    public long getDuration(final long id) {
        // 0 means tracking is not running for this id.
        return this.durations.getOrDefault(id, 0L);
    }

    /**
     * Gets the JsonObject representing the item data.
     *
     * @param id The ID of the item.
     * @return The JsonObject containing the item data.
     */
    public JsonObject getItem(final long id) {
        // Returns a copy, so changes only reach the cache through updateItem.
        return this.items.containsKey(id) ? this.items.get(id).copy() : new JsonObject();
    }

    /**
     * Deletes an item from the cache store.
     *
     * @param id The ID of the item to delete.
     */
    public void deleteItem(final long id) {
        // Progress is not removed here. It is cleared only through clearProgress.
        this.items.remove(id);
        this.durations.remove(id);
    }

}
