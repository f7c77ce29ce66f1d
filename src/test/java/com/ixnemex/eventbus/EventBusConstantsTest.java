package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventBusConstantsTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    // an event added to the tracker and run through startEvent/updateEvent/complete is shown to the UI session that asks for it
    @Test
    void trackedEventProgressReachesTheTaskStreamOfTheUI() throws Exception {

        final var id = CommonUtil.newEventId();

        final var replies = new LinkedBlockingQueue<JsonObject>();

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.tracker-test", message -> replies.add(message.body().getJsonObject("event.context")));

        Bootstrap.vertx().eventBus().send("event.add", new JsonObject().put("event.id", id).put("event.type", "test").put("event.context", new JsonObject()));

        EventBusConstants.startEvent(id, "test-thread");

        EventBusConstants.updateEvent(id, "half way");

        EventBusConstants.complete(new JsonObject().put("event.id", id).put("status", "succeed").put("message", "done"));

        JsonObject event = null;

        for (int attempt = 0; attempt < 20 && (event == null || !"completed".equals(event.getString("event.state"))); attempt++) {

            Bootstrap.vertx().eventBus().send("ui.action.task.stream.context", new JsonObject().put("id", id).put("session-id", "tracker-test"));

            event = replies.poll(5, TimeUnit.SECONDS);
        }

        consumer.unregister();

        assertEquals("succeed", event.getString("status"));

        assertEquals("done", event.getString("message"));

        assertTrue(event.getJsonArray("event.progress.log").encode().contains("half way"), event.encode());
    }

    // an event stored before a restart, with nothing read yet (reading bookmark 0_0), is still pending after the store is loaded again
    @Test
    void pendingEventSurvivesARestartBeforeAnythingWasRead() throws Exception {

        final var dir = Files.createTempDirectory("event-store").toString();

        final var event = new JsonObject().put("event.id", CommonUtil.newEventId()).put("message", "pending");

        final var store = new EventStore(dir).setStoreName("t").setMaxSegments(2);

        store.load();

        store.put(event);

        store.save();

        store.close();

        final var reopened = new EventStore(dir).setStoreName("t").setMaxSegments(2);

        final var pending = reopened.load();

        final var stored = reopened.get();

        reopened.close();

        Bootstrap.vertx().fileSystem().deleteRecursiveBlocking(dir, true);

        assertEquals(1, pending);

        assertEquals(event, stored == null ? null : new JsonObject(new String(CodecUtil.toBytes(stored))));
    }
}
