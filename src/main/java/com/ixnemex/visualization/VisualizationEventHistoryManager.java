/*
 * Accepts event history visualization requests on the event-bus address named by the "event.type"
 * config, builds one datastore read request per sub query and dispatches it. P0 requests go
 * straight out; others pass through a running list capped by the configured queue size, with a
 * FIFO of waiting contexts behind it. Datastore replies arrive on "datastore.query.response" as
 * binary frames whose header carries query id, sub query id, progress and status. Each reply is
 * routed to a pagination, plain or custom branch according to the per-query maps filled in by the
 * request handler. The two cleanUp methods clear those maps once progress reaches 100 or a sub
 * query ends.
 */
package com.ixnemex.visualization;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.store.WidgetConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.visualization.VisualizationConstants.VisualizationCategoryOrdinal;
import com.ixnemex.visualization.VisualizationConstants.VisualizationDataSource;
import com.ixnemex.visualization.VisualizationConstants.VisualizationGrouping;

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

public class VisualizationEventHistoryManager extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(VisualizationEventHistoryManager.class, "visualization", "Visualization Event History Manager");

    /**
     * Per query id, maps each sub query id to its status: "" when dispatched, "succeed" or the
     * error text once a reply arrives. Its size is the divisor for overall progress, and removing
     * an entry marks that sub query as finished.
     */
    private final Map<Long, Map<Long, String>> queryStatuses = new HashMap<>();

    /**
     * Sub query id to the context it was dispatched with. A "pagination.query" key in that context
     * decides between the pagination and plain handling of custom replies.
     */
    private final Map<Long, JsonObject> subQueries = new HashMap<>();

    /**
     * Per query, a copy of the request limited to its first data source. Replies read
     * "decode.response", "event.type", "sub.query.remove" and "join.alias" from it.
     */
    private final Map<Long, JsonObject> queryContexts = new HashMap<>();

    /**
     * Query id to widget id and user id, joined by the same separator that the reply handler
     * splits on. The periodic timer treats a running id with no entry here as finished.
     */
    private final Map<Long, String> queries = new HashMap<>();

    /**
     * Marker map whose values are always the empty string. Its key is set when a custom reply
     * belongs to a pagination sub query, which sends the next reply for that query down the
     * pagination branch.
     */
    private final Map<Long, String> paginationQueries = new HashMap<>();

    /**
     * Per query, maps "session id + separator + ui event uuid" to a copy of the paginated request.
     * The pagination branch sends a render event to every one of these keys.
     */
    private final Map<Long, Map<String, JsonObject>> paginatedQuerySessions = new HashMap<>();

    /**
     * Latest overall progress per query. A value of 100 or more triggers completion in the plain
     * branch.
     */
    private final Map<Long, Short> queryTrackers = new HashMap<>();

    /**
     * Latest progress of each sub query, grouped by query id. These values are summed to average
     * the overall progress when a query has several sub queries.
     */
    private final Map<Long, Map<Long, Short>> subQueryTrackers = new HashMap<>();

    /**
     * Per query, maps the sub query id as a string to the last non-empty unpacked reply. Having an
     * entry here routes replies to the custom branch, and the whole map is forwarded to the
     * response processor.
     */
    private final Map<Long, Map<String, JsonObject>> customQueries = new HashMap<>();

    /**
     * Column mapping taken from the column mapper reply and patched by "column.mapper.update". It
     * is passed to prepareEventDataSource when event data sources are built.
     */
    private final JsonObject eventColumns = new JsonObject();

    /**
     * Category name to a set of values. It is seeded by loadCategories and extended by
     * "event.category.update" messages.
     */
    private final Map<String, Set<String>> eventCategories = new HashMap<>();

    /**
     * Ids of non-P0 queries that have been dispatched. Its size is compared with the configured
     * queue size, and an id appears once for every context dispatched for it.
     */
    private final List<Long> runningQueries = new ArrayList<>();

    /**
     * FIFO of query ids waiting for a free slot, one entry for each queued context.
     */
    private final List<Long> queuedQueries = new ArrayList<>();

    /**
     * Per queued id, a JSON object whose "contexts" array holds the waiting contexts in arrival
     * order.
     */
    private final Map<Long, JsonObject> queuedQueryContexts = new HashMap<>();

    /**
     * Shared buffer for collecting error texts on completion. It is reset with setLength(0) after
     * each use, so the texts of one query never leak into the next.
     */
    private final StringBuilder builder = new StringBuilder();

    /**
     * Snapshot of all object ids, taken once at startup. Metric queries from the default-id user
     * are qualified against it.
     */
    private final Set<Integer> objectIds = new HashSet<>();

    /**
     * Loads categories, then asks the column mapper for event columns. All consumers and the
     * periodic timer are registered only inside a successful reply, so a failed reply leaves this
     * verticle inert while start still completes.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception {
        try {
            VisualizationConstants.loadCategories(eventCategories, LOGGER);
            Bootstrap.vertx().eventBus().request("event.column.mapper.query", "", reply -> {
                if(reply.succeeded()) {
                    eventColumns.mergeIn(((JsonObject) reply.result().body()).getJsonObject("event-columns"));
                    // Copies the store's object ids into a set so that membership checks during
                    // metric qualification avoid scanning a JsonArray.
                    final var ids = ObjectConfigStore.getStore().getObjectIds();
                    for(var index = 0; index < ids.size(); index++) {
                        objectIds.add(ids.getInteger(index));
                    }
                    // drops running queries that are no longer tracked and dispatches the next queued one
                    vertx.setPeriodic(30000L, periodicTimer -> {
                        // removeIf returns true only when a stale id was dropped, and then at most
                        // one queued context is dispatched per tick. For example, with two stale
                        // ids and three queued contexts, one tick frees two slots but sends one
                        // context.
                        if(runningQueries.removeIf(query -> !queries.containsKey(query)) && !queuedQueries.isEmpty()){
                            send();
                        }

                    });
                    vertx.eventBus().localConsumer("event.category.update", message -> {
                        try {
                            // The body is "category<separator>value". An empty body is ignored,
                            // and a body without the separator makes tokens[1] throw, which fails
                            // the message.
                            if (!((String) message.body()).isEmpty()) {
                                final var tokens = ((String) message.body()).split("``\\|\\|``");
                                eventCategories.computeIfAbsent(tokens[0], value -> new HashSet<>()).add(tokens[1]);
                            }
                        } catch(Exception exception){
                            message.fail(-1, exception.getMessage());
                            LOGGER.error(exception);
                        }
                    }).exceptionHandler(LOGGER::error);
                    vertx.eventBus().localConsumer("datastore.query.response", message -> {
                        try {
                            // Bodies arrive compressed, and CodecUtil.toBytes restores the raw
                            // frame before the header is read.
                            final var buffer = Buffer.buffer(CodecUtil.toBytes((byte[]) message.body()));
                            // A value of 0 means no widget id was found, and the failure
                            // notification then names "Preview Widget".
                            var widgetId = 0L;
                            // response header: query id at 0, sub query id at 8, progress at 16, status at 33
                            final var queryId = buffer.getLongLE(0);
                            final var subQueryId = buffer.getLongLE(8);
                            final var subQueryProgress = buffer.getUnsignedByte(16);
                            // A status of 0 marks a failed sub query; the error text then follows
                            // from offset 38, as read below.
                            final var status = buffer.getUnsignedByte(33);
                            // The pagination branch requires both the marker set by an earlier
                            // custom reply and a sub query context that still carries
                            // "pagination.query".
                            if(paginationQueries.containsKey(queryId) && (subQueries.containsKey(subQueryId))
                                    && (subQueries.get(subQueryId).containsKey("pagination.query"))){
                                paginatedQuerySessions.get(queryId).forEach((key, value) -> {
                                    // A session whose request "id" is positive uses the widget's
                                    // stored configuration as its base; a preview session uses the
                                    // stored request itself.
                                    final var response = value.getLong("id") > 0 ? WidgetConfigStore.getStore().getItem(value.getLong("id")) : value;
                                    response.mergeIn(subQueries.get(subQueryId));
                                    // The session key is split back into session id and ui event
                                    // uuid, and the raw frame bytes are sent with compression type
                                    // 0.
                                    EventBusConstants.publish(key.split("\u00a7")[0], "ui.action.visualization.render",
                                            new JsonObject().put("ui.event.uuid", key.split("\u00a7")[1])
                                                    .mergeIn(response).put("compression.type", (byte) 0)
                                                    .put("result", buffer.getBytes()));

                                });
                                // Only this sub query and the pagination state are dropped. The
                                // whole query is cleaned up only when no other sub query is still
                                // listed in queryStatuses.
                                cleanUp(queryId, subQueryId);
                                paginatedQuerySessions.remove(queryId);
                                paginationQueries.remove(queryId);
                                if(queryStatuses.get(queryId).isEmpty()){
                                    customQueries.remove(queryId);
                                    cleanUp(queryId);
                                }
                            } else if(!customQueries.containsKey(queryId)) {
                                var isSucceed = true;
                                var queryProgress = (short) 0;
                                // Replies for a query or sub query that is no longer tracked are
                                // ignored in this branch.
                                if (queryStatuses.containsKey(queryId) && queryStatuses.get(queryId).containsKey(subQueryId)) {
                                    subQueryTrackers.computeIfAbsent(queryId, value -> new HashMap<>()).put(subQueryId, subQueryProgress);
                                    if (queryStatuses.get(queryId).size() > 1) {
                                        // The progress is the integer average over every listed
                                        // sub query, counting those with no reply yet as 0. For
                                        // example, three sub queries reporting 100 and 50 give 150
                                        // / 3 = 50. The value is written back into header byte 16,
                                        // capped at 100.
                                        queryProgress = CommonUtil.getShort(subQueryTrackers.get(queryId).values().stream().mapToInt(CommonUtil::getInteger).sum() / queryStatuses.get(queryId).size());
                                        buffer.setUnsignedByte(16, (queryProgress >= 100 ? (short) 100 : queryProgress));
                                        queryTrackers.put(queryId, queryProgress);
                                    } else {
                                        // With a single sub query, its own progress is the overall
                                        // progress.
                                        queryTrackers.put(queryId, subQueryProgress);
                                    }
                                    if (queries.containsKey(queryId)) {
                                        final var tokens = queries.get(queryId).split("``\\|\\|``");
                                        // The first token is the widget id stored at request time;
                                        // a value of 0 or less is left as a preview.
                                        if (CommonUtil.getLong(tokens[0]) > 0) {
                                            widgetId = CommonUtil.getLong(tokens[0]);
                                        }
                                    }
                                    if (status == 0) {
                                        // The int at offset 34 is the error text length, and the
                                        // text runs from byte 38 to 38 + length. If the frame ends
                                        // exactly there, with nothing after the text, the query is
                                        // reported as failed. For example, a length of 20 with a
                                        // 58-byte frame gives 58 < 59, so it fails.
                                        final var length = 38 + buffer.getIntLE(34);
                                        final var error = buffer.getString(38, length);
                                        if(buffer.length() < (length + 1)){
                                            isSucceed = false;
                                        }
                                        queryStatuses.get(queryId).put(subQueryId, error);
                                        vertx.eventBus().send("user.notification", new JsonObject().put("copy.required", false).put("event.type", "visualization.render").put("message", String.format("Failed to execute query for widget %s, Possible reason: %s", (widgetId > 0 ? WidgetConfigStore.getStore().getItem(widgetId).getString("visualization.name") : "Preview Widget"), error)).put("status", "fail"));
                                    } else {
                                        queryStatuses.get(queryId).put(subQueryId, "succeed");
                                    }
                                    EventBusConstants.updateEvent(queryId, String.format("Event received with query id %d with status %s and progress %d, overall progress %d at %s", subQueryId, status, subQueryProgress, queryProgress, DateTimeUtil.timestamp()));
                                    final var context = queryContexts.get(queryId);
                                    // With "decode.response" set to "yes", only the reply that
                                    // brings overall progress to 100 or more is unpacked and sent
                                    // to the requester's event type, and earlier replies are
                                    // dropped. Otherwise every reply is compressed and published.
                                    if ("yes".equalsIgnoreCase(context.getString("decode.response"))) {
                                        if (queryTrackers.get(queryId) >= 100) {
                                            vertx.eventBus().send(context.getString("event.type"), context.put("query.progress", queryTrackers.get(queryId)).put("result", VisualizationConstants.unpack(buffer, LOGGER, context, context.getBoolean("discard.dummy.rows", true))));
                                        }
                                    } else {
                                        vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                    }
                                    if(CommonUtil.traceEnabled()){
                                        LOGGER.trace("Response received from DB:" + VisualizationConstants.unpack(buffer, LOGGER, false, queryContexts.get(queryId), true, true));
                                    }
                                    // Queries in the four categories that carry "sub.query.remove"
                                    // lose their sub query status after every reply, so those
                                    // statuses are not part of the error text collected below.
                                    if(queryContexts.get(queryId).containsKey("sub.query.remove")){
                                        cleanUp(queryId, subQueryId);
                                    }
                                    if (subQueryProgress == 100) {
                                        subQueries.remove(subQueryId);
                                    }
                                    // Completion frees a running slot and dispatches the next
                                    // queued context, if any. It then joins every status that is
                                    // not "succeed" into the error text. Whether the query is
                                    // reported as succeeded or failed depends only on isSucceed
                                    // from this last reply.
                                    if (queryTrackers.get(queryId) >= 100) {
                                        runningQueries.remove(queryId);
                                        if(!queuedQueries.isEmpty()){
                                            send();
                                        }
                                        queryStatuses.get(queryId).forEach((key, value) -> {
                                            if (!value.equalsIgnoreCase("succeed")) {
                                                builder.append(value).append(GlobalConstants.NEW_LINE);
                                            }
                                        });
                                        if (isSucceed) {
                                            vertx.eventBus().send("event.succeed", new JsonObject().put("copy.required", false).put("error", builder.toString()).put("event.id", queryId));
                                        } else {
                                            vertx.eventBus().send("event.fail", new JsonObject().put("copy.required", false).put("event.id", queryId).put("error", builder.toString()));
                                        }
                                        builder.setLength(0);
                                        // Clears every per-query map. The paginationQueries and
                                        // paginatedQuerySessions entries are left untouched here.
                                        cleanUp(queryId);
                                        if(CommonUtil.traceEnabled()){
                                            LOGGER.trace("Query Stats:" + new JsonObject().put("queued.background.queries", queuedQueries.size()).put("running.queries", queryStatuses.size()).put("running.sub.queries", subQueries.size()).put("running.background.queries", runningQueries.size()).put("query.trackers", queryTrackers.size()).put("sub.query.trackers", subQueryTrackers.size()).put("queued.background.queries.context", queuedQueryContexts.size()).put("query.contexts", queryContexts.size()).put("custom.queries", customQueries.size()).put("queries", queries.size()).put("pagination.query.sessions", paginatedQuerySessions.size()));
                                        }
                                    }
                                }
                            } else {
                                    // Custom branch. The frame is unpacked with join handling when
                                    // the query context carries "join.alias".
                                    final var response = VisualizationConstants.unpack(buffer, LOGGER, queryContexts.get(queryId).containsKey("join.alias"), queryContexts.get(queryId), false, true);
                                    if(response.containsKey("result") && !response.getJsonArray("result").isEmpty()){
                                        if (CommonUtil.traceEnabled()) {
                                            LOGGER.trace("Response received from DB:" + response);
                                        }
                                        // Stores this reply under the sub query id as a string, so
                                        // the response processor receives the latest reply of
                                        // every sub query of this query.
                                        customQueries.get(queryId).put(CommonUtil.getString(subQueryId), response);
                                        if (subQueries.get(subQueryId).containsKey("pagination.query")) {
                                            // Setting the marker makes the next reply for this
                                            // query take the pagination branch, which renders it
                                            // to every registered session.
                                            paginationQueries.put(queryId, "");
                                            vertx.eventBus().send("visualization.event.history.response.processor", new JsonObject()
                                                    .put("query.progress", subQueryProgress)
                                                    .put("visualization.category", subQueries.get(subQueryId).getString("visualization.category"))
                                                    .put("sub.query.id", subQueryId).put("query.context",
                                                            subQueries.get(subQueryId)).put("result", customQueries.get(queryId)).put("query.id", queryId));
                                        } else {
                                            vertx.eventBus().send("visualization.event.history.response.processor", new JsonObject()
                                                    .put("query.progress", subQueryProgress)
                                                    .put("visualization.category", subQueries.get(subQueryId).getString("visualization.category"))
                                                    .put("sub.query.id", subQueryId).put("query.context",
                                                            subQueries.get(subQueryId)).put("result", customQueries.get(queryId)).put("query.id", queryId));
                                            // Once this sub query finishes, the other
                                            // non-pagination sub queries of the query are dropped.
                                            // They are collected into a list first because cleanUp
                                            // removes keys from the very map whose keySet is being
                                            // streamed.
                                            if (subQueryProgress >= 100) {
                                                final var qualifiedSubQueries = new ArrayList<Long>();
                                                queryStatuses.get(queryId).keySet().stream().filter(subQuery -> !Objects.equals(subQuery, subQueryId) && (subQueries.containsKey(subQuery)) && !(subQueries.get(subQuery).containsKey("pagination.query"))).forEach(qualifiedSubQueries::add);
                                                qualifiedSubQueries.forEach(subQuery -> cleanUp(queryId, subQuery));
                                            }
                                            // With the custom entry gone, later replies for this
                                            // query no longer match this branch.
                                            customQueries.remove(queryId);
                                        }
                                    } else {
                                        // An empty result at progress 100 is answered with
                                        // synthetic header-only frames instead of the datastore
                                        // frame.
                                        if(subQueryProgress == 100){
                                            if(CommonUtil.traceEnabled()){
                                                LOGGER.trace("Response received from DB:" + VisualizationConstants.unpack(buffer, LOGGER, queryContexts.get(queryId).containsKey("join.alias"), queryContexts.get(queryId), false, true));
                                            }
                                            var byteBuffer = Buffer.buffer();
                                            if (subQueries.get(subQueryId).containsKey("pagination.query")) {
                                                paginationQueries.put(queryId, "");
                                                VisualizationConstants.packHeaders(byteBuffer, queryId, subQueryId, subQueryProgress, CommonUtil.getShort(1));
                                                byteBuffer.setUnsignedByte(18, CommonUtil.getShort(VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal()));
                                                // The empty grid frame is published back to this
                                                // same address. Because the marker is now set, it
                                                // re-enters this handler through the pagination
                                                // branch and is rendered to the sessions.
                                                vertx.eventBus().publish("datastore.query.response", CodecUtil.compress(byteBuffer.getBytes()));
                                            } else {
                                                // A non-paginated query receives two empty frames: a
                                                // histogram at progress 50, then an event history
                                                // frame at the final progress. After these, the
                                                // whole query is cleaned up.
                                                VisualizationConstants.packHeaders(byteBuffer, queryId, subQueryId, CommonUtil.getShort(50), CommonUtil.getShort(1));
                                                byteBuffer.setUnsignedByte(18, CommonUtil.getShort(VisualizationCategoryOrdinal.VISUALIZATION_HISTOGRAM.ordinal()));
                                                vertx.eventBus().publish("visualization.response", CodecUtil.compress(byteBuffer.getBytes()));
                                                byteBuffer = Buffer.buffer();
                                                VisualizationConstants.packHeaders(byteBuffer, queryId, subQueryId, subQueryProgress, CommonUtil.getShort(1));
                                                byteBuffer.setUnsignedByte(18, CommonUtil.getShort(VisualizationCategoryOrdinal.VISUALIZATION_EVENT_HISTORY.ordinal()));
                                                vertx.eventBus().publish("visualization.response", CodecUtil.compress(byteBuffer.getBytes()));
                                                customQueries.remove(queryId);
                                                cleanUp(queryId);
                                            }
                                        } else {
                                            // An empty partial result is answered with an empty
                                            // event history frame at the current progress. Any
                                            // progress value over 100 forwards the original frame
                                            // unchanged.
                                            if(subQueryProgress < 100){
                                                var byteBuffer = Buffer.buffer();
                                                VisualizationConstants.packHeaders(byteBuffer, queryId, subQueryId, subQueryProgress, CommonUtil.getShort(1));
                                                byteBuffer.setUnsignedByte(18, CommonUtil.getShort(VisualizationCategoryOrdinal.VISUALIZATION_EVENT_HISTORY.ordinal()));
                                                vertx.eventBus().publish("visualization.response", CodecUtil.compress(byteBuffer.getBytes()));
                                            } else {
                                                vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                            }
                                            // The sub query is dropped after an empty non-final
                                            // reply, while the query-level state is kept.
                                            cleanUp(queryId, subQueryId);
                                        }
                                    }
                                }
                        } catch(Exception exception){
                            LOGGER.error(exception);
                        }
                    });
                    vertx.eventBus().localConsumer("column.mapper.update", message -> {
                        try {
                            final var event = (JsonObject) message.body();
                            // The -1 limit keeps trailing empty tokens, so the token count stays
                            // fixed. Only UPDATE_EVENT_COLUMN notifications change the columns.
                            final var tokens = event.getString("mapper").split("\u00a7", -1);
                            if(event.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_EVENT_COLUMN.name())){
                                VisualizationConstants.update(eventColumns, tokens, false);
                            }
                        } catch (Exception exception) {
                            LOGGER.error(exception);
                        }
                    }).exceptionHandler(LOGGER::error);
                    vertx.eventBus().localConsumer(config().getString("event.type"), message -> {
                        final AtomicLong queryId = new AtomicLong();
                        try {
                            final var event = (JsonObject) message.body();
                            final var currentTime = System.currentTimeMillis();
                            if(CommonUtil.traceEnabled()) {
                                LOGGER.trace("Visualization Event History Request received:" + event);
                            }
                            queryId.set(event.getLong("query.id"));
                            final var user = UserConfigStore.getStore().getItemByValue("user.name", event.getString("user.name"));
                            // Tells the UI session which query id serves this widget, keyed by the
                            // widget id as a string, so that later render events can be matched to
                            // the widget.
                            EventBusConstants.publish(event.getString("session-id"), "ui.notification.widget.query.id",
                                    new JsonObject().put("ui.event.uuid", event.getString("ui.event.uuid"))
                                            .put("compression.type", (byte) 0).put(CommonUtil.getString(event.getLong("id")),
                                                    queryId.get()));
                            var adminRole = false;
                            final JsonArray qualifiedSources;
                            // The default-id user sees every event source and every group and gets
                            // the admin role. Any other user sees only the sources whose
                            // "source.groups" share a group with their own groups.
                            if (user.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {
                                qualifiedSources = EventSourceConfigStore.getStore().flatItems("event.source");
                                user.put("user.groups", GroupConfigStore.getStore().flatItems("id"));
                                adminRole = true;
                            } else {
                                qualifiedSources = EventSourceConfigStore.getStore().flatItemsByMultiValueFieldAny("source.groups", user.getJsonArray("user.groups"), "event.source");
                            }
                            // The event is registered as queued and then marked running, and
                            // widget id and user id are stored for the reply handler.
                            Bootstrap.vertx().eventBus().send("event.add", new JsonObject().put("event.context", event).put("event.id", queryId.get()).put("user.name", event.getString("user.name")).put("event.state", "queued").put("event.type", "visualization.render"));
                            queries.put(queryId.get(), event.getLong("id") + "``||``" + user.getLong("id"));
                            EventBusConstants.updateEvent(queryId.get(), String.format("Event started at %s", DateTimeUtil.timestamp()), "running");
                            // Filters are taken out of the request so that the stored query
                            // context does not carry them. They are attached to the data source
                            // further below.
                            final var filters = event.containsKey("filters") && !event.getJsonObject("filters").isEmpty() ? JsonObject.mapFrom(event.remove("filters")) : new JsonObject();
                            final var dataSources = new JsonArray().addAll((JsonArray) event.remove("visualization.data.sources"));
                            final var buffer = Buffer.buffer();
                            // Only the first data source of the request is used.
                            final var visualizationDataSource = dataSources.getJsonObject(0);
                            Long subQueryId;
                            final var entities = new HashMap<String, Object>();
                            final var filteredGroupEntities = new HashSet<>();
                            var error = "";
                            subQueryId = event.getLong("sub.query.id");
                            // The sub query id comes from the caller and is registered with an
                            // empty status, so it counts toward the progress divisor from now on.
                            queryStatuses.computeIfAbsent(queryId.get(), value -> new HashMap<>()).put(subQueryId, "");
                            // These four categories are handled through the plain reply branch and
                            // drop their status after every reply. All other categories get an
                            // empty custom entry, which routes their replies to the custom branch.
                            if (visualizationDataSource.containsKey("category") &&(visualizationDataSource.getString("category").equalsIgnoreCase(VisualizationDataSource.USER_NOTIFICATION.getName())
                                    || visualizationDataSource.getString("category").equalsIgnoreCase(VisualizationDataSource.AUDIT.getName())
                                    || visualizationDataSource.getString("category").equalsIgnoreCase(VisualizationDataSource.FLOW.getName())
                                    || visualizationDataSource.getString("category").equalsIgnoreCase(VisualizationDataSource.METRIC.getName()))) {
                                event.put("sub.query.remove", true);
                            } else {
                                customQueries.computeIfAbsent(queryId.get(), value -> new HashMap<>()).put(CommonUtil.getString(subQueryId), new JsonObject());
                            }
                            // The context is stored before the filters are put back on the data
                            // source.
                            queryContexts.put(queryId.get(), new JsonObject().mergeIn(event).put("visualization.data.sources", new JsonArray().add(visualizationDataSource)));
                            if (!filters.isEmpty()) {
                                visualizationDataSource.put("filters", filters);
                            }
                            VisualizationConstants.validateFilters(visualizationDataSource.getJsonObject("filters"));
                            switch (VisualizationDataSource.valueOfName(visualizationDataSource.getString("type"))) {
                                case EVENT_HISTORY -> {
                                event.put("admin.role", visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationDataSource.RUNBOOK_WORKLOG.getName()) || adminRole);
                                // For the metric category, each data point is qualified against
                                // the objects the user may see: all objects for the default-id
                                // user, otherwise the objects of the user's groups.
                                if(visualizationDataSource.containsKey("category") && (visualizationDataSource.getString("category").equalsIgnoreCase("metric"))){
                                    Set<Integer> qualifiedObjects;
                                    if(user.getLong("id").equals(GlobalConstants.DEFAULT_ID)){
                                        qualifiedObjects = objectIds;
                                    } else {
                                        qualifiedObjects = ObjectConfigStore.getStore().getUniqueObjectIdsByGroups(user.getJsonArray("user.groups"));
                                        if(qualifiedObjects == null){
                                            qualifiedObjects = new HashSet<>();
                                        }
                                    }
                                    var filterObject = false;
                                    final var severities = new HashSet<>();
                                    final var policies = new HashSet<>();
                                    final var visualizationDataPoints = new JsonArray();
                                    final var dataPoints = visualizationDataSource.getJsonArray("data.points");
                                    for (var index = 0; index < dataPoints.size(); index++) {
                                        final var visualizationDataPoint = dataPoints.getJsonObject(index);
                                        // An entity type set on the request overrides the entity
                                        // type and entities of every data point.
                                        if (event.containsKey("entity.type")) {
                                            visualizationDataPoint.put("entity.type", event.getString("entity.type"));
                                            visualizationDataPoint.put("entities", event.getJsonArray("entities"));
                                        }
                                        // The object filter is turned on when any data point
                                        // targets a monitor, group or tag with a non-empty entity
                                        // list.
                                        if (visualizationDataPoint.containsKey("entity.type") && (visualizationDataPoint.getString("entity.type").equalsIgnoreCase(VisualizationGrouping.MONITOR.getName()) || visualizationDataPoint.getString("entity.type").equalsIgnoreCase(VisualizationGrouping.GROUP.getName()) || visualizationDataPoint.getString("entity.type").equalsIgnoreCase(VisualizationGrouping.TAG.getName())) && (!visualizationDataPoint.getJsonArray("entities").isEmpty())) {
                                            filterObject = true;
                                        }
                                        final var qualifiedEntities = VisualizationConstants.qualifyEntities(false, visualizationDataPoint, user.getJsonArray("user.groups"), qualifiedObjects, null, null, LOGGER, false);
                                        // Data points with no qualifying entity are dropped, and
                                        // the entities of the rest are merged into one shared map
                                        // for the data source.
                                        if (qualifiedEntities != null && !qualifiedEntities.isEmpty()) {
                                            visualizationDataPoint.put("entities", qualifiedEntities.get("entities"));
                                            entities.putAll((Map<? extends String, ?>) qualifiedEntities.get("entities"));
                                            visualizationDataPoint.put("plugins", qualifiedEntities.remove("plugins"));
                                            visualizationDataPoints.add(visualizationDataPoint);
                                        }
                                    }
                                    if(!visualizationDataPoints.isEmpty()) {
                                        event.put("admin.role", adminRole);
                                        VisualizationConstants.applyFilter(true, event.put("object.filter", filterObject), false, visualizationDataSource, severities, policies, entities.keySet());
                                        visualizationDataSource.put("data.points", visualizationDataPoints);
                                        visualizationDataSource.put("entities", entities);
                                        // Metric queries always read a single plugin, named from
                                        // the policy duration metric plugin and the policy flap
                                        // source joined by "-".
                                        visualizationDataSource.put("plugins", new ArrayList<>(new JsonArray().add(DatastoreConstants.PluginId.POLICY_DURATION_METRIC.getName() + "-" + VisualizationDataSource.POLICY_FLAP.getName()).getList()));
                                    } else {
                                        // When no data point qualifies, the non-empty error sends
                                        // the request down the failure path instead of querying.
                                        error = "No entity qualified";
                                    }
                                } else {
                                    if (event.containsKey("pagination.query")) {
                                        // A paginated request registers its session for the
                                        // pagination branch and is forced to the log category.
                                        paginatedQuerySessions.computeIfAbsent(queryId.get(), value -> new HashMap<>()).put(event.getString("session-id") + "\u00a7" + event.getString("ui.event.uuid"), new JsonObject().mergeIn(event));
                                        visualizationDataSource.put("category", VisualizationDataSource.LOG.getName());
                                    }
                                    // Returns an error text, which is empty when the data source
                                    // was built successfully.
                                    error = VisualizationConstants.prepareEventDataSource(eventColumns, event, visualizationDataSource, entities, user, qualifiedSources, filteredGroupEntities, LOGGER, eventCategories);
                                }
                                    // A missing or empty event category defaults to the
                                    // lower-cased data source type.
                                    if (!visualizationDataSource.containsKey("event.category") || (visualizationDataSource.getString("event.category").isEmpty())) {
                                        visualizationDataSource.put("event.category", visualizationDataSource.getString("type").toLowerCase());
                                    }
                                }
                            }
                            if(error.isEmpty()){
                                // The sub query context carries the data source as a single object
                                // and "admin.role" as "yes" or "no".
                                final var subQueryContext = new JsonObject().mergeIn(event).put("visualization.data.sources", new JsonObject().mergeIn(visualizationDataSource)).put("admin.role", adminRole ? "yes" : "no").put("query.id", queryId.get()).put("sub.query.id", subQueryId);
                                VisualizationConstants.setQueryParameters(event, subQueryContext, null, null);
                                // The request frame is one operation type byte followed by the
                                // encoded context JSON.
                                buffer.appendByte(DatastoreConstants.OperationType.DATA_READ.getName()).appendBytes(subQueryContext.encode().getBytes());
                                EventBusConstants.updateEvent(queryId.get(), String.format("Event dispatched for query id %d at %s", subQueryId, DateTimeUtil.timestamp()));
                                subQueries.put(subQueryId, new JsonObject().mergeIn(subQueryContext).put("cache", false).put("visualization.data.sources", new JsonArray().add(visualizationDataSource)));
                                if(CommonUtil.traceEnabled()){
                                    LOGGER.trace("Visualization Event History Request generated time taken:" + (System.currentTimeMillis() - currentTime) + " ms for query id:" + queryId.get());
                                }
                                // P0 requests bypass the running list and the queue. Replies in
                                // the custom branch never remove an id from runningQueries; those
                                // slots are freed by the periodic timer after cleanUp has removed
                                // the queries entry.
                                if(subQueryContext.getInteger("query.priority") == VisualizationConstants.QueryPriority.P0.getName()){
                                    vertx.eventBus().send("publication.datastore.read", new JsonObject().put("copy.required", false).put("event.topic", "datastore.query ").put("event.context", buffer.getBytes()));
                                } else {
                                    send(queryId.get(), new JsonObject().put("event.topic", "datastore.query ").put("event.context", buffer.getBytes()));
                                }
                            } else {
                                // On error the custom entry is dropped, and a failure message
                                // naming the widget or "Preview Widget" is sent for this query and
                                // sub query through VisualizationConstants.send.
                                customQueries.remove(queryId.get());
                                VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), null, String.format("Failed to execute query for widget %s, Possible reason: %s", (event.getLong("id") > 0 ? event.getString("visualization.name") : "Preview Widget"), error), queryId.get(), subQueryId, LOGGER, "datastore.query.response");
                            }
                        } catch(Exception exception){
                            LOGGER.error(exception);
                        }
                    });
                }
            });
        } catch(Exception exception){
            LOGGER.error(exception);
        }
        // The promise completes without waiting for the column mapper reply, and also when setup
        // threw.
        promise.complete();
    }

    /**
     * Dispatches the oldest waiting context. Both callers first check that the queue is not empty,
     * because removeFirst throws on an empty list. The context may be queued again if no slot is
     * free.
     */
    private void send(){
        final var id = queuedQueries.removeFirst();
        final var contexts = queuedQueryContexts.get(id).getJsonArray("contexts");
        final var context = (JsonObject) contexts.remove(0);
        // The entry is removed once its last context is taken, so the next queued context for the
        // same id creates a fresh entry.
        if (contexts.isEmpty()) {
            queuedQueryContexts.remove(id);
        }
        send(id, context);
    }

    private void send(long id, JsonObject context){
        // For example, with a queue size of 2 and two running ids, a third context is queued and
        // waits until a reply or the periodic timer frees a slot.
        if(runningQueries.size() == MotadataConfigUtil.getEventHistoryQueryQueueSize()){
            queuedQueryContexts.computeIfAbsent(id, key -> new JsonObject().put("contexts", new JsonArray())).getJsonArray("contexts").add(context);
            queuedQueries.add(id);
        } else {
            runningQueries.add(id);
            vertx.eventBus().send("publication.datastore.read", context.put("copy.required", false));
        }

    }

    /**
     * Ends one sub query only: it loses its status and context, while the query-level maps are
     * kept.
     */
    private void cleanUp(long queryId, long subQueryId){
        if(queryStatuses.containsKey(queryId)){
            queryStatuses.get(queryId).remove(subQueryId);
        }
        subQueries.remove(subQueryId);
    }

    /**
     * Ends a query: it drops every per-query map and the context of every sub query still listed
     * in its statuses. The running and queued lists and the pagination maps are not touched here.
     */
    private void cleanUp(long queryId){
        queryTrackers.remove(queryId);
        if(queryStatuses.containsKey(queryId)){
            queryStatuses.remove(queryId).keySet().forEach(subQueries::remove);
        }
        queries.remove(queryId);
        subQueryTrackers.remove(queryId);
        queryContexts.remove(queryId);
        customQueries.remove(queryId);
    }
}
