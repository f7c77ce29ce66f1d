package com.ixnemex.nms;

import com.ixnemex.TestApp;
import com.ixnemex.store.TrapCacheStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The SNMP trap job: a v2c trap sent to the seeded listener (port 162, community public) reaches the trap processor;
 * a trap with another community is dropped by the listener.
 */
class SNMPTrapListenerTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    @Test
    void v2cTrapReachesTheTrapProcessorAndAnotherCommunityIsDropped() throws Exception {

        try (var snmp = new Snmp(new DefaultUdpTransportMapping())) {

            send(snmp, "private", SnmpConstants.warmStart);

            send(snmp, "public", SnmpConstants.coldStart);
        }

        until(() -> TrapCacheStore.getStore().getItems().containsKey("127.0.0.1-." + SnmpConstants.coldStart));

        assertFalse(TrapCacheStore.getStore().getItems().containsKey("127.0.0.1-." + SnmpConstants.warmStart));
    }

    private static void send(final Snmp snmp, final String community, final OID trap) throws Exception {

        final var target = new CommunityTarget<UdpAddress>(new UdpAddress("127.0.0.1/162"), new OctetString(community));

        target.setVersion(SnmpConstants.version2c);

        final var pdu = new PDU();

        pdu.setType(PDU.NOTIFICATION);

        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(0)));

        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, trap));

        snmp.send(pdu, target);
    }
}
