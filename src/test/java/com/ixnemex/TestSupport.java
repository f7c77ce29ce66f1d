package com.ixnemex;

import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Waits for the program to reach a state asynchronously; calls its REST API as admin (token from POST /api/v1/token).
 */
public final class TestSupport {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static String token;

    private TestSupport() {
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

            token = new JsonObject(send("POST", "/api/v1/token", new JsonObject().put("user.name", "admin").put("user.password", "admin")).body()).getString("access.token");
        }

        return send(method, uri, body);
    }

    private static HttpResponse<String> send(final String method, final String uri, final JsonObject body) throws Exception {

        final var request = HttpRequest.newBuilder(URI.create(TestApp.URL + uri)).method(method, HttpRequest.BodyPublishers.ofString(body.encode())).header("Content-Type", "application/json");

        if (token != null) {

            request.header("Authorization", "Bearer " + token);
        }

        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
