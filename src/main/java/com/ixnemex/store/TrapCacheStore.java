/*
 * Keeps trap acknowledgement values keyed by trap id in memory and saves them as a compressed JSON
 * file under "trap.acks". initStore runs only on the APP boot type and either reloads the values
 * from config/trap-acks or creates that file empty. updateItem marks the map as changed. dump then
 * writes a file only if there were changes and raises the dirty flag, which stays set until a
 * caller clears it with setDirty.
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
import java.util.function.BiConsumer;

public class TrapCacheStore extends AbstractCacheStore {
    private static final TrapCacheStore STORE = new TrapCacheStore();

    private static final Logger LOGGER = new Logger(TrapCacheStore.class, "store", "Trap Cache Store");

    private final Map<String, String> items = new ConcurrentHashMap<>();

    /**
     * dirty reports that a dump has written since the flag was last cleared, while updated records
     * changes since the last dump.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();

    private boolean updated = false;

    private TrapCacheStore() {

    }

    public static TrapCacheStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {
        final Promise<Void> promise = Promise.promise();
        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) {
            final File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "trap-acks");
            if (file.exists()) {
                final Buffer buffer = Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath());
                if (buffer != null && buffer.length() > 0) {
                    // get from backup file
                    ((Map<String, Object>) new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))).getMap().get("trap.acks")).forEach((BiConsumer<String, Object>) (key, value) -> items.put(key, CommonUtil.getString(value)));

                    LOGGER.info(String.format("%s loaded from the backup file...", "trap"));
                }
            } else {
                // A missing file is created empty; an existing empty file loads nothing and the
                // init still succeeds.
                Bootstrap.vertx().fileSystem().createFileBlocking(file.getPath());
            }
            promise.complete();
            LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));
        } else {
            promise.fail(String.format("failed to init store %s, reason: invalid boot sequence...", getClass().getSimpleName()));
        }
        return promise.future();
    }

    public void updateItem(final String trapId, final String value) {
        items.put(trapId, value);
        this.updated = true;
    }

    public boolean dirty() {
        return dirty.get();
    }

    public void setDirty(final boolean value) {
        dirty.set(value);
    }

    /**
     * Returns a copy so callers cannot change the store.
     */
    public Map<String, String> getItems() {
        return new HashMap<>(items);
    }

    public void dump(final String path) {
        // With no updateItem since the last dump nothing is written and dirty keeps its value;
        // otherwise updated is cleared before the file is written to the caller's path.
        if (updated) {
            this.updated = false;
            this.dirty.set(true);
            // backup dump file
            Bootstrap.vertx().fileSystem().writeFileBlocking(path, Buffer.buffer(CodecUtil.compress(new JsonObject().put("trap.acks", new HashMap<>(items)).encode().getBytes(StandardCharsets.UTF_8))));
        }
    }
}
