/*
 * Upgrades stored configuration for version 8.0.6 through one asynchronous entry point, doPatch,
 * whose Vert.x future settles only after every branch it starts has settled. When the OID of the
 * device catalog item returned by the store's getItem() is shared by more than one catalog, it
 * first fills the lookups map from the bundled encrypted catalog file. Using that map, it then
 * repoints monitors, config templates and OID groups to the bundled catalog ids. Only after that
 * does it drop and rebuild the catalog and trap profile collections, re-adding entries whose _type
 * is "1". Alongside this it rewrites notification settings on every metric and event policy, adds
 * an SNMP retry setting to qualifying network monitors, and moves the rebranding record to the
 * default id. Each database write is followed by a refresh of the matching in-memory config store.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.ConfigTemplateConfigStore;
import com.ixnemex.store.EventPolicyConfigStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RebrandingConfigStore;
import com.ixnemex.store.SNMPDeviceCatalogConfigStore;
import com.ixnemex.store.SNMPOIDGroupConfigStore;
import com.ixnemex.store.SNMPTrapProfileConfigStore;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Patch whose work is driven entirely from doPatch; the private helpers return futures that
 * doPatch chains or joins, and the lookups field carries state between them.
 */
public class Patch806 implements Patch {

  private static final Logger LOGGER = new Logger(Patch806.class, "patch", "Patch 8.0.6");
  private static final String VERSION = "8.0.6";
  /**
   * Key written into a monitor's object.context with the value 2 by updateObjectConfigStore.
   */
  private static final String SNMP_CHECK_RETRIES = "snmp.check.retries";
  /**
   * Only monitors whose object.context already holds this key receive the SNMP retry setting; the
   * key's own value is neither read nor changed.
   */
  private static final String RETRY_COUNT = "retry.count";
  /**
   * OID to catalog id map built from the bundled catalog file by populateSNMPDevices and read by
   * updateReference and updateOIDGroup, so it must be filled before either runs. If the file lists
   * one OID twice, the later entry's id wins because put overwrites. It stays empty when the
   * duplicate-catalog branch is skipped.
   */
  private final Map<String, Long> lookups = new HashMap<>();

  @Override
  public String getVersion() {
    return VERSION;
  }

