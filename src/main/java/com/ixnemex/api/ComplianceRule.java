/*
 * Serves the REST endpoint for compliance rules on top of the shared create/read/update/delete
 * flow of AbstractAPI, adding a route that lists a rule's references. Before create and update,
 * tag entries in the request are passed through the tag store and replaced with the value it
 * returns. Reads replace stored tag ids with full tag records, and create, update and delete
 * publish a "change.notification" event naming the compliance rule change type after the reply is
 * sent.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.ComplianceRuleConfigStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class ComplianceRule extends AbstractAPI {

    /**
     * Keys used in compliance rule records and request bodies; COMPLIANCE_RULE_TAGS holds tag ids
     * as stored.
     */
    public static final String COMPLIANCE_RULE_NAME = "compliance.rule.name";
    public static final String COMPLIANCE_RULE_CHECK_TYPE = "compliance.rule.check.type";
    public static final String COMPLIANCE_RULE_CONDITIONS = "compliance.rule.conditions";
    public static final String COMPLIANCE_RULE_BLOCK_CRITERIA = "compliance.rule.block.criteria";
    public static final String COMPLIANCE_RULE_BLOCK_START = "compliance.rule.block.start";
    public static final String COMPLIANCE_RULE_BLOCK_END = "compliance.rule.block.end";
    public static final String COMPLIANCE_RULE_CHECK_CATEGORY = "compliance.rule.check.category";
    public static final String COMPLIANCE_RULE_SEVERITY = "compliance.rule.severity";
    public static final String COMPLIANCE_RULE_TAGS = "compliance.rule.tags";
    public static final String COMPLIANCE_RULE_CONTEXT = "compliance.rule.context";
    public static final String COMPLIANCE_RULE_RUNBOOKS = "compliance.rule.runbooks";
    public static final String COMPLIANCE_RULE_COMMAND = "compliance.rule.command";
    private static final Logger LOGGER = new Logger(ComplianceRule.class, "api", "Compliance Rule API");

    protected ComplianceRule() {
        super("compliance-rules", ComplianceRuleConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {
        try {
            // Base routes are registered first; a failure while adding the references route is
            // only logged.
            super.init(router);
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected Future<JsonObject> beforeCreate(final RoutingContext routingContext) {
        return qualify(routingContext, "create");
    }

    /**
     * Rewrites the request body in place, then completes with that same body, which the base flow
     * uses as the parameters to store.
     */
    private Future<JsonObject> qualify(final RoutingContext routingContext, final String operation) {
        final Promise<JsonObject> promise = Promise.promise();
        final JsonObject params = routingContext.body().asJsonObject();
        // The promise is completed only for "create" and "update", the two operations this class
        // passes in.
        if (operation.equalsIgnoreCase("create") || operation.equalsIgnoreCase("update")) {
            // TagConfigStore.addItems is given the compliance tag type and the value returned
            // replaces the client's tag list.
            params.put(COMPLIANCE_RULE_TAGS, TagConfigStore.getStore().addItems(params.getJsonArray(COMPLIANCE_RULE_TAGS), Tag.TagType.COMPLIANCE.getName(), "1"));
            promise.complete(params);
        }
        return promise.future();
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {
        return qualify(routingContext, "update");
    }

    @Override
    protected Future<Void> afterGetAll(final JsonArray response, final RoutingContext routingContext) {
        final JsonArray result = new JsonArray();
        // Each row's tag id list is swapped for the matching tag records before the whole list is
        // sent with status 200.
        for (int index = 0; index < response.size(); index++) {
            final JsonObject complianceRule = response.getJsonObject(index);
            complianceRule.put(COMPLIANCE_RULE_TAGS, TagConfigStore.getStore().getItems(complianceRule.getJsonArray(COMPLIANCE_RULE_TAGS)));
            result.add(complianceRule);
        }
        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", result));
        return Future.succeededFuture();
    }

    @Override
    protected Future<Void> afterGet(JsonObject result, final RoutingContext routingContext) {
        try {
            // The record is copied before tag expansion so the caller's object keeps its plain tag
            // ids.
            result = new JsonObject().mergeIn(result);
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                    .put("result", result.put(COMPLIANCE_RULE_TAGS, TagConfigStore.getStore().getItems(result.getJsonArray(COMPLIANCE_RULE_TAGS)))));
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }

        return Future.succeededFuture();
    }

    @Override
    @SuppressWarnings("ALL")
    protected Future<Void> afterCreate(final JsonObject response, final RoutingContext routingContext) {
        // The reply goes out before the event, and the event carries the same response object with
        // the notification type added.
        send(routingContext, response);
        Bootstrap.vertx().eventBus().publish("change.notification",
                response.put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_COMPLIANCE_RULE.name()));
        return Future.succeededFuture();
    }

    @Override
    @SuppressWarnings("ALL")
    protected Future<Void> afterDelete(final JsonObject response, final RoutingContext routingContext) {
        send(routingContext, response);
        Bootstrap.vertx().eventBus().publish("change.notification",
                response.put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_COMPLIANCE_RULE.name()));
        // After notifying listeners, the base class finishes its own delete handling.
        return super.afterDelete(response, routingContext);
    }

    @Override
    @SuppressWarnings("ALL")
    protected Future<JsonObject> afterUpdate(final JsonObject response, final RoutingContext routingContext) {
        send(routingContext, response);
        Bootstrap.vertx().eventBus().publish("change.notification",
                response.put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_COMPLIANCE_RULE.name()));
        return Future.succeededFuture();
    }
}
