package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.PingUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class UIActionEventHandler extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(UIActionEventHandler.class, "event-bus", "UI Action Event Handler");
    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(5 * 60 * 1000);

    @SuppressWarnings("rawtypes")
	private void runOidGroupTest(final Message message) {

        final JsonObject result = (JsonObject) message.body();
        final var eventId = CommonUtil.newEventId();
        result.put("event.id", eventId);
        final var future = Promise.<JsonObject>promise();
        try {
            final var monitorId = result.getLong("id");
            result.put("oid.group.id", CommonUtil.getString(UUID.randomUUID()))
                    .put("metric.plugin", result.getString("oid.group.type").equalsIgnoreCase(NMSConstants.OIDGroupType.SCALAR.getName()) ? NMSConstants.MetricPlugin.SNMP_SCALAR_METRIC.getName()
                            : NMSConstants.MetricPlugin.SNMP_TABULAR_METRIC.getName());

            result.mergeIn(ObjectConfigStore.getStore().getItem(monitorId));
            if (result.containsKey("object.context")) {
                result.mergeIn(result.getJsonObject("object.context"));
                result.remove("object.context");
            }
            vertx.eventBus().send("event.add", new JsonObject().put("event.context", result)
                    .put("event.type", "ui.action.oid.group.test")
                    .put("event.state", "queued")
                    .put("user.name", result.getString("user.name"))
                    .put("event.id", eventId));
            final var objectStatus = ObjectStatusCacheStore.getStore().getItem(monitorId);
            if (result.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && (objectStatus == null || objectStatus.equalsIgnoreCase("Up"))) {
                final var metricConfig = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(monitorId, NMSConstants.getMetricPlugin(NMSConstants.Type.SNMP_DEVICE)));
                if (metricConfig != null) {
                    final var profile = CredentialProfileConfigStore.getStore().getItem(metricConfig.getLong("metric.credential.profile"));
                    profile.mergeIn(profile.getJsonObject("credential.profile.context"));
                    profile.remove("credential.profile.context");
                    if (metricConfig.containsKey("metric.context")) {
                        result.mergeIn(metricConfig.getJsonObject("metric.context"));
                    }
                    result.mergeIn(profile);
                }
                result.put("event.id", eventId)
                        .put("event",
                                "ui.action.oid.group.test")
                        .put("metric.category",
                                result.getString("object.category"))
                        .put("metric.type", result.getString("object.type"))
                        .put("id", CommonUtil.newId())
                        .put("event.type",
                                "metric.poll")
                        .put(".reply", "yes");
                vertx.eventBus().send("event.progress.update",
                        new JsonObject().put("event.id", eventId)
                                .put("event.context", result));
                if (!result.containsKey("timeout")) {
                    result.put("timeout", 60);
                }
                vertx.eventBus().request("router", result, DELIVERY_OPTIONS, response ->
                        handleOidGroupTestReply(result, future, (long) eventId, (AsyncResult) response));
            } else {
                result.put("status", "fail").put("error.code", "MD084").put("message", String.format("SNMP OID Group test failed, Possible reason: %s", "Either Monitor is disabled or down"));
                future.complete(result);
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            future.complete(result.put("status", "fail")
                .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                    .put("error.code", "MD031")
                    .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage())));
        }
		future.future().onComplete(reply -> notifyOidGroupTestResult((AsyncResult) reply));
    }

    private void notifyOidGroupTestResult(AsyncResult event) {
		notify((JsonObject) event.result(), "ui.action.oid.group.test");
	}

	@SuppressWarnings("unused")
    private static void handleOidGroupTestReply(final JsonObject request, Promise future, long eventId, AsyncResult reply) {
        try {
            if (reply.succeeded()) {
                request.mergeIn((JsonObject) ((Message<?>) reply.result()).body());
                ErrorMessageConstants.extractError(request);
                if (request.containsKey("status") && request.getString("status").equalsIgnoreCase("succeed")) {
                if (request.containsKey("metric.plugin") && request.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_SCALAR_METRIC.getName())){
                    final JsonArray results = new JsonArray();
                    if (request.getJsonObject("result") != null) {
                        request.getJsonObject("result").remove("valid.oids");
                        final JsonArray invalidOIDs = request.getJsonObject("result").getJsonArray("invalid.oids");

                        if (invalidOIDs != null) {
                            request.getJsonObject("result").remove("invalid.oids");
                            final JsonObject errors = new JsonObject();
                            if (request.getJsonArray("errors") !=null) {
                                for (int i = 0; i < request.getJsonArray("errors").size(); i++) {
                                    if (request.getJsonArray("errors").getJsonObject(i).containsKey("oid")) {
                                        errors.put(request.getJsonArray("errors").getJsonObject(i).getString("oid"), request.getJsonArray("errors").getJsonObject(i).getString("message"));
                                    }
                                }
                            }
                            for (final Object invalidOID : invalidOIDs) {
                                if (errors.containsKey(CommonUtil.getString(invalidOID))) {
                                    results.add(new JsonObject().put("oid", invalidOID).put("status", "fail").put("message", errors.getString(CommonUtil.getString(invalidOID))));
                                }
                            }
                        }
                        request.getJsonObject("result").getMap().forEach((oid, value) -> results.add(new JsonObject().put("oid", oid)
                            .put("value", value).put("status", "succeed")));
                }
                    request.put("result", results);
                }
                future.complete(request.put("status", "succeed").put("error.code", "MD000")
                            .put("message", "SNMP OID Group tested successfully")
                            .put("event.id", eventId));
                } else {
                    ErrorMessageConstants.extractErrorCode(request, "SNMP OID Group test failed, Possible reason: %s", "MD030", null, null);
                    future.complete(request.put("status", "fail").put("event.id", eventId));
                }
            } else {
                future.complete(request.put("status", "fail").put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(reply.cause().getStackTrace())).put("errors", new JsonArray(new ArrayList<>(1))
                            .add(new JsonObject().put("message", String.format("SNMP OID Group test failed, Possible reason: %s", reply.cause().getMessage())).put("error.code", "MD031")))
                    .put("event.id", eventId)
                        .put("message", String.format("SNMP OID Group test failed, Possible reason: %s", reply.cause().getMessage())));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

	/**
	 * 
	 * Credential Profile check
	 * 
	 * @param message
	 * 
	 */

    private void runCredentialProfileTest(final Message message) {

        final JsonObject event = (JsonObject) message.body();
        var eventId = CommonUtil.newEventId();
        event.put("event.id", eventId);
		try {
			vertx.eventBus().send("event.add", new JsonObject().put("event.context", event)
					.put("event.type", "ui.action.credential.profile.test")
                    .put("event.state", "queued").put("user.name", event.getString("user.name"))
                    .put("event.id", eventId));

            event.put("event.type", "ui.action.credential.profile.test");
            var available = true;

            JsonObject pluginEngineContext = new JsonObject();
			if (event.getString("type").equalsIgnoreCase("create")) {
                pluginEngineContext.mergeIn(event.getJsonObject("credential.profile.context"))
						.put("credential.profile.name", event.getString("credential.profile.name"))
						.put("credential.profile.protocol", event.getString("credential.profile.protocol"));
			} else if (CredentialProfileConfigStore.getStore().existItem(event.getLong("id"))) {
                final JsonObject credential = CredentialProfileConfigStore.getStore().getItem(event.getLong("id"));
                if (credential != null && !credential.isEmpty()) {
                    credential.mergeIn(credential.getJsonObject("credential.profile.context"));
                    pluginEngineContext.mergeIn(credential);
                }
            } else {
                available = false;
                event.put("error.code", "MD084").put("status", "fail").put("message", ErrorMessageConstants.CREDENTIAL_PROFILE_TEST_FAILED_NOT_FOUND);
                notify(event, "ui.action.credential.profile.test");
            }

            if (available) {

                if (event.containsKey("credential.profile.context")) {
                    pluginEngineContext.mergeIn(event.getJsonObject("credential.profile.context"));
                    pluginEngineContext.remove("credential.profile.context");
                }

                event.remove("credential.profile.context");
                event.put("object.ip", event.getString("target"));

                final var status = new AtomicBoolean(false);
                final var protocol = NMSConstants.Protocol.valueOfName(event.getString("credential.profile.protocol"));

                var oAuthType = false;
                if (protocol == NMSConstants.Protocol.SSH || protocol == NMSConstants.Protocol.TELNET) {

					event.put("port", pluginEngineContext.getInteger("port", (protocol == NMSConstants.Protocol.TELNET ? 23 : 22)));
                    if (pluginEngineContext.containsKey("cli.enabled") && pluginEngineContext.getString("cli.enabled").equals("yes")) {
                        event.put("plugin.engine", PluginEngineConstants.PluginEngine.GO.getName());
                        event.put("object.target", event.getString("object.ip"));
						event.put("object.category",
								NMSConstants.Category.NETWORK.getName());
                        status.set(true);
                    } else {
                        event.put("metric.plugin", NMSConstants.MetricPlugin.LINUX.getName());
                    }
                 }else if (protocol == NMSConstants.Protocol.POWERSHELL) {
                    event.put("port", 5985);
					event.put("metric.plugin",
							NMSConstants.MetricPlugin.WINDOWS.getName());
                } else if(protocol == NMSConstants.Protocol.HTTP_HTTPS && NMSConstants.AuthenticationType.OAUTH.getName().equalsIgnoreCase(pluginEngineContext.getString("authentication.type")) &&
                  NMSConstants.OAuthGrantType.AUTHORIZATION_CODE.getName().equalsIgnoreCase(pluginEngineContext.getString("grant.type"))){
                oAuthType = true;
                    final var clientId = pluginEngineContext.getString("client.id");
                    final var authURL = pluginEngineContext.getString("authentication.url");
                    final var redirectURL = pluginEngineContext.getString("redirect.url");
                    final var scopes = pluginEngineContext.getJsonArray("scopes");
                    pluginEngineContext.mergeIn(event);
                    event.put("redirect.url", String.format(authURL + "?client_id=%s&response_type=code&redirect_uri=%s&scope=%s&state=%s&access_type=offline&prompt=consent",
                        clientId, redirectURL, StringUtils.join(scopes.getList(), " "), new JsonObject().put("session-id", event.getString("session-id"))
                            .put("event.type", "ui.action.credential.profile.test").encode()));
                    event.put("status", "running").put("message", "Requesting an access token");
                    Bootstrap.vertx().eventBus().send("oauth.context.update", pluginEngineContext);
                    notify(event, "ui.action.credential.profile.test");
                }else {
                    event.put("metric.plugin", NMSConstants.MetricPlugin.SNMP_DEVICE.getName());
                    event.put("port", 161);
                    status.set(true);
                }
                if(!oAuthType) {
                    if(!event.containsKey("plugin.engine")) {
                        event.put("plugin.engine", PluginEngineConstants.getPluginEngine(event.getString("metric.plugin")));
                    }
                    event.put("discovery.credential.profiles", new JsonArray(new ArrayList<>(1)).add(pluginEngineContext));

                    final var engine = event.getString("plugin.engine") != null ? PluginEngineConstants.PluginEngine.valueOfName(event.getString("plugin.engine"))  : PluginEngineConstants.PluginEngine.PYTHON;
                    final var finalPluginEngine = pluginEngineContext;
                    vertx.eventBus().send("event.progress.update", new JsonObject().put("event.id", eventId)
                            .put("event.context", event));
                    vertx.executeBlocking(promise -> runCredentialProfileCheck(eventId, finalPluginEngine, event, status, engine, promise), asyncResult ->
                            notifyCredentialProfileTestResult((AsyncResult) asyncResult));
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            event.put("status", "fail").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031")
                    .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));
            notify(event, "ui.action.credential.profile.test");
        }
    }

    private void notifyCredentialProfileTestResult(AsyncResult event) {
		notify((JsonObject) event.result(), "ui.action.credential.profile.test");
	}

    /**
	 * 
	 * check credential config on machine
	 * 
	 */

	private static void runCredentialProfileCheck(long eventId, final JsonObject credentialProfile, final JsonObject event, AtomicBoolean status, PluginEngineConstants.PluginEngine engine, Promise promise) {
        try {
            var available = true;
            EventBusConstants.startEvent(eventId, Thread.currentThread().getName());
            if (credentialProfile.containsKey("cli.enabled") && credentialProfile.getString("cli.enabled").equals("yes")) {
                available = false;
                event.mergeIn(credentialProfile).put("config.work.logs", new JsonObject()).put("event", "ui.action.credential.profile.test")
                        .put("event.id", eventId)
                        .put("plugin.engine.request", PluginEngineConstants.PluginEngineRequest.CONFIG.getName())
                        .put("config.operation", ConfigConstants.ConfigOperation.TEST.getName())
						.put("event.timestamp", System.currentTimeMillis())
                        .put("timeout", 60)
                        .put(".reply", "yes");
                if (PingUtil.isReachable(event.getString("object.ip"), 3, event.getInteger("ping.check.retries", 3), eventId)) {
                    if (PortUtil.isConnected(event.getString("object.ip"), event.getInteger("port", ConfigConstants.SSH_PORT), 3)) {
                        available = true;
                    } else {
                        event.put("status", "fail").put("error.code", "MD002").put("message", String.format("Connection to port %s failed", event.getInteger("port", ConfigConstants.SSH_PORT))).put("error", event.getString("message"));
                        promise.complete(event);
                    }
                } else {
                    event.put("status", "fail").put("error.code", "MD001").put("message", String.format("Host/IP Unreachable: %s", event.getString("object.ip"))).put("error", event.getString("message"));
                    promise.complete(event);
                }

            }

            if (!status.get()) {
                status.set(PortUtil.isConnected(event.getString("target"), event.getInteger("port")));
                if (status.get()) {
                    EventBusConstants.publish(event.getString("session-id"), event.getString("event.type"), event.put("message", String.format("Connected to port %s", event.getInteger("port"))));
                } else {
                    promise.complete(event.put("status", "fail").put("error.code", "MD002").put("message", String.format("Connection to port %s failed", event.getInteger("port"))));
                }
                EventBusConstants.updateEvent(eventId, String.format("Port check ran at %s", DateTimeUtil.timestamp()));
            }

            if (status.get() && available) {
                event.remove("message");
                if (event.containsKey("cli.enabled") && event.getString("cli.enabled").equals("yes")) {

                    event.put("event.type", "plugin.engine");
                } else {
                    event.put("event.type", "discovery");
                }

                if (ObjectConfigStore.getStore().getItemByValue("object.ip", event.getString("object.ip")) != null) {
                    event.put("object.category", ObjectConfigStore.getStore().getItemByValue("object.ip", event.getString("object.ip")).getString("object.category"));
                }

                final ArrayList<Long> eventIds = new ArrayList<>(1);
                eventIds.add(eventId);

                final HashMap<Long, JsonObject> jobConfig = new HashMap<>();
                jobConfig.put(eventId, event);

                final JsonObject eventOutput = WorkerUtil.spawnWorker(jobConfig, event, eventIds, event.getInteger("timeout", 60), false, engine, System.currentTimeMillis(), false);

                final var error = NMSConstants.getErrorCode(eventOutput);

				final var errorMessage = error.equalsIgnoreCase("MD115") ? "Timed out: Process was killed" : "Internal error";
				if (eventOutput.containsKey("result") && !eventOutput.getString("result").isEmpty()) {
					for (final String response : eventOutput.getString("result").split("_\\|@#\\|_")) {
						eventOutput.clear().mergeIn(new JsonObject(new String(Base64.getDecoder().decode(response.trim().replace("_|@#|_", "")))));
						ErrorMessageConstants.extractError(eventOutput);
						if (eventOutput.containsKey("status") && eventOutput.getString("status").equalsIgnoreCase("succeed")) {
							promise.complete(eventOutput.put("error.code", "MD000").put("message", "Successful"));
						} else {
							ErrorMessageConstants.extractErrorCode(eventOutput, "Credential profile test failed, reason: %s", "MD029", null, null);
							promise.complete(eventOutput.put("status", "fail"));
						}
					}
				} else {
					promise.complete(
							event.put("status", errorMessage.equalsIgnoreCase("Timed out: Process was killed") ? "timeout"
									: "fail")
									.put("error.code",
											errorMessage.equalsIgnoreCase("Timed out: Process was killed") ? "MD115"
													: "MD031")
									.put("message", String.format("Credential profile test failed, reason: %s", errorMessage)));
				}
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
            if (exception.getMessage() != null && exception.getMessage().contains("Timed out: Process was killed")) {
				promise.complete(event.put("status", "timeout").put("error.code", "MD115").put("message", "Timed out: Process was killed"));
            } else {
                promise.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("Credential profile test failed, reason: %s", exception.getMessage())).put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
            }
        }
        
	}

}
