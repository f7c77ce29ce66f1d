package com.ixnemex.api;

import com.ixnemex.store.LogParserPluginConfigStore;
import com.ixnemex.util.Logger;

// the store notifies the log parsers of added, updated and deleted plugins
public class LogParserPlugin extends AbstractAPI {

    private static final Logger LOGGER = new Logger(LogParserPlugin.class, "api", "Log Parser Plugin API");

    public LogParserPlugin() {
        super("log-parser-plugins", LogParserPluginConfigStore.getStore(), LOGGER);
    }
}
