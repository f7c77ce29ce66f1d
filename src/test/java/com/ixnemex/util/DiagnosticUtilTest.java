package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// the app's diagnostics run from the UI: the zip handed to the session holds the diagnostic utility's thread dump and JVM statistics of the program
class DiagnosticUtilTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    @Test
    void diagnosticsZipHoldsTheUtilityOutput() throws Exception {

        TestSupport.until(() -> Bootstrap.getDeployedVerticles().containsKey("DiagnosticUtil"));

        final var replies = new LinkedBlockingQueue<JsonObject>();

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.diagnostic-test", message -> replies.add(message.body()));

        Bootstrap.vertx().eventBus().send("ui.action.diagnostic.run", new JsonObject().put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("remote.event.processor.type", "APP")
                .put("session-id", "diagnostic-test").put("user.name", "admin"));

        final var reply = replies.poll(40, TimeUnit.SECONDS);

        consumer.unregister();

        assertNotNull(reply, "no zip notified");

        assertEquals("ui.notification.diagnostic.zip.available", reply.getString("event.type"));

        final var zip = new File("uploads", reply.getJsonObject("event.context").getString("file.name"));

        assertTrue(new String(ZipUtil.unpackEntry(zip, "diagnostic-logs/APP-thread-dump.txt"), StandardCharsets.UTF_8).contains("\"main\""));

        assertTrue(new String(ZipUtil.unpackEntry(zip, "diagnostic-logs/APP-jvm-stats.txt"), StandardCharsets.UTF_8).contains("GC.heap_info"));
    }
}
