/*
 * Singleton config store for log forwarder items, using the base store's behaviour unchanged with
 * its third constructor flag set to false.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class LogForwarderConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(LogForwarderConfigStore.class, "store", "Log Forwarder Config Store");

  private static final LogForwarderConfigStore STORE = new LogForwarderConfigStore();

  private LogForwarderConfigStore() {

    super("log.forwarder", LOGGER, false);
  }

  public static LogForwarderConfigStore getStore() {

    return STORE;
  }
}
