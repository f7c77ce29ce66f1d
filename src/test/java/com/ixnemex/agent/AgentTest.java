package com.ixnemex.agent;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.store.AgentCacheStore;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.multipart.MultipartForm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The app's side of a host agent: the test stands where the agent's RemoteEventForwarder (PUSH, encrypted "agent " frames) and
 * RemoteEventSubscriber (SUB on "<agent id>.agent") stand, registers, and answers the Agent API's commands as AgentManager does.
 */
class AgentTest {

    private static final String AGENT = UUID.randomUUID().toString();

    private static final CipherUtil CIPHER = new CipherUtil();

    private static ZContext context;

    private static ZMQ.Socket forwarder;

    private static ZMQ.Socket subscriber;

    private static final List<JsonObject> SKIPPED = new ArrayList<>();

    private static long id;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        context = new ZContext();

        forwarder = context.createSocket(SocketType.PUSH);

        forwarder.connect("tcp://127.0.0.1:" + MotadataConfigUtil.getEventSubscriberPort());

        subscriber = context.createSocket(SocketType.SUB);

        subscriber.setReceiveTimeOut(1000);

        subscriber.subscribe(AGENT + ".agent");

        for (int index = 0; index < MotadataConfigUtil.getEventPublishers(); index++) {

            subscriber.connect("tcp://127.0.0.1:" + (MotadataConfigUtil.getEventPublisherPort() + index));
        }

        send(new JsonObject().put("event.type", "agent.registration").put("agent.id", AGENT).put("agent.version", MotadataConfigUtil.getVersion())
                .put("agent.configs", new JsonObject().put("agent", new JsonObject().put("agent.id", AGENT).put("metric.agent.status", "no")
                        .put("log.agent.status", "no").put("packet.agent.status", "no")).encode())
                .put("agent.os.name", "Linux").put("object.ip", "127.0.0.90").put("object.host", "agent-test-90").put("objects", new JsonArray())
                .put("duration", DateTimeUtil.currentSeconds()));

        until(() -> AgentConfigStore.getStore().getAgentId(AGENT) != -1);

        id = AgentConfigStore.getStore().getAgentId(AGENT);
    }

    @AfterAll
    static void stop() {

        context.close();
    }

    // the agent's zipped logs go to /upload with the agent cookie (nothing without it), the UI is told the stored name and downloads that file
    @Test
    void agentLogArchiveReachesTheUI() throws Exception {

        final var notifications = new LinkedBlockingQueue<JsonObject>();

        final Handler<DeliveryContext<Object>> interceptor = delivery -> {

            if (delivery.message().address().startsWith("user.event.") && delivery.message().body() instanceof JsonObject body
                    && "agent.download.log".equals(body.getJsonObject("event.context").getString("event.type"))) {

                notifications.add(body.getJsonObject("event.context"));
            }

            delivery.next();
        };

        Bootstrap.vertx().eventBus().addOutboundInterceptor(interceptor);

        try {

            assertEquals(200, api("GET", "/api/v1/settings/agents/" + id + "/log", new JsonObject()).statusCode());

            final var event = receive("agent.download.log");

            final var archive = Path.of("agent-test-logs.zip");

            Files.write(archive, "PK archive of the agent logs".getBytes());

            final var form = MultipartForm.create().binaryFileUpload("zip", "agent-logs.zip", archive.toString(), "application/zip");

            assertEquals(401, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestApp.URL + "/upload")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());

            final var upload = WebClient.create(Bootstrap.vertx()).post(8088, "127.0.0.1", "/upload").putHeader("Cookie", "client.id=motadata-agent")
                    .sendMultipartForm(form).toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS).bodyAsJsonObject();

            send(event.put("status", "succeed").put("file.name", upload.getString("file.name")).put("result", upload.getString("result")));

            final var notification = notifications.poll(20, TimeUnit.SECONDS);

            assertNotNull(notification, "the UI was not told of the agent's log archive");

            assertEquals("succeed", notification.getString("status"));

            assertArrayEquals(Files.readAllBytes(archive), HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestApp.URL + "/download/?id=" + notification.getString("result"))).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body());

            until(() -> "no".equals(AgentCacheStore.getStore().getItem(id).getString("agent.disable")));

        } finally {

            Bootstrap.vertx().eventBus().removeOutboundInterceptor(interceptor);
        }
    }

    // the agent's server, provisioned at its registration, is MAC-scanned through the system MAC scanner runbook (ObjectManager): its request reaches the agent's go engine
    @Test
    void registeredServerIsMACScannedThroughTheSystemRunbook() throws Exception {

        final var event = receive("plugin.engine");

        assertEquals("MAC Scanner", event.getString("runbook.plugin.type"), event.encode());

        assertEquals("go", event.getString("plugin.engine"), event.encode());
    }

    // a configuration change goes to the agent and is stored once the agent confirms it
    @Test
    void configurationChangeIsStoredWhenTheAgentConfirms() throws Exception {

        assertEquals(200, api("PUT", "/api/v1/settings/agents/" + id + "/configure", new JsonObject()
                .put("agent.configs", new JsonObject().put("agent", new JsonObject().put("agent.health.window.count", 7)).encode())).statusCode());

        final var event = receive("agent.config.change");

        assertEquals(7, new JsonObject(event.getString("agent.configs")).getJsonObject("agent").getInteger("agent.health.window.count"));

        assertTrue(!AgentConfigStore.getStore().getItem(id).getString("agent.configs").contains("agent.health.window.count"));

        send(event.put("status", "succeed"));

        until(() -> AgentConfigStore.getStore().getItem(id).getString("agent.configs").contains("agent.health.window.count"));
    }

    // as the agent's RemoteEventForwarder frames it
    private static void send(final JsonObject event) throws Exception {

        final var topic = "agent ";

        forwarder.send(Buffer.buffer().appendShortLE((short) topic.length()).appendString(topic).appendBytes(CIPHER.encrypt(CodecUtil.compress(event.encode()))).getBytes());
    }

    // the next command of the given type published to this agent (others, such as polls and heartbeats, are kept for the tests that wait for them)
    private static JsonObject receive(final String eventType) throws Exception {

        for (final var event : SKIPPED) {

            if (eventType.equals(event.getString("event.type"))) {

                SKIPPED.remove(event);

                return event;
            }
        }

        final var deadline = System.currentTimeMillis() + 20000;

        while (System.currentTimeMillis() < deadline) {

            final var topic = subscriber.recv();

            if (topic != null) {

                final var event = CodecUtil.toJSONObject(CIPHER.decrypt(subscriber.recv()));

                if (eventType.equals(event.getString("event.type"))) {

                    return event;
                }

                SKIPPED.add(event);
            }
        }

        throw new AssertionError("no " + eventType + " reached the agent");
    }
}
