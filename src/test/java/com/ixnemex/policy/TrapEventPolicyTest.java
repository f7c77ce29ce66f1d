package com.ixnemex.policy;

import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.store.EventSourceConfigStore;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.mail;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * An event policy on the traps of a device, created through the REST API: a link-down trap from the device
 * (127.0.0.22) to the trap listener is qualified and inspected, and the policy mails it.
 */
class TrapEventPolicyTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        TestSupport.mailServer();
    }

    private static void linkDown(final Snmp snmp) throws Exception {

        final var target = new CommunityTarget<UdpAddress>(new UdpAddress("127.0.0.1/162"), new OctetString("public"));

        target.setVersion(SnmpConstants.version2c);

        final var pdu = new PDU();

        pdu.setType(PDU.NOTIFICATION);

        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(0)));

        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, SnmpConstants.linkDown));

        snmp.send(pdu, target);
    }

    @Test
    void trapMatchingAnEventPolicyIsMailed() throws Exception {

        try (var snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.22/0")))) {

            // the first trap of a device registers it as an event source, which event policies are assigned to
            linkDown(snmp);

            until(() -> EventSourceConfigStore.getStore().getItemByHost("127.0.0.22", false) != null);

            api("POST", "/api/v1/settings/event-policies", new JsonObject().put("policy.name", "link-down").put("policy.type", "Trap").put("policy.scheduled", "no")
                    .put("policy.context", new JsonObject().put("data.point", "trap.oid").put("operator", "=").put("value", "." + SnmpConstants.linkDown).put("policy.severity", "MAJOR")
                            .put("entity.type", "event.source").put("entities", new JsonArray().add("127.0.0.22")).put("filters", new JsonObject().put("data.filter", new JsonObject())))
                    .put("policy.actions", new JsonObject().put("Notification", new JsonObject().put("Email", new JsonObject()
                            .put("MAJOR", new JsonArray().add(new JsonObject().put("type", "Email").put("recipient", "noc@example.org")))))));

            Thread.sleep(1000);

            linkDown(snmp);

            assertNotNull(mail("Subject: MAJOR - Policy link-down has been triggered"));
        }
    }
}
