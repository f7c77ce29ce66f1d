package com.ixnemex.util;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.LicenseCacheStore;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.xerial.snappy.Snappy;

/**
 * Licence state of this process: edition, licensed modules and counts, expiry and the daily log/flow quota.
 * <p>
 * There is no signing key, so the only licence an installation accepts is the one it issues itself: the trial
 * licence derived from its installation date (see {@link #issue(long)}). A stored or received licence is accepted
 * only when it is exactly that licence for a date not later than this installation's own installation date.
 */
public final class LicenseUtil {

    public static final String LICENSE_PATH = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "license.lic";

    public static final AtomicReference<LicenseEdition> LICENSE_EDITION = new AtomicReference<>();

    public static final AtomicLong LICENSE_EXPIRY_DATE = new AtomicLong();

    public static final AtomicBoolean MONITORING_ENABLED = new AtomicBoolean();

    public static final AtomicBoolean CONFIG_MANAGEMENT_ENABLED = new AtomicBoolean();

    public static final AtomicBoolean COMPLIANCE_ENABLED = new AtomicBoolean();

    public static final AtomicBoolean LOG_ENABLED = new AtomicBoolean();

    public static final AtomicBoolean FLOW_ENABLED = new AtomicBoolean();

    public static final AtomicInteger LICENSED_CONFIG_DEVICES = new AtomicInteger();

    public static final AtomicLong USED_LOG_QUOTA_BYTES = new AtomicLong();

    public static final AtomicLong USED_FLOW_QUOTA_BYTES = new AtomicLong();

    public static final AtomicBoolean DAILY_FLOW_QUOTA_REACHED = new AtomicBoolean();

    private static final Logger LOGGER = new Logger(LicenseUtil.class, "util", "License Util");

    private static final String LICENSE_USAGE_PATH = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + GlobalConstants.CONFIG_DIR + GlobalConstants.PATH_SEPARATOR + "license-usage.json";

    private static final int TRIAL_DAYS = 30;

    private static final int TRIAL_OBJECTS = 100;

    private static final int TRIAL_CONFIG_DEVICES = 25;

    private static final int TRIAL_DAILY_QUOTA_GB = 5;

    private static final long BYTES_PER_GB = 1024L * 1024 * 1024;

    private static final AtomicInteger LICENSED_OBJECTS = new AtomicInteger();

    private static final AtomicLong LOG_QUOTA_BYTES = new AtomicLong();

    private static final AtomicLong FLOW_QUOTA_BYTES = new AtomicLong();

    private static final AtomicBoolean DAILY_LOG_QUOTA_REACHED = new AtomicBoolean();

    // usage is written only once it was restored, so a failed start never overwrites the day's usage with zero
    private static final AtomicBoolean USAGE_LOADED = new AtomicBoolean();

    private static volatile JsonObject license = new JsonObject();

    private LicenseUtil() {

    }

