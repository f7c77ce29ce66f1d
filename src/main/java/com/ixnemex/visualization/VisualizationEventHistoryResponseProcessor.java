/*
 * Decodes event query result batches from the event bus and publishes compressed responses on
 * "datastore.query.response". Pagination queries become one grid of decoded events, and other
 * non-event-history queries go to VisualizationConstants.composeQueryResponse. Event-history
 * queries build state across batches, held in five maps keyed by query id: histogram buckets, the
 * bucket width index, top-K trackers, per-field value counts and a countdown. Each batch that has
 * timestamped rows publishes a top-K grid, a histogram chart and an event grid. State is dropped
 * when progress reaches 100, or by an abort message that a 30-second timer sends when a query's
 * countdown runs out.
 */
package com.ixnemex.visualization;

import com.ixnemex.Bootstrap;
import com.ixnemex.store.EventOrdinalCacheStore;
import com.ixnemex.store.LogPatternCacheStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.TopKUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The {@code VisualizationEventHistoryResponseProcessor} class is responsible for processing the event history response.
 */
public class VisualizationEventHistoryResponseProcessor extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(VisualizationEventHistoryResponseProcessor.class,
            "visualization","Visualization Event History Response Processor");
    /**
     * Bucket widths in seconds, in ascending order; queryIntervals holds an index into this array,
     * from 0 (5 s) to 16 (86400 s).
     */
    private static final JsonArray INTERVALS = new JsonArray().add(5).add(15).add(30).add(60).add(90).add(120).add(180).add(240).add(300).add(600).add(1200).add(1800).add(3600).add(21600).add(43200).add(64800).add(86400);

    /**
     * Per query id, bucket start to row count; being a TreeMap keeps the published timestamps in
     * ascending order.
     */
    private final Map<Long, TreeMap<Long, Integer>> queryTicks = new HashMap<>();

    /**
     * Per query id, an index into INTERVALS (not seconds); it starts at 0 and only grows while the
     * query is running.
     */
    private final Map<Long, Integer> queryIntervals = new HashMap<>();

    /**
     * Per query id, field name to a TopKUtil built with 10, fed by extractEvent.
     */
    private final Map<Long, Map<String, TopKUtil>> queryTopKObjects = new HashMap<>();

    /**
     * Per query id, how many values each field has had; it is the denominator of the top-K
     * percentages.
     */
    private final Map<Long, Map<String, Integer>> queryCounts = new HashMap<>();

    /**
     * Per query id, seconds left before the query is aborted; the timer takes 30 off on each tick.
     */
    private final Map<Long, Integer> queryTickers = new HashMap<>();
    @Override
    public void start(final Promise<Void> promise) throws Exception {
        try {
            // Every 30 seconds each countdown drops by 30, e.g. 90 reaches 0 on the third tick;
            // removal goes through the iterator so the map can change while it is being walked.
            vertx.setPeriodic(30000, periodicTimer -> {
                var iterator = queryTickers.entrySet().iterator();

                while (iterator.hasNext()) {
                    var entry = iterator.next();
                    entry.setValue(entry.getValue() - 30);

                    if (entry.getValue() <= 0) {
                        iterator.remove();

                        // The abort consumer below receives this and drops the query's other four
                        // maps; the countdown entry itself is removed just above.
                        vertx.eventBus().publish("visualization.query.abort",entry.getKey());

                        if (CommonUtil.traceEnabled()) {
                            LOGGER.trace("aborting query context for event history query " + entry.getKey());
                        }
                    }
                }
            });

            // Only four maps are cleared here, because queryTickers is emptied by the timer that
            // sends the abort.
            vertx.eventBus().localConsumer("visualization.query.abort", message -> {
                try {
                    queryIntervals.remove(message.body());
                    queryTicks.remove(message.body());
                    queryTopKObjects.remove(message.body());
                    queryCounts.remove(message.body());
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            });

            Bootstrap.vertx().eventBus().localConsumer("visualization.event.history.response.processor",
                    message -> {
                        // Empty bodies are ignored without a response.
                        if (!((JsonObject) message.body()).isEmpty()) {
                            var event = (JsonObject) message.body();

                            try {
                                var context = event.getJsonObject("query.context");

                                // A "pagination.query" key wins over "visualization.type" when
                                // both are set.
                                if (context.containsKey("pagination.query")) {
                                    // The rows sit under result, then the sub-query id as a
                                    // string, then "result".
                                    var result = composePaginationResponse(event.getJsonObject("result").getJsonObject(CommonUtil.getString(event.getValue("sub.query.id"))).getJsonArray("result"));

                                    if (!result.isEmpty()) {
                                        vertx.eventBus().publish("datastore.query.response", CodecUtil.compress(VisualizationConstants.packGridResult(result, VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal(), event.getLong("query.id"), event.getLong("sub.query.id")).getBytes()));
                                    } else {
                                        // An empty pagination grid is reported as a failed preview
                                        // widget query rather than published.
                                        VisualizationConstants.send(event.getString("visualization.category"), VisualizationConstants.VisualizationCategory.GRID.getName(), null, String.format("Failed to execute query for widget %s, Possible reason: %s", "Preview Widget", "Invalid data source"), event.getLong("query.id"), event.getLong("sub.query.id"), LOGGER, "visualization.response");
                                    }
                                } else if (context.getString("visualization.type").equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.EVENT_HISTORY.getName())) {
                                    composeEventHistoryResponse(event.getJsonObject("result").getJsonObject(CommonUtil.getString(event.getValue("sub.query.id"))).getJsonArray("result"), event);
                                } else {
                                    // "dummy.fields" defaults to false when the query context does
                                    // not have it.
                                    VisualizationConstants.composeQueryResponse(event.getJsonObject("column.mappers",new JsonObject()),event.getInteger("query.progress"),event.getJsonObject("result"), event.getString("visualization.category", VisualizationConstants.VisualizationCategory.GRID.getName()), event.getLong("query.id"), event.getLong("sub.query.id"), context, LOGGER, event.getJsonObject("query.context").containsKey("dummy.fields") ? event.getJsonObject("query.context").getBoolean("dummy.fields") : false);
                                }
                            } catch (Exception exception) {
                                LOGGER.error(exception);
                            }
                        }
                    });
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        // The promise completes even when setup threw, since those exceptions are only logged.
        promise.complete();
    }

    private void composeEventHistoryResponse(final JsonArray result, final JsonObject context) {
        var data = new JsonObject();

        // A null result publishes nothing and creates no per-query state.
        if (result != null) {
            queryIntervals.putIfAbsent(context.getLong("query.id"), 0);

            // putIfAbsent never refreshes the countdown, so it runs from the query's first batch,
            // not its latest.
            queryTickers.putIfAbsent(context.getLong("query.id"), VisualizationConstants.INTERVAL_SECONDS);

            // This map may be replaced locally when rebucketing occurs; the stored entry is
            // brought up to date at the end.
            var ticks = queryTicks.computeIfAbsent(context.getLong("query.id"), key -> new TreeMap<>());

            var interval = queryIntervals.get(context.getLong("query.id"));

            var topKObjects = queryTopKObjects.computeIfAbsent(context.getLong("query.id"), key -> new HashMap<>());

            var counts = queryCounts.computeIfAbsent(context.getLong("query.id"), key -> new HashMap<>());

            // Rows without "Timestamp" are skipped; if no row has one, nothing is published for
            // this batch and the state is kept.
            var containTimestamp = false;

            for (var i = 0; i < result.size(); i++) {
                var row = result.getJsonObject(i);

                if (row.containsKey("Timestamp")) {
                    containTimestamp = true;
                    try {
                        // The emptiness check reads the column as a string, and getBinary then
                        // decodes that same value as base64.
                        if (row.containsKey("event^value") && !row.getString("event^value").isEmpty()) {
                            var event = new JsonObject();

                            // Decoding here adds every field value of the event to this query's
                            // top-K trackers and counts.
                            extractEvent(Buffer.buffer(row.getBinary("event^value")), event, topKObjects, counts);

                            var pattern = "";

                            var patternId = -1;

                            if (row.containsKey("event.pattern.id^value")) {
                                var value = row.getLong("event.pattern.id^value");

                                // Long.MIN_VALUE counts as no pattern, leaving id -1 and an empty
                                // pattern.
                                if (value != Long.MIN_VALUE) {
                                    patternId = CommonUtil.getInteger(row.remove("event.pattern.id^value"));

                                    // An id of 0 or below keeps the empty pattern.
                                    if (patternId > 0) {
                                        pattern = LogPatternCacheStore.getStore().getPattern(patternId);
                                    }
                                }
                            }

                            row.put("event.pattern", pattern);

                            row.put("event.pattern.id", patternId);

                            row.remove("event^value");

                            VisualizationConstants.compose(row, data);
                        }

                        // Every timestamped row is counted, including rows without an event value;
                        // the timestamp is rounded to the current width.
                        var bucket = DateTimeUtil.roundOffSeconds(row.getLong("Timestamp"), INTERVALS.getInteger(interval));

                        ticks.put(bucket, ticks.getOrDefault(bucket,0) + 1);

                        // too many buckets: move to the next coarser interval and rebucket
                        if (ticks.size() > 150 && interval < INTERVALS.size() - 1) {
                            // E.g. at index 0 (5 s), a 151st bucket moves to index 1 (15 s) and
                            // merges the buckets. Only one step is taken per row, so a later row
                            // can trigger another, and at index 16 the count is no longer capped.
                            interval++;

                            // The old map comes back empty, and ticks now refers to a new map that
                            // queryTicks does not hold yet.
                            ticks = composeHistogramResponse(ticks, interval);
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                }
            }

            if (containTimestamp) {
                // If rebucketing emptied the stored map, this copies the merged buckets back into
                // it; otherwise ticks already is the stored map.
                queryTicks.get(context.getLong("query.id")).putAll(ticks);

                // composeResult also stores the advanced interval index for the next batch.
                composeResult(data, ticks, context, interval, topKObjects, counts);
            }
        }
    }

    /**
     * Merges buckets that round to the same coarser bucket, e.g. two 5-second buckets with counts
     * 2 and 3 that share a 15-second bucket become one entry of 5. The input is emptied as it is
     * read, and on an exception the partial result is returned.
     */
    private TreeMap<Long, Integer> composeHistogramResponse(final TreeMap<Long, Integer> histogramMap, int interval) {
        var histogram = new TreeMap<Long, Integer>();

        try {
            var iterator = histogramMap.entrySet().iterator();

            while (iterator.hasNext()) {
                var entry = iterator.next();

                var bucket = DateTimeUtil.roundOffSeconds(entry.getKey(), INTERVALS.getInteger(interval));

                histogram.put(bucket, histogram.getOrDefault(bucket,0) + entry.getValue());

                iterator.remove();
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        return histogram;
    }

    private void composeResult(final JsonObject data, final TreeMap<Long, Integer> histogramMap, final JsonObject context, int interval, final Map<String, TopKUtil> topKObjects, final Map<String, Integer> counts) {
        try {
            // The top-K and histogram messages carry a third of the progress, e.g. 60 becomes 20;
            // the event grid gets the full value.
            var progress = CommonUtil.getInteger(context.getLong("query.progress") / 3);

            var topK = new JsonObject();

            // Parallel arrays with one position for each field and value pair.
            topK.put("field", new JsonArray()).put("value", new JsonArray()).put("count", new JsonArray()).put("percent", new JsonArray());

            for (var entry : topKObjects.entrySet()) {
                var key = entry.getKey();

                for (var topValue : entry.getValue().getTopK()) {
                    // Null entries from getTopK are skipped.
                    if (topValue != null) {
                        topK.getJsonArray("field").add(key);

                        topK.getJsonArray("value").add(topValue.getValue());

                        topK.getJsonArray("count").add(topValue.getFrequency());

                        // E.g. a value seen 30 times out of 120 values for its field gives 25.0;
                        // the count exists because extractEvent adds to counts with every value it
                        // tracks.
                        topK.getJsonArray("percent").add((CommonUtil.getFloat(topValue.getFrequency() * 100L) / CommonUtil.getFloat(counts.get(key))));
                    }
                }
            }

            topK.put("query.progress", progress);

            vertx.eventBus().publish("datastore.query.response", CodecUtil.compress(VisualizationConstants.packGridResult(topK, VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal(), context.getLong("query.id"), context.getLong("sub.query.id")).getBytes()));

            var values = new JsonObject();

            values.put("timestamp", new JsonArray()).put("message^count", new JsonArray());

            // Ascending timestamps with their row counts, in matching positions.
            for (var entry : histogramMap.entrySet()) {
                values.getJsonArray("timestamp").add(entry.getKey());

                values.getJsonArray("message^count").add(entry.getValue());
            }

            values.put("query.progress", progress);

            vertx.eventBus().publish("datastore.query.response", CodecUtil.compress(VisualizationConstants.packChartResult(values, VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_HISTOGRAM.ordinal(), context.getLong("query.id"), context.getLong("sub.query.id")).getBytes()));

            data.put("query.progress", context.getLong("query.progress"));

            vertx.eventBus().publish("datastore.query.response", CodecUtil.compress(VisualizationConstants.packGridResult(data, VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_EVENT_HISTORY.ordinal(), context.getLong("query.id"), context.getLong("sub.query.id")).getBytes()));

        } catch (Exception exception) {
            LOGGER.error(exception);
        } finally {
            // Runs even when publishing failed: at progress 100 or above all state for the query
            // is dropped, including its countdown.
            if (context.getLong("query.progress") >= 100) {
                queryTicks.remove(context.getLong("query.id"));

                queryIntervals.remove(context.getLong("query.id"));

                queryTopKObjects.remove(context.getLong("query.id"));

                queryCounts.remove(context.getLong("query.id"));

                queryTickers.remove(context.getLong("query.id"));

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace("removing query context for event history query " + context.getLong("query.id"));
                }
            } else {
                // Only here is the coarser interval saved, so the next batch keeps using the same
                // bucket width.
                queryIntervals.put(context.getLong("query.id"), interval);
            }
        }
    }

    /**
     * Keeps no per-query state: each row's raw event value is replaced by the decoded fields minus
     * "event.pattern.id". Rows without an event value are dropped, and a row that throws is logged
     * and skipped.
     */
    private JsonObject composePaginationResponse(final JsonArray result) {
        var data = new JsonObject();

        for (var i = 0; i < result.size(); i++) {
            try {
                var row = result.getJsonObject(i);

                if (row.containsKey("event^value") && !row.getString("event^value").isEmpty()) {
                    var event = new JsonObject();

                    // Null maps tell extractEvent to skip top-K counting.
                    extractEvent(Buffer.buffer(row.getBinary("event^value")), event, null, null);

                    event.remove("event.pattern.id");

                    row.put("event^value", event);

                    VisualizationConstants.compose(row, data);
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        }

        return data;
    }

    // Each entry: ordinal (int LE, optionally preceded by 2 bytes), value length (short LE), value bytes.
    private void extractEvent(final Buffer buffer, final JsonObject event, final Map<String, TopKUtil> topKObjects, final Map<String, Integer> counts) {
        // index is the read offset; j follows it after each complete entry, so the loop ends when
        // the buffer is used up. A read past the end or an unknown ordinal throws, which is logged
        // and stops decoding, keeping the fields read so far.
        var index = 0;
        int ordinal;
        short len;
        String value;

        for (var j = 0; j < buffer.length(); ) {
            try {
                ordinal = buffer.getIntLE(index);

                // If the int at index is not a known ordinal, two prefix bytes are assumed, e.g. a
                // start at 0 reads the ordinal at 2 and moves on to 6.
                if (EventOrdinalCacheStore.getStore().getValue(ordinal) != null) {
                    index = index + 4;
                } else {
                    index = index + 2;

                    ordinal = buffer.getIntLE(index);

                    index = index + 4;
                }

                // The cached value is split on the literal "``||``", and its second part is the
                // field name.
                var key = EventOrdinalCacheStore.getStore().getValue(ordinal).split("``\\|\\|``")[1];

                len = buffer.getShortLE(index);

                index = index + 2;

                // E.g. an entry at 0 with a known ordinal and length 5 reads its value from bytes
                // 6 to 10, and the next entry starts at 11.
                value = buffer.getString(index, index + len);

                index = index + len;

                if (topKObjects != null) {
                    // Every value is counted, even when a later entry for the same key overwrites
                    // the earlier one in event.
                    topKObjects.computeIfAbsent(key, k -> new TopKUtil(10));

                    topKObjects.get(key).add(value);

                    counts.put(key, counts.getOrDefault(key, 0) + 1);
                }

                j = index;

                event.put(key, value);
            } catch (Exception exception) {
                LOGGER.error(exception);

                break;
            }
        }
    }
}
