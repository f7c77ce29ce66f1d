package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.InfoMessageConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.store.ActiveUserCacheStore;
import com.ixnemex.store.AuthTokenConfigStore;
import com.ixnemex.store.LDAPServerConfigStore;
import com.ixnemex.store.MailServerConfigStore;
import com.ixnemex.store.PersonalAccessTokenConfigStore;
import com.ixnemex.store.TwoAuthenticationConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.store.UserRoleConfigStore;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LDAPUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.SingleSignOnUtil;
import com.ixnemex.util.TwoFactorAuthenticationUtil;
import com.unboundid.ldap.sdk.LDAPConnection;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.PemKeyCertOptions;
import io.vertx.ext.auth.User;
import io.vertx.ext.bridge.BridgeEventType;
import io.vertx.ext.bridge.PermittedOptions;
import io.vertx.ext.web.FileUpload;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.handler.FileSystemAccess;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.ext.web.handler.sockjs.BridgeEvent;
import io.vertx.ext.web.handler.sockjs.SockJSBridgeOptions;
import io.vertx.ext.web.handler.sockjs.SockJSHandler;
import io.vertx.ext.web.handler.sockjs.SockJSHandlerOptions;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * HTTP(S) server of the app: the REST API under /api/v1 (token login, bearer token / personal access token
 * authentication), the SAML SSO endpoints, the SockJS event-bus bridge of the UI, file upload/download and the UI files.
 */
