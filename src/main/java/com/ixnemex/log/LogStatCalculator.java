/*
 * Counts log events and bytes per source key and, every configured number of seconds, writes
 * per-second rates for each active key to the datastore as log stat records. This happens only in
 * the APP bootstrap; elsewhere start completes at once and nothing is counted. The event handler
 * fills the stats map and the periodic calculate call reads and zeroes it.
 */
package com.ixnemex.log;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LogStatCalculator extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(LogStatCalculator.class,"log", "Log Stat Calculator");

    private static final int LOG_STAT_FLUSH_TIMER_SECONDS = MotadataConfigUtil.getLogStatFlushTimerSeconds();

    // per stat key: [0] = log count, [1] = volume in bytes
    private final Map<String,int[]> stats = new HashMap<>();

    private final JsonObject event = new JsonObject();

    private final StringBuilder builder = new StringBuilder(0);

    private EventEngine eventEngine;

    private Set<String> mappers;

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        try {

            if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) {

                mappers = new HashSet<>();

                eventEngine = new EventEngine().setLogger(LOGGER).setEventType(config().getString("event.type" )).setPersistEventOffset(true).setEventHandler(statEvent -> {

                    try {

                        // The count is incremented before the byte total is read, so an event
                        // without event.volume.bytes still counts as a log; the resulting
                        // exception is caught and logged.
                        stats.computeIfAbsent(statEvent.getString("event.stat.key"), value -> new int[2]);

                        final var values = stats.get(statEvent.getString("event.stat.key"));

                        values[0]++;

                        values[1] += statEvent.getInteger("event.volume.bytes");

                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }

                }).start(vertx,promise);

                vertx.setPeriodic(LOG_STAT_FLUSH_TIMER_SECONDS * 1000L, timer -> calculate());

                promise.future().onComplete(result -> LOGGER.debug(config().getString("event.type") + " started successfully!!!"));
            } else {

                promise.complete();
            }
        } catch (Exception exception) {

            LOGGER.error(exception);

            promise.fail(exception);
        }
    }

    /**
     * Keys are never removed: idle ones keep zeroed counters and are skipped by the count check.
     * Rates use integer division before rounding, so 25 logs over a 10 second window give 2 logs
     * per second. The shared event object is cleared after each key so fields never carry over to
     * the next write.
     */
    private void calculate() {

        stats.keySet().forEach(key -> {

            final var values = stats.get(key);

            // key layout: source``||``category``||``source type
            final var tokens = key.split("``\\|\\|``");

            if (values[0] > 0) {

                DatastoreConstants.write(event.put("event.category", tokens[1]).put("event.source.type", tokens[2]).put("event.source", tokens[0]).put("log.volume.bytes", values[1]).put("logs.per.sec", Math.round(CommonUtil.getDouble(values[0] / LOG_STAT_FLUSH_TIMER_SECONDS))).put("log.volume.bytes.per.sec", Math.round(CommonUtil.getDouble(values[1] / LOG_STAT_FLUSH_TIMER_SECONDS))).put("plugin.id", DatastoreConstants.PluginId.LOG_EVENT_STAT.getName()).put("event.timestamp", DateTimeUtil.currentSeconds()).put("datastore.type", DatastoreConstants.DatastoreType.LOG.ordinal()), "log.stat", mappers, builder);
            }

            values[0] = 0;

            values[1] = 0;

            event.clear();
        });
    }

    @Override
    public void stop(final Promise<Void> promise) {
        eventEngine.stop(vertx,promise);
    }
}
