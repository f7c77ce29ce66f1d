/*
 * Posts an event's rendered message to each Microsoft Teams channel listed in its "channels"
 * array, through a circuit breaker shared by every call on this instance. Each channel id is
 * resolved to a team and channel through the integration profile store. That pair is combined with
 * the first configured Teams integration's target and credential profile and sent as a JSON POST
 * with a bearer token. A 401 reply triggers one token regeneration over the event bus and a single
 * retry. Per-channel promises are joined with Future.any, so the send succeeds when at least one
 * channel accepts it.
 */
package com.ixnemex.notification;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.integration.IntegrationConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.store.IntegrationProfileConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.WebClientUtil;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.text.StringSubstitutor;

public class MicrosoftTeamsNotification extends Notification {

    private static final Logger LOGGER = new Logger(MicrosoftTeamsNotification.class, "notification", "Microsoft Teams Notification");

    /**
     * The breaker opens after 5 failures within a 30-minute rolling window. An attempt not
     * finished in 30 seconds counts as a failure, and after 60 seconds open a trial call is let
     * through, which closes the breaker if it succeeds.
     */
    private final CircuitBreaker circuitBreaker = CircuitBreaker.create("teams-service-circuit-breaker", Bootstrap.vertx(), new CircuitBreakerOptions().setMaxFailures(5) // number of failure before opening circuit
            .setTimeout(30 * 1000).setFallbackOnFailure(true) // call fallback operation on failure
            .setResetTimeout(60000) // timeout after circuit gets opened
            .setFailuresRollingWindow(TimeUnit.MINUTES.toMillis(30L)))
            .openHandler(handler -> {
                // On opening, the outage is published to UI health listeners with code MD143 and
                // also sent to user notification handlers; closing does the same with MD000.
                EventBusConstants.publish("ui.notification.service.health", new JsonObject().put("status", "fail").put("message", "Teams Service Unavailable").put("error.code", "MD143"));
                LOGGER.warn("Teams Service Unavailable");
                Bootstrap.vertx().eventBus().send("user.notification", new JsonObject().put("status", "fail").put("event.type", NotificationType.MICROSOFT_TEAMS.getName()).put("message", "Teams Service Unavailable"));
            }).closeHandler(handler -> {
                EventBusConstants.publish("ui.notification.service.health", new JsonObject().put("status", "succeed").put("message", "Teams service is restored successfully").put("error.code", "MD000"));
                LOGGER.info("Teams service is restored successfully");
                Bootstrap.vertx().eventBus().send("user.notification", new JsonObject().put("status", "succeed").put("event.type", NotificationType.MICROSOFT_TEAMS.getName()).put("message", "Teams service is restored successfully"));
            }).fallback(handler -> {
                // With fallback on failure enabled, this runs for failed attempts and for calls
                // rejected while open; rethrowing makes the execute future fail, which notify
                // reports as MD031.
                throw new RuntimeException("Teams Service Unavailable", handler);
            });

