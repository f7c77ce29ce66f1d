/*
 * A verticle that consumes configuration upgrade events through an EventEngine configured as
 * blocking, with queue size one and persisted offsets. For each event, upgrade runs on a worker
 * thread: it marks the event In Progress and retargets it to the plugin engine. It then forwards
 * the event to "remote" on a collector, or otherwise publishes the state change and updates the
 * cache. For NETWORK objects it spawns a Go plugin worker. Failures are written into the event and
 * sent to a response processor, and the handler then sends the event to the reply topic.
 */
package com.ixnemex.config;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.store.ConfigurationCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigUpgradeManager extends AbstractVerticle {
  private static final Logger LOGGER = new Logger(ConfigUpgradeManager.class, "configuration", "Config Upgrade Manager");

  private EventEngine eventEngine;

  @Override
  public void start(final Promise<Void> promise) throws Exception {
    // Taken before upgrade rewrites event.type; a config event.type of "config.upgrade" gives
    // "config.upgrade.reply".
    final String replyTopic = config().getString("event.type") + ".reply";

    // The same JsonObject goes to the reply topic, so the reply carries the state, event.type and
    // any failure fields that upgrade wrote into it.
    eventEngine = new EventEngine().setEventType(config().getString("event.type")).setBlockingEvent(true).setEventQueueSize(1).setPersistEventOffset(true).setLogger(LOGGER).setEventHandler(event -> {
      upgrade(event).onComplete(result -> {
        LOGGER.info("Upgrade Completed : " + event.getString("object.ip"));

        if (result.succeeded()) {
          vertx.eventBus().send(replyTopic, event);
        } else {
          LOGGER.warn(result.cause());
        }
      });
    }).start(vertx, promise);
  }

  private Future<Void> upgrade(final JsonObject event) {
    final Promise<Void> promise = Promise.promise();

    Bootstrap.vertx().<Void>executeBlocking(future -> {

      try {
        LOGGER.info(String.format("Config upgrade event received : %s", event.encode()));

        // The event.type is overwritten here; only the already-computed reply topic keeps the
        // original.
        event.put("state", ConfigConstants.ConfigOperationState.IN_PROGRESS.getName())
          .put("event.type", "plugin.engine");

        // On a collector the event goes to "remote" and no local state publish or cache update
        // occurs.
        if (Bootstrap.bootstrapType().name().equalsIgnoreCase(GlobalConstants.BootstrapType.COLLECTOR.name())) {
          Bootstrap.vertx().eventBus().send("remote", event);
        } else {

          EventBusConstants.publish("config.request.state.change", event);
          ConfigurationCacheStore.getStore().updateOperation(event.getLong("id"), ConfigConstants.ConfigOperation.UPGRADE, event.getString("state"));
        }

        if (NMSConstants.Category.NETWORK.getName().equals(event.getString("object.category"))) {
          // The worker receives a map and a list holding just this event's event.id, the event's
          // timeout and the current time. Events of any other category complete without a worker.
          WorkerUtil.spawnWorker(new HashMap<>(Map.of(event.getLong("event.id"), event)), event, new ArrayList<>(List.of(event.getLong("event.id"))), event.getInteger("timeout"), false, PluginEngineConstants.PluginEngine.GO, System.currentTimeMillis(), true);
        }

        future.complete();
      } catch (final Exception exception) {
        LOGGER.error(exception);

        // A message containing the process-kill timeout text gets error code MD115; any other
        // exception, including one with a null message, gets MD031.
        if (exception.getMessage() != null && exception.getMessage().contains("Timed out: Process was killed")) {
          event.put("status", "fail").put("message", String.format("Failed to upgrade configurations, reason: %s", exception.getMessage())).put("error.code", "MD115").put("error", CommonUtil.formatStackTrace(exception.getStackTrace()));
        } else {
          event.put("status", "fail").put("message", String.format("Failed to upgrade configurations, reason: %s", exception.getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(exception.getStackTrace()));
        }

        // In dev mode the failed event is also copied to a test response address.
        if (MotadataConfigUtil.devMode()) {
          Bootstrap.vertx().eventBus().send("config.response.processor.test", event);
        }

        // Failure responses go to "remote" on a collector and to config.response.processor
        // otherwise.
        Bootstrap.vertx().eventBus().send(Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.COLLECTOR ? "remote" : "config.response.processor", event);

        // The outer promise still completes normally afterwards, so the caller learns of a failure
        // only through the status fields in the event.
        future.fail(exception);
      }
    }).onComplete(result -> promise.complete());

    return promise.future();
  }

  @Override
  public void stop(final Promise<Void> promise) throws Exception {
    // Delegates shutdown to the EventEngine built in start, so stop needs start to have run.
    eventEngine.stop(vertx, promise);
  }
}
