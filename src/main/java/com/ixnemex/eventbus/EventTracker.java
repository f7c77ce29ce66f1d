/*
 * Keeps a bounded in-memory record of events sent over the Vert.x event bus, from when they are
 * added, through progress updates, to completion, and answers lookups by event id. Every consumer
 * registered in start works on one shared map of event bodies keyed by id and one list that orders
 * ids newest first. The succeed, abort and fail addresses all pass through complete, which marks
 * the event completed and merges in its final details. While streaming is on, started, running and
 * completed events are sent to "streaming.broadcast", and turning it on replays every tracked
 * event.
 */
package com.ixnemex.eventbus;

import com.ixnemex.nms.NMSConstants;
import com.ixnemex.streaming.StreamingEngine;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class EventTracker extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(EventTracker.class, "event-bus", "Event Tracker");

    /**
     * Holds the received JsonObject bodies themselves, which later handlers change in place, so a
     * reply from "event.tracker" returns the live tracked object.
     */
    private final Map<Long, JsonObject> events = new HashMap<>();

    /**
     * Newest id at the head and oldest at the tail; the add handler keeps its size within
     * MAX_EVENTS.
     */
    private final LinkedList<Long> eventIds = new LinkedList<>();

    private final static int MAX_EVENTS = MotadataConfigUtil.getEventCacheEntries();

    private final AtomicBoolean loggingEnabled = new AtomicBoolean(MotadataConfigUtil.eventLoggingEnabled());

    /**
     * Incremented once for each event the add handler accepts, whether queued or running.
     */
    private final AtomicLong count = new AtomicLong(0);

    /**
     * Set only by change notifications, and checked before every broadcast.
     */
    private boolean streaming = false;

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        this.vertx.eventBus().<JsonObject>localConsumer("event.add", event -> {

            try {

                // A body that is empty or has no event.id is dropped without a reply.
                if (!event.body().isEmpty() && event.body().getLong("event.id") != null) {

                    long timestamp = System.currentTimeMillis();

                    var eventContext = event.body().getJsonObject("event.context");

                    // oldest tracked event is dropped once the cache is full
                    if (this.eventIds.size() == MAX_EVENTS) {

                        // Ids are pushed at the head, so removeLast gives the oldest: with a limit
                        // of 3 and ids [9,8,7], adding 10 evicts 7 and leaves [10,9,8]. A repeated
                        // id gets a second list entry while the map keeps only one entry for it.
                        var oldEventId = this.eventIds.removeLast();

                        this.events.remove(oldEventId);
                    }

                    this.eventIds.addFirst(event.body().getLong("event.id"));

                    if (eventContext != null) {

                        // The context is cleaned of garbage and sensitive fields before it is
                        // stored, and both object.target and object.ip are copied from object.ip,
                        // defaulting to an empty string.
                        event.body().remove("event.context");

                        NMSConstants.removeGarbageFields(eventContext);

                        event.body().put("event.context", CommonUtil.removeSensitiveFields(eventContext, false)).put("object.target",
                                eventContext.getString("object.ip", "")).put("object.ip",
                                eventContext.getString("object.ip", ""));
                    }

                    // Any incoming progress log is replaced by a new empty array that starts this
                    // event's history.
                    event.body().put("event.progress.log", new JsonArray()).put("event.timestamp", timestamp);

                    // Only a state equal to "queued", in any letter case, keeps the event waiting;
                    // every other or missing state is overwritten with running.
                    if (!(event.body().containsKey("event.state") && event.body().getString("event.state").equalsIgnoreCase("queued"))) {

                        events.put(event.body().getLong("event.id"), event.body().put("event.state", "running"));

                        event.body().getJsonArray("event.progress.log").add(String.format("Event started at %s", DateTimeUtil.timestamp(timestamp)));

                        if (this.streaming) {

                            this.vertx.eventBus().send("streaming.broadcast", new JsonObject().put("streaming.type",
                                    StreamingEngine.StreamingType.EVENT_TRACKER.getName()).put("event.context", this.events.get(event.body().getLong("event.id"))));
                        }
                    } else {

                        // Queued events are not broadcast here; a later progress update with state
                        // running broadcasts them.
                        this.events.put(event.body().getLong("event.id"), event.body());

                        event.body().getJsonArray("event.progress.log").add(String.format("Event queued at %s", DateTimeUtil.timestamp(timestamp)));
                    }

                    this.count.getAndIncrement();
                }
            }
            catch (Exception exception) {

                // Failures are only logged, and the sender gets no reply.
                LOGGER.error(exception);
            }
        });

        this.vertx.eventBus().<JsonObject>localConsumer("event.tracker", event -> {

            // Replies with failure code -1 when the id is missing or was never tracked or has
            // already been evicted.
            if (event.body().isEmpty() || event.body().getLong("event.id") == null || !this.events.containsKey(event.body().getLong("event.id"))) {

                event.fail(-1, "Unknown");
            }
            else {

                event.reply(this.events.get(event.body().getLong("event.id")));
            }

        }).exceptionHandler(LOGGER::error);

        // MD000 is written into the incoming body, so complete copies it onto the tracked event as
        // its error.code.
        this.vertx.eventBus().<JsonObject>localConsumer("event.succeed", event -> complete(event.body().put("error.code", "MD000"), "succeed")).exceptionHandler(LOGGER::error);

        this.vertx.eventBus().<JsonObject>localConsumer("event.abort", event -> complete(event.body(), "abort")).exceptionHandler(LOGGER::error);

        this.vertx.eventBus().<JsonObject>localConsumer("event.progress.update", event -> {

            // Updates for unknown or evicted ids are ignored.
            if (!event.body().isEmpty() && event.body().getLong("event.id") != null && this.events.containsKey(event.body().getLong("event.id"))) {

                var trackedEvent = this.events.get(event.body().getLong("event.id"));

                var eventContext = event.body().getJsonObject("event.context");

                if (event.body().containsKey("event.progress.log")) {

                    trackedEvent.getJsonArray("event.progress.log").add(event.body().getString("event.progress.log"));
                }

                // A context is merged only when the event had one when it was added.
                if (eventContext != null && trackedEvent.containsKey("event.context")) {

                    NMSConstants.removeGarbageFields(eventContext);

                    trackedEvent.getJsonObject("event.context").mergeIn(CommonUtil.removeSensitiveFields(eventContext, false));
                }

                if (event.body().containsKey("event.state")) {

                    trackedEvent.put("event.state", event.body().getString("event.state"));

                    // Only a move to running is broadcast; other state changes are stored
                    // silently.
                    if (event.body().getString("event.state").equalsIgnoreCase("running") && this.streaming) {

                        this.vertx.eventBus().send("streaming.broadcast", new JsonObject().put("streaming.type", StreamingEngine.StreamingType.EVENT_TRACKER.getName()
                        ).put("event.context", trackedEvent));
                    }
                }
            }
        }).exceptionHandler(LOGGER::error);

        this.vertx.eventBus().<JsonObject>localConsumer("event.fail", event -> complete(event.body(), "fail")).exceptionHandler(LOGGER::error);

        // Looks the event up by "id" rather than "event.id" and merges the request into the stored
        // event, changing it. For an unknown id the request body is published back to the session
        // unchanged.
        this.vertx.eventBus().<JsonObject>localConsumer("tracker.stream.context", data -> EventBusConstants.publish(data.body().getString("session-id"), "ui.action.task" + ".stream.context", this.events.get(data.body().getLong("id")) != null ? this.events.get(data.body().getLong("id")).mergeIn(data.body()) : data.body()));

        this.vertx.eventBus().<JsonObject>localConsumer("change.notification", data -> {

            // valueOf throws for a type name that is not in the enum, and enum values without a
            // case here do nothing.
            switch (EventBusConstants.ChangeNotificationType.valueOf(data.body().getString("change.notification.type"))) {

                case START_EVENT_TRACKER_STREAMING -> {

                    this.streaming = true;

                    // Replays the tracked events newest first, so a new stream starts with the
                    // current state.
                    this.eventIds.forEach(eventId -> this.vertx.eventBus().send("streaming.broadcast", new JsonObject().put("streaming.type", StreamingEngine.StreamingType.EVENT_TRACKER.getName()).put("event.context", this.events.get(eventId))));
                }

                case STOP_EVENT_TRACKER_STREAMING -> this.streaming = false;
            }
        }).exceptionHandler(LOGGER::error);

        // Completes only after every consumer is registered.
        promise.complete();
    }

    /**
     * Finishes a tracked event for the succeed, abort and fail handlers, ignoring unknown ids and
     * logging any exception.
     */
    private void complete(final JsonObject event, final String outcome) {

        try {

            if (!event.isEmpty() && event.getLong("event.id") != null && this.events.containsKey(event.getLong("event.id"))) {

                var trackedEvent = this.events.get(event.getLong("event.id"));

                // The first outcome stays in status, but a later call still appends a log line and
                // updates the state and details.
                if (!trackedEvent.containsKey("status")) {

                    trackedEvent.put("status", outcome);
                }

                trackedEvent.put("event.state", "completed").getJsonArray("event.progress.log").add(String.format("Event completed at %s with status %s",
                        DateTimeUtil.timestamp(), outcome));

                if (event.containsKey("event.context") && trackedEvent.containsKey("event.context")) {

                    trackedEvent.getJsonObject("event.context").mergeIn(CommonUtil.removeSensitiveFields(event.getJsonObject("event.context"), false));
                }

                if (event.containsKey("message")) {

                    trackedEvent.put("message", event.getString("message"));
                }

                // An empty error string does not overwrite an earlier error.
                if (event.containsKey("error") && !event.getString("error").isEmpty()) {

                    trackedEvent.put("error", event.getString("error"));
                }

                if (event.containsKey("error.code")) {

                    trackedEvent.put("error.code", event.getString("error.code"));
                }

                // The flag is read from configuration once, when the tracker is built.
                if (this.loggingEnabled.get()) {

                    LOGGER.logEvent(outcome, trackedEvent.encodePrettily());
                }

                if (this.streaming) {

                    this.vertx.eventBus().send("streaming.broadcast", new JsonObject().put("streaming.type", StreamingEngine.StreamingType.EVENT_TRACKER.getName()
                    ).put("event.context", trackedEvent));
                }
            }
        }
        catch (Exception exception) {

            LOGGER.error(exception);
        }
    }
}
