/*
 * Answers requests on the local event-bus address "dependency.query" by building one monitored
 * object's dependency graph in one of three forms: a flat list of links, a top-down tree of
 * children, or a bottom-up tree of parents. The handler in start checks the request against the
 * object store and sends a first query to "dependency.<type>.query". Each reply goes to a builder
 * method that turns the level-keyed reply map into nodes and may send further queries for newly
 * reached objects. All calls for one request share the event, a visited list called objects, and a
 * pending-query counter keyed by the root's IP or target; when that counter reaches zero the
 * shared promise completes and the reply goes back. Several builders receive the object they
 * describe through the event's "object" key, which they read and then remove.
 */
package com.ixnemex.aiops;

import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A Vert.x verticle whose consumer and reply handlers run on its event loop. All per-request state
 * lives in locals created by the handler and passed down as arguments. The instance fields are
 * lookup tables that the shown code only reads.
 */
public class DependencyQueryProcessor extends AbstractVerticle {

    private final static Logger LOGGER = new Logger(DependencyQueryProcessor.class, "aiops", "Dependency Query Processor");

    /**
     * Every dependency query waits up to 120000 ms, which is 120 seconds. After that the request
     * fails, so the reply handler takes its failure branch and logs the cause, and it still calls
     * tryToComplete. The pending counter therefore still drops when the dependency service never
     * answers.
     */
    private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions().setSendTimeout(120000L);


    /**
     * Lists, for each request category, the object types that may be queried. start answers MD022
     * when the root's object.type is not in the list for the caller's object.category.
     * Map.ofEntries builds an immutable map, so the key set is fixed for the life of the verticle.
     */
    private final Map<String, JsonArray> probes = Map.ofEntries(
            Map.entry(NMSConstants.Category.NETWORK.name(),
                    new JsonArray().add(NMSConstants.Type.SNMP_DEVICE.getName())
                            .add(NMSConstants.Type.SWITCH.getName())
                            .add(NMSConstants.Type.ROUTER.getName())
                            .add(NMSConstants.Type.FIREWALL.getName())
                            .add(NMSConstants.Type.UPS.getName())
                            .add(NMSConstants.Type.PRINTER.getName())
                            .add(NMSConstants.Type.LOAD_BALANCER.getName())
                            .add(NMSConstants.Type.WIRELESS_CONTROLLER.getName())
                            .add(NMSConstants.Type.WINDOWS.getName())
                            .add(NMSConstants.Type.WINDOWS_CLUSTER.getName())
                            .add(NMSConstants.Type.LINUX.getName())
                            .add(NMSConstants.Type.IBM_AIX.getName())
                            .add(NMSConstants.Type.HP_UX.getName())
                            .add(NMSConstants.Type.SOLARIS.getName())
                            .add(NMSConstants.Type.CISCO_WIRELESS.getName())
                            .add(NMSConstants.Type.RUCKUS_WIRELESS.getName())
                            .add(NMSConstants.Type.ARUBA_WIRELESS.getName())),
            Map.entry(NMSConstants.Category.SDN.getName(),
                    new JsonArray().add(NMSConstants.Type.CISCO_VMANAGE.getName())
                            .add(NMSConstants.Type.CISCO_VSMART.getName())
                            .add(NMSConstants.Type.CISCO_VBOND.getName())
                            .add(NMSConstants.Type.CISCO_VEDGE.getName())),
            Map.entry(NMSConstants.Category.CLOUD.name(),
                    new JsonArray().add(NMSConstants.Type.AWS_CLOUD.getName())
                            .add(NMSConstants.Type.AZURE_CLOUD.getName())
                            .add(NMSConstants.Type.AMAZON_CLOUD_FRONT.getName())
                            .add(NMSConstants.Type.AWS_AUTO_SCALING.getName())
                            .add(NMSConstants.Type.AMAZON_DOCUMENTDB.getName())
                            .add(NMSConstants.Type.AWS_LAMBDA.getName())
                            .add(NMSConstants.Type.AMAZON_SQS.getName())
                            .add(NMSConstants.Type.AWS_ELASTIC_BEANSTALK.getName())
                            .add(NMSConstants.Type.AMAZON_DYNAMO_DB.getName())
                            .add(NMSConstants.Type.AMAZON_SNS.getName())
                            .add(NMSConstants.Type.AMAZON_S3.getName())
                            .add(NMSConstants.Type.AMAZON_RDS.getName())
                            .add(NMSConstants.Type.AMAZON_EC2.getName())
                            .add(NMSConstants.Type.AWS_ELB.getName())
                            .add(NMSConstants.Type.AMAZON_EBS.getName())
                            .add(NMSConstants.Type.AZURE_COSMOS_DB.getName())
                            .add(NMSConstants.Type.AZURE_VM.getName())
                            .add(NMSConstants.Type.AZURE_WEB_APP.getName())
                            .add(NMSConstants.Type.AZURE_MYSQL.getName())
                            .add(NMSConstants.Type.AZURE_POSTGRESQL.getName())
                            .add(NMSConstants.Type.AZURE_SERVICE_BUS.getName())
                            .add(NMSConstants.Type.AZURE_APPLICATION_GATEWAY.getName())
                            .add(NMSConstants.Type.AZURE_FUNCTION.getName())
                            .add(NMSConstants.Type.AZURE_LOAD_BALANCER.getName())
                            .add(NMSConstants.Type.AZURE_VM_SCALE_SET.getName())
                            .add(NMSConstants.Type.AZURE_CDN.getName())
                            .add(NMSConstants.Type.AZURE_STORAGE.getName())
                            .add(NMSConstants.Type.AZURE_SQL_DATABASE.getName())),
            Map.entry(NMSConstants.Category.VIRTUALIZATION.name(),
                    new JsonArray().add(NMSConstants.Type.VCENTER.getName())
                            .add(NMSConstants.Type.VMWARE_ESXI.getName())
                            .add(NMSConstants.Type.HYPER_V_CLUSTER.getName())
                            .add(NMSConstants.Type.HYPER_V.getName())
                            .add(NMSConstants.Type.CITRIX_XEN_CLUSTER.getName())
                            .add(NMSConstants.Type.CITRIX_XEN.getName())),
            Map.entry(NMSConstants.Category.HCI.getName(),
                    new JsonArray()
                            .add(NMSConstants.Type.PRISM.getName())
                            .add(NMSConstants.Type.NUTANIX.getName())),


            Map.entry(NMSConstants.Category.OTHER.name(), new JsonArray().add(NMSConstants.Type.PING.getName())
                    .add(NMSConstants.Type.CISCO_UCS.getName())
                    .add(NMSConstants.Type.IBM_TAPE_LIBRARY.getName()))
    );

    /**
     * Levels sent when buildConnections queries a CISCO_UCS object. The type check in
     * buildConnections comes after the HCI check, so an HCI object never gets this list.
     */
    private final JsonArray ciscoUCSDependencyLevels = new JsonArray(new ArrayList<>(4))
            .add(AIOpsConstants.DependencyLevel.TWELVE.getName())
            .add(AIOpsConstants.DependencyLevel.TEN.getName())
            .add(AIOpsConstants.DependencyLevel.NINE.getName())
            .add(AIOpsConstants.DependencyLevel.EIGHT.getName());

    /**
     * The only level requested for a cloud root. The cloud reply handler puts TEN on the node that
     * joins the root to each source.
     */
    private final JsonArray cloudDependencyLevels = new JsonArray(new ArrayList<>(1))
            .add(AIOpsConstants.DependencyLevel.TEN.getName());

    /**
     * The default query level for objects whose category is not virtualization, HCI or SDN. Its
     * first value is also the level written on the self entry buildConnections adds when a network
     * object has no links.
     */
    private final JsonArray networkDependencyLevels = new JsonArray(new ArrayList<>(1))
            .add(AIOpsConstants.DependencyLevel.FOUR.getName());

    /**
     * Sent for SDN roots in start and for SDN objects reached in the top-down walk.
     * buildSDNDependencies reads FOUR and SEVEN entries from the reply.
     */
    private final JsonArray sdnDependencyLevels = new JsonArray(new ArrayList<>(3))
            .add(AIOpsConstants.DependencyLevel.FOUR.getName()).add(AIOpsConstants.DependencyLevel.SEVEN.getName()).add(AIOpsConstants.DependencyLevel.TEN.getName());


    /**
     * Chosen when the object's type is in NMSConstants.VIRTUALIZATION_CLUSTER_TYPES.
     * buildVirtualizationDependencies then reads the NINE list for hypervisors and the
     * "<cluster>_|@#|_<hypervisor>" entries for their EIGHT lists.
     */
    private final JsonArray virtualizationClusterDependencyLevels = new JsonArray(new ArrayList<>(4))
            .add(AIOpsConstants.DependencyLevel.TWELVE.getName())
            .add(AIOpsConstants.DependencyLevel.TEN.getName())
            .add(AIOpsConstants.DependencyLevel.NINE.getName())
            .add(AIOpsConstants.DependencyLevel.EIGHT.getName());

    /**
     * Chosen for virtualization objects that are not clusters. The top-down builder reads the
     * EIGHT list from the host's own entry.
     */
    private final JsonArray virtualizationESXiDependencyLevels = new JsonArray(new ArrayList<>(2))
            .add(AIOpsConstants.DependencyLevel.EIGHT.getName())
            .add(AIOpsConstants.DependencyLevel.SEVEN.getName());

    /**
     * The HCI counterpart of the virtualization cluster levels, chosen when the type is in
     * NMSConstants.HCI_CLUSTER_TYPES.
     */
    private final JsonArray hciClusterDependencyLevels = new JsonArray(new ArrayList<>(4))
            .add(AIOpsConstants.DependencyLevel.TWELVE.getName())
            .add(AIOpsConstants.DependencyLevel.TEN.getName())
            .add(AIOpsConstants.DependencyLevel.NINE.getName())
            .add(AIOpsConstants.DependencyLevel.EIGHT.getName());

    /**
     * The HCI counterpart of the host levels, chosen for HCI objects that are not clusters.
     */
    private final JsonArray hciHostDependencyLevels = new JsonArray(new ArrayList<>(2))
            .add(AIOpsConstants.DependencyLevel.EIGHT.getName())
            .add(AIOpsConstants.DependencyLevel.SEVEN.getName());

    /**
     * Maps a virtualization cluster type name to the type of its member hosts.
     * buildVirtualizationDependencies uses it to narrow the IP and target lookup of each
     * hypervisor listed under a cluster.
     */
    private final Map<String, NMSConstants.Type> virtualizationClusterTypes = Map.ofEntries(
            Map.entry(NMSConstants.Type.VCENTER.getName(), NMSConstants.Type.VMWARE_ESXI),
            Map.entry(NMSConstants.Type.HYPER_V_CLUSTER.getName(), NMSConstants.Type.HYPER_V),
            Map.entry(NMSConstants.Type.CITRIX_XEN_CLUSTER.getName(), NMSConstants.Type.CITRIX_XEN));


