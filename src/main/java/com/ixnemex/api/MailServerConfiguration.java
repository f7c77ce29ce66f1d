package com.ixnemex.api;

import com.ixnemex.store.MailServerConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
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

    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject entity, final RoutingContext routingContext) {

        MailServerConfigStore.getStore().updateStore();

        return super.afterUpdate(entity, routingContext);
    }
}
