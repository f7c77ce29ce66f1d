/*
 * Marks every agent in the agent config store as Down: each agent record gets agent.status set to
 * Down, is written through the config database service by id, and then has its store entry
 * refreshed. One promise per agent is collected and joined, so the patch succeeds only if every
 * write and refresh succeeds. An empty agent list succeeds at once.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Patch802 implements Patch {
    private static final Logger LOGGER = new Logger(Patch802.class, "patch", "Patch 8.0.2");

    @Override
    public String getVersion() {
        return "8.0.2";
    }

    @Override
    public Future<Void> doPatch() {
        Promise<Void> promise = Promise.promise();

        LOGGER.info("changing agent.status to down for all agents!");

        try {
            JsonArray agents = AgentConfigStore.getStore().getItems();

            List<Future<Void>> futures = new ArrayList<>();

            for (int index = 0; index < agents.size(); index++) {
               // The promise is registered before the update is sent, so the join below sees it
               // even though its callbacks complete later.
               Promise<Void> future = Promise.promise();

               futures.add(future.future());

               JsonObject agent = agents.getJsonObject(index);

               if (CommonUtil.traceEnabled()) {
                   LOGGER.trace(String.format("changing status for agent %s", agent.encode()));
               }

               // put changes the agent object in place and returns it, so the record sent already
               // carries status Down. The store refresh runs only after the write succeeds.
               Bootstrap.configDBService().update("agent", new JsonObject().put("field", "id").put("value", agent.getLong("id")), agent.put("agent.status", "Down"), "admin", "system", updateResult -> {
                   if (updateResult.succeeded()) {
                       AgentConfigStore.getStore().updateItem(agent.getLong("id")).onComplete(result -> {
                           if (result.succeeded()) {
                               future.complete();

                               LOGGER.info(String.format("updated agent : %s", agent.getLong("id")));
                           } else {
                               future.fail(result.cause());

                               LOGGER.warn(String.format("failed to update agent : %s ", agent.getLong("id")));
                           }
                       });
                   } else {
                      future.fail(updateResult.cause());

                      LOGGER.warn(String.format("failed to update agent : %s ", agent.getLong("id")));
                   }
               });
            }

            Future.join(futures).onComplete(result -> {
               if (result.succeeded()) {
                   promise.complete();
               } else {
                   promise.fail(result.cause());
               }
            });
        } catch (Exception exception) {
            // Covers errors thrown while reading agents or sending updates. Writes already sent
            // keep running, but nothing waits for their results any more.
            promise.fail(exception);

            LOGGER.error(exception);
        }

        return promise.future();
    }
}
