/*
 * Forwards incoming log events to configured TCP or UDP destinations. At start it loads every
 * forwarder config, opens connections for enabled TCP forwarders and builds lookup indexes from
 * each config's entity list. An EventEngine then feeds each event to forward, and change
 * notifications keep configs, sockets and indexes current. For each event, forward resolves the
 * source to its event source config and picks forwarders by source host, source type or source
 * group. It then filters them by state and by an optional condition filter, and writes the event
 * out raw or as JSON. All maps are mutable state that these handlers update in place.
 */
package com.ixnemex.log;

import com.ixnemex.Bootstrap;
import com.ixnemex.api.APIConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.LogForwarderConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.datagram.DatagramSocketOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.NetClientOptions;
import io.vertx.core.net.NetSocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogForwarder extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(LogForwarder.class, "log", "Log Forwarder");

    /**
     * Reconnect attempts and interval for TCP forwarders, read once from configuration when the
     * class loads; the interval is in seconds and is converted to milliseconds where it is used.
     */
    private static final int TCP_RETRIES = MotadataConfigUtil.getLogForwarderTCPRetries();

    private static final int TCP_RETRY_SECONDS = MotadataConfigUtil.getLogForwarderTCPRetrySeconds();

    public static final String NEW_LINE_SEPARATOR = "\n";

    /**
     * Scratch set reused by qualify on every call: it is cleared and refilled each time, so
     * callers must finish iterating the returned set before qualify runs again. Being a set, it
     * sends each event once to a forwarder matched through several indexes.
     */
    private final Set<Long> qualifiedItems = new HashSet<>();

    /**
     * Forwarder configs keyed by forwarder id; assign indexes these, and reconnects reread them.
     */
    private final Map<Long, JsonObject> logForwarders = new HashMap<>();
    /**
     * Index from event source host to forwarder ids, rebuilt wholesale by assign.
     */
    private final Map<String, List<Long>> forwardersBySource = new HashMap<>();

    /**
     * Indexes from event source type name and from source group id to forwarder ids, both rebuilt
     * by assign.
     */
    private final Map<String, List<Long>> forwardersBySourceType = new HashMap<>();
    private final Map<Long, List<Long>> forwardersByGroup = new HashMap<>();
    /**
     * Open TCP socket per forwarder id; an entry appears only after a connect succeeds, so events
     * for a TCP forwarder that is still connecting are not sent.
     */
    private final Map<Long, NetSocket> tcpForwarders = new HashMap<>();
    /**
     * One datagram socket shared by every UDP forwarder; the destination is given on each send.
     */
    private final DatagramSocket udpForwarder = Bootstrap.vertx().createDatagramSocket(new DatagramSocketOptions());
    private EventEngine eventEngine;

    @Override
    public void start(final Promise<Void> promise) throws Exception {
        try {
            // Each stored config is kept and, if it is an enabled TCP forwarder, its connection is
            // started; assign runs once after all are loaded. A failure here is logged, and start
            // still goes on to register the event engine.
            final JsonArray forwarders = LogForwarderConfigStore.getStore().getItems();
            for (int i = 0; i < forwarders.size(); i++) {
                logForwarders.put(forwarders.getJsonObject(i).getLong("id"), forwarders.getJsonObject(i));

                createForwarder(forwarders.getJsonObject(i));
            }

            assign();
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }

        // The engine is handed the start promise, so it decides when the verticle counts as
        // started; every event it delivers goes to forward.
        eventEngine = new EventEngine().setEventType(config().getString("event.type")).setPersistEventOffset(true).setLogger(LOGGER).setEventHandler(event -> {
            forward(event);
        }).start(vertx, promise);

        vertx.eventBus().localConsumer("change.notification", message -> {

            final JsonObject event = (JsonObject) message.body();

            // Notification types other than the three forwarder changes fall through to the empty
            // default and are ignored.
            final EventBusConstants.ChangeNotificationType type = EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"));

            switch (type) {

                case ADD_LOG_FORWARDER -> {

                    // For an add, the fresh config is stored, a connection is opened if it is an
                    // enabled TCP forwarder, and all indexes are rebuilt.
                    final JsonObject config = LogForwarderConfigStore.getStore().getItem(event.getLong("id"));

                    logForwarders.put(event.getLong("id"), config);

                    createForwarder(config);

                    assign();
                }
                case UPDATE_LOG_FORWARDER -> {
                    logForwarders.put(event.getLong("id"), LogForwarderConfigStore.getStore().getItem(event.getLong("id")));

                    // The old socket is removed from the map before it is closed. createForwarder
                    // skips ids that already have a socket, and the close handler only reconnects
                    // while the map still holds that socket. This order makes the connection built
                    // here from the updated config the only new one.
                    if (tcpForwarders.containsKey(event.getLong("id"))) {
                        final NetSocket socket = tcpForwarders.remove(event.getLong("id"));

                        socket.close();
                    }

                    createForwarder(logForwarders.get(event.getLong("id")));

                    assign();
                }

                case DELETE_LOG_FORWARDER -> {
                    // Removing the socket before closing it stops the close handler from
                    // reconnecting; the config is then dropped so the rebuilt indexes no longer
                    // name this id.
                    if (tcpForwarders.containsKey(event.getLong("id"))) {
                        final NetSocket socket = tcpForwarders.remove(event.getLong("id"));

                        socket.close();
                    }

                    logForwarders.remove(event.getLong("id"));

                    assign();
                }

                default -> {
                }
            }
        }).exceptionHandler(LOGGER::error);

        // Logs once the start promise completes.
        promise.future().onComplete(handler -> LOGGER.debug(config().getString("event.type") + " started successfully!!!"));

    }

    /**
     * Resolves the event's source host to its event source config; events from unknown sources are
     * dropped.
     */
    private void forward(final JsonObject event) {
        try {

            final JsonObject source = EventSourceConfigStore.getStore().getItemByHost(event.getString("event.source"), false);

            if (source != null) {
                for (final Long forwarderID : qualify(source.getJsonArray("source.groups"), event.getString("event.source"), event.getString("event.source.type"))) {
                    final JsonObject item = logForwarders.get(forwarderID);

                    // Disabled forwarders stay indexed but receive nothing; with no context or an
                    // empty data filter the event is sent unfiltered.
                    if (item.getString("log.forwarder.state").equalsIgnoreCase("yes")) {
                        final JsonObject context = item.getJsonObject("log.forwarder.context");

                        boolean constraint = true;

                        if (context != null && !context.isEmpty()) {
                            final JsonObject filter = context.getJsonObject("filters", new JsonObject()).getJsonObject("data.filter", null);
                            if (filter != null && !filter.isEmpty()) {
                                final String contextOperator = filter.getString("operator");
                                // Groups are combined with the context operator, and conditions
                                // within a group with the group operator, both stopping early.
                                // Example with context OR and groups [false, true]: the first sets
                                // constraint false and continues, the second sets it true and
                                // stops. With context AND, any false group stops with false; an
                                // empty groups array leaves constraint true.
                                final JsonArray groups = filter.getJsonArray("groups");

                                for (int i = 0; i < groups.size(); i++) {
                                    final JsonObject group = groups.getJsonObject(i);

                                    final String groupOperator = group.getString("operator");

                                    // A group with no conditions stays false.
                                    boolean gConstraint = false;
                                    final JsonArray conditions = group.getJsonArray("conditions");

                                    for (int j = 0; j < conditions.size(); j++) {

                                        final JsonObject condition = conditions.getJsonObject(j);

                                        // Only the part before the first caret names the event
                                        // field, so an operand such as message^raw is looked up as
                                        // message.
                                        final String operand = condition.getString("operand").contains("^")
                                                ? condition.getString("operand").split("\\^")[0]
                                                : condition.getString("operand");

                                        if (event.containsKey(operand)) {
                                            // The evaluator receives whether the group filter is
                                            // include, the operator, the expected value and the
                                            // event's value.
                                            gConstraint = PolicyEngineConstants.evaluateCondition(group.getString("filter").equalsIgnoreCase("include"), condition.getString("operator"), condition.getValue("value"), event.getValue(operand));

                                            // the group's result is settled once an OR condition holds or an AND condition fails
                                            if ((gConstraint && groupOperator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName())) || (!gConstraint && groupOperator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName()))) {
                                                break;
                                            }
                                        } else {
                                            // A field missing from the event counts as a failed
                                            // condition; under AND that settles the group, and
                                            // under OR the next condition is tried.
                                            gConstraint = false;

                                            if (groupOperator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName())) {
                                                break;
                                            }
                                        }
                                    }

                                    if (!gConstraint && contextOperator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName())) {
                                        constraint = false;

                                        break;
                                    } else if (gConstraint && contextOperator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName())) {
                                        constraint = true;

                                        break;
                                    } else if (!gConstraint && contextOperator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName())) {
                                        constraint = false;
                                    }

                                }

                                if (constraint) {
                                    forward(item, event);
                                }

                            } else {
                                forward(item, event);
                            }
                        } else {
                            forward(item, event);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Rebuilds all three indexes from scratch from logForwarders, so it must run after any config
     * is added, changed or removed. Entities are group ids when entity.type is group, source type
     * names when it is event source type, and source hosts otherwise. A forwarder with no entities
     * lands in no index and so never qualifies for any event.
     */
    private void assign() {
        forwardersBySource.clear();
        forwardersByGroup.clear();
        forwardersBySourceType.clear();

        try {
            logForwarders.forEach((key, value) -> {
                final JsonObject context = value.getJsonObject("log.forwarder.context");

                if (context != null && context.getJsonArray("entities") != null && !context.getJsonArray("entities").isEmpty()) {
                    final JsonArray ids = context.getJsonArray("entities");

                    if (context.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {

                        assignById(value.getLong("id"), ids, forwardersByGroup);
                    } else if (context.getString("entity.type").equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.EVENT_SOURCE_TYPE.getName())) {

                        assignBySource(value.getLong("id"), ids, forwardersBySourceType);
                    } else {
                        assignBySource(value.getLong("id"), ids, forwardersBySource);
                    }
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    private void forward(final JsonObject forwarder, final JsonObject event) {
        // TCP sends need a socket already in tcpForwarders; otherwise the event is skipped for
        // that forwarder. Each message is the enriched event followed by a newline, so the
        // receiver can split the stream into lines.
        if (forwarder.containsKey("log.forwarder.type") && forwarder.getString("log.forwarder.type").equalsIgnoreCase("tcp") && tcpForwarders.containsKey(forwarder.getLong("id")) && tcpForwarders.getOrDefault(forwarder.getLong("id"), null) != null) {
            tcpForwarders.get(forwarder.getLong("id")).write(enrich(event, forwarder.getString("log.forwarder.log.type")) + NEW_LINE_SEPARATOR).onComplete(write -> {

                // The outcome is only logged, at trace level; a failed write is not retried.
                if (CommonUtil.traceEnabled()) {
                    if (write.succeeded()) {
                        LOGGER.trace("Forwarding message to " + forwarder.getString("log.forwarder.destination.ip") + ":" + forwarder.getString("log.forwarder.destination.port") + " -> " + enrich(event, forwarder.getString("log.forwarder.log.type")));
                    } else {
                        LOGGER.trace("Failed to forward message to " + forwarder.getString("log.forwarder.destination.ip") + ":" + forwarder.getString("log.forwarder.destination.port") + " reasons : " + write.cause());
                    }
                }

            });
        } else if (forwarder.containsKey("log.forwarder.type") && forwarder.getString("log.forwarder.type").equalsIgnoreCase("udp")) {
            // UDP needs no connection: each event is one datagram to the configured address, with
            // the port string parsed to an integer.
            udpForwarder.send(enrich(event, forwarder.getString("log.forwarder.log.type")) + NEW_LINE_SEPARATOR, CommonUtil.getInteger(forwarder.getString("log.forwarder.destination.port")), forwarder.getString("log.forwarder.destination.ip")).onComplete(write -> {

                if (CommonUtil.traceEnabled()) {
                    if (write.succeeded()) {
                        LOGGER.trace("Forwarding message to " + forwarder.getString("log.forwarder.destination.ip") + ":" + forwarder.getString("log.forwarder.destination.port") + " -> " + enrich(event, forwarder.getString("log.forwarder.log.type")));
                    } else {
                        LOGGER.trace("Failed to forward message to " + forwarder.getString("log.forwarder.destination.ip") + ":" + forwarder.getString("log.forwarder.destination.port") + " reasons : " + write.cause());
                    }
                }

            });
        }
    }

    /**
     * Unions the forwarder ids indexed under the exact source host, under the source type when one
     * is given, and under each group id in sourceGroups. Example: host matches [1], type matches
     * [1, 2] and one group matches [3], giving {1, 2, 3}. On an exception the ids gathered so far
     * are returned.
     */
    private Set<Long> qualify(final JsonArray sourceGroups, final String source, final String type) {
        try {
            qualifiedItems.clear();
            if (!forwardersBySource.getOrDefault(source, Collections.emptyList()).isEmpty()) {
                qualifiedItems.addAll(forwardersBySource.get(source));
            }

            if (CommonUtil.isNotNullOrEmpty(type) && !forwardersBySourceType.getOrDefault(type, Collections.emptyList()).isEmpty()) {
                qualifiedItems.addAll(forwardersBySourceType.get(type));
            }

            for (int i = 0; i < sourceGroups.size(); i++) {
                final Long groupID = sourceGroups.getLong(i);

                if (!forwardersByGroup.getOrDefault(groupID, Collections.emptyList()).isEmpty()) {
                    qualifiedItems.addAll(forwardersByGroup.get(groupID));
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }

        return qualifiedItems;

    }

    /**
     * Adds id under each entity, converted to a string key, creating the list on first use and
     * skipping an id already listed, so repeated entities add it once.
     */
    private void assignBySource(final long id, final JsonArray array, final Map<String, List<Long>> map) {
        try {
            array.forEach(item -> {

                final String entity = CommonUtil.getString(item);

                if (!map.containsKey(entity)) {
                    map.put(entity, new ArrayList<>());
                }

                if (!map.get(entity).contains(id)) {
                    map.get(entity).add(id);
                }
            });
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Same as assignBySource, but keys are converted to long group ids to match the Long values
     * read from source.groups.
     */
    private void assignById(final long id, final JsonArray array, final Map<Long, List<Long>> map) {
        try {
            array.forEach(item -> {

                final long entity = CommonUtil.getLong(item);

                if (!map.containsKey(entity)) {
                    map.put(entity, new ArrayList<>());
                }

                if (!map.get(entity).contains(id)) {
                    map.get(entity).add(id);
                }
            });
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Opens a TCP connection only for enabled TCP forwarders that have no socket yet; UDP and
     * disabled forwarders need nothing here. The client's reconnect attempts and interval govern
     * retries of the connect itself.
     */
    private void createForwarder(final JsonObject forwarder) {
        try {
            if (forwarder.getString("log.forwarder.state").equalsIgnoreCase("yes")) {
                if (forwarder.getString("log.forwarder.type").equalsIgnoreCase("tcp")) {

                    if (!tcpForwarders.containsKey(forwarder.getLong("id"))) {

                        // The interval is seconds times 1000 for milliseconds, so 5 seconds
                        // becomes 5000.
                        Bootstrap.vertx().createNetClient(new NetClientOptions().setReconnectAttempts(TCP_RETRIES).setReconnectInterval(TCP_RETRY_SECONDS * 1000L)).connect(CommonUtil.getInteger(forwarder.getString("log.forwarder.destination.port")), forwarder.getString("log.forwarder.destination.ip")).onComplete(handler -> {

                            if (handler.succeeded()) {
                                LOGGER.info("TCP Connection for " + forwarder.getString("log.forwarder.destination.ip") + ":" + forwarder.getString("log.forwarder.destination.port") + " established successfully...");

                                final NetSocket socket = handler.result();

                                tcpForwarders.put(forwarder.getLong("id"), socket);

                                socket.closeHandler(closed -> {
                                    // The two-argument remove succeeds only if this very socket is
                                    // still mapped, so sockets removed by update, delete or stop
                                    // do not reconnect. An unexpected close reconnects with the
                                    // latest stored config, if the forwarder still exists.
                                    if (tcpForwarders.remove(forwarder.getLong("id"), socket) && logForwarders.containsKey(forwarder.getLong("id"))) {
                                        createForwarder(logForwarders.get(forwarder.getLong("id")));
                                    }
                                });
                            } else {
                                // Nothing here schedules another attempt; only a later add or
                                // update notification calls createForwarder again.
                                LOGGER.info("Failed to established TCP connection, for " + forwarder.getString("log.forwarder.destination.ip") + ":" + forwarder.getString("log.forwarder.destination.port") + " reason : " + handler.cause().getMessage());
                            }
                        });
                    }
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * JSON forwarders get the whole event encoded after four internal keys are dropped; others get
     * only its event field. The keys are removed from the event object itself, so later forwarders
     * given the same event also see them gone.
     */
    private String enrich(final JsonObject event, final String logType) {

        if (logType.equalsIgnoreCase("json")) {

            event.remove("event.received.time");
            event.remove("event.volume.bytes");
            event.remove("plugin.id");
            event.remove("event.stat.key");

            return event.encode();
        }

        return event.getString("event");

    }

    @Override
    public void stop(Promise<Void> promise) throws Exception {
        try {
            // Sockets are copied and the map cleared before closing, so each close handler finds
            // no mapping and no reconnect starts.
            final List<NetSocket> sockets = new ArrayList<>(tcpForwarders.values());

            tcpForwarders.clear();

            sockets.forEach(NetSocket::close);

            udpForwarder.close();

        } catch (final Exception exception) {
            LOGGER.error(exception);

            eventEngine.stop(vertx, promise);
        }
        // The event engine is stopped with the stop promise, leaving completion of stop to it.
        eventEngine.stop(vertx, promise);
    }

}
