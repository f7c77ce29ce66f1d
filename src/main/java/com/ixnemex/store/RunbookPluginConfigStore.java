/*
 * Singleton config store for runbook plugins, backed by AbstractConfigStore under the
 * "runbook.plugin" prefix with no reference definitions.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class RunbookPluginConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(RunbookPluginConfigStore.class, "store", "Runbook Plugin Config Store");

    private static final RunbookPluginConfigStore STORE = new RunbookPluginConfigStore();

    private RunbookPluginConfigStore() {

        super("runbook.plugin", LOGGER, false);
    }

    public static RunbookPluginConfigStore getStore() {

        return STORE;
    }

}
