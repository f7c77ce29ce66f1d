/*
 * Singleton store of remote event processor config items that keeps three lookup indexes derived
 * from those items: a composite uuid/type/installation-mode key to item id, IP to processor type,
 * and installation mode to datastore item id. addItem updates the indexes one item at a time once
 * the base add finishes. Deletes and initStore rebuild all three indexes from the current items
 * through init. Each rebuild also sends every datastore item to the "datastore.register" event bus
 * address.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class RemoteEventProcessorConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(RemoteEventProcessorConfigStore.class, "store", "Remote Event Processor Config Store");
    private static final RemoteEventProcessorConfigStore STORE = new RemoteEventProcessorConfigStore();

    /**
     * Keys are uuid, type and mode joined with "_|@#|_", for example
     * "a1_|@#|_COLLECTOR_|@#|_STANDALONE".
     */
    private final Map<String, Long> itemsByUUID = new ConcurrentHashMap<>();
    /**
     * Holds one id per installation mode, so a later datastore item with the same mode replaces
     * the earlier one.
     */
    private final Map<GlobalConstants.InstallationMode, Long> datastores = new ConcurrentHashMap<>();
    private final Map<String, String> itemTypes = new ConcurrentHashMap<>();

    private RemoteEventProcessorConfigStore() {

        super("remote.event.processor", LOGGER, false, List.of(Map.of("ref.entity", APIConstants.Entity.DISCOVERY,
                        "ref.entity.prop", "discovery.event.processors",
                        "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE,
                        "ref.entity.store", ConfigStore.DISCOVERY),
                Map.of("ref.entity", APIConstants.Entity.OBJECT, "ref.entity.prop", "object.event.processors",
                        "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE, "ref.entity.store", ConfigStore.OBJECT))
        );
    }

    public static RemoteEventProcessorConfigStore getStore() {

        return STORE;
    }

    @Override
    public Future<Void> addItem(long id) {

        Promise<Void> promise = Promise.promise();

        super.addItem(id).onComplete(handler -> {

            if (handler.succeeded()) {

                JsonObject item = this.getItem(id);

                // The stored type and mode strings are used as they are. getItemIdByUUID
                // upper-cases its inputs, so lookups only match items whose type and mode are
                // stored in upper case.
                itemsByUUID.put(item.getString("remote.event.processor.uuid").concat("_|@#|_").concat(item.getString("remote.event.processor.type")).concat("_|@#|_").concat(item.getString("remote.event.processor.installation.mode")), id);

                itemTypes.put(item.getString("remote.event.processor.ip"), item.getString("remote.event.processor.type"));

                if (item.getString("remote.event.processor.type").equalsIgnoreCase(GlobalConstants.BootstrapType.DATASTORE.name())) {

                    datastores.put(GlobalConstants.InstallationMode.valueOf(item.getString("remote.event.processor.installation.mode")), id);
                }
            }

            // Completes whether or not the base add succeeded, so a failed add is not reported to
            // the caller.
            promise.complete();
        });

        return promise.future();
    }

    @Override
    public void deleteItem(long id) {

        // Unknown ids are ignored. For a known id, the delete also goes to the cache store, and
        // then every index is rebuilt so that entries pointing at the removed id disappear.
        if (items.containsKey(id)) {

            super.deleteItem(id);

            RemoteEventProcessorCacheStore.getStore().deleteItem(id);

            this.init();
        }

    }

    @Override
    public void deleteItems(JsonArray ids) {

        // Here there is no existence check and no cache-store delete; the indexes are simply
        // rebuilt from the remaining items.
        super.deleteItems(ids);

        this.init();
    }

    public Long getItemByMode(GlobalConstants.InstallationMode installationMode) {

        // Returns null when no datastore has been indexed for that mode.
        return datastores.getOrDefault(installationMode, null);
    }

    /**
     * A null type defaults to COLLECTOR and a null mode to STANDALONE, and both are upper-cased.
     * For example, ("a1", "collector", null) looks up "a1_|@#|_COLLECTOR_|@#|_STANDALONE".
     */
    public Long getItemIdByUUID(String uuid, String remoteEventProcessorType, String installationMode) {

        if (remoteEventProcessorType == null) {

            remoteEventProcessorType = GlobalConstants.BootstrapType.COLLECTOR.name();
        }

        if (installationMode == null) {

            installationMode = GlobalConstants.InstallationMode.STANDALONE.name();
        }

        return itemsByUUID.get(uuid.concat("_|@#|_").concat(remoteEventProcessorType.toUpperCase()).concat("_|@#|_").concat(installationMode.toUpperCase()));
    }

    public String getItemType(String ip) {

        // Returns null for an IP with no indexed item.
        return itemTypes.getOrDefault(ip, null);
    }

    private void init() {

        // Any exception stops the rebuild and is only logged, so the indexes can be left partly
        // filled.
        try {

            // The maps are cleared before refilling, so concurrent readers can briefly get null
            // for keys that exist.
            itemsByUUID.clear();

            itemTypes.clear();

            datastores.clear();

            // Items are grouped by composite key, and only the first id in each group is kept. A
            // missing mode is keyed as STANDALONE here.
            items.values().stream().filter(item -> item.getString("remote.event.processor.uuid") != null).collect(Collectors.groupingBy(item -> item.getString("remote.event.processor.uuid").concat("_|@#|_").concat(item.getString("remote.event.processor.type")).concat("_|@#|_").concat(item.getString("remote.event.processor.installation.mode", GlobalConstants.InstallationMode.STANDALONE.name())), Collectors.mapping(item -> item.getLong("id"), Collectors.toList()))).forEach((key, value) -> this.itemsByUUID.put(key, value.getFirst()));

            // When several items share an IP, the type of the first one in iteration order is
            // kept.
            items.values().stream().filter(item -> item.getString("remote.event.processor.ip") != null).collect(Collectors.groupingBy(item -> item.getString("remote.event.processor.ip"), Collectors.mapping(item -> item.getString("remote.event.processor.type"), Collectors.toList()))).forEach((key, value) -> this.itemTypes.put(key, value.getFirst()));

            for (Map.Entry<Long, JsonObject> entry : items.entrySet()) {

                if (entry.getValue().getString("remote.event.processor.type").equalsIgnoreCase(GlobalConstants.BootstrapType.DATASTORE.name())) {

                    this.datastores.put(GlobalConstants.InstallationMode.valueOf(entry.getValue().getString("remote.event.processor.installation.mode")), CommonUtil.getLong(entry.getKey()));

                    // Every rebuild re-sends each datastore item, so a delete of any item
                    // re-registers all datastores.
                    Bootstrap.vertx().eventBus().send("datastore.register",entry.getValue());
                }
            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }
    }


    @Override
    public Future<Void> initStore() {

        Promise<Void> promise = Promise.promise();

        // The indexes are built only after the base load succeeds; otherwise its failure cause is
        // passed on.
        super.initStore().onComplete(handler -> {

            if (handler.succeeded()) {

                try {

                    this.init();

                    promise.complete();

                    LOGGER.info(String.format("store %s initialized...", this.getClass().getSimpleName()));

                } catch (Exception exception) {

                    promise.fail(exception);

                    LOGGER.warn("failed to init remote event processor config store...");

                    LOGGER.error(exception);
                }
            } else {

                promise.fail(handler.cause());
            }
        });

        return promise.future();
    }
}
