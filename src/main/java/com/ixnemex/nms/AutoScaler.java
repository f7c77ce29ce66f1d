/*
 * Watches the metric-poller backlog per category and, when a backlog keeps growing, measures CPU
 * and memory on remote event processor agents to decide how many extra poller workers to request.
 * Engine stats responses update a growth counter for each category. A periodic inspection sends
 * one stats query per agent to visualization if any counter is positive. Results arriving on
 * motadata.stats.query pick a worker count by load tier, take it from a shared budget and send
 * poller.auto.scale with the growing categories ordered by growth.
 */
package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AutoScaler extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(AutoScaler.class, "nms", "Auto Scaler");
    /**
     * Per category, how many stats responses saw pending work grow since the category last drained
     * to zero.
     */
    private final Map<String, Long> pendingEventsByCategory = new HashMap<>();
    // last seen pending events [0] and pending batch events [1] per category
    private final Map<String, int[]> pendingEventHelpers = new HashMap<>();

    public void start(Promise<Void> promise) {

        for (NMSConstants.Category category : NMSConstants.Category.values()) {

            // Seeds a zeroed pair per known category, so the first report with any pending work
            // counts as growth; a category name outside the enum has no pair, its lookup throws,
            // and the catch below logs it.
            pendingEventHelpers.put(category.getName(), new int[2]);
        }

        // Remaining worker budget, starting at the configured maximum; each grant lowers it and
        // nothing here raises it again.
        var maxWorkers = new AtomicInteger(MotadataConfigUtil.getMaxPollerWorkers());

        vertx.eventBus().localConsumer("engine.stats.response", (Message<JsonObject> message) -> {
            try {

                var event = message.body();

                // Only metric.poll stats for this node's own registration id are counted; a
                // missing engine.type throws and is logged by the catch.
                if (event.getString("engine.type").equalsIgnoreCase("metric.poll") && Bootstrap.getRegistrationId().equalsIgnoreCase(event.getString("remote.event.processor.uuid"))) {

                    var stats = event.getJsonObject("health.stats");

                    if (CommonUtil.traceEnabled()) {

                        LOGGER.trace(String.format("current pending events : %s, pending batch event: %s", stats.getInteger("pending.events"), stats.getInteger("pending.batch.events")));
                    }

                    // a category's counter resets when it has nothing pending and grows each time its pending events increase

                    for (var index = 0; index < stats.getJsonArray("metric.category").size(); index++) {

                        var item = stats.getJsonArray("metric.category").getJsonObject(index);

                        if (item.containsKey("metric.category.pending.events") && item.containsKey("metric.category.pending.batch.events")) {

                            // Example with the stored pair at 0: reports of 5, 8, 8 and 0 pending
                            // (batch 0) give counters 1, 2, 2 and 0, since 8 is not above the
                            // stored 8 and a drained category resets.
                            if (item.getInteger("metric.category.pending.events") == 0 && item.getInteger("metric.category.pending.batch.events") == 0) {

                                pendingEventsByCategory.put(item.getString("metric.category"), 0L);

                            } else if (item.getInteger("metric.category.pending.events") > pendingEventHelpers.get(item.getString("metric.category"))[0] || item.getInteger("metric.category.pending.batch.events") > pendingEventHelpers.get(item.getString("metric.category"))[1]) {

                                pendingEventsByCategory.put(item.getString("metric.category"), pendingEventsByCategory.getOrDefault(item.getString("metric.category"), 0L) + 1);

                            }

                            // The pair is stored after the comparison on every report, a reset one
                            // included, so the next report is compared with this one.
                            pendingEventHelpers.get(item.getString("metric.category"))[0] = item.getInteger("metric.category.pending.events");
                            pendingEventHelpers.get(item.getString("metric.category"))[1] = item.getInteger("metric.category.pending.batch.events");

                        }
                    }

                }

            } catch (Exception exception) {

                LOGGER.error(exception);
            }

        });

        // Runs every inspection interval, given in seconds; counters are not cleared here, so a
        // category keeps qualifying until a report shows it drained.
        vertx.setPeriodic(MotadataConfigUtil.getPollerHealthInspectionTimerSeconds() * 1000L, timer -> {

            var categories = pendingEventsByCategory.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue())).map(Map.Entry::getKey).toList();

            if (CommonUtil.traceEnabled()) {

                LOGGER.trace(String.format("after %s min, pending events %s", MotadataConfigUtil.getPollerHealthInspectionTimerSeconds(), pendingEventsByCategory));
            }

            // Sorted by counter descending, so the first entry tells whether any category has
            // grown at all.
            if (!categories.isEmpty() && pendingEventsByCategory.get(categories.getFirst()) > 0) {

                var items = AgentConfigStore.getStore().getItems();

                for (var index = 0; index < items.size(); index++) {

                    var item = items.getJsonObject(index);

                    // query cpu and memory usage of agents that act as remote event processors

                    if (RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", item.getString("agent.id")) != null) {

                        // The template asks for average CPU and memory usage over the last 15
                        // minutes; agents without a matching remote event processor are skipped.
                        var query = new JsonObject("{\"ui.event.uuid\":\"e9891ee0-e238-4bff-b784-23b49234ceda\",\"_type\":\"0\",\"id\":10000000001208,\"visualization.name\":\"CPU (%)\",\"visualization.description\":\"CPU Utilization Server Category\",\"visualization.timeline\":{\"relative.timeline\":\"-15m\"},\"visualization.category\":\"Grid\",\"visualization.type\":\"KPI Gauge\",\"visualization.data.sources\":[{\"type\":\"metric\",\"filters\":{\"data.filter\":{},\"result.filter\":{}},\"data.points\":[{\"data.point\":\"system.cpu.percent\",\"aggregator\":\"avg\",\"entity.type\":\"Monitor\",\"entities\":{},\"filter.keys\":[],\"plugins\":[]},{\"data.point\":\"system.cpu.user.percent\",\"aggregator\":\"avg\",\"entity.type\":\"Monitor\",\"entities\":{},\"filter.keys\":[],\"plugins\":[]},{\"data.point\":\"system.cpu.interrupt.percent\",\"aggregator\":\"avg\",\"entity.type\":\"Monitor\",\"entities\":{},\"filter.keys\":[],\"plugins\":[]},{\"data.point\":\"system.memory.used.percent\",\"aggregator\":\"avg\",\"entity.type\":\"Monitor\",\"entities\":{},\"filter.keys\":[],\"plugins\":[]}],\"correlated.data.points\":[{\"type\":\"metric\",\"data.point\":\"system.cpu.percent\"},{\"type\":\"metric\",\"data.point\":\"system.cpu.idle.percent\"},{\"type\":\"metric\",\"data.point\":\"system.cpu.interrupt.percent\"},{\"type\":\"metric\",\"data.point\":\"system.cpu.system.percent\"},{\"type\":\"metric\",\"data.point\":\"system.cpu.user.percent\"},{\"type\":\"metric\",\"data.point\":\"system.memory.used.percent\"}],\"entities\":{},\"group.by\":\"\",\"status\":[],\"instance.type\":\"\",\"visualization.result.by\":[\"monitor\"],\"plugins\":[]}],\"visualization.properties\":{},\"entity.type\":\"Monitor\",\"container.type\":\"Template\"}");

                        // Targets the monitor object whose agent id equals this agent's id.
                        query.put("entities", new JsonArray().add(ObjectConfigStore.getStore().getItemByAgentId(item.getLong("id")).getLong("id")));

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace("widget sending to visualization....." + query);

                        }

                        // event.type is set to the address the consumer below reads; one query
                        // goes out per agent, so each result that arrives there is weighed against
                        // the budget separately.
                        vertx.eventBus().send("visualization.render", query.put("user.name", "admin").put("event.type", "motadata.stats.query"));

                    }

                }
            } else {

                if (CommonUtil.traceEnabled()) {

                    LOGGER.trace("No Overhead found, resuming poller...");

                }
            }

        });

        vertx.eventBus().localConsumer("motadata.stats.query", (Message<JsonObject> message) -> {

            var categories = new JsonArray();

            // Only the first unpacked row is read; getInteger drops any fraction from the
            // averages.
            var rows = VisualizationConstants.unpack(Buffer.buffer(message.body().getBinary("result")), LOGGER, false, null, true, true).getJsonArray("result");

            if (rows != null && rows.getJsonObject(0) != null) {

                var cpu = rows.getJsonObject(0).getInteger("system.cpu.percent^avg");

                var memory = rows.getJsonObject(0).getInteger("system.memory.used.percent^avg");

                if (CommonUtil.traceEnabled()) {

                    LOGGER.trace(String.format("system memory : %s and cpu : %s", memory, cpu));
                }

                // Example: cpu 40 and memory 70 fail the first tier but pass the second, giving 2
                // workers; either value at 95 or more gives 0, which leads to the warning below.
                var workers = 0;

                // the lower the cpu and memory usage, the more workers can be added

                if (cpu < 50 && memory < 50) {

                    workers = 3;

                } else if (cpu < 80 && memory < 80) {

                    workers = 2;

                } else if (cpu < 95 && memory < 95) {

                    workers = 1;
                }

                // Caps the request at what is left: with a budget of 1 and 3 qualifying, workers
                // becomes 1; with the budget at 0 it becomes 0.
                workers = ((maxWorkers.get() - workers) >= 0 )? workers: maxWorkers.get();

                if (CommonUtil.traceEnabled()) {

                    LOGGER.trace(String.format("executors qualified : %d", workers));
                }

                // After the cap the budget test holds, so the branch turns on workers being
                // positive; the budget is lowered before categories are collected, so it is spent
                // even if none qualify.
                if (workers > 0 && (maxWorkers.get() - workers) >= 0) {

                    maxWorkers.set((maxWorkers.get() - workers));

                    // Sorted by counter descending, so the array lists the fastest-growing
                    // categories first; only positive counters are added.
                    var sortedCategories = pendingEventsByCategory.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue())).map(Map.Entry::getKey).toList();

                    for (var category : sortedCategories) {

                        if (pendingEventsByCategory.get(category) > 0) {

                            categories.add(category);

                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace(String.format("category qualified : %s", category));
                            }
                        }
                    }

                    if (!categories.isEmpty()) {

                        if (CommonUtil.traceEnabled()) {

                            LOGGER.trace(String.format("sending event metric poller context: %s executors : %d ", categories, workers));

                        }

                        vertx.eventBus().send("poller.auto.scale", new JsonObject().put(
                                "event.context", categories).put("workers", workers));
                    }

                } else {

                    // Reached when either metric is at 95 or more or the budget is used up.
                    LOGGER.warn("cpu/memory over utilization need to upgrade hardware...");
                }
            }

        });

        promise.complete();
    }

}
