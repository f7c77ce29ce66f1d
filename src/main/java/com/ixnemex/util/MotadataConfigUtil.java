/*
 * Holds process-wide settings in one static JsonObject and exposes them through typed getters that
 * fall back to built-in defaults when a key is absent. The static initializer reads
 * config/motadata.json under the current directory and hands it to loadConfigs, which merges the
 * keys, applies the log level and derives the dev-mode flag; later loadConfigs calls merge more
 * keys over the same object. Most numeric getters clamp a configured value into a fixed range, and
 * many choose their default from the deployment type tier 0 to 3. loadArtifactVersions adds the
 * product version and per-artifact versions from a VERSION file, which getVersion and compatible
 * then read, and upgradable compares dotted version strings part by part as numbers.
 */
package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.config.ConfigConstants;
import com.ixnemex.nms.NMSConstants;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * All members are static, so the settings and version maps below are shared by every caller in the
 * JVM.
 */
public class MotadataConfigUtil {

    private static final Logger LOGGER = new Logger(MotadataConfigUtil.class, "util", "Motadata Config Util");

    /**
     * Single merged settings object; the reference is final but its contents change through
     * loadConfigs merges and the version put in loadArtifactVersions, and getConfigs hands out
     * this same instance.
     */
    private static final JsonObject configs = new JsonObject();

    /**
     * Maps a lowercased artifact name to its dotted version string; filled by loadArtifactVersions
     * and read by compatible.
     */
    private static final JsonObject versions = new JsonObject();
    /**
     * Recomputed on every loadConfigs call from getEnvironmentType; stays false if the startup
     * file cannot be read.
     */
    private static boolean devMode = false;

    static {

        try {

            // Runs once at class initialization, so the first use of any member triggers this
            // read. A missing or malformed file is only logged: loadConfigs is then never called,
            // configs stays empty, every getter returns its default and the log level is not set
            // here.
            loadConfigs(new JsonObject(Files.readString(new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "motadata.json").toPath(), StandardCharsets.UTF_8)));
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    public static boolean devMode() {

        return devMode;
    }

    /**
     * Enabled when the key is absent; any present value other than yes, ignoring case, such as no
     * or true, disables CORS.
     */
    public static boolean corsEnabled() {

        if (configs.containsKey("cors.enabled")) {

            return configs.getString("cors.enabled").equalsIgnoreCase("yes");
        } else {

            return true;
        }
    }

    /**
     * Shallow-merges newConfigs into the shared object, so keys in newConfigs replace existing
     * ones and keys it lacks keep their old values. After the merge it reapplies system.log.level,
     * or the info level when that key is missing, and recomputes devMode. Any exception thrown
     * after the merge is logged, and the merged keys stay in place.
     */
    public static void loadConfigs(final JsonObject newConfigs) {

        try {

            // mergeIn without a depth argument replaces a nested object whole instead of merging
            // into it.
            configs.mergeIn(newConfigs);

            CommonUtil.setLogLevel(configs.containsKey("system.log.level") ? configs.getInteger("system.log.level") : GlobalConstants.LOG_LEVEL_INFO);
            // Runs after the merge so a newly supplied env.type is seen; dev or test, ignoring
            // case, sets devMode, and any other value, including the prod fallback, clears it.
            devMode = getEnvironmentType().equalsIgnoreCase("dev") || getEnvironmentType().equalsIgnoreCase("test");
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * No default here: the result is null when system.bootstrap.type is absent.
     */
    public static String getSystemBootstrapType() {

        return configs.getString("system.bootstrap.type");
    }

    /**
     * Loopback is the fallback host for the primary publisher; the secondary subscriber, observer
     * subscriber and observer publisher hosts below return null instead when unset.
     */
    public static String getRemoteEventPublisher() {

        return configs.getString("event.publisher.host", "127.0.0.1");
    }

    public static String getRemoteEventSecondarySubscriber() {

        return configs.getString("event.subscriber.secondary.host", null);
    }

    public static String getRemoteEventObserverSubscriber() {

        return configs.getString("event.subscriber.observer.host", null);
    }

    public static String getRemoteEventObserverPublisher() {

        return configs.getString("event.publisher.observer.host", null);
    }

    /**
     * Returned without any range check; 0 when the key is absent.
     */
    public static int getFlowLogLevel() {

        if (configs.containsKey("flow.log.level")) {

            return configs.getInteger("flow.log.level");
        } else {

            return 0;
        }
    }

    /**
     * The deployment type acts as a size tier for many getters below, whose switch expressions map
     * 0 through 3 to per-tier defaults and treat any other number the same as 0. It is returned
     * unchecked, so a value such as 7 reaches those switches and falls to their default branch.
     */
    public static int getDeploymentType() {

        if (configs.containsKey("deployment.type")) {

            return configs.getInteger("deployment.type");
        } else {

            return 0;
        }
    }

    /**
     * Clamps a configured value into [5, 600]: 1000 becomes 600 and 2 becomes 5, while an absent
     * key gives 100. The batch-size getters after it follow the same pattern with their own
     * bounds.
     */
    public static int getMetricPollerBatchSize() {

        if (configs.containsKey("metric.poller.batch.size")) {

            return Math.max(5, Math.min(configs.getInteger("metric.poller.batch.size"), 600));
        }
        return 100;
    }

    /**
     * Same shape with a ceiling of 500 instead of 600; the rediscovery and plugin probe batch
     * sizes below repeat these bounds exactly.
     */
    public static int getDiscoveryBatchSize() {

        if (configs.containsKey("discovery.batch.size")) {

            return Math.max(5, Math.min(configs.getInteger("discovery.batch.size"), 500));
        }
        return 100;
    }

    public static int getRediscoveryBatchSize() {

        if (configs.containsKey("rediscovery.batch.size")) {

            return Math.max(5, Math.min(configs.getInteger("rediscovery.batch.size"), 500));
        }
        return 100;
    }

    public static int getPluginEngineProbeBatchSize() {

        if (configs.containsKey("plugin.engine.probe.batch.size")) {

            return Math.max(5, Math.min(configs.getInteger("plugin.engine.probe.batch.size"), 500));
        }
        return 100;
    }

    /**
     * Narrower range [2, 100] with default 10, unlike the probe batch size.
     */
    public static int getPluginEnginePingBatchSize() {

        if (configs.containsKey("plugin.engine.ping.batch.size")) {

            return Math.max(2, Math.min(configs.getInteger("plugin.engine.ping.batch.size"), 100));
        }
        return 10;
    }

    /**
     * Clamped to [1, 20], default 5.
     */
    public static int getPluginEnginePingPackets() {

        if (configs.containsKey("plugin.engine.ping.packets")) {

            return Math.max(1, Math.min(configs.getInteger("plugin.engine.ping.packets"), 20));
        }
        return 5;
    }

    /**
     * Each size class has its own key and range, and the ranges meet end to end: small [30, 60],
     * medium [60, 150], large [150, 300], extra large [300, 6000]. Defaults sit at the top of each
     * range except extra large, whose default is 420. Example: a medium value of 200 is cut to
     * 150, and a large value of 100 is raised to 150.
     */
    public static int getMetricPollerBatchTimeoutSeconds(final NMSConstants.MetricTimeoutValueType metricTimeoutValueType) {

        return switch (metricTimeoutValueType) {
            case SMALL -> {
                if (configs.containsKey("metric.poller.small.batch.timeout.seconds"))
                    yield Math.max(30, Math.min(configs.getInteger("metric.poller.small.batch.timeout.seconds"), 60));
                yield 60;
            }
            case MEDIUM -> {
                if (configs.containsKey("metric.poller.medium.batch.timeout.seconds"))
                    yield Math.max(60, Math.min(configs.getInteger("metric.poller.medium.batch.timeout.seconds"), 150));
                yield 150;
            }
            case LARGE -> {
                if (configs.containsKey("metric.poller.large.batch.timeout.seconds"))
                    yield Math.max(150, Math.min(configs.getInteger("metric.poller.large.batch.timeout.seconds"), 300));
                yield 300;
            }
            case EXTRA_LARGE -> {
                if (configs.containsKey("metric.poller.extra.large.batch.timeout.seconds"))
                    yield Math.max(300, Math.min(configs.getInteger("metric.poller.extra.large.batch.timeout.seconds"), 6000));
                yield 420;
            }
        };
    }

    /**
     * Discovery and rediscovery share the 60-second floor and default but differ in ceiling: 300
     * here and 600 for rediscovery and plugin probe batches.
     */
    public static int getDiscoveryBatchTimeoutSeconds() {

        if (configs.containsKey("discovery.batch.timeout.seconds")) {

            return Math.max(60, Math.min(configs.getInteger("discovery.batch.timeout.seconds"), 300));
        }
        return 60;
    }

    public static int getRediscoveryBatchTimeoutSeconds() {

        if (configs.containsKey("rediscovery.batch.timeout.seconds")) {

            return Math.max(60, Math.min(configs.getInteger("rediscovery.batch.timeout.seconds"), 600));
        }
        return 60;
    }

    public static int getPluginEngineProbeBatchTimeoutSeconds() {

        if (configs.containsKey("plugin.engine.probe.batch.timeout.seconds")) {

            return Math.max(60, Math.min(configs.getInteger("plugin.engine.probe.batch.timeout.seconds"), 600));
        }
        return 60;
    }

    /**
     * Clamped to [4, 16]; the default sits at the floor and does not depend on the deployment
     * type.
     */
    public static int getIOWorkers() {

        if (configs.containsKey("io.workers")) {

            return Math.max(4, Math.min(configs.getInteger("io.workers"), 16));
        } else {

            return 4;
        }
    }

    /**
     * An explicit value is clamped to [4, 32]; without it the tier decides, for example deployment
     * type 2 gives 16 and an unknown type such as 7 gives 8.
     */
    public static int getEventLoopWorkers() {

        if (configs.containsKey("eventloop.workers")) {

            return Math.max(4, Math.min(32, configs.getInteger("eventloop.workers")));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 8;
                case 1 -> 12;
                case 2 -> 16;
                case 3 -> 24;
                default -> 8;
            };
        }
    }


    /**
     * Same yes-only rule as corsEnabled: absent means enabled, any other present text means
     * disabled.
     */
    public static boolean httpsEnabled() {

        if (configs.containsKey("https")) {

            return configs.getString("https").equalsIgnoreCase("yes");
        } else {

            return true;
        }
    }

    /**
     * Only APP and MANAGER, matched against their enum names ignoring case, read a port key, with
     * defaults 443 and 8080; any other bootstrap type gets 443 without consulting the config.
     * bootStrapType must not be null because equalsIgnoreCase is called on it.
     */
    public static int getHTTPServerPort(final String bootStrapType) {

        var port = 443;

        if (bootStrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.APP.name())) {

            port = configs.getInteger("http.server.port", 443);
        } else if (bootStrapType.equalsIgnoreCase(GlobalConstants.BootstrapType.MANAGER.name())) {

            port = configs.getInteger("manager.http.server.port", 8080);
        }

        return port;
    }

    public static String getHTTPServerHost() {

        return configs.getString("http.server.host", "localhost");
    }

    /**
     * Clamped to [1, 12]; the tier defaults 2, 4, 8 and 12 reach that ceiling at type 3.
     */
    public static int getHTTPServerInstances() {

        if (configs.containsKey("http.server.instances")) {

            return Math.max(1, Math.min(configs.getInteger("http.server.instances"), 12));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 2;
                case 1 -> 4;
                case 2 -> 8;
                case 3 -> 12;
                default -> 2;
            };
        }
    }

