/*
 * Starts external script and plugin-engine processes for monitoring events and turns what they
 * print into event-bus responses. Each spawnWorker variant writes a Base64 JSON context file under
 * plugin-contexts, and for custom scripts also the script itself under customscripts. It then
 * starts the process with ProcessBuilder and arms a Vert.x timer through setupCleanupTimer that
 * kills the process tree once the timeout elapses. Start and exit are recorded with
 * EventBusConstants.updateEvent. The batch variant parses "_|@#|_"-separated Base64 JSON results
 * as they stream in and passes each to send, which sets status, error code and message per event
 * type using CONTEXTS and picks a topic from the bootstrap type and installation mode. Events
 * still left in the caller's map when output ends are failed together.
 */
package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Static helpers only; the shared state is COUNTER and the read-only CONTEXTS table.
 */
public final class WorkerUtil {

    /**
     * Written to exit.code by the batch spawnWorker when sendResponse is false and the worker has
     * not exited within the timeout. It is also a member of ABNORMAL_PROCESS_EXIT_CODES.
     */
    public static final int EXIT_CODE_TIMED_OUT = 9;

    /**
     * Exit codes that the single-script spawnWorker treats as a killed process. Any of them sets
     * its timedOut flag, so the call throws instead of returning output.
     */
    public static final Set<Integer> ABNORMAL_PROCESS_EXIT_CODES = Set.of(EXIT_CODE_TIMED_OUT, 137, 143, Integer.MIN_VALUE,
            Integer.MAX_VALUE);

    /**
     * Key under which the batch spawnWorker stores the worker's exit code when it does not send
     * responses itself.
     */
    public static final String EXIT_CODE = "exit.code";

    /**
     * Key of the JSON array of event contexts placed in the plugin-engine context file.
     */
    public static final String PLUGIN_CONTEXTS = "plugin.contexts";

    /**
     * Key carrying the serialized Process (CodecUtil.toBytes) in the messages sent when streaming
     * starts.
     */
    public static final String WORKER_CONTEXT = "worker.context";

    private static final Logger LOGGER = new Logger(WorkerUtil.class, "util", "Worker Util");

    /**
     * Each batch run takes the next value as its context file name, so concurrent batches in this
     * JVM never write the same file. getAndIncrement is atomic across threads.
     */
    private static final AtomicLong COUNTER = new AtomicLong(System.nanoTime());

    // event type -> [failure message prefix, response topic]
    private static final Map<String, JsonArray> CONTEXTS = Map.ofEntries(Map.entry("discovery",
                    new JsonArray(new ArrayList<>(2)).add("Failed to discover. Possible reason: %s").add("discovery.response")),
            Map.entry("metric.poll",
                    new JsonArray(new ArrayList<>(2)).add("Metric polling failed. Possible reason: %s").add("metric.poll.response")),
            Map.entry("ui.action.credential.profile.test",
                    new JsonArray(new ArrayList<>(2)).add("Credential profile test failed, reason: %s").add("metric.poll.response")),
            Map.entry("rediscover",
                    new JsonArray(new ArrayList<>(2)).add("Failed to rediscover, Possible reason: %s").add("rediscover.response")),
            Map.entry("plugin.engine",
                    new JsonArray(new ArrayList<>(2)).add("Failed to discover %s plugin engine, reason: %s").add("plugin.engine.response")),
            Map.entry("topology",
                    new JsonArray(new ArrayList<>(2)).add("Failed to run topology, Possible reason: %s").add("topology.response")),
            Map.entry("config.manage",
                    new JsonArray().add("Failed to execute config operation, reason: %s").add("plugin.engine.response")));

    /**
     * Positions inside each CONTEXTS entry, read through JsonArray.getString(int) after unboxing;
     * EVENT_RESPONSE_TOPIC below is the second slot.
     */
    private static final Integer EVENT_PREFIX = 0;

    private static final Integer EVENT_RESPONSE_TOPIC = 1;

    /**
     * Response key the plugin engine sets to "yes" (compared case-insensitively) to report an
     * engine-level error. The batch parser then fails every remaining event with MD031 and stops
     * decoding.
     */
    private static final String WORKER_ERROR = "worker.error";

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private WorkerUtil() {

    }

