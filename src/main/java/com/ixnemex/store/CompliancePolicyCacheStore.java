/*
 * Caches, per compliance policy, object and rule, the last scan status and last scan timestamp,
 * plus a count per id of active items. initStore calls loadItems, which fills the two scan maps
 * from the tbl_compliance_trail table only when compliance is licensed. After that, callers read
 * and overwrite entries through the getters and updaters. All three maps are concurrent and are
 * shared through the single instance that getStore returns.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompliancePolicyCacheStore extends AbstractCacheStore {

  private static final CompliancePolicyCacheStore STORE = new CompliancePolicyCacheStore();
  private static final Logger LOGGER = new Logger(CompliancePolicyCacheStore.class, "store", "Compliance Policy Cache Store");
  /**
   * Key is policy id, object id and rule id joined by the separator string; value is the last scan
   * timestamp.
   */
  private final Map<String, Long> itemsByTick;
  /**
   * Same key format as itemsByTick; value is the last scan status.
   */
  private final Map<String, Integer> itemsByStatus;
  /**
   * Active-item count per id; getItem reads a missing id as -1.
   */
  private final Map<Long, Integer> activeItems;


  private CompliancePolicyCacheStore() {

    this.itemsByTick = new ConcurrentHashMap<>();
    this.itemsByStatus = new ConcurrentHashMap<>();
    this.activeItems = new ConcurrentHashMap<>();
  }

  public static CompliancePolicyCacheStore getStore() {

    return STORE;
  }

  @Override
  public Future<Void> initStore() {

    final Promise<Void> promise = Promise.promise();

    loadItems();

    promise.complete();

    LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));

    return promise.future();
  }

  private void loadItems() {
    // When compliance is not licensed nothing is loaded, and both scan maps start empty.
    if (LicenseUtil.COMPLIANCE_ENABLED.get()) {

      Bootstrap.complianceDBService().get("tbl_compliance_trail",
        new JsonObject()
          .put("transform", false)
          .put("query", "SELECT compliance_policy_id, object_id, compliance_rule_id, current_scan_timestamp, current_scan_status FROM tbl_compliance_trail"),result -> {


          if(result.succeeded() && result.result() != null){

            final JsonArray trails = result.result().getJsonArray("result");

            for (int index = 0; index < trails.size(); index++) {
              JsonObject trail = trails.getJsonObject(index);

              // Builds the key in the same order the getters and updaters use. For example, policy
              // 5, object 12 and rule 3 give "5", separator, "12", separator, "3", so later
              // lookups hit these entries.
              itemsByStatus.put(trail.getLong("compliance.policy.id") + "\u00a1\u00b0" + trail.getLong("object.id")+ "\u00a1\u00b0" + trail.getLong("compliance.rule.id"),trail.getInteger("current.scan.status"));

              itemsByTick.put(trail.getLong("compliance.policy.id") + "\u00a1\u00b0" + trail.getLong("object.id")+ "\u00a1\u00b0" + trail.getLong("compliance.rule.id"),trail.getLong("current.scan.timestamp"));
            }
          }else{
            // Logs the nested cause of the failed query; the maps are left as they were.
            LOGGER.error(result.cause().getCause());
          }


        });

    }
  }

  public Integer getLastScanStatus(long compliancePolicyId, int objectId, long ruleId) {

    // Returns null, not a default status, when no scan has been recorded for this key.
    return itemsByStatus.getOrDefault(compliancePolicyId + "\u00a1\u00b0" + objectId + "\u00a1\u00b0" + ruleId,null);
  }

  public void updateLastScanStatus(long compliancePolicyId, int objectId, long ruleId,int value) {

    this.itemsByStatus.put(compliancePolicyId + "\u00a1\u00b0" + objectId + "\u00a1\u00b0" + ruleId,value);
  }

  public long getLastScanTimestamp(long compliancePolicyId, int objectId, long ruleId) {

    // Returns -1 when no timestamp has been recorded for this key.
    return itemsByTick.getOrDefault(compliancePolicyId + "\u00a1\u00b0" + objectId + "\u00a1\u00b0" + ruleId,-1L);
  }

  public void updateLastScanTimestamp(long compliancePolicyId, int objectId, long ruleId,long value) {

    itemsByTick.put(compliancePolicyId + "\u00a1\u00b0" + objectId + "\u00a1\u00b0" + ruleId,value);
  }

  public void deleteItem(final long id) {

    // keys start with the compliance policy id
    this.itemsByTick.keySet().removeIf(key -> CommonUtil.getLong(key.split("\u00a1\u00b0")[0]) == id);

    // Removing through keySet drops the entries from the map itself. The first split segment is
    // compared as a number, so id 5 removes keys starting "5" but not keys starting "50".
    this.itemsByStatus.keySet().removeIf(key -> CommonUtil.getLong(key.split("\u00a1\u00b0")[0]) == id);

  }

  public Integer getItem(final long id) {

    // -1 means the id is not tracked.
    return  activeItems.getOrDefault(id,-1);
  }

  public void complete(final long id) {

    // After removal, getItem returns -1 for this id.
    this.activeItems.remove(id);
  }

  public void updateItem(final long id, final Integer count) {

    this.activeItems.put(id, count);
  }
}
