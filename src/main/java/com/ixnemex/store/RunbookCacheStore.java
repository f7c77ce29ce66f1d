/*
 * Holds an integer count per runbook id. updateItem sets the count, getItem returns -1 for ids
 * without an entry, and complete removes the entry so getItem returns -1 again.
 */
package com.ixnemex.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RunbookCacheStore extends AbstractCacheStore {

    private static final RunbookCacheStore STORE = new RunbookCacheStore();

    private final Map<Long, Integer> items = new ConcurrentHashMap<>();

    private RunbookCacheStore() {

    }

    public static RunbookCacheStore getStore() {

        return STORE;
    }

    public void updateItem(long id, Integer count) {

        this.items.put(id, count);
    }

    public Integer getItem(long id) {

        return this.items.getOrDefault(id, -1);
    }

    public void complete(long id) {

        this.items.remove(id);
    }

}
