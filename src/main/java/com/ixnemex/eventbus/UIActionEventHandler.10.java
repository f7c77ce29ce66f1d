package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.LDAPUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.WebClientUtil;
import com.unboundid.ldap.sdk.LDAPConnection;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mail.LoginOption;
import io.vertx.ext.mail.MailConfig;
import io.vertx.ext.mail.MailMessage;
import java.util.Map;

public class UIActionEventHandler extends AbstractVerticle {
  private static final Logger LOGGER = new Logger(UIActionEventHandler.class, "event-bus", "UI Action Event Handler");

  private void handleMailServerTest(Message message) {

    var event = (JsonObject) message.body();

    var eventId = CommonUtil.newEventId();

    var future = Promise.<JsonObject>promise();

    vertx.eventBus().send("event.add", new JsonObject().put("event.context", event).put("event.type", "ui.action.mail.server.test").put("user.name", event.getString("user.name")).put("event.id", eventId));

    try {

      var configs = new io.vertx.ext.mail.MailConfig()
      .setHostname(event.getString("mail.server.host"))
      .setPort(event.getInteger("mail.server.port"));

      if (event.getValue("proxy.enabled") != null && event.getString("proxy.enabled").equalsIgnoreCase("yes") && WebClientUtil.getProxyOptions() != null) {

        configs.setProxyOptions(WebClientUtil.getProxyOptions());
      }

      var mailMessage = new MailMessage();

      // timeout is given in seconds, defaults to 50
      configs.setConnectTimeout((event.containsKey("timeout") ? event.getInteger("timeout") : 50) * 1000);

      if (10000000000002L != event.getLong("mail.server.credential.profile")) {

        var credentials = CredentialProfileConfigStore.getStore().getItem(event.getLong("mail.server.credential.profile"));

        configs.setUsername(event.getString("mail.server.username"));

        Bootstrap.vertx().eventBus().request("oauth.token.generate", credentials,
        new DeliveryOptions().setSendTimeout(15000L),
        reply -> onOAuthTokenReceived(configs, event, mailMessage, future, reply));
      } 
      
      else {

        if (event.containsKey("mail.server.authentication") && event.getString("mail.server.authentication").equalsIgnoreCase("yes")) {

          configs.setUsername(event.getString("mail.server.username")).setPassword(event.getString("mail.server.password"));

          configs.setLogin(LoginOption.REQUIRED);
        } 
        else {

          configs.setLogin(LoginOption.DISABLED);
        }

        configs.setAuthMethods("LOGIN");

        buildMessage(event, configs, mailMessage);

        sendEmail(event, configs, mailMessage, future);
      }
    } 
    catch (Exception exception) {

      LOGGER.error(exception);

      future.complete(event.put("status", "fail")
      .put("error.code", "MD031")
      .put("message", String.format("Email server test failed. Possible reason: %s", exception.getMessage()))
      .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
    }

    future.future().onComplete(reply -> onMailServerTestComplete(reply));
  }

  private void onMailServerTestComplete(AsyncResult result) {

    notify((JsonObject) result.result(), "ui.action.mail.server.test");
  }

  private void onOAuthTokenReceived(MailConfig configs, JsonObject event, MailMessage mailMessage, Promise future, AsyncResult result) {

    if (result.succeeded()) {

      configs.setPassword(((Message) result.result()).body().toString());

      configs.setAuthMethods("XOAUTH2");

      buildMessage(event, configs, mailMessage);

      sendEmail(event, configs, mailMessage, future);
    } 
    else {

      future.fail(result.cause());
    }
  }

  private void handleLdapServerTest(Message message) {

    var event = (JsonObject) message.body();

    var eventId = CommonUtil.newEventId();

    var asyncResult = Promise.<JsonObject>promise();

    vertx.eventBus().send("event.add", new JsonObject().put("event.context", message.body()).put("event.type", "ui.action.ldap.server.test").put("event.state", "queued").put("user.name", event.getString("user.name")).put("event.id", eventId));

    try {

      var primaryHost = event.getString("ldap.server.primary.host");

      var userName = event.getString("ldap.server.username");

      var password = event.getString("ldap.server.password");

      var domain = event.getString("ldap.server.fqdn");

      var port = event.getInteger("ldap.server.port");

      if (!CommonUtil.isNullOrEmpty(primaryHost) && !CommonUtil.isNullOrEmpty(domain) && !CommonUtil.isNullOrEmpty(userName) && !CommonUtil.isNullOrEmpty(password) && port != null) {

        vertx.executeBlocking(reply -> connectLdap(eventId, primaryHost, event, port, userName, password, domain, reply),
        reply -> onLdapConnectionResult(asyncResult, event, reply));
      } 
      else {

        asyncResult.complete(event.put("status", "fail")
        .put("error.code", "MD022")
        .put("message", "LDAP Test Failed: Required Fields Missing"));
      }
    } 
    catch (Exception exception) {

      LOGGER.error(exception);

      asyncResult.complete(event.put("status", "fail").put("error.code", "MD031").put("message", String.format("LDAP test failed. Possible reason: %s", exception.getMessage()))
      .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
    }

    asyncResult.future().onComplete(reply -> onLdapServerTestComplete(reply));
  }

  private void onLdapServerTestComplete(AsyncResult result) {

    notify((JsonObject) result.result(), "ui.action.ldap.server.test");
  }

  private static void onLdapConnectionResult(Promise asyncResult, JsonObject event, AsyncResult result) {

    if (result.succeeded()) {

      LDAPConnection ldapConnection = (LDAPConnection) ((Map<String, Object>) result.result()).get("result");

      if (ldapConnection != null) {

        asyncResult.complete(event.put("status",
        "succeed").put("error.code", "MD000")
        .put("message", String.format("LDAP server: %s connection test successful", ldapConnection.getConnectedAddress())));
      } 
      else {

        asyncResult.complete(event.put("status", "fail").put("message", String.format("LDAP test failed. Possible reason: %s", ((Map<String, Object>) result.result()).get("message"))).put("error.code", "MD023").put("error", ((Map<String, Object>) result.result()).get("error")));
      }

      LDAPUtil.close(ldapConnection);
    } 
    else {

      asyncResult.complete(event.put("status", "fail").put("message", String.format("LDAP test failed. Possible reason: %s", result.cause().getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
    }
  }

  private static void connectLdap(long eventId, String primaryHost, JsonObject event, Integer port, String userName, String password, String domain, Promise future) {

    EventBusConstants.startEvent(eventId, Thread.currentThread().getName());

    future.complete(LDAPUtil.getLDAPConnection(primaryHost, event.getString("ldap.server.secondary.host"), port, userName, password, domain, event.getString("ldap.server.protocol")));
  }

}
