package com.ixnemex;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.ixnemex.agent.AgentEventProcessor;
import com.ixnemex.agent.MetricAgentEventProcessor;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.cache.AvailabilityCacheService;
import com.ixnemex.cache.CacheService;
import com.ixnemex.cache.ConfigCacheService;
import com.ixnemex.cache.PolicyCacheService;
import com.ixnemex.compliance.ComplianceDBService;
import com.ixnemex.compliance.ComplianceManager;
import com.ixnemex.compliance.ComplianceRuleEngine;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.config.ConfigManager;
import com.ixnemex.config.ConfigResponseProcessor;
import com.ixnemex.config.ConfigUpgradeManager;
import com.ixnemex.db.ConfigDBService;
import com.ixnemex.flow.FlowListener;
import com.ixnemex.flow.FlowProcessor;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.log.LogProcessor;
import com.ixnemex.log.TCPLogListener;
import com.ixnemex.log.UDPLogListener;
import com.ixnemex.nms.DiscoveryEngine;
import com.ixnemex.nms.MetricEnricher;
import com.ixnemex.nms.MetricPoller;
import com.ixnemex.nms.MetricScheduler;
import com.ixnemex.nms.ObjectManager;
import com.ixnemex.nms.ObjectStatusCalculator;
import com.ixnemex.nms.RediscoverEngine;
import com.ixnemex.nms.ResponseProcessor;
import com.ixnemex.nms.SNMPTrapProcessor;
import com.ixnemex.nms.TopologyEngine;
import com.ixnemex.patch.Patch;
import com.ixnemex.patch.Patch8010;
import com.ixnemex.patch.Patch8011;
import com.ixnemex.patch.Patch8012;
import com.ixnemex.patch.Patch8013;
import com.ixnemex.patch.Patch8014;
import com.ixnemex.patch.Patch8015;
import com.ixnemex.patch.Patch8016;
import com.ixnemex.patch.Patch8017;
import com.ixnemex.patch.Patch802;
import com.ixnemex.patch.Patch804;
import com.ixnemex.patch.Patch806;
import com.ixnemex.patch.Patch807;
import com.ixnemex.patch.Patch808;
import com.ixnemex.patch.Patch809;
import com.ixnemex.plugin.PluginEngine;
import com.ixnemex.policy.MetricPolicyInspector;
import com.ixnemex.policy.MetricPolicyTriggerDurationCalculator;
import com.ixnemex.store.AbstractCacheStore;
import com.ixnemex.store.AbstractConfigStore;
import com.ixnemex.store.LicenseCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.GeoDBUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.WebClientUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.jackson.DatabindCodec;
import io.vertx.ext.dropwizard.DropwizardMetricsOptions;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.LogManager;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.zeromq.ZMQ;

public class Bootstrap {

    private static final Logger LOGGER = new Logger(Bootstrap.class, "system", "Bootstrap");

    private static final Vertx VERTX = Vertx.vertx(new VertxOptions().
            setEventLoopPoolSize(MotadataConfigUtil.getEventLoopWorkers()).
            setWorkerPoolSize(MotadataConfigUtil.getHelperWorkers()).
            setInternalBlockingPoolSize(MotadataConfigUtil.getInternalHelperWorkers()).
            setMaxWorkerExecuteTime(Duration.ofSeconds(600).
                    toNanos()).
            setWarningExceptionTime(Duration.ofSeconds(600).
                    toNanos()).
            setMetricsOptions(new DropwizardMetricsOptions().
                    setEnabled(true).
                    setJmxEnabled(true)));

    private static final ZMQ.Context CONTEXT = ZMQ.context(MotadataConfigUtil.getIOWorkers());

    private static final Map<String, String> deployedVerticles = new ConcurrentHashMap<>();

