/*
 * Turns metric-policy alert events into calls on a ticketing REST service: each queued event
 * becomes a new ticket, a note on an existing ticket, a status change to Open, Resolved or Closed,
 * or a plain reply. Which one depends on the ticket id cached for the event's policy and on its
 * severity. Ticket calls go through one circuit breaker. Failed calls and calls refused by an open
 * circuit park the event in the integration cache, and a half-open ping that gets HTTP 200 closes
 * the circuit and replays them. Integration settings, profiles and the access token live in fields
 * that change notifications and token refreshes update, and further event-bus consumers serve
 * connection tests and ticket lookups.
 */
package com.ixnemex.integration;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.Tag;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.notification.Notification;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.IntegrationCacheStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.store.IntegrationProfileConfigStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WebClientUtil;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.circuitbreaker.OpenCircuitException;
import io.vertx.circuitbreaker.RetryPolicy;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.multipart.MultipartForm;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.text.StringSubstitutor;

/**
 * Runs as a verticle: start loads the configuration and profiles and registers every consumer and
 * breaker handler before completing, and stop shuts the event engine down.
 */
public class ServiceOpsIntegration extends AbstractVerticle {

  private static final Logger LOGGER = new Logger(ServiceOpsIntegration.class, "integration", "ServiceOps Integration");

  /**
   * Status values sent in the statusName field of PATCH bodies; patch compares against them to
   * decide whether the cached ticket id is dropped (Closed, Resolved) or stored again (Open).
   */
  public static final String STATUS_RESOLVED = "Resolved";
  public static final String STATUS_CLOSED = "Closed";
  public static final String STATUS_OPEN = "Open";
  /**
   * Key of the client secret in a credential profile once its nested context has been lifted to
   * the top level; used with client.id for basic authentication on the token endpoint.
   */
  public static final String CLIENT_SECRET = "client.secret";
  /**
   * Address that receives the outcome of process, post and patch, whether the ticket call
   * succeeded, the event was aborted or no ticket was needed.
   */
  private static final String REPLY_TOPIC = IntegrationConstants.IntegrationType.SERVICEOPS.getName() + ".integration.reply";

  /**
   * HTML list used as ticket description and note details when the event carries no description of
   * its own. It is passed with the policy and the event to
   * PolicyEngineConstants.replaceMetricPolicyPlaceholders, which receives the $$$name$$$ markers.
   * The create path for instance-level events strips the closing list tag and appends an Instance
   * item.
   */
  private static final String DESCRIPTION_TEMPLATE = """
<ul><li><p>Object Name: <strong>$$$object.name$$$</strong></p></li><li><p>IP / Host: <strong>$$$object.ip$$$</strong></p></li><li><p>Object Type: <strong>$$$object.type$$$</strong></p></li><li><p>Metric: <strong>$$$counter$$$</strong></p></li><li><p>Metric Value: <strong>$$$value$$$</strong></p></li><li><p>Severity: <strong>$$$severity$$$</strong></p></li><li><p>Policy Name: <strong>$$$policy.name$$$</strong></p></li><li><p>Policy Type: <strong>$$$policy.type$$$</strong></p></li><li><p>Message: <strong>$$$policy.message$$$</strong></p></li></ul>""";
  /**
   * Relative path probed by the half-open handler; only HTTP 200 from it closes the circuit again.
   */
  private static final String PING_URL = "api/public/ping";
  /**
   * JSON keys of the ticket API payloads; NAME and id from a create response are joined with # to
   * form the cached ticket id.
   */
  private static final String STATUS_NAME = "statusName";
  private static final String SUBJECT = "subject";
  private static final String DESCRIPTION = "description";
  private static final String REQUESTER_EMAIL = "requesterEmail";
  private static final String REQUESTER_NAME = "requesterName";
  private static final String DETAILS = "details";
  private static final String NAME = "name";
  private static final String SOURCE = "source";

  /**
   * Kept across calls and handed, together with mappers, to IntegrationConstants.dump after every
   * successful ticket call.
   */
  private final StringBuilder builder = new StringBuilder(0);

  /**
   * Profiles that belong to this integration, keyed by profile id. Filled from the profile store
   * in start and kept current by the change-notification consumer; process looks up the event's id
   * here and aborts the event when no entry exists.
   */
  private final Map<Long, JsonObject> integrationProfiles = new HashMap<>();

  /**
   * A single failure opens the circuit. Each call may be retried up to the configured count with a
   * constant delay and times out after the configured seconds. When the reset timeout passes, the
   * circuit turns half-open and the half-open handler decides by a ping whether to reset or
   * reopen. Example: a retry timer of 5 seconds gives 5000 ms between attempts.
   */
  private final CircuitBreaker breaker = CircuitBreaker.create("serviceops-integration-circuit-breaker",
    Bootstrap.vertx(), new CircuitBreakerOptions()
    .setMaxFailures(1)
    .setMaxRetries(MotadataConfigUtil.getIntegrationMaxRetries())
    .setTimeout(TimeUnit.SECONDS.toMillis(MotadataConfigUtil.getIntegrationTimeoutSeconds()))
    .setResetTimeout(TimeUnit.SECONDS.toMillis(MotadataConfigUtil.getIntegrationPingTimerSeconds()))
  ).retryPolicy(RetryPolicy.constantDelay(TimeUnit.SECONDS.toMillis(MotadataConfigUtil.getIntegrationRetryTimerSeconds())));

  /**
   * Swapped for the proxy client when the integration context has proxy.enabled set to yes and
   * proxy options exist; ticket calls, lookups, pings and token refreshes all use whichever client
   * is current.
   */
  private WebClient webClient = WebClientUtil.getWebClient();

  private EventEngine eventEngine;

  /**
   * Created in start before the event engine can deliver events, because post and patch pass it to
   * dump.
   */
  private Set<String> mappers;

  /**
   * Integration configuration, holding integration.context (target, timeout,
   * integration.credential.profile, proxy.enabled) and integration.access.token. Reloaded on
   * UPDATE_INTEGRATION and updated in place when a token is generated; null or empty means not
   * configured, and process then aborts every event.
   */
  private JsonObject integration;

