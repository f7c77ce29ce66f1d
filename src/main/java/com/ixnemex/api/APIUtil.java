package com.ixnemex.api;

import com.ixnemex.store.AbstractConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * API Util class.
 */

public class APIUtil {

    private static final Logger LOGGER = new Logger(APIUtil.class, "api", "API Util");

    private APIUtil() {
    }

    /**
     * Test the prerequisites.
     *
     * @param prerequisites PreRequisite
     * @param input         Input
     * @param type          Type
     * @return boolean Test result
     */

    static boolean testPrerequisites(JsonArray prerequisites, JsonObject input, String type) {

        // An empty prerequisites array gives true. An entry with an empty rule, or a rule key not
        // in the input, is skipped and counts as satisfied. After the first failure, later entries
        // are passed over by the result check rather than by a break.
        boolean result = true;

        for (int index = 0; index < prerequisites.size(); index++) {

            if (result) {

                final JsonObject prerequisite = prerequisites.getJsonObject(index);

                String rule = prerequisite.getString("rule");

                if (CommonUtil.isNotNullOrEmpty(rule) && input.containsKey(rule)) {

                    // prerequisite may be multiple or single

                    if (prerequisite.getValue("value") instanceof JsonArray) {

                        final JsonArray propValues = prerequisite.getJsonArray("value");

                        boolean valid = false;

                        int i = 0;

                        while (!valid && i < propValues.size()) {

                            // Matching any one listed value is enough. A list input must contain
                            // the value exactly. A string input is compared case-insensitively.
                            // Any other input is turned into a string and compared, but only
                            // against a non-empty candidate.
                            valid = (type.equalsIgnoreCase("list") && input.getValue(rule) instanceof List && input.getJsonArray(rule).contains(propValues.getString(i))) || (input.getValue(rule) instanceof String && input.getString(rule).equalsIgnoreCase(propValues.getString(i))) || CommonUtil.isNotNullOrEmpty(propValues.getString(i)) && CommonUtil.getString(input.getValue(rule)).equalsIgnoreCase(propValues.getString(i));

                            i += 1;
                        }

                        if (!valid) {

                            result = false;
                        }

                    } else {

                        String value = CommonUtil.getString(prerequisite.getValue("value"));

                        // A single expected value returns false at once if a list input lacks it
                        // or a string input differs, ignoring case. Example: rule "type" with
                        // value "SNMP" accepts {"type":"snmp"}.
                        if ((type.equalsIgnoreCase("list") && input.getValue(rule) instanceof List && !input.getJsonArray(rule).contains(value)) || (input.getValue(rule) instanceof String && !input.getString(rule).equalsIgnoreCase(value))) {

                            return false;
                        }

                        // Other input types are compared as strings. An empty expected value skips
                        // this check, so such inputs pass.
                        if (CommonUtil.isNotNullOrEmpty(value) && !CommonUtil.getString(input.getValue(rule)).equalsIgnoreCase(value)) {

                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Verify maximum value for the fields.
     *
     * @param field      Field name
     * @param title      Title
     * @param value      Value
     * @param input      Input
     * @return JsonObject Test result
     */

    static JsonObject testMaximumRule(final String field, final String title, final Long value, final JsonObject input) {

        if (value != null) {

            // The field must be present and numeric. A missing field gives a null Long, and
            // unboxing it throws.
            if (input.getLong(field) > value) {

                return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("The maximum allowed value for %s is %s", title, value));
            }

        } else {

            // A null limit is reported as the missing field "value", not as the field's title.
            return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("Missing information: %s is a required field", "value"));

        }

        return null;
    }

    /**
     * Verify minimum value for the fields.
     *
     * @param field      Field name
     * @param title      Title
     * @param value      Value
     * @param input      Input
     * @return JsonObject Test result
     */

    static JsonObject testMinimumRule(final String field, final String title, final Long value, final JsonObject input) {

        if (value != null) {

            if (input.getLong(field) < value) {

                return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("The minimum allowed value for %s is %s", title, value));
            }
        } else {

            return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("Missing information: %s is a required field", "value"));

        }

        return null;
    }

    /**
     * Verify range value for the fields.
     *
     * @param field      Field name
     * @param title      Title
     * @param value      Value
     * @param input      Input
     * @return JsonObject Test result
     */

    public static JsonObject testRangeRule(final String field, final String title, final JsonArray value, final JsonObject input) {

        if (value != null && !value.isEmpty()) {

            // value is [min, max], both ends inclusive. Only entries 0 and 1 are read, so it must
            // hold at least two.
            if (!(input.getLong(field) >= value.getLong(0) && input.getLong(field) <= value.getLong(1))) {

                return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("%s should have a value in the range %s", title, value));

            }
        } else {

            return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("Missing information: %s is a required field", "value"));
        }

        return null;

    }

