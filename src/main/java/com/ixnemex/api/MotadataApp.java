package com.ixnemex.api;

import com.ixnemex.store.ArtifactConfigStore;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

/**
 * The installed application (system router): the version of this server and the artifact records
 * (artifact.type/id/version/upgrade status) of the app, its remote event processors and agents.
 */
public class MotadataApp extends AbstractAPI {

    private static final Logger LOGGER = new Logger(MotadataApp.class, "api", "Motadata App API");

    public MotadataApp() {
        super("motadata-app", ArtifactConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {

        try {

            router.get("/" + endpoint).handler(this::getApp);

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    private void getApp(final RoutingContext routingContext) {

        try {

            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                    .put("result", new JsonObject().put("version", MotadataConfigUtil.getVersion()).put("artifacts", ArtifactConfigStore.getStore().getItems())));

        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }
}
