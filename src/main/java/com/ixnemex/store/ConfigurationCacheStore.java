/*
 * Keeps, for each configuration object id, the bytes of the latest running, startup and baseline
 * backups, plus a JsonObject per id that maps operation names to states. initStore refuses to run
 * on a collector boot. Otherwise it reads every "configuration" record and runs three populate
 * calls on each, one after another (running, startup, then baseline). Each call takes the version
 * recorded on the record and fetches the matching backup rows from a per-version table. The
 * store's future completes only once every record's chain succeeds. After that, callers replace or
 * delete cached content and track operations through the remaining methods.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationCacheStore extends AbstractCacheStore {

  private static final ConfigurationCacheStore STORE = new ConfigurationCacheStore();
  private static final Logger LOGGER = new Logger(ConfigurationCacheStore.class, "store", "Configuration Cache Store");
  /**
   * Object id to content of the latest running backup.
   */
  private final Map<Integer, byte[]> recentRunningBackupRecords;
  /**
   * Object id to content of the latest startup backup.
   */
  private final Map<Integer, byte[]> recentStartUpBackupRecords;
  /**
   * Object id to content of the baseline backup.
   */
  private final Map<Integer, byte[]> recentBaselineBackupRecords;
  /**
   * Id to a JsonObject mapping each operation name to its current state string.
   */
  private final Map<Long,JsonObject> runningOperations;


  private ConfigurationCacheStore() {

    this.recentRunningBackupRecords = new ConcurrentHashMap<>();
    this.recentStartUpBackupRecords = new ConcurrentHashMap<>();
    this.recentBaselineBackupRecords = new ConcurrentHashMap<>();
    this.runningOperations = new ConcurrentHashMap<>();
  }

  public static ConfigurationCacheStore getStore() {

    return STORE;
  }

  @Override
  public Future<Void> initStore() {

    final Promise<Void> promise = Promise.promise();

    // A collector boot fails at once and loads nothing.
    if (GlobalConstants.BootstrapType.COLLECTOR == Bootstrap.bootstrapType()) {

      promise.fail("remote event processor can not init store... it must be master or default boot sequence...");
    } else {

      Bootstrap.configDBService().getAll("configuration",result->{

        if (result.succeeded()) {

          // One future per record, so that Future.all below waits for every record.
          final List<Future<Object>> futures = new ArrayList<>();
          for (int index = 0; index < result.result().size(); index++) {

            Promise<Object> init = Promise.promise();

            futures.add(init.future());

            JsonObject item = result.result().getJsonObject(index);

            // The third call passes RUNNING with baseline set, so it takes the baseline version
            // but queries the running-type table for that version. Each step starts only after the
            // previous one succeeds.
            populate(item, ConfigConstants.ConfigBackupType.RUNNING, false).compose(added -> populate(item, ConfigConstants.ConfigBackupType.STARTUP, false)).compose(added -> populate(item, ConfigConstants.ConfigBackupType.RUNNING, true)).onComplete(added -> {

              if (added.succeeded()) {
                init.complete();
                LOGGER.debug(String.format("item added %s into the store", item.encodePrettily()));
              } else {
                // A failed chain fails this record's future, which in turn fails the whole store
                // initialization.
                init.fail(added.cause().getMessage());
                LOGGER.fatal(String.format("Failed to add item in the cache store, object : %s, reason : %s", item.getString("object.name"), added.cause().getMessage()));
              }
            });
          }

          // With zero configuration records the list is empty, Future.all succeeds at once, and
          // the store completes empty.
          Future.all(futures).onComplete(added -> {

            if (added.succeeded()) {

              promise.complete();

              LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));
            } else {

              promise.fail(added.cause().getMessage());

              LOGGER.fatal(String.format("store %s initialization fail...", getClass().getSimpleName()));
            }
          });
        } else {

          LOGGER.error(result.cause());

          promise.fail(result.cause().getMessage());
        }


      });
    }

    return promise.future();
  }

  private Future<Void> populate(JsonObject item, ConfigConstants.ConfigBackupType type, boolean baseline) {

    final Promise<Void> promise = Promise.promise();

    try {

      // -1 means the record carries no usable version, so this backup type is skipped and counted
      // as success.
      final int currentVersion = getRecentVersion(item, type, baseline);

      if (currentVersion != -1) {

        // For example, version 3 queries the table named "config.result_3_" followed by the type's
        // name, filtered to rows whose config.object equals this record's.
        Bootstrap.configDBService().get(String.format("config.result_%s_%s", currentVersion, type.getName()),new JsonObject()
          .put("field","config.object")
          .put("value",item.getInteger("config.object")),result->{

          if(result.succeeded()){

            // Every row writes to the same object id key, so when several rows come back the last
            // one is what stays cached.
            for (int index = 0; index < result.result().size(); index++) {

              if (baseline) {

                this.updateRecentBaselineBackupRecords(item.getInteger("config.object"), result.result().getJsonObject(index).getBinary("config.backup.file.content"));
              } else {

                // The type picks the map only for non-baseline calls; baseline content always goes
                // to the baseline map.
                switch (type) {
                  case RUNNING -> updateRecentRunningBackupRecords(item.getInteger("config.object"), result.result().getJsonObject(index).getBinary("config.backup.file.content"));
                  case STARTUP -> updateRecentStartUpBackupRecords(item.getInteger("config.object"), result.result().getJsonObject(index).getBinary("config.backup.file.content"));
                }
              }
            }

            promise.complete();

          }else{

            promise.fail(result.cause().getMessage());

          }
        });

      } else {

        promise.complete();
      }
    } catch (Exception exception) {

      LOGGER.error(exception);

      // The promise still completes, so a bad field on one record (such as a non-integer version)
      // is logged instead of failing initStore.
      promise.complete();
    }

    return promise.future();
  }

  private int getRecentVersion(JsonObject item, ConfigConstants.ConfigBackupType type, boolean baseline) {

    // A missing version key yields -1.
    var version = switch (type) {
      case RUNNING -> item.containsKey("config.running.file.current.version") ? item.getInteger("config.running.file.current.version") : -1;
      case STARTUP -> item.containsKey("config.startup.file.current.version") ? item.getInteger("config.startup.file.current.version") : -1;
    };

    if (baseline) {

      // For baseline calls the type's version is replaced. A missing baseline version, or one
      // equal to 0, gives -1, so populate skips the fetch.
      version = (item.containsKey("config.backup.file.baseline.version") && item.getInteger("config.backup.file.baseline.version") != 0) ? item.getInteger("config.backup.file.baseline.version") : -1;
    }

    return version;
  }

  public byte[] getRecentRunningBackupRecords(final int objectId) {

    // Returns null when nothing is cached for this object.
    return this.recentRunningBackupRecords.get(objectId);
  }

  public byte[] getRecentStartUpBackupRecords(final int objectId) {

    return this.recentStartUpBackupRecords.get(objectId);
  }

  public byte[] getRecentBaselineBackupRecords(final int objectId) {

    return this.recentBaselineBackupRecords.get(objectId);
  }

  public void updateRecentRunningBackupRecords(final int objectId, final byte[] bytes) {

    this.recentRunningBackupRecords.put(objectId, bytes);
  }

  public void updateRecentStartUpBackupRecords(final int objectId, final byte[] bytes) {

    this.recentStartUpBackupRecords.put(objectId, bytes);
  }

  public void updateRecentBaselineBackupRecords(final int objectId, final byte[] bytes) {

    this.recentBaselineBackupRecords.put(objectId, bytes);
  }

  /**
   * Clears all three backup caches for the object; the operation map is left alone.
   */
  public void delete(final int objectId) {

    this.recentRunningBackupRecords.remove(objectId);
    this.recentStartUpBackupRecords.remove(objectId);
    this.recentBaselineBackupRecords.remove(objectId);
  }

  public void deleteBaselineRecords(final int objectId) {

    this.recentBaselineBackupRecords.remove(objectId);
  }

  public JsonObject getRunningOperation(final long id) {

    // Returns null when no operation has been recorded for this id.
    return this.runningOperations.getOrDefault(id,null);
  }

  public void startOperation(final long id, final ConfigConstants.ConfigOperation type) {

    final String state;

    // Names are compared ignoring case. UPGRADE starts in the IN_QUEUE state, and every other
    // operation starts as "Running".
    if(type.getName().equalsIgnoreCase(ConfigConstants.ConfigOperation.UPGRADE.getName())){

      state = ConfigConstants.ConfigOperationState.IN_QUEUE.getName();
    }else{

      state = "Running";
    }

    // The existing JsonObject is changed in place, so other operations already tracked for the id
    // are kept. For example, id 7 running a backup and then an upgrade holds both names in one
    // object.
    if (this.runningOperations.containsKey(id)) {

      this.runningOperations.get(id).put(type.getName(),state);
    } else {

      this.runningOperations.put(id, new JsonObject().put(type.getName(),state));
    }
  }

  public void completeOperation(long id, ConfigConstants.ConfigOperation type) {

    if (this.runningOperations.containsKey(id)) {

      // Removes only this operation's name. The id's entry stays, even when it is empty, until
      // removeOperation is called.
      this.runningOperations.get(id).remove(type.getName());
    }
  }

  public void updateOperation(long id, ConfigConstants.ConfigOperation type,String state) {

    // Unlike completeOperation, this creates the id's entry when it is absent.
    if (this.runningOperations.containsKey(id)) {

      this.runningOperations.get(id).put(type.getName(),state);
    }else{

      this.runningOperations.put(id, new JsonObject().put(type.getName(),state));
    }
  }

  public void removeOperation(long id) {

    // Drops every tracked operation for the id at once.
    this.runningOperations.remove(id);
  }


}
