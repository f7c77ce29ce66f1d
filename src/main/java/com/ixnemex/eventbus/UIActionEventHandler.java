package com.ixnemex.eventbus;

import com.ixnemex.api.APIConstants;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.EventPolicyConfigStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.store.MetricPolicyConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UIActionEventHandler extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(UIActionEventHandler.class, "event-bus", "UI Action Event Handler");

    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(300000L);

    private long timer = 0;

    private static void setRecipients(final JsonArray array, final Set<String> emailAddress, final Map<String, Set<String>> channelIds) {
        for (int i = 0; i < array.size(); i++) {
            final var recipient = array.getJsonObject(i);

            if (recipient.getString("type", "").equalsIgnoreCase(PolicyEngineConstants.RecipientType.EMAIl.getName())) {
                emailAddress.add(recipient.getString("recipient"));
            } else if (recipient.getString("type", "").equalsIgnoreCase(PolicyEngineConstants.RecipientType.CHANNEL.getName())) {
                final var integration = IntegrationConfigStore.getStore().getItem(recipient.getLong("integration").longValue());

                if (integration != null) {
                    channelIds.computeIfAbsent(integration.getString("integration.type"), key -> new HashSet<>()).add(recipient.getString("id"));
                }
            } else if (recipient.getString("type", "").equalsIgnoreCase(PolicyEngineConstants.RecipientType.USER.getName())) {
                final var user = UserConfigStore.getStore().getItemByValue("user.name", CommonUtil.getString(recipient.getString("recipient")));

                if (user != null && !user.isEmpty()) {
                    if (user.containsKey("user.email") && !user.getString("user.email").isEmpty())
                        emailAddress.add(user.getString("user.email"));
                }

            }

        }
    }


    private static JsonObject enrich(final JsonObject message) {
        final JsonObject events = new JsonObject();
        events.mergeIn(message).put("message", message.getString("message", "")).put("user.name", message.getString("user.name"));

        if (message.containsKey("policy.type") && !message.getString("policy.type").isEmpty()) {
            // event policies (trap, log, flow) only when the policy exists in the event policy store; otherwise fall back to metric policies
            if (!PolicyEngineConstants.PolicyType.TRAP.getName().equalsIgnoreCase(message.getString("policy.type")) && !PolicyEngineConstants.PolicyType.LOG.getName().equalsIgnoreCase(message.getString("policy.type")) && !PolicyEngineConstants.PolicyType.FLOW.getName().equalsIgnoreCase(message.getString("policy.type"))
                    || !EventPolicyConfigStore.getStore().existItem(message.getLong("policy.id"))) {
                if (MetricPolicyConfigStore.getStore().existItem(message.getLong("policy.id"))) {
                    final JsonObject policy = MetricPolicyConfigStore.getStore().getItem(message.getLong("policy.id").longValue());
                    events.mergeIn(policy);

                    if (ObjectConfigStore.getStore().existItem(message.getLong(APIConstants.Entity.OBJECT.getName().toLowerCase()))) {
                        final JsonObject object = ObjectConfigStore.getStore().getItem(message.getLong(APIConstants.Entity.OBJECT.getName().toLowerCase()).longValue());
                        events.mergeIn(object);
                    }

                    events.put("active.since", DateTimeUtil.timestamp(DateTimeUtil.currentMilliSeconds() - ((message.getLong("duration").longValue() * 1000L))));

                    events.put("policy.message", String.format("%s has entered into %s state with value %s on %s(%s)", events.getString("metric", ""), events.getString("severity", "").toLowerCase(), events.getString("value", ""), events.getString("object.host", ""), events.getString("object.ip", "")));
                }
            } else {
                final JsonObject policy = EventPolicyConfigStore.getStore().getItem(message.getLong("policy.id").longValue());
                events.mergeIn(policy);

                events.put("active.since", DateTimeUtil.getTimeStampFromEpochTimestamp(message.getLong("last.seen"), true));
            }

            final var actions = events.getJsonObject("policy.actions", new JsonObject());

            final var commands = new HashSet<String>();


            if (!actions.isEmpty()) {
                if (actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()) != null && !actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).isEmpty()) {
                    if (actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).containsKey(events.getString("severity", "")) && !actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).getJsonArray(events.getString("severity", "")).isEmpty()) {
                        final var runbooks = actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).getJsonArray(events.getString("severity", ""));

                        for (var index = 0; index < runbooks.size(); index++) {
                            if (RunbookPluginConfigStore.getStore().existItem(runbooks.getJsonObject(index).getLong("id"))) {
                                commands.add(RunbookPluginConfigStore.getStore().getItem(runbooks.getJsonObject(index).getLong("id").longValue()).getString("runbook.plugin.name"));
                            }
                        }
                    }

                }
            }


            events.put("policy.action", commands.isEmpty() ? "" : String.join(",", commands));

            if (events.containsKey("policy.context") && events.getJsonObject("policy.context") != null) {
                events.mergeIn(events.getJsonObject("policy.context"));
                events.remove("policy.context");
            }

            events.put("event.field", events.getString("metric"));
            events.put("Timestamp", DateTimeUtil.getTimeStampFromEpochTimestamp(message.getLong("Timestamp"), false));
            events.put("severity", events.getString("severity").toLowerCase());
        }

        if (events.containsKey("search.query"))
            events.put("search.query", events.getString("search.query").replace("\"", "'"));

        return events;
    }


}
