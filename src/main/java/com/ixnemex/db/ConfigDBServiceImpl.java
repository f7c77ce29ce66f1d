/*
 * Stores JSON documents in an encrypted H2 MVStore, where each collection is a map from a long id
 * to an encoded JSON string. Each operation does its storage work on a Vert.x worker thread
 * through executeBlocking, then reports to the caller's handler. The store is opened with
 * auto-commit disabled, so each write method commits once its changes are in place. After a
 * successful write, most methods pass the change to HAConstants.sync unless the remote address is
 * "system" or "observer", and send an audit message unless it is "observer". Reads share one
 * filter shape, an object with a "field" and a "value". Backups copy the live maps into a fresh
 * store and zip the result.
 */
package com.ixnemex.db;

import com.ixnemex.GlobalConstants;
import com.ixnemex.api.BackupProfile;
import com.ixnemex.ha.HAConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.h2.mvstore.MVStore;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Service instances are only usable after the constructor's handler reports success, because the
 * store is opened asynchronously and stays null until then.
 */
public class ConfigDBServiceImpl implements ConfigDBService {

    private static final Logger LOGGER = new Logger(ConfigDBServiceImpl.class, "db", "Config DB Service");

    /**
     * Used both to run the blocking store work and to reach the event bus for audit messages.
     */
    private final Vertx vertx;

    /**
     * Assigned once, on a worker thread, by the constructor; every other method reads it and
     * assumes it is already open.
     */
    private MVStore configDB;


