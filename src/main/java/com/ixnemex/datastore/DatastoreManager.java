/*
 * Keeps the datastore column catalogues (metric, event and indexable columns, plus event
 * categories) in memory, persists them, and fans written data out to per-registration datastore
 * routers. At start it loads the catalogues and shadow counters from the config and db-files
 * directories, then registers event-bus consumers that answer column queries, merge mapper updates
 * and register new datastore owners. Updates only set flags: a 10-second timer writes changed
 * catalogues to disk and marks them dirty, and an UPDATE_CACHE change notification then pushes
 * each dirty file's bytes to the HA observer. Registered UUIDs in `items` drive both the fan-out
 * of incoming write messages and, depending on installation mode, the HA sync traffic between
 * primary and secondary nodes.
 */
package com.ixnemex.datastore;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.LocalEventRouter;
import com.ixnemex.flow.FlowEngineConstants;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.util.ByteUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Vert.x runs this verticle's handlers one at a time on its own context, which is what lets the
 * plain HashMap, HashSet and boolean flags below be shared between consumers and timers without
 * locking.
 */
public class DatastoreManager extends AbstractVerticle {

    /**
     * Worker counts are read once, when the class loads. Each count sets how many instances a
     * per-UUID router starts, and also how many numbered ".active" addresses `send` notifies.
     */
    private final static int EVENT_DATASTORE_WORKER_INSTANCES = MotadataConfigUtil.getEventDatastoreWorkerInstances();
    private final static int METRIC_DATASTORE_WORKER_INSTANCES = MotadataConfigUtil.getMetricDatastoreWorkerInstances();
    private final static int AVAILABILITY_DATASTORE_WORKER_INSTANCES = MotadataConfigUtil.getAvailabilityDatastoreWorkerInstances();
    private static final Logger LOGGER = new Logger(DatastoreManager.class, "datastore", "Datastore Manager");
    /**
     * Maps each registered remote event processor UUID to its installation mode. A UUID is added
     * only after its three datastore routers have started, and only the key set is read when
     * fanning out writes or polling for sync.
     */
    private final Map<String, String> items = new HashMap<>();
    /**
     * Known event categories. They are persisted by the timer as a JSON array, so the order on
     * disk follows HashSet iteration order.
     */
    private final Set<String> eventCategories = new HashSet<>();
    /**
     * metricColumns and eventColumns are keyed by lower-cased column name, each mapping to a
     * mapper object. indexableColumns is keyed by plugin key ("<id>-<category>" in lower case with
     * dots) and maps to an array of column names.
     */
    private JsonObject metricColumns, eventColumns, indexableColumns;
    /**
     * Two-stage flags. A consumer sets *Updated after changing memory; the timer clears it, writes
     * the file and sets the matching dirty* flag; an UPDATE_CACHE notification clears dirty* and
     * sends the file to HA. HA therefore only ever receives content that has already been written.
     */
    private boolean categoryUpdated = false, indexableColumnMapperUpdated = false, eventColumnMapperUpdated = false, metricColumnMapperUpdated = false,
            dirtyMetricColumnMapper = false, dirtyEventColumnMapper = false, dirtyIndexableColumnMapper = false, dirtyCategory = false;
    /**
     * Column names treated as shadow counters. `update` consults it to tag mappers.
     */
    private Set<String> shadowCounters;