    @Override
    public Promise<JsonObject> notify(final JsonObject event) {
        // Completed, not failed, by both outcomes of the breaker, so the caller reads the result
        // from the event's "status" field.
        Promise<JsonObject> promise = Promise.promise();

        // first configured Microsoft Teams integration
        final JsonObject teams = IntegrationConfigStore.getStore().getItemsByValue("integration.type", IntegrationConstants.IntegrationType.MICROSOFT_TEAMS.getName()).getJsonObject(0);

        circuitBreaker.<JsonObject>execute(future -> {
            try {
                final ArrayList<Future<Object>> futures = new ArrayList<>();
                final ArrayList<String> recipients = new ArrayList<>();
                // A missing channel list or no Teams integration completes with MD022 and no
                // "status" key, which the engine reports as a failed event.
                if (!event.containsKey("channels") || event.getJsonArray("channels") == null || teams == null) {
                    future.complete(event.put("error.code", "MD022"));
                } else {
                    final JsonArray channels = event.getJsonArray("channels");

                    channels.forEach(channel -> {

                        // Each channel registers its promise before any lookup, so a missing
                        // profile or failed send still puts a failed future into the join.
                        final Promise<Object> result = Promise.promise();
                        futures.add(result.future());

                        // Channel entries are parsed as numeric profile ids; a non-numeric entry
                        // throws, and the catch below turns that into an MD031 result.
                        final JsonObject item = IntegrationProfileConfigStore.getStore().getItem(Long.parseLong(channel.toString()));
                        if (item != null) {
                            final JsonObject context = item.getJsonObject("integration.profile.context");

                            // For team "T1" and channel "C1" the appended path is
                            // "teams/T1/channels/C1/messages", joined to the target with no
                            // separator, so the target must end in a slash.
                            final String url = teams.getJsonObject("integration.context").getString("target", "") + String.format("teams/%s/channels/%s/messages", context.getString("team", ""), context.getString("channel", ""));
                            final JsonObject credentialProfile = CredentialProfileConfigStore.getStore().getItem(teams.getJsonObject("integration.context").getLong("integration.credential.profile"));

                            final String content;
                            // For severity "critical" the value is upper-cased to CRITICAL, and
                            // every "${severity.color}" in the content becomes "attention". A
                            // severity with no matching constant throws and is caught below as
                            // MD031.
                            if (event.containsKey("severity") && !event.getString("severity").isEmpty()) {
                                final StringSubstitutor stringSubstitutor = new StringSubstitutor(new JsonObject().put("severity.color", MicrosoftTeamsColorCode.valueOf(event.getString("severity").toUpperCase()).getColorCode()).getMap());
                                content = stringSubstitutor.replace(event.getString("channel.notification.content"));
                            } else {
                                content = event.getString("channel.notification.content");
                            }

                            // The content must be a JSON object string, since it is parsed before
                            // sending; the integration's "timeout" is in seconds, so the default
                            // 60 gives 60000 ms.
                            WebClientUtil.getWebClient().postAbs(url).timeout(TimeUnit.SECONDS.toMillis(teams.getJsonObject("integration.context").getLong("timeout", 60L))).bearerTokenAuthentication(credentialProfile.getJsonObject("credential.profile.context").getString("access_token")).sendJson(new JsonObject(content)).onComplete(asyncResponse -> {

                                if (asyncResponse.succeeded()) {
                                    final HttpResponse<Buffer> httpResponse = asyncResponse.result();
                                    // Only 200 and 201 count as delivered; the channel id is added
                                    // to the shared recipients list before its promise completes.
                                    if (httpResponse.statusCode() == 200 || httpResponse.statusCode() == 201) {
                                        recipients.add(channel.toString());
                                        result.complete();
                                    } else if (httpResponse.statusCode() == 401) {
                                        // token expired: regenerate it and retry once
                                        Bootstrap.vertx().eventBus().request("oauth.token.generate", credentialProfile, new DeliveryOptions().setSendTimeout(15000), tokenReply -> {
                                            // The token request times out after 15 seconds, and
                                            // its reply body is used directly as the new token; a
                                            // failed retry fails the channel with no further
                                            // attempt.
                                            if (tokenReply.succeeded()) {
                                                WebClientUtil.getWebClient().postAbs(url).timeout(TimeUnit.SECONDS.toMillis(teams.getJsonObject("integration.context").getLong("timeout", 60L))).bearerTokenAuthentication((String) tokenReply.result().body()).sendJson(new JsonObject(content), response -> {
                                                    if (response.succeeded() && (response.result().statusCode() == 200 || response.result().statusCode() == 201)) {
                                                        recipients.add(channel.toString());
                                                        result.complete();
                                                    } else {
                                                        LOGGER.warn("failed to send message after generating token");
                                                        result.fail("failed to send message after generating token");
                                                    }
                                                });
                                            } else {
                                                LOGGER.error(tokenReply.cause());
                                                result.fail(tokenReply.cause());
                                            }
                                        });
                                    } else {
                                        LOGGER.warn(String.format("invalid status code received in sending message : %s", httpResponse.statusCode()));
                                        result.fail(String.format("invalid status code received in sending message : %s", httpResponse.statusCode()));
                                    }
                                } else {
                                    LOGGER.error(asyncResponse.cause());
                                    result.fail(asyncResponse.cause());
                                }
                            });
                        } else {
                            LOGGER.warn(String.format("integration profile not found for channel : %s", channel));
                            result.fail(String.format("integration profile not found for channel : %s", channel));
                        }
                    });

                    // With three channels of which one is delivered, this still yields "succeed"
                    // with recipients holding that one id; it fails only when every channel
                    // failed, which counts toward opening the breaker.
                    Future.any(futures).onComplete(result -> {
                        if (result.succeeded()) {
                            future.complete(event.put("status", "succeed").put("error.code", "MD000").put("result", "succeed").put("recipients", recipients));
                        } else {
                            future.fail(result.cause());
                        }
                    });

                }
            } catch (Exception exception) {
                LOGGER.error(exception);
                // Completing instead of failing keeps this exception from counting as a breaker
                // failure while still marking the event failed with MD031.
                future.complete(event.put("status", "fail").put("message", exception.getMessage()).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
            }
        }).onComplete(result -> {
            if (result.succeeded()) {
                promise.complete(result.result());
            } else {
                // Breaker timeouts, open-circuit rejections and failed joins all end here as a
                // completed promise with status "fail" and code MD031.
                promise.complete(event.put("status", "fail").put("message", result.cause().getMessage()).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
            }
        });

        return promise;
    }

    /**
     * Maps a severity name, matched after upper-casing, to the color keyword substituted into
     * Teams content; WARNING and MAJOR share "warning".
     */
    public enum MicrosoftTeamsColorCode {
        UNKNOWN("default"), MAINTENANCE("accent"), CLEAR("good"), WARNING("warning"),
        MAJOR("warning"), CRITICAL("attention"), UNREACHABLE("attention"), DOWN("attention");

        private final String colorCode;

        MicrosoftTeamsColorCode(String colorCode) {
            this.colorCode = colorCode;
        }

        public String getColorCode() {
            return colorCode;
        }
    }
}
