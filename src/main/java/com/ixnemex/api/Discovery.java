/*
 * Serves the REST endpoints for discovery profiles: create, update, read, list and delete, plus
 * actions to run or abort a discovery, launch application discovery against existing objects, and
 * read or edit a run's results and progress. Create and update pass the request body through
 * qualify and format, which resolve user tags and fill in the target name before the base class
 * stores it. Run, abort and application discovery only post messages on the Vert.x event bus, so
 * their replies confirm that a request was sent, not that the work finished. Read endpoints
 * combine the stored configuration with live state from the discovery cache, the scheduler store
 * and the object store.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.CredentialProfileConfigStore;
import com.ixnemex.store.DiscoveryCacheStore;
import com.ixnemex.store.DiscoveryConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Discovery extends AbstractAPI {

    /**
     * Keys used in discovery records and request bodies; the target-type values below are the
     * accepted forms of a discovery target.
     */
    public static final String DISCOVERY_CREDENTIAL_PROFILES = "discovery.credential.profiles";
    public static final String DISCOVERY_CATEGORY = "discovery.category";
    public static final String DISCOVERY_OBJECT_TYPE = "discovery.object.type";
    public static final String DISCOVERY_TYPE = "discovery.type";
    public static final String DISCOVERY_TYPE_IP_ADDRESS = "ip.address";
    public static final String DISCOVERY_TYPE_IP_ADDRESS_RANGE = "ip.address.range";
    public static final String DISCOVERY_TYPE_CSV = "csv";
    public static final String DISCOVERY_TYPE_CIDR = "cidr";
    public static final String DISCOVERY_GROUPS = "discovery.groups";
    public static final String DISCOVERY_EVENT_PROCESSORS = "discovery.event.processors";
    public static final String DISCOVERY_CONTEXT = "discovery.context";
    public static final String DISCOVERY_NAME = "discovery.name";
    public static final String DISCOVERY_TARGET = "discovery.target";
    public static final String DISCOVERY_TARGET_TYPE = "discovery.target.type";
    public static final String DISCOVERY_AGENTS = "discovery.agents";
    public static final String DISCOVERY_EMAIL_RECIPIENTS = "discovery.email.recipients";
    public static final String DISCOVERY_SMS_RECIPIENTS = "discovery.sms.recipients";
    public static final String DISCOVERY_STATUS = "discovery.status";
    public static final String DISCOVERY_METHOD = "discovery.method";
    public static final String DISCOVERY_PROGRESS = "discovery.progress";
    public static final String DISCOVERY_TOTAL_OBJECTS = "discovery.total.objects";
    public static final String DISCOVERY_DISCOVERED_OBJECTS = "discovery.discovered.objects";
    public static final String DISCOVERY_FAILED_OBJECTS = "discovery.failed.objects";
    public static final String DISCOVERY_SCHEDULER = "discovery.scheduler";
    public static final String DISCOVERY_STATISTICS = "discovery.statistics";
    public static final String DISCOVERY_TARGET_NAME = "discovery.target.name";
    public static final String DISCOVERY_EXCLUDE_TARGET_TYPE = "discovery.exclude.target.type";
    public static final String DISCOVERY_EXCLUDE_TARGETS = "discovery.exclude.targets";
    public static final Integer DISCOVERY_CSV_MAX_PROBE_LIMIT = 512;
    public static final String DISCOVERY_USER_TAGS = "discovery.user.tags";
    public static final String DISCOVERY_CONFIG_MANAGEMENT_STATUS = "discovery.config.management.status";
    public static final String DISCOVER_DOWN_INTERFACE_STATUS = "discover.down.interface.status";
    /**
     * Shared logger for every handler in this class, including the debug dump of application
     * discovery requests.
     */
    private static final Logger LOGGER = new Logger(Discovery.class, "api", "Discovery API");

    /**
     * Binds this API to the "discoveries" endpoint and the discovery config store, which the
     * inherited create, update and delete handling works against.
     */
    public Discovery() {
        super("discoveries", DiscoveryConfigStore.getStore(), LOGGER);
    }

    /**
     * Registers the custom routes on top of the inherited ones; any failure during registration is
     * logged rather than thrown, so startup continues with whatever routes were added.
     */
    @Override
    public void init(Router router) {
        try {
            super.init(router, Set.of("get"));
            router.get(String.format("/%s/:id", endpoint)).handler(this::get);
            router.get(String.format("/%s", endpoint)).handler(this::getAll);
            // Vert.x tries routes in the order they were registered, and "/discoveries/:id/run"
            // would also match "application/run" with id "application", so this route has to be
            // registered before it.
            router.post(String.format("/%s/application/run", endpoint)).handler(this::runApplicationDiscovery);
            router.post(String.format("/%s/:id/run", endpoint)).handler(this::runDiscovery);
            router.post(String.format("/%s/:id/abort", endpoint)).handler(this::abortDiscovery);
            router.get(String.format("/%s/:id/progress", endpoint)).handler(this::getProgress);
            router.get(String.format("/%s/:id/result", endpoint)).handler(this::getResult);
            router.put(String.format("/%s/:id/result", endpoint)).handler(this::updateResult);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * When a discovery is deleted, its discovery-type scheduler jobs are removed first so no
     * scheduled run points at a profile that no longer exists.
     */
    @Override
    protected Future<Void> afterDelete(JsonObject existingConfig, RoutingContext routingContext) {
        JobScheduler.deleteSchedulers(existingConfig, JobScheduler.JobType.DISCOVERY.getName());
        return super.afterDelete(existingConfig, routingContext);
    }

    /**
     * New profiles go through qualify, which sets the initial status and zero counters.
     */
    @Override
    protected Future<JsonObject> beforeCreate(RoutingContext routingContext) {
        return qualify(routingContext, "create");
    }

    /**
     * Updates go through qualify, which merges the formatted body over the stored record for the
     * path id.
     */
    @Override
    protected Future<JsonObject> beforeUpdate(RoutingContext routingContext) {
        return qualify(routingContext, "update");
    }

    /**
     * Prepares the body for storage; the returned future is always already complete, so callers
     * continue immediately.
     */
    private Future<JsonObject> qualify(RoutingContext routingContext, String intent) {
        final Promise<JsonObject> promise = Promise.promise();
        final JsonObject entity = routingContext.body().asJsonObject();
        // User tags are swapped for whatever the tag store's addItems returns; an absent or empty
        // tag array is left untouched.
        if (entity.getJsonArray(Discovery.DISCOVERY_USER_TAGS) != null && !entity.getJsonArray(Discovery.DISCOVERY_USER_TAGS).isEmpty()) {
            entity.put(Discovery.DISCOVERY_USER_TAGS, TagConfigStore.getStore().addItems(entity.getJsonArray(Discovery.DISCOVERY_USER_TAGS), Tag.TagType.OBJECT.getName(), "1"));
        }
        // Only the exact intent "create" (any letter case) resets status and counters; every other
        // intent is treated as an update of an existing record.
        if (intent.equalsIgnoreCase("create")) {
            promise.complete(format(entity.put(Discovery.DISCOVERY_STATUS, "Not Run Yet").put(DISCOVERY_TOTAL_OBJECTS, 0).put(DISCOVERY_DISCOVERED_OBJECTS, 0)));
        } else {
            // The merge goes into the stored record, so fields the request omits keep their stored
            // values; for example, a body with only a new name keeps the stored target and
            // credential profiles.
            promise.complete(DiscoveryConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id"))).mergeIn(format(entity)));
        }
        return promise.future();
    }

    /**
     * Works on a copy so the caller's entity is not modified, and derives the display field
     * discovery.target.name.
     */
    private JsonObject format(final JsonObject entity) {
        final JsonObject discovery = new JsonObject().mergeIn(entity);
        // For an OBJECT target, discovery.target holds the object id as a string, and the name
        // comes from that object's object.name, replacing any name the client sent.
        if (discovery.containsKey(Discovery.DISCOVERY_TARGET_TYPE) && NMSConstants.DiscoveryTargetType.valueOf(discovery.getString(Discovery.DISCOVERY_TARGET_TYPE)) == NMSConstants.DiscoveryTargetType.OBJECT) {
            discovery.put(Discovery.DISCOVERY_TARGET_NAME, ObjectConfigStore.getStore().getItem(CommonUtil.getLong(discovery.getString(Discovery.DISCOVERY_TARGET))).getString("object.name"));
        } else if (discovery.containsKey(Discovery.DISCOVERY_TARGET) && !discovery.containsKey(Discovery.DISCOVERY_TARGET_NAME)) {
            discovery.put(Discovery.DISCOVERY_TARGET_NAME, discovery.getValue(Discovery.DISCOVERY_TARGET));
        }
        return discovery;
    }

    /**
     * Returns one profile with tag names, a live run state and a scheduler flag; an unknown id
     * yields success with an empty result rather than an error.
     */
    @Override
    protected void get(RoutingContext routingContext) {
        try {
            long id = CommonUtil.getLong(routingContext.request().getParam("id"));
            JsonObject result = DiscoveryConfigStore.getStore().getItem(id);
            if (result == null || result.isEmpty()) {
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                        .put("result", new JsonObject()));
                return;
            }
            // Stored tags are resolved into what the tag store returns for them before the record
            // is sent.
            result.put(Discovery.DISCOVERY_USER_TAGS, TagConfigStore.getStore().getItems(result.getJsonArray(Discovery.DISCOVERY_USER_TAGS)));
            // Records for the FTP and RADIUS object types have their sensitive fields stripped
            // before being returned.
            if (result.getString(Discovery.DISCOVERY_OBJECT_TYPE).equalsIgnoreCase(NMSConstants.Type.FTP.getName()) || result.getString(Discovery.DISCOVERY_OBJECT_TYPE).equalsIgnoreCase(NMSConstants.Type.RADIUS.getName())) {
                result = CommonUtil.removeSensitiveFields(result, true);
            }
            // Asks the scheduler store for discovery-type schedulers whose context lists this id;
            // the flag below is "yes" only if the returned array contains the id.
            final JsonArray schedulers = SchedulerConfigStore.getStore().getSchedulerObjects("scheduler.context",
                    "objects", new JsonArray().add(id), JobScheduler.JobType.DISCOVERY.getName());

            // "state" reflects the discovery cache at request time, so a profile started through
            // runDiscovery shows "Running" until the cache stops reporting it.
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                    .put("result", result.put("state", DiscoveryCacheStore.getStore().discoveryRunning(result.getLong("id"))
                            ? "Running" : "Not Running").put(DISCOVERY_SCHEDULER, schedulers.contains(result.getLong("id")) ? "yes" : "no")));
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Same enrichment as get, applied to every stored profile; the scheduler lookup is made once
     * for all ids instead of once per profile.
     */
    @Override
    protected void getAll(RoutingContext routingContext) {
        try {
            final JsonArray result = new JsonArray();
            JsonObject entity;
            JsonArray discoveries = DiscoveryConfigStore.getStore().getItems();
            final JsonArray schedulers = SchedulerConfigStore.getStore().getSchedulerObjects("scheduler.context",
                    "objects", DiscoveryConfigStore.getStore().getIds(), JobScheduler.JobType.DISCOVERY.getName());
            for (int index = 0; index < discoveries.size(); index++) {
                entity = discoveries.getJsonObject(index);
                if (entity.getString(Discovery.DISCOVERY_OBJECT_TYPE).equalsIgnoreCase(NMSConstants.Type.FTP.getName()) || entity.getString(Discovery.DISCOVERY_OBJECT_TYPE).equalsIgnoreCase(NMSConstants.Type.RADIUS.getName())) {
                    entity = CommonUtil.removeSensitiveFields(entity, true);
                }
                // Each record is annotated with its scheduler flag and live run state before being
                // added to the response array.
                entity.put(DISCOVERY_SCHEDULER, schedulers.contains(entity.getLong("id")) ? "yes" : "no").put("state", DiscoveryCacheStore.getStore().discoveryRunning(entity.getLong("id"))
                        ? "Running" : "Not Running");
                result.add(entity);
            }
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                    .put("result", result));
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Aborts only a run the cache reports as active; a profile that is not running gets a 400 with
     * code MD022.
     */
    private void abortDiscovery(RoutingContext routingContext) {
        try {
            final long discoveryId = CommonUtil.getLong(routingContext.request().getParam("id"));
            if (DiscoveryCacheStore.getStore().discoveryRunning(discoveryId)) {
                // Fire-and-forget send of the bare id, so the success reply below means the abort
                // was requested, not confirmed.
                Bootstrap.vertx().eventBus().send("discovery.abort", discoveryId); //aborting discovery
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                        .put("message", String.format("Discovery %s aborted successfully", DiscoveryConfigStore.getStore().getDiscoveryName(discoveryId))));
            } else {
                send(routingContext, new JsonObject().put("error.code", "MD022").put("response-code", 400).put("status", "fail")
                        .put("message", String.format("Failed to abort discovery %s because it is not running", DiscoveryConfigStore.getStore().getDiscoveryName(discoveryId))));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Starts a run unless the cache already reports one for this id, which keeps two runs of the
     * same profile from being started through this endpoint.
     */
    private void runDiscovery(RoutingContext routingContext) {
        try {
            final long discoveryId = CommonUtil.getLong(routingContext.request().getParam("id"));
            if (!DiscoveryCacheStore.getStore().discoveryRunning(discoveryId)) {
                // The run request carries the caller's user name taken from the authenticated
                // principal.
                Bootstrap.vertx().eventBus().send("discovery.run", new JsonObject().put("id", discoveryId).put("user.name", routingContext.user().principal().getString("user.name")));

                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                        .put("message", String.format("Discovery %s started successfully", DiscoveryConfigStore.getStore().getDiscoveryName(discoveryId))));
            } else {
                send(routingContext, new JsonObject().put("error.code", "MD022").put("response-code", 400).put("status", "fail")
                        .put("message", String.format("Discovery for %s is already running", DiscoveryConfigStore.getStore().getDiscoveryName(discoveryId))));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }

    }

    /**
     * Launches discovery of an application metric type on objects that already exist, sending one
     * discovery event per eligible target, and replies with success if at least one event was
     * sent.
     */
    private void runApplicationDiscovery(RoutingContext routingContext) {
        try {
            final JsonObject entity = routingContext.body().asJsonObject();
            if (CommonUtil.debugEnabled()) {
                LOGGER.debug(String.format("application discovery request %s", CommonUtil.removeSensitiveFields(entity, true)));
            }
            // Fields of discovery.context are lifted to the top level so later lookups such as
            // metric.type and discovery.method read them directly.
            entity.mergeIn(entity.getJsonObject(Discovery.DISCOVERY_CONTEXT));
            // The metric plugin is derived from the requested metric.type and travels with every
            // target event.
            entity.put("metric.plugin", NMSConstants.getMetricPlugin(NMSConstants.Type.valueOfName(entity.getString("metric.type"))));
            final JsonArray targets = entity.getJsonArray(Discovery.DISCOVERY_TARGET);
            JsonArray credentialProfiles = new JsonArray();
            if (entity.containsKey(Discovery.DISCOVERY_CREDENTIAL_PROFILES)) {
                final JsonArray profiles = entity.getJsonArray(Discovery.DISCOVERY_CREDENTIAL_PROFILES);
                // The id list is removed from the entity because the entity is later merged into
                // each target; left in place, it would overwrite the resolved profiles with bare
                // ids.
                entity.remove(Discovery.DISCOVERY_CREDENTIAL_PROFILES);
                credentialProfiles.addAll(CredentialProfileConfigStore.getStore().getItems(profiles));
                // Each resolved profile has its credential.profile.context flattened into the
                // profile itself.
                for (int index = 0; index < credentialProfiles.size(); index++) {
                    credentialProfiles.getJsonObject(index).mergeIn(credentialProfiles.getJsonObject(index).getJsonObject("credential.profile.context"));
                    credentialProfiles.getJsonObject(index).remove("credential.profile.context");
                }
            }
            JsonObject target;
            int discoveries = 0;
            // Each entry of discovery.target is an object id; the object's stored config is the
            // base of the event for that target.
            for (int index = 0; index < targets.size(); index++) {
                target = ObjectConfigStore.getStore().getItem(targets.getLong(index));
                // Object context fields are lifted to the top level in the same way as the request
                // context.
                if (target.getJsonObject("object.context") != null) {
                    target.mergeIn(target.getJsonObject("object.context"));
                    target.remove("object.context");
                }
                // if user choice for discovery we are not using object discovery profile.
                if (!credentialProfiles.isEmpty()) {
                    // Profiles chosen in the request override any per-object lookup, and every
                    // target shares the same array.
                    target.put(Discovery.DISCOVERY_CREDENTIAL_PROFILES, credentialProfiles);
                } else {
                    // Without chosen profiles, the credential profile of the object's own metric
                    // whose type equals the object type is reused.
                    final JsonArray metrics = MetricConfigStore.getStore().getItemsByObjectId(target.getLong("id"));
                    JsonObject metric, profile;
                    for (int counter = 0; counter < metrics.size(); counter++) {
                        metric = metrics.getJsonObject(counter);
                        // A profile id of -1 marks a metric with no credential profile, so such
                        // metrics are skipped.
                        if (metric.getString("metric.type").equalsIgnoreCase(target.getString("object.type")) && metric.getLong("metric.credential.profile") != -1) {
                            profile = CredentialProfileConfigStore.getStore().getItem(metric.getLong("metric.credential.profile"));
                            if (profile != null) {
                                // The profile is attached only if its protocol matches the
                                // protocol of the requested metric type; for example, a profile of
                                // a different protocol leaves the target with no credential
                                // profile.
                                if (NMSConstants.getProtocol(NMSConstants.Type.valueOfName(entity.getString("metric.type"))) == NMSConstants.Protocol.valueOfName(profile.getString("credential.profile.protocol"))) {
                                    profile.mergeIn(profile.getJsonObject("credential.profile.context"));
                                    profile.remove("credential.profile.context");
                                    target.put(Discovery.DISCOVERY_CREDENTIAL_PROFILES, new JsonArray(new ArrayList(1)).add(profile));
                                }
                                // The search stops at the first metric whose profile exists, even
                                // when the protocol check failed, so later metrics are not tried.
                                break;
                            }
                        }
                    }
                }
                // Agent-managed objects are discovered through the agent when the request asks for
                // AGENT; otherwise they switch to REMOTE only if a credential profile is
                // available.
                if (target.containsKey("object.agent")) {
                    if (entity.getString(Discovery.DISCOVERY_METHOD).equalsIgnoreCase(NMSConstants.DiscoveryMethod.AGENT.name())) {
                        target.put("object.discovery.method", NMSConstants.DiscoveryMethod.AGENT.name());
                    } else if (target.getJsonArray(Discovery.DISCOVERY_CREDENTIAL_PROFILES) != null && !target.getJsonArray(Discovery.DISCOVERY_CREDENTIAL_PROFILES).isEmpty()) {
                        target.remove("object.agent");
                        target.put("object.discovery.method", NMSConstants.DiscoveryMethod.REMOTE.name());
                    }
                }
                // Only enabled objects are sent; others are silently skipped and do not count.
                if (target.getString("object.state").equalsIgnoreCase(NMSConstants.State.ENABLE.name())) {
                    // A server-category object with an agent is skipped when its cached status
                    // exists and is anything other than "Up"; with no cached status it is still
                    // sent.
                    final boolean down = target.containsKey("object.agent") && NMSConstants.getCategory(NMSConstants.Type.valueOfName(target.getString("object.type"))) == NMSConstants.Category.SERVER && ObjectStatusCacheStore.getStore().getItem(target.getLong("id")) != null && !ObjectStatusCacheStore.getStore().getItem(target.getLong("id")).equalsIgnoreCase("Up");
                    if (!down) {
                        // Request fields override the object's fields of the same name, then
                        // object.type is replaced by the requested metric type and the object id
                        // is kept as metric.object.
                        target.mergeIn(entity);
                        discoveries++;
                        // discovery.category is taken from the object's category after the merge,
                        // and the caller's session id and user name go with each event.
                        route(target.put("object.type", entity.getString("metric.type")).put("metric.object", targets.getLong(index)).put(DISCOVERY_CATEGORY, target.getString("object.category")).put("session-id", routingContext.user().principal().getString("session-id")), routingContext.user().principal().getString("user.name"));
                    }
                }
            }
            // Worked case: targets 101 and 102 where 101 is enabled and 102 disabled give
            // discoveries = 1 and a success reply; if neither qualifies, a 400 with code MD031
            // names the agent or object entity according to discovery.method.
            if (discoveries > 0) {
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                        .put("message", "Application Discovery started successfully"));
            } else {
                send(routingContext, new JsonObject().put("error.code", "MD031").put("response-code", 400).put("status", "fail")
                        .put("message", String.format("%s is not available", entity.getString(Discovery.DISCOVERY_METHOD).equalsIgnoreCase(NMSConstants.DiscoveryMethod.AGENT.name()) ? APIConstants.Entity.AGENT.getName() : APIConstants.Entity.OBJECT.getName())));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Turns one target context into a queued discovery event and hands it to the router address.
     */
    private void route(JsonObject context, String userName) {
        final long eventId = CommonUtil.newEventId();
        // Each call gets a fresh event id; the profile id is replaced with
        // GlobalConstants.DUMMY_ID and the rediscover job is set to the application kind.
        context.put("event.id", eventId).put("event.type", "discovery").put("id", GlobalConstants.DUMMY_ID).put("rediscover.job", NMSConstants.RediscoverJob.APP.getName());
        if (context.getJsonObject("objects") != null) {
            // When an objects map is present, its system.process value is preferred as the
            // dependent field, falling back to system.service.
            context.put("dependency.dependent.field", context.getJsonObject("objects").containsKey("system.process") ? context.getJsonObject("objects").getString("system.process") : context.getJsonObject("objects").getString("system.service"));
        }
        // The event is recorded as queued under the caller's name before the context itself is
        // sent to "router".
        Bootstrap.vertx().eventBus().send("event.add", new JsonObject().put("event.context", context).put("event.id", eventId).put("user.name", userName).put("event.state", "queued").put("event.type", "discovery"));
        Bootstrap.vertx().eventBus().send("router", context);
    }

    /**
     * Returns the stored probe results of one discovery, marking each as PROVISION when a matching
     * monitored object already exists and demoting stale PROVISION marks to UNPROVISION.
     */
    private void getResult(RoutingContext routingContext) {
        try {
            final long id = CommonUtil.getLong(routingContext.request().getParam("id"));
            // Results live in a per-discovery collection named "discovery.result_" plus the id,
            // for example "discovery.result_42".
            Bootstrap.configDBService().getAll("discovery.result_" + id, future -> {
                final JsonArray result = new JsonArray();
                // A failed read or an empty collection both produce success with an empty result
                // array.
                if (future.succeeded() && !future.result().isEmpty()) {
                    final JsonObject discovery = DiscoveryConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
                    NMSConstants.Type type = NMSConstants.Type.valueOfName(discovery.getString(Discovery.DISCOVERY_OBJECT_TYPE));
                    // Service-check discoveries match probes against objects of the same type,
                    // comparing target, agent and port depending on method and type.
                    if (discovery.getString(Discovery.DISCOVERY_CATEGORY).equalsIgnoreCase(NMSConstants.Category.SERVICE_CHECK.getName())) {
                        if (NMSConstants.DiscoveryMethod.valueOf(discovery.getString(Discovery.DISCOVERY_METHOD)) == NMSConstants.DiscoveryMethod.AGENT) {
                            if (discovery.getString(Discovery.DISCOVERY_OBJECT_TYPE).equalsIgnoreCase(NMSConstants.Type.PORT.getName())) {
                                // Builds target to agent to list of ports from agent-discovered
                                // objects of this type; a probe matches only when all three agree.
                                final Map<String, Map<Long, List<Integer>>> ports = ObjectConfigStore.getStore().getItemsByType(type, NMSConstants.DiscoveryMethod.AGENT.name()).stream().collect(Collectors.groupingBy(element -> element.getString("object.target"), Collectors.groupingBy(element -> element.getLong("object.agent"), Collectors.mapping(element -> element.getJsonObject("object.context").getInteger("port"), Collectors.toList()))));
                                for (int index = 0; index < future.result().size(); index++) {
                                    JsonObject probe = future.result().getJsonObject(index);
                                    // Example: an existing object with target "t1", agent 7 and
                                    // port 22 gives {"t1": {7: [22]}}, so a probe t1/7/22 becomes
                                    // PROVISION, while a probe t1/7/80 marked PROVISION becomes
                                    // UNPROVISION; other states stay as stored.
                                    if (ports.containsKey(probe.getString("object.target")) && ports.get(probe.getString("object.target")).containsKey(probe.getLong("object.agent")) && ports.get(probe.getString("object.target")).get(probe.getLong("object.agent")).contains(probe.getJsonObject("object.context").getInteger("port"))) {
                                        probe.put("object.state", NMSConstants.State.PROVISION.name());
                                    } else if (probe.getString("object.state").equalsIgnoreCase(NMSConstants.State.PROVISION.name())) {
                                        probe.put("object.state", NMSConstants.State.UNPROVISION.name());
                                    }
                                    result.add(probe);
                                }
                            } else {
                                // For agent service checks other than ports, a probe matches when
                                // an object of this type has the same target and agent.
                                final Map<String, List<Long>> agents = ObjectConfigStore.getStore().getItemsByType(type, NMSConstants.DiscoveryMethod.AGENT.name()).stream().collect(Collectors.groupingBy(element -> element.getString("object.target"), Collectors.mapping(element -> element.getLong("object.agent"), Collectors.toList())));
                                for (int index = 0; index < future.result().size(); index++) {
                                    final JsonObject probe = future.result().getJsonObject(index);
                                    if (agents.containsKey(probe.getString("object.target")) && agents.get(probe.getString("object.target")).contains(probe.getLong("object.agent"))) {
                                        probe.put("object.state", NMSConstants.State.PROVISION.name());
                                    } else if (probe.getString("object.state").equalsIgnoreCase(NMSConstants.State.PROVISION.name())) {
                                        probe.put("object.state", NMSConstants.State.UNPROVISION.name());
                                    }
                                    result.add(probe);
                                }
                            }
                        } else {
                            if (discovery.getString(Discovery.DISCOVERY_OBJECT_TYPE).equalsIgnoreCase(NMSConstants.Type.PORT.getName())) {
                                // For remote port checks, the agent is ignored and only target and
                                // port are compared.
                                final Map<String, List<Integer>> tcpPorts = ObjectConfigStore.getStore().getItemsByType(type, NMSConstants.DiscoveryMethod.REMOTE.name()).stream().collect(Collectors.groupingBy(element -> element.getString("object.target"), Collectors.mapping(element -> element.getJsonObject("object.context").getInteger("port"), Collectors.toList())));
                                for (int index = 0; index < future.result().size(); index++) {
                                    JsonObject probe = future.result().getJsonObject(index);
                                    if (tcpPorts.containsKey(probe.getString("object.target")) && tcpPorts.get(probe.getString("object.target")).contains(probe.getJsonObject("object.context").getInteger("port"))) {
                                        probe.put("object.state", NMSConstants.State.PROVISION.name());
                                    } else if (probe.getString("object.state").equalsIgnoreCase(NMSConstants.State.PROVISION.name())) {
                                        probe.put("object.state", NMSConstants.State.UNPROVISION.name());
                                    }
                                    result.add(probe);
                                }
                            } else {
                                List<String> targets;
                                // Remote service checks other than ports compare targets only; the
                                // list is handed to enrich, which also accepts a match on the
                                // probe's object.ip.
                                if (discovery.getString(Discovery.DISCOVERY_OBJECT_TYPE).equalsIgnoreCase(NMSConstants.Type.PING.getName())) {
                                    // only ping objects of the discovery's own category count
                                    targets = ObjectConfigStore.getStore().getItemsByType(type, NMSConstants.DiscoveryMethod.REMOTE.name()).stream().filter(object -> discovery.getString(Discovery.DISCOVERY_CATEGORY).equalsIgnoreCase(object.getString("object.category"))).map(element -> element.getString("object.target")).collect(Collectors.toList());
                                } else {
                                    // Targets of every remote object of this type count, whatever
                                    // their category.
                                    targets = ObjectConfigStore.getStore().getItemsByType(type, NMSConstants.DiscoveryMethod.REMOTE.name()).stream().map(element -> element.getString("object.target")).collect(Collectors.toList());
                                }
                                enrich(future.result(), targets, result, null);
                            }
                        }
                    } else {
                        // For non-service-check discoveries, the comparison set is built from
                        // objects of the related categories, not of one exact type.
                        final JsonArray objects = new JsonArray();
                        NMSConstants.Category category;
                        // A ping discovery saved under the OTHER category is treated as OTHER;
                        // every other discovery takes the category of its object type.
                        if (type == NMSConstants.Type.PING && discovery.containsKey(Discovery.DISCOVERY_CATEGORY) && discovery.getString(Discovery.DISCOVERY_CATEGORY).equalsIgnoreCase(NMSConstants.Category.OTHER.getName())) {
                            category = NMSConstants.Category.valueOfName(discovery.getString(Discovery.DISCOVERY_CATEGORY));
                        } else {
                            category = NMSConstants.getCategory(type);
                        }
                        // OTHER ping discoveries compare against objects of the server, network,
                        // other, virtualization, HCI, SDN and storage categories.
                        if (category == NMSConstants.Category.OTHER && type == NMSConstants.Type.PING) {
                            objects.addAll(ObjectConfigStore.getStore().getItemsByValues("object.category", new JsonArray().add(NMSConstants.Category.SERVER.getName()).add(NMSConstants.Category.NETWORK.getName()).add(NMSConstants.Category.OTHER.getName())
                                    .add(NMSConstants.Category.VIRTUALIZATION.getName()).add(NMSConstants.Category.HCI.getName()).add(NMSConstants.Category.SDN.getName()).add(NMSConstants.Category.STORAGE.getName())));
                        } else {
                            // These categories compare against every object of the category; any
                            // other category falls back to objects of the exact type.
                            if (category == NMSConstants.Category.NETWORK || category == NMSConstants.Category.CLOUD || category == NMSConstants.Category.SERVER || category == NMSConstants.Category.HCI || category == NMSConstants.Category.SDN || category == NMSConstants.Category.STORAGE) {
                                objects.addAll(ObjectConfigStore.getStore().getItems(ObjectConfigStore.getStore().getItemsByCategory(category)));
                            } else {
                                objects.addAll(ObjectConfigStore.getStore().getItems(ObjectConfigStore.getStore().getItemsByType(type)));
                            }
                            // Categories listed here also count ping objects filed under OTHER;
                            // cloud is not in the list.
                            if (category == NMSConstants.Category.NETWORK || category == NMSConstants.Category.SERVER || category == NMSConstants.Category.VIRTUALIZATION || category == NMSConstants.Category.HCI || category == NMSConstants.Category.SDN || category == NMSConstants.Category.STORAGE || category == NMSConstants.Category.OTHER) {
                                objects.addAll(ObjectConfigStore.getStore().flatItemsByValue("object.category", NMSConstants.Category.OTHER.getName(), "object.type", NMSConstants.Type.PING.getName()));
                            }
                        }
                        // Cloud results also pass a target to object types map, so a cloud probe
                        // is provisioned only if an object with the same target and type exists.
                        enrich(future.result(), objects.stream().map(element -> JsonObject.mapFrom(element).getString("object.target")).collect(Collectors.toList()), result, category == NMSConstants.Category.CLOUD ? objects.stream().collect(Collectors.groupingBy(object -> JsonObject.mapFrom(object).getString("object.target")
                                , Collectors.mapping(object -> JsonObject.mapFrom(object).getString("object.type"), Collectors.toList()))) : null);
                    }
                }
                // Sent from inside the callback, so the reply waits for the result read.
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                        .put("result", result));
            });
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Marks each probe against the known targets and appends every probe to result, changed or
     * not.
     */
    private void enrich(JsonArray discoveries, List<String> targets, JsonArray result, Map<String, List<String>> objects) {
        for (int counter = 0; counter < discoveries.size(); counter++) {
            final JsonObject discovery = discoveries.getJsonObject(counter);
            final String state = discovery.getString("object.state");
            // Probes with no state or a "failed" state are passed through unchanged.
            if (state != null && !state.equalsIgnoreCase("failed")) {
                final String target = discovery.getString("object.target");
                // A probe is unmatched when neither its target nor its object.ip is known, or when
                // a type map is given and its target lacks an object of the probe's type.
                if (((!targets.contains(target) && !targets.contains(discovery.getString("object.ip")))) || (objects != null && (!objects.containsKey(target) || !objects.get(target).contains(discovery.getString("object.type"))))) {
                    // Unmatched probes lose only a PROVISION mark; any other state is kept.
                    if (discovery.getString("object.state").equalsIgnoreCase(NMSConstants.State.PROVISION.name())) {
                        discovery.put("object.state", NMSConstants.State.UNPROVISION.name());
                    }
                } else {
                    // Matched probes are marked PROVISION whatever state they had.
                    discovery.put("object.state", NMSConstants.State.PROVISION.name());
                }
            }
            result.add(discovery);
        }
    }

    /**
     * Replaces one probe record in the discovery's result collection, matched by the id field of
     * the request body, and passes the caller's user name and remote host to the update.
     */
    private void updateResult(RoutingContext routingContext) {
        try {
            Bootstrap.configDBService().update("discovery.result_" + CommonUtil.getLong(routingContext.request().getParam("id")), new JsonObject().put("field", "id").put("value", routingContext.body().asJsonObject().getLong("id")), routingContext.body().asJsonObject(), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {
                // The reply echoes the updated probe id and names the discovery profile.
                if (result.succeeded()) {
                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                            .put("id", routingContext.body().asJsonObject().getLong("id")).put("message", String.format("Discovery profile %s updated successfully", DiscoveryConfigStore.getStore().getDiscoveryName(CommonUtil.getLong(routingContext.request().getParam("id"))))));
                } else {
                    send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail")
                            .put("message", String.format("Failed to update discovery %s result", DiscoveryConfigStore.getStore().getDiscoveryName(CommonUtil.getLong(routingContext.request().getParam("id"))))));
                }
            });
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Returns a run's progress events and statistics, adding probes still pending for most
     * categories.
     */
    private void getProgress(RoutingContext routingContext) {
        try {
            // Progress events already reported by the cache for this discovery id.
            final JsonArray progresses = DiscoveryCacheStore.getStore().getDiscoveryProgressEvents(CommonUtil.getLong(routingContext.request().getParam("id")));
            final JsonObject discovery = DiscoveryConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
            // pending probes are added to the progress except for cloud, hci, sdn and storage discoveries
            if (discovery != null && !discovery.getString(Discovery.DISCOVERY_CATEGORY).equalsIgnoreCase(NMSConstants.Category.CLOUD.getName()) && !discovery.getString(Discovery.DISCOVERY_CATEGORY).equalsIgnoreCase(NMSConstants.Category.HCI.getName()) && !discovery.getString(Discovery.DISCOVERY_CATEGORY).equalsIgnoreCase(NMSConstants.Category.SDN.getName()) &&
                    !discovery.getString(Discovery.DISCOVERY_CATEGORY).equalsIgnoreCase(NMSConstants.Category.STORAGE.getName())
            ) {
                // Pending probes are kept by target, each target mapping to an array of probe
                // entries.
                final JsonObject probes = DiscoveryCacheStore.getStore().getProbes(CommonUtil.getLong(routingContext.request().getParam("id")));
                if (discovery.containsKey(Discovery.DISCOVERY_METHOD) && discovery.getString(Discovery.DISCOVERY_METHOD).equalsIgnoreCase(NMSConstants.DiscoveryMethod.AGENT.name())) {
                    // With agent discovery, a progress event clears only the pending entries of
                    // its own agent under that target; other agents on the same target stay
                    // pending.
                    for (int index = 0; index < progresses.size(); index++) {
                        final JsonObject result = progresses.getJsonObject(index);
                        if (probes.getJsonArray(result.getString("object.target")) != null) {
                            final Iterator<Object> iterator = probes.getJsonArray(result.getString("object.target")).iterator();
                            while (iterator.hasNext()) {
                                if (result.getLong("object.agent").equals(JsonObject.mapFrom(iterator.next()).getLong("object.agent"))) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                } else {
                    // For other methods, any progress event for a target clears every pending
                    // entry of that target.
                    for (int index = 0; index < progresses.size(); index++) {
                        final JsonObject result = progresses.getJsonObject(index);
                        if (probes.containsKey(result.getString("object.target"))) {
                            probes.remove(result.getString("object.target"));
                        }
                    }
                }
                // Entries still pending are appended after the reported events, so the result
                // lists finished targets first, then pending ones.
                if (!probes.isEmpty()) {
                    probes.getMap().values().forEach(element -> ((JsonArray) element).forEach(progresses::add));
                }
            }
            // Statistics come straight from the discovery cache and are sent next to the combined
            // progress list.
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed")
                    .put("result", new JsonObject().put("result", progresses).put(DISCOVERY_STATISTICS, DiscoveryCacheStore.getStore().getDiscoveryStatistics(CommonUtil.getLong(routingContext.request().getParam("id"))))));
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }
}
