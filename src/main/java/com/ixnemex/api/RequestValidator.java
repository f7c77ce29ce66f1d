/*
 * Checks an incoming JSON request body against an entity schema fetched through CommonUtil and, on
 * the first failure, writes a JSON error response that ends the request. validateRequest removes
 * default parameters, drops unsent properties on updates and adjusts spaces. It then runs
 * validateRequestParams, which checks each property's prerequisites, type, rules and allowed
 * values, in that order. Properties with a unique rule are collected during the rule pass and
 * checked afterwards by an asynchronous chain in testUniqueRules, which either sends the first
 * conflict or hands the request to the next handler. The two public validators return booleans
 * with opposite meanings, so callers must follow each one's convention.
 */
package com.ixnemex.api;

import com.ixnemex.store.AbstractConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public class RequestValidator {

    /**
     * Used only to log exceptions thrown while rules are checked in validatePropertyRules.
     */
    private static final Logger LOGGER = new Logger(RequestValidator.class,"api","Request Validator");
    /**
     * Private so that the class, which has only static members, is never instantiated.
     */
    private RequestValidator() {
    }

    /**
     * Returns true when the body is a non-empty JSON object and the caller may continue. Returns
     * false after a response has already been sent: a 400 for an empty object, or whatever
     * APIUtil.sendResponse writes for an exception raised while reading the body as JSON.
     */
    public static boolean validateRequestBody(final RoutingContext routingContext) {
        // Internally true means a response was sent, so the value is negated on return.
        var validateRequestResult = false;

        try {
            if (routingContext.body().asJsonObject().isEmpty()) {
                validateRequestResult = true;
                sendResponse(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", "Request body missing"));
            }
        } catch (Exception ex) {
            validateRequestResult = true;
            APIUtil.sendResponse(ex,routingContext);
        }

        return !validateRequestResult;
    }

    /**
     * Returns true when a response was sent or unique checks are still running asynchronously, so
     * the caller must stop. False means nothing was sent. If the schema has no props array, or
     * that array is empty, it returns false without validating anything. requestBody is modified
     * in place.
     */
    public static boolean validateRequest(final String entity, final String operation, final RoutingContext routingContext, final JsonObject requestBody, boolean encodeText, AbstractConfigStore store) {
        var validateRequestResult = false;
        try {

            APIUtil.removeDefaultParameters(requestBody);

            var schema = CommonUtil.getEntitySchema(entity);

            if (schema != null && !schema.isEmpty()) {

                var props = schema.getJsonArray("props");

                if (props != null && !props.isEmpty()) {

                    // On update, this removes properties the body does not contain, so only the
                    // fields being changed are validated below.
                    removeProperties(operation, props, requestBody);

                    APIUtil.removeSpace(requestBody, routingContext, encodeText);

                    /*
                     * validateRequestResult = false, no response sent yet
                     * validateRequestResult = true, a response was sent or the unique check goes on asynchronously
                     * */

                   validateRequestResult = validateRequestParams(routingContext, props, requestBody, schema, operation, store);

                }


            } else {
                // A schema that is null or empty ends the request with a 500 rather than a client
                // error.
                validateRequestResult = true;
                sendResponse(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Internal server exception, Possible reason: %s", "Unknown")));
            }

        } catch (Exception ex) {
            validateRequestResult = true;
            APIUtil.sendResponse(ex,routingContext);
        }

        return validateRequestResult;
    }

    /**
     * The HTTP status comes from the object's "response-code" field, so every object passed here
     * must carry an integer there. The whole object, including that field, is written as
     * pretty-printed JSON.
     */
    public static void sendResponse(RoutingContext routingContext, JsonObject response) {
        routingContext.response()
                .putHeader("content-type", "application/json")
                .setStatusCode(response.getInteger("response-code")).end(response.encodePrettily());
    }

    /**
     * Returns true once it has sent an error or started the unique chain, and false when every
     * check passed and no unique rule applies. Only the first failure is kept: once validate is
     * non-empty, later properties are skipped, although the loop keeps running to the end.
     */
    private static boolean validateRequestParams(final RoutingContext routingContext, final JsonArray props, final JsonObject requestBody, final JsonObject schema, final String operation, AbstractConfigStore store) {
        var uniquePropertyRef = new JsonObject();
        var names = new JsonArray();
        var validate = new JsonObject();
        var validateRequestResult = false;
        try {

            for (var i = 0; i < props.size(); i++) {

                if (validate.isEmpty()) {


                    var prop = props.getJsonObject(i);

                    names.add(prop.getString("name"));

                    var validatePreRequisites = true;

                    var preRequisites = prop.getJsonArray("prerequisites");

                    // When prerequisites are not met, the property is not validated at all; if the
                    // body still supplies it, the else branch below rejects it with a 400.
                    if (preRequisites != null && !preRequisites.isEmpty()) {

                        validatePreRequisites = APIUtil.testPrerequisites(preRequisites, requestBody, prop.getString("type"));

                    }

                    if (validatePreRequisites) {

                        // The type check runs first, and the rule and allowed-values checks run
                        // only if it added nothing to validate.
                        var validatePropResult = validatePropertyType(prop, requestBody);

                        if (validatePropResult != null) {
                            validate.getMap().putAll(validatePropResult.getMap());
                        }

                        if (validate.isEmpty()) {

                            validatePropResult = validatePropertyRules(operation, prop, requestBody, uniquePropertyRef, schema);

                            if (!validatePropResult.isEmpty()) {
                                validate.getMap().putAll(validatePropResult.getMap());
                            }

                        }

                        // The allowed-values check applies only when the schema lists "values" and
                        // the body actually contains the field.
                        if (validate.isEmpty() && prop.getValue("values") != null && requestBody.containsKey(prop.getString("name"))) {

                            validatePropResult = APIUtil.testValueExist(prop.getString("name"), prop.getString("title"), prop.getString("type"), requestBody, (JsonArray) prop.getValue("values"));

                            if (validatePropResult != null) {
                                validate.getMap().putAll(validatePropResult.getMap());
                            }

                        }
                    } else if (requestBody.getValue(prop.getString("name")) != null) {

                        validate.getMap().putAll(new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("%s is not required", prop.getString("title"))).getMap());

                    }
                }
            }

            // Unique checks start only after every synchronous check has passed. Their response is
            // sent later by the chain, so the flag is set here, which also stops the send below.
            if (validate.isEmpty() && !uniquePropertyRef.isEmpty()) {

                validateRequestResult = true;

                testUniqueRules(routingContext, operation, uniquePropertyRef.getJsonArray("refs"), 0, requestBody, store);

            }

            if (!validateRequestResult && !validate.isEmpty()) {

                validateRequestResult = true;
                sendResponse(routingContext, validate);

            }

        }catch (Exception ex){
            validateRequestResult =  true;
            APIUtil.sendResponse(ex,routingContext);
        }

        return validateRequestResult;
    }

    /**
     * Checks one ref at a time, starting at index, and moves on only when the previous check
     * completes. Example with two refs: index 0 returns empty, so it recurses to index 1; that
     * also returns empty, and 1 + 1 is not below 2, so routingContext.next() passes the request
     * on. A non-empty result is sent and ends the chain, and a failed future sends a 500. refs
     * must be non-empty and index must be in range.
     */
    private static void testUniqueRules(final RoutingContext routingContext, final String operation, final JsonArray refs, final int index, final JsonObject requestBody, AbstractConfigStore store) {
        var ref = refs.getJsonObject(index);

        APIUtil.testUniqueRule(routingContext, operation, ref.getString("field"), ref.getString("title"), requestBody, store).onComplete(result -> {

            if (result.succeeded()) {

                var res = result.result();

                if (res != null && !res.isEmpty()) {

                    sendResponse(routingContext, res);

                } else if (index + 1 < refs.size()) {
                    testUniqueRules(routingContext, operation, refs, index + 1, requestBody, store);
                } else {
                    routingContext.next();
                }

            } else {
                sendResponse(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Internal server exception, Possible reason: %s", "Unknown")));
            }

        });
    }

    /**
     * Returns null for any type other than numeric, list or map, meaning there is no type check. A
     * property with no "type" makes the string switch throw a NullPointerException, which the
     * caller's catch turns into an error response.
     */
    private static JsonObject validatePropertyType(final JsonObject prop, final JsonObject requestBody) {
        JsonObject validate = null;
        switch (prop.getString("type")) {

            case "numeric":
                validate = APIUtil.testNumericRule(prop.getString("name"), prop.getString("title"), requestBody);
                break;
            case "list":
                validate = APIUtil.testListRule(prop.getString("name"), prop.getString("title"), requestBody);
                break;
            case "map":
                validate = APIUtil.testMapRule(prop.getString("name"), prop.getString("title"), requestBody);
                break;

        }
        return validate;
    }

    /**
     * Returns an empty object when every rule passes; otherwise it returns the result of the first
     * failing rule, because later rules are skipped once validate is non-empty. The unique rule
     * never fails here; it only adds a ref for the asynchronous check.
     */
    private static JsonObject validatePropertyRules(final String operation, final JsonObject prop, final JsonObject requestBody, final JsonObject uniquePropertyRef, final JsonObject schema) {
        var validate = new JsonObject();
        try {
            var rules = prop.getJsonArray("rules");

            if (rules != null) {
                for (var j = 0; j < rules.size(); j++) {

                    var rule = rules.getString(j);

                    if (validate.isEmpty()) {

                        JsonObject condition = null;

                        switch (CommonUtil.getString(rule)) {
                            case "required":
                                // On update, the required rule is skipped for password-type
                                // properties, so an update may leave them out.
                                if (!(operation.equalsIgnoreCase("update") && prop.getString("type").equalsIgnoreCase("password"))) {
                                    condition = APIUtil.testRequiredRule(prop.getString("name"), prop.getString("title"), prop.getString("type"), requestBody);
                                }
                                break;
                            case "range-divisible":
                                condition = APIUtil.testRangeDivideRule(prop.getString("name"), prop.getString("title"), prop.getJsonArray("value"), requestBody, prop.getInteger("divide-value"));
                                break;
                            case "range":
                                condition = APIUtil.testRangeRule(prop.getString("name"), prop.getString("title"), prop.getJsonArray("value"), requestBody);
                                break;
                            case "minimum":
                                condition = APIUtil.testMinimumRule(prop.getString("name"), prop.getString("title"), prop.getLong("value"), requestBody);
                                break;

                            case "maximum":
                                condition = APIUtil.testMaximumRule(prop.getString("name"), prop.getString("title"), prop.getLong("value"), requestBody);
                                break;
                            case "unique":
                                if (!uniquePropertyRef.containsKey("refs")) {
                                    uniquePropertyRef.put("refs", new JsonArray());
                                }
                                // Each unique property adds one entry to the shared refs array, in
                                // schema order. The chain checks them in that order.
                                uniquePropertyRef.getJsonArray("refs").add(new JsonObject().put("field", prop.getString("name")).put("collection", schema.getString("collection")).put("title", prop.getString("title")));
                                break;
                        }

                        if (condition != null) {
                            validate.getMap().putAll(condition.getMap());
                        }
                    }


                }
            }
        }catch (Exception ex) {
            // Any exception is logged and reported as a 500 with error code MD031, instead of
            // propagating to the caller.
            LOGGER.error(ex);
            validate.mergeIn(new JsonObject().put("response-code", 500).put("status", "fail").put("error.code","MD031").put("message", String.format("Internal server exception, Possible reason: %s", "Unknown")));
        }
        return validate;
    }

    /**
     * Applies only to update. Removing through the iterator shrinks the props array itself, so the
     * validation loop never sees properties whose names are absent from the body. Other operations
     * leave props unchanged.
     */
    private static void removeProperties(final String operation, final JsonArray props, final JsonObject requestBody) {
        if ("update".equalsIgnoreCase(operation)) {

            for (var i = props.iterator(); i.hasNext(); ) {

                var prop = JsonObject.mapFrom(i.next());

                if (prop != null && !prop.isEmpty() && !requestBody.containsKey(prop.getString("name"))) {
                    i.remove();
                }
            }
        }
    }
}
