package com.ixnemex.db;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.TestApp;
import com.ixnemex.integration.IntegrationConstants;
import com.ixnemex.store.BusinessHourConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.store.SNMPTrapListenerConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.store.UserRoleConfigStore;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.junit5.VertxExtension;
import io.vertx.junit5.VertxTestContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(VertxExtension.class)
class ConfigDBServiceTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    @Test
    void savesQueriesUpdatesAndDeletesThroughTheProxy(final VertxTestContext context) {

        final var service = Bootstrap.configDBService();

        assertTrue(new File(GlobalConstants.CURRENT_DIR + "/config/motadata").isFile());

        service.save("test.document", new JsonObject().put("test.name", "first").put("test.count", 1), "admin", "127.0.0.1", context.succeeding(id ->

                service.update("test.document", new JsonObject().put("field", "id").put("value", id), new JsonObject().put("test.count", 2), "admin", "127.0.0.1", context.succeeding(updated ->

                        service.getById("test.document", id, context.succeeding(document -> {

                            context.verify(() -> {
                                assertEquals("first", document.getString("test.name"));
                                assertEquals(2, document.getInteger("test.count"));
                            });

                            service.delete("test.document", new JsonObject().put("field", "id").put("value", id), "admin", "127.0.0.1", context.succeeding(deleted ->

                                    service.getAll("test.document", context.succeeding(documents -> context.verify(() -> {
                                        assertEquals(1, deleted.size());
                                        assertTrue(documents.isEmpty());
                                        context.completeNow();
                                    })))));
                        }))))));
    }

    // an upsert whose field filter matches no document inserts it, with the filter's field and a new id
    @Test
    void upsertWithAFieldFilterThatMatchesNothingInsertsTheDocument(final VertxTestContext context) {

        final var service = Bootstrap.configDBService();

        final var filter = new JsonObject().put("field", "test.name").put("value", "upserted");

        service.upsert("test.upsert", filter, new JsonObject().put("test.count", 1), "admin", "127.0.0.1", context.succeeding(ids ->

                service.getOneByQuery("test.upsert", filter, context.succeeding(document -> context.verify(() -> {
                    assertEquals(1, document.getInteger("test.count"));
                    assertEquals(new JsonArray().add(document.getLong("id")), ids);
                    context.completeNow();
                })))));
    }

    @Test
    void freshDatabaseIsSeededAndLoadedByTheStores() {

        final var admin = UserConfigStore.getStore().getItem(GlobalConstants.DEFAULT_ID);

        assertNotNull(admin);

        assertEquals("admin", admin.getString("user.name"));

        assertNotNull(UserRoleConfigStore.getStore().getItem(admin.getLong("user.role")));

        assertNotNull(BusinessHourConfigStore.getStore().getItem(GlobalConstants.DEFAULT_ID));

        assertEquals("Other", GroupConfigStore.getStore().getItem(GlobalConstants.DEFAULT_ID).getString("group.name"));

        assertEquals("yes", SNMPTrapListenerConfigStore.getStore().getItem().getString("snmp.trap.listener.v1.v2.status"));

        assertEquals("Microsoft Teams", IntegrationConfigStore.getStore().getItem(IntegrationConstants.IntegrationId.MICROSOFT_TEAMS.getName()).getString("integration.type"));
    }
}
