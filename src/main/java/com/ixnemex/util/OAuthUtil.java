package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.ActiveUserCacheStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.UserConfigStore;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.impl.UserImpl;
import io.vertx.ext.auth.oauth2.OAuth2Auth;
import io.vertx.ext.auth.oauth2.OAuth2FlowType;
import io.vertx.ext.auth.oauth2.OAuth2Options;
import io.vertx.ext.auth.oauth2.Oauth2Credentials;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This verticle handles all OAuth-related processes in the system.
 * It acts as an intermediary between other components and handles
 * tasks like fetching the context of an OAuth request,
 * updating the context, generating access tokens,
 * and refreshing the token if it expires.
 */
public class OAuthUtil extends AbstractVerticle {

    /**
     * Keys and defaults used in OAuth contexts
     */
    public static final String AUTH_METHOD_OAUTH = "XOAUTH2";
    /**
     * Page that closes its own browser window as soon as it loads.
     */
    public static final String HTML_CLOSE_SCRIPT = "<html><body><script type='text/javascript'>window.onload=function(){window.close();};</script></body></html>";
    public static final String CLIENT_ID = "client.id";
    public static final String CLIENT_SECRET = "client.secret";
    public static final String TOKEN_URL = "token.url";
    public static final String AUTHENTICATION_URL = "authentication.url";
    public static final String TOKEN_TYPE = "token_type";
    public static final String REDIRECT_URL = "redirect.url";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String CODE = "code";
    /**
     * Used as both the connect and idle timeout of the token HTTP client; as a connect timeout it
     * is 5000 ms.
     */
    public static final int DEFAULT_TIMEOUT = 5000;
    public static final String AUTHENTICATION_TYPE = "authentication.type";
    public static final String GRANT_TYPE = "grant.type";
    /**
     * Filled once when the class is initialised, so later config changes are not picked up.
     */
    static final Set<String> OAUTH_PROVIDER_ERROR_CODES = new HashSet<>(MotadataConfigUtil.getOAuthProviderErrors());
    private static final Logger LOGGER = new Logger(OAuthUtil.class, "util", "OAuth Util");
    /**
     * Only the consumers below touch this map, and they run on this verticle's context, so a plain
     * HashMap is used without locking. Entries are added by update and removed only by fetch.
     */
    private final Map<String, JsonObject> contextsBySession = new HashMap<>();

