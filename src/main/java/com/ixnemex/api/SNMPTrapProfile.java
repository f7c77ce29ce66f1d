/*
 * Serves the SNMP trap profile REST endpoint on top of the shared API base. It adds a route that
 * lists what refers to a profile, and a name-uniqueness check that runs before both create and
 * update. Both hooks share one validation. That validation either answers the request itself with
 * a 400 error and fails, or passes the parsed request body on unchanged.
 */
package com.ixnemex.api;

import com.ixnemex.store.SNMPTrapProfileConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class SNMPTrapProfile extends AbstractAPI {

    /**
     * Keys for profile fields in requests and stored records; only the name key is checked for
     * uniqueness below.
     */
    public static final String SNMP_TRAP_PROFILE_OID = "snmp.trap.profile.oid";

    public static final String SNMP_TRAP_PROFILE_NAME = "snmp.trap.profile.name";

    public static final String SNMP_TRAP_PROFILE_AUTO_CLEAR_OID = "snmp.trap.profile.auto.clear.oid";

    public static final String SNMP_TRAP_PROFILE_DROP_STATUS = "snmp.trap.profile.drop.status";

    public static final String SNMP_TRAP_PROFILE_AUTO_CLEAR_STATUS = "snmp.trap.profile.auto.clear.status";

    public static final String SNMP_TRAP_PROFILE_AUTO_CLEAR_TIMER = "snmp.trap.profile.auto.clear.timer";

    public static final String SNMP_TRAP_PROFILE_SEVERITY = "snmp.trap.profile.severity";

    public static final String SNMP_TRAP_PROFILE_TRANSLATOR = "snmp.trap.profile.translator";

    private static final Logger LOGGER = new Logger(SNMPTrapProfile.class, "api", "SNMP Trap Profile API");

    public SNMPTrapProfile() {
        super("snmp-trap-profiles", SNMPTrapProfileConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(Router router) {
        // The base routes are registered first, then the references route under the same endpoint
        // prefix; an exception is only logged, so any route not yet registered stays missing.
        try {
            super.init(router);
            router.get("/" + endpoint + "/:id/references").handler(this::getReferences);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    protected Future<JsonObject> beforeCreate(RoutingContext routingContext) {
        // The request type string selects the duplicate rule in distinct; only "update", in any
        // letter case, lets a match on the record's own id through.
        return distinct(routingContext,"create");
    }

    @Override
    protected Future<JsonObject> beforeUpdate(RoutingContext routingContext) {
        return distinct(routingContext,"update");
    }

    /**
     * <p>Validate SNMP Trap Profile run time parameters of input request parameters</p>.
     * <p>SNMP Trap profile name should be unique.</p>
     */
    private Future<JsonObject> distinct(RoutingContext routingContext, String requestType){
        final Promise<JsonObject> promise = Promise.promise();

        final JsonObject requestParameters = routingContext.body().asJsonObject();

        // A single stored record holding the requested name is looked up; a null result means the
        // name is free.
        final JsonObject item = configStore.getItemByValue(SNMP_TRAP_PROFILE_NAME,requestParameters.getString(SNMP_TRAP_PROFILE_NAME));
        boolean exist = false;
        if (item != null) {
            // Example: updating id 7 to a name stored on id 7 is allowed, while the same name
            // stored on id 9, or any match at all on create, counts as a duplicate.
            exist = !requestType.equalsIgnoreCase("update") || !item.getLong("id").equals(CommonUtil.getLong(routingContext.request().getParam("id")));
        }
        if (exist) {
            // The 400 reply with error code MD022 is written here, before the promise fails, so
            // the response is already sent when the returned future fails.
            send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD022").put("status", "fail").put("message", String.format("%s is not unique", SNMP_TRAP_PROFILE_NAME)));

            promise.fail(String.format("%s is not unique", SNMP_TRAP_PROFILE_NAME));
        }
        else {
            // return the complete event to next ..
            promise.complete(requestParameters);
        }
        return promise.future();
    }
}
