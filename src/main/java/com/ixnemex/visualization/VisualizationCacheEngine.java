/*
 * Keeps an in-memory index of which dashboard widgets depend on which datastore plugins and
 * columns, tracks the UI sessions currently showing each widget, and turns datastore flush and
 * change events into re-render requests on the event bus. Column-mapper replies seed metricColumns
 * and eventColumns. Every stored widget is then indexed by update, and the resulting metric
 * (vertical) and event (horizontal) aggregation definitions are pushed to the datastore. Event-bus
 * consumers keep the indexes current, queue refresh keys and record session and query activity. A
 * ten-second periodic timer drains the refresh queues, resends changed aggregations, expires idle
 * sessions and aborts stalled queries. All state lives in plain collections with no locking, and
 * only handlers this verticle registers touch it.
 */
package com.ixnemex.visualization;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.BackupProfile;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.BackupProfileConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.store.WidgetConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ixnemex.util.CommonUtil.getInteger;
import static com.ixnemex.util.CommonUtil.getLong;
import static com.ixnemex.util.CommonUtil.getString;
import static com.ixnemex.util.CommonUtil.isNotNullOrEmpty;

/**
 * Runs as a Vert.x verticle. start completes its promise right away, even though the column-mapper
 * requests, and the consumers registered inside their replies, finish later.
 */
public class VisualizationCacheEngine extends AbstractVerticle {


    private static final Logger LOGGER = new Logger(VisualizationCacheEngine.class, "visualization", "Visualization Cache Engine");
    /**
     * Config values are in seconds. Multiplying by 1000L gives milliseconds for comparison with
     * System.currentTimeMillis(), and the long literal keeps the product from overflowing int.
     */
    private static final long QUERY_ABORT_TIMER_MILLIS = MotadataConfigUtil.getVisualizationQueryAbortTimerSeconds() * 1000L;
    private static final long CACHE_INVALID_TIMER_MILLIS = MotadataConfigUtil.getVisualizationCacheInvalidationTimerSeconds() * 1000L;
    /**
     * Not converted to milliseconds. The periodic timer subtracts ten from a copy of this value on
     * each ten-second tick, so a value of 30 runs pending refreshes on every third tick.
     */
    private static final int REFRESH_TIMER_SECONDS = MotadataConfigUtil.getVisualizationCacheRefreshTimerSeconds();
    /**
     * Maps a plugin key (plugin id, hyphen, then a metric name, event category or data source
     * name) to the ids of widgets reading it. Datastore flushes look widgets up here.
     */
    private final Map<String, Set<Long>> widgetsByPlugin = new HashMap<>();
    /**
     * Maps a data point column to widget ids, so a column-mapper change re-indexes only the
     * widgets that use that column.
     */
    private final Map<String, Set<Long>> widgetsByColumn = new HashMap<>();
    /**
     * Queued refresh keys in the form object``||``widget id. datastore.flush fills them, and they
     * are drained when the refresh countdown reaches zero.
     */
    private final Set<String> pendingRefreshes = new HashSet<>();

    /**
     * Maps an event plugin key (plugin id, hyphen, dotted lower-case category) to the columns the
     * datastore reports as indexable. An event aggregation is only built for a plugin key present
     * here.
     */
    private final Map<String, Set<String>> indexableFields = new HashMap<>();

    /**
     * Maps an event column to ids of widgets parked on it. These widgets are re-indexed when the
     * column turns up as indexable, or gains a new plugin or a numeric type.
     */
    private final Map<String, Set<Long>> eventAggregationFields = new HashMap<>();

    /**
     * Maps a metric column to the ids of widgets with a container type that use it, so a new
     * plugin for the column re-indexes them with aggregation updates on.
     */
    private final Map<String, Set<Long>> metricAggregationMetrics = new HashMap<>();
    /**
     * Maps widget id to user id to session key (session id § ui event uuid) to the last time that
     * session reported activity. A widget is only refreshed while it has an entry here.
     */
    private final Map<Long, Map<Long, Map<String, Long>>> sessionsByWidget = new HashMap<>();

    /**
     * Maps a session key to the last non-empty event context the session sent. refresh replays
     * this context in the render request; a session with no entry here goes into the per-user
     * batch instead.
     */
    private final Map<String, JsonObject> sessionsByContext = new HashMap<>();

    /**
     * Maps a column name to a mapper object holding mapper.plugin.ids, mapper.data.categories,
     * mapper.status and optionally mapper.instance. It is built from the metric column-mapper
     * query and from UPDATE_METRIC_COLUMN notifications.
     */
    private final JsonObject metricColumns = new JsonObject();
    /**
     * Same shape as metricColumns but for event columns, plus mapper.event.category when the
     * mapper tokens carry one.
     */
    private final JsonObject eventColumns = new JsonObject();
    /**
     * Maps an aggregation key (plugin id - category - widget id) to its definition: type,
     * indexable.columns, optional filters, and one entry per data point holding a data-category
     * ordinal.
     */
    private final Map<String, Map<String, Object>> eventAggregations = new HashMap<>();
    /**
     * Scratch map of the event aggregations to send in the current timer tick. It is filled from
     * updatedEventAggregationPlugins and cleared once sent.
     */
    private final Map<String, Map<String, Object>> updatedEventAggregations = new HashMap<>();
    /**
     * Maps a metric plugin key to its aggregation definition: a type entry and a data-category
     * ordinal per column. It is sent to the datastore in vertical format.
     */
    private final Map<String, Map<String, Object>> metricAggregations = new HashMap<>();
    /**
     * Metric plugin keys whose aggregation changed and must be resent on the next tick.
     */
    private final Set<String> updatedMetricAggregationPlugins = new HashSet<>();
    /**
     * Event aggregation keys whose definition changed and must be resent on the next tick.
     */
    private final Set<String> updatedEventAggregationPlugins = new HashSet<>();
    /**
     * Maps a query id to the last time the query showed activity. A query idle longer than
     * QUERY_ABORT_TIMER_MILLIS is aborted.
     */
    private final Map<Long, Long> queryTickers = new HashMap<>();
    /**
     * Widgets that are refreshed from realTimeRefreshes on every tick rather than through the
     * slower pending queue, chosen by their category and data source.
     */
    private final Set<Long> realTimeWidgets = new HashSet<>();
    /**
     * Refresh keys for real-time widgets, in the same object``||``widget id form as
     * pendingRefreshes, drained on every tick.
     */
    private final Set<String> realTimeRefreshes = new HashSet<>();


