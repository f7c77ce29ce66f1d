/*
 * Exposes the base CRUD API for AS mapper records at flow-as-mappers, backed by the flow AS mapper
 * config store. The public constants hold the record's field keys.
 */
package com.ixnemex.api;

import com.ixnemex.store.FlowASMapperConfigStore;
import com.ixnemex.util.Logger;

public class FlowASMapper extends AbstractAPI {
    public static final String FLOW_AS_MAPPER_NAME = "flow.as.mapper.name";

    public static final String FLOW_AS_MAPPER_NUMBER = "flow.as.mapper.number";

    public static final String FLOW_AS_MAPPER_ORGANIZATION = "flow.as.mapper.organization";

    public static final String FLOW_AS_MAPPER_GROUP = "flow.as.mapper.group";

    private static final Logger LOGGER = new Logger(ApplicationMapper.class,"api","Flow AS Mapper API");

    public FlowASMapper() {
        super("flow-as-mappers", FlowASMapperConfigStore.getStore(), LOGGER);
    }
}
