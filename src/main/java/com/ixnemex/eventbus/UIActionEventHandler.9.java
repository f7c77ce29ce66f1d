package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.notification.Notification;
import com.ixnemex.store.ActiveUserCacheStore;
import com.ixnemex.store.MailServerConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PingUtil;
import com.ixnemex.util.TwoFactorAuthenticationUtil;
import com.ixnemex.util.WebClientUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.NetClientOptions;
import io.vertx.core.net.NetSocket;
import io.vertx.core.net.ProxyOptions;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.apache.commons.text.StringSubstitutor;

// Verticle that runs UI action tests (two-factor authentication, proxy server, SMS gateway,
// log forwarder profile) and reports each outcome through notify.
public class UIActionEventHandler extends AbstractVerticle {

  private static final Logger LOGGER = new Logger(UIActionEventHandler.class, "event-bus", "UI Action Event Handler");

  private void handleTwoFactorAuthenticationTest(Message<JsonObject> message) {

    final JsonObject event = message.body();

    final Promise<JsonObject> future = Promise.promise();

    long eventId = CommonUtil.newEventId();

    event.put("event.id", eventId);

    vertx.eventBus().send("event.add", new JsonObject()
      .put("event.context", event).put("event.type", "ui.action.two.factor.authentication.test")
      .put("user.name", event.getString("user.name")).put("event.id", eventId));

    try {

      if(MailServerConfigStore.getStore().isConfigured()) {

        JsonObject user = UserConfigStore.getStore().getItemByValue("user.name", event.getString("user.name"));

        if (user != null && user.containsKey("user.email") && !user.getString("user.email").trim().isEmpty()) {

          if (event.getString("type").equalsIgnoreCase("create")) {

            final int otp = TwoFactorAuthenticationUtil.generateOTP();

            ActiveUserCacheStore.getStore().updateItem(user.getString("user.email"), new JsonObject()
              .put("otp", otp).put("expiry.time", System.currentTimeMillis()));

            Notification.sendEmail(new JsonObject()
              .put("email.notification.attachment.disposition.type", "inline")
              .put("email.notification.attachment.type", "image/png")
              .put("email.notification.attachments", new JsonArray().add("security-lock.png")
                .addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
              .put("email.notification.subject", "Your One-Time Password")
              .put("email.notification.recipients", new JsonArray().add(user.getString("user.email")))
              .put("email.notification.content", new StringSubstitutor(new JsonObject().put("user.name", user.getString("user.name"))
                .put("otp", otp).getMap()).replace("<!doctype html> <html> <head> <meta charset=\"utf-8\"> <title>Examplesoft AIOps - Authentication Code</title> </head> <body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"> <table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\" border-collapse: collapse; font-family: Arial, Helvetica, sans-serif; background:#F3F6F8;\"> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"40\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" width=\"650\" valign=\"top\" align=\"center\"> <a href=\"https://www.examplesoft.example/\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px; height:25px;\" src=\"cid:logo.png\" alt=\"examplesoft\" /></a> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"24\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" valign=\"top\" align=\"center\"> <table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\" padding:0 24px; border-top: 4px solid #009DDC; background:#fff;\"> <tbody> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"24\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0; text-align: center;\"><img width=\"37\" height=\"37\" style=\"width:37px; height:37px;\" src=\"cid:security-lock.png\" alt=\"Examplesoft AIOps - Authentication Code\" /></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"10\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0; text-align: center;\"> <h1 style=\"font-size: 16px; color:#364658; font-family: Arial, Helvetica, sans-serif; margin:0; padding:0 0 5px;\"> Examplesoft AIOps - Authentication Code</h1> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"32\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"16\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <p style=\"font-size:#364658; font-size:11px; line-height:16px; padding:0; margin:0;\">Hi ${user.name}, </p> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"12\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <p style=\"font-size:#364658; font-size:11px; line-height:16px; padding:0 0 12px 0; margin:0;\"> The One Time Password (OTP) to access Examplesoft AIOps is ${otp}.<br /> The OTP is valid for 3 minutes.</p> <p style=\"font-size:#364658; font-size:11px; line-height:16px; padding:0; margin:0;\">For your security, please do not share this OTP to anyone.</p> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"12\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <p style=\"font-size:#364658; font-size:11px; line-height:16px; padding:0; margin:0;\"> Best regards,<br />Examplesoft team </p> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"16\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <hr style=\"border: 1px solid #EEF2F6; margin:0; padding:0;\"> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr style=\"margin:0; padding:0;\"> <td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td> </tr> <tr style=\"margin:0; padding:0;\"> <td colspan=\"3\" style=\"margin:0; padding:0;\"> <p style=\"color:#364658; font-size:10px; line-height:14px; text-align:center; margin:0; padding:0 0 5px;\"> <strong>Disclaimer:</strong> This is an automated message generated by Examplesoft.Please do not reply to this email.<br /> For any queries, reach out to your System Admin</p> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td colspan=\"3\" style=\"margin:0; padding:0;\" height=\"24\"></td> </tr> </tbody> </table> </td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"24\"></td> </tr> <tr align=\"center\" ; style=\"margin:0; padding:0; text-align: center;\"> <td style=\"margin:0; padding:0;\"> <p style=\"font-size:10px; margin:0; padding:0; color:#7B8FA5;\">For more details, visit <a style=\"color:#009DDC; text-decoration: none;\" href=\"https://www.examplesoft.example/\" target=\"_blank\">www.examplesoft.example</a></p> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"16\"></td> </tr> <tr align=\"center\" style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\"> <table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\" border-collapse: collapse; margin:0; padding:0;\"> <tbody> <tr> <td><a href=\"https://www.facebook.com/examplesoft\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:fb.png\" alt=\"Facebook\" /></a></td> <td><a href=\"https://twitter.com/ExamplesoftSystems\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:twitter.png\" alt=\"Twitter\" /></a> </td> <td><a href=\"https://www.linkedin.com/company/examplesoft/\" target=\"_blank\"><img style=\"vertical-align: middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\" /></a> </td> </tr> </tbody> </table> </td> </tr> <tr style=\"margin:0; padding:0;\"> <td style=\"margin:0; padding:0;\" height=\"32\"></td> </tr> </table> </body> </html>").getBytes(StandardCharsets.UTF_8)));

            future.complete(event.put("error.code", "MD000").put("status", "succeed").put("message", "OTP has been sent to designated mail successfully"));
          } else {

            JsonObject item = ActiveUserCacheStore.getStore().getItem(user.getString("user.email"));

            if (item == null || !item.containsKey("expiry.time") || System.currentTimeMillis() - item.getLong("expiry.time") >= TimeUnit.MINUTES.toMillis(3)) {

              ActiveUserCacheStore.getStore().deleteItem(user.getString("user.email"));

              future.complete(event.put("status", "fail").put("error.code", "MD083").put("message", "Your One-Time Password (OTP) has expired. Please request a new code to continue"));
            } else {
              if (Objects.equals(item.getInteger("otp"), event.getInteger("otp"))) {
                // DELETE
                ActiveUserCacheStore.getStore().deleteItem(user.getString("user.email"));
                future.complete(event.put("error.code", "MD000").put("status", "succeed").put("message", "Email ID has been validated successfully."));
              } else {
                future.complete(event.put("status", "fail").put("error.code", "MD083").put("message", "Provided OTP is invalid"));
              }
            }
          }

        } else {

          future.complete(event.put("status", "fail").put("error.code", "MD083").put("message", "Email address is not updated in the user profile"));
        }
      } else {

        future.complete(event.put("status", "fail").put("error.code", "MD084").put("message", "The mail server settings are not configured. Please ensure they are set up correctly."));
      }
    } catch (Exception exception) {

      LOGGER.error(exception);

      future.complete(event.put("status", "fail")
        .put("error.code", "MD031")
        .put("message", exception.getMessage())
        .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
    }

    future.future().onComplete(this::onTwoFactorAuthenticationTestComplete);
  }

  private void onTwoFactorAuthenticationTestComplete(AsyncResult<JsonObject> result) {

    notify(result.result(), "ui.action.two.factor.authentication.test");
  }

  private void handleProxyServerTest(Message<JsonObject> message) {

    final JsonObject event = message.body();

    final Promise<JsonObject> future = Promise.promise();

    long eventId = CommonUtil.newEventId();

    event.put("event.id", eventId);

    vertx.eventBus().send("event.add", new JsonObject()
      .put("event.context", event).put("event.type", "ui.action.proxy.server.test")
      .put("user.name", event.getString("user.name")).put("event.id", eventId));

    final ProxyOptions proxyOptions = new ProxyOptions()
      .setHost(event.getString("proxy.server.host"))
      .setPort(event.getInteger("proxy.server.port"));

    if (event.getString("proxy.server.username") != null && event.getString("proxy.server.password") != null) {

      proxyOptions.setUsername(event.getString("proxy.server.username"))
        .setPassword(event.getString("proxy.server.password"));
    }

    final WebClient webClient = WebClient.create(vertx, new WebClientOptions()
      .setTrustAll(true)
      .setVerifyHost(false)
      .setProxyOptions(proxyOptions));

    try {

      webClient.getAbs(event.getString("target"))
        .timeout(event.containsKey("proxy.server.timeout") ? event.getInteger("proxy.server.timeout") * 1000 : 60 * 1000)
        .send(response -> onProxyServerResponse(future, event, (AsyncResult) response));
    } catch (Exception exception) {

      LOGGER.error(exception);

      future.complete(event.put("status", "fail")
        .put("error.code", "MD031")
        .put("message", String.format("Proxy Server Test Failed. Possible reason: %s", exception.getMessage()))
        .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
    }

    future.future().onComplete(result -> onProxyServerTestComplete(webClient, (AsyncResult) result));
  }

  private void onProxyServerTestComplete(WebClient webClient, AsyncResult<JsonObject> result) {

    webClient.close();

    notify(result.result(), "ui.action.proxy.server.test");
  }

  private static void onProxyServerResponse(Promise future, JsonObject event, AsyncResult result) {

    if (result.succeeded()) {
      if (((HttpResponse) result.result()).statusCode() == 200) {

        future.complete(event.put("error.code", "MD000")
          .put("status", "succeed")
          .put("message", "Proxy server tested successfully"));
      } else {

        future.complete(event.put("status", "fail")
          .put("error.code", "MD083")
          .put("message", String.format("Proxy Server Test Failed. Possible reason: %s", ((HttpResponse) result.result()).bodyAsString())));
      }
    } else {

      LOGGER.error(result.cause());

      future.complete(event.put("status", "fail")
        .put("error.code", "MD056")
        .put("message", String.format("Proxy Server Test Failed. Possible reason: %s", result.cause().getMessage()))
        .put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
    }
  }

  private void handleSmsGatewayTest(Message<JsonObject> message) {

    final JsonObject event = message.body();

    final Promise<JsonObject> future = Promise.promise();

    long eventId = CommonUtil.newEventId();

    vertx.eventBus().send("event.add", new JsonObject()
      .put("event.context", event).put("event.type", "ui.action.sms.gateway.test")
      .put("user.name", event.getString("user.name")).put("event.id", eventId));

    try {

      final WebClient webClient = event.getValue("proxy.enabled") != null
        && event.getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null
        ? WebClientUtil.getProxyWebClient() : WebClientUtil.getWebClient();

      webClient.getAbs(event.getString("sms.gateway.url")
          .replace("$$number$$", URLEncoder.encode(event.getString("target"), StandardCharsets.UTF_8))
          .replace("$$message$$", URLEncoder.encode(event.getString("message"), StandardCharsets.UTF_8)))
        .timeout(120000L)
        .send(response -> onSmsGatewayResponse(future, event, response));
    } catch (Exception exception) {

      LOGGER.error(exception);

      future.complete(event.put("status", "fail")
        .put("error.code", "MD031")
        .put("message", String.format("SMS Gateway Test Failed. Possible reason: %s", exception.getMessage()))
        .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
    }

    future.future().onComplete(this::onSmsGatewayTestComplete);
  }

  private void onSmsGatewayTestComplete(AsyncResult<JsonObject> result) {

    notify(result.result(), "ui.action.sms.gateway.test");
  }

  private static void onSmsGatewayResponse(Promise future, JsonObject event, AsyncResult result) {

    if (result.succeeded()) {
      if (((HttpResponse) result.result()).statusCode() == 200) {

        final String output = ((HttpResponse) result.result()).bodyAsString().toLowerCase();

        if (Notification.SMS_GATEWAY_ERROR_CODES.stream().anyMatch(output::contains)) {

          future.complete(event.put("error.code", "MD025").put("status", "fail")
            .put("message", String.format("SMS Gateway Test Failed. Possible reason: %s", ((HttpResponse) result.result()).bodyAsString())));
        } else {

          future.complete(event.put("error.code", "MD000").put("status", "succeed")
            .put("message", "SMS gateway tested successfully"));
        }
      } else {

        future.complete(event.put("status", "fail")
          .put("error.code", "MD083")
          .put("message", String.format("SMS Gateway Test Failed. Possible reason: %s", ((HttpResponse) result.result()).bodyAsString())));
      }
    } else {

      LOGGER.error(result.cause());

      future.complete(event.put("status", "fail")
        .put("error.code", "MD056")
        .put("message", String.format("SMS Gateway Test Failed. Possible reason: %s", result.cause().getMessage()))
        .put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
    }
  }

  private void handleLogForwarderProfileTest(Message<JsonObject> message) {

    final JsonObject event = message.body();

    long eventId = CommonUtil.newEventId();

    vertx.eventBus().send("event.add", new JsonObject()
      .put("event.context", event).put("event.type", "ui.action.log.forwarder.profile.test")
      .put("user.name", event.getString("user.name")).put("event.id", eventId));

    try {
      if (event.containsKey("log.forwarder.type") && event.getString("log.forwarder.type").equalsIgnoreCase("tcp")) {

        try {

          Bootstrap.vertx().createNetClient(new NetClientOptions()
              .setReconnectAttempts(MotadataConfigUtil.getLogForwarderTCPRetries())
              .setReconnectInterval(MotadataConfigUtil.getLogForwarderTCPRetrySeconds() * 1000L))
            .connect(CommonUtil.getInteger(event.getString("log.forwarder.destination.port")), event.getString("log.forwarder.destination.ip"))
            .onComplete(result -> onTcpConnectResult(event, result));
        } catch (Exception exception) {

          LOGGER.error(exception);

          event.put("status", "fail")
            .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
            .put("error.code", "MD031")
            .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));

          notify(event, "ui.action.log.forwarder.profile.test");
        }
      } else if (event.containsKey("log.forwarder.type") && event.getString("log.forwarder.type").equalsIgnoreCase("udp")) {

        if (PingUtil.isReachable(event.getString("log.forwarder.destination.ip"), 3, event.getInteger("ping.check.retries", 3), eventId)) {

          LOGGER.info("UDP Connection established successfully...");

          event.put("status", "succeed")
            .put("error.code", "MD000")
            .put("message", "Log Forwarder connection established successfully");

          notify(event, "ui.action.log.forwarder.profile.test");
        } else {

          LOGGER.info("Failed to established UDP connection, " + String.format("Host/IP Unreachable: %s", event.getString("log.forwarder.destination.ip")));

          event.put("status", "fail")
            .put("error.code", "MD047")
            .put("message", String.format("Log Forwarder Connection Failed. Possible reason: %s", String.format("Host/IP Unreachable: %s", event.getString("log.forwarder.destination.ip"))))
            .put("error", String.format("Host/IP Unreachable: %s", event.getString("log.forwarder.destination.ip")));

          notify(event, "ui.action.log.forwarder.profile.test");
        }
      }
    } catch (Exception exception) {

      LOGGER.error(exception);

      event.put("status", "fail")
        .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
        .put("error.code", "MD031")
        .put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));

      notify(event, "ui.action.log.forwarder.profile.test");
    }

  }

  private void onTcpConnectResult(JsonObject event, AsyncResult result) {

    if (result.succeeded()) {

      LOGGER.info("TCP Connection established successfully...");

      event.put("status", "succeed")
        .put("error.code", "MD000")
        .put("message", "Log Forwarder connection established successfully");

      notify(event, "ui.action.log.forwarder.profile.test");

      ((NetSocket) result.result()).close();
    } else {

      LOGGER.info("Failed to established TCP connection, " + result.cause().getMessage());

      event.put("status", "fail")
        .put("error.code", "MD047")
        .put("message", String.format("Log Forwarder Connection Failed. Possible reason: %s", result.cause().getMessage()))
        .put("error", result.cause().getMessage());

      notify(event, "ui.action.log.forwarder.profile.test");
    }
  }

}
