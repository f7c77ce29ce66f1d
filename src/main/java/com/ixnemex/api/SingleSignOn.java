/*
 * Validates and reshapes the single sign-on configuration before it is saved, re-initialises SSO
 * handling after a save, and adds derived service-provider URLs when the configuration is read.
 * beforeUpdate accepts only SAML2.0 and branches on how the identity provider is configured: an
 * uploaded metadata file, whose path isInside confines to the uploads directory, or manual
 * settings that keep only one of certificate and fingerprint. Every rejection sends a 400 response
 * itself and then fails the returned future with the same message.
 */
package com.ixnemex.api;

import com.ixnemex.GlobalConstants;
import com.ixnemex.store.SingleSignOnConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.SingleSignOnUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

public class SingleSignOn extends AbstractAPI {

    public static final String SAML_AUTHENTICATION_PROTOCOL = "saml.authentication.protocol";
    public static final String SAML_AUTHENTICATION_CONTEXT = "saml.authentication.context";
    public static final String SAML_IDENTITY_PROVIDER_ENTITY_ID = "saml.identity.provider.entity.id";
    public static final String SAML_IDENTITY_PROVIDER_LOGIN_URL = "saml.identity.provider.login.url";
    public static final String SAML_IDENTITY_PROVIDER = "saml.identity.provider";
    public static final String SAML_IDENTITY_PROVIDER_FINGERPRINT = "saml.identity.provider.fingerprint";
    public static final String SAML_IDENTITY_PROVIDER_METADATA_FILE = "saml.identity.provider.metadata.file";
    public static final String SAML_IDENTITY_PROVIDER_CONFIGURATION = "saml.identity.provider.configuration";
    public static final String SAML_IDENTITY_PROVIDER_CERTIFICATE_CONFIGURATION = "saml.identity.provider.certificate.configuration";
    public static final String SAML_IDENTITY_PROVIDER_CERTIFICATE = "saml.identity.provider.certificate";
    public static final String SAML_SERVICE_PROVIDER_LOGIN_URL = "saml.service.provider.login.url";
    public static final String SAML_SERVICE_PROVIDER_LOGOUT_URL = "saml.service.provider.logout.url";
    public static final String SAML_CONSUMER_SERVICE_URL = "saml.consumer.service.url";
    public static final String SAML_SERVICE_PROVIDER_ENTITY_ID = "saml.service.provider.entity.id";
    public static final String SAML_FILE_BASED_AUTHENTICATION = "saml.file.based.authentication";
    public static final String SAML_CONFIGURATION_FILE = "saml.configuration.file";
    /**
     * The only protocol value beforeUpdate accepts, compared case-sensitively.
     */
    public static final String SAML_2 = "SAML2.0";
    private static final Logger LOGGER = new Logger(SingleSignOn.class, "api", "Single Sign On");

    public SingleSignOn() {
        super("single-sign-on", SingleSignOnConfigStore.getStore(), new Logger(SingleSignOn.class, "api", "Single Sign On API"));
    }

