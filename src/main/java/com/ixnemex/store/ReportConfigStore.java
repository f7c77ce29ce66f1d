/*
 * Singleton config store for report definitions, using AbstractConfigStore with the "report"
 * prefix and no reference definitions.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class ReportConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(ReportConfigStore.class, "store", "Report Config Store");

    private static final ReportConfigStore STORE = new ReportConfigStore();

    protected ReportConfigStore() {

        super("report", LOGGER, false);
    }

    public static ReportConfigStore getStore() {

        return STORE;
    }
}
