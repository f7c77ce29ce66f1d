package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.ArtifactConfigStore;
import com.ixnemex.util.CommonUtil;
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

            router.post("/" + endpoint + "/:id/upgrade").handler(this::upgrade);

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

    // POST /:id/upgrade {"patch.artifact.file"}: the upgrade request for an artifact record, to its manager (master.upgrade for the app)
    private void upgrade(final RoutingContext routingContext) {

        try {

            final var artifact = ArtifactConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

            final var file = routingContext.body().isEmpty() ? null : routingContext.body().asJsonObject().getString("patch.artifact.file");

            if (artifact != null && CommonUtil.isNotNullOrEmpty(file)) {

                final var type = artifact.getString("artifact.type").toUpperCase();

                final var event = new JsonObject().put("event.topic", "motadata.manager ").put("id", artifact.getLong("id")).put("system.bootstrap.type", type).put("patch.artifact.file", file);

                if (type.equals(GlobalConstants.BootstrapType.AGENT.name())) {

                    event.put("event.type", "agent.upgrade").put("agent.id", artifact.getString("artifact.id"));
                } else {

                    event.put("event.type", type.equals(GlobalConstants.BootstrapType.APP.name()) ? "master.upgrade" : "remote.event.processor.upgrade").put("remote.event.processor.uuid", artifact.getString("artifact.id"));
                }

                Bootstrap.vertx().eventBus().send("publication.motadata.manager", event);

                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s upgrade started", type)).put("id", artifact.getLong("id")));
            } else {

                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", artifact == null ? "Item not found" : "Missing information: patch.artifact.file is a required field"));
            }
        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }
}
