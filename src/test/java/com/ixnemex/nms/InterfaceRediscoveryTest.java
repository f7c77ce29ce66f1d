package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.SchedulerConfigStore;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.mo.ext.StaticMOGroup;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Network Interface rediscovery of a provisioned SNMP device on loopback: the Rediscover scheduler entry runs the plugin-engine
 * worker, which walks the device's ifTable; the interfaces found are provisioned as the UI does and then polled.
 */
class InterfaceRediscoveryTest {

    private static final String DEVICE = "127.0.0.5";

    @Test
    void rediscoveredInterfacesAreProvisionedAndPolled() throws Exception {

        TestApp.start();

        final var agent = new DiscoveryAndPollTest.Agent(DEVICE) {

            // ifTable: ifIndex, ifDescr, ifSpeed, ifOperStatus, ifInOctets, ifOutOctets of lo and eth0
            @Override
            protected void registerManagedObjects() {

                final var bindings = new java.util.ArrayList<VariableBinding>();

                for (final var row : new Object[][]{{1, "lo", 10000000, 1000}, {2, "eth0", 100000000, 2000}}) {

                    final var index = (Integer) row[0];

                    bindings.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.1." + index), new Integer32(index)));
                    bindings.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.2." + index), new OctetString((String) row[1])));
                    bindings.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.5." + index), new Gauge32((Integer) row[2])));
                    bindings.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.8." + index), new Integer32(1)));
                    bindings.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.10." + index), new Counter32((Integer) row[3])));
                    bindings.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.16." + index), new Counter32((Integer) row[3] * 2L)));
                }

                bindings.sort((first, second) -> first.getOid().compareTo(second.getOid()));

                try {
                    server.register(new StaticMOGroup(new OID("1.3.6.1.2.1.2.2"), bindings.toArray(VariableBinding[]::new)), null);
                } catch (DuplicateRegistrationException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        };

        agent.start();

        // another name than DiscoveryAndPollTest's device, as monitor names are unique
        agent.getSnmpv2MIB().setName(new OctetString("interface-agent"));

        final var polls = new LinkedBlockingQueue<JsonObject>();

        final var progress = new LinkedBlockingQueue<JsonObject>();

        final Handler<DeliveryContext<Object>> interceptor = context -> {

            if ("metric.enricher".equals(context.message().address()) && context.message().body() instanceof JsonObject response
                    && "snmp.interface".equals(response.getString("metric.plugin")) && DEVICE.equals(response.getString("object.ip"))) {

                polls.add(response.copy());
            }

            context.next();
        };

        final var consumer = Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.rediscover-ui", message -> {

            if ("ui.notification.rediscover.progress".equals(message.body().getString("event.type"))) {

                progress.add(message.body().getJsonObject("event.context"));
            }
        });

        Bootstrap.vertx().eventBus().addOutboundInterceptor(interceptor);

        try {

            // the catalog entry of the agent's system OID (DiscoveryAndPollTest makes the same one when it runs first)
            api("POST", "/api/v1/settings/snmp-device-catalogs", new JsonObject().put("snmp.device.catalog.model", "SNMP4J Agent")
                    .put("snmp.device.catalog.oid", agent.getSysOID().toString()).put("snmp.device.catalog.vendor", "SNMP4J").put("snmp.device.catalog.type", "SNMP Device"));

            final var discovery = DiscoveryAndPollTest.discover("interface snmp", DEVICE, agent.port());

            assertEquals(200, api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", discovery.getJsonArray("result"))
                    .put("id", discovery.getLong("id"))).statusCode());

            until(() -> ObjectConfigStore.getStore().getItemByIP(DEVICE) != null);

            final long object = ObjectConfigStore.getStore().getItemByIP(DEVICE);

            // the Interface metric the scheduler entry rediscovers
            until(() -> MetricConfigStore.getStore().getItemsByValue("metric.plugin", "snmp.interface").stream().anyMatch(item -> object == ((JsonObject) item).getLong("metric.object")));

            final var scheduler = new JsonObject(api("POST", "/api/v1/settings/schedulers", new JsonObject().put("scheduler.job.type", JobScheduler.JobType.REDISCOVER.getName())
                    .put("scheduler.timeline", "Daily").put("scheduler.times", new JsonArray().add("04:00"))
                    .put("scheduler.context", new JsonObject().put("rediscover.job", NMSConstants.RediscoverJob.NETWORK_INTERFACE.getName())
                            .put("objects", new JsonArray().add(object)))).body()).getJsonArray("id").getLong(0);

            until(() -> SchedulerConfigStore.getStore().existItem(scheduler));

            Bootstrap.vertx().eventBus().send("ui.action.scheduler.run", new JsonObject().put("id", scheduler).put("session-id", "rediscover-ui").put("user.name", "admin"));

            final var found = progress.poll(60, TimeUnit.SECONDS);

            assertNotNull(found, "no rediscovery result reached the UI");

            final var interfaces = found.getJsonArray("objects");

            assertNotNull(interfaces, found.encode());

            assertEquals(2, interfaces.size(), found.encode());

            assertEquals("eth0", interfaces.getJsonObject(1).getJsonObject("object").getString("interface.name"));

            final var metric = MetricConfigStore.getStore().getItemByMetricPlugin(object, "snmp.interface");

            // provisioned one at a time, as each provision rewrites the metric's instances
            for (var index = 0; index < interfaces.size(); index++) {

                assertEquals(200, api("POST", "/api/v1/settings/objects/provision", new JsonObject().put("params", new JsonArray().add(interfaces.getJsonObject(index)))).statusCode());

                final var count = index + 1;

                until(() -> MetricConfigStore.getStore().getObjects(metric) != null && MetricConfigStore.getStore().getObjects(metric).size() == count);
            }

            // the user turns interface polling on
            assertEquals(200, api("PUT", "/api/v1/settings/objects/" + object, new JsonObject().put("object.name", "interface-agent").put("object.context",
                    ObjectConfigStore.getStore().getItem(object).getJsonObject("object.context").put("interface.discovery", "yes"))).statusCode());

            final var poll = polls.poll(90, TimeUnit.SECONDS);

            assertNotNull(poll, "no poll of the interfaces reached the response processor");

            assertEquals("succeed", poll.getString("status"), poll.encode());

            assertEquals(2, poll.getJsonObject("result").getJsonArray("interface").size(), poll.encode());

        } finally {

            // the device goes again, so that its interface polls don't run on under the tests that follow
            if (ObjectConfigStore.getStore().getItemByIP(DEVICE) != null) {

                api("DELETE", "/api/v1/settings/objects/" + ObjectConfigStore.getStore().getItemByIP(DEVICE), new JsonObject());
            }

            Bootstrap.vertx().eventBus().removeOutboundInterceptor(interceptor);

            consumer.unregister();

            agent.stop();
        }
    }
}
