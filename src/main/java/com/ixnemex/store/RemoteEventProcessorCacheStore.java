/*
 * Keeps in-memory runtime state for remote event processors, keyed by id. It holds a heartbeat
 * JSON item per processor, the time at which a reported state began, and a progress value.
 * initStore loads saved heartbeat items from the cache file on a worker thread. updateDuration(id,
 * duration) records a heartbeat and may publish an "Up" ping on the event bus.
 * getActiveDatastoreProcessor walks the installation modes in a fixed order to choose a datastore
 * uuid. Config entries and mode lookups come from RemoteEventProcessorConfigStore, which also
 * calls deleteItem here when a processor is removed.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteEventProcessorCacheStore extends AbstractCacheStore {

    private static final Logger LOGGER = new Logger(RemoteEventProcessorCacheStore.class, "store", "Remote Event Processor Cache Store");

    private static final RemoteEventProcessorCacheStore STORE = new RemoteEventProcessorCacheStore();

    /**
     * Heartbeat objects per processor id, filled from the cache file at start and by
     * updateDuration. getItem hands out copies, so callers change stored entries only through
     * updateItem.
     */
    private final Map<Long, JsonObject> items = new ConcurrentHashMap<>();

    /**
     * Epoch seconds at which an id's state was last reported as "yes". The entry is removed
     * otherwise, so this holds a start time, not a length.
     */
    private final Map<Long, Long> durations = new ConcurrentHashMap<>();

    /**
     * Latest progress per id; a missing entry means none has been recorded.
     */
    private final Map<Long, Integer> progresses = new ConcurrentHashMap<>();

    private RemoteEventProcessorCacheStore() {

    }

    public static RemoteEventProcessorCacheStore getStore() {

        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        Promise<Void> promise = Promise.promise();

        // The file is read inside executeBlocking so the blocking read stays off the event loop;
        // the outer promise only mirrors the worker's result.
        Bootstrap.vertx().<Void>executeBlocking(blockingPromise -> {

            try {

                // A missing file yields null and an empty file is skipped, so the store starts
                // empty without failing.
                Buffer buffer = Bootstrap.vertx().fileSystem().existsBlocking(GlobalConstants.REMOTE_EVENT_PROCESSOR_CACHE_PATH)
                        ? Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.REMOTE_EVENT_PROCESSOR_CACHE_PATH) : null;

                if (buffer != null && buffer.length() > 0) {

                    // The file bytes pass through CodecUtil.toBytes before being parsed as a JSON
                    // array of objects.
                    JsonArray objects = new JsonArray(new String(CodecUtil.toBytes(buffer.getBytes())));

                    for (int i = 0; i < objects.size(); i++) {

                        JsonObject object = objects.getJsonObject(i);

                        // Each element needs a numeric "id": a missing one gives a null key, which
                        // ConcurrentHashMap rejects with NullPointerException, failing initStore.
                        items.put(object.getLong("id"), object);

                        LOGGER.debug(String.format("cache added %s ", object.encode()));
                    }
                }

                blockingPromise.complete();

                LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));

            } catch (Exception exception) {

                // Any exception, including malformed JSON, fails the future returned by initStore.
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

    public void updateItem(long id, JsonObject item) {

        items.put(id, item);
    }

    public JsonObject getItem(long id) {

        // Unknown ids get a fresh empty object, so updateDuration can always chain puts onto the
        // result.
        return items.containsKey(id) ? items.get(id).copy() : new JsonObject();
    }

    public void updateDuration(long id, long duration) {

        // Stamps a copy with the current seconds, the reported duration and state "Running", then
        // writes the copy back as the new entry.
        JsonObject item = getStore().getItem(id)
                .put("event.timestamp", DateTimeUtil.currentSeconds())
                .put("duration", duration)
                .put("heartbeat.state", "Running");

        getStore().updateItem(id, item);

        // The processor's config entry must carry an installation mode that names an
        // InstallationMode constant; otherwise valueOf throws.
        item = RemoteEventProcessorConfigStore.getStore().getItem(id);

        if (RemoteEventProcessorConfigStore.getStore().getItemByMode(GlobalConstants.InstallationMode.valueOf(item.getString("remote.event.processor.installation.mode"))) != null) {

            // The ping goes out whenever any datastore is registered for this processor's mode,
            // even if that datastore is not this processor.
            Bootstrap.vertx().eventBus().publish("datastore.ping", new JsonObject().put("status", "Up")
                    .put("remote.event.processor.uuid", item.getString("remote.event.processor.uuid")));
        }
    }

    public long getDuration(long id) {

        long timestamp = 0;

        if (items.containsKey(id)) {

            // A missing timestamp defaults to 0, so the age check fails and 0 is returned.
            timestamp = items.get(id).getLong("event.timestamp", 0L);

            // a heartbeat older than 30 seconds counts as none
            if (DateTimeUtil.currentSeconds() - timestamp < 30) {
                // Example: event.timestamp 100 and current time 125 gives 25, below 30, so the
                // stored duration is returned. At 130 the difference is 30 and the result is 0.
                return items.get(id).getLong("duration", 0L);
            }
        }
        return 0;
    }

    public String getState(long id) {

        // Ids without a heartbeat entry report "Not Running". An entry lacking "heartbeat.state"
        // returns null.
        return items.containsKey(id) ? items.get(id).getString("heartbeat.state") : "Not Running";
    }

    public String getActiveDatastoreProcessor() {

        // Modes are tried in the order STANDALONE, PRIMARY, SECONDARY. A mode is passed over when
        // it has no datastore or its state is "Not Reachable" or "Not Running", ignoring case.
        // Example: no standalone, primary "Not Reachable" and secondary "Running" gives the
        // secondary's uuid.
        Long id = RemoteEventProcessorConfigStore.getStore().getItemByMode(GlobalConstants.InstallationMode.STANDALONE);

        if (id == null || getState(id).equalsIgnoreCase("Not Reachable") || getState(id).equalsIgnoreCase("Not Running")) {

            id = RemoteEventProcessorConfigStore.getStore().getItemByMode(GlobalConstants.InstallationMode.PRIMARY);

            if (id == null || getState(id).equalsIgnoreCase("Not Reachable") || getState(id).equalsIgnoreCase("Not Running")) {

                id = RemoteEventProcessorConfigStore.getStore().getItemByMode(GlobalConstants.InstallationMode.SECONDARY);

                if (id == null || getState(id).equalsIgnoreCase("Not Reachable") || getState(id).equalsIgnoreCase("Not Running")) {

                    // FAILOVER is taken without a state check. If it is also unregistered, the
                    // method returns an empty string.
                    id = RemoteEventProcessorConfigStore.getStore().getItemByMode(GlobalConstants.InstallationMode.FAILOVER);
                }
            }
        }
        return id != null ? RemoteEventProcessorConfigStore.getStore().getItem(id).getString("remote.event.processor.uuid") : "";
    }

    public void updateProgress(long id, int progress) {

        this.progresses.put(id, progress);
    }

    public Integer getProgress(long id) {

        // Returns null rather than a default when no progress is recorded.
        return this.progresses.getOrDefault(id, null);
    }

    public void clearProgress(long id) {

        this.progresses.remove(id);
    }

    public void deleteItem(long id) {

        // Removes the heartbeat and the state start time but keeps progress, which only
        // clearProgress removes.
        items.remove(id);

        durations.remove(id);
    }


    /**
     * "yes", in any case, records the current seconds as the moment the state began; any other
     * value clears it. A null state throws.
     */
    public void updateDuration(long id, String state) {

        if (state.equalsIgnoreCase("yes")) {

            this.durations.put(id, DateTimeUtil.currentSeconds());

        } else {

            this.durations.remove(id);
        }
    }

    public long getStateDuration(long id) {

        // Returns the recorded start time in seconds, not an elapsed length, or 0 when none is
        // recorded.
        return this.durations.getOrDefault(id, 0L);
    }
}
