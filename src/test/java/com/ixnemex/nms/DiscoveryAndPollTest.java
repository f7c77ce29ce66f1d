package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.store.ObjectConfigStore;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.io.ImportMode;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.ixnemex.TestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Discovery and polling of an SNMP device on loopback through the REST API: the program runs the plugin-engine worker
 * (stubs/goengine) against an snmp4j-agent on 127.0.0.1, provisions the object it finds and polls it.
 */
public class DiscoveryAndPollTest {

    private static final String DEVICE = "127.0.0.1";

    private static Agent agent;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        agent = new Agent();

        agent.start();
    }

    @AfterAll
    static void stop() {

        agent.stop();
    }

    // creates and runs a discovery of one address with an SNMP v2c credential profile; returns its id and result
    private static JsonObject discover(final String name, final String target) throws Exception {

        return discover(name, target, agent.port());
    }

    static JsonObject discover(final String name, final String target, final int port) throws Exception {

        final var profile = new JsonObject(api("POST", "/api/v1/settings/credential-profiles", new JsonObject().put("credential.profile.name", name)
                .put("credential.profile.protocol", "SNMP V1/V2c").put("credential.profile.context", new JsonObject().put("snmp.community", "public"))).body()).getLong("id");

        final var id = new JsonObject(api("POST", "/api/v1/settings/discoveries", new JsonObject().put("discovery.name", name).put("discovery.type", "ip.address")
                .put("discovery.target", target).put("discovery.object.type", "SNMP Device").put("discovery.category", "Network")
                .put("discovery.credential.profiles", new JsonArray().add(profile)).put("discovery.groups", new JsonArray())
                .put("discovery.context", new JsonObject().put("port", port).put("ping.check.status", "yes"))).body()).getLong("id");

        assertEquals(200, api("POST", "/api/v1/settings/discoveries/" + id + "/run", new JsonObject()).statusCode());

        final var deadline = System.currentTimeMillis() + 60000;

        while (true) {

            final var result = new JsonObject(api("GET", "/api/v1/settings/discoveries/" + id + "/result", new JsonObject()).body()).getJsonArray("result");

            if (!result.isEmpty()) {

                return new JsonObject().put("id", id).put("result", result);
            }

            assertTrue(System.currentTimeMillis() < deadline, "discovery did not complete");

            Thread.sleep(500);
        }
    }

    @Test
    void discoversProvisionsAndPollsAnSNMPDevice() throws Exception {

        final var polls = new LinkedBlockingQueue<JsonObject>();

        // what ResponseProcessor hands on to the metric enricher
        final Handler<DeliveryContext<Object>> interceptor = context -> {

            if ("metric.enricher".equals(context.message().address()) && context.message().body() instanceof JsonObject response
                    && "snmp.device".equals(response.getString("metric.plugin")) && DEVICE.equals(response.getString("object.ip"))) {

                polls.add(response.copy());
            }

            context.next();
        };

        Bootstrap.vertx().eventBus().addOutboundInterceptor(interceptor);

        try {

            assertEquals(200, api("POST", "/api/v1/settings/snmp-device-catalogs", new JsonObject().put("snmp.device.catalog.model", "SNMP4J Agent")
                    .put("snmp.device.catalog.oid", agent.getSysOID().toString()).put("snmp.device.catalog.vendor", "SNMP4J")
                    .put("snmp.device.catalog.type", "SNMP Device")).statusCode());

            final var discovery = discover("loopback snmp", DEVICE);

            final var object = discovery.getJsonArray("result").getJsonObject(0);

            assertEquals("NEW", object.getString("object.state"));

            assertEquals("loopback-agent", object.getString("object.name"));

            assertEquals(agent.getSysOID().toString(), object.getString("object.system.oid"));

            assertEquals(200, api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", discovery.getJsonArray("result"))
                    .put("id", discovery.getLong("id"))).statusCode());

            final var poll = polls.poll(90, TimeUnit.SECONDS);

            assertNotNull(poll, "no poll of the SNMP device reached the response processor");

            assertNotEquals(-1, ObjectConfigStore.getStore().getObjectIdByIP(DEVICE, NMSConstants.Category.NETWORK));

            assertEquals("succeed", poll.getString("status"));

            assertEquals("loopback-agent", poll.getJsonObject("result").getString("system.name"));

            assertTrue(poll.getJsonObject("result").getLong("system.uptime") > 0);

            // the UI's OID group test of the provisioned device, scalar (sysName) and tabular (vacmGroupName of the agent's one access group)
            final var replies = new LinkedBlockingQueue<JsonObject>();

            final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.oid-ui", message -> replies.add(message.body().getJsonObject("event.context")));

            for (final var group : new String[][]{{"scalar", "1.3.6.1.2.1.1.5.0"}, {"tabular", "1.3.6.1.6.3.16.1.2.1.3"}}) {

                Bootstrap.vertx().eventBus().send("ui.action.oid.group.test", new JsonObject().put("id", ObjectConfigStore.getStore().getItemByIP(DEVICE, NMSConstants.Category.NETWORK).getLong("id"))
                        .put("oid.group.type", group[0]).put("oid.group.oids", new JsonObject().put(group[1], "oid.value")).put("session-id", "oid-ui").put("user.name", "admin"));

                final var reply = replies.poll(60, TimeUnit.SECONDS);

                assertEquals("succeed", reply.getString("status"), reply.encode());

                assertTrue(reply.getValue("result").toString().contains(group[0].equals("scalar") ? "loopback-agent" : "readers"), reply.encode());
            }

            consumer.unregister();

        } finally {

            Bootstrap.vertx().eventBus().removeOutboundInterceptor(interceptor);
        }
    }

    @Test
    void reportsADeviceThatDoesNotAnswerAsFailed() throws Exception {

        final var object = discover("silent snmp", "127.0.0.14").getJsonArray("result").getJsonObject(0);

        assertEquals("FAILED", object.getString("object.state"));

        assertEquals("Failed to discover. Possible reason: Connection failed", object.getString("message"));
    }

    // an SNMP v2c agent on a free port of the device address answering community "public" with the whole MIB it has (writable, for RunbookTest's SET; 1.0 for TopologyTest's LLDP-MIB)
    public static class Agent extends BaseAgent {

        private final String address;

        Agent() {

            this(DEVICE);
        }

        public Agent(final String address) {

            super(new File("snmp-agent.cfg"), new File("snmp-agent.boot"), new CommandProcessor(new OctetString(MPv3.createLocalEngineID())));

            this.address = address;
        }

        public void start() throws java.io.IOException {

            init();

            loadConfig(ImportMode.REPLACE_CREATE);

            getServer().addContext(new OctetString("public"));

            finishInit();

            getSnmpv2MIB().setName(new OctetString("loopback-agent"));

            run();
        }

        public int port() {

            return ((UdpAddress) transportMappings[0].getListenAddress()).getPort();
        }

        @Override
        protected void initTransportMappings() throws java.io.IOException {

            transportMappings = new TransportMapping[]{new DefaultUdpTransportMapping(new UdpAddress(address + "/0"))};
        }

        @Override
        protected void registerManagedObjects() {
        }

        @Override
        protected void unregisterManagedObjects() {
        }

        @Override
        protected void addUsmUser(final USM usm) {
        }

        @Override
        protected void addNotificationTargets(final SnmpTargetMIB targets, final SnmpNotificationMIB notifications) {
        }

        @Override
        protected void addViews(final VacmMIB vacm) {

            vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, new OctetString("public"), new OctetString("readers"), StorageType.nonVolatile);

            vacm.addAccess(new OctetString("readers"), new OctetString("public"), SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV,
                    MutableVACM.VACM_MATCH_EXACT, new OctetString("all"), new OctetString("all"), new OctetString(), StorageType.nonVolatile);

            vacm.addViewTreeFamily(new OctetString("all"), new OID("1.0"), new OctetString(), VacmMIB.vacmViewIncluded, StorageType.nonVolatile);

            vacm.addViewTreeFamily(new OctetString("all"), new OID("1.3"), new OctetString(), VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
        }

        @Override
        protected void addCommunities(final SnmpCommunityMIB communities) {

            final Variable[] row = {new OctetString("public"), new OctetString("public"), getAgent().getContextEngineID(), new OctetString("public"),
                    new OctetString(), new Integer32(StorageType.nonVolatile), new Integer32(RowStatus.active)};

            communities.getSnmpCommunityEntry().addRow(communities.getSnmpCommunityEntry().createRow(new OctetString("public").toSubIndex(true), row));
        }
    }
}
