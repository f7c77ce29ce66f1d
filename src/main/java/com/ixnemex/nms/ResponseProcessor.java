/*
 * Receives the replies that come back from discovery, metric polling, rediscovery and topology
 * runs, and decides what each reply changes and where it goes next. Each consumer first stamps or
 * closes the originating event through EventBusConstants. It then updates the shared singleton
 * cache stores: object status, discovery progress, scheduler events and counters, agent heartbeat
 * and metric poll times. Finally it forwards work to other addresses such as metric.enricher,
 * metric.policy, object.provision, user.notification and the UI notification topics. The private
 * helpers are shared across handlers: the two send methods feed the enricher, syncMetricContext
 * writes plugin context changes back to the config database, and updateSchedulerProgress closes
 * out scheduled rediscovery runs.
 */
package com.ixnemex.nms;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.plugin.PluginEngineConstants;
import com.ixnemex.runbook.Runbook;
import com.ixnemex.store.AgentCacheStore;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.ApplicationMapperConfigStore;
import com.ixnemex.store.DiscoveryCacheStore;
import com.ixnemex.store.MetricCacheStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.NetworkServiceCacheStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectManagerCacheStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.RunbookPluginConfigStore;
import com.ixnemex.store.SchedulerCacheStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.SystemProcessConfigStore;
import com.ixnemex.store.SystemServiceConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.PortUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps no per-instance state apart from the inherited vertx handle. Everything a handler learns
 * is written to the singleton stores or carried on the message body, which the handlers mutate in
 * place before forwarding it.
 */
