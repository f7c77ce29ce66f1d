package com.ixnemex.api;

import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

/**
 * The account of the logged-in user (a user record of the user store): the user reads it and changes its own
 * profile, preferences and password (the old password is required to set a new one).
 */
public class MyAccount extends AbstractAPI {

    private static final Logger LOGGER = new Logger(MyAccount.class, "api", "My Account API");

    public MyAccount() {
        super("my-account", UserConfigStore.getStore(), LOGGER, new CipherUtil());
    }

    @Override
    public void init(final Router router) {

        try {

            router.get("/" + endpoint).handler(this::get);

            router.put("/" + endpoint + "/:id").handler(this::validate).handler(this::update);

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    @Override
    protected void get(final RoutingContext routingContext) {

        final var item = UserConfigStore.getStore().getItem(routingContext.user().principal().getLong("id"));

        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", item != null ? CommonUtil.removeSensitiveFields(item, true) : new JsonObject()));
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {

        final var parameters = routingContext.body().asJsonObject();

        final var item = UserConfigStore.getStore().getItem(routingContext.user().principal().getLong("id"));

        if (item == null || CommonUtil.getLong(routingContext.request().getParam("id")) != item.getLong("id")) {

            return fail(routingContext, ErrorMessageConstants.MY_ACCOUNT_UPDATE_ACTION_NOT_ALLOWED);
        }

        // what the administrator assigns stays as it is
        parameters.remove("user.name");

        parameters.remove("user.role");

        parameters.remove("user.groups");

        parameters.remove("user.status");

        parameters.remove("user.type");

        final var oldPassword = parameters.remove("user.old.password");

        if (parameters.getValue("user.password") != null) {

            if (oldPassword == null || !CommonUtil.getString(oldPassword).equals(cipherUtil.decrypt(item.getString("user.password")))) {

                return fail(routingContext, ErrorMessageConstants.INCORRECT_OLD_PASSWORD);
            }

            parameters.put("user.password.last.updated.time", DateTimeUtil.currentMilliSeconds());
        }

        routingContext.setBody(Buffer.buffer(parameters.encode()));

        alterParameters(routingContext, CommonUtil.getEntitySchema(endpoint));

        return Future.succeededFuture(routingContext.body().asJsonObject());
    }

    private Future<JsonObject> fail(final RoutingContext routingContext, final String message) {

        send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", message));

        return Future.failedFuture(message);
    }
}
