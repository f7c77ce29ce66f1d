/*
 * Serves the REST API for log parser configurations, using the base API's create, delete,
 * reference and count hooks, with LogParserConfigStore as the backing store. Before a create, the
 * name is checked against log parser plugin names and a timestamp format is inferred. After a
 * create or delete, change notifications go out on the event bus, an initial event source can be
 * bound, and a sample file can be replayed line by line into the "log" address. Extra id-scoped
 * routes add or remove source entities in a parser's entity list. Each writes through
 * configDBService, refreshes the store cache only after a successful write, and then replies and
 * publishes UPDATE_LOG_PARSER.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.log.LogEngineConstants;
import com.ixnemex.log.LogPatternDetector;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.LogParserConfigStore;
import com.ixnemex.store.LogParserPluginConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

@SuppressWarnings("unchecked")
public class LogParser extends AbstractAPI {

    /**
     * These keys name fields of a parser's JSON document as it arrives in request bodies and as
     * the config store holds it. LOG_PARSER_ENTITIES is the list of source identifiers bound to
     * the parser, and the assign, unassign, references and count code all read or write it.
     */
    public static final String LOG_PARSER_NAME = "log.parser.name";
    public static final String LOG_PARSER_TYPE = "log.parser.type";
    public static final String LOG_PARSER_PLUGIN = "log.parser.plugin";

    public static final String LOG_PARSER_EVENT = "log.parser.event";
    public static final String LOG_PARSER_CONDITION = "log.parser.condition";
    public static final String LOG_PARSER_CONDITION_KEYWORDS = "log.parser.condition.keywords";
    public static final String LOG_PARSER_DATE_TIME_FORMAT = "log.parser.date.time.format";
    public static final String LOG_PARSER_DATE_TIME_FORMATTER_TYPE = "log.parser.date.time.formatter.type";
    public static final String LOG_PARSER_SOURCE_TYPE = "log.parser.source.type";
    public static final String LOG_PARSER_DELIMITER = "log.parser.delimiter";
    public static final String LOG_PARSER_UPLOAD = "log.parser.upload";
    public static final String LOG_PARSER_LOG_POSITIONS = "log.parser.log.positions";
    public static final String LOG_PARSER_ENTITIES = "log.parser.entities";
    public static final String LOG_PARSER_FIELDS = "log.parser.fields";
    public static final String LOG_PARSER_SOURCE_VENDOR = "log.parser.source.vendor";

    private final static Logger LOGGER = new Logger(LogParser.class, "api", "Log Parser API");

    /**
     * Passes "log-parsers" as the resource name and the log parser store to the base API, together
     * with its own Logger instance; the static LOGGER above is used by the handlers in this class.
     */
    public LogParser() {
        super("log-parsers", LogParserConfigStore.getStore(), new Logger(LogParser.class, "api", "Log " +
                "Parser API"));
    }

    @Override
    public void init(Router router) {

        try {
            // The base routes are registered first, then three routes keyed by parser id. An
            // exception is logged rather than rethrown, so startup carries on without the routes
            // not yet added.
            super.init(router);
            router.put("/" + endpoint + "/:id/assign").handler(this::assign);
            router.put("/" + endpoint + "/:id/unassign").handler(this::unassign);
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

    }

    @Override
    protected Future<JsonObject> beforeCreate(RoutingContext context) {

        var promise = Promise.<JsonObject>promise();

        var parser = context.body().asJsonObject();

        // A new parser's name must differ from every plugin's "log.parser.plugin.name", compared
        // ignoring case. For example, a parser named "Apache" clashes with a plugin named
        // "apache".
        var plugins = LogParserPluginConfigStore.getStore().getItems();

        var isUnique = true;

        for (var index = 0; index < plugins.size(); index++) {

            var plugin = plugins.getJsonObject(index);

            if (plugin.getString("log.parser.plugin.name").equalsIgnoreCase(parser.getString(LOG_PARSER_NAME))) {

                isUnique = false;

                // On a clash this hook does two things itself: it sends the 400 reply with code
                // MD022 and it fails the returned future. The loop stops at the first match, so
                // only one reply is sent.
                send(context, new JsonObject().put("status", "fail").put("error.code", "MD022").put("response-code", 400).put("message", String.format("%s is not unique", APIConstants.Entity.LOG_PARSER.getName())));

                promise.fail(String.format("%s is not unique", APIConstants.Entity.LOG_PARSER.getName()));

                break;
            }
        }

        if (isUnique) {

            // Custom parsers always get numeric seconds, and this replaces any format the request
            // body supplied.
            if (LogEngineConstants.LogParserType.CUSTOM.getName().equals(parser.getString(LOG_PARSER_TYPE))) {

                parser.put(LOG_PARSER_DATE_TIME_FORMATTER_TYPE, LogEngineConstants.LogDateTimeFormatterType.NUMERIC.getName());

                parser.put(LOG_PARSER_DATE_TIME_FORMAT, LogEngineConstants.LogDateTimeUnit.SECONDS.getName());
            } else {

                var fields = parser.getJsonArray(LOG_PARSER_FIELDS);

                // Inference runs only when the body gave no format. It uses the first field whose
                // type is "timestamp" (any case), and the break below ends the loop after that
                // field whatever the outcome. If the value is neither a recognised pattern nor a
                // number, no format keys are set at all.
                if (!parser.containsKey(LOG_PARSER_DATE_TIME_FORMAT) && fields != null && !fields.isEmpty()) {

                    for (var index = 0; index < fields.size(); index++) {

                        var field = fields.getJsonObject(index);

                        if (field.getString(LogParserField.TYPE.getName()).equalsIgnoreCase("timestamp")) {

                            var format = LogPatternDetector.detectTimePattern(field.getString(LogParserField.VALUE.getName()));

                            if (!format.isEmpty()) {

                                parser.put(LOG_PARSER_DATE_TIME_FORMATTER_TYPE, LogEngineConstants.LogDateTimeFormatterType.FORMATTER.getName());

                                parser.put(LOG_PARSER_DATE_TIME_FORMAT, format.getString("format"));

                            } else if (NumberUtils.isParsable(field.getString(LogParserField.VALUE.getName()))) {

                                parser.put(LOG_PARSER_DATE_TIME_FORMATTER_TYPE, LogEngineConstants.LogDateTimeFormatterType.NUMERIC.getName());

                                if (field.getString(LogParserField.VALUE.getName()).length() > 10) {

                                    parser.put(LOG_PARSER_DATE_TIME_FORMAT, LogEngineConstants.LogDateTimeUnit.MILLIS.getName());
                                } else {

                                    parser.put(LOG_PARSER_DATE_TIME_FORMAT, LogEngineConstants.LogDateTimeUnit.SECONDS.getName());
                                }
                            }

                            break;
                        }
                    }
                }
            }

            // Every new parser gets a plugin id generated by the store and starts with an empty
            // entity list. assignSource may fill that list after the create.
            parser.put("plugin.id", LogParserConfigStore.getStore().generatePluginId()).put(LOG_PARSER_ENTITIES, new JsonArray(new ArrayList<>(1)));

            promise.complete(parser);
        }

        return promise.future();
    }

    @Override
    protected Future<Void> afterDelete(JsonObject entity, RoutingContext context) {

        // The reply goes out first. The entity handed to this hook, tagged DELETE_LOG_PARSER, is
        // then published to every consumer of "change.notification".
        send(context, entity);

        Bootstrap.vertx().eventBus().publish("change.notification", entity.put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_LOG_PARSER.name()));

        return Future.succeededFuture();
    }

    @Override
    protected Future<Void> afterCreate(JsonObject entity, RoutingContext context) {

        send(context, entity);

        // The ADD notification re-reads the item from the store by its new id instead of using the
        // hook's argument, so subscribers get the item as the store holds it.
        Bootstrap.vertx().eventBus().publish("change.notification", LogParserConfigStore.getStore()
                .getItem(entity.getLong("id")).put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_LOG_PARSER.name()));
        assignSource(context, entity);
        // The upload runs only when the body's "log.parser.upload" equals "yes" ignoring case. The
        // request body itself, with the new id added, is what upload reads "sample.file" and "id"
        // from.
        if (context.body().asJsonObject().containsKey(LOG_PARSER_UPLOAD) && context.body().asJsonObject().getString(LOG_PARSER_UPLOAD).equalsIgnoreCase("yes")) {

            upload(context.body().asJsonObject().put("id", entity.getLong("id")));
        }

        return Future.succeededFuture();
    }

    /**
     * If the stored item carries an "event.source", that single source becomes the parser's entity
     * list. The local ADD_EVENT_SOURCE notice goes out before the database write, so listeners get
     * it even if the write fails. The cache refresh happens only on success. Failures are just
     * logged, because afterCreate has already replied.
     */
    private void assignSource(RoutingContext context, JsonObject entity) {

        try {

            var item = configStore.getItem(entity.getLong("id"));

            if (!item.isEmpty() && item.containsKey("event.source")) {

                var params = new JsonObject();

                params.put(LOG_PARSER_ENTITIES, new JsonArray().add(item.getString("event.source")));

                Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("event.source", item.getString("event.source")).put("event", "log").put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE).put("plugin.id", item.getInteger("plugin.id")));

                // The update replaces "log.parser.entities" with a one-element array. The acting
                // user's name and the remote host are passed along with it.
                Bootstrap.configDBService().update("log.parser", new JsonObject().put("field", "id").put("value", item.getLong("id")), params, context.user().principal().getString("user.name"), context.request().remoteAddress().host(), updateEvent -> {

                    if (updateEvent.succeeded()) {

                        configStore.updateItem(item.getLong("id"));
                    }
                });

            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }

    }

    /**
     * Adds the source identifiers in the body's "params" array to the parser's entity list. Each
     * one is announced as an event source, the merged list is written, and then the handler
     * replies. A not-found item is answered with response-code 200 and status "fail" (MD084). A
     * missing schema gives 400, and any thrown exception is answered through APIUtil.sendResponse.
     */
    private void assign(RoutingContext context) {

        try {

            var schema = CommonUtil.getEntitySchema(endpoint);

            if (schema != null) {

                var id = CommonUtil.getLong(context.request().getParam("id"));

                var item = configStore.getItem(id);

                if (item != null) {

                    var params = context.body().asJsonObject().getJsonArray("params");

                    var entities = item.getJsonArray(LOG_PARSER_ENTITIES);

                    // With no stored list, or an empty one, the request's params are used as they
                    // are.
                    if (entities != null && !entities.isEmpty()) {

                        // The merge removes from params every identifier already stored, then
                        // appends the stored ones. For example, stored [a, b] and params [b, c]
                        // leave params as [c], then [c, a, b]. Repeats inside params itself are
                        // kept.
                        for (final var entityIterator = params.iterator(); entityIterator.hasNext(); ) {

                            var entity = CommonUtil.getString(entityIterator.next());

                            if (entities.contains(entity)) {

                                entityIterator.remove();
                            }

                        }

                        params.addAll(entities);
                    }

                    // Every identifier in the merged list gets an ADD_EVENT_SOURCE notice,
                    // including ones that were already assigned. "source.groups" carries the ids
                    // of groups whose "group.name" equals the parser's source type.
                    for (var index = 0; index < params.size(); index++) {

                        Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("event.source", params.getString(index)).put("event", "log").put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE).put("source.groups", GroupConfigStore.getStore().flatItemsByValueField("group.name", item.getString(
                                LOG_PARSER_SOURCE_TYPE), "id")).put("plugin.id", item.getInteger("plugin.id")));
                    }

                    // The whole merged list is written. The reply and the UPDATE_LOG_PARSER
                    // notification wait for the cache refresh to finish. onComplete runs them
                    // whether that refresh succeeded or not.
                    Bootstrap.configDBService().update(schema.getString("collection"), new JsonObject().put("field", "id").put("value", id), new JsonObject().put(LOG_PARSER_ENTITIES, params), context.user().principal().getString("user.name"), context.request().remoteAddress().host(), updateEvent -> {

                        if (updateEvent.succeeded()) {

                            configStore.updateItem(id).onComplete(itemEvent -> {

                                send(context, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s assigned successfully", schema.getString("entity"))).put("id", id));

                                Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("id", id).put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_LOG_PARSER.name()));
                            });
                        } else {

                            send(context, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to assign source to %s. Possible reason: %s", schema.getString("entity"), updateEvent.cause().getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(updateEvent.cause().getStackTrace())));
                        }
                    });
                } else {

                    send(context, new JsonObject().put("response-code", 200).put("status", "fail").put(

                            "message", String.format("Item %s not found", schema.getString("entity"))).put("error.code", "MD084"));
                }
            } else {

                send(context, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {

            APIUtil.sendResponse(exception, context);
        }
    }

    /**
     * Removes the body's "params" identifiers from the parser's entity list and announces which
     * ones were removed. A parser with no entity list throws at the iterator, and the catch block
     * answers through APIUtil.sendResponse.
     */
    private void unassign(RoutingContext context) {

        try {

            var schema = CommonUtil.getEntitySchema(endpoint);

            if (schema != null) {

                var id = CommonUtil.getLong(context.request().getParam("id"));

                var item = configStore.getItem(id);

                if (item != null) {

                    var params = context.body().asJsonObject().getJsonArray("params");

                    var entities = item.getJsonArray(LOG_PARSER_ENTITIES);

                    var entityIterator = entities.iterator();

                    var sourceEntities = new JsonArray();

                    // This walks the stored list and moves each identifier that is also in params
                    // into sourceEntities. For example, stored [a, b, c] and params [b, x] give
                    // sourceEntities [b] and leave [a, c]. The "x" is ignored because it was never
                    // stored.
                    while (entityIterator.hasNext()) {

                        var entity = CommonUtil.getString(entityIterator.next());

                        if (params.contains(entity)) {

                            sourceEntities.add(entity);

                            entityIterator.remove();
                        }
                    }

                    // Only the removed identifiers are announced, and the notice is sent before
                    // the write, so it goes out even if the write later fails.
                    Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("plugin.id", item.getInteger("plugin.id")).put("entities", sourceEntities).put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_EVENT_SOURCE));

                    // The remaining list is written back, and the same refresh-then-reply order as
                    // assign follows. The published notification also carries the removed
                    // entities.
                    Bootstrap.configDBService().update(schema.getString("collection"), new JsonObject().put("field", "id").put("value", id), new JsonObject().put(LOG_PARSER_ENTITIES, entities), context.user().principal().getString("user.name"), context.request().remoteAddress().host(), updateEvent -> {

                        if (updateEvent.succeeded()) {

                            configStore.updateItem(id).onComplete(itemEvent -> {

                                send(context, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s unassigned successfully", schema.getString("entity"))).put("id", id));

                                Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("id", id).put("entities", sourceEntities).put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_LOG_PARSER.name()));
                            });

                        } else {

                            send(context, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to unassign source from %s. Possible reason: %s", schema.getString("entity"), updateEvent.cause().getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(updateEvent.cause().getStackTrace())));

                        }
                    });
                } else {

                    send(context, new JsonObject().put("response-code", 200).put("status", "fail").put("message", String.format("Item %s not found", schema.getString("entity"))).put("error.code", "MD084"));
                }
            } else {

                send(context, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {

            APIUtil.sendResponse(exception, context);

        }
    }

    /**
     * The incoming references object is discarded and a new one is built from the parser's entity
     * list. Only non-empty groups, objects or event sources, are added as keys.
     */
    @Override
    protected Future<JsonObject> getReferencesPreHook(RoutingContext context, JsonObject references) {

        try {

            references = new JsonObject();

            var item = LogParserConfigStore.getStore().getItem(CommonUtil.getLong(context.request().getParam("id")));

            var objects = new JsonArray();

            var eventSources = new JsonArray();

            if (item.getJsonArray(LOG_PARSER_ENTITIES) != null && !item.getJsonArray(LOG_PARSER_ENTITIES).isEmpty()) {

                item.getJsonArray(LOG_PARSER_ENTITIES).forEach(IP -> {

                    // Each identifier is first matched against objects by "object.ip". Only
                    // objects whose "object.category" resolves to a LogEngineConstants.Category
                    // are kept. If no object matches, a known event source is reported with its
                    // groups. Otherwise a bare object holding just the identifier as "object.ip"
                    // stands in.
                    var items = ObjectConfigStore.getStore().flatItemsByValueField("object.ip", CommonUtil.getString(IP), "id");

                    if (!items.isEmpty()) {

                        var result = ObjectConfigStore.getStore().getItems(items);

                        for (var index = 0; index < result.size(); index++) {

                            if (LogEngineConstants.Category.valueOfName(result.getJsonObject(index).getString("object.category")) != null) {

                                objects.add(result.getJsonObject(index));
                            }
                        }
                    } else if (EventSourceConfigStore.getStore().getItemByValue("event.source", IP.toString()) != null) {

                        var eventSource = EventSourceConfigStore.getStore().getItemByValue("event.source", IP.toString());

                        eventSources.add(new JsonObject().put("event.source", eventSource.getString("event.source")).put("source.groups", eventSource.getJsonArray("source.groups")));
                    } else {

                        objects.add(new JsonObject().put("object.ip", IP));
                    }

                });

            }

            if (!objects.isEmpty()) {

                references.put(APIConstants.Entity.OBJECT.getName(), objects);
            }

            if (!eventSources.isEmpty()) {

                references.put(APIConstants.Entity.EVENT_SOURCE.getName(), eventSources);
            }
        } catch (Exception exception) {

            // Errors are logged and the hook still succeeds, returning whatever was collected
            // before the failure.
            LOGGER.error(exception);
        }

        return Future.succeededFuture(references);
    }

    @Override
    protected Future<JsonObject> getEntityCountPreHook(JsonObject response) {

        try {

            // The incoming response is discarded. The result maps each parser id, as a string, to
            // the size of its entity list, for example {"7": 3}. Parsers with no list, or an empty
            // one, are left out.
            response = new JsonObject();

            final var ids = LogParserConfigStore.getStore().getIds();

            for (var index = 0; index < ids.size(); index++) {

                var parser = LogParserConfigStore.getStore().getItem(ids.getLong(index));

                if (parser.getJsonArray(LOG_PARSER_ENTITIES) != null && !parser.getJsonArray(LOG_PARSER_ENTITIES).isEmpty()) {

                    response.put(CommonUtil.getString(ids.getLong(index)), parser.getJsonArray(LOG_PARSER_ENTITIES).size());
                }
            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }

        return Future.succeededFuture(response);
    }

    protected void upload(JsonObject context) {

        try {

            if (context.containsKey("sample.file")) {

                final var uploadDir = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads").toAbsolutePath().normalize();

                // The requested name is resolved and normalised, then it must still lie under the
                // uploads directory. A name such as "../x.log" normalises outside it and is
                // skipped without a reply.
                final var logFile = uploadDir.resolve(context.getString("sample.file")).normalize();

                if (logFile.startsWith(uploadDir) && Bootstrap.vertx().fileSystem().existsBlocking(logFile.toString())) {

                    try (final var stream = Files.lines(logFile)) {

                        stream.forEach(line -> {

                            // Each line is charged against the log quota by its byte length in the
                            // default charset. A line the quota refuses is dropped, but later
                            // lines are still tried. Files.lines is closed by try-with-resources.
                            if (LicenseUtil.updateUsedLogQuota(line.getBytes().length)) {

                                Bootstrap.vertx().eventBus().send("log", new JsonObject().put("event.volume.bytes", line.getBytes().length).put("event", line).put("id", context.getValue(
                                        "id")).put("event.source", "127.0.0.1").put("event.received.time", DateTimeUtil.currentSeconds()).put("event.type", "log"));
                            }
                        });
                    }
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }

    }

    public enum LogParserField {

        VALUE("log.parser.field.value"),

        NAME("log.parser.field.name"),

        TYPE("log.parser.field.type"),

        INDEX("log.parser.field.index");

        /**
         * Built once at class load to look up a constant by its JSON key. Collectors.toMap would
         * throw on duplicate keys, and the four keys here all differ.
         */
        private static final Map<String, LogParserField> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(LogParserField::getName, e -> e)));
        private final String name;

        LogParserField(String name) {
            this.name = name;
        }

        /**
         * Returns null for any key that is not one of the four field names.
         */
        public static LogParserField valueOfName(String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return this.name;
        }
    }
}
