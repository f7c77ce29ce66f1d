/*
 * Runs as a Vert.x verticle that turns visualization requests into datastore read queries or
 * availability-cache lookups, then routes the datastore's replies back to requesters. Start-up
 * first fetches metric column mappings over the event bus; the reply handler then registers the
 * request consumer, the response consumer, the change-notification consumers and an abort timer.
 * The request consumer qualifies entities for each data point, builds a sub-query context, records
 * it in the instance maps keyed by query id and sub-query id, and dispatches it. The response
 * consumer reads progress and status from each binary reply, merges custom, child and streaming
 * results, publishes them, and calls cleanUp once overall progress reaches 100. Non-P0 datastore
 * queries pass through send, which holds them in a queue while the running count equals the
 * configured queue size.
 */
package com.ixnemex.visualization;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.TagCacheStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.store.WidgetConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class VisualizationAvailabilityManager extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(VisualizationAvailabilityManager.class, "visualization", "Visualization Availability Manager");

    /**
     * Metric column name mapped to a JSON mapping whose "mapper.plugin.ids" array supplies plugin
     * ids for a data point. It is seeded from the "metric-columns" object in the start-up reply
     * and patched by "column.mapper.update" events. Status-flap reports also look up keys of the
     * form "<data point>~duration" here.
     */
    private final JsonObject metricColumns = new JsonObject();

    /*
        Query id
        Sub Query id
        Status[succeed/error message]
     */
    private final Map<Long, Map<Long, String>> queryStatuses = new HashMap<>();

    /**
     * Sub-query id mapped to the context built when that sub-query was dispatched, carrying fields
     * such as "visualization.category", "event.type" and "join.result" that the response consumer
     * reads. An entry is removed when its raw progress reaches 100, by either cleanUp overload, or
     * when a custom query is cleared.
     */
    private final Map<Long, JsonObject> subQueries = new HashMap<>();

    /**
     * Query id mapped to the request event, holding only the first data source; response handling
     * passes it to unpack and reads flags such as "publish.sub.query.progress", "join.alias" and
     * "composite.query" from it.
     */
    private final Map<Long, JsonObject> queryContexts = new HashMap<>();

    /**
     * Query id mapped to "<widget id>``||``<user id>"; the response consumer reads token 0 as the
     * widget id for failure notices. The timer treats an id absent from this map as finished when
     * pruning runningQueries.
     */
    private final Map<Long, String> queries = new HashMap<>();

    /**
     * Marks queries whose request carried "visualization.streaming"; inner map is sub-query id to
     * "yes". With more than one sub-query each sub-query's final reply is published, with one the
     * reply is published at completion.
     */
    private final Map<Long, Map<Long, String>> streamingQueries = new HashMap<>();

    /**
     * Overall progress per query, 0 to 100 or above; a value of 100 or more triggers completion
     * handling and cleanUp.
     */
    private final Map<Long, Short> queryTrackers = new HashMap<>();

    /**
     * Last accepted progress per sub-query of a query. It rejects replies whose progress is lower
     * than the stored one and supplies the values averaged into the overall progress.
     */
    private final Map<Long, Map<Long, Short>> subQueryTrackers = new HashMap<>();

    /**
     * For custom queries (joins, maps, pagination, event history, replaceable columns, status-flap
     * reports) holds sub-query id as a string mapped to its latest unpacked result. Sub-query
     * results wait here until every entry reports completion, then go to the metric response
     * processor together.
     */
    private final Map<Long, Map<String, JsonObject>> customQueries = new HashMap<>();

    /**
     * Sub-query ids whose context is used when forwarding a combined custom result; the first
     * element is the one forwarded, and the others are cleaned up afterwards.
     */
    private final Map<Long, List<Long>> customSubQueries = new HashMap<>();

    /**
     * Child visualization categories still to render for a query, in order; the head is the
     * category the current reply is labelled with, and removeFirst advances to the next.
     */
    private final Map<Long, List<String>> childQueries = new HashMap<>();

    /**
     * Query ids dispatched through send(id, event) and counted against the metric query queue
     * size; an id is added once per dispatched event, so it can appear more than once.
     */
    private final List<Long> runningQueries = new ArrayList<>();

    /**
     * FIFO of query ids waiting for a free slot; an id is appended once for each queued event,
     * matching the events held in queuedQueryContexts.
     */
    private final List<Long> queuedQueries = new ArrayList<>();

    /**
     * Every known object id, used directly as the qualified object set for the default user; kept
     * current by ADD_OBJECT and DELETE_OBJECT notifications.
     */
    private final Set<Integer> objectIds = new HashSet<>();

    /**
     * Per queued query id a JSON object {"events": [...]} with its waiting datastore events in
     * arrival order; the entry is dropped when its list empties.
     */
    private final Map<Long, JsonObject> queuedQueryContexts = new HashMap<>();

    /**
     * Seconds left before a query is aborted; set to INTERVAL_SECONDS at dispatch for requests
     * that carry "event.type", reset by datastore acknowledgements and lowered by 30 on each timer
     * tick.
     */
    private final Map<Long, Integer> queryTickers = new HashMap<>();

    /**
     * Reused buffer collecting the non-succeed statuses of a completed query; it is cleared with
     * setLength(0) after each completion so errors do not leak into the next query.
     */
    private final StringBuilder builder = new StringBuilder();

    /**
     * On a collector boot the promise is failed. Otherwise the metric column request is sent and
     * every consumer except the acknowledgement one, plus the timer, is registered inside its
     * reply handler, so none of them exist until a successful reply arrives; a failed reply
     * registers nothing. The promise is completed without waiting for that reply.
     */
    @Override
    public void start(final Promise<Void> promise) throws Exception {


        try {

            if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.COLLECTOR) {

                promise.fail("failed to start visualization availability manager, reason: invalid boot sequence...");

            } else {

                // The request carries an empty body; a successful reply body is expected to be a
                // JsonObject holding a "metric-columns" object.
                Bootstrap.vertx().eventBus().request("metric.column.mapper.query", "", reply -> {


                    if (reply.succeeded()) {

                        // Seeds objectIds with every object id from the object store before any
                        // request can be served.
                        final var ids = ObjectConfigStore.getStore().getObjectIds();

                        for (int i = 0; i < ids.size(); i++) {

                            objectIds.add(ids.getInteger(i));
                        }

                        // Abort timer: each 30-second tick lowers every ticker by 30 and aborts
                        // queries that reach zero or below. For example, a ticker set to 90 with
                        // no acknowledgement reads 60, 30, then 0 and is aborted on the third
                        // tick.
                        vertx.setPeriodic(30000L, periodicTimer -> {

                            final var iterator = queryTickers.entrySet().iterator();

                            while (iterator.hasNext()) {

                                final var entry = iterator.next();

                                entry.setValue(entry.getValue() - 30);

                                if (entry.getValue() <= 0) {

                                    // The abort message is one operation byte followed by the JSON
                                    // bytes of {"query.id": id}, the same framing used for data
                                    // reads at dispatch.
                                    vertx.eventBus().send("publication.datastore.read", new JsonObject().put("copy.required", false).
                                            put("event.topic", "datastore.query ").
                                            put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.QUERY_ABORT.getName()).
                                                    appendBytes(new JsonObject().put("query.id", entry.getKey()).encode().getBytes()).
                                                    getBytes()));

                                    // An error packet for every sub-query of the aborted query is
                                    // published on "datastore.query.response", so it passes
                                    // through this verticle's own response consumer, and on
                                    // "visualization.response" for other listeners.
                                    if (queryStatuses.containsKey(entry.getKey())) {

                                        for (final var subQueryId : queryStatuses.get(entry.getKey()).keySet()) {

                                            Bootstrap.vertx().eventBus().publish("datastore.query.response", CodecUtil.compress(VisualizationConstants.packError(String.format("Query aborted. Possible reason: %s"
                                                    , "Execution time limit reached"), entry.getKey(), subQueryId).getBytes()));

                                            Bootstrap.vertx().eventBus().publish("visualization.response", CodecUtil.compress(VisualizationConstants.packError(String.format("Query aborted. Possible reason: %s"
                                                    , "Execution time limit reached"), entry.getKey(), subQueryId).getBytes()));

                                        }

                                    }

                                    // Removing the ticker means each query is aborted at most
                                    // once, even if replies keep arriving.
                                    iterator.remove();
                                }
                            }

                            // Running ids whose query has been cleaned up free their slots here;
                            // when any were removed and work is waiting, one queued event is
                            // dispatched per tick.
                            if (runningQueries.removeIf(query -> !queries.containsKey(query)) && !queuedQueries.isEmpty()) {

                                send();
                            }
                        });

                        // Mappings are merged into the existing object, so entries already patched
                        // by a column update are overwritten by the reply's values for the same
                        // key.
                        metricColumns.mergeIn(((JsonObject) reply.result().body()).getJsonObject("metric-columns"));


                        // Replies arrive compressed; after decompression fields are read at fixed
                        // offsets: query id as a little-endian long at 0, sub-query id at 8,
                        // progress as an unsigned byte at 16, status byte at 33, and for errors an
                        // int length at 34 followed by the message from 38.
                        vertx.eventBus().localConsumer("datastore.query.response", message -> {

                            try {

                                Buffer buffer = Buffer.buffer(CodecUtil.toBytes((byte[]) message.body()));

                                long widgetId = 0;

                                long queryId = buffer.getLongLE(0);

                                long subQueryId = buffer.getLongLE(8);

                                // Both progress values start from the same byte;
                                // subQueryCalculatedProgress may be rescaled for child queries and
                                // written back into the buffer, while subQueryProgress keeps the
                                // raw value used by the "== 100" checks below.
                                short subQueryCalculatedProgress = buffer.getUnsignedByte(16);


                                short subQueryProgress = buffer.getUnsignedByte(16);

                                short status = buffer.getUnsignedByte(33);

                                boolean validResult = true;


                                // Ordering guard for tracked, non-child sub-queries: the first
                                // reply seeds the tracker, later ones are accepted when their
                                // progress is not lower. For example, with 60 stored, a reply of
                                // 40 sets validResult false and is dropped entirely, while 60 or
                                // 80 is accepted and stored.
                                if (queryStatuses.containsKey(queryId) && queryStatuses.get(queryId).containsKey(subQueryId) &&
                                        !childQueries.containsKey(queryId)) {

                                    subQueryTrackers.computeIfAbsent(queryId, value -> new HashMap<>()).computeIfAbsent(subQueryId
                                            , val -> subQueryProgress);

                                    if (subQueryTrackers.get(queryId).get(subQueryId) <= subQueryProgress) {

                                        subQueryTrackers.get(queryId).put(subQueryId, subQueryProgress);

                                    } else {

                                        validResult = false;
                                    }

                                }

                                if (validResult) {

                                    // Plain path: queries that are not custom and whose sub-query
                                    // is still listed in queryStatuses; replies for unknown or
                                    // already cleaned-up sub-queries fall through and are ignored.
                                    if (!customQueries.containsKey(queryId) && queryStatuses.containsKey(queryId) && queryStatuses.get(queryId).containsKey(subQueryId)) {

                                        boolean succeeded = true;

                                        short queryProgress = 0;

                                        // Child queries scale progress by the number of child
                                        // categories still pending. With two categories, a final
                                        // reply of 100 becomes 50 and the first category is
                                        // removed; the next final reply divides by one and yields
                                        // 100.
                                        if (childQueries.containsKey(queryId)) {

                                            if (subQueryCalculatedProgress >= 100) {

                                                subQueryCalculatedProgress = CommonUtil.getShort(subQueryCalculatedProgress / childQueries.get(queryId).size());

                                                buffer.setUnsignedByte(16, subQueryCalculatedProgress);

                                                // The sub-query's status entry is removed here and
                                                // written again further down when the status is
                                                // recorded.
                                                queryStatuses.get(queryId).remove(subQueryId);

                                                // The sub-query context is switched to the child
                                                // visualization and labelled with the category just
                                                // completed, which is popped from the queue.
                                                if (subQueries.containsKey(subQueryId)) {

                                                    subQueries.get(subQueryId).put("visualization.type",
                                                            subQueries.get(subQueryId).getString("child.visualization")).
                                                            put("visualization.category", childQueries.get(queryId).removeFirst());
                                                }

                                                // When categories remain, the unpacked result is
                                                // forwarded with "child.query" set and the next
                                                // category at the head, along with the parent query
                                                // context.
                                                if (!childQueries.get(queryId).isEmpty()) {

                                                    vertx.eventBus().send("visualization.metric.response.processor",
                                                            new JsonObject().put("visualization.category", childQueries.get(queryId).getFirst()).
                                                                    put("child.query", true).put("query.context", queryContexts.get(queryId)).
                                                                    put("result", VisualizationConstants.unpack(buffer, LOGGER, false
                                                                            , null, false, true)).put("query.id", queryId));

                                                } else {

                                                    // With no categories left the entry is dropped, so
                                                    // later replies for this query skip the child branch
                                                    // and the ordering guard above applies again.
                                                    childQueries.remove(queryId);
                                                }

                                            } else {

                                                // A partial child reply is scaled the same way but
                                                // keeps the current head category instead of
                                                // removing it.
                                                subQueryCalculatedProgress = CommonUtil.getShort(subQueryCalculatedProgress / childQueries.get(queryId).size());

                                                buffer.setUnsignedByte(16, subQueryCalculatedProgress);

                                                subQueries.get(subQueryId).put("visualization.type",
                                                        subQueries.get(subQueryId).getString("child.visualization")).
                                                        put("visualization.category", childQueries.get(queryId).getFirst());
                                            }
                                        }

                                        // Stores the possibly rescaled progress, overwriting
                                        // whatever the ordering guard recorded for this sub-query.
                                        subQueryTrackers.computeIfAbsent(queryId, value -> new HashMap<>()).put(subQueryId, subQueryCalculatedProgress);

                                        // With several sub-queries the overall progress is the sum
                                        // of tracker values divided by the number of statuses;
                                        // trackers of 100 and 50 over two statuses give 75. The
                                        // buffer byte is capped at 100 but queryTrackers keeps the
                                        // uncapped value.
                                        if (queryStatuses.get(queryId).size() > 1) {

                                            queryProgress = CommonUtil.getShort(subQueryTrackers.get(queryId).values().stream().mapToInt(CommonUtil::getInteger).sum() / queryStatuses.get(queryId).size());

                                            buffer.setUnsignedByte(16, queryProgress >= 100 ? 100 : queryProgress);

                                            queryTrackers.put(queryId, queryProgress);

                                        } else {

                                            queryTrackers.put(queryId, subQueryCalculatedProgress);
                                        }


                                        // Token 0 of the stored "<widget id>``||``<user id>"
                                        // string becomes the widget id when positive; otherwise it
                                        // stays 0 and notices name a preview widget.
                                        if (queries.containsKey(queryId)) {

                                            final var tokens = queries.get(queryId).split("``\\|\\|``");

                                            if (CommonUtil.getLong(tokens[0]) > 0) {

                                                widgetId = CommonUtil.getLong(tokens[0]);
                                            }
                                        }

                                        // Status 0 marks an error reply. The message is the int at
                                        // 34 bytes long, read from offset 38; for a 20-byte
                                        // message errorLength is 58. If the buffer holds no byte
                                        // beyond that end, succeeded becomes false and the query
                                        // is later reported through "event.fail".
                                        if (status == 0) {

                                            final var errorLength = 6 + 32 + buffer.getIntLE(34);

                                            final var errorMessage = buffer.getString(38, errorLength);

                                            if (buffer.length() < errorLength + 1) {

                                                succeeded = false;

                                            }

                                            queryStatuses.get(queryId).put(subQueryId, errorMessage);

                                            // A user notification is sent for every failed
                                            // sub-query, naming the widget from WidgetConfigStore
                                            // when the widget id is positive.
                                            vertx.eventBus().send("user.notification", new JsonObject().put("copy.required", false).put("event.type", "visualization.render").
                                                    put("message", String.format("Failed to execute query for widget %s, Possible reason: %s",
                                                            widgetId > 0 ? WidgetConfigStore.getStore().getItem(widgetId).getString("visualization.name") : "Preview Widget", errorMessage)).put("status", "fail"));

                                        } else queryStatuses.get(queryId).put(subQueryId, "succeed");

                                        // Appends a progress line to the query's event record
                                        // before any publishing, so the record reflects this reply
                                        // even if publishing throws.
                                        EventBusConstants.updateEvent(queryId, String.format("Event received with query id %d with status %s and progress %d, overall progress %d at %s", subQueryId, status, subQueryCalculatedProgress, queryProgress, DateTimeUtil.timestamp()));

                                        // The sub-query context is preferred; the query context is
                                        // the fallback when the sub-query entry is already gone.
                                        if (subQueries.containsKey(subQueryId) || queryContexts.containsKey(queryId)) {

                                            final var context = subQueries.containsKey(subQueryId) ? subQueries.get(subQueryId) : queryContexts.get(queryId);

                                            // Requests that named a reply address in "event.type"
                                            // get a direct send there, by default only once the
                                            // overall progress reaches 100;
                                            // "publish.sub.query.progress" true sends every
                                            // accepted reply.
                                            if (context.containsKey("event.type")) {

                                                boolean publish = queryTrackers.get(queryId) >= 100;

                                                if (context.containsKey("publish.sub.query.progress") && context.getBoolean("publish.sub.query.progress")) {

                                                    publish = true;

                                                }

                                                if (publish) {

                                                    // With "decode.response" set to yes the unpacked
                                                    // result is put into the stored context object
                                                    // itself before sending; otherwise a fresh copy
                                                    // carries the raw bytes and the query context.
                                                    if (context.containsKey("decode.response") && context.getString("decode.response").equalsIgnoreCase("yes")) {

                                                        vertx.eventBus().send(context.getString("event.type"), context.put("query.progress",
                                                                queryTrackers.get(queryId)).put("result", VisualizationConstants.unpack(buffer, LOGGER, queryContexts.get(queryId), queryContexts.get(queryId).getBoolean("discard.dummy.rows", true))));

                                                    } else {

                                                        vertx.eventBus().send(context.getString("event.type"), new JsonObject().
                                                                mergeIn(context).put("query.context", queryContexts.get(queryId)).put("query.progress"
                                                                , queryTrackers.get(queryId)).put("result", buffer.getBytes()));
                                                    }
                                                }

                                            } else if (!streamingQueries.containsKey(queryId)) {

                                                // Without a reply address and not streaming, the
                                                // reply is published when the query context lacks
                                                // "publish.sub.query.progress", or, given Java
                                                // precedence, whenever the raw sub-query progress is
                                                // 100.
                                                if (queryContexts.get(queryId) != null && !queryContexts.get(queryId).containsKey("publish.sub.query.progress") || subQueryProgress == 100) {

                                                    vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                                }

                                                if (CommonUtil.traceEnabled())

                                                    LOGGER.trace("Response received from DB:" + VisualizationConstants.unpack(buffer, LOGGER, false, queryContexts.get(queryId), true, true));
                                            }
                                        }

                                        // Streaming queries with more than one sub-query publish
                                        // each sub-query's final reply as it arrives rather than
                                        // waiting for the whole query.
                                        if (streamingQueries.containsKey(queryId) && streamingQueries.get(queryId).size() > 1) {

                                            if (subQueryProgress == 100) {

                                                vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                            }
                                        }

                                        // Once a sub-query reports 100 its context is no longer
                                        // needed for routing; later replies with the same id fall
                                        // back to the query context.
                                        if (subQueryProgress == 100) {

                                            subQueries.remove(subQueryId);
                                        }

                                        // Completion: the running slot is freed and one queued
                                        // event dispatched, errors are gathered and the outcome
                                        // reported, single-sub-query streaming results are
                                        // published, and then all query state is cleared.
                                        if (queryTrackers.get(queryId) >= 100) {

                                            runningQueries.remove(queryId);

                                            if (!queuedQueries.isEmpty()) {

                                                send();
                                            }

                                            // Every status other than "succeed" adds a line,
                                            // including the empty placeholder of a sub-query that
                                            // never answered.
                                            queryStatuses.get(queryId).forEach((key, value) -> {
                                                if (!value.equalsIgnoreCase("succeed")) {
                                                    builder.append(value).append(GlobalConstants.NEW_LINE);
                                                }
                                            });

                                            // succeeded reflects only the reply being handled now,
                                            // so the outcome event depends on the final reply
                                            // while earlier sub-query errors travel in the "error"
                                            // text.
                                            if (succeeded) {

                                                vertx.eventBus().send("event.succeed", new JsonObject().put("copy.required", false).put("error", builder.toString()).put("event.id", queryId));

                                            } else {

                                                vertx.eventBus().send("event.fail", new JsonObject().put("copy.required", false).put("event.id", queryId).put("error", builder.toString()));
                                            }

                                            // A streaming query with exactly one sub-query
                                            // publishes its result here, at completion, instead of
                                            // in the per-sub-query branch above.
                                            if (streamingQueries.containsKey(queryId) && queryStatuses.get(queryId).size() == 1) {

                                                vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                            }

                                            // cleanUp runs after the publish steps because those
                                            // steps still read queryStatuses and streamingQueries
                                            // for this query.
                                            cleanUp(queryId);

                                            if (CommonUtil.traceEnabled()) {

                                                LOGGER.trace("Query Stats:" + new JsonObject().put("queued.background.queries", queuedQueries.size()).
                                                        put("running.queries", queryStatuses.size()).
                                                        put("running.sub.queries", subQueries.size()).
                                                        put("running.background.queries", runningQueries.size()).
                                                        put("query.trackers", queryTrackers.size()).
                                                        put("sub.query.trackers", subQueryTrackers.size()).
                                                        put("queued.background.queries.context", queuedQueryContexts.size())
                                                        .put("custom.sub.queries", customSubQueries.size())
                                                        .put("query.contexts", queryContexts.size()).
                                                        put("custom.queries", customQueries.size()).
                                                        put("child.queries", childQueries.size()).
                                                        put("queries", queries.size()).
                                                        put("streaming.queries",
                                                                streamingQueries.size()));

                                            }

                                            // Clears the shared builder so the next completed
                                            // query starts with no error lines.
                                            builder.setLength(0);
                                        }

                                    } else if (customQueries.containsKey(queryId)) {

                                        // Custom path: each sub-query's unpacked result is stored
                                        // under its id, and nothing is forwarded until every
                                        // stored entry counts as complete.
                                        int completes = 0;

                                        int voidResponses = 0;

                                        int previousProgress = 0;

                                        // The stored placeholder is an empty JsonObject, so a
                                        // first reply compares against a previous progress of 0.
                                        if (customQueries.get(queryId).get(CommonUtil.getString(subQueryId)) != null) {

                                            if (customQueries.get(queryId).get(CommonUtil.getString(subQueryId)).getInteger("query.progress") != null)

                                                previousProgress = customQueries.get(queryId).get(CommonUtil.getString(subQueryId)).getInteger("query.progress");

                                        }

                                        // Results are replaced only when progress rises; for
                                        // example, a repeated reply at 100 after a stored 100 is
                                        // ignored and traced as unordered.
                                        if (previousProgress < subQueryProgress) {

                                            customQueries.get(queryId).put(CommonUtil.getString(subQueryId), VisualizationConstants.unpack(buffer, LOGGER, queryContexts.get(queryId).containsKey("join.alias"), queryContexts.get(queryId), false, true));

                                        } else {

                                            if (CommonUtil.traceEnabled()) {
                                                LOGGER.trace(String.format("Unordered result fetched for : %s and query : %s and visualization : %s", subQueryId, queryId, queryContexts.get(queryId).getString("visualization.name")));
                                            }
                                        }

                                        // An entry counts as complete when its progress is 100, or
                                        // when the current sub-query is a status-flap join, in
                                        // which case every entry holding any progress counts.
                                        for (final var value : customQueries.get(queryId).values()) {

                                            if (value.containsKey("query.progress") && (value.getInteger("query.progress") == 100 ||
                                                    (subQueries.containsKey(subQueryId) && subQueries.get(subQueryId).containsKey("join.result") &&
                                                            subQueries.get(subQueryId).getString("join.result").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.STATUS_FLAP.getName())))) {

                                                completes += 1;

                                                if (!value.containsKey("result")) {

                                                    voidResponses += 1;
                                                }

                                                // This publish sits inside the loop, so the current
                                                // reply is published once for each complete entry
                                                // when custom sub-queries exist and this sub-query's
                                                // context has already been removed.
                                                if (customSubQueries.containsKey(queryId) && !subQueries.containsKey(subQueryId)) {
                                                    vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                                }
                                            }
                                        }

                                        if (CommonUtil.traceEnabled()) {

                                            LOGGER.trace("QUERY ID :  " + queryId + ", SUB QUE ID :" + subQueryId + ", COMPLETE :" + completes + ", PROGRESS :" + subQueryProgress +
                                                    ", VoidResponse :" + voidResponses + ", CUSTOM QUERY SIZE : " + customQueries.get(queryId).size() +
                                                    ", COMP QUERY SIZE : " + (queryContexts.get(queryId).containsKey("composite.query.size") ? queryContexts.get(queryId).getInteger("composite.query.size") : 0));
                                        }

                                        // Completion requires every entry complete and, for
                                        // composite queries, the completed count equal to
                                        // "composite.query.size". For example, with a composite
                                        // size of 3 and two complete entries the query keeps
                                        // waiting.
                                        if (completes == customQueries.get(queryId).size() && (queryContexts.get(queryId) == null || !queryContexts.get(queryId).containsKey("composite.query.size") ||
                                                !queryContexts.get(queryId).getBoolean("composite.query", false) || queryContexts.get(queryId).getInteger("composite.query.size") == completes)) {

                                            // The combined results travel under the first custom
                                            // sub-query's context; every other sub-query is then
                                            // cleaned up while the first keeps its context.
                                            if (customSubQueries.containsKey(queryId) && subQueries.get(customSubQueries.get(queryId).getFirst()) != null) {

                                                vertx.eventBus().send("visualization.metric.response.processor",
                                                        new JsonObject().put("query.progress", subQueryCalculatedProgress).put("visualization.category"
                                                                , subQueries.get(customSubQueries.get(queryId).getFirst()).getString("visualization.category")).put("sub.query.id",
                                                                customSubQueries.get(queryId).getFirst()).put("query.context", subQueries.get(customSubQueries.get(queryId).getFirst())).
                                                                put("result", customQueries.get(queryId)).put("query.id", queryId));

                                                customQueries.get(queryId).keySet().stream().filter(subQuery -> !Objects.equals(CommonUtil.getLong(subQuery), customSubQueries.get(queryId).getFirst()))
                                                        .forEach(subQuery -> cleanUp(queryId, CommonUtil.getLong(subQuery)));

                                            } else if (subQueries.containsKey(subQueryId) && voidResponses > 0 && completes >= voidResponses) {

                                                // Void-response path: some complete entries carried
                                                // no "result", so the collected map is forwarded at
                                                // progress 100 under the current sub-query so the
                                                // requester still receives an answer.
                                                if (CommonUtil.debugEnabled()) {
                                                    LOGGER.debug("Query Id : " + queryId + ", Subquery Id : " + subQueryId + " Sending error to UI as received void response");

                                                }

                                                vertx.eventBus().send("visualization.metric.response.processor",
                                                        new JsonObject().put("query.progress", 100).put("visualization.category"
                                                                , subQueries.get(subQueryId).getString("visualization.category")).put("sub.query.id",
                                                                subQueryId).put("query.context", subQueries.get(subQueryId)).
                                                                put("result", customQueries.get(queryId)).put("query.id", queryId));

                                                customQueries.get(queryId).keySet().stream().filter(subQuery -> !Objects.equals(CommonUtil.getLong(subQuery), subQueryId))
                                                        .forEach(subQuery -> cleanUp(queryId, CommonUtil.getLong(subQuery)));

                                            } else {

                                                // No forwarding target exists, so the sub-query,
                                                // query context and statuses are discarded without a
                                                // reply.
                                                if (CommonUtil.debugEnabled()) {
                                                    LOGGER.debug("Query Id : " + queryId + ", Subquery Id : " + subQueryId + " Clearing custom query context");

                                                }

                                                subQueries.remove(subQueryId);

                                                queryContexts.remove(queryId);

                                                queryStatuses.remove(queryId);
                                            }


                                            // The custom maps are dropped in every completion
                                            // branch, so later replies for this query no longer
                                            // enter the custom path.
                                            customSubQueries.remove(queryId);

                                            customQueries.remove(queryId);
                                        }
                                    }
                                }

                            } catch (Exception exception) {

                                LOGGER.error(exception);
                            }
                        });

                        // The "mapper" string is split on "§" with limit -1, keeping trailing
                        // empty tokens so VisualizationConstants.update sees a fixed token count;
                        // other notification types are ignored.
                        vertx.eventBus().localConsumer("column.mapper.update", message -> {
                            try {

                                final var event = (JsonObject) message.body();

                                final var tokens = event.getString("mapper").split("§", -1);

                                if (event.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name())) {

                                    VisualizationConstants.update(metricColumns, tokens, true);

                                }

                            } catch (Exception exception) {

                                LOGGER.error(exception);
                            }
                        }).exceptionHandler(LOGGER::error);

                        // ADD_OBJECT adds the object id looked up from the config id.
                        // DELETE_OBJECT removes "object.id" only when the event carries neither a
                        // non-null "metric.instances" nor a non-null "objects" value.
                        vertx.eventBus().localConsumer("change.notification", message -> {

                           final var event = (JsonObject) message.body();

                           // valueOf throws for any type name outside the enum, so such a
                           // notification ends the handler with an exception.
                           switch (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"))) {

                                case ADD_OBJECT:

                                    objectIds.add(ObjectConfigStore.getStore().getObjectIdById(event.getLong("id")));

                                    break;

                               case DELETE_OBJECT:

                                   if (!(event.containsKey("metric.instances") && event.getValue("metric.instances") != null ||
                                           event.containsKey("objects") && event.getValue("objects") != null)) {

                                       objectIds.remove(event.getInteger("object.id"));

                                   }

                                   break;

                               default:

                                   break;
                            }
                        }).exceptionHandler(LOGGER::error);

                        // Request consumer bound to the address configured under "event.type";
                        // each message is one sub-query of a visualization, identified by
                        // "query.id" and "sub.query.id".
                        vertx.eventBus().localConsumer(config().getString("event.type"), message -> {

                            // An AtomicLong holds the query id so the lambdas below can read it,
                            // since a reassigned local could not be captured.
                            final var queryId = new AtomicLong();

                            try {

                                final var currentTime = System.currentTimeMillis();

                                final var event = (JsonObject) message.body();

                                if (CommonUtil.traceEnabled()) {

                                    LOGGER.trace("Visualization Metric Request received:" + event);
                                }

                                queryId.set(event.getLong("query.id"));

                                // The user record is fetched by name; the code goes on to read its
                                // id and groups without a null check.
                                final var user = UserConfigStore.getStore().getItemByValue("user.name", event.getString("user.name"));

                                if (event.containsKey("visualization.streaming")) {

                                    streamingQueries.computeIfAbsent(queryId.get(), value -> new HashMap<>());

                                }

                                boolean adminRole = false;

                                Set<Integer> qualifiedObjects;

                                // The default user sees every known object and all group ids, and
                                // starts with adminRole true; adminRole is recomputed later per
                                // plugin.
                                if (user.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {

                                    qualifiedObjects = objectIds;

                                    user.put("user.groups", GroupConfigStore.getStore().flatItems("id"));

                                    adminRole = true;

                                } else {

                                    // Other users are limited to objects of their groups; a null
                                    // result becomes an empty set, which leads to "No entity
                                    // qualified" for availability sources.
                                    qualifiedObjects = ObjectConfigStore.getStore().getUniqueObjectIdsByGroups(user.getJsonArray("user.groups"));

                                    if (qualifiedObjects == null) {

                                        qualifiedObjects = new HashSet<>();
                                    }
                                }

                                // The event is registered as queued and then marked running
                                // straight away, since dispatch happens within this handler.
                                Bootstrap.vertx().eventBus().send("event.add", new JsonObject().put("event.context", event).
                                        put("event.id", queryId.get()).put("user.name", event.getString("user.name")).
                                        put("event.state", "queued").put("event.type", "visualization.render"));

                                EventBusConstants.updateEvent(queryId.get(), String.format("Event started at %s", DateTimeUtil.timestamp()), "running");

                                // Records widget id and user id for the response consumer and
                                // marks the query live for the timer's pruning of runningQueries.
                                queries.put(queryId.get(), event.getLong("id") + "``||``" + user.getLong("id"));

                                // Request-level filters are removed from the event and applied to
                                // the data source below, replacing its own filters; absent or
                                // empty filters give an empty object.
                                final var filters = event.containsKey("filters") && !event.getJsonObject("filters").isEmpty() ? JsonObject.mapFrom(event.remove("filters")) : new JsonObject();

                                // Data sources are removed from the event so contexts built from
                                // the event carry only the first data source set below.
                                final var dataSources = new JsonArray().addAll((JsonArray) event.remove("visualization.data.sources"));

                                if (!dataSources.isEmpty()) {

                                    boolean replaceableColumn = false;

                                    // A replaceable column in "visualization.result.by" makes the
                                    // query custom, unless a join type resets the flag just below.
                                    if (event.containsKey("visualization.result.by") && !event.getJsonArray("visualization.result.by").isEmpty()) {

                                        for (final var column : event.getJsonArray("visualization.result.by")) {

                                            if (VisualizationConstants.REPLACEABLE_COLUMNS.containsKey(CommonUtil.getString(column)))

                                                replaceableColumn = true;

                                        }

                                    }


                                    // Join queries are always custom; resetting replaceableColumn
                                    // means the later custom sub-query registration for this
                                    // request depends on the data source's own "join.type".
                                    if (event.containsKey("join.type")) {

                                        customQueries.computeIfAbsent(queryId.get(), value -> new HashMap<>());

                                        replaceableColumn = false;

                                    }

                                    // Maps, pagination, event history and replaceable-column
                                    // requests also collect sub-query results before forwarding
                                    // them.
                                    if (replaceableColumn || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.MAP.getName()) ||

                                            event.containsKey("pagination.query") || event.containsKey("visualization.type") &&
                                            event.getString("visualization.type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.EVENT_HISTORY.getName())) {

                                        customQueries.computeIfAbsent(queryId.get(), value -> new HashMap<>());

                                    }

                                    // Child categories are recorded once per query, so a second
                                    // sub-query of the same query does not append them again.
                                    if (event.containsKey("visualization.child.categories") && !childQueries.containsKey(queryId.get())) {

                                        childQueries.computeIfAbsent(queryId.get(), value -> new ArrayList<>()).addAll(event.getJsonArray("visualization.child.categories").getList());

                                    }

                                    final var buffer = Buffer.buffer();

                                    // Only the first data source is processed; any others in the
                                    // request are ignored.
                                    final var visualizationDataSource = dataSources.getJsonObject(0);

                                    final var entities = new HashMap<String, Object>();

                                    final var filteredGroupEntities = new HashSet<>();

                                    final var filteredTagEntities = new HashSet<>();

                                    boolean instanceMetric = false;

                                    boolean cache = false;

                                    boolean filterTagEntities = false;

                                    final var plugins = new HashSet<>();

                                    final var instanceTypes = new JsonArray();

                                    final var aggregations = new HashSet<String>();

                                    int aggregationFuncs = 0;

                                    final var columns = new HashSet<String>();

                                    var error = "";

                                    var groupBy = "";

                                    final var columnPlugins = new JsonArray();

                                    final var subQueryId = event.getLong("sub.query.id");

                                    if (streamingQueries.containsKey(queryId.get())) {

                                        streamingQueries.get(queryId.get()).put(subQueryId, "yes");

                                    }

                                    // The query context is stored before the timeline, filters and
                                    // data points of the data source are rewritten below.
                                    queryContexts.put(queryId.get(), new JsonObject().mergeIn(event).put("visualization.data.sources", new JsonArray().add(visualizationDataSource)));

                                    // An empty placeholder result is stored so the custom
                                    // completion count includes this sub-query from the start.
                                    if (customQueries.containsKey(queryId.get())) {

                                        customQueries.get(queryId.get()).put(CommonUtil.getString(subQueryId), new JsonObject());

                                        if (replaceableColumn || visualizationDataSource.containsKey("join.type")) {

                                            customSubQueries.computeIfAbsent(queryId.get(), value -> new ArrayList<>()).add(subQueryId);

                                        }
                                    }

                                    // An empty status placeholder marks the sub-query as
                                    // outstanding; it turns into "succeed" or an error message
                                    // when a reply arrives.
                                    queryStatuses.computeIfAbsent(queryId.get(), value -> new HashMap<>()).put(subQueryId, "");

                                    // The data source's timeline is resolved for this user and
                                    // moved onto the event, so the event carries the resolved
                                    // timeline and the data source none.
                                    if (visualizationDataSource.containsKey("visualization.timeline")) {

                                        event.remove("visualization.timeline");

                                        DateTimeUtil.buildTimeline(visualizationDataSource, event, user);

                                        event.put("visualization.timeline", visualizationDataSource.getJsonObject("visualization.timeline"));

                                        visualizationDataSource.remove("visualization.timeline");
                                    }

                                    if (!filters.isEmpty()) {

                                        visualizationDataSource.put("filters", filters);
                                    }

                                    // Computed before the status-flap status filter is added
                                    // below, so that filter does not affect whether entity keys
                                    // are built; it expects "filters.data.filter" to be present.
                                    final var filterQuery = !visualizationDataSource.getJsonObject("filters").getJsonObject("data.filter").isEmpty();

                                    VisualizationConstants.validateFilters(visualizationDataSource.getJsonObject("filters"));

                                    // Availability and status-flap sources go through entity
                                    // qualification; other source types skip it and are dispatched
                                    // with their data points as given.
                                    if (VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName().equalsIgnoreCase(visualizationDataSource.getString("type")) ||
                                            VisualizationConstants.VisualizationDataSource.STATUS_FLAP.getName().equalsIgnoreCase(visualizationDataSource.getString("type"))) {

                                        final var visualizationDataPoints = new JsonArray();

                                        final var statuses = new HashSet<>();

                                        final var pluginEntities = new HashMap<String, Set<Integer>>();

                                        var dataPoints = visualizationDataSource.getJsonArray("data.points");

                                        // For availability gauges, heat maps and active alerts a
                                        // grouping data point is expanded or marked as an instance
                                        // metric, and its name becomes "group.by".
                                        if (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName()) &&
                                                (event.getString("visualization.category").
                                                        equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName())
                                                        || event.getString("visualization.category").
                                                        equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName())
                                                        || event.getString("visualization.category").
                                                        equalsIgnoreCase(VisualizationConstants.VisualizationCategory.ACTIVE_ALERT.getName()))) {

                                            // Tag filtering is enabled when the first data point
                                            // is restricted to a non-empty list of tag entities.
                                            if (dataPoints.getJsonObject(0).containsKey("entities") &&
                                                    !dataPoints.getJsonObject(0).getJsonArray("entities").isEmpty() &&
                                                    dataPoints.getJsonObject(0).containsKey("entity.type") && dataPoints.getJsonObject(0).
                                                    getString("entity.type").equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.TAG.getName())) {

                                                filterTagEntities = true;
                                            }

                                            // The single "vm" point is replaced by one point per
                                            // entry of VM_DATA_POINTS, each a copy of the original
                                            // marked as an instance; N entries yield N points. The
                                            // access point and application cases below work the
                                            // same way.
                                            if (dataPoints.getJsonObject(0).getString("data.point").equalsIgnoreCase("vm")) {

                                                groupBy = "vm";

                                                final var dataPointObj = (JsonObject) dataPoints.remove(0);

                                                for (var dataPoint : VisualizationConstants.VM_DATA_POINTS) {

                                                    dataPoints.add(new JsonObject().mergeIn(dataPointObj).put("data.point", dataPoint).put("instance", true));

                                                }
                                            } else if (dataPoints.getJsonObject(0).getString("data.point").equalsIgnoreCase("access point")) {

                                                groupBy = "access point";

                                                final var dataPointObj = (JsonObject) dataPoints.remove(0);

                                                for (var dataPoint : VisualizationConstants.ACCESS_POINT_DATA_POINTS) {

                                                    dataPoints.add(new JsonObject().mergeIn(dataPointObj).put("data.point", dataPoint).put("instance", true));

                                                }
                                            } else if (dataPoints.getJsonObject(0).getString("data.point").equalsIgnoreCase("application")) {

                                                groupBy = "application";

                                                final var dataPointObj = (JsonObject) dataPoints.remove(0);

                                                for (var dataPoint : VisualizationConstants.APPLICATION_DATA_POINTS) {

                                                    dataPoints.add(new JsonObject().mergeIn(dataPointObj).put("data.point", dataPoint).put("instance", true));

                                                }

                                            } else if (dataPoints.getJsonObject(0).getString("data.point").equalsIgnoreCase("interface") ||

                                                    dataPoints.getJsonObject(0).getString("data.point").equalsIgnoreCase("system.process")) {

                                                // Interface and process points are kept as they are
                                                // and marked instance, grouping by "interface" or
                                                // "process".
                                                if (dataPoints.getJsonObject(0).getString("data.point").equalsIgnoreCase("interface")) {

                                                    groupBy = "interface";

                                                } else groupBy = "process";

                                                dataPoints.getJsonObject(0).put("instance", true);

                                            } else if (!dataPoints.getJsonObject(0).getString("data.point").equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {

                                                // Any other non-object data point groups by its own
                                                // name and is marked instance.
                                                groupBy = dataPoints.getJsonObject(0).getString("data.point");

                                                dataPoints.getJsonObject(0).put("instance", true);
                                            }
                                        } else if (event.getString("visualization.type").equalsIgnoreCase("Application Status")
                                                && (dataPoints.getJsonObject(0).getString("data.point").equalsIgnoreCase("application"))) {

                                            // Application Status requests in other categories get
                                            // the same application expansion.
                                            groupBy = "application";
                                            final var dataPointObj = (JsonObject) dataPoints.remove(0);

                                            for (var dataPoint : VisualizationConstants.APPLICATION_DATA_POINTS) {
                                                dataPoints.add(new JsonObject().mergeIn(dataPointObj).put("data.point", dataPoint).put("instance", true));
                                            }

                                        }

                                        // Report containers, except active alerts, rewrite
                                        // status-flap sources into a join of fixed columns with
                                        // custom result collection.
                                        if (event.containsKey("container.type") && event.getString("container.type").equalsIgnoreCase("report")
                                                && !event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.ACTIVE_ALERT.getName())) {

                                            JsonObject dataPoint = dataPoints.getJsonObject(0);

                                            if (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.STATUS_FLAP.getName())) {

                                                // The data source object from the list is the same
                                                // one as visualizationDataSource, so this removes
                                                // its result grouping.
                                                dataSources.getJsonObject(0).remove("visualization.result.by");

                                                event.put("join.result", VisualizationConstants.VisualizationDataSource.STATUS_FLAP.getName());

                                                queryContexts.get(queryId.get()).put("join.alias", true);

                                                if (!customQueries.containsKey(queryId.get())) {

                                                    customQueries.computeIfAbsent(queryId.get(), value -> new HashMap<>()).put(CommonUtil.getString(subQueryId), new JsonObject());

                                                    customSubQueries.computeIfAbsent(queryId.get(), value -> new ArrayList<>()).add(subQueryId);

                                                }

                                                // Monitor-level flaps use plugin 0 and three
                                                // columns; when the point has entities, each column
                                                // carries the same entity type and entities.
                                                if (dataPoint.getString("data.point").equalsIgnoreCase("monitor")) {

                                                    columnPlugins.add(0);

                                                    if (dataPoint.containsKey("entities") && !dataPoint.getJsonArray("entities").isEmpty()) {

                                                        final var statusFlapDataPoints = new JsonObject("{\"data.points\":[{\"aggregator\":\"\",\"data.point\":\"duration\"},{\"aggregator\":\"\",\"data.point\":\"status.flap.history\"},{\"aggregator\":\"\",\"data.point\":\"object.id\"}]}").getJsonArray("data.points");

                                                        for (int i = 0; i < statusFlapDataPoints.size(); i++) {

                                                            statusFlapDataPoints.getJsonObject(i).put("entity.type", dataPoint.getString("entity.type")).
                                                                    put("entities", dataPoint.getJsonArray("entities"));

                                                        }

                                                        dataPoints = statusFlapDataPoints;

                                                    } else {

                                                        dataPoints = new JsonObject("{\"data.points\":[{\"aggregator\":\"\",\"data.point\":\"duration\"},{\"aggregator\":\"\",\"data.point\":\"status.flap.history\"},{\"aggregator\":\"\",\"data.point\":\"object.id\"}]}").getJsonArray("data.points");
                                                    }

                                                } else if (metricColumns.containsKey(dataPoint.getString("data.point") + "~duration")) {

                                                    // Instance-level flaps take plugin ids from the
                                                    // "<data point>~duration" mapping and add an
                                                    // "instance" column to the three monitor columns.
                                                    columnPlugins.addAll(metricColumns.getJsonObject(dataPoint.getString("data.point") + "~duration").getJsonArray("mapper.plugin.ids"));

                                                    if (dataPoint.containsKey("entities") && !dataPoint.getJsonArray("entities").isEmpty()) {

                                                        final var statusFlapDataPoints = new JsonObject("{\"data.points\":[{\"aggregator\":\"\",\"data.point\":\"duration\"},{\"aggregator\":\"\",\"data.point\":\"status.flap.history\"},{\"aggregator\":\"\",\"data.point\":\"object.id\"},{\"aggregator\":\"\",\"data.point\":\"instance\"}]}").getJsonArray("data.points");

                                                        for (int i = 0; i < statusFlapDataPoints.size(); i++) {

                                                            statusFlapDataPoints.getJsonObject(i).put("entity.type", dataPoint.getString("entity.type")).
                                                                    put("entities", dataPoint.getJsonArray("entities"));
                                                        }

                                                        dataPoints = statusFlapDataPoints;

                                                    } else {
                                                        dataPoints = new JsonObject("{\"data.points\":[{\"aggregator\":\"\",\"data.point\":\"duration\"},{\"aggregator\":\"\",\"data.point\":\"status.flap.history\"},{\"aggregator\":\"\",\"data.point\":\"object.id\"},{\"aggregator\":\"\",\"data.point\":\"instance\"}]}").getJsonArray("data.points");
                                                    }
                                                }

                                                // Selected statuses become an IN condition on
                                                // "status.flap.history", upper-cased, replacing the
                                                // data filter; for example ["down","up"] becomes
                                                // ["DOWN","UP"].
                                                if (visualizationDataSource.containsKey("status") && !visualizationDataSource.getJsonArray("status").isEmpty()) {

                                                    final var dataFilter = new JsonObject("{\"data.filter\":{\"operator\":\"and\",\"filter\":\"include\",\"groups\":[{\"filter\":\"include\",\"operator\":\"and\",\"conditions\":[]}]}}");

                                                    dataFilter.getJsonObject("data.filter").getJsonArray("groups").
                                                            getJsonObject(0).getJsonArray("conditions").add(new JsonObject()
                                                            .put("operand", "status.flap.history").put("operator"
                                                                    , DatastoreConstants.ConditionGroup.IN.getName()).put("value", visualizationDataSource.getJsonArray("status").stream()
                                                                    .map(item -> CommonUtil.getString(item).toUpperCase()).collect(Collectors.toList())));

                                                    visualizationDataSource.getJsonObject("filters").put("data.filter",
                                                            dataFilter.getJsonObject("data.filter"));
                                                }
                                            }
                                        }


                                        // Qualified data points are capped at 16; points beyond
                                        // that are skipped silently rather than producing an
                                        // error.
                                        for (int i = 0; i < dataPoints.size(); i++) {

                                            if (visualizationDataPoints.size() < 16) {

                                                var buildEntityKeys = true;

                                                var buildFilterTagEntityKeys = false;

                                                var instanceFilterKeys = new JsonArray();

                                                final var visualizationDataPoint = dataPoints.getJsonObject(i);

                                                // Entity restrictions on the event override those on
                                                // each data point.
                                                if (event.containsKey("entity.type")) {

                                                    visualizationDataPoint.put("entity.type", event.getString("entity.type"));

                                                    visualizationDataPoint.put("entities", event.getJsonArray("entities"));

                                                }

                                                if (event.containsKey("filter.keys")) {

                                                    instanceFilterKeys.addAll(event.getJsonArray("filter.keys"));
                                                }

                                                // Every point gets a "filter.keys" array, empty when
                                                // the event has none, which qualifyEntities reads
                                                // for instance filtering.
                                                visualizationDataPoint.put("filter.keys", instanceFilterKeys);

                                                var pluginIds = new JsonArray();

                                                var column = visualizationDataPoint.getString("data.point");

                                                columns.add(column);

                                                // instanceMetric is overwritten per point, so after
                                                // the loop it reflects the last point examined.
                                                instanceMetric = column.contains("~");

                                                // Plugin ids come first from the status-flap column
                                                // plugins, then from the metric mapping; failing
                                                // both, availability gauge, monitor and drill-down
                                                // columns and config metrics use plugin 0 without
                                                // entity keys. A point left with no plugin ids is
                                                // skipped.
                                                if (!columnPlugins.isEmpty()) {

                                                    pluginIds.addAll(columnPlugins);

                                                } else if (metricColumns.containsKey(column)) {

                                                    pluginIds = metricColumns.getJsonObject(column).getJsonArray("mapper.plugin.ids").copy();

                                                } else {

                                                    if (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName()) &&
                                                            (event.containsKey("visualization.type") &&
                                                                    (event.getString("visualization.type").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GRID.getName()) &&
                                                                            event.containsKey("drill.down") && event.getString("drill.down").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName()))
                                                                    || column.contains("monitor")
                                                                    || (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName())))) {

                                                        buildEntityKeys = false;

                                                        pluginIds.add(0);

                                                    } else if (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.CONFIG_METRIC.getName())) {

                                                        buildEntityKeys = false;

                                                        pluginIds.add(0);
                                                    }

                                                }

                                                if (!pluginIds.isEmpty()) {

                                                    // Entity keys are not built when a data filter
                                                    // exists, or for instance metrics whose prefix is
                                                    // not in PASSOVER_FILTER_INSTANCES.
                                                    if (filterQuery || instanceMetric && !VisualizationConstants.PASSOVER_FILTER_INSTANCES.contains(column.split("~")[0])) {

                                                        buildEntityKeys = false;

                                                    }

                                                    // Tag instance keys are built when a point filters
                                                    // by tags on an instance column whose prefix equals
                                                    // the first result grouping.
                                                    if (visualizationDataPoint.containsKey("entity.type") && visualizationDataPoint.getString("entity.type").equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.TAG.getName()) &&
                                                            visualizationDataPoint.containsKey("entities") && !visualizationDataPoint.getJsonArray("entities").isEmpty() && column.contains("~") &&
                                                            visualizationDataSource.containsKey("visualization.result.by") && !visualizationDataSource.getJsonArray("visualization.result.by").isEmpty() &&
                                                            column.split("~")[0].equalsIgnoreCase(visualizationDataSource.getJsonArray("visualization.result.by").getString(0))) {

                                                        buildFilterTagEntityKeys = true;
                                                    }

                                                    final var qualifiedEntities = qualifyEntities(visualizationDataPoint, user.getJsonArray("user.groups"), qualifiedObjects, pluginIds, filteredGroupEntities,
                                                            filteredTagEntities, buildEntityKeys, buildFilterTagEntityKeys, event.containsKey("archived") && "yes".equalsIgnoreCase(event.getString("archived")));

                                                    if (qualifiedEntities != null && !qualifiedEntities.isEmpty()) {

                                                        // An average counts as sum plus count; eight average
                                                        // points make 16 functions and pass the limit, nine
                                                        // make 18 and fail it.
                                                        if (visualizationDataPoint.getString("aggregator").equalsIgnoreCase(DatastoreConstants.AggregationType.AVG.getName())) {

                                                            aggregations.add(DatastoreConstants.AggregationType.SUM.getName());

                                                            aggregations.add(DatastoreConstants.AggregationType.COUNT.getName());

                                                            aggregationFuncs += 2;

                                                        } else {

                                                            aggregations.add(visualizationDataPoint.getString("aggregator"));

                                                            aggregationFuncs += 1;

                                                        }

                                                        visualizationDataPoint.put("entities", qualifiedEntities.get("entities"));

                                                        // Entities accumulate across points, so a later
                                                        // point's plugin key replaces an earlier one for the
                                                        // same entity id.
                                                        entities.putAll(((Map<String, Object>) qualifiedEntities.get("entities")));

                                                        pluginEntities.putAll(((Map<String, Set<Integer>>) qualifiedEntities.get("plugin.entities")));

                                                        // Plugins are taken from all entity values collected
                                                        // so far, not just this point's.
                                                        plugins.addAll(entities.values());

                                                        if (qualifiedEntities.containsKey("entity.keys") && qualifiedEntities.get("entity.keys") != null) {

                                                            visualizationDataPoint.put("entity.keys", qualifiedEntities.get("entity.keys"));
                                                        }

                                                        visualizationDataPoint.put("plugins", qualifiedEntities.remove("plugins"));

                                                        visualizationDataPoints.add(visualizationDataPoint);
                                                    }

                                                    // Gauge and gauge drill-down requests are answered
                                                    // from the cache, with a status derived from the
                                                    // column name: "x~down.count" gives "down" and "a.b"
                                                    // gives "b". Config metric sources and Application
                                                    // Status requests also use the cache through the
                                                    // final else.
                                                    if (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())
                                                            && event.containsKey("visualization.type") && event.getString("visualization.type").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GRID.getName())
                                                            && event.containsKey("drill.down") && event.getString("drill.down").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName()) ||
                                                            (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())
                                                                    || visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.CONFIG_METRIC.getName())) && event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName())) {

                                                        cache = true;

                                                        var status = "";
                                                        if (instanceMetric) {

                                                            status = column.split("~")[1].replace(".count", "");

                                                        } else {

                                                            status = column.split("\\.")[1];
                                                        }
                                                        statuses.add(status);

                                                    } else if (!visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.CONFIG_METRIC.getName()) &&
                                                            !(event.containsKey("visualization.type") && event.getString("visualization.type").
                                                                    equalsIgnoreCase("Application Status"))) {

                                                        // Availability heat maps and active alerts use the
                                                        // cache; each non-monitor point adds an instance
                                                        // type, and statuses default to down, up,
                                                        // maintenance, disable and unreachable.
                                                        if (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName()) &&
                                                                (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName())
                                                                        || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.ACTIVE_ALERT.getName()))) {

                                                            cache = true;

                                                            if (!visualizationDataPoint.getString("data.point").equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.MONITOR.getName())) {

                                                                instanceTypes.add(instanceMetric ? visualizationDataPoint.getString("data.point").split("~")[0] : visualizationDataPoint.getString("data.point"));
                                                            }

                                                            if (visualizationDataSource.containsKey("status") && !visualizationDataSource.getJsonArray("status").isEmpty()) {

                                                                for (var status : visualizationDataSource.getJsonArray("status")) {

                                                                    statuses.add(CommonUtil.getString(status).toLowerCase());

                                                                }
                                                            } else {

                                                                statuses.add("Down".toLowerCase());
                                                                statuses.add("Up".toLowerCase());
                                                                statuses.add("Maintenance".toLowerCase());
                                                                statuses.add("Disable".toLowerCase());
                                                                statuses.add("Unreachable".toLowerCase());
                                                            }
                                                        }
                                                    } else cache = true;

                                                    // Instance metrics add their prefix as an instance
                                                    // type, except availability heat maps, which already
                                                    // added it above.
                                                    if (instanceMetric && (!visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName()) ||
                                                            !event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName()))) {

                                                        instanceTypes.add(column.split("~")[0]);

                                                    }
                                                }
                                            }
                                        }

                                        // An instance type filter replaces the data source filters
                                        // with one equality condition on the value the event holds
                                        // under that instance type.
                                        if (event.containsKey("instance.type.filter") &&
                                                event.containsKey("instance.type") && event.containsKey(event.getString("instance.type"))) {

                                            prepareInstanceFilter(visualizationDataSource, event.getValue(event.getString("instance.type")), event.getJsonObject("instance.type.filter").getString(event.getString("instance.type")));
                                        }

                                        // An empty point list reports "No entity qualified"; more
                                        // than 16 aggregation functions reports "Data points
                                        // selection limit exceeded".
                                        if (!visualizationDataPoints.isEmpty()) {

                                            if (aggregationFuncs <= 16) {

                                                // adminRole ends true when each plugin's qualified
                                                // entity count equals the store's item count for the
                                                // plugin id before "-", and false at the first
                                                // mismatch; with no plugins it keeps its earlier
                                                // value.
                                                for (final var plugin : plugins) {

                                                    final var pluginName = CommonUtil.getString(plugin);

                                                    if (CommonUtil.traceEnabled()) {

                                                        LOGGER.trace("plugin size::" + pluginEntities.get(pluginName).size() + " items plugin size::" + ObjectConfigStore.getStore().getItemsByPlugin(CommonUtil.getInteger(pluginName.split("-")[0])));

                                                    }

                                                    if (pluginEntities.get(pluginName).size() != ObjectConfigStore.getStore().getItemsByPlugin(CommonUtil.getInteger(pluginName.split("-")[0]))) {

                                                        adminRole = false;

                                                        break;
                                                    } else adminRole = true;

                                                }

                                                visualizationDataSource.put("data.points", visualizationDataPoints);

                                                visualizationDataSource.put("entities", entities);

                                                visualizationDataSource.put("group.by", groupBy);

                                                visualizationDataSource.put("status", new ArrayList<>(statuses));

                                                if (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName()) &&
                                                        (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName())
                                                                || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.ACTIVE_ALERT.getName())
                                                                || (event.getString("visualization.type").equalsIgnoreCase("Application Status")))) {

                                                    // JsonArray.add returns the array itself, so an
                                                    // empty instance-type list is stored as [""]; other
                                                    // cases store the first instance type, or "" when
                                                    // there is none.
                                                    visualizationDataSource.put("instance.type", instanceTypes.isEmpty() ? instanceTypes.add("") : instanceTypes);

                                                } else
                                                    visualizationDataSource.put("instance.type", instanceTypes.isEmpty() ? "" : instanceTypes.getValue(0));

                                                if (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.STATUS_FLAP.getName())) {

                                                    // Status-flap sources get an object filter built
                                                    // from the qualified entity ids.
                                                    VisualizationConstants.applyFilter(true, event.put("object.filter", true), false, visualizationDataSource, null, null, entities.keySet());
                                                }
                                            } else error = "Data points selection limit exceeded";
                                        } else error = "No entity qualified";
                                    }

                                    if (error.isEmpty()) {

                                        // An empty result grouping is removed; otherwise group,
                                        // monitor and tag groupings get their group or tag maps,
                                        // and any other first grouping is treated as a tag group
                                        // name.
                                        if (visualizationDataSource.containsKey("visualization.result.by")) {

                                            if (visualizationDataSource.getJsonArray("visualization.result.by").isEmpty()) {

                                                visualizationDataSource.remove("visualization.result.by");

                                            } else if (visualizationDataSource.getJsonArray("visualization.result.by").contains(VisualizationConstants.VisualizationGrouping.GROUP.getName())) {

                                                // Group grouping defaults to the groups seen during
                                                // entity filtering, falling back to all of the
                                                // user's groups.
                                                if (!visualizationDataSource.containsKey(VisualizationConstants.VisualizationGrouping.GROUP.getName()))

                                                    visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.GROUP.getName(), VisualizationConstants.filterGroups(visualizationDataSource.getString("type"), !filteredGroupEntities.isEmpty() ? new ArrayList<>(filteredGroupEntities) : user.getJsonArray("user.groups").getList()));

                                            } else if (visualizationDataSource.getJsonArray("visualization.result.by").contains(VisualizationConstants.VisualizationGrouping.MONITOR.getName())) {

                                                if (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName())
                                                        && visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())) {

                                                    if (filterTagEntities) {

                                                        visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), filterTags(cache, filteredTagEntities, entities, instanceTypes));
                                                    }
                                                }
                                            } else if (visualizationDataSource.getJsonArray("visualization.result.by").contains(VisualizationConstants.VisualizationGrouping.TAG.getName())) {

                                                // A tag map supplied by the request is kept;
                                                // otherwise availability heat maps use all instance
                                                // types and other cases the first.
                                                if (!visualizationDataSource.containsKey(VisualizationConstants.VisualizationGrouping.TAG.getName())) {

                                                    if (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName())
                                                            && visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())) {

                                                        visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), filterTags(cache, filteredTagEntities, entities, instanceTypes));

                                                    } else visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), filterTags(cache, filteredTagEntities, entities, instanceTypes.isEmpty() ? "" : instanceTypes.getString(0)));
                                                }
                                            } else if (!(visualizationDataSource.getJsonArray("visualization.result.by").getString(0).equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.MONITOR.getName()) ||
                                                    visualizationDataSource.getJsonArray("visualization.result.by").getString(0).equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.GROUP.getName()) ||
                                                    visualizationDataSource.getJsonArray("visualization.result.by").getString(0).equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.TAG.getName()))) {

                                                // A non-instance grouping by a tag group name builds
                                                // tags restricted to that group and regroups the
                                                // result by tag.
                                                if (!instanceMetric) {

                                                    if (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName())
                                                            && visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())) {

                                                        visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), filterGroupTags(cache, filteredTagEntities, entities, instanceTypes, visualizationDataSource.getJsonArray("visualization.result.by").getString(0)));

                                                    } else {

                                                        visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), filterGroupTags(cache, filteredTagEntities, entities, instanceTypes.isEmpty() ? "" : instanceTypes.getString(0),
                                                                visualizationDataSource.getJsonArray("visualization.result.by").getString(0)));

                                                    }

                                                    visualizationDataSource.put("visualization.result.by", new JsonArray().add(VisualizationConstants.VisualizationGrouping.TAG.getName()));


                                                } else {

                                                    // When the grouping equals the first instance type
                                                    // the result is grouped by monitor and that type;
                                                    // otherwise it becomes a tag group.
                                                    if (visualizationDataSource.getJsonArray("visualization.result.by").getString(0).equalsIgnoreCase(instanceTypes.getString(0))) {

                                                        visualizationDataSource.put("visualization.result.by", new JsonArray().add(VisualizationConstants.VisualizationGrouping.MONITOR.getName()).add(visualizationDataSource.getJsonArray("visualization.result.by").getString(0)));

                                                    } else {

                                                        if (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName())
                                                                && visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())) {

                                                            visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), filterGroupTags(cache, filteredTagEntities, entities, instanceTypes, visualizationDataSource.getJsonArray("visualization.result.by").getString(0)));

                                                        } else {

                                                            visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), filterGroupTags(cache, filteredTagEntities, entities, instanceTypes.isEmpty() ? "" : instanceTypes.getString(0),
                                                                    visualizationDataSource.getJsonArray("visualization.result.by").getString(0)));

                                                        }

                                                        visualizationDataSource.put("visualization.result.by", new JsonArray().add(VisualizationConstants.VisualizationGrouping.TAG.getName()));

                                                    }

                                                }
                                            }
                                        } else if (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName())
                                                && visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName()) ||
                                                (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.METRIC.getName()) ||
                                                        visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName()))
                                                        && event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GRID.getName()) ||
                                                event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.TOP_N.getName()) ||
                                                event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.CHART.getName())) {

                                            // Without any grouping, heat maps, grids, top-N and
                                            // charts default to grouping by monitor, plus the
                                            // first instance type for instance metrics.
                                            if ((instanceMetric) && !instanceTypes.isEmpty()) {

                                                visualizationDataSource.put("visualization.result.by", new JsonArray().add(VisualizationConstants.VisualizationGrouping.MONITOR.getName()).add(instanceTypes.getValue(0)));

                                            } else
                                                visualizationDataSource.put("visualization.result.by", new JsonArray().add(VisualizationConstants.VisualizationGrouping.MONITOR.getName()));

                                        } else if (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName()) &&
                                                (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())) &&
                                                filterTagEntities && !instanceTypes.isEmpty()) {

                                            // Tag-filtered availability gauges get tags for the
                                            // first instance type and that type's mapped plugin
                                            // ids.
                                            visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), filterTags(cache, filteredTagEntities, entities, instanceTypes.getString(0)));

                                            visualizationDataSource.put("plugin.ids", metricColumns.getJsonObject(instanceTypes.getString(0)).getJsonArray("mapper.plugin.ids"));
                                        }

                                        visualizationDataSource.put("plugins", new ArrayList<>(plugins));

                                        final var subQueryContext = new JsonObject().mergeIn(event).put("visualization.data.sources",
                                                new JsonObject().mergeIn(visualizationDataSource)).put("admin.role",
                                                adminRole ? "yes" : "no").put("query.id", queryId.get()).put("sub.query.id", subQueryId);

                                        // Query parameters are set only for datastore reads; cache
                                        // lookups use the data source as it is.
                                        if (!cache) {

                                            VisualizationConstants.setQueryParameters(event, subQueryContext, aggregations, null);
                                        }

                                        // Only requests with a reply address get an abort ticker;
                                        // other queries run without a time limit here.
                                        if (event.containsKey("event.type")) {

                                            queryTickers.put(queryId.get(), VisualizationConstants.INTERVAL_SECONDS);
                                        }

                                        // The read message is one DATA_READ operation byte
                                        // followed by the encoded sub-query context.
                                        buffer.appendByte(DatastoreConstants.OperationType.DATA_READ.getName()).appendBytes(subQueryContext.encode().getBytes());

                                        EventBusConstants.updateEvent(queryId.get(), String.format("Event dispatched for query id %d at %s", subQueryId, DateTimeUtil.timestamp()));

                                        // The stored context marks "cache" true also for Template
                                        // containers and for drill-down requests, alongside the
                                        // cache decision made above.
                                        final var queryContext = new JsonObject().mergeIn(subQueryContext).put("cache", cache || subQueryContext.getString("container.type", "dashboard").equalsIgnoreCase("Template") ||
                                                subQueryContext.getString("drill.down.type", "no").equalsIgnoreCase("yes")).put("visualization.data.sources", new JsonArray().add(visualizationDataSource));

                                        subQueries.put(subQueryId, queryContext);

                                        // Requests without a reply address publish their sub-query
                                        // context so other listeners can follow it.
                                        if (!event.containsKey("event.type")) {

                                            vertx.eventBus().publish("visualization.sub.query.context", queryContext);
                                        }

                                        if (CommonUtil.traceEnabled()) {

                                            LOGGER.trace("Visualization Metric Request generated time taken:" + (System.currentTimeMillis() - currentTime) + " ms for query id:" + queryId.get());

                                        }

                                        if (!cache) {

                                            // P0 queries go straight to the datastore and bypass
                                            // the queue; all others go through send, which may
                                            // queue them.
                                            if (subQueryContext.getInteger("query.priority").intValue() == VisualizationConstants.QueryPriority.P0.getName()) {

                                                vertx.eventBus().send("publication.datastore.read", new JsonObject().put("copy.required", false).
                                                        put("event.topic", "datastore.query ").put("event.context", buffer.getBytes()));

                                            } else send(queryId.get(), new JsonObject().put("event.topic",
                                                    "datastore.query ").put("event.context", buffer.getBytes()));

                                        } else {

                                            // Cache lookups receive full object records in place
                                            // of the entity map, and results or failures go back
                                            // through VisualizationConstants.send with
                                            // "datastore.query.response" as the address.
                                            visualizationDataSource.put("entities", ObjectConfigStore.getStore().getItemsByObjectIds(entities.keySet().stream().map(CommonUtil::getInteger).collect(Collectors.toList())));

                                            if (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName())
                                                    || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GRID.getName())
                                                    || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.TOP_N.getName())
                                                    || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName())
                                                    || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.ACTIVE_ALERT.getName())) {

                                                if (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName())) {

                                                    Bootstrap.availabilityCacheService().getAvailabilityHeatmap(visualizationDataSource, result -> {

                                                        if (result.succeeded() && result.result() != null) {

                                                            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), null, queryId.get(), subQueryId, LOGGER, "datastore.query.response");


                                                        } else {

                                                            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(),
                                                                    String.format("Failed to execute query for widget %s, Possible reason: %s", event.getString("visualization.name", "Preview Widget"), "No entity qualified"),
                                                                    queryId.get(), subQueryId, LOGGER, "datastore.query.response");

                                                        }
                                                    });
                                                } else if (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GRID.getName())
                                                        && event.getString("visualization.type").equalsIgnoreCase("Application Status")) {

                                                    Bootstrap.availabilityCacheService().getApplicationStatus(visualizationDataSource, result -> {

                                                        if (result.succeeded() && result.result() != null) {

                                                            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), null, queryId.get(), subQueryId, LOGGER, "datastore.query.response");

                                                        } else {

                                                            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), String.format("Failed to execute query for widget %s, Possible reason: %s",
                                                                    event.getString("visualization.name", "Preview Widget"), "No entity qualified"), queryId.get(), subQueryId, LOGGER, "datastore.query.response");

                                                        }
                                                    });
                                                } else if (event.containsKey("visualization.type") && event.getString("visualization.type").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GRID.getName())
                                                        && event.containsKey("drill.down") && event.getString("drill.down").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName())) {

                                                    Bootstrap.availabilityCacheService().getDrillDownResult(visualizationDataSource, result -> {

                                                        if (result.succeeded() && result.result() != null) {

                                                            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), null, queryId.get(), subQueryId, LOGGER, "datastore.query.response");

                                                        } else {

                                                            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), String.format("Failed to execute query for widget %s, Possible reason: %s",
                                                                    event.getString("visualization.name", "Preview Widget"), "No entity qualified"), queryId.get(), subQueryId, LOGGER, "datastore.query.response");

                                                        }
                                                    });
                                                } else if (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.ACTIVE_ALERT.getName())) {

                                                    Bootstrap.availabilityCacheService().getActiveStatus(visualizationDataSource, result -> {

                                                        if (result.succeeded() && result.result() != null) {

                                                            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), null, queryId.get(), subQueryId, LOGGER, "datastore.query.response");

                                                        } else {

                                                            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), String.format("Failed to execute query for widget %s, Possible reason: %s",
                                                                    event.getString("visualization.name", "Preview Widget"), "No entity qualified"), queryId.get(), subQueryId, LOGGER, "datastore.query.response");

                                                        }
                                                    });
                                                } else if (VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName().equalsIgnoreCase(visualizationDataSource.getString("type"))) {

                                                    Bootstrap.availabilityCacheService().getAvailabilityByStatus(visualizationDataSource, result -> {

                                                        if (result.succeeded() && result.result() != null) {

                                                            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), null, queryId.get(), subQueryId, LOGGER, "datastore.query.response");
                                                        } else {

                                                            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), String.format("Failed to execute query for widget %s, Possible reason: %s",
                                                                    event.getString("visualization.name", "Preview Widget"), "No entity qualified"), queryId.get(), subQueryId, LOGGER, "datastore.query.response");

                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    } else {

                                        // A qualification error drops the custom maps and sends a
                                        // failure naming the widget, or "Preview Widget" when the
                                        // id is not positive.
                                        customQueries.remove(queryId.get());

                                        customSubQueries.remove(queryId.get());

                                        VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), null, String.format("Failed to execute query for widget %s, Possible reason: %s", event.getLong("id") > 0 ? event.getString("visualization.name") : "Preview Widget", error), queryId.get(), subQueryId, LOGGER, "datastore.query.response");
                                    }

                                } else {

                                    // An empty data source list fails with "Invalid data source"
                                    // on "visualization.response".
                                    VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), null, String.format("Failed to execute query for widget %s, Possible reason: %s", event.getLong("id") > 0 ? event.getString("visualization.name") : "Preview Widget", "Invalid data source"), queryId.get(), event.getLong("sub.query.id"), LOGGER, "visualization.response");

                                }

                            } catch (Exception exception) {

                                LOGGER.error(exception);
                            }
                        });
                    }
                });

                // an acknowledgement from the datastore resets the execution ticker of the query
                Bootstrap.vertx().eventBus().localConsumer("datastore.acknowledgement", message -> {

                    try {

                        if (message.body() != null) {

                            final var queryId = (Long) message.body();

                            // Only queries that already have a ticker are reset, so
                            // acknowledgements for requests without a reply address never create
                            // one.
                            if (queryTickers.containsKey(queryId)) {

                                queryTickers.put(queryId, VisualizationConstants.INTERVAL_SECONDS);
                            }
                        }

                    } catch (Exception exception) {

                        LOGGER.error(exception);
                    }
                }).exceptionHandler(LOGGER::error);
            }


        } catch (Exception exception) {

            LOGGER.error(exception);
        }

        promise.complete();
    }

    /**
     * Resolves the entities a data point may read: returns null when nothing qualifies or on an
     * exception, otherwise a map with "entities", "plugins", "plugin.entities" and, when built,
     * "entity.keys". It sets "entity.type" to "all" when absent and may remove plugin 0 from the
     * caller's pluginIds.
     */
    private Map<String, Object> qualifyEntities(final JsonObject context, final JsonArray qualifiedGroups, final Set<Integer> qualifiedObjects, final JsonArray pluginIds, final Set filteredGroupEntities, final Set filteredTagEntities, final boolean buildEntityKey, final boolean instanceEntityKey, final boolean archived) {

        Map<String, Object> qualifiedEntities = null;

        try {

            var column = context.getString("data.point");

            Map<String, String> entities = null;

            Map<String, String> entityKeys = null;

            final var pluginEntities = new HashMap<String, Set<Integer>>();

            final var plugins = new HashSet<>();

            boolean instanceMetric = column.contains("~");

            final var filterInstanceKeys = context.getJsonArray("filter.keys", new JsonArray());

            if (!context.containsKey("entity.type")) {
                context.put("entity.type", "all");
            }


            // Each plugin id with a metric name gets an empty bucket keyed "<plugin id>-<metric
            // name>"; ids without a name get no bucket.
            for (final var pluginId : pluginIds) {

                if (MetricConfigStore.getStore().getMetricName(CommonUtil.getInteger(pluginId)) != null) {
                    pluginEntities.computeIfAbsent(CommonUtil.getInteger(pluginId) + "-" + MetricConfigStore.getStore().getMetricName(CommonUtil.getInteger(pluginId))
                            , value -> new HashSet<>());
                }
            }

            Set<Integer> items = VisualizationConstants.filterEntities(context, qualifiedGroups, qualifiedObjects, filteredGroupEntities, filteredTagEntities, LOGGER, archived);

            if (items != null && !items.isEmpty()) {

                entities = new HashMap<>();

                entityKeys = new HashMap<>();

                // Instance-level entities are built for instance metrics when filter keys exist,
                // entity keys are wanted, or tag instance keys are needed with tags present;
                // plugin 0 is dropped first.
                if ((!filterInstanceKeys.isEmpty() || buildEntityKey || instanceEntityKey && !filteredTagEntities.isEmpty()) && instanceMetric) {

                    if (pluginIds.contains(0)) {

                        pluginIds.remove(Integer.valueOf(0));
                    }

                    // Tag-filtered instances come from the tag cache; a single non-archived item
                    // gets per-instance keys using the filter keys; otherwise entities are set per
                    // object.
                    if (instanceEntityKey && !filteredTagEntities.isEmpty()) {

                        final var filteredEntities = TagCacheStore.getStore().getInstanceTagEntities(items, context.getJsonArray("entities"), context.getString("data.point").split("~")[0]);

                        VisualizationConstants.setTagInstanceEntities(pluginIds, column, entities, entityKeys, filteredEntities, pluginEntities, plugins);

                    } else if (items.size() == 1 && !archived) {

                        VisualizationConstants.setEntities(pluginIds, column, entities, entityKeys, pluginEntities, plugins, filterInstanceKeys, items);

                    } else VisualizationConstants.setEntities(pluginIds, archived, items, entities, plugins, pluginEntities);

                } else {

                    // With plugin 0 each qualified object maps to "0-<metric name>" and joins that
                    // plugin's bucket.
                    if (pluginIds.contains(0)) {

                        for (final var item : items) {

                            entities.put(CommonUtil.getString(item), "0-" + MetricConfigStore.getStore().getMetricName(0));

                            pluginEntities.get("0-" + MetricConfigStore.getStore().getMetricName(0)).add(CommonUtil.getInteger(item));
                        }

                        plugins.add("0-" + MetricConfigStore.getStore().getMetricName(0));

                    } else VisualizationConstants.setEntities(pluginIds, archived, items, entities, plugins, pluginEntities);

                }
            }

            // The result map exists only when at least one entity qualified; entity keys are
            // included when any were built.
            if (entities != null && !entities.isEmpty()) {

                qualifiedEntities = new HashMap<>();

                qualifiedEntities.put("entities", entities);

                qualifiedEntities.put("plugins", new ArrayList<>(plugins));

                qualifiedEntities.put("plugin.entities", pluginEntities);

                if (!entityKeys.isEmpty()) {

                    qualifiedEntities.put("entity.keys", entityKeys);
                }
            }

        } catch (Exception exception) {

            LOGGER.error(exception);

        }

        return qualifiedEntities;
    }

    /**
     * Replaces the data source's whole filter object, including any data filter, with one include
     * group holding a single EQUAL condition of key against value.
     */
    private void prepareInstanceFilter(final JsonObject visualizationDataSource, Object value, String key) {
        try {
            var filters = new JsonObject("{\"data.filter\":{\"operator\":\"and\",\"filter\":\"include\",\"groups\":[{\"filter\":\"include\",\"operator\":\"and\",\"conditions\":[]}]}}");

            filters.getJsonObject("data.filter").getJsonArray("groups").
                    getJsonObject(0).getJsonArray("conditions").add(new JsonObject()
                    .put("operand", key).put("operator"
                            , DatastoreConstants.ConditionGroup.EQUAL.getName()).put("value", value));

            visualizationDataSource.put("filters", filters);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * When answered from the cache or without filtered tags, tags are read for the qualified
     * entities (instance tags when instanceType is not empty, object tags otherwise) and narrowed
     * to the filtered set. Otherwise each filtered tag maps to its ids from the store. Errors are
     * logged and yield the map built so far.
     */
    private Map<String, List<String>> filterTags(final boolean cache, final Set<Object> filteredEntities, final Map<String, Object> qualifiedEntities, final String instanceType) {

        final var tags = new HashMap<String, List<String>>();

        try {

            if (cache || filteredEntities == null || filteredEntities.isEmpty()) {

                final var entities = new JsonArray();

                qualifiedEntities.keySet().forEach(entity -> entities.add(CommonUtil.getInteger(entity)));

                Map<String, JsonArray> items;
                if (!instanceType.isEmpty()) {
                    items = TagCacheStore.getStore().getInstanceTags(entities, instanceType);
                } else items = ObjectConfigStore.getStore().getTagsByObjects(entities);

                filterItems(filteredEntities, items, tags);

            } else {

                if (!instanceType.isEmpty()) {

                    filteredEntities.forEach(tag -> tags.put(CommonUtil.getString(tag), TagCacheStore.getStore().getInstanceIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList()));

                } else {

                    filteredEntities.forEach(tag -> tags.put(CommonUtil.getString(tag), ObjectConfigStore.getStore().getObjectIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList()));

                }

            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }

        return tags;
    }

    /**
     * Same as the single-type version, except instance tags are used when the first type is not
     * empty, so [""] falls back to object tags; in the filtered branch any non-empty array, [""]
     * included, uses instance ids.
     */
    private Map<String, List<String>> filterTags(final boolean cache, final Set<Object> filteredEntities, final Map<String, Object> qualifiedEntities, final JsonArray instanceTypes) {

        final var tags = new HashMap<String, List<String>>();

        try {

            if (cache || filteredEntities == null || filteredEntities.isEmpty()) {

                final var entities = new JsonArray();

                qualifiedEntities.keySet().forEach(entity -> entities.add(CommonUtil.getInteger(entity)));

                Map<String, JsonArray> items;
                if (!instanceTypes.isEmpty() && !instanceTypes.getString(0).equalsIgnoreCase("")) {
                    items = TagCacheStore.getStore().getInstanceTags(entities, instanceTypes);
                } else items = ObjectConfigStore.getStore().getTagsByObjects(entities);

                filterItems(filteredEntities, items, tags);

            } else {

                if (!instanceTypes.isEmpty()) {

                    filteredEntities.forEach(tag -> tags.put(CommonUtil.getString(tag), TagCacheStore.getStore().getInstanceIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList()));

                } else {

                    filteredEntities.forEach(tag -> tags.put(CommonUtil.getString(tag), ObjectConfigStore.getStore().getObjectIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList()));

                }
            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }

        return tags;
    }

    /**
     * Like filterTags but limited to one tag group: a filtered tag counts when it contains ":" and
     * its prefix equals group ignoring case, so for group "env" the tag "env:prod" is kept while
     * "site:a" and a bare "env" are dropped.
     */
    private Map<String, List<String>> filterGroupTags(final boolean cache, final Set<Object> filteredEntities, final Map<String, Object> qualifiedEntities, final String instanceType, final String group) {

        final var tags = new HashMap<String, List<String>>();

        try {

            if (cache || filteredEntities == null || filteredEntities.isEmpty()) {

                final var entities = new JsonArray();

                qualifiedEntities.keySet().forEach(entity -> entities.add(CommonUtil.getInteger(entity)));

                Map<String, JsonArray> items;
                if (!instanceType.isEmpty()) {
                    items = TagCacheStore.getStore().getTagsByGroupInstanceType(entities, instanceType, group);
                } else items = ObjectConfigStore.getStore().getTagsByGroupObjects(entities, group);

                filterItems(filteredEntities, items, tags);

            } else {

                if (!instanceType.isEmpty()) {

                    for (var tag : filteredEntities) {

                        if (CommonUtil.getString(tag).contains(":") && CommonUtil.getString(tag).split(":")[0].equalsIgnoreCase(group))
                            tags.put(CommonUtil.getString(tag), TagCacheStore.getStore().getInstanceIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList());

                    }

                } else {

                    for (var tag : filteredEntities) {

                        if (CommonUtil.getString(tag).contains(":") && CommonUtil.getString(tag).split(":")[0].equalsIgnoreCase(group))
                            tags.put(CommonUtil.getString(tag), ObjectConfigStore.getStore().getObjectIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList());

                    }

                }

            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }

        return tags;
    }

    /**
     * Array form of filterGroupTags; the instance lookup needs a non-empty first type in the cache
     * branch, and any non-empty array in the filtered branch.
     */
    private Map<String, List<String>> filterGroupTags(final boolean cache, final Set<Object> filteredEntities, final Map<String, Object> qualifiedEntities, final JsonArray instanceTypes, final String group) {

        final var tags = new HashMap<String, List<String>>();

        try {

            if (cache || filteredEntities == null || filteredEntities.isEmpty()) {

                final var entities = new JsonArray();

                qualifiedEntities.keySet().forEach(entity -> entities.add(CommonUtil.getInteger(entity)));

                Map<String, JsonArray> items;
                if (!instanceTypes.isEmpty() && !instanceTypes.getString(0).equalsIgnoreCase("")) {
                    items = TagCacheStore.getStore().getTagsByGroupInstanceTypes(entities, instanceTypes, group);
                } else items = ObjectConfigStore.getStore().getTagsByGroupObjects(entities, group);

                filterItems(filteredEntities, items, tags);

            } else {

                if (!instanceTypes.isEmpty()) {

                    for (var tag : filteredEntities) {

                        if (CommonUtil.getString(tag).contains(":") && CommonUtil.getString(tag).split(":")[0].equalsIgnoreCase(group)) {

                            tags.put(CommonUtil.getString(tag), TagCacheStore.getStore().getInstanceIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList());

                        }

                    }

                } else {

                    for (var tag : filteredEntities) {

                        if (CommonUtil.getString(tag).contains(":") && CommonUtil.getString(tag).split(":")[0].equalsIgnoreCase(group))
                            tags.put(CommonUtil.getString(tag), ObjectConfigStore.getStore().getObjectIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList());

                    }

                }

            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }

        return tags;
    }

    /**
     * Copies every tag's object list when no filter is given; otherwise keeps tags whose string
     * exactly matches a filtered tag, case-sensitively.
     */
    private void filterItems(final Set<Object> filteredEntities, final Map<String, JsonArray> items, final Map<String, List<String>> tags) {

        if (!items.isEmpty()) {

            if (filteredEntities == null || filteredEntities.isEmpty()) {

                items.forEach((tag, objects) -> tags.put(CommonUtil.getString(tag), objects.getList()));

            } else {

                final var filteredTags = filteredEntities.stream().map(CommonUtil::getString).collect(Collectors.toSet());

                items.forEach((tag, objects) -> {

                    if (filteredTags.contains(tag))

                        tags.put(CommonUtil.getString(tag), objects.getList());

                });
            }
        }
    }

    /**
     * Takes the oldest queued id and its oldest event, dropping the context entry once its list
     * empties; callers check that the queue is not empty, since removeFirst throws on an empty
     * list.
     */
    private void send() {

        final var id = queuedQueries.removeFirst();

        final var contexts = queuedQueryContexts.get(id).getJsonArray("events");

        final var event = (JsonObject) contexts.remove(0);

        if (contexts.isEmpty()) {

            queuedQueryContexts.remove(id);
        }

        // The event is re-queued at the tail if the running list is still full.
        send(id, event);
    }

    /**
     * Dispatches when the running count differs from the configured queue size, otherwise appends
     * the event to its id's list and queues the id; with a size of 2 and two running, a third
     * query waits.
     */
    private void send(final long id, final JsonObject event) {

        if (event != null) {

            if (runningQueries.size() == MotadataConfigUtil.getMetricQueryQueueSize()) {

                queuedQueryContexts.computeIfAbsent(id, key -> new JsonObject().put("events", new JsonArray())).getJsonArray("events").add(event);

                queuedQueries.add(id);

            } else {

                runningQueries.add(id);

                vertx.eventBus().send("publication.datastore.read", event.put("copy.required", false));
            }
        }
    }

    /**
     * Forgets one sub-query's status, custom registration and context while leaving query-level
     * state in place.
     */
    private void cleanUp(final long queryId, final long subQueryId) {

        try {

            if (queryStatuses.containsKey(queryId)) {

                queryStatuses.get(queryId).remove(subQueryId);

            }

            if (customSubQueries.containsKey(queryId)) {

                customSubQueries.get(queryId).remove(subQueryId);

            }

            subQueries.remove(subQueryId);

        } catch (Exception exception) {

            LOGGER.error(exception);
        }

    }

    /**
     * Clears all query-level state and the contexts of every sub-query still listed in its
     * statuses. runningQueries is left alone; the timer prunes ids that no longer appear in
     * queries.
     */
    private void cleanUp(final long queryId) {
        try {
            queryTrackers.remove(queryId);
            if (queryStatuses.containsKey(queryId)) {
                queryStatuses.remove(queryId).keySet().forEach(subQueries::remove);
            }
            queries.remove(queryId);
            subQueryTrackers.remove(queryId);
            streamingQueries.remove(queryId);
            queryContexts.remove(queryId);
            customQueries.remove(queryId);
            customSubQueries.remove(queryId);
            queryTickers.remove(queryId);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }
}
