/*
 * Singleton config store for the "tag.rule" entity that declares no behaviour of its own beyond
 * AbstractConfigStore; callers reach it through getStore().
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class TagRuleConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(TagRuleConfigStore.class, "store", "Tag Rule Config Store");
    private static final TagRuleConfigStore STORE = new TagRuleConfigStore();

    private TagRuleConfigStore() {
        super("tag.rule", LOGGER, false);
    }

    public static TagRuleConfigStore getStore() {
        return STORE;
    }
}
