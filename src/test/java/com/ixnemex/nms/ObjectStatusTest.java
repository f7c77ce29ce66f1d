package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.ixnemex.TestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The status of a provisioned ping monitor comes from its own polls: with the ping check on from the availability metric
 * (fping), with it off from the object status metric (plugin-engine worker).
 */
class ObjectStatusTest {

    @Test
    void pollsTheStatusOfAReachableMonitorToUp() throws Exception {

        TestApp.start();

        // the first poll answer of each object, as ResponseProcessor hands it on to the metric enricher
        final Map<String, JsonObject> polls = new ConcurrentHashMap<>();

        final Handler<DeliveryContext<Object>> interceptor = context -> {

            if ("metric.enricher".equals(context.message().address()) && context.message().body() instanceof JsonObject response) {

                polls.putIfAbsent(response.getString("object.ip", "") + " " + response.getString("metric.plugin"), response.copy());
            }

            context.next();
        };

        Bootstrap.vertx().eventBus().addOutboundInterceptor(interceptor);

        try {

            for (final var ping : new String[][]{{"127.0.0.60", "yes"}, {"127.0.0.61", "no"}}) {

                api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(new JsonObject().put("object.type", "Ping").put("object.category", "Other")
                        .put("object.ip", ping[0]).put("object.target", ping[0]).put("object.name", "status-" + ping[0]).put("object.discovery.method", "REMOTE")
                        .put("object.context", new JsonObject().put("ping.check.status", ping[1])))));
            }

            final var deadline = System.currentTimeMillis() + 90000;

            while (!polls.containsKey("127.0.0.60 availability") || !polls.containsKey("127.0.0.61 object.status")) {

                assertTrue(System.currentTimeMillis() < deadline, "no status poll of the monitors reached the response processor: " + polls.keySet());

                Thread.sleep(500);
            }

            assertEquals("Up", polls.get("127.0.0.60 availability").getString("status"));

            assertEquals("Up", polls.get("127.0.0.61 object.status").getString("status"));

            assertEquals("Up", ObjectStatusCacheStore.getStore().getItem(ObjectConfigStore.getStore().getItemByIP("127.0.0.61")));

        } finally {

            Bootstrap.vertx().eventBus().removeOutboundInterceptor(interceptor);
        }
    }
}
