/*
 * Runs on the agent as a Vert.x verticle that receives encrypted commands from the remote side,
 * carries them out and replies on the local "agent" event bus address. The "remote" consumer
 * splits each frame into topic and payload, decrypts the payload into a JSON event and dispatches
 * on event.type. Control events (restart, config change, heartbeat, license, log download) are
 * handled inline. Discovery, polling, rediscovery and plugin-engine work go to discover, poll,
 * rediscover and run, which spawn plugin workers on worker threads and decode their base64
 * results. Those results are delivered through send, which can run a second parsing worker before
 * publishing. A separate consumer uploads the zipped agent logs over HTTP and reports the outcome.
 */
package com.ixnemex.agent;

import com.ixnemex.BootstrapAgent;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.util.AgentConfigUtil;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.LogUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.PingUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.ProcessUtil;
import com.ixnemex.util.WebClientUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.multipart.MultipartForm;

import java.util.ArrayList;
import java.util.Base64;

public class AgentManager extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(AgentManager.class, "agent", "Agent Manager");

    /**
     * Registers both event bus consumers synchronously and completes the promise only after
     * registration succeeds; any exception during setup fails the promise, so deployment fails
     * instead of leaving the verticle partly wired.
     */
    @Override
    public void start(final Promise<Void> promise) {
        try {
            // One CipherUtil instance is created per start and captured by the "remote" consumer,
            // so every incoming frame is decrypted with that same instance.
            final CipherUtil cipherUtil = new CipherUtil();

            // The form is built once and names CURRENT_DIR/agent-logs.zip as the "zip" field;
            // every upload request reuses this form, so uploads always refer to that one path.
            final MultipartForm multipartForm = MultipartForm.create().binaryFileUpload("zip", "agent-logs.zip", GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "agent-logs.zip", "agent-logs " + GlobalConstants.PATH_SEPARATOR + " zip");

            // Uploads the zipped logs and answers with an agent.download.log event that reuses the
            // incoming event's id and carries status succeed or fail.
            vertx.eventBus().localConsumer("agent.upload.log", message -> {
                final JsonObject event = (JsonObject) message.body();
                try {
                    final WebClient webClient = WebClientUtil.getWebClient();

                    // The POST goes to the remote event publisher's /upload path on the configured
                    // agent HTTP port, with a multipart content type and the COOKIE value from
                    // APIConstants; the callback runs once per request.
                    webClient.post(AgentConfigUtil.getAgentHTTPServerPort(), CommonUtil.getRemoteEventPublisher(), "/upload").putHeader("content-type", "multipart/form-data").putHeader(HttpHeaders.COOKIE.toString(), APIConstants.COOKIE).sendMultipartForm(multipartForm, result -> {
                        if (result.succeeded()) {
                            // On success the server's JSON body supplies file.name and result,
                            // which are copied into the reply alongside the agent UUID.
                            vertx.eventBus().send("agent", event.put("event.type", "agent.download.log").put("event.id", event.getLong("event.id")).put("agent.id", BootstrapAgent.getAgentUUID()).put("status", "succeed").put("file.name", result.result().bodyAsJsonObject().getString("file.name")).put("result", result.result().bodyAsJsonObject().getString("result")));
                        } else {
                            LOGGER.error(result.cause());

                            // On failure the reply carries the cause's message and its formatted
                            // stack trace.
                            vertx.eventBus().send("agent", event.put("event.type", "agent.download.log").put("event.id", event.getLong("event.id")).put("agent.id", BootstrapAgent.getAgentUUID()).put("status", "fail").put("message", result.cause().getMessage()).put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
                        }
                        // The zip is deleted after either outcome, so a later upload needs a fresh
                        // archive at the same path.
                        vertx.fileSystem().deleteBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "agent-logs.zip");
                    });
                } catch (Exception exception) {
                    LOGGER.error(exception);

                    // Failures thrown before the request is sent, such as while obtaining the web
                    // client, are reported on a new object rather than on the incoming event.
                    vertx.eventBus().send("agent", new JsonObject().put("event.type", "agent.download.log").put("event.id", event.getLong("event.id")).put("agent.id", BootstrapAgent.getAgentUUID()).put("status", "fail").put("message", exception.getCause().getMessage()).put("error", exception.getCause().getMessage()));
                }
            }).exceptionHandler(exception -> LOGGER.error(exception));

            // Entry point for frames from the remote side; the body is a raw byte array holding a
            // length-prefixed topic followed by the encrypted event.
            vertx.eventBus().localConsumer("remote", message -> {
                try {
                    final Buffer buffer = Buffer.buffer((byte[]) message.body());

                    // first two bytes hold the topic length (little endian), followed by the topic and the encrypted event
                    final String topic = buffer.getString(2, buffer.getShortLE(0) + 2);

                    // Only topics containing "agent " with its trailing space are processed, and
                    // topics containing the manager prefix are dropped; for example, a
                    // little-endian length of 6 puts the topic in bytes 2 to 7 and the payload
                    // from byte 8.
                    if (message.body() == null || !topic.contains("agent ") || topic.contains("motadata.manager ")) {
                        return;
                    }

                    // The session timestamp is refreshed before decryption and again after it, so
                    // a frame that fails to decrypt or parse still records activity once.
                    vertx.eventBus().send("remote.session.update", System.currentTimeMillis());

                    // Decrypts everything from offset 2 plus the topic length to the end of the
                    // buffer and parses the plaintext as a JSON event.
                    JsonObject event = CodecUtil.toJSONObject(cipherUtil.decrypt(buffer.getBytes(2 + buffer.getShortLE(0), buffer.length())));

                    vertx.eventBus().send("remote.session.update", System.currentTimeMillis());

                    // This first switch handles agent control events; work event types match no
                    // case here and are handled by the second switch below.
                    switch (event.getString("event.type")) {
                        case "agent.restart": {
                            String agent = event.getString("agent.type");
                            // A null agent.type or a failed stop produces a fail reply; a
                            // successful stop restarts the agent only when its
                            // "<type>.agent.status" setting is "yes", otherwise it stays stopped
                            // and no reply is sent.
                            if (agent != null && ProcessUtil.stop(agent)) {
                                if (AgentConfigUtil.getAgentEnableStatus(agent + ".agent.status").equalsIgnoreCase("yes")) {
                                    ProcessUtil.start(agent, "agent.restart");
                                    // Restarting the log agent also starts the Windows event log
                                    // agent, so both come back together.
                                    if (agent.equalsIgnoreCase(AgentConstants.Agent.LOG.getName())) {
                                        ProcessUtil.start(AgentConstants.Agent.WINDOWS_EVENT_LOG.getName(), "agent.restart");
                                    }
                                }
                            } else {
                                vertx.eventBus().send("agent", new JsonObject().put("status", "fail").put("agent.id", BootstrapAgent.getAgentUUID()).put("event.type", "agent.restart").put("agent.type", agent).put("event.id", event.getLong("event.id")).put("message", String.format("Failed to stop agent %s, reason : agent not found", agent)));
                            }
                            break;
                        }
                        case "agent.unknown": {
                            // Calls registerAgent with false; no reply is sent from this case.
                            EventBusConstants.registerAgent(false);
                            break;
                        }
                        case "agent.config.change": {
                            // Status stays false when agent.configs is absent, so a missing
                            // payload yields the fail reply without touching agent.json.
                            boolean status = false;
                            if (event.getString("agent.configs") != null) {
                                // agent.configs arrives as an encoded JSON string and is parsed
                                // before dumpConfigs writes it to agent.json; the boolean it
                                // returns chooses the reply.
                                status = CommonUtil.dumpConfigs("agent.json", new JsonObject(event.getString("agent.configs")));
                            }
                            if (status) {
                                // Both replies mutate and resend the incoming event itself, so its
                                // other fields travel back with the status.
                                vertx.eventBus().send("agent", event.put("status", "succeed").put("agent.id", BootstrapAgent.getAgentUUID()).put("event.type", "agent.config.change").put("event.id", event.getLong("event.id")).put("agent.configs", event.getString("agent.configs")));
                            } else {
                                vertx.eventBus().send("agent", event.put("status", "fail").put("agent.id", BootstrapAgent.getAgentUUID()).put("event.type", "agent.config.change").put("event.id", event.getLong("event.id")).put("message", "Failed to update agent configuration"));
                            }

                            break;
                        }
                        case "agent.heartbeat": {
                            // A heartbeat is answered with a bare acknowledgement holding only the
                            // event type, agent UUID and event id.
                            vertx.eventBus().send("agent", new JsonObject().put("event.type", "acknowledgement").put("agent.id", BootstrapAgent.getAgentUUID()).put("event.id", event.getLong("event.id")));
                            break;
                        }
                        case "license.update": {
                            LicenseUtil.load(event.getJsonObject("event"));
                            break;
                        }
                        case "agent.download.log": {
                            LOGGER.info("downloading log files started.....");
                            // Zipping runs on a worker thread so the event loop is not blocked;
                            // the completion handler is empty, so this case sends no reply itself.
                            vertx.executeBlocking(future -> {
                                LogUtil.zipLogFiles(event);
                                future.complete();
                            }, result -> {
                            });
                        }
                    }

                    // Device work is handled only on non-AIX hosts; on AIX these event types are
                    // ignored and get no acknowledgement or reply.
                    if (!GlobalConstants.OS_AIX) {
                        switch (event.getString("event.type")) {
                            case "discovery": {
                                // Each work event is acknowledged and stamped as qualified before
                                // its blocking work is queued, so the remote side learns of
                                // receipt before any result arrives.
                                vertx.eventBus().send("agent", new JsonObject().put("event.type", "acknowledgement").put("agent.id", BootstrapAgent.getAgentUUID()).put("event.id", event.getLong("event.id")));

                                EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Event qualified for running at %s", DateTimeUtil.timestamp()));

                                discover(event);
                                break;
                            }
                            case "metric.poll": {
                                vertx.eventBus().send("agent", new JsonObject().put("event.type", "acknowledgement").put("agent.id", BootstrapAgent.getAgentUUID()).put("event.id", event.getLong("event.id")));

                                EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Event qualified for running at %s", DateTimeUtil.timestamp()));

                                poll(event);
                                break;
                            }
                            case "rediscover": {
                                vertx.eventBus().send("agent", new JsonObject().put("event.type", "acknowledgement").put("agent.id", BootstrapAgent.getAgentUUID()).put("event.id", event.getLong("event.id")));

                                EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Event qualified for running at %s", DateTimeUtil.timestamp()));

                                rediscover(event);
                                break;
                            }
                            case "plugin.engine": {
                                vertx.eventBus().send("agent", new JsonObject().put("event.type", "acknowledgement").put("agent.id", BootstrapAgent.getAgentUUID()).put("event.id", event.getLong("event.id")));

                                EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Event qualified for running at %s", DateTimeUtil.timestamp()));

                                run(event);
                                break;
                            }
                        }
                    }
                } catch (Exception exception) {
                    // Any failure while parsing or dispatching a frame is logged and the frame is
                    // dropped without a reply.
                    LOGGER.error(exception);
                }
            });
            promise.complete();
        } catch (Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }
    }

    /**
     * Runs a plugin engine request on a worker thread. Non-streaming requests spawn a worker,
     * decode each base64 result, tag it with an error code and deliver it; the first result
     * completes the future and is sent by the completion handler, while later ones are sent
     * directly from the worker thread.
     */
    private void run(final JsonObject event) {
        // The false argument lets these blocking tasks run concurrently instead of queuing behind
        // one another.
        vertx.executeBlocking(future -> {
            try {
                // object.agent defaults to the event's id when the caller did not set it.
                if (!event.containsKey("object.agent")) {
                    event.put("object.agent", event.getLong("id"));
                }

                final PluginEngineConstants.PluginEngineRequest pluginEngineRequest = PluginEngineConstants.PluginEngineRequest.valueOfName(event.getString("plugin.engine.request"));
                PluginEngineConstants.PluginEngine pluginEngine = PluginEngineConstants.PluginEngine.valueOfName(event.getString("plugin.engine"));

                // Computed once and used both when spawning the worker and to decide whether
                // results are merged over the request.
                final boolean customPlugin = PluginEngineConstants.isCustomPlugin(event);

                if (pluginEngineRequest == PluginEngineConstants.PluginEngineRequest.STREAMING) {
                    // Streaming requests pass 300 where other requests pass the event timeout, and
                    // true as the third argument; the returned value is not used here.
                    WorkerUtil.spawnWorker(event, 300, true, customPlugin, pluginEngine);
                } else {

                    // On Windows, a runbook whose plugin type is trace route is sent to the Python
                    // engine regardless of the requested plugin.engine.
                    if (GlobalConstants.OS_WINDOWS && (pluginEngineRequest == PluginEngineConstants.PluginEngineRequest.RUNBOOK && event.containsKey("runbook.plugin.type") && event.getString("runbook.plugin.type").equalsIgnoreCase(Runbook.RunbookPluginType.TRACE_ROUTE.getName()))) {
                        pluginEngine = PluginEngineConstants.PluginEngine.PYTHON;
                    }

                    // The worker timeout comes from the event's timeout field and defaults to 60
                    // when absent.
                    JsonObject result = WorkerUtil.spawnWorker(event, event.containsKey("timeout") ? event.getInteger("timeout") : 60, false, customPlugin, pluginEngine);

                    // A missing or empty result string becomes a single fail reply with reason
                    // Unknown.
                    if (result.containsKey("result") && !result.getString("result").isEmpty()) {

                        // worker output holds base64 encoded results separated by _|@#|_
                        for (String encodedResult : result.getString("result").split("_\\|@#\\|_")) {
                            // Each chunk is trimmed, stripped of literal backslash-n sequences and
                            // any leftover separator, then base64-decoded into a JSON object; for
                            // example, worker output "A_|@#|_B" yields two results decoded from A
                            // and B.
                            result = new JsonObject(new String(Base64.getDecoder().decode(encodedResult.trim().replace("\\n", "").replace("_|@#|_", ""))));

                            if (customPlugin) {
                                // For custom plugins the result is laid over a copy of the
                                // request, so request fields survive and any key present in both
                                // takes the worker's value.
                                result = event.copy().mergeIn(result);
                            }
                            ErrorMessageConstants.extractError(result);

                            // Only status succeed, compared case-insensitively, counts as success;
                            // anything else is forced to fail and passed to extractErrorCode with
                            // the plugin request name as the reason argument.
                            if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {
                                result.put("error.code", "MD000");
                            } else {
                                ErrorMessageConstants.extractErrorCode(result.put("status", "fail"), "Failed to discover %s plugin engine, reason: %s", null, null, pluginEngineRequest.getName());
                            }

                            // tryComplete succeeds only for the first result; once the future is
                            // done it returns false and the result is sent immediately.
                            if (!future.tryComplete(result)) {
                                send(result);
                            }
                        }
                    } else {
                        future.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to discover %s plugin engine, reason: %s", pluginEngineRequest.getName(), "Unknown")));
                    }
                }
            } catch (Exception exception) {
                LOGGER.error(exception);

                event.put("error.code", "MD031");

                // An exception whose message contains "Stream closed" is reported as status
                // timeout with MD115; any other exception becomes fail with its message and
                // formatted stack trace.
                if (exception.getMessage() != null && exception.getMessage().contains("Stream closed")) {
                    future.complete(event.put("status", "timeout").put("error.code", "MD115").put("message", String.format("Failed to discover %s plugin engine, reason: %s", event.getString("plugin.engine.request"), "Timed out: Process was killed")));
                } else {
                    future.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to discover %s plugin engine, reason: %s", event.getString("plugin.engine.request"), exception.getMessage())).put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
                }
            }
        }, false, result -> {
            // Runs once, with whichever object completed the future.
            send((JsonObject) result.result());
        });
    }

    /**
     * Handles rediscover events. The network-service job probes ports directly; every other job
     * spawns a plugin worker and decodes its results as run does, optionally persisting discovered
     * processes or services through update.
     */
    private void rediscover(final JsonObject event) {
        vertx.<JsonObject>executeBlocking(future -> {
            try {
                if (!event.containsKey("object.agent")) {
                    event.put("object.agent", event.getLong("id"));
                }

                // Network service rediscovery marks the event as started and tests each listed
                // port against object.ip without spawning a worker.
                if (event.getString("rediscover.job").equalsIgnoreCase(NMSConstants.RediscoverJob.NETWORK_SERVICE.getName())) {
                    EventBusConstants.startEvent(event.getLong("event.id"), Thread.currentThread().getName());

                    final JsonArray objects = event.getJsonArray("objects");

                    if (objects != null && !objects.isEmpty()) {
                        final JsonArray results = new JsonArray();

                        for (int index = 0; index < objects.size(); index++) {
                            // Here objects holds plain port numbers; each probe result is labelled
                            // with its port as object.name and its result key is dropped before
                            // collecting.
                            final Integer port = objects.getInteger(index);
                            // Port probes use the event's timeout, defaulting to 1.
                            final JsonObject response = PortUtil.test(event.getString("object.ip"), port, event.getInteger("timeout", 1)).put("object.name", port);
                            response.remove("result");
                            results.add(response);
                        }
                        event.put("status", "succeed").put("result", new JsonObject().put("objects", results));
                    } else {
                        // With no ports to test the event ends with status abort rather than fail.
                        event.put("status", "abort").put("error.code", "MD084").put("message", String.format("Failed to rediscover, Possible reason: %s", String.format("Metric polling aborted, No valid %s (s) found", NMSConstants.Type.NETWORK_SERVICE.getName())));
                    }

                    future.complete(event);
                } else {
                    JsonObject result = WorkerUtil.spawnWorker(event, event.containsKey("timeout") ? event.getInteger("timeout") : 60, false, false, PluginEngineConstants.PluginEngine.valueOfName(event.getString("plugin.engine")));

                    if (result.containsKey("result") && !result.getString("result").isEmpty()) {

                        for (String encodedResult : result.getString("result").split("_\\|@#\\|_")) {
                            result = new JsonObject(new String(Base64.getDecoder().decode(encodedResult.trim().replace("\\n", "").replace("_|@#|_", ""))));

                            ErrorMessageConstants.extractError(result);

                            if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {
                                result.put("error.code", "MD000");
                                // Successful results with a non-empty objects array have it moved
                                // under result.objects; successful results without objects are
                                // delivered unchanged.
                                if (result.getJsonArray("objects") != null && !result.getJsonArray("objects").isEmpty()) {
                                    result.put("result", new JsonObject().put("objects", result.getJsonArray("objects")));
                                    result.remove("objects");

                                    NMSConstants.RediscoverJob rediscoverJob = NMSConstants.RediscoverJob.valueOfName(event.getString("rediscover.job"));

                                    result.put("status", "succeed");
                                    // Auto-provisioning applies only when auto.provision.status is
                                    // "yes" and the job is process or Windows service; then update
                                    // writes the objects into agent.json before the result is
                                    // delivered.
                                    if (event.containsKey("auto.provision.status") && event.getString("auto.provision.status").equalsIgnoreCase("yes") && (rediscoverJob == NMSConstants.RediscoverJob.PROCESS || rediscoverJob == NMSConstants.RediscoverJob.WINDOWS_SERVICE)) {
                                        update(result, future);
                                    } else if (!future.tryComplete(result)) {
                                        send(result);
                                    }
                                } else if (!future.tryComplete(result)) {
                                    send(result);
                                }
                            } else {
                                // Non-succeed results have their error code extracted with the
                                // rediscover message and are then marked fail.
                                ErrorMessageConstants.extractErrorCode(result, "Failed to rediscover, Possible reason: %s", null, null, null);

                                if (!future.tryComplete(result.put("status", "fail"))) {
                                    send(result);
                                }
                            }
                        }
                    } else {
                        future.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to rediscover, Possible reason: %s", "Unknown")));
                    }
                }
            } catch (Exception exception) {
                event.put("error.code", "MD031");

                LOGGER.error(exception);

                // A "Stream closed" message yields status timeout and other exceptions yield fail
                // with the stack trace; both keep error code MD031.
                if (exception.getMessage() != null && exception.getMessage().contains("Stream closed")) {
                    event.put("status", "timeout").put("error.code", "MD031").put("message", String.format("Failed to rediscover, Possible reason: %s", "Timed out: Process was killed"));
                } else {
                    event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to rediscover, Possible reason: %s", exception.getMessage())).put("error", CommonUtil.formatStackTrace(exception.getStackTrace()));
                }

                future.complete(event);
            }
        }, false, result -> {
            send(result.result());
        });
    }

    /**
     * Handles metric.poll events three ways: network-service plugins probe ports in-process,
     * port-bound types whose port is down fail immediately, and all others run a plugin worker
     * whose decoded results carry the measured latency.
     */
    private void poll(final JsonObject event) {
        vertx.executeBlocking(future -> {
            try {
                if (!event.containsKey("object.agent")) {
                    event.put("object.agent", event.getLong("id"));
                }

                // Agent-based polling targets the local host, except for service checks, which
                // keep their configured address.
                if (event.containsKey("object.discovery.method") && (event.getString("object.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.AGENT.name())) && !event.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName())) {
                    event.put("object.ip", "127.0.0.1").put("object.host", "localhost");
                }

                if (event.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.NETWORK_SERVICE.getName())) {
                    JsonArray objects = event.getJsonArray("objects");
                    EventBusConstants.startEvent(event.getLong("event.id"), Thread.currentThread().getName());

                    if (objects != null && !objects.isEmpty()) {
                        long latency = System.currentTimeMillis();
                        final JsonArray results = new JsonArray();

                        for (int index = 0; index < objects.size(); index++) {
                            final String object = objects.getJsonObject(index).getString("object.name");
                            // Each object.name must start with the port number before an opening
                            // parenthesis; for example "8080 (http)" splits to "8080 " and trims
                            // to port 8080.
                            JsonObject response = PortUtil.test(event.getString("object.ip"), CommonUtil.getInteger(object.split("\\(")[0].trim()), event.getInteger("timeout", 1)).put("network.service", object);
                            // A probe's result value is moved into network.service.latency.ms;
                            // probes without a result are kept as returned.
                            results.add(response.containsKey("result") ? response.put("network.service.latency.ms", CommonUtil.getLong(response.remove("result"))) : response);
                        }

                        // latency.ms spans the whole loop over all ports, not a single probe.
                        event.put("latency.ms", System.currentTimeMillis() - latency).put("status", "succeed").put("error.code", "MD000").put("result", new JsonObject().put("network.service", results));
                    } else {
                        event.put("status", "fail").put("error.code", "MD084").put("message", String.format("Metric polling failed. Possible reason: %s", "Port not found"));
                    }

                    future.complete(event);
                } else if (NMSConstants.portCheckRequire(NMSConstants.Type.valueOfName(event.getString("metric.type"))) && event.containsKey("port") && !PortUtil.test(event.getString("object.ip"), event.getInteger("port"), event.getInteger("timeout", 1)).getString("status").equalsIgnoreCase("Up")) {
                    // The failure is recorded both in an errors array and in the top-level
                    // error.code and message fields.
                    future.complete(event.put("status", "fail").put("errors", new JsonArray(new ArrayList(1)).add(new JsonObject().put("error.code", "MD002").put("message", String.format("Connection to port %s failed", event.getInteger("port"))))).put("error.code", "MD002").put("message", String.format("Metric polling failed. Possible reason: %s", String.format("Connection to port %s failed", event.getInteger("port")))));
                } else {
                    long latency = System.currentTimeMillis();

                    JsonObject result = WorkerUtil.spawnWorker(event, event.containsKey("timeout") ? event.getInteger("timeout") : 60, false, PluginEngineConstants.isCustomPlugin(event), PluginEngineConstants.PluginEngine.valueOfName(event.getString("plugin.engine")));

                    // Latency is measured around spawnWorker only, so every decoded result from
                    // one run carries the same value.
                    latency = System.currentTimeMillis() - latency;

                    if (result.containsKey("result") && !result.getString("result").isEmpty()) {

                        for (String encodedResult : result.getString("result").split("_\\|@#\\|_")) {
                            result = new JsonObject(new String(Base64.getDecoder().decode(encodedResult.trim().replace("\\n", "").replace("_|@#|_", ""))));

                            // Custom plugin results are laid over a copy of the request, as in
                            // run.
                            if (PluginEngineConstants.isCustomPlugin(event)) {
                                result = event.copy().mergeIn(result);
                            }

                            result.put("latency.ms", latency);

                            ErrorMessageConstants.extractError(result);

                            if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {
                                result.put("error.code", "MD000");
                            } else {
                                ErrorMessageConstants.extractErrorCode(result.put("status", "fail"), "Metric polling failed. Possible reason: %s", null, null, null);
                            }
                            if (!future.tryComplete(result)) {
                                send(result);
                            }
                        }
                    } else {
                        future.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Metric polling failed. Possible reason: %s", "Unknown")));
                    }
                }
            } catch (Exception exception) {
                LOGGER.error(exception);

                event.put("error.code", "MD031");

                if (exception.getMessage() != null && exception.getMessage().contains("Stream closed")) {
                    future.complete(event.put("status", "timeout").put("error.code", "MD115").put("message", String.format("Metric polling failed. Possible reason: %s", "Timed out: Process was killed")));
                } else {
                    future.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Metric polling failed. Possible reason: %s", exception.getMessage())).put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
                }
            }
        }, false, result -> {
            send((JsonObject) result.result());
        });
    }

    /**
     * Handles discovery events: ping-type objects are checked with PingUtil, port-bound types fail
     * fast when the port is down, and others run a plugin worker; each reply built here sets
     * discovery.progress to 100.
     */
    private void discover(final JsonObject event) {
        vertx.executeBlocking(future -> {
            try {
                if (!event.containsKey("object.agent")) {
                    event.put("object.agent", event.getLong("id"));
                }

                if (event.containsKey("discovery.method") && (event.getString("discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.AGENT.name())) && !event.getString("discovery.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName())) {
                    event.put("object.ip", "127.0.0.1").put("object.host", "localhost");
                }

                if (NMSConstants.Type.valueOfName(event.getString("object.type")) == NMSConstants.Type.PING) {
                    // Pings with 1 and ping.check.retries, which defaults to 3, tied to the event
                    // id; only the returned status string is used.
                    final String status = PingUtil.ping(event.getString("object.ip"), 1, event.getInteger("ping.check.retries", 3), event.getLong("event.id")).getString("status");

                    if (status.equalsIgnoreCase("Up")) {
                        // On Up the reply lists a single object holding the original
                        // object.target.
                        event.put("error.code", "MD000").put("status", "succeed").put("objects", new JsonArray(new ArrayList(1)).add(new JsonObject().put("object.target", event.getString("object.target")))).put("message", "Device discovery successful");
                    } else {
                        // Example: status timeout gives status timeout, MD115 and the
                        // killed-process reason; any other non-Up status gives fail, MD031 and
                        // Host/IP Unreachable with the target.
                        event.put("status", status.equalsIgnoreCase("timeout") ? status : "fail").put("discovery.progress", 100.0d).put("error.code", status.equalsIgnoreCase("timeout") ? "MD115" : "MD031").put("message", String.format("Failed to discover. Possible reason: %s", status.equalsIgnoreCase("timeout") ? "Timed out: Process was killed" : String.format("Host/IP Unreachable: %s", event.getString("object.target"))));
                    }
                    future.complete(event);
                } else if (NMSConstants.portCheckRequire(NMSConstants.Type.valueOfName(event.getString("object.type"))) && event.containsKey("port") && !PortUtil.test(event.getString("object.ip"), event.getInteger("port"), event.getInteger("timeout", 1)).getString("status").equalsIgnoreCase("Up")) {
                    future.complete(event.put("status", "fail").put("discovery.progress", 100.0d).put("error.code", "MD002").put("message", String.format("Failed to discover. Possible reason: %s", "Port is not reachable")));
                } else {

                    JsonObject result = WorkerUtil.spawnWorker(event, event.containsKey("timeout") ? event.getInteger("timeout") : 60, false, false, PluginEngineConstants.PluginEngine.valueOfName(event.getString("plugin.engine")));

                    if (result.containsKey("result") && !result.getString("result").isEmpty()) {

                        for (String encodedResult : result.getString("result").split("_\\|@#\\|_")) {
                            result = new JsonObject(new String(Base64.getDecoder().decode(encodedResult.trim().replace("\\n", "").replace("_|@#|_", ""))));

                            // Progress is set before the status check so both successful and
                            // failed results report completion.
                            result.put("discovery.progress", 100.0d);

                            if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {
                                // The success message names the credential profile when the result
                                // carries a non-empty credential.profile.name.
                                result.put("error.code", "MD000").put("message", CommonUtil.isNotNullOrEmpty(result.getString("credential.profile.name")) ? String.format("Credential profile %s successfully assigned", result.getString("credential.profile.name")) : "Device discovery successful");
                            } else {
                                ErrorMessageConstants.extractErrorCode(result, "Failed to discover. Possible reason: %s", null, null, null);
                            }

                            if (!future.tryComplete(result)) {
                                send(result);
                            }
                        }
                    } else {
                        future.complete(event.put("status", "fail").put("discovery.progress", 100.0d).put("error.code", "MD031").put("message", String.format("Failed to discover. Possible reason: %s", "Unknown")));
                    }
                }
            } catch (Exception exception) {
                LOGGER.error(exception);

                event.put("error.code", "MD031");

                // Discovery also treats a message containing "Timed out: Process was killed" as a
                // timeout, in addition to "Stream closed".
                if (exception.getMessage() != null && (exception.getMessage().contains("Stream closed") || exception.getMessage().contains("Timed out: Process was killed"))) {
                    future.complete(event.put("status", "timeout").put("error.code", "MD115").put("message", String.format("Failed to discover. Possible reason: %s", "Timed out: Process was killed")));
                } else {
                    future.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Failed to discover. Possible reason: %s", exception.getMessage())).put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
                }
            }
        }, false, result -> {
            send((JsonObject) result.result());
        });
    }

    /**
     * Final delivery step for work results. When parsingRequired holds, a second worker parses the
     * event under a fresh child event id and its decoded output is merged over the event; then a
     * response timestamp is recorded and the event goes to "agent".
     */
    private void send(final JsonObject event) {
        if (CommonUtil.parsingRequired(event)) {

            try {
                long eventId = CommonUtil.newEventId();

                // The parent event's history records the forked child id before parsing starts.
                EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Child event %s forked at %s", eventId, DateTimeUtil.timestamp()));

                String output = WorkerUtil.spawnWorker(event, eventId);

                if (CommonUtil.isNotNullOrEmpty(output)) {
                    // Parser output is one base64 string and is decoded directly, without
                    // splitting on the separator.
                    final JsonObject result = new JsonObject(new String(Base64.getDecoder().decode(output)));

                    ErrorMessageConstants.extractError(result);

                    // Passing true makes the merge deep, so nested objects from the parser extend
                    // or overwrite the event's nested fields rather than replacing them whole.
                    event.mergeIn(result, true);

                    // Successful metric polls are checked by validateJSONObject after the merge.
                    if (event.getString("event.type").equalsIgnoreCase("metric.poll") && result.getString("status").equalsIgnoreCase("succeed")) {
                        NMSConstants.validateJSONObject(event);
                    }

                    if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {
                        event.put("error.code", "MD000");
                    } else {
                        ErrorMessageConstants.extractErrorCode(event.put("status", "fail"), "Failed to parse script", null, null, null);
                    }
                } else {
                    // Empty parser output marks the event fail with MD105.
                    event.put("status", "fail").put("message", "Failed to parse script").put("error.code", "MD105");
                }
            } catch (Exception exception) {
                // Parsing exceptions are only logged; the event is still sent below in whatever
                // state it reached.
                LOGGER.error(exception);
            }
        }

        EventBusConstants.updateEvent(event.getLong("event.id"), String.format("Response sent at %s", DateTimeUtil.timestamp()));

        vertx.eventBus().send("agent", event);
    }

    /**
     * Writes discovered processes or services into the local agent.json, attaches the new
     * configuration to the result, then delivers it through the future or send as the other
     * handlers do.
     */
    private void update(JsonObject event, Promise<JsonObject> future) {

        // The only caller invokes this after checking that objects is non-empty, so the else
        // branch below is a guard that only logs.
        final JsonArray objects = event.getJsonObject("result").getJsonArray("objects");

        if (!objects.isEmpty()) {
            // Reads agent.json with a blocking call, which runs on the worker thread of the
            // caller's executeBlocking task.
            final JsonObject oldConfigurations = new JsonObject(vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "agent.json"));

            // Process jobs replace metric.agent.processes and other jobs replace
            // metric.agent.services; the whole list is replaced, not merged.
            oldConfigurations.getJsonObject("metric.agent").put((event.getString("rediscover.job").equalsIgnoreCase(NMSConstants.RediscoverJob.PROCESS.getName())) ? "processes" : "services", objects);

            CommonUtil.dumpConfigs("agent.json", oldConfigurations);

            // The full encoded configuration is returned in agent.configs together with status
            // succeed.
            event.put("status", "succeed").put("agent.configs", oldConfigurations.encode());
        } else {
            LOGGER.info(String.format("failed to update %s , reason : discovered objects are null or empty", event.getString("rediscover.job")));
        }

        // The first result completes the future; if it is already complete, the event is sent
        // directly.
        if (!future.tryComplete(event)) {
            send(event);
        }
    }
}
