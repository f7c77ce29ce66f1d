/*
 * Coordinates widget render queries: it splits a widget's data sources into sub-queries,
 * dispatches them to per-category render addresses, and gathers their binary progress responses
 * until the whole query completes. A render request is answered from a per-widget, per-user,
 * per-session result cache when possible. Otherwise the handler registers the query in several
 * maps keyed by query id. The response handler publishes each result to the registered UI
 * sessions, reports success or failure, caches single-source results and clears the query's
 * entries through cleanUp. A periodic timer and an abort address cut off queries that run too
 * long, and a separate handler writes unpacked event rows to a CSV file under the uploads
 * directory.
 */
package com.ixnemex.visualization;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.store.WidgetConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.opencsv.CSVWriterBuilder;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * All query state lives in plain HashMaps shared by the handlers registered in start, so every
 * read and update happens inside those handlers or the private helpers they call.
 */
public class VisualizationManager extends AbstractVerticle {
    private final static Logger LOGGER = new Logger(VisualizationManager.class, "visualization", "Visualization Manager");
    /**
     * Maps query id to sub-query id to status: empty while pending, "succeed" after a good
     * response, or the error text. Its size per query is also the divisor for composite progress,
     * and its key set decides which responses are accepted.
     */
    private final Map<Long, Map<Long, String>> queryStatuses = new HashMap<>();
    /**
     * Remaining seconds before a query is aborted. Only sub requests with a positive timeline
     * duration get an entry, set to INTERVAL_SECONDS; it is decremented by the timer and reset on
     * datastore acknowledgements.
     */
    private final Map<Long, Integer> queryTickers = new HashMap<>();
    /**
     * Start time in milliseconds per query, read only for the trace log of total response time.
     */
    private final Map<Long, Long> queryExecutionTicks = new HashMap<>();
    /**
     * Holds "widgetId``||``userId" per query; the response handler splits it to know which widget
     * and user a result belongs to.
     */
    private final Map<Long, String> queries = new HashMap<>();
    /**
     * Query id to receivers keyed "sessionId§uiEventUuid", each with its own copy of the request;
     * every response is published to all of them.
     */
    private final Map<Long, Map<String, JsonObject>> sessions = new HashMap<>();
    /**
     * Latest overall progress per query; a value of 100 or more triggers completion.
     */
    private final Map<Long, Short> queryTrackers = new HashMap<>();
    /**
     * Cached packed results: widget id to user id to session id to response bytes.
     */
    private final Map<Long, Map<Long, Map<String, byte[]>>> cachedItems = new HashMap<>();
    /**
     * Sub-query context per sub-query id. An empty placeholder is created at dispatch so that
     * later context messages are accepted only for known sub-queries.
     */
    private final Map<Long, JsonObject> subQueries = new HashMap<>();
    /**
     * Per-sub-query progress for queries whose data sources span more than one source group; only
     * such queries get an entry.
     */
    private final Map<Long, Map<Long, Short>> compositeQueryTrackers = new HashMap<>();

    /**
     * Shared buffer for joining sub-query errors at completion; it is cleared right after each use
     * so messages don't leak into the next query.
     */
    private final StringBuilder builder = new StringBuilder();