    /**
     * Package-private, so instances come from elsewhere in this package; the handler gets this
     * instance on success or the open error on failure.
     */
    ConfigDBServiceImpl(final Vertx vertx, final Handler<AsyncResult<ConfigDBService>> handler) {
        this.vertx = vertx;
        // The ordered flag is true, so this open runs after any earlier ordered blocking task from
        // the same context has finished.
        this.vertx.executeBlocking(task -> {
            try (final InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream("db.auth")) {
                final Buffer buffer = Buffer.buffer(IOUtils.toString(Objects.requireNonNull(stream), StandardCharsets.UTF_8));
                // The store file sits in the config folder under the current directory. The key is
                // read from the classpath resource, Base64-decoded and used as the encryption key.
                // A missing resource fails through requireNonNull. Auto-commit is disabled, so
                // nothing written later is durable until commit is called.
                this.configDB = new MVStore.Builder().fileName(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + "motadata").encryptionKey(new String(Base64.getDecoder().decode(buffer.getBytes())).toCharArray()).backgroundExceptionHandler((thread, exception) -> {
                    LOGGER.error(exception);
                }).autoCommitDisabled().open();
                task.complete();
            } catch (final Exception exception) {
                // The task is failed before logging, so the handler sees the cause even if logging
                // itself throws.
                task.fail(exception);
                LOGGER.error(exception);
            }
        }, true, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture(this));
            } else {
                handler.handle(Future.failedFuture(result.cause()));
            }
        });
    }

    /**
     * Writes one document and returns its id. The caller's document is changed in place: it gains
     * "id" and, when absent, "_type". The callback then uses that same object for HA sync and
     * auditing.
     */
    @Override
    public ConfigDBService save(final String collection, final JsonObject document, final String user, final String remoteIP, final Handler<AsyncResult<Long>> handler) {
        this.vertx.<Long>executeBlocking(task -> {
            // An existing "id" overwrites the stored document with that key rather than creating a
            // new one. For example, {"id":7,"name":"x"} replaces key 7 and returns 7.
            final long id = document.containsKey("id") ? document.getLong("id") : CommonUtil.newId();
            // Documents default to _type "1". The field-filtered deletes skip documents whose
            // _type is "0", so the default keeps new documents deletable.
            if (!document.containsKey("_type")) {
                document.put("_type", "1");
            }
            // The map is keyed by the long id and holds the encoded JSON text. The id is put into
            // the document before encoding so the stored copy carries its own key.
            this.configDB.openMap(collection).put(id, document.put("id", id).encode());
            // Without this commit the write would remain only in memory, since auto-commit is off.
            this.configDB.commit();
            task.complete(id);
        }, false, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture(result.result()));
                // "system" writes are audited but not replicated, while "observer" writes are
                // neither replicated nor audited.
                if (!remoteIP.equalsIgnoreCase("system") && !remoteIP.equalsIgnoreCase("observer")) {
                    HAConstants.sync(collection, null, document, user, remoteIP, HAConstants.HASyncOperation.SAVE.getName().byteValue(), BackupProfile.BackupProfileType.CONFIG_DB.getName());
                }
                if (!remoteIP.equalsIgnoreCase("observer")) {
                    notify(remoteIP, user, "create", collection, Boolean.TRUE, null, null, document);
                }
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
                if (!remoteIP.equalsIgnoreCase("observer")) {
                    notify(remoteIP, user, "create", collection, Boolean.FALSE, result.cause().getMessage(), null, null);
                }
            }
        });

        return this;
    }

    /**
     * Stores every document in the array under one commit and returns their ids in input order.
     * Each array element is changed in place with "_type" and "id", as in save.
     */
    @Override
    public ConfigDBService saveAll(final String collection, final JsonArray array, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler) {
        // Declared outside the blocking task so the result callback can pass the stored documents
        // to HA sync and to one audit message each.
        final JsonArray createdItems = new JsonArray();
        this.vertx.<JsonArray>executeBlocking(task -> {
            final JsonArray documentIds = new JsonArray();
            for (int i = 0; i < array.size(); i++) {
                final JsonObject document = array.getJsonObject(i);
                if (!document.containsKey("_type")) {
                    document.put("_type", "1");
                }
                // The id logic is the same as in save: a present "id" replaces the stored document
                // with that key, otherwise a fresh id is drawn.
                final long id = document.containsKey("id") ? document.getLong("id") : CommonUtil.newId();
                this.configDB.openMap(collection).put(id, document.put("id", id).encode());
                documentIds.add(id);
                createdItems.add(document);
            }
            // A single commit after the loop makes the batch durable together, rather than one
            // commit per document.
            this.configDB.commit();
            task.complete(documentIds);
        }, false, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture(result.result()));
                // The whole batch is synced as one SAVE_ALL operation, while auditing below still
                // emits one message per document.
                if (!remoteIP.equalsIgnoreCase("system") && !remoteIP.equalsIgnoreCase("observer")) {
                    HAConstants.sync(collection, createdItems, user, HAConstants.HASyncOperation.SAVE_ALL.getName().byteValue(), BackupProfile.BackupProfileType.CONFIG_DB.getName());
                }
                if (!remoteIP.equalsIgnoreCase("observer")) {
                    for (int i = 0; i < createdItems.size(); i++) {
                        notify(remoteIP, user, "create", collection, Boolean.TRUE, null, null, createdItems.getJsonObject(i));
                    }
                }
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
                notify(remoteIP, user, "create", collection, Boolean.FALSE, result.cause().getMessage(), null, null);
            }
        });

        return this;
    }

    /**
     * Returns the matching documents as a JsonArray, each passed through transform. A null or
     * empty filter returns the whole collection. Otherwise the filter's "field" selects the key to
     * test, and its "value" is either one value or a JsonArray of accepted values. Ordered
     * execution keeps reads behind earlier ordered tasks such as the delete methods.
     */
    @Override
    public ConfigDBService get(final String collection, final JsonObject filter, final Handler<AsyncResult<JsonArray>> handler) {
        this.vertx.<JsonArray>executeBlocking(task -> {
            final JsonArray array = new JsonArray();
            if (filter != null && !filter.isEmpty()) {
                // The "id" field is checked against map keys rather than document contents, so a
                // single id needs only one lookup instead of a scan.
                if (filter.getString("field").equalsIgnoreCase("id")) {
                    // For an array of ids the whole map is scanned, and each key is tested with
                    // JsonArray.contains, which compares by equals.
                    if (filter.getValue("value") instanceof JsonArray) {
                        final JsonArray ids = filter.getJsonArray("value");
                        this.configDB.openMap(collection).forEach((k, v) -> {
                            if (ids.contains(k)) {
                                array.add(transform(new JsonObject(CommonUtil.getString(v))));
                            }
                        });
                    } else {
                        // Direct lookup by key. Whether an absent id yields an error or an empty
                        // result depends on how CommonUtil.getString and the JsonObject
                        // constructor treat null.
                        array.add(transform(new JsonObject(CommonUtil.getString(this.configDB.openMap(collection).get(filter.getLong("value"))))));
                    }
                } else {
                    // A document matches when it has the field and its value equals any element of
                    // the value array. For example, field "type" with value ["a","b"] matches a
                    // document whose type is "b".
                    if (filter.getValue("value") instanceof JsonArray) {
                        this.configDB.openMap(collection).forEach((k, v) -> {
                            final JsonObject document = new JsonObject(CommonUtil.getString(v));
                            if (document.containsKey(filter.getString("field")) && filter.getJsonArray("value").contains(document.getValue(filter.getString("field")))) {
                                array.add(transform(document));
                            }
                        });
                    } else {
                        // Single-value match uses equals, so the types must agree as well as the
                        // values.
                        this.configDB.openMap(collection).forEach((k, v) -> {
                            final JsonObject document = new JsonObject(CommonUtil.getString(v));
                            if (document.containsKey(filter.getString("field")) && document.getValue(filter.getString("field")).equals(filter.getValue("value"))) {
                                array.add(transform(document));
                            }
                        });
                    }
                }
            } else {
                // With no filter, every stored value is parsed and returned in the map's key
                // order.
                this.configDB.openMap(collection).values().forEach(v -> array.add(transform(new JsonObject(CommonUtil.getString(v)))));
            }
            task.complete(array);
        }, true, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture(result.result()));
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
            }
        });

        return this;
    }

    /**
     * Builds a copy of the document in which any top-level List or Map value is wrapped as a
     * JsonArray or JsonObject, so getJsonArray and getJsonObject work on the results. Only the top
     * level is converted; deeper values are copied as they are.
     */
    private JsonObject transform(final JsonObject document) {
        final JsonObject transformed = new JsonObject();
        for (final Map.Entry<String, Object> entry : document.getMap().entrySet()) {
            // Parsed JSON can hold raw lists and maps in its backing map, so these are wrapped
            // before being handed to callers.
            if (entry.getValue() instanceof List<?>) {
                transformed.put(entry.getKey(), new JsonArray((List<?>) entry.getValue()));
            } else if (entry.getValue() instanceof Map<?, ?>) {
                transformed.put(entry.getKey(), new JsonObject((Map<String, Object>) entry.getValue()));
            } else {
                transformed.put(entry.getKey(), entry.getValue());
            }
        }
        return transformed;
    }

    /**
     * Equivalent to getOneByQuery with an "id" filter, so it takes the direct key lookup in get.
     */
    @Override
    public ConfigDBService getById(final String collection, final long id, final Handler<AsyncResult<JsonObject>> handler) {
        getOneByQuery(collection, new JsonObject().put("field", "id").put("value", id), result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture(result.result()));
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
            }
        });

        return this;
    }

    /**
     * Returns the first document that get finds, or an empty JsonObject when nothing matches. A
     * missing document is therefore a success with an empty result, not a failure.
     */
    @Override
    public ConfigDBService getOneByQuery(final String collection, final JsonObject query, final Handler<AsyncResult<JsonObject>> handler) {
        get(collection, query, result -> {
            if (result.succeeded()) {
                // For field filters the first element follows map key order, so with several
                // matches the one with the lowest key is returned.
                if (!result.result().isEmpty()) {
                    handler.handle(Future.succeededFuture(result.result().getJsonObject(0)));
                } else {
                    handler.handle(Future.succeededFuture(new JsonObject()));
                }
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
            }
        });

        return this;
    }

    /**
     * Returns the document stored under the smallest key of the collection, or an empty object if
     * the collection has none.
     */
    @Override
    public ConfigDBService getOne(final String collection, final Handler<AsyncResult<JsonObject>> handler) {
        this.vertx.<JsonObject>executeBlocking(task -> {
            if (!this.configDB.openMap(collection).isEmpty()) {
                // The first key in the MVMap is the lowest id, because entries are kept sorted by
                // key.
                final long key = CommonUtil.getLong(this.configDB.openMap(collection).firstKey());
                task.complete(new JsonObject(CommonUtil.getString(this.configDB.openMap(collection).get(key))));
            } else {
                task.complete(new JsonObject());
            }
        }, false, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture(transform(result.result())));
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
            }
        });
        return this;
    }

    /**
     * Shorthand for get with a null filter, which returns every document in the collection.
     */
    @Override
    public ConfigDBService getAll(final String collection, final Handler<AsyncResult<JsonArray>> handler) {
        get(collection, null, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture(result.result()));
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
            }
        });

        return this;
    }

    /**
     * Removes matching documents and returns their ids. The removed documents are gathered in
     * array so that the first of them can go into the audit message. With an "id" filter, the
     * "value" must be a single id.
     */
    @Override
    public ConfigDBService delete(final String collection, final JsonObject filter, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler) {
        final JsonArray array = new JsonArray();
        this.vertx.<JsonArray>executeBlocking(task -> {
            final ArrayList<Long> deletedIds = new ArrayList<>();
            // Deleting by id skips the _type check, so a document with _type "0" can be removed
            // this way even though the field path below leaves it alone.
            if (filter.getString("field").equalsIgnoreCase("id")) {
                final Long id = filter.getLong("value");
                array.add(new JsonObject(this.configDB.openMap(collection).get(id).toString()));
                this.configDB.openMap(collection).remove(id);
                deletedIds.add(id);
            } else {
                // Matches are only collected during the scan and removed afterwards, so the map is
                // not changed while it is being iterated.
                this.configDB.openMap(collection).forEach((k, v) -> {
                    final JsonObject document = new JsonObject(CommonUtil.getString(v));
                    // Documents with _type "0" are never deleted through a field filter. This also
                    // relies on every scanned document having a "_type" field, which save and
                    // saveAll always add.
                    if (!document.getString("_type").equalsIgnoreCase("0")) {
                        if (document.containsKey(filter.getString("field")) && document.getValue(filter.getString("field")).equals(filter.getValue("value"))) {
                            deletedIds.add(CommonUtil.getLong(k));
                        }
                    }
                });

                // For each collected id the stored text is read before removal, so the audit can
                // include the deleted content.
                deletedIds.forEach(id -> {
                    array.add(new JsonObject(this.configDB.openMap(collection).get(id).toString()));
                    this.configDB.openMap(collection).remove(id);
                });
            }
            this.configDB.commit();
            // The result lists the deleted ids in scan order, which is ascending key order for
            // field filters.
            task.complete(new JsonArray(deletedIds));
        }, true, result -> {
            if (result.succeeded()) {
                if (!remoteIP.equalsIgnoreCase("system") && !remoteIP.equalsIgnoreCase("observer")) {
                    HAConstants.sync(collection, filter, null, user, remoteIP, HAConstants.HASyncOperation.DELETE.getName().byteValue(), BackupProfile.BackupProfileType.CONFIG_DB.getName());
                }

                if (!remoteIP.equalsIgnoreCase("observer")) {
                    // Only the first removed document goes into the audit message even when
                    // several were deleted; with no matches new.props is left out.
                    notify(remoteIP, user, "delete", collection, Boolean.TRUE, null, null, array.isEmpty() ? null : array.getJsonObject(0));
                }

                handler.handle(Future.succeededFuture(result.result()));
            } else {
                LOGGER.error(result.cause());
                if (!remoteIP.equalsIgnoreCase("observer")) {
                    notify(remoteIP, user, "delete", collection, Boolean.FALSE, result.cause().getMessage(), null, null);
                }
                handler.handle(Future.failedFuture(result.cause()));
            }
        });

        return this;
    }

    /**
     * Like delete, but the filter "value" must be a JsonArray: a list of ids for the "id" field,
     * or a list of accepted values for any other field. Every deleted document gets its own audit
     * message.
     */
    @Override
    public ConfigDBService deleteAll(final String collection, final JsonObject filter, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler) {
        final JsonArray array = new JsonArray();
        this.vertx.<JsonArray>executeBlocking(task -> {
            final ArrayList<Long> deletedIds = new ArrayList<>();
            if (filter.getString("field").equalsIgnoreCase("id")) {
                // Each listed id is looked up, recorded and removed in turn, and the returned ids
                // follow the order of the input array.
                filter.getJsonArray("value").forEach(v -> {
                    final long id = CommonUtil.getLong(v);

                    array.add(new JsonObject(this.configDB.openMap(collection).get(id).toString()));
                    this.configDB.openMap(collection).remove(id);
                    deletedIds.add(id);
                });
            } else {
                // The flag is reset for each document so that matching stops at the first accepted
                // value. This keeps a document from being added twice when the value list contains
                // duplicates.
                final AtomicBoolean matchFound = new AtomicBoolean(false);
                this.configDB.openMap(collection).forEach((k, v) -> {
                    final JsonObject document = new JsonObject(CommonUtil.getString(v));
                    if (!document.getString("_type").equalsIgnoreCase("0")) {
                        final JsonArray filterArray = (JsonArray) filter.getValue("value");
                        matchFound.set(false);
                        // takeWhile ends the stream once a match is set. For example, with values
                        // ["a","a"] and a document whose field is "a", only the first element
                        // matches and the id is added once.
                        filterArray.stream().takeWhile(object -> !matchFound.get()).forEach(object -> {
                            if (document.containsKey(filter.getString("field")) && document.getValue(filter.getString("field")).equals(object)) {
                                deletedIds.add(CommonUtil.getLong(k));
                                matchFound.set(true);
                            }
                        });
                    }
                });

                // Removal happens after the scan, as in delete, so iteration never sees a changing
                // map.
                deletedIds.forEach(id -> {
                    array.add(new JsonObject(this.configDB.openMap(collection).get(id).toString()));
                    this.configDB.openMap(collection).remove(id);
                });
            }

            this.configDB.commit();
            task.complete(new JsonArray(deletedIds));
        }, true, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture(result.result()));

                if (!remoteIP.equalsIgnoreCase("system") && !remoteIP.equalsIgnoreCase("observer")) {
                    HAConstants.sync(collection, filter, null, user, remoteIP, HAConstants.HASyncOperation.DELETE_ALL.getName().byteValue(), BackupProfile.BackupProfileType.CONFIG_DB.getName());
                }
                if (!remoteIP.equalsIgnoreCase("observer")) {
                    for (int i = 0; i < result.result().size(); i++) {
                        notify(remoteIP, user, "delete", collection, Boolean.TRUE, null, null, array.getJsonObject(i));
                    }
                }
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
                if (!remoteIP.equalsIgnoreCase("observer")) {
                    notify(remoteIP, user, "delete", collection, Boolean.FALSE, result.cause().getMessage(), null, null);
                }
            }
        });

        return this;
    }

    /**
     * Removes a whole collection map. HA sync and the drop notification run only if the map
     * existed, and both use a fixed "admin" user with a fixed local address instead of caller
     * details.
     */
    @Override
    public ConfigDBService drop(final String collection, final Handler<AsyncResult<Void>> handler) {
        // Set on the worker thread and read in the result callback, which tells the callback
        // whether anything was removed.
        final AtomicBoolean sync = new AtomicBoolean();
        this.vertx.<Void>executeBlocking(task -> {
            // hasMap is checked first so that dropping a missing collection makes no change and
            // sends no sync.
            if (this.configDB.hasMap(collection)) {
                sync.set(true);
                this.configDB.removeMap(collection);
                this.configDB.commit();
            }
            task.complete();
        }, false, result -> {
            handler.handle(Future.succeededFuture(result.result()));

            if (sync.get()) {
                HAConstants.sync(collection, null, null, "admin", "127.0.0.1", HAConstants.HASyncOperation.DROP.getName().byteValue(), BackupProfile.BackupProfileType.CONFIG_DB.getName());

                // notify never sends "drop" requests to the audit address, so this call builds a
                // message that is then discarded.
                notify("127.0.0.1", "admin", "drop", collection, Boolean.TRUE, null, null, null);
            }
        });

        return this;
    }

    /**
     * Merges the given fields into every document that matches the filter and returns the ids
     * written. A null or empty filter updates the whole collection. The pre-update state of the
     * first match is kept for the audit message. The blocking task is completed from inside
     * getOneByQuery's callback rather than when the task body returns.
     */
    @Override
    public ConfigDBService update(final String collection, final JsonObject filter, final JsonObject document, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler) {
        // Filled with the first match found before the update, so the audit can report old and new
        // values side by side.
        final JsonObject oldProps = new JsonObject();
        this.vertx.<JsonArray>executeBlocking(task -> {
            final ArrayList<Long> updatedIds = new ArrayList<>();
            // The lookup runs first so oldProps holds the state before any merge is written.
            getOneByQuery(collection, filter, result -> {
                if (result.succeeded()) {
                    oldProps.mergeIn(result.result());
                    // "garbage.fields" is taken out of the changes so it is not stored. It names
                    // fields to strip from each merged document. Because the caller's object is
                    // changed here, the HA sync and audit later see the changes without this key.
                    final JsonArray fields = (JsonArray) document.remove("garbage.fields");
                    if (filter != null && !filter.isEmpty()) {
                        // With an "id" filter the "value" must be a single id, and the stored
                        // document is read directly by key.
                        if (filter.getString("field").equalsIgnoreCase("id")) {
                            final JsonObject updatedDocument = new JsonObject(CommonUtil.getString(this.configDB.openMap(collection).get(filter.getLong("value"))));
                            // mergeIn is shallow, so a nested object in the changes replaces the
                            // stored nested object whole rather than being merged into it.
                            removeGarbageFields(collection, filter.getLong("value"), document, updatedDocument.mergeIn(document), updatedIds, fields);
                        } else {
                            this.configDB.openMap(collection).forEach((k, v) -> {
                                final JsonObject updatedDocument = new JsonObject(CommonUtil.getString(v));
                                if (updatedDocument.containsKey(filter.getString("field"))) {
                                    if (updatedDocument.getValue(filter.getString("field")).equals(filter.getValue("value"))) {
                                        removeGarbageFields(collection, CommonUtil.getLong(k), document, updatedDocument.mergeIn(document), updatedIds, fields);
                                    }
                                }
                            });
                        }
                    } else {
                        // With no filter, each stored document receives the same changes.
                        this.configDB.openMap(collection).forEach((k, v) -> removeGarbageFields(collection, CommonUtil.getLong(k), document, new JsonObject(CommonUtil.getString(v)).mergeIn(document), updatedIds, fields));
                    }
                    // One commit covers every document written by removeGarbageFields in this
                    // call.
                    this.configDB.commit();
                    task.complete(new JsonArray(updatedIds));
                } else {
                    task.fail(result.cause());
                }
            });
        }, false, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture(result.result()));

                if (!remoteIP.equalsIgnoreCase("system") && !remoteIP.equalsIgnoreCase("observer")) {
                    HAConstants.sync(collection, filter, document, user, remoteIP, HAConstants.HASyncOperation.UPDATE.getName().byteValue(), BackupProfile.BackupProfileType.CONFIG_DB.getName());
                }
                if (!remoteIP.equalsIgnoreCase("observer")) {
                    notify(remoteIP, user, "update", collection, Boolean.TRUE, null, oldProps, document);
                }

            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
                if (!remoteIP.equalsIgnoreCase("observer")) {
                    notify(remoteIP, user, "update", collection, Boolean.FALSE, result.cause().getMessage(), null, null);
                }
            }
        });

        return this;
    }

    /**
     * Updates documents that match the filter, or creates one when none match. Without a filter it
     * behaves as save and returns an array holding the single new id. As in update,
     * "garbage.fields" is removed from the changes and its names are stripped from the written
     * documents.
     */
    @Override
    public ConfigDBService upsert(final String collection, final JsonObject filter, final JsonObject document, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler) {
        // A null or empty filter cannot match existing documents, so the method goes straight to
        // an insert through save.
        if (filter != null && !filter.isEmpty()) {
            final JsonObject oldProps = new JsonObject();
            this.vertx.<JsonArray>executeBlocking(task -> {
                final ArrayList<Long> updatedIds = new ArrayList<>();
                getOneByQuery(collection, filter, result -> {
                    // The garbage list is removed before the lookup result is checked, so both
                    // branches below see the cleaned changes.
                    final JsonArray fields = (JsonArray) document.remove("garbage.fields");
                    if (result.succeeded()) {

                        oldProps.mergeIn(result.result());
                        if (filter.getString("field").equalsIgnoreCase("id")) {
                            // For an id filter, an absent key starts from an empty object. The
                            // changes are then written under that id, which creates the document
                            // with the given id. The id is not added to the body here.
                            final JsonObject updatedDocument = this.configDB.openMap(collection).containsKey(filter.getLong("value")) ? new JsonObject(CommonUtil.getString(this.configDB.openMap(collection).get(filter.getLong("value")))) : new JsonObject();
                            removeGarbageFields(collection, filter.getLong("value"), document, updatedDocument.mergeIn(document), updatedIds, fields);
                        } else {
                            this.configDB.openMap(collection).forEach((k, v) -> {
                                final JsonObject updatedDocument = new JsonObject(CommonUtil.getString(v));
                                if (updatedDocument.containsKey(filter.getString("field"))) {
                                    if (updatedDocument.getValue(filter.getString("field")).equals(filter.getValue("value"))) {
                                        removeGarbageFields(collection, CommonUtil.getLong(k), document, updatedDocument.mergeIn(document), updatedIds, fields);
                                    }
                                }
                            });

                            // When no document had the field value, a new one is built from the
                            // filter pair plus the changes. For example, filter field "name" with
                            // value "x" and changes {"port":1} stores
                            // {"name":"x","port":1,"id":<id>}.
                            if (updatedIds.isEmpty()) {
                                final long id = document.containsKey("id") ? document.getLong("id") : CommonUtil.newId();
                                // The id is put into the caller's document before merging, so the
                                // HA sync and audit also carry the id of the new document.
                                removeGarbageFields(collection, id, document, new JsonObject().put(filter.getString("field"), filter.getValue("value")).mergeIn(document.put("id", id)), updatedIds, fields);
                            }
                        }

                        this.configDB.commit();
                        task.complete(new JsonArray(updatedIds));

                    } else {
                        // If the lookup fails, only an id filter still writes; a field filter
                        // commits nothing and returns an empty id list.
                        if (filter.getString("field").equalsIgnoreCase("id")) {
                            final JsonObject updatedDocument = this.configDB.openMap(collection).containsKey(filter.getLong("value")) ? new JsonObject(CommonUtil.getString(this.configDB.openMap(collection).get(filter.getLong("value")))) : new JsonObject();
                            removeGarbageFields(collection, filter.getLong("value"), document, updatedDocument.mergeIn(document), updatedIds, fields);
                        }

                        this.configDB.commit();
                        task.complete(new JsonArray(updatedIds));
                    }
                });
            }, false, result -> {
                if (result.succeeded()) {
                    handler.handle(Future.succeededFuture(result.result()));
                    if (!remoteIP.equalsIgnoreCase("observer")) {
                        notify(remoteIP, user, "update", collection, Boolean.TRUE, null, oldProps, document);
                    }
                    if (!remoteIP.equalsIgnoreCase("system") && !remoteIP.equalsIgnoreCase("observer")) {
                        HAConstants.sync(collection, filter, document, user, remoteIP, HAConstants.HASyncOperation.UPSERT.getName().byteValue(), BackupProfile.BackupProfileType.CONFIG_DB.getName());
                    }
                } else {
                    LOGGER.error(result.cause());
                    handler.handle(Future.failedFuture(result.cause()));
                    if (!remoteIP.equalsIgnoreCase("observer")) {
                        notify(remoteIP, user, "update", collection, Boolean.FALSE, result.cause().getMessage(), null, null);
                    }
                }
            });

        } else {
            // Result is an array with the one id returned by save. Auditing and HA sync are left
            // to save's own callback, so this branch adds none.
            save(collection, document, user, remoteIP, result -> {
                if (result.succeeded()) {
                    handler.handle(Future.succeededFuture(new JsonArray().add(result.result())));
                } else {
                    LOGGER.error(result.cause());
                    handler.handle(Future.failedFuture(result.cause()));
                }
            });
        }

        return this;
    }

    /**
     * Strips the named fields from the merged document, writes it under documentId and records
     * that id. It also marks each stripped field in changes with an empty string, so the sync and
     * audit payloads show which fields were cleared. Callers commit afterwards.
     */
    private void removeGarbageFields(final String collection, final long documentId, final JsonObject changes, final JsonObject mergedDocument, final List<Long> updatedIds, final JsonArray fields) {
        // A null list means nothing is stripped and the merged document is stored as is.
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                // A field is recorded in changes only if the merged document actually had it. For
                // example, fields ["a","b"] against {"a":1} removes "a", sets changes.a to "", and
                // leaves "b" unmarked.
                if (mergedDocument.containsKey(fields.getString(i))) {
                    mergedDocument.remove(fields.getString(i));
                    changes.put(fields.getString(i), "");
                }
            }
        }

        // This put replaces whatever was stored under the id, which is why upsert can also use it
        // to create documents.
        this.configDB.openMap(collection).put(documentId, mergedDocument.encode());
        updatedIds.add(documentId);
    }

    /**
     * Merges the same changes into several documents and returns their ids. The filter "value" is
     * a JsonArray of ids for the "id" field, or of accepted values for any other field. A null or
     * empty filter updates every document. There is no "garbage.fields" handling here.
     */
    @Override
    public ConfigDBService updateAll(final String collection, final JsonObject filter, final JsonObject document, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler) {
        // Holds one pre-update copy per document in processing order; the callback pairs it by
        // index with the updated ids for auditing.
        final ArrayList<JsonObject> oldProps = new ArrayList<>();
        this.vertx.<JsonArray>executeBlocking(task -> {
            final ArrayList<Long> updatedIds = new ArrayList<>();
            if (filter != null && !filter.isEmpty()) {
                if (filter.getString("field").equalsIgnoreCase("id")) {
                    filter.getJsonArray("value").forEach(v -> {
                        final long key = CommonUtil.getLong(v);
                        final JsonObject configuration = new JsonObject(CommonUtil.getString(this.configDB.openMap(collection).get(key)));
                        // A copy is taken before merging because mergeIn changes configuration in
                        // place, and the old values would otherwise be lost.
                        oldProps.add(new JsonObject().mergeIn(configuration));
                        this.configDB.openMap(collection).put(key, configuration.mergeIn(document).encode());
                        updatedIds.add(key);
                    });
                } else {
                    final AtomicBoolean matchFound = new AtomicBoolean(false);
                    this.configDB.openMap(collection).forEach((k, v) -> {
                        final JsonObject configuration = new JsonObject(CommonUtil.getString(v));
                        final long key = CommonUtil.getLong(k);
                        // The value must be a JsonArray here; a single value would fail this cast.
                        final JsonArray filterArray = (JsonArray) filter.getValue("value");
                        matchFound.set(false);
                        // As in deleteAll, takeWhile with the reset flag writes each matching
                        // document once, even if several listed values equal its field.
                        filterArray.stream().takeWhile(object -> !matchFound.get()).forEach(object -> {
                            if (configuration.containsKey(filter.getString("field")) && configuration.getValue(filter.getString("field")).equals(object)) {
                                this.configDB.openMap(collection).put(key, configuration.mergeIn(document).encode());
                                updatedIds.add(key);
                                matchFound.set(true);
                            }
                        });
                    });
                }
            } else {
                // With no filter, every document in the collection receives the changes.
                this.configDB.openMap(collection).forEach((k, v) -> {
                    final JsonObject configuration = new JsonObject(CommonUtil.getString(v));
                    final long key = CommonUtil.getLong(k);
                    this.configDB.openMap(collection).put(key, configuration.mergeIn(document).encode());
                    updatedIds.add(key);
                });
            }
            this.configDB.commit();
            task.complete(new JsonArray(updatedIds));
        }, false, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture(result.result()));
                if (!remoteIP.equalsIgnoreCase("system") && !remoteIP.equalsIgnoreCase("observer")) {
                    HAConstants.sync(collection, filter, document, user, remoteIP, HAConstants.HASyncOperation.UPDATE_ALL.getName().byteValue(), BackupProfile.BackupProfileType.CONFIG_DB.getName());
                }

                for (int i = 0; i < result.result().size(); i++) {
                    notify(remoteIP, user, "update", collection, Boolean.TRUE, null, oldProps.get(i), document);
                }
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
                if (!remoteIP.equalsIgnoreCase("observer")) {
                    notify(remoteIP, user, "update", collection, Boolean.FALSE, result.cause().getMessage(), null, null);
                }
            }
        });

        return this;
    }

    /**
     * Starts an MVStore file compaction on a worker thread and returns at once. The try only
     * catches errors raised while the task is being submitted, not failures inside the compaction.
     */
    @Override
    public ConfigDBService compact() {
        try {
            this.vertx.executeBlocking(task -> {
                this.configDB.compactFile(3600);
            }, false, result -> {
            });
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
        return this;
    }

    /**
     * Commits pending changes and closes the store. The handler is told when this is done, or gets
     * the failure cause.
     */
    @Override
    public void close(final Handler<AsyncResult<Void>> handler) {
        this.vertx.executeBlocking(task -> {
            // The null check covers a constructor whose open failed, which leaves the store
            // unassigned.
            if (this.configDB != null) {
                this.configDB.commit();
                this.configDB.close();
            }

            task.complete();
        }, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture());
            } else {
                LOGGER.error(result.cause());
                handler.handle(Future.failedFuture(result.cause()));
            }
        });
    }

    /**
     * Builds an audit event with the caller, collection, request kind and status, and sends it
     * point-to-point on the "audit" event bus address.
     */
    private void notify(final String remoteAddress, final String userName, final String request, final String collection, final boolean status, final String error, final JsonObject oldProps, final JsonObject newProps) {
        final JsonObject message = new JsonObject().put("remote.address", remoteAddress).put("user.name", userName).put("collection", collection).put("request", request).put("status", status);
        if (error != null) {
            message.put("error", error);
        }
        // Empty property objects are left out, so a failure or a match-less delete produces a
        // message without old.props or new.props.
        if (oldProps != null && !oldProps.isEmpty()) {
            message.put("old.props", oldProps);
        }
        if (newProps != null && !newProps.isEmpty()) {
            message.put("new.props", newProps);
        }
        // Drop events are never sent, so drop only leaves its HA sync.
        if (!request.equalsIgnoreCase("drop")) {
            this.vertx.eventBus().send("audit", message);
        }
    }

    /**
     * Copies the config folder and a re-encoded copy of every collection into a new backup
     * directory, zips it and deletes the directory. The handler receives the payload with
     * "src.file.path" and "backup.size.bytes" added. "backup.start.time" must be present in the
     * payload, since it is part of the directory name.
     */
    @Override
    public void backup(final JsonObject payload, final Handler<AsyncResult<JsonObject>> handler) {
        this.vertx.<JsonObject>executeBlocking(task -> {
            MVStore destConfigDB = null;
            try {
                File backupFile;
                final File srcConfigDir = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config");
                // The directory name combines the application version with the payload's start
                // time, so two backups with the same start time share a directory.
                final File backupDir = new File(ConfigDBConstants.CONFIG_DB_BACKUP_PATH + GlobalConstants.PATH_SEPARATOR + "ConfigDB-backup-" + MotadataConfigUtil.getVersion() + "-" + payload.getLong("backup.start.time"));
                backupDir.mkdirs();
                try {
                    for (final File srcFile : Objects.requireNonNull(srcConfigDir.listFiles())) {
                        if (ConfigDBConstants.BACKUP_EXCLUSION_FILES.contains(srcFile.getName())) {
                            continue;
                        }
                        // Files whose names end in "position" are skipped along with the
                        // configured exclusion list.
                        if (srcFile.getName().endsWith("position")) {
                            continue;
                        }
                        backupFile = new File(backupDir.getAbsolutePath() + GlobalConstants.PATH_SEPARATOR + srcFile.getName());
                        // createNewFile returns false when the file already exists, so a file
                        // already in the backup directory is left as it is and not copied again.
                        if (backupFile.createNewFile()) {
                            FileUtils.copyFile(srcFile, backupFile);
                            if (CommonUtil.traceEnabled()) {
                                LOGGER.trace(String.format("%s file copied for backup", srcFile.getName()));
                            }
                        }
                    }
                    // Copy failures above and here are only logged, so the backup continues with
                    // whatever files were copied.
                    FileUtils.copyFileToDirectory(new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "VERSION"), backupDir, false);
                } catch (final Exception exception) {
                    LOGGER.error(exception);
                }
                // The destination store uses the same key resource as the live store, so the
                // backup opens with the same encryption key.
                try (final InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream("db.auth")) {
                    final Buffer buffer = Buffer.buffer(IOUtils.toString(Objects.requireNonNull(stream), StandardCharsets.UTF_8));
                    destConfigDB = new MVStore.Builder().fileName(backupDir.getAbsolutePath() + GlobalConstants.PATH_SEPARATOR + "motadata").encryptionKey(new String(Base64.getDecoder().decode(buffer.getBytes())).toCharArray()).backgroundExceptionHandler((thread, exception) -> {
                        LOGGER.error(exception);
                    }).autoCommitDisabled().open();
                    // Each collection is copied entry by entry from the open live store and
                    // committed on its own, so the copy reflects the live maps at the time of the
                    // backup.
                    for (final String collection : this.configDB.getMapNames()) {
                        for (final Map.Entry<Object, Object> entry : this.configDB.openMap(collection).entrySet()) {
                            destConfigDB.openMap(collection).put(CommonUtil.getLong(entry.getKey()), CommonUtil.getString(entry.getValue()));
                        }
                        destConfigDB.commit();
                        if (CommonUtil.traceEnabled()) {
                            LOGGER.trace(String.format("collection %s with %s items copied for backup", collection, destConfigDB.openMap(collection).size()));
                        }
                    }
                } catch (final Exception exception) {
                    throw new IllegalStateException(exception);
                }
                // The zip is only built if the directory exists and reports a non-zero length;
                // otherwise the task fails with a message.
                if (backupDir.exists() && backupDir.length() > 0) {
                    final File zipFile = new File(backupDir.getAbsolutePath() + ".zip");
                    ZipUtil.pack(backupDir, zipFile, false);
                    FileUtils.deleteQuietly(backupDir);
                    payload.put("src.file.path", zipFile.getAbsolutePath());
                    // The size is whole megabytes, found by integer division. For example,
                    // 5,500,000 bytes divided by 1,048,576 gives 5, and any zip under one megabyte
                    // reports 0.
                    payload.put("backup.size.bytes", (zipFile.length() / (1024 * 1024)));
                    task.complete(payload);
                } else {
                    task.fail("backup directory does not exist");
                }
            } catch (final Exception exception) {
                task.fail(exception);
                LOGGER.error(exception);
            } finally {
                // The destination store is closed on every path, including after a failed copy, so
                // its file is not left open.
                if (destConfigDB != null) {
                    destConfigDB.close();
                }
            }
        }, true, result -> {
            if (result.succeeded()) {
                handler.handle(Future.succeededFuture(result.result()));
            } else {
                handler.handle(Future.failedFuture(result.cause()));
            }
        });
    }
}
