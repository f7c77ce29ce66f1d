/*
 * Singleton config store for the "widget" entity that declares no behaviour of its own beyond
 * AbstractConfigStore; callers reach it through getStore().
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class WidgetConfigStore extends AbstractConfigStore {
    private static final Logger LOGGER = new Logger(WidgetConfigStore.class, "store", "Widget Config Store");
    private static final WidgetConfigStore STORE = new WidgetConfigStore();

    private WidgetConfigStore() {
        super("widget", LOGGER, false);
    }

    public static WidgetConfigStore getStore() {
        return STORE;
    }
}