  @Override
  public void start(final Promise<Void> promise) throws Exception {

    this.mappers = new HashSet<>();

    this.integration = IntegrationConfigStore.getStore().getItem(IntegrationConstants.IntegrationId.SERVICEOPS.getName());

    final Promise<Void> eventEnginePromise = Promise.promise();

    // Events sent to the integration address are queued up to the configured size and handed to
    // process as blocking work; the rest of start waits until this engine reports it has started.
    this.eventEngine = new EventEngine()
      .setEventType(IntegrationConstants.IntegrationType.SERVICEOPS.getName() + ".integration")
      .setEventQueueSize(MotadataConfigUtil.getIntegrationEventQueueSize())
      .setBlockingEvent(true)
      .setLogger(LOGGER)
      .setEventHandler(event -> process(event))
      .start(vertx, eventEnginePromise);

    // Breaker handlers and consumers are registered only after the engine is up, and any exception
    // while registering them fails the deployment promise.
    eventEnginePromise.future().onComplete(result -> {
      if (result.succeeded()) {
        try {

          // Opening is only logged; parked events wait for the half-open ping below.
          this.breaker.openHandler((handler) -> LOGGER.warn("connection break! circuit is in open state!"));

          // Runs when the reset timeout expires. It pings the target with the stored context's
          // timeout in seconds (default 60, so 60000 ms). HTTP 200 resets the breaker, which fires
          // the close handler; any other status, a transport error, an exception or missing
          // configuration opens it again, so another reset period passes before the next ping.
          this.breaker.halfOpenHandler((handler) -> {

            if (integration != null && !integration.isEmpty()) {

              final JsonObject context = integration.getJsonObject("integration.context");

              if (context != null && !context.isEmpty()) {

                // Adds a separator only when the target has no trailing slash: target svc gives
                // svc/api/public/ping, and target svc/ gives the same url.
                final String url = context.getString("target", "").trim().endsWith("/") ? context.getString("target", "") + PING_URL : context.getString("target", "") + "/" + PING_URL;

                LOGGER.info(String.format("reconnecting to : %s", url));

                this.webClient.requestAbs(HttpMethod.GET, url).timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).send(asyncResult -> {

                  try {
                    if (asyncResult.succeeded()) {

                      final HttpResponse<Buffer> response = asyncResult.result();

                      if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("received response with status code : %s and response body %s", response.statusCode(), response.bodyAsString()));
                      }

                      if (response.statusCode() == HttpResponseStatus.OK.code()) {
                        LOGGER.info(String.format("connected to : %s", url));
                        this.breaker.reset();
                      } else {
                        LOGGER.warn(asyncResult.result().statusCode());
                        this.breaker.open();
                      }
                    } else {
                      LOGGER.error(asyncResult.cause());
                      this.breaker.open();
                    }
                  } catch (final Exception exception) {
                    LOGGER.error(exception);
                    this.breaker.open();
                  }
                });
              } else {
                LOGGER.warn("invalid serviceops context");
                this.breaker.open();
              }
            } else {
              LOGGER.warn("invalid serviceops configuration");
              this.breaker.open();
            }
          });

          // Fires after a ping has reset the breaker. Parked events are fed straight into process
          // one at a time in list order, so each runs the full create, note or close decision
          // again with the current profiles and token.
          this.breaker.closeHandler(handler -> {

            LOGGER.info("processing pending events");

            final List<JsonObject> pendingEvents = IntegrationCacheStore.getStore().getPendingEvents(IntegrationConstants.IntegrationType.SERVICEOPS);

            if (pendingEvents != null && !pendingEvents.isEmpty()) {

              IntegrationCacheStore.getStore().setUpdate(true);

              while (!pendingEvents.isEmpty()) {
                this.process(pendingEvents.removeFirst());
              }
            }
          });

          // Keeps the integration, its web client and the profile map in step with configuration
          // changes; other notification types fall through the switch unchanged.
          vertx.eventBus().localConsumer("change.notification", message -> {

            switch (EventBusConstants.ChangeNotificationType.valueOf(((JsonObject) message.body()).getString("change.notification.type"))) {

              case UPDATE_INTEGRATION: {

                try {

                  final JsonObject event = (JsonObject) message.body();

                  // Only a notification for this integration's id reloads the stored
                  // configuration.
                  if (event.containsKey("id") && event.getValue("id") != null && event.getLong("id").equals(IntegrationConstants.IntegrationId.SERVICEOPS.getName())) {

                    integration = IntegrationConfigStore.getStore().getItem(IntegrationConstants.IntegrationId.SERVICEOPS.getName());

                    // The web client is rebuilt only when the notification carries a context: the
                    // proxy client when proxy.enabled is yes and proxy options exist, otherwise
                    // the direct client.
                    if (event.containsKey("integration.context")) {

                      final JsonObject context = event.getJsonObject("integration.context");

                      if (context.getValue("proxy.enabled") != null && context.getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null) {
                        this.webClient = WebClientUtil.getProxyWebClient();
                      } else {
                        this.webClient = WebClientUtil.getWebClient();
                      }
                    }
                  }
                } catch (final Exception exception) {
                  LOGGER.error(exception);
                }
                break;
              }

              case UPDATE_INTEGRATION_PROFILE:
              case ADD_INTEGRATION_PROFILE: {

                try {

                  final JsonObject event = (JsonObject) message.body();

                  if (event.containsKey("id") && event.getValue("id") != null) {

                    if (event.containsKey("integration") && event.getLong("integration").equals(IntegrationConstants.IntegrationId.SERVICEOPS.getName())) {
                      // Added and updated profiles are re-read from the profile store rather than
                      // taken from the notification, and are kept only when they belong to this
                      // integration.
                      this.integrationProfiles.put(event.getLong("id"), IntegrationProfileConfigStore.getStore().getItem(event.getLong("id")));
                    }
                  }
                } catch (final Exception exception) {
                  LOGGER.error(exception);
                }
                break;
              }

              case DELETE_INTEGRATION_PROFILE: {

                try {

                  final JsonObject event = (JsonObject) message.body();

                  if (event.containsKey("id") && event.getValue("id") != null) {
                    // Deletes are applied by id alone; removing an id that is not in the map
                    // changes nothing.
                    this.integrationProfiles.remove(event.getLong("id"));
                  }
                } catch (final Exception exception) {
                  LOGGER.error(exception);
                }
                break;
              }
            }
          });

          // Initial load of this integration's profiles; later changes arrive through the consumer
          // above.
          final JsonArray items = IntegrationProfileConfigStore.getStore().getItems();

          for (int index = 0; index < items.size(); index++) {

            final JsonObject item = items.getJsonObject(index);

            if (item.containsKey("integration") && item.getLong("integration").equals(IntegrationConstants.IntegrationId.SERVICEOPS.getName())) {
              this.integrationProfiles.put(item.getLong("id"), item);
            }
          }

          // Same proxy choice as the UPDATE_INTEGRATION path, applied once to the configuration
          // read at start.
          if (integration != null && !integration.isEmpty() && integration.getJsonObject("integration.context") != null && integration.getJsonObject("integration.context").getValue("proxy.enabled") != null && integration.getJsonObject("integration.context").getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null) {
            this.webClient = WebClientUtil.getProxyWebClient();
          }

          // Events parked before this start are re-sent to the event-engine address rather than
          // run here, so they pass through the same queue as new events.
          final List<JsonObject> pendingEvents = IntegrationCacheStore.getStore().getPendingEvents(IntegrationConstants.IntegrationType.SERVICEOPS);

          if (pendingEvents != null && !pendingEvents.isEmpty()) {

            IntegrationCacheStore.getStore().setUpdate(true);

            while (!pendingEvents.isEmpty()) {
              vertx.eventBus().<JsonObject>send(IntegrationConstants.IntegrationType.SERVICEOPS.getName() + ".integration", JsonObject.mapFrom(pendingEvents.removeFirst()));
            }
          }

          // Looks up a ticket by the request's ack.id. On HTTP 200 with a JSON body, the reply is
          // the request merged with the ticket fields, plus status succeed, the integration type,
          // and target replaced by the ticket's browser link. A 401 starts a token refresh and
          // still fails this request, so the caller has to ask again.
          vertx.eventBus().localConsumer(IntegrationConstants.IntegrationType.SERVICEOPS.getName() + ".integration.response.get", message -> {

            final JsonObject event = (JsonObject) message.body();

            try {

              if (integration != null && !integration.isEmpty()) {

                final JsonObject context = integration.getJsonObject("integration.context");

                // Example: target svc and ack.id 42 give the API url svc/api/v1/request/42 and the
                // link svc/t/request/42.
                final String url = context.getString("target", "").trim().endsWith("/") ? context.getString("target", "") + "api/v1/request/" + event.getString("ack.id") : context.getString("target", "") + "/" + "api/v1/request/" + event.getString("ack.id");

                final String redirectionUrl = context.getString("target", "").trim().endsWith("/") ? context.getString("target", "") + "t/request/" + event.getString("ack.id") : context.getString("target", "") + "/" + "t/request/" + event.getString("ack.id");

                // This lookup does not go through the circuit breaker, so it is attempted even
                // while the circuit is open.
                this.webClient.requestAbs(HttpMethod.GET, url).bearerTokenAuthentication(integration.getString("integration.access.token")).timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).send(asyncResult -> {

                  if (asyncResult.succeeded()) {

                    final HttpResponse<Buffer> response = asyncResult.result();

                    if (CommonUtil.traceEnabled()) {
                      LOGGER.trace(String.format("received response with status code : %s and response body %s", response.statusCode(), response.bodyAsString()));
                    }

                    if (response.statusCode() == HttpResponseStatus.OK.code()) {
                      if (CommonUtil.validJSONResponse(response)) {
                        message.reply(event.mergeIn(response.bodyAsJsonObject()).put("status", "succeed").put("integration.type", IntegrationConstants.IntegrationType.SERVICEOPS.getName()).put("target", redirectionUrl));
                      } else {
                        message.fail(HttpResponseStatus.BAD_REQUEST.code(), "Invalid Json response!");
                      }
                    } else if (response.statusCode() == HttpResponseStatus.UNAUTHORIZED.code()) {
                      this.generateToken();
                      message.fail(response.statusCode(), String.format("Failed to get incident with status code : %s", response.statusCode()));
                    } else {
                      message.fail(response.statusCode(), String.format("Failed to get incident with status code : %s", response.statusCode()));
                    }

                  } else {
                    LOGGER.error(asyncResult.cause());
                    message.fail(HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), asyncResult.cause().getMessage());
                  }
                });
              } else {
                LOGGER.warn(String.format("Invalid integration type : %s", event.getString("integration.type")));
                message.fail(HttpResponseStatus.BAD_REQUEST.code(), String.format("Invalid integration type : %s", event.getString("integration.type")));
              }
            } catch (final Exception exception) {
              LOGGER.error(exception);
              message.fail(HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), exception.getMessage());
            }
          });


          // Tests the settings sent in the request, not the stored ones, by asking the token
          // endpoint for a password-grant token with the referenced credential profile. Every
          // outcome of the HTTP call is answered with status succeed or fail and a message; only
          // an exception before the request is sent fails the message itself.
          vertx.eventBus().localConsumer(IntegrationConstants.IntegrationType.SERVICEOPS.getName() + ".integration.test", message -> {

            final JsonObject event = (JsonObject) message.body();

            try {

              if (event.containsKey("integration.context") && !event.getJsonObject("integration.context").isEmpty()) {

                final JsonObject context = event.getJsonObject("integration.context");

                // Nested credential.profile.context fields are lifted to the top level so
                // username, password, client.id and client.secret can be read directly.
                final JsonObject item = CredentialProfileConfigStore.getStore().getItem(context.getLong("integration.credential.profile"), true);

                if (item.containsKey("credential.profile.context")) {
                  item.mergeIn(item.getJsonObject("credential.profile.context"));
                  item.remove("credential.profile.context");
                }

                final MultipartForm form = MultipartForm.create().attribute("username", item.getString("username")).attribute("password", item.getString("password")).attribute("grant_type", "password");

                final String url = context.getString("target", "").trim().endsWith("/") ? context.getString("target", "") + "api/oauth/token" : context.getString("target", "") + "/" + "api/oauth/token";

                LOGGER.info(String.format("generating token using : %s", url));

                // The proxy choice comes from the tested context, so proxy settings can be tried
                // before they are saved.
                final WebClient webClient = context.getValue("proxy.enabled") != null && context.getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null ? WebClientUtil.getProxyWebClient() : WebClientUtil.getWebClient();

                webClient.requestAbs(HttpMethod.POST, url).basicAuthentication(item.getString("client.id"), item.getString(CLIENT_SECRET)).timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).sendMultipartForm(form, asyncResult -> {

                  try {

                    if (asyncResult.succeeded()) {

                      final HttpResponse<Buffer> response = asyncResult.result();

                      // the body carries the access token, so only the status is traced
                      if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("received response with status code : %s", response.statusCode()));
                      }

                      if (response.statusCode() == HttpResponseStatus.OK.code()) {

                        // A 200 that is not JSON or has no access_token counts as a failed test.
                        if (CommonUtil.validJSONResponse(response) && response.bodyAsJsonObject().containsKey("access_token")) {

                          message.reply(event.put("status", "succeed").put("message", String.format("%s integration test succeeded", IntegrationConstants.IntegrationType.SERVICEOPS.getName())));

                          // A passing test also stores the token on the configured integration and
                          // persists it, refreshing the config store entry once the database
                          // update calls back; with no configured integration the token is
                          // discarded.
                          if (this.integration != null && !this.integration.isEmpty()) {

                            this.integration.put("integration.access.token", response.bodyAsJsonObject().getString("access_token"));

                            Bootstrap.configDBService().update("integration", new JsonObject().put("field", "id").put("value", this.integration.getLong("id")), this.integration, "admin", "127.0.0.1", handler -> IntegrationConfigStore.getStore().updateItem(this.integration.getLong("id")));
                          }
                        } else {
                          LOGGER.warn("invalid json response");
                          message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICEOPS.getName(), "Invalid JSON format")));
                        }
                      } else if (response.statusCode() == HttpResponseStatus.BAD_REQUEST.code()) {
                        // Status codes map to readable reasons: 400 to bad credentials, 401 to the
                        // client lacking API access, 404 to an unreachable server, and any other
                        // code is reported as is.
                        message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICEOPS.getName(), "Invalid credentials")));
                      } else if (response.statusCode() == HttpResponseStatus.UNAUTHORIZED.code()) {
                        message.reply(new JsonObject().put("status", "fail").put("message",
                            String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICEOPS.getName(), String.format("Unauthorized access: Client is not allowed to access API - %s", url))
                        ));
                      } else if (response.statusCode() == HttpResponseStatus.NOT_FOUND.code()) {
                        message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICEOPS.getName(), "Unable to connect with server")));
                      } else {
                        LOGGER.warn(asyncResult.result().statusCode());
                        message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICEOPS.getName(), asyncResult.result().statusCode())));
                      }
                    } else {
                      LOGGER.error(asyncResult.cause());
                      message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICEOPS.getName(), asyncResult.cause().getMessage())));
                    }
                  } catch (final Exception exception) {
                    message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICEOPS.getName(), exception.getMessage())));
                    LOGGER.error(exception);
                  }
                });
              } else {
                // A missing or empty integration.context cannot be tested.
                message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICEOPS.getName(), "Internal error")));
              }
            } catch (final Exception exception) {
              LOGGER.error(exception);
              message.fail(HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), exception.getMessage());
            }
          });

          // Reached only after every consumer and handler is registered.
          promise.complete();
        } catch (final Exception exception) {
          LOGGER.error(exception);
          promise.fail(exception);
        }
      } else {
        LOGGER.error(result.cause());
        promise.fail(result.cause());
      }
    });
  }

  /**
   * Decides what to do with one alert event. The integration context is merged into the event so
   * target and timeout travel with it into post and patch, and the profile context is attached.
   * With a cached ticket, a CLEAR severity closes or releases it and any other severity adds a
   * note. Without one, create.ticket chooses between reopening an archived ticket, creating a new
   * one, or replying without a ticket.
   */
  private void process(final JsonObject event) {

    try {

      if (this.integration != null && !integration.isEmpty()) {

        final JsonObject item = this.integrationProfiles.get(event.getLong("id"));

        if (item != null && !item.isEmpty()) {

          // mergeIn overwrites event keys that share a name with context keys.
          event.mergeIn(integration.getJsonObject("integration.context"));

          event.put("integration.profile.context", item.getJsonObject("integration.profile.context"));

          // Only the value yes, in any letter case, lets a clearing alert close the ticket.
          final boolean autoClose = CommonUtil.getString(event.getJsonObject("integration.profile.context").getString("auto.close.ticket.status")).equalsIgnoreCase("yes");

          // Cache key is policy.id and policy.key joined by the ``||`` separator; the value is the
          // ticket name and number joined by #, as written by post and patch.
          final Object ackId = IntegrationCacheStore.getStore().getItem(IntegrationConstants.IntegrationType.SERVICEOPS.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"));

          // check for acknowledge id and severity to close ticket

          if (ackId != null && !CommonUtil.getString(ackId).isEmpty() && !ackId.equals(-1)) {

            // Reached only for a cached value that is non-empty and not -1.
            if (GlobalConstants.Severity.CLEAR.name().equalsIgnoreCase(event.getString("severity"))) {

              // close the ticket

              LOGGER.info(String.format("closing ticket with id : %s", ackId));

              if (autoClose) {
                // With auto close, the state setting picks the final status: a value equal to
                // TicketState.CLOSED's name sends Closed, and anything else, including a missing
                // setting, sends Resolved. patch removes the cached ticket id after success.
                this.patch(event, CommonUtil.getString(ackId), new JsonObject().put(STATUS_NAME, event.getJsonObject("integration.profile.context").getString("auto.close.ticket.state", "").equalsIgnoreCase(IntegrationConstants.TicketState.CLOSED.getName()) ? STATUS_CLOSED : STATUS_RESOLVED));
              } else {
                // Without auto close the ticket is left as it is at the service, but the cache
                // entry is dropped so the next alert for this policy and key creates a new ticket,
                // and the event is reported on the reply topic.
                IntegrationCacheStore.getStore().remove(IntegrationConstants.IntegrationType.SERVICEOPS.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"));

                vertx.eventBus().<JsonObject>send(REPLY_TOPIC, event);

                if (MotadataConfigUtil.devMode()) {

                  // publish message for testcase execution

                  vertx.eventBus().<JsonObject>send("test.integration", event.put("integration.type", IntegrationConstants.IntegrationType.SERVICEOPS.getName()));
                }
              }

            } else {

              // update the ticket

              LOGGER.info(String.format("updating ticket with id : %s", ackId));

              // Any other severity on a ticket that is still cached posts a note to that ticket.
              this.post(event, CommonUtil.getString(ackId));
            }

          } else {

            // No cached ticket: one is made only when the event has create.ticket set to true.
            if (event.containsKey("create.ticket") && event.getBoolean("create.ticket")) {

              boolean reopen = false;

              // With reoccurrence action REOPEN, an archived ticket id for the same key is
              // reopened by a PATCH to Open instead of creating a duplicate; patch then caches
              // that id again as the active ticket.
              if (event.containsKey("alert.reoccurrence.action") && event.getString("alert.reoccurrence.action").equalsIgnoreCase(IntegrationConstants.AlertReoccurrenceAction.REOPEN.getName())) {

                final Object historyId = IntegrationCacheStore.getStore().getArchivedItem(IntegrationConstants.IntegrationType.SERVICEOPS.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"));

                if (historyId != null && !CommonUtil.getString(historyId).isEmpty() && !historyId.equals(-1)) {

                  reopen = true;

                  LOGGER.info(String.format("reopening ticket with id : %s", historyId));

                  this.patch(event, CommonUtil.getString(historyId), new JsonObject().put(STATUS_NAME, STATUS_OPEN));
                }
              }

              if (!reopen) {

                LOGGER.info("creating ticket");

                this.post(event, null);
              }

            } else {

              if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("ticket will be not created for the severity : %s", event.getString("severity")));
              }

              // Events that need no ticket are still reported on the reply topic.
              vertx.eventBus().<JsonObject>send(REPLY_TOPIC, event);
            }
          }
        } else {
          LOGGER.warn(String.format("integration failed %s, reason: %s", event.getLong("id"), String.format("Item %s not found", "Integration Profile")));
          // Missing profile: the event goes back with status abort and an error code rather than
          // being dropped.
          vertx.eventBus().send(REPLY_TOPIC, event.put("status", "abort").put("message", String.format("Failed to execute runbook. Possible reason: %s", String.format("Item %s not found", "Integration Profile"))).put("error.code", "MD022"));
        }
      } else {
        LOGGER.warn(String.format("integration failed %s, reason: %s", event.getLong("id"), String.format("%s integration not configured", IntegrationConstants.IntegrationType.SERVICEOPS.getName())));
        vertx.eventBus().send(REPLY_TOPIC, event.put("status", "abort").put("message", String.format("%s integration not configured", IntegrationConstants.IntegrationType.SERVICEOPS.getName())).put("error.code", "MD022"));
      }
    } catch (final Exception exception) {
      // Exceptions are only logged; no reply is sent for such an event.
      LOGGER.error(exception);
    }
  }

  /**
   * Sends a POST that creates a ticket when ackId is null or adds a note to an existing ticket
   * otherwise. The ticket number is the part after # in the cached value, so INC-7#1234 gives
   * 1234, and a non-null ackId must contain #. With target svc the url is
   * svc/api/request/1234/conversation for a note and svc/api/v1/request/ for a new ticket.
   */
  private void post(final JsonObject event, final String ackId) {

    String id = "";

    JsonObject request = new JsonObject();

    if (ackId != null) {
      id = ackId.split("#")[1];
    }

    String url = event.getString("target", "").trim().endsWith("/") ? event.getString("target", "") + "api/" : event.getString("target", "") + "/" + "api/";

    if (CommonUtil.isNotNullOrEmpty(id)) {

      // update request

      url = url + "request/" + id + "/conversation";

      request = request.mergeIn(this.prepareUpdateRequestPayload(event));

    } else {

      // create request

      url = url + "v1/request/";

      // The create payload needs a requester email, taken from the username of the integration's
      // credential profile; profile id 0 is looked up when none is configured.
      final JsonObject item = CredentialProfileConfigStore.getStore().getItem(this.integration.getJsonObject("integration.context").getLong("integration.credential.profile", 0L),true);

      if(item.containsKey("credential.profile.context")){
        item.mergeIn(item.getJsonObject("credential.profile.context"));
        item.remove("credential.profile.context");
      }

      request = request.mergeIn(this.prepareCreateRequestPayload(event, item.getString("username","")));
    }

    // Final copies so the supplier lambda can rebuild the same request on every breaker attempt.
    final String requestUrl = url;

    final String requestId = id;

    if (CommonUtil.traceEnabled()) {
      LOGGER.trace(String.format("executing api : %s with request body : %s", requestUrl, request.encode()));
    }

    final JsonObject data = request;

    // execute completes with the same event object, now carrying status and, on success, the API
    // body under result.
    this.execute(() -> this.webClient.requestAbs(HttpMethod.POST, requestUrl).bearerTokenAuthentication(this.integration.getString("integration.access.token")).timeout(TimeUnit.SECONDS.toMillis(event.getLong("timeout", 60L))).putHeader("Content-Type", "application/json").sendJsonObject(data), event).onComplete(asyncResult -> {

      try {
        if (asyncResult.succeeded()) {

          final JsonObject result = asyncResult.result();

          // Status fail (set after a 401) or any other non-succeed value parks the event for
          // replay once the circuit closes.
          if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {

            vertx.eventBus().<JsonObject>send(REPLY_TOPIC, result);

            IntegrationConstants.dump(result.put("integration.type", IntegrationConstants.IntegrationType.SERVICEOPS.getName()), this.mappers, this.builder, LOGGER);

            if (MotadataConfigUtil.devMode()) {

              // publish message for testcase execution

              vertx.eventBus().<JsonObject>send("test.integration", event.put("integration.type", IntegrationConstants.IntegrationType.SERVICEOPS.getName()));
            }

            final JsonObject response = result.containsKey("result") ? result.getJsonObject("result") : null;

            // Only a create caches a ticket id, built as name#id from the response together with
            // the event timestamp and severity; a note leaves the cache unchanged. A response
            // without name or id is logged and nothing is cached, so the next alert for this key
            // creates another ticket.
            if (CommonUtil.isNullOrEmpty(requestId) && (response != null && !response.isEmpty())) {

              if (response.containsKey(NAME) && CommonUtil.isNotNullOrEmpty(response.getString(NAME)) && response.containsKey("id") && CommonUtil.isNotNullOrEmpty(response.getString("id"))) {
                IntegrationCacheStore.getStore().updateItem(IntegrationConstants.IntegrationType.SERVICEOPS.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"), response.getString(NAME, "") + "#" + response.getString("id", ""), event.getLong("event.timestamp"), event.getString("severity"));
              } else {
                LOGGER.warn(String.format("invalid response received : %s", result.encode()));
              }
            }
          } else {
            IntegrationCacheStore.getStore().addPendingEvent(IntegrationConstants.IntegrationType.SERVICEOPS, event);
            LOGGER.warn(String.format("received failed response : %s", result.encode()));
          }
        } else {
          // A failed future means the retries ran out or the call could not be made; the event is
          // parked for the next close of the circuit.
          LOGGER.warn("integration is down!");
          IntegrationCacheStore.getStore().addPendingEvent(IntegrationConstants.IntegrationType.SERVICEOPS, event);
          LOGGER.error(asyncResult.cause());
        }
      } catch (final Exception exception) {
        LOGGER.error(exception);
      }
    });
  }

  /**
   * PATCHes the status of an existing ticket. The number is the part after # of ackId, so
   * INC-7#1234 with target svc gives svc/api/v1/request/1234; an ackId without # makes the split
   * throw before any request is sent.
   */
  private void patch(final JsonObject event, final String ackId, final JsonObject request) {

    final String id = ackId.split("#")[1];

    final String url = event.getString("target", "").trim().endsWith("/") ? event.getString("target", "") + "api/v1/request/" + id : event.getString("target", "") + "/" + "api/v1/request/" + id;

    if (CommonUtil.traceEnabled()) {
      LOGGER.trace(String.format("executing api : %s with request body : %s", url, request.encode()));
    }

    this.execute(() -> this.webClient.requestAbs(HttpMethod.PATCH, url).bearerTokenAuthentication(this.integration.getString("integration.access.token")).timeout(TimeUnit.SECONDS.toMillis(event.getLong("timeout", 60L))).putHeader("Content-Type", "application/json").sendJsonObject(request), event).onComplete(asyncResult -> {

      try {
        if (asyncResult.succeeded()) {

          final JsonObject result = asyncResult.result();

          if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {

            vertx.eventBus().<JsonObject>send(REPLY_TOPIC, result);

            IntegrationConstants.dump(result.put("integration.type", IntegrationConstants.IntegrationType.SERVICEOPS.getName()), this.mappers, this.builder, LOGGER);

            if (MotadataConfigUtil.devMode()) {

              // publish message for testcase execution

              vertx.eventBus().<JsonObject>send("test.integration", event.put("integration.type", IntegrationConstants.IntegrationType.SERVICEOPS.getName()));
            }

            // After success the cache follows the new status: Closed or Resolved removes the entry
            // for the policy key, and Open stores ackId again with the event's timestamp and
            // severity so later alerts add notes to the reopened ticket.
            if (request.containsKey(STATUS_NAME) && (request.getString(STATUS_NAME).equalsIgnoreCase(STATUS_CLOSED) || request.getString(STATUS_NAME).equalsIgnoreCase(STATUS_RESOLVED))) {
              IntegrationCacheStore.getStore().remove(IntegrationConstants.IntegrationType.SERVICEOPS.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"));
            } else if (request.containsKey(STATUS_NAME) && request.getString(STATUS_NAME).equalsIgnoreCase(STATUS_OPEN)) {
              IntegrationCacheStore.getStore().updateItem(IntegrationConstants.IntegrationType.SERVICEOPS.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"), ackId, event.getLong("event.timestamp"), event.getString("severity"));
            }

          } else {
            // A non-succeed result is parked for replay, the same as in post.
            IntegrationCacheStore.getStore().addPendingEvent(IntegrationConstants.IntegrationType.SERVICEOPS, event);
            LOGGER.warn(String.format("received failed response : %s", result.encode()));
          }
        } else {
          LOGGER.warn("integration is down!");
          IntegrationCacheStore.getStore().addPendingEvent(IntegrationConstants.IntegrationType.SERVICEOPS, event);
          LOGGER.error(asyncResult.cause());
        }
      } catch (final Exception exception) {
        LOGGER.error(exception);
      }
    });
  }


  /**
   * Builds the body of a new ticket. A fixed requester name comes first so a requesterName in the
   * profile context can override it, and a non-empty event source overrides the profile's source.
   * The two auto-close settings are removed because they steer process rather than describe the
   * ticket. Subject and description are generated only when the event does not carry its own.
   */
  private JsonObject prepareCreateRequestPayload(final JsonObject event, final String username) {

    final JsonObject context = new JsonObject();

    try {

      context.put(REQUESTER_NAME, "Northwind");

      context.mergeIn(event.getJsonObject("integration.profile.context"));

      if (event.containsKey("source") && CommonUtil.isNotNullOrEmpty(event.getString("source"))) {
        context.put(SOURCE, event.getString("source"));
      }

      context.remove("auto.close.ticket.state");

      context.remove("auto.close.ticket.status");

      // Without a matching metric policy no subject or description is set, but the rest of the
      // payload is still returned and sent.
      final JsonObject item = MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id"));

      if (item != null) {

        if (event.containsKey("instance")) {

          // Example: policy P, object o1, object.ip h1, metric cpu and instance c0 give the
          // subject P - o1 (h1) - cpu - c0.
          context.put(SUBJECT, event.getString(SUBJECT, item.getString("policy.name", "") + " - " + event.getString("object.name", "") + " (" + event.getString("object.ip", "") + ") - " + event.getString("metric", "") + " - " + event.getString("instance", "")));

          // The instance variant strips the closing list tag from the template and appends an
          // Instance item, so $$$instance$$$ is among the markers passed on.
          context.put(DESCRIPTION, PolicyEngineConstants.replaceMetricPolicyPlaceholders(item, event, event.getString(DESCRIPTION, DESCRIPTION_TEMPLATE.replace("</ul>", "") + "<li><p>Instance: <strong>$$$instance$$$</strong></p></li>"), event.getString("message", "")));

        } else {

          context.put(SUBJECT, event.getString(SUBJECT, item.getString("policy.name") + " - " + event.getString("object.name", "") + " (" + event.getString("object.ip", "") + ") - " + event.getString("metric", "")));

          context.put(DESCRIPTION, PolicyEngineConstants.replaceMetricPolicyPlaceholders(item, event, event.getString(DESCRIPTION, DESCRIPTION_TEMPLATE), event.getString("message", "")));
        }

      } else {
        LOGGER.warn(String.format("incorrect policy id request received : %s", event.getLong("policy.id")));
      }

      // Set after the profile merge, so the credential username replaces any requesterEmail from
      // the profile.
      context.put(REQUESTER_EMAIL, username);

      final JsonObject object = ObjectConfigStore.getStore().getItem(event.getLong("entity.id"));

      // Tags are resolved from the object named by entity.id; an object without tags adds no tags
      // field.
      if (object != null && object.getJsonArray("object.tags") != null && !object.getJsonArray("object.tags").isEmpty()) {
        context.put("tags", TagConfigStore.getStore().getItems(object.getJsonArray("object.tags"), Tag.TagType.OBJECT, ""));
      }
    } catch (final Exception exception) {
      // An exception returns what was built so far, and post still sends that payload.
      LOGGER.error(exception);
    }
    return context;
  }

  /**
   * Builds a published note that is not marked as the first response; its details use the same
   * template and placeholder call as a new ticket's description. Without a matching policy the
   * note is sent with no details.
   */
  private JsonObject prepareUpdateRequestPayload(final JsonObject event) {

    final JsonObject context = new JsonObject().put("conversationType", "note").put("noteAsFirstResponse", false).put("conversationState", "published");

    try {

      final JsonObject item = MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id"));

      if (item != null) {

        context.put(DETAILS, PolicyEngineConstants.replaceMetricPolicyPlaceholders(item, event, event.getString(DESCRIPTION, DESCRIPTION_TEMPLATE), event.getString("message", "")));
      }
    } catch (final Exception exception) {
      LOGGER.error(exception);
    }
    return context;
  }

  /**
   * Runs one HTTP call under the circuit breaker, calling the supplier on every attempt so a retry
   * sends a fresh request. 200 or 201 with JSON completes with the event marked succeed and the
   * body under result. 401 asks for a new token, completes with status fail and opens the circuit.
   * Other statuses, non-JSON bodies and transport errors fail the attempt and count toward
   * retries. When the breaker's final result is a failure, a mail is sent and the returned future
   * fails.
   */
  private Future<JsonObject> execute(final Supplier<Future<HttpResponse<Buffer>>> supplier, final JsonObject event) {

    final Promise<JsonObject> future = Promise.promise();

    try {
      this.breaker.<JsonObject>execute(promise -> {
        supplier.get().onComplete(result -> {
          try {
            if (result.succeeded()) {

              final HttpResponse<Buffer> response = result.result();

              if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("received response with status code : %s and response body %s", response.statusCode(), response.bodyAsString()));
              }

              if (response.statusCode() == HttpResponseStatus.OK.code() || response.statusCode() == HttpResponseStatus.CREATED.code()) {
                if (CommonUtil.validJSONResponse(response)) {
                  promise.complete(event.put("status", "succeed").put("result", response.bodyAsJsonObject()));
                } else {
                  promise.fail(String.format("ticket creation failed with status code %s and response : %s", response.statusCode(), response.bodyAsBuffer().toString()));
                }
              } else if (response.statusCode() == HttpResponseStatus.UNAUTHORIZED.code()) {
                this.generateToken();
                promise.complete(event.put("status", "fail"));
                // Completing instead of failing keeps the breaker from retrying with the old
                // token, and opening the circuit holds further calls until the half-open ping
                // succeeds.
                this.breaker.open();
              } else {
                promise.fail(String.format("ticket creation failed with status code %s and response : %s", response.statusCode(), response.bodyAsBuffer().toString()));
              }
            } else {
              LOGGER.error(result.cause());
              promise.fail(result.cause());
            }
          } catch (final Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception.getCause());
          }
        });
      }).onComplete(result -> {
        if (result.succeeded()) {
          future.complete(result.result());
        } else {
          this.sendMail(result.cause().getMessage(), event);
          future.fail(result.cause());
        }
      });
    } catch (final OpenCircuitException exception) {
      // An open-circuit error thrown while submitting the call parks the event for replay after
      // the circuit closes.
      LOGGER.error(exception);
      IntegrationCacheStore.getStore().addPendingEvent(IntegrationConstants.IntegrationType.SERVICEOPS, event);
    } catch (final Exception exception) {
      LOGGER.error(exception);
      future.fail(exception.getCause());
    }
    return future.future();
  }

  /**
   * Reports a failed ticket call by mail to the event's email.notification.recipients. The failure
   * text goes into a file under uploads named by the current epoch seconds plus -response.txt,
   * which is attached with the icon files and deleted when the email request replies, whether it
   * succeeded or failed. The HTML body's ${...} fields are filled by StringSubstitutor from the
   * timestamp, integration type, fixed message and target, and the request waits up to 600000 ms,
   * ten minutes.
   */
  private void sendMail(final String message, final JsonObject event) {

    final String fileName = DateTimeUtil.currentSeconds() + "-response.txt";

    // Written with a blocking call so the file exists before the email request refers to it.
    vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName, Buffer.buffer(message));

    // prepare email message and send

    Bootstrap.vertx().eventBus().request("email.notification", new JsonObject().put("email.notification.attachment.disposition.type", "inline").put("email.notification.attachment.type", "image/png").put("email.notification.attachments", new JsonArray().add(fileName).add("critical.png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS)).put("email.notification.subject", String.format("Northwind %s Integration \u2013 Failed", IntegrationConstants.IntegrationType.SERVICEOPS.getName())).put("email.notification.recipients", event.getJsonArray("email.notification.recipients")).put("email.notification.content", new StringSubstitutor(new JsonObject().put("timestamp", DateTimeUtil.timestamp(System.currentTimeMillis())).put("integration.type", IntegrationConstants.IntegrationType.SERVICEOPS.getName()).put("message", "Failed to create ticket!").put("target", event.getString("target")).getMap()).replace("<!doctype html><html><head><meta charset=\"utf-8\"><title>Integration Failed</title></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\" border-collapse: collapse; font-family: Arial, Helvetica, sans-serif; background:#F3F6F8;\"><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"40\"></td></tr><tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" width=\"650\" valign=\"top\" align=\"center\"> <a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px; height:25px;\" src=\"cid:${logo}\" alt=\"northwind\"/></a> </td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" valign=\"top\" align=\"center\"> <table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\" padding:0 24px; border-top: 4px solid #F04E3E; background:#fff;\"> <tbody> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><img width=\"36\" height=\"36\" style=\"width:36px; height:36px;\" src=\"cid:critical.png\" alt=\"successful\"/></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"10\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><h1 style=\"font-size: 16px; color:#364658; font-family: Arial, Helvetica, sans-serif; margin:0; padding:0 0 5px;\">${integration.type} Integration</h1><p style=\"color:#9BA3AB; font-size:12px; text-align:center; margin:0; padding:3px 0 0 0; font-weight:bold;\">${timestamp}</p></td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr style=\"margin:0; padding:0;\" valign=\"top\"> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">IP/URL</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${target}</p> </td> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Triggered at</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${timestamp}</p> </td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0 5px;\"><p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Message</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">An integration with ${integration.type} is failed!</p></td></tr></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0 5px;\"><p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Reason</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${message}</p></td></tr> </tbody></table></td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\"><p style=\"color:#364658; font-size:10px; line-height:14px; text-align:center; margin:0; padding:0 0 5px;\"><strong>Disclaimer:</strong> This is an automated message generated by Northwind.Please do not reply to this email.<br/> For any queries, reach out to your System Admin</p></td> </tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr> </tbody></table> </td> </tr> </tbody></table> </td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr align=\"center\"; style=\"margin:0; padding:0; text-align: center;\"><td style=\"margin:0; padding:0;\"><p style=\"font-size:10px; margin:0; padding:0; color:#7B8FA5;\">For more details, visit <a style=\"color:#009DDC; text-decoration: none;\" href=\"https://www.northwind.example/\" target=\"_blank\">www.northwind.example</a></p></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\" border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr> <td><a href=\"https://www.facebook.com/northwind\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:fb.png\" alt=\"Facebook\"/></a></td> <td><a href=\"https://twitter.com/northwind\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:twitter.png\" alt=\"Twitter\"/></a></td> <td><a href=\"https://www.linkedin.com/company/northwind/\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"/></a></td></tr> </tbody></table></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr></table></body></html>").getBytes(StandardCharsets.UTF_8)), new DeliveryOptions().setSendTimeout(600000L), reply -> vertx.fileSystem().deleteBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName));

    // In dev mode the raw failure text is also published for test runs.
    if (MotadataConfigUtil.devMode()) {
      vertx.eventBus().<JsonObject>send("test.integration", event.put("integration.type", IntegrationConstants.IntegrationType.SERVICEOPS.getName()).put("message", message));
    }
  }

  /**
   * Requests a new access token for the stored integration with its credential profile, using the
   * password grant and the client id and secret as basic authentication. On HTTP 200 with an
   * access_token it stores the token on the integration, persists it and refreshes the config
   * store entry. It runs asynchronously: the call that got the 401 does not wait for it, and any
   * failure is only logged.
   */
  private void generateToken() {
    try {
      if (this.integration != null && !this.integration.isEmpty()) {
        final JsonObject context = this.integration.getJsonObject("integration.context");
        if (context != null && !context.isEmpty() && context.containsKey("integration.credential.profile")) {

          final JsonObject item = CredentialProfileConfigStore.getStore().getItem(context.getLong("integration.credential.profile"), true);

          if(item.containsKey("credential.profile.context")){
            item.mergeIn(item.getJsonObject("credential.profile.context"));
            item.remove("credential.profile.context");
          }

          final MultipartForm form = MultipartForm.create().attribute("username", item.getString("username")).attribute("password", item.getString("password")).attribute("grant_type", "password");

          final String url = context.getString("target", "").trim().endsWith("/") ? context.getString("target", "") + "api/oauth/token" : context.getString("target", "") + "/" + "api/oauth/token";

          LOGGER.info(String.format("generating token using : %s", url));

          // Uses the shared web client, so the stored integration's proxy setting applies here as
          // well.
          webClient.requestAbs(HttpMethod.POST, url).basicAuthentication(item.getString("client.id"), item.getString(CLIENT_SECRET)).timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).sendMultipartForm(form, asyncResult -> {

            try {

              if (asyncResult.succeeded()) {

                final HttpResponse<Buffer> response = asyncResult.result();

                // the body carries the access token, so only the status is traced
                if (CommonUtil.traceEnabled()) {
                  LOGGER.trace(String.format("received response with status code : %s", response.statusCode()));
                }

                if (response.statusCode() == HttpResponseStatus.OK.code()) {
                  if (CommonUtil.validJSONResponse(response) && response.bodyAsJsonObject().containsKey("access_token")) {

                    LOGGER.info("token generated successfully");

                    this.integration.put("integration.access.token", response.bodyAsJsonObject().getString("access_token"));

                    // The config store entry is refreshed only when the database update calls
                    // back; the in-memory integration already holds the new token before that.
                    Bootstrap.configDBService().update("integration", new JsonObject().put("field", "id").put("value", this.integration.getLong("id")), this.integration, "admin", "127.0.0.1", result -> IntegrationConfigStore.getStore().updateItem(this.integration.getLong("id")));

                    if (MotadataConfigUtil.devMode()) {
                      vertx.eventBus().<JsonObject>send("test.token", response.bodyAsJsonObject().put("integration.type", IntegrationConstants.IntegrationType.SERVICEOPS.getName()));
                    }
                  } else {
                    LOGGER.warn("invalid json response");
                  }
                } else {
                  LOGGER.warn(asyncResult.result().statusCode());
                }
              } else {
                LOGGER.error(asyncResult.cause());
              }
            } catch (final Exception exception) {
              LOGGER.error(exception);
            }
          });
        } else {
          LOGGER.warn("invalid serviceops context");
        }
      } else {
        LOGGER.warn("invalid serviceops configuration");
      }
    } catch (final Exception exception) {
      LOGGER.error(exception);
    }
  }

  /**
   * Only the event engine is stopped here, and its completion completes the undeploy promise.
   */
  @Override
  public void stop(final Promise<Void> promise) throws Exception {
    this.eventEngine.stop(vertx, promise);
  }
}
