/*
 * Schedules log collection runs for each enabled log collector and records how they went. start
 * loads the enabled collector configurations from the config store into two maps keyed by
 * collector id. It keeps those maps in step with add, update and delete notifications from the
 * local event bus, and runs a fixed-rate timer that counts down each collector's interval. When a
 * countdown expires, send asks the "runbook" address to run the collector's runbook and writes the
 * outcome back to the store as the collector's status.
 */
package com.ixnemex.log;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.LogCollectorConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class LogCollector extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(LogCollector.class, "log", "Log Collector");
    /**
     * Tick length of the scheduling timer in seconds; because each tick subtracts this from every
     * countdown, an interval in effect rounds up to a multiple of it.
     */
    private static final int INTERVAL_SECONDS = MotadataConfigUtil.getLogCollectionTimerSeconds();
    /**
     * Runbook requests wait up to 400000 ms (400 s) for a reply before failing.
     */
    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(400000);

    /**
     * Enabled collector configurations by id, always with the same keys as
     * logCollectorTimerContexts because every change below updates both; the timer relies on this
     * to find a profile for each countdown.
     */
    private final Map<Long, JsonObject> logCollectors = new HashMap<>();
    /**
     * Seconds left before each collector's next run, starting at its configured interval.
     */
    private final Map<Long, Integer> logCollectorTimerContexts = new HashMap<>();


    @Override
    public void start(Promise<Void> promise) throws Exception {

        try {

            final JsonArray result = LogCollectorConfigStore.getStore().getItems();


            for (int index = 0; index < result.size(); index++) {

                final JsonObject item = result.getJsonObject(index);

                // Only collectors whose state is "yes", in any case, are scheduled; a missing
                // state throws here and start fails.
                if (item.getString("log.collector.state").equalsIgnoreCase("yes")) {
                    logCollectors.put(item.getLong("id"), item);
                    logCollectorTimerContexts.put(item.getLong("id"), item.getInteger("log.collector.interval"));
                }
            }

            vertx.eventBus().localConsumer("change.notification", message -> {

                final JsonObject changeNotification = (JsonObject) message.body();

                final Long id = changeNotification.getLong("id");

                // The type string must be an exact constant name or valueOf throws; types other
                // than the three handled below change nothing.
                switch (EventBusConstants.ChangeNotificationType.valueOf(changeNotification.getString("change.notification.type"))) {
                    case ADD_LOG_COLLECTOR: {

                        // An added collector is scheduled without checking its state, and its
                        // first run comes one full interval later.
                        final JsonObject item = LogCollectorConfigStore.getStore().getItem(id);

                        logCollectors.put(id, item);
                        logCollectorTimerContexts.put(id, item.getInteger("log.collector.interval"));

                        break;
                    }

                    case UPDATE_LOG_COLLECTOR: {

                        final JsonObject item = LogCollectorConfigStore.getStore().getItem(id);

                        // Disabling drops the collector from both maps; any other state re-reads
                        // it and restarts its countdown from the full interval.
                        if (item.getString("log.collector.state").equalsIgnoreCase("no")) {
                            logCollectors.remove(id);
                            logCollectorTimerContexts.remove(id);
                        } else {
                            logCollectors.put(id, item);
                            logCollectorTimerContexts.put(id, item.getInteger("log.collector.interval"));
                        }
                        break;
                    }

                    case DELETE_LOG_COLLECTOR: {

                        logCollectors.remove(id);
                        logCollectorTimerContexts.remove(id);

                        break;
                    }
                }
            }).exceptionHandler(LOGGER::error);

            // The consumer and this timer are registered on the verticle's own context, so they do
            // not run concurrently over the two plain HashMaps.
            vertx.setPeriodic(INTERVAL_SECONDS * 1000L, delay -> {

                for (final Map.Entry<Long, Integer> entry : logCollectorTimerContexts.entrySet()) {

                    final JsonObject profile = logCollectors.get(entry.getKey());

                    // Example with a 60 s tick and a 300 s interval: the countdown goes 240, 180,
                    // 120, 60, 0, so the collector runs on the fifth tick and is reset to 300.
                    final int interval = (entry.getValue() - INTERVAL_SECONDS);

                    if (interval <= 0) {

                        entry.setValue(profile.getInteger("log.collector.interval"));

                        send(entry.getKey());
                    } else {
                        entry.setValue(interval);
                    }
                }
            });


            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("For Bootstrap type: %s", Bootstrap.bootstrapType()));
            }


            LOGGER.debug(config().getString("event.type") + " started successfully!!!");

            promise.complete();
        } catch (Exception exception) {
            LOGGER.error(exception);
            promise.fail(exception);
        }
    }


    /**
     * Re-reads the collector from the store, requests its log.collector.runbook with a reply
     * expected, and turns the first reply context into a status.
     */
    private void send(final long id) {

        final JsonObject item = LogCollectorConfigStore.getStore().getItem(id);

        Bootstrap.vertx().eventBus().request("runbook", new JsonObject()
                        .put("id", item.getLong("log.collector.runbook"))
                        .put("log.collector.id", item.getLong("id"))
                        .put(".reply", "yes")
                , DELIVERY_OPTIONS, reply -> {
                    try {
                        if (reply.succeeded() && reply.result().body() != null) {

                            final JsonObject result = (JsonObject) reply.result().body();

                            if (result != null && result.containsKey("event.reply.contexts") && !result.getJsonArray("event.reply.contexts").isEmpty()) {

                                final JsonObject context = result.getJsonArray("event.reply.contexts").getJsonObject(0);

                                if (context != null && CommonUtil.isNotNullOrEmpty(context.getString("status"))) {

                                    // "succeed" marks the collector healthy under the id taken
                                    // from the reply context; any other status stores the
                                    // context's message instead.
                                    if (context.getString("status").equalsIgnoreCase("succeed")) {

                                        LogCollectorConfigStore.getStore().setStatus(context.getLong("log.collector.id"), "healthy");

                                    } else {

                                        LogCollectorConfigStore.getStore().setStatus(item.getLong("id"), context.getString("message"));

                                    }

                                } else {

                                    // A context without a status is recorded as an internal error;
                                    // an absent or empty contexts list leaves the status
                                    // unchanged.
                                    LogCollectorConfigStore.getStore().setStatus(item.getLong("id"), "Internal error");

                                }

                            }

                        } else {

                            // A failed or empty reply is only logged, and the stored status is
                            // left as it was.
                            LOGGER.warn(reply.cause());

                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                }
        );
    }
}
