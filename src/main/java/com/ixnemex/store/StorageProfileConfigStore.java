/*
 * Holds the storage profile records from the config database in one shared instance, keyed by id.
 * initStore asks the config DB service for every "storage.profile" row and completes its future
 * only from the load callback, so callers must wait on that future before reading items. The
 * constructor gives the base class two references that name a storage profile by value: a
 * configuration property and a backup profile property. Two fixed ids get a local directory path
 * put into their context while loading.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

public class StorageProfileConfigStore extends AbstractConfigStore {
  private static final Logger LOGGER = new Logger(StorageProfileConfigStore.class, "store", "Storage Profile Config Store");

  private static final StorageProfileConfigStore STORE = new StorageProfileConfigStore();

  private StorageProfileConfigStore() {
    // Each map names the referring entity, its property, the store that holds it, and the VALUE
    // reference type; the other arguments go to the base class as they are.
    super("storage.profile", LOGGER, false, List.of(Map.of("ref.entity", APIConstants.Entity.CONFIGURATION, "ref.entity.prop", "config.storage.profile",
                                                           "ref.entity.store", AbstractConfigStore.ConfigStore.CONFIGURATION, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.VALUE),
                                                    Map.of("ref.entity", APIConstants.Entity.BACKUP_PROFILE, "ref.entity.prop", "backup.storage.profile",
                                                           "ref.entity.store", AbstractConfigStore.ConfigStore.BACKUP_PROFILE, "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.VALUE)));
  }

  public static StorageProfileConfigStore getStore() {
    return STORE;
  }

  @Override
  public Future<Void> initStore() {
    var promise = Promise.<Void>promise();

    // Only exceptions thrown while making the call are caught here; a failed load reaches
    // onItemsLoaded through the handler instead.
    try {
      Bootstrap.configDBService().getAll("storage.profile", handler -> onItemsLoaded(promise, handler));
    } catch (Exception exception) {
      LOGGER.error(exception);

      // Failing with the message text alone means callers see a new throwable, not the original
      // exception type.
      promise.fail(exception.getMessage());
    }

    return promise.future();
  }

  private void onItemsLoaded(Promise<Void> promise, AsyncResult<JsonArray> handler) {
    if (handler.succeeded()) {
      // Clearing happens only on success, so a reload replaces the old contents; a failed load
      // leaves the earlier items in place.
      items.clear();

      // A null or empty result still completes the promise, leaving the store empty.
      if (handler.result() != null && !handler.result().isEmpty()) {
        for (int index = 0; index < handler.result().size(); index ++) {
          var item = handler.result().getJsonObject(index);

          // built-in local backup profiles point to directories under the current working directory
          if(item.getLong("id").equals(GlobalConstants.DEFAULT_ID)){

            // This overwrites any stored context for this id; with CURRENT_DIR "/opt/app" and
            // separator "/", the path becomes "/opt/app/CONFIG-DB-BACKUP-LOCAL".
            item.put("storage.profile.context", new JsonObject().put("path", GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "CONFIG-DB-BACKUP-LOCAL"));
          } else if (item.getLong("id").equals(10000000000002L)) {

            item.put("storage.profile.context", new JsonObject().put("path", GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "REPORT-DB-BACKUP-LOCAL"));
          }

          // If two rows share an id, the later one replaces the earlier one.
          items.put(item.getLong("id"), item);

          if (CommonUtil.debugEnabled()) {
            LOGGER.debug(String.format("item added %s into the store", CommonUtil.removeSensitiveFields(item, false).encodePrettily()));
          }
        }
      }

      // Completion comes before the info log, so waiters may resume before the message is written.
      promise.complete();

      LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));
    } else {
      LOGGER.fatal(String.format("failed to init store %s , reason : %s...", getClass().getSimpleName(), handler.cause()));

      // The original cause goes to the caller unchanged.
      promise.fail(handler.cause());
    }
  }
}