    /**
     * Returns the licence of this installation: on a fresh install the trial licence it issues, later the stored
     * licence once verified against the installation date kept in the config db's "system" document.
     */
    public static Future<JsonObject> init(final boolean firstStart) {

        final Promise<JsonObject> promise = Promise.promise();

        try {

            final var stored = read();

            if (firstStart) {

                if (stored == null) {

                    promise.complete(issue(DateTimeUtil.currentMilliSeconds()));

                } else if (valid(stored, DateTimeUtil.currentMilliSeconds())) {

                    // a licence file kept across a wiped config db stays bound to its own installation date
                    promise.complete(stored);

                } else {

                    promise.fail("invalid license, reason: license is not issued for this installation");
                }

            } else if (stored == null) {

                Bootstrap.configDBService().getOne(GlobalConstants.MOTADATA_SYSTEM, result -> {

                    if (result.succeeded() && result.result().containsKey(GlobalConstants.INSTALLATION_DATE)
                            && CommonUtil.getLong(result.result().getValue(GlobalConstants.INSTALLATION_DATE)) <= DateTimeUtil.currentMilliSeconds()) {

                        promise.complete(issue(CommonUtil.getLong(result.result().getValue(GlobalConstants.INSTALLATION_DATE))));

                    } else {

                        promise.fail("invalid license, reason: installation date not found or in the future");
                    }
                });

            } else {

                verify(stored).onComplete(promise);
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future().onSuccess(ignored -> restoreUsage());
    }

    /**
     * Verifies a stored or received licence against this installation; a licence that is not the one this
     * installation issued is refused.
     */
    public static Future<JsonObject> verify(final JsonObject item) {

        final Promise<JsonObject> promise = Promise.promise();

        Bootstrap.configDBService().getOne(GlobalConstants.MOTADATA_SYSTEM, result -> {

            try {

                if (result.succeeded() && result.result().containsKey(GlobalConstants.INSTALLATION_DATE)
                        && valid(item, Math.min(CommonUtil.getLong(result.result().getValue(GlobalConstants.INSTALLATION_DATE)), DateTimeUtil.currentMilliSeconds()))) {

                    promise.complete(item);

                } else {

                    promise.fail("invalid license, reason: license is not issued for this installation");
                }

            } catch (final Exception exception) {

                LOGGER.error(exception);

                promise.fail(exception);
            }
        });

        return promise.future();
    }

    /**
     * Applies a verified licence (or the licence details an app sends to its agents and remote processors).
     * An expired licence leaves every licensed module disabled.
     */
    public static void load(final JsonObject item) {

        try {

            license = item.copy();

            LICENSE_EDITION.set(Arrays.stream(LicenseEdition.values()).filter(edition -> edition.getName().equalsIgnoreCase(item.getString("license.edition"))).findFirst().orElse(null));

            LICENSE_EXPIRY_DATE.set(item.getLong("license.expiry.date", 0L));

            LICENSED_OBJECTS.set(item.getInteger("license.objects", 0));

            LICENSED_CONFIG_DEVICES.set(item.getInteger("license.config.devices", 0));

            LOG_QUOTA_BYTES.set(item.getLong("license.log.daily.quota.gb", 0L) * BYTES_PER_GB);

            FLOW_QUOTA_BYTES.set(item.getLong("license.flow.daily.quota.gb", 0L) * BYTES_PER_GB);

            final var expired = expired();

            final var modules = item.getJsonArray("license.modules", new JsonArray());

            MONITORING_ENABLED.set(!expired && modules.contains("monitoring"));

            CONFIG_MANAGEMENT_ENABLED.set(!expired && modules.contains("config.management"));

            COMPLIANCE_ENABLED.set(!expired && modules.contains("compliance"));

            LOG_ENABLED.set(!expired && modules.contains("log"));

            FLOW_ENABLED.set(!expired && modules.contains("flow"));

            if (expired) {

                LOGGER.fatal(String.format("license %s expired on %s, licensed modules are disabled", item.getString("license.edition"), DateTimeUtil.timestamp(LICENSE_EXPIRY_DATE.get())));

            } else {

                LOGGER.info(String.format("license %s loaded, modules %s, expires on %s", item.getString("license.edition"), modules.encode(), DateTimeUtil.timestamp(LICENSE_EXPIRY_DATE.get())));
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    // licence details sent to agents and remote event processors, who load them as they are
    public static JsonObject getLicenseDetails() {

        return license.copy();
    }

    // true while a licensed object is still free to provision
    public static boolean licensedObjectConsumed() {

        return !expired() && LicenseCacheStore.getStore().getConsumedLicenses() < LICENSED_OBJECTS.get();
    }

    // true while a licensed config device is still free to manage
    public static boolean licensedConfigConsumed() {

        return !expired() && LicenseCacheStore.getStore().getConsumedConfigLicenses() < LICENSED_CONFIG_DEVICES.get();
    }

    // instances that can still be provisioned for the given metric plugin (access points share one licence)
    public static int getRemainingObjects(final String type) {

        final var remaining = expired() ? 0 : Math.max(0, LICENSED_OBJECTS.get() - LicenseCacheStore.getStore().getConsumedLicenses());

        return (int) (NMSConstants.isAccessPointMetric(type) ? remaining * InstanceLicense.ACCESS_POINT.getValue() : remaining);
    }

    // counts received log bytes against the daily quota; false when the log must be dropped
    public static boolean updateUsedLogQuota(final int bytes) {

        if (!LOG_ENABLED.get() || expired()) {

            return false;
        }

        if (USED_LOG_QUOTA_BYTES.addAndGet(bytes) > LOG_QUOTA_BYTES.get()) {

            USED_LOG_QUOTA_BYTES.addAndGet(-bytes);

            if (DAILY_LOG_QUOTA_REACHED.compareAndSet(false, true)) {

                LOGGER.warn(String.format("daily log quota of %d GB reached, logs are dropped till the quota is reset", LOG_QUOTA_BYTES.get() / BYTES_PER_GB));
            }

            return false;
        }

        return true;
    }

    // counts received flow bytes against the daily quota; false when the flow must be dropped
    public static boolean updateUsedFlowQuota(final int bytes) {

        if (!FLOW_ENABLED.get() || expired()) {

            return false;
        }

        if (USED_FLOW_QUOTA_BYTES.addAndGet(bytes) > FLOW_QUOTA_BYTES.get()) {

            USED_FLOW_QUOTA_BYTES.addAndGet(-bytes);

            if (DAILY_FLOW_QUOTA_REACHED.compareAndSet(false, true)) {

                LOGGER.warn(String.format("daily flow quota of %d GB reached, flows are dropped till the quota is reset", FLOW_QUOTA_BYTES.get() / BYTES_PER_GB));
            }

            return false;
        }

        return true;
    }

    public static void resetUsedLogQuota() {

        USED_LOG_QUOTA_BYTES.set(0);

        DAILY_LOG_QUOTA_REACHED.set(false);
    }

    public static void resetUsedFlowQuota() {

        USED_FLOW_QUOTA_BYTES.set(0);

        DAILY_FLOW_QUOTA_REACHED.set(false);
    }

    // keeps the day's used quota so that a restart does not reset it
    public static void writeLicenseUsage() {

        try {

            if (USAGE_LOADED.get()) {

                Bootstrap.vertx().fileSystem().writeFileBlocking(LICENSE_USAGE_PATH, Buffer.buffer(new JsonObject()
                        .put("license.usage.date", DateTimeUtil.getScheduledDate(DateTimeUtil.currentMilliSeconds()))
                        .put("used.log.quota.bytes", USED_LOG_QUOTA_BYTES.get())
                        .put("used.flow.quota.bytes", USED_FLOW_QUOTA_BYTES.get()).encode()));
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    // also true before any licence is loaded
    private static boolean expired() {

        return LICENSE_EXPIRY_DATE.get() < DateTimeUtil.currentMilliSeconds();
    }

    // the trial licence this installation issues for its installation date
    private static JsonObject issue(final long installationDate) {

        return new JsonObject()
                .put("license.edition", LicenseEdition.OBSERVABILITY.getName())
                .put("license.type", "Trial")
                .put(GlobalConstants.INSTALLATION_DATE, installationDate)
                .put("license.expiry.date", installationDate + TimeUnit.DAYS.toMillis(TRIAL_DAYS))
                .put("license.modules", new JsonArray().add("monitoring").add("config.management").add("compliance").add("log").add("flow"))
                .put("license.objects", TRIAL_OBJECTS)
                .put("license.config.devices", TRIAL_CONFIG_DEVICES)
                .put("license.log.daily.quota.gb", TRIAL_DAILY_QUOTA_GB)
                .put("license.flow.daily.quota.gb", TRIAL_DAILY_QUOTA_GB);
    }

    // a licence is valid when it is exactly the one issued for its installation date, and that date is not later than this installation's
    private static boolean valid(final JsonObject item, final long installationDate) {

        if (item == null || !item.containsKey(GlobalConstants.INSTALLATION_DATE)) {

            return false;
        }

        final var date = CommonUtil.getLong(item.getValue(GlobalConstants.INSTALLATION_DATE));

        final var expected = issue(date);

        return date <= installationDate && expected.fieldNames().stream().allMatch(field -> String.valueOf(expected.getValue(field)).equals(String.valueOf(item.getValue(field))));
    }

    private static JsonObject read() throws Exception {

        return Bootstrap.vertx().fileSystem().existsBlocking(LICENSE_PATH) ? new JsonObject(new String(Snappy.uncompress(Bootstrap.vertx().fileSystem().readFileBlocking(LICENSE_PATH).getBytes()), StandardCharsets.UTF_8)) : null;
    }

    private static void restoreUsage() {

        try {

            if (Bootstrap.vertx().fileSystem().existsBlocking(LICENSE_USAGE_PATH)) {

                final var usage = new JsonObject(Bootstrap.vertx().fileSystem().readFileBlocking(LICENSE_USAGE_PATH));

                if (DateTimeUtil.getScheduledDate(DateTimeUtil.currentMilliSeconds()).equals(usage.getString("license.usage.date"))) {

                    USED_LOG_QUOTA_BYTES.set(usage.getLong("used.log.quota.bytes", 0L));

                    USED_FLOW_QUOTA_BYTES.set(usage.getLong("used.flow.quota.bytes", 0L));
                }
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

        } finally {

            USAGE_LOADED.set(true);
        }
    }

    public enum LicenseEdition {

        ESSENTIAL("Essential"),

        HYBRID_LITE("Hybrid Lite"),

        HYBRID("Hybrid"),

        OBSERVABILITY("Observability");

        private final String name;

        LicenseEdition(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // number of instances one object licence covers
    public enum InstanceLicense {

        ACCESS_POINT(5.0);

        private final double value;

        InstanceLicense(final double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
