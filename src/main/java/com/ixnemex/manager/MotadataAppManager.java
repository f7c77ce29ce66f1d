/*
 * Supervises the local child processes of this install, starting them through shell commands and
 * tracking them through process-listing commands, and handles control events that arrive through
 * an event engine. Each event is routed by its type to a start, stop, restart, enable, disable,
 * deactivate, switch-over, heartbeat, backup, restore or upgrade routine that returns a Future.
 * The outcome of that Future sets the event's status and message before the event is sent back on
 * the reply topic. Shared state is the static CHILD_PROCESSES set, filled once at start and walked
 * in order by recursive start and stop chains, and the static HTTP server that restore and master
 * upgrade open for a while so a browser can follow progress over a SockJS bridge. Upgrades run
 * stop, backup, fetch, unzip, copy and start, and go back to the backup when a later step fails.
 */
package com.ixnemex.manager;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.GlobalConstants.BootstrapType;
import com.ixnemex.api.BackupProfile;
import com.ixnemex.api.StorageProfile;
import com.ixnemex.db.ConfigDBConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.eventbus.RemoteEventForwarder;
import com.ixnemex.eventbus.RemoteEventSubscriber;
import com.ixnemex.ha.HAManager;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.util.AgentConfigUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WebClientUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.file.OpenOptions;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.RequestOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.PemKeyCertOptions;
import io.vertx.ext.bridge.BridgeEventType;
import io.vertx.ext.bridge.PermittedOptions;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.codec.BodyCodec;
import io.vertx.ext.web.handler.FileSystemAccess;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.ext.web.handler.sockjs.SockJSBridgeOptions;
import io.vertx.ext.web.handler.sockjs.SockJSHandler;
import io.vertx.ext.web.handler.sockjs.SockJSHandlerOptions;
import io.vertx.ext.web.handler.sockjs.Transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

import static com.ixnemex.Bootstrap.startEngine;
import static com.ixnemex.Bootstrap.undeployVerticle;
import static com.ixnemex.GlobalConstants.CURRENT_DIR;
import static com.ixnemex.GlobalConstants.NEW_LINE;
import static com.ixnemex.GlobalConstants.OS_AIX;
import static com.ixnemex.GlobalConstants.PATH_SEPARATOR;
import static com.ixnemex.util.AgentConfigUtil.getAgentConfigs;
import static com.ixnemex.util.AgentConfigUtil.getChildAgentConfigs;
import static com.ixnemex.util.AgentConfigUtil.loadAgentConfigs;
import static com.ixnemex.util.CommonUtil.debugEnabled;
import static com.ixnemex.util.CommonUtil.dumpConfigs;
import static com.ixnemex.util.CommonUtil.getFloat;
import static com.ixnemex.util.CommonUtil.getInteger;
import static com.ixnemex.util.CommonUtil.getProcessDetectionAttempts;
import static com.ixnemex.util.CommonUtil.getString;
import static com.ixnemex.util.CommonUtil.isNotNullOrEmpty;
import static com.ixnemex.util.CommonUtil.newEventId;
import static com.ixnemex.util.CommonUtil.traceEnabled;
import static com.ixnemex.util.MotadataConfigUtil.getConfigs;
import static com.ixnemex.util.MotadataConfigUtil.getHAMode;
import static com.ixnemex.util.MotadataConfigUtil.getHTTPServerPort;
import static com.ixnemex.util.MotadataConfigUtil.getInstallationMode;
import static com.ixnemex.util.MotadataConfigUtil.getMotadataManagerEventPublisherPort;
import static com.ixnemex.util.MotadataConfigUtil.getMotadataManagerEventSubscriberPort;
import static com.ixnemex.util.MotadataConfigUtil.getSystemBootstrapType;
import static com.ixnemex.util.MotadataConfigUtil.httpsEnabled;
import static com.ixnemex.util.MotadataConfigUtil.loadArtifactVersions;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Represents an application manager responsible for managing the entire application lifecycle.
 * <p>
 * The MotadataAppManager class handles various operations such as starting, stopping, restarting,
 * enabling and disabling agents, upgrading components, and backing up and restoring configurations.
 * It utilizes event-driven architecture to facilitate communication between components and manages
 * the state of child processes.
 * </p>
 *
 * <p> <strong>Concurrency Semantics:</strong> This class leverages asynchronous programming
 * to execute operations, ensuring non-blocking execution.
 * Future and Promise constructs are used for managing the completion of operations.
 * </p>
 *
 * @see AbstractVerticle
 * @see EventEngine
 */
public class MotadataAppManager extends AbstractVerticle {

    /**
     * Key in events that carries the upgrade archive's file name. Both upgrade paths fail with
     * "Invalid file name" when it is absent or empty, and the start chain reuses the key to report
     * which archive a manager upgrade applied.
     */
    public static final String PATCH_ARTIFACT_FILE = "patch.artifact.file";

    public static final String HEARTBEAT_STATE = "heartbeat.state";
    private static final Logger LOGGER = new Logger(MotadataAppManager.class, "motadata-app-manager", "Motadata App Manager");

    /**
     * Format for per-type artifact folders, filled with the lowercased bootstrap type, so AGENT
     * becomes "agent-artifacts". The same name is used for the extraction folder under downloads,
     * the download file prefix and the backup folder under backup.
     */
    private static final String ARTIFACTS = "%s-artifacts";

    /**
     * Backup root under the install directory. It is also listed in SYSTEM_FILES, so a pre-upgrade
     * backup does not copy the backup folder into itself.
     */
    private static final String BACKUP_FOLDER = "backup";

    /**
     * Download path for an artifact; the file name is substituted as given, e.g. "patch.zip"
     * yields "/download/?id=patch.zip".
     */
    private static final String ARTIFACT_URL = "/download/?id=%s";

    /**
     * Chunk size for reading zip entries, and buffer size of the output streams that write
     * extracted files.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Top-level names in the install directory that getBackupFiles leaves out of an upgrade
     * backup, such as runtime data, logs, keys, the JDK and the manager itself. Set.contains
     * matches names exactly and case-sensitively.
     */
    private static final Set<String> SYSTEM_FILES = Set.of("cache", "cache-files", "CONFIG-DB-BACKUP-LOCAL", "config-db-backups", "config-management", "customscripts", "datastore", "datastore-backups", "datastore-events", "datastore-logs", "downloads", "err.log", "events", "jdk", "jobs", "keys", "license.lic", "logs", "log-utility", "motadata-manager", "motadata-upgrader", "NetFlow", "nfacctd.conf", "plugin-contexts", "public-key.pem", "resources", "server-cert.pem", "server_clean.sh", "server-key.pem", "sfacctd.conf", "shutdown.sh", "stopwords.dat", "tag.rule", "uploads", BACKUP_FOLDER);

    /**
     * Values stored in the agent config under "agent.state". start refuses to launch the agent
     * when the state equals DISABLE, ignoring case, and deactivate resets the state to ENABLE.
     */
    private static final String ENABLE = "ENABLE";

    private static final String DISABLE = "DISABLE";

    /**
     * Marker file name. upgradeManager requires it inside the manager archive and writes the
     * archive name into it; the start chain later reads the marker in the install directory as
     * "name:status" and deletes it.
     */
    private static final String MANAGER_UPGRADE_FILE = "upgrade.me";

    /**
     * Upgrader scripts for Linux and Windows, copied into the install directory together with the
     * marker by upgradeManager.
     */
    private static final String LINUX_MANAGER_UPGRADER_SCRIPT = "manager-upgrader.sh";

    private static final String WINDOWS_MANAGER_UPGRADER_SCRIPT = "manager-upgrader.bat";

    /**
     * Upper bound on the VERSION entry's size in validateArtifact. 1024 * 1024 * 1024 is
     * 1,073,741,824 bytes, which still fits in an int before it is widened to long.
     */
    private static final long MAX_VERSION_FILE_SIZE_BYTES = 1024 * 1024 * 1024;

    /**
     * Ordered set of bootstrap types this manager supervises, filled once by
     * calculateChildProcesses. Insertion order is both the start order and the stop order, and
     * duplicates collapse, so an AGENT host holds AGENT only once.
     */
    private static final Set<String> CHILD_PROCESSES = new LinkedHashSet<>();

    /**
     * Single server shared by restore and master upgrade. startHTTPServer replaces it on each
     * call, and the completion handler of those operations closes it and sets it back to null.
     */
    private static HttpServer httpServer = null;

    /**
     * Created and started in start, and stopped first in stop so no new events are handled while
     * child processes shut down.
     */
    private EventEngine eventEngine;

    /**
     * Address for replies: the configured event type plus ".reply", e.g. "manager" becomes
     * "manager.reply".
     */
    private String replyTopic;

