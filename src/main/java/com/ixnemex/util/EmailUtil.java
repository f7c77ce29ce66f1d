/*
 * Sends email notifications through a Vert.x mail client built from the single configured mail
 * server and its credential profile. start creates the client only when a mail server exists and
 * rebuilds it on MAIL_SERVER change notifications. For each "email.notification" request it builds
 * a message, fills the logo and link placeholders in HTML content, attaches inline files from
 * uploads, and sends it through a circuit breaker. The breaker's open and close handlers report
 * the email service's health to the UI and to user notifications. For OAuth credential profiles,
 * some provider errors trigger a token regeneration request and one resend before the reply goes
 * out.
 */
package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.MailServerConfigStore;
import com.ixnemex.store.RebrandingConfigStore;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mail.LoginOption;
import io.vertx.ext.mail.MailAttachment;
import io.vertx.ext.mail.MailClient;
import io.vertx.ext.mail.MailConfig;
import io.vertx.ext.mail.MailMessage;
import io.vertx.ext.mail.StartTLSOptions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class EmailUtil extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(EmailUtil.class, "util", "Email Util");

    /**
     * After 5 failures the breaker opens and reports the outage. Each call times out after 30
     * seconds, and 60 seconds after opening a trial call is let through; if it succeeds, the
     * breaker closes and reports that the service is restored. The fallback rethrows the cause
     * wrapped in an IllegalStateException, so a failed or rejected send still fails the request.
     */
    private final CircuitBreaker circuitBreaker = CircuitBreaker.create("mail-server-circuit-breaker", Bootstrap.vertx(), new CircuitBreakerOptions()
            .setMaxFailures(5)
            .setTimeout(30000)
            .setFallbackOnFailure(true)
            .setResetTimeout(60000))
            .openHandler(event -> {
                EventBusConstants.publish("ui.notification.service.health", new JsonObject().put("status", "fail").put("message", "Email Service Unavailable: Email Notifications will not be sent").put("error.code", "MD026"));
                LOGGER.warn("Email Service Unavailable: Email Notifications will not be sent");
                Bootstrap.vertx().eventBus().send("user.notification", new JsonObject().put("status", "fail").put("event.type", Notification.NotificationType.EMAIL.getName()).put("message", "Email Service Unavailable: Email Notifications will not be sent"));
            })
            .closeHandler(ignored -> {
                EventBusConstants.publish("ui.notification.service.health", new JsonObject().put("status", "succeed").put("message", "Email service restored successfully").put("error.code", "MD000"));
                LOGGER.info("Email service restored successfully");
                Bootstrap.vertx().eventBus().send("user.notification", new JsonObject().put("status", "succeed").put("event.type", Notification.NotificationType.EMAIL.getName()).put("message", "Email service restored successfully"));

            })
            .fallback(handler -> { throw new IllegalStateException("Email Service Unavailable: Email Notifications will not be sent", handler); });
    /**
     * Built by init and replaced on every mail server change. It stays null when the first init
     * throws.
     */
    private MailClient mailClient;

    /**
     * Fills the given MailConfig in place from the stored mail server and creates a new client
     * from it. start reuses one config object across re-inits, so a setting from an earlier call
     * remains unless this method sets it again.
     */
    private void init(final MailConfig mailConfig) {
        try {
            final var mailServer = MailServerConfigStore.getStore().getItem();

            final var credentialProfile = CredentialProfileConfigStore.getStore().getItem(mailServer.getLong(
                    "mail.server.credential.profile"));

            // Defaults are LOGIN auth with login disabled. They apply when there is no credential
            // profile, or when the profile lacks a username or lacks both a password and a token.
            String authenticationMethod = "LOGIN";

            LoginOption loginOption = LoginOption.DISABLED;

            mailConfig.setHostname(mailServer.getString("mail.server.host"))
                    .setPort(mailServer.getInteger("mail.server.port"))
                    .setMaxPoolSize(MotadataConfigUtil.getSMTPMaxConnections());

            // A proxy is set only when proxy.enabled is "yes" and WebClientUtil returns proxy
            // options.
            if (mailServer.getValue("proxy.enabled") != null && (mailServer.getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null)) {
                mailConfig.setProxyOptions(WebClientUtil.getProxyOptions());
            }

            if (credentialProfile != null) {
                final var context = credentialProfile.getJsonObject("credential.profile.context");

                // Credentials are used only when a username is present together with a password or
                // an access token.
                if (CommonUtil.isNotNullOrEmpty(context.getString("username")) && (CommonUtil.isNotNullOrEmpty(context.getString("password")) || CommonUtil.isNotNullOrEmpty(context.getString("access_token")))) {
                    // A profile with the UNKNOWN protocol is a plain SMTP login, used only when
                    // mail.server.authentication is "yes". Any other protocol is treated as OAuth:
                    // the access token is sent as the password, using XOAUTH2.
                    if (NMSConstants.Protocol.UNKNOWN.getName().equalsIgnoreCase(credentialProfile.getString("credential.profile.protocol"))) {
                        if (mailServer.containsKey("mail.server.authentication") && mailServer.getString("mail.server.authentication").equalsIgnoreCase("yes")) {
                            mailConfig.setPassword(context.getString("password"));

                            mailConfig.setUsername(context.getString("username"));

                            loginOption = LoginOption.REQUIRED;
                        }
                    } else {
                        mailConfig.setPassword(context.getString("access_token"));

                        mailConfig.setUsername(context.getString("username"));

                        authenticationMethod = "XOAUTH2";

                        loginOption = LoginOption.REQUIRED;
                    }
                }
            }

            // SSL turns on implicit TLS and TLS makes STARTTLS required; any other value makes
            // STARTTLS optional. With no protocol set, both settings stay as they were in the
            // config.
            if (CommonUtil.isNotNullOrEmpty(mailServer.getString("mail.server.protocol"))) {
                mailConfig.setSsl(mailServer.getString("mail.server.protocol").equalsIgnoreCase("SSL"));

                if (mailServer.getString("mail.server.protocol").equalsIgnoreCase("TLS")) {
                    mailConfig.setStarttls(StartTLSOptions.REQUIRED);
                } else {
                    mailConfig.setStarttls(StartTLSOptions.OPTIONAL);
                }

            }

            mailConfig.setLogin(loginOption);

            mailConfig.setAuthMethods(authenticationMethod);

            // Uses this.vertx, so init must run after deployment, as it does from start.
            this.mailClient = MailClient.create(this.vertx, mailConfig);

        } catch (final Exception exception) {
            // Any error, such as a missing port, is only logged, and mailClient is left unchanged.
            LOGGER.error(exception);
        }
    }


    @Override
    public void stop(final Promise<Void> promise) {
        if (this.mailClient != null) {
            this.mailClient.close();
        }

        this.circuitBreaker.close();

        promise.complete();
    }

    @Override
    public void start(final Promise<Void> promise) throws Exception {
        // With no mail server configured, neither consumer is registered, so this instance handles
        // neither email notifications nor mail server changes.
        if (!MailServerConfigStore.getStore().getItems().isEmpty()) {
            final var mailConfig = new MailConfig();

            init(mailConfig);

            this.vertx.eventBus().localConsumer("change.notification", message -> {
                final var event = (JsonObject) message.body();

                // Only MAIL_SERVER changes rebuild the client. The old client is closed first,
                // then the shared mailConfig is filled again.
                if (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.MAIL_SERVER) {
                    if (this.mailClient != null) {
                        this.mailClient.close();
                    }

                    init(mailConfig);
                }
            }).exceptionHandler(LOGGER::error);

            this.vertx.eventBus().localConsumer("email.notification", message -> {
                final var event = (JsonObject) message.body();
                try {
                    final var mailMessage = new MailMessage();

                    final var mailAttachments = new ArrayList<MailAttachment>();

                    final var rebranding = RebrandingConfigStore.getStore().getItem();

                    mailMessage.setSubject(event.getString("email.notification.subject"));

                    mailMessage.setTo(event.getJsonArray("email.notification.recipients").getList());

                    final var mailServer = MailServerConfigStore.getStore().getItem();

                    final var credentialProfile = CredentialProfileConfigStore.getStore().getItem(mailServer.getLong(
                            "mail.server.credential.profile"));

                    // When content is present it is binary HTML, sent with inline attachments.
                    // Otherwise the plain text from email.notification.message is sent with no
                    // attachments.
                    if (event.containsKey("email.notification.content")) {
                        if (rebranding != null && rebranding.containsKey("rebranding.logo.name") && rebranding.getString("rebranding.logo.name") != null) {
                            // StringSubstitutor replaces ${logo} and ${link}. With a rebranding
                            // logo name, logo becomes that name and link becomes "#"; otherwise
                            // the default logo.png and a fixed link are used.
                            event.put("email.notification.content", new StringSubstitutor(Map.of("logo", rebranding.getString("rebranding.logo.name"), "link", "#")).replace(new String(event.getBinary("email.notification.content"))).getBytes(StandardCharsets.UTF_8));
                        } else {
                            event.put("email.notification.content", new StringSubstitutor(Map.of("logo", "logo.png", "link", "https://www.vendor.example")).replace(new String(event.getBinary("email.notification.content"))).getBytes(StandardCharsets.UTF_8));
                        }

                        mailMessage.setHtml(new String(event.getBinary("email.notification.content")));

                        // Each attachment entry names a file under the uploads folder.
                        for (final var attachment : event.getJsonArray("email.notification.attachments")) {
                            try {
                                var path = "";

                                var name = "";

                                // A "logo.png" entry is swapped for the rebranded logo when both
                                // rebranding logo fields are set. For example, rebranding.logo
                                // "abc.png" with name "brand.png" reads uploads/abc.png and
                                // attaches it as brand.png.
                                if (attachment.toString().equalsIgnoreCase("logo.png") && rebranding != null && rebranding.containsKey("rebranding.logo.name") && rebranding.getString("rebranding.logo.name") != null && rebranding.containsKey("rebranding.logo") && rebranding.getString("rebranding.logo") != null) {
                                    path = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + rebranding.getString("rebranding.logo");

                                    name = rebranding.getString("rebranding.logo.name");
                                } else {
                                    path = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + CommonUtil.getString(attachment);

                                    name = new File(path).getName();
                                }

                                // The content type comes from the text after the last dot, so
                                // "report.pdf" gives "pdf". A name without a dot passes an empty
                                // string.
                                final var index = name.lastIndexOf('.');

                                final var mailAttachment = MailAttachment.create();

                                mailAttachment.setContentType(Notification.ContentType.getType(index == -1 ? "" : name.substring(index + 1)));

                                mailAttachment.setData(this.vertx.fileSystem().readFileBlocking(path));

                                mailAttachment.setDisposition(event.getString("email.notification.attachment.disposition.type"));

                                mailAttachment.setName(name);

                                // The content id is the name in angle brackets, for example
                                // <brand.png>.
                                mailAttachment.setContentId("<" + name + ">");

                                mailAttachments.add(mailAttachment);
                            } catch (final Exception exception) {
                                // A failing attachment fails the request message, but the loop
                                // goes on and the mail is still sent without that file.
                                message.fail(-1, exception.getMessage());

                                LOGGER.error(exception);
                            }
                        }

                        mailMessage.setInlineAttachment(mailAttachments);
                    } else {
                        mailMessage.setText(event.getString("email.notification.message"));
                    }

                    // The sender is mail.server.sender if it is non-empty, else the credential
                    // profile's username, else a fixed default address.
                    if (CommonUtil.isNotNullOrEmpty(mailServer.getString("mail.server.sender"))) {
                        mailMessage.setFrom(mailServer.getString("mail.server.sender"));
                    } else if (credentialProfile != null && credentialProfile.getJsonObject("credential.profile.context").getString("username") != null) {
                        mailMessage.setFrom(credentialProfile.getJsonObject("credential.profile.context").getString("username"));
                    } else if (mailServer.getString("mail.server.sender") != null && !mailServer.getString("mail.server.sender").isEmpty()) {
                        mailMessage.setFrom(mailServer.getString("mail.server.sender"));
                    } else {
                        mailMessage.setFrom("api@vendor.example");
                    }

                    // The send runs inside the breaker, so its failures count towards opening it
                    // and the 30-second timeout applies.
                    this.circuitBreaker.execute(future -> {
                                this.mailClient.sendMail(mailMessage, result -> {
                                    if (result.succeeded()) {
                                        future.complete(result.result().toJson());
                                    } else {
                                        // OAuth profiles regenerate the token on provider errors and retry once
                                        if (credentialProfile != null && !NMSConstants.Protocol.UNKNOWN.getName().equalsIgnoreCase(credentialProfile.getString("credential.profile.protocol"))) {
                                            // A retry happens only when the error message contains
                                            // one of OAuthUtil's provider error codes. The token
                                            // returned by "oauth.token.generate", which has a
                                            // 15-second send timeout, is set as the password on
                                            // mailConfig, and the same message is sent once more.
                                            if (OAuthUtil.OAUTH_PROVIDER_ERROR_CODES.stream().anyMatch(object -> result.cause().getMessage().contains(object))) {
                                                Bootstrap.vertx().eventBus().request(
                                                        "oauth.token.generate",
                                                        credentialProfile,
                                                        new DeliveryOptions().setSendTimeout(15000),
                                                        retry -> {
                                                            if (retry.succeeded()) {
                                                                mailConfig.setPassword(retry.result().body().toString());

                                                                this.mailClient.sendMail(mailMessage, additionalResult -> {
                                                                    if (additionalResult.succeeded()) {
                                                                        future.complete(additionalResult.result().toJson());
                                                                    } else {
                                                                        future.fail(additionalResult.cause());

                                                                        LOGGER.error(additionalResult.cause());
                                                                    }
                                                                });
                                                            } else {
                                                                LOGGER.error(retry.cause());
                                                            }
                                                        }
                                                );
                                            } else {
                                                future.fail(result.cause());

                                                LOGGER.error(result.cause());
                                            }
                                        } else {
                                            future.fail(result.cause());

                                            LOGGER.error(result.cause());
                                        }
                                    }
                                });
                            })
                            .onComplete(result -> {
                                if (result.succeeded()) {
                                    // On success the reply is the mail client's send result as
                                    // JSON plus status "succeed". Any failure, including the
                                    // fallback's exception or a timeout, fails the message with
                                    // code -1 and the cause's message.
                                    message.reply(((JsonObject) result.result()).put("status", "succeed"));
                                } else {
                                    message.fail(-1, result.cause().getMessage());
                                }
                            });
                } catch (final Exception exception) {
                    message.fail(-1, exception.getMessage());

                    LOGGER.error(exception);
                }
            }).exceptionHandler(LOGGER::error);
        }

        promise.complete();
    }
}
