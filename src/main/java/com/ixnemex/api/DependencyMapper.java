/*
 * Serves the REST endpoint for dependency mapper records, which link a parent device and interface
 * to a child device and optional interface, on top of the generic handlers inherited from
 * AbstractAPI and backed by DependencyMapperConfigStore. Listing adds interface names taken from
 * each device's SNMP interface metric, and an extra POST route returns that metric record for one
 * device. Creates and updates of Network records first pass through qualify, which rejects
 * duplicate or cyclic links. After create, update or delete, the class sends change notifications
 * and add or remove messages on the local-domain dependency event bus address, so the dependency
 * graph follows the stored records.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.DependencyMapperConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Uses the config store for both persistence and lookups, and the config DB service for the writes
 * it performs itself in update and delete.
 */
public class DependencyMapper extends AbstractAPI {

    /**
     * JSON keys of a dependency mapper record; the interface names and interface values are stored
     * inside the object under DEPENDENCY_MAPPER_CONTEXT.
     */
    public static final String DEPENDENCY_MAPPER_PARENT = "dependency.mapper.parent";
    public static final String DEPENDENCY_MAPPER_PARENT_INTERFACE = "dependency.mapper.parent.interface";
    public static final String DEPENDENCY_MAPPER_PARENT_INTERFACE_NAME = "dependency.mapper.parent.interface.name";
    public static final String DEPENDENCY_MAPPER_CHILD = "dependency.mapper.child";
    public static final String DEPENDENCY_MAPPER_CHILD_INTERFACE = "dependency.mapper.child.interface";
    public static final String DEPENDENCY_MAPPER_CHILD_INTERFACE_NAME = "dependency.mapper.child.interface.name";
    public static final String DEPENDENCY_MAPPER_ARCHIVED = "dependency.mapper.archived";
    public static final String DEPENDENCY_MAPPER_LINK_LAYER = "dependency.mapper.link.layer";
    public static final String DEPENDENCY_MAPPER_CONTEXT = "dependency.mapper.context";
    public static final String DEPENDENCY_MAPPER_TYPE = "dependency.mapper.type";
    /**
     * Keys of the map returned by DependencyMapperConfigStore.getItemsByObject, whose two lists
     * qualify scans for conflicting links.
     */
    public static final String PARENTS = "parents";
    public static final String CHILDREN = "children";
    public static final String EXISTING_CHILDREN = "existing.children";
    private static final Logger LOGGER = new Logger(DependencyMapper.class, "api", "Dependency Mapper API");

    /**
     * Mapper kinds by display name; only NETWORK records are validated and produce dependency
     * messages in this class.
     */
    public enum DependencyMapperType {
        NETWORK("Network"),
        APPLICATION("Application");

        private static final Map<String, DependencyMapperType> VALUES;

        private final String name;

