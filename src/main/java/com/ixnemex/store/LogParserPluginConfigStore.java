/*
 * Singleton config store for log parser plugins that publishes a change notification on the event
 * bus after each add, update or delete. Listeners tell the three cases apart by the notification
 * type and get the plugin id.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

public class LogParserPluginConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(LogParserPluginConfigStore.class, "store", "Log Parser Plugin Config Store");

  private static final LogParserPluginConfigStore STORE = new LogParserPluginConfigStore();

  private LogParserPluginConfigStore() {

    super("log.parser.plugin", LOGGER, true);
  }

  public static LogParserPluginConfigStore getStore() {

    return STORE;
  }

  @Override
  public Future<Void> addItem(long id) {

    // The add notification is sent from onComplete, so it goes out whether the load succeeded or
    // failed.
    return super.addItem(id).onComplete(result -> Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject()
      .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_LOG_PARSER_PLUGIN.name())
      .put("id", id)));
  }


  @Override
  public Future<Void> updateItem(long id) {

    // The item is reloaded through addItem, and the notification is typed as an update so
    // listeners can tell the two cases apart.
    return super.addItem(id).onComplete(result -> Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject()
      .put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_LOG_PARSER_PLUGIN.name())
      .put("id", id)));
  }


  @Override
  public void deleteItem(final long id) {

    // The delete notification is published only after the base removal returns.
    super.deleteItem(id);

    Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject()
      .put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_LOG_PARSER_PLUGIN.name())
      .put("id", id));
  }
}
