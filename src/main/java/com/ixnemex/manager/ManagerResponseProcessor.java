/*
 * Receives the replies that agents, remote event processors and the application's own manager send
 * back after start, stop, restart, delete, upgrade, backup, restore and state actions. Each reply
 * becomes cache updates, UI notifications and user notifications; backups also become stored
 * snapshot history and email or SMS alerts. The start method wires everything together. A
 * one-minute timer writes the compressed remote processor cache to disk and sends keep-alive or
 * heartbeat events. A ten-second timer marks silent processors as down and clears expired action
 * flags. Event bus consumers dispatch incoming responses by bootstrap type and then by event type.
 * Every final agent or remote processor response passes through complete before its UI and user
 * notifications are published.
 */
package com.ixnemex.manager;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.agent.AgentConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.api.BackupProfile;
import com.ixnemex.api.StorageProfile;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.store.AgentCacheStore;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ArtifactConfigStore;
import com.ixnemex.store.BackupProfileConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RemoteEventProcessorCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.StorageProfileConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * A single verticle that holds all timers and consumers. Its two mutable flags are written both
 * from event-loop handlers and from the executeBlocking task in write.
 */
public class ManagerResponseProcessor extends AbstractVerticle {
    /**
     * Shared logger for every handler in this verticle; exceptions caught in the handlers are
     * logged here rather than rethrown.
     */
    private static final Logger LOGGER = new Logger(ManagerResponseProcessor.class, "motadata-app-manager", "Manager Response Processor");

    /**
     * Set while an executeBlocking cache write is in flight, so that the next one-minute tick
     * skips its own write instead of starting a second write of the same file.
     */
    private boolean writePending = false;
    /**
     * Set once a non-empty compressed cache has been written. The UPDATE_CACHE consumer clears it
     * after forwarding the file, so each written version is forwarded at most once.
     */
    private boolean dirty = false;

    /**
     * Registers both timers and every consumer, then completes the promise. Nothing is awaited, so
     * deployment finishes as soon as the registrations are made.
     */
    public void start(final Promise<Void> promise) throws Exception {
        // Runs every 60000 ms. Each tick first tries to persist the remote processor cache and
        // then sends one round of liveness traffic for every configured remote event processor.
        vertx.setPeriodic(60000L, timer -> {
            // One minute poller...

            write();

            // Reads the processor configurations at each tick, so processors added or removed
            // since the last tick are picked up without restarting the timer.
            final var processors = RemoteEventProcessorConfigStore.getStore().flatMap().values();

            for (final var processor : processors) {

                // Datastore processors are handled differently from the other types. They get
                // direct keep-alive operations on the datastore publication channels instead of a
                // generic heartbeat.
                if (processor.getString("remote.event.processor.type").equalsIgnoreCase(GlobalConstants.BootstrapType.DATASTORE.name())) {

                    // Keep-alive on the write channel. The event context is a single byte holding
                    // the CONNECTION_KEEP_ALIVE operation code. copy.required false lets the
                    // consumer use the message without cloning it.
                    Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject()
                            .put("copy.required", false)
                            .put("event.topic", "datastore.connection.alive ")
                            .put("remote.event.processor ", "datastore.operation ")
                            .put("remote.event.processor.uuid", processor.getString("remote.event.processor.uuid"))
                            .put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.CONNECTION_KEEP_ALIVE.getName().byteValue()).getBytes())
                    );

                    // The same keep-alive byte, sent on the read channel with the query processor
                    // key, so both datastore connections see traffic each minute.
                    Bootstrap.vertx().eventBus().send("publication.datastore.read", new JsonObject()
                            .put("copy.required", false)
                            .put("event.topic", "datastore.connection.alive ")
                            .put("remote.event.processor ", "datastore.query ")
                            .put("remote.event.processor.uuid", processor.getString("remote.event.processor.uuid"))
                            .put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.CONNECTION_KEEP_ALIVE.getName().byteValue()).getBytes())
                    );

