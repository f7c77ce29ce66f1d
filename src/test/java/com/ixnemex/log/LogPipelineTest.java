package com.ixnemex.log;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.RemoteEventProcessorCacheStore;
import com.ixnemex.util.LicenseUtil;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The log pipeline: syslog over UDP and TCP is counted against the licence quota, parsed by the parser assigned to its
 * source (or registered as an unknown source), written to the datastore and read back through the Query API; parsed logs
 * are forwarded over UDP and TCP; the parser authoring UI actions detect and apply patterns.
 */
class LogPipelineTest {

    static final String SSH_LOG = "Dec 10 22:40:00 host1 sshd[123]: Accepted password for root from 10.1.1.1 port 22";

    static final JsonObject SSH_PARSER = new JsonObject().put("log.parser.type", "regex").put("regex", "Accepted (\\w+) for (\\w+) from (\\S+)")
            .put("log.parser.fields", new JsonArray().add(field("method")).add(field("user")).add(field("remote.ip")))
            .put("log.parser.condition", "all").put("log.parser.condition.keywords", new JsonArray()).put("log.parser.source.type", "Linux");

    // a custom log parser plugin: the key=value pairs of the log as its fields
    private static final String KV_PLUGIN = """
            package plugins;

            public class KVPlugin {

                public String parse(final io.vertx.core.json.JsonObject event) {

                    final var matcher = java.util.regex.Pattern.compile("(\\\\w+)=(\\\\S+)").matcher(event.getString("event"));

                    var found = false;

                    while (matcher.find()) {

                        event.put(matcher.group(1), matcher.group(2));

                        found = true;
                    }

                    return found ? null : "no key=value pair";
                }
            }
            """;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    @Test
    void syslogIsParsedStoredAndReadBack() throws Exception {

        assign(SSH_PARSER.copy().put("log.parser.name", "SSH Login"), "127.0.0.30");

        final var quota = LicenseUtil.USED_LOG_QUOTA_BYTES.get();

        udp("127.0.0.30", SSH_LOG);

        try (var socket = new Socket()) {

            socket.bind(new InetSocketAddress("127.0.0.31", 0));

            socket.connect(new InetSocketAddress("127.0.0.1", 5140));

            socket.getOutputStream().write("an unparsed line\n".getBytes(StandardCharsets.UTF_8));
        }

        until(() -> categories("127.0.0.30").contains("SSH Login") && categories("127.0.0.31").contains("Other"));

        // queries are answered once the datastore registered
        until(() -> !RemoteEventProcessorCacheStore.getStore().getActiveDatastoreProcessor().isEmpty());

        // the TCP line is counted without its delimiter
        assertEquals(quota + SSH_LOG.length() + "an unparsed line".length(), LicenseUtil.USED_LOG_QUOTA_BYTES.get());

        final var users = new JsonArray();

        final var sources = new JsonObject();

        until(() -> {

            users.clear().addAll(query("ssh.login.user", "ssh.login.remote.ip"));

            query("event.source", "message").forEach(row -> sources.put(((JsonObject) row).getString("event.source"), ((JsonObject) row).getLong("message^count")));

            return !users.isEmpty() && sources.containsKey("127.0.0.31");
        });

        assertEquals("root", users.getJsonObject(0).getString("ssh.login.user"));

        assertEquals(1, users.getJsonObject(0).getLong("ssh.login.remote.ip^count"));

        assertEquals(1, sources.getLong("127.0.0.30"));

        assertEquals(1, sources.getLong("127.0.0.31"));
    }

    // a parsed log keeps its size for the log statistics (LogStatCalculator)
    @Test
    void parsedLogKeepsItsSize() throws Exception {

        assign(SSH_PARSER.copy().put("log.parser.name", "SSH Size"), "127.0.0.35");

        final var stats = new LinkedBlockingQueue<JsonObject>();

        final Handler<DeliveryContext<Object>> interceptor = delivery -> {

            if ("log.stat".equals(delivery.message().address()) && delivery.message().body() instanceof JsonObject stat && "127.0.0.35".equals(stat.getString("event.source"))) {

                stats.add(stat.copy());
            }

            delivery.next();
        };

        Bootstrap.vertx().eventBus().addOutboundInterceptor(interceptor);

        try {

            // logs that come before the parser's assignment reached the log parser are not parsed
            JsonObject stat = null;

            for (var attempt = 0; attempt < 20 && (stat == null || !"SSH Size".equals(stat.getString("event.category"))); attempt++) {

                udp("127.0.0.35", SSH_LOG);

                stat = stats.poll(1, TimeUnit.SECONDS);
            }

            assertNotNull(stat, "no statistics of the parsed log");

            assertEquals("SSH Size", stat.getString("event.category"));

            assertEquals(SSH_LOG.length(), stat.getInteger("event.volume.bytes"));

        } finally {

            Bootstrap.vertx().eventBus().removeOutboundInterceptor(interceptor);
        }
    }

