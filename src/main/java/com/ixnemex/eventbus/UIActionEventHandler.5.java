package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.LogParser;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.log.LogEngineConstants;
import com.ixnemex.log.LogPatternDetector;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.SNMPTrapProfileConfigStore;
import com.ixnemex.store.TrapCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.handler.sockjs.impl.StringEscapeUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

public class UIActionEventHandler extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(UIActionEventHandler.class , "event-bus" , "UI Action Event Handler");

    private static String resolveUploadFile(String fileName) {

        final Path base = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads").toAbsolutePath().normalize();

        final Path path = base.resolve(fileName).normalize();

        return path.startsWith(base) && !path.equals(base) ? path.toString() : null;
    }

    // SNMP OID search on single given vendor

    private static void _lambda$start$78(Message message, Promise future) {

        final var event = (JsonObject) message.body();

        try (FSDirectory directory = FSDirectory.open(Paths.get( GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "indices" ))) {

            if ( event.containsKey("filter") ) {

                final var result = new JsonObject();

                final var startTime = System.currentTimeMillis();

                final var queryContext = event.getJsonObject("filter");

                var query = "+vendor:(" + StringEscapeUtils.escapeJavaScript(queryContext.getString("vendor").toLowerCase().trim()) + ") " +
                        "AND +oid.name:(*" + queryContext.getString("oid.name").toLowerCase().replaceAll(" ", "").trim() + "*) " +
                        "AND +oid.type:" + queryContext.getString("oid.type").toLowerCase().trim();

                if ( queryContext.getString("oid.type").equalsIgnoreCase("tabular") ) {

                    query = "+vendor:(" + StringEscapeUtils.escapeJavaScript(queryContext.getString("vendor").toLowerCase().trim()) + ") " +
                            "AND ((+oid.name:(*" + queryContext.getString("oid.name").toLowerCase().replaceAll(" ", "").trim() + "*)) " +
                            "OR (+parent.name:(*" + queryContext.getString("oid.name").toLowerCase().replaceAll(" ", "").trim() + "*))) " +
                            "AND +oid.type:" + queryContext.getString("oid.type").toLowerCase().trim();
                }

                final var searcher = new IndexSearcher(DirectoryReader.open(directory));

                final var queryParser = new QueryParser(query , new KeywordAnalyzer());

                queryParser.setAllowLeadingWildcard(true);

                final var documents = searcher.search(queryParser.parse(query.trim()), 1000);

                LOGGER.info("query executed : " + query + " total docs : " + documents.totalHits);

                for (final var scoreDoc : documents.scoreDocs) {

                    final var document = searcher.doc(scoreDoc.doc);

                    if (document != null) {

                        if ( result.getJsonArray(document.get("parent.oid")) == null ) {

                            result.put(document.get("parent.oid"), new JsonArray());
                        }

                        final var item  = new JsonObject().put("oid.name", document.get("oid.name")).put("oid", document.get("oid"));

                        if ( document.get("parent.name") != null ) {

                            item.put("parent.name", document.get("parent.name"));
                        }

                        result.getJsonArray(document.get("parent.oid")).add(item);
                    }
                }

                LOGGER.info(String.format("query took %s ms time", System.currentTimeMillis() - startTime));

                future.complete(result);

            } else {

                future.fail(String.format("Missing information: %s is a required field", "filter"));
            }

        } catch (Exception exception) {

            future.fail(exception);
        }

        future.future().onComplete( result -> _lambda$start$77(event, (AsyncResult) result));
    }

    private static void _lambda$start$77(JsonObject event, AsyncResult result) {

        if ( result.succeeded() ) {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.snmp.oid.search", event.put("status", "succeed").put("response-code", 200)
                            .put("result", result.result()));

        } else {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.snmp.oid.search", event.put("status", "fail").put("response-code", 400)
                            .put("message", result.cause().getMessage()));
        }
    }

    // Log Parser Action

    private static void _lambda$start$76(Message message) {

        final var event = (JsonObject) message.body();

        try {

            final var log = event.getString("log.parser.event");

            final var conditionCheck = !event.getJsonArray("log.parser.condition.keywords").isEmpty() && !event.getString("log.parser.condition").equals("all")
                    ? event.getJsonArray("log.parser.condition.keywords").stream().map(item -> CommonUtil.getString(item).toLowerCase()).toList().stream().anyMatch(log.toLowerCase()::contains)
                    : event.getJsonArray("log.parser.condition.keywords").stream().map(item -> CommonUtil.getString(item).toLowerCase()).toList().stream().allMatch(log.toLowerCase()::contains);

            if (conditionCheck) {

                if ( event.getString("log.parser.type").equalsIgnoreCase(LogEngineConstants.LogParserType.REGEX.getName()) ) {

                    final var result = new JsonObject().put(LogEngineConstants.LogParserType.REGEX.getName(), event.getString(LogEngineConstants.LogParserType.REGEX.getName()));

                    final var pattern = Pattern.compile(event.getString(LogEngineConstants.LogParserType.REGEX.getName()), Pattern.CASE_INSENSITIVE);

                    try {

                        final var matcher = pattern.matcher(log);

                        if ( matcher.find() ) {

                            final var fields = new JsonArray();

                            final var positions = new JsonArray();

                            if ( matcher.groupCount() > 0 ) {

                                for (var j = 1; j <= matcher.groupCount(); j++) {

                                    if ( matcher.group(j) != null ) {

                                        positions.add(new JsonObject().put("start.position", matcher.start(j)).put("end.position", matcher.end(j)));

                                        fields.add(new JsonObject().put(LogParser.LogParserField.TYPE.getName(), "none").put(LogParser.LogParserField.VALUE.getName(), matcher.group(j)).put(LogParser.LogParserField.NAME.getName(), "Field " + j));
                                    }
                                }
                            }

                            result.put("log.parser.fields", fields).put("log.parser.log.positions", positions);
                        }
                    } catch (Exception exception) {

                        LOGGER.error(exception);
                    }

                    if ( CommonUtil.debugEnabled() ) {

                        LOGGER.debug(String.format("Result : %s for log : %s",result.encode(),log));
                    }

                    if ( !result.isEmpty() ) {

                        EventBusConstants.publish(event.getString("session-id"),
                                "ui.action.log.parser.pattern.parse", event.put("response-code", 200).put("status", "succeed").put("result", result));
                    } else {

                        EventBusConstants.publish(event.getString("session-id"),
                                "ui.action.log.parser.pattern.parse", event.put("status", "fail").put("error.code", "MD022")
                                        .put("response-code", 400).put("message", "Failed to parse event"));
                    }

                } else {

                    EventBusConstants.publish(event.getString("session-id"),
                            "ui.action.log.parser.pattern.parse", event.put("status", "fail").put("error.code", "MD022")
                                    .put("response-code", 400).put("message", "Log parser type not selected"));
                }

            } else {

                EventBusConstants.publish(event.getString("session-id"),
                        "ui.action.log.parser.pattern.parse", event.put("status", "fail").put("error.code", "MD022")
                                .put("response-code", 400).put("message", "Failed to parse event"));
            }
        } catch (Exception exception) {

            LOGGER.error(exception);

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.pattern.parse", event.put("response-code", 500).put("status", "fail")
                            .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031")
                            .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
    }

    private static void _lambda$start$73(Message message) {

        final var event = (JsonObject) message.body();

        try {

            final var log = event.getString("log.parser.event");

            final var positions = event.getJsonArray("log.parser.log.positions");

            final var conditionCheck = !event.getJsonArray("log.parser.condition.keywords").isEmpty() && !event.getString("log.parser.condition").equals("all")
                    ? event.getJsonArray("log.parser.condition.keywords").stream().map(item -> CommonUtil.getString(item).toLowerCase()).toList().stream().anyMatch(log.toLowerCase()::contains)
                    : event.getJsonArray("log.parser.condition.keywords").stream().map(item -> CommonUtil.getString(item).toLowerCase()).toList().stream().allMatch(log.toLowerCase()::contains);

            if (conditionCheck ) {

                if ( event.getString("log.parser.type").equalsIgnoreCase(LogEngineConstants.LogParserType.REGEX.getName()) ) {

                    final var result = LogPatternDetector.buildPattern(log,positions);

                    if ( CommonUtil.debugEnabled() ) {

                        LOGGER.debug(String.format("generated regex %s for log %s",result.getString("regex"),log));
                    }

                    if ( !result.isEmpty() ) {

                        EventBusConstants.publish(event.getString("session-id"),
                                "ui.action.log.parser.pattern.detect", event.put("response-code", 200).put("status", "succeed").put("result", result));
                    } else {

                        EventBusConstants.publish(event.getString("session-id"),
                                "ui.action.log.parser.pattern.detect", event.put("status", "fail").put("error.code", "MD022")
                                        .put("response-code", 400).put("message", "Failed to parse event"));
                    }

                } else if ( event.getString("log.parser.type").equalsIgnoreCase(LogEngineConstants.LogParserType.CUSTOM.getName()) ) {

                    final var result = new JsonObject();

                    Bootstrap.vertx().eventBus().request("log.parser.plugin.parse",event.put("event",log),reply -> _lambda$start$72(result, event, reply));

                } else {

                    EventBusConstants.publish(event.getString("session-id"),
                            "ui.action.log.parser.pattern.detect", event.put("status", "fail").put("error.code", "MD022")
                                    .put("response-code", 400).put("message", "Log parser type not selected"));
                }

            } else {

                EventBusConstants.publish(event.getString("session-id"),
                        "ui.action.log.parser.pattern.detect", event.put("status", "fail").put("error.code", "MD022")
                                .put("response-code", 400).put("message", "Failed to parse event"));
            }
        } catch (Exception exception) {

            LOGGER.error(exception);

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.pattern.detect", event.put("response-code", 500).put("status", "fail")
                            .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031")
                            .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
    }

    private static void _lambda$start$72(JsonObject result, JsonObject event, AsyncResult reply) {

        if ( reply.succeeded() && ((Message) reply.result()).body() != null && !(((JsonObject)((Message) reply.result()).body()).isEmpty())) {

            final var parsedEvent = ((JsonObject)((Message) reply.result()).body());

            final var fields = new JsonArray();

            parsedEvent.getMap().entrySet().stream().filter(item -> !item.getKey().equalsIgnoreCase("message")).forEach(field ->
                    fields.add(new JsonObject().put(LogParser.LogParserField.TYPE.getName() , field.getKey().equalsIgnoreCase("timestamp")? "timestamp" : "none").put(LogParser.LogParserField.VALUE.getName(),field.getValue()).put(LogParser.LogParserField.NAME.getName(),field.getKey()))
            );

            result.put("log.parser.fields",fields);
        }

        if ( !result.isEmpty() ) {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.pattern.detect", event.put("response-code", 200).put("status", "succeed").put("result", result));
        } else {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.pattern.detect", event.put("status", "fail").put("error.code", "MD022")
                            .put("response-code", 400).put("message", "Failed to parse event"));
        }
    }

    private static void _lambda$start$67(Message message) {

       final var event = (JsonObject) message.body();

       try {

           if ( event.containsKey("sample.file") ) {

               final var logFile = resolveUploadFile(String.valueOf(event.getString("sample.file")));

               if ( logFile != null && Bootstrap.vertx().fileSystem().existsBlocking(logFile) ) {

                   try (var reader = Files.lines(Paths.get(logFile))) {

                       reader.forEach(line -> {

                           if ( LicenseUtil.updateUsedLogQuota(line.getBytes().length) ) {

                               Bootstrap.vertx().eventBus().send("log", new JsonObject().put("event.volume.bytes", line.getBytes().length).put("event", line.trim()).put("id", event.getValue("id")).put("event.source","127.0.0.1").put("event.received.time",DateTimeUtil.currentSeconds()).put("event.type", "log"));
                           }
                       });
                   }
               }
           }

           EventBusConstants.publish(event.getString("session-id"),
                   "ui.action.log.parser.sample.file.upload", event.put("response-code", 200).put("status", "succeed").put("message", "File Uploaded Successfully"));

        } catch (Exception exception) {

           LOGGER.error(exception);

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.sample.file.upload", event.put("response-code", 500).put("status", "fail")
                            .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031")
                            .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
       }
    }

    private void _lambda$start$65(Message message) {

        final var event = (JsonObject) message.body();

        event.put("processor.category" ,  LogEngineConstants.getCategory(LogEngineConstants.Type.valueOfName(event.getString("log.parser.source.type"))).getName());

        vertx.eventBus().request("log.parsing.probe",event).onComplete(reply -> _lambda$start$64(event, reply));
    }

    private static void _lambda$start$64(JsonObject event, AsyncResult result) {

        if ( result.succeeded() ) {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.sample.log.parse", event.put("response-code", 200).put("status", "succeed").put("result", ((Message) result.result()).body()));

        } else {

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.sample.log.parse", event.put("response-code", 200).put("status", "fail").put("message", result.cause().getMessage()));
        }
    }

    private static void _lambda$start$63(Message message) {

        final var event = (JsonObject) message.body();

        try {

            final var sampleEvent = new JsonArray();

            if ( event.containsKey("sample.file") ) {

                final var logFile = resolveUploadFile(CommonUtil.getString(event.getString("sample.file")));

                if ( logFile != null && Bootstrap.vertx().fileSystem().existsBlocking(logFile) ) {

                    var validFile = new AtomicBoolean(true);

                    try (var reader = Files.lines(Paths.get(logFile))) {

                        reader.limit(1000).forEach(line -> {

                            if ( line.getBytes().length > 1000000 ) {

                                validFile.set(false);
                            } else {

                                sampleEvent.add(line.trim());
                            }
                        });
                    }

                    if ( validFile.get() ) {

                        event.put("response-code",200).put("status" , "succeed").put("result" , sampleEvent);
                    } else {

                        event.put("response-code",400).put("status" , "fail").put("message" , "Failed to read the log file: File size limit has been exceeded");
                    }
                }
            }

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.sample.file.read", event.put("result" , sampleEvent));

         }  catch (Exception exception) {

            LOGGER.error(exception);

            EventBusConstants.publish(event.getString("session-id"),
                    "ui.action.log.parser.sample.file.read", event.put("response-code", 500).put("status", "fail")
                            .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031")
                            .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
    }

    // Update Trap Acknowledgement

    private void _lambda$start$61(Message message) {

        final var event = (JsonObject) message.body();

        final var buffer = Buffer.buffer();

        buffer.appendByte(DatastoreConstants.OperationType.TRAP_ACKNOWLEDGE.getName()).appendBytes(event.put("event.type", DatastoreConstants.DatastoreType.TRAP.ordinal()).encode().getBytes());

        TrapCacheStore.getStore().updateItem(event.getString("event.source") +"-"+event.getString("trap.oid") ,event.getString("acknowledge") );

        vertx.eventBus().send("user.notification", new JsonObject().put("status", "succeed").put("event.type","trap.action").put("message",String.format(event.getString("acknowledge").equalsIgnoreCase("yes") ? "Trap %s acknowledged by %s" : "Trap %s unacknowledged by %s", event.getString("trap.oid") != null ? SNMPTrapProfileConfigStore.getStore().getTrapProfiles(event.getString("trap.oid")).getString("snmp.trap.profile.name") : "", event.getString("user.name"))));
    }

    // Update policy Comment

    private void _lambda$start$60(Message message) {

        final var event = (JsonObject) message.body();

        if ( event.containsKey("object.id") ) {

            vertx.eventBus().send("metric.policy.comment.update", event);
        }

        vertx.eventBus().send("user.notification", new JsonObject().put("status", "succeed").put("event.type","policy.action").put("message",String.format("Policy %s noted by %s. Policy Note : %s ", event.getLong("policy.id") > 0 ? MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id")).getString("policy.name") : "", event.getString("user.name"), event.getString("policy.note"))));
    }

    // Update Policy Acknowledgement

    private void _lambda$start$59(Message message) {

        final var event = (JsonObject) message.body();

        event.remove("session-id");

        event.remove("action.type");

        event.remove("alert.type");

        if ( event.containsKey("object.id") ) {

            vertx.eventBus().send("metric.policy.acknowledge", event);
        }

        vertx.eventBus().send("user.notification", new JsonObject().put("status", "succeed").put("event.type","policy.action").put("message",String.format(event.getString("acknowledge").equalsIgnoreCase("yes") ? "Policy %s acknowledged by %s" : "Policy %s unacknowledged by %s", event.getLong("policy.id") > 0 ? MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id")).getString("policy.name") : "", event.getString("user.name"))));
    }

    // Apply Policy Suppression Action

    private void _lambda$start$58(Message message) {

        final var event = (JsonObject) message.body();

        final var dateTime = DateTimeUtil.getScheduledTimestamp(System.currentTimeMillis() + (event.getLong("policy.suppression.time") * 1000));

        var request = "event.policy.suppress";

        var eventPolicy = new AtomicBoolean(true);

        if (event.containsKey("object.id")) {

            event.put("entity.id", event.remove("object.id"));

            request = "metric.policy.suppress";

            eventPolicy.set(false);
        }

        Bootstrap.vertx().eventBus().request( request , event , reply -> _lambda$start$57(event, dateTime, eventPolicy, reply));
    }
}