                    // A third keep-alive on the write channel under the broker operation topic. It
                    // carries no processor key and the same one-byte operation code.
                    Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject()
                            .put("copy.required", false)
                            .put("event.topic", "datastore.broker.operation ")
                            .put("remote.event.processor.uuid", processor.getString("remote.event.processor.uuid"))
                            .put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.CONNECTION_KEEP_ALIVE.getName().byteValue()).getBytes())
                    );

                    if (CommonUtil.debugEnabled()) {
                        LOGGER.debug(String.format("keep alive request send to datastore : uuid %s and mode %s ", processor.getString("remote.event.processor.uuid"), processor.getString("remote.event.processor.installation.mode")));
                    }

                } else {
                    // Non-datastore processors get a heartbeat through publishEvent. publishEvent
                    // validates the event, adds an event id, and routes it to the publication
                    // address based on the topic.
                    publishEvent(new JsonObject().put("event.topic", "remote.event.processor ")
                            .put("remote.event.processor.uuid", processor.getString("remote.event.processor.uuid"))
                            .put("id", processor.getLong("id"))
                            .put("event.type", "remote.event.processor.heartbeat"));
                }
                // Sent for every processor, datastore included. It carries the processor's type as
                // system.bootstrap.type, and publishEvent routes it to the manager publication
                // address.
                publishEvent(new JsonObject().put("event.topic", "motadata.manager ")
                        .put("remote.event.processor.uuid", processor.getString("remote.event.processor.uuid"))
                        .put("id", processor.getLong("id"))
                        .put("event.type", "motadata.manager.heartbeat")
                        .put("system.bootstrap.type", processor.getString("remote.event.processor.type")));
            }
        });

        // Starts the ten-second reachability and flap-timer checks. This happens once, at
        // deployment, after the one-minute timer is registered.
        update();

        // Local consumer on change notifications. Only UPDATE_CACHE matters here: it hands the
        // last written remote processor cache file to the HA observer.
        final var consumer = vertx.eventBus().localConsumer("change.notification", message -> {

            final var event = (JsonObject) message.body();

            // valueOf throws if the notification type is missing or unknown. The exceptionHandler
            // registered below is set on this consumer.
            if (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.UPDATE_CACHE) {
                // Reading the file only when dirty is set avoids sending the HA observer an
                // unchanged cache. The flag is cleared before the blocking read, so a write
                // completing meanwhile sets it again for the next notification.
                if (dirty) {
                    dirty = false;
                    HAConstants.notifyObserver(new JsonObject().put("cache.name", "remote-event-processor-cache").put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.REMOTE_EVENT_PROCESSOR_CACHE_PATH)));
                }
            }
        });
        // Routes errors raised by this consumer to the logger.
        consumer.exceptionHandler(LOGGER::error);

        // Main response dispatcher. The sender's system.bootstrap.type selects one of three
        // groups, application, agent or remote processor, and event.type then selects the handler.
        // Bootstrap types that match none of the three groups are ignored.
        vertx.eventBus().localConsumer("manager.response.processor", message -> {

            final var event = (JsonObject) message.body();

            // Read without a default; the comparisons below are case-insensitive against the
            // BootstrapType enum names.
            final var systemBootstrapType = event.getString("system.bootstrap.type");

            // Application-level responses cover database backup and restore, master upgrade, and
            // manager upgrade. Event types without a case fall through silently, with no warning
            // logged.
            if (systemBootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name())) {
                switch (event.getString("event.type")) {

                    // Backup results go through snapshot bookkeeping, retention and notification
                    // in processBackupEvent.
                    case "database.backup":
                        processBackupEvent(event);
                        break;
                    // Restore responses are only re-published, to the address named by their own
                    // event.type, while their state is Running. Other restore states are logged at
                    // debug level and go no further.
                    case "database.restore":
                        if (CommonUtil.debugEnabled()) {
                            LOGGER.debug("Restore event : " + event.encodePrettily());
                        }
                        // containsKey guards the case-insensitive compare, so a reply without
                        // state is dropped rather than throwing.
                        if (event.containsKey("state") && event.getString("state").equalsIgnoreCase("Running")) {
                            EventBusConstants.publish(event.getString("event.type"), event);
                        }
                        break;
                    // Master upgrade responses are handled inline. Running progress is
                    // re-published to the event.type address. A response carrying status is final:
                    // it updates the artifact record and tells the user.
                    case "master.upgrade":
                        if (CommonUtil.debugEnabled()) {
                            LOGGER.debug("Upgrade event : " + event.encodePrettily());
                        }
                        try {
                            if (event.containsKey("state") && event.getString("state").equalsIgnoreCase("Running")) {
                                EventBusConstants.publish(event.getString("event.type"), event);
                            } else {
                                // A non-Running reply without status is ignored; only a
                                // status-bearing reply updates the artifact.
                                if (event.containsKey("status")) {
                                    // Records an artifact status line such as "Last upgraded at
                                    // <timestamp>" for succeed, or "Last upgrade failed at
                                    // <timestamp>" for anything else, plus the reply's message or
                                    // an empty string. The record is looked up by the event id.
                                    final var artifact = ArtifactConfigStore.getStore().getItem(event.getLong("id")).put("artifact.upgrade.status", event.getString("status").equalsIgnoreCase("succeed") ? String.format("Last upgraded at %s", DateTimeUtil.timestamp()) : String.format("Last upgrade failed at %s", DateTimeUtil.timestamp())).put("message", event.getString("message", ""));

                                    // Replaces the reply's message with a host-specific text
                                    // before the user notification. The host is looked up by the
                                    // same id in the remote processor configuration.
                                    if (event.getString("status").equalsIgnoreCase("succeed")) {
                                        event.put("message", String.format("%s %s upgraded successfully", "Master Server", RemoteEventProcessorConfigStore.getStore().getItem(event.getLong("id")).getString("remote.event.processor.host")));
                                    } else {
                                        event.put("message", String.format("%s %s upgrade failed", "Master Server", RemoteEventProcessorConfigStore.getStore().getItem(event.getLong("id")).getString("remote.event.processor.host")));
                                    }
                                    EventBusConstants.publishUserNotificationEvent(event);

                                    LOGGER.info(String.format("upgrading artifact : %s", artifact.encodePrettily()));
                                    // Pushes the updated artifact as an UPDATE_ARTIFACT change
                                    // with artifact type APP. copy.required false marks the body
                                    // as not needing a copy.
                                    vertx.eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_ARTIFACT.name())
                                            .put("event.context", artifact)
                                            .put("artifact.type", GlobalConstants.BootstrapType.APP.name())
                                            .put("id", event.getLong("id"))
                                            .put("copy.required", false));
                                }
                                // This break and the one after the try both leave the switch; any
                                // exception in the lookups is logged and the case ends.
                                break;
                            }
                        } catch (final Exception exception) {
                            LOGGER.error(exception);
                        }
                        break;
                    // Manager upgrade results fan the new manager patch out to the other agents
                    // and processors.
                    case "manager.upgrade":
                        processManagerUpgradeEvent(event);
                        break;
                }
            } else if (systemBootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {
                // Agent replies are first enriched through getContext, which can copy the original
                // id and session-id from the event tracker. getContext always completes
                // successfully, so the handler below always runs.
                getContext(event).onComplete(result -> {
                    if (result.succeeded()) {

                        final var response = result.result();

                        if (CommonUtil.traceEnabled()) {
                            LOGGER.trace(String.format("received agent manager event %s", CommonUtil.removeSensitiveFields(response, true)));
                        }

                        // Dispatches on event.type. Each handler calls complete, which clears the
                        // agent's action flag and completes the tracked event. Enable and disable
                        // share processStateEvent.
                        switch (response.getString("event.type")) {
                            case "agent.start":
                                processStartEvent(response);
                                break;
                            case "agent.stop":
                                processStopEvent(response);
                                break;
                            case "agent.restart":
                                processRestartEvent(response);
                                break;
                            case "agent.delete":
                                processDeleteEvent(response);
                                break;
                            case "agent.upgrade":
                                processUpgradeEvent(response);
                                break;
                            case "agent.disable":
                            case "agent.enable":
                                processStateEvent(response);
                                break;
                            // Acknowledgements only confirm receipt. They carry no result, so
                            // neither complete nor any notification runs for them.
                            case "acknowledgement":
                                // acknowledgements need no further handling
                                break;
                            default:
                                LOGGER.warn(String.format("unknown event type: %s for agent manager %s event", response.getString("event.type"), response.getString("agent.id")));
                                break;
                        }
                    }
                });
            } else if (systemBootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.COLLECTOR.name()) ||
                    systemBootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.EVENT_PROCESSOR.name()) ||
                    systemBootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.EVENT_COLLECTOR.name()) ||
                    systemBootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.FLOW_COLLECTOR.name()) ||
                    systemBootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.DATASTORE.name())) {

                // Remote processor replies for collector, event processor, event collector, flow
                // collector and datastore types. The four lifecycle actions share process and
                // differ only in the arguments passed.
                switch (event.getString("event.type")) {
                    case "remote.event.processor.start":
                        // The last argument is the heartbeat state stored in the cache on success:
                        // Running for start and restart, Not Running for stop.
                        process(event, "start", "remote.event.processor.start", "%s %s started successfully", "Running");
                        break;
                    case "remote.event.processor.stop":
                        process(event, "stop", "remote.event.processor.stop", "%s %s stopped successfully", "Not Running");
                        break;
                    case "remote.event.processor.restart":
                        process(event, "restart", "remote.event.processor.restart", "%s %s restarted successfully", "Running");
                        break;
                    case "remote.event.processor.delete":
                        // A null state tells process to leave the cache entry untouched on
                        // successful delete; only notifications are sent.
                        process(event, "delete", "remote.event.processor.delete", "%s %s deleted successfully", null);
                        break;
                    // Upgrade replies arrive repeatedly with growing progress and are handled
                    // separately, so that intermediate progress does not complete the event.
                    case "remote.event.processor.upgrade":
                        processUpgrade(event);
                        break;
                    case "acknowledgement":
                        // acknowledgements need no further handling
                        break;
                    default:
                        LOGGER.warn(String.format("invalid event %s", event));
                        break;
                }
            }
        });

        // Answers a UI query with the cached heartbeat status of every configured remote
        // processor. The result goes to the session named in the query body.
        vertx.eventBus().localConsumer("remote.event.processor.heartbeat.status.query", message -> {

            final var items = new JsonArray();

            for (final var processor : RemoteEventProcessorConfigStore.getStore().flatMap().values()) {

                // Looked up by configuration id. The status fields are read from the cache entry,
                // which update and process maintain.
                final var item = RemoteEventProcessorCacheStore.getStore().getItem(processor.getLong("id"));

                items.add(new JsonObject().put("id", processor.getLong("id"))
                        .put("status", item.getString("status"))
                        .put("heartbeat.state", item.getString("heartbeat.state"))
                        .put("duration", DateTimeUtil.convertTime(item.getLong("duration")))
                        .put("event.timestamp", item.getLong("event.timestamp")));
            }

            // Sends one batched reply per query, not one per processor.
            EventBusConstants.publish(((JsonObject) message.body()).getString("session-id"), "ui.notification.remote.processor", new JsonObject().put("event.type", "remote.event.processor.heartbeat").put("result", items));

        });

        // Answers a UI query with each agent's cached heartbeat status, its configured state, and
        // a per-sub-agent health map. In the health map, sub-agents switched off in the agent
        // configuration are forced to severity STOP.
        vertx.eventBus().localConsumer("agent.heartbeat.status.query", message -> {

            final var items = new JsonArray();

            // item starts as the agent's cache entry. It is reassigned to the agent's object
            // further down, so reads from the cache entry must happen before that point.
            for (final var agent : AgentConfigStore.getStore().flatMap().values()) {
                var item = AgentCacheStore.getStore().getItem(agent.getLong("id"));

                final var event = new JsonObject();
                event.put("status", item.getString("status"))
                        .put("heartbeat.state", item.getString("heartbeat.state"))
                        .put("event.timestamp", item.getLong("event.timestamp"))
                        .put("agent.id", agent.getString("agent.id"))
                        .put("id", agent.getLong("id"))
                        .put("duration", DateTimeUtil.convertTime(item.getLong("duration")))
                        .put("agent.state", agent.getString("agent.state"));


                // Health diagnosis from the cache, or an empty object when absent. The STOP
                // entries below are merged into it.
                final var healthContext = item.getJsonObject("agent.health.diagnosis", new JsonObject());

                // agent.configs is stored as a JSON string, so it is parsed on every query, and
                // its agent section holds the per-sub-agent on/off switches.
                final var agentConfigs = new JsonObject(agent.getString("agent.configs")).getJsonObject("agent");

                // "no" means the metric sub-agent is switched off. Its health entry is kept but
                // its severity is overwritten with STOP, so other fields survive.
                if (agentConfigs.getString("metric.agent.status").equalsIgnoreCase("no")) {

                    var status = healthContext.getJsonObject(AgentConstants.Agent.METRIC.getName(), new JsonObject());

                    status.put("severity", "STOP");

                    healthContext.put(AgentConstants.Agent.METRIC.getName(), status);
                }

                // When the log sub-agent is off, the Windows event log sub-agent is reported
                // stopped as well, but only when the agent's object type is Windows.
                if (agentConfigs.getString("log.agent.status").equalsIgnoreCase("no")) {

                    var status = healthContext.getJsonObject(AgentConstants.Agent.LOG.getName(), new JsonObject());

                    status.put("severity", "STOP");

                    healthContext.put(AgentConstants.Agent.LOG.getName(), status);

                    // Reuses item for the agent's object record. This is the reassignment noted
                    // above; the cache entry is not read again after it.
                    item = ObjectConfigStore.getStore().getItemByAgentId(agent.getLong("id"));

                    // containsKey guards against objects without a type. Non-Windows objects get
                    // no Windows event log entry.
                    if (item.containsKey("object.type") && item.getString("object.type").equalsIgnoreCase("Windows")) {

                        status = healthContext.getJsonObject(AgentConstants.Agent.WINDOWS_EVENT_LOG.getName(), new JsonObject());

                        status.put("severity", "STOP");

                        healthContext.put(AgentConstants.Agent.WINDOWS_EVENT_LOG.getName(), status);

                    }
                }

                // Packet sub-agent, handled like the metric one: its existing health entry is kept
                // with severity forced to STOP.
                if (agentConfigs.getString("packet.agent.status").equalsIgnoreCase("no")) {
                    var status = healthContext.getJsonObject(AgentConstants.Agent.PACKET.getName(), new JsonObject());

                    status.put("severity", "STOP");

                    healthContext.put(AgentConstants.Agent.PACKET.getName(), status);
                }

                // The health map is attached only when it has at least one entry, so agents with
                // no diagnosis and every sub-agent enabled carry no agent.health key.
                if (healthContext != null && !healthContext.isEmpty()) {

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("health of agent %s : %s", agent.getString("agent.id"), healthContext.encode()));
                    }

                    event.put("agent.health", healthContext);
                }

                items.add(event);
            }

            // One batched reply to the querying session, mirroring the remote processor query.
            EventBusConstants.publish(((JsonObject) message.body()).getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.heartbeat").put("result", items));
        });

        // Completed synchronously. Consumer registration is not awaited, so a message sent right
        // after deployment could arrive before a consumer is ready.
        promise.complete();
    }

    /**
     * Validates and routes periodic heartbeat events. Events without an event type or processor
     * uuid are logged and dropped. A topic matching neither known string is dropped without a log.
     */
    private void publishEvent(final JsonObject event) {
        // Both fields must be non-empty. For example, a processor configuration without a uuid
        // produces a warning on every tick instead of a send.
        if (event.isEmpty() || !CommonUtil.isNotNullOrEmpty(event.getString("event.type")) || !CommonUtil.isNotNullOrEmpty(event.getString("remote.event.processor.uuid"))) {
            LOGGER.warn(String.format("failed to send event %s", event));
            return;
        }

        // Each send gets a fresh event id, so consecutive heartbeats for the same processor stay
        // distinguishable.
        event.put("event.id", CommonUtil.newEventId());

        // The topic is compared case-insensitively with the exact strings the timer sets, trailing
        // space included. The processor heartbeat goes to the generic publication address, the
        // manager heartbeat to the manager address.
        if ("remote.event.processor ".equalsIgnoreCase(event.getString("event.topic"))) {
            vertx.eventBus().send("publication", event);
        } else if ("motadata.manager ".equalsIgnoreCase(event.getString("event.topic"))) {
            vertx.eventBus().send("publication.motadata.manager", event);
        }
    }

    /**
     * Records one backup run as a snapshot and stores it in the profile's snapshot collection
     * together with the kept history. It then applies retention or replacement, signals the
     * scheduler and UI, and sends email or SMS. Lookup failures before the asynchronous part are
     * caught and logged.
     */
    private void processBackupEvent(final JsonObject event) {
        try {

            // Only report database backups also ask the datastore to perform its own backup
            // operation. The request is a single STORE_BACKUP operation byte on the write channel.
            if (event.getString("backup.profile.type").equalsIgnoreCase(BackupProfile.BackupProfileType.REPORT_DB.getName())) {
                Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject().put("copy.required", false).put("event.topic", "datastore.operation ").put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.STORE_BACKUP.getName().byteValue()).getBytes()));
            }

            // The profile is found by its type, so each backup type is assumed to map to exactly
            // one profile; a missing profile throws and is logged.
            final var item = BackupProfileConfigStore.getStore().getItemByValue("backup.profile.type", event.getString("backup.profile.type"));

            final var id = item.getLong("id");

            // The storage profile decides, further down, between local retention and keeping only
            // the latest successful snapshot.
            final var storageProfile = StorageProfileConfigStore.getStore().getItem(item.getLong("backup.storage.profile"));

            // The duration is end minus start in milliseconds, with a missing end replaced by the
            // current time. For example, start 1000 and end 61000 give 60000, which the email
            // later renders as "1 minute 0 seconds". Both times are also stored in formatted form.
            final var snapshot = new JsonObject().put("status", event.getString("status"))
                    .put("duration", event.getLong("backup.end.time", DateTimeUtil.currentMilliSeconds()) - event.getLong("backup.start.time"))
                    .put("backup.start.time", DateTimeUtil.timestamp(event.getLong("backup.start.time")))
                    .put("backup.end.time", DateTimeUtil.timestamp(event.getLong("backup.end.time", DateTimeUtil.currentMilliSeconds())))
                    .put("errors", event.getJsonArray("errors"))
                    .put("backup.size.bytes", event.getInteger("backup.size.bytes", 0))
                    .put("backup.storage.profile", item.getLong("backup.storage.profile"))
                    .put("src.file.path", event.getString("src.file.path"));

            // getBackupSnapshots never fails; on a read error it yields an empty array, and the
            // history is then rebuilt from this snapshot alone.
            getBackupSnapshots(id).onComplete(asyncResult -> {
                final var snapshots = asyncResult.result();

                if (CommonUtil.debugEnabled()) {
                    LOGGER.debug(String.format("current snapshot %s ", snapshot.encode()));
                }

                // For local storage, retention may delete the oldest successful backup file. For
                // remote protocols, a successful run discards all earlier snapshots, and a failed
                // run is appended to the existing ones.
                if (storageProfile.getString("storage.profile.protocol").equalsIgnoreCase(StorageProfile.StorageProtocol.LOCAL.getName())) {
                    qualifyRetentionDays(storageProfile, item, snapshot, snapshots);
                } else if (snapshot.getString("status").equalsIgnoreCase("succeed")) {
                    snapshots.clear();
                }

                // The current snapshot goes to the end of the array after any pruning, so pruning
                // never removes it.
                snapshots.add(snapshot);

                // The whole collection is dropped and rewritten with the pruned list. Pruning is
                // therefore applied by replacement, and a drop failure leaves the old history as
                // it was.
                Bootstrap.configDBService().drop("backup.snapshots_" + id, result -> {
                    if (result.succeeded()) {
                        // Saved as the admin user from the loopback address, because no user
                        // context comes with the backup reply.
                        Bootstrap.configDBService().saveAll("backup.snapshots_" + id, snapshots, "admin", "127.0.0.1", response -> {
                            if (response.succeeded()) {
                                LOGGER.info(String.format("result saved successfully for backup %s ", item.getString("backup.profile.name")));
                                vertx.eventBus().send("scheduler.complete", event);
                                notify(event.getLong("event.scheduler"), snapshot, item, storageProfile);
                            } else {
                                LOGGER.warn(String.format("failed to save backup result for %s", item.getString("backup.profile.name")));
                            }
                            // The UI stop action is published whether or not the save succeeded;
                            // only the scheduler completion and the notifications depend on
                            // success.
                            EventBusConstants.publish("ui.action.backup.stop", event);
                        });
                    } else {
                        // A failed drop still stops the UI action, so the UI does not keep waiting
                        // on a backup that will record nothing.
                        EventBusConstants.publish("ui.action.backup.stop", event);
                        LOGGER.error(result.cause());
                    }
                });
            });

        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Reads the stored snapshot history of a backup profile from the collection named after its
     * id. A failed read is logged and converted into an empty array.
     */
    private Future<JsonArray> getBackupSnapshots(final long id) {
        final Promise<JsonArray> promise = Promise.promise();

        Bootstrap.configDBService().getAll("backup.snapshots_" + id, result -> {
            if (result.succeeded()) {
                promise.complete(result.result());
            } else {
                LOGGER.error(result.cause());
                // Completing with an empty array rather than failing means callers cannot tell a
                // read error from a profile that has no history.
                promise.complete(new JsonArray());
            }
        });

        return promise.future();
    }

    /**
     * Sends backup result alerts to the recipients configured on the scheduler that triggered the
     * backup. The id is the event's scheduler id. Email and SMS are checked independently, so
     * either, both or neither may go out.
     */
    private void notify(final long id, final JsonObject result, final JsonObject item, final JsonObject storageProfile) {
        try {
            final var scheduler = SchedulerConfigStore.getStore().getItem(id);

            // A scheduler that is missing, or has no email recipients or an empty list of them,
            // skips email without error.
            if ((scheduler != null) && (scheduler.getJsonArray("scheduler.email.recipients") != null) && (!scheduler.getJsonArray("scheduler.email.recipients").isEmpty())) {

                final var context = new JsonObject()
                        .put("email.notification.attachment.disposition.type", "inline")
                        .put("email.notification.attachment.type", "image/png");

                // Success and failure use different subjects, leading icons and HTML templates.
                // Both templates are filled from a map of the profile type, start time, worded
                // duration, storage protocol and current timestamp.
                if (result.getString("status").equalsIgnoreCase("succeed")) {
                    // StringSubstitutor replaces each ${key} placeholder in the inline HTML with
                    // the matching map value. The result is stored as UTF-8 bytes, and the icon
                    // names listed in the attachments are what the template's cid references point
                    // to.
                    context
                            .put("email.notification.subject", String.format("Motadata Notification \n Backup Job : %s Completed", item.getString(
                                    "backup.profile.name")))
                            .put("email.notification.attachments", new JsonArray()
                                    .add("successful.png")
                                    .addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
                            .put("email.notification.recipients", scheduler.getJsonArray("scheduler.email.recipients"))
                            .put("email.notification.content", new StringSubstitutor(new JsonObject()
                                    .put("backup.profile.type", item.getString("backup.profile.type"))
                                    .put("backup.start.time", result.getString("backup.start.time"))
                                    .put("duration", DurationFormatUtils.formatDurationWords(result.getLong("duration"), true, false))
                                    .put("storage.profile.protocol", storageProfile.getString("storage.profile.protocol"))
                                    .put("timestamp", DateTimeUtil.timestamp()).getMap()
                            ).replace("<!doctype html> <html> <head> <meta charset=\"utf-8\"> <title>Backup Successful</title> </head> <body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"> <table width=\"100%\" bgcolor=\"#F3F6F8\"  border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\" border-collapse: collapse; font-family: Arial, Helvetica, sans-serif; background:#F3F6F8;\"> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"40\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" width=\"650\" valign=\"top\" align=\"center\"> <a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px; height:25px;\" src=\"cid:${logo}\" alt=\"motadata\"/></a> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" valign=\"top\" align=\"center\"> <table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"  bgcolor=\"#ffffff\" style=\" padding:0 24px; border-top: 4px solid #89C540; background:#fff;\"> <tbody> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><img width=\"36\" height=\"36\" style=\"width:36px; height:36px;\" src=\"cid:successful.png\" alt=\"successful\"/></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"10\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0; text-align: center;\"> <h1 style=\"font-size: 16px; color:#364658;  font-family: Arial, Helvetica, sans-serif; margin:0; padding:0 0 5px;\">Motadata ${backup.profile.type} Backup</h1> <p style=\"color:#9BA3AB; font-size:12px; text-align:center; margin:0; padding:3px 0 0 0; font-weight:bold;\">${timestamp}</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr style=\"margin:0; padding:0;\" valign=\"top\"> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Database Type</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${backup.profile.type}</p> </td> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Triggered at</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${backup.start.time}</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0\" valign=\"top\"> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Duration </p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${duration}</p> </td> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Backup Destination</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${storage.profile.protocol}</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td colspan=\"2\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Message</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">The ${backup.profile.type} backup is completed successfully.</p> </td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td colspan=\"3\" style=\"margin:0; padding:0;\"> <p style=\"color:#364658; font-size:10px; line-height:14px; text-align:center; margin:0; padding:0 0 5px;\"><strong>Disclaimer:</strong> This is an automated message generated by Motadata.Please do not reply to this email.<br/> For any queries, reach out to your System Admin</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr> </tbody> </table> </td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr> <tr align=\"center\"; style=\"margin:0; padding:0; text-align: center;\"><td style=\"margin:0; padding:0;\"><p style=\"font-size:10px; margin:0; padding:0; color:#7B8FA5;\">For more details, visit  <a style=\"color:#009DDC; text-decoration: none;\" href=\"https://www.vendor.example/\" target=\"_blank\">www.vendor.example</a></p></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr align=\"center\" style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\" border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr> <td><a href=\"https://www.facebook.com/examplevendor\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:fb.png\" alt=\"Facebook\"/></a></td> <td><a href=\"https://twitter.com/ExampleVendor\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:twitter.png\" alt=\"Twitter\"/></a></td> <td><a href=\"https://www.linkedin.com/company/examplevendor/\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"/></a></td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr> </table> </body> </html>").getBytes(StandardCharsets.UTF_8));
                } else {
                    // Fallback reason shown when the backup reply carries no errors.
                    String error = "Internal error";

                    context
                            .put("email.notification.subject", String.format("Motadata Notification \n Backup Job : %s Failed", item.getString(
                                    "backup.profile.name")));

                    // Only the first error's message is shown. For example, errors [{message:
                    // "disk full"}, {message: "timeout"}] give the reason "disk full".
                    if ((result.getJsonArray("errors") != null) && (!result.getJsonArray("errors").isEmpty())) {
                        error = result.getJsonArray("errors").getJsonObject(0).getString("message");
                    }

                    // The failure template adds a Reason row filled from the message key, which is
                    // why this map has one more entry than the success map.
                    context.put("email.notification.attachments", new JsonArray()
                                    .add("critical.png")
                                    .addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
                            .put("email.notification.recipients", scheduler.getJsonArray("scheduler.email.recipients"))
                            .put("email.notification.content", new StringSubstitutor(new JsonObject()
                                    .put("backup.profile.type", item.getString("backup.profile.type"))
                                    .put("backup.start.time", result.getString("backup.start.time"))
                                    .put("duration", DurationFormatUtils.formatDurationWords(result.getLong("duration"), true, false))
                                    .put("storage.profile.protocol", storageProfile.getString("storage.profile.protocol"))
                                    .put("message", error)
                                    .put("timestamp", DateTimeUtil.timestamp()).getMap()
                            ).replace("<!doctype html> <html> <head> <meta charset=\"utf-8\"> <title>Backup Failed</title> </head> <body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"> <table width=\"100%\" bgcolor=\"#F3F6F8\"  border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\" border-collapse: collapse; font-family: Arial, Helvetica, sans-serif; background:#F3F6F8;\"> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"40\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" width=\"650\" valign=\"top\" align=\"center\"> <a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px; height:25px;\" src=\"cid:${logo}\" alt=\"motadata\"/></a> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" valign=\"top\" align=\"center\"> <table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"  bgcolor=\"#ffffff\" style=\" padding:0 24px; border-top: 4px solid #F04E3E; background:#fff;\"> <tbody> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><img width=\"36\" height=\"36\" style=\"width:36px; height:36px;\" src=\"cid:critical.png\" alt=\"failed\"/></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"10\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0; text-align: center;\"> <h1 style=\"font-size: 16px; color:#364658;  font-family: Arial, Helvetica, sans-serif; margin:0; padding:0 0 5px;\">Motadata ${backup.profile.type} Backup</h1> <p style=\"color:#9BA3AB; font-size:12px; text-align:center; margin:0; padding:3px 0 0 0; font-weight:bold;\">${timestamp}</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr style=\"margin:0; padding:0;\" valign=\"top\"> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Database Type</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${backup.profile.type}</p> </td> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Triggered at</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${backup.start.time}</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0\" valign=\"top\"> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Duration </p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${duration}</p> </td> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Backup Destination</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${storage.profile.protocol}</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td colspan=\"2\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Message</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">The ${backup.profile.type} backup failed.</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td colspan=\"3\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Reason</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${message}</p> </td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td colspan=\"3\" style=\"margin:0; padding:0;\"> <p style=\"color:#364658; font-size:10px; line-height:14px; text-align:center; margin:0; padding:0 0 5px;\"><strong>Disclaimer:</strong> This is an automated message generated by Motadata.Please do not reply to this email.<br/> For any queries, reach out to your System Admin</p> </td> </tr> <tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr> </tbody> </table> </td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr> <tr align=\"center\"; style=\"margin:0; padding:0; text-align: center;\"><td style=\"margin:0; padding:0;\"><p style=\"font-size:10px; margin:0; padding:0; color:#7B8FA5;\">For more details, visit  <a style=\"color:#009DDC; text-decoration: none;\" href=\"https://www.vendor.example/\" target=\"_blank\">www.vendor.example</a></p></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr align=\"center\" style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\" border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr> <td><a href=\"https://www.facebook.com/examplevendor\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:fb.png\" alt=\"Facebook\"/></a></td> <td><a href=\"https://twitter.com/ExampleVendor\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:twitter.png\" alt=\"Twitter\"/></a></td> <td><a href=\"https://www.linkedin.com/company/examplevendor/\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"/></a></td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr> </table> </body> </html>").getBytes(StandardCharsets.UTF_8));

                }
                // A single send covers all recipients in the list.
                Notification.sendEmail(context);
            }
            // SMS uses a short plain-text body with only the profile type substituted, chosen by
            // the same succeed test as the email.
            if ((scheduler != null) && (scheduler.getJsonArray("scheduler.sms.recipients") != null) && (!scheduler.getJsonArray("scheduler.sms.recipients").isEmpty())) {
                Notification.sendSMS(String.format(result.getString("status").equalsIgnoreCase("succeed") ? "Hi User, \n The %s backup is completed successfully.  " : "Hi User, \n The %s backup failed.  ", item.getString("backup.profile.type")), scheduler.getJsonArray("scheduler.sms.recipients"));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Applies count-based retention to local config database backups only; other types return at
     * once. When more than seven successful snapshots would exist, this run included, entries are
     * removed from the head up to and including the first successful one, and that snapshot's file
     * is deleted.
     */
    private void qualifyRetentionDays(final JsonObject storageProfile, final JsonObject item, final JsonObject result, final JsonArray snapshots) {
        if (item.getString("backup.profile.type").equalsIgnoreCase(BackupProfile.BackupProfileType.CONFIG_DB.getName())) {
            // Each element is converted with mapFrom before reading status, so the count works on
            // elements held either as maps or as JsonObjects.
            long count = snapshots.stream().filter(snapshot -> JsonObject.mapFrom(snapshot).getString("status").equalsIgnoreCase("succeed")).count();

            // The current run counts only when it succeeded. For example, seven stored successes
            // plus a successful run give eight, which exceeds seven and prunes.
            count = result.getString("status").equalsIgnoreCase("succeed") ? ++count : count;

            // At most one successful snapshot is removed per run, so a history that is already
            // over the limit shrinks by one per successful backup.
            if (count > 7) {
                LOGGER.info(String.format("%s backup profile qualified for retention", item.getString("backup.profile.name")));
                // Failed entries in front of the first success are removed along with it, since
                // they carry no file to delete.
                while (!snapshots.isEmpty()) {
                    final var snapshot = snapshots.getJsonObject(0);

                    // Only successful snapshots have a backup file in storage, so only they lead
                    // to a delete and end the loop.
                    if (snapshot.getString("status").equalsIgnoreCase("succeed")) {

                        // The separator is used as a regex. A backslash must be escaped, so it
                        // becomes "\\\\", while "/" is used as it is. The last token is the file
                        // name.
                        final var tokens = snapshot.getString("src.file.path").split(GlobalConstants.PATH_SEPARATOR.equalsIgnoreCase("\\") ? "\\\\" : GlobalConstants.PATH_SEPARATOR);

                        final var storagePath = storageProfile.getJsonObject("storage.profile.context").getString("path");

                        // Rebuilds the stored file's location from the storage path and the file
                        // name. For example, path /mnt/store and source /backup/cfg/a.zip give
                        // /mnt/store/a.zip; deleteQuietly ignores a file that is already gone.
                        FileUtils.deleteQuietly(new File(storagePath.endsWith(GlobalConstants.PATH_SEPARATOR) ? storagePath + tokens[tokens.length - 1] : storagePath + GlobalConstants.PATH_SEPARATOR + tokens[tokens.length - 1]));

                        snapshots.remove(0);

                        // Stops after the first successful snapshot is removed, so later snapshots
                        // survive.
                        break;
                    }

                    // Drops a failed entry and keeps scanning; an array of only failures is
                    // emptied completely.
                    snapshots.remove(0);
                }
            }
        }
    }

    /**
     * Restores the caller's context for an agent reply by asking the event tracker about its event
     * id. The returned future always succeeds, with the event either enriched or unchanged.
     */
    private Future<JsonObject> getContext(final JsonObject event) {

        final Promise<JsonObject> promise = Promise.promise();

        // Replies without an event id cannot be tracked, so they pass through unchanged.
        if (event.getLong("event.id") != null) {
            vertx.eventBus().request("event.tracker", event, reply -> {
                if (reply.succeeded()) {
                    final var context = (JsonObject) reply.result().body();
                    event.put("id", context.getJsonObject("event.context").getLong("id"))
                            .put("session-id", context.getJsonObject("event.context").getString("session-id"));
                }
                // Completes even when the tracker request fails, leaving the reply's own id and
                // session-id in place.
                promise.complete(event);
            });
        } else {
            promise.complete(event);
        }
        return promise.future();
    }

    /**
     * Handles an agent start reply. It completes the tracked event, then, for the main agent type
     * only, re-enables the ping-based availability metric, tells the UI, and posts an Up
     * availability result.
     */
    private void processStartEvent(final JsonObject event) {
        try {

            LOGGER.info(String.format("agent start event: %s", event.encodePrettily()));
            final var eventSource = event.getString("agent.type");

            // Completing first clears the agent's action flag even when the reply is for a
            // non-main agent type, which skips everything below.
            complete(event, event.getString("system.bootstrap.type", GlobalConstants.BootstrapType.AGENT.name()));

            // Replies from other agent types are completed but produce no notifications here.
            if ("agent".equalsIgnoreCase(eventSource)) {
                final var agentId = event.getLong("id");

                final var agent = AgentConfigStore.getStore().getItem(agentId);

                if ("succeed".equalsIgnoreCase(event.getString("status"))) {
                    // Agents whose status comes from ping have an availability metric, and a
                    // successful start switches it back on.
                    if (agent.containsKey("agent.status.type") && agent.getString("agent.status.type").equalsIgnoreCase(AgentConstants.AgentStatusType.PING.getName())) {
                        vertx.eventBus().send("metric.enable", MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(ObjectConfigStore.getStore().getItemByAgentId(agentId).getLong("id"), NMSConstants.MetricPlugin.AVAILABILITY.getName())).put("metric.state", NMSConstants.State.ENABLE.name()));
                    }
                    event.put("message", String.format("%s %s started successfully", APIConstants.Entity.AGENT.getName(), ObjectConfigStore.getStore().getAgentObjectName(agentId)));
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.start")
                            .put("heartbeat.state", "Running")
                            .put("status", "succeed")
                            .put("event.timestamp", DateTimeUtil.currentSeconds())
                            .put("duration", DateTimeUtil.convertTime(DateTimeUtil.currentSeconds()))
                            .put("id", agentId)
                            .put("agent.id", agent.getString("agent.id"))
                            .put("message", event.getString("message"))
                            .put("agent.state", agent.getString("agent.state")));
                    // Reports the agent's object as Up through a synthetic availability poll
                    // result, so the metric pipeline sees the change at once instead of waiting
                    // for a poll.
                    updateStatus(ObjectConfigStore.getStore().getItemByAgentId(agentId), "Up", DateTimeUtil.currentSeconds(), "Running", DateTimeUtil.currentSeconds());
                } else {
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.start")
                            .put("status", "fail")
                            .put("agent.id", agent.getString("agent.id"))
                            .put("id", agentId)
                            .put("message", event.getString("message"))
                    );
                }
                // The user notification is sent for both success and failure, using the message as
                // set above or as received.
                EventBusConstants.publishUserNotificationEvent(event);
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Handles an agent stop reply. On success it disables the ping availability metric, tells the
     * UI, and updates availability or the agent cache depending on whether the agent is enabled.
     */
    private void processStopEvent(final JsonObject event) {
        try {
            final var eventSource = event.getString("agent.type");

            final var agentId = event.getLong("id");

            complete(event, event.getString("system.bootstrap.type", GlobalConstants.BootstrapType.AGENT.name()));

            // Needs both a numeric id and the main agent type; other replies are only completed.
            if (agentId != null && "agent".equalsIgnoreCase(eventSource)) {

                final var agent = AgentConfigStore.getStore().getItem(agentId);

                if ("succeed".equals(event.getString("status"))) {
                    LOGGER.info(String.format("agent %s stopped successfully...", agentId));
                    event.put("message", String.format("%s %s stopped successfully", APIConstants.Entity.AGENT.getName(), ObjectConfigStore.getStore().getAgentObjectName(agentId)));
                    // Ping-based agents lose their availability metric while stopped, which
                    // mirrors the re-enable in processStartEvent.
                    if (agent.containsKey("agent.status.type") && agent.getString("agent.status.type").equalsIgnoreCase(AgentConstants.AgentStatusType.PING.getName())) {
                        vertx.eventBus().send("metric.disable", MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(ObjectConfigStore.getStore().getItemByAgentId(agentId).getLong("id"), NMSConstants.MetricPlugin.AVAILABILITY.getName())).put("metric.state", NMSConstants.State.DISABLE.name()));
                    }
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.stop")
                            .put("duration", DateTimeUtil.convertTime(DateTimeUtil.currentSeconds()))
                            .put("heartbeat.state", "Not Running")
                            .put("event.timestamp", DateTimeUtil.currentSeconds())
                            .put("status", "succeed")
                            .put("id", agentId)
                            .put("agent.id", agent.getString("agent.id"))
                            .put("message", event.getString("message"))
                            .put("agent.state", agent.getString("agent.state"))
                    );
                    // Enabled agents get a synthetic poll result; disabled ones only get their
                    // cache entry marked Down.
                    if (agent.containsKey("agent.state") && agent.getString("agent.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {
                        // Heartbeat-based agents keep their last reported agent.status; all others
                        // are reported Down.
                        updateStatus(ObjectConfigStore.getStore().getItemByAgentId(agentId), agent.getString("agent.status.type").equalsIgnoreCase(AgentConstants.AgentStatusType.HEARTBEAT.getName()) ? agent.getString("agent.status") : "Down", DateTimeUtil.currentSeconds(), "Not Running", DateTimeUtil.currentSeconds());
                    } else {
                        // Writes the Down state straight into the agent cache, with duration and
                        // timestamp set to now.
                        AgentCacheStore.getStore().updateItem(agentId, new JsonObject().put("status", "Down").put("heartbeat.state", "Not Running").put("duration", DateTimeUtil.currentSeconds()).put("event.timestamp", DateTimeUtil.currentSeconds()));
                    }
                } else {
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.stop")
                            .put("status", "fail")
                            .put("id", agentId)
                            .put("agent.id", agent.getString("agent.id"))
                            .put("message", event.getString("message"))
                    );
                }

                EventBusConstants.publishUserNotificationEvent(event);
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Handles an agent restart reply. The agent.type filter also accepts a missing type, and the
     * user notification is sent even when the filter rejects the reply.
     */
    private void processRestartEvent(final JsonObject event) {
        try {
            final var agentId = event.getLong("id");

            complete(event, event.getString("system.bootstrap.type", GlobalConstants.BootstrapType.AGENT.name()));

            // Unlike start and stop, a null agent.type counts as the main agent here.
            if (event.getString("agent.type") == null || "agent".equalsIgnoreCase(event.getString("agent.type"))) {
                if ("succeed".equals(event.getString("status"))) {
                    event.put("message", String.format("%s %s restarted successfully", APIConstants.Entity.AGENT.getName(), ObjectConfigStore.getStore().getAgentObjectName(agentId)));
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.restart")
                            .put("heartbeat.state", "Running")
                            .put("duration", DateTimeUtil.convertTime(DateTimeUtil.currentSeconds()))
                            .put("event.timestamp", DateTimeUtil.currentSeconds())
                            .put("status", "succeed")
                            .put("id", agentId)
                            .put("agent.id", AgentConfigStore.getStore().getAgentUUID(agentId))
                            .put("message", event.getString("message"))
                    );
                    updateStatus(ObjectConfigStore.getStore().getItemByAgentId(agentId), "Up", DateTimeUtil.currentSeconds(), "Running", DateTimeUtil.currentSeconds());
                } else {
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.restart")
                            .put("status", "fail")
                            .put("id", agentId)
                            .put("agent.id", AgentConfigStore.getStore().getAgentUUID(agentId))
                            .put("message", event.getString("message"))
                    );
                }
            }
            // Outside the filter, so every restart reply that reaches this point produces a user
            // notification.
            EventBusConstants.publishUserNotificationEvent(event);
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Handles an agent delete reply. There is no agent.type filter, and no cache or metric updates
     * are made. The agent's name and uuid are read from the stores at reply time.
     */
    private void processDeleteEvent(final JsonObject event) {
        try {
            final var agentId = event.getLong("id");

            complete(event, event.getString("system.bootstrap.type", GlobalConstants.BootstrapType.AGENT.name()));

            // Case-insensitive here, while stop and restart use an exact match on "succeed".
            if ("succeed".equalsIgnoreCase(event.getString("status"))) {
                event.put("message", String.format("%s %s deleted successfully", APIConstants.Entity.AGENT.getName(), ObjectConfigStore.getStore().getAgentObjectName(agentId)));
                EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject()
                        .put("event.type", "agent.delete")
                        .put("status", "succeed")
                        .put("id", agentId)
                        .put("agent.id", AgentConfigStore.getStore().getAgentUUID(agentId))
                        .put("message", event.getString("message"))
                );
            } else {
                EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject()
                        .put("event.type", "agent.delete")
                        .put("status", "fail")
                        .put("session-id", event.getString("session-id"))
                        .put("id", agentId)
                        .put("agent.id", AgentConfigStore.getStore().getAgentUUID(agentId))
                        .put("message", event.getString("message"))
                );
            }
            EventBusConstants.publishUserNotificationEvent(event);
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Handles agent upgrade progress. Intermediate progress is forwarded to the UI. A final reply,
     * at progress 100 or with status fail, updates the artifact and cache and sends the completion
     * notifications.
     */
    private void processUpgradeEvent(final JsonObject event) {
        try {
            LOGGER.info(String.format("agent %s upgrade process %s", event.getLong("id"), event.getInteger("progress")));

            // Progress is stored on every reply, including the final one, before clearProgress
            // removes it further down.
            AgentCacheStore.getStore().updateProgress(event.getLong("id"), event.getInteger("progress"));
            // A reply counts as final at 100 percent or on failure. For example, progress 40 with
            // status succeed is only forwarded, while progress 40 with status fail finishes the
            // upgrade.
            if (event.getInteger("progress") != 100 && !event.getString("status").equalsIgnoreCase("fail")) {
                EventBusConstants.publish("ui.notification.agent.upgrade.progress", event);
            } else {
                final var agentId = event.getLong("id");

                // complete runs only on the final reply, so the agent's action flag stays set
                // while the upgrade runs.
                complete(event, event.getString("system.bootstrap.type", GlobalConstants.BootstrapType.AGENT.name()));

                // Builds the artifact status text as in the master upgrade path, keyed by the
                // agent id.
                final var artifact = ArtifactConfigStore.getStore().getItem(agentId).put("artifact.upgrade.status", event.getString("status").equalsIgnoreCase("succeed") ? String.format("Last upgraded at %s", DateTimeUtil.timestamp()) : String.format("Last upgrade failed at %s", DateTimeUtil.timestamp())).put("message", event.getString("message", ""));

                // Hands the updated artifact to the local change notification with artifact type
                // AGENT, so the artifact store is updated elsewhere.
                vertx.eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_ARTIFACT.name())
                        .put("event.context", artifact)
                        .put("artifact.type", GlobalConstants.BootstrapType.AGENT.name())
                        .put("id", agentId)
                        .put("copy.required", false));

                // Progress is cleared before the cache item is read and rewritten below.
                AgentCacheStore.getStore().clearProgress(agentId);

                // Duration and timestamp restart at now for both outcomes; heartbeat state and
                // status are set in the branches.
                final var item = AgentCacheStore.getStore().getItem(agentId).put("duration", DateTimeUtil.currentSeconds()).put("event.timestamp", DateTimeUtil.currentSeconds());

                if ("succeed".equalsIgnoreCase(event.getString("status"))) {
                    item.put("heartbeat.state", "Running").put("status", "Up");
                    event.put("message", String.format("%s %s upgraded successfully", APIConstants.Entity.AGENT.getName(), ObjectConfigStore.getStore().getAgentObjectName(agentId)));
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.upgrade")
                            .put("heartbeat.state", "Running")
                            .put("status", "succeed")
                            .put("event.timestamp", item.getLong("event.timestamp"))
                            .put("duration", DateTimeUtil.convertTime(item.getLong("duration")))
                            .put("id", agentId)
                            .put("agent.id", AgentConfigStore.getStore().getAgentUUID(agentId))
                            .put("message", event.getString("message"))
                    );
                } else {
                    item.put("heartbeat.state", "Not Running").put("status", "Down");
                    event.put("message", String.format("%s %s upgrade failed", APIConstants.Entity.AGENT.getName(), ObjectConfigStore.getStore().getAgentObjectName(agentId)));
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.upgrade")
                            .put("status", "fail")
                            .put("id", agentId)
                            .put("agent.id", AgentConfigStore.getStore().getAgentUUID(agentId))
                            .put("message", event.getString("message"))
                    );
                }

                // Saved after the branch, so the cache item holds the final state before the
                // progress event is published.
                AgentCacheStore.getStore().updateItem(agentId, item);
                // The last progress event carries the artifact status text and the version read
                // back from the artifact store.
                EventBusConstants.publish("ui.notification.agent.upgrade.progress", event.put("artifact.upgrade.status", artifact.getString("artifact.upgrade.status"))
                        .put("agent.version", ArtifactConfigStore.getStore().getItem(agentId).getString("artifact.version")));

                EventBusConstants.publishUserNotificationEvent(event);

            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Handles agent enable or disable replies. On success it stores the reply's agent
     * configuration in the config database, refreshes the agent store, and notifies the UI. There
     * is no try/catch, so exceptions propagate to the caller.
     */
    private void processStateEvent(final JsonObject event) {
        // Completed before the config database write, so the action flag clears even if the write
        // fails.
        complete(event, event.getString("system.bootstrap.type", GlobalConstants.BootstrapType.AGENT.name()));
        if ("succeed".equalsIgnoreCase(event.getString("status"))) {

            event.put("message", String.format(event.getString("event.type").equalsIgnoreCase("agent.disable") ? "Agent %s disabled successfully" : "Agent %s enabled successfully", ObjectConfigStore.getStore().getAgentObjectName(event.getLong("id"))));

            // Saves the agent.configs object from the reply as an encoded string into the agent
            // row matched by id, the same string form the heartbeat query parses. User name and
            // remote address default to admin and the loopback address.
            Bootstrap.configDBService().update("agent", new JsonObject().put("field", "id").put("value", event.getLong("id")), new JsonObject().put("agent.configs", event.getJsonObject("agent.configs").encode()), event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", result -> {

                if (result.succeeded()) {
                    // The store is refreshed only after the database update succeeds, so it does
                    // not hold a configuration that was never saved.
                    AgentConfigStore.getStore().updateItem(event.getLong("id"));
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.config.change")
                            .put("status", "succeed")
                            .put("id", event.getLong("id"))
                            .put("agent.id", AgentConfigStore.getStore().getAgentUUID(event.getLong("id")))
                            .put("message", event.getString("message"))
                    );
                } else {
                    LOGGER.warn(String.format("failed to update agent configuration for agent %s", event.getLong("id")));
                }
            });


        } else {
            EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.config.change")
                    .put("status", "fail")
                    .put("id", event.getLong("id"))
                    .put("agent.id", AgentConfigStore.getStore().getAgentUUID(event.getLong("id")))
                    .put("message", event.getString("message"))
            );
        }
        EventBusConstants.publishUserNotificationEvent(event);
    }

    /**
     * After the application manager upgrades itself successfully, sends the patch to every agent
     * that is not also a remote processor and to every remote processor except the application's
     * own entry. A failure is only logged.
     */
    private void processManagerUpgradeEvent(final JsonObject event) {

        if (CommonUtil.debugEnabled()) {
            LOGGER.debug(String.format("Manager Upgrade event : %s", event.encodePrettily()));
        }

        // The application's own processor is found by type APP. Its uuid is used below to skip it.
        final var uuid = RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name()).getString("remote.event.processor.uuid");

        if (event.containsKey("status") && event.getString("status").equalsIgnoreCase("succeed")) {

            var items = AgentConfigStore.getStore().getItems();

            for (var i = 0; i < items.size(); i++) {

                final var item = items.getJsonObject(i);

                // Agents without an agent.id cannot be addressed and are skipped.
                if (item.containsKey("agent.id")) {

                    // An agent whose id is also a remote processor uuid is skipped here, because
                    // it receives the patch once in the processor loop below.
                    final var processor = RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", item.getString("agent.id"));

                    // agents that are not also registered as remote event processors
                    if (processor == null) {
                        vertx.eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ")
                                        .put("event.type", "manager.upgrade")
                                        .put("agent.id", item.getString("agent.id"))
                                        .put("agent.disable", "yes")
                                        .put("patch.artifact.file", event.getString("patch.artifact.file"))
                        );
                        LOGGER.info(String.format("updating manager of %s agent", ObjectConfigStore.getStore().getAgentObjectName(item.getLong("id"))));
                    }
                }
            }

            // Second pass over remote processors, which includes the agents skipped in the first
            // pass.
            items = RemoteEventProcessorConfigStore.getStore().getItems();

            for (var i = 0; i < items.size(); i++) {
                final var item = items.getJsonObject(i);

                // The application processor is excluded. For example, with uuids A (APP), B and C,
                // only B and C receive the manager upgrade.
                if (item.containsKey("remote.event.processor.uuid") && !item.getString("remote.event.processor.uuid").equalsIgnoreCase(uuid)) {
                    vertx.eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ")
                                    .put("event.type", "manager.upgrade")
                                    .put("remote.event.processor.uuid", item.getString("remote.event.processor.uuid"))
                                    .put("disabled", "yes")
                                    .put("patch.artifact.file", event.getString("patch.artifact.file"))
                                    .put("remote.event.processor.type", item.getString("remote.event.processor.type"))
                    );
                    LOGGER.info(String.format("updating manager of %s remote event processor ", item.getString("remote.event.processor.host")));
                }
            }

        } else {
            LOGGER.warn("master manager upgrade failed ...");
        }
    }

    /**
     * Posts a synthetic availability poll result for an object, so the metric pipeline records the
     * given status and heartbeat without a real poll. Nothing happens for a null object or an
     * object with no availability metric.
     */
    private void updateStatus(final JsonObject object, final String status, final long timestamp, final String heartbeatState, final long duration) {

        if (object != null) {

            // Finds the object's availability metric by plugin name and then loads that metric's
            // configuration.
            final var item = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(object.getLong("id"), NMSConstants.MetricPlugin.AVAILABILITY.getName()));

            if (item != null) {

                // Object fields and then metric context fields are merged into the metric item. On
                // key clashes the later merge wins, so metric context values override object
                // values.
                item.mergeIn(object).mergeIn(item.getJsonObject("metric.context"));

                item.put("result", new JsonObject().put("status", status)
                        .put("object.target", object.getString("object.ip"))).put("event.type", "metric.poll").put("status", "succeed").put("event.timestamp", timestamp).put("heartbeat.state", heartbeatState).put("duration", duration);

                // publish rather than send, so every consumer of poll responses receives the
                // synthetic result.
                vertx.eventBus().publish("metric.poll.response", item);

            }

        }
    }

    /**
     * Shared handler for remote processor start, stop, restart and delete replies. On success it
     * updates the cache with the given heartbeat state when one is passed, then notifies the UI
     * and the user. The format string receives the entity name and the processor uuid.
     */
    private void process(final JsonObject event, final String operation, final String action, final String messageFormat, final String state) {
        try {

            if (CommonUtil.debugEnabled()) {
                LOGGER.debug(String.format("remote event processor %s event: %s", operation, event.encodePrettily()));
            }

            // COLLECTOR is the default type, so replies without a bootstrap type still take the
            // remote processor path in complete.
            complete(event, event.getString("system.bootstrap.type", GlobalConstants.BootstrapType.COLLECTOR.name()));

            final var id = event.getLong("id");

            if ("succeed".equalsIgnoreCase(event.getString("status"))) {
                // Skipped for delete, so a deleted processor's cache entry is not written back.
                if (state != null) {
                    final var item = RemoteEventProcessorCacheStore.getStore().getItem(id).put("duration", DateTimeUtil.currentSeconds()).put("status", "Up").put("event.timestamp", DateTimeUtil.currentSeconds()).put("heartbeat.state", state);

                    RemoteEventProcessorCacheStore.getStore().updateItem(id, item);
                }
                // For example, "%s %s started successfully" becomes "<entity name> <uuid> started
                // successfully".
                event.put("message", String.format(messageFormat, APIConstants.Entity.REMOTE_EVENT_PROCESSOR.getName(), event.getString("remote.event.processor.uuid")));

                EventBusConstants.publish(event.getString("session-id"), "ui.notification.remote.processor", new JsonObject()
                        .put("event.type", action)
                        .put("status", "succeed")
                        .put("duration", DateTimeUtil.currentSeconds())
                        .put("event.timestamp", DateTimeUtil.currentSeconds())
                        .put("id", id)
                        .put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid"))
                        .put("message", event.getString("message"))
                        .put("heartbeat.state", state)
                );
            } else {
                EventBusConstants.publish(event.getString("session-id"), "ui.notification.remote.processor", new JsonObject()
                        .put("event.type", action)
                        .put("status", "fail")
                        .put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid"))
                        .put("id", id)
                        .put("message", event.getString("message"))
                );
            }

            EventBusConstants.publishUserNotificationEvent(event);
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Handles remote processor upgrade progress the same way as agent upgrades. Intermediate
     * progress goes to the UI; a final reply updates the artifact and cache and notifies the UI
     * and the user.
     */
    private void processUpgrade(final JsonObject event) {
        try {

            if (CommonUtil.debugEnabled()) {
                LOGGER.debug(String.format("remote event processor %s upgrade event: %s", event.getLong("id"), event.getInteger("progress")));
            }

            RemoteEventProcessorCacheStore.getStore().updateProgress(event.getLong("id"), event.getInteger("progress"));

            // Final when progress reaches 100 or status is fail, as in processUpgradeEvent.
            if (event.getInteger("progress") != 100 && !event.getString("status").equalsIgnoreCase("fail")) {
                EventBusConstants.publish("ui.notification.remote.event.processor.upgrade.progress", event);
            } else {
                final var id = event.getLong("id");

                complete(event, event.getString("system.bootstrap.type", GlobalConstants.BootstrapType.COLLECTOR.name()));

                final var artifact = ArtifactConfigStore.getStore().getItem(id).put("artifact.upgrade.status", event.getString("status").equalsIgnoreCase("succeed") ? String.format("Last upgraded at %s", DateTimeUtil.timestamp()) : String.format("Last upgrade failed at %s", DateTimeUtil.timestamp())).put("message", event.getString("message", ""));

                // The artifact type is taken from the processor's configured type. Unlike the
                // agent path, no copy.required flag is set.
                vertx.eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_ARTIFACT.name())
                        .put("event.context", artifact)
                        .put("artifact.type", RemoteEventProcessorConfigStore.getStore().getItem(id).getString("remote.event.processor.type"))
                        .put("id", id));

                RemoteEventProcessorCacheStore.getStore().clearProgress(id);

                // Duration and timestamp reset to now for both outcomes, and status and heartbeat
                // state are set in the branches below.
                final var item = RemoteEventProcessorCacheStore.getStore().getItem(id).put("duration", DateTimeUtil.currentSeconds()).put("event.timestamp", DateTimeUtil.currentSeconds());

                if ("succeed".equalsIgnoreCase(event.getString("status"))) {
                    event.put("message", String.format("%s %s upgraded successfully", APIConstants.Entity.REMOTE_EVENT_PROCESSOR.getName(), RemoteEventProcessorConfigStore.getStore().getItem(id).getString("remote.event.processor.host")));
                    item.put("status", "Up").put("heartbeat.state", "Running");
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.remote.processor", new JsonObject()
                            .put("event.type", "remote.event.processor.upgrade")
                            .put("status", "succeed")
                            .put("duration", DateTimeUtil.currentSeconds())
                            .put("event.timestamp", DateTimeUtil.currentSeconds())
                            .put("id", id)
                            .put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid"))
                            .put("message", event.getString("message"))
                    );
                } else {
                    item.put("status", "Down").put("heartbeat.state", "Not Running");
                    event.put("message", String.format("%s %s upgrade failed", APIConstants.Entity.REMOTE_EVENT_PROCESSOR.getName(), RemoteEventProcessorConfigStore.getStore().getItem(id).getString("remote.event.processor.host")));
                    EventBusConstants.publish(event.getString("session-id"), "ui.notification.remote.processor", new JsonObject()
                            .put("event.type", "remote.event.processor.upgrade")
                            .put("status", "fail")
                            .put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid"))
                            .put("id", id)
                            .put("message", event.getString("message"))
                    );
                }

                RemoteEventProcessorCacheStore.getStore().updateItem(id, item);

                // Final progress event carrying the artifact status and the upgraded version from
                // the artifact store.
                EventBusConstants.publish("ui.notification.remote.event.processor.upgrade.progress", event.put("artifact.upgrade.status", artifact.getString("artifact.upgrade.status"))
                        .put("remote.event.processor.version", ArtifactConfigStore.getStore().getItem(id).getString("artifact.version")));

                EventBusConstants.publishUserNotificationEvent(event);

            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Ends the action bookkeeping for a reply. It clears the per-item action flag in the agent or
     * remote processor cache, tells the UI the item is actionable again, and completes the event
     * through EventBusConstants. Exceptions are logged, and the event is then not completed.
     */
    private void complete(final JsonObject event, final String bootstrapType) {
        try {

            // The bootstrap type passed in by the caller, not the one in the event, selects which
            // cache is reset.
            if (bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {


                if (event.containsKey("id")) {

                    final var item = AgentCacheStore.getStore().getItem(event.getLong("id"));

                    // Resets the agent's action state to "no", which stops the flap-timer check
                    // from acting on it.
                    AgentCacheStore.getStore().updateDuration(event.getLong("id"), "no");

                    // The UI is told to re-enable agent actions only when the cache still marks
                    // the agent disabled, and that mark is cleared first.
                    if (item.containsKey("agent.disable") && item.getString("agent.disable").equalsIgnoreCase("yes")) {
                        AgentCacheStore.getStore().updateItem(event.getLong("id"), item.put("agent.disable", "no"));

                        EventBusConstants.publish("ui.notification.agent", new JsonObject().put("event.type", "agent.action").put("id", event.getLong("id")).put("agent.disable", "no"));
                    }
                }

            } else if (bootstrapType.equalsIgnoreCase(
                    GlobalConstants.BootstrapType.COLLECTOR.name()) ||
                    bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.EVENT_PROCESSOR.name()) ||
                    bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.EVENT_COLLECTOR.name()) ||
                    bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.FLOW_COLLECTOR.name()) ||
                    bootstrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.DATASTORE.name())) {
                // Remote processors always get the UI re-enable message here, unlike agents, where
                // it depends on the cached flag.
                if (event.containsKey("id")) {
                    RemoteEventProcessorCacheStore.getStore().updateDuration(event.getLong("id"),
                            "no");
                    EventBusConstants.publish("ui.notification.remote.processor", new JsonObject().put("event.type", "remote.event.processor.action").put("id", event.getLong("id")).put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("disabled", "no"));
                }
            }
            // Completion of the tracked event runs for every bootstrap type, including types
            // matching neither branch.
            EventBusConstants.complete(event);
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Starts a ten-second check over all configured remote processors. It clears action flags held
     * for 90 seconds or more, pings datastore liveness consumers after ten seconds of silence, and
     * marks processors Down after thirty. Each processor is checked in its own try so that one
     * failure does not stop the rest.
     */
    private void update() {

        // 10_000 ms period, so the thresholds below are reached within one extra tick. For
        // example, a 30-second silence is detected between 30 and 40 seconds.
        vertx.setPeriodic(10_000, timer -> {

            final var items =
                    RemoteEventProcessorConfigStore.getStore().getItems();

            for (var i = 0; i < items.size(); i++) {
                try {
                    final var item = items.getJsonObject(i);

                    // A positive value is the time, in seconds, at which the action flag was set;
                    // zero or less means no action is pending.
                    var duration = RemoteEventProcessorCacheStore.getStore().getStateDuration(item.getLong("id"));

                    // Releases an action flag held 90 seconds or more. For example, a flag set at
                    // 1000 is released on the first tick at or after 1090.
                    if (duration > 0 && (DateTimeUtil.currentSeconds() - duration) >= 90) {

                        if (CommonUtil.debugEnabled()) {
                            LOGGER.debug(String.format("%s remote event processor action state enabled, reason : %s", item.getString("remote.event.processor.uuid"), "flap timer limit exceeded..."));
                        }

                        RemoteEventProcessorCacheStore.getStore().updateDuration(item.getLong("id"), "no");

                        EventBusConstants.publish("ui.notification.remote.processor", new JsonObject().put("event.type", "remote.event.processor.action").put("id", item.getLong("id")).put("remote.event.processor.uuid", item.getString("remote.event.processor.uuid")).put("disabled", "no"));

                    }

                    // The cache entry is changed in place and written back with updateItem at the
                    // end.
                    var cache = RemoteEventProcessorCacheStore.getStore().getItem(item.getLong("id"));

                    // A processor with no recorded event starts its silence clock at the first
                    // check, so it is not reported down immediately after startup.
                    if (!cache.containsKey("event.timestamp")) {
                        cache.put("event.timestamp", DateTimeUtil.currentSeconds());
                    }

                    if (item.getString("remote.event.processor.type").equalsIgnoreCase(GlobalConstants.BootstrapType.DATASTORE.name())) {
                        // Datastores are flagged after 10 seconds of silence. The ping is
                        // published on every tick, so the Down message repeats until an event
                        // arrives.
                        if (DateTimeUtil.currentSeconds() - cache.getLong("event.timestamp") >= 10) {
                            Bootstrap.vertx().eventBus().publish("datastore.ping", new JsonObject().put("status", "Down")
                                    .put("remote.event.processor.uuid", item.getString("remote.event.processor.uuid"))
                            );
                            LOGGER.warn(String.format("datastore : %s is down : duration : %s ", item.getString("remote.event.processor.uuid"), (DateTimeUtil.currentSeconds() - cache.getLong("event.timestamp"))));
                        }
                    }

                    // After 30 seconds of silence the processor is marked Down. For example, a
                    // last event at 1000 and a check at 1035 give 35 seconds, which exceeds the
                    // threshold.
                    if ((DateTimeUtil.currentSeconds() - cache.getLong("event.timestamp")) >= 30) {

                        if (CommonUtil.traceEnabled()) {
                            LOGGER.trace(String.format("item is not reachable %s ", cache.encode()));
                        }

                        // A missing heartbeat state defaults to Not Reachable, which also keeps
                        // the Running comparison below from reading null.
                        if (!cache.containsKey("heartbeat.state")) {
                            cache.put("heartbeat.state", "Not Reachable");
                        }

                        // A processor that was Running switches to Not Reachable with its duration
                        // backdated by the 30-second threshold. For example, now 1035 gives
                        // duration 1005. States other than Running keep their existing duration.
                        if (cache.getString("heartbeat.state").equalsIgnoreCase("Running")) {
                            cache.put("heartbeat.state", "Not Reachable").put("duration", DateTimeUtil.currentSeconds() - 30);
                        }

                        // Status becomes Down whatever the heartbeat state, while heartbeat states
                        // such as Not Running are kept.
                        cache.put("status", "Down");

                        RemoteEventProcessorCacheStore.getStore().updateItem(item.getLong("id"), cache);

                    }
                } catch (final Exception exception) {


                    LOGGER.error(exception);
                }
            }
        });
    }

    /**
     * Writes the remote processor cache of every configured processor as compressed JSON to the
     * cache file, on a worker thread. It sets dirty when bytes are written and skips the call
     * entirely while an earlier write is still running.
     */
    private void write() {

        final Promise<Void> promise = Promise.promise();

        // Guards against overlapping writes when a write takes longer than the one-minute tick.
        if (!writePending) {

            writePending = true;

            // Blocking file work runs off the event loop. ordered false lets this task run
            // concurrently with other blocking tasks of the same context.
            vertx.executeBlocking(future -> {
                try {
                    if (RemoteEventProcessorConfigStore.getStore().existItems()) {

                        if (CommonUtil.debugEnabled()) {
                            LOGGER.debug("remote event processor cache updating started successfully....");
                        }

                        final var items = new JsonArray();

                        for (final var remoteEventProcessor : RemoteEventProcessorConfigStore.getStore().flatMap().values()) {

                            final var item = RemoteEventProcessorCacheStore.getStore().getItem(remoteEventProcessor.getLong("id"));

                            // The transient disabled action flag is stripped before persisting, so
                            // it is not written to the file.
                            item.remove("disabled");

                            items.add(item.put("id", remoteEventProcessor.getLong("id")));

                        }

                        // Creates an empty file when missing, so the write below has a target.
                        if (!vertx.fileSystem().existsBlocking(GlobalConstants.REMOTE_EVENT_PROCESSOR_CACHE_PATH)) {
                            vertx.fileSystem().createFileBlocking(GlobalConstants.REMOTE_EVENT_PROCESSOR_CACHE_PATH);
                        }

                        // The whole array is compressed in one step. An empty processor list still
                        // encodes as an empty JSON array.
                        final var bytes = CodecUtil.compress(items.encode());

                        if ((bytes != null) && (bytes.length > 0)) {

                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug(String.format("updating %s bytes of remote event processor cache", bytes.length));
                            }

                            // Set before the write finishes, so an UPDATE_CACHE notification
                            // arriving during the write could read the file while it is being
                            // written.
                            dirty = true;

                            vertx.fileSystem().writeFileBlocking(GlobalConstants.REMOTE_EVENT_PROCESSOR_CACHE_PATH, Buffer.buffer(bytes));

                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug("remote event processor cache updated successfully....");
                            }
                        }
                    }
                } catch (final Exception exception) {
                    LOGGER.error(exception);
                }
                // Always completed, even after an exception, so the result handler runs and clears
                // writePending.
                future.complete();
            }, false, result -> {
                // Cleared in the result handler, after the blocking work finishes, which re-arms
                // the next tick's write.
                writePending = false;

                promise.complete();
            });
        } else {
            promise.complete();
        }
        promise.future();
    }

    /**
     * Completes at once; nothing is released here, and the timers and consumers registered in
     * start are not cancelled in this method.
     */
    @Override
    public void stop(final Promise<Void> promise) throws Exception {
        promise.complete();
    }
}
