package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.BootstrapAgent;
import com.ixnemex.GlobalConstants;
import com.ixnemex.agent.AgentConstants;

import io.vertx.core.json.JsonObject;

import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class LogUtil {

    private static final Logger LOGGER = new Logger(LogUtil.class, "util", "Log Util");

    private static final DateTimeFormatter RETENTION_DATE_FORMATTER = DateTimeFormatter.ofPattern(GlobalConstants.LOG_RETENTION_DATE_FORMAT, Locale.ENGLISH);

    private static final String LOGS_PATH = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + GlobalConstants.LOGS_DIR;

    private LogUtil() {

    }

    public static void setLogLevel(final int level) {

        CommonUtil.setLogLevel(level);
    }

    // a start-up level finer than info goes back to info once the reset timer fires
    public static void resetLogLevel(final int seconds) {

        if (CommonUtil.getLogLevel() < GlobalConstants.LOG_LEVEL_INFO) {

            Bootstrap.vertx().setTimer(TimeUnit.SECONDS.toMillis(seconds), timer -> {

                LOGGER.info(String.format("Changing log-level: %s to %s", GlobalConstants.LOG_LEVELS.get(CommonUtil.getLogLevel()), GlobalConstants.LOG_LEVELS.get(GlobalConstants.LOG_LEVEL_INFO)));

                setLogLevel(GlobalConstants.LOG_LEVEL_INFO);
            });
        }
    }

    // packs the logs folder into agent-logs.zip and hands the event to the uploader (AgentManager "agent.upload.log")
    public static void zipLogFiles(final JsonObject event) {

        try {

            ZipUtil.pack(new File(LOGS_PATH), new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + AgentConstants.AGENT_COMPRESSED_LOG));

            Bootstrap.vertx().eventBus().send("agent.upload.log", event);

        } catch (final Exception exception) {

            LOGGER.error(exception);

            Bootstrap.vertx().eventBus().send("agent", event.put("event.type", "agent.download.log").put("agent.id", BootstrapAgent.getAgentUUID()).put("status", "fail").put("message", exception.getMessage()));
        }
    }

    // deletes log files whose date (file name prefix, else last modified time) is older than the retention days
    public static void runLogRetention(final Integer days) {

        if (days == null) {

            LOGGER.warn("system log retention days not found");

            return;
        }

        final var threshold = LocalDate.now().minusDays(days);

        try (var paths = Files.walk(Paths.get(LOGS_PATH))) {

            paths.filter(Files::isRegularFile).filter(path -> getDate(path).isBefore(threshold)).forEach(path -> {

                try {

                    Files.delete(path);

                    if (CommonUtil.debugEnabled()) {

                        LOGGER.debug(String.format("log file %s deleted", path));
                    }

                } catch (final Exception exception) {

                    LOGGER.error(exception);
                }
            });

            LOGGER.info("system log retention completed successfully....");

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    private static LocalDate getDate(final Path path) {

        try {

            return LocalDate.parse(path.getFileName().toString().split(" ")[0], RETENTION_DATE_FORMATTER);

        } catch (final Exception ignored) {

            return LocalDate.ofInstant(Instant.ofEpochMilli(path.toFile().lastModified()), ZoneId.systemDefault());
        }
    }
}