  /**
   * Starts up to four independent branches: SNMP catalog repair (only when duplicates exist),
   * policy rewriting, monitor retry update and rebranding. Each branch is a promise in the
   * promises list. Future.join waits until all of them have completed, even after one fails, and
   * then fails the result with a cause if any branch failed.
   */
  @Override
  public Future<Void> doPatch() {
    Promise<Void> promise = Promise.promise();
    ArrayList<Future<Void>> promises = new ArrayList<>();
    try {
      // A missing catalog item or OID raises an exception here, which the outer catch turns into a
      // failed result before any branch starts.
      String catalog = SNMPDeviceCatalogConfigStore.getStore().getItem().getString("snmp.device.catalog.oid");
      // more than one catalog sharing the same OID means duplicate entries whose references must be remapped
      if (SNMPDeviceCatalogConfigStore.getStore().getItemsByValue("snmp.device.catalog.oid", catalog).size() > 1) {
        // Registered in promises before the asynchronous chain begins, so the final join waits for
        // the whole SNMP sequence.
        Promise<Void> snmp = Promise.promise();
        promises.add(snmp.future());
        // Order matters: lookups must be filled before updateReference reads it. References are
        // remapped while the old catalogs are still in the store, because updateReference and
        // updateOIDGroup read old catalog items by id, and updateCatalog then deletes those items.
        populateSNMPDevices().onComplete(handler -> {
          if (handler.succeeded()) {
            updateReference().onComplete(response -> {
              if (response.succeeded()) {
                // The catalog and trap rebuilds touch separate collections, so they run at the
                // same time after the references are remapped.
                Promise<Void> catalogPromise = Promise.promise();
                updateCatalog().onComplete(reply -> {
                  if (reply.succeeded()) {
                    catalogPromise.complete();
                  } else {
                    catalogPromise.fail(reply.cause());
                  }
                });
                Promise<Void> trapPromise = Promise.promise();
                updateTrap().onComplete(reply -> {
                  if (reply.succeeded()) {
                    trapPromise.complete();
                  } else {
                    trapPromise.fail(reply.cause());
                  }
                });
                // The SNMP branch completes only when both rebuilds have settled; if either fails,
                // the branch fails with that cause.
                Future.join(catalogPromise.future(), trapPromise.future()).onComplete(reply -> {
                  if (reply.succeeded()) {
                    snmp.complete();
                  } else {
                    snmp.fail(reply.cause());
                  }
                });
              } else {
                snmp.fail(response.cause());
              }
            });
          } else {
            snmp.fail(handler.cause());
          }
        });
      } else {
        // Without duplicates no SNMP promise is added, lookups stays empty and no references,
        // catalogs or trap profiles are touched.
        LOGGER.info("SNMP Device catalogs contains default IDs");
      }

      Promise<Void> alerts = Promise.promise();
      promises.add(alerts.future());
      LOGGER.info("updating all metric policies context for notification and renotification...");
      // Shared by the metric and event loops, so the alerts promise covers every policy of both
      // kinds.
      ArrayList<Future<Void>> futures = new ArrayList<>();
      JsonArray metricPolicies = MetricPolicyConfigStore.getStore().getItems();
      for (int index = 0; index < metricPolicies.size(); index++) {
        JsonObject policy = metricPolicies.getJsonObject(index);
        if (CommonUtil.traceEnabled()) {
          LOGGER.trace(String.format("updating metric policy %s : ", policy.encode()));
        }
        Promise<Void> alertPromise = Promise.promise();
        futures.add(alertPromise.future());
        // updateMetricPolicy changes the policy object in place and returns it as the update body.
        // The record is matched by its id.
        Bootstrap.configDBService.update("metric.policy",
                new JsonObject().put("field", "id").put("value", policy.getLong("id")),
                updateMetricPolicy(policy), "admin", "system", event -> {
                  if (event.succeeded()) {
                    // Reloads the saved record into the metric policy store, so the in-memory copy
                    // reflects what was written rather than the local object.
                    MetricPolicyConfigStore.getStore().updateItem(policy.getLong("id")).onComplete(response -> {
                      if (response.succeeded()) {
                        LOGGER.info(String.format("updated policy : %s : item: %s", policy.getLong("id"), MetricPolicyConfigStore.getStore().getItem(policy.getLong("id"))));
                        alertPromise.complete();
                      } else {
                        LOGGER.warn(response.cause().getMessage());
                        alertPromise.fail(response.cause());
                      }
                    });
                  } else {
                    LOGGER.warn(String.format("failed to update policy : %s because of : %s ", policy.getLong("id"), event.cause()));
                    alertPromise.fail(event.cause());
                  }
                });
      }
      LOGGER.info("updating all event policies context for notification and renotification...");
      JsonArray eventPolicies = EventPolicyConfigStore.getStore().getItems();
      for (int index = 0; index < eventPolicies.size(); index++) {
        JsonObject policy = eventPolicies.getJsonObject(index);
        if (CommonUtil.traceEnabled()) {
          LOGGER.trace(String.format("updating event policy %s : ", policy.encode()));
        }
        Promise<Void> alertPromise = Promise.promise();
        futures.add(alertPromise.future());
        // Same write-then-refresh pattern as the metric loop, with the body built by
        // updateEventPolicy and the event policy store reloaded.
        Bootstrap.configDBService.update("event.policy",
                new JsonObject().put("field", "id").put("value", policy.getLong("id")),
                updateEventPolicy(policy), "admin", "system", event -> {
                  if (event.succeeded()) {
                    EventPolicyConfigStore.getStore().updateItem(policy.getLong("id")).onComplete(response -> {
                      if (response.succeeded()) {
                        LOGGER.info(String.format("updated policy : %s : item: %s", policy.getLong("id"), EventPolicyConfigStore.getStore().getItem(policy.getLong("id"))));
                        alertPromise.complete();
                      } else {
                        LOGGER.warn(response.cause().getMessage());
                        alertPromise.fail(response.cause());
                      }
                    });
                  } else {
                    LOGGER.warn(String.format("failed to update policy : %s because of : %s ", policy.getLong("id"), event.cause()));
                    alertPromise.fail(event.cause());
                  }
                });
      }
      // With no metric or event policies the list is empty and the join completes at once, so
      // alerts succeeds.
      Future.join(futures).onComplete(response -> {
        if (response.succeeded()) {
          alerts.complete();
        } else {
          alerts.fail(response.cause());
        }
      });
      Promise<Void> objectPromise = Promise.promise();
      promises.add(objectPromise.future());
      // Runs at the same time as the other branches; only network monitors are touched.
      updateObjectConfigStore().onComplete(response -> {
        if (response.succeeded()) {
          objectPromise.complete();
        } else {
          objectPromise.fail(response.cause());
        }
      });

      Promise<Void> rebrandingUpdate = Promise.promise();

      promises.add(rebrandingUpdate.future());
      // The rebranding record is deleted under its current id and saved again under
      // GlobalConstants.DEFAULT_ID. Deleting first means the old record does not remain beside the
      // new one.
      JsonObject rebranding = RebrandingConfigStore.getStore().getItem();
      LOGGER.info(String.format("performing patch on item : %s ", rebranding.encode()));
      Bootstrap.configDBService().delete("rebranding", new JsonObject().put("field", "id").put("value", rebranding.getLong("id")), "admin", "127.0.0.1", handler -> {
        if (handler.succeeded()) {
          // Drops the old id from the in-memory store so it does not survive next to the re-added
          // default-id item.
          RebrandingConfigStore.getStore().deleteItem(rebranding.getLong("id"));
          // Only when the logo equals this one stored identifier, compared without case, is it
          // replaced by an empty string; any other logo value is kept.
          if (rebranding.containsKey("rebranding.logo") && rebranding.getString("rebranding.logo").equalsIgnoreCase("bc508eca-78f7-4bc7-82ab-8b7556c1eb20")) {
            rebranding.put("rebranding.logo", "");
          }
          // Changed only after the delete has run, so the delete above still matched the record's
          // original id.
          rebranding.put("id", GlobalConstants.DEFAULT_ID);
          Bootstrap.configDBService().save("rebranding", rebranding, "admin", "127.0.0.1", event -> {
            if (event.succeeded()) {
              LOGGER.info(String.format("rebranding item : %s ", rebranding.encode()));
              // The branch completes once the store reload finishes, whether or not the reload
              // succeeded; only a failed delete or save fails the rebranding branch.
              RebrandingConfigStore.getStore().addItem(rebranding.getLong("id")).onComplete(reply -> {
                rebrandingUpdate.complete();
              });
            } else {
              LOGGER.warn("failed to update rebranding patch .... ");
              rebrandingUpdate.fail(event.cause());
            }
          });
        } else {
          LOGGER.error(handler.cause());
          rebrandingUpdate.fail(handler.cause());
        }
      });
      // Settles the returned future from all registered branches; a failure in one branch does not
      // stop the others.
      Future.join(promises).onComplete(response -> {
        if (response.succeeded()) {
          promise.complete();
        } else {
          promise.fail(response.cause());
        }
      });
    } catch (Exception exception) {
      promise.fail(exception);
      LOGGER.error(exception);
    }
    return promise.future();
  }

