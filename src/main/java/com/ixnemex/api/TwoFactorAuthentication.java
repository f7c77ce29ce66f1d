/*
 * Provides an update-only API for the two-factor authentication settings, with the create and
 * delete routes left out. An update goes through only when a mail server is configured and, if the
 * feature is being enabled, the calling user has a non-blank email address.
 */
package com.ixnemex.api;

import com.ixnemex.store.MailServerConfigStore;
import com.ixnemex.store.TwoAuthenticationConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Set;

public class TwoFactorAuthentication extends AbstractAPI {

    public static final String TWO_FACTOR_AUTHENTICATION_ENABLE = "two.factor.authentication.enable";
    public static final String TWO_FACTOR_AUTHENTICATION_MODE = "two.factor.authentication.mode";

    public TwoFactorAuthentication() {
        super("two-factor-authentication", TwoAuthenticationConfigStore.getStore(), new Logger(TwoFactorAuthentication.class, "api", "Two Factor Authentication API"));
    }

    @Override
    public void init(final Router router) {
        super.init(router, Set.of("create", "delete"));
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {
        Promise<JsonObject> promise = Promise.promise();
        // The user record is looked up by the id in the caller's principal.
        JsonObject user = UserConfigStore.getStore().getItem(routingContext.user().principal().getLong("id"));
        // On either rejection, the 400 reply is sent here directly, and the returned future also
        // fails with a matching message.
        if (!MailServerConfigStore.getStore().isConfigured()) {
            send(routingContext, new JsonObject().put("status", "fail").put("error.code", "MD022").put("response-code", 400).put("message", "The mail server settings are not configured. Please ensure they are set up correctly."));
            promise.fail("Email Service Unavailable: Email Notifications will not be sent");
        } else {
            // Only an enable value of "yes", in any letter case, requires an email. Any other
            // value passes with just the mail server check.
            if ("yes".equalsIgnoreCase(routingContext.body().asJsonObject().getString(TWO_FACTOR_AUTHENTICATION_ENABLE)) && (!user.containsKey("user.email") || user.getString("user.email").trim().isEmpty())) {
                send(routingContext, new JsonObject().put("status", "fail").put("error.code", "MD022").put("response-code", 400).put("message", "Email address is not updated in the user profile"));
                promise.fail("Email address is not updated in the user profile");
            } else {
                promise.complete(routingContext.body().asJsonObject());
            }
        }
        return promise.future();
    }

    /**
     * Lists the two-factor modes, each with a display name returned by getName.
     */
    public enum AuthenticationType {

        EMAIL("Email"), AUTHENTICATOR_APP("Authenticator App");

        private final String name;

        AuthenticationType(final String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }
}
