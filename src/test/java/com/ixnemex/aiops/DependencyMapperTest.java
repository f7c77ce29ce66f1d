package com.ixnemex.aiops;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.eventbus.LocalEventRouter;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// a dependency mapper created through the REST API reaches the dependency graph; the UI's hierarchy fetch of its Network parent (category by its name) answers;
// the graph outlives a restart of the dependency routers
class DependencyMapperTest {

    @Test
    void mapperReachesTheDependencyGraph() throws Exception {

        TestApp.start();

        TestSupport.ping("127.0.0.72", "mapper-child");

        final var profile = new JsonObject(TestSupport.api("POST", "/api/v1/settings/credential-profiles", new JsonObject().put("credential.profile.name", "mapper-snmp")
                .put("credential.profile.protocol", "SNMP V1/V2c").put("credential.profile.context", new JsonObject().put("snmp.community", "public"))).body()).getLong("id");

        // a Network device as the UI provisions a discovery result (a Network device needs its SNMP credential profile)
        TestSupport.api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(new JsonObject().put("object.type", "Switch").put("object.category", "Network")
                .put("object.ip", "127.0.0.71").put("object.target", "127.0.0.71").put("object.name", "mapper-parent").put("object.credential.profile", profile)
                .put("object.discovery.method", "REMOTE").put("object.groups", new JsonArray()).put("object.context", new JsonObject()))));

        TestSupport.until(() -> ObjectConfigStore.getStore().getItemByIP("127.0.0.71") != null);

        assertEquals(200, TestSupport.api("POST", "/api/v1/settings/dependency-mappers", new JsonObject().put("dependency.mapper.type", "Network").put("dependency.mapper.parent", "127.0.0.71").put("dependency.mapper.child", "127.0.0.72")
                .put("dependency.mapper.context", new JsonObject().put("dependency.mapper.parent.interface", "1").put("dependency.mapper.link.layer", "L3"))).statusCode());

        final var graph = new LinkedBlockingQueue<String>();

        final BooleanSupplier child = () -> {

            Bootstrap.vertx().eventBus().request("dependency.local.domain.query", new JsonObject().put("dependency.source", "127.0.0.71"), reply -> graph.add(reply.succeeded() ? reply.result().body().toString() : ""));

            return graph.stream().anyMatch(result -> result.contains("127.0.0.72"));
        };

        TestSupport.until(child);

        final var replies = new LinkedBlockingQueue<JsonObject>();

        Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.mapper-test", message -> replies.add(message.body().getJsonObject("event.context")));

        Bootstrap.vertx().eventBus().send("ui.action.topology.hierarchy.fetch", new JsonObject().put("session-id", "mapper-test").put("entity.id", ObjectConfigStore.getStore().getItemByIP("127.0.0.71"))
                .put("object.category", "Network").put("dependency.format", AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName()));

        final var reply = replies.poll(20, TimeUnit.SECONDS);

        assertNotNull(reply);

        assertNull(reply.getString("status"), reply.encode());

        assertTrue(reply.containsKey("result"));

        // the dependency routers deployed again, as at the program's next start, read back the graph they saved
        final var restarted = new LinkedBlockingQueue<Boolean>();

        Bootstrap.writeDependencies(AIOpsConstants.DependencyType.LOCAL_DOMAIN).compose(result -> Bootstrap.undeployVerticle("dependency.local.domain"))
                .compose(result -> Bootstrap.startEngine(new LocalEventRouter("dependency.local.domain", "dependency.source", MotadataConfigUtil.getDependencyLocalDomainInstances(), DependencyManager.class.getCanonicalName(), false), "dependency.local.domain", null))
                .onComplete(result -> restarted.add(result.succeeded()));

        assertEquals(Boolean.TRUE, restarted.poll(60, TimeUnit.SECONDS));

        graph.clear();

        TestSupport.until(child);
    }

    // a dependency query for a Ping monitor (category OTHER, which has no dependencies) is answered at once
    @Test
    void dependencyQueryOfAPingMonitorIsAnswered() throws Exception {

        TestApp.start();

        final var id = TestSupport.ping("127.0.0.74", "dependency-query-ping");

        final var replies = new LinkedBlockingQueue<JsonObject>();

        Bootstrap.vertx().eventBus().<JsonObject>request("dependency.query", new JsonObject().put("entity.id", id).put("object.category", "OTHER").put(".reply", "yes")
                .put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("recursive.dependencies", "no")
                .put("dependency.format", AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName()), reply -> replies.add(reply.succeeded() ? reply.result().body() : new JsonObject().put("status", "fail").put("message", String.valueOf(reply.cause()))));

        final var reply = replies.poll(5, TimeUnit.SECONDS);

        assertNotNull(reply, "no reply to the dependency query");

        assertNull(reply.getString("status"), reply.encode());

        assertTrue(reply.containsKey("result"), reply.encode());
    }
}
