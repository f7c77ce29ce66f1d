package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.TestApp;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.LDAPServerConfigStore;
import com.ixnemex.store.SchedulerConfigStore;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The patch step of the start (Bootstrap.patch) over a config DB that an 8.0.16 installation left: the newer patches run
 * and the "system" document records the version of the last one.
 */
class PatchTest {

    private static JsonObject system() throws Exception {

        final var promise = Promise.<JsonObject>promise();

        Bootstrap.configDBService().getOne("system", promise);

        return promise.future().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    // Patch8017 moves the host of an LDAP server saved by 8.0.16 into its primary host
    @Test
    void startOverAnOlderConfigDBRunsTheNewerPatches() throws Exception {

        TestApp.start();

        final var saved = Promise.<Long>promise();

        Bootstrap.configDBService().save("ldap.server", new JsonObject().put("ldap.server.host", "127.0.0.85").put("ldap.server.port", 389), "admin", "127.0.0.1", saved);

        final long ldap = saved.future().compose(id -> LDAPServerConfigStore.getStore().addItem(id).map(id)).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

        final var updated = Promise.<Void>promise();

        Bootstrap.configDBService().update("system", new JsonObject().put("field", "id").put("value", GlobalConstants.DEFAULT_ID), system().put("version", "8.0.16"), "admin", "127.0.0.1", result -> updated.handle(result.mapEmpty()));

        updated.future().compose(ignored -> Bootstrap.patch(false)).toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);

        assertEquals("8.0.17", system().getString("version"));

        assertEquals("127.0.0.85", LDAPServerConfigStore.getStore().getItem(ldap).getString("ldap.server.primary.host"));
    }

    // Patch8015 over a topology scheduler that has exclude targets but no exclude target type: the patch step still completes
    @Test
    void patch8015CompletesOverATopologySchedulerWithoutAnExcludeTargetType() throws Exception {

        TestApp.start();

        final var saved = Promise.<Long>promise();

        Bootstrap.configDBService().save("scheduler", new JsonObject().put("scheduler.job.type", JobScheduler.JobType.TOPOLOGY.getName())
                .put("scheduler.context", new JsonObject().put("topology.plugin.entry.points", new JsonArray()).put("topology.plugin.exclude.targets", new JsonArray().add("10.0.0.1"))), "admin", "127.0.0.1", saved);

        saved.future().compose(id -> SchedulerConfigStore.getStore().addItem(id)).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

        final var updated = Promise.<Void>promise();

        Bootstrap.configDBService().update("system", new JsonObject().put("field", "id").put("value", GlobalConstants.DEFAULT_ID), system().put("version", "8.0.14"), "admin", "127.0.0.1", result -> updated.handle(result.mapEmpty()));

        updated.future().compose(ignored -> Bootstrap.patch(false)).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

        assertEquals("8.0.17", system().getString("version"));
    }
}
