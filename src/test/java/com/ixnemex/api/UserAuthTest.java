package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// users and roles, a user's own account, two factor authentication by mail, personal access tokens and UI sessions
class UserAuthTest {

    private static final String USERS = "/api/v1/settings/users";

    // the seeded "Other" group and "Read Only" role
    private static final long OTHER_GROUP = 10000000000001L;

    private static final long READ_ONLY = 10000000000002L;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    // the reply body with its HTTP status as "http.status"; as admin when the token is null
    private static JsonObject call(final String token, final String method, final String uri, final JsonObject body) throws Exception {

        final var response = token == null ? TestSupport.api(method, uri, body) : TestSupport.api(token, method, uri, body);

        return new JsonObject(response.body()).put("http.status", response.statusCode());
    }

    private static long user(final String name, final long role) throws Exception {

        final var user = call(null, "POST", USERS, new JsonObject().put("user.name", name).put("user.password", "Secret#1").put("user.role", role)
                .put("user.groups", new JsonArray().add(OTHER_GROUP)).put("user.preferences", new JsonObject()).put("user.email", name + "@auth.test"));

        assertEquals(200, user.getInteger("http.status"), user.encode());

        return user.getLong("id");
    }

    private static JsonObject login(final String name, final String password) throws Exception {

        return call("", "POST", "/api/v1/token", new JsonObject().put("user.name", name).put("user.password", password));
    }

    @Test
    void aUserOfARoleLogsInChangesItsPasswordSeesItsGroupsAndLosesItsTokenWhenDeleted() throws Exception {

        final var role = call(null, "POST", "/api/v1/settings/user-roles", new JsonObject().put("user.role.name", "auth-operator").put("user.role.context", new JsonObject().put("permissions", new JsonArray()))).getLong("id");

        final var id = user("auth-user", role);

        final var token = login("auth-user", "Secret#1").getString("access.token");

        final var account = call(token, "GET", "/api/v1/settings/my-account", new JsonObject()).getJsonObject("result");

        assertEquals("auth-user", account.getString("user.name"));

        assertFalse(account.containsKey("user.password"));

        // the user sees only the groups it is given
        final var groups = call(token, "GET", "/api/v1/settings/groups", new JsonObject()).getJsonArray("result");

        assertEquals(1, groups.size());

        assertEquals(OTHER_GROUP, groups.getJsonObject(0).getLong("id"));

        assertEquals(id, call(null, "GET", "/api/v1/settings/user-roles/" + role + "/references", new JsonObject()).getJsonObject("result").getJsonArray("User").getJsonObject(0).getLong("id"));

        final var mine = "/api/v1/settings/my-account/" + id;

        assertEquals(400, call(token, "PUT", mine, new JsonObject().put("user.old.password", "wrong").put("user.password", "Secret#2")).getInteger("http.status"));

        assertEquals(200, call(token, "PUT", mine, new JsonObject().put("user.old.password", "Secret#1").put("user.password", "Secret#2")).getInteger("http.status"));

        assertEquals(401, login("auth-user", "Secret#1").getInteger("http.status"));

        assertEquals(200, login("auth-user", "Secret#2").getInteger("http.status"));

        // a role in use stays
        assertEquals(400, call(null, "DELETE", "/api/v1/settings/user-roles/" + role, new JsonObject()).getInteger("http.status"));

        assertEquals(200, call(null, "DELETE", USERS + "/" + id, new JsonObject()).getInteger("http.status"));

        assertEquals(401, call(token, "GET", "/api/v1/settings/my-account", new JsonObject()).getInteger("http.status"));

        assertEquals(200, call(null, "DELETE", "/api/v1/settings/user-roles/" + role, new JsonObject()).getInteger("http.status"));
    }

