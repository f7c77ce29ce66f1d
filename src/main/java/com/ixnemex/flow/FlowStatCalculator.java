/*
 * Counts flow events per source and periodically writes per-second flow and byte rates to the flow
 * datastore, but only when bootstrapped as APP; other modes finish startup with no work. The event
 * handler adds to a per-source counter pair in the stats map. A periodic timer then reads every
 * pair, writes one record per source that saw flows, and zeroes the counters. The event object and
 * builder are reused for each write.
 */
package com.ixnemex.flow;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlowStatCalculator extends AbstractVerticle {

  private static final Logger LOGGER = new Logger(FlowStatCalculator.class, "flow", "Flow Stat Calculator");
  /**
   * The flush interval serves as both the timer period and the divisor for every per-second rate.
   */
  private static final int FLOW_STAT_FLUSH_TIMER_SECONDS = MotadataConfigUtil.getFlowStatFlushTimerSeconds();

  private final Map<String, long[]> stats = new HashMap<>();
  private final JsonObject event = new JsonObject();
  private final StringBuilder builder = new StringBuilder(0);
  private EventEngine eventEngine;
  private Set<String> mappers;

  @Override
  public void start(Promise<Void> promise) throws Exception {
    try {
      if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) {

        mappers = new HashSet<>();

        eventEngine = new EventEngine()
          .setLogger(LOGGER)
          .setEventType(config().getString("event.type"))
          .setPersistEventOffset(true)
          .setEventHandler(flowEvent -> {
            try {
              // The first event from a source creates its zeroed counter pair.
              stats.computeIfAbsent(flowEvent.getString("event.source"), source -> new long[2]);

              // [0] = flow count, [1] = volume in bytes, per source since the last flush
              final long[] values = stats.get(flowEvent.getString("event.source"));

              values[0]++;

              values[1] += flowEvent.getInteger("event.volume.bytes");

            } catch (Exception exception) {
              LOGGER.error(exception);
            }
          })
          .start(vertx, promise);

        // The interval is in seconds, so it is converted to milliseconds for the timer.
        vertx.setPeriodic(FLOW_STAT_FLUSH_TIMER_SECONDS * 1000L, timerId -> calculate());

        promise.future().onComplete(result -> LOGGER.debug(config().getString("event.type") + " started successfully!!!"));
      } else {
        promise.complete();
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
      promise.fail(exception);
    }
  }

  private void calculate() {

    stats.keySet().forEach(key -> {
        final long[] values = stats.get(key);
        // The key is split on the literal ``||`` separator, and only the first token is written as
        // the source.
        final String[] tokens = key.split("``\\|\\|``");
        // Sources with no flows since the last flush write nothing, but their entries stay in the
        // map.
        if (values[0] > 0) {
          // For example, with a 30-second interval, 90 flows and 3,000,000 bytes give 3 flows/sec
          // and 100000 bytes/sec.
          DatastoreConstants.write(event.put("event.source", tokens[0])
              .put("flow.volume.bytes", values[1])
              .put("flows.per.sec", Math.round(CommonUtil.getDouble((double) values[0] / FLOW_STAT_FLUSH_TIMER_SECONDS)))
              .put("flow.volume.bytes.per.sec", Math.round(CommonUtil.getDouble((double) values[1] / FLOW_STAT_FLUSH_TIMER_SECONDS)))
              .put("plugin.id", DatastoreConstants.PluginId.FLOW_EVENT_STAT.getName())
              .put("event.timestamp", DateTimeUtil.currentSeconds())
              .put("datastore.type", DatastoreConstants.DatastoreType.FLOW.ordinal()), "flow",
            mappers, builder);

        }
        values[0] = 0;
        values[1] = 0;
        // The shared event object is cleared so no field carries over to the next source.
        event.clear();
      }
    );

  }

  @Override
  public void stop(Promise<Void> promise) {
    // The engine is null outside APP mode, so stopping just completes the promise.
    if (eventEngine != null) {
      eventEngine.stop(vertx, promise);
    } else {
      promise.complete();
    }
  }
}