  /**
   * Asks the catalog store for reference counts keyed by catalog id, then fetches the referencing
   * entities for each id. Monitors are repointed in bulk to the bundled id found for their system
   * OID. In each config template, every catalog id is kept, mapped through lookups or dropped.
   * updateOIDGroup runs alongside, and the returned future joins all of this work.
   */
  private Future<Void> updateReference() {
    Promise<Void> promise = Promise.promise();
    SNMPDeviceCatalogConfigStore.getStore().getReferenceCountsByItem().onComplete(response -> {
      try {
        LOGGER.info(String.format("SNMP Device catalog reference counts by item result %s", response.result()));
        if (response.succeeded()) {
          // Map keys arrive as strings and are turned into longs with CommonUtil.getLong before
          // the per-id fetch.
          Set<String> results = response.result().getMap().keySet();
          ArrayList<Future<Void>> futures = new ArrayList<>();
          for (String id : results) {
            Promise<Void> future = Promise.promise();
            futures.add(future.future());
            SNMPDeviceCatalogConfigStore.getStore().getReferenceEntities(CommonUtil.getLong(id)).onComplete(async -> {
              try {
                LOGGER.info(String.format("SNMP Device catalog reference entities for id %s with result %s", id, async.result()));
                ArrayList<Future<Void>> asyncFutures = new ArrayList<>();
                if (async.succeeded()) {
                  JsonObject result = async.result();
                  // Creates one promise covering all monitors that reference this catalog, since
                  // they are updated with one updateAll call.
                  if (result.containsKey(APIConstants.Entity.OBJECT.getName())) {
                    Promise<Void> monitorFuture = Promise.promise();
                    asyncFutures.add(monitorFuture.future());
                    JsonArray monitors = result.getJsonArray(APIConstants.Entity.OBJECT.getName());
                    JsonArray monitorId = new JsonArray();
                    if (!monitors.isEmpty()) {
                      // Only the first monitor's system OID is looked up. The id found for it is
                      // applied to every monitor in the list.
                      String oid = monitors.getJsonObject(0).getString("object.system.oid");
                      Long catalogId = lookups.get(oid);
                      if (catalogId != null) {
                        for (int index = 0; index < monitors.size(); index++) {
                          monitorId.add(monitors.getJsonObject(index).getLong("id"));
                        }
                        // Passing the array of monitor ids as the value updates all listed
                        // monitors in one call, setting object.snmp.device.catalog to the bundled
                        // catalog id.
                        Bootstrap.configDBService().updateAll("object", new JsonObject().put("field", "id").put("value", monitorId), new JsonObject().put("object.snmp.device.catalog", catalogId), "admin", "127.0.0.1", async1 -> {
                          try {
                            if (async1.succeeded()) {
                              // Refreshes exactly the monitors just written, so the object store
                              // matches the database.
                              ObjectConfigStore.getStore().updateItems(monitorId).onComplete(reply -> {
                                if (reply.succeeded()) {
                                  LOGGER.info(String.format("Updating SNMP Device catalog reference for monitors %s", monitorId));
                                  monitorFuture.complete();
                                } else {
                                  LOGGER.warn(String.format("Failed to update SNMP Device Catalog reference for monitors %s with reason %s", monitorId, reply.cause().getMessage()));
                                  monitorFuture.fail(reply.cause());
                                }
                              });
                            } else {
                              LOGGER.warn(String.format("Failed to update SNMP Device Catalog for monitors %s with reason %s", monitorId, async1.cause().getMessage()));
                              monitorFuture.fail(async1.cause());
                            }
                          } catch (Exception exception) {
                            LOGGER.error(exception);
                            monitorFuture.fail(exception);
                          }
                        });
                      } else {
                        // No bundled catalog has this OID, so the monitors keep their current
                        // catalog and the promise completes without any write.
                        monitorFuture.complete();
                        LOGGER.warn(String.format("Catalog %s is a custom catalog and will not be qualified for monitors [%s]", SNMPDeviceCatalogConfigStore.getStore().getItem(CommonUtil.getLong(id)).encodePrettily(), monitors.encodePrettily()));
                      }
                    } else {
                      // An empty monitor list needs no remapping and counts as success.
                      monitorFuture.complete();
                    }
                  }
                  if (result.containsKey(APIConstants.Entity.CONFIG_TEMPLATE.getName())) {
                    JsonArray array = result.getJsonArray(APIConstants.Entity.CONFIG_TEMPLATE.getName());
                    if (!array.isEmpty()) {
                      for (int index = 0; index < array.size(); index++) {
                        // One promise per template, so a failed template write fails only this
                        // id's future and does not stop the others.
                        Promise<Void> configPromise = Promise.promise();
                        asyncFutures.add(configPromise.future());
                        JsonObject configTemplate = array.getJsonObject(index);
                        JsonArray mappedCatalogIds = new JsonArray();
                        // Example: the list holds [5, 9], catalog 5 has _type "1" and catalog 9's
                        // OID maps to 120 in lookups. The saved list is [5, 120]. If 9's OID had
                        // no mapping, it would be dropped and [5] saved.
                        JsonArray catalogIds = array.getJsonObject(index).getJsonArray("config.template.catalog.ids");
                        for (int i = 0; i < catalogIds.size(); i++) {
                          JsonObject catalog = SNMPDeviceCatalogConfigStore.getStore().getItem(catalogIds.getLong(i));
                          // Catalogs with _type "1" keep their own id. All others are replaced by
                          // the bundled id for the same OID.
                          if (catalog.getString("_type").equalsIgnoreCase("1")) {
                            mappedCatalogIds.add(catalog.getLong("id"));
                          } else {
                            if (lookups.get(catalog.getString("snmp.device.catalog.oid")) != null) {
                              mappedCatalogIds.add(lookups.get(catalog.getString("snmp.device.catalog.oid")));
                            } else {
                              LOGGER.warn(String.format("No mapping for catalog %s found", catalog.encodePrettily()));
                            }
                          }
                        }
                        // Replaces the whole catalog id list of the template with the mapped list;
                        // the template's other fields are not sent.
                        Bootstrap.configDBService().update("config.template", new JsonObject().put("field", "id").put("value", configTemplate.getLong("id")), new JsonObject().put("config.template.catalog.ids", mappedCatalogIds), "admin", "127.0.0.1", async1 -> {
                          if (async1.succeeded()) {
                            ConfigTemplateConfigStore.getStore().updateItem(configTemplate.getLong("id")).onComplete(reply -> {
                              if (reply.succeeded()) {
                                LOGGER.info(String.format("SNMP Device catalog reference for Config Template %s updated", configTemplate));
                                configPromise.complete();
                              } else {
                                LOGGER.warn(String.format("SNMP Device Catalog reference for Config Template %s failed with reason %s", configTemplate, reply.cause().getMessage()));
                                configPromise.fail(reply.cause());
                              }
                            });
                          } else {
                            LOGGER.warn(String.format("Failed to update SNMP Device catalog reference for Config Template %s with reason %s", configTemplate, async1.cause().getMessage()));
                            configPromise.fail(async1.cause());
                          }
                        });
                      }
                    }
                  }
                } else {
                  // A failed entity fetch is only logged: asyncFutures stays empty, so the join
                  // below completes this id's future successfully.
                  LOGGER.warn("Failed to get Reference Entities: " + async.cause().getMessage());
                }
                // The id's future settles once its monitor update and every template update have
                // settled.
                Future.join(asyncFutures).onComplete(reply -> {
                  if (reply.succeeded()) {
                    future.complete();
                  } else {
                    future.fail(reply.cause());
                  }
                });
              } catch (Exception exception) {
                LOGGER.error(exception);
                future.fail(exception);
              }
            });
          }
          // Runs while the per-id work is still going on; it only needs lookups and the old
          // catalog items, and both are already in place.
          Promise<Void> oidgroup = Promise.promise();
          futures.add(oidgroup.future());
          updateOIDGroup().onComplete(reply -> {
            if (reply.succeeded()) {
              oidgroup.complete();
            } else {
              oidgroup.fail(reply.cause());
            }
          });
          // Waits for every referenced catalog id and for the OID group update before settling the
          // result.
          Future.join(futures).onComplete(reply -> {
            if (reply.succeeded()) {
              promise.complete();
            } else {
              promise.fail(reply.cause());
            }
          });
        } else {
          // Without reference counts no remapping is attempted and the whole SNMP chain in doPatch
          // fails.
          promise.fail(response.cause());
          LOGGER.warn("Failed to get Reference Counts By Item for SNMPDeviceCatalogConfigStore: " + response.cause().getMessage());
        }
      } catch (Exception exception) {
        LOGGER.error(exception);
        promise.fail(exception);
      }
    });
    return promise.future();
  }

