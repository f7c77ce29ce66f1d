/*
 * Holds artifact records as one shared instance over the artifact table, adding nothing to the
 * base store's behaviour.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class ArtifactConfigStore extends AbstractConfigStore {

  public static final Logger LOGGER = new Logger(ArtifactConfigStore.class, "store", "Artifact Config Store");

  private static final ArtifactConfigStore STORE = new ArtifactConfigStore();

  private ArtifactConfigStore() {
    super("artifact",LOGGER,false);
  }

  public static ArtifactConfigStore getStore() {
    return STORE;
  }

}