    /**
     * The HCI form of the cluster-to-host type map. buildVirtualizationDependencies consults it
     * when the cluster is not a virtualization cluster.
     */
    private final Map<String, NMSConstants.Type> hciClusterTypes = Map.ofEntries(
            Map.entry(NMSConstants.Type.PRISM.getName(), NMSConstants.Type.NUTANIX));


    /**
     * Registers one handler that serves every dependency request. Each message gets its own
     * counter, visited list, result containers and promise, so concurrent requests share no
     * mutable state.
     */
    @Override
    public void start(Promise<Void> promise) {
        // A local consumer only receives messages sent within this Vert.x instance; it is not
        // reachable from other cluster nodes.
        final MessageConsumer<JsonObject> consumer = vertx.eventBus().localConsumer("dependency.query");

        consumer.handler(message -> {
            try {
                JsonObject event = message.body();

                // Required. It picks both the reply map to read and the query address
                // "dependency.<type>.query". A null or empty value is answered with MD022 before
                // any store lookup.
                final String dependencyType = event.getString("dependency.type");

                if (CommonUtil.isNotNullOrEmpty(dependencyType)) {
                    // entity.id selects the root object. When the store has no item for it, the
                    // request is answered with MD084.
                    final JsonObject item = ObjectConfigStore.getStore().getItem(event.getLong("entity.id"));

                    if (item != null) {
                        JsonArray connections = new JsonArray();

                        JsonObject root = new JsonObject();

                        String category = event.getString("object.category");

                        // CISCO_UCS roots are always answered in FLAT form, whatever the request
                        // asks for. Every other type takes the caller's dependency.format, which
                        // must be non-null because later branches call equalsIgnoreCase on it.
                        String dependencyFormat = item.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CISCO_UCS.getName()) ? AIOpsConstants.DependencyFormat.FLAT.getName() : event.getString("dependency.format");

                        // When the category is not a key of probes, get returns null and contains
                        // throws. The outer catch then fails the message with code -1 instead of
                        // sending a status reply.
                        if (probes.get(category).contains(item.getString("object.type"))) {

                            // The visited list shared by the whole request. valid appends the IP
                            // or target of each object it accepts, and most recursive steps walk
                            // an object only when valid accepts it, which stops cycles through the
                            // graph.
                            JsonArray objects = new JsonArray();

                            // The event is sent back as the reply, so caller-supplied IP, target
                            // and level values are dropped here. The filter key is then set from
                            // the stored item.
                            cleanUp(event);

                            // Counts outstanding queries under a single key, the root's IP or
                            // target. It starts at 1 for the first query, or for the immediate
                            // completion of OTHER. Example: the root reply finds two children, so
                            // the count goes 1 to 3, and the reply's own tryToComplete brings it
                            // to 2. Each child reply then subtracts one, and the second child's
                            // reply reaches 0 and completes the future.
                            final HashMap<String, Integer> pendingItems = new HashMap<>();

                            Long id = item.getLong("id");

                            // Completed only by tryToComplete when the counter reaches zero. Its
                            // onComplete sends the reply, so a branch that never queries and never
                            // calls tryToComplete sends no reply.
                            final Promise<Void> future = Promise.promise();

                            // Cloud objects are identified by target and all others by IP. filter
                            // is both the event key written below and the key of the pending
                            // counter.
                            String filter = category.equalsIgnoreCase(NMSConstants.Category.CLOUD.getName()) ? "object.target" : "object.ip";

                            // The recursive builders find the counter key through the event,
                            // either this filter key or object.ip, so the root's value must be in
                            // place before any query is sent.
                            event.put(filter, item.getString(filter));

                            // One pending unit stands for the first query, which is sent next in
                            // every branch except OTHER.
                            pendingItems.put(item.getString(filter), 1);

                            // Bottom-up trees follow only the MINUS_ONE entries of each reply, for
                            // any category that passed the probes check. The root node holds its
                            // id and a dependency.parent array, which the overload taking a
                            // JsonArray fills.
                            if (dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.BOTTOM_TOP_HIERARCHY.getName())) {
                                final JsonArray parents = new JsonArray();

                                root.put("id", id)
                                        .put("dependency.parent", parents);

                                buildHierarchies(parents, item, pendingItems, future, event, filter, objects);
                            } else {
                                // All other formats, FLAT and TOP_BOTTOM_HIERARCHY, branch on the
                                // category. valueOf needs the exact enum constant name; an unknown
                                // name throws and is handled by the outer catch.
                                switch (NMSConstants.Category.valueOf(category)) {
                                    case NETWORK -> {
                                        // valid checks that the root's IP resolves in the store
                                        // and records it as visited, so later links that lead back
                                        // to the root do not walk it again. The code inside runs
                                        // only when valid returns true.
                                        if (valid(objects, item, "object.ip")) {
                                            if (item.getString("object.type").equalsIgnoreCase(NMSConstants.Type.WINDOWS_CLUSTER.getName())) {
                                                // A Windows cluster root is queried with no level
                                                // list. The root node is prepared inside the reply
                                                // handler so both formats have a dependency.children
                                                // array. buildWindowsClusterDependencies reads the
                                                // root from the event's "object" key, which is set
                                                // just before the call.
                                                vertx.eventBus().<JsonObject>request("dependency." +
                                                                dependencyType + ".query", new JsonObject().put("dependency.source", item.getString(filter)),
                                                        DELIVERY_OPTIONS, reply -> {

                                                            try {
                                                                root.put("id", item.getLong("id"))
                                                                        .put("dependency.children", new JsonArray());

                                                                event.put("object", item);

                                                                buildWindowsClusterDependencies(reply, event, root, connections, objects, pendingItems, future);

                                                            } catch (final Exception exception) {
                                                                LOGGER.error(exception);
                                                            }
                                                            // Runs whether the reply succeeded, failed, or the
                                                            // builder threw, so this first query is always
                                                            // counted as finished.
                                                            tryToComplete(future, pendingItems, item.getString(filter));
                                                        });
                                            } else {
                                                // A top-down walk starts with a fresh
                                                // qualifiedConnections set that the whole network
                                                // walk shares. The root node has no
                                                // dependency.source, so buildHierarchies neither
                                                // skips a back link nor marks passover.parent on the
                                                // first level.
                                                if (dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName())) {
                                                    root.put("id", id)
                                                            .put("dependency.children", new JsonArray());

                                                    buildHierarchies(item, objects, root, future, pendingItems, event, new HashSet<>());
                                                } else {
                                                    // buildConnections appends to the shared connections
                                                    // list and recurses by itself. Its reply handler
                                                    // releases the unit counted for this first query.
                                                    buildConnections(item, objects, connections, future, pendingItems, event);
                                                }
                                            }
                                        }
                                    }
                                    // Cloud roots are queried by target for level TEN only. Only
                                    // reply keys containing the separator "_|@#|_" are read, and
                                    // their second token names the source that the destinations
                                    // hang under.
                                    case CLOUD -> vertx.eventBus().request("dependency." +
                                                    dependencyType + ".query",
                                            new JsonObject().put("dependency.source", item.getString(filter)).put("dependency.level", cloudDependencyLevels),
                                            DELIVERY_OPTIONS, reply -> {

                                                try {
                                                    boolean connected = false;
                                                    if (reply.succeeded()) {

                                                        final JsonObject result = (JsonObject) reply.result().body();

                                                        // The dependency service returns its map under the
                                                        // dependency type name. A missing map produces no
                                                        // links, and the FLAT fallback below still applies.
                                                        final JsonObject dependencies = result.getJsonObject(dependencyType);

                                                        if (dependencies != null) {
                                                            if (dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName())) {
                                                                final JsonArray children = new JsonArray();

                                                                root.put("id", id)
                                                                        .put("object.vendor", item.getString("object.vendor"))
                                                                        .put("dependency.children", children);

                                                                // Each key of the form "<root>_|@#|_<source>" gives
                                                                // at most one TEN node from the root to that source.
                                                                // The node is added only when at least one child was
                                                                // found under it.
                                                                for (Map.Entry<String, Object> dependency : dependencies) {
                                                                    if (dependency.getKey().contains("_|@#|_")) {
                                                                        String source = dependency.getKey().split("_\\|@#\\|_")[1].trim();

                                                                        final JsonArray connectedChildren = new JsonArray();

                                                                        // mapFrom turns the reply value into a map keyed by
                                                                        // level. The level parsed from each key is copied
                                                                        // onto every child under that level.
                                                                        for (Map.Entry<String, Object> connection : JsonObject.mapFrom(dependency.getValue())) {
                                                                            final Byte level = CommonUtil.getByteValue(connection.getKey());

                                                                            // With filter object.target, getDestinations
                                                                            // resolves each target to a stored id and drops the
                                                                            // targets the store does not know.
                                                                            for (Object destination : getDestinations((JsonArray) connection.getValue(), filter)) {
                                                                                JsonObject cloudObject = ObjectConfigStore.getStore().getItem(CommonUtil.getLong(destination));
                                                                                boolean server = false;
                                                                                if (cloudObject != null) {
                                                                                    // A cloud resource whose object.ip also identifies a
                                                                                    // monitored device is treated as a server. It gets a
                                                                                    // child node carrying the device's id and its own
                                                                                    // dependency.children, and it may be walked further.
                                                                                    JsonObject object = CommonUtil.isNotNullOrEmpty(cloudObject.getString("object.ip")) &&
                                                                                            ObjectConfigStore.getStore().getItemByIP(cloudObject.getString("object.ip")) != null ?
                                                                                            ObjectConfigStore.getStore().getItem(ObjectConfigStore.getStore().getItemByIP(cloudObject.getString("object.ip"))) : null;

                                                                                    if (object != null) {
                                                                                        server = true;

                                                                                        JsonObject connectedServer = new JsonObject()
                                                                                                .put("dependency.source", source)
                                                                                                .put("object.vendor", item.getString("object.vendor"))
                                                                                                .put("dependency.level", level)
                                                                                                .put("dependency.destination", object.getLong("id"))
                                                                                                .put("dependency.connected.link", "Unknown")
                                                                                                .put("dependency.children", new JsonArray());

                                                                                        connectedChildren.add(connectedServer);

                                                                                        if (valid(objects, object, "object.ip")) {
                                                                                            // buildHierarchies takes its counter key from event
                                                                                            // object.ip, while this request's counter is keyed
                                                                                            // by target. Copying the target into object.ip makes
                                                                                            // the increment below and the later decrement hit
                                                                                            // the same entry. Example: the count under target T
                                                                                            // is 1; one server is found, so the count becomes 2;
                                                                                            // the nested reply brings it to 1 and this handler's
                                                                                            // own tryToComplete brings it to 0.
                                                                                            event.put("object.ip", event.getString("object.target"));

                                                                                            pendingItems.put(event.getString("object.target"), pendingItems.get(event.getString("object.target")) + 1);

                                                                                            buildHierarchies(object, objects, connectedServer, future, pendingItems, event, null);
                                                                                        }
                                                                                    }
                                                                                }

                                                                                // A target with no matching device stays a leaf that
                                                                                // points at the resolved cloud id, with no children
                                                                                // array.
                                                                                if (!server) {
                                                                                    connectedChildren.add(new JsonObject()
                                                                                            .put("dependency.source", source)
                                                                                            .put("object.vendor", item.getString("object.vendor"))
                                                                                            .put("dependency.level", level)
                                                                                            .put("dependency.destination", destination)
                                                                                            .put("dependency.connected.link", "Unknown"));
                                                                                }
                                                                            }
                                                                        }
                                                                        if (!connectedChildren.isEmpty()) {
                                                                            children.add(new JsonObject().put("dependency.source", item.getLong("id"))
                                                                                    .put("object.vendor", item.getString("object.vendor"))
                                                                                    .put("dependency.level", AIOpsConstants.DependencyLevel.TEN.getName())
                                                                                    .put("dependency.destination", source)
                                                                                    .put("dependency.connected.link", "Unknown")
                                                                                    .put("dependency.children", connectedChildren));
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                // FLAT cloud answer: one entry per key and level
                                                                // that has at least one resolved destination. Its
                                                                // source is a single-element array holding the key's
                                                                // second token.
                                                                for (Map.Entry<String, Object> dependency : dependencies) {
                                                                    if (dependency.getKey().contains("_|@#|_")) {
                                                                        // link is a template reused for every level of this
                                                                        // key. new JsonObject().mergeIn(link) below copies
                                                                        // its entries, so changing dependency.level on link
                                                                        // later does not alter entries already added.
                                                                        JsonObject link = new JsonObject().put("id", id)
                                                                                .put("object.vendor", item.getString("object.vendor"))
                                                                                .put("dependency.source", new JsonArray(new ArrayList<>(1)).add(dependency.getKey().split("_\\|@#\\|_")[1].trim()))
                                                                                .put("dependency.connected.link", "Unknown");
                                                                        for (Map.Entry<String, Object> connection : JsonObject.mapFrom(dependency.getValue())) {
                                                                            link.put("dependency.level", CommonUtil.getByteValue(connection.getKey()));

                                                                            JsonArray destinations = getDestinations((JsonArray) connection.getValue(), filter);

                                                                            if (!destinations.isEmpty()) {
                                                                                connected = true;

                                                                                connections.add(new JsonObject().mergeIn(link).put("dependency.destination", destinations));
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        LOGGER.error(reply.cause());
                                                    }

                                                    // A FLAT answer always lists the root. When no level
                                                    // produced a destination, or the reply failed, a
                                                    // self entry with only id, vendor and source is
                                                    // added. In the top-down form connected stays false,
                                                    // but nothing is added there.
                                                    if (!connected) {
                                                        if (dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.FLAT.getName())) {
                                                            connections.add(new JsonObject().put("id", id)
                                                                    .put("object.vendor", item.getString("object.vendor"))
                                                                    .put("dependency.source", id));
                                                        }
                                                    }
                                                } catch (Exception exception) {
                                                    LOGGER.error(exception);
                                                }
                                                tryToComplete(future, pendingItems, item.getString(filter));
                                            });
                                    // The level list depends on whether the root is a cluster or a
                                    // host. root is filled even in FLAT form, where
                                    // buildVirtualizationDependencies writes into connections and
                                    // the reply returns connections rather than root.
                                    case VIRTUALIZATION -> vertx.eventBus().<JsonObject>request("dependency." +
                                                    dependencyType + ".query",
                                            new JsonObject().put("dependency.source", item.getString(filter)).put("dependency.level",
                                                    NMSConstants.VIRTUALIZATION_CLUSTER_TYPES.contains(item.getString("object.type")) ? virtualizationClusterDependencyLevels : virtualizationESXiDependencyLevels
                                            ),
                                            DELIVERY_OPTIONS, reply -> {

                                                try {
                                                    root.put("id", id)
                                                            .put("dependency.children", new JsonArray());

                                                    // Hands the root over through the event.
                                                    // buildVirtualizationDependencies reads this key and
                                                    // removes it before it does anything else.
                                                    event.put("object", item);

                                                    buildVirtualizationDependencies(reply, event, root, connections, objects, future, pendingItems);

                                                } catch (Exception exception) {
                                                    LOGGER.error(exception);
                                                }
                                                tryToComplete(future, pendingItems, item.getString(filter));
                                            });
                                    // HCI roots reuse the virtualization builder; only the level
                                    // lists differ, chosen by NMSConstants.HCI_CLUSTER_TYPES.
                                    case HCI -> vertx.eventBus().<JsonObject>request("dependency." +
                                                    dependencyType + ".query",
                                            new JsonObject().put("dependency.source", item.getString(filter)).put("dependency.level",
                                                    NMSConstants.HCI_CLUSTER_TYPES.contains(item.getString("object.type")) ? hciClusterDependencyLevels : hciHostDependencyLevels
                                            ),
                                            DELIVERY_OPTIONS, reply -> {

                                                try {
                                                    root.put("id", id)
                                                            .put("dependency.children", new JsonArray());

                                                    event.put("object", item);

                                                    buildVirtualizationDependencies(reply, event, root, connections, objects, future, pendingItems);

                                                } catch (Exception exception) {
                                                    LOGGER.error(exception);
                                                }
                                                tryToComplete(future, pendingItems, item.getString(filter));
                                            });
                                    // SDN roots query levels FOUR, SEVEN and TEN.
                                    // buildSDNDependencies takes no connections list and writes
                                    // only into root's children, so a FLAT request for an SDN root
                                    // replies with the connections array that start created, which
                                    // nothing here fills.
                                    case SDN -> vertx.eventBus().<JsonObject>request("dependency." +
                                                    dependencyType + ".query",
                                            new JsonObject().put("dependency.source", item.getString(filter)).put("dependency.level", sdnDependencyLevels),
                                            DELIVERY_OPTIONS, reply -> {

                                                try {
                                                    root.put("id", id)
                                                            .put("dependency.children", new JsonArray());

                                                    event.put("object", item);

                                                    buildSDNDependencies(reply, event, root, objects, future, pendingItems);

                                                } catch (Exception exception) {
                                                    LOGGER.error(exception);
                                                }
                                                tryToComplete(future, pendingItems, item.getString(filter));
                                            });
                                    // No query is sent. The counter goes straight from 1 to 0, so
                                    // the reply's result is an empty connections array for FLAT
                                    // and an empty root object otherwise.
                                    case OTHER -> {
                                        // no dependencies to query, complete right away
                                        tryToComplete(future, pendingItems, item.getString(filter));
                                    }
                                    default -> LOGGER.warn(String.format("Unexpected value %s", NMSConstants.Category.valueOf(category)));
                                }
                            }
                            // The reply is the request event itself, which still carries the reset
                            // filter key, with result set to connections for FLAT and to root for
                            // the hierarchy formats.
                            future.future().onComplete(result -> {
                                message.reply(event.put("result", dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.FLAT.getName()) ? connections : root));
                            });
                        } else {
                            // Failure replies reuse the event and add status, error.code and
                            // message. They are sent at once, without any query.
                            message.reply(event.put("status", "fail").put("error.code", "MD022").put("message", "Invalid monitor type...."));
                        }
                    } else {
                        message.reply(event.put("status", "fail").put("error.code", "MD084").put("message", "Monitor not found"));
                    }
                } else {
                    message.reply(event.put("status", "fail").put("error.code", "MD022").put("message", "Dependency type is null or empty...."));
                }
            } catch (final Exception exception) {
                LOGGER.error(exception);
                // Covers exceptions thrown before a query is sent, such as a missing probes
                // category or a null format. Exceptions inside later reply handlers are only
                // logged where they occur, and those handlers still release their counter unit.
                message.fail(-1, exception.getMessage());
            }
        });

        // Logs errors raised by the consumer itself; handler exceptions are caught inside the
        // handler.
        consumer.exceptionHandler(LOGGER::error);

        // The verticle is reported as started as soon as the handler is set, without waiting for
        // the consumer registration to complete.
        promise.complete();
    }


    /**
     * Turns the LOCAL_DOMAIN section of an SDN reply into child nodes under parent. A vManage
     * object links to every stored IP listed under any level of its own entry, and walks onward
     * only through SEVEN entries not yet in objects. A vEdge object pairs its FOUR values with
     * SEVEN peers, builds labelled links, and records them under parent's "instances". Other SDN
     * types add nothing, and a failed reply adds nothing and logs nothing here.
     */
    private void buildSDNDependencies(AsyncResult<Message<JsonObject>> reply, JsonObject event, JsonObject parent, JsonArray objects, Promise<Void> future, Map<String, Integer> pendingItems) {
        // The described object arrives through the event and is removed at once, so a later
        // builder in the same request does not read a stale value.
        JsonObject item = event.getJsonObject("object");
        event.remove("object");
        // Unlike the other builders, the counter key here is this object's own IP. That IP equals
        // the request's key only when this object is the root.
        final String currentSource = item.getString("object.ip");
        final JsonArray hierarchies = parent.getJsonArray("dependency.children");
        final HashMap<String, JsonObject> instances = new HashMap<>();
        if (reply.succeeded()) {
            JsonObject dependencies = reply.result().body();

            if (dependencies != null && !dependencies.isEmpty()) {
                // Only the LOCAL_DOMAIN section is read. Its keys are either an object IP mapping
                // level keys to lists, or "<ip>_|@#|_<value>" for entries tied to one of that IP's
                // FOUR values.
                dependencies = dependencies.getJsonObject(AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName());
                if (item.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CISCO_VMANAGE.getName())) {
                    // For vManage, each entry of its own section maps a level key to a list of
                    // IPs. Only IPs known to the store become children, with source and
                    // destination given as store ids.
                    for (Map.Entry<String, Object> dependency : dependencies.getJsonObject(currentSource)) {
                        final JsonArray localConnections = (JsonArray) dependency.getValue();

                        for (Object localConnection : localConnections) {
                            if (ObjectConfigStore.getStore().getItemByIP(CommonUtil.getString(localConnection)) != null) {
                                final JsonObject connectedChild = new JsonObject()
                                        .put("dependency.source", ObjectConfigStore.getStore().getItemByIP(currentSource))
                                        .put("dependency.destination", ObjectConfigStore.getStore().getItemByIP(CommonUtil.getString(localConnection)))
                                        .put("dependency.connected.link", "Unknown")
                                        .put("dependency.children", new JsonArray());

                                hierarchies.add(connectedChild);

                                // Level keys are strings in the reply, so Byte.valueOf parses them
                                // for the comparison with SEVEN. This check uses objects directly
                                // rather than valid; the store lookup valid would make was already
                                // done above.
                                if (Objects.equals(Byte.valueOf(dependency.getKey()), AIOpsConstants.DependencyLevel.SEVEN.getName()) &&
                                        !objects.contains(CommonUtil.getString(localConnection))) {
                                    objects.add(CommonUtil.getString(localConnection));

                                    // One more pending unit under this object's IP, released by
                                    // the nested buildHierarchies reply. The null set means that
                                    // walk starts without qualified connections.
                                    pendingItems.put(currentSource, pendingItems.get(currentSource) + 1);

                                    buildHierarchies(ObjectConfigStore.getStore().getItem(ObjectConfigStore.getStore().getItemByIP(CommonUtil.getString(localConnection))), objects, connectedChild, future, pendingItems, event, null);
                                }
                            }
                        }
                    }
                } else if (item.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CISCO_VEDGE.getName())) {
                    // A vEdge object whose IP has no entry in the section gets no children and no
                    // instances.
                    if (dependencies.containsKey(currentSource)) {
                        instances.computeIfAbsent(currentSource, value -> new JsonObject());
                        // CommonUtil.getString turns the enum level into the string form used as
                        // the reply's key.
                        if (dependencies.getJsonObject(currentSource).containsKey(CommonUtil.getString(AIOpsConstants.DependencyLevel.FOUR.getName()))) {
                            for (Object localConnections : dependencies.getJsonObject(currentSource).getJsonArray(CommonUtil.getString(AIOpsConstants.DependencyLevel.FOUR.getName()))) {
                                final String key = currentSource + "_|@#|_" + CommonUtil.getString(localConnections);
                                if (dependencies.containsKey(key)) {
                                    for (Object dependency : dependencies.getJsonObject(key).getJsonArray(CommonUtil.getString(AIOpsConstants.DependencyLevel.SEVEN.getName()))) {
                                        // Each SEVEN entry has the form "<peer ip>_|@#|_<peer
                                        // value>", and only the first token is looked up in the
                                        // store.
                                        String destination = (CommonUtil.getString(dependency).split("_\\|@#\\|_")[0]);
                                        // objects also records links already drawn. The pair is
                                        // stored in one order and checked in both, so the same
                                        // link seen from the peer does not appear twice. Example:
                                        // key "A_|@#|_p1" with peer "B_|@#|_p2" is stored as
                                        // "A_|@#|_p1_|@#|_B_|@#|_p2", and when B's key "B_|@#|_p2"
                                        // meets peer "A_|@#|_p1", the reversed check finds it.
                                        if (!objects.contains(key + "_|@#|_" + dependency) && !objects.contains(dependency + "_|@#|_" + key) &&
                                                ObjectConfigStore.getStore().getItemByIP(CommonUtil.getString(destination)) != null) {
                                            // The label joins the two ends with ':' inside each
                                            // end and '-' between them, giving "A:p1-B:p2" for the
                                            // example above.
                                            final String connectedLink = key.replace("_|@#|_", ":") + "-" + CommonUtil.getString(dependency).replace("_|@#|_", ":");
                                            hierarchies.add(new JsonObject()
                                                    .put("dependency.source", ObjectConfigStore.getStore().getItemByIP(currentSource))
                                                    .put("dependency.destination", ObjectConfigStore.getStore().getItemByIP(CommonUtil.getString(destination)))
                                                    .put("dependency.connected.link", connectedLink)
                                                    .put("dependency.children", new JsonArray()));

                                            objects.add(key + "_|@#|_" + dependency);

                                            // Records each label under this object's IP with an
                                            // empty value. The map is placed on parent after the
                                            // loop.
                                            instances.get(currentSource).put(connectedLink, "");

                                        }
                                    }
                                }
                            }
                        }
                        parent.put("instances", instances);
                    }
                }
            }

        }
    }

    /**
     * Bottom-up walk for one object. It asks the dependency service about item with no level list
     * and treats the ids resolved from each reply entry's MINUS_ONE array as item's parents. Each
     * new parent gets a node in parents, whose own dependency.parent array a recursive call fills,
     * unless recursive.dependencies is present and not "yes" or valid rejects the parent. The
     * counter key is the root's filter value held in the event, so every call in the walk counts
     * against the same entry.
     */
    private void buildHierarchies(JsonArray parents, JsonObject item, Map<String, Integer> pendingItems, Promise<Void> future, JsonObject event, String filter, JsonArray objects) {
        String currentSource = event.getString(filter);
        vertx.eventBus().request("dependency." +
                        event.getString("dependency.type") + ".query", new JsonObject().put("dependency.source", item.getString(filter)),
                DELIVERY_OPTIONS, reply -> {

                    try {
                        if (reply.succeeded()) {
                            final JsonObject result = (JsonObject) reply.result().body();
                            // An absent map for the dependency type leaves parents empty; the
                            // counter unit is still released below.
                            final JsonObject dependencies = result.getJsonObject(event.getString("dependency.type"));


                            if (dependencies != null) {
                                // Local to this reply, so one parent listed under several keys
                                // yields one node. The same parent reached from a different child
                                // still gets a node there.
                                JsonArray qualifiedParents = new JsonArray();

                                for (Map.Entry<String, Object> dependency : dependencies) {
                                    final JsonObject connections = JsonObject.mapFrom(dependency.getValue());

                                    if (connections.containsKey(CommonUtil.getString(AIOpsConstants.DependencyLevel.MINUS_ONE.getName())) && !connections.getJsonArray(CommonUtil.getString(AIOpsConstants.DependencyLevel.MINUS_ONE.getName())).isEmpty()) {
                                        for (Object destination : getDestinations(connections.getJsonArray(CommonUtil.getString(AIOpsConstants.DependencyLevel.MINUS_ONE.getName())), filter)) {
                                            // The object can appear among its own parents;
                                            // comparing resolved ids drops that self link.
                                            if (!destination.equals(item.getLong("id"))) {
                                                if (!qualifiedParents.contains(destination)) {
                                                    qualifiedParents.add(destination);

                                                    final JsonArray parent = new JsonArray();

                                                    parents.add(new JsonObject().put("dependency.source", item.getLong("id"))
                                                            .put("dependency.connected.link", "Unknown")
                                                            .put("dependency.destination", destination)
                                                            .put("dependency.parent", parent));

                                                    // Recursion is on by default. Only an explicit value
                                                    // other than "yes" stops it, and even then the first
                                                    // level of parents is still listed.
                                                    if (!event.containsKey("recursive.dependencies") || event.getString("recursive.dependencies").equalsIgnoreCase("yes")) {
                                                        final JsonObject object = ObjectConfigStore.getStore().getItem(CommonUtil.getLong(destination));

                                                        // valid rejects a parent already in objects and
                                                        // records a new one, so each parent is walked at
                                                        // most once per request by this method. A parent
                                                        // missing from the store keeps its node but is not
                                                        // walked.
                                                        if (object != null && valid(objects, object, filter)) {
                                                            pendingItems.put(currentSource, pendingItems.get(currentSource) + 1);

                                                            buildHierarchies(parent, object, pendingItems, future, event, filter, objects);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }


                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                    // Releases the unit for this query; the last release in the walk completes the
                    // shared promise.
                    tryToComplete(future, pendingItems, currentSource);
                });
    }


    /**
     * Top-down walk for one object. It picks the query levels from the object's category and type,
     * sends the query, and hands the reply to the SDN, wireless, server, Windows cluster or
     * virtualization/HCI builder; network replies it parses itself. For network objects, each
     * qualifying link becomes a child node of parent, and the linked object is walked in turn.
     * qualifiedConnections holds the link pairs already followed, so a pair is not walked again
     * from its other end.
     */
    private void buildHierarchies(JsonObject object, JsonArray objects, JsonObject parent, Promise<Void> promise,
                                  Map<String, Integer> pendingItems, JsonObject event,
                                  Set<String> qualifiedConnections) {
        final JsonArray hierarchies = parent.getJsonArray("dependency.children");

        final String category = object.getString("object.category");
        final String type = object.getString("object.type");
        // Categories other than virtualization, HCI and SDN query level FOUR.
        JsonArray queryLevels = networkDependencyLevels;

        if (category.equalsIgnoreCase(NMSConstants.Category.VIRTUALIZATION.getName())) {
            queryLevels = NMSConstants.VIRTUALIZATION_CLUSTER_TYPES.contains(type) ? virtualizationClusterDependencyLevels : virtualizationESXiDependencyLevels;
        } else if (category.equalsIgnoreCase(NMSConstants.Category.HCI.getName())) {
            queryLevels = NMSConstants.HCI_CLUSTER_TYPES.contains(type) ? hciClusterDependencyLevels : hciHostDependencyLevels;
        } else if (category.equalsIgnoreCase(NMSConstants.Category.SDN.getName())) {
            queryLevels = sdnDependencyLevels;

        }

        // The counter key comes from the event, not from this object: it stays the root's IP, or
        // the cloud target copied into object.ip under a cloud root.
        final String currentSource = event.getString("object.ip");

        if (CommonUtil.debugEnabled()) {
            LOGGER.debug(String.format("building hierarchies for %s source with %s category and type %s", currentSource, category, type));
        }
        vertx.eventBus().<JsonObject>request("dependency." + event.getString("dependency.type") + ".query",
                new JsonObject().put("dependency.source", object.getString("object.ip")).put("dependency.level", queryLevels), DELIVERY_OPTIONS, reply -> {

                    try {

                        // Virtualization and HCI objects skip this chain and go to
                        // buildVirtualizationDependencies in the else branch below.
                        if (!category.equalsIgnoreCase(NMSConstants.Category.VIRTUALIZATION.getName()) && !category.equalsIgnoreCase(NMSConstants.Category.HCI.getName())) {
                            if (category.equalsIgnoreCase(NMSConstants.Category.SDN.getName())) {
                                event.put("object", object);
                                buildSDNDependencies(reply, event, parent, objects, promise, pendingItems);
                            } else if (NMSConstants.isWireless(NMSConstants.Type.valueOfName(type))) {
                                buildWirelessDependencies(reply, event.getString("dependency.type"), AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName(), object, parent, null);
                            } else if (category.equalsIgnoreCase(NMSConstants.Category.SERVER.getName())) {
                                if (type.equalsIgnoreCase(NMSConstants.Type.WINDOWS_CLUSTER.getName())) {
                                    event.put("object", object);
                                    buildWindowsClusterDependencies(reply, event, parent, null, objects, pendingItems, promise);
                                } else {
                                    buildApplicationDependencies(reply, event.getString("dependency.type"), AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName(), object, parent, null);
                                }
                            } else if (category.equalsIgnoreCase(NMSConstants.Category.NETWORK.getName())) {
                                if (reply.succeeded()) {
                                    final JsonObject result = reply.result().body();

                                    final JsonObject dependencies = result.getJsonObject(event.getString("dependency.type"));

                                    if (dependencies != null) {
                                        // SIX is always allowed; FIVE is allowed unless event.type
                                        // is "availability.correlation".
                                        final List<Byte> levels = getLevels(event);
                                        // Groups the candidate child links by destination id.
                                        // Children are added in the map's iteration order, not in
                                        // reply order.
                                        final HashMap<Long, List<JsonObject>> links = new HashMap<>();

                                        // A non-null filter means parent was reached through a
                                        // known far-side link, stored as "<level>_|@#|_<link>". It
                                        // limits which of this object's links are followed below.
                                        String filter = parent.getString("dependency.filter");
                                        for (Map.Entry<String, Object> dependency : dependencies) {
                                            // Only per-link keys of the form "<ip>_|@#|_<link>"
                                            // are read; the object-wide entry is ignored.
                                            if (dependency.getKey().contains("_|@#|_")) {

                                                final JsonObject connections = JsonObject.mapFrom(dependency.getValue());

                                                JsonArray parents = null;

                                                for (Map.Entry<String, Object> connection : connections) {
                                                    final Byte level = CommonUtil.getByteValue(connection.getKey());

                                                    // parents is reset for each key and set when the
                                                    // MINUS_ONE entry is reached, so only levels
                                                    // iterated after that entry see it.
                                                    if (level.equals(AIOpsConstants.DependencyLevel.MINUS_ONE.getName())) {
                                                        parents = (JsonArray) connection.getValue();

                                                    }

                                                    // A level is kept only if getLevels allows it and
                                                    // one of these holds: it is FIVE, parent is marked
                                                    // passover.parent, or the key's MINUS_ONE list names
                                                    // this object's IP or the root's. Example: under
                                                    // availability.correlation only SIX is allowed, so a
                                                    // SIX link is kept only under a passover parent or
                                                    // when its MINUS_ONE list contains one of those IPs.
                                                    if (levels.contains(level) && (level.equals(AIOpsConstants.DependencyLevel.FIVE.getName()) || parent.containsKey("passover.parent")
                                                            || (connections.containsKey(CommonUtil.getString(AIOpsConstants.DependencyLevel.MINUS_ONE.getName())) && connections.getJsonArray(CommonUtil.getString(AIOpsConstants.DependencyLevel.MINUS_ONE.getName())).contains(object.getString("object.ip")))
                                                            || (connections.containsKey(CommonUtil.getString(AIOpsConstants.DependencyLevel.MINUS_ONE.getName())) && connections.getJsonArray(CommonUtil.getString(AIOpsConstants.DependencyLevel.MINUS_ONE.getName())).contains(currentSource)))) {

                                                        String connectedLink = dependency.getKey().split("_\\|@#\\|_")[1].trim();

                                                        // When parent came in through a specific far-side
                                                        // link, other links of this object are skipped if
                                                        // their MINUS_ONE list (when already seen) lacks
                                                        // this object's IP. A link whose
                                                        // "<level>_|@#|_<link>" equals the filter is always
                                                        // kept.
                                                        if (filter != null && !filter.equalsIgnoreCase(CommonUtil.getString(level) + "_|@#|_" + connectedLink)) {
                                                            if (parents != null && !parents.contains(object.getString("object.ip"))) {

                                                                continue;
                                                            }
                                                        }

                                                        final JsonArray destinations = (JsonArray) connection.getValue();

                                                        for (int index = 0; index < destinations.size(); index++) {

                                                            String destinationLink = "";

                                                            String destination = destinations.getString(index);

                                                            // A destination may carry the far end's link as
                                                            // "<ip>_|@#|_<link>". The first token is resolved to
                                                            // an id, and IPs the store does not know are
                                                            // dropped.
                                                            if (destination.contains("_|@#|_")) {
                                                                String[] tokens = destination.split("_\\|@#\\|_");
                                                                destination = tokens[0];
                                                                destinationLink = tokens[1];
                                                            }
                                                            Long id = ObjectConfigStore.getStore().getItemByIP(destination);

                                                            if (id != null) {
                                                                JsonObject item = ObjectConfigStore.getStore().getItem(id);

                                                                if (item != null) {
                                                                    final JsonObject link = new JsonObject().put("dependency.source", object.getLong("id"))
                                                                            .put("dependency.connected.link", connectedLink)
                                                                            .put("dependency.level", level)
                                                                            .put("dependency.destination", id)
                                                                            .put("dependency.children", new JsonArray());

                                                                    // When the far end is known, the child records it as
                                                                    // its own filter. qualifiedConnections gets "<this
                                                                    // ip>_|@#|_<far link>_|@#|_<near link>_|@#|_<level
                                                                    // key>", the same string a later step builds for
                                                                    // this pair when it is met from the other end.
                                                                    if (CommonUtil.isNotNullOrEmpty(destinationLink)) {
                                                                        link.put("dependency.filter", CommonUtil.getString(level) + "_|@#|_" + destinationLink);

                                                                        qualifiedConnections.add(
                                                                                object.getString("object.ip") + "_|@#|_" + destinationLink + "_|@#|_" + connectedLink + "_|@#|_" +
                                                                                        connection.getKey());

                                                                    }
                                                                    // Only for these two event types is the raw link
                                                                    // value replaced by an interface name. The value is
                                                                    // looked up in the object's SNMP interface metric
                                                                    // context, which maps interface.index to interface;
                                                                    // the raw value stays when no name is found.
                                                                    if (CommonUtil.isNotNullOrEmpty(event.getString("event.type")) &&
                                                                            (event.getString("event.type").equalsIgnoreCase("ui.action.topology.hierarchy.fetch") ||
                                                                                    event.getString("event.type").equalsIgnoreCase("availability.correlation"))) {
                                                                        final JsonObject metric = MetricConfigStore.getStore().getItem(MetricConfigStore.getStore().getItemByMetricPlugin(object.getLong("id"), NMSConstants.MetricPlugin.SNMP_INTERFACE.getName()));

                                                                        if (metric != null) {
                                                                            final JsonObject items = MetricConfigStore.getStore().getObjects(metric.getJsonObject("metric.context"), "interface.index", "interface");

                                                                            if (CommonUtil.isNotNullOrEmpty(items.getString(connectedLink))) {
                                                                                link.put("dependency.connected.link", items.getString(connectedLink));
                                                                            }
                                                                        }
                                                                    }
                                                                    links.computeIfAbsent(id, value -> new ArrayList<>()).add(link);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Second pass: links are attached and walked only after
                                        // the whole reply has been grouped.
                                        for (List<JsonObject> connectedChildren : links.values()) {
                                            for (JsonObject connectedChild : connectedChildren) {

                                                // With no filter on parent, a link whose destination
                                                // is parent's own source points straight back up and
                                                // is skipped.
                                                if (CommonUtil.isNullOrEmpty(parent.getString("dependency.filter")) && Objects.equals(connectedChild.getLong("dependency.destination"), parent.getLong("dependency.source"))) {
                                                    continue;
                                                }

                                                final JsonObject item = ObjectConfigStore.getStore().getItem(connectedChild.getLong("dependency.destination"));
                                                // A child whose destination is not parent's source
                                                // is marked passover.parent. When that child is
                                                // walked, its own SIX links are then kept without
                                                // the MINUS_ONE check above.
                                                if (parent.containsKey("dependency.source") && !Objects.equals(connectedChild.getLong("dependency.destination"), parent.getLong("dependency.source"))) {
                                                    connectedChild.put("passover.parent", true);
                                                }
                                                hierarchies.add(connectedChild);

                                                // filter is reused to hold the child's far-side
                                                // link, the second token of its filter, or an empty
                                                // string.
                                                filter = CommonUtil.isNotNullOrEmpty(connectedChild.getString("dependency.filter")) ? connectedChild.getString("dependency.filter").split("_\\|@#\\|_")[1] : "";

                                                String connection = "";

                                                // Builds the key this pair would have if seen from
                                                // the child. Example: X reaches Y through X's link
                                                // cx and Y's link dy at level key k. X stored
                                                // "X_|@#|_dy_|@#|_cx_|@#|_k", and here builds
                                                // "Y_|@#|_cx_|@#|_dy_|@#|_k". When Y later meets X
                                                // through dy and cx, it builds
                                                // "X_|@#|_dy_|@#|_cx_|@#|_k", which is already
                                                // present. When the label has a dash, only its
                                                // second dash-separated segment is used.
                                                if (connectedChild.getString("dependency.connected.link").contains("-")) {
                                                    connection = item.getString("object.ip") + "_|@#|_" + connectedChild.getString("dependency.connected.link").split("-")[1] + "_|@#|_" + filter + "_|@#|_" + connectedChild.getString("dependency.level");
                                                } else {
                                                    connection = item.getString("object.ip") + "_|@#|_" + connectedChild.getString("dependency.connected.link") + "_|@#|_" + filter + "_|@#|_" + connectedChild.getString("dependency.level");
                                                }
                                                // Precedence groups this as (already visited and
                                                // pair known) or CISCO_UCS or recursion turned off.
                                                // valid runs first and records a new object even
                                                // when a later clause stops the walk. A visited
                                                // object reached through a new pair is walked again.
                                                if (!valid(objects, item, "object.ip") && qualifiedConnections.contains(connection)
                                                        || item.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CISCO_UCS.getName())
                                                        || event.containsKey("recursive.dependencies") && !event.getString("recursive.dependencies").equalsIgnoreCase("yes")) {

                                                    // A passover child whose pair was already reported
                                                    // from the other end is removed, so the same
                                                    // physical link does not appear twice in the tree.
                                                    if (connectedChild.containsKey("passover.parent") && qualifiedConnections.contains(connection)) {
                                                        hierarchies.remove(connectedChild);
                                                    }
                                                } else {
                                                    // Recording the pair before the nested query lets
                                                    // that walk see it when it reaches this object
                                                    // again.
                                                    qualifiedConnections.add(connection);

                                                    // One unit per nested query, released in that
                                                    // query's own reply handler.
                                                    pendingItems.put(currentSource, pendingItems.get(currentSource) + 1);

                                                    buildHierarchies(item, objects, connectedChild, promise, pendingItems, event, qualifiedConnections);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    LOGGER.error(reply.cause());
                                }
                            }
                        } else {
                            event.put("object", object);

                            buildVirtualizationDependencies(reply, event, parent, null, objects, promise, pendingItems);
                        }

                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                    // Releases this call's unit after the nested queries have been counted, so the
                    // counter cannot reach zero while they are pending.
                    tryToComplete(promise, pendingItems, currentSource);
                });

    }

    /**
     * Flat walk. It sends the same kind of query as the top-down walk, but each reply becomes
     * connections entries with a source id, a level, a link label and an array of destination ids.
     * Each destination accepted by valid is walked in turn unless recursive.dependencies says
     * otherwise. Server, Windows cluster, wireless, virtualization and HCI objects go to their
     * builders, whose flat forms do not walk further. A CISCO_UCS object gets its own levels, but
     * its reply adds nothing here.
     */
    private void buildConnections(JsonObject object, JsonArray objects, JsonArray connections, Promise<Void> promise,
                                  Map<String, Integer> pendingItems, JsonObject event) {

        // The counter key is the root's IP held in the event, the same key for every call in this
        // walk.
        final String currentSource = event.getString("object.ip");
        final String category = object.getString("object.category");
        final String type = object.getString("object.type");
        JsonArray queryLevels = networkDependencyLevels;

        if (category.equalsIgnoreCase(NMSConstants.Category.VIRTUALIZATION.getName())) {
            queryLevels = NMSConstants.VIRTUALIZATION_CLUSTER_TYPES.contains(type) ? virtualizationClusterDependencyLevels : virtualizationESXiDependencyLevels;
        }

        // This test is separate from the virtualization one, so HCI levels, or otherwise the
        // CISCO_UCS levels, replace whatever was chosen above.
        if (category.equalsIgnoreCase(NMSConstants.Category.HCI.getName())) {
            queryLevels = NMSConstants.HCI_CLUSTER_TYPES.contains(type) ? hciClusterDependencyLevels : hciHostDependencyLevels;
        } else if (type.equalsIgnoreCase(NMSConstants.Type.CISCO_UCS.getName())) {
            queryLevels = ciscoUCSDependencyLevels;
        }
        vertx.eventBus().<JsonObject>request("dependency." + event.getString("dependency.type") + ".query",
                new JsonObject().put("dependency.source", object.getString("object.ip")).put("dependency.level", queryLevels), DELIVERY_OPTIONS, reply -> {

                    try {

                        if (!category.equalsIgnoreCase(NMSConstants.Category.VIRTUALIZATION.getName()) && !category.equalsIgnoreCase(NMSConstants.Category.HCI.getName())) {
                            if (NMSConstants.isWireless(NMSConstants.Type.valueOfName(type))) {
                                buildWirelessDependencies(reply, event.getString("dependency.type"), AIOpsConstants.DependencyFormat.FLAT.getName(), object, null, connections);
                            } else if (!type.equalsIgnoreCase(NMSConstants.Type.CISCO_UCS.getName())) {
                                if (category.equalsIgnoreCase(NMSConstants.Category.SERVER.getName())) {
                                    if (type.equalsIgnoreCase(NMSConstants.Type.WINDOWS_CLUSTER.getName())) {
                                        event.put("object", object);
                                        buildWindowsClusterDependencies(reply, event, null, connections, objects, pendingItems, promise);
                                    } else {
                                        buildApplicationDependencies(reply, event.getString("dependency.type"), AIOpsConstants.DependencyFormat.FLAT.getName(), object, null, connections);
                                    }
                                } else {
                                    boolean connected = false;

                                    if (reply.succeeded()) {
                                        final JsonObject result = reply.result().body();

                                        final JsonObject dependencies = result.getJsonObject(event.getString("dependency.type"));

                                        if (dependencies != null) {
                                            // The same level filter as the top-down walk: SIX
                                            // always, and FIVE unless the event is an availability
                                            // correlation.
                                            final List<Byte> qualifiedLevels = getLevels(event);

                                            for (Map.Entry<String, Object> dependency : dependencies) {
                                                if (dependency.getKey().contains("_|@#|_")) {
                                                    for (Map.Entry<String, Object> connection : JsonObject.mapFrom(dependency.getValue())) {
                                                        if (qualifiedLevels.contains(CommonUtil.getByteValue(connection.getKey()))) {

                                                            final JsonObject link = new JsonObject().put("dependency.source", object.getLong("id"))
                                                                    .put("dependency.level", CommonUtil.getByteValue(connection.getKey()));

                                                            JsonArray destinations = new JsonArray();

                                                            boolean valid = false;

                                                            // Only NETWORK objects produce links here. For any
                                                            // other category that reaches this point, each
                                                            // qualified level ends in the warning below.
                                                            if (category.equalsIgnoreCase(NMSConstants.Category.NETWORK.getName())) {
                                                                destinations = getDestinations((JsonArray) connection.getValue(), "object.ip");

                                                                if (!destinations.isEmpty()) {
                                                                    valid = true;
                                                                    // The label is the second token of the reply key;
                                                                    // the destinations are ids resolved from IPs, with
                                                                    // unknown IPs dropped.
                                                                    link.put("dependency.connected.link", dependency.getKey().split("_\\|@#\\|_")[1].trim());
                                                                }
                                                            }
                                                            if (valid && !destinations.isEmpty()) {
                                                                connected = true;

                                                                connections.add(link.put("dependency.destination", destinations));

                                                                // Recursion is on by default and off only for an
                                                                // explicit value other than "yes". Links are listed
                                                                // either way.
                                                                if (!event.containsKey("recursive.dependencies") || event.getString("recursive.dependencies").equalsIgnoreCase("yes")) {
                                                                    for (int index = 0; index < destinations.size(); index++) {
                                                                        JsonObject item = ObjectConfigStore.getStore().getItem(destinations.getLong(index));

                                                                        // valid accepts each destination at most once per
                                                                        // request, so shared neighbours are walked once and
                                                                        // cycles end.
                                                                        if (item != null && valid(objects, item, "object.ip")) {
                                                                            pendingItems.put(currentSource, pendingItems.get(currentSource) + 1);

                                                                            buildConnections(item, objects, connections, promise, pendingItems, event);
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                LOGGER.warn(String.format("failed to map dependency for monitor %s with dependency level %s , reason : %s", object.getString("object.ip"), link.getValue("dependency.level"), "Either interface not present in store or connected targets not found"));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        LOGGER.error(reply.cause());
                                    }

                                    // The self entry uses the network level FOUR and keeps the
                                    // object in the flat answer even when no link was found or the
                                    // reply failed.
                                    if (!connected) {
                                        connections.add(new JsonObject().put("id", object.getLong("id")).put("dependency.source", object.getLong("id"))
                                                .put("dependency.level", CommonUtil.getByteValue(networkDependencyLevels.getValue(0)))
                                                .put("dependency.connected.link", "Unknown"));
                                    }
                                }
                            }
                        } else {
                            event.put("object", object);

                            buildVirtualizationDependencies(reply, event, null, connections, objects, promise, pendingItems);
                        }
                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }
                    tryToComplete(promise, pendingItems, currentSource);
                });
    }

    /**
     * Maps each value to a stored object id, by target when filter is object.target and by IP
     * otherwise. Order and duplicates are kept, and values the store does not know are dropped.
     * Each kept value is looked up twice, once to filter and once to map.
     */
    private JsonArray getDestinations(JsonArray objects, String filter) {
        return filter.equalsIgnoreCase("object.target") ? new JsonArray(objects.stream().filter(object -> ObjectConfigStore.getStore().getItemByTarget(CommonUtil.getString(object)) != null).map(target -> ObjectConfigStore.getStore().getItemByTarget(CommonUtil.getString(target))).collect(Collectors.toList())) :
                new JsonArray(objects.stream().filter(object -> ObjectConfigStore.getStore().getItemByIP(CommonUtil.getString(object)) != null).map(target -> ObjectConfigStore.getStore().getItemByIP(CommonUtil.getString(target))).collect(Collectors.toList()));
    }

    /**
     * Returns the link levels the network walks follow. Example: with no event.type, or with
     * "ui.action.topology.hierarchy.fetch", the list is SIX then FIVE; with
     * "availability.correlation" it is SIX alone.
     */
    private List<Byte> getLevels(JsonObject event) {
        final ArrayList<Byte> qualifiedLevels = new ArrayList<>(2);
        qualifiedLevels.add(AIOpsConstants.DependencyLevel.SIX.getName());

        if (!event.containsKey("event.type") || !event.getString("event.type").equalsIgnoreCase("availability.correlation")) {
            qualifiedLevels.add(AIOpsConstants.DependencyLevel.FIVE.getName());
        }
        return qualifiedLevels;
    }

    /**
     * Clears the caller's IP, target and level from the event before start fills the filter key
     * from the stored item, so the reply and the builders see only values set here.
     */
    private void cleanUp(JsonObject context) {
        context.remove("object.ip");
        context.remove("object.target");
        context.remove("dependency.level");

    }

    /**
     * Tests and marks in one step. It returns true only when the object's IP or target is not yet
     * in objects and resolves in the store, and it then appends that value. A second call for the
     * same object in the same request returns false.
     */
    private boolean valid(JsonArray objects, JsonObject object, String filter) {

        boolean valid = !objects.contains(object.getString(filter)) &&
                (filter.equalsIgnoreCase("object.ip") ? ObjectConfigStore.getStore().getItemByIP(object.getString("object.ip")) != null :
                        (ObjectConfigStore.getStore().getItemByTarget(object.getString("object.target")) != null));

        if (valid) {
            objects.add(object.getString(filter));
        }
        return valid;
    }

    /**
     * Decrements the counter under source and completes promise when it reaches 0. A key that was
     * never counted is set straight to 0 and so completes the promise. Example: 2 becomes 1 with
     * no effect, and the next call gives 0 and completes; a further call would leave -1 and not
     * complete again.
     */
    private void tryToComplete(Promise<Void> promise, Map<String, Integer> pendingItems, String source) {
        pendingItems.put(source, pendingItems.containsKey(source) ? pendingItems.get(source) - 1 : 0);
        if (pendingItems.get(source) == 0) {
            promise.complete();
        }
    }

    /**
     * Reads a Windows cluster's SEVEN entry, taken only from the reply key equal to its IP, and
     * lists the servers there. In top-down form each server resolved in the store becomes a child
     * node and, when valid accepts it, is walked with buildHierarchies. Unresolved names stay
     * leaves holding the raw string. In FLAT form one entry carries the raw list. The format is
     * read from the event, not passed in.
     */
    private void buildWindowsClusterDependencies(AsyncResult<Message<JsonObject>> asyncResult, JsonObject event, JsonObject parent, JsonArray connections, JsonArray objects, Map<String, Integer> pendingItems, Promise<Void> future) {
        boolean connected = false;

        String dependencyType = event.getString("dependency.type");

        String dependencyFormat = event.getString("dependency.format");

        // The counter key for nested walks is the root's IP from the event.
        String currentSource = event.getString("object.ip");

        // The cluster object arrives through the event and is removed at once, before the reply is
        // read.
        JsonObject item = event.getJsonObject("object");
        event.remove("object");
        if (asyncResult.succeeded()) {
            final JsonObject result = asyncResult.result().body();

            final JsonObject dependencies = result.getJsonObject(dependencyType);

            if (dependencies != null) {
                for (Map.Entry<String, Object> dependency : dependencies) {
                    // Only the entry whose key equals the cluster's own IP, ignoring case, is
                    // read; per-link keys are ignored.
                    if (dependency.getKey().equalsIgnoreCase(item.getString("object.ip"))) {
                        for (Map.Entry<String, Object> connection : JsonObject.mapFrom(dependency.getValue())) {
                            if (CommonUtil.getByteValue(connection.getKey()).equals(AIOpsConstants.DependencyLevel.SEVEN.getName())) {
                                if (dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName())) {
                                    for (Object destination : (JsonArray) connection.getValue()) {

                                        String server = CommonUtil.getString(destination);

                                        // Each listed server is matched by IP first, then by
                                        // object name, then by target. The first match found gives
                                        // the child's id.
                                        Long id = ObjectConfigStore.getStore().getItemByIP(server);

                                        if (id == null) {
                                            id = ObjectConfigStore.getStore().getIdByObjectName(server);
                                            if (id == null) {
                                                id = ObjectConfigStore.getStore().getItemByTarget(server);
                                            }
                                        }

                                        if (id != null) {
                                            JsonObject connectedServer = new JsonObject()
                                                    .put("dependency.source", item.getLong("id"))
                                                    .put("dependency.destination", id)
                                                    .put("dependency.connected.link", "Unknown")
                                                    .put("dependency.level", connection.getKey())
                                                    .put("dependency.children", new JsonArray());

                                            parent.getJsonArray("dependency.children").add(connectedServer);

                                            JsonObject object = ObjectConfigStore.getStore().getItem(id);

                                            // Only objects that valid accepts are walked. Each
                                            // walk adds one unit under the root's key, released
                                            // when its reply is handled.
                                            if (valid(objects, object, "object.ip")) {
                                                pendingItems.put(currentSource, pendingItems.get(currentSource) + 1);

                                                buildHierarchies(object, objects, connectedServer, future, pendingItems, event, null);
                                            }
                                        } else {
                                            parent.getJsonArray("dependency.children").add(new JsonObject()
                                                    .put("dependency.source", item.getLong("id"))
                                                    .put("dependency.destination", server)
                                                    .put("dependency.connected.link", "Unknown")
                                                    .put("dependency.level", connection.getKey()));
                                        }
                                    }

                                } else {
                                    // The flat entry keeps the raw names from the reply,
                                    // unresolved, and its level is SEVEN.
                                    final JsonArray destinations = (JsonArray) connection.getValue();
                                    if (!destinations.isEmpty()) {

                                        connected = true;

                                        connections.add(new JsonObject().put("dependency.source", item.getLong("id")).put("dependency.destination", destinations)
                                                .put("dependency.connected.link", "Unknown").put("dependency.level", AIOpsConstants.DependencyLevel.SEVEN.getName()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            LOGGER.error(asyncResult.cause());
        }

        // A FLAT answer with no SEVEN destinations, or a failed reply, still lists the cluster as
        // a self entry.
        if (!connected && dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.FLAT.getName())) {
            connections.add(new JsonObject().put("id", item.getLong("id")).put("dependency.source", item.getLong("id"))
                    .put("dependency.connected.link", "Unknown"));
        }
    }

    /**
     * Lists the applications found on a server. Per-link reply keys give application entries with
     * the link label from the key; only levels accepted by AIOpsConstants.hasApplicationLevel
     * count. For WINDOWS servers, applications in the server-wide entry that no link entry already
     * named are added too, with label "Unknown". Nothing is walked further, and no pending counter
     * is touched.
     */
    private void buildApplicationDependencies(final AsyncResult<Message<JsonObject>> asyncResult, final String dependencyType, final String dependencyFormat,
                                              final JsonObject item, final JsonObject parent, final JsonArray connections) {
        boolean connected = false;

        if (asyncResult.succeeded()) {
            final JsonObject result = asyncResult.result().body();

            final JsonObject dependencies = result.getJsonObject(dependencyType);
            if (dependencies != null) {

                // Collects every application already placed through a link, so the server-wide
                // pass does not list it again.
                final HashSet<String> applications = new HashSet<>();

                // Holds the last reply entry whose key has no separator. When several exist, only
                // the last in the map's order is used.
                Map.Entry<String, Object> serverContext = null;
                for (Map.Entry<String, Object> dependency : dependencies) {
                    if (dependency.getKey().contains("_|@#|_")) {
                        for (Map.Entry<String, Object> connection : JsonObject.mapFrom(dependency.getValue())) {
                            final Byte level = CommonUtil.getByteValue(connection.getKey());
                            if (AIOpsConstants.hasApplicationLevel(level)) {
                                if (dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName())) {
                                    for (Object application : (JsonArray) connection.getValue()) {
                                        applications.add(CommonUtil.getString(application));

                                        // Each application becomes a leaf child with no children
                                        // array.
                                        parent.getJsonArray("dependency.children").add(new JsonObject().put("dependency.source", item.getLong("id"))
                                                .put("dependency.level", level)
                                                .put("dependency.connected.link", dependency.getKey().split("_\\|@#\\|_")[1].trim())
                                                .put("dependency.destination", application));
                                    }
                                } else {
                                    final JsonArray destinations = (JsonArray) connection.getValue();
                                    if (!destinations.isEmpty()) {
                                        destinations.stream().map(CommonUtil::getString).forEach(applications::add);

                                        connected = true;

                                        connections.add(new JsonObject().put("dependency.source", item.getLong("id")).put("dependency.destination", destinations)
                                                .put("dependency.connected.link", dependency.getKey().split("_\\|@#\\|_")[1].trim()).put("dependency.level", level));
                                    }
                                }
                            }
                        }
                    } else {
                        serverContext = dependency;
                    }
                }

                // Only WINDOWS servers use the server-wide entry; other types ignore it.
                if (serverContext != null && item.getString("object.type").equalsIgnoreCase(NMSConstants.Type.WINDOWS.getName())) {
                    if (dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName())) {
                        final JsonArray destinations = new JsonArray();

                        for (Map.Entry<String, Object> connection : JsonObject.mapFrom(serverContext.getValue())) {
                            if (AIOpsConstants.hasApplicationLevel(CommonUtil.getByteValue(connection.getKey()))) {
                                for (Object application : (JsonArray) connection.getValue()) {

                                    if (!applications.contains(CommonUtil.getString(application))) {
                                        destinations.add(application);
                                    }
                                }
                            }
                        }

                        if (!destinations.isEmpty()) {
                            for (Object destination : destinations) {
                                // The server-wide entry gives no link level per application, so
                                // the level comes from AIOpsConstants.LEVELS_BY_APPLICATIONS,
                                // keyed by the application's name.
                                parent.getJsonArray("dependency.children").add(new JsonObject().put("dependency.source", item.getLong("id"))
                                        .put("dependency.destination", destination).put("dependency.connected.link", "Unknown").put("dependency.level", AIOpsConstants.LEVELS_BY_APPLICATIONS.get(CommonUtil.getString(destination))));
                            }
                        }
                    } else {

                        // FLAT form: one entry per qualifying level, holding only the applications
                        // not already listed through a link.
                        for (Map.Entry<String, Object> connection : JsonObject.mapFrom(serverContext.getValue())) {
                            if (AIOpsConstants.hasApplicationLevel(CommonUtil.getByteValue(connection.getKey()))) {
                                JsonArray destinations = new JsonArray();

                                for (Object application : (JsonArray) connection.getValue()) {

                                    if (!applications.contains(CommonUtil.getString(application))) {
                                        destinations.add(application);
                                    }
                                }

                                if (!destinations.isEmpty()) {
                                    connections.add(new JsonObject().put("dependency.source", item.getLong("id")).put("dependency.level", CommonUtil.getByteValue(connection.getKey())).put("dependency.connected.link", "Unknown").put("dependency.destination", destinations));
                                }
                            }
                        }
                    }
                }
            }
        } else {
            LOGGER.error(asyncResult.cause());
        }

        // As in the other builders, a FLAT answer with no link entries lists the server as a self
        // entry. Entries added from the server-wide pass do not set connected.
        if (!connected && dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.FLAT.getName())) {
            connections.add(new JsonObject().put("id", item.getLong("id")).put("dependency.source", item.getLong("id"))
                    .put("dependency.connected.link", "Unknown"));
        }
    }


    /**
     * Builds virtualization and HCI dependencies from one reply. In top-down form, a host lists
     * its EIGHT virtual machines, and a cluster lists each NINE hypervisor with that hypervisor's
     * EIGHT machines beneath it. Machines matched to stored servers are walked with
     * buildHierarchies. Instances gathered through the metric store are recorded on parent under
     * "instances", together with the object's IP. In FLAT form the reply entries are copied into
     * connections with IPs resolved to ids where the store knows them.
     */
    private void buildVirtualizationDependencies(AsyncResult<Message<JsonObject>> asyncResult, JsonObject event, JsonObject parent, JsonArray connections, JsonArray objects, Promise<Void> future, Map<String, Integer> pendingItems) {
        final String currentSource = event.getString("object.ip");
        boolean connected = false;

        // The object arrives through the event and is removed before the reply is read.
        JsonObject object = event.getJsonObject("object");
        event.remove("object");

        final HashMap<String, JsonObject> instances = new HashMap<>();

        if (asyncResult.succeeded()) {
            final JsonObject result = asyncResult.result().body();
            final JsonObject dependencies = result.getJsonObject(event.getString("dependency.type"));

            if (dependencies != null) {
                if (event.getString("dependency.format").equalsIgnoreCase(AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName())) {
                    // The top-down form reads only the entry keyed by the object's own IP, plus,
                    // for clusters, the per-hypervisor keys built below.
                    JsonObject dependency = dependencies.getJsonObject(object.getString("object.ip"));
                    final JsonArray hierarchies = parent.getJsonArray("dependency.children");
                    // Instances are collected under the object's IP; the same JsonObject receives
                    // entries for the host itself or for every hypervisor of a cluster.
                    instances.computeIfAbsent(object.getString("object.ip"), key -> new JsonObject());
                    if (dependency != null) {
                        // standalone host: collect its instances and link its VMs directly
                        if (!NMSConstants.isVirtualizationCluster(object.getString("object.type")) && !NMSConstants.isHCICluster(object.getString("object.type"))) {
                            // The EIGHT list holds the host's virtual machines as names or
                            // addresses; a missing list adds no children.
                            final JsonArray vms = dependency.getJsonArray(CommonUtil.getString(AIOpsConstants.DependencyLevel.EIGHT.getName()));

                            // Instances are gathered through the metric plugin that
                            // AIOpsConstants.getMetricPlugin gives for the host's type.
                            MetricConfigStore.getStore().getObjectsByMetricPlugin(object.getLong("id"), AIOpsConstants.getMetricPlugin(object.getString("object.type")), instances.get(object.getString("object.ip")));

                            if (vms != null) {
                                for (int index = 0; index < vms.size(); index++) {
                                    // A machine becomes a walkable child only when it matches a
                                    // SERVER-category object by IP, by object name, or by target;
                                    // otherwise it stays a leaf holding the raw value.
                                    JsonObject server = qualifiedServer(vms.getString(index));

                                    if (server != null) {
                                        JsonObject connectedChild = new JsonObject().put("dependency.source", object.getLong("id"))
                                                .put("dependency.destination", server.getLong("id"))
                                                .put("dependency.connected.link", "Unknown")
                                                .put("dependency.level", AIOpsConstants.DependencyLevel.EIGHT.getName())
                                                .put("dependency.children", new JsonArray());

                                        hierarchies.add(connectedChild);

                                        if (valid(objects, server, "object.ip")) {
                                            pendingItems.put(currentSource, pendingItems.get(currentSource) + 1);

                                            buildHierarchies(server, objects, connectedChild, future, pendingItems, event, null);
                                        }
                                    } else {
                                        hierarchies.add(new JsonObject().put("dependency.source", object.getLong("id"))
                                                .put("dependency.destination", vms.getString(index))
                                                .put("dependency.connected.link", "Unknown")
                                                .put("dependency.level", AIOpsConstants.DependencyLevel.EIGHT.getName()));
                                    }
                                }
                            }
                        } else {
                            // For clusters, the NINE list names the hypervisors; each one's
                            // machines sit under the key "<cluster ip>_|@#|_<hypervisor>".
                            final JsonArray hypervisors = dependency.getJsonArray(CommonUtil.getString(AIOpsConstants.DependencyLevel.NINE.getName()));

                            if (hypervisors != null) {

                                for (int index = 0; index < hypervisors.size(); index++) {

                                    final String hypervisor = hypervisors.getString(index);

                                    // Instances are gathered only for hypervisors whose IP the
                                    // store knows, each through the plugin for its own stored
                                    // type.
                                    Long hypervisorId = ObjectConfigStore.getStore().getItemByIP(hypervisor);

                                    if (hypervisorId != null) {
                                        MetricConfigStore.getStore().getObjectsByMetricPlugin(hypervisorId, AIOpsConstants.getMetricPlugin(ObjectConfigStore.getStore().getItem(hypervisorId).getString("object.type")), instances.get(object.getString("object.ip")));
                                    }

                                    final String key = object.getString("object.ip") + "_|@#|_" + hypervisor;
                                    // A hypervisor gets a node only when its per-hypervisor key
                                    // exists and holds an EIGHT list.
                                    if (dependencies.containsKey(key)) {
                                        final JsonArray vms = dependencies.getJsonObject(key).getJsonArray(CommonUtil.getString(AIOpsConstants.DependencyLevel.EIGHT.getName()));
                                        if (vms != null) {
                                            final JsonArray connectedChildren = new JsonArray();

                                            // Narrows the lookup to the host type of this cluster
                                            // family, for example VMWARE_ESXI under VCENTER. The
                                            // name lookup in between is not narrowed.
                                            final NMSConstants.Type type = NMSConstants.isVirtualizationCluster(object.getString("object.type")) ? virtualizationClusterTypes.get(object.getString("object.type")) : hciClusterTypes.get(object.getString("object.type"));

                                            JsonObject item = ObjectConfigStore.getStore().getItemByIP(hypervisor, type);

                                            if (item == null) {
                                                item = ObjectConfigStore.getStore().getItemByObjectName(hypervisor);
                                                if (item == null) {
                                                    item = ObjectConfigStore.getStore().getItemByTarget(hypervisor, type);
                                                }
                                            }

                                            // The hypervisor node points at the stored id when one
                                            // was found, and at the raw hypervisor string
                                            // otherwise. Its children use the same value as their
                                            // source.
                                            hierarchies.add(new JsonObject().put("dependency.source", object.getLong("id"))
                                                    .put("dependency.destination", item != null ? item.getLong("id") : hypervisor)
                                                    .put("dependency.connected.link", "Unknown")
                                                    .put("dependency.level", AIOpsConstants.DependencyLevel.NINE.getName())
                                                    .put("dependency.children", connectedChildren));


                                            for (int row = 0; row < vms.size(); row++) {

                                                final JsonObject server = qualifiedServer(vms.getString(row));

                                                if (server != null) {
                                                    final JsonObject connectedChild = new JsonObject().put("dependency.source", item != null ? item.getLong("id") : hypervisor)
                                                            .put("dependency.destination", server.getLong("id"))
                                                            .put("dependency.connected.link", "Unknown")
                                                            .put("dependency.level", AIOpsConstants.DependencyLevel.EIGHT.getName())
                                                            .put("dependency.children", new JsonArray());

                                                    connectedChildren.add(connectedChild);

                                                    // Each walked machine adds one unit under the root's
                                                    // key; valid keeps a machine shared by several
                                                    // hypervisors from being walked twice.
                                                    if (valid(objects, server, "object.ip")) {
                                                        pendingItems.put(currentSource, pendingItems.get(currentSource) + 1);

                                                        buildHierarchies(server, objects, connectedChild, future, pendingItems, event, null);
                                                    }
                                                } else {
                                                    connectedChildren.add(new JsonObject().put("dependency.source", item != null ? item.getLong("id") : hypervisor)
                                                            .put("dependency.destination", vms.getString(row))
                                                            .put("dependency.connected.link", "Unknown")
                                                            .put("dependency.level", AIOpsConstants.DependencyLevel.EIGHT.getName()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // FLAT form: every reply entry is copied, with no recursion and no instance
                    // collection.
                    for (Map.Entry<String, Object> dependency : dependencies) {
                        final JsonObject link = new JsonObject().put("id", object.getLong("id")).put("dependency.connected.link", "Unknown");
                        if (dependency.getKey().contains("_|@#|_")) {

                            // For per-link keys, the source is the id of the key's second token
                            // when the store knows that IP, and the raw token otherwise.
                            link.put("dependency.source", ObjectConfigStore.getStore().getItemByIP(dependency.getKey().split("_\\|@#\\|_")[1].trim()) != null ?
                                    ObjectConfigStore.getStore().getItemByIP(dependency.getKey().split("_\\|@#\\|_")[1].trim()) :
                                    dependency.getKey().split("_\\|@#\\|_")[1].trim());

                            for (Map.Entry<String, Object> connection : JsonObject.mapFrom(dependency.getValue())) {
                                link.put("dependency.level", CommonUtil.getByteValue(connection.getKey()));

                                final JsonArray dependents = (JsonArray) connection.getValue();

                                if (!dependents.isEmpty()) {
                                    connected = true;

                                    JsonArray destinations = new JsonArray();

                                    for (int count = 0; count < dependents.size(); count++) {
                                        // Each dependent is replaced by its stored id when its IP
                                        // is known; unknown ones stay as raw strings in the same
                                        // array.
                                        destinations.add(ObjectConfigStore.getStore().getItemByIP(dependents.getString(count)) != null ? ObjectConfigStore.getStore().getItemByIP(dependents.getString(count)) : dependents.getString(count));
                                    }

                                    connections.add(new JsonObject().mergeIn(link).put("dependency.destination", destinations));
                                }
                            }
                        } else {
                            // Entries keyed without a separator belong to the object itself. Only
                            // their TWELVE, NINE and EIGHT lists are copied, unresolved.
                            link.put("dependency.source", object.getLong("id"));
                            for (Map.Entry<String, Object> connection : JsonObject.mapFrom(dependency.getValue())) {
                                final Byte level = CommonUtil.getByteValue(connection.getKey());

                                if (level.equals(AIOpsConstants.DependencyLevel.TWELVE.getName()) || level.equals(AIOpsConstants.DependencyLevel.NINE.getName()) || level.equals(AIOpsConstants.DependencyLevel.EIGHT.getName())) {
                                    connected = true;

                                    connections.add(new JsonObject().mergeIn(link).put("dependency.destination", connection.getValue()).put("dependency.level", level));
                                }
                            }
                        }
                    }
                }
            }
            // Runs after any successful reply, in both formats, and records the collected
            // instances and the object's IP on parent.
            parent.put("instances", instances);
            parent.put("object.ip", object.getString("object.ip"));
        } else {
            LOGGER.error(asyncResult.cause());
        }

        // A FLAT answer with no copied entry, or a failed reply, lists the object as a self entry.
        if (!connected && event.getString("dependency.format").equalsIgnoreCase(AIOpsConstants.DependencyFormat.FLAT.getName())) {
            connections.add(new JsonObject().put("id", object.getLong("id"))
                    .put("dependency.connected.link", "Unknown")
                    .put("dependency.source", object.getLong("id")));
        }
    }

    /**
     * Matches a virtual machine name to a stored server. It tries IP within the SERVER category,
     * then object name with no category limit, then target within SERVER, and returns null when
     * none match.
     */
    private JsonObject qualifiedServer(String vm) {
        JsonObject server = ObjectConfigStore.getStore().getItemByIP(vm, NMSConstants.Category.SERVER);

        if (server == null) {
            server = ObjectConfigStore.getStore().getItemByObjectName(vm);
            if (server == null) {
                server = ObjectConfigStore.getStore().getItemByTarget(vm, NMSConstants.Category.SERVER);
            }
        }
        return server;
    }

    /**
     * Lists a wireless controller's access points from the TEN list of the reply entry keyed by
     * its IP. Each access point becomes a leaf child in top-down form, and all of them share one
     * entry in FLAT form. Nothing is walked further. A missing entry or list adds nothing, apart
     * from the FLAT self entry.
     */
    private void buildWirelessDependencies(final AsyncResult<Message<JsonObject>> asyncResult, final String dependencyType, final String dependencyFormat, final JsonObject item, final JsonObject parent, final JsonArray connections) {
        boolean connected = false;
        if (asyncResult.succeeded()) {
            final JsonObject result = asyncResult.result().body();

            final JsonObject dependencies = result.getJsonObject(dependencyType);

            if (dependencies != null) {
                final JsonObject object = dependencies.getJsonObject(item.getString("object.ip"));
                // the flat format has no parent node
                final JsonArray children = parent != null ? parent.getJsonArray("dependency.children") : null;

                if (object != null) {
                    // Access points are kept as the raw values from the reply, not resolved to
                    // store ids.
                    final JsonArray accessPoints = object.getJsonArray(CommonUtil.getString(AIOpsConstants.DependencyLevel.TEN.getName()));
                    if (accessPoints != null) {
                        if (dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.TOP_BOTTOM_HIERARCHY.getName())) {
                            for (Object accessPoint : accessPoints) {
                                children.add(new JsonObject().put("dependency.source", item.getLong("id"))
                                        .put("dependency.destination", accessPoint)
                                        .put("dependency.connected.link", "Unknown")
                                        .put("dependency.level", AIOpsConstants.DependencyLevel.TEN.getName()));
                            }
                        } else {
                            connected = true;

                            connections.add(new JsonObject().put("dependency.source", item.getLong("id"))
                                    .put("dependency.destination", accessPoints)
                                    .put("dependency.connected.link", "Unknown")
                                    .put("dependency.level", AIOpsConstants.DependencyLevel.TEN.getName()));
                        }
                    }
                }
            }

        } else {
            LOGGER.error(asyncResult.cause());
        }

        // A FLAT answer with no access point list, or a failed reply, lists the controller as a
        // self entry.
        if (!connected && dependencyFormat.equalsIgnoreCase(AIOpsConstants.DependencyFormat.FLAT.getName())) {
            connections.add(new JsonObject().put("id", item.getLong("id"))
                    .put("dependency.connected.link", "Unknown")
                    .put("dependency.source", item.getLong("id")));
        }
    }
}