  /**
   * Rewrites a metric policy's notification settings in place and returns the same object, and all
   * three policy-type branches follow the same steps. A notification context is built only when
   * the email recipient list is present and non-empty. It carries those recipients, the user
   * admin, and a severity list that depends on the type. Example: an availability policy with
   * recipients and policy.renotify "no" gets a notification context for DOWN and CLEAR. It also
   * gets a renotification context for DOWN with a 1800-second timer, and renotify becomes "yes".
   */
  private JsonObject updateMetricPolicy(JsonObject policy) {
    JsonObject notificationContext = new JsonObject();
    JsonObject renotificationContext = new JsonObject();
    if (policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName())) {
      if (policy.containsKey("policy.email.notification.recipients") && !policy.getJsonArray("policy.email.notification.recipients").isEmpty()) {
        notificationContext.put("policy.email.notification.recipients", policy.getJsonArray("policy.email.notification.recipients")).put("policy.user.notification.recipients", new JsonArray().add("admin")).put("policy.notification.severity", new JsonArray().add(GlobalConstants.Severity.DOWN.name()).add(GlobalConstants.Severity.CLEAR.name()));
      }
      // The renotify flag is inverted. "no" becomes "yes", with a renotification context and
      // acknowledged set to "yes"; any other value, such as "yes", becomes "no" with no
      // renotification context.
      if (policy.containsKey("policy.renotify")) {
        if (policy.getString("policy.renotify").equalsIgnoreCase("no")) {
          renotificationContext.put("policy.email.notification.recipients", policy.getJsonArray("policy.email.notification.recipients")).put("policy.user.notification.recipients", new JsonArray().add("admin")).put("policy.notification.severity", GlobalConstants.Severity.DOWN.name()).put("policy.renotification.timer.seconds", 1800);
          policy.put("policy.renotify", "yes").put("policy.renotify.acknowledged", "yes");
        } else {
          policy.put("policy.renotify", "no");
        }
      }
      // Contexts are stored as arrays holding one object, or as empty arrays when nothing was
      // built. The subject and message use $$$name$$$ placeholders that are filled in elsewhere.
      policy.put("policy.email.notification.subject", "$$$severity$$$ - $$$object.name$$$").put("policy.message", "$$$counter$$$ has entered into $$$severity$$$ state with value $$$value$$$").put("policy.notification.context", !notificationContext.isEmpty() ? new JsonArray().add(notificationContext) : new JsonArray()).put("policy.renotification.context", !renotificationContext.isEmpty() ? new JsonArray().add(renotificationContext) : new JsonArray());
    } else if (policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.ANOMALY.getName()) || policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.FORECAST.getName()) || policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.BASELINE.getName())) {
      if (policy.containsKey("policy.email.notification.recipients") && !policy.getJsonArray("policy.email.notification.recipients").isEmpty()) {
        notificationContext.put("policy.email.notification.recipients", policy.getJsonArray("policy.email.notification.recipients")).put("policy.user.notification.recipients", new JsonArray().add("admin")).put("policy.notification.severity", new JsonArray().add(GlobalConstants.Severity.CRITICAL.name()).add(GlobalConstants.Severity.WARNING.name()).add(GlobalConstants.Severity.MAJOR.name()));
      }
      if (policy.containsKey("policy.renotify")) {
        if (policy.getString("policy.renotify").equalsIgnoreCase("no")) {
          renotificationContext.put("policy.email.notification.recipients", policy.getJsonArray("policy.email.notification.recipients")).put("policy.user.notification.recipients", new JsonArray().add("admin")).put("policy.notification.severity", GlobalConstants.Severity.CRITICAL.name()).put("policy.renotification.timer.seconds", 1800);
          policy.put("policy.renotify", "yes").put("policy.renotify.acknowledged", "yes");
        } else {
          policy.put("policy.renotify", "no");
        }
      }
      policy.put("policy.email.notification.subject", "$$$severity$$$ - $$$object.name$$$").put("policy.message", "$$$policy.message$$$").put("policy.notification.context", !notificationContext.isEmpty() ? new JsonArray().add(notificationContext) : new JsonArray()).put("policy.renotification.context", !renotificationContext.isEmpty() ? new JsonArray().add(renotificationContext) : new JsonArray());
    } else {
      if (policy.containsKey("policy.email.notification.recipients") && !policy.getJsonArray("policy.email.notification.recipients").isEmpty()) {
        notificationContext.put("policy.email.notification.recipients", policy.getJsonArray("policy.email.notification.recipients")).put("policy.user.notification.recipients", new JsonArray().add("admin")).put("policy.notification.severity", new JsonArray().add(GlobalConstants.Severity.CRITICAL.name()).add(GlobalConstants.Severity.WARNING.name()).add(GlobalConstants.Severity.MAJOR.name()).add(GlobalConstants.Severity.CLEAR.name()));
      }
      if (policy.containsKey("policy.renotify")) {
        if (policy.getString("policy.renotify").equalsIgnoreCase("no")) {
          renotificationContext.put("policy.email.notification.recipients", policy.getJsonArray("policy.email.notification.recipients")).put("policy.user.notification.recipients", new JsonArray().add("admin")).put("policy.notification.severity", GlobalConstants.Severity.CRITICAL.name()).put("policy.renotification.timer.seconds", 1800);
          policy.put("policy.renotify", "yes").put("policy.renotify.acknowledged", "yes");
        } else {
          policy.put("policy.renotify", "no");
        }
      }
      policy.put("policy.email.notification.subject", "$$$severity$$$ - $$$object.name$$$").put("policy.message", "$$$counter$$$ has entered into $$$severity$$$ state with value $$$value$$$").put("policy.notification.context", !notificationContext.isEmpty() ? new JsonArray().add(notificationContext) : new JsonArray()).put("policy.renotification.context", !renotificationContext.isEmpty() ? new JsonArray().add(renotificationContext) : new JsonArray());
    }
    return policy;
  }

  /**
   * Rewrites an event policy in place, building only a notification context with all four
   * severities and no renotification context. Renotify is switched off when it was "yes". Example:
   * a trap policy with renotify "yes" and no recipients ends with renotify "no", the
   * three-placeholder message and an empty notification context.
   */
  private JsonObject updateEventPolicy(JsonObject policy) {
    JsonObject notificationContext = new JsonObject();
    if (policy.containsKey("policy.email.notification.recipients") && !policy.getJsonArray("policy.email.notification.recipients").isEmpty()) {
      notificationContext.put("policy.email.notification.recipients", policy.getJsonArray("policy.email.notification.recipients")).put("policy.user.notification.recipients", new JsonArray().add("admin")).put("policy.notification.severity", new JsonArray().add(GlobalConstants.Severity.CRITICAL.name()).add(GlobalConstants.Severity.WARNING.name()).add(GlobalConstants.Severity.MAJOR.name()).add(GlobalConstants.Severity.CLEAR.name()));
    }
    if (policy.containsKey("policy.renotify") && policy.getString("policy.renotify").equalsIgnoreCase("yes")) {
      policy.put("policy.renotify", "no");
    }
    // Trap policies get a message template without the aggregator placeholder; all other event
    // policy types include it.
    if (policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.TRAP.getName())) {
      policy.put("policy.message", "$$$condition$$$ $$$operator$$$ $$$value$$$");
    } else {
      policy.put("policy.message", "$$$condition$$$ $$$aggregator$$$ $$$operator$$$ $$$value$$$");
    }
    policy.put("policy.email.notification.subject", "$$$severity$$$ - $$$policy.type$$$ : $$$policy.name$$$ has been triggered").put("policy.notification.context", !notificationContext.isEmpty() ? new JsonArray().add(notificationContext) : new JsonArray());
    return policy;
  }

  /**
   * Repoints OID groups from their current catalog to the bundled catalog with the same OID. It
   * reads the current catalog from the store, so it must run before updateCatalog clears it.
   * Example: a group on catalog 42, whose OID maps to 7 in lookups, is saved with
   * snmp.device.catalog.id 7.
   */
  private Future<Void> updateOIDGroup() {
    Promise<Void> promise = Promise.promise();
    JsonArray groups = SNMPOIDGroupConfigStore.getStore().getItems();
    ArrayList<Future<Void>> futures = new ArrayList<>();
    for (int index = 0; index < groups.size(); index++) {
      // A promise is created for every group, but only groups whose catalog id resolves to a
      // stored catalog add it to futures. Other groups are skipped and are not waited on.
      Promise<Void> future = Promise.promise();
      JsonObject item = groups.getJsonObject(index);
      if (item.containsKey("snmp.device.catalog.id") && item.getLong("snmp.device.catalog.id") != null && SNMPDeviceCatalogConfigStore.getStore().getItem(item.getLong("snmp.device.catalog.id")) != null) {
        futures.add(future.future());
        String oid = SNMPDeviceCatalogConfigStore.getStore().getItem(item.getLong("snmp.device.catalog.id")).getString("snmp.device.catalog.oid");
        Long catalogId = lookups.get(oid);
        if (catalogId != null) {
          // Only the snmp.device.catalog.id field is written. The group is then reloaded into its
          // store from the database.
          Bootstrap.configDBService().update("oid.group", new JsonObject().put("field", "id").put("value", item.getLong("id")), new JsonObject().put("snmp.device.catalog.id", catalogId), "admin", "127.0.0.1", reply -> {
            if (reply.succeeded()) {
              SNMPOIDGroupConfigStore.getStore().updateItem(item.getLong("id")).onComplete(async -> {
                if (async.succeeded()) {
                  LOGGER.info(String.format("SNMP Device Catalog ID reference updated for %s oid group", item));
                  future.complete();
                } else {
                  LOGGER.warn(String.format("Failed to update SNMP Device Catalog ID reference for %s oid group with cause %s", item, async.cause().getMessage()));
                  future.fail(async.cause());
                }
              });
            } else {
              future.fail(reply.cause());
              LOGGER.warn(String.format("Failed to update SNMP Device Catalog ID reference for %s oid group with cause %s", item, reply.cause().getMessage()));
            }
          });
        } else {
          // The catalog's OID has no bundled id, so the group keeps its reference and counts as
          // done.
          future.complete();
        }
      }
    }
    Future.join(futures).onComplete(response -> {
      if (response.succeeded()) {
        promise.complete();
      } else {
        promise.fail(response.cause());
      }
    });
    return promise.future();
  }

  /**
   * Replaces the whole device catalog collection with the entries in the bundled file and
   * re-inserts the catalogs whose _type is "1". These are captured before the drop, because both
   * the drop and the store clearing remove them. All upserts run at the same time, and the result
   * joins them.
   */
  private Future<Void> updateCatalog() {
    Promise<Void> promise = Promise.promise();
    if (CommonUtil.traceEnabled()) {
      LOGGER.info("Deleting all duplicate entry for SNMP device catalog");
    }
    // Snapshot taken before the drop; after it, these entries exist only in this array.
    JsonArray userCreatedCatalogs = SNMPDeviceCatalogConfigStore.getStore().getItemsByValue("_type", "1");
    Bootstrap.configDBService().drop("snmp.device.catalog", response -> {
      if (response.succeeded()) {
        try {
          LOGGER.info(String.format("Collection %s dropped", "snmp.device.catalog"));
          // Empties the in-memory store to match the dropped collection before the entries are
          // added back one by one.
          SNMPDeviceCatalogConfigStore.getStore().deleteItems(SNMPDeviceCatalogConfigStore.getStore().getIds());
          CipherUtil cipherUtil = new CipherUtil();
          // The bundled file lies under db-files in the current directory. It holds encrypted text
          // that decrypts to a JSON array of catalog entries.
          JsonArray catalogs = new JsonArray(cipherUtil.decrypt(FileUtils.readFileToString(new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "snmp-devices.db"), StandardCharsets.UTF_8)));
          ArrayList<Future<Void>> futures = new ArrayList<>();
          for (int index = 0; index < catalogs.size(); index++) {
            Promise<Void> reply = Promise.promise();
            futures.add(reply.future());
            JsonObject catalog = catalogs.getJsonObject(index);
            // Entries without a _type are marked "0", so they are kept apart from the "1" entries
            // that later patches re-insert.
            catalog.put("_type", catalog.getString("_type", "0"));
            // With an id the upsert matches on it and keeps that id; without one the query is
            // null. The first value of the result is the stored id, which is loaded into the
            // store.
            Bootstrap.configDBService().upsert("snmp.device.catalog", (catalog.containsKey("id") ? new JsonObject().put("field", "id").put("value", catalog.getLong("id")) : null), catalog, "admin", "system", handler -> {
              if (handler.succeeded()) {
                SNMPDeviceCatalogConfigStore.getStore().addItem(handler.result().getLong(0)).onComplete(async -> {
                  if (async.succeeded()) {
                    reply.complete();
                  } else {
                    LOGGER.info(String.format("Failed to insert SNMPDeviceCatalog profile with reason %s", async.cause().getMessage()));
                    reply.fail(async.cause());
                  }
                });
              } else {
                reply.fail(handler.cause());
                LOGGER.warn("SNMPDeviceCatalog profile insert failed with reason " + handler.cause().getMessage());
              }
            });
          }
          for (int index = 0; index < userCreatedCatalogs.size(); index++) {
            Promise<Void> reply = Promise.promise();
            futures.add(reply.future());
            JsonObject catalog = userCreatedCatalogs.getJsonObject(index);
            // User-created catalogs are written back under their original ids, so references that
            // were kept as "1" entries in config templates stay valid.
            Bootstrap.configDBService().upsert("snmp.device.catalog", new JsonObject().put("field", "id").put("value", catalog.getLong("id")), catalog, "admin", "127.0.0.1", handler -> {
              if (handler.succeeded()) {
                LOGGER.info("User created snmp trap profile updated");
                SNMPDeviceCatalogConfigStore.getStore().addItem(handler.result().getLong(0)).onComplete(async -> {
                  if (async.succeeded()) {
                    reply.complete();
                  } else {
                    reply.fail(async.cause());
                  }
                });
              } else {
                reply.fail(handler.cause());
                LOGGER.warn("User created snmp trap profile update failed: " + handler.cause().getMessage());
              }
            });
          }
          // Settles once every bundled and user-created upsert and its store reload have settled.
          Future.join(futures).onComplete(handle -> {
            if (handle.succeeded()) {
              promise.complete();
            } else {
              promise.fail(handle.cause());
            }
          });
        } catch (Exception exception) {
          promise.fail(exception);
          LOGGER.error(exception);
        }
      } else {
        promise.fail(response.cause());
        LOGGER.warn("Failed to delete SNMP device catalog with reason: " + response.cause().getMessage());
      }
    });
    return promise.future();
  }

  /**
   * Rebuilds the trap profile collection the same way updateCatalog rebuilds catalogs. Profiles
   * with _type "1" are captured before the drop, and every file in the bundled snmp-trap-profiles
   * folder is decrypted and upserted. The store is cleared and then refilled from each upsert
   * result, and the returned future joins all writes.
   */
  private Future<Void> updateTrap() {
    Promise<Void> promise = Promise.promise();
    try {
      if (CommonUtil.traceEnabled()) {
        LOGGER.info("Deleting all duplicate entry for SNMP trap profile");
      }
      JsonArray userCreatedTraps = SNMPTrapProfileConfigStore.getStore().getItemsByValue("_type", "1");
      Bootstrap.configDBService().drop("snmp.trap.profile", response -> {
        if (response.succeeded()) {
          SNMPTrapProfileConfigStore.getStore().deleteItems(SNMPTrapProfileConfigStore.getStore().getIds());
          File folder = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "snmp-trap-profiles");
          ArrayList<Future<Void>> futures = new ArrayList<>();
          // Each file is read, decrypted and parsed on its own; every profile in it gets its own
          // promise.
          for (File file : folder.listFiles()) {
            // A file that cannot be read or parsed fails the returned future, but the loop still
            // goes on to the remaining files.
            try {
              CipherUtil cipherUtil = new CipherUtil();
              JsonArray trapProfiles = new JsonArray(cipherUtil.decrypt(FileUtils.readFileToString(file, StandardCharsets.UTF_8)));
              for (int index = 0; index < trapProfiles.size(); index++) {
                Promise<Void> reply = Promise.promise();
                futures.add(reply.future());
                JsonObject trap = trapProfiles.getJsonObject(index);
                // Bundled profiles without a _type are marked "0", matching the rule used for
                // catalogs.
                trap.put("_type", trap.getString("_type", "0"));
                Bootstrap.configDBService().upsert("snmp.trap.profile", (trap.containsKey("id") ? new JsonObject().put("field", "id").put("value", trap.getLong("id")) : null), trap, "admin", "system", handler -> {
                  if (handler.succeeded()) {
                    SNMPTrapProfileConfigStore.getStore().addItem(handler.result().getLong(0)).onComplete(async -> {
                      if (async.succeeded()) {
                        reply.complete();
                      } else {
                        LOGGER.warn(String.format("Failed to add SNMP Trap profile %s with reason %s", handler.result().getLong(0), async.cause()));
                        reply.fail(async.cause());
                      }
                    });
                  } else {
                    reply.fail(handler.cause());
                    LOGGER.warn("Trap snmp trap profile update failed: " + handler.cause().getMessage());
                  }
                });
              }
              // This loop sits inside the per-file loop, so each user-created profile is upserted
              // once for every file in the folder.
              for (int index = 0; index < userCreatedTraps.size(); index++) {
                Promise<Void> reply = Promise.promise();
                futures.add(reply.future());
                JsonObject trap = userCreatedTraps.getJsonObject(index);
                Bootstrap.configDBService().upsert("snmp.trap.profile", new JsonObject().put("field", "id").put("value", trap.getLong("id")), trap, "admin", "127.0.0.1", handler -> {
                  if (handler.succeeded()) {
                    SNMPTrapProfileConfigStore.getStore().addItem(handler.result().getLong(0)).onComplete(async -> {
                      if (async.succeeded()) {
                        LOGGER.info("User created snmp trap profile inserted");
                        reply.complete();
                      } else {
                        LOGGER.warn(String.format("Failed to insert user created snmp trap profile with reason %s", async.cause().getMessage()));
                        reply.fail(async.cause());
                      }
                    });
                  } else {
                    reply.fail(handler.cause());
                    LOGGER.warn("User created snmp trap profile update failed: " + handler.cause().getMessage());
                  }
                });
              }
            } catch (Exception exception) {
              promise.fail(exception);
              LOGGER.error(exception);
            }
          }
          // Runs after every file has been handled, joining the writes started for all of them.
          Future.join(futures).onComplete(handle -> {
            if (handle.succeeded()) {
              promise.complete();
            } else {
              promise.fail(handle.cause());
            }
          });
        } else {
          promise.fail(response.cause());
          LOGGER.warn("Failed to delete SNMP trap profile with reason: " + response.cause().getMessage());
        }
      });
    } catch (Exception exception) {
      LOGGER.error(exception);
      promise.fail(exception.getCause());
    }
    return promise.future();
  }

  /**
   * Builds lookups synchronously, so the returned future is already settled when the caller
   * attaches its handler. Example: a file entry with OID o and id 12 gives lookups o to 12.
   * Reading or decrypting errors fail the future before any SNMP reference is touched.
   */
  private Future<Void> populateSNMPDevices() {
    Promise<Void> promise = Promise.promise();
    try {
      // maps each OID to its catalog id from the bundled catalog file
      JsonArray response = new JsonArray(new CipherUtil().decrypt(FileUtils.readFileToString(new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "snmp-devices.db"))));
      // Every entry is added without filtering, so any OID present in the bundled file can be a
      // target of remapping.
      for (int index = 0; index < response.size(); index++) {
        JsonObject catalog = response.getJsonObject(index);
        lookups.put(catalog.getString("snmp.device.catalog.oid"), catalog.getLong("id"));
      }
      promise.complete();
    } catch (Exception exception) {
      promise.fail(exception.getCause());
      LOGGER.error(exception);
    }
    return promise.future();
  }

  /**
   * Sets snmp.check.retries to 2 in the object.context of network monitors that already have
   * retry.count. It writes the whole context back and reloads each monitor into the object store.
   * The result joins only the monitors that were actually updated.
   */
  private Future<Void> updateObjectConfigStore() {
    Promise<Void> promise = Promise.promise();
    ArrayList<Future<Void>> futures = new ArrayList<>();
    // The category query returns monitor ids, and each full monitor is then read from the store by
    // id.
    JsonArray ids = ObjectConfigStore.getStore().getItemsByCategory(NMSConstants.Category.NETWORK);
    for (int index = 0; index < ids.size(); index++) {
      Promise<Void> future = Promise.promise();
      try {
        JsonObject object = ObjectConfigStore.getStore().getItem(ids.getLong(index));
        // Monitors without a context, or without retry.count in it, are skipped and their promise
        // is never added to futures.
        if (object.getJsonObject("object.context") != null && object.getJsonObject("object.context").containsKey(RETRY_COUNT)) {
          futures.add(future.future());
          JsonObject context = object.getJsonObject("object.context");
          // Existing keys, retry.count included, stay as they are; only the new key is added or
          // overwritten.
          context.put(SNMP_CHECK_RETRIES, 2);
          // The entire object.context is sent as the update, replacing the stored context with the
          // modified one.
          Bootstrap.configDBService().update("object", new JsonObject().put("field", "id").put("value", object.getLong("id")), new JsonObject().put("object.context", object.getJsonObject("object.context")), "admin", "127.0.0.1", handler -> {
            if (handler.succeeded()) {
              ObjectConfigStore.getStore().updateItem(object.getLong("id")).onComplete(updateResult -> {
                if (updateResult.succeeded()) {
                  LOGGER.trace(String.format("snmp.check.retries updated successfully in monitor %s", object));
                  future.complete();
                } else {
                  LOGGER.warn(String.format("Failed to update snmp.check.retries key in monitor %s with reason %s", object, updateResult.cause()));
                  future.fail(updateResult.cause());
                }
              });
            } else {
              LOGGER.warn(String.format("Failed to update snmp.check.retries key in monitor %s with reason %s", object, handler.cause()));
              future.fail(handler.cause());
            }
          });
        }
      } catch (Exception exception) {
        // An error while reading one monitor is logged and skips only that monitor; the loop goes
        // on to the rest.
        LOGGER.error(exception);
        future.fail(exception);
      }
    }
    // With no qualifying monitors the list is empty and the returned future succeeds at once.
    Future.join(futures).onComplete(response -> {
      if (response.succeeded()) {
        promise.complete();
      } else {
        promise.fail(response.cause());
      }
    });
    return promise.future();
  }
}
