/*
 * Serves tag lists and reads and writes the tags on metric instances. getTags picks a tag source
 * from the filter's tag.type. getInstances returns an object's metric instances with tag
 * references resolved, keyed by metric id and object type joined by a separator.
 * updateInstanceTags takes that key shape back, stores the new tags, saves each metric to the
 * config database and then refreshes the metric store. TagType supplies the type names these steps
 * compare against.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MiscConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.TagCacheStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Tag extends AbstractAPI {

    public static final String TAG ="tag";
    public static final String TAG_TYPE ="tag.type";

    private static final Logger LOGGER = new Logger(Tag.class, "api", "Tag API");

    public Tag() {
        super("tags", MiscConfigStore.getStore(), LOGGER, new CipherUtil());
    }

    @Override
    public void init(final Router router) {
        // Only these three routes are registered; super.init is not called here.
        router.get("/" + endpoint).handler(this::getTags);

        router.get("/" + endpoint + "/instances" + "/:id").handler(this::getInstances);

        router.put("/" + endpoint + "/instance-tags" + "/:id").handler(this::updateInstanceTags);
    }

    private void getTags(final RoutingContext routingContext) {
        // The filter parameter is JSON text; without it, or without tag.type in it, object tags
        // with an empty type are returned.
        if (routingContext.request().getParam("filter") != null && JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter"))).containsKey(TAG_TYPE)) {
            final JsonObject params = JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter")));

               // Type names are compared case-insensitively, so "instance" selects the instance
               // tags held in the tag cache.
               if(TagType.INSTANCE.getName().equalsIgnoreCase(params.getString(TAG_TYPE))){
                   send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", TagCacheStore.getStore().getInstanceTags()));

               }else if (TagType.OBJECT.getName().equalsIgnoreCase(params.getString(TAG_TYPE))){
                   // Object tags can be narrowed by the filter's _type field, which defaults to an
                   // empty string.
                   send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", ObjectConfigStore.getStore().getTags(TagType.OBJECT.getName(), params.getString("_type", ""))));
               }
               else if (TagType.COMPLIANCE.getName().equalsIgnoreCase(params.getString(TAG_TYPE))){
                   send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", TagConfigStore.getStore().getItemsByTagType(TagType.COMPLIANCE)));
               }

        } else {

            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", ObjectConfigStore.getStore().getTags(TagType.OBJECT.getName(), "")));

        }
    }

    private void updateInstanceTags(final RoutingContext routingContext) {
        try {
            final JsonObject entity = routingContext.body().asJsonObject();

            final JsonArray ids = new JsonArray();

            final ArrayList<Future<Void>> futures = new ArrayList<>();

            // each key is "<metric id>¡°<object type>"
            for (final Map.Entry<String,Object> entry : entity.getMap().entrySet()) {
                final Promise<Void> promise = Promise.promise();
                // The key is split on the same separator getInstances uses when it builds keys.
                final String[] tokens = entry.getKey().split("¡°");
                final JsonObject metric = MetricConfigStore.getStore().getItem(CommonUtil.getLong(tokens[0]));
                // The request's instance list replaces the metric's stored objects. The metric id
                // is recorded for the refresh after all saves, and each entry adds one promise.
                metric.getJsonObject("metric.context").put("objects", entry.getValue());

                ids.add(CommonUtil.getLong(tokens[0]));

                futures.add(promise.future());

                final JsonArray instances = metric.getJsonObject("metric.context").getJsonArray("objects");


                for (int i = 0; i < instances.size(); i++) {
                    final JsonObject instance = instances.getJsonObject(i);
                    if (instance.containsKey("instance.tags")) {
                        // Each instance's tag list is passed to the tag store with the Instance
                        // type and replaced by what the store returns, which is what the metric
                        // saves.
                        instance.put("instance.tags", TagConfigStore.getStore().addItems(instance.getJsonArray("instance.tags"), TagType.INSTANCE.getName(), "1"));
                    }
                }

                metric.getJsonObject("metric.context").put("objects", instances);

                // The tag cache gets the raw request array. The instance type comes from the
                // metric plugin when NMSConstants maps it, otherwise from the second part of the
                // key.
                TagCacheStore.getStore().updateInstanceTags(CommonUtil.getLong(tokens[0]), entity.getJsonArray(entry.getKey()), NMSConstants.INSTANCE_TYPES.getOrDefault(metric.getString("metric.plugin"), tokens[1]));

                // The save records the caller's user name and remote host, and its outcome
                // completes or fails this entry's promise.
                Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", metric.getLong("id")), metric, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {
                    if (result.succeeded()) {
                        promise.complete();
                    } else {
                        promise.fail(result.cause().getMessage());
                    }
                });


            }

            // join waits for every save to finish, success or failure, before replying. An empty
            // body leaves no ids, so the reply is an immediate success with an empty array;
            // otherwise the metric store is refreshed for the saved ids first.
            Future.join(futures).onComplete(result -> {
                if (!ids.isEmpty()) {
                    MetricConfigStore.getStore().updateItems(ids).onComplete(results -> {
                        if (result.succeeded()) {
                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", ids));
                        } else {
                            APIUtil.sendResponse(new Exception(result.cause().getMessage(), result.cause()), routingContext);
                        }
                    });
                } else if (result.succeeded()) {
                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", ids));
                } else {
                    APIUtil.sendResponse(new Exception(result.cause().getMessage(), result.cause()), routingContext);
                }

            });
        } catch (final Exception exception) {
            LOGGER.error(exception);

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void getInstances(final RoutingContext routingContext) {

        try {
            // Metrics are fetched for the object id in the path; metrics without instances are
            // skipped.
            final List<JsonObject>metricConfigs = MetricConfigStore.getStore().getItemsByObject(CommonUtil.getLong(routingContext.request().getParam("id")));
            final JsonObject result = new JsonObject();
            for (final JsonObject metric : metricConfigs) {
                final var context = metric.getJsonObject("metric.context");
                final JsonArray instances = context.getJsonArray("objects");
                if (instances == null || instances.isEmpty()) {
                    continue;
                }
                for (int i = 0; i < instances.size(); i++) {
                    final JsonObject instance = instances.getJsonObject(i);
                    if (instance.containsKey("instance.tags")) {
                        // Stored tag references on each instance are swapped for the tag items
                        // from the tag store before the instances are returned.
                        instance.put("instance.tags", TagConfigStore.getStore().getItems(instance.getJsonArray("instance.tags")));
                    }
                }

                // Example: metric 42 whose first instance has object.type interface is keyed as
                // 42, the separator, then interface; only the first instance's type counts.
                result.put(metric.getLong("id") + "¡°" + context.getJsonArray("objects").getJsonObject(0).getString("object.type"), context.getJsonArray("objects"));

            }

            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", result));
        } catch (final Exception exception) {
            LOGGER.error(exception);

            APIUtil.sendResponse(exception, routingContext);
        }
    }


    public enum TagType{
        OBJECT("Object"),
        INSTANCE("Instance"),
        COMPLIANCE("Compliance");

        /**
         * Exact-name lookup; unlike the comparisons in getTags it is case-sensitive, and unknown
         * names give null.
         */
        private static final Map<String, TagType > VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(TagType::getName, e -> e)));
        private final String name;

        TagType(final String name){
            this.name = name;
        }

        public static TagType valueOfName(final String name){
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }


}
