package com.ixnemex.datastore;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RemoteEventProcessorCacheStore;
import com.ixnemex.util.DateTimeUtil;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// metric records the app writes to the datastore (stand-in) after a poll are read back through the Query API
class DatastoreTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static String token;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        token = post("/api/v1/token", new JsonObject().put("user.name", "admin").put("user.password", "admin")).getString("access.token");
    }

    @Test
    void writtenMetricsAreReadBackByAQuery() throws Exception {

        // a ping object whose availability metric stays disabled ("ping.check.status": "no"), so only the polls below are written
        post("/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(new JsonObject().put("object.type", "Ping").put("object.category", "Other")
                .put("object.ip", "127.0.0.12").put("object.target", "127.0.0.12").put("object.name", "datastore-test").put("object.discovery.method", "REMOTE")
                .put("object.context", new JsonObject().put("ping.check.status", "no")))));

        final var id = await(() -> ObjectConfigStore.getStore().getItemByIP("127.0.0.12"));

        final var metric = await(() -> MetricConfigStore.getStore().getItemsByObject(id).stream().filter(item -> "availability".equals(item.getString("metric.plugin"))).findFirst().orElse(null));

        await(() -> RemoteEventProcessorCacheStore.getStore().getActiveDatastoreProcessor().isEmpty() ? null : true);

        // the poll responses of the object's availability metric, as the poller publishes them
        for (final var poll : new double[][]{{120, 12.5, 25}, {60, 20.25, 75}}) {

            Bootstrap.vertx().eventBus().publish("metric.poll.response", new JsonObject().mergeIn(metric).put("plugin.id", 0).put("object.id", ObjectConfigStore.getStore().getObjectId(id))
                    .put("status", "succeed").put("event.timestamp", DateTimeUtil.currentSeconds() - (long) poll[0])
                    .put("result", new JsonObject().put("status", "Up").put("ping.latency.ms", poll[1]).put("ping.packet.lost.percent", (float) poll[2])));
        }

        final var format = DateTimeFormatter.ofPattern("yyyy/MM/dd");

        final var query = new JsonObject().put("type", "metric").put("result.by", new JsonArray().add("Monitor")).put("timeline", new JsonObject().put("from.date", LocalDate.now().minusDays(1).format(format)).put("from.time", "00:00:00")
                        .put("to.date", LocalDate.now().plusDays(1).format(format)).put("to.time", "23:59:59"))
                .put("queries", new JsonArray().add(new JsonObject().put("data.point", "ping.latency.ms").put("aggregator", "max").put("entity.type", "Monitor").put("entities", new JsonArray().add(id)))
                        .add(new JsonObject().put("data.point", "ping.packet.lost.percent").put("aggregator", "avg").put("entity.type", "Monitor").put("entities", new JsonArray().add(id))));

        final var row = await(() -> {

            final var result = post("/api/v1/query/metric/aggregations", query).getJsonArray("result");

            return result != null && !result.isEmpty() && result.getJsonObject(0).containsKey("ping.latency.ms^max") ? result.getJsonObject(0) : null;
        });

        assertEquals(ObjectConfigStore.getStore().getObjectId(id), row.getInteger("monitor"));

        assertEquals(20.25, row.getDouble("ping.latency.ms^max"), 0.001);

        assertEquals(50.0, row.getDouble("ping.packet.lost.percent^avg"), 0.001);
    }

    // the default data retention policy reads back; a change to it reaches the datastore (stand-in)
    @Test
    void dataRetentionPolicyChangeReachesTheDatastore() throws Exception {

        await(() -> RemoteEventProcessorCacheStore.getStore().getActiveDatastoreProcessor().isEmpty() ? null : true);

        final var policy = TestSupport.api("GET", "/api/v1/settings/data-retention-policy", new JsonObject()).body();

        assertTrue(policy.contains("data.retention.policy.context"), policy);

        assertEquals(200, TestSupport.api("PUT", "/api/v1/settings/data-retention-policy/10000000000001", new JsonObject().put("data.retention.policy.context",
                new JsonObject().put("FLOW", new JsonObject().put("raw", 7)))).statusCode());

        await(() -> {
            try {
                return Files.readString(Path.of("motadatadb.out")).contains("data retention policy {\"FLOW\":{\"raw\":7}}") ? true : null;
            } catch (Exception exception) {
                return null;
            }
        });
    }

    // a monitor up 300 s and then down 100 s (availability records as the status calculator writes them) reads back 75 % up and 25 % down
    @Test
    void availabilityPercentagesAreTheShareOfTheSecondsRecorded() throws Exception {

        post("/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(new JsonObject().put("object.type", "Ping").put("object.category", "Other")
                .put("object.ip", "127.0.0.13").put("object.target", "127.0.0.13").put("object.name", "availability-test").put("object.discovery.method", "REMOTE")
                .put("object.context", new JsonObject().put("ping.check.status", "no")))));

        final var id = await(() -> ObjectConfigStore.getStore().getItemByIP("127.0.0.13"));

        // the app writes to the datastore once it has set up its writers for it (DatastoreManager)
        await(() -> Bootstrap.getDeployedVerticles().keySet().stream().anyMatch(key -> key.startsWith("AvailabilityDatastore ")) ? true : null);

        // yesterday, when the status calculator wrote nothing for it: object id, no instance, then metric, status and duration (ObjectStatusCalculator)
        final var noon = LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();

        final var plugin = "0-" + MetricConfigStore.getStore().getMetricName(0);

        for (final var state : new String[][]{{"up", "300"}, {"down", "100"}}) {

            final var buffer = Buffer.buffer().appendLongLE(noon).appendIntLE(plugin.length()).appendString(plugin).appendByte((byte) 0).appendByte((byte) 2).appendIntLE(ObjectConfigStore.getStore().getObjectId(id)).appendIntLE(0);

            for (final var column : new String[][]{{"metric", "monitor." + state[0] + "time"}, {"status", state[0].toUpperCase()}}) {

                buffer.appendByte((byte) 0).appendIntLE(column[0].length()).appendString(column[0]).appendIntLE(column[1].length()).appendString(column[1]);
            }

            Bootstrap.vertx().eventBus().send("datastore.write." + DatastoreConstants.DatastoreCategory.AVAILABILITY.getName(), buffer.appendByte((byte) 1).appendIntLE(8).appendString("duration").appendLongLE(Long.parseLong(state[1])).getBytes());
        }

        final var day = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));

        final var queries = new JsonArray();

        for (final var dataPoint : new String[]{"monitor.uptime.percent^avg", "monitor.downtime.percent^avg", "monitor.uptime.seconds^sum", "monitor.downtime.seconds^sum"}) {

            queries.add(new JsonObject().put("data.point", dataPoint.split("\\^")[0]).put("aggregator", dataPoint.split("\\^")[1]).put("entity.type", "Monitor").put("entities", new JsonArray().add(id)));
        }

        final var row = await(() -> {

            final var result = post("/api/v1/query/metric/aggregations", new JsonObject().put("type", "availability").put("result.by", new JsonArray().add("Monitor")).put("queries", queries)
                    .put("timeline", new JsonObject().put("from.date", day).put("from.time", "00:00:00").put("to.date", day).put("to.time", "23:59:59"))).getJsonArray("result");

            return result != null && !result.isEmpty() && result.getJsonObject(0).getLong("monitor.downtime.seconds^sum", 0L) > 0 ? result.getJsonObject(0) : null;
        });

        assertEquals(300, row.getLong("monitor.uptime.seconds^sum"));

        assertEquals(100, row.getLong("monitor.downtime.seconds^sum"));

        assertEquals(75.0, row.getDouble("monitor.uptime.percent^avg"), 0.001);

        assertEquals(25.0, row.getDouble("monitor.downtime.percent^avg"), 0.001);
    }

    private static JsonObject post(final String path, final JsonObject body) {

        try {

            final var request = HttpRequest.newBuilder(URI.create(TestApp.URL + path)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.encode()));

            return new JsonObject(CLIENT.send(token != null ? request.header("Authorization", "Bearer " + token).build() : request.build(), HttpResponse.BodyHandlers.ofString()).body());

        } catch (Exception exception) {

            throw new IllegalStateException(exception);
        }
    }

    private static <T> T await(final Supplier<T> value) throws InterruptedException {

        final var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);

        var result = value.get();

        while (result == null && System.nanoTime() < deadline) {

            Thread.sleep(1000);

            result = value.get();
        }

        if (result == null) {

            throw new AssertionError("timed out");
        }

        return result;
    }
}