    /**
     * Registers every timer and event bus handler, then completes the promise. A failure while
     * registering is logged, and the promise still completes.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception {
        try {
            // every 30 seconds, count down the query tickers and abort the queries whose ticker ran out
            vertx.setPeriodic(30000L, value -> {
                var iterator = queryTickers.entrySet().iterator();

                while (iterator.hasNext()) {
                    var entry = iterator.next();
                    // Tickers count seconds while the timer fires every 30000 ms, so 30 is
                    // subtracted per tick. For example, a ticker of 45 becomes 15 and then -15, so
                    // the query is aborted on the second tick.
                    entry.setValue(entry.getValue() - 30);

                    if (entry.getValue() <= 0) {
                        // The abort context is one operation-type byte followed by the JSON bytes
                        // holding the query id.
                        vertx.eventBus().send("publication.datastore.read", new JsonObject().put("copy.required", false).put("event.topic", "datastore.query ").put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.QUERY_ABORT.getName()).appendBytes(new JsonObject().put("query.id", entry.getKey()).encode().getBytes()).getBytes()));

                        // Each sub-query gets a packed error on both addresses, so outside
                        // listeners and this verticle's own response handler see the time-limit
                        // failure through the normal response path.
                        if (queryStatuses.containsKey(entry.getKey())) {
                            for (var subId : queryStatuses.get(entry.getKey()).keySet()) {
                                Bootstrap.vertx().eventBus().publish("datastore.query.response", CodecUtil.compress(VisualizationConstants.packError(String.format("Query aborted. Possible reason: %s", "Execution time limit reached"), entry.getKey(), subId).getBytes()));
                                Bootstrap.vertx().eventBus().publish("visualization.response", CodecUtil.compress(VisualizationConstants.packError(String.format("Query aborted. Possible reason: %s", "Execution time limit reached"), entry.getKey(), subId).getBytes()));
                            }
                        }

                        // Removing through the iterator avoids a ConcurrentModificationException
                        // and stops further countdowns; the query's other maps are left for the
                        // response path to clear.
                        iterator.remove();
                    }
                }
            });

            vertx.eventBus().localConsumer("change.notification", message -> {
                var changeNotification = (JsonObject) message.body();

                if (VisualizationConstants.VISUALIZATION_CACHING_ENABLED) {
                    // Only widget update/delete and user delete notifications touch the cache;
                    // other types fall through the switch unchanged.
                    switch (EventBusConstants.ChangeNotificationType.valueOf(changeNotification.getString("change.notification.type"))) {
                        case UPDATE_WIDGET, DELETE_WIDGET -> {
                            // Drops the cached results of all users for the changed widget.
                            cachedItems.remove(changeNotification.getJsonObject("event.context").getLong("id"));
                        }
                        case DELETE_USER -> {
                            // Removes every widget entry that holds a result for the deleted user,
                            // together with the other users' results under that widget.
                            cachedItems.values().removeIf(map -> map.containsKey(changeNotification.getJsonObject("event.context").getLong("id")));
                        }
                    }
                }
            }).exceptionHandler(LOGGER::error);

            vertx.eventBus().localConsumer("visualization.cache.invalidate", message -> {
                var json = (JsonObject) message.body();

                // Removes one session's cached result, then prunes the user map and the widget map
                // once empty, so the cache lookup's containsKey chain never meets empty maps.
                if (cachedItems.containsKey(json.getLong("id")) && cachedItems.get(json.getLong("id")).containsKey(json.getLong("user.id"))) {
                    cachedItems.get(json.getLong("id")).get(json.getLong("user.id")).remove(json.getString("session-id"));
                    if (cachedItems.get(json.getLong("id")).get(json.getLong("user.id")).isEmpty()) {
                        cachedItems.get(json.getLong("id")).remove(json.getLong("user.id"));
                        if (cachedItems.get(json.getLong("id")).isEmpty()) {
                            cachedItems.remove(json.getLong("id"));
                        }
                    }
                }
            }).exceptionHandler(LOGGER::error);

            vertx.eventBus().localConsumer("visualization.sub.query.context", message -> {
                var json = (JsonObject) message.body();

                // Only replaces an existing placeholder; contexts for unknown or already finished
                // sub-queries are dropped rather than re-added.
                if (subQueries.containsKey(json.getLong("sub.query.id"))) {
                    subQueries.put(json.getLong("sub.query.id"), json);
                }
            });

            vertx.eventBus().localConsumer("visualization.response", message -> {
                try {
                    // The body is passed through CodecUtil.toBytes before the fixed-offset fields
                    // are read.
                    var buffer = Buffer.buffer(CodecUtil.toBytes((byte[]) message.body()));

                    // response layout: query id (0), sub query id (8), progress (16), status (33), error length (34), error message (38)
                    var cacheItem = true;
                    // Widget and user ids stay 0 unless the query was registered in queries; 0
                    // disables caching and names the widget "Preview Widget" in failure messages.
                    long id = 0, userId = 0, queryId = buffer.getLongLE(0), subQueryId = buffer.getLongLE(8);

                    var subQueryProgress = buffer.getUnsignedByte(16);

                    var status = buffer.getUnsignedByte(33);
                    // Stays 0 for single-source queries and is then only used by the trace line
                    // below.
                    short queryProgress;

                    // Responses for queries or sub-queries that are no longer registered, for
                    // instance after cleanUp, are ignored entirely.
                    if (queryStatuses.containsKey(queryId) && queryStatuses.get(queryId).containsKey(subQueryId)) {
                        var succeed = true;
                        queryProgress = 0;

                        if (compositeQueryTrackers.containsKey(queryId)) {
                            compositeQueryTrackers.get(queryId).put(subQueryId, subQueryProgress);
                            // Overall progress is the sum of reported sub-query progress divided
                            // by the number of registered sub-queries, using integer division.
                            // With three sub-queries reporting 100, 100 and 40, the result is 240
                            // / 3 = 80; a sub-query that hasn't reported yet counts as 0.
                            queryProgress = CommonUtil.getShort(compositeQueryTrackers.get(queryId).values().stream().mapToInt(CommonUtil::getInteger).sum() / queryStatuses.get(queryId).size());

                            // Only the copy forwarded to sessions is capped at 100; the tracker
                            // keeps the raw value, and the completion check uses that value.
                            buffer.setUnsignedByte(16, queryProgress >= 100 ? (short) 100 : queryProgress);

                            queryTrackers.put(queryId, queryProgress);
                        } else {
                            // With a single source group, the sub-query's own progress is the
                            // query's progress.
                            queryTrackers.put(queryId, subQueryProgress);
                        }

                        if (queries.containsKey(queryId)) {
                            // The regex escapes the pipes so that the literal "``||``" separator
                            // is split. Token 0 is the widget id and token 1 the user id, and only
                            // positive values are taken.
                            var tokens = queries.get(queryId).split("``\\|\\|``");

                            if (CommonUtil.getLong(tokens[0]) > 0) {
                                id = CommonUtil.getLong(tokens[0]);
                            }

                            if (CommonUtil.getLong(tokens[1]) > 0) {
                                userId = CommonUtil.getLong(tokens[1]);
                            }
                        }

                        // Status 0 marks a failed sub-query. The error text sits between offset 38
                        // and 38 plus the length stored at offset 34.
                        if (status == 0) {
                            var messageLenPos = 38;
                            // With an error length of 12, messageLen is 50 and the text is read
                            // from bytes 38 to 50. The response counts as failed only if the
                            // buffer ends there, meaning it has fewer than 51 bytes; one that
                            // carries data after the message still counts as succeed.
                            var messageLen = messageLenPos + buffer.getIntLE(34);

                            var error = buffer.getString(38, messageLen);

                            if (buffer.length() < messageLen + 1) {
                                succeed = false;
                            }

                            queryStatuses.get(queryId).put(subQueryId, error);

                            vertx.eventBus().send("user.notification", new JsonObject().put("copy.required", false).put("event.type", "visualization.render").put("message", String.format("Failed to execute query for widget %s, Possible reason: %s", id > 0 ? WidgetConfigStore.getStore().getItem(id).getString("visualization.name") : "Preview Widget", error)).put("status", "fail"));
                        } else {
                            queryStatuses.get(queryId).put(subQueryId, "succeed");
                        }

                        EventBusConstants.updateEvent(queryId, String.format("Event received with query id %d with status %s and progress %d, overall progress %d at %s", subQueryId, status, subQueryProgress, queryProgress, DateTimeUtil.timestamp()));

                        // Caching is switched off for this response when the sub-query context has
                        // a true "cache" flag, has the stream category, or has either availability
                        // time series type; without a widget id this check is skipped, because
                        // caching can't happen anyway.
                        if (id > 0 && subQueries.containsKey(subQueryId) && ((subQueries.get(subQueryId).containsKey("cache") && subQueries.get(subQueryId).getBoolean("cache"))
                                || (subQueries.get(subQueryId).containsKey("visualization.category") && subQueries.get(subQueryId).getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.STREAM.getName()))
                                || (subQueries.get(subQueryId).containsKey("visualization.type") && (subQueries.get(subQueryId).getString("visualization.type").equalsIgnoreCase("Application Availability Time Series") || subQueries.get(subQueryId).getString("visualization.type").equalsIgnoreCase("Availability Time Series")))))

                        {
                            cacheItem = false;
                        }

                        // Only sub and streaming requests register sessions, so results of other
                        // requests are not pushed to the UI from here.
                        if (sessions.containsKey(queryId)) {
                            publish(queryId, subQueryId, subQueryProgress, buffer);
                        }

                        // The tracker was written just above, so this lookup always finds the
                        // current overall progress.
                        if ((queryTrackers.get(queryId) >= 100)) {
                            // Each status other than "succeed" adds one line, including an empty
                            // line for a sub-query still pending, so the error text lists the
                            // failures of every sub-query.
                            queryStatuses.get(queryId).forEach((key, value) -> {
                                if (!value.equalsIgnoreCase("succeed")) {
                                    this.builder.append(value).append(GlobalConstants.NEW_LINE);
                                }
                            });

                            // Success or failure is decided by the response that completed the
                            // query, not by the statuses of earlier sub-queries.
                            if (succeed) {
                                vertx.eventBus().send("event.succeed", new JsonObject().put("copy.required", false).put("error", builder.toString()).put("event.id", queryId));
                            } else {
                                vertx.eventBus().send("event.fail", new JsonObject().put("copy.required", false).put("event.id", queryId).put("error", builder.toString()));
                            }

                            builder.setLength(0);

                            // Results are cached only with caching enabled, a known widget and no
                            // exclusion from the sub-query context.
                            if (VisualizationConstants.VISUALIZATION_CACHING_ENABLED && id > 0 && cacheItem) {
                                if (succeed) {
                                    // The buffer holds only this final response, so only queries
                                    // with exactly one sub-query store it; composite results are
                                    // never cached here.
                                    if (queryStatuses.get(queryId).size() == 1) {
                                        for (var key : sessions.get(queryId).keySet()) {
                                            // The part of each session key before "§" is the
                                            // session id, so each receiving session gets its own
                                            // cache entry with the same bytes.
                                            cachedItems.computeIfAbsent(id, value -> new HashMap<>()).computeIfAbsent(userId, value -> new HashMap<>()).put(key.split("§")[0], buffer.getBytes());
                                        }
                                    }
                                } else {
                                    // A failed completion evicts the cached result of each
                                    // receiving session, so a stale result isn't served for a
                                    // widget that now fails.
                                    for (var key : sessions.get(queryId).keySet()) {
                                        if (cachedItems.containsKey(id) && cachedItems.get(id).containsKey(userId)) {
                                            cachedItems.get(id).get(userId).remove(key.split("§")[0]);
                                        }
                                    }
                                }
                            }

                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace("Visualization Response time taken:" + (System.currentTimeMillis() - queryExecutionTicks.get(queryId)) + " ms for query id:" + queryId);
                            }

                            // After cleanUp the query no longer exists in queryStatuses, so any
                            // later response for it stops at the registration check.
                            cleanUp(queryId);

                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace("Query Stats:" + new JsonObject().put("running.queries", queryStatuses.size()).put("running.sub.queries", subQueries.size()).put("cache.items", cachedItems.size()).put("query.trackers", queryTrackers.size()).put("composite.query.trackers", compositeQueryTrackers.size()).put("query.tickers", queryTickers.size()).put("queries", queries.size()).put("query.execution.ticks", queryExecutionTicks.size()).put("query.sessions", sessions.size()));
                            }
                        }

                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            });

            // The body is the query id to abort. Errors are published for each registered
            // sub-query before the query's state is cleared.
            vertx.eventBus().localConsumer("visualization.query.abort", message -> {
                try {
                    if (message.body() != null) {
                        if (queryStatuses.containsKey(message.body())) {
                            for (var subId : queryStatuses.get(message.body()).keySet()) {
                                Bootstrap.vertx().eventBus().publish("datastore.query.response", CodecUtil.compress(VisualizationConstants.packError(String.format("Query aborted. Possible reason: %s", "Execution time limit reached"), (long) message.body(), subId).getBytes()));
                                Bootstrap.vertx().eventBus().publish("visualization.response", CodecUtil.compress(VisualizationConstants.packError(String.format("Query aborted. Possible reason: %s", "Execution time limit reached"), (long) message.body(), subId).getBytes()));
                            }
                        }

                        // The published errors are delivered asynchronously, after cleanUp has
                        // run, so this verticle's own response handler ignores them while other
                        // listeners still receive them.
                        cleanUp((Long) message.body());
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            });

            // Main render entry, on the address named by "event.type" in the verticle config.
            vertx.eventBus().localConsumer(config().getString("event.type"), message -> {
                // A fresh event id is used unless the request supplies "query.id". The AtomicLong
                // holder lets the lambdas below read the final value.
                var queryId = new AtomicLong(CommonUtil.newEventId());

                try {
                    var found = false;
                    var request = (JsonObject) message.body();

                    if (request.containsKey("query.id")) {
                        queryId.set(request.getLong("query.id"));
                    }

                    if (MotadataConfigUtil.devMode()) {
                        vertx.eventBus().publish("visualization.render.test",
                                new JsonObject().put(CommonUtil.getString(request.getLong("id")), queryId.get()));
                    }

                    var user = UserConfigStore.getStore().getItemByValue("user.name", request.getString("user.name"));

                    // An empty timeline is dropped so that it doesn't overwrite the saved widget's
                    // timeline in the merge below.
                    if (request.containsKey("visualization.timeline") && request.getJsonObject("visualization.timeline").isEmpty()) {
                        request.remove("visualization.timeline");
                    }

                    JsonObject widget;

                    if (request.containsKey("id") && request.getLong("id") > 0) {
                        // The request's data sources are removed before merging, so a saved widget
                        // keeps its stored data sources while other request fields override the
                        // saved ones.
                        request.remove("visualization.data.sources");

                        widget = WidgetConfigStore.getStore().getItem(request.getLong("id")).mergeIn(request);
                    } else {
                        widget = request;
                    }

                    // A cache hit needs caching enabled, a positive widget id and a stored result
                    // for this widget, user and session.
                    if (VisualizationConstants.VISUALIZATION_CACHING_ENABLED &&
                            request.getLong("id") > 0 && cachedItems.containsKey(request.getLong("id")) && cachedItems.get(request.getLong("id")).containsKey(user.getLong("id")) && cachedItems.get(request.getLong("id")).get(user.getLong("id")).containsKey(request.getString("session-id"))) {
                        found = true;
                    }

                    // Requests without "event.type" and "pagination.query" are sub requests; only
                    // these register a session, statuses and a ticker.
                    boolean sub = !request.containsKey("event.type") && !request.containsKey("pagination.query");

                    // Streaming requests always run a live query, even when a cached result
                    // exists.
                    if (VisualizationConstants.VISUALIZATION_CACHING_ENABLED && found && !request.containsKey("visualization.streaming")) {
                        // The UI is told the new query id first, so it can match the render action
                        // that follows.
                        EventBusConstants.publish(request.getString("session-id"), "ui.notification.widget.query.id", new JsonObject().put("ui.event.uuid", request.getString("ui.event.uuid")).put("compression.type", (byte) 0).put(CommonUtil.getString(request.getLong("id")), queryId.get()));

                        var buffer = Buffer.buffer(cachedItems.get(request.getLong("id")).get(user.getLong("id")).get(request.getString("session-id")));

                        try {
                            // The cached bytes start with the query id of the run that produced
                            // them; overwriting the first 8 bytes tags the reply with the current
                            // id.
                            buffer.setLongLE(0, queryId.get());
                        } catch (Exception exception) {
                            LOGGER.error(exception);
                        }

                        EventBusConstants.publish(request.getString("session-id"), "ui.action.visualization.render", new JsonObject().put("ui.event.uuid", request.getString("ui.event.uuid")).mergeIn(request.getLong("id") > 0 ? WidgetConfigStore.getStore().getItem(request.getLong("id")) : request).put("compression.type", (byte) 0).put("result", buffer.getBytes()));
                        // Clears anything registered under this id; on a cache hit nothing else
                        // tracks it.
                        cleanUp(queryId.get());
                    } else {
                        // Each entry in "sessions" has the form "sessionId§uiEventUuid", and every
                        // listed session is registered as a receiver of this one query.
                        if (request.containsKey("visualization.streaming") && request.containsKey("sessions")) {
                            // The session list is taken out of the request so the per-session
                            // copies and forwarded requests don't carry it.
                            var sessions = (JsonArray) request.remove("sessions");
                            queryStatuses.computeIfAbsent(queryId.get(), value -> new HashMap<>());
                            queryExecutionTicks.computeIfAbsent(queryId.get(), value -> DateTimeUtil.currentMilliSeconds());

                            sessions.forEach(key -> {
                                var tokens = CommonUtil.getString(key).split("§");

                                EventBusConstants.publish(tokens[0], "ui.notification.widget.query.id", new JsonObject().put("ui.event.uuid", tokens[1]).put("compression.type", (byte) 0).put(CommonUtil.getString(request.getLong("id")), queryId.get()));
                                this.sessions.computeIfAbsent(queryId.get(), value -> new HashMap<>()).put(tokens[0] + "§" + tokens[1], new JsonObject().mergeIn(request).put("ui.event.uuid", tokens[1]).put("session-id", tokens[0]));
                            });
                        } else if (sub) {
                            EventBusConstants.publish(request.getString("session-id"), "ui.notification.widget.query.id", new JsonObject().put("ui.event.uuid", request.getString("ui.event.uuid")).put("compression.type", (byte) 0).put(CommonUtil.getString(request.getLong("id")), queryId.get()));

                            // The request copy stored here is what publish falls back to for
                            // previews without a saved widget id.
                            sessions.computeIfAbsent(queryId.get(), value -> new HashMap<>()).put(request.getString("session-id") + "§" + request.getString("ui.event.uuid"), new JsonObject().mergeIn(request));

                            queryStatuses.computeIfAbsent(queryId.get(), value -> new HashMap<>());
                            queryExecutionTicks.computeIfAbsent(queryId.get(), value -> DateTimeUtil.currentMilliSeconds());
                        }

                        DateTimeUtil.buildTimeline(widget, request, user);

                        // Read after DateTimeUtil.buildTimeline has run on the widget; a missing
                        // or non-positive duration takes the "Invalid time line" branch.
                        var timeline = widget.getJsonObject("visualization.timeline");

                        if (timeline.containsKey("duration") && timeline.getLong("duration") > 0) {
                            if (sub) {
                                // The widget and user ids are stored together with the ticker, so
                                // the response path can cache the result and name the widget, and
                                // the timer can abort the query.
                                queries.put(queryId.get(), request.getLong("id") + "``||``" + user.getLong("id"));
                                queryTickers.put(queryId.get(), VisualizationConstants.INTERVAL_SECONDS);
                            }

                            var dataSources = widget.getJsonArray("visualization.data.sources");

                            // Application availability widgets build their data sources from the
                            // "app.process" selection instead of the stored list.
                            if (widget.containsKey("visualization.type") && (widget.getString("visualization.type").equalsIgnoreCase("Application Availability") || widget.getString("visualization.type").equalsIgnoreCase("Application Availability Time Series"))) {
                                dataSources = getApplicationStatusDataSources(widget, widget.getString("visualization.type"));
                            }

                            if (!dataSources.isEmpty()) {
                                // Source types are collapsed into groups, and more than one group
                                // makes a composite query. For example, METRIC plus LOG gives two
                                // groups, while two METRIC sources give one. CONFIG_METRIC,
                                // STATIC_METRIC and EVENT_HISTORY belong to no group but are still
                                // dispatched below.
                                var sources = new HashSet<String>();

                                for (int index = 0; index < dataSources.size(); index++) {
                                    var json = dataSources.getJsonObject(index);
                                    switch (VisualizationConstants.VisualizationDataSource.valueOfName(json.getString("type"))) {
                                        case METRIC, CORRELATION_WORKLOG ->
                                                sources.add(VisualizationConstants.VisualizationDataSource.METRIC.getName());
                                        case TRAP, TRAP_ACKNOWLEDGEMENT, TRAP_FLAP, LOG, AUDIT, USER_NOTIFICATION,
                                                POLICY, POLICY_STREAM, POLICY_TRIGGER_TICK, POLICY_ACKNOWLEDGEMENT,
                                                POLICY_RESULT, POLICY_FLAP, FLOW, COMPLIANCE, HEALTH_METRIC,
                                                RUNBOOK_WORKLOG, CORRELATED_METRIC ->
                                                sources.add(VisualizationConstants.VisualizationDataSource.LOG.getName());
                                        case AVAILABILITY, STATUS_FLAP ->
                                                sources.add(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName());
                                        case COMPLIANCE_TRAIL, COMPLIANCE_STATS_ENTITY, COMPLIANCE_STATS_POLICY ->
                                                sources.add(VisualizationConstants.VisualizationDataSource.COMPLIANCE.getName());
                                    }
                                }

                                if (sources.size() > 1) {
                                    compositeQueryTrackers.put(queryId.get(), new HashMap<>());
                                }

                                for (int index = 0; index < dataSources.size(); index++) {
                                    var json = dataSources.getJsonObject(index);

                                    long subId = 0;

                                    // The request's "sub.query.id" is reused for every source
                                    // except POLICY_TRIGGER_TICK; otherwise each source gets a
                                    // fresh id.
                                    if (request.containsKey("sub.query.id") && !json.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.POLICY_TRIGGER_TICK.getName())) {
                                        if (request.containsKey("sub.query.id")) {
                                            subId = request.getLong("sub.query.id");
                                        }
                                    } else {
                                        subId = CommonUtil.newEventId();
                                    }

                                    // Registers a pending status and an empty context placeholder.
                                    // Without this, responses for the sub-query would be ignored,
                                    // as they are for non-sub requests.
                                    if (sub && queryStatuses.containsKey(queryId.get())) {
                                        queryStatuses.get(queryId.get()).put(subId, "");
                                        subQueries.put(subId, new JsonObject());
                                    }

                                    if (request.containsKey("instance")) {
                                        json.put("instance", request.getString("instance", ""));
                                    }

                                    // Each source is sent alone as the widget's only data source,
                                    // together with the composite flags and both ids. The widget
                                    // object itself is overwritten each pass, so afterwards it
                                    // holds the last source; EVENT_HISTORY requests carry no
                                    // composite flags.
                                    switch (VisualizationConstants.VisualizationDataSource.valueOfName(json.getString("type"))) {
                                        case METRIC, CORRELATION_WORKLOG, CONFIG_METRIC -> vertx.eventBus().send("visualization.metric.render", new JsonObject().mergeIn(widget.put("visualization.data.sources", new JsonArray().add(json))).put("composite.query", sources.size() > 1).put("composite.query.size", sources.size()).put("query.id", queryId.get()).put("sub.query.id", subId));
                                        case TRAP, TRAP_ACKNOWLEDGEMENT, TRAP_FLAP, LOG, AUDIT, USER_NOTIFICATION,
                                                POLICY, POLICY_STREAM, POLICY_TRIGGER_TICK, POLICY_ACKNOWLEDGEMENT,
                                                POLICY_RESULT, POLICY_FLAP, FLOW, COMPLIANCE, HEALTH_METRIC, RUNBOOK_WORKLOG, CORRELATED_METRIC, STATIC_METRIC -> vertx.eventBus().send("visualization.event.render", new JsonObject().mergeIn(widget.put("visualization.data.sources", new JsonArray().add(json))).put("composite.query", sources.size() > 1).put("composite.query.size", sources.size()).put("query.id", queryId.get()).put("sub.query.id", subId));
                                        case AVAILABILITY, STATUS_FLAP -> vertx.eventBus().send("visualization.availability.render", new JsonObject().mergeIn(widget.put("visualization.data.sources", new JsonArray().add(json))).put("composite.query", sources.size() > 1).put("composite.query.size", sources.size()).put("query.id", queryId.get()).put("sub.query.id", subId));
                                        case COMPLIANCE_TRAIL, COMPLIANCE_STATS_ENTITY, COMPLIANCE_STATS_POLICY -> vertx.eventBus().send("visualization.compliance.render", new JsonObject().mergeIn(widget.put("visualization.data.sources", new JsonArray().add(json))).put("composite.query", sources.size() > 1).put("composite.query.size", sources.size()).put("query.id", queryId.get()).put("sub.query.id", subId));
                                        case EVENT_HISTORY -> vertx.eventBus().send("visualization.event.history.render", new JsonObject().mergeIn(widget.put("visualization.data.sources", new JsonArray().add(json))).put("query.id", queryId.get()).put("sub.query.id", subId));
                                    }

                                }

                            } else {
                                // Registers the sentinel sub-query id -1, so the error response
                                // sent with sub id -1 passes the registration check in the
                                // response handler and completes the query.
                                queryStatuses.get(queryId.get()).put(CommonUtil.getLong(-1), "");

                                VisualizationConstants.send(widget.getString("visualization.category"), widget.getString("visualization.type"), null, String.format("Failed to execute query for widget %s, Possible reason: %s", widget.getLong("id") > 0 ? widget.getString("visualization.name") : "Preview Widget", "Invalid data source"), queryId.get(), -1L, LOGGER, "visualization.response");
                            }

                        } else {
                            // Same sentinel registration as above, used for a timeline without a
                            // positive duration.
                            queryStatuses.get(queryId.get()).put(CommonUtil.getLong(-1), "");

                            VisualizationConstants.send(widget.getString("visualization.category"), widget.getString("visualization.type"), null, String.format("Failed to execute query for widget %s, Possible reason: %s", widget.getLong("id") > 0 ? widget.getString("visualization.name") : "Preview Widget", "Invalid time line"), queryId.get(), -1L, LOGGER, "visualization.response");

                        }
                    }

                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            });

            // Writes event rows to "<ui.event.uuid>.csv" in the uploads directory, then tells the
            // requesting session the file is ready.
            vertx.eventBus().localConsumer("event.log.export", message -> {
                try {
                    var request = (JsonObject) message.body();
                    var user = UserConfigStore.getStore().getItemByValue("user.name", request.getString("user.name"));

                    var format = DateTimeUtil.getDateFormat(user.getJsonObject("user.preferences").getString("user.preference.date.time.format"), user);

                    JsonObject value;

                    // Callers may pass an already unpacked JSON result or the packed binary
                    // result, which is unpacked here.
                    if (request.containsKey("unpacked")) {
                        value = request.getJsonObject("result");
                    } else {
                        value = VisualizationConstants.unpack(Buffer.buffer(request.getBinary("result")), LOGGER, false, null, false, true);
                    }

                    if (value != null) {
                        // The file name comes from the request, so resolveUploadFile checks that
                        // it stays inside the uploads directory before the file is opened.
                        var writer = new CSVWriterBuilder(new FileWriter(resolveUploadFile(request.getString("ui.event.uuid").trim() + ".csv"))).withSeparator(',').withLineEnd("\n").build();

                        JsonArray extraColumns = null;
                        if (request.containsKey("visualization.extra.columns")) {
                            extraColumns = request.getJsonArray("visualization.extra.columns");
                        }
                        // The header is Time, Message and one column per requested extra column;
                        // the same cells array is reused for every row.
                        int i = 0;
                        String[] cells;
                        if (extraColumns != null) {
                            cells = new String[2 + extraColumns.size()];
                        } else {
                            cells = new String[2];
                        }
                        cells[i++] = "Time";
                        cells[i++] = "Message";
                        if (extraColumns != null && !extraColumns.isEmpty()) {
                            for (int j = 0; j < extraColumns.size(); j++) {
                                cells[i++] = CommonUtil.getString(extraColumns.getValue(j));
                            }
                        }

                        writer.writeNext(cells, true);

                        if (value.getJsonArray("result") != null) {
                            var result = value.getJsonArray("result");

                            for (var index = 0; index < result.size(); index++) {
                                if (result.getJsonObject(index) != null) {
                                    var row = result.getJsonObject(index);

                                    // Rows with an empty message are skipped.
                                    if (!row.getString("message^value", "").isEmpty()) {
                                        i = 0;
                                        cells[i++] = format.format(new Date(row.getLong("Timestamp", DateTimeUtil.currentSeconds())));
                                        cells[i++] = row.getString("message^value", "");
                                        if (extraColumns != null && !row.getString("event^value", "").isEmpty()) {
                                            // The extra columns are read from the row after
                                            // extractEvent has been given the row's event bytes.
                                            VisualizationConstants.extractEvent(Buffer.buffer(row.getBinary("event^value")), row, null, null, LOGGER);
                                            for (int j = 0; j < extraColumns.size(); j++) {
                                                cells[i++] = CommonUtil.getString(row.getValue(extraColumns.getString(j), ""));
                                            }
                                        } else {
                                            // rows without event data leave the extra columns blank
                                            while (i < cells.length) {
                                                cells[i++] = "";
                                            }
                                        }
                                        writer.writeNext(cells, true);
                                    }
                                    // Flushes after every row, whether or not the row was written.
                                    writer.flushQuietly();
                                }
                            }

                            writer.flushQuietly();
                            // The ready notification is sent only when the unpacked value has a
                            // "result" array; otherwise the file keeps only its header and no
                            // notification is sent.
                            EventBusConstants.publish(request.getString("session-id"), "ui.notification.csv.export.ready", new JsonObject().put("file.name", request.getString("ui.event.uuid").trim() + ".csv").put("status", "succeed").put("ui.event.uuid", request.getString("ui.event.uuid")));
                        }
                        writer.close();
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            });

            vertx.eventBus().localConsumer("datastore.acknowledgement", message -> {
                try {
                    if (message.body() != null) {
                        var queryId = (Long) message.body();

                        // An acknowledgement restores the full ticker only for queries still
                        // counting down; it never revives a query that was already aborted or
                        // cleaned up.
                        if (queryTickers.containsKey(queryId)) {
                            queryTickers.put(queryId, VisualizationConstants.INTERVAL_SECONDS);
                        }
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            }).exceptionHandler(LOGGER::error);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        promise.complete();
    }

    /**
     * Pushes the current response to every session registered for the query. When the sub-query
     * has a context, it is merged over the saved widget config, or over the session's request copy
     * for previews, so the UI renders with the sub-query's settings.
     */
    private void publish(long queryId, long subQueryId, short subQueryProgress, Buffer buffer) {
        if (subQueries.containsKey(subQueryId)) {
            if (subQueries.get(subQueryId).containsKey("visualization.type") && !subQueries.get(subQueryId).getString("visualization.type").equalsIgnoreCase("Application Availability Time Series") && !subQueries.get(subQueryId).getString("visualization.type").equalsIgnoreCase("Availability Time Series")) {
                subQueries.get(subQueryId).remove("visualization.timeline");
            }

            // Session keys split on "§" into the session id, which is the publish target, and the
            // UI event uuid carried in the payload.
            sessions.get(queryId).forEach((key, value) -> EventBusConstants.publish(key.split("§")[0], "ui.action.visualization.render", new JsonObject().put("ui.event.uuid", key.split("§")[1]).mergeIn(value.getLong("id") > 0 ? WidgetConfigStore.getStore().getItem(value.getLong("id")).mergeIn(subQueries.get(subQueryId)) : value.mergeIn(subQueries.get(subQueryId))).put("compression.type", (byte) 0).put("result", buffer.getBytes())));

        } else {
            sessions.get(queryId).forEach((key, value) -> EventBusConstants.publish(key.split("§")[0], "ui.action.visualization.render", new JsonObject().put("ui.event.uuid", key.split("§")[1]).mergeIn(value.getLong("id") > 0 ? WidgetConfigStore.getStore().getItem(value.getLong("id")) : value).put("compression.type", (byte) 0).put("result", buffer.getBytes())));
        }

        // The context is dropped when this sub-query reports 100 or more, whatever the overall
        // progress.
        if (subQueryProgress >= 100) {
            subQueries.remove(subQueryId);
        }
    }

