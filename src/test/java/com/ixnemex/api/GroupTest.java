package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.ObjectConfigStore;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Groups: a group made through the API under a seeded category group takes in a provisioned object by its name rule, and
 * the object lands in its category group too (a ping object of the Other category, not in Service Check); a flow source
 * that is no object is put in the Network group.
 */
class GroupTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    @Test
    void objectsAndFlowSourcesLandInTheirGroups() throws Exception {

        final var other = GroupConfigStore.getStore().getItemByValue(Group.FIELD_GROUP_NAME, "Other").getLong("id");

        final var group = new JsonObject(api("POST", "/api/v1/settings/groups", new JsonObject().put(Group.FIELD_GROUP_NAME, "Lab").put(Group.FIELD_PARENT_GROUP, other)
                .put(Group.GROUP_CONTEXT, new JsonObject().put(Group.GROUP_AUTO_ASSIGN, "yes").put(Group.AutoAssignmentRule.OBJECT_NAME.getName(), new JsonArray().add("lab-")))).body()).getLong("id");

        api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(new JsonObject().put("object.type", "Ping").put("object.category", "Other")
                .put("object.ip", "127.0.0.50").put("object.target", "127.0.0.50").put("object.name", "lab-ping").put("object.discovery.method", "REMOTE")
                .put("object.groups", new JsonArray()).put("object.context", new JsonObject().put("ping.check.status", "no")))));

        until(() -> ObjectConfigStore.getStore().getItemByIP("127.0.0.50") != null && ObjectConfigStore.getStore().getItem(ObjectConfigStore.getStore().getItemByIP("127.0.0.50")).getJsonArray("object.groups").size() == 2);

        final var groups = ObjectConfigStore.getStore().getItem(ObjectConfigStore.getStore().getItemByIP("127.0.0.50")).getJsonArray("object.groups");

        assertTrue(groups.contains(other) && groups.contains(group));

        // as the flow processor registers a new flow source
        Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("event.source", "127.0.0.51").put("event", "flow")
                .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE.name()));

        until(() -> EventSourceConfigStore.getStore().getItemByValue("event.source", "127.0.0.51") != null);

        assertEquals(new JsonArray().add(GroupConfigStore.getStore().getItemByValue(Group.FIELD_GROUP_NAME, "Network").getLong("id")),
                EventSourceConfigStore.getStore().getItemByValue("event.source", "127.0.0.51").getJsonArray("source.groups"));
    }
}
