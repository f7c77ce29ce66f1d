package com.ixnemex.job;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.TestApp;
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
}
