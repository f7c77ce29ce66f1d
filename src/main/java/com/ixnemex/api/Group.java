/*
 * Manages groups whose records are linked into a tree through group.parent. The listing returns
 * the groups a user may see, arranged by buildTreeStructure into roots with nested child arrays
 * and per-group object counts. Create and update both go through validateContext, which caps
 * nesting depth and rejects a duplicate name under the same parent. After a create, the new id is
 * appended to the creating user's group list. Delete removes a group with all its descendants, but
 * only when none of them is referenced elsewhere.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class Group extends AbstractAPI {

  public static final String FIELD_PARENT_GROUP = "group.parent";
  public static final String FIELD_GROUP_NAME = "group.name";
  public static final String GROUP_CONTEXT = "group.context";
  public static final String GROUP_AUTO_ASSIGN = "group.auto.assign";
  public static final String GROUP_OPERATOR = "group.operator";
  private static final Logger LOGGER = new Logger(Group.class, "api", "Group API");
  /**
   * Key that buildTreeStructure adds to a parent for the array of its nested groups.
   */
  private static final String CHILD = "child";

  public Group() {
    super("groups", GroupConfigStore.getStore(), LOGGER);
  }

  @Override
  public void init(final Router router) {

    // Inherited routes come from super.init; this adds the tree listing and the references lookup.
    super.init(router);

    router.get("/" + endpoint).handler(this::getAll);

    router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
  }

  @Override
  protected void getAll(final RoutingContext context) {
    try {

      // The default user, or a caller who sends admin.role=yes and holds user-settings:read-write,
      // sees every group. Anyone else sees only the groups in their user.groups list.
      final JsonObject user = UserConfigStore.getStore().getItem(context.user().principal().getLong("id"));

      if (user.getLong("id").equals(GlobalConstants.DEFAULT_ID) ||
          (context.request().getParam("admin.role") != null &&
              context.request().getParam("admin.role").equalsIgnoreCase("yes") &&
              context.user().principal().getJsonArray("permissions").contains("user-settings:read-write"))) {

        send(context, new JsonObject().put("response-code", 200).put("status", "succeed")
            .put("result", buildTreeStructure(GroupConfigStore.getStore().getItems())));

      } else {
        // buildTreeStructure nests a group only under a parent in the same list, so a group whose
        // parent the user cannot see appears as a root.
        send(context, new JsonObject().put("response-code", 200).put("status", "succeed")
            .put("result", buildTreeStructure(
                GroupConfigStore.getStore().getItemsByGroups(user.getJsonArray("user.groups")))));
      }

    } catch (Exception exception) {
      APIUtil.sendResponse(exception, context);
    }
  }

  @Override
  protected void delete(final RoutingContext context) {

    try {

      // The target plus every descendant from getChildren forms the delete set, so deleting a
      // parent removes its whole subtree.
      final JsonArray groups = GroupConfigStore.getStore()
          .getChildren(Group.FIELD_PARENT_GROUP, CommonUtil.getLong(context.request().getParam("id")))
          .add(CommonUtil.getLong(context.request().getParam("id")));

      final JsonArray entities = new JsonArray();

      final ArrayList<Future<Void>> futures = new ArrayList<>();

      final JsonObject references = new JsonObject();

      // One promise is made per group and completed in its callback whatever the outcome, so
      // Future.join fires only after every lookup has answered.
      for (final Object identity : groups) {

        final Promise<Void> promise = Promise.promise();

        futures.add(promise.future());

        Group.this.configStore.getReferenceEntities(CommonUtil.getLong(identity)).onComplete(handler -> {

          // A failed lookup blocks the delete like a found reference but adds nothing to
          // references. Found references are grouped by entity type, each entry reduced to the
          // property named in REF_PROPS_BY_ENTITY for that type.
          if (handler.failed()) {
            entities.add(identity);
          } else if (handler.result() != null && !handler.result().isEmpty()) {

            handler.result().getMap().keySet().forEach(entityType -> {

              if (!references.containsKey(entityType)) {
                references.put(entityType, new JsonArray());
              }

              for (int i = 0; i < handler.result().getJsonArray(entityType).size(); i++) {
                references.getJsonArray(entityType)
                    .add(handler.result().getJsonArray(entityType).getJsonObject(i)
                        .getString(APIConstants.REF_PROPS_BY_ENTITY.get(entityType)));
              }
            });

            entities.add(identity);
          }

          promise.complete();
        });
      }

      Future.join(futures).onComplete(handler -> {

        // Only when no group in the set is blocked is the set deleted in one deleteAll call,
        // recorded with the caller's user name and remote host.
        if (entities.isEmpty()) {

          Bootstrap.configDBService()
              .deleteAll("group", new JsonObject().put("field", "id")
                  .put("value", groups), context.user().principal().getString("user.name"),
              context.request().remoteAddress().host(), persistHandler -> {

                if (persistHandler.succeeded()) {

                  // An empty database result counts as nothing deleted. On success the response
                  // goes out first, and the groups are then dropped from GroupConfigStore.
                  if (!persistHandler.result().isEmpty()) {
                    send(context, new JsonObject().put("response-code", 200)
                        .put("status", "succeed")
                        .put("message",
                            String.format("%s deleted successfully", APIConstants.Entity.GROUP.getName()))
                        .put("ids", groups));

                    GroupConfigStore.getStore().deleteItems(groups);

                  } else {
                    send(context, new JsonObject().put("response-code", 400)
                        .put("message", String.format("Failed to delete %s, Possible reason: %s",
                            APIConstants.Entity.GROUP.getName(), "Unknown"))
                        .put("status", "fail"));
                  }

                } else {
                  send(context, new JsonObject().put("response-code", 500)
                      .put("error.code", "MD031")
                      .put("status", "fail")
                      .put("message",
                          String.format("Failed to delete %s, Possible reason: %s",
                              APIConstants.Entity.GROUP.getName(), persistHandler.cause().getMessage()))
                      .put("error",
                          CommonUtil.formatStackTrace(persistHandler.cause().getStackTrace())));
                }
              });

        } else {
          // The 400 reply carries the collected references keyed by entity type, showing what
          // still uses the group or its descendants.
          send(context, new JsonObject().put("response-code", 400).put("result", references)
              .put("message", String.format("Failed to delete %s, Possible reason: Entity is in use",
                  APIConstants.Entity.GROUP.getName()))
              .put("status", "fail"));
        }
      });
    } catch (Exception exception) {
      APIUtil.sendResponse(exception, context);
    }
  }

  @Override
  protected Future<JsonObject> beforeCreate(final RoutingContext context) {

    // The parent is passed through getString and then getLong, so a numeric id sent as a number or
    // as a string is treated alike.
    return validateContext(context, context.body().asJsonObject().getString(
        Group.FIELD_GROUP_NAME), CommonUtil.getLong(CommonUtil.getString(context.body().asJsonObject().getValue(
            Group.FIELD_PARENT_GROUP))), false);
  }

  @Override
  protected Future<Void> afterCreate(final JsonObject body, final RoutingContext context) {
    final Promise<Void> promise = Promise.promise();
    // The create reply is sent before the user update, so a failed user update only fails the
    // returned future and cannot change the reply.
    send(context, body);

    if (context.user().attributes().containsKey("accessToken") && context.user().attributes()
        .getJsonObject("accessToken").containsKey("id")) {

      final Long id = context.user().attributes().getJsonObject("accessToken").getLong("id");

      // the new group is added to the creating user's groups, unless that user is the default one
      if (id != CommonUtil.getLong(GlobalConstants.DEFAULT_ID)) {

        // The new id is appended to the user's user.groups and the whole array is written back.
        // The cache is refreshed only after the database update succeeds.
        final JsonArray groups = UserConfigStore.getStore().getItem(id).getJsonArray("user.groups");

        Bootstrap.configDBService().update("user", new JsonObject().put("field", "id")
            .put("value", id), new JsonObject().put("user.groups", groups.add(body.getLong("id"))), context.user()
            .principal().getString("user.name", "admin"), context.request().remoteAddress().host(), persistHandler -> {
          if (persistHandler.succeeded()) {
            UserConfigStore.getStore().updateItem(id);
            if (CommonUtil.debugEnabled()) {
              LOGGER.debug(String.format("user %s updated successfully with userGroups : %s", id, groups.encode()));
            }
            promise.complete();
          } else {
            LOGGER.error(persistHandler.cause());
            promise.fail(persistHandler.cause());
          }
        });
      }
    } else {
      LOGGER.warn(String.format("invalid user id : %s", context.user().attributes().encode()));
    }
    return promise.future();
  }

  @Override
  protected Future<JsonObject> beforeUpdate(final RoutingContext context) {

    final Promise<JsonObject> promise = Promise.promise();

    try {

      final JsonObject body = context.body().asJsonObject();

      // Fields missing from the body fall back to the stored record, and a missing stored parent
      // falls back to DUMMY_ID. Validation therefore checks the name and parent the group will
      // have after the update.
      final JsonObject configuration = GroupConfigStore.getStore()
          .getItem(CommonUtil.getLong(context.request().getParam("id")));

      if (configuration != null) {

        validateContext(context, body.containsKey(FIELD_GROUP_NAME) ? body.getString(
            FIELD_GROUP_NAME) : configuration.getString(FIELD_GROUP_NAME), body.containsKey(
                FIELD_PARENT_GROUP) ? body.getLong(FIELD_PARENT_GROUP) : configuration.getLong(FIELD_PARENT_GROUP, GlobalConstants.DUMMY_ID), true).onComplete(handler -> {
                  if (handler.succeeded()) {
                    promise.complete(body);
                  } else {
                    promise.fail(handler.cause());
                  }
                });

      } else {
        // An unknown id gets a 400 reply and a failed future, which stops the update.
        send(context, new JsonObject().put("response-code", 400).put("status", "fail")
            .put("message", String.format("%s does not exist",
                APIConstants.Entity.GROUP.getName())));

        promise.fail(String.format("%s does not exist", APIConstants.Entity.GROUP.getName()));
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
      promise.fail(exception.getMessage());
    }

    return promise.future();
  }

  private Future<JsonObject> validateContext(final RoutingContext context, final String groupName, final long parentGroup, final boolean isUpdate) {

    final Promise<JsonObject> promise = Promise.promise();

    try {

      boolean isValid = false;

      final Map<Long, JsonObject> items = configStore.flatMap();

      if (!items.isEmpty()) {
        // walk up the parent chain to find the depth of the new group
        short level = CommonUtil.getShort(1);
        // Example: with root A and child B, a new group under B finds B (level 2) and then A
        // (level 3). The walk stops when A's parent is not in the store. Any level up to 5 passes.
        long group = parentGroup;
        while (items.containsKey(group)) {
          level++;
          group = items.get(group).getLong(Group.FIELD_PARENT_GROUP);
        }

        if (level <= 5) {
          isValid = true;
        }
      }

      if (isValid) {
        final JsonObject body = context.body().asJsonObject();
        final JsonArray candidates;

        // With a real parent, the candidates are that parent's children. Otherwise every group
        // sharing the name is a candidate, and the parent test below keeps those with the same
        // parent value.
        if (parentGroup > GlobalConstants.DUMMY_ID) {
          candidates = GroupConfigStore.getStore().getItemsByValue(Group.FIELD_PARENT_GROUP, parentGroup);

        } else {

          candidates = GroupConfigStore.getStore().getItemsByValue(Group.FIELD_GROUP_NAME, groupName);
        }

        boolean flag = true;
        for (int i = 0; i < candidates.size(); i++) {
          final JsonObject item = candidates.getJsonObject(i);

          final boolean condition;

          // Names match case-insensitively and the parent must also match. On update, the group
          // named by the id request parameter is skipped, so keeping its own name is no clash.
          if (isUpdate) {

            condition = item.getString(Group.FIELD_GROUP_NAME) != null
                && item.getString(Group.FIELD_GROUP_NAME).equalsIgnoreCase(groupName) &&
                item.getLong("id") != null
                && item.getLong("id") != CommonUtil.getLong(context.request().getParam("id"))
                && item.getLong(Group.FIELD_PARENT_GROUP) != null &&
                item.getLong(Group.FIELD_PARENT_GROUP) == parentGroup;

          } else {
            condition = item.getString(Group.FIELD_GROUP_NAME) != null
                && item.getString(Group.FIELD_GROUP_NAME).equalsIgnoreCase(groupName)
                && item.getLong(Group.FIELD_PARENT_GROUP) != null
                && item.getLong(Group.FIELD_PARENT_GROUP) == parentGroup;
          }

          // The first clash sends a 400, fails the future and ends the scan. The future completes
          // with the body only when no candidate clashes.
          if (condition) {

            flag = false;

            final String message = parentGroup > GlobalConstants.DUMMY_ID ? "Group name must be unique within the same parent group"
                : String.format("%s is not unique", APIConstants.Entity.GROUP.getName());

            send(context, new JsonObject().put("response-code", 400).put("status", "fail")
                .put("message", message));

            promise.fail(message);
            break;
          }
        }

        if (flag) {
          promise.complete(body);
        }

      } else {
        send(context,
            new JsonObject().put("response-code", 400).put("status", "fail")
                .put("message", "A group can have a maximum of three levels of hierarchy")
                .put("error.code", "MD031")
                .put("error", "A group can have a maximum of three levels of hierarchy"));
        promise.fail("A group can have a maximum of three levels of hierarchy");
      }

    } catch (Exception exception) {
      // Any exception both fails the future and answers the request through APIUtil.sendResponse.
      promise.fail(exception.getMessage());
      APIUtil.sendResponse(exception, context);
    }

    return promise.future();
  }

  private JsonArray buildTreeStructure(final JsonArray groups) {

    final JsonArray result = new JsonArray();

    try {
      if (groups != null && !groups.isEmpty()) {

        final JsonObject items = new JsonObject();

        final JsonArray objects = ObjectConfigStore.getStore().getItems();

        final HashMap<Long, Integer> references = new HashMap<>();

        // count how many objects reference each group
        for (int i = 0; i < objects.size(); i++) {
          // A group id listed twice in one object's object.groups is counted twice.
          final JsonArray ids = objects.getJsonObject(i).getJsonArray("object.groups");

          if (ids != null) {
            for (final Object identity : ids) {
              references.put(CommonUtil.getLong(identity), references.getOrDefault(CommonUtil.getLong(identity), 0) + 1);
            }
          }
        }

        for (int i = 0; i < groups.size(); i++) {

          final JsonObject entity = groups.getJsonObject(i);
          // Each input group gets its count and is indexed by its id as a string, which is the key
          // used for parent lookups below.
          entity.put("count", references.getOrDefault(entity.getLong("id"), 0));
          items.put(CommonUtil.getString(entity.getValue("id")), entity);
        }

        final JsonArray disqualifiedGroups = new JsonArray();

        for (int i = 0; i < groups.size(); i++) {

          final JsonObject group = groups.getJsonObject(i);

          // A group whose parent is in the input is appended to that parent's child array and
          // marked for removal from the top level. A group with no parent, or whose parent is
          // absent, stays a root.
          final String id = CommonUtil.getString(group.getValue(Group.FIELD_PARENT_GROUP));

          if (id != null) {

            final JsonObject entity = items.getJsonObject(id);

            if (entity != null) {

              if (entity.getJsonArray(Group.CHILD) == null) {
                entity.put(Group.CHILD, new JsonArray());
              }

              entity.getJsonArray(Group.CHILD).add(group);

              if (!entity.containsKey("count")) {
                entity.put("count", references.getOrDefault(CommonUtil.getLong(id), 0));
              }

              if (!group.containsKey("count")) {
                group.put("count", references.getOrDefault(group.getLong("id"), 0));
              }

              items.put(id, entity);
              items.put(CommonUtil.getString(group.getValue("id")), group);
              disqualifiedGroups.add(CommonUtil.getString(group.getValue("id")));

            }
          }
        }

        // groups nested under a parent are only kept inside that parent's children
        for (int i = 0; i < disqualifiedGroups.size(); i++) {
          items.remove(disqualifiedGroups.getString(i));
        }

        // The remaining entries are the roots. An exception is logged and the result built so far
        // is returned instead of an error.
        items.getMap().values().forEach(entity -> {
          result.add(entity);
        });
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
    }
    return result;
  }

  @Override
  protected Future<JsonObject> getReferencesPreHook(final RoutingContext context, final JsonObject body) {
    try {
      // A caller without user-settings:read-write sees only their own entry among the user
      // references, matched against the access-token id. Other entity types, and callers holding
      // that permission, get the body unchanged.
      if (!context.user().principal().getJsonArray("permissions").contains("user-settings:read-write") &&
          body != null && !body.isEmpty() && body.containsKey(APIConstants.Entity.USER.getName())) {

        final JsonArray result = new JsonArray();

        final JsonArray items = body.getJsonArray(APIConstants.Entity.USER.getName());

        for (int index = 0; index < items.size(); index++) {

          if (items.getJsonObject(index).getLong("id").equals(
              context.user().attributes().getJsonObject("accessToken").getLong("id"))) {
            result.add(items.getJsonObject(index));
          }
        }

        body.put(APIConstants.Entity.USER.getName(), result);
      }
    } catch (Exception exception) {
      // Errors are only logged, and the future always succeeds with the body, filtered or not.
      LOGGER.error(exception);
    }
    return Future.succeededFuture(body);
  }

  /**
   * Maps each auto-assignment rule to its name. VALUES is built once from all four constants, and
   * valueOfName returns null for a name matching none of them.
   */
  public enum AutoAssignmentRule {

    IP_ADDRESS_RANGE("ip.address.range"),
    OBJECT_TYPE("object.type"),
    OBJECT_VENDOR("object.vendor"),
    OBJECT_NAME("object.name");
    private static final Map<String, AutoAssignmentRule> VALUES = Collections.unmodifiableMap(
        Arrays.stream(values()).collect(Collectors.toMap(AutoAssignmentRule::getName, e -> e)));
    private final String name;

    AutoAssignmentRule(final String name) {
      this.name = name;
    }

    public static AutoAssignmentRule valueOfName(final String name) {
      return VALUES.get(name);
    }

    public String getName() {
      return name;
    }
  }
}
