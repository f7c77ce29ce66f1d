/*
 * Receives SNMP traps over UDP, accepts or rejects each one against the stored listener
 * configuration, and forwards accepted traps to the Vert.x event bus address "trap". init
 * registers a USM security model and the authentication and privacy protocols, including the four
 * key-extended AES variants defined at the end. start reads the configuration item, caches it in
 * items, and opens a v1/v2c listener, a v3 listener with one configured USM user, or both,
 * depending on status flags. Both listeners pass received PDUs to send, which reads the cached
 * item. stop stops the dispatchers, closes the transports and clears the v3 users.
 */
package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.SNMPTrapListenerConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.nonstandard.PrivAESWith3DESKeyExtension;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

public class SNMPTrapListener {

  private static final Logger LOGGER = new Logger(SNMPTrapListener.class, "nms", "SNMP Trap Listener");
  /**
   * Only the DEFAULT_ID entry is ever written, by start, and send reads it from dispatcher pool
   * threads, so the map must tolerate concurrent access.
   */
  private static final Map<Long, JsonObject> items = new ConcurrentHashMap<>();
  /**
   * These four handles stay null until start enables the matching listener; stop uses the
   * listener's null check to decide what to shut down.
   */
  private static Snmp v1v2Listener = null;
  private static Snmp v3Listener = null;
  private static MessageDispatcher v1v2MessageDispatcher = null;
  private static MessageDispatcher v3MessageDispatcher = null;

  private SNMPTrapListener() {
  }

  public static void init() {
    try {

      // The USM gets the default protocols, a freshly generated local engine ID, and engine boots
      // of 0.
      final USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);

      usm.setEngineDiscoveryEnabled(true);

      // The USM is registered in the process-wide SecurityModels instance, so v3 message
      // processing can find it.
      SecurityModels.getInstance().addSecurityModel(usm);

      // AUTHENTICATION PROTOCOL
      SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
      SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());

