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
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// widgets and reports saved through the API are rendered for a UI session (ui.action.visualization.render) from the
// metric, availability and event records written for an object
class VisualizationRenderTest {

    private static final Logger LOGGER = new Logger(VisualizationRenderTest.class, "test", "Visualization Render Test");

    private static long object;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        TestSupport.api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(new JsonObject().put("object.type", "Ping").put("object.category", "Other")
                .put("object.ip", "127.0.0.40").put("object.target", "127.0.0.40").put("object.name", "render-test").put("object.discovery.method", "REMOTE")
                .put("object.context", new JsonObject().put("ping.check.status", "no")))));

        TestSupport.until(() -> ObjectConfigStore.getStore().getItemByIP("127.0.0.40") != null && !RemoteEventProcessorCacheStore.getStore().getActiveDatastoreProcessor().isEmpty());

        object = ObjectConfigStore.getStore().getItemByIP("127.0.0.40");

        TestSupport.until(() -> MetricConfigStore.getStore().getItemsByObject(object).stream().anyMatch(item -> "availability".equals(item.getString("metric.plugin"))));

        final var metric = MetricConfigStore.getStore().getItemsByObject(object).stream().filter(item -> "availability".equals(item.getString("metric.plugin"))).findFirst().orElseThrow();

        // two polls ten minutes apart: two intervals of a chart
        for (final var poll : new long[][]{{600, 12}, {0, 20}}) {

            Bootstrap.vertx().eventBus().publish("metric.poll.response", new JsonObject().mergeIn(metric).put("plugin.id", 0).put("object.id", ObjectConfigStore.getStore().getObjectId(object))
                    .put("status", "succeed").put("event.timestamp", DateTimeUtil.currentSeconds() - poll[0]).put("result", new JsonObject().put("status", "Up").put("ping.latency.ms", poll[1])));
        }
    }

    @Test
    void widgetsAreRenderedToTheSession() throws Exception {

        final var grid = render(new JsonObject().put("id", widget("Grid", "metric", "ping.latency.ms", "max", object)), rows -> rows.size() == 1);

        assertEquals(ObjectConfigStore.getStore().getObjectId(object), grid.getJsonObject(0).getInteger("monitor"));

        assertEquals(20, grid.getJsonObject(0).getLong("ping.latency.ms^max"));

        assertEquals(2, render(new JsonObject().put("id", widget("Chart", "metric", "ping.latency.ms", "max", object)), rows -> rows.size() == 2).size());

        // the seconds the object was up, as the status calculator writes them (VisualizationAvailabilityManager)
        assertTrue(render(new JsonObject().put("id", widget("Grid", "availability", "monitor.uptime.seconds", "sum", object)), rows -> rows.size() == 1).getJsonObject(0).getLong("monitor.uptime.seconds^sum") > 0);

        // the audit events, one row each (VisualizationEventHistoryManager)
        render(new JsonObject().put("id", widget("Grid", "event.history", "audit.message", "", null)), rows -> rows.stream().anyMatch(row -> "render-test Monitor created successfully".equals(((JsonObject) row).getString("audit.message^value"))));
    }

    // a report of several widgets: ReportManager renders each and ReportResponseProcessor joins their rows into its template
    @Test
    void reportsAreRenderedThroughTheReportManager() throws Exception {

        final var widget = new JsonObject(TestSupport.api("GET", "/api/v1/visualization/widgets/" + widget("Grid", "metric", "ping.latency.ms", "max", object), new JsonObject()).body()).getJsonObject("result");

        final var report = new JsonObject().put("report.name", "render-report").put("report.type", "metric").put("report.widgets", new JsonArray().add(widget))
                .put("report.context", new JsonObject().put("visualization.type", "Multi-TopN").put("alias", new JsonObject().put("ping.latency.ms^max", "latency"))
                        .put("template", new JsonObject().put("visualization.category", "Grid").put("visualization.properties", new JsonObject().put("grid", new JsonObject().put("sorting", new JsonObject().put("column", "latency").put("limit", 10))))));

        final var id = new JsonObject(TestSupport.api("POST", "/api/v1/visualization/reports", report).body()).getLong("id");

        assertEquals(20, render(new JsonObject().put("report.id", id).put("id", -1L), rows -> rows.size() == 1).getJsonObject(0).getLong("latency"));
    }

    // a widget of one data point of the object's records (the audit events for the event history)
    private static long widget(final String category, final String type, final String dataPoint, final String aggregator, final Long object) throws Exception {

        final var source = new JsonObject().put("type", type).put("visualization.result.by", new JsonArray().add("monitor"))
                .put("filters", new JsonObject().put("data.filter", new JsonObject()).put("result.filter", new JsonObject()).put("drill.down.filter", new JsonObject()))
                .put("data.points", new JsonArray().add(new JsonObject().put("data.point", dataPoint).put("aggregator", aggregator).put("entity.type", "Monitor").put("entities", object != null ? new JsonArray().add(object) : new JsonArray())));

        final var widget = new JsonObject().put("visualization.name", "render-" + category + "-" + type).put("visualization.category", category).put("visualization.type", category.equals("Chart") ? "Line" : category)
                .put("visualization.timeline", new JsonObject().put("relative.timeline", "-24h")).put("visualization.data.sources", new JsonArray().add(object != null ? source : source.put("category", "audit")));

        return new JsonObject(TestSupport.api("POST", "/api/v1/visualization/widgets", widget).body()).getLong("id");
    }

    // renders for a new session (a session's result is cached) until the result holds the expected rows, which the datastore has once it flushed the writes
    private static JsonArray render(final JsonObject request, final Predicate<JsonArray> expected) throws Exception {

        final var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);

        var result = new JsonArray();

        for (var attempt = 0; !expected.test(result) && System.nanoTime() < deadline; attempt++) {

            final var session = "render-" + request.hashCode() + "-" + attempt;

            final var replies = new LinkedBlockingQueue<JsonObject>();

            final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event." + session, message -> replies.add(message.body()));

            Bootstrap.vertx().eventBus().send("ui.action.visualization.render", request.copy().put("session-id", session).put("user.name", "admin").put("ui.event.uuid", session));

            for (var reply = replies.poll(20, TimeUnit.SECONDS); reply != null; reply = replies.poll(20, TimeUnit.SECONDS)) {

                if ("ui.action.visualization.render".equals(reply.getString("event.type"))) {

                    result = VisualizationConstants.unpack(Buffer.buffer(reply.getJsonObject("event.context").getBinary("result")), LOGGER, false, null, false, true).getJsonArray("result", new JsonArray());

                    break;
                }
            }

            consumer.unregister();

            Thread.sleep(1000);
        }

        assertTrue(expected.test(result), result.encode());

        return result;
    }
}
