/*
 * Runs compliance-based widget queries over the Vert.x event bus and relays their progress and
 * results either to the UI or to an address named in the request. A request on the configured
 * address is registered under its query and sub-query ids and turned into a compliance query
 * (columns, filter clause, grouping) for its first data source. For gauge, grid and top-N widgets
 * the data then comes from the compliance DB service, and the result is posted back to
 * datastore.query.response. The response handlers on that address read ids, progress and status
 * from the packet header, average progress across sub-queries and forward the packet; at overall
 * progress 100 they report success or failure and clear the query's state. A 30-second timer
 * counts down per-query time limits, aborts expired queries and frees running slots, so queued
 * queries are sent while the running list stays under the configured metric query queue size.
 */
package com.ixnemex.visualization;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.compliance.ComplianceConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.ObjectConfigStore;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Holds all per-query state in plain collections that only its event-bus handlers and private
 * helpers touch; cleanUp removes most of a finished query's entries at once.
 */
public class VisualizationComplianceManager extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(VisualizationComplianceManager.class, "visualization", "Visualization Compliance Manager");
    /**
     * Per query, the status of each registered sub-query: an empty string while pending, "succeed"
     * after a non-zero status, or the error text otherwise. Its key count is the divisor for
     * averaged progress, and a response is handled only when both its ids are present here.
     */
    private final Map<Long, Map<Long, String>> queryStatuses = new HashMap<>();
    /**
     * Sub-query contexts, removed when that sub-query reports progress 100 or when cleanUp drops
     * its query; response routing prefers this context over the query context.
     */
    private final Map<Long, JsonObject> subQueries = new HashMap<>();
    /**
     * Copy of the request per query, carrying only its first data source; used as the unpack
     * context and read for the publish.sub.query.progress and discard.dummy.rows options.
     */
    private final Map<Long, JsonObject> queryContexts = new HashMap<>();
    /**
     * Per query, the widget id and the requesting user's id joined by ``||``; the response
     * handlers split it to name the widget in failure notices, and the timer treats a missing
     * entry as a finished query.
     */
    private final Map<Long, String> queries = new HashMap<>();
    /**
     * Overall progress per query: the single sub-query's progress, or the integer average over all
     * registered sub-queries; reaching 100 triggers completion.
     */
    private final Map<Long, Short> queryTrackers = new HashMap<>();
    /**
     * Latest reported progress per sub-query, grouped by query; sub-queries that have not reported
     * yet are absent and so add nothing to the averaged sum.
     */
    private final Map<Long, Map<Long, Short>> subQueryTrackers = new HashMap<>();
    /**
     * Query ids counted against the dispatch limit; an entry goes when its query completes or when
     * the timer finds its queries entry gone.
     */
    private final List<Long> runningQueries = new ArrayList<>();
    /**
     * Query ids waiting for a free running slot, served oldest first by send().
     */
    private final List<Long> queuedQueries = new ArrayList<>();
    /**
     * Ids of configured objects, filled from ObjectConfigStore once the column mapper replies and
     * kept current by add and delete change notifications.
     */
    private final Set<Integer> objectIds = new HashSet<>();
    /**
     * Dispatch events for queued ids; send() removes an entry together with its id.
     */
    private final Map<Long, JsonObject> queuedQueryContexts = new HashMap<>();
    /**
     * Seconds left before a query is aborted; set only for requests that carry event.type and
     * lowered by 30 on each timer tick.
     */
    private final Map<Long, Integer> queryTickers = new HashMap<>();
    /**
     * Reused buffer for joining the error texts of a completing query; emptied after each
     * completion so lines from one query do not carry over to the next.
     */
    private final StringBuilder builder = new StringBuilder();

    /**
     * Rewrites in place every condition whose operand names the object entity (compared without
     * case) into an object.id condition, with the value replaced by the object id
     * ObjectConfigStore maps from the condition's numeric value, so the clause later built by
     * applyFilter targets object.id. Null or empty filters, or a data.filter without groups, leave
     * everything unchanged; each group must carry a conditions array and each condition an
     * operand.
     */
    private static void validateFilters(final JsonObject filters) {

        if (filters != null && !filters.isEmpty()) {

            final JsonObject filter = filters.getJsonObject("data.filter");

            if (filter != null && !filter.isEmpty() && filter.containsKey("groups")) {

                for (int i = 0; i < filter.getJsonArray("groups").size(); i++) {

                    final JsonArray conditions = filter.getJsonArray("groups").getJsonObject(i).getJsonArray("conditions");

                    for (int j = 0; j < conditions.size(); j++) {

                        final JsonObject condition = conditions.getJsonObject(j);

                        if (condition.getString("operand").equalsIgnoreCase(APIConstants.Entity.OBJECT.getName().toLowerCase())) {

                            condition.put("operand", "object.id");
                            condition.put("value", ObjectConfigStore.getStore().getObjectIdById(condition.getLong("value")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Flattens every rule's object-id set into one object.id array; an object listed under two
     * rules appears twice, and order follows HashMap iteration. Example: {7:[1,2], 9:[2]} yields
     * the three ids 1, 2 and 2 in map order.
     */
    private static void setObjectIds(final JsonObject result, final Map<Long, Set<Integer>> records) {

        result.put("object.id", new JsonArray(records.values().stream().flatMap(Collection::stream).collect(Collectors.toList())));
    }
    /**
     * Appends, at matching positions, each rule id to the existing compliance.rule.id array and
     * its number of distinct objects to a new count array. The caller must put compliance.rule.id
     * first, since it is read back and appended to. Example: {7:[1,2], 9:[3]} gives ids 7, 9 and
     * counts 2, 1 in map iteration order.
     */
    private static void setRuleCounts(final JsonObject result, final Map<Long, Set<Integer>> records) {

        final JsonArray ids = result.getJsonArray("compliance.rule.id");

        result.put("count", new JsonArray());

        final JsonArray counts = result.getJsonArray("count");

        for (final Map.Entry<Long, Set<Integer>> entry : records.entrySet()) {

            ids.add(entry.getKey());
            counts.add(entry.getValue().size());
        }
    }
    /**
     * Groups result rows, read as parallel object.id, compliance.rule.id and current.scan.status
     * arrays, into rule id to set of object ids. With status succeeded, a rule is removed once any
     * of its rows has another status, and removed again whenever a later row re-adds it, so only
     * rules whose rows all succeeded remain. Example: rule 7 with rows (1, succeeded), (2,
     * failed), (3, succeeded) is added, removed, re-added by object 3 and removed again. Any other
     * status value groups every row with no status check.
     */
    private static void setRuleStatuses(final Map<Long, Set<Integer>> records, final JsonObject result, final String status) {

       final HashMap<Long,String> statusRecords = new HashMap<>();

        final JsonArray ids = result.getJsonArray("object.id");
        final JsonArray ruleIds = result.getJsonArray("compliance.rule.id");
        final JsonArray statuses = result.getJsonArray("current.scan.status");

        // The rule-id and status arrays are indexed by the object.id position, so they must be at
        // least as long as object.id.
        for (int i = 0; i < ids.size(); i++) {

            records.computeIfAbsent(ruleIds.getLong(i), value ->  new HashSet<>()).add(ids.getInteger(i));

            if(status.equalsIgnoreCase("succeeded")){

                if(!statuses.getString(i).equalsIgnoreCase(status)){

                    statusRecords.put(ruleIds.getLong(i),statuses.getString(i));
                }

                if(statusRecords.containsKey(ruleIds.getLong(i))){

                    records.remove(ruleIds.getLong(i));
                }
            }
        }
    }

    /**
     * On a collector boot the promise is failed. Otherwise the verticle asks the metric column
     * mapper over the event bus and, only after a successful reply, seeds objectIds and registers
     * the timer, the first response handler, the change-notification handler and the request
     * handler; the second response handler is registered at once. The promise is completed at the
     * end without waiting for that reply.
     */
    @Override
    public void start(final Promise<Void> promise) throws Exception {

        try {

            if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.COLLECTOR) {

                promise.fail("failed to start visualization compliance manager, reason: invalid boot sequence...");
            } else {

                // Everything inside this callback exists only if the mapper answers; after a
                // failed reply this verticle does not consume requests on the configured address.
                Bootstrap.vertx().eventBus().request("metric.column.mapper.query", "", reply -> {

                    if (reply.succeeded()) {

                        final JsonArray ids = ObjectConfigStore.getStore().getObjectIds();

                        for (int i = 0; i < ids.size(); i++) {

                            objectIds.add(ids.getInteger(i));
                        }

                        // Every 30 seconds each ticker loses 30; one at zero or below is aborted
                        // on that tick. Example: a ticker of 45 drops to 15, then to -15, so the
                        // query is aborted on the second tick, 60 seconds after it was set.
                        vertx.setPeriodic(30 * 1000L, periodicTimer -> {

                            final Iterator<Map.Entry<Long, Integer>> iterator = queryTickers.entrySet().iterator();

                            while (iterator.hasNext()) {

                                final Map.Entry<Long, Integer> entry = iterator.next();

                                entry.setValue(entry.getValue() - 30);

                                if (entry.getValue() <= 0) {

                                    // Asks the datastore to abort the query: the packet is the
                                    // QUERY_ABORT operation byte followed by a JSON body holding
                                    // only the query id.
                                    vertx.eventBus().send("publication.datastore.read", new JsonObject()

                                            .put("copy.required", false)
                                            .put("event.topic", "datastore.query ")
                                            .put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.QUERY_ABORT.getName())
                                                    .appendBytes(new JsonObject().put("query.id", entry.getKey()).encode().getBytes())
                                                    .getBytes())

                                    );

                                    // Each registered sub-query gets an error packet on both
                                    // response addresses, so listeners on either one learn the
                                    // query hit its time limit.
                                    if (queryStatuses.containsKey(entry.getKey())) {

                                        for (final Long subQueryId : queryStatuses.get(entry.getKey()).keySet()) {

                                            Bootstrap.vertx().eventBus().publish("datastore.query.response", CodecUtil.compress(VisualizationConstants.packError(String.format("Query aborted. Possible reason: %s", "Execution time limit reached"), entry.getKey(), subQueryId).getBytes()));

                                            Bootstrap.vertx().eventBus().publish("visualization.response", CodecUtil.compress(VisualizationConstants.packError(String.format("Query aborted. Possible reason: %s", "Execution time limit reached"), entry.getKey(), subQueryId).getBytes()));
                                        }
                                    }

                                    // Only the ticker entry goes here; the query's other entries
                                    // are left for cleanUp.
                                    iterator.remove();
                                }
                            }

                            // Frees running slots whose query has no queries entry, which only
                            // cleanUp removes, and if any slot was freed sends one queued query.
                            if (runningQueries.removeIf(query -> !queries.containsKey(query))) if (!queuedQueries.isEmpty()) {

                                send();
                            }
                        });

                        // Handles a packet only when its query and sub-query ids were registered
                        // by the request handler; packets for unknown or already cleaned-up
                        // queries are ignored.
                        vertx.eventBus().localConsumer("datastore.query.response", message -> {

                            try {

                                // Header as read here: query id at byte 0 and sub-query id at byte
                                // 8 as little-endian longs, sub-query progress at byte 16 and
                                // status at byte 33 as unsigned bytes.
                                final Buffer buffer = Buffer.buffer(CodecUtil.toBytes((byte[]) message.body()));

                                long widgetId = 0;

                                final long queryId = buffer.getLongLE(0);
                                final long subQueryId = buffer.getLongLE(8);
                                final short subQueryProgress = buffer.getUnsignedByte(16);
                                final short status = buffer.getUnsignedByte(33);

                                if (queryStatuses.containsKey(queryId) && queryStatuses.get(queryId).containsKey(subQueryId)) {

                                    boolean succeeded = true;
                                    short queryProgress = 0;
                                    // Stores this packet's progress before averaging, so the
                                    // average includes it.
                                    subQueryTrackers.computeIfAbsent(queryId, value -> new HashMap<>()).put(subQueryId, subQueryProgress);

                                    // With several sub-queries the overall progress is the integer
                                    // average of reported progress over all registered
                                    // sub-queries, written back into the packet's progress byte
                                    // capped at 100. Example: three registered, reports of 100 and
                                    // 50 so far, gives 150 / 3 = 50.
                                    if (queryStatuses.get(queryId).size() > 1) {

                                        queryProgress = CommonUtil.getShort(subQueryTrackers.get(queryId).values().stream().mapToInt(CommonUtil::getInteger).sum() / queryStatuses.get(queryId).size());

                                        buffer.setUnsignedByte(16, queryProgress >= 100 ? (short) 100 : queryProgress);

                                        queryTrackers.put(queryId, queryProgress);

                                    } else {

                                        // With one sub-query its progress is the query's progress
                                        // unchanged.
                                        queryTrackers.put(queryId, subQueryProgress);
                                    }

                                    if (queries.containsKey(queryId)) {

                                        // The first token is the widget id; zero or less leaves
                                        // widgetId at 0, and the notice then says Preview Widget.
                                        final String[] tokens = queries.get(queryId).split("``\\|\\|``");

                                        if (CommonUtil.getLong(tokens[0]) > 0) {

                                            widgetId = CommonUtil.getLong(tokens[0]);
                                        }
                                    }

                                    // Status 0 is an error: an int at byte 34 gives the message
                                    // length and the text starts at byte 38, so the end index is
                                    // 38 plus that length. The query is marked failed only when
                                    // the packet ends exactly at that end index; the message
                                    // becomes the sub-query's status and is sent to the user as a
                                    // failure notice.
                                    if (status == 0) {

                                        final int errorLength = 38 + buffer.getIntLE(34);

                                        final String errorMessage = buffer.getString(38, errorLength);

                                        if (buffer.length() < errorLength + 1) {

                                            succeeded = false;
                                        }

                                        queryStatuses.get(queryId).put(subQueryId, errorMessage);

                                        vertx.eventBus().send("user.notification", new JsonObject()

                                                .put("copy.required", false)
                                                .put("event.type", "visualization.render")
                                                .put("message", String.format("Failed to execute query for widget %s, Possible reason: %s", widgetId > 0
                                                        ? WidgetConfigStore.getStore().getItem(widgetId).getString("visualization.name")
                                                        : "Preview Widget", errorMessage))
                                                .put("status", "fail")
                                        );
                                    } else {

                                        // Any non-zero status counts as success for this
                                        // sub-query.
                                        queryStatuses.get(queryId).put(subQueryId, "succeed");
                                    }

                                    EventBusConstants.updateEvent(queryId, String.format("Event received with query id %d with status %s and progress %d, overall progress %d at %s", subQueryId, status, subQueryProgress, queryProgress, DateTimeUtil.timestamp()));

                                    // A context exists while the sub-query is running or the query
                                    // is registered; the sub-query context wins when both exist.
                                    if (subQueries.containsKey(subQueryId) || queryContexts.containsKey(queryId)) {

                                        final JsonObject context = subQueries.containsKey(subQueryId) ? subQueries.get(subQueryId) : queryContexts.get(queryId);

                                        // Requests carrying event.type get the reply on that
                                        // address, normally only once overall progress reaches
                                        // 100, or on every packet when publish.sub.query.progress
                                        // is true. The context itself is updated with
                                        // query.progress and result and sent, the result either
                                        // decoded by unpack honouring discard.dummy.rows (default
                                        // true) or passed as raw bytes.
                                        if (context.containsKey("event.type")) {

                                            boolean publish = queryTrackers.get(queryId) >= 100;

                                            if(context.containsKey("publish.sub.query.progress") && context.getBoolean("publish.sub.query.progress")) {

                                                publish = true;
                                            }

                                            if (publish) {

                                                if (context.containsKey("decode.response") && context.getString("decode.response").equalsIgnoreCase("yes")) {

                                                    vertx.eventBus().send(context.getString("event.type"), context.put("query.progress", queryTrackers.get(queryId))
                                                            .put("result", VisualizationConstants.unpack(buffer, LOGGER,queryContexts.get(queryId), queryContexts.get(queryId).getBoolean("discard.dummy.rows",true))));
                                                } else {

                                                    vertx.eventBus().send(context.getString("event.type"), context.put("query.progress", queryTrackers.get(queryId))
                                                            .put("result", buffer.getBytes()));
                                                }
                                            }
                                        } else {

                                            // Without event.type the compressed packet goes to
                                            // visualization.response on every packet unless the
                                            // query context has the publish.sub.query.progress
                                            // key, whatever its value; then, as when the query
                                            // context is missing, only finished sub-queries are
                                            // published.
                                            if ((queryContexts.get(queryId) != null && !queryContexts.get(queryId).containsKey("publish.sub.query.progress")) || subQueryProgress == 100) {
                                                vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                            }

                                            if (CommonUtil.traceEnabled()) {

                                                LOGGER.trace("Response received from DB:" + VisualizationConstants.unpack(buffer, LOGGER,false, queryContexts.get(queryId),true, true));
                                            }
                                        }
                                    }

                                    // A finished sub-query's context is dropped, but its status
                                    // and progress stay until the whole query completes.
                                    if (subQueryProgress == 100) {

                                        subQueries.remove(subQueryId);
                                    }

                                    // Completion: collects every status other than succeed as an
                                    // error line, reports event.succeed or event.fail from this
                                    // packet's succeeded flag alone, then drops the query's state.
                                    if (queryTrackers.get(queryId) >= 100) {

                                        // The slot is freed before send() so the dequeued query
                                        // finds room under the limit.
                                        runningQueries.remove(queryId);
                                        if (!queuedQueries.isEmpty()) {

                                            send();
                                        }

                                        queryStatuses.get(queryId).forEach((key, value) -> {

                                            if (!value.equalsIgnoreCase("succeed")) {

                                                builder.append(value).append(GlobalConstants.NEW_LINE);
                                            }
                                        });

                                        if (succeeded) {

                                            vertx.eventBus().send("event.succeed", new JsonObject()

                                                    .put("copy.required", false)
                                                    .put("error", builder.toString())
                                                    .put("event.id", queryId)
                                            );

                                        } else {

                                            vertx.eventBus().send("event.fail", new JsonObject()

                                                    .put("copy.required", false)
                                                    .put("event.id", queryId)
                                                    .put("error", builder.toString())
                                            );
                                        }

                                        // Must come after the status collection, since cleanUp
                                        // removes the queryStatuses entry read just above.
                                        cleanUp(queryId);

                                        if (CommonUtil.traceEnabled()) {

                                            LOGGER.trace("Query Stats:" + new JsonObject()

                                                    .put("queued.background.queries", queuedQueries.size())
                                                    .put("running.queries", queryStatuses.size())
                                                    .put("running.sub.queries", subQueries.size())
                                                    .put("running.background.queries", runningQueries.size())
                                                    .put("query.trackers", queryTrackers.size())
                                                    .put("sub.query.trackers", subQueryTrackers.size())
                                                    .put("queued.background.queries.context", queuedQueryContexts.size())
                                                    .put("query.contexts", queryContexts.size())
                                                    .put("queries", queries.size()));
                                        }

                                        builder.setLength(0);
                                    }
                                }
                            } catch (Exception exception) {

                                LOGGER.error(exception);
                            }

                        });

                        // Keeps objectIds in step with object changes: an added object contributes
                        // the object id mapped from its config id, and a delete removes object.id
                        // only when the event has no non-null objects field. Other notification
                        // types leave the set as is.
                        vertx.eventBus().localConsumer("change.notification", message -> {

                            final JsonObject event = (JsonObject) message.body();

                            switch (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"))) {

                                case ADD_OBJECT -> objectIds.add(ObjectConfigStore.getStore().getObjectIdById(event.getLong("id")));

                                case DELETE_OBJECT -> {

                                    if (!event.containsKey("objects") || event.getValue("objects") == null) {

                                        objectIds.remove(event.getInteger("object.id"));
                                    }
                                }
                            }
                        }).exceptionHandler(LOGGER::error);

                        // Request handler on the address named in the verticle configuration. It
                        // registers the event, compiles a compliance query for the first data
                        // source, and for gauge, grid and top-N categories fetches data from the
                        // compliance DB service; problems found earlier are answered as error
                        // packets through VisualizationConstants.send. An exception is logged and
                        // leaves whatever state was already recorded.
                        vertx.eventBus().localConsumer(config().getString("event.type"), message -> {

                            // The holder lets the lambda use a query id assigned after the holder
                            // is created.
                            final AtomicLong queryId = new AtomicLong();

                            try {

                                final long currentTime = System.currentTimeMillis();

                                final JsonObject event = (JsonObject) message.body();

                                if (CommonUtil.traceEnabled()) {

                                    LOGGER.trace("Visualization Compliance Request received:" + event);
                                }

                                queryId.set(event.getLong("query.id"));

                                // The request must name an existing user; the default admin user
                                // is given every group id and marked as admin, forwarded as
                                // admin.role in the sub-query context.
                                final JsonObject item = UserConfigStore.getStore().getItemByValue("user.name", event.getString("user.name"));

                                boolean adminRole = false;
                                if (item.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {

                                    item.put("user.groups", GroupConfigStore.getStore().flatItems("id"));

                                    adminRole = true;
                                }

                                // Registers the event as queued, then straight away marks it
                                // running with a start note.
                                Bootstrap.vertx().eventBus().send("event.add", new JsonObject()

                                        .put("event.context", event)
                                        .put("event.id", queryId.get())
                                        .put("user.name", event.getString("user.name"))
                                        .put("event.state", "queued")
                                        .put("event.type", "visualization.render")
                                );

                                EventBusConstants.updateEvent(queryId.get(), String.format("Event started at %s", DateTimeUtil.timestamp()), "running");

                                // Stored as widget id, ``||``, user id; the response handlers read
                                // the first token back as the widget id.
                                queries.put(queryId.get(), event.getLong("id") + "``||``" + item.getLong("id"));

                                // Filters and data sources are removed from the event so the
                                // contexts built from it do not carry them at top level; a
                                // non-empty filters object is converted through
                                // JsonObject.mapFrom.
                                final JsonObject filters = event.containsKey("filters") && !event.getJsonObject("filters").isEmpty()
                                        ? JsonObject.mapFrom(event.remove("filters"))
                                        : new JsonObject();

                                // The event must carry visualization.data.sources; only its first
                                // entry is used below.
                                final JsonArray dataSources = new JsonArray().addAll((JsonArray) event.remove("visualization.data.sources"));

                                if (!dataSources.isEmpty()) {

                                    final Buffer buffer = Buffer.buffer();

                                    final JsonObject visualizationDataSource = dataSources.getJsonObject(0);

                                    final HashMap<String, Object> entities = new HashMap<>();

                                    final HashMap<String, JsonArray> columns = new HashMap<>();

                                    String error = "";

                                    final Long subQueryId = event.getLong("sub.query.id");

                                    // The query context keeps the request minus filters, with the
                                    // first data source wrapped in a one-element array.
                                    queryContexts.put(queryId.get(), new JsonObject().mergeIn(event).put("visualization.data.sources", new JsonArray().add(visualizationDataSource)));

                                    // Registers the sub-query with an empty status; from here on
                                    // responses for this id pair are handled.
                                    queryStatuses.computeIfAbsent(queryId.get(), value -> new HashMap<>()).put(subQueryId, "");

                                    // The timeline is resolved by DateTimeUtil.buildTimeline
                                    // against the event and user, then moved from the data source
                                    // onto the event, where the sub-query context picks it up.
                                    if (visualizationDataSource.containsKey("visualization.timeline")) {

                                        event.remove("visualization.timeline");

                                        DateTimeUtil.buildTimeline(visualizationDataSource, event, item);

                                        event.put("visualization.timeline", visualizationDataSource.getJsonObject("visualization.timeline"));

                                        visualizationDataSource.remove("visualization.timeline");
                                    }

                                    // Request-level filters replace any the data source had;
                                    // otherwise the data source keeps its own.
                                    if (!filters.isEmpty()) {

                                        visualizationDataSource.put("filters", filters);

                                    }

                                    // Object operands are rewritten before buildQuery turns the
                                    // conditions into text.
                                    validateFilters(visualizationDataSource.getJsonObject("filters"));

                                    // Only the three compliance data-source types get a query; for
                                    // them each kept data point becomes at most one column
                                    // expression and, when it has the alias key, one alias entry.
                                    switch (VisualizationConstants.VisualizationDataSource.valueOfName(visualizationDataSource.getString("type"))) {

                                        case COMPLIANCE_TRAIL, COMPLIANCE_STATS_POLICY, COMPLIANCE_STATS_ENTITY -> {

                                            final JsonArray visualizationDataPoints = new JsonArray();

                                            final JsonArray dataPoints = visualizationDataSource.getJsonArray("data.points");

                                            for (int i = 0; i < dataPoints.size(); i++) {

                                                // At most 14 data points are used; later ones are
                                                // skipped, not rejected.
                                                if (visualizationDataPoints.size() < 14) {

                                                    final JsonObject visualizationDataPoint = dataPoints.getJsonObject(i);

                                                    // Request-level entity.type and entities are copied
                                                    // onto each kept data point.
                                                    if (event.containsKey("entity.type")) {

                                                        visualizationDataPoint.put("entity.type",event.getString("entity.type"));
                                                        visualizationDataPoint.put("entities",event.getJsonArray("entities"));
                                                    }
                                                    if (!visualizationDataPoint.getString("data.point").isEmpty()) {

                                                        columns.computeIfAbsent("columns", value -> new JsonArray());

                                                        // Column forms, with K for
                                                        // ComplianceConstants.keyword and Q for quote:
                                                        // K(aggregator)(K(aggregator.filter) Q(point)) when
                                                        // an aggregator filter is set,
                                                        // K(aggregator)(Q(point)) with only an aggregator,
                                                        // otherwise Q(point). Each kept point must carry
                                                        // data.point and aggregator strings; an empty
                                                        // data.point adds no column.
                                                        if (!visualizationDataPoint.getString("aggregator").isEmpty()) {

                                                            if (visualizationDataPoint.containsKey("aggregator.filter") && !visualizationDataPoint.getString("aggregator.filter").isEmpty()) {
                                                                columns.get("columns").add(ComplianceConstants.keyword(visualizationDataPoint.getString("aggregator")) + "(" + ComplianceConstants.keyword(visualizationDataPoint.getString("aggregator.filter")) + " " + ComplianceConstants.quote(visualizationDataPoint.getString("data.point")) + ")");
                                                            } else {

                                                                columns.get("columns").add(ComplianceConstants.keyword(visualizationDataPoint.getString("aggregator")) + "(" + ComplianceConstants.quote(visualizationDataPoint.getString("data.point")) + ")");
                                                            }
                                                        } else {

                                                            columns.get("columns").add(ComplianceConstants.quote(visualizationDataPoint.getString("data.point")));
                                                        }
                                                    }

                                                    // An empty alias is still added as an empty string,
                                                    // so each point with the alias key takes one
                                                    // position in column.aliases.
                                                    if (visualizationDataPoint.containsKey("data.point.alias")) {

                                                        columns.computeIfAbsent("column.aliases", value -> new JsonArray());

                                                        if (!visualizationDataPoint.getString("data.point.alias").isEmpty()) {

                                                            columns.get("column.aliases").add(visualizationDataPoint.getString("data.point.alias"));

                                                        } else {

                                                            columns.get("column.aliases").add("");
                                                        }
                                                    }

                                                    visualizationDataPoints.add(visualizationDataPoint);
                                                }
                                            }

                                            // With at least one kept point the data source gets
                                            // its query text, the trimmed point list, the entities
                                            // map and an empty group.by; with none the request
                                            // fails with No entity qualified.
                                            if (!visualizationDataPoints.isEmpty()) {

                                                visualizationDataSource.put("query", buildQuery(visualizationDataSource, columns));

                                                visualizationDataSource.put("data.points", visualizationDataPoints);

                                                visualizationDataSource.put("entities", entities);

                                                visualizationDataSource.put("group.by", "");
                                            } else {

                                                error = "No entity qualified";
                                            }
                                        }
                                    }

                                    if (error.isEmpty()) {

                                        // The sub-query context carries the data source as a
                                        // single object, while the query context below wraps it in
                                        // an array.
                                        final JsonObject subQueryContext = new JsonObject()

                                                .mergeIn(event)
                                                .put("visualization.data.sources", new JsonObject().mergeIn(visualizationDataSource))
                                                .put("admin.role", adminRole ? "yes" : "no")
                                                .put("query.id", queryId.get())
                                                .put("sub.query.id", subQueryId);

                                        // Only requests with event.type get a time limit, from
                                        // VisualizationConstants.INTERVAL_SECONDS; others are
                                        // never aborted by the timer.
                                        if (event.containsKey("event.type")) {

                                            queryTickers.put(queryId.get(), VisualizationConstants.INTERVAL_SECONDS);
                                        }

                                        buffer.appendByte(DatastoreConstants.OperationType.DATA_READ.getName()).appendBytes(subQueryContext.encode().getBytes());

                                        EventBusConstants.updateEvent(queryId.get(), String.format("Event dispatched for query id %d at %s", subQueryId, DateTimeUtil.timestamp()));

                                        // cache is true for Template containers or when
                                        // drill.down.type is yes; container.type defaults to
                                        // dashboard and drill.down.type to no.
                                        final JsonObject queryContext = new JsonObject()
                                                .mergeIn(subQueryContext)
                                                .put("cache", subQueryContext.getString("container.type", "dashboard").equalsIgnoreCase("Template") || subQueryContext.getString("drill.down.type","no").equalsIgnoreCase("yes"))
                                                .put("visualization.data.sources", new JsonArray().add(visualizationDataSource));

                                        // Stored so the response handlers route replies by
                                        // sub-query id, ahead of the query context.
                                        subQueries.put(subQueryId, queryContext);

                                        // Requests without event.type announce their sub-query
                                        // context on visualization.sub.query.context.
                                        if(!event.containsKey("event.type")) {

                                            vertx.eventBus().publish("visualization.sub.query.context", queryContext);
                                        }

                                        if (CommonUtil.traceEnabled()) {

                                            LOGGER.trace("Visualization Metric Request generated time taken:" + (System.currentTimeMillis() - currentTime) + " ms for query id:" + queryId.get() + " sub query id : " + subQueryId);
                                        }

                                        // Replaces the entities map with the configured items for
                                        // its keys, converted to integers.
                                        visualizationDataSource.put("entities", ObjectConfigStore.getStore().getItemsByObjectIds(entities.keySet().stream().map(CommonUtil::getInteger).collect(Collectors.toList())));
                                        // Only gauge, grid and top-N categories are fetched here;
                                        // the event must carry visualization.category.
                                        if(event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName())
                                                || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GRID.getName())
                                                || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.TOP_N.getName())) {

                                            switch (VisualizationConstants.VisualizationDataSource.valueOfName(visualizationDataSource.getString("type"))) {

                                                // The compliance DB service answers asynchronously;
                                                // every outcome goes to VisualizationConstants.send
                                                // addressed to datastore.query.response, so it
                                                // returns through the response handlers under this
                                                // query and sub-query id.
                                                case COMPLIANCE_TRAIL, COMPLIANCE_STATS_POLICY, COMPLIANCE_STATS_ENTITY -> Bootstrap.complianceDBService().get(visualizationDataSource.getString("type"),visualizationDataSource,  result -> {

                                                    if (result.succeeded() && result.result() != null) {

                                                        if (!result.result().isEmpty()) {

                                                            // A custom join type reshapes the rows with join
                                                            // before sending; otherwise the rows go as returned.
                                                            if (event.containsKey("join.type") && event.getString("join.type").equalsIgnoreCase(VisualizationConstants.VisualizationJoinType.JOIN_TYPE_CUSTOM.getName())) {

                                                                VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), join(event,result.result()), null, queryId.get(), subQueryId, LOGGER, "datastore.query.response");

                                                            } else {

                                                                VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"),result.result(), null, queryId.get(), subQueryId, LOGGER,"datastore.query.response");
                                                            }
                                                        } else {

                                                            // An empty result is sent with a No entity qualified
                                                            // error, and a failed call with the cause's message;
                                                            // the widget name falls back to Preview Widget.
                                                            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), String.format("Failed to execute query for widget %s, Possible reason: %s", event.getString("visualization.name", "Preview Widget"), "No entity qualified"), queryId.get(), subQueryId, LOGGER,"datastore.query.response");
                                                        }
                                                    } else {

                                                        VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), result.result(), String.format("Failed to execute query for widget %s, Possible reason: %s", event.getString("visualization.name", "Preview Widget"), result.cause().getMessage()), queryId.get(), subQueryId, LOGGER, "datastore.query.response");
                                                    }
                                                });
                                            }
                                        }
                                    } else {

                                        // Errors from building the query are reported without any
                                        // database call; the widget name is used only for a
                                        // positive id.
                                        VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), null, String.format("Failed to execute query for widget %s, Possible reason: %s", event.getLong("id") > 0 ? event.getString("visualization.name") : "Preview Widget", error), queryId.get(), subQueryId, LOGGER, "datastore.query.response");
                                    }
                                } else {

                                    // No data source: the error goes straight to
                                    // visualization.response, and the sub-query id is read
                                    // directly from the event.
                                    VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), null, String.format("Failed to execute query for widget %s, Possible reason: %s", event.getLong("id") > 0 ? event.getString("visualization.name") : "Preview Widget", "Invalid data source"), queryId.get(), event.getLong("sub.query.id"), LOGGER, "visualization.response");
                                }

                            } catch (Exception exception) {

                                LOGGER.error(exception);
                            }
                        });
                    }
                });

                // Response handler registered at start without waiting for the mapper reply.
                // Unlike the one above, it drops stale packets and, when the query has a single
                // sub-query, also publishes the final packet to visualization.response at
                // completion.
                vertx.eventBus().localConsumer("datastore.query.response", message -> {

                    try {

                        final Buffer buffer = Buffer.buffer(CodecUtil.toBytes((byte[]) message.body()));

                        long widgetId = 0;

                        final long queryId = buffer.getLongLE(0);
                        final long subQueryId = buffer.getLongLE(8);
                        final short subQueryProgress = buffer.getUnsignedByte(16);
                        final short status = buffer.getUnsignedByte(33);

                        boolean validResult = true;

                        // a response whose progress is lower than the one already tracked is stale and gets skipped
                        if (queryStatuses.containsKey(queryId) && queryStatuses.get(queryId).containsKey(subQueryId)) {

                            // The first packet of a sub-query seeds its tracker with its own
                            // progress, so it passes the check below.
                            subQueryTrackers.computeIfAbsent(queryId, value -> new HashMap<>()).computeIfAbsent(subQueryId, value -> subQueryProgress);

                            // Equal progress passes, so repeated packets at the same progress are
                            // still handled.
                            if (subQueryTrackers.get(queryId).get(subQueryId) <= subQueryProgress) {

                                subQueryTrackers.get(queryId).put(subQueryId, subQueryProgress);
                            } else {

                                validResult = false;
                            }
                        }

                        if (validResult && queryStatuses.containsKey(queryId) && queryStatuses.get(queryId).containsKey(subQueryId)) {

                        boolean succeeded = true;
                        short queryProgress = 0;
                        subQueryTrackers.computeIfAbsent(queryId, value -> new HashMap<>()).put(subQueryId, subQueryProgress);

                        // Example: two registered sub-queries, one at 100 and one not yet
                        // reported, give 100 / 2 = 50, so the query is not complete yet.
                        if (queryStatuses.get(queryId).size() > 1) {

                            queryProgress = CommonUtil.getShort(subQueryTrackers.get(queryId).values().stream().mapToInt(CommonUtil::getInteger).sum() / queryStatuses.get(queryId).size());

                            buffer.setUnsignedByte(16, queryProgress >= 100 ? (short) 100 : queryProgress);

                            queryTrackers.put(queryId, queryProgress);

                                } else {

                                    queryTrackers.put(queryId, subQueryProgress);
                                }

                                if (queries.containsKey(queryId)) {

                                    final String[] tokens = queries.get(queryId).split("``\\|\\|``");

                                    if (CommonUtil.getLong(tokens[0]) > 0) {

                                        widgetId = CommonUtil.getLong(tokens[0]);
                                    }
                                }

                                // A failed sub-query still records its progress, so a query with
                                // errors completes once its sub-queries reach 100, and their
                                // messages are gathered then.
                                if (status == 0) {

                                    final int errorLength = 38 + buffer.getIntLE(34);

                                    final String errorMessage = buffer.getString(38, errorLength);

                                    if (buffer.length() < errorLength + 1) {

                                        succeeded = false;
                                    }

                                    queryStatuses.get(queryId).put(subQueryId, errorMessage);

                                    vertx.eventBus().send("user.notification", new JsonObject()

                                            .put("copy.required", false)
                                            .put("event.type", "visualization.render")
                                            .put("message", String.format("Failed to execute query for widget %s, Possible reason: %s", widgetId > 0
                                                    ? WidgetConfigStore.getStore().getItem(widgetId).getString("visualization.name")
                                                    : "Preview Widget", errorMessage))
                                            .put("status", "fail")
                                    );
                                } else {

                                    queryStatuses.get(queryId).put(subQueryId, "succeed");
                                }

                                EventBusConstants.updateEvent(queryId, String.format("Event received with query id %d with status %s and progress %d, overall progress %d at %s", subQueryId, status, subQueryProgress, queryProgress, DateTimeUtil.timestamp()));

                                if (subQueries.containsKey(subQueryId) || queryContexts.containsKey(queryId)) {

                                    final JsonObject context = subQueries.containsKey(subQueryId) ? subQueries.get(subQueryId) : queryContexts.get(queryId);

                                    if (context.containsKey("event.type")) {

                                        boolean publish = queryTrackers.get(queryId) >= 100;

                                        if(context.containsKey("publish.sub.query.progress") && context.getBoolean("publish.sub.query.progress")) {

                                            publish = true;
                                        }

                                        if (publish) {

                                            if (context.containsKey("decode.response") && context.getString("decode.response").equalsIgnoreCase("yes")) {

                                                vertx.eventBus().send(context.getString("event.type"), context.put("query.progress", queryTrackers.get(queryId))
                                                        .put("result", VisualizationConstants.unpack(buffer, LOGGER,queryContexts.get(queryId), queryContexts.get(queryId).getBoolean("discard.dummy.rows",true))));

                                            } else {

                                                vertx.eventBus().send(context.getString("event.type"), context.put("query.progress", queryTrackers.get(queryId))
                                                        .put("result", buffer.getBytes()));
                                            }
                                        }
                                    } else {

                                        if ((queryContexts.get(queryId) != null && !queryContexts.get(queryId).containsKey("publish.sub.query.progress")) || subQueryProgress == 100) {
                                            vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                        }

                                        if (CommonUtil.traceEnabled()) {

                                            LOGGER.trace("Response received from DB:" + VisualizationConstants.unpack(buffer, LOGGER,false, queryContexts.get(queryId),true, true));
                                        }
                                    }
                                }

                                if (subQueryProgress == 100) {

                                    subQueries.remove(subQueryId);
                                }

                                if (queryTrackers.get(queryId) >= 100) {

                                    // The slot is freed before send() so the dequeued query finds
                                    // room under the limit.
                                    runningQueries.remove(queryId);
                                    if (!queuedQueries.isEmpty()) {
                                        send();
                                    }

                                    queryStatuses.get(queryId).forEach((key, value) -> {

                                        if (!value.equalsIgnoreCase("succeed")) {

                                            builder.append(value).append(GlobalConstants.NEW_LINE);
                                        }
                                    });

                                    if (succeeded) {

                                        vertx.eventBus().send("event.succeed", new JsonObject()

                                                .put("copy.required", false)
                                                .put("error", builder.toString())
                                                .put("event.id", queryId)
                                        );

                                    } else {

                                        vertx.eventBus().send("event.fail", new JsonObject()

                                                .put("copy.required", false)
                                                .put("event.id", queryId)
                                                .put("error", builder.toString())
                                        );
                                    }

                                    // With a single registered sub-query the completed packet is
                                    // also published; this is checked before cleanUp removes the
                                    // status map.
                                    if (queryStatuses.get(queryId).size() == 1) {

                                        vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
                                    }

                                    cleanUp(queryId);

                                    if (CommonUtil.traceEnabled()) {

                                        LOGGER.trace("Query Stats:" + new JsonObject()

                                                .put("queued.background.queries", queuedQueries.size())
                                                .put("running.queries", queryStatuses.size())
                                                .put("running.sub.queries", subQueries.size())
                                                .put("running.background.queries", runningQueries.size())
                                                .put("query.trackers", queryTrackers.size())
                                                .put("sub.query.trackers", subQueryTrackers.size())
                                                .put("queued.background.queries.context", queuedQueryContexts.size())
                                                .put("query.contexts", queryContexts.size())
                                                .put("queries", queries.size()));
                                    }

                                    builder.setLength(0);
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
 * Reshapes compliance rows for a custom join by join.result: rule.passed gives each fully
 * succeeded rule id with its object count, rule.passed.drilldown the object ids under those rules,
 * and rule.failed.drilldown the object ids grouped with no status filter. A missing or other
 * join.result yields an empty object, which is then sent as the result.
 */
private JsonObject join(final JsonObject event,final JsonObject result){

    final JsonObject joinResult = new JsonObject();

    final HashMap<Long, Set<Integer>> records = new HashMap<>();

    if(event.containsKey("join.result") && event.getString("join.result").equalsIgnoreCase("rule.passed")){

        setRuleStatuses(records,result,"succeeded");

        // compliance.rule.id must exist before setRuleCounts appends to it.
        joinResult.put("compliance.rule.id",new JsonArray());

        setRuleCounts(joinResult,records);

        return joinResult;
    }

    else if(event.containsKey("join.result") && event.getString("join.result").equalsIgnoreCase("rule.passed.drilldown")){

        setRuleStatuses(records,result,"succeeded");

        setObjectIds(joinResult,records);

        return joinResult;
    }
    else if(event.containsKey("join.result") && event.getString("join.result").equalsIgnoreCase("rule.failed.drilldown")){

        setRuleStatuses(records,result,"failed");

        setObjectIds(joinResult,records);

        return joinResult;
    }

    return joinResult;
}
    /**
     * Assembles the query text through ComplianceConstants in fixed order: select over the column
     * map, from the table mapped to the data-source type, a where clause only if applyFilter
     * produced text, and group by when visualization.result.by is non-empty. The data source must
     * carry filters with a data.filter object, since applyFilter reads both without null checks.
     */
    private StringBuilder buildQuery(final JsonObject visualizationDataSource,final Map<String, JsonArray> columns) {

        final StringBuilder query = new StringBuilder();

        ComplianceConstants.select(columns,query);

        ComplianceConstants.from(VisualizationConstants.VISUALIZATION_COMPLIANCE_TABLE_MAPPINGS.get(visualizationDataSource.getString("type")),query);

        final StringBuilder filters = applyFilter(visualizationDataSource.getJsonObject("filters"));

        if(!filters.isEmpty()) {

            ComplianceConstants.where(filters, query);
        }
        if (visualizationDataSource.containsKey("visualization.result.by") && !visualizationDataSource.getJsonArray("visualization.result.by").isEmpty()) {

            ComplianceConstants.groupBy(visualizationDataSource.getJsonArray("visualization.result.by"), query);
        }

        return query;
    }

    /**
     * Dequeues the oldest waiting query and dispatches its stored event. The queue must be
     * non-empty, which each caller checks, since removeFirst throws on an empty list.
     */
    private void send() {

        final Long id = queuedQueries.removeFirst();
        send(id, queuedQueryContexts.remove(id));
    }

    /**
     * Sends the event to publication.datastore.read and records the id as running, unless the
     * running list is at the configured queue size; then the id and event go to the back of the
     * queue. A null event does nothing, so an id dequeued without a stored event is dropped.
     */
    private void send(final long id, final JsonObject event) {

        if (event != null) {

            if (runningQueries.size() == MotadataConfigUtil.getMetricQueryQueueSize()) {

                queuedQueryContexts.put(id, event);
                queuedQueries.add(id);
            } else {

                runningQueries.add(id);
                vertx.eventBus().send("publication.datastore.read", event.put("copy.required", false));
            }
        }
    }

    /**
     * Builds the where text from data.filter: each group becomes a parenthesised run of
     * conditions, and the top-level operator joins both the conditions in a group and the groups
     * themselves. A condition renders as Q(operand) K(operator) value, with numbers bare, null as
     * null and any other value in single quotes. Example with operator and: groups holding host =
     * x and id = 5 give (Q(host) K(=) 'x') K(and) (Q(id) K(=) 5). An empty data.filter gives empty
     * text.
     */
    private StringBuilder applyFilter(final JsonObject filters) {

        final StringBuilder query = new StringBuilder();

        final JsonObject filter = filters.getJsonObject("data.filter");

        if(!filter.isEmpty()) {

            final String operator = ComplianceConstants.keyword(filter.getString("operator"));

            for (int i = 0; i < filter.getJsonArray("groups").size(); i++) {

                if (i > 0) {

                    query.append(" ").append(operator).append(" ");
                }

                query.append("(");

                final JsonArray conditions = filter.getJsonArray("groups").getJsonObject(i).getJsonArray("conditions");

                for (int j = 0; j < conditions.size(); j++) {

                    final JsonObject condition = conditions.getJsonObject(j);

                    query.append(ComplianceConstants.quote(condition.getString("operand"))).append(" ").append(ComplianceConstants.keyword(condition.getString("operator"))).append(" ");

                    if (condition.getValue("value") != null && !(condition.getValue("value") instanceof Number)) {

                        // single quotes are doubled so the value cannot end the string literal
                        query.append("'").append(String.valueOf(condition.getValue("value")).replace("'", "''")).append("'");
                    } else {

                        query.append(condition.getValue("value"));
                    }

                    if (conditions.size() > j + 1) {

                        query.append(" ").append(operator).append(" ");
                    }
                }

                query.append(")");
            }
        }

        return query;
    }

    /**
     * Drops a query's progress trackers, statuses, the sub-query context of each registered
     * sub-query, the stored widget and user pair, the query context and the ticker. runningQueries
     * and the queue are left alone: callers free the slot, and the timer frees slots whose queries
     * entry is gone. Exceptions are logged so a partial cleanup does not escape the handler.
     */
    private void cleanUp(final long queryId) {

        try {

            queryTrackers.remove(queryId);
            if (queryStatuses.containsKey(queryId)) {

                queryStatuses.remove(queryId).keySet().forEach(subQueries::remove);
            }

            queries.remove(queryId);
            subQueryTrackers.remove(queryId);
            queryContexts.remove(queryId);
            queryTickers.remove(queryId);
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }
}