    @Test
    void parsedLogsAreForwardedOverUdpAndTcp() throws Exception {

        assign(SSH_PARSER.copy().put("log.parser.name", "SSH Forwarded"), "127.0.0.34");

        final var received = new LinkedBlockingQueue<String>();

        try (var udp = new DatagramSocket(new InetSocketAddress("127.0.0.32", 5514)); var tcp = new ServerSocket(5515, 5, InetAddress.getByName("127.0.0.33"))) {

            receive(() -> {

                final var packet = new DatagramPacket(new byte[4096], 4096);

                udp.receive(packet);

                received.add("udp " + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
            });

            // each log forwarder instance opens its own connection
            receive(() -> {

                final var reader = new BufferedReader(new InputStreamReader(tcp.accept().getInputStream(), StandardCharsets.UTF_8));

                receive(() -> received.add("tcp " + reader.readLine().trim()));
            });

            for (final var forwarder : new String[]{"udp:127.0.0.32:5514:raw", "tcp:127.0.0.33:5515:json"}) {

                final var tokens = forwarder.split(":");

                api("POST", "/api/v1/settings/log-forwarders", new JsonObject().put("log.forwarder.name", tokens[0] + " forwarder").put("log.forwarder.type", tokens[0])
                        .put("log.forwarder.destination.ip", tokens[1]).put("log.forwarder.destination.port", Integer.parseInt(tokens[2])).put("log.forwarder.state", "yes").put("log.forwarder.log.type", tokens[3])
                        .put("log.forwarder.context", new JsonObject().put("entity.type", "event.source").put("entities", new JsonArray().add("127.0.0.34")).put("filters", new JsonObject().put("data.filter", new JsonObject()))));
            }

            // a log is forwarded once its source is known
            udp("127.0.0.34", SSH_LOG);

            until(() -> categories("127.0.0.34").contains("SSH Forwarded"));

            udp("127.0.0.34", SSH_LOG.replace("root", "bob"));

            var raw = false;

            JsonObject json = null;

            while (!raw || json == null) {

                final var line = received.poll(20, TimeUnit.SECONDS);

                assertNotNull(line, "log not forwarded");

                raw |= line.equals("udp " + SSH_LOG.replace("root", "bob"));

                json = line.startsWith("tcp {") && line.contains("bob") ? new JsonObject(line.substring(4)) : json;
            }

            assertEquals("127.0.0.34", json.getString("event.source"));

            assertEquals("bob", json.getString("ssh.forwarded.user"));
        }
    }

    // unassigning a parser the program does not hold (none to unassign) completes its change notification: a later assignment still registers its source
    @Test
    void unassigningAnUnknownParserKeepsChangeNotificationsGoing() throws Exception {

        assign(SSH_PARSER.copy().put("log.parser.name", "SSH Unassigned"), "127.0.0.39");

        until(() -> EventSourceConfigStore.getStore().getItemByValue("event.source", "127.0.0.39") != null);

        final var source = EventSourceConfigStore.getStore().getItemByValue("event.source", "127.0.0.39").getLong("id");

        assertEquals(200, api("PUT", "/api/v1/settings/event-sources/" + source + "/unassign", new JsonObject().put("params", new JsonArray().add(1L))).statusCode());

        assign(SSH_PARSER.copy().put("log.parser.name", "SSH Reassigned"), "127.0.0.49");

        until(() -> EventSourceConfigStore.getStore().getItemByValue("event.source", "127.0.0.49") != null);
    }

    // an event source whose source is changed through the API is no longer found by its old source
    @Test
    void updatedEventSourceIsNoLongerFoundByItsOldSource() throws Exception {

        final var id = new JsonObject(api("POST", "/api/v1/settings/event-sources", new JsonObject().put("event.source", "127.0.0.46")).body()).getLong("id");

        assertEquals(200, api("PUT", "/api/v1/settings/event-sources/" + id, new JsonObject().put("event.source", "127.0.0.47")).statusCode());

        assertNull(EventSourceConfigStore.getStore().getItemByHost("127.0.0.46", false));

        assertEquals(id, EventSourceConfigStore.getStore().getItemByHost("127.0.0.47", false).getLong("id"));
    }

    // a deleted event source is no longer found by its source
    @Test
    void deletedEventSourceIsNoLongerFoundByItsSource() throws Exception {

        final var id = new JsonObject(api("POST", "/api/v1/settings/event-sources", new JsonObject().put("event.source", "127.0.0.48")).body()).getLong("id");

        Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("event.source", "127.0.0.48")
                .put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_EVENT_SOURCE.name()));

