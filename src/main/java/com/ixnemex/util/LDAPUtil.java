/*
 * Synchronizes the users of a configured LDAP directory into the local user store, and provides
 * the connection and lookup helpers that login also uses. syncLDAPUsers reads one LDAP server's
 * settings and, on a Vert.x worker thread, opens a bound connection through getLDAPConnection. It
 * collects the members of the configured groups with getLDAPUsers and hands them to
 * updateLDAPUsers, which inserts, updates and deletes stored users to match. The outcome is a JSON
 * object with "status", "error.code", "message" and "id", published to the requesting session on
 * the event bus. A shared set of server ids stops a second sync of the same server from starting
 * while one is still running.
 */
package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.LDAPServerConfigStore;
import com.ixnemex.store.PersonalAccessTokenConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchResultListener;
import com.unboundid.ldap.sdk.SearchResultReference;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.impl.ConcurrentHashSet;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no per-instance state; the only mutable shared state is the set of running sync ids.
 */
public final class LDAPUtil {
  
  private static final String CONNECT_ERROR_MESSAGE = "Failed to connect, verify IP and Port";
  
  private static final Logger LOGGER = new Logger(LDAPUtil.class, "util", "LDAP Util");
  
  /**
   * The same 60-second limit applies to connecting and to waiting on each response. The two codes
   * are the LDAP result codes that getErrorMessage turns into specific messages; every other code
   * is reported by number.
   */
  private static final int LDAP_CONNECTION_TIMEOUT_MILLIS = 60 * 1000, CONNECT_ERROR_CODE = 91, INVALID_CREDENTIALS_CODE = 49;
  /**
   * Holds the ids of LDAP servers whose sync is in progress. An id is added when a sync starts and
   * must be removed on every exit path, including the asynchronous completion, or later syncs of
   * that server are refused as already running. It is a concurrent set because both event-loop and
   * worker threads use it.
   */
  private static final Set<Long> ACTIVE_SYNC_JOBS = new ConcurrentHashSet<>();
  
