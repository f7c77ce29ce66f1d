package com.ixnemex.api;

import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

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
}
