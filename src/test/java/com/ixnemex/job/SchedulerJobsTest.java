package com.ixnemex.job;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.SchedulerConfigStore;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.mail;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Scheduler entries whose jobs act on other parts of the program: saved through the Scheduler API or by the program
 * itself, fired by their triggers or run now from the UI (the monitor is on 127.0.0.81, the trap device on 127.0.0.82).
 */
class SchedulerJobsTest {

    private static long object;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        object = TestSupport.ping("127.0.0.81", "scheduled-monitor");
    }

    // the system schedules of a fresh install read back
    @Test
    void systemSchedulersReadBack() throws Exception {

        final var scheduler = new JsonObject(api("GET", "/api/v1/settings/schedulers/10000000000002", new JsonObject()).body()).getJsonObject("result");

        assertEquals(JobScheduler.JobType.SYSTEM_LOG_RETENTION.getName(), scheduler.getString("scheduler.job.type"));

        assertEquals(new JsonArray().add("01:00"), scheduler.getJsonArray("scheduler.date.time"));
    }

    // a Maintenance entry of a monitor with two one-shot triggers puts it into maintenance at the first and enables it again at the second
    @Test
    void maintenanceEntryPutsTheMonitorIntoMaintenanceAndBack() throws Exception {

        final var triggers = new JsonArray();

        for (final var state : new String[]{"MAINTENANCE", "ENABLE"}) {

            final var time = LocalDateTime.now().plusSeconds(3L + triggers.size() * 3L);

            triggers.add(new JsonObject().put("scheduler.timeline", "Once").put("scheduler.start.date", time.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))).put("object.state", state)
                    .put("scheduler.times", new JsonArray().add(time.format(DateTimeFormatter.ofPattern("HH:mm:ss")))));
        }

        assertEquals(200, api("POST", "/api/v1/settings/schedulers", new JsonObject().put("scheduler.job.type", JobScheduler.JobType.MAINTENANCE.getName())
                .put("scheduler.context", new JsonObject().put("objects", new JsonArray().add(object)).put("event.context", triggers))).statusCode());

        until(() -> "MAINTENANCE".equals(ObjectConfigStore.getStore().getItem(object).getString("object.state")));

        assertEquals("Maintenance", ObjectStatusCacheStore.getStore().getItem(object));

        until(() -> "ENABLE".equals(ObjectConfigStore.getStore().getItem(object).getString("object.state")));
    }

    // suppressing a metric policy of the monitor from the UI for 3 s saves a one-shot Policy Suppression entry, whose job lifts the suppression
    @Test
    void policySuppressionEndsWhenItsEntryFires() throws Exception {

        final var policy = new JsonObject(api("POST", "/api/v1/settings/metric-policies", new JsonObject().put("policy.name", "scheduled-latency").put("policy.type", "Static")
                .put("policy.context", new JsonObject().put("metric", "ping.latency.ms").put("policy.trigger.time", 300).put("entity.type", "Monitor").put("entities", new JsonArray().add(object))
                        .put("policy.severity", new JsonObject().put("CRITICAL", new JsonObject().put("policy.condition", ">").put("policy.threshold", 100))))
                .put("policy.actions", new JsonObject())).body()).getLong("id");

        final var query = new JsonObject().put("entity.id", object).put("policy.id", policy);

        Bootstrap.vertx().eventBus().send("ui.action.policy.suppress", query.copy().put("object.id", object).put("policy.suppression.time", 3).put("session-id", "jobs-ui").put("user.name", "admin"));

        until(() -> suppressed(query));

        until(() -> !suppressed(query));
    }

    // the metric policy inspectors and the AIOps policy manager answer in turn: suppressed when one of them holds it so
    private static boolean suppressed(final JsonObject query) {

        return IntStream.range(0, 6).anyMatch(index -> Bootstrap.vertx().eventBus().<Boolean>request("metric.policy.suppress", query).toCompletionStage().toCompletableFuture().join().body());
    }

    // "run now" of a Database Backup entry of the config DB profile: the config DB is copied into a zip that is handed to the manager
    @Test
    void databaseBackupEntryHandsTheConfigDBBackupToTheManager() throws Exception {

        final var event = new AtomicReference<JsonObject>();

        final Handler<DeliveryContext<Object>> interceptor = context -> {

            if ("publication.motadata.manager".equals(context.message().address()) && context.message().body() instanceof JsonObject body && "database.backup".equals(body.getString("event.type"))) {

                event.set(body);
            }

            context.next();
        };

        Bootstrap.vertx().eventBus().addOutboundInterceptor(interceptor);

        try {

            final var id = new JsonObject(api("POST", "/api/v1/settings/schedulers", new JsonObject().put("scheduler.job.type", JobScheduler.JobType.DATABASE_BACKUP.getName())
                    .put("scheduler.timeline", "Daily").put("scheduler.times", new JsonArray().add("04:00"))
                    .put("scheduler.context", new JsonObject().put("objects", new JsonArray().add(GlobalConstants.DEFAULT_ID)))).body()).getJsonArray("id").getLong(0);

            until(() -> SchedulerConfigStore.getStore().existItem(id));

            Bootstrap.vertx().eventBus().send("ui.action.scheduler.run", new JsonObject().put("id", id).put("session-id", "jobs-ui").put("user.name", "admin"));

            until(() -> event.get() != null);

        } finally {

            Bootstrap.vertx().eventBus().removeOutboundInterceptor(interceptor);
        }

        assertEquals("LOCAL", event.get().getString("storage.profile.protocol"));

        assertTrue(ZipUtil.containsEntry(new File(event.get().getString("src.file.path")), "motadata"));
    }

    // an event policy that holds back its actions for 3 s once triggered: the one-shot Policy Action Trigger Disable entry it saves lets the next trap mail again
    @Test
    void policyActionsAreReleasedWhenTheTriggerDisableEntryFires() throws Exception {

        TestSupport.mailServer();

        try (var snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.82/0")))) {

            // the first trap registers the device as an event source
            coldStart(snmp);

            until(() -> EventSourceConfigStore.getStore().getItemByHost("127.0.0.82", false) != null);

            final long policy = new JsonObject(api("POST", "/api/v1/settings/event-policies", new JsonObject().put("policy.name", "cold-start").put("policy.type", "Trap").put("policy.scheduled", "no")
                    .put("policy.suppress.action", "yes").put("policy.suppress.window", 3).put("policy.suppress.window.unit", "second")
                    .put("policy.context", new JsonObject().put("data.point", "trap.oid").put("operator", "=").put("value", "." + SnmpConstants.coldStart).put("policy.severity", "MAJOR")
                            .put("entity.type", "event.source").put("entities", new JsonArray().add("127.0.0.82")).put("filters", new JsonObject().put("data.filter", new JsonObject())))
                    .put("policy.actions", new JsonObject().put("Notification", new JsonObject().put("Email", new JsonObject()
                            .put("MAJOR", new JsonArray().add(new JsonObject().put("type", "Email").put("recipient", "noc@example.org"))))))).body()).getLong("id");

            Thread.sleep(1000);

            coldStart(snmp);

            assertNotNull(mail("Policy cold-start has been triggered"));

            // the entry saved at the trigger is deleted when it fires
            until(() -> SchedulerConfigStore.getStore().getItems().stream().anyMatch(item -> policy == ((JsonObject) item).getLong("policy.id", 0L)));

            until(() -> SchedulerConfigStore.getStore().getItems().stream().noneMatch(item -> policy == ((JsonObject) item).getLong("policy.id", 0L)));

            coldStart(snmp);

            assertNotNull(mail("Policy cold-start has been triggered"));
        }
    }

    private static void coldStart(final Snmp snmp) throws Exception {

        final var target = new CommunityTarget<UdpAddress>(new UdpAddress("127.0.0.1/162"), new OctetString("public"));

        target.setVersion(SnmpConstants.version2c);

        final var pdu = new PDU();

        pdu.setType(PDU.NOTIFICATION);

        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(0)));

        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, SnmpConstants.coldStart));

        snmp.send(pdu, target);
    }
}
