package com.ixnemex.report;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.SchedulerConfigStore;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// reports of the audit events go through the report engine: exported from the UI into uploads/reports, and mailed by a scheduler entry
class ReportingEngineTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    @Test
    void exportedReportLandsInUploadsAndTheSessionIsTold() throws Exception {

        final var replies = new LinkedBlockingQueue<JsonObject>();

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.report-test", message -> replies.add(message.body()));

        Bootstrap.vertx().eventBus().send("ui.action.report.export", new JsonObject().put("id", report("export-report")).put("report.format", "xlsx").put("session-id", "report-test").put("user.name", "admin"));

        var reply = replies.poll(60, TimeUnit.SECONDS);

        while (reply != null && !"ui.notification.csv.export.ready".equals(reply.getString("event.type"))) {

            reply = replies.poll(60, TimeUnit.SECONDS);
        }

        consumer.unregister();

        assertNotNull(reply, "export not notified");

        final var file = new File("uploads", URLDecoder.decode(reply.getJsonObject("event.context").getString("file.name"), StandardCharsets.UTF_8));

        assertTrue(file.getName().startsWith("exportreport_") && file.getName().endsWith(".xlsx"), file.getName());

        // an XLSX is a zip
        assertEquals("PK", new String(Files.readAllBytes(file.toPath()), 0, 2, StandardCharsets.US_ASCII));
    }

    @Test
    void scheduledReportIsMailedToItsRecipients() throws Exception {

        TestSupport.mailServer();

        final var id = new JsonObject(api("POST", "/api/v1/settings/schedulers", new JsonObject().put("scheduler.job.type", JobScheduler.JobType.REPORT.getName())
                .put("scheduler.timeline", "Daily").put("scheduler.times", new JsonArray().add("04:00"))
                .put("scheduler.context", new JsonObject().put("objects", new JsonArray().add(report("mailed-report"))).put("scheduler.email.recipients", new JsonArray().add("ops@example.test")))).body()).getJsonArray("id").getLong(0);

        until(() -> SchedulerConfigStore.getStore().existItem(id));

        Bootstrap.vertx().eventBus().send("ui.action.scheduler.run", new JsonObject().put("id", id).put("session-id", "report-test").put("user.name", "admin"));

        final var mail = TestSupport.mail("Report: mailed-report");

        assertNotNull(mail, "report not mailed");

        assertTrue(mail.contains("mailedreport_") && mail.contains(".pdf"), mail);
    }

    // a report of one grid widget of the audit events
    private static long report(final String name) throws Exception {

        final var source = new JsonObject().put("type", "event.history").put("category", "audit").put("visualization.result.by", new JsonArray().add("monitor"))
                .put("filters", new JsonObject().put("data.filter", new JsonObject()).put("result.filter", new JsonObject()).put("drill.down.filter", new JsonObject()))
                .put("data.points", new JsonArray().add(new JsonObject().put("data.point", "audit.message").put("aggregator", "").put("entity.type", "Monitor").put("entities", new JsonArray())));

        final var widget = new JsonObject(api("POST", "/api/v1/visualization/widgets", new JsonObject().put("visualization.name", name + "-grid").put("visualization.category", "Grid").put("visualization.type", "Grid")
                .put("visualization.timeline", new JsonObject().put("relative.timeline", "-24h")).put("visualization.data.sources", new JsonArray().add(source))).body()).getLong("id");

        return new JsonObject(api("POST", "/api/v1/visualization/reports", new JsonObject().put("report.name", name).put("report.type", "event.history")
                .put("report.widgets", new JsonArray().add(new JsonObject(api("GET", "/api/v1/visualization/widgets/" + widget, new JsonObject()).body()).getJsonObject("result")))).body()).getLong("id");
    }
}
