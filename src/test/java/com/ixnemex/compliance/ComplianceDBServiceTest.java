package com.ixnemex.compliance;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.store.CompliancePolicyCacheStore;
import com.ixnemex.store.ConfigurationCacheStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CodecUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;
import io.vertx.junit5.VertxExtension;
import io.vertx.junit5.VertxTestContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;

@ExtendWith(VertxExtension.class)
class ComplianceDBServiceTest {

    private static WebClient client;

    private static String token;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        client = WebClient.create(Bootstrap.vertx());

        token = client.postAbs(TestApp.URL + "/api/v1/token").sendJsonObject(new JsonObject().put("user.name", "admin").put("user.password", "admin"))
                .toCompletionStage().toCompletableFuture().get().bodyAsJsonObject().getString("access.token");
    }

    private static Future<Long> create(final String entity, final JsonObject body) {

        return client.requestAbs(HttpMethod.POST, TestApp.URL + "/api/v1/settings/" + entity).bearerTokenAuthentication(token).sendJsonObject(body).map(response -> response.bodyAsJsonObject().getLong("id"));
    }

    // a config document saved and loaded into its store, as object provisioning and config.create do
    private static Future<Long> save(final String collection, final JsonObject document) {

        final Promise<Long> promise = Promise.promise();

        Bootstrap.configDBService().save(collection, document, "admin", "127.0.0.1", promise);

        return promise.future().compose(id -> ("object".equals(collection) ? ObjectConfigStore.getStore().addItem(id) : ConfigurationConfigStore.getStore().addItem(id)).map(id));
    }

    private static Future<Integer> countTrail(final long policy) {

        final Promise<JsonObject> promise = Promise.promise();

        Bootstrap.complianceDBService().get(ComplianceConstants.TABLE_COMPLIANCE_TRAIL, new JsonObject().put("transform", false)
                .put("query", "SELECT count(*) AS total FROM tbl_compliance_trail WHERE compliance_policy_id = " + policy), promise);

        return promise.future().map(result -> result.getJsonArray("result").getJsonObject(0).getInteger("total"));
    }

    @Test
    void ruleEngineSavesAPolicyRunThatThePolicyCacheStoreQueriesBack(final VertxTestContext context) {

        final var objectId = ObjectConfigStore.getStore().getNextObjectId();

        final var ids = new JsonObject();

        save("object", new JsonObject().put("object.id", objectId).put("object.name", "compliance-router").put("object.ip", "127.0.0.11").put("object.target", "127.0.0.11").put("object.category", "Network")).compose(object -> {

            ids.put("object", object);

            return save("configuration", new JsonObject().put("config.object", objectId).put("config.management.status", "yes").put("object.category", "Network").put("object.name", "compliance-router"));

        }).compose(configuration -> {

            // the running config a backup leaves in the cache store
            ConfigurationCacheStore.getStore().updateRecentRunningBackupRecords(objectId, CodecUtil.compress("hostname compliance-router\n"));

            return create("compliance-rules", new JsonObject().put("compliance.rule.name", "hostname is set").put("compliance.rule.tags", new JsonArray()).put("compliance.rule.severity", "HIGH")
                    .put("compliance.rule.context", new JsonObject().put("compliance.rule.check.type", "Config File").put("compliance.rule.check.category", "BASIC")
                            .put("compliance.rule.conditions", new JsonArray().add(new JsonObject().put("condition", "contain").put("result.pattern", "hostname \\S+").put("operator", "and")))));

        }).compose(rule -> {

            ids.put("rule", rule);

            return create("compliance-benchmarks", new JsonObject().put("compliance.benchmark.name", "router benchmark").put("compliance.benchmark.tags", new JsonArray()).put("compliance.benchmark.rule.ids", new JsonArray().add(rule)));

        }).compose(benchmark -> create("compliance-policies", new JsonObject().put("compliance.policy.name", "router policy").put("compliance.policy.tags", new JsonArray()).put("compliance.policy.category", "Network")
                .put("compliance.policy.context", new JsonObject().put("entity.type", "Monitor").put("entities", new JsonArray().add(ids.getLong("object")))
                        .put("compliance.policy.benchmark", benchmark).put("compliance.policy.config.file.type", "running.config")))

        ).onComplete(context.succeeding(policy -> {

            // the manager tells the UI that the run is over once the rule engine has sent its saves
            final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("ui.event");

            consumer.handler(message -> {

                final var event = message.body();

                if ("compliance.policy.state.change".equals(event.getString("event.type")) && event.getJsonObject("event.context").getLong("id").equals(policy) && "Not Running".equals(event.getJsonObject("event.context").getString("state"))) {

                    consumer.unregister();

                    // drop what the rule engine cached itself; the store then reloads the saved rows until they come back
                    CompliancePolicyCacheStore.getStore().deleteItem(policy);

                    Bootstrap.vertx().setPeriodic(200, timer -> {

                        final var status = CompliancePolicyCacheStore.getStore().getLastScanStatus(policy, objectId, ids.getLong("rule"));

                        if (status == null) {

                            CompliancePolicyCacheStore.getStore().initStore();

                        } else {

                            Bootstrap.vertx().cancelTimer(timer);

                            context.verify(() -> assertEquals(ComplianceConstants.RuleStatus.SUCCEEDED.getType(), status));

                            deletePolicy(context, policy, ids.getLong("object"));
                        }
                    });
                }
            });

            Bootstrap.vertx().eventBus().send("ui.action.compliance.policy.run", new JsonObject().put("id", policy).put("user.name", "admin"));
        }));
    }

    // deleting the policy (once its object is unassigned) through the API deletes its results
    private static void deletePolicy(final VertxTestContext context, final long policy, final long object) {

        final var path = TestApp.URL + "/api/v1/settings/compliance-policies/" + policy;

        client.requestAbs(HttpMethod.PUT, path + "/unassign").bearerTokenAuthentication(token).sendJsonObject(new JsonObject().put("ids", new JsonArray().add(object)))
                .compose(unassigned -> client.requestAbs(HttpMethod.DELETE, path).bearerTokenAuthentication(token).send()).onComplete(context.succeeding(response -> {

            context.verify(() -> assertEquals(200, response.statusCode(), response.bodyAsString()));

            Bootstrap.vertx().setPeriodic(200, timer -> countTrail(policy).onComplete(context.succeeding(rows -> {

                if (rows == 0) {

                    Bootstrap.vertx().cancelTimer(timer);

                    context.completeNow();
                }
            })));
        }));
    }

    // CLI rules run their command on the device (an SSH server on loopback, Apache MINA SSHD running commands in a shell): the output passes one rule and fails the other
    @Test
    void cliRulesPassOrFailOnTheCommandOutputOfTheDevice() throws Exception {

        final var server = TestSupport.sshServer("127.0.0.97", "tester");

        try {

            final var profile = new JsonObject(api("POST", "/api/v1/settings/credential-profiles", new JsonObject().put("credential.profile.name", "compliance-ssh").put("credential.profile.protocol", "SSH")
                    .put("credential.profile.context", new JsonObject().put("username", "tester").put("password", "secret"))).body()).getLong("id");

            final var objectId = ObjectConfigStore.getStore().getNextObjectId();

            final var object = save("object", new JsonObject().put("object.id", objectId).put("object.name", "cli-router").put("object.discovery.method", "REMOTE").put("object.ip", "127.0.0.97").put("object.target", "127.0.0.97").put("object.category", "Network"))
                    .compose(id -> save("configuration", new JsonObject().put("config.object", objectId).put("config.management.status", "yes").put("object.category", "Network").put("object.name", "cli-router")
                            .put("config.credential.profile", profile).put("config.context", new JsonObject().put("port", server.getPort()))).map(id)).toCompletionStage().toCompletableFuture().get();

            final var rules = new JsonArray();

            for (final var pattern : new String[]{"hostname cli-\\S+", "hostname core-\\S+"}) {

                rules.add(new JsonObject(api("POST", "/api/v1/settings/compliance-rules", new JsonObject().put("compliance.rule.name", "cli " + pattern).put("compliance.rule.tags", new JsonArray()).put("compliance.rule.severity", "HIGH")
                        .put("compliance.rule.context", new JsonObject().put("compliance.rule.check.type", "CLI").put("compliance.rule.check.category", "BASIC").put("compliance.rule.command", "echo hostname cli-router")
                                .put("compliance.rule.conditions", new JsonArray().add(new JsonObject().put("condition", "contain").put("result.pattern", pattern).put("operator", "and"))))).body()).getLong("id"));
            }

            final var benchmark = new JsonObject(api("POST", "/api/v1/settings/compliance-benchmarks", new JsonObject().put("compliance.benchmark.name", "cli benchmark").put("compliance.benchmark.tags", new JsonArray())
                    .put("compliance.benchmark.rule.ids", rules)).body()).getLong("id");

            final var policy = new JsonObject(api("POST", "/api/v1/settings/compliance-policies", new JsonObject().put("compliance.policy.name", "cli policy").put("compliance.policy.tags", new JsonArray()).put("compliance.policy.category", "Network")
                    .put("compliance.policy.context", new JsonObject().put("entity.type", "Monitor").put("entities", new JsonArray().add(object)).put("compliance.policy.benchmark", benchmark)
                            .put("compliance.policy.config.file.type", "running.config"))).body()).getLong("id");

            Bootstrap.vertx().eventBus().send("ui.action.compliance.policy.run", new JsonObject().put("id", policy).put("user.name", "admin"));

            until(() -> CompliancePolicyCacheStore.getStore().getLastScanStatus(policy, objectId, rules.getLong(0)) != null && CompliancePolicyCacheStore.getStore().getLastScanStatus(policy, objectId, rules.getLong(1)) != null);

            assertEquals(ComplianceConstants.RuleStatus.SUCCEEDED.getType(), CompliancePolicyCacheStore.getStore().getLastScanStatus(policy, objectId, rules.getLong(0)));

            assertEquals(ComplianceConstants.RuleStatus.FAILED.getType(), CompliancePolicyCacheStore.getStore().getLastScanStatus(policy, objectId, rules.getLong(1)));

        } finally {

            server.stop(true);
        }
    }
}
