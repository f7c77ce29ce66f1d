/*
 * Extends the generic CRUD API for tag rules with tag handling and match counts. On create, tags
 * written as name:{value} are moved into a separate dynamic-tag map, and the plain tags are
 * registered in the tag store, whose result replaces them in the body. On reads, resolveTags turns
 * both back into one flat list. Match counts come from sending a rule in test mode to the
 * tag.rule.run event-bus address and counting the entries in the reply's result array.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.store.TagRuleConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

public class TagRule extends AbstractAPI {

    public static final String TAG_RULE_NAME = "tag.rule.name";

    public static final String TAG_RULE_TYPE = "tag.rule.type";

    public static final String TAG_RULE_OPERATION = "tag.rule.operation";

    public static final String TAG_RULE_TAGS = "tag.rule.tags";

    public static final String TAG_RULE_DYNAMIC_TAGS = "tag.rule.dynamic.tags";

    public static final String TAG_RULE_CONDITIONS = "tag.rule.conditions";

    public static final String TAG_RULE_TRIGGERED_TIME = "tag.rule.triggered.time";

    public static final String TAG_RULE_INCLUSIVE_CONDITION = "tag.rule.inclusive.condition";

    public static final String TAG_RULE_TEST = "tag.rule.test";

    public static final String TAG_RULE_OPERATION_ASSIGN = "Assign";

    private static final Logger LOGGER = new Logger(TagRule.class, "api", "Tag Rule API");

    /**
     * The greedy group 1 takes everything up to the last ':{' that is followed by non-space text
     * and '}'; that text is group 2. So "a:{b}:{c}" gives the name "a:{b}" and the value "c".
     * Because find() is used, any text after the closing brace is ignored.
     */
    private static final Pattern PATTERN = Pattern.compile("(.*):\\{(\\S+)}");

    public TagRule() {
        super("tag-rules", TagRuleConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(Router router) {
        try {
            // Adds GET /tag-rules/:id/references after the generic routes; any exception is only
            // logged, not rethrown.
            super.init(router);
            //references
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Classifies each tag with PATTERN before the rule is stored. For ["linux", "env:{region}"],
     * TAG_RULE_TAGS becomes the tag store's result for ["linux"] and TAG_RULE_DYNAMIC_TAGS becomes
     * {"env":"region"}. A body without a tags array throws, which fails the returned future.
     */
    @Override
    protected Future<JsonObject> beforeCreate(final RoutingContext routingContext) {
        final Promise<JsonObject> promise = Promise.promise();
        try {
            JsonObject dynamicTags = new JsonObject();

            JsonArray staticTags = new JsonArray();

            var body = routingContext.body().asJsonObject();

            JsonArray tags = body.getJsonArray(TagRule.TAG_RULE_TAGS);

            if (!tags.isEmpty()) {
                for (int index = 0; index < tags.size(); index++) {
                    var tag = tags.getString(index);
                    var matcher = PATTERN.matcher(tag);
                    if (matcher.find() && matcher.groupCount() == 2) {
                        // A match with an empty name, such as ":{region}", lands in neither list;
                        // a repeated name keeps its last value.
                        if (matcher.group(1) != null && !matcher.group(1).isEmpty() && matcher.group(2) != null && !matcher.group(2).isEmpty()) {
                            dynamicTags.put(matcher.group(1), matcher.group(2));
                        }
                    } else {
                        staticTags.add(tag);
                    }
                }
            }

            // only static tags are added to the tag store

            body.put(TagRule.TAG_RULE_TAGS, TagConfigStore.getStore().addItems(staticTags, Tag.TagType.OBJECT.getName(), "1"));

            body.put(TagRule.TAG_RULE_DYNAMIC_TAGS, dynamicTags);

            promise.complete(body);

        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }
        return promise.future();
    }

    /**
     * Resolves to an object that maps each rule id, as a string, to the size of its test run's
     * result array. Every reply path completes that rule's promise, using 0 for a failed request,
     * a non-succeed status or an exception, so one bad rule does not hold back the rest. With no
     * rules, Future.all over the empty list completes with an empty object.
     */
    @Override
    protected Future<JsonObject> getEntityCountPreHook(final JsonObject response) {

        final Promise<JsonObject> future = Promise.promise();
        try {
            JsonArray rules = TagRuleConfigStore.getStore().getItems();

            final ArrayList<Future<String>> futures = new ArrayList<>();

            for (int index = 0; index < rules.size(); index++) {

                JsonObject rule = rules.getJsonObject(index);

                Promise<String> promise = Promise.promise();

                futures.add(promise.future());

                // The test flag is put on the rule object itself before it is sent.
                Bootstrap.vertx().eventBus().request("tag.rule.run", rule.put(TagRule.TAG_RULE_TEST, true), reply -> {
                    try {
                        if (reply.succeeded()) {
                            JsonObject result = (JsonObject) reply.result().body();
                            if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {
                                // The result is encoded as "id#count" so the joined list can be
                                // split back below: id 7 with five results gives "7#5", which
                                // becomes the entry "7":5.
                                promise.complete(rule.getLong("id") + "#" + result.getJsonArray("result").size());
                            } else {
                                promise.complete(rule.getLong("id") + "#" + 0);
                            }
                        } else {
                            promise.complete(rule.getLong("id") + "#" + 0);
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                        promise.complete(rule.getLong("id") + "#" + 0);
                    }
                });
            }

            Future.all(futures).onComplete(handle -> {
                if (handle.succeeded()) {
                    JsonObject rulesCount = new JsonObject();
                    CompositeFuture compositeFuture = handle.result();
                    for (Object item : compositeFuture.list()) {
                        var tokens = CommonUtil.getString(item).split("#");
                        rulesCount.put(tokens[0], CommonUtil.getInteger(tokens[1]));
                    }
                    future.complete(rulesCount);
                } else {
                    LOGGER.error(handle.cause());
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return future.future();
    }

    /**
     * Swaps stored tag references for readable tags in every rule, then sends the list with code
     * 200. An exception while resolving sends an error response through APIUtil instead.
     */
    @Override
    protected Future<Void> afterGetAll(final JsonArray rules, final RoutingContext routingContext) {

        try {
            for (int index = 0; index < rules.size(); index++) {
                resolveTags(rules.getJsonObject(index));
            }

            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                    .put("result", rules));
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
        return Future.succeededFuture();
    }

    /**
     * Tags are resolved first, so the rule sent to tag.rule.run already carries readable tags. The
     * answer is sent asynchronously, after the test run, and holds the rule plus a count field
     * equal to the size of the run's result array. Every failure path still answers 200 with
     * status succeed and count 0. The returned future completes before that answer is sent, and
     * the test flag set on the rule stays in the response.
     */
    @Override
    protected Future<Void> afterGet(final JsonObject rule, final RoutingContext routingContext) {
        try {
            // resolve tags
            resolveTags(rule);

            Bootstrap.vertx().eventBus().request("tag.rule.run", rule.put(TagRule.TAG_RULE_TEST, true), reply -> {
                try {
                    if (reply.succeeded()) {
                        JsonObject result = (JsonObject) reply.result().body();
                        if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {
                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                                    .put("result", rule.put("count", result.getJsonArray("result").size())));
                        } else {
                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                                    .put("result", rule.put("count", 0)));
                        }
                    } else {
                        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                                .put("result", rule.put("count", 0)));
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                            .put("result", rule.put("count", 0)));
                }
            });

        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
        return Future.succeededFuture();
    }

    /**
     * Reverses beforeCreate in place: stored tags are looked up in the tag store, then each
     * dynamic entry is appended as name:{value}, so {"env":"region"} adds "env:{region}".
     * TAG_RULE_DYNAMIC_TAGS itself stays on the rule.
     */
    private void resolveTags(final JsonObject rule) {

        // resolve static tags

        JsonArray tags = TagConfigStore.getStore().getItems(rule.getJsonArray(TAG_RULE_TAGS));


        if (rule.containsKey(TAG_RULE_DYNAMIC_TAGS) && !rule.getJsonObject(TAG_RULE_DYNAMIC_TAGS).isEmpty()) {
            for (Map.Entry<String, Object> entry : rule.getJsonObject(TAG_RULE_DYNAMIC_TAGS).getMap().entrySet()) {
                tags.add(entry.getKey() + ":" + "{" + entry.getValue() + "}");
            }
        }

        rule.put(TAG_RULE_TAGS, tags);

    }

}
