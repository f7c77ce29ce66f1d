/*
 * Singleton cache of instance IP strings keyed by "objectId#instance". update reads the IP from
 * the metric column that INSTANCE_IP_METRICS maps to the instance type, getInstanceIP returns it
 * or an empty string, and delete drops every key of one object.
 */
package com.ixnemex.store;

import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectCacheStore extends AbstractCacheStore {


    private static final Logger LOGGER = new Logger(ObjectCacheStore.class, "store", "Object Cache Store");

    private static final ObjectCacheStore STORE = new ObjectCacheStore();

    private final Map<String, String> items = new ConcurrentHashMap<>();

    private ObjectCacheStore() {
        // private constructor for singleton
    }

    public static ObjectCacheStore getStore() {

        return STORE;
    }

    public void update(final long objectId, final Map<String, Object> metric, final String instanceType, final String instance) {

        try {

            final String ipColumn = NMSConstants.INSTANCE_IP_METRICS.getOrDefault(instanceType, "");

            // Nothing is stored for instance types with no mapped column or for metrics that lack
            // that column, so an existing entry then stays unchanged.
            if (!ipColumn.isEmpty() && metric.containsKey(ipColumn)) {

                items.put(objectId + "#" + instance, CommonUtil.getString(metric.get(ipColumn)));
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    public String getInstanceIP(final long objectId, final String instance) {

        return items.getOrDefault(objectId + "#" + instance, "");
    }

    public void delete(final long objectId) {

        try {

            // The text before the first "#" is compared with the id, so objectId 12 removes
            // "12#eth0" but keeps "120#eth0".
            items.entrySet().removeIf(entry -> entry.getKey().split("#")[0].equalsIgnoreCase(CommonUtil.getString(objectId)));

        } catch (Exception exception) {

            LOGGER.error(exception);
        }

    }

}
