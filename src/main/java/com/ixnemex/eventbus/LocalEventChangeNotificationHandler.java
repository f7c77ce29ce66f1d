/*
 * Consumes local change notifications from an EventEngine on the address
 * "change.local.notification" and, for each notification type, changes rows through the config
 * database service and refreshes the matching in-memory config store. Handlers send the original
 * event to a fixed reply topic when their work ends, on success, on failure and on a caught
 * exception, so the sender gets one answer per event. Object additions go through log parser
 * assignment, qualified group computation and metric plugin provisioning, and the computed groups
 * are passed along inside the event itself. Dependency mapper events go through provisionInstance,
 * and log parser assignment sends follow-up ADD_EVENT_SOURCE and UPDATE_EVENT_SOURCE events back
 * to this same address. Nested database and store callbacks are chained with Promise and Future,
 * so the reply waits for them.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.api.APIUtil;
import com.ixnemex.api.DependencyMapper;
import com.ixnemex.api.Group;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.log.LogEngineConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.ArtifactConfigStore;
import com.ixnemex.store.AuthTokenConfigStore;
import com.ixnemex.store.CustomMonitoringFieldConfigStore;
import com.ixnemex.store.DependencyMapperConfigStore;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.FlowSamplingRateConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.LogParserConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPluginConfigStore;
import com.ixnemex.store.NetworkServiceCacheStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Verticle that owns one EventEngine; the engine is built in start and released in stop, and every
 * case of the switch below runs inside that engine's handler.
 */
public class LocalEventChangeNotificationHandler extends AbstractVerticle
{
    private static final Logger LOGGER = new Logger(LocalEventChangeNotificationHandler.class, "event-bus", "Local Event Change Notification Handler");

    /**
     * Engine that delivers events to the handler; created in start and used again in stop, so stop
     * must follow a start that got past its assignment.
     */
    private EventEngine eventEngine;
    /**
     * Address that receives each finished event; it is set in start before the engine is built,
     * because every handler lambda reads it when it replies.
     */
    private String replyTopic;

