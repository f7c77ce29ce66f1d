/*
 * Routes streaming sessions: it records which UI sessions have started log tails, trap tails,
 * event-engine statistics or event tracking, and forwards each matching broadcast event to those
 * sessions. Start, stop and broadcast requests arrive on one event-bus address and share the
 * per-type session maps, so a session must be started before broadcasts can reach it. Each start
 * or stop also publishes a change notification. A second consumer and a startup query keep a map
 * of metric column metadata up to date.
 */
package com.ixnemex.streaming;

import com.ixnemex.Bootstrap;
import com.ixnemex.api.APIConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * A verticle whose state is held only in memory, so all sessions are lost when it is undeployed.
 */
public class StreamingBroadcaster extends AbstractVerticle {

    /**
     * Caps only log-tail and trap-tail sessions; event-engine statistics and event-tracker
     * sessions have no limit.
     */
    public static final int MAX_STREAMING_SESSIONS = 5;

    private final static Logger LOGGER = new Logger(StreamingBroadcaster.class, "streaming", "Streaming Broadcaster");

    /**
     * Holds one session map per streaming type, filled in start. Log and trap tails are keyed by
     * session id plus "``||``" plus UI event uuid, while the other two types are keyed by session
     * id alone. Each value is a copy of the start request and later supplies the filters and
     * publish target.
     */
    private final Map<StreamingEngine.StreamingType, Map<String, JsonObject>> sessionsByType = new EnumMap<>(StreamingEngine.StreamingType.class);
    /**
     * Maps a column name to its mapper metadata (plugin ids, data categories, status or correlated
     * flag, instance, group), merged from the startup query and from update.
     */
    private final JsonObject columns = new JsonObject();

    @Override
    public void start(Promise<Void> promise) throws Exception {

        // Every type gets a map up front, so later code can call sessionsByType.get(type) without
        // a null check.
        for (StreamingEngine.StreamingType type : StreamingEngine.StreamingType.values()) {

            sessionsByType.put(type, new HashMap<>());
        }

        // Only UPDATE_METRIC_COLUMN notifications are acted on; any other type on this address is
        // ignored.
        var columnMapperConsumer = vertx.eventBus().localConsumer("column.mapper.update", message -> {

            try {

                JsonObject request = (JsonObject) message.body();

                if (request.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name())) {

                    // The limit of -1 keeps trailing empty fields so field positions stay fixed;
                    // for example, "a§b§§" gives four fields ("a", "b", "", "") instead of two.
                    this.update(request.getString("mapper").split("\u00a7", -1));

                }
            } catch (Exception exception) {

                LOGGER.error(exception);
            }

        });
        columnMapperConsumer.exceptionHandler(LOGGER::error);

        // The listening address comes from the verticle config, while the operation is chosen by
        // the message's own "event.type" field; other values are ignored.
        var eventConsumer = vertx.eventBus().localConsumer(config().getString("event.type"), message -> {

            try {

                JsonObject request = (JsonObject) message.body();

                String eventType = request.getString("event.type");

                if (eventType.equalsIgnoreCase("streaming.start")) {

                    this.start(request);

                } else if (eventType.equalsIgnoreCase("streaming.stop")) {

                    this.stop(request);

                } else if (eventType.equalsIgnoreCase("streaming.broadcast")) {

                    this.broadcast(request);
                }

            } catch (Exception exception) {

                LOGGER.error(exception);
            }

        });
        eventConsumer.exceptionHandler(LOGGER::error);

        // This reply arrives asynchronously and the promise is completed without waiting for it,
        // so updates handled before the reply are merged with it rather than replaced. A failed
        // query leaves the map holding only what update adds.
        Bootstrap.vertx().eventBus().request("metric.column.mapper.query", "", reply -> {

            if (reply.succeeded()) {

                columns.mergeIn(((JsonObject) reply.result().body()).getJsonObject("metric-columns"));
            }

        });

