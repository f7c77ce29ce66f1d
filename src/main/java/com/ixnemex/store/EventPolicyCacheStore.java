/*
 * Keeps per-policy trigger ticks in memory and persists them to a compressed JSON file. initStore
 * reloads the map from the "event-policy-trigger-ticks" file under config; updateTriggerTicks
 * records a trigger and marks the store updated. dump writes only when an update happened since
 * the previous dump, and sets the dirty flag that callers read and clear.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventPolicyCacheStore extends AbstractCacheStore {

    private static final EventPolicyCacheStore STORE = new EventPolicyCacheStore();

    private static final Logger LOGGER = new Logger(EventPolicyCacheStore.class, "store", "Event Policy Cache Store");

    /**
     * Policy id to an object holding first and last trigger tick, which may also carry
     * "policy.acknowledge".
     */
    private final Map<Long, JsonObject> ticks = new ConcurrentHashMap<>();

    private final AtomicBoolean dirty = new AtomicBoolean();

    /**
     * Set by updateTriggerTicks and cleared by dump, so dump skips the write when nothing changed.
     */
    private boolean updated = false;

    private EventPolicyCacheStore() {

    }

    public static EventPolicyCacheStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        final Promise<Void> promise = Promise.promise();

        final File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "event-policy-trigger-ticks");

        if (file.exists()) {

            final Buffer buffer = Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath());

            if (buffer != null && buffer.getBytes().length > 0) {

                // Expects "trigger.ticks" keyed by policy id as text; each key is turned back into
                // a long.
                final Map<String, Object> context = (new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))).getMap());

                ((Map<String, Object>) context.get("trigger.ticks")).forEach((key, value) -> ticks.put(CommonUtil.getLong(key), JsonObject.mapFrom(value)));

                LOGGER.info(String.format("%s loaded from the backup file...", "event-policy-trigger-ticks"));
            }

        } else {
            // Read or parse errors in this method are not caught and reach the caller of
            // initStore.
            Bootstrap.vertx().fileSystem().createFileBlocking(file.getPath());
        }

        promise.complete();

        LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));

        return promise.future();
    }

    public void updateTriggerTicks(long policyId, long tick) {

        ticks.computeIfAbsent(policyId, value -> new JsonObject());

        final JsonObject context = ticks.get(policyId);

        // The first tick is kept once per entry: ticks 100 then 160 leave first at 100000 and last
        // at 160000.
        context.getMap().computeIfAbsent("policy.first.trigger.tick", value -> tick * 1000L);
        context.put("policy.last.trigger.tick", tick * 1000L);

        // Each new trigger drops any earlier acknowledgement for this policy.
        context.remove("policy.acknowledge");

        updated = true;
    }

    public void remove(long policyId) {
        // Does not set updated, so the removal reaches the file only at a dump after some later
        // trigger update.
        ticks.remove(policyId);
    }

    public boolean dirty() {
        return dirty.get();
    }

    public void setDirty(final boolean value) {
        this.dirty.set(value);
    }

    public Map<Long, JsonObject> getTriggerTicks() {
        // New map, but the JsonObject values are the stored ones.
        return new HashMap<>(ticks);
    }

    public JsonObject getTriggerTicks(long policyId) {
        // The default object is not stored, so writing into it leaves the store unchanged.
        return ticks.getOrDefault(policyId, new JsonObject());
    }

    public void dump(final String path) {

        if (updated) {

            // Cleared before writing, so an update arriving during the write is picked up by the
            // next dump.
            updated = false;

            dirty.set(true);

            // Runs on the calling thread; a HashMap snapshot of ticks is UTF-8 encoded and
            // compressed.
            Bootstrap.vertx().fileSystem().writeFileBlocking(path, Buffer.buffer(CodecUtil.compress(new JsonObject().put("trigger.ticks", new HashMap<>(this.ticks)).encode().getBytes(StandardCharsets.UTF_8))));
        }
    }
}
