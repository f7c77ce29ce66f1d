/*
 * Routes discovery, polling, topology, plugin-engine and related events to remote event processors
 * or straight to agents, choosing a processor by load and retrying on another one when no
 * acknowledgement arrives in time. Events arrive on the address named by the verticle config
 * "event.type". Agent-based events are published to the agent. Others pass through route(), which
 * scores candidates using samples recorded by the health-notification consumer and by clear().
 * Dispatched events stay in the per-event maps until an acknowledgement or clear message arrives,
 * or trackEvent() times them out and re-routes or aborts them through send(). A processor can be
 * chosen only after update() has added it, from the config store at start or from a change
 * notification that register() triggers.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.store.AbstractConfigStore;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ArtifactConfigStore;
import com.ixnemex.store.DiscoveryCacheStore;
import com.ixnemex.store.EventCacheStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.RemoteEventProcessorCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-event maps are keyed by "event.id". Per-processor maps are keyed by processor uuid, or by
 * uuid plus "``||``" plus a RemoteEvent name. Each map is touched only from this verticle's
 * consumers and its periodic timer.
 */
public class RemoteEventRouter extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(RemoteEventRouter.class,"event-bus", "Remote Event Router");

    /**
     * Read once when the verticle is built. trackEvent() compares each dispatch time in eventAcks
     * against this value.
     */
    private final long maxEventAcknowledgeTimeoutMillis = MotadataConfigUtil.getEventAcknowledgeTimeoutMillis();
    /**
     * Size of each rolling sample window. Once a list holds 100 values, the oldest is dropped
     * before the next one is appended.
     */
    private static final int MAX_SAMPLES = 100;
    /**
     * Fallback candidate processor ids per event, left after route() removed the chosen one.
     * trackEvent() retries on these, and aborts the event when none remain.
     */
    private final Map<Long, JsonArray> remainingEventProcessors = new HashMap<>();

    /**
     * Context of each in-flight event. Its size is reported as "pending.events" in the engine
     * stats.
     */
    private final Map<Long, JsonObject> eventContexts = new HashMap<>();

    /**
     * Dispatch time in epoch millis for each event still waiting for an acknowledgement. Only
     * remote and agent dispatches add an entry. Local dispatches are not timed.
     */
    private final Map<Long, Long> eventAcks = new HashMap<>();

    /**
     * Original bus messages of events sent with ".reply" set to "yes". The entry is removed when
     * clear() or send() replies.
     */
    private final Map<Long, Message<JsonObject>> eventReplyContexts = new HashMap<>();

    /**
     * Latency samples per uuid``||``RemoteEvent key, appended by clear() when a result carries
     * "latency.ms".
     */
    private final Map<String, List<Float>> latenciesByEventProcessor = new HashMap<>();

    /**
     * Pending-event samples per key, taken from health notifications.
     */
    private final Map<String, List<Float>> pendingEventsByEventProcessor = new HashMap<>();

    /**
     * Idle-worker samples per key, taken from health notifications. route() divides by their mean.
     */
    private final Map<String, List<Float>> idleWorkersByEventProcessor = new HashMap<>();

    /**
     * Event ids dispatched to each processor uuid and not yet finished. The list size is the base
     * load score in route().
     */
    private final Map<String, List<Long>> eventsByEventProcessor = new HashMap<>();

    /**
     * Config object of each routable processor, keyed by its config id. An id missing here is
     * skipped by route().
     */
    private final Map<Long, JsonObject> itemsByEventProcessor = new HashMap<>();

    // new remote event processors being saved, by uuid: the registrations a node queued while its APP was down arrive at once
    private static final Set<String> registrations = ConcurrentHashMap.newKeySet();

    /**
     * Consumers are registered before the promise completes, so the verticle is reported started
     * only once every address is listening. The processors from the config store are loaded first,
     * so routing can start at once.
     */
    @Override
    public void start(final Promise<Void> promise) throws Exception {

        // Replies on the broadcast address with this node's identity and counts of in-flight
        // events and unacknowledged events.
        vertx.eventBus().localConsumer("engine.stats", event -> vertx.eventBus().publish("engine.stats.response", new JsonObject().put("event.type", "engine.stats").put("engine.type", config().getString("event.type")).put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("remote.event.processor.type", Bootstrap.bootstrapType().name()).put("remote.event.processor.installation.mode", Bootstrap.getInstallationMode()).put("health.stats", new JsonObject().put("pending.events", eventContexts.size()).put("pending.event.acks", eventAcks.size()))));

        // update() is called with publish false here. Startup sends a single publish(null) below
        // instead of one config push per processor.
        final JsonArray remoteEventProcessors = RemoteEventProcessorConfigStore.getStore().getItems();

        for (int index = 0; index < remoteEventProcessors.size(); index++) {

            update(remoteEventProcessors.getJsonObject(index), false);
        }

        // Sends the merged snapshot of every config store once at startup, with no processor uuid
        // set.
        publish(null);

        // Every 2 seconds, checks for dispatched events whose acknowledgement wait has passed the
        // timeout.
        vertx.setPeriodic(2000, event -> trackEvent());

        // Keeps the routing table in line with config changes. An unknown
        // "change.notification.type" makes valueOf throw, and the catch logs it.
        vertx.eventBus().localConsumer("change.notification", (Message<JsonObject> message) -> {

            final JsonObject event = message.body();

            try {

                switch (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"))) {

                    // Removing the config entry makes route() skip that id. The processor's queue
                    // and sample lists are kept.
                    case DELETE_REMOTE_POLLER -> itemsByEventProcessor.remove(event.getLong("id"));

                    // Once the store has loaded the item, the processor becomes routable. Its uuid
                    // is released from the pending-registration set, so a later registration from
                    // that node is no longer dropped as a duplicate.
                    case ADD_REMOTE_POLLER, UPDATE_REMOTE_POLLER -> RemoteEventProcessorConfigStore.getStore().addItem(event.getLong("id")).onComplete(context -> {

                        registrations.remove(event.getJsonObject("event.context").getString("remote.event.processor.uuid"));

                        update(event.getJsonObject("event.context"), true);

                        RemoteEventProcessorCacheStore.getStore().updateDuration(event.getLong("id"), DateTimeUtil.currentSeconds());

                    });
                }
            } catch (final Exception exception) {

                LOGGER.error(exception);
            }

        }).exceptionHandler(LOGGER::error);

        // Saves a new remote processor or updates an existing one. See register().
        vertx.eventBus().localConsumer("registration", (Message<JsonObject> message) -> {

            try {

                register(message.body());
            } catch (final Exception exception) {

                LOGGER.error(exception);
            }
        });

        // Acknowledgements for ids not in eventAcks are ignored. These include events already
        // timed out and re-routed, so a late acknowledgement does not cancel the retry. The sender
        // is named by "agent.id" when present, else by processor uuid.
        vertx.eventBus().localConsumer("acknowledgement", (Message<JsonObject> message) -> {

            try {

                final JsonObject body = message.body();

                final Long eventId = body.getLong("event.id");

                if (eventAcks.containsKey(eventId)) {

                    this.eventAcks.remove(eventId);

                    EventBusConstants.updateEvent(eventId, String.format("Event acknowledgement received from %s at %s", (body.containsKey("agent.id") ? body.getString("agent.id") : body.getString("remote.event.processor.uuid")), DateTimeUtil.timestamp()));
                }

            } catch (final Exception exception) {

                LOGGER.error(exception);
            }
        });

        // A finished-event message. unload is true so the event id also leaves its processor's
        // queue.
        vertx.eventBus().localConsumer("clear", (Message<JsonObject> message) -> {

            try {

                clear(message.body(), true);

            } catch (final Exception exception) {

                LOGGER.error(exception);
            }
        });

        // Feeds the rolling pending and idle-worker samples that route() averages. Keys with no
        // list, because update() never ran for that uuid, are dropped silently inside track().
        vertx.eventBus().localConsumer("health.manager.notification", (Message<JsonObject> message) -> {

            try {

                final JsonObject event = message.body();

                final String eventProcessor = event.getString("remote.event.processor.uuid");

                final JsonObject statistics = event.getJsonObject("health.stats");

                // A metric-poll engine reports both METRIC and BATCH_METRIC with the same
                // idle-worker count. Availability and network-service categories carry their own
                // per-category counts.
                if (event.getString("engine.type").equalsIgnoreCase("metric.poll")) {

                    track(eventProcessor + "``||``" + RemoteEvent.METRIC.name(), statistics.getInteger("pending.events"), statistics.getInteger("idle.workers"));

                    track(eventProcessor + "``||``" + RemoteEvent.BATCH_METRIC.name(), statistics.getInteger("pending.batch.events"), statistics.getInteger("idle.workers"));

                    for (int index = 0; index < statistics.getJsonArray("metric.category").size(); index++) {

                        final JsonObject category = statistics.getJsonArray("metric.category").getJsonObject(index);

                        if (category.getString("metric.category").equalsIgnoreCase(NMSConstants.MetricPlugin.AVAILABILITY.getName())) {

                            track(eventProcessor + "``||``" + RemoteEvent.OBJECT_STATUS.name(), category.getInteger("metric.category.pending.events"), category.getInteger("metric.category.idle.workers"));
                        }
                        else if (category.getString("metric.category").equalsIgnoreCase("network.service")) {

                            track(eventProcessor + "``||``" + RemoteEvent.NETWORK_SERVICE.name(), category.getInteger("metric.category.pending.events"), category.getInteger("metric.category.idle.workers"));
                        }
                    }
                }
                else {
                    // Other engines map through getRemoteEvent(), using the "event.type" and
                    // "metric.plugin" in the notification itself.
                    track(eventProcessor + "``||``" + getRemoteEvent(event), statistics.getInteger("pending.events"), statistics.getInteger("idle.workers"));
                }

            } catch (final Exception exception) {

                LOGGER.error(exception);
            }
        });

        // Main entry for events to dispatch, on the address set in this verticle's config. Events
        // without "event.type", or of types outside the list below, are dropped without reply.
        vertx.eventBus().localConsumer(config().getString("event.type"), (Message<JsonObject> message) -> {

            try {

                final JsonObject event = message.body();

                if (event != null && CommonUtil.isNotNullOrEmpty(event.getString("event.type"))) {

                    final Long eventId = event.getLong("event.id");

                    final String eventType = event.getString("event.type");

                    // "compliance.policy" is not in this list, so getRemoteEvent() only sees it
                    // when called from elsewhere.
                    if (eventType.equalsIgnoreCase("discovery") || eventType.equalsIgnoreCase("metric.poll") || eventType.equalsIgnoreCase("rediscover") || eventType.equalsIgnoreCase("plugin.engine") || eventType.equalsIgnoreCase("topology") || eventType.equalsIgnoreCase("agent.config.change") || eventType.equalsIgnoreCase("config.upgrade.manager")) {

                        // Resolves the plugin engine only once. When it is found, the updated
                        // context is sent as a progress update so the stored event matches what is
                        // dispatched.
                        if (!event.containsKey("plugin.engine")) {

                            final String pluginEngine = PluginEngineConstants.getPluginEngine(event);

                            if (pluginEngine != null) {

                                event.put("plugin.engine", pluginEngine);

                                vertx.eventBus().send("event.progress.update", new JsonObject().put("event.id", eventId).put("event.context", event));
                            }
                        }

                        // Custom plugins have their script variables replaced further down, on the
                        // agent path. Here only the "command" of other events is expanded.
                        if (!PluginEngineConstants.isCustomPlugin(event) && event.containsKey("command")) {

                            event.put("command", CommonUtil.replaceScriptVariables("command", event));
                        }

                        // "object.discovery.method" takes precedence over
                        // "metric.discovery.method". If neither is set, valueOf throws and the
                        // event is only logged.
                        if (NMSConstants.DiscoveryMethod.valueOf(event.containsKey("object.discovery.method") ? event.getString("object.discovery.method") : event.getString("metric.discovery.method")) == NMSConstants.DiscoveryMethod.AGENT) {

                            final String agentUUID = AgentConfigStore.getStore().getAgentUUID(event.getLong("object.agent"));

                            if (agentUUID != null) {

                                // The agent's status is looked up through the object bound to that
                                // agent id. A missing status (null) is treated like "Up", so the
                                // event is still sent.
                                final String item = ObjectStatusCacheStore.getStore().getItem(ObjectConfigStore.getStore().getItemByAgentId(event.getLong("object.agent")).getLong("id"));

                                if (item == null || item.equalsIgnoreCase("Up")) {

                                    if (PluginEngineConstants.isCustomPlugin(event)) {

                                        event.put("script", CommonUtil.replaceScriptVariables(event, true));
                                    }
                                    else if (event.containsKey("parsing.script")) {

                                        event.put("parsing.script", CommonUtil.replaceScriptVariables(event, false));
                                    }
                                    // An agent dispatch is not added to any processor queue or
                                    // fallback list. On timeout, trackEvent() sees this node's
                                    // uuid (set below) and the event is aborted, since
                                    // remainingEventProcessors holds nothing for it.
                                    this.eventContexts.put(eventId, event);

                                    if (event.containsKey(".reply") && event.getString(".reply").equalsIgnoreCase("yes")) {

                                        this.eventReplyContexts.put(eventId, message);
                                    }

                                    event.put("system.log.level", CommonUtil.getLogLevel());

                                    // The timestamp starts the acknowledgement timeout that
                                    // trackEvent() checks.
                                    this.eventAcks.put(eventId, System.currentTimeMillis());

                                    vertx.eventBus().send("publication", event.put("agent.id", agentUUID).put("event.topic", "agent ").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()));
                                }
                                else {

                                    LOGGER.warn(String.format("agent %s down: aborting event %s", event.getLong("object.agent"), eventId));

                                    // The agent exists but is not Up, so the event is ended with
                                    // MD091 instead of waiting for a timeout.
                                    vertx.eventBus().send("event.abort", new JsonObject().put("event.id", eventId).put("message", "agent is down").put("error.code", "MD091"));
                                }
                            }
                            else {

                                // No agent uuid exists for "object.agent", meaning the agent is no
                                // longer in the store. The event is aborted with MD084.
                                LOGGER.warn(String.format("agent %s deleted: aborting event %s", event.getLong("object.agent"), eventId));

                                vertx.eventBus().send("event.abort", new JsonObject().put("event.id", eventId).put("message", "agent not found in the store").put("error.code", "MD084"));
                            }
                        }
                        else {

                            // Candidates come from the event itself. When it lists none, every
                            // processor currently in itemsByEventProcessor is a candidate.
                            JsonArray eventProcessors = event.getJsonArray("object.event.processors", null);

                            if (eventProcessors == null || eventProcessors.isEmpty()) {

                                eventProcessors = new JsonArray(new ArrayList<>(itemsByEventProcessor.keySet()));
                            }

                            // The candidate array is stored in the event, so route() and later
                            // retries work on this same list.
                            this.route(event.put("object.event.processors", eventProcessors).put("event.topic", "remote.event.processor "), message);
                        }
                    }
                }
            } catch (final Exception exception) {

                LOGGER.error(exception);
            }
        }).exceptionHandler(LOGGER::error);

        promise.complete();
    }

    /**
     * Each timed-out event is either re-routed to a remaining candidate or ended. The timed-out
     * processor's uuid is removed from the candidate list before a retry, so an event tries each
     * candidate at most once.
     */
    private void trackEvent() {

        try {

            // Iterates over a copy because the loop removes entries from eventAcks, and the nested
            // route() call can add new ones.
            final Iterator<Map.Entry<Long, Long>> iterator = new HashMap<>(eventAcks).entrySet().iterator();

            while (iterator.hasNext()) {

                final Map.Entry<Long, Long> event = iterator.next();

                // Example: with a 60000 ms timeout, an event dispatched at t=1000 expires on the
                // first check at or after t=61000.
                if (System.currentTimeMillis() - event.getValue() >= this.maxEventAcknowledgeTimeoutMillis) {

                    final JsonObject context = this.eventContexts.get(event.getKey());

                    // The acknowledgement entry is dropped before any retry. route() adds a fresh
                    // timestamp if it dispatches the event again.
                    eventAcks.remove(event.getKey());

                    if (context != null) {

                        final String uuid = context.getString("remote.event.processor.uuid");

                        // The event leaves the timed-out processor's queue here. That is why the
                        // clear() call further down passes unload false.
                        this.eventsByEventProcessor.get(uuid).remove(event.getKey());

                        // An event assigned to this node is only dropped from the local event
                        // cache. A remote processor gets a "time.out" copy of the context instead.
                        if (uuid.equalsIgnoreCase(Bootstrap.getRegistrationId())) {

                            EventCacheStore.getStore().deleteItem(event.getKey());
                        }
                        else {

                            vertx.eventBus().send("publication", new JsonObject().mergeIn(context).put("event.type", "time.out"));
                        }

                        // With no fallback candidates left, the event is ended through send() with
                        // MD092, which also replies to any waiting caller.
                        if (this.remainingEventProcessors.get(event.getKey()) == null || this.remainingEventProcessors.get(event.getKey()).isEmpty()) {

                            final JsonArray errors = new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("message", "Attempt limit exceeded").put("error.code", "MD092"));

                            this.send(context.put("status", "abort").put("errors", errors).put("error", errors.encodePrettily()).put("message", "Attempt limit exceeded").put("error.code", "MD092"));
                        }
                        else {

                            EventBusConstants.updateEvent(event.getKey(), String.format("Failed to acknowledge event after %s milli seconds. Retrying with new collector", maxEventAcknowledgeTimeoutMillis));

                            // Both lookups use the context "id". They decide whether the item the
                            // event was for still exists before a retry is made.
                            final boolean metricExist = MetricConfigStore.getStore().existItem(context.getLong("id"));
                            final boolean objectExist = ObjectConfigStore.getStore().existItem(context.getLong("id"));

                            final String eventType = context.getString("event.type");

                            // A retry happens only when the subject is still valid: a metric poll
                            // whose metric exists, a discovery still running, or a rediscover,
                            // topology or plugin-engine event whose metric or object exists.
                            if ((eventType.equalsIgnoreCase("metric.poll") && metricExist) || (eventType.equalsIgnoreCase("discovery") && DiscoveryCacheStore.getStore().discoveryRunning(context.getLong("id"))) || ((metricExist || objectExist) && (eventType.equalsIgnoreCase("rediscover") || eventType.equalsIgnoreCase("topology") || eventType.equalsIgnoreCase("plugin.engine")))) {

                                // The remaining list replaces the candidates. route() then removes
                                // the newly chosen processor from this same array, so each retry
                                // shrinks it.
                                context.put("object.event.processors", this.remainingEventProcessors.get(event.getKey()));

                                // The stored reply message is passed on, so the caller still gets
                                // its answer from the retry.
                                this.route(context, this.eventReplyContexts.get(event.getKey()));
                            }
                            else {

                                // Event types without a branch below keep an empty message.
                                String message = "";

                                if (eventType.equalsIgnoreCase("metric.poll")) {

                                    message = String.format("Metric polling failed. Possible reason: %s", String.format("Either metric %s removed or disabled", context.getString("metric.name")));
                                }
                                else if (eventType.equalsIgnoreCase("discovery")) {

                                    message = String.format("Failed to discover. Possible reason: %s", "Either discovery removed or aborted");
                                }
                                else if (eventType.equalsIgnoreCase("rediscover")) {

                                    message = String.format("Failed to rediscover, Possible reason: %s", String.format("Item %s not found", context.getString("object.name")));
                                }
                                else if (eventType.equalsIgnoreCase("topology")) {

                                    message = String.format("Failed to run topology, Possible reason: %s", String.format("Item %s not found", context.getString("object.name")));
                                }
                                else if (eventType.equalsIgnoreCase("plugin.engine")) {

                                    message = String.format("Failed to discover %s plugin engine, reason: %s", context.getString("plugin.engine.request"), String.format("Item %s not found", context.getString("object.name")));
                                }
                                // unload is false because the queue entry was already removed
                                // above. clear() still replies to a waiting caller and drops the
                                // context.
                                clear(context.put("message", message).put("status", "fail").put("error.code", "MD031"),false);

                                vertx.eventBus().send("event.abort", new JsonObject().put("event.id", event.getKey()).put("error.code", "MD084").put("message", message));
                            }
                        }
                    }
                }
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Appends one sample to each of the key's idle-worker and pending-event windows.
     */
    private void track(final String key, final int pendingEvents, final int idleWorker) {

        this.track(this.idleWorkersByEventProcessor.get(key), idleWorker);

        this.track(this.pendingEventsByEventProcessor.get(key), pendingEvents);
    }

    /**
     * A null list means the key was never set up by update(), so the sample is discarded.
     */
    private void track(final List<Float> items, final int value) {

        if (items != null) {

            if (items.size() == MAX_SAMPLES) {

                items.removeFirst();
            }

            items.add(CommonUtil.getFloat(value));
        }
    }

    /**
     * Chooses one processor from "object.event.processors" by lowest score, records it, and
     * dispatches. When no candidate is usable, the event is aborted with MD093. The candidate
     * array is edited in place.
     */
    private void route(final JsonObject event, final Message<JsonObject> message) {

        try {

            final JsonArray eventProcessors = event.getJsonArray("object.event.processors");

            final String eventType = getRemoteEvent(event);

            String uuid = null;

            // lowestScore is only read after uuid is set, so its starting value of 0 never decides
            // the result.
            float lowestScore = 0;

            for (int index = 0; index < eventProcessors.size(); index++) {

                final JsonObject lookup = itemsByEventProcessor.get(eventProcessors.getLong(index));

                // Skips ids that are no longer routable, and processors whose cached duration is
                // zero or less.
                if (lookup == null || RemoteEventProcessorCacheStore.getStore().getDuration(lookup.getLong("id")) <= 0) {

                    continue;
                }

                final String remoteEventProcessor = lookup.getString("remote.event.processor.uuid");

                // Base score is the number of queued events for that uuid, with an empty queue
                // counting as 1. A processor with one queued event therefore scores the same as an
                // idle one.
                float score = CommonUtil.getFloat(!this.eventsByEventProcessor.get(remoteEventProcessor).isEmpty() ? this.eventsByEventProcessor.get(remoteEventProcessor).size() : 1);

                // With a single candidate the scoring is skipped, because only base availability
                // matters.
                if (eventProcessors.size() > 1) {

                    // score = mean latency * mean pending events * queued events / mean idle workers; the lowest score wins
                    final JsonObject context = this.getMeanValue(remoteEventProcessor + "``||``" + eventType);

                    // Example: A has 3 queued, mean latency 200, pending 4, idle 2, giving
                    // 200*4*3/2 = 1200. B has 0 queued (base 1), latency 500, pending 2, idle 1,
                    // giving 1000. B wins. If any mean is 0, the base score is used unchanged.
                    score = context.getFloat("idle.workers") > 0 && context.getFloat("pending.events") > 0 && context.getFloat("latency.ms") > 0 ? context.getFloat("latency.ms") * context.getFloat("pending.events") * score / context.getFloat("idle.workers") : score;
                }

                // Strict less-than means that on a tie the earlier candidate in the array is kept.
                if (uuid == null || score < lowestScore) {

                    uuid = remoteEventProcessor;

                    lowestScore = score;
                }
            }

            final Long eventId = event.getLong("event.id");

            // Only the first call passes a message. Retries from trackEvent() pass the stored one,
            // which may be null.
            if (message != null && event.containsKey(".reply") && event.getString(".reply").equalsIgnoreCase("yes")) {

                this.eventReplyContexts.put(eventId, message);
            }

            if (uuid != null) {

                event.put("remote.event.processor.uuid", uuid);

                // The queue entry is removed by clear() on completion, or by trackEvent() on
                // timeout.
                this.eventsByEventProcessor.get(uuid).add(eventId);

                // Removes the chosen processor's ids and any id no longer routable. What is left
                // becomes the fallback list.
                final Iterator<Object> iterator = eventProcessors.iterator();

                while (iterator.hasNext()) {

                    final JsonObject remoteEventProcessor = itemsByEventProcessor.get(CommonUtil.getLong(iterator.next()));

                    if ((remoteEventProcessor == null) || (remoteEventProcessor.getString("remote.event.processor.uuid").equalsIgnoreCase(uuid))) {

                        iterator.remove();
                    }
                }

                // When nothing is left, no fallback entry is written, so a timeout on this
                // dispatch leads to an abort.
                if (!eventProcessors.isEmpty()) {

                    this.remainingEventProcessors.put(eventId, eventProcessors);
                }

                this.eventContexts.put(eventId, event);

                EventBusConstants.updateEvent(eventId, String.format("Event dispatched to %s at %s", uuid, DateTimeUtil.timestamp()));

                // A local dispatch goes straight to the event-type address, and only the local
                // event cache records it. No acknowledgement is expected, so eventAcks gets no
                // entry.
                if (Bootstrap.getRegistrationId().equalsIgnoreCase(uuid)) {

                    EventCacheStore.getStore().addItem(eventId);

                    vertx.eventBus().send(event.getString("event.type"), event);
                }
                else {

                    // Starts the acknowledgement timeout for the remote processor before
                    // publishing.
                    this.eventAcks.put(eventId, System.currentTimeMillis());

                    vertx.eventBus().send("publication", event);
                }
            }
            else {

                // Reached when every candidate was unknown or had a non-positive duration, or the
                // list was empty.
                final JsonArray errors = new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("message", "no valid collector available").put("error.code", "MD093"));

                this.send(event.put("status", "abort").put("errors", errors).put("error", errors.encodePrettily()).put("message", "no valid collector available").put("error.code", "MD093"));
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Maps an event to the RemoteEvent name that forms the second half of sample keys. Metric
     * polls split by plugin, so ping and availability share OBJECT_STATUS. Types not handled here
     * give null.
     */
    private String getRemoteEvent(final JsonObject event) {

        String remoteEvent = null;

        final String eventType = event.getString("event.type");

        if (eventType.equalsIgnoreCase("metric.poll")) {

            if (event.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.NETWORK_SERVICE.getName())) {

                remoteEvent = RemoteEvent.NETWORK_SERVICE.name();
            }
            else if (event.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.AVAILABILITY.getName()) || event.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.PING.getName())) {

                remoteEvent = RemoteEvent.OBJECT_STATUS.name();
            }
            else {

                // Among the remaining metric plugins, those with batch support are sampled
                // separately from single polls.
                remoteEvent = PluginEngineConstants.hasBatchSupport(event) ? RemoteEvent.BATCH_METRIC.name() : RemoteEvent.METRIC.name();
            }
        }
        else if (eventType.equalsIgnoreCase("discovery")) {

            remoteEvent = RemoteEvent.DISCOVERY.name();
        }
        else if (eventType.equalsIgnoreCase("rediscover")) {

            remoteEvent = RemoteEvent.REDISCOVERY.name();
        }
        else if (eventType.equalsIgnoreCase("plugin.engine")) {

            remoteEvent = RemoteEvent.PLUGIN_ENGINE.name();
        }
        else if (eventType.equalsIgnoreCase("topology")) {

            remoteEvent = RemoteEvent.TOPOLOGY.name();
        }
        else if (eventType.equalsIgnoreCase("config.upgrade.manager")){

            remoteEvent = RemoteEvent.CONFIG_UPGRADE.name();
        }
        else if(eventType.equalsIgnoreCase("compliance.policy")){

            remoteEvent = RemoteEvent.COMPLIANCE.name();
        }
        return remoteEvent;
    }

    /**
     * Returns the means of the key's three sample windows. Any window that is missing or empty
     * reads as 0.
     */
    private JsonObject getMeanValue(final String key) {

        final JsonObject context = new JsonObject().put("latency.ms", 0.0f).put("pending.events", 0.0f).put("idle.workers", 0.0f);

        this.calculateMean(this.latenciesByEventProcessor.get(key), "latency.ms", context);

        this.calculateMean(this.pendingEventsByEventProcessor.get(key), "pending.events", context);

        this.calculateMean(this.idleWorkersByEventProcessor.get(key), "idle.workers", context);

        // A zero pending mean is raised to 1, so a processor with no reported backlog still has
        // its latency and idle-worker counts weighed in route().
        if (context.getFloat("pending.events") == 0) {

            context.put("pending.events", CommonUtil.getFloat(1));
        }
        return context;
    }

    /**
     * Writes the arithmetic mean into context only when samples exist. Otherwise the default 0 set
     * by getMeanValue() stays.
     */
    private void calculateMean(final List<Float> items, final String key, final JsonObject context) {

        if (items != null && !items.isEmpty()) {

            context.put(key, items.stream().reduce(0f, Float::sum) / items.size());
        }
    }

    /**
     * Finishes an event: drops its fallback list and acknowledgement, replies to a waiting caller,
     * optionally removes it from the processor queue, and records a latency sample. Only events
     * still in eventContexts are replied to and sampled.
     */
    private void clear(final JsonObject payload, final boolean unload) {

        try {

            final Long eventId = payload.getLong("event.id");

            // Done before the context check, so a stray clear for an event that is no longer in
            // flight still stops any pending timeout.
            remainingEventProcessors.remove(eventId);

            eventAcks.remove(eventId);

            if (eventContexts.containsKey(eventId)) {

                // Copies the stored "event.type" into the payload, so the reply carries it and
                // getRemoteEvent() below can pick the sample key.
                payload.put("event.type", eventContexts.remove(eventId).getString("event.type"));

                if (eventReplyContexts.containsKey(eventId)) {

                    // The reply goes out before the statistics are recorded, so the caller is not
                    // held up by them.
                    eventReplyContexts.remove(eventId).reply(payload);
                }

                final String uuid = payload.getString("remote.event.processor.uuid");

                if (uuid != null) {

                    // unload is false when trackEvent() has already taken the id out of the queue.
                    if (unload && this.eventsByEventProcessor.get(uuid) != null) {

                        eventsByEventProcessor.get(uuid).remove(eventId);
                    }

                    // The latency sample goes into the same 100-value window that getMeanValue()
                    // averages for this processor and event kind.
                    if (payload.containsKey("latency.ms")) {

                        final List<Float> items = this.latenciesByEventProcessor.get(uuid + "``||``" + getRemoteEvent(payload));

                        if (items != null) {

                            if (items.size() == MAX_SAMPLES) {

                                items.removeFirst();
                            }

                            items.add(CommonUtil.getFloat(payload.getValue("latency.ms")));
                        }
                    }
                }
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Ends an event that failed routing: delivers the result to the response address for its type,
     * replies to any waiting caller, and drops the fallback list and acknowledgement.
     */
    private void send(final JsonObject event) {

        if (CommonUtil.traceEnabled()) {

            LOGGER.trace(String.format("event %s completed by remote event router", CommonUtil.removeSensitiveFields(event, true)));
        }

        // Removes any nested "event.context" before the event is delivered as a response.
        event.remove("event.context");

        // Metric-poll results are published to all consumers. The other listed types are sent to a
        // single consumer. Types without a case get no response event, only the reply below.
        switch (event.getString("event.type")) {

            case "metric.poll" -> vertx.eventBus().publish("metric.poll.response", event);

            case "discovery" -> vertx.eventBus().send("discovery.response", event.put("discovery.progress", 100.0));

            case "rediscover" -> vertx.eventBus().send("rediscover.response", event);

            case "topology" -> vertx.eventBus().send("topology.response", event);

            case "plugin.engine" -> vertx.eventBus().send("plugin.engine.response", event);

            case "config.upgrade.manager" -> vertx.eventBus().send("config.response.processor", event);
        }
        final Long eventId = event.getLong("event.id");

        if (eventReplyContexts.containsKey(eventId)) {

            eventReplyContexts.remove(eventId).reply(event);
        }

        remainingEventProcessors.remove(eventId);

        eventAcks.remove(eventId);
    }

    /**
     * Handles a processor's registration. A new uuid and type is saved, and a known one has its
     * version and mode updated. Each outcome publishes a change notification, updates the cached
     * status, and sends an artifact add or update.
     */
    private void register(final JsonObject event) {

        try {

            LOGGER.info(String.format("register event : %s ",event.encodePrettily()));
            final String version =  event.getString("remote.event.processor.version","");

            event.put("remote.event.processor.installation.mode",EventBusConstants.getInstallationMode(event));

            final String installationMode = event.getString("remote.event.processor.installation.mode");

            final String type = event.getString("remote.event.processor.type");

            boolean valid = true;

            // APP and DATASTORE nodes in standalone, primary or secondary mode may have only one
            // entry per type and mode.
            if ((type.equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name()) || type.equalsIgnoreCase(GlobalConstants.BootstrapType.DATASTORE.name())) &&
                    (installationMode.equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name()) || installationMode.equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())
                            || installationMode.equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()))) {

                final JsonArray items = RemoteEventProcessorConfigStore.getStore().flatItemsByValue("remote.event.processor.type",type,"remote.event.processor.installation.mode",installationMode);

                if (!items.isEmpty()) {

                    // A second node claiming an occupied type and mode is refused unless its uuid
                    // matches the first stored entry. It is then only logged as invalid.
                    valid = items.getJsonObject(0).getString("remote.event.processor.uuid").equalsIgnoreCase(event.getString("remote.event.processor.uuid"));
                }
            }

            if (valid) {

                // The existing entry is matched on both uuid and type, so the same uuid under a
                // different type counts as new.
                final JsonArray eventProcessors = RemoteEventProcessorConfigStore.getStore().flatItemsByValue("remote.event.processor.uuid",event.getString("remote.event.processor.uuid"),"remote.event.processor.type",event.getString("remote.event.processor.type"));

                final JsonObject eventProcessor = !eventProcessors.isEmpty() ? eventProcessors.getJsonObject(0) : null;

                if (eventProcessor == null || eventProcessor.isEmpty()) {

                    // Registrations that a node queued arrive together. Only the first for a uuid
                    // saves, and later ones return until the change notification or a failed save
                    // releases the uuid.
                    if (!registrations.add(event.getString("remote.event.processor.uuid"))) {

                        return;
                    }

                    // The new id is assigned before the save, so the notification, cache and
                    // artifact below all use it.
                    event.put("id", CommonUtil.newId());

                    Bootstrap.configDBService().save("remote.event.processor", event, "admin", "127.0.0.1", result -> {

                        if (result.succeeded()) {

                            // This triggers the "change.notification" consumer above, which loads
                            // the item, releases the uuid, and makes it routable.
                            Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_REMOTE_POLLER.name()).put("event.context", event).put("id", event.getLong("id")));

                            final JsonObject item = RemoteEventProcessorCacheStore.getStore().getItem(event.getLong("id"));

                            final JsonObject artifact = new JsonObject().put("id", event.getLong("id")).put("artifact.id", event.getString("remote.event.processor.uuid"))
                                    .put("artifact.type", event.getString("remote.event.processor.type").toLowerCase()).put("artifact.version", event.getString("remote.event.processor.version"))
                                    .put("artifact.mode", event.getString("remote.event.processor.installation.mode").toLowerCase());

                            // APP nodes skip the compatibility check. For other types, an
                            // incompatible version gets error code MD138, is marked Down, and is
                            // asked to stop.
                            if(! event.getString("remote.event.processor.type").equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name()) &&  !MotadataConfigUtil.compatible(event.getString("remote.event.processor.type"),version)){
                                artifact.put("error.code","MD138");

                                LOGGER.warn(String.format("Remote event processor %s registration failed. Possible reason : %s",event.getString("remote.event.processor.ip"),"version is not compatible"));

                                // Marks the cached status Down with "Not Running" as the heartbeat
                                // state.
                                item.put("duration", DateTimeUtil.currentSeconds()).put("status", "Down")
                                        .put("event.timestamp", DateTimeUtil.currentSeconds()).put("heartbeat.state", "Not Running")
                                ;

                                vertx.eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ").put("event.type", "remote.event.processor.stop")
                                        .put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid")).put("system.bootstrap.type", event.getString("remote.event.processor.type"))
                                        .put("id", event.getLong("id")));

                                EventBusConstants.publish("ui.notification.remote.processor", new JsonObject().put("status", "fail").put("message", String.format("Remote event processor %s registration failed. Possible reason : %s",event.getString("remote.event.processor.ip"),"version is not compatible")));

                                EventBusConstants.publishUserNotificationEvent(new
                                        JsonObject().put("status", "fail").put("event.type", "registration").
                                        put("message", String.format("Remote event processor %s registration failed. Possible reason : %s", event.getString("remote.event.processor.ip"), "version is not compatible")));
                            }else {

                                item.put("duration", event.getLong("duration", DateTimeUtil.currentSeconds()))
                                        .put("status", "Up").put("event.timestamp", DateTimeUtil.currentSeconds()).put("heartbeat.state", "Running");

                                // A compatible node whose version can be upgraded to this node's
                                // version gets MD139. Otherwise it gets MD000.
                                if (MotadataConfigUtil.upgradable(MotadataConfigUtil.getVersion(),version)) {
                                    artifact.put("error.code", "MD139");
                                }else {
                                    artifact.put("error.code", "MD000");
                                }

                                LOGGER.info(String.format("remote event processor %s registered successfully...", event.encodePrettily()));
                            }

                            // The cache entry is written back after either branch has set status
                            // and duration.
                            RemoteEventProcessorCacheStore.getStore().updateItem(event.getLong("id"), item);

                            vertx.eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_ARTIFACT.name())
                                    .put("event.context", artifact).put("copy.required", false));
                        }
                        else {

                            // Releases the uuid after a failed save, so a later registration from
                            // that node can try again.
                            registrations.remove(event.getString("remote.event.processor.uuid"));

                            LOGGER.warn(String.format("failed to update remote event processor %s...", event.encodePrettily()));
                        }

                    });
                }
                else {

                    // Only version, uuid, type and installation mode are written to the existing
                    // record, located by its stored id.
                    Bootstrap.configDBService().update("remote.event.processor", new JsonObject().put("field", "id").put("value", eventProcessor.getLong("id")),
                            new JsonObject().put("remote.event.processor.version",version).put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid"))
                                    .put("remote.event.processor.type", event.getString("remote.event.processor.type"))
                                    .put("remote.event.processor.installation.mode", event.getString("remote.event.processor.installation.mode")), "admin", "127.0.0.1", result -> {

                                if (result.succeeded()) {

                                    // The stored record, not the incoming event, is sent as
                                    // context. Its fields are as they were before this update.
                                    Bootstrap.vertx().eventBus().publish("change.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_REMOTE_POLLER.name())
                                            .put("event.context", eventProcessor).put("id", eventProcessor.getLong("id")));

                                    final JsonObject item = RemoteEventProcessorCacheStore.getStore().getItem(eventProcessor.getLong("id"));

                                    // The artifact for this processor is looked up by the same id
                                    // as the processor record.
                                    final JsonObject artifact = ArtifactConfigStore.getStore().getItem(eventProcessor.getLong("id"));

                                    artifact.put("artifact.version",version).put("artifact.mode",event.getString("remote.event.processor.installation.mode").toLowerCase());

                                    // Same compatibility rule as for new registrations, except
                                    // that here "event.timestamp" takes the incoming "duration"
                                    // when one is present.
                                    if(! event.getString("remote.event.processor.type").equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name()) && !MotadataConfigUtil.compatible(event.getString("remote.event.processor.type"),version )){
                                        artifact.put("error.code","MD138");

                                        LOGGER.warn(String.format("failed to register the remote event processor %s reason: remote event processor version is not compatible.",event.getString("remote.event.processor.ip")));

                                        item.put("duration", event.getLong("duration", DateTimeUtil.currentSeconds())).put("status","Down")
                                                .put("event.timestamp", event.getLong("duration", DateTimeUtil.currentSeconds())).put("heartbeat.state", "Not Running");

                                        vertx.eventBus().send("publication.motadata.manager", new JsonObject().put("event.topic", "motadata.manager ")
                                                .put("event.type", "remote.event.processor.stop").put("remote.event.processor.uuid", event.getString("remote.event.processor.uuid"))
                                                .put("system.bootstrap.type", eventProcessor.getString("remote.event.processor.type")).put("id", eventProcessor.getLong("id")));


                                        EventBusConstants.publish("ui.notification.remote.processor", new JsonObject().put("status", "fail").put("message", String.format("failed to register the remote event processor %s reason: remote event processor version is not compatible.",event.getString("remote.event.processor.ip"))));
                                        EventBusConstants.publishUserNotificationEvent(new JsonObject().put("status", "fail").put("event.type", "registration").put("message", String.format("failed to register the remote event processor %s reason: remote event processor version is not compatible.", event.getString("remote.event.processor.ip"))));
                                    }else {

                                        item.put("duration", event.getLong("duration", DateTimeUtil.currentSeconds())).put("status", "Up")
                                                .put("event.timestamp", DateTimeUtil.currentSeconds()).put("heartbeat.state", "Running");

                                        if (MotadataConfigUtil.upgradable(MotadataConfigUtil.getVersion(),version)) {
                                            artifact.put("error.code", "MD139");
                                        }else{
                                            artifact.put("error.code", "MD000");
                                        }

                                        EventBusConstants.publish("ui.notification.remote.processor", new JsonObject().put("status", "succeed").put("message", String.format("remote event %s registered successfully", eventProcessor.getString("remote.event.processor.ip"))));
                                        EventBusConstants.publishUserNotificationEvent(new JsonObject().put("status", "succeed").put("event.type", "registration").put("message", String.format("remote event %s registered successfully", eventProcessor.getString("remote.event.processor.ip"))));

                                        LOGGER.info(String.format("remote event processor %s updated successfully...", event.encodePrettily()));
                                    }

                                    // The status, set Up or Down above, is written back to the
                                    // cache after either branch.
                                    RemoteEventProcessorCacheStore.getStore().updateItem(eventProcessor.getLong("id"), item);

                                    vertx.eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_ARTIFACT.name())
                                            .put("event.context", artifact).put("copy.required", false));


                                }
                                else {

                                    LOGGER.warn(String.format("failed to update remote event processor %s...", event.encodePrettily()));
                                }
                            });
                }
            }
            else {

                LOGGER.warn(String.format("Invalid entry of remote event processor : %s  ",event.encodePrettily()));
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Makes a processor routable when it qualifies, and optionally pushes the current config
     * snapshot to it. Existing queues and sample windows are kept, so reloading a processor does
     * not reset its load history.
     */
    private void update(final JsonObject remoteEventProcessor, final boolean publish) {

        final String uuid = remoteEventProcessor.getString("remote.event.processor.uuid");

        // Qualifying processors: this node itself unless it is a DATASTORE, any COLLECTOR, and APP
        // nodes in primary or secondary mode. Other entries are never added to
        // itemsByEventProcessor and so are never chosen by route().
        if ((Bootstrap.getRegistrationId().equalsIgnoreCase(uuid) && !remoteEventProcessor.getString("remote.event.processor.type").equalsIgnoreCase(GlobalConstants.BootstrapType.DATASTORE.name())) ||
                remoteEventProcessor.getString("remote.event.processor.type").equalsIgnoreCase(GlobalConstants.BootstrapType.COLLECTOR.name()) ||
                (remoteEventProcessor.getString("remote.event.processor.type").equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name()) &&
                        (remoteEventProcessor.getString("remote.event.processor.installation.mode").equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) ||
                                remoteEventProcessor.getString("remote.event.processor.installation.mode").equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())))) {

            LOGGER.info(String.format("remote poller id %s and uuid : %s ",remoteEventProcessor.getLong("id"),remoteEventProcessor.getString("remote.event.processor.uuid")));

            this.itemsByEventProcessor.put(remoteEventProcessor.getLong("id"), remoteEventProcessor);

            // The queue is created only once per uuid, so route() and trackEvent() can use it
            // without a null check for routable processors.
            this.eventsByEventProcessor.computeIfAbsent(uuid,value->new ArrayList<>());

            // One sample list of each kind is made for every RemoteEvent. Health and latency
            // samples for a processor are kept only after this has run.
            for (final RemoteEvent value : RemoteEvent.values()) {

                final String key = uuid + "``||``" + value.name();

                latenciesByEventProcessor.computeIfAbsent(key, list -> new ArrayList<>());

                pendingEventsByEventProcessor.computeIfAbsent(key, list -> new ArrayList<>());

                idleWorkersByEventProcessor.computeIfAbsent(key, list -> new ArrayList<>());
            }
        }

        // This node is skipped because it already holds the config. Startup pushes go through a
        // single publish(null) instead.
        if (publish && !Bootstrap.getRegistrationId().equalsIgnoreCase(uuid)) {

            publish(uuid);
        }
    }

    /**
     * Sends every config store's enrich() output, merged into one object, with license details as
     * a CONFIG_INIT change notification to the given processor uuid.
     */
    private void publish(final String uuid) {

        final JsonObject items = new JsonObject();

        // Stores that are missing or return null are skipped. On duplicate keys, a later store in
        // the enum order overwrites an earlier one.
        for (final AbstractConfigStore.ConfigStore configStore : AbstractConfigStore.ConfigStore.values()) {

            final AbstractConfigStore store = AbstractConfigStore.getConfigStore(configStore);

            if (store != null) {

                final JsonObject item = store.enrich();

                if (item != null) {
                    items.mergeIn(item);
                }
            }
        }

        // Nothing is sent when no store produced data.
        if (!items.isEmpty()) {

            Bootstrap.vertx().eventBus().send("publication", new JsonObject().put("event.type", "change.notification").put("event.topic", "remote.event.processor ").put("remote.event.processor.uuid", uuid).put("change.notification.type", EventBusConstants.ChangeNotificationType.CONFIG_INIT.name()).put("result", items).put("license", LicenseUtil.getLicenseDetails()));
        }
    }

    /**
     * Kinds of work tracked separately in the sample keys, so a processor's load is judged per
     * kind of event.
     */
    private enum RemoteEvent{

        METRIC,BATCH_METRIC,OBJECT_STATUS,NETWORK_SERVICE,DISCOVERY,TOPOLOGY,PLUGIN_ENGINE,REDISCOVERY,CONFIG_UPGRADE,COMPLIANCE

    }
}
