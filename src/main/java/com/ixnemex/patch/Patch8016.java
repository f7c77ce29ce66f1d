/*
 * Applies the 8.0.16 credential changes as two asynchronous steps that doPatch starts together and
 * waits on with Future.join. One step adds an authorization-code grant type to HTTP credential
 * profiles that use OAuth. The other moves the SERVICEOPS integration's credentials into a new
 * OAuth credential profile with the password grant and links it from the integration. Each write
 * goes to Bootstrap.configDBService first, then the matching config store reloads or adds the item
 * by id.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.integration.IntegrationConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Patch8016 implements Patch {

  private static final Logger LOGGER = new Logger(Patch8016.class, "patch", "Patch 8.0.16");
  private static final String VERSION = "8.0.16";

  @Override
  public String getVersion() {
    return VERSION;
  }

  @Override
  public Future<Void> doPatch() {

    final Promise<Void> promise = Promise.promise();

    List<Future<Void>> futures = new ArrayList<>();
    LOGGER.info("executing patch " + VERSION);

    futures.add(updateOAuthCredentialProfiles());

    futures.add(executeServiceOpsPatch());

    // The patch fails if either step fails, but only after both have settled; no store is
    // reinitialised afterwards.
    Future.join(futures).onComplete(handler -> {
      if (handler.succeeded()) {
        promise.complete();
        LOGGER.info("successfully executed patch " + VERSION);
      } else {
        promise.fail(handler.cause());
        LOGGER.error(handler.cause());
      }
    });

    return promise.future();
  }

  /**
   * Sets the authorization-code grant type on every HTTP credential profile that uses OAuth.
   * Protocol and authentication type are compared without regard to case, and any grant.type
   * already on a matching profile is overwritten. Profiles that do not match are neither changed
   * nor written.
   */
  private Future<Void> updateOAuthCredentialProfiles() {

    Promise<Void> promise = Promise.promise();

    try {

      JsonArray items = CredentialProfileConfigStore.getStore().getItems();

      List<Future<Void>> futures = new ArrayList<>();

      for (int i = 0; i < items.size(); i++) {

        JsonObject item = items.getJsonObject(i);

        boolean isPatched = false;

        if(item.containsKey("credential.profile.protocol") && NMSConstants.Protocol.HTTP_HTTPS.getName().equalsIgnoreCase(item.getString("credential.profile.protocol")) && item.getJsonObject("credential.profile.context").containsKey("authentication.type") && NMSConstants.AuthenticationType.OAUTH.getName().equalsIgnoreCase(item.getJsonObject("credential.profile.context").getString("authentication.type"))){

         isPatched = true;
         item.getJsonObject("credential.profile.context").put("grant.type", NMSConstants.OAuthGrantType.AUTHORIZATION_CODE.getName());

        }

        // Each matching profile adds one promise, completed only after both the database update
        // and the store reload succeed.
        if(isPatched){

        var future = Promise.<Void>promise();

        futures.add(future.future());


          Bootstrap.configDBService().update("credential.profile", new JsonObject()
              .put("field", "id")
              .put("value", item.getLong("id")),
            item, "admin",
            "system",
            handler -> {
              if (handler.succeeded()) {
                CredentialProfileConfigStore.getStore().updateItem(item.getLong("id")).onComplete(updateHandler -> {
                  if (updateHandler.succeeded()) {

                    LOGGER.info(String.format("updated Credential Profile : %s : item: %s", handler.result(),
                      item.getLong("id")));

                    future.complete();
                  } else {
                    future.fail(updateHandler.cause());
                  }
                });

              } else {
                future.fail(handler.cause());
              }
            });
        }
      }

      // With no matching profile the list is empty and this step succeeds at once.
      Future.join(futures)
        .onComplete(handler -> {

          if (handler.succeeded()) {

            LOGGER.info("Credential profile updated successfully!");

            promise.complete();

          } else {

            LOGGER.info("Failed to update Credential profile : " + handler.cause());

            promise.fail(handler.cause());
          }
        });

    } catch (Exception ex) {
      LOGGER.error(ex);
      promise.fail(ex);
    }

    return promise.future();
  }

  /**
   * Moves username, password, client.id and client.secret from the SERVICEOPS integration context
   * into a new HTTP credential profile using OAuth with the password grant, then links the profile
   * id from the integration. The check below skips contexts that already hold
   * integration.credential.profile, so a second run changes nothing.
   */
  private Future<Void> executeServiceOpsPatch() {

    Promise<Void> promise = Promise.promise();

    try {
      JsonObject integration =
        IntegrationConfigStore.getStore().getItem(IntegrationConstants.IntegrationId.SERVICEOPS.getName());

      JsonObject profileObject = new JsonObject();

      if (integration.containsKey("integration.context") && integration.getJsonObject("integration.context") != null && !integration.getJsonObject("integration.context").isEmpty() && integration.getJsonObject("integration.context").containsKey("target") && CommonUtil.isNotNullOrEmpty(integration.getJsonObject("integration.context").getString("target")) && !integration.getJsonObject("integration.context").containsKey("integration.credential.profile")) {
        // Each missing value is stored in the profile as an empty string.
        profileObject.put("credential.profile.name", "ServiceOps Credential Profile").put("credential.profile.protocol", NMSConstants.Protocol.HTTP_HTTPS.getName()).put("credential.profile.context", new JsonObject().put("authentication.type", NMSConstants.AuthenticationType.OAUTH.getName()).put("grant.type", NMSConstants.OAuthGrantType.PASSWORD.getName()).put("username", integration.getJsonObject("integration.context").getString("username", "")).put("password", integration.getJsonObject("integration.context").getString("password", "")).put("client.id", integration.getJsonObject("integration.context").getString("client.id", "")).put("client.secret", integration.getJsonObject("integration.context").getString("client.secret", "")));

        // These removals only change the in-memory context; the integration record is written
        // after the profile is saved and its id is known.
        integration.getJsonObject("integration.context").remove("username");

        integration.getJsonObject("integration.context").remove("password");

        integration.getJsonObject("integration.context").remove("client.id");

        integration.getJsonObject("integration.context").remove("client.secret");

        Bootstrap.configDBService().save("credential.profile", profileObject, "admin", "system",
          response -> {

            if (response.succeeded()) {

              // The profile enters the credential store before the integration is linked to it.
              CredentialProfileConfigStore.getStore().addItem(response.result()).onComplete(handler -> {

                if (handler.succeeded()) {

                  LOGGER.info(String.format("updated Credential Profile : %s : profile name: %s", response.result(),
                    CredentialProfileConfigStore.getStore().getItem(response.result()).getString("credential.profile.name")));

                  integration.getJsonObject("integration.context")
                    .put("integration.credential.profile", response.result());

                  // The updated integration replaces the stored record by id, and
                  // IntegrationConfigStore then reloads it.
                  Bootstrap.configDBService.update("integration", new JsonObject()
                    .put("field", "id")
                    .put("value", integration.getLong("id")), integration, "admin", "system", result -> {
                    if (result.succeeded()) {

                      IntegrationConfigStore.getStore().updateItem(integration.getLong("id")).onComplete(asyncResponse -> {
                        if (asyncResponse.succeeded()) {
                          LOGGER.info(String.format("updated ServiceOps integration Configuration : %s", integration.getLong("id")));

                          promise.complete();

                        } else {
                          LOGGER.warn(asyncResponse.cause().getMessage());
                          promise.fail(asyncResponse.cause());
                        }
                      });

                    } else {
                      LOGGER.warn(String.format("failed to update ServiceOps integration Configuration : %s because of : %s ", integration.getLong("id"), result.cause()));
                      promise.fail(result.cause());
                    }

                  });


                } else {
                  promise.fail(handler.cause());
                }

              });

            } else {
              promise.fail(response.cause());
            }
          });

      } else {
        // A context that fails the check has nothing to move, so the step succeeds.
        promise.complete();
      }
    } catch (Exception ex) {
      LOGGER.error(ex);
      promise.fail(ex);
    }

    return promise.future();
  }
}
