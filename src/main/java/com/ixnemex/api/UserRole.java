package com.ixnemex.api;

import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.UserRoleConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import jdk.jfr.Description;

/**
 * API class for managing user roles.
 * <p>
 * This class handles the retrieval, creation, updating, &amp; deletion of user roles
 * &amp; their references. It extends the {@link AbstractAPI} class.
 * </p>
 */
public class UserRole extends AbstractAPI {

    /**
     * Key for user role name.
     */
    public static final String USER_ROLE_NAME = "user.role.name";

    /**
     * Key for user role context.
     */
    public static final String USER_ROLE_CONTEXT = "user.role.context";

    /**
     * Key for admin role indicator.
     */
    public static final String ADMIN_ROLE = "admin.role";

    /**
     * ID for the read-only user role.
     */
    public static final long USER_ROLE_READ_ONLY = 10000000000002L;

    /**
     * Used by the references hook. The constructor hands a separate Logger instance to the base
     * class.
     */
    private static final Logger LOGGER = new Logger(UserRole.class, "api", "User Role API");

    /**
     * Initializes the user role API by setting up the endpoint &amp; logger.
     */
    public UserRole() {
        super("user-roles", UserRoleConfigStore.getStore(), new Logger(UserRole.class, "api", "User Role API"));
    }

    /**
     * Initializes the router for the user role API.
     *
     * @param router the router to initialize.
     */
    @Override
    public void init(final Router router) {
        super.init(router);
        router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
    }

    /**
     * Handles pre-hook operations for retrieving references to a user role entity.
     *
     * @param routingContext the routing context.
     * @param response       the JSON object containing the response data.
     * @return a future that completes with the filtered JSON object of references.
     */
    @Override
    protected Future<JsonObject> getReferencesPreHook(final RoutingContext routingContext, final JsonObject response) {
        try {
            // Callers without the user-settings read-write permission get only their own entry in
            // the user list. Everyone else gets the list unfiltered.
            if (!routingContext.user().principal().getJsonArray("permissions").contains("user-settings:read-write") && response != null && !response.isEmpty() && response.containsKey(APIConstants.Entity.USER.getName())) {
                final JsonArray users = new JsonArray();
                JsonArray userList = response.getJsonArray(APIConstants.Entity.USER.getName());
                for (int index = 0; index < userList.size(); index++) {
                    // Matched against the id in the access token attribute, not the principal's
                    // id.
                    if (userList.getJsonObject(index).getLong("id").equals(routingContext.user().attributes().getJsonObject("accessToken").getLong("id"))) {
                        users.add(userList.getJsonObject(index));
                    }
                }
                // Replaces the list, which is empty when the caller's own user does not reference
                // this role.
                response.put(APIConstants.Entity.USER.getName(), users);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        return Future.succeededFuture(response);
    }

    /**
     * This method is used to do post operation of user role update api and publish user role change event to ui
     *
     * @param response       update result of entity
     * @param routingContext incoming client request.
     * @return result of entity
     */
    @Override
    @Description("This method is used to do post operation of user role update api and publish user role change event to ui")
    protected Future<JsonObject> afterUpdate(final JsonObject response, RoutingContext routingContext) {
        // The keys added for the event stay on the same object, so the client reply below carries
        // "request" and "entity" too.
        EventBusConstants.publish("config.change", response.put("request", "update").put("entity", APIConstants.Entity.USER_ROLE.getName()));
        send(routingContext, response);
        // Completes empty because the reply has already been sent here.
        return Future.succeededFuture();
    }
}
