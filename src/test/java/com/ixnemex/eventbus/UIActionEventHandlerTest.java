package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UIActionEventHandlerTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    // requests of a UI session (as the event bus bridge hands them on, with the session id) are answered on the session's address
    @Test
    void uiActionsAreAnsweredOnTheSessionAddress() throws Exception {

        final var replies = new LinkedBlockingQueue<JsonObject>();

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.ui-test", message -> replies.add(message.body()));

        final var requests = new JsonObject()
                .put("ui.action.logger.level.get", new JsonObject())
                .put("ui.action.instance.severity.query", new JsonObject().put("instance", true).put("event.context", new JsonArray().add(new JsonObject().put("entity.id", 1).put("instance", "eth0"))))
                .put("ui.action.tag.rule.test", new JsonObject().put("tag.rule.type", "Monitor").put("tag.rule.inclusive.condition", "yes")
                        .put("tag.rule.conditions", new JsonArray().add(new JsonObject().put("data.point", "object.ip").put("operator", "=").put("value", "10.1.1.1").put("filter", "and"))));

        requests.forEach(request -> Bootstrap.vertx().eventBus().send(request.getKey(), ((JsonObject) request.getValue()).put("session-id", "ui-test").put("user.name", "admin")));

        final var answers = new HashMap<String, JsonObject>();

        for (int index = 0; index < requests.size(); index++) {

            final var reply = replies.poll(20, TimeUnit.SECONDS);

            answers.put(reply.getString("event.type"), reply.getJsonObject("event.context"));
        }

        consumer.unregister();

        assertEquals(2, answers.get("ui.action.logger.level.get").getInteger("system.log.level"));

        assertEquals("UNKNOWN", answers.get("ui.action.instance.severity.query").getJsonObject("result").getString("1``||``eth0"));

        // a fresh install has no monitor to match
        assertEquals("No data found", answers.get("ui.action.tag.rule.test").getString("message"));
    }

    // the test of an SCP/SFTP storage profile runs the system SFTP runbook (its Go script hands the file to curl): the test file
    // arrives on the server (the loopback SSH server's SFTP subsystem) and the script's message comes back in result.output;
    // with a wrong password the test fails with the app's message
    @Test
    void storageProfileTestCopiesTheTestFileToAnSFTPServer() throws Exception {

        final var server = TestSupport.sshServer("127.0.0.135", "backup");

        final var folder = Files.createDirectories(Path.of("sftp-storage").toAbsolutePath());

        final var replies = new LinkedBlockingQueue<JsonObject>();

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.storage-test", message -> replies.add(message.body().getJsonObject("event.context")));

        try {

            final var messages = new JsonArray();

            for (final var password : new String[]{"secret", "wrong"}) {

                Bootstrap.vertx().eventBus().send("ui.action.storage.profile.test", new JsonObject().put("session-id", "storage-test").put("user.name", "admin").put("storage.profile.protocol", "SCP/SFTP")
                        .put("storage.profile.context", new JsonObject().put("object.target", "127.0.0.135").put("port", server.getPort()).put("username", "backup").put("password", password).put("path", folder.toString())));

                final var reply = replies.poll(60, TimeUnit.SECONDS);

                messages.add(reply.getString("message")).add(reply.getJsonObject("result", new JsonObject()).getString("output", ""));
            }

            assertEquals(new JsonArray().add("Storage Profile tested successfully").add("storage-test.txt transferred to sftp://127.0.0.135:" + server.getPort() + folder)
                    .add("Storage profile test failed, reason : Invalid credentials").add(""), messages);

            assertEquals(Files.readString(Path.of("uploads", "storage-test.txt")), Files.readString(folder.resolve("storage-test.txt")));

        } finally {

            consumer.unregister();

            server.stop(true);
        }
    }
}
