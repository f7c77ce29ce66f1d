/*
 * Config store for scheduler records. Its two queries select schedulers of a given job type whose
 * nested object under a given key holds an array field whose first element is one of the given
 * values. One query returns those first elements and the other returns the scheduler ids.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;

import java.util.stream.Collectors;

public class SchedulerConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(SchedulerConfigStore.class,"store","Scheduler Config Store");

    private static final SchedulerConfigStore STORE = new SchedulerConfigStore();

    private SchedulerConfigStore() {

        super("scheduler",LOGGER,false);
    }

    public static SchedulerConfigStore getStore() {

        return STORE;
    }

    /**
     * key names the nested category object and field names the array inside it. Only element 0 of
     * that array is compared with value, and each matching element is returned once. For example,
     * with value [5,7] and schedulers holding [5,9], [5] and [8,7], the result is [5].
     */
    public JsonArray getSchedulerObjects(final String key,final String field,final JsonArray value,final String jobType) {

        // get objects by category type.

        // key category type.

        return new JsonArray(items.values().stream()
                // filter scheduler by category and scheduler job type.
                .filter(item -> item.getJsonObject(key) != null && item.getString("scheduler.job.type").equalsIgnoreCase(jobType)
                        && item.getJsonObject(key).getJsonArray(field) != null
                        && !item.getJsonObject(key).getJsonArray(field).isEmpty() && value.contains(item.getJsonObject(key).getJsonArray(field).getLong(0)))
                .map(item -> item.getJsonObject(key).getJsonArray(field).getLong(0)).distinct().collect(Collectors.toList()));

    }

    /**
     * Uses the same filter as getSchedulerObjects but returns the matching schedulers' own ids.
     * Each id appears at most once, in the order of the items map.
     */
    public JsonArray getItems(final String key,final String field,final JsonArray value,final String jobType) {

        return new JsonArray(items.values().stream()
                // filter scheduler by category and scheduler job type.
                .filter(item -> item.getJsonObject(key) != null && item.getString("scheduler.job.type").equalsIgnoreCase(jobType)
                        && item.getJsonObject(key).getJsonArray(field) != null
                        && !item.getJsonObject(key).getJsonArray(field).isEmpty() && value.contains(item.getJsonObject(key).getJsonArray(field).getLong(0)))
                .map(item -> item.getLong("id")).distinct().collect(Collectors.toList()));
    }

}
