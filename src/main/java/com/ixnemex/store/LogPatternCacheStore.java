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

// log patterns by pattern id (the "event.pattern.id" of stored events), kept in config/log-patterns
public class LogPatternCacheStore extends AbstractCacheStore {

    private static final LogPatternCacheStore STORE = new LogPatternCacheStore();

    private static final Logger LOGGER = new Logger(LogPatternCacheStore.class, "store", "Log Pattern Cache Store");

    private final Map<Integer, String> items = new ConcurrentHashMap<>();

    private final AtomicBoolean dirty = new AtomicBoolean();

    private LogPatternCacheStore() {

    }

    public static LogPatternCacheStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        final Promise<Void> promise = Promise.promise();

        try {

            final File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "log-patterns");

            if (file.exists()) {

                final Buffer buffer = Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath());

                if (buffer != null && buffer.length() > 0) {

                    ((Map<String, Object>) new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))).getMap().get("log.patterns")).forEach((key, value) -> items.put(CommonUtil.getInteger(key), CommonUtil.getString(value)));

                    LOGGER.info("loaded log patterns");
                }
            } else {
                Bootstrap.vertx().fileSystem().createFileBlocking(file.getPath());
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        promise.complete();

        LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));

        return promise.future();
    }

    public String getPattern(final int id) {
        return items.getOrDefault(id, "");
    }

    public boolean dirty() {
        return dirty.get();
    }

    public void setDirty(final boolean value) {
        dirty.set(value);
    }

    public void dump(final String path) {

        if (!items.isEmpty()) {

            Bootstrap.vertx().executeBlocking(promise -> {

                try {

                    final var patterns = new HashMap<String, String>();

                    items.forEach((key, value) -> patterns.put(CommonUtil.getString(key), value));

                    Bootstrap.vertx().fileSystem().writeFileBlocking(path, Buffer.buffer(CodecUtil.compress(new JsonObject().put("log.patterns", patterns).encode().getBytes(StandardCharsets.UTF_8))));

                    dirty.set(true);
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }

                promise.complete();
            });
        }
    }
}
