package com.ixnemex.store;

import com.ixnemex.api.APIConstants;
import com.ixnemex.nms.NMSConstants;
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

/**
 * The AgentConfigStore class is responsible for managing the configuration of agents.
 * It extends the AbstractConfigStore class and provides specific functionality for agent configuration.
 */
public class AgentConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(AgentConfigStore.class, "store", "Agent Config Store");
    private static final AgentConfigStore STORE = new AgentConfigStore();

    /**
     * Maps an agent.id value to the config item id. addItem keeps it current, and init rebuilds it
     * after deletes.
     */
    private final Map<String, Long> itemsByUUID = new ConcurrentHashMap<>();

    /**
     * Constructor for the AgentConfigStore class.
     * Initializes the store with configuration details.
     */
    private AgentConfigStore() {
        // Two kinds of reference are declared for agents. One is the multi-valued discovery.agents
        // list on discoveries. The other is objects whose object.category is the service-check
        // category, matched through object.agent.
        super("agent", LOGGER, false, List.of(
                // discovery -> agents
                Map.of(
                        "ref.entity", APIConstants.Entity.DISCOVERY,
                        "ref.entity.prop", "discovery.agents",
                        "ref.entity.store", ConfigStore.DISCOVERY,
                        "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE
                ),
                // agent -> service checks
                Map.of(
                        "ref.entity", APIConstants.Entity.OBJECT,
                        "ref.entity.store", ConfigStore.OBJECT,
                        "ref.entity.context.prop.key", "object.category",
                        "ref.entity.context.prop.value", NMSConstants.Category.SERVICE_CHECK.getName(),
                        "ref.entity.context.prop.condition", "object.agent",
                        "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.CONTEXT_VALUE
                )
        ));
    }

    /**
     * Retrieves the singleton instance of the AgentConfigStore class.
     *
     * @return The AgentConfigStore instance.
     */
    public static AgentConfigStore getStore() {
        return STORE;
    }

    /**
     * Rebuilds the agent UUID to agent ID index from the store items.
     */
    private void init() {
        this.itemsByUUID.clear();

        this.items.values().stream()
                .filter(item -> item.getString("agent.id") != null)
                .collect(Collectors.groupingBy(item -> item.getString("agent.id"), Collectors.mapping(item -> item.getLong("id"), Collectors.toList())))
                .forEach((key, value) -> this.itemsByUUID.put(key, value.getFirst()));
    }

    /**
     * Adds an agent item to the configuration store.
     *
     * @param id The ID of the agent item to be added.
     * @return A Future indicating the completion of the operation.
     */
    @Override
    public Future<Void> addItem(final long id) {
        final var promise = Promise.<Void>promise();

        // The returned future always succeeds, even when the parent add fails. In that case the
        // UUID index is simply left unchanged.
        super.addItem(id)
                .onComplete(result -> {
                    if (result.succeeded()) {
                        this.itemsByUUID.put(this.getItem(id).getString("agent.id"), id);
                    }

                    promise.complete();
                });

        return promise.future();
    }

    /**
     * Deletes an agent item from the configuration store.
     *
     * @param id The ID of the agent item to be deleted.
     */
    @Override
    public void deleteItem(final long id) {
        // Unknown ids are ignored, and the index is not rebuilt for them.
        if (this.items.containsKey(id)) {
            super.deleteItem(id);

            // The index is rebuilt rather than having one key removed, so that another item with
            // the same agent.id can take its place.
            this.init();
        }
    }

    /**
     * Deletes multiple agent items from the configuration store.
     *
     * @param ids An array of IDs of the agent items to be deleted.
     */
    @Override
    public void deleteItems(final JsonArray ids) {
        // Always rebuilds the index, even when none of the ids existed.
        super.deleteItems(ids);

        this.init();
    }

    /**
     * Retrieves the agent UUID associated with a given agent ID.
     *
     * @param id The ID of the agent.
     * @return The agent UUID as a string, or null if the agent is not found.
     */
    public String getAgentUUID(final long id) {
        return this.existItem(id) ? this.items.get(id).getString("agent.id") : null;
    }

    /**
     * Retrieves the agent ID associated with a given agent UUID.
     *
     * @param uuid The UUID of the agent.
     * @return The agent ID as a long, or -1 if the agent is not found.
     */
    public Long getAgentId(final String uuid) {
        // Returns -1 for an unknown UUID. A null uuid throws, because ConcurrentHashMap rejects
        // null keys.
        return this.itemsByUUID.containsKey(uuid) ? this.itemsByUUID.get(uuid) : CommonUtil.getLong(-1);
    }

    /**
     * Initializes the AgentConfigStore and loads agent configurations during startup.
     * @return A Future indicating the completion of the operation.
     */
    @Override
    public Future<Void> initStore() {
        final var promise = Promise.<Void>promise();

        super.initStore()
                .onComplete(result -> {
                    if (result.succeeded()) {
                        try {
                            // The index can only be built once the parent has loaded the items. A
                            // failure here fails the whole init.
                            this.init();

                            promise.complete();
                        } catch (Exception exception) {
                            promise.fail(exception);

                            LOGGER.warn("failed to init agent config store...");
                            LOGGER.error(exception);
                        }
                    } else {
                        promise.fail(result.cause());
                    }
                });

        return promise.future();
    }

    /**
     * Returns the number of provisioned agent items.
     *
     * @return The number of provisioned agent items.
     */
    public int getProvisionedItems() {
        return this.items.size();
    }

    /**
     * Counts the agents whose metric agent is disabled or that are registered as remote event processors.
     *
     * @return The count of reserved metric agents.
     */
    public int getReservedMetricAgents() {
        // An agent counts once if its metric agent status is "no" in any case, or if its agent.id
        // is a remote event processor UUID, or both. agent.configs is stored as a JSON string, and
        // an item without an "agent" object throws here.
        int count = 0;

        for (final var item : this.items.entrySet()) {
            final var configs = new JsonObject(item.getValue().getString("agent.configs"));

            if ("no".equalsIgnoreCase(configs.getJsonObject("agent").getString("metric.agent.status")) ||
                    RemoteEventProcessorConfigStore.getStore().getItemByValue("remote.event.processor.uuid", configs.getJsonObject("agent").getString("agent.id")) != null) {
                count++;
            }
        }

        return count;
    }

    /**
     * Updates or adds an agent item to the configuration store.
     *
     * @param id   The ID of the agent.
     * @param item The JSON object representing the agent.
     */
    public void updateItem(final long id, final JsonObject item) {
        // Writes only the item map. A changed agent.id is not reflected in the UUID index until
        // init runs again.
        this.items.put(id, item);
    }
}
