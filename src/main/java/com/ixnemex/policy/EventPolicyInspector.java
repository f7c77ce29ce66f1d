/*
 * Evaluates event policies against incoming events and, when a policy's condition holds, stores
 * the trigger and runs the policy's notification and runbook actions. Trap events are tested one
 * at a time. Other events are added per policy, and per group-by key, into count and sum arrays
 * for an evaluation window; a periodic timer closes each window by calling inspect with an
 * 'inspect' marker, which sorts the groups and tests the top ones. Scheduled policies instead send
 * a visualization query and test the rows of events that carry a packed 'result'. Per-policy state
 * sits in maps keyed by policy id, which start, change notifications, init and clear keep in step.
 */
package com.ixnemex.policy;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.notification.Notification;
import com.ixnemex.store.EventPolicyCacheStore;
import com.ixnemex.store.EventPolicyConfigStore;
import com.ixnemex.store.IntegrationConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.StringSubstitutor;

/**
 * Runs as a Vert.x verticle. start wires up the event engine, the window timer and two local
 * consumers, and stop hands shutdown to the event engine. All per-policy maps are private instance
 * fields, so the handlers registered here are the only code that changes them.
 */
public class EventPolicyInspector extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(EventPolicyInspector.class, "policy", "Event Policy Inspector");

    /**
     * Notification requests time out after 5 * 60 * 1000 = 300,000 ms. On a timeout the reply
     * handler sees a failure and writes no worklog row.
     */
    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(5 * 60 * 1000L);
    /**
     * Period of the window countdown timer. Each tick subtracts this many seconds from every open
     * window, so windows close on tick boundaries. For example, a 90 s window with a 60 s interval
     * drops to 30 and then to -30, so it closes on the second tick, about 120 s after it opened.
     */
    private static final int INTERVAL_SECONDS = MotadataConfigUtil.getEventPolicyInspectionTimerSeconds();
    /**
     * Limits how many sorted groups are tested in each inspection. Groups ranked below this limit
     * are counted but never compared against the threshold.
     */
    private static final int TOP_N_GROUPS = MotadataConfigUtil.getEventPolicyTopNGroups();
    /**
     * Slot capacity of the group arrays of each grouped policy. When every slot is taken, the next
     * event forces an early inspection instead of being counted.
     */
    private static final int MAX_GROUPS = MotadataConfigUtil.getEventPolicyMaxGroups();
    /**
     * Reported as event.source on every non-trap trigger row and on non-trap worklog rows.
     */
    private static final String LOCAL_HOST = MotadataConfigUtil.getHost();

    // e-mail body for trap policies
    private static final String TRAP_NOTIFICATION_TEMPLATE = "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width;initial-scale=1;maximum-scale=1;user-scalable=no;\"><meta name=\"x-apple-disable-message-reformatting\"><style type=\"text/css\">@media screen and (max-width:599px) {.mobile-block {display: block}.mobile-100p {width: 100%;height: auto}.mobile-hide {display: none}.mobile-space {padding-top: 8px !important;padding-bottom: 8px !important}.space16 {height: 16px}.side-spacing {padding-left: 16px !important;padding-right: 16px !important}.message-width {width: 65%}}.major {color: #f58518}.critical {color: #f04e3e}.clear {color: #89c540}.down {color: #ed7c70}.warning {color: #f5bc18}.major.border {border-color: #f58518 !important}.critical.border {border-color: #f04e3e !important}.clear.border {border-color: #89c540 !important}.down.border {border-color: #ed7c70 !important}.warning.border {border-color: #f5bc18 !important}</style><title>Critical</title></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\"border-collapse:collapse;font-family:Arial,Helvetica,sans-serif;background:#f3f6f8\"><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"40\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" class=\"mobile-100p\" width=\"650\" valign=\"top\" align=\"center\"><a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px;height:25px\" src=\"cid:${logo}\" alt=\"examplesoft\"></a></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" valign=\"top\" align=\"center\"><table class=\"mobile-100p side-spacing ${severity} border\" width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\"padding:0 24px;border-top:4px solid;background:#fff\"><tbody><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><img width=\"36\" height=\"36\" style=\"width:36px;height:36px\" src=\"cid:${severity}.png\" alt=\"clear\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"10\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><h1 style=\"font-size:16px;color:#364658;font-family:Arial,Helvetica,sans-serif;margin:0;padding:0 0 5px\">${policy.type} Alert</h1><p style=\"color:#9ba3ab;font-size:14px;text-align:center;margin:0;padding:3px 0 0 0;font-weight:700\">${timestamp}</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\" valign=\"top\"><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Policy Name</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${policy.name}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Policy Type</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${policy.type}</p></td></tr><tr class=\"mobile-hide\" style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\" valign=\"top\"><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Alert Type</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${trigger.mode}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Severity</p><p class=\"${severity}\" style=\"font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${severity}</p></td></tr><tr class=\"mobile-hide\" style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\" valign=\"top\"><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Dimension</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${event.field}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Trigger Value</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${triggered.value}</p></td></tr><tr class=\"mobile-hide\" style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Trigger Condition</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${policy.message}</p></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><p style=\"color:#364658;font-size:10px;line-height:14px;text-align:center;margin:0;padding:0 0 5px\"><strong>Disclaimer:</strong>This is an automated message generated by Examplesoft.Please do not reply to this email.<br>For any queries, reach out to your System Admin</p></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr></tbody></table></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr align=\"center\" ; style=\"margin:0;padding:0;text-align:center\"><td style=\"margin:0;padding:0\"><p style=\"font-size:10px;margin:0;padding:0;color:#7b8fa5\">For more details, visit<a style=\"color:#009ddc;text-decoration:none\" href=\"https://www.examplesoft.example/\" target=\"_blank\">www.examplesoft.example</a></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr><td><a href=\"https://www.facebook.com/examplesoft\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:fb.png\" alt=\"Facebook\"></a></td><td><a href=\"https://twitter.com/examplesoft\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:twitter.png\" alt=\"Twitter\"></a></td><td><a href=\"https://www.linkedin.com/company/examplesoft/\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"></a></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr></table></body></html>";

    // e-mail body for all other event policies
    private static final String EVENT_NOTIFICATION_TEMPLATE = "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width;initial-scale=1;maximum-scale=1;user-scalable=no;\"><meta name=\"x-apple-disable-message-reformatting\"><style type=\"text/css\">@media screen and (max-width:599px){.mobile-block{display:block}.mobile-100p{width:100%;height:auto}.mobile-hide{display:none}.mobile-space{padding-top:8px!important;padding-bottom:8px!important}.space16{height:16px}.side-spacing{padding-left:16px!important;padding-right:16px!important}.message-width{width:65%}}.major{color:#f58518}.critical{color:#f04e3e}.clear{color:#89c540}.down{color:#ed7c70}.warning{color:#f5bc18}.major.border{border-color:#f58518!important}.critical.border{border-color:#f04e3e!important}.clear.border{border-color:#89c540!important}.down.border{border-color:#ed7c70!important}.warning.border{border-color:#f5bc18!important}</style><title>Critical</title></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\"border-collapse:collapse;font-family:Arial,Helvetica,sans-serif;background:#f3f6f8\"><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"40\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" class=\"mobile-100p\" width=\"650\" valign=\"top\" align=\"center\"><a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px;height:25px\" src=\"cid:${logo}\" alt=\"examplesoft\"></a></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" valign=\"top\" align=\"center\"><table class=\"mobile-100p side-spacing ${severity} border\" width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\"padding:0 24px;border-top:4px solid;background:#fff\"><tbody><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><img width=\"36\" height=\"36\" style=\"width:36px;height:36px\" src=\"cid:${severity}.png\" alt=\"clear\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"10\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><h1 style=\"font-size:16px;color:#364658;font-family:Arial,Helvetica,sans-serif;margin:0;padding:0 0 5px\">${policy.type} Alert</h1><p style=\"color:#9ba3ab;font-size:14px;text-align:center;margin:0;padding:3px 0 0 0;font-weight:700\">${timestamp}</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\" class=\"space16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\" valign=\"top\"><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Policy Name</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${policy.name}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Policy Type</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${policy.type}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.3333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Evaluation Window</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${evaluation.window}</p></td></tr><tr class=\"mobile-hide\" style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\" valign=\"top\"><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Alert Type</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${trigger.mode}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Severity</p><p class=\"${severity}\" style=\"font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${severity}</p></td></tr><tr class=\"mobile-hide\" style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\" valign=\"top\"><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Dimension</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${event.field}</p></td><td class=\"mobile-block mobile-100p mobile-space\" width=\"33.333%\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Trigger Value</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${value}</p></td></tr><tr class=\"mobile-hide\" style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0 5px\"><p style=\"color:#7b8fa5;font-size:12px;line-height:14px;margin:0;padding:0 0 5px\">Trigger Condition</p><p style=\"color:#364658;font-size:12px;font-weight:700;line-height:14px;margin:0;padding:0\">${policy.message}</p></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><p style=\"color:#364658;font-size:10px;line-height:14px;text-align:center;margin:0;padding:0 0 5px\"><strong>Disclaimer:</strong>This is an automated message generated by Examplesoft.Please do not reply to this email.<br>For any queries, reach out to your System Admin</p></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr></tbody></table></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr align=\"center\" ; style=\"margin:0;padding:0;text-align:center\"><td style=\"margin:0;padding:0\"><p style=\"font-size:10px;margin:0;padding:0;color:#7b8fa5\">For more details, visit<a style=\"color:#009ddc;text-decoration:none\" href=\"https://www.examplesoft.example/\" target=\"_blank\">www.examplesoft.example</a></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr><td><a href=\"https://www.facebook.com/examplesoft\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:fb.png\" alt=\"Facebook\"></a></td><td><a href=\"https://twitter.com/examplesoft\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:twitter.png\" alt=\"Twitter\"></a></td><td><a href=\"https://www.linkedin.com/company/examplesoft/\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"></a></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr></table></body></html>";

    /**
     * Loaded, non-archived policies by id. Each has already passed through enrich, so a RANGE
     * threshold is held as a two-element array.
     */
    private final Map<Long, JsonObject> policies = new HashMap<>();
    /**
     * Per policy, the number of group slots in use. This is also the slot that the next new group
     * key receives. It stays 0 for ungrouped policies.
     */
    private final Map<Long, Integer> policyCurrentIndices = new HashMap<>();
    /**
     * Per-window sums: MAX_GROUPS slots for grouped policies and one slot for ungrouped ones.
     * Values are added only when the aggregator is SUM or AVG.
     */
    private final Map<Long, long[]> policySumValues = new HashMap<>();
    /**
     * Per-window event counts, parallel to the sum arrays. Every counted event adds one to its
     * slot, whatever the aggregator.
     */
    private final Map<Long, int[]> policyCountValues = new HashMap<>();
    /**
     * Slot-to-key view, parallel to the sum and count arrays, so that sorting can carry each key
     * along with its values.
     */
    private final Map<Long, String[]> policyGroups = new HashMap<>();
    /**
     * Key-to-slot lookup used while adding events to a window. It is cleared after each grouped
     * inspection, so slots are assigned afresh in every window.
     */
    private final Map<Long, Map<String, Integer>> policyGroupIndices = new HashMap<>();
    /**
     * Timestamp of the first counted event in the current window. trigger uses it as the start of
     * the evaluation timeline.
     */
    private final Map<Long, Long> policyEvaluationTicks = new HashMap<>();
    /**
     * Event column mapping. It is merged from the mapper query reply and kept current by
     * column.mapper.update messages.
     */
    private final JsonObject eventColumns = new JsonObject();
    /**
     * Policies whose actions are suppressed. While an id is here, trigger still stores rows but
     * skips triggerAction. A DISABLE_POLICY_ACTION_TRIGGER notification, an add or a delete
     * removes the id.
     */
    private final Set<Long> disabledPolicyActionTriggers = new HashSet<>();

    /**
     * Reused buffer for the joined group key of one event. Its length is reset before each use.
     */
    private final StringBuilder groupingKeys = new StringBuilder();
    /**
     * Per grouped policy, the group-by field names in order. They are captured from the first
     * grouped event after (re)initialisation, and evaluate uses them to split a key back into
     * named fields. The array holds at most four names.
     */
    private final Map<Long, String[]> groupingCounters = new HashMap<>();

    /**
     * Scratch record reused by the trap and ungrouped branches. records stores this same object,
     * so both are cleared before each new evaluation.
     */
    private final JsonObject record = new JsonObject();
    /**
     * Rows matched by the current evaluation. trigger stores them as the policy result and passes
     * them to worklog rows, and each inspect branch clears them before filling them again.
     */
    private final JsonArray records = new JsonArray();

    /**
     * Open windows: policy id mapped to the seconds left before the timer inspects it. An id is
     * present from the first counted event of a window until that window is inspected.
     */
    private final Map<Long, Integer> evaluatedPolicies = new HashMap<>();


    /**
     * Scratch builder passed to every DatastoreConstants.write call.
     */
    private final StringBuilder builder = new StringBuilder(0);
    /**
     * Delivers policy events to inspect. It also owns the start and stop promises.
     */
    private EventEngine eventEngine;
    /**
     * Column mapper set passed to DatastoreConstants.write. It is created empty in start.
     */
    private Set<String> mappers;

    /**
     * Exchanges slots i and j across the parallel arrays and rewrites the key-to-slot map for
     * moved keys. With bySum, the sum, count and key all move. Without it, the sums stay put,
     * because only counts are compared. In the bySum branch only the key leaving slot i is
     * re-indexed, while the count branch re-indexes both keys. The map is cleared after every
     * grouped inspection in either case.
     */
    static void swap(final boolean bySum, final long[] sumValues, final int[] countValues, final String[] groups, final Map<String, Integer> indices, final int i, final int j) {
        if (bySum) {
            final long sum = sumValues[i];
            final int count = countValues[i];
            final String group = groups[i];

            sumValues[i] = sumValues[j];
            sumValues[j] = sum;

            countValues[i] = countValues[j];
            countValues[j] = count;

            groups[i] = groups[j];
            groups[j] = group;

            // Empty slots hold null keys, which have no map entry to update.
            if (group != null) {
                indices.put(group, j);
            }
        } else {

            final int count = countValues[i];
            final String group = groups[i];

            countValues[i] = countValues[j];
            countValues[j] = count;

            groups[i] = groups[j];

            if (groups[j] != null) {
                indices.put(groups[j], i);
            }

            groups[j] = group;

            if (group != null) {
                indices.put(group, j);
            }
        }
    }

    /**
     * Recursive Lomuto quicksort over slots low..high, descending by sum (bySum) or by count,
     * moving keys with their values. Example with sums [3, 9, 5]: the pivot is 5 and only 9 passes
     * the >= test, so slots 0 and 1 swap to give [9, 3, 5]. The pivot swap of slots 1 and 2 then
     * gives [9, 5, 3], with pivot index 1, and both halves are single slots. A call with high
     * below low, such as zero groups (high -1), does nothing.
     */
    static void sort(final boolean bySum, final long[] sumValues, final int[] countValues, final String[] groups, final Map<String, Integer> indices, final int low, final int high) {
        if (low < high) {
            // The pivot is the last slot. An int count widens to long, so a single pivot variable
            // serves both modes.
            final long pivot = ((bySum) ? sumValues[high] : countValues[high]);
            int i = (low - 1);

            for (int j = low; j <= high - 1; j++) {
                // Using >= rather than > moves larger and equal values to the left, which produces
                // descending order.
                if (bySum && sumValues[j] >= pivot) {
                    i++;
                    swap(true, sumValues, countValues, groups, indices, i, j);
                } else if ((!bySum) && countValues[j] >= pivot) {
                    i++;
                    swap(false, sumValues, countValues, groups, indices, i, j);
                }
            }
            // Places the pivot just after the last value that is greater than or equal to it,
            // which is its final sorted position.
            swap(bySum, sumValues, countValues, groups, indices, i + 1, high);

            final int pi = i + 1;

            // Recursion depth grows with the number of groups in the worst case, for example when
            // all values are already in order.
            sort(bySum, sumValues, countValues, groups, indices, low, pi - 1);
            sort(bySum, sumValues, countValues, groups, indices, pi + 1, high);
        }
    }

    /**
     * Sets up, in order: the column-mapper request (its reply loads the policies and sizes their
     * arrays), the mapper update consumer, the window timer, the event engine that completes the
     * start promise, and the change.notification consumer. The promise depends only on the event
     * engine, so events can arrive before the policy map is filled. The one-argument inspect skips
     * such events because it finds no policy.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception {
        this.mappers = new HashSet<>();
        this.vertx.eventBus().request("event.column.mapper.query", "", eventColumnMapperReply -> {
            // Merges the reply's 'event-columns' object before loading policies from the config
            // store, so the mapping is in place before any policy is initialised.
            this.eventColumns.mergeIn(((JsonObject) eventColumnMapperReply.result().body()).getJsonObject("event-columns"));
            try {
                final var policies = (EventPolicyConfigStore.getStore().getItems());

                for (int i = 0; i < policies.size(); i++) {
                    final var policy = policies.getJsonObject(i);

                    // Archived policies are left out. A policy with no policy.archived key counts
                    // as active.
                    if (!policy.containsKey("policy.archived") || policy.getString("policy.archived").equalsIgnoreCase("no")) {
                        this.policies.put(policy.getLong("id"), enrich(policy));

                    }
                }

                // Runs after every active policy is in the map, giving each one its accumulator
                // arrays and a zero slot counter.
                init();
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        });

        final var consumer = vertx.eventBus().localConsumer("column.mapper.update", message -> {

            try {
                final var mapper = ((JsonObject) message.body());
                // The limit of -1 keeps trailing empty fields, so a mapper that ends in § still
                // yields its last, empty column.
                final var columns = mapper.getString("mapper").split("§", -1);
                // Only UPDATE_EVENT_COLUMN changes are applied. Other change types on this address
                // are ignored.
                if (mapper.getString("change.notification.type").equalsIgnoreCase(EventBusConstants.ChangeNotificationType.UPDATE_EVENT_COLUMN.name())) {
                    PolicyEngineConstants.update(this.eventColumns, columns, false);
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
            }
        });

        consumer.exceptionHandler(exception -> LOGGER.error(exception));
        // On every tick, counts each open window down. A window that reaches zero or below is
        // reloaded with its full length and inspected. Example: a 5-minute window is registered as
        // 300 s; with a 30 s interval it reaches 0 on the tenth tick. inspect removes the entry,
        // so the next counted event opens a fresh window. trigger reads the reloaded full length
        // before that removal.
        vertx.setPeriodic(INTERVAL_SECONDS * 1000L, timerId -> {
            // inspecting a policy removes its entry, so iterate over a snapshot
            for (final var entry : new ArrayList<>(evaluatedPolicies.entrySet())) {
                final var policy = policies.get(entry.getKey());

                // Seconds still left after this tick. The value can go negative when the window is
                // not a multiple of the interval.
                final var count = (entry.getValue() - INTERVAL_SECONDS);

                if (count <= 0) {
                    final var context = policy.getJsonObject("policy.context");
                    // Reloads the window in seconds: 'second' multiplies by 1, 'hour' by 3600,
                    // 'day' by 86400, and any other unit by 60.
                    entry.setValue(context.getInteger("evaluation.window") * (("second".equalsIgnoreCase(context.getString("evaluation.window.unit"))) ? 1 : ("hour".equalsIgnoreCase(context.getString("evaluation.window.unit"))) ? 3600 : ("day".equalsIgnoreCase(context.getString("evaluation.window.unit"))) ? 86400 : 60));
                    inspect(new JsonObject().put("inspect", "yes").put("policy.id", entry.getKey()));
                } else {
                    entry.setValue(count);
                }
            }
        });
        // Events carrying 'result' or 'schedule' take the scheduled-policy path, keyed by their
        // policy.id. All other events take the streaming path. start(vertx, promise) hands the
        // verticle's start promise to the engine, which completes it.
        this.eventEngine = new EventEngine().setEventType(config().getString("event.type")).setPersistEventOffset(true).setLogger(LOGGER).setEventHandler((event) -> {
            if (event.containsKey("result") || event.containsKey("schedule")) {
                this.inspect(event, event.getLong("policy.id"));
            } else {
                this.inspect(event);
            }
        }).start(vertx, promise);

        final var changeNotificationConsumer = vertx.eventBus()
                .localConsumer("change.notification", message -> {
                    try {
                        final var context = (JsonObject) message.body();
                        final var changeNotificationType = EventBusConstants.ChangeNotificationType.valueOf(context.getString("change.notification.type"));

                        switch (changeNotificationType) {
                            // Loads the new policy, clears any leftover suppression so its actions
                            // start enabled, and gives it fresh accumulators.
                            case ADD_POLICY: {
                                final var policy = EventPolicyConfigStore.getStore().getItem(context.getLong("id"));
                                this.policies.put(policy.getLong("id"), enrich(policy));
                                this.disabledPolicyActionTriggers.remove(context.getLong("id"));
                                init(policy, policy.getLong("id"));
                                break;
                            }
                            // An update that archives the policy removes it and all its state.
                            // Otherwise the policy is re-enriched and re-initialised, which
                            // discards any window counted so far under the old definition.
                            case UPDATE_POLICY: {
                                final var policy = EventPolicyConfigStore.getStore().getItem(context.getLong("id"));
                                if (policy.containsKey("policy.archived") && !policy.getString("policy.archived").equalsIgnoreCase("no")) {
                                    this.policies.remove(policy.getLong("id"));
                                    clear(policy.getLong("id"));
                                    break;
                                }
                                this.policies.put(policy.getLong("id"), enrich(policy));
                                init(policy, policy.getLong("id"));
                                break;
                            }
                            // Removes the policy, its suppression mark and every per-policy
                            // accumulator, so the timer no longer visits it.
                            case DELETE_POLICY: {
                                this.policies.remove(context.getLong("id"));
                                this.disabledPolicyActionTriggers.remove(context.getLong("id"));
                                clear(context.getLong("id"));
                                break;
                            }
                            // Sent when a suppression window ends. Here 'policy.id' is the policy
                            // and 'id' is the scheduler job that trigger saved. Actions are
                            // re-enabled immediately. The job record, the cached item and the
                            // scheduled job are removed only after the database delete succeeds.
                            case DISABLE_POLICY_ACTION_TRIGGER: {
                                this.disabledPolicyActionTriggers.remove(context.getLong("policy.id"));
                                final var item = SchedulerConfigStore.getStore().getItem(context.getLong("id"));
                                // A job already missing from the scheduler store skips the delete,
                                // but the actions have already been re-enabled above.
                                if (item != null) {
                                    Bootstrap.configDBService().delete("scheduler", new JsonObject()
                                            .put("field", "id")
                                            .put("value", context.getLong("id")), "admin", "127.0.0.1", result -> {
                                        if (result.succeeded()) {
                                            SchedulerConfigStore.getStore().deleteItem(context.getLong("id"));
                                            JobScheduler.removeJob(context.getLong("id"));
                                        }
                                    });
                                }
                                break;


                            }
                            default:
                                break;
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                });
        changeNotificationConsumer.exceptionHandler(exception -> LOGGER.error(exception));
    }

    /**
     * Gives every loaded policy its accumulators: MAX_GROUPS slots when policy.result.by is
     * non-empty, and one slot otherwise. computeIfAbsent keeps any arrays that already exist,
     * while the slot counter is reset to 0 for every policy.
     */
    private void init() {
        for (final var entry : this.policies.entrySet()) {
            final var context = entry.getValue().getJsonObject("policy.context");
            if (context.containsKey("policy.result.by") && !context.getJsonArray("policy.result.by").isEmpty()) {
                policyGroups.computeIfAbsent(entry.getKey(), value -> new String[MAX_GROUPS]);
                policyGroupIndices.computeIfAbsent(entry.getKey(), value -> new HashMap<>());
                policySumValues.computeIfAbsent(entry.getKey(), value -> new long[MAX_GROUPS]);
                policyCountValues.computeIfAbsent(entry.getKey(), value -> new int[MAX_GROUPS]);
            } else {
                policySumValues.computeIfAbsent(entry.getKey(), value -> new long[1]);
                policyCountValues.computeIfAbsent(entry.getKey(), value -> new int[1]);
            }

            this.policyCurrentIndices.put(entry.getKey(), 0);
        }
    }

    /**
     * Rebuilds the accumulators of one policy after an add or update. Arrays are always replaced,
     * so counts from the old definition are dropped. The method also forgets the grouping field
     * names, the open window and its start tick, so the next event starts a new window. A policy
     * changed from grouped to ungrouped keeps its old key arrays, which inspect does not read for
     * ungrouped policies.
     */
    private void init(final JsonObject policy, final long id) {
        final var context = policy.getJsonObject("policy.context");

        if (context.containsKey("policy.result.by") && !context.getJsonArray("policy.result.by").isEmpty()) {
            policyGroups.put(id, new String[MAX_GROUPS]);
            policyGroupIndices.put(id, new HashMap<>());
            policySumValues.put(id, new long[MAX_GROUPS]);
            policyCountValues.put(id, new int[MAX_GROUPS]);
            this.groupingCounters.remove(id);
        } else {
            this.policySumValues.put(id, new long[1]);
            this.policyCountValues.put(id, new int[1]);
        }
        this.evaluatedPolicies.remove(id);
        this.policyCurrentIndices.put(id, 0);
        this.policyEvaluationTicks.remove(id);
    }

    /**
     * Removes every accumulator and window entry of a policy. Removing the evaluatedPolicies entry
     * matters: otherwise the timer would look up a policy that is no longer in the map.
     */
    private void clear(final long id) {
        this.policyCurrentIndices.remove(id);
        this.policySumValues.remove(id);
        this.policyCountValues.remove(id);
        this.policyGroups.remove(id);
        this.policyGroupIndices.remove(id);
        this.groupingCounters.remove(id);
        this.evaluatedPolicies.remove(id);
        this.policyEvaluationTicks.remove(id);
    }

    /**
     * Streaming entry point, with three branches chosen by the event. A 'trap' event is tested and
     * triggered at once. An event with 'inspect' closes the policy's window and tests what was
     * counted. Any other event is added to the window. Events for unknown policy ids are ignored,
     * and any exception is logged so that one bad event does not stop the handler.
     */
    private void inspect(final JsonObject event) {

        try {

            final var policy = policies.get(event.getLong("policy.id"));
            if (policy != null) {

                final var context = policy.getJsonObject("policy.context");

                // Events without a timestamp get the current epoch seconds. Later steps use this
                // value as the window start and as the trigger time.
                if (!event.containsKey("event.timestamp")) {
                    event.put("event.timestamp", DateTimeUtil.currentSeconds());
                }

                if (event.containsKey("event") && "trap".equalsIgnoreCase(event.getString("event"))) {

                    // CommonUtil.getLong converts the trap timestamp to a long before trigger and
                    // the trigger rows read it with getLong.
                    event.put("event.timestamp", CommonUtil.getLong(event.getValue("event.timestamp")));

                    this.records.clear();
                    this.record.clear();

                    // Compares the event field named by data.point with the policy's operator and
                    // threshold. A trap that does not match causes nothing.
                    if (PolicyEngineConstants.evaluateCondition(true, context.getString("operator"), context.getValue("value"), event.getString(context.getString("data.point")))) {
                        // With policy.clear.state 'yes' and a matching clear filter, the match is
                        // raised at CLEAR severity instead of the configured severity.
                        // policy.clear.filters must be present when clear state is on.
                        if ("yes".equalsIgnoreCase(policy.getString("policy.clear.state", "no"))
                                && PolicyEngineConstants.filterTrap(context.getJsonObject("policy.clear.filters").getJsonObject("data.filter", null), event)) {

                            // trap.variables is removed before the event is stored as the single
                            // result row, keyed by data point and the LAST aggregation type.
                            event.remove("trap.variables");
                            this.records.add(this.record.put(context.getString("data.point") + "^" + DatastoreConstants.AggregationType.LAST, event));

                            // Trap triggers pass the trap's own timestamp as the evaluation tick.
                            // With no open window, trigger ends the timeline at the current time.
                            trigger(policy, context, event, event.getLong("event.timestamp"), GlobalConstants.Severity.CLEAR.name());
                        } else {
                            event.remove("trap.variables");
                            this.records.add(this.record.put(context.getString("data.point") + "^" + DatastoreConstants.AggregationType.LAST, event));

                            trigger(policy, context, event, event.getLong("event.timestamp"), context.getString("policy.severity"));
                        }
                    }

                } else if (event.containsKey("inspect")) {
                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("Policy: [%s], going for inspect", policy.getString("policy.name")));
                    }
                    // Closes the window: reads the accumulators, tests them, zeroes them and
                    // forgets the window.
                    final var sumValues = policySumValues.get(policy.getLong("id"));
                    final var countValues = policyCountValues.get(policy.getLong("id"));

                    this.records.clear();
                    this.record.clear();

                    if (context.containsKey("policy.result.by") && !context.getJsonArray("policy.result.by").isEmpty()) {
                        final var groups = policyGroups.get(policy.getLong("id"));

                        // Only the top TOP_N_GROUPS slots are tested. For example, 250 groups with
                        // a limit of 100 gives total 100, while 40 groups gives 40.
                        final var total = ((policyCurrentIndices.get(policy.getLong("id")) > TOP_N_GROUPS) ? TOP_N_GROUPS : policyCurrentIndices.get(policy.getLong("id")));

                        // sort groups descending and evaluate only the top n
                        if (context.getString("aggregator").equalsIgnoreCase(DatastoreConstants.AggregationType.SUM.getName())) {

                            // Logs the number of distinct groups seen in the window before it is
                            // reset.
                            LOGGER.info(String.format("policy name: %s, total unique groups: %d", policy.getString("policy.name"), policyCurrentIndices.get(policy.getLong("id"))));

                            // Sorting all used slots, 0 to count-1, first makes slots 0..total-1
                            // hold the largest sums.
                            sort(true, sumValues, countValues, groups, policyGroupIndices.get(policy.getLong("id")), 0, (policyCurrentIndices.get(policy.getLong("id")) - 1));

                            for (int i = 0; i < total; i++) {
                                evaluate(policy, context, sumValues[i], groups, i);
                            }

                        } else if (context.getString("aggregator").equalsIgnoreCase(DatastoreConstants.AggregationType.AVG.getName())) {

                            LOGGER.info(String.format("policy name: %s, total unique groups: %d", policy.getString("policy.name"), policyCurrentIndices.get(policy.getLong("id"))));

                            // AVG also ranks groups by sum, but tests sum / count with long
                            // division. For example, a sum of 10 over a count of 4 tests 2.
                            sort(true, sumValues, countValues, groups, policyGroupIndices.get(policy.getLong("id")), 0, (policyCurrentIndices.get(policy.getLong("id")) - 1));

                            for (int i = 0; i < total; i++) {
                                evaluate(policy, context, (sumValues[i] / countValues[i]), groups, i);
                            }

                        } else {
                            LOGGER.info(String.format("policy name: %s, total unique groups: %d", policy.getString("policy.name"), policyCurrentIndices.get(policy.getLong("id"))));

                            // Any aggregator other than SUM or AVG ranks and tests the number of
                            // events per group.
                            sort(false, sumValues, countValues, groups, policyGroupIndices.get(policy.getLong("id")), 0, (policyCurrentIndices.get(policy.getLong("id")) - 1));

                            for (int i = 0; i < total; i++) {
                                evaluate(policy, context, countValues[i], groups, i);
                            }
                        }

                        // Clears every slot, so the next window starts from zero whether or not
                        // anything triggered.
                        Arrays.fill(countValues, 0);
                        Arrays.fill(sumValues, 0L);

                        // One trigger covers all matching groups. records holds one row per group,
                        // and the window start is used as the evaluation tick.
                        if (!this.records.isEmpty()) {
                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug(policy.getString("policy.name") + " --> " + this.records.encode());
                            }
                            trigger(policy, context, event, policyEvaluationTicks.get(policy.getLong("id")), context.getString("policy.severity"));
                        }

                        // Resets slot allocation, keys and key lookups, so the next window assigns
                        // slots afresh.
                        policyCurrentIndices.put(policy.getLong("id"), 0);
                        java.util.Arrays.fill(this.policyGroups.get(policy.getLong("id")), null);
                        this.policyGroupIndices.get(policy.getLong("id")).clear();
                    } else {
                        // Ungrouped value: AVG divides the sum by the count, SUM uses the sum, and
                        // any other aggregator uses the event count. Example: three events with
                        // values 4, 6 and 11 give count 3, SUM 21 and AVG 7.
                        final var count = (context.getString("aggregator").equalsIgnoreCase(DatastoreConstants.AggregationType.SUM.getName()) || context.getString("aggregator")
                                .equalsIgnoreCase(DatastoreConstants.AggregationType.AVG.getName())) ? ((context.getString("aggregator").equalsIgnoreCase(DatastoreConstants.AggregationType.AVG.getName())) ? (sumValues[0] / (long) countValues[0]) : sumValues[0]) : countValues[0];

                        if (PolicyEngineConstants.evaluateCondition(true, context.getString("operator"), context.getValue("value"), count)) {

                            // Stored as one row keyed 'dataPoint^aggregator', the same key that
                            // grouped and scheduled result rows use.
                            this.records.add(this.record.put(context.getString("data.point") + "^" + context.getString("aggregator"), count));

                            trigger(policy, context, event, policyEvaluationTicks.get(policy.getLong("id")), context.getString("policy.severity"));
                        }

                        java.util.Arrays.fill(sumValues, 0L);
                        java.util.Arrays.fill(countValues, 0);
                    }

                    // With the window forgotten, the next counted event registers the policy again
                    // and sets a new start tick.
                    evaluatedPolicies.remove(policy.getLong("id"));
                    policyEvaluationTicks.remove(policy.getLong("id"));

                } else {
                    // Scheduled policies never open a streaming window here. For other policies,
                    // the first event registers the window length in seconds; for example, 2 hours
                    // becomes 7200. An unrecognised unit registers nothing, which leaves the timer
                    // nothing to count down for that policy.
                    if ((!policy.containsKey("policy.scheduled") || policy.getString("policy.scheduled").equalsIgnoreCase("no")) && !evaluatedPolicies.containsKey(policy.getLong("id"))) {
                        if ("second".equalsIgnoreCase(context.getString("evaluation.window.unit"))) {
                            this.evaluatedPolicies.put(policy.getLong("id"), context.getInteger("evaluation.window"));

                        } else if ("minute".equalsIgnoreCase(context.getString("evaluation.window.unit"))) {

                            this.evaluatedPolicies.put(policy.getLong("id"), context.getInteger("evaluation.window") * 60);

                        } else if ("hour".equalsIgnoreCase(context.getString("evaluation.window.unit"))) {
                            this.evaluatedPolicies.put(policy.getLong("id"), context.getInteger("evaluation.window") * 60 * 60);

                        } else if ("day".equalsIgnoreCase(context.getString("evaluation.window.unit"))) {
                            this.evaluatedPolicies.put(policy.getLong("id"), context.getInteger("evaluation.window") * 60 * 60 * 24);
                        }
                    }
                    var index = this.policyCurrentIndices.get(policy.getLong("id"));
                    final var sums = this.policySumValues.get(policy.getLong("id"));
                    final var counts = this.policyCountValues.get(policy.getLong("id"));

                    // When every group slot is in use, the window is closed early and this event
                    // is returned without being counted. Ungrouped policies never reach this
                    // branch, because their index stays 0 against a single slot.
                    if (index >= counts.length) {
                        LOGGER.warn(String.format(
                                "policy: %s, Unique groups are more than %d, increase max group count or configure policy",
                                policy.getString("policy.name"), MAX_GROUPS));

                        // The recursive call takes the 'inspect' branch for this same policy,
                        // testing and resetting it immediately.
                        this.inspect(new JsonObject().put("inspect", "yes").put("policy.id", policy.getLong("id")));
                        return;
                    }

                    // Only the first event of a window sets the start tick. Later events leave it
                    // unchanged.
                    this.policyEvaluationTicks.computeIfAbsent(policy.getLong("id"), value -> event.getLong("event.timestamp"));

                    if (context.containsKey("policy.result.by") && !context.getJsonArray("policy.result.by").isEmpty()) {
                        final var groups = policyGroups.get(policy.getLong("id"));
                        this.groupingKeys.setLength(0);
                        final var fields = context.getJsonArray("policy.result.by");

                        boolean grouping = false;

                        // Field names are captured once per policy, from the first grouped event
                        // after init. Later events reuse them.
                        if (!groupingCounters.containsKey(policy.getLong("id"))) {
                            this.groupingCounters.computeIfAbsent(policy.getLong("id"), value -> new String[4]);
                            grouping = true;
                        }

                        // grouping key is the group-by field values joined by §
                        for (int i = 0; i < fields.size(); i++) {
                            // Each value is appended with a trailing §, and a missing field
                            // appends the text 'null'. Fields src and dst with values a and b
                            // build 'a§b§'.
                            this.groupingKeys.append(event.getValue(fields.getString(i))).append("§");

                            if (grouping) {
                                this.groupingCounters.get(policy.getLong("id"))[i] = fields.getString(i);
                            }
                        }

                        // Removing the last character drops the trailing separator, so 'a§b§'
                        // becomes 'a§b'. A policy with one field yields the plain value.
                        final var group = this.groupingKeys.deleteCharAt(this.groupingKeys.length() - 1).toString();

                        var groupIndex = index;

                        // A new key takes the next free slot and advances the counter, while a
                        // known key reuses its slot. Example: keys x, y, x map to slots 0, 1, 0,
                        // leaving the counter at 2.
                        if (!this.policyGroupIndices.get(policy.getLong("id")).containsKey(group)) {
                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace(String.format("Policy: [%s], new grouping key: %s, grouping index: %s",
                                        policy.getString("policy.name"), group, groupIndex));
                            }
                            this.policyGroupIndices.get(policy.getLong("id")).put(group, groupIndex);

                            this.policyCurrentIndices.put(policy.getLong("id"), ++index);
                        } else {
                            groupIndex = this.policyGroupIndices.get(policy.getLong("id")).get(group);
                        }

                        // The key is written on every event, so the slot-to-key view stays aligned
                        // with the slot just counted.
                        counts[groupIndex] += 1;
                        groups[groupIndex] = group;

                        if (context.getString("aggregator").equalsIgnoreCase(DatastoreConstants.AggregationType.SUM.getName()) || context.getString("aggregator").equalsIgnoreCase(DatastoreConstants.AggregationType.AVG.getName())) {
                            // The data point value is converted with CommonUtil.getLong and added
                            // to the slot's sum. Other aggregators skip the sum and use only the
                            // count.
                            sums[groupIndex] += CommonUtil.getLong(event.getValue(context.getString("data.point")));
                        }

                    } else {
                        // Ungrouped policies count into slot 0 only.
                        counts[index] += 1;
                        if (context.getString("aggregator").equalsIgnoreCase(DatastoreConstants.AggregationType.SUM.getName()) || context.getString("aggregator").equalsIgnoreCase(DatastoreConstants.AggregationType.AVG.getName())) {
                            sums[index] += CommonUtil.getLong(event.getValue(context.getString("data.point")));
                        }
                    }
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Scheduled-policy path. A 'schedule' event builds and sends a visualization query for the
     * policy. A 'result' event carries a packed result whose rows are filtered by the policy
     * condition and triggered together. If the policy is no longer loaded, the null lookup throws
     * and the exception is logged.
     */
    private void inspect(final JsonObject event, final long id) {
        try {
            final var policy = policies.get(id);

            final var context = policy.getJsonObject("policy.context");

            if (!event.containsKey("event.timestamp")) {
                event.put("event.timestamp", DateTimeUtil.currentSeconds());
            }

            if (event.containsKey("result")) {
                this.records.clear();

                // Unpacks the binary 'result' field into a JSON object whose 'result' array holds
                // the rows to test.
                final var result = VisualizationConstants.unpack(Buffer.buffer(event.getBinary("result")), LOGGER, false, null, true, true);

                final var value = result.getJsonArray("result");

                if (value != null && !value.isEmpty()) {
                    // Rows are matched on the column named 'dataPoint^aggregator', for example
                    // 'bytes^sum'. Rows without that column are skipped.
                    final var key = context.getString("data.point") + "^" + context.getString("aggregator");
                    for (int i = 0; i < value.size(); i++) {
                        final var record = value.getJsonObject(i);

                        if (record.containsKey(key) && PolicyEngineConstants.evaluateCondition(true, context.getString("operator"), context.getValue("value"), record.getValue(key))) {
                            records.add(record);
                        }
                    }
                    if (!this.records.isEmpty()) {
                        // No streaming window exists on this path, so GlobalConstants.DUMMY_ID is
                        // passed as the evaluation tick. trigger uses it only when the event has
                        // no visualization.timeline of its own.
                        trigger(policy, context, event, GlobalConstants.DUMMY_ID, context.getString("policy.severity"));
                    }
                }
            } else if (event.containsKey("schedule")) {
                prepareContext(policy.getLong("id"), policy);
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    private void evaluate(final JsonObject policy, final JsonObject context, final Object value, final String[] groups, final int k) {
        if (PolicyEngineConstants.evaluateCondition(true, context.getString("operator"), context.getValue("value"), value)) {
            // CommonUtil.getString turns the slot's key into text. The key was written when the
            // slot was last counted.
            final var group = CommonUtil.getString(groups[k]);

            final var record = new JsonObject();
            record.put(context.getString("data.point") + "^" + context.getString("aggregator"), value);

            if (group.contains("§")) {
                final var values = group.split("§");
                for (int j = 0; j < values.length; j++) {
                    record.put(this.groupingCounters.get(policy.getLong("id"))[j], values[j]);
                }
            } else {
                // A key without § fills only the first recorded field name.
                record.put(this.groupingCounters.get(policy.getLong("id"))[0], group);
            }
            this.records.add(record);
        }
    }

    /**
     * Builds a visualization request for a scheduled policy and sends it to visualization.render
     * without waiting for a reply. Grouped policies use a TopN grid sorted in descending order and
     * capped at 300 rows. Ungrouped policies use a single gauge tile. Both use 5-minute
     * granularity, and the timeline is 'today' unless an evaluation window is set.
     */
    private void prepareContext(final long id, final JsonObject policy) {
        final var policyContext = policy.getJsonObject("policy.context");
        final JsonObject context;

        if (policyContext.containsKey("policy.result.by") && !policyContext.getJsonArray("policy.result.by").isEmpty()) {
            // @@@ is replaced with the sort column before the text is parsed, for example
            // 'bytes.sum' for data point bytes and aggregator sum.
            context = new JsonObject("{\"id\":-1,\"visualization.timeline\":{\"relative.timeline\":\"today\"},\"visualization.category\":\"TopN\",\"visualization.type\":\"Grid\",\"visualization.data.sources\":[{\"type\":\"flow\",\"category\":\"flow\",\"filters\":{\"data.filter\":{},\"result.filter\":{}},\"data.points\":[]}],\"visualization.properties\":{\"grid\":{\"searchable\":\"yes\",\"column.selection\":\"no\",\"header\":\"yes\",\"style\":{\"header.font.size\":\"small\"},\"sorting\":{\"limit\":300,\"order\":\"desc\",\"column\":\"@@@\"}}},\"visualization.result.by\":[],\"granularity\":{\"value\":5,\"unit\":\"m\"}}".replace("@@@", policyContext.getString("data.point") + "." + policyContext.getString("aggregator")));
        } else {
            context = new JsonObject("{\"id\":-1,\"visualization.timeline\":{\"relative.timeline\":\"today\"},\"visualization.category\":\"Gauge\",\"visualization.type\":\"MetroTile\",\"visualization.data.sources\":[{\"type\":\"flow\",\"filters\":{\"data.filter\":{},\"result.filter\":{}},\"data.points\":[]}],\"visualization.properties\":{\"gauge\":{\"style\":{\"chart.legend\":\"no\",\"chart.label\":\"no\",\"type\":\"number\",\"font.size\":\"small\"}}},\"granularity\":{\"value\":5,\"unit\":\"m\"}}");
        }

        final var datasource = context.getJsonArray("visualization.data.sources").getJsonObject(0);

        // LOG policies query the log source, and every other policy type queries the flow source.
        if (policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.LOG.getName())) {
            datasource.put("type", VisualizationConstants.VisualizationDataSource.LOG.getName());
            datasource.put("category", VisualizationConstants.VisualizationDataSource.LOG.getName());
        } else {
            datasource.put("type", VisualizationConstants.VisualizationDataSource.FLOW.getName());
            datasource.put("category", VisualizationConstants.VisualizationDataSource.FLOW.getName());
        }

        // The policy's filters replace the template's empty data and result filters.
        if (policyContext.containsKey("filters")) {
            datasource.put("filters", policyContext.getJsonObject("filters"));
        }

        // Group-by fields are passed as visualization.result.by on the data source.
        if (policyContext.containsKey("policy.result.by")) {
            datasource.put("visualization.result.by", policyContext.getJsonArray("policy.result.by"));
        }

        final var dataPoint = new JsonObject().put("aggregator", policyContext.getString("aggregator")).put("data.point", policyContext.getString("data.point"));

        // 'entities' must be present as an array. An empty array adds no entity restriction.
        if (!policyContext.getJsonArray("entities").isEmpty()) {
            dataPoint.put("entities", policyContext.getJsonArray("entities"));
        }
        if (policyContext.containsKey("entity.type") && !policyContext.getString("entity.type").isEmpty()) {
            dataPoint.put("entity.type", policyContext.getString("entity.type"));
        }

        // With an evaluation window set, the query timeline follows scheduler.timeline: Daily
        // looks back one day, Weekly 7 days, Monthly 30 days, and anything else one hour.
        // scheduler.timeline must then be present on the policy.
        if (policyContext.getValue("evaluation.window") != null) {
            final String window;
            if (policy.getString("scheduler.timeline").equalsIgnoreCase("Daily")) {
                window = "-1d";

            } else if (policy.getString("scheduler.timeline").equalsIgnoreCase("Weekly")) {
                window = VisualizationConstants.VisualizationTimeline.LAST_7_DAYS.getName();

            } else if (policy.getString("scheduler.timeline").equalsIgnoreCase("Monthly")) {
                window = VisualizationConstants.VisualizationTimeline.LAST_30_DAYS.getName();
            } else {
                window = VisualizationConstants.VisualizationTimeline.LAST_1_HOUR.getName();
            }

            context.getJsonObject("visualization.timeline").put("relative.timeline", window);
        }

        datasource.put("data.points", new JsonArray().add(dataPoint));

        // Tags the request with the policy id and event.type 'event.policy', and runs it as the
        // admin user.
        vertx.eventBus().send("visualization.render", context.put("policy.id", id).put("user.name", "admin").put("event.type", "event.policy"));
    }

    /**
     * Stores and acts on a policy match, using the rows already collected in records. If
     * policy.state is not 'yes', it only logs at trace level. Otherwise it updates the trigger
     * ticks, writes a policy event row and a policy result row, announces the trigger on
     * policy.notification, handles suppression, and runs the actions unless they are suppressed.
     */
    private void trigger(final JsonObject policy, final JsonObject context, final JsonObject event, final long evaluation, final String severity) {
        if ("yes".equalsIgnoreCase(policy.getString("policy.state"))) {
            EventPolicyCacheStore.getStore().updateTriggerTicks(policy.getLong("id"), event.getLong("event.timestamp"));

            if (!event.containsKey("visualization.timeline")) {
                // The timeline runs from the evaluation tick to that tick plus the policy's window
                // entry, or to the current time when no window is open, both in milliseconds.
                // Example: a start of 1,000,000 s with a 300 s window gives 1,000,000,000 to
                // 1,000,300,000 ms. An existing visualization.timeline on the event is kept.
                event.put("visualization.timeline", new JsonObject().put("from.datetime", (evaluation * 1000L)).put("to.datetime", 1000L * ((evaluatedPolicies.get(policy.getLong("id")) == null) ? DateTimeUtil.currentSeconds() : (evaluation + evaluatedPolicies.get(policy.getLong("id"))))));

            }

            // The new id links the event row, the result row and their actions.
            final var id = CommonUtil.newEventId();

            // The readable condition joins the data point, the aggregator (empty when absent), the
            // operator literal and the threshold with spaces.
            var message = context.getString("data.point") + " " + context.getString("aggregator", "") + " " + PolicyEngineConstants.toOperatorLiteral(context.getString("operator")) + " " + context.getValue("value");

            // RANGE replaces the threshold with 'low and high', taken from the two-element value
            // that enrich built.
            if (PolicyEngineConstants.Operator.RANGE.getName().equalsIgnoreCase(context.getString("operator"))) {
                message = context.getString("data.point") + " " + context.getString("aggregator", "") + " " + PolicyEngineConstants.toOperatorLiteral(context.getString("operator")) + " " + context.getJsonArray("value").getString(0) + " and " + context.getJsonArray("value").getString(1);
            }

            // Shared context for the action templates. 'value' is the number of matched rows,
            // 'triggered.value' is the configured threshold, and 'evaluation.window' is the
            // timeline formatted as a date-time. triggerAction changes this object in place.
            final var notificationContext = new JsonObject().put("trigger.mode", context.getString("trigger.mode")).put("event.timestamp", event.getLong("event.timestamp")).put("severity", severity.toLowerCase()).put("event.field", context.getString("data.point")).put("value", records.size()).put("evaluation.window", DateTimeUtil.getDateTime(event.getJsonObject("visualization.timeline"))).put("triggered.value", context.getValue("value"));

            // Policy event row. The plugin id depends on the policy type (FLOW, TRAP or any
            // other), and event.source comes from the trap or from LOCAL_HOST.
            DatastoreConstants.write(new JsonObject().put("severity", severity).put("id", id).put("message", message).put("policy.type", policy.getString("policy.type"))
                    .put("policy.id", policy.getLong("id"))
                    .put("event.field", context.getString("data.point"))
                    .put("plugin.id", policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.FLOW.getName()) ? DatastoreConstants.PluginId.POLICY_FLOW.getName() : policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.TRAP.getName()) ? DatastoreConstants.PluginId.POLICY_TRAP.getName() : DatastoreConstants.PluginId.POLICY_EVENT.getName()).put("event.timestamp", event.getLong("event.timestamp", DateTimeUtil.currentSeconds()))
                    .put("datastore.type", DatastoreConstants.DatastoreType.EVENT_POLICY.ordinal())
                    .put("event.source", PolicyEngineConstants.PolicyType.TRAP.getName().equalsIgnoreCase(policy.getString("policy.type")) ? event.getString("event.source") : LOCAL_HOST)
                    , VisualizationConstants.VisualizationDataSource.POLICY.getName(), mappers, this.builder);

            // The result row keeps the matched rows as JSON under policy.trigger.value and shares
            // the trigger id with the event row.
            DatastoreConstants.write(new JsonObject().put("policy.trigger.id", id).put("severity", severity)
                    .put("policy.trigger.evaluation.window", event.getJsonObject("visualization.timeline").encode())
                    .put("policy.trigger.value", new JsonObject().put("result", this.records).encode())
                    .put("policy.trigger.policy.id", policy.getLong("id"))
                    .put("plugin.id", DatastoreConstants.PluginId.POLICY_RESULT.getName())
                    .put("event.timestamp", event.getLong("event.timestamp", DateTimeUtil.currentSeconds()))
                    .put("datastore.type", DatastoreConstants.DatastoreType.POLICY_RESULT.ordinal())
                    .put("event.source", PolicyEngineConstants.PolicyType.TRAP.getName().equalsIgnoreCase(policy.getString("policy.type")) ? event.getString("event.source") : LOCAL_HOST)
                    , VisualizationConstants.VisualizationDataSource.POLICY_RESULT.getName(), mappers, this.builder);

            // Announces the trigger with the cached trigger ticks merged in. event.source is empty
            // for non-trap policies.
            Bootstrap.vertx().eventBus()
                    .send("policy.notification", new JsonObject().put("policy.name", policy.getString("policy.name")).put("policy.type", policy.getString("policy.type")).put("policy.id", policy.getString("id")).put("severity", severity).put("event.timestamp", event.getLong("event.timestamp"))
                            .put(
                                    "event.source", PolicyEngineConstants.PolicyType.TRAP.getName().equalsIgnoreCase(policy.getString("policy.type")) ? event.getString("event.source") : "")
                            .mergeIn(EventPolicyCacheStore.getStore().getTriggerTicks(policy.getLong("id"))));

            // The first trigger with suppression enabled runs the actions once, marks the policy
            // as suppressed and schedules the job that re-enables it. While the mark is set, later
            // triggers skip their actions.
            if (policy.getString("policy.suppress.action", "no").equalsIgnoreCase("yes") && !disabledPolicyActionTriggers.contains(policy.getLong("id"))) {
                this.disabledPolicyActionTriggers.add(policy.getLong("id"));
                this.triggerAction(severity, policy, event, message, notificationContext);

                // policy.suppress.window is converted to seconds by unit: minute ×60, hour ×3600,
                // day ×86400, and any other unit is taken as seconds. Example: 2 hours gives 7200
                // s, so the job runs 7,200,000 ms from now.
                var window = policy.getLong("policy.suppress.window");

                if (policy.getString("policy.suppress.window.unit").equalsIgnoreCase("minute")) {
                    window *= 60;
                } else if (policy.getString("policy.suppress.window.unit").equalsIgnoreCase("hour")) {
                    window *= 3600;
                } else if (policy.getString("policy.suppress.window.unit").equalsIgnoreCase("day")) {
                    window *= 86400;
                }

                // The scheduled time text is split on spaces: the first token becomes the start
                // date and the second becomes the run time of the one-off job.
                final var dateTime = DateTimeUtil.getScheduledTimestamp(System.currentTimeMillis() + (window * 1000));

                // schedule a one-time job that re-enables the policy actions after the suppress window
                Bootstrap.configDBService().save("scheduler", new JsonObject().put("policy.id", policy.getLong("id")).put("scheduler.times", new JsonArray().add(dateTime.split(" ")[1])).put("scheduler.start.date", dateTime.split(" ")[0]).put("scheduler.job.type", JobScheduler.JobType.POLICY_ACTION_TRIGGER_DISABLE.getName()).put("scheduler.state", "yes").put("scheduler.timeline", "Once"),
                        "admin", "127.0.0.1", result -> {
                            if (result.succeeded()) {
                                // The job is scheduled only after the config store holds the saved
                                // item. The user notice is sent once the save succeeds.
                                SchedulerConfigStore.getStore().addItem(result.result()).onComplete(configStoreEvent -> {
                                    JobScheduler.scheduleCustomJob(SchedulerConfigStore.getStore().getItem(result.result()));
                                });
                                vertx.eventBus().send("user.notification", new JsonObject().put("status", "succeed").put("event.type", "policy.action").put("message", String.format("Policy %s suppressed by %s till %s", policy.getString("policy.name"), ("admin"), (dateTime))));
                            }
                        });

            }

            // Skipped while the policy is suppressed, including just after the branch above added
            // its id, so the actions run only once for that trigger.
            if (!this.disabledPolicyActionTriggers.contains(policy.getLong("id"))) {
                this.triggerAction(severity, policy, event.put("event.timestamp", event.getLong("event.timestamp")), message, notificationContext);
            }
        } else {
            if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("Policy: [%s], Not triggered. Reason: Policy Disabled", policy.getString("policy.name")));
            }
        }
    }

    /**
     * Runs a policy's actions for one severity: e-mail and SMS through the 'notification' address,
     * sound, integration channels and runbooks. Recipients, channels and runbooks are looked up
     * under the severity key, so a policy set up only for critical sends nothing for a warning.
     * notificationContext is shared: the e-mail step merges the policy into it and sets
     * policy.message and timestamp before the sound and channel steps read it.
     */
    private void triggerAction(final String severity, final JsonObject policy, final JsonObject event, final String message, final JsonObject notificationContext) {
        final var actions = policy.getJsonObject("policy.actions");
        if (actions != null && actions.containsKey(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName())
                && actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName()) != null
                && !actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName()).isEmpty()) {

            final var context = actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName());

            if (context.containsKey(Notification.NotificationType.EMAIL.getName())
                    && !context.getJsonObject(Notification.NotificationType.EMAIL.getName()).isEmpty()) {

                final Set<String> emailRecipients = new HashSet<>();
                final Set<String> smsRecipients = new HashSet<>();

                // Fills the two recipient sets from the recipient list configured for this
                // severity.
                PolicyEngineConstants.setRecipients(emailRecipients, smsRecipients, context.getJsonObject(Notification.NotificationType.EMAIL.getName()).getJsonArray(severity));

                if (!emailRecipients.isEmpty()) {
                    final var recipients = new JsonArray(new ArrayList<>(emailRecipients));
                    final String subject;

                    // Without a non-blank policy.title, the subject defaults to '<severity> -
                    // Policy $$$policy.name$$$ has been triggered', and the trap or event
                    // replacement fills in the placeholders.
                    if ("trap".equalsIgnoreCase(event.getString("event"))) {
                        subject = PolicyEngineConstants.replaceTrapPolicyPlaceholders(policy, notificationContext, policy.getString("policy.title") != null && !policy.getString("policy.title").trim().isEmpty() ? policy.getString("policy.title") : "$$$severity$$$ - Policy $$$policy.name$$$ has been triggered".replace("$$$severity$$$", severity), message, event);
                    } else {
                        subject = PolicyEngineConstants.replaceEventPolicyPlaceholders(policy, notificationContext, policy.getString("policy.title") != null && !policy.getString("policy.title").trim().isEmpty() ? policy.getString("policy.title") : "$$$severity$$$ - Policy $$$policy.name$$$ has been triggered".replace("$$$severity$$$", severity), message);
                    }

                    // Recipients, subject and severity are written onto the event, so the runbook
                    // requests built later from it carry them.
                    event.put("runbook.plugin.notification.email.recipients", recipients);
                    event.put("runbook.plugin.notification.email.subject", subject);
                    event.put("severity", severity.toLowerCase());

                    // Merging the policy supplies the name and type placeholders that the HTML
                    // template needs.
                    notificationContext.mergeIn(policy);
                    if (policy.containsKey("policy.message") && !policy.getString("policy.message").isEmpty()) {

                        notificationContext.put("policy.message", "trap".equalsIgnoreCase(event.getString("event")) ? PolicyEngineConstants.replaceTrapPolicyPlaceholders(policy, notificationContext, policy.getString("policy.message"), message, event) : PolicyEngineConstants.replaceEventPolicyPlaceholders(policy, notificationContext, policy.getString("policy.message"), message));

                    } else {
                        notificationContext.put("policy.message", message);
                    }


                    // The HTML body is the trap or event template with ${...} placeholders filled
                    // from notificationContext, which also gets event.source, message and a
                    // formatted timestamp here. A successful reply is stored as a notification
                    // worklog row.
                    vertx
                            .eventBus()
                            .request("notification",
                                    new JsonObject()
                                            .put(".reply", "yes")
                                            .put("notification.type", Notification.NotificationType.EMAIL.getName())
                                            .put("email.notification.attachment.disposition.type", "inline")
                                            .put("email.notification.attachment.type", ("image/png"))
                                            .put("email.notification.attachments", new JsonArray().add(severity.toLowerCase() + ".png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
                                            .put("email.notification.subject", subject)
                                            .put("email.notification.recipients", recipients)
                                            .put("email.notification.content", new StringSubstitutor(notificationContext
                                                    .put("event.source", event.getString("event.source", ""))
                                                    .put("message", message)
                                                    .put("timestamp", DateTimeUtil.timestamp(notificationContext.getLong("event.timestamp") * 1000L)).getMap()).replace(PolicyEngineConstants.PolicyType.TRAP.getName().equalsIgnoreCase(policy.getString("policy.type")) ? TRAP_NOTIFICATION_TEMPLATE : EVENT_NOTIFICATION_TEMPLATE)
                                                    .getBytes(StandardCharsets.UTF_8)),
                                    DELIVERY_OPTIONS,
                                    reply -> {
                                        try {
                                            if (reply.succeeded()) {
                                                // The matched rows are copied onto the event under
                                                // 'result' before the worklog row is written.
                                                writeTriggeredActionEvent(event.put("result", new JsonArray().addAll(this.records)), policy.getLong("id"), ((JsonObject) reply.result()
                                                        .body()).put("runbook.worklog.type", PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName()));
                                            }
                                        } catch (final Exception exception) {
                                            LOGGER.error(exception);
                                        }
                                    });
                    // In dev mode the same mail is also sent directly through
                    // Notification.sendEmail, in addition to the bus request above.
                    if (MotadataConfigUtil.devMode()) {
                        Notification.sendEmail(new JsonObject().put(".reply", "yes")
                                .put("notification.type", Notification.NotificationType.EMAIL.getName())
                                .put("email.notification.attachment.disposition.type", "inline")
                                .put("email.notification.attachment.type", ("image/png"))
                                .put("email.notification.attachments", new JsonArray().add(severity.toLowerCase() + ".png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
                                .put("email.notification.subject", subject)
                                .put("email.notification.recipients", recipients)
                                .put("email.notification.content", new StringSubstitutor(notificationContext.put("timestamp", DateTimeUtil.timestamp(notificationContext.getLong("event.timestamp") * 1000L)).getMap()).replace(PolicyEngineConstants.PolicyType.TRAP.getName().equalsIgnoreCase(policy.getString("policy.type")) ? TRAP_NOTIFICATION_TEMPLATE : EVENT_NOTIFICATION_TEMPLATE)
                                .getBytes(StandardCharsets.UTF_8)));
                    }
                }
                // The SMS text defaults to '<severity> - Policy <name>' followed by the condition
                // message on a new line when policy.message is blank.
                if (!smsRecipients.isEmpty()) {
                    final String formattedMessage;

                    if ("trap".equalsIgnoreCase(event.getString("event"))) {
                        formattedMessage = PolicyEngineConstants.replaceTrapPolicyPlaceholders(policy, notificationContext, policy.getString("policy.message") != null && !policy.getString("policy.message").trim().isEmpty() ? policy.getString("policy.message") : "$$$severity$$$ - Policy $$$policy.name$$$ \n $$$policy.message$$$", message, event);
                    } else {
                        formattedMessage = PolicyEngineConstants.replaceEventPolicyPlaceholders(policy, event, policy.getString("policy.message") != null && !policy.getString("policy.message").trim().isEmpty() ? policy.getString("policy.message") : "$$$severity$$$ - Policy $$$policy.name$$$ \n $$$policy.message$$$", message);
                    }

                    vertx.eventBus()
                            .request("notification", new JsonObject()
                                            .put(".reply", "yes")
                                            .put("notification.type", Notification.NotificationType.SMS.getName())
                                            .put("sms.notification.recipients", new JsonArray(new ArrayList<>(smsRecipients)))
                                            .put("sms.notification.message", formattedMessage),

                                    DELIVERY_OPTIONS,
                                    reply -> {
                                        try {
                                            if (reply.succeeded()) {
                                                writeTriggeredActionEvent(event.put("result", new JsonArray().addAll(this.records)), policy.getLong("id"), ((JsonObject) reply.result()
                                                        .body()).put("runbook.worklog.type", PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.getName()));
                                            }
                                        } catch (final Exception exception) {
                                            LOGGER.error(exception);
                                        }
                                    });
                }
            }
            // Sound plays only when the sound settings contain an entry for this severity.
            if (context.containsKey(Notification.NotificationType.SOUND.getName())
                    && !context.getJsonObject(Notification.NotificationType.SOUND.getName()).isEmpty()
                    && context.getJsonObject(Notification.NotificationType.SOUND.getName()).containsKey(severity)
            ) {
                Notification.playSound(new JsonObject().mergeIn(notificationContext));
            }

            // Channel recipients are grouped by the type of their integration, so one send goes
            // out per integration type. Entries whose integration is no longer in the store are
            // skipped.
            if (context.containsKey("channels") && context.getJsonObject("channels") != null && !context.getJsonObject("channels").isEmpty()) {
                final var channels = context.getJsonObject("channels");

                if (channels.containsKey(severity) && channels.getJsonArray(severity) != null && !channels.getJsonArray(severity).isEmpty()) {
                    if (policy.containsKey("policy.message") && !policy.getString("policy.message").isEmpty()) {
                        notificationContext.put("policy.message", "trap".equalsIgnoreCase(event.getString("event")) ? PolicyEngineConstants.replaceTrapPolicyPlaceholders(policy, notificationContext, policy.getString("policy.message"), message, event) : PolicyEngineConstants.replaceEventPolicyPlaceholders(policy, notificationContext, policy.getString("policy.message"), message));

                    } else {
                        notificationContext.put("policy.message", message);
                    }

                    final var recipient = channels.getJsonArray(severity);
                    Map<String, Set<String>> notifications = new HashMap<>();
                    for (int i = 0; i < recipient.size(); i++) {
                        final var item = recipient.getJsonObject(i);
                        final var config = IntegrationConfigStore.getStore().getItem(item.getLong("integration"));
                        if (config != null) {
                            notifications.computeIfAbsent(config.getString("integration.type"), key -> new HashSet<>()).add(item.getString("id"));
                        }
                    }
                    notifications.forEach((key, value) -> {
                        if (!value.isEmpty()) {
                            var triggerValue = "";
                            // trigger.condition is blank for availability policies and for CLEAR.
                            // Otherwise it reads 'metric value (<operator literal>)' in lower
                            // case.
                            if (!policy.getString("policy.type").equalsIgnoreCase(PolicyEngineConstants.PolicyType.AVAILABILITY.getName()) && !severity.equalsIgnoreCase(GlobalConstants.Severity.CLEAR.name())) {
                                triggerValue = String.format("metric value (%s)", PolicyEngineConstants.toOperatorLiteral(policy.getJsonObject("policy.context").getString("operator")).toLowerCase());
                            }
                            Notification.send(new JsonObject().mergeIn(notificationContext)
                                    .put("notification.type", key)
                                    .put("channels", new JsonArray(new ArrayList<>(value)))
                                    .put("channel.notification.content", new StringSubstitutor(new JsonObject().mergeIn(policy)
                                            .mergeIn(notificationContext).put("timestamp", DateTimeUtil.timestamp(notificationContext.getLong("event.timestamp") * 1000L))
                                            .put("event.source", event.getString("event.source", ""))
                                            .put("trigger.condition", triggerValue)
                                            .getMap()).replace(Notification.getChannelNotificationTemplate(policy.getString("policy.type"), key, false))));
                        }
                    });
                }
            }
        }

        // Each runbook set up for the severity gets its own request, built from the current event.
        if (actions != null && actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()) != null
                && !actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).isEmpty()) {
            if (actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).containsKey(severity)
                    && !actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).getJsonArray(severity).isEmpty()) {
                final var contexts = actions.getJsonObject(PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.getName()).getJsonArray(severity);

                for (int i = 0; i < contexts.size(); i++) {
                    vertx.eventBus().send("runbook", getContext(contexts.getJsonObject(i).getLong("id"), event, policy));
                }
            }
        }
    }

    /**
     * Builds a runbook request from a copy of the event plus the runbook id, reply flag, policy
     * id, policy name and admin user. It then removes the e-mail recipient and subject keys from
     * the original event, not from the copy, so only copies made before that removal carry them.
     */
    private JsonObject getContext(final long id, final JsonObject context, final JsonObject policy) {
        final var notificationContext = new JsonObject().mergeIn(context)
                .put("id", CommonUtil.getLong(id))
                .put(".reply", "yes")
                .put("policy.id", policy.getLong("id"))
                .put("policy.name", policy.getString("policy.name"))
                .put("user.name", "admin");

        if (context.containsKey("runbook.plugin.notification.email.recipients")) {
            context.remove("runbook.plugin.notification.email.recipients");
            context.remove("runbook.plugin.notification.email.subject");
        }
        return notificationContext;
    }

    /**
     * Writes one worklog row for an action reply. For runbook replies, the first reply context
     * supplies the result text and status. For notifications, the result is the reply's recipients
     * list. Status defaults to 'fail' when absent, and the result and error are cut to 1,000,000
     * characters.
     */
    private void writeTriggeredActionEvent(final JsonObject event, final long id, final JsonObject context) {
        String response = "";
        try {


            if (PolicyEngineConstants.PolicyTriggerActionType.valueOfName(context.getString("runbook.worklog.type")) == PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK) {
                final var reply = (context.containsKey("event.reply.contexts") && !context.getJsonArray("event.reply.contexts").isEmpty()) ? context.getJsonArray("event.reply.contexts").getJsonObject(0) : null;
                if (reply != null && !reply.isEmpty()) {

                    if (reply.containsKey("result")) {
                        response = CommonUtil.getString(reply.getValue("result"));
                    }
                    context.put("status", reply.getValue("status"));
                }

                // The worklog type is stored as the enum ordinal, replacing the name set by the
                // caller.
                context.put("runbook.worklog.type", PolicyEngineConstants.PolicyTriggerActionType.RUNBOOK.ordinal());
            } else {

                response = CommonUtil.getString(context.getJsonArray("recipients"));
                context.put("runbook.worklog.type", PolicyEngineConstants.PolicyTriggerActionType.NOTIFICATION.ordinal());
            }

            final var error = context.getString("error");

            // Trap events keep their own event.source, and all other events use LOCAL_HOST.
            DatastoreConstants.write(new JsonObject().put("runbook.worklog.status", context.getValue("status", "fail")).put("runbook.worklog.result", (response.length() > 1000000) ? response.substring(0, 1000000) : response).put("runbook.worklog.id", context.containsKey("id") ? context.getLong("id") : 0L).put("runbook.worklog.type", context.getValue("runbook.worklog.type")).put("policy.id", id).put("object.id", 0).put("plugin.id", DatastoreConstants.PluginId.RUNBOOK_WORKLOG.getName())
                            .put("event.timestamp", event.getLong("event.timestamp")).put("datastore.type", DatastoreConstants.DatastoreType.RUNBOOK_WORKLOG.ordinal()).put("user.name", "admin").put("runbook.worklog.error", (error != null) ? ((error.length() > 1000000) ? error.substring(0, 1000000) : error) : "")
                            .put("event.source", "trap".equalsIgnoreCase(event.getString("event")) ? event.getString("event.source") : LOCAL_HOST), VisualizationConstants.VisualizationDataSource.RUNBOOK_WORKLOG.getName(), this.mappers, this.builder);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }


    /**
     * Turns a RANGE threshold such as '10#20' into ['10', '20'] in place; trigger reads these as
     * the low and high bounds. Other operators pass through unchanged. The value must contain '#',
     * or value[1] throws.
     */
    private JsonObject enrich(final JsonObject policy) {
        final var context = policy.getJsonObject("policy.context");
        if (PolicyEngineConstants.Operator.RANGE.getName().equalsIgnoreCase(context.getString("operator"))) {
            final var value = context.getString("value").split("#");
            context.put("value", (new JsonArray().add(value[0]).add(value[1])));
        }
        return policy;
    }

    /**
     * Hands shutdown to the event engine, which completes the promise.
     */
    @Override
    public void stop(Promise<Void> promise) throws Exception {
        this.eventEngine.stop(this.vertx, promise);
    }
}
