/*
 * Watches whether the peer node is reachable and triggers an HA switch-over when that changes.
 * start refuses to deploy without a secondary subscriber host, then after a three-minute delay
 * begins watching: a PRIMARY node in PASSIVE HA mode first waits for the primary to come up, and
 * every other node waits for it to go down. Each watcher polls a TCP port on a periodic timer and
 * counts consecutive results. Once the configured retry count is reached, it cancels its timer,
 * calls switchOver and starts the opposite watcher, so the node alternates between the two
 * watches. switchOver sends config-change and restart events to the remote address.
 */
package com.ixnemex.ha;

import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.atomic.AtomicInteger;

public class HAManager extends AbstractVerticle {

  private final static Logger LOGGER = new Logger(HAManager.class, "ha", "HA Manager");

  @Override
  public void start(Promise<Void> promise) throws Exception {
    // A null or empty secondary subscriber fails deployment; watchPrimaryUp probes that host and
    // switchOver writes it as the new publisher and subscriber host.
    if (MotadataConfigUtil.getRemoteEventSecondarySubscriber() == null || MotadataConfigUtil.getRemoteEventSecondarySubscriber().isEmpty()) {
      promise.fail("Failed to deploy switch over engine , reason : fail over key is missing ");
      return;
    }
    LOGGER.info(String.format("switch over engine starting with installation mode : %s , ha mode : %s ", MotadataConfigUtil.getInstallationMode(), MotadataConfigUtil.getHAMode()));

    if (MotadataConfigUtil.getInstallationMode().equalsIgnoreCase(GlobalConstants.InstallationMode.PRIMARY.name())
      && MotadataConfigUtil.getHAMode() != null &&
      MotadataConfigUtil.getHAMode().equalsIgnoreCase(GlobalConstants.HAMode.PASSIVE.name())) {
      // Both branches delay the first check by 180000 ms (3 × 60 × 1000).
      vertx.setTimer(3 * 60 * 1000, timerId -> watchPrimaryUp());
    } else {
      vertx.setTimer(3 * 60 * 1000, timerId -> watchPrimaryDown());
    }
    promise.complete();
  }


  private void watchPrimaryDown() {
    try {
      LOGGER.info(String.format("verifying primary is down or not .... with inspection time : %s and retries value : %s ",
        MotadataConfigUtil.getHAPrimaryNodeHealthInspectionTimerSeconds(),
        MotadataConfigUtil.getHAPrimaryNodePingRetries()));
      // Counts consecutive failed probes; one successful connect resets it to 0, so with a retry
      // setting of 3 the pattern fail, fail, ok, fail still needs two more failures before
      // switching.
      final AtomicInteger retries = new AtomicInteger(0);
      // Used as a one-shot flag: once it is completed, no later tick of this watcher can trigger a
      // second switch-over.
      final Promise<Void> promise = Promise.promise();
      vertx.setPeriodic(MotadataConfigUtil.getHAPrimaryNodeHealthInspectionTimerSeconds(), timerId -> {
        try {
          // Probes the event publisher host on the event publisher port with a 2000 ms connect
          // timeout.
          if (PortUtil.isConnected(CommonUtil.getRemoteEventPublisher(), MotadataConfigUtil.getEventPublisherPort(), 2 * 1000)) {
            retries.set(0);
          } else {
            retries.getAndIncrement();
            LOGGER.info(String.format("Primary is found DOWN , address is : %s ", CommonUtil.getRemoteEventPublisher() + ":" + MotadataConfigUtil.getEventPublisherPort()));
            if (retries.get() >= MotadataConfigUtil.getHAPrimaryNodePingRetries() && !promise.future().isComplete()) {
              LOGGER.info(String.format("Primary is found DOWN  with retries value %s ", retries.get()));
              // The timer is cancelled and the promise completed before switchOver; switchOver
              // catches its own exceptions, so watchPrimaryUp still starts if switchOver fails.
              vertx.cancelTimer(timerId);
              promise.complete();
              switchOver();
              watchPrimaryUp();
            }
          }
        } catch (Exception exception) {
          LOGGER.error(exception);
        }
      });
    } catch (Exception exception) {
      LOGGER.error(exception);
    }
  }

  private void watchPrimaryUp() {
    try {
      LOGGER.info(String.format("verifying primary is up or not ..... with inspection time : %s and flap value : %s ",
        MotadataConfigUtil.getHAPrimaryNodeHealthInspectionTimerSeconds(),
        MotadataConfigUtil.getHAPrimaryNodePingRetries()));
      // Here the counter tracks consecutive successful connects, the flap value; any failure
      // resets it to 0, so the primary must answer on that many ticks in a row before the switch
      // back.
      final AtomicInteger retries = new AtomicInteger(0);
      final Promise<Void> promise = Promise.promise();
      vertx.setPeriodic(MotadataConfigUtil.getHAPrimaryNodeHealthInspectionTimerSeconds(), timerId -> {

        // Probes the secondary subscriber host, not the publisher host used by watchPrimaryDown,
        // on the same port and with the same timeout.
        if (PortUtil.isConnected(MotadataConfigUtil.getRemoteEventSecondarySubscriber(), MotadataConfigUtil.getEventPublisherPort(), 2 * 1000)) {
          retries.getAndIncrement();
          LOGGER.info(String.format("primary is UP , address is : %s ", MotadataConfigUtil.getRemoteEventSecondarySubscriber() + ":" + MotadataConfigUtil.getEventPublisherPort()));
          if (retries.get() >= MotadataConfigUtil.getHAPrimaryNodePingRetries() && !promise.future().isComplete()) {
            LOGGER.info(String.format("primary is UP with flap value %s ,  address is : %s  ", retries.get(),
              MotadataConfigUtil.getRemoteEventSecondarySubscriber() + ":" + MotadataConfigUtil.getEventPublisherPort()));
            promise.complete();
            vertx.cancelTimer(timerId);
            switchOver();
            watchPrimaryDown();
          }
        } else {
          retries.set(0);
        }
      });
    } catch (Exception exception) {
      LOGGER.error(exception);
    }
  }