    @Override
    public void start(final Promise<Void> promise) throws Exception {

        try {

            // Indexable columns are read before any consumer is registered, so aggregations built
            // during the first widget scan can already see them.
            loadIndexableColumns();

            // Holds the countdown across timer ticks, since the lambda cannot reassign a local
            // variable.
            final AtomicInteger refreshTimer = new AtomicInteger(REFRESH_TIMER_SECONDS);

            vertx.setPeriodic(10000, timer -> {

                try {

                    // Each tick is ten seconds, matching the period above. Once the count reaches
                    // zero or below it is reset to REFRESH_TIMER_SECONDS; with 30 the count goes
                    // 20, 10, 0 and then a refresh runs.
                    refreshTimer.set(refreshTimer.get() - 10);

                    if (refreshTimer.get() <= 0) {

                        // Cleared before the drain so the scratch map starts empty for this tick's
                        // event aggregation batch.
                        updatedEventAggregations.clear();
                        refresh(pendingRefreshes);
                        refreshTimer.set(REFRESH_TIMER_SECONDS);
                    }

                    // Real-time refreshes are not throttled by the countdown and run every ten
                    // seconds.
                    refresh(realTimeRefreshes);

                    {
                        // Each changed metric plugin is sent as its own single-entry vertical
                        // payload. It is then dropped from the changed set through the iterator,
                        // which allows removal during iteration.
                        for (Iterator<String> iterator = updatedMetricAggregationPlugins.iterator(); iterator.hasNext(); ) {

                            final String plugin = iterator.next();

                            VisualizationConstants.send(DatastoreConstants.DatastoreFormat.VERTICAL.getName(), new JsonObject().put(getString(plugin), metricAggregations.get(plugin)), LOGGER);

                            iterator.remove();
                        }
                    }

                    {
                        // Changed event aggregations are gathered into one map so they go out as a
                        // single horizontal payload.
                        for (Iterator<String> iterator = updatedEventAggregationPlugins.iterator(); iterator.hasNext(); ) {

                            final String plugin = iterator.next();

                            updatedEventAggregations.put(plugin, eventAggregations.get(plugin));

                            iterator.remove();
                        }

                        if (!updatedEventAggregations.isEmpty()) {

                            VisualizationConstants.send(DatastoreConstants.DatastoreFormat.HORIZONTAL.getName(), updatedEventAggregations, LOGGER);
                            updatedEventAggregations.clear();
                        }
                    }
                    {
                        // Walks the widget, user and session levels with explicit iterators so
                        // idle entries can be removed in place, and prunes each level once it is
                        // empty.
                        for (Iterator<Entry<Long, Map<Long, Map<String, Long>>>> iterator = sessionsByWidget.entrySet()
                                .iterator(); iterator.hasNext(); ) {

                            final Entry<Long, Map<Long, Map<String, Long>>> entry = iterator.next();

                            {
                                for (Iterator<Entry<Long, Map<String, Long>>> userIterator = entry.getValue()
                                        .entrySet()
                                        .iterator(); userIterator.hasNext(); ) {

                                    final Entry<Long, Map<String, Long>> userEntry = userIterator.next();

                                    {
                                        for (Iterator<Entry<String, Long>> sessionIterator = userEntry.getValue()
                                                .entrySet()
                                                .iterator(); sessionIterator.hasNext(); ) {


                                            final Entry<String, Long> sessionEntry = sessionIterator.next();

                                            // A session idle longer than the invalidation window
                                            // is announced on visualization.cache.invalidate. Its
                                            // stored context is dropped as well, so a later
                                            // session with the same key starts without a context.
                                            if (System.currentTimeMillis() - sessionEntry.getValue() > CACHE_INVALID_TIMER_MILLIS) {

                                                // The key splits on § into the session id at index 0
                                                // and the ui event uuid at index 1; the user id and
                                                // widget id are sent with them.
                                                vertx.eventBus().publish("visualization.cache.invalidate", new JsonObject().put("user.id", userEntry.getKey())
                                                        .put("ui.event.uuid", sessionEntry.getKey().split("§")[1])
                                                        .put("session-id", sessionEntry.getKey().split("§")[0])
                                                        .put("id", entry.getKey()));

                                                sessionsByContext.remove(sessionEntry.getKey());

                                                sessionIterator.remove();
                                            }
                                        }
                                    }

                                    // Empty levels are removed, so sessionsByWidget.containsKey
                                    // keeps meaning that the widget has at least one live session.
                                    if (userEntry.getValue().isEmpty()) {

                                        userIterator.remove();

                                        if (entry.getValue().isEmpty()) {

                                            iterator.remove();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // This loop only publishes. The abort consumer removes the ticker later on the
                    // event loop, so queryTickers is not changed during this loop, and a stale
                    // ticker stays until that abort message is handled.
                    for (final Entry<Long, Long> entry : queryTickers.entrySet()) {

                        if (System.currentTimeMillis() - entry.getValue() > QUERY_ABORT_TIMER_MILLIS) {

                            vertx.eventBus().publish("visualization.query.abort", entry.getKey());
                        }
                    }
                } catch (final Exception exception) {

                    LOGGER.error(exception);
                }
            });

            // Debug consumer exposing the internal maps, registered only in dev mode.
            if (MotadataConfigUtil.devMode()) {

                vertx.eventBus().localConsumer("visualization.caching.test", message -> message.reply(new JsonObject().put("sessions.context", JsonObject.mapFrom(sessionsByContext)).put("sessions.widget", JsonObject.mapFrom(sessionsByWidget)).put("query.tickers", JsonObject.mapFrom(queryTickers)).put("realtime.widgets", new JsonArray(new ArrayList<>(realTimeWidgets)))));
            }

            // Acknowledgements only refresh tickers already tracked, so an acknowledgement that
            // arrives after an abort does not bring the query back.
            vertx.eventBus().localConsumer("datastore.acknowledgement", message -> {

                try {

                    if (message.body() != null) {

                        final Long queryId = (Long) message.body();

                        if (queryTickers.containsKey(queryId)) {

                            queryTickers.put(queryId, System.currentTimeMillis());
                        }
                    }
                } catch (final Exception exception) {

                    LOGGER.error(exception);
                }
            }).exceptionHandler(LOGGER::error);

            vertx.eventBus().localConsumer("indexable.column.update", message -> {

                try {

                    // The body's event.context maps an event plugin key to an object whose keys
                    // are the newly indexable columns.
                    if (!((JsonObject) message.body()).isEmpty()) {

                        for (final Entry<String, Object> entry : ((JsonObject) message.body()).getJsonObject("event.context").getMap().entrySet()) {

                            // Ensures the plugin key exists even when no columns come with it.
                            indexableFields.computeIfAbsent(entry.getKey(), value -> new HashSet<>());

                            for (final String column : JsonObject.mapFrom(entry.getValue()).getMap().keySet()) {

                                {
                                    indexableFields.computeIfAbsent(entry.getKey(), value -> new HashSet<>()).add(column);
                                }

                                // Widgets parked in eventAggregationFields for this column are
                                // re-indexed now that the plugin has indexable columns. If that
                                // yields an aggregation under plugin key plus widget id, the
                                // aggregation is queued for resend.
                                if (eventAggregationFields.containsKey(column)) {

                                    eventAggregationFields.get(column).forEach(id -> {

                                        update(WidgetConfigStore.getStore().getItem(id), true);

                                        if (eventAggregations.containsKey(entry.getKey() + "-" + id)) {

                                            updatedEventAggregationPlugins.add(entry.getKey() + "-" + id);
                                        }
                                    });
                                }


                            }
                        }

                        // Acknowledges the update back to the remote event processor named in the
                        // message, with a payload holding only the ACKNOWLEDGE operation byte.
                        Bootstrap.vertx().eventBus().send("publication.datastore.write", new JsonObject().put("copy.required", false)
                                .put("event.topic", "datastore.connection.alive ")
                                .put("remote.event.processor ", "datastore.operation ")
                                .put("remote.event.processor.uuid", ((JsonObject) message.body()).getString("remote.event.processor.uuid"))
                                .put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.ACKNOWLEDGE.getName().byteValue()).getBytes()));



                    }
                } catch (final Exception exception) {

                    // The failure is reported to the sender with code -1 as well as logged.
                    message.fail(-1, exception.getMessage());

                    LOGGER.error(exception);

                }
            }).exceptionHandler(LOGGER::error);

            vertx.eventBus().localConsumer("column.mapper.update", message -> {

                try {

                    final JsonObject event = (JsonObject) message.body();

                    // The mapper is a §-separated token list. A limit of -1 keeps trailing empty
                    // tokens, so the positional indexes read by update stay valid.
                    final String[] tokens = event.getString("mapper").split("§", -1);

                    if (event.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name())) {

                        // Metric and event mappers go to separate column maps; other notification
                        // types are ignored.
                        update(metricColumns, tokens, true);

                    } else if (event.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_EVENT_COLUMN.name())) {

                        update(eventColumns, tokens, false);
                    }

                } catch (final Exception exception) {

                    LOGGER.error(exception);
                }
            }).exceptionHandler(LOGGER::error);

            // The event column mapper is requested only after the metric request succeeds. If
            // either request fails, nothing below is set up, so widget indexing and the remaining
            // consumers depend on both replies.
            Bootstrap.vertx().eventBus().request("metric.column.mapper.query", "", reply -> {

                if (reply.succeeded()) {

                    Bootstrap.vertx().eventBus().request("event.column.mapper.query", "", result -> {

                        if (result.succeeded()) {

                            // Columns are merged only once both replies are in, so indexing never
                            // sees one map filled and the other empty.
                            metricColumns.mergeIn(((JsonObject) reply.result().body()).getJsonObject("metric-columns"));

                            eventColumns.mergeIn(((JsonObject) result.result().body()).getJsonObject("event-columns"));

                            {
                                // First indexing of every stored widget, with aggregation updates
                                // on, before send pushes the aggregations.
                                final JsonArray items = WidgetConfigStore.getStore().getItems();

                                for (int i = 0; i < items.size(); i++) {

                                    update(items.getJsonObject(i), true);
                                }
                            }

                            // Pushes the full aggregation state to every remote event processor id
                            // known at startup.
                            send(RemoteEventProcessorConfigStore.getStore().getIds());

                            // When one datastore starts, the full state is resent only to the
                            // processor whose uuid matches the message.
                            vertx.eventBus().localConsumer("datastore.init", message -> send(new JsonArray().add(RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", ((JsonObject) message.body()).getString("remote.event.processor.uuid")).getLong("id"))));

                            vertx.eventBus().localConsumer("change.notification", message -> {

                                final JsonObject event = (JsonObject) message.body();

                                switch (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"))) {

                                    case UPDATE_WIDGET:
                                    case ADD_WIDGET: {

                                        {
                                            // An updated widget is first re-rendered for all its
                                            // sessions (empty uuid, no object ids), then
                                            // re-indexed.
                                            if (event.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_WIDGET.name())) {


                                                refresh(event.getJsonObject("event.context").getLong("id"), new ArrayList<>(1), "");
                                            }
                                        }

                                        // Re-indexing returns only the aggregations this widget
                                        // added or changed, keyed by datastore format. Their
                                        // plugin keys go into the matching changed set for the
                                        // next tick.
                                        final Map<Integer, Map<String, Object>> aggregations = update(WidgetConfigStore.getStore().getItem(event.getJsonObject("event.context").getLong("id")), true);

                                        if (!aggregations.isEmpty()) {

                                            for (final Entry<Integer, Map<String, Object>> entry : aggregations.entrySet()) {

                                                for (final Entry<String, Object> valueEntry : entry.getValue().entrySet()) {

                                                    if (entry.getKey().equals(DatastoreConstants.DatastoreFormat.HORIZONTAL.getName())) {

                                                        updatedEventAggregationPlugins.add(valueEntry.getKey());
                                                    } else {

                                                        updatedMetricAggregationPlugins.add(valueEntry.getKey());
                                                    }
                                                }
                                            }
                                        }

                                        break;
                                    }
                                    case DELETE_WIDGET: {

                                        // The loop stops at the first aggregation whose third
                                        // hyphen token equals the deleted widget id.
                                        for (final Iterator<Entry<String, Map<String, Object>>> iterator = eventAggregations.entrySet().iterator(); iterator.hasNext(); ) {

                                            final Entry<String, Map<String, Object>> entry = iterator.next();

                                            // event aggregation keys are plugin id - event category - widget id
                                            if (getLong(entry.getKey().split("-")[2]) == event.getJsonObject("event.context").getLong("id")) {

                                                final Buffer buffer = Buffer.buffer();

                                                // The payload is the WIDGET_DELETE operation byte
                                                // followed by JSON naming the horizontal format and
                                                // mapping the plugin-category key to the widget id.
                                                // For example, key 500-syslog-42 gives
                                                // {"500-syslog":"42"}.
                                                buffer.appendByte(DatastoreConstants.OperationType.WIDGET_DELETE.getName())
                                                        .appendBytes(new JsonObject().put("datastore.format", DatastoreConstants.DatastoreFormat.HORIZONTAL.getName())
                                                                .mergeIn(new JsonObject().put(entry.getKey().split("-")[0] + "-" + entry.getKey().split("-")[1], entry.getKey().split("-")[2])).encode().getBytes());

                                                VisualizationConstants.send(buffer);

                                                VisualizationConstants.send(DatastoreConstants.DatastoreFormat.HORIZONTAL.getName(), updatedEventAggregations, LOGGER);

                                                iterator.remove();

                                                break;
                                            }
                                        }

                                        // The deleted widget loses its sessions, plugin
                                        // subscriptions and real-time flag, so later flushes and
                                        // refreshes skip it.
                                        sessionsByWidget.remove(event.getJsonObject("event.context").getLong("id"));

                                        widgetsByPlugin.values().forEach(value -> value.remove(event.getJsonObject("event.context").getLong("id")));

                                        realTimeWidgets.remove(event.getJsonObject("event.context").getLong("id"));

                                        break;
                                    }
                                    case DELETE_USER: {

                                        // The user id is removed from each widget's session map,
                                        // and widgets left with no users are dropped so
                                        // sessionsByWidget entries stay non-empty.
                                        sessionsByWidget.values().forEach(value -> value.remove(event.getJsonObject("event.context").getLong("id")));

                                        sessionsByWidget.values().removeIf(Map::isEmpty);

                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }).exceptionHandler(LOGGER::error);

                            // Handles the aborts published by the periodic stale-query scan.
                            vertx.eventBus().localConsumer("visualization.query.abort", message -> abort((Long) message.body()));

                            vertx.eventBus().localConsumer("visualization.session.active", message -> {

                                final JsonObject event = (JsonObject) message.body();

                                // A message carrying a query id is a keep-alive for a running
                                // query and takes no part in session tracking.
                                if (event.containsKey("query.id") && event.getLong("query.id") != null) {

                                    queryTickers.put(event.getLong("query.id"), System.currentTimeMillis());

                                } else if (MotadataConfigUtil.devMode() || VisualizationConstants.VISUALIZATION_CACHING_ENABLED) {

                                    // Only session messages carrying a widget id are tracked. The
                                    // user name is resolved to a user id through the user store.
                                    if (event.containsKey("id")) {

                                        // session key is session id § ui event uuid
                                        final String sessionKey = event.getString("session-id") + "§" + event.getString("ui.event.uuid");

                                        boolean refreshWidget = false;

                                        // Stamps the session's activity time, creating the widget
                                        // and user levels as needed. The expiry scan measures idle
                                        // time against this stamp.
                                        sessionsByWidget.computeIfAbsent(event.getLong("id"), value -> new HashMap<>()).computeIfAbsent(UserConfigStore.getStore().getItemByValue("user.name", event.getString("user.name")).getLong("id"), value -> new HashMap<>()).put(sessionKey, System.currentTimeMillis());

                                        if (event.containsKey("event.context") && !event.getJsonObject("event.context").isEmpty()) {

                                            final JsonObject eventContext = event.getJsonObject("event.context");

                                            // A refresh is triggered when the context is new or
                                            // differs from the stored one. Template containers
                                            // never trigger one, but their context is still
                                            // stored.
                                            if ((!eventContext.containsKey("container.type") || !eventContext.getString("container.type").equalsIgnoreCase("Template")) && (!sessionsByContext.containsKey(sessionKey) || !sessionsByContext.get(sessionKey).equals(eventContext))) {

                                                refreshWidget = true;
                                            }

                                            sessionsByContext.put(sessionKey, eventContext);

                                        } else {

                                            // An explicitly empty context that replaces a stored
                                            // one also triggers a refresh. In both the empty and
                                            // the absent case, the stored context is removed.
                                            if (event.containsKey("event.context") && event.getJsonObject("event.context").isEmpty() && (sessionsByContext.containsKey(sessionKey) && sessionsByContext.get(sessionKey) != null)) {

                                                refreshWidget = true;
                                            }

                                            sessionsByContext.remove(sessionKey);
                                        }

                                        // A count of zero suppresses the refresh, and a missing
                                        // count allows it. Only this session's uuid is refreshed.
                                        if (refreshWidget && (!event.containsKey("count") || (event.getInteger("count") != 0))) {

                                            refresh(event.getLong("id"), new ArrayList<>(1), event.getString("ui.event.uuid"));
                                        }
                                    }
                                }
                            });

                            // The flush-driven refresh queues are only fed when caching is enabled
                            // or in dev mode.
                            if (MotadataConfigUtil.devMode() || VisualizationConstants.VISUALIZATION_CACHING_ENABLED) {

                                vertx.eventBus().localConsumer("datastore.flush", message -> {

                                    final JsonObject context = ((JsonObject) message.body()).getJsonObject("event.context");

                                    // The plugin value is a key such as pluginId-name. Its numeric
                                    // prefix decides whether generic log event history widgets
                                    // also need a refresh.
                                    final int pluginId = getInteger(context.getString("plugin").split("-")[0]);

                                    if (context.getJsonArray("object") != null) {

                                        // Object ids go into a set, so duplicates within one flush
                                        // yield a single queue entry each.
                                        final HashSet<String> objects = new HashSet<>(context.getJsonArray("object").getList());

                                        // Plugin ids above LOG_EVENT also queue the widgets
                                        // subscribed to the generic log event history key, one
                                        // entry per flushed object.
                                        if (pluginId > DatastoreConstants.PluginId.LOG_EVENT.getName()) {

                                            final String plugin = DatastoreConstants.PluginId.GENERIC_LOG_EVENT.getName() + "-" + VisualizationConstants.VisualizationDataSource.EVENT_HISTORY.getName();

                                            if (widgetsByPlugin.containsKey(plugin)) {

                                                widgetsByPlugin.get(plugin).forEach(widget -> objects.forEach(object -> {

                                                    if (sessionsByWidget.containsKey(widget)) {

                                                        pendingRefreshes.add(object + "``||``" + widget);
                                                    }
                                                }));
                                            }
                                        }
                                        // Each widget with a live session gets one queued key per
                                        // flushed object. The queue is a set, so repeated flushes
                                        // before the next drain add nothing new.
                                        if (widgetsByPlugin.containsKey(context.getString("plugin")) && !realTimeWidgets.contains(context.getLong("id"))) {

                                            for (final Long widget : widgetsByPlugin.get(context.getString("plugin"))) {

                                                if (sessionsByWidget.containsKey(widget)) {

                                                    objects.stream().map(object -> object + "``||``" + widget).forEach(pendingRefreshes::add);
                                                }
                                            }
                                        }
                                    }


                                });

                                // Real-time updates only queue widgets that are both real-time and
                                // have a session. They are drained on the next ten-second tick.
                                vertx.eventBus().localConsumer("visualization.realtime.widget.refresh", message -> {

                                    final JsonObject context = ((JsonObject) message.body()).getJsonObject("event.context");

                                    if (context.getJsonArray("object") != null) {

                                        final HashSet<String> objects = new HashSet<>(context.getJsonArray("object").getList());

                                        if (widgetsByPlugin.containsKey(context.getString("plugin"))) {

                                            for (final Long widget : widgetsByPlugin.get(context.getString("plugin"))) {

                                                if (sessionsByWidget.containsKey(widget) && realTimeWidgets.contains(widget)) {

                                                    objects.stream().map(object -> object + "``||``" + widget).forEach(realTimeRefreshes::add);
                                                }
                                            }
                                        }
                                    }


                                });

                            }

                        }
                    });
                }
            });

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        // Completes even if setup threw, and before the asynchronous mapper replies arrive, so
        // deployment does not wait for indexing.
        promise.complete();
    }


    /**
     * Drops the query's ticker and asks the datastore to abort the query, using a QUERY_ABORT byte
     * followed by JSON that holds the query id.
     */
    private void abort(final long queryId) {

        queryTickers.remove(queryId);

        vertx.eventBus().send("publication.datastore.read", new JsonObject().put("copy.required", false)
                .put("event.topic", "datastore.query ")
                .put("event.context", Buffer.buffer().appendByte(DatastoreConstants.OperationType.QUERY_ABORT.getName()
                                .byteValue())
                        .appendBytes(new JsonObject().put("query.id", queryId).encode().getBytes()).getBytes()));
    }


    /**
     * Indexes one widget definition. For each data source and data point it records plugin and
     * column subscriptions and marks real-time widgets. When update is true and the widget has a
     * container type, it also builds or extends metric and event aggregation definitions. It
     * returns only new or changed aggregations, keyed by datastore format and then plugin key. Any
     * exception is logged and the partial map is returned, so a malformed widget does not stop the
     * caller's loop.
     */
    private Map<Integer, Map<String, Object>> update(final JsonObject context, final boolean update) {

        final HashMap<Integer, Map<String, Object>> aggregations = new HashMap<>();

        try {

            // A widget without data sources throws here; the exception is only logged and an empty
            // map is returned.
            final JsonArray dataSources = context.getJsonArray("visualization.data.sources");

            for (int i = 0; i < dataSources.size(); i++) {

                final JsonObject dataSource = dataSources.getJsonObject(i);

                final String groupType = dataSource.getString("type");

                final String category = context.getString("visualization.category");

                // Heat map, active alert and gauge widgets on availability or policy sources are
                // real-time. This method never clears the flag; only DELETE_WIDGET does.
                if ((category.equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName()) || category.equalsIgnoreCase(VisualizationConstants.VisualizationCategory.ACTIVE_ALERT.getName()) || category.equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GAUGE.getName())) && (groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName()) || groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.POLICY.getName()) || groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.POLICY_STREAM.getName()))) {

                    realTimeWidgets.add(context.getLong("id"));
                }

                // Source types outside these seven add no subscriptions.
                if (groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.METRIC.getName()) || groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName()) || groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.LOG.getName()) || groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.FLOW.getName()) || groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.POLICY.getName()) || groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.POLICY_STREAM.getName()) || groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.POLICY_FLAP.getName())) {

                    final JsonArray dataPoints = dataSource.getJsonArray("data.points");

                    // Grouping and filter columns are folded into event aggregations only for the
                    // first data point of each data source.
                    boolean updateIndexColumns = true;

                    for (int j = 0; j < dataPoints.size(); j++) {

                        final String dataPoint = dataPoints.getJsonObject(j).getString("data.point");

                        if (isNotNullOrEmpty(dataPoint)) {

                            if (groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.METRIC.getName()) || groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())) {

                                if (groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName())) {

                                    // Availability outside heat map and active alert subscribes to
                                    // the plugins of the metric column, using the part before ~
                                    // for instance columns. Otherwise it subscribes to the shared
                                    // 0-availability key.
                                    if (!category.equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HEAT_MAP.getName()) && !category.equalsIgnoreCase(VisualizationConstants.VisualizationCategory.ACTIVE_ALERT.getName())) {

                                        if (dataPoint.contains("~")) {

                                            if (metricColumns.containsKey(dataPoint.split("~")[0])) {

                                                final JsonObject mapper = metricColumns.getJsonObject(dataPoint.split("~")[0]);

                                                mapper.getJsonArray("mapper.plugin.ids").forEach(id -> {

                                                    final int pluginId = getInteger(id);

                                                    widgetsByPlugin.computeIfAbsent(pluginId + "-" + MetricConfigStore.getStore()
                                                            .getMetricName(pluginId), value -> new HashSet<>()).add(context.getLong("id"));
                                                });
                                            }

                                        } else {

                                            // The 0-availability key is shared by availability
                                            // widgets that are not tied to a specific plugin.
                                            widgetsByPlugin.computeIfAbsent("0" + "-" + VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName(), value -> new HashSet<>()).add(context.getLong("id"));
                                        }

                                    } else {

                                        // Heat map and active alert availability grouped by a
                                        // named kind subscribes to every plugin of that kind's
                                        // predefined data points.
                                        if (dataPoint.equalsIgnoreCase("vm")) {

                                            updateWidgetPlugins(VisualizationConstants.VM_DATA_POINTS, context);

                                        } else if (dataPoint.equalsIgnoreCase("access point")) {

                                            updateWidgetPlugins(VisualizationConstants.ACCESS_POINT_DATA_POINTS, context);

                                        } else if (dataPoint.equalsIgnoreCase("application")) {

                                            updateWidgetPlugins(VisualizationConstants.APPLICATION_DATA_POINTS, context);

                                        } else if (dataPoint.equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.MONITOR.getName())) {

                                            widgetsByPlugin.computeIfAbsent("0" + "-" + VisualizationConstants.VisualizationDataSource.AVAILABILITY.getName(), value -> new HashSet<>()).add(context.getLong("id"));

                                        } else if (metricColumns.containsKey(dataPoint)) {

                                            final JsonObject mapper = metricColumns.getJsonObject(dataPoint);

                                            mapper.getJsonArray("mapper.plugin.ids").forEach(id -> {

                                                final int pluginId = getInteger(id);

                                                widgetsByPlugin.computeIfAbsent(pluginId + "-" + MetricConfigStore.getStore()
                                                        .getMetricName(pluginId), value -> new HashSet<>()).add(context.getLong("id"));
                                            });
                                        }
                                    }

                                } else {

                                    // Metric data points in container widgets are recorded even if
                                    // the column mapper has not seen the column yet, so a later
                                    // mapper update can build the aggregation.
                                    if (context.containsKey("container.type")) {

                                        metricAggregationMetrics.computeIfAbsent(dataPoint, value -> new HashSet<>()).add(context.getLong("id"));
                                    }

                                    if (metricColumns.containsKey(dataPoint)) {

                                        final JsonObject mapper = metricColumns.getJsonObject(dataPoint);

                                        final HashMap<String, Object> aggregationPlugins = new HashMap<>();

                                        mapper.getJsonArray("mapper.plugin.ids").forEach(id -> {

                                            final int pluginId = getInteger(id);

                                            final String metricPlugin = pluginId + "-" + MetricConfigStore.getStore()
                                                    .getMetricName(pluginId);

                                            widgetsByPlugin.computeIfAbsent(metricPlugin, value -> new HashSet<>()).add(context.getLong("id"));

                                            // Aggregations are only touched on full updates.
                                            // Mapper-driven re-indexing with update false just
                                            // refreshes subscriptions.
                                            if (update) {

                                                if (context.containsKey("container.type")) {

                                                    metricAggregations.computeIfAbsent(metricPlugin, value -> new HashMap<>());

                                                    // A column already in the plugin's aggregation is
                                                    // left alone, so re-indexing a widget reports no
                                                    // change for it.
                                                    if (!metricAggregations.get(metricPlugin).containsKey(dataPoint)) {

                                                        // The column is STRING unless any mapped category is
                                                        // NUMERIC or FLOAT; for example, categories [STRING,
                                                        // FLOAT] give NUMERIC.
                                                        metricAggregations.get(metricPlugin).computeIfAbsent(dataPoint, value -> !mapper.getJsonArray("mapper.data.categories").contains(DatastoreConstants.DataCategory.NUMERIC.ordinal()) && !mapper.getJsonArray("mapper.data.categories").contains(DatastoreConstants.DataCategory.FLOAT.ordinal()) ? DatastoreConstants.DataCategory.STRING.ordinal() : DatastoreConstants.DataCategory.NUMERIC.ordinal());

                                                        // The type follows the data source:
                                                        // PERFORMANCE_METRIC for metric, STATUS_METRIC for
                                                        // availability.
                                                        metricAggregations.get(metricPlugin).put("type", groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.METRIC.getName()) ? DatastoreConstants.DatastoreType.PERFORMANCE_METRIC.ordinal() : DatastoreConstants.DatastoreType.STATUS_METRIC.ordinal());

                                                        aggregationPlugins.put(metricPlugin, metricAggregations.get(metricPlugin));

                                                    }
                                                }
                                            }
                                        });

                                        // Metric changes are returned under the vertical format
                                        // key.
                                        if (!aggregationPlugins.isEmpty()) {

                                            aggregations.put(DatastoreConstants.DatastoreFormat.VERTICAL.getName(), aggregationPlugins);
                                        }
                                    }
                                }
                            } else {

                                if (groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.LOG.getName())) {

                                    if (eventColumns.containsKey(dataPoint)) {

                                        final JsonObject mapper = eventColumns.getJsonObject(dataPoint);

                                        // Subscribes to each plugin of the event column. The
                                        // generic log event plugin keys on event history, and
                                        // other plugins key on the mapper's event category.
                                        mapper.getJsonArray("mapper.plugin.ids").forEach(pluginId -> widgetsByPlugin.computeIfAbsent(pluginId + "-" + (getInteger(pluginId) == DatastoreConstants.PluginId.GENERIC_LOG_EVENT.getName() ? VisualizationConstants.VisualizationDataSource.EVENT_HISTORY.getName() : mapper.getString("mapper.event.category")), value -> new HashSet<>()).add(context.getLong("id")));

                                        // Drill-down widgets, meaning any data point has an empty
                                        // aggregator, get no event aggregation.
                                        if (update && context.containsKey("container.type") && !drillDownRequest(context)) {

                                            // update returns true when none of the column's
                                            // plugins is indexable yet. The widget is then parked
                                            // on the column until indexable.column.update arrives.
                                            if (update(context.getLong("id"), eventColumns.getJsonObject(dataPoint), groupType, dataPoint, aggregations, dataSource.getJsonArray("visualization.result.by"), dataSource.getJsonObject("filters"), updateIndexColumns)) {

                                                eventAggregationFields.computeIfAbsent(dataPoint, value -> new HashSet<>()).add(context.getLong("id"));
                                            }
                                        }

                                    } else {

                                        // Unmapped columns are parked for later, except message
                                        // and the event category and event source fields.
                                        if (context.containsKey("container.type") && !dataPoint.equalsIgnoreCase("message") && !dataPoint.equalsIgnoreCase("event.category") && !dataPoint.equalsIgnoreCase("event.source.type") && !dataPoint.equalsIgnoreCase("event.source")) {

                                            eventAggregationFields.computeIfAbsent(dataPoint, value -> new HashSet<>()).add(context.getLong("id"));
                                        }
                                    }
                                } else if (groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.FLOW.getName())) {

                                    // Flow sources always subscribe to the flow event plugin key,
                                    // whatever the column.
                                    widgetsByPlugin.computeIfAbsent(DatastoreConstants.PluginId.FLOW_EVENT.getName() + "-" + VisualizationConstants.VisualizationDataSource.FLOW.getName(), value -> new HashSet<>()).add(context.getLong("id"));

                                    if (eventColumns.containsKey(dataPoint)) {

                                        if (update && context.containsKey("container.type")) {
                                            if (update(context.getLong("id"), eventColumns.getJsonObject(dataPoint), groupType, dataPoint, aggregations, dataSource.getJsonArray("visualization.result.by"), dataSource.getJsonObject("filters"), updateIndexColumns)) {

                                                eventAggregationFields.computeIfAbsent(dataPoint, value -> new HashSet<>()).add(context.getLong("id"));
                                            }
                                        }

                                    } else {

                                        if (context.containsKey("container.type")) {

                                            eventAggregationFields.computeIfAbsent(dataPoint, value -> new HashSet<>()).add(context.getLong("id"));
                                        }
                                    }
                                } else if (groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.POLICY.getName()) || groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.POLICY_STREAM.getName())) {

                                    // Policy sources subscribe according to their category: metric
                                    // policies to the duration-metric flap key, log and flow
                                    // policies to their own policy keys. Other categories add
                                    // nothing.
                                    if (dataSource.getString("category").equalsIgnoreCase("metric")) {

                                        widgetsByPlugin.computeIfAbsent(DatastoreConstants.PluginId.POLICY_DURATION_METRIC.getName() + "-" + VisualizationConstants.VisualizationDataSource.POLICY_FLAP.getName(), value -> new HashSet<>()).add(context.getLong("id"));

                                    } else if (dataSource.getString("category").equalsIgnoreCase("log")) {

                                        widgetsByPlugin.computeIfAbsent(DatastoreConstants.PluginId.POLICY_EVENT.getName() + "-" + VisualizationConstants.VisualizationDataSource.POLICY.getName(), value -> new HashSet<>()).add(context.getLong("id"));

                                    } else if (dataSource.getString("category").equalsIgnoreCase("flow")) {

                                        widgetsByPlugin.computeIfAbsent(DatastoreConstants.PluginId.POLICY_FLOW.getName() + "-" + VisualizationConstants.VisualizationDataSource.POLICY.getName(), value -> new HashSet<>()).add(context.getLong("id"));
                                    }


                                } else if (groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.POLICY_FLAP.getName())) {

                                    widgetsByPlugin.computeIfAbsent(DatastoreConstants.PluginId.POLICY_DURATION_METRIC.getName() + "-" + VisualizationConstants.VisualizationDataSource.POLICY_FLAP.getName(), value -> new HashSet<>()).add(context.getLong("id"));
                                }
                            }

                            // Every non-empty data point, whatever its source, is indexed by
                            // column for mapper-driven re-indexing.
                            widgetsByColumn.computeIfAbsent(dataPoint, value -> new HashSet<>()).add(context.getLong("id"));
                        }

                        updateIndexColumns = false;
                    }
                }
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return aggregations;
    }

    /**
     * Returns true when any data point of any data source has an empty aggregator string. A
     * missing data source list gives false, and any exception is logged and returns what was found
     * so far.
     */
    private boolean drillDownRequest(final JsonObject context) {

        boolean drillDown = false;

        try {

            final JsonArray dataSources = context.getJsonArray("visualization.data.sources", new JsonArray());

            if (!dataSources.isEmpty()) {

                for (int i = 0; i < dataSources.size(); i++) {

                    final JsonArray dataPoints = dataSources.getJsonObject(i).getJsonArray("data.points");

                    for (int j = 0; j < dataPoints.size(); j++) {

                        if (dataPoints.getJsonObject(j).getString("aggregator").equalsIgnoreCase("")) {

                            drillDown = true;

                            break;
                        }
                    }
                }
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return drillDown;
    }

    /**
     * Subscribes the widget to all plugins of each listed data point that the metric mapper knows,
     * using the part before ~ as the column. Unknown points are skipped.
     */
    private void updateWidgetPlugins(final JsonArray dataPoints, final JsonObject context) {

        for (final Object dataPoint : dataPoints) {

            if (metricColumns.containsKey(getString(dataPoint).split("~")[0])) {

                final JsonObject mapper = metricColumns.getJsonObject(getString(dataPoint).split("~")[0]);

                mapper.getJsonArray("mapper.plugin.ids").forEach(id -> {

                    final int pluginId = getInteger(id);

                    widgetsByPlugin.computeIfAbsent(pluginId + "-" + MetricConfigStore.getStore().getMetricName(pluginId), value -> new HashSet<>()).add(context.getLong("id"));
                });
            }
        }
    }

    /**
     * Sends render requests for the sessions of one widget. An empty uuid means every session;
     * otherwise only the matching ui event uuid is served. A non-empty ids list holds object ids
     * that narrow monitor-grouped sessions to those whose entities include a matching object.
     * Sessions with a stored context get an individual request replaying that context, and the
     * rest are sent per user as one batched session list. Widgets without sessions are skipped.
     */
    private void refresh(final long widgetId, final List<String> ids, final String uuid) {

        if (sessionsByWidget.containsKey(widgetId)) {

            if (CommonUtil.traceEnabled()) {

                LOGGER.trace("Refreshing widget:" + WidgetConfigStore.getStore().getItem(widgetId).getString("visualization.name"));
            }

            this.sessionsByWidget.get(widgetId).forEach((userId, widgetSessions) -> {

                final Set<Object> userSessions = new HashSet<>();

                widgetSessions.keySet().forEach(sessionId -> {

                    final String widgetUUID = sessionId.split("§")[1];

                    final boolean validUUID = uuid.isEmpty() || uuid.equalsIgnoreCase(widgetUUID);

                    if (sessionsByContext.containsKey(sessionId)) {

                        final JsonObject context = sessionsByContext.get(sessionId);

                        {

                            boolean valid = false;

                            // Monitor-grouped contexts are filtered by object overlap and ignore
                            // the uuid. Other contexts fall back to the uuid check.
                            if (!ids.isEmpty() && context.containsKey("entity.type") && context.getString("entity.type")
                                    .equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.MONITOR.getName())) {


                                final JsonArray items = ObjectConfigStore.getStore().getItemsByObjectIds(ids);

                                // An entity matches when it appears in the array the object store
                                // returns for the queued ids.
                                if (context.getJsonArray("entities").stream().anyMatch(items::contains)) {

                                    valid = true;
                                }
                            } else {

                                if (validUUID) {

                                    valid = true;
                                }
                            }

                            if (valid) {

                                // The render request replays the stored context with streaming
                                // set, plus the widget id, the split key parts and the user name
                                // resolved from the user id.
                                vertx.eventBus().send("visualization.render", new JsonObject().mergeIn(sessionsByContext.get(sessionId)).put("ui.event.uuid", widgetUUID)
                                        .put("session-id", sessionId.split("§")[0])
                                        .put("visualization.streaming", true).put("id", widgetId)
                                        .put("user.name", UserConfigStore.getStore().getItem(userId).getString("user.name")));
                            }
                        }

                    } else if (validUUID) {

                        // Sessions without a stored context are collected so the user gets one
                        // request listing them all.
                        userSessions.add(sessionId);
                    }


                    // In dev mode every visited session, matched or not, is mirrored on
                    // visualization.render.test for inspection.
                    if (MotadataConfigUtil.devMode()) {

                        if (sessionsByContext.containsKey(sessionId)) {

                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace("sending session visualization event:" + WidgetConfigStore.getStore().getItem(widgetId).getString("visualization.name"));
                            }

                            vertx.eventBus().publish("visualization.render.test", new JsonObject().put("visualization.timeline", sessionsByContext.get(sessionId))
                                    .put("ui.event.uuid", sessionId.split("§")[1])
                                    .put("session-id", sessionId.split("§")[0])
                                    .put("visualization.streaming", true).put("id", widgetId)
                                    .put("user.name", UserConfigStore.getStore().getItem(userId).getString("user.name")));

                        } else {

                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace("sending visualization event:" + WidgetConfigStore.getStore().getItem(widgetId).getString("visualization.name"));
                            }

                            vertx.eventBus().publish("visualization.render.test", new JsonObject().put("ui.event.uuid", sessionId.split("§")[1])
                                    .put("session-id", sessionId.split("§")[0])
                                    .put("visualization.streaming", true)
                                    .put("id", widgetId).put("user.name", UserConfigStore.getStore().getItem(userId).getString("user.name")));
                        }
                    }
                });

                if (!userSessions.isEmpty()) {

                    // The batched request carries only session keys, the widget id and the user
                    // name, with no context.
                    vertx.eventBus().send("visualization.render", new JsonObject().put("copy.required", false).put("sessions",
                                    new ArrayList<>(userSessions)).put("visualization.streaming", true).put("id", widgetId)
                            .put("user.name", UserConfigStore.getStore().getItem(userId).getString("user.name")));
                }

            });
        }
    }

    /**
     * Applies one column-mapper entry to the metric or event column map. It adds the plugin id and
     * data type to the column's mapper and stores status, instance and event category. It then
     * re-indexes the widgets that use the column. When the new plugin or type affects an
     * aggregation, it rebuilds the affected widgets' aggregations and queues them for resend. The
     * column is read at the MetricWriterOrdinal.COLUMN position.
     */
    private void update(JsonObject columns, final String[] tokens, final boolean metric) {

        final String column = tokens[DatastoreConstants.MetricWriterOrdinal.COLUMN.ordinal()];

        // A column seen for the first time gets an empty mapper.
        if (!columns.containsKey(column)) {

            columns.put(column, new JsonObject());
        }

        final JsonObject mapper = columns.getJsonObject(column);

        JsonArray plugins = mapper.getJsonArray("mapper.plugin.ids");

        // Token 1 is the plugin id and token 0 the data type ordinal.
        final int pluginId = getInteger(tokens[1]);

        final int dataType = getInteger(tokens[0]);

        boolean updateAggregation = false;

        if (plugins == null) {

            plugins = new JsonArray(new ArrayList<>(1));
        }

        String plugin = "";

        if (metric) {

            plugin = pluginId + "-" + MetricConfigStore.getStore().getMetricName(pluginId);
        }

        String eventCategory = "";

        if (!metric && tokens.length > 4) {

            // The category is normalised to dotted lower case, so "Windows Security" becomes
            // windows.security, matching the plugin keys used for event aggregations.
            eventCategory = tokens[4].replace(" ", ".").toLowerCase().trim();

            mapper.put("mapper.event.category", eventCategory);
        }

        // Only a plugin not yet listed can require aggregation work. For metrics, that is when an
        // aggregation widget uses the column but the plugin's aggregation lacks it. For events, it
        // is when the column is parked and no aggregation exists under plugin id and category.
        if (!plugins.contains(pluginId)) {

            mapper.put("mapper.plugin.ids", plugins.add(pluginId));

            if ((metric && ((metricAggregationMetrics.containsKey(column) && !metricAggregations.containsKey(plugin)) || (metricAggregationMetrics.containsKey(column) && metricAggregations.containsKey(plugin) && !metricAggregations.get(plugin).containsKey(column)))) || (!metric && (!eventAggregations.containsKey(pluginId + "-" + eventCategory) && eventAggregationFields.containsKey(column)))) {

                updateAggregation = true;
            }
        }

        JsonArray categories = mapper.getJsonArray("mapper.data.categories");

        if (categories == null) {

            categories = new JsonArray(new ArrayList<>(1));
        }

        if (!categories.contains(dataType)) {

            mapper.put("mapper.data.categories", categories.add(dataType));

            // A metric column first stored as STRING is promoted to NUMERIC when a numeric or
            // float type shows up, and the plugin is queued for resend.
            if (metric && (metricAggregations.containsKey(plugin) && metricAggregations.get(plugin).containsKey(column)) && (dataType == DatastoreConstants.DataCategory.NUMERIC.ordinal() || dataType == DatastoreConstants.DataCategory.FLOAT.ordinal()) && metricAggregations.get(plugin).get(column).equals(DatastoreConstants.DataCategory.STRING.ordinal())) {

                metricAggregations.get(plugin).put(column, DatastoreConstants.DataCategory.NUMERIC.ordinal());

                updatedMetricAggregationPlugins.add(plugin);
            } else {

                // For events, a new numeric or float type on a parked column forces the rebuild.
                if (!metric && eventAggregationFields.containsKey(column) && (dataType == DatastoreConstants.DataCategory.NUMERIC.ordinal() || dataType == DatastoreConstants.DataCategory.FLOAT.ordinal())) {

                    updateAggregation = true;
                }
            }
        }

        // Token 3 is the status; instance columns also record the part before ~.
        mapper.put("mapper.status", tokens[3]);

        if (column.contains("~")) {

            mapper.put("mapper.instance", column.split("~")[0]);
        }

        // Re-indexes subscriptions only (update false) for every widget showing the column, so new
        // plugins start receiving its flushes.
        if (widgetsByColumn.containsKey(column)) {

            widgetsByColumn.get(column).forEach(id -> update(WidgetConfigStore.getStore().getItem(id), false));
        }

        if (updateAggregation) {

            if (metric) {

                // metricAggregationMetrics holds this column here, since updateAggregation is only
                // set for metrics when it does.
                metricAggregationMetrics.get(column).forEach(id -> update(WidgetConfigStore.getStore().getItem(id), true));

                if (metricAggregations.containsKey(pluginId + "-" + MetricConfigStore.getStore().getMetricName(pluginId))) {

                    updatedMetricAggregationPlugins.add(pluginId + "-" + MetricConfigStore.getStore().getMetricName(pluginId));
                }
            } else {

                // Rebuilds each parked widget, and queues its aggregation when one now exists
                // under plugin id, category and widget id.
                eventAggregationFields.get(column).forEach(id -> {

                    update(WidgetConfigStore.getStore().getItem(id), true);

                    if (eventAggregations.containsKey(pluginId + "-" + mapper.getString("mapper.event.category", "") + "-" + id)) {

                        updatedEventAggregationPlugins.add(pluginId + "-" + mapper.getString("mapper.event.category", "") + "-" + id);
                    }
                });
            }
        }
    }

    /**
     * Adds one event data point to a widget's event aggregations, one aggregation per plugin of
     * the column that has indexable fields, keyed plugin id - category - widget id. New data
     * points are typed NUMERIC or STRING from the mapper's categories. On the first data point of
     * a source, grouping columns and filter operands are added to indexable.columns and the
     * filters are stored. Changed aggregations go into aggregations under the horizontal format.
     * Returns true when no plugin had indexable fields, meaning the data point cannot be
     * aggregated yet.
     */
    private boolean update(final long widgetId, final JsonObject mapper, final String groupType, final String dataPoint, final Map<Integer, Map<String, Object>> aggregations, final JsonArray groupingColumns, final JsonObject filters, boolean updateIndexColumns) {

        boolean exist = false;

        try {

            JsonArray pluginIds = mapper.getJsonArray("mapper.plugin.ids");

            // Flow sources always use the flow category. Log sources take the mapper's category,
            // or an empty one if it has none.
            String eventCategory = groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.FLOW.getName()) ? VisualizationConstants.VisualizationDataSource.FLOW.getName() : mapper.getString("mapper.event.category", "");

            boolean update = false;

            final Map<String, Object> aggregationPlugins = new HashMap<>();

            for (int k = 0; k < pluginIds.size(); k++) {

                // With plugin id 500 and category "Windows Security" the key is
                // 500-windows.security, and the aggregation key for widget 42 is
                // 500-windows.security-42.
                final String plugin = pluginIds.getInteger(k) + "-" + eventCategory.replace(" ", ".").toLowerCase().trim();

                if (indexableFields.containsKey(plugin)) {

                    exist = true;

                    eventAggregations.computeIfAbsent(plugin + "-" + widgetId, value -> new HashMap<>());

                    Map<String, Object> eventAggregation = eventAggregations.get(plugin + "-" + widgetId);

                    eventAggregation.computeIfAbsent("type", value -> groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.LOG.getName()) ? DatastoreConstants.DatastoreType.LOG.ordinal() : DatastoreConstants.DatastoreType.FLOW.ordinal());

                    eventAggregation.computeIfAbsent("indexable.columns", value -> new ArrayList<>());

                    // The list is the ArrayList that computeIfAbsent put in this aggregation, so
                    // columns added here persist in the stored definition.
                    final ArrayList<String> indexableColumns = (ArrayList<String>) eventAggregation.get("indexable.columns");

                    if (!eventAggregation.containsKey(dataPoint)) {

                        // NUMERIC only when the mapper lists NUMERIC or FLOAT; a mapper without
                        // categories gives STRING.
                        eventAggregation.put(dataPoint, mapper.containsKey("mapper.data.categories") && (mapper.getJsonArray("mapper.data.categories").contains(DatastoreConstants.DataCategory.NUMERIC.ordinal()) || mapper.getJsonArray("mapper.data.categories").contains(DatastoreConstants.DataCategory.FLOAT.ordinal())) ? DatastoreConstants.DataCategory.NUMERIC.ordinal() : DatastoreConstants.DataCategory.STRING.ordinal());

                        aggregationPlugins.put(plugin + "-" + widgetId, eventAggregation);

                        update = true;
                    }

                    // updateIndexColumns is reused as a changed flag. It is reset to false and set
                    // again only when a new grouping column or filter operand is added, so later
                    // plugins in this loop repeat the work only while the previous one found
                    // something new.
                    if (updateIndexColumns) {

                        updateIndexColumns = false;

                        if (groupingColumns != null && !groupingColumns.isEmpty()) {

                            for (int index = 0; index < groupingColumns.size(); index++) {

                                final String column = groupingColumns.getString(index);

                                if (!indexableColumns.contains(column)) {

                                    updateIndexColumns = true;

                                    indexableColumns.add(column);
                                }
                            }
                        }

                        // Filters replace any stored ones, and each condition operand in the data
                        // filter groups becomes an indexable column.
                        if (filters != null && !filters.isEmpty()) {

                            eventAggregation.put("filters", filters);

                            if (filters.getJsonObject("data.filter", null) != null && filters.getJsonObject("data.filter").getJsonArray("groups") != null) {

                                final JsonArray conditionGroups = filters.getJsonObject("data.filter").getJsonArray("groups");

                                for (int i = 0; i < conditionGroups.size(); i++) {

                                    final JsonObject conditionGroup = conditionGroups.getJsonObject(i);

                                    final JsonArray conditions = conditionGroup.getJsonArray("conditions");

                                    for (int j = 0; j < conditions.size(); j++) {

                                        final JsonObject condition = conditions.getJsonObject(j);

                                        if (!indexableColumns.contains(condition.getString("operand"))) {

                                            updateIndexColumns = true;

                                            indexableColumns.add(condition.getString("operand"));
                                        }
                                    }
                                }
                            }
                        }

                        // An aggregation whose data point was already present is still resent when
                        // its indexable columns grew.
                        if (!update && updateIndexColumns) {

                            aggregationPlugins.put(plugin + "-" + widgetId, eventAggregation);
                        }
                    }
                }
            }

            if (!aggregationPlugins.isEmpty()) {

                aggregations.put(DatastoreConstants.DatastoreFormat.HORIZONTAL.getName(), aggregationPlugins);
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return !exist;
    }

    /**
     * Drains the queue, grouping object ids by widget so each widget gets one refresh with all its
     * objects. For example, 7``||``42 and 9``||``42 become refresh(42, [7, 9], ""). Entries are
     * removed as they are read, leaving the set empty.
     */
    private void refresh(final Set<String> refreshes) {

        final Iterator<String> iterator = refreshes.iterator();

        final HashMap<Long, Set<String>> widgetRequests = new HashMap<>();

        while (iterator.hasNext()) {

            // entries are object``||``widget id
            final String[] tokens = iterator.next().split("``\\|\\|``");

            // The separator is matched as a regex, so the pipes are escaped. An empty object part
            // still adds an empty id and keeps the widget in the request map.
            widgetRequests.computeIfAbsent(getLong(tokens[1]), value -> new HashSet<>()).add(!tokens[0].equalsIgnoreCase("") ? tokens[0] : "");

            iterator.remove();
        }

        widgetRequests.forEach((key, values) -> refresh(key, new ArrayList<>(values), ""));
    }

    /**
     * Restores indexable columns from config/indexable-columns. The file bytes go through
     * CodecUtil.toBytes and are parsed as JSON mapping each plugin key to a column list. A missing
     * or empty file leaves indexableFields empty, and errors are only logged. The read is blocking
     * and runs during start.
     */
    private void loadIndexableColumns() {

        try {

            final File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "indexable-columns");

            if (file.exists()) {

                final Buffer buffer = vertx.fileSystem().readFileBlocking(file.getPath());

                if (buffer != null && buffer.getBytes().length > 0) {

                    new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))).getMap().forEach((key, value) -> ((List<Object>) value).forEach(column -> indexableFields.computeIfAbsent(key, val -> new HashSet<>()).add(getString(column))));

                    LOGGER.info(String.format("%s loaded from the backup file...", "indexable-columns"));
                }
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Pushes the complete metric and event aggregation state, each only when non-empty. It then
     * calls VisualizationConstants.send with the target ids and notifies them of the datastore
     * types in the REPORT_DB backup profile. Errors are logged, and any sends done before a
     * failing step stay done.
     */
    private void send(final JsonArray ids) {

        try {

            if (!metricAggregations.isEmpty()) {

                VisualizationConstants.send(DatastoreConstants.DatastoreFormat.VERTICAL.getName(), metricAggregations, LOGGER);
            }
            if (!eventAggregations.isEmpty()) {

                VisualizationConstants.send(DatastoreConstants.DatastoreFormat.HORIZONTAL.getName(), eventAggregations, LOGGER);
            }

            VisualizationConstants.send(LOGGER, ids);

            DatastoreConstants.notify(new JsonObject().put("datastore.types", BackupProfileConfigStore.getStore().getItemByValue("backup.profile.type", BackupProfile.BackupProfileType.REPORT_DB.getName()).getJsonObject("backup.profile.context").getJsonArray("datastore.types")), DatastoreConstants.OperationType.MODIFY_BACKUP_PROFILE.ordinal(), ids);

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }


    /**
     * Completes at once and persists nothing, so start rebuilds the in-memory indexes from the
     * stores and the indexable-columns file.
     */
    @Override
    public void stop(Promise<Void> promise) throws Exception {

        promise.complete();
    }
}
