package com.ixnemex.flow;

import com.ixnemex.TestApp;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.RemoteEventProcessorCacheStore;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A NetFlow v5 packet sent to the flow listener's port is decoded by the pmacct the program runs, pushed to the app over
 * ZeroMQ and processed: its exporter becomes a flow event source with its interfaces' sampling rates, and its records
 * are read back through the Query API.
 */
class FlowListenerTest {

    private static final String EXPORTER = "127.0.0.41";

    @Test
    void netFlowRecordsReachTheApp() throws Exception {

        TestApp.start();

        // flows are written once the datastore registered; nfacctd's pipeline runs once a probe exporter's flows arrived
        until(() -> !RemoteEventProcessorCacheStore.getStore().getActiveDatastoreProcessor().isEmpty());

        until(() -> send("127.0.0.42") && EventSourceConfigStore.getStore().getItemByValue("event.source", "127.0.0.42") != null);

        send(EXPORTER);

        final var flows = new JsonObject();

        until(() -> {

            query().forEach(row -> flows.put(((JsonObject) row).getString("source.ip") + ">" + ((JsonObject) row).getString("destination.ip"), ((JsonObject) row).getLong("volume.bytes^sum")));

            return flows.size() == 2;
        });

        assertEquals(new JsonObject().put("10.1.1.1>10.2.2.2", 1500L).put("10.3.3.3>10.4.4.4", 700L), flows);

        assertTrue(EventSourceConfigStore.getStore().getItemByValue("event.source", EXPORTER).getJsonArray("event.type").contains("flow"));

        final var rates = new JsonObject(api("GET", "/api/v1/settings/flow-sampling-rates", new JsonObject()).body()).getJsonArray("result");

        assertEquals(2, rates.stream().filter(rate -> EXPORTER.equals(((JsonObject) rate).getString("event.source"))).count(), rates.encode());
    }

    // a NetFlow v5 packet of two records from the exporter to the NetFlow port: header (version 5, 2 records, uptime 100 s,
    // unix seconds), then each record: addresses, interfaces in 3 / out 4, packets, bytes, start and end, ports, TCP
    private static boolean send(final String exporter) {

        final var packet = ByteBuffer.allocate(24 + 2 * 48).putShort((short) 5).putShort((short) 2).putInt(100_000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(1).putInt(0);

        try (var socket = new DatagramSocket(new InetSocketAddress(exporter, 0))) {

            record(packet, "10.1.1.1", "10.2.2.2", 10, 1500, 12345, 80);

            record(packet, "10.3.3.3", "10.4.4.4", 5, 700, 5353, 443);

            socket.send(new DatagramPacket(packet.array(), packet.capacity(), new InetSocketAddress("127.0.0.1", 2055)));

            Thread.sleep(500);

            return true;

        } catch (Exception exception) {

            throw new IllegalStateException(exception);
        }
    }

    private static void record(final ByteBuffer packet, final String source, final String destination, final int packets, final int bytes, final int sourcePort, final int destinationPort) throws Exception {

        packet.put(InetAddress.getByName(source).getAddress()).put(InetAddress.getByName(destination).getAddress()).putInt(0).putShort((short) 3).putShort((short) 4)
                .putInt(packets).putInt(bytes).putInt(95_000).putInt(99_000).putShort((short) sourcePort).putShort((short) destinationPort)
                .put((byte) 0).put((byte) 0x1b).put((byte) 6).put((byte) 0).putInt(0).putInt(0);
    }

    // bytes by source and destination address of today's flows of the exporter
    private static JsonArray query() {

        final var today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));

        try {

            return new JsonObject(api("POST", "/api/v1/query/metric/aggregations", new JsonObject().put("type", "flow").put("result.by", new JsonArray().add("source.ip").add("destination.ip"))
                    .put("timeline", new JsonObject().put("from.date", today).put("from.time", "00:00:00").put("to.date", today).put("to.time", "23:59:59"))
                    .put("queries", new JsonArray().add(new JsonObject().put("data.point", "volume.bytes").put("aggregator", "sum").put("entity.type", "event.source").put("entities", new JsonArray().add(EXPORTER))))).body()).getJsonArray("result", new JsonArray());

        } catch (Exception exception) {

            throw new IllegalStateException(exception);
        }
    }
}