    /**
     * Disabled when the key is absent; the null check guards the equalsIgnoreCase call, and only
     * yes enables logging.
     */
    public static boolean enableHTTPLogging() {

        return configs.getString("http.server.logging") != null && configs.getString("http.server.logging").equalsIgnoreCase("yes");
    }

    /**
     * Network service workers clamp to [2, 20] with default 2; rediscovery workers below use [1,
     * 3] with default 1, and topology workers [2, 10] with default 2.
     */
    public static int getNetworkServiceWorkers() {

        if (configs.containsKey("network.service.workers")) {

            return Math.max(2, Math.min(20, configs.getInteger("network.service.workers")));
        } else {

            return 2;
        }
    }

    public static int getRediscoveryWorkers() {

        if (configs.containsKey("rediscovery.workers")) {

            return Math.max(1, Math.min(3, configs.getInteger("rediscovery.workers")));
        }
        return 1;
    }

    public static int getTopologyWorkers() {

        if (configs.containsKey("topology.workers")) {

            return Math.max(2, Math.min(10, configs.getInteger("topology.workers")));
        }
        return 2;
    }

    /**
     * Floor and default are both 13 and the ceiling 52 is four times that; a configured 10 still
     * yields 13.
     */
    public static int getMetricPollerWorkers() {

        if (configs.containsKey("metric.poller.workers")) {

            return Math.max(13, Math.min(52, configs.getInteger("metric.poller.workers")));
        }
        return 13;
    }

    public static int getPluginEngineWorkers() {

        if (configs.containsKey("plugin.engine.workers")) {

            return Math.max(15, Math.min(60, configs.getInteger("plugin.engine.workers")));
        }
        return 15;
    }