        until(() -> EventSourceConfigStore.getStore().getItem(id) == null);

        assertNull(EventSourceConfigStore.getStore().getItemByHost("127.0.0.48", false));
    }

    @Test
    void parserAuthoringActionsDetectAndApplyPatterns() throws Exception {

        final var request = new JsonObject().put("log.parser.event", SSH_LOG).put("log.parser.type", "regex").put("log.parser.condition", "all").put("log.parser.condition.keywords", new JsonArray())
                .put("log.parser.log.positions", new JsonArray().add(new JsonObject().put("start.position", 55).put("end.position", 59)));

        // the detected pattern: the timestamp found by its format, then the selected text
        final var detected = ui("ui.action.log.parser.pattern.detect", request).getJsonObject("result");

        assertEquals("MMM d HH:mm:ss", detected.getString("log.parser.date.time.format"));

        final var matcher = java.util.regex.Pattern.compile(detected.getString("regex")).matcher(SSH_LOG);

        assertTrue(matcher.find());

        assertEquals("Dec 10 22:40:00 root", matcher.group(1) + " " + matcher.group(2));

        // the fields of a regex applied to the event
        final var fields = ui("ui.action.log.parser.pattern.parse", request.copy().put("regex", SSH_PARSER.getString("regex"))).getJsonObject("result").getJsonArray("log.parser.fields");

        assertEquals("root", fields.getJsonObject(1).getString("log.parser.field.value"));

        // a sample file parsed with the parser being written
        Files.createDirectories(Path.of("uploads"));

        Files.writeString(Path.of("uploads", "ssh.log"), SSH_LOG + "\nsession closed\n");

        final var parsed = ui("ui.action.log.parser.sample.log.parse", SSH_PARSER.copy().put("sample.file", "ssh.log").put("maximum.events", 10)).getJsonObject("result");

        assertEquals(new JsonArray().add(true).add(false), parsed.getJsonArray("parsing.statuses"));

        assertEquals(new JsonArray().add("root"), parsed.getJsonObject("parsed.fields").getJsonArray("user"));
    }

    // the delimiter is split on as written, not as a regex: "|" separates the fields
    @Test
    void delimiterParserWithAPipePutsEachFieldInItsPosition() throws Exception {

        Files.createDirectories(Path.of("uploads"));

        Files.writeString(Path.of("uploads", "pipe.log"), "alice|login|ok\n");

        final var parsed = ui("ui.action.log.parser.sample.log.parse", new JsonObject().put("log.parser.type", "delimiter").put("log.parser.delimiter", "|")
                .put("log.parser.log.positions", new JsonArray().add(0).add(1).add(2)).put("log.parser.fields", new JsonArray().add(field("user")).add(field("action")).add(field("status")))
                .put("log.parser.condition", "all").put("log.parser.condition.keywords", new JsonArray()).put("log.parser.source.type", "Linux").put("sample.file", "pipe.log").put("maximum.events", 10))
                .getJsonObject("result").getJsonObject("parsed.fields");

        assertEquals(new JsonArray().add("alice"), parsed.getJsonArray("user"));

        assertEquals(new JsonArray().add("login"), parsed.getJsonArray("action"));

        assertEquals(new JsonArray().add("ok"), parsed.getJsonArray("status"));
    }

    // a plugin saved through the REST API is compiled with the program folder's JDK against lib/ and parses the log of the source its parser is assigned to
    @Test
    void customPluginParsesTheLogIntoItsFields() throws Exception {

        final var plugin = new JsonObject(api("POST", "/api/v1/settings/log-parser-plugins", new JsonObject().put("log.parser.plugin.name", "KV Plugin")
                .put("log.parser.plugin.context", new JsonObject().put("log.parser.plugin.script", KV_PLUGIN))).body()).getLong("id");

        final var log = "Dec 10 22:40:00 host1 app: user=carol action=login";

        // the parser's plugin test, once the plugin is compiled and loaded by both log parsers (the test's requests go to each in turn)
        final BooleanSupplier parsed = () -> Bootstrap.vertx().eventBus().<JsonObject>request("log.parser.plugin.parse", new JsonObject().put("event", log).put("log.parser.plugin", plugin).put("log.parser.name", "KV Test"))
                .toCompletionStage().toCompletableFuture().handle((reply, failure) -> failure == null && "carol".equals(reply.body().getString("kv.test.user"))).join();

        until(() -> parsed.getAsBoolean() && parsed.getAsBoolean());

        assign(new JsonObject().put("log.parser.name", "KV Login").put("log.parser.type", "custom").put("log.parser.plugin", plugin).put("log.parser.condition", "all")
                .put("log.parser.condition.keywords", new JsonArray()).put("log.parser.fields", new JsonArray()).put("log.parser.source.type", "Linux"), "127.0.0.35");

        udp("127.0.0.35", log);

        final var rows = new JsonArray();

        until(() -> !rows.clear().addAll(query("kv.login.user", "kv.login.action")).isEmpty());

        assertEquals("carol", rows.getJsonObject(0).getString("kv.login.user"));
    }

    private static JsonObject field(final String name) {

        return new JsonObject().put("log.parser.field.name", name).put("log.parser.field.type", "string");
    }

    // returns once the assignment is published to the log parsers, as a log that comes before it reached them is not parsed
    static void assign(final JsonObject parser, final String source) throws Exception {

        final var id = new JsonObject(api("POST", "/api/v1/settings/log-parsers", parser).body()).getLong("id");

        final var published = new CompletableFuture<Void>();

        final Handler<DeliveryContext<Object>> interceptor = delivery -> {

            if ("change.notification".equals(delivery.message().address()) && delivery.message().body() instanceof JsonObject event && id.equals(event.getLong("id"))
                    && EventBusConstants.ChangeNotificationType.UPDATE_LOG_PARSER.name().equals(event.getString("change.notification.type"))) {

                published.complete(null);
            }

            delivery.next();
        };

        Bootstrap.vertx().eventBus().addOutboundInterceptor(interceptor);

        try {

            assertEquals(200, api("PUT", "/api/v1/settings/log-parsers/" + id + "/assign", new JsonObject().put("params", new JsonArray().add(source))).statusCode());

            published.get(20, TimeUnit.SECONDS);

        } finally {

            Bootstrap.vertx().eventBus().removeOutboundInterceptor(interceptor);
        }
    }

    private static void udp(final String source, final String log) throws Exception {

        try (var socket = new DatagramSocket(new InetSocketAddress(source, 0))) {

            socket.send(new DatagramPacket(log.getBytes(StandardCharsets.UTF_8), log.length(), new InetSocketAddress("127.0.0.1", 514)));
        }
    }

    private static JsonArray categories(final String source) {

        final var item = EventSourceConfigStore.getStore().getItemByValue("event.source", source);

        return item != null && item.getJsonArray("event.category") != null ? item.getJsonArray("event.category") : new JsonArray();
    }

    // counts of a column's values over the log records of today, by another column
    static JsonArray query(final String by, final String column) {

        final var today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));

        try {

            return new JsonObject(api("POST", "/api/v1/query/metric/aggregations", new JsonObject().put("type", "log").put("result.by", new JsonArray().add(by))
                .put("timeline", new JsonObject().put("from.date", today).put("from.time", "00:00:00").put("to.date", today).put("to.time", "23:59:59"))
                .put("queries", new JsonArray().add(new JsonObject().put("data.point", column).put("aggregator", "count").put("entity.type", "event.source").put("entities", new JsonArray())))).body()).getJsonArray("result", new JsonArray());

        } catch (Exception exception) {

            throw new IllegalStateException(exception);
        }
    }

    // a UI action of a session, answered on the session's address
    private static JsonObject ui(final String action, final JsonObject request) throws Exception {

        final var replies = new LinkedBlockingQueue<JsonObject>();

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.log-test", message -> replies.add(message.body()));

        Bootstrap.vertx().eventBus().send(action, request.copy().put("session-id", "log-test").put("user.name", "admin"));

        final var reply = replies.poll(20, TimeUnit.SECONDS);

        consumer.unregister();

        assertNotNull(reply, action + " not answered");

        assertEquals("succeed", reply.getJsonObject("event.context").getString("status"), reply.encode());

        return reply.getJsonObject("event.context");
    }

    private interface Receiver {

        void run() throws Exception;
    }

    private static void receive(final Receiver receiver) {

        final var thread = new Thread(() -> {

            try {

                while (true) {

                    receiver.run();
                }

            } catch (Exception ignored) {
                // the socket is closed at the end of the test
            }
        });

        thread.setDaemon(true);

        thread.start();
    }
}