public class APIServer extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(APIServer.class, "api", "API Server");

    private static final String UPLOADS = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads";

    private static final String DIST = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "dist";

    // addresses the UI sends to besides the ui.* ones (their consumers reply to the session of the sender)
    private static final Set<String> UI_REQUESTS = Set.of("user.ping", "config.query", "object.status.query", "severity.query", "runbook.worklog.query", "agent.heartbeat.status.query", "remote.event.processor.heartbeat.status.query", "observer.heartbeat.status.query", "event.audit.export", "event.log.export", "active.notification.query", "health.statistics", "oauth.context.generate");

    // tokens of SSO logins until the UI collects them with the session id it was redirected with
    private static final Map<String, JsonObject> SSO_SESSIONS = new ConcurrentHashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final long OTP_VALIDITY_MILLIS = TimeUnit.MINUTES.toMillis(3);

    private final CipherUtil cipherUtil = new CipherUtil();

    private HttpServer httpServer;

    @Override
    public void start(final Promise<Void> promise) {

        try {

            final var router = Router.router(vertx);

            if (MotadataConfigUtil.enableHTTPLogging()) {

                router.route().handler(new RequestLogger());
            }

            if (MotadataConfigUtil.corsEnabled()) {

                router.route().handler(CorsHandler.create().allowedMethods(Set.of(HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.OPTIONS)).allowedHeaders(Set.of("Authorization", "Content-Type")));
            }

            // event bus bridge of the UI, the token may come with the connection or with each message
            router.route("/eventbus/*").handler(routingContext -> {

                final var principal = authenticate(getToken(routingContext.request().getHeader("Authorization")));

                if (principal != null) {

                    routingContext.setUser(User.create(principal, new JsonObject().put("accessToken", principal)));
                }

                routingContext.next();
            });

            router.route("/eventbus/*").subRouter(SockJSHandler.create(vertx, new SockJSHandlerOptions().setHeartbeatInterval(10000)).bridge(getBridgeOptions(), this::bridge));

            router.post("/api/v1/token").handler(BodyHandler.create(false)).handler(this::login);

            router.get("/api/v1/sso").handler(this::redirectSSO);

            router.post("/api/v1/sso/callback").handler(BodyHandler.create(false)).handler(this::callbackSSO);

            router.route("/api/v1/sso/logout").handler(BodyHandler.create(false)).handler(this::logoutSSO);

            router.route("/api/v1/*").handler(BodyHandler.create(false)).handler(this::authenticate);

            router.post("/api/v1/logout").handler(this::logout);

            final var settingsRouter = Router.router(vertx);

            final var miscRouter = Router.router(vertx);

            final var visualizationRouter = Router.router(vertx);

            final var systemRouter = Router.router(vertx);

            final var queryRouter = Router.router(vertx);

            APIRouter.init(settingsRouter, miscRouter, visualizationRouter, systemRouter, queryRouter);

            router.route("/api/v1/settings/*").subRouter(settingsRouter);

            router.route("/api/v1/misc/*").subRouter(miscRouter);

            router.route("/api/v1/visualization/*").subRouter(visualizationRouter);

            router.route("/api/v1/system/*").subRouter(systemRouter);

            router.route("/api/v1/query/*").subRouter(queryRouter);

            // agents post their log archive here, the UI its files
            router.post("/upload").handler(BodyHandler.create(UPLOADS).setBodyLimit(-1).setDeleteUploadedFilesOnEnd(false)).handler(this::upload);

            // the manager fetches artifacts here
            router.get("/download/").handler(this::download);

            router.get("/download").handler(this::download);

            // UI files; any other GET (e.g. /reports/export/<id> of the report engine) gets the UI's index.html
            router.route("/*").method(HttpMethod.GET).handler(StaticHandler.create(FileSystemAccess.ROOT, DIST));

            router.route("/*").method(HttpMethod.GET).handler(routingContext -> {

                if (routingContext.request().path().startsWith("/api/")) {

                    routingContext.next();

                } else {

                    routingContext.response().putHeader("content-type", "text/html").sendFile(DIST + GlobalConstants.PATH_SEPARATOR + "index.html").onFailure(exception -> routingContext.fail(404));
                }
            });

            // the reporting engine asks for a token of the report user
            vertx.eventBus().<JsonObject>localConsumer("auth.token.create", message -> {

                final var user = UserConfigStore.getStore().getItem(CommonUtil.getLong(message.body().getValue("id")));

                if (user != null) {

                    createToken(user, "127.0.0.1").onComplete(result -> {

                        if (result.succeeded()) {

                            message.reply(new JsonObject().put("access.token", result.result().getString("access.token")).put("session-id", result.result().getString("session-id")));

                        } else {

                            message.fail(500, result.cause().getMessage());
                        }
                    });

                } else {

                    message.fail(400, ErrorMessageConstants.USER_NOT_FOUND);
                }

            }).exceptionHandler(LOGGER::error);

            final var options = new HttpServerOptions().setCompressionSupported(true);

            if (MotadataConfigUtil.httpsEnabled()) {

                options.setSsl(true).setUseAlpn(true).setPemKeyCertOptions(new PemKeyCertOptions().setCertPath(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "server-cert.pem").setKeyPath(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "server-key.pem"));
            }

            httpServer = vertx.createHttpServer(options);

            httpServer.requestHandler(router).exceptionHandler(LOGGER::error).listen(MotadataConfigUtil.getHTTPServerPort(GlobalConstants.BootstrapType.APP.name()), result -> {

                if (result.succeeded()) {

                    LOGGER.info(String.format("%s server started on port %s", MotadataConfigUtil.httpsEnabled() ? "https" : "http", result.result().actualPort()));

                    promise.complete();

                } else {

                    LOGGER.error(result.cause());

                    promise.fail(result.cause());
                }
            });

        } catch (final Exception exception) {

            LOGGER.error(exception);

            promise.fail(exception);
        }
    }

    @Override
    public void stop(final Promise<Void> promise) {

        if (httpServer != null) {

            httpServer.close().onComplete(result -> promise.complete());

        } else {

            promise.complete();
        }
    }

    private SockJSBridgeOptions getBridgeOptions() {

        final var options = new SockJSBridgeOptions()
                .addInboundPermitted(new PermittedOptions().setAddressRegex("ui\\..+"))
                .addOutboundPermitted(new PermittedOptions().setAddress("ui.event"))
                .addOutboundPermitted(new PermittedOptions().setAddressRegex("user\\.event\\..+"));

        UI_REQUESTS.forEach(address -> options.addInboundPermitted(new PermittedOptions().setAddress(address)));

        return options;
    }

    /**
     * Lets only authenticated sockets use the bridge: a socket may listen to the broadcast address and to the address
     * of its own session, and every message it sends gets the session id, user name and remote address of its sender.
     */
    private void bridge(final BridgeEvent event) {

        try {

            switch (event.type()) {

                case SEND, PUBLISH, REGISTER -> {

                    final var message = event.getRawMessage();

                    var principal = message.getJsonObject("headers") != null ? authenticate(getToken(message.getJsonObject("headers").getString("Authorization"))) : null;

                    if (principal == null && event.socket().webUser() != null) {

                        principal = authenticate(event.socket().webUser().principal().getString("access.token"));
                    }

                    if (principal == null) {

                        event.complete(false);

                    } else if (event.type() == BridgeEventType.REGISTER) {

                        event.complete("ui.event".equals(message.getString("address")) || ("user.event." + principal.getString("session-id")).equals(message.getString("address")));

                    } else if (message.getValue("body") instanceof JsonObject body) {

                        body.put("session-id", principal.getString("session-id")).put("user.name", principal.getString("user.name")).put("user.id", principal.getLong("id"))
                                .put("remote.address", event.socket().remoteAddress() != null ? event.socket().remoteAddress().host() : null);

                        event.setRawMessage(message.put("body", body));

                        event.complete(true);

                    } else {

                        event.complete(false);
                    }
                }

                default -> event.complete(true);
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

            event.complete(false);
        }
    }

    private static String getToken(final String header) {

        return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
    }

    /**
     * Principal of a login token or a personal access token: user id, user name, session id and the permissions of
     * the user's role; null when the token is unknown or its user is missing or disabled.
     */
    private static JsonObject authenticate(final String token) {

        JsonObject principal = null;

        if (CommonUtil.isNotNullOrEmpty(token)) {

            Long userId = null;

            String sessionId = null;

            final var item = AuthTokenConfigStore.getStore().getItemByValue("token_id", token);

            if (item != null) {

                userId = item.getLong("user.id");

                sessionId = item.getString("session-id");

            } else {

                final var accessToken = PersonalAccessTokenConfigStore.getStore().getItemByValue("personal.access.token", token);

                if (accessToken != null) {

                    userId = accessToken.getLong("personal.access.token.user");

                    sessionId = CommonUtil.getString(accessToken.getLong("id"));
                }
            }

            final var user = userId != null ? UserConfigStore.getStore().getItem(userId) : null;

            if (user != null && !"no".equalsIgnoreCase(user.getString("user.status"))) {

                final var role = user.getValue("user.role") != null ? UserRoleConfigStore.getStore().getItem(CommonUtil.getLong(user.getValue("user.role"))) : null;

                principal = new JsonObject().put("id", userId).put("user.name", user.getString("user.name")).put("session-id", sessionId).put("access.token", token)
                        .put("permissions", role != null && role.getJsonObject(UserRole.USER_ROLE_CONTEXT) != null ? role.getJsonObject(UserRole.USER_ROLE_CONTEXT).getJsonArray("permissions", new JsonArray()) : new JsonArray());
            }
        }

        return principal;
    }

    private void authenticate(final RoutingContext routingContext) {

        final var principal = authenticate(getToken(routingContext.request().getHeader("Authorization")));

        if (principal != null) {

            routingContext.setUser(User.create(principal, new JsonObject().put("accessToken", principal)));

            routingContext.next();

        } else {

            RequestValidator.sendResponse(routingContext, new JsonObject().put("response-code", 401).put("status", "fail").put("message", String.format(ErrorMessageConstants.API_ACCESS_FAILED_NOT_AUTHORIZED, routingContext.request().path())));
        }
    }

    /**
     * POST /api/v1/token: {"user.name", "user.password"[, "otp"]} logs a user in; {"session-id"} collects the token of an
     * SSO login. Replies the access token (Bearer token of the API and the event bus) and the session id.
     */
    private void login(final RoutingContext routingContext) {

        try {

            final var request = routingContext.body().asJsonObject() != null ? routingContext.body().asJsonObject() : new JsonObject();

            final var remoteAddress = routingContext.request().remoteAddress().host();

            if (request.containsKey("session-id") && !request.containsKey("user.name")) {

                final var token = SSO_SESSIONS.remove(CommonUtil.getString(request.getValue("session-id")));

                if (token != null) {

                    sendToken(routingContext, token);

                } else {

                    fail(routingContext, 401, ErrorMessageConstants.LOGIN_FAILED_INVALID_SESSION_ID);
                }

            } else if (CommonUtil.isNullOrEmpty(request.getString("user.name"))) {

                fail(routingContext, 400, ErrorMessageConstants.LOGIN_FAILED_USER_NAME_MISSING);

            } else if (CommonUtil.isNullOrEmpty(request.getString("user.password"))) {

                fail(routingContext, 400, ErrorMessageConstants.LOGIN_FAILED_PASSWORD_MISSING);

            } else {

                final var user = UserConfigStore.getStore().getItemByValue("user.name", request.getString("user.name"));

                if (user == null) {

                    audit(request.getString("user.name"), remoteAddress, ErrorMessageConstants.LOGIN_FAILED_INVALID_CREDENTIALS, false, "login");

                    fail(routingContext, 401, ErrorMessageConstants.LOGIN_FAILED_INVALID_CREDENTIALS);

                } else if ("no".equalsIgnoreCase(user.getString("user.status"))) {

                    fail(routingContext, 401, ErrorMessageConstants.LOGIN_FAILED_USER_DISABLED);

                } else {

                    verifyPassword(user, request.getString("user.password")).compose(ignored -> verifyOTP(user, request)).onComplete(result -> {

                        if (result.failed()) {

                            audit(user.getString("user.name"), remoteAddress, result.cause().getMessage(), false, "login");

                            fail(routingContext, 401, result.cause().getMessage());

                        } else if (!result.result()) {

                            routingContext.response().putHeader("content-type", "application/json").setStatusCode(200).end(new JsonObject().put("response-code", 200).put("status", "succeed")
                                    .put(TwoFactorAuthentication.TWO_FACTOR_AUTHENTICATION_ENABLE, "yes").put("message", InfoMessageConstants.TWO_FACTOR_AUTHENTICATION_OTP_SENT_SUCCEEDED).encodePrettily());

                        } else {

                            createToken(user, remoteAddress).onComplete(asyncResult -> {

                                if (asyncResult.succeeded()) {

                                    audit(user.getString("user.name"), remoteAddress, String.format(InfoMessageConstants.AUDIT_USER_LOGIN, user.getString("user.name"), remoteAddress), true, "login");

                                    sendToken(routingContext, asyncResult.result());

                                } else {

                                    fail(routingContext, 500, ErrorMessageConstants.LOGIN_FAILED_TOKEN_SAVE_FAILED);
                                }
                            });
                        }
                    });
                }
            }

        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    // local users: the password saved encrypted by the API; LDAP users: a bind to their LDAP server
    private Future<Void> verifyPassword(final JsonObject user, final String password) {

        if ("LDAP".equalsIgnoreCase(user.getString("user.type"))) {

            final var server = user.getValue("user.ldap.server") != null ? LDAPServerConfigStore.getStore().getItem(CommonUtil.getLong(user.getValue("user.ldap.server"))) : null;

            if (server == null || CommonUtil.isNullOrEmpty(server.getString("ldap.server.fqdn"))) {

                return Future.failedFuture(ErrorMessageConstants.LOGIN_FAILED_MISSING_OR_INVALID_LDAP_CONNECTION);
            }

            return vertx.<Map<String, Object>>executeBlocking(() -> LDAPUtil.getLDAPConnection(server.getString("ldap.server.primary.host"), server.getString("ldap.server.secondary.host"), server.getInteger("ldap.server.port"), user.getString("user.name"), password, server.getString("ldap.server.fqdn"), server.getString("ldap.server.protocol", "")))
                    .compose(context -> {

                        if (context.get("result") != null) {

                            LDAPUtil.close((LDAPConnection) context.get("result"));

                            return Future.succeededFuture();
                        }

                        return Future.failedFuture(String.format(ErrorMessageConstants.LOGIN_FAILED_INVALID_LDAP_USER, context.get("message")));
                    });
        }

        return user.getString("user.password") != null && password.equals(cipherUtil.decrypt(user.getString("user.password"))) ? Future.succeededFuture() : Future.failedFuture(ErrorMessageConstants.LOGIN_FAILED_INVALID_CREDENTIALS);
    }

    /**
     * With two factor authentication enabled a login needs the OTP mailed to the user: completes with false once the OTP
     * is sent, with true when the request carries the valid OTP (or the authentication is disabled).
     */
    private Future<Boolean> verifyOTP(final JsonObject user, final JsonObject request) {

        final var item = TwoAuthenticationConfigStore.getStore().getItem();

        if (item == null || !"yes".equalsIgnoreCase(item.getString(TwoFactorAuthentication.TWO_FACTOR_AUTHENTICATION_ENABLE))) {

            return Future.succeededFuture(true);
        }

        final var email = user.getString("user.email");

        if (CommonUtil.isNullOrEmpty(email)) {

            return Future.failedFuture(ErrorMessageConstants.USER_EMAIL_NOT_SET);
        }

        if (request.getValue("otp") == null) {

            if (!MailServerConfigStore.getStore().isConfigured()) {

                return Future.failedFuture(ErrorMessageConstants.MAIL_SEVER_NOT_CONFIGURED);
            }

            final var otp = TwoFactorAuthenticationUtil.generateOTP();

            ActiveUserCacheStore.getStore().updateItem(email, new JsonObject().put("otp", otp).put("expiry.time", System.currentTimeMillis()));

            Notification.sendEmail(new JsonObject().put("email.notification.subject", InfoMessageConstants.OTP_MAIL_SUBJECT).put("email.notification.recipients", new JsonArray().add(email))
                    .put("email.notification.message", String.format("Hi %s, the One Time Password (OTP) to access Nexora AIOps is %s. The OTP is valid for 3 minutes.", user.getString("user.name"), otp)));

            return Future.succeededFuture(false);
        }

        final var context = ActiveUserCacheStore.getStore().getItem(email);

        if (!context.containsKey("expiry.time") || System.currentTimeMillis() - context.getLong("expiry.time") >= OTP_VALIDITY_MILLIS) {

            ActiveUserCacheStore.getStore().deleteItem(email);

            return Future.failedFuture(ErrorMessageConstants.OTP_EXPIRED);
        }

        if (!Objects.equals(context.getInteger("otp"), CommonUtil.getInteger(request.getValue("otp")))) {

            return Future.failedFuture(ErrorMessageConstants.OTP_INVALID);
        }

        ActiveUserCacheStore.getStore().deleteItem(email);

        return Future.succeededFuture(true);
    }

    // saves a new login token ("token" collection) of the user and adds it to the token store
    private static Future<JsonObject> createToken(final JsonObject user, final String remoteAddress) {

        final Promise<JsonObject> promise = Promise.promise();

        final var bytes = new byte[32];

        RANDOM.nextBytes(bytes);

        final var token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);

        final var item = new JsonObject().put("token_id", token).put("access.token", token).put("user.id", user.getLong("id")).put("session-id", UUID.randomUUID().toString())
                .put("remote.address", remoteAddress).put("event.timestamp", DateTimeUtil.currentMilliSeconds()).put("_type", "1");

        Bootstrap.configDBService().save("token", item, user.getString("user.name"), remoteAddress, result -> {

            if (result.succeeded()) {

                AuthTokenConfigStore.getStore().addItem(result.result()).onComplete(asyncResult -> {

                    if (asyncResult.succeeded()) {

                        promise.complete(item.put("id", result.result()));

                    } else {

                        promise.fail(asyncResult.cause());
                    }
                });

            } else {

                LOGGER.error(result.cause());

                promise.fail(result.cause());
            }
        });

        return promise.future();
    }

    private static void sendToken(final RoutingContext routingContext, final JsonObject token) {

        routingContext.response().putHeader("content-type", "application/json").setStatusCode(200).end(new JsonObject().put("response-code", 200).put("status", "succeed")
                .put("access.token", token.getString("access.token")).put("session-id", token.getString("session-id")).put("user.id", token.getLong("user.id")).encodePrettily());
    }

    // POST /api/v1/logout: revokes the token of the request
    private void logout(final RoutingContext routingContext) {

        final var principal = routingContext.user().principal();

        final var token = principal.getString("access.token");

        final var remoteAddress = routingContext.request().remoteAddress().host();

        if (AuthTokenConfigStore.getStore().getItemByValue("token_id", token) != null) {

            Bootstrap.configDBService().delete("token", new JsonObject().put("field", "token_id").put("value", token), principal.getString("user.name"), remoteAddress, result -> {

                if (result.succeeded()) {

                    AuthTokenConfigStore.getStore().deleteItem(token);

                    ActiveUserCacheStore.getStore().deleteItem(principal.getString("session-id"));

                    audit(principal.getString("user.name"), remoteAddress, String.format(InfoMessageConstants.AUDIT_USER_LOGOUT, principal.getString("user.name"), remoteAddress), true, "logout");

                    RequestValidator.sendResponse(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed"));

                } else {

                    fail(routingContext, 500, ErrorMessageConstants.LOGOUT_FAILED_FAILED_TO_DELETE_REFRESH_TOKEN);
                }
            });

        } else {

            // a personal access token is revoked by deleting it
            fail(routingContext, 400, String.format(ErrorMessageConstants.API_REQUEST_BAD_PARAMETER, "access.token"));
        }
    }

    // GET /api/v1/sso: posts a SAML authentication request to the identity provider
    private void redirectSSO(final RoutingContext routingContext) {

        try {

            final var client = SingleSignOnUtil.getSAMLClient();

            if (client != null) {

                routingContext.response().putHeader("content-type", "text/html").end(String.format(SingleSignOnUtil.REDIRECT_TEMPLATE, client.getIdentityProviderUrl(), SingleSignOnUtil.SAML_REQUEST, SingleSignOnUtil.SAML_REQUEST, client.getSamlRequest()));

            } else {

                fail(routingContext, 400, ErrorMessageConstants.LOGIN_FAILED_SSO_NOT_CONFIGURED);
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

            fail(routingContext, 400, ErrorMessageConstants.LOGIN_FAILED_SSO_NOT_CONFIGURED);
        }
    }

    // POST /api/v1/sso/callback: the identity provider's SAML response; the UI collects the token with the session id
    private void callbackSSO(final RoutingContext routingContext) {

        try {

            final var client = SingleSignOnUtil.getSAMLClient();

            if (client == null) {

                fail(routingContext, 400, ErrorMessageConstants.LOGIN_FAILED_SSO_NOT_CONFIGURED);

                return;
            }

            final String name;

            try {

                name = client.decodeAndValidateSamlResponse(routingContext.request().getFormAttribute(SingleSignOnUtil.SAML_RESPONSE), "POST").getNameID();

            } catch (final Exception exception) {

                LOGGER.error(exception);

                fail(routingContext, 401, ErrorMessageConstants.LOGIN_FAILED_INVALID_SAML_RESPONSE);

                return;
            }

            final var user = UserConfigStore.getStore().getItemByValue("user.name", name) != null ? UserConfigStore.getStore().getItemByValue("user.name", name) : UserConfigStore.getStore().getItemByValue("user.email", name);

            final var remoteAddress = routingContext.request().remoteAddress().host();

            if (user == null || "no".equalsIgnoreCase(user.getString("user.status"))) {

                fail(routingContext, 401, ErrorMessageConstants.LOGIN_FAILED_SSO_USER_NOT_CONFIGURED);

            } else {

                createToken(user, remoteAddress).onComplete(result -> {

                    if (result.succeeded()) {

                        final var sessionId = result.result().getString("session-id");

                        SSO_SESSIONS.put(sessionId, result.result());

                        vertx.setTimer(TimeUnit.MINUTES.toMillis(1), timer -> SSO_SESSIONS.remove(sessionId));

                        audit(user.getString("user.name"), remoteAddress, String.format(InfoMessageConstants.AUDIT_USER_LOGIN, user.getString("user.name"), remoteAddress), true, "login");

                        routingContext.redirect("/login?session-id=" + sessionId);

                    } else {

                        fail(routingContext, 500, ErrorMessageConstants.LOGIN_FAILED_TOKEN_SAVE_FAILED);
                    }
                });
            }

        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    // /api/v1/sso/logout: a logout request of the identity provider ends the sessions of its user
    private void logoutSSO(final RoutingContext routingContext) {

        try {

            if (routingContext.request().getParam(SingleSignOnUtil.SAML_REQUEST) != null) {

                final var name = SingleSignOnUtil.getUserName(routingContext);

                final var user = name != null ? UserConfigStore.getStore().getItemByValue("user.name", name) : null;

                if (user != null) {

                    vertx.eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.DELETE_ACCESS_TOKEN.name()).put("id", user.getLong("id")));
                }
            }

            routingContext.redirect(SingleSignOnUtil.getLogoutURL() != null ? SingleSignOnUtil.getLogoutURL() : "/");

        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    // POST /upload (multipart): the UI with its token, an agent with the agent cookie; replies the stored file name as "result"
    private void upload(final RoutingContext routingContext) {

        try {

            final var cookie = routingContext.request().getHeader("Cookie");

            if (authenticate(getToken(routingContext.request().getHeader("Authorization"))) == null && (cookie == null || !cookie.contains(APIConstants.COOKIE))) {

                routingContext.fileUploads().forEach(file -> vertx.fileSystem().delete(file.uploadedFileName()));

                RequestValidator.sendResponse(routingContext, new JsonObject().put("response-code", 401).put("status", "fail").put("message", String.format(ErrorMessageConstants.API_ACCESS_FAILED_NOT_AUTHORIZED, routingContext.request().path())));

            } else if (routingContext.fileUploads().isEmpty()) {

                RequestValidator.sendResponse(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format(ErrorMessageConstants.FILE_NOT_FOUND, "")));

            } else {

                final FileUpload file = routingContext.fileUploads().get(0);

                RequestValidator.sendResponse(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("file.name", file.fileName()).put("result", Path.of(file.uploadedFileName()).getFileName().toString()));
            }

        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    // GET /download/?id=<file name in uploads>
    private void download(final RoutingContext routingContext) {

        try {

            final var name = routingContext.request().getParam("id");

            final var directory = Path.of(UPLOADS).toAbsolutePath().normalize();

            final var file = name != null ? directory.resolve(name).normalize() : directory;

            if (file.startsWith(directory) && !file.equals(directory) && vertx.fileSystem().existsBlocking(file.toString())) {

                routingContext.response().putHeader("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"").sendFile(file.toString());

            } else {

                RequestValidator.sendResponse(routingContext, new JsonObject().put("response-code", 404).put("status", "fail").put("message", String.format(ErrorMessageConstants.FILE_NOT_FOUND, name)));
            }

        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }

    private static void fail(final RoutingContext routingContext, final int code, final String message) {

        RequestValidator.sendResponse(routingContext, new JsonObject().put("response-code", code).put("status", "fail").put("message", message));
    }

    private void audit(final String user, final String remoteAddress, final String message, final boolean status, final String request) {

        vertx.eventBus().send("audit", new JsonObject().put("user.name", user).put("collection", "user").put("request", request).put("message", message).put("status", status).put("remote.address", remoteAddress));
    }
}
