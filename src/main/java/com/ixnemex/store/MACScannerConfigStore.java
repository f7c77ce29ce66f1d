/*
 * Keeps MAC scanner items and two lookup indexes that map a MAC address, or an interface IP
 * address, to the device IP address. initStore reads every mac.scanner row directly from the
 * config database and rebuilds the item map and both indexes together. The add, update and
 * bulk-update overrides refresh the indexes after the base operation completes. Delete drops the
 * index entries before removing the item.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MACScannerConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(MACScannerConfigStore.class, "store", "MAC Scanner Config Store");

  /**
   * Static MAC address to device IP index, shared by the single store instance.
   */
  private static final Map<String, String> itemsByAddress = new ConcurrentHashMap<>();

  /**
   * Static interface IP to device IP index; it only holds items that have an interface address.
   */
  private static final Map<String, String> itemsByIPAddress = new ConcurrentHashMap<>();

  /**
   * Static fields initialise in textual order, so both index maps exist before this instance is
   * constructed.
   */
  private static final MACScannerConfigStore STORE = new MACScannerConfigStore();

  private MACScannerConfigStore() {

    super("mac.scanner", LOGGER, false);
  }

  public static MACScannerConfigStore getStore() {

    return STORE;
  }

  @Override
  public Future<Void> initStore() {

    final Promise<Void> promise = Promise.promise();

    try {

      // The base initStore is bypassed so that the indexes are filled in the same pass as the
      // items.
      Bootstrap.configDBService().getAll("mac.scanner", result -> {

        if (result.succeeded()) {

          // All three maps are cleared before refilling, so a repeated initialisation drops
          // entries for items that no longer exist.
          items.clear();

          itemsByAddress.clear();

          itemsByIPAddress.clear();

          if (result.result() != null && !result.result().isEmpty()) {

            for (int index = 0; index < result.result().size(); index++) {

              final JsonObject item = result.result().getJsonObject(index);

              items.put(item.getLong("id"), item);

              if (CommonUtil.debugEnabled())
                LOGGER.debug(String.format("item added %s into the store", CommonUtil.removeSensitiveFields(item,false).encodePrettily()));

              itemsByAddress.put(item.getString("mac.scanner.address"), item.getString("mac.scanner.device.ip.address"));

              if(item.getString("mac.scanner.interface.ip.address") != null) {

                itemsByIPAddress.put(item.getString("mac.scanner.interface.ip.address"), item.getString("mac.scanner.device.ip.address"));
              }
            }

          }

          promise.complete();

          LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));

        } else {

          LOGGER.fatal(String.format("failed to init store %s , reason : %s...", this.getClass().getSimpleName(), result.cause()));

          promise.fail(result.cause());
        }

      });

    } catch (Exception exception) {

      LOGGER.error(exception);

      // Only the exception message is kept in the failed future; the full exception goes to the
      // log.
      promise.fail(exception.getMessage());

    }

    return promise.future();
  }

  @Override
  public Future<Void> addItem(long id) {

    return super.addItem(id).onComplete(result -> update(id));
  }

  @Override
  public void deleteItem(long id) {

    // The item is read before the base delete because its MAC and interface addresses are needed
    // to find the index keys.
    final JsonObject item = super.getItem(id);

    itemsByAddress.remove(item.getString("mac.scanner.address"));

    if(item.getString("mac.scanner.interface.ip.address") != null) {

      itemsByIPAddress.remove(item.getString("mac.scanner.interface.ip.address"));
    }

    super.deleteItem(id);
  }

  @Override
  public Future<Void> updateItem(long id) {

    return super.updateItem(id).onComplete(result -> update(id));
  }

  @Override
  public Future<Void> updateItems(final JsonArray ids) {

    // Each id in the array goes through CommonUtil.getLong before its index entries are refreshed.
    return super.updateItems(ids).onComplete(result -> ids.forEach(id -> update(CommonUtil.getLong(id))));
  }

  /**
   * Re-reads the stored item and overwrites its index entries with the current device IP.
   */
  private void update(final long id) {

    final JsonObject item = super.getItem(id);

    itemsByAddress.put(item.getString("mac.scanner.address"), item.getString("mac.scanner.device.ip.address"));

    if(item.getString("mac.scanner.interface.ip.address") != null) {

      itemsByIPAddress.put(item.getString("mac.scanner.interface.ip.address"), item.getString("mac.scanner.device.ip.address"));
    }

  }

  /**
   * Returns null when the MAC address is not indexed.
   */
  public String getItemByMACAddress(String macAddress) {

    return itemsByAddress.getOrDefault(macAddress, null);
  }

  public String getItemByIPAddress(String ipAddress) {

    return itemsByIPAddress.getOrDefault(ipAddress, null);
  }
}
