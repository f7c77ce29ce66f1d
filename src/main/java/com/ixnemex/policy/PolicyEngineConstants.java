package com.ixnemex.policy;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.MetricPolicyFlapDurationCacheStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringSubstitutor;

public final class PolicyEngineConstants {

    // severities a threshold policy can raise, the highest first
    public static final JsonArray POLICY_SEVERITIES = new JsonArray().add(GlobalConstants.Severity.CRITICAL.name()).add(GlobalConstants.Severity.MAJOR.name()).add(GlobalConstants.Severity.WARNING.name());

    public static final Set<String> AIOPS_POLICY_TYPES = Set.of("Anomaly", "Forecast", "Baseline");

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\$\\$([^$]+)\\$\\$\\$");

    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(300000L);

    private static final int MAX_WORKLOG_BYTES = 1000000;

    private PolicyEngineConstants() {
    }

    public enum PolicyType {
        STATIC("Static"),
        AVAILABILITY("Availability"),
        ANOMALY("Anomaly"),
        FORECAST("Forecast"),
        BASELINE("Baseline"),
        LOG("Log"),
        FLOW("Flow"),
        TRAP("Trap");

        private final String name;

        PolicyType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // keys of policy.actions; the ordinal is the runbook.worklog.type written to the datastore
    public enum PolicyTriggerActionType {
        NOTIFICATION("Notification"),
        RENOTIFICATION("Renotification"),
        RUNBOOK("Runbook"),
        INTEGRATION("Integration");

        private static final Map<String, PolicyTriggerActionType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(value -> value.getName().toLowerCase(), value -> value)));

        private final String name;

        PolicyTriggerActionType(final String name) {
            this.name = name;
        }

        public static PolicyTriggerActionType valueOfName(final String name) {
            return name != null ? VALUES.get(name.toLowerCase()) : null;
        }

