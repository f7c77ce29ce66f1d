package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.store.UserConfigStore;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class LDAPTest {

    private static InMemoryDirectoryServer directory;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        final var config = new InMemoryDirectoryServerConfig("DC=auth,DC=test");

        config.setSchema(null);

        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.70"), 10389, null));

        // an Active Directory takes user@domain binds; here they name the user's entry
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {

            @Override
            public void processSimpleBindRequest(final InMemoryInterceptedSimpleBindRequest request) {

                final var name = request.getRequest().getBindDN();

                if (name.endsWith("@auth.test")) {

                    request.setRequest(new SimpleBindRequest("CN=" + name.substring(0, name.indexOf('@')) + ",DC=auth,DC=test", request.getRequest().getPassword().getValue()));
                }
            }
        });

        directory = new InMemoryDirectoryServer(config);

        directory.add("dn: DC=auth,DC=test", "objectClass: domain", "dc: auth");

        directory.add("dn: CN=nexora,DC=auth,DC=test", "objectClass: group", "cn: nexora", "distinguishedName: CN=nexora,DC=auth,DC=test");

        directory.add("dn: CN=binder,DC=auth,DC=test", "objectClass: user", "objectCategory: person", "sAMAccountName: binder", "userPassword: bind#1");

        directory.add("dn: CN=ldap-user,DC=auth,DC=test", "objectClass: user", "objectCategory: person", "sAMAccountName: ldap-user", "givenName: Lena", "sn: Dap", "mail: ldap-user@auth.test",
                "memberOf: CN=nexora,DC=auth,DC=test", "userPassword: ldap#1");

        directory.add("dn: CN=ldap-other,DC=auth,DC=test", "objectClass: user", "objectCategory: person", "sAMAccountName: ldap-other", "memberOf: CN=nexora,DC=auth,DC=test");

        directory.startListening();
    }

    @AfterAll
    static void stop() {

        directory.shutDown(true);
    }

    private static int login(final String password) throws Exception {

        return TestSupport.api(null, "POST", "/api/v1/token", new JsonObject().put("user.name", "ldap-user").put("user.password", password)).statusCode();
    }

    // the LDAP server is tested from the settings page; once saved, the users of its groups are synced into the users and
    // log in with their LDAP password; a user gone from the directory goes on the next sync, all go with the server
    @Test
    void usersOfTheLDAPGroupsAreSyncedAndLogInWithTheirLDAPPassword() throws Exception {

        // an admin session, to which the test and sync results go
        final var admin = new JsonObject(TestSupport.api(null, "POST", "/api/v1/token", new JsonObject().put("user.name", "admin").put("user.password", "admin")).body());

        final var token = admin.getString("access.token");

        final var results = new LinkedBlockingQueue<JsonObject>();

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event." + admin.getString("session-id"), message -> results.add(message.body().getJsonObject("event.context")));

        final var server = new JsonObject().put("ldap.server.primary.host", "127.0.0.70").put("ldap.server.port", 10389).put("ldap.server.username", "binder").put("ldap.server.password", "bind#1")
                .put("ldap.server.fqdn", "auth.test").put("ldap.server.user.groups", new JsonArray().add("nexora")).put("ldap.server.protocol", "PLAIN");

        final var test = server.copy().put("session-id", admin.getString("session-id")).put("user.name", "admin");

        Bootstrap.vertx().eventBus().send("ui.action.ldap.server.test", test.copy().put("ldap.server.password", "wrong"));

        assertEquals("fail", results.poll(20, TimeUnit.SECONDS).getString("status"));

        Bootstrap.vertx().eventBus().send("ui.action.ldap.server.test", test);

        assertEquals("succeed", results.poll(20, TimeUnit.SECONDS).getString("status"));

        final var id = new JsonObject(TestSupport.api(token, "POST", "/api/v1/settings/ldap-servers", server).body()).getLong("id");

        assertEquals("succeed", results.poll(20, TimeUnit.SECONDS).getString("status"));

        assertNotNull(UserConfigStore.getStore().getItemByValue("user.name", "ldap-other"));

        assertEquals("ldap-user@auth.test", UserConfigStore.getStore().getItemByValue("user.name", "ldap-user").getString("user.email"));

        assertEquals(401, login("wrong"));

        assertEquals(200, login("ldap#1"));

        directory.delete("CN=ldap-other,DC=auth,DC=test");

        assertEquals(200, TestSupport.api(token, "POST", "/api/v1/settings/ldap-servers/" + id + "/sync", new JsonObject()).statusCode());

        assertEquals("succeed", results.poll(20, TimeUnit.SECONDS).getString("status"));

        assertNull(UserConfigStore.getStore().getItemByValue("user.name", "ldap-other"));

        assertEquals(200, login("ldap#1"));

        consumer.unregister();

        assertEquals(200, TestSupport.api(token, "DELETE", "/api/v1/settings/ldap-servers/" + id, new JsonObject()).statusCode());

        TestSupport.until(() -> UserConfigStore.getStore().getItemByValue("user.name", "ldap-user") == null);
    }
}
