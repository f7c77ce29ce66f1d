package com.ixnemex.util;

import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * The PingUtil class contains utility methods used for pinging network devices or checking their reachability.
 */
public final class PingUtil {

    private static final Logger LOGGER = new Logger(PingUtil.class, "util", "Ping Util");


    /**
     * Static methods only; no instances.
     */
    private PingUtil() {
    }

    /**
     * Pings an IP address with the specified parameters.
     * This method pings the IP address using the given number of attempts and timeout with eventId.
     *
     * @param ip      The IP address to be pinged.
     * @param timeout The timeout duration in seconds.
     * @param retry   The number of ping attempts.
     * @param eventId The event ID passed to the process cleanup timer.
     *
     * @return A JsonObject containing the ping status ("Up", "Down", "Unknown" or "timeout").
     */
    public static JsonObject ping(String ip, int timeout, int retry, long eventId) {

        // Stays "Unknown" for an empty IP, when the process outlives the wait without being
        // killed, or when no statistics line appears.
        var pingResponse = new JsonObject().put("status", "Unknown");

        try {

            if (CommonUtil.isNotNullOrEmpty(ip)) {

                // Each argument is its own element, so no shell parses the IP.
                ArrayList<String> command = new ArrayList<>();

                command.add("ping");

                command.add("-c");

                // With defaults this builds "ping -c 3 -W 3 <ip>": 3 probes, each waiting up to 3
                // s for a reply.
                command.add(CommonUtil.getString(retry));

                command.add("-W");

                command.add(CommonUtil.getString(timeout));

                command.add(ip);

                // stderr is merged so error text comes through the one stream read below.
                ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);

                // The cleanup timer sets this flag when it kills the process. It is also set below
                // on abnormal exits, so both cases report "timeout".
                var killedByCleanupTimer = new AtomicBoolean(false);

                Process process = builder.start();

                if (CommonUtil.debugEnabled()) {
                    LOGGER.debug(String.format("ping process %s started for %s", process.pid(), ip));
                }

                // Budget is retry × timeout, e.g. 3 × 3 = 9.
                WorkerUtil.setupCleanupTimer(retry * timeout, process, builder, eventId, null, killedByCleanupTimer);

                // Waits one second more than the timer budget, e.g. 10 s for the defaults. A
                // process still running afterwards is not destroyed here.
                boolean completed = process.waitFor(CommonUtil.getLong(retry * timeout) + 1, TimeUnit.SECONDS);

                if (completed) {

                    int exitCode = process.exitValue();

                    if (CommonUtil.debugEnabled()) {
                        LOGGER.debug(String.format("ping process having PID %s exited with status code %s", process.pid(), exitCode));
                    }

                    // Abnormal exit codes are reported as a timeout, not parsed.
                    if (WorkerUtil.ABNORMAL_PROCESS_EXIT_CODES.contains(exitCode)) {
                        killedByCleanupTimer.set(true);
                    } else {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                            String output = reader.lines().collect(Collectors.joining(System.lineSeparator()));

                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace(String.format("ping output %s of %s", output, ip));
                            }

                            var startedPingOutput = false;

                            for (var outputLine : output.split(GlobalConstants.NEW_LINE)) {

                                // Lower-cased so the matches below ignore case.
                                outputLine = outputLine.toLowerCase();

                                if (outputLine.trim().contains("ping statistics")) {
                                    startedPingOutput = true;
                                }

                                // Only lines from the statistics summary on count. The min/avg/max
                                // line, which ping prints only when replies arrived, means "Up". A
                                // summary without it ends as "Down".
                                if (startedPingOutput) {
                                    if (outputLine.trim().contains("min/avg/max")) {
                                        pingResponse.put("status", "Up");
                                        break;
                                    } else {
                                        pingResponse.put("status", "Down");
                                    }
                                }
                            }
                        }
                    }
                }

