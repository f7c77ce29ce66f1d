/*
 * Loads encrypted SNMP OID group templates from the db-files/snmp-templates directory into memory
 * and answers lookups from that cache. It keeps two maps: one from group id to group object, and
 * one from each template file's name to the ids of the groups read from that file. initStore must
 * finish before any lookup. On a collector bootstrap it fails without reading anything.
 * getItemsByType goes from a vendor name to that vendor's id list and then to the group objects.
 * It returns copies of the groups whose device type is the generic SNMP type or the requested
 * type.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.CipherUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SNMPTemplateOIDGroupCacheStore extends AbstractCacheStore {

    private static final Logger LOGGER = new Logger(SNMPTemplateOIDGroupCacheStore.class,"store","SNMP Template OID Group Cache Store");

    private static final SNMPTemplateOIDGroupCacheStore STORE = new SNMPTemplateOIDGroupCacheStore();

    /**
     * Maps a template file's bare name to the ids of the groups it contained. Only initStore fills
     * it, so ids added later through updateItem never appear in the vendor lists.
     */
    private final Map<String,JsonArray> itemsByVendor = new ConcurrentHashMap<>();

    /**
     * Maps a group id to its group object. All getters read this map, and updateItem and
     * deleteItem change it.
     */
    private final Map<String,JsonObject> items = new ConcurrentHashMap<>();

    private SNMPTemplateOIDGroupCacheStore (){

    }

    public static SNMPTemplateOIDGroupCacheStore getStore() {
        return STORE;
    }

    @Override
    public Future<Void> initStore() {

        final Promise<Void> promise = Promise.promise();

        // Collector nodes do not load templates, so the returned future fails at once.
        if(GlobalConstants.BootstrapType.COLLECTOR == Bootstrap.bootstrapType()) {

            promise.fail("remote event processor can not init store... it must be master or default boot sequence...");
        }
        else {

            // Reading the directory, reading the files and decrypting them are all blocking work,
            // so they run off the event loop. The result handler then passes the outcome on to the
            // promise.
            Bootstrap.vertx().<Void>executeBlocking(future -> {

                try {

                    final List<String> files = Bootstrap.vertx().fileSystem().readDirBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR
                            + "snmp-templates");

                    // A missing or empty template directory fails the initialisation instead of
                    // completing it with an empty cache.
                    if (files != null && !files.isEmpty()) {

                        // One cipher instance is reused to decrypt every file.
                        final CipherUtil cipher = new CipherUtil();

                        files.forEach(file -> {

                            // file has vendor name. that is template is for particular vendor.

                            try {

                                // A failure on one file is caught inside the loop, logged and
                                // skipped. The remaining files still load, and the store still
                                // completes.
                                final Buffer buffer = Bootstrap.vertx().fileSystem().readFileBlocking(file);

                                final JsonArray groups = new JsonArray(cipher.decrypt(buffer.toString()));

                                if (!groups.isEmpty()) {

                                    final JsonArray groupIds = new JsonArray();

                                    // The id list is registered under the file name before it is
                                    // filled. A file whose groups all lack ids still gives its
                                    // vendor an empty list. readDirBlocking returns paths, so
                                    // getName strips the directory part.
                                    itemsByVendor.put(new File(file).getName(),groupIds);

                                    for(int index = 0 ; index < groups.size() ; index++) {

                                        final JsonObject group = groups.getJsonObject(index);

                                        // Null or empty entries in the decrypted array are
                                        // ignored.
                                        if (group != null && !group.isEmpty()) {

                                            final String id = group.getString("oid.group.id");

                                            // A group without an oid.group.id is neither listed
                                            // nor cached.
                                            if(CommonUtil.isNotNullOrEmpty(id)) {

                                                groupIds.add(id);

                                                // put returns the same object, so the cached group
                                                // carries the "_type" field set to "0". If the same
                                                // id appears in two files, the later file replaces
                                                // the cached object, but both vendor lists keep the
                                                // id.
                                                items.put(id, group.put("_type","0"));

                                                if (CommonUtil.debugEnabled()) {

                                                    // The debug output strips sensitive fields from the
                                                    // cached group before printing it.
                                                    LOGGER.debug(String.format("item added %s into the store", CommonUtil.removeSensitiveFields(items.get(id),false).encodePrettily()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception exception) {

                                LOGGER.error(exception);
                            }
                        });

                        // Completion does not depend on how many files loaded. A run where every
                        // file failed still succeeds.
                        future.complete();

                        LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));
                    } else {

                        future.fail("no " + "snmp" + " device templates found...");
                    }
                } catch (Exception exception) {

                    future.fail(exception.getMessage());

                    LOGGER.error(exception);
                }
            }, result -> {

                if (result.succeeded()) {

                    promise.complete();
                } else {

                    promise.fail(result.cause());
                }
            });
        }

        return promise.future();
    }

    /**
     * This only replaces or adds the cached object. It does not add the id to any vendor list.
     */
    public void updateItem(final String id, final JsonObject item) {

        items.put(id, item);
    }

    public void deleteItem(final String id) {

        items.remove(id);
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the cache. Returns null for an
     * unknown id.
     */
    public JsonObject getItem(final String id) {

        return items.containsKey(id) ? items.get(id).copy() : null;
    }

    /**
     * Returns null for an unknown id, and also when the group has no oid.group.name field.
     */
    public String getGroupName(final String id) {

        return items.containsKey(id) ? items.get(id).getString("oid.group.name") : null;
    }

    // this method will return the vendor's group templates that are either generic snmp device templates or match the given device type.

    public JsonArray getItemsByType(String vendor, NMSConstants.Type type) {

        // This local variable shadows the field, which is why the stream below reaches the id map
        // through this.items.
        JsonArray items = null;

        // The vendor is normalised to match template file names. For example, "Cisco Systems"
        // becomes "cisco-systems". The comparison is exact, so a file named with a different case
        // or extension does not match.
        vendor = vendor.replaceAll(" ", "-").toLowerCase();

        // if it has vendor type group template.

        if (itemsByVendor.containsKey(vendor)) {

            // group by snmp generic and device specific type.

            // if generic type then copy the group template for generic.

            // if device specific type then copy the group template for that device type.

            items = new JsonArray(itemsByVendor.get(vendor).stream()

                    .filter(item -> this.items.get(item).getString("oid.group.device.type").equalsIgnoreCase(NMSConstants.Type.SNMP_DEVICE.getName())

                            || this.items.get(item).getString("oid.group.device.type").equalsIgnoreCase(type.getName()))

                    .map(item -> this.items.get(item).copy()).collect(Collectors.toList()));
        }

        // The result is null when the vendor has no template file. Otherwise it holds copies of
        // the matching groups, possibly none, in the order of the vendor's id list.
        return items;
    }
}
