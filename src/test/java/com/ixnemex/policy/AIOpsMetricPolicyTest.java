package com.ixnemex.policy;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.DateTimeUtil;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A Forecast policy on a monitor's metric: the datastore reports the polls it stores (DATA_FLUSH), the AIOps policy manager
 * asks it for the metric's trend and the inspector raises the alert when the forecast runs ahead of the current value.
 */
class AIOpsMetricPolicyTest {

    @Test
    void risingMetricRaisesTheForecastAlert() throws Exception {

        TestApp.start();

        api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(new JsonObject().put("object.type", "Ping").put("object.category", "Other")
                .put("object.ip", "127.0.0.14").put("object.target", "127.0.0.14").put("object.name", "forecast-test").put("object.discovery.method", "REMOTE")
                .put("object.context", new JsonObject().put("ping.check.status", "no")))));

        until(() -> ObjectConfigStore.getStore().getItemByIP("127.0.0.14") != null && Bootstrap.getDeployedVerticles().keySet().stream().anyMatch(key -> key.startsWith("MetricDatastore "))
                && MetricConfigStore.getStore().getItemsByObject(ObjectConfigStore.getStore().getItemByIP("127.0.0.14")).stream().anyMatch(item -> "availability".equals(item.getString("metric.plugin"))));

        final var id = ObjectConfigStore.getStore().getItemByIP("127.0.0.14");

        final var metric = MetricConfigStore.getStore().getItemsByObject(id).stream().filter(item -> "availability".equals(item.getString("metric.plugin"))).findFirst().orElseThrow();

        // critical when the current value is more than 5 ms below the forecast
        assertEquals(200, api("POST", "/api/v1/settings/metric-policies", new JsonObject().put("policy.name", "latency-forecast").put("policy.type", "Forecast")
                .put("policy.context", new JsonObject().put("metric", "ping.latency.ms").put("policy.trigger.time", 300).put("entity.type", "Monitor").put("entities", new JsonArray().add(id)).put("threshold.type", "absolute")
                        .put("policy.severity", new JsonObject().put("CRITICAL", new JsonObject().put("policy.condition", "below").put("policy.threshold", 5))))).statusCode());

        // a poll every 15 minutes (the forecast's interval), the latency rising by 10 ms each: now 40 ms, forecast 50 ms
        final var now = DateTimeUtil.currentSeconds();

        for (var poll = 0; poll < 4; poll++) {

            Bootstrap.vertx().eventBus().publish("metric.poll.response", new JsonObject().mergeIn(metric).put("plugin.id", 0).put("object.id", ObjectConfigStore.getStore().getObjectId(id))
                    .put("status", "succeed").put("event.timestamp", now - 2700 + poll * 900L).put("result", new JsonObject().put("status", "Up").put("ping.latency.ms", 10 + poll * 10)));
        }

        final var deadline = System.currentTimeMillis() + 60000;

        while (!"CRITICAL".equals(severity(id)) && System.currentTimeMillis() < deadline) {

            Thread.sleep(1000);
        }

        assertEquals("CRITICAL", severity(id));
    }

    private static String severity(final long id) {

        final var alert = MetricPolicyCacheStore.getStore().getItems(new JsonArray().add(id)).get(id + "``||``Forecast``||``ping.latency.ms");

        return alert != null ? alert.getString("severity") : null;
    }
}
