package com.ixnemex.job;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.TestApp;
import com.ixnemex.store.SchedulerCacheStore;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobSchedulerTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    // a one-shot "System Log Retention" entry saved through the Scheduler API fires and deletes the log files older than the retention days
    @Test
    void schedulerEntryCreatedThroughTheAPIRunsItsJob() throws Exception {

        new Logger(JobSchedulerTest.class, "test", "Retention Test").warn("kept");

        final var folder = new File(GlobalConstants.CURRENT_DIR, "logs/test");

        final var old = new File(folder, "01-January-2020 10-Retention Test.log");

        assertTrue(old.createNewFile());

        final var time = LocalDateTime.now().plusSeconds(3);

        final var response = api("POST", "/api/v1/settings/schedulers", new JsonObject().put("scheduler.job.type", JobScheduler.JobType.SYSTEM_LOG_RETENTION.getName())
                .put("scheduler.timeline", "Once").put("scheduler.start.date", time.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")))
                .put("scheduler.times", new JsonArray().add(time.format(DateTimeFormatter.ofPattern("HH:mm:ss")))));

        assertEquals(200, response.statusCode(), response.body());

        until(() -> !old.exists());

        assertEquals(1, folder.listFiles((directory, name) -> name.endsWith("-Retention Test.log")).length);
    }

    // log/flow counting stops at the daily quota until "run now" of the default "License Quota Reset" entry resets it
    @Test
    void quotaCountingStopsAtTheQuotaUntilTheResetJobRunsFromTheUI() throws Exception {

        LicenseUtil.resetUsedLogQuota();

        LicenseUtil.resetUsedFlowQuota();

        for (int index = 0; index < 2; index++) {

            assertTrue(LicenseUtil.updateUsedLogQuota(Integer.MAX_VALUE) && LicenseUtil.updateUsedFlowQuota(Integer.MAX_VALUE));
        }

        assertFalse(LicenseUtil.updateUsedLogQuota(Integer.MAX_VALUE) || LicenseUtil.updateUsedFlowQuota(Integer.MAX_VALUE));

        assertEquals(2L * Integer.MAX_VALUE, LicenseUtil.USED_LOG_QUOTA_BYTES.get());

        Bootstrap.vertx().eventBus().send("ui.action.scheduler.run", new JsonObject().put("id", GlobalConstants.DEFAULT_ID).put("session-id", "test").put("user.name", "admin"));

        until(() -> LicenseUtil.USED_LOG_QUOTA_BYTES.get() == 0 && LicenseUtil.USED_FLOW_QUOTA_BYTES.get() == 0);

        assertTrue(LicenseUtil.updateUsedLogQuota(Integer.MAX_VALUE) && LicenseUtil.updateUsedFlowQuota(Integer.MAX_VALUE));

        LicenseUtil.resetUsedLogQuota();

        LicenseUtil.resetUsedFlowQuota();
    }

    // "run now" of a Discovery entry: once the discovery is over, the objects it found are the entry's result and the entry is no longer running
    @Test
    void discoverySchedulerKeepsTheDiscoveredObjectsAsItsResult() throws Exception {

        final var profile = new JsonObject(api("POST", "/api/v1/settings/credential-profiles", new JsonObject().put("credential.profile.name", "scheduled snmp")
                .put("credential.profile.protocol", "SNMP V1/V2c").put("credential.profile.context", new JsonObject().put("snmp.community", "public"))).body()).getLong("id");

        final var discovery = new JsonObject(api("POST", "/api/v1/settings/discoveries", new JsonObject().put("discovery.name", "scheduled snmp").put("discovery.type", "ip.address")
                .put("discovery.target", "127.0.0.15").put("discovery.object.type", "SNMP Device").put("discovery.category", "Network")
                .put("discovery.credential.profiles", new JsonArray().add(profile)).put("discovery.groups", new JsonArray())
                .put("discovery.context", new JsonObject().put("port", 161).put("ping.check.status", "yes"))).body()).getLong("id");

        final var id = new JsonObject(api("POST", "/api/v1/settings/schedulers", new JsonObject().put("scheduler.job.type", JobScheduler.JobType.DISCOVERY.getName())
                .put("scheduler.state", "yes").put("scheduler.timeline", "Once").put("scheduler.times", new JsonArray())
                .put("scheduler.context", new JsonObject().put("objects", new JsonArray().add(discovery)))).body()).getJsonArray("id").getLong(0);

        until(() -> !scheduler(id).isEmpty());

        Bootstrap.vertx().eventBus().send("ui.action.scheduler.run", new JsonObject().put("id", id).put("session-id", "test").put("user.name", "admin"));

        until(() -> scheduler(id).containsKey("result"));

        assertEquals("127.0.0.15", scheduler(id).getJsonArray("result").getJsonObject(0).getString("object.target"));

        assertNull(SchedulerCacheStore.getStore().getSchedulerEvents(id));
    }

    private static JsonObject scheduler(final long id) {

        try {

            return new JsonObject(api("GET", "/api/v1/settings/schedulers/" + id, new JsonObject()).body()).getJsonObject("result");

        } catch (final Exception exception) {

            throw new IllegalStateException(exception);
        }
    }
}
