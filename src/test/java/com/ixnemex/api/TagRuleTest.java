package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.ixnemex.TestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tag rules saved through the REST API and run from the UI, on a Ping monitor (127.0.0.83) and on the instances of one
 * of its metrics; the Tag API lists and edits the tags.
 */
class TagRuleTest {

    private static final LinkedBlockingQueue<JsonObject> UI_EVENTS = new LinkedBlockingQueue<>();

    private static long object;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        object = TestSupport.ping("127.0.0.83", "tagged-monitor");

        Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.tag-ui", message -> UI_EVENTS.add(message.body()));
    }

    // saves a rule assigning (or unassigning) the tags to what matches the condition, runs it from the UI and returns the UI's message
    private static String run(final String operation, final String type, final String dataPoint, final String value, final String... tags) throws Exception {

        final var id = new JsonObject(api("POST", "/api/v1/settings/tag-rules", new JsonObject().put("tag.rule.name", type + "-" + value).put("tag.rule.type", type)
                .put("tag.rule.operation", operation).put("tag.rule.tags", new JsonArray(List.of((Object[]) tags))).put("tag.rule.inclusive.condition", "yes")
                .put("tag.rule.conditions", new JsonArray().add(new JsonObject().put("data.point", dataPoint).put("operator", "=").put("value", value).put("filter", "where")))).body()).getLong("id");

        // the rule as the API shows it counts what it matches
        assertEquals(1, new JsonObject(api("GET", "/api/v1/settings/tag-rules/" + id, new JsonObject()).body()).getJsonObject("result").getInteger("count"));

        UI_EVENTS.clear();

        Bootstrap.vertx().eventBus().send("ui.action.tag.rule.run", new JsonObject().put("id", id).put("session-id", "tag-ui").put("user.name", "admin"));

        return UI_EVENTS.poll(20, TimeUnit.SECONDS).getJsonObject("event.context").getString("message");
    }

    private static JsonObject instance(final String key) {

        try {

            return new JsonObject(api("GET", "/api/v1/settings/tags/instances/" + object, new JsonObject()).body()).getJsonObject("result").getJsonArray(key).getJsonObject(0);

        } catch (Exception exception) {

            throw new IllegalStateException(exception);
        }
    }

    private static JsonArray tags(final String type) throws Exception {

        return new JsonObject(api("GET", "/api/v1/settings/tags?filter=" + URLEncoder.encode(new JsonObject().put("tag.type", type).encode(), StandardCharsets.UTF_8), new JsonObject()).body()).getJsonArray("result");
    }

    // a monitor rule with a static tag and a dynamic one (the value of the monitor's name) tags the monitor it matches
    @Test
    void monitorTagRuleTagsTheMatchingMonitor() throws Exception {

        assertEquals("Tags have been applied Successfully!", run("Assign", "Monitor", "object.ip", "127.0.0.83", "env:lab", "name:{object.name}"));

        assertTrue(tags("Object").getList().containsAll(List.of("env:lab", "name:tagged-monitor")), tags("Object").encode());
    }

    // tags set on a metric instance through the Tag API, and an instance rule run on the instances of that type, show on the monitor's instances
    @Test
    void instanceTagsFromTheAPIAndARuleShowOnTheInstances() throws Exception {

        // a network service instance (port 22) of the monitor, as service discovery saves it
        final var saved = new CompletableFuture<Long>();

        Bootstrap.configDBService().save("metric", new JsonObject().put("metric.plugin", "network.service").put("metric.name", "Network Service").put("metric.object", object).put("metric.type", "Ping")
                .put("metric.state", "DISABLE").put("metric.discovery.method", "REMOTE").put("metric.polling.time", 300)
                .put("metric.context", new JsonObject().put("objects", new JsonArray().add(new JsonObject().put("object.name", "22").put("object.type", "network.service")))), "admin", "127.0.0.1",
                result -> MetricConfigStore.getStore().addItem(result.result()).onComplete(ignored -> saved.complete(result.result())));

        final var key = saved.get(10, TimeUnit.SECONDS) + "¡°network.service";

        assertEquals(200, api("PUT", "/api/v1/settings/tags/instance-tags/" + object, new JsonObject().put(key, new JsonArray()
                .add(new JsonObject().put("object.name", "22").put("object.type", "network.service").put("instance.tags", new JsonArray().add("port:ssh"))))).statusCode());

        assertEquals("Tags have been applied Successfully!", run("Assign", "network.service", "object.name", "22", "service:remote"));

        final var expected = new JsonArray().add("port:ssh").add("service:remote");

        TestSupport.until(() -> expected.equals(instance(key).getJsonArray("instance.tags")));

        final var instance = instance(key);

        assertTrue(tags("Instance").getList().containsAll(instance.getJsonArray("instance.tags").getList()), tags("Instance").encode());
    }

    // an unassign rule on a monitor that has no tags yet leaves it without them
    @Test
    void unassignRuleLeavesAnUntaggedMonitorUntagged() throws Exception {

        final var untagged = TestSupport.ping("127.0.0.84", "untagged-monitor");

        assertEquals("Tags have been applied Successfully!", run("Unassign", "Monitor", "object.ip", "127.0.0.84", "env:qa"));

        assertTrue(ObjectConfigStore.getStore().getItem(untagged).getJsonArray("object.tags", new JsonArray()).isEmpty(), ObjectConfigStore.getStore().getItem(untagged).encode());
    }
}
