/*
 * Runs the 8.0.13 data migration, which rewrites tag fields in stored configuration items as
 * values returned by TagConfigStore.addItems and copies the metric plugin protocol into the plugin
 * context. doPatch calls patch, which walks the discovery, agent, object, metric and metric plugin
 * config stores in that order and changes matching items in place. Each changed item is written
 * back through Bootstrap.configDBService().update, and on success the owning store's cached copy
 * is refreshed with updateItem. Every write gets its own promise in one shared list, and patch
 * completes only once Future.join has seen all of them settle. doPatch then reinitialises
 * TagCacheStore, so the tag cache is rebuilt after every addItems call in patch has run.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.api.Tag;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.DiscoveryConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPluginConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.TagCacheStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;

public class Patch8013 implements Patch {
    private static final Logger LOGGER = new Logger(Patch8013.class, "patch", "Patch 8.0.13");

    /**
     * Serves both as the value returned by getVersion and as the label in every log line of this
     * patch.
     */
    private static final String VERSION = "8.0.13";

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Wraps patch in a promise that fails if patch fails or throws synchronously, and otherwise
     * completes after TagCacheStore.initStore has finished.
     */
    @Override
    public Future<Void> doPatch() {

        final Promise<Void> promise = Promise.promise();

        try {

            LOGGER.info("executing " + VERSION + " patch");

            Future<Void> future = patch();

            future.onComplete(ar -> {
                if (ar.succeeded()) {
                    // The initStore result is not inspected, so the patch is reported as
                    // successful whether the cache rebuild succeeded or failed.
                    TagCacheStore.getStore().initStore().onComplete(result ->{
                        LOGGER.info("successfully executed" + " " + VERSION + " " + "patch");
                        promise.complete();
                    });
                } else {
                    LOGGER.error(ar.cause());

                    promise.fail(ar.cause());
                }
            });

        } catch (Exception exception) {

            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }

    /**
     * Builds one promise per database write across all five stores and returns a future that
     * completes once all of them have settled. A failed item is logged and its promise failed, but
     * that does not fail the returned future; only an exception escaping the outer try does.
     */
    private Future<Void> patch() {
        final Promise<Void> promise = Promise.promise();

        try {
            // Shared by all five loops; each entry is registered before its update call starts, so
            // Future.join at the end waits for that write even if its callback runs late.
            final var futures = new ArrayList<Future<Void>>();
            var storeItems = DiscoveryConfigStore.getStore().getItems();

            // A null or empty discovery list skips this block entirely and moves straight on to
            // the agent store.
            if (storeItems != null && !storeItems.isEmpty()) {

                LOGGER.info("executing patch for Discovery Config Store Items");

                for (var index = 0; index < storeItems.size(); index++) {
                    try {
                        var storeItem = storeItems.getJsonObject(index);

                        // Only items whose discovery.user.tags array is present and non-empty are
                        // touched, so items without user tags cause no database write.
                        if(storeItem.containsKey("discovery.user.tags") && storeItem.getJsonArray("discovery.user.tags") != null && !storeItem.getJsonArray("discovery.user.tags").isEmpty()){
                            // The user tags are replaced in place under the same key by the result
                            // of addItems, which gets the object tag type and the flag "1". The
                            // object store below passes "0" for its system tags.
                            storeItem.put("discovery.user.tags", TagConfigStore.getStore().addItems(storeItem.getJsonArray("discovery.user.tags"), Tag.TagType.OBJECT.getName(), "1"));

                            final Promise<Void> _promise = Promise.promise();

                            futures.add(_promise.future());
                            // Filters the discovery table on id equal to this item's id and writes
                            // the whole changed item, passing the fixed user "admin" and the
                            // loopback address as the last arguments.
                            Bootstrap.configDBService().update("discovery", new JsonObject().put("field", "id").put("value", storeItem.getLong("id")),
                                    storeItem, "admin", "127.0.0.1", result -> {
                                        try {

                                            if (result.succeeded()) {

                                                // Runs only after the database write succeeded, so
                                                // the in-memory store is reloaded for this id from
                                                // data that already holds the new tags.
                                                DiscoveryConfigStore.getStore().updateItem(storeItem.getLong("id")).onComplete(r -> {

                                                    if (r.succeeded()) {
                                                        LOGGER.info(String.format("Successfully updated discovery %s", storeItem.getString("discovery.name", "")));
                                                        _promise.complete();
                                                    } else {
                                                        LOGGER.warn(String.format("Unable to update discovery store item %s with reason %s", storeItem.encode(), r.cause().getMessage()));
                                                        _promise.fail(r.cause().getMessage());
                                                    }
                                                });
                                            } else {
                                                LOGGER.warn(String.format("Unable to update discovery config store item %s with reason %s",
                                                        storeItem.encode(), result.cause().getMessage()));
                                                _promise.fail(result.cause().getMessage());
                                            }
                                        } catch (Exception exception){
                                            LOGGER.error(exception);

                                            _promise.fail(exception.getMessage());
                                        }
                                    });
                        }

                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                }
            }

            storeItems = AgentConfigStore.getStore().getItems();

            if (storeItems != null && !storeItems.isEmpty()) {

                LOGGER.info("executing patch for Agent Config Store Items");

                for (var index = 0; index < storeItems.size(); index++) {
                    try {

                        var storeItem = storeItems.getJsonObject(index);

                        // Unlike the discovery check, there is no isEmpty test here, so an agent
                        // whose object.user.tags is an empty array is still passed to addItems and
                        // written back.
                        if(storeItem.containsKey("object.user.tags") && storeItem.getJsonArray("object.user.tags") != null){

                            // The result goes under object.tags while object.user.tags is left as
                            // it is, so both keys remain on the saved agent item.
                            storeItem.put("object.tags", TagConfigStore.getStore().addItems(storeItem.getJsonArray("object.user.tags"), Tag.TagType.OBJECT.getName(), "1"));

                            final Promise<Void> _promise = Promise.promise();

                            futures.add(_promise.future());
                            Bootstrap.configDBService().update("agent", new JsonObject().put("field", "id").put("value", storeItem.getLong("id")),
                                    storeItem, "admin", "127.0.0.1", result -> {
                                        try {

                                            if (result.succeeded()) {

                                                AgentConfigStore.getStore().updateItem(storeItem.getLong("id")).onComplete(r -> {

                                                    if (r.succeeded()) {
                                                        LOGGER.info(String.format("Successfully updated agent %s", storeItem.getString("agent.id", "")));
                                                        _promise.complete();
                                                    } else {
                                                        LOGGER.warn(String.format("Unable to update agent store item %s with reason %s", storeItem.encode(), r.cause().getMessage()));
                                                        _promise.fail(r.cause().getMessage());
                                                    }
                                                });
                                            } else {
                                                LOGGER.warn(String.format("Unable to update agent config store item %s with reason %s",
                                                        storeItem.encode(), result.cause().getMessage()));
                                                _promise.fail(result.cause().getMessage());
                                            }
                                        } catch (Exception exception){
                                            LOGGER.error(exception);

                                            _promise.fail(exception.getMessage());
                                        }
                                    });
                        }

                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                }
            }

            storeItems = ObjectConfigStore.getStore().getItems();

            if (storeItems != null && !storeItems.isEmpty()) {

                LOGGER.info("executing patch for Object Config Store Items");

                for (var index = 0; index < storeItems.size(); index++) {
                    try {
                        var storeItem = storeItems.getJsonObject(index);

                        // tags starts empty and the update below is not guarded by any condition,
                        // so each object item that reaches it is written back, even one with no
                        // user or system tags.
                        var tags = new JsonArray();

                        if(storeItem.containsKey("object.user.tags") && storeItem.getJsonArray("object.user.tags") != null && !storeItem.getJsonArray("object.user.tags").isEmpty()){

                            // User tags are converted with flag "1", and their result becomes the
                            // starting list for the merge.
                            tags = TagConfigStore.getStore().addItems(storeItem.getJsonArray("object.user.tags"), Tag.TagType.OBJECT.getName(), "1");
                        }

                        if(storeItem.containsKey("object.system.tags") && storeItem.getJsonArray("object.system.tags") != null && !storeItem.getJsonArray("object.system.tags").isEmpty()){
                            // System tags are converted with flag "0", the same object tag type as
                            // the user tags.
                            var systemTags =  TagConfigStore.getStore().addItems(storeItem.getJsonArray("object.system.tags"), Tag.TagType.OBJECT.getName(), "0");

                            // Appends each system tag value read with getLong only if the list
                            // doesn't already hold it. For example, user result [5, 7] and system
                            // result [7, 9] give [5, 7, 9].
                            for(int idx = 0; idx < systemTags.size(); idx++){
                                if(!tags.contains(systemTags.getLong(idx))){
                                    tags.add(systemTags.getLong(idx));
                                }
                            }

                        }

                        // If the item already has a non-null object.tags array, its entries are
                        // appended to the merged list without a duplicate check. Continuing the
                        // example, an existing [3] gives [5, 7, 9, 3]; without an existing array
                        // the merged list is stored as is.
                        storeItem.put("object.tags", storeItem.containsKey("object.tags") && storeItem.getJsonArray("object.tags") != null ? tags.addAll(storeItem.getJsonArray("object.tags")) : tags);

                        final Promise<Void> _promise = Promise.promise();

                        futures.add(_promise.future());
                        Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", storeItem.getLong("id")),
                                storeItem, "admin", "127.0.0.1", result -> {
                                    try {

                                        if (result.succeeded()) {

                                            ObjectConfigStore.getStore().updateItem(storeItem.getLong("id")).onComplete(r -> {

                                                if (r.succeeded()) {
                                                    LOGGER.info(String.format("Successfully updated object %s", storeItem.getString("object.name", "")));
                                                    _promise.complete();
                                                } else {
                                                    LOGGER.warn(String.format("Unable to update object store item %s with reason %s", storeItem.encode(), r.cause().getMessage()));
                                                    _promise.fail(r.cause().getMessage());
                                                }
                                            });
                                        } else {
                                            LOGGER.warn(String.format("Unable to update object config store item %s with reason %s",
                                                    storeItem.encode(), result.cause().getMessage()));
                                            _promise.fail(result.cause().getMessage());
                                        }
                                    } catch (Exception exception){
                                        LOGGER.error(exception);

                                        _promise.fail(exception.getMessage());
                                    }
                                });

                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                }
            }

            storeItems = MetricConfigStore.getStore().getItems();

            if (storeItems != null && !storeItems.isEmpty()) {

                LOGGER.info("executing patch for Metric Config Store Items");

                for (var index = 0; index < storeItems.size(); index++) {
                    try {

                        var storeItem = storeItems.getJsonObject(index);

                        // An item with no metric.context object makes metric.context null, so the
                        // containsKey call throws, and the per-item catch logs it and skips that
                        // item.
                        var metricContext = storeItem.getJsonObject("metric.context");

                        if (metricContext.containsKey("objects")) {
                            var objects = metricContext.getJsonArray("objects");

                            if(objects != null && !objects.isEmpty()){
                                boolean updated = false;
                                for(int idx = 0; idx < objects.size(); idx++){

                                    var object = objects.getJsonObject(idx);

                                    // The key checked is the singular instance.user.tag; each
                                    // object that has it gets instance.tags from addItems with the
                                    // instance tag type and flag "1", and then loses the old key.
                                    if(object.containsKey("instance.user.tag")){
                                        object.put("instance.tags", TagConfigStore.getStore().addItems(object.getJsonArray("instance.user.tag"), Tag.TagType.INSTANCE.getName(), "1"));

                                        object.remove("instance.user.tag");

                                        // Records whether at least one object in this metric was
                                        // changed, so a metric whose objects have no
                                        // instance.user.tag causes no database write.
                                        updated = true;
                                    }
                                }

                                // One write per metric item, however many of its objects were
                                // changed.
                                if(updated){
                                    final Promise<Void> _promise = Promise.promise();

                                    futures.add(_promise.future());

                                    Bootstrap.configDBService().update("metric", new JsonObject().put("field","id").put("value",storeItem.getLong("id")), storeItem, "admin", "127.0.0.1", result -> {

                                        try {

                                            if (result.succeeded()) {

                                                MetricConfigStore.getStore().updateItem(storeItem.getLong("id")).onComplete(r -> {

                                                    if (r.succeeded()) {
                                                        LOGGER.info(String.format("Successfully updated config metric %s", storeItem.getString("metric.name", "")));
                                                        _promise.complete();
                                                    } else {
                                                        LOGGER.warn(String.format("Unable to update metric config store item %s with reason %s", storeItem.encode(), r.cause().getMessage()));
                                                        _promise.fail(r.cause().getMessage());
                                                    }
                                                });
                                            } else {
                                                LOGGER.warn(String.format("Unable to update metric config store item %s with reason %s", storeItem.encode(),
                                                        result.cause().getMessage()));
                                                _promise.fail(result.cause().getMessage());
                                            }
                                        } catch (Exception exception){
                                            LOGGER.error(exception);

                                            _promise.fail(exception.getMessage());
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                }
            }

            storeItems = MetricPluginConfigStore.getStore().getItems();

            if (storeItems != null && !storeItems.isEmpty()) {

                LOGGER.info("executing patch for Metric Plugin Config Store Items");

                for (var index = 0; index < storeItems.size(); index++) {
                    try {

                        var storeItem = storeItems.getJsonObject(index);

                        // Read before the protocol check; if the item has a protocol but no plugin
                        // context, the put below throws and the per-item catch logs it.
                        var pluginContext = storeItem.getJsonObject("metric.plugin.context");

                        if (storeItem.containsKey("metric.plugin.protocol")) {

                            // Copies the top-level metric.plugin.protocol value into the context
                            // under metric.plugin; the top-level key itself is kept.
                            pluginContext.put("metric.plugin", storeItem.getString("metric.plugin.protocol"));
                            // Puts the context back on the item so that the object sent to the
                            // database in the update below carries the changed context.
                            storeItem.put("metric.plugin.context",pluginContext);
                            final Promise<Void> _promise = Promise.promise();

                            futures.add(_promise.future());

                            Bootstrap.configDBService().update("metric.plugin", new JsonObject().put("field","id").put("value",storeItem.getLong("id")), storeItem, "admin", "127.0.0.1", result -> {

                                try {

                                    if (result.succeeded()) {

                                        MetricPluginConfigStore.getStore().updateItem(storeItem.getLong("id")).onComplete(r -> {

                                            if (r.succeeded()) {

                                                LOGGER.info(String.format("Successfully updated metric plugin config item having plugin name %s", storeItem.getString("metric.plugin.name", "")));

                                                _promise.complete();
                                            } else {
                                                LOGGER.warn(String.format("Unable to update metric plugin config item %s with reason %s", storeItem.encode(), r.cause().getMessage()));

                                                _promise.fail(r.cause().getMessage());
                                            }
                                        });
                                    } else {
                                        LOGGER.warn(String.format("Unable to update metric plugin config store item %s with reason %s", storeItem.encode(), result.cause().getMessage()));

                                        _promise.fail(result.cause().getMessage());
                                    }
                                } catch (Exception exception){
                                    LOGGER.error(exception);

                                    _promise.fail(exception.getMessage());
                                }
                            });
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                }
            }

            // Future.join waits until each collected future has either succeeded or failed, unlike
            // Future.all, which stops at the first failure. With an empty list it completes at
            // once.
            Future.join(futures).onComplete(result -> {
                // The join result is not inspected, so patch succeeds even when some item writes
                // failed; those failures appear only as warnings and errors in the log.
                promise.complete();
            });

        } catch (Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }
}