        static {
            // Built once at class load; the names are distinct, so Collectors.toMap meets no
            // duplicate key.
            VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(DependencyMapperType::getName, e -> e)));
        }

        DependencyMapperType(String name) {
            this.name = name;
        }

        /**
         * Exact, case-sensitive lookup by display name; returns null for any unknown name, such as
         * "network" in lower case.
         */
        public static DependencyMapperType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return this.name;
        }
    }

    public enum DependencyMapperLinkLayer {
        L2("L2"),
        L3("L3");

        private static final Map<String, DependencyMapperLinkLayer> VALUES;

        private final String name;

        static {
            // Same name-to-constant index as in DependencyMapperType, for the values L2 and L3.
            VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(DependencyMapperLinkLayer::getName, e -> e)));
        }

        DependencyMapperLinkLayer(String name) {
            this.name = name;
        }

        /**
         * Returns null when the name is not exactly L2 or L3.
         */
        public static DependencyMapperLinkLayer valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Registers under the dependency-mappers endpoint with the mapper config store, so the
     * inherited handlers work on dependency mapper records.
     */
    public DependencyMapper() {
        super("dependency-mappers", DependencyMapperConfigStore.getStore(), LOGGER);
    }

    /**
     * Keeps the inherited routes and adds POST /dependency-mappers/instances; an error while
     * registering is logged and not rethrown.
     */
    @Override
    public void init(final Router router) {
        try {
            super.init(router);
            // get the instances of interfaces
            router.post("/" + super.endpoint + "/instances").handler(this::getInstances);
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Answers the list request with every stored record, adding readable parent and child
     * interface names when they can be resolved, and always with code 200 unless an exception
     * occurs.
     */
    @Override
    protected void getAll(final RoutingContext routingContext) {
        try {
            JsonArray response = DependencyMapperConfigStore.getStore().getItems();

            // add parent interface name & children interface name
            if (!response.isEmpty()) {
                for (int index = 0; index < response.size(); index++) {
                    JsonObject item = response.getJsonObject(index);
                    JsonObject context = item.getJsonObject(DEPENDENCY_MAPPER_CONTEXT);

                    // Records without a context or without a parent interface are returned as
                    // stored; the child lookup is nested here, so a child name is only added when
                    // a parent interface exists too.
                    if (context != null && CommonUtil.isNotNullOrEmpty(context.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE))) {
                        // Resolves the parent IP to an object id; a null id leaves the metric null
                        // and no name is added.
                        Long id = ObjectConfigStore.getStore().getItemByIP(item.getString(DEPENDENCY_MAPPER_PARENT));
                        // Fetches that object's SNMP interface metric, whose metric.context holds
                        // the interface list.
                        JsonObject metric = id != null ? MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(id, NMSConstants.MetricPlugin.SNMP_INTERFACE.getName())) : null;

                        if (metric != null) {
                            JsonObject metricPollContext = metric.getJsonObject("metric.context");
                            // Builds a lookup from the metric context using interface.index and
                            // interface.name, then reads it with the stored parent interface value
                            // as the key.
                            String name = MetricConfigStore.getStore().getObjects(metricPollContext, "interface.index", "interface.name").getString(context.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE));

                            if (CommonUtil.isNotNullOrEmpty(name)) {
                                context.put(DEPENDENCY_MAPPER_PARENT_INTERFACE_NAME, name);
                            }
                        }

                        // The child side is resolved in the same way, but only when both the child
                        // IP and the child interface are present.
                        if (CommonUtil.isNotNullOrEmpty(context.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE)) && CommonUtil.isNotNullOrEmpty(item.getString(DEPENDENCY_MAPPER_CHILD))) {
                            id = ObjectConfigStore.getStore().getItemByIP(item.getString(DEPENDENCY_MAPPER_CHILD));
                            metric = id != null ? MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(id, NMSConstants.MetricPlugin.SNMP_INTERFACE.getName())) : null;

                            if (metric != null) {
                                JsonObject metricPollContext = metric.getJsonObject("metric.context");
                                String name = MetricConfigStore.getStore().getObjects(metricPollContext, "interface.index", "interface.name").getString(context.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE));

                                if (CommonUtil.isNotNullOrEmpty(name)) {
                                    context.put(DEPENDENCY_MAPPER_CHILD_INTERFACE_NAME, name);
                                }
                            }
                        }
                    }
                }
            }

            // The enriched names are put into the context objects of the items in this response
            // array before it is sent.
            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", response));
        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Returns the SNMP interface metric record for the device named by object.ip, so a client can
     * pick interfaces; for other mapper types or unknown IPs the result is an empty object with
     * code 200.
     */
    private void getInstances(final RoutingContext routingContext) {
        try {
            Long id = ObjectConfigStore.getStore().getItemByIP(routingContext.body().asJsonObject().getString("object.ip"));

            // The type test runs only after the IP resolved to an object; a body without
            // dependency.mapper.type ends in the catch block.
            if (id != null && routingContext.body().asJsonObject().getString(DEPENDENCY_MAPPER_TYPE).equalsIgnoreCase(DependencyMapperType.NETWORK.getName())) {
                // Takes the first metric of the object whose plugin is the SNMP interface plugin,
                // falling back to id 0 when there is none; a failed DB read also yields an empty
                // result.
                Bootstrap.configDBService().getById("metric", MetricConfigStore.getStore().getItemsByObject(id).stream().filter(metric -> metric.getString("metric.plugin").equalsIgnoreCase(NMSConstants.MetricPlugin.SNMP_INTERFACE.getName())).map(metric -> metric.getLong("id")).findFirst().orElse(0L), asyncResult -> send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", asyncResult.succeeded() ? asyncResult.result() : new JsonObject())));
            } else {
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", new JsonObject()));
            }
        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Create validation is the same as update validation with requestType create, which also marks
     * the new record as not archived.
     */
    @Override
    protected Future<JsonObject> beforeCreate(final RoutingContext routingContext) {
        return qualify(routingContext, "create");
    }

    /**
     * Deletes the record in the config DB, then drops it from the store and withdraws every
     * dependency that record produced.
     */
    @Override
    protected void delete(final RoutingContext routingContext) {
        try {
            // The id comes from the path parameter; the config DB call records admin as the acting
            // user and the caller's host.
            final long id = CommonUtil.getLong(routingContext.request().getParam("id"));
            Bootstrap.configDBService().delete("dependency.mapper", new JsonObject().put("field", "id").put("value", id), "admin", routingContext.request().remoteAddress().host(),  result -> {
                // An empty result with no failure is treated as a failure, and its message shows
                // Unknown.
                if (result.succeeded() && !result.result().isEmpty()) {
                    // Reads from the store before deleteItem runs, since the record can no longer
                    // be read afterwards.
                    LOGGER.info(String.format("parent %s interface %s is deleted", DependencyMapperConfigStore.getStore().getItem(id).getString(DEPENDENCY_MAPPER_PARENT), DependencyMapperConfigStore.getStore().getItem(id).getJsonObject(DEPENDENCY_MAPPER_CONTEXT).getString(DEPENDENCY_MAPPER_PARENT_INTERFACE)));

                    // The stored record is kept so the removal messages below can still use its
                    // parent, child and interfaces.
                    JsonObject existingItem = DependencyMapperConfigStore.getStore().getItem(id);
                    DependencyMapperConfigStore.getStore().deleteItem(id);
                    // The level is unboxed to a primitive byte for removeOldDependencies, so it
                    // must not be null.
                    Byte level = AIOpsConstants.getDependencyLevel(existingItem, true);

                    // The same record is passed as both old and new item; a fresh message object
                    // is used.
                    removeOldDependencies(new JsonObject(), AIOpsConstants.getDependencyLevel(existingItem, true), existingItem, existingItem);

                    // Also removes dependencies keyed by the bare parent IP with the child as
                    // dependent field, and the next line does the reverse, covering entries
                    // without an interface suffix.
                    Bootstrap.vertx().eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), new JsonObject().put("dependency.source", existingItem.getString(DEPENDENCY_MAPPER_PARENT)).put("dependency.level", level).put("dependency.dependent.field", existingItem.getString(DEPENDENCY_MAPPER_CHILD)).put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("dependency.operation", AIOpsConstants.DependencyOperation.REMOVE_MULTIPLES.getName()));
                    Bootstrap.vertx().eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), new JsonObject().put("dependency.source", existingItem.getString(DEPENDENCY_MAPPER_CHILD)).put("dependency.level", level).put("dependency.dependent.field", existingItem.getString(DEPENDENCY_MAPPER_PARENT)).put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()).put("dependency.operation", AIOpsConstants.DependencyOperation.REMOVE_MULTIPLES.getName()));

                    send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s deleted successfully", APIConstants.Entity.DEPENDENCY_MAPPER.getName())).put("id", id));
                } else {
                    // Failure answers 500 with error code MD031 and includes the formatted stack
                    // trace when a cause exists.
                    send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to delete %s, Possible reason: %s", APIConstants.Entity.DEPENDENCY_MAPPER.getName(), result.failed() ? result.cause().getMessage() : "Unknown")).put("error.code", "MD031").put("error", result.failed() ? CommonUtil.formatStackTrace(result.cause().getStackTrace()) : "Unknown"));
                }
            });
        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Updates in four steps: validation, the config DB write, a store refresh, then old
     * dependencies are removed and new ones added.
     */
    @Override
    protected void update(final RoutingContext routingContext) {
        try {
            // When qualify fails it has already sent the 400 or exception response, so nothing is
            // done here in that case.
            qualify(routingContext, "update").onComplete(result -> {
                if (result.succeeded()) {
                    JsonObject requestParameters = result.result();
                    final long id = CommonUtil.getLong(routingContext.request().getParam("id"));

                    // The acting user is the user.name of the authenticated principal, so this
                    // route needs an authenticated user.
                    Bootstrap.configDBService().update("dependency.mapper", new JsonObject().put("field", "id").put("value", id), requestParameters, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(),  asyncResult -> {
                        if (asyncResult.succeeded()) {
                            // Captured before updateItem is called, so the removal messages below
                            // are built from the previous parent, child and interfaces.
                            JsonObject existingItem = DependencyMapperConfigStore.getStore().getItem(id);

                            // Dependency work starts only after the store refresh completes;
                            // afterUpdate sends the UPDATE change notification with the id.
                            DependencyMapperConfigStore.getStore().updateItem(id).onComplete(response -> {
                                afterUpdate(new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s updated successfully", APIConstants.Entity.DEPENDENCY_MAPPER.getName())).put("id", id), routingContext);

                                // The new level comes from the request, so old links are removed
                                // and new links added at the level being stored.
                                Byte level = AIOpsConstants.getDependencyLevel(requestParameters, true);
                                JsonObject dependencyMessage = new JsonObject();

                                // Moves the context fields to the top level, because
                                // removeOldDependencies reads the interface keys directly from the
                                // item.
                                if (existingItem.containsKey(DEPENDENCY_MAPPER_CONTEXT)) {
                                    existingItem.mergeIn(existingItem.getJsonObject(DEPENDENCY_MAPPER_CONTEXT));
                                    existingItem.remove(DEPENDENCY_MAPPER_CONTEXT);
                                }

                                // Removal runs before addition and both reuse one message object,
                                // which each send clears and refills.
                                removeOldDependencies(dependencyMessage, level, existingItem, requestParameters);

                                // Adds nothing when the request marks the record as archived, so
                                // archiving only withdraws links.
                                addDependencies(dependencyMessage, level, requestParameters);
                            });
                        } else {
                            // A DB failure answers 400 and includes the cause text in the message.
                            send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Failed to update %s, Possible reason: %s", APIConstants.Entity.DEPENDENCY_MAPPER.getName(), asyncResult.cause())));
                        }
                    });
                }
            });
        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Completes with the request body, possibly amended, when no conflict is found; otherwise it
     * sends a 400 with error code MD031 and fails, so callers must not answer again. Only Network
     * requests are checked; other types pass unchanged.
     */
    private Future<JsonObject> qualify(final RoutingContext routingContext, final String requestType) {
        Promise<JsonObject> promise = Promise.promise();
        try {
            JsonObject requestParameters = routingContext.body().asJsonObject();
            String failureMessage = "";

            if (requestParameters.getString(DEPENDENCY_MAPPER_TYPE).equalsIgnoreCase(DependencyMapperType.NETWORK.getName())) {
                Long id = GlobalConstants.DUMMY_ID;

                // Creates start as not archived; updates take the record id from the path so the
                // record is not counted as its own conflict, and set _type to 1.
                if (requestType.equalsIgnoreCase("create")) {
                    requestParameters.put(DEPENDENCY_MAPPER_ARCHIVED, "no");
                } else {
                    id = CommonUtil.getLong(routingContext.request().getParam("id"));
                    requestParameters.put("_type", "1");
                }
                // Loads the records related to the new parent IP, split into the PARENTS and
                // CHILDREN lists.
                Map<String, List<JsonObject>> relatedParents = DependencyMapperConfigStore.getStore().getItemsByObject(requestParameters.getString(DEPENDENCY_MAPPER_PARENT));
                // Level checks use a copy of the request, so getDependencyLevel cannot change the
                // body that is stored.
                JsonObject item = new JsonObject().mergeIn(requestParameters);
                Byte dependencyLevel = AIOpsConstants.getDependencyLevel(item, true);

                // All checks are skipped only for an update that archives a record that is active
                // in the store; every other create or update is checked.
                if (!requestType.equalsIgnoreCase("update") || !item.getString(DEPENDENCY_MAPPER_ARCHIVED).equalsIgnoreCase("yes") || !DependencyMapperConfigStore.getStore().getItem(id).getString(DEPENDENCY_MAPPER_ARCHIVED).equalsIgnoreCase("no")) {
                    // Duplicate: an active record at the same level already uses this parent IP
                    // and parent interface, compared without case.
                    for (final JsonObject relatedParent : relatedParents.get(PARENTS)) {
                        if (relatedParent.getString(DEPENDENCY_MAPPER_ARCHIVED).equalsIgnoreCase("no")) {
                            if (AIOpsConstants.getDependencyLevel(relatedParent, true).equals(dependencyLevel)) {
                                if (relatedParent.getString(DEPENDENCY_MAPPER_PARENT).equalsIgnoreCase(item.getString(DEPENDENCY_MAPPER_PARENT))) {
                                    if (relatedParent.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE).equalsIgnoreCase(item.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE))) {
                                        // On update, a match with the record's own id is allowed,
                                        // so saving a record without changes passes.
                                        if (requestType.equalsIgnoreCase("create") || !relatedParent.getLong("id").equals(id)) {
                                            failureMessage = String.format("Failed to build dependency, Possible reason: %s", "Failed to build dependency: Duplicate connection error");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (failureMessage.equalsIgnoreCase("")) {
                        // Cycle: an active same-level record has the new child as its parent, and
                        // its child interface is empty or equals the new parent interface; for
                        // example, an existing A to B link ending on B port 2 blocks a new B port
                        // 2 to A link.
                        for (final JsonObject relatedChild : relatedParents.get(CHILDREN)) {
                            if (relatedChild.getString(DEPENDENCY_MAPPER_ARCHIVED).equalsIgnoreCase("no")) {
                                if (AIOpsConstants.getDependencyLevel(relatedChild, true).equals(dependencyLevel)) {
                                    // Each check ends at its first match, and later checks run
                                    // only while no failure message has been set.
                                    if (item.getString(DEPENDENCY_MAPPER_CHILD).equalsIgnoreCase(relatedChild.getString(DEPENDENCY_MAPPER_PARENT))) {
                                        if (CommonUtil.isNullOrEmpty(relatedChild.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE)) || relatedChild.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE).equalsIgnoreCase(item.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE))) {
                                            if (requestType.equalsIgnoreCase("create") || !relatedChild.getLong("id").equals(id)) {
                                                failureMessage = String.format("Failed to build dependency, Possible reason: %s", "Failed to build dependency: Cyclic connection error");
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (failureMessage.equalsIgnoreCase("")) {
                        // Switches to records related to the new child IP for the last two checks.
                        relatedParents = DependencyMapperConfigStore.getStore().getItemsByObject(item.getString(DEPENDENCY_MAPPER_CHILD));

                        for (final JsonObject existingChild : relatedParents.get(CHILDREN)) {
                            // Reads the parent interface from each record's context, so every
                            // record in this list needs a context object.
                            if (existingChild.getJsonObject(DEPENDENCY_MAPPER_CONTEXT).getString(DEPENDENCY_MAPPER_PARENT_INTERFACE).equalsIgnoreCase(item.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE))) {
                                if (existingChild.getString(DEPENDENCY_MAPPER_ARCHIVED).equalsIgnoreCase("no")) {
                                    if (AIOpsConstants.getDependencyLevel(existingChild, true).equals(dependencyLevel)) {
                                        // Duplicate when the child interface matches, or when the
                                        // existing record has no child interface and so covers the
                                        // whole child.
                                        if (CommonUtil.isNullOrEmpty(existingChild.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE)) || existingChild.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE).equalsIgnoreCase(item.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE))) {
                                            if (requestType.equalsIgnoreCase("create") || !existingChild.getLong("id").equals(id)) {
                                                failureMessage = String.format("Failed to build dependency, Possible reason: %s", "Failed to build dependency: Duplicate connection error");
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (failureMessage.equalsIgnoreCase("")) {
                        // Duplicate when the new child interface is already the parent interface
                        // of an active same-level record from the child device.
                        for (final JsonObject existingParent : relatedParents.get(PARENTS)) {
                            if (existingParent.getString(DEPENDENCY_MAPPER_ARCHIVED).equalsIgnoreCase("no")) {
                                if (AIOpsConstants.getDependencyLevel(existingParent, true).equals(dependencyLevel)) {
                                    if (existingParent.getString(DEPENDENCY_MAPPER_PARENT).equalsIgnoreCase(item.getString(DEPENDENCY_MAPPER_CHILD))) {
                                        if (existingParent.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE).equalsIgnoreCase(item.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE))) {
                                            if (requestType.equalsIgnoreCase("create") || !existingParent.getLong("id").equals(id)) {
                                                failureMessage = String.format("Failed to build dependency, Possible reason: %s", "Failed to build dependency: Duplicate connection error");
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // An empty message means every check passed; the caller gets the request body, with
            // archived or _type added.
            if (failureMessage.equalsIgnoreCase("")) {
                promise.complete(requestParameters);
            } else {
                promise.fail(failureMessage);
                // The 400 response is sent here, which is why update does nothing when qualify
                // fails.
                send(routingContext, new JsonObject().put("response-code", 400).put("error.code", "MD031").put("status", "fail").put("message", failureMessage));
            }
        } catch (Exception exception) {
            // Any exception, such as a missing type or archived value, is answered here and also
            // fails the future.
            APIUtil.sendResponse(exception, routingContext);
            promise.fail(exception.getMessage());
        }

        return promise.future();
    }

    /**
     * Reads the stored record back by id so the dependency messages use what was saved; only
     * Network records produce dependencies.
     */
    @Override
    protected Future<Void> afterCreate(final JsonObject response, final RoutingContext routingContext) {
        // Other parts of the system are told of the new mapper through the local change
        // notification address.
        Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_DEPENDENCY_MAPPER.name()).put("id", response.getLong("id")));

        final JsonObject item = DependencyMapperConfigStore.getStore().getItem(response.getLong("id"));

        if (item.getString(DEPENDENCY_MAPPER_TYPE).equalsIgnoreCase(DependencyMapperType.NETWORK.getName())) {
            addDependencies(new JsonObject(), AIOpsConstants.getDependencyLevel(item, true), item);
        }

        return super.afterCreate(response, routingContext);
    }

    /**
     * Notifies the change before the inherited afterUpdate handling.
     */
    @Override
    protected Future<JsonObject> afterUpdate(final JsonObject response, final RoutingContext routingContext) {
        Bootstrap.vertx().eventBus().send("change.local.notification", new JsonObject().put("change.notification.type", EventBusConstants.ChangeNotificationType.UPDATE_DEPENDENCY_MAPPER.name()).put("id", response.getLong("id")));

        return super.afterUpdate(response, routingContext);
    }

    /**
     * Publishes ADD messages for an active link: one from parent to child, and when a child
     * interface is set, one from child back to parent.
     */
    private void addDependencies(final JsonObject dependencyMessage, final Byte level, final JsonObject requestParameters) {
        // Archived records publish nothing; a request without the archived key throws a
        // NullPointerException here.
        if (requestParameters.getString(DEPENDENCY_MAPPER_ARCHIVED).equalsIgnoreCase("no")) {
            // The forward link uses the parent interface as dependent field and source port and
            // the child interface as destination port, so its destination port may be null.
            Bootstrap.vertx().eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), dependencyMessage
                    .clear()
                    .put("dependency.source", requestParameters.getString(DEPENDENCY_MAPPER_PARENT))
                    .put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName())
                    .put("dependency.operation", AIOpsConstants.DependencyOperation.ADD.getName())
                    .put("dependency.destination", requestParameters.getString(DEPENDENCY_MAPPER_CHILD))
                    .put("dependency.dependent.field", requestParameters.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE))
                    .put("dependency.source.port", requestParameters.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE))
                    .put("dependency.destination.port", requestParameters.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE))
                    .put("dependency.parent", requestParameters.getString(DEPENDENCY_MAPPER_PARENT))
                    .put("dependency.level", level));

            // The reverse link keeps the mapper's parent as dependency.parent while the source
            // becomes the child and its interface.
            if (CommonUtil.isNotNullOrEmpty(requestParameters.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE))) {
                Bootstrap.vertx().eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), dependencyMessage
                        .clear()
                        .put("dependency.source", requestParameters.getString(DEPENDENCY_MAPPER_CHILD))
                        .put("dependency.destination", requestParameters.getString(DEPENDENCY_MAPPER_PARENT))
                        .put("dependency.parent", requestParameters.getString(DEPENDENCY_MAPPER_PARENT))
                        .put("dependency.dependent.field", requestParameters.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE))
                        .put("dependency.destination.port", requestParameters.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE))
                        .put("dependency.source.port", requestParameters.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE))
                        .put("dependency.level", level)
                        .put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName())
                        .put("dependency.operation", AIOpsConstants.DependencyOperation.ADD.getName()));
            }
        }
    }

    /**
     * Sends REMOVE_MULTIPLES messages for the links described by existingItem, whose interface
     * keys must sit at the top level; keys join an IP and an interface with _|@#|_, for example
     * parent P on interface 3 gives the source P_|@#|_3.
     */
    private void removeOldDependencies(final JsonObject dependencyMessage, final byte level, final JsonObject existingItem, final JsonObject item) {
        // Removes, at the record's level, the parent port's dependency on the child, using the
        // child port key when a child interface exists and the bare child IP otherwise.
        Bootstrap.vertx().eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), dependencyMessage
                .clear()
                .put("dependency.source", existingItem.getString(DEPENDENCY_MAPPER_PARENT) + "_|@#|_" + existingItem.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE))
                .put("dependency.level", level)
                .put("dependency.dependent.field", CommonUtil.isNotNullOrEmpty(existingItem.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE)) ? existingItem.getString(DEPENDENCY_MAPPER_CHILD) + "_|@#|_" + existingItem.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE) : existingItem.getString(DEPENDENCY_MAPPER_CHILD))
                .put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName())
                .put("dependency.operation", AIOpsConstants.DependencyOperation.REMOVE_MULTIPLES.getName()));

        // Also clears, at level MINUS_ONE, the entry where the parent port depends on its own
        // device IP.
        Bootstrap.vertx().eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), dependencyMessage
                .clear()
                .put("dependency.source", existingItem.getString(DEPENDENCY_MAPPER_PARENT) + "_|@#|_" + existingItem.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE))
                .put("dependency.level", AIOpsConstants.DependencyLevel.MINUS_ONE.getName())
                .put("dependency.dependent.field", existingItem.getString(DEPENDENCY_MAPPER_PARENT))
                .put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName())
                .put("dependency.operation", AIOpsConstants.DependencyOperation.REMOVE_MULTIPLES.getName()));

        // Child-side entries exist only when a child interface was set; the backward send reuses
        // the forward message, keeping source, type and operation and changing only the dependent
        // field and the level.
        if (CommonUtil.isNotNullOrEmpty(existingItem.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE))) {
            // remove forward dependency

            Bootstrap.vertx().eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), dependencyMessage
                    .clear()
                    .put("dependency.source", existingItem.getString(DEPENDENCY_MAPPER_CHILD) + "_|@#|_" + existingItem.getString(DEPENDENCY_MAPPER_CHILD_INTERFACE))
                    .put("dependency.level", level)
                    .put("dependency.dependent.field", CommonUtil.isNotNullOrEmpty(existingItem.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE)) ? existingItem.getString(DEPENDENCY_MAPPER_PARENT) + "_|@#|_" + existingItem.getString(DEPENDENCY_MAPPER_PARENT_INTERFACE) : existingItem.getString(DEPENDENCY_MAPPER_PARENT))
                    .put("dependency.type", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName())
                    .put("dependency.operation", AIOpsConstants.DependencyOperation.REMOVE_MULTIPLES.getName()));

            // remove backward dependency
            Bootstrap.vertx().eventBus().send("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), dependencyMessage.put("dependency.dependent.field", existingItem.getString(DEPENDENCY_MAPPER_PARENT)).put("dependency.level", AIOpsConstants.DependencyLevel.MINUS_ONE.getName()));
        }
    }
}