    /**
     * Resolves the name under the uploads directory and normalizes it. Names that leave the
     * directory, such as "../report.csv", or that resolve to the directory itself, are rejected
     * with an IOException. Path.startsWith compares whole name elements, so a sibling like
     * "uploads2" does not pass.
     */
    private static String resolveUploadFile(String fileName) throws IOException {
        Path base = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads").toAbsolutePath().normalize();
        Path file = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName).toAbsolutePath().normalize();

        if (!file.startsWith(base) || file.equals(base)) {
            throw new IOException("Invalid export file name: " + fileName);
        }

        return file.toString();
    }

    /**
     * Removes the query from every per-query map, and the context of each sub-query in its status
     * map. Cached results are left alone, and unknown ids have no effect.
     */
    private void cleanUp(long queryId) {
        queryTrackers.remove(queryId);

        if (queryStatuses.containsKey(queryId)) {
            queryStatuses.remove(queryId).keySet().forEach(subQueries::remove);
        }
        queries.remove(queryId);
        queryTickers.remove(queryId);
        sessions.remove(queryId);
        queryExecutionTicks.remove(queryId);
        compositeQueryTrackers.remove(queryId);
    }

    /**
     * Groups the "app.process" entries by object type into process and service names. For each
     * type present, it copies the matching data source templates, filtered to those names. The
     * time series type uses the ".availability.statistics" templates and emits each one three
     * times, for the last day, the last 7 days and the last 15 days. With no process or service
     * entries the result is empty, and the caller reports an invalid data source.
     */
    private JsonArray getApplicationStatusDataSources(JsonObject widget, String visualizationType) {
        var sources = new HashSet<String>();

        var dataSources = new JsonArray();

        var processes = new JsonArray();
        var services = new JsonArray();

        if (widget.containsKey("app.process") && !widget.getJsonObject("app.process").isEmpty()) {
            widget.getJsonObject("app.process").getMap().values().forEach(value -> {
                var object = JsonObject.mapFrom(value);
                if (object.getString("object.type").equalsIgnoreCase("system.process")) {
                    sources.add("system.process");
                    processes.add(object.getString("object.name"));
                } else if (object.getString("object.type").equalsIgnoreCase("system.service")) {
                    sources.add("system.service");
                    services.add(object.getString("object.name"));
                }
            });
        }

        sources.forEach(key ->
        {
            JsonArray source;

            if ("Application Availability Time Series".equalsIgnoreCase(visualizationType)) {
                source = (JsonArray) VisualizationConstants.VISUALIZATION_APP_DATA_SOURCES.get(key + ".availability.statistics").getValue("visualization.data.sources");
            } else {
                source = (JsonArray) VisualizationConstants.VISUALIZATION_APP_DATA_SOURCES.get(key).getValue("visualization.data.sources");
            }

            for (int index = 0; index < source.size(); index++) {
                // A new filter object is built per template entry, so each data source gets its
                // own include group with a single IN condition.
                var filter = new JsonObject("{\"data.filter\":{\"operator\":\"and\",\"filter\":\"include\",\"groups\":[{\"filter\":\"include\",\"operator\":\"and\",\"conditions\":[]}]}}");

                if (key.equalsIgnoreCase("system.process")) {
                    filter.getJsonObject("data.filter").getJsonArray("groups").getJsonObject(0).getJsonArray("conditions").add(new JsonObject().put("operand", key).put("operator", DatastoreConstants.ConditionGroup.IN.getName()).put("value", processes));
                } else {
                    filter.getJsonObject("data.filter").getJsonArray("groups").getJsonObject(0).getJsonArray("conditions").add(new JsonObject().put("operand", key).put("operator", DatastoreConstants.ConditionGroup.IN.getName()).put("value", services));
                }

                var json = (JsonObject) source.getValue(index);

                json.put("filters", filter);

                if (visualizationType.equalsIgnoreCase("Application Availability Time Series")) {
                    dataSources.add(new JsonObject().mergeIn(json).put("visualization.timeline", new JsonObject().put("relative.timeline", VisualizationConstants.VisualizationTimeline.LAST_DAY.getName())));
                    dataSources.add(new JsonObject().mergeIn(json).put("visualization.timeline", new JsonObject().put("relative.timeline", VisualizationConstants.VisualizationTimeline.LAST_7_DAYS.getName())));
                    dataSources.add(new JsonObject().mergeIn(json).put("visualization.timeline", new JsonObject().put("relative.timeline", VisualizationConstants.VisualizationTimeline.LAST_15_DAYS.getName())));
                } else {
                    dataSources.add(json);
                }

            }

        });
        return dataSources;
    }

}
