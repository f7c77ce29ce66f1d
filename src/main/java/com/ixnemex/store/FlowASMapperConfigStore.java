/*
 * Keeps an in-memory index from single IP address strings to autonomous-system details (name,
 * number, organization) so that flow records can be tagged by address. Configuration items from
 * the "flow.as.mapper" table are held in items. Every load, add, update or delete re-expands that
 * item's "flow.as.mapper.group" entries into the shared mappings map. An entry may be a single
 * address, a "start-end" range, a shorthand range or an "xx" wildcard, and ranges become one key
 * per address. setAS is a plain map read, so it reflects whatever the last expansion left.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.api.APIUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlowASMapperConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(FlowASMapperConfigStore.class, "store","Flow AS Mapper Config Store");

    /**
     * Single shared instance; the constructor is private, so getStore is the only way to reach it.
     */
    private static final FlowASMapperConfigStore STORE = new FlowASMapperConfigStore();

    /**
     * Maps an address string to a three-element list that setAS reads by position: 0 is name, 1 is
     * number, 2 is organization. It is a ConcurrentHashMap, so rebuilds and lookups from different
     * threads need no external locking.
     */
    private final Map<String, List<String>> mappings = new ConcurrentHashMap<>();

    private FlowASMapperConfigStore() {
        super("flow.as.mapper", LOGGER, true);
    }

    public static FlowASMapperConfigStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        Promise<Void> promise = Promise.promise();

        try {

            // The result arrives in this callback, so the returned future completes only from
            // inside it, not when getAll returns.
            Bootstrap.configDBService().getAll("flow.as.mapper",result -> {

                if (result.succeeded()) {

                    // Both maps are cleared only after a successful fetch, so a failed reload
                    // keeps the previous contents.
                    this.items.clear();
                    this.mappings.clear();

                    if (result.result() != null && !result.result().isEmpty()) {

                        for (int i = 0; i < result.result().size(); i++) {

                            var item = result.result().getJsonObject(i);

                            this.items.put(item.getLong("id"), item);

                            // The item must already be in items, because update reads it back by
                            // id.
                            update(item.getLong("id"), true);

                        }
                    }

                    promise.complete();

                    LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));

                } else {

                    promise.fail(result.cause());

                    LOGGER.fatal(String.format("failed to init store %s , reason : %s...",
                            getClass().getSimpleName(), result.cause()));
                }
            });

        } catch (final Exception exception) {

            promise.fail(exception);

            LOGGER.error(exception);
        }
        return promise.future();
    }

    @Override
    public Future<Void> addItem(final long id) {
        // onComplete hands back the base future, so the caller sees the base result. Mappings are
        // built only on success, and nothing is built if the item did not land in items.
        return super.addItem(id).onComplete(item -> {
            if (item.succeeded()) {
                update(id, true);
            }
        });
    }

    @Override
    public void addItem(final long id, final JsonObject item) {
        // A null item is ignored, leaving items and mappings unchanged.
        if (item != null) {
            this.items.put(id, item);
            update(id,true);
        }
    }

    @Override
    public Future<Void> updateItem(final long id) {
        // drop the old mappings first, then rebuild them from the refreshed item
        update(id,false);
        // If the refresh fails, the mappings removed above are not rebuilt, and this item's
        // addresses resolve to nothing until a later add or reload.
        return super.updateItem(id).onComplete(item -> {
            if (item.succeeded()) {
                update(id,true);
            }
        });
    }

    @Override
    public void deleteItem(final long id) {
        // This must run before the base delete, because update needs the item still in items to
        // know which addresses to remove.
        update(id, false);
        super.deleteItem(id);
    }

    @Override
    public void deleteItems(final JsonArray ids) {

        // Null or empty input does nothing; each id goes through the overridden deleteItem so its
        // mappings are removed too.
        if (ids != null && !ids.isEmpty()) {
            for (int i = 0; i < ids.size(); i++) {
                deleteItem(ids.getLong(i));
            }
        }
    }

    private void update(final long id, final boolean add) {
        try {
            final var item = this.items.get(id);
            if (item != null) {

                final var ipAddresses = item.getJsonArray("flow.as.mapper.group");
                for (int i = 0; i < ipAddresses.size(); i++) {
                    final var ipGroup = ipAddresses.getString(i);
                    if (ipGroup.contains("-")) {
                        final var tokens = ipGroup.split("-");
                        final var start = tokens[0].trim();
                        // "a.b.c.d-e" shorthand: the end address shares the start's first three octets
                        if (tokens[1].trim().matches("\\d+")) {
                            update(start, start.substring(0, start.lastIndexOf('.')) + "." + tokens[1].trim(), item, add);
                        } else {
                            update(start, ipGroup.split("-")[1].trim(), item, add);
                        }
                    } else if (ipGroup.contains("xx")) {
                        update(ipGroup, ipGroup, item, add);
                    } else {
                        // The address is used as the key exactly as written, without trimming.
                        // Arrays.asList accepts nulls, so a missing field is stored as null.
                        if (add) {
                            mappings.put(ipGroup, new ArrayList<>(Arrays.asList(item.getString("flow.as.mapper.name"),
                                    item.getString("flow.as.mapper.number"), item.getString("flow.as.mapper.organization"))));
                        } else {
                            // Removal goes by key alone, so an address that another item also
                            // lists loses its mapping as well.
                            mappings.remove(ipGroup);
                        }
                    }
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Addresses are added or removed only when APIUtil.validateRange accepts the pair; otherwise
     * the entry is skipped without logging.
     */
    private void update(String start, String end, final JsonObject item, final boolean add) {
        try {

            // "xx" wildcard octets span 0 to 255
            if (start.contains("xx")) {
                start = start.replaceAll("xx", "0");
            }

            if (end.contains("xx")) {
                end = end.replaceAll("xx", "255");
            }

            if (APIUtil.validateRange(start, end)) {
                if (add) {
                    final var asName = item.getString("flow.as.mapper.name");

                    final var asNumber = item.getString("flow.as.mapper.number");

                    final var asOrganization = item.getString("flow.as.mapper.organization");

                    // List.of rejects null elements, so if any of the three fields is missing the
                    // first put throws and the catch below logs it.
                    CommonUtil.calculateIPRange(InetAddress.getByName(start), InetAddress.getByName(end)).forEach(ip -> this.mappings.put(ip,
                            new ArrayList<>(List.of(asName, asNumber, asOrganization))));

                } else {
                    CommonUtil.calculateIPRange(InetAddress.getByName(start), InetAddress.getByName(end)).forEach(this.mappings::remove);
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Writes flowType + ".as", ".asn" and ".aso"; with flowType "src" the keys are "src.as",
     * "src.asn" and "src.aso". The ip must match a key exactly, and an unmapped address leaves
     * flow unchanged.
     */
    public void setAS(final String ip, final JsonObject flow, final String flowType) {
        final var mapping = this.mappings.get(ip);
        if (mapping != null) {
            flow.put(flowType + ".as", mapping.get(0));
            flow.put(flowType + ".asn", mapping.get(1));
            flow.put(flowType + ".aso", mapping.get(2));
        }
    }
}
