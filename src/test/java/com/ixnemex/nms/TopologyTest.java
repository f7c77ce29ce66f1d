package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.TopologyCacheStore;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.snmp4j.agent.mo.ext.StaticMOGroup;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.ping;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A topology run over an SNMP (LLDP) topology plugin: the device 127.0.0.31 (an snmp4j-agent on loopback) holds in LLDP-MIB's
 * lldpRemTable a neighbour on its port 2 whose management address is the provisioned monitor 127.0.0.32; the device's
 * interfaces come from a Network Interface rediscovery of its ifTable; the run goes through the plugin-engine worker
 * (stubs/goengine), the link ends up in the dependency mapper and the UI's hierarchy of the device shows the neighbour.
 */
class TopologyTest {

    @Test
    void findsTheLLDPNeighbourOfAnSNMPDevice() throws Exception {

        TestApp.start();

        final var agent = new Agent();

        agent.start();

        final var replies = new LinkedBlockingQueue<JsonObject>();

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.topology-ui", message -> replies.add(message.body()));

        try {

            final var neighbour = ping("127.0.0.32", "lldp-neighbour");

            api("POST", "/api/v1/settings/snmp-device-catalogs", new JsonObject().put("snmp.device.catalog.model", "LLDP Switch").put("snmp.device.catalog.oid", "1.3.6.1.4.1.99999.20")
                    .put("snmp.device.catalog.vendor", "Generic").put("snmp.device.catalog.type", "SNMP Device"));

            final var profile = new JsonObject(api("POST", "/api/v1/settings/credential-profiles", new JsonObject().put("credential.profile.name", "lldp")
                    .put("credential.profile.protocol", "SNMP V1/V2c").put("credential.profile.context", new JsonObject().put("snmp.community", "public"))).body()).getLong("id");

            // the discovered device, as the UI provisions a discovery result
            api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(new JsonObject().put("object.type", "SNMP Device")
                    .put("object.category", "Network").put("object.ip", "127.0.0.31").put("object.target", "127.0.0.31").put("object.name", "lldp-switch")
                    .put("object.system.oid", "1.3.6.1.4.1.99999.20").put("object.credential.profile", profile).put("object.discovery.method", "REMOTE")
                    .put("object.groups", new JsonArray()).put("object.context", new JsonObject().put("port", agent.port())))));

            until(() -> ObjectConfigStore.getStore().getItemByIP("127.0.0.31") != null);

            final var device = ObjectConfigStore.getStore().getItemByIP("127.0.0.31");

            until(() -> MetricConfigStore.getStore().getItemByMetricPlugin(device, "snmp.interface") != -1L);

            // its interfaces, found by a Network Interface rediscovery and provisioned as the UI does
            final var rediscovery = new JsonObject(api("POST", "/api/v1/settings/schedulers", new JsonObject().put("scheduler.job.type", JobScheduler.JobType.REDISCOVER.getName())
                    .put("scheduler.timeline", "Daily").put("scheduler.times", new JsonArray().add("04:00"))
                    .put("scheduler.context", new JsonObject().put("rediscover.job", NMSConstants.RediscoverJob.NETWORK_INTERFACE.getName())
                            .put("objects", new JsonArray().add(device)))).body()).getJsonArray("id").getLong(0);

            until(() -> SchedulerConfigStore.getStore().existItem(rediscovery));

            Bootstrap.vertx().eventBus().send("ui.action.scheduler.run", new JsonObject().put("id", rediscovery).put("session-id", "topology-ui").put("user.name", "admin"));

            final var found = reply(replies, "ui.notification.rediscover.progress");

            api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", found.getJsonArray("objects")));

            final var metric = MetricConfigStore.getStore().getItemByMetricPlugin(device, "snmp.interface");

            until(() -> MetricConfigStore.getStore().getObjects(metric) != null && MetricConfigStore.getStore().getObjects(metric).size() == 1);

            api("POST", "/api/v1/settings/topology-plugins", new JsonObject().put("topology.plugin.name", "LLDP").put("topology.plugin.type", "SNMP")
                    .put("topology.plugin.protocol", "LLDP").put("topology.plugin.entity.type", "Monitor").put("topology.plugin.entities", new JsonArray().add(device)));

            final var scheduler = new JsonObject(api("POST", "/api/v1/settings/schedulers", new JsonObject().put("scheduler.job.type", JobScheduler.JobType.TOPOLOGY.getName())
                    .put("scheduler.context", new JsonObject().put("topology.plugin.entry.points", new JsonArray().add(device))
                            .put("topology.link.layer", new JsonArray().add("L2")).put("topology.protocols", new JsonArray().add("LLDP")))).body()).getJsonArray("id").getLong(0);

            until(() -> SchedulerConfigStore.getStore().existItem(scheduler));

            Bootstrap.vertx().eventBus().send("ui.action.scheduler.run", new JsonObject().put("id", scheduler).put("session-id", "topology-ui").put("user.name", "admin"));

            final var deadline = System.currentTimeMillis() + 90000;

            var links = new JsonArray();

            while (links.isEmpty() && System.currentTimeMillis() < deadline) {

                Thread.sleep(500);

                links = new JsonObject(api("GET", "/api/v1/settings/dependency-mappers", new JsonObject()).body()).getJsonArray("result");
            }

            assertFalse(links.isEmpty(), "the topology run found no link");

            final var link = links.getJsonObject(0);

            assertEquals("127.0.0.31", link.getString("dependency.mapper.parent"));

