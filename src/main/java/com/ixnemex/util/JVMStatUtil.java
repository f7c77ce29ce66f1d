/*
 * Samples the JVM's garbage collector, thread and memory figures through the platform MBean server
 * on a fixed timer and sends them over the Vert.x event bus. start schedules one periodic task and
 * completes its promise at once, so the first sample comes one period after deployment. Each tick
 * fills objects shared across ticks, one JSON object per collector in an array plus one flat
 * object for thread and memory counters. It wraps them under "health.stats", sends them, then
 * clears them so the next tick starts empty. The public constants are the keys written into those
 * objects.
 */
package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

public class JVMStatUtil extends AbstractVerticle {

    /**
     * Keys for each per-collector object; the constants below are keys of the flat thread and
     * memory object.
     */
    public static final String JVM_GC_COLLECTIONS = "jvm.gc.collections";
    public static final String JVM_GC_NAME = "jvm.gc.name";
    public static final String JVM_THREADS = "jvm.threads";
    public static final String JVM_GC_COLLECTION_TIME_MS = "jvm.gc.collection.time.ms";
    public static final String JVM_PEAK_THREADS = "jvm.peak.threads";
    public static final String JVM_DAEMON_THREADS = "jvm.daemon.threads";

    public final static String JVM_HEAP_MEMORY_COMMITTED_BYTES = "jvm.heap.memory.committed.bytes";
    public final static String JVM_HEAP_MEMORY_USED_BYTES = "jvm.heap.memory.used.bytes";
    public final static String JVM_HEAP_MEMORY_MAX_BYTES = "jvm.heap.memory.max.bytes";
    public final static String JVM_HEAP_MEMORY_INIT_BYTES = "jvm.heap.memory.init.bytes";

    public static final String JVM_NON_HEAP_MEMORY_COMMITTED_BYTES = "jvm.non.heap.memory.committed.bytes";
    public static final String JVM_NON_HEAP_MEMORY_USED_BYTES = "jvm.non.heap.memory.used.bytes";
    public static final String JVM_NON_HEAP_MEMORY_INIT_BYTES = "jvm.non.heap.memory.init.bytes";

    private static final Logger LOGGER = new Logger(JVMStatUtil.class, "util", "JVM Stat Util");

