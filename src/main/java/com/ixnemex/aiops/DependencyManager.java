/*
 * Keeps two in-memory dependency graphs, one for local-domain links and one for cross-domain
 * links, and serves them over the Vert.x event bus on addresses built from the configured
 * event.type. Each graph maps a source name to byte-keyed levels, and each level holds integer ids
 * that getHashCode assigns to object names. A key of the form source + "_|@#|_" + child holds the
 * further links of one child of that source. The main address applies add, map and remove
 * operations; .query returns a name-based view of one source; .write serializes and compresses a
 * snapshot into a file under config; .read loads such a file back. Change notifications drop
 * deleted objects and, once the state is dirty, push the configured file to HA observers.
 */
package com.ixnemex.aiops;

import com.ixnemex.GlobalConstants;
import com.ixnemex.aiops.AIOpsConstants.DependencyLevel;
import com.ixnemex.aiops.AIOpsConstants.DependencyOperation;
import com.ixnemex.aiops.AIOpsConstants.DependencyType;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventBusConstants.ChangeNotificationType;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.nms.NMSConstants.Category;
import com.ixnemex.nms.NMSConstants.MetricPlugin;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Deployed with a config that supplies event.type and event.router.config. event.type names the
 * event bus addresses, and whether it contains "local" decides which graph a loaded file fills.
 * event.router.config is the file under config that writes replace and that change notifications
 * publish.
 */
public class DependencyManager extends AbstractVerticle {
    private static final Logger LOGGER = new Logger(DependencyManager.class, "aiops", "Dependency Manager");

    /**
     * Local-domain graph: a source name, or source + "_|@#|_" + child for that child's own links,
     * maps to level bytes, and each level maps to ids of dependent object names. Every mutation
     * happens in event bus handlers or executeBlocking result handlers, which Vert.x runs on this
     * verticle's context, so the maps are used without locking.
     */
    private final Map<String, Map<Byte, Set<Integer>>> localDomainDependencies = new HashMap<>();

    /**
     * Cross-domain graph, with the same layout and sub-entry key format as the local graph;
     * process and session results and plain cross-domain adds fill it.
     */
    private final Map<String, Map<Byte, Set<Integer>>> crossDomainDependencies = new HashMap<>();

    /**
     * Maps a name to its id. Ids come from the hashCode counter, so they are sequence numbers, not
     * String hash codes, and nothing here ever removes a name.
     */
    private final Map<String, Integer> objectHashCodes = new HashMap<>();

    /**
     * Reverse lookup that turns stored ids back into names for transforms, removals, queries and
     * parent comparisons.
     */
    private final Map<Integer, String> objectsByHashCode = new HashMap<>();

    /**
     * Next id to assign; the post-increment in getHashCode gives the first interned name 0, the
     * next 1, and so on.
     */
    private Integer hashCode = 0;

