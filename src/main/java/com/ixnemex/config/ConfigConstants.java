/*
 * Shared keys, defaults and enums for configuration-management events, plus static helpers that
 * reshape those event JsonObjects in place. enrich flattens credential profiles and config.context
 * into an event, qualifyTemplate picks config templates by SNMP catalog and then by vendor, and
 * deleteBackupFile removes backup files listed in an event's result. getContext builds a
 * post-operation payload, and notify sends it on the event bus to the address chosen by
 * config.post.operation. Each enum resolves its string name back to a constant through an
 * unmodifiable map built when the enum class initialises.
 */
package com.ixnemex.config;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIUtil;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.ConfigTemplateConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfigConstants {
  public static final String CONFIG_BACKUP_SCHEDULER = "config.backup.scheduler";
  public static final String CONFIG_PORT = "config.port";
  public static final String PING = "ping";
  public static final String CONNECTION = "connection";
  public static final String ENABLE_PROMPT = "enable prompt";
  public static final String ENABLE_USERNAME = "enable username";
  public static final String ENABLE_PASSWORD = "enable password";
  public static final String PROMPT = "prompt";
  public static final String RUNNING_BACKUP_STATUS = "running.config.status";
  public static final String STARTUP_BACKUP_STATUS = "startup.config.status";
  public static final String STATUS_NA = "[NA]";
  public static final String STATUS_NOT_APPLICABLE = "[Not Applicable]";
  public static final String STATUS_NOT_ASSIGNED = "[Not Assigned]";
  public static final String BACKUP_FILE_TYPE = "file.type";
  public static final String CONFIG_OPERATION = "config.operation";
  public static final int BACKUP_FILE_DEFAULT_VERSION = 1;
  public static final String CONFIG_BACKUP_FILE_TYPE = "config.backup.file.type";
  public static final String CONFIG_BACKUP_FILE_VERSION = "config.backup.file.version";
  public static final String CONFIG_RESTORE_FROM = "config.restore.from";
  public static final String CONFIG_BULK_RESTORE = "config.bulk.restore";
  public static final String CONFIG_RESTORE_FROM_BASELINE = "baseline";
  /**
   * The three %s slots are filled in order, so String.format(CONFIG_RESTORE_FILE_FORMAT, "a", "b",
   * CONFIG_FILE_EXTENSION) gives "R_a_b.cfg".
   */
  public static final String CONFIG_RESTORE_FILE_FORMAT = "R_%s_%s%s";
  public static final String CONFIG_FILE_EXTENSION = ".cfg";
  public static final String CONFIG_RESTORE_FILE_NAME = "restore.file.name";
  public static final String CONFIG_STATUS = ".status";
  public static final String FILE = ".file";
  public static final String CONFIG_TEMPLATES = "config.templates";
  public static final String BACKUP_FILE_CONTENT = ".file.content";
  public static final String FILE_TRANSFER_PROTOCOL = "file.transfer.protocol";
  public static final String DEFAULT_CONFIG_BACKUP_SCHEDULE_TIME = "01:00";
  public static final int CONFIG_PLUGIN_ID = 0;
  public static final String CONFIG_MANAGEMENT_DIR = "config-management";
  public static final String CONFIG_OBJECT_ID = "config.object.id";
  public static final String CONFIG_BACKUP_REQUIRED = "config.backup.required";
  /**
   * A literal separator for joining work-log entries; it contains regex metacharacters, so
   * splitting must use the escaped form below.
   */
  public static final String WORK_LOG_SEPARATOR = "_|@@|_";
  /**
   * The regex form of WORK_LOG_SEPARATOR for String.split, where a bare | would mean alternation;
   * "x_|@@|_y".split(ESCAPED_WORK_LOG_SEPARATOR) gives ["x", "y"].
   */
  public static final String ESCAPED_WORK_LOG_SEPARATOR = "_\\|@@\\|_";
  public static final String CONFIG_MANAGEMENT_DEFAULT_DIR = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + CONFIG_MANAGEMENT_DIR;
  public static final String CONFIG_FIRMWARE_DEFAULT_DIR = CONFIG_MANAGEMENT_DEFAULT_DIR + GlobalConstants.PATH_SEPARATOR + "firmware-files";
  public static final String CONFIG_FIRMWARE_IMAGE_FILES = "config.firmware.image.files";
  public static final String CONFIG_FIRMWARE_IMAGE_FILE_NAME = "config.firmware.image.file.name";
  public static final String CONFIG_FIRMWARE_IMAGE_FILE_SIZE = "config.firmware.image.file.size";
  public static final String CONFIG_FIRMWARE_IMAGE_FILE_MD5_CHECKSUM = "config.firmware.image.file.md5.checksum";
  public static final String CONFIG_EVENT = "config.event";
  public static final String CONFIG_RUNBOOK_ID = "config.runbook.id";
  /**
   * An ordered, immutable list of eleven work-log step keys, running from ping through port,
   * credentials and prompts to the running and startup backup statuses.
   */
  public static final List<String> CONFIG_WORK_LOG_STEPS = List.of(PING, "port", CONNECTION, "username", "password", ENABLE_PROMPT, ENABLE_USERNAME, ENABLE_PASSWORD, PROMPT, RUNNING_BACKUP_STATUS, STARTUP_BACKUP_STATUS);
  /**
   * The command and its arguments as separate tokens, which restart the tftpd-hpa service through
   * sudo systemctl.
   */
  public static final List<String> FILE_TRANSFER_SERVICE_COMMAND_ARGS = List.of("sudo", "systemctl", "restart", "tftpd-hpa");
  /**
   * Read once from configuration when the class loads, so later changes to that setting are not
   * seen.
   */
  public static final int SSH_PORT = MotadataConfigUtil.getSSHPort();
  /**
   * A decimal limit of one million bytes, not 2^20.
   */
  public static final int CONFIG_OUTPUT_MAX_BYTES = 1_000_000;
  public static final String CONFIG_OPERATION_STATUS = "config.operation.status";
  public static final String CONFIG_OPERATION_MESSAGE = "config.operation.message";
  public static final String CONFIG_RUNBOOK_CONTEXT_FILENAME = "config.runbook.context.filename";
  /**
   * Keys that describe a single configuration action, from operation status and output to the
   * firmware image and runbook plugin details.
   */
  public static final List<String> CONFIG_ACTION_FIELDS = List.of(CONFIG_OPERATION, CONFIG_OPERATION_STATUS, CONFIG_OPERATION_MESSAGE, "config.operation.output", "user.name", "remote.address", CONFIG_FIRMWARE_IMAGE_FILE_NAME, "runbook.plugin.name", "runbook.plugin.description");

  public static final String CONFIG_POST_OPERATION = "config.post.operation";
  /**
   * getContext copies any of these keys present on an event; "objects" is listed, but getContext
   * always overwrites it afterwards.
   */
  public static final List<String> POST_OPERATION_FIELDS = List.of(CONFIG_OPERATION, "objects", "user.name", "remote.address", CONFIG_BACKUP_FILE_VERSION, CONFIG_BACKUP_FILE_TYPE, CONFIG_BULK_RESTORE, CONFIG_RESTORE_FROM, CONFIG_FIRMWARE_IMAGE_FILE_NAME, CONFIG_FIRMWARE_IMAGE_FILE_SIZE);

  private static final String MOTADATA_USERNAME = "motadata";
  private static final String MOTADATA_PASSWORD = new CipherUtil().decrypt("nyifrVr2E7OW2VSavDmVMo==");
  /**
   * Built once at class load with host, username and decrypted password; it is one shared mutable
   * JsonObject, so a put by any holder is seen by all.
   */
  public static final JsonObject SERVER_CONTEXT = new JsonObject().put("server.host", MotadataConfigUtil.getHost()).put("server.username", MOTADATA_USERNAME).put("server.password", MOTADATA_PASSWORD);

  private static final Logger LOGGER = new Logger(ConfigConstants.class, "configuration", "Configuration Constants");

  /**
   * Mutates the event in place. "id" is copied to config.object.id first, because the
   * default-parameter removal and the removals below could otherwise lose it. An event without
   * "id" gets a null config.object.id.
   */
  public static void removeGarbageFields(final JsonObject object) {
    object.put(CONFIG_OBJECT_ID, object.getLong("id"));
    APIUtil.removeDefaultParameters(object);

    object.remove("object.context");
    object.remove("object.business.hour.profile");
    object.remove("discovery.config.management.status");
    object.remove("discovery.credential.profiles");
    object.remove("object.id");
    object.remove("user.name");
    object.remove("remote.address");
  }

  /**
   * Flattens credentials and per-object config settings into the event's top level. For DISCOVERY
   * it collects a list of profiles; for every other operation it merges the single profile named
   * by config.credential.profile straight into the event. mergeIn overwrites matching keys, so
   * merged values win over existing ones.
   */
  static protected void enrich(final JsonObject event, final ConfigConstants.ConfigOperation configOperation) {
    if (configOperation.equals(ConfigOperation.DISCOVERY)) {
      // An explicit config.credential.profile yields a one-item array, or an empty array if the
      // store has no such profile. Without that key, the candidates come from
      // NMSConstants.filterCredentialProfiles.
      final JsonArray credentialProfiles = (event.containsKey("config.credential.profile")) ? Optional.ofNullable(CredentialProfileConfigStore.getStore().getItem(event.getLong("config.credential.profile"))).map(item -> new JsonArray().add(item)).orElseGet(JsonArray::new) : NMSConstants.filterCredentialProfiles(event, true);
      if (credentialProfiles != null && !credentialProfiles.isEmpty()) {
        for (int index = 0; index < credentialProfiles.size(); index++) {
          final JsonObject credential = credentialProfiles.getJsonObject(index);
          // Lifts each profile's nested context fields up beside its own fields, then drops the
          // nested object.
          credential.mergeIn(credential.getJsonObject("credential.profile.context")).remove("credential.profile.context");
        }

        event.put("discovery.credential.profiles", credentialProfiles);
        // The event's protocol is taken from the first profile only, even when several qualified.
        event.put("credential.profile.protocol", credentialProfiles.getJsonObject(0).getString("credential.profile.protocol"));
      } else {
        event.remove("discovery.credential.profiles");
      }
    } else {
      final JsonObject credentialProfile = CredentialProfileConfigStore.getStore().getItem(event.getLong("config.credential.profile"));
      if (credentialProfile != null) {
        // Dropping the profile's id keeps the merge below from replacing the event's own id.
        credentialProfile.remove("id");

        credentialProfile.mergeIn(credentialProfile.getJsonObject("credential.profile.context")).remove("credential.profile.context");
        event.mergeIn(credentialProfile);
      }
    }

    // This runs for every operation: config.context keys become top-level event keys and overwrite
    // any of the same name.
    event.mergeIn(event.getJsonObject("config.context")).remove("config.context");
  }

  /**
   * Maps the nine network device types listed below to NETWORK, and returns null for any other
   * type, so callers must handle null. For example, ROUTER gives NETWORK and any unlisted type
   * gives null.
   */
  static public NMSConstants.Category qualify(final NMSConstants.Type type) {
    final NMSConstants.Category category;
    switch (type) {
      case SWITCH:
      case ROUTER:
      case FIREWALL:
      case LOAD_BALANCER:
      case SNMP_DEVICE:
      case WIRELESS_CONTROLLER:
      case CISCO_WIRELESS:
      case RUCKUS_WIRELESS:
      case ARUBA_WIRELESS:
        category = NMSConstants.Category.NETWORK;
        break;
      default:
        category = null;

    }
    return category;
  }

  /**
   * Returns an empty array when the event has no object.snmp.device.catalog, even if a vendor is
   * set. Otherwise it tries the catalog lookup and falls back to a vendor match when that gives
   * null or nothing. The result can be null if a store lookup returns null.
   */
  static protected JsonArray qualifyTemplate(final JsonObject event) {
    JsonArray templates = new JsonArray();

    if (event.containsKey("object.snmp.device.catalog")) {

      templates = ConfigTemplateConfigStore.getStore().getConfigTemplates(event.getLong("object.snmp.device.catalog"));
      if (templates == null || templates.isEmpty()) {
        LOGGER.debug("No template qualified by catalog");
        // Vendor fallback: templates whose config.template.vendor equals object.vendor.
        if (event.containsKey("object.vendor")) {
          templates = ConfigTemplateConfigStore.getStore().getItemsByValue("config.template.vendor", event.getString("object.vendor"));
          LOGGER.debug(String.format("No. of qualified templates are : %s", templates != null ? templates.size() : 0));
        }
      }
    }
    return templates;
  }

  /**
   * For each backup type (running.config, startup.config) whose key is in result, that value is a
   * file name relative to CONFIG_MANAGEMENT_DEFAULT_DIR. The file is deleted quietly, and the
   * matching "<type>.file.content" key, such as running.config.file.content, is dropped, while the
   * name key itself stays.
   */
  static protected void deleteBackupFile(final JsonObject event) {
    if (event.containsKey("result")) {
      final JsonObject result = event.getJsonObject("result");
      for (final ConfigBackupType type : ConfigBackupType.values()) {
        if (result.containsKey(type.getName())) {
          LOGGER.info("Deleting file :: " + result.getString(type.getName()));
          final File file = new File(CONFIG_MANAGEMENT_DEFAULT_DIR + GlobalConstants.PATH_SEPARATOR + result.getString(type.getName()));
          if (file.exists()) {
            FileUtils.deleteQuietly(file);
          }
          result.remove(type.getName() + BACKUP_FILE_CONTENT);
        }
      }
    }
  }

  /**
   * Both non-empty and different gives "Conflict Detected"; both non-empty and equal gives "In
   * Sync"; null or empty on either side gives "Not Applicable". For example, "a" vs "b" is a
   * conflict and "a" vs "" is not applicable.
   */
  static public String detectConflicts(final String source, final String target) {
    return (CommonUtil.isNotNullOrEmpty(source) && CommonUtil.isNotNullOrEmpty(target) && StringUtils.compare(source, target) != 0) ? ConfigConflictStatus.CONFLICT.getName() : (CommonUtil.isNotNullOrEmpty(source) && CommonUtil.isNotNullOrEmpty(target)) ? ConfigConflictStatus.SYNC.getName() : ConfigConflictStatus.NA.getName();
  }

  /**
   * Builds a fresh payload rather than changing the event. An event with id 42 yields objects
   * [42], replacing any "objects" value copied from the event.
   */
  static public JsonObject getContext(final JsonObject event) {
    final JsonObject item = new JsonObject();
    for (final String field : ConfigConstants.POST_OPERATION_FIELDS) {
      if (event.containsKey(field)) {
        item.put(field, event.getValue(field));
      }
    }
    item.put("objects", new JsonArray().add(event.getLong("id")));
    return item;
  }

  /**
   * A case-insensitive match, so "SUCCEED" gives "succeed", while anything else, including "",
   * gives "fail". A null value throws NullPointerException.
   */
  static public String getStatus(final String value) {
    return (value.equalsIgnoreCase("succeed")) ? "succeed" : "fail";
  }

  /**
   * Hashing runs in executeBlocking so large firmware files do not stall the event loop. On
   * success the future carries the name, the size in bytes and the MD5 hex digest; a read error,
   * such as a missing file, fails it with that exception.
   */
  static public Future<JsonObject> getFirmwareFile(final File file) {
    final Promise<JsonObject> promise = Promise.promise();

    Bootstrap.vertx().<String>executeBlocking(future -> {

      try (final FileInputStream inputStream = new FileInputStream(file)) {
        future.complete(DigestUtils.md5Hex(inputStream));
      } catch (final Exception exception) {
        LOGGER.error(exception);

        future.fail(exception);
      }
    }).onComplete(result -> {

      if (result.succeeded()) {
        promise.complete(new JsonObject().put(CONFIG_FIRMWARE_IMAGE_FILE_NAME, file.getName()).put(CONFIG_FIRMWARE_IMAGE_FILE_SIZE, file.length()).put(CONFIG_FIRMWARE_IMAGE_FILE_MD5_CHECKSUM, result.result()));
      } else {
        LOGGER.warn(result.cause());
        promise.fail(result.cause());
      }
    });

    return promise.future();
  }


  /**
   * Nothing is sent unless config.post.operation is present and non-empty. The name must be one of
   * ConfigOperation's names, because valueOfName returns null otherwise and a switch on null
   * throws NullPointerException. Operations without a case, such as SYNC or DISCOVERY, send
   * nothing but still log.
   */
  static public void notify(final JsonObject event, final JsonObject item) {
    if (event.containsKey(CONFIG_POST_OPERATION) && !event.getString(CONFIG_POST_OPERATION).isEmpty()) {
      switch (ConfigOperation.valueOfName(event.getString(CONFIG_POST_OPERATION, ""))) {
        case BACKUP:
          // The post operation is cleared before the backup is sent, so the chain of follow-up
          // events ends after it.
          Bootstrap.vertx().eventBus().send("config.backup", item.put(CONFIG_POST_OPERATION, ""));

          break;
        case RESTORE:
          // Restore, upgrade, runbook and compliance all set BACKUP as the next step, so each is
          // followed by one backup, which then ends the chain.
          Bootstrap.vertx().eventBus().send("config.restore", item.put(CONFIG_POST_OPERATION, ConfigOperation.BACKUP.getName()));

          break;
        case UPGRADE:
          Bootstrap.vertx().eventBus().send("config.upgrade", item.put(CONFIG_POST_OPERATION, ConfigOperation.BACKUP.getName()));

          break;
        case RUNBOOK:

          // The runbook context file name defaults to "" when the event has none; "objects" is put
          // back from the item itself.
          Bootstrap.vertx().eventBus().send("config.runbook", item.put(CONFIG_POST_OPERATION, ConfigOperation.BACKUP.getName()).put(CONFIG_RUNBOOK_CONTEXT_FILENAME, event.containsKey(CONFIG_RUNBOOK_CONTEXT_FILENAME) ? event.getString(CONFIG_RUNBOOK_CONTEXT_FILENAME) : "").put(CONFIG_RUNBOOK_ID, event.getLong(CONFIG_RUNBOOK_ID)).put("objects", item.getJsonArray("objects")));
          break;
        case COMPLIANCE_POLICY:
          Bootstrap.vertx().eventBus().send("compliance.manager", item.put(CONFIG_POST_OPERATION, ConfigOperation.BACKUP.getName()));
          break;
      }

      // The message logs the original post-operation name and the event's object.ip, not the
      // item's.
      LOGGER.info(String.format("Sending post event for operation %s , object %s", event.getString(CONFIG_POST_OPERATION), event.getString("object.ip")));
    }
  }

  /**
   * Each name also serves as a key in an event's result map: deleteBackupFile reads the file name
   * under it and strips "<name>.file.content".
   */
  public enum ConfigBackupType {
    RUNNING("running.config"),
    STARTUP("startup.config");

    /**
     * Collectors.toMap would throw at class init on duplicate names; valueOfName returns null for
     * any unknown name rather than throwing.
     */
    private static final Map<String, ConfigBackupType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(ConfigBackupType::getName, entity -> entity)));

    private final String name;

    ConfigBackupType(final String name) {
      this.name = name;
    }

    public static ConfigBackupType valueOfName(final String name) {
      return VALUES.get(name);
    }

    public String getName() {
      return this.name;
    }
  }

  /**
   * These display strings are what detectConflicts returns.
   */
  public enum ConfigConflictStatus {
    SYNC("In Sync"),
    CONFLICT("Conflict Detected"),
    NA("Not Applicable");

    private static final Map<String, ConfigConflictStatus> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(ConfigConflictStatus::getName, entity -> entity)));

    private final String name;

    ConfigConflictStatus(final String name) {
      this.name = name;
    }

    public static ConfigConflictStatus valueOfName(final String name) {
      return VALUES.get(name);
    }

    public String getName() {
      return this.name;
    }
  }

  /**
   * These names are the values of config.operation and config.post.operation, which notify
   * resolves with valueOfName.
   */
  public enum ConfigOperation {
    DISCOVERY("discovery"),
    BACKUP("backup"),
    RESTORE("restore"),
    SYNC("sync"),
    TEST("test"),
    UPGRADE("upgrade"),
    INFO("info"),
    RUNBOOK("runbook"),
    COMPLIANCE_POLICY("compliance.policy");

    private static final Map<String, ConfigOperation> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(ConfigOperation::getName, entity -> entity)));

    private final String name;

    ConfigOperation(final String name) {
      this.name = name;
    }

    public static ConfigOperation valueOfName(final String name) {
      return VALUES.get(name);
    }

    public String getName() {
      return this.name;
    }
  }

  /**
   * Display strings written into an event's "state" field; upgrade sets "In Progress".
   */
  public enum ConfigOperationState {
    IN_QUEUE("In Queue"),
    IN_PROGRESS("In Progress"),
    COMPLETED("Completed");

    private static final Map<String, ConfigOperationState> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(ConfigOperationState::getName, entity -> entity)));

    private final String name;

    ConfigOperationState(final String name) {
      this.name = name;
    }

    public static ConfigOperationState valueOfName(final String name) {
      return VALUES.get(name);
    }

    public String getName() {
      return this.name;
    }
  }

  /**
   * Names equal the constant names, but unlike Enum.valueOf, valueOfName returns null for an
   * unknown name instead of throwing.
   */
  public enum ClientOperation {
    CONNECTION("CONNECTION"),

    EXECUTION("EXECUTION"),

    CLOSE("CLOSE");

    private static final Map<String, ClientOperation> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(ClientOperation::getName, entity -> entity)));

    private final String name;


    ClientOperation(final String name) {
      this.name = name;
    }

    public static ClientOperation valueOfName(final String name) {
      return VALUES.get(name);
    }

    public String getName() {
      return this.name;
    }
  }
}
