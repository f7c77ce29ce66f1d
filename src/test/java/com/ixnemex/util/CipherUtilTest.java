package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.store.RemoteEventProcessorCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;

import java.util.UUID;

import static com.ixnemex.TestSupport.until;

class CipherUtilTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    // a remote event processor pushes its encrypted, compressed registration to the app's event subscriber port as its RemoteEventForwarder does;
    // the app saves it and announces it (change notification ADD_REMOTE_POLLER), which loads it into the stores
    @Test
    void remoteProcessorRegistersThroughTheEventSubscriberPort() throws Exception {

        final var store = RemoteEventProcessorConfigStore.getStore();

        // the app registers itself through the same frames (EventBusConstants.register)
        until(() -> store.getItemIdByUUID(Bootstrap.getRegistrationId(), "APP", "STANDALONE") != null);

        final var uuid = UUID.randomUUID().toString();

        final var event = new JsonObject().put("event.type", "registration").put("remote.event.processor.uuid", uuid).put("remote.event.processor.type", "EVENT_PROCESSOR")
                .put("remote.event.processor.installation.mode", "STANDALONE").put("remote.event.processor.version", MotadataConfigUtil.getVersion())
                .put("remote.event.processor.ip", "127.0.0.1").put("remote.event.processor.host", "event-processor").put("duration", DateTimeUtil.currentSeconds());

        final var topic = "remote.event.processor  ";

        try (var context = new ZContext(); var socket = context.createSocket(SocketType.PUSH)) {

            socket.connect("tcp://127.0.0.1:" + MotadataConfigUtil.getEventSubscriberPort());

            socket.send(Buffer.buffer().appendShortLE((short) topic.length()).appendString(topic).appendBytes(new CipherUtil().encrypt(CodecUtil.compress(event.encode()))).getBytes());

            until(() -> store.getItemIdByUUID(uuid, "EVENT_PROCESSOR", "STANDALONE") != null
                    && "Up".equals(RemoteEventProcessorCacheStore.getStore().getItem(store.getItemIdByUUID(uuid, "EVENT_PROCESSOR", "STANDALONE")).getString("status")));
        }
    }
}