    /**
     * Runs one custom Python or Go script and returns the first line of its stdout. It writes the
     * script to customscripts/<id>.py or .go and the Base64 context to plugin-contexts/<uuid>,
     * then passes "--context <uuid>". An unsupported language returns "" before anything is
     * written. If the worker is still running after timeout+1 seconds, the result stays null and
     * "" is returned. A timeout or abnormal exit code throws instead. Both files are deleted in
     * every outcome.
     */
    public static String spawnWorker(final JsonObject event, final long id, final long innerId, final String language,
                                     final boolean isCustomPlugin) throws Exception {

        // builder receives stdout on this thread and error receives stderr on the drainer thread;
        // error is read only after join.
        final StringBuilder builder = new StringBuilder(0);
        final StringBuilder error = new StringBuilder(0);

        String result = null;

        String file = null;

        String plugin = null;

        try {
            final var arguments = new ArrayList<String>();

            // The language is matched case-insensitively against the engine names. Any other value
            // returns "", and the finally block then has nothing to delete because plugin and file
            // are still null.
            if (language.equalsIgnoreCase(PluginEngineConstants.PluginEngine.PYTHON.getName())) {

                arguments.add("python3");

                plugin = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "customscripts"
                        + GlobalConstants.PATH_SEPARATOR + id + ".py";

                // The script text comes from CommonUtil.replaceScriptVariables applied to the
                // event.
                FileUtils.writeStringToFile(new File(plugin), CommonUtil.replaceScriptVariables(event, isCustomPlugin),
                        StandardCharsets.UTF_8);

                arguments.add(plugin);

            } else if (language.equalsIgnoreCase(PluginEngineConstants.PluginEngine.GO.getName())) {

                arguments.add("go");
                arguments.add("run");

                plugin = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "customscripts"
                        + GlobalConstants.PATH_SEPARATOR + id + ".go";

                FileUtils.writeStringToFile(new File(plugin), CommonUtil.replaceScriptVariables(event, isCustomPlugin),
                        StandardCharsets.UTF_8);

                arguments.add(plugin);
            } else {

                return "";

            }

            // Final arguments are interpreter, script path, "--context" and a fresh UUID. The UUID
            // doubles as the context file name through arguments.getLast(), so the script can
            // locate its context.
            arguments.add("--context");

            arguments.add(UUID.randomUUID().toString());

            // system.log.level is put on the caller's event object itself before it is encoded.
            var context = Base64.getEncoder()
                    .encodeToString(event.put("system.log.level", CommonUtil.getLogLevel()).encode().getBytes());

            file = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "plugin-contexts"
                    + GlobalConstants.PATH_SEPARATOR + arguments.getLast();

            FileUtils.writeStringToFile(new File(file), context, StandardCharsets.UTF_8);

            final var timedOut = new AtomicBoolean(false);

            final var processBuilder = new ProcessBuilder(arguments);

            // The process starts only after both the script and the context file exist on disk.
            final Process worker = processBuilder.start();

            if (CommonUtil.traceEnabled()) {

                LOGGER.trace(String.format("%s script worker %s started with %s timeout and context %s", language,
                        worker.pid(), event.containsKey("timeout") ? event.getInteger("timeout") : 30, context));
            }

            // DUMMY_ID as innerId selects the shorter start message.
            EventBusConstants.updateEvent(id, innerId != GlobalConstants.DUMMY_ID ? String.format("Process %s started at %s for event %s", innerId, DateTimeUtil.timestamp(), worker.pid())
                    : String.format("Process %s started at %s", worker.pid(), DateTimeUtil.timestamp()));

            // The timeout comes from the event and defaults to 30 seconds. The event id lets the
            // timer record the kill against the event, and the shared timedOut flag lets this
            // thread tell a kill from a normal exit.
            setupCleanupTimer(event.containsKey("timeout") ? event.getInteger("timeout") : 30, worker, processBuilder, id, null, timedOut);

            // stderr is drained on its own thread so that a worker writing a lot to stderr cannot
            // block on a full pipe while this thread is waiting on stdout.
            final var drainer = new Thread(() -> {

                try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(worker.getErrorStream()))) {

                    error.append(errorReader.lines().collect(Collectors.joining(System.lineSeparator())));

                } catch (Exception exception) {

                    LOGGER.error(exception);
                }
            });

            drainer.start();

            // This read blocks until the worker closes stdout or the cleanup timer kills it and
            // closes the stream.
            try (BufferedReader outputReader = new BufferedReader(new InputStreamReader(worker.getInputStream()))) {

                builder.append(outputReader.lines().collect(Collectors.joining(System.lineSeparator())));

            } catch (UncheckedIOException exception) {

                if (!timedOut.get()) {

                    throw exception;
                }
            }

            // Joining makes the collected stderr complete before it is logged.
            drainer.join();

            // wait one second longer than the cleanup timer so a hung worker is killed first
            final var status = worker.waitFor(
                    event.containsKey("timeout") ? event.getInteger("timeout") + 1 : 31, TimeUnit.SECONDS);

            // If the worker has not exited in time, status is false and result stays null.
            if (status) {

                final int exitCode = worker.exitValue();

                if (CommonUtil.debugEnabled()) {

                    LOGGER.debug(String.format("%s script worker having PID %s exited with status code %s", language, worker.pid(), exitCode));
                }

                EventBusConstants.updateEvent(id, innerId != GlobalConstants.DUMMY_ID ? String.format("Process %s exited at %s for event %s", innerId, DateTimeUtil.timestamp(), worker.pid())
                        : String.format("Process %s exited at %s", worker.pid(), DateTimeUtil.timestamp()));

                // An abnormal exit code is handled exactly like a timeout.
                if (ABNORMAL_PROCESS_EXIT_CODES.contains(exitCode)) {

                    timedOut.set(true);
                } else {

                    if (!builder.isEmpty()) {

                        // Only the first line of output is returned. For example, output "abc"
                        // then "xyz" on separate lines yields "abc".
                        result = builder.toString().split(GlobalConstants.NEW_LINE)[0];

                    }
                }
            }

            // The thrown message matches the text checked in the catch, so it is rethrown without
            // an error log.
            if (timedOut.get()) {

                throw new Exception("Timed out: Process was killed");
            }