    @Override
    public void start(Promise<Void> startPromise) throws Exception {

        // Created once and reused by every tick; only the clears at the end of a tick stop
        // readings from piling up.
        final var jvmStats = new JsonObject();

        final var result = new JsonObject();

        // Receives one entry per collector each tick, for example two on a JVM running separate
        // young and old generation collectors.
        final var garbageCollections = new JsonArray();

        var mBeanServer = ManagementFactory.getPlatformMBeanServer();

        var gcAttributes = new String[]{"Name", "CollectionCount", "CollectionTime"};

        // Configured seconds become milliseconds for the timer; for example, 30 gives 30000.
        vertx.setPeriodic(TimeUnit.SECONDS.toMillis(MotadataConfigUtil.getJVMStatPollTimerSeconds()), instance -> {

            try {

                if (mBeanServer != null) {

                    var beans = ManagementFactory.getGarbageCollectorMXBeans();

                    for (final var bean : beans) {

                        final var garbageCollection = new JsonObject();

                        // Attributes are read by MBean name through the server; a missing or null
                        // attribute just leaves its key out of that collector's object.
                        var objectName = new ObjectName("java.lang:type=GarbageCollector,name=" + bean.getName());

                        for (Attribute attribute : mBeanServer.getAttributes(objectName, gcAttributes).asList()) {

                            if (attribute.getName().equalsIgnoreCase("Name") && attribute.getValue() != null) {

                                garbageCollection.put(JVMStatUtil.JVM_GC_NAME, attribute.getValue());
                            } else if (attribute.getName().equalsIgnoreCase("CollectionCount") && attribute.getValue() != null) {

                                garbageCollection.put(JVMStatUtil.JVM_GC_COLLECTIONS, attribute.getValue());
                            } else if (attribute.getName().equalsIgnoreCase("CollectionTime") && attribute.getValue() != null) {

                                garbageCollection.put(JVMStatUtil.JVM_GC_COLLECTION_TIME_MS, attribute.getValue());
                            }
                        }

                        garbageCollections.add(garbageCollection);
                    }

                    // Current, peak and daemon thread counts are fetched from the Threading MBean
                    // in a single getAttributes call.
                    var objectName = ObjectName.getInstance("java.lang:type=Threading");

                    String[] threadAttributes = new String[]{"ThreadCount", "PeakThreadCount", "DaemonThreadCount"};

                    for (final var object : mBeanServer.getAttributes(objectName, threadAttributes)) {

                        final var attribute = (Attribute) object;

                        if (attribute.getName().equalsIgnoreCase("ThreadCount") && attribute.getValue() != null) {

                            jvmStats.put(JVMStatUtil.JVM_THREADS, attribute.getValue());
                        } else if (attribute.getName().equalsIgnoreCase("PeakThreadCount") && attribute.getValue() != null) {

                            jvmStats.put(JVMStatUtil.JVM_PEAK_THREADS, attribute.getValue());
                        } else if (attribute.getName().equalsIgnoreCase("DaemonThreadCount") && attribute.getValue() != null) {

                            jvmStats.put(JVMStatUtil.JVM_DAEMON_THREADS, attribute.getValue());
                        }
                    }

                    objectName = ObjectName.getInstance("java.lang:type=Memory");

                    String[] memoryUsageAttributes = new String[]{"HeapMemoryUsage", "NonHeapMemoryUsage"};

                    for (final var object : mBeanServer.getAttributes(objectName, memoryUsageAttributes)) {

                        final var attribute = (Attribute) object;

                        if (attribute.getName().equalsIgnoreCase("HeapMemoryUsage") && attribute.getValue() != null) {

                            // CompositeData returns values in ascending order of item name
                            // (committed, init, max, used), which is why index 0 is committed, 1
                            // init, 2 max and 3 used.
                            final var values = ((CompositeDataSupport) attribute.getValue()).values().toArray();

                            if (values.length > 0)
                                jvmStats.put(JVMStatUtil.JVM_HEAP_MEMORY_COMMITTED_BYTES, values[0]).put(JVMStatUtil.JVM_HEAP_MEMORY_USED_BYTES, values[3]).put(JVMStatUtil.JVM_HEAP_MEMORY_MAX_BYTES, values[2]).put(JVMStatUtil.JVM_HEAP_MEMORY_INIT_BYTES, values[1]);
                        } else if (attribute.getName().equalsIgnoreCase("NonHeapMemoryUsage") && attribute.getValue() != null) {

                            // Non-heap max is not recorded; only committed, used and init are
                            // copied.
                            final var values = ((CompositeDataSupport) attribute.getValue()).values().toArray();

                            if (values.length > 0)
                                jvmStats.put(JVM_NON_HEAP_MEMORY_COMMITTED_BYTES, values[0]).put(JVM_NON_HEAP_MEMORY_USED_BYTES, values[3]).put(JVM_NON_HEAP_MEMORY_INIT_BYTES, values[1]);
                        }
                    }

                    // The trace record carries the same figures as the event and is built only
                    // when trace logging is on.
                    if (CommonUtil.traceEnabled()) {

                        LOGGER.trace(new JsonObject().put("event.timestamp", DateTimeUtil.currentSeconds()).put("jvm.gc.stats", garbageCollections).put("jvm.stats", jvmStats).put("event.source", MotadataConfigUtil.getHost()));

                    }

                    // The address is "jvm.stats.response" when this process is bootstrapped as APP
                    // in PRIMARY or STANDALONE installation mode, otherwise "remote". In dev mode
                    // publish delivers to every handler on that address; otherwise send delivers
                    // to a single handler.
                    if (MotadataConfigUtil.devMode()) {

                        vertx.eventBus().publish((Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP && (MotadataConfigUtil.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name()) || MotadataConfigUtil.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name()))) ? "jvm.stats.response" : "remote", new JsonObject().put("event.type", "jvm.stats").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("event.timestamp", DateTimeUtil.currentSeconds()).put("event.source", MotadataConfigUtil.getHost()).put("health.stats", result.put("jvm.gc.stats", garbageCollections).put("jvm.stats", jvmStats)));

                    } else {

                        // Same payload as the dev-mode branch; result is reused, and its two keys
                        // are overwritten on each tick.
                        vertx.eventBus().send((Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP && (MotadataConfigUtil.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name()) || MotadataConfigUtil.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.STANDALONE.name()))) ? "jvm.stats.response" : "remote", new JsonObject().put("event.type", "jvm.stats").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()).put("event.timestamp", DateTimeUtil.currentSeconds()).put("event.source", MotadataConfigUtil.getHost()).put("health.stats", result.put("jvm.gc.stats", garbageCollections).put("jvm.stats", jvmStats)));

                    }

                    // Must come after sending; without these clears the collector array would gain
                    // another entry per collector on every tick.
                    jvmStats.clear();

                    garbageCollections.clear();

                }
            } catch (Exception exception) {

                // An error in one tick is logged, and the timer stays scheduled for later ticks.
                LOGGER.error(exception);
            }

        });

        // Completes before any sample is taken, so sampling errors never fail deployment.
        startPromise.complete();
    }

    @Override
    public void stop(Promise<Void> stopPromise) throws Exception {

        // Since the parent completes the promise, the tryComplete that follows returns false
        // instead of throwing as complete would.
        super.stop(stopPromise);

        // the parent call already completes the promise
        stopPromise.tryComplete();
    }
}
