/*
 * Loads the log collector configuration items and keeps a separate in-memory map of status text
 * per collector id. initStore waits for the base load, then seeds the map from each item's status
 * field. getStatus and setStatus read and overwrite that map afterwards.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogCollectorConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(LogCollectorConfigStore.class, "store", "Log Collector Config Store");

  private static final LogCollectorConfigStore STORE = new LogCollectorConfigStore();

  /**
   * Collector id mapped to its last known status text.
   */
  private final Map<Long, String> statuses = new ConcurrentHashMap<>();

  private LogCollectorConfigStore() {

    super("log.collector", LOGGER, true);
  }

  public static LogCollectorConfigStore getStore() {

    return STORE;
  }

  @Override
  public Future<Void> initStore() {

    Promise<Void> promise = Promise.promise();

    super.initStore().onComplete(result -> {

      if (result.succeeded()) {

        try {

          // Only items that carry a status field are seeded; every other id reads as "Unknown"
          // until setStatus is called.
          if (!items.isEmpty()) {

            for (Map.Entry<Long, JsonObject> item : items.entrySet()) {

              String status = item.getValue().getString("log.collector.status");

              if (status != null) {

                statuses.put(item.getKey(), status);
              }
            }

          }

          promise.complete();

        } catch (Exception exception) {

          promise.fail(exception);

          LOGGER.warn("failed to init log collection config store...");

          LOGGER.error(exception);
        }

      } else {

        promise.fail(result.cause());
      }

    });


    return promise.future();
  }

  public String getStatus(long id) {
    // Ids with no recorded status return "Unknown" rather than null.
    return statuses.getOrDefault(id, "Unknown");
  }

  public void setStatus(long id, final String message) {

    // Only the in-memory map changes; the stored item keeps its original status field.
    statuses.put(id, message);

  }
}
