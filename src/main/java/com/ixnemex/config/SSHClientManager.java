/*
 * Runs interactive SSH sessions for UI users by starting one external sshutils process per
 * "ui.event.uuid" and relaying traffic between that process and the "ui.action.ssh.client.manager"
 * address. A CONNECTION message starts the process in create() and passes the whole event to it as
 * one Base64 argument. EXECUTION messages are written to the process stdin by write(), and CLOSE
 * messages or the "ssh.client.close" address end it through close(). A dedicated thread per
 * process runs read(), which decodes marker-terminated Base64 JSON replies and publishes them. The
 * clientTrackers map is touched only from the event-bus consumers; the reader thread asks for
 * cleanup by sending to "ssh.client.close" instead of changing the map itself.
 */
package com.ixnemex.config;

import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class SSHClientManager extends AbstractVerticle {

    /**
     * Event key that selects the operation; its value is compared case-insensitively with the
     * ClientOperation names.
     */
    public static final String SSH_OPERATION = "ssh.operation";

    public static final String SSH_OUTPUT = "output";

    /**
     * Proxy keys are filled in by create() only when the target has remote event processors, so
     * the external process receives them inside its encoded argument.
     */
    public static final String PROXY_SERVER = "proxy.server";
    public static final String PROXY_PASSWORD = "proxy.password";
    public static final String PROXY_USERNAME = "proxy.username";

    public static final String PROXY_PORT = "proxy.port";
    private static final Logger LOGGER = new Logger(SSHClientManager.class, "configuration", "SSH Client Manager");
    /**
     * Session cap checked in execute() against the current number of tracked processes.
     */
    private static final int SSH_MAX_CLIENTS = MotadataConfigUtil.getSSHMaxClients();
    /**
     * Passed to WorkerUtil.setupCleanupTimer for every started process.
     */
    private static final int SSH_CLIENT_TIMEOUT = MotadataConfigUtil.getSSHClientTimeoutSeconds();
    /**
     * Live sshutils processes keyed by "ui.event.uuid"; an entry exists from create() until
     * close() removes it.
     */
    private final Map<String, Process> clientTrackers = new HashMap<>();

    @Override
    public void start(Promise<Void> promise) throws Exception {
        // Both consumers are local, so these addresses are reachable only from inside this Vert.x
        // instance, including from the reader threads started by create().
        vertx.eventBus().localConsumer("ssh.client.manager", message -> execute((JsonObject) message.body()));
        vertx.eventBus().localConsumer("ssh.client.close", message -> close((JsonObject) message.body()));
        promise.complete();
    }

    @SuppressWarnings("unchecked")
    private void execute(final JsonObject event) {

        if (CommonUtil.traceEnabled()) {

            LOGGER.trace(String.format("SSH event : %s", event));
        }

        if (event != null && !event.isEmpty()) {

            // A CONNECTION for a UUID that is already tracked matches none of the branches below
            // and is silently ignored.
            if (event.getString(SSH_OPERATION).equalsIgnoreCase(ConfigConstants.ClientOperation.CONNECTION.getName()) && !clientTrackers.containsKey(event.getString("ui.event.uuid"))) {

                // The check uses <=, so with a cap of 10 a new session is still created while 10
                // are tracked, allowing 11 in all.
                if (clientTrackers.size() <= SSH_MAX_CLIENTS) {

                    create(event);
                } else {

                    EventBusConstants.publish("ui.action.ssh.client.manager", event.put(SSH_OPERATION, ConfigConstants.ClientOperation.CONNECTION.getName())
                            .put("status", "fail")
                            .put("errors", new JsonArray(new ArrayList(1)).add(new JsonObject().put("error.code", "MD142").put("message", "Session limit exceeded"))));

                    LOGGER.warn(String.format("Session limit exceeded while creating new session with UUID : %s, User : %s ", event.getString("ui.event.uuid"), event.getString("user.name")));
                }
            } else if (event.getString(SSH_OPERATION).equalsIgnoreCase(ConfigConstants.ClientOperation.EXECUTION.getName())) {

                write(event);
            } else if (event.getString(SSH_OPERATION).equalsIgnoreCase(ConfigConstants.ClientOperation.CLOSE.getName())) {

                // The success reply below is published whether or not close() found a session for
                // the UUID.
                close(event);

                EventBusConstants.publish("ui.action.ssh.client.manager", event.put("status", "succeed").put(SSH_OPERATION, ConfigConstants.ClientOperation.CLOSE.getName()).put(SSH_OUTPUT, String.format("Connection to %s is closed", event.getString("object.ip"))));
            }
        }
    }

    private void create(final JsonObject event) {

        try {

            // The id is looked up in the configuration store first and in the object store only if
            // it is not there.
            JsonObject item = ConfigurationConfigStore.getStore().existItem(event.getLong("id")) ? ConfigurationConfigStore.getStore().getItem(event.getLong("id")) : ObjectConfigStore.getStore().getItem(event.getLong("id"));

            // Configuration items point to their object and credential profile; merging them
            // supplies the credentials and the port from "config.context" that the validation
            // further down needs.
            if (item.containsKey("config.object")) {

                item.mergeIn(ObjectConfigStore.getStore().getItemByValue("object.id", item.getLong("config.object")));

                event.mergeIn(CredentialProfileConfigStore.getStore().getItem(item.getLong("config.credential.profile")).getJsonObject("credential.profile.context")).put("port", item.getJsonObject("config.context").getLong("port"));
            }

            // Outside the "test" environment, a target with remote event processors gets proxy
            // details: the server account and the IP of the first listed processor.
            if (item.containsKey("object.event.processors") && !MotadataConfigUtil.getEnvironmentType().equalsIgnoreCase("test")) {

                event.put("object.event.processors", item.getJsonArray("object.event.processors"));

                event.put(PROXY_PASSWORD, ConfigConstants.SERVER_CONTEXT.getString("server.password")).put(PROXY_USERNAME, ConfigConstants.SERVER_CONTEXT.getString("server.username")).put(PROXY_PORT, GlobalConstants.SSH_PORT).put(PROXY_SERVER, RemoteEventProcessorConfigStore.getStore().getItem(event.getJsonArray("object.event.processors").getLong(0)).getString("remote.event.processor.ip"));

                LOGGER.info(String.format("Updated event with processors : %s", event.getJsonArray("object.event.processors").encode()));
            }

            LOGGER.info(String.format("Creating new session for the user: %s, UUID : %s, object : %s", event.getString("user.name"), event.getString("ui.event.uuid"), event.getString("object.ip")));

            // Credentials and port may come from the UI event itself or from the merge above; if
            // any is missing or empty, no process is started and MD141 is returned.
            if (event.containsKey("username") && event.containsKey("password") && event.containsKey("port")
                    && !event.getString("username").isEmpty() && !event.getString("password").isEmpty() && event.getLong("port") != null) {

                ArrayList<String> arguments = new ArrayList<>();

                arguments.add(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "./sshutils");

                // The whole event, credentials included, travels as one Base64 command-line
                // argument.
                arguments.add(Base64.getEncoder().encodeToString(event.encode().getBytes()));

                // Merging stderr into stdout lets read() see the process's error text and count it
                // as errors.
                ProcessBuilder processBuilder = new ProcessBuilder(arguments).redirectErrorStream(true);

                final Process process = processBuilder.start();

                final long pid = process.pid();

                LOGGER.info(String.format("Process started having pid %s, UUID : %s", pid, event.getString("ui.event.uuid")));

                // The process is registered before the reader thread starts, so EXECUTION messages
                // can reach it at once.
                clientTrackers.put(event.getString("ui.event.uuid"), process);

                WorkerUtil.setupCleanupTimer(SSH_CLIENT_TIMEOUT, process, processBuilder, -1L, null, null);

                // readLine blocks, so reading runs on its own named thread rather than on the
                // event loop.
                new Thread(() -> {

                    read(process, event);

                }, String.format("SSH Client (%s)", event.getString("ui.event.uuid"))).start();
            } else {

                EventBusConstants.publish("ui.action.ssh.client.manager", event.put("status", "fail").put(SSH_OUTPUT, "").put(SSH_OPERATION, ConfigConstants.ClientOperation.CONNECTION.getName()).put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD141").put("error", "Invalid input").put("message", "Invalid hostname or credentials"))));
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);

            EventBusConstants.publish("ui.action.ssh.client.manager", event.put("status", "fail").put(SSH_OUTPUT, "").put(SSH_OPERATION, ConfigConstants.ClientOperation.CONNECTION.getName()).put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD141").put("error", exception.getMessage()).put("message", String.format("%s, check host server and credentials", "Connection failed")))));
        }
    }

    private void read(final Process process, JsonObject event) {

        final StringBuilder errors = new StringBuilder();

        final StringBuilder output = new StringBuilder();

        // Stripped fields are left out of every message that read() publishes.
        event = CommonUtil.removeSensitiveFields(event, false);

        String response;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

            String line = "";

            while ((line = reader.readLine()) != null) {

                // Lines are joined without separators, so a reply split over several lines is
                // rebuilt before it is decoded.
                output.append(line);

                if (!output.isEmpty()) {

                    response = output.toString();

                    // a complete response is Base64 JSON terminated by the "_|@#|_" marker
                    if (response.contains("_|@#|_")) {

                        // A complete reply is Base64 JSON followed by "_|@#|_", and only the part
                        // before the first marker is decoded.
                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("Response successfully received : %s", response));
                        }

                        final JsonObject result = new JsonObject(new String(Base64.getDecoder().decode(response.split("_\\|@#\\|_")[0])));

                        // A reply without a "succeed" status asks for the session to be closed.
                        // Reading still goes on until the stream ends.
                        if (result.containsKey("result") && result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {

                            if (result.containsKey(SSH_OPERATION) && result.getString(SSH_OPERATION).equalsIgnoreCase(ConfigConstants.ClientOperation.CONNECTION.getName())) {

                                // A successful CONNECTION reply with a non-empty result is
                                // forwarded as EXECUTION output; an empty result means the
                                // connection has just been set up.
                                if (!result.getJsonObject("result").isEmpty()) {

                                    EventBusConstants.publish("ui.action.ssh.client.manager", event.put("output", result.getJsonObject("result").getString("output")).put(SSH_OPERATION, ConfigConstants.ClientOperation.EXECUTION.getName()));
                                } else {

                                    EventBusConstants.publish("ui.action.ssh.client.manager", event.put("output", "").put("status", "succeed").put(SSH_OPERATION, ConfigConstants.ClientOperation.CONNECTION.getName()));
                                }
                            } else if (result.containsKey(SSH_OPERATION) && result.getString(SSH_OPERATION).equalsIgnoreCase(ConfigConstants.ClientOperation.EXECUTION.getName())) {

                                EventBusConstants.publish("ui.action.ssh.client.manager", event.put("output", result.getJsonObject("result").getString("output")).put(SSH_OPERATION, ConfigConstants.ClientOperation.EXECUTION.getName()));
                            }
                        } else {

                            vertx.eventBus().send("ssh.client.close", event);
                        }

                        // Merging the reply keeps its fields, such as "errors", on the event so
                        // the final message in the finally block can reuse its first error
                        // message.
                        event.mergeIn(result);

                        // Clearing the buffer starts the next reply fresh; on the error path below
                        // it is not cleared.
                        output.setLength(0);
                    } else {

                        // Each line that lacks the marker adds the whole buffer so far, so lines
                        // "A" then "B" leave errors as "AAB".
                        errors.append(response);
                    }
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);

            errors.append("Internal Error");
        } finally {

            // The finally block runs once the stream ends or reading fails, and then the session
            // is always treated as finished.
            if (!errors.isEmpty()) {

                EventBusConstants.publish("ui.action.ssh.client.manager", event.put("status", "fail").put(SSH_OUTPUT, "").put(SSH_OPERATION, ConfigConstants.ClientOperation.CONNECTION.getName()).put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD141").put("error", errors.toString()).put("message", String.format("%s, check host server and credentials", "Connection failed")))));
            }

            // Cleanup goes through the event bus so close() runs in the verticle's consumer and
            // not on this thread.
            vertx.eventBus().send("ssh.client.close", event);

            // The message is taken from the first entry of "errors" when the event has one, for
            // example the one just added above; otherwise it reports that the connection to
            // "object.ip" is closed.
            EventBusConstants.publish("ui.action.ssh.client.manager", event.put("status", "fail").put(SSH_OUTPUT, "").put(SSH_OPERATION, ConfigConstants.ClientOperation.CONNECTION.getName()).put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD141").put("error", errors.toString()).put("message", event.getJsonArray("errors") != null ? event.getJsonArray("errors").getJsonObject(0).getString("message") : String.format("Connection to %s is closed", event.getString("object.ip"))))));
        }
    }

    private void write(final JsonObject event) {

        try {

            final String uuid = event.getString("ui.event.uuid");

            if (clientTrackers.containsKey(uuid)) {

                final OutputStream outputStream = clientTrackers.get(uuid).getOutputStream();

                // Each command is one Base64 line ending in a newline, which gives the process one
                // line to read per command.
                outputStream.write((Base64.getEncoder().encodeToString(event.encode().getBytes()) + "\n").getBytes());

                // Without the flush, the command could stay buffered and never reach the process.
                outputStream.flush();
            } else {

                // An unknown UUID means the session was never created or has already been closed,
                // for example by the timeout cleanup or a failed reply.
                LOGGER.warn(String.format("Connection to %s is closed", event.getString("object.ip")));

                EventBusConstants.publish("ui.action.ssh.client.manager", event.put("status", "fail").put(SSH_OUTPUT, String.format("Connection to %s is closed", event.getString("object.ip"))).put("errors", new JsonArray().add(new JsonObject().put("message", "Failed to execute command, reason: SSH session expired"))));
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

            // A write failure is treated as a dead session: the process is removed and killed
            // before the failure is reported.
            close(event);

            EventBusConstants.publish("ui.action.ssh.client.manager", event.put("status", "fail").put(SSH_OUTPUT, String.format("Connection to %s is closed", event.getString("object.ip"))).put("errors", new JsonArray().add(new JsonObject().put("message", "Failed to process EXECUTION, Reason : exception occurs"))));
        }
    }

    private void close(JsonObject event) {

        try {

            // An untracked UUID only logs a warning, so duplicate close requests from read() and
            // the UI are harmless.
            if (clientTrackers.containsKey(event.getString("ui.event.uuid"))) {

                final Process process = clientTrackers.remove(event.getString("ui.event.uuid"));

                if (process.isAlive()) {

                    LOGGER.info(String.format("Killing process for UUID : %s, pid : %s", event.getString("ui.event.uuid"), process.pid()));

                    // Killing the process and closing its streams ends the reader thread's loop,
                    // which then reaches its finally block.
                    process.destroyForcibly();

                    process.getOutputStream().close();
                    process.getInputStream().close();

                    LOGGER.info(String.format("Session is close for %s", event.getString("object.ip")));
                }
            } else {

                LOGGER.warn(String.format("No Session is present for %s", event.getString("object.ip")));
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }
}
