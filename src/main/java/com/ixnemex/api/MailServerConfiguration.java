package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.MailServerConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Set;

/**
 * The mail server configuration of the installation: read and updated only; the reloaded store tells the
 * mail client of the change (MAIL_SERVER change notification).
 */
public class MailServerConfiguration extends AbstractAPI {

    private static final Logger LOGGER = new Logger(MailServerConfiguration.class, "api", "Mail Server Configuration API");

    public MailServerConfiguration() {
        super("mail-server-configuration", MailServerConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {
        super.init(router, Set.of("create", "delete"));
    }

    // the login of the default (basic) mail credential profile is kept in that profile, where EmailUtil reads it (see Patch8014)
    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {

        final var entity = routingContext.body().asJsonObject();

        final var profile = CredentialProfileConfigStore.getStore().getItem(CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE);

        if (entity.containsKey("mail.server.username") && profile != null && CommonUtil.getLong(entity.getValue("mail.server.credential.profile")) == CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE) {

            final var context = profile.getJsonObject("credential.profile.context").put("username", entity.remove("mail.server.username"));

            if (entity.containsKey("mail.server.password")) {

                context.put("password", entity.remove("mail.server.password"));
            }

            final Promise<JsonObject> promise = Promise.promise();

            Bootstrap.configDBService().update("credential.profile", new JsonObject().put("field", "id").put("value", CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE), profile,
                    routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {

                        if (result.succeeded()) {

                            CredentialProfileConfigStore.getStore().updateItem(CredentialProfile.DEFAULT_EMAIL_CREDENTIAL_PROFILE).onComplete(updated -> promise.complete(entity));

                        } else {

                            promise.fail(result.cause());
                        }
                    });

            return promise.future();
        }

        return Future.succeededFuture(entity);
    }

    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject entity, final RoutingContext routingContext) {

        MailServerConfigStore.getStore().updateStore();

        return super.afterUpdate(entity, routingContext);
    }
}