    /**
     * Per metric plugin, a list of contexts naming fields of a metric result.
     * dependency.dependent.field names the array to read, and dependency.filter names the element
     * field used as the child name. dependency.source, dependency.destination and their .port keys
     * name the two ends of a link. dependency.level gives the level, and dependency.instance names
     * an element field whose value keys an extra sub-entry. Not every branch reads every key; the
     * cloud contexts carry no level because that branch fixes its own levels.
     */
    private final Map<String, JsonArray> contexts = Map.ofEntries(
            Map.entry(MetricPlugin.CISCO_VMANAGE.getName(), new JsonArray().add(new JsonObject().put("dependency.dependent.field", "cisco.vmanage.control.connection")
                    .put("dependency.filter", "cisco.vmanage.control.connection.peer.type")
                    .put("dependency.destination", "cisco.vmanage.control.connection.peer"))),

            Map.entry(MetricPlugin.CISCO_VEDGE_TUNNEL.getName(), new JsonArray().add(new JsonObject().put("dependency.dependent.field", "cisco.vedge.tunnel")
                    .put("dependency.source", "cisco.vedge.tunnel.local.ip")
                    .put("dependency.source.port", "cisco.vedge.tunnel.local.color")
                    .put("dependency.destination", "cisco.vedge.tunnel.remote.ip")
                    .put("dependency.destination.port", "cisco.vedge.tunnel.remote.color"))),

            Map.entry(MetricPlugin.VMWARE_ESXI_VM.getName(), new JsonArray().add(new JsonObject().put("dependency.dependent.field", "esxi.vm")
                    .put("dependency.filter", "esxi.vm.ip"))),

            Map.entry(MetricPlugin.HYPER_V_VM.getName(), new JsonArray().add(new JsonObject().put("dependency.dependent.field", "hyperv.vm")
                    .put("dependency.filter", "hyperv.vm.ip"))),

            Map.entry(MetricPlugin.CITRIX_XEN_VM.getName(), new JsonArray().add(new JsonObject().put("dependency.dependent.field", "citrix.xen.vm")
                    .put("dependency.filter", "citrix.xen.vm.ip"))),

            Map.entry(MetricPlugin.CISCO_UCS_FABRIC_INTERCONNECT.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.TWELVE.getName())
                    .put("dependency.dependent.field", "cisco.ucs.fabric.interconnect.switch")
                    .put("dependency.source", "cisco.ucs.fabric.interconnect.switch")
                    .put("dependency.source.port", "cisco.ucs.fabric.interconnect.switch.port")
                    .put("dependency.destination", "cisco.ucs.fabric.interconnect.connected.peer")
                    .put("dependency.destination.port", "cisco.ucs.fabric.interconnect.connected.peer.port"))),

            Map.entry(MetricPlugin.CISCO_UCS_RACK_MOUNT.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.TEN.getName())
                    .put("dependency.dependent.field", "cisco.ucs.rack.mount.server.connection")
                    .put("dependency.source", "cisco.ucs.rack.mount.server.connection")
                    .put("dependency.source.port", "cisco.ucs.rack.mount.server.connection.port")
                    .put("dependency.destination", "cisco.ucs.rack.mount.server.peer")
                    .put("dependency.destination.port", "cisco.ucs.rack.mount.server.peer.port"))),

            Map.entry(MetricPlugin.CISCO_WIRELESS_ACCESS_POINT.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.TEN.getName())
                    .put("dependency.dependent.field", "cisco.wireless.access.point")
                    .put("dependency.filter", "cisco.wireless.access.point"))),

            Map.entry(MetricPlugin.CISCO_WIRELESS_CLIENT.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.SEVEN.getName())
                    .put("dependency.dependent.field", "cisco.wireless.client")
                    .put("dependency.filter", "cisco.wireless.client")
                    .put("dependency.destination", "cisco.wireless.client.ip.address"))),

            Map.entry(MetricPlugin.RUCKUS_WIRELESS_ACCESS_POINT.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.TEN.getName())
                    .put("dependency.dependent.field", "ruckus.wireless.access.point")
                    .put("dependency.filter", "ruckus.wireless.access.point"))),

            Map.entry(MetricPlugin.RUCKUS_WIRELESS_CLIENT.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.SEVEN.getName())
                    .put("dependency.dependent.field", "ruckus.wireless.client")
                    .put("dependency.filter", "ruckus.wireless.client.ip.address")
                    .put("dependency.destination", "ruckus.wireless.client.ip.address"))),

            Map.entry(MetricPlugin.ARUBA_WIRELESS_ACCESS_POINT.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.TEN.getName())
                    .put("dependency.dependent.field", "aruba.wireless.access.point")
                    .put("dependency.filter", "aruba.wireless.access.point"))),

            Map.entry(MetricPlugin.ARUBA_WIRELESS_CLIENT.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.SEVEN.getName())
                    .put("dependency.dependent.field", "aruba.wireless.client")
                    .put("dependency.filter", "aruba.wireless.client")
                    .put("dependency.destination", "aruba.wireless.client.ip.address"))),


            Map.entry(MetricPlugin.AWS_CLOUD.getName(), new JsonArray()

                    .add(new JsonObject().put("dependency.dependent.field", "aws.ec2")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service")
                            .put("dependency.filter", "aws.ec2.public.ip.address"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.ebs")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.rds")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.elb")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.dynamodb")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.s3")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.vpc")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.cloudfront")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.autoscaling")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.lambda")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.elastic.beanstalk")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.documentdb")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.sqs")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "aws.sns")
                            .put("dependency.source", "aws.region")
                            .put("dependency.destination", "aws.service"))
            ),


            Map.entry(MetricPlugin.AZURE_CLOUD.getName(), new JsonArray()

                    .add(new JsonObject().put("dependency.dependent.field", "azure.vm")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service")
                            .put("dependency.filter", "azure.vm.public.ip.address"))

                    .add(new JsonObject().put("dependency.dependent.field", "azure.storage")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "azure.sql.database")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "azure.cosmos.db")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "azure.function")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "azure.cdn")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))


                    .add(new JsonObject().put("dependency.dependent.field", "azure.vmscaleset")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "azure.servicebus")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "azure.application.gateway")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "azure.loadbalancer")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "azure.mysql.server")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "azure.postgresql.server")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))

                    .add(new JsonObject().put("dependency.dependent.field", "azure.webapp")
                            .put("dependency.source", "azure.service.resource.group")
                            .put("dependency.destination", "azure.service"))
            ),

            Map.entry(MetricPlugin.WINDOWS_CLUSTER.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.SEVEN.getName())
                    .put("dependency.dependent.field", "windows.cluster.node")
                    .put("dependency.filter", "windows.cluster.node"))),

            Map.entry(MetricPlugin.CITRIX_XEN_CLUSTER.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.NINE.getName())
                    .put("dependency.dependent.field", "citrix.xen.cluster.node")
                    .put("dependency.filter", "citrix.xen.cluster.node.ip"))
                    .add(new JsonObject().put("dependency.level", DependencyLevel.EIGHT.getName())
                            .put("dependency.dependent.field", "citrix.xen.cluster.vm")
                            .put("dependency.filter", "citrix.xen.cluster.vm.ip")
                            .put("dependency.instance", "citrix.xen.cluster.vm.node.ip.address"))),

            Map.entry(MetricPlugin.VCENTER.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.NINE.getName())
                    .put("dependency.dependent.field", "vcenter.node")
                    .put("dependency.filter", "vcenter.node.ip")
                    .put("dependency.instance", "vcenter.node.cluster.name"))
                    .add(new JsonObject().put("dependency.level", DependencyLevel.EIGHT.getName())
                            .put("dependency.dependent.field", "vcenter.vm")
                            .put("dependency.filter", "vcenter.vm.ip")
                            .put("dependency.instance", "vcenter.vm.server"))),

            Map.entry(MetricPlugin.VCENTER_DATA_CENTER.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.TWELVE.getName())
                    .put("dependency.dependent.field", "vcenter.datacenter")
                    .put("dependency.filter", "vcenter.datacenter"))),

            Map.entry(MetricPlugin.VCENTER_CLUSTER.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.TEN.getName())
                    .put("dependency.dependent.field", "vcenter.cluster")
                    .put("dependency.filter", "vcenter.cluster").put("dependency.instance", "vcenter.cluster.datacenter.name"))),

            Map.entry(MetricPlugin.PRISM.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.NINE.getName())
                    .put("dependency.dependent.field", "prism.host")
                    .put("dependency.filter", "prism.host.ip")
                    .put("dependency.instance", "prism.host.cluster.name"))
                    .add(new JsonObject().put("dependency.level", DependencyLevel.EIGHT.getName())
                            .put("dependency.dependent.field", "prism.vm")
                            .put("dependency.filter", "prism.vm.ip")
                            .put("dependency.instance", "prism.vm.host.ip"))),

            Map.entry(MetricPlugin.PRISM_CLUSTER.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.TEN.getName())
                    .put("dependency.dependent.field", "prism.cluster")
                    .put("dependency.filter", "prism.cluster"))),

            Map.entry(MetricPlugin.NUTANIX_VM.getName(), new JsonArray().add(new JsonObject().put("dependency.level", DependencyLevel.EIGHT.getName())
                    .put("dependency.dependent.field", "nutanix.vm")
                    .put("dependency.filter", "nutanix.vm.ip"))),

            Map.entry(MetricPlugin.HYPER_V_CLUSTER.getName(), new JsonArray()
                    .add(new JsonObject().put("dependency.level", DependencyLevel.NINE.getName())
                            .put("dependency.dependent.field", "hyperv.cluster.node")
                            .put("dependency.filter", "hyperv.cluster.node"))
                    .add(new JsonObject().put("dependency.level", DependencyLevel.EIGHT.getName())
                            .put("dependency.dependent.field", "hyperv.cluster.vm")
                            .put("dependency.filter", "hyperv.cluster.vm.ip")
                            .put("dependency.instance", "hyperv.cluster.vm.server"))),

            Map.entry(MetricPlugin.POSTGRESQL_SESSION.getName(), new JsonArray().add(new JsonObject().put("dependency.dependent.field", "postgres.session")
                    .put("dependency.destination", "postgres.session.remote.client")
                    .put("dependency.filter", "postgres.session.application"))),

            Map.entry(MetricPlugin.ORACLE_SESSION.getName(), new JsonArray().add(new JsonObject().put("dependency.dependent.field", "oracle.session")
                    .put("dependency.destination", "oracle.session.remote.client")
                    .put("dependency.filter", "oracle.session.application"))),

            Map.entry(MetricPlugin.SAP_HANA_SESSION.getName(), new JsonArray().add(new JsonObject().put("dependency.dependent.field", "sap.hana.session")
                    .put("dependency.destination", "sap.hana.session.remote.client")
                    .put("dependency.filter", "sap.hana.session.application"))),

            Map.entry(MetricPlugin.SQL_SERVER_SESSION.getName(), new JsonArray().add(new JsonObject().put("dependency.dependent.field", "mssql.session")
                    .put("dependency.destination", "mssql.session.remote.client")
                    .put("dependency.filter", "mssql.session.application"))),

            Map.entry(MetricPlugin.IBM_DB2_SESSION.getName(), new JsonArray().add(new JsonObject().put("dependency.dependent.field", "db2.session")
                    .put("dependency.destination", "db2.session.remote.client")
                    .put("dependency.filter", "db2.session.application")))
    );

    /**
     * Set while a read or a write is in progress. A write request that finds it set replies null
     * and clears it instead of writing.
     */
    private boolean writePending = false;

    /**
     * Set by any change to either graph and also by transformConnections. An UPDATE_CACHE
     * notification publishes the config file only while this is set, and resets it.
     */
    private boolean dirty = false;

    /**
     * Registers five local consumers and then completes the promise. An exception during
     * registration is logged and fails the promise unless it has already been completed.
     */
    @Override
    public void start(final Promise<Void> promise) throws Exception {
        try {
            // A local consumer, so it receives only notifications sent within this Vert.x
            // instance.
            var changeNotificationConsumer = vertx.eventBus().<JsonObject>localConsumer("change.notification", event -> {
                var message = event.body();
                try {
                    // Messages without a type are ignored. valueOf throws on an unknown type name,
                    // and the catch below logs it.
                    if (message.containsKey("change.notification.type")) {
                        var notificationType = ChangeNotificationType.valueOf(message.getString("change.notification.type"));

                        // A delete with no metric.instances, either absent or null, is treated as
                        // removal of the whole object. Deletes that carry instances leave the
                        // graphs unchanged.
                        if (notificationType == ChangeNotificationType.DELETE_OBJECT && (!message.containsKey("metric.instances") ||
                                message.getValue("metric.instances") == null)) {
                            var object = message.getJsonObject("object");
                            // Service check objects are skipped. Cloud objects are looked up by
                            // object.target and the rest by object.ip, and remove(map, target)
                            // also drops their sub-entries in both graphs.
                            if (object != null && object.containsKey("object.category") && !object.getString("object.category").equalsIgnoreCase(Category.SERVICE_CHECK.getName())) {
                                remove(localDomainDependencies, object.getString("object.category").equalsIgnoreCase(Category.CLOUD.getName()) ? object.getString("object.target") : object.getString("object.ip"));
                                remove(crossDomainDependencies, object.getString("object.category").equalsIgnoreCase(Category.CLOUD.getName()) ? object.getString("object.target") : object.getString("object.ip"));
                            }
                        } else if (notificationType == ChangeNotificationType.UPDATE_CACHE && dirty) {
                            // Cleared before publishing, so that changes made later mark the state
                            // dirty again for the next UPDATE_CACHE.
                            dirty = false;
                            // Reads the file synchronously on the event loop and sends its raw
                            // bytes, not the in-memory graphs, to HA observers under the
                            // configured cache name.
                            HAConstants.notifyObserver(new JsonObject().put("cache.name", config().getString("event.router.config")).put("result", vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + config().getString("event.router.config"))));
                        }
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            });

            changeNotificationConsumer.exceptionHandler(LOGGER::error);

            // Loads a stored dependency file, named after the requester's event.type, into this
            // verticle's graph. It replies with the top-level source names found in the file, or
            // an empty array when the file is missing or empty.
            var readConsumer = vertx.eventBus().<JsonObject>localConsumer(config().getString("event.type") + ".read", dependencyReadHandler -> {

                // Marks a read in progress, so write requests that arrive before the file is
                // loaded reply null instead of writing.
                writePending = true;

                // The file is read on a worker thread, and ordered=false lets this task run
                // alongside other blocking tasks of the context. The result handler then runs back
                // on the event loop, where the graph is changed.
                vertx.executeBlocking(blockingFuture -> {
                    var query = dependencyReadHandler.body();

                    Buffer dependency = null;

                    LOGGER.info(String.format("dependency consumer started successfully for %s into %s", query.getString("event.type"), config().getString("event.type")));

                    try {
                        // The value EventBusConstants.replace returns for the requester's event
                        // type is used as the file name under config.
                        var name = EventBusConstants.replace(query.getString("event.type"));

                        var file = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + name;

                        // read dependencies from config

                        dependency = vertx.fileSystem().existsBlocking(file) ? vertx.fileSystem().readFileBlocking(file) : null;

                    } catch (Exception exception) {
                        LOGGER.error(exception);
                    }

                    // Completes with null when the file is missing or reading failed, so the
                    // result handler loads nothing.
                    blockingFuture.complete(dependency);

                }, false, blockingResult -> {

                    var query = dependencyReadHandler.body();

                    var result = new JsonArray();

                    var dependency = (Buffer) blockingResult.result();

                    // An empty file is treated like a missing one: nothing is loaded and the reply
                    // is an empty array.
                    if (dependency != null && dependency.length() > 0) {
                        // The target graph is chosen by this verticle's own event.type, not the
                        // requester's. A name containing "local" fills the local graph; any other
                        // name fills the cross-domain graph.
                        deserialize(dependency.getBytes(), config().getString("event.type").contains("local") ? localDomainDependencies : crossDomainDependencies, result);

                        LOGGER.info(String.format("dependencies for %s inserted successfully into %s", query.getString("event.type"), config().getString("event.type")));
                    }

                    // Cleared before the reply is sent, so a write requested in reaction to this
                    // reply goes ahead.
                    writePending = false;

                    dependencyReadHandler.reply(result);
                });
            });

            readConsumer.exceptionHandler(LOGGER::error);

            // Writes a snapshot of the graphs into the file named by event.router.config. It
            // replies with the compressed bytes written, or null when nothing was written or a
            // read or write was already in progress.
            var writeConsumer = vertx.eventBus().<JsonObject>localConsumer(config().getString("event.type") + ".write", handler -> {

                LOGGER.info(String.format("writing dependencies into config for %s with flag %s", config().getString("event.router.config"), !writePending));

                // Only one read or write runs at a time; the else branch handles a request that
                // finds the flag set.
                if (!writePending) {

                    writePending = true;

                    // Snapshots are taken on the event loop before work moves to the worker
                    // thread. The blocking code therefore reads name-based copies and never
                    // touches the live maps.
                    final var localDependencies = transformDependencies(localDomainDependencies);

                    final var crossDependencies = transformDependencies(crossDomainDependencies);

                    vertx.executeBlocking(blockingFuture -> {

                        byte[] bytes = null;

                        try {
                            // Only one graph is written: the local snapshot when it has any
                            // entries, otherwise the filtered cross-domain snapshot. When both are
                            // empty, nothing is written.
                            if (!localDependencies.isEmpty()) {

                                // serializing current memory data

                                bytes = CodecUtil.serialize(localDependencies);

                                if (bytes != null && bytes.length > 0) {

                                    // compress the bytes

                                    bytes = CodecUtil.compress(bytes);
                                }

                            } else if (!crossDependencies.isEmpty()) {

                                // Keeps cross-domain entries whose source ObjectConfigStore knows
                                // by IP. For sub-entry keys it tests the trimmed part before the
                                // separator, so "h1_|@#|_p" is kept only if h1 resolves. The copy
                                // into a new HashMap gives the parallel stream its own map, and
                                // the merge function is never reached because map keys are already
                                // unique.
                                var dependencies = new HashMap<>(crossDependencies).entrySet().parallelStream().filter(entry -> entry.getKey().contains("_|@#|_") ? ObjectConfigStore.getStore().getItemByIP(entry.getKey().split("_\\|@#\\|_")[0].trim()) != null : ObjectConfigStore.getStore().getItemByIP(entry.getKey()) != null).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (existing, value) -> existing, HashMap::new));

                                if (!dependencies.isEmpty()) {

                                    bytes = CodecUtil.serialize(dependencies);

                                    if (bytes != null && bytes.length > 0) {

                                        bytes = CodecUtil.compress(bytes);
                                    }
                                }
                            }

                            // Bytes are null or empty when there was nothing to write or
                            // serialization failed; the file then keeps its previous contents.
                            if (bytes != null && bytes.length > 0) {

                                // updating config with memory dependencies

                                LOGGER.info(String.format("updating new dependencies of %s bytes into config %s", bytes.length, config().getString("event.router.config")));

                                // Replaces the whole file under config named by
                                // event.router.config.
                                vertx.fileSystem().writeFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + config().getString("event.router.config"), Buffer.buffer(bytes));

                                LOGGER.info(String.format("new dependencies updated into config %s", config().getString("event.router.config")));

                            } else {

                                if (CommonUtil.traceEnabled()) {

                                    LOGGER.trace(String.format("%s to write dependency for %s ", "Item not found", config().getString("event.router.config")));
                                }
                            }

                        } catch (Exception exception) {

                            LOGGER.error(exception);
                        }

                        // The requester receives this value: the compressed bytes, or null when
                        // nothing was serialized.
                        blockingFuture.complete(bytes);

                    }, false, blockingResult -> {

                        handler.reply(blockingResult.result());

                        // Cleared only after replying, so write requests arriving between the
                        // snapshot and this point reply null.
                        writePending = false;

                    });

                } else {
                    // A request that finds a read or write in progress is not queued. It clears
                    // the flag and replies null, so the next request will write.
                    writePending = false;

                    handler.reply(null);
                }
            });

            writeConsumer.exceptionHandler(LOGGER::error);

            // Replies with an object holding one key per graph type. Each key holds the source's
            // name-based levels and its linked sub-entries; a graph with no entry for the source
            // contributes no key.
            var queryConsumer = vertx.eventBus().<JsonObject>localConsumer(config().getString("event.type") + ".query", queryHandler -> {

                var result = new JsonObject();

                var query = queryHandler.body();

                // Both graphs fill the same result. An exception in the first query skips the
                // second, but the partial result is still sent.
                try {

                    // local dependency query

                    query(DependencyType.LOCAL_DOMAIN.getName(), query, localDomainDependencies, result);

                    // cross dependency query

                    query(DependencyType.CROSS_DOMAIN.getName(), query, crossDomainDependencies, result);

                } catch (Exception exception) {

                    LOGGER.error(exception);
                }

                if (CommonUtil.traceEnabled()) {

                    LOGGER.trace(String.format("query %s executing in %s engine with result %s", query, config().getString("event.type"), result));
                }

                queryHandler.reply(result);

            });

            queryConsumer.exceptionHandler(LOGGER::error);

            // Applies one dependency change per message and never replies. A local-domain
            // dependency.type selects the local graph. Otherwise the cross-domain graph is used:
            // as an operation when dependency.operation is set, or as a plain add when it is not.
            var eventConsumer = vertx.eventBus().<JsonObject>localConsumer(config().getString("event.type"), dependencyHandler -> {
                try {

                    // Null or empty bodies are ignored.
                    if (dependencyHandler.body() != null && !dependencyHandler.body().isEmpty()) {

                        var result = dependencyHandler.body();

                        var source = result.getString("dependency.source");

                        // The level is parsed for every message, but several branches below
                        // replace it with levels fixed by the branch or read from contexts.
                        var level = DependencyLevel.valueOfName(CommonUtil.getByteValue(result.getValue("dependency.level")));

                        // A body without dependency.type throws here, and the catch at the end of
                        // the handler logs it.
                        if (result.getString("dependency.type").equalsIgnoreCase(DependencyType.LOCAL_DOMAIN.getName())) {

                            // Creates the source entry before any operation, because add(source,
                            // level, query) and clear(source, entry) read it without creating it.
                            localDomainDependencies.computeIfAbsent(source, value -> new HashMap<>());

                            var entry = localDomainDependencies.get(source);

                            var operation = DependencyOperation.valueOfName(result.getString("dependency.operation"));

                            switch (operation) {

                                // Reconciles the source with the list of its current children.
                                // FOUR members missing from existing.children lose their
                                // sub-entry, and the source is taken out of each SIX member's own
                                // set at the message level.
                                case REMOVE_PARENT -> {

                                    var existingChildren = result.getJsonArray("existing.children");

                                    if (entry.containsKey(DependencyLevel.FOUR.getName())) {

                                        for (var key : entry.get(DependencyLevel.FOUR.getName())) {

                                            // Compared by name: existing.children holds names
                                            // while the set holds ids, so each id is looked up
                                            // first.
                                            if (!existingChildren.contains(objectsByHashCode.get(key))) {

                                                localDomainDependencies.remove(source + "_|@#|_" + objectsByHashCode.get(key));

                                                dirty = true;
                                            }
                                        }
                                    }

                                    if (entry.containsKey(DependencyLevel.SIX.getName())) {

                                        for (var key : entry.get(DependencyLevel.SIX.getName())) {

                                            // The SIX member's own top-level entry, which is null
                                            // when that member was never added as a source.
                                            var connectedTo = localDomainDependencies.get(objectsByHashCode.get(key));

                                            if (connectedTo != null && connectedTo.containsKey(level.getName())) {

                                                dirty = true;

                                                // Removes ids whose name matches the source ignoring
                                                // case; for example, source "SW1" also removes an id
                                                // named "sw1".
                                                connectedTo.get(level.getName()).removeIf(hash -> source.equalsIgnoreCase(objectsByHashCode.get(hash)));
                                            }
                                        }
                                    }
                                }

                                // Drops the sub-entry named by dependency.dependent.field, and
                                // removes the dependency.filter id from the source's set at the
                                // message level.
                                case REMOVE -> {

                                    remove(result, source, level, localDomainDependencies, entry);
                                }

                                // Prunes the link for the dependent field and filter, then drops
                                // the source itself when none of its levels has a member left.
                                case REMOVE_MULTIPLES -> {

                                    removeMultiples(result, source, level, localDomainDependencies, entry);
                                }

                                // Adds dependency.destination to the source at the message level;
                                // add(source, level, query) also handles ports and the parent.
                                case ADD -> {

                                    add(source, level, result);
                                }

                                // Rebuilds part of the source's entry from collected data. A
                                // topology message carries neighbour links in a result array; any
                                // other message carries a metric result object that is handled per
                                // metric.plugin.
                                case ADD_MAP -> {

                                    if (result.containsKey("event.type") && result.getString("event.type").equalsIgnoreCase("topology")) {

                                        var neighbours = result.getJsonArray("result");

                                        if (neighbours != null) {
                                            
                                            // Only the message level is emptied and its set is
                                            // kept, so neighbours missing from this result drop
                                            // out while other levels keep their members.
                                            clear(level.getName(), entry);
                                            
                                            for (var i = 0; i < neighbours.size(); i++) {

                                                var dependency = neighbours.getJsonObject(i);

                                                var dependent = dependency.getString("dependency.destination");

                                                // The message object is updated for each neighbour
                                                // and passed on, and every field is overwritten on
                                                // each pass, with null where the neighbour lacks it.
                                                // dependent.field is set to the neighbour's source
                                                // port, which add() checks against the source's FOUR
                                                // set.
                                                add(source, level, result.put("dependency.destination", dependent)
                                                        .put("dependency.parent", dependency.getString("dependency.parent"))
                                                        .put("dependency.source.port", dependency.getString("dependency.source.port"))
                                                        .put("dependency.destination.port", dependency.getString("dependency.destination.port"))
                                                        .put("dependency.dependent.field", dependency.getString("dependency.source.port")));

                                                // A reverse link is added only when the message
                                                // level is SIX and the neighbour has a destination
                                                // port.
                                                if (CommonUtil.isNotNullOrEmpty(dependency.getString("dependency.destination.port")) && result.containsKey("dependency.level") &&
                                                        DependencyLevel.SIX.getName().equals(CommonUtil.getByteValue(result.getValue("dependency.level")))) {

                                                    result.remove("dependency.dependent.field");

                                                    // add() reads the entry without creating it, so the
                                                    // neighbour's entry is created first.
                                                    localDomainDependencies.computeIfAbsent(dependent, value -> new HashMap<>());

                                                    // The ends are swapped for the reverse link: the
                                                    // neighbour becomes the source and the original
                                                    // source becomes the destination. The neighbour's
                                                    // port becomes the dependent field that add() checks
                                                    // in the neighbour's FOUR set.
                                                    add(dependent, level, result.put("dependency.source", dependent)
                                                            .put("dependency.destination", source)
                                                            .put("dependency.source.port", dependency.getString("dependency.destination.port"))
                                                            .put("dependency.destination.port", dependency.getString("dependency.source.port"))
                                                            .put("dependency.dependent.field", dependency.getString("dependency.destination.port")));
                                                }
                                            }
                                        }

                                    } else if (result.getJsonObject("result") != null) {

                                        // metric.plugin selects the case; plugins not listed reach
                                        // default and change nothing.
                                        var metricPlugin = MetricPlugin.valueOfName(result.getString("metric.plugin"));

                                        switch (metricPlugin) {


                                            // Replaces level NINE of the source with the names
                                            // found in the result's array of that field.
                                            case CISCO_UCS_CHASSIS -> {

                                                add("cisco.ucs.chassis", result.getJsonObject("result"), DependencyLevel.NINE, entry);

                                            }

                                            // Replaces level TWELVE from the result's own array,
                                            // then adds port links for each connection record
                                            // through addCiscoUCSDependency.
                                            case CISCO_UCS_FABRIC_INTERCONNECT -> {

                                                add("cisco.ucs.fabric.interconnect", result.getJsonObject("result"), DependencyLevel.TWELVE, entry);

                                                addCiscoUCSDependency(metricPlugin, result, source, entry);
                                            }

                                            // Fills EIGHT and TEN from two arrays of the result,
                                            // then adds port links the same way.
                                            case CISCO_UCS_RACK_MOUNT -> {

                                                add("cisco.ucs.rack.mount.fex", result.getJsonObject("result"), DependencyLevel.EIGHT, entry);

                                                add("cisco.ucs.rack.mount.server", result.getJsonObject("result"), DependencyLevel.TEN, entry);

                                                addCiscoUCSDependency(metricPlugin, result, source, entry);
                                            }

                                            // Each context names an array in the result and a
                                            // level. A non-empty array replaces that level with
                                            // the filter values of its elements. When the context
                                            // has dependency.instance, each element is also
                                            // recorded under source + "_|@#|_" + its instance
                                            // value.
                                            case HYPER_V_CLUSTER, CITRIX_XEN_CLUSTER, VCENTER, VCENTER_CLUSTER, VCENTER_DATA_CENTER, PRISM_CLUSTER, PRISM -> {

                                                for (var i = 0; i < contexts.get(metricPlugin.getName()).size(); i++) {

                                                    var context = contexts.get(metricPlugin.getName()).getJsonObject(i);

                                                    var dependencies = result.getJsonObject("result").getJsonArray(context.getString("dependency.dependent.field"));

                                                    // An absent or empty array leaves that level as it
                                                    // was.
                                                    if (dependencies != null && !dependencies.isEmpty()) {

                                                        // The level comes from the context; for plugins with
                                                        // two contexts, the first gives NINE and the second
                                                        // EIGHT.
                                                        level = DependencyLevel.valueOfName(CommonUtil.getByteValue(context.getValue("dependency.level")));

                                                        clear(level.getName(), entry);

                                                        entry.computeIfAbsent(level.getName(), value -> new TreeSet<>());

                                                        dirty = true;

                                                        final var children = entry.get(level.getName());

                                                        for (var j = 0; j < dependencies.size(); j++) {

                                                            var dependency = dependencies.getJsonObject(j);

                                                            if (CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.filter")))) {


                                                                // Elements with an empty filter value are skipped
                                                                // and get no instance link either.
                                                                children.add(getHashCode((dependency.getString(context.getString("dependency.filter")))));

                                                                if (context.containsKey("dependency.instance") && CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.instance")))) {

                                                                    // Worked example: source "s1", filter value "n1" and
                                                                    // instance value "c1" give the sub-entry
                                                                    // "s1_|@#|_c1" with n1 at the context level and c1
                                                                    // at MINUS_ONE. These sub-entries are only added to
                                                                    // here; clearing the level above does not clear
                                                                    // them.
                                                                    var name = source + "_|@#|_" + dependency.getString(context.getString("dependency.instance"));

                                                                    localDomainDependencies.computeIfAbsent(name, value -> new HashMap<>());

                                                                    var dependent = localDomainDependencies.get(name);

                                                                    dependent.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode((dependency.getString(context.getString("dependency.filter")))));

                                                                    dependent.computeIfAbsent(DependencyLevel.MINUS_ONE.getName(), value -> new TreeSet<>()).add(getHashCode((dependency.getString(context.getString("dependency.instance")))));

                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Works like the case above but without instance
                                            // links. An empty array also counts here and leaves
                                            // the level as an empty set.
                                            case CISCO_WIRELESS_ACCESS_POINT, RUCKUS_WIRELESS_ACCESS_POINT, ARUBA_WIRELESS_ACCESS_POINT, WINDOWS_CLUSTER -> {

                                                for (var i = 0; i < contexts.get(metricPlugin.getName()).size(); i++) {

                                                    var context = contexts.get(metricPlugin.getName()).getJsonObject(i);

                                                    var dependencies = result.getJsonObject("result").getJsonArray(context.getString("dependency.dependent.field"));

                                                    // Only a missing array keeps the old members.
                                                    if (dependencies != null) {

                                                        level = DependencyLevel.valueOfName(CommonUtil.getByteValue(context.getValue("dependency.level")));

                                                        clear(level.getName(), entry);

                                                        entry.computeIfAbsent(level.getName(), value -> new TreeSet<>());

                                                        dirty = true;

                                                        var children = entry.get(level.getName());

                                                        for (var j = 0; j < dependencies.size(); j++) {

                                                            var dependency = dependencies.getJsonObject(j);

                                                            if (CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.filter")))) {

                                                                children.add(getHashCode(dependency.getString(context.getString("dependency.filter"))));
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Each element whose filter value is an IP known to
                                            // ObjectConfigStore gets a sub-entry source + "_|@#|_"
                                            // + its dependent-field value. That sub-entry is reset
                                            // to the filter value at the context level and to the
                                            // source at TEN. Unknown elements are skipped and
                                            // nothing is cleared first.
                                            case RUCKUS_WIRELESS_CLIENT, CISCO_WIRELESS_CLIENT, ARUBA_WIRELESS_CLIENT -> {

                                                for (var i = 0; i < contexts.get(metricPlugin.getName()).size(); i++) {

                                                    var context = contexts.get(metricPlugin.getName()).getJsonObject(i);

                                                    var dependencies = result.getJsonObject("result").getJsonArray(context.getString("dependency.dependent.field"));

                                                    if (dependencies != null) {

                                                        level = DependencyLevel.valueOfName(CommonUtil.getByteValue(context.getValue("dependency.level")));

                                                        for (var j = 0; j < dependencies.size(); j++) {

                                                            var dependency = dependencies.getJsonObject(j);

                                                            if (CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.filter"))) && ObjectConfigStore.getStore().getItemByIP(dependency.getString(context.getString("dependency.filter"))) != null) {

                                                                add(dependency, context, source + "_|@#|_" + dependency.getString(context.getString("dependency.dependent.field")), source, level);
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // For each element of each context, the element's
                                            // dependency.source value joins the source's TEN set
                                            // and its dependency.destination value joins EIGHT. A
                                            // sub-entry under the dependency.source value links to
                                            // the destination at EIGHT. Nothing is cleared first,
                                            // so members build up across messages.
                                            case AWS_CLOUD, AZURE_CLOUD -> {

                                                for (var i = 0; i < contexts.get(metricPlugin.getName()).size(); i++) {

                                                    var context = contexts.get(metricPlugin.getName()).getJsonObject(i);

                                                    var dependencies = result.getJsonObject("result").getJsonArray(context.getString("dependency.dependent.field"));

                                                    if (dependencies != null) {

                                                        for (var j = 0; j < dependencies.size(); j++) {

                                                            var dependency = dependencies.getJsonObject(j);

                                                            // level is reassigned step by step, so after this
                                                            // branch it holds the last level used.
                                                            level = DependencyLevel.TEN;

                                                            entry.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(dependency.getString(context.getString("dependency.source"))));

                                                            level = DependencyLevel.EIGHT;

                                                            entry.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(dependency.getString(context.getString("dependency.destination"))));

                                                            // Example: source "acct" with element source value
                                                            // "r1" and destination value "svc" gives
                                                            // "acct_|@#|_r1" with svc at EIGHT.
                                                            var ip = source + "_|@#|_" + dependency.getString(context.getString("dependency.source"));

                                                            localDomainDependencies.computeIfAbsent(ip, value -> new HashMap<>());

                                                            var children = localDomainDependencies.get(ip);

                                                            children.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(dependency.getString(context.getString("dependency.destination"))));

                                                            dirty = true;

                                                            // The destination value also becomes a top-level
                                                            // entry of its own, with the source as its MINUS_ONE
                                                            // parent.
                                                            ip = dependency.getString(context.getString("dependency.destination"));

                                                            // Only when the destination is first seen is its
                                                            // entry created and a message sent to the
                                                            // add.context address with the target and this
                                                            // verticle's event type. Later elements with the
                                                            // same destination just add the parent.
                                                            if (!localDomainDependencies.containsKey(ip)) {

                                                                localDomainDependencies.put(ip, new HashMap<>());

                                                                vertx.eventBus().send("dependency." + DependencyType.LOCAL_DOMAIN.getName() + ".add.context", new JsonObject().put("target", ip).put("engine.type", config().getString("event.type")));

                                                            }

                                                            children = localDomainDependencies.get(ip);

                                                            children.computeIfAbsent(DependencyLevel.MINUS_ONE.getName(), value -> new TreeSet<>()).add(getHashCode(source));

                                                            // This step runs only for contexts that define
                                                            // dependency.filter, and only when the element's
                                                            // filter value resolves in ObjectConfigStore by IP
                                                            // or by target.
                                                            if (context.getString("dependency.filter") != null && CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.filter"))) && (ObjectConfigStore.getStore().getItemByIP(dependency.getString(context.getString("dependency.filter"))) != null || ObjectConfigStore.getStore().getItemByTarget(dependency.getString(context.getString("dependency.filter"))) != null)) {

                                                                level = DependencyLevel.SEVEN;

                                                                ip = source + "_|@#|_" + dependency.getString(context.getString("dependency.destination"));

                                                                // Resets SEVEN of source + "_|@#|_" + destination to
                                                                // the filter value, and TEN to the element's
                                                                // dependency.source value. For example, source
                                                                // "acct", destination "svc", source value "r1" and
                                                                // filter value "f1" give "acct_|@#|_svc" with SEVEN
                                                                // {f1} and TEN {r1}, and then TWELVE {acct}.
                                                                add(dependency, context, ip, dependency.getString(context.getString("dependency.source")), level);

                                                                level = DependencyLevel.TWELVE;

                                                                children = localDomainDependencies.get(ip);

                                                                // The sub-entry was just created by add(), so get()
                                                                // finds it; TWELVE points back to the source.
                                                                children.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(source));
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Rebuilds SEVEN and TEN from connection records. The
                                            // peer goes to SEVEN when the filter field equals the
                                            // literal tested below, ignoring case, and to TEN
                                            // otherwise. Records missing either value are skipped.
                                            case CISCO_VMANAGE -> {

                                                clear(DependencyLevel.SEVEN.getName(), entry);

                                                clear(DependencyLevel.TEN.getName(), entry);

                                                for (var i = 0; i < contexts.get(metricPlugin.getName()).size(); i++) {

                                                    var context = contexts.get(metricPlugin.getName()).getJsonObject(i);

                                                    var dependencies = result.getJsonObject("result").getJsonArray(context.getString("dependency.dependent.field"));

                                                    if (dependencies != null) {

                                                        for (var j = 0; j < dependencies.size(); j++) {

                                                            var dependency = dependencies.getJsonObject(j);

                                                            if (CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.filter"))) && CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.destination")))) {

                                                                level = dependency.getString(context.getString("dependency.filter")).equalsIgnoreCase("vedge") ? DependencyLevel.SEVEN : DependencyLevel.TEN;

                                                                entry.computeIfAbsent(level.getName(), value -> new TreeSet<>());

                                                                entry.get(level.getName()).add(getHashCode(dependency.getString(context.getString("dependency.destination"))));
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Rebuilds the source's port links from tunnel
                                            // records. Sub-entries of the current FOUR members are
                                            // removed before FOUR and SEVEN are emptied, because
                                            // once FOUR is cleared their names can no longer be
                                            // found.
                                            case CISCO_VEDGE_TUNNEL -> {

                                                // Created first so the loop below has a set to
                                                // iterate even on the first message.
                                                entry.computeIfAbsent(DependencyLevel.FOUR.getName(), value -> new TreeSet<>());

                                                // remove the links of the current level FOUR objects

                                                for (var object : entry.get(DependencyLevel.FOUR.getName())) {

                                                    localDomainDependencies.remove(source + "_|@#|_" + objectsByHashCode.get(object));
                                                }

                                                clear(DependencyLevel.FOUR.getName(), entry);

                                                clear(DependencyLevel.SEVEN.getName(), entry);

                                                for (var i = 0; i < contexts.get(metricPlugin.getName()).size(); i++) {

                                                    var context = contexts.get(metricPlugin.getName()).getJsonObject(i);

                                                    var dependencies = result.getJsonObject("result").getJsonArray(context.getString("dependency.dependent.field"));

                                                    if (dependencies != null) {

                                                        for (var j = 0; j < dependencies.size(); j++) {

                                                            var dependency = dependencies.getJsonObject(j);

                                                            // A record without a source port is skipped
                                                            // entirely.
                                                            if (CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.source.port")))) {

                                                                level = DependencyLevel.FOUR;

                                                                entry.computeIfAbsent(level.getName(), value -> new TreeSet<>());

                                                                // The source port joins FOUR even when the far end
                                                                // is incomplete.
                                                                entry.get(level.getName()).add(getHashCode(dependency.getString(context.getString("dependency.source.port"))));

                                                                if (CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.destination"))) &&
                                                                        CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.destination.port")))) {

                                                                    // Both far-end values are required for the link.
                                                                    level = DependencyLevel.SEVEN;

                                                                    entry.computeIfAbsent(level.getName(), value -> new TreeSet<>());

                                                                    entry.get(level.getName()).add(getHashCode(dependency.getString(context.getString("dependency.destination"))));

                                                                    var ip = source + "_|@#|_" + dependency.getString(context.getString("dependency.source.port"));

                                                                    // Example: source "e", local port "p1", remote "e2"
                                                                    // and remote port "p2" give the sub-entry
                                                                    // "e_|@#|_p1" with "e2_|@#|_p2" at SEVEN.
                                                                    localDomainDependencies.computeIfAbsent(ip, value -> new HashMap<>()).computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(dependency.getString(context.getString("dependency.destination")) + "_|@#|_" + dependency.getString(context.getString("dependency.destination.port"))));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Rebuilds element lists: NINE, EIGHT and SEVEN are
                                            // emptied, then each element joins EIGHT. Filter
                                            // values that resolve to an ObjectConfigStore item
                                            // outside the PRISM type also join SEVEN and get a
                                            // sub-entry of their own.
                                            case VMWARE_ESXI_VM, HYPER_V_VM, CITRIX_XEN_VM, NUTANIX_VM -> {

                                                clear(DependencyLevel.NINE.getName(), entry);

                                                clear(DependencyLevel.EIGHT.getName(), entry);

                                                clear(DependencyLevel.SEVEN.getName(), entry);

                                                entry.computeIfAbsent(DependencyLevel.EIGHT.getName(), value -> new TreeSet<>());

                                                dirty = true;

                                                var vms = entry.get(DependencyLevel.EIGHT.getName());

                                                for (var i = 0; i < contexts.get(metricPlugin.getName()).size(); i++) {

                                                    var context = contexts.get(metricPlugin.getName()).getJsonObject(i);

                                                    var dependencies = result.getJsonObject("result").getJsonArray(context.getString("dependency.dependent.field"));

                                                    if (dependencies != null) {

                                                        for (var j = 0; j < dependencies.size(); j++) {

                                                            var dependency = dependencies.getJsonObject(j);

                                                            // An element with filter value "g1" is recorded as
                                                            // g1; one with an empty filter and dependent-field
                                                            // value "vm-a" is recorded as vm-a.
                                                            var vm = CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.filter"))) ? dependency.getString(context.getString("dependency.filter")) : dependency.getString(context.getString("dependency.dependent.field"));

                                                            vms.add(getHashCode(vm));

                                                            // The type check runs against every PRISM item for
                                                            // each element that resolves by IP.
                                                            if (CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.filter"))) && ObjectConfigStore.getStore().getItemByIP(dependency.getString(context.getString("dependency.filter"))) != null && !ObjectConfigStore.getStore().getItemsByType(NMSConstants.Type.PRISM).contains(ObjectConfigStore.getStore().getItemByIP(dependency.getString(context.getString("dependency.filter"))))) {

                                                                level = DependencyLevel.SEVEN;

                                                                var devices = entry.computeIfAbsent(level.getName(), value -> new TreeSet<>());

                                                                devices.add(getHashCode(dependency.getString(context.getString("dependency.filter"))));

                                                                // add dependencies of each vms with hosts for local domain

                                                                var ip = source + "_|@#|_" + vm;

                                                                // put replaces any older sub-entry for this element,
                                                                // so it holds only the current SEVEN value.
                                                                localDomainDependencies.put(ip, new HashMap<>());

                                                                var dependent = localDomainDependencies.get(ip);

                                                                clear(level.getName(), dependent);

                                                                dependent.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(dependency.getString(context.getString("dependency.filter"))));

                                                            }
                                                        }
                                                    }
                                                }

                                            }

                                            // Other plugins leave the local graph untouched.
                                            default -> {
                                            }
                                        }
                                    }
                                }

                                // Replaces the message level with the object.name of each element
                                // of objects; duplicate names collapse to one id.
                                case ADD_MULTIPLES -> {

                                    clear(level.getName(), entry);

                                    entry.computeIfAbsent(level.getName(), value -> new TreeSet<>());

                                    entry.get(level.getName()).addAll(result.getJsonArray("objects").stream().map(value -> JsonObject.mapFrom(value).getString("object.name")).map(this::getHashCode).collect(Collectors.toSet()));

                                    dirty = true;
                                }
                            }

                        } else if (CommonUtil.isNotNullOrEmpty(result.getString("dependency.operation"))) {

                            // cross domain

                            var operation = DependencyOperation.valueOfName(result.getString("dependency.operation"));

                            // Creates the cross-domain source entry even for operations that then
                            // change nothing, so such a source can remain with no levels.
                            crossDomainDependencies.computeIfAbsent(source, value -> new HashMap<>());

                            var parent = crossDomainDependencies.get(source);

                            switch (operation) {

                                case REMOVE -> {

                                    remove(result, source, level, crossDomainDependencies, parent);
                                }

                                case REMOVE_MULTIPLES -> {

                                    removeMultiples(result, source, level, crossDomainDependencies, parent);
                                }

                                case ADD_MAP -> {

                                    // cross domain dependency for process

                                    var metricPlugin = MetricPlugin.valueOfName(result.getString("metric.plugin"));

                                    switch (metricPlugin) {

                                        // With a non-empty connection list, FOUR is rebuilt from
                                        // the result's system.process array. Then each qualifying
                                        // connection adds its process to FOUR and a sub-entry
                                        // source + "_|@#|_" + process that links to the
                                        // destination IP at SEVEN.
                                        case LINUX_PROCESS, WINDOWS_PROCESS, IBM_AIX_PROCESS, HP_UX_PROCESS, SOLARIS_PROCESS -> {

                                            var dependencies = result.getJsonObject("result").getJsonArray("system.process.network.connection");

                                            if (dependencies != null && !dependencies.isEmpty()) {

                                                // process dependencies

                                                add("system.process", result.getJsonObject("result"), DependencyLevel.FOUR, parent);

                                                for (var i = 0; i < dependencies.size(); i++) {

                                                    var dependency = dependencies.getJsonObject(i);

                                                    // Connections with an empty source IP, with the same
                                                    // value in both IP fields, or with a destination
                                                    // unknown to ObjectConfigStore are skipped.
                                                    if (CommonUtil.isNotNullOrEmpty(dependency.getString("system.process.source.ip")) && !dependency.getString("system.process.source.ip").equalsIgnoreCase(dependency.getString("system.process.destination.ip")) && ObjectConfigStore.getStore().getItemByIP(dependency.getString("system.process.destination.ip")) != null) {


                                                        parent.computeIfAbsent(DependencyLevel.FOUR.getName(), value -> new TreeSet<>()).add(getHashCode(dependency.getString("system.process")));

                                                        dirty = true;

                                                        // device dependencies

                                                        level = DependencyLevel.SEVEN;

                                                        // The sub-entry is never cleared here, so
                                                        // destination IPs build up across messages.
                                                        final var key = source + "_|@#|_" + dependency.getString("system.process");

                                                        crossDomainDependencies.computeIfAbsent(key, value -> new HashMap<>());

                                                        crossDomainDependencies.get(key).computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(dependency.getString("system.process.destination.ip")));
                                                    }
                                                }
                                            }
                                        }

                                        // For each context whose array is present, SEVEN and FOUR
                                        // are emptied. Each element whose remote client resolves
                                        // by IP or by object name adds that client to SEVEN. Its
                                        // application value, when present, joins FOUR with a
                                        // sub-entry source + "_|@#|_" + application linking to the
                                        // client.
                                        case POSTGRESQL_SESSION, SAP_HANA_SESSION, SQL_SERVER_SESSION, IBM_DB2_SESSION, ORACLE_SESSION -> {

                                            for (var i = 0; i < contexts.get(metricPlugin.getName()).size(); i++) {

                                                var context = contexts.get(metricPlugin.getName()).getJsonObject(i);

                                                var dependencies = result.getJsonObject("result").getJsonArray(context.getString("dependency.dependent.field"));

                                                if (dependencies != null) {

                                                    clear(DependencyLevel.SEVEN.getName(), parent);

                                                    clear(DependencyLevel.FOUR.getName(), parent);

                                                    for (var j = 0; j < dependencies.size(); j++) {

                                                        var dependency = dependencies.getJsonObject(j);

                                                        if (CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.destination"))) && (ObjectConfigStore.getStore().getItemByIP(dependency.getString(context.getString("dependency.destination"))) != null || ObjectConfigStore.getStore().getIdByObjectName(dependency.getString(context.getString("dependency.destination"))) != null)) {

                                                            parent.computeIfAbsent(DependencyLevel.SEVEN.getName(), value -> new TreeSet<>()).add(getHashCode(dependency.getString(context.getString("dependency.destination"))));

                                                            dirty = true;

                                                            if (CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.filter")))) {

                                                                parent.computeIfAbsent(DependencyLevel.FOUR.getName(), value -> new TreeSet<>()).add(getHashCode(dependency.getString(context.getString("dependency.filter"))));

                                                                var key = source + "_|@#|_" + dependency.getString(context.getString("dependency.filter"));

                                                                crossDomainDependencies.computeIfAbsent(key, value -> new HashMap<>());

                                                                var map = crossDomainDependencies.get(key);

                                                                map.computeIfAbsent(DependencyLevel.SEVEN.getName(), value -> new TreeSet<>()).add(getHashCode(dependency.getString(context.getString("dependency.destination"))));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        default -> {
                                        }
                                    }

                                }

                                // Other operations, including ADD, ADD_MULTIPLES and
                                // REMOVE_PARENT, change nothing in the cross-domain graph.
                                default -> {
                                }
                            }
                        } else {

                            // cross domain add

                            crossDomainDependencies.computeIfAbsent(source, value -> new HashMap<>());

                            // With no operation, the message is one cross-domain link. Example:
                            // source h1, level FOUR, dependent field p1 and destination d1 give h1
                            // FOUR {p1} and "h1_|@#|_p1" SEVEN {d1}.
                            var parent = crossDomainDependencies.get(source);

                            parent.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(result.getString("dependency.dependent.field")));

                            var key = source + "_|@#|_" + result.getString("dependency.dependent.field");

                            // device dependencies

                            level = DependencyLevel.SEVEN;

                            crossDomainDependencies.computeIfAbsent(key, value -> new HashMap<>());

                            crossDomainDependencies.get(key).computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(result.getString("dependency.destination")));

                            dirty = true;
                        }

                    }
                } catch (Exception exception) {

                    // Any exception, including a missing or unknown field, is logged and the
                    // message is dropped; changes already made stay in the graph.
                    LOGGER.error(exception);
                }
            });

            eventConsumer.exceptionHandler(LOGGER::error);

            LOGGER.debug(String.format("%s deployed successfully.....", config().getString("event.type")));

            promise.complete();

        } catch (Exception exception) {

            LOGGER.error(exception);

            // Fails the promise only if it is still open.
            if (!promise.future().isComplete()) {

                promise.fail(exception);
            }
        }
    }

    /**
     * entry is the whole graph and dependencies is the source's own level map, which the caller
     * created, so the final clear(source, entry) always finds the source.
     */
    private void removeMultiples(final JsonObject result, final String source, DependencyLevel level, final Map<String, Map<Byte, Set<Integer>>> entry, final Map<Byte, Set<Integer>> dependencies) {

        LOGGER.info(String.format("removing source %s with filter %s and dependent field %s", source, result.getString("dependency.filter"), result.getString("dependency.dependent.field")));

        if (CommonUtil.isNotNullOrEmpty(result.getString("dependency.filter"))) {

            if (CommonUtil.isNotNullOrEmpty(result.getString("dependency.dependent.field"))) {

                // The filter's sub-entry holds the link, and the dependent field names the peer to
                // take out of it.
                final var checkConnections = entry.get(source + "_|@#|_" + result.getString("dependency.filter"));

                if (checkConnections != null) {

                    var shouldLinkRemove = true;

                    final var hashCode = getHashCode(result.getString("dependency.dependent.field"));

                    for (var map : checkConnections.entrySet()) {

                        // Only SIX and FIVE sets are pruned and counted, and the sub-entry
                        // survives while either still has a peer. Example: SIX {a, b} minus a
                        // leaves {b} and keeps the sub-entry; removing b later drops it. A
                        // sub-entry with neither level is removed at once.
                        if (DependencyLevel.valueOfName(map.getKey()) == DependencyLevel.SIX || DependencyLevel.valueOfName(map.getKey()) == DependencyLevel.FIVE) {

                            checkConnections.get(map.getKey()).remove(hashCode);

                            if (!checkConnections.get(map.getKey()).isEmpty()) {

                                shouldLinkRemove = false;
                            }
                        }

                    }
                    if (shouldLinkRemove) {

                        entry.remove(source + "_|@#|_" + result.getString("dependency.filter"));

                        LOGGER.info("no other connected device/link found so removing whole link");

                    }
                }

            } else {

                // With no dependent field, the filter's whole sub-entry goes.
                entry.remove(source + "_|@#|_" + result.getString("dependency.filter"));
            }

            dirty = true;

        } else if (CommonUtil.isNotNullOrEmpty(result.getString("dependency.dependent.field"))) {

            // With no filter, the dependent field names the sub-entry to drop.
            entry.remove(source + "_|@#|_" + result.getString("dependency.dependent.field"));

            dirty = true;
        }

        // Whichever branch ran, the source's own set at the level loses the dependent field; a
        // null field leaves it unchanged.
        clear(dependencies, level.getName(), result.getString("dependency.dependent.field"));

        // Drops the source entirely when none of its levels has a member left.
        clear(source, entry);
    }

    /**
     * The sub-entry removed is chosen by dependency.dependent.field, while the id removed from the
     * source's level set is dependency.filter. The source entry itself is kept even when it
     * becomes empty.
     */
    private void remove(JsonObject result, String source, DependencyLevel level, Map<String, Map<Byte, Set<Integer>>> entry, Map<Byte, Set<Integer>> dependencies) {

        LOGGER.info(String.format("removing source %s with filter %s and dependent field %s", source, result.getString("dependency.filter"), result.getString("dependency.dependent.field")));

        entry.remove(source + "_|@#|_" + result.getString("dependency.dependent.field"));

        clear(dependencies, level.getName(), result.getString("dependency.filter"));

        dirty = true;
    }

    /**
     * Removes the filter's id from one level and drops the level once it is empty. getHashCode
     * assigns an id to the filter even if it was never stored.
     */
    private void clear(Map<Byte, Set<Integer>> dependencies, Byte level, String filter) {

        var dependency = dependencies.get(level);

        if (dependency != null && filter != null) {

            dependency.remove(getHashCode(filter));

            if (dependency.isEmpty()) {

                dependencies.remove(level);

                dirty = true;
            }
        }
    }

    /**
     * Precondition: the source must have an entry, because its map is read without a null check.
     * Only levels defined in DependencyLevel are examined, and empty sets count as no
     * dependencies, so a source whose sets were all emptied is removed.
     */
    private void clear(String source, Map<String, Map<Byte, Set<Integer>>> entry) {

        var hasDependencies = false;

        var dependencies = entry.get(source);

        for (var key : DependencyLevel.values()) {

            if (dependencies.get(key.getName()) != null && !dependencies.get(key.getName()).isEmpty()) {

                hasDependencies = true;

                break;
            }
        }

        if (!hasDependencies) {

            entry.remove(source);

            dirty = true;
        }
    }

    /**
     * For each link record, the source-side sub-entry gets "sourcePort_|@#|_destination" at a
     * level derived from the destination's name. The destination-side sub-entry gets
     * "destinationPort_|@#|_source" at a level derived from the source's name, and both ports join
     * FOUR. Example: ends "fabric-a" and "chassis-1" with ports 1 and 2 give "s_|@#|_fabric-a"
     * NINE {"1_|@#|_chassis-1"}, "s_|@#|_chassis-1" TWELVE {"2_|@#|_fabric-a"} and FOUR {1, 2}.
     */
    private void addCiscoUCSDependency(final MetricPlugin metricPlugin, final JsonObject result, final String source, final Map<Byte, Set<Integer>> entry) {

        for (var i = 0; i < contexts.get(metricPlugin.getName()).size(); i++) {

            var context = contexts.get(metricPlugin.getName()).getJsonObject(i);

            var dependencies = result.getJsonObject("result").getJsonArray(context.getString("dependency.dependent.field"));

            if (dependencies != null) {

                entry.computeIfAbsent(DependencyLevel.FOUR.getName(), value -> new TreeSet<>());

                for (var j = 0; j < dependencies.size(); j++) {

                    var dependency = dependencies.getJsonObject(j);

                    // Ports are read with getValue and CommonUtil.getString, so non-string port
                    // values are accepted as well.
                    var ports = new String[]{CommonUtil.getString(dependency.getValue(context.getString("dependency.source.port"))), CommonUtil.getString(dependency.getValue(context.getString("dependency.destination.port")))};

                    // Records missing either end or either port are skipped, and nothing is
                    // cleared first, so links build up across messages.
                    if (CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.source"))) && CommonUtil.isNotNullOrEmpty(dependency.getString(context.getString("dependency.destination"))) && CommonUtil.isNotNullOrEmpty(ports[0]) && CommonUtil.isNotNullOrEmpty(ports[1])) {

                        var key = source + "_|@#|_" + dependency.getString(context.getString("dependency.source"));

                        var level = getCiscoUCSDependencyLevel(dependency.getString(context.getString("dependency.destination")).toLowerCase());

                        if (level == null) {

                            // Names without a known keyword fall back to the context's level.
                            level = DependencyLevel.valueOfName(CommonUtil.getByteValue(context.getValue("dependency.level")));
                        }

                        localDomainDependencies.computeIfAbsent(key, value -> new HashMap<>());

                        var entries = localDomainDependencies.get(key);

                        entries.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(ports[0] + "_|@#|_" + dependency.getString(context.getString("dependency.destination"))));

                        key = source + "_|@#|_" + dependency.getString(context.getString("dependency.destination"));

                        localDomainDependencies.computeIfAbsent(key, value -> new HashMap<>());

                        entries = localDomainDependencies.get(key);

                        level = getCiscoUCSDependencyLevel(dependency.getString(context.getString("dependency.source")).toLowerCase());

                        if (level == null) {

                            level = DependencyLevel.valueOfName(CommonUtil.getByteValue(context.getValue("dependency.level")));
                        }

                        entries.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(ports[1] + "_|@#|_" + dependency.getString(context.getString("dependency.source"))));

                        // The FOUR set was created before the loop, so get() cannot return null
                        // here.
                        entry.get(DependencyLevel.FOUR.getName()).add(getHashCode(ports[0]));

                        entry.get(DependencyLevel.FOUR.getName()).add(getHashCode(ports[1]));
                    }
                }
            }
        }
    }

    /**
     * Matches a lowercased name by substring in a fixed order, so a name containing both "fex" and
     * "rack" maps to EIGHT. Returns null when no keyword matches.
     */
    private DependencyLevel getCiscoUCSDependencyLevel(final String filter) {

        DependencyLevel level = null;

        if (filter.contains("fex")) {

            level = DependencyLevel.EIGHT;

        } else if (filter.contains("rack")) {

            level = DependencyLevel.TEN;

        } else if (filter.contains("chassis")) {

            level = DependencyLevel.NINE;

        } else if (filter.contains("fabric")) {

            level = DependencyLevel.TWELVE;

        }

        return level;
    }


    /**
     * Builds a name-based view of query's dependency.source: the source's own levels, plus the
     * converted sub-entry of each member of the requested levels. Nothing is added to result when
     * the source is missing or has no levels.
     */
    private void query(String type, JsonObject query, Map<String, Map<Byte, Set<Integer>>> entry, JsonObject result) {

        var connections = entry.get(query.getString("dependency.source"));

        if (connections != null && !connections.isEmpty()) {

            // result json able dependent map

            var child = new HashMap<String, Map<Byte, Set<String>>>();

            // transformConnections also sets dirty, so answering a query marks the state dirty.
            var map = transformConnections(connections);

            if (!map.isEmpty()) {

                child.put(query.getString("dependency.source"), map);

                // dependency.level is a JSON array of level values. When it is absent, every
                // DependencyLevel is used; CommonUtil.getByteValue turns each value into the byte
                // key.
                var levels = query.getJsonArray("dependency.level");

                if (levels == null) {

                    levels = new JsonArray();

                    for (var key : DependencyLevel.values()) {

                        levels.add(key.getName());
                    }
                }

                for (var level : levels) {

                    if (map.get(CommonUtil.getByteValue(level)) != null) {

                        for (var ip : map.get(CommonUtil.getByteValue(level))) {

                            // Example: source "r1" with FOUR {"eth0"}, with FOUR requested, looks
                            // up "r1_|@#|_eth0" and adds it when present and non-empty.
                            var key = query.getString("dependency.source") + "_|@#|_" + ip;

                            if (entry.containsKey(key)) {

                                var transform = transformConnections(entry.get(key));

                                if (!transform.isEmpty()) {

                                    child.put(key, transform);
                                }
                            }
                        }
                    }
                }
            }

            // JsonObject.mapFrom converts the map through Jackson, so byte level keys appear as
            // string keys in the reply.
            result.put(type, JsonObject.mapFrom(child));
        }
    }

    /**
     * Loads a stored snapshot into entry and assigns ids again to every name, so the ids differ
     * from those of the run that wrote it. Each stored key replaces the entry with the same key
     * while other keys are kept. result gets each top-level key (one without the separator) once.
     */
    private void deserialize(byte[] payload, Map<String, Map<Byte, Set<Integer>>> entry, JsonArray result) {

        try {
            // The stored form is a list of names per level; the file bytes pass through
            // CodecUtil.toBytes before being decoded as a Map.
            var dependencies = (Map<String, Map<Byte, List<String>>>) CodecUtil.deserialize(CodecUtil.toBytes(payload), Map.class);

            if (dependencies != null) {

                for (var dependent : dependencies.entrySet()) {

                    final var parent = dependent.getKey();

                    final var connections = new HashMap<Byte, Set<Integer>>();

                    entry.put(parent, connections);

                    if (!parent.contains("_|@#|_") && !result.contains(parent)) {

                        result.add(parent);
                    }

                    for (var connection : dependent.getValue().entrySet()) {

                        // Level keys are converted with getByteValue to match the Byte keys used
                        // in memory.
                        final var level = CommonUtil.getByteValue(connection.getKey());

                        connections.put(level, new TreeSet<>());

                        for (var object : connection.getValue()) {

                            connections.get(level).add(getHashCode(object));

                        }
                    }
                }
            }
        } catch (Exception exception) {

            // A decoding failure is logged, and entries loaded before it stay in the graph.
            LOGGER.error(exception);
        }
    }

    /**
     * Turns the id graph into new maps with sorted TreeSets of names, so the caller's snapshot
     * shares no sets with the live graph. An entry with no levels becomes an empty map.
     */
    private Map<String, Map<Byte, Set<String>>> transformDependencies(Map<String, Map<Byte, Set<Integer>>> entry) {

        final var dependencies = new HashMap<String, Map<Byte, Set<String>>>();

        if (entry != null && !entry.isEmpty()) {

            for (var dependency : entry.entrySet()) {

                var source = dependency.getKey();

                dependencies.put(source, new HashMap<>());

                for (var dependent : dependency.getValue().entrySet()) {

                    dependencies.get(source).put(dependent.getKey(), new TreeSet<>());

                    dependent.getValue().forEach(attribute -> {

                        dependencies.get(source).get(dependent.getKey()).add(objectsByHashCode.get(attribute));
                    });
                }
            }
        }

        return dependencies;
    }

    /**
     * Performs the same conversion for one entry, and sets dirty when the entry has any levels.
     */
    private Map<Byte, Set<String>> transformConnections(Map<Byte, Set<Integer>> entry) {

        final var dependencies = new HashMap<Byte, Set<String>>();

        if (entry != null && !entry.isEmpty()) {

            for (var dependent : entry.entrySet()) {

                dependencies.put(dependent.getKey(), new TreeSet<>());

                dependent.getValue().forEach(attribute -> dependencies.get(dependent.getKey()).add(objectsByHashCode.get(attribute)));

            }

            dirty = true;

        }

        return dependencies;
    }


    /**
     * When result has an array under field, replaces the level's members with each element's value
     * of that same field, converted by CommonUtil.getString. Without the array, the level is left
     * untouched. Example: field "f" with [{"f":"a"},{"f":"b"}] sets the level to {a, b}.
     */
    private void add(final String field, final JsonObject result, final DependencyLevel level,
                     final Map<Byte, Set<Integer>> entry) {

        JsonArray items = result.getJsonArray(field);

        if (items != null) {

            // Empties the existing set in place rather than dropping the level.
            clear(level.getName(), entry);

            entry.computeIfAbsent(level.getName(), value -> new TreeSet<>());

            final var children = entry.get(level.getName());

            for (var i = 0; i < items.size(); i++) {

                children.add(getHashCode(CommonUtil.getString(items.getJsonObject(i).getValue(field))));

            }

            dirty = true;
        }
    }

    /**
     * Creates target if needed, then resets its level set to the id of result's filter-field value
     * and its TEN set to filter.
     */
    private void add(JsonObject result, JsonObject context, String target, String filter, DependencyLevel level) {

        localDomainDependencies.computeIfAbsent(target, value -> new HashMap<>());

        var entry = localDomainDependencies.get(target);

        entry.put(level.getName(), new TreeSet<>());

        entry.get(level.getName()).add(getHashCode(result.getString(context.getString("dependency.filter"))));

        // When level is itself TEN, this second put replaces the first set, leaving only filter.
        level = DependencyLevel.TEN;

        entry.put(level.getName(), new TreeSet<>());

        entry.get(level.getName()).add(getHashCode(filter));

        dirty = true;

    }

    /**
     * Precondition: source already has an entry in the local graph, because it is read without
     * being created. The destination joins the source at level. When the dependent field is a FOUR
     * member of the source, that member's sub-entry also records the destination and an optional
     * parent.
     */
    private void add(final String source, DependencyLevel level, final JsonObject query) {

        if (CommonUtil.debugEnabled()) {
            LOGGER.debug(String.format("add request came for %s of %s level, dependent field %s", source, level, query.getString("dependency.dependent.field")));
        }

        final var entry = localDomainDependencies.get(source);

        entry.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(query.getString("dependency.destination")));

        dirty = true;

        // The per-child link is made only when the field is a FOUR member of the source. Otherwise
        // only the plain destination above is recorded, and the skip is logged.
        if (query.getString("dependency.dependent.field") != null && localDomainDependencies.get(source).get(DependencyLevel.FOUR.getName()) != null &&
                localDomainDependencies.get(source).get(DependencyLevel.FOUR.getName()).contains(getHashCode(query.getString("dependency.dependent.field")))) {

            final var key = source + "_|@#|_" + query.getString("dependency.dependent.field");

            localDomainDependencies.computeIfAbsent(key, value -> new HashMap<>());

            final var dependent = localDomainDependencies.get(key);

            var destination = query.getString("dependency.destination");

            // Example: destination "r2" with port "ge1" is stored as "r2_|@#|_ge1"; without a port
            // it is stored as just "r2".
            if (CommonUtil.isNotNullOrEmpty(query.getString("dependency.destination.port"))) {

                destination = destination + "_|@#|_" + query.getString("dependency.destination.port");
            }

            dependent.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(destination));

            if (CommonUtil.debugEnabled()) {

                LOGGER.debug(String.format("key : %s added for destination %s", key, destination));
            }

            // The parent is stored at MINUS_ONE of the sub-entry.
            if (CommonUtil.isNotNullOrEmpty(query.getString("dependency.parent"))) {

                level = DependencyLevel.MINUS_ONE;

                dependent.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(query.getString("dependency.parent")));

                // When the message's dependency.level is SIX, the destination's own entry also
                // gets the parent at MINUS_ONE.
                if (DependencyLevel.valueOfName(CommonUtil.getByteValue(query.getValue("dependency.level"))) == DependencyLevel.SIX) {

                    // link the destination itself to the parent as well

                    destination = query.getString("dependency.destination");

                    // Skipped when the destination is the parent itself, compared ignoring case.
                    if (!query.getString("dependency.parent").equalsIgnoreCase(destination)) {

                        localDomainDependencies.computeIfAbsent(destination, value -> new HashMap<>());

                        var children = localDomainDependencies.get(destination);

                        children.computeIfAbsent(level.getName(), value -> new TreeSet<>()).add(getHashCode(query.getString("dependency.parent")));
                    }
                }
            }
        } else {

            LOGGER.info(String.format("level FOUR does not contain %s ", query.getString("dependency.dependent.field")));
        }

    }

    /**
     * Empties the level's set in place and keeps its key, so the level stays present with no
     * members. A null entry or a missing level changes nothing.
     */
    private void clear(Byte level, Map<Byte, Set<Integer>> entry) {

        if (entry != null && entry.get(level) != null) {

            entry.get(level).clear();

            dirty = true;

        }
    }

    /**
     * Removes target and every sub-entry target + "_|@#|_" + member. For SIX members, it also
     * removes target from the member's MINUS_ONE parents and drops the member when nothing is
     * left. Does nothing when target is absent.
     */
    private void remove(final Map<String, Map<Byte, Set<Integer>>> entry, final String target) {

        if (entry.get(target) != null) {

            for (var children : entry.get(target).entrySet()) {

                for (int hashCode : children.getValue()) {

                    // Runs for every member of every level, so sub-entries of all levels are
                    // dropped.
                    entry.remove(target + "_|@#|_" + objectsByHashCode.get(hashCode));

                    if (children.getKey().equals(DependencyLevel.SIX.getName())) {

                        var dependent = objectsByHashCode.get(hashCode);

                        if (entry.get(dependent) != null && entry.get(dependent).containsKey(DependencyLevel.MINUS_ONE.getName())) {

                            var iterator = entry.get(dependent).get(DependencyLevel.MINUS_ONE.getName()).iterator();

                            while (iterator.hasNext()) {

                                var parent = objectsByHashCode.get(iterator.next());

                                // Parents are compared by name ignoring case, and iterator.remove
                                // deletes from the set safely while it is being iterated.
                                if (parent.equalsIgnoreCase(target)) {

                                    iterator.remove();
                                }
                            }

                            // Drops the member when this was its last link; the null check above
                            // guarantees clear() finds it.
                            clear(dependent, entry);
                        }
                    }
                }
            }

            // Target itself is removed last, after its level sets have been walked.
            dirty = true;

            entry.remove(target);
        }

    }

    /**
     * Assigns ids to names: the first call for a name assigns the next counter value, and later
     * calls return that same id. A null key returns 0 without being stored.
     */
    public int getHashCode(String key) {

        if (key != null) {

            // Every lookup assigns an id, so checking a name that was never linked still gives it
            // an id.
            objectHashCodes.computeIfAbsent(key, hashKey -> hashCode++);

            // Refreshes the reverse mapping on every call; the pair stays consistent because each
            // name receives its id only once.
            objectsByHashCode.put(objectHashCodes.get(key), key);

            return objectHashCodes.get(key);
        }

        return 0;
    }

}
