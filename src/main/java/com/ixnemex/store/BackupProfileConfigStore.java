/*
 * Holds backup profile records as one shared instance over the backup.profile table, with all
 * behaviour left to the base store.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class BackupProfileConfigStore extends AbstractConfigStore {

  public static final Logger LOGGER = new Logger(BackupProfileConfigStore.class, "store", "Backup Profile Config Store");

  private static final BackupProfileConfigStore STORE = new BackupProfileConfigStore();

  private BackupProfileConfigStore() {
    super("backup.profile",LOGGER,false);
  }

  public static BackupProfileConfigStore getStore() {
    return STORE;
  }

}
