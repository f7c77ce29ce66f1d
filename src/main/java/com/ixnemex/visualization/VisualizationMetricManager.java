/*
 * Runs the metric visualization pipeline as a Vert.x verticle. It turns widget requests into
 * datastore read queries, tracks their progress, and sends datastore replies back to whoever
 * asked. The request handler qualifies entities and plugins for the first data source and
 * normalises its grouping. It then either sends a DATA_READ buffer to the datastore, directly for
 * top priority and otherwise through a bounded run queue, or answers from a cache service. The
 * response handler decodes each binary reply, rejects progress that goes backwards, averages
 * sub-query progress into query progress, and publishes results or errors. Joined and composite
 * sub-queries are merged before a response processor gets them. A 30 second timer aborts queries
 * whose ticker runs out, and datastore acknowledgements reset that ticker.
 */
package com.ixnemex.visualization;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Every handler below shares the plain collections declared here, keyed by query id and sub-query
 * id. Most per-query entries are released together by cleanUp(queryId) once overall progress
 * reaches 100, so a new map added here must also be cleared there.
 */
public class VisualizationMetricManager extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(VisualizationMetricManager.class, "visualization", "Visualization Metric Manager");
    /**
     * Maps a column name to its mapper data. It is filled from the reply to the column mapper
     * query and patched by column.mapper.update notifications. The mapper.plugin.ids array of an
     * entry gives the plugins a data point of that column is read from.
     */
    private final JsonObject metricColumns = new JsonObject();
    /**
     * Per query, holds the status of each sub-query: an empty string while pending, "succeed", or
     * the error text from the datastore. Its size is the divisor for overall progress. Its keys
     * are the sub-queries that receive an error when the timer aborts the query.
     */
    private final Map<Long, Map<Long, String>> queryStatuses = new HashMap<>();
    /**
     * Maps a sub-query id to the context built for it: the event, a copy of the data source and
     * the cache flag. The entry is removed when that sub-query reports progress 100, or when its
     * query is cleaned up.
     */
    private final Map<Long, JsonObject> subQueries = new HashMap<>();
    /**
     * Maps a query id to the request event, stripped of its filters and carrying only its first
     * data source. The response handler reads it when decoding, routing and merging results.
     */
    private final Map<Long, JsonObject> queryContexts = new HashMap<>();
    /**
     * Maps a query id to "widgetId``||``userId". The response path reads the widget id from it.
     * The timer treats a running id with no entry here as finished and frees its slot.
     */
    private final Map<Long, String> queries = new HashMap<>();
    /**
     * Holds the queries flagged visualization.streaming, mapping each sub-query id to "yes". The
     * number of entries decides when results go out: at 100 for each sub-query, or once when the
     * query completes.
     */
    private final Map<Long, Map<Long, String>> streamingQueries = new HashMap<>();
    /**
     * Holds the latest overall progress of each query. A value of 100 or more triggers completion,
     * the completion events and cleanup.
     */
    private final Map<Long, Short> queryTrackers = new HashMap<>();
    /**
     * Per query, holds the last progress seen for each sub-query. It serves two uses: rejecting
     * replies that arrive out of order and averaging overall progress.
     */
    private final Map<Long, Map<Long, Short>> subQueryTrackers = new HashMap<>();
    /**
     * Holds the queries whose sub-query results must be merged: joins, replaceable result-by
     * columns, maps, pagination and event history. Each sub-query id, kept as a string, maps to
     * its latest unpacked result, starting from an empty object.
     */
    private final Map<Long, Map<String, JsonObject>> customQueries = new HashMap<>();
    /**
     * Lists, in arrival order, the sub-queries of a merged query that were registered for a join
     * or a replaceable column. The context of the first one is used when the merged map is handed
     * on.
     */
    private final Map<Long, List<Long>> customSubQueries = new HashMap<>();
    /**
     * Holds the child visualization categories still to render for each query. The head is the
     * category in progress, and it is removed when a sub-query reaches 100.
     */
    private final Map<Long, List<String>> childQueries = new HashMap<>();
    /**
     * Holds the query ids that hold a run slot. There is one entry per event sent through the
     * queue, so an id can appear more than once.
     */
    private final List<Long> runningQueries = new ArrayList<>();
    /**
     * Holds the query ids waiting for a slot, one entry per queued event. send() serves them first
     * in, first out.
     */
    private final List<Long> queuedQueries = new ArrayList<>();
    /**
     * Holds the object ids visible to the default admin user. It is seeded from the object store
     * and kept current by ADD_OBJECT and DELETE_OBJECT notifications.
     */
    private final Set<Integer> objectIds = new HashSet<>();
    /**
     * Maps a query id to {"events": [...]}, which holds that id's queued datastore events in
     * arrival order.
     */
    private final Map<Long, JsonObject> queuedQueryContexts = new HashMap<>();
    /**
     * Holds the seconds left before a query is aborted. It is set only for requests carrying
     * event.type, lowered by 30 on each timer tick, and restored by datastore acknowledgements.
     */
    private final Map<Long, Integer> queryTickers = new HashMap<>();
    /**
     * Scratch buffer that joins the error texts of sub-queries when a query completes. All queries
     * share it, so it is emptied after each use.
     */
    private final StringBuilder builder = new StringBuilder();

    /**
     * Fails the promise on a collector boot. Otherwise, every consumer except the acknowledgement
     * consumer is registered only after the column mapper reply arrives. So no request is handled
     * before metricColumns is filled, and if that reply fails none of them are registered.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception {

        try {
            if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.COLLECTOR) {
                promise.fail("failed to start visualization metric manager, reason: invalid boot sequence...");
            } else {

                // The reply body carries a metric-columns object. It is merged into metricColumns
                // after the object ids are seeded and the timer is set.
                Bootstrap.vertx().eventBus().request("metric.column.mapper.query", "", reply -> {

                    if (reply.succeeded()) {

                        // Seeds the admin's visible objects from the object store. Change
                        // notifications keep this set up to date afterwards.
                        final JsonArray ids = ObjectConfigStore.getStore().getObjectIds();

                        for (int i = 0; i < ids.size(); i++) {

                            objectIds.add(ids.getInteger(i));
                        }

                        // Every 30 seconds, ages all query tickers, aborts expired queries, and
                        // frees run slots held by queries that are already gone.
                        vertx.setPeriodic(30000L, timerId -> {

                            for (final Iterator<Map.Entry<Long, Integer>> iterator = queryTickers.entrySet().iterator(); iterator.hasNext(); ) {

                                final Map.Entry<Long, Integer> entry = iterator.next();

                                // Each tick lowers the ticker by 30 seconds. For example, a ticker
                                // of 60 with no acknowledgement in between reaches 0 on the second
                                // tick, and the query is aborted.
                                entry.setValue(entry.getValue() - 30);

                                if (entry.getValue() <= 0) {

                                    // The abort buffer uses the same framing as a data read
                                    // request: the QUERY_ABORT operation byte followed by JSON
                                    // holding the query id.
                                    vertx.eventBus().send("publication.datastore.read", new JsonObject().put("copy.required", false).put("event.topic", "datastore.query ").put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.QUERY_ABORT.getName()).appendBytes(new JsonObject().put("query.id", entry.getKey()).encode().getBytes()).getBytes()));

                                    if (queryStatuses.containsKey(entry.getKey())) {

                                        for (Long id : queryStatuses.get(entry.getKey()).keySet()) {

                                            // An error is published for each sub-query on both
                                            // addresses. The local response consumer also receives
                                            // the datastore.query.response copy, so the abort goes
                                            // through the normal response handling.
                                            Bootstrap.vertx().eventBus().publish("datastore.query.response", CodecUtil.compress(VisualizationConstants.packError(String.format("Query aborted. Possible reason: %s", "Execution time limit reached"), entry.getKey(), id).getBytes()));

                                            Bootstrap.vertx().eventBus().publish("visualization.response", CodecUtil.compress(VisualizationConstants.packError(String.format("Query aborted. Possible reason: %s", "Execution time limit reached"), entry.getKey(), id).getBytes()));
                                        }
                                    }

                                    // The ticker is removed through the iterator, so each expired
                                    // query is aborted once and the map is not changed
                                    // mid-iteration.
                                    iterator.remove();
                                }
                            }

                            // Running ids whose queries entry is gone were finished by cleanUp and
                            // give up their slots. If any slot was freed and events are waiting,
                            // one queued event is sent.
                            if (runningQueries.removeIf(query -> !queries.containsKey(query))) {
                                if (!queuedQueries.isEmpty()) {

                                    send();
                                }
                            }
                        });

                        metricColumns.mergeIn(((JsonObject) reply.result().body()).getJsonObject("metric-columns"));

                        // Handles every datastore reply. The layout read below is little endian:
                        // query id at byte 0, sub-query id at byte 8, progress byte at 16, status
                        // byte at 33, error length int at 34, and error text from 38.
                        vertx.eventBus().localConsumer("datastore.query.response", message -> {

                            try {

                                // The message body arrives compressed. CodecUtil.toBytes restores
                                // the raw reply before the fixed offsets are read.
                                final Buffer buffer = Buffer.buffer(CodecUtil.toBytes((byte[]) message.body()));

                                long widgetId = 0;

                                final long queryId = buffer.getLongLE(0);

                                final long subQueryId = buffer.getLongLE(8);

                                // Two copies of the same progress byte are kept. The first may be
                                // scaled for child categories and written back into the reply. The
                                // second stays as received and drives the checks against 100
                                // below.
                                short subQueryCalculatedProgress = buffer.getUnsignedByte(16);

                                final short subQueryProgress = buffer.getUnsignedByte(16);

                                final short status = buffer.getUnsignedByte(33);

                                boolean validResult = true;

                                // Ordering guard for tracked queries without child categories: the
                                // first reply seeds the tracker, and later replies may not lower
                                // it. For example, with 60 stored, a late reply of 40 is dropped,
                                // while 60 or 80 is accepted and stored.
                                if (queryStatuses.containsKey(queryId) && queryStatuses.get(queryId).containsKey(subQueryId) && !childQueries.containsKey(queryId)) {

                                    subQueryTrackers.computeIfAbsent(queryId, id -> new HashMap<>()).computeIfAbsent(subQueryId, key -> subQueryProgress);

                                    if (subQueryTrackers.get(queryId).get(subQueryId) <= subQueryProgress) {

                                        subQueryTrackers.get(queryId).put(subQueryId, subQueryProgress);

                                    } else {

                                        validResult = false;
                                    }
                                }

                                if (validResult) {

                                    // Standard path: a tracked sub-query of a query that is not
                                    // merged as a custom query.
                                    if (!customQueries.containsKey(queryId) && queryStatuses.containsKey(queryId) && queryStatuses.get(queryId).containsKey(subQueryId)) {

                                        boolean succeeded = true;

                                        short queryProgress = 0;

                                        // With child categories, progress is divided by the number
                                        // of categories still left, and the scaled value is
                                        // written into the reply so consumers see it. For example,
                                        // 100 with three categories left becomes 33.
                                        if (childQueries.containsKey(queryId)) {

                                            if (subQueryCalculatedProgress >= 100) {

                                                subQueryCalculatedProgress = CommonUtil.getShort(subQueryCalculatedProgress / childQueries.get(queryId).size());

                                                buffer.setUnsignedByte(16, subQueryCalculatedProgress);

                                                // At 100, the sub-query leaves the status map and
                                                // its context switches to the child visualization.
                                                // The finished head category is popped. If more
                                                // categories remain, this reply goes to the response
                                                // processor as a child query for the next category.
                                                queryStatuses.get(queryId).remove(subQueryId);

                                                if (subQueries.containsKey(subQueryId)) {

                                                    subQueries.get(subQueryId).put("visualization.type", subQueries.get(subQueryId).getString("child.visualization")).put("visualization.category", childQueries.get(queryId).removeFirst());
                                                }

                                                if (!childQueries.get(queryId).isEmpty()) {

                                                    vertx.eventBus().send("visualization.metric.response.processor", new JsonObject().put("column.mappers", metricColumns).put("visualization.category", childQueries.get(queryId).getFirst()).put("child.query", true).put("query.context", queryContexts.get(queryId)).put("result", VisualizationConstants.unpack(buffer, LOGGER, false, null, false, true)).put("query.id", queryId));

                                                } else {

                                                    // No categories remain, so the query leaves child
                                                    // handling and later replies pass through the
                                                    // ordering guard.
                                                    childQueries.remove(queryId);
                                                }

                                            } else {

                                                // Below 100, the head category stays in place and
                                                // only the sub-query context is pointed at it.
                                                subQueryCalculatedProgress = CommonUtil.getShort(subQueryCalculatedProgress / childQueries.get(queryId).size());

                                                buffer.setUnsignedByte(16, subQueryCalculatedProgress);

                                                subQueries.get(subQueryId).put("visualization.type", subQueries.get(subQueryId).getString("child.visualization")).put("visualization.category", childQueries.get(queryId).getFirst());
                                            }
                                        }

                                        // Records the progress, scaled when child categories
                                        // apply. The average below is taken over these tracker
                                        // values.
                                        subQueryTrackers.computeIfAbsent(queryId, id -> new HashMap<>()).put(subQueryId, subQueryCalculatedProgress);

                                        if (queryStatuses.get(queryId).size() > 1) {

                                            // Overall progress is the sum of the tracked sub-query
                                            // progress divided by the number of sub-queries in the
                                            // status map, using integer division. Sub-queries that
                                            // have not replied add nothing but still count in the
                                            // divisor. For example, three sub-queries with one at
                                            // 100 give 33; two at 100 and 50 give 75. The reply
                                            // gets the value capped at 100.
                                            queryProgress = CommonUtil.getShort(subQueryTrackers.get(queryId).values().stream().mapToInt(CommonUtil::getInteger).sum() / queryStatuses.get(queryId).size());

                                            buffer.setUnsignedByte(16, queryProgress >= 100 ? 100 : queryProgress);

                                            queryTrackers.put(queryId, queryProgress);

                                        } else {

                                            // With a single sub-query, its progress is the query's
                                            // progress.
                                            queryTrackers.put(queryId, subQueryCalculatedProgress);
                                        }

                                        if (queries.containsKey(queryId)) {

                                            // The entry has the form "widgetId``||``userId". A
                                            // positive widget id lets the failure notice use the
                                            // widget's name; otherwise it says "Preview Widget".
                                            final String[] tokens = queries.get(queryId).split("``\\|\\|``");

                                            if (CommonUtil.getLong(tokens[0]) > 0) {

                                                widgetId = CommonUtil.getLong(tokens[0]);
                                            }
                                        }

                                        // Status 0 marks a failure. The error text runs from byte
                                        // 38 to 38 plus the length stored at 34. succeeded stays
                                        // true only when at least one byte follows that text. For
                                        // example, a length of 10 gives an end of 48: a 48-byte
                                        // reply sets succeeded to false, and a 49-byte reply keeps
                                        // it true.
                                        if (status == 0) {

                                            final int errorLength = 38 + buffer.getIntLE(34);

                                            final String errorMessage = buffer.getString(38, errorLength);

                                            if (buffer.length() < errorLength + 1) {

                                                succeeded = false;
                                            }

                                            // The error text replaces the pending status, so it is
                                            // reported again when the whole query completes.
                                            queryStatuses.get(queryId).put(subQueryId, errorMessage);

                                            vertx.eventBus().send("user.notification", new JsonObject().put("copy.required", false).put("event.type", "visualization.render").put("message", String.format("Failed to execute query for widget %s, Possible reason: %s", widgetId > 0 ? WidgetConfigStore.getStore().getItem(widgetId).getString("visualization.name") : "Preview Widget", errorMessage)).put("status", "fail"));
                                        } else {

                                            queryStatuses.get(queryId).put(subQueryId, "succeed");
                                        }

                                        EventBusConstants.updateEvent(queryId, String.format("Event received with query id %d with status %s and progress %d, overall progress %d at %s",
                                                subQueryId, status, subQueryCalculatedProgress, queryProgress, DateTimeUtil.timestamp()));

                                        // Routes the result using the sub-query context when
                                        // present, else the query context. Contexts with
                                        // event.type belong to internal callers and receive a
                                        // direct send. Others are broadcast to
                                        // visualization.response unless the query is streaming.
                                        if (subQueries.containsKey(subQueryId) || queryContexts.containsKey(queryId)) {

                                            final JsonObject context = subQueries.containsKey(subQueryId) ? subQueries.get(subQueryId) : queryContexts.get(queryId);

                                            if (context.containsKey("event.type")) {

                                                // Internal callers receive only the final result
                                                // unless their context sets
                                                // publish.sub.query.progress.
                                                boolean publish = queryTrackers.get(queryId) >= 100;

                                                if (context.containsKey("publish.sub.query.progress") && context.getBoolean("publish.sub.query.progress")) {

                                                    publish = true;
                                                }

                                                if (publish) {

                                                    // When decode.response is "yes", the unpacked result
                                                    // is put into the stored context itself and sent.
                                                    // Otherwise a merged copy of the context carries the
                                                    // raw reply bytes together with the query context.
                                                    if (context.containsKey("decode.response") && context.getString("decode.response").equalsIgnoreCase("yes")) {

                                                        vertx.eventBus().send(context.getString("event.type"), context.put("query.progress", queryTrackers.get(queryId)).put("result", VisualizationConstants.unpack(buffer, LOGGER, queryContexts.get(queryId), queryContexts.get(queryId).getBoolean("discard.dummy.rows", true))));
                                                    } else {

                                                        vertx.eventBus().send(context.getString("event.type"), new JsonObject().mergeIn(context).put("query.context", queryContexts.get(queryId)).put("query.progress", queryTrackers.get(queryId)).put("result", buffer.getBytes()));
                                                    }
                                                }
                                            } else if (!streamingQueries.containsKey(queryId)) {
                                                // publishing
                                                if ((queryContexts.get(queryId) != null && !queryContexts.get(queryId).containsKey("publish.sub.query.progress")) || subQueryProgress == 100) {

                                                    // The broadcast happens when the query context lacks
                                                    // publish.sub.query.progress, or when this sub-query
                                                    // has reached 100. So contexts that ask for
                                                    // sub-query progress see only finished sub-queries
                                                    // on this address.
                                                    vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                                }

                                                if (CommonUtil.traceEnabled()) {

                                                    LOGGER.trace("Response received from DB:" + VisualizationConstants.unpack(buffer, LOGGER, false, queryContexts.get(queryId), true, true));
                                                }
                                            }
                                        }
                                        // publishing
                                        if (streamingQueries.containsKey(queryId) && streamingQueries.get(queryId).size() > 1 && subQueryProgress == 100) {

                                            // A streaming query with more than one sub-query
                                            // publishes each sub-query once, at 100. A stream with
                                            // a single sub-query is published at query completion
                                            // instead.
                                            vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                        }

                                        if (subQueryProgress == 100) {

                                            // The context of a finished sub-query is no longer
                                            // needed for routing, so it is dropped here rather
                                            // than waiting for the whole query.
                                            subQueries.remove(subQueryId);
                                        }
                                        // Query Id clean up
                                        if (queryTrackers.get(queryId) >= 100) {

                                            // Completion: the run slot is freed and one queued
                                            // event is sent before this query's state is cleared.
                                            runningQueries.remove(queryId);

                                            if (!queuedQueries.isEmpty()) {
                                                // for queued contexts
                                                send();
                                            }

                                            // Every status other than "succeed", including an
                                            // empty pending one, is joined with line breaks into
                                            // the error text of the completion event.
                                            queryStatuses.get(queryId).forEach((key, statusMessage) -> {

                                                if (!statusMessage.equalsIgnoreCase("succeed")) {

                                                    builder.append(statusMessage).append(GlobalConstants.NEW_LINE);
                                                }
                                            });

                                            // succeeded reflects only the length check on this
                                            // reply. Error texts stored by other sub-queries still
                                            // travel in the error field of event.succeed.
                                            if (succeeded) {

                                                vertx.eventBus().send("event.succeed", new JsonObject().put("copy.required", false).put("error", builder.toString()).put("event.id", queryId));
                                            } else {

                                                vertx.eventBus().send("event.fail", new JsonObject().put("copy.required", false).put("event.id", queryId).put("error", builder.toString()));
                                            }

                                            // A streaming query with a single sub-query is
                                            // published here, at completion.
                                            if (streamingQueries.containsKey(queryId) && queryStatuses.get(queryId).size() == 1) {

                                                vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                            }

                                            // Releases every per-query map. Afterwards the timer
                                            // finds no queries entry for this id, so any slot it
                                            // still holds is freed on the next tick.
                                            cleanUp(queryId);

                                            if (CommonUtil.traceEnabled()) {

                                                LOGGER.trace("Query Stats:" + new JsonObject().put("queued.background.queries", queuedQueries.size()).put("running.queries", queryStatuses.size()).put("running.sub.queries", subQueries.size()).put("running.background.queries", runningQueries.size()).put("query.trackers", queryTrackers.size()).put("sub.query.trackers", subQueryTrackers.size()).put("queued.background.queries.context", queuedQueryContexts.size()).put("custom.sub.queries", customSubQueries.size()).put("query.contexts", queryContexts.size()).put("custom.queries", customQueries.size()).put("child.queries", childQueries.size()).put("queries", queries.size()).put("streaming.queries", streamingQueries.size()));
                                            }

                                            // Resets the shared builder for the next completion.
                                            builder.setLength(0);
                                        }

                                    } else if (customQueries.containsKey(queryId)) {

                                        // Merge path: the latest unpacked result of each sub-query
                                        // is kept, and the query is handed on only after all of
                                        // them have completed.
                                        int completes = 0;

                                        int voidResponses = 0;

                                        int previousProgress = 0;

                                        // The stored progress comes from the query.progress key of
                                        // the stored result; it is 0 for the empty placeholder or
                                        // when the key is missing.
                                        if (customQueries.get(queryId).get(CommonUtil.getString(subQueryId)) != null && customQueries.get(queryId).get(CommonUtil.getString(subQueryId)).getInteger("query.progress") != null) {

                                            previousProgress = customQueries.get(queryId).get(CommonUtil.getString(subQueryId)).getInteger("query.progress");
                                        }

                                        // A reply is stored only when its progress exceeds the
                                        // stored progress, so stale or repeated replies are
                                        // ignored. For example, a second reply of 100 after a
                                        // stored 100 is skipped.
                                        if (previousProgress < subQueryProgress) {

                                            customQueries.get(queryId).put(CommonUtil.getString(subQueryId), VisualizationConstants.unpack(buffer, LOGGER, queryContexts.get(queryId).containsKey("join.alias"), queryContexts.get(queryId), false, true));
                                        } else {

                                            if (CommonUtil.traceEnabled()) {

                                                LOGGER.trace(String.format("Unordered result fetched for : %s and query : %s and visualization : %s", subQueryId, queryId, queryContexts.get(queryId).getString("visualization.name")));
                                            }
                                        }

                                        // Counts the sub-queries at 100, and among them those
                                        // whose stored result has no result key.
                                        for (final JsonObject value : customQueries.get(queryId).values()) {

                                            if (value.containsKey("query.progress") && value.getInteger("query.progress") == 100) {

                                                completes += 1;

                                                if (!value.containsKey("result")) {

                                                    voidResponses += 1;
                                                }

                                                // For registered custom sub-queries, the current raw
                                                // reply is broadcast once for each completed entry,
                                                // but only when the current sub-query no longer has
                                                // a context.
                                                if (customSubQueries.containsKey(queryId) && !subQueries.containsKey(subQueryId)) {

                                                    vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                                }
                                            }
                                        }

                                        if (CommonUtil.traceEnabled()) {

                                            LOGGER.trace("QUERY ID :  " + queryId + ", SUB QUE ID :" + subQueryId + ", COMPLETE :" + completes + ", PROGRESS :" + subQueryProgress + ", VoidResponse :" + voidResponses + ", CUSTOM QUERY SIZE : " + customQueries.get(queryId).size() + ", COMP QUERY SIZE : " + (queryContexts.get(queryId).containsKey("composite.query.size") ? queryContexts.get(queryId).getInteger("composite.query.size") : 0));
                                        }

                                        // The merge is finished when every stored sub-query is at
                                        // 100 and, if composite.query.size is set, that many have
                                        // completed. For example, a size of 3 with only two
                                        // entries stored keeps waiting for the third.
                                        if ((completes == customQueries.get(queryId).size()) && (queryContexts.get(queryId) == null || !queryContexts.get(queryId).containsKey("composite.query.size") || queryContexts.get(queryId).getInteger("composite.query.size") == completes)) {

                                            if (customSubQueries.containsKey(queryId) && subQueries.get(customSubQueries.get(queryId).getFirst()) != null) {

                                                // Joined and replaceable-column queries hand the
                                                // whole merged map to the response processor under
                                                // the context and category of the first registered
                                                // sub-query. The state of every other sub-query is
                                                // then dropped.
                                                vertx.eventBus().send("visualization.metric.response.processor", new JsonObject().put("column.mappers", metricColumns).put("query.progress", subQueryCalculatedProgress).put("visualization.category", subQueries.get(customSubQueries.get(queryId).getFirst()).getString("visualization.category")).put("sub.query.id", customSubQueries.get(queryId).getFirst()).put("query.context", subQueries.get(customSubQueries.get(queryId).getFirst())).put("result", customQueries.get(queryId)).put("query.id", queryId));

                                                customQueries.get(queryId).keySet().stream().filter(subQuery -> !Objects.equals(CommonUtil.getLong(subQuery), customSubQueries.get(queryId).getFirst())).forEach(subQuery -> cleanUp(queryId, CommonUtil.getLong(subQuery)));

                                            } else if (subQueries.containsKey(subQueryId) && voidResponses > 0 && completes >= voidResponses) {

                                                // Otherwise, when the current sub-query still has a
                                                // context and some results are empty, the map is
                                                // handed on at progress 100 so the processor can
                                                // report the failure. Only the current sub-query's
                                                // state is kept.
                                                LOGGER.debug("Query Id : " + queryId + ", Subquery Id : " + subQueryId + " Sending error to UI as received void response");

                                                vertx.eventBus().send("visualization.metric.response.processor", new JsonObject().put("query.progress", 100).put("column.mappers", metricColumns).put("visualization.category", subQueries.get(subQueryId).getString("visualization.category")).put("sub.query.id", subQueryId).put("query.context", subQueries.get(subQueryId)).put("result", customQueries.get(queryId)).put("query.id", queryId));

                                                customQueries.get(queryId).keySet().stream().filter(subQuery -> !Objects.equals(CommonUtil.getLong(subQuery), subQueryId)).forEach(subQuery -> cleanUp(queryId, CommonUtil.getLong(subQuery)));

                                            } else {
                                                if (CommonUtil.debugEnabled()) {

                                                    // Nothing is handed on, so this sub-query's context
                                                    // and the query's context and statuses are cleared
                                                    // here.
                                                    LOGGER.debug("Query Id : " + queryId + ", Subquery Id : " + subQueryId + " Clearing custom query context");
                                                }

                                                subQueries.remove(subQueryId);
                                                queryContexts.remove(queryId);
                                                queryStatuses.remove(queryId);
                                            }

                                            // The merge bookkeeping is dropped in every completed
                                            // case.
                                            customSubQueries.remove(queryId);
                                            customQueries.remove(queryId);
                                        }
                                    }
                                }

                            } catch (Exception exception) {

                                LOGGER.error(exception);
                            }
                        });

                        // Mapper text is split on the section sign with limit -1 so empty trailing
                        // fields keep their positions. Only UPDATE_METRIC_COLUMN notifications
                        // change metricColumns.
                        vertx.eventBus().localConsumer("column.mapper.update").exceptionHandler(LOGGER::error).handler(message -> {

                            try {

                                final JsonObject event = (JsonObject) message.body();

                                final String[] tokens = event.getString("mapper").split("\u00a7", -1);

                                if (event.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name())) {

                                    VisualizationConstants.update(metricColumns, tokens, true);
                                }

                            } catch (Exception exception) {

                                LOGGER.error(exception);
                            }

                        });

                        vertx.eventBus().localConsumer("change.notification").exceptionHandler(LOGGER::error).handler(message -> {

                            final JsonObject event = (JsonObject) message.body();

                            switch (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"))) {

                                // A new object becomes visible to the admin user at once.
                                case ADD_OBJECT -> objectIds.add(ObjectConfigStore.getStore().getObjectIdById(event.getLong("id")));

                                case DELETE_OBJECT -> {

                                    // The object id is removed only when the event carries neither
                                    // metric.instances nor objects, each being absent or null.
                                    if ((!event.containsKey("metric.instances") || event.getValue("metric.instances") == null) && (!event.containsKey("objects") || event.getValue("objects") == null)) {

                                        objectIds.remove(event.getInteger("object.id"));
                                    }

                                }
                            }
                        });

                        /**
                         * local consumer to process visualization requests.
                         */

                        vertx.eventBus().localConsumer(config().getString("event.type"), message -> {

                            // Holds the query id so the cache-service callbacks further down can
                            // read it after it is set.
                            final AtomicLong queryId = new AtomicLong();

                            try {

                                final long currentTime = System.currentTimeMillis();

                                final JsonObject event = (JsonObject) message.body();

                                if (CommonUtil.traceEnabled()) {

                                    LOGGER.trace("Visualization Metric Request received:" + event);
                                }

                                queryId.set(event.getLong("query.id"));

                                // The requesting user: their id decides admin visibility, and
                                // their groups limit the objects they may see.
                                final JsonObject user = UserConfigStore.getStore().getItemByValue("user.name", event.getString("user.name"));

                                if (event.containsKey("visualization.streaming")) {

                                    // A streaming request registers its query before any of its
                                    // sub-queries are recorded below.
                                    streamingQueries.computeIfAbsent(queryId.get(), value -> new HashMap<>());
                                }

                                boolean adminRole = false;

                                Set<Integer> qualifiedObjects;

                                // The default admin sees the live objectIds set and every group.
                                // Other users see the objects of their groups, or an empty set
                                // when the store returns none.
                                if (user.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {

                                    qualifiedObjects = objectIds;

                                    user.put("user.groups", GroupConfigStore.getStore().flatItems("id"));

                                    adminRole = true;

                                } else {

                                    qualifiedObjects = ObjectConfigStore.getStore().getUniqueObjectIdsByGroups(user.getJsonArray("user.groups"));

                                    if (qualifiedObjects == null) {

                                        qualifiedObjects = new HashSet<>();
                                    }
                                }

                                // The event is registered as queued and is then marked running
                                // straight away with a start time.
                                Bootstrap.vertx().eventBus().send("event.add", new JsonObject()
                                        .put("event.context", event)
                                        .put("event.id", queryId.get())
                                        .put("user.name", event.getString("user.name"))
                                        .put("event.state", "queued")
                                        .put("event.type", "visualization.render"));


                                EventBusConstants.updateEvent(queryId.get(), String.format("Event started at %s", DateTimeUtil.timestamp()), "running");

                                queries.put(queryId.get(), event.getLong("id") + "``||``" + user.getLong("id"));

                                // Filters and data sources are removed from the event, so later
                                // copies of the event carry neither. The request's filters are
                                // reapplied to the chosen data source further down.
                                final JsonObject filters = ((event.containsKey("filters")) && !event.getJsonObject("filters").isEmpty()) ? JsonObject.mapFrom(event.remove("filters")) : new JsonObject();

                                final JsonArray dataSources = new JsonArray().addAll(((JsonArray) event.remove("visualization.data.sources")));

                                if (!dataSources.isEmpty()) {

                                    boolean replaceableColumn = false;

                                    // Any result-by column listed in REPLACEABLE_COLUMNS makes the
                                    // query a merged one.
                                    if (event.containsKey("visualization.result.by") && !event.getJsonArray("visualization.result.by").isEmpty()) {

                                        for (Object column : event.getJsonArray("visualization.result.by")) {

                                            if (VisualizationConstants.REPLACEABLE_COLUMNS.containsKey(CommonUtil.getString(column))) {

                                                replaceableColumn = true;
                                            }
                                        }
                                    }

                                    if (event.containsKey("join.type")) {

                                        // A join always merges. It also clears the replaceable
                                        // flag, so the sub-query is registered only if its data
                                        // source carries join.type.
                                        customQueries.computeIfAbsent(queryId.get(), value -> new HashMap<>());

                                        replaceableColumn = false;
                                    }

                                    // Maps, pagination queries and event history also merge their
                                    // sub-query results.
                                    if (replaceableColumn || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.MAP.getName()) || event.containsKey("pagination.query") || (event.containsKey("visualization.type") && event.getString("visualization.type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.EVENT_HISTORY.getName()))) {

                                        customQueries.computeIfAbsent(queryId.get(), value -> new HashMap<>());
                                    }


                                    // Child categories come from the first request of a query;
                                    // later sub-queries of the same query do not reset them.
                                    if (event.containsKey("visualization.child.categories") && !childQueries.containsKey(queryId.get())) {

                                        childQueries.computeIfAbsent(queryId.get(), value -> new ArrayList<>()).addAll(event.getJsonArray("visualization.child.categories").getList());
                                    }

                                    final Buffer buffer = Buffer.buffer();

                                    // Only the first data source is processed.
                                    final JsonObject visualizationDataSource = dataSources.getJsonObject(0);

                                    final HashMap<String, Object> entities = new HashMap<>();

                                    final HashSet<Object> filteredGroupEntities = new HashSet<>();

                                    final HashSet<Object> filteredTagEntities = new HashSet<>();

                                    boolean instanceMetric = false;

                                    boolean cache = false;

                                    final HashSet<Object> plugins = new HashSet<>();

                                    final JsonArray instanceTypes = new JsonArray();

                                    final HashSet<String> aggregations = new HashSet<>();

                                    int aggregationFuncs = 0;

                                    String error = "";

                                    final JsonArray columnPlugins = new JsonArray();

                                    final Long subQueryId = event.getLong("sub.query.id");

                                    if (streamingQueries.containsKey(queryId.get())) {

                                        streamingQueries.get(queryId.get()).put(subQueryId, "yes");
                                    }

                                    // The stored query context is the event, already stripped of
                                    // filters, holding just this data source.
                                    queryContexts.put(queryId.get(), new JsonObject().mergeIn(event).put("visualization.data.sources", new JsonArray().add(visualizationDataSource)));


                                    if (customQueries.containsKey(queryId.get())) {

                                        // An empty entry marks this sub-query as pending in the
                                        // merge map, so the completion count waits for it.
                                        customQueries.get(queryId.get()).put(CommonUtil.getString(subQueryId), new JsonObject());

                                        if (replaceableColumn || visualizationDataSource.containsKey("join.type")) {

                                            customSubQueries.computeIfAbsent(queryId.get(), value -> new ArrayList<>()).add(subQueryId);
                                        }
                                    }

                                    // Pending status; the number of entries is the divisor for
                                    // overall progress.
                                    queryStatuses.computeIfAbsent(queryId.get(), value -> new HashMap<>()).put(subQueryId, "");

                                    // The timeline is resolved from the data source, the event and
                                    // the user, then moved from the data source onto the event.
                                    if (visualizationDataSource.containsKey("visualization.timeline")) {

                                        event.remove("visualization.timeline");

                                        DateTimeUtil.buildTimeline(visualizationDataSource, event, user);

                                        event.put("visualization.timeline", visualizationDataSource.getJsonObject("visualization.timeline"));

                                        visualizationDataSource.remove("visualization.timeline");
                                    }

                                    if (!filters.isEmpty()) {

                                        visualizationDataSource.put("filters", filters);
                                    }

                                    // filterQuery is true when the data filter is not empty; it
                                    // stops entity keys from being built for every point.
                                    final boolean filterQuery = !visualizationDataSource.getJsonObject("filters").getJsonObject("data.filter").isEmpty();

                                    VisualizationConstants.validateFilters(visualizationDataSource.getJsonObject("filters"));

                                    final JsonArray visualizationDataPoints;

                                    switch (VisualizationConstants.VisualizationDataSource.valueOfName(visualizationDataSource.getString("type"))) {

                                        case METRIC:

                                        case CONFIG_METRIC:
                                            visualizationDataPoints = new JsonArray();

                                            final HashSet<Object> statuses = new HashSet<>();

                                            final HashMap<String, Set<Integer>> pluginEntities = new HashMap<>();

                                            final JsonArray dataPoints = visualizationDataSource.getJsonArray("data.points");

                                            for (int i = 0; i < dataPoints.size(); i++) {

                                                // At most 14 qualified data points are kept. Once 14
                                                // have qualified, the remaining points are skipped.
                                                if (visualizationDataPoints.size() < 14) {

                                                    boolean buildEntityKeys = true;

                                                    boolean buildFilterTagEntityKeys = false;

                                                    final JsonArray instanceFilterKeys = new JsonArray();

                                                    final JsonObject visualizationDataPoint = dataPoints.getJsonObject(i);

                                                    // The entity scope and filter keys of the request
                                                    // are copied onto each data point.
                                                    if (event.containsKey("entity.type")) {

                                                        visualizationDataPoint.put("entity.type", event.getString("entity.type"));

                                                        visualizationDataPoint.put("entities", event.getJsonArray("entities"));
                                                    }

                                                    if (event.containsKey("filter.keys")) {

                                                        instanceFilterKeys.addAll(event.getJsonArray("filter.keys"));
                                                    }

                                                    visualizationDataPoint.put("filter.keys", instanceFilterKeys);

                                                    JsonArray pluginIds = new JsonArray();

                                                    String column = visualizationDataPoint.getString("data.point");

                                                    instanceMetric = column.contains("~");

                                                    // Plugin ids come from the column mapper. An
                                                    // unmapped config metric column uses plugin 0 and
                                                    // builds no entity keys. Any other unmapped column
                                                    // gets no plugins and is skipped.
                                                    if (!columnPlugins.isEmpty()) {

                                                        pluginIds.addAll(columnPlugins);
                                                    } else if (metricColumns.containsKey(column)) {

                                                        pluginIds = metricColumns.getJsonObject(column).getJsonArray("mapper.plugin.ids").copy();
                                                    } else if (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.CONFIG_METRIC.getName())) {

                                                        buildEntityKeys = false;

                                                        pluginIds.add(0);
                                                    }

                                                    if (!pluginIds.isEmpty()) {

                                                        // Entity keys are not built for filtered queries,
                                                        // nor for instance columns whose instance type is
                                                        // outside PASSOVER_FILTER_INSTANCES.
                                                        if (filterQuery || (instanceMetric && !VisualizationConstants.PASSOVER_FILTER_INSTANCES.contains(column.split("~")[0]))) {

                                                            buildEntityKeys = false;
                                                        }

                                                        // Tag instance keys are built when tag entities are
                                                        // chosen and the column's instance type equals the
                                                        // first result-by entry.
                                                        if (visualizationDataPoint.containsKey("entity.type") && visualizationDataPoint.getString("entity.type").equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.TAG.getName()) && visualizationDataPoint.containsKey("entities") && !visualizationDataPoint.getJsonArray("entities").isEmpty() && column.contains("~") && visualizationDataSource.containsKey("visualization.result.by") && !visualizationDataSource.getJsonArray("visualization.result.by").isEmpty() && column.split("~")[0].equalsIgnoreCase(visualizationDataSource.getJsonArray("visualization.result.by").getString(0))) {

                                                            buildFilterTagEntityKeys = true;
                                                        }

                                                        final Map<String, Object> qualifiedEntities = qualifyEntities(visualizationDataPoint, user.getJsonArray("user.groups"), qualifiedObjects, pluginIds, filteredGroupEntities, filteredTagEntities, buildEntityKeys, buildFilterTagEntityKeys, event.containsKey("archived") && "yes".equalsIgnoreCase(event.getString("archived")));

                                                        if (qualifiedEntities != null && !qualifiedEntities.isEmpty()) {

                                                            // An AVG point needs both SUM and COUNT, so it
                                                            // counts as two functions toward the limit of 16.
                                                            // For example, eight AVG points reach 16, and a
                                                            // ninth raises the count to 18, which fails.
                                                            if (visualizationDataPoint.getString("aggregator").equalsIgnoreCase(DatastoreConstants.AggregationType.AVG.getName())) {

                                                                aggregations.add(DatastoreConstants.AggregationType.SUM.getName());

                                                                aggregations.add(DatastoreConstants.AggregationType.COUNT.getName());

                                                                aggregationFuncs += 2;
                                                            } else {

                                                                aggregations.add(visualizationDataPoint.getString("aggregator"));

                                                                aggregationFuncs += 1;
                                                            }

                                                            // Each point keeps its own entity map, while the
                                                            // maps for the whole source gather the entities and
                                                            // plugin entities of every point.
                                                            visualizationDataPoint.put("entities", qualifiedEntities.get("entities"));

                                                            entities.putAll(((Map<String, Object>) qualifiedEntities.get("entities")));

                                                            pluginEntities.putAll(((Map<String, Set<Integer>>) qualifiedEntities.get("plugin.entities")));

                                                            // plugins gathers the plugin names that the entities
                                                            // map to; the admin check below walks these names.
                                                            plugins.addAll(entities.values());

                                                            if (qualifiedEntities.containsKey("entity.keys") && qualifiedEntities.get("entity.keys") != null) {

                                                                visualizationDataPoint.put("entity.keys", qualifiedEntities.get("entity.keys"));
                                                            }

                                                            visualizationDataPoint.put("plugins", qualifiedEntities.remove("plugins"));

                                                            visualizationDataPoints.add(visualizationDataPoint);
                                                        }

                                                        // Availability and config metric gauges are served
                                                        // from cache and take a status from the column name.
                                                        // For example, "a~b.count" yields "b" and "a.b"
                                                        // yields "b". Other config metric points are cached
                                                        // unless the widget is a Config Action histogram.
                                                        if ((!visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName()) && !visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.CONFIG_METRIC.getName())) || !event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName())) {

                                                            if (!event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HISTOGRAM.getName()) || !event.getString("visualization.type").equalsIgnoreCase("Config Action")) {

                                                                if (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.CONFIG_METRIC.getName())) {

                                                                    cache = true;
                                                                }
                                                            }

                                                        } else {

                                                            cache = true;

                                                            String status = "";

                                                            if (instanceMetric) {

                                                                status = column.split("~")[1].replace(".count", "");
                                                            } else {

                                                                status = column.split("\\.")[1];

                                                            }

                                                            statuses.add(status);

                                                        }

                                                        if (instanceMetric) {

                                                            // The instance type is the part of the column before
                                                            // the ~.
                                                            instanceTypes.add(column.split("~")[0]);
                                                        }

                                                    }
                                                }

                                            }


                                            if (event.containsKey("instance.type.filter") && event.containsKey("instance.type") && event.containsKey(event.getString("instance.type"))) {

                                                // instance.type names an event key whose value
                                                // becomes an equality condition on the column that
                                                // instance.type.filter gives for that type. This
                                                // replaces the data source's filters.
                                                prepareInstanceFilter(visualizationDataSource, event.getValue(event.getString("instance.type")), event.getJsonObject("instance.type.filter").getString(event.getString("instance.type")));
                                            }

                                            if (!visualizationDataPoints.isEmpty()) {

                                                if (aggregationFuncs > 16) {

                                                    error = "Data points selection limit exceeded";

                                                    break;
                                                }

                                                // admin.role stays true only when each plugin's
                                                // qualified entity count equals the store's count
                                                // for that plugin id. The availability plugin is
                                                // skipped, and the first mismatch ends the check
                                                // with false. If no plugin can be compared, the
                                                // user's own admin flag stands.
                                                for (Object plugin : plugins) {

                                                    final String pluginName = CommonUtil.getString(plugin);

                                                    if (pluginName.equalsIgnoreCase("0-" + VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName().toLowerCase())) {

                                                        continue;
                                                    }

                                                    if (pluginEntities.containsKey(pluginName)) {

                                                        if (CommonUtil.traceEnabled()) {

                                                            LOGGER.trace("plugin size::" + pluginEntities.get(pluginName).size() + " items plugin size::" + ObjectConfigStore.getStore().getItemsByPlugin(CommonUtil.getInteger(pluginName.split("-")[0])));

                                                        }

                                                        if (pluginEntities.get(pluginName).size() != ObjectConfigStore.getStore().getItemsByPlugin(CommonUtil.getInteger(pluginName.split("-")[0]))) {

                                                            adminRole = false;

                                                            break;
                                                        } else {

                                                            adminRole = true;
                                                        }
                                                    }

                                                }

                                                // From here the data source carries only the
                                                // qualified points and entities, with an empty
                                                // group-by by default.
                                                visualizationDataSource.put("data.points", visualizationDataPoints);

                                                visualizationDataSource.put("entities", entities);

                                                // by default
                                                visualizationDataSource.put("group.by", "");

                                                visualizationDataSource.put("status", new ArrayList<>(statuses));

                                                // instance.type is a single value, except for
                                                // availability heat maps and active alerts. Those
                                                // take the full list, which is a single empty string
                                                // when no instance type was found.
                                                if (!visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName()) || (!event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName()) && !event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.ACTIVE_ALERT.getName()))) {

                                                    visualizationDataSource.put("instance.type", instanceTypes.isEmpty() ? "" : instanceTypes.getValue(0));


                                                } else {

                                                    visualizationDataSource.put("instance.type", instanceTypes.isEmpty() ? instanceTypes.add("") : instanceTypes);

                                                }

                                                if (visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.STATUS_FLAP.getName())) {

                                                    // Status flap sources also get an object filter
                                                    // limited to the qualified entities.
                                                    VisualizationConstants.applyFilter(true, event.put("object.filter", true), false, visualizationDataSource, null, null, entities.keySet());

                                                }

                                            } else {

                                                // No data point qualified, so the request ends with
                                                // an error reply instead of a query.
                                                error = "No entity qualified";

                                                break;

                                            }

                                            break;

                                        case CORRELATION_WORKLOG: {

                                            // Correlation worklog sources are always marked for
                                            // cache. Their points are copied as given, along with
                                            // the entity and policy ids from the request.
                                            cache = true;

                                            visualizationDataPoints = new JsonArray();

                                            final JsonArray worklogDataPoints = visualizationDataSource.getJsonArray("data.points");

                                            for (int i = 0; i < worklogDataPoints.size(); i++) {

                                                visualizationDataPoints.add(worklogDataPoints.getJsonObject(i));
                                            }

                                            visualizationDataSource.put("entity.id", event.getLong("entity.id"));

                                            visualizationDataSource.put("policy.id", event.getLong("policy.id"));

                                            break;
                                        }

                                    }

                                    if (error.isEmpty()) {

                                        if (visualizationDataSource.containsKey("visualization.result.by")) {

                                            // An empty result-by is removed. Group or tag grouping
                                            // receives the group list or tag map it needs, unless
                                            // the data source already has one.
                                            if (visualizationDataSource.getJsonArray("visualization.result.by").isEmpty()) {

                                                visualizationDataSource.remove("visualization.result.by");

                                            } else if (visualizationDataSource.getJsonArray("visualization.result.by").contains(VisualizationConstants.VisualizationGrouping.GROUP.getName())) {

                                                if (!visualizationDataSource.containsKey(VisualizationConstants.VisualizationGrouping.GROUP.getName())) {

                                                    // Groups come from the filter's group entities when
                                                    // any exist, else from the user's groups, narrowed
                                                    // by filterGroups for the source type.
                                                    visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.GROUP.getName(), VisualizationConstants.filterGroups(visualizationDataSource.getString("type"), !filteredGroupEntities.isEmpty() ? new ArrayList<>(filteredGroupEntities) : user.getJsonArray("user.groups").getList()));
                                                }

                                            } else if (visualizationDataSource.getJsonArray("visualization.result.by").contains(VisualizationConstants.VisualizationGrouping.TAG.getName())) {

                                                if (!visualizationDataSource.containsKey(VisualizationConstants.VisualizationGrouping.TAG.getName())) {

                                                    visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), filterTags(filteredTagEntities, entities, instanceTypes.isEmpty() ? "" : instanceTypes.getString(0)));
                                                }

                                            } else if (visualizationDataSource.getJsonArray("visualization.result.by").getString(0).equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.MONITOR.getName()) || visualizationDataSource.getJsonArray("visualization.result.by").getString(0).equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.GROUP.getName()) || visualizationDataSource.getJsonArray("visualization.result.by").getString(0).equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.TAG.getName())) {
                                                // no need to change

                                            } else if (instanceMetric) {

                                                // For instance metrics, an "x~y" entry whose
                                                // instance part equals the first instance type is
                                                // reduced to that type, so "x~y" with type "x"
                                                // becomes "x". That grouping then becomes monitor
                                                // plus "x". Any other entry is grouped by tag values
                                                // under that key.
                                                if (visualizationDataSource.getJsonArray("visualization.result.by").getString(0).contains("~")) {

                                                    final String instance = visualizationDataSource.getJsonArray("visualization.result.by").getString(0).split("~")[0];

                                                    if (instance.equalsIgnoreCase(instanceTypes.getString(0))) {

                                                        visualizationDataSource.getJsonArray("visualization.result.by").set(0, instanceTypes.getString(0));
                                                    }
                                                }

                                                if (visualizationDataSource.getJsonArray("visualization.result.by").getString(0).equalsIgnoreCase(instanceTypes.getString(0))) {

                                                    visualizationDataSource.put("visualization.result.by", new JsonArray().add(VisualizationConstants.VisualizationGrouping.MONITOR.getName()).add(visualizationDataSource.getJsonArray("visualization.result.by").getString(0)));
                                                } else {

                                                    visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), filterTags(filteredTagEntities, entities, instanceTypes.isEmpty() ? "" : instanceTypes.getString(0), visualizationDataSource.getJsonArray("visualization.result.by").getString(0)));

                                                    visualizationDataSource.put("visualization.result.by", new JsonArray().add(VisualizationConstants.VisualizationGrouping.TAG.getName()));
                                                }

                                            } else {

                                                // Columns of other sources that are not monitor,
                                                // group or tag are grouped by tag values under that
                                                // key.
                                                visualizationDataSource.put(VisualizationConstants.VisualizationGrouping.TAG.getName(), filterTags(filteredTagEntities, entities, instanceTypes.isEmpty() ? "" : instanceTypes.getString(0), visualizationDataSource.getJsonArray("visualization.result.by").getString(0)));

                                                visualizationDataSource.put("visualization.result.by", new JsonArray().add(VisualizationConstants.VisualizationGrouping.TAG.getName()));
                                            }

                                        } else if (((event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName()) && visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())) || ((visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.METRIC.getName()) || visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())) && event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GRID.getName())) || (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.TOP_N.getName())) || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.CHART.getName()))) {

                                            // With no result-by, availability heat maps, metric or
                                            // availability grids, top-N lists and charts default
                                            // to monitor grouping. Instance metrics add the
                                            // instance type to that grouping.
                                            if (instanceMetric && !instanceTypes.isEmpty()) {

                                                visualizationDataSource.put("visualization.result.by", new JsonArray().add(VisualizationConstants.VisualizationGrouping.MONITOR.getName()).add(instanceTypes.getValue(0)));
                                            } else
                                                visualizationDataSource.put("visualization.result.by", new JsonArray().add(VisualizationConstants.VisualizationGrouping.MONITOR.getName()));
                                        }

                                        visualizationDataSource.put("plugins", new ArrayList<>(plugins));

                                        // The sub-query context carries the event, a copy of the
                                        // data source, the admin flag and both ids. This is the
                                        // JSON the datastore receives.
                                        final JsonObject subQueryContext = new JsonObject().mergeIn(event).put("visualization.data.sources", new JsonObject().mergeIn(visualizationDataSource)).put("admin.role", adminRole ? "yes" : "no").put("query.id", queryId.get()).put("sub.query.id", subQueryId);

                                        if (!cache) {

                                            // Query parameters built from the collected
                                            // aggregations are set only when the datastore will be
                                            // queried.
                                            VisualizationConstants.setQueryParameters(event, subQueryContext, aggregations, null);
                                        }

                                        if (event.containsKey("event.type")) {


                                            // Only requests with event.type get a timeout ticker;
                                            // acknowledgements keep it from running out.
                                            queryTickers.put(queryId.get(), VisualizationConstants.INTERVAL_SECONDS);
                                        }

                                        // Request framing: the DATA_READ operation byte followed
                                        // by the encoded sub-query context.
                                        buffer.appendByte(DatastoreConstants.OperationType.DATA_READ.getName()).appendBytes(subQueryContext.encode().getBytes());

                                        EventBusConstants.updateEvent(queryId.get(), String.format("Event dispatched for query id %d at %s", subQueryId, DateTimeUtil.timestamp()));

                                        // The stored context's cache flag is also true for
                                        // Template containers and drill-downs, even when those are
                                        // sent to the datastore.
                                        final JsonObject queryContext = new JsonObject().mergeIn(subQueryContext).put("cache", cache || subQueryContext.getString("container.type", "dashboard").equalsIgnoreCase("Template") || subQueryContext.getString("drill.down.type", "no").equalsIgnoreCase("yes")).put("visualization.data.sources", new JsonArray().add(visualizationDataSource));

                                        subQueries.put(subQueryId, queryContext);

                                        if (!event.containsKey("event.type")) {

                                            // Requests without event.type publish their sub-query
                                            // context for other listeners.
                                            vertx.eventBus().publish("visualization.sub.query.context", queryContext);
                                        }

                                        if (CommonUtil.traceEnabled()) {

                                            LOGGER.trace("Visualization Metric Request generated time taken:" + (System.currentTimeMillis() - currentTime) + " ms for query id:" + queryId.get() + " sub query id : " + subQueryId);
                                        }

                                        if (!cache) {

                                            // P0 priority goes straight to the datastore and takes
                                            // no run slot. Other priorities go through the bounded
                                            // run queue.
                                            if (subQueryContext.getInteger("query.priority").intValue() == VisualizationConstants.QueryPriority.P0.getName()) {

                                                vertx.eventBus().send("publication.datastore.read", new JsonObject().put("copy.required", false).put("event.topic", "datastore.query ").put("event.context", buffer.getBytes()));
                                            } else {

                                                send(queryId.get(), new JsonObject().put("event.topic", "datastore.query ").put("event.context", buffer.getBytes()));
                                            }

                                        } else if (cache) {

                                            // Cached answers need full object items, so the entity
                                            // ids are replaced by the store's items.
                                            visualizationDataSource.put("entities", ObjectConfigStore.getStore().getItemsByObjectIds(entities.keySet().stream().map(CommonUtil::getInteger).collect(Collectors.toList())));

                                            // Only gauges, grids and top-N lists are answered from
                                            // cache. Results or errors are sent on
                                            // datastore.query.response, so the response handler
                                            // treats them like datastore replies.
                                            if (event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName()) || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GRID.getName()) || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.TOP_N.getName())) {

                                                switch (VisualizationConstants.VisualizationDataSource.valueOfName(visualizationDataSource.getString("type"))) {

                                                    case CONFIG_METRIC:

                                                        Bootstrap.configCacheService().getDeviceConfigSummary(visualizationDataSource.put("visualization.name", event.getString("visualization.name")), result -> {

                                                            if (result.succeeded() && result.result() != null) {

                                                                VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), null, queryId.get(), subQueryId, LOGGER, "datastore.query.response");
                                                            } else {

                                                                VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), String.format("Failed to execute query for widget %s, Possible reason: %s", event.getString("visualization.name", "Preview Widget"), "No entity qualified"), queryId.get(), subQueryId, LOGGER, "datastore.query.response");

                                                            }
                                                        });
                                                        break;

                                                    case CORRELATION_WORKLOG:

                                                        Bootstrap.cacheService().getCorrelationWorklogs(visualizationDataSource, result -> {

                                                            if (result.succeeded() && result.result() != null) {

                                                                VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), null, queryId.get(), subQueryId, LOGGER, "datastore.query.response");
                                                            } else {

                                                                VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), String.format("Failed to execute query for widget %s, Possible reason: %s", event.getString("visualization.name", "Preview Widget"), "No entity qualified"), queryId.get(), subQueryId, LOGGER, "datastore.query.response");

                                                            }
                                                        });
                                                        break;
                                                }
                                            }

                                        }
                                    } else {

                                        // On a validation error, the merge entries are dropped and
                                        // a failure reply is sent on datastore.query.response. The
                                        // query then finishes through the normal response path.
                                        customQueries.remove(queryId.get());

                                        customSubQueries.remove(queryId.get());

                                        VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), null, String.format("Failed to execute query for widget %s, Possible reason: %s", event.getLong("id") > 0 ? event.getString("visualization.name") : "Preview Widget", error), queryId.get(), subQueryId, LOGGER, "datastore.query.response");
                                    }

                                } else {

                                    // With no data source, the error goes straight to
                                    // visualization.response.
                                    VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), null, String.format("Failed to execute query for widget %s, Possible reason: %s", event.getLong("id") > 0 ? event.getString("visualization.name") : "Preview Widget", "Invalid data source"), queryId.get(), event.getLong("sub.query.id"), LOGGER, "visualization.response");
                                }

                            } catch (Exception exception) {

                                LOGGER.error(exception);
                            }
                        });
                    }
                });

                // Registered outside the mapper reply. An acknowledgement for a query with a
                // ticker restores that ticker to the full interval, which postpones the abort.
                Bootstrap.vertx().eventBus().localConsumer("datastore.acknowledgement").exceptionHandler(LOGGER::error).handler(message -> {

                    try {

                        if (message.body() != null) {

                            final Long queryId = (Long) message.body();

                            if (queryTickers.containsKey(queryId)) {

                                queryTickers.put(queryId, VisualizationConstants.INTERVAL_SECONDS);
                            }
                        }
                    } catch (Exception exception) {

                        LOGGER.error(exception);
                    }
                });
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
        promise.complete();
    }

    /**
     * Works out which objects or instances a data point covers and which plugin each maps to.
     * Returns entities, the plugin name list, plugin.entities (plugin name to object ids), and
     * entity.keys when keys were built. Returns null when nothing qualifies or an exception is
     * logged.
     */
    private Map<String, Object> qualifyEntities(final JsonObject context, final JsonArray qualifiedGroups, final Set<Integer> qualifiedObjects, final JsonArray pluginIds, Set filteredGroupEntities, Set filteredTagEntities, boolean buildEntityKey, boolean instanceEntityKey, boolean archived) {

        Map<String, Object> qualifiedEntities = null;

        try {

            final String column = context.getString("data.point");

            Map<String, String> entities = null;

            Map<String, String> entityKeys = null;

            final HashMap<String, Set<Integer>> pluginEntities = new HashMap<>();

            final HashSet<Object> plugins = new HashSet<>();

            final boolean instanceMetric = column.contains("~");

            final JsonArray instanceKeys = context.getJsonArray("filter.keys", new JsonArray());

            if (!context.containsKey("entity.type")) {

                // A missing entity type defaults to "all" before the entities are filtered.
                context.put("entity.type", "all");
            }

            for (Object pluginId : pluginIds) {

                // skipping plugins without a metric name
                if (MetricConfigStore.getStore().getMetricName(CommonUtil.getInteger(pluginId)) != null) {

                    // Each plugin with a metric name gets an empty set under "id-metricName".
                    // Plugins without a name are left out of the per-plugin counts.
                    pluginEntities.computeIfAbsent(CommonUtil.getInteger(pluginId) + "-" + MetricConfigStore.getStore().getMetricName(CommonUtil.getInteger(pluginId)), value -> new HashSet<>());
                }
            }

            // items are the object ids that pass filterEntities for this point's scope, the user's
            // groups and objects, and the archive flag.
            final Set<Integer> items = VisualizationConstants.filterEntities(context, qualifiedGroups, qualifiedObjects, filteredGroupEntities, filteredTagEntities, LOGGER, archived);

            if (items != null && !items.isEmpty()) {

                entities = new HashMap<>();
                entityKeys = new HashMap<>();

                // Plain path: no instance filter keys and no key building, or a column that is not
                // an instance column. Objects map directly to plugins.
                if ((instanceKeys.isEmpty() && !buildEntityKey && (!instanceEntityKey || filteredTagEntities.isEmpty())) || !instanceMetric) {

                    // Plugin 0 maps each item to "0-" plus plugin 0's metric name and records the
                    // item under that plugin.
                    if (pluginIds.contains(0)) {

                        for (Integer item : items) {

                            entities.put(CommonUtil.getString(item), "0-" + MetricConfigStore.getStore().getMetricName(0));

                            pluginEntities.get("0-" + MetricConfigStore.getStore().getMetricName(0)).add(CommonUtil.getInteger(item));
                        }

                        plugins.add("0-" + MetricConfigStore.getStore().getMetricName(0));

                    } else {

                        VisualizationConstants.setEntities(pluginIds, archived, items, entities, plugins, pluginEntities);
                    }

                } else {

                    if (pluginIds.contains(0)) {

                        // The instance path removes plugin 0 from the pluginIds array the caller
                        // passed in.
                        pluginIds.remove(Integer.valueOf(0));
                    }

                    if (instanceEntityKey && !filteredTagEntities.isEmpty()) {

                        // Tag instance entities are used when they were requested and tags were
                        // filtered. A single non-archived object gets keys for each of its
                        // instances. Anything else falls back to the plain mapping for each
                        // object.
                        final JsonObject filteredEntities = TagCacheStore.getStore().getInstanceTagEntities(items, context.getJsonArray("entities"), context.getString("data.point").split("~")[0]);

                        VisualizationConstants.setTagInstanceEntities(pluginIds, column, entities, entityKeys, filteredEntities, pluginEntities, plugins);

                    } else if (items.size() == 1 && !archived) {

                        VisualizationConstants.setEntities(pluginIds, column, entities, entityKeys, pluginEntities, plugins, instanceKeys, items);
                    } else {

                        VisualizationConstants.setEntities(pluginIds, archived, items, entities, plugins, pluginEntities);

                    }

                }
            }

            if (entities != null && !entities.isEmpty()) {

                qualifiedEntities = new HashMap<>();

                qualifiedEntities.put("entities", entities);

                qualifiedEntities.put("plugins", new ArrayList<>(plugins));

                qualifiedEntities.put("plugin.entities", pluginEntities);

                // entity.keys is added only when keys were built, so callers check for the key
                // before using it.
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
     * Replaces the data source's filters with one include group holding a single equality
     * condition of key against value.
     */
    private void prepareInstanceFilter(final JsonObject visualizationDataSource, Object value, String key) {
        try {

            final JsonObject filters = new JsonObject("{\"data.filter\":{\"operator\":\"and\",\"filter\":\"include\",\"groups\":[{\"filter\":\"include\",\"operator\":\"and\",\"conditions\":[]}]}}");

            filters.getJsonObject("data.filter").getJsonArray("groups").getJsonObject(0).getJsonArray("conditions").add(new JsonObject().put("operand", key).put("operator", DatastoreConstants.ConditionGroup.EQUAL.getName()).put("value", value));

            visualizationDataSource.put("filters", filters);

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Maps each tag to the ids it covers. Without filtered tags, tags are looked up from the
     * qualified object ids, as instance tags when an instance type is given. With filtered tags,
     * each tag maps to the instances or objects that carry it.
     */
    private Map<String, List<String>> filterTags(Set<Object> filteredEntities, Map<String, Object> qualifiedEntities, String instanceType) {

        final HashMap<String, List<String>> tags = new HashMap<>();

        try {

            if (filteredEntities == null || filteredEntities.isEmpty()) {

                final JsonArray entities = new JsonArray();

                qualifiedEntities.keySet().forEach(entity -> entities.add(CommonUtil.getInteger(entity)));

                if (!instanceType.isEmpty()) {

                    final Map<String, JsonArray> items = TagCacheStore.getStore().getInstanceTags(entities, instanceType);

                    if (!items.isEmpty()) {
                        items.forEach((tag, objects) -> {

                            tags.put(CommonUtil.getString(tag), objects.getList());

                        });
                    }

                } else {
                    final Map<String, JsonArray> items = ObjectConfigStore.getStore().getTagsByObjects(entities);

                    if (!items.isEmpty()) {

                        items.forEach((tag, objects) -> {

                            tags.put(CommonUtil.getString(tag), objects.getList());

                        });
                    }
                }

            } else {

                if (!instanceType.isEmpty()) {

                    filteredEntities.forEach(tag -> {
                        tags.put(CommonUtil.getString(tag), TagCacheStore.getStore().getInstanceIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList());
                    });

                } else {

                    filteredEntities.forEach(tag -> {
                        tags.put(CommonUtil.getString(tag), ObjectConfigStore.getStore().getObjectIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList());
                    });
                }

            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
        return tags;
    }

    /**
     * Same mapping limited to one tag key. Without filtered tags, the stores group by that key.
     * With filtered tags, only "key:value" tags whose key equals group, ignoring case, are kept;
     * for example "env:prod" for group "env".
     */
    private Map<String, List<String>> filterTags(Set<Object> filteredEntities, Map<String, Object> qualifiedEntities, String instanceType, String group) {

        final HashMap<String, List<String>> tags = new HashMap<>();

        try {

            if (filteredEntities == null || filteredEntities.isEmpty()) {

                final JsonArray entities = new JsonArray();

                qualifiedEntities.keySet().forEach(entity -> entities.add(CommonUtil.getInteger(entity)));

                Map<String, JsonArray> items;

                if (!instanceType.isEmpty()) {

                    items = TagCacheStore.getStore().getTagsByGroupInstanceType(entities, instanceType, group);

                } else {
                    items = ObjectConfigStore.getStore().getTagsByGroupObjects(entities, group);
                }

                if (!items.isEmpty()) {

                    items.forEach((tag, objects) -> {

                        tags.put(CommonUtil.getString(tag), objects.getList());

                    });
                }

            } else {

                if (!instanceType.isEmpty()) {

                    for (Object tag : filteredEntities) {

                        if (CommonUtil.getString(tag).contains(":") && CommonUtil.getString(tag).split(":")[0].equalsIgnoreCase(group)) {

                            tags.put(CommonUtil.getString(tag), TagCacheStore.getStore().getInstanceIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList());

                        }
                    }

                } else {
                    for (Object tag : filteredEntities) {

                        if (CommonUtil.getString(tag).contains(":") && CommonUtil.getString(tag).split(":")[0].equalsIgnoreCase(group)) {

                            tags.put(CommonUtil.getString(tag), ObjectConfigStore.getStore().getObjectIdsByTags(new JsonArray().add(CommonUtil.getString(tag))).getList());
                        }
                    }
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
        return tags;
    }

    /**
     * Sends the oldest queued event. Callers check that queuedQueries is not empty first, because
     * removeFirst would throw. The id's first queued event is taken and its context dropped once
     * empty. The event then goes through send(id, event), which queues it again at the tail if no
     * slot is free.
     */
    private void send() {

        final Long id = queuedQueries.removeFirst();

        final JsonObject context = queuedQueryContexts.get(id);

        JsonObject event = null;

        if (context != null) {

            event = (JsonObject) context.getJsonArray("events").remove(0);

            if (context.getJsonArray("events").isEmpty()) {

                queuedQueryContexts.remove(id);
            }
        }

        send(id, event);


    }

    /**
     * Runs the event when the configured number of slots is not yet taken, and otherwise queues it
     * under its id. A null event does nothing.
     */
    private void send(long id, final JsonObject event) {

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
     * Forgets one sub-query of a merged query: its status, its custom registration and its
     * context.
     */
    private void cleanUp(long queryId, long subQueryId) {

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
     * Drops all per-query state, including the contexts of sub-queries still in the status map.
     * Run slots are freed by the callers and by the timer, which relies on the queries entry being
     * gone.
     */
    private void cleanUp(long queryId) {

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
