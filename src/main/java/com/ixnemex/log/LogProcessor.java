/*
 * Runs an EventEngine for the configured event type as a verticle, with event offsets persisted
 * and events forwarded on the log processor port; start completes through the engine and stop
 * shuts that same engine down.
 */
package com.ixnemex.log;

import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;

public class LogProcessor extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(LogProcessor.class, "log", "Log Processor");

    private EventEngine eventEngine;

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        eventEngine = new EventEngine().setPersistEventOffset(true).setEventType(config().getString("event.type")).setEventForwarderPort(MotadataConfigUtil.getLogProcessorPort()).setEventForwarder(true).setLogger(LOGGER).start(vertx,promise);
    }

    @Override
    public void stop(Promise<Void> promise) throws Exception {
        eventEngine.stop(vertx,promise);
    }

}