    /**
     * Verify range value for the fields and must be divisible with value.
     * <p>
     * For example: if range is [60,700], value is 20 (allowed values 60, 80, 100.. 600, 620, 640, 660, 680, 700)
     *
     * @param field      Field name
     * @param title      Title
     * @param value      Value
     * @param input      Input
     * @param divisible  Should be divisible with this value
     * @return JsonObject Test result
     */

    public static JsonObject testRangeDivideRule(final String field, final String title, final JsonArray value, final JsonObject input, final int divisible) {

        if (value != null && !value.isEmpty()) {

            if (!(input.getLong(field) >= value.getLong(0) && input.getLong(field) <= value.getLong(1))) {

                return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("%s should have a value in the range %s", title, value));

            } else {

                // Example: range [60,700], divisible 20. 640 passes; 650 leaves 10 and is
                // rejected. divisible must not be zero.
                if ((input.getLong(field) % divisible) > 0) {

                    return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("%s should be divisible of %s", title, divisible));
                }

            }
        } else {

            return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("Missing information: %s is a required field", "value"));
        }

        return null;

    }

    /**
     * Verify the field value exist in the dataset
     *
     * @param field      Field name
     * @param title      Title
     * @param type       Type
     * @param input      Input
     * @param values     Value
     * @return JsonObject Test result
     */

    static JsonObject testValueExist(final String field, final String title, final String type, final JsonObject input, final JsonArray values) {

        boolean invalidResult = false;

        // For a list, every element must appear in values, so an empty list passes. A type other
        // than list, numeric or string is never rejected.
        if ("list".equalsIgnoreCase(type)) {

            final Iterator<Object> iterator = input.getJsonArray(field).iterator();

            while (iterator.hasNext()) {

                if (!values.contains(iterator.next())) {

                    invalidResult = true;

                    break;
                }
            }

        } else if ("numeric".equalsIgnoreCase(type) && !values.contains(input.getInteger(field)) || "string".equalsIgnoreCase(type) && !values.contains(input.getString(field))) {

            invalidResult = true;
        }

        if (invalidResult) {

            return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("Value of %s is invalid", title));

        }

        return null;

    }

    /**
     * Verify required field is present or not.
     *
     * @param field      Field name
     * @param title      Title
     * @param type       Entity Type
     * @param input      Input
     * @return JsonObject Test result
     */

    static JsonObject testRequiredRule(final String field, final String title, final String type, final JsonObject input) {

        // A null value, a blank string form, or an empty list counts as missing. The null test
        // comes first so the later reads never see null. For type list, the value must be a JSON
        // array.
        if (input.getValue(field) == null || CommonUtil.getString(input.getValue(field)).isBlank() || (type.equalsIgnoreCase("list") && input.getJsonArray(field).isEmpty())) {

            return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("Missing information: %s is a required field", title));

        }

        return null;

    }

    /**
     * Verify the field value is number
     *
     * @param field      Field name
     * @param title      Title
     * @param input      Input
     * @return JsonObject Test result
     */

    static JsonObject testNumericRule(final String field, final String title, final JsonObject input) {

        try {

            // The value is read only to test its type. A non-numeric value throws
            // ClassCastException, which is reported as a type error. An absent field reads as null
            // and passes.
            input.getLong(field);

        } catch (ClassCastException exception) {

            return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("The value entered for %s should be of type %s", title, "numeric"));
        }

        return null;
    }

    /**
     * Verify the field value is of type list
     *
     * @param field      Field name
     * @param title      Title
     * @param input      Input
     * @return JsonObject Test result
     */

    static JsonObject testListRule(final String field, final String title, final JsonObject input) {

        try {

            if (input.containsKey(field)) {

                // The value's string form must parse as a JSON array. An absent field passes.
                new JsonArray(CommonUtil.getString(input.getValue(field)));
            }

        } catch (Exception exception) {

            return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("The value entered for %s should be of type %s", title, "list"));
        }

        return null;

    }

    /**
     * Verify the field value is of type map
     *
     * @param field      Field name
     * @param title      Title
     * @param input      Input
     * @return JsonObject Test result
     */

    static JsonObject testMapRule(final String field, final String title, final JsonObject input) {

        try {

            if (input.containsKey(field)) {

                // The value's string form must parse as a JSON object. An absent field passes.
                new JsonObject(CommonUtil.getString(input.getValue(field)));
            }

        } catch (Exception exception) {

            return new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("The value entered for %s should be of type %s", title, "map"));
        }

        return null;

    }

    /**
     * Verify the item is unique or not.It checks from the config store.
     *
     * @param routingContext Routing context
     * @param type           Request type
     * @param field          Field name
     * @param title          Title
     * @param input          Input
     * @param configStore    Config Store
     * @return Possible future containing JsonObject response
     */

    static Future<JsonObject> testUniqueRule(final RoutingContext routingContext, final String type, final String field, final String title, final JsonObject input, final AbstractConfigStore configStore) {

        final Promise<JsonObject> promise = Promise.promise();

        boolean isString = true;

        // These reads sit outside the try. A value that is neither a string nor a number throws to
        // the caller instead of completing the future.
        if (input.getValue(field) instanceof String) {

            input.getString(field);

        } else {

            isString = false;

            input.getInteger(field);

        }

        try {

            // The integer branch unboxes the value, so a missing field throws inside the try and
            // is then treated as unique.
            final JsonObject item = isString ? configStore.getItemByValue(field, input.getString(field)) : configStore.getItemByValue(field, input.getInteger(field).intValue());

            if (item == null || item.isEmpty()) {

                // An empty result object means the value is unique.
                promise.complete(new JsonObject());

            } else {

                final JsonObject result = new JsonObject();

                // On update, a match is allowed only when it is the record being updated. The
                // stored id and the "id" path parameter are compared as strings, ignoring case.
                if ("update".equalsIgnoreCase(type)) {

                    final String id = routingContext.request().getParam("id");

                    if (!CommonUtil.getString(item.getValue("id")).equalsIgnoreCase(id)) {

                        result.put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("%s is not unique", title));
                    }
                } else if (input.getValue(field) instanceof String ? item.getString(field) != null && item.getString(field).equalsIgnoreCase(input.getString(field)) : item.getInteger(field) != null && item.getInteger(field).equals(input.getInteger(field))) {

                    result.put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("%s is not unique", title));
                }

                promise.complete(result);

            }

        } catch (Exception ignored) {

            // Any lookup failure counts as unique, never as an error.
            promise.complete(new JsonObject());
        }

        // The promise is always completed before this point, so the returned future is already
        // complete.
        return promise.future();

    }

    /**
     * Verify numeric values.
     *
     * @param id             ID
     * @param routingContext Routing context
     * @return boolean result
     */

    public static boolean testNumericRule(final String id, final RoutingContext routingContext) {

        boolean result = true;

        try {

            // On failure this method has already sent a 400. Callers must stop handling the
            // request when it returns false.
            CommonUtil.getLong(id);

        } catch (Exception exception) {

            result = false;

            RequestValidator.sendResponse(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD022").put("status", "fail").put("message", "Invalid id value"));
        }

        return result;
    }

    /**
     * Remove the default parameters.
     *
     * @param input Input
     */

    public static void removeDefaultParameters(final JsonObject input) {

        // Drops the "_type" and "id" keys from the input.
        input.remove("_type");
        input.remove("id");

    }

    /**
     * Verify the range of input IP addresses are in range.
     *
     * @param hostIP Host IP address
     * @param toIP   To IP address
     * @return boolean Test Result
     */
    public static boolean validateRange(final String hostIP, final String toIP) {

        boolean result = true;

        try {

            final long start = CommonUtil.convertIPToLong(InetAddress.getByName(hostIP));

            final long end = CommonUtil.convertIPToLong(InetAddress.getByName(toIP));

            if (start > end) {

                result = false;

            }


        } catch (Exception exception) {

            LOGGER.error(exception);

            return false;
        }

        return result;

    }

    /**
     * Remove space if the content is string.
     *
     * @param requestParameters Request parameters
     * @param routingContext    Routing context
     * @param setBody           Set body if <code>True</code><br>Otherwise, no parameter set after removing spaces
     */
    public static void removeSpace(final JsonObject requestParameters, final RoutingContext routingContext, boolean setBody) {

        // Only values of existing keys are replaced. That is not a structural change to the
        // backing map, so putting while iterating over it is allowed. Adding a new key here would
        // not be.
        requestParameters.getMap().forEach((key, value) -> {

                    if (value instanceof String) {

                        requestParameters.put(key, CommonUtil.getString(value));

                    }

                }
        );

        if (setBody) {

            // Rewrites the request body with the re-encoded JSON, so later handlers that read the
            // body see the rewritten values.
            routingContext.setBody(Buffer.buffer(requestParameters.toString()));
        }
    }

    /**
     * Send exception response to client
     *
     * @param exception      Exception
     * @param routingContext Routing context
     */

    public static void sendResponse(Exception exception, final RoutingContext routingContext) {

        LOGGER.error(exception);

        RequestValidator.sendResponse(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", "Internal server exception").put("error.code", "MD031"));

    }

    /**
     * Test query request
     *
     * @param request Request
     * @param rules   Set of required fields
     * @return Error message if error occurred. Empty string on success.
     */
    public static String testQueryRequest(final JsonObject request, final Set<String> rules) {

        // An empty string means success. Checking stops at the first error, so the order of the
        // rules set decides which error is reported.
        String result = "";

        try {

            for (String field : rules) {

                if (!request.containsKey(field)) {

                    result = String.format("Missing information: %s is a required field", field);

                    break;
                }

                if (request.getValue(field) instanceof String) {

                    if (CommonUtil.isNullOrEmpty(request.getString(field))) {

                        result = String.format("Value of %s is invalid", field);

                        break;
                    }
                } else if (request.getValue(field) instanceof JsonObject) {

                    if (!request.isEmpty()) {

                        // Nested objects are checked against QUERY_RULES for the request's
                        // "visualization.category" and for this field.
                        result = testQueryRequest(request.getJsonObject(field), APIConstants.QUERY_RULES.get(request.getString("visualization.category")).get(field));

                        if (!result.equalsIgnoreCase("")) {

                            break;
                        }
                    } else {

                        result = String.format("Value of %s is invalid", field);

                        break;
                    }
                } else if (request.getValue(field) instanceof JsonArray) {

                    if (!request.getJsonArray(field).isEmpty()) {

                        for (int index = 0; index < request.getJsonArray(field).size(); index++) {

                            final JsonArray params = request.getJsonArray(field);

                            if (!params.isEmpty()) {

                                // Array elements that are not objects are not checked.
                                if (params.getValue(index) instanceof JsonObject) {

                                    result = testQueryRequest(params.getJsonObject(index), APIConstants.QUERY_RULES.get(request.getString("visualization.category")).get(field));

                                    if (!result.equalsIgnoreCase("")) {

                                        break;
                                    }
                                }
                            } else {

                                result = String.format("Value of %s is invalid", field);

                                break;
                            }
                        }

                        if (!result.equalsIgnoreCase("")) {

                            break;
                        }
                    } else {

                        result = String.format("Value of %s is invalid", field);

                        break;
                    }
                }
            }
        } catch (Exception exception) {

            LOGGER.error(exception);

            // Any exception, including a category or field with no rules, ends validation and
            // returns the exception's message as the error.
            result = exception.getMessage();

        }

        return result;

    }
}
