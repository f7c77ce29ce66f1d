/*
 * Runs the 8.0.14 data migration as three independent asynchronous jobs and reports success only
 * after all three have settled. The first job creates ServiceOps integration profiles from the
 * configured urgencies and rewrites the integration record. It seeds the integration cache's
 * profile map through reflection, then reshapes every metric and event policy's actions into a
 * nested object of runbook, integration, notification and renotification contexts. The second job
 * drops custom tabs that point at missing templates, and the third moves mail server credentials
 * into the default email credential profile. Every job writes each changed record to the config
 * database before refreshing the matching in-memory store.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.CredentialProfile;
import com.ixnemex.integration.IntegrationConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.EventPolicyConfigStore;
import com.ixnemex.store.IntegrationCacheStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.store.IntegrationProfileConfigStore;
import com.ixnemex.store.MailServerConfigStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.TemplateConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements Patch: the caller reads getVersion to identify the patch and waits on the future
 * returned by doPatch.
 */
public class Patch8014 implements Patch {

  /**
   * Logger tagged with the "patch" category so that all migration messages can be grouped.
   */
  private static final Logger LOGGER = new Logger(Patch8014.class, "patch", "Patch 8.0.14");
  /**
   * Single source for both getVersion and the log messages, so the two always report the same
   * version.
   */
  private static final String VERSION = "8.0.14";

  @Override
  public String getVersion() {
    return VERSION;
  }

  /**
   * Starts the three jobs at once, with no ordering between them. This is workable because each
   * job touches its own stores: policies and integrations, templates, and mail server with
   * credential profiles.
   */
  @Override
  public Future<Void> doPatch() {

    final Promise<Void> promise = Promise.promise();

    final ArrayList<Future<Void>> futures = new ArrayList<>();

    LOGGER.info("executing patch " + VERSION);

    // executePatch is internally sequential. It builds the integration profiles first and only
    // then migrates policies, because metric policies need the profile ids.
    futures.add(executePatch());

    futures.add(executeCustomTabPatch());

    futures.add(executeMailServerConfigurationPatch());

    // Future.join waits for every future to settle before reporting. A failure in one job does not
    // cut the others short, and the patch fails with a cause only after all three have finished.
    Future.join(futures).onComplete(result -> {
      if (result.succeeded()) {
        promise.complete();

        LOGGER.info("successfully executed patch " + VERSION);
      } else {
        promise.fail(result.cause());

        LOGGER.error(result.cause());
      }
    });

    return promise.future();
  }

  /**
   * Completes only after profile creation, cache seeding and both policy migrations are done. If
   * profile creation fails, no policy is touched.
   */
  private Future<Void> executePatch() {

    final Promise<Void> promise = Promise.promise();

    getServiceOpsIntegrationProfiles().onComplete(result -> {
      if (result.succeeded()) {
        try {

          final JsonObject integrationProfiles = result.result();

          // With no profiles created, cache seeding is skipped. Policies are still migrated, but
          // no integration actions are produced.
          if (integrationProfiles != null && !integrationProfiles.isEmpty()) {
            // get integration items
            Field field = IntegrationCacheStore.class.getDeclaredField("items");

            field.setAccessible(true);

            final Map<String, Object> items = (Map<String, Object>) field.get(IntegrationCacheStore.getStore());

            // get integration profiles
            field = IntegrationCacheStore.class.getDeclaredField("profiles");

            field.setAccessible(true);

            // The "profiles" map is obtained the same way and is modified in place, so the running
            // cache sees the new entries immediately.
            final Map<String, Long> profiles = (Map<String, Long>) field.get(IntegrationCacheStore.getStore());

            for (Map.Entry<String, Object> entry : items.entrySet()) {
              // The delimiter is escaped because String.split takes a regex. For example, a
              // six-token key "a``||``b``||``c``||``d``||``e``||``f" becomes
              // "b``||``c``||``d``||``e``||``f"; any other length keeps only tokens 1 to 4, so the
              // first token is always dropped.
              String[] tokens = entry.getKey().split("``\\|\\|``");

              // Every rekeyed entry is mapped to the profile id stored under the CRITICAL severity
              // name, whatever severity the original item had.
              profiles.put(tokens.length == 6 ? String.join("``||``", Arrays.copyOfRange(tokens, 1, 6)) : String.join("``||``", Arrays.copyOfRange(tokens, 1, 5)), integrationProfiles.getLong(GlobalConstants.Severity.CRITICAL.name()));
            }
          }

          final ArrayList<Future<Void>> futures = new ArrayList<>();

          // integrationProfiles comes from getServiceOpsIntegrationProfiles, whose success value
          // is a JsonObject that may be empty.
          futures.add(updateMetricPolicies(integrationProfiles));

          futures.add(updateEventPolicies());

          // Metric and event policies are migrated concurrently. This job fails only after both
          // have settled.
          Future.join(futures).onComplete(asyncResult -> {
            if (asyncResult.succeeded()) {
              promise.complete();

              LOGGER.info("successfully executed policy and integration patch");
            } else {
              promise.fail(asyncResult.cause());

              LOGGER.error(asyncResult.cause());
            }
          });
        } catch (Exception exception) {
          LOGGER.error(exception);

          promise.fail(exception.getCause());
        }
      } else {

        LOGGER.error(result.cause());

        promise.fail(result.cause());
      }
    });

    return promise.future();
  }

