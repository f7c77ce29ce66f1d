/*
 * Exposes the base CRUD API for geolocation mapper profiles at flow-geolocation-mappers, backed by
 * the flow geolocation mapper config store. The public constants give the field keys for profile
 * name, country, city, description and group.
 */
package com.ixnemex.api;

import com.ixnemex.store.FlowGeolocationMapperConfigStore;
import com.ixnemex.util.Logger;

public class FlowGeolocationMapper extends AbstractAPI {
    public static final String FLOW_GEOLOCATION_MAPPER_PROFILE_NAME = "flow.geolocation.mapper.profile.name";

    public static final String FLOW_GEOLOCATION_MAPPER_COUNTRY = "flow.geolocation.mapper.country";

    public static final String FLOW_GEOLOCATION_MAPPER_DESCRIPTION = "flow.geolocation.mapper.description";

    public static final String FLOW_GEOLOCATION_MAPPER_CITY = "flow.geolocation.mapper.city";

    public static final String FLOW_GEOLOCATION_MAPPER_GROUP = "flow.geolocation.mapper.group";

    private static final Logger LOGGER = new Logger(FlowGeolocationMapper.class,"api","Flow Geolocation Mapper API");

    public FlowGeolocationMapper(){
        super("flow-geolocation-mappers", FlowGeolocationMapperConfigStore.getStore(), LOGGER);
    }
}
