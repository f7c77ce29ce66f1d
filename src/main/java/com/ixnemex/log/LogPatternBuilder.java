/*
 * A verticle whose start only creates an empty mapper set and completes its promise, and whose
 * stop hands the promise to an event engine if one is set or completes it otherwise.
 */
package com.ixnemex.log;

import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;

import java.util.HashSet;
import java.util.Set;

public class LogPatternBuilder extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(LogPatternBuilder.class, "log", "Log Pattern Builder");

    private EventEngine eventEngine;

    private final StringBuilder builder = new StringBuilder(0);

    private Set<String> mappers;

    @Override
    public void start(Promise<Void> promise) throws Exception {

        try {
            mappers = new HashSet<>();

            // The callback is attached before complete, so the debug line is logged once the
            // promise completes; an exception fails the promise instead.
            promise.future().onComplete(handler -> LOGGER.debug(config().getString("event.type") + " started successfully!!!"));

            promise.complete();
        } catch (final Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }
    }

    @Override
    public void stop(Promise<Void> promise) {
        if (eventEngine != null) {
            eventEngine.stop(vertx, promise);
        } else {
            promise.complete();
        }
    }
}