    @Override
    public void start(Promise<Void> startPromise) throws Exception
    {
        // Assigned first so that no reply can read a null topic, even from an event delivered as
        // soon as the engine starts.
        replyTopic = "change.local.notification.reply";

        // The engine listens on "change.local.notification", the same address that
        // assignLogParsers and unassignLogParsers send to, so the follow-up events they create are
        // handled by this same switch. It is set up with a persisted offset, blocking delivery and
        // an event queue size of one.
        eventEngine = new EventEngine().setEventType("change.local.notification").setPersistEventOffset(true)
                .setBlockingEvent(true).setEventQueueSize(1).setLogger(LOGGER).setEventHandler(eventData -> {

                    try
                    {
                        // Enum.valueOf throws IllegalArgumentException for an unknown name and
                        // NullPointerException when the type field is missing; both land in the
                        // outer catch, which logs and still replies.
                        switch (EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type"))) {
                            
                            // Finds the monitored object either by agent id, when the event
                            // carries object.agent, or through the metric named by id, and then
                            // attaches matching log parsers to it. assignLogParsers sends the
                            // reply here because the event is passed as its last argument.
                            case ADD_METRIC: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));
                                    // The agent path looks parsers up by object type alone,
                                    // whatever the object's category or vendor.
                                    if (eventData.containsKey("object.agent")) {
                                        final JsonObject object = ObjectConfigStore.getStore().getItemByAgentId(eventData.getLong("object.agent"));

                                        if (object != null) {
                                            assignLogParsers(LogParserConfigStore.getStore().getItemsByValue("log.parser.source.type", object.getString("object.type")), object, EventBusConstants.ChangeNotificationType.ADD_METRIC, eventData);
                                        } else {
                                            // With no object for the agent there is nothing to
                                            // assign, so the event is answered at once.
                                            vertx.eventBus().send(replyTopic, eventData);
                                        }
                                    } else {
                                        // Without object.agent the id in the event is read as a
                                        // metric id, and the object is reached through that
                                        // metric's metric.object field.
                                        final JsonObject metric = MetricConfigStore.getStore().getItem(eventData.getLong("id"));

                                        if (metric != null) {
                                            // Network metrics narrow the parsers by both source
                                            // type and vendor; for example a network metric of
                                            // type T on an object whose vendor is V keeps only
                                            // parsers with source type T and source vendor V,
                                            // while any other category matches on type alone.
                                            if (NMSConstants.Category.NETWORK.getName().equalsIgnoreCase(metric.getString("metric.category"))) {
                                                assignLogParsers(LogParserConfigStore.getStore().flatItemsByValue("log.parser.source.type", metric.getString("metric.type"), "log.parser.source.vendor", ObjectConfigStore.getStore().getItem(metric.getLong("metric.object")).getString("object.vendor")), ObjectConfigStore.getStore().getItem(metric.getLong("metric.object")), EventBusConstants.ChangeNotificationType.ADD_METRIC, eventData);
                                            } else {
                                                assignLogParsers(LogParserConfigStore.getStore().getItemsByValue("log.parser.source.type", metric.getString("metric.type")), ObjectConfigStore.getStore().getItem(metric.getLong("metric.object")), EventBusConstants.ChangeNotificationType.ADD_METRIC, eventData);
                                            }
                                        } else {
                                            // An unknown metric id ends the case with a reply and
                                            // no parser changes.
                                            vertx.eventBus().send(replyTopic, eventData);
                                        }
                                    }
                                } catch (Exception exception) {
                                    // Logging and replying here keeps one bad event from going
                                    // unanswered; the outer catch is not reached, because this
                                    // catch handles the exception first.
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // Handles a new object: it attaches log parsers, computes its
                            // qualified groups, and then provisions metric plugins for those
                            // groups. Only assignMetricPlugin replies on the normal path.
                            case ADD_OBJECT: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));
                                    final JsonObject object = ObjectConfigStore.getStore().getItem(eventData.getLong("id"));
                                    if(object != null) {
                                        // object.context is merged into the top level and then
                                        // removed, so keys such as object.vendor and object.type
                                        // are read directly by the parser and group code that
                                        // follows.
                                        if(object.containsKey("object.context")) {
                                            object.mergeIn(object.getJsonObject("object.context"));
                                            object.remove("object.context");
                                        }
                                        // Same category rule as ADD_METRIC: network objects match
                                        // parsers by type and vendor, all other objects by type
                                        // only.
                                        if(NMSConstants.Category.NETWORK.getName().equalsIgnoreCase(object.getString("object.category"))) {
                                                // The event argument is null so that
                                                // assignLogParsers does not reply; a second reply
                                                // would come on top of the one assignMetricPlugin
                                                // sends later.
                                                assignLogParsers(LogParserConfigStore.getStore().flatItemsByValue("log.parser.source.type", object.getString("object.type"), "log.parser.source.vendor", object.getString("object.vendor")), object, EventBusConstants.ChangeNotificationType.ADD_OBJECT, null);
                                        } else {
                                                assignLogParsers(LogParserConfigStore.getStore().getItemsByValue("log.parser.source.type", object.getString("object.type")), object, EventBusConstants.ChangeNotificationType.ADD_OBJECT, null);
                                            }
                                    }
                                    // Group assignment starts without waiting for the parser
                                    // futures. Its result is stored in eventData under
                                    // object.groups, which is where assignMetricPlugin reads it; a
                                    // failed computation stores null, and assignMetricPlugin then
                                    // just replies.
                                    assignQualifiedGroups(object).onComplete(result -> {
                                        assignMetricPlugin(object, eventData.put("object.groups", (result.succeeded() ? result.result() : null)));
                                    });
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // Re-provisions metric plugins for an existing object, using whatever
                            // object.groups the incoming event already carries; groups are not
                            // recomputed here.
                            case UPDATE_OBJECT: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    JsonObject object = ObjectConfigStore.getStore().getItem(eventData.getLong("id"));
                                    // The null check covers only the context merge; a null object
                                    // still goes to assignMetricPlugin, which replies without
                                    // provisioning when the object is null.
                                    if(object != null && object.containsKey("object.context")) {
                                    	object.mergeIn(object.getJsonObject("object.context"));
                                    	object.remove("object.context");
                                    }
                                    assignMetricPlugin(object, eventData);
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // Copies an agent's address details onto its object row: object.ip,
                            // object.host, and object.name stored as object.target. The store is
                            // refreshed only when the database update succeeds, and the reply is
                            // sent either way.
                            case UPDATE_AGENT: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    // event.context holds the agent record; its id is an agent id,
                                    // resolved to the object row on the next line.
                                    final JsonObject object = eventData.getJsonObject("event.context");
                                    final JsonObject targetObject = ObjectConfigStore.getStore().getItemByAgentId(object.getLong("id"));

                                    // A missing object for the agent throws here, and the case's
                                    // catch answers the event.
                                    LOGGER.info(String.format("updating agent object : %s", targetObject.encodePrettily()));

                                    Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", targetObject.getLong("id")), targetObject.put("object.ip", object.getString("object.ip")).put("object.host", object.getString("object.host")).put("object.target", object.getString("object.name")), eventData.containsKey("user.name") ? eventData.getString("user.name") : "admin", eventData.containsKey("remote.address") ? eventData.getString("remote.address") : "127.0.0.1", result -> {
                                        if (result.succeeded()) {
                                            ObjectConfigStore.getStore().updateItem(targetObject.getLong("id"));
                                            LOGGER.info(String.format("updated agent : %s", targetObject.getLong("id")));

                                            vertx.eventBus().send(replyTopic, eventData);
                                        } else {
                                            LOGGER.warn(String.format("failed to update agent : %s ", targetObject.getLong("id")));

                                            vertx.eventBus().send(replyTopic, eventData);
                                        }
                                    });
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // Cleans up after a deleted object. The deleted object's data arrives
                            // under "object", since its row may no longer be readable from the
                            // store. The case clears the network service cache entry, asks
                            // dependency consumers to drop links through child rows, and deletes
                            // every dependency mapper row in which the object's IP is a parent or
                            // a child.
                            case DELETE_OBJECT: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    final JsonObject object = eventData.getJsonObject("object");
                                    NetworkServiceCacheStore.getStore().deleteItem(eventData.getLong("id"));

                                    // The returned map must hold both "parents" and "children"
                                    // lists; if a key is absent the forEach below throws and the
                                    // catch replies.
                                    final Map<String, List<JsonObject>> mappersByRelation = DependencyMapperConfigStore.getStore().getItemsByObject(object.getString("object.ip"));
                                    final JsonArray identities = new JsonArray();

                                    // Parent rows are only gathered for deletion; no dependency
                                    // message is sent for them.
                                    mappersByRelation.get("parents").forEach( parent -> {
                                        identities.add(parent.getLong("id"));
                                    });

                                    for (JsonObject child : mappersByRelation.get("children")) {
                                        identities.add(child.getLong("id"));
                                        final JsonObject context = child.getJsonObject("dependency.mapper.context");

                                        if (context != null) {
                                            // One REMOVE_MULTIPLES message goes to "dependency."
                                            // plus each DependencyType name; with three types, one
                                            // child row with a context yields three messages.
                                            for (AIOpsConstants.DependencyType type : AIOpsConstants.DependencyType.values()) {
                                                // The level is chosen from the row's link layer: an
                                                // L2 link maps to DependencyLevel.SIX, and any other
                                                // value maps to FIVE.
                                                Bootstrap.vertx().eventBus().send("dependency." + type.getName(), new JsonObject().put("dependency.source", child.getString("dependency.mapper.parent")).put("dependency.type", type.getName()).put("dependency.operation", AIOpsConstants.DependencyOperation.REMOVE_MULTIPLES.getName()).put("dependency.filter", context.getString("dependency.mapper.parent.interface")).put("dependency.dependent.field", child.getString("dependency.mapper.child")).put("dependency.level", context.getString("dependency.mapper.link.layer").equalsIgnoreCase(DependencyMapper.DependencyMapperLinkLayer.L2.getName()) ? AIOpsConstants.DependencyLevel.SIX.getName() : AIOpsConstants.DependencyLevel.FIVE.getName()));
                                            }
                                        }
                                    }
                                    // With nothing gathered the database is not called and the
                                    // event is answered at once.
                                    if (!identities.isEmpty()) {
                                        Bootstrap.configDBService().deleteAll("dependency.mapper", new JsonObject().put("field", "id").put("value", identities), "admin", "127.0.0.1", result -> {
                                            // The store rows are removed inside the callback
                                            // without checking result.succeeded(), and the reply
                                            // follows directly.
                                            DependencyMapperConfigStore.getStore().deleteItems(identities);
                                            vertx.eventBus().send(replyTopic, eventData);
                                        });
                                    } else {
                                        vertx.eventBus().send(replyTopic, eventData);
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // Adds or removes an application group on an object. The group is
                            // found by a group.name equal to the event's metric.type, and only
                            // groups whose _type is "0" are considered. The first such group is
                            // the only one applied, because of the break below.
                            case ADD_APPLICATION:
                            case DELETE_APPLICATION:{
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    final JsonObject object = ObjectConfigStore.getStore().getItem(eventData.getLong("id"));

                                    if(object != null) {
                                        final JsonArray groups = object.getJsonArray("object.groups");
                                        final JsonArray configGroups = GroupConfigStore.getStore().getItemsByValue("group.name", eventData.getString("metric.type"));
                                        // Tracks whether a qualifying group was found; without it,
                                        // an object with no matching group would never get a
                                        // reply, since the reply is otherwise sent only from the
                                        // update callback.
                                        boolean handled = false;

                                        for (int index = 0; index < configGroups.size(); index++) {
                                            final JsonObject group = configGroups.getJsonObject(index);
                                            if (!group.getString("_type").equalsIgnoreCase("0")) {
                                                continue;
                                            }
                                            handled = true;
                                            if (eventData.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.DELETE_APPLICATION.name())) {
                                                LOGGER.info(String.format("application group %s removed from object %s", group.getString("group.name"), object.getString("object.name")));

                                                // JsonArray.remove(Object) drops only the first
                                                // equal element, matched with equals on the stored
                                                // value.
                                                groups.remove(group.getLong("id"));
                                            } else {
                                                // Adding only when absent keeps the group list free
                                                // of repeats, for example [3, 9] stays [3, 9] when
                                                // group 9 is added again.
                                                if (!groups.contains(group.getLong("id"))) {
                                                    LOGGER.info(String.format("application group %s added into object %s", group.getString("group.name"), object.getString("object.name")));

                                                    groups.add(group.getLong("id"));
                                                }
                                            }
                                            // Only object.groups is written; the reply waits for
                                            // the store refresh, whether the database update
                                            // succeeded or not.
                                            Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", object.getLong("id")), new JsonObject().put("object.groups", groups), "admin", "127.0.0.1", result -> {
                                                ObjectConfigStore.getStore().updateItem(object.getLong("id")).onComplete(updateResult -> {
                                                    vertx.eventBus().send(replyTopic, eventData);
                                                });
                                            });
                                            break;
                                        }
                                        if (!handled) {
                                            vertx.eventBus().send(replyTopic, eventData);
                                        }
                                    } else {
                                        vertx.eventBus().send(replyTopic, eventData);
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }
                            
                            // Records custom field values on an object. Blank names or values are
                            // dropped, field definitions are created for names not yet known, and
                            // the values are then written into the object's object.custom.fields,
                            // keyed by field id.
                            case ADD_METADATA_FIELDS: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));
                                    final JsonObject metadata = eventData.getJsonObject("metadata.fields");

                                    // Removed so that the reply does not carry the raw metadata
                                    // map.
                                    eventData.remove("metadata.fields");

                                    // The names are read once, before the loop, so two entries
                                    // with the same new name in one event would each be added to
                                    // fields.
                                    final List<String> metadataNames = CustomMonitoringFieldConfigStore.getStore().getFieldNames();

                                    final Iterator<Map.Entry<String, Object>> iterator = metadata.iterator();
                                    final JsonArray fields = new JsonArray();

                                    while (iterator.hasNext()) {
                                        final Map.Entry<String, Object> field = iterator.next();

                                        // For example, with {"rack":"A1","":"x","owner":""} and
                                        // "rack" unknown, the empty key and the empty "owner"
                                        // value are removed from metadata, and one new field row
                                        // is built for "rack".
                                        if (!CommonUtil.isNotNullOrEmpty(field.getKey()) || !CommonUtil.isNotNullOrEmpty(CommonUtil.getString(field.getValue()))) {
                                            iterator.remove();
                                        } else {
                                            if (!metadataNames.contains(field.getKey())) {
                                                // New rows get a locally generated id, so they can
                                                // be saved in one saveAll call.
                                                fields.add(new JsonObject().put("custom.monitoring.field.name", field.getKey()).put("id", CommonUtil.newId()).put("_type", "0"));
                                            }
                                        }
                                    }
                                    // Step two must wait until any new field definitions are in
                                    // the store, because it looks up their ids by name.
                                    final Promise<Void> assignPromise = Promise.promise();

                                    if (!fields.isEmpty()) {
                                        Bootstrap.configDBService().saveAll("custom.monitoring.field", fields, "admin", "127.0.0.1", result -> {
                                            if (result.succeeded()) {
                                                CustomMonitoringFieldConfigStore.getStore().updateItems(result.result()).onComplete(complete -> {
                                                    assignPromise.complete();
                                                });
                                            } else {
                                                LOGGER.error(result.cause());
                                                assignPromise.fail(result.cause());
                                            }
                                        });
                                    } else {
                                        assignPromise.complete();
                                    }
                                    // onComplete runs for both success and failure; after a failed
                                    // save, unknown names are simply not found and their values
                                    // are skipped.
                                    assignPromise.future().onComplete(result -> {
                                        LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")) + " promise completed...");

                                        // Values are added on top of any object.custom.fields the
                                        // caller already supplied, and an entry with the same id
                                        // is overwritten.
                                        JsonObject objectCustomFields = eventData.getJsonObject("object.custom.fields");

                                        if (objectCustomFields == null) {
                                            objectCustomFields = new JsonObject();
                                        }
                                        for (final Map.Entry<String, Object> field : metadata) {
                                            final JsonObject customMonitoringField = CustomMonitoringFieldConfigStore.getStore().getItemByValue("custom.monitoring.field.name", field.getKey());

                                           if(customMonitoringField != null) {
                                                // The key is the field id as a string: a field with
                                                // id 42 and value "A1" becomes "42": "A1".
                                                objectCustomFields.put(CommonUtil.getString(customMonitoringField.getLong("id")), field.getValue());
                                            }
                                        }
                                        // The object is chosen by metric.object, not by id, and
                                        // only object.custom.fields is written.
                                        Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", eventData.getLong("metric.object")), new JsonObject().put("object.custom.fields", objectCustomFields), "admin" , "127.0.0.1", updateResult -> {
                                            if (updateResult.succeeded()) {
                                                ObjectConfigStore.getStore().updateItem(eventData.getLong("metric.object"));
                                            } else {

                                                LOGGER.error(updateResult.cause());
                                            }
                                         // The reply is sent after the update attempt, whatever
                                         // its result; the store is refreshed only on success.
                                         vertx.eventBus().send(replyTopic, eventData);
                                        });
                                    });
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // With event.context present, the new mapper is compared with the
                            // stored rows before it is saved, and valid decides whether the save
                            // happens. Without a context the case falls back to provisionInstance
                            // for a mapper that is already stored.
                            case ADD_DEPENDENCY_MAPPER: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));
                                    final JsonObject dependencyMapper = eventData.getJsonObject("event.context");
                                    if(dependencyMapper != null) {
                                        // First pass: rows whose parent is the new mapper's child,
                                        // that is, links stored in the opposite direction.
                                        JsonArray dependencyMappers = DependencyMapperConfigStore.getStore().getItemsByValue("dependency.mapper.parent", dependencyMapper.getString("dependency.mapper.child"));
                                        boolean valid = true;
                                        JsonObject dependencyMapperContext = dependencyMapper.getJsonObject("dependency.mapper.context");
                                        if(!dependencyMappers.isEmpty()) {
                                            // The level is read from a fresh object filled from
                                            // the mapper, not from the mapper itself; the same
                                            // value is used for every comparison in this loop.
                                            Byte level = AIOpsConstants.getDependencyLevel(new JsonObject().mergeIn(dependencyMapper), true);
                                            for (int index = 0; index < dependencyMappers.size(); index++) {
                                                final JsonObject object = dependencyMappers.getJsonObject(index);
                                                // A reverse row matches when it has the same level,
                                                // the new mapper's context names a parent interface,
                                                // and the row's child equals the new mapper's
                                                // parent; together these describe the same pair of
                                                // devices seen from the other end.
                                                if(AIOpsConstants.getDependencyLevel(object, false).equals(level) && CommonUtil.isNotNullOrEmpty(dependencyMapperContext.getString("dependency.mapper.parent.interface")) && object.getString("dependency.mapper.child").equalsIgnoreCase(dependencyMapper.getString("dependency.mapper.parent"))) {
                                                    final JsonObject context = object.getJsonObject("dependency.mapper.context");
                                                    // Defaults to "" so that the equalsIgnoreCase checks
                                                    // further down never meet a null.
                                                    final String seedIP = eventData.getString("object.ip", "");

                                                    // If the stored reverse row has no child interface
                                                    // and the new child interface equals the stored
                                                    // parent interface, the stored row is completed with
                                                    // the new parent interface, and the new mapper is
                                                    // not saved.
                                                    if (CommonUtil.isNullOrEmpty(context.getString("dependency.mapper.child.interface")) && CommonUtil.isNotNullOrEmpty(dependencyMapperContext.getString("dependency.mapper.child.interface")) && context.getString("dependency.mapper.parent.interface").equalsIgnoreCase(dependencyMapperContext.getString("dependency.mapper.child.interface"))) {
                                                        valid = false;

                                                        context.put("dependency.mapper.child.interface", dependencyMapperContext.getString("dependency.mapper.parent.interface"));

                                                        // This removes from the row every top-level key that
                                                        // shares a name with a context key, so those values
                                                        // are written only inside dependency.mapper.context,
                                                        // which already holds the put made just above.
                                                        context.fieldNames().forEach(object::remove);

                                                        Bootstrap.configDBService().update("dependency.mapper", new JsonObject().put("field", "id").put("value", object.getLong("id")), object, "admin", "127.0.0.1", result -> {
                                                            DependencyMapperConfigStore.getStore().updateItem(object.getLong("id"));
                                                        });
                                                        if (CommonUtil.debugEnabled()) {
                                                            LOGGER.debug(String.format("seed ip : %s and current dependency parent : %s ", seedIP, dependencyMapper.getString("dependency.mapper.parent")));
                                                        }
                                                        // When the new mapper's parent is the seed IP from
                                                        // the event, the new mapper is kept: valid becomes
                                                        // true again and the stored reverse row is deleted
                                                        // from the database and the store.
                                                        if (!seedIP.equalsIgnoreCase("") && dependencyMapper.getString("dependency.mapper.parent").equalsIgnoreCase(seedIP)) {
                                                            valid = true;
                                                            if (CommonUtil.traceEnabled()) {
                                                                LOGGER.trace(String.format("item is deleted : %s ", object.encode()));
                                                                LOGGER.trace(String.format("dependency is added : parent : %s , child : %s ", dependencyMapper.getString("dependency.mapper.parent"), dependencyMapper.getString("dependency.mapper.child")));
                                                            }
                                                            Bootstrap.configDBService().delete("dependency.mapper", new JsonObject().put("field", "id").put("value", object.getLong("id")), "admin", "127.0.0.1", result -> {
                                                                DependencyMapperConfigStore.getStore().deleteItem(object.getLong("id"));
                                                            });
                                                        }
                                                    } else if (CommonUtil.isNotNullOrEmpty(dependencyMapperContext.getString("dependency.mapper.child.interface")) && context.getString("dependency.mapper.parent.interface").equalsIgnoreCase(dependencyMapperContext.getString("dependency.mapper.child.interface"))) {
                                                        valid = false;
                                                        if (CommonUtil.debugEnabled()) {
                                                        LOGGER.debug(String.format("seed ip : %s and current dependency parent : %s ", seedIP, dependencyMapper.getString("dependency.mapper.parent")));
                                                        }
                                                        if (!seedIP.equalsIgnoreCase("") && dependencyMapper.getString("dependency.mapper.parent").equalsIgnoreCase(seedIP)) {
                                                            valid = true;
                                                            if (CommonUtil.traceEnabled()) {
                                                                LOGGER.trace(String.format("item is deleted : %s ", object.encode()));
                                                                LOGGER.trace(String.format("dependency is added : parent : %s , child : %s ", dependencyMapper.getString("dependency.mapper.parent"), dependencyMapper.getString("dependency.mapper.child")));
                                                            }
                                                            Bootstrap.configDBService().delete("dependency.mapper", new JsonObject().put("field", "id").put("value", object.getLong("id")), "admin", "127.0.0.1", result -> {
                                                                DependencyMapperConfigStore.getStore().deleteItem(object.getLong("id"));
                                                            });
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Second pass: rows with the same child as the new mapper,
                                        // which may be the same link already stored in the same
                                        // direction.
                                        dependencyMappers = DependencyMapperConfigStore.getStore().getItemsByValue("dependency.mapper.child", dependencyMapper.getString("dependency.mapper.child"));
                                        if(!dependencyMappers.isEmpty()) {
                                            Byte level = AIOpsConstants.getDependencyLevel(new JsonObject().mergeIn(dependencyMapper), true);
                                            for (int index = 0; index < dependencyMappers.size(); index++) {
                                                final JsonObject object = dependencyMappers.getJsonObject(index);
                                                final JsonObject context = object.getJsonObject("dependency.mapper.context");
                                                // A row matches on the same level, a non-empty
                                                // stored parent interface equal to the new parent
                                                // interface, and the same parent IP; any match stops
                                                // the save.
                                                if (AIOpsConstants.getDependencyLevel(object, false).equals(level) && CommonUtil.isNotNullOrEmpty(context.getString("dependency.mapper.parent.interface")) && dependencyMapperContext.getString("dependency.mapper.parent.interface").equalsIgnoreCase(context.getString("dependency.mapper.parent.interface")) && object.getString("dependency.mapper.parent").equalsIgnoreCase(dependencyMapper.getString("dependency.mapper.parent"))) {
                                                    valid = false;
                                                    // If the stored row has no child interface but the
                                                    // new one does, that interface is copied onto the
                                                    // stored row and written back, so the information is
                                                    // not lost.
                                                    if (CommonUtil.isNullOrEmpty(context.getString("dependency.mapper.child.interface")) && CommonUtil.isNotNullOrEmpty(dependencyMapperContext.getString("dependency.mapper.child.interface"))) {
                                                        context.put("dependency.mapper.child.interface", dependencyMapperContext.getString("dependency.mapper.child.interface"));

                                                        context.fieldNames().forEach(object::remove);

                                                        Bootstrap.configDBService().update("dependency.mapper", new JsonObject().put("field", "id").put("value", object.getLong("id")), object, "admin", "127.0.0.1", result -> {
                                                            DependencyMapperConfigStore.getStore().updateItem(object.getLong("id"));
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                        // The new mapper is saved only when no pass cleared valid.
                                        // The reply waits for the store add, whose failure is
                                        // logged but does not stop the reply.
                                        if (valid) {
                                            Bootstrap.configDBService().save("dependency.mapper", dependencyMapper, "admin", "127.0.0.1", result -> {
                                                if (result.succeeded()) {
                                                    DependencyMapperConfigStore.getStore().addItem(result.result()).onComplete(handler -> {
                                                        if (handler.failed()) {
                                                            LOGGER.error(handler.cause());
                                                        }
                                                        vertx.eventBus().send(replyTopic, eventData);
                                                    });
                                                } else {
                                                    LOGGER.error(result.cause());

                                                    vertx.eventBus().send(replyTopic, eventData);
                                                }
                                            });
                                        } else {
                                            vertx.eventBus().send(replyTopic, eventData);
                                        }
                                    } else {
                                        // With no event.context, provisionInstance reads the
                                        // mapper from the store by the event id and sends the
                                        // reply itself.
                                        provisionInstance(eventData);
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // provisionInstance sends the reply, so this case does not send one.
                            case UPDATE_DEPENDENCY_MAPPER:{
                                provisionInstance(eventData);
                                break;
                            }

                            // registerEventSource creates or extends the event source row and
                            // replies itself.
                            case ADD_EVENT_SOURCE: {
                                registerEventSource(eventData);
                                break;
                            }

                            // addFlowSamplingRate saves the row and replies itself; exceptions it
                            // throws reach the outer catch.
                            case ADD_FLOW_SAMPLING_RATE: {
                                addFlowSamplingRate(eventData);
                                break;
                            }

                            // Deletes an event source found by its event.source name. An unknown
                            // name gives a null row, which throws, and the catch replies. The
                            // store entry is removed only after a successful database delete.
                            case DELETE_EVENT_SOURCE: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    final JsonObject object = EventSourceConfigStore.getStore().getItemByValue("event.source", eventData.getString("event.source"));
                                    Bootstrap.configDBService().delete("event.source", new JsonObject().put("field", "id").put("value", object.getLong("id")), "admin", "127.0.0.1", result -> {
                                        if (result.succeeded()) {
                                            EventSourceConfigStore.getStore().deleteItem(object.getLong("id"));
                                        }
                                        vertx.eventBus().send(replyTopic, eventData);
                                    });
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            case UPDATE_EVENT_SOURCE: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    final ArrayList<Future<Void>> futures = new ArrayList<>();
                                    final JsonArray entities = eventData.getJsonArray("entities");

                                    for (int index = 0; index < entities.size(); index++) {
                                        final Promise<Void> promise = Promise.promise();

                                        futures.add(promise.future());

                                        final JsonObject source = EventSourceConfigStore.getStore().getItemByValue("event.source", entities.getString(index));

                                        // Sources that lack plugin.id, or do not list the event's
                                        // id, are left unchanged; an entity with no stored source
                                        // throws, and the catch replies.
                                        if (eventData.containsKey("plugin.id") && source.containsKey("plugin.id") && source.getJsonArray("plugin.id").contains(eventData.getInteger("plugin.id"))) {
                                            // Only the first equal element is removed from the
                                            // stored list.
                                            source.getJsonArray("plugin.id").remove(eventData.getInteger("plugin.id"));

                                            Bootstrap.configDBService().update("event.source", new JsonObject().put("field", "id").put("value", source.getLong("id")), source, "admin", "127.0.0.1", result -> {
                                                EventSourceConfigStore.getStore().updateItem(source.getLong("id")).onComplete(innerResult -> {
                                                    // The promise completes after the store refresh
                                                    // whether or not the database update succeeded, so
                                                    // Future.join is not held back by one failed source.
                                                    promise.complete();
                                                });
                                            });
                                        } else {
                                            promise.complete();
                                        }
                                    }

                                    // Future.join waits for every future to complete, failures
                                    // included, before the reply is sent.
                                    Future.join(futures).onComplete(result -> {
                                        LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")) + " all promises completed..");

                                        vertx.eventBus().send(replyTopic, eventData);
                                    });
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // Saves the artifact held in event.context with the caller's audit
                            // identity, and adds the save result to the artifact store on success;
                            // the event is answered on both success and failure.
                            case ADD_ARTIFACT: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    final JsonObject object = eventData.getJsonObject("event.context");

                                    Bootstrap.configDBService().save("artifact", object, eventData.containsKey("user.name") ? eventData.getString("user.name") : "admin", eventData.containsKey("remote.address") ? eventData.getString("remote.address") : "127.0.0.1", result -> {
                                        if (result.succeeded()) {
                                            ArtifactConfigStore.getStore().addItem(result.result());

                                            LOGGER.info(String.format("added artifact of type %s and id %s ", object.getString("artifact.type"), object.getLong("id")));

                                            vertx.eventBus().send(replyTopic, eventData);
                                        } else {
                                            LOGGER.warn(String.format("failed to add id %s for type %s ", object.getLong("id"), object.getString("artifact.type")));

                                            vertx.eventBus().send(replyTopic, eventData);
                                        }
                                    });
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // Writes event.context over the artifact row with the same id; the
                            // store is refreshed only on success, and the reply is sent either
                            // way.
                            case UPDATE_ARTIFACT: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    final JsonObject object = eventData.getJsonObject("event.context");

                                    if (CommonUtil.traceEnabled()) {
                                        LOGGER.trace(String.format("updating artifact : %s", object.encode()));
                                    }
                                    Bootstrap.configDBService().update("artifact", new JsonObject().put("field", "id").put("value", object.getLong("id")), object, eventData.containsKey("user.name") ? eventData.getString("user.name") : "admin", eventData.containsKey("remote.address") ? eventData.getString("remote.address") : "127.0.0.1", result -> {
                                        if (result.succeeded()) {
                                            ArtifactConfigStore.getStore().updateItem(object.getLong("id"));

                                            LOGGER.info(String.format("updated artifact of type %s and id %s ", object.getString("artifact.type"), object.getLong("id")));

                                            vertx.eventBus().send(replyTopic, eventData);
                                        } else {
                                            LOGGER.warn(String.format("failed to update id %s for type %s ", object.getLong("id"), object.getString("artifact.type")));

                                            vertx.eventBus().send(replyTopic, eventData);
                                        }
                                    });
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            case DELETE_ARTIFACT: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    final Long id = eventData.getLong("id");

                                    // Only a present id above GlobalConstants.DUMMY_ID reaches the
                                    // database; a missing or smaller id is logged and answered
                                    // without a delete.
                                    if (id != null && id > GlobalConstants.DUMMY_ID) {
                                        Bootstrap.configDBService().delete("artifact", new JsonObject().put("field", "id").put("value", id), eventData.containsKey("user.name") ? eventData.getString("user.name") : "admin", eventData.containsKey("remote.address") ? eventData.getString("remote.address") : "127.0.0.1", result -> {
                                            if (result.succeeded()) {
                                                // The store entry goes only after the database
                                                // confirms the delete, so a failed delete leaves
                                                // both in place.
                                                ArtifactConfigStore.getStore().deleteItem(id);

                                                LOGGER.info(String.format("id %s deleted for type %s ", id, eventData.getString("artifact.type")));

                                                vertx.eventBus().send(replyTopic, eventData);
                                            } else {
                                                LOGGER.warn(String.format("failed to delete id %s for type %s ", id, eventData.getString("artifact.type")));

                                                vertx.eventBus().send(replyTopic, eventData);
                                            }
                                        });
                                    } else {
                                        LOGGER.warn(String.format("Invalid id value %s ", id));

                                        vertx.eventBus().send(replyTopic, eventData);
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // The event itself acts as the object here, so it must carry
                            // object.ip. Null parser ids are filtered out before the store lookup,
                            // and assignLogParsers replies after every selected parser has been
                            // handled.
                            case ASSIGN_LOG_PARSER: {
                                assignLogParsers(LogParserConfigStore.getStore().getItems(new JsonArray(eventData.getJsonArray("assigned.log.parsers").stream().filter(Objects::nonNull).collect(Collectors.toList()))), eventData, EventBusConstants.ChangeNotificationType.ASSIGN_LOG_PARSER, eventData);
                                break;
                            }

                            // Null ids are filtered as in ASSIGN_LOG_PARSER; unassignLogParsers
                            // removes the event's object.ip from each parser and replies once all
                            // are done.
                            case UNASSIGN_LOG_PARSER: {
                                unassignLogParsers(LogParserConfigStore.getStore().getItems(new JsonArray(eventData.getJsonArray("unassigned.log.parsers").stream().filter(Objects::nonNull).collect(Collectors.toList()))), eventData);
                                break;
                            }

                            // Builds a log parser plugin: it writes the script to
                            // plugin-scripts/plugins/<filename>.java, compiles it with javac,
                            // checks the compiler output for errors, and loads class
                            // plugins.<filename> to confirm that it declares parse(JsonObject).
                            // The reply carries status "succeed" or "fail".
                            case ADD_LOG_PARSER_PLUGIN: {
                                // This text is sent as the error field when the compiler output
                                // reports an error.
                                String message = "Timed out";
                                final String filename = eventData.getString("filename");
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    final String file = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "plugin-scripts" + GlobalConstants.PATH_SEPARATOR + "plugins" + GlobalConstants.PATH_SEPARATOR + filename + ".java";

                                    // Both paths are made absolute and normalized, so ".."
                                    // segments are resolved before the containment check.
                                    final Path pluginDir = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "plugin-scripts" + GlobalConstants.PATH_SEPARATOR + "plugins").toAbsolutePath().normalize();

                                    final Path pluginFile = Paths.get(file).toAbsolutePath().normalize();

                                    // The plugin file must lie inside the plugins directory and
                                    // must not be that directory. For example, filename "../x"
                                    // resolves to plugin-scripts/x.java, which is outside plugins,
                                    // and is rejected.
                                    if (!pluginFile.startsWith(pluginDir) || pluginFile.equals(pluginDir)) {
                                        LOGGER.warn(String.format("invalid log parser plugin file name %s", filename));

                                        vertx.eventBus().send(replyTopic, eventData.put("status", "fail"));

                                        // This break leaves the switch after the failure reply;
                                        // the script is never written.
                                        break;
                                    }

                                    // The blocking write holds the handler until the source file
                                    // is on disk; javac reads that file next.
                                    Bootstrap.vertx().fileSystem().writeFileBlocking(file, Buffer.buffer(eventData.getJsonObject("log.parser.plugin.context").getString("log.parser.plugin.script")));

                                    // compiles the plugin source against the bundled libraries
                                    final ProcessBuilder processBuilder = new ProcessBuilder(MotadataConfigUtil.devMode() ? "javac" : GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "jdk" + GlobalConstants.PATH_SEPARATOR + "bin" + GlobalConstants.PATH_SEPARATOR + "javac", "-classpath", GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "lib" + GlobalConstants.PATH_SEPARATOR + "*", file);
                                    // Collects the compiler's error stream once the process has
                                    // exited.
                                    final StringBuilder buffer = new StringBuilder();
                                    // Dev mode runs javac from the system path; otherwise the
                                    // javac under jdk/bin in the current directory is used, with
                                    // every jar in lib on the classpath.
                                    final Process process = processBuilder.start();

                                    if (CommonUtil.debugEnabled()) {
                                        LOGGER.debug(String.format("custom log parser plugin %s process %s started", eventData.getString("log.parser.plugin.name"), process.pid()));
                                    }
                                    // The process is handed to the cleanup timer with the
                                    // configured plugin timeout; the waitFor below allows one
                                    // second more, so a timeout of 30 means waiting up to 31
                                    // seconds.
                                    WorkerUtil.setupCleanupTimer(MotadataConfigUtil.getLogParserPluginTimeoutSeconds(), process, processBuilder, -1L, null, null);

                                    // waitFor returns false when the process is still running once
                                    // the wait ends, and that leads to the failure reply further
                                    // down.
                                    boolean exited = process.waitFor(MotadataConfigUtil.getLogParserPluginTimeoutSeconds() + 1, TimeUnit.SECONDS);

                                    if (exited) {
                                        if (CommonUtil.debugEnabled()) {
                                            LOGGER.debug(String.format("custom log parser plugin process having PID %s exited with status code %s", process.pid(), process.exitValue()));
                                        }
                                        // javac writes its diagnostics to standard error, and the
                                        // stream is read only after exit, joined with the platform
                                        // line separator.
                                        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {

                                            buffer.append(reader.lines().collect(Collectors.joining(System.lineSeparator())));

                                            if (CommonUtil.traceEnabled()) {
                                                LOGGER.trace(String.format("custom log parser plugin %s errors : %s", eventData.getString("log.parser.plugin.name"), buffer));
                                            }
                                        }

                                        // The check is case-sensitive on three spellings of
                                        // "error", so output such as a deprecation warning without
                                        // those words counts as a clean compile.
                                        if (buffer.indexOf("error") != -1 || buffer.indexOf("ERROR") != -1 || buffer.indexOf("Error") != -1) {
                                            vertx.eventBus().send(replyTopic, eventData.put("status", "fail").put("error", message));
                                        } else {
                                            try {
                                                // forName with true runs the class's static
                                                // initializers while loading it through the log
                                                // plugin class loader; getDeclaredMethod throws
                                                // NoSuchMethodException when no parse(JsonObject) is
                                                // declared, and the catch below turns that into a
                                                // failure reply.
                                                Class.forName("plugins." + filename, true, LogEngineConstants.LOG_PLUGIN_CLASS_LOADER).getDeclaredMethod("parse", JsonObject.class);
                                                vertx.eventBus().send(replyTopic, eventData.put("status", "succeed"));
                                            } catch (Exception exception) {
                                                LOGGER.error(exception);

                                                FileUtils.deleteQuietly(new File("plugins." + filename));

                                                vertx.eventBus().send(replyTopic, eventData.put("status", "fail").put("error", "Failed to find parse method in the script"));
                                            }
                                        }
                                    } else {
                                        // A compile that does not finish in time is answered with
                                        // status "fail" and no error text.
                                        LOGGER.trace(String.format("custom log parser plugin process having PID %s has not exited within %s seconds", process.pid(), MotadataConfigUtil.getLogParserPluginTimeoutSeconds()));
                                        vertx.eventBus().send(replyTopic, eventData.put("status", "fail"));
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error(exception);
                                    vertx.eventBus().send(replyTopic, eventData.put("status", "fail"));
                                }
                                break;
                            }

                            // Replaces an agent's object.tags with the array from the event. The
                            // event id is an agent id, resolved through the agent index. A missing
                            // tag array or an unknown agent is answered without any write.
                            case UPDATE_AGENT_TAGS: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    if(eventData.getJsonArray("object.tags") != null){
                                        // The inner null check repeats the outer one, so only the
                                        // object lookup can send this branch to the plain reply.
                                        JsonArray tags = eventData.getJsonArray("object.tags");
                                        JsonObject object = ObjectConfigStore.getStore().getItemByAgentId(eventData.getLong("id"));
                                        if(tags != null && object !=null) {
                                            // The whole cached object, with its new tags, is
                                            // written as the row's update, not just the tags
                                            // field.
                                            Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", object.getLong("id")), object.put("object.tags", tags), eventData.containsKey("user.name") ? eventData.getString("user.name") : "admin", eventData.containsKey("remote.address") ? eventData.getString("remote.address") : "127.0.0.1", result -> {
                                                if (result.succeeded()) {
                                                    ObjectConfigStore.getStore().updateItem(object.getLong("id"));
                                                    LOGGER.info(String.format("updated agent : %s", object.getLong("id")));

                                                    vertx.eventBus().send(replyTopic, eventData);
                                                } else {
                                                    LOGGER.warn(String.format("failed to update agent : %s ", object.getLong("id")));

                                                    vertx.eventBus().send(replyTopic, eventData);
                                                }
                                            });
                                        } else {
                                            vertx.eventBus().send(replyTopic, eventData);
                                        }
                                    } else {
                                        vertx.eventBus().send(replyTopic, eventData);
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }
                            
                            // Same pattern as UPDATE_AGENT_TAGS, applied to object.groups: the
                            // agent's object row gets the event's group list, and the store is
                            // refreshed on success.
                            case UPDATE_AGENT_GROUPS:{
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.UPDATE_AGENT_GROUPS);

                                    JsonArray objectGroups = eventData.getJsonArray("object.groups");
                                    JsonObject targetObject = ObjectConfigStore.getStore().getItemByAgentId(eventData.getLong("id"));

                                    if (objectGroups != null && targetObject != null) {
                                        Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", targetObject.getLong("id")), targetObject.put("object.groups", objectGroups), eventData.containsKey("user.name") ? eventData.getString("user.name") : "admin", eventData.containsKey("remote.address") ? eventData.getString("remote.address") : "127.0.0.1", result -> {
                                            if (result.succeeded()) {
                                                ObjectConfigStore.getStore().updateItem(targetObject.getLong("id"));
                                                LOGGER.info(String.format("updated agent : %s", targetObject.getLong("id")));

                                                vertx.eventBus().send(replyTopic, eventData);
                                            } else {
                                                LOGGER.warn(String.format("failed to update agent : %s", targetObject.getLong("id")));

                                                vertx.eventBus().send(replyTopic, eventData);
                                            }
                                        });
                                    } else {
                                        vertx.eventBus().send(replyTopic, eventData);
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // Deletes every LDAP user tied to the LDAP server whose id is the
                            // event id. longValue() throws when id is missing, and the catch
                            // replies.
                            case DELETE_LDAP_USER: {
                                try {
                                    LOGGER.info("Event Received for Change Notification : " + EventBusConstants.ChangeNotificationType.valueOf(eventData.getString("change.notification.type")));

                                    final JsonArray users = UserConfigStore.getStore().flatItemsByValue("user.type", "LDAP", "user.ldap.server", eventData.getLong("id").longValue());

                                    if (users != null && !users.isEmpty()) {
                                        final JsonArray identities = new JsonArray();

                                        // All user ids are gathered so that one deleteAll call
                                        // removes them together.
                                        for (int index = 0; index < users.size(); index++) {
                                            identities.add(users.getJsonObject(index).getLong("id"));
                                        }

                                        Bootstrap.configDBService().deleteAll("user", new JsonObject().put("field", "id").put("value", identities), "admin", "127.0.0.1", result -> {
                                            if (result.succeeded()) {
                                                LOGGER.info(String.format("deleted LDAP users : %s", result.result()));
                                                // The store drops whatever the database reports in
                                                // result.result(), not the gathered list.
                                                UserConfigStore.getStore().deleteItems(result.result());
                                                vertx.eventBus().send(replyTopic, eventData);
                                            } else {
                                                LOGGER.warn(String.format("failed to delete LDAP users : %s", result.cause()));

                                                vertx.eventBus().send(replyTopic, eventData);
                                            }
                                        });
                                    } else {
                                        vertx.eventBus().send(replyTopic, eventData);
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error(exception);

                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }

                            // Deletes access tokens only when the token store holds one for
                            // user.id equal to the event id; the delete filters on user.id, and
                            // the store drops the rows the database returns.
                            case DELETE_ACCESS_TOKEN: {
                                try {
                                    if (Objects.nonNull(AuthTokenConfigStore.getStore().getItemByValue("user.id", eventData.getLong("id")))) {
                                        Bootstrap.configDBService().delete("token", new JsonObject().put("field", "user.id").put("value", eventData.getLong("id")), "admin", "127.0.0.1", result -> {
                                            if (result.succeeded()) {
                                                AuthTokenConfigStore.getStore().deleteItems(result.result());
                                                vertx.eventBus().send(replyTopic, eventData);
                                            } else {
                                                LOGGER.fatal("Error deleting access token of user: " + eventData.getLong("id"));
                                                LOGGER.error(result.cause());
                                                vertx.eventBus().send(replyTopic, eventData);
                                            }
                                        });
                                    } else {
                                        vertx.eventBus().send(replyTopic, eventData);
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error(exception);
                                    vertx.eventBus().send(replyTopic, eventData);
                                }
                                break;
                            }
                            // Types without a case are answered unchanged, so the sender is not
                            // left waiting.
                            default: {
                                vertx.eventBus().send(replyTopic, eventData);
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                        // Catches failures that escape a case, such as the enum lookup or helpers
                        // called without their own try, and still answers the event.
                        LOGGER.error(exception);

                        vertx.eventBus().send(replyTopic, eventData);
                    }
                });

        // Start completes through the engine, so the verticle counts as deployed only once the
        // engine has started.
        eventEngine.start(vertx, startPromise);
    }

    private void provisionInstance(final JsonObject eventData) {
        try {
            LOGGER.info("Event Received for Change Notification : " + " provisionInstance(JsonObject event)");
            final JsonObject dependencyMapper = DependencyMapperConfigStore.getStore().getItem(eventData.getLong("id"));
            // One level is computed for the mapper and shared by both calls, so both ends describe
            // the link at the same level.
            final Byte level = AIOpsConstants.getDependencyLevel(dependencyMapper, true);
            // The interfaces are read from top-level keys of the stored mapper row.
            if (CommonUtil.isNotNullOrEmpty(dependencyMapper.getString("dependency.mapper.parent.interface"))) {
                provisionInstance(dependencyMapper.getString("dependency.mapper.parent"), dependencyMapper.getString("dependency.mapper.parent.interface"), dependencyMapper.getString("dependency.mapper.child"), level, dependencyMapper.getString("dependency.mapper.parent"), dependencyMapper.getString("dependency.mapper.child.interface"));
            }
            if (CommonUtil.isNotNullOrEmpty(dependencyMapper.getString("dependency.mapper.child.interface"))) {
                provisionInstance(dependencyMapper.getString("dependency.mapper.child"), dependencyMapper.getString("dependency.mapper.child.interface"), dependencyMapper.getString("dependency.mapper.parent"), level, dependencyMapper.getString("dependency.mapper.parent"), dependencyMapper.getString("dependency.mapper.parent.interface"));
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        // The reply is sent after both calls return, and also after an exception; the overload
        // only sends messages and does not wait for them to be handled.
        vertx.eventBus().send(replyTopic, eventData);
    }

    /**
     * Starts dependency work for one end of a link. If the interface is not yet among the object's
     * monitored interface instances, the interface is queued for provisioning; if it is already
     * monitored, a LOCAL_DOMAIN dependency ADD is sent at once. An IP with no object does nothing.
     */
    private void provisionInstance(final String ip, final String entity, final String peer, final Byte level, final String parent, final String peerEntity) {
        final Long id = ObjectConfigStore.getStore().getItemByIP(ip);
        if(id != null) {
            // Lists the instance names the object already monitors under the "interfaces" instance
            // type; membership of entity decides which branch runs.
            final JsonArray names = MetricConfigStore.getStore().getMetricInstancesByInstanceType(id, "interfaces");

            if (!names.contains(entity)) {
                // Takes the first metric of the object that uses the SNMP interface plugin; its
                // discovered objects are the source for provisioning.
                final JsonObject object = MetricConfigStore.getStore().getItemsByObject(id).stream()
                        .filter(item -> item.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName()))
                        .map(JsonObject::mapFrom)
                        .findFirst()
                        .orElse(null);

                if (object != null) {
                    final JsonArray objects = object.getJsonObject("metric.context").getJsonArray("discovered.objects");

                    if (objects != null) {
                        final Iterator<Object> iterator = objects.iterator();

                        while (iterator.hasNext()) {
                            // Keeps only the discovered entries whose object.name equals the
                            // interface, ignoring case; for example [Gi0/1, Gi0/2] with entity
                            // Gi0/2 leaves [Gi0/2]. iterator.remove works on the metric context's
                            // own array.
                            final JsonObject jsonObject = JsonObject.mapFrom(iterator.next());

                            if (!jsonObject.getString("object.name").equalsIgnoreCase(entity)) {
                                iterator.remove();
                            }
                        }
                        // If the interface was never discovered, the filtered list is empty and
                        // nothing is provisioned.
                        if (!objects.isEmpty()) {
                            // The provision message carries the metric row, the filtered objects,
                            // the network interface rediscover job, and a context with both
                            // endpoints, their ports and the level, so the dependency can be
                            // created after provisioning.
                            object.put("objects", objects).put("rediscover.job", NMSConstants.RediscoverJob.NETWORK_INTERFACE.getName()).put("dependency.mapper.context", new JsonObject().put("dependency.source", ip).put("dependency.destination", peer).put("dependency.parent", level.equals(AIOpsConstants.DependencyLevel.SIX.getName()) ? parent : null).put("dependency.dependent.field", entity).put("dependency.source.port", entity).put("dependency.destination.port", peerEntity).put("dependency.level", level));
                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug(String.format("sending objects %s for provision ", objects));
                            }
                            Bootstrap.vertx().eventBus().send("object.provision", object);
                        }
                    }
                }
            } else {
                // The interface is already monitored, so the link is added straight to the
                // LOCAL_DOMAIN dependency address, with source and destination ports set to the
                // two interface names.
                Bootstrap.vertx().eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), new JsonObject().put("dependency.source", ip).put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("dependency.operation", AIOpsConstants.DependencyOperation.ADD.getName()).put("dependency.destination", peer).put("dependency.dependent.field", entity).put("dependency.source.port", entity).put("dependency.destination.port", peerEntity).put("dependency.parent", level.equals(AIOpsConstants.DependencyLevel.SIX.getName()) ? parent : null).put("dependency.level", level));
                if (CommonUtil.debugEnabled()) {
                    LOGGER.debug(String.format("adding source : %s  and destination : %s of object %s", (ip + "_|@#|_" + entity), (peer + "_|@#|_" + peerEntity), ip));
                }
            }
        }
    }

    /**
     * Computes the group ids an object belongs to. The list is built from the auto-assign rules of
     * every stored group, then from cloud region, type and model groups for cloud-vendor objects,
     * creating missing ones, and then from the object's current groups. The union is written to
     * the object row and returned. A null object yields an empty list with no database write.
     */
    private Future<JsonArray> assignQualifiedGroups(final JsonObject object) {
        final Promise<JsonArray> promise = Promise.promise();

        try {
            final JsonArray qualifiedGroups = new JsonArray();

            if (object != null) {
                final JsonArray configGroups = GroupConfigStore.getStore().getItems();

                final String type = object.getString("object.type");

                for (int index = 0; index < configGroups.size(); index++) {
                    final JsonObject group = configGroups.getJsonObject(index);

                    // group.context is merged so that the rule arrays and group.auto.assign are
                    // read as top-level keys; a group without group.auto.assign throws on the next
                    // line, and the promise fails.
                    group.mergeIn(group.getJsonObject("group.context"));

                    if (group.getString("group.auto.assign").equalsIgnoreCase("yes")) {
                        // The operator defaults to "and"; any other value is treated as "any rule
                        // kind may match".
                        final String operator = group.getString("group.operator", "and");
                        if (operator.equalsIgnoreCase("and")) {
                            // In "and" mode every rule kind that has entries must match, kinds
                            // with no entries are skipped, and within one kind a single matching
                            // entry is enough.
                            boolean validate = true;
                            JsonArray rules = group.getJsonArray(Group.AutoAssignmentRule.IP_ADDRESS_RANGE.getName());

                            if (rules != null && !rules.isEmpty()) {
                                for (final Object rule : rules) {
                                    String currentIP = CommonUtil.getString(rule).split("-")[0].trim();
                                    String toIP = currentIP.substring(0, currentIP.lastIndexOf('.')) + "." + CommonUtil.getString(rule).split("-")[1].trim();

                                    // The range is validated first, then the object's IP is looked
                                    // up in the list of addresses it covers; if no range entry
                                    // matches, validate stays false and the later kinds are
                                    // skipped.
                                    validate = APIUtil.validateRange(currentIP, toIP)&& CommonUtil.calculateIPRange(InetAddress.getByName(currentIP), InetAddress.getByName(toIP)).contains(object.getString("object.ip"));
                                    if (validate) {
                                        break;
                                    }
                                }
                            }

                            rules = group.getJsonArray(Group.AutoAssignmentRule.OBJECT_TYPE.getName());

                            if (validate && rules != null && !rules.isEmpty()) {
                                // Ping objects pass the type rule only when the group's parent is
                                // named after the object's category; with no parent, the groups
                                // named SERVICE_CHECK or OTHER require the category to equal the
                                // group name.
                                validate = rules.contains(type);
                                if (validate && object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.PING.getName())) {
                                    final JsonObject parentGroup = GroupConfigStore.getStore().getItem(group.getLong("group.parent"));
                                    if(parentGroup != null) {
                                        validate = parentGroup.getString("group.name").equalsIgnoreCase(object.getString("object.category"));
                                    } else if (group.getString("group.name").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName())||group.getString("group.name").equalsIgnoreCase(NMSConstants.Category.OTHER.getName())) {
                                        validate = object.getString("object.category").equalsIgnoreCase(group.getString("group.name"));
                                    }
                                }
                            }

                            rules = group.getJsonArray(Group.AutoAssignmentRule.OBJECT_VENDOR.getName());

                            // Objects without object.vendor are not checked against vendor rules,
                            // so they pass this kind.
                            if (validate && object.containsKey("object.vendor") && rules != null && !rules.isEmpty()) {
                                validate = rules.contains(object.getString("object.vendor"));
                            }

                            rules = group.getJsonArray(Group.AutoAssignmentRule.OBJECT_NAME.getName());

                            if (validate && rules != null && !rules.isEmpty()) {
                                for (int nameIndex = 0; nameIndex < rules.size(); nameIndex++) {
                                    // Name rules are case-insensitive substrings; the rule "core"
                                    // matches "Core-Switch-01".
                                    validate = object.getString("object.name").toLowerCase().contains(rules.getString(nameIndex).toLowerCase());
                                    if (validate) {
                                        break;
                                    }
                                }
                            }

                            if (validate) {
                                qualifiedGroups.add(group.getLong("id"));
                            }
                        } else {
                            // In the other mode the group is added as soon as any kind matches;
                            // the contains checks keep the id from being added twice when several
                            // kinds match.
                            JsonArray rules = group.getJsonArray(Group.AutoAssignmentRule.IP_ADDRESS_RANGE.getName());
                            if (rules != null && !rules.isEmpty()) {
                                for (final Object rule : rules) {
                                    if (!qualifiedGroups.contains(group.getLong("id"))) {
                                        String currentIP = CommonUtil.getString(rule).split("-")[0].trim();
                                        String toIP = currentIP.substring(0, currentIP.lastIndexOf('.')) + "." + CommonUtil.getString(rule).split("-")[1].trim();
                                        if (APIUtil.validateRange(currentIP, toIP) && CommonUtil.calculateIPRange(InetAddress.getByName(currentIP), InetAddress.getByName(toIP)).contains(object.getString("object.ip"))) {
                                            qualifiedGroups.add(group.getLong("id"));
                                        }
                                    }
                                }
                            }
                            rules = group.getJsonArray(Group.AutoAssignmentRule.OBJECT_TYPE.getName());

                            if (!qualifiedGroups.contains(group.getLong("id")) && rules != null && rules.contains(type) && !rules.isEmpty()) {
                                if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.PING.getName())) {
                                    final JsonObject parentGroup = GroupConfigStore.getStore().getItem(group.getLong("group.parent"));
                                    // A ping object qualifies through its type only if the parent
                                    // group is named after its category, or if the group's _type
                                    // is "1".
                                    if((parentGroup != null && parentGroup.getString("group.name").equalsIgnoreCase(object.getString("object.category"))) || group.getString("_type").equalsIgnoreCase("1")) {
                                        qualifiedGroups.add(group.getLong("id"));
                                    }
                                } else {
                                    qualifiedGroups.add(group.getLong("id"));
                                }
                            }
                            rules = group.getJsonArray(Group.AutoAssignmentRule.OBJECT_VENDOR.getName());

                            if (!qualifiedGroups.contains(group.getLong("id")) && object.containsKey("object.vendor") && rules != null && !rules.isEmpty() && rules.contains(object.getString("object.vendor"))) {
                                qualifiedGroups.add(group.getLong("id"));
                            }
                            rules = group.getJsonArray(Group.AutoAssignmentRule.OBJECT_NAME.getName());

                            if (!qualifiedGroups.contains(group.getLong("id")) && rules != null && !rules.isEmpty()) {
                                for (int nameIndex = 0; nameIndex < rules.size(); nameIndex++) {
                                    if (!qualifiedGroups.contains(group.getLong("id"))) {
                                        if (object.getString("object.name").toLowerCase().contains(rules.getString(nameIndex).toLowerCase())) {
                                            qualifiedGroups.add(group.getLong("id"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                // The final write waits on this promise, so any newly created cloud groups reach
                // the store before the object is linked to them.
                final Promise<Void> autoDiscoveryPromise = Promise.promise();
                // Applies only to objects whose type is not in CLOUD_TYPES and whose vendor equals
                // the AWS_CLOUD or AZURE_CLOUD name.
                if (!NMSConstants.CLOUD_TYPES.contains(type) && CommonUtil.isNotNullOrEmpty(object.getString("object.vendor"))&&(object.getString("object.vendor").equalsIgnoreCase(NMSConstants.Type.AWS_CLOUD.getName()) || object.getString("object.vendor").equalsIgnoreCase(NMSConstants.Type.AZURE_CLOUD.getName()))) {
                    final JsonArray automaticGroups = GroupConfigStore.getStore().getItemsByValue("_type", "0");
                    // AWS_CLOUD objects are grouped by object.region and the other vendor by
                    // object.resource.group; that value names the region-level group.
                    final String groupField = object.getString("object.vendor").equalsIgnoreCase(NMSConstants.Type.AWS_CLOUD.getName()) ? "object.region" : "object.resource.group";
                    final String groupName = object.getString(groupField);
                    Long groupId = GlobalConstants.DUMMY_ID;

                    // Finds the _type "0" group named after the region value whose parent is named
                    // after the vendor; for vendor V and region R this matches group R under group
                    // V.
                    for (int groupIndex = 0; groupIndex < automaticGroups.size(); groupIndex++) {
                        final JsonObject group = automaticGroups.getJsonObject(groupIndex);

                        if (group.getString("group.name").equalsIgnoreCase(groupName)) {
                            final JsonObject parentGroup = GroupConfigStore.getStore().getItem(group.getLong("group.parent"));

                            if (parentGroup != null && parentGroup.getString("group.name").equalsIgnoreCase(object.getString("object.vendor"))) {
                                groupId = group.getLong("id");

                                break;
                            }
                        }
                    }
                    final JsonArray groups = new JsonArray();

                    // If the region group exists, the object is added to it, and then to its child
                    // group named after the object's type, if that child exists.
                    if (groupId > GlobalConstants.DUMMY_ID) {
                        if (!qualifiedGroups.contains(groupId)) {
                            qualifiedGroups.add(groupId);
                        }
                        Long fourthLevelGroupId = GlobalConstants.DUMMY_ID;

                        for (int index = 0; index < automaticGroups.size(); index++) {
                            final JsonObject group = automaticGroups.getJsonObject(index);

                            if (group.getString("group.name").equalsIgnoreCase(type) && group.getLong("group.parent").equals(groupId)) {
                                fourthLevelGroupId = group.getLong("id");

                                break;
                            }
                        }
                        if (fourthLevelGroupId > GlobalConstants.DUMMY_ID) {
                            if (!qualifiedGroups.contains(fourthLevelGroupId)) {
                                qualifiedGroups.add(fourthLevelGroupId);
                            }
                            // For the AWS_ELB type with a make and model, the object also joins a
                            // model group under the type group, which is created if absent.
                            if (type.equalsIgnoreCase(NMSConstants.Type.AWS_ELB.getName()) && CommonUtil.isNotNullOrEmpty(object.getString("object.make.model"))) {
                                final String objectModel = object.getString("object.make.model");
                                Long groupModel = GlobalConstants.DUMMY_ID;

                                for (int index = 0; index < automaticGroups.size(); index++) {
                                    final JsonObject group = automaticGroups.getJsonObject(index);
                                    if (group.getString("group.name").equalsIgnoreCase(objectModel) && group.getLong("group.parent").equals(fourthLevelGroupId)) {
                                        groupModel = group.getLong("id");
                                        break;
                                    }
                                }
                                if (groupModel > GlobalConstants.DUMMY_ID) {
                                    if (!qualifiedGroups.contains(groupModel)) {
                                        qualifiedGroups.add(groupModel);
                                    }
                                } else {
                                    createChildGroups(objectModel, fourthLevelGroupId, groups, qualifiedGroups);
                                }
                            }
                        } else {
                            // With no type group under the region, createChildGroups creates it,
                            // and for an ELB object with a model it creates the model group under
                            // it as well.
                            createChildGroups(object, groupId, groups, qualifiedGroups);
                        }

                    } else {
                        // With no region group, the first automatic group named after the vendor
                        // becomes the parent of a new region group; if no vendor group exists, no
                        // cloud groups are created or added.
                        Long automaticGroupId = automaticGroups.stream().filter(group -> JsonObject.mapFrom(group).getString("group.name").equalsIgnoreCase(object.getString("object.vendor"))).map(group -> JsonObject.mapFrom(group).getLong("id")).findFirst().orElse(GlobalConstants.DUMMY_ID);

                        if (automaticGroupId > GlobalConstants.DUMMY_ID) {
                            // The id is generated locally so the new group can be referenced by
                            // its children and by qualifiedGroups before it is saved.
                            groupId = CommonUtil.newId();

                            qualifiedGroups.add(groupId);
                            groups.add(new JsonObject().put("group.name", groupName).put("group.parent", automaticGroupId).put("_type", "0").put("id", groupId).put("group.context", new JsonObject().put("group.auto.assign", "no")));


                            createChildGroups(object, groupId, groups, qualifiedGroups);
                        }
                    }

                    // All new groups are saved in one saveAll and then loaded into the store; a
                    // failed save fails the promise, yet onComplete below still runs.
                    if (!groups.isEmpty()) {
                        Bootstrap.configDBService().saveAll("group", groups, "admin", "127.0.0.1", addResult -> {
                            if (addResult.succeeded()) {
                                GroupConfigStore.getStore().updateItems(addResult.result()).onComplete(updateResult -> {
                                    autoDiscoveryPromise.complete();
                                });
                            } else {
                                autoDiscoveryPromise.fail(addResult.cause());
                            }
                        });
                    } else {
                        autoDiscoveryPromise.complete();
                    }
                } else {
                    autoDiscoveryPromise.complete();
                }
                autoDiscoveryPromise.future().onComplete(handler -> {
                    // The object's current groups are kept and appended after the computed ones;
                    // the contains check keeps the merged list free of repeats.
                    for (final Object groupId : object.getJsonArray("object.groups")) {
                        if (!qualifiedGroups.contains(groupId)) {
                            qualifiedGroups.add(groupId);
                        }
                    }
                    // Only object.groups is written; the promise completes with the list before
                    // the result is checked, so callers get the groups even when the write fails.
                    Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", object.getLong("id")), new JsonObject().put("object.groups", qualifiedGroups), "admin", "127.0.0.1", result -> {
                        promise.complete(qualifiedGroups);

                        if (result.succeeded()) {
                            LOGGER.info(String.format("monitor %s groups updated successfully....", object.getString("object.name")));

                            ObjectConfigStore.getStore().updateItem(object.getLong("id"));
                        } else {
                            LOGGER.warn(String.format("failed to update groups for monitor %s , reason : %s", object.getString("object.name"), result.cause()));
                        }
                    });
                });

            } else {
                promise.complete(qualifiedGroups);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);

            // A failure here leaves ADD_OBJECT storing null groups, and assignMetricPlugin then
            // replies without provisioning.
            promise.fail(exception);
        }
        return promise.future();
    }

    /**
     * Creates a group named after the object's type under groupId and adds its id to
     * qualifiedGroups; for an AWS_ELB object with a make and model, it also creates a model group
     * beneath the new group, giving a chain region, then type, then model.
     */
    private void createChildGroups(JsonObject object, long groupId, JsonArray groups, JsonArray qualifiedGroups) {
        LOGGER.info("Creating Child Groups using object");
        long childGroupId = CommonUtil.newId();
        qualifiedGroups.add(childGroupId);
        groups.add(new JsonObject().put("group.name", object.getString("object.type")).put("group.parent", groupId).put("_type", "0").put("id", childGroupId).put("group.context", new JsonObject().put("group.auto.assign", "no")));
        if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.AWS_ELB.getName()) && CommonUtil.isNotNullOrEmpty(object.getString("object.make.model"))) {
            String objModel = object.getString("object.make.model");
            createChildGroups(objModel, childGroupId, groups, qualifiedGroups);
        }
    }

    /**
     * Creates one group with the given name under groupId; like its sibling it marks the group
     * with group.auto.assign "no", so the rule loop above skips it later.
     */
    private void createChildGroups(String groupName, long groupId, JsonArray groups, JsonArray qualifiedGroups) {
        LOGGER.info("Creating Child Groups using group");
        long childGroupId = CommonUtil.newId();
        qualifiedGroups.add(childGroupId);
        groups.add(new JsonObject().put("group.name", groupName).put("group.parent", groupId).put("_type", "0").put("id", childGroupId).put("group.context", new JsonObject().put("group.auto.assign", "no")));
    }


    /**
     * Provisions the metric plugins linked to any of the object's groups. A plugin is skipped when
     * the object already has a metric created from it. The rest are collected through
     * NMSConstants.setMetricPluginContext and sent in one updateMetrics call to
     * "metric.provision", and the reply follows its completion. A null object or no groups means
     * an immediate reply.
     */
    private void assignMetricPlugin(JsonObject object, JsonObject eventData) {


        JsonArray qualifiedGroups = eventData.getJsonArray("object.groups");
        if (object != null && qualifiedGroups != null && !qualifiedGroups.isEmpty()) {
            // A plugin is picked when its metric.plugin.entities shares at least one id with the
            // object's groups.
            JsonArray metricPlugins = MetricPluginConfigStore.getStore().getItemsByMultiValueFieldAny("metric.plugin.entities", qualifiedGroups);
            Set<Long> duplicates = new HashSet<>();
            List<JsonObject> metricPluginContext = new ArrayList<>();
            for (int index = 0; index < metricPlugins.size(); index++) {
                final JsonObject metricPlugin = metricPlugins.getJsonObject(index);

                if (metricPlugin.containsKey("metric.plugin.context")) {
                    // Context fields are flattened onto the plugin before building metrics,
                    // matching how objects and groups are flattened elsewhere in this class.
                    metricPlugin.mergeIn(metricPlugin.getJsonObject("metric.plugin.context"));
                    metricPlugin.remove("metric.plugin.context");
                }
                if(!exist(object, metricPlugin, duplicates)) {
                    // entity.id is set to the plugin id; exist compares this value with the
                    // entity.id stored in each metric's context.
                    NMSConstants.setMetricPluginContext(metricPlugin.put("entity.id", metricPlugin.getLong("id")), object, metricPluginContext);
                }
            }
            // updateMetrics is called even with an empty list, and the reply waits for it to
            // finish.
            NMSConstants.updateMetrics(metricPluginContext, "metric.provision").onComplete(handler -> {
                vertx.eventBus().send(replyTopic, eventData);
            });
        } else {
            vertx.eventBus().send(replyTopic, eventData);
        }
    }

    /**
     * Returns true when one of the object's metrics has a context entity.id equal to the plugin
     * id. The duplicates set remembers plugin ids already found, so a plugin reached again through
     * a second group is answered from the set inside the loop.
     */
    private boolean exist(final JsonObject object, final JsonObject plugin, Set<Long> duplicates) {
        boolean exist = false;
        for (final JsonObject metric : MetricConfigStore.getStore().getItemsByObject(object.getLong("id"))) {
            final JsonObject context = metric.getJsonObject("metric.context");

            if (duplicates.contains(plugin.getLong("id"))) {
                exist = true;
            } else if (context != null && context.containsKey("entity.id") && context.getLong("entity.id").equals(plugin.getLong("id"))) {
                duplicates.add(plugin.getLong("id"));
                exist = true;
            }
            if (exist) {
                break;
            }
        }
        return exist;
    }

    /**
     * Adds the object's IP to each given parser's log.parser.entities and writes the parser back;
     * parsers that already list the IP are left as they are. After each successful write the store
     * is refreshed and UPDATE_LOG_PARSER is published on "change.notification". A reply goes out
     * only when eventData is not null, once every parser is done.
     */
    private void assignLogParsers(final JsonArray parsers, final JsonObject object, final EventBusConstants.ChangeNotificationType type, final JsonObject eventData) {
        try {
            LOGGER.info("Assigning Log Parsers for event : " + type);
            final ArrayList<Future<Void>> futures = new ArrayList<>();

            for (int index = 0; index < parsers.size(); index++) {
                final Promise<Void> promise = Promise.promise();

                futures.add(promise.future());

                final JsonObject parser = parsers.getJsonObject(index);
                // A parser with no entities list starts from an empty array.
                final JsonArray entities = parser.getJsonArray("log.parser.entities", new JsonArray());

                if (!entities.contains(object.getString("object.ip"))) {
                    entities.add(object.getString("object.ip"));

                    // For types other than ADD_OBJECT and ASSIGN_LOG_PARSER only the parser is
                    // updated; those two types also register the IP as a log event source in the
                    // else branch.
                    if (!EventBusConstants.ChangeNotificationType.ADD_OBJECT.equals(type) && !EventBusConstants.ChangeNotificationType.ASSIGN_LOG_PARSER.equals(type)) {
                        Bootstrap.configDBService().update("log.parser", new JsonObject().put("field", "id").put("value", parser.getLong("id")), parser.put("log.parser.entities", entities), "admin", "127.0.0.1", handler ->
                        {
                            if (handler.succeeded()) {
                                LogParserConfigStore.getStore().updateItem(parser.getLong("id")).onComplete(updateResult ->
                                {
                                    Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("id", parser.getLong("id")).put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_LOG_PARSER.name()));
                                });
                            }
                            // The promise completes as soon as the database answers, without
                            // waiting for the store refresh or the publish.
                            promise.complete();
                        });
                    }
                    else {
                        Bootstrap.configDBService().update("log.parser", new JsonObject().put("field", "id").put("value", parser.getLong("id")),parser.put("log.parser.entities", entities), "admin", "127.0.0.1", handler ->
                        {
                            if(handler.succeeded()) {
                                LogParserConfigStore.getStore().updateItem(parser.getLong("id")).onComplete(updateResult -> {
                                    Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("id", parser.getLong("id")).put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_LOG_PARSER.name()));
                                });
                            }
                            // Sends ADD_EVENT_SOURCE back to this handler's address, with event
                            // "log", the ids of groups named after the parser's source type, and
                            // the parser's plugin.id, defaulting to the UNKNOWN_LOG_EVENT id. It
                            // is sent whether or not the update succeeded.
                            vertx.eventBus().send("change.local.notification", new JsonObject().put("event.source", object.getString("object.ip")).put("event", "log").put("change.notification.type",EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE).put("source.groups", GroupConfigStore.getStore().flatItemsByValueField("group.name", parser.getString("log.parser.source.type"), "id")).put("plugin.id", parser.getInteger("plugin.id", Integer.valueOf(DatastoreConstants.PluginId.UNKNOWN_LOG_EVENT.getName()))));

                            promise.complete();
                        });
                    }
                } else {
                    // A parser that already lists the IP completes at once, so it does not hold
                    // back Future.join.
                    promise.complete();
                }
            }
            Future.join(futures).onComplete(handler -> {
                LOGGER.info("Log Parsers assigned successfully for event : " + type);

                if (eventData != null) {
                    vertx.eventBus().send(replyTopic, eventData);
                }
            });
        } catch (Exception exception) {
            // The catch replies with eventData even when it is null, as in the ADD_OBJECT call.
            LOGGER.error(exception);

            vertx.eventBus().send(replyTopic, eventData);
        }
    }

    /**
     * Removes the event's object.ip from each given parser. It sends UPDATE_EVENT_SOURCE so the
     * parser's plugin id is taken off that source, writes the shorter entities list, refreshes the
     * store, and publishes UPDATE_LOG_PARSER naming the removed IP. The reply follows once every
     * parser is done.
     */
    private void unassignLogParsers(final JsonArray parsers, final JsonObject eventData) {
        try {
            LOGGER.info("Event Received for Change Notification : " + "unassignLogParsers(JsonArray items, JsonObject event)");
            final ArrayList<Future<Void>> futures = new ArrayList<>();
            for (int index = 0; index < parsers.size(); index++) {
                final Promise<Void> completion = Promise.promise();

                futures.add(completion.future());

                final JsonObject parser = parsers.getJsonObject(index);

                // A parser with no entities list throws here, and the catch replies.
                parser.getJsonArray("log.parser.entities").remove(eventData.getString("object.ip"));

                // The event source update is sent before the database write and does not depend on
                // its result.
                Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("plugin.id", parser.getInteger("plugin.id")).put("entities", new JsonArray().add(eventData.getString("object.ip"))).put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_EVENT_SOURCE));


                Bootstrap.configDBService().update("log.parser", new JsonObject().put("field", "id").put("value", parser.getLong("id")), new JsonObject().put("log.parser.entities", parser.getJsonArray("log.parser.entities")), "admin", "127.0.0.1", result -> {
                    if (result.succeeded()) {
                        LogParserConfigStore.getStore().updateItem(parser.getLong("id")).onComplete(handler -> {
                            Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("id", parser.getLong("id")).put("entities", new JsonArray().add(eventData.getString("object.ip"))).put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_LOG_PARSER.name()));

                            // On success the completion waits for the store refresh and the
                            // publish; on failure it completes at once.
                            completion.complete();
                        });
                    } else {
                        completion.complete();
                    }
                });
            }
            Future.join(futures).onComplete(handler -> {
                vertx.eventBus().send(replyTopic, eventData);
            });
        } catch (Exception exception) {
            LOGGER.error(exception);

            vertx.eventBus().send(replyTopic, eventData);
        }
    }

    /**
     * Saves the rest of the event as a flow sampling rate row, after removing the notification
     * type so it is not stored. The reply waits for the store add on success and is sent directly
     * on failure.
     */
    private void addFlowSamplingRate(final JsonObject eventData) {
        LOGGER.info("Event Received for Change Notification : " + "addFlowSamplingRate(JsonObject event)");
        eventData.remove("change.notification.type");
        Bootstrap.configDBService().save("flow.sampling.rate", eventData,eventData.containsKey("user.name") ? eventData.getString("user.name") : "admin", eventData.containsKey("remote.address") ? eventData.getString("remote.address") : "127.0.0.1" ,result -> {
            if(result.succeeded()){
                FlowSamplingRateConfigStore.getStore().addItem(result.result()).onComplete(handler -> {
                    vertx.eventBus().send(replyTopic, eventData);
                });
            } else {
                LOGGER.warn(String.format("failed to add id flow sampling rate for source.ip %s and interface.index %s", eventData.getString("source.ip"), eventData.getString("interface.id")));

                vertx.eventBus().send(replyTopic, eventData);
            }
        });
    }

    /**
     * Records an event source. If none exists for the name, a new row is built from the event,
     * with event, plugin.id and event.category turned into arrays and source.groups filled in. If
     * one exists, the new values are merged into its arrays without repeats. A blank source name
     * is logged and answered.
     */
    private void registerEventSource(JsonObject eventData)
    {
        try {
            LOGGER.info("Event Received for Change Notification : " + "registerEventSource(JsonObject event)");
            final String event = eventData.getString("event");
            final String eventSource = eventData.getString("event.source");

            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("register event source %s from event %s", eventSource, event));
            }
            if (CommonUtil.isNotNullOrEmpty(eventSource)) {
                final JsonObject source = EventSourceConfigStore.getStore().getItemByValue("event.source", eventSource);

                if (source == null) {
                    // remove returns the removed value, so the event name moves from "event" into
                    // a one-element "event.type" array; for example "syslog" becomes ["syslog"].
                    eventData.put("event.type", new JsonArray().add(eventData.remove("event")));

                    if (eventData.getJsonArray("source.groups") != null) {
                        // The derived groups come first, the caller's groups are appended, and
                        // distinct() drops repeats; for example [4] and [4, 9] give [4, 9].
                        eventData.put("source.groups", getEventSourceGroups(eventSource, event).addAll(eventData.getJsonArray("source.groups")).stream().distinct().toList());
                    } else {
                        eventData.put("source.groups", getEventSourceGroups(eventSource, event).stream().distinct().toList());
                    }
                    if (eventData.getInteger("plugin.id") != null) {
                        eventData.put("plugin.id", new JsonArray().add(eventData.getInteger("plugin.id")));
                    } else {
                        // An empty array is stored rather than no key, so later merges can append
                        // to plugin.id without a null check.
                        eventData.put("plugin.id", new JsonArray());
                    }
                    if(CommonUtil.isNotNullOrEmpty(eventData.getString("event.category"))){
                        eventData.put("event.category", new JsonArray().add(eventData.getString("event.category")));
                    } else{
                        eventData.put("event.category", new JsonArray());
                    }
                    // Notification fields are removed so that they are not stored in the event
                    // source row.
                    eventData.remove("change.notification.type");
                    eventData.remove("event.id");
                    Bootstrap.configDBService().save("event.source", eventData.put("_type", "0"), eventData.containsKey("user.name") ? eventData.getString("user.name") : "admin", eventData.containsKey("remote.address") ? eventData.getString("remote.address") : "127.0.0.1", result -> {
                        EventSourceConfigStore.getStore().addItem(result.result()).onComplete(handler -> {
                            vertx.eventBus().send(replyTopic, eventData);
                        });
                    });
                } else {
                    // The stored event.type array must exist here; adding "flow" to ["log"] gives
                    // ["log","flow"], and adding "log" again leaves ["log"].
                    source.put("event.type", source.getJsonArray("event.type").add(event).stream().distinct().toList());
                    // The new group list is the union of the groups derived from the source, the
                    // event's groups and the stored groups, with duplicates removed.
                    source.put("source.groups", getEventSourceGroups(eventSource, event).addAll(eventData.getJsonArray("source.groups", new JsonArray())).addAll(source.getJsonArray("source.groups", new JsonArray())).stream().distinct().toList());
                    if (eventData.getInteger("plugin.id") != null) {
                        // The plugin id is appended only when the event carries one; stored ids
                        // are kept.
                        source.put("plugin.id", source.getJsonArray("plugin.id", new JsonArray()).add(eventData.getInteger("plugin.id")).stream().distinct().toList());
                    }
                    if(CommonUtil.isNotNullOrEmpty(eventData.getString("event.category"))){
                        source.put("event.category", source.getJsonArray("event.category",new JsonArray()).add(eventData.getString("event.category")).stream().distinct().toList());
                    }
                    Bootstrap.configDBService().update("event.source", new JsonObject().put("field", "id").put("value", source.getLong("id")), source, "admin", "127.0.0.1", result -> {
                        EventSourceConfigStore.getStore().updateItem(source.getLong("id")).onComplete(handler -> {
                            vertx.eventBus().send(replyTopic, eventData);
                        });
                    });
                }
            }
            else {
                LOGGER.warn("null or blank Event source found, " + eventData.encode());

                vertx.eventBus().send(replyTopic, eventData);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);

            vertx.eventBus().send(replyTopic, eventData);
        }
    }

    /**
     * Finds the default groups for an event source: the groups of the object whose IP equals the
     * source name; for a "flow" event with no such object, the group named after the NETWORK log
     * category; otherwise an empty array.
     */
    private JsonArray getEventSourceGroups(final String eventSource, final String event)
    {
        final JsonArray eventSourceGroups = new JsonArray();
        final JsonArray objectGroups = ObjectConfigStore.getStore().flatItemsByValueField("object.ip", eventSource, "object.groups");

        if (objectGroups != null && objectGroups.isEmpty() == false) {
            // The lookup returns one object.groups array per matching object, and only the first
            // match's groups are used.
            eventSourceGroups.addAll(objectGroups.getJsonArray(0));
        } else if ("flow".equalsIgnoreCase(event)) {
            // If no group with that name exists, getLong is called on null and throws, and the
            // caller's catch answers the event.
            eventSourceGroups.add(GroupConfigStore.getStore().getItemByValue("group.name", LogEngineConstants.Category.NETWORK.getName()).getLong("id"));
        }
        return eventSourceGroups;
    }

    /**
     * Stopping the verticle stops the engine, which completes stopPromise.
     */
    @Override
    public void stop(Promise<Void> stopPromise) throws Exception
    {
        eventEngine.stop(vertx, stopPromise);
    }
}
