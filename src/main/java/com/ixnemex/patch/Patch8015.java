/*
 * Applies the one-time 8.0.15 configuration migration by running four independent updates at once.
 * The updates cover topology schedulers, monitor names, the ServiceNow integration's credentials
 * and integration profile categories. Each changed record is first written through the config
 * database service, and then the matching in-memory store is refreshed for that id. Each update's
 * promise settles only after both steps. doPatch waits for all four and, if every one succeeds,
 * reinitialises the object store before reporting success; any failure fails the whole patch.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.integration.IntegrationConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.store.IntegrationProfileConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Patch8015 implements Patch {

  private static final Logger LOGGER = new Logger(Patch8015.class, "patch", "Patch 8.0.15");
  private static final String VERSION = "8.0.15";

  @Override
  public String getVersion() {
    return VERSION;
  }

  /**
   * The four updates are started together rather than in sequence. They write to separate tables
   * (scheduler, object, credential profile plus integration, and integration profile), so no order
   * between them is required.
   */
  @Override
  public Future<Void> doPatch() {

    final Promise<Void> promise = Promise.promise();

    List<Future<Void>> futures = new ArrayList<>();
    LOGGER.info("executing patch " + VERSION);

    futures.add(updateTopologySchedulers());

    futures.add(updateMonitorNames());

    futures.add(executeServiceNowPatch());

    futures.add(executeIntegrationProfilePatch());

    // Future.join waits until every update has finished, even after one fails, so the patch result
    // is reported only once all writes have settled.
    Future.join(futures).onComplete(handler -> {
      if (handler.succeeded()) {
        // The object store is reloaded only after all updates succeed, so the patch promise
        // completes only when this reload also succeeds.
        ObjectConfigStore.getStore().initStore().onComplete(replyHandler -> {
          if (replyHandler.succeeded()) {
            promise.complete();
            LOGGER.info("successfully executed patch " + VERSION);
          } else {
            promise.fail(replyHandler.cause());
            LOGGER.error(replyHandler.cause());
          }
        });
      } else {
        promise.fail(handler.cause());
        LOGGER.error(handler.cause());
      }
    });

    return promise.future();
  }

  /**
   * Copies each topology scheduler's exclude targets and exclude type into the filter-target
   * fields, keeping the old keys. For example, an exclude type resolving to a filter type named X
   * gives a filter target type of "exclude-X". Schedulers without a non-empty exclude-target list
   * are left alone.
   */
  private Future<Void> updateTopologySchedulers() {

    Promise<Void> promise = Promise.promise();

    try {

      // The result is read below with getLong(i), so each entry is used as a scheduler id for
      // getItem.
      JsonArray schedulers = SchedulerConfigStore.getStore().flatItems("scheduler.job.type", JobScheduler.JobType.TOPOLOGY.getName(), "id");

      List<Future<Void>> futures = new ArrayList<>();

      for (int i = 0; i < schedulers.size(); i++) {
        // An exception for one scheduler is only logged, so the loop continues with the rest and
        // that scheduler does not fail the patch.
        try {
          // the default scheduler is left unchanged
          if (!Objects.equals(schedulers.getLong(i), 10000000000012L)) {

            JsonObject scheduler = SchedulerConfigStore.getStore().getItem(schedulers.getLong(i));

            // The checks short-circuit in order, so the nested context is only read after its key
            // is known to be present.
            if (scheduler.containsKey("scheduler.context") && scheduler.getJsonObject("scheduler.context")
              .containsKey("topology.plugin.exclude.targets") && CommonUtil.isNotNullOrEmpty(
              scheduler.getJsonObject("scheduler.context").getJsonArray("topology.plugin.exclude.targets"))) {

              JsonObject context = scheduler.getJsonObject("scheduler.context");

              var future = Promise.<Void>promise();

              // Only the context object is changed here; it becomes the sole field sent in the
              // database update below.
              context.put("topology.plugin.filter.targets", context.getJsonArray("topology.plugin.exclude.targets"))
                .put("topology.plugin.filter.target.type",
                  "exclude-" + NMSConstants.TopologyFilterType.valueOfName(
                    context.getString("topology.plugin.exclude.target.type")).getName());

              // The future is registered before the asynchronous update starts, so the join below
              // also waits for this scheduler.
              futures.add(future.future());

              Bootstrap.configDBService().update("scheduler", new JsonObject()
                  .put("field", "id")
                  .put("value", scheduler.getLong("id")),
                new JsonObject().put("scheduler.context", context), "admin",
                "127.0.0.1",
                handler -> {
                  if (handler.succeeded()) {
                    // The store entry is refreshed by id only after the database write succeeds,
                    // so memory never runs ahead of the database.
                    SchedulerConfigStore.getStore().updateItem(scheduler.getLong("id")).onComplete(updateHandler -> {
                      if (updateHandler.succeeded()) {
                        LOGGER.info(String.format("item updated successfully for scheduler %s", scheduler));
                        future.complete();
                      } else {
                        LOGGER.warn(String.format("Failed to update scheduler for %s with reason %s", scheduler, updateHandler.cause()));
                        future.fail(updateHandler.cause());
                      }
                    });

                  } else {
                    LOGGER.error(handler.cause());
                    future.fail(handler.cause());
                  }

                });

            }
          }

        } catch (Exception ex) {
          LOGGER.error(ex);
        }

      }

      // When no scheduler qualifies the list is empty, and the join then completes successfully at
      // once.
      Future.join(futures).onComplete(handler -> {

        if (handler.succeeded()) {
          LOGGER.info("topology scheduler updated successfully!");
          promise.complete();

        } else {
          LOGGER.info("Failed to update topology schedulers : " + handler.cause());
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
   * Walks all objects in store order. Service-check objects take their target as their name. A
   * name already seen earlier in the walk gets the object id appended. For example, a second
   * object named "web" with id 42 becomes "web(42)". Only objects whose name changed are written
   * back. An object with no category throws inside the loop, and the outer catch then fails this
   * update.
   */
  private Future<Void> updateMonitorNames() {

    Promise<Void> promise = Promise.promise();

    try {

      JsonArray items = ObjectConfigStore.getStore().getItems();

      // Compares names exactly, so names that differ only in letter case are not treated as
      // duplicates.
      Set<String> names = new HashSet<>();

      List<Future<Void>> futures = new ArrayList<>();

      // A null or empty store skips the loop, leaving an empty future list whose join completes
      // successfully.
      if (items != null && !items.isEmpty()) {

        for (int i = 0; i < items.size(); i++) {

          JsonObject item = items.getJsonObject(i);

          boolean isUpdated = false;

          String name = item.getString("object.name");

          if (item.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName())) {
            name = item.getString("object.target");
            isUpdated = true;
          }

          // duplicate names get the object id appended
          if (names.contains(name)) {

            name += "(" + CommonUtil.getString(item.getLong("id")) + ")";

            isUpdated = true;

          }

          // The name is put back even when unchanged, but only updated items are persisted.
          item.put("object.name", name);

          // The final name is recorded, including any id suffix, so later objects are checked
          // against the names actually kept.
          names.add(name);

          if (isUpdated) {

            var future = Promise.<Void>promise();

            futures.add(future.future());

            // The whole object, not just the changed field, is sent as the update document for
            // this id.
            Bootstrap.configDBService().update("object", new JsonObject()
                .put("field", "id")
                .put("value", item.getLong("id")),
              item, "admin",
              "127.0.0.1",
              handler -> {
                if (handler.succeeded()) {

                  ObjectConfigStore.getStore().updateItem(item.getLong("id")).onComplete(updateHandler -> {

                    try {
                      if (updateHandler.succeeded()) {
                        LOGGER.info(String.format("object having target %s updated successfully", item.getString("object.target")));
                        future.complete();
                      } else {
                        LOGGER.warn(String.format("Failed to update object having target %s, possible reason : %s", item.getString("object.target"), updateHandler.cause().getMessage()));
                        future.fail(updateHandler.cause());
                      }
                    } catch (Exception ex) {
                      LOGGER.error(ex);
                      LOGGER.warn("exception occurred while updating object target : " + item.getString("object.target"));
                      future.fail(ex.getCause());
                    }

                  });
                } else {
                  LOGGER.error(handler.cause());
                  LOGGER.warn("exception occurred while updating object target : " + item.getString("object.target"));
                  future.fail(handler.cause());
                }
              });

          }
        }
      }

      Future.join(futures).onComplete(handler -> {

        if (handler.succeeded()) {
          LOGGER.info("update monitor names updated successfully!");

          promise.complete();

        } else {
          LOGGER.info("Failed to update monitor names : " + handler.cause());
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
   * Moves the ServiceNow integration's username and password into a new basic-auth HTTP/HTTPS
   * credential profile and links the profile's id into the integration context. The migration runs
   * only when the context is non-empty, has a non-empty target and has no credential profile yet.
   * A rerun after success therefore does nothing. A missing username or password becomes an empty
   * string in the profile.
   */
  private Future<Void> executeServiceNowPatch() {

    Promise<Void> promise = Promise.promise();

    try {
      JsonObject integration =
        IntegrationConfigStore.getStore().getItem(IntegrationConstants.IntegrationId.SERVICENOW.getName());

      JsonObject profileObject = new JsonObject();

      if (integration.containsKey("integration.context") && integration.getJsonObject("integration.context") != null && !integration.getJsonObject("integration.context").isEmpty() && integration.getJsonObject("integration.context").containsKey("target") && CommonUtil.isNotNullOrEmpty(integration.getJsonObject("integration.context").getString("target")) && !integration.getJsonObject("integration.context").containsKey("integration.credential.profile")) {

        profileObject.put("credential.profile.name", "ServiceNow Credential Profile").put("credential.profile.protocol", NMSConstants.Protocol.HTTP_HTTPS.getName()).put("credential.profile.context", new JsonObject().put("authentication.type", NMSConstants.AuthenticationType.BASIC.getName()).put("username", integration.getJsonObject("integration.context").getString("username", "")).put("password", integration.getJsonObject("integration.context").getString("password", "")));

        // The plain credentials are taken out of the integration context, so they are stored only
        // in the new credential profile.
        integration.getJsonObject("integration.context").remove("username");

        integration.getJsonObject("integration.context").remove("password");


        // On success, response.result() is the new profile's id. It is used to add the profile to
        // the credential store and then stored as the integration's credential profile reference.
        Bootstrap.configDBService().save("credential.profile", profileObject, "admin", "system",
          response -> {

            if (response.succeeded()) {

              CredentialProfileConfigStore.getStore().addItem(response.result()).onComplete(handler -> {

                if (handler.succeeded()) {

                  LOGGER.info(String.format("updated Credential Profile : %s : profile name: %s", response.result(),
                    CredentialProfileConfigStore.getStore().getItem(response.result()).getString("credential.profile.name")));

                  integration.getJsonObject("integration.context")
                    .put("integration.credential.profile", response.result());

                  // The integration record is updated only after the credential profile is saved
                  // and cached, so it never references a profile id that does not exist yet.
                  Bootstrap.configDBService.update("integration", new JsonObject()
                    .put("field", "id")
                    .put("value", integration.getLong("id")), integration, "admin", "system", result -> {
                    if (result.succeeded()) {

                      IntegrationConfigStore.getStore().updateItem(integration.getLong("id")).onComplete(asyncResponse -> {
                        if (asyncResponse.succeeded()) {
                          LOGGER.info(String.format("updated ServiceNow integration Configuration : %s : item: %s", integration.getLong("id"), IntegrationConfigStore.getStore().getItem(integration.getLong("id"))));

                          promise.complete();

                        } else {
                          LOGGER.warn(asyncResponse.cause().getMessage());
                          promise.fail(asyncResponse.cause());
                        }
                      });

                    } else {
                      LOGGER.warn(String.format("failed to update ServiceNow integration Configuration : %s because of : %s ", integration.getLong("id"), result.cause()));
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
        // There is nothing to migrate, or it was already done, so this step succeeds without
        // writing.
        promise.complete();
      }
    } catch (Exception ex) {
      LOGGER.error(ex);
      promise.fail(ex);
    }

    return promise.future();
  }

  /**
   * Gives every integration profile that lacks a category one. Profiles whose integration value
   * equals the Microsoft Teams id get the notification category, and all others get incident.
   * Profiles that already have a category are left untouched and are not written.
   */
  private Future<Void> executeIntegrationProfilePatch() {
    Promise<Void> promise = Promise.promise();
    try {
      JsonArray items = IntegrationProfileConfigStore.getStore().getItems();

      List<Future<Void>> futures = new ArrayList<>();

      for (int i = 0; i < items.size(); i++) {

        JsonObject item = items.getJsonObject(i);

        boolean isUpdated = false;

        if (!item.containsKey("integration.category")) {

          if (Objects.equals(IntegrationConstants.IntegrationId.MICROSOFT_TEAMS.getName(), item.getLong("integration"))){
            item.put("integration.category", IntegrationConstants.IntegrationCategory.NOTIFICATION.getName());
          }

          else{
            item.put("integration.category", IntegrationConstants.IntegrationCategory.INCIDENT.getName());
          }


          isUpdated = true;

        }

        if (isUpdated) {

          var future = Promise.<Void>promise();

          futures.add(future.future());


          // The whole profile is sent as the update document for its id. After the write succeeds,
          // the store entry is refreshed and the future is completed.
          Bootstrap.configDBService().update("integration.profile", new JsonObject()
              .put("field", "id")
              .put("value", item.getLong("id")),
            item, "admin",
            "system",
            handler -> {
              if (handler.succeeded()) {
                IntegrationProfileConfigStore.getStore().updateItem(item.getLong("id")).onComplete(updateHandler -> {
                  if (updateHandler.succeeded()) {

                    LOGGER.info(String.format("updated Integration Profile : %s : item: %s", handler.result(),
                      IntegrationProfileConfigStore.getStore().getItem(item.getLong("id"))));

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

      // With no profile needing a category the list is empty, and the join succeeds immediately.
      Future.join(futures)
        .onComplete(handler -> {

          if (handler.succeeded()) {

            LOGGER.info("Integration profile updated successfully!");

            promise.complete();

          } else {

            LOGGER.info("Failed to update Integration profile : " + handler.cause());

            promise.fail(handler.cause());
          }
        });
    } catch (Exception ex) {
      LOGGER.error(ex);
      promise.fail(ex);
    }
    return promise.future();

  }


}
