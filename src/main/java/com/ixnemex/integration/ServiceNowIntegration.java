/*
 * Turns alert events into records on the ServiceNow table API. It keeps one ticket id per policy
 * key in IntegrationCacheStore, so later events for that key update, resolve, close or reopen the
 * record instead of creating another. An EventEngine hands each event to process, which picks
 * create, update or a plain reply. Both create and update send their HTTP call through execute,
 * where a circuit breaker retries it and mails a failure report. Failed events are parked as
 * pending until a half-open probe succeeds and the close handler replays them. Bus consumers
 * handle config changes, incident lookups and connection tests, and syncAttributes copies remote
 * choice lists into the stored integration config.
 */
package com.ixnemex.integration;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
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
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WebClientUtil;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.circuitbreaker.OpenCircuitException;
import io.vertx.circuitbreaker.RetryPolicy;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.commons.text.StringSubstitutor;

public class ServiceNowIntegration extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(ServiceNowIntegration.class, "integration", "ServiceNow Integration");
    /**
     * Address that receives results. These are successful create and update results, events that
     * were answered without a ticket, CLEAR events whose cache entry was dropped, and abort
     * notices carrying error code MD022. Events parked as pending are not reported here at the
     * time they fail.
     */
    private static final String REPLY_TOPIC = IntegrationConstants.IntegrationType.SERVICENOW.getName() + ".integration.reply";

    /**
     * Default ticket body used when the event carries no description of its own. Each $$$key$$$
     * token is filled by PolicyEngineConstants.replaceMetricPolicyPlaceholders from the event and
     * its metric policy. For events that carry an instance, an extra Instance line is appended
     * before substitution.
     */
    private static final String DESCRIPTION_TEMPLATE = "Object Name: $$$object.name$$$\n" + "IP / Host: $$$object.ip$$$\n" + "Object Type: $$$object.type$$$\n" + "Metric: $$$counter$$$\n" + "Metric Value: $$$value$$$\n" + "Severity: $$$severity$$$\n" + "Policy Name: $$$policy.name$$$\n" + "Policy Type: $$$policy.type$$$\n" + "Message: $$$policy.message$$$";

    /**
     * Relative path fetched by the half-open probe. Asking for at most one incident still proves
     * that the target, the credentials and a JSON body with a result key all work.
     */
    private static final String PING_URL = "api/now/table/incident?sysparm_limit=1";

    /**
     * Values written to the incident state field. REOPEN is sent when an archived ticket recurs.
     * CLOSE or RESOLVED is sent on a CLEAR event, chosen by the profile's auto.close.ticket.state.
     * After a successful PUT, update compares the sent value against these three to decide whether
     * to drop or restore the cache entry.
     */
    private static final String STATE = "state";
    private static final String STATE_REOPEN = "1";
    private static final String STATE_CLOSE = "7";
    private static final String STATE_RESOLVED = "6";
    /**
     * Field names on the remote side. DESCRIPTION, SHORT_DESCRIPTION, CALLER_ID and COMMENTS go
     * into incident bodies. MESSAGE_KEY, METRIC_NAME, TYPE, NODE, RESOURCE, SOURCE and
     * RESOLUTION_STATE go into event-table bodies, and DESCRIPTION goes there too. SUBJECT is read
     * from the incoming alert event. NAME, SYS_ID, LABEL, NUMBER, DEPENDENT_VALUE, PARENT,
     * DISPLAY_VALUE and USER are read from responses.
     */
    private static final String DESCRIPTION = "description";
    private static final String SHORT_DESCRIPTION = "short_description";
    private static final String MESSAGE_KEY = "message_key";
    private static final String SUBJECT = "subject";
    private static final String METRIC_NAME = "metric_name";
    private static final String TYPE = "type";
    private static final String NODE = "node";
    private static final String RESOURCE = "resource";
    private static final String SOURCE = "source";
    private static final String CALLER_ID = "caller_id";
    private static final String RESOLUTION_STATE = "resolution_state";
    private static final String COMMENTS = "comments";
    private static final String NAME = "name";
    private static final String SYS_ID = "sys_id";
    private static final String LABEL = "label";
    private static final String NUMBER = "number";
    private static final String DEPENDENT_VALUE = "dependent_value";
    private static final String PARENT = "parent";
    private static final String DISPLAY_VALUE = "display_value";
    private static final String USER = "user";
    /**
     * Scratch buffer passed to IntegrationConstants.dump, together with mappers, after every
     * successful create or update. One instance is shared by all those calls rather than built per
     * result.
     */
    private final StringBuilder builder = new StringBuilder(0);
    /**
     * Profiles belonging to this integration, keyed by profile id. The map is seeded in start from
     * IntegrationProfileConfigStore and kept current by the profile change notifications. process
     * looks up the event's id here and aborts with MD022 when no entry is found.
     */
    private final Map<Long, JsonObject> integrationProfiles = new HashMap<>();

    /**
     * Keeps syncAttributes runs from overlapping. It is set before the five sync requests start.
     * It is cleared when the config write finishes, when the preconditions fail, or on an
     * exception, so a periodic tick during a slow sync is only logged.
     */
    private final AtomicBoolean RUNNING = new AtomicBoolean();

    /**
     * With maxFailures 1, a single failed operation opens the circuit. Each operation may be
     * retried up to the configured count, spaced by the retry timer, and is failed once the
     * integration timeout passes. After the ping-timer delay an open circuit turns half-open,
     * which runs the probe registered in start. The probe's reset closes the circuit and fires the
     * pending-event replay.
     */
    private final CircuitBreaker breaker = CircuitBreaker.create("servicenow-integration-circuit-breaker", Bootstrap.vertx(),
            new CircuitBreakerOptions()
                    .setMaxFailures(1)
                    .setMaxRetries(MotadataConfigUtil.getIntegrationMaxRetries())
                    .setTimeout(TimeUnit.SECONDS.toMillis(MotadataConfigUtil.getIntegrationTimeoutSeconds()))
                    .setResetTimeout(TimeUnit.SECONDS.toMillis(MotadataConfigUtil.getIntegrationPingTimerSeconds())))
            .retryPolicy(RetryPolicy.constantDelay(TimeUnit.SECONDS.toMillis(MotadataConfigUtil.getIntegrationRetryTimerSeconds())));
    /**
     * Queue that feeds process. It is built in start and stopped in stop.
     */
    private EventEngine eventEngine;
    /**
     * Created empty in start and handed to dump with every result.
     */
    private Set<String> mappers;
    /**
     * Handle of the periodic attribute sync, or null before auto sync is first enabled. Each
     * integration update that enables auto sync replaces it.
     */
    private Long timerId;
    /**
     * Current integration config. Its integration.context supplies target, timeout, credential
     * profile id and the proxy flag. Its integration.attributes object is filled in place by the
     * sync methods and then written back whole.
     */
    private JsonObject integration;
    /**
     * Client for every runtime call except the connection test. It is switched between the plain
     * and the proxy client whenever proxy.enabled is applied.
     */
    private WebClient webClient = WebClientUtil.getWebClient();

    /**
     * Startup runs in two phases. The event engine starts first. Only when its promise succeeds
     * are the breaker handlers, bus consumers, profile cache and pending-event replay set up. The
     * deployment promise completes after all of that; an exception in between, or a failed engine
     * start, fails the deployment instead.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception {

        this.mappers = new HashSet<>();

        // Loaded before the engine starts, so events dispatched right away already see the config.
        // It may be null or empty, in which case process answers each event with an MD022 abort
        // instead of calling the remote side.
        this.integration = IntegrationConfigStore.getStore().getItem(IntegrationConstants.IntegrationId.SERVICENOW.getName());

        final Promise<Void> eventEnginePromise = Promise.promise();

        // Queues events addressed to the SERVICENOW type name plus '.integration', with a queue
        // size taken from config, and passes each one to process. The pending-event replay further
        // down sends to this same address.
        this.eventEngine = new EventEngine()
                .setEventType(IntegrationConstants.IntegrationType.SERVICENOW.getName() + ".integration")
                .setEventQueueSize(MotadataConfigUtil.getIntegrationEventQueueSize())
                .setBlockingEvent(true)
                .setLogger(LOGGER)
                .setEventHandler(event -> process(event))
                .start(vertx, eventEnginePromise);

        eventEnginePromise.future().onComplete(asyncResult -> {
            if (asyncResult.succeeded()) {

                try {
                    // Opening only logs. Parking the events that failed is done in the completion
                    // handlers of create and update.
                    this.breaker.openHandler(handler -> LOGGER.warn("connection break! circuit is in open state!"));

                    // Runs when an open circuit's reset timeout expires. It fetches one incident
                    // using the stored credentials. Only a 200 response whose JSON body contains
                    // result resets, and so closes, the breaker. Every other outcome re-opens it,
                    // including missing config, a transport error or an exception, so the next
                    // probe waits another reset period.
                    this.breaker.halfOpenHandler(handler -> {

                        if (this.integration != null && !this.integration.isEmpty()) {

                            final JsonObject context = this.integration.getJsonObject("integration.context");

                            if (context != null && !context.isEmpty()) {

                                // A target ending in a slash, such as 'base/', becomes
                                // 'base/api/now/table/incident?sysparm_limit=1'. A target without
                                // one, such as 'base', has the slash inserted. Both forms reach
                                // the same path, and the same rule is used for every URL built in
                                // this class.
                                final String url = context.getString("target", "").trim().endsWith("/") ? context.getString("target", "") + ServiceNowIntegration.PING_URL : context.getString("target", "") + "/" + ServiceNowIntegration.PING_URL;

                                LOGGER.info(String.format("reconnecting to : %s", url));

                                // Credential profiles may nest username and password under
                                // credential.profile.context. Merging that object into the top
                                // level and removing the key lets the plain getString lookups
                                // below find them. Every place that reads credentials repeats this
                                // flattening, and a missing field falls back to an empty string.
                                JsonObject credentialProfile = CredentialProfileConfigStore.getStore().getItem(integration.getJsonObject("integration.context").getLong("integration.credential.profile"), true);

                                if (credentialProfile.containsKey("credential.profile.context")) {
                                    credentialProfile.mergeIn(credentialProfile.getJsonObject("credential.profile.context"));

                                    credentialProfile.remove("credential.profile.context");
                                }

                                // The request timeout is the context's timeout in seconds, 60 by
                                // default, converted to milliseconds; 60 gives 60000 ms.
                                webClient.requestAbs(HttpMethod.GET, url)
                                        .timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L)))
                                        .basicAuthentication(credentialProfile.getString("username", ""), credentialProfile.getString("password", ""))
                                        .send(reconnectResult -> {
                                            try {
                                                if (reconnectResult.succeeded()) {
                                                    final HttpResponse<Buffer> response = reconnectResult.result();

                                                    if (CommonUtil.traceEnabled()) {
                                                        LOGGER.trace(String.format("received response with status code : %s and response body %s", response.statusCode(), response.bodyAsString()));
                                                    }

                                                    if (response.statusCode() == 200) {

                                                        // A 200 response alone is not enough: the body must
                                                        // parse as JSON and contain result before the
                                                        // breaker is reset.
                                                        if (CommonUtil.validJSONResponse(response) && response.bodyAsJsonObject().containsKey("result")) {
                                                            LOGGER.info(String.format("connected to : %s", url));
                                                            this.breaker.reset();
                                                        } else {
                                                            LOGGER.warn("invalid json response");

                                                            this.breaker.open();
                                                        }

                                                    } else {

                                                        LOGGER.warn(reconnectResult.result().statusCode());

                                                        this.breaker.open();
                                                    }
                                                } else {

                                                    LOGGER.error(reconnectResult.cause());

                                                    this.breaker.open();
                                                }
                                            } catch (Exception exception) {
                                                LOGGER.error(exception);

                                                this.breaker.open();
                                            }
                                        });
                            } else {

                                LOGGER.warn("invalid servicenow context");

                                this.breaker.open();
                            }

                        } else {

                            LOGGER.warn("invalid servicenow configuration");

                            this.breaker.open();

                        }
                    });

                    // Fires after reset closes the circuit. Pending events are drained straight
                    // into process instead of through the event engine, after the cache store is
                    // flagged with setUpdate(true). removeFirst empties the list returned by
                    // getPendingEvents. A replayed event that fails again is added back as pending
                    // by create or update.
                    this.breaker.closeHandler(handler -> {
                        LOGGER.info("processing pending events");

                        final List<JsonObject> pendingEvents = IntegrationCacheStore.getStore().getPendingEvents(IntegrationConstants.IntegrationType.SERVICENOW);

                        if (pendingEvents != null && !pendingEvents.isEmpty()) {

                            IntegrationCacheStore.getStore().setUpdate(true);

                            while (!pendingEvents.isEmpty()) {

                                process(pendingEvents.removeFirst());
                            }
                        }
                    });

                    // Only UPDATE_INTEGRATION and the three integration-profile types are handled;
                    // any other notification type passes through the switch with no effect. Each
                    // branch catches its own exceptions, so one bad notification only logs an
                    // error.
                    vertx.eventBus().localConsumer("change.notification", message -> {

                        final EventBusConstants.ChangeNotificationType changeNotificationType = EventBusConstants.ChangeNotificationType.valueOf(((JsonObject) message.body()).getString("change.notification.type"));

                        switch (changeNotificationType) {

                            case UPDATE_INTEGRATION -> {
                                try {

                                    final JsonObject event = ((JsonObject) message.body());

                                    if (event.containsKey("id") && event.getValue("id") != null && event.getLong("id").equals(IntegrationConstants.IntegrationId.SERVICENOW.getName())) {

                                        // The whole config is re-read from IntegrationConfigStore
                                        // rather than taken from the message. A sync then runs at
                                        // once, before the client and timer settings below are
                                        // applied.
                                        this.integration = IntegrationConfigStore.getStore().getItem(IntegrationConstants.IntegrationId.SERVICENOW.getName());

                                        syncAttributes();

                                        // The client and timer are changed only when the message
                                        // itself carries integration.context. The proxy and
                                        // auto-sync flags are read from that message, not from the
                                        // config reloaded above.
                                        if (event.containsKey("integration.context")) {

                                            final JsonObject context = event.getJsonObject("integration.context");

                                            // The proxy client is chosen only when the flag equals
                                            // 'yes' in any case and WebClientUtil reports proxy
                                            // options. In every other case the plain client is put
                                            // back.
                                            if (context.getValue("proxy.enabled") != null && context.getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null) {
                                                this.webClient = WebClientUtil.getProxyWebClient();
                                            } else {
                                                this.webClient = WebClientUtil.getWebClient();
                                            }

                                            // sync.interval is in hours and defaults to 8 when its
                                            // value is null; 8 gives a period of 28,800,000 ms.
                                            // Any earlier timer is cancelled before the new one is
                                            // set, so only one periodic sync is scheduled.
                                            // auto.sync 'no' only cancels the timer.
                                            if (context.containsKey("auto.sync") && context.getString("auto.sync").equalsIgnoreCase("yes") && context.containsKey("sync.interval")) {

                                                if (timerId != null) {
                                                    vertx.cancelTimer(timerId);
                                                }

                                                timerId = vertx.setPeriodic(TimeUnit.HOURS.toMillis(context.getInteger("sync.interval", 8)), (timer) -> syncAttributes());

                                            } else if (context.containsKey("auto.sync") && context.getString("auto.sync").equalsIgnoreCase("no")) {

                                                if (timerId != null) {
                                                    vertx.cancelTimer(timerId);
                                                }

                                            }

                                        }
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error(exception);
                                }
                            }

                            // A profile is cached only when its integration field names this
                            // integration. The stored copy is fetched fresh from
                            // IntegrationProfileConfigStore by id rather than taken from the
                            // message body.
                            case ADD_INTEGRATION_PROFILE, UPDATE_INTEGRATION_PROFILE -> {
                                try {

                                    final JsonObject event = ((JsonObject) message.body());

                                    if (event.containsKey("id") && event.getValue("id") != null && event.containsKey("integration") && event.getLong("integration").equals(IntegrationConstants.IntegrationId.SERVICENOW.getName())) {
                                        integrationProfiles.put(event.getLong("id"), IntegrationProfileConfigStore.getStore().getItem(event.getLong("id")));
                                    }

                                } catch (Exception exception) {
                                    LOGGER.error(exception);
                                }
                            }

                            case DELETE_INTEGRATION_PROFILE -> {
                                try {
                                    final JsonObject event = ((JsonObject) message.body());

                                    // The id is removed without checking which integration it
                                    // belongs to; for ids that were never cached, the removal is a
                                    // no-op.
                                    if (event.containsKey("id") && event.getValue("id") != null) {
                                        this.integrationProfiles.remove(event.getLong("id"));
                                    }

                                } catch (Exception exception) {
                                    LOGGER.error(exception);
                                }
                            }
                        }
                    });

                    // Seeds the profile cache before any pending event is replayed below, so
                    // replayed events can find their profile in process.
                    final JsonArray items = IntegrationProfileConfigStore.getStore().getItems();

                    for (int index = 0; index < items.size(); index++) {

                        final JsonObject item = items.getJsonObject(index);

                        if (item.containsKey("integration") && item.getLong("integration").equals(IntegrationConstants.IntegrationId.SERVICENOW.getName())) {
                            this.integrationProfiles.put(item.getLong("id"), item);
                        }
                    }

                    // Startup counterpart of the proxy choice made on integration updates. It
                    // reads the stored config, and without proxy enabled the client set at field
                    // initialisation is kept.
                    if (this.integration != null && !this.integration.isEmpty() && this.integration.getJsonObject("integration.context") != null && this.integration.getJsonObject("integration.context").getValue("proxy.enabled") != null && this.integration.getJsonObject("integration.context").getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null) {
                        this.webClient = WebClientUtil.getProxyWebClient();
                    }

                    // Events left pending from an earlier run are re-sent to the engine's own
                    // address rather than run inline, so they pass through the same queue as new
                    // events. mapFrom wraps each entry as a JsonObject for the bus.
                    final List<JsonObject> pendingEvents = IntegrationCacheStore.getStore().getPendingEvents(IntegrationConstants.IntegrationType.SERVICENOW);

                    if (pendingEvents != null && !pendingEvents.isEmpty()) {

                        IntegrationCacheStore.getStore().setUpdate(true);

                        while (!pendingEvents.isEmpty()) {

                            vertx.eventBus().send(IntegrationConstants.IntegrationType.SERVICENOW.getName() + ".integration", JsonObject.mapFrom(pendingEvents.removeFirst()));
                        }
                    }

                    // Answers lookups of an existing incident by ack.id. The reply is the request
                    // merged with the fetched record's fields. Because of
                    // sysparm_display_value=all, each field comes back as an object holding its
                    // value and its display value. status succeed and integration.type are added,
                    // and target is overwritten with a browser link to the record.
                    vertx.eventBus().localConsumer(IntegrationConstants.IntegrationType.SERVICENOW.getName() + ".integration.response.get", message -> {

                        final JsonObject event = ((JsonObject) message.body());

                        try {

                            if (this.integration != null && !this.integration.isEmpty()) {

                                final JsonObject context = this.integration.getJsonObject("integration.context");

                                final String url = context.getString("target", "").trim().endsWith("/") ? context.getString("target", "") + "api/now/table/incident/" + event.getString("ack.id") + "?sysparm_display_value=all" : context.getString("target", "") + "/api/now/table/incident/" + event.getString("ack.id") + "?sysparm_display_value=all";

                                // Built with the same slash rule as the API URL. For target 'base'
                                // and ack.id 'S1' it gives
                                // 'base/nav_to.do?uri=incident.do?sys_id=S1'.
                                final String redirectionUrl = context.getString("target", "").trim().endsWith("/") ? context.getString("target", "") + "nav_to.do?uri=incident.do?sys_id=" + event.getString("ack.id") : context.getString("target", "") + "/nav_to.do?uri=incident.do?sys_id=" + event.getString("ack.id");

                                JsonObject item = CredentialProfileConfigStore.getStore().getItem(this.integration.getJsonObject("integration.context").getLong("integration.credential.profile", 0L), true);

                                if (item.containsKey("credential.profile.context")) {
                                    item.mergeIn(item.getJsonObject("credential.profile.context"));

                                    item.remove("credential.profile.context");
                                }

                                webClient.requestAbs(HttpMethod.GET, url)
                                        .basicAuthentication(item.getString("username", ""), item.getString("password", ""))
                                        .timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L)))
                                        .send((serviceResult) -> {
                                            if (serviceResult.succeeded()) {

                                                final HttpResponse<Buffer> response = serviceResult.result();

                                                if (CommonUtil.traceEnabled()) {
                                                    LOGGER.trace(String.format("received response with status code : %s and response body %s", response.statusCode(), response.bodyAsString()));
                                                }

                                                // A non-200 response fails the message using the
                                                // HTTP status as the failure code, so a 404 from the
                                                // remote side fails the request with 404.
                                                if (response.statusCode() == 200) {

                                                    if (CommonUtil.validJSONResponse(response) && response.bodyAsJsonObject().containsKey("result")) {

                                                        message.reply(event.mergeIn(response.bodyAsJsonObject().getJsonObject("result")).put("status", "succeed").put("integration.type", IntegrationConstants.IntegrationType.SERVICENOW.getName()).put("target", redirectionUrl));

                                                    } else {

                                                        message.fail(400, "Invalid Json response!");
                                                    }

                                                } else {
                                                    message.fail(response.statusCode(), String.format("Failed to get incident with status code : %s", response.statusCode()));
                                                }

                                            } else {
                                                LOGGER.error(serviceResult.cause());

                                                message.fail(500, serviceResult.cause().getMessage());
                                            }

                                        });

                            } else {
                                // Reached when no integration config is loaded; the caller gets a
                                // 400 failure.
                                LOGGER.warn(String.format("Invalid integration type : %s", event.getString("integration.type")));

                                message.fail(400, String.format("Invalid integration type : %s", event.getString("integration.type")));
                            }
                        } catch (Exception exception) {
                            LOGGER.error(exception);

                            message.fail(500, exception.getMessage());
                        }
                    });

                    // Tests the context carried by the request instead of the stored config, using
                    // its own client and credential lookup, so settings can be checked before they
                    // are saved. Each outcome, success or failure, is sent as a normal reply with
                    // a status and a message. message.fail is used only when building the request
                    // throws.
                    vertx.eventBus().localConsumer(IntegrationConstants.IntegrationType.SERVICENOW.getName() + ".integration.test", message -> {

                        final JsonObject event = ((JsonObject) message.body());

                        try {

                            if (event.containsKey("integration.context") && !event.getJsonObject("integration.context").isEmpty()) {

                                final JsonObject context = event.getJsonObject("integration.context");

                                // The %s is later filled with incident or em_event. For target
                                // 'base' this gives 'base/api/now/table/incident'.
                                String url = context.getString("target", "").trim().endsWith("/") ? context.getString("target", "") + "api/now/table/%s" : context.getString("target", "") + "/api/now/table/%s";

                                final JsonObject request = new JsonObject().put(DESCRIPTION, "This is a test incident.");

                                // An incident test posts a short_description. Any other or missing
                                // request.type tests the event table, which takes a message_key
                                // and a source.
                                if (context.containsKey("request.type") && context.getString("request.type") != null && context.getString("request.type").equalsIgnoreCase(IntegrationConstants.RequestType.INCIDENT.getName())) {
                                    url = String.format(url, "incident");
                                    request.put(SHORT_DESCRIPTION, "Examplesoft Incident");
                                } else {
                                    url = String.format(url, "em_event");

                                    request.put(MESSAGE_KEY, "Examplesoft Incident").put(SOURCE, "Examplesoft AIOps");
                                }

                                if (CommonUtil.traceEnabled()) {
                                    LOGGER.trace(String.format("executing request POST : %s with body : %s", url, request.encode()));
                                }

                                // Chosen per request from the tested context's own proxy flag, so
                                // testing leaves the shared webClient field untouched.
                                WebClient webClient = context.getValue("proxy.enabled") != null && context.getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null ? WebClientUtil.getProxyWebClient() : WebClientUtil.getWebClient();

                                JsonObject credentialProfile = CredentialProfileConfigStore.getStore().getItem(context.getLong("integration.credential.profile"), true);

                                if (credentialProfile.containsKey("credential.profile.context")) {
                                    credentialProfile.mergeIn(credentialProfile.getJsonObject("credential.profile.context"));

                                    credentialProfile.remove("credential.profile.context");
                                }

                                webClient.requestAbs(HttpMethod.POST, url)
                                        .basicAuthentication(credentialProfile.getString("username", ""), credentialProfile.getString("password", ""))
                                        .timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L)))
                                        .sendJsonObject(request)
                                        .onComplete(testResult -> {
                                            try {
                                                if (testResult.succeeded()) {

                                                    final HttpResponse<Buffer> response = testResult.result();

                                                    if (CommonUtil.traceEnabled()) {
                                                        LOGGER.trace(String.format("integration test response received with status code %s and response %s", response.statusCode(), response.bodyAsString()));
                                                    }

                                                    // 200 and 201 both count as success but still need a
                                                    // valid JSON body. A 401 is reported as invalid
                                                    // credentials, and any other status is reported by
                                                    // its number.
                                                    if (response.statusCode() == 200 || response.statusCode() == 201) {

                                                        if (CommonUtil.validJSONResponse(response)) {
                                                            message.reply(event.put("status", "succeed").put("message", String.format("%s integration test succeeded", IntegrationConstants.IntegrationType.SERVICENOW.getName())));

                                                        } else {
                                                            LOGGER.warn("invalid json response");

                                                            message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICENOW.getName(), "Invalid JSON format")));
                                                        }

                                                    } else if (response.statusCode() == 401) {
                                                        message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICENOW.getName(), "Invalid credentials")));

                                                    } else {
                                                        LOGGER.warn(testResult.result().statusCode());

                                                        message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICENOW.getName(), testResult.result().statusCode())));
                                                    }
                                                } else {

                                                    LOGGER.error(testResult.cause());

                                                    message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICENOW.getName(), testResult.cause().getMessage())));

                                                }
                                            } catch (Exception exception) {
                                                message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICENOW.getName(), exception.getMessage())));

                                                LOGGER.error(exception);
                                            }
                                        });

                            } else {
                                // Reached when the request has no integration.context or an empty
                                // one.
                                message.reply(new JsonObject().put("status", "fail").put("message", String.format("%s integration test failed : %s", IntegrationConstants.IntegrationType.SERVICENOW.getName(), "Internal error")));
                            }
                        } catch (Exception exception) {
                            LOGGER.error(exception);

                            message.fail(500, exception.getMessage());
                        }
                    });


                    // Completed only after the event engine is running and every handler and
                    // consumer above is registered.
                    promise.complete();

                } catch (Exception exception) {

                    LOGGER.error(exception);

                    promise.fail(exception);
                }

            } else {
                LOGGER.error(asyncResult.cause());

                promise.fail(asyncResult.cause());
            }
        });
    }

    /**
     * Chooses one action per event, based on the cached ticket id for its policy key and on the
     * severity: update, resolve or close, reopen, create, or reply only. It does not wait for the
     * HTTP result; create and update report or park the event themselves. Exceptions are only
     * logged, so an event that throws here gets no reply on REPLY_TOPIC.
     */
    private void process(JsonObject event) {
        try {
            if (this.integration != null && !this.integration.isEmpty()) {
                final JsonObject item = this.integrationProfiles.get(event.getLong("id"));

                if (item != null && !item.isEmpty()) {

                    // Copies every integration.context key into the event, so later steps read
                    // target, timeout and request.type from the event. Existing keys of the same
                    // name are overwritten.
                    event.mergeIn(this.integration.getJsonObject("integration.context"));

                    event.put("integration.profile.context", item.getJsonObject("integration.profile.context"));

                    // Only 'yes' in any case turns auto close on. It decides below whether a CLEAR
                    // event changes the remote record or only forgets it locally.
                    boolean autoClose = CommonUtil.getString(event.getJsonObject("integration.profile.context").getString("auto.close.ticket.status")).equalsIgnoreCase("yes");

                    // The cache key joins policy id and policy key with '``||``'. Policy 42 with
                    // key 'k' gives '42``||``k'. On an incident create, create stores
                    // 'number#sys_id' under this key.
                    final Object ackId = IntegrationCacheStore.getStore().getItem(IntegrationConstants.IntegrationType.SERVICENOW.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"));

                    // true only when request.type matches the INCIDENT name ignoring case. Every
                    // other value, or none, targets the event table.
                    final boolean createIncident = event.containsKey("request.type") && event.getString("request.type") != null && event.getString("request.type").equalsIgnoreCase(IntegrationConstants.RequestType.INCIDENT.getName());
                    // An empty value or -1 is treated the same as no cached id, and the event
                    // falls through to the create branch.
                    if (ackId != null && !CommonUtil.getString(ackId).isEmpty() && !ackId.equals(-1)) {

                        if (GlobalConstants.Severity.CLEAR.name().equalsIgnoreCase(event.getString("severity"))) {
                            LOGGER.info(String.format("closing ticket with id : %s", ackId));

                            if (autoClose) {
                                // An auto.close.ticket.state equal to the CLOSED name sends
                                // STATE_CLOSE '7'; any other value, or none, sends STATE_RESOLVED
                                // '6'. Either way update removes the cache entry once the PUT
                                // succeeds.
                                update(event, CommonUtil.getString(ackId), new JsonObject().put(STATE, (event.getJsonObject("integration.profile.context").getString("auto.close.ticket.state", "").equalsIgnoreCase(IntegrationConstants.TicketState.CLOSED.getName())) ? STATE_CLOSE : STATE_RESOLVED));
                            } else {

                                // Without auto close the remote ticket is left open but forgotten
                                // locally. The next non-clear event for this key therefore goes
                                // down the create branch.
                                IntegrationCacheStore.getStore().remove(IntegrationConstants.IntegrationType.SERVICENOW.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"));

                                vertx.eventBus().send(REPLY_TOPIC, event);

                                if (MotadataConfigUtil.devMode()) {
                                    vertx.eventBus().send("test.integration", event.put("integration.type", IntegrationConstants.IntegrationType.SERVICENOW.getName()));
                                }
                            }
                        } else {
                            LOGGER.info(String.format("updating ticket with id : %s", ackId));

                            // A non-clear event on an open ticket. The request is empty, so the
                            // PUT carries only the comment text built from the event.
                            update(event, CommonUtil.getString(ackId), new JsonObject());
                        }
                    } else {

                        // create.ticket must be present and true. A REOPEN reoccurrence action
                        // then looks for an archived ticket id under the same cache key before
                        // anything is created.
                        if (event.containsKey("create.ticket") && event.getBoolean("create.ticket")) {

                            boolean reopen = false;

                            if (event.containsKey("alert.reoccurrence.action") && event.getString("alert.reoccurrence.action").equalsIgnoreCase(IntegrationConstants.AlertReoccurrenceAction.REOPEN.getName())) {

                                final Object historyId = IntegrationCacheStore.getStore().getArchivedItem(IntegrationConstants.IntegrationType.SERVICENOW.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"));
                                if (historyId != null && !CommonUtil.getString(historyId).isEmpty() && !historyId.equals(-1)) {

                                    reopen = true;

                                    LOGGER.info(String.format("reopening ticket with id : %s", historyId));

                                    // After a successful PUT with state '1', update writes this
                                    // archived id back as the key's current ticket.
                                    update(event, CommonUtil.getString(historyId), new JsonObject().put(STATE, STATE_REOPEN));
                                }
                            }

                            // A new record is posted when reopening was not requested or no usable
                            // archived id exists.
                            if (!reopen) {
                                LOGGER.info("creating ticket");

                                create(event, createIncident);
                            }

                        } else if (!createIncident) {

                            // Without create.ticket, event-table records are still posted, while
                            // incident requests are skipped and only answered on REPLY_TOPIC.
                            create(event, false);
                        } else {
                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace(String.format("ticket will be not created for the severity : %s", event.getString("severity")));
                            }

                            vertx.eventBus().send(REPLY_TOPIC, event);
                        }
                    }
                } else {

                    LOGGER.warn(String.format("integration failed %s, reason: %s", event.getLong("id"), String.format("Item %s not found", "Integration Profile")));

                    // Abort reply for an event whose profile id is not in integrationProfiles, for
                    // example after the profile was deleted.
                    vertx.eventBus().send(REPLY_TOPIC, event.put("status", "abort").put("message", String.format("Failed to execute runbook. Possible reason: %s", String.format("Item %s not found", "Integration Profile"))).put("error.code", "MD022"));
                }
            } else {

                LOGGER.warn(String.format("integration failed %s, reason: %s", event.getLong("id"), String.format("%s integration not configured", IntegrationConstants.IntegrationType.SERVICENOW.getName())));

                // Abort reply sent when no integration config is loaded; no request is made to the
                // remote side.
                vertx.eventBus().send(REPLY_TOPIC, event.put("status", "abort").put("message", String.format("%s integration not configured", IntegrationConstants.IntegrationType.SERVICENOW.getName())).put("error.code", "MD022"));
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Posts either to incident or to em_event. Only the incident path records the returned ticket
     * id, which lets later events for the same key update it. Event-table records are never
     * cached, so every qualifying event posts a new one.
     */
    private void create(final JsonObject event, boolean createIncident) {

        final String url = event.getString("target", "").trim().endsWith("/") ? event.getString("target", "") + "api/now/table/" + (createIncident ? "incident" : "em_event") : event.getString("target", "") + "/api/now/table/" + (createIncident ? "incident" : "em_event");

        // Credentials come from the stored integration's profile id, not from the event. A missing
        // id is looked up as 0.
        JsonObject item = CredentialProfileConfigStore.getStore().getItem(this.integration.getJsonObject("integration.context").getLong("integration.credential.profile", 0L), true);

        if (item.containsKey("credential.profile.context")) {
            item.mergeIn(item.getJsonObject("credential.profile.context"));

            item.remove("credential.profile.context");
        }

        // The resolved username is passed in so that it becomes the caller_id of the new record.
        final JsonObject request = prepareCreateRequestPayload(event, createIncident, item.getString("username", ""));

        if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("executing api : %s with request body : %s", url, request.encode()));
        }

        // Passed as a Supplier rather than a ready future, because the breaker calls its command
        // on every attempt and each retry must issue a fresh POST.
        execute(() -> webClient.requestAbs(HttpMethod.POST, url)
                .basicAuthentication(item.getString("username", ""), item.getString("password", ""))
                .timeout(TimeUnit.SECONDS.toMillis(event.getLong("timeout", 60L)))
                .sendJsonObject(request), event).onComplete(asyncResult -> {

            try {
                if (asyncResult.succeeded()) {

                    // The result is the event itself, with status succeed and the response body
                    // merged in by execute, so its result key holds the created record.
                    final JsonObject result = asyncResult.result();

                    if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {

                        vertx.eventBus().send(REPLY_TOPIC, result);

                        IntegrationConstants.dump((result.put("integration.type", IntegrationConstants.IntegrationType.SERVICENOW.getName())), mappers, builder, LOGGER);

                        if (MotadataConfigUtil.devMode()) {
                            vertx.eventBus().send("test.integration", event.put("integration.type", IntegrationConstants.IntegrationType.SERVICENOW.getName()));
                        }

                        JsonObject response = result.containsKey("result") ? result.getJsonObject("result") : null;

                        if (response != null && !response.isEmpty()) {

                            if (createIncident) {

                                if (response.containsKey(NUMBER) && CommonUtil.isNotNullOrEmpty(response.getString(NUMBER))
                                        && response.containsKey(SYS_ID) && CommonUtil.isNotNullOrEmpty(response.getString(SYS_ID))) {

                                    // For number 'N1' and sys_id 'S1' the stored value is 'N1#S1',
                                    // which update later splits back to 'S1'. The creating event's
                                    // timestamp and severity are stored next to it.
                                    IntegrationCacheStore.getStore().updateItem(IntegrationConstants.IntegrationType.SERVICENOW.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"), response.getString(NUMBER, "") + "#" + response.getString(SYS_ID, ""), event.getLong("event.timestamp"), event.getString("severity"));

                                } else {
                                    // Reached when the incident response lacks a number or a
                                    // sys_id, in which case no cache entry is written.
                                    LOGGER.warn(String.format("invalid response received : %s", result.encode()));
                                }
                            }

                        } else {
                            LOGGER.warn(String.format("invalid response received : %s", result.encode()));

                        }
                    } else {
                        LOGGER.warn(String.format("received failed response : %s", result.encode()));
                    }

                } else {
                    LOGGER.warn("integration is down!");

                    // A failed execute parks the event as pending. The close handler replays it
                    // once the half-open probe succeeds.
                    IntegrationCacheStore.getStore().addPendingEvent(IntegrationConstants.IntegrationType.SERVICENOW, event);

                    LOGGER.error(asyncResult.cause());
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        });
    }

    /**
     * PUTs onto the incident whose sys_id is taken from the cached id. The caller's request, which
     * holds a state or nothing, is merged with the comment payload. After success, a resolved or
     * closed state removes the cache entry, a reopen state writes the archived id back as current,
     * and a plain update leaves the entry as it was.
     */
    private void update(final JsonObject event, final String ackId, final JsonObject request) {

        // ack id is stored as "<number>#<sys_id>"
        String id = ackId.split("#")[1];

        // Index 1 of the split is the sys_id part. A value without '#' throws at that split,
        // before any request is made, and process's catch only logs it.
        final String url = event.getString("target", "").trim().endsWith("/") ? event.getString("target", "") + "api/now/table/incident/" + id : event.getString("target", "") + "/api/now/table/incident/" + id;

        // mergeIn lets the comment payload overwrite request keys of the same name. Since it sets
        // only comments, the state chosen by process survives.
        request.mergeIn(prepareUpdateRequestPayload(event));

        if (CommonUtil.traceEnabled()) {
            LOGGER.trace(String.format("executing api : %s with request body : %s", url, request.encode()));
        }

        JsonObject item = CredentialProfileConfigStore.getStore().getItem(this.integration.getJsonObject("integration.context").getLong("integration.credential.profile", 0L), true);

        if (item.containsKey("credential.profile.context")) {
            item.mergeIn(item.getJsonObject("credential.profile.context"));

            item.remove("credential.profile.context");
        }

        execute(() -> webClient.requestAbs(HttpMethod.PUT, url)
                .basicAuthentication(item.getString("username", ""), item.getString("password", ""))
                .timeout(TimeUnit.SECONDS.toMillis(event.getLong("timeout", 60L)))
                .sendJsonObject(request), event).onComplete(asyncResult -> {

            try {
                if (asyncResult.succeeded()) {

                    final JsonObject result = asyncResult.result();

                    // The reply and dump are sent before the status check below; both run for
                    // every successful execute.
                    vertx.eventBus().send(REPLY_TOPIC, result);

                    IntegrationConstants.dump((result.put("integration.type", IntegrationConstants.IntegrationType.SERVICENOW.getName())), mappers, builder, LOGGER);

                    if (MotadataConfigUtil.devMode()) {
                        vertx.eventBus().send("test.integration", event.put("integration.type", IntegrationConstants.IntegrationType.SERVICENOW.getName()));
                    }

                    if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {

                        // For example, state '6' or '7' removes the key, while '1' re-stores ackId
                        // with this event's timestamp and severity.
                        if (request.containsKey(STATE) && (request.getString(STATE).equalsIgnoreCase(STATE_RESOLVED) || request.getString(STATE).equalsIgnoreCase(STATE_CLOSE))) {

                            IntegrationCacheStore.getStore().remove(IntegrationConstants.IntegrationType.SERVICENOW.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"));

                        } else if (request.containsKey(STATE) && request.getString(STATE).equalsIgnoreCase(STATE_REOPEN)) {
                            IntegrationCacheStore.getStore().updateItem(IntegrationConstants.IntegrationType.SERVICENOW.getName(), event.getString("policy.id") + "``||``" + event.getString("policy.key"), ackId, event.getLong("event.timestamp"), event.getString("severity"));
                        }

                    } else {
                        LOGGER.warn(String.format("received failed response : %s", result.encode()));
                    }

                } else {
                    LOGGER.warn("integration is down!");

                    // Like create, a failed execute leaves the cache untouched and parks the event
                    // for replay.
                    IntegrationCacheStore.getStore().addPendingEvent(IntegrationConstants.IntegrationType.SERVICENOW, event);

                    LOGGER.error(asyncResult.cause());
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
            }

        });
    }

    /**
     * Builds the POST body. It starts with caller_id, then copies every profile context field
     * verbatim, which can overwrite caller_id, and removes the two auto.close keys that only
     * process uses. Subject and description come from the metric policy and the event. For the
     * event table, severity and metric fields are added. Any exception is logged and the partly
     * built object is still returned.
     */
    private JsonObject prepareCreateRequestPayload(final JsonObject event, boolean createIncident, String username) {

        final JsonObject context = new JsonObject();

        try {
            context.put(CALLER_ID, username);

            context.mergeIn(event.getJsonObject("integration.profile.context"));

            context.remove("auto.close.ticket.state");

            context.remove("auto.close.ticket.status");

            // Without a matching metric policy, no subject or description is set and only a
            // warning is logged.
            final JsonObject item = MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id"));

            if (item != null) {

                if (event.containsKey("instance")) {
                    context.put(createIncident ? SHORT_DESCRIPTION : MESSAGE_KEY, event.getString(SUBJECT, item.getString("policy.name", "") + " - " + event.getString("object.name", "") + " (" + event.getString("object.ip", "") + ") - " + event.getString("metric", "") + " - " + event.getString("instance", "")));

                    // The event's own description, if present, is used as the template in place of
                    // the default plus its Instance line.
                    context.put(DESCRIPTION, PolicyEngineConstants.replaceMetricPolicyPlaceholders(item, event, event.getString("description", DESCRIPTION_TEMPLATE + "\nInstance: $$$instance$$$"), event.getString("message", "")));
                } else {
                    context.put(createIncident ? SHORT_DESCRIPTION : MESSAGE_KEY, event.getString(SUBJECT, item.getString("policy.name", "") + " - " + event.getString("object.name", "") + " (" + event.getString("object.ip", "") + ") - " + event.getString("metric", "")));

                    context.put(DESCRIPTION, PolicyEngineConstants.replaceMetricPolicyPlaceholders(item, event, event.getString("description", DESCRIPTION_TEMPLATE), event.getString("message", "")));
                }

            } else {

                LOGGER.warn(String.format("incorrect policy id request received : %s", event.getLong("policy.id")));
            }

            // Only the event table gets a numeric severity and the metric fields; incident bodies
            // keep just the profile fields, subject and description.
            if (!createIncident) {

                // CRITICAL and DOWN map to 1, MAJOR to 2, WARNING to 4, and CLEAR to 0 plus
                // resolution_state 'Closing'. Other enum values add no severity. valueOf needs an
                // exact constant name, so an unknown severity throws and the metric fields after
                // the switch are skipped.
                switch (GlobalConstants.Severity.valueOf(event.getString("severity"))) {

                    case CRITICAL, DOWN -> //critical and down
                            context.put("severity", 1);

                    case MAJOR -> //major
                            context.put("severity", 2);

                    case WARNING -> //warning
                            context.put("severity", 4);

                    case CLEAR -> { //clear
                        context.put("severity", 0).put(RESOLUTION_STATE, "Closing");
                    }
                }

                // The default for resource is evaluated before getString runs, as Java evaluates
                // arguments first, so the ObjectConfigStore lookup by entity.id happens even when
                // object.ip is present.
                context.put(METRIC_NAME, event.getString("metric", "")).put(TYPE, event.getString("metric.type", "")).put(NODE, event.getString("object.name")).put(RESOURCE, event.getString("object.ip", ObjectConfigStore.getStore().getItem(event.getLong("entity.id")).getString("object.ip"))).put(SOURCE, "Examplesoft AIOps");
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        return context;
    }

    /**
     * Produces only the comments field, filled from the same template and placeholder rules as a
     * new ticket's description. Without a policy the result is empty, so a plain update sends an
     * empty body and a state change sends only the state. Exceptions are logged as warnings.
     */
    private JsonObject prepareUpdateRequestPayload(final JsonObject event) {

        final JsonObject context = new JsonObject();
        try {

            final JsonObject item = MetricPolicyConfigStore.getStore().getItem(event.getLong("policy.id"));

            if (item != null) {

                context.put(COMMENTS, PolicyEngineConstants.replaceMetricPolicyPlaceholders(item, event, event.getString("description", DESCRIPTION_TEMPLATE), event.getString("message")));
            }

        } catch (Exception exception) {
            LOGGER.warn(exception);
        }

        return context;
    }

    /**
     * An attempt succeeds only on a 200 or 201 whose body is valid JSON. The body is merged into
     * the event, which then becomes the result. Any other status, an invalid body or a transport
     * error fails the attempt, counts against the breaker and may be retried. When the breaker
     * reports final failure, a failure mail is sent and the returned future fails with the cause.
     */
    private Future<JsonObject> execute(Supplier<Future<HttpResponse<Buffer>>> supplier, final JsonObject event) {

        final Promise<JsonObject> future = Promise.promise();

        try {

            this.breaker.execute(promise -> {
                supplier.get().onComplete(asyncResult -> {
                    try {
                        if (asyncResult.succeeded()) {
                            final HttpResponse<Buffer> response = asyncResult.result();

                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace(String.format("received response with status code : %s and response body %s", response.statusCode(), response.bodyAsString()));
                            }

                            if (response.statusCode() == 200 || response.statusCode() == 201) {

                                if (CommonUtil.validJSONResponse(response)) {

                                    // The event object itself is changed here, so callers holding
                                    // it see status and the response fields too.
                                    promise.complete(event.put("status", "succeed").mergeIn(response.bodyAsJsonObject()));
                                } else {
                                    // create and update share this message text. It ends up as the
                                    // failure cause and as the content of the mailed attachment.
                                    promise.fail(String.format("ticket creation failed with status code %s and response : %s", response.statusCode(), response.bodyAsBuffer().toString()));
                                }

                            } else {

                                promise.fail(String.format("ticket creation failed with status code %s and response : %s", response.statusCode(), response.bodyAsBuffer().toString()));
                            }
                        } else {

                            LOGGER.error(asyncResult.cause());

                            promise.fail(asyncResult.cause());
                        }
                    } catch (Exception exception) {

                        LOGGER.error(exception);

                        promise.fail(exception.getCause());
                    }
                });
            }).onComplete(asyncResult -> {
                if (asyncResult.succeeded()) {
                    future.complete((JsonObject) asyncResult.result());
                } else {
                    // Runs once per failed execute, after retries are used up or when the breaker
                    // refuses the call, with the final cause's message.
                    sendMail(asyncResult.cause().getMessage(), event);

                    future.fail(asyncResult.cause());
                }
            });
        } catch (final OpenCircuitException exception) {
            LOGGER.error(exception);

            // Parks the event directly when the breaker throws instead of failing its future.
            IntegrationCacheStore.getStore().addPendingEvent(IntegrationConstants.IntegrationType.SERVICENOW, event);
        } catch (Exception exception) {
            LOGGER.error(exception);

            future.fail(exception.getCause());
        }

        return future.future();
    }

    /**
     * Writes the failure reason to a file named after the current epoch second under uploads, such
     * as '1700000000-response.txt'. It attaches that file with the icon images and requests an
     * email to the event's email.notification.recipients. The reply handler deletes the file
     * whether the request was answered or timed out after 600000 ms, which is ten minutes.
     */
    private void sendMail(final String message, final JsonObject event) {

        final String fileName = DateTimeUtil.currentSeconds() + "-response.txt";

        vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName, Buffer.buffer(message));

        // StringSubstitutor fills the ${...} tokens in the HTML from the map: timestamp,
        // integration.type, message and target. The body always says the fixed text 'Failed to
        // create ticket!'; the actual reason travels only in the attached file. The content is
        // sent as UTF-8 bytes.
        Bootstrap.vertx().eventBus().request("email.notification", new JsonObject().put("email.notification.attachment.disposition.type", "inline")
                        .put("email.notification.attachment.type", "image/png")
                        .put("email.notification.attachments", new JsonArray().add(fileName).add("critical.png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
                        .put("email.notification.subject", String.format("Examplesoft %s Integration \u2013 Failed", IntegrationConstants.IntegrationType.SERVICENOW.getName()))
                        .put("email.notification.recipients", event.getJsonArray("email.notification.recipients"))
                        .put("email.notification.content", new StringSubstitutor(new JsonObject()
                                .put("timestamp", DateTimeUtil.timestamp(System.currentTimeMillis()))
                                .put("integration.type", IntegrationConstants.IntegrationType.SERVICENOW.getName())
                                .put("message", "Failed to create ticket!")
                                .put("target", event.getString("target"))
                                .getMap())
                                .replace("<!doctype html><html><head><meta charset=\"utf-8\"><title>Integration Failed</title></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\" border-collapse: collapse; font-family: Arial, Helvetica, sans-serif; background:#F3F6F8;\"><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"40\"></td></tr><tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" width=\"650\" valign=\"top\" align=\"center\"> <a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px; height:25px;\" src=\"cid:${logo}\" alt=\"examplesoft\"/></a> </td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" valign=\"top\" align=\"center\"> <table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\" padding:0 24px; border-top: 4px solid #F04E3E; background:#fff;\"> <tbody> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><img width=\"36\" height=\"36\" style=\"width:36px; height:36px;\" src=\"cid:critical.png\" alt=\"successful\"/></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"10\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0; text-align: center;\"><h1 style=\"font-size: 16px; color:#364658; font-family: Arial, Helvetica, sans-serif; margin:0; padding:0 0 5px;\">${integration.type} Integration</h1><p style=\"color:#9BA3AB; font-size:12px; text-align:center; margin:0; padding:3px 0 0 0; font-weight:bold;\">${timestamp}</p></td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr style=\"margin:0; padding:0;\" valign=\"top\"> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">IP/URL</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${target}</p> </td> <td width=\"50%\" style=\"margin:0; padding:0 5px;\"> <p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Triggered at</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${timestamp}</p> </td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"2\" style=\"margin:0; padding:0 5px;\"><p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Message</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">An integration with ${integration.type} is failed!</p></td></tr></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0 5px;\"><p style=\"color:#7B8FA5; font-size:10px; line-height:14px; margin:0; padding:0 0 5px;\">Reason</p> <p style=\"color:#364658; font-size:10px; font-weight:bold; line-height:14px; margin:0; padding:0;\">${message}</p></td></tr> </tbody></table></td> </tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr> <tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"></td></tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\"><p style=\"color:#364658; font-size:10px; line-height:14px; text-align:center; margin:0; padding:0 0 5px;\"><strong>Disclaimer:</strong> This is an automated message generated by Examplesoft.Please do not reply to this email.<br/> For any queries, reach out to your System Admin</p></td> </tr><tr style=\"margin:0; padding:0;\"><td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td></tr> </tbody></table> </td> </tr> </tbody></table> </td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"24\"></td></tr><tr align=\"center\"; style=\"margin:0; padding:0; text-align: center;\"><td style=\"margin:0; padding:0;\"><p style=\"font-size:10px; margin:0; padding:0; color:#7B8FA5;\">For more details, visit <a style=\"color:#009DDC; text-decoration: none;\" href=\"https://www.examplesoft.example/\" target=\"_blank\">www.examplesoft.example</a></p></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\" border-collapse: collapse; margin:0; padding:0;\"> <tbody><tr> <td><a href=\"https://www.facebook.com/examplesoft\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:fb.png\" alt=\"Facebook\"/></a></td> <td><a href=\"https://twitter.com/examplesoft\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:twitter.png\" alt=\"Twitter\"/></a></td> <td><a href=\"https://www.linkedin.com/company/examplesoft/\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"/></a></td></tr> </tbody></table></td></tr><tr style=\"margin:0; padding:0;\"><td style=\"margin:0; padding:0;\" height=\"32\"></td></tr></table></body></html>")
                                .getBytes(StandardCharsets.UTF_8))
                , new DeliveryOptions().setSendTimeout(600000), reply -> {
                    // Removing the file in the reply handler keeps it on disk until the mail
                    // request has been answered or has timed out.
                    vertx.fileSystem().deleteBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + fileName);
                }
        );

        // In dev mode the event is also sent to test.integration, carrying the failure message.
        if (MotadataConfigUtil.devMode()) {
            vertx.eventBus().send("test.integration", event.put("integration.type", IntegrationConstants.IntegrationType.SERVICENOW.getName()).put("message", message));
        }
    }

    /**
     * Pulls categories, services, groups with their members, impacts and urgencies from the remote
     * tables into integration.attributes, then writes the whole integration back to the config
     * database and refreshes the store. It runs once when an integration update arrives and then
     * on the auto-sync timer. RUNNING lets only one run proceed at a time.
     */
    private void syncAttributes() {
        try {

            if (!RUNNING.get()) {

                LOGGER.info("Sync job started!");

                RUNNING.set(true);

                // The credential profile is fetched before the config checks below and flattened
                // only after they pass.
                JsonObject item = CredentialProfileConfigStore.getStore().getItem(integration.getJsonObject("integration.context").getLong("integration.credential.profile", 0L), true);

                if (integration != null && !integration.isEmpty()
                        && integration.containsKey("integration.context") && !integration.getJsonObject("integration.context").isEmpty()
                        && integration.getJsonObject("integration.context").containsKey("integration.credential.profile") && item != null) {

                    final JsonObject context = integration.getJsonObject("integration.context");

                    if (item.containsKey("credential.profile.context")) {
                        item.mergeIn(item.getJsonObject("credential.profile.context"));

                        item.remove("credential.profile.context");
                    }

                    // Base table URL that each sync appends its table and query to. For target
                    // 'base' it gives 'base/api/now/table/'.
                    final String url = context.getString("target", "").trim().endsWith("/") ? context.getString("target", "") + "api/now/table/" : context.getString("target", "") + "/api/now/table/";

                    // All five requests are started at once and write to the same attributes
                    // object, each under its own key.
                    final ArrayList<Future<Void>> futures = new ArrayList<>();

                    futures.add(syncCategories(url, context, integration.getJsonObject("integration.attributes"), item));

                    futures.add(syncServices(url, context, integration.getJsonObject("integration.attributes"), item));

                    futures.add(syncTechnicians(url, context, integration.getJsonObject("integration.attributes"), item));

                    futures.add(syncImpacts(url, context, integration.getJsonObject("integration.attributes"), item));

                    futures.add(syncUrgencies(url, context, integration.getJsonObject("integration.attributes"), item));

                    // Future.join waits until all five have finished, whether they succeeded or
                    // failed, and the handler ignores the overall result. So a partial sync still
                    // saves the keys that did succeed, and failed ones keep their previous values.
                    Future.join(futures).onComplete(joinResult -> {
                        Bootstrap.configDBService().update("integration", new JsonObject().put("field", "id").put("value", integration.getLong("id")), integration, "admin", "127.0.0.1", asyncResult -> {

                            // Cleared in the database callback, so a new run can start only after
                            // the write has finished, whatever its outcome.
                            RUNNING.set(false);

                            if (asyncResult.succeeded()) {
                                IntegrationConfigStore.getStore().updateItem(integration.getLong("id"));
                            } else {
                                LOGGER.error(asyncResult.cause());
                            }
                        });
                    });
                } else {
                    RUNNING.set(false);
                }
            } else {
                LOGGER.warn("Sync job is already running!");
            }
        } catch (Exception exception) {

            RUNNING.set(false);

            LOGGER.error(exception);
        }
    }


    /**
     * Two chained requests. Incident categories are read first and keyed by their value.
     * Subcategories are then attached to the category whose value equals their dependent_value.
     * The category list replaces attributes.categories even when the subcategory call returns a
     * bad status or body. It is left untouched when either request fails in transport or no
     * categories exist.
     */
    private Future<Void> syncCategories(final String url, final JsonObject context, final JsonObject attributes, final JsonObject credentialProfile) {

        Promise<Void> promise = Promise.promise();

        webClient.getAbs(url + "sys_choice?sysparm_query=name=incident^element=category").timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).basicAuthentication(credentialProfile.getString("username", ""), credentialProfile.getString("password", "")).send(asyncResult -> {

            try {
                if (asyncResult.succeeded()) {

                    final HttpResponse<Buffer> response = asyncResult.result();

                    if (CommonUtil.traceEnabled()) {

                        LOGGER.trace(String.format("received response for category : %s", response.bodyAsString()));
                    }

                    if (response.statusCode() == 200) {

                        if (CommonUtil.validJSONResponse(asyncResult.result())) {

                            if (response.bodyAsJsonObject().containsKey("result") && !response.bodyAsJsonObject().getJsonArray("result").isEmpty()) {

                                final JsonArray items = response.bodyAsJsonObject().getJsonArray("result");

                                final HashMap<String, JsonObject> categories = new HashMap<>();

                                for (int index = 0; index < items.size(); index++) {

                                    final JsonObject category = items.getJsonObject(index);

                                    // Keyed by the choice value, e.g. 'network', so subcategories
                                    // can find their parent. Duplicate values keep the last label
                                    // seen.
                                    categories.put(category.getString("value"), new JsonObject().put("id", category.getString("value")).put("name", category.getString(LABEL)).put("subcategories", new JsonArray()));
                                }

                                webClient.getAbs(url + "sys_choice?sysparm_query=name=incident^element=subcategory").timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).basicAuthentication(credentialProfile.getString("username", ""), credentialProfile.getString("password", "")).send(subCategoryResult -> {
                                    try {
                                        if (subCategoryResult.succeeded()) {

                                            final HttpResponse<Buffer> httpResponse = subCategoryResult.result();

                                            if (CommonUtil.traceEnabled()) {

                                                LOGGER.trace(String.format("received response for sub-category : %s", httpResponse.bodyAsString()));
                                            }

                                            if (httpResponse.statusCode() == 200) {

                                                if (CommonUtil.validJSONResponse(httpResponse)) {

                                                    if (httpResponse.bodyAsJsonObject().containsKey("result") && !httpResponse.bodyAsJsonObject().getJsonArray("result").isEmpty()) {

                                                        final JsonArray subCategories = httpResponse.bodyAsJsonObject().getJsonArray("result");

                                                        for (int subIndex = 0; subIndex < subCategories.size(); subIndex++) {

                                                            final JsonObject subCategory = subCategories.getJsonObject(subIndex);

                                                            // A subcategory whose dependent_value matches no
                                                            // category is dropped.
                                                            final JsonObject category = categories.get(subCategory.getString(DEPENDENT_VALUE));

                                                            if (category != null) {
                                                                category.getJsonArray("subcategories").add(new JsonObject().put("id", subCategory.getString("value")).put("name", subCategory.getString(LABEL)));
                                                            }
                                                        }
                                                    } else {
                                                        LOGGER.warn("no sub-categories found!");
                                                    }

                                                } else {

                                                    LOGGER.warn("invalid json response received in sub-category sync");
                                                }
                                            } else {

                                                LOGGER.warn(String.format("invalid status code received in sub-category sync : %s", subCategoryResult.result().statusCode()));
                                            }

                                            // Built from a HashMap, so the order of categories in
                                            // the stored list is not fixed.
                                            attributes.put("categories", new JsonArray(categories.values().stream().toList()));

                                            promise.complete();
                                        } else {

                                            LOGGER.error(subCategoryResult.cause());

                                            promise.fail(subCategoryResult.cause());
                                        }
                                    } catch (Exception exception) {

                                        LOGGER.error(exception);

                                        promise.fail(exception);
                                    }
                                });
                            } else {
                                LOGGER.warn("no categories found!");

                                // Failing here leaves any previously stored categories in place,
                                // since attributes is written only on the success path.
                                promise.fail("no categories found!");
                            }
                        } else {

                            LOGGER.warn("invalid json response received in category sync");

                            promise.fail("invalid json response received in category sync");
                        }
                    } else {

                        LOGGER.warn(String.format("invalid status code received in category sync : %s", asyncResult.result().statusCode()));

                        promise.fail(String.format("invalid status code received in category sync : %s", asyncResult.result().statusCode()));
                    }

                } else {

                    LOGGER.error(asyncResult.cause());

                    promise.fail(asyncResult.cause());
                }
            } catch (Exception exception) {

                LOGGER.error(exception);

                promise.fail(exception);
            }
        });

        return promise.future();
    }

    /**
     * Lists services and keeps top-level ones keyed by sys_id. It then reads service offerings
     * with sysparm_display_value=all and attaches each one to the service whose sys_id equals the
     * offering's parent value. A bad offering response still stores the services without
     * offerings. A transport failure or an empty service list stores nothing.
     */
    private Future<Void> syncServices(final String url, final JsonObject context, final JsonObject attributes, final JsonObject credentialProfile) {

        final Promise<Void> promise = Promise.promise();

        webClient.getAbs(url + "cmdb_ci_service").timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).basicAuthentication(credentialProfile.getString("username", ""), credentialProfile.getString("password", "")).send(asyncResult -> {

            try {
                if (asyncResult.succeeded()) {

                    final HttpResponse<Buffer> response = asyncResult.result();

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("received response for service : %s", response.bodyAsString()));
                    }

                    if (response.statusCode() == 200) {

                        if (CommonUtil.validJSONResponse(response)) {

                            if (response.bodyAsJsonObject().containsKey("result") && !response.bodyAsJsonObject().getJsonArray("result").isEmpty()) {

                                final JsonArray items = response.bodyAsJsonObject().getJsonArray("result");

                                final HashMap<String, JsonObject> services = new HashMap<>();

                                for (int index = 0; index < items.size(); index++) {

                                    final JsonObject service = items.getJsonObject(index);

                                    // only top-level services are kept
                                    if (service.containsKey(PARENT) && !service.getString(PARENT).isEmpty() && service.getJsonObject(PARENT) != null) {
                                        continue;
                                    }

                                    // Each stored service starts with an empty service.offerings
                                    // array, which the offering pass below fills.
                                    services.put(service.getString(SYS_ID), new JsonObject().put("id", service.getString(SYS_ID)).put("name", service.getString(NAME)).put("service.offerings", new JsonArray()));
                                }

                                // Because of sysparm_display_value=all, each offering field
                                // arrives as an object, which is why parent, sys_id and name are
                                // read through their value key below.
                                webClient.getAbs(url + "service_offering?sysparm_display_value=all").timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).basicAuthentication(credentialProfile.getString("username", ""), credentialProfile.getString("password", "")).send(offeringResult -> {
                                    try {
                                        if (offeringResult.succeeded()) {

                                            final HttpResponse<Buffer> httpResponse = offeringResult.result();

                                            if (CommonUtil.traceEnabled()) {

                                                LOGGER.trace(String.format("received response for service-offering : %s", httpResponse.bodyAsString()));
                                            }

                                            if (httpResponse.statusCode() == 200) {

                                                if (CommonUtil.validJSONResponse(httpResponse)) {

                                                    if (httpResponse.bodyAsJsonObject().containsKey("result") && !httpResponse.bodyAsJsonObject().getJsonArray("result").isEmpty()) {

                                                        final JsonArray serviceOfferings = httpResponse.bodyAsJsonObject().getJsonArray("result");

                                                        for (int offeringIndex = 0; offeringIndex < serviceOfferings.size(); offeringIndex++) {

                                                            final JsonObject serviceOffering = serviceOfferings.getJsonObject(offeringIndex);

                                                            // Offerings whose parent was skipped as a
                                                            // non-top-level service, or is unknown, find no
                                                            // entry and are dropped.
                                                            final JsonObject service = services.get(serviceOffering.getJsonObject(PARENT).getString("value"));

                                                            if (service != null) {

                                                                service.getJsonArray("service.offerings").add(new JsonObject().put("id", serviceOffering.getJsonObject(SYS_ID).getString("value")).put("name", serviceOffering.getJsonObject(NAME).getString("value")));
                                                            }
                                                        }
                                                    }
                                                } else {

                                                    LOGGER.warn("invalid json response received in service-offering sync");

                                                }
                                            } else {

                                                LOGGER.warn(String.format("invalid status code received in service-offering sync : %s", offeringResult.result().statusCode()));

                                            }

                                            // Replaces attributes.services in HashMap order; an
                                            // empty offering list leaves every service with an
                                            // empty service.offerings array.
                                            attributes.put("services", new JsonArray(services.values().stream().toList()));

                                            promise.complete();
                                        } else {

                                            LOGGER.error(offeringResult.cause());

                                            promise.fail(offeringResult.cause());
                                        }
                                    } catch (Exception exception) {

                                        LOGGER.error(exception);

                                        promise.fail(exception);
                                    }
                                });
                            } else {
                                LOGGER.warn("no services found!");

                                promise.fail("no services found!");
                            }
                        } else {

                            LOGGER.warn("invalid json response received in service sync");

                            promise.fail("invalid json response received in service sync");
                        }
                    } else {

                        LOGGER.warn(String.format("invalid status code received in service sync : %s", asyncResult.result().statusCode()));

                        promise.fail(String.format("invalid status code received in service sync : %s", asyncResult.result().statusCode()));
                    }

                } else {

                    LOGGER.error(asyncResult.cause());

                    promise.fail(asyncResult.cause());
                }
            } catch (Exception exception) {

                LOGGER.error(exception);

                promise.fail(exception);
            }
        });

        return promise.future();
    }

    /**
     * Lists user groups, then fetches each group's members in parallel, one request per group, and
     * collects {id, name, technicians} entries. Groups are added in the order their member calls
     * complete. The sync fails as a whole, storing nothing, if any member request fails in
     * transport.
     */
    private Future<Void> syncTechnicians(final String url, final JsonObject context, final JsonObject attributes, final JsonObject credentialProfile) {

        final Promise<Void> promise = Promise.promise();

        // Shared by all member callbacks. It is written to attributes only after every member
        // request has finished.
        final JsonArray groups = new JsonArray();

        webClient.getAbs(url + "sys_user_group").timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).basicAuthentication(credentialProfile.getString("username", ""), credentialProfile.getString("password", "")).send(asyncResult -> {

            try {
                if (asyncResult.succeeded()) {

                    final HttpResponse<Buffer> response = asyncResult.result();

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("received response for group: %s", asyncResult.result().bodyAsString()));
                    }

                    if (response.statusCode() == 200) {

                        if (CommonUtil.validJSONResponse(response)) {

                            if (response.bodyAsJsonObject().containsKey("result") && !response.bodyAsJsonObject().getJsonArray("result").isEmpty()) {

                                final JsonArray items = response.bodyAsJsonObject().getJsonArray("result");

                                final ArrayList<Future<Void>> futures = new ArrayList<>();

                                for (int i = 0; i < items.size(); i++) {

                                    final Promise<Void> future = Promise.promise();

                                    futures.add(future.future());

                                    final JsonObject item = items.getJsonObject(i);

                                    final String group = item.getString(NAME);

                                    final JsonObject userGroup = new JsonObject();

                                    userGroup.put("id", item.getString(SYS_ID));

                                    userGroup.put("name", group);

                                    userGroup.put("technicians", new JsonArray());

                                    // The group name is URL-encoded into the query; 'Service Desk'
                                    // becomes 'Service+Desk'. display_value=all makes the user
                                    // field an object holding value and display_value, which
                                    // become the technician's id and name.
                                    webClient.getAbs(url + "sys_user_grmember?sysparm_display_value=all&sysparm_query=group.name=" + URLEncoder.encode(group, StandardCharsets.UTF_8)).timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).basicAuthentication(credentialProfile.getString("username", ""), credentialProfile.getString("password", "")).send(memberResult -> {
                                        try {
                                            if (memberResult.succeeded()) {

                                                final HttpResponse<Buffer> httpResponse = memberResult.result();

                                                if (httpResponse.statusCode() == 200) {

                                                    if (CommonUtil.validJSONResponse(httpResponse)) {

                                                        if (httpResponse.bodyAsJsonObject().containsKey("result") && !httpResponse.bodyAsJsonObject().getJsonArray("result").isEmpty()) {

                                                            final JsonArray technicians = httpResponse.bodyAsJsonObject().getJsonArray("result");

                                                            for (int j = 0; j < technicians.size(); j++) {

                                                                final JsonObject technician = technicians.getJsonObject(j);

                                                                userGroup.getJsonArray("technicians").add(new JsonObject().put("id", technician.getJsonObject(USER).getString("value")).put("name", technician.getJsonObject(USER).getString(DISPLAY_VALUE)));
                                                            }
                                                        } else {
                                                            LOGGER.warn(String.format("no technician found for group : %s", group));
                                                        }
                                                    } else {

                                                        LOGGER.warn("invalid json response received in technician sync");
                                                    }
                                                } else {

                                                    LOGGER.warn(String.format("invalid status code received in technician sync : %s", memberResult.result().statusCode()));

                                                }

                                                // A group is still added, with an empty technicians
                                                // array, when its member call returns a bad status
                                                // or body; only a transport failure leaves it out.
                                                groups.add(userGroup);

                                                future.complete();
                                            } else {

                                                LOGGER.error(memberResult.cause());

                                                future.fail(memberResult.cause());
                                            }
                                        } catch (Exception exception) {

                                            LOGGER.error(exception);

                                            future.fail(exception);
                                        }
                                    });
                                }

                                Future.join(futures).onComplete(joinResult -> {
                                    if (joinResult.succeeded()) {
                                        // An empty result keeps the previously stored groups
                                        // instead of clearing them.
                                        if (!groups.isEmpty()) {
                                            attributes.put("groups", groups);
                                        }

                                        promise.complete();
                                    } else {
                                        promise.fail(joinResult.cause());
                                    }
                                });

                            } else {
                                LOGGER.warn("no groups found!");

                                promise.fail("no groups found!");
                            }
                        } else {

                            LOGGER.warn("invalid json response received in group sync");

                            promise.fail("invalid json response received in group sync");
                        }
                    } else {

                        LOGGER.warn(String.format("invalid status code received in group sync : %s", asyncResult.result().statusCode()));

                        promise.fail(String.format("invalid status code received in group sync : %s", asyncResult.result().statusCode()));
                    }

                } else {

                    LOGGER.error(asyncResult.cause());

                    promise.fail(asyncResult.cause());
                }
            } catch (Exception exception) {

                LOGGER.error(exception);

                promise.fail(exception);
            }
        });

        return promise.future();
    }

    /**
     * Reads the impact choices of the task table into {id, name} pairs taken from value and label,
     * and replaces attributes.impacts. A bad status, an invalid body or an empty list fails the
     * future and keeps the old list.
     */
    private Future<Void> syncImpacts(final String url, final JsonObject context, final JsonObject attributes, final JsonObject credentialProfile) {

        Promise<Void> promise = Promise.promise();

        webClient.getAbs(url + "sys_choice?sysparm_query=name=task^element=impact").timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).basicAuthentication(credentialProfile.getString("username", ""), credentialProfile.getString("password", "")).send(asyncResult -> {

            try {
                if (asyncResult.succeeded()) {

                    final HttpResponse<Buffer> response = asyncResult.result();

                    if (response.statusCode() == 200) {

                        if (CommonUtil.validJSONResponse(response)) {

                            if (response.bodyAsJsonObject().containsKey("result") && !response.bodyAsJsonObject().getJsonArray("result").isEmpty()) {

                                final JsonArray result = response.bodyAsJsonObject().getJsonArray("result");

                                final JsonArray impacts = new JsonArray();

                                for (int index = 0; index < result.size(); index++) {

                                    final JsonObject impact = result.getJsonObject(index);

                                    impacts.add(new JsonObject().put("id", impact.getString("value")).put("name", impact.getString(LABEL)));
                                }

                                attributes.put("impacts", impacts);

                                promise.complete();
                            } else {
                                LOGGER.warn("no impact found");

                                promise.fail("no impact found");
                            }
                        } else {

                            LOGGER.warn("invalid json response received in impacts sync");

                            promise.fail("invalid json response received in impacts sync");
                        }
                    } else {

                        LOGGER.warn(String.format("invalid status code received in impact sync : %s", asyncResult.result().statusCode()));

                        promise.fail(String.format("invalid status code received in impact sync : %s", asyncResult.result().statusCode()));

                    }

                } else {
                    LOGGER.error(asyncResult.cause());

                    promise.fail(asyncResult.cause());
                }
            } catch (Exception exception) {

                LOGGER.error(exception);

                promise.fail(exception);
            }
        });

        return promise.future();
    }

    /**
     * Same shape as syncImpacts for the urgency choices, also checking that result is not null. It
     * replaces attributes.urgencies only on success.
     */
    private Future<Void> syncUrgencies(final String url, final JsonObject context, final JsonObject attributes, final JsonObject credentialProfile) {

        Promise<Void> promise = Promise.promise();

        webClient.getAbs(url + "sys_choice?sysparm_query=name=task^element=urgency").timeout(TimeUnit.SECONDS.toMillis(context.getLong("timeout", 60L))).basicAuthentication(credentialProfile.getString("username", ""), credentialProfile.getString("password", "")).send(asyncResult -> {

            try {
                if (asyncResult.succeeded()) {

                    final HttpResponse<Buffer> response = asyncResult.result();

                    if (response.statusCode() == 200) {

                        if (CommonUtil.validJSONResponse(response)) {

                            if (response.bodyAsJsonObject().containsKey("result") && response.bodyAsJsonObject().getJsonArray("result") != null && !response.bodyAsJsonObject().getJsonArray("result").isEmpty()) {

                                final JsonArray result = response.bodyAsJsonObject().getJsonArray("result");

                                final JsonArray urgencies = new JsonArray();

                                for (int index = 0; index < result.size(); index++) {

                                    final JsonObject urgency = result.getJsonObject(index);

                                    urgencies.add(new JsonObject().put("id", urgency.getString("value")).put("name", urgency.getString(LABEL)));
                                }

                                attributes.put("urgencies", urgencies);

                                promise.complete();
                            } else {

                                promise.fail("no urgency found!");

                                LOGGER.warn("no urgency found!");

                            }
                        } else {
                            LOGGER.warn("invalid json response received in urgency sync");

                            promise.fail("invalid json response received in urgency sync");
                        }
                    } else {

                        LOGGER.warn(String.format("invalid status code received in urgency sync : %s", asyncResult.result().statusCode()));

                        promise.fail(String.format("invalid status code received in urgency sync : %s", asyncResult.result().statusCode()));
                    }

                } else {

                    LOGGER.error(asyncResult.cause());

                    promise.fail(asyncResult.cause());
                }
            } catch (Exception exception) {

                LOGGER.error(exception);

                promise.fail(exception);
            }
        });

        return promise.future();
    }

    /**
     * Shutdown only stops the event engine and passes the verticle's promise on to it, so the
     * promise completes when the engine reports that it has stopped.
     */
    @Override
    public void stop(Promise<Void> promise) throws Exception {
        this.eventEngine.stop(this.vertx, promise);
    }
}
