/*
 * Consumes metric agent poll responses through an event engine whose offsets are persisted. Each
 * response is tied to the monitored object of its agent, and its event.context JSON becomes the
 * result. The first usable entry of that result picks the metric plugin whose object manager data
 * is merged in. A response that gets a plugin is sent to agent.health.stats and then, with its
 * metric.context fields lifted to the top level, to metric.enricher; a response without a plugin
 * is dropped. The done flag carries the plugin decision from the entry scan to the forwarding
 * step.
 */
package com.ixnemex.agent;

import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectManagerCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MetricAgentEventProcessor extends AbstractVerticle {

    private final static Logger LOGGER = new Logger(MetricAgentEventProcessor.class, "agent", "Metric Agent Event Processor");

    /**
     * Built in start and stopped in stop, so stop assumes start has run.
     */
    private EventEngine eventEngine;

    /**
     * Per-response flag: it is set when a plugin is picked, which ends the entry scan, and it is
     * cleared again before the next response.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        this.eventEngine = new EventEngine().setLogger(LOGGER).setEventType("metric.agent")
                .setPersistEventOffset(true).setEventHandler(event -> {

                    try {

                        // The agent's string id maps to a stored agent id and then to its object;
                        // an unknown agent gives null, and the response is ignored.
                        JsonObject object = AgentConfigStore.getStore().getAgentId(event.getString("agent.id")) != null ? ObjectConfigStore.getStore().getItemByAgentId(AgentConfigStore.getStore().getAgentId(event.getString("agent.id"))) : null;

                        if (object != null) {

                            // mergeIn overwrites keys the event already has, so the object's
                            // fields, including its id, win over the response's.
                            event.mergeIn(object);

                            JsonObject context = new JsonObject(event.getString("event.context"));

                            event.remove("event.context");

                            // A missing or null timestamp defaults to the current time in seconds;
                            // the timestamp is then moved out of the result to the top level of
                            // the event.
                            if (!context.containsKey("event.timestamp") || context.getValue("event.timestamp") == null) {

                                context.put("event.timestamp", DateTimeUtil.currentSeconds());
                            }

                            event.put("event.timestamp", context.remove("event.timestamp"));

                            event.put("result", context);

                            final String objectType = event.getString("object.type");

                            // the first usable entry decides the metric plugin of the whole response
                            context.stream().takeWhile(entry -> !done.get()).forEach(entry -> {

                                try {

                                    // correlation.metrics entries never decide the plugin.
                                    if (!entry.getKey().equalsIgnoreCase("correlation.metrics")) {

                                        // Array or list values pick a per-type plugin from the
                                        // key; any other value picks the whole-system plugin for
                                        // the object's OS type.
                                        if (entry.getValue() instanceof JsonArray || entry.getValue() instanceof List) {

                                            NMSConstants.Type type = NMSConstants.Type.valueOfName(entry.getKey());

                                            // Example: the SYSTEM_DISK_VOLUME key on a Windows
                                            // object gives the Windows disk plugin, on an AIX
                                            // object the AIX disk plugin, and on any other object
                                            // type the Linux disk plugin. Keys with no case give
                                            // an empty name, so the scan goes on to the next
                                            // entry.
                                            String plugin =
                                                    switch (type) {
                                                        case SYSTEM_PROCESS, SYSTEM_PROCESS_NETWORK_CONNECTION ->
                                                                objectType.equalsIgnoreCase(NMSConstants.Type.WINDOWS.getName()) ? NMSConstants.MetricPlugin.WINDOWS_PROCESS.getName() : objectType.equalsIgnoreCase(NMSConstants.Type.IBM_AIX.getName()) ? NMSConstants.MetricPlugin.IBM_AIX_PROCESS.getName() : NMSConstants.MetricPlugin.LINUX_PROCESS.getName();
                                                        case SYSTEM_DISK_VOLUME ->
                                                                objectType.equalsIgnoreCase(NMSConstants.Type.WINDOWS.getName()) ? NMSConstants.MetricPlugin.WINDOWS_DISK.getName() : objectType.equalsIgnoreCase(NMSConstants.Type.IBM_AIX.getName()) ? NMSConstants.MetricPlugin.IBM_AIX_DISK.getName() : NMSConstants.MetricPlugin.LINUX_DISK.getName();
                                                        case SYSTEM_CPU_CORE ->
                                                                objectType.equalsIgnoreCase(NMSConstants.Type.WINDOWS.getName()) ? NMSConstants.MetricPlugin.WINDOWS_CPU_CORE.getName() : objectType.equalsIgnoreCase(NMSConstants.Type.IBM_AIX.getName()) ? NMSConstants.MetricPlugin.IBM_AIX_CPU_CORE.getName() : NMSConstants.MetricPlugin.LINUX_CPU_CORE.getName();
                                                        case SYSTEM_SERVICE -> NMSConstants.MetricPlugin.WINDOWS_SERVICE.getName();
                                                        case SYSTEM_NETWORK_INTERFACE ->
                                                                objectType.equalsIgnoreCase(NMSConstants.Type.WINDOWS.getName()) ? NMSConstants.MetricPlugin.WINDOWS_NETWORK_INTERFACE.getName() : objectType.equalsIgnoreCase(NMSConstants.Type.IBM_AIX.getName()) ? NMSConstants.MetricPlugin.IBM_AIX_NETWORK_INTERFACE.getName() : NMSConstants.MetricPlugin.LINUX_NETWORK_INTERFACE.getName();
                                                        default -> "";
                                                    };

                                            if (CommonUtil.isNotNullOrEmpty(plugin)) {

                                                // The plugin's object manager entry is merged into
                                                // the event, the category comes from the object
                                                // type, and metric.object is the object's id.
                                                // Setting done stops takeWhile before the next
                                                // entry.
                                                event.mergeIn(ObjectManagerCacheStore.getStore().getItemByMetricPlugin(plugin));
                                                event.put("metric.category", NMSConstants.getCategory(NMSConstants.Type.valueOfName(objectType)).getName());
                                                event.put("metric.object", event.getLong("id"));

                                                done.set(true);
                                            }
                                        } else {

                                            event.mergeIn(ObjectManagerCacheStore.getStore().getItemByMetricPlugin(objectType.equalsIgnoreCase(NMSConstants.Type.WINDOWS.getName()) ? NMSConstants.MetricPlugin.WINDOWS.getName() : objectType.equalsIgnoreCase(NMSConstants.Type.IBM_AIX.getName()) ? NMSConstants.MetricPlugin.IBM_AIX.getName() : NMSConstants.MetricPlugin.LINUX.getName()));
                                            event.put("metric.category", NMSConstants.getCategory(NMSConstants.Type.valueOfName(objectType)).getName());
                                            event.put("metric.object", event.getLong("id"));

                                            done.set(true);
                                        }
                                    }
                                } catch (Exception exception) {

                                    LOGGER.error(exception);
                                }
                            });

                            // compareAndSet both checks that a plugin was picked and clears the
                            // flag. The health stats message is sent before metric.context is
                            // lifted onto the event.
                            if (done.compareAndSet(true, false)) {

                                vertx.eventBus().send("agent.health.stats", event);

                                event.mergeIn(JsonObject.mapFrom(event.remove("metric.context")));

                                vertx.eventBus().send("metric.enricher", event);

                                done.set(false);
                            }

                            // Trace output strips sensitive fields first.
                            if (CommonUtil.traceEnabled()) {

                                LOGGER.trace(String.format("agent poll response: %s", CommonUtil.removeSensitiveFields(event, false).encodePrettily()));
                            }
                        }

                    } catch (Exception exception) {

                        LOGGER.error(exception);
                    }

                }).start(vertx, promise);
    }

    @Override
    public void stop(final Promise<Void> promise) {

        this.eventEngine.stop(vertx, promise);
    }

}