    private static final List<String> patches = List.of(Patch802.class.getName(), Patch804.class.getName(), Patch806.class.getName(), Patch807.class.getName(), Patch808.class.getName(), Patch809.class.getName(), Patch8010.class.getName(), Patch8011.class.getName(), Patch8012.class.getName(), Patch8013.class.getName(), Patch8014.class.getName(), Patch8015.class.getName(), Patch8016.class.getName(), Patch8017.class.getName());

    private static final Set<AbstractConfigStore.ConfigStore> PASSOVER_CONFIG_STORES = Set.of(AbstractConfigStore.ConfigStore.METRIC);

    private static final Set<AbstractCacheStore.CacheStore> PASSOVER_CACHE_STORES = Set.of(AbstractCacheStore.CacheStore.OBJECT_MANAGER, AbstractCacheStore.CacheStore.TAG, AbstractCacheStore.CacheStore.METRIC_POLICY_FLAP_DURATION);

    private static final AtomicBoolean stopped = new AtomicBoolean(false);

    public static ConfigDBService configDBService;

    public static ComplianceDBService complianceDBService;

    public static CacheService cacheService;

    public static ConfigCacheService configCacheService;

    public static PolicyCacheService policyCacheService;

    public static AvailabilityCacheService availabilityCacheService;

    private static String registrationId;

    private static GlobalConstants.BootstrapType bootstrapType;

    private static boolean syncDone;

    private static String installationMode;

    static {

        try {

            bootstrapType = GlobalConstants.BootstrapType.MANAGER;

            File file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config");

            if (!file.exists()) {

                file.mkdir();
            }

            file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "cache-files");

            if (!file.exists()) {

                file.mkdir();
            }

            file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads");

            if (!file.exists()) {

                file.mkdir();
            }

            file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + "reports");

            if (!file.exists()) {

                file.mkdir();
            }

