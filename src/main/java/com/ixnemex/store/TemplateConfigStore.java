/*
 * Singleton config store for the "template" entity that declares no behaviour of its own beyond
 * AbstractConfigStore; callers reach it through getStore().
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class TemplateConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(TemplateConfigStore.class, "store", "Template Config Store");
    private static final TemplateConfigStore STORE = new TemplateConfigStore();

    private TemplateConfigStore() {
        super("template", LOGGER, false);
    }

    public static TemplateConfigStore getStore() {
        return STORE;
    }
}
