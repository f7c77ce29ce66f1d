package com.ixnemex.visualization;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RemoteEventProcessorCacheStore;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

// a widget saved through the API is rendered for a UI session (ui.action.visualization.render) from the metrics written for an object
class VisualizationRenderTest {

    private static final Logger LOGGER = new Logger(VisualizationRenderTest.class, "test", "Visualization Render Test");

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    @Test
    void metricWidgetsAreRenderedToTheSession() throws Exception {

        TestSupport.api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(new JsonObject().put("object.type", "Ping").put("object.category", "Other")
                .put("object.ip", "127.0.0.40").put("object.target", "127.0.0.40").put("object.name", "render-test").put("object.discovery.method", "REMOTE")
                .put("object.context", new JsonObject().put("ping.check.status", "no")))));

        TestSupport.until(() -> ObjectConfigStore.getStore().getItemByIP("127.0.0.40") != null && !RemoteEventProcessorCacheStore.getStore().getActiveDatastoreProcessor().isEmpty());

        final var id = ObjectConfigStore.getStore().getItemByIP("127.0.0.40");

        TestSupport.until(() -> MetricConfigStore.getStore().getItemsByObject(id).stream().anyMatch(item -> "availability".equals(item.getString("metric.plugin"))));

        final var metric = MetricConfigStore.getStore().getItemsByObject(id).stream().filter(item -> "availability".equals(item.getString("metric.plugin"))).findFirst().orElseThrow();

        // two polls ten minutes apart: two intervals of a chart
        for (final var poll : new long[][]{{600, 12}, {0, 20}}) {

            Bootstrap.vertx().eventBus().publish("metric.poll.response", new JsonObject().mergeIn(metric).put("plugin.id", 0).put("object.id", ObjectConfigStore.getStore().getObjectId(id))
                    .put("status", "succeed").put("event.timestamp", DateTimeUtil.currentSeconds() - poll[0]).put("result", new JsonObject().put("status", "Up").put("ping.latency.ms", poll[1])));
        }

        final var grid = render(widget("Grid", id), 1);

        assertEquals(ObjectConfigStore.getStore().getObjectId(id), grid.getJsonObject(0).getInteger("monitor"));

        assertEquals(20, grid.getJsonObject(0).getLong("ping.latency.ms^max"));

        assertEquals(2, render(widget("Chart", id), 2).size());
    }

    private static long widget(final String category, final long object) throws Exception {

        final var widget = new JsonObject().put("visualization.name", "render-" + category).put("visualization.category", category).put("visualization.type", category.equals("Chart") ? "Line" : category)
                .put("visualization.timeline", new JsonObject().put("relative.timeline", "-24h"))
                .put("visualization.data.sources", new JsonArray().add(new JsonObject().put("type", "metric").put("visualization.result.by", new JsonArray().add("monitor"))
                        .put("filters", new JsonObject().put("data.filter", new JsonObject()).put("result.filter", new JsonObject()).put("drill.down.filter", new JsonObject()))
                        .put("data.points", new JsonArray().add(new JsonObject().put("data.point", "ping.latency.ms").put("aggregator", "max").put("entity.type", "Monitor").put("entities", new JsonArray().add(object))))));

        return new JsonObject(TestSupport.api("POST", "/api/v1/visualization/widgets", widget).body()).getLong("id");
    }

    // renders the widget for a new session (a session's result is cached) until the result holds the expected rows, which the datastore has once it flushed the writes
    private static JsonArray render(final long widget, final int rows) throws Exception {

        final var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);

        var result = new JsonArray();

        for (var attempt = 0; result.size() < rows && System.nanoTime() < deadline; attempt++) {

            final var session = "render-" + widget + "-" + attempt;

            final var replies = new LinkedBlockingQueue<JsonObject>();

            final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event." + session, message -> replies.add(message.body()));

            Bootstrap.vertx().eventBus().send("ui.action.visualization.render", new JsonObject().put("id", widget).put("session-id", session).put("user.name", "admin").put("ui.event.uuid", session));

            for (var reply = replies.poll(20, TimeUnit.SECONDS); reply != null; reply = replies.poll(20, TimeUnit.SECONDS)) {

                if ("ui.action.visualization.render".equals(reply.getString("event.type"))) {

                    result = VisualizationConstants.unpack(Buffer.buffer(reply.getJsonObject("event.context").getBinary("result")), LOGGER, false, null, false, true).getJsonArray("result", new JsonArray());

                    break;
                }
            }

            consumer.unregister();

            Thread.sleep(1000);
        }

        assertEquals(rows, result.size(), result.encode());

        return result;
    }
}
