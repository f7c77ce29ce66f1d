/*
 * Receives every event that agents send on the local "agent" address, fills in tracked context
 * through fetchContext, and dispatches it by event type. Discovery, rediscovery, plugin and poll
 * results are forwarded to their response addresses; streamed payloads go to the log, metric or
 * packet consumers; registration and configuration events update the config database, the agent
 * stores and the UI. Two worker-thread timers run alongside: every two minutes agents whose last
 * event is too old are marked unreachable, and every minute the agent cache is written to a
 * compressed file and heartbeats are sent to each agent. Change notifications switch log-tail
 * streaming, forget deleted agent UUIDs, resend packet configs when application mappers change,
 * and hand the cache file to the HA observer after it was rewritten. The handlers share the uuids
 * set and the writePending, streaming and dirty flags.
 */
package com.ixnemex.agent;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.AgentCacheStore;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ApplicationMapperConfigStore;
import com.ixnemex.store.ArtifactConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.streaming.StreamingEngine;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * All consumers and timers are registered in start and work on shared store singletons; the flags
 * below are written both from event-bus handlers and from executeBlocking tasks or their
 * completion handlers.
 */
public class AgentEventProcessor extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(AgentEventProcessor.class, "agent", "Agent Event Processor");

    /**
     * Agent UUIDs whose registration as a new agent was accepted in this run. A UUID is added
     * before the asynchronous config DB save, so a second registration for it that arrives before
     * the store holds the agent is logged as a duplicate. It is removed when the save fails or a
     * DELETE_AGENT notification names it, which lets the same UUID register again.
     */
    private final Set<String> uuids = new HashSet<>();

    /**
     * Keeps at most one cache write queued: writeAgentCache sets it before scheduling the blocking
     * write and clears it in the completion handler. A call made while it is true does not write
     * and returns an already completed future.
     */
    private boolean writePending = false;

    /**
     * True between START_LOG_TAIL and STOP_LOG_TAIL notifications; while set, every accepted log
     * event is also sent to streaming.broadcast as a LOG_TAIL stream.
     */
    private boolean streaming = false;

    /**
     * Set after a non-empty compressed cache is written to disk, and read and cleared by the
     * UPDATE_CACHE notification. The file is therefore handed to the HA observer only when it was
     * rewritten since the last handover.
     */
    private boolean dirty = false;

    /**
     * Registers two change-notification consumers, two periodic timers and the agent event
     * consumer, then completes the promise straight away; deployment does not wait for any timer
     * to fire.
     */
    public void start(final Promise<Void> promise) {

        // This consumer handles only log-tail toggling and agent deletion; any other notification
        // type matches no case and has no effect here.
        vertx.eventBus().localConsumer("change.notification", message -> {
            switch (EventBusConstants.ChangeNotificationType.valueOf(((JsonObject) message.body()).getString("change.notification.type"))) {
                case START_LOG_TAIL -> {
                    streaming = true;
                }
                case STOP_LOG_TAIL -> {
                    streaming = false;
                }
                case DELETE_AGENT -> {
                    // Forgetting the UUID lets a deleted agent later register again as new instead
                    // of being rejected as a duplicate.
                    if (((JsonObject) message.body()).containsKey("agent.id")) {
                        uuids.remove(((JsonObject) message.body()).getString("agent.id"));
                    }
                }
            }
        }).exceptionHandler(LOGGER::error);

        // Second consumer on the same address, guarded by a key check and a catch, handling
        // application-mapper changes and cache replication.
        vertx.eventBus().localConsumer("change.notification", message -> {
            final JsonObject event = (JsonObject) message.body();

            try {
                if (event.containsKey("change.notification.type")) {
                    final EventBusConstants.ChangeNotificationType changeNotificationType = EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"));
                    if (changeNotificationType == EventBusConstants.ChangeNotificationType.ADD_APPLICATION_MAPPER || changeNotificationType == EventBusConstants.ChangeNotificationType.UPDATE_APPLICATION_MAPPER || changeNotificationType == EventBusConstants.ChangeNotificationType.DELETE_APPLICATION_MAPPER) {
                        // On any mapper add, update or delete, each configured agent's stored
                        // configs are parsed and resent with the current port list;
                        // notifyPacketAgent publishes only for agents whose packet agent is
                        // enabled.
                        AgentConfigStore.getStore().flatMap().values().forEach(agent -> notifyPacketAgent(agent, new JsonObject(agent.getString("agent.configs")), ApplicationMapperConfigStore.getStore().getPorts(), agent.getLong("id")));
                    } else if (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.UPDATE_CACHE && dirty) {
                        // The flag is cleared before the file is read, so the next cache write
                        // sets it again and triggers the next handover.
                        dirty = false;
                        // The compressed cache file is read synchronously on this handler's thread
                        // and its bytes are passed as the result under the cache name agent-cache.
                        HAConstants.notifyObserver(new JsonObject().put("cache.name", "agent-cache").put("result", vertx.fileSystem().readFileBlocking(AgentConstants.AGENT_CACHE_PATH)));
                    }
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        });


        // Every 120000 ms (2 × 60 × 1000) the reachability check runs as an unordered blocking
        // task, so it does not block the event loop; the completion handler does nothing.
        vertx.setPeriodic(2 * 60 * 1000, timer -> {
            vertx.executeBlocking(future -> {

                // Each agent is handled in its own try block, so an exception for one agent is
                // logged and the loop continues with the next.
                for (final JsonObject agent : AgentConfigStore.getStore().flatMap().values()) {
                    try {
                        final JsonObject cache = AgentCacheStore.getStore().getItem(agent.getLong("id"));

                        // Agents without a cache entry are skipped entirely: no flap check, no
                        // timestamp defaults and no status update.
                        if (cache != null) {
                            final Long id = agent.getLong("id");

                            // A positive value is a seconds timestamp compared with now below:
                            // with the limit 60 + 30, a stored value of 1000 re-enables actions
                            // once currentSeconds reaches 1090; zero or a negative value skips the
                            // check.
                            final long duration = AgentCacheStore.getStore().getDuration(agent.getLong("id"));

                            // re-enable agent actions once the flap timer has run out
                            if (duration > 0 && DateTimeUtil.currentSeconds() - duration >= 60 + 30) {

                                if (CommonUtil.debugEnabled()) {
                                    LOGGER.debug(String.format("%s agent action state enabled, reason : %s", ObjectConfigStore.getStore().getAgentObjectName(id), "flap timer limit exceeded..."));
                                }

                                // The cache entry and its duration are both reset to "no" before
                                // the UI is told that actions on this agent are enabled again.
                                AgentCacheStore.getStore().updateItem(id, cache.put("agent.disable", "no"));

                                AgentCacheStore.getStore().updateDuration(id, "no");

                                EventBusConstants.publish("ui.notification.agent", new JsonObject().put("event.type", "agent.action").put("id", agent.getLong("id")).put("agent.id", agent.getString("agent.id")).put("agent.disable", "no"));

                            }

                            // Cache fields are overlaid onto the agent object returned by the
                            // store, so later reads of agent in this iteration see cached values
                            // for keys the two share.
                            agent.mergeIn(cache);

                            // A missing event.timestamp defaults to now, so an agent seen for the
                            // first time cannot be judged unreachable in the same pass, because
                            // now minus now is 0.
                            if (!cache.containsKey("event.timestamp")) {
                                cache.put("event.timestamp", DateTimeUtil.currentSeconds());
                            }

                            // A missing duration is set to now and the updated entry is stored
                            // back through updateItem.
                            if (!cache.containsKey("duration")) {
                                cache.put("duration", DateTimeUtil.currentSeconds());

                                AgentCacheStore.getStore().updateItem(id, cache);
                            }

                            // no response from the agent within the ping interval
                            if (DateTimeUtil.currentSeconds() - cache.getLong("event.timestamp") >= AgentConstants.AGENT_PING_INTERVAL_SECONDS + 10) {

                                // Reached once event.timestamp is at least
                                // AGENT_PING_INTERVAL_SECONDS + 10 seconds old; an entry with no
                                // heartbeat state is treated as Not Reachable from the start.
                                if (!cache.containsKey("heartbeat.state")) {
                                    cache.put("heartbeat.state", "Not Reachable");
                                }

                                // Only a Running to Not Reachable transition backdates duration by
                                // the grace period, to the moment answers stopped: at now 5000
                                // with a sum of 70, duration becomes 4930. An agent that is
                                // already unreachable keeps its earlier duration.
                                if (cache.getString("heartbeat.state").equalsIgnoreCase("Running")) {
                                    cache.put("heartbeat.state", "Not Reachable").put("duration", DateTimeUtil.currentSeconds() - (AgentConstants.AGENT_PING_INTERVAL_SECONDS + 10));
                                }

                                // Heartbeat-type agents take their status from the agent record's
                                // agent.status; other agents keep the cached status, which
                                // defaults to Down when absent.
                                cache.put("status", agent.getString("agent.status.type").equalsIgnoreCase(AgentConstants.AgentStatusType.HEARTBEAT.getName()) ? agent.getString("agent.status") : cache.getString("status", "Down"));

                                // Availability and instance updates are pushed only for agents
                                // whose state is ENABLE; disabled agents keep their modified cache
                                // values but publish nothing.
                                if (agent.containsKey("agent.state") && agent.getString("agent.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {

                                    updateStatus(ObjectConfigStore.getStore().getItemByAgentId(agent.getLong("id")), cache.getString("status"), DateTimeUtil.currentSeconds(), cache.getString("heartbeat.state"), cache.getLong("duration"));

                                    // updateInstanceStatus acts only when the status is Down,
                                    // marking each discovered instance of the agent's object
                                    // Unreachable.
                                    updateInstanceStatus(ObjectConfigStore.getStore().getItemByAgentId(agent.getLong("id")), cache.getString("status"));
                                }
                            }
                        }

                    } catch (final Exception exception) {
                        LOGGER.error(exception);
                    }
                }

                // The blocking future completes after the loop, whatever happened to individual
                // agents inside it.
                future.complete();
            }, false, handler -> {

            });
        });

        // Every 60000 ms the cache is persisted and heartbeats are sent, inside an unordered
        // blocking task.
        vertx.setPeriodic(60 * 1000, timer -> {

            vertx.executeBlocking(future -> {

                try {

                    // writeAgentCache schedules its own blocking write and returns at once; its
                    // future is not awaited, so the heartbeats below are sent before the write
                    // finishes.
                    writeAgentCache();

                    for (final JsonObject agent : AgentConfigStore.getStore().flatMap().values()) {
                        // Two heartbeats per agent, one per topic; the topic strings, trailing
                        // space included, must equal those compared in publishEvent, or the event
                        // reaches neither publication address.
                        publishEvent(new JsonObject().put("event.topic", "agent ").put("agent.id", agent.getString("agent.id")).put("id", agent.getLong("id")).put("event.type", "agent.heartbeat"));
                        publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("agent.id", agent.getString("agent.id")).put("id", agent.getLong("id")).put("event.type", "motadata.manager.heartbeat"));

                        if (CommonUtil.traceEnabled()) {
                            LOGGER.trace(String.format("sending acknowledgement to agent %s", agent.getString("agent.id")));
                        }
                    }

                    future.complete();
                } catch (final Exception exception) {
                    LOGGER.error(exception);
                    // Failing the future has no visible effect beyond the log entry, because the
                    // completion handler ignores the result.
                    future.fail(exception);
                }
            }, false, handler -> {

            });
        });

        // Main agent event consumer: bodies that are empty or lack an event.type are dropped
        // without a log entry; all others first go through fetchContext, which may add id and
        // session-id.
        vertx.eventBus().localConsumer("agent", message -> {
            try {
                if (!((JsonObject) message.body()).isEmpty() && CommonUtil.isNotNullOrEmpty(((JsonObject) message.body()).getString("event.type"))) {
                    // fetchContext only ever completes its promise and never fails it, so the
                    // success branch handles every event that gets a completion.
                    fetchContext((JsonObject) message.body()).onComplete(result -> {
                        if (result.succeeded()) {

                            final JsonObject event = result.result();

                            if (CommonUtil.traceEnabled()) {
                                // Stream responses are traced only by agent type and UUID rather
                                // than by payload; other events are traced with sensitive fields
                                // removed.
                                if (event.getString("event.type").equalsIgnoreCase("agent.response.stream")) {
                                    LOGGER.trace(String.format("received %s agent response from %s", event.getString("agent.type"), event.getString("agent.id")));
                                } else {
                                    LOGGER.trace(String.format("received event %s", CommonUtil.removeSensitiveFields(event,true)));
                                }
                            }

                            switch (event.getString("event.type")) {
                                // Agent discovery replies are delivered in one piece, so progress
                                // is forced to 100 before forwarding.
                                case "discovery" -> vertx.eventBus().send("discovery.response", event.put("discovery.progress", 100d));

                                case "rediscover" -> {
                                    ErrorMessageConstants.extractError(event);

                                    // Process and Windows service rediscovery results that carry
                                    // agent.configs are saved for the agent in object.agent, and
                                    // the store is refreshed only after the DB update succeeds;
                                    // the rediscover response below is sent at once, without
                                    // waiting for that update.
                                    if ((event.getString("rediscover.job").equalsIgnoreCase(NMSConstants.RediscoverJob.PROCESS.getName()) || event.getString("rediscover.job").equalsIgnoreCase(NMSConstants.RediscoverJob.WINDOWS_SERVICE.getName())) && event.getString("agent.configs") != null) {
                                        Bootstrap.configDBService().update("agent", new JsonObject().put("field", "id").put("value", event.getLong("object.agent")), new JsonObject().put("agent.configs", event.getString("agent.configs")), event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", handler -> {
                                            if (handler.succeeded()) {
                                                AgentConfigStore.getStore().updateItem(event.getLong("object.agent"));
                                            }
                                        });
                                    }
                                    // Sent for every rediscover event, whether or not configs were
                                    // saved.
                                    vertx.eventBus().send("rediscover.response", event);
                                }
                                case "plugin.engine" -> {
                                    ErrorMessageConstants.extractError(event);

                                    // Results tied to a streaming worker go to its tracker instead
                                    // of the plugin engine response address.
                                    if (event.containsKey("worker.context")) {
                                        vertx.eventBus().send("streaming.worker.tracker", event);
                                    } else {
                                        vertx.eventBus().send("plugin.engine.response", event);
                                    }
                                }
                                // Published rather than sent, so every consumer of
                                // metric.poll.response receives the result.
                                case "metric.poll" -> vertx.eventBus().publish("metric.poll.response", event);

                                case "agent.response.stream" -> {
                                    // The event's agent.id is the agent UUID; getAgentId maps it
                                    // to the numeric store id used as the key for config and
                                    // object lookups.
                                    final JsonObject agent = AgentConfigStore.getStore().getItem(AgentConfigStore.getStore().getAgentId(event.getString("agent.id")));

                                    // Payloads are processed only for a known agent in ENABLE
                                    // state that actually carries event.context; anything else is
                                    // logged and dropped.
                                    if (agent != null && agent.getString("agent.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && event.getString("event.context") != null) {
                                        // The binary event.context is decoded through CodecUtil
                                        // and turned into text with the platform default charset.
                                        final String value = new String(CodecUtil.toBytes(event.getBinary("event.context")));

                                        switch (AgentConstants.Agent.valueOfName(event.getString("agent.type"))) {
                                            case LOG, WINDOWS_EVENT_LOG -> {
                                                // The quota is charged with the payload's byte
                                                // length; when updateUsedLogQuota returns false the
                                                // log event is dropped without a message.
                                                if (LicenseUtil.updateUsedLogQuota(value.getBytes().length)) {
                                                    if (!event.containsKey("event.timestamp")) {
                                                        event.put("event.timestamp", DateTimeUtil.currentSeconds());
                                                    }

                                                    // event.source is the IP of the object that the
                                                    // agent monitors, resolved through the agent's
                                                    // numeric id.
                                                    event.put("event", value).put("event.volume.bytes", value.getBytes().length).put("event.received.time", DateTimeUtil.currentSeconds()).put("event.source", ObjectConfigStore.getStore().getItemByAgentId(AgentConfigStore.getStore().getAgentId(event.getString("agent.id"))).getString("object.ip"));

                                                    // Transport fields are stripped before the event
                                                    // goes to the log consumer, leaving the log text,
                                                    // its volume, timestamps and source.
                                                    event.remove("event.context");

                                                    event.remove("event.type");

                                                    event.remove("agent.type");

                                                    event.remove("agent.id");

                                                    vertx.eventBus().send("log", event);

                                                    // The same event object is also broadcast for live
                                                    // log tailing while a tail session is active.
                                                    if (streaming) {
                                                        vertx.eventBus().send("streaming.broadcast", new JsonObject().put("streaming.type", StreamingEngine.StreamingType.LOG_TAIL.getName()).put("event.context", event));
                                                    }

                                                    if (CommonUtil.traceEnabled()) {
                                                        LOGGER.trace(String.format("log received from agent: %s", CommonUtil.removeSensitiveFields(event,false).encodePrettily()));
                                                    }
                                                }
                                            }
                                            // Metric and packet payloads are forwarded with
                                            // event.context replaced by the decoded text; the
                                            // event otherwise keeps its transport fields.
                                            case METRIC -> vertx.eventBus().send("metric.agent", event.put("event.context", value));

                                            case PACKET -> vertx.eventBus().send("packet.agent", event.put("event.context", value));
                                        }
                                    } else {
                                        LOGGER.warn(String.format("agent %s polling skipped, reason : agent is null or agent state is disabled", event.getString("agent.id")));
                                    }
                                }

                                case "agent.registration" -> registerAgent(event);

                                case "agent.config.change" -> {

                                    // complete runs first for both outcomes: it resets the agent's
                                    // disable state and reports the tracked event as succeeded,
                                    // aborted or failed.
                                    complete(event);

                                    if ("succeed".equalsIgnoreCase(event.getString("status"))) {

                                        final JsonObject agent = AgentConfigStore.getStore().getItem(event.getLong("id"));

                                        if (event.containsKey("agent.type")) {
                                            // When the changed types include the whole agent, one
                                            // restart goes to the manager topic with agent.disable
                                            // yes, which publishEvent records in the cache and
                                            // shows in the UI.
                                            if (event.getJsonArray("agent.type").contains("agent")) {

                                                publishEvent(new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.restart").put("id", agent.getLong("id")).put("agent.id", agent.getString("agent.id")).put("agent.disable", "yes").put("user.name", event.getString("user.name")).put("session-id", event.getString("session-id")));

                                            } else {
                                                // Otherwise each listed sub-agent type gets its own
                                                // restart event on the agent topic, leaving agent
                                                // actions enabled.
                                                for (final Object agentType : event.getJsonArray("agent.type")) {
                                                    publishEvent(new JsonObject().put("event.topic", "agent ").put("event.type", "agent.restart").put("id", agent.getLong("id")).put("agent.type", agentType).put("agent.id", agent.getString("agent.id")).put("agent.disable", "no").put("user.name", event.getString("user.name")).put("session-id", event.getString("session-id")));
                                                }
                                            }
                                        }

                                        if (event.containsKey(".reply") && event.getString(".reply").equalsIgnoreCase("yes")) {
                                            EventBusConstants.clear(event);
                                        }

                                        AgentConstants.updateMetric(event);

                                        // The new configs are saved for the agent; the callback
                                        // then refreshes the store entry and notifies the
                                        // requesting UI session with the object name in the
                                        // message.
                                        Bootstrap.configDBService().update("agent", new JsonObject().put("field", "id").put("value", event.getLong("id")), new JsonObject().put("agent.configs", event.getString("agent.configs")), event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", handler -> {

                                            AgentConfigStore.getStore().updateItem(event.getLong("id"));

                                            event.put("message", String.format("Agent configuration for %s changed successfully", ObjectConfigStore.getStore().getAgentObjectName(event.getLong("id"))));

                                            EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.config.change").put("status", "succeed").put("id", event.getLong("id")).put("agent.id", AgentConfigStore.getStore().getAgentUUID(event.getLong("id"))).put("message", event.getString("message")));
                                        });

                                    } else {
                                        // Failure is reported to the requesting session with the
                                        // agent's own message.
                                        EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.config.change").put("status", "fail").put("id", event.getLong("id")).put("agent.id", AgentConfigStore.getStore().getAgentUUID(event.getLong("id"))).put("message", event.getString("message")));
                                    }
                                    // A user notification is published for both the success and
                                    // the failure path.
                                    EventBusConstants.publishUserNotificationEvent(event);
                                }
                                case "agent.download.log" -> downloadAgentLog(event);

                                case "agent.heartbeat" -> {
                                    final String agentUUID = event.getString("agent.id");

                                    // A heartbeat from a UUID the store does not know (id -1) is
                                    // answered with agent.unknown on the agent topic, carrying the
                                    // UUID and the reported IP.
                                    if (AgentConfigStore.getStore().getAgentId(agentUUID) == -1) {
                                        vertx.eventBus().send("publication", new JsonObject().put("event.topic", "agent ").put("event.type", "agent.unknown").put("agent.id", agentUUID).put("object.ip", event.getString("object.ip")));
                                    } else {
                                        final JsonObject agent = AgentConfigStore.getStore().getItem(AgentConfigStore.getStore().getAgentId(agentUUID));

                                        if (agent != null) {

                                            // Only agents whose status type is heartbeat turn
                                            // heartbeats into availability updates; other status
                                            // types ignore them without logging.
                                            if (agent.getString("agent.status.type").equalsIgnoreCase(AgentConstants.AgentStatusType.HEARTBEAT.getName())) {
                                                if (agent.containsKey("agent.state") && agent.getString("agent.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {
                                                    // A live heartbeat marks the object Up and Running,
                                                    // with duration taken from the heartbeat event.
                                                    updateStatus(ObjectConfigStore.getStore().getItemByAgentId(agent.getLong("id")), "Up", DateTimeUtil.currentSeconds(), "Running", event.getLong("duration"));
                                                } else {
                                                    LOGGER.warn(String.format("agent %s heartbeat skipped, reason: agent is disabled", agent.getLong("id")));
                                                }
                                            }
                                        } else {
                                            LOGGER.warn(String.format("agent %s heartbeat skipped, reason: agent not found in store", agentUUID));
                                        }
                                    }
                                }
                                // CPU and memory threshold events and the clear event map to a
                                // severity stored per sub-agent in the health diagnosis cache.
                                case "cpu.warning.event", "memory.warning.event" -> processHealthEvent(event, GlobalConstants.Severity.WARNING);

                                case "cpu.critical.event", "memory.critical.event" -> processHealthEvent(event, GlobalConstants.Severity.CRITICAL);

                                case "agent.health.clear" -> processHealthEvent(event, GlobalConstants.Severity.CLEAR);

                                case "acknowledgement" -> {
                                    // Published so every acknowledgement consumer receives it.
                                    vertx.eventBus().publish("acknowledgement", event);
                                }
                                case "event.progress.update" -> {
                                    // Forwarded to the address named by its own event type, that
                                    // is event.progress.update.
                                    vertx.eventBus().send(event.getString("event.type"), event);
                                }
                                case "license.update" -> {
                                    // A licence update received from the agent address is fanned
                                    // out to every configured agent, carrying the inner event
                                    // object unchanged.
                                    for (final JsonObject agent : AgentConfigStore.getStore().flatMap().values()) {
                                        publishEvent(new JsonObject().put("event.topic", "agent ").put("agent.id", agent.getString("agent.id")).put("id", agent.getLong("id")).put("event.type", "license.update").put("event", event.getJsonObject("event")));
                                    }
                                }
                                default -> LOGGER.warn(String.format("unknown event type: %s for agent %s event", event.getString("event.type"), event.getString("agent.id")));
                            }
                        }
                    });
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        });

        // Completing here marks the verticle deployed even though no timer has fired and no
        // consumer has received anything yet.
        promise.complete();
    }


    /**
     * Adds tracked context to events that carry an event.id by asking event.tracker for it; events
     * without one are returned unchanged. The same event object is always the result, mutated in
     * place.
     */
    private Future<JsonObject> fetchContext(final JsonObject event) {
        final Promise<JsonObject> promise = Promise.promise();

        if (event.getLong("event.id") != null) {
            vertx.eventBus().request("event.tracker", event, reply -> {
                if (reply.succeeded()) {
                    final JsonObject context = (JsonObject) reply.result().body();
                    // Only id and session-id are copied from the tracked event.context; a failed
                    // request leaves the event without them.
                    event.put("id", context.getJsonObject("event.context").getLong("id")).put("session-id", context.getJsonObject("event.context").getString("session-id"));
                }

                // Completes even when the tracker request failed, so the caller always continues
                // with the event.
                promise.complete(event);
            });
        } else {
            promise.complete(event);
        }

        return promise.future();
    }

    /**
     * Records per-sub-agent health in the cache entry's agent.health.diagnosis object. For example
     * a WARNING from sub-agent type metric stores under metric the severity and cpu.percent and
     * memory.mb, each as a succeed result. Entries for other sub-agent types are kept, and an
     * agent without a cache entry is ignored.
     */
    private void processHealthEvent(final JsonObject context, final GlobalConstants.Severity severity) {
        final Long agentId = AgentConfigStore.getStore().getAgentId(context.getString("agent.id"));

        final JsonObject item = AgentCacheStore.getStore().getItem(agentId);
        if (item != null) {
            final JsonObject healthContext = item.containsKey("agent.health.diagnosis") ? item.getJsonObject("agent.health.diagnosis") : new JsonObject();

            // An existing entry for the sub-agent type is updated in place; otherwise a new one is
            // created.
            final JsonObject childAgentHealthContext = healthContext.containsKey(context.getString("agent.type")) ? healthContext.getJsonObject(context.getString("agent.type")) : new JsonObject();

            childAgentHealthContext.put("severity", severity.name())
                    .put("memory.mb", new JsonObject().put("status", "succeed").put("result", context.getValue("memory.mb")))
                    .put("cpu.percent", new JsonObject().put("status", "succeed").put("result", context.getValue("cpu.percent")));

            healthContext.put(context.getString("agent.type"), childAgentHealthContext);

            // The entry is stored back through updateItem; writeAgentCache strips this key before
            // persisting, so health diagnosis never reaches the cache file.
            AgentCacheStore.getStore().updateItem(agentId, item.put("agent.health.diagnosis", healthContext));
        }
    }

    /**
     * Completes the tracked download event, then pushes either the file name and result or the
     * failure message to the requesting session.
     */
    private void downloadAgentLog(final JsonObject event) {
        try {
            final Long agentId = event.getLong("id");

            complete(event);

            if ("succeed".equalsIgnoreCase(event.getString("status"))) {
                final JsonObject context = new JsonObject().put("event.type", "agent.download.log").put("id", agentId).put("agent.id", AgentConfigStore.getStore().getAgentUUID(agentId)).put("file.name", event.getString("file.name")).put("status", "succeed").put("result", event.getString("result"));

                // The UI event UUID is passed back only when the request carried one, so the UI
                // can match the reply to its request.
                if (event.getString("ui.event.uuid") != null) {
                    context.put("ui.event.uuid", event.getString("ui.event.uuid"));
                }

                EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", context);

            } else {

                // The failure message comes straight from the agent's event.
                EventBusConstants.publish(event.getString("session-id"), "ui.notification.agent", new JsonObject().put("event.type", "agent.download.log").put("id", agentId).put("agent.id", AgentConfigStore.getStore().getAgentUUID(agentId)).put("status", "fail").put("message", event.getString("message")));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }

    }


    /**
     * A UUID not in the store is checked for duplicates, licence limits and an existing object,
     * then saved, cached and provisioned as a new object. A UUID already in the store skips
     * provisioning: its artifact version is refreshed and, depending on compatibility and state,
     * its status and saved configs are updated or the agent is stopped. Every path ends with a log
     * entry, a user notification or a stop message, and exceptions are logged.
     */
    private void registerAgent(final JsonObject event) {
        if (CommonUtil.debugEnabled()) {
            LOGGER.debug(String.format("agent registration event : %s", event));
        }

        try {
            final String agentUUID = event.getString("agent.id");

            // Configs arrive as a JSON string; unparsable text or a missing agent section throws
            // here or below, and the outer catch logs it without registering anything.
            final JsonObject configs = new JsonObject(event.getString("agent.configs"));

            // The object name falls back to the reported IP when no host name is given.
            final String agentName = event.getString("object.host") != null ? event.getString("object.host") : event.getString("object.ip");

            final NMSConstants.Type type = com.ixnemex.nms.NMSConstants.getType(event.getString("agent.os.name"));

            final JsonObject agent = AgentConfigStore.getStore().getItem(AgentConfigStore.getStore().getAgentId(agentUUID));

            // An absent metric agent status becomes an empty string, which counts as not "no" in
            // the licence condition.
            final String metricAgentStatus = configs.getJsonObject("agent").getString("metric.agent.status", "");

            final String version = event.getString("agent.version");

            // Held in an AtomicReference so the save callback, a lambda, can read the name after
            // it may have been qualified below.
            final AtomicReference<String> objectName = new AtomicReference<>(agentName);

            if (agent == null) {
                // Duplicate guard: a UUID already accepted in this run is only logged, even if its
                // first save is still pending.
                if (!uuids.contains(agentUUID)) {

                    // && binds tighter than ||, so rejection requires that the UUID is not a
                    // remote event processor and that either the metric status and licensed-object
                    // pair holds or the edition is ESSENTIAL.
                    if (RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", configs.getJsonObject("agent").getString("agent.id")) == null && (!"no".equalsIgnoreCase(metricAgentStatus) && !LicenseUtil.licensedObjectConsumed() || LicenseUtil.LICENSE_EDITION.get() == LicenseUtil.LicenseEdition.ESSENTIAL)) {

                        // Both rejections stop the agent through the manager topic and differ only
                        // in the logged and shown reason.
                        if (LicenseUtil.LICENSE_EDITION.get() == LicenseUtil.LicenseEdition.ESSENTIAL) {

                            LOGGER.warn("failed to register agent, reason: licence edition essential ...");

                            vertx.eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.stop").put("agent.id", agentUUID));

                            EventBusConstants.publishUserNotificationEvent(new JsonObject().put("status", "fail").put("event.type", "agent.registration").put("message", String.format("Agent %s registration failed. Possible reason : %s", agentName, "licence edition essential")));

                        } else {

                            LOGGER.warn("failed to register agent, reason: licence limit exceeded ...");

                            vertx.eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.stop").put("agent.id", agentUUID));

                            EventBusConstants.publishUserNotificationEvent(new JsonObject().put("status", "fail").put("event.type", "agent.registration").put("message", String.format("Agent %s registration failed. Possible reason : %s", agentName, "licence limit exceeded")));

                        }
                    } else {
                        // Object matching: first by IP and object type, then by name; a name taken
                        // by another object is qualified, so host web1 at IP X becomes web1(X),
                        // and matching continues as if nothing was found.
                        int objectId = ObjectConfigStore.getStore().getObjectIdByIP(event.getString("object.ip"), type);

                        if (objectId == -1) {
                            objectId = ObjectConfigStore.getStore().getObjectIdByObjectName(objectName.get());

                            // name already taken by another object, so qualify it with the ip
                            if (objectId != -1) {
                                objectName.set(agentName + "(" + event.getString("object.ip") + ")");

                                objectId = -1;
                            }
                        }

                        if (objectId == -1) {

                            // An existing PING object in the OTHER category at the same IP also
                            // counts as a match, which leads to the already provisioned failure
                            // instead of a new object.
                            final JsonObject item = ObjectConfigStore.getStore().flatItemByMultipleValues("object.ip", event.getString("object.ip"), "object.category", NMSConstants.Category.OTHER.getName(), "object.type", NMSConstants.Type.PING.getName());

                            if (item != null) {
                                objectId = item.getInteger("object.id");
                            }
                        }

                        if (objectId == -1) {
                            // Recorded before the asynchronous save so a repeated request is
                            // rejected while the save is pending.
                            uuids.add(agentUUID);

                            // The new agent gets a fresh id, stores its reported configs both as
                            // current and default configs, starts as ENABLE with heartbeat status
                            // type and status Down.
                            final JsonObject context = new JsonObject().put("agent.id", agentUUID).put("agent.configs", configs.encode()).put("agent.default.configs", configs.encode()).put("agent.version", version).put("agent.business.hour.profile", GlobalConstants.DEFAULT_ID).put("agent.state", NMSConstants.State.ENABLE.name()).put("id", CommonUtil.newId()).put("agent.status.type", AgentConstants.AgentStatusType.HEARTBEAT.getName()).put("agent.status", "Down").put("objects", event.getJsonArray("objects"));

                            // Licence details are sent to the agent under the new id before the
                            // save result is known.
                            publishEvent(new JsonObject().put("event.topic", "agent ").put("agent.id", agentUUID).put("id", context.getLong("id")).put("event.type", "license.update").put("event", LicenseUtil.getLicenseDetails()));

                            // On success the saved id is added to the store, and only after that
                            // completes is the object provisioned with that id as object.agent.
                            Bootstrap.configDBService().save("agent", context, event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", result -> {
                                if (result.succeeded()) {
                                    AgentConfigStore.getStore().addItem(result.result()).onComplete(handler -> {

                                        vertx.eventBus().send("object.provision", new JsonObject().put("object.type", type.getName()).put("object.category", com.ixnemex.nms.NMSConstants.getCategory(type).getName()).put("object.groups", NMSConstants.getGroups(type)).put("object.business.hour.profile", GlobalConstants.DEFAULT_ID).put("object.ip", event.getString("object.ip")).put("object.host", agentName).put("object.name", objectName.get()).put("object.discovery.method", NMSConstants.DiscoveryMethod.AGENT.name()).put("object.target", objectName.get()).put("object.agent", result.result()));

                                        final JsonObject artifact = new JsonObject().put("id", context.getLong("id")).put("artifact.id", agentUUID).put("artifact.type", GlobalConstants.BootstrapType.AGENT.name().toLowerCase()).put("artifact.version", version).put("artifact.mode", GlobalConstants.InstallationMode.STANDALONE.name().toLowerCase());

                                        // The version check decides the seeded cache state:
                                        // compatible agents start Up and Running, incompatible
                                        // ones Down and Not Running and are told to stop. The
                                        // artifact is recorded in both cases.
                                        if (MotadataConfigUtil.compatible(GlobalConstants.BootstrapType.AGENT.name(), version)) {

                                            LOGGER.info(String.format("agent %s registered successfully...", result.result()));

                                            // Both event.timestamp and duration come from the
                                            // registration event's duration value, so the
                                            // reachability timer measures from that moment.
                                            AgentCacheStore.getStore().updateItem(result.result(), new JsonObject().put("status", "Up").put("heartbeat.state", "Running").put("event.timestamp", event.getLong("duration")).put("duration", event.getLong("duration")));

                                            // The error code only differs by whether the
                                            // upgradable check for this agent version returns
                                            // true.
                                            if (MotadataConfigUtil.upgradable(MotadataConfigUtil.getVersion(), version)) {
                                                artifact.put("error.code", "MD139");
                                            } else {
                                                artifact.put("error.code", "MD000");
                                            }

                                            // Packet agent configs are pushed with the current
                                            // application ports right after a successful
                                            // registration, when the packet agent is enabled.
                                            notifyPacketAgent(AgentConfigStore.getStore().getItem(result.result()), configs, ApplicationMapperConfigStore.getStore().getPorts(), result.result());

                                            EventBusConstants.publishUserNotificationEvent(new JsonObject().put("status", "succeed").put("event.type", "agent.registration").put("message", "Agent registered successfully"));

                                        } else {

                                            LOGGER.warn(String.format("failed to register new agent. version is not compatible %s ", version));

                                            artifact.put("error.code", "MD138");

                                            AgentCacheStore.getStore().updateItem(result.result(), new JsonObject().put("status", "Down").put("heartbeat.state", "Not Running").put("event.timestamp", event.getLong("duration")).put("duration", event.getLong("duration")));

                                            vertx.eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.stop").put("agent.id", agentUUID).put("id", context.getLong("id")));

                                            EventBusConstants.publishUserNotificationEvent(new JsonObject().put("status", "fail").put("event.type", "agent.registration").put("message", String.format("failed to register agent. version is not compatible %s ", event.getString("agent.version"))));
                                        }
                                        // Sent for new agents on both the compatible and
                                        // incompatible paths, with copy.required false.
                                        vertx.eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_ARTIFACT.name()).put("event.context", artifact).put("copy.required", false));
                                    });
                                } else {
                                    // A failed save removes the id from the store and forgets the
                                    // UUID so a later retry is accepted, then stops the agent.
                                    AgentConfigStore.getStore().deleteItem(context.getLong("id"));

                                    uuids.remove(agentUUID);

                                    LOGGER.warn(String.format("failed to register agent, reason: %s", result.cause().getMessage()));

                                    vertx.eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.stop").put("agent.id", agentUUID));

                                    EventBusConstants.publishUserNotificationEvent(new JsonObject().put("event.type", "agent.registration").put("status", "fail").put("message", String.format("Agent %s registration failed. Possible reason : %s", agentName, result.cause().getMessage())));
                                }
                            });
                        } else {
                            // An existing object matched by IP, type or PING entry blocks
                            // provisioning, and the agent is told to stop.
                            LOGGER.warn(String.format("Provision Failure: %s is already provisioned", agentName));

                            vertx.eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.stop").put("agent.id", agentUUID));

                            EventBusConstants.publishUserNotificationEvent(new JsonObject().put("status", "fail").put("event.type", "agent.registration").put("message", String.format("Provision Failure: %s is already provisioned", agentName)));
                        }
                    }
                } else {
                    // Reached for a second request with a UUID accepted earlier in this run but
                    // not yet in the store.
                    LOGGER.warn(String.format("duplicate registration request received : %s", event.encode()));
                }
            } else {
                // Known agent path: the artifact is looked up by the numeric agent id; its type
                // defaults to the agent type name and is lowercased.
                final JsonObject artifact = ArtifactConfigStore.getStore().getItem(AgentConfigStore.getStore().getAgentId(agentUUID));

                artifact.put("artifact.type", artifact.getString("artifact.type", GlobalConstants.BootstrapType.AGENT.name()).toLowerCase()).put("artifact.mode", GlobalConstants.InstallationMode.STANDALONE.name().toLowerCase());

                artifact.put("artifact.version", version);

                if (MotadataConfigUtil.compatible(GlobalConstants.BootstrapType.AGENT.name(), version)) {

                    final JsonObject item = AgentCacheStore.getStore().getItem(AgentConfigStore.getStore().getAgentId(agentUUID));

                    if (MotadataConfigUtil.upgradable(MotadataConfigUtil.getVersion(), version)) {
                        artifact.put("error.code", "MD139");
                    } else {
                        artifact.put("error.code", "MD000");
                    }

                    final JsonObject object = ObjectConfigStore.getStore().getItemByAgentId(agent.getLong("id"));
                    // Only agents in ENABLE state are refreshed; a disabled agent is reported as
                    // already registered instead.
                    if (agent.getString("agent.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {
                        LOGGER.info(String.format("agent %s registration skipped, reason: agent is present in store with state %s ", agent.getString("agent.id"), agent.getString("agent.state")));

                        // When the agent's reported object list includes the stored object's IP,
                        // that IP is used for the update.
                        if (event.getJsonArray("objects").contains(object.getString("object.ip"))) {
                            event.put("object.ip", object.getString("object.ip"));
                        }

                        // Both the availability timestamp and duration come from the registration
                        // event's duration value.
                        updateStatus(ObjectConfigStore.getStore().getItemByAgentId(agent.getLong("id")), "Up", event.getLong("duration"), "Running", event.getLong("duration"));

                        // The new configs, version and object list are saved; only after success
                        // are the metric settings updated, the store refreshed and UPDATE_AGENT
                        // sent with the stored object name.
                        Bootstrap.configDBService().update("agent", new JsonObject().put("field", "id").put("value", AgentConfigStore.getStore().getAgentId(agentUUID)), new JsonObject().put("agent.configs", configs.encode()).put("agent.version", event.getValue("agent.version")).put("objects", event.getJsonArray("objects")), event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", handler -> {
                            if (handler.succeeded()) {

                                AgentConstants.updateMetric(event.put("id", agent.getLong("id")));

                                AgentConfigStore.getStore().updateItem(AgentConfigStore.getStore().getAgentId(agentUUID));

                                LOGGER.info(String.format("update requested for agent object : %s with host : %s and ip : %s", agent.getString("agent.id"), agentName, event.getString("object.ip")));

                                vertx.eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_AGENT.name()).put("event.context", event.put("object.name", object.getString("object.name"))).put("copy.required", false));
                            }
                        });
                    } else {
                        // For a disabled agent the current cache entry is written back through
                        // updateItem unchanged.
                        AgentCacheStore.getStore().updateItem(agent.getLong("id"), item);

                        EventBusConstants.publishUserNotificationEvent(new JsonObject().put("status", "fail").put("event.type", "agent.registration").put("message", String.format("Agent %s registration failed because it is already registered", agentName)));
                    }
                } else {

                    LOGGER.warn(String.format("failed to register existing agent. version is not compatible %s ", event.getString("agent.version")));

                    // Incompatible versions mark the object Down and Not Running, with the event
                    // timestamp or now as the status time.
                    updateStatus(ObjectConfigStore.getStore().getItemByAgentId(agent.getLong("id")), "Down", event.getLong("event.timestamp", DateTimeUtil.currentSeconds()), "Not Running", DateTimeUtil.currentSeconds());

                    artifact.put("error.code", "MD138");

                    // Configs and version are still saved; the stop message is sent only after
                    // that save succeeds.
                    Bootstrap.configDBService().update("agent", new JsonObject().put("field", "id").put("value", AgentConfigStore.getStore().getAgentId(agentUUID)), new JsonObject().put("agent.configs", configs.encode()).put("agent.version", event.getValue("agent.version")), event.containsKey("user.name") ? event.getString("user.name") : "admin", event.containsKey("remote.address") ? event.getString("remote.address") : "127.0.0.1", handler -> {
                        if (handler.succeeded()) {

                            AgentConstants.updateMetric(event.put("id", agent.getLong("id")));

                            AgentConfigStore.getStore().updateItem(AgentConfigStore.getStore().getAgentId(agentUUID));

                            vertx.eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "agent.stop").put("agent.id", agentUUID).put("id", AgentConfigStore.getStore().getAgentId(agentUUID)));

                        } else {
                            LOGGER.warn("failed to save agent details in config db ");
                        }
                    });
                    EventBusConstants.publishUserNotificationEvent(new JsonObject().put("status", "fail").put("event.type", "agent.registration").put("message", String.format("failed to register agent. version is not compatible %s ", event.getString("agent.version"))));
                }
                // Every known-agent path sends the artifact update, carrying the error code chosen
                // above.
                vertx.eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_ARTIFACT.name()).put("event.context", artifact).put("copy.required", false));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Sends packet agent configs only when the agent section has packet.agent.status yes
     * (case-insensitive). The configs object passed in is changed in place by adding the port list
     * as applications under packet.agent, then it is sent as a config change on behalf of admin
     * with actions left enabled.
     */
    private void notifyPacketAgent(final JsonObject agent, final JsonObject configs, final JsonArray ports, final long id) {
        if (configs.getJsonObject("agent") != null && configs.getJsonObject("agent").getString("packet.agent.status") != null && configs.getJsonObject("agent").getString("packet.agent.status").equalsIgnoreCase("yes")) {

            configs.getJsonObject("packet.agent").put("applications", ports);

            publishEvent(new JsonObject().put("event.topic", "agent ").put("event.type", "agent.config.change").put("id", id).put("agent.id", agent.getString("agent.id")).put("user.name", "admin").put("agent.disable", "no").put("agent.configs", configs.encode()));
        }
    }

    /**
     * Publishes an availability result for the object as if its availability metric had just been
     * polled. Nothing is published when the object is null or has no availability metric.
     */
    private void updateStatus(final JsonObject object, final String status, final long timestamp, final String heartbeatState, final long duration) {

        if (object != null) {
            final JsonObject item = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(object.getLong("id"), NMSConstants.MetricPlugin.AVAILABILITY.getName()));

            if (item != null) {
                // Merge order sets precedence: object fields overwrite metric fields, and
                // metric.context fields overwrite both.
                item.mergeIn(object).mergeIn(item.getJsonObject("metric.context"));

                // The poll result carries the given status and the object's IP as target, while
                // status succeed marks the poll itself as completed.
                item.put("result", new JsonObject().put("status", status).put("object.target", object.getString("object.ip"))).put("event.type", "metric.poll").put("status", "succeed").put("event.timestamp", timestamp).put("heartbeat.state", heartbeatState).put("duration", duration);

                vertx.eventBus().publish("metric.poll.response", item);
            }
        }
    }


    /**
     * When an agent is Down, marks every discovered instance of each of its object's metrics
     * Unreachable, so instance views do not show stale states. Any other status does nothing.
     */
    private void updateInstanceStatus(final JsonObject object, final String status) {
        if ("Down".equalsIgnoreCase(status)) {
            // Each metric's context holds the discovered instances under objects; metrics whose
            // plugin has no discoverable instance key are skipped.
            for (final JsonObject metric : MetricConfigStore.getStore().getItemsByObject(object.getLong("id"))) {

                final JsonObject context = metric.getJsonObject("metric.context", new JsonObject());

                // The context is removed from the metric before the merge below, so the published
                // event carries its fields directly instead of a nested copy.
                metric.remove("metric.context");

                final JsonArray objects = context.getJsonArray("objects");

                // Empty or missing instance lists produce no event for that metric.
                if (objects != null && !objects.isEmpty() && NMSConstants.DISCOVERABLE_INSTANCES.containsKey(metric.getString("metric.plugin"))) {

                    final JsonArray items = new JsonArray();

                    final String instance = NMSConstants.DISCOVERABLE_INSTANCES.get(metric.getString("metric.plugin"));

                    for (int index = 0; index < objects.size(); index++) {
                        final JsonObject item = new JsonObject();

                        final JsonObject entry = objects.getJsonObject(index);

                        if (entry.containsKey("object.name")) {
                            item.put(instance, entry.getString("object.name"));
                        } else {
                            item.put(instance, entry.getString(instance));
                        }

                        if (metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.NETWORK_SERVICE.getName())) {
                            // Network service instances also get their port, parsed from the text
                            // before the first parenthesis of object.name: "443 (https)" gives
                            // 443.
                            item.put("port", CommonUtil.getInteger(entry.getString("object.name").split("\\(")[0].trim()));
                        }

                        item.put("status", "Unreachable");

                        items.add(item);
                    }

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("Agent %s is Down,sending event to put Unreachable state in metric group %s", object.getString("object.ip"), metric.getString("metric.name")));
                    }

                    // One event per metric, with the result keyed by the plugin's instance key and
                    // holding an entry for every instance.
                    vertx.eventBus().publish("metric.poll.response", metric.mergeIn(object).mergeIn(context).put("status", "succeed").put("event.timestamp", DateTimeUtil.currentSeconds()).put("result", new JsonObject().put(NMSConstants.DISCOVERABLE_INSTANCES.get(metric.getString("metric.plugin")), items)));
                }
            }
        }
    }

    /**
     * Finishes a tracked agent event: re-enables actions for the agent and tells the event tracker
     * the outcome. Called before any other handling of config changes and log downloads.
     */
    private void complete(final JsonObject event) {
        try {
            final Long eventId = event.getLong("event.id");

            // An event with an agent id resets the flap duration, and an agent whose actions were
            // disabled is re-enabled with a UI notice.
            if (event.containsKey("id")) {
                final JsonObject item = AgentCacheStore.getStore().getItem(event.getLong("id"));

                AgentCacheStore.getStore().updateDuration(event.getLong("id"), "no");

                // A missing cache entry throws here, and the catch skips the event tracker steps
                // below.
                if (item.containsKey("agent.disable") && item.getString("agent.disable").equalsIgnoreCase("yes")) {
                    AgentCacheStore.getStore().updateItem(event.getLong("id"), item.put("agent.disable", "no"));

                    EventBusConstants.publish("ui.notification.agent", new JsonObject().put("event.type", "agent.action").put("id", event.getLong("id")).put("agent.disable", "no"));
                }
            }

            // Only events with an event.id are reported: clear is published first, then the event
            // goes to the succeed, abort or fail address by status.
            if (eventId != null) {
                vertx.eventBus().publish("clear", new JsonObject().put("event.id", eventId));


                // Any status other than succeed or abort counts as a failure; a missing status
                // throws after clear was already published.
                if (event.getString("status").equalsIgnoreCase("succeed")) {
                    vertx.eventBus().send("event.succeed", event);
                } else if (event.getString("status").equalsIgnoreCase("abort")) {
                    vertx.eventBus().send("event.abort", event);
                } else {
                    vertx.eventBus().send("event.fail", event);
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Writes each agent's cache entry, with its id and without health diagnosis and disable flag,
     * as one compressed JSON array to the cache file. The write runs as a blocking task, and the
     * returned future completes when it finishes or immediately when a write is already pending.
     */
    private Future<Void> writeAgentCache() {

        final Promise<Void> promise = Promise.promise();

        // Overlapping calls from the timer and stop do not queue a second write.
        if (!writePending) {
            writePending = true;

            vertx.executeBlocking(future -> {
                try {
                    // With no agents configured, the file is left untouched.
                    if (AgentConfigStore.getStore().existItems()) {

                        LOGGER.debug("agent cache updating started successfully....");

                        final JsonArray items = new JsonArray();

                        for (final JsonObject agent : AgentConfigStore.getStore().flatMap().values()) {
                            // An agent without a cache entry throws here; the catch logs it and
                            // nothing is written in that run.
                            final JsonObject cache = AgentCacheStore.getStore().getItem(agent.getLong("id"));

                            // These keys are removed from the cache entry itself before it is
                            // added to the array.
                            cache.remove("agent.health.diagnosis");

                            cache.remove("agent.disable");

                            items.add(cache.put("id", agent.getLong("id")));
                        }

                        if (!vertx.fileSystem().existsBlocking(AgentConstants.AGENT_CACHE_PATH)) {
                            vertx.fileSystem().createFileBlocking(AgentConstants.AGENT_CACHE_PATH);
                        }

                        // A null or empty compression result skips the write and leaves dirty
                        // unchanged.
                        final byte[] bytes = CodecUtil.compress(items.encode());

                        if (bytes != null && bytes.length > 0) {
                            // Marked before writing, so the next UPDATE_CACHE notification reads
                            // and hands over the file.
                            dirty = true;

                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug(String.format("updating %s bytes of agent cache", bytes.length));
                            }

                            vertx.fileSystem().writeFileBlocking(AgentConstants.AGENT_CACHE_PATH, Buffer.buffer(bytes));

                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug("agent cache updated successfully....");
                            }
                        }
                    }
                } catch (final Exception exception) {
                    LOGGER.error(exception);
                }
                future.complete();
            }, false, result -> {
                // Cleared in the completion handler, after the blocking task finished, so the next
                // call can write again.
                writePending = false;
                promise.complete();

            });
        } else {
            // A write is already pending, so no second write is started.
            promise.complete();
        }

        return promise.future();
    }

    /**
     * Common sender for outgoing agent events. An event without a type or agent UUID is only
     * logged. Otherwise it gets a new event id, a disable flag is recorded in the cache and UI,
     * non-passover types are tracked through event.add, and the event is sent to the publication
     * address matching its topic.
     */
    private void publishEvent(final JsonObject event) {
        if (!event.isEmpty() && CommonUtil.isNotNullOrEmpty(event.getString("event.type")) && CommonUtil.isNotNullOrEmpty(event.getString("agent.id"))) {

            // A fresh event id is assigned to every sent event, replacing any id it carried.
            event.put("event.id", CommonUtil.newEventId());

            // A non-empty agent.disable updates the cache entry and flap duration for the agent id
            // and is shown in the UI; the cache entry must already exist.
            if (CommonUtil.isNotNullOrEmpty(event.getString("agent.disable"))) {
                AgentCacheStore.getStore().updateItem(event.getLong("id"), AgentCacheStore.getStore().getItem(event.getLong("id")).put("agent.disable", event.getString("agent.disable")));

                AgentCacheStore.getStore().updateDuration(event.getLong("id"), event.getString("agent.disable"));

                EventBusConstants.publish("ui.notification.agent", new JsonObject().put("event.type", "agent.action").put("id", event.getLong("id")).put("agent.id", event.getString("agent.id")).put("agent.disable", event.getString("agent.disable")));
            }

            // Passover event types, such as those listed in EventBusConstants, skip tracking.
            if (!EventBusConstants.PASSOVER_EVENTS.contains(event.getString("event.type"))) {
                // user.name is removed from the event while building the tracking message, so it
                // travels only in the wrapper and not in the tracked or published event.
                vertx.eventBus().send("event.add", new JsonObject().put("event.context", event).put("event.id", event.getLong("event.id")).put("user.name", event.remove("user.name")).put("event.type", event.getString("event.type")));
            }

            // Topics are compared case-insensitively, trailing space included; any other topic is
            // tracked but not published.
            if ("agent ".equalsIgnoreCase(event.getString("event.topic"))) {
                vertx.eventBus().send("publication", event);
            } else if ("motadata.manager ".equalsIgnoreCase(event.getString("event.topic"))) {
                vertx.eventBus().send("publication.motadata.manager", event);
            }
        } else {
            LOGGER.warn(String.format("failed to send event %s", event));
        }
    }

    @Override
    public void stop(final Promise<Void> promise) {
        LOGGER.info(String.format("stopping engine %s", this.getClass().getSimpleName()));

        // Stopping waits for a final cache write; if a write is already pending the promise
        // completes at once without a new one.
        writeAgentCache().onComplete(handler -> promise.complete());

    }
}