    @Override
    public void init(final Router router) {
        try {
            // The base class receives the operation names create and delete; a failure while
            // registering routes is logged and swallowed so startup goes on.
            super.init(router, Set.of("create", "delete"));
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {
        final Promise<JsonObject> promise = Promise.promise();

        final JsonObject entity = routingContext.body().asJsonObject();

        // Both the protocol and the context key must be present with non-empty values, otherwise
        // the request is rejected as missing.
        if (entity.containsKey(SAML_AUTHENTICATION_PROTOCOL) && CommonUtil.isNotNullOrEmpty(entity.getString(SAML_AUTHENTICATION_PROTOCOL)) && entity.containsKey(SAML_AUTHENTICATION_CONTEXT) && CommonUtil.isNotNullOrEmpty(entity.getString(SAML_AUTHENTICATION_CONTEXT))) {
            if (entity.getString(SAML_AUTHENTICATION_PROTOCOL).equals(SAML_2)) {
                final JsonObject context = entity.getJsonObject(SAML_AUTHENTICATION_CONTEXT);

                if (context.getString(SAML_IDENTITY_PROVIDER_CONFIGURATION).equalsIgnoreCase("upload.metadata.file")) {
                    final String uploads = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads";
                    // The file name is the "result" field of the first metadata array element,
                    // joined onto the uploads directory under the current directory.
                    final String file = uploads + GlobalConstants.PATH_SEPARATOR + context.getJsonArray(SAML_IDENTITY_PROVIDER_METADATA_FILE).getJsonObject(0).getString("result");

                    if (!isInside(uploads, file)) {
                        send(routingContext, new JsonObject().put("status", "fail").put("error.code", "MD022").put("response-code", 400).put("message", "Invalid metadata file"));

                        promise.fail("Invalid metadata file");

                        return promise.future();
                    }

                    // The incoming context is replaced by a new object rather than edited, so
                    // other keys sent with it are not saved, and the service-provider entity id is
                    // fixed.
                    final JsonObject authenticationContext = new JsonObject();
                    authenticationContext.put(SAML_FILE_BASED_AUTHENTICATION, true);
                    authenticationContext.put(SAML_CONFIGURATION_FILE, file);
                    authenticationContext.put(SAML_SERVICE_PROVIDER_ENTITY_ID, "Example-Platform").put(SAML_IDENTITY_PROVIDER, context.getString(SAML_IDENTITY_PROVIDER)).put(SAML_IDENTITY_PROVIDER_CONFIGURATION, "upload.metadata.file").put(SAML_IDENTITY_PROVIDER_METADATA_FILE, context.getJsonArray(SAML_IDENTITY_PROVIDER_METADATA_FILE));
                    entity.put(SAML_AUTHENTICATION_CONTEXT, authenticationContext);
                } else {
                    context.put(SAML_FILE_BASED_AUTHENTICATION, false);

                    // Manual mode reads the stored configuration so the credential not chosen can
                    // be cleared.
                    final JsonObject item = SingleSignOnConfigStore.getStore().getItem().getJsonObject(SAML_AUTHENTICATION_CONTEXT);

                    // Manual fingerprint clears the certificate, and any other certificate
                    // configuration clears the fingerprint. The request copy is stripped only when
                    // the stored item holds that key. For example, if the stored item has a
                    // fingerprint and the request picks a certificate, the fingerprint is dropped
                    // from both.
                    if (context.containsKey(SAML_IDENTITY_PROVIDER_CERTIFICATE_CONFIGURATION) && context.getString(SAML_IDENTITY_PROVIDER_CERTIFICATE_CONFIGURATION).equalsIgnoreCase("configure.manually.fingerprint")) {
                        if (item.containsKey(SAML_IDENTITY_PROVIDER_CERTIFICATE)) {
                            item.remove(SAML_IDENTITY_PROVIDER_CERTIFICATE);
                            context.remove(SAML_IDENTITY_PROVIDER_CERTIFICATE);
                        }
                    } else {
                        if (item.containsKey(SAML_IDENTITY_PROVIDER_FINGERPRINT)) {
                            item.remove(SAML_IDENTITY_PROVIDER_FINGERPRINT);
                            context.remove(SAML_IDENTITY_PROVIDER_FINGERPRINT);
                        }
                    }
                }

                // The request body, possibly rewritten above, becomes the entity the base update
                // saves.
                promise.complete(entity);
            } else {
                send(routingContext, new JsonObject().put("status", "fail").put("error.code", "MD022").put("response-code", 400).put("message", "Invalid Authentication Protocol"));

                promise.fail("Invalid Authentication Protocol");
            }
        } else {
            send(routingContext, new JsonObject().put("status", "fail").put("error.code", "MD022").put("response-code", 400).put("message", "Authentication protocol/context missing"));

            promise.fail("Authentication protocol/context missing");
        }

        return promise.future();
    }


    /**
     * With base /app/uploads, /app/uploads/a.xml is inside. /app/uploads/../etc/a.xml normalises
     * to /app/etc/a.xml and is outside. /app/uploads2/a.xml is outside because startsWith matches
     * whole name elements. The base itself is rejected, which covers an empty file name.
     */
    private static boolean isInside(final String base, final String file) {
        final Path basePath = Paths.get(base).toAbsolutePath().normalize();
        final Path filePath = Paths.get(file).toAbsolutePath().normalize();

        return filePath.startsWith(basePath) && !filePath.equals(basePath);
    }

    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject entity, final RoutingContext routingContext) {
        // SSO handling is re-initialised from the saved configuration before the base class
        // finishes the update.
        SingleSignOnUtil.init();

        return super.afterUpdate(entity, routingContext);
    }

    @Override
    protected Future<Void> afterGetAll(final JsonArray entities, final RoutingContext routingContext) {
        // The URLs go into the first entity's authentication context, so at least one entity with
        // a context object is expected; a server URL u gives u + /api/v1/sso/callback as the
        // consumer service URL.
        final String url = SingleSignOnUtil.getServerURL();

        entities.getJsonObject(0).getJsonObject(SAML_AUTHENTICATION_CONTEXT)
                .put(SAML_SERVICE_PROVIDER_LOGIN_URL, url + "/api/v1/sso").put(SAML_CONSUMER_SERVICE_URL, url + "/api/v1/sso/callback").put(SAML_SERVICE_PROVIDER_LOGOUT_URL, url + "/api/v1/sso/logout");

        // The response is sent here, so only a succeeded future is returned.
        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", entities));

        return Future.succeededFuture();
    }
}