            if (CommonUtil.traceEnabled()) {

                if (!error.isEmpty()) {

                    LOGGER.trace(String.format("%s script worker %s errors %s", language, worker.pid(), error));
                }

                LOGGER.trace(String.format("%s script worker %s result %s", language, worker.pid(), result));
            }

        } catch (Exception exception) {

            // Timeout exceptions are rethrown without an error log. Exceptions with a null message
            // are also rethrown unlogged.
            if (exception.getMessage() != null && !exception.getMessage().contains("Timed out: Process was killed")) {
                LOGGER.error(exception);
            }

            throw exception;

        } finally {

            // Deletion runs on success, on an early return and on exceptions alike.
            if (plugin != null) {

                FileUtils.deleteQuietly(new File(plugin));
            }

            if (file != null) {

                FileUtils.deleteQuietly(new File(file));
            }
        }

        return (result != null ? result : "");
    }

    /**
     * Runs one plugin-engine process for a batch of events, or a custom script when the request is
     * marked custom. events maps event.id to its context; entries are removed as results arrive,
     * and any left at the end are failed. ids is emptied as exit times are recorded. With
     * sendResponse true, results go out through send and the returned object holds the last
     * decoded result. With false, the caller gets exit.code and the raw trimmed output instead.
     * now is the start time used for latency.ms.
     */
    public static JsonObject spawnWorker(final Map<Long, JsonObject> events, final JsonObject request,
                                         final List<Long> ids, final int timeout, final boolean isStreaming,
                                         final PluginEngineConstants.PluginEngine engine, long now, final boolean sendResponse) throws Exception {

        final var builder = new StringBuilder(0);
        // Starts as MD031 and switches to MD115 when a timeout is detected, which selects the
        // "timeout" status and message for leftover events.
        String errorCode = "MD031";

        var eventType = request.getString("event.type");
        final boolean isCustomPlugin = PluginEngineConstants.isCustomPlugin(request);

        // props is the CONTEXTS entry for this event type and supplies the failure prefix and
        // response topic to every send below.
        var props = CONTEXTS.get(eventType);

        var response = new JsonObject();

        InputStream inputStream = null;

        BufferedReader reader = null;

        Process worker = null;

        // Marks that the custom-script path completed, so the finally block reports exit code 0
        // even though no Process is held here.
        var finished = false;

        try {
            if (isCustomPlugin) {

                // Delegates to the single-script spawnWorker with DUMMY_ID. Its first stdout line
                // is expected to be one Base64 JSON result, with the separator stripped before
                // decoding.
                builder.append(spawnWorker(request, request.getLong("event.id"), GlobalConstants.DUMMY_ID, request.getString("script.language"), true));

                finished = true;

                if (sendResponse) {

                    if (!builder.isEmpty()) {

                        response.mergeIn(new JsonObject(new String(Base64.getDecoder().decode(builder.toString().trim().replace("_|@#|_", "")))));

                        // isRequestScript true makes send remove this request's event from events
                        // and merge the result into it.
                        send(response, eventType, isStreaming, events, request, true, props, now);
                    } else {

                        // Empty script output fails every event in the map with MD031.
                        send(events, errorCode, "Internal error", null, "fail", props
                                , isStreaming, eventType);
                    }
                }
            } else {

                final var arguments = new ArrayList<String>();

                final int size = events.size();

                // The context carries every event under plugin.contexts, together with the log
                // level, installation type and CPU core limit, and is written to a file named by
                // COUNTER.
                var qualifiedContext = Base64.getEncoder()
                        .encodeToString(new JsonObject().put("system.log.level", CommonUtil.getLogLevel()).
                                put("installation.type", MotadataConfigUtil.getInstallationType())
                                .put("maximum.cpu.cores", MotadataConfigUtil.getPluginEngineCPUCores())
                                .put(WorkerUtil.PLUGIN_CONTEXTS, new JsonArray(new ArrayList<>(events.values()))).encode().getBytes());

                // Pending event ids, built only when trace logging is on. Decoded results remove
                // their ids, and the cleanup timer logs whatever remains when it kills the worker.
                JsonArray reference = null;

                if (CommonUtil.traceEnabled()) {

                    reference = new JsonArray();

                    for (var value : events.values()) {

                        reference.add(value.getLong("event.id"));
                    }
                }

                String file = CommonUtil.getString(COUNTER.getAndIncrement());

                FileUtils.writeStringToFile(new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "plugin-contexts" + GlobalConstants.PATH_SEPARATOR + file),
                        qualifiedContext, StandardCharsets.UTF_8);

                if (engine == PluginEngineConstants.PluginEngine.PYTHON) {

                    arguments.add("python3");

                    arguments.add(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "pluginengine"
                            + GlobalConstants.PATH_SEPARATOR + "bootstrap.pyc");

                } else if (engine == PluginEngineConstants.PluginEngine.GO) {

                    // The Go engine is a binary run directly, without an interpreter.
                    arguments.add(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "goengine"
                            + GlobalConstants.PATH_SEPARATOR + "./gopluginengine");
                }

                // Only the context file name is passed, not its path.
                arguments.add(file);

                // stderr is merged into stdout, so diagnostic lines arrive in the same stream as
                // results.
                final var processBuilder = new ProcessBuilder(arguments).redirectErrorStream(true);

                var error = new StringBuilder(0);

                worker = processBuilder.start();

                long pid = worker.pid();

                if (CommonUtil.traceEnabled()) {

                    LOGGER.trace(String.format("%s engine %s worker %s started with %s timeout and %s context %s", engine.getName(), eventType, pid, timeout, size, qualifiedContext));
                }

                // On streaming runs, the serialized Process is announced on streaming.broadcast.
                // Collectors and secondary installations use "remote" instead, following the same
                // rule that send(JsonObject, String) applies.
                if (isStreaming) {

                    Bootstrap.vertx().eventBus()
                            .send((Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "streaming.broadcast" : "remote"),
                                    new JsonObject().mergeIn(request).put(WORKER_CONTEXT,
                                            CodecUtil.toBytes(worker)));
                }

                ids.forEach(id -> EventBusConstants.updateEvent(id, String.format("Plugin engine process %s started at %s", pid, DateTimeUtil.timestamp())));

                final var timedOut = new AtomicBoolean(false);

                // id -1 suppresses the per-event kill message; the pending reference list is
                // logged instead.
                setupCleanupTimer(timeout, worker, processBuilder, -1, reference, timedOut);

                inputStream = worker.getInputStream();

                reader = new BufferedReader(new InputStreamReader(inputStream));

                // the worker writes Base64 encoded JSON results separated by "_|@#|_"; an unterminated tail is kept for the next line
                for (String line; (line = reader.readLine()) != null; ) {

                    builder.append(line.trim());

                    if (sendResponse) {

                        if (!builder.isEmpty()) {

                            final var result = builder.toString();

                            if (result.contains("_|@#|_")) {

                                var parts = result.split("_\\|@#\\|_");

                                // point counts the complete parts. Java's split drops trailing
                                // empty strings, so "A_|@#|_B" gives [A, B] with point 1: A is
                                // sent and B is kept in the buffer. "A_|@#|_B_|@#|_" gives [A, B]
                                // with point 2: both are sent and nothing is kept.
                                int point = result.endsWith("_|@#|_") ? parts.length : parts.length - 1;

                                for (int index = 0; index < point; index++) {

                                    // Literal backslash-n sequences are removed before Base64
                                    // decoding. The response object is cleared and reused for
                                    // every part.
                                    response.clear().mergeIn(new JsonObject(new String(Base64.getDecoder().decode(parts[index].trim().replace("\\n", "").replace("_|@#|_", "")))));

                                    if (reference != null) {

                                        // Removes by value; the boxed Long selects
                                        // JsonArray.remove(Object) rather than removal by index.
                                        reference.remove(response.getLong("event.id"));
                                    }

                                    // After an engine error, every remaining event has already
                                    // been failed. Setting point to parts.length clears the buffer
                                    // and carries nothing over.
                                    if (response.containsKey(WORKER_ERROR) && response.getString(WORKER_ERROR).equalsIgnoreCase("yes")) {

                                        send(events, "MD031", "Internal error", response.getString("error"), "fail", props, isStreaming, eventType);

                                        point = parts.length;

                                        break;
                                    }

                                    send(response, eventType, isStreaming, events, request, false, props, now);
                                }

                                // The buffer is reset only when at least one part was consumed;
                                // the unterminated tail is then re-appended.
                                if (point > 0) {

                                    builder.setLength(0);
                                }

                                if (point != parts.length) {

                                    builder.append(parts[point]);
                                }
                            } else {
                                // Text without any separator is copied into error for trace
                                // logging. builder still holds it, so it prefixes the next line.
                                error.append(result);
                            }
                        }
                    }
                }

                // Each id gets its exit record and is removed from the caller's list, so after a
                // normal run the list is empty.
                for (Iterator<Long> iterator = ids.iterator(); iterator.hasNext(); ) {

                    var id = iterator.next();

                    EventBusConstants.updateEvent(id, String.format("Plugin engine process %s exited at %s", pid, DateTimeUtil.timestamp()));

                    iterator.remove();
                }

                // Without sendResponse, a timeout is thrown so the caller sees it. With
                // sendResponse, leftover events are failed as timeouts below.
                if (timedOut.get()) {

                    errorCode = "MD115";

                    if (!sendResponse) {

                        throw new Exception("Timed out: Process was killed");
                    }
                }

                if (CommonUtil.traceEnabled()) {

                    if (!error.isEmpty()) {

                        LOGGER.trace(String.format("%s engine %s worker %s errors %s", engine.getName(), eventType, worker.pid(), error));
                    }
                }

                // Any separated parts still in the buffer are decoded with the same rules as the
                // loop. When every event has already been answered, events is empty and the final
                // send does nothing.
                if (sendResponse) {

                    final var result = builder.toString();

                    if (!builder.isEmpty() && result.contains("_|@#|_")) {

                        for (String part : result.split("_\\|@#\\|_")) {

                            response.clear().mergeIn(new JsonObject(new String(Base64.getDecoder().decode(part.trim().replace("_|@#|_", "")))));

                            if (response.containsKey(WORKER_ERROR) && response.getString(WORKER_ERROR).equalsIgnoreCase("yes")) {

                                send(events, "MD031", "Internal error", response.getString("error"), "fail", props, isStreaming, eventType);

                                break;
                            }

                            send(response, eventType, isStreaming, events, request, false, props, now);
                        }
                    }

                    // events left without a result are answered with a failure
                    send(events, errorCode, errorCode.equalsIgnoreCase("MD115") ? "Timed out: Process was killed"
                            : "Internal error", null, errorCode.equalsIgnoreCase("MD115") ? "timeout" : "fail", props, isStreaming, eventType);
                }
            }
        } catch (Exception exception) {

            // On failure, exit times are recorded for ids without clearing the list. With
            // sendResponse, every remaining event is failed, and a timeout message upgrades the
            // code to MD115.
            if (worker != null) {

                LOGGER.warn(String.format("getting exception for %s worker %s", eventType, worker.pid()));

                for (Long id : ids) {
                    EventBusConstants.updateEvent(id, String.format("Plugin engine process %s exited at %s", worker.pid(), DateTimeUtil.timestamp()));
                }
            }

            LOGGER.error(exception);

            if (sendResponse) {

                if (!errorCode.equalsIgnoreCase("MD115") && exception.getMessage() != null && exception.getMessage().contains("Timed out: Process was killed")) {

                    errorCode = "MD115";
                }

                send(events, errorCode, errorCode.equalsIgnoreCase("MD115") ? "Timed out: Process was killed" :
                        "Internal error", CommonUtil.formatStackTrace(exception.getStackTrace()), errorCode.equalsIgnoreCase("MD115") ? "timeout" : "fail", props, isStreaming, eventType);
            }

            // The early return still runs the finally block, so exit.code and result are filled in
            // when sendResponse is false.
            return response;

        } finally {

            // Both the raw stream and its reader are closed whichever path was taken.
            if (inputStream != null) {

                inputStream.close();
            }

            if (reader != null) {

                reader.close();
            }

            // Waits up to timeout more seconds for the worker to exit. exit.code is the real code,
            // 0 for a completed custom script, or EXIT_CODE_TIMED_OUT otherwise. The last case
            // includes a custom script that threw before finishing.
            if (!sendResponse) {

                if (worker != null && worker.waitFor(timeout, TimeUnit.SECONDS)) {

                    response.put(EXIT_CODE, worker.exitValue());

                } else if (worker == null && finished) {

                    response.put(EXIT_CODE, 0);

                } else {

                    response.put(EXIT_CODE, EXIT_CODE_TIMED_OUT);
                }

                response.put("result", builder.toString().trim());

            }
        }

        return response;
    }

    /**
     * Runs the plugin engine for a single request and returns {"result": trimmed output}. Custom
     * plugins go through the two-argument spawnWorker instead. The context file is named after
     * event.id, which is also the engine's only argument. On streaming runs, each output line is
     * forwarded to "agent" as soon as it is read.
     */
    public static JsonObject spawnWorker(final JsonObject request, final int timeout, final boolean isStreaming,
                                         final boolean isCustomPlugin, final PluginEngineConstants.PluginEngine engine) throws Exception {

        final var builder = new StringBuilder(0);

        var result = new JsonObject();

        InputStream inputStream = null;

        BufferedReader reader = null;

        var id = request.getLong("event.id");

        Process worker = null;

        if (isCustomPlugin) {

            builder.append(WorkerUtil.spawnWorker(request, request.getLong("event.id")));

        } else {

            try {

                // The event is marked started with this thread's name before any file or process
                // is created.
                EventBusConstants.startEvent(id, Thread.currentThread().getName());

                final var arguments = new ArrayList<String>();

                var qualifiedContext = Base64.getEncoder()
                        .encodeToString(new JsonObject().put("system.log.level", CommonUtil.getLogLevel()).
                                put("installation.type", MotadataConfigUtil.getInstallationType())
                                .put("maximum.cpu.cores", MotadataConfigUtil.getPluginEngineCPUCores())
                                .put(PLUGIN_CONTEXTS, new JsonArray(new ArrayList<>(1)).add(request)).encode().getBytes());

                FileUtils.writeStringToFile(new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "plugin-contexts" + GlobalConstants.PATH_SEPARATOR + request.getLong("event.id")),
                        qualifiedContext, StandardCharsets.UTF_8);

                if (engine == PluginEngineConstants.PluginEngine.GO) {

                    arguments.add(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "goengine"
                            + GlobalConstants.PATH_SEPARATOR + "./gopluginengine");

                } else {

                    arguments.add("python3");
                    arguments.add(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "pluginengine"
                            + GlobalConstants.PATH_SEPARATOR + "bootstrap.pyc");
                }

                arguments.add(CommonUtil.getString(request.getLong("event.id")));

                final var processBuilder = new ProcessBuilder(arguments);

                worker = processBuilder.start();

                EventBusConstants.updateEvent(id, String.format("Plugin engine process %s started at %s", worker.pid(), DateTimeUtil.timestamp()));

                if (isStreaming) {

                    Bootstrap.vertx().eventBus()
                            .send("agent", new JsonObject().mergeIn(request).put(WORKER_CONTEXT,
                                    CodecUtil.toBytes(worker)));
                }

                if (CommonUtil.traceEnabled()) {

                    LOGGER.trace(String.format("%s plugin engine worker %s started for %s", engine.getName(), worker.pid(), qualifiedContext));
                }

                // This overload has no event id and no timedOut flag, so a kill is recorded only
                // in the timer's warning logs.
                setupCleanupTimer(timeout, worker);

                inputStream = worker.getInputStream();

                reader = new BufferedReader(new InputStreamReader(inputStream));

                for (String line; (line = reader.readLine()) != null; ) {

                    builder.append(line);

                    // While streaming, every line must decode as Base64 JSON. It is merged over
                    // the request before being sent to "agent".
                    if (isStreaming) {

                        Bootstrap.vertx().eventBus()
                                .send("agent", new JsonObject().mergeIn(request).mergeIn(new JsonObject(new String(Base64.getDecoder().decode(line.trim().replace("\\n", "").replace("_|@#|_", ""))))));

                    }
                }

                if (CommonUtil.traceEnabled()) {

                    LOGGER.trace(String.format("received output %s for worker %s", builder, worker.pid()));

                }

            } catch (Exception exception) {

                LOGGER.error(exception);
                throw exception;
            } finally {

                // DUMMY_ID takes the place of the pid when the process never started.
                EventBusConstants.updateEvent(id, String.format("Plugin engine process %s exited at %s", worker != null ? worker.pid() : GlobalConstants.DUMMY_ID, DateTimeUtil.timestamp()));

                if (inputStream != null) {

                    inputStream.close();
                }

                if (reader != null) {

                    reader.close();
                }
            }
        }

        return result.put("result", builder.toString().trim());
    }

    /**
     * Runs a custom or parsing script and returns all stdout lines concatenated. The source comes
     * from "script", or from "parsing.script" when "script" is absent. The context is the request
     * itself, with no log level added. stderr is merged into stdout, the timeout defaults to 60
     * seconds, and both files are deleted in every outcome. An unsupported language returns "".
     */
    public static String spawnWorker(final JsonObject request, final long id) throws Exception {

        var builder = new StringBuilder();

        String plugin = null;

        String file = null;

        InputStream inputStream = null;

        Process worker = null;

        try {

            EventBusConstants.startEvent(id, Thread.currentThread().getName());

            final var arguments = new ArrayList<String>();

            if (request.getString("script.language").equalsIgnoreCase(PluginEngineConstants.PluginEngine.PYTHON.getName())) {

                arguments.add("python3");

                plugin = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "customscripts"
                        + GlobalConstants.PATH_SEPARATOR + id + ".py";

            } else if (request.getString("script.language").equalsIgnoreCase(PluginEngineConstants.PluginEngine.GO.getName())) {

                arguments.add("go");
                arguments.add("run");

                plugin = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "customscripts"
                        + GlobalConstants.PATH_SEPARATOR + id + ".go";

            } else {

                return "";

            }

            FileUtils.writeStringToFile(new File(plugin), request.containsKey("script") ? request.getString("script") : request.getString("parsing.script"),
                    StandardCharsets.UTF_8);

            arguments.add(plugin);

            arguments.add("--context");

            arguments.add(UUID.randomUUID().toString());

            var context = Base64.getEncoder()
                    .encodeToString(request.encode().getBytes());

            file = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "plugin-contexts"
                    + GlobalConstants.PATH_SEPARATOR + arguments.getLast();

            FileUtils.writeStringToFile(new File(file), context, StandardCharsets.UTF_8);

            final var processBuilder = new ProcessBuilder(arguments).redirectErrorStream(true);

            worker = processBuilder.start();

            EventBusConstants.updateEvent(id, String.format("Plugin engine process %s started at %s", worker.pid(), DateTimeUtil.timestamp()));

            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("worker %s started for %s", worker.pid(), context));
            }

            setupCleanupTimer(request.containsKey("timeout") ? request.getInteger("timeout") : 60, worker);

            inputStream = worker.getInputStream();

            final var reader = new BufferedReader(new InputStreamReader(inputStream));

            // Lines are joined without a separator, so "a" and "b" printed on separate lines come
            // back as "ab".
            for (String line; (line = reader.readLine()) != null; ) {

                builder.append(line);

            }

            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("received output %s for worker %s", builder, worker.pid()));

            }

        } catch (Exception exception) {

            if (exception.getMessage() != null && !exception.getMessage().contains("Timed out: Process was killed")) {

                LOGGER.error(exception);
            }

            throw exception;
        } finally {

            EventBusConstants.updateEvent(id, String.format("Plugin engine process %s exited at %s", worker != null ? worker.pid() : GlobalConstants.DUMMY_ID, DateTimeUtil.timestamp()));

            if (plugin != null) {

                FileUtils.deleteQuietly(new File(plugin));
            }

            if (file != null) {

                FileUtils.deleteQuietly(new File(file));
            }

            if (inputStream != null) {

                inputStream.close();
            }
        }

        return builder.toString();
    }

    /**
     * Arms a one-shot Vert.x timer for timeout seconds. If the worker is still alive when it
     * fires, the timer sets timedOut, records the termination against id unless id is -1, and
     * force-kills the descendants and then the worker. It also closes the worker's stdin and
     * stdout, so a thread reading stdout stops waiting. A worker that already exited is left
     * alone.
     */
    public static void setupCleanupTimer(final int timeout, final Process worker, final ProcessBuilder builder, final long id, final JsonArray reference, final AtomicBoolean timedOut) {

        (Bootstrap.vertx()).setTimer(timeout * 1000L, timer -> {

            (Bootstrap.vertx()).cancelTimer(timer);

            if (worker.isAlive()) {
                try {

                    if (CommonUtil.traceEnabled() && reference != null) {

                        LOGGER.trace(String.format("worker having PID %s got timeout for following events %s", worker.pid(), reference));

                    }

                    if (timedOut != null) {
                        timedOut.set(true);
                    }

                    if (id != -1) {
                        EventBusConstants.updateEvent(id, String.format("The process %s was terminated at %s due to a timeout", builder.command(), DateTimeUtil.timestamp()));
                    }

                    // Descendants are captured before the worker is destroyed, since they may no
                    // longer be listed under it once it is gone.
                    final var children = worker.descendants().toList();

                    LOGGER.warn(String.format("killing child processes %s forcibly...", children));

                    children.forEach(ProcessHandle::destroyForcibly);

                    LOGGER.warn(String.format("worker %s has to be killed forcibly...", worker.pid()));

                    worker.destroyForcibly();

                    worker.getOutputStream().close();

                    worker.getInputStream().close();
                } catch (Exception exception) {

                    LOGGER.error(exception);
                }
            }
        });
    }

    /**
     * Same kill sequence as the public overload, but without a timedOut flag, an event record or
     * trace logging.
     */
    private static void setupCleanupTimer(final int timeout, final Process worker) {

        (Bootstrap.vertx()).setTimer(timeout * 1000L, timer -> {

            (Bootstrap.vertx()).cancelTimer(timer);

            if (worker.isAlive()) {
                try {

                    final var children = worker.descendants().toList();

                    LOGGER.warn(String.format("killing child processes %s forcibly...", children));

                    children.forEach(ProcessHandle::destroyForcibly);

                    LOGGER.warn(String.format("worker %s has to be killed forcibly...", worker.pid()));

                    worker.destroyForcibly();

                    worker.getOutputStream().close();

                    worker.getInputStream().close();
                } catch (Exception exception) {

                    LOGGER.error(exception);
                }
            }
        });
    }

    /**
     * Finalizes one decoded result. With isRequestScript, the event is removed and the result
     * merged into it. With streaming, the result is merged into the event but the event stays in
     * the map. Otherwise the event matching the result's event.id is removed and the result is
     * sent as it is. On success, rediscover needs a non-empty objects list, discovery gets
     * progress and a message, and other types get MD000. Any exception fails this response with
     * MD031 and the stack trace.
     */
    private static void send(JsonObject response, String eventType, boolean isStreaming, final Map<Long, JsonObject> events, final JsonObject request, final boolean isRequestScript, final JsonArray props, long now) {

        try {

            ErrorMessageConstants.extractError(response);

            if (isRequestScript) {

                response = events.remove(request.getLong("event.id")).mergeIn(response);

            } else if (isStreaming) {

                response = events.get(request.getLong("event.id")).mergeIn(response);

            } else {

                events.remove(response.getLong("event.id"));
            }

            // Elapsed milliseconds as a float; for example, now 1000 and a current time of 1250
            // give 250.0.
            response.put("latency.ms", CommonUtil.getFloat(System.currentTimeMillis() - now));

            if (response.containsKey("status") && response.getString("status").equalsIgnoreCase("succeed")) {

                if (eventType.equalsIgnoreCase("rediscover")) {

                    if (response.getJsonArray("objects") == null || response.getJsonArray("objects").isEmpty()) {

                        ErrorMessageConstants.extractErrorCode(response.put("status", "fail"), props.getString(EVENT_PREFIX), null, null, null);

                    } else {

                        response.put("result", new JsonObject().put("objects", response.getJsonArray("objects")));

                        response.remove("objects");
                    }

                } else if (eventType.equalsIgnoreCase("discovery")) {

                    response.put("discovery.progress", 100.0)
                            .put("message", response.getString("credential.profile.name") != null ?
                                    String.format("Credential profile %s successfully assigned", response.getString("credential.profile.name"))
                                    : "Device discovery successful");

                } else {

                    response.put("error.code", "MD000");
                }

            } else {

                // Failed discoveries of application types take the first entry of errors for their
                // code and message, or MD031 with "Unknown" when there is none.
                if (eventType.equalsIgnoreCase("discovery") && CommonUtil.isNotNullOrEmpty(response.getString("object.type")) &&
                        NMSConstants.APPLICATION_TYPES.contains(response.getString("object.type"))) {

                    final var errors = response.getJsonArray("errors");

                    if (errors == null || errors.isEmpty() || errors.getJsonObject(0).getString("error.code") == null) {

                        response.put("error.code", "MD031").put("message", "Unknown");

                    } else {

                        response.put("error.code", errors.getJsonObject(0).getString("error.code"))
                                .put("message", ErrorMessageConstants.extractMessage(errors));
                    }

                } else {

                    final var value = extractProps(eventType, response);

                    // The prefix is a fixed text when streaming, the config.manage prefix for
                    // config plugin-engine requests, and the props prefix otherwise. The request
                    // type is passed only for non-config plugin.engine events, whose prefix has
                    // two placeholders.
                    ErrorMessageConstants.extractErrorCode(response.put("status", "fail"), isStreaming ? "Live Streaming failed. Possible reason: %s" : value != null ? value.getString(EVENT_PREFIX) : props.getString(EVENT_PREFIX), null, null, eventType.equalsIgnoreCase("plugin.engine") ? (value != null ? null : response.getString("plugin.engine.request")) : null);
                }

                if (eventType.equalsIgnoreCase("discovery")) {

                    response.put("discovery.progress", 100.0);

                }

            }

            // Streaming results always go to streaming.broadcast; all others go to the event
            // type's response topic.
            send(response, isStreaming ? "streaming.broadcast" : props.getString(EVENT_RESPONSE_TOPIC));

        } catch (Exception exception) {

            LOGGER.error(exception);

            extract(response, CommonUtil.formatStackTrace(exception.getStackTrace()), "Internal error", props, isStreaming, "fail", "MD031", eventType);

        }

    }

    /**
     * Fails every event still in the map and removes each one as it goes, so the map is empty
     * afterwards. An exception stops the loop, is logged, and leaves the remaining events in the
     * map.
     */
    private static void send(final Map<Long, JsonObject> events, final String errorCode, final String message, final String error, final String status, final JsonArray props, boolean isStreaming, final String eventType) {

        try {

            for (final var iterator = events.keySet().iterator(); iterator.hasNext(); ) {

                extract(events.get(iterator.next()), error, message, props, isStreaming, status, errorCode, eventType);

                iterator.remove();
            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Builds the failure fields on one event and sends it. errors holds a single entry, which
     * includes the error text only when one is given. The message is the prefix formatted with
     * message; for example, metric.poll with "Internal error" becomes "Metric polling failed.
     * Possible reason: Internal error".
     */
    private static void extract(final JsonObject response, final String error, final String message, final JsonArray props,
                                final boolean isStreaming, final String status, final String errorCode, final String eventType) {

        if (error != null) {

            response.put("error", error).put("errors", new JsonArray(new ArrayList<>(1))
                    .add(new JsonObject().put("error", error).put("error.code", errorCode).put("message", message)));
        } else {

            response.put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("message", message).put("error.code", errorCode)));

        }

        var value = extractProps(eventType, response);

        var prefix = value != null ? value.getString(EVENT_PREFIX) : props.getString(EVENT_PREFIX);

        // the plugin engine prefix also takes the request type, except for config requests
        response.put("message", response.getString("event.type").equalsIgnoreCase("plugin.engine") ? (value != null ? String.format(prefix, message) : String.format(prefix, response.getString("plugin.engine.request"), message)) : String.format(prefix, message));

        if (eventType.equalsIgnoreCase("discovery")) {

            response.put("discovery.progress", 100.0);

        }

        // The routing rule is the same as in the result path: streaming.broadcast when streaming,
        // the props topic otherwise.
        send(response.put("status", status).put("error.code", errorCode), isStreaming ? "streaming.broadcast" : props.getString(EVENT_RESPONSE_TOPIC));
    }

    /**
     * Records the send time against the event. Responses that need parsing go to the response
     * processor with timeout 30 whatever the topic. In dev mode, metric poll responses are
     * published to every consumer rather than sent to one. Collectors and secondary installations
     * route everything except parsing requests to "remote" instead of the local topic.
     */
    private static void send(final JsonObject response, final String topic) {

        EventBusConstants.updateEvent(response.getLong("event.id"), String.format("Response sent at %s", DateTimeUtil.timestamp()));

        if (CommonUtil.parsingRequired(response)) {

            (Bootstrap.vertx()).eventBus().send("plugin.engine.response.processor", response.put("timeout", 30));

        } else if (topic.equalsIgnoreCase("metric.poll.response")) {

            if (MotadataConfigUtil.devMode()) {

                (Bootstrap.vertx()).eventBus().publish(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "metric.poll.response" : "remote", response);
            } else {

                (Bootstrap.vertx()).eventBus().send(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? "metric.poll.response" : "remote", response);
            }

        } else {

            (Bootstrap.vertx()).eventBus().send(Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.COLLECTOR && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ? topic : "remote", response);
        }
    }

    /**
     * Returns ceil(pending / batchSize) capped at workers, and 0 when pending is not positive. For
     * example, 25 pending with batch size 10 gives 3, capped to 2 when workers is 2, and 5 pending
     * gives 1. batchSize must be positive: zero throws ArithmeticException whenever pending is
     * positive.
     */
    public static int getWorkers(final int pending, final int batchSize, final int workers) {

        int result = pending > 0 ? (pending > batchSize ? ((pending % batchSize) > 0 ? ((pending / batchSize) + 1) : (pending / batchSize)) : 1) : 0;

        if (result > workers) {
            result = workers;
        }

        return result;
    }

    /**
     * Returns the config.manage entry only for plugin.engine events whose plugin.engine.request
     * maps to CONFIG, and null otherwise. Any exception during the lookup is logged and also
     * yields null, so callers fall back to their own props.
     */
    private static JsonArray extractProps(final String eventType, final JsonObject response) {

        try {

            if (response == null || !"plugin.engine".equals(eventType)) {
                return null;
            }

            final String value = response.getString("plugin.engine.request");

            if (PluginEngineConstants.PluginEngineRequest.valueOfName(value) != PluginEngineConstants.PluginEngineRequest.CONFIG) {

                return null;
            }

            return CONTEXTS.get("config.manage");

        } catch (Exception exception) {

            LOGGER.error(exception);

            return null;
        }

    }
}