    /**
     * The start method is called when the verticle is deployed to set configurations.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception {


        // All setup sits in one try block, and the promise is completed after it in every case. A
        // failure part-way is only logged, and deployment still reports success with whatever
        // consumers were registered before the failure.
        try {

            // The maps must exist before loading, because `loadColumns` merges into the object it
            // is given rather than returning a new one.
            eventColumns = new JsonObject();
            indexableColumns = new JsonObject();
            metricColumns = new JsonObject();
            shadowCounters = new HashSet<>();

            loadColumns(metricColumns, "metric-columns");
            loadColumns(eventColumns, "event-columns");
            loadColumns(indexableColumns, "indexable-columns");

            // Shadow counters are only read by `update`, which runs later from the
            // column.mapper.update consumer, so loading them after the columns is sufficient.
            loadShadowCounters(shadowCounters);


            loadCategories();

            // Reacts to cache-update notifications by pushing every catalogue the timer has
            // already rewritten to the HA observer.
            vertx.eventBus().localConsumer("change.notification", message -> {

                JsonObject notification = (JsonObject) message.body();

                try {

                    // The containsKey check avoids calling valueOf with null. An unknown type name
                    // makes valueOf throw IllegalArgumentException, which the catch below logs.
                    // Notifications of any other type are ignored.
                    if (notification.containsKey("change.notification.type") && EventBusConstants.ChangeNotificationType.valueOf(notification.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.UPDATE_CACHE) {


                        if (dirtyEventColumnMapper) {

                            dirtyEventColumnMapper = false;
                            // Reads the file back rather than encoding the in-memory map, so the
                            // observer receives the same compressed bytes that were persisted. The
                            // read blocks the handler's thread until the file is loaded.
                            HAConstants.notifyObserver(new JsonObject().put("cache.name", "event-columns").put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "event-columns")));

                        }

                        if (dirtyIndexableColumnMapper) {

                            dirtyIndexableColumnMapper = false;
                            HAConstants.notifyObserver(new JsonObject().put("cache.name", "indexable-columns").put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "indexable-columns")));

                        }


                        if (dirtyCategory) {

                            dirtyCategory = false;
                            HAConstants.notifyObserver(new JsonObject().put("cache.name", "event-categories").put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "event-categories")));

                        }

                        // Each dirty flag is cleared before its read. If a read throws, the flags
                        // checked after it in this handler stay set and are sent on the next
                        // notification.
                        if (dirtyMetricColumnMapper) {

                            dirtyMetricColumnMapper = false;

                            HAConstants.notifyObserver(new JsonObject().put("cache.name", "metric-columns").put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "metric-columns")));
                        }
                    }


                } catch (Exception exception) {
                    LOGGER.error(exception);
                }

            });

            // Batches any number of updates from the last 10 seconds into a single compressed
            // write per catalogue. A catalogue that has not changed is not rewritten.
            vertx.setPeriodic(10 * 1000, timer -> {

                try {

                    if (eventColumnMapperUpdated) {

                        eventColumnMapperUpdated = false;
                        // Setting the dirty flag here marks the file as written but not yet sent
                        // to HA. The next UPDATE_CACHE notification picks it up.
                        dirtyEventColumnMapper = true;
                        vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "event-columns", Buffer.buffer(CodecUtil.compress(eventColumns.encode().getBytes())));

                    }
                    if (indexableColumnMapperUpdated) {

                        indexableColumnMapperUpdated = false;
                        dirtyIndexableColumnMapper = true;
                        vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "indexable-columns", Buffer.buffer(CodecUtil.compress(indexableColumns.encode().getBytes())));

                    }
                    if (metricColumnMapperUpdated) {

                        metricColumnMapperUpdated = false;
                        dirtyMetricColumnMapper = true;
                        vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "metric-columns", Buffer.buffer(CodecUtil.compress(metricColumns.encode().getBytes())));

                    }
                    if (categoryUpdated) {

                        categoryUpdated = false;
                        dirtyCategory = true;
                        // Categories are copied into a list so that JsonArray can encode them,
                        // then compressed the same way as the column files.
                        vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "event-categories", Buffer.buffer(CodecUtil.compress(new JsonArray(new ArrayList<>(eventCategories)).encode().getBytes())));

                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }


            });
            //cache consumers

            MessageConsumer<Object> indexableColumnQueryConsumer = vertx.eventBus().localConsumer("indexable.column.query", message -> {

                // Answers which columns are indexable for a list of "<plugin id>-<category>"
                // entries under "plugin.id". The result is a de-duplicated union across all
                // entries.
                JsonObject request = (JsonObject) message.body();

                try {


                    // An empty request falls through without a reply.
                    if (!request.isEmpty()) {
                        Set<String> columns = new HashSet<>();

                        JsonArray pluginIds = request.getJsonArray("plugin.id");

                        for (int index = 0; index < pluginIds.size(); index++) {

                            // Index 0 holds the numeric plugin id and index 1 the category. The
                            // category is read only in the event-column fallback below.
                            String[] pluginEventCategory = pluginIds.getString(index).split("-");

                            // Correlated metric entries add no columns at all.
                            if (CommonUtil.getInteger(pluginEventCategory[0]) == DatastoreConstants.PluginId.CORRELATED_METRIC.getName()) {
                                continue;
                            } else if (CommonUtil.getInteger(pluginEventCategory[0]) == DatastoreConstants.PluginId.GENERIC_LOG_EVENT.getName() || CommonUtil.getInteger(pluginEventCategory[0]) == DatastoreConstants.PluginId.LOG_EVENT_STAT.getName()) {

                                // Log event and log statistic entries always get the same four
                                // event columns and skip the catalogue lookup.
                                columns.add("event.source");
                                columns.add("event.category");
                                columns.add("event.source.type");
                                columns.add("event.severity");

                                continue;
                            } else if (CommonUtil.getInteger(pluginEventCategory[0]) == DatastoreConstants.PluginId.FLOW_EVENT.getName()) {

                                // Flow entries get event.source plus the fixed flow indexable
                                // list.
                                columns.add("event.source");
                                columns.addAll(FlowEngineConstants.FLOW_INDEXABLE_COLUMNS.getList());

                                continue;
                            }

                            // Builds the indexableColumns key. For example "12-Web Access" becomes
                            // "12-web.access".
                            String plugin = pluginIds.getString(index).replace(" ", ".").toLowerCase();

                            // Any id numerically above LOG_EVENT's id gets the four common event
                            // columns in addition to the catalogue lookup that follows.
                            if (CommonUtil.getInteger(pluginEventCategory[0]) > DatastoreConstants.PluginId.LOG_EVENT.getName()) {

                                columns.add("event.source");
                                columns.add("event.category");
                                columns.add("event.source.type");
                                columns.add("event.severity");
                            }

                            // A non-empty learned list for this plugin key is used first.
                            // Otherwise the code scans every event column whose mapper lists this
                            // numeric plugin id and whose "mapper.event.category" equals the
                            // entry's category, ignoring case.
                            if (indexableColumns.containsKey(plugin) && indexableColumns.getValue(plugin) != null && !indexableColumns.getJsonArray(plugin).isEmpty()) {

                                columns.addAll(indexableColumns.getJsonArray(plugin).getList());

                            } else {
                                //case from plugin add column from event columns.
                                for (var column : eventColumns.getMap().entrySet()) {
                                    // Values in the backing map can be a JsonObject or a plain Map
                                    // after loading from JSON. mapFrom turns either form into a
                                    // JsonObject so the mapper fields can be read the same way.
                                    JsonObject value = JsonObject.mapFrom(column.getValue());

                                    if (value.getJsonArray("mapper.plugin.ids").contains(CommonUtil.getInteger(pluginEventCategory[0])) && value.getString("mapper.event.category").equalsIgnoreCase(pluginEventCategory[1])) {

                                        columns.add(column.getKey());
                                    }


                                }


                            }
                        }

                        // These three names are removed after all entries are merged, so they
                        // never appear in a reply even if a catalogue lists them.
                        columns.remove("event");
                        columns.remove("event.pattern.id");
                        columns.remove("message");

                        // The reply is a list built from a HashSet, so its order is not defined.
                        message.reply(new JsonObject().put("result", new ArrayList<>(columns)));


                    }
                } catch (Exception exception) {
                    // Any exception, for example a missing "plugin.id" or an entry without "-"
                    // that then gets read at index 1, fails the request with code -1.
                    message.fail(-1, exception.getMessage());
                    LOGGER.error(exception);
                }


            });
            indexableColumnQueryConsumer.exceptionHandler(LOGGER::error);

            MessageConsumer<Object> columnMapperUpdateConsumer = vertx.eventBus().localConsumer("column.mapper.update", message -> {


                try {

                    JsonObject request = (JsonObject) message.body();

                    // The type is compared case-insensitively with the enum names. Types other
                    // than the two column updates are ignored. The "mapper" string is split on '§'
                    // with limit -1 so trailing empty tokens keep their positions.
                    if (request.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_EVENT_COLUMN.name())) {

                        //event column.

                        update(eventColumns, request.getString("mapper").split("\u00a7", -1), false);


                        // Only the flag is set here. The 10-second timer persists the change, and
                        // HA sees it after the next UPDATE_CACHE notification.
                        eventColumnMapperUpdated = true;
                    } else if (request.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_METRIC_COLUMN.name())) {
                        // metric column.

                        update(metricColumns, request.getString("mapper").split("\u00a7", -1), true);


                        metricColumnMapperUpdated = true;
                    }

                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            });
            columnMapperUpdateConsumer.exceptionHandler(LOGGER::error);

            MessageConsumer<Object> eventColumnMapperQueryConsumer = vertx.eventBus().localConsumer("event.column.mapper.query", message -> {

                try {

                    // Replies with the whole event column catalogue under the key "event-columns".
                    message.reply(new JsonObject().put("event-columns", eventColumns));

                } catch (Exception exception) {

                    message.fail(-1, exception.getMessage());
                    LOGGER.error(exception);
                }

            });
            eventColumnMapperQueryConsumer.exceptionHandler(LOGGER::error);

            MessageConsumer<Object> metricColumnMapperQueryConsumer = vertx.eventBus().localConsumer("metric.column.mapper.query", message -> {

                try {


                    // Replies with the whole metric column catalogue under the key
                    // "metric-columns".
                    message.reply(new JsonObject().put("metric-columns", metricColumns));
                } catch (Exception exception) {
                    message.fail(-1, exception.getMessage());
                    LOGGER.error(exception);
                }
            });
            metricColumnMapperQueryConsumer.exceptionHandler(LOGGER::error);

            MessageConsumer<Object> eventCategoryUpdateConsumer = vertx.eventBus().localConsumer("event.category.update", message -> {

                try {

                    // The body must be a String. Empty strings and categories already known are
                    // ignored, so the flag is raised, and the file later rewritten, only for
                    // genuinely new categories.
                    if (!((String) message.body()).isEmpty() && !eventCategories.contains((String) message.body())) {

                        eventCategories.add((String) message.body());
                        categoryUpdated = true;
                    }

                } catch (Exception exception) {

                    message.fail(-1, exception.getMessage());
                    LOGGER.error(exception);
                }
            });
            eventCategoryUpdateConsumer.exceptionHandler(LOGGER::error);

            MessageConsumer<Object> indexableColumnUpdateConsumer = vertx.eventBus().localConsumer("indexable.column.update", message -> {


                // Expects "event.context" to map each plugin key to an object whose keys are
                // column names. Each new column name is appended to that plugin's indexable list.
                JsonObject request = (JsonObject) message.body();

                try {

                    if (!request.isEmpty()) {

                        for (var pluginIdContext : request.getJsonObject("event.context").getMap().entrySet()) {

                            // Creates the plugin's array directly in the backing map, so the
                            // getJsonArray calls below read and change that stored array.
                            indexableColumns.getMap().computeIfAbsent(pluginIdContext.getKey(), key -> new JsonArray());

                            for (var context : JsonObject.mapFrom(pluginIdContext.getValue()).getMap().entrySet()) {

                                // The contains check keeps each list free of duplicates. The flag
                                // is raised only when something is actually added, so repeated
                                // contexts do not cause rewrites.
                                if (!indexableColumns.getJsonArray(pluginIdContext.getKey()).contains(context.getKey())) {

                                    indexableColumns.getJsonArray(pluginIdContext.getKey()).add(context.getKey());

                                    indexableColumnMapperUpdated = true;
                                }
                            }
                        }
                    }
                } catch (Exception exception) {

                    message.fail(-1, exception.getMessage());
                    LOGGER.error(exception);
                }

            });
            indexableColumnUpdateConsumer.exceptionHandler(LOGGER::error);

            // Write addresses take the form "datastore.write.<category name>". Per-UUID routers
            // append ".<uuid>", and HA copies prefix "remote-".
            String remoteType = "remote-";
            String metricType = "datastore.write." + DatastoreConstants.DatastoreCategory.METRIC.getName();
            String eventType = "datastore.write." + DatastoreConstants.DatastoreCategory.EVENT.getName();
            String availabilityType = "datastore.write." + DatastoreConstants.DatastoreCategory.AVAILABILITY.getName();

            // Registers a remote event processor. It starts metric, event and availability routers
            // addressed "<write address>.<uuid>", then records the UUID so the fan-out consumers
            // begin forwarding to it.
            MessageConsumer<Object> registerConsumer = vertx.eventBus().localConsumer("datastore.register", message -> {

                String uuid = ((JsonObject) message.body()).getString("remote.event.processor.uuid");

                // An empty UUID or one already in `items` is ignored. A missing UUID would throw
                // on isEmpty, and no exception handler inside this lambda catches it.
                if (!uuid.isEmpty() && !items.containsKey(uuid)) {

                    LOGGER.info(String.format("%s  : %s datastore registration event received...", uuid, ((JsonObject) message.body()).getString("remote.event.processor.installation.mode")));

                    // The three starts are chained with compose, so each begins only after the
                    // previous one succeeds. The first failure skips the rest and arrives in
                    // onComplete as a failed result.
                    Bootstrap.startEngine(new LocalEventRouter(metricType + "." + uuid, "event.timestamp", METRIC_DATASTORE_WORKER_INSTANCES, MetricDatastore.class.getCanonicalName(), true, false, EventBusConstants.EventRouter.DYNAMIC), MetricDatastore.class.getSimpleName() + " " + uuid, null).compose(handle -> Bootstrap.startEngine(new LocalEventRouter(eventType + "." + uuid, "event.timestamp", EVENT_DATASTORE_WORKER_INSTANCES, EventDatastore.class.getCanonicalName(), true, false, EventBusConstants.EventRouter.DYNAMIC), EventDatastore.class.getSimpleName() + " " + uuid, null)).compose(handle -> Bootstrap.startEngine(new LocalEventRouter(availabilityType + "." + uuid, "event.timestamp", AVAILABILITY_DATASTORE_WORKER_INSTANCES, AvailabilityDatastore.class.getCanonicalName(), true, false, EventBusConstants.EventRouter.DYNAMIC), AvailabilityDatastore.class.getSimpleName() + " " + uuid, null)).onComplete(result -> {

                        if (result.succeeded()) {

                            // The UUID is recorded only when all three routers have started. After
                            // a failure the UUID stays unregistered and can be registered again.
                            items.put(uuid, ((JsonObject) message.body()).getString("remote.event.processor.installation.mode"));


                            // In primary, secondary and failover modes a second set of routers is
                            // started on the "remote-" prefixed addresses. Their outcome is only
                            // logged and does not affect `items`.
                            if (Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name()) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.FAILOVER.name())) {

                                Bootstrap.startEngine(new LocalEventRouter(remoteType + metricType + "." + uuid, "event.timestamp", METRIC_DATASTORE_WORKER_INSTANCES, MetricDatastore.class.getCanonicalName(), true, false, EventBusConstants.EventRouter.DYNAMIC), "remote-" + MetricDatastore.class.getSimpleName() + " " + uuid, null).compose(handle -> Bootstrap.startEngine(new LocalEventRouter(remoteType + eventType + "." + uuid, "event.timestamp", EVENT_DATASTORE_WORKER_INSTANCES, EventDatastore.class.getCanonicalName(), true, false, EventBusConstants.EventRouter.DYNAMIC), "remote-" + EventDatastore.class.getSimpleName() + " " + uuid, null)).compose(handle -> Bootstrap.startEngine(new LocalEventRouter(remoteType + availabilityType + "." + uuid, "event.timestamp", AVAILABILITY_DATASTORE_WORKER_INSTANCES, AvailabilityDatastore.class.getCanonicalName(), true, false, EventBusConstants.EventRouter.DYNAMIC), "remote-" + AvailabilityDatastore.class.getSimpleName() + " " + uuid, null)).onComplete(asyncResult -> {

                                    if (asyncResult.succeeded()) {
                                        LOGGER.info(String.format("%s remote datastore registration event completed...", uuid));
                                    }
                                });
                            }
                            LOGGER.info(String.format("%s datastore registration event completed...", uuid));
                        } else {
                            LOGGER.error(result.cause());
                        }
                    });
                }
            });
            registerConsumer.exceptionHandler(LOGGER::error);

            MessageConsumer<Object> metricConsumer = vertx.eventBus().localConsumer(metricType, message -> {

                // Each message body is a byte array. The event timestamp is read from the bytes
                // and the whole body is compressed once per registered UUID, then sent to that
                // UUID's router with a SAVE sync operation. With nothing registered, the message
                // is dropped.
                items.keySet().forEach(key -> vertx.eventBus().send(metricType + "." + key, new JsonObject().put("ha.sync.operation", HAConstants.HASyncOperation.SAVE.getName()).put("event.timestamp", ByteUtil.readLongValue((byte[]) message.body())).put("event.context", CodecUtil.compress((byte[]) message.body()))));


            });
            metricConsumer.exceptionHandler(LOGGER::error);

            MessageConsumer<Object> eventConsumer = vertx.eventBus().localConsumer(eventType, message -> {

                // Same fan-out as the metric consumer, targeting the per-UUID event routers.
                items.keySet().forEach(key -> vertx.eventBus().send(eventType + "." + key, new JsonObject().put("ha.sync.operation", HAConstants.HASyncOperation.SAVE.getName()).put("event.timestamp", ByteUtil.readLongValue((byte[]) message.body())).put("event.context", CodecUtil.compress((byte[]) message.body()))));

            });

            eventConsumer.exceptionHandler(LOGGER::error);

            MessageConsumer<Object> availabilityConsumer = vertx.eventBus().localConsumer(availabilityType, message -> {

                // Same fan-out as the metric consumer, targeting the per-UUID availability
                // routers.
                items.keySet().forEach(key -> vertx.eventBus().send(availabilityType + "." + key, new JsonObject().put("ha.sync.operation", HAConstants.HASyncOperation.SAVE.getName()).put("event.timestamp", ByteUtil.readLongValue((byte[]) message.body())).put("event.context", CodecUtil.compress((byte[]) message.body()))));

            });

            availabilityConsumer.exceptionHandler(LOGGER::error);

            // Only a primary node answers secondary sync requests, polls other app nodes and
            // tracks HA acknowledgements.
            if (Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {

                // For a registered datastore UUID, tags the request and notifies both the local
                // and the "remote-" worker instances of the matching category. Unknown UUIDs are
                // only logged.
                MessageConsumer<Object> consumer = vertx.eventBus().localConsumer("ha.datastore.secondary.sync", message -> {


                    JsonObject request = (JsonObject) message.body();

                    String datastoreUUID = request.getString("datastore.uuid");

                    if (items.containsKey(datastoreUUID)) {

                        request.put("remote.event.processor.uuid", datastoreUUID).put("event.type", "ha.datastore.secondary.sync");

                        // Objects.equals is used because getInteger returns null when the category
                        // is absent; such a request then matches no branch and nothing is sent.
                        if (Objects.equals(request.getInteger("datastore.category"), DatastoreConstants.DatastoreCategory.METRIC.getName())) {

                            send(remoteType, metricType, request, METRIC_DATASTORE_WORKER_INSTANCES);

                        } else if (Objects.equals(request.getInteger("datastore.category"), DatastoreConstants.DatastoreCategory.EVENT.getName())) {

                            send(remoteType, eventType, request, EVENT_DATASTORE_WORKER_INSTANCES);

                        } else if (Objects.equals(request.getInteger("datastore.category"), DatastoreConstants.DatastoreCategory.AVAILABILITY.getName())) {

                            send(remoteType, availabilityType, request, AVAILABILITY_DATASTORE_WORKER_INSTANCES);

                        }

                    } else {
                        LOGGER.info(String.format("datastore item does not exist , uuid : %s "
                                , datastoreUUID));
                    }
                });

                consumer.exceptionHandler(LOGGER::error);

                // On the configured poll interval, asks every app processor other than this node
                // and other than primaries for a READ sync of the event category of each
                // registered datastore.
                vertx.setPeriodic(MotadataConfigUtil.getDatastorePollTimerSeconds(), handler -> {


                    JsonArray appProcessors = RemoteEventProcessorConfigStore.getStore().getItemsByValue("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name());


                    if (!appProcessors.isEmpty()) {

                        for (int index = 0; index < appProcessors.size(); index++) {

                            // Requests are sent through "publication", one per app node per
                            // registered UUID, so two eligible nodes and three registered UUIDs
                            // produce six requests on each tick.
                            JsonObject appNode = appProcessors.getJsonObject(index);

                            // no need for primary event processor.


                            if (!appNode.getString("remote.event.processor.uuid").equalsIgnoreCase(Bootstrap.getRegistrationId()) && !appNode.getString("remote.event.processor.installation.mode").equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {


                                if (CommonUtil.debugEnabled()) {

                                    LOGGER.debug(String.format("request send to %s : %s , uuid %s for updated event", appNode.getString("remote.event.processor.type"), appNode.getString("remote.event.processor.installation.mode"), appNode.getString("remote.event.processor.uuid")));

                                }


                                items.keySet().forEach(key -> {


                                    JsonObject request = new JsonObject().put("remote.event.processor.uuid", appNode.getString("remote.event.processor.uuid")).put("event.topic", "remote.event.processor ").put("event.type", "ha.datastore.secondary.sync").put("datastore.uuid", key).put("ha.sync.operation", HAConstants.HASyncOperation.READ.getName()).put("datastore.category", DatastoreConstants.DatastoreCategory.EVENT.getName());


                                    vertx.eventBus().send("publication", request);


                                    if (CommonUtil.traceEnabled())
                                        LOGGER.trace(String.format("requesting for datastore event category to %s ", key));

                                });


                            }
                        }
                    }

                });

                // Runs the same loop as the timer above, but sends two requests per UUID: one for
                // the metric category and one for the availability category.
                vertx.setPeriodic(MotadataConfigUtil.getDatastorePollTimerSeconds(), handler -> {


                    JsonArray appProcessors = RemoteEventProcessorConfigStore.getStore().getItemsByValue("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name());


                    if (!appProcessors.isEmpty()) {

                        for (int index = 0; index < appProcessors.size(); index++) {

                            JsonObject appNode = appProcessors.getJsonObject(index);

                            // no need for primary event processor.


                            if (!appNode.getString("remote.event.processor.uuid").equalsIgnoreCase(Bootstrap.getRegistrationId()) && !appNode.getString("remote.event.processor.installation.mode").equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {


                                if (CommonUtil.debugEnabled()) {

                                    LOGGER.debug(String.format("request send to %s : %s , uuid %s for updated event", appNode.getString("remote.event.processor.type"), appNode.getString("remote.event.processor.installation.mode"), appNode.getString("remote.event.processor.uuid")));

                                }


                                items.keySet().forEach(key -> {


                                    JsonObject request = new JsonObject().put("remote.event.processor.uuid", appNode.getString("remote.event.processor.uuid")).put("event.topic", "remote.event.processor ").put("event.type", "ha.datastore.secondary.sync").put("datastore.uuid", key).put("ha.sync.operation", HAConstants.HASyncOperation.READ.getName()).put("datastore.category", DatastoreConstants.DatastoreCategory.METRIC.getName());


                                    vertx.eventBus().send("publication", request);


                                    // The request variable is reassigned to a fresh object rather
                                    // than changed in place, so the metric request already handed
                                    // to the event bus is not altered.
                                    request = new JsonObject().put("remote.event.processor.uuid", appNode.getString("remote.event.processor.uuid")).put("event.topic", "remote.event.processor ").put("event.type", "ha.datastore.secondary.sync").put("datastore.uuid", key).put("ha.sync.operation", HAConstants.HASyncOperation.READ.getName()).put("datastore.category", DatastoreConstants.DatastoreCategory.AVAILABILITY.getName());


                                    vertx.eventBus().send("publication", request);

                                    if (CommonUtil.traceEnabled())
                                        LOGGER.trace(String.format("requesting for datastore metric/availability category to %s ", key));

                                });

                            }
                        }
                    }

                });

                // Only an acknowledgement whose sync type resolves to CONFIG marks the bootstrap
                // sync as done. All other types are only logged when debug is on.
                vertx.eventBus().localConsumer("ha.acknowledgement", message -> {

                    JsonObject request = (JsonObject) message.body();

                    if (CommonUtil.debugEnabled()) {
                        LOGGER.debug(String.format("ack received for %s ", CommonUtil.getByteValue(request.getValue("ha.sync.type"))));
                    }
                    if (HAConstants.HASyncType.valueOfName(CommonUtil.getByteValue(request.getValue("ha.sync.type"))) == HAConstants.HASyncType.CONFIG) {

                        Bootstrap.setSyncDone(Boolean.TRUE);

                    }
                });
            } else if (Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.FAILOVER.name())) {

                // On secondary and failover nodes, a sync request goes to the "remote-" router of
                // its category for the UUID in the request. A request with an unmatched or missing
                // category is dropped.
                vertx.eventBus().localConsumer("ha.datastore.secondary.sync", message -> {
                    JsonObject request = (JsonObject) message.body();


                    if (CommonUtil.traceEnabled())
                        LOGGER.trace(String.format(" datastore uuid %s , category %s received from %s ", request.getString("remote.event.processor.uuid"), request.getString("datastore.category"), request.getString("remote.event.processor.installation.mode")));


                    if (Objects.equals(request.getInteger("datastore.category"), DatastoreConstants.DatastoreCategory.METRIC.getName())) {

                        vertx.eventBus().send(remoteType + metricType + "." + request.getString("remote.event.processor.uuid"), request);
                    } else if (Objects.equals(request.getInteger("datastore.category"), DatastoreConstants.DatastoreCategory.EVENT.getName())) {


                        vertx.eventBus().send(remoteType + eventType + "." + request.getString("remote.event.processor.uuid"), request);


                    } else if (Objects.equals(request.getInteger("datastore.category"), DatastoreConstants.DatastoreCategory.AVAILABILITY.getName())) {

                        vertx.eventBus().send(remoteType + availabilityType + "." + request.getString("remote.event.processor.uuid"), request);
                    }
                });

            }


        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        // The promise completes even when setup threw, so a caller cannot tell a failed start from
        // a clean one.
        promise.complete();
    }

    /**
     * Reads config/event-categories as compressed JSON. The stored bytes go through
     * CodecUtil.toBytes before parsing, matching the timer, which writes CodecUtil.compress
     * output. A missing file is created empty, and an empty file is skipped, leaving the set
     * empty.
     */
    private void loadCategories() {

        try {

            File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "event-categories");

            if (file.exists()) {

                Buffer categories = vertx.fileSystem().readFileBlocking(file.getPath());

                if (categories != null && categories.getBytes().length > 0) {

                    // CommonUtil.getString converts each element to a String before it is added,
                    // so the set holds only strings.
                    new JsonArray(Buffer.buffer(CodecUtil.toBytes(categories.getBytes()))).forEach(category -> eventCategories.add(CommonUtil.getString(category)));

                    LOGGER.info("loaded event categories");
                }

            } else
                vertx.fileSystem().createFileBlocking(file.getPath());


        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Reads a compressed JSON object from config/<fileName> and merges it into `columns`. Keys
     * already in `columns` are overwritten by the file's entries. A missing file is created empty,
     * and an empty file leaves `columns` unchanged.
     */
    private void loadColumns(JsonObject columns, String fileName) {

        try {

            File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + fileName);

            if (file.exists()) {

                Buffer value = vertx.fileSystem().readFileBlocking(file.getPath());

                if (value != null && value.getBytes().length > 0) {
                    // Parsing or decoding errors are caught below and logged, so a corrupt file
                    // leaves that catalogue empty rather than stopping start-up.
                    columns.mergeIn(new JsonObject(Buffer.buffer(CodecUtil.toBytes(value.getBytes()))));

                    LOGGER.info(String.format("%s loaded from the backup file...", fileName));
                }
            } else {
                vertx.fileSystem().createFileBlocking(file.getPath());
            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }


    /**
     * Merges one '§'-separated mapper line into the given catalogue. Token 0 is the data category,
     * token 1 the plugin id, and token 3 the status (used for metrics) or the correlated flag. For
     * events token 4 is the category; for metrics it is the duration. The column name is taken
     * from the MetricWriterOrdinal.COLUMN position for both kinds.
     */
    private void update(JsonObject columns, String[] mapperTokens, boolean metric) {

        try {

            // The column is lower-cased, so names that differ only in case share one mapper.
            String column = mapperTokens[DatastoreConstants.MetricWriterOrdinal.COLUMN.ordinal()].toLowerCase();

            boolean storeAsString = false;

            if (!columns.containsKey(column))
                columns.put(column, new JsonObject());

            JsonObject mapper = columns.getJsonObject(column);

            // The default array becomes part of the mapper only through the put below when the
            // plugin id is new. If the id is already present, the stored array is left as is.
            JsonArray pluginIds = mapper.getJsonArray("mapper.plugin.ids", new JsonArray(new ArrayList<>(1)));

            if (!pluginIds.contains(CommonUtil.getInteger(mapperTokens[1])))
                mapper.put("mapper.plugin.ids", pluginIds.add(CommonUtil.getInteger(mapperTokens[1])));

            // As with plugin ids, the default array is stored only if a data category is added
            // further down.
            JsonArray dataTypes = mapper.getJsonArray("mapper.data.categories", new JsonArray(new ArrayList<>(1)));

            if (metric) {

                // Token 3 always overwrites the status, so the last metric update decides it.
                mapper.put("mapper.status", mapperTokens[3]);


                /*
                 * Id, uptime, version, state and time like columns with status "no" are stored as strings.
                 */

                if (mapper.getString("mapper.status").equalsIgnoreCase("no")) {
                    // For example, a metric column "system.uptime" with status "no" is recorded
                    // with the STRING data category instead of the category in token 0.
                    if (column.endsWith(".id") || column.endsWith(".uptime") || column.endsWith(".version") || column.endsWith(".state") ||
                            column.endsWith(".status") || column.endsWith(".creation.time.seconds") || column.endsWith(".uptime.sec") || column.endsWith(".uptime.seconds") ||
                            column.endsWith(".time.seconds") || column.endsWith(".started.time")) {

                        storeAsString = true;

                    }
                }
            }

            // Tested after the plugin id was added above, so a correlated metric plugin's token 3
            // is also stored as "mapper.correlated".
            if (pluginIds.contains(DatastoreConstants.PluginId.CORRELATED_METRIC.getName())) {

                mapper.put("mapper.correlated", mapperTokens[3]);

            }
            /*
             * Adding plugin category if event.
             */

            if (!metric && mapperTokens.length > 4) {

                // Event mappers take their category from token 4 only when the line has more than
                // four tokens. Otherwise any earlier category stays.
                mapper.put("mapper.event.category", mapperTokens[4]);

            }


            /*
             *  Adding duration for metric mapper.
             */

            if (metric && mapperTokens.length > 4) {

                // For metric mappers, token 4 is the duration and replaces any earlier value.
                mapper.put("mapper.duration", mapperTokens[4]);
            }


            // Data categories accumulate rather than being replaced. A column reported as numeric
            // once and as string later keeps both categories, each listed once.
            if (!dataTypes.contains(storeAsString ? CommonUtil.getInteger(DatastoreConstants.DataCategory.STRING.getName()) : CommonUtil.getInteger(mapperTokens[0]))) {

                if (storeAsString)
                    mapper.put("mapper.data.categories", dataTypes.add(CommonUtil.getInteger(DatastoreConstants.DataCategory.STRING.getName())));

                else
                    mapper.put("mapper.data.categories", dataTypes.add(CommonUtil.getInteger(mapperTokens[0])));

            }

            // Instance columns carry "~". For example "interface~in.packets" gets mapper.instance
            // "interface".
            if (column.contains("~"))
                mapper.put("mapper.instance", column.split("~")[0].toLowerCase());

            /*
             * Correlated columns keep their group.
             */

            if (mapper.containsKey("mapper.correlated") && mapper.getString("mapper.correlated").equalsIgnoreCase("yes"))
                mapper.put("mapper.group", mapperTokens[DatastoreConstants.EventWriterOrdinal.GROUP.ordinal()]);

            /*
             * updating or adding flag if column is shadow counter.
             */
            if (shadowCounters.contains(column)) {

                // The flag is only ever added here and never removed, so a mapper stays tagged
                // even if the counter later leaves the shadow list.
                mapper.put("mapper.shadow.counter", "yes");
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Reads db-files/shadow-counters.json as plain, uncompressed JSON. The object's values, not
     * its keys, become the counter names. A missing file is created empty.
     */
    private void loadShadowCounters(Set<String> counters) {
        try {

            File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "shadow-counters.json");

            if (file.exists()) {

                Buffer buffer = vertx.fileSystem().readFileBlocking(file.getPath());

                if (buffer != null && buffer.getBytes().length > 0) {
                    // Every value is converted to a String before it is added, so non-string
                    // values end up in the set in string form.
                    new JsonObject(buffer).getMap().forEach((key, value) -> counters.add(CommonUtil.getString(value)));

                    LOGGER.info("shadow-counters.json is Loaded...");
                }
            } else {
                vertx.fileSystem().createFileBlocking(file.getPath());
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }


    /**
     * Notifies every numbered worker of one datastore category on both the local and the "remote-"
     * router. For example, with two workers and UUID u, it sends u to "<write>.u.1.active",
     * "remote-<write>.u.1.active", "<write>.u.2.active" and "remote-<write>.u.2.active".
     */
    private void send(String remoteType, String toSend, JsonObject request, int workerInstances) {

        for (int index = 1; index <= workerInstances; index++) {

            // The loop runs from 1 to workerInstances inclusive, so the instance numbers start at
            // 1 and a count of zero sends nothing.
            vertx.eventBus().send(toSend + "." + request.getString("remote.event.processor.uuid") + "." + index + ".active", request.getString("remote.event.processor.uuid"));
            vertx.eventBus().send(remoteType + toSend + "." + request.getString("remote.event.processor.uuid") + "." + index + ".active", request.getString("remote.event.processor.uuid"));
        }
    }

    /**
     * Nothing is released here. Vert.x unregisters this verticle's consumers and cancels its
     * timers when the verticle is undeployed, and the catalogue files keep whatever the timer last
     * wrote.
     */
    @Override
    public void stop(Promise<Void> promise) throws Exception {
        promise.complete();
    }
}
