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

    public void update(final long objectId, final Map<String, Object> metric, final String plugin, final String ipPluginId) {

        try {

            final String pluginId = NMSConstants.INSTANCE_IP_METRICS.getOrDefault(plugin, "");

            if (!pluginId.isEmpty() && metric.containsKey(pluginId)) {

                items.put(objectId + "#" + ipPluginId, CommonUtil.getString(metric.get(pluginId)));
            }
        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }

    public String getInstanceIP(final long objectId, final String ipPluginId) {

        return items.getOrDefault(objectId + "#" + ipPluginId, "");
    }

    public void delete(final long objectId) {

        try {

            items.entrySet().removeIf(entry -> entry.getKey().split("#")[0].equalsIgnoreCase(CommonUtil.getString(objectId)));

        } catch (Exception exception) {

            LOGGER.error(exception);
        }

    }

}
