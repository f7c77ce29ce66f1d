package com.ixnemex.api;

import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

// an event-history widget (the audit rows) through the Query API answers with its rows
class QueryVisualizationTest {

    @Test
    void eventHistoryWidgetReturnsItsRows() throws Exception {

        TestApp.start();

        TestSupport.ping("127.0.0.73", "query-history");

        final var source = new JsonObject().put("type", "event.history").put("category", "audit").put("visualization.result.by", new JsonArray().add("monitor"))
                .put("filters", new JsonObject().put("data.filter", new JsonObject()).put("result.filter", new JsonObject()).put("drill.down.filter", new JsonObject()))
                .put("data.points", new JsonArray().add(new JsonObject().put("data.point", "audit.message").put("aggregator", "").put("entity.type", "Monitor").put("entities", new JsonArray())));

        final var id = new JsonObject(TestSupport.api("POST", "/api/v1/visualization/widgets", new JsonObject().put("visualization.name", "query-history").put("visualization.category", "Grid").put("visualization.type", "Grid")
                .put("visualization.timeline", new JsonObject().put("relative.timeline", "-24h")).put("visualization.data.sources", new JsonArray().add(source))).body()).getLong("id");

        TestSupport.until(() -> {
            try {
                final var response = TestSupport.api("GET", "/api/v1/query/visualization/" + id, new JsonObject());

                return response.statusCode() == 200 && response.body().contains("query-history Monitor created successfully");

            } catch (Exception exception) {
                return false;
            }
        });
    }

    // a failed `queries` item fails the request, whichever field is checked after `queries` (the rules' order changes with each start)
    @Test
    void queryItemWithoutAggregatorFailsTheRequest() {

        final var timeline = new JsonObject().put("from.date", "2026-12-11").put("from.time", "00:00:00").put("to.date", "2026-12-11").put("to.time", "23:59:59");

        final var request = new JsonObject().put("visualization.category", VisualizationConstants.VisualizationCategory.HISTOGRAM.getName()).put("type", "event.history").put("timeline", timeline)
                .put("queries", new JsonArray().add(new JsonObject().put("data.point", "message").put("aggregator", "")));

        final var rules = new LinkedHashSet<>(List.of("type", "queries", "timeline"));

        assertEquals("Value of aggregator is invalid", APIUtil.testQueryRequest(request, rules));

        request.getJsonArray("queries").getJsonObject(0).put("aggregator", "count");

        assertEquals("", APIUtil.testQueryRequest(request, rules));
    }
}
