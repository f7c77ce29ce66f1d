/*
 * Keeps a locally stored Microsoft Teams integration record up to date with the teams and channels
 * its account can see. A verticle reloads the record whenever it is told the integration changed,
 * and runs a sync on request or on a periodic timer when the record turns auto sync on. Each sync
 * gets an OAuth token over the event bus, lists the joined teams, then lists each team's channels
 * in parallel. It writes the result into the record's attributes, saves the record and refreshes
 * the config store. The shared integration field, the timer id and a running flag tie these steps
 * together.
 */
package com.ixnemex.integration;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.WebClientUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TeamsIntegration extends AbstractVerticle {
    public static final String TEAMS = "teams";

    public static final String CHANNELS = "channels";

    public static final String TEAM = "team";

    public static final String CHANNEL = "channel";

    /**
     * Format for a per-channel message path; the first %s takes the team id and the second the
     * channel id, and the result is relative to the same base URL that sync prepends to its own
     * paths.
     */
    public static final String MESSAGE_END_POINT = "teams/%s/channels/%s/messages";

    private static final Logger LOGGER = new Logger(TeamsIntegration.class, "integration", "Teams Integration");

    /**
     * Set while a sync is in flight so a timer tick and an event-bus request cannot run
     * overlapping syncs; every branch of sync clears it once the outcome is known, including the
     * save-failure and exception paths.
     */
    private final AtomicBoolean SYNC_FLAG = new AtomicBoolean();
    /**
     * Id of the periodic auto-sync timer, or null if none has been started; init cancels the old
     * timer before creating a new one so a reload does not leave two timers running.
     */
    private Long timerId;

    /**
     * Cached copy of the Teams integration record, replaced by each init; sync reads its context
     * and attributes and saves the whole object back to the database.
     */
    private JsonObject integration;

    @SuppressWarnings({"Convert2Lambda", "AnonymousHasLambdaAlternative"})
    @Override
    public void start(Promise<Void> promise) throws Exception {
        try {
            // Loads the record and starts any auto-sync timer before the consumers are registered,
            // so the first sync request already sees the current configuration.
            init();

            vertx.eventBus().localConsumer("change.notification", new Handler<Message<JsonObject>>() {
                @Override
                public void handle(Message<JsonObject> message) {
                    // Only UPDATE_INTEGRATION notifications are considered; other change types on
                    // this shared address are ignored.
                    if (EventBusConstants.ChangeNotificationType.valueOf(message.body().getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.UPDATE_INTEGRATION) {
                        try {
                            final var event = message.body();
                            // Reloads only when the changed record is the Teams integration;
                            // notifications for other integrations would otherwise reset this
                            // verticle's timer for nothing.
                            if (event.containsKey("id") && event.getValue("id") != null && event.getLong("id").equals(IntegrationConstants.IntegrationId.MICROSOFT_TEAMS.getName())) {
                                init();
                            }
                        } catch (Exception exception) {
                            LOGGER.error(exception);
                        }

                    }
                }
            });

            // On-demand sync endpoint; the caller gets the sync's result object as the reply, or a
            // 400 failure carrying the sync's reason, such as a job already running.
            vertx.eventBus().localConsumer(IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName() + ".integration.sync", new Handler<Message<JsonObject>>() {
                @Override
                public void handle(Message<JsonObject> message) {
                    try {
                        final var event = message.body();
                        // The request must name the Teams integration id; any other id is refused
                        // with the same invalid-configuration reason that sync itself uses.
                        if (event.containsKey("id") && event.getValue("id") != null && event.getLong("id").equals(IntegrationConstants.IntegrationId.MICROSOFT_TEAMS.getName())) {
                            sync().onComplete(new Handler<AsyncResult<JsonObject>>() {
                                @Override
                                public void handle(AsyncResult<JsonObject> reply) {
                                    if (reply.succeeded()) {
                                        message.reply(reply.result());
                                    } else {
                                        message.fail(400, reply.cause().getMessage());
                                    }
                                }
                            });
                        } else {
                            message.fail(400, String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), "Invalid configurations"));
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                        // An exception thrown while starting the sync is reported as a 500,
                        // separate from the 400 used for sync failures.
                        message.fail(500, exception.getMessage());
                    }
                }
            });

            // Completes only after both consumers are registered; an exception here fails the
            // deployment instead.
            promise.complete();
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }
    }

    /**
     * Re-reads the record from IntegrationConfigStore and turns auto sync on or off to match its
     * context; errors are only logged, so a bad record leaves the previous timer state as it was.
     */
    private void init() {
        try {
            integration = IntegrationConfigStore.getStore().getItem(IntegrationConstants.IntegrationId.MICROSOFT_TEAMS.getName());
            if (integration != null && integration.containsKey("integration.context")) {
                final var context = integration.getJsonObject("integration.context");
                // Auto sync starts only when auto.sync is "yes" (any case) and a sync.interval key
                // exists; with auto.sync absent nothing changes.
                if (context.containsKey("auto.sync") && context.getString("auto.sync").equalsIgnoreCase("yes") && context.containsKey("sync.interval")) {
                    if (timerId != null) {
                        vertx.cancelTimer(timerId);
                    }
                    // The interval is in hours, for example sync.interval 2 gives 7,200,000 ms
                    // between runs, and 8 hours is used when the key holds no integer value; the
                    // tick ignores the returned future, so a failed periodic run is visible only
                    // in the logs.
                    timerId = vertx.setPeriodic(TimeUnit.HOURS.toMillis(context.getInteger("sync.interval", 8)), interval -> {
                        sync();
                    });
                } else if (context.containsKey("auto.sync") && context.getString("auto.sync").equalsIgnoreCase("no") && timerId != null) {
                    vertx.cancelTimer(timerId);
                }

            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Runs one full sync against the cached record, then saves the record and refreshes the config
     * store; the future fails with a formatted reason if a sync is already running, the record has
     * no context, or any step fails.
     */
    private Future<JsonObject> sync() {
        Promise<JsonObject> promise = Promise.promise();
        try {
            if (!SYNC_FLAG.get()) {
                LOGGER.info("Sync job started!");
                SYNC_FLAG.set(true);
                // Needs a non-empty record with a non-empty integration.context, since the target
                // URL, timeout and credential profile all come from there.
                if (integration != null && !integration.isEmpty() && integration.containsKey("integration.context") && !integration.getJsonObject("integration.context").isEmpty()) {
                    final var context = integration.getJsonObject("integration.context");
                    // The attributes object is taken from the cached record, so the teams array
                    // the inner sync puts into it is part of what the update below writes to the
                    // database.
                    sync(context.getString("target", ""), context, integration.getJsonObject("integration.attributes")).onComplete(result -> {
                        if (result.succeeded()) {
                            // Persists the whole record by id with a fixed user and local address;
                            // the flag is cleared before the outcome is checked, so a failed save
                            // still allows the next sync.
                            Bootstrap.configDBService().update("integration", new JsonObject().put("field", "id").put("value", integration.getLong("id")), integration, "admin", "127.0.0.1", updateIntegration -> {
                                SYNC_FLAG.set(false);
                                if (updateIntegration.succeeded()) {
                                    // Makes the store reload the saved record so later reads see
                                    // the new team list.
                                    IntegrationConfigStore.getStore().updateItem(integration.getLong("id"));
                                    promise.complete(result.result());
                                } else {
                                    LOGGER.error(updateIntegration.cause());
                                    promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), updateIntegration.cause()));
                                }
                            });
                        } else {
                            SYNC_FLAG.set(false);
                            promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), result.cause()));
                        }
                    });
                } else {
                    SYNC_FLAG.set(false);
                    promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), "Invalid configurations"));
                }
            } else {
                LOGGER.warn("Sync job is already running!");
                promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), "Job is already running."));
            }
        } catch (Exception exception) {
            SYNC_FLAG.set(false);
            LOGGER.error(exception);
            promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), exception));
        }
        return promise.future();
    }

    /**
     * Builds the team list for one account: token first, then the joined-teams call, then one
     * channels call per team, and completes only after every channel call has finished.
     */
    private Future<JsonObject> sync(String url, JsonObject context, JsonObject attributes) {

        Promise<JsonObject> promise = Promise.promise();

        // Collects one entry per team as its channels call completes, so entries follow completion
        // order rather than the order of the teams response.
        final var entities = new JsonArray();

        getToken(context).onComplete(reply -> {
            // A failed, null or blank token stops the sync before any HTTP call is made.
            if (reply.succeeded() && reply.result() != null && !reply.result().trim().isEmpty()) {
                // Paths are appended to the target directly, so the target is expected to end with
                // a separator: a target ending in v1.0/ gives v1.0/me/joinedTeams. The timeout is
                // given in seconds, for example 60 becomes 60,000 ms, and the same token is reused
                // for every channel call.
                WebClientUtil.getWebClient().getAbs(url + "me/joinedTeams").timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).bearerTokenAuthentication(reply.result()).send(result -> {
                    try {
                        if (result.succeeded()) {
                            final var response = result.result();
                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace(String.format("received response for group: %s", result.result().bodyAsString()));
                            }
                            if (response.statusCode() == 200) {
                                if (CommonUtil.validJSONResponse(response)) {
                                    // A missing or zero @odata.count is treated as an invalid
                                    // account, so an account with no joined teams fails the sync
                                    // and leaves the stored attributes untouched.
                                    if (response.bodyAsJsonObject().containsKey("@odata.count") && response.bodyAsJsonObject().getLong("@odata.count") > 0) {
                                        final var items = response.bodyAsJsonObject().getJsonArray("value");
                                        final var futures = new ArrayList<Future<JsonObject>>();
                                        for (int index = 0; index < items.size(); index++) {
                                            // One promise per team; with a count of 3 there are
                                            // three channel requests and three futures for the
                                            // join below to wait on.
                                            Promise<JsonObject> future = Promise.promise();
                                            futures.add(future.future());
                                            final var item = items.getJsonObject(index);
                                            // Each team entry starts with an empty channels array,
                                            // so a team whose channel call returns a non-200
                                            // status or no channels is still stored, just without
                                            // channels.
                                            final var entity = new JsonObject().put("id", item.getString("id")).put("name", item.getString("displayName")).put(CHANNELS, new JsonArray());
                                            WebClientUtil.getWebClient().getAbs(url + TEAMS + "/" + entity.getString("id", "") + "/" + CHANNELS).timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).bearerTokenAuthentication(reply.result()).send(asyncResult -> {
                                                try {
                                                    if (asyncResult.succeeded()) {
                                                        final var httpResponse = asyncResult.result();
                                                        if (CommonUtil.traceEnabled()) {
                                                            LOGGER.trace(String.format("received response for channel: %s", httpResponse.bodyAsString()));
                                                        }
                                                        if (httpResponse.statusCode() == 200) {
                                                            if (CommonUtil.validJSONResponse(httpResponse)) {
                                                                if (httpResponse.bodyAsJsonObject().containsKey("@odata.count") && httpResponse.bodyAsJsonObject().getLong("@odata.count") > 0) {
                                                                    final var channels = httpResponse.bodyAsJsonObject().getJsonArray("value");
                                                                    for (int i = 0; i < channels.size(); i++) {
                                                                        final var channel = channels.getJsonObject(i);
                                                                        // Only id, displayName (stored as name) and
                                                                        // membershipType are kept from each channel.
                                                                        entity.getJsonArray(CHANNELS).add(new JsonObject().put("id", channel.getString("id")).put("name", channel.getString("displayName")).put("membershipType", channel.getString("membershipType")));
                                                                    }
                                                                } else {
                                                                    LOGGER.warn("no channels founded");
                                                                }
                                                            }
                                                        } else {
                                                            LOGGER.warn(String.format("invalid status code received in channel sync : %s", httpResponse.statusCode()));
                                                        }

                                                        // Reached for any HTTP response, whatever its
                                                        // status, so only transport failures or exceptions
                                                        // fail this team's future.
                                                        entities.add(entity);
                                                        future.complete();
                                                    } else {
                                                        LOGGER.error(asyncResult.cause());
                                                        future.fail(asyncResult.cause());
                                                    }
                                                } catch (Exception exception) {
                                                    LOGGER.error(exception);
                                                    future.fail(exception);
                                                }
                                            });
                                        }
                                        // join waits for every channel call even after one fails
                                        // and succeeds only if all succeed; one failed team
                                        // therefore fails the whole sync and no attributes are
                                        // written.
                                        Future.join(futures).onComplete(asyncResult -> {
                                            if (asyncResult.succeeded()) {
                                                // An empty result keeps the previously stored teams
                                                // instead of clearing them.
                                                if (!entities.isEmpty()) {
                                                    attributes.put(TEAMS, entities);
                                                }
                                                promise.complete(new JsonObject().put("status", "succeed").put("message", String.format("%s's attributes synced successfully", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName())));
                                            } else {
                                                LOGGER.warn(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), asyncResult.cause()));
                                                promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), asyncResult.cause()));
                                            }
                                        });
                                    } else {
                                        LOGGER.warn(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), "Invalid account"));
                                        promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), "Invalid account"));
                                    }
                                } else {
                                    LOGGER.warn(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), "Invalid response"));
                                    promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), "Invalid response"));
                                }
                            } else {
                                LOGGER.warn(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), String.format("Invalid status code %s.", result.result().statusCode())));
                                promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), String.format("Invalid status code %s.", result.result().statusCode())));
                            }
                        } else {
                            LOGGER.warn(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), result.cause()));
                            promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), result.cause()));
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                        promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), exception));
                    }
                });
            } else {
                LOGGER.warn(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), "Error while generating new token."));
                promise.fail(String.format("Failed to sync %s integration's attributes. reason: %s", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName(), "Error while generating new token."));
            }

        });

        return promise.future();
    }

    @SuppressWarnings({"Convert2Lambda", "AnonymousHasLambdaAlternative"})
    private Future<String> getToken(JsonObject context) {
        Promise<String> promise = Promise.promise();
        try {
            // A null or empty context fails at once, before any event-bus request is made.
            if (context != null && !context.isEmpty()) {
                LOGGER.info(String.format("generating token using credential profile : %s", context.getLong("integration.credential.profile")));
                // Uses the shared Vert.x instance from Bootstrap, and a 15 second send timeout
                // bounds how long a sync can wait for a token before failing.
                Bootstrap.vertx().eventBus().request("oauth.token.generate", CredentialProfileConfigStore.getStore().getItem(context.getLong("integration.credential.profile")), new DeliveryOptions().setSendTimeout(15000), new Handler<AsyncResult<Message<String>>>() {
                    @Override
                    public void handle(AsyncResult<Message<String>> asyncResult) {
                        if (asyncResult.succeeded()) {
                            promise.complete(asyncResult.result().body());
                        } else {
                            LOGGER.error(asyncResult.cause());
                            promise.fail(asyncResult.cause());
                        }
                    }
                });
            } else {
                LOGGER.warn("invalid token context");
                promise.fail("invalid token context");
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }
        return promise.future();
    }

}
