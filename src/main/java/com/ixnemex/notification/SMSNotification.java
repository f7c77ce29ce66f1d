/*
 * Sends one SMS per recipient by filling a gateway URL template and issuing an HTTP GET, guarded
 * by a circuit breaker shared by every call on this instance. Gateway settings come from the SMS
 * gateway config store, and each recipient gets its own promise. Future.any reports success when
 * at least one recipient got status 200. Every outcome completes the returned promise with the
 * event carrying its error code.
 */
package com.ixnemex.notification;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.SMSGatewayConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.WebClientUtil;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class SMSNotification extends Notification {

    private static final Logger LOGGER = new Logger(SMSNotification.class, "notification", "SMS Notification");

    /**
     * Opens after 5 failed or timed-out attempts, with a 30-second limit per attempt and a
     * 60-second wait before a trial call; no rolling window is set.
     */
    private final CircuitBreaker circuitBreaker = CircuitBreaker.create("sms-service-circuit-breaker", Bootstrap.vertx(), new CircuitBreakerOptions().setMaxFailures(5) // number of failure before opening circuit
            .setTimeout(30 * 1000).setFallbackOnFailure(true) // call fallback operation on failure
            .setResetTimeout(60000)) // timeout after circuit gets opened
            .openHandler(handler -> {
                // Opening publishes code MD027 to UI health listeners and sends the same message
                // to user notification handlers; closing does the same with MD000.
                EventBusConstants.publish("ui.notification.service.health", new JsonObject().put("status", "fail").put("message", "SMS Service Unavailable: SMS Notifications will not be sent").put("error.code", "MD027"));
                LOGGER.warn("SMS Service Unavailable: SMS Notifications will not be sent");
                Bootstrap.vertx().eventBus().send("user.notification", new JsonObject().put("status", "fail").put("event.type", NotificationType.SMS.getName()).put("message", "SMS Service Unavailable: SMS Notifications will not be sent"));
            }).closeHandler(handler -> {
                EventBusConstants.publish("ui.notification.service.health", new JsonObject().put("status", "succeed").put("message", "SMS service is restored successfully").put("error.code", "MD000"));
                LOGGER.info("SMS service is restored successfully");
                Bootstrap.vertx().eventBus().send("user.notification", new JsonObject().put("status", "succeed").put("event.type", NotificationType.SMS.getName()).put("message", "SMS service is restored successfully"));
            }).fallback(handler -> {
                // Rethrowing makes the execute future fail, which the completion handler below
                // turns into an MD031 result.
                throw new RuntimeException("SMS Service Unavailable: SMS Notifications will not be sent", handler);
            });

    @Override
    public Promise<JsonObject> notify(final JsonObject event) {
        Promise<JsonObject> promise = Promise.promise();
        try {
            // Read once per call before the breaker runs, so an exception here is reported as
            // MD031 by the outer catch without touching the breaker.
            final JsonObject item = SMSGatewayConfigStore.getStore().getItem();
            final String gatewayURL = item.getString("sms.gateway.url");
            circuitBreaker.<JsonObject>execute(future -> {

                // A blank gateway URL or absent recipient list completes with only MD022 and no
                // "status", which the engine reports as failed.
                if (CommonUtil.isNotNullOrEmpty(gatewayURL) && event.getJsonArray("sms.notification.recipients") != null) {
                    final ArrayList<Future<Object>> futures = new ArrayList<>();
                    final ArrayList<String> recipients = new ArrayList<>();
                    for (Object recipient : event.getJsonArray("sms.notification.recipients")) {
                        final Promise<Object> result = Promise.promise();

                        futures.add(result.future());

                        // The proxy client is chosen only when "proxy.enabled" is "yes" in any
                        // case and proxy options exist.
                        final WebClient webClient = item.getValue("proxy.enabled") != null && item.getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null ? WebClientUtil.getProxyWebClient() : WebClientUtil.getWebClient();

                        // Both markers get URL-encoded values: recipient "+1 234" becomes
                        // "%2B1+234". The event's "timeout" is in seconds, so 10 gives 10000 ms;
                        // without it the limit is 30000 ms.
                        webClient.getAbs(gatewayURL.replace("$$number$$", URLEncoder.encode(recipient.toString(), StandardCharsets.UTF_8)).replace("$$message$$", URLEncoder.encode(event.getString("sms.notification.message"), StandardCharsets.UTF_8))).timeout(event.containsKey("timeout") ? event.getLong("timeout") * 1000 : 30000L).send(asyncResult -> {
                            if (asyncResult.succeeded()) {
                                // Any status other than 200, even 201 or 204, fails that recipient
                                // with the status message.
                                if (asyncResult.result().statusCode() != 200) {
                                    LOGGER.warn(asyncResult.result().statusMessage() + ", " + asyncResult.result().bodyAsString());
                                    result.fail(asyncResult.result().statusMessage());
                                } else if (asyncResult.result().statusCode() == 200) {
                                    recipients.add(recipient.toString());
                                    result.complete();
                                }
                            } else {
                                LOGGER.error(asyncResult.cause());
                                result.fail(asyncResult.cause());
                            }
                        });
                    }
                    // Succeeds once any recipient succeeds, with recipients listing the delivered
                    // numbers; it fails only when every recipient failed, which counts as a
                    // breaker failure.
                    Future.any(futures).onComplete(result -> {
                        if (result.succeeded()) {
                            future.complete(event.put("status", "succeed").put("error.code", "MD000").put("result", "succeed").put("recipients", recipients));
                        } else {
                            future.fail(result.cause());
                        }
                    });
                } else {
                    future.complete(event.put("error.code", "MD022"));
                }
            }).onComplete(result -> {
                if (result.succeeded()) {
                    promise.complete(result.result());
                } else {
                    // Breaker timeouts, open-circuit rejections and failed joins all end here as
                    // status "fail" with code MD031 and the formatted stack trace.
                    promise.complete(event.put("status", "fail").put("message", result.cause().getMessage()).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
                }
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.complete(event.put("status", "fail").put("message", exception.getMessage()).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
        }
        return promise;
    }

}
