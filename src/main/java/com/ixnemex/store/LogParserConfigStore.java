/*
 * Singleton config store for log parser items. It loads default log formats once the base items
 * are in. Adding or deleting a parser publishes a change notification on the event bus. It also
 * hands out the next free plugin id for a new parser.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.log.LogPatternDetector;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

public class LogParserConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(LogParserConfigStore.class, "store", "Log Parser Config Store");

  private static final LogParserConfigStore STORE = new LogParserConfigStore();

  private LogParserConfigStore() {

    super("log.parser", LOGGER, true);
  }

  public static LogParserConfigStore getStore() {

    return STORE;
  }

  @Override
  public Future<Void> initStore() {

    Promise<Void> promise = Promise.promise();

    super.initStore().onComplete(result -> {

      if (result.succeeded()) {

        try {

          // Default formats are loaded only after the base load succeeds, so a failed item load
          // skips them.
          LogPatternDetector.loadDefaultFormats();

          promise.complete();

        } catch (Exception exception) {

          promise.fail(exception);

          LOGGER.warn("failed to init log parser config store...");

          LOGGER.error(exception);
        }

      } else {

        promise.fail(result.cause());
      }

    });

    return promise.future();
  }

  /**
   * Stores the given JSON directly, without a database read, and ignores a null item without
   * publishing anything.
   */
  @Override
  public void addItem(long id, JsonObject item) {

    if (item != null) {

      items.put(id,item);

      // publish delivers to every consumer of the address, so each listener learns about the new
      // parser.
      Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject()
        .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_LOG_PARSER.name())
        .put("id", id));

    }
  }

  @Override
  public void deleteItem(final long id) {

    // The item is removed before the notification goes out, so listeners that look up the id no
    // longer find it.
    super.deleteItem(id);

    Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject()
      .put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_LOG_PARSER.name())
      .put("id", id));
  }

  /**
   * generate plugin id for parser.
   *
   * @return int - plugin id.
   */
  public int generatePluginId() {

    // Returns one more than the largest plugin.id among stored parsers, or 600500 when the store
    // is empty; for example, stored ids 600500 and 600503 yield 600504.
    return (!getItems().isEmpty()) ? getItems().stream().mapToInt(item -> JsonObject.mapFrom(item).getInteger("plugin.id")).max().getAsInt() + 1 : 600500;
  }

}
