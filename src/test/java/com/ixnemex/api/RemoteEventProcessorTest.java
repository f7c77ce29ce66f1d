package com.ixnemex.api;

import com.ixnemex.GlobalConstants;
import com.ixnemex.TestApp;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;

import java.util.UUID;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A processor's registrations that arrive at once make one processor. The Remote Event Processors API's commands go to
 * the processor's MANAGER ("publication.motadata.manager", topic "<uuid>.motadata.manager ", plain JSON) and its answer
 * (PUSH, topic "motadata.manager ") updates the processor; the test stands in for the processor and its manager on the
 * ZeroMQ links.
 */
class RemoteEventProcessorTest {

    @Test
    void stopGoesToTheProcessorsManagerAndItsAnswerUpdatesTheProcessor() throws Exception {

        TestApp.start();

        final var uuid = UUID.randomUUID().toString();

        try (var context = new ZContext(); var forwarder = context.createSocket(SocketType.PUSH); var manager = context.createSocket(SocketType.PUSH);
             var subscriber = context.createSocket(SocketType.SUB)) {

            forwarder.connect("tcp://127.0.0.1:" + MotadataConfigUtil.getEventSubscriberPort());

            manager.connect("tcp://127.0.0.1:" + MotadataConfigUtil.getMotadataManagerEventSubscriberPort());

            subscriber.setReceiveTimeOut(20000);

            subscriber.subscribe(uuid + ".motadata.manager ");

            subscriber.connect("tcp://127.0.0.1:" + MotadataConfigUtil.getMotadataManagerEventPublisherPort());

            final var registration = new JsonObject().put("event.type", "registration").put("remote.event.processor.uuid", uuid).put("remote.event.processor.type", "EVENT_PROCESSOR")
                    .put("remote.event.processor.installation.mode", "STANDALONE").put("remote.event.processor.version", MotadataConfigUtil.getVersion())
                    .put("remote.event.processor.ip", "127.0.0.91").put("remote.event.processor.host", "event-processor-91").put("duration", DateTimeUtil.currentSeconds());

            // twice at once, as a node started before its APP sends the registrations it queued meanwhile
            for (var index = 0; index < 2; index++) {

                forwarder.send(frame("remote.event.processor  ", new CipherUtil().encrypt(CodecUtil.compress(registration.encode()))));
            }

            until(() -> RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(uuid, "EVENT_PROCESSOR", "STANDALONE") != null);

            final var id = RemoteEventProcessorConfigStore.getStore().getItemIdByUUID(uuid, "EVENT_PROCESSOR", "STANDALONE");

            assertEquals(200, api("POST", "/api/v1/settings/remote-event-processors/" + id + "/stop", new JsonObject()).statusCode());

            assertNotNull(subscriber.recv(), "the stop did not reach the processor's manager");

            final var command = new JsonObject(Buffer.buffer(subscriber.recv()));

            assertEquals("remote.event.processor.stop", command.getString("event.type"));

            assertEquals("EVENT_PROCESSOR", command.getString("system.bootstrap.type"));

            assertEquals("yes", processor(id).getString("disabled"));

            // as MotadataAppManager answers through its RemoteEventForwarder
            manager.send(frame("motadata.manager ", command.put("status", "succeed").encode().getBytes()));

            until(() -> "Not Running".equals(processor(id).getString("heartbeat.state")) && "no".equals(processor(id).getString("disabled")));

            assertEquals(1, RemoteEventProcessorConfigStore.getStore().flatItemsByValue("remote.event.processor.uuid", uuid, "remote.event.processor.type", "EVENT_PROCESSOR").size());
        }
    }

    // a datastore deleted through the API is no longer the datastore of its installation mode
    @Test
    void deletedDatastoreIsNoLongerTheDatastoreOfItsMode() throws Exception {

        TestApp.start();

        try (var context = new ZContext(); var forwarder = context.createSocket(SocketType.PUSH)) {

            forwarder.connect("tcp://127.0.0.1:" + MotadataConfigUtil.getEventSubscriberPort());

            forwarder.send(frame("remote.event.processor  ", new CipherUtil().encrypt(CodecUtil.compress(new JsonObject().put("event.type", "registration").put("remote.event.processor.uuid", UUID.randomUUID().toString())
                    .put("remote.event.processor.type", "DATASTORE").put("remote.event.processor.installation.mode", "REPLICA").put("remote.event.processor.version", MotadataConfigUtil.getVersion())
                    .put("remote.event.processor.ip", "127.0.0.92").put("remote.event.processor.host", "datastore-92").put("duration", DateTimeUtil.currentSeconds()).encode()))));

            until(() -> RemoteEventProcessorConfigStore.getStore().getItemByMode(GlobalConstants.InstallationMode.REPLICA) != null);
        }

        assertEquals(200, api("DELETE", "/api/v1/settings/remote-event-processors/" + RemoteEventProcessorConfigStore.getStore().getItemByMode(GlobalConstants.InstallationMode.REPLICA), new JsonObject()).statusCode());

        assertNull(RemoteEventProcessorConfigStore.getStore().getItemByMode(GlobalConstants.InstallationMode.REPLICA));
    }

    private static JsonObject processor(final long id) {

        try {

            return new JsonObject(api("GET", "/api/v1/settings/remote-event-processors/" + id, new JsonObject()).body()).getJsonObject("result");

        } catch (final Exception exception) {

            throw new IllegalStateException(exception);
        }
    }

    // little-endian topic length, topic, payload: the frames of RemoteEventForwarder
    private static byte[] frame(final String topic, final byte[] payload) {

        return Buffer.buffer().appendShortLE((short) topic.length()).appendString(topic).appendBytes(payload).getBytes();
    }
}
