/*
 * Serves the compliance-benchmark REST API on the "compliance-benchmarks" endpoint, backed by the
 * benchmark config store. It overrides the base class hooks. The reference and count hooks scan
 * the compliance policy store for policies whose context names a benchmark id. The create and
 * update hooks pass the request body through qualify, which registers its tags with the tag store.
 * The single and list read hooks swap stored tag values for the tag store's items before replying.
 * The tag field is always written through the tag store on the way in and read through it on the
 * way out.
 */
package com.ixnemex.api;

import com.ixnemex.store.ComplianceBenchmarkConfigStore;
import com.ixnemex.store.CompliancePolicyConfigStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class ComplianceBenchmark extends AbstractAPI {

    protected ComplianceBenchmark() {

        super("compliance-benchmarks", ComplianceBenchmarkConfigStore.getStore(), LOGGER);

    }

    /**
     * Static, so it is set when the class loads and is already usable by the constructor above
     * despite coming later in the text.
     */
    private static final Logger LOGGER = new Logger(ComplianceBenchmark.class, "api", "Compliance Benchmark API");

    public static final String COMPLIANCE_BENCHMARK_NAME = "compliance.benchmark.name";
    public static final String COMPLIANCE_BENCHMARK_TAGS = "compliance.benchmark.tags";
    public static final String COMPLIANCE_BENCHMARK_RULE_GROUPS = "compliance.benchmark.rule.groups";
    public static final String COMPLIANCE_BENCHMARK_RULES = "compliance.benchmark.rules";
    public static final String COMPLIANCE_BENCHMARK_RULE_IDS = "compliance.benchmark.rule.ids";

    @Override
    public void init(final Router router) {

        try {

            super.init(router);

            /*
             * reference api
             */

            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

    }

    /**
     * Adds an entry for every policy whose context benchmark matches the request id, ignoring
     * case, with the policy's name, description and resolved tags. The compliance-policy key is
     * set only when at least one policy matches. Errors are logged, and the future still succeeds
     * with the result as it stands.
     */
    @Override
    protected Future<JsonObject> getReferencesPreHook(final RoutingContext routingContext, final JsonObject result) {

        try {


            final JsonArray references = new JsonArray();

            final JsonArray policies = CompliancePolicyConfigStore.getStore().getItems();

            if (!policies.isEmpty()) {

                for (int index = 0; index < policies.size(); index++) {

                    final JsonObject reference = new JsonObject();

                    final JsonObject policy = policies.getJsonObject(index);

                    if (policy.getJsonObject("compliance.policy.context").containsKey("compliance.policy.benchmark") && policy.getJsonObject("compliance.policy.context").getString("compliance.policy.benchmark").equalsIgnoreCase(routingContext.request().getParam("id"))) {

                        reference.put("compliance.policy.name", policy.getString("compliance.policy.name"));

                        reference.put("compliance.policy.description", policy.getString("compliance.policy.description"));

                        reference.put("compliance.policy.tags", TagConfigStore.getStore().getItems(policy.getJsonArray("compliance.policy.tags")));

                        references.add(reference);
                    }

                }

                if (!references.isEmpty()) {

                    result.put(APIConstants.Entity.COMPLIANCE_POLICY.getName(), references);
                }

            }


        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return Future.succeededFuture(result);
    }

    /**
     * Counts the policies naming each benchmark by comparing every benchmark with every policy.
     * For example, with benchmarks A and B and two policies naming A, the counts become A=2 and
     * B=0; benchmarks with no policies still get a zero entry.
     */
    @Override
    protected Future<JsonObject> getEntityCountPreHook(final JsonObject entityCount) {

        final Promise<JsonObject> promise = Promise.promise();

        try {

            final JsonArray benchmarks = ComplianceBenchmarkConfigStore.getStore().getItems();

            final JsonArray policies = CompliancePolicyConfigStore.getStore().getItems();

            for (int index = 0; index < benchmarks.size(); index++) {

                int result = 0;

                final String benchmark = benchmarks.getJsonObject(index).getString("id");

                for (int polIndex = 0; polIndex < policies.size(); polIndex++) {

                    final JsonObject policy = policies.getJsonObject(polIndex);

                    if (policy.getJsonObject("compliance.policy.context").containsKey("compliance.policy.benchmark") && policy.getJsonObject("compliance.policy.context").getString("compliance.policy.benchmark").equalsIgnoreCase(benchmark)) {

                        result++;
                    }

                }
                entityCount.put(benchmark, result);
            }

            promise.complete(entityCount);

        } catch (final Exception exception) {

            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }

    @Override
    protected Future<JsonObject> beforeCreate(final RoutingContext routingContext) {

        return qualify(routingContext, "create");
    }

    /**
     * Mutates the parsed request body in place and completes with it. Only the "create" and
     * "update" modes are handled, and each caller passes one of them.
     */
    private Future<JsonObject> qualify(final RoutingContext routingContext, final String mode) {

        final Promise<JsonObject> promise = Promise.promise();

        final JsonObject request = routingContext.body().asJsonObject();

        if (mode.equalsIgnoreCase("create") || mode.equalsIgnoreCase("update")) {

            // Passes the submitted tags to the tag store with the compliance tag type and stores
            // its returned value back under the same key.
            request.put(COMPLIANCE_BENCHMARK_TAGS, TagConfigStore.getStore().addItems(request.getJsonArray(COMPLIANCE_BENCHMARK_TAGS), Tag.TagType.COMPLIANCE.getName(), "1"));

            promise.complete(request);

        }

        return promise.future();
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {

        return qualify(routingContext, "update");
    }

    /**
     * Each row's tags are replaced in place with the tag store's items before the whole list is
     * sent with response code 200. Errors are only logged, and the returned future succeeds either
     * way.
     */
    @Override
    protected Future<Void> afterGetAll(final JsonArray result, final RoutingContext routingContext) {

        try {

            final JsonArray benchmarks = new JsonArray();

            for (int index = 0; index < result.size(); index++) {

                final JsonObject json = result.getJsonObject(index);

                json.put(COMPLIANCE_BENCHMARK_TAGS, TagConfigStore.getStore().getItems(json.getJsonArray(COMPLIANCE_BENCHMARK_TAGS)));

                benchmarks.add(json);

            }

            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put(
                    "result", benchmarks));

        } catch (final Exception exception) {

            LOGGER.error(exception);

        }

        return Future.succeededFuture();
    }

    @Override
    protected Future<Void> afterGet(JsonObject result, final RoutingContext routingContext) {

        try {

            // Puts the fields into a new top-level object, so resolving the tags below does not
            // overwrite the tag field of the object that was passed in.
            result = new JsonObject().mergeIn(result);

            send(routingContext, new JsonObject().put("response-code", 200).put(
                            "status", "succeed")
                    .put("result", result.put(COMPLIANCE_BENCHMARK_TAGS, TagConfigStore.getStore().getItems(result.getJsonArray(COMPLIANCE_BENCHMARK_TAGS)))));

        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }

        return Future.succeededFuture();
    }

}
