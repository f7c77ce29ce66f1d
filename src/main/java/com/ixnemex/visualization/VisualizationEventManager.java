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
import java.util.Set;

// worker behind "visualization.event.render": queries the event data sources VisualizationManager dispatches (log, flow, trap, audit, policy, ...)
public class VisualizationEventManager extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(VisualizationEventManager.class, "visualization", "Visualization Event Manager");

    private final Map<Long, Map<Long, String>> queryStatuses = new HashMap<>();

    private final Map<Long, JsonObject> subQueries = new HashMap<>();

    private final Map<Long, JsonObject> queryContexts = new HashMap<>();

    private final Map<Long, String> queries = new HashMap<>();

    private final Map<Long, Short> queryTrackers = new HashMap<>();

    private final Map<Long, Map<Long, Short>> subQueryTrackers = new HashMap<>();

    // sub queries whose result is composed by VisualizationEventResponseProcessor (map and replaceable result columns)
    private final Set<Long> customSubQueries = new HashSet<>();

    private final Set<Long> streamingQueries = new HashSet<>();

    private final JsonObject eventColumns = new JsonObject();

    private final Map<String, Set<String>> eventCategories = new HashMap<>();

    private final List<Long> runningQueries = new ArrayList<>();

    private final List<Long> queuedQueries = new ArrayList<>();

    private final Map<Long, JsonObject> queuedQueryContexts = new HashMap<>();

    private final StringBuilder builder = new StringBuilder();

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        try {

            VisualizationConstants.loadCategories(eventCategories, LOGGER);

            Bootstrap.vertx().eventBus().request("event.column.mapper.query", "", reply -> {

                if (reply.succeeded()) {

                    eventColumns.mergeIn(((JsonObject) reply.result().body()).getJsonObject("event-columns"));

                    // drops running queries that are no longer tracked and dispatches the next queued one
                    vertx.setPeriodic(30000L, timer -> {

                        if (runningQueries.removeIf(query -> !queries.containsKey(query)) && !queuedQueries.isEmpty()) {

                            send();
                        }
                    });

                    vertx.eventBus().localConsumer("event.category.update", message -> {

                        try {

                            if (!((String) message.body()).isEmpty()) {

                                final var tokens = ((String) message.body()).split("``\\|\\|``");

                                eventCategories.computeIfAbsent(tokens[0], value -> new HashSet<>()).add(tokens[1]);
                            }
                        } catch (Exception exception) {

                            LOGGER.error(exception);
                        }
                    }).exceptionHandler(LOGGER::error);

                    vertx.eventBus().localConsumer("column.mapper.update", message -> {

                        try {

                            final var event = (JsonObject) message.body();

                            if (event.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_EVENT_COLUMN.name())) {

                                VisualizationConstants.update(eventColumns, event.getString("mapper").split("\u00a7", -1), false);
                            }
                        } catch (Exception exception) {

                            LOGGER.error(exception);
                        }
                    }).exceptionHandler(LOGGER::error);

                    vertx.eventBus().localConsumer("datastore.query.response", message -> {

                        try {

                            process(Buffer.buffer(CodecUtil.toBytes((byte[]) message.body())));
                        } catch (Exception exception) {

                            LOGGER.error(exception);
                        }
                    }).exceptionHandler(LOGGER::error);

                    vertx.eventBus().localConsumer(config().getString("event.type"), message -> render((JsonObject) message.body())).exceptionHandler(LOGGER::error);

                } else {

                    LOGGER.error(reply.cause());
                }
            });
        } catch (Exception exception) {

            LOGGER.error(exception);
        }

        promise.complete();
    }

    // builds the datastore query of one event data source (one sub query) and dispatches it
    private void render(final JsonObject event) {

        final long queryId = event.getLong("query.id");

        final Long subQueryId = event.getLong("sub.query.id");

        try {

            if (CommonUtil.traceEnabled()) {

                LOGGER.trace("Visualization Event Request received:" + event);
            }

            final var user = UserConfigStore.getStore().getItemByValue("user.name", event.getString("user.name"));

            var adminRole = false;

            final JsonArray qualifiedSources;

            if (user.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {

                qualifiedSources = EventSourceConfigStore.getStore().flatItems("event.source");

                user.put("user.groups", GroupConfigStore.getStore().flatItems("id"));

                adminRole = true;
            } else {

                qualifiedSources = EventSourceConfigStore.getStore().flatItemsByMultiValueFieldAny("source.groups", user.getJsonArray("user.groups"), "event.source");
            }

            Bootstrap.vertx().eventBus().send("event.add", new JsonObject().put("event.context", event).put("event.id", queryId).put("user.name", event.getString("user.name")).put("event.state", "queued").put("event.type", "visualization.render"));

            queries.put(queryId, event.getLong("id") + "``||``" + user.getLong("id"));

            EventBusConstants.updateEvent(queryId, String.format("Event started at %s", DateTimeUtil.timestamp()), "running");

            if (event.containsKey("visualization.streaming")) {

                streamingQueries.add(queryId);
            }

            final var filters = event.containsKey("filters") && !event.getJsonObject("filters").isEmpty() ? JsonObject.mapFrom(event.remove("filters")) : new JsonObject();

            final var visualizationDataSource = new JsonArray().addAll((JsonArray) event.remove("visualization.data.sources")).getJsonObject(0);

            final var entities = new HashMap<String, Object>();

            final var filteredGroupEntities = new HashSet<>();

            var error = "";

            queryStatuses.computeIfAbsent(queryId, value -> new HashMap<>()).put(subQueryId, "");

            queryContexts.put(queryId, new JsonObject().mergeIn(event).put("visualization.data.sources", new JsonArray().add(visualizationDataSource)));

            if (!filters.isEmpty()) {

                visualizationDataSource.put("filters", filters);
            }

            VisualizationConstants.validateFilters(visualizationDataSource.getJsonObject("filters"));

            var replaceableColumn = false;

            if (event.containsKey("visualization.result.by")) {

                for (final var column : event.getJsonArray("visualization.result.by")) {

                    if (VisualizationConstants.REPLACEABLE_COLUMNS.containsKey(CommonUtil.getString(column))) {

                        replaceableColumn = true;
                    }
                }
            }

            if (replaceableColumn || event.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.MAP.getName())) {

                customSubQueries.add(subQueryId);
            }

            event.put("admin.role", visualizationDataSource.getString("type").equalsIgnoreCase(VisualizationDataSource.RUNBOOK_WORKLOG.getName()) || adminRole);

            if (visualizationDataSource.containsKey("category") && visualizationDataSource.getString("category").equalsIgnoreCase("metric")) {

                // metric policy data is kept as policy flap durations of the monitors the user may see
                final Set<Integer> qualifiedObjects = new HashSet<>();

                if (user.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {

                    ObjectConfigStore.getStore().getObjectIds().forEach(id -> qualifiedObjects.add(CommonUtil.getInteger(id)));
                } else {

                    final var objects = ObjectConfigStore.getStore().getUniqueObjectIdsByGroups(user.getJsonArray("user.groups"));

                    if (objects != null) {

                        qualifiedObjects.addAll(objects);
                    }
                }

                var filterObject = false;

                final var severities = new HashSet<>();

                final var policies = new HashSet<>();

                final var visualizationDataPoints = new JsonArray();

                final var dataPoints = visualizationDataSource.getJsonArray("data.points");

                for (var index = 0; index < dataPoints.size(); index++) {

                    final var visualizationDataPoint = dataPoints.getJsonObject(index);

                    if (event.containsKey("entity.type")) {

                        visualizationDataPoint.put("entity.type", event.getString("entity.type"));

                        visualizationDataPoint.put("entities", event.getJsonArray("entities"));
                    }

                    if (visualizationDataPoint.containsKey("entity.type") && (visualizationDataPoint.getString("entity.type").equalsIgnoreCase(VisualizationGrouping.MONITOR.getName()) || visualizationDataPoint.getString("entity.type").equalsIgnoreCase(VisualizationGrouping.GROUP.getName()) || visualizationDataPoint.getString("entity.type").equalsIgnoreCase(VisualizationGrouping.TAG.getName())) && !visualizationDataPoint.getJsonArray("entities").isEmpty()) {

                        filterObject = true;
                    }

                    final var qualifiedEntities = VisualizationConstants.qualifyEntities(false, visualizationDataPoint, user.getJsonArray("user.groups"), qualifiedObjects, null, null, LOGGER, false);

                    if (qualifiedEntities != null && !qualifiedEntities.isEmpty()) {

                        visualizationDataPoint.put("entities", qualifiedEntities.get("entities"));

                        entities.putAll((Map<? extends String, ?>) qualifiedEntities.get("entities"));

                        visualizationDataPoint.put("plugins", qualifiedEntities.remove("plugins"));

                        visualizationDataPoints.add(visualizationDataPoint);
                    }
                }

                if (!visualizationDataPoints.isEmpty()) {

                    event.put("admin.role", adminRole);

                    VisualizationConstants.applyFilter(true, event.put("object.filter", filterObject), false, visualizationDataSource, severities, policies, entities.keySet());

                    visualizationDataSource.put("data.points", visualizationDataPoints);

                    visualizationDataSource.put("entities", entities);

                    visualizationDataSource.put("plugins", new ArrayList<>(new JsonArray().add(DatastoreConstants.PluginId.POLICY_DURATION_METRIC.getName() + "-" + VisualizationDataSource.POLICY_FLAP.getName()).getList()));
                } else {

                    error = "No entity qualified";
                }
            } else {

                error = VisualizationConstants.prepareEventDataSource(eventColumns, event, visualizationDataSource, entities, user, qualifiedSources, filteredGroupEntities, LOGGER, eventCategories);
            }

            if (!visualizationDataSource.containsKey("event.category") || visualizationDataSource.getString("event.category").isEmpty()) {

                visualizationDataSource.put("event.category", visualizationDataSource.getString("type").toLowerCase());
            }

            if (error.isEmpty()) {

                final var subQueryContext = new JsonObject().mergeIn(event).put("visualization.data.sources", new JsonObject().mergeIn(visualizationDataSource)).put("admin.role", adminRole ? "yes" : "no").put("query.id", queryId).put("sub.query.id", subQueryId);

                VisualizationConstants.setQueryParameters(event, subQueryContext, null, null);

                final var buffer = Buffer.buffer().appendByte(DatastoreConstants.OperationType.DATA_READ.getName()).appendBytes(subQueryContext.encode().getBytes());

                EventBusConstants.updateEvent(queryId, String.format("Event dispatched for query id %d at %s", subQueryId, DateTimeUtil.timestamp()));

                final var queryContext = new JsonObject().mergeIn(subQueryContext).put("cache", false).put("visualization.data.sources", new JsonArray().add(visualizationDataSource));

                subQueries.put(subQueryId, queryContext);

                if (!event.containsKey("event.type")) {

                    vertx.eventBus().publish("visualization.sub.query.context", queryContext);
                }

                if (subQueryContext.getInteger("query.priority") == VisualizationConstants.QueryPriority.P0.getName()) {

                    vertx.eventBus().send("publication.datastore.read", new JsonObject().put("copy.required", false).put("event.topic", "datastore.query ").put("event.context", buffer.getBytes()));
                } else {

                    send(queryId, new JsonObject().put("event.topic", "datastore.query ").put("event.context", buffer.getBytes()));
                }
            } else {

                customSubQueries.remove(subQueryId);

                VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), null, String.format("Failed to execute query for widget %s, Possible reason: %s", event.getLong("id") > 0 ? event.getString("visualization.name") : "Preview Widget", error), queryId, subQueryId, LOGGER, "datastore.query.response");
            }
        } catch (Exception exception) {

            LOGGER.error(exception);

            customSubQueries.remove(subQueryId);

            VisualizationConstants.send(event.getString("visualization.category"), event.getString("visualization.type"), null, String.format("Failed to execute query for widget %s, Possible reason: %s", event.getLong("id", 0L) > 0 ? event.getString("visualization.name") : "Preview Widget", exception.getMessage()), queryId, subQueryId, LOGGER, "datastore.query.response");
        }
    }

    // handles a datastore response (header: query id at 0, sub query id at 8, progress at 16, status at 33) of one of our sub queries
    private void process(final Buffer buffer) {

        final var queryId = buffer.getLongLE(0);

        final var subQueryId = buffer.getLongLE(8);

        final var subQueryProgress = buffer.getUnsignedByte(16);

        final var status = buffer.getUnsignedByte(33);

        if (!queryStatuses.containsKey(queryId) || !queryStatuses.get(queryId).containsKey(subQueryId)) {

            return;
        }

        if (customSubQueries.contains(subQueryId)) {

            // the complete result goes to VisualizationEventResponseProcessor, which publishes the composed result back on "datastore.query.response"
            if (subQueryProgress < 100) {

                return;
            }

            customSubQueries.remove(subQueryId);

            if (status != 0) {

                final var result = VisualizationConstants.unpack(buffer, LOGGER, false, queryContexts.get(queryId), false, true);

                if (result.containsKey("result") && !result.getJsonArray("result").isEmpty()) {

                    vertx.eventBus().send("visualization.event.response.processor", new JsonObject().put("column.mappers", eventColumns).put("query.progress", subQueryProgress).put("visualization.category", subQueries.get(subQueryId).getString("visualization.category")).put("sub.query.id", subQueryId).put("query.context", subQueries.get(subQueryId)).put("result", new JsonObject().put(CommonUtil.getString(subQueryId), result)).put("query.id", queryId));

                    return;
                }
            }
        }

        var succeeded = true;

        var widgetId = 0L;

        subQueryTrackers.computeIfAbsent(queryId, value -> new HashMap<>()).put(subQueryId, subQueryProgress);

        if (queryStatuses.get(queryId).size() > 1) {

            final var queryProgress = CommonUtil.getShort(subQueryTrackers.get(queryId).values().stream().mapToInt(CommonUtil::getInteger).sum() / queryStatuses.get(queryId).size());

            buffer.setUnsignedByte(16, queryProgress >= 100 ? (short) 100 : queryProgress);

            queryTrackers.put(queryId, queryProgress);
        } else {

            queryTrackers.put(queryId, subQueryProgress);
        }

        if (queries.containsKey(queryId)) {

            final var tokens = queries.get(queryId).split("``\\|\\|``");

            if (CommonUtil.getLong(tokens[0]) > 0) {

                widgetId = CommonUtil.getLong(tokens[0]);
            }
        }

        if (status == 0) {

            final var length = 38 + buffer.getIntLE(34);

            final var error = buffer.getString(38, length);

            if (buffer.length() < length + 1) {

                succeeded = false;
            }

            queryStatuses.get(queryId).put(subQueryId, error);

            vertx.eventBus().send("user.notification", new JsonObject().put("copy.required", false).put("event.type", "visualization.render").put("message", String.format("Failed to execute query for widget %s, Possible reason: %s", widgetId > 0 ? WidgetConfigStore.getStore().getItem(widgetId).getString("visualization.name") : "Preview Widget", error)).put("status", "fail"));
        } else {

            queryStatuses.get(queryId).put(subQueryId, "succeed");
        }

        EventBusConstants.updateEvent(queryId, String.format("Event received with query id %d with status %s and progress %d, overall progress %d at %s", subQueryId, status, subQueryProgress, queryTrackers.get(queryId), DateTimeUtil.timestamp()));

        final var context = subQueries.containsKey(subQueryId) ? subQueries.get(subQueryId) : queryContexts.get(queryId);

        if (context != null && context.containsKey("event.type")) {

            // internal requesters (event policies, query api, ...) get the result on their own address
            if (queryTrackers.get(queryId) >= 100 || context.getBoolean("publish.sub.query.progress", false)) {

                if ("yes".equalsIgnoreCase(context.getString("decode.response"))) {

                    vertx.eventBus().send(context.getString("event.type"), context.put("query.progress", queryTrackers.get(queryId)).put("result", VisualizationConstants.unpack(buffer, LOGGER, queryContexts.get(queryId), queryContexts.get(queryId).getBoolean("discard.dummy.rows", true))));
                } else {

                    vertx.eventBus().send(context.getString("event.type"), new JsonObject().mergeIn(context).put("query.context", queryContexts.get(queryId)).put("query.progress", queryTrackers.get(queryId)).put("result", buffer.getBytes()));
                }
            }
        } else if (!streamingQueries.contains(queryId) || subQueryProgress >= 100) {

            vertx.eventBus().publish("visualization.response", CodecUtil.compress(buffer.getBytes()));
        }

        if (CommonUtil.traceEnabled()) {

            LOGGER.trace("Response received from DB:" + VisualizationConstants.unpack(buffer, LOGGER, false, queryContexts.get(queryId), true, true));
        }

        if (subQueryProgress >= 100) {

            subQueries.remove(subQueryId);
        }

        if (queryTrackers.get(queryId) >= 100) {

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

                vertx.eventBus().send("event.succeed", new JsonObject().put("copy.required", false).put("error", builder.toString()).put("event.id", queryId));
            } else {

                vertx.eventBus().send("event.fail", new JsonObject().put("copy.required", false).put("event.id", queryId).put("error", builder.toString()));
            }

            builder.setLength(0);

            cleanUp(queryId);
        }
    }

    private void send() {

        final var id = queuedQueries.removeFirst();

        final var contexts = queuedQueryContexts.get(id).getJsonArray("contexts");

        final var context = (JsonObject) contexts.remove(0);

        if (contexts.isEmpty()) {

            queuedQueryContexts.remove(id);
        }

        send(id, context);
    }

    private void send(final long id, final JsonObject context) {

        if (runningQueries.size() >= MotadataConfigUtil.getEventQueryQueueSize()) {

            queuedQueryContexts.computeIfAbsent(id, key -> new JsonObject().put("contexts", new JsonArray())).getJsonArray("contexts").add(context);

            queuedQueries.add(id);
        } else {

            runningQueries.add(id);

            vertx.eventBus().send("publication.datastore.read", context.put("copy.required", false));
        }
    }

    private void cleanUp(final long queryId) {

        queryTrackers.remove(queryId);

        if (queryStatuses.containsKey(queryId)) {

            queryStatuses.remove(queryId).keySet().forEach(subQueryId -> {

                subQueries.remove(subQueryId);

                customSubQueries.remove(subQueryId);
            });
        }

        queries.remove(queryId);

        subQueryTrackers.remove(queryId);

        queryContexts.remove(queryId);

        streamingQueries.remove(queryId);
    }
}
