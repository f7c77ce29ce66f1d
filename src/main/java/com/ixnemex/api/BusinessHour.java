/*
 * Serves the business-hour REST API on the "business-hours" endpoint, backed by the business-hour
 * config store. Besides the base class's setup, it adds a route that lists the entities
 * referencing one business hour. The reference lookup runs asynchronously in the store, and its
 * result is reshaped so that server objects carrying an agent key are reported under the agent
 * entity instead of the object entity.
 */
package com.ixnemex.api;

import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.BusinessHourConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class BusinessHour extends AbstractAPI {

    private static final Logger LOGGER = new Logger(BusinessHour.class, "api", "Business Hour API");

    public static final String BUSINESS_HOUR_NAME = "business.hour.name";
    public static final String BUSINESS_HOUR_CONTEXT = "business.hour.context";

    public BusinessHour() {

        super("business-hours", BusinessHourConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {

        try {

            super.init(router);

            // Registered after the base class's routes; any exception here is logged and not
            // rethrown, so the rest of router setup carries on.
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

    }

    @Override
    protected void getReferences(final RoutingContext routingContext) {

        try {

            // The store's result maps each referencing entity type's name to an array of entries;
            // that map is walked key by key to build the reply.
            configStore.getReferenceEntities(CommonUtil.getLong(routingContext.request().getParam("id")))
                    .onComplete(response -> {

                        if (response.succeeded()) {

                            final JsonObject result = new JsonObject();

                            for (final String entity : response.result().getMap().keySet()) {

                                if (entity.equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {

                                    // server objects monitored through an agent are listed separately as agents
                                    result.put(APIConstants.Entity.OBJECT.getName(), new JsonArray())
                                            .put(APIConstants.Entity.AGENT.getName(), new JsonArray());

                                    final JsonArray entities = response.result().getJsonArray(entity);

                                    for (int index = 0; index < entities.size(); index++) {

                                        // An entry goes to the agent list only when both tests
                                        // pass: its category matches server, ignoring case, and it
                                        // has an "object.agent" key. A server entry without that
                                        // key, or a non-server entry that has it, stays under
                                        // objects.
                                        if (entities.getJsonObject(index).getString("object.category")
                                                .equalsIgnoreCase(NMSConstants.Category.SERVER.getName()) && entities.getJsonObject(index).containsKey("object.agent")) {

                                            result.getJsonArray(APIConstants.Entity.AGENT.getName()).add(entities.getJsonObject(index));

                                        } else {

                                            result.getJsonArray(APIConstants.Entity.OBJECT.getName()).add(entities.getJsonObject(index));

                                        }

                                    }

                                } else {

                                    // Entity types other than objects are copied unchanged.
                                    result.put(entity, response.result().getJsonArray(entity));

                                }

                            }

                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put(
                                    "result", result));

                        } else {

                            // Failure replies with response code 500, the cause's message, error
                            // code MD031 and the formatted stack trace.
                            send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put(
                                    "message", String.format("Internal server exception, Possible reason: %s", response.cause().getMessage())).put("error.code", "MD031").put(
                                    "error", CommonUtil.formatStackTrace(response.cause().getStackTrace())));
                        }
                    });

        } catch (final Exception exception) {

            // Handles only exceptions thrown before the asynchronous lookup starts; failures
            // inside the lookup are answered in the failure branch above.
            APIUtil.sendResponse(exception, routingContext);
        }
    }
}
