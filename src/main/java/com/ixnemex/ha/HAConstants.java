/*
 * Holds the shared keys, byte codes and helpers used by HA replication and switch-over. The two
 * sync overloads act only when this node's installation mode is PRIMARY: they pack a change to a
 * database collection into a binary frame and send it to the event bus address suffixed with this
 * node's registration id. notifyObserver forwards a non-empty cache snapshot to ha.observer as a
 * WRITE operation, and switchOverIP runs the configured VIP command to bring the virtual IP up or
 * down. HASyncType and HASyncOperation map between their constants and the byte codes carried in
 * these messages.
 */
package com.ixnemex.ha;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public final class HAConstants {

  public static final String HA_SYNC_TYPE = "ha.sync.type";

  public static final String CACHE_NAME = "cache.name";

  public static final String HA_SYNC_OPERATION = "ha.sync.operation";

  public static final String HA_MODE = "ha.mode";

  private final static Logger LOGGER = new Logger(HAManager.class, "ha", "HA Constants");

  public static final String OBSERVER_CACHE = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "observer-cache";

  private HAConstants() {

  }

  /**
   * Buffer layout: timestamp (long LE), payload length (int LE), payload bytes.
   */
  public static void sync(String collection, JsonArray documents, String user, byte operation, String database) {

    // Non-primary nodes return without sending anything, so only the primary replicates changes.
    if (Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {

      final long timestamp = DateTimeUtil.currentSeconds();

      final Buffer buffer = Buffer.buffer("UTF-8");

      final byte[] bytes = new JsonObject()
        .put("collection", collection)
        .put("database", database)
        .put("ha.sync.operation", operation)
        .put("user.name", user)
        .put("remote.address", "system")
        .put("db.documents", documents)
        .encode()
        .getBytes();

      // setLongLE at offset 0 writes the 8-byte timestamp over the start of the buffer and grows
      // it to 8 bytes, so appendIntLE puts the payload length at offset 8 and the JSON follows at
      // offset 12, as the method comment describes.
      buffer.setLongLE(0, timestamp)
        .appendIntLE(bytes.length)
        .appendBytes(bytes);

      // remote.address is always the literal system in this overload, unlike the single-document
      // overload, which takes the caller's IP.
      Bootstrap.vertx().eventBus().send("ha.config.manager.sync." + Bootstrap.getRegistrationId(), new JsonObject().
        put("event.timestamp", timestamp).
        put("event.context", buffer.getBytes()));

    }

  }


  /**
   * Single-document variant: a null query leaves db.query out, a null or empty document leaves
   * db.documents out, and a present document is wrapped in a one-element array so db.documents has
   * the same shape as in the batch overload.
   */
  public static void sync(String collection, JsonObject query, JsonObject document, String user, String remoteIP, byte operation, String database) {

    if (Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {
      final JsonObject context = new JsonObject();
      final long timestamp = DateTimeUtil.currentSeconds();
      final Buffer buffer = Buffer.buffer("UTF-8");
      buffer.setLongLE(0, timestamp);
      if (query != null) {
        context.put("db.query", query);
      }
      if (document != null && !document.isEmpty()) {
        context.put("db.documents", new JsonArray().add(document));
      }
      context.put("collection", collection).put("user.name", user)
        .put("remote.address", remoteIP).put("ha.sync.operation", operation)
        .put("database", database);

      final byte[] bytes = context.encode().getBytes();

      buffer.setLongLE(0, timestamp).appendIntLE(bytes.length).appendBytes(bytes);

      Bootstrap.vertx().eventBus().send("ha.config.manager.sync." + Bootstrap.getRegistrationId(), new JsonObject().
        put("event.timestamp", timestamp).
        put("event.context", buffer.getBytes()));

    }
  }

  public enum HASyncType {
    METRIC((byte) 0),

    EVENT((byte) 1),

    CONFIG((byte) 2);

    /**
     * Reverse lookup from byte code to constant, built once when the enum loads; valueOfName
     * returns null for a code with no constant.
     */
    private static final Map<Byte, HASyncType> values = Collections
      .unmodifiableMap(
        Arrays.stream(HASyncType.values())
          .collect(Collectors.toMap(HASyncType::getName, operation -> operation))
      );
    private final Byte name;

    HASyncType(Byte name) {
      this.name = name;
    }

    public static HASyncType valueOfName(Byte name) {
      return values.get(name);
    }

    public Byte getName() {
      return name;
    }
  }

  public enum HASyncOperation {
    SAVE((byte) 0),

    SAVE_ALL((byte) 1),

    UPDATE((byte) 2),

    UPDATE_ALL((byte) 3),

    DELETE((byte) 4),

    DELETE_ALL((byte) 5),

    DROP((byte) 6),

    UPSERT((byte) 7),

    READ((byte) 8),

    WRITE((byte) 9),

    ATTACHE((byte) 10),

    DETACH((byte) 11);

    /**
     * Same reverse lookup for the operation codes 0 to 11; any other byte yields null.
     */
    private static final Map<Byte, HASyncOperation> values = Collections
      .unmodifiableMap(
        Arrays.stream(HASyncOperation.values())
          .collect(Collectors.toMap(HASyncOperation::getName, operation -> operation))
      );
    private final Byte name;

    HASyncOperation(Byte name) {
      this.name = name;
    }

    public static HASyncOperation valueOfName(Byte name) {
      return values.get(name);
    }

    public Byte getName() {
      return name;
    }
  }

  public static void notifyObserver(JsonObject event) {
    // Events with a missing or empty result are dropped without logging; otherwise the caller's
    // event object itself is modified in place with the operation, sender id, timestamp, copy flag
    // and type before it is sent.
    if (event.getBinary("result") != null && event.getBinary("result").length > 0) {
      if (CommonUtil.traceEnabled()) {
        LOGGER.trace(String.format("updated cache file is %s with size %s bytes .... sending event to observer ", event.getString(CACHE_NAME),
          event.getBinary("result").length));
      }
      Bootstrap.vertx().eventBus().send("ha.observer", event.
        put(HA_SYNC_OPERATION, HASyncOperation.WRITE.getName()).
        put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).
        put("event.timestamp", DateTimeUtil.currentSeconds())
        .put("copy.required", false).
        put("event.type", "ha.cache.observer.sync"));
    }
  }

  public static void switchOverIP(Object type) {
    try {
      // VIP handling is skipped entirely over WAN, and also when either the command template or
      // the VIP address is empty.
      if (!MotadataConfigUtil.isHAOverWAN()) {
        if (MotadataConfigUtil.getVIPCommand().isEmpty() || MotadataConfigUtil.getVIPIPAddress().isEmpty()) {
          LOGGER.warn("Can not attach/detach VIP , reason : VIP command not found...");
          return;
        }
        // An unknown byte makes valueOfName return null, and switching on null throws, which the
        // catch below logs; known codes other than ATTACHE and DETACH do nothing.
        switch (HASyncOperation.valueOfName(CommonUtil.getByteValue(type))) {
          case ATTACHE -> {
            // The VIP command is a format string filled with the VIP address and up or down; it
            // runs as a separate process whose exit status and output are not read.
            final String vipCommand = String.format(MotadataConfigUtil.getVIPCommand(), MotadataConfigUtil.getVIPIPAddress(), "Up".toLowerCase());
            LOGGER.info(String.format("%s executed command ", vipCommand));
            Runtime.getRuntime().exec(vipCommand);
          }
          case DETACH -> {
            final String vipCommand = String.format(MotadataConfigUtil.getVIPCommand(), MotadataConfigUtil.getVIPIPAddress(), "Down".toLowerCase());
            LOGGER.info(String.format("%s executed command ", vipCommand));
            Runtime.getRuntime().exec(vipCommand);
          }
        }
      } else {
        LOGGER.info("It is HA over WAN. so can not assign VIP");
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
    }
  }
}