    /**
     * This method is used to start the Motadata App Manager.
     *
     * @param startPromise The starting promise for the verticle.
     */
    @Override
    public void start(final Promise<Void> startPromise) throws Exception {

        // Has to be set before the event engine starts, because the completion handler of every
        // dispatched event sends the event to this address.
        replyTopic = config().getString("event.type") + ".reply";

        // Local consumer that performs backup transfers. The dispatcher's backup(JsonObject) hands
        // events here and returns at once, so the outcome is reported separately, by sending the
        // finished event to the manager event-bus address rather than through the reply topic.
        vertx.eventBus().localConsumer("database.backup", message -> {

            final var event = (JsonObject) message.body();

            try {

                LOGGER.info(String.format("%s backup request received for target : %s protocol : %s", event.getString("backup.profile.type"), event.getString("object.target"), event.getString("storage.profile.protocol")));

                // The copy or worker spawn blocks, so it runs through executeBlocking. The result
                // handler sends the event whether or not the blocking part failed, since the event
                // itself carries status and errors.
                vertx.executeBlocking(future -> {

                    try {

                        // Status starts as "fail" so any path that does not explicitly reach
                        // "succeed" reports failure. Config-DB backups keep the caller's source
                        // path, while any other backup type reads from the fixed datastore backup
                        // path.
                        event.put("status", "fail").put("src.file.path", event.getString("backup.profile.type").equalsIgnoreCase(BackupProfile.BackupProfileType.CONFIG_DB.getName()) ? event.getString("src.file.path") : ConfigDBConstants.DATASTORE_BACKUP_PATH);

                        // Timeout value handed on with the event: 600 for config-DB backups and
                        // 3600 for any other type.
                        event.put("timeout", event.getString("backup.profile.type").equalsIgnoreCase(BackupProfile.BackupProfileType.CONFIG_DB.getName()) ? 600 : 3600);

                        // Any protocol other than local goes to a spawned worker. Its output is
                        // decoded from Base64, parsed as JSON and deep-merged into the event, so
                        // status and errors returned by the worker replace those set above.
                        if (!event.getString("storage.profile.protocol").equalsIgnoreCase(StorageProfile.StorageProtocol.LOCAL.getName())) {

                            final var output = WorkerUtil.spawnWorker(event, newEventId(), newEventId(), PluginEngineConstants.PluginEngine.GO.getName(), true);

                            if (!output.isEmpty()) {

                                event.mergeIn(new JsonObject(new String(Base64.getDecoder().decode(output.trim()))), true);

                            } else {

                                // Blank worker output leaves status at "fail" and adds a generic
                                // internal error entry.
                                event.put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD031").put("message", "Internal error")));
                            }
                        } else {

                            // Local protocol: the source may be one file or a directory, and
                            // CommonUtil.copy reads the paths it needs from the event itself.
                            final var srcFile = new File(event.getString("src.file.path"));

                            if (srcFile.exists()) {

                                if (srcFile.isFile()) {

                                    // The destination name is the last path segment of the source,
                                    // e.g. "/data/backups/db.zip" split on "/" gives "db.zip".
                                    final var tokens = event.getString("src.file.path").split(PATH_SEPARATOR);

                                    event.put("dest.file.name", tokens[tokens.length - 1]);

                                    if (CommonUtil.copy(event)) {
                                        LOGGER.info(String.format("file %s transferred successfully", srcFile.getName()));

                                        event.put("status", "succeed");

                                        // The source is removed only after a successful copy, and
                                        // only when "delete.src.file" is "yes" in any letter case;
                                        // a failed copy keeps the file.
                                        if (event.containsKey("delete.src.file") && event.getString("delete.src.file").equalsIgnoreCase("yes")) {

                                            FileUtils.deleteQuietly(srcFile);
                                        }
                                    } else
                                        event.put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD031").put("message", (event.containsKey("message") ? event.getString("message") : "Internal error"))));
                                } else if (srcFile.isDirectory()) {

                                    // Each directory entry is copied in turn by rewriting
                                    // src.file.path and dest.file.name on the same event, so after
                                    // the loop those keys describe the last entry.
                                    final var files = srcFile.listFiles();

                                    if (files != null) {

                                        // Counts down once per successful copy. For example, 5
                                        // entries with 4 copied leave 1, which reports failure,
                                        // while an empty directory starts at 0 and reports
                                        // success. If listFiles returns null, neither branch runs
                                        // and the status stays "fail" without an errors entry.
                                        var pendingFiles = files.length;

                                        LOGGER.info(String.format("%s files found to transfer", pendingFiles));

                                        for (final var file : files) {

                                            event.put("src.file.path", file.getAbsolutePath());

                                            final var tokens = event.getString("src.file.path").split(PATH_SEPARATOR);

                                            event.put("dest.file.name", tokens[tokens.length - 1]);

                                            if (CommonUtil.copy(event)) {

                                                if (traceEnabled()) LOGGER.trace(String.format("file %s transferred from %s directory ", file.getName(), srcFile.getName()));

                                                if (event.containsKey("delete.src.file") && event.getString("delete.src.file").equalsIgnoreCase("yes")) {

                                                    FileUtils.deleteQuietly(file);
                                                }

                                                pendingFiles--;
                                            }
                                        }

                                        if (pendingFiles == 0) {

                                            event.put("status", "succeed");
                                        } else {

                                            event.put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD031").put("message", (event.containsKey("message") ? event.getString("message") : "Internal error"))));
                                        }
                                    }


                                }
                            } else {

                                // A missing source adds an error that reuses any "message" already
                                // on the event.
                                event.put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD031").put("message", (event.containsKey("message") ? event.getString("message") : "Internal error"))));
                            }
                        }

                        LOGGER.info(String.format("%s backup transfer status : %s ", event.getString("backup.profile.type"), event.getString("status")));
                    } catch (final Exception exception) {

                        // An exception is recorded on the event and the block still goes on to
                        // complete the future, so a reply is still sent for this request.
                        LOGGER.error(exception);

                        event.put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD031").put("message", exception.getMessage())));
                    }

                    // The end time is stamped for every outcome before the event goes back to the
                    // manager address.
                    future.complete(event.put("backup.end.time", DateTimeUtil.currentMilliSeconds()));

                }, result -> vertx.eventBus().send("motadata.manager", event));
            } catch (final Exception exception) {

                LOGGER.error(exception);

                // Only failures raised before the blocking step arrive here; they go to the
                // "remote" address with the exception message.
                vertx.eventBus().send("remote", event.put("message", exception.getMessage()));
            }
        });

        // The engine handler adds identity keys, dispatches on event type and replies. The
        // verticle's start promise is passed to the engine's start, so deployment is tied to the
        // engine coming up and not to the child processes started below.
        eventEngine = new EventEngine().setEventType(config().getString("event.type")).setLogger(LOGGER).setBlockingEvent(true).setEventQueueSize(1).setEventHandler(event -> {

            final var bootstrapType = event.getString("system.bootstrap.type");

            final var eventType = event.getString("event.type");

            LOGGER.info(String.format("event %s for motadata-%s process", event.getString("event.type"), bootstrapType));

            if (traceEnabled()) {

                LOGGER.trace(String.format("event : %s", event.encodePrettily()));
            }

            // Stamps this host's registration id under the key the receiving side reads. AGENT
            // gets "agent.id" plus the agent type. Collector, event collector, event processor,
            // flow collector and datastore get "remote.event.processor.uuid". APP events get
            // neither.
            if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                event.put("agent.type", "agent").put("agent.id", Bootstrap.getRegistrationId());

            } else if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.COLLECTOR.name()) || bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.EVENT_COLLECTOR.name()) || bootstrapType.equalsIgnoreCase(BootstrapType.EVENT_PROCESSOR.name()) || bootstrapType.equalsIgnoreCase(BootstrapType.FLOW_COLLECTOR.name()) || bootstrapType.equalsIgnoreCase(BootstrapType.DATASTORE.name())) {

                event.put("remote.event.processor.uuid", Bootstrap.getRegistrationId());
            }

            Future future;

            // Each branch yields a future. Unknown types fail at once, which still produces a
            // reply with status "fail" and the message "Invalid event type".
            switch (eventType) {

                case "agent.start", "remote.event.processor.start" -> future = start(event, bootstrapType);

                // Stop and delete take only the bootstrap type. Start and restart also take the
                // event, which start fills with "time" and, for agents, with the agent configs.
                case "agent.stop", "remote.event.processor.stop" -> future = stop(bootstrapType);

                case "agent.restart", "remote.event.processor.restart" -> future = restart(event, bootstrapType);

                case "agent.disable" -> future = changeState(event, DISABLE);

                case "agent.enable" -> future = changeState(event, ENABLE);

                case "switch.over" -> future = switchOver(event);

                case "motadata.manager.heartbeat" -> future = sendAcknowledgement(event);

                case "remote.event.processor.delete", "agent.delete" -> future = deactivate(bootstrapType);

                // Remote upgrades get a fresh response object that the upgrade fills from this
                // event. The app HTTP port is only echoed in progress messages.
                case "agent.upgrade", "remote.event.processor.upgrade" ->
                        future = upgrade(event, bootstrapType, new JsonObject(), getHTTPServerPort(GlobalConstants.BootstrapType.APP.name()));

                // Succeeds as soon as the request is handed to the backup consumer, so "succeed"
                // on this reply means accepted, not finished.
                case "database.backup" -> future = backup(event);

                case "database.restore" -> future = restore(event);

                case "master.upgrade" -> future = upgrade(event);

                case "manager.upgrade" -> future = upgradeManager(event);

                default -> future = Future.failedFuture("Invalid event type");

            }

            // The raw Future is assigned to a wildcard type so a completion handler can be
            // attached.
            final Future<? extends Object> promise = future;

            promise.onComplete(result -> {

                if (result.succeeded()) {

                    LOGGER.info(String.format("event type : %s is completed successfully", eventType));

                    // Status and message are written onto the incoming event itself, which is then
                    // reused as the outgoing message.
                    event.put("status", "succeed");

                } else {

                    LOGGER.info(String.format("event type : %s is failed. Reason : %s ", eventType, result.cause().getMessage()));

                    event.put("status", "fail");

                    event.put("message", result.cause().getMessage());
                }

                // Backup and any type ending in "upgrade" are not forwarded to the manager address
                // here, because those routines send their own progress and final messages. Every
                // other type is forwarded, and then every type goes to the reply topic.
                if (!eventType.equalsIgnoreCase("database.backup") && !eventType.endsWith("upgrade")) {

                    send(event, false);
                }

                vertx.eventBus().send(replyTopic, event);
            });

        }).start(vertx, startPromise);

        // Runs after the engine has been started. The supervised set is derived from the system
        // bootstrap type and started one type at a time. Nothing waits on the chain's promise, so
        // a failure only stops the chain at the failing process and is logged.
        calculateChildProcesses(getSystemBootstrapType());

        LOGGER.info(String.format("starting %s processes", CHILD_PROCESSES));

        start(CHILD_PROCESSES.toArray(), Promise.promise(), new AtomicInteger(0));

        // The HA manager is deployed only on an APP host that is either a secondary installation
        // or in passive HA mode. getHAMode may return null, which the check handles before
        // comparing.
        if (getSystemBootstrapType().equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name()) && (getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) || (getHAMode() != null && getHAMode().equalsIgnoreCase(GlobalConstants.HAMode.PASSIVE.name())))) {

            Bootstrap.startEngine(new HAManager(), HAManager.class.getSimpleName(), null);

        }
    }

    /**
     * Applies a config change and rebinds the remote event channels. The "config.change" object is
     * merged into the main config file, and the file is rewritten and reloaded. Then, strictly in
     * order, the subscriber is undeployed, the forwarder is undeployed, a new forwarder is
     * deployed and a new subscriber is deployed. The first failing step fails the promise and
     * skips the rest.
     */
    private Future<Void> switchOver(final JsonObject event) {

        final Promise<Void> promise = Promise.promise();

        try {

            final var file = new File(CURRENT_DIR + PATH_SEPARATOR + "config" + PATH_SEPARATOR + "motadata.json");

            final var configs = new JsonObject(FileUtils.readFileToString(file, UTF_8));

            // mergeIn without a depth flag replaces top-level keys whole, so a nested object in
            // the change replaces the stored one. With no "config.change", the file is rewritten
            // with its existing content.
            configs.mergeIn(event.getJsonObject("config.change", new JsonObject()));

            vertx.fileSystem().writeFileBlocking(file.getPath(), Buffer.buffer(configs.encodePrettily().getBytes()));

            // Reloading before the restarts makes the new forwarder and subscriber read their
            // ports from the updated config.
            loadConfigs("motadata.json", false);

            LOGGER.info(String.format("file %s updated with new parameters %s", file.getName(), event.getJsonObject("config.change")));

            LOGGER.info(String.format("new updated motadata json %s ", getConfigs().encode()));

            undeployVerticle(RemoteEventSubscriber.class.getSimpleName()).onComplete(result -> {

                if (result.succeeded()) {

                    // The forwarder's deployment name includes the publisher port, so this
                    // undeploy name has to match the one used when it was deployed. The name is
                    // built from the port value read at this point.
                    undeployVerticle(RemoteEventForwarder.class.getSimpleName() + " " + getMotadataManagerEventPublisherPort()).onComplete(response -> {

                        if (response.succeeded()) {

                            startEngine(new RemoteEventForwarder(getMotadataManagerEventPublisherPort()), RemoteEventForwarder.class.getSimpleName() + " " + getMotadataManagerEventPublisherPort(), null).onComplete(asyncResult -> {

                                if (asyncResult.succeeded()) {

                                    startEngine(new RemoteEventSubscriber(getMotadataManagerEventSubscriberPort()), RemoteEventSubscriber.class.getSimpleName(), null).onComplete(asyncResponse -> {

                                        if (asyncResponse.succeeded()) {

                                            promise.complete();

                                            LOGGER.info(String.format("%s %s restart successfully", RemoteEventSubscriber.class.getSimpleName(), RemoteEventForwarder.class.getSimpleName()));

                                        } else {

                                            LOGGER.warn(asyncResponse.cause());

                                            promise.fail(asyncResponse.cause());
                                        }
                                    });
                                } else {

                                    LOGGER.warn(asyncResult.cause());

                                    promise.fail(asyncResult.cause());
                                }
                            });
                        } else {

                            LOGGER.error(response.cause());

                            promise.fail(response.cause());
                        }
                    });
                } else {

                    LOGGER.error(result.cause());

                    promise.fail(result.cause());
                }
            });
        } catch (final Exception exception) {

            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }

    /**
     * Joins a zip entry name to a directory and rejects any result whose canonical path is not
     * strictly inside the directory's canonical path. For example, directory "/opt/app/x" with
     * "../y" resolves to "/opt/app/y" and throws. A name that resolves to the directory itself
     * also throws, because a separator is appended before the prefix check.
     */
    private static File resolveEntry(final String directory, final String name) throws Exception {

        final var file = new File(directory, name);

        if (!file.getCanonicalPath().startsWith(new File(directory).getCanonicalPath() + File.separator)) {

            throw new RuntimeException(String.format("invalid entry %s", name));
        }

        return file;
    }

    /**
     * Stops the given types one at a time in array order, moving on whatever each stop returns.
     * The promise is only ever completed, after the last type, so callers of this chain see
     * success even when a process could not be stopped.
     */
    private void stop(final Object[] types, final Promise<Void> promise, final AtomicInteger index) {

        try {
            if (index.get() >= types.length) {

                promise.complete();
            } else {

                stop(types[index.get()].toString()).onComplete(result -> {

                    // incrementAndGet already advances the counter; setting that value back
                    // changes nothing further.
                    index.set(index.incrementAndGet());

                    stop(types, promise, index);
                });
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Starts the given types one after another in array order. The first failure fails the promise
     * with that type's reason, and the remaining types are not started. After each successful
     * start, the manager-upgrade marker is checked.
     */
    private void start(final Object[] types, final Promise<Void> promise, final AtomicInteger index) {

        try {

            if (index.get() >= types.length) {

                promise.complete();
            } else {

                final var bootstrapType = types[index.get()].toString();

                LOGGER.info(String.format("starting infra for %s bootstrap type ", bootstrapType));

                start(new JsonObject(), bootstrapType).onComplete(result -> {

                    try {

                        if (result.succeeded()) {

                            String upgrade = "";

                            // The marker is read and deleted by the first successful start that
                            // finds it, so its content is acted on at most once. It is reported
                            // only if the type that just started is APP.
                            final var file = new File(CURRENT_DIR + PATH_SEPARATOR + "upgrade.me");

                            if (file.exists()) {

                                upgrade = FileUtils.readFileToString(file, UTF_8);

                                LOGGER.info(String.format("manager upgrade status : %s", upgrade));

                                FileUtils.deleteQuietly(file);

                            }

                            // The marker holds "artifact:status". For example, "patch.zip:succeed"
                            // splits into ["patch.zip", "succeed"] and sends a success naming
                            // patch.zip; a missing second token or any other status sends a
                            // failure. The send waits 30 seconds on a timer while the chain
                            // continues.
                            if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name()) && isNotNullOrEmpty(upgrade)) {

                                final var tokens = upgrade.split(":");

                                vertx.setTimer(TimeUnit.SECONDS.toMillis(30), timer -> {

                                    if (tokens.length > 1 && getString(tokens[1]).equalsIgnoreCase("succeed")) {

                                        if (traceEnabled()) {

                                            LOGGER.trace(String.format("sending manager upgrade status : %s", tokens[1]));

                                        }

                                        send(new JsonObject().put("event.type", "manager.upgrade").put("status", "succeed").put("system.bootstrap.type", GlobalConstants.BootstrapType.APP.name()).put(PATCH_ARTIFACT_FILE, tokens[0]), false);

                                    } else {

                                        send(new JsonObject().put("event.type", "manager.upgrade").put("system.bootstrap.type", GlobalConstants.BootstrapType.APP.name()).put("status", "fail"), false);
                                    }

                                });

                            }

                            index.set(index.incrementAndGet());

                            start(types, promise, index);
                        } else {

                            LOGGER.info(String.format("failed to start motadata-%s process, reason: %s", bootstrapType, result.cause().getMessage()));

                            promise.fail(String.format("failed to start motadata-%s process, reason: %s", bootstrapType, result.cause().getMessage()));
                        }
                    } catch (final Exception exception) {

                        LOGGER.error(exception);
                    }
                });
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Builds the supervised set: the system's own type first, then DATASTORE for an APP host with
     * installation type 0, then AGENT last. For example, APP with type 0 gives [APP, DATASTORE,
     * AGENT], COLLECTOR gives [COLLECTOR, AGENT] and AGENT gives [AGENT].
     */
    private void calculateChildProcesses(final String bootstrapType) {

        CHILD_PROCESSES.add(bootstrapType);

        if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name())) {
            if (MotadataConfigUtil.getInstallationType() == 0) {
                CHILD_PROCESSES.add(BootstrapType.DATASTORE.name());
            }
        }

        CHILD_PROCESSES.add(GlobalConstants.BootstrapType.AGENT.name());
    }

    /**
     * Starts one process type and verifies it. It clears the stored registration id, refuses a
     * deactivated or disabled agent, and restarts the process if one is already detected.
     * Otherwise it launches the process, waits for its pid, and then waits until a registration id
     * is written that matches this manager's Bootstrap registration id, ignoring case.
     */
    private Future<Void> start(final JsonObject event, final String bootstrapType) {

        final Promise<Void> promise = Promise.promise();

        try {

            // reset registration id for individual processes when bootstrapping
            resetRegistrationId(bootstrapType);

            if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {
                loadConfigs("agent.json", true);

                final var agentConfigs = getAgentConfigs();

                // An agent may start only when "agent.deactivation.status" is present and equals
                // "no" and "agent.state" is not DISABLE. An empty config or a missing status key
                // counts as deactivated.
                if (!agentConfigs.isEmpty() && agentConfigs.containsKey("agent.deactivation.status") && agentConfigs.getString("agent.deactivation.status").equalsIgnoreCase("no")) {

                    if (agentConfigs.containsKey("agent.state") && agentConfigs.getString("agent.state").equalsIgnoreCase(DISABLE)) {

                        promise.fail("failed to start agent, reason: the agent is disabled");
                    }

                } else {

                    promise.fail("failed to start agent, reason: the agent is deactivated");
                }
            }

            // A refused agent has already failed the promise, and this check skips the process
            // handling below in that case.
            if (!promise.future().isComplete()) {

                // A single detection attempt. A pid means a process is already running, so it goes
                // through restart, which stops it and calls this method again; after the stop,
                // detection normally finds nothing and the launch branch runs.
                updateProcessId(bootstrapType, 1).onComplete(response -> {

                    if (response.succeeded()) {

                        LOGGER.info(String.format("motadata-%s process is already running..... Hence restarting", bootstrapType));

                        restart(event, bootstrapType).onComplete(result -> {

                            if (result.succeeded()) {

                                promise.complete();
                            } else {

                                promise.fail(result.cause().getMessage());
                            }

                        });
                    } else {

                        // The launch runs without output capture, so executeCommand succeeds as
                        // soon as the shell is spawned. Whether the process really came up is
                        // decided by the pid polling that follows.
                        final var commands = buildProcessStartCommand(bootstrapType);

                        executeCommand(commands, false).onComplete(result -> {

                            if (result.succeeded()) {

                                // wait until the started process shows up, the result is its pid
                                updateProcessId(bootstrapType, CommonUtil.getProcessDetectionAttempts(bootstrapType)).onComplete(asyncResult -> {

                                    if (asyncResult.succeeded()) {

                                        try {

                                            LOGGER.info(String.format("motadata-%s process started with pid %s having command %s", bootstrapType, asyncResult.result(), commands));

                                            // "time" and, for agents, the freshly loaded child
                                            // agent configs are put on the event so the caller's
                                            // reply carries them.
                                            event.put("time", System.currentTimeMillis());

                                            if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                                                loadConfigs("agent.json", true);

                                                event.put("agent.configs", getChildAgentConfigs());

                                            }

                                            // Polls the registration source until a non-empty id
                                            // appears. resetRegistrationId cleared the id before
                                            // launch, so an id found here was written after the
                                            // reset, and it must equal this manager's registration
                                            // id.
                                            setRegistrationId(bootstrapType, getProcessDetectionAttempts(bootstrapType)).onComplete(asyncResponse -> {

                                                if (asyncResponse.succeeded()) {

                                                    LOGGER.info(String.format("motadata-%s UUID is %s", bootstrapType, asyncResponse.result()));

                                                    if (asyncResponse.result().equalsIgnoreCase(Bootstrap.getRegistrationId())) {

                                                        promise.complete();

                                                    } else {

                                                        promise.fail(String.format("failed to verify uuid %s for motadata-%s", asyncResponse.result(), bootstrapType));
                                                    }

                                                } else {

                                                    promise.fail(String.format("failed to verify uuid for motadata-%s reason:%s", bootstrapType, asyncResponse.cause().getMessage()));
                                                }

                                            });

                                        } catch (final Exception exception) {

                                            promise.fail(exception.getMessage());

                                            LOGGER.error(exception);
                                        }
                                    } else promise.fail(String.format("failed to start motadata-%s process", bootstrapType));
                                });
                            } else {

                                promise.fail(String.format("failed to start motadata-%s process", bootstrapType));
                            }
                        });
                    }
                });
            }
        } catch (final Exception exception) {

            promise.fail(exception.getMessage());

            LOGGER.error(exception);
        }

        return promise.future();
    }

    /**
     * Stops one process type. If one detection attempt finds no pid, it fails with "not running",
     * a text that restart, deactivate and restore match to treat the process as already stopped.
     * Otherwise it sends the kill command and polls until detection returns empty output.
     */
    private Future<Void> stop(final String bootstrapType) {

        final Promise<Void> promise = Promise.promise();

        try {

            updateProcessId(bootstrapType, 1).onComplete(pidResult -> {

                if (pidResult.succeeded()) {

                    final var commands = buildProcessStopCommand(bootstrapType, false);

                    LOGGER.info(String.format("killing motadata-%s process having command %s", bootstrapType, commands));

                    executeCommand(commands, true).onComplete(result -> {

                        // Kill errors whose lowercased text contains "no such process", "not
                        // found" or "not exist" count as success, and polling starts as usual. Any
                        // other error fails with the output and the reason.
                        if (result.succeeded() || result.cause().getMessage().toLowerCase().contains("no such process") || result.cause().getMessage().toLowerCase().contains("not found") || result.cause().getMessage().toLowerCase().contains("not exist")) {

                            LOGGER.info(String.format("killed motadata-%s process having name %s", bootstrapType, result.result()));

                            final var attempts = new AtomicInteger();

                            // Polls at once and then every 5 seconds, up to the type's detection
                            // attempt count; with 10 attempts, the polls run at 0, 5, ... 45
                            // seconds before failing.
                            vertx.setPeriodic(0L, 5000L, timer -> {

                                try {

                                    if (attempts.getAndIncrement() < getProcessDetectionAttempts(bootstrapType)) {

                                        // if the agent is still running after more than 6 attempts
                                        // then we are stopping it forcefully

                                        executeCommand(buildProcessDetectionCommand(bootstrapType), true).onComplete(asyncResult -> {

                                            // Success needs the detection command to succeed with
                                            // empty output. A detection that fails, for example by
                                            // writing to stderr, counts as still running for that
                                            // poll.
                                            if (asyncResult.succeeded() && asyncResult.result().isEmpty()) {

                                                // A late detection result may arrive after the
                                                // promise is done, so completion and timer cancel
                                                // happen only once.
                                                if (!promise.future().isComplete()) {

                                                    vertx.cancelTimer(timer);

                                                    promise.complete();
                                                }

                                            } else if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name()) && attempts.get() > 6) {

                                                // For agents the counter is incremented before each
                                                // check, so this holds from the 7th poll onward,
                                                // about 30 seconds after the kill, and each such
                                                // poll sends the forced kill again.
                                                LOGGER.warn("killing agent forcefully!");

                                                executeCommand(buildProcessStopCommand(bootstrapType, true), false);
                                            }

                                        });
                                    } else {

                                        // Attempts are exhausted and the process is still there:
                                        // the timer stops and the stop fails.
                                        vertx.cancelTimer(timer);

                                        promise.fail(String.format("unable to stop motadata-%s process", bootstrapType));
                                    }
                                } catch (final Exception exception) {

                                    LOGGER.error(exception);
                                }

                            });

                        } else {

                            promise.fail(String.format("error occurred while stopping process with output : %s and reason : %s", result.result(), result.cause().getMessage()));
                        }

                    });

                } else {

                    promise.fail(String.format("motadata-%s process is not running", bootstrapType));
                }
            });
        } catch (final Exception exception) {

            promise.fail(exception.getMessage());

            LOGGER.error(exception);
        }

        return promise.future();
    }

    /**
     * Stops and then starts one type. A "not running" failure from stop still goes on to start, so
     * restart also brings up a process that was down; any other stop failure is passed on.
     */
    private Future<Void> restart(final JsonObject event, final String bootstrapType) {

        final Promise<Void> promise = Promise.promise();

        try {

            LOGGER.info(String.format("restarting %s", bootstrapType));

            stop(bootstrapType).onComplete(result -> {

                if (result.succeeded() || result.cause().getMessage().contains("not running")) {

                    start(event, bootstrapType).onComplete(asyncResult -> {

                        if (asyncResult.succeeded()) {

                            promise.complete();
                        } else {

                            promise.fail(asyncResult.cause().getMessage());
                        }
                    });
                } else {

                    promise.fail(result.cause().getMessage());
                }
            });
        } catch (final Exception exception) {

            promise.fail(exception.getMessage());

            LOGGER.error(exception);
        }

        return promise.future();
    }

    /**
     * Applies an upgrade archive to this host: stop all supervised processes, back up the install
     * directory, fetch the archive, unzip it, copy its platform folder, VERSION, optional parent
     * folder and config merges, then start everything again. Progress goes out at 0, 10 and 20, is
     * spread up to 80 during extraction, then 90 and 100. Any failure once extraction has begun
     * goes back to the backup.
     */
    private Future<Void> upgrade(final JsonObject event, final String bootstrapType, JsonObject response, final int port) {

        final Promise<Void> promise = Promise.promise();

        // Set only for APP. In that case progress goes to the UI through publish; for remote types
        // it goes to the manager address.
        final var publish = new AtomicBoolean();

        try {

            final var fileName = event.getString(PATCH_ARTIFACT_FILE, "");

            if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name()) || bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.COLLECTOR.name()) || bootstrapType.equalsIgnoreCase(BootstrapType.EVENT_COLLECTOR.name()) || bootstrapType.equalsIgnoreCase(BootstrapType.FLOW_COLLECTOR.name()) || bootstrapType.equalsIgnoreCase(BootstrapType.EVENT_PROCESSOR.name()) || bootstrapType.equalsIgnoreCase(BootstrapType.DATASTORE.name())) {

                // Remote types copy the whole incoming event into the response, so every progress
                // message carries the event's own keys.
                response.mergeIn(event);

            } else if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name())) {

                response.put("event.type", "master.upgrade");

                publish.set(true);
            }

            if (!fileName.isEmpty()) {

                LOGGER.info(String.format("upgrading %s started .... with file : %s ", bootstrapType, fileName));

                send(response.put("message", "Stopping Motadata service ....").put("status", "succeed").put("progress", 0.0d), publish.get());

                final Promise<Void> asyncPromise = Promise.promise();

                // Every supervised type is stopped, not only the one being upgraded, and the stop
                // chain completes even if some process did not stop.
                stop(CHILD_PROCESSES.toArray(), asyncPromise, new AtomicInteger(0));

                asyncPromise.future().onComplete(result -> {

                    if (result.succeeded()) {

                        send(response.put("message", "Taking backup ...").put("progress", 10.0d), publish.get());

                        // Copies every top-level install entry not in SYSTEM_FILES into
                        // backup/<type>-artifacts, the folder that restore later copies back.
                        backup(bootstrapType).onComplete(asyncResponse -> {

                            if (asyncResponse.succeeded()) {

                                send(response.put("message", "Fetching files ...").put("progress", 20.0d), publish.get());

                                downloadFiles(bootstrapType, fileName).onComplete(asyncResult -> {

                                    if (asyncResult.succeeded()) {

                                        LOGGER.info(String.format("files fetched to %s ...", asyncResult.result()));

                                        final var zipFile = asyncResult.result();

                                        // The extraction folder is removed and recreated first, so
                                        // files from an earlier upgrade cannot mix with this
                                        // archive's entries.
                                        final var destination = CURRENT_DIR + PATH_SEPARATOR + "downloads" + PATH_SEPARATOR + String.format(ARTIFACTS, bootstrapType.toLowerCase());

                                        FileUtils.deleteQuietly(new File(destination));

                                        new File(destination).mkdirs();

                                        try (final var fileInputStream = new BufferedInputStream(new FileInputStream(zipFile)); final var zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream))) {

                                            // ZipFile is opened only to count entries for the
                                            // progress step, and is closed before the same file is
                                            // streamed with ZipInputStream.
                                            final var artifact = new ZipFile(zipFile);

                                            // The step spreads the remaining range up to 80 evenly
                                            // across the entries; e.g. progress 20 and 30 entries
                                            // give (80 - 20) / 30 = 2 per entry, so the last entry
                                            // reports 80.
                                            final var progress = getFloat((80.0f - getFloat(response.getValue("progress"))) / artifact.size());

                                            artifact.close();

                                            ZipEntry entry;

                                            while ((entry = zipInputStream.getNextEntry()) != null) {

                                                send(response.put("message", "Upgrade in progress ...").put("progress", getFloat(response.getValue("progress")) + progress), publish.get());

                                                final var entryName = entry.getName();

                                                // Entries with empty names are skipped. Every other
                                                // entry path goes through resolveEntry, which
                                                // rejects a path resolving outside the extraction
                                                // folder.
                                                if (!entryName.isEmpty()) {

                                                    if (entry.isDirectory()) {

                                                        // mkdir creates one level and returns false if the
                                                        // directory already exists or its parent is missing,
                                                        // so parent directories must come before their
                                                        // children in the archive. A false result aborts
                                                        // extraction and goes back to the backup below.
                                                        if (!resolveEntry(destination, entryName).mkdir()) {
                                                            throw new RuntimeException("failed to create directory");
                                                        }
                                                    } else {

                                                        var length = 0;

                                                        final var bytes = new byte[BUFFER_SIZE];

                                                        BufferedOutputStream outputStream = null;

                                                        try {

                                                            // The parent directory must already exist, since
                                                            // FileOutputStream does not create it.
                                                            final var file = resolveEntry(destination, entryName);

                                                            final var fileOutputStream = new FileOutputStream(file);

                                                            outputStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);

                                                            // Reads the current entry until -1, which
                                                            // ZipInputStream returns at the end of that entry,
                                                            // not of the whole archive.
                                                            while ((length = zipInputStream.read(bytes, 0, BUFFER_SIZE)) != -1) {

                                                                outputStream.write(bytes, 0, length);
                                                            }

                                                            outputStream.flush();

                                                            // A backslash separator means Windows. Elsewhere,
                                                            // extracted files become executable for all users
                                                            // and readable and writable by the owner.
                                                            if (!PATH_SEPARATOR.equalsIgnoreCase("\\")) {

                                                                file.setExecutable(true, false);

                                                                file.setReadable(true, true);

                                                                file.setWritable(true, true);
                                                            }

                                                        } finally {

                                                            if (outputStream != null) {

                                                                outputStream.close();
                                                            }
                                                        }
                                                    }

                                                }

                                            }

                                            // An APP archive is read from uploads and kept;
                                            // archives downloaded for other types are deleted once
                                            // extracted.
                                            if (!bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name())) {

                                                FileUtils.deleteQuietly(new File(zipFile));
                                            }

                                            // Picks the platform folder, "linux" or "windows",
                                            // adding "-" and the trimmed content of os.version
                                            // when that file exists; e.g. os.version holding "8\n"
                                            // gives "linux-8".
                                            final var version = (new File(CURRENT_DIR + PATH_SEPARATOR + "os.version").exists() ? "-" + FileUtils.readFileToString((new File(CURRENT_DIR + PATH_SEPARATOR + "os.version")), UTF_8).trim() : "");

                                            final var sourceDirectory = PATH_SEPARATOR.equalsIgnoreCase("\\") ? "windows" + version : "linux" + version;

                                            // The copy steps run in sequence through compose.
                                            // First the platform folder goes into the install
                                            // directory, then only VERSION from the archive root.
                                            // Next "parent" goes into the install directory's
                                            // parent if it exists, and config merges run if a
                                            // "config" folder exists. The first failure skips the
                                            // rest and goes back to the backup.
                                            transferFiles(destination + PATH_SEPARATOR + sourceDirectory, CURRENT_DIR, event, bootstrapType, new String[]{}).compose(handler -> transferFiles(destination, CURRENT_DIR, event, bootstrapType, new String[]{"VERSION"})).compose(handler -> (new File(destination + PATH_SEPARATOR + "parent")).exists() ? transferFiles(destination + PATH_SEPARATOR + "parent", new File(CURRENT_DIR).getParent(), event, bootstrapType, new String[]{}) : Future.succeededFuture()).compose(handler -> (new File(destination + PATH_SEPARATOR + "config")).exists() ? updateConfigFiles(destination + PATH_SEPARATOR + "config") : Future.succeededFuture()).onComplete(futureResult -> {

                                                if (futureResult.succeeded()) {
                                                    // An optional manager.json in the archive is merged
                                                    // into the loaded config in memory only, not written
                                                    // to disk. A failure here is logged and the upgrade
                                                    // continues.
                                                    final var file = new File(destination + PATH_SEPARATOR + "manager.json");

                                                    if (file.exists()) {

                                                        try {

                                                            LOGGER.info("manager.json exists!");

                                                            MotadataConfigUtil.loadConfigs(getConfigs().mergeIn(new JsonObject(vertx.fileSystem().readFileBlocking(file.getAbsolutePath()))));

                                                        } catch (final Exception exception) {

                                                            LOGGER.error(exception);
                                                        }

                                                    }

                                                    send(response.put("message", "Starting Motadata service ...").put("progress", 90.0d), publish.get());

                                                    final Promise<Void> asyncFuture = Promise.promise();

                                                    // Starts every supervised type again. A failure
                                                    // restores the backup, restarts, and still fails
                                                    // this upgrade with the start error.
                                                    start(CHILD_PROCESSES.toArray(), asyncFuture, new AtomicInteger(0));

                                                    asyncFuture.future().onComplete(future -> {

                                                        if (future.succeeded()) {

                                                            send(response.put("message", "Motadata service started successfully! ....").put("progress", 100.0d).put("port", port), publish.get());

                                                            promise.complete();
                                                        } else {

                                                            // The promise fails with the start error whatever
                                                            // the result of going back to the backup.
                                                            restore(bootstrapType, publish.get(), response, port, future.cause().getMessage()).onComplete(restoreResult -> promise.fail(future.cause().getMessage()));
                                                        }

                                                    });

                                                } else {

                                                    restore(bootstrapType, publish.get(), response, port, futureResult.cause().getMessage()).onComplete(restoreResult -> promise.fail(futureResult.cause()));
                                                }
                                            });

                                        } catch (final Exception exception) {

                                            LOGGER.error(exception);

                                            restore(bootstrapType, publish.get(), response, port, exception.getMessage()).onComplete(restoreResult -> promise.fail(exception.getMessage()));
                                        }
                                    } else {

                                        // A failed fetch happens before any install file is
                                        // changed, so there is no restore. The processes are
                                        // started again and the upgrade fails with the fetch
                                        // reason; the port is sent only when publishing to the UI.
                                        LOGGER.info(String.format("failed to fetch files , reason : %s", asyncResult.cause().getMessage()));

                                        send(response.put("status", "fail").put("message", asyncResult.cause().getMessage()), publish.get());

                                        final Promise<Void> asyncFuture = Promise.promise();

                                        start(CHILD_PROCESSES.toArray(), asyncFuture, new AtomicInteger(0));

                                        asyncFuture.future().onComplete(future -> {

                                            if (future.succeeded()) {

                                                if (publish.get()) {

                                                    send(response.put("port", port), true);
                                                }
                                            } else {

                                                LOGGER.error(future.cause());

                                                if (publish.get()) {

                                                    send(response.put("message", future.cause().getMessage()), true);
                                                }

                                            }

                                            promise.fail(asyncResult.cause().getMessage());
                                        });

                                    }
                                });
                            } else {

                                // A failed backup also leaves the install files unchanged. The
                                // processes are restarted and the upgrade fails with the backup
                                // reason.
                                send(response.put("status", "fail").put("message", asyncResponse.cause().getMessage()), publish.get());

                                final Promise<Void> asyncFuture = Promise.promise();

                                start(CHILD_PROCESSES.toArray(), asyncFuture, new AtomicInteger(0));

                                asyncFuture.future().onComplete(future -> {

                                    if (future.succeeded()) {

                                        if (publish.get()) {

                                            send(response.put("port", port), true);
                                        }
                                    } else {

                                        LOGGER.error(future.cause());

                                        if (publish.get()) {

                                            send(response.put("message", future.cause().getMessage()), true);
                                        }

                                    }

                                    promise.fail(asyncResponse.cause().getMessage());
                                });

                            }
                        });
                    } else {

                        send(response.put("status", "fail").put("message", result.cause().getMessage()).put("port", port), publish.get());

                        promise.fail(result.cause().getMessage());
                    }
                });
            } else {

                // No archive name: nothing is stopped, and the failure is reported together with
                // the port.
                send(response.put("status", "fail").put("message", "Invalid file name").put("port", port), publish.get());

                promise.fail("Invalid file name");
            }
        } catch (final Exception exception) {

            promise.fail(exception.getMessage());

            LOGGER.error(exception);
        }

        return promise.future();
    }

    /**
     * Goes back to the backup after a failed upgrade step. It reports the failure first, copies
     * backup/<type>-artifacts back over the install directory, then starts every supervised type.
     * The promise succeeds only if both the copy and the start succeed.
     */
    private Future<Void> restore(final String bootstrapType, final boolean publish, final JsonObject response, final int port, final String message) {

        final Promise<Void> promise = Promise.promise();

        send(response.put("status", "fail").put("message", message), publish);

        // The copy overwrites files that exist in the backup and leaves every other file in place,
        // so new files added by the archive stay.
        restore(bootstrapType).onComplete(result -> {

            if (result.succeeded()) {

                LOGGER.info("Restore Succeeded");

                final Promise<Void> asyncPromise = Promise.promise();

                start(CHILD_PROCESSES.toArray(), asyncPromise, new AtomicInteger(0));

                asyncPromise.future().onComplete(asyncResult -> {

                    if (asyncResult.succeeded()) {

                        if (publish) {

                            send(response.put("port", port), true);
                        }

                        promise.complete();
                    } else {

                        LOGGER.error(asyncResult.cause());

                        if (publish) {

                            send(response.put("message", asyncResult.cause().getMessage()), true);
                        }

                        promise.fail(asyncResult.cause().getMessage());
                    }
                });
            } else {

                LOGGER.error(result.cause());

                if (publish) {

                    send(response.put("message", result.cause().getMessage()), true);
                }

                promise.fail(result.cause().getMessage());
            }
        });

        return promise.future();
    }

    /**
     * Resolves the archive path. On APP it is uploads/<name>, returned without checking that the
     * file exists. For other types a new file downloads/<type>-artifacts-<millis> is opened and
     * filled by an HTTP GET to the remote event publisher host, on the agent HTTP port for agents
     * and the app HTTP port otherwise.
     */
    private Future<String> downloadFiles(final String bootstrapType, final String fileName) {

        final Promise<String> promise = Promise.promise();

        final var reference = new AtomicReference<String>();

        try {

            if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name())) {

                reference.set(CURRENT_DIR + PATH_SEPARATOR + "uploads" + PATH_SEPARATOR + fileName);

                promise.complete(reference.get());
            } else {

                reference.set(CURRENT_DIR + PATH_SEPARATOR + "downloads" + PATH_SEPARATOR + String.format(ARTIFACTS, bootstrapType.toLowerCase()) + "-" + System.currentTimeMillis());

                vertx.fileSystem().open(reference.get(), new OpenOptions().setCreate(true), result -> {

                    if (result.succeeded()) {

                        LOGGER.info(String.format("GET : https://%s:%s%s", CommonUtil.getRemoteEventPublisher(), bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name()) ? AgentConfigUtil.getAgentHTTPServerPort() : getHTTPServerPort(GlobalConstants.BootstrapType.APP.name()), String.format(ARTIFACT_URL, fileName)));

                        // BodyCodec.pipe streams the response body into the opened file and, with
                        // true, closes the file when the transfer ends, so the file is complete
                        // once the send succeeds.
                        WebClientUtil.getWebClient().request(HttpMethod.GET, new RequestOptions().setURI(String.format(ARTIFACT_URL, fileName)).setHost(CommonUtil.getRemoteEventPublisher()).setPort(bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name()) ? AgentConfigUtil.getAgentHTTPServerPort() : getHTTPServerPort(GlobalConstants.BootstrapType.APP.name()))).as(BodyCodec.pipe(result.result(), true)).send(asyncResult -> {

                            try {

                                if (asyncResult.succeeded()) {

                                    promise.complete(reference.get());
                                } else {

                                    promise.fail(asyncResult.cause());
                                }
                            } catch (final Exception exception) {
                                LOGGER.error(exception);

                                promise.fail(exception.getMessage());
                            }
                        });
                    } else {

                        promise.fail(result.cause());

                    }
                });
            }

        } catch (final Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception.getMessage());
        }
        return promise.future();
    }

    /**
     * Sets "agent.state" inside the nested "agent" object of the child agent config and saves it.
     * The running agent is not restarted; start checks this state on the next launch. A missing
     * "agent" object throws, which fails the future.
     */
    private Future<Void> changeState(final JsonObject event, final String type) {
        final Promise<Void> promise = Promise.promise();
        try {
            LOGGER.info(String.format("changing state to %s", type));

            loadConfigs("agent.json", true);

            final var configs = getChildAgentConfigs();

            configs.getJsonObject("agent").put("agent.state", type);

            dumpConfigs("agent.json", configs);

            // The saved config is attached so the reply carries the new state back.
            event.put("agent.configs", configs);

            promise.complete();

        } catch (final Exception exception) {
            promise.fail(exception.getMessage());

            LOGGER.error(exception);
        }

        return promise.future();
    }

    /**
     * A heartbeat is answered by renaming its type to "acknowledgement"; the dispatcher then
     * forwards it and replies with it like any other event.
     */
    private Future<Void> sendAcknowledgement(final JsonObject event) {

        event.put("event.type", "acknowledgement");

        return Future.succeededFuture();
    }

    /**
     * Clears the registration id stored for a child so setRegistrationId later waits for a freshly
     * written one. The id sits in the agent config for AGENT, in registration.json for APP and the
     * collector-like types, and in the datastore's config file for DATASTORE. Missing files are
     * skipped, and errors are only logged so the start goes on.
     */
    private void resetRegistrationId(final String bootstrapType) {

        try {

            LOGGER.info(String.format("resetting registration id for %s ", bootstrapType));

            if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                loadConfigs("agent.json", true);

                final var configs = getChildAgentConfigs();

                configs.getJsonObject("agent").put("agent.id", "");

                dumpConfigs("agent.json", configs);

            } else if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name()) || bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.COLLECTOR.name()) || bootstrapType.equalsIgnoreCase(BootstrapType.EVENT_COLLECTOR.name()) || bootstrapType.equalsIgnoreCase(BootstrapType.FLOW_COLLECTOR.name()) || bootstrapType.equalsIgnoreCase(BootstrapType.EVENT_PROCESSOR.name())) {

                final var file = new File(CURRENT_DIR + PATH_SEPARATOR + "config" + PATH_SEPARATOR + "registration.json");

                if (file.exists()) {

                    final var configs = new JsonObject(Files.readString(file.toPath(), UTF_8));

                    configs.put("remote.event.processor.uuid", "");

                    CommonUtil.dumpConfigs("registration.json", configs);

                }
            } else if (bootstrapType.equalsIgnoreCase(BootstrapType.DATASTORE.name())) {

                final var file = new File(CURRENT_DIR + PATH_SEPARATOR + "config" + PATH_SEPARATOR + "motadata-datastore.json");

                if (file.exists()) {

                    dumpConfigs("motadata-datastore.json", new JsonObject(Files.readString(file.toPath(), UTF_8)).put("remote.event.processor.uuid", ""));

                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Polls every 3 seconds, the first poll at once, re-reading the registration source each time
     * until a non-empty id appears or maxAttempts polls have passed. The failure message is empty;
     * start adds its own.
     */
    private Future<String> setRegistrationId(final String bootstrapType, final int maxAttempts) {

        final Promise<String> promise = Promise.promise();

        final var attempts = new AtomicInteger();

        LOGGER.info(String.format("set registration id for %s ", bootstrapType));

        vertx.setPeriodic(0L, 3000L, timer -> {
            try {

                if (attempts.getAndIncrement() < maxAttempts) {

                    if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                        loadConfigs("agent.json", true);

                        final var configs = getAgentConfigs();

                        if (!configs.isEmpty() && configs.containsKey("agent.id") && !configs.getString("agent.id").isEmpty()) {

                            vertx.cancelTimer(timer);

                            promise.complete(configs.getString("agent.id"));
                        }
                    } else {

                        // DATASTORE keeps its id in its own config file and every other non-agent
                        // type in registration.json, both under "remote.event.processor.uuid".
                        final var file = new File(CURRENT_DIR + PATH_SEPARATOR + "config" + PATH_SEPARATOR + (bootstrapType.equalsIgnoreCase(BootstrapType.DATASTORE.name()) ? "motadata-datastore.json" : "registration.json"));

                        if (file.exists()) {

                            final var configs = new JsonObject(Files.readString(file.toPath(), UTF_8));

                            if (!configs.isEmpty() && configs.containsKey("remote.event.processor.uuid") && !configs.getString("remote.event.processor.uuid").isEmpty()) {

                                vertx.cancelTimer(timer);

                                promise.complete(configs.getString("remote.event.processor.uuid"));
                            }
                        }

                    }

                } else {

                    LOGGER.info(String.format("failed to get registration after %s attempt id for %s ", attempts.get(), bootstrapType));

                    vertx.cancelTimer(timer);

                    promise.fail("");
                }
            } catch (final Exception exception) {

                LOGGER.error(exception);
            }

        });

        return promise.future();
    }

    /**
     * Detects a running process of the type and returns its pid text. It polls at once and then
     * every 3 seconds, and fails with an empty message once maxAttempts polls find nothing. With
     * maxAttempts 1, a missing process is reported at the second tick, about 3 seconds later.
     */
    private Future<String> updateProcessId(final String bootstrapType, final int maxAttempts) {
        final Promise<String> promise = Promise.promise();

        final var attempts = new AtomicInteger();

        try {

            final var commands = buildProcessDetectionCommand(bootstrapType);

            if (debugEnabled()) {

                LOGGER.debug(String.format("checking motadata-%s process having command %s", bootstrapType, commands));
            }

            // first attempt is immediate,
            // all other attempts have a delay of 3 seconds
            vertx.setPeriodic(0L, 3000L, timer -> {

                try {

                    // The counter is checked when each tick fires, not when its command finishes,
                    // so a slow detection can still complete the promise later; the isComplete
                    // guard stops it completing twice.
                    if (attempts.getAndIncrement() < maxAttempts) {

                        executeCommand(commands, true).onComplete(result -> {

                            try {

                                // A failed command, such as one writing to stderr, or empty output
                                // means no process on that attempt.
                                if (result.succeeded() && !result.result().isEmpty()) {

                                    if (!promise.future().isComplete()) {

                                        vertx.cancelTimer(timer);

                                        // On Windows the output is a line like "PID: 1234", which
                                        // splits on ":" to give "1234". On other systems the raw
                                        // output is returned, one pid per line with a trailing
                                        // newline, so several matches give several lines.
                                        if (PATH_SEPARATOR.equalsIgnoreCase("\\")) {

                                            promise.complete(result.result().split(":")[1].trim());

                                        } else {

                                            promise.complete(result.result());
                                        }

                                    }

                                }
                            } catch (final Exception exception) {

                                LOGGER.error(exception);
                            }
                        });

                    } else {

                        vertx.cancelTimer(timer);

                        promise.fail("");
                    }
                } catch (final Exception exception) {
                    LOGGER.error(exception);
                }
            });
        } catch (final Exception exception) {

            promise.fail(exception.getMessage());

            LOGGER.error(exception);
        }

        return promise.future();
    }

    /**
     * Stops one type, and once the process is stopped or was not running, marks an agent as
     * deactivated: deactivation status "yes", state reset to ENABLE and id cleared, so start
     * refuses the agent until the status changes back. Other types are only stopped.
     */
    private Future<Void> deactivate(final String bootstrapType) {

        final Promise<Void> promise = Promise.promise();

        try {

            stop(bootstrapType).onComplete(result -> {

                try {
                    if (result.succeeded() || result.cause().getMessage().contains("not running")) {

                        LOGGER.info(String.format("deactivating motadata-%s process...", bootstrapType));

                        if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                            loadConfigs("agent.json", true);

                            final var configs = getChildAgentConfigs();

                            configs.put("agent", configs.getJsonObject("agent").put("agent.deactivation.status", "yes").put("agent.state", ENABLE).put("agent.id", ""));

                            dumpConfigs("agent.json", configs);

                        }

                        promise.complete();

                    } else {

                        promise.fail(result.cause().getMessage());
                    }
                } catch (final Exception exception) {

                    promise.fail(exception.getMessage());

                    LOGGER.error(exception);
                }
            });
        } catch (final Exception exception) {

            promise.fail(exception.getMessage());

            LOGGER.error(exception);
        }

        return promise.future();
    }

    /**
     * Recreates backup/<type>-artifacts and copies into it every top-level install entry that
     * getBackupFiles keeps. The event only carries "<type>.backup" as its type, which shows in the
     * transfer log line.
     */
    private Future<Void> backup(final String bootstrapType) {

        final Promise<Void> promise = Promise.promise();

        try {

            final var destination = CURRENT_DIR + PATH_SEPARATOR + BACKUP_FOLDER + PATH_SEPARATOR + String.format(ARTIFACTS, bootstrapType.toLowerCase());

            FileUtils.deleteQuietly(new File(destination));

            new File(destination).mkdirs();

            JsonObject event = new JsonObject();

            event.put("event.type", String.format("%s.backup", bootstrapType.toLowerCase()));

            transferFiles(CURRENT_DIR, destination, event, bootstrapType, getBackupFiles()).onComplete(result -> {

                if (result.succeeded()) {

                    promise.complete();
                } else {

                    promise.fail(result.cause().getMessage());
                }
            });
        } catch (final Exception exception) {

            promise.fail(exception.getMessage());

            LOGGER.error(exception);
        }

        return promise.future();
    }

    /**
     * Copies the contents of backup/<type>-artifacts back into the install directory, logging
     * "<type>.restore" as the event type; the empty string array selects every entry of the
     * folder.
     */
    private Future<Void> restore(final String bootstrapType) {

        final Promise<Void> promise = Promise.promise();

        try {

            JsonObject event = new JsonObject();

            event.put("event.type", String.format("%s.restore", bootstrapType.toLowerCase()));

            transferFiles(CURRENT_DIR + PATH_SEPARATOR + BACKUP_FOLDER + PATH_SEPARATOR + String.format(ARTIFACTS, bootstrapType.toLowerCase()), CURRENT_DIR, event, bootstrapType, new String[]{}).onComplete(result -> {

                if (result.succeeded()) {

                    promise.complete();
                } else {

                    promise.fail(result.cause().getMessage());
                }

            });
        } catch (final Exception exception) {

            promise.fail(exception.getMessage());

            LOGGER.error(exception);
        }

        return promise.future();
    }

    /**
     * Runs a command list through ProcessBuilder on a worker thread. With output, it waits up to
     * 60 seconds, reads all of stdout and then all of stderr, and fails with the stderr text if
     * any was written, whatever the exit code; a timeout destroys the process and fails with the
     * text "9". Without output, both streams are discarded and it completes with an empty string
     * right after the process is spawned.
     */
    private Future<String> executeCommand(final List<String> commands, final boolean output) {

        if (debugEnabled()) {

            LOGGER.debug(String.format("executing command %s ", commands));
        }

        final Promise<String> promise = Promise.promise();

        vertx.executeBlocking(future -> {

            final var processBuilder = new ProcessBuilder(commands);

            final var builder = new StringBuilder();

            final var errors = new StringBuilder();

            try {
                if (!output) {

                    processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
                }

                final var process = processBuilder.start();

                if (output) {

                    boolean exited = process.waitFor(60, TimeUnit.SECONDS);

                    if (exited) {

                        try (final var reader = new BufferedReader(new InputStreamReader(process.getInputStream())); final var errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {

                            String line;

                            while ((line = reader.readLine()) != null) {

                                builder.append(line).append(NEW_LINE);
                            }

                            while ((line = errorReader.readLine()) != null) {

                                errors.append(line).append(NEW_LINE);
                            }

                            if (errors.isEmpty()) {

                                future.complete(builder.toString());
                            } else {

                                future.fail(errors.toString());
                            }

                        }
                    } else {

                        process.destroy();

                        future.fail(String.valueOf(9));

                    }

                } else {

                    future.complete(builder.toString());
                }

            } catch (final Exception exception) {

                future.fail(exception.getMessage());

                LOGGER.error(exception);
            }
        }, asyncResult -> {

            if (asyncResult.succeeded()) {

                promise.complete((String) asyncResult.result());
            } else {

                promise.fail(asyncResult.cause().getMessage());
            }
        });

        return promise.future();
    }

    /**
     * Hands the request to the local backup consumer and succeeds at once; that consumer sends the
     * transfer result later.
     */
    private Future<Void> backup(final JsonObject event) {

        vertx.eventBus().send("database.backup", event);

        return Future.succeededFuture();
    }

    /**
     * Restores the config directory from an uploaded backup while a browser watches. It starts the
     * manager HTTP server, tells the manager it is running on the manager port, and waits for the
     * first UI client to register on the bridge. It then validates the archive, stops the system
     * process, copies config to config-backup, unzips the backup into config and starts the
     * process again; failures after that copy bring config back from config-backup. Without a
     * client within 60 seconds it fails.
     */
    private Future<Void> restore(final JsonObject event) {

        final Promise<Void> promise = Promise.promise();

        final var status = new AtomicBoolean();

        final var port = getHTTPServerPort(GlobalConstants.BootstrapType.APP.name());

        final var messageConsumer = new AtomicReference<MessageConsumer<JsonObject>>();

        startHTTPServer(getHTTPServerPort(GlobalConstants.BootstrapType.MANAGER.name())).onComplete(asyncResponse -> {

            try {

                if (asyncResponse.succeeded()) {

                    final var response = new JsonObject();

                    LOGGER.info("HTTP server started successfully...");

                    // A copy is sent so "state" and "port" do not end up on the event that later
                    // goes to the reply topic.
                    send(event.copy().put("state", "Running").put("port", getHTTPServerPort(GlobalConstants.BootstrapType.MANAGER.name())), false);

                    messageConsumer.set(vertx.eventBus().localConsumer("websocket.client.registered", message -> {

                        try {

                            // Only the first registration starts the restore; later registrations,
                            // such as a page that reconnects, only receive the latest progress
                            // response.
                            if (!status.get()) {

                                status.set(true);

                                response.put("event.type", "database.restore").put("status", "succeed").put("progress", 0.0d).put("message", "Validating artifacts");

                                send(response, true);

                                if (validateArtifact(event)) {

                                    send(response.put("progress", 10.0d).put("message", "Stopping motadata service"), true);

                                    // Only the system's own process type is stopped here, not the
                                    // datastore or the agent.
                                    stop(getSystemBootstrapType()).onComplete(handlerResult -> {

                                        try {

                                            if (handlerResult.succeeded() || handlerResult.cause().getMessage().contains("not running")) {

                                                send(response.put("progress", 20.0d).put("message", "Taking backup of current database"), true);

                                                // backupCurrentDatabase copies config into
                                                // config-backup as config-backup/config, so copying
                                                // the children of config-backup back into the
                                                // install directory recreates config.
                                                if (backupCurrentDatabase()) {

                                                    send(response.put("progress", 30.0d).put("message", "Restore in progress ..."), true);

                                                    // restoreFiles moves progress from 30 up to 90
                                                    // across the archive entries before this sets 100.
                                                    if (restoreFiles(event, response)) {

                                                        response.put("progress", 100.0d).put("message", "Restore completed. starting motadata service....");

                                                        send(response, true);

                                                        start(event, getSystemBootstrapType()).onComplete(startResult -> {

                                                            try {

                                                                if (startResult.succeeded()) {

                                                                    send(response.put("message", "Motadata service started successfully!").put("port", port), true);

                                                                    // After a successful start, the main config and
                                                                    // artifact versions are reloaded from disk, because
                                                                    // the restored files replaced the ones held in
                                                                    // memory.
                                                                    loadConfigs("motadata.json", false);

                                                                    loadArtifactVersions();

                                                                    promise.complete();
                                                                } else {

                                                                    send(response.put("status", "fail").put("message", startResult.cause().getMessage() + ", Recovering old config and starting motadata service"), true);

                                                                    // The partly restored config is deleted first, so
                                                                    // the copy from config-backup brings back the saved
                                                                    // directory without leftover restored files.
                                                                    FileUtils.deleteQuietly(new File(CURRENT_DIR + PATH_SEPARATOR + "config"));

                                                                    transferFiles(CURRENT_DIR + PATH_SEPARATOR + "config-backup", CURRENT_DIR, event, GlobalConstants.BootstrapType.APP.name(), new String[]{}).onComplete(transferResult -> {

                                                                        if (transferResult.succeeded()) {

                                                                            start(event, getSystemBootstrapType()).onComplete(restartResult -> {

                                                                                if (restartResult.succeeded()) {

                                                                                    send(response.put("port", port), true);

                                                                                } else {

                                                                                    send(response.put("message", restartResult.cause().getMessage()), true);

                                                                                    LOGGER.error(restartResult.cause());
                                                                                }

                                                                                // The restore fails with the original start error
                                                                                // even when the service starts with the recovered
                                                                                // config.
                                                                                promise.fail(startResult.cause().getMessage());
                                                                            });
                                                                        } else {

                                                                            send(response.put("message", transferResult.cause().getMessage()), true);

                                                                            LOGGER.error(transferResult.cause());
                                                                        }
                                                                    });
                                                                }
                                                            } catch (final Exception exception) {

                                                                LOGGER.error(exception);
                                                            }

                                                        });
                                                    } else {

                                                        // restoreFiles returns false on any exception, and
                                                        // also when the config directory is missing, leaving
                                                        // files already written in place; hence the same
                                                        // recovery as above.
                                                        send(response.put("status", "fail").put("message", "failed to restore confing, Recovering old config and starting motadata service"), true);

                                                        FileUtils.deleteQuietly(new File(CURRENT_DIR + PATH_SEPARATOR + "config"));

                                                        transferFiles(CURRENT_DIR + PATH_SEPARATOR + "config-backup", CURRENT_DIR, event, GlobalConstants.BootstrapType.APP.name(), new String[]{}).onComplete(transferResult -> {

                                                            if (transferResult.succeeded()) {

                                                                start(event, getSystemBootstrapType()).onComplete(restartResult -> {

                                                                    if (restartResult.succeeded()) {

                                                                        send(response.put("port", port), true);

                                                                    } else {

                                                                        send(response.put("message", restartResult.cause().getMessage()), true);

                                                                        LOGGER.error(restartResult.cause());
                                                                    }

                                                                    promise.fail("failed to restore config");
                                                                });
                                                            } else {

                                                                send(response.put("message", transferResult.cause().getMessage()), true);

                                                                LOGGER.error(transferResult.cause());
                                                            }
                                                        });

                                                    }

                                                } else {

                                                    // Without a config backup the restore is not
                                                    // attempted; the system process is started with its
                                                    // current config and the restore fails.
                                                    send(response.put("status", "fail").put("message", "failed to backup existing config , starting motadata"), true);

                                                    start(event, getSystemBootstrapType()).onComplete(startResult -> {

                                                        if (startResult.succeeded()) {

                                                            send(response.put("port", port), true);

                                                        } else {

                                                            send(response.put("message", startResult.cause().getMessage()), true);

                                                            LOGGER.error(startResult.cause());
                                                        }

                                                        promise.fail("failed to backup existing config");
                                                    });

                                                }

                                            } else {

                                                // Stop failures other than "not running" end here,
                                                // without touching the config.
                                                send(response.put("status", "fail").put("message", handlerResult.cause().getMessage()).put("port", port), true);

                                                promise.fail(handlerResult.cause().getMessage());
                                            }
                                        } catch (final Exception exception) {

                                            LOGGER.error(exception);

                                            send(response.put("status", "fail").put("message", exception.getMessage()).put("port", port), true);

                                            promise.fail(exception.getMessage());
                                        }
                                    });

                                } else {

                                    send(response.put("status", "fail").put("message", "failed to verify artifacts").put("port", port), true);

                                    promise.fail("failed to verify artifacts");
                                }

                            } else {

                                send(response, true);
                            }
                        } catch (final Exception exception) {

                            LOGGER.error(exception);

                            promise.fail(exception.getMessage());
                        }
                    }));

                    // Fires once after 60 seconds and fails the restore only if no client has
                    // registered; once one has, the restore runs to its own end.
                    vertx.setTimer(60000, timer -> {

                        if (!promise.future().isComplete() && !status.get()) {

                            promise.fail("UI failed to connect to server ...");
                        }

                    });
                } else {

                    LOGGER.info(String.format("failed to start HTTP server , reason : %s", asyncResponse.cause().getMessage()));

                    promise.fail(asyncResponse.cause().getMessage());
                }
            } catch (final Exception exception) {

                promise.fail(exception.getMessage());
            } finally {

                // Attached in finally so it runs on any outcome: status is reset, the registration
                // consumer is removed, and the shared server is closed 5 seconds after completion
                // and set to null.
                promise.future().onComplete(result -> {

                    status.set(false);

                    if (messageConsumer.get() != null) {

                        messageConsumer.get().unregister();
                    }

                    if (httpServer != null) {

                        vertx.setTimer(5000, timer -> {

                            httpServer.close();

                            httpServer = null;

                        });

                    }
                });
            }
        });

        return promise.future();
    }

    /**
     * Master upgrade driven from the UI. It opens the manager HTTP server and bridge as restore
     * does and runs the generic upgrade for the system type when the first client registers. It
     * then reports the final status with the event id to the manager and reloads the main config
     * from disk. The same 60-second client timer and cleanup apply.
     */
    private Future<Void> upgrade(final JsonObject event) {

        final Promise<Void> promise = Promise.promise();

        final var status = new AtomicBoolean();

        final var port = getHTTPServerPort(GlobalConstants.BootstrapType.APP.name());

        final var messageConsumer = new AtomicReference<MessageConsumer<JsonObject>>();

        startHTTPServer(getHTTPServerPort(GlobalConstants.BootstrapType.MANAGER.name())).onComplete(asyncResponse -> {

            try {

                if (asyncResponse.succeeded()) {

                    final var response = new JsonObject();

                    LOGGER.info("HTTP server started successfully...");

                    send(event.copy().put("state", "Running").put("port", getHTTPServerPort(GlobalConstants.BootstrapType.MANAGER.name())), false);

                    messageConsumer.set(vertx.eventBus().localConsumer("websocket.client.registered", message -> {

                        try {

                            if (!status.get()) {

                                status.set(true);

                                // The response object is shared with the generic upgrade, so later
                                // registrations resend its latest progress message.
                                upgrade(event, getSystemBootstrapType(), response, port).onComplete(upgradeResult -> {

                                    try {

                                        if (upgradeResult.succeeded()) {

                                            promise.complete();

                                            send(new JsonObject().put("id", event.getLong("id")).put("system.bootstrap.type", GlobalConstants.BootstrapType.APP.name()).put("event.type", "master.upgrade").put("status", "succeed"), false);

                                        } else {

                                            promise.fail(upgradeResult.cause().getMessage());

                                            send(new JsonObject().put("id", event.getLong("id")).put("system.bootstrap.type", GlobalConstants.BootstrapType.APP.name()).put("event.type", "master.upgrade").put("status", "fail").put("message", upgradeResult.cause().getMessage()), false);

                                        }

                                        // load configs after upgrade
                                        getConfigs().clear();

                                        // Runs after the held config was cleared, so keys removed
                                        // by the upgrade do not linger. A read or parse failure
                                        // here fails the promise only if it is not yet complete.
                                        MotadataConfigUtil.loadConfigs(new JsonObject(Files.readString((new File(CURRENT_DIR + PATH_SEPARATOR + "config" + PATH_SEPARATOR + "motadata.json")).toPath(), UTF_8)));

                                    } catch (final Exception exception) {

                                        LOGGER.error(exception);

                                        if (!promise.future().isComplete()) {

                                            promise.fail(exception.getMessage());

                                        }

                                    }

                                });

                            } else {

                                send(response, true);
                            }

                        } catch (final Exception exception) {

                            LOGGER.error(exception);

                            promise.fail(exception.getMessage());
                        }
                    }));

                    vertx.setTimer(60000, timer -> {

                        if (!promise.future().isComplete() && !status.get()) {

                            promise.fail("UI failed to connect to server ...");

                        }

                    });

                } else {

                    LOGGER.info(String.format("failed to start HTTP server , reason : %s", asyncResponse.cause().getMessage()));

                    promise.fail(asyncResponse.cause().getMessage());
                }
            } catch (final Exception exception) {

                promise.fail(exception.getMessage());

            } finally {

                promise.future().onComplete(result -> {

                    status.set(false);

                    if (messageConsumer.get() != null) {

                        messageConsumer.get().unregister();

                    }

                    if (httpServer != null) {

                        vertx.setTimer(5000, timer -> {

                            httpServer.close();

                            httpServer = null;

                        });

                    }

                });

            }

        });

        return promise.future();
    }

    /**
     * Stages a manager upgrade without stopping any process. It fetches the archive (from uploads
     * on APP, as a download elsewhere) and unzips it into downloads/manager-artifacts. The marker
     * file must be in the archive; the archive name is written into it, and the marker and both
     * upgrader scripts are copied into the install directory.
     */
    private Future<Void> upgradeManager(final JsonObject event) {

        final Promise<Void> promise = Promise.promise();

        final var fileName = event.getString(PATCH_ARTIFACT_FILE, "");

        try {

            // An empty or missing archive name fails at once with "Invalid file name", which is
            // also sent to the manager address.
            if (!fileName.isEmpty()) {

                downloadFiles(getSystemBootstrapType(), fileName).onComplete(result -> {

                    if (result.succeeded()) {

                        LOGGER.info(String.format("files fetched to %s ...", result.result()));

                        final var zipFile = result.result();

                        final var destination = CURRENT_DIR + PATH_SEPARATOR + "downloads" + PATH_SEPARATOR + String.format(ARTIFACTS, GlobalConstants.BootstrapType.MANAGER.name().toLowerCase());

                        FileUtils.deleteQuietly(new File(destination));

                        new File(destination).mkdirs();

                        try (final var fileInputStream = new BufferedInputStream(new FileInputStream(zipFile)); final var zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream))) {

                            ZipEntry entry;

                            while ((entry = zipInputStream.getNextEntry()) != null) {

                                final var entryName = entry.getName();

                                if (!entryName.isEmpty()) {

                                    if (entry.isDirectory()) {

                                        // mkdir creates one level only, so a directory entry that
                                        // already exists, or whose parent was not created earlier,
                                        // aborts the extraction.
                                        if (!new File(destination, entryName).mkdir()) {
                                            throw new RuntimeException("failed to create directory");
                                        }
                                    } else {

                                        var length = 0;

                                        final var bytes = new byte[BUFFER_SIZE];

                                        BufferedOutputStream outputStream = null;

                                        try {

                                            final var file = new File(destination, entryName);

                                            final var fileOutputStream = new FileOutputStream(file);

                                            outputStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);

                                            while ((length = zipInputStream.read(bytes, 0, BUFFER_SIZE)) != -1) {

                                                outputStream.write(bytes, 0, length);
                                            }

                                            outputStream.flush();

                                            if (!PATH_SEPARATOR.equalsIgnoreCase("\\")) {

                                                file.setExecutable(true, false);

                                                file.setReadable(true, true);

                                                file.setWritable(true, true);
                                            }

                                        } finally {

                                            if (outputStream != null) {

                                                outputStream.close();
                                            }
                                        }
                                    }

                                }

                            }

                            // write the artifact file name to upgrade.me and copy it with the upgrader scripts
                            if (new File(destination + PATH_SEPARATOR + MANAGER_UPGRADE_FILE).exists()) {

                                // The marker then holds just the archive name. The transfer filter
                                // matches the three names ignoring case, and only those entries
                                // are copied.
                                FileUtils.writeStringToFile(new File(destination + PATH_SEPARATOR + MANAGER_UPGRADE_FILE), fileName, UTF_8);

                                transferFiles(destination, CURRENT_DIR, event, GlobalConstants.BootstrapType.MANAGER.name(), new String[]{MANAGER_UPGRADE_FILE, LINUX_MANAGER_UPGRADER_SCRIPT, WINDOWS_MANAGER_UPGRADER_SCRIPT}).onComplete(transferResult -> {

                                    if (transferResult.succeeded()) {

                                        promise.complete();

                                    } else {

                                        promise.fail(transferResult.cause());
                                    }

                                });

                            } else {

                                // The dispatcher does not forward upgrade-type events, so these
                                // sends are how the manager address hears of each failure.
                                send(event.put("status", "fail").put("message", "upgarde.me file not found"), false);

                                promise.fail("upgarde.me file not found");

                            }

                        } catch (final Exception exception) {

                            LOGGER.error(exception);

                            send(event.put("status", "fail").put("message", exception.getMessage()), false);

                            promise.fail(exception.getMessage());
                        }
                    } else {

                        send(event.put("status", "fail").put("message", result.cause().getMessage()), false);

                        promise.fail(result.cause().getMessage());
                    }

                });

            } else {

                send(event.put("status", "fail").put("message", "Invalid file name"), false);

                promise.fail("Invalid file name");
            }

        } catch (final Exception exception) {

            promise.fail(exception.getMessage());
        }

        return promise.future();
    }

    /**
     * Creates the shared HTTP server with TLS when httpsEnabled, using the PEM certificate and key
     * from the install directory, and with ALPN and compression on. It routes the SockJS bridge
     * under /eventbus, serves static files and falls back to index.html, and completes once it
     * listens on the port.
     */
    private Future<Void> startHTTPServer(final int port) {

        final Promise<Void> promise = Promise.promise();

        httpServer = vertx.createHttpServer(new HttpServerOptions().setUseAlpn(true).setSsl(httpsEnabled()).setCompressionSupported(true).setPemKeyCertOptions(new PemKeyCertOptions().setCertPath(CURRENT_DIR + PATH_SEPARATOR + "server-cert.pem").setKeyPath(CURRENT_DIR + PATH_SEPARATOR + "server-key.pem")));

        final var router = Router.router(vertx);

        // routing request for connecting with vertx eventbus
        router.route("/eventbus/*").subRouter(eventBusHandler());

        // Routes are tried in order. This handler's web root is the relative path
        // "dist/index.html", and StaticHandler passes a request on to the next route when it finds
        // no file there.
        router.route().handler(StaticHandler.create("dist/index.html"));

        // FileSystemAccess.ROOT allows an absolute web root, here the dist folder inside the
        // install directory.
        router.route("/*").method(HttpMethod.GET).handler(StaticHandler.create(FileSystemAccess.ROOT, CURRENT_DIR + "/dist"));

        // any other GET request gets index.html

        router.route("/*").method(HttpMethod.GET).handler(routingContext -> routingContext.response().putHeader(HttpHeaders.CONTENT_TYPE, "text/html").sendFile(CURRENT_DIR + "/dist/index.html"));

        httpServer.requestHandler(router).exceptionHandler(LOGGER::error).listen(port, result -> {

            if (result.succeeded()) {

                promise.complete();
            } else {

                promise.fail(result.cause());
            }
        });

        return promise.future();
    }

    /**
     * Builds the SockJS bridge router. Heartbeats go out every 10 seconds, and the XHR, JSONP,
     * EventSource and HTML-file transports are disabled. Outbound delivery is allowed only for
     * "ui.event" and for addresses matching "user.event." followed by at least one character; no
     * inbound address is permitted, so clients can receive but not send.
     */
    private Router eventBusHandler() {

        return SockJSHandler.create(vertx, new SockJSHandlerOptions().setHeartbeatInterval(10000).addDisabledTransport(Transport.XHR.name()).addDisabledTransport(Transport.JSON_P.name()).addDisabledTransport(Transport.EVENT_SOURCE.name()).addDisabledTransport(Transport.HTML_FILE.name())).bridge(new SockJSBridgeOptions().addOutboundPermitted(new PermittedOptions().setAddress("ui.event")).addOutboundPermitted(new PermittedOptions().setAddressRegex("user.event\\..+")), event -> {


            try {

                // Each REGISTER from a client publishes a local "websocket.client.registered"
                // message, which is what starts a waiting restore or upgrade.
                if (event.type() != null && event.type() == BridgeEventType.REGISTER) {

                    if (debugEnabled()) {
                        LOGGER.debug(String.format("client registered : %s", event.socket().remoteAddress()));

                    }

                    vertx.eventBus().publish("websocket.client.registered", new JsonObject());
                }
            } catch (final Exception exception) {

                LOGGER.error(exception);
            } finally {

                // Completing with true lets every bridge event through, including after an
                // exception above.
                event.complete(true);
            }
        });
    }

    /**
     * Unzips the uploaded backup named by "backup.file" into the existing config directory,
     * skipping the VERSION entry, and returns true only if every entry was handled. A missing
     * config directory returns false without reading anything.
     */
    private boolean restoreFiles(final JsonObject event, final JsonObject response) {

        var finished = false;

        final var destination = CURRENT_DIR + PATH_SEPARATOR + "config";

        if ((new File(destination)).exists()) {

            try (final var fileInputStream = new BufferedInputStream(new FileInputStream(CURRENT_DIR + PATH_SEPARATOR + "uploads" + PATH_SEPARATOR + event.getString("backup.file"))); final var zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream))) {

                final var artifact = new ZipFile(CURRENT_DIR + PATH_SEPARATOR + "uploads" + PATH_SEPARATOR + event.getString("backup.file"));

                // Spreads the range from the current progress up to 90 evenly over the entries;
                // e.g. progress 30 and 30 entries give (90 - 30) / 30 = 2 per entry.
                final var progress = getFloat((90.0f - getFloat(response.getValue("progress"))) / artifact.size());

                artifact.close();

                ZipEntry entry;

                while ((entry = zipInputStream.getNextEntry()) != null) {

                    send(response.put("progress", getFloat(response.getValue("progress")) + progress), true);

                    final var entryName = entry.getName();

                    if (!entryName.isEmpty()) {

                        // The VERSION entry is matched by its full name ignoring case, so it is
                        // skipped only at the archive root.
                        if (!entryName.equalsIgnoreCase("VERSION")) {

                            LOGGER.debug(String.format("restoring %s file from %s to %s", entryName, CURRENT_DIR + PATH_SEPARATOR + "uploads" + PATH_SEPARATOR + event.getString("backup.file"), destination));

                            if (entry.isDirectory()) {

                                // Entry paths go through resolveEntry. mkdir fails for an existing
                                // directory or a missing parent, which ends the restore with
                                // false.
                                if (!resolveEntry(destination, entryName).mkdir()) {
                                    throw new RuntimeException("failed to create directory");
                                }
                            } else {

                                var length = 0;

                                final var bytes = new byte[BUFFER_SIZE];

                                BufferedOutputStream outputStream = null;

                                try {

                                    final var file = resolveEntry(destination, entryName);

                                    final var fileOutputStream = new FileOutputStream(file);

                                    outputStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);

                                    while ((length = zipInputStream.read(bytes, 0, BUFFER_SIZE)) != -1) {

                                        outputStream.write(bytes, 0, length);
                                    }

                                    outputStream.flush();

                                } finally {

                                    if (outputStream != null) {

                                        outputStream.close();
                                    }
                                }
                            }
                        }
                    }
                }

                finished = true;

            } catch (final Exception exception) {

                LOGGER.error(exception);
            }

        }

        return finished;
    }

    /**
     * Recreates config-backup and copies the config directory into it, giving
     * config-backup/config. Returns false if the folder cannot be created or the copy throws.
     */
    private boolean backupCurrentDatabase() {

        var finished = false;

        try {

            final var backupDirectory = new File(CURRENT_DIR + PATH_SEPARATOR + "config-backup");

            FileUtils.deleteQuietly(backupDirectory);

            if (backupDirectory.mkdirs()) {

                FileUtils.copyDirectoryToDirectory(new File(CURRENT_DIR + PATH_SEPARATOR + "config"), backupDirectory);

                finished = true;
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return finished;
    }

    /**
     * Accepts the uploaded backup only if the first line of its VERSION entry is a three-part
     * dotted version whose major and minor equal the event's "version" and whose patch is not
     * higher. For example, 8.2.5 against 8.2.7 passes, while 8.3.0 or 8.2 fails. A missing VERSION
     * entry leaves the version empty, which fails the length check.
     */
    private boolean validateArtifact(final JsonObject event) {

        String version = "";

        try {

            try (final var file = new ZipFile(CURRENT_DIR + PATH_SEPARATOR + "uploads" + PATH_SEPARATOR + event.getString("backup.file"))) {

                final var entry = file.getEntry("VERSION");

                // An entry whose size is at or above MAX_VERSION_FILE_SIZE_BYTES is not read,
                // which leaves the version empty.
                if (entry != null && entry.getSize() < MAX_VERSION_FILE_SIZE_BYTES) {

                    final var reader = new BufferedReader(new InputStreamReader(file.getInputStream(entry)));

                    var line = reader.readLine();

                    if (isNotNullOrEmpty(line)) {

                        version = getString(line.trim().split(NEW_LINE)[0].trim());
                    }

                    reader.close();
                }

                final var versions = version.split("\\.");

                // A missing "version" on the event throws, which the catch turns into false.
                final var systemVersions = event.getString("version").trim().split("\\.");

                return versions.length == 3 && getInteger(versions[0]) == getInteger(systemVersions[0]) && getInteger(versions[1]) == getInteger(systemVersions[1]) && getInteger(versions[2]) <= getInteger(systemVersions[2]);

            }
        } catch (final Exception exception) {

            LOGGER.error(exception);

            return false;
        }
    }

    /**
     * Chooses which entries of a source directory to copy: those whose names equal any given name
     * ignoring case, or every entry when the array is null or empty. For example, {"VERSION"}
     * copies only VERSION. A source that is not a directory fails without copying.
     */
    private Future<Void> transferFiles(final String source, final String destination, final JsonObject event, final String bootSequence, final String[] fileNames) {

        final Promise<Void> promise = Promise.promise();

        final var sourceDirectory = new File(source);

        if (sourceDirectory.isDirectory()) {

            final var files = (fileNames != null && fileNames.length > 0) ? sourceDirectory.listFiles((dir, name) -> Arrays.stream(fileNames).anyMatch(name::equalsIgnoreCase)) : sourceDirectory.listFiles();

            transferFiles(source, destination, event, bootSequence, files).onComplete(result -> {

                if (result.succeeded()) {

                    promise.complete();
                } else {

                    promise.fail(result.cause());
                }

            });
        } else {

            promise.fail(String.format("%s is not directory", sourceDirectory));
        }

        return promise.future();
    }

    /**
     * Merges each JSON file in the source folder into the file of the same name under config,
     * deep-merging so nested keys are combined and incoming values win, and writes the result
     * back. The target file must already exist and parse as JSON; otherwise the first failing file
     * fails the promise, and files handled before it stay updated.
     */
    private Future<Void> updateConfigFiles(final String source) {

        final Promise<Void> promise = Promise.promise();

        try {

            final var sourceDirectory = new File(source);

            if (sourceDirectory.isDirectory()) {

                final var files = sourceDirectory.listFiles();

                if (files != null) {

                    for (final var file : files) {

                        vertx.fileSystem().writeFileBlocking((CURRENT_DIR + PATH_SEPARATOR + "config" + PATH_SEPARATOR + file.getName()), Buffer.buffer(new JsonObject(vertx.fileSystem().readFileBlocking((CURRENT_DIR + PATH_SEPARATOR + "config" + PATH_SEPARATOR + file.getName()))).mergeIn(new JsonObject(vertx.fileSystem().readFileBlocking(file.getAbsolutePath())), true).encodePrettily()));

                        if (traceEnabled()) {
                            LOGGER.trace(String.format("file %s updated successfully", file.getName()));

                        }
                    }
                }

                promise.complete();
            } else {

                promise.fail(String.format("%s is not directory", sourceDirectory));
            }

        } catch (final Exception exception) {

            promise.fail(exception.getMessage());

            LOGGER.error(exception);
        }

        return promise.future();
    }

    /**
     * Copies the given entries from source into destination on a worker thread, keeping their
     * names, overwriting existing files and copying directories recursively. With null files, the
     * whole source directory is listed. The first copy error stops the loop and fails the promise,
     * leaving earlier copies in place.
     */
    private Future<Void> transferFiles(final String source, final String destination, final JsonObject event, final String bootSequence, final File[] files) {

        final Promise<Void> promise = Promise.promise();

        // blocking call is added to perform file operation in worker thread

        Bootstrap.vertx().executeBlocking((Handler<Promise<Void>>) future -> {

            try {

                LOGGER.info(String.format("transferring files from %s to %s for event %s", source, destination, event.getString("event.type")));

                final var sourceDirectory = new File(source);

                if (sourceDirectory.isDirectory()) {

                    final var sourceFiles = files != null ? files : sourceDirectory.listFiles();

                    if (sourceFiles != null) {

                        for (final var file : sourceFiles) {

                            final var fileName = file.getName();

                            // These permission changes apply to the source entries before they are
                            // copied, not to the copies.
                            if (!PATH_SEPARATOR.equalsIgnoreCase("\\")) {
                                file.setExecutable(true, false);

                                file.setReadable(true, true);

                                file.setWritable(true, true);
                            }

                            // A VERSION file's content is recorded on the event as "agent.version"
                            // for AGENT or "remote.event.processor.version" for COLLECTOR; other
                            // types record nothing.
                            if (fileName.equalsIgnoreCase("VERSION")) {

                                var versionKey = "";

                                if (bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                                    versionKey = "agent.version";
                                } else if (bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.COLLECTOR.name())) {

                                    versionKey = "remote.event.processor.version";
                                }

                                if (!versionKey.isEmpty()) {

                                    event.put(versionKey, Files.readString(file.toPath(), UTF_8));
                                }
                            }

                            if (traceEnabled()) {

                                LOGGER.trace(String.format("file %s transferring ", fileName));
                            }

                            if (file.isDirectory()) {

                                FileUtils.copyDirectory(file, new File(destination + PATH_SEPARATOR + fileName));

                            } else {

                                FileUtils.copyFile(file, new File(destination + PATH_SEPARATOR + fileName));

                            }

                        }
                    }

                    future.complete();
                } else {

                    future.fail(String.format("%s is not directory", sourceDirectory));

                }

            } catch (final Exception exception) {

                future.fail(exception.getMessage());

                LOGGER.error(exception);
            }
        }, result -> {

            if (result.succeeded()) {

                promise.complete();
            } else {

                promise.fail(result.cause().getMessage());
            }

        });

        return promise.future();
    }

    /**
     * Reads config/<fileName> into the agent config holder or the main config holder. A missing
     * file leaves the held configs unchanged and raises no error.
     */
    private void loadConfigs(final String fileName, final boolean agent) throws Exception {

        final var file = new File(CURRENT_DIR + PATH_SEPARATOR + "config" + PATH_SEPARATOR + fileName);

        if (file.exists()) {

            if (agent) {

                loadAgentConfigs(new JsonObject(Files.readString(file.toPath(), UTF_8)));
            } else {

                MotadataConfigUtil.loadConfigs(new JsonObject(Files.readString(file.toPath(), UTF_8)));
            }
        }

    }

    /**
     * Lists top-level install entries not named in SYSTEM_FILES. If listing fails it returns null,
     * and transferFiles then lists the whole directory instead.
     */
    private File[] getBackupFiles() {

        return (new File(CURRENT_DIR)).listFiles((dir, name) -> !SYSTEM_FILES.contains(name));
    }

    /**
     * Builds the launch command as one shell string: cmd.exe /c on Windows and /bin/sh -c
     * elsewhere. The binary is named relative to the manager's working directory, with the
     * bootstrap type as argument; the AIX agent uses its script without arguments, and DATASTORE
     * uses its own binary.
     */
    private List<String> buildProcessStartCommand(final String bootSequence) {

        final var commands = new ArrayList<String>();

        if (PATH_SEPARATOR.equalsIgnoreCase("\\")) {

            commands.add("cmd.exe");

            commands.add("/c");

            if (bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                commands.add(String.format("motadata-agent.exe %s", bootSequence));
            } else {

                commands.add(String.format("motadata.exe %s", bootSequence));
            }
        } else {

            commands.add("/bin/sh");

            commands.add("-c");

            if (bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                if (OS_AIX) {

                    LOGGER.info("staring AIX agent");

                    commands.add("./motadata-agent.sh");
                } else {

                    commands.add(String.format("./motadata-agent %s", bootSequence));
                }

            } else if (bootSequence.equalsIgnoreCase(BootstrapType.DATASTORE.name())) {

                commands.add("./motadatadb DATASTORE");

            } else {

                commands.add(String.format("./motadata %s", bootSequence));
            }
        }

        return commands;
    }

    /**
     * Builds the kill command. On Windows, taskkill /f is used in both modes and the forcefully
     * flag has no effect. Elsewhere, ps lists processes and grep selects them with the first
     * letter in brackets so that grep's own line does not match. The manager is filtered out, and
     * awk kills the second column, the pid, using kill -9 when forceful.
     */
    private List<String> buildProcessStopCommand(final String bootSequence, final boolean forcefully) {

        final var commands = new ArrayList<String>();

        if (PATH_SEPARATOR.equalsIgnoreCase("\\")) {

            commands.add("cmd.exe");

            commands.add("/c");

            if (bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                // The agent kill also ends the agent's helper executables named in the same
                // command.
                commands.add(
                        "taskkill /f /im motadata-agent.exe /im motadata-metric-agent.exe /im motadata-log-agent.exe /im motadata-eventlog-agent.exe /im motadata-packet-agent.exe"
                );
            } else {

                commands.add("taskkill /f /im motadata.exe");
            }
        } else {

            commands.add("/bin/sh");

            commands.add("-c");

            if (bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                if (OS_AIX) {

                    if (forcefully) {

                        commands.add(String.format("ps -ef | grep -E \"[m]otadata-metric-agent|[m]otadata-log-agent|[m]otadata-packet-agent|[c]om.ixnemex.Bootstrap %s\" | awk -F\" \" 'system(\"kill -9 \"$2\"\")' ", bootSequence));

                    } else {

                        commands.add(String.format("ps -ef | grep -E \"[m]otadata-metric-agent|[m]otadata-log-agent|[m]otadata-packet-agent|[c]om.ixnemex.Bootstrap %s\" | awk -F\" \" 'system(\"kill \"$2\"\")' ", bootSequence));

                    }

                } else {

                    if (forcefully) {

                        commands.add(String.format("ps -ef | grep \"[m]otadata-agent %s\\|[m]otadata-metric-agent\\|[m]otadata-log-agent\\|[m]otadata-packet-agent\" | grep -v motadata-manager | awk -F\" \" 'system(\"kill -9 \"$2\"\")' ", bootSequence));
                    } else {

                        commands.add(String.format("ps -ef | grep \"[m]otadata-agent %s\\|[m]otadata-metric-agent\\|[m]otadata-log-agent\\|[m]otadata-packet-agent\" | grep -v motadata-manager | awk -F\" \" 'system(\"kill  \"$2\"\")' ", bootSequence));
                    }

                }

            } else if (bootSequence.equalsIgnoreCase(BootstrapType.DATASTORE.name())) {

                // "$" anchors the pattern at the end of the command line, so only a process whose
                // last argument is exactly this one matches.
                commands.add("ps -ef | grep \"[m]otadatadb DATASTORE$\" | grep -v motadata-manager | awk -F\" \" 'system(\"kill  \"$2\"\")' ");

            } else {

                // For APP and the collector-like types, a second pipeline also kills, with -9,
                // processes matching its own grep pattern. It runs only if the first pipeline
                // succeeds, since the two are joined by &&.
                commands.add(String.format("ps -ef | grep \"[m]otadata %s$\" | grep -v motadata-manager | awk -F\" \" 'system(\"kill  \"$2\"\")' && ps -ef | grep \"[n]facctd\\|[s]facctd\" | grep -v motadata-manager | awk -F\" \" 'system(\"kill -9 \"$2\"\")' ", bootSequence));
            }
        }

        return commands;
    }

    /**
     * Builds the detection command, whose output is empty when nothing runs. On Windows, tasklist
     * filters by image name and FIND keeps lines like "PID: 1234"; every non-agent type maps to
     * the same image, so any running main executable counts for any of them. Elsewhere it prints
     * the pid column of processes whose command line ends with the type.
     */
    private List<String> buildProcessDetectionCommand(final String bootSequence) {

        final var commands = new ArrayList<String>();

        if (PATH_SEPARATOR.equalsIgnoreCase("\\")) {

            commands.add("cmd.exe");

            commands.add("/c");

            if (bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                commands.add("tasklist /v /fi \"imagename EQ motadata-agent.exe\" /FO LIST | FIND \"PID:\"");
            } else {

                commands.add("tasklist /v /fi \"imagename EQ motadata.exe\" /FO LIST | FIND \"PID:\"");
            }
        } else {

            commands.add("/bin/sh");

            commands.add("-c");

            if (bootSequence.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

                if (OS_AIX) {

                    commands.add(String.format("ps -ef | grep \"[c]om.ixnemex.Bootstrap %s$\" | awk '{print $2}'", bootSequence));

                } else {

                    commands.add(String.format("ps -aux | grep -v motadata-manager | grep \"[m]otadata-agent %s$\" | awk '{print $2}'", bootSequence));
                }
            } else if (bootSequence.equalsIgnoreCase(BootstrapType.DATASTORE.name())) {

                commands.add("ps -aux | grep -v motadata-manager  | grep \"[m]otadatadb DATASTORE$\" | awk '{print $2}'");

            } else {

                commands.add(String.format("ps -aux | grep -v motadata-manager  | grep \"[m]otadata %s$\" | awk '{print $2}'", bootSequence));
            }
        }

        return commands;
    }

    /**
     * With publish, the message goes through EventBusConstants.publish keyed by its "event.type",
     * which carries UI progress. Otherwise it is sent point to point on the local event bus to the
     * manager address.
     */
    private void send(final JsonObject json, final boolean publish) {

        if (publish) {

            if (traceEnabled()) {

                LOGGER.trace(String.format("sending event to UI : %s", json.encodePrettily()));
            }

            EventBusConstants.publish(json.getString("event.type"), json);
        } else {

            if (traceEnabled()) {

                LOGGER.trace(String.format("sending event to motadata : %s", json.encodePrettily()));
            }

            vertx.eventBus().send("motadata.manager", json);
        }
    }

    /**
     * This method is used to stop the Motadata App Manager.
     *
     * @param promise The promise for the verticle.
     */
    @Override
    public void stop(final Promise<Void> promise) {

        // The engine stops first so no new events start while the supervised processes are stopped
        // in order. The verticle's stop promise is completed by the stop chain after the last
        // type.
        eventEngine.stop(vertx);

        LOGGER.info(CHILD_PROCESSES);

        stop(CHILD_PROCESSES.toArray(), promise, new AtomicInteger(0));
    }

}
