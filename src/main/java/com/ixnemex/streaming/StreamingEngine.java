/*
 * Tracks live streaming sessions per StreamingType and relays start, stop, worker-tracker and
 * broadcast requests from the local event bus to the "tracker.stream" address, whose router engine
 * must start before any consumer is registered. A start records the session key in sessions and
 * its start time in sessionTimers, and a stop removes both entries and asks for the session's
 * route to be dropped. Engine stats and tracker streams are keyed by session id alone, while other
 * types use session id and UI event uuid joined by a ``||`` separator. Outside dev mode a
 * five-second sweep expires sessions older than the configured timeout and emits a stop for each.
 */
package com.ixnemex.streaming;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.LocalEventRouter;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

@SuppressWarnings("ALL")
public class StreamingEngine extends AbstractVerticle {

    /**
     * Body key whose value must be a StreamingType display name such as "Log Tail", resolved
     * through StreamingType.valueOfName.
     */
    public static final String STREAMING_TYPE = "streaming.type";
    private static final Logger LOGGER = new Logger(StreamingEngine.class, "streaming", "Streaming Engine");

    /**
     * Per type, each session key mapped to itself; broadcast iterates these keys, and expiry
     * splits the value back into session id and uuid.
     */
    private final Map<StreamingType, Map<String, String>> sessions = new EnumMap<>(StreamingType.class);

    /**
     * Same keys as sessions, mapped to the start time in epoch millis; the sweep walks this map
     * and then removes the matching key from sessions, so both maps must stay in step.
     */
    private final Map<StreamingType, Map<String, Long>> sessionTimers = new EnumMap<>(StreamingType.class);

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        // In dev mode no sweep runs, so sessions end only through an explicit streaming.stop.
        if (!MotadataConfigUtil.devMode()) {
            vertx.setPeriodic(5000, (timer) -> clear());
        }

        final var localEventRouter = new LocalEventRouter("tracker.stream", "session-id", 1,
                "com.ixnemex.streaming.StreamingBroadcaster", false);

