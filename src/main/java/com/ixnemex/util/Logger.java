package com.ixnemex.util;

import com.ixnemex.GlobalConstants;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes to logs/<folder>/<dd-MMMM-yyyy HH>-<component>.log under the program folder (a new file every hour).
 */
public class Logger {

    private static final DateTimeFormatter FILE_DATE_FORMATTER = DateTimeFormatter.ofPattern(GlobalConstants.LOGGER_DATE_FORMAT, Locale.ENGLISH);

    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern(GlobalConstants.LOGGER_TIME_FORMAT, Locale.ENGLISH);

    // one open file per folder + component, shared by every logger of that component
    private static final Map<String, LogFile> LOG_FILES = new ConcurrentHashMap<>();

    private final String owner;

    private final String folder;

    private final String component;

    public Logger(final Class<?> clazz, final String folder, final String component) {

        this.owner = clazz.getSimpleName();

        this.folder = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + GlobalConstants.LOGS_DIR + GlobalConstants.PATH_SEPARATOR + folder;

        this.component = component;
    }

    public void trace(final Object message) {

        if (CommonUtil.traceEnabled()) {

            write(component, "TRACE", message);
        }
    }

    public void debug(final Object message) {

        if (CommonUtil.debugEnabled()) {

            write(component, "DEBUG", message);
        }
    }

    public void info(final Object message) {

        if (CommonUtil.getLogLevel() <= GlobalConstants.LOG_LEVEL_INFO) {

            write(component, "INFO", message);
        }
    }

    public void warn(final Object message) {

        write(component, "WARN", message);
    }

    public void error(final Object message) {

        write(component, "ERROR", message);
    }

    public void fatal(final Object message) {

        write(component, "FATAL", message);
    }

    // tracked events go to their own file per outcome (succeed/fail/abort), whatever the log level
    public void logEvent(final String outcome, final String message) {

        write(component + " " + outcome, "EVENT", message);
    }

    private void write(final String name, final String level, final Object message) {

        final var now = LocalDateTime.now();

        final var line = new StringBuilder(TIME_FORMATTER.format(now)).append(' ').append(level)
                .append(" [").append(Thread.currentThread().getName()).append("] ").append(owner).append(": ");

        if (message instanceof Throwable throwable) {

            final var writer = new StringWriter();

            throwable.printStackTrace(new PrintWriter(writer));

            line.append(writer);

        } else {

            line.append(message).append(GlobalConstants.NEW_LINE);
        }

        final var logFile = LOG_FILES.computeIfAbsent(folder + GlobalConstants.PATH_SEPARATOR + name, key -> new LogFile());

        synchronized (logFile) {

            try {

                final var stamp = FILE_DATE_FORMATTER.format(now);

                if (!stamp.equals(logFile.stamp) || logFile.stream == null) {

                    if (logFile.stream != null) {

                        logFile.stream.close();
                    }

                    Files.createDirectories(Paths.get(folder));

                    logFile.stream = new FileOutputStream(folder + GlobalConstants.PATH_SEPARATOR + stamp + "-" + name + ".log", true);

                    logFile.stamp = stamp;
                }

                logFile.stream.write(line.toString().getBytes(StandardCharsets.UTF_8));

            } catch (final IOException exception) {

                logFile.stream = null;

                System.err.print(line);
            }
        }
    }

    private static final class LogFile {

        private String stamp;

        private FileOutputStream stream;
    }
}
