package com.ixnemex.aiops;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// a dependency mapper created through the REST API reaches the dependency graph; the UI's hierarchy fetch (category by its name) answers
class DependencyMapperTest {

    @Test
    void mapperReachesTheDependencyGraph() throws Exception {

        TestApp.start();

        final var child = TestSupport.ping("127.0.0.72", "mapper-child");

        assertEquals(200, TestSupport.api("POST", "/api/v1/settings/dependency-mappers", new JsonObject().put("dependency.mapper.type", "Network").put("dependency.mapper.parent", "127.0.0.71").put("dependency.mapper.child", "127.0.0.72")
                .put("dependency.mapper.context", new JsonObject().put("dependency.mapper.parent.interface", "1").put("dependency.mapper.link.layer", "L3"))).statusCode());

        final var graph = new LinkedBlockingQueue<String>();

        TestSupport.until(() -> {

            Bootstrap.vertx().eventBus().request("dependency.local.domain.query", new JsonObject().put("dependency.source", "127.0.0.71"), reply -> graph.add(reply.succeeded() ? reply.result().body().toString() : ""));

            return graph.stream().anyMatch(result -> result.contains("127.0.0.72"));
        });

        final var replies = new LinkedBlockingQueue<JsonObject>();

        Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.mapper-test", message -> replies.add(message.body().getJsonObject("event.context")));

        Bootstrap.vertx().eventBus().send("ui.action.topology.hierarchy.fetch", new JsonObject().put("session-id", "mapper-test").put("entity.id", child).put("object.category", "Other")
                .put("dependency.format", AIOpsConstants.DependencyFormat.BOTTOM_TOP_HIERARCHY.getName()));

        final var reply = replies.poll(20, TimeUnit.SECONDS);

        assertNotNull(reply);

        assertNull(reply.getString("status"), reply.encode());

        assertTrue(reply.containsKey("result"));
    }
}
