/*
 * Caches token records and keeps two lookups keyed by each record's token_id: one to the store id
 * and one to the current access token. initStore and addItem fill both once the base store holds
 * the record. getItem, getUserId and deleteItem read them, and updateToken replaces the access
 * token in memory only.
 */
package com.ixnemex.store;

import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthTokenConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(AuthTokenConfigStore.class, "store", "Auth Token Config Store");

  private static final AuthTokenConfigStore STORE = new AuthTokenConfigStore();

  private final Map<String, Long> authTokens = new ConcurrentHashMap<>();

  private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

  private AuthTokenConfigStore() {
    super("token",LOGGER,false);
  }

  public static AuthTokenConfigStore getStore() {
    return STORE;
  }

  public JsonObject getItem(String authToken) {

    JsonObject item = null;

    // Requires the token in both maps; the result is a fresh object with the latest access token
    // and the stored remote.address, so after updateToken("t1","t2"), getItem("t1") carries "t2".
    if(this.authTokens.containsKey(authToken) && this.refreshTokens.containsKey(authToken)) {

      item = new JsonObject();

      var dbItem = this.items.get(this.authTokens.get(authToken));

      item.put("access.token", this.refreshTokens.get(authToken));

      item.put("remote.address", dbItem.getString("remote.address"));

    }

    return item;
  }

  public long getUserId(String accessToken){

    // An unknown token gives -1.
    var userId =CommonUtil.getLong(-1);

    if(this.authTokens.containsKey(accessToken)) {

      userId = this.items.get(this.authTokens.get(accessToken)).getLong("user.id");
    }

    return userId;
  }

  public void deleteItem(String authToken) {
    if(this.authTokens.containsKey(authToken)) {
      // Removes the id mapping and deletes the record by its store id; the access-token entry is
      // dropped even when the token was unknown.
      deleteItem(this.authTokens.remove(authToken).longValue());
    }
    this.refreshTokens.remove(authToken);
  }

  public void updateToken(String authToken, String newToken) {
    this.refreshTokens.put(authToken, newToken);
  }

  @Override
  public Future<Void> addItem(long id) {

    Promise<Void> promise = Promise.promise();

   // Unlike the other overrides, this returns its own future, which completes only after both maps
   // hold the new token.
   super.addItem(id).onComplete(event -> {

      if(event.succeeded()) {

        this.authTokens.put(items.get(id).getString("token_id"), id);

        this.refreshTokens.put(items.get(id).getString("token_id"), items.get(id).getString("access.token"));

        promise.complete();

      } else {

        promise.fail(event.cause());
      }
    });

   return promise.future();
  }

  @Override
  public Future<Void> initStore() {

    Promise<Void> promise = Promise.promise();

    try {

      super.initStore().onComplete(event -> {

        if(event.succeeded()) {

          this.items.forEach((key, value) -> {
            this.authTokens.put(value.getString("token_id"), key);

            this.refreshTokens.put(items.get(key).getString("token_id"), items.get(key).getString("access.token"));
          });

          promise.complete();

        } else {

          promise.fail(event.cause());
        }
      });

    } catch(Exception exception) {
      promise.fail(exception);

      LOGGER.error(exception);
    }

    return promise.future();
  }
}