                // Turns a kill into the exception the catch below maps to "timeout".
                if (killedByCleanupTimer.get()) {
                    throw new Exception("Timed out: Process was killed");
                }
            }

        } catch (Exception exception) {

            if (exception.getMessage().contains("Timed out: Process was killed")) {
                pingResponse.put("status", "timeout");
            } else {
                pingResponse.put("status", "Unknown");
                LOGGER.error(exception);
            }
        }

        if (CommonUtil.debugEnabled()) {
            LOGGER.debug(String.format("ping result %s of %s", pingResponse.encodePrettily(), ip));
        }

        return pingResponse;
    }

    /**
     * Pings an IP address with default parameters and returns the ping response.
     * This method pings the IP address using default settings and event ID.
     *
     * @param ip      The IP address to be pinged.
     * @param eventId The event ID passed to the process cleanup timer.
     *
     * @return A JsonObject containing the ping response with the ping status ("Up", "Down", "Unknown", etc.).
     */
    public static JsonObject ping(String ip, long eventId) {
        // 3 s timeout and 3 attempts give a 9-unit timer budget and a 10 s wait.
        return ping(ip, 3, 3, eventId);
    }

    /**
     * Checks if a target is reachable by pinging it.
     * This method pings the target with default settings and updates the event.
     * It returns true if the target is reachable ("Up") and false otherwise.
     *
     * @param target  The target to be checked for reachability.
     * @param eventId The ID of the event to update.
     *
     * @return True if the target is reachable ("Up") and false otherwise.
     */
    public static boolean isReachable(String target, long eventId) {
        JsonObject pingResponse = ping(target, 3, 3, eventId);

        // The event is updated whatever the ping result.
        EventBusConstants.updateEvent(eventId, String.format("Ping check ran at %s", DateTimeUtil.timestamp()));

        // "Down", "Unknown" and "timeout" all yield false.
        return pingResponse.getString("status").equalsIgnoreCase("Up");
    }

    /**
     * Checks if a target is reachable by pinging it with the given timeout and number of attempts.
     * The event is updated after the ping run.
     *
     * @param target  The IP address or hostname to be checked for reachability.
     * @param timeout The timeout duration in seconds.
     * @param retry   The number of ping attempts.
     * @param eventId The ID of the event to update.
     *
     * @return True if the target is reachable ("Up"), otherwise false.
     */

    public static boolean isReachable(String target, int timeout, int retry, long eventId) {
        JsonObject pingResponse = ping(target, timeout, retry, eventId);

        //update the events after every ping run
        EventBusConstants.updateEvent(eventId, String.format("Ping check ran at %s", DateTimeUtil.timestamp()));

        return pingResponse.getString("status").equalsIgnoreCase("Up");
    }

    /**
     * Runs a single fping process for all targets and parses its per-target summary into metrics.
     * When events are given, the targets are taken from their "object.ip" values and each event is started;
     * otherwise the targets array is used.
     */
    public static JsonArray fping(JsonArray targets, int timeout, int count, Map<String, JsonObject> events, String threadName) throws Exception {

        var result = new JsonArray();

        try {

            ArrayList<String> command = new ArrayList<>();

            command.add("fping");

            command.add("-c");

            command.add(CommonUtil.getString(count));

            command.add("-t");

            // fping takes the per-target timeout in milliseconds: 3 s becomes 3000.
            command.add(CommonUtil.getString(timeout * 1000L));

            // -q prints only the per-target summary, and -u limits output to unreachable targets.
            command.add("-q");

            command.add("-u");

            if (events == null) {
                targets.forEach(item -> {

                    command.add(CommonUtil.getString(item));

                });
            } else {
                // Each event is started before the process runs, one per target IP.
                events.values().forEach(item -> {

                    command.add(item.getString("object.ip"));

                    EventBusConstants.startEvent(item.getLong("event.id"), threadName);

                });
            }

            StringBuilder output = new StringBuilder();

            // fping writes its -c summaries to stderr, so merging is what makes them readable from
            // stdout.
            final ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(Boolean.TRUE);

            Process process = processBuilder.start();

            var killedByCleanupTimer = new AtomicBoolean(false);

            if (CommonUtil.debugEnabled()) {
                LOGGER.debug(String.format("fping process %s started for %s", process.pid(), targets));
            }

            // Budget is targets × count × timeout, plus 1 for the timer and 2 for the wait. For
            // example, 10 × 3 × 3 gives 91 and 92.
            WorkerUtil.setupCleanupTimer((targets.size() * count * timeout) + 1, process, processBuilder, -1L, null, killedByCleanupTimer);

            boolean completed = process.waitFor(CommonUtil.getLong(targets.size() * count * timeout) + 2, TimeUnit.SECONDS);

            if (completed) {

                int exitCode = process.exitValue();

                if (CommonUtil.debugEnabled()) {
                    LOGGER.debug(String.format("fping process having PID %s exited with status code %s", process.pid(), exitCode));
                }

                if (WorkerUtil.ABNORMAL_PROCESS_EXIT_CODES.contains(exitCode)) {
                    killedByCleanupTimer.set(true);
                } else {
                    String out;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        while ((out = reader.readLine()) != null) {
                            output.append(out).append(GlobalConstants.NEW_LINE);
                        }
                    }
                }
            }

            // Unlike ping, a kill here is rethrown to the caller rather than mapped to a status.
            if (killedByCleanupTimer.get()) {
                throw new Exception("Timed out: Process was killed");
            }


            if (!output.isEmpty()) {
                for (String fpingResult : output.toString().split(GlobalConstants.NEW_LINE)) {
                    // Only summary lines have both ": " and "="; duplicate-reply lines are
                    // skipped.
                    if (!fpingResult.contains("duplicate") && fpingResult.contains(": ") && fpingResult.contains("=")) {

                        var metrics = new JsonObject();

                        // host.example : xmt/rcv/%loss = 3/0/100%

                        var tokens = fpingResult.split(": ");

                        metrics.put("object.target", tokens[0].trim());

                        // A latency part after the comma is present only when some replies
                        // arrived.
                        tokens = tokens[1].split(",");

                        // "3/0/100%" becomes ["3", "0", "100"]: sent, received, loss percent.
                        var packets = tokens[0].trim().split("=")[1].trim().replaceAll("%", "").split("/");

                        metrics.put("ping.packet.lost.percent", CommonUtil.getFloat(packets[2]));

                        metrics.put("ping.sent.packets", CommonUtil.getInteger(packets[0]));

                        metrics.put("ping.received.packets", CommonUtil.getInteger(packets[1]));

                        // For example, 3 sent − 0 received = 3 lost.
                        metrics.put("ping.lost.packets", metrics.getInteger("ping.sent.packets") - metrics.getInteger("ping.received.packets"));

                        if (tokens.length > 1) {
                            // "min/avg/max = 0.41/0.52/0.70" gives min 0.41, average 0.52 and max
                            // 0.70.
                            var latency = tokens[1].trim().split("=")[1].trim().replaceAll("%", "").split("/");

                            metrics.put("ping.min.latency.ms", CommonUtil.getFloat(latency[0]));

                            metrics.put("ping.latency.ms", CommonUtil.getFloat(latency[1]));

                            metrics.put("ping.max.latency.ms", CommonUtil.getFloat(latency[2]));
                        }


                        // Only total loss is "Down"; any received reply makes the target "Up".
                        if (metrics.getFloat("ping.packet.lost.percent") == 100) {
                            metrics.put("status", "Down");
                        } else {
                            metrics.put("status", "Up");
                        }

                        result.add(metrics);
                    }
                }
            }

        } catch (Exception exception) {

            // Timeouts are rethrown without logging, since the caller gets the exception.
            if (!exception.getMessage().contains("Timed out: Process was killed")) {
                LOGGER.error(exception);
            }

            throw exception;

        }

        if (CommonUtil.debugEnabled()) {
            LOGGER.debug(String.format("fping result %s of %s", result.encodePrettily(), targets));
        }

        return result;
    }
}
