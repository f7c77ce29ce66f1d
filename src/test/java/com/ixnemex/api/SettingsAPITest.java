package com.ixnemex.api;

import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

// settings, dashboards and reports: a request without the values their stores and readers need is refused (else it hung, or broke
// the listing for everyone), a full one is created, listed and deleted; the first group goes under the default group
class SettingsAPITest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    @Test
    void createsListsAndDeletesWhatTheSchemasLetThrough() throws Exception {

        final var cases = new JsonObject()
                .put("/api/v1/settings/groups", new JsonObject("{\"group.name\":\"sweep\",\"group.parent\":0,\"group.context\":{\"group.auto.assign\":\"no\"}}"))
                .put("/api/v1/settings/tag-rules", new JsonObject("{\"tag.rule.name\":\"sweep\",\"tag.rule.tags\":[\"sweep\",\"env:{object.type}\"],\"tag.rule.type\":\"object\",\"tag.rule.operation\":\"Assign\",\"tag.rule.inclusive.condition\":\"yes\",\"tag.rule.conditions\":[]}"))
                .put("/api/v1/settings/flow-ip-groups", new JsonObject("{\"flow.ip.group.name\":\"sweep\",\"flow.ip.group\":[\"127.0.0.41-45\"]}"))
                .put("/api/v1/settings/snmp-trap-profiles", new JsonObject("{\"snmp.trap.profile.name\":\"sweep\",\"snmp.trap.profile.oid\":\".1.3.6.1.4.1.9.9.41.2\",\"snmp.trap.profile.drop.status\":\"no\"}"))
                .put("/api/v1/visualization/dashboards", new JsonObject("{\"dashboard.name\":\"sweep\",\"dashboard.category\":\"Custom\",\"dashboard.context\":{\"dashboard.widgets\":[]}}"))
                .put("/api/v1/visualization/reports", new JsonObject("{\"report.name\":\"sweep\",\"report.type\":\"metric\",\"report.widgets\":[]}"));

        for (final var entry : cases) {

            final var body = (JsonObject) entry.getValue();

            final var name = body.fieldNames().iterator().next();

            assertEquals(400, TestSupport.api("POST", entry.getKey(), new JsonObject().put(name, "sweep-bare")).statusCode(), entry.getKey());

            final var created = TestSupport.api("POST", entry.getKey(), body);

            assertEquals(200, created.statusCode(), entry.getKey() + " " + created.body());

            assertEquals(200, TestSupport.api("GET", entry.getKey(), new JsonObject()).statusCode(), entry.getKey());

            assertEquals(200, TestSupport.api("DELETE", entry.getKey() + "/" + new JsonObject(created.body()).getLong("id"), new JsonObject()).statusCode(), entry.getKey());
        }
    }

    // a metric update that the config DB refuses (no such metric) is answered as a failure, not "updated successfully"
    @Test
    void updatingAnUnknownMetricFails() throws Exception {

        final var response = TestSupport.api("PUT", "/api/v1/settings/metrics/12345", new JsonObject("{\"params\":[{\"id\":987654321,\"metric.plugin\":\"ping\",\"metric.context\":{}}]}"));

        assertEquals("fail", new JsonObject(response.body()).getString("status"), response.body());
    }
}
