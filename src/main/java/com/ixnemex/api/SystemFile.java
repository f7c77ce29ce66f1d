/*
 * Rejects a create or update of a system file entry when another stored entry has the same file,
 * type and OS, compared case-insensitively. Both hooks share distinct, which differs only in
 * letting an update match the entry being updated.
 */
package com.ixnemex.api;

import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.SystemFileConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public class SystemFile extends AbstractAPI {

    public static final String SYSTEM_FILE_OS = "system.file.os";
    public static final String SYSTEM_FILE_TYPE = "system.file.type";
    public static final String SYSTEM_FILE_TYPE_FILE = "File";
    public static final String SYSTEM_FILE_TYPE_DIR = "Directory";
    public static final String SYSTEM_FILE = "system.file";
    private static final Logger LOGGER = new Logger(SystemFile.class, "api", "System File API");

    public SystemFile() {
        super("system-files", SystemFileConfigStore.getStore(), LOGGER);
    }

    @Override
    protected Future<JsonObject> beforeCreate(final RoutingContext routingContext) {
        return distinct(routingContext, "create");
    }

    @Override
    protected Future<JsonObject> beforeUpdate(final RoutingContext routingContext) {
        return distinct(routingContext, "update");
    }

    private Future<JsonObject> distinct(final RoutingContext routingContext, final String method) {
        final Promise<JsonObject> promise = Promise.promise();
        final JsonObject context = routingContext.body().asJsonObject();

        final JsonArray result = configStore.getItems();
        // Starts true; the first match settles it, because the distinct && guard stops later items
        // from being checked.
        boolean distinct = true;

        for (int i = 0; i < result.size(); i++) {
            final JsonObject item = result.getJsonObject(i);

            if (distinct && item.getString(SYSTEM_FILE).equalsIgnoreCase(context.getString(SYSTEM_FILE))
                    && item.getString(SYSTEM_FILE_TYPE).equalsIgnoreCase(context.getString(SYSTEM_FILE_TYPE)) && item.getString(SYSTEM_FILE_OS).equalsIgnoreCase(context.getString(SYSTEM_FILE_OS))) {
                // A match is tolerated only on update and only when the matched item's id equals
                // the id path parameter. Example: stored {id 5, /etc/hosts, File, Linux}; updating
                // id 5 with /ETC/HOSTS passes, creating it again fails, and a request missing one
                // of the three fields never matches.
                distinct = method.equalsIgnoreCase("update") && item.getLong("id").equals(CommonUtil.getLong(routingContext.request().getParam("id")));
            }
        }

        if (distinct) {
            promise.complete(context);
        } else {
            // The 400 response with MD022 is sent before the future fails.
            send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format("%s is not unique", NMSConstants.RediscoverJob.FILE_DIRECTORY.getName())));

            promise.fail(String.format("%s is not unique", NMSConstants.RediscoverJob.FILE_DIRECTORY.getName()));
        }

        return promise.future();
    }
}
