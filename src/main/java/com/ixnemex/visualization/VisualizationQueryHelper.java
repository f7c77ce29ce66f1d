/*
 * Brokers visualization queries between local event-bus callers and a renderer reached on the
 * "visualization.render" address, and maps dotted column names to their stored "~" form. Each
 * incoming query gets a fresh request id and is parked with its arrival time in two maps keyed by
 * that id. The response consumer matches replies by "request.id" and answers the parked message,
 * while a periodic sweep answers anything left waiting too long. Startup completes only after the
 * column list arrives, and later column updates add entries to the same mapper.
 */
package com.ixnemex.visualization;

import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class VisualizationQueryHelper extends AbstractVerticle {

    /**
     * Shared by every handler in this verticle for trace, debug and error output.
     */
    public static final com.ixnemex.util.Logger LOGGER = new Logger(VisualizationQueryHelper.class, "visualization", "Visualization Query Helper");

    /**
     * Pending caller messages keyed by request id; each entry is removed exactly where it is
     * replied to, so a late response for a removed id is ignored.
     */
    private final Map<Long, Message<JsonObject>> queries = new HashMap<>();
    /**
     * Registration time in milliseconds per pending request id, kept in step with queries so the
     * sweep and debug timing can read it.
     */
    private final Map<Long, Long> queryTrackers = new HashMap<>();
    /**
     * Dotted column name to stored column name, such as "a.b" to "a~b"; filled at startup and by
     * update notifications.
     */
    private final JsonObject mappers = new JsonObject();

    @Override
    public void start(Promise<Void> promise) throws Exception {
        // Every query gets a new session id; a request carrying "id" is forwarded mostly as-is,
        // and one without it is rebuilt into a full visualization context first.
        vertx.eventBus().localConsumer("visualization.query", (Handler<Message<JsonObject>>) message -> {
            try {
                JsonObject event = message.body();
                var sessionId = UUID.randomUUID().toString();

                event.put("session-id", sessionId);
                long id = CommonUtil.newEventId();
                if (event.containsKey("id")) {
                    // The event context bundles the caller's id, the session, a fresh UI uuid and
                    // the user so the renderer can attribute the request.
                    event.put("event.context", new JsonObject()
                            .put("id", event.getLong("id"))
                            .put("session-id", sessionId)
                            .put("ui.event.uuid", UUID.randomUUID().toString())
                            .put("user.name", event.getString("user.name")));
                    // Re-stores the caller's id as a Long, the type the response side reads back.
                    event.put("id", event.getLong("id"));
                    queries.put(id, message);
                    queryTrackers.put(id, DateTimeUtil.currentMilliSeconds());
                    // The generated id travels as "request.id" and the event type names the
                    // response address, which is how the reply finds its parked message.
                    vertx.eventBus().send("visualization.render", event.put("decode.response", "yes").put("request.id", id).put("event.type", "visualization.query.response"));
                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("visualization context : %s ", event.encode()));
                    }
                } else {
                    // Requests without "id" are translated into the renderer's data-source format,
                    // with -1 standing in as their id.
                    var context = prepareVisualizationContext(event);
                    queries.put(id, message);
                    queryTrackers.put(id, DateTimeUtil.currentMilliSeconds());
                    vertx.eventBus().send("visualization.render", context.put("decode.response", "yes").put("id", -1).put("request.id", id).put("event.type", "visualization.query.response"));
                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("visualization context : %s ", context.encode()));
                    }
                }

                // In dev mode the caller's id, when present, replaces the generated one, and a
                // stub result holding one empty row is posted straight to the response address, so
                // the reply path answers without waiting for the renderer.
                if (MotadataConfigUtil.devMode()) {
                    id = event.containsKey("id") ? event.getLong("id") : id;
                    // Guards against re-registering an id already pending, which would reset its
                    // timeout clock.
                    if (!queries.containsKey(id)) {
                        queries.put(id, message);
                        queryTrackers.put(id, DateTimeUtil.currentMilliSeconds());
                    }
                    vertx.eventBus().send("visualization.query.response", event.put("decode.response", "yes").put("id", event.getLong("id", -1L)).put("request.id", id).put("result", new JsonObject().put("result", new JsonArray().add(new JsonObject()))));
                }
                if (CommonUtil.debugEnabled()) {
                    LOGGER.debug(String.format("query send to visualization of id : %s ", id));
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
                // Any failure here answers the caller at once with status fail and error code
                // MD031 instead of leaving it to time out.
                message.reply(new JsonObject().put("status", "fail").put("errors", new JsonObject().put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031")).put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())).put("message", "Internal error"));
            }
        });

        // Matches renderer output back to the parked caller by "request.id".
        vertx.eventBus().localConsumer("visualization.query.response", message -> {
            JsonObject event = (JsonObject) message.body();
            final Long id = event.getLong("request.id");

            // Responses with no request id, or whose id was already answered or timed out, are
            // dropped without a reply.
            if (id != null && queries.containsKey(id)) {
                try {
                    final JsonArray result = event.getJsonObject("result") != null ? event.getJsonObject("result").getJsonArray("result") : null;
                    // A missing or empty result array counts as failure, with the renderer's
                    // "error" text, or "Unknown", used as both error and message.
                    if (result == null || result.isEmpty()) {
                        event.put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error", event.getJsonObject("result").getString("error", "Unknown")).put("error.code", "MD031").put("message", event.getJsonObject("result").getString("error", "Unknown"))));
                    } else {
                        event.put("status", "succeed");
                    }
                    if (CommonUtil.debugEnabled()) {
                        // Elapsed time is now minus the stored registration time, so this must run
                        // before the finally block removes the tracker.
                        LOGGER.debug(String.format("response received of id : %s with status : %s , time taken : %s ms", id, event.getString("status"), DateTimeUtil.currentMilliSeconds() - queryTrackers.get(id)));
                    }
                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("response received : %s ", event.encode()));
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                    event.put("status", "fail").put("message", "Internal error").put("errors", new JsonArray().add(new JsonObject().put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031").put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()))));
                } finally {
                    // Running in finally means the caller is answered and both maps cleaned even
                    // if building the status threw.
                    queryTrackers.remove(id);
                    queries.remove(id).reply(event);
                }

            }
        });

        // Every 10 seconds, requests older than 20 seconds are failed; a request stored at 0 ms is
        // kept at a tick at 20000 ms, because the gap is not greater than 20000, and answered at
        // the next tick, so timeouts land between just over 20 and 30 seconds.
        vertx.setPeriodic(10000, handler -> {
            try {
                if (!queries.isEmpty()) {
                    // iterate over a copy, timed out entries are removed inside the loop
                    for (var id : new ArrayList<>(queries.keySet())) {
                        if ((DateTimeUtil.currentMilliSeconds() - queryTrackers.get(id)) > 20_000) {
                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace(String.format("request id : %s , Timed out with duration : %s ms", id, DateTimeUtil.currentMilliSeconds() - queryTrackers.get(id)));
                            }
                            queryTrackers.remove(id);
                            // Timed-out callers get status fail with error code MD004.
                            queries.remove(id).reply(new JsonObject().put("status", "fail").put("message", "Timed out").put("errors", new JsonArray().add(new JsonObject().put("error", "Timed out").put("error.code", "MD004").put("message", "Timed out"))));
                        }
                    }
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        });

        // Only UPDATE_METRIC_COLUMN notifications are used; other change types are ignored.
        vertx.eventBus().localConsumer("column.mapper.update", (Handler<Message<JsonObject>>) message -> {
            try {
                JsonObject event = message.body();
                if (event.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name())) {
                    // The mapper string is split on "§" with limit -1 so empty trailing fields
                    // keep their positions, and the COLUMN ordinal picks the column field.
                    final String column = event.getString("mapper").split("§", -1)[DatastoreConstants.MetricWriterOrdinal.COLUMN.ordinal()];
                    // Existing mappings are left alone, so a repeated notification does not
                    // overwrite an entry.
                    if (!mappers.containsKey(column.replaceAll("~", "."))) {
                        mappers.put(column.replaceAll("~", "."), column);
                    }
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        }).exceptionHandler(LOGGER::error);
        // Deployment succeeds only once the full column list is loaded into mappers; a failed
        // request fails the start promise.
        vertx.eventBus().request("metric.column.mapper.query", "", (Handler<AsyncResult<Message<JsonObject>>>) reply -> {
            if (reply.succeeded()) {
                final var columns = reply.result().body().getJsonObject("metric-columns");
                for (String column : columns.fieldNames()) {
                    // Each stored name is keyed by its dotted form, so "x~y" becomes reachable as
                    // "x.y".
                    mappers.put(column.replaceAll("~", "."), column);
                }
                promise.complete();
            } else {
                promise.fail(reply.cause());
            }
        });
    }

    /**
     * Builds a single-data-source context from a flat request, translating dotted names through
     * mappers wherever a known mapping exists.
     */
    private JsonObject prepareVisualizationContext(final JsonObject event) {
        final var context = new JsonObject();

        context.put("user.name", event.getString("user.name")).put("session-id", event.getString("session-id")).put("visualization.category", event.getString("visualization.category"))
               .put("discard.dummy.rows", event.getValue("discard.dummy.rows"));
        if (event.containsKey("result.by") && !event.getJsonArray("result.by").isEmpty()) {
            // Grouping columns are lowercased and reused as the data source's result-by at the
            // end.
            context.put("visualization.result.by", new JsonArray(event.getJsonArray("result.by").stream().map(column -> column.toString().toLowerCase()).toList()));
        }
        if (event.containsKey("granularity")) {
            context.put("visualization.granularity", event.getString("granularity"));
        }
        context.put("visualization.data.sources", new JsonArray());
        final var queries = event.getJsonArray("queries");
        final var dataPoints = new JsonArray();
        for (int index = 0; index < queries.size(); index++) {
            var query = queries.getJsonObject(index);
            // Unknown data point names pass through unchanged; entity type defaults to the monitor
            // grouping name, lowercased, and entities to an empty array.
            var dataPoint = new JsonObject().put("data.point", mappers.containsKey(query.getString("data.point")) ? mappers.getString(query.getString("data.point")) : query.getString("data.point")).put("aggregator", query.getString("aggregator"));
            dataPoint.put("entity.type", query.getString("entity.type", VisualizationConstants.VisualizationGrouping.MONITOR.getName()).toLowerCase());
            dataPoint.put("entities", query.getJsonArray("entities", new JsonArray()));
            dataPoints.add(dataPoint);
        }
        final var dataFilter = new JsonObject();
        if (event.containsKey("data.filter") && event.getJsonObject("data.filter").containsKey("groups")) {
            // Only the first three groups are kept, and within each group only its first three
            // conditions.
            var groups = new JsonArray(event.getJsonObject("data.filter").getJsonArray("groups").stream().limit(3).toList());
            // Filter and operator default to "include" and "and" at both the outer and the group
            // level.
            dataFilter.put("groups", new JsonArray()).put("filter", event.getJsonObject("data.filter").getString("filter", "include")).put("operator", event.getJsonObject("data.filter").getString("operator", "and"));
            for (int i = 0; i < groups.size(); i++) {
                var conditions = new JsonArray(groups.getJsonObject(i).getJsonArray("conditions").stream().limit(3).toList());
                for (int j = 0; j < conditions.size(); j++) {
                    var condition = conditions.getJsonObject(j);
                    condition.put("operand", mappers.containsKey(condition.getString("operand")) ? mappers.getString(condition.getString("operand")) : condition.getString("operand"));
                }
                dataFilter.getJsonArray("groups").add(new JsonObject().put("conditions", conditions).put("operator", groups.getJsonObject(i).getString("operator", "and")).put("filter", groups.getJsonObject(i).getString("filter", "include")));
            }
        }
        final var resultFilter = new JsonObject();
        if (event.containsKey("result.filter") && event.getJsonObject("result.filter").containsKey("conditions")) {
            // The result filter likewise keeps at most three conditions, with operands mapped to
            // stored names.
            var conditions = new JsonArray(event.getJsonObject("result.filter").getJsonArray("conditions").stream().limit(3).toList());
            for (int index = 0; index < conditions.size(); index++) {
                var condition = conditions.getJsonObject(index);
                condition.put("operand", mappers.containsKey(condition.getString("operand")) ? mappers.getString(condition.getString("operand")) : condition.getString("operand"));
            }
            resultFilter.put("conditions", conditions).put("operator", event.getJsonObject("result.filter").getString("operator", "and")).put("filter", event.getJsonObject("result.filter").getString("filter", "include"));
        }

        // Empty data and result filters are still sent as empty objects, and the drill-down filter
        // is always empty.
        context.getJsonArray("visualization.data.sources").add(new JsonObject().put("data.points", dataPoints).put("visualization.result.by", context.getJsonArray("visualization.result.by", new JsonArray()))
                                                                               .put("type", event.getString("type").toLowerCase()).put("filters", new JsonObject().put("data.filter", dataFilter).put("drill.down.filter", new JsonObject()).put("result.filter", resultFilter)));
        if (context.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HISTOGRAM.getName())) {
            // Histogram sorting limit defaults to 10 and is capped at 100: a requested 250 becomes
            // 100, while 50 stays 50; order is always descending.
            context.put("visualization.properties", new JsonObject().put(VisualizationConstants.VisualizationCategory.HISTOGRAM.getName().toLowerCase(), new JsonObject().put("sorting", new JsonObject().put("limit", event.getInteger("limit", 10) > 100 ? 100 : event.getInteger("limit", 10)).put("order", "desc"))));
        }
        // The caller's timeline is merged over a custom relative timeline, so any keys it
        // supplies, including relative.timeline, win; the visualization type is fixed to Area.
        context.put("visualization.timeline", new JsonObject().put("relative.timeline", VisualizationConstants.VisualizationTimeline.CUSTOM.getName()).mergeIn(event.getJsonObject("timeline"))).put("visualization.type", "Area");

        return context;
    }

    @Override
    public void stop(Promise<Void> promise) throws Exception {
        // Completes at once without answering requests still pending.
        promise.complete();
    }
}
