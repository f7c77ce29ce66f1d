/*
 * Caches two values per key: the previous flap timestamp and the acknowledgement flag of metric
 * policies. The data is loaded once from an event-bus query in initStore and then kept current
 * through update. Both getters only read the two concurrent maps, so they return loaded data only
 * after the initStore future has completed.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricPolicyFlapDurationCacheStore extends AbstractCacheStore {

    private static final MetricPolicyFlapDurationCacheStore STORE = new MetricPolicyFlapDurationCacheStore();
    private static final Logger LOGGER = new Logger(MetricPolicyFlapDurationCacheStore.class, "store",
            "Metric Policy Flap Duration Cache Store");

    /**
     * Maps a key to its previous.flap.timestamp.
     */
    private final Map<String, Long> flaps = new ConcurrentHashMap<>();
    /**
     * Maps a key to its "acknowledge" value, or "no".
     */
    private final Map<String, String> acks = new ConcurrentHashMap<>();

    private MetricPolicyFlapDurationCacheStore() {

    }

    public static MetricPolicyFlapDurationCacheStore getStore() {
        return STORE;
    }

    /**
     * Fills both maps from the reply to "policy.metric.trigger.duration.query"; each reply field
     * is a flap object whose policy.acknowledge is itself a JSON string. The future completes only
     * after the reply is processed. A failed request makes reply.result() null, so the cast or the
     * read throws and the future fails.
     */
    @Override
    public Future<Void> initStore() {
        Promise<Void> promise = Promise.promise();
        try {
            Bootstrap.vertx().eventBus().request("policy.metric.trigger.duration.query", new JsonObject(),
                    reply -> {
                        try {
                            JsonObject response = (JsonObject) reply.result().body();
                            response.getMap().forEach((key, value) -> {
                                JsonObject flap = (JsonObject) value;
                                this.flaps.put(key, flap.getLong("previous.flap.timestamp"));
                                JsonObject ack = flap.containsKey("policy.acknowledge")
                                        ? new JsonObject(flap.getString("policy.acknowledge"))
                                        : null;
                                // The acknowledgement defaults to "no" when policy.acknowledge or
                                // its acknowledge entry is absent.
                                this.acks.put(key,
                                        ack != null ? ack.containsKey("acknowledge") ? ack.getString("acknowledge")
                                                : "no" : "no");
                            });
                            LOGGER.info(
                                    "Metric Policy Flap Duration Cache Store initialized successfully");
                            promise.complete();
                        } catch (Exception exception) {
                            LOGGER.error(exception);
                            promise.fail(exception);
                        }
                    });
        } catch (Exception exception) {
            LOGGER.info(exception);
            promise.fail(exception);
        }
        return promise.future();
    }

    /**
     * Always refreshes the acknowledgement from flap; the flap timestamp is replaced only when
     * tick is true.
     */
    public void update(String key, JsonObject flap, boolean tick) {
        JsonObject ack = flap.containsKey("policy.acknowledge")
                ? new JsonObject(flap.getString("policy.acknowledge"))
                : null;
        this.acks.put(key, ack != null ? ack.containsKey("acknowledge") ? ack.getString("acknowledge") : "no" : "no");
        if (tick) {
            this.flaps.put(key, flap.getLong("previous.flap.timestamp"));
        }
    }

    /**
     * Returns 0 for an unknown key.
     */
    public Long getFlapTick(String key) {
        return this.flaps.getOrDefault(key, 0L);
    }

    /**
     * Returns null for a key that was never loaded or updated.
     */
    public String getAcknowledgment(String key) {
        return this.acks.get(key);
    }
}
