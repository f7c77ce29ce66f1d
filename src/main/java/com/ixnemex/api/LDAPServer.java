package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.LDAPServerConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.LDAPUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

/**
 * LDAP server API. The users of the server's user groups are synced into the user store when the server is created
 * and on POST /ldap-servers/:id/sync (the result goes to the session as ui.action.ldap.server.sync); deleting the
 * server deletes its LDAP users.
 */
public class LDAPServer extends AbstractAPI {

    private static final Logger LOGGER = new Logger(LDAPServer.class, "api", "LDAP Server API");

    public LDAPServer() {
        super("ldap-servers", LDAPServerConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {

        super.init(router);

        router.post("/" + endpoint + "/:id/sync").handler(this::validateSync).handler(this::sync);
    }

    private void validateSync(final RoutingContext routingContext) {

        if (APIUtil.testNumericRule(routingContext.request().getParam("id"), routingContext)) {

            routingContext.next();
        }
    }

    private void sync(final RoutingContext routingContext) {

        try {

            sync(routingContext, CommonUtil.getLong(routingContext.request().getParam("id")));

            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", "LDAP server sync initiated"));

        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private void sync(final RoutingContext routingContext, final long id) {

        LDAPUtil.syncLDAPUsers(routingContext.user().principal().getString("session-id"), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), id);
    }

    @Override
    protected Future<Void> afterCreate(final JsonObject entity, final RoutingContext routingContext) {

        sync(routingContext, entity.getLong("id"));

        return super.afterCreate(entity, routingContext);
    }

    @Override
    protected Future<Void> afterDelete(final JsonObject entity, final RoutingContext routingContext) {

        Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_LDAP_USER.name()).put("id", entity.getLong("id")));

        return super.afterDelete(entity, routingContext);
    }
}