            assertEquals("127.0.0.32", link.getString("dependency.mapper.child"));

            assertEquals("2", link.getJsonObject("dependency.mapper.context").getString("dependency.mapper.parent.interface"));

            // the UI's hierarchy of the device shows the neighbour on its port 2
            Bootstrap.vertx().eventBus().send("ui.action.topology.hierarchy.fetch", new JsonObject().put("session-id", "topology-ui").put("entity.id", device)
                    .put("object.category", "Network").put("dependency.format", AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName()));

            final var hierarchy = reply(replies, "ui.action.topology.hierarchy.fetch");

            final var children = hierarchy.getJsonObject("result").getJsonArray("dependency.children");

            assertEquals(1, children.size(), hierarchy.encode());

            assertEquals(neighbour, children.getJsonObject(0).getLong("dependency.destination"));

            assertEquals("eth1-2", children.getJsonObject(0).getString("dependency.connected.link"));

        } finally {

            consumer.unregister();

            agent.stop();
        }
    }

    // a topology scheduler with e-mail recipients whose only entry point is disabled aborts ("Either Monitor is disabled or down"): no success e-mail
    @Test
    void anAbortedTopologySendsNoSuccessEmail() throws Exception {

        TestApp.start();

        final var object = ping("127.0.0.33", "topology-disabled");

        assertEquals(200, api("PUT", "/api/v1/settings/objects/" + object + "/state", new JsonObject().put("object.state", "DISABLE")).statusCode());

        until(() -> "DISABLE".equals(ObjectConfigStore.getStore().getItem(object).getString("object.state")));

        final var scheduler = new JsonObject(api("POST", "/api/v1/settings/schedulers", new JsonObject().put("scheduler.job.type", JobScheduler.JobType.TOPOLOGY.getName())
                .put("scheduler.email.recipients", new JsonArray().add("noc@example.com"))
                .put("scheduler.context", new JsonObject().put("topology.plugin.entry.points", new JsonArray().add(object))
                        .put("topology.link.layer", new JsonArray().add("L2")).put("topology.protocols", new JsonArray().add("LLDP")))).body()).getJsonArray("id").getLong(0);

        until(() -> SchedulerConfigStore.getStore().existItem(scheduler));

        final var mailed = new AtomicBoolean();

        final Handler<DeliveryContext<Object>> interceptor = context -> {

            if ("email.notification".equals(context.message().address()) && context.message().body() instanceof JsonObject mail && mail.getString("email.notification.subject", "").contains("Topology Discovery Job Completed")) {

                mailed.set(true);
            }

            context.next();
        };

        final var stopped = new AtomicBoolean();

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("ui.event", message -> {

            if ("ui.action.topology.stop".equals(message.body().getString("event.type")) && scheduler.equals(message.body().getJsonObject("event.context").getLong("event.scheduler"))) {

                stopped.set(true);
            }
        });

        Bootstrap.vertx().eventBus().addOutboundInterceptor(interceptor);

        try {

            Bootstrap.vertx().eventBus().send("ui.action.scheduler.run", new JsonObject().put("id", scheduler).put("session-id", "topology-ui").put("user.name", "admin"));

            until(stopped::get);

            // the engine has completed the run, after the point where it sends the e-mail
            until(() -> !TopologyCacheStore.getStore().topologyRunning(scheduler));

            assertFalse(mailed.get(), "an aborted topology sent the success e-mail");

        } finally {

            Bootstrap.vertx().eventBus().removeOutboundInterceptor(interceptor);

            consumer.unregister();
        }
    }

    private static JsonObject reply(final LinkedBlockingQueue<JsonObject> replies, final String type) throws InterruptedException {

        for (var reply = replies.poll(60, TimeUnit.SECONDS); reply != null; reply = replies.poll(60, TimeUnit.SECONDS)) {

            if (type.equals(reply.getString("event.type"))) {

                return reply.getJsonObject("event.context");
            }
        }

        throw new AssertionError("no " + type + " reached the UI");
    }

    // an SNMP v2c agent (community "public") on 127.0.0.31 whose LLDP-MIB holds one neighbour: local port 2, its port eth0
    // (subtype interfaceName), its system name and its IPv4 management address 127.0.0.32
    private static final class Agent extends DiscoveryAndPollTest.Agent {

        private Agent() {

            super("127.0.0.31");

            sysOID = new OID("1.3.6.1.4.1.99999.20");
        }

        @Override
        protected void registerManagedObjects() {

            try {

                new StaticMOGroup(new OID("1.0.8802.1.1.2.1.4"), new VariableBinding[]{
                        new VariableBinding(new OID("1.0.8802.1.1.2.1.4.1.1.6.0.2.1"), new Integer32(5)),
                        new VariableBinding(new OID("1.0.8802.1.1.2.1.4.1.1.7.0.2.1"), new OctetString("eth0")),
                        new VariableBinding(new OID("1.0.8802.1.1.2.1.4.1.1.9.0.2.1"), new OctetString("lldp-neighbour")),
                        new VariableBinding(new OID("1.0.8802.1.1.2.1.4.2.1.3.0.2.1.1.4.127.0.0.32"), new Integer32(2))}).registerMOs(server, null);

                new StaticMOGroup(new OID("1.3.6.1.2.1.2.2"), new VariableBinding[]{new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.1.2"), new Integer32(2)),
                        new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.2.2"), new OctetString("eth1"))}).registerMOs(server, null);

            } catch (Exception exception) {

                throw new IllegalStateException(exception);
            }
        }
    }
}
