/*
 * Tracks how many licenses the provisioned devices consume, in a single eagerly built instance
 * that holds three counters: general objects, access points and configuration devices. initStore
 * must run first, in the APP bootstrap only, to seed the counters from the object, metric, agent
 * and configuration stores. After that the two update overloads add to or subtract from the
 * counters as devices are provisioned or unprovisioned. getConsumedLicenses reports general
 * objects plus access points charged in blocks, and getConsumedConfigLicenses reports the
 * configuration-device count on its own.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.util.concurrent.atomic.AtomicInteger;

public class LicenseCacheStore extends AbstractCacheStore {

  private static final LicenseCacheStore STORE = new LicenseCacheStore();

  private static final Logger LOGGER = new Logger(LicenseCacheStore.class, "store", "License Cache Store");

  /**
   * Count of devices that use one license each; access points and configuration devices are kept
   * out of it.
   */
  private final AtomicInteger provisionedObjects = new AtomicInteger(0);

  private final AtomicInteger provisionedConfigObjects = new AtomicInteger(0);

  /**
   * Raw access point count, kept apart because access points are charged per block rather than one
   * license each.
   */
  private final AtomicInteger provisionedAccessPoints = new AtomicInteger(0);

  private LicenseCacheStore() {

  }

  public static LicenseCacheStore getStore() {

    return STORE;
  }

  /**
   * initialize license cache store.
   * @return promise.
   */
  @Override
  public Future<Void> initStore() {

    Promise<Void> promise = Promise.promise();

    // Seeding is only allowed in the APP bootstrap; any other boot type fails the future and
    // leaves all counters at zero.
    if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) {

      try {

        // Objects plus VM and app instances, minus reserved metric agents; for example 40 + 5 + 3
        // - 2 gives 46.
        provisionedObjects.set(ObjectConfigStore.getStore().getProvisionedItems() + MetricConfigStore.getStore().getProvisionedInstances("vms") + MetricConfigStore.getStore().getProvisionedInstances("apps") - AgentConfigStore.getStore().getReservedMetricAgents());

        provisionedAccessPoints.set(MetricConfigStore.getStore().getProvisionedInstances("access.points"));

        provisionedConfigObjects.set(ConfigurationConfigStore.getStore().getProvisionedItems());

        promise.complete();

        LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));

      } catch (Exception exception) {

        LOGGER.error(exception);

        promise.fail(exception);

      }

    } else {

      // The failure carries only a message, so callers see a plain failed future with no exception
      // cause.
      promise.fail(String.format("failed to init store %s, reason: invalid boot sequence...", this.getClass().getSimpleName()));
    }

    return promise.future();
  }

  /**
   * get total consumed license.
   *
   * @return long - provisioned objects.
   */
  public long getConsumedLicenses() {

    // The access point count is converted to double before the division so that ceil can round a
    // partial block up; with a divisor of 10, 25 access points give ceil(2.5) = 3 licenses on top
    // of the object count.
    return provisionedObjects.get() + Math.round(Math.ceil(CommonUtil.getDouble(provisionedAccessPoints.get()) / LicenseUtil.InstanceLicense.ACCESS_POINT.getValue()));
  }


  /**
   * update device provision / unprovision count.
   *
   * @param type   - device type.
   * @param number - number of device.
   */
  public void update(String type, int number, boolean provision) {

    LOGGER.info(String.format("%s objects consume before %s of device type %s and number %s", getConsumedLicenses(), provision ? "provision" : "unprovision", type, number));

    if (provision) {

      // The type match ignores case, and any type other than access points goes to the general
      // object counter.
      if ("access.points".equalsIgnoreCase(type)) {

        provisionedAccessPoints.set(provisionedAccessPoints.get() + number);

      } else {

        provisionedObjects.set(provisionedObjects.get() + number);
      }


    } else {

      // Unprovisioning subtracts the given number with no lower bound, so the count can drop below
      // zero.
      if ("access.points".equalsIgnoreCase(type)) {

        provisionedAccessPoints.set(provisionedAccessPoints.get() - number);

      } else {

        provisionedObjects.set(provisionedObjects.get() - number);
      }
    }


    LOGGER.info(String.format("%s objects consume after %s of device type %s and number %s", getConsumedLicenses(), provision ? "provision" : "unprovision", type, number));


  }

  /**
   * update device provision / unprovision count.
   *
   * @param type - device type.
   */
  public void update(String type, boolean provision) {

    LOGGER.info(String.format("before %s of device type %s consume %s", provision ? "provision" : "unprovision", type, getConsumedLicenses()));

    if (provision) {

      // Configuration devices go to their own counter, which getConsumedLicenses does not include.
      if ("config.devices".equalsIgnoreCase(type)) {

        provisionedConfigObjects.getAndIncrement();

      } else {

        // Every other type counts as exactly one general object, including access points in this
        // single-device overload.
        provisionedObjects.getAndIncrement();
      }


    } else {

      if ("config.devices".equalsIgnoreCase(type)) {

        provisionedConfigObjects.getAndDecrement();
      } else {

        provisionedObjects.getAndDecrement();
      }
    }


    LOGGER.info(String.format("after %s of device type %s consume %s", provision ? "provision" : "unprovision", type, getConsumedLicenses()));


  }


  /**
   * get consumed config objects licenses.
   * @return long - provisioned objects.
   */
  public long getConsumedConfigLicenses() {

    return provisionedConfigObjects.get();
  }
}