      // PRIVACY PROTOCOL
      SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES128());
      SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192());
      SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256());
      SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
      SecurityProtocols.getInstance().addPrivacyProtocol(new PrivDES());

      // The custom AES variants must be registered here so that the OIDs start picks for them are
      // known to SecurityProtocols.
      SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256C());
      SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256G());
      SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192C());
      SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192G());

    } catch (final Exception exception) {

      // A failure is only logged, so start can still run with whatever was registered before the
      // exception.
      LOGGER.error(exception);
    }

  }

  public static void start() {
    try {

      final var item = SNMPTrapListenerConfigStore.getStore().getItem();

      // The item is cached before any listener opens, so send never sees an empty map for traps
      // from these listeners.
      items.put(GlobalConstants.DEFAULT_ID, item);

      // A missing key or any value other than "yes" (compared ignoring case) leaves the v1/v2c
      // listener off.
      if (item.containsKey("snmp.trap.listener.v1.v2.status") && item.getString("snmp.trap.listener.v1.v2.status").equalsIgnoreCase("yes")) {

        // The dispatcher runs on a thread pool whose size comes from configuration, so several
        // send calls may run at once.
        v1v2MessageDispatcher = new MultiThreadedMessageDispatcher(ThreadPool.create("SNMP Trap v1/v2C Dispatcher Pool", MotadataConfigUtil.getTrapDispatchers()), new MessageDispatcherImpl());

        // The listener binds the configured UDP port; a missing port fails while unboxing, and
        // that failure is logged by the catch at the end.
        final TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping(new UdpAddress(item.getInteger("snmp.trap.listener.v1.v2.port")));
        v1v2Listener = new Snmp(v1v2MessageDispatcher, transport);

        // Only the v1 and v2c models are added here; v3 traps are handled by the separate v3
        // listener on its own port.
        v1v2Listener.getMessageDispatcher().addMessageProcessingModel(new MPv1());
        v1v2Listener.getMessageDispatcher().addMessageProcessingModel(new MPv2c());

        v1v2Listener.listen();

        v1v2Listener.addCommandResponder(SNMPTrapListener::send);

        LOGGER.info(String.format("snmp v1/v2c trap listener started on port %s" , item.getInteger("snmp.trap.listener.v1.v2.port")));
      }

      if (item.containsKey("snmp.trap.listener.v3.status") && item.getString("snmp.trap.listener.v3.status").equalsIgnoreCase("yes")) {

        v3MessageDispatcher = new MultiThreadedMessageDispatcher(ThreadPool.create("SNMP Trap v3 Dispatcher Pool", MotadataConfigUtil.getTrapDispatchers()), new MessageDispatcherImpl());

        final TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping(new UdpAddress(item.getInteger("snmp.trap.listener.v3.port")));
        v3Listener = new Snmp(v3MessageDispatcher, transport);

        v3Listener.getMessageDispatcher().addMessageProcessingModel(new MPv3());

        final String securityUserName = item.getString("snmp.security.user.name");

        OID authProtocol = null;

        OID privacyProtocol = null;

        // Both authenticated levels choose an auth protocol; an unknown protocol name, or "No
        // Authentication No Privacy", leaves authProtocol null.
        if (item.getString("snmp.security.level").equalsIgnoreCase("Authentication No Privacy") || item.getString("snmp.security.level").equalsIgnoreCase("Authentication Privacy")) {
          switch (item.getString("snmp.authentication.protocol")) {
            case "MD5":
              authProtocol = AuthMD5.ID;
              break;
            case "SHA":
              authProtocol = AuthSHA.ID;
              break;
            case "SHA224":
              authProtocol = AuthHMAC128SHA224.ID;
              break;
            case "SHA256":
              authProtocol = AuthHMAC192SHA256.ID;
              break;
            case "SHA384":
              authProtocol = AuthHMAC256SHA384.ID;
              break;
            case "SHA512":
              authProtocol = AuthHMAC384SHA512.ID;
              break;
            default:
              break;
          }
        }

        // A privacy protocol is chosen only at "Authentication Privacy". For example,
        // "Authentication No Privacy" with "AES128" configured still leaves privacyProtocol null.
        if (item.getString("snmp.security.level").equalsIgnoreCase("Authentication Privacy")) {

          switch (item.getString("snmp.privacy.protocol")) {
            case "DES":
              privacyProtocol = PrivDES.ID;
              break;
            case "3DES":
              privacyProtocol = Priv3DES.ID;
              break;
            case "AES128":
              privacyProtocol = PrivAES128.ID;
              break;
            case "AES192":
              privacyProtocol = PrivAES192.ID;
              break;
            case "AES256":
              privacyProtocol = PrivAES256.ID;
              break;
            case "AES256C":
              privacyProtocol = PrivAES256C.ID;
              break;
            case "AES256G":
              privacyProtocol = PrivAES256G.ID;
              break;
            case "AES192C":
              privacyProtocol = PrivAES192C.ID;
              break;
            case "AES192G":
              privacyProtocol = PrivAES192G.ID;
              break;
            default:
              break;

          }
        }
        // One user is registered, keyed by its own name; null passwords become empty OctetStrings
        // so the UsmUser constructor always gets a value.
        v3Listener.getUSM().addUser(new OctetString(securityUserName), new UsmUser(new OctetString(securityUserName), authProtocol, new OctetString(item.getString("snmp.authentication.password") != null ? item.getString("snmp.authentication.password") : ""), privacyProtocol, new OctetString(item.getString("snmp.private.password") != null ? item.getString("snmp.private.password") : "")));
        v3Listener.listen();

        v3Listener.addCommandResponder(SNMPTrapListener::send);

        LOGGER.info(String.format("snmp v3 trap listener started on port %s" , item.getInteger("snmp.trap.listener.v3.port")));
      }


    } catch (final Exception exception) {

      LOGGER.error(exception);
    }
  }

  private static <A extends Address> void send(final CommandResponderEvent<A> commandResponderEvent) {

    try {

      var address = commandResponderEvent.getPeerAddress().toString().substring(0, commandResponderEvent.getPeerAddress().toString().indexOf('/'));

      // A trap is accepted unless one of the checks below finds a mismatch.
      var isValid = true;

      if (commandResponderEvent.getMessageProcessingModel() == MPv1.ID || commandResponderEvent.getMessageProcessingModel() == MPv2c.ID) {
        // A v1/v2c trap with no community is accepted; otherwise the community must equal the
        // configured one, ignoring case.
        if (commandResponderEvent.getSecurityName() != null) {
          String community = new String(commandResponderEvent.getSecurityName());
          if (!items.get(GlobalConstants.DEFAULT_ID).getString("snmp.community").equalsIgnoreCase(community)) {
            isValid = false;
          }
        }
      } else if (commandResponderEvent.getMessageProcessingModel() == MPv3.ID) {

        // The level stays 0 when the configured name does not match a case exactly. Because 0
        // matches none of the three SecurityLevel constants, every trap at those levels is then
        // rejected.
        int securityLevel = 0;

        switch (items.get(GlobalConstants.DEFAULT_ID).getString("snmp.security.level")) {

          case "No Authentication No Privacy":
            securityLevel = SecurityLevel.NOAUTH_NOPRIV;
            break;
          case "Authentication Privacy":
            securityLevel = SecurityLevel.AUTH_PRIV;
            break;
          case "Authentication No Privacy":
            securityLevel = SecurityLevel.AUTH_NOPRIV;
            break;
          default:
            break;
        }

        // A trap whose security level is none of these three skips the level check and stays
        // valid.
        if (commandResponderEvent.getSecurityLevel() == SecurityLevel.AUTH_NOPRIV || commandResponderEvent.getSecurityLevel() == SecurityLevel.AUTH_PRIV || commandResponderEvent.getSecurityLevel() == SecurityLevel.NOAUTH_NOPRIV) {

          // The trap's level must equal the configured level exactly. For example, an authPriv
          // trap is rejected when "Authentication No Privacy" is configured.
          if (commandResponderEvent.getSecurityLevel() != securityLevel) {

            isValid = false;

          } else {

            // Only at noAuthNoPriv is the user name compared here, ignoring case; at the
            // authenticated levels it is not compared in this method.
            if (commandResponderEvent.getSecurityLevel() == SecurityLevel.NOAUTH_NOPRIV && securityLevel == SecurityLevel.NOAUTH_NOPRIV) {
              if (commandResponderEvent.getSecurityName() != null) {
                String userName = new String(commandResponderEvent.getSecurityName());
                if (!items.get(GlobalConstants.DEFAULT_ID).getString("snmp.security.user.name").equalsIgnoreCase(userName)) {
                  isValid = false;
                }
              }
            }
          }
        }
      }

      if (isValid) {
        if (address.contains("/")) {
          address = address.replace("/", "");
        }

        // The event carries the encoded PDU, the receive time in seconds, the source host, and the
        // message processing model ID (0 for v1, 1 for v2c, 3 for v3). It is sent point-to-point
        // to one "trap" consumer.
        Bootstrap.vertx().eventBus().send("trap", new JsonObject().put("event", CodecUtil.toBytes(commandResponderEvent.getPDU())).put("event.timestamp", DateTimeUtil.currentSeconds()).put("event.source", address).put("trap.version", commandResponderEvent.getMessageProcessingModel()));
      }

    } catch (final Exception exception) {

      LOGGER.error(exception);
    }

  }

  /**
   * For each listener, the dispatcher is stopped and its transports closed before the Snmp
   * instance itself is closed.
   */
  public static void stop() {
    try {
      if (v1v2Listener != null) {

        cleanup(v1v2MessageDispatcher);

        v1v2MessageDispatcher = null;

        v1v2Listener.close();

        LOGGER.info("snmp v1/v2c trap listener stopped successfully...");

      }
      if (v3Listener != null) {

        cleanup(v3MessageDispatcher);

        v3MessageDispatcher = null;

        // The configured user is removed from the USM before the v3 listener is closed.
        v3Listener.getUSM().removeAllUsers();

        v3Listener.close();

        LOGGER.info("snmp v3 trap listener stopped successfully...");
      }

    } catch (final Exception exception) {

      LOGGER.error(exception);
    }
  }

  /**
   * A null dispatcher is skipped. The dispatcher's threads are stopped first, then each transport
   * is closed. A failure on one transport is logged and does not prevent closing the rest.
   */
  private static void cleanup(final MessageDispatcher messageDispatcher) {

    if (messageDispatcher != null) {

      messageDispatcher.stop();

      messageDispatcher.getTransportMappings().forEach(transportMapping -> {

        try {
          transportMapping.close();

        } catch (final Exception exception) {

          LOGGER.error(exception);
        }
      });
    }
  }

  /**
   * AES privacy using 3DES-style key extension to a 24-byte key, registered under its own OID.
   */
  static class PrivAES192G extends PrivAESWith3DESKeyExtension {

    public static final OID ID = new OID("1.3.6.1.4.1.14832.1.3");

    public PrivAES192G() {

      super(24);
    }

    @Override
    public OID getDefaultID() {
      // The static OID is mutable, so a clone is returned to keep callers from changing the shared
      // ID.
      return (OID) ID.clone();
    }
  }

  /**
   * Same 24-byte key-extended AES as PrivAES192G, but registered under a different OID.
   */
  static class PrivAES192C extends PrivAESWith3DESKeyExtension {

    public static final OID ID = new OID("1.3.6.1.4.1.9.12.6.1.1");

    public PrivAES192C() {

      super(24);
    }

    @Override
    public OID getDefaultID() {
      return (OID) ID.clone();
    }
  }

  /**
   * Key-extended AES with a 32-byte key, registered under its own OID.
   */
  static class PrivAES256C extends PrivAESWith3DESKeyExtension {

    public static final OID ID = new OID("1.3.6.1.4.1.9.12.6.1.2");

    public PrivAES256C() {

      super(32);
    }

    @Override
    public OID getDefaultID() {
      return (OID) ID.clone();
    }
  }

  /**
   * Same 32-byte key-extended AES as PrivAES256C, but under a different OID.
   */
  static class PrivAES256G extends PrivAESWith3DESKeyExtension {

    public static final OID ID = new OID("1.3.6.1.4.1.14832.1.4");

    public PrivAES256G() {

      super(32);
    }

    @Override
    public OID getDefaultID() {
      return (OID) ID.clone();
    }
  }
}
