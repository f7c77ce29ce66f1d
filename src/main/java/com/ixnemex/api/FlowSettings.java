/*
 * Serves the single flow-collector settings record over REST. GET returns the record with
 * sensitive fields removed. PUT is first screened by validate, which rejects it when any of the
 * four requested listener ports is already connected on localhost. beforeUpdate compares the
 * stored record with the body and stores a restart.required request parameter. afterUpdate reads
 * that parameter to decide whether to restart the flow listener before publishing the new settings
 * to the UI.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.flow.FlowListener;
import com.ixnemex.store.FlowSettingsConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.PortUtil;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class FlowSettings extends AbstractAPI {

  /**
   * Keys used both in the stored record and in the PUT body. validate probes the four port keys,
   * and beforeUpdate compares the ports, the interval and the BGP keys.
   */
  public static final String FLOW_SETTINGS_SFLOW_DIRECTION = "flow.settings.sflow.direction";

  public static final String FLOW_SETTINGS_SFLOW_PORT = "flow.settings.sflow.port";

  public static final String FLOW_SETTINGS_NETFLOW_PORT = "flow.settings.netflow.port";

  public static final String FLOW_SETTINGS_BGP_FLOW_ENABLED = "flow.settings.bgp.flow.enabled";

  public static final String FLOW_SETTINGS_BGP_SFLOW_PORT = "flow.settings.bgp.sflow.port";
  public static final String FLOW_SETTINGS_BGP_NETFLOW_PORT = "flow.settings.bgp.netflow.port";

  public static final String FLOW_SETTINGS_AGGREGATION_INTERVAL_MINUTES = "flow.settings.aggregation.interval.minutes";
  private static final Logger LOGGER = new Logger(FlowSettings.class, "api", "Flow Settings API");

  public FlowSettings() {
    super("flow-settings", FlowSettingsConfigStore.getStore(), LOGGER);
  }

  @Override
  public void init(final Router router) {
    router.get("/" + endpoint).handler(this::get);

    // validate hands control to update only through context.next(), so a busy port ends the
    // request before anything is saved.
    router.put("/" + endpoint).handler(this::validate).handler(this::update);
  }

  @Override
  protected void validate(final RoutingContext context) {
    try {
      final JsonObject body = context.body().asJsonObject();

      // Probing short-circuits at the first connected port. The 400 message then lists all four
      // requested values, e.g. "Port 6343, 2055, 6344, 2056 is already in use."
      if (PortUtil.isConnected("localhost", body.getInteger(FlowSettings.FLOW_SETTINGS_SFLOW_PORT))
          || PortUtil.isConnected("localhost", body.getInteger(FlowSettings.FLOW_SETTINGS_NETFLOW_PORT))
          || PortUtil.isConnected("localhost", body.getInteger(FlowSettings.FLOW_SETTINGS_BGP_SFLOW_PORT))
          || PortUtil.isConnected("localhost", body.getInteger(FlowSettings.FLOW_SETTINGS_BGP_NETFLOW_PORT))) {

        RequestValidator.sendResponse(context, new JsonObject().put("response-code", 400)
            .put("status", "fail")
            .put("message", String.format("Port %s is already in use.",
                body.getInteger(FlowSettings.FLOW_SETTINGS_SFLOW_PORT) +
                    ", " + body.getInteger(FlowSettings.FLOW_SETTINGS_NETFLOW_PORT) +
                    ", " + body.getInteger(FlowSettings.FLOW_SETTINGS_BGP_SFLOW_PORT) +
                    ", " + body.getInteger(FlowSettings.FLOW_SETTINGS_BGP_NETFLOW_PORT))));

      } else {
        context.next();
      }
    } catch (Exception exception) {
      // Any exception raised while reading the body or probing ports is answered through
      // APIUtil.sendResponse.
      APIUtil.sendResponse(exception, context);
    }
  }

  @Override
  protected void get(final RoutingContext context) {
    try {
      beforeGet().compose(result -> Future.future(promise -> {
        final JsonObject configuration = configStore.getItem();

        // A missing or empty stored record yields an empty object instead of an error.
        if (configuration == null || configuration.isEmpty()) {
          promise.complete(new JsonObject());
        } else {
          promise.complete(CommonUtil.removeSensitiveFields(configuration, true));
        }
      }).compose(item -> afterGet((JsonObject) item, context)));
    } catch (Exception exception) {
      APIUtil.sendResponse(exception, context);
    }
  }

  @Override
  protected Future<JsonObject> beforeUpdate(final RoutingContext context) {

    final JsonObject body = context.body().asJsonObject();

    // The stored port and interval values are read without defaults, so the stored record must
    // hold them. Example: with stored sflow port 6343, a body with 6343 and nothing else changed
    // gives "no", while changing only the interval from 5 to 10 gives "yes".
    final JsonObject configuration = configStore.getItem();

    // the flow engine needs a restart only when a port, the aggregation interval or the BGP setting changes
    context.request().params().add("restart.required",
        configuration.getLong(FLOW_SETTINGS_SFLOW_PORT).equals(body.getLong(FLOW_SETTINGS_SFLOW_PORT))
            && configuration.getLong(FLOW_SETTINGS_NETFLOW_PORT).equals(body.getLong(FLOW_SETTINGS_NETFLOW_PORT))
            && configuration.getLong(FLOW_SETTINGS_AGGREGATION_INTERVAL_MINUTES)
                .equals(body.getLong(FLOW_SETTINGS_AGGREGATION_INTERVAL_MINUTES))
            && configuration.getString(FLOW_SETTINGS_BGP_FLOW_ENABLED, "no")
                .equals(body.getString(FLOW_SETTINGS_BGP_FLOW_ENABLED, "no"))
            && configuration.getLong(FLOW_SETTINGS_BGP_SFLOW_PORT, 0L)
                .equals(body.getLong(FLOW_SETTINGS_BGP_SFLOW_PORT, 0L))
            && configuration.getLong(FLOW_SETTINGS_BGP_NETFLOW_PORT, 0L)
                .equals(body.getLong(FLOW_SETTINGS_BGP_NETFLOW_PORT, 0L)) ? "no" : "yes");

    // The PUT route has no :id segment, so the default id is supplied as the id parameter.
    context.request().params().add("id", Long.toString(GlobalConstants.DEFAULT_ID));

    return super.beforeUpdate(context);
  }

  @Override
  protected Future<JsonObject> afterUpdate(final JsonObject body, final RoutingContext context) {

    if ("yes".equalsIgnoreCase(context.request().getParam("restart.required")) && LicenseUtil.FLOW_ENABLED.get()) {

      // The restart runs asynchronously and users are notified of success or failure. The UI
      // publish waits for the restart to finish, whichever way it ends, while super.afterUpdate is
      // returned without waiting.
      Bootstrap.restartVerticle(FlowListener.class).onComplete(handler -> {

        if (handler.succeeded()) {
          Bootstrap.vertx().eventBus().send("user.notification", new JsonObject()
              .put("event.type", "restart.engine")
              .put("message", String.format("Motadata engine %s restarted", "flow"))
              .put("status", "succeed"));
        } else {
          Bootstrap.vertx().eventBus().send("user.notification", new JsonObject()
              .put("event.type", "restart.engine")
              .put("message", String.format("Failed to restart motadata engine %s", "flow"))
              .put("status", "fail"));
        }

        EventBusConstants.publish("ui.notification.flow.settings", body);
      });
    } else {
      EventBusConstants.publish("ui.notification.flow.settings", body);
    }
    return super.afterUpdate(body, context);
  }
}
