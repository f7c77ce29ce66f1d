/*
 * Assigns integer ordinals to string keys and keeps the reverse map so an ordinal can be turned
 * back into its key. initStore loads saved pairs from the "event-ordinals" file under config,
 * raising lastOrdinal to the largest loaded value so new keys continue after it. getOrdinal hands
 * out the next ordinal for an unseen key and sets the dirty flag, which callers read and clear;
 * dump writes the key-to-ordinal map to a given path through executeBlocking.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class EventOrdinalCacheStore extends AbstractCacheStore {

    private static final EventOrdinalCacheStore STORE = new EventOrdinalCacheStore();

    private static final Logger LOGGER = new Logger(EventOrdinalCacheStore.class, "store", "Event Ordinal Cache Store");

    private final Map<String, Integer> items = new ConcurrentHashMap<>();

    private final Map<Integer, String> itemsByOrdinal = new ConcurrentHashMap<>();

    private final AtomicBoolean dirty = new AtomicBoolean();

    /**
     * Highest ordinal handed out or loaded; a new key gets this plus one, so an empty store starts
     * at 1.
     */
    private final AtomicInteger lastOrdinal = new AtomicInteger();

    private EventOrdinalCacheStore() {

    }

    public static EventOrdinalCacheStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        final Promise<Void> promise = Promise.promise();

        // loadOrdinals catches its own exceptions, so the returned future succeeds even when the
        // file cannot be read.
        loadOrdinals();

        promise.complete();

        LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));

        return promise.future();
    }

    public int getOrdinal(final String key) {

        if (!items.containsKey(key)) {

            // computeIfAbsent runs the increment at most once per absent key, so a key arriving
            // from two threads at once still consumes one ordinal.
            items.computeIfAbsent(key, k -> lastOrdinal.incrementAndGet());

            dirty.set(true);
        }

        // The reverse entry is filled lazily; e.g. a new key "a" with lastOrdinal 4 gets 5, then 5
        // maps back to "a".
        if (!itemsByOrdinal.containsKey(items.get(key))) {
            itemsByOrdinal.put(items.get(key), key);
        }

        return items.get(key);
    }

    public String getValue(final int ordinal) {
        // Returns null for an ordinal never assigned or loaded.
        return itemsByOrdinal.get(ordinal);
    }

    private void loadOrdinals() {

        try {

            final File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "event-ordinals");

            if (file.exists()) {

                final Buffer buffer = Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath());

                if (buffer != null && buffer.getBytes().length > 0) {

                    // Expects an "event.ordinals" object mapping each key to its number.
                    final Map<String, Object> context = (new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))).getMap());

                    ((Map<String, Object>) context.get("event.ordinals")).forEach((key, value) -> {
                        items.put(key, CommonUtil.getInteger(value));
                        itemsByOrdinal.put(CommonUtil.getInteger(value), key);
                        // Keeps the maximum seen: loaded values 3, 9, 4 leave lastOrdinal at 9 in
                        // any order, so the next new key gets 10.
                        lastOrdinal.accumulateAndGet(CommonUtil.getInteger(value), Math::max);
                    });

                    LOGGER.info("loaded event ordinals");
                }
            } else {
                // A new empty file is skipped on the next load by the length check.
                Bootstrap.vertx().fileSystem().createFileBlocking(file.getPath());
            }

        } catch (Exception exception) {
            // Errors are only logged; entries loaded before the failure stay in the maps.
            LOGGER.error(exception);
        }
    }

    public boolean dirty() {
        return dirty.get();
    }

    public void setDirty(final boolean value) {
        this.dirty.set(value);
    }

    public void dump(final String path) {

        // Nothing is written while no key has an ordinal.
        if (!items.isEmpty()) {

            Bootstrap.vertx().executeBlocking(promise -> {

                try {

                    // Encodes a HashMap snapshot of items, so keys added during the write do not
                    // alter this payload.
                    Bootstrap.vertx().fileSystem().writeFileBlocking(path, Buffer.buffer(CodecUtil.compress(new JsonObject().put("event.ordinals", new HashMap<>(this.items)).encode().getBytes())));

                    dirty.set(true);
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
                // Completed on both paths, so a failed write is only logged.
                promise.complete();
            });

        }
    }
}
