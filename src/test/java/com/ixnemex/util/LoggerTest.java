package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.TestApp;

import io.vertx.core.json.JsonObject;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggerTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    // lines go to logs/<folder>/<dd-MMMM-yyyy HH>-<component>.log (names the log retention job reads); debug lines only while the UI set debug
    @Test
    void writesToTheLogFolderAndFollowsTheLevelChangedFromTheUI() throws Exception {

        final var logger = new Logger(LoggerTest.class, "test", "Logger Test");

        logger.debug("debug at info");

        logger.info("info at info");

        Bootstrap.vertx().eventBus().send("ui.action.logger.level.change", new JsonObject().put("remote.event.processor.uuid", Bootstrap.getRegistrationId())
                .put("remote.event.processor.type", "app").put("system.log.level", GlobalConstants.LOG_LEVEL_DEBUG).put("log.level.reset.timer.seconds", "3"));

        until(() -> CommonUtil.getLogLevel() == GlobalConstants.LOG_LEVEL_DEBUG);

        logger.debug("debug at debug");

        // the reset timer of the change puts the level back to info
        until(() -> CommonUtil.getLogLevel() == GlobalConstants.LOG_LEVEL_INFO);

        logger.debug("debug after reset");

        final var files = new File(GlobalConstants.CURRENT_DIR, "logs/test").listFiles((folder, name) -> name.endsWith("-Logger Test.log"));

        final var text = new StringBuilder();

        for (final var file : files) {

            assertTrue(file.getName().matches("\\d{2}-[A-Z][a-z]+-\\d{4} \\d{2}-Logger Test\\.log"), file.getName());

            text.append(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        }

        assertTrue(text.toString().contains("INFO [") && text.toString().contains("LoggerTest: info at info"), text.toString());

        assertTrue(text.toString().contains("debug at debug"));

        assertFalse(text.toString().contains("debug at info") || text.toString().contains("debug after reset"));
    }
}