  /**
   * Starts a sync of the LDAP server with the given id and reports the outcome on the
   * "ui.action.ldap.server.sync" address to sessionId, when it is not null. user and remoteAddress
   * are passed on as the audit user and address for the user changes. The method returns before
   * the sync finishes: the directory work runs in executeBlocking, and the final reply is
   * published from its result handler.
   */
  public static void syncLDAPUsers(final String sessionId, final String user, final String remoteAddress, final long id) {
    // A repeated request for a server that is already being synced gets the MD035 reply and
    // changes nothing.
    if (!ACTIVE_SYNC_JOBS.contains(id)) {
      ACTIVE_SYNC_JOBS.add(id);
      try {
        final JsonObject ldapServer = LDAPServerConfigStore.getStore().getItem(id);
        if (ldapServer == null || ldapServer.isEmpty()) {
          ACTIVE_SYNC_JOBS.remove(id);
          if (sessionId != null) {
            EventBusConstants.publish(sessionId, "ui.action.ldap.server.sync",
                new JsonObject().put("status", "fail")
                    .put("message", "LDAP server sync failed as the server is not configured").put("error.code",
                        "MD022")
                    .put("id", id));
          }
          LOGGER.warn("LDAP server sync failed as the server is not configured");
        } else {
          final String primaryHost = ldapServer.getString("ldap.server.primary.host");
          final Integer port = ldapServer.getInteger("ldap.server.port");
          final String username = ldapServer.getString("ldap.server.username");
          final String fqdn = ldapServer.getString("ldap.server.fqdn");
          // If the groups array is absent, the resulting exception lands in the outer catch and is
          // reported as MD031. Only members of these groups are synced.
          final List<String> groups = ldapServer.getJsonArray("ldap.server.user.groups").getList();
          // The primary host, username, password, FQDN and port must all be present. The secondary
          // host and protocol are not checked here, and a missing required value yields the same
          // MD022 reply as an unknown id.
          if (ldapServer.isEmpty() || !CommonUtil.isNotNullOrEmpty(primaryHost) || !CommonUtil.isNotNullOrEmpty(username)
              || !CommonUtil.isNotNullOrEmpty(ldapServer.getString("ldap.server.password")) || !CommonUtil.isNotNullOrEmpty(fqdn)
              || port == null) {
            ACTIVE_SYNC_JOBS.remove(id);
            if (sessionId != null) {
              EventBusConstants.publish(sessionId, "ui.action.ldap.server.sync",
                  new JsonObject().put("status", "fail")
                      .put("message", "LDAP server sync failed as the server is not configured")
                      .put("error.code", "MD022").put("id", id));
            }
            LOGGER.warn("LDAP server sync failed as the server is not configured");
          } else {
            // The LDAP bind and searches block, so they run on a worker thread. The promise given
            // here may be completed later by updateLDAPUsers after its database callbacks, and
            // only then does the result handler below run.
            Bootstrap.vertx().<JsonObject>executeBlocking(promise -> {
              LDAPConnection ldapConnection = null;
              try {
                final Map<String, Object> context = getLDAPConnection(primaryHost, ldapServer.getString("ldap.server.secondary.host"), port, username,
                    ldapServer.getString("ldap.server.password"), fqdn, ldapServer.getString("ldap.server.protocol"));
                // getLDAPConnection catches bind and connect failures itself and returns a null
                // "result" with a "message" explaining why; that message is used in the MD047
                // reply below.
                ldapConnection = (LDAPConnection) context.get("result");
                if (ldapConnection != null) {
                  final JsonObject result = getLDAPUsers(ldapConnection, fqdn, "ui.action.ldap.server.sync", groups);
                  // A non-null "result" array means the group lookup succeeded, even if it holds
                  // no users; updateLDAPUsers handles that empty case.
                  if (result.getJsonArray("result") != null) {
                    updateLDAPUsers(result.getJsonArray("result"), user, promise, remoteAddress, groups, ldapServer);
                  } else {
                    ACTIVE_SYNC_JOBS.remove(id);
                    if (result.containsKey("message")) {
                      promise.complete(new JsonObject().put("status", "fail")
                          .put("message", result.getString("message"))
                          .put("error", result.getString("error"))
                          .put("error.code", result.getString("error.code")).put("id", id));
                      LOGGER.warn(result.getString("message"));
                    }
                  }
                } else {
                  ACTIVE_SYNC_JOBS.remove(id);
                  promise.complete(new JsonObject().put("status", "fail").put(
                      "message", String.format("LDAP server sync failed. Possible Reason: %s", context.get("message")))
                      .put("error.code", "MD047").put("id", id));
                }
              } catch (final Exception exception) {
                ACTIVE_SYNC_JOBS.remove(id);
                promise.complete(
                    new JsonObject().put("status", "fail").put("message",
                        String.format("LDAP server sync failed. Possible Reason: %s", exception.getMessage()))
                        .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                        .put("error.code", "MD031").put("id", id));
                LOGGER.error(exception);
              } finally {
                // The connection is closed as soon as the blocking code returns. The pending user
                // updates do not need it, since they work only with the collected JSON and the
                // config database.
                close(ldapConnection);
              }
            }, result -> {
              // Removing the id here covers the success path, where no earlier branch has removed
              // it; removing an id that is already gone has no effect.
              ACTIVE_SYNC_JOBS.remove(id);
              if (sessionId != null) {
                EventBusConstants.publish(sessionId, "ui.action.ldap.server.sync", result.result());
              }
              LOGGER.debug((result.result()).encodePrettily());
            });
          }
        }
      } catch (final Exception exception) {
        // Errors raised before the worker is scheduled, such as failures while reading the config,
        // are reported directly with MD031.
        ACTIVE_SYNC_JOBS.remove(id);
        if (sessionId != null) {
          EventBusConstants.publish(sessionId, "ui.action.ldap.server.sync",
              new JsonObject().put("status", "fail").put("message",
                  String.format("LDAP server sync failed. Possible Reason: %s", exception.getMessage()))
                  .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()))
                  .put("error.code", "MD031").put("id", id));
        }
        LOGGER.error(exception);
      }
    } else {
      if (sessionId != null) {
        EventBusConstants.publish(sessionId, "ui.action.ldap.server.sync",
            new JsonObject().put("status", "fail")
                .put("message", "LDAP server sync failed as it is already running")
                .put("error.code", "MD035").put("id", id));
      }
    }
  }
  
  /**
   * Makes the stored users of one LDAP server match the list just read from the directory, then
   * completes future with the outcome. Stored users are keyed by "user.name": a synced name that
   * already exists is merged and updated, a new name is inserted as an LDAP user, and each stored
   * name left unmatched is deleted. For example, stored {a, b} and synced {b, c} updates b,
   * inserts c and deletes a. Every database call adds a promise to futures, and each promise is
   * completed on both success and failure so the join below finishes.
   */
  private static void updateLDAPUsers(final JsonArray syncedUsers, final String auditUser, final Promise<JsonObject> future, final String remoteAddress,
      final List<String> groups, final JsonObject ldapServer) {
    final ArrayList<Future<Void>> futures = new ArrayList<>();
    try {
      final JsonObject previousUsers = new JsonObject();
      // A missing "id" falls back to 0L, which is then used both to select stored users and as the
      // server id written on new users.
      final Long id = ldapServer.getLong("id", 0L);
      // Stored users are looked up by "user.type" LDAP and "user.ldap.server" equal to this id;
      // only the users fetched here can be updated or deleted below.
      final JsonArray items = UserConfigStore.getStore().flatItemsByValue("user.type", "LDAP", "user.ldap.server", id);
      for (int index = 0; index < items.size(); index++) {
        final JsonObject user = items.getJsonObject(index);
        previousUsers.put(user.getString("user.name"), user);
      }
      final JsonArray newUsers = new JsonArray();
      final JsonArray existingUsers = new JsonArray();
      for (int index = 0; index < syncedUsers.size(); index++) {
        final JsonObject user = syncedUsers.getJsonObject(index);
        final String userName = user.getString("user.name");
        // A directory account named "admin", in any letter case, is skipped: it is neither
        // inserted nor merged, and it does not touch previousUsers.
        if (!userName.equalsIgnoreCase("admin")) {
          if (previousUsers.containsKey(userName)) {
            // mergeIn lets directory values overwrite stored fields with the same key and keeps
            // stored-only fields such as the id and preferences. Removing the name marks the user
            // as still present, so it escapes the delete step.
            existingUsers.add(previousUsers.getJsonObject(userName).mergeIn(user));
            previousUsers.remove(userName);
          } else {
            // New users get the LDAP type, a "_type" of "1", this server's id and empty
            // preferences.
            newUsers.add(user.put("user.type", "LDAP").put("_type", "1").put("user.ldap.server", id).put("user.preferences", new JsonObject()));
          }
        }
      }
      // One promise covers the whole batch insert. It is completed before the failure check, so a
      // failed insert is logged but still lets the join proceed.
      final Promise<Void> promise = Promise.promise();
      futures.add(promise.future());
      Bootstrap.configDBService().saveAll("user", newUsers, auditUser, remoteAddress, result -> {
        promise.complete();
        if (result.failed()) {
          LOGGER.warn("failed to save synced user...");
        }
      });
      // Existing users are updated one at a time, selected by their stored id, each with its own
      // promise.
      for (int index = 0; index < existingUsers.size(); index++) {
        final String userName = existingUsers.getJsonObject(index).getString("user.name");
        final Promise<Void> userPromise = Promise.promise();
        futures.add(userPromise.future());
        Bootstrap.configDBService().update("user", new JsonObject().put("field", "id").put("value", existingUsers.getJsonObject(index).getLong("id")),
            existingUsers.getJsonObject(index), auditUser, remoteAddress, result -> {
              userPromise.complete();
              if (result.failed()) {
                LOGGER.warn(String.format("failed to update ldap user: %s", userName));
              }
            });
      }
      // users no longer present on the LDAP server are removed along with their access tokens
      for (final Map.Entry<String, Object> user : previousUsers) {
        // A user is removed only after its personal access tokens are deleted; if token deletion
        // fails, the user is kept and only the failure is logged.
        final Promise<Void> userPromise = Promise.promise();
        futures.add(userPromise.future());
        final JsonObject userContext = JsonObject.mapFrom(user.getValue());
        final Long userId = userContext.getLong("id");
        // The reference lookup returns the entities that point at this user, grouped by entity
        // name; only the personal access token group is used here.
        UserConfigStore.getStore().getReferenceEntities(userId).onComplete(result -> {
          try {
            if (result.succeeded()) {
              final JsonArray ids = new JsonArray();
              if (result.result().containsKey(APIConstants.Entity.PERSONAL_ACCESS_TOKEN.getName())
                  && !result.result().getJsonArray(APIConstants.Entity.PERSONAL_ACCESS_TOKEN.getName()).isEmpty()) {
                result.result().getJsonArray(APIConstants.Entity.PERSONAL_ACCESS_TOKEN.getName()).forEach(entity -> ids.add(JsonObject.mapFrom(entity).getLong("id")));
              }
              if (!ids.isEmpty()) {
                // Tokens are deleted from the database first and removed from
                // PersonalAccessTokenConfigStore only after that succeeds; the user row is deleted
                // last.
                Bootstrap.configDBService().deleteAll("personal.access.token", new JsonObject().put("field", "id").put("value", ids), auditUser,
                    remoteAddress, response -> {
                      if (response.succeeded()) {
                        PersonalAccessTokenConfigStore.getStore().deleteItems(ids);
                        Bootstrap.configDBService().delete("user", new JsonObject().put("field", "id").put("value", userId), auditUser, remoteAddress,
                            asyncResult -> {
                              userPromise.complete();
                              if (asyncResult.failed()) {
                                LOGGER.warn("failed to delete ldap user: " + userContext.getString("user.name"));
                              }
                            });
                      } else {
                        LOGGER.warn(response.cause());
                        userPromise.complete();
                      }
                    });
              } else {
                Bootstrap.configDBService().delete("user", new JsonObject().put("field", "id").put("value", userId), auditUser, remoteAddress,
                    asyncResult -> {
                      userPromise.complete();
                      if (asyncResult.failed()) {
                        LOGGER.warn("failed to delete ldap user: " + userContext.getString("user.name"));
                      }
                    });
              }
            } else {
              LOGGER.warn(result.cause());
              userPromise.complete();
            }
          } catch (final Exception exception) {
            LOGGER.warn(exception);
            userPromise.complete();
          }
        });
      }
      // An empty list still reaches this point after every stored LDAP user of this server has
      // been scheduled for deletion. A group with no members therefore clears those users and
      // reports MD037.
      if (syncedUsers.isEmpty()) {
        // Future.join waits for every future whether it succeeded or failed, and updateStore on
        // the user store runs before the reply is completed.
        Future.join(futures).onComplete(response -> {
          UserConfigStore.getStore().updateStore().onComplete(result -> {
            future.complete(new JsonObject().put("status", "fail")
                .put("error.code", "MD037").put("id", id)
                .put("message", String.format("LDAP Sync Failed: No users found in the %s group", groups.toString())));
          });
        });
        LOGGER.warn(String.format("LDAP Sync Failed: No users found in the %s group", groups.toString()));
      } else {
        Future.join(futures).onComplete(response -> {
          UserConfigStore.getStore().updateStore().onComplete(result -> {
            final long timestamp = DateTimeUtil.currentSeconds();
            Bootstrap.configDBService().update("ldap.server", new JsonObject().put("field", "id").put("value", id), ldapServer.put("timestamp", timestamp),
                "admin", "127.0.0.1", asyncResult -> {
                  // The success reply is sent whether or not the timestamp update worked. A failed
                  // update is only logged, and the server cache is refreshed only when the update
                  // succeeds.
                  future.complete(
                      new JsonObject().put("status", "succeed")
                          .put("error.code", "MD000").put("message",
                              String.format("LDAP server: %s synced successfully", ldapServer.getString("ldap.server.primary.host", ""))).put("timestamp", timestamp).put("id", id));
                  if (asyncResult.succeeded()) {
                    LDAPServerConfigStore.getStore().updateItem(id);
                  } else {
                    LOGGER.warn(String.format("failed to update last sync timestamp for LDAP server: %s, Possible Reason: %s, ", ldapServer.getString("ldap.server.primary.host"),
                        asyncResult.cause()));
                  }
                });
          });
        });
      }
    } catch (final Exception exception) {
      // A failure while scheduling the changes completes the reply with MD031; database calls
      // already issued still run but are not awaited.
      future
          .complete(new JsonObject().put("status", "fail").put("message",
              String.format("LDAP server sync failed. Possible Reason: %s", exception.getMessage()))
              .put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("id", ldapServer.getLong("id", 0L))
              .put("error.code", "MD031"));
      LOGGER.error(exception);
    }
  }
  
  /**
   * Opens an LDAP connection and binds as userName@domain. It returns a map whose "result" is the
   * bound connection, or null together with "message" and "error" explaining the failure. LDAP
   * errors and TLS setup errors are caught and returned instead of thrown. The caller owns any
   * returned connection and must close it, as syncLDAPUsers does through close.
   */
  public static Map<String, Object> getLDAPConnection(final String primaryHost, final String secondaryHost, final int port, final String userName, final String password,
      final String domain, final String protocol) {
    final Map<String, Object> result = new HashMap<>();
    try {
      final LDAPConnectionOptions ldapConnectionOptions = new LDAPConnectionOptions();
      ldapConnectionOptions.setConnectTimeoutMillis(LDAP_CONNECTION_TIMEOUT_MILLIS);
      ldapConnectionOptions.setResponseTimeoutMillis(LDAP_CONNECTION_TIMEOUT_MILLIS);
      final String[] hosts;
      final int[] ports;
      // With a secondary host, both servers share the same port. FailoverServerSet tries them in
      // the order listed, so the secondary is used only when the primary cannot be reached.
      if (CommonUtil.isNotNullOrEmpty(secondaryHost)) {
        hosts = new String[] {primaryHost, secondaryHost};
        ports = new int[] {port, port};
      } else {
        hosts = new String[] {primaryHost};
        ports = new int[] {port};
      }
      final FailoverServerSet failoverHosts;
      // Any protocol value other than "SSL", in any letter case, gives a plain connection.
      if (protocol.equalsIgnoreCase("SSL")) {
        failoverHosts = new FailoverServerSet(hosts, ports, new SSLUtil().createSSLSocketFactory(), ldapConnectionOptions);
      } else {
        failoverHosts = new FailoverServerSet(hosts, ports, ldapConnectionOptions);
      }
      final LDAPConnection connection = failoverHosts.getConnection();
      try {
        connection.bind(userName + "@" + domain, password);
      } catch (final LDAPException bindException) {
        // Closing before rethrowing releases the connection opened by getConnection when the bind
        // fails; the outer catch then turns the exception into a message.
        connection.close();
        throw bindException;
      }
      // A connection that reports itself disconnected is only logged and is still returned, so
      // callers such as getLDAPUsers check isConnected again.
      if (!connection.isConnected()) {
        LOGGER.warn(String.format("failed to obtain ldap connection %s:%s...", primaryHost, port));
      }
      result.put("result", connection);
    } catch (final LDAPException ldapException) {
      result.put("result", null);
      result.put("message", getErrorMessage(ldapException));
      result.put("error", ldapException.getExceptionMessage());
      LOGGER.error(ldapException);
    } catch (final GeneralSecurityException securityException) {
      result.put("result", null);
      result.put("message", "Failed to create a secure connection");
      result.put("error", "Security error");
      LOGGER.error(securityException);
    }
    return result;
  }
  
  /**
   * Reads the members of the named groups under the base DN derived from fqdn. It returns a JSON
   * object with "status", "error.code" and either "result", an array of users, or a "message".
   * eventType only picks the wording: "ui.action.ldap.server.sync" gives sync messages and any
   * other value gives login messages. Nested groups are followed by repeating the search with the
   * widened group list until a pass finds no new group names.
   */
  public static JsonObject getLDAPUsers(final LDAPConnection ldapConnection, final String fqdn, final String eventType, final List<String> groups) {
    final JsonObject result = new JsonObject();
    final JsonArray users = new JsonArray();
    if (CommonUtil.isNotNullOrEmpty(fqdn)) {
      if (ldapConnection != null && ldapConnection.isConnected()) {
        try {
          // base DN built from the FQDN parts, e.g. DC=corp,DC=example
          final String[] fqdnValues = fqdn.split("\\.");
          final StringBuilder baseDN = new StringBuilder();
          for (final String fqdnValue : fqdnValues) {
            baseDN.append("DC=");
            baseDN.append(fqdnValue);
            baseDN.append(",");
          }
          // Drops the trailing comma left by the loop.
          baseDN.deleteCharAt(baseDN.length() - 1);
          // Group names are resolved to distinguished names first, because the memberOf filter
          // below matches full DNs, not plain names.
          final List<String> groupDNs = getGroupDNs(ldapConnection, groups, baseDN);
          // If none of the groups is found, or the lookup failed, the result is MD036 and no user
          // search runs.
          if (!groupDNs.isEmpty()) {
            final ArrayList<Filter> filters = new ArrayList<>();
            for (final String groupDN : groupDNs) {
              filters.add(Filter.createEqualityFilter("memberOf", groupDN));
            }
            
            // Matches user, person or group entries that list any resolved group DN in memberOf; a
            // group entry appears here when that group is itself a member.
            final Filter searchFilter = Filter.createANDFilter(
                Filter.createORFilter(Filter.create("(objectCategory=user)"), Filter.create("(objectCategory=person)"), Filter.create("objectCategory=group")),
                Filter.createORFilter(filters));
            // The listener fills this list during the synchronous search call, so the list is
            // complete once search returns.
            final ArrayList<String> nestedGroups = new ArrayList<>();
            ldapConnection.search(new SearchRequest(new SearchResultListener() {
              
              @Override
              public void searchEntryReturned(final SearchResultEntry searchResultEntry) {
                // group members are collected as nested groups and searched afterwards
                if (searchResultEntry.getAttributeValue("grouptype") != null) {
                  // An entry with a "grouptype" attribute is treated as a nested group. Names
                  // already in the list are skipped, which is what lets the repeated search stop.
                  if (!groups.contains(searchResultEntry.getAttributeValue("name"))) {
                    nestedGroups.add(searchResultEntry.getAttributeValue("name"));
                  }
                } else {
                  final JsonObject user = new JsonObject();
                  if (searchResultEntry.getAttributeValue("sAMAccountName") != null) {
                    user.put("user.name", searchResultEntry.getAttributeValue("sAMAccountName"));
                  }
                  if (searchResultEntry.getAttributeValue("givenName") != null) {
                    user.put("user.first.name", searchResultEntry.getAttributeValue("givenName"));
                  }
                  if (searchResultEntry.getAttributeValue("sn") != null) {
                    user.put("user.last.name", searchResultEntry.getAttributeValue("sn"));
                  }
                  if (searchResultEntry.getAttributeValue("mail") != null) {
                    user.put("user.email", searchResultEntry.getAttributeValue("mail"));
                  }
                  // The first attribute present among mobile, othermobile and telephonenumber is
                  // used, converted to a number by getMobileNumber.
                  if (searchResultEntry.getAttributeValue("mobile") != null) {
                    user.put("user.mobile", LDAPUtil.getMobileNumber(searchResultEntry.getAttributeValue("mobile")));
                  } else if (searchResultEntry.getAttributeValue("othermobile") != null) {
                    user.put("user.mobile", LDAPUtil.getMobileNumber(searchResultEntry.getAttributeValue("othermobile")));
                  } else if (searchResultEntry.getAttributeValue("telephonenumber") != null) {
                    user.put("user.mobile", LDAPUtil.getMobileNumber(searchResultEntry.getAttributeValue("telephonenumber")));
                  }
                  // Every user read from the directory is stored as active.
                  user.put("user.status", "yes");
                  // Only entries with a sAMAccountName are kept, because that value becomes the
                  // user name that updateLDAPUsers matches on.
                  if (user.containsKey("user.name")) {
                    users.add(user);
                  }
                }
              }
              
              @Override
              public void searchReferenceReturned(final SearchResultReference searchResultReference) {
                
              }
              
            }, baseDN.toString(), SearchScope.SUB, searchFilter));
            // Users from this pass are discarded, and the search is rerun with the nested groups
            // plus the original ones, since that pass returns all members of the widened set. For
            // example, if group A contains group B and user u, the first pass finds u and B. The
            // second pass searches A and B, finds u and B's users, sees no new group names, and
            // ends.
            if (!nestedGroups.isEmpty()) {
              nestedGroups.addAll(groups);
              users.clear();
              users.addAll(getLDAPUsers(ldapConnection, fqdn, eventType, nestedGroups).getJsonArray("result"));
            }
            result.put("status", "succeed")
                .put("error.code", "MD000").put("result", users);
          } else {
            // The message text depends on eventType, while sync and login callers share the code
            // MD036.
            final String errorMessage = eventType.equalsIgnoreCase("ui.action.ldap.server.sync")
                ? String.format("LDAP Sync Failed: Ensure that  the %s group is properly configured on the LDAP server", groups.toString())
                : String.format("Login Failed: Ensure that  the %s group is properly configured on the LDAP server", groups.toString());
            result.put("status", "fail")
                .put("error.code", "MD036")
                .put("message", errorMessage);
            LOGGER.warn(errorMessage);
          }
        } catch (final Exception exception) {
          result.put("status", "fail")
              .put("error.code", "MD031")
              .put("message", eventType.equalsIgnoreCase("ui.action.ldap.server.sync")
                  ? String.format("LDAP server sync failed. Possible Reason: %s", exception.getMessage())
                  : String.format("Login Failed. Possible reason: %s", exception.getMessage()))
              .put("error", CommonUtil.formatStackTrace(exception.getStackTrace()));
          LOGGER.error(exception);
        }
      } else {
        // A null or disconnected connection gives MD022 without any search.
        final String errorMessage = eventType.equalsIgnoreCase("ui.action.ldap.server.sync") ? "LDAP Sync Failed: Missing or Invalid LDAP Connection"
            : "Login Failed: Missing or Invalid LDAP Connection";
        result.put("status", "fail")
            .put("error.code", "MD022")
            .put("message", errorMessage);
        LOGGER.warn(errorMessage);
      }
    } else {
      final String errorMessage =
          eventType.equalsIgnoreCase("ui.action.ldap.server.sync") ? "LDAP Sync Failed: FQDN Empty or Null" : "Login failed, reason: FQDN is empty or null";
      result.put("status", "fail")
          .put("error.code", "MD022")
          .put("message", errorMessage);
      LOGGER.warn(errorMessage);
    }
    return result;
  }
  
  /**
   * Strips every non-digit from a phone value and parses the rest; for example, "+1 (555)
   * 010-2000" becomes 15550102000. An empty value, or an exception while parsing, gives 0.
   */
  private static long getMobileNumber(final String telephoneNumber) {
    long mobileNumber = 0;
    try {
      if (CommonUtil.isNotNullOrEmpty(telephoneNumber)) {
        mobileNumber = CommonUtil.getLong(telephoneNumber.replaceAll("\\D", ""));
      }
    } catch (final Exception exception) {
      LOGGER.error(exception);
    }
    return mobileNumber;
  }
  
  /**
   * Looks up each group by CN under baseDN and returns the distinguishedName values in the order
   * the directory returns them. Any error is logged and the DNs collected so far are returned, so
   * to getLDAPUsers a failed lookup looks the same as no group found.
   */
  private static List<String> getGroupDNs(final LDAPConnection connection, final List<String> groups, final StringBuilder baseDN) {
    final ArrayList<String> groupDNs = new ArrayList<>();
    try {
      if (connection != null && !baseDN.isEmpty()) {
        final ArrayList<Filter> filters = new ArrayList<>();
        for (final String group : groups) {
          // Names are trimmed, so " Admins " and "Admins" search for the same CN.
          filters.add(Filter.createEqualityFilter("CN", group.trim()));
        }
        final Filter searchFilter = Filter.createANDFilter(Filter.create("(objectClass=group)"), Filter.createORFilter(filters));
        connection.search(new SearchRequest(new SearchResultListener() {
          @Override
          public void searchEntryReturned(final SearchResultEntry searchResultEntry) {
            groupDNs.add(searchResultEntry.getAttributeValue("distinguishedName"));
          }
          
          @Override
          public void searchReferenceReturned(final SearchResultReference searchResultReference) {
          
          }
        }, baseDN.toString(), SearchScope.SUB, searchFilter));
      }
    } catch (final Exception exception) {
      LOGGER.error(exception);
    }
    return groupDNs;
  }
  
  /**
   * Maps a failed connect or bind to a user-facing message. Code 91 gives the fixed connect
   * message, code 49 gives a message looked up from the sub-code in the diagnostic text, and any
   * other code gives "Error code(n)".
   */
  private static String getErrorMessage(final LDAPException ldapException) {
    final int errorCode = ldapException.toLDAPResult().getResultCode().intValue();
    if (errorCode == CONNECT_ERROR_CODE) {
      return CONNECT_ERROR_MESSAGE;
    } else if (errorCode == INVALID_CREDENTIALS_CODE) {
      // the sub-code after "data" in the diagnostic message tells why the bind was rejected
      String errorMessage = "";
      String diagnosticMessage = ldapException.toLDAPResult().getDiagnosticMessage();
      if (CommonUtil.isNotNullOrEmpty(diagnosticMessage) && diagnosticMessage.contains("data")) {
        // The sub-code is the text after the first "data" up to the following comma, trimmed; for
        // a diagnostic "... data XYZ, v..." it is "XYZ". If no "data" appears, the message is
        // empty.
        diagnosticMessage = diagnosticMessage.split("data")[1];
        final String code = diagnosticMessage.substring(0, diagnosticMessage.indexOf(','));
        if (CommonUtil.isNotNullOrEmpty(code)) {
          errorMessage = ErrorMessageConstants.getLDAPErrorMessage(code.trim());
        }
      }
      return errorMessage;
    } else {
      return String.format("Error code(%s)", errorCode);
    }
  }
  
  /**
   * Closes the connection if one is given; null is ignored, and any error while closing is logged
   * instead of thrown.
   */
  public static void close(final LDAPConnection ldapConnection) {
    try {
      if (ldapConnection != null) {
        ldapConnection.close();
      }
    } catch (final Exception exception) {
      LOGGER.error(exception);
    }
  }
  
}
