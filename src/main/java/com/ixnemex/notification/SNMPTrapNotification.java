/*
 * Forwards a serialized SNMP trap carried in a notification event to a remote receiver, doing the
 * decode and send on a Vert.x worker thread. notify decodes the PDU and reads the trap listener
 * settings. It then picks a community target for v1/v2c or a user target for v3 and hands both to
 * send, which completes the worker future. Every outcome, thrown exceptions included, is written
 * into the event as status and error fields rather than failing the returned promise.
 */
package com.ixnemex.notification;

import com.ixnemex.Bootstrap;
import com.ixnemex.api.SNMPTrapListenerConfiguration;
import com.ixnemex.store.SNMPTrapListenerConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

class SNMPTrapNotification extends Notification {

    private static final Logger LOGGER = new Logger(SNMPTrapNotification.class, "notification", "SNMP Trap Notification");
    /**
     * These are read once when the class loads and are used only by the v3 path; buildV1V2Target
     * reads the same settings again on every call.
     */
    private static final int TIMEOUT_SECONDS = MotadataConfigUtil.getSNMPTrapForwarderTimeoutSeconds();
    private static final int RETRIES = MotadataConfigUtil.getSNMPTrapForwarderRetries();
    private final Snmp snmp;

    public SNMPTrapNotification(Snmp snmp) {
        this.snmp = snmp;
    }

    @Override
    public Promise<JsonObject> notify(JsonObject event) {

        /*
          {
            "target": "",
            "trap.version":"",
            "event": ""
           }
         */

        final Promise<JsonObject> promise = Promise.promise();

        // ordered is false, so concurrent notifications may run their blocking tasks in parallel
        // rather than queued one after another.
        Bootstrap.vertx()
                .<JsonObject>executeBlocking(future -> {

                    try {
                        // The event carries the PDU as serialized bytes; a null decode result is
                        // reported below as MD022.
                        final PDU pdu = (PDU) CodecUtil.toObject(event.getBinary("event"));

                        if (pdu != null) {
                            final JsonObject context = SNMPTrapListenerConfigStore.getStore().getItem();

                            // The target address goes into the context because buildV1V2Target
                            // reads it from there, not from the event.
                            context.put("target", event.getString("target"));

                            // Version 1 is recognised from the decoded PDU type, while v2c and v3
                            // are chosen by the event's trap.version. A missing trap.version or
                            // listener status throws on unboxing or on the string comparison and
                            // ends in the catch as MD031.
                            if (pdu.getType() == PDU.V1TRAP && context.getString("snmp.trap.listener.v1.v2.status").equalsIgnoreCase("yes")) {
                               send(pdu, buildV1V2Target(context, SnmpConstants.version1) , future, event);
                            } else if (event.getInteger("trap.version") == SnmpConstants.version2c && context.getString("snmp.trap.listener.v1.v2.status").equalsIgnoreCase("yes")) {
                                send(pdu, buildV1V2Target(context, SnmpConstants.version2c) , future, event);
                            } else if (event.getInteger("trap.version") == SnmpConstants.version3 && context.containsKey("snmp.trap.listener.v3.status") &&
                                    context.getString("snmp.trap.listener.v3.status").equalsIgnoreCase("yes")) {

                                final UserTarget<Address> target = new UserTarget();

                                target.setAddress(new UdpAddress(event.getString("target")));
                                target.setRetries(RETRIES);
                                target.setTimeout(TIMEOUT_SECONDS);
                                target.setVersion(event.getInteger("trap.version"));

                                // The level starts at LEVEL1; only the two phrases below, compared
                                // case-insensitively, raise it, so any other text keeps LEVEL1.
                                Short level = SNMPTrapListenerConfiguration.SNMP_V3_SECURITY_LEVEL1;

                                if(context.getString("snmp.security.level").equalsIgnoreCase("Authentication No Privacy")){
                                    level = SNMPTrapListenerConfiguration.SNMP_V3_SECURITY_LEVEL2;
                                }else if(context.getString("snmp.security.level").equalsIgnoreCase("Authentication Privacy")){
                                    level = SNMPTrapListenerConfiguration.SNMP_V3_SECURITY_LEVEL3;
                                }

                                target.setSecurityLevel(level);
                                target.setSecurityName(new OctetString(context.getString("snmp.security.user.name")));

                                // Version 3 messages are sent as a ScopedPDU, so the type, request
                                // ID and variable bindings of the decoded PDU are copied into a
                                // new one.
                                final ScopedPDU scopedPDU = new ScopedPDU();

                                scopedPDU.setType(pdu.getType());
                                scopedPDU.setRequestID(pdu.getRequestID());

                                scopedPDU.addAll(pdu.getVariableBindings());

                                send(scopedPDU, target , future, event);
                            } else {
                                // Reached when the matching listener is disabled, for example
                                // trap.version 3 with snmp.trap.listener.v3.status absent or not
                                // yes.
                                future.complete(event.put("status", "fail").put("message", "trap listener disabled or trap version not supported"));
                            }
                        }else{
                            future.complete(event.put("status", "fail").put("error.code" , "MD022"));
                        }

                    } catch (final Exception exception) {

                        LOGGER.error(exception);

                        // Failures complete the future rather than fail it, so the caller reads
                        // the error from status and error.code.
                        future.complete(event.put("status", "fail").put("message", exception.getMessage()).put("error.code" , "MD031").put("error" , CommonUtil.formatStackTrace(exception.getStackTrace())));
                    }
                }, false, result -> {

                    if (result.succeeded()) {
                        promise.complete(result.result());
                    } else {
                        promise.fail(result.cause());
                    }
                });

        return promise;
    }

    /**
     * This method completes the worker future, so notify must not complete it again. The return
     * value of snmp.send is not inspected, so success means only that the call returned without
     * throwing.
     */
    private void send(final PDU pdu , final Target target , final Promise<JsonObject> future , final JsonObject event){

        try {

            snmp.send(pdu , target);

            future.complete(event.put("status", "succeed").put("error.code", "MD000"));

        }catch (final Exception exception){

            LOGGER.error(exception);

            future.complete(event.put("status", "fail").put("message", exception.getMessage()).put("error.code" , "MD031").put("error" , CommonUtil.formatStackTrace(exception.getStackTrace())));
        }
    }

    /**
     * Builds a community target for v1 or v2c from snmp.community and the target address that
     * notify put into the context.
     */
    private Target buildV1V2Target(final JsonObject context , final int version){

        final CommunityTarget<Address> target = new CommunityTarget<>();

        target.setCommunity(new OctetString(context.getString("snmp.community")));

        target.setVersion(version);
        target.setRetries(MotadataConfigUtil.getSNMPTrapForwarderRetries());
        target.setTimeout(MotadataConfigUtil.getSNMPTrapForwarderTimeoutSeconds());
        target.setAddress(new UdpAddress(context.getString("target")));

        return target;
    }
}
