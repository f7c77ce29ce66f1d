package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;

import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.WebSocketConnectOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;
import io.vertx.junit5.VertxExtension;
import io.vertx.junit5.VertxTestContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(VertxExtension.class)
class APIServerTest {

    private static final String PROFILES = "/api/v1/settings/credential-profiles";

    private static WebClient client;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        client = WebClient.create(Bootstrap.vertx());
    }

    // the reply body with its HTTP status as "http.status"
    private static Future<JsonObject> call(final HttpMethod method, final String path, final String token, final JsonObject body) {

        final var request = client.requestAbs(method, TestApp.URL + path);

        if (token != null) {

            request.bearerTokenAuthentication(token);
        }

        return (body != null ? request.sendJsonObject(body) : request.send()).map(response -> response.bodyAsJsonObject().put("http.status", response.statusCode()));
    }

    private static Future<JsonObject> login() {

        return call(HttpMethod.POST, "/api/v1/token", null, new JsonObject().put("user.name", "admin").put("user.password", "admin")).map(reply -> {

            assertEquals(200, reply.getInteger("http.status"));

            assertNotNull(reply.getString("session-id"));

            assertNotNull(reply.getLong("user.id"));

            return reply;
        });
    }

    private static JsonObject profile(final String name, final String user) {

        return new JsonObject().put("credential.profile.name", name).put("credential.profile.protocol", "SSH")
                .put("credential.profile.context", new JsonObject().put("username", user).put("password", "secret"));
    }

    @Test
    void logsInAndCreatesReadsUpdatesAndDeletesACredentialProfile(final VertxTestContext context) {

        login().map(reply -> reply.getString("access.token")).compose(token -> call(HttpMethod.POST, PROFILES, token, profile("api-test-ssh", "first")).compose(created -> {

            assertEquals(200, created.getInteger("http.status"), created.encode());

            final var path = PROFILES + "/" + created.getLong("id");

            return call(HttpMethod.POST, PROFILES, token, profile("api-test-ssh", "second")).compose(duplicate -> {

                assertEquals(400, duplicate.getInteger("http.status"));

                assertEquals("Credential Profile Name is not unique", duplicate.getString("message"));

                return call(HttpMethod.POST, PROFILES, token, profile("api-test-other", "second").put("credential.profile.protocol", null));

            }).compose(missing -> {

                assertEquals(400, missing.getInteger("http.status"));

                assertEquals("Missing information: Protocol is a required field", missing.getString("message"));

                return call(HttpMethod.PUT, path, token, profile("api-test-ssh", "second"));

            }).compose(updated -> {

                assertEquals(200, updated.getInteger("http.status"), updated.encode());

                return call(HttpMethod.GET, path, token, null);

            }).compose(read -> {

                assertEquals("second", read.getJsonObject("result").getJsonObject("credential.profile.context").getString("username"));

                // an update that leaves out the credential context keeps it and is answered
                return call(HttpMethod.PUT, path, token, new JsonObject().put("credential.profile.name", "api-test-ssh-renamed"));

            }).compose(renamed -> {

                assertEquals(200, renamed.getInteger("http.status"), renamed.encode());

                return call(HttpMethod.GET, path, token, null);

            }).compose(read -> {

                assertEquals("api-test-ssh-renamed", read.getJsonObject("result").getString("credential.profile.name"));

                assertEquals("second", read.getJsonObject("result").getJsonObject("credential.profile.context").getString("username"));

                return call(HttpMethod.DELETE, path, token, null);

            }).compose(deleted -> {

                assertEquals(200, deleted.getInteger("http.status"), deleted.encode());

                return call(HttpMethod.GET, path, token, null);
            });

        })).onComplete(context.succeeding(read -> context.verify(() -> {

            assertTrue(read.getJsonObject("result").isEmpty());

            context.completeNow();
        })));
    }

    @Test
    void refusesAWrongPasswordAndAnUnknownToken(final VertxTestContext context) {

        call(HttpMethod.POST, "/api/v1/token", null, new JsonObject().put("user.name", "admin").put("user.password", "wrong")).compose(login -> {

            assertEquals(401, login.getInteger("http.status"));

            return call(HttpMethod.GET, PROFILES, "unknown-token", null);

        }).onComplete(context.succeeding(reply -> context.verify(() -> {

            assertEquals(401, reply.getInteger("http.status"));

            context.completeNow();
        })));
    }

    @Test
    void bridgesAUIActionWithTheTokenAndRepliesToTheSession(final VertxTestContext context) {

        final var refused = context.checkpoint();

        final var replied = context.checkpoint();

        login().compose(login ->

                Bootstrap.vertx().createHttpClient().webSocket(new WebSocketConnectOptions().setHost("127.0.0.1").setPort(8088).setURI("/eventbus/websocket")).onSuccess(socket -> {

                    final var headers = new JsonObject().put("Authorization", "Bearer " + login.getString("access.token"));

                    final var address = "user.event." + login.getString("session-id");

                    // the bridge writes its frames as binary messages
                    socket.handler(buffer -> {

                        final var frame = buffer.toJsonObject();

                        if ("err".equals(frame.getString("type"))) {

                            refused.flag();

                        } else if (address.equals(frame.getString("address"))) {

                            context.verify(() -> {

                                assertEquals("ui.action.logger.level.get", frame.getJsonObject("body").getString("event.type"));

                                assertNotNull(frame.getJsonObject("body").getJsonObject("event.context").getInteger("system.log.level"));

                                replied.flag();
                            });
                        }
                    });

                    final var request = new JsonObject().put("type", "send").put("address", "ui.action.logger.level.get").put("body", new JsonObject());

                    // without the token the bridge refuses the request
                    socket.writeTextMessage(request.encode());

                    socket.writeTextMessage(new JsonObject().put("type", "register").put("address", address).put("headers", headers).encode());

                    socket.writeTextMessage(request.put("headers", headers).encode());

                })).onFailure(context::failNow);
    }
}