            file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "downloads");

            if (!file.exists()) {

                file.mkdir();
            }

            file = new File(ConfigConstants.CONFIG_MANAGEMENT_DEFAULT_DIR);

            if (!file.exists()) {

                file.mkdir();

                CommonUtil.setFilePermissions(file, "rwxrwxrwx");
            }

            file = new File(ConfigConstants.CONFIG_FIRMWARE_DEFAULT_DIR);

            if (!file.exists()) {

                file.mkdir();

                CommonUtil.setFilePermissions(file, "rwxrwxrwx");
            }
        } catch (Exception exception) {

            LOGGER.error(exception);

            System.exit(0);
        }
    }

    public static ConfigDBService configDBService() {

        return configDBService;
    }

    public static ComplianceDBService complianceDBService() {

        return complianceDBService;
    }

    public static CacheService cacheService() {

        return cacheService;
    }

    public static ConfigCacheService configCacheService() {

        return configCacheService;
    }

    public static PolicyCacheService policyCacheService() {

        return policyCacheService;
    }

    public static AvailabilityCacheService availabilityCacheService() {

        return availabilityCacheService;
    }

    public static ZMQ.Context zcontext() {

        return CONTEXT;
    }

    public static Map<String, String> getDeployedVerticles() {

        return deployedVerticles;
    }

    public static GlobalConstants.BootstrapType bootstrapType() {

        return bootstrapType;
    }

    public static String getInstallationMode() {

        return installationMode;
    }

    public static boolean syncDone() {

        return syncDone;
    }

    public static void setSyncDone(final boolean isSyncDone) {

        syncDone = isSyncDone;
    }

    public static String getRegistrationId() {

        return registrationId;
    }

    public static void setRegistrationId(final String value) {

        registrationId = value;
    }

    public static Vertx vertx() {

        return VERTX;
    }

    public static void main(final String[] args) {

        try {

            if (args.length > 0 && args[0] != null && !args[0].isEmpty()) {

                bootstrapType = GlobalConstants.BootstrapType.valueOf(CommonUtil.getString(args[0]).
                        toUpperCase());
            }

            LOGGER.info(String.format("motadata initialization started %s...", bootstrapType.name()));

            DatabindCodec.mapper().getFactory().setStreamReadConstraints(StreamReadConstraints.builder().
                    maxNameLength(100000).
                    build());

            LogManager.getLogManager().
                    reset();

            MotadataConfigUtil.loadConfigs(new JsonObject(Files.readString(new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "motadata.json").
                    toPath(), StandardCharsets.UTF_8)));

            installationMode = MotadataConfigUtil.getInstallationMode();

            LOGGER.info(String.format("starting %s with mode %s ", bootstrapType, installationMode));

            deleteMetricAgentCacheFiles();

            if (MotadataConfigUtil.loadArtifactVersions()) {

                if (!verifiedJavaAgent()) {

                    switch (bootstrapType) {

                        case MANAGER -> new BootstrapManager().start();

                        case OBSERVER -> new BootstrapObserver().start();

                        case APP -> {

                            Bootstrap.configDBService = ConfigDBService.createProxy(vertx(), "config.db.service");

                            switch (GlobalConstants.InstallationMode.valueOf(installationMode)) {

                                case STANDALONE -> {

                                    startCacheServices();

                                    new BootstrapStandalone().start();
                                }

                                case PRIMARY -> {

                                    startCacheServices();

                                    new BootstrapPrimary().start();
                                }

                                case SECONDARY -> new BootstrapSecondary().start();

                                case FAILOVER -> new BootstrapFailover().start();

                                default -> {
                                }
                            }
                        }

                        case AGENT -> new BootstrapAgent().start();

                        case COLLECTOR -> new BootstrapCollector().start();

                        case EVENT_COLLECTOR -> new BootstrapEventCollector().start();

                        case EVENT_PROCESSOR -> new BootstrapEventProcessor().start();

                        case FLOW_COLLECTOR -> new BootstrapFlowCollector().start();

                        default -> stop("Invalid bootstrap type");
                    }

                    Runtime.getRuntime().
                            addShutdownHook(new Thread(() -> {

                                if (bootstrapType.name().equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name()) && (installationMode.equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.
                                        name()) || installationMode.equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.
                                        name()))) {

                                    LOGGER.info(String.format("deattaching vip when stop signal received ... for bootstrap type %s ", bootstrapType.name()));

                                    HAConstants.switchOverIP(HAConstants.HASyncOperation.DETACH.getName());
                                }

                                LOGGER.info("Shutdown request received...");

                                final var latch = new CountDownLatch(1);

                                stop(true, null, false).
                                        onComplete(result -> latch.countDown());

                                try {

                                    latch.await(CommonUtil.getShutdownHookTimeoutSeconds(), TimeUnit.SECONDS);

                                    LOGGER.info("Shutdown Successful!");

                                } catch (final Exception exception) {

                                    LOGGER.error(exception);
                                }

                            }));

                } else {

                    stop("motadata could not start...please remove agent or disable java instrumentation....");
                }

            } else {

                stop("motadata could not start... Invalid version file");
            }

        } catch (Exception exception) {

            stop(exception);
        }
    }

    private static void startCacheServices() {

        cacheService = CacheService.createProxy(vertx(), "cache.service");

        availabilityCacheService = AvailabilityCacheService.createProxy(vertx(), "availability.cache.service");

        configCacheService = ConfigCacheService.createProxy(vertx(), "config.cache.service");

        policyCacheService = PolicyCacheService.createProxy(vertx(), "policy.cache.service");
    }

    public static void initComplianceDBService() {

        complianceDBService = ComplianceDBService.createProxy(vertx(), "compliance.db.service");
    }

    public static Future<Void> startEngine(final AbstractVerticle verticle, final String verticleID, final GlobalConstants.BootstrapType bootstrapType) {

        final var promise = Promise.<Void>promise();

        try {
            if (bootstrapType != null && bootstrapType == bootstrapType()) {

                promise.complete();

            } else {

                // the id is held from the start of the deployment: a second start of the same engine meanwhile (two config.init
                // taken at once by a node started before its APP) finds it there
                if (deployedVerticles.putIfAbsent(verticleID, "") == null) {

                    VERTX.deployVerticle(verticle, result -> {

                        if (result.succeeded()) {

                            deployedVerticles.put(verticleID, result.result());

                            LOGGER.info(String.format("%s started successfully...", verticleID));

                            promise.complete();

                        } else {
                            deployedVerticles.remove(verticleID);

                            LOGGER.fatal(String.format("failed to start %s...", verticleID));

                            promise.fail(result.cause());
                        }
                    });

                }

                else {

                    LOGGER.info(String.format("%s is already deployed...", verticleID));
                    promise.complete();
                }
            }

        }
         catch (Exception exception) {

            LOGGER.error(exception);

            promise.fail(exception.getCause());
        }

        return promise.future();
    }

    public static Future<Void> startWorkerEngine(final AbstractVerticle verticle, final String verticleID, final GlobalConstants.BootstrapType bootstrapType) {

        final var promise = Promise.<Void>promise();

        try {
            if (bootstrapType != null && bootstrapType == bootstrapType()) {

                promise.complete();

            } else {

                // held from the start of the deployment, as in startEngine
                if (deployedVerticles.putIfAbsent(verticleID, "") == null) {

                    VERTX.deployVerticle(verticle, new DeploymentOptions().setThreadingModel(ThreadingModel.WORKER).setWorkerPoolSize(1).setWorkerPoolName("wp." + verticleID), result -> {

                        if (result.succeeded()) {

                            deployedVerticles.put(verticleID, result.result());

                            LOGGER.info(String.format("%s started successfully...", verticleID));

                            promise.complete();

                        } else {
                            deployedVerticles.remove(verticleID);

                            LOGGER.fatal(String.format("failed to start %s...", verticleID));

                            promise.fail(result.cause());
                        }
                    });

                }

                else {

                    LOGGER.info(String.format("%s is already deployed...", verticleID));
                    promise.complete();
                }
            }

        }
         catch (Exception exception) {

            LOGGER.error(exception);

            promise.fail(exception.getCause());
        }

        return promise.future();
    }


    public static Future<Void> startEngine(final AbstractVerticle verticle, final String verticleID, final GlobalConstants.BootstrapType bootstrapType, final String eventType) {

        final var promise = Promise.<Void>promise();

        try {

            if (bootstrapType != null && bootstrapType == bootstrapType()) {

                promise.complete();
            } else {

                if (!deployedVerticles.containsKey(verticleID)) {

                    VERTX.deployVerticle(verticle, new DeploymentOptions().setConfig(new JsonObject().put("event.type", eventType)), result -> {

                        if (result.succeeded()) {


                            deployedVerticles.put(verticleID, result.result());

                            LOGGER.info(String.format("%s started successfully...", verticleID));

                            promise.complete();

                        } else {
                            LOGGER.fatal(String.format("failed to start %s...", verticleID));

                            promise.fail(result.cause());
                        }
                    });

                } else {

                    LOGGER.info(String.format("%s is already deployed...", verticleID));
                    promise.complete();
                }
            }

        } catch (Exception exception) {

            LOGGER.error(exception);

            promise.fail(exception.getCause());
        }

        return promise.future();
    }

    public static void logSystemConfig() {

        final var configs = new StringBuilder();

        try {

            LOGGER.info("logging system config to check memory/os/cpu details...");

            final var platformMBeanServer = ManagementFactory.getPlatformMBeanServer();

            configs.append("System Configurations: ").
                    append(GlobalConstants.NEW_LINE);

            if (platformMBeanServer != null) {

                final var objectName = ObjectName.getInstance("java.lang:type=OperatingSystem");

                final var attributes = platformMBeanServer.getAttributes(objectName, new String[]{"Name", "Arch", "AvailableProcessors", "CommittedVirtualMemorySize", "FreePhysicalMemorySize", "FreeSwapSpaceSize", "MaxFileDescriptorCount", "OpenFileDescriptorCount", "ProcessCpuLoad", "ProcessCpuTime", "SystemCpuLoad", "SystemLoadAverage", "TotalSwapSpaceSize", "TotalPhysicalMemorySize", "Version"});

                if (attributes != null && !attributes.isEmpty()) {

                    attributes.forEach(object -> {

                        final var attribute = (Attribute) object;

                        configs.append(attribute.getName().
                                trim()).
                                append(": ").
                                append(attribute.getValue());

                        configs.append(GlobalConstants.NEW_LINE);
                    });
                }
            }

            LOGGER.info(configs.toString());

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    public static Future<Void> initStores() {

        final var promise = Promise.<Void>promise();

        final var futures = new ArrayList<Future<Void>>();

        for (final var configStore : AbstractConfigStore.ConfigStore.values()) {

            try {
                final var store = AbstractConfigStore.getConfigStore(configStore);

                if (!PASSOVER_CONFIG_STORES.contains(configStore) && store != null) {

                    futures.add(store.initStore());
                }
            } catch (Exception exception) {

                LOGGER.error(exception);
            }
        }

        for (final var cacheStore : AbstractCacheStore.CacheStore.values()) {

            try {

                final var store = AbstractCacheStore.getCacheStore(cacheStore);

                if (!PASSOVER_CACHE_STORES.contains(cacheStore) && store != null) {

                    futures.add(store.initStore());
                }
            } catch (Exception exception) {

                LOGGER.error(exception);
            }
        }

        Future.join(futures).
                onComplete(result -> {

                    if (result.succeeded()) {

                        // the license store outcome is ignored; startup continues either way
                        LicenseCacheStore.getStore().
                                initStore().
                                onComplete(asyncResult -> promise.complete());

                    } else {

                        stop(result.cause());
                    }

                });

        return promise.future();
    }


    public static Future<Void> stop(final boolean isForcefully, final JsonArray passOver, final boolean isExit) {

        final var promise = Promise.<Void>promise();

        try {

            if (isForcefully) {

                PortUtil.close();

                WebClientUtil.close();

                WebClientUtil.closeProxy();

                GeoDBUtil.close();
            }

            JobScheduler.shutdownJobScheduler();

            if (bootstrapType() == GlobalConstants.BootstrapType.APP) {

                LicenseUtil.writeLicenseUsage();

                final var asyncFutures = new ArrayList<Future<Void>>();

                for (final var dependencyType : AIOpsConstants.DependencyType.values()) {

                    final var future = Promise.<Void>promise();

                    asyncFutures.add(future.future());

                    writeDependencies(dependencyType).onComplete(result -> future.complete());
                }

                asyncFutures.add(writeCorrelatedResources());

                Future.join(asyncFutures).onComplete(result -> {

                    final var futures = new ArrayList<Future<Void>>();

                    deployedVerticles.keySet().stream().filter(verticleId -> passOver == null || !passOver.contains(verticleId)).forEach(verticleId -> futures.add(undeployVerticle(verticleId)));

                    Future.join(futures).onComplete(asyncResult -> {

                        final var asyncFuture = Promise.<Void>promise();

                        if (bootstrapType == GlobalConstants.BootstrapType.APP) {

                            configDBService.close(closeResult -> asyncFuture.tryComplete());

                            if(complianceDBService != null){

                                complianceDBService.close(closeResult -> asyncFuture.tryComplete());
                            }

                        } else {

                            asyncFuture.complete();
                        }

                        asyncFuture.future().onComplete(response -> {

                            stopped.set(true);

                            if (isForcefully) {

                                VERTX.close();

                                CONTEXT.close();

                                promise.complete();

                                if (isExit) {

                                    LOGGER.info("motadata stopped forcefully...");

                                    System.exit(0);
                                }

                            } else {

                                promise.complete();
                            }

                        });
                    });

                });

            } else {

                final var futures = new ArrayList<Future<Void>>();

                deployedVerticles.keySet().stream().filter(verticleId -> passOver == null || !passOver.contains(verticleId)).forEach(verticleId -> futures.add(undeployVerticle(verticleId)));

                Future.join(futures).onComplete(result -> {

                    stopped.set(true);

                    if (isForcefully) {

                        VERTX.close();

                        CONTEXT.close();

                        promise.complete();

                        if (isExit) {

                            LOGGER.info("motadata stopped forcefully...");

                            System.exit(0);
                        }

                    } else {

                        promise.complete();
                    }
                });
            }

        }


        catch (Exception exception) {

            LOGGER.error(exception);

            if (!promise.future().isComplete()) {

                promise.fail(exception);
            }
        }

        return promise.future();
    }

    public static void stop(final Throwable cause) {

        LOGGER.fatal("failed to start core engine (s)...aborting motadata boot process...");

        LOGGER.error(cause);

        stop(true, null, true);
    }

    public static void stop(final String message) {

        LOGGER.fatal("failed to start core engine (s)...aborting motadata boot process...");

        LOGGER.warn(message);

        stop(true, null, true);
    }

    public static Future<Void> writeCorrelatedResources() {

        final var promise = Promise.<Void>promise();

        vertx().eventBus().
                request("availability.correlation.write", null, new DeliveryOptions().
                        setSendTimeout(600000), reply -> promise.complete());

        return promise.future();
    }

    public static Future<Void> writeDependencies(final AIOpsConstants.DependencyType dependencyType) {

        final var promise = Promise.<Void>promise();

        vertx().eventBus().
                request("dependency." + dependencyType.getName() + ".write", null, new DeliveryOptions().
                        setSendTimeout(600000), reply -> promise.complete());

        return promise.future();
    }

    public static boolean verifiedJavaAgent() {

        var javaAgentAttached = false;

        final var runtimeMXBean = ManagementFactory.getRuntimeMXBean();

        final var runtimeArgs = runtimeMXBean.getInputArguments();

        if (runtimeArgs != null && !runtimeArgs.isEmpty()) {

            for (final var runtimeArg : runtimeArgs) {

                if (runtimeArg.contains("-javaagent:")) {

                    /* Breaking as soon as we find java instrumentation..now no need to loop whole java arg list */

                    break;
                }
            }
        }

        return javaAgentAttached;
    }

    public static Future<Void> undeployLicensedVerticle() {

        final var futures = new ArrayList<Future<Void>>();

        if (LicenseUtil.MONITORING_ENABLED.get()) {

            final var promise = Promise.<Void>promise();

            futures.add(promise.future());

            undeployVerticle(AgentEventProcessor.class.getSimpleName()).compose(handler -> undeployVerticle(SNMPTrapProcessor.class.getSimpleName())).compose(handler -> undeployVerticle(ObjectManager.class.getSimpleName())).compose(handler -> undeployVerticle(ObjectStatusCalculator.class.getSimpleName())).compose(handler -> undeployVerticle(MetricEnricher.class.getSimpleName())).compose(handler -> undeployVerticle(ResponseProcessor.class.getSimpleName())).compose(handler -> undeployVerticle(MetricAgentEventProcessor.class.getSimpleName())).compose(handler -> undeployVerticle(DiscoveryEngine.class.getSimpleName())).compose(handler -> undeployVerticle(TopologyEngine.class.getSimpleName())).compose(handler -> undeployVerticle(RediscoverEngine.class.getSimpleName())).compose(handler -> undeployVerticle(PluginEngine.class.getSimpleName())).compose(handler -> undeployVerticle(MetricPoller.class.getSimpleName())).compose(handler -> undeployVerticle(MetricScheduler.class.getSimpleName())).compose(handler -> undeployVerticle(MetricPolicyInspector.class.getSimpleName())).compose(handler -> undeployVerticle(MetricPolicyTriggerDurationCalculator.class.getSimpleName())).compose(handler -> undeployVerticle("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName())).onComplete(result -> {

                if (result.failed()) {

                    LOGGER.error(result.cause());

                    promise.fail(result.cause());

                } else {

                    LOGGER.debug("Motadata engine undeployed successfully..!!");

                    promise.complete();
                }

            });
        }

        if (LicenseUtil.CONFIG_MANAGEMENT_ENABLED.get()) {

            final var promise = Promise.<Void>promise();

            futures.add(promise.future());

            undeployVerticle(ConfigManager.class.getSimpleName()).compose(handler -> undeployVerticle(ConfigResponseProcessor.class.getSimpleName())).compose(handler -> undeployVerticle(ConfigUpgradeManager.class.getSimpleName())).onComplete(result -> {

                if (result.failed()) {

                    LOGGER.error(result.cause());

                    promise.fail(result.cause());

                } else {

                    LOGGER.info("Motadata Config engine un-deployed successfully..!!");

                    promise.complete();
                }
            });
        }

        if (LicenseUtil.LOG_ENABLED.get()) {

            final var promise = Promise.<Void>promise();

            futures.add(promise.future());

            undeployVerticle(LogProcessor.class.getSimpleName()).compose(handler -> undeployVerticle(LogProcessor.class.getSimpleName())).compose(handler -> undeployVerticle(TCPLogListener.class.getSimpleName())).compose(handler -> undeployVerticle(UDPLogListener.class.getSimpleName())).onComplete(result -> {

                if (result.failed()) {

                    LOGGER.error(result.cause());

                    promise.fail(result.cause());
                } else {

                    LOGGER.debug("Log engine undeployed successfully..!!");

                    promise.complete();
                }
            });
        }

        if (LicenseUtil.FLOW_ENABLED.get()) {

            final var promise = Promise.<Void>promise();

            futures.add(promise.future());

            undeployVerticle(FlowListener.class.getSimpleName()).compose(handler -> undeployVerticle(FlowProcessor.class.getSimpleName())).onComplete(result -> {

                if (result.failed()) {

                    LOGGER.error(result.cause());

                    promise.fail(result.cause());

                } else {

                    LOGGER.debug("Flow engine undeployed successfully..!!");


                    promise.complete();
                }
            });
        }

        if (LicenseUtil.COMPLIANCE_ENABLED.get()) {

            final var promise = Promise.<Void>promise();

            futures.add(promise.future());

            undeployVerticle(ComplianceManager.class.getSimpleName()).compose(handler -> undeployVerticle(ComplianceRuleEngine.class.getSimpleName())).onComplete(result -> {

                if (result.failed()) {

                    LOGGER.error(result.cause());

                    promise.fail(result.cause());

                } else {

                    LOGGER.info("Motadata Compliance engine un-deployed successfully..!!");

                    promise.complete();
                }
            });
        }

        final var promise = Promise.<Void>promise();

        Future.join(futures).onComplete(result -> {

            if (result.succeeded()) {

                promise.complete();

            } else {

                promise.fail("Could not undeploy, reason" + result.cause().getMessage());
            }

        });

        return promise.future();
    }

    public static Future<Void> undeployVerticle(final String id) {

        final var promise = Promise.<Void>promise();

        if (deployedVerticles.containsKey(id)) {

            VERTX.undeploy(deployedVerticles.remove(id), result -> {

                if (result.succeeded()) {

                    LOGGER.info(id + " undeployed successfully");

                    promise.complete();
                } else {

                    LOGGER.warn(String.format("failed to undeploy %s, reason: %s", id, result.cause().getMessage()));

                    promise.fail(result.cause());
                }
            });

        } else {

            promise.complete();
        }

        return promise.future();
    }

    public static Future<Void> patch(final boolean isNewInstallation) {

        final var promise = Promise.<Void>promise();

        if (!isNewInstallation) {

            executePatches(patches.toArray(), promise, new AtomicInteger(0));

        } else {

            configDBService().getOne("system", result -> {

                if (result.succeeded()) {

                    configDBService().update("system", new JsonObject().put("field", "id").put("value", GlobalConstants.DEFAULT_ID), result.result().put("version", MotadataConfigUtil.getVersion()), "admin", "127.0.0.1", asyncResult -> {

                        if (asyncResult.succeeded()) {

                            promise.complete();

                            LOGGER.info("added a fresh installation version " + MotadataConfigUtil.getVersion());
                        } else {

                            LOGGER.warn(asyncResult.cause());

                            promise.fail(asyncResult.cause());
                        }

                    });
                } else {

                    LOGGER.warn(result.cause());

                    promise.fail(result.cause());
                }
            });
        }

        return promise.future();
    }

    private static void executePatches(final Object[] classes, final Promise<Void> promise, final AtomicInteger index) {

        try {

            if (index.get() >= classes.length) {

                promise.complete();

            } else {

                final var clazz = classes[index.get()];

                try {

                    final var patch = (Patch) Class.forName(clazz.toString()).getDeclaredConstructor().newInstance();

                    configDBService().getOne("system", asyncResult -> {

                        try {

                            if (asyncResult.succeeded()) {

                                final var result = asyncResult.result();

                                final var currentVersion = result.containsKey("version") ? result.getString("version") : "8.0.0";

                                if (MotadataConfigUtil.upgradable(patch.getVersion(), currentVersion)) {

                                    LOGGER.info(String.format("executing patch : %s for current version: %s", clazz, currentVersion));

                                    patch.doPatch().onComplete(response -> {

                                        if (response.succeeded()) {

                                            configDBService().update("system", new JsonObject().put("field", "id").put("value", GlobalConstants.DEFAULT_ID), result.put("version", patch.getVersion()), "admin", "127.0.0.1", updateResult -> {

                                                if (updateResult.succeeded()) {

                                                    index.set(index.incrementAndGet());

                                                    executePatches(classes, promise, index);

                                                } else {

                                                    promise.fail(updateResult.cause());
                                                }
                                            });

                                        } else {

                                            promise.fail("failed to execute patch " + patch.getVersion());
                                        }
                                    });

                                } else {

                                    index.set(index.incrementAndGet());

                                    executePatches(classes, promise, index);
                                }

                            } else {

                                promise.fail(asyncResult.cause());
                            }

                        } catch (Exception exception) {

                            promise.fail(exception.getMessage());

                            LOGGER.error(exception);
                        }
                    });

                } catch (final ClassCastException exception) {

                    LOGGER.error(exception);
                } catch (final Exception exception) {

                    promise.fail(exception.getMessage());

                    LOGGER.error(exception);
                }
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    public static Future<Void> restartVerticle(final Class<? extends AbstractVerticle> clazz) {

        final var promise = Promise.<Void>promise();

        LOGGER.info("hot swapping " + clazz.getSimpleName());

        undeployVerticle(clazz.getSimpleName()).onComplete(result -> {

            try {

                if (result.succeeded()) {

                    LOGGER.info("starting engine " + clazz.getSimpleName());

                    startEngine(clazz.getConstructor().
                            newInstance(), clazz.getSimpleName(), null).
                            onComplete(asyncResult -> {

                                if (asyncResult.succeeded()) {

                                    promise.complete();
                                } else {

                                    promise.fail(asyncResult.cause());
                                }
                            });
                } else {

                    promise.fail(result.cause());
                }

            } catch (final Exception exception) {

                LOGGER.error(exception);

                promise.fail(exception);
            }

        });

        return promise.future();
    }

    private static void deleteMetricAgentCacheFiles() {

        if (!MotadataConfigUtil.getSystemBootstrapType().equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.
                name())) {

            LOGGER.info(String.format("Deleting cache dir for %s Bootstrap type", MotadataConfigUtil.getSystemBootstrapType()));

            FileUtils.deleteQuietly(new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "cache"));
        }
    }
}