        public String getName() {
            return name;
        }
    }

    public enum Operator {
        GREATER_THAN(">"),
        GREATER_THAN_OR_EQUAL(">="),
        LESS_THAN("<"),
        LESS_THAN_OR_EQUAL("<="),
        EQUAL("="),
        NOT_EQUAL("!="),
        CONTAINS("contain"),
        NOT_CONTAINS("not contain"),
        START_WITH("start with"),
        END_WITH("end with"),
        IN("in"),
        NOT_IN("not in"),
        RANGE("range"),
        ABOVE("above"),
        BELOW("below");

        private static final Map<String, Operator> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(value -> value.getName().toLowerCase(), value -> value)));

        private final String name;

        Operator(final String name) {
            this.name = name;
        }

        public static Operator valueOfName(final String name) {
            return name != null ? VALUES.get(name.trim().toLowerCase()) : null;
        }

        public String getName() {
            return name;
        }
    }

    public enum RecipientType {
        EMAIl("Email"),
        USER("User"),
        CHANNEL("Channel");

        private final String name;

        RecipientType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum ThresholdType {
        ABSOLUTE("absolute"),
        RELATIVE("relative");

        private final String name;

        ThresholdType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /* ------------------------------------------------------------------ conditions */

    /**
     * Whether the actual value meets "actual operator value" (value: the threshold, a [from, to] range or a list for in),
     * numbers compared as numbers, text case insensitive; include = false inverts the outcome.
     */
    public static boolean evaluateCondition(final boolean include, final String operator, final Object value, final Object actual) {
        final var type = Operator.valueOfName(operator);

        if (type == null || actual == null) {
            return false;
        }

        final boolean result;

        final var text = CommonUtil.getString(actual);

        switch (type) {
            case GREATER_THAN, ABOVE -> result = compare(actual, value) > 0;
            case GREATER_THAN_OR_EQUAL -> result = compare(actual, value) >= 0;
            case LESS_THAN, BELOW -> result = compare(actual, value) < 0;
            case LESS_THAN_OR_EQUAL -> result = compare(actual, value) <= 0;
            case EQUAL -> result = compare(actual, value) == 0;
            case NOT_EQUAL -> result = compare(actual, value) != 0;
            case CONTAINS -> result = text.toLowerCase().contains(CommonUtil.getString(value).toLowerCase());
            case NOT_CONTAINS -> result = !text.toLowerCase().contains(CommonUtil.getString(value).toLowerCase());
            case START_WITH -> result = text.toLowerCase().startsWith(CommonUtil.getString(value).toLowerCase());
            case END_WITH -> result = text.toLowerCase().endsWith(CommonUtil.getString(value).toLowerCase());
            case IN -> result = toList(value).stream().anyMatch(item -> compare(actual, item) == 0);
            case NOT_IN -> result = toList(value).stream().noneMatch(item -> compare(actual, item) == 0);
            case RANGE -> {
                final var range = toList(value);

                result = range.size() > 1 && compare(actual, range.get(0)) >= 0 && compare(actual, range.get(1)) <= 0;
            }
            default -> result = false;
        }

        return include == result;
    }

    // numbers numerically, other values as case insensitive text
    private static int compare(final Object actual, final Object value) {
        final var left = CommonUtil.getString(actual).trim();

        final var right = CommonUtil.getString(value).trim();

        if (NumberUtils.isCreatable(left) && NumberUtils.isCreatable(right)) {
            return Double.compare(NumberUtils.createNumber(left).doubleValue(), NumberUtils.createNumber(right).doubleValue());
        }

        return Integer.signum(left.compareToIgnoreCase(right));
    }

    private static List<Object> toList(final Object value) {
        if (value instanceof JsonArray items) {
            return items.getList();
        } else if (value instanceof List<?> items) {
            return new ArrayList<>(items);
        } else if (value instanceof String item && item.trim().startsWith("[")) {
            return new JsonArray(item).getList();
        } else if (value instanceof String item) {
            return new ArrayList<>(Arrays.asList(item.split(",")));
        }

        return value != null ? List.of(value) : List.of();
    }

    // the words of an operator for messages ("cpu avg greater than 90")
    public static String toOperatorLiteral(final String operator) {
        final var type = Operator.valueOfName(operator);

        if (type == null) {
            return operator != null ? operator : "";
        }

        return switch (type) {
            case GREATER_THAN -> "greater than";
            case GREATER_THAN_OR_EQUAL -> "greater than or equal to";
            case LESS_THAN -> "less than";
            case LESS_THAN_OR_EQUAL -> "less than or equal to";
            case EQUAL -> "equal to";
            case NOT_EQUAL -> "not equal to";
            case CONTAINS -> "contains";
            case NOT_CONTAINS -> "does not contain";
            case START_WITH -> "starts with";
            case END_WITH -> "ends with";
            case IN -> "in";
            case NOT_IN -> "not in";
            case RANGE -> "between";
            case ABOVE -> "above";
            case BELOW -> "below";
        };
    }

    // a data filter ({operator, groups: [{filter, operator, conditions: [{operand, operator, value}]}]}) applied to a trap
    public static boolean filterTrap(final JsonObject filter, final JsonObject event) {
        if (filter == null || filter.isEmpty() || filter.getJsonArray("groups") == null || filter.getJsonArray("groups").isEmpty()) {
            return true;
        }

        final var groupOperator = filter.getString("operator", DatastoreConstants.ConditionGroup.AND.getName());

        final var groups = filter.getJsonArray("groups");

        var satisfied = groupOperator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName());

        for (var index = 0; index < groups.size(); index++) {
            final var group = groups.getJsonObject(index);

            final var operator = group.getString("operator", DatastoreConstants.ConditionGroup.AND.getName());

            final var conditions = group.getJsonArray("conditions", new JsonArray());

            var groupSatisfied = operator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.AND.getName());

            for (var position = 0; position < conditions.size(); position++) {
                final var condition = conditions.getJsonObject(position);

                final var operand = condition.getString("operand", "").contains("^") ? condition.getString("operand").split("\\^")[0] : condition.getString("operand", "");

                final var matched = evaluateCondition(group.getString("filter", "include").equalsIgnoreCase("include"), condition.getString("operator"), condition.getValue("value"), event.getValue(operand));

                groupSatisfied = operator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName()) ? groupSatisfied || matched : groupSatisfied && matched;
            }

            satisfied = groupOperator.equalsIgnoreCase(DatastoreConstants.ConditionGroup.OR.getName()) ? satisfied || groupSatisfied : satisfied && groupSatisfied;
        }

        return satisfied;
    }

    /**
     * Metric policies of an object by metric key ("policy type``||``metric"), newest first:
     * those assigned to the object, then to its tags, then to its groups.
     */
    public static Map<String, List<Long>> qualify(final JsonArray groups, final JsonArray tags, final Long objectId, final Map<Long, JsonObject> policies, final Map<Long, Map<String, List<Long>>> policiesByObject, final Map<Long, Map<String, List<Long>>> policiesByGroup, final Map<Long, Map<String, List<Long>>> policiesByTag) {
        final var result = new LinkedHashMap<String, List<Long>>();

        qualify(policiesByObject.get(objectId), policies, result);

        if (tags != null) {
            tags.forEach(tag -> qualify(policiesByTag.get(CommonUtil.getLong(tag)), policies, result));
        }

        if (groups != null) {
            groups.forEach(group -> qualify(policiesByGroup.get(CommonUtil.getLong(group)), policies, result));
        }

        return result;
    }

    private static void qualify(final Map<String, List<Long>> items, final Map<Long, JsonObject> policies, final Map<String, List<Long>> result) {
        if (items != null) {
            items.forEach((key, ids) -> ids.stream().filter(policies::containsKey).forEach(id -> {
                final var qualified = result.computeIfAbsent(key, value -> new ArrayList<>());

                if (!qualified.contains(id)) {
                    qualified.add(id);
                }
            }));
        }
    }

    // event column mapper update, kept the same way as the visualization managers keep theirs
    public static void update(final JsonObject columns, final String[] tokens, final boolean metric) {
        VisualizationConstants.update(columns, tokens, metric);
    }

    /* ------------------------------------------------------------------ placeholders ($$$key$$$) */

    public static String replaceMetricPolicyPlaceholders(final JsonObject policy, final JsonObject context, final String template, final String message) {
        final var values = new HashMap<String, Object>();

        final var item = context.getValue("entity.id") != null ? ObjectConfigStore.getStore().getItem(CommonUtil.getLong(context.getValue("entity.id"))) : null;

        if (item != null) {
            values.put("object.name", item.getValue("object.name"));
            values.put("object.ip", item.getValue("object.ip"));
            values.put("object.type", item.getValue("object.type"));
        }

        values.put("counter", context.getValue("metric", policy.getJsonObject("policy.context", new JsonObject()).getValue("metric")));
        values.put("instance", context.getValue("instance", ""));
        values.put("policy.message", message);

        return replace(template, message, values, context, policy);
    }

    public static String replaceEventPolicyPlaceholders(final JsonObject policy, final JsonObject context, final String template, final String message) {
        return replace(template, message, getConditionValues(policy, message), context, policy);
    }

    public static String replaceTrapPolicyPlaceholders(final JsonObject policy, final JsonObject context, final String template, final String message, final JsonObject event) {
        return replace(template, message, getConditionValues(policy, message), context, event, policy);
    }

    private static Map<String, Object> getConditionValues(final JsonObject policy, final String message) {
        final var condition = policy.getJsonObject("policy.context", new JsonObject());

        final var values = new HashMap<String, Object>();

        values.put("condition", condition.getValue("data.point", ""));
        values.put("aggregator", condition.getValue("aggregator", ""));
        values.put("operator", toOperatorLiteral(condition.getString("operator")));
        values.put("value", condition.getValue("value") instanceof JsonArray range && range.size() > 1 ? range.getValue(0) + " and " + range.getValue(1) : condition.getValue("value", ""));
        values.put("policy.message", message);

        return values;
    }

    // $$$key$$$ from the values, then from the first context that has the key; unknown keys become empty
    private static String replace(final String template, final String message, final Map<String, Object> values, final JsonObject... contexts) {
        if (template == null || template.isEmpty()) {
            return message != null ? message : "";
        }

        final var matcher = PLACEHOLDER.matcher(template);

        final var builder = new StringBuilder();

        while (matcher.find()) {
            final var key = matcher.group(1);

            Object value = values.get(key);

            for (var index = 0; value == null && index < contexts.length; index++) {
                if (contexts[index] != null) {
                    value = contexts[index].getValue(key);
                }
            }

            matcher.appendReplacement(builder, Matcher.quoteReplacement(value != null ? CommonUtil.getString(value) : ""));
        }

        return matcher.appendTail(builder).toString();
    }

    /* ------------------------------------------------------------------ actions */

    // e-mail addresses (of e-mail and user recipients) and the mobile numbers of user recipients
    public static void setRecipients(final Set<String> emailRecipients, final Set<String> smsRecipients, final JsonArray recipients) {
        if (recipients == null) {
            return;
        }

        for (var index = 0; index < recipients.size(); index++) {
            final var recipient = recipients.getJsonObject(index);

            if (RecipientType.EMAIl.getName().equalsIgnoreCase(recipient.getString("type", ""))) {
                emailRecipients.add(recipient.getString("recipient"));
            } else if (RecipientType.USER.getName().equalsIgnoreCase(recipient.getString("type", ""))) {
                final var user = UserConfigStore.getStore().getItemByValue("user.name", CommonUtil.getString(recipient.getValue("recipient")));

                if (user != null) {
                    if (CommonUtil.isNotNullOrEmpty(user.getString("user.email"))) {
                        emailRecipients.add(user.getString("user.email"));
                    }

                    if (user.getValue("user.mobile") != null && !CommonUtil.getString(user.getValue("user.mobile")).isEmpty()) {
                        smsRecipients.add(CommonUtil.getString(user.getValue("user.mobile")));
                    }
                }
            }
        }
    }

    // keeps the trigger duration of an already triggered policy running
    public static void updatePolicyTriggerDuration(final JsonObject context) {
        Bootstrap.vertx().eventBus().send("policy.severity.duration.calculate", context);
    }

    /**
     * Metric policy evaluation outcome of an entity (metric / instance): keeps the policy severity cache, the flap history
     * (through the trigger duration calculator), the triggered policies and their timers, and triggers the actions of a new severity.
     * timer: called while the caller iterates the timer contexts, which must then not be added to or removed from.
     */
    public static void processPolicyFlap(final JsonObject context, final JsonObject policy, final boolean timer, final Map<String, JsonObject> triggeredPolicies, final Map<String, JsonObject> policyTimerContexts, final Logger logger, final Set<String> mappers, final StringBuilder builder) {
        try {
            if (policy == null || context == null || context.getValue("severity") == null) {
                return;
            }

            final var severity = CommonUtil.getString(context.getValue("severity"));

            final var instance = context.getValue("instance") != null && !CommonUtil.getString(context.getValue("instance")).isEmpty() ? CommonUtil.getString(context.getValue("instance")) : null;

            final var key = context.containsKey("policy.key") ? context.getString("policy.key") : context.getLong("entity.id") + "``||``" + policy.getString("policy.type") + "``||``" + context.getString("metric") + (instance != null ? "``||``" + instance : "");

            context.put("policy.key", key).put("severity", severity).put("id", policy.getLong("id")).put("policy.id", policy.getLong("id"))
                    .put("policy.name", policy.getString("policy.name")).put("policy.type", policy.getString("policy.type"));

            if (!context.containsKey("event.timestamp")) {
                context.put("event.timestamp", DateTimeUtil.currentSeconds());
            }

            final var object = context.getValue("entity.id") != null ? ObjectConfigStore.getStore().getItem(context.getLong("entity.id")) : null;

            if (object != null) {
                context.put("object.name", object.getString("object.name")).put("object.ip", object.getString("object.ip")).put("object.type", object.getString("object.type"));
            }

            final var previous = triggeredPolicies.get(key);

            final var clear = GlobalConstants.Severity.CLEAR.name().equalsIgnoreCase(severity);

            final var flap = previous == null ? !clear : !previous.getString("severity", "").equalsIgnoreCase(severity);

            MetricPolicyCacheStore.getStore().updateItem(key.hashCode(), context);

            Bootstrap.vertx().eventBus().send("policy.severity.duration.calculate", new JsonObject().mergeIn(context));

            triggeredPolicies.put(key, new JsonObject().mergeIn(context));

            final var actions = policy.getJsonObject("policy.actions", new JsonObject());

            if (timer) {
                context.remove("policy.auto.clear.timer.seconds");

                context.remove("policy.unprovision.object.timer.seconds");
            } else if (clear) {
                policyTimerContexts.remove(key);
            } else if (flap) {
                policyTimerContexts.put(key, timerContext(context, policy, actions, severity));
            } else if (policyTimerContexts.containsKey(key)) {
                renotify(policyTimerContexts.get(key), policy, actions, context, severity, logger, mappers, builder);
            }

            if (flap) {
                if (CommonUtil.debugEnabled()) {
                    logger.debug(String.format("policy %s of %s flapped from %s to %s", policy.getString("policy.name"), key, previous != null ? previous.getString("severity") : GlobalConstants.Severity.UNKNOWN.name(), severity));
                }

                trigger(context, policy, actions, severity, logger, mappers, builder);
            }
        } catch (Exception exception) {
            logger.error(exception);
        }
    }

    private static JsonObject timerContext(final JsonObject context, final JsonObject policy, final JsonObject actions, final String severity) {
        final var timerContext = new JsonObject().mergeIn(context);

        final var autoClear = CommonUtil.getInteger(policy.getValue("policy.auto.clear.timer.seconds", policy.getJsonObject("policy.context", new JsonObject()).getValue("policy.auto.clear.timer.seconds")), 0);

        if (autoClear > 0) {
            timerContext.put("policy.auto.clear.timer.seconds", autoClear);
        }

        final var unprovision = CommonUtil.getInteger(policy.getValue("policy.unprovision.object.timer.seconds", policy.getJsonObject("policy.context", new JsonObject()).getValue("policy.unprovision.object.timer.seconds")), 0);

        if (unprovision > 0 && GlobalConstants.Severity.DOWN.name().equalsIgnoreCase(severity)) {
            timerContext.put("policy.unprovision.object.timer.seconds", unprovision);
        }

        final var renotification = actions.getJsonObject(PolicyTriggerActionType.RENOTIFICATION.getName());

        if (renotification != null && !renotification.isEmpty()) {
            timerContext.put("policy.actions", new JsonObject().put(PolicyTriggerActionType.RENOTIFICATION.getName(), renotification.copy()));
        }

        return timerContext;
    }

    // re-notifies the recipients of the severity once its re-notification timer ran out, and restarts the timer
    private static void renotify(final JsonObject timerContext, final JsonObject policy, final JsonObject actions, final JsonObject context, final String severity, final Logger logger, final Set<String> mappers, final StringBuilder builder) {
        final var renotification = timerContext.getJsonObject("policy.actions", new JsonObject()).getJsonObject(PolicyTriggerActionType.RENOTIFICATION.getName());

        if (renotification == null || renotification.getJsonObject(severity) == null || renotification.getJsonObject(severity).getInteger("timer.seconds", 1) > 0) {
            return;
        }

        final var configured = actions.getJsonObject(PolicyTriggerActionType.RENOTIFICATION.getName(), new JsonObject()).getJsonObject(severity, new JsonObject());

        renotification.getJsonObject(severity).put("timer.seconds", configured.getInteger("timer.seconds", 0));

        // an acknowledged alert is re-notified only when the policy asks for it
        final var instance = context.getValue("instance") != null ? CommonUtil.getString(context.getValue("instance")) : "";

        if ("yes".equalsIgnoreCase(MetricPolicyFlapDurationCacheStore.getStore().getAcknowledgment(context.getLong("entity.id") + "``||``" + policy.getLong("id") + "``||``" + context.getString("metric") + (instance.isEmpty() ? "" : "``||``" + instance)))
                && "no".equalsIgnoreCase(renotification.getString("renotify.acknowledged", "yes"))) {
            return;
        }

        notify(context, policy, severity, configured.getJsonArray("recipients"), true, logger, mappers, builder);
    }

    // notification, runbook and integration actions of the policy for the new severity
    private static void trigger(final JsonObject context, final JsonObject policy, final JsonObject actions, final String severity, final Logger logger, final Set<String> mappers, final StringBuilder builder) {
        final var notification = actions.getJsonObject(PolicyTriggerActionType.NOTIFICATION.getName());

        if (notification != null && !notification.isEmpty()) {
            final var email = notification.getJsonObject(Notification.NotificationType.EMAIL.getName());

            if (email != null && email.getJsonArray(severity) != null) {
                notify(context, policy, severity, email.getJsonArray(severity), false, logger, mappers, builder);
            }

            final var sound = notification.getJsonObject(Notification.NotificationType.SOUND.getName());

            if (sound != null && sound.containsKey(severity)) {
                Notification.playSound(new JsonObject().mergeIn(context).put("severity", severity.toLowerCase()));
            }

            final var channels = notification.getJsonObject("channels");

            if (channels != null && channels.getJsonArray(severity) != null) {
                final var targets = new HashMap<String, Set<String>>();

                for (var index = 0; index < channels.getJsonArray(severity).size(); index++) {
                    final var channel = channels.getJsonArray(severity).getJsonObject(index);

                    final var integration = IntegrationConfigStore.getStore().getItem(CommonUtil.getLong(channel.getValue("integration")));

                    if (integration != null) {
                        targets.computeIfAbsent(integration.getString("integration.type"), value -> new HashSet<>()).add(channel.getString("id"));
                    }
                }

                final var message = replaceMetricPolicyPlaceholders(policy, context, policy.getString("policy.message"), getMessage(policy, context));

                targets.forEach((type, ids) -> Notification.send(new JsonObject().mergeIn(context).put("notification.type", type).put("channels", new JsonArray(new ArrayList<>(ids)))
                        .put("channel.notification.content", new StringSubstitutor(new JsonObject().mergeIn(policy).mergeIn(context).put("policy.message", message)
                                .put("timestamp", DateTimeUtil.timestamp(context.getLong("event.timestamp") * 1000L)).getMap())
                                .replace(Notification.getChannelNotificationTemplate(policy.getString("policy.type"), type, false)))));
            }
        }

        final var runbooks = actions.getJsonObject(PolicyTriggerActionType.RUNBOOK.getName());

        if (runbooks != null && runbooks.getJsonArray(severity) != null) {
            for (var index = 0; index < runbooks.getJsonArray(severity).size(); index++) {
                Bootstrap.vertx().eventBus().send("runbook", new JsonObject().mergeIn(context)
                        .put("id", CommonUtil.getLong(runbooks.getJsonArray(severity).getJsonObject(index).getValue("id")))
                        .put(".reply", "yes").put("policy.id", policy.getLong("id")).put("policy.name", policy.getString("policy.name")).put("user.name", "admin"));
            }
        }

        final var integrations = actions.getJsonObject(PolicyTriggerActionType.INTEGRATION.getName());

        if (integrations != null && !integrations.isEmpty()) {
            if (integrations.getJsonArray(severity) != null && !integrations.getJsonArray(severity).isEmpty()) {
                for (var index = 0; index < integrations.getJsonArray(severity).size(); index++) {
                    Bootstrap.vertx().eventBus().send("integration", new JsonObject().mergeIn(context).put("policy.id", policy.getLong("id"))
                            .put("id", CommonUtil.getLong(integrations.getJsonArray(severity).getJsonObject(index).getValue("id"))));
                }
            } else if (GlobalConstants.Severity.CLEAR.name().equalsIgnoreCase(severity)) {
                // the integration engine closes the ticket it opened for this policy key
                Bootstrap.vertx().eventBus().send("integration", new JsonObject().mergeIn(context).put("policy.id", policy.getLong("id")));
            }
        }
    }

    private static String getMessage(final JsonObject policy, final JsonObject context) {
        if (PolicyType.AVAILABILITY.getName().equalsIgnoreCase(policy.getString("policy.type"))) {
            return String.format("%s %s is now %s", context.getString("object.name", ""), context.getValue("instance") != null ? CommonUtil.getString(context.getValue("instance")) : "", "Up".equalsIgnoreCase(CommonUtil.getString(context.getValue("value"))) ? "Available" : "Unavailable");
        }

        return String.format("%s has entered into %s state with value %s", context.getString("metric", ""), CommonUtil.getString(context.getValue("severity")), CommonUtil.getString(context.getValue("value")));
    }

    // e-mail and sms to the recipients, the e-mail recorded as a triggered notification action
    private static void notify(final JsonObject context, final JsonObject policy, final String severity, final JsonArray recipients, final boolean renotification, final Logger logger, final Set<String> mappers, final StringBuilder builder) {
        final var emailRecipients = new HashSet<String>();

        final var smsRecipients = new HashSet<String>();

        setRecipients(emailRecipients, smsRecipients, recipients);

        final var message = replaceMetricPolicyPlaceholders(policy, context, policy.getString("policy.message"), getMessage(policy, context));

        if (!emailRecipients.isEmpty()) {
            final var title = CommonUtil.isNotNullOrEmpty(policy.getString("policy.title")) ? policy.getString("policy.title") : renotification ? "$$$severity$$$ - Policy $$$policy.name$$$ is still active" : "$$$severity$$$ - Policy $$$policy.name$$$ has been triggered";

            final var subject = replaceMetricPolicyPlaceholders(policy, context, title, message);

            final var content = new StringSubstitutor(new JsonObject().mergeIn(policy).mergeIn(context).put("policy.message", message)
                    .put("timestamp", DateTimeUtil.timestamp(context.getLong("event.timestamp") * 1000L)).getMap())
                    .replace(Notification.getChannelNotificationTemplate(policy.getString("policy.type"), Notification.NotificationType.EMAIL.getName(), renotification));

            final var recipientList = new JsonArray(new ArrayList<>(emailRecipients));

            Bootstrap.vertx().eventBus().request("notification", new JsonObject()
                    .put(".reply", "yes")
                    .put("notification.type", Notification.NotificationType.EMAIL.getName())
                    .put("email.notification.attachment.disposition.type", "inline")
                    .put("email.notification.attachment.type", "image/png")
                    .put("email.notification.attachments", new JsonArray().add(severity.toLowerCase() + ".png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
                    .put("email.notification.subject", subject)
                    .put("email.notification.recipients", recipientList)
                    .put("email.notification.content", content.getBytes(StandardCharsets.UTF_8)), DELIVERY_OPTIONS, reply -> {
                if (reply.succeeded() && reply.result().body() instanceof JsonObject result) {
                    writeTriggeredActionEvent(null, context, context.getLong("entity.id"), policy.getLong("id"), result.put("recipients", recipientList).put("runbook.worklog.type", PolicyTriggerActionType.NOTIFICATION.getName()), logger, mappers, builder);
                } else if (reply.failed()) {
                    logger.warn(String.format("failed to notify policy %s, reason: %s", policy.getString("policy.name"), reply.cause().getMessage()));
                }
            });
        }

        if (!smsRecipients.isEmpty()) {
            Bootstrap.vertx().eventBus().send("notification", new JsonObject()
                    .put("notification.type", Notification.NotificationType.SMS.getName())
                    .put("sms.notification.recipients", new JsonArray(new ArrayList<>(smsRecipients)))
                    .put("sms.notification.message", String.format("%s - Policy %s \n %s", severity, policy.getString("policy.name"), message)));
        }
    }

    /**
     * Records a triggered runbook / notification action (its reply in action) as a runbook worklog.
     * event: the triggering event (may be null), context: the trigger context.
     */
    public static void writeTriggeredActionEvent(final JsonObject event, final JsonObject context, final Long entityId, final Long policyId, final JsonObject action, final Logger logger, final Set<String> mappers, final StringBuilder builder) {
        try {
            var response = "";

            final int type;

            if (PolicyTriggerActionType.valueOfName(CommonUtil.getString(action.getValue("runbook.worklog.type"))) == PolicyTriggerActionType.RUNBOOK) {
                final var reply = action.getJsonArray("event.reply.contexts") != null && !action.getJsonArray("event.reply.contexts").isEmpty() ? action.getJsonArray("event.reply.contexts").getJsonObject(0) : action;

                if (reply.containsKey("result")) {
                    response = CommonUtil.getString(reply.getValue("result"));
                }

                action.put("status", reply.getValue("status", action.getValue("status")));

                type = PolicyTriggerActionType.RUNBOOK.ordinal();
            } else {
                response = CommonUtil.getString(action.getJsonArray("recipients"));

                type = PolicyTriggerActionType.NOTIFICATION.ordinal();
            }

            final var error = action.getString("error", "");

            final long timestamp = event != null && event.getValue("event.timestamp") != null ? CommonUtil.getLong(event.getValue("event.timestamp")) : context.getValue("event.timestamp") != null ? CommonUtil.getLong(context.getValue("event.timestamp")) : DateTimeUtil.currentSeconds();

            DatastoreConstants.write(new JsonObject()
                            .put("runbook.worklog.status", action.getValue("status", "fail"))
                            .put("runbook.worklog.result", response.length() > MAX_WORKLOG_BYTES ? response.substring(0, MAX_WORKLOG_BYTES) : response)
                            .put("runbook.worklog.id", action.getValue("id") != null ? CommonUtil.getLong(action.getValue("id")) : 0L)
                            .put("runbook.worklog.type", type)
                            .put("policy.id", policyId != null ? policyId : 0L)
                            .put("object.id", entityId != null ? (long) ObjectConfigStore.getStore().getObjectId(entityId) : 0L)
                            .put("plugin.id", DatastoreConstants.PluginId.RUNBOOK_WORKLOG.getName())
                            .put("event.timestamp", timestamp)
                            .put("datastore.type", DatastoreConstants.DatastoreType.RUNBOOK_WORKLOG.ordinal())
                            .put("user.name", "admin")
                            .put("runbook.worklog.error", error.length() > MAX_WORKLOG_BYTES ? error.substring(0, MAX_WORKLOG_BYTES) : error)
                            .put("event.source", context.getString("object.ip", "127.0.0.1"))
                            .put("instance", CommonUtil.getString(context.getValue("instance", ""))),
                    VisualizationConstants.VisualizationDataSource.RUNBOOK_WORKLOG.getName(), mappers, builder);
        } catch (Exception exception) {
            logger.error(exception);
        }
    }
}
