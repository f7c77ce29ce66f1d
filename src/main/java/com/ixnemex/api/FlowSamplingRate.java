/*
 * Lists flow sampling-rate records merged with the network interface data of their source. The
 * list covers only event sources whose event.type includes flow. First an index of interfaces is
 * built from the metric store, keyed by source name and interface index. Then each sampling-rate
 * record is joined to its interface by the same key. Records without a matching interface are
 * returned unchanged.
 */
package com.ixnemex.api;

import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.FlowSamplingRateConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.Set;

public class FlowSamplingRate extends AbstractAPI {

    private static final Logger LOGGER = new Logger(FlowSamplingRate.class, "api", "Flow Sampling Rate API");

    public FlowSamplingRate() {
        super("flow-sampling-rates", FlowSamplingRateConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {

        try {
            // The base init receives a set naming create and delete. Errors while registering
            // routes are logged instead of thrown.
            super.init(router, Set.of("create","delete"));
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected void getAll(final RoutingContext routingContext) {

        try {
            JsonArray sources =
                    EventSourceConfigStore.getStore().getItemsByMultiValueFieldAny("event.type", new JsonArray().add("flow"));

            HashMap<String, JsonObject> interfaceMap = new HashMap<>();

            JsonArray entities = new JsonArray();

            // With no flow sources the response is an empty list, even if sampling-rate records
            // exist.
            if (sources != null && !sources.isEmpty()) {

                // interfaces keyed by source and interface index
                for (int i = 0; i < sources.size(); i++) {
                    String source = sources.getJsonObject(i).getString("event.source");
                    if (source != null) {
                        JsonArray interfaces = MetricConfigStore.getStore().getNetworkInterfacesBySource(source);
                        if (interfaces != null) {
                            for (int index = 0; index < interfaces.size(); index++) {
                                JsonObject jsonObject = interfaces.getJsonObject(index);
                                interfaceMap.put(source + "``||``" + jsonObject.getString("interface.index"), jsonObject);
                            }
                        }
                    }
                }

                JsonArray samplingRates = FlowSamplingRateConfigStore.getStore().getItems();
                for (int index = 0; index < samplingRates.size(); index++) {
                    JsonObject jsonObject = samplingRates.getJsonObject(index);

                    String key = jsonObject.getString("event.source") + "``||``" + jsonObject.getString("interface.index");

                    if (interfaceMap.containsKey(key) && interfaceMap.get(key) != null) {
                        JsonObject value = interfaceMap.get(key);
                        // mergeIn copies the interface fields into the record and overwrites any
                        // field both share with the interface's value.
                        jsonObject.mergeIn(value);
                    }

                    entities.add(jsonObject);
                }
            }
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", entities));

        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }
}
