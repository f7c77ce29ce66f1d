/*
 * Tracks the progress of running reports in memory by id and pushes each change to
 * "ui.notification.report.progress". updateItem stores and publishes the progress object and
 * completes the report once progress reaches 100. complete removes the entry and publishes an
 * object that holds only the id. isRunning is true while an entry exists.
 */
package com.ixnemex.store;

import com.ixnemex.eventbus.EventBusConstants;

import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCacheStore extends AbstractCacheStore {

    private static final ReportCacheStore STORE = new ReportCacheStore();

    private final Map<Long, JsonObject> items = new ConcurrentHashMap<>();

    private ReportCacheStore() {

    }

    public static ReportCacheStore getStore() {

        return STORE;
    }

    public void updateItem(long id, JsonObject progress) {

        this.items.put(id, progress);

        EventBusConstants.publish("ui.notification.report.progress", progress.put("id", id));

        // A progress object without "progress" makes getLong return null, and the comparison then
        // throws.
        if (progress.getLong("progress") == 100) {

            this.complete(id);
        }
    }

    public JsonObject getItem(long id) {

        return this.items.get(id);
    }

    public void complete(long id) {

        if (removeItem(id) != null) {

            EventBusConstants.publish("ui.notification.report.progress", new JsonObject().put("id", id));
        }
    }

    public JsonObject removeItem(long id) {

        return this.items.remove(id);
    }

    public boolean isRunning(long id) {

        return this.items.containsKey(id);
    }
}
