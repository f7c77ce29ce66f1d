package com.ixnemex;

import com.ixnemex.store.ObjectConfigStore;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.NetSocket;
import io.vertx.core.parsetools.RecordParser;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Waits for the program to reach a state asynchronously; calls its REST API as admin (token from POST /api/v1/token).
 */
public final class TestSupport {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static String token;

    private static LinkedBlockingQueue<String> mails;

    private TestSupport() {
    }

    // a device's SSH server on a loopback address (Apache MINA SSHD): password "secret", commands and an interactive shell run by /bin/sh, SFTP
    public static SshServer sshServer(final String host, final String user) throws Exception {

        final var server = SshServer.setUpDefaultServer();

        server.setHost(host);

        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());

        server.setPasswordAuthenticator((name, password, session) -> user.equals(name) && "secret".equals(password));

        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);

        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));

        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));

        server.start();

        return server;
    }

    public static void until(final BooleanSupplier condition) throws InterruptedException {

        final var deadline = System.currentTimeMillis() + 20000;

        while (!condition.getAsBoolean()) {

            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");

            Thread.sleep(100);
        }
    }

    public static synchronized HttpResponse<String> api(final String method, final String uri, final JsonObject body) throws Exception {

        if (token == null) {

            token = new JsonObject(api(null, "POST", "/api/v1/token", new JsonObject().put("user.name", "admin").put("user.password", "admin")).body()).getString("access.token");
        }

        return api(token, method, uri, body);
    }

    // calls the REST API with the given Bearer token (none when null) instead of the admin's
    public static HttpResponse<String> api(final String token, final String method, final String uri, final JsonObject body) throws Exception {

        final var request = HttpRequest.newBuilder(URI.create(TestApp.URL + uri)).timeout(Duration.ofSeconds(30)).method(method, HttpRequest.BodyPublishers.ofString(body.encode())).header("Content-Type", "application/json");

        if (token != null) {

            request.header("Authorization", "Bearer " + token);
        }

        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    // provisions a Ping monitor (ping check on) through the REST API and returns its id once the program holds it
    public static long ping(final String ip, final String name) throws Exception {

        api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(new JsonObject().put("object.type", "Ping").put("object.category", "Other")
                .put("object.ip", ip).put("object.target", ip).put("object.name", name).put("object.discovery.method", "REMOTE").put("object.groups", new JsonArray())
                .put("object.context", new JsonObject().put("ping.check.status", "yes")))));

        until(() -> ObjectConfigStore.getStore().getItemByIP(ip) != null);

        return ObjectConfigStore.getStore().getItemByIP(ip);
    }

    // a tiny SMTP server on 127.0.0.20:2525, set as the program's mail server; mail() returns what it receives
    public static synchronized void mailServer() throws Exception {

        if (mails == null) {

            mails = new LinkedBlockingQueue<>();

            Bootstrap.vertx().createNetServer().connectHandler(TestSupport::smtp).listen(2525, "127.0.0.20").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

            assertTrue(api("PUT", "/api/v1/settings/mail-server-configuration/10000000000001", new JsonObject().put("mail.server.host", "127.0.0.20").put("mail.server.port", 2525)).statusCode() == 200);
        }
    }

    // the next mail received that contains the text (others are skipped), null if none comes within 20 s
    public static String mail(final String text) throws InterruptedException {

        final var deadline = System.currentTimeMillis() + 20000;

        for (var mail = mails.poll(1, TimeUnit.SECONDS); System.currentTimeMillis() < deadline || mail != null; mail = mails.poll(1, TimeUnit.SECONDS)) {

            if (mail != null && mail.contains(text)) {

                return mail;
            }
        }

        return null;
    }

    // answers the SMTP dialogue and keeps each message it receives (headers and body)
    private static void smtp(final NetSocket socket) {

        final var data = new StringBuilder();

        socket.handler(RecordParser.newDelimited("\r\n", line -> {

            if (data.length() > 0 && ".".equals(line.toString())) {

                mails.add(data.substring(1));

                data.setLength(0);

                socket.write("250 OK\r\n");

            } else if (data.length() > 0) {

                data.append(line).append('\n');

            } else if (line.toString().startsWith("DATA")) {

                data.append('\n');

                socket.write("354 go on\r\n");

            } else {

                socket.write(line.toString().startsWith("QUIT") ? "221 bye\r\n" : "250 OK\r\n");
            }
        }));

        socket.write("220 test\r\n");
    }

}