        // Consumers are registered only once the router engine has started; if it fails, this
        // verticle's start fails with the same cause and nothing is registered.
        Bootstrap.startEngine(localEventRouter, "tracker.stream", null).onComplete(result -> {

            if (result.succeeded()) {

                final var consumer = vertx.eventBus().localConsumer("streaming.start", message -> {

                    final var body = (JsonObject) message.body();

                    // An absent or unknown streaming.type makes valueOfName return null, and a
                    // switch on null throws NullPointerException inside the handler.
                    switch (StreamingType.valueOfName(body.getString(STREAMING_TYPE))) {

                        // Keyed by session id only, so a session holds at most one stream of each
                        // of these types and a repeated start just refreshes its timestamp.
                        case EVENT_ENGINE_STATS, EVENT_TRACKER -> {

                            sessions.computeIfAbsent(StreamingType.valueOfName(body.getString(STREAMING_TYPE)), s -> new HashMap<>()).put(body.getString("session-id"), body.getString("session-id"));

                            sessionTimers.computeIfAbsent(StreamingType.valueOfName(body.getString(STREAMING_TYPE)), s -> new HashMap<>()).put(body.getString("session-id"), System.currentTimeMillis());

                            // The event.type is put on the incoming body itself, which is then
                            // forwarded as the start event.
                            vertx.eventBus().send("tracker.stream", body.put("event.type", "streaming.start"));
                        }

                        default -> {

                            // Composite key, e.g. session-id "s1" and ui.event.uuid "u9" give
                            // "s1``||``u9", letting one session run several streams of the same
                            // type.
                            final var id = body.getString("session-id") + "``||``" + body.getString("ui.event.uuid");

                            sessions.computeIfAbsent(StreamingType.valueOfName(body.getString(STREAMING_TYPE)), s -> new HashMap<>()).put(id, id);

                            sessionTimers.computeIfAbsent(StreamingType.valueOfName(body.getString(STREAMING_TYPE)), s -> new HashMap<>()).put(id, System.currentTimeMillis());

                            vertx.eventBus().send("tracker.stream", body.put("event.type", "streaming.start"));
                        }
                    }
                });

                consumer.exceptionHandler(throwable -> LOGGER.error(throwable));

                final var stopConsumer = vertx.eventBus().localConsumer("streaming.stop", message -> {

                    final var body = (JsonObject) message.body();

                    switch (StreamingType.valueOfName(body.getString(STREAMING_TYPE))) {

                        case EVENT_ENGINE_STATS, EVENT_TRACKER -> {

                            // The stop event is sent before the bookkeeping is cleared, and the
                            // route-removal request carries only the session id.
                            vertx.eventBus().send("tracker.stream", body.put("event.type", "streaming.stop"));

                            sessions.get(StreamingType.valueOfName(body.getString(STREAMING_TYPE))).remove(body.getString("session-id"));

                            sessionTimers.get(StreamingType.valueOfName(body.getString(STREAMING_TYPE))).remove(body.getString("session-id"));

                            vertx.eventBus().send("tracker.stream.remove.routes", body.put("routes", new JsonArray().add(body.getString("session-id"))));
                        }

                        default -> {

                            vertx.eventBus().send("tracker.stream", body.put("event.type", "streaming.stop"));

                            // Must rebuild the same composite key the start handler stored, or the
                            // entry survives until the sweep expires it.
                            sessions.get(StreamingType.valueOfName(body.getString(STREAMING_TYPE))).remove(body.getString("session-id") + "``||``" + body.getString("ui.event.uuid"));

                            sessionTimers.get(StreamingType.valueOfName(body.getString(STREAMING_TYPE))).remove(body.getString("session-id") + "``||``" + body.getString("ui.event.uuid"));

                            vertx.eventBus().send("tracker.stream.remove.routes", body.put("routes", new JsonArray().add(body.getString("session-id"))));
                        }

                    }
                });

                stopConsumer.exceptionHandler(throwable -> LOGGER.error(throwable));

                // Pass-through with no session bookkeeping: only event.type is stamped before
                // forwarding.
                final var trackerConsumer = vertx.eventBus().localConsumer("streaming.worker.tracker", message -> {

                    final var body = (JsonObject) message.body();

                    vertx.eventBus().send("tracker.stream", body.put("event.type", "streaming.worker.tracker"));
                });

                trackerConsumer.exceptionHandler(throwable -> LOGGER.error(throwable));

                final var streamingBroadcast = vertx.eventBus().localConsumer("streaming.broadcast", message -> {

                    try {

                        final var body = (JsonObject) message.body();

                        final var type = StreamingType.valueOfName(body.getString(STREAMING_TYPE));

                        // Nothing is sent when the type has no map or an empty one.
                        if (sessions.containsKey(type) && !sessions.get(type).isEmpty()) {

                            // The same body is reused, its session-id overwritten per key before
                            // each send; for composite types the whole key, separator included,
                            // becomes the session-id.
                            sessions.get(type).keySet().forEach( s -> vertx.eventBus().send("tracker.stream", body.put("session-id", s).put("event.type", "streaming.broadcast")));
                        }
                    } catch (final Exception exception) {
                        LOGGER.error(exception);
                    }
                });

                streamingBroadcast.exceptionHandler(throwable -> LOGGER.error(throwable));

                promise.complete();
            } else {
                promise.fail(result.cause());
            }
        });
    }

    /**
     * Expires sessions whose age exceeds the configured timeout and sends a synthesized stop event
     * for each.
     */
    private void clear() {

        try {

            for (final Map.Entry<StreamingType, Map<String, Long>> entry : sessionTimers.entrySet()) {

                final var iterator = entry.getValue().entrySet().iterator();

                while (iterator.hasNext()) {

                    final var session = iterator.next();

                    // Example: timeout 60000, start 1000, now 62000 gives 61000 > 60000, so it
                    // expires; exactly 60000 elapsed does not.
                    if (System.currentTimeMillis() - session.getValue() > MotadataConfigUtil.getStreamingSessionTimeoutMillis()) {

                        // Removing through the iterator avoids ConcurrentModificationException
                        // while walking the map.
                        iterator.remove(); // remove the session from map
                        // The regex escapes the pipes; "s1``||``u9" splits to ["s1","u9"], while a
                        // plain "s1" yields ["s1"] and the uuid falls back to the session id.
                        final var ids = sessions.get(entry.getKey()).remove(session.getKey()).split("``\\|\\|``");

                        vertx.eventBus().send("tracker.stream", new JsonObject().put(STREAMING_TYPE, entry.getKey().getName()).put("session-id", ids[0]).put("ui.event.uuid", ids.length > 1 ? ids[1] : ids[0]).put("event.type", "streaming.stop"));
                    }
                }
            }
        } catch (final Exception exception) {
            // Any exception ends this pass early; remaining sessions are checked on the next tick.
            LOGGER.error(exception);
        }
    }

    public enum StreamingType {

        LOG_TAIL("Log Tail"),
        TRAP_TAIL("Trap Tail"),
        EVENT_ENGINE_STATS("Event Engine Stats"),
        EVENT_TRACKER("Event Tracker");

        /**
         * Lookup by display name; names are distinct, so toMap does not throw on duplicates, and
         * unknown names map to null.
         */
        private static final Map<String, StreamingType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(StreamingType::getName, e -> e)));
        private final String name;

        StreamingType(final String name) {
            this.name = name;
        }

        public static StreamingType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }
}
