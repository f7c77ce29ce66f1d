/*
 * Keeps the flow sampling rate records in memory and also keeps a lookup of custom sampling rates
 * for each interface, keyed by event source and interface index. initStore fills both the
 * inherited items map and this lookup from the config database. addItem and updateItem keep the
 * lookup in step with each record they store. getSamplingRate reads only the lookup, so any rate
 * set outside these methods stays invisible to it.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlowSamplingRateConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(FlowSamplingRateConfigStore.class, "store", "Flow Sampling Rate Config Store");

  private static final FlowSamplingRateConfigStore STORE = new FlowSamplingRateConfigStore();

  /**
   * Holds only records whose interface.custom.sampling.rate is non-null, under the key
   * event.source + "``||``" + interface.index; for example source "src1" and interface "3" give
   * "src1``||``3".
   */
  private final Map<String, Integer> samplingRates = new ConcurrentHashMap<>(); // Provision sampling rate for individual interface

  private FlowSamplingRateConfigStore() {
    super("flow.sampling.rate", LOGGER, true);
  }

  public static FlowSamplingRateConfigStore getStore() {
    return STORE;
  }

  @Override
  public Future<Void> initStore() {

    Promise<Void> promise = Promise.promise();

    // On a collector boot the promise fails at once and nothing is loaded from the database.
    if (GlobalConstants.BootstrapType.COLLECTOR == Bootstrap.bootstrapType()) {

      promise.fail("remote event processor can not init store... it must be master or default boot sequence...");
    } else {
      // initialise the store with database collection.

      Bootstrap.configDBService().getAll("flow.sampling.rate", result -> {

        if (result.succeeded()) {

          for (int index = 0; index < result.result().size(); index++) {

            final JsonObject item = result.result().getJsonObject(index);

            // Every record goes into the inherited items map by id, whether or not it carries a
            // custom rate.
            items.put(item.getLong("id"), item);
            // eventSource``||``interface.index: samplingRate
            if (item.getInteger("interface.custom.sampling.rate") != null) {
              samplingRates.put(item.getString("event.source") + "``||``" + item.getString("interface.index"), item.getInteger("interface.custom.sampling.rate"));
            }

            if (CommonUtil.debugEnabled()) {
              LOGGER.debug(String.format("item added %s into the store", CommonUtil.removeSensitiveFields(item, false).encodePrettily()));
            }
          }

          promise.complete();

          LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));
        } else {

          LOGGER.fatal(String.format("failed to init store %s , reason : %s...", this.getClass().getSimpleName(), result.cause()));

          promise.fail(result.cause());
        }
      });
    }

    return promise.future();
  }

  @Override
  public Future<Void> updateItem(long id) {

    // The callback runs once the base update completes, whether it succeeded or failed, and reads
    // the record back from items. When the rate is now absent the key is removed so that an old
    // rate does not keep applying.
    return super.updateItem(id).onComplete(result->{
      final JsonObject item = items.get(id);
      if (item.getInteger("interface.custom.sampling.rate") != null) {
        samplingRates.put(item.getString("event.source") + "``||``" + item.getString("interface.index"), item.getInteger("interface.custom.sampling.rate"));
      } else {
        samplingRates.remove(item.getString("event.source") + "``||``" + item.getString("interface.index"));
      }
    });
  }

  @Override
  public void addItem(long id, JsonObject item) {
    // Add item to the store map
    if (item != null) {
      items.put(id, item);
      // Same rule as updateItem: put when the rate is present, remove when it is absent; a null
      // item is ignored entirely.
      if (item.getInteger("interface.custom.sampling.rate") != null) {
        samplingRates.put(item.getString("event.source") + "``||``" + item.getString("interface.index"), item.getInteger("interface.custom.sampling.rate"));
      } else {
        samplingRates.remove(item.getString("event.source") + "``||``" + item.getString("interface.index"));
      }
    }

  }

  public Integer getSamplingRate(final String key) {

    // Returns null for an unknown key, so callers must build the key in exactly the
    // "source``||``index" form.
    return samplingRates.getOrDefault(key, null);
  }
}
