/*
 * Maps IP addresses to user names taken from uploaded CSV files so that flow records can carry a
 * "user" field. Items from the "flow.ip.mapper" table are kept in items. For items whose source is
 * "Manual Mapping", "flow.ip.mapper.target" names a file under the uploads folder, which is read
 * and parsed into the shared mappings map on load, add and delete. The file is read
 * asynchronously, so mappings change some time after the triggering call returns, and initStore
 * can complete before any file has been parsed. setUser is a plain lookup in that map.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlowIPMapperConfigStore extends AbstractConfigStore {

      private static final Logger LOGGER = new Logger(FlowIPMapperConfigStore.class, "store", "Flow IP Mapper Config Store");

      /**
       * Single shared instance, reached only through getStore.
       */
      private static final FlowIPMapperConfigStore STORE = new FlowIPMapperConfigStore();

      /**
       * Maps a host string from the CSV to its user name; later rows or files overwrite earlier
       * ones for the same host.
       */
      private final Map<String, String> mappings = new ConcurrentHashMap<>();

      private FlowIPMapperConfigStore() {
            super("flow.ip.mapper", LOGGER, false);
      }

      public static FlowIPMapperConfigStore getStore() {
            return STORE;
      }

      @Override
      public Future<Void> initStore() {

            final Promise<Void> promise = Promise.promise();

            try {

                  // The promise completes only in this callback, but the file reads started by
                  // update finish later still.
                  Bootstrap.configDBService().getAll("flow.ip.mapper",result -> {

                        if (result.succeeded()) {

                              // Cleared only after a successful fetch, so a failed reload keeps
                              // the previous mappings.
                              this.items.clear();
                              this.mappings.clear();

                              if (result.result() != null && !result.result().isEmpty()) {

                                    for (int i = 0; i < result.result().size(); i++) {

                                          final var item = result.result().getJsonObject(i);

                                          this.items.put(item.getLong("id"), item);

                                          // The item must be in items first, because update reads
                                          // its source and target from there.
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
            // The file is parsed only after the base addItem succeeds and the item is in items.
            return super.addItem(id).onComplete(item -> {
                  if (item.succeeded()) {
                        update(id, true);
                  }
            });
      }

      @Override
      public void addItem(final long id, final JsonObject item) {
            // A null item is ignored.
            if (item != null) {
                  this.items.put(id, item);
                  update(id, true);
            }
      }

      @Override
      public void deleteItem(final long id) {
            // The item must still be in items so update can find its file. The file is read again
            // to learn which hosts to remove, so hosts are removed only if the file still exists.
            update(id, false);
            super.deleteItem(id);
      }

      @Override
      public void deleteItems(final JsonArray ids) {

            // Null or empty input does nothing; each id goes through deleteItem.
            if (ids != null && !ids.isEmpty()) {
                  for (int i = 0; i < ids.size(); i++) {
                        deleteItem(ids.getLong(i));
                  }
            }
      }

      private void update(final long id, final boolean add) {
            try {
                  final var item = this.items.get(id);
                  // only manually mapped items carry an uploaded CSV file
                  if (item != null && item.containsKey("flow.ip.mapper.source") && item.getString("flow.ip.mapper.source")
                  .equalsIgnoreCase("Manual Mapping")) {
                        // Absolute and normalized, so the prefix check below compares like with
                        // like.
                        final var directory = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads")
                        .toAbsolutePath().normalize();
                        // normalize resolves ".." segments before the check. A target of
                        // "../x.csv" ends up outside uploads and is rejected.
                        final var file = directory.resolve(String.valueOf(item.getString("flow.ip.mapper.target"))).normalize();
                        // Only files inside the uploads folder are read.
                        if (file.startsWith(directory)) {
                              update(file.toString(), add);
                        } else {
                              LOGGER.warn(String.format("ignoring file %s outside of uploads folder", item.getString("flow.ip.mapper.target")));
                        }
                  }
            }
            catch (final Exception exception) {
                  LOGGER.error(exception);
            }
      }

      /**
       * Sets "user" only for an exact key match; otherwise flow is left as it is.
       */
      public void setUser(final String ip, final JsonObject flow) {
            final String user = this.mappings.get(ip);
            if (user != null) {
                  flow.put("user", user);
            }
      }

      // reads the uploaded CSV and maps each row's IP column to the username column after it
      private void update(final String file, final boolean add) {
            // existsBlocking blocks the calling thread. A missing file makes the whole call a
            // no-op, for adds and removals alike.
            if (Bootstrap.vertx().fileSystem().existsBlocking(file)) {
                  // The map is changed in this callback, after update has already returned.
                  Bootstrap.vertx().fileSystem().readFile(file).onComplete(result -> {
                        if (result.succeeded()) {
                              final var content = CommonUtil.getString(result.result());
                              if (CommonUtil.isNotNullOrEmpty(content)) {
                                    // The first line of the trimmed content is treated as the
                                    // header.
                                    final var header = content.trim().split("\\n")[0];
                                    if (CommonUtil.isNotNullOrEmpty(header)) {
                                          // position tracks the zero-based index of the current
                                          // header column.
                                          int position = -1;
                                          // valid ensures that only the first column named "IP" is
                                          // used; later columns with that name are ignored.
                                          boolean valid = true;
                                          for (String column : header.trim().split(",")) {
                                                position += 1;
                                                if (valid && column.trim().equalsIgnoreCase("IP")) {
                                                      valid = false;
                                                      // Every line is scanned, header included; the header
                                                      // line is dropped by the "IP" and "Username" checks
                                                      // below.
                                                      for (String row : content.trim().split("\\n")) {
                                                            if (row.trim().split(",").length > 0) {
                                                                  var values = row.trim().split(",");
                                                                  // Rows too short for the IP column give an empty
                                                                  // host and are skipped.
                                                                  var host = values.length > position ? values[position].trim() : "";
                                                                  var username = values.length > position + 1 ? values[position + 1].trim() : "";
                                                                  if (CommonUtil.isNotNullOrEmpty(host)
                                                                  && CommonUtil.isNotNullOrEmpty(username) && !host
                                                                  .equalsIgnoreCase("IP")
                                                                  && !username.equalsIgnoreCase("Username")) {
                                                                        // Removing needs the same file content to reproduce
                                                                        // the host keys that were added.
                                                                        if (add) {
                                                                              this.mappings.put(host, username);
                                                                        } else {
                                                                              this.mappings.remove(host);
                                                                        }
                                                                  }
                                                            }
                                                      }
                                                }
                                          }
                                    }
                              }
                        } else {
                              LOGGER.error(result.cause());
                        }
                  });
            }
      }
}
