/*
 * Singleton config store for the mail server settings. After each successful store refresh it
 * publishes a MAIL_SERVER change notification. isConfigured checks whether the stored item names a
 * host.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

public class MailServerConfigStore extends AbstractConfigStore {
  private static final Logger LOGGER = new Logger(MailServerConfigStore.class, "store", "Mail Server Config Store");

  private static final MailServerConfigStore STORE = new MailServerConfigStore();

  private MailServerConfigStore() {

    super("mail.server", LOGGER, false);
  }

  public static MailServerConfigStore getStore() {

    return STORE;
  }


  @Override
  public Future<Void> updateStore() {

    final Promise<Void> promise = Promise.promise();

    // The notification is published only when the base refresh succeeds; on failure the cause is
    // passed on and nothing is published.
    super.updateStore().onComplete(result -> {

      if(result.succeeded()) {

        Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject()
          .put("change.notification.type", EventBusConstants.ChangeNotificationType.MAIL_SERVER.name()));

        promise.complete();

      } else {

        promise.fail(result.cause());

      }
    });

    return promise.future();
  }

  /**
   * Returns true only when an item exists and its host field is non-empty, so an item with a blank
   * host counts as not configured.
   */
  public boolean isConfigured() {

    final JsonObject item = getItem();

    return item != null && CommonUtil.isNotNullOrEmpty(item.getString("mail.server.host"));

  }
}
