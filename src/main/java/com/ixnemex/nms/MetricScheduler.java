/*
 * Every ten seconds a timer asks the metric cache store to fill a shared list with the ids of
 * metrics to poll. For each id it loads the metric, its object and its credential profile, and
 * flattens their nested context objects into one JSON event. That event then passes a chain of
 * checks: business hour, rediscover plugins with no instances, a down object with discoverable
 * instances, port status, invalid SNMP OIDs and cached object status. Metrics that pass go to the
 * "router" address with the credential merged in; those that fail publish a "metric.poll.response"
 * with an abort, a failure or synthetic Unreachable results. A local consumer on
 * "metric.poll.schedule" handles manual polls by adding an object's enabled, non-inline metrics to
 * the metric cache store at the minimum interval.
 */
package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.BusinessHourConfigStore;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.MetricCacheStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.NetworkServiceCacheStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.SNMPTemplateOIDGroupCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Metric Scheduler.
 * <p>
 * Verticle that periodically picks the metrics due for polling, prepares their poll context
 * and routes them, and handles manual poll requests for an object.
 */
public class MetricScheduler extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(MetricScheduler.class, "nms", "Metric Scheduler");

    /**
     * Interval in seconds, used for the timer period (10 * 1000 = 10,000 ms) and passed to the
     * metric cache store both when collecting due metrics and when adding manually polled ones.
     */
    private static final int MINIMUM_POLLING_INTERVAL = 10;
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday (1) maps to index 0 and Saturday (7) to index
     * 6; the names must match the day keys of a business hour context.
     */
    private static final JsonArray DAYS = new JsonArray(Arrays.asList("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"));
    /**
     * Read once when the class loads, so a later change to the setting is not seen until restart;
     * when true it turns off the synthetic Unreachable results for down objects, unless dev mode
     * is on.
     */
    private static final boolean CORRELATION_ENABLED = MotadataConfigUtil.correlationEnabled();
    /**
     * Reused on every tick rather than reallocated; it is touched only inside the timer handler,
     * which Vert.x runs on this verticle's context.
     */
    private final List<Long> metrics = new ArrayList<>();

    /**
     * Starts the polling timer and the manual poll consumer.
     */
    public void start(Promise<Void> promise) throws Exception {

        vertx.setPeriodic(MINIMUM_POLLING_INTERVAL * 1000L, timerId -> {

            // Cleared first so that ids collected on the previous tick are not processed again.
            metrics.clear();

            // The list is handed to the store to be filled; only the ids it ends up holding are
            // processed below.
            MetricCacheStore.getStore().updateMetricInterval(MINIMUM_POLLING_INTERVAL, metrics);

            if (!metrics.isEmpty()) {

                // Taken once per tick, so every metric polled in the same tick carries the same
                // event.timestamp.
                long timestamp = DateTimeUtil.currentSeconds();

                for (Long metricId : metrics) {

                    // Each metric is handled in its own try, so one bad metric is logged and the
                    // loop moves on to the next id.
                    try {

                        // A null here means the id is no longer configured; the else branch at the
                        // bottom only logs it at debug level.
                        final JsonObject metric = MetricConfigStore.getStore().getItem(metricId);

                        if (metric != null) {

                            JsonObject object = ObjectConfigStore.getStore().getItem(metric.getLong("metric.object"));

                            if (object != null) {

                                // The profile id is unboxed to long here; if the object has no
                                // such key, the resulting exception is caught and logged by the
                                // per-metric catch.
                                if (validBusinessHour(object.getLong("object.business.hour.profile"))) {

                                    // A metric without a credential profile reference is never
                                    // polled; it is only logged as a warning.
                                    if (metric.containsKey("metric.credential.profile")) {

                                        final JsonObject credential = CredentialProfileConfigStore.getStore().getItem(metric.getLong("metric.credential.profile"));

                                        if (credential != null) {

                                            // Both ids are removed so that merging the object into
                                            // the metric, and later the credential into the
                                            // metric, cannot overwrite the metric's own id, which
                                            // is set explicitly to metricId further down.
                                            object.remove("id");

                                            credential.remove("id");

                                            // The nested context is lifted to top-level keys
                                            // before the object is merged into the metric, so
                                            // plugins see flat keys; the nested key is dropped so
                                            // it is not carried along.
                                            if (object.containsKey("object.context")) {

                                                object.mergeIn(object.getJsonObject("object.context"));

                                                object.remove("object.context");
                                            }

                                            if (credential.containsKey("credential.profile.context")) {

                                                credential.mergeIn(credential.getJsonObject("credential.profile.context"));

                                                credential.remove("credential.profile.context");
                                            }

                                            // Object keys overwrite metric keys of the same name
                                            // here, but the metric's own context is flattened
                                            // afterwards, so a key in metric.context wins over the
                                            // same key from the object.
                                            metric.mergeIn(object);

                                            if (metric.containsKey("metric.context")) {

                                                metric.mergeIn(metric.getJsonObject("metric.context"));

                                                metric.remove("metric.context");
                                            }

                                            // Only cloud objects that already have a recorded poll
                                            // timestamp get this extra entry.
                                            if (object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName()) &&
                                                    !MetricCacheStore.getStore().getMetricPollTimestamps(metric.getLong("metric.object")).isEmpty()) {

                                                // Cloud types other than AWS and Azure get an entry
                                                // keyed by the plugin id as a string (plugin id 7
                                                // gives key "7") holding the polling time and the
                                                // object's last poll time from the cache store.
                                                if(!object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.AWS_CLOUD.getName()) &&
                                                        !object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.AZURE_CLOUD.getName())) {

                                                    metric.put(CommonUtil.getString(metric.getValue("plugin.id")), new JsonObject()
                                                            .put("metric.polling.time", metric.getInteger("metric.polling.time"))
                                                            .put("last.poll.time", MetricCacheStore.getStore().
                                                                    getMetricPollTimestamps(metric.getLong("metric.object"))
                                                                    .getLong("event.timestamp")));
                                                }
                                            }

                                            // The group id is removed from the metric and used to
                                            // look up the SNMP OID group, whose fields are merged
                                            // in.
                                            if (metric.containsKey("oid.group.id")) {

                                                metric.mergeIn(SNMPTemplateOIDGroupCacheStore.getStore().getItem(CommonUtil.getString(metric.remove("oid.group.id"))));

                                                // For tabular groups, oid.group.parent.oid first
                                                // holds a key of oid.group.oids and is replaced by
                                                // the value mapped to that key.
                                                if (metric.getString("oid.group.type").equalsIgnoreCase(NMSConstants.OIDGroupType.TABULAR.getName()) &&
                                                        metric.containsKey("oid.group.parent.oid")) {

                                                    metric.put("oid.group.parent.oid", metric.getJsonObject("oid.group.oids")
                                                            .getString(metric.getString("oid.group.parent.oid")));
                                                }
                                            }

                                            // A fresh event id is assigned on every tick, so each
                                            // scheduled poll is tracked as its own event.
                                            final long eventId = CommonUtil.newEventId();

                                            metric.put("event.id", eventId).put("id", metricId);

                                            // The event is registered as queued under user "admin"
                                            // before any validity check runs, so metrics rejected
                                            // below also have an event recorded.
                                            vertx.eventBus().send("event.add", new JsonObject().put("event.id", eventId)
                                                    .put("event.type", "metric.poll").put("event.state", "queued")
                                                    .put("user.name", "admin").put("event.context", metric));

                                            // Cleared by any check that rejects the metric; only a
                                            // metric still valid at the end is sent to the router.
                                            boolean valid = true;

                                            // Rediscover-job plugins need at least one entry in
                                            // "objects"; without any, the poll is aborted with
                                            // error MD022 and is not routed.
                                            if (NMSConstants.REDISCOVER_JOB_METRIC_PLUGINS.contains(metric.getString("metric.plugin")) && (metric.getJsonArray("objects") == null || metric.getJsonArray("objects").isEmpty())) {

                                                valid = false;

                                                metric.put("event.timestamp", timestamp);

                                                metric.put("remote.event.processor.uuid", Bootstrap.getRegistrationId());

                                                vertx.eventBus().publish("metric.poll.response", metric.put("status", "abort")
                                                        .put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("error.code", "MD022")
                                                                .put("message", String.format("Metric polling aborted, No valid %s (s) found", metric.getString("metric.name")))))
                                                        .put("error.code", "MD022").put("message", String.format("Metric polling aborted, No valid %s (s) found", metric.getString("metric.name"))));
                                            }

                                            // Taken when the object's cached status is Down and
                                            // either dev mode is on, or the metric lists instances
                                            // for a discoverable plugin while correlation is off.
                                            // The metric is not polled and every instance is
                                            // reported as Unreachable instead.
                                            if (((metric.containsKey("objects") && NMSConstants.DISCOVERABLE_INSTANCES.containsKey(metric.getString("metric.plugin"))
                                                    && !CORRELATION_ENABLED) || MotadataConfigUtil.devMode()) && "Down".equalsIgnoreCase(ObjectStatusCacheStore.getStore().getItem(metric.getLong("metric.object")))) {

                                                valid = false;

                                                final JsonArray objects = metric.getJsonArray("objects");

                                                // One result entry per instance, keyed by the
                                                // plugin's instance field name from
                                                // DISCOVERABLE_INSTANCES.
                                                final JsonArray items = new JsonArray();

                                                final String instance = NMSConstants.DISCOVERABLE_INSTANCES.get(metric.getString("metric.plugin"));

                                                // If there are no instances (possible in dev mode),
                                                // the metric is still skipped but nothing is
                                                // published.
                                                if (objects != null && !objects.isEmpty()) {

                                                    for (int j = 0; j < objects.size(); j++) {

                                                        final JsonObject item = new JsonObject();

                                                        final JsonObject entry = objects.getJsonObject(j);

                                                        // SNMP interface instances are identified by
                                                        // interface index; other plugins use object.name
                                                        // when present, otherwise the instance field itself.
                                                        if(metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName())){
                                                            item.put(instance, entry.getString("interface.index"));
                                                        }else {
                                                            if(entry.containsKey("object.name")){
                                                                item.put(instance, entry.getString("object.name"));
                                                            }else{
                                                                item.put(instance, entry.getString(instance));
                                                            }
                                                        }

                                                        if (metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.NETWORK_SERVICE.getName())) {

                                                            // The port is taken from the text before the first
                                                            // "(" in object.name; for example "443 (https)"
                                                            // gives "443", which becomes 443.
                                                            item.put("port", CommonUtil.getInteger(entry.getString("object.name").split("\\(")[0].trim()));
                                                        }

                                                        item.put("status", "Unreachable");

                                                        items.add(item);
                                                    }

                                                    // Published as a succeeded poll with a new
                                                    // timestamp, so consumers treat the Unreachable
                                                    // instances as a real poll result.
                                                    vertx.eventBus().publish("metric.poll.response", metric.put("status", "succeed").put("event.type", "metric.poll")
                                                            .put("event.timestamp", DateTimeUtil.currentSeconds()).put("result", new JsonObject().put(NMSConstants.DISCOVERABLE_INSTANCES.get(metric.getString("metric.plugin")), items)));
                                                }
                                            }

                                            if (valid) {

                                                metric.put("event.timestamp", timestamp);

                                                // The port check is skipped for the availability,
                                                // object status and network service plugins, and
                                                // applies only to types that require it and to
                                                // metrics with a port.
                                                if (!metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.AVAILABILITY.getName()) &&
                                                        !metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.OBJECT_STATUS.getName()) &&
                                                        !metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.NETWORK_SERVICE.getName()) &&
                                                        NMSConstants.portCheckRequire(NMSConstants.Type.valueOfName(metric.getString("metric.type"))) && metric.containsKey("port")) {

                                                    // Uses the cached network service status for this
                                                    // object and port.
                                                    final String status = NetworkServiceCacheStore.getStore().getItem(metric.getLong("metric.object"), metric.getInteger("port"));

                                                    // An unknown status (null) or "Up" lets the poll go
                                                    // ahead; any other status leads to the MD002 failure
                                                    // in the else branch below.
                                                    valid = status == null || status.equalsIgnoreCase("Up");
                                                }

                                                if (valid) {

                                                    metric.put("event.timestamp", timestamp);

                                                    // Scalar SNMP metrics drop OIDs already marked
                                                    // invalid before polling.
                                                    if (metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_SCALAR_METRIC.getName()) &&
                                                            metric.getJsonArray("invalid.oids") != null) {

                                                        // An explicit iterator is used because removing
                                                        // entries while looping with for-each would throw
                                                        // ConcurrentModificationException.
                                                        final Iterator<Map.Entry<String, Object>> iterator = metric.getJsonObject("oid.group.oids").iterator();

                                                        while (iterator.hasNext()) {

                                                            final String oid = iterator.next().getKey();

                                                            if (metric.getJsonArray("invalid.oids").contains(oid)) {

                                                                iterator.remove();
                                                            }
                                                        }

                                                        // If every OID was invalid there is nothing left to
                                                        // poll, so a failure with MD088 is published
                                                        // instead.
                                                        if (metric.getJsonObject("oid.group.oids").isEmpty()) {

                                                            valid = false;

                                                            final String reason = "Invalid SNMP OID group.";

                                                            LOGGER.warn(String.format("metric %s of object %s could not be scheduled to poll, reason: %s ...",
                                                                    metric.getString("metric.name"), object.getString("object.name"), reason));

                                                            vertx.eventBus().publish("metric.poll.response", metric.put("status", "fail")
                                                                    .put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("error.code", "MD088")
                                                                            .put("message", reason))).put("error.code", "MD088").put("message", String.format("Metric polling failed. Possible reason: %s", reason)));
                                                        }
                                                    }

                                                    if (valid) {

                                                        metric.put("event.timestamp", timestamp);

                                                        // Network-category metrics get an SNMP check timeout
                                                        // chosen from the metric's timeout value type.
                                                        if (metric.getString("metric.category").equalsIgnoreCase(NMSConstants.Category.NETWORK.getName())) {

                                                            metric.put("snmp.check.timeout.seconds", NMSConstants.getSNMPCheckTimeoutSeconds(NMSConstants.MetricTimeoutValueType.valueOfName(NMSConstants.getMetricTimeoutValueType(metric))));
                                                        }

                                                        // A null status skips the switch entirely, leaving
                                                        // the metric valid.
                                                        final String status = ObjectStatusCacheStore.getStore().getItem(metric.getLong("metric.object"));

                                                        if (status != null) {

                                                            // Availability and object status metrics, and any
                                                            // metric of a service-check object, are handled
                                                            // differently in the switch below.
                                                            final boolean availabilityGroup = metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.AVAILABILITY.getName()) ||
                                                                    metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.OBJECT_STATUS.getName()) ||
                                                                    object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName());

                                                            if (CommonUtil.traceEnabled()) {

                                                                LOGGER.trace(String.format("object : %s with status : %s ", object.getString("object.name"), status));
                                                            }

                                                            switch (status) {

                                                                // Disabled or maintenance objects are never polled;
                                                                // for availability-group metrics the cached status
                                                                // is rewritten with this tick's timestamp.
                                                                case "Disable", "Maintenance" ->{

                                                                    valid = false;

                                                                    if (availabilityGroup) {

                                                                        metric.put("remote.event.processor.uuid", Bootstrap.getRegistrationId());

                                                                        ObjectStatusCacheStore.getStore().updateItem(metric.getLong("metric.object"), status, timestamp);
                                                                    }
                                                                }

                                                                // Unreachable objects are skipped, except
                                                                // service-check objects, which are still polled.
                                                                case "Unreachable" ->{

                                                                    valid = false;

                                                                    if(object.getString("object.category").equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName())){

                                                                        valid = true;

                                                                    }else {

                                                                        // Non-service-check availability metrics refresh the
                                                                        // cached Unreachable status with this tick's
                                                                        // timestamp instead of polling.
                                                                        if (availabilityGroup) {

                                                                            metric.put("remote.event.processor.uuid", Bootstrap.getRegistrationId());

                                                                            ObjectStatusCacheStore.getStore().updateItem(metric.getLong("metric.object"), status, timestamp);
                                                                        }
                                                                    }
                                                                }

                                                                // Only availability-group metrics are polled for a
                                                                // Down object; all others are skipped.
                                                                case "Down" ->{

                                                                    if (!availabilityGroup) {

                                                                        valid = false;

                                                                        // For skipped metrics with instances, instance
                                                                        // entries whose key contains "~" are updated. Since
                                                                        // status is "Down" in this case, each of them is set
                                                                        // to Unreachable.
                                                                        if (metric.containsKey("objects") && !metric.getJsonArray("objects").isEmpty()) {

                                                                            final Map<String, String> items = ObjectStatusCacheStore.getStore().getInstanceItems(metric.getLong("metric.object"), false);

                                                                            if (items != null) {

                                                                                for (final Map.Entry<String, String> entry : items.entrySet()) {

                                                                                    if (entry.getKey().contains("~")) {

                                                                                        ObjectStatusCacheStore.getStore().updateItem(metric.getLong("metric.object"), entry.getKey(), status.equalsIgnoreCase("Down") ? "Unreachable" : entry.getValue(), timestamp);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }

                                                                // Any other status, such as "Up", leaves the metric
                                                                // valid.
                                                                default -> {
                                                                }
                                                            }
                                                        }

                                                        if (valid) {

                                                            // The credential is deep-merged last, so its keys
                                                            // overwrite metric keys of the same name; send
                                                            // delivers it to a single "router" consumer.
                                                            vertx.eventBus().send("router", metric.put("event.type", "metric.poll").mergeIn(credential, true));

                                                            if (CommonUtil.debugEnabled()) {

                                                                LOGGER.debug(String.format("metric %s of object %s is scheduled to poll", metric.getString("metric.name"), metric.getString("object.name")));
                                                            }
                                                        }
                                                    }
                                                } else {

                                                    // The %s is filled with the metric's port; for port
                                                    // 22 the message reads "Connection to port 22
                                                    // failed".
                                                    final String reason = "Connection to port %s failed";

                                                    LOGGER.warn(String.format("metric %s of object %s could not be scheduled to poll, reason: %s ...",
                                                            metric.getString("metric.name"), object.getString("object.name"), String.format(reason, metric.getInteger("port"))));

                                                    // Published as a failure with error MD002, so the
                                                    // metric is reported without being polled.
                                                    vertx.eventBus().publish("metric.poll.response", metric.put("status", "fail")
                                                            .put("errors", new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("error.code", "MD002")
                                                                    .put("message", String.format(reason, metric.getInteger("port"))))).put("error.code", "MD002").put("message", String.format(reason, metric.getInteger("port"))));
                                                }
                                            }
                                        } else {

                                            // The metric references a credential profile id that
                                            // the store does not hold.
                                            LOGGER.warn(String.format("metric %s of object %s could not be scheduled to poll, no valid credential profile found in the store...", metric.getString("metric.name"), object.getString("object.name")));
                                        }
                                    } else {

                                        LOGGER.warn(String.format("metric %s of object %s could not be scheduled to poll, no valid credential profile found...", metric.getString("metric.name"), object.getString("object.name")));
                                    }
                                } else {

                                    // Outside the configured hours the metric is skipped silently
                                    // apart from this warning; it is neither routed nor reported.
                                    LOGGER.warn(String.format("metric %s of object %s skipped to poll, business hour is not valid...", metric.getString("metric.name"), object.getString("object.name")));
                                }
                            } else {

                                LOGGER.debug(String.format("object %s removed from scheduler...", metric.getLong("metric.object")));
                            }
                        } else {

                            LOGGER.debug(String.format("metric %s removed from scheduler...", metricId));
                        }
                    } catch (Exception exception) {

                        // Any exception, including a missing key being unboxed or a null string
                        // being compared, ends processing of this metric only.
                        LOGGER.error(exception);
                    }
                }
            }
        });

        // Registered as a local consumer, so only senders in this Vert.x instance reach it; the
        // body must be the object id as a Long, or the cast throws.
        vertx.eventBus().localConsumer("metric.poll.schedule", (Message<Object> message) -> {

            LOGGER.info(String.format("manual poll event received for object %s", ObjectConfigStore.getStore().getObjectName(((Long) message.body()))));

            // Metrics with INLINE discovery or a state other than ENABLE are filtered out,
            // comparing against the enum names case-insensitively; each remaining metric is added
            // to the cache store at the minimum interval.
            MetricConfigStore.getStore().getItemsByObject((Long) message.body()).stream().filter(metric ->
                    !(metric.getString("metric.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.INLINE.name())) &&
                            metric.getString("metric.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())).forEach(metric -> MetricCacheStore.getStore().addMetric(metric.getLong("id"), MINIMUM_POLLING_INTERVAL));
        });

        // Completed right away, without waiting for the consumer registration to finish.
        promise.complete();
    }

    /**
     * Returns true for the default profile id. Otherwise it returns true only when the current
     * hour, in the JVM default time zone, is listed for today's day name in the profile's context.
     * Example: Monday at 14:35 gives DAY_OF_WEEK 2, so index 1, "Monday", and hour 14, which is
     * valid only if the Monday array contains 14. A missing profile, context or day, or an empty
     * day array, gives false.
     */
    private boolean validBusinessHour(final long businessHourId) {

        boolean valid = false;

        try {

            // Objects with the default profile id are polled at any time of day.
            if (businessHourId == GlobalConstants.DEFAULT_ID) {

                valid = true;
            } else {

                final JsonObject businessHour = BusinessHourConfigStore.getStore().getItem(businessHourId);

                // One Calendar instance is read for both the day and the hour, so the two values
                // come from the same moment.
                final Calendar calendar = Calendar.getInstance();

                if (businessHour != null && businessHour.containsKey("business.hour.context")) {

                    final JsonArray hours = businessHour.getJsonObject("business.hour.context").getJsonArray(DAYS.getString(calendar.get(Calendar.DAY_OF_WEEK) - 1));

                    if (hours != null && !hours.isEmpty()) {

                        for (int index = 0; index < hours.size(); index++) {

                            // Entries are whole hours from 0 to 23, so one entry covers the full
                            // hour, from 14:00 to 14:59 for the value 14.
                            if (calendar.get(Calendar.HOUR_OF_DAY) == hours.getInteger(index)) {

                                valid = true;

                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {

            // Any failure, such as a non-integer hour entry, is logged and leaves the result
            // false, so the metric is skipped for this tick.
            LOGGER.error(exception);
        }
        return valid;
    }
}
