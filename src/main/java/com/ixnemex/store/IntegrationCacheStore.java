/*
 * Caches the links between alert policies and tickets raised in external integrations, together
 * with events still waiting to be sent to each integration type. initStore rebuilds the maps from
 * two files in the config directory, decoding them with CodecUtil. The update and remove methods
 * change the maps and set the updated flag, which callers read and reset through updated() and
 * setUpdate(). The getters expose live maps for that. Composite keys are joined with "``||``".
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.integration.IntegrationConstants;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class IntegrationCacheStore extends AbstractCacheStore {

  private static final IntegrationCacheStore STORE = new IntegrationCacheStore();

  private static final Logger LOGGER = new Logger(IntegrationCacheStore.class, "store", "Integration Cache Store");

  /**
   * Active links only; remove deletes from here while archivedItems keeps the value.
   */
  private final Map<String, Object> items = new ConcurrentHashMap<>(); // integration.name``||``policy.context.id, Integration Key

  /**
   * Filled by updateItem and at load, and never cleared by any remove method, so getArchivedItem
   * still answers after a link is removed.
   */
  private final Map<String, Object> archivedItems = new ConcurrentHashMap<>(); // integration.name``||``policy.context.id``||``discovery.asset.resource.id``||``metric.resource.id``||``event.id, Integration Key

  /**
   * Maps the first token of a policy key (the policy id) to its integration type;
   * getIntegrationType reads it.
   */
  private final Map<String, String> itemTypes = new ConcurrentHashMap<>();

  /**
   * Reverse of items, so getPolicy can turn a ticket key back into its full item key.
   */
  private final Map<Object, String> policies = new ConcurrentHashMap<>(); // integration.ticket.id, Policy Context id/metric Id

  /**
   * Policy key to integration profile id; getProfileId returns -1 when no entry exists.
   */
  private final Map<String, Long> profiles = new ConcurrentHashMap<>();
  //policy.context.id, Integration Id
  private final Map<Object, String> acks = new ConcurrentHashMap<>();  // integration Key, integration.name

  /**
   * An entry is only added for a non-empty ticket value, with severity and timestamp appended to
   * the item key.
   */
  private final Map<String, Object> ackMappers = new ConcurrentHashMap<>();  // integration.name``||``policy.context.id``||``event.severity``||``event.timestamp, integration.ticket.id

  /**
   * After initStore on a loading node every integration type has a list, so the per-type get and
   * add do not meet a missing entry.
   */
  private final Map<IntegrationConstants.IntegrationType, List<JsonObject>> pendingEvents = new ConcurrentHashMap<>();

  /**
   * Set by every mutator except removeProfiles; cleared only through setUpdate.
   */
  private final AtomicBoolean updated = new AtomicBoolean();

  /**
   * Changed only through setDirty; within this class it is read only by dirty().
   */
  private final AtomicBoolean dirty = new AtomicBoolean();

  private IntegrationCacheStore() {

  }

  public static IntegrationCacheStore getStore() {

    return STORE;
  }

  @Override
  public Future<Void> initStore() {

    Promise<Void> promise = Promise.promise();

    // && binds tighter than ||, so the test is (APP and STANDALONE) or PRIMARY. A primary install
    // loads regardless of boot type, and every other node skips loading.
    if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP && Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name()) || Bootstrap.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())) {

      File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "integrations");
      if (file.exists()) {

        Buffer buffer = Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath());

        if (buffer != null && buffer.getBytes().length > 0) {

          // The file bytes go through CodecUtil.toBytes before being parsed as JSON; the "items"
          // and "history" sections are read without a presence check.
          final Map<String, Object> context = new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))).getMap();

          ((Map<String, Object>) context.get("items")).forEach((key, value) -> {
            items.put(CommonUtil.getString(key), value);
            policies.put(value, key);
          });

          ((Map<String, Object>) context.get("history")).forEach((key, value) -> {
            // Token 0 is the integration type and token 1 the policy id. The archived key drops
            // the last two tokens. A seven-token key
            // T``||``p``||``a``||``b``||``c``||``sev``||``ts keeps its first five tokens; an
            // eight-token key keeps its first six.
            final String[] tokens = key.split("``\\|\\|``");
            ackMappers.put(CommonUtil.getString(key), value);
            acks.put(value, tokens[0]);
            archivedItems.put((tokens.length == 8) ? String.join("``||``", Arrays.copyOfRange(tokens, 0, 6)) : String.join("``||``", Arrays.copyOfRange(tokens, 0, 5)), value);
            itemTypes.put(tokens[1], tokens[0]); // policyKey, integrationType
          });

          // The profiles section may be absent or null, unlike items and history.
          if (context.containsKey("profiles") && context.get("profiles") != null) {

            ((Map<String, Object>) context.get("profiles")).forEach((key, value) -> {
              profiles.put(key, CommonUtil.getLong(value));
            });
          }

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("Items: %s, archived items: %s", items, ackMappers));
          }
        }
      } else {

        // A missing file is created empty so later reads and writes find it.
        Bootstrap.vertx().fileSystem().createFileBlocking(file.getPath());
      }

      file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "integrations-pending-events");

      if (file.exists()) {

        Buffer buffer = Bootstrap.vertx().fileSystem().readFileBlocking(file.getPath());

        if (buffer != null && buffer.getBytes().length > 0) {

          // Only the pending-events parse is guarded; bad content or an unknown type name makes
          // valueOf throw. The file is then replaced with an empty one and the lists start empty.
          try {

            final Map<String, Object> context = new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))).getMap();
            ((Map<String, List<Object>>) context.get("pendingEvents")).forEach((key, value) -> {
              final List<JsonObject> events = new ArrayList<>();
              // Events may come back as plain maps after parsing, so each is wrapped in a
              // JsonObject.
              value.forEach(event -> events.add(event instanceof JsonObject ? (JsonObject) event : new JsonObject((Map<String, Object>) event)));
              pendingEvents.put(IntegrationConstants.IntegrationType.valueOf(key), events);
            });
          } catch (Exception exception) {
            Bootstrap.vertx().fileSystem().deleteBlocking(file.getPath());
            Bootstrap.vertx().fileSystem().createFileBlocking(file.getPath());
            LOGGER.info(String.format("corrupted context received... %s", exception.getMessage()));
          }
        }
      } else {

        Bootstrap.vertx().fileSystem().createFileBlocking(file.getPath());
      }

      // Gives every integration type a list, including types missing from the file.
      for (IntegrationConstants.IntegrationType integration : IntegrationConstants.IntegrationType.values()) {

        if (!pendingEvents.containsKey(integration)) {
          pendingEvents.put(integration, new ArrayList<>());
        }
      }

      LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));
    }

    // Completes in every case, including on nodes that skip loading.
    promise.complete();

    return promise.future();
  }

  /**
   * For type "T", policy key "5``||``9", severity "critical" and timestamp 100, items and
   * archivedItems get "T``||``5``||``9", itemTypes maps "5" to "T", and ackMappers gets
   * "T``||``5``||``9``||``critical``||``100". An empty ticket value skips acks and ackMappers.
   */
  public void updateItem(String integrationType, String policyKey, Object value, long timestamp, String severity) {

    updated.set(true);

    itemTypes.put(policyKey.split("``\\|\\|``")[0], integrationType);

    archivedItems.put(integrationType + "``||``" + policyKey, value);

    items.put(integrationType + "``||``" + policyKey, value);

    policies.put(value, integrationType + "``||``" + policyKey);

    if (!CommonUtil.getString(value).isEmpty()) {
      acks.put(value, integrationType);
      ackMappers.put(integrationType + "``||``" + policyKey + "``||``" + severity + "``||``" + timestamp, value);
    }
    LOGGER.info(String.format("Adding key: %s, value: %s for integration type: %s", integrationType + "``||``" + policyKey, value, integrationType));
  }

  public void updateItem(String policyKey, Long id) {

    updated.set(true);

    profiles.put(policyKey, id);
  }

  public void addPendingEvent(IntegrationConstants.IntegrationType integrationType, JsonObject event) {

    updated.set(true);

    // Needs initStore to have created the list for this type; the list is a plain ArrayList.
    pendingEvents.get(integrationType).add(event);
  }

  public List<JsonObject> getPendingEvents(IntegrationConstants.IntegrationType integrationType) {
    // Returns the live list, not a copy.
    return pendingEvents.get(integrationType);
  }

  public void removeItem(String policyKey) {

    updated.set(true);
    profiles.remove(policyKey);
  }

  public void remove(String integrationType, String key) {

    updated.set(true);
    LOGGER.info(String.format("Removing key: %s, for integration type: %s", integrationType + "``||``" + key, integrationType));
    // A key that already contains the type name is used as the full key; otherwise it is prefixed.
    // Only items and policies change, so archived and history lookups keep working.
    if (key.contains(integrationType)) {
      if (items.containsKey(key)) {
        policies.remove(items.remove(key));
      }
    } else if (items.containsKey(integrationType + "``||``" + key)) {
      policies.remove(items.remove(integrationType + "``||``" + key));
    }
  }

  public void remove(String entity) {

    updated.set(true);
    LOGGER.info(String.format("Removing key having ID: %s, for All the integration", entity));
    // Matching is by substring anywhere in the key, not by token. Removing while iterating is
    // allowed because the map is a ConcurrentHashMap.
    for (Map.Entry<String, Object> entry : items.entrySet()) {
      if (entry.getKey().contains(entity)) {
        Object integrationKey = items.remove(entry.getKey());
        acks.remove(integrationKey);
        policies.remove(integrationKey);
      }
    }
  }

  public void removeProfiles(String entity) {

    // Same substring matching as remove(entity), but the updated flag is not set.
    for (Map.Entry<String, Long> item : profiles.entrySet()) {
      if (item.getKey().contains(entity)) {
        profiles.remove(item.getKey());
      }
    }
  }

  public Object getItem(String integrationType, String key) {

    // A miss returns "" rather than null, so callers test for an empty value; the other string
    // getters follow the same rule.
    return items.getOrDefault(integrationType + "``||``" + key, "");
  }

  public Object getArchivedItem(String integrationType, String key) {

    return archivedItems.getOrDefault(integrationType + "``||``" + key, "");
  }

  public String getPolicy(Object ackId) {

    return policies.getOrDefault(ackId, "");
  }
  public String getIntegrationType(String policyId) {

    return itemTypes.getOrDefault(policyId,"");
  }

  public String getIntegration(Object key) {

    return acks.getOrDefault(key, "");
  }

  public Object getTicketId(String key) {

    return ackMappers.getOrDefault(key, "");
  }

  public long getProfileId(String policyId) {
    // Returns -1 when the policy has no profile.
    return profiles.getOrDefault(policyId, -1L);
  }

  public boolean updated() {

    return updated.get();
  }

  public boolean dirty() {

    return dirty.get();
  }

  public void setDirty(boolean value) {

    dirty.set(value);
  }

  public void setUpdate(boolean value) {

    updated.set(value);
  }

  /**
   * These getters return the live maps, so changes through them bypass the updated flag.
   */
  public Map<String, Object> getItems() {
    return items;
  }

  public Map<String, Object> getMappers() {
    return ackMappers;
  }

  public Map<String, Long> getProfiles() {
    return profiles;
  }

  public Map<IntegrationConstants.IntegrationType, List<JsonObject>> getPendingEvents() {
    return pendingEvents;
  }
}
