package com.ixnemex.nms;

import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.ObjectConfigStore;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Config management of an SNMP device whose "device" side is an SSH server on loopback (Apache MINA sshd running the
 * commands it gets in a local shell): provisioning with config management on runs the config discovery through the
 * plugin-engine worker, which logs in over SSH and runs the template's backup command; the backup is stored and read
 * back through the REST API.
 */
class ConfigBackupTest {

    private static final String DEVICE = "127.0.0.6";

    @Test
    void configDiscoveryStoresTheRunningConfigBackup() throws Exception {

        TestApp.start();

        final var agent = new DiscoveryAndPollTest.Agent(DEVICE);

        agent.start();

        // a name of its own: provisioning refuses a second object named like DiscoveryAndPollTest's "loopback-agent"
        agent.getSnmpv2MIB().setName(new org.snmp4j.smi.OctetString("config-router"));

        final var ssh = TestSupport.sshServer(DEVICE, "netadmin");

        try {

            final var catalog = new JsonObject(api("POST", "/api/v1/settings/snmp-device-catalogs", new JsonObject().put("snmp.device.catalog.model", "Loopback Router")
                    .put("snmp.device.catalog.oid", agent.getSysOID().toString()).put("snmp.device.catalog.vendor", "SNMP4J").put("snmp.device.catalog.type", "SNMP Device")).body());

            final var catalogId = catalog.containsKey("id") ? catalog.getLong("id") : null;

            api("POST", "/api/v1/settings/config-templates", new JsonObject().put("config.template.name", "loopback-router").put("config.template.vendor", "SNMP4J")
                    .put("config.template.catalog.ids", catalogId == null ? new JsonArray() : new JsonArray().add(catalogId))
                    .put("config.template.running.config.command", "printf 'hostname loopback-router\\nservice password-encryption\\n'"));

            final var snmp = new JsonObject(api("POST", "/api/v1/settings/credential-profiles", new JsonObject().put("credential.profile.name", "config snmp")
                    .put("credential.profile.protocol", "SNMP V1/V2c").put("credential.profile.context", new JsonObject().put("snmp.community", "public"))).body()).getLong("id");

            final var login = new JsonObject(api("POST", "/api/v1/settings/credential-profiles", new JsonObject().put("credential.profile.name", "config ssh")
                    .put("credential.profile.protocol", "SSH").put("credential.profile.context", new JsonObject().put("username", "netadmin").put("password", "secret"))).body()).getLong("id");

            final var discovery = new JsonObject(api("POST", "/api/v1/settings/discoveries", new JsonObject().put("discovery.name", "config device").put("discovery.type", "ip.address")
                    .put("discovery.target", DEVICE).put("discovery.object.type", "SNMP Device").put("discovery.category", "Network").put("discovery.config.management.status", "yes")
                    .put("discovery.credential.profiles", new JsonArray().add(snmp).add(login)).put("discovery.groups", new JsonArray())
                    .put("discovery.context", new JsonObject().put("port", agent.port()).put("config.port", ssh.getPort()).put("ping.check.status", "yes"))).body()).getLong("id");

            assertEquals(200, api("POST", "/api/v1/settings/discoveries/" + discovery + "/run", new JsonObject()).statusCode());

            final var result = new JsonArray[1];

            until(() -> {
                try {
                    result[0] = new JsonObject(api("GET", "/api/v1/settings/discoveries/" + discovery + "/result", new JsonObject()).body()).getJsonArray("result");
                } catch (Exception exception) {
                    throw new IllegalStateException(exception);
                }
                return !result[0].isEmpty();
            });

            assertEquals(200, api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", result[0]).put("id", discovery)).statusCode());

            until(() -> ObjectConfigStore.getStore().getItemByIP(DEVICE) != null);

            final var object = ObjectConfigStore.getStore().getItem(ObjectConfigStore.getStore().getItemByIP(DEVICE)).getInteger("object.id");

            until(() -> ConfigurationConfigStore.getStore().getItems().stream().anyMatch(item -> object.equals(((JsonObject) item).getInteger("config.object"))
                    && "succeed".equals(((JsonObject) item).getString("config.last.backup.status"))));

            final var config = ConfigurationConfigStore.getStore().getItems().stream().map(JsonObject.class::cast).filter(item -> object.equals(item.getInteger("config.object"))).findFirst().orElseThrow();

            final var content = new JsonObject(api("GET", "/api/v1/settings/configurations/" + config.getLong("id") + "/backup-content?version=1&file.type=running.config", new JsonObject()).body());

            // the app stores the output without its trailing line break
            assertEquals("hostname loopback-router\nservice password-encryption", com.ixnemex.util.CodecUtil.toString(content.getBinary("config.backup.file.content")), content.encode());

        } finally {

            if (ObjectConfigStore.getStore().getItemByIP(DEVICE) != null) {

                api("DELETE", "/api/v1/settings/objects/" + ObjectConfigStore.getStore().getItemByIP(DEVICE), new JsonObject());
            }

            ssh.stop();

            agent.stop();
        }
    }
}
