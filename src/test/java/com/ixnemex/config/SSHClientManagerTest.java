package com.ixnemex.config;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;

import io.vertx.core.json.JsonObject;

import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.channel.ChannelSessionFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

// an SSH terminal opened from the UI to an SSH server on loopback (Apache MINA SSHD running a shell) runs a command and returns its output;
// closing it ends the session on the server
class SSHClientManagerTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    @Test
    void terminalReturnsTheCommandOutputToTheSession() throws Exception {

        final var server = TestSupport.sshServer("127.0.0.95", "tester");

        // as OpenSSH's sshd with the terminal that ssh -tt asks for, the end of the client's input does not end the shell: only the end of the connection does
        server.setChannelFactories(List.of(new ChannelSessionFactory() {

            @Override
            public Channel createChannel(final Session session) {

                return new ChannelSession() {

                    @Override
                    public void handleEof() {
                    }
                };
            }
        }));

        final var replies = new LinkedBlockingQueue<JsonObject>();

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("ui.event", message -> {

            if ("ui.action.ssh.client.manager".equals(message.body().getString("event.type"))) {

                replies.add(message.body().getJsonObject("event.context"));
            }
        });

        try {

            final var session = new JsonObject().put("id", TestSupport.ping("127.0.0.95", "ssh-target")).put("object.ip", "127.0.0.95").put("ui.event.uuid", "ssh-test").put("session-id", "ssh-test").put("user.name", "admin");

            Bootstrap.vertx().eventBus().send("ui.action.ssh.client.manager", session.copy().put("ssh.operation", "CONNECTION").put("username", "tester").put("password", "secret").put("port", server.getPort()));

            final var connected = replies.poll(30, TimeUnit.SECONDS);

            assertNotNull(connected, "no answer to the connection");

            assertEquals("succeed", connected.getString("status"), connected.encode());

            Bootstrap.vertx().eventBus().send("ui.action.ssh.client.manager", session.copy().put("ssh.operation", "EXECUTION").put("command", "echo hello-$((6*7))"));

            final var output = new StringBuilder();

            for (var reply = replies.poll(20, TimeUnit.SECONDS); reply != null && !output.toString().contains("hello-42"); reply = replies.poll(20, TimeUnit.SECONDS)) {

                output.append(reply.getString("output", ""));
            }

            assertEquals(true, output.toString().contains("hello-42"), output.toString());

            Bootstrap.vertx().eventBus().send("ui.action.ssh.client.manager", session.copy().put("ssh.operation", "CLOSE"));

            // closing the terminal ends its SSH session on the target
            TestSupport.until(() -> server.getActiveSessions().isEmpty());

        } finally {

            consumer.unregister();

            server.stop(true);
        }
    }
}
