/*
 * Hooks into Vert.x web request logging in the short format and writes each access line to the API
 * logger at trace level.
 */
package com.ixnemex.api;

import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.ext.web.handler.LoggerFormat;
import io.vertx.ext.web.handler.impl.LoggerHandlerImpl;

public class RequestLogger extends LoggerHandlerImpl {

    private static final Logger LOGGER = new Logger(RequestLogger.class, "api", "Request Logger");

    public RequestLogger() {
        super(false, LoggerFormat.SHORT);
    }

    /**
     * Drops every line unless trace logging is enabled.
     */
    protected void doLog(final int status, final String message) {
        if (CommonUtil.traceEnabled()) {
            LOGGER.trace(message);
        }
    }
}
