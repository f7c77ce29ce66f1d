package com.ixnemex.api;

import com.ixnemex.store.ApplicationMapperConfigStore;
import com.ixnemex.util.Logger;

/**
 * Application mapper API class, maps applications to protocol and port.
 */

public class ApplicationMapper extends AbstractAPI {

    /**
     * JSON field names of an application mapper entry. UDP and TCP are the protocol values defined
     * here.
     */
    public static final String APPLICATION_MAPPER_PROTOCOL = "application.mapper.protocol";
    public static final String APPLICATION_MAPPER_PROTOCOL_UDP = "UDP";
    public static final String APPLICATION_MAPPER_PROTOCOL_TCP = "TCP";
    public static final String APPLICATION_MAPPER_PORT = "application.mapper.port";
    public static final String APPLICATION_MAPPER_NAME = "application.mapper.name";
    private static final Logger LOGGER = new Logger(ApplicationMapper.class, "api", "Application Mapper API");

    /**
     * Creates a new instance of Application Mapper API
     */
    public ApplicationMapper() {
        // All handlers come from AbstractAPI, using "application-mappers" and the application
        // mapper store.
        super("application-mappers", ApplicationMapperConfigStore.getStore(), LOGGER);
    }
}