    /**
     * Method to initialize and register the necessary event bus consumers to handle various OAuth requests.
     * Here, each request context was stored in memory for a specific session id which will be fetched once
     * authentication process is done.
     *
     * @throws Exception if an error occurred during this process.
     */
    public void start() throws Exception {

        // consumer used for updating the context for the session of an OAuth request
        MessageConsumer<JsonObject> updateContextConsumer = vertx.eventBus().<JsonObject>localConsumer("oauth.context.update", message -> {

            JsonObject requestData = message.body();

            // A second update for the same session replaces the earlier context.
            contextsBySession.put(requestData.getString("session-id"), requestData);
        });

        updateContextConsumer.exceptionHandler(throwable -> LOGGER.error(throwable));

        // consumer used for fetching the context for the session of an OAuth request and removing it from the cache
        MessageConsumer<JsonObject> getContextConsumer = vertx.eventBus().<JsonObject>localConsumer("oauth.context.fetch", message -> {

            final JsonObject requestData = message.body();

            // Removal makes the context one-shot: a second fetch for the same session replies
            // null.
            JsonObject context = contextsBySession.remove(requestData.getString("session-id"));

            message.reply(context);
        });

        getContextConsumer.exceptionHandler(throwable -> LOGGER.error(throwable));

        // consumer used for generating tokens with the client's code and its context
        vertx.eventBus().<JsonObject>localConsumer("oauth.context.generate", message -> {

            final String sessionId = message.body().getString("session-id");

            final String code = message.body().getString(CODE);

            // Read without removing, so the same object stays in the map. The token merge and the
            // "message" puts below change what a later fetch returns.
            final JsonObject context = contextsBySession.get(sessionId);

            // A blank code and an unknown session both fail with the same 404 message.
            if (code == null || code.trim().isEmpty() || context == null) {

                LOGGER.warn(String.format("Context not found for Session %s", sessionId));

                message.fail(404, new JsonObject().put("message", String.format("Context not found for Session %s", sessionId)).encode());

            } else {

                try {
                    // Configuration of OAuth2 options with the credentials from the session context
                    final OAuth2Options options = new OAuth2Options().setClientId(context.getString(CLIENT_ID)).setClientSecret(context.getString(CLIENT_SECRET)).setTokenPath(context.getString(TOKEN_URL)).setAuthorizationPath(context.getString(AUTHENTICATION_URL));

                    // A new client is built per request, so these options apply only to this
                    // exchange.
                    options.getHttpClientOptions().setTcpFastOpen(true).setTcpNoDelay(true).setConnectTimeout(DEFAULT_TIMEOUT).setIdleTimeout(DEFAULT_TIMEOUT);

                    //authentication using the client's code and thier credentials to generate token
                    OAuth2Auth oauth2 = OAuth2Auth.create(vertx, options);

                    // Under OAuth 2.0 the redirect URI must be identical to the one sent in the
                    // authorization request, or the provider rejects the code.
                    oauth2.authenticate(new Oauth2Credentials().setCode(code).setRedirectUri(context.getString(REDIRECT_URL)).setFlow(OAuth2FlowType.AUTH_CODE), result -> {

                        // Closed before the result is checked, so the client is released on both
                        // the success and the failure path.
                        oauth2.close();

                        if (result.succeeded()) {
                            // A grant without a refresh token counts as a failure, because
                            // "oauth.token.generate" can only renew access with a stored refresh
                            // token.
                            if (result.result().principal().containsKey(REFRESH_TOKEN)) {

                                context.mergeIn(result.result().principal());

                                // reply the context merged with the received tokens

                                message.reply(context);
                            } else {
                                // The failure body is the whole context plus "message", and that
                                // message also stays in the cached context.
                                message.fail(404, context.put("message", "Failed to receive the refresh token from the authentication provider. Please ensure that the provider is configured correctly and try again.").encode());
                            }
                        } else {
                            LOGGER.warn(String.format("generating access token failed. Reason: %s", result.cause()));
                            message.fail(400, context.put("message", String.format("Failed to get an access token. Possible Reason: %s", result.cause().getMessage())).encode());
                        }
                    });

                } catch (Exception exception) {

                    LOGGER.error(exception);

                    // Only synchronous errors, such as building the options or client, land here.
                    // Asynchronous failures are handled in the callback above.
                    message.fail(500, context.put("message", String.format("Failed to get an access token. Possible Reason: %s", exception.getMessage())).encode());
                }

            }

        });

        // consumer used for refreshing the token when it expires
        vertx.eventBus().<JsonObject>localConsumer("oauth.token.generate", message -> {

            final JsonObject body = message.body();

            try {

                // A missing context throws NullPointerException, and the catch below turns it into
                // an empty reply.
                JsonObject credentialContext = body.getJsonObject("credential.profile.context");

                // Without a non-blank refresh token nothing can be renewed, so no request is made.
                if (credentialContext.containsKey(REFRESH_TOKEN) && !credentialContext.getString(REFRESH_TOKEN).trim().isEmpty()) {
                    // creating oauth2 object using the clients' details
                    final OAuth2Options options = new OAuth2Options().setClientId(credentialContext.getString(CLIENT_ID)).setClientSecret(credentialContext.getString(CLIENT_SECRET)).setTokenPath(credentialContext.getString(TOKEN_URL)).setAuthorizationPath(credentialContext.getString(AUTHENTICATION_URL));

                    options.getHttpClientOptions().setTcpFastOpen(true).setTcpNoDelay(true).setConnectTimeout(DEFAULT_TIMEOUT).setIdleTimeout(DEFAULT_TIMEOUT);

                    OAuth2Auth oauth2 = OAuth2Auth.create(Bootstrap.vertx(), options);

                    // creating a fake user using refresh token and then refreshing it in order to get a new access token
                    var user = new UserImpl(new JsonObject(), new JsonObject());

                    // The user carries only the refresh token and token type. Refresh exchanges
                    // these for a new access token.
                    user.principal().put(REFRESH_TOKEN, credentialContext.getString(REFRESH_TOKEN)).put(TOKEN_TYPE, credentialContext.getString(TOKEN_TYPE));

                    oauth2.refresh(user).onComplete(response -> {

                        oauth2.close();

                        if (response.succeeded()) {

                            // Only the new access token is copied back; other fields of the
                            // refresh response are dropped. credentialContext is held inside body,
                            // so this put also changes body, which is what the update below
                            // persists.
                            credentialContext.put(ACCESS_TOKEN, response.result().principal().getString(ACCESS_TOKEN));

                            //saving the new access token to credential profile context in database
                            Bootstrap.configDBService().update("credential.profile", new JsonObject().put("field", "id").put("value", body.getLong("id")), body, "admin", "system", result -> {

                                if (result.succeeded()) {
                                    // un-cache the old profile context to cache the newly generated access token
                                    CredentialProfileConfigStore.getStore().updateItem(body.getLong("id")).onComplete(asyncResult -> {

                                        if (asyncResult.succeeded()) {

                                            message.reply(credentialContext.getString(ACCESS_TOKEN));
                                        } else {
                                            LOGGER.warn(String.format("credential profile config update failed. Reason : %s", asyncResult.cause()));

                                            // This consumer never fails the message: an empty
                                            // string always means no usable token.
                                            message.reply(""); // reply empty token if config update failed
                                        }

                                    });
                                } else {
                                    LOGGER.warn(String.format("credential profile update failed. Reason : %s", result.cause()));

                                    message.reply(""); // reply empty token if db updation failed, so later the credential profile can be processed for new token generation

                                }
                            });
                        } else {
                            // Check if the cause of the failure is due to an invalid_grant error
                            if (response.cause() != null && response.cause().getMessage() != null && response.cause().getMessage().contains("invalid_grant")) {
                                // Retrieve the credential ID and name from the cache store based on the body ID
                                JsonObject credentialProfileCache = CredentialProfileConfigStore.getStore().getItem(body.getLong("id"));

                                // Check if the credential profile cache is valid
                                if (credentialProfileCache != null && !credentialProfileCache.isEmpty()) {
                                    ActiveUserCacheStore activeUserCacheStore = ActiveUserCacheStore.getStore();

                                    // Get all active user sessions from the cache
                                    Map<String, JsonObject> activeUserSessions = activeUserCacheStore.getItems();

                                    // Iterate over each active user session
                                    for (Map.Entry<String, JsonObject> entry : activeUserSessions.entrySet()) {
                                        UserConfigStore userConfigStore = UserConfigStore.getStore();

                                        // Get user information from the cache for each active user session
                                        JsonObject userInfo = userConfigStore.getItem(CommonUtil.getLong(entry.getValue().getValue("user.id")));

                                        // Check if user information is valid and the user has the default role
                                        if (userInfo != null && !userInfo.isEmpty() && userInfo.getLong("user.role").equals(CommonUtil.getLong(GlobalConstants.DEFAULT_ID))) {
                                            // Generate a notification event for token refresh failure
                                            EventBusConstants.publish(entry.getKey(), "ui.notification.refresh.token.expire", new JsonObject().put("id", credentialProfileCache.getLong("id")).put("credential.profile.name", credentialProfileCache.getString("credential.profile.name")));
                                        }

                                    }
                                }
                            }

                            // Logged for every refresh failure, including invalid_grant.
                            LOGGER.warn(String.format("fetching valid auth token failed. Reason : %s", response.cause()));

                            message.reply(""); // reply empty token if token refresh failed
                        }

                    });
                } else {
                    message.reply(""); // return empty string if no refresh token was found in the profile context

                    LOGGER.warn("no refresh token has been found in the profile context");
                }

            } catch (Exception exception) {
                LOGGER.error(exception);

                message.reply(""); // return empty string if exception occurred
            }
        });
    }
}