        promise.complete();
    }

    /**
     * Checks an incoming event against one stored session's filters and, if it passes, publishes
     * it to that session's UI with the session's UI event uuid attached. Any exception, including
     * a missing session, is logged and the event is dropped.
     */
    private void broadcast(JsonObject request) {

        try {

            boolean valid = true;

            StreamingEngine.StreamingType type = StreamingEngine.StreamingType.valueOfName(request.getString("streaming.type"));

            // The session is found by the request's "session-id" used directly as the map key;
            // when no entry matches, the first access to the session throws and the exception is
            // logged.
            JsonObject session = sessionsByType.get(type).get(request.getString("session-id"));

            // The merge is shallow, so context keys overwrite top-level keys of the same name, and
            // the nested "event.context" object also stays in place.
            if (request.getJsonObject("event.context") != null) {

                request.mergeIn(request.getJsonObject("event.context"));
            }

            switch (type) {

                case LOG_TAIL -> {

                    // Both filters are optional: a missing or empty array lets every event through
                    // on that test.
                    JsonArray eventSources = session.getJsonArray("event.source", null);

                    JsonArray keywords = session.getJsonArray("keywords", null);

                    if (eventSources != null && !eventSources.isEmpty()) {

                        valid = eventSources.contains(request.getString("event.source"));
                    }

                    // With "any", one keyword found as a substring of "event" is enough; with any
                    // other match condition every keyword must appear. For example, keywords
                    // ["error","disk"] and event "error" pass under "any" but fail otherwise.
                    if (valid && keywords != null && !keywords.isEmpty()) {

                        valid = session.getString("match.condition").equalsIgnoreCase("any")
                            ? keywords.stream().map(CommonUtil::getString).toList().stream().anyMatch(request.getString("event")::contains)
                            : keywords.stream().map(CommonUtil::getString).toList().stream().allMatch(request.getString("event")::contains);

                    }

                    if (valid) {

                        // put changes the incoming request itself, and the publish target is the
                        // stored session's "session-id", not the request's.
                        EventBusConstants.publish(session.getString("session-id"),
                            "ui.notification.streaming.broadcast", request.put("ui.event.uuid", session.getString("ui.event.uuid")));
                    }

                }
                // Trap events are forwarded without filtering.
                case TRAP_TAIL -> {
                    EventBusConstants.publish(session.getString("session-id"),
                        "ui.notification.streaming.broadcast", request.put("ui.event.uuid", session.getString("ui.event.uuid")));
                }
                // The quota counters are read at broadcast time, so each event carries the current
                // used volume for its engine type.
                case EVENT_ENGINE_STATS -> {

                    String engineType = request.getString("engine.type");

                    // The volume goes into the nested "event.context", not the top level. An event
                    // with no context throws here and is logged and dropped.
                    if ("log".equals(engineType)) {

                        request.getJsonObject("event.context").put("volume", LicenseUtil.USED_LOG_QUOTA_BYTES.get());

                    } else if ("flow".equals(engineType)) {

                        request.getJsonObject("event.context").put("volume", LicenseUtil.USED_FLOW_QUOTA_BYTES.get());
                    }

                    EventBusConstants.publish(session.getString("session-id"),
                        "ui.notification.streaming.broadcast", request.put("ui.event.uuid", session.getString("ui.event.uuid")));

                }
                // Each filter field applies only when set, and the checks run in order and stop at
                // the first failure.
                case EVENT_TRACKER -> {
                    // A session without a filter gets an empty one, so every event passes through.
                    var filter = session.getJsonObject("filter", new JsonObject());
                    if (CommonUtil.isNotNullOrEmpty(filter.getString("event.state"))) {
                        valid = request.getString("event.state").equalsIgnoreCase(filter.getString("event.state"));
                    }

                    if (valid && CommonUtil.isNotNullOrEmpty(filter.getString("user.name"))) {
                        valid = request.getString("user.name").equalsIgnoreCase(filter.getString("user.name"));
                    }
                    // Long.equals compares the values; an event whose context lacks
                    // "metric.object" is compared as 1.
                    if (valid && filter.getLong("object.id") != null) {
                        valid = request.getJsonObject("event.context").getLong("metric.object", 1L).equals(filter.getLong("object.id"));
                    }
                    if (valid && CommonUtil.isNotNullOrEmpty(filter.getString("status"))) {
                        valid = request.getString("status").equalsIgnoreCase(filter.getString("status"));
                    }
                    // The filter value is a window in hours: with 2 and the clock at 12:00, only
                    // events stamped at 10:00 or later pass. The event timestamp is compared as
                    // milliseconds.
                    if (valid && filter.getInteger("event.timestamp") != null) {
                        valid = request.getLong("event.timestamp") >= DateTime.now().minusHours(filter.getInteger("event.timestamp")).getMillis();
                    }

                    // The name must match exactly. Events whose type falls to enrich's default
                    // case get no "event.name", so any name filter rejects them.
                    if (valid && CommonUtil.isNotNullOrEmpty(filter.getString("event.name"))) {
                        valid = filter.getString("event.name").equals(enrich(request).getString("event.name"));
                    }

                    // A new object is published, so the request keeps its raw timestamp, while the
                    // UI copy gets a formatted timestamp and enriched labels. When the event has
                    // no timestamp, the current time is used.
                    if (valid) {
                        var event = enrich(request);
                        EventBusConstants.publish(session.getString("session-id"),
                                "ui.notification.streaming.broadcast",
                                new JsonObject().mergeIn(request).put("event.timestamp", DateTimeUtil.timestamp(request.getLong("event.timestamp", (DateTimeUtil.currentSeconds() * 1000L))))
                                        .put("event.type", event.getString("event.type"))
                                        .put("event.name", event.getString("event.name"))
                                        .put("ui.event.uuid", session.getString("ui.event.uuid")));
                    }
                }

            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }

    }

    /**
     * Registers a session for the requested type and announces it with a START change
     * notification; a repeated start for a session that already exists sends no notification.
     * Errors are logged and the request is dropped.
     */
    private void start(JsonObject request) {

        try {

            StreamingEngine.StreamingType type = StreamingEngine.StreamingType.valueOfName(request.getString("streaming.type"));

            var sessions = sessionsByType.get(type);

            switch (type) {

                // The presence check uses the plain session id, while the entry is stored under
                // the composite key used by stop.
                case LOG_TAIL -> {
                    if (!sessions.containsKey(request.getString("session-id"))) {
                        /*
                         * log tail limit = 5, otherwise rejected
                         */
                        if (sessions.size() < MAX_STREAMING_SESSIONS) {
                            // Admission is checked against the current count: with four tail
                            // sessions stored the request becomes the fifth, and with five it is
                            // rejected.
                            Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.START_LOG_TAIL.name()));
                            sessions.put(request.getString("session-id") + "``||``" + request.getString("ui.event.uuid"), new JsonObject().mergeIn(request));
                        } else {

                            // A rejected request is sent to "streaming.stop" and the UI is told
                            // the limit was reached, and nothing is stored.
                            vertx.eventBus().send("streaming.stop", request);

                            EventBusConstants.publish(request.getString("session-id"), "ui.notification.streaming.broadcast", request.put("error", "Log tail sessions limit exceeded"));

                        }
                    }
                }
                case TRAP_TAIL -> {

                    if (!sessions.containsKey(request.getString("session-id"))) {
                        /*
                         * trap tail limit = 5, otherwise rejected
                         */
                        if (sessions.size() < MAX_STREAMING_SESSIONS) {
                            Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.START_TRAP_TAIL.name()));
                            sessions.put(request.getString("session-id") + "``||``" + request.getString("ui.event.uuid"), new JsonObject().mergeIn(request));
                        } else {
                            vertx.eventBus().send("streaming.stop", request);

                            EventBusConstants.publish(request.getString("session-id"), "ui.notification.streaming.broadcast", request.put("error", "Trap tail sessions limit exceeded"));
                        }
                    }

                }
                // Only the first start for a session id registers and notifies; later ones are
                // ignored.
                case EVENT_ENGINE_STATS -> {
                    if (!sessions.containsKey(request.getString("session-id"))) {
                        sessions.put(request.getString("session-id"), new JsonObject().mergeIn(request));
                        Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.START_EVENT_STAT_STREAMING.name()));
                    }

                }
                case EVENT_TRACKER -> {
                    // The JSON texts of the stored and new requests are compared
                    // case-insensitively. An identical repeat is ignored, while one with a changed
                    // filter replaces the session and notifies again.
                    if (!(sessions.containsKey(request.getString("session-id")) && sessions.get(request.getString("session-id")).encode().equalsIgnoreCase(request.encode()))) {
                        sessions.put(request.getString("session-id"), new JsonObject().mergeIn(request));
                        Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.START_EVENT_TRACKER_STREAMING.name()));
                    }

                }

            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }

    }

    /**
     * Removes the session named by the request and publishes a STOP change notification for the
     * four listed types. The notification goes out even when no matching session was stored.
     */
    private void stop(JsonObject event) {

        try {

            StreamingEngine.StreamingType type = StreamingEngine.StreamingType.valueOfName(event.getString("streaming.type"));

            // The key used for removal must match the one start stored: the composite key for
            // tails and the plain session id for the other two types.
            switch (type) {
                case LOG_TAIL -> {
                    Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.STOP_LOG_TAIL.name()));
                    sessionsByType.get(type).remove(event.getString("session-id") + "``||``" + event.getString("ui.event.uuid"));
                }
                case TRAP_TAIL -> {
                    Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.STOP_TRAP_TAIL.name()));
                    sessionsByType.get(type).remove(event.getString("session-id") + "``||``" + event.getString("ui.event.uuid"));
                }
                case EVENT_ENGINE_STATS -> {
                    Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.STOP_EVENT_STAT_STREAMING.name()));
                    sessionsByType.get(type).remove(event.getString("session-id"));

                }
                case EVENT_TRACKER -> {
                    Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.STOP_EVENT_TRACKER_STREAMING.name()));
                    sessionsByType.get(type).remove(event.getString("session-id"));
                }
                // Any other streaming type is removed using the composite key and sends no
                // notification.
                default -> {
                    sessionsByType.get(type).remove(event.getString("session-id") + "``||``" + event.getString("ui.event.uuid"));
                }
            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Builds a display label ("event.type") and a category ("event.name") from the event's type
     * and context. It returns an empty object when there is no context, and a partly filled one if
     * a lookup throws, since the exception is logged and the result is still returned.
     */
    private JsonObject enrich(JsonObject event) {
        JsonObject result = new JsonObject();
        try {
            if (event.getJsonObject("event.context") != null) {
                JsonObject eventContext = event.getJsonObject("event.context");

                // A null "event.type" makes this switch throw, which is caught, so the result
                // stays empty.
                switch (event.getString("event.type")) {
                    // Prefers "object.target" when the key exists; for example, target "host-a"
                    // gives "host-a: Object Discovery".
                    case "discovery" -> result.put("event.type", eventContext.containsKey("object.target") ? eventContext.getString("object.target") + ": Object Discovery" : eventContext.getString("discovery.name") + ": Object Discovery")
                            .put("event.name", "Discovery");
                    case "discovery.run" ->
                            result.put("event.type", eventContext.getString("discovery.name") + ": Discovery Job")
                                    .put("event.name", "Discovery");

                    case "topology.run" ->
                            result.put("event.type", "Topology Run").put("event.name", "Topology");

                    case "topology" -> {

                        // The topology plugin type comes from the enum lookup on
                        // "topology.plugin.type", followed by the context's "object". The target
                        // is prefixed with "-" only when one is present.
                        String topologyType = String.format("%s %s : Topology", NMSConstants.TopologyPluginType.valueOfName(eventContext.getString("topology.plugin.type")),
                                eventContext.getString("object"));

                        result.put("event.type", eventContext.getString("object.target") != null ? eventContext.getString("object.target") + "-" + topologyType : topologyType)
                                .put("event.name", "Topology");
                    }
                    // Target and metric are joined with "-", so "host-a" and "cpu" give
                    // "host-a-cpu: Monitor Poll".
                    case "metric.poll" -> result.put("event.type", eventContext.getString("object.target") + "-" + eventContext.getString("metric.name") + ": Monitor Poll")
                                    .put("event.name", "Monitor Poll");
                    case "rediscover" -> result.put("event.type", eventContext.getString("object.target") + "-" + eventContext.getString("rediscover.job") + ": Rediscover Job")
                            .put("event.name", "Rediscover");

                    case "plugin.engine" -> {

                        String eventName = "Plugin Engine";
                        result.put("event.name", eventName);
                        // Every plugin-engine label shares the category "Plugin Engine"; only the
                        // label depends on the request kind.
                        switch (PluginEngineConstants.PluginEngineRequest.valueOfName(eventContext.getString("plugin.engine.request"))) {
                            case NETWORK_METRIC ->
                                    result.put("event.type", eventContext.getJsonObject("oid.group") != null ? eventContext.getString("object.target") + "-" + eventContext.getJsonObject("oid.group").getString("oid.group.name") + String.format(": %s", eventName) : eventContext.getString("object.target") + "-" + eventContext.getString("plugin.engine.request") + String.format(": %s", eventName));
                            // This format puts "-" before the suffix, so the label ends in "-:
                            // Plugin Engine".
                            case STREAMING -> result.put("event.type", eventContext.getString("object.target") + "-" + eventContext.getString("plugin.engine.request") + "-" + String.format(": %s", eventName));
                            default -> {
                                // A config operation takes precedence. Otherwise the runbook
                                // plugin type is added to the label only when present and
                                // different, ignoring case, from the plugin engine request.
                                if (eventContext.containsKey("config.operation")) {
                                    result.put("event.type", eventContext.getString("object.target") + String.format(" : Config Operation - %s", eventContext.getString("config.operation")));
                                } else {
                                    result.put("event.type", eventContext.getString("runbook.plugin.type") != null && !eventContext.getString("plugin.engine.request").equalsIgnoreCase(eventContext.getString("runbook.plugin.type")) ? eventContext.getString("object.target") + "-" + eventContext.getString("plugin.engine.request") + "-" + eventContext.getString("runbook.plugin.type") + String.format(": %s", eventName) : eventContext.getString("object.target") + "-" + eventContext.getString("plugin.engine.request") + String.format(": %s", eventName));
                                }
                            }
                        }

                    }
                    case "notification" ->
                            result.put("event.type", eventContext.getString("notification.type") + ": Notification").put("event.name", "Notification");
                    case "runbook" ->
                            result.put("event.type", eventContext.getString("runbook.plugin.type") + ": Runbook").put("event.name", "Runbook");
                    case "object.provision" ->
                            result.put("event.type", eventContext.getString("object.target") + ": Object Provision").put("event.name", "Object Provision");
                    case "ui.action.oid.group.test" ->
                            result.put("event.type", eventContext.getString("object.target") + ": SNMP OID Group Test").put("event.name", "SNMP OID Group Test");
                    case "ui.action.ldap.server.test" ->
                            result.put("event.type", eventContext.getString("ldap.server.primary.host") + ": LDAP Test").put("event.name", "LDAP");

                    case "ui.action.ldap.server.sync" ->
                            result.put("event.type", eventContext.getString("ldap.server.primary.host") + ": LDAP Sync").put("event.name", "LDAP");
                    case "ui.action.mail.server.test" ->
                            result.put("event.type", eventContext.getString("mail.server.host") + ": Mail Server Test").put("event.name", "Mail Server Test");
                    case "ui.action.sms.gateway.test" ->
                            result.put("event.type", eventContext.getString("sms.gateway.url") + ": SMS Gateway Test").put("event.name", "SMS Gateway Test");
                    case "ui.action.credential.profile.test" ->
                            result.put("event.type", eventContext.getString("target") + ": Credential Test").put("event.name", "Credential Test");
                    case "ui.action.metric.plugin.test" ->
                            result.put("event.type", eventContext.getString("object.target") + ": Metric Plugin Test").put("event.name", "Metric Plugin Test");
                    case "ui.action.topology.plugin.test" ->
                            result.put("event.type", eventContext.getString("object.target") + ": Topology Plugin Test").put("event.name", "Topology Plugin Test");
                    case "ui.action.runbook.plugin.test" ->
                            result.put("event.type", eventContext.getString("object.target") + ": Runbook Plugin Test").put("event.name", "Runbook Plugin Test");
                    case "ui.action.proxy.server.test" ->
                            result.put("event.type", eventContext.getString("proxy.server.host") + ":" + eventContext.getInteger("proxy.server.port") + ": Proxy Server Test").put("event.name", "Proxy Server Test");
                    case "ui.action.dns.server.configuration.test" ->
                            result.put("event.type", eventContext.getString("target") + ": DNS Server Test").put("event.name", "DNS Server Test");
                    // The agent label is looked up in the object config store by the agent id in
                    // context "id". If the lookup yields nothing, the call throws before the put
                    // and the result stays empty.
                    case "agent.download.log" ->
                            result.put("event.type", ObjectConfigStore.getStore().getItemByAgentId(eventContext.getLong("id")).getString("object.name") + ": Agent Log").put("event.name", APIConstants.Entity.AGENT.getName());
                    case "agent.config.change" ->
                            result.put("event.type", ObjectConfigStore.getStore().getItemByAgentId(eventContext.getLong("id")).getString("object.name") + ": Agent Config Update").put("event.name", APIConstants.Entity.AGENT.getName());
                    case "agent.upgrade" ->
                            result.put("event.type", ObjectConfigStore.getStore().getItemByAgentId(eventContext.getLong("id")).getString("object.name") + ": Agent Upgrade").put("event.name", APIConstants.Entity.AGENT.getName());
                    case "agent.start" ->
                            result.put("event.type", ObjectConfigStore.getStore().getItemByAgentId(eventContext.getLong("id")).getString("object.name") + ": Agent Start").put("event.name", APIConstants.Entity.AGENT.getName());
                    case "agent.stop" ->
                            result.put("event.type", ObjectConfigStore.getStore().getItemByAgentId(eventContext.getLong("id")).getString("object.name") + ": Agent Stop").put("event.name", APIConstants.Entity.AGENT.getName());
                    case "agent.restart" ->
                            result.put("event.type", ObjectConfigStore.getStore().getItemByAgentId(eventContext.getLong("id")).getString("object.name") + ": Agent Restart").put("event.name", APIConstants.Entity.AGENT.getName());
                    // Deletion resolves the name through a separate store method rather than the
                    // item lookup used by the other agent cases.
                    case "agent.delete" ->
                            result.put("event.type", ObjectConfigStore.getStore().getAgentObjectName(eventContext.getLong("id")) + ": Agent Delete").put("event.name", APIConstants.Entity.AGENT.getName());
                    case "visualization.render" ->
                            result.put("event.type", "visualization.render").put("event.name", APIConstants.Entity.WIDGET.getName());
                    case "config.create" ->
                            result.put("event.type", eventContext.getString("object.target") + ": Configuration Create").put("event.name", "Configuration Create");
                    // Unlisted types keep their raw type as the label and get no "event.name".
                    default -> result.put("event.type", event.getString("event.type"));
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return result;
    }

    /**
     * Merges one split mapper record into columns. Field 0 is the data category, field 1 the
     * plugin id, field 3 the status or correlated flag, and the COLUMN and GROUP ordinals select
     * the column name and group. A record too short for an index throws, and the exception is
     * logged after the earlier changes have already been applied.
     */
    private void update(String[] mapper) {

        try {
            // The column's entry is created if absent and then changed in place, so every later
            // put writes directly into columns.
            final var column = mapper[DatastoreConstants.MetricWriterOrdinal.COLUMN.ordinal()];
            if (!columns.containsKey(column)) {
                columns.put(column, new JsonObject());
            }
            final var elements = columns.getJsonObject(column);
            var pluginIds = elements.getJsonArray("mapper.plugin.ids");

            // A new list is added to the entry only when the plugin id is added below, so an empty
            // list is never stored.
            if (pluginIds == null) {
                pluginIds = new JsonArray(new ArrayList<>(1));
            }

            // Ids are stored as integers without duplicates, so repeating a record adds nothing.
            if (!pluginIds.contains(CommonUtil.getInteger(mapper[1]))) {
                elements.put("mapper.plugin.ids", pluginIds.add(CommonUtil.getInteger(mapper[1])));
            }

            var dataCategories = elements.getJsonArray("mapper.data.categories");

            if (dataCategories == null) {
                dataCategories = new JsonArray(new ArrayList<>(1));
            }

            // Data categories follow the same add-if-absent rule as plugin ids.
            if (!dataCategories.contains(CommonUtil.getInteger(mapper[0]))) {
                elements.put("mapper.data.categories", dataCategories.add(CommonUtil.getInteger(mapper[0])));
            }

            /*
             * The condition check to add either correlated or status for discrete plugin.
             */

            if (pluginIds.contains(DatastoreConstants.PluginId.CORRELATED_METRIC.getName())) {
                // The check uses the column's whole plugin id list, including ids from earlier
                // records, so one correlated plugin id makes every later record for this column
                // write "mapper.correlated".
                elements.put("mapper.correlated", mapper[3]);
            } else {
                elements.put("mapper.status", mapper[3]);
            }

            // The instance is the text before the first "~"; for example, "a~b~c" gives "a".
            if (column.contains("~")) {
                elements.put("mapper.instance", column.split("~")[0]);
            }

            // A "yes" stored by an earlier call also counts, even when this record wrote
            // "mapper.status".
            if (elements.containsKey("mapper.correlated") && elements.getString("mapper.correlated").equalsIgnoreCase("yes")) {
                elements.put("mapper.group", mapper[DatastoreConstants.EventWriterOrdinal.GROUP.ordinal()]);
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }

    }
}
