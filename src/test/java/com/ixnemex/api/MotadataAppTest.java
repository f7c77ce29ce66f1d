package com.ixnemex.api;

import com.ixnemex.TestApp;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

// the upgrade of the app's artifact record goes to its MANAGER (topic "<uuid>.motadata.manager ") as the master.upgrade MotadataAppManager reads
class MotadataAppTest {

    @Test
    void upgradeGoesToTheManager() throws Exception {

        TestApp.start();

        final var artifacts = new JsonObject[1];

        until(() -> (artifacts[0] = app()) != null);

        final var artifact = artifacts[0];

        try (var context = new ZContext(); var subscriber = context.createSocket(SocketType.SUB)) {

            subscriber.setReceiveTimeOut(20000);

            subscriber.subscribe(artifact.getString("artifact.id") + ".motadata.manager ");

            subscriber.connect("tcp://127.0.0.1:" + MotadataConfigUtil.getMotadataManagerEventPublisherPort());

            Thread.sleep(1000);

            assertEquals(400, api("POST", "/api/v1/system/motadata-app/1/upgrade", new JsonObject().put("patch.artifact.file", "artifact.zip")).statusCode());

            assertEquals(200, api("POST", "/api/v1/system/motadata-app/" + artifact.getLong("id") + "/upgrade", new JsonObject().put("patch.artifact.file", "artifact.zip")).statusCode());

            assertNotNull(subscriber.recv(), "the upgrade did not reach the manager");

            final var event = new JsonObject(Buffer.buffer(subscriber.recv()));

            assertEquals("master.upgrade", event.getString("event.type"));

            assertEquals("APP", event.getString("system.bootstrap.type"));

            assertEquals("artifact.zip", event.getString("patch.artifact.file"));

            assertEquals(artifact.getLong("id"), event.getLong("id"));
        }
    }

    private static JsonObject app() {

        try {

            return new JsonObject(api("GET", "/api/v1/system/motadata-app", new JsonObject()).body()).getJsonObject("result").getJsonArray("artifacts").stream().map(JsonObject.class::cast)
                    .filter(item -> "APP".equalsIgnoreCase(item.getString("artifact.type"))).findFirst().orElse(null);

        } catch (final Exception exception) {

            throw new IllegalStateException(exception);
        }
    }
}