    /**
     * Explicit values clamp to [8, 100]; tier defaults double from 8 up to 64.
     */
    public static int getHelperWorkers() {

        if (configs.containsKey("helper.workers")) {

            return Math.max(8, Math.min(configs.getInteger("helper.workers"), 100));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 8;
                case 1 -> 16;
                case 2 -> 32;
                case 3 -> 64;
                default -> 8;
            };
        }
    }

    /**
     * Range [5, 20] with default 10 in between, independent of the tier.
     */
    public static int getInternalHelperWorkers() {

        if (configs.containsKey("internal.helper.workers")) {

            return Math.max(5, Math.min(configs.getInteger("internal.helper.workers"), 20));
        }
        return 10;
    }

    /**
     * No clamp: any configured integer is returned as is; the default is 1200 seconds, twenty
     * minutes.
     */
    public static int getPollerHealthInspectionTimerSeconds() {

        if (configs.containsKey("poller.health.inspection.timer.seconds")) {

            return configs.getInteger("poller.health.inspection.timer.seconds");
        }
        return 20 * 60;
    }

    /**
     * Unlike most tiered getters, the default shrinks as the tier grows: 6, 5, 4, 4, with unknown
     * types taking 6. Explicit values clamp to [5, 20].
     */
    public static int getMaxPollerWorkers() {

        if (configs.containsKey("metric.poller.max.workers")) {

            return Math.max(5, Math.min(configs.getInteger("metric.poller.max.workers"), 20));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 6;
                case 1 -> 5;
                case 2 -> 4;
                case 3 -> 4;
                default -> 6;
            };
        }
    }

    /**
     * The port depends on Bootstrap.bootstrapType() and, for APP, on the installation mode. The
     * two collector types, the flow collector and the event processor default to 9449; APP
     * defaults to 9444 unless the install is SECONDARY or FAILOVER, where it switches to 9449. Any
     * other bootstrap type gets 9444 and ignores event.publisher.port entirely.
     */
    public static int getEventPublisherPort() {

        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.FLOW_COLLECTOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_PROCESSOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.COLLECTOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR) {

            return configs.getInteger("event.publisher.port", 9449);
        } else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) {

            if (getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) || getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.FAILOVER.name())) {

                return configs.getInteger("event.publisher.port", 9449);
            }
            return configs.getInteger("event.publisher.port", 9444);
        }
        return 9444;
    }

    public static String getRemoteEventSubscriber() {

        return configs.getString("event.subscriber.host", "127.0.0.1");
    }

    /**
     * Mirror of getEventPublisherPort: the same branches apply but 9444 and 9449 trade places, so
     * a primary APP defaults to subscribing on 9449 while a collector defaults to 9444, and other
     * bootstrap types get 9449 regardless of configuration.
     */
    public static int getEventSubscriberPort() {

        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.FLOW_COLLECTOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_PROCESSOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.COLLECTOR ||
                Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR) {

            return configs.getInteger("event.subscriber.port", 9444);
        } else if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) {

            if (getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.SECONDARY.name()) || getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.FAILOVER.name())) {

                return configs.getInteger("event.subscriber.port", 9444);
            }
            return configs.getInteger("event.subscriber.port", 9449);
        }
        return 9449;
    }

    /**
     * Clamped to [2, 5], default 2; getEventPublishers further down uses the same bounds.
     */
    public static int getEventSubscribers() {

        if (configs.containsKey("event.subscribers")) {

            return Math.max(2, Math.min(configs.getInteger("event.subscribers"), 5));
        }
        return 2;
    }

    /**
     * MANAGER defaults its publisher port to 9441 and every other bootstrap type to 9440;
     * getMotadataManagerEventSubscriberPort swaps the pair. A configured value overrides both
     * cases alike.
     */
    public static int getMotadataManagerEventPublisherPort() {

        if (Bootstrap.bootstrapType().equals(GlobalConstants.BootstrapType.MANAGER)) {

            return configs.getInteger("motadata.manager.event.publisher.port", 9441);
        }
        return configs.getInteger("motadata.manager.event.publisher.port", 9440);
    }

    /**
     * Plain port lookup without a range check; the observer subscriber, listener, datastore and AI
     * ports below follow the same present-or-default shape.
     */
    public static int getMotadataObserverEventPublisherPort() {

        if (configs.containsKey("motadata.observer.event.publisher.port")) {

            return configs.getInteger("motadata.observer.event.publisher.port");
        }
        return 9458;
    }

    public static int getMotadataObserverEventSubscriberPort() {

        if (configs.containsKey("motadata.observer.event.subscriber.port")) {

            return configs.getInteger("motadata.observer.event.subscriber.port");
        }
        return 9459;
    }


    /**
     * The UDP log listener, log collector, flow listener and TCP log listener ports accept any
     * configured integer; their defaults are 514, 515, 3306 and 5140.
     */
    public static int getUDPPort() {

        if (configs.containsKey("log.listener.udp.port")) {

            return configs.getInteger("log.listener.udp.port");
        }
        return 514;
    }


    public static int getCollectorUDPPort() {

        if (configs.containsKey("log.collector.udp.port")) {

            return configs.getInteger("log.collector.udp.port");
        }
        return 515;
    }

    public static int getFlowPort() {

        if (configs.containsKey("flow.listener.udp.port")) {

            return configs.getInteger("flow.listener.udp.port");
        }
        return 3306;
    }

    public static int getTCPPort() {

        if (configs.containsKey("log.listener.tcp.port")) {

            return configs.getInteger("log.listener.tcp.port");
        }
        return 5140;
    }

    /**
     * Clamped to [1, 6], default 2.
     */
    public static int getJobWorkers() {

        if (configs.containsKey("job.workers")) {

            return Math.max(1, Math.min(configs.getInteger("job.workers"), 6));
        }
        return 2;
    }

    /**
     * Clamped to [1, 7] days, default 2.
     */
    public static int getLogRetentionDays() {

        if (configs.containsKey("log.retention.days")) {

            return Math.max(1, Math.min(configs.getInteger("log.retention.days"), 7));
        }
        return 2;
    }

    /**
     * Clamped to [1, 4], default 1.
     */
    public static int getTrapDispatchers() {

        if (configs.containsKey("trap.dispatchers")) {

            return Math.max(1, Math.min(configs.getInteger("trap.dispatchers"), 4));
        }
        return 1;
    }

    /**
     * Derived only from the deployment tier, with no key to override it: type 0 gives 1, 1 gives
     * 2, 2 gives 3, 3 gives 5 and any other type 1.
     */
    public static int getWorkers() {

        return switch (getDeploymentType()) {
            case 0 -> 1;
            case 1 -> 2;
            case 2 -> 3;
            case 3 -> 5;
            default -> 1;
        };
    }

    /**
     * Off when the key is absent; only yes, ignoring case, turns it on.
     */
    public static boolean eventLoggingEnabled() {

        return configs.getString("event.logging") != null && configs.getString("event.logging").equalsIgnoreCase("yes");
    }

    /**
     * Unclamped; default 900 seconds, fifteen minutes.
     */
    public static int getLogLevelResetTimerSeconds() {

        if (configs.containsKey("log.level.reset.timer.seconds")) {

            return configs.getInteger("log.level.reset.timer.seconds");
        }
        return 15 * 60;
    }

    /**
     * Explicit values clamp to [1, 10]; tier defaults 2, 4, 6, 8.
     */
    public static int getMetricPolicyWorkers() {

        if (configs.containsKey("metric.policy.workers")) {

            return Math.max(1, Math.min(configs.getInteger("metric.policy.workers"), 10));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 2;
                case 1 -> 4;
                case 2 -> 6;
                case 3 -> 8;
                default -> 2;
            };
        }
    }

    /**
     * Explicit values clamp to [1, 6]; tier defaults 1, 2, 4, 6, so tier 3 sits at the ceiling.
     */
    public static int getAIOpsMetricPolicyWorkers() {

        if (configs.containsKey("aiops.metric.policy.workers")) {

            return Math.max(1, Math.min(configs.getInteger("aiops.metric.policy.workers"), 6));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 1;
                case 1 -> 2;
                case 2 -> 4;
                case 3 -> 6;
                default -> 1;
            };
        }
    }

    /**
     * Explicit values clamp to [1, 16]; tier defaults 1, 2, 4, 8.
     */
    public static int getEventPolicyQualifierWorkers() {

        if (configs.containsKey("event.policy.qualifier.workers")) {

            return Math.max(1, Math.min(configs.getInteger("event.policy.qualifier.workers"), 16));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 1;
                case 1 -> 2;
                case 2 -> 4;
                case 3 -> 8;
                default -> 1;
            };
        }
    }

    /**
     * Explicit values clamp to [2, 16]; tier defaults 2, 4, 8, 12.
     */
    public static int getEventPolicyWorkers() {

        if (configs.containsKey("event.policy.workers")) {

            return Math.max(2, Math.min(configs.getInteger("event.policy.workers"), 16));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 2;
                case 1 -> 4;
                case 2 -> 8;
                case 3 -> 12;
                default -> 2;
            };
        }
    }

    /**
     * This timer and the polling error cleanup, tag rule trigger, policy setup, event policy
     * inspection and log collection timers after it are unclamped and return a configured value as
     * is; their defaults are 10, 10, 120, 60, 10 and 10 seconds.
     */
    public static int getPolicyCleanupTimerSeconds() {

        if (configs.containsKey("policy.cleanup.timer.seconds")) {

            return configs.getInteger("policy.cleanup.timer.seconds");
        }
        return 10;
    }

    public static int getPollingErrorCleanupTimerSeconds() {

        if (configs.containsKey(("polling.error.cleanup.timer.seconds"))) {

            return configs.getInteger("polling.error.cleanup.timer.seconds");
        }
        return 10;
    }

    public static int getTagRuleTriggerTimerSeconds() {

        if (configs.containsKey("tag.rule.trigger.timer.seconds")) {

            return configs.getInteger("tag.rule.trigger.timer.seconds");
        }
        return 120;
    }

    public static int getPolicySetupTimerSeconds() {

        if (configs.containsKey("policy.setup.timer.seconds")) {

            return configs.getInteger("policy.setup.timer.seconds");
        }
        return 60;
    }

    public static int getEventPolicyInspectionTimerSeconds() {

        if (configs.containsKey("event.policy.inspection.timer.seconds")) {

            return configs.getInteger("event.policy.inspection.timer.seconds");
        }
        return 10;
    }

    public static int getLogCollectionTimerSeconds() {

        if (configs.containsKey("log.collection.timer.seconds")) {

            return configs.getInteger("log.collection.timer.seconds");
        }
        return 10;
    }

    /**
     * The default equals the ceiling of 100, so configuration can only lower it; values below 5
     * are raised to 5.
     */
    public static int getEventPolicyTopNGroups() {

        if (configs.containsKey("event.policy.top.groups")) {

            return Math.max(5, Math.min(configs.getInteger("event.policy.top.groups"), 100));
        }
        return 100;
    }

    /**
     * Clamped to [10, 1000000]; default 10000.
     */
    public static int getEventPolicyMaxGroups() {

        if (configs.containsKey("event.policy.groups")) {

            return Math.max(10, Math.min(configs.getInteger("event.policy.groups"), 1000000));
        }
        return 10000;
    }


    /**
     * Unclamped; default 900 seconds.
     */
    public static int getAIOpsPolicyInspectionTimerSeconds() {

        if (configs.containsKey("aiops.policy.inspection.timer.seconds")) {

            return configs.getInteger("aiops.policy.inspection.timer.seconds");
        }
        return 15 * 60;
    }

    /**
     * Explicit values clamp to [2, 24]; tier defaults 2, 6, 12, 16.
     */
    public static int getLogParsers() {

        if (configs.containsKey("log.parsers")) {
            return Math.max(2, Math.min(configs.getInteger("log.parsers"), 24));
        } else {
            return switch (getDeploymentType()) {
                case 0 -> 2;
                case 1 -> 6;
                case 2 -> 12;
                case 3 -> 16;
                default -> 2;
            };
        }
    }

    /**
     * Without an explicit value the count is twice getLogParsers and is not clamped, so it can
     * leave the [4, 32] range applied to explicit values: a configured log.parsers of 24 yields 48
     * builders, while tier 3 with no overrides yields 32.
     */
    public static int getLogPatternBuilders() {

        if (configs.containsKey("log.pattern.builders")) {

            return Math.max(4, Math.min(32, configs.getInteger("log.pattern.builders")));
        }
        return getLogParsers() * 2;
    }

    /**
     * Explicit values clamp to [1, 16]; tier defaults 1, 2, 4, 6.
     */
    public static int getFlowProcessors() {

        if (configs.containsKey("flow.processors")) {

            return Math.max(1, Math.min(configs.getInteger("flow.processors"), 16));
        } else {
            return switch (getDeploymentType()) {
                case 0 -> 1;
                case 1 -> 2;
                case 2 -> 4;
                case 3 -> 6;
                default -> 1;
            };
        }
    }

    /**
     * Clamped to [500000, 2000000]; the default is the floor, so the backlog can only be enlarged.
     */
    public static int getEventBacklogSize() {

        if (configs.containsKey("event.backlog.size")) {

            return Math.max(500000, Math.min(2000000, configs.getInteger("event.backlog.size")));
        }
        return 500000;
    }

    /**
     * Off unless the key is present and equals yes ignoring case; flowEnabled applies the same
     * rule to flow.enabled.
     */
    public static boolean logProcessorEnabled() {

        if (configs.containsKey("log.processor")) {

            return configs.getString("log.processor").equalsIgnoreCase("yes");
        }
        return false;
    }

    public static boolean flowEnabled() {

        if (configs.containsKey("flow.enabled")) {

            return configs.getString("flow.enabled").equalsIgnoreCase("yes");
        }
        return false;
    }

    /**
     * Unclamped ports: log processor defaults to 9443 and the AI request port below to 9451.
     */
    public static int getLogProcessorPort() {

        if (configs.containsKey("log.processor.port")) {

            return configs.getInteger("log.processor.port");
        }
        return 9443;
    }

    public static int getAIRequestPort() {

        if (configs.containsKey("ai.request.port")) {

            return configs.getInteger("ai.request.port");
        }
        return 9451;
    }

    public static int getEventPublishers() {

        if (configs.containsKey("event.publishers")) {

            return Math.max(2, Math.min(configs.getInteger("event.publishers"), 5));
        }
        return 2;
    }

    public static int getDatastoreEventSubscriberPort() {

        if (configs.containsKey("datastore.event.subscriber.port")) {

            return configs.getInteger("datastore.event.subscriber.port");
        }
        return 9456;
    }

    /**
     * Counterpart of getMotadataManagerEventPublisherPort: here MANAGER defaults to 9440 and every
     * other type to 9441.
     */
    public static int getMotadataManagerEventSubscriberPort() {

        if (Bootstrap.bootstrapType().equals(GlobalConstants.BootstrapType.MANAGER)) {

            return configs.getInteger("motadata.manager.event.subscriber.port", 9440);
        }
        return configs.getInteger("motadata.manager.event.subscriber.port", 9441);
    }

    /**
     * Discovery workers clamp to [5, 30] with default 5; availability workers below clamp to [1,
     * 20] with default 2.
     */
    public static int getDiscoveryWorkers() {

        if (configs.containsKey("discovery.workers")) {

            return Math.max(5, Math.min(configs.getInteger("discovery.workers"), 30));
        }
        return 5;
    }

    public static int getAvailabilityWorkers() {

        if (configs.containsKey("availability.workers")) {

            return Math.max(1, Math.min(configs.getInteger("availability.workers"), 20));
        }
        return 2;
    }

    /**
     * Math.min with Integer.MAX_VALUE leaves any int unchanged, so only the 1000-byte floor has an
     * effect; the trap size getter below behaves the same way.
     */
    public static int getMaxLogSizeBytes() {

        if (configs.containsKey("log.max.size.bytes")) {

            return Math.max(1000, Math.min(Integer.MAX_VALUE, configs.getInteger("log.max.size.bytes")));
        }
        return 10000;
    }

    public static int getMaxTrapSizeBytes() {

        if (configs.containsKey("trap.max.size.bytes")) {

            return Math.max(1000, Math.min(Integer.MAX_VALUE, configs.getInteger("trap.max.size.bytes")));
        }
        return 10000;
    }

    /**
     * Hours clamped to [1, 24], default 6.
     */
    public static int getDNSCacheFlushTimerHours() {

        if (configs.containsKey("dns.cache.flush.timer.hours")) {

            return Math.max(1, Math.min(configs.getInteger("dns.cache.flush.timer.hours"), 24));
        }
        return 6;
    }

    /**
     * The default is the 100000 ceiling, so configuration can only reduce it, down to 100.
     */
    public static int getUserNotificationEntries() {

        if (configs.containsKey("user.notification.entries")) {

            return Math.max(100, Math.min(configs.getInteger("user.notification.entries"), 100000));
        }
        return 100000;
    }

    /**
     * Range [5, 100], default 50.
     */
    public static int getTopologyDiscoveryBatchSize() {

        if (configs.containsKey("topology.discovery.batch.size")) {

            return Math.max(5, Math.min(configs.getInteger("topology.discovery.batch.size"), 100));
        }
        return 50;
    }

    /**
     * Declared long but computed in int and widened on return; clamped to [30000, 300000]
     * milliseconds with the ceiling as default. The cache service timeout below uses identical
     * bounds.
     */
    public static long getConfigDBServiceTimeoutMillis() {

        if (configs.containsKey("config.db.service.timeout.millis")) {

            return Math.max(30000, Math.min(configs.getInteger("config.db.service.timeout.millis"), 300000));
        }
        return 300000;
    }

    public static long getCacheServiceTimeoutMillis() {

        if (configs.containsKey("cache.service.timeout.millis")) {

            return Math.max(30000, Math.min(configs.getInteger("cache.service.timeout.millis"), 300000));
        }
        return 300000;
    }

    /**
     * Clamped to [5000, 30000] milliseconds; default 10000.
     */
    public static long getEventAcknowledgeTimeoutMillis() {

        if (configs.containsKey("event.acknowledge.timeout.millis")) {

            return Math.max(5000, Math.min(30000, configs.getInteger("event.acknowledge.timeout.millis")));
        }
        return 10000;
    }

    /**
     * Range [5000, 300000] milliseconds; the default is the floor.
     */
    public static long getStreamingSessionTimeoutMillis() {

        if (configs.containsKey("streaming.session.timeout.millis")) {

            return Math.max(5000, Math.min(300000, configs.getInteger("streaming.session.timeout.millis")));
        }
        return 5000;
    }

    /**
     * Read with getLong and returned without bounds; default 16411.
     */
    public static long getFlowEngineCacheEntries() {

        if (configs.containsKey("flow.engine.cache.entries")) {

            return configs.getLong("flow.engine.cache.entries");
        }
        return 16411L;
    }

    /**
     * Minutes read with getLong and returned without bounds; default 5.
     */
    public static long getFlowEngineAggregationTimerMinutes() {

        if (configs.containsKey("flow.engine.aggregation.timer.minutes")) {

            return configs.getLong("flow.engine.aggregation.timer.minutes");
        }
        return 5L;
    }

    /**
     * Explicit values clamp to [1, 10]; tier defaults 2, 4, 6, 8.
     */
    public static int getMetricEnricherInstances() {

        if (configs.containsKey("metric.enricher.instances")) {

            return Math.max(1, Math.min(configs.getInteger("metric.enricher.instances"), 10));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 2;
                case 1 -> 4;
                case 2 -> 6;
                case 3 -> 8;
                default -> 2;
            };
        }
    }

    /**
     * Explicit values clamp to [1, 8]; tier defaults 1, 2, 4, 8, reaching the ceiling at tier 3.
     */
    public static int getRouterInstances() {

        if (configs.containsKey("router.instances")) {

            return Math.max(1, Math.min(configs.getInteger("router.instances"), 8));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 1;
                case 1 -> 2;
                case 2 -> 4;
                case 3 -> 8;
                default -> 1;
            };
        }
    }

    /**
     * The metric, availability and event datastore worker-instance getters share tier defaults 2,
     * 4, 6, 8 and the floor 2; they differ only in ceiling, 8 for metric and availability and 12
     * for event.
     */
    public static int getMetricDatastoreWorkerInstances() {

        if (configs.containsKey("metric.datastore.worker.instances")) {

            return Math.max(2, Math.min(configs.getInteger("metric.datastore.worker.instances"), 8));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 2;
                case 1 -> 4;
                case 2 -> 6;
                case 3 -> 8;
                default -> 2;
            };
        }
    }
    public static int getAvailabilityDatastoreWorkerInstances() {

        if (configs.containsKey("availability.datastore.worker.instances")) {

            return Math.max(2, Math.min(configs.getInteger("availability.datastore.worker.instances"), 8));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 2;
                case 1 -> 4;
                case 2 -> 6;
                case 3 -> 8;
                default -> 2;
            };
        }
    }
    public static int getEventDatastoreWorkerInstances() {

        if (configs.containsKey("event.datastore.worker.instances")) {

            return Math.max(2, Math.min(configs.getInteger("event.datastore.worker.instances"), 12));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 2;
                case 1 -> 4;
                case 2 -> 6;
                case 3 -> 8;
                default -> 2;
            };
        }
    }

    /**
     * Explicit values clamp to [1, 20]; tier defaults 1, 2, 4, 8.
     */
    public static int getDependencyLocalDomainInstances() {

        if (configs.containsKey("dependency.local.domain.instances")) {

            return Math.max(1, Math.min(configs.getInteger("dependency.local.domain.instances"), 20));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 1;
                case 1 -> 2;
                case 2 -> 4;
                case 3 -> 8;
                default -> 1;
            };
        }
    }

    /**
     * Fixed default of 1 regardless of tier; explicit values clamp to [1, 20].
     */
    public static int getAvailabilityCorrelationEngineInstances() {

        if (configs.containsKey("availability.correlation.engine.instances")) {

            return Math.max(1, Math.min(configs.getInteger("availability.correlation.engine.instances"), 20));
        }
        return 1;
    }

    /**
     * Starts at 2, replaced by a configured value clamped to [1, 20]; that number is returned only
     * when the log or flow license flag is set, otherwise 1 is returned regardless of
     * configuration. Example: a configured 6 with neither flag set gives 1, and with the flow flag
     * set gives 6.
     */
    public static int getDependencyCrossDomainInstances() {

        int instances = 2;

        if (configs.containsKey("dependency.cross.domain.instances")) {

            instances = Math.max(1, Math.min(configs.getInteger("dependency.cross.domain.instances"), 20));
        }
        if (LicenseUtil.LOG_ENABLED.get() || LicenseUtil.FLOW_ENABLED.get()) {
            return instances;
        } else {
            return 1;
        }

    }

    /**
     * Clamped to [30, 3600] and returned as long although the arithmetic is int; default 30.
     */
    public static long getDependencyFlushTimerSeconds() {

        if (configs.containsKey("dependency.flush.timer.seconds")) {

            return Math.max(30, Math.min(3600, configs.getInteger("dependency.flush.timer.seconds")));
        }
        return 30;
    }

    /**
     * The log, flow and event engine stat flush timers share [10, 3600]; log defaults to 60
     * seconds, flow and event engine to 300.
     */
    public static int getLogStatFlushTimerSeconds() {

        if (configs.containsKey("log.stat.flush.timer.seconds")) {

            return Math.max(10, Math.min(3600, configs.getInteger("log.stat.flush.timer.seconds")));
        }
        return 1 * 60;
    }

    public static int getFlowStatFlushTimerSeconds() {

        if (configs.containsKey("flow.stat.flush.timer.seconds")) {

            return Math.max(10, Math.min(3600, configs.getInteger("flow.stat.flush.timer.seconds")));
        }
        return 5 * 60;
    }

    public static int getEventEngineStatFlushTimerSeconds() {

        if (configs.containsKey("event.engine.stat.flush.timer.seconds")) {

            return Math.max(10, Math.min(3600, configs.getInteger("event.engine.stat.flush.timer.seconds")));
        }
        return 5 * 60;
    }

    /**
     * Range [30, 3600], default 30; the log pattern and event ordinal flush timers below use the
     * same bounds and default.
     */
    public static long getCorrelatedResourceFlushTimerSeconds() {

        if (configs.containsKey("correlated.resource.flush.timer.seconds")) {

            return Math.max(30, Math.min(3600, configs.getInteger("correlated.resource.flush.timer.seconds")));
        }
        return 30;
    }

    /**
     * The default equals the 300-second ceiling; values below 1 become 1.
     */
    public static int getDBQueryAbortTimerSeconds() {

        if (configs.containsKey("db.query.abort.timer.seconds")) {

            return Math.max(1, Math.min(configs.getInteger("db.query.abort.timer.seconds"), 300));
        }
        return 300;
    }

    /**
     * Cache invalidation and query abort share range [1, 300] with default 30; cache refresh uses
     * [10, 300] with default 120.
     */
    public static int getVisualizationCacheInvalidationTimerSeconds() {

        if (configs.containsKey("visualization.cache.invalidation.timer.seconds")) {

            return Math.max(1, Math.min(configs.getInteger("visualization.cache.invalidation.timer.seconds"), 300));
        }
        return 30;
    }

    public static int getVisualizationCacheRefreshTimerSeconds() {

        if (configs.containsKey("visualization.cache.refresh.timer.seconds")) {

            return Math.max(10, Math.min(configs.getInteger("visualization.cache.refresh.timer.seconds"), 300));
        }
        return 2 * 60;
    }

    public static int getVisualizationQueryAbortTimerSeconds() {

        if (configs.containsKey("visualization.query.abort.timer.seconds")) {

            return Math.max(1, Math.min(configs.getInteger("visualization.query.abort.timer.seconds"), 300));
        }
        return 30;
    }

    /**
     * Explicit values clamp to [2, 10]; tier defaults 2, 4, 6, 10.
     */
    public static int getVisualizationManagerInstances() {

        if (configs.containsKey("visualization.manager.instances")) {

            return Math.max(2, Math.min(configs.getInteger("visualization.manager.instances"), 10));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 2;
                case 1 -> 4;
                case 2 -> 6;
                case 3 -> 10;
                default -> 2;
            };
        }
    }

    /**
     * Fixed default of 10 not tied to the tier, clamped to [5, 20]; getReportManagerInstances
     * below instead uses tier defaults 2, 4, 8, 16 within [1, 16].
     */
    public static int getReportEngineInstances() {

        if (configs.containsKey("report.engine.instances")) {

            return Math.max(5, Math.min(configs.getInteger("report.engine.instances"), 20));
        }
        return 10;
    }

    public static int getReportManagerInstances() {

        if (configs.containsKey("report.manager.instances")) {

            return Math.max(1, Math.min(configs.getInteger("report.manager.instances"), 16));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 2;
                case 1 -> 4;
                case 2 -> 8;
                case 3 -> 16;
                default -> 2;
            };
        }
    }

    /**
     * Report engine timeout clamps to [30, 600] and the report socket timeout below to [60, 300];
     * both default to 120 seconds.
     */
    public static int getReportEngineTimeoutSeconds() {

        if (configs.containsKey("report.engine.timeout.seconds")) {

            return Math.max(30, Math.min(configs.getInteger("report.engine.timeout.seconds"), 600));
        }
        return 2 * 60;
    }

    /**
     * Returned verbatim without checking that the file exists; the default is a fixed absolute
     * path.
     */
    public static String getBrowserBinPath() {

        if (configs.containsKey("browser.bin.path")) {

            return configs.getString("browser.bin.path");
        }
        return "/usr/bin/google-chrome";
    }

    public static int getReportSocketTimeoutSeconds() {

        if (configs.containsKey("report.socket.timeout.seconds")) {

            return Math.max(60, Math.min(configs.getInteger("report.socket.timeout.seconds"), 300));
        }
        return 2 * 60;
    }

    /**
     * Range [60, 3600], default 120.
     */
    public static int getGeoDBRequestTimeoutSeconds() {

        if (configs.containsKey("geo.db.request.timeout.seconds")) {

            return Math.max(60, Math.min(configs.getInteger("geo.db.request.timeout.seconds"), 3600));
        }
        return 2 * 60;
    }

    /**
     * Range [500, 1000000], default 2000.
     */
    public static int getEventCacheEntries() {

        if (configs.containsKey("event.cache.entries")) {

            return Math.max(500, Math.min(1000000, configs.getInteger("event.cache.entries")));
        }
        return 2000;
    }

    /**
     * Reads the raw value with getValue and converts it through CommonUtil.getDouble before
     * clamping to [0.5, 1.0], so 0.3 becomes 0.5 and 1.2 becomes 1.0. The result is a boxed
     * Double.
     */
    public static Double getLogPatternTokenMatchingScore() {

        if (configs.containsKey("log.pattern.token.matching.score")) {

            return Math.max(0.5, Math.min(CommonUtil.getDouble(configs.getValue("log.pattern.token.matching.score")), 1.0));
        }
        return 0.5;
    }

    public static long getLogPatternFlushTimerSeconds() {

        if (configs.containsKey("log.pattern.flush.timer.seconds")) {

            return Math.max(30, Math.min(3600, configs.getInteger("log.pattern.flush.timer.seconds")));
        }
        return 30;
    }

    public static long getEventOrdinalFlushTimerSeconds() {

        if (configs.containsKey("event.ordinal.flush.timer.seconds")) {

            return Math.max(30, Math.min(3600, configs.getInteger("event.ordinal.flush.timer.seconds")));
        }
        return 30;
    }

    /**
     * Floor and default are both 120 seconds with a 3600 ceiling; the trap acknowledgement cache
     * timer below uses identical bounds.
     */
    public static long getEventPolicyCacheFlushTimerSeconds() {

        if (configs.containsKey("event.policy.cache.flush.timer.seconds")) {

            return Math.max(2 * 60, Math.min(3600, configs.getInteger("event.policy.cache.flush.timer.seconds")));
        }
        return 2 * 60;
    }

    public static long getTrapAckCacheFlushTimerSeconds() {

        if (configs.containsKey("trap.ack.cache.flush.timer.seconds")) {

            return Math.max(2 * 60, Math.min(3600, configs.getInteger("trap.ack.cache.flush.timer.seconds")));
        }
        return 2 * 60;
    }

    /**
     * Floor equals default for the three query queue sizes: 15 for history, up to 100, and 50 for
     * event and metric, up to 200.
     */
    public static int getEventHistoryQueryQueueSize() {

        if (configs.containsKey("event.history.query.queue.size")) {

            return Math.max(15, Math.min(100, configs.getInteger("event.history.query.queue.size")));
        }
        return 15;
    }

    public static int getEventQueryQueueSize() {

        if (configs.containsKey("event.query.queue.size")) {

            return Math.max(50, Math.min(200, configs.getInteger("event.query.queue.size")));
        }
        return 50;
    }

    public static int getMetricQueryQueueSize() {

        if (configs.containsKey("metric.query.queue.size")) {

            return Math.max(50, Math.min(200, configs.getInteger("metric.query.queue.size")));
        }
        return 50;
    }

    /**
     * Zero is allowed here: clamped to [0, 3], default 1.
     */
    public static int getSNMPTrapForwarderRetries() {

        if (configs.containsKey("snmp.trap.forwarder.retries")) {

            return Math.max(0, Math.min(3, configs.getInteger("snmp.trap.forwarder.retries")));
        }
        return 1;
    }

    /**
     * Range [1, 5] seconds, default 1.
     */
    public static int getSNMPTrapForwarderTimeoutSeconds() {

        if (configs.containsKey("snmp.trap.forwarder.timeout.seconds")) {

            return Math.max(1, Math.min(5, configs.getInteger("snmp.trap.forwarder.timeout.seconds")));
        }
        return 1;
    }

    /**
     * This flag and the correlation and archived-object flags below share one rule: absent, or any
     * text other than yes ignoring case, means false.
     */
    public static boolean cachingEnabled() {

        return configs.getString("visualization.caching") != null && configs.getString("visualization.caching").equalsIgnoreCase("yes");
    }

    public static boolean correlationEnabled() {

        return configs.getString("availability.correlation") != null && configs.getString("availability.correlation").equalsIgnoreCase("yes");
    }

    public static boolean archivedObjectEnabled() {

        return configs.getString("archived.object.enabled") != null && configs.getString("archived.object.enabled").equalsIgnoreCase("yes");
    }

    /**
     * Range is one to seven days expressed in seconds, [86400, 604800]; the default is the one-day
     * floor.
     */
    public static int getAnomalyPolicyTriggerTimerSeconds() {

        if (configs.containsKey("anomaly.policy.trigger.timer.seconds")) {

            return Math.max(24 * 60 * 60, Math.min(configs.getInteger("anomaly.policy.trigger.timer.seconds"), 7 * 24 * 60 * 60));
        }
        return 24 * 60 * 60;
    }

    /**
     * Range [259200, 604800] seconds, three to seven days, with the three-day floor as default.
     */
    public static int getBaselinePolicyTriggerTimerSeconds() {

        if (configs.containsKey("baseline.policy.trigger.timer.seconds")) {

            return Math.max(3 * 24 * 60 * 60, Math.min(configs.getInteger("baseline.policy.trigger.timer.seconds"), 7 * 24 * 60 * 60));
        }
        return 3 * 24 * 60 * 60;
    }

    /**
     * Clamped to [100, 300]; the default sits at the floor.
     */
    public static int getDatastoreRequestBatchSize() {

        if (configs.containsKey("datastore.request.batch.size")) {

            return Math.max(100, Math.min(configs.getInteger("datastore.request.batch.size"), 300));
        }
        return 100;
    }

    /**
     * Each datastore port has its own key and default with no range check: 9455 for this writer,
     * then 9471 availability, 9472 metric, 9473 event writers and 9457 for the reader.
     */
    public static int getDatastoreWriterPort() {

        if (configs.containsKey("datastore.writer.port")) {

            return configs.getInteger("datastore.writer.port");
        }
        return 9455;
    }
    public static int getAvailabilityDatastoreWriterPort() {

        if (configs.containsKey("availability.datastore.writer.port")) {

            return configs.getInteger("availability.datastore.writer.port");
        }
        return 9471;
    }
    public static int getMetricDatastoreWriterPort() {

        if (configs.containsKey("metric.datastore.writer.port")) {

            return configs.getInteger("metric.datastore.writer.port");
        }
        return 9472;
    }
    public static int getEventDatastoreWriterPort() {

        if (configs.containsKey("event.datastore.writer.port")) {

            return configs.getInteger("event.datastore.writer.port");
        }
        return 9473;
    }

    public static int getDatastoreReaderPort() {

        if (configs.containsKey("datastore.reader.port")) {

            return configs.getInteger("datastore.reader.port");
        }
        return 9457;
    }

    /**
     * For UPGRADE, only NETWORK reads config.upgrade.timeout.seconds, clamped to [600, 84600],
     * while every other category gets 84600, which is 90 times 940, without consulting the config.
     * For any other operation, NETWORK reads config.request.timeout.seconds clamped to [60, 300]
     * and other categories get 60. Example: a NETWORK non-upgrade request with the key set to 500
     * returns 300.
     */
    public static int getConfigRequestTimeoutSeconds(final NMSConstants.Category category, final ConfigConstants.ConfigOperation configOperation) {

        if (configOperation == ConfigConstants.ConfigOperation.UPGRADE) {

            if (category == NMSConstants.Category.NETWORK) {

                if (configs.containsKey("config.upgrade.timeout.seconds")) {

                    return Math.max(60 * 10, Math.min(configs.getInteger("config.upgrade.timeout.seconds"), 90 * 940));
                }
                return 90 * 940;
            }
            return 90 * 940;
        }
        if (category == NMSConstants.Category.NETWORK) {

            if (configs.containsKey("config.request.timeout.seconds")) {

                return Math.max(60, Math.min(configs.getInteger("config.request.timeout.seconds"), 300));
            }
            return 60;
        }
        return 60;
    }

    /**
     * Resolution order: a non-empty host key, then the first address from
     * CommonUtil.getIPAddresses, then localhost when that list is empty. The chosen value is
     * logged at info level on every call, so each caller adds a log line.
     */
    public static String getHost() {

        var host = "localhost";

        // Because of the non-empty check, a host key holding an empty string falls through to
        // address discovery.
        if (configs.containsKey("host") && CommonUtil.isNotNullOrEmpty(configs.getString("host"))) {

            host = configs.getString("host");
        } else {

            final var ipAddresses = CommonUtil.getIPAddresses();

            if (!ipAddresses.isEmpty()) {

                host = ipAddresses.getFirst();
            }
        }
        LOGGER.info("Motadata host : " + host);

        return host;
    }

    /**
     * Tier defaults run 4, 6, 8, 10, and the explicit range [1, 10] lets configuration go below
     * the tier 0 default.
     */
    public static int getConfigManagementResponseProcessorWorkers() {

        if (configs.containsKey("config.response.processor.workers")) {

            return Math.max(1, Math.min(configs.getInteger("config.response.processor.workers"), 10));
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 4;
                case 1 -> 6;
                case 2 -> 8;
                case 3 -> 10;
                default -> 4;
            };
        }
    }

    /**
     * The status flap, object status, instance status and policy flap flush timers share the [60,
     * 3600] clamp; only their defaults differ: 120, 60, 300 and 120 seconds.
     */
    public static int getStatusFlapFlushTimerSeconds() {

        if (configs.containsKey("status.flap.flush.timer.seconds")) {

            return Math.max(60, Math.min(3600, configs.getInteger("status.flap.flush.timer.seconds")));
        }
        return 2 * 60;
    }

    public static int getObjectStatusFlushTimerSeconds() {

        if (configs.containsKey("object.status.flush.timer.seconds")) {

            return Math.max(60, Math.min(3600, configs.getInteger("object.status.flush.timer.seconds")));
        }
        return 60;
    }

    public static int getInstanceStatusFlushTimerSeconds() {

        if (configs.containsKey("instance.status.flush.timer.seconds")) {

            return Math.max(60, Math.min(3600, configs.getInteger("instance.status.flush.timer.seconds")));
        }
        return 5 * 60;
    }

    /**
     * Clamped to [5, 20]; the default sits at the floor.
     */
    public static int getDiscoveryEventQueueSize() {

        if (configs.containsKey("discovery.event.queue.size")) {

            return Math.max(5, Math.min(20, configs.getInteger("discovery.event.queue.size")));
        }
        return 5;
    }

    public static int getPolicyFlapFlushTimerSeconds() {

        if (configs.containsKey("policy.flap.flush.timer.seconds")) {

            return Math.max(60, Math.min(3600, configs.getInteger("policy.flap.flush.timer.seconds")));
        }
        return 2 * 60;
    }

    /**
     * Null and empty both fall back to prod; the value is returned as stored, so loadConfigs
     * compares it ignoring case.
     */
    public static String getEnvironmentType() {

        if (CommonUtil.isNotNullOrEmpty(configs.getString("env.type"))) {

            return configs.getString("env.type");
        }
        return "prod";
    }

    /**
     * A present key returns its value as stored, so an empty string is passed through, unlike
     * getEnvironmentType, which falls back on empty.
     */
    public static String getDBServerHost() {

        if (configs.containsKey("db.host")) {

            return configs.getString("db.host");
        }
        return "localhost";
    }

    /**
     * Reads VERSION under the current directory and expects its first line to be a version with at
     * least two dots, which is stored in configs under version. Lines after a header containing
     * Artifact Versions, up to a line containing Artifact Git Commits, are read as name:version
     * pairs into versions. A missing file or a bad first line logs a warning and calls
     * System.exit(0). Returns true once the version line is accepted, even if the artifact section
     * later throws; exceptions before that are logged and yield false.
     */
    public static boolean loadArtifactVersions() {

        var result = false;

        try {

            final var file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "VERSION");

            if (file.exists()) {

                // Trimming the whole text first drops leading and trailing blank lines before
                // splitting on newlines; the file is read as UTF-8.
                final var lines = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim().split("\n");

                // Example: 8.0.12 has two dots and passes, while 8.0 has one and exits the
                // process.
                if (lines.length > 0 && StringUtils.countMatches(lines[0].trim(), ".") >= 2) {

                    // Stored before the artifact section is parsed, so getVersion works even when
                    // that section is missing or fails.
                    configs.put("version", lines[0].trim());

                    result = true;

                    // Empty lines are filtered before trimming, so a line of only spaces survives
                    // as an empty token and still occupies a list position.
                    final var tokens = Arrays.stream(lines).filter(item -> !item.isEmpty()).map(String::trim).toList();

                    // Needs at least two tokens; with only the version line, get(1) throws, the
                    // catch logs it and result stays true.
                    if (CommonUtil.isNotNullOrEmpty(tokens.get(1)) && tokens.get(1).contains("Artifact Versions")) {

                        var i = 2;

                        // Scans from index 2 until a token containing Artifact Git Commits; if
                        // that marker never appears, get(i) runs past the end, the exception is
                        // logged, and pairs read so far remain in versions.
                        while (!tokens.get(i).contains("Artifact Git Commits")) {

                            final var typeVersion = tokens.get(i).trim().split(":");

                            if (typeVersion.length == 2 && !typeVersion[0].isEmpty() && StringUtils.countMatches(typeVersion[1].trim(), ".") == 2) {

                                // Names are lowercased so compatible can find them with
                                // type.toLowerCase.
                                versions.put(typeVersion[0].trim().toLowerCase(), typeVersion[1].trim());
                            }

                            i++;
                        }
                    } else {

                        LOGGER.debug("Artifact versions missing in version file");
                    }
                } else {

                    LOGGER.warn(String.format("version is not valid , %s ", lines[0].trim()));

                    // Exits with status 0 after the warning, so a bad version line stops the
                    // process rather than returning false.
                    System.exit(0);
                }
            } else {

                LOGGER.warn("version file does not exist");

                System.exit(0);
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
        return result;
    }

    public static String getVersion() {

        // Null unless loadArtifactVersions accepted a version line or the merged configs carry a
        // version key.
        return configs.getString("version");
    }

    public static JsonObject getConfigs() {

        // Returns the live shared object, not a copy, so changes made through it are seen by every
        // getter.
        return configs;
    }

    /**
     * Defaults to the STANDALONE enum name when unset; the event port getters compare this text
     * ignoring case with SECONDARY and FAILOVER.
     */
    public static String getInstallationMode() {

        return configs.getString("installation.mode", GlobalConstants.InstallationMode.STANDALONE.name());
    }

    public static String getHAMode() {

        return configs.getString("ha.mode", null);
    }

    public static int getInstallationType() {

        return configs.getInteger("installation.type", 0);
    }

    public static int getSSHPort() {

        return configs.getInteger("ssh.port", GlobalConstants.SSH_PORT);
    }

    /**
     * The default 100 goes through getValue and CommonUtil.getInteger, so conversion of a stored
     * value is left to that helper; the datastore variant below does the same with default 70.
     */
    public static int getProcessDetectionAttempts() {

        return CommonUtil.getInteger(configs.getValue("motadata.process.detection.attempts", 100));
    }

    public static int getDatastoreProcessDetectionAttempts() {

        return CommonUtil.getInteger(configs.getValue("motadata.datastore.process.detection.attempts", 70));
    }

    /**
     * Falls back to a format template with two %s slots when the key is null or empty.
     */
    public static String getVIPCommand() {

        return CommonUtil.isNotNullOrEmpty(configs.getString("vip.command")) ? configs.getString("vip.command") : "sudo ifconfig ens160:2 %s netmask 255.255.255.0 %s";
    }

    public static String getVIPIPAddress() {

        // Returns an empty string, not null, when vip.ip is absent.
        return configs.containsKey("vip.ip") ? configs.getString("vip.ip") : "";
    }

    /**
     * The result is in milliseconds: the configured or default seconds are multiplied by 1000L, so
     * the default 10 becomes 10000 and the product is computed as long. The datastore and cache
     * poll timers below do the same with defaults 30 and 10.
     */
    public static long getConfigDBPollTimerSeconds() {

        return configs.getInteger("config.db.poll.timer.seconds", 10) * 1000L;
    }

    public static long getDatastorePollTimerSeconds() {

        return configs.getInteger("datastore.poll.timer.seconds", 30) * 1000L;
    }

    public static long getCachePollTimerSeconds() {

        return configs.getInteger("cache.db.poll.timer.seconds", 10) * 1000L;
    }

    /**
     * Over WAN the default rises to 9; a configured value is used unchanged in either case.
     */
    public static int getHAPrimaryNodePingRetries() {

        if (isHAOverWAN()) {

            return configs.getInteger("ha.primary.node.ping.retries", 3 * 3);
        }
        return configs.getInteger("ha.primary.node.ping.retries", 3);
    }

    /**
     * Also milliseconds: the default 10 seconds gives 10000.
     */
    public static long getHAPrimaryNodeHealthInspectionTimerSeconds() {

        return configs.getInteger("ha.primary.node.health.inspection.timer.seconds", 10) * 1000L;
    }

    /**
     * True only when ha.over.wan is present, non-empty and equal to yes ignoring case.
     */
    public static boolean isHAOverWAN() {

        if (configs.containsKey("ha.over.wan") && CommonUtil.isNotNullOrEmpty(configs.getString("ha.over.wan"))) {

            return configs.getString("ha.over.wan").equalsIgnoreCase("yes");
        }
        return false;
    }

    /**
     * For AGENT, the agent entry in versions is the reference, and without that entry the result
     * is false; every other type compares against getVersion. Both need loadArtifactVersions to
     * have run. Only the first three parts count, and the given version is compatible when the
     * reference is not newer: reference 8.0.5 against 8.0.3 makes upgradable true and so returns
     * false, while against 8.0.7 or 8.0.5 it returns true.
     */
    public static boolean compatible(final String type, final String version) {

        if (type.equalsIgnoreCase(GlobalConstants.BootstrapType.AGENT.name())) {

            return versions.containsKey(type.toLowerCase()) && !upgradable(versions.getString(type.toLowerCase()).trim(), version.trim(), 3);
        }
        return !upgradable(getVersion().trim(), version.trim(), 3);
    }

    /**
     * Returns true when newVersion is numerically greater than oldVersion, comparing dot-separated
     * parts from the left. Strings equal ignoring case and surrounding spaces are never
     * upgradable. A positive limit keeps only that many leading parts; if either side then has
     * fewer than three numeric parts, the method returns true without comparing.
     */
    public static boolean upgradable(final String newVersion, final String oldVersion, final int limit) {

        if (newVersion.trim().equalsIgnoreCase(oldVersion.trim())) {

            return false;
        }

        final List<Integer> newVersionTokens;
        final List<Integer> oldVersionTokens;

        // The limit is applied before empty parts are dropped, so 8..1.2 with limit 3 keeps only 8
        // and 1 and falls under the three-part rule.
        if (limit > 0) {

            // The loop below appends padding zeros to these lists, and CommonUtil.getInteger
            // converts each part.
            newVersionTokens = Arrays.stream(newVersion.split("\\.")).limit(limit).filter(item -> !item.isEmpty()).map(CommonUtil::getInteger).collect(Collectors.toList());
            oldVersionTokens = Arrays.stream(oldVersion.split("\\.")).limit(limit).filter(item -> !item.isEmpty()).map(CommonUtil::getInteger).collect(Collectors.toList());
        } else {

            newVersionTokens = Arrays.stream(newVersion.split("\\.")).filter(item -> !item.isEmpty()).map(CommonUtil::getInteger).collect(Collectors.toList());
            oldVersionTokens = Arrays.stream(oldVersion.split("\\.")).filter(item -> !item.isEmpty()).map(CommonUtil::getInteger).collect(Collectors.toList());
        }

        // Fewer than three numeric parts on either side counts as upgradable; example: 8.0 against
        // 8.0.1 returns true.
        if (newVersionTokens.size() >= 3 && oldVersionTokens.size() >= 3) {

            var upgradable = false;

            for (var index = 0; index < Math.max(newVersionTokens.size(), oldVersionTokens.size()); index++) {

                if (index > newVersionTokens.size() - 1) {

                    newVersionTokens.add(0);
                }
                if (index > oldVersionTokens.size() - 1) {

                    oldVersionTokens.add(0);
                }

                // Example: new 8.1.0 and old 8.0.9 first differ at the second part, where 1 is
                // greater than 0, giving true; swapping them breaks there with false.
                if (newVersionTokens.get(index) > oldVersionTokens.get(index)) {

                    upgradable = true;

                    break;
                }
                if (newVersionTokens.get(index) < oldVersionTokens.get(index)) {

                    break;
                }
            }
            return upgradable;
        }
        return true;
    }

    public static boolean upgradable(final String newVersion, final String oldVersion) {

        return upgradable(newVersion, oldVersion, -1);
    }

    /**
     * Clamped to [1, 5], default 1.
     */
    public static int getPingCheckTimeoutSeconds() {

        if (configs.containsKey("ping.check.timeout.seconds")) {

            return Math.max(1, Math.min(configs.getInteger("ping.check.timeout.seconds"), 5));
        }
        return 1;
    }

    /**
     * Range [10, 120], default 20.
     */
    public static int getLogParserPluginTimeoutSeconds() {

        if (configs.containsKey("log.parser.plugin.timeout.seconds")) {

            return Math.max(10, Math.min(configs.getInteger("log.parser.plugin.timeout.seconds"), 2 * 60));
        }
        return 20;
    }

    /**
     * Range [60, 300], default 60.
     */
    public static int getReportManagerCustomScriptTimeoutSeconds() {

        if (configs.containsKey("report.manager.custom.script.timeout.seconds")) {

            return Math.max(60, Math.min(configs.getInteger("report.manager.custom.script.timeout.seconds"), 300));
        }
        return 60;
    }

    /**
     * Clamped to [1, 120] minutes, default 5.
     */
    public static int getUISessionTimeoutMinutes() {

        if (configs.containsKey("ui.session.timeout.minutes")) {

            return Math.max(1, Math.min(configs.getInteger("ui.session.timeout.minutes"), 120));
        }
        return 5;
    }

    /**
     * Neither remote session value is clamped; defaults are 5 and 2 minutes.
     */
    public static int getRemoteSessionProbeMinutes() {

        return configs.getInteger("remote.session.probe.minutes", 5);
    }

    public static int getRemoteSessionTimeoutMinutes() {

        return configs.getInteger("remote.session.timeout.minutes", 2);
    }

    /**
     * Range [60, 3600], default 120.
     */
    public static int getStatusFlapCacheFlushTimerSeconds() {

        if (configs.containsKey("status.flap.cache.flush.timer.seconds")) {

            return Math.max(60, Math.min(3600, configs.getInteger("status.flap.cache.flush.timer.seconds")));
        }
        return 2 * 60;
    }

    /**
     * Unclamped; default 120 seconds.
     */
    public static int getShutdownHookTimeoutSeconds() {

        return configs.getInteger("shutdown.hook.timeout.seconds", 2 * 60);
    }

    /**
     * Unclamped count, default 2.
     */
    public static int getHAFailoverNodes() {

        if (configs.containsKey("ha.failover.nodes")) {

            return configs.getInteger("ha.failover.nodes");
        }
        return 2;
    }

    /**
     * Integration ping clamps to [30, 600] with default 60; the pending event and cache flush
     * timers below use [60, 3600] with default 120.
     */
    public static int getIntegrationPingTimerSeconds() {

        if (configs.containsKey("integration.ping.timer.seconds")) {

            return Math.max(30, Math.min(configs.getInteger("integration.ping.timer.seconds"), 600));
        }
        return 60;
    }

    public static int getIntegrationPendingEventFlushTimerSeconds() {

        if (configs.containsKey("integration.pending.event.flush.timer.seconds")) {

            return Math.max(60, Math.min(configs.getInteger("integration.pending.event.flush.timer.seconds"), 3600));
        }
        return 2 * 60;
    }

    public static int getIntegrationCacheFlushTimerSeconds() {

        if (configs.containsKey("integration.cache.flush.timer.seconds")) {

            return Math.max(60, Math.min(configs.getInteger("integration.cache.flush.timer.seconds"), 3600));
        }
        return 2 * 60;
    }

    /**
     * Same [60, 3600] range as the integration flush timers, but default 1800 seconds.
     */
    public static int getRunbookWorklogCacheFlushTimerSeconds() {

        if (configs.containsKey("runbook.worklog.cache.flush.timer.seconds")) {

            return Math.max(60, Math.min(configs.getInteger("runbook.worklog.cache.flush.timer.seconds"), 3600));
        }
        return 30 * 60;
    }

    /**
     * Clamped to [1, 50]; default 1.
     */
    public static int getIntegrationEventQueueSize() {

        if (configs.containsKey("integration.queue.size")) {

            return Math.max(1, Math.min(configs.getInteger("integration.queue.size"), 50));
        }
        return 1;
    }

    /**
     * Datastore retention clamps to [3, 15] days with default 7; cache file retention below uses
     * [1, 14] with default 7.
     */
    public static int getDatastoreRetentionDays() {

        if (configs.containsKey("datastore.retention.days")) {

            return Math.max(3, Math.min(configs.getInteger("datastore.retention.days"), 15));
        }
        return 7;
    }

    public static int getCacheFilesRetentionDays() {

        if (configs.containsKey("cache.files.retention.days")) {

            return Math.max(1, Math.min(configs.getInteger("cache.files.retention.days"), 14));
        }
        return 7;
    }

    /**
     * Clamped to [1, 24], default 1.
     */
    public static int getPluginEngineCPUCores() {

        if (configs.containsKey("plugin.engine.cpu.cores")) {

            return Math.max(1, Math.min(configs.getInteger("plugin.engine.cpu.cores"), 24));
        }
        return 1;
    }

    /**
     * Returns the stored text, not a boolean, and no when the key is absent or empty.
     */
    public static String getDownInterfaceDiscoveryStatus() {

        if (configs.containsKey("discover.down.interface.status") && !configs.getString("discover.down.interface.status").isEmpty()) {

            return configs.getString("discover.down.interface.status");
        }
        return "no";
    }

    /**
     * Clamps in min-then-max order, which gives the same [30, 600] range as the max-then-min form
     * elsewhere; default 60.
     */
    public static int getEngineStatFlushTimerSeconds() {

        if (configs.containsKey("engine.stat.flush.timer.seconds")) {

            return Math.max(Math.min(configs.getInteger("engine.stat.flush.timer.seconds"), 600), 30);
        }
        return 60;
    }

    /**
     * Range [60, 600]; default 300 seconds.
     */
    public static int getJVMStatPollTimerSeconds() {

        if (configs.containsKey("jvm.stat.poll.timer.seconds")) {

            return Math.max(Math.min(configs.getInteger("jvm.stat.poll.timer.seconds"), 600), 60);
        }
        return 1 * 60 * 5;
    }

    /**
     * Floor and default both 500000, ceiling 2000000.
     */
    public static int getDatastoreEventQueueSize() {

        if (configs.containsKey("datastore.event.queue.size")) {

            return Math.max(500000, Math.min(configs.getInteger("datastore.event.queue.size"), 2000000));
        }
        return 500000;
    }

    /**
     * The availability, metric and event datastore engine queues share range [2000, 20000] and
     * default 5000.
     */
    public static int getAvailabilityDatastoreEngineQueueSize() {

        if (configs.containsKey("availability.datastore.engine.queue.size")) {

            return Math.max(2000, Math.min(configs.getInteger("availability.datastore.engine.queue.size"), 20000));
        }
        return 5000;
    }

    public static int getMetricDatastoreEngineQueueSize() {

        if (configs.containsKey("metric.datastore.engine.queue.size")) {

            return Math.max(2000, Math.min(configs.getInteger("metric.datastore.engine.queue.size"), 20000));
        }
        return 5000;
    }
    public static int getEventDatastoreEngineQueueSize() {

        if (configs.containsKey("event.datastore.engine.queue.size")) {

            return Math.max(2000, Math.min(configs.getInteger("event.datastore.engine.queue.size"), 20000));
        }
        return 5000;
    }

    /**
     * Range [90, 360] seconds, with the default 180 in the middle.
     */
    public static int getDatastoreFileCloseTimerSeconds() {

        if (configs.containsKey("datastore.file.close.timer.seconds")) {

            return Math.max(90, Math.min(configs.getInteger("datastore.file.close.timer.seconds"), 360));
        }
        return 180;
    }

    /**
     * Range [1000, 5000]; default at the floor.
     */
    public static int getReportPreviewMaxRecords() {

        if (configs.containsKey("report.preview.max.records")) {

            return Math.max(1000, Math.min(configs.getInteger("report.preview.max.records"), 5000));
        }
        return 1000;
    }

    /**
     * A new empty JsonArray is returned when trusted.origins is absent.
     */
    public static JsonArray getTrustedOrigins() {

        return configs.getJsonArray("trusted.origins", new JsonArray());
    }

    /**
     * A configured array is copied into a new mutable HashSet; otherwise a fixed set of five error
     * words from Set.of is returned, and adding to that set throws UnsupportedOperationException.
     * getOAuthProviderErrors follows the same rule.
     */
    public static Set<String> getSMSGatewayErrors() {

        return getConfigs().containsKey("sms.gateway.errors") ? new HashSet<>(getConfigs().getJsonArray("sms.gateway.errors").getList()) : Set.of("failure", "failed", "invalid", "error", "unsuccessful");
    }

    public static Set<String> getOAuthProviderErrors() {

        return getConfigs().containsKey("oauth.provider.errors") ? new HashSet<>(getConfigs().getJsonArray("oauth.provider.errors").getList()) : Set.of("failure", "failed", "invalid", "error", "unsuccessful");
    }

    /**
     * Clamped to [1, 10] in one expression; default 1.
     */
    public static int getSMTPMaxConnections() {

        return Math.max(1, Math.min(configs.getInteger("smpt.max.connections", 1), 10));
    }

    /**
     * Range [8, 32], default 8.
     */
    public static int getConfigUpgradeMaxWorkers() {

        if (configs.containsKey("config.upgrade.max.workers")) {

            return Math.max(Math.min(configs.getInteger("config.upgrade.max.workers"), 32), 8);
        }
        return 8;
    }

    /**
     * Days clamped to [1, 3], default 1.
     */
    public static int getFlapCacheRetentionDays() {

        return Math.max(1, Math.min(configs.getInteger("flap.cache.retention.days", 1), 3));
    }

    /**
     * SSH client count clamps to [10, 50] with default 10; the client timeout below clamps to
     * [600, 1200] seconds with default 600.
     */
    public static int getSSHMaxClients() {

        if (configs.containsKey("ssh.max.clients")) {

            return Math.max(Math.min(configs.getInteger("ssh.max.clients"), 50), 10);
        }
        return 10;
    }

    public static int getSSHClientTimeoutSeconds() {

        if (configs.containsKey("ssh.client.timeout.seconds")) {

            return Math.max(Math.min(configs.getInteger("ssh.client.timeout.seconds"), 20 * 60), 10 * 60);
        }
        return 10 * 60;
    }

    /**
     * An absent key gives 3 retries; a present one is clamped to [1, 3].
     */
    public static int getLogForwarderTCPRetries() {

        if (configs.containsKey("log.forwarder.tcp.retries")) {

            return Math.max(1, Math.min(configs.getInteger("log.forwarder.tcp.retries", 1), 3));
        }
        return 3;
    }

    /**
     * An absent key gives 5 seconds; present values clamp to [1, 10].
     */
    public static int getLogForwarderTCPRetrySeconds() {

        if (configs.containsKey("log.forwarder.tcp.retry.seconds")) {

            return Math.max(1, Math.min(configs.getInteger("log.forwarder.tcp.retry.seconds", 3), 10));
        }
        return 5;
    }

    /**
     * Explicit values clamp to [2, 16]; tier defaults double 2, 4, 8, 16.
     */
    public static int getComplianceRuleEngineWorkers() {

        if (configs.containsKey("compliance.rule.engine.max.workers")) {

            return Math.max(Math.min(configs.getInteger("compliance.rule.engine.max.workers"), 16), 2);
        } else {

            return switch (getDeploymentType()) {

                case 0 -> 2;
                case 1 -> 4;
                case 2 -> 8;
                case 3 -> 16;
                default -> 2;
            };
        }
    }

    /**
     * Unclamped; default 10 seconds.
     */
    public static int getIntegrationAPITimeoutSeconds() {

        return configs.getInteger("integration.api.timeout.seconds", 10);
    }

    /**
     * Explicit values clamp to [20, 500]; the default depends on licensing: 200 when the log or
     * flow license flag is set and 100 otherwise.
     */
    public static int getMaxPolicyNotifications() {

        if (configs.containsKey("policy.max.notifications")) {

            return Math.max(20, Math.min(configs.getInteger("policy.max.notifications"), 500));
        }
        return LicenseUtil.LOG_ENABLED.get() || LicenseUtil.FLOW_ENABLED.get() ? 200 : 100;
    }

    /**
     * Integration timeout clamps to [30, 600] with default 60; max retries below use [2, 10] with
     * default 2, and the retry timer [10, 600] with default 10.
     */
    public static int getIntegrationTimeoutSeconds() {

        if (configs.containsKey("integration.timeout.seconds")) {

            return Math.max(30, Math.min(configs.getInteger("integration.timeout.seconds"), 600));
        }
        return 60;
    }

    public static int getIntegrationMaxRetries() {

        if (configs.containsKey("integration.max.retries")) {

            return Math.max(2, Math.min(configs.getInteger("integration.max.retries"), 10));
        }
        return 2;
    }

    public static int getIntegrationRetryTimerSeconds() {

        if (configs.containsKey("integration.retry.timer.seconds")) {

            return Math.max(10, Math.min(configs.getInteger("integration.retry.timer.seconds"), 600));
        }
        return 10;
    }

    /**
     * Port returned without a range check; default 5432.
     */
    public static int getPostgresDatabasePort () {

        if(configs.containsKey("postgres.database.port")){

            return configs.getInteger("postgres.database.port");
        }
        return 5432;
    }

    /**
     * Host text returned as stored; localhost when the key is absent.
     */
    public static String getPostgresDatabaseHost () {

        if(configs.containsKey("postgres.database.host")){

            return configs.getString("postgres.database.host");
        }
        return "localhost";
    }
}