  private void switchOver() {
    try {
      LOGGER.info(String.format("switch over for %s and installation mode %s ", MotadataConfigUtil.getSystemBootstrapType(), MotadataConfigUtil.getInstallationMode()));

      // The configured mode string is upper-cased with the root locale and mapped to the enum; a
      // value that matches no constant throws IllegalArgumentException, which is caught and logged
      // below, and no switch-over happens.
      switch (GlobalConstants.InstallationMode.valueOf(MotadataConfigUtil.getInstallationMode().toUpperCase(java.util.Locale.ROOT))) {
        case PRIMARY -> {
          // PRIMARY and SECONDARY need a VIP command unless HA runs over WAN; FAILOVER skips this
          // check.
          if (MotadataConfigUtil.getVIPCommand().isEmpty() && !MotadataConfigUtil.isHAOverWAN()) {
            LOGGER.warn("can not perform switch over , reason : vip.command not found");
            return;
          }
          // PRIMARY switches to SECONDARY and SECONDARY to PRIMARY, while FAILOVER passes FAILOVER
          // as both the previous and the current mode.
          switchOver(GlobalConstants.InstallationMode.PRIMARY, GlobalConstants.InstallationMode.SECONDARY);
        }
        case SECONDARY -> {
          if (MotadataConfigUtil.getVIPCommand().isEmpty() && !MotadataConfigUtil.isHAOverWAN()) {
            LOGGER.warn("can not perform switch over , reason : vip.command not found");
            return;
          }
          switchOver(GlobalConstants.InstallationMode.SECONDARY, GlobalConstants.InstallationMode.PRIMARY);
        }
        case FAILOVER -> {
          switchOver(GlobalConstants.InstallationMode.FAILOVER, GlobalConstants.InstallationMode.FAILOVER);
        }
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
    }
  }

  private void switchOver(GlobalConstants.InstallationMode previousMode, GlobalConstants.InstallationMode currentMode) {
    try {

      // Only the PRIMARY to SECONDARY transition detaches the VIP; nothing in this method attaches
      // it.
      if (previousMode.equals(GlobalConstants.InstallationMode.PRIMARY) && currentMode.equals(GlobalConstants.InstallationMode.SECONDARY)) {
        LOGGER.info("while SECONDARY switching from PRIMARY to SECONDARY , detaching vip from SECONDARY");
        HAConstants.switchOverIP(HAConstants.HASyncOperation.DETACH.getName());
      }

      // The config change swaps hosts: the publisher and subscriber hosts become the configured
      // secondary subscriber, and the secondary host becomes the previous publisher.
      vertx.eventBus().send("remote", new JsonObject().put("system.bootstrap.type", GlobalConstants.BootstrapType.APP).put("installation.mode", currentMode).put("event.type", "switch.over")
        .put("config.change", new JsonObject()
          .put("system.bootstrap.type", GlobalConstants.BootstrapType.APP.name())
          .put("installation.mode", currentMode)
          .put("event.publisher.host", MotadataConfigUtil.getRemoteEventSecondarySubscriber())
          .put("event.subscriber.host", MotadataConfigUtil.getRemoteEventSecondarySubscriber())
          .put("event.subscriber.secondary.host", MotadataConfigUtil.getRemoteEventPublisher())));

      // After the config change, restart requests follow for the remote event processor and then
      // the agent, both on the same address.
      vertx.eventBus().send("remote", new JsonObject().put("system.bootstrap.type", GlobalConstants.BootstrapType.APP).put("event.type", "remote.event.processor.restart"));

      vertx.eventBus().send("remote", new JsonObject().put("system.bootstrap.type", GlobalConstants.BootstrapType.AGENT).put("event.type", "agent.restart"));

      // Installation type 0 also restarts the datastore's remote event processor; other types send
      // only the two restarts above.
      if (MotadataConfigUtil.getInstallationType() == 0) {
        vertx.eventBus().send("remote", new JsonObject().put("system.bootstrap.type", GlobalConstants.BootstrapType.DATASTORE).put("event.type", "remote.event.processor.restart"));
      }
    } catch (Exception exception) {
      LOGGER.error(exception);
    }
  }

  @Override
  public void stop(Promise<Void> promise) throws Exception {
    promise.complete();
  }
}