public class ResponseProcessor extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(ResponseProcessor.class, "nms", "Response Processor");

    /**
     * Five minutes expressed in milliseconds (5 * 60 * 1000 = 300000). Only the ping runbook
     * request in probeObjectStatus uses these options; every other send here relies on the event
     * bus default timeout.
     */
    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(5 * 60 * 1000L);

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        // Discovery replies take one of two routes, chosen by id. The placeholder DUMMY_ID marks
        // an auto-provision probe. Any other id is a manual discovery run tracked in
        // DiscoveryCacheStore.
        vertx.eventBus().localConsumer("discovery.response").handler(message -> {

            try {

                JsonObject response = (JsonObject) message.body();

                // The event log entry is stamped only when the reply names this node's
                // registration id as its remote processor. Replies that carry another processor's
                // uuid, or none, skip the stamp.
                if (response.getString("remote.event.processor.uuid") != null && response.getString("remote.event.processor.uuid").equalsIgnoreCase(Bootstrap.getRegistrationId())) {
                    EventBusConstants.updateEvent(response.getLong("event.id"), String.format("Response received at %s", DateTimeUtil.timestamp()));
                }

                // id is compared with equals just below, so a reply without an id throws a
                // NullPointerException, which the catch at the bottom logs.
                final Long id = response.getLong("id");

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("discovery progress event: %s", CommonUtil.removeSensitiveFields(response, true).encodePrettily()));
                }

                if (id.equals(GlobalConstants.DUMMY_ID)) { // AutoProvision

                    Integer progress = response.getInteger("discovery.progress");

                    // Intermediate successful updates are dropped; only the final update or any
                    // non-succeed status continues. For example, progress 40 with status succeed
                    // returns here, while progress 40 with status fail goes on and is reported.
                    if (progress != 100 && response.getString("status").equalsIgnoreCase("succeed")) {
                        return;
                    }

                    // The event is completed before branching, so both the success and the failure
                    // outcome close it exactly here.
                    EventBusConstants.complete(response);

                    if (response.getString("status").equalsIgnoreCase("succeed")) {

                        // Loads the metrics already configured on the target monitor. If one of
                        // them has a metric.type equal to the discovered object.type, that metric
                        // already exists and provisioning is refused.
                        JsonArray metrics = MetricConfigStore.getStore().getItemsByObjectId(response.getLong("metric.object"));

                        boolean unprovisioned = true;

                        for (int i = 0; i < metrics.size(); i++) {
                            if (metrics.getJsonObject(i).getString("metric.type").equalsIgnoreCase(response.getString("object.type"))) {
                                unprovisioned = false;
                                // The put calls mutate response itself. The user.notification sent
                                // below therefore also carries status fail, and its message
                                // replaces this one.
                                EventBusConstants.publish("ui.notification.app.discovery.progress", response.put("status", "fail").put("message", String.format("Failed to provision metric %s of monitor %s, Possible reason: %s", response.getString("object.type"), response.getString("object.name"), "already provisioned")));
                                break;
                            }
                        }

                        if (unprovisioned) {
                            // Forwards the raw message body, which is the same JsonObject instance
                            // as response. Nothing on this path has modified it, so
                            // object.provision receives the reply as it arrived.
                            vertx.eventBus().send("object.provision", message.body());
                        } else {
                            vertx.eventBus().send("user.notification", response.put("status", "fail").put("message", String.format("Failed to discover %s on %s, Possible reason: %s", response.getString("metric.type"), response.getString("object.target"), response.getString("message"))));
                        }

                    } else {

                        // On failure the user notification reuses the reply's own status and
                        // message. The same object is then published to the originating session so
                        // the UI progress view sees the failure.
                        vertx.eventBus().send("user.notification", response.put("message", String.format("Failed to discover %s on %s, Possible reason: %s", response.getString("metric.type"), response.getString("object.target"), response.getString("message"))));

                        EventBusConstants.publish(response.getString("session-id"), "ui.notification.app.discovery.progress", response);
                    }

                    // Only the final update (progress 100) reaches the rediscovery scheduler
                    // consumer registered further down. That consumer ignores it unless status is
                    // succeed and event.scheduler is present.
                    if (progress == 100) {
                        vertx.eventBus().send("rediscover.scheduler.update", response);
                    }

                } else {

                    // Manual discovery replies count only while the discovery cache still reports
                    // the run as active. Otherwise the else branch just completes the event.
                    if (DiscoveryCacheStore.getStore().discoveryRunning(id)) { // Manual Discovery

                        // Every progress update, including intermediate ones, is broadcast and
                        // recorded before the terminal check. The UI progress feed and the stored
                        // event history therefore see all steps.
                        EventBusConstants.publish("ui.notification.object.discovery.progress", response);

                        DiscoveryCacheStore.getStore().addDiscoveryProgressEvent(id, response);

                        Integer progress = response.getInteger("discovery.progress");

                        // An object is finished either when it reaches progress 100 or when it
                        // fails at any progress value. Only then is it counted as discovered or
                        // failed.
                        if (progress == 100 || !response.getString("status").equalsIgnoreCase("succeed")) {

                            EventBusConstants.complete(response);

                            if (response.getString("status").equalsIgnoreCase("succeed")) {
                                DiscoveryCacheStore.getStore().addDiscoveredObject(id, response);
                            } else {
                                DiscoveryCacheStore.getStore().addFailedObject(id, response);
                            }

                            // progress is overwritten with the whole run's progress as computed by
                            // the cache store. The check at the end of this block therefore tests
                            // the run, not this single object.
                            progress = DiscoveryCacheStore.getStore().updateDiscoveryProgress(id);

                            // The statistics object is tagged with the discovery id before
                            // publishing, so UI listeners can tell concurrent runs apart.
                            final JsonObject discoveryStatistics = DiscoveryCacheStore.getStore().getDiscoveryStatistics(id).put("id", id);

                            EventBusConstants.publish("ui.notification.discovery.statistics", discoveryStatistics);

                            if (CommonUtil.debugEnabled()) {
                                LOGGER.debug(String.format("discovery %s statistics %s", response.getString("discovery.name"), discoveryStatistics.encodePrettily()));
                            }

                            if (progress == 100) {
                                // Completion of the whole run is signalled once, by sending the
                                // discovery id; further handling happens at the discovery.complete
                                // address.
                                vertx.eventBus().send("discovery.complete", id);
                            }
                        }

                    } else {

                        // Incase discovery aborted while discovery in progress
                        EventBusConstants.complete(response);
                    }
                }

            } catch (Exception exception) {
                // Any failure inside the handler, including missing fields that unbox to null, is
                // logged here. The message gets no reply.
                LOGGER.error(exception);
            }
        }).exceptionHandler(throwable -> LOGGER.error(throwable));

        // Poll replies split into two kinds. Test replies from the plugin-test and OID-group-test
        // actions only clear their event. Every other reply is a scheduled poll that is completed,
        // cached and forwarded.
        vertx.eventBus().localConsumer("metric.poll.response").handler(message -> {

            try {

                JsonObject response = (JsonObject) message.body();

                if (response.getString("remote.event.processor.uuid") != null && response.getString("remote.event.processor.uuid").equalsIgnoreCase(Bootstrap.getRegistrationId())) {
                    EventBusConstants.updateEvent(response.getLong("event.id"), String.format("Response received at %s", DateTimeUtil.timestamp()));
                }

                // Removes fields the downstream pipeline does not need before the reply is logged
                // or forwarded anywhere.
                NMSConstants.removeGarbageFields(response);

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("metric poll response: %s", CommonUtil.removeSensitiveFields(response, false).encodePrettily()));
                }

                // Test events are cleared rather than completed. The metric plugin test
                // additionally reports its outcome to the UI through notify; the OID group test
                // only clears.
                if (response.containsKey("event") && (response.getString("event").equalsIgnoreCase("ui.action.metric.plugin.test") || response.getString("event").equalsIgnoreCase("ui.action.oid.group.test"))) {

                    if (response.containsKey("event") && response.getString("event").equalsIgnoreCase("ui.action.metric.plugin.test")) {

                        try {

                            EventBusConstants.clear(response);

                            // The test reply carries a numeric object.id. It is swapped for the
                            // config store's id so the UI can match it to the monitor record.
                            response.put("id", ObjectConfigStore.getStore().getIdByObjectId(response.getInteger("object.id")));

                            // Timeout and abort are both reported to the user as a plain fail.
                            if ((response.containsKey("status") && response.getString("status").equalsIgnoreCase("timeout")) || response.getString("status").equalsIgnoreCase("abort")) {
                                response.put("status", "fail");
                            }

                            // A non-empty errors array is also flattened into one pretty-printed
                            // error string, which notify later wraps back into a one-entry errors
                            // array.
                            if (response.getJsonArray("errors") != null && !response.getJsonArray("errors").isEmpty()) {
                                response.put("error", response.getJsonArray("errors").encodePrettily());
                            }

                            if (response.containsKey("status") && response.getString("status").equalsIgnoreCase("succeed")) {
                                response.put("message", "Metric Plugin tested successfully");
                            } else {
                                // On failure, extractErrorCode fills in the message from the given
                                // format, with MD034 as the code passed in.
                                ErrorMessageConstants.extractErrorCode(response, "Metric Plugin test failed, Possible reason: %s", "MD034", null, null);
                            }

                            notify(response, "ui.action.metric.plugin.test");

                        } catch (Exception exception) {
                            // An exception while building the test reply still produces a fail
                            // reply with code MD031 and the stack trace. The UI test call
                            // therefore always gets an answer.
                            response.put("status", "fail").put("error", CommonUtil.formatStackTrace(exception.getStackTrace())).put("error.code", "MD031").put("message", String.format("Internal server exception, Possible reason: %s", exception.getMessage()));
                            notify(response, "ui.action.metric.plugin.test");
                        }

                    } else {
                        EventBusConstants.clear(response);
                    }

                } else {

                    // Scheduled polls complete their event first, whatever the status, before any
                    // cache or forwarding work.
                    EventBusConstants.complete(response);

                    final NMSConstants.Type type = NMSConstants.Type.valueOfName(response.getString("metric.type"));

                    final NMSConstants.MetricPlugin metricPlugin = NMSConstants.MetricPlugin.valueOfName(response.getString("metric.plugin"));

                    JsonObject result = response.getJsonObject("result");

                    // Records when this metric was last polled. The reply's event.timestamp is
                    // used if present, otherwise the current time in seconds. A reply without
                    // metric.object is only logged and still goes on to the checks below.
                    if (response.containsKey("metric.object") && response.getLong("metric.object") != null) {
                        MetricCacheStore.getStore().updateMetricPollTimestamp(response.getLong("metric.object"), response.getString("metric.name"), response.getLong("event.timestamp") != null ? response.getLong("event.timestamp") : DateTimeUtil.currentSeconds());
                    } else {
                        LOGGER.warn(String.format("metric poll response without metric.object: %s", CommonUtil.removeSensitiveFields(response, false)));
                    }

                    // The success path needs both status succeed and a result object. A succeed
                    // reply with no result falls into the failure switch below.
                    if (response.getString("status").equalsIgnoreCase("succeed") && result != null) {

                        // Plugins that carry dependency data also feed the dependency mapper. Each
                        // call sends a new top-level object, so the dependency.* keys added there
                        // never land on response.
                        if (AIOpsConstants.hasDependencyProp(response.getString("metric.plugin"), false)) {

                            if (AIOpsConstants.hasCrossDomainDependencyProp(response.getString("metric.plugin"))) {
                                vertx.eventBus().send("dependency." + AIOpsConstants.DependencyType.CROSS_DOMAIN.getName(), new JsonObject().mergeIn(response).put("object.ip", response.getString("object.ip")).put("dependency.type", AIOpsConstants.DependencyType.CROSS_DOMAIN.getName()).put("dependency.source", response.getString("object.ip")).put("dependency.operation", AIOpsConstants.DependencyOperation.ADD_MAP.getName())); // add to cross domain AIOPs
                            } else {
                                // For local-domain mapping, cloud objects use object.target as
                                // both object.ip and dependency.source. All other categories use
                                // object.ip.
                                vertx.eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), new JsonObject().mergeIn(response).put("object.ip", response.getString("object.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName()) ? response.getString("object.target") : response.getString("object.ip")).put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("dependency.source", response.getString("object.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName()) ? response.getString("object.target") : response.getString("object.ip")).put("dependency.operation", AIOpsConstants.DependencyOperation.ADD_MAP.getName()));// add to local domain
                            }
                        }

                        switch (metricPlugin) {

                            case AVAILABILITY:

                            case OBJECT_STATUS: {

                                // For availability and object-status plugins, the status inside
                                // result is lifted onto the reply's own status field.
                                // object.target is removed from result first.
                                result.remove("object.target");

                                response.put("status", result.getString("status"));

                                // The status cache is touched only for monitors it already holds.
                                // This path never creates a new entry.
                                if (ObjectStatusCacheStore.getStore().exist(response.getLong("metric.object"))) {
                                    ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), response.getString("status"), response.getLong("event.timestamp"));
                                }

                                // updateAgentStatus reads the status just copied onto response, so
                                // this order must stay.
                                updateAgentStatus(response);

                                response.put("result", result);

                                send(response);

                                break;
                            }

                            case PING:

                            case PORT:

                            case NTP:

                            case RADIUS:

                            case FTP:

                            case URL:

                            case DOMAIN:

                            case EMAIL:

                            case DNS:

                            case CERTIFICATE: {

                                // All service-check plugins share this handling: strip
                                // object.target from result and update the cached status from
                                // result's status.
                                if (result.containsKey("object.target")) {
                                    result.remove("object.target");
                                }

                                // Ping latency is also exposed under service.check.latency.ms, so
                                // ping rows carry the same latency key as the other service
                                // checks.
                                if (type.getName().equalsIgnoreCase(NMSConstants.Type.PING.getName())) {
                                    if (result.containsKey("ping.latency.ms")) {
                                        result.put("service.check.latency.ms", result.getValue("ping.latency.ms"));
                                    }
                                }

                                if (ObjectStatusCacheStore.getStore().exist(response.getLong("metric.object"))) {
                                    ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), CommonUtil.getString(result.getString("status")), response.getLong("event.timestamp"));
                                }

                                send(response);

                                break;
                            }

                            case NETWORK_SERVICE: {

                                // The reply goes to the enricher unchanged. Each entry of the
                                // network.service array then updates the per-port status cache for
                                // the monitor. Entries are read by their port and status fields.
                                send(response);

                                JsonArray services = result.getJsonArray("network.service");

                                if (services != null && !services.isEmpty()) {

                                    for (int i = 0; i < services.size(); i++) {
                                        JsonObject service = services.getJsonObject(i);
                                        NetworkServiceCacheStore.getStore().updateItem(response.getLong("metric.object"), service.getInteger("port"), service.getString("status"));
                                    }
                                }

                                break;
                            }

                            case IPSLA_ICMP_ECHO:

                            case IPSLA_ICMP_JITTER:

                            case IPSLA_PATH_ECHO: {

                                // IPSLA variants are all stored under the generic IPSLA plugin's
                                // id. syncMetricContext therefore looks for context data keyed by
                                // that id inside result.
                                response.put("plugin.id", ObjectManagerCacheStore.getStore().getPluginIdByMetricPlugin(NMSConstants.MetricPlugin.IPSLA.getName()));

                                send(result, response);

                                break;
                            }

                            default: {

                                // Cloud results are split by timestamp before enrichment. Each
                                // distinct timestamp is sent to the enricher as its own result.
                                if (response.getString("metric.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName())) {

                                    if (metricPlugin.equals(NMSConstants.MetricPlugin.OFFICE_365_STATUS)) {

                                        // Fourteen fixed host and port pairs probed for this
                                        // status plugin. setCloudServiceMetrics tests each one and
                                        // rewrites it in place.
                                        JsonArray cloudServices = new JsonArray().add(new JsonObject().put("cloud.service", "smtp.office365.com").put("port", 587))
                                                .add(new JsonObject().put("cloud.service", "outlook.office365.com").put("port", 995))
                                                .add(new JsonObject().put("cloud.service", "outlook.office365.com").put("port", 993))
                                                .add(new JsonObject().put("cloud.service", "outlook.office365.com").put("port", 143))
                                                .add(new JsonObject().put("cloud.service", "outlook.office365.com").put("port", 443))
                                                .add(new JsonObject().put("cloud.service", "api.login.microsoftonline.com").put("port", 443))
                                                .add(new JsonObject().put("cloud.service", "signup.microsoft.com").put("port", 443))
                                                .add(new JsonObject().put("cloud.service", "attachments.office.net").put("port", 443))
                                                .add(new JsonObject().put("cloud.service", "portal.office.com").put("port", 443))
                                                .add(new JsonObject().put("cloud.service", "cdn.sharepointonline.com").put("port", 443))
                                                .add(new JsonObject().put("cloud.service", "onenote.com").put("port", 443))
                                                .add(new JsonObject().put("cloud.service", "admin.microsoft.com").put("port", 443))
                                                .add(new JsonObject().put("cloud.service", "protection.office.com").put("port", 443))
                                                .add(new JsonObject().put("cloud.service", "outlook.office.com").put("port", 443));

                                        // result and response's result are the same object. The
                                        // cloud.service array added there is therefore a JsonArray
                                        // in result, and the loop below groups it under the poll's
                                        // own timestamp.
                                        setCloudServiceMetrics(response, cloudServices);

                                    } else if (metricPlugin.equals(NMSConstants.MetricPlugin.EXCHANGE_ONLINE_STATUS)) {

                                        // A smaller set of four host and port pairs, probed the
                                        // same way for this plugin.
                                        JsonArray cloudServices = new JsonArray().add(new JsonObject().put("cloud.service", "smtp.office365.com").put("port", 587))
                                                .add(new JsonObject().put("cloud.service", "outlook.office365.com").put("port", 995))
                                                .add(new JsonObject().put("cloud.service", "outlook.office365.com").put("port", 993))
                                                .add(new JsonObject().put("cloud.service", "outlook.office365.com").put("port", 143));

                                        setCloudServiceMetrics(response, cloudServices);
                                    }

                                    final JsonObject cloudMetrics = new JsonObject(); // cloud metric sort by timestamp

                                    // Pre-grouped entries are removed from result before the loop,
                                    // so they are not treated as an instance array there. Each
                                    // entry must carry its own event.timestamp, which the sort
                                    // below relies on.
                                    final JsonArray cloudGroupedMetrics = result.containsKey("cloud.metrics") ? (JsonArray) result.remove("cloud.metrics") : new JsonArray(); // grouped metric sort by timestamp

                                    // Only array-valued keys of result are instance groups. Scalar
                                    // keys stay in result and travel with the grouped send below.
                                    for (Map.Entry<String, Object> entry : result.getMap().entrySet()) {

                                        if (entry.getValue() instanceof JsonArray) {

                                            JsonArray metrics = (JsonArray) entry.getValue();

                                            // system.tags is left in result untouched, so
                                            // syncMetricContext can send it to tag.sync and remove
                                            // it.
                                            if (entry.getKey().equalsIgnoreCase("system.tags")) {
                                                continue;
                                            }

                                            for (Object o : metrics) {

                                                // Elements may be stored as JsonObject or as plain
                                                // maps, so each one is converted through mapFrom
                                                // before its keys are read.
                                                JsonObject instance = JsonObject.mapFrom(o);

                                                // An instance that carries its own series becomes
                                                // one row per series point, filed at that point's
                                                // timestamp. For example, key x holding {name a,
                                                // series at 100 and 160} yields {"100": {x:
                                                // [point100+a]}, "160": {x: [point160+a]}}.
                                                if (instance.containsKey("cloud.metrics") && instance.getString("cloud.metrics") != null) {

                                                    JsonArray cloudMetricsList = (JsonArray) instance.remove("cloud.metrics");

                                                    for (int j = 0; j < cloudMetricsList.size(); j++) {

                                                        JsonObject cloudMetric = cloudMetricsList.getJsonObject(j);

                                                        String timestamp = CommonUtil.getString(cloudMetric.getLong("event.timestamp"));

                                                        if (!cloudMetrics.containsKey(timestamp)) {
                                                            cloudMetrics.put(timestamp, new JsonObject());
                                                        }

                                                        if (!cloudMetrics.getJsonObject(timestamp).containsKey(entry.getKey())) {
                                                            cloudMetrics.getJsonObject(timestamp).put(entry.getKey(), new JsonArray());
                                                        }

                                                        // mergeIn copies the instance fields onto the point,
                                                        // so an instance field with the same key as a point
                                                        // field wins.
                                                        cloudMetrics.getJsonObject(timestamp).getJsonArray(entry.getKey()).add(cloudMetric.mergeIn(instance));
                                                    }

                                                } else {
                                                    // Instances without a series are filed at the poll's
                                                    // own event.timestamp.
                                                    String timestamp = CommonUtil.getString(response.getLong("event.timestamp"));

                                                    if (!cloudMetrics.containsKey(timestamp)) {
                                                        cloudMetrics.put(timestamp, new JsonObject());
                                                    }

                                                    if (!cloudMetrics.getJsonObject(timestamp).containsKey(entry.getKey())) {
                                                        cloudMetrics.getJsonObject(timestamp).put(entry.getKey(), new JsonArray());
                                                    }

                                                    cloudMetrics.getJsonObject(timestamp).getJsonArray(entry.getKey()).add(instance);
                                                }
                                            }
                                        }
                                    }

                                    // The rest of result, stamped with the poll's timestamp, joins
                                    // the pre-grouped list. The sort that follows orders the whole
                                    // list by ascending event.timestamp.
                                    cloudGroupedMetrics.add(result.put("event.timestamp", response.getLong("event.timestamp")));

                                    // sort by timestamp
                                    cloudGroupedMetrics.getList().sort(Comparator.comparing(o -> JsonObject.mapFrom(o).getLong("event.timestamp")));

                                    // Grouped entries are sent oldest first. The same response
                                    // object is reused for every send: its event.timestamp and
                                    // result are replaced each time, and the timestamp is moved
                                    // off the entry onto response.
                                    for (int i = 0; i < cloudGroupedMetrics.size(); i++) {

                                        final JsonObject cloudGroupedMetric = cloudGroupedMetrics.getJsonObject(i);

                                        response.put("event.timestamp", cloudGroupedMetric.remove("event.timestamp")).put("result", cloudGroupedMetric);

                                        send(cloudGroupedMetric, response);
                                    }

                                    // The timestamp keys are sorted as strings. This matches
                                    // numeric order only while all timestamps have the same number
                                    // of digits, which holds for epoch seconds of similar age.
                                    cloudMetrics.getMap().keySet().stream().sorted().forEach(key -> {

                                        JsonObject cloudMetric = cloudMetrics.getJsonObject(key);

                                        // The string key is turned back into a long for
                                        // event.timestamp, so each per-timestamp result is
                                        // enriched at its own time.
                                        response.put("event.timestamp", CommonUtil.getLong(key)).put("result", cloudMetric);

                                        send(cloudMetric, response);
                                    });

                                } else {
                                    // Non-cloud default plugins go through send with result, so
                                    // plugin context, tags and valid OIDs are synced before
                                    // enrichment.
                                    send(result, response);
                                }
                            }
                        }

                    } else {

                        // The failure path: status is not succeed, or result is missing. Each
                        // plugin kind decides the cached status differently.
                        switch (metricPlugin) {

                            case AVAILABILITY: {

                                String status = response.getString("status");

                                // The raw status is removed here because each branch below sets
                                // its own. The timeout branch leaves it unset until the ping probe
                                // reply arrives.
                                response.remove("status");

                                // A timeout is not trusted as Down directly. The result is marked
                                // Down and probeObjectStatus asks the ping runbook to confirm
                                // before status and policy are updated.
                                if (status.equalsIgnoreCase("timeout")) {

                                    result = new JsonObject().put("status", "Down");

                                    response.put("result", result);

                                    probeObjectStatus(response);

                                } else if (status.equalsIgnoreCase("abort")) {

                                    // An aborted poll keeps the last known status, or Unknown if
                                    // none, and only refreshes its timestamp. That status is sent
                                    // to the alert policy.
                                    status = ObjectStatusCacheStore.getStore().existItem(response.getLong("metric.object")) ? ObjectStatusCacheStore.getStore().getItem(response.getLong("metric.object")) : "Unknown";

                                    ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), status, response.getLong("event.timestamp"));

                                    vertx.eventBus().send("metric.policy", response.put("status", status));

                                } else {

                                    // Any other availability failure marks the monitor Down. It
                                    // alerts the policy and also updates the agent's heartbeat
                                    // state.
                                    ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), "Down", response.getLong("event.timestamp"));

                                    vertx.eventBus().send("metric.policy", response); // alert policy

                                    updateAgentStatus(response.put("status", "Down"));
                                }

                                break;
                            }

                            case PING:

                            case PORT:

                            case NTP:

                            case RADIUS:

                            case FTP:

                            case URL:

                            case DOMAIN:

                            case EMAIL:

                            case DNS:

                            case CERTIFICATE: {

                                // For service checks, a status inside result takes priority;
                                // otherwise the reply's status is replaced as shown.
                                if (result != null && result.containsKey("status")) {
                                    response.put("status", result.getString("status"));
                                } else {
                                    if (!response.getString("status").equalsIgnoreCase("Up") || !(response.getString("status").equalsIgnoreCase("Down"))) {
                                        response.put("status", "Unknown");
                                    }
                                }

                                // Unlike the success path, this update does not check that the
                                // cache already holds the monitor.
                                ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), response.getString("status"), response.getLong("event.timestamp"));

                                if (response.containsKey("object.target")) {
                                    response.remove("object.target");
                                }

                                // Builds a one-element result under the lower-cased type name. The
                                // element is the reply itself, tagged under that same key with the
                                // check name from getServiceCheckName.
                                result = new JsonObject().put(type.getName().toLowerCase(), new JsonArray().add(response.put(type.getName().toLowerCase(), getServiceCheckName(type, response))));

                                response.put("result", result);

                                send(response);

                                break;
                            }

                            case NETWORK_SERVICE: {

                                // Failed network service polls go to the enricher as they are,
                                // without touching the per-port cache.
                                send(response);

                                break;
                            }

                            default: {

                                // When a monitor's ping check is turned off, no separate
                                // availability poll sets its status. The failing metric's error
                                // code decides it instead.
                                if (response.containsKey("ping.check.status") && response.getString("ping.check.status").equalsIgnoreCase("no")) {

                                    switch (response.getString("error.code")) {

                                        // For MD115 and MD004 the cached status is kept, or set to
                                        // Unknown if absent, and only its timestamp is refreshed.
                                        case "MD115":
                                        case "MD004": {

                                            ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), ObjectStatusCacheStore.getStore().existItem(response.getLong("metric.object")) ? ObjectStatusCacheStore.getStore().getItem(response.getLong("metric.object")) : "Unknown", response.getLong("event.timestamp"));

                                            break;
                                        }

                                        // MD002, MD047 and MD056 mark the monitor Down.
                                        case "MD002":
                                        case "MD047":
                                        case "MD056": {

                                            ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), "Down", response.getLong("event.timestamp"));

                                            break;
                                        }

                                        // MD003 is tied to the credential profile. When the reply
                                        // names a real profile (not -1), every enabled metric of
                                        // this monitor that uses the same profile is sent to
                                        // metric.suspend, tagged with event type metric.poll.
                                        case "MD003": {

                                            if (response.getLong("metric.credential.profile") != -1) {

                                                MetricConfigStore.getStore().getItemsByObject(response.getLong("metric.object")).stream()
                                                        .filter(metric -> metric.getString("metric.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name()) && metric.containsKey("metric.credential.profile") && metric.getLong("metric.credential.profile").equals(response.getLong("metric.credential.profile")))
                                                        .forEach(metric -> Bootstrap.vertx().eventBus().send("metric.suspend", metric.put("event.type", "metric.poll")));

                                                JsonObject monitor = ObjectConfigStore.getStore().getItem(response.getLong("metric.object"));

                                                if (monitor != null) {

                                                    // object.context is merged onto the monitor's top
                                                    // level, so a ping.check.status stored inside the
                                                    // context is seen by the check below.
                                                    if (monitor.containsKey("object.context")) {// context flatten
                                                        monitor.mergeIn(monitor.getJsonObject("object.context"));
                                                    }

                                                    // The monitor itself shows Suspend only when the
                                                    // failing metric is its primary one, meaning
                                                    // metric.type equals the monitor's object.type.
                                                    if (monitor.containsKey("ping.check.status") && monitor.getString("ping.check.status").equalsIgnoreCase("no") && response.getString("metric.type").equalsIgnoreCase(monitor.getString("object.type"))) {

                                                        ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), "Suspend", response.getLong("event.timestamp"));
                                                    }
                                                }
                                            }

                                            break;
                                        }

                                        // Any other error code leaves the monitor Up, because with
                                        // ping checks off only the listed codes are treated as
                                        // affecting reachability.
                                        default: {
                                            ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), "Up", response.getLong("event.timestamp"));
                                        }
                                    }

                                } else {

                                    // With ping checks on, the only status change here is for
                                    // cloud monitors failing with MD072: they are marked Down, and
                                    // the result is replaced so the enricher sees a Down status
                                    // row.
                                    if (response.getString("object.category").equalsIgnoreCase(NMSConstants.Category.CLOUD.getName()) && response.getString("error.code").equalsIgnoreCase("MD072")) {
                                        ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), "Down", response.getLong("event.timestamp"));
                                        response.put("result", new JsonObject().put("status", "Down"));
                                    }
                                }

                                // Every failure handled by the default branch is still forwarded
                                // to the enricher, status changed or not.
                                send(response); // Errors
                            }
                        }
                    }
                }

            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        }).exceptionHandler(throwable -> LOGGER.error(throwable));

        // Handles rediscovery replies, which run as part of scheduler runs. context is created
        // outside the try so the catch can still advance the scheduler's pending-probe count.
        vertx.eventBus().localConsumer("rediscover.response").handler(message -> {

            JsonObject context = new JsonObject();

            try {

                // The body is merged into a new top-level object, so keys added or removed on
                // context below do not touch the original message body.
                context.mergeIn((JsonObject) message.body());

                final NMSConstants.RediscoverJob rediscoverJob = NMSConstants.RediscoverJob.valueOfName(context.getString("rediscover.job"));

                if (context.getString("remote.event.processor.uuid") != null && context.getString("remote.event.processor.uuid").equalsIgnoreCase(Bootstrap.getRegistrationId())) {
                    EventBusConstants.updateEvent(context.getLong("event.id"), String.format("Response received at %s", DateTimeUtil.timestamp()));
                }

                // The event is completed before any branch runs, so failures later in the handler
                // do not leave it open.
                EventBusConstants.complete(context);

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("rediscover progress event: %s", CommonUtil.removeSensitiveFields(context, true).encodePrettily()));
                }

                if (context.getString("status").equalsIgnoreCase("succeed")) {

                    // App rediscovery maps each discovered process or service name to a configured
                    // application type. It reports each new type once per monitor.
                    if (rediscoverJob == NMSConstants.RediscoverJob.APP) {

                        if (context.getJsonObject("result") != null) {

                            JsonObject response = context.getJsonObject("result");

                            // result is removed so that context, later published or sent to
                            // scheduler.complete, does not carry the raw object list.
                            context.remove("result");

                            JsonArray objects = response.getJsonArray("objects");

                            if (objects == null || objects.isEmpty()) {
                                vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "rediscover.job").put("message", String.format("Failed to rediscover, Possible reason: %s", "No objects found")).put("status", "fail"));
                            } else {

                                // Template for every pending app event. Each object gets a fresh
                                // copy of it in the loop below.
                                JsonObject item = new JsonObject().put("status", "pending")
                                        .put("message", String.format("%s found on %s", rediscoverJob.getName(), context.getString("object.name") + " (" + context.getString("object.ip") + ")"))
                                        .put("id", context.getLong("id"))
                                        .put("object.name", context.getString("object.name"))
                                        .put("object.ip", context.getString("object.ip"))
                                        .put("object.host", context.getString("object.host"))
                                        .put("object.name", context.getString("object.name"))
                                        .put("object.target", context.getString("object.target"))
                                        .put("metric.name", context.getString("metric.name"))
                                        .put("metric.object", context.getLong("metric.object"))
                                        .put("rediscover.job", rediscoverJob.getName());

                                JsonArray monitorObjects = null;

                                // When the run belongs to a scheduler, the scheduler's configured
                                // objects restrict which app types may be reported. A missing or
                                // empty list allows all types.
                                if (context.getLong("event.scheduler") != null) {

                                    item.put("event.scheduler", context.getLong("event.scheduler"));

                                    JsonObject scheduler = SchedulerConfigStore.getStore().getItem(context.getLong("event.scheduler"));

                                    monitorObjects = scheduler.getJsonObject("scheduler.context").getJsonArray("objects");
                                }

                                // Entries have the form "<app type>``||``<monitor name>". They
                                // stop the same app type from being reported twice for one monitor
                                // within this reply, for example when two processes map to the
                                // same type.
                                JsonArray proceedProbes = new JsonArray();

                                // App types already listed in the reply's apps array are skipped.
                                JsonArray discoveredApps = context.getJsonArray("apps") != null ? context.getJsonArray("apps") : new JsonArray();

                                for (int i = 0; i < objects.size(); i++) {

                                    // A fresh copy of the template per discovered object, so the
                                    // metric.type and object set for one object do not carry over
                                    // to the next.
                                    JsonObject event = new JsonObject().mergeIn(item);

                                    JsonObject object = objects.getJsonObject(i);

                                    if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.SYSTEM_PROCESS.getName())) {

                                        // Processes are matched by their name and by an OS value
                                        // equal to the monitor's object.type. More than one
                                        // configured process definition can match.
                                        JsonArray systemProcess = SystemProcessConfigStore.getStore().getItemsByValue("system.process", object.getString("object.name"), "system.process.os", context.getString("object.type"));

                                        for (int c = 0; c < systemProcess.size(); c++) {

                                            JsonObject process = systemProcess.getJsonObject(c);

                                            if (process != null && !process.isEmpty() && process.getString("system.process.app.type") != null && !discoveredApps.contains(process.getString("system.process.app.type")) && !proceedProbes.contains(process.getString("system.process.app.type") + "``||``" + context.getString("object.name")) && (monitorObjects == null || monitorObjects.isEmpty() || monitorObjects.contains(process.getString("system.process.app.type")))) {
                                                proceedProbes.add(process.getString("system.process.app.type") + "``||``" + context.getString("object.name"));
                                                event.put("metric.type", process.getString("system.process.app.type"));
                                                // The published event carries both the discovered
                                                // object and the matched process definition, with
                                                // the definition's system.process set to the
                                                // discovered name.
                                                publish(context, event.put("object", object).put("objects", process.put("system.process", object.getString("object.name"))));
                                            }
                                        }

                                    } else {

                                        // Anything that is not a system process is looked up as a
                                        // system service by name. At most one definition is used.
                                        JsonObject service = SystemServiceConfigStore.getStore().getItemByValue("system.service", object.getString("object.name"));

                                        if (service != null && !service.isEmpty() && service.getString("system.service.app.type") != null && !discoveredApps.contains(service.getString("system.service.app.type")) && !proceedProbes.contains(service.getString("system.service.app.type") + "``||``" + context.getString("object.name")) && (monitorObjects == null || monitorObjects.isEmpty() || monitorObjects.contains(service.getString("system.service.app.type")))) {
                                            proceedProbes.add(service.getString("system.service.app.type") + "``||``" + context.getString("object.name"));
                                            publish(context, event.put("metric.type", service.getString("system.service.app.type")).put("object", object));
                                        }
                                    }
                                }

                                // The summary counts the app types reported, which is the number
                                // of entries in proceedProbes.
                                if (proceedProbes.isEmpty()) {
                                    vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "rediscover.job").put("message", String.format("Failed to rediscover, Possible reason: %s", "No Applications found")).put("status", "fail"));
                                } else {
                                    vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "rediscover.job").put("message", String.format("Rediscovery Completed for %s: \n Rediscover Job : %s," + " \n Rediscovered Objects : %s", context.getString("object.name"), rediscoverJob.getName(), proceedProbes.size())).put("status", "succeed"));
                                }
                            }
                        }

                        // The app branch always advances scheduler progress, even when the reply
                        // had no result.
                        updateSchedulerProgress(context);

                    } else if (rediscoverJob == NMSConstants.RediscoverJob.CLOUD || rediscoverJob == NMSConstants.RediscoverJob.WAN_LINK) {

                        // Cloud and WAN link rediscovery report only objects that are not already
                        // monitored. They either provision them directly or list them as pending
                        // for the user.
                        if (context.getJsonObject("result") != null) {

                            JsonObject response = context.getJsonObject("result");

                            context.remove("result");

                            JsonArray objects = response.getJsonArray("objects");

                            if (objects == null || objects.isEmpty()) {
                                vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "rediscover.job").put("message", String.format("Failed to rediscover, Possible reason: %s", "No objects found")).put("status", "fail"));
                            } else {

                                AtomicBoolean isAutoProvision = new AtomicBoolean(false);

                                // Auto-provisioning is on only when the reply says
                                // auto.provision.status is yes.
                                if (context.containsKey("auto.provision.status") && context.getString("auto.provision.status").equalsIgnoreCase("yes")) {
                                    isAutoProvision.set(true);
                                }

                                int objectsDiscovered = 0;
                                int objectsRediscovered = 0;
                                JsonArray metricObjects = new JsonArray();
                                // Base event for auto-provisioning: a copy of context without its
                                // objects list. The same instance is reused for every object, with
                                // object, id and event.scheduler overwritten each time.
                                JsonObject event = new JsonObject().mergeIn(context);

                                event.remove("objects");

                                // The credential profile is chosen in order: the metric's own
                                // profile, then the discovery profile, then -1.
                                long credentialProfile = (context.getLong("metric.credential.profile") != null) ? context.getLong("metric.credential.profile") : (context.getLong("discovery.credential.profiles") != null) ? context.getLong("discovery.credential.profiles") : CommonUtil.getLong(-1);


                                for (int i = 0; i < objects.size(); i++) {

                                    JsonObject object = objects.getJsonObject(i);

                                    object.put("object.credential.profile", credentialProfile);

                                    Boolean objectExist = false;

                                    // An object counts as already monitored when a non-archived
                                    // monitor has the same target and type. Archived monitors can
                                    // therefore be rediscovered.
                                    JsonObject monitorObject = ObjectConfigStore.getStore().getItemByTarget(object.getString("object.target"), NMSConstants.Type.valueOfName(CommonUtil.getString(object.getString("object.type"))));

                                    if (monitorObject != null && !monitorObject.getString("object.state").equalsIgnoreCase(NMSConstants.State.ARCHIVE.name())) {
                                        objectExist = true;
                                    }

                                    if (!objectExist) {

                                        // objectsDiscovered feeds the scheduler's discovered
                                        // counter; objectsRediscovered feeds the user summary.
                                        // Both rise once per new object.
                                        objectsDiscovered++;

                                        if (isAutoProvision.get()) {

                                            // Auto-provisioned objects are sent straight away. id
                                            // is set to the parent monitor's metric.object.
                                            vertx.eventBus().send("object.provision", event.put("object", object).put("id", context.getLong("metric.object")).put("event.scheduler", context.getLong("event.scheduler")));

                                        } else {

                                            event = new JsonObject().put("status", "pending")
                                                    .put("message", String.format("%s found on %s", rediscoverJob.getName(), context.getString("object.name")))
                                                    .put("object", object)
                                                    .put("id", context.getLong("id"))
                                                    .put("object.target", context.getString("object.target"))
                                                    .put("rediscover.job", rediscoverJob.getName());

                                            // For cloud jobs, the pending event is also registered
                                            // with the scheduler, so rediscover.scheduler.update
                                            // can remove it once it is provisioned.
                                            if (rediscoverJob == NMSConstants.RediscoverJob.CLOUD) {

                                                event.put("metric.name", context.getString("metric.name"))
                                                        .put("event.scheduler", context.getLong("event.scheduler"))
                                                        .put("metric.object", context.getLong("metric.object"));

                                                // add discovered object to scheduler.

                                                SchedulerCacheStore.getStore().addSchedulerEvent(context.getLong("event.scheduler"), event);

                                            }

                                            if (rediscoverJob == NMSConstants.RediscoverJob.WAN_LINK) {

                                                // WAN link events take their plugin name from the
                                                // discovered object's type and are marked
                                                // UNPROVISION until the user provisions them.
                                                event.put("metric.plugin", object.getString("object.type"))
                                                        .put("metric.object", context.getLong("id"))
                                                        .put("metric.type", context.getString("object.type"))
                                                        .put("state", NMSConstants.State.UNPROVISION.name());

                                                // metric.plugin is dropped from context, so the
                                                // context published to the UI below does not carry
                                                // the parent's plugin.
                                                context.remove("metric.plugin");
                                            }

                                            metricObjects.add(event);

                                        }

                                        objectsRediscovered++;
                                    }
                                }

                                // With manual provisioning, the UI gets the context with the
                                // pending events as its objects list.
                                if (!isAutoProvision.get()) {
                                    EventBusConstants.publish(context.getString("session-id"), context.getJsonArray("event.subscribers"), "ui.notification.rediscover.progress", context.put("objects", metricObjects));
                                }

                                // Adds this reply's new objects to the scheduler's running count.
                                // For example, a count of 3 plus 2 new objects stores 5.
                                if (context.containsKey("event.scheduler")) { // update count of discovered objects counter from scheduler for Cloud and WAN Link Rediscovery Job
                                    SchedulerCacheStore.getStore().addDiscoveredObjects(context.getLong("event.scheduler"), SchedulerCacheStore.getStore().getDiscoveredObjects(context.getLong("event.scheduler")) + objectsDiscovered);
                                }

                                if (objectsRediscovered > 0) {
                                    vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "rediscover.job").put("message", String.format("Rediscovery Completed for %s: \n Rediscover Job : %s," + " \n Rediscovered Objects : %s", context.getString("object.name"), rediscoverJob.getName(), objectsRediscovered)).put("status", "succeed"));
                                } else {
                                    vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "rediscover.job").put("message", String.format("Failed to rediscover, Possible reason: %s", "No objects found")).put("status", "fail"));
                                }
                            }
                        }

                        updateSchedulerProgress(context);

                    } else {

                        // Every other job type compares the discovered instances with the metric's
                        // configured instances. The result is new ones plus configured ones whose
                        // details changed.
                        if (context.getJsonObject("result") != null) {

                            JsonObject response = context.getJsonObject("result");

                            context.remove("result");

                            JsonArray objects = response.getJsonArray("objects");

                            if (objects == null || objects.isEmpty()) {

                                vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "rediscover.job").put("message", String.format("Failed to rediscover, Possible reason: %s", "No objects found")).put("status", "fail"));

                                // An empty reply still advances scheduler progress.
                                updateSchedulerProgress(context);

                            } else {

                                AtomicBoolean isAutoProvision = new AtomicBoolean(false);

                                if (context.containsKey("auto.provision.status") && context.getString("auto.provision.status").equalsIgnoreCase("yes")) {
                                    isAutoProvision.set(true);
                                }

                                // Configured instances whose discovered form differs from the
                                // stored one. They are appended to objects after the loop.
                                final JsonArray updatedObjects = new JsonArray();

                                final Long metricId = context.getLong("id");

                                // Configured instances keyed by object.name. Matched keys are
                                // removed from this map as the loop finds them.
                                final Map<String, JsonObject> configuredObjects = MetricConfigStore.getStore().getObjects(metricId);

                                // Network service names are rewritten before comparison, so
                                // configured names are expected in the same "<port> (<name>)"
                                // form. For example, port 80 mapped to name web becomes "80
                                // (web)".
                                if (rediscoverJob == NMSConstants.RediscoverJob.NETWORK_SERVICE) {
                                    // append the mapped application name to the port
                                    for (int i = 0; i < objects.size(); i++) {
                                        JsonObject object = objects.getJsonObject(i);
                                        JsonObject result = ApplicationMapperConfigStore.getStore().getItemByValue("application.mapper.port", object.getInteger("object.name"));
                                        if (result != null) {
                                            object.put("object.name", object.getInteger("object.name") + " (" + result.getString("application.mapper.name") + ")");
                                        }
                                    }
                                }

                                // The iterator removes entries in place. After the loop, objects
                                // holds only new instances (without Down ones when
                                // auto-provisioning); the changed configured ones are appended
                                // afterwards.
                                for (Iterator<Object> iterator = objects.iterator(); iterator.hasNext(); ) {

                                    final JsonObject object = JsonObject.mapFrom(iterator.next());

                                    if (CommonUtil.isNotNullOrEmpty(object.getString("object.name"))) {

                                        // A name not found among the configured instances, or no
                                        // configured map at all, means a new instance.
                                        if (configuredObjects == null || !configuredObjects.containsKey(object.getString("object.name"))) {// new object discovered

                                            if (isAutoProvision.get()) {
                                                if (object.containsKey("status")) {
                                                    // With auto-provision, new instances reported Down
                                                    // are dropped, so only Up services are provisioned.
                                                    if (object.getString("status").equalsIgnoreCase("Down")) { // AutoProvision Objects only Up Services
                                                        iterator.remove();
                                                    }
                                                }
                                            }

                                            // status is removed from new instances before they are
                                            // reported or provisioned.
                                            object.remove("status");

                                        } else {

                                            // A configured match is removed from objects. It
                                            // returns through updatedObjects only if its details
                                            // changed.
                                            iterator.remove();

                                            JsonObject configuredObject = configuredObjects.remove(object.getString("object.name"));

                                            // The discovered status is kept aside so it can be
                                            // restored on an updated instance after the
                                            // comparison.
                                            final Object status = object.remove("status");

                                            // These fields are derived or runtime-only values on
                                            // the stored copy. Removing them lets the comparison
                                            // below ignore them.
                                            configuredObject.remove("interface.link.type"); // removed to evaluate normalized objects
                                            configuredObject.remove("interface.management.port");
                                            configuredObject.remove("status");
                                            configuredObject.remove("instance.tags");

                                            // keep the configured interface speed
                                            Object interfaceSpeed = object.getValue("interface.speed.bytes.per.sec");
                                            // The configured interface speed wins over the
                                            // discovered one, so a speed change alone never marks
                                            // an interface updated. For example, configured
                                            // 125000000 and discovered 12500000 leave 125000000 on
                                            // the object and log both values.
                                            Object configuredInterfaceSpeed = configuredObject.getValue("interface.speed.bytes.per.sec");
                                            if(interfaceSpeed != null && configuredInterfaceSpeed != null) {
                                                if (!interfaceSpeed.equals(configuredInterfaceSpeed)) {
                                                    object.put("interface.speed.bytes.per.sec", configuredInterfaceSpeed);
                                                    LOGGER.info(String.format("existing configured speed : %s  and new speed : %s for object : %s ", configuredInterfaceSpeed, interfaceSpeed, context.getString("object.name")));
                                                }
                                            }

                                            // The comparison uses the encoded JSON text, ignoring
                                            // case. Both the set of fields and their order affect
                                            // the result.
                                            if (!object.encode().equalsIgnoreCase(configuredObject.encode())) { // rediscovered objects need to update
                                                updatedObjects.add(object);
                                                // status is put back after the object is added to
                                                // the list; the list holds the same instance, so the
                                                // updated entry carries it.
                                                object.put("status", status);
                                            }
                                        }

                                    } else {
                                        iterator.remove(); // ignore null instance
                                    }
                                }

                                objects.addAll(updatedObjects);

                                // Joins the optional asynchronous config database write below with
                                // the notification step that follows it.
                                final Promise<Void> future = Promise.promise();

                                // For network interfaces, every remaining instance, new or
                                // updated, gets a derived link type. Instances whose IP equals the
                                // monitor's IP or target are flagged as the management port.
                                if (rediscoverJob == NMSConstants.RediscoverJob.NETWORK_INTERFACE && !objects.isEmpty()) {// normalized discovered objects state link type and management port.

                                    for (int i = 0; i < objects.size(); i++) {

                                        JsonObject object = objects.getJsonObject(i);

                                        if (object.containsKey("interface.ip.address")) {

                                            object.put("interface.link.type", CommonUtil.isWANLink(object.getString("interface.ip.address")) ? "WAN" : "LAN");

                                            if (object.getString("interface.ip.address").equalsIgnoreCase(context.getString("object.ip")) || object.getString("interface.ip.address").equalsIgnoreCase(context.getString("object.target"))) {// discovered in ip address from monitor and interface ip address
                                                object.put("interface.management.port", "yes");
                                            }
                                        }
                                    }

                                    // The stored discovered.objects is rewritten only when at
                                    // least one configured interface changed. The new value is the
                                    // combined new and updated list.
                                    if (!updatedObjects.isEmpty()) {

                                        JsonObject metric = MetricConfigStore.getStore().getItem(metricId).getJsonObject("metric.context").put("discovered.objects", objects);

                                        // After the write, the metric store is reloaded and the
                                        // promise completes. This happens whether or not the write
                                        // succeeded, since asyncResult is not inspected.
                                        Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", metricId),
                                                        MetricConfigStore.getStore().getItem(metricId).put("metric.context", metric), "admin", "127.0.0.1",
                                                asyncResult -> MetricConfigStore.getStore().updateItem(metricId)
                                                        .onComplete(reply -> future.complete()));
                                    } else {
                                        future.complete();
                                    }

                                } else {
                                    future.complete();
                                }

                                future.future().onComplete(handler -> {

                                    // Network service auto-provisioning sends the full objects
                                    // list when it is non-empty. Because updated objects were
                                    // appended into objects, the second condition adds no extra
                                    // case.
                                    if (rediscoverJob == NMSConstants.RediscoverJob.NETWORK_SERVICE) {// created only new objects execute rediscovery operation or update discovered objects
                                        if (!objects.isEmpty() || !updatedObjects.isEmpty()) {
                                            if (isAutoProvision.get()) {// AutoProvision for Network Service
                                                vertx.eventBus().send("object.provision", new JsonObject().mergeIn(context).put("objects", objects));
                                            }
                                        }
                                    }

                                    if (context.containsKey("event.scheduler")) { // update count of discovered objects counter from scheduler

                                        // The scheduler's discovered counter rises by the number
                                        // of new plus updated instances.
                                        SchedulerCacheStore.getStore().addDiscoveredObjects(context.getLong("event.scheduler"), SchedulerCacheStore.getStore().getDiscoveredObjects(context.getLong("event.scheduler")) + objects.size());
                                    }

                                    if (!(rediscoverJob == NMSConstants.RediscoverJob.NETWORK_SERVICE)) {

                                        if (!isAutoProvision.get()) {

                                            JsonArray monitorObjects = new JsonArray();

                                            for (int i = 0; i < objects.size(); i++) {

                                                // Each instance becomes a pending event. It is
                                                // registered with the scheduler, so a later
                                                // provision can clear it, and collected for the UI.
                                                JsonObject event = new JsonObject().put("status", "pending")
                                                        .put("message", String.format("%s found on %s", rediscoverJob.getName(), context.getString("object.name") + " (" + context.getString("object.ip") + ")"))
                                                        .put("object", objects.getJsonObject(i))
                                                        .put("metric.object", context.getLong("metric.object"))
                                                        .put("id", context.getLong("id"))
                                                        .put("rediscover.job", rediscoverJob.getName())
                                                        .put("object.ip", context.getString("object.ip"))
                                                        .put("object.host", context.getString("object.host"))
                                                        .put("object.name", context.getString("object.name"))
                                                        .put("object.target", context.getString("object.target"))
                                                        .put("metric.name", context.getString("metric.name"))
                                                        .put("event.scheduler", context.getLong("event.scheduler"));

                                                SchedulerCacheStore.getStore().addSchedulerEvent(context.getLong("event.scheduler"), event);
                                                monitorObjects.add(event);
                                            }

                                            EventBusConstants.publish(context.getString("session-id"), context.getJsonArray("event.subscribers"), "ui.notification.rediscover.progress", context.put("objects", monitorObjects));

                                        } else {

                                            // Other jobs auto-provision only for monitors
                                            // discovered through the REMOTE or AGENT method. Other
                                            // methods get neither a provision nor a UI list here.
                                            if (context.getString("object.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.REMOTE.name()) || context.getString("object.discovery.method").equalsIgnoreCase(NMSConstants.DiscoveryMethod.AGENT.name())) {

                                                vertx.eventBus().send("object.provision", new JsonObject().mergeIn(context).put("objects", objects));
                                            }
                                        }
                                    }

                                    // This summary is always sent as succeed, even when the count
                                    // of new plus updated instances is 0.
                                    vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "rediscover.job").put("message", String.format("Rediscovery Completed for %s: \n Rediscover Job : %s," + " \n Rediscovered Objects : %s", context.getString("object.name"), rediscoverJob.getName(), objects.size())).put("status", "succeed"));

                                    updateSchedulerProgress(context);
                                });
                            }

                        } else {
                            // A succeed reply without a result still advances scheduler progress.
                            updateSchedulerProgress(context);
                        }
                    }

                } else {
                    // A failed rediscovery publishes the context to the UI as it is and sends a
                    // bare fail notification. It then advances scheduler progress like the success
                    // paths.
                    EventBusConstants.publish(context.getString("session-id"), context.getJsonArray("event.subscribers"), "ui.notification.rediscover.progress", context);
                    vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "rediscover.job").put("status", "fail"));
                    updateSchedulerProgress(context);
                }

            } catch (Exception exception) {
                LOGGER.error(exception);
                // Progress is advanced even after an exception, so the pending-probe count still
                // drops and the scheduler run can finish.
                updateSchedulerProgress(context);
            }

        }).exceptionHandler(LOGGER::error);

        // Removes a pending rediscovery entry once its object has been provisioned successfully.
        // Both the discovery handler and, presumably, the provisioning side send here; only
        // replies with an event.scheduler and status succeed are acted on.
        vertx.eventBus().localConsumer("rediscover.scheduler.update").handler(message -> {

            JsonObject response = (JsonObject) message.body();

            try {

                if (response.getLong("event.scheduler") != null && response.containsKey("status") && response.getString("status").equalsIgnoreCase("succeed")) {

                    JsonArray schedulerEvents = SchedulerCacheStore.getStore().getSchedulerEvents(response.getLong("event.scheduler"));

                    final JsonObject scheduler = SchedulerConfigStore.getStore().getItem(response.getLong("event.scheduler"));

                    // Entries come from the scheduler cache if it holds them, otherwise from the
                    // scheduler config's result array, otherwise from an empty array. Removing
                    // through the iterator changes whichever collection was chosen.
                    Iterator<Object> iterator = schedulerEvents != null ? schedulerEvents.iterator() : (scheduler.getJsonArray("result") != null ? scheduler.getJsonArray("result").iterator() : new JsonArray(new ArrayList<>(1)).iterator());

                    boolean isRediscovered = false;

                    while (iterator.hasNext()) {

                        JsonObject item = JsonObject.mapFrom(iterator.next());

                        // App entries match on object.ip, object.name and metric.type, all
                        // compared ignoring case. The first match is removed and the scan stops.
                        if (response.getString("rediscover.job").equalsIgnoreCase(NMSConstants.RediscoverJob.APP.getName())) {
                            if ((item.getString("object.ip") != null && item.getString("object.ip").equalsIgnoreCase(response.getString("object.ip"))) && (item.getString("object.name") != null && item.getString("metric.type") != null) && (item.getString("object.name").equalsIgnoreCase(response.getString("object.name")) && item.getString("metric.type").equalsIgnoreCase(response.getString("metric.type")))) {
                                isRediscovered = true;
                                iterator.remove();
                                break;
                            }

                        } else {

                            // A reply with an objects list instead of a single object is matched
                            // entry by entry against each pending item, by object name and type.
                            if (response.getJsonObject("object") == null) {

                                if (response.getJsonArray("objects") != null) {

                                    for (int i = 0; i < response.getJsonArray("objects").size(); i++) {

                                        JsonObject event = new JsonObject().mergeIn(response).put("object", response.getJsonArray("objects").getJsonObject(i));

                                        if (item.getJsonObject("object").getString("object.name") != null && item.getJsonObject("object").getString("object.type") != null && (item.getJsonObject("object").getString("object.name").equalsIgnoreCase(event.getJsonObject("object").getString("object.name"))) && (item.getJsonObject("object").getString("object.type").equalsIgnoreCase(event.getJsonObject("object").getString("object.type")))) {
                                            isRediscovered = true;
                                            iterator.remove();
                                            // This break leaves only the inner loop. The outer
                                            // scan continues, so every pending item matching any
                                            // listed object is removed.
                                            break;
                                        }
                                    }
                                }
                            } else {

                                // A single-object reply matches on the nested object's name and
                                // type. The first match is removed and the scan stops.
                                if (item.getJsonObject("object") != null && item.getJsonObject("object").getString("object.name") != null && item.getJsonObject("object").getString("object.type") != null && (item.getJsonObject("object").getString("object.name").equalsIgnoreCase(response.getJsonObject("object").getString("object.name"))) && (item.getJsonObject("object").getString("object.type").equalsIgnoreCase(response.getJsonObject("object").getString("object.type")))) {
                                    isRediscovered = true;
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                    }

                    if (isRediscovered) {

                        // While the scheduler still has pending probes and its events live in the
                        // cache, the trimmed list goes back to the cache. Otherwise the
                        // scheduler's result array is written to the config database and the store
                        // is reloaded.
                        if (schedulerEvents != null && SchedulerCacheStore.getStore().getSchedulerPendingProbes(response.getLong("event.scheduler")) > 0) {

                            SchedulerCacheStore.getStore().updateSchedulerEvent(response.getLong("event.scheduler"), schedulerEvents);

                        } else {
                            Bootstrap.configDBService().update("scheduler", new JsonObject().put("field", "id").put("value", scheduler.getLong("id")), new JsonObject().put("result", scheduler.getJsonArray("result")), "admin", "127.0.0.1", handler -> SchedulerConfigStore.getStore().updateItem(scheduler.getLong("id")));
                        }
                    }
                }

            } catch (Exception exception) {
                LOGGER.error(exception);
            }

        }).exceptionHandler(LOGGER::error);

        // Topology replies only close their event: test replies are cleared and everything else is
        // completed. No caches are touched here.
        vertx.eventBus().localConsumer("topology.response").handler(message -> {

            try {

                JsonObject response = (JsonObject) message.body();

                if (response.getString("remote.event.processor.uuid") != null && response.getString("remote.event.processor.uuid").equalsIgnoreCase(Bootstrap.getRegistrationId())) {
                    EventBusConstants.updateEvent(response.getLong("event.id"), String.format("Response received at %s", DateTimeUtil.timestamp()));
                }

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("topology progress event: %s", CommonUtil.removeSensitiveFields(response, true).encodePrettily()));
                }

                if (response.containsKey("event") && response.getString("event").equalsIgnoreCase("ui.action.topology.plugin.test")) {
                    EventBusConstants.clear(response);
                } else {
                    EventBusConstants.complete(response);
                }

            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        }).exceptionHandler(throwable -> LOGGER.error(throwable));
        // Completed only after all five consumers are registered.
        promise.complete();
    }

    /**
     * Sends one result row to the enricher. Context sync runs first because it strips the
     * plugin-id, system.tags and valid.oids keys from data before data becomes the reply's result.
     */
    private void send(final JsonObject data, final JsonObject response) {

        try {
            syncMetricContext(data, response);

            response.put("result", data);

            // Rows carrying their own status update the status cache at the reply's timestamp,
            // without checking whether the entry already exists.
            if (data.containsKey("status")) {
                ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), CommonUtil.getString(data.getString("status")), response.getLong("event.timestamp"));
            }

            // copy.required true is set on every row sent to metric.enricher, from both send
            // methods.
            vertx.eventBus().send("metric.enricher", response.put("copy.required", true));
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Moves context a plugin returned inside the result into the stored metric config. It also
     * forwards metadata fields and tags, and saves valid OIDs once.
     */
    private void syncMetricContext(final JsonObject data, final JsonObject response) {

        try {

            // The plugin id is used as a string key into data. For example, plugin.id 42 looks for
            // data key "42".
            final String pluginId = CommonUtil.getString(response.getInteger("plugin.id"));

            if (data.containsKey(pluginId)) {

                JsonObject metric = MetricConfigStore.getStore().getItem(response.getLong("id"));
                JsonObject context = data.getJsonObject(pluginId);

                // The plugin's block is removed from data so it is not enriched as a metric group.
                data.remove(pluginId);

                JsonObject metricContext = metric.getJsonObject("metric.context");

                // Metadata fields are sent to change.local.notification first. They are then
                // removed from both context and response, so they play no part in the
                // stored-context comparison and do not travel on with the reply.
                if (context.getJsonObject("metadata.fields") != null) { // MP can share metadata fields
                    vertx.eventBus().send("change.local.notification", response.put("metadata.fields", context.getJsonObject("metadata.fields")).put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_METADATA_FIELDS.name())); // sync detected metadata fields from MPs response.

                    context.remove("metadata.fields");
                    response.remove("metadata.fields");
                    response.remove("change.notification.type");
                }

                // The database is written only when no context is stored for this plugin id, or
                // when the stored one encodes differently. Identical context on every poll causes
                // no writes.
                if (!(metricContext.containsKey(pluginId) && metricContext.getJsonObject(pluginId).encode().equalsIgnoreCase(context.encode()))) {

                    metricContext.put(pluginId, context);

                    // metricContext is part of metric, so the new plugin context is already inside
                    // the object written here. The metric store is reloaded only when the write
                    // succeeds.
                    Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", response.getLong("id")), metric, "admin", "127.0.0.1", asyncResult -> {

                        if (asyncResult.succeeded()) {
                            MetricConfigStore.getStore().updateItem(response.getLong("id"));
                        } else {
                            LOGGER.error(asyncResult.cause());
                        }

                    });
                }
            }

            if (data.containsKey("system.tags") && !data.getJsonArray("system.tags").isEmpty()) {

                // Non-empty tags are forwarded to tag.sync on the reply, then removed from data so
                // they do not reach the enricher as a metric group.
                vertx.eventBus().send("tag.sync", response.put("system.tags", data.getJsonArray("system.tags")));

                // sync tags
                data.remove("system.tags"); // delete from temporary result store
                response.remove("change.notification.type");

            }

            // Valid OIDs are stored only the first time. Once metric.context holds them, later
            // replies leave valid.oids in data, and it travels on in the result.
            if (data.containsKey("valid.oids") && !data.getJsonObject("valid.oids").isEmpty()) {

                JsonObject metric = MetricConfigStore.getStore().getItem(response.getLong("id"));
                JsonObject metricContext = metric.getJsonObject("metric.context");

                if (!metricContext.containsKey("valid.oids")) {

                    metricContext.put("valid.oids", data.getJsonObject("valid.oids"));

                    data.remove("valid.oids");

                    Bootstrap.configDBService().update("metric", new JsonObject().put("field", "id").put("value", response.getLong("id")), metric, "admin", "127.0.0.1", asyncResult -> {
                        if (asyncResult.succeeded()) {
                            MetricConfigStore.getStore().updateItem(response.getLong("id"));
                        } else {
                            LOGGER.error(asyncResult.cause());
                        }
                    });
                }
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Copies a monitor's availability onto its agent's cached heartbeat. This applies only to
     * server-category monitors that name an agent, and only while that agent is enabled.
     */
    private void updateAgentStatus(final JsonObject response) {

        try {

            if (response.containsKey("object.agent") && NMSConstants.getCategory(NMSConstants.Type.valueOfName(response.getString("object.type"))) == NMSConstants.Category.SERVER) {

                final JsonObject agent = AgentConfigStore.getStore().getItem(response.getLong("object.agent"));

                if (agent != null) {

                    if (agent.containsKey("agent.state") && agent.getString("agent.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {

                        // heartbeat.state comes from the reply if given. Otherwise it is Running
                        // when status is Up and Not Reachable for any other status. status and
                        // event.timestamp are copied as they are.
                        JsonObject agentStatus = AgentCacheStore.getStore().getItem(agent.getLong("id")).put("heartbeat.state", response.getString("status").equalsIgnoreCase("Up") ? response.getString("heartbeat.state", "Running") : response.getString("heartbeat.state", "Not Reachable")).put("status", response.getString("status")).put("event.timestamp", response.getLong("event.timestamp"));

                        // duration comes from the reply if present. Otherwise the cached value is
                        // kept, and if the cache has none, the event timestamp is used.
                        if (response.containsKey("duration")) {
                            agentStatus.put("duration", response.getLong("duration"));
                        }

                        if (!agentStatus.containsKey("duration")) {
                            agentStatus.put("duration", agentStatus.getLong("event.timestamp"));
                        }

                        AgentCacheStore.getStore().updateItem(agent.getLong("id"), agentStatus);

                    } else {
                        LOGGER.warn(String.format("agent %s availability skipped, reason: agent is disabled", agent.getLong("id")));
                    }
                }
            }

        } catch (final Exception exception) {
            LOGGER.error(exception.getCause());
        }
    }

    private String getServiceCheckName(final NMSConstants.Type type, final JsonObject data) {

        String serviceCheckName;

        switch (type) {

            case PING:

            case URL:

            case DOMAIN: {

                serviceCheckName = data.getString("object.target");

                break;
            }

            case PORT: {
                serviceCheckName = CommonUtil.getString(data.getInteger("port"));
                break;
            }

            case DNS: {
                serviceCheckName = data.getString("dns.lookup.address") + ":" + data.getString("dns.record.type");
                break;
            }

            case NTP:
            case RADIUS:
            case EMAIL:
            case FTP:
            case CERTIFICATE: {
                serviceCheckName = data.getString("object.target") + ":" + CommonUtil.getString(data.getInteger("port"));
                break;
            }

            default: {
                serviceCheckName = null;
            }
        }

        return serviceCheckName;
    }

    /**
     * Registers a discovered app event with the scheduler when the run has one. The event goes to
     * the requesting session when there is one, otherwise it is broadcast only for agent-driven
     * app rediscovery. Other cases reach no UI.
     */
    private void publish(final JsonObject context, final JsonObject event) {

        if (context.containsKey("event.scheduler")) {
            SchedulerCacheStore.getStore().addSchedulerEvent(context.getLong("event.scheduler"), event);
        }

        if (context.getString("session-id") != null) {// Manual App rediscovery
            EventBusConstants.publish(context.getString("session-id"), context.getJsonArray("event.subscribers"), "ui.notification.rediscover.progress", event);
        } else if (context.containsKey("object.agent") && context.getString("rediscover.job").equalsIgnoreCase(NMSConstants.RediscoverJob.APP.getName())) { // Auto App rediscovery from agent

            EventBusConstants.publish("ui.notification.rediscover.progress", event);
        }
    }

    /**
     * Each branch of the rediscover handler ends with this call. It updates the scheduler's
     * pending-probe count, and when the count reads zero it sends scheduler.complete and tells the
     * UI to stop the rediscovery view. Missing, zero or negative scheduler ids are ignored.
     */
    private void updateSchedulerProgress(final JsonObject context) {

        try {
            if (context.containsKey("event.scheduler") && CommonUtil.getLong(context.getValue("event.scheduler")) > 0L) {

                SchedulerCacheStore.getStore().updatePendingProbes(context.getLong("event.scheduler"));

                if (SchedulerCacheStore.getStore().getSchedulerPendingProbes(context.getLong("event.scheduler")) == 0) {
                    vertx.eventBus().send("scheduler.complete", context);
                    EventBusConstants.publish("ui.action.rediscover.stop", context); // trigger ui
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception.getCause());
        }
    }

    /**
     * Forwards the reply as it is, with no context sync and no status update.
     */
    private void send(final JsonObject response) {
        vertx.eventBus().send("metric.enricher", response.put("copy.required", true));
    }

    /**
     * Confirms a poll timeout with a ping runbook before declaring the monitor Down. A monitor
     * already cached as Down is left alone, so no probe is sent.
     */
    private void probeObjectStatus(final JsonObject response) {

        final String status = ObjectStatusCacheStore.getStore().getItem(response.getLong("metric.object"));

        if (status == null || !status.equalsIgnoreCase("Down")) {

            // The monitor's metric entry is removed from the metric cache. Only a successful probe
            // adds it back, using the reply's id and polling time.
            MetricCacheStore.getStore().deleteMetric(response.getLong("metric.object"));

            response.remove("object.event.processors");

            final JsonObject runbookPlugin = RunbookPluginConfigStore.getStore().getItem(Runbook.RunbookPluginId.PING.getName());

            if (runbookPlugin != null) {

                final JsonObject entity = new JsonObject().mergeIn(response).mergeIn(runbookPlugin);

                // The runbook request targets the ping plugin with a PING_PROBE engine request,
                // asks for a reply, and names this monitor as the only entity.
                entity.put("plugin.engine.request", PluginEngineConstants.PluginEngineRequest.PING_PROBE.getName()).put(".reply", "yes").put("runbook.plugin.entities", new JsonArray(new ArrayList<>(1)).add(response.getLong("metric.object"))).put("event.type", "runbook");

                // Uses the five-minute timeout. A failed or timed-out request does nothing, so the
                // status stays unset and no policy event is sent.
                vertx.eventBus().request("runbook", entity, DELIVERY_OPTIONS, reply -> {

                    try {

                        if (reply.succeeded() && reply.result().body() != null) {

                            final JsonObject context = (JsonObject) reply.result().body();

                            if (context.containsKey("event.reply.contexts")) {

                                // Only the first reply context is read. Status succeed means Up;
                                // anything else means Down.
                                JsonObject result = context.getJsonArray("event.reply.contexts").getJsonObject(0);

                                if (result != null && CommonUtil.isNotNullOrEmpty(result.getString("status")) && result.getString("status").equalsIgnoreCase("succeed")) {

                                    MetricCacheStore.getStore().addMetric(response.getLong("id"), response.getInteger("metric.polling.time"));
                                    response.put("status", "Up");

                                } else {
                                    response.put("status", "Down");
                                }

                                // The confirmed status goes to the cache, then to the alert
                                // policy, then to the agent heartbeat.
                                ObjectStatusCacheStore.getStore().updateItem(response.getLong("metric.object"), response.getString("status"), response.getLong("event.timestamp"));

                                vertx.eventBus().send("metric.policy", response); // alert policy
                                updateAgentStatus(response);
                            }
                        }

                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                });
            } else {
                // Without a ping runbook plugin, the timeout is only logged and no status is set.
                LOGGER.warn(String.format("failed to probe ping runbook for monitor %s , reason : ping runbook not found", response.getString("object.ip")));
            }
        }
    }

    /**
     * Tests each host and port pair and rewrites the entry in place. The array is also attached to
     * the reply's result, which must already exist.
     */
    private void setCloudServiceMetrics(JsonObject response, JsonArray cloudServices) {

        response.getJsonObject("result").put("cloud.service", cloudServices);

        for (int i = 0; i < cloudServices.size(); i++) {

            JsonObject cloudService = cloudServices.getJsonObject(i);

            JsonObject probe = PortUtil.test(cloudService.getString("cloud.service"), cloudService.getInteger("port"));

            cloudService.put("status", probe.getString("status"));

            // The entry name becomes host:port and the separate port key is removed. For example,
            // host h with port 993 becomes "h:993".
            cloudService.put("cloud.service", cloudService.getString("cloud.service") + ":" + cloudService.remove("port"));

            if (cloudService.getString("status").equalsIgnoreCase("Up")) {
                // Latency, taken from the probe's result, is recorded only for endpoints that
                // answered Up.
                cloudService.put("cloud.service.latency.ms", probe.getLong("result"));
            }
        }
    }

    /**
     * Finishes a UI-driven test. A failed reply gets a one-entry errors array holding message,
     * error code and, when present, the error text.
     */
    private void notify(final JsonObject response, final String event) {

        if (!response.getString("status").equalsIgnoreCase("succeed")) {
            response.put("errors", response.containsKey("error") ? new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("error", response.getValue("error")).put("message", response.getString("message")).put("error.code", response.getString("error.code"))) : new JsonArray(new ArrayList<>(1)).add(new JsonObject().put("message", response.getString("message")).put("error.code", response.getString("error.code"))));
        }

        // The order is progress update with the full reply, then completing the event, then
        // publishing the result to the requesting session.
        vertx.eventBus().send("event.progress.update", new JsonObject().put("event.id", response.getLong("event.id")).put("event.context", response));

        EventBusConstants.complete(response);

        EventBusConstants.publish(response.getString("session-id"), event, response);
    }
}