    @Test
    void withTwoFactorAuthenticationALoginNeedsTheOTPMailedToTheUser() throws Exception {

        TestSupport.mailServer();

        // who enables it needs an email address
        assertEquals(200, call(null, "PUT", "/api/v1/settings/my-account/10000000000001", new JsonObject().put("user.email", "admin@auth.test")).getInteger("http.status"));

        final var id = user("auth-2fa", READ_ONLY);

        final var settings = "/api/v1/settings/two-factor-authentication/10000000000001";

        try {

            assertEquals(200, call(null, "PUT", settings, new JsonObject().put("two.factor.authentication.enable", "yes").put("two.factor.authentication.mode", "Email")).getInteger("http.status"));

            final var login = login("auth-2fa", "Secret#1");

            assertEquals("yes", login.getString("two.factor.authentication.enable"), login.encode());

            assertNull(login.getString("access.token"));

            final var otp = otp();

            assertEquals(401, call("", "POST", "/api/v1/token", new JsonObject().put("user.name", "auth-2fa").put("user.password", "Secret#1").put("otp", otp == 111111 ? 222222 : 111111)).getInteger("http.status"));

            assertNotNull(call("", "POST", "/api/v1/token", new JsonObject().put("user.name", "auth-2fa").put("user.password", "Secret#1").put("otp", otp)).getString("access.token"));

            // the settings page tests the mail: an OTP is mailed to the session's user, who enters it
            final var replies = new LinkedBlockingQueue<JsonObject>();

            final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.auth-2fa", message -> replies.add(message.body().getJsonObject("event.context")));

            final var test = new JsonObject().put("session-id", "auth-2fa").put("user.name", "auth-2fa");

            Bootstrap.vertx().eventBus().send("ui.action.two.factor.authentication.test", test.copy().put("type", "create"));

            assertEquals("succeed", replies.poll(20, TimeUnit.SECONDS).getString("status"));

            Bootstrap.vertx().eventBus().send("ui.action.two.factor.authentication.test", test.copy().put("type", "validate").put("otp", otp()));

            assertEquals("Email ID has been validated successfully.", replies.poll(20, TimeUnit.SECONDS).getString("message"));

            consumer.unregister();

        } finally {

            call(null, "PUT", settings, new JsonObject().put("two.factor.authentication.enable", "no"));
        }

        assertEquals(200, call(null, "DELETE", USERS + "/" + id, new JsonObject()).getInteger("http.status"));
    }

    // the OTP of the next mail to auth-2fa (a quoted-printable one without its soft line breaks)
    private static int otp() throws Exception {

        final var mail = TestSupport.mail("To: auth-2fa@auth.test");

        assertNotNull(mail);

        final var matcher = Pattern.compile("is (\\d{6})").matcher(mail.replace("=\n", ""));

        assertTrue(matcher.find(), mail);

        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void aPersonalAccessTokenIsABearerTokenUntilDeleted() throws Exception {

        final var id = user("auth-pat", READ_ONLY);

        final var token = login("auth-pat", "Secret#1").getString("access.token");

        final var tokens = "/api/v1/settings/personal-access-tokens";

        // only a user administrator creates tokens for others
        assertEquals(400, call(token, "POST", tokens, new JsonObject().put("personal.access.token.name", "auth-pat-admin").put("personal.access.token.user", 10000000000001L)).getInteger("http.status"));

        final var created = call(token, "POST", tokens, new JsonObject().put("personal.access.token.name", "auth-pat"));

        final var pat = created.getString("personal.access.token");

        assertEquals("auth-pat", call(pat, "GET", "/api/v1/settings/my-account", new JsonObject()).getJsonObject("result").getString("user.name"));

        assertEquals(200, call(token, "DELETE", tokens + "/" + created.getLong("id"), new JsonObject()).getInteger("http.status"));

        assertEquals(401, call(pat, "GET", "/api/v1/settings/my-account", new JsonObject()).getInteger("http.status"));

        assertEquals(200, call(null, "DELETE", USERS + "/" + id, new JsonObject()).getInteger("http.status"));
    }

    // the UI registers a session as the user navigates; the active sessions list it until the user logs out
    @Test
    void aLoggedInSessionIsListedUntilLogout() throws Exception {

        final var id = user("auth-session", READ_ONLY);

        final var login = login("auth-session", "Secret#1");

        final var replies = new LinkedBlockingQueue<JsonObject>();

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.auth-sessions", message -> replies.add(message.body().getJsonObject("event.context")));

        Bootstrap.vertx().eventBus().send("ui.action.user.navigate", new JsonObject().put("session-id", login.getString("session-id")).put("user.name", "auth-session").put("event.context", new JsonObject().put("user.id", id)));

        final var populate = new JsonObject().put("session-id", "auth-sessions").put("user.name", "admin");

        var sessions = "";

        for (var tries = 0; !sessions.contains("auth-session") && tries < 20; tries++) {

            Bootstrap.vertx().eventBus().send("ui.action.logon.session.populate", populate);

            sessions = sessions(replies);
        }

        assertTrue(sessions.contains("auth-session"), sessions);

        assertEquals(200, call(login.getString("access.token"), "POST", "/api/v1/logout", new JsonObject()).getInteger("http.status"));

        assertEquals(401, call(login.getString("access.token"), "GET", "/api/v1/settings/my-account", new JsonObject()).getInteger("http.status"));

        Bootstrap.vertx().eventBus().send("ui.action.logon.session.populate", populate);

        assertFalse(sessions(replies).contains("auth-session"));

        consumer.unregister();

        assertEquals(200, call(null, "DELETE", USERS + "/" + id, new JsonObject()).getInteger("http.status"));
    }

    // the user names of the next session list
    private static String sessions(final LinkedBlockingQueue<JsonObject> replies) throws InterruptedException {

        final var reply = replies.poll(20, TimeUnit.SECONDS);

        assertNotNull(reply);

        return reply.getJsonArray("result").stream().map(session -> ((JsonObject) session).getString("user.name")).toList().toString();
    }
}
