/*
 * Keeps SNMP trap profile records through AbstractConfigStore and builds four indexes over them.
 * The indexes map a trap OID to its drop-filter profile id, a trap OID to its profile, an
 * auto-clear OID to its profile id, and a profile id to its auto-clear timer. initStore loads the
 * base records and then schedules a full rebuild of the indexes. addItem patches the indexes for
 * one record, while updateItem and deleteItem schedule a full rebuild. The rebuild is a blocking
 * task that nobody waits on, so the indexes can briefly lag behind the records or read as empty.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SNMPTrapProfileConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(SNMPTrapProfileConfigStore.class,"store","SNMP Trap Profile Config Store");

    private static final SNMPTrapProfileConfigStore STORE = new SNMPTrapProfileConfigStore();

    /**
     * Maps a trap OID to the id of a profile whose drop status is "yes". getFilterProfileId reads
     * it.
     */
    private final Map<String,Long> filterProfiles = new ConcurrentHashMap<>();

    /**
     * Maps an auto-clear OID to the id of the profile that clears on that OID.
     */
    private final Map<String,Long> clearProfilesByOID = new ConcurrentHashMap<>();

    /**
     * Maps a profile id to its auto-clear timer value.
     */
    private final Map<Long,Integer> clearProfilesByTimer = new ConcurrentHashMap<>();

    /**
     * Maps a trap OID to its profile object. getTrapProfiles hands out copies of these.
     */
    private final Map<String,JsonObject> itemsByOID = new ConcurrentHashMap<>();

    private SNMPTrapProfileConfigStore() {

        // Declares that the forwarder store's multi-valued snmp.trap.forwarder.traps property
        // refers to profiles of this store. The base class handles what the reference means.
        super("snmp.trap.profile",LOGGER,false, List.of(Map.of("ref.entity", APIConstants.Entity.SNMP_TRAP_FORWARDER, "ref.entity.prop", "snmp.trap.forwarder.traps","ref.entity.store",AbstractConfigStore.ConfigStore.SNMP_TRAP_FORWARDER,"ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.MULTI_VALUE)));
    }

    public static SNMPTrapProfileConfigStore getStore() {
        
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        final Promise<Void> promise = Promise.promise();

        // The indexes are built only after the base records have loaded. If loading fails, the
        // cause is passed on and the indexes stay empty.
        super.initStore().onComplete(result -> {

            if(result.succeeded()) {

                // init only schedules the rebuild, so this promise completes before the indexes
                // are filled.
                init();

                promise.complete();
            }
            else {

                promise.fail(result.cause());
            }
        });

        return promise.future();
    }

    @Override
    public Future<Void> addItem(long id) {

        final Promise<Void> promise = Promise.promise();

        super.addItem(id).onComplete(result -> {

            try
            {
                if(result.succeeded()) {

                    // getItem reads the record that super.addItem has just loaded.
                    final JsonObject item = getItem(id);

                    // The drop status is compared ignoring case. put replaces any earlier filter
                    // profile for the same OID, so the most recently added one wins.
                    if (item.getString("snmp.trap.profile.drop.status").equalsIgnoreCase("yes")) {

                        filterProfiles.put(item.getString("snmp.trap.profile.oid"), item.getLong("id"));
                    }

                    // Every added profile is indexed by its OID, replacing any profile already
                    // held for it.
                    itemsByOID.put(item.getString("snmp.trap.profile.oid"), item);

                    // Both auto-clear indexes apply only when the status key is present and equals
                    // "yes", ignoring case.
                    if (item.containsKey("snmp.trap.profile.auto.clear.status") && item.getString("snmp.trap.profile.auto.clear.status").equalsIgnoreCase("yes")) {

                        // clear profiles by reference oid.

                        if (item.getString("snmp.trap.profile.auto.clear.oid") != null) {

                            // Profiles without a clear OID are left out of this index.
                            clearProfilesByOID.put(item.getString("snmp.trap.profile.auto.clear.oid"), item.getLong("id"));
                        }

                        // clear profiles by timer.

                        if (item.getInteger("snmp.trap.profile.auto.clear.timer") != null) {

                            // Profiles without a timer are left out of this index.
                            clearProfilesByTimer.put(item.getLong("id"), item.getInteger("snmp.trap.profile.auto.clear.timer"));
                        }
                    }
                }

                promise.complete();
            }
            catch (Exception exception) {

                // Any exception while indexing, such as a missing field, is logged and fails the
                // returned future.
                LOGGER.error(exception);

                promise.fail(exception);
            }
        });

        return promise.future();
    }

    private void init() {

        Bootstrap.vertx().executeBlocking(future -> {

            try
            {
                // All four maps are emptied first so that removed or changed profiles leave no
                // stale entries. Readers may see empty maps until the streams below refill them.
                filterProfiles.clear();

                itemsByOID.clear();

                clearProfilesByOID.clear();

                clearProfilesByTimer.clear();

                // Drop-enabled profiles are grouped by OID and one id is kept per OID. This
                // matches addItem's rule of one filter profile per OID.
                items.values().parallelStream()
                        .filter(item -> item.getString("snmp.trap.profile.drop.status") != null && item.getString("snmp.trap.profile.drop.status").equalsIgnoreCase("yes"))
                        .collect(Collectors.groupingBy(item -> item.getString("snmp.trap.profile.oid"), Collectors.mapping(item -> item.getLong("id"), Collectors.toList()))).forEach((key, value) -> filterProfiles.put(key,value.getFirst()));

                // Profiles without an OID are skipped. When several share an OID, only one profile
                // object is kept.
                items.values().parallelStream()
                        .filter(item -> item.getString("snmp.trap.profile.oid") != null)
                        .collect(Collectors.groupingBy(item -> item.getString("snmp.trap.profile.oid"), Collectors.toList())).forEach((key, values) -> itemsByOID.put(key, values.getFirst()));

                // Auto-clear profiles with a clear OID are grouped by that OID, and one profile id
                // is kept for each.
                items.values().parallelStream()
                        .filter(item -> item.containsKey("snmp.trap.profile.auto.clear.status") && item.getString("snmp.trap.profile.auto.clear.status").equalsIgnoreCase("yes") && item.getString("snmp.trap.profile.auto.clear.oid") != null)
                        .collect(Collectors.groupingBy(item -> item.getString("snmp.trap.profile.auto.clear.oid"), Collectors.mapping(item -> item.getLong("id"), Collectors.toList()))).forEach((key, values) -> clearProfilesByOID.put(key, values.getFirst()));

                // The grouping is by profile id, so each list holds that profile's single timer
                // value.
                items.values().parallelStream()
                        .filter(item -> item.containsKey("snmp.trap.profile.auto.clear.status") && item.getString("snmp.trap.profile.auto.clear.status").equalsIgnoreCase("yes") && item.getInteger("snmp.trap.profile.auto.clear.timer") != null)
                        .collect(Collectors.groupingBy(item -> item.getLong("id"), Collectors.mapping(item -> item.getInteger("snmp.trap.profile.auto.clear.timer"), Collectors.toList()))).forEach((key, values) -> clearProfilesByTimer.put(key, values.getFirst()));
                
                // The empty result handler means a failed rebuild is only visible in the log.
                future.complete();
            }
            catch (Exception exception) {

                LOGGER.error(exception);

                future.fail(exception.getMessage());
            }
        },false,result -> {

        });
    }

    @Override
    public Future<Void> updateItem(long id) {

        // The rebuild runs after the base update whether or not the update succeeded.
        return super.updateItem(id).onComplete(result -> init());
    }

    @Override
    public void deleteItem(long id) {

        // Deleting an unknown id does nothing, so no rebuild is scheduled for it.
        if(items.containsKey(id)) {

            super.deleteItem(id);

            init();
        }
    }

    public Long getFilterProfileId(final String oid) {

        // Returns GlobalConstants.DUMMY_ID rather than null when no drop profile covers the OID.
        return filterProfiles.getOrDefault(oid, GlobalConstants.DUMMY_ID);
    }

    public JsonObject getTrapProfiles(String oid) {

        // Returns a copy of the profile for the OID, or null when none is indexed.
        return itemsByOID.containsKey(oid) ? itemsByOID.get(oid).copy() : null;
    }
}
