/*
 * Maps single IP address strings to the name of the IP group that lists them, answering getDomain
 * lookups during flow handling. Items from the "flow.ip.group" table are held in items, and each
 * item's "flow.ip.group" array of addresses, ranges and "xx" wildcards is expanded into the shared
 * domains map on load, add, update and delete. Unlike the mapper stores, the expansion receives
 * only the group name, not the whole item.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlowIPGroupConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(FlowIPGroupConfigStore.class, "store", "Flow IP Group Config Store");

    /**
     * Single shared instance returned by getStore.
     */
    private static final FlowIPGroupConfigStore STORE = new FlowIPGroupConfigStore();

    /**
     * Maps an address string to its group name; when groups overlap, the item expanded last wins.
     */
    private final Map<String, String> domains = new ConcurrentHashMap<>();

    private FlowIPGroupConfigStore() {
        super("flow.ip.group", LOGGER, false);
    }

    public static FlowIPGroupConfigStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        final Promise<Void> promise = Promise.promise();

        try {

            // The promise completes only in this callback, once the fetch result is known.
            Bootstrap.configDBService().getAll("flow.ip.group",result -> {

                if (result.succeeded()) {

                    // Cleared only after a successful fetch, so a failed reload keeps the old
                    // groups.
                    this.items.clear();
                    this.domains.clear();

                    if (result.result() != null && !result.result().isEmpty()) {

                        for (int i = 0; i < result.result().size(); i++) {

                            final var item = result.result().getJsonObject(i);

                            this.items.put(item.getLong("id"), item);

                            // update reads the item from items, so it must be stored first.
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

    /**
     * Returns null for an address that no group covers. The string must match a key exactly.
     */
    public String getDomain(final String ipAddress) {
        return this.domains.get(ipAddress);
    }

    @Override
    public Future<Void> addItem(final long id) {
        // The group's addresses are indexed only if the base addItem succeeds.
        return super.addItem(id).onComplete(item -> {
            if (item.succeeded()) {
                update(id, true);
            }
        });
    }

    @Override
    public Future<Void> updateItem(final long id) {
        // drop the old mappings first, then rebuild them from the refreshed item
        update(id,false);
        // If the refresh fails, the addresses removed above are left unmapped.
        return super.updateItem(id).onComplete(item -> {
            if (item.succeeded()) {
                update(id,true);
            }
        });
    }

    @Override
    public void deleteItem(final long id) {
        // This must precede the base delete, because update needs the item in items to find its
        // addresses.
        update(id, false);
        super.deleteItem(id);
    }

    @Override
    public void deleteItems(final JsonArray ids) {

        // Null or empty input is a no-op; each id is handled by deleteItem.
        if (ids != null && !ids.isEmpty()) {
            for (int i = 0; i < ids.size(); i++) {
                deleteItem(ids.getLong(i));
            }
        }
    }

    private void update(final long id, final boolean add) {
        try {
            var item = this.items.get(id);
            if (item != null) {

                final var groups = item.getJsonArray("flow.ip.group");

                for (int i = 0; i < groups.size(); i++) {

                    final var ipGroup = groups.getString(i);

                    if (ipGroup.contains("-")) {
                        final var tokens = ipGroup.split("-");
                        var start = tokens[0].trim();
                        // "a.b.c.d-e" shorthand: the end address shares the start's first three octets
                        if (tokens[1].trim().matches("\\d+")) {
                            update(start, start.substring(0, start.lastIndexOf('.')) + "."
                                    + tokens[1].trim(), item.getString("flow.ip.group.name"), add);
                        } else {
                            update(start, ipGroup.split("-")[1].trim(), item.getString("flow.ip.group.name"), add);
                        }
                    } else if (ipGroup.contains("xx")) {
                        update(ipGroup, ipGroup, item.getString("flow.ip.group.name"), add);
                    } else {
                        if (add) {
                            // ConcurrentHashMap rejects null values, so an item without a name
                            // throws here and the catch logs it.
                            this.domains.put(ipGroup, item.getString("flow.ip.group.name"));
                        } else {
                            this.domains.remove(ipGroup);
                        }
                    }
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * The range is applied only when APIUtil.validateRange accepts the substituted pair; otherwise
     * nothing changes.
     */
    private void update(String start, String end, final String ipGroupName, final boolean add) {
        try {

            // "xx" wildcard octets span 0 to 255
            if (start.contains("xx")) {
                start = start.replaceAll("xx","0");
            }

            if (end.contains("xx")) {
                end = end.replaceAll("xx","255");
            }

            if (APIUtil.validateRange(start, end)) {
                if (add) {
                    CommonUtil.calculateIPRange(InetAddress.getByName(start), InetAddress.getByName(end))
                            .forEach(ip -> this.domains.put(ip, ipGroupName));
                } else {
                    // Removal is by address key, so an address that another group also covers
                    // becomes unmapped too.
                    CommonUtil.calculateIPRange(InetAddress.getByName(start), InetAddress.getByName(end)).forEach(this.domains::remove);
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }
}