  // migrate metric policies
  private Future<Void> updateMetricPolicies(JsonObject integrationProfiles) {

    final Promise<Void> promise = Promise.promise();

    try {

      LOGGER.info("updating metric policies");

      final JsonArray policies = MetricPolicyConfigStore.getStore().getItems();

      final ArrayList<Future<Void>> futures = new ArrayList<>();

      for (int index = 0; index < policies.size(); index++) {

        JsonObject policy = policies.getJsonObject(index);

        // The old actions are captured before the next line overwrites the key. The fresh empty
        // object then becomes the container into which every later section puts its context.
        final JsonObject policyActions = policy.getJsonObject("policy.actions");

        policy.put("policy.actions", new JsonObject());

        // The old email subject becomes the policy title, but only when it is a non-empty string.
        if (policy.containsKey("policy.email.notification.subject") && CommonUtil.isNotNullOrEmpty(policy.getString("policy.email.notification.subject"))) {

          policy.put("policy.title", policy.getString("policy.email.notification.subject"));

        }

        // migrating existing runbook context
        if (policyActions != null && !policyActions.isEmpty()) {
          final JsonObject runbookContext = new JsonObject();

          final JsonObject integrationContext = new JsonObject();

          LOGGER.info("migrating existing runbook context");

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("found existing runbooks attached : %s", policyActions.encode()));
          }

          // Old metric actions are keyed by severity name, each holding an array of ids. The loop
          // walks the Severity enum so that only known severity names are migrated.
          for (GlobalConstants.Severity severity : GlobalConstants.Severity.values()) {

            if (policyActions.containsKey(severity.name()) && !policyActions.getJsonArray(severity.name()).isEmpty()) {

              if (!runbookContext.containsKey(severity.name())) {
                runbookContext.put(severity.name(), new JsonArray());
              }

              // An integration array is prepared only for severities other than CLEAR, and only
              // when ServiceOps profiles exist. Without profiles, no INTEGRATION context is ever
              // built.
              if (severity != GlobalConstants.Severity.CLEAR && integrationProfiles != null && !integrationProfiles.isEmpty() && !integrationContext.containsKey(severity.name())) {
                integrationContext.put(severity.name(), new JsonArray());
              }

              for (Object id : policyActions.getJsonArray(severity.name())) {

                // A ServiceOps ticket id becomes an integration entry holding the profile id for
                // that severity, and it is never copied into the runbook context. For example,
                // CRITICAL ["<ticket id>", "12"] with profiles {"CRITICAL": 77} gives integration
                // {"CRITICAL": [{"id": 77}]} and runbook {"CRITICAL": [{"id": 12}]}.
                if (id.equals(Runbook.RunbookPluginId.SERVICEOPS_TICKET.getName()) && integrationProfiles != null && !integrationProfiles.isEmpty() && integrationProfiles.containsKey(severity.name()) && integrationProfiles.getLong(severity.name()) != null) {

                  integrationContext.getJsonArray(severity.name()).add(new JsonObject().put("id", integrationProfiles.getLong(severity.name())));

                } else if (!id.equals(Runbook.RunbookPluginId.SERVICEOPS_TICKET.getName())) {

                  runbookContext.getJsonArray(severity.name()).add(new JsonObject().put("id", CommonUtil.getLong(id)));
                }
              }
            }
          }

          // The runbook context is written whenever old actions existed, even if every id was a
          // ticket id and it ended up holding only empty arrays.
          policy.getJsonObject("policy.actions").put(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName(), runbookContext);

          // Integration context is added only when at least one severity collected a profile.
          if (!integrationContext.isEmpty()) {
            policy.getJsonObject("policy.actions").put(PolicyEngineConstants.PolicyTriggerActionType.INTEGRATION.getName(), integrationContext);
          }

          LOGGER.info("runbook context updated");

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("updated runbook context : %s", runbookContext.encode()));
          }
        }

        // Each element of the old notification context holds its own severity list and recipient
        // lists. These are flattened into one array of recipient objects per severity.
        JsonArray notificationContext = policy.getJsonArray("policy.notification.context");

        if (notificationContext != null && !notificationContext.isEmpty()) {

          final JsonObject emailContext = new JsonObject();

          LOGGER.info("migrating existing email notification context");

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("found existing notification context : %s", notificationContext.encode()));
          }

          // The NOTIFICATION object is created only when absent, so that the email and sound
          // sections share the same object.
          if (!policy.getJsonObject("policy.actions").containsKey(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName())) {
            policy.getJsonObject("policy.actions").put(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName(), new JsonObject());
          }

          // The "index" stored with each recipient is the position of its source element. For
          // example, [{severity: [MAJOR], email: [a]}, {severity: [MAJOR], user: [u]}] gives
          // MAJOR: [{a, email, index 0}, {u, user, index 1}].
          for (int i = 0; i < notificationContext.size(); i++) {

            final JsonObject context = notificationContext.getJsonObject(i);

            for (Object severity : context.getJsonArray("policy.notification.severity")) {
              if (!emailContext.containsKey(CommonUtil.getString(severity))) {
                emailContext.put(CommonUtil.getString(severity), new JsonArray());
              }

              // A missing recipient list defaults to an empty array, so an element that has only
              // users or only emails still migrates.
              for (Object recipient : context.getJsonArray("policy.email.notification.recipients", new JsonArray())) {
                emailContext.getJsonArray(CommonUtil.getString(severity)).add(new JsonObject().put("recipient", CommonUtil.getString(recipient)).put("type", PolicyEngineConstants.RecipientType.EMAIl.getName()).put("index", i));
              }

              for (Object recipient : context.getJsonArray("policy.user.notification.recipients", new JsonArray())) {
                emailContext.getJsonArray(CommonUtil.getString(severity)).add(new JsonObject().put("recipient", CommonUtil.getString(recipient)).put("type", PolicyEngineConstants.RecipientType.USER.getName()).put("index", i));
              }
            }
          }

          policy.getJsonObject("policy.actions").getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName()).put(Notification.NotificationType.EMAIL.getName(), emailContext);

          LOGGER.info("email notification context updated");

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("updated email notification context : %s", emailContext.encode()));
          }
        }

        // The variable is reused to hold the list of severities that had sound alerts.
        notificationContext = policy.getJsonArray("policy.sound.notification.severity");

        // Sound migrates only when the flag equals "yes" (ignoring case) and the severity list is
        // non-empty. Otherwise no SOUND key is written.
        boolean soundNotification = policy.containsKey("policy.sound.notification") && policy.getString("policy.sound.notification").equalsIgnoreCase("yes");

        if (soundNotification && notificationContext != null && !notificationContext.isEmpty()) {
          final JsonObject soundContext = new JsonObject();

          LOGGER.info("migrating existing sound notification context");

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("found existing sound notification context : %s", notificationContext.encode()));
          }

          if (!policy.getJsonObject("policy.actions").containsKey(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName())) {
            policy.getJsonObject("policy.actions").put(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName(), new JsonObject());
          }

          // Each severity with sound gets an empty object. The presence of the key alone carries
          // the setting.
          for (Object severity : notificationContext) {

            soundContext.put(CommonUtil.getString(severity), new JsonObject());
          }

          policy.getJsonObject("policy.actions").getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName()).put(Notification.NotificationType.SOUND.getName(), soundContext);

          LOGGER.info("sound notification context updated");

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("updated sound notification context : %s", soundContext.encode()));
          }
        }

        // migrating renotification context
        notificationContext = policy.getJsonArray("policy.renotification.context");

        // Renotification is migrated only when "policy.renotify" is "yes" (ignoring case) and the
        // old context list is non-empty.
        boolean policyRenotification = policy.containsKey("policy.renotify") && policy.getString("policy.renotify").equalsIgnoreCase("yes");

        if (policyRenotification && notificationContext != null && !notificationContext.isEmpty()) {

          final JsonObject renotificationContext = new JsonObject();

          LOGGER.info("migrating existing renotification context");

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("found existing renotification context : %s", notificationContext.encode()));
          }

          // The acknowledged setting sits at the top level of the renotification object, next to
          // the severity keys.
          renotificationContext.put("renotify.acknowledged", policy.getString("policy.renotify.acknowledged"));

          for (int i = 0; i < notificationContext.size(); i++) {

            final JsonObject renotification = notificationContext.getJsonObject(i);

            String severity = renotification.getString("policy.notification.severity");

            // The first old entry for a severity fixes its timer; later entries for the same
            // severity only add recipients. For example, two MAJOR entries with timers 300 and 600
            // keep 300 and merge both recipient lists.
            if (!renotificationContext.containsKey(severity)) {

              renotificationContext.put(severity, new JsonObject().put("recipients", new JsonArray()).put("timer.seconds", renotification.getInteger("policy.renotification.timer.seconds")));
            }

            if (renotification.containsKey("policy.email.notification.recipients") && renotification.getValue("policy.email.notification.recipients") != null) {

              for (Object recipient : renotification.getJsonArray("policy.email.notification.recipients")) {

                renotificationContext.getJsonObject(severity).getJsonArray("recipients").add(new JsonObject().put("recipient", CommonUtil.getString(recipient)).put("type", PolicyEngineConstants.RecipientType.EMAIl.getName()));
              }
            }

            if (renotification.containsKey("policy.user.notification.recipients") && renotification.getValue("policy.user.notification.recipients") != null) {

              for (Object recipient : renotification.getJsonArray("policy.user.notification.recipients")) {

                renotificationContext.getJsonObject(severity).getJsonArray("recipients").add(new JsonObject().put("recipient", CommonUtil.getString(recipient)).put("type", PolicyEngineConstants.RecipientType.USER.getName()));
              }
            }
          }

          policy.getJsonObject("policy.actions").put(PolicyEngineConstants.PolicyTriggerActionType.RENOTIFICATION.getName(), renotificationContext);

          LOGGER.info("renotification context updated");

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("updated renotification context : %s", renotificationContext.encode()));
          }
        }

        // One promise per policy. It completes once the store refresh has finished, whether or not
        // that refresh succeeded, so only a database failure fails the migration.
        final Promise<Void> future = Promise.promise();

        futures.add(future.future());

        // The record is matched by its id field and fully replaced with the reshaped policy.
        Bootstrap.configDBService().update("metric.policy", new JsonObject().put("field", "id").put("value", policy.getLong("id")), policy, "admin", "127.0.0.1", result -> {
          if (result.succeeded()) {

            MetricPolicyConfigStore.getStore().updateItem(policy.getLong("id")).onComplete(asyncResult -> future.complete());
          } else {
            future.fail(result.cause());

            LOGGER.error(result.cause());
          }
        });
      }

      Future.join(futures).onComplete(result -> {
        if (result.succeeded()) {

          LOGGER.info("all metric policies updated successfully!");

          promise.complete();
        } else {
          promise.fail(result.cause());

          LOGGER.error(result.cause());
        }
      });
    } catch (Exception exception) {


      if (!promise.future().isComplete()) {

        promise.fail(exception);
      }

      LOGGER.error(exception);
    }

    return promise.future();
  }

  // migrate event policies
  private Future<Void> updateEventPolicies() {

    final Promise<Void> promise = Promise.promise();

    try {
      LOGGER.info("updating event policies");

      final JsonArray policies = EventPolicyConfigStore.getStore().getItems();

      final ArrayList<Future<Void>> futures = new ArrayList<>();

      for (int index = 0; index < policies.size(); index++) {

        JsonObject policy = policies.getJsonObject(index);

        // Only a JsonArray is treated as old actions. Any other value counts as none and is still
        // replaced by an empty object on the next line.
        final JsonArray policyActions = policy.getValue("policy.actions") instanceof JsonArray ? policy.getJsonArray("policy.actions") : null;

        policy.put("policy.actions", new JsonObject());

        if (policy.containsKey("policy.email.notification.subject") && CommonUtil.isNotNullOrEmpty(policy.getString("policy.email.notification.subject"))) {

          policy.put("policy.title", policy.getString("policy.email.notification.subject"));
        }

        if (policyActions != null && !policyActions.isEmpty()) {

          final JsonObject runbookContext = new JsonObject();

          LOGGER.info("migrating existing runbook context");

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("found existing runbooks attached : %s", policyActions.encode()));
          }

          // Runbook ids are migrated only when the policy context names a severity. Otherwise they
          // are lost, because the actions key has already been reset.
          if (policy.containsKey("policy.context") && policy.getJsonObject("policy.context").containsKey("policy.severity")) {  // here to get severity

            final String policySeverity = policy.getJsonObject("policy.context").getString("policy.severity");

            if (!runbookContext.containsKey(policySeverity)) {
              runbookContext.put(policySeverity, new JsonArray());
            }

            // Every old id goes under the single policy severity. For example, severity "MAJOR"
            // with actions ["5", "9"] gives {"MAJOR": [{"id": 5}, {"id": 9}]}.
            for (Object id : policyActions) {

              runbookContext.getJsonArray(policySeverity).add(new JsonObject().put("id", CommonUtil.getLong(id)));
            }

            policy.getJsonObject("policy.actions").put(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName(), runbookContext);

            LOGGER.info("runbook context updated");

            if (CommonUtil.traceEnabled()) {
              LOGGER.trace(String.format("updated runbook context : %s", runbookContext.encode()));
            }
          }
        }

        JsonArray notificationContext = policy.getJsonArray("policy.notification.context");

        if (notificationContext != null && !notificationContext.isEmpty()) {

          final JsonObject emailContext = new JsonObject();

          LOGGER.info("migrating existing email notification context");

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("found existing notification context : %s", notificationContext.encode()));
          }

          if (!policy.getJsonObject("policy.actions").containsKey(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName())) {
            policy.getJsonObject("policy.actions").put(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName(), new JsonObject());
          }

          for (int i = 0; i < notificationContext.size(); i++) {

            final JsonObject context = notificationContext.getJsonObject(i);

            // Without a context severity, no recipients are collected. The NOTIFICATION object
            // then still receives an empty email context.
            if (policy.containsKey("policy.context") && policy.getJsonObject("policy.context").containsKey("policy.severity")) {

              String severity = policy.getJsonObject("policy.context").getString("policy.severity");

              if (!emailContext.containsKey(CommonUtil.getString(severity))) {
                emailContext.put(severity, new JsonArray());
              }

              for (Object recipient : context.getJsonArray("policy.email.notification.recipients", new JsonArray())) {
                emailContext.getJsonArray(severity).add(new JsonObject().put("recipient", CommonUtil.getString(recipient)).put("type", PolicyEngineConstants.RecipientType.EMAIl.getName()).put("index", i));
              }

              for (Object recipient : context.getJsonArray("policy.user.notification.recipients", new JsonArray())) {
                emailContext.getJsonArray(severity).add(new JsonObject().put("recipient", CommonUtil.getString(recipient)).put("type", PolicyEngineConstants.RecipientType.USER.getName()).put("index", i));
              }
            }
          }

          policy.getJsonObject("policy.actions").getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName()).put(Notification.NotificationType.EMAIL.getName(), emailContext);

          LOGGER.info("email notification context updated");

          if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("updated email notification context : %s", emailContext.encode()));
          }
        }

        final Promise<Void> future = Promise.promise();

        futures.add(future.future());

        // Saves the policy to the "event.policy" table. As with metric policies, a failed store
        // refresh still completes the per-policy promise.
        Bootstrap.configDBService().update("event.policy", new JsonObject().put("field", "id").put("value", policy.getLong("id")), policy, "admin", "127.0.0.1", result -> {
          if (result.succeeded()) {

            EventPolicyConfigStore.getStore().updateItem(policy.getLong("id")).onComplete(asyncResult -> future.complete());
          } else {
            future.fail(result.cause());

            LOGGER.error(result.cause());
          }
        });
      }

      Future.join(futures).onComplete(result -> {
        if (result.succeeded()) {

          LOGGER.info("all event policies updated successfully!");

          promise.complete();
        } else {
          promise.fail(result.cause());

          LOGGER.error(result.cause());
        }
      });

    } catch (Exception exception) {
      if (!promise.future().isComplete()) {
        promise.fail(exception);
      }
      LOGGER.error(exception);
    }

    return promise.future();
  }

  /**
   * Looks up the ServiceOps integration, creates one integration profile per configured urgency,
   * and then rewrites the integration record into its context form. It completes with a map from
   * urgency value to saved profile id, which is empty when ServiceOps is absent or has no server
   * URL.
   */
  private Future<JsonObject> getServiceOpsIntegrationProfiles() {

    final Promise<JsonObject> promise = Promise.promise();

    // Filled from the asynchronous callbacks as each profile is both saved and cached. It is
    // shared with the final update, which returns it.
    final JsonObject profiles = new JsonObject();

    try {

      JsonObject integration = IntegrationConfigStore.getStore().getItemByValue("integration.type", IntegrationConstants.IntegrationType.SERVICEOPS.getName());

      if (integration != null && !integration.isEmpty()) {

        if (integration.containsKey("integration.server.url")) {

          // Each urgency entry maps an urgency name to a value. The value labels the profile and
          // becomes its key in the result, which callers later look up by severity name, such as
          // "CRITICAL".
          final JsonObject urgencies = integration.getJsonObject("urgency");

          final ArrayList<Future<Void>> futures = new ArrayList<>();

          for (Map.Entry<String, Object> entry : urgencies.getMap().entrySet()) {

            final Promise<Void> future = Promise.promise();

            futures.add(future.future());

            JsonObject profile = new JsonObject();

            profile.put("integration.profile.name", "ServiceOps Integration Profile - " + entry.getValue());
            profile.put("integration", integration.getLong("id"));
            // The profile context fixes the impact name. It takes auto-close status and resolution
            // state from the integration, defaulting to "no" and "Closed".
            profile.put("integration.profile.context", new JsonObject().put("urgencyName", entry.getKey()).put("impactName", "On department").put("auto.close.ticket.status", integration.getString("integration.auto.close.ticket.status", "no")).put("auto.close.ticket.state", integration.getString("integration.ticket.resolution.state", "Closed")));
            Bootstrap.configDBService().save("integration.profile", profile, "admin", "127.0.0.1", result -> {
              if (result.succeeded()) {
                IntegrationProfileConfigStore.getStore().addItem(result.result()).onComplete(asyncResult -> {
                  if (asyncResult.succeeded()) {

                    LOGGER.info(String.format("successfully created integration profile : %s", profile.getString("integration.profile.name")));

                    // The id is recorded only after both the database save and the cache add
                    // succeed. A failed urgency is simply missing from the result.
                    profiles.put(entry.getValue().toString(), result.result());

                    future.complete();
                  } else {
                    LOGGER.error(asyncResult.cause());

                    future.fail(asyncResult.cause());
                  }
                });
              } else {
                LOGGER.error(result.cause());

                future.fail(result.cause());
              }
            });
          }

          // Uses onComplete rather than onSuccess, so the integration is rewritten even if some
          // profile saves failed. For example, with three urgencies and one failure, the result
          // holds two profiles and the patch continues.
          Future.join(futures).onComplete(result -> {
            if (!integration.containsKey("integration.context")) {
              integration.put("integration.context", new JsonObject());
            }

            JsonObject context = integration.getJsonObject("integration.context");

            // Copies the flat connection fields into "integration.context", with empty-string
            // defaults and a 60-second default timeout, and adds fixed values for reoccurrence
            // action, auto sync and sync interval.
            context.put("target", integration.getString("integration.server.url", ""));
            context.put("timeout", integration.getLong("integration.server.url.timeout.sec", 60L));
            context.put("username", integration.getString("username", ""));
            context.put("password", integration.getString("password", ""));
            context.put("client.id", integration.getString("client.id", ""));
            context.put("client.secret", integration.getString("client.secret", ""));
            context.put("source", integration.getString("source", ""));
            context.put("email.notification.recipients", integration.getJsonArray("integration.failed.notification.email.recipient", new JsonArray()));
            context.put("alert.reoccurrence.action", "create");
            context.put("auto.sync", "no");
            context.put("sync.interval", 2);

            // The token is copied from the "access_token" key to "integration.access.token", with
            // an empty default.
            integration.put("integration.access.token", integration.getString("access_token", ""));

            Bootstrap.configDBService().update("integration", new JsonObject().put("field", "id").put("value", integration.getLong("id")), integration, "admin", "127.0.0.1", asyncResult -> {
              if (asyncResult.succeeded()) {

                IntegrationConfigStore.getStore().updateItem(integration.getLong("id")).onComplete(asyncResponse -> {
                  if (asyncResponse.succeeded()) {

                    LOGGER.info("integration context updated successfully : " + integration.getLong("id"));

                    // The profile map is returned only after the integration is saved and
                    // refreshed. If that update fails, this whole job fails and the policies are
                    // not migrated.
                    promise.complete(profiles);
                  } else {
                    LOGGER.error(asyncResponse.cause());

                    promise.fail(asyncResponse.cause());
                  }
                });
              } else {
                LOGGER.error(asyncResult.cause());

                promise.fail(asyncResult.cause());
              }
            });
          });
        } else {

          // A ServiceOps integration without a server URL creates nothing and yields an empty map.
          LOGGER.info("serviceops integration not configured!");

          promise.complete(profiles);
        }
      } else {

        LOGGER.warn("no serviceops configuration found!");

        promise.complete(profiles);
      }
    } catch (Exception exception) {

      LOGGER.error(exception);

      promise.fail(exception.getCause());
    }

    return promise.future();
  }

  // removes custom tabs whose templates no longer exist
  private Future<Void> executeCustomTabPatch() {
    final Promise<Void> promise = Promise.promise();
    try {
      final JsonArray templates = TemplateConfigStore.getStore().getItems();
      final ArrayList<Future<Void>> updateFutures = new ArrayList<>();
      for (int i = 0; i < templates.size(); i++) {
        JsonObject template = templates.getJsonObject(i);
        if (template.containsKey("custom.tabs") && !template.getJsonArray("custom.tabs").isEmpty()) {
          // An explicit iterator is needed so that remove can delete the tab from the template's
          // array in place, without a concurrent modification error.
          for (Iterator<Object> iterator = template.getJsonArray("custom.tabs").iterator(); iterator.hasNext(); ) {
            JsonObject customTab = (JsonObject) iterator.next();
            JsonObject customTemplate = TemplateConfigStore.getStore().getItem(customTab.getLong("tab.id"));
            if (customTemplate == null) { //if the tab doesn't exist in store
              final Promise<Void> future = Promise.promise();
              updateFutures.add(future.future());
              // One save is issued per removed tab, so a template with two missing tabs is written
              // twice with the same object.
              iterator.remove();
              Bootstrap.configDBService.update("template", new JsonObject().put("field", "id").put("value", template.getLong("id")), template, "admin", "system", handler -> {
                if (handler.succeeded()) {
                  TemplateConfigStore.getStore().updateItem(template.getLong("id")).onComplete(itemHandler -> {
                    if (itemHandler.succeeded()) {
                      LOGGER.info(String.format("updated template : %s : item: %s", template.getLong("id"), TemplateConfigStore.getStore().getItem(template.getLong("id"))));
                      future.complete();
                    } else {
                      LOGGER.warn(itemHandler.cause().getMessage());
                      future.fail(itemHandler.cause());
                    }

                  });
                } else {
                  LOGGER.warn(String.format("failed to update template : %s because of : %s ", template.getLong("id"), handler.cause()));
                  future.fail(handler.cause());
                }
              });
            }
          }
        }
      }
      Future.join(updateFutures).onComplete(updateHandler -> {
        if (updateHandler.succeeded()) {
          LOGGER.info("custom tabs updated successfully!");
          promise.complete();

        } else {
          LOGGER.info("Failed to update custom tabs : " + updateHandler.cause());
          promise.fail(updateHandler.cause());
        }
      });
    } catch (Exception exception) {
      LOGGER.error(exception);
      promise.fail(exception);
    }
    return promise.future();
  }

  /**
   * When the mail server has no credential profile reference, points it at the default email
   * credential profile and moves its username and password into that profile's context. It saves
   * the profile first, then the mail server; when a reference already exists, it completes at
   * once.
   */
  private Future<Void> executeMailServerConfigurationPatch() {
    final Promise<Void> promise = Promise.promise();
    try {
      LOGGER.info("executing patch to update mail server configuration...");
      JsonObject mailServer = MailServerConfigStore.getStore().getItem();
      boolean updateMailServerAndProfileConfig = false;
      JsonObject profile = new JsonObject();
      if (!mailServer.containsKey("mail.server.credential.profile")) {  // here to check mailServerCredentialProfile is existed or not
        updateMailServerAndProfileConfig = true;
        mailServer.put("mail.server.credential.profile", CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE);
        // Requires the default email profile to exist with a "credential.profile.context" object.
        // Otherwise the resulting exception is caught below and fails this job.
        profile.mergeIn(CredentialProfileConfigStore.getStore().getItem(CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE));
        profile.getJsonObject("credential.profile.context").put("username", mailServer.getString("mail.server.username"));
        profile.getJsonObject("credential.profile.context").put("password", mailServer.getString("mail.server.password"));
        mailServer.remove("mail.server.username");
        mailServer.remove("mail.server.password");
      }

      // The credential profile is written and refreshed before the mail server record. The stored
      // mail server therefore loses its own username and password only after the profile holds
      // them.
      if (updateMailServerAndProfileConfig) {
        Bootstrap.configDBService.update("credential.profile",
          new JsonObject().put("field", "id").put("value", CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE),
          profile, "admin", "system", response -> {
            if (response.succeeded()) {
              CredentialProfileConfigStore.getStore().updateItem(CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE).onComplete(asyncResponse -> {
                if (asyncResponse.succeeded()) {
                  LOGGER.info(String.format("updated Credential Profile : %s", CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE));

                  Bootstrap.configDBService.update("mail.server",
                    new JsonObject().put("field", "id").put("value", mailServer.getLong("id")),
                    mailServer, "admin", "system", handler -> {
                      if (handler.succeeded()) {
                        MailServerConfigStore.getStore().updateItem(mailServer.getLong("id")).onComplete(itemHandler -> {
                          if (itemHandler.succeeded()) {
                            LOGGER.info(String.format("updated Mail Server Configuration : %s : item: %s", mailServer.getLong("id"), MailServerConfigStore.getStore().getItem(mailServer.getLong("id"))));
                            promise.complete();
                          } else {
                            LOGGER.warn(itemHandler.cause().getMessage());
                            promise.fail(itemHandler.cause());
                          }
                        });
                      } else {
                        LOGGER.warn(String.format("failed to update Mail Server Configuration : %s because of : %s ", mailServer.getLong("id"), handler.cause()));
                        promise.fail(handler.cause());
                      }
                    }
                  );
                } else {
                  // If the profile update or its refresh fails, the mail server record is never
                  // written.
                  promise.fail(asyncResponse.cause());
                }
              });
            } else {
              promise.fail(response.cause());
            }
          });
      } else {
        promise.complete();
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
      promise.fail(exception);
    }
    return promise.future();
  }
}
