package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.BootstrapAgent;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.AgentConfigUtil;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EventBusConstants {

    private static final Logger LOGGER = new Logger(EventBusConstants.class, "event-bus", "Event Bus Constants");

    // agent events without an outcome, so they are not added to the event tracker
    public static final Set<String> PASSOVER_EVENTS = Set.of("agent.heartbeat", "motadata.manager.heartbeat", "license.update");

    // the app counts a remote event processor without a heartbeat for 30 seconds as down
    private static final long HEARTBEAT_TIMER_MILLIS = 10 * 1000L;

    private static final String REMOTE_EVENT_PROCESSOR_TOPIC = "remote.event.processor ";

    private EventBusConstants() {

    }

    public enum ChangeNotificationType {

        ABORT_DISCOVERY,
        ABORT_PLUGIN_ENGINE_REQUEST,
        ADD_APPLICATION,
        ADD_APPLICATION_MAPPER,
        ADD_ARTIFACT,
        ADD_COMPLIANCE_POLICY,
        ADD_COMPLIANCE_RULE,
        ADD_CREDENTIAL_PROFILE,
        ADD_DEPENDENCY_MAPPER,
        ADD_EVENT_SOURCE,
        ADD_FLOW_SAMPLING_RATE,
        ADD_INTEGRATION_PROFILE,
        ADD_LOG_COLLECTOR,
        ADD_LOG_FORWARDER,
        ADD_LOG_PARSER,
        ADD_LOG_PARSER_PLUGIN,
        ADD_METADATA_FIELDS,
        ADD_METRIC,
        ADD_OBJECT,
        ADD_POLICY,
        ADD_PROTOCOL,
        ADD_REMOTE_POLLER,
        ADD_WIDGET,
        ASSIGN_LOG_PARSER,
        COMPLETE_DISCOVERY,
        COMPLETE_TOPOLOGY,
        CONFIG_CHANGE,
        CONFIG_INIT,
        DELETE_ACCESS_TOKEN,
        DELETE_AGENT,
        DELETE_APPLICATION,
        DELETE_APPLICATION_MAPPER,
        DELETE_ARTIFACT,
        DELETE_COMPLIANCE_POLICY,
        DELETE_COMPLIANCE_RULE,
        DELETE_CREDENTIAL_PROFILE,
        DELETE_EVENT_SOURCE,
        DELETE_INTEGRATION_PROFILE,
        DELETE_LDAP_USER,
        DELETE_LOG_COLLECTOR,
        DELETE_LOG_FORWARDER,
        DELETE_LOG_PARSER,
        DELETE_LOG_PARSER_PLUGIN,
        DELETE_METRIC,
        DELETE_OBJECT,
        DELETE_POLICY,
        DELETE_PROTOCOL,
        DELETE_REMOTE_POLLER,
        DELETE_USER,
        DELETE_WIDGET,
        DISABLE_METRIC,
        DISABLE_POLICY_ACTION_TRIGGER,
        DISABLE_PROXY_SERVER,
        ENABLE_METRIC,
        LOGGER_LEVEL_CHANGE,
        MAIL_SERVER,
        PROXY_SERVER,
        RUN_DISCOVERY,
        RUN_TOPOLOGY,
        SNMP_TRAP_FORWARDER,
        START_EVENT_STAT_STREAMING,
        START_EVENT_TRACKER_STREAMING,
        START_LOG_TAIL,
        START_TRAP_TAIL,
        STOP_EVENT_STAT_STREAMING,
        STOP_EVENT_TRACKER_STREAMING,
        STOP_LOG_TAIL,
        STOP_REDISCOVER_JOB,
        STOP_TOPOLOGY,
        STOP_TRAP_TAIL,
        SUPPRESS_POLICY,
        SUSPEND_METRIC,
        UNASSIGN_LOG_PARSER,
        UNSUPPRESS_POLICY,
        UPDATE_AGENT,
        UPDATE_AGENT_GROUPS,
        UPDATE_AGENT_TAGS,
        UPDATE_APPLICATION_MAPPER,
        UPDATE_ARTIFACT,
        UPDATE_CACHE,
        UPDATE_COMPLIANCE_POLICY,
        UPDATE_COMPLIANCE_RULE,
        UPDATE_CREDENTIAL_PROFILE,
        UPDATE_DEPENDENCY_MAPPER,
        UPDATE_EVENT_COLUMN,
        UPDATE_EVENT_SOURCE,
        UPDATE_INTEGRATION,
        UPDATE_INTEGRATION_PROFILE,
        UPDATE_LOG_COLLECTOR,
        UPDATE_LOG_FORWARDER,
        UPDATE_LOG_PARSER,
        UPDATE_LOG_PARSER_PLUGIN,
        UPDATE_METRIC_COLUMN,
        UPDATE_OBJECT,
        UPDATE_POLICY,
        UPDATE_PROTOCOL,
        UPDATE_REMOTE_POLLER,
        UPDATE_USER,
        UPDATE_WIDGET
    }

    // routing of LocalEventRouter; a router built without one routes by its routing key (-1)
    public enum EventRouter {

        ROUND_ROBIN(0),

        DYNAMIC(1);

        private final int value;

        EventRouter(final int value) {

            this.value = value;
        }

        public int getValue() {

            return value;
        }
    }

    public static void startEvent(final Long eventId, final String threadName) {

        updateEvent(eventId, String.format("Event started by %s at %s", threadName, DateTimeUtil.timestamp()), "running");
    }

    public static void updateEvent(final Long eventId, final String message) {

        updateEvent(eventId, message, null);
    }

    public static void updateEvent(final Long eventId, final String message, final String state) {

        final var event = new JsonObject().put("event.id", eventId).put("event.progress.log", message);

        if (state != null) {

            event.put("event.state", state);
        }

        // the event tracker runs on the standalone/primary app; the other nodes pass the progress on to it
        if (trackerNode()) {

            Bootstrap.vertx().eventBus().send("event.progress.update", event);
        }
        else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.AGENT) {

            Bootstrap.vertx().eventBus().send("agent", event.put("event.type", "event.progress.update").put("agent.id", BootstrapAgent.getAgentUUID()));
        }
        // a MANAGER's "remote" is its own event engine and it has no way to the event tracker, which does not hold its event ids either
        else if (Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.MANAGER) {

            Bootstrap.vertx().eventBus().send("remote", event.put("event.type", "event.progress.update").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()));
        }
    }

    // releases the event at the remote event routers and closes it in the event tracker by its status
    public static void complete(final JsonObject event) {

        clear(event);

        if ("succeed".equalsIgnoreCase(event.getString("status"))) {

            Bootstrap.vertx().eventBus().send("event.succeed", event);
        }
        else if ("abort".equalsIgnoreCase(event.getString("status"))) {

            Bootstrap.vertx().eventBus().send("event.abort", event);
        }
        else {

            Bootstrap.vertx().eventBus().send("event.fail", event);
        }
    }

    // releases the event at the remote event routers (every router instance listens), which also answer a waiting requester
    public static void clear(final JsonObject event) {

        Bootstrap.vertx().eventBus().publish("clear", event);
    }

    // to every UI session
    public static void publish(final String eventType, final JsonObject context) {

        Bootstrap.vertx().eventBus().publish("ui.event", new JsonObject().put("event.type", eventType).put("event.context", context));
    }

    // to one UI session
    public static void publish(final String sessionId, final String eventType, final JsonObject context) {

        if (CommonUtil.isNotNullOrEmpty(sessionId)) {

            Bootstrap.vertx().eventBus().publish("user.event." + sessionId, new JsonObject().put("event.type", eventType).put("event.context", context));
        }
    }

    // to the session and to the sessions that subscribed to the same event
    public static void publish(final String sessionId, final JsonArray sessions, final String eventType, final JsonObject context) {

        final var items = new LinkedHashSet<String>();

        items.add(sessionId);

        if (sessions != null) {

            sessions.forEach(session -> items.add(CommonUtil.getString(session)));
        }

        items.forEach(item -> publish(item, eventType, context));
    }

    public static void publishUserNotificationEvent(final JsonObject event) {

        Bootstrap.vertx().eventBus().send("user.notification", event);
    }

    public static String getInstallationMode(final JsonObject event) {

        return event.getString("remote.event.processor.installation.mode", GlobalConstants.InstallationMode.STANDALONE.name()).toUpperCase();
    }

    // event type / router name to the name of its file or folder (e.g. "metric.policy.1" -> "metric-policy-1")
    public static String replace(final String value) {

        return value.replace(".", "-");
    }

    // the manager and the processes it starts on the host share one id: "manager.id" of config/registration.json
    public static void setManagerRegistrationId() {

        final var registration = loadRegistration();

        final var uuid = getRegistrationId(registration);

        CommonUtil.dumpConfigs(GlobalConstants.REGISTRATION_FILE, registration.put(GlobalConstants.MANAGER_UUID, uuid));

        Bootstrap.setRegistrationId(uuid);

        LOGGER.info(String.format("registration id %s", uuid));
    }

    // the manager resets "remote.event.processor.uuid" before it starts a process and waits until the process writes its id back
    public static void setRemoteEventProcessorRegistrationId() {

        final var registration = loadRegistration();

        final var uuid = getRegistrationId(registration);

        CommonUtil.dumpConfigs(GlobalConstants.REGISTRATION_FILE, registration.put("remote.event.processor.uuid", uuid));

        Bootstrap.setRegistrationId(uuid);

        LOGGER.info(String.format("remote event processor registration id %s", uuid));
    }

    // the id the processes of a host share: "manager.id", else the one this process had, else a new one
    private static String getRegistrationId(final JsonObject registration) {

        final var uuid = CommonUtil.isNotNullOrEmpty(registration.getString(GlobalConstants.MANAGER_UUID)) ? registration.getString(GlobalConstants.MANAGER_UUID) : registration.getString("remote.event.processor.uuid");

        return CommonUtil.isNotNullOrEmpty(uuid) ? uuid : UUID.randomUUID().toString();
    }

    // registers this node with the app (and with the observer in HA) and keeps sending its heartbeat; until the app answers with
    // its config.init (it may start after this node, or not have its remote event router up yet) the heartbeat is a registration
    public static void register(final CipherUtil cipherUtil) {

        final var event = new JsonObject()
                .put("remote.event.processor.uuid", Bootstrap.getRegistrationId())
                .put("remote.event.processor.type", Bootstrap.bootstrapType().name())
                .put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode())
                .put("remote.event.processor.version", MotadataConfigUtil.getVersion())
                .put("remote.event.processor.ip", MotadataConfigUtil.getHost())
                .put("remote.event.processor.host", CommonUtil.getHostName())
                .put("duration", DateTimeUtil.currentSeconds());

        LOGGER.info(String.format("registering %s %s with uuid %s", event.getString("remote.event.processor.type"), event.getString("remote.event.processor.installation.mode"), event.getString("remote.event.processor.uuid")));

        send(cipherUtil, event.copy().put("event.type", "registration"));

        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP && !Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name())) {

            Bootstrap.vertx().eventBus().send("ha.observer", event.copy().put("event.type", "registration"));
        }

        final var registered = new AtomicBoolean(trackerNode());

        Bootstrap.vertx().eventBus().localConsumer("config.init", message -> registered.set(true));

        Bootstrap.vertx().setPeriodic(HEARTBEAT_TIMER_MILLIS, timer -> send(cipherUtil, event.copy().put("event.type", registered.get() ? "remote.event.processor.heartbeat" : "registration")));
    }

    // at start the agent takes its id from agent.json (or the manager's id) and keeps it; later calls only register again
    public static void registerAgent(final boolean init) {

        final var configs = AgentConfigUtil.getChildAgentConfigs();

        if (init) {

            var uuid = configs.getJsonObject("agent").getString("agent.id");

            if (CommonUtil.isNullOrEmpty(uuid)) {

                uuid = loadRegistration().getString(GlobalConstants.MANAGER_UUID);

                if (CommonUtil.isNullOrEmpty(uuid)) {

                    uuid = UUID.randomUUID().toString();
                }

                configs.getJsonObject("agent").put("agent.id", uuid);

                AgentConfigUtil.getAgentConfigs().put("agent.id", uuid);

                CommonUtil.dumpConfigs("agent.json", configs);
            }

            BootstrapAgent.setAgentUUID(uuid);
        }

        LOGGER.info(String.format("registering agent %s", BootstrapAgent.getAgentUUID()));

        Bootstrap.vertx().eventBus().send("agent", new JsonObject()
                .put("event.type", "agent.registration")
                .put("agent.id", BootstrapAgent.getAgentUUID())
                .put("agent.configs", configs.encode())
                .put("agent.version", MotadataConfigUtil.getVersion())
                .put("agent.os.name", System.getProperty("os.name"))
                .put("object.ip", CommonUtil.isNotNullOrEmpty(BootstrapAgent.getLocalAddress()) ? BootstrapAgent.getLocalAddress() : MotadataConfigUtil.getHost())
                .put("object.host", CommonUtil.getHostName())
                .put("objects", new JsonArray(CommonUtil.getIPAddresses()))
                .put("duration", DateTimeUtil.currentSeconds()));
    }

    private static boolean trackerNode() {

        return Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP && (Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name()) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name()));
    }

    // the standalone/primary app reads "remote" as encrypted frames from its own event subscribers; on the other nodes "remote" is forwarded to the app
    private static void send(final CipherUtil cipherUtil, final JsonObject event) {

        try {

            if (trackerNode()) {

                Bootstrap.vertx().eventBus().send("remote", Buffer.buffer().appendShortLE(CommonUtil.getShort(REMOTE_EVENT_PROCESSOR_TOPIC.length())).appendString(REMOTE_EVENT_PROCESSOR_TOPIC).appendBytes(cipherUtil.encrypt(CodecUtil.compress(event.encode()))).getBytes());
            }
            else {

                Bootstrap.vertx().eventBus().send("remote", event);
            }
        }
        catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    private static JsonObject loadRegistration() {

        try {

            final var file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + GlobalConstants.CONFIG_DIR + GlobalConstants.PATH_SEPARATOR + GlobalConstants.REGISTRATION_FILE);

            if (file.exists()) {

                final var content = Files.readString(file.toPath(), StandardCharsets.UTF_8);

                if (!content.isBlank()) {

                    return new JsonObject(content);
                }
            }
        }
        catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return new JsonObject();
    }
}
