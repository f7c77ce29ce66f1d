package com.ixnemex.runbook;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.TestSupport;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.nms.DiscoveryAndPollTest;
import com.ixnemex.store.MACScannerConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.mo.ext.StaticMOGroup;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static com.ixnemex.TestSupport.api;
import static com.ixnemex.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Ping runbooks on a Ping monitor (127.0.0.80), run in-process by the runbook engine through the plugin engine's fping:
 * created and assigned through the REST API and run from the UI, from a Runbook scheduler entry, and the system Ping
 * runbook that confirms a timed-out availability poll; a Custom Script (python) runbook run by WorkerUtil; SSH Script, Trace Route,
 * HTTP Script, SNMP and MAC Scanner runbooks on loopback event sources, run by the go plugin-engine stand-in, and Database Script
 * and Ping (on event sources) runbooks, run by the python one.
 */
class RunbookTest {

    private static final LinkedBlockingQueue<JsonObject> UI_EVENTS = new LinkedBlockingQueue<>();

    private static long object;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        object = TestSupport.ping("127.0.0.80", "runbook-monitor");

        Bootstrap.vertx().eventBus().<JsonObject>consumer("user.event.runbook-ui", message -> UI_EVENTS.add(message.body()));
    }

    private static long runbook(final String name, final JsonArray entities) throws Exception {

        return new JsonObject(api("POST", "/api/v1/settings/runbook-plugins", new JsonObject().put("runbook.plugin.name", name).put("runbook.plugin.type", "Ping")
                .put("runbook.plugin.category", "Diagnostics").put("runbook.plugin.entity.type", "Monitor").put("runbook.plugin.entities", entities)
                .put("runbook.plugin.context", new JsonObject())).body()).getLong("id");
    }

    private static JsonObject reply(final String type) throws InterruptedException {

        for (var event = UI_EVENTS.poll(20, TimeUnit.SECONDS); event != null; event = UI_EVENTS.poll(20, TimeUnit.SECONDS)) {

            if (type.equals(event.getString("event.type"))) {

                return event.getJsonObject("event.context");
            }
        }

        throw new AssertionError("no " + type + " reply");
    }

    // a runbook of the type on an event source, created through the REST API with the given fields and run from the UI: its worklog entry
    private static JsonObject run(final String name, final String type, final String source, final JsonObject fields) throws Exception {

        final var id = new JsonObject(api("POST", "/api/v1/settings/runbook-plugins", new JsonObject().put("runbook.plugin.name", name).put("runbook.plugin.type", type)
                .put("runbook.plugin.category", "Diagnostics").put("runbook.plugin.entity.type", "event.source").put("runbook.plugin.entities", new JsonArray().add(source))
                .mergeIn(fields)).body()).getLong("id");

        Bootstrap.vertx().eventBus().send("ui.action.runbook.plugin.run", new JsonObject().put("session-id", "runbook-ui").put("user.name", "admin").put("id", id).put("manual.run", "yes").put("ui.event.uuid", name));

        return reply("runbook.worklog.query").getJsonObject("result");
    }

    private static long snmpProfile(final String name) throws Exception {

        return new JsonObject(api("POST", "/api/v1/settings/credential-profiles", new JsonObject().put("credential.profile.name", name).put("credential.profile.protocol", "SNMP V1/V2c")
                .put("credential.profile.context", new JsonObject().put("snmp.community", "public"))).body()).getLong("id");
    }

    // a Ping runbook assigned to the monitor, tested and run from the UI: the ping result goes to the session and into the runbook's worklog
    @Test
    void pingRunbookAssignedToAMonitorRunsFromTheUI() throws Exception {

        final var id = runbook("ping-monitor", new JsonArray());

        api("PUT", "/api/v1/settings/runbook-plugins/" + id + "/assign", new JsonObject().put("ids", new JsonArray().add(object)));

        final var request = new JsonObject().put("session-id", "runbook-ui").put("user.name", "admin");

        Bootstrap.vertx().eventBus().send("ui.action.runbook.plugin.test", request.copy().put("runbook.plugin.name", "ping-test").put("runbook.plugin.type", "Ping")
                .put("runbook.plugin.entity.type", "Monitor").put("runbook.plugin.entities", new JsonArray().add(object)).put("runbook.plugin.context", new JsonObject()));

        assertEquals("Runbook Plugin tested successfully", reply("ui.action.runbook.plugin.test").getString("message"));

        Bootstrap.vertx().eventBus().send("ui.action.runbook.plugin.run", request.copy().put("id", id).put("manual.run", "yes").put("ui.event.uuid", "run"));

        final var worklog = reply("runbook.worklog.query").getJsonObject("result");

        assertEquals("succeed", worklog.getString("runbook.worklog.status"));

        assertEquals("Up", new JsonObject(worklog.getString("runbook.worklog.result")).getString("status"));

        Bootstrap.vertx().eventBus().send("runbook.worklog.query", request.copy().put("id", id).put("ui.event.uuid", "query"));

        assertEquals("127.0.0.80", reply("runbook.worklog.query").getJsonArray("result").getJsonObject(0).getString("event.source"));

        api("PUT", "/api/v1/settings/runbook-plugins/" + id + "/unassign", new JsonObject().put("ids", new JsonArray().add(object)));

        final var item = new JsonObject(api("GET", "/api/v1/settings/runbook-plugins/" + id, new JsonObject()).body()).getJsonObject("result");

        assertTrue(item.getJsonArray("runbook.plugin.entities").isEmpty() && item.containsKey("runbook.plugin.last.execution.time"), item.encode());
    }

    // a Custom Script (python) runbook run from the UI: the script, with its variable filled in, runs with the context the app gives it and its result is the worklog's
    @Test
    void customScriptRunbookReturnsTheScriptsOutput() throws Exception {

        final var script = "import base64, json, sys\ncontext = json.loads(base64.b64decode(open('plugin-contexts/' + sys.argv[2]).read()))\n"
                + "print(base64.b64encode(json.dumps({'status': 'succeed', 'result': '$$$greeting$$$ ' + context['object.ip']}).encode()).decode())";

        final var id = new JsonObject(api("POST", "/api/v1/settings/runbook-plugins", new JsonObject().put("runbook.plugin.name", "custom-script").put("runbook.plugin.type", "Custom Script")
                .put("runbook.plugin.category", "Diagnostics").put("runbook.plugin.entity.type", "Monitor").put("runbook.plugin.entities", new JsonArray().add(object))
                .put("runbook.plugin.variables", new JsonObject().put("greeting", "hello")).put("runbook.plugin.context", new JsonObject().put("script", script).put("script.language", "python"))).body()).getLong("id");

        Bootstrap.vertx().eventBus().send("ui.action.runbook.plugin.run", new JsonObject().put("session-id", "runbook-ui").put("user.name", "admin").put("id", id).put("manual.run", "yes").put("ui.event.uuid", "custom"));

        final var worklog = reply("runbook.worklog.query").getJsonObject("result");

        assertEquals("hello 127.0.0.80", worklog.getString("runbook.worklog.result"), worklog.encode());
    }

    // a Custom Script runbook whose script writes more than a pipe holds after its result still returns that result
    @Test
    void customScriptRunbookWithALargeOutputReturnsItsResult() throws Exception {

        final var script = "import base64, json, sys\nprint(base64.b64encode(json.dumps({'status': 'succeed', 'result': 'done'}).encode()).decode())\nprint('x' * 200000)\nsys.stderr.write('y' * 200000)";

        final var id = new JsonObject(api("POST", "/api/v1/settings/runbook-plugins", new JsonObject().put("runbook.plugin.name", "large-output").put("runbook.plugin.type", "Custom Script")
                .put("runbook.plugin.category", "Diagnostics").put("runbook.plugin.entity.type", "Monitor").put("runbook.plugin.entities", new JsonArray().add(object))
                .put("runbook.plugin.context", new JsonObject().put("script", script).put("script.language", "python"))).body()).getLong("id");

        Bootstrap.vertx().eventBus().send("ui.action.runbook.plugin.run", new JsonObject().put("session-id", "runbook-ui").put("user.name", "admin").put("id", id).put("manual.run", "yes").put("ui.event.uuid", "large"));

        final var worklog = reply("runbook.worklog.query").getJsonObject("result");

        assertEquals("done", worklog.getString("runbook.worklog.result"), worklog.encode());
    }

    // "run now" of a Runbook scheduler entry runs its runbook; the end of the run completes the entry with its result
    @Test
    void runbookSchedulerEntryRunsTheRunbook() throws Exception {

        final var id = new JsonObject(api("POST", "/api/v1/settings/schedulers", new JsonObject().put("scheduler.job.type", JobScheduler.JobType.RUNBOOK.getName())
                .put("scheduler.timeline", "Daily").put("scheduler.times", new JsonArray().add("03:00"))
                .put("scheduler.context", new JsonObject().put("objects", new JsonArray().add(runbook("ping-scheduled", new JsonArray().add(object)))))).body()).getJsonArray("id").getLong(0);

        until(() -> SchedulerConfigStore.getStore().existItem(id));

        Bootstrap.vertx().eventBus().send("ui.action.scheduler.run", new JsonObject().put("id", id).put("session-id", "runbook-ui").put("user.name", "admin"));

        until(() -> SchedulerConfigStore.getStore().getItem(id).containsKey("result"));
    }

    // an availability poll of the monitor that timed out is confirmed by the system Ping runbook: the monitor is Up
    @Test
    void timedOutAvailabilityPollIsConfirmedByTheSystemPingRunbook() throws Exception {

        until(() -> MetricConfigStore.getStore().getItemsByObject(object).stream().anyMatch(item -> "availability".equals(item.getString("metric.plugin"))));

        final var metric = MetricConfigStore.getStore().getItemsByObject(object).stream().filter(item -> "availability".equals(item.getString("metric.plugin"))).findFirst().orElseThrow();

        // the status the response processor hands to the policies for this poll (marked by its timestamp)
        final var status = new AtomicReference<String>();

        final Handler<DeliveryContext<Object>> interceptor = context -> {

            if ("metric.policy".equals(context.message().address()) && context.message().body() instanceof JsonObject response && response.getLong("event.timestamp", 0L) == 42L) {

                status.set(response.getString("status"));
            }

            context.next();
        };

        Bootstrap.vertx().eventBus().addOutboundInterceptor(interceptor);

        try {

            Bootstrap.vertx().eventBus().publish("metric.poll.response", new JsonObject().mergeIn(ObjectConfigStore.getStore().getItem(object)).mergeIn(metric)
                    .put("object.id", ObjectConfigStore.getStore().getObjectId(object)).put("status", "timeout").put("event.timestamp", 42L));

            until(() -> status.get() != null);

        } finally {

            Bootstrap.vertx().eventBus().removeOutboundInterceptor(interceptor);
        }

        assertEquals("Up", status.get());
    }

    // an SSH Script runbook on an event source (an SSH server on loopback, Apache MINA SSHD running commands in a shell) run from the UI: the script's output comes back in the worklog
    @Test
    void sshScriptRunbookReturnsTheScriptOutputToTheUI() throws Exception {

        final var server = TestSupport.sshServer("127.0.0.96", "tester");

        try {

            final var profile = new JsonObject(api("POST", "/api/v1/settings/credential-profiles", new JsonObject().put("credential.profile.name", "runbook-ssh").put("credential.profile.protocol", "SSH")
                    .put("credential.profile.context", new JsonObject().put("username", "tester").put("password", "secret"))).body()).getLong("id");

            final var id = new JsonObject(api("POST", "/api/v1/settings/runbook-plugins", new JsonObject().put("runbook.plugin.name", "ssh-script").put("runbook.plugin.type", "SSH Script")
                    .put("runbook.plugin.category", "Diagnostics").put("runbook.plugin.entity.type", "event.source").put("runbook.plugin.entities", new JsonArray().add("127.0.0.96"))
                    .put("runbook.plugin.credential.profile", profile).put("runbook.plugin.context", new JsonObject().put("port", server.getPort()).put("script", "echo runbook-$((6*7))"))).body()).getLong("id");

            Bootstrap.vertx().eventBus().send("ui.action.runbook.plugin.run", new JsonObject().put("session-id", "runbook-ui").put("user.name", "admin").put("id", id).put("manual.run", "yes").put("ui.event.uuid", "ssh"));

            final var worklog = reply("runbook.worklog.query").getJsonObject("result");

            assertEquals("succeed", worklog.getString("runbook.worklog.status"), worklog.encode());

            assertTrue(worklog.getString("runbook.worklog.result").contains("runbook-42"), worklog.encode());

        } finally {

            server.stop(true);
        }
    }

    // Database Script runbooks (python engine) on the PostgreSQL server as an event source, run from the UI with a PostgreSQL credential profile:
    // the rows of the script's query, the count of its update and the database's message for a bad statement come back in the worklog
    @Test
    void databaseScriptRunbookReturnsTheRowsOrTheUpdateCountOfItsScript() throws Exception {

        final var profile = new JsonObject(api("POST", "/api/v1/settings/credential-profiles", new JsonObject().put("credential.profile.name", "runbook-postgres").put("credential.profile.protocol", "PostgreSQL")
                .put("credential.profile.context", new JsonObject().put("username", "postgres").put("password", "postgres").put("database", "postgres"))).body()).getLong("id");

        final var table = "create temp table runbook_rows (id int); insert into runbook_rows values (1), (2), (3); ";

        assertEquals(new JsonArray().add(new JsonObject().put("id", 2)).add(new JsonObject().put("id", 3)),
                new JsonObject(database("database-query", profile, table + "select id from runbook_rows where id > 1 order by id").getString("runbook.worklog.result")).getJsonArray("rows"));

        assertEquals(2, new JsonObject(database("database-update", profile, table + "update runbook_rows set id = id + 1 where id > 1").getString("runbook.worklog.result")).getInteger("update.count"));

        final var worklog = database("database-error", profile, "selec 1");

        assertEquals("fail", worklog.getString("runbook.worklog.status"));

        assertTrue(worklog.getString("runbook.worklog.error").contains("syntax error at or near"), worklog.encode());
    }

    private static JsonObject database(final String name, final long profile, final String script) throws Exception {

        final var id = new JsonObject(api("POST", "/api/v1/settings/runbook-plugins", new JsonObject().put("runbook.plugin.name", name).put("runbook.plugin.type", "Database Script")
                .put("runbook.plugin.category", "Diagnostics").put("runbook.plugin.entity.type", "event.source").put("runbook.plugin.entities", new JsonArray().add(MotadataConfigUtil.getPostgresDatabaseHost()))
                .put("runbook.plugin.credential.profile", profile).put("runbook.plugin.context", new JsonObject().put("port", MotadataConfigUtil.getPostgresDatabasePort()).put("script", script))).body()).getLong("id");

        Bootstrap.vertx().eventBus().send("ui.action.runbook.plugin.run", new JsonObject().put("session-id", "runbook-ui").put("user.name", "admin").put("id", id).put("manual.run", "yes").put("ui.event.uuid", name));

        return reply("runbook.worklog.query").getJsonObject("result");
    }

    // a Ping runbook on two event sources (fping, in the python plugin-engine stand-in), run and tested from the UI: 127.0.0.1 answers, Up with its latency;
    // 198.51.100.1 (TEST-NET-2, silent with or without a route) is Down with its loss, in the worklog and in the test's reply
    @Test
    void pingRunbookOnEventSourcesReturnsEachSourcesStatus() throws Exception {

        final var sources = new JsonArray().add("127.0.0.1").add("198.51.100.1");

        final var id = new JsonObject(api("POST", "/api/v1/settings/runbook-plugins", new JsonObject().put("runbook.plugin.name", "ping-sources").put("runbook.plugin.type", "Ping")
                .put("runbook.plugin.category", "Diagnostics").put("runbook.plugin.entity.type", "event.source").put("runbook.plugin.entities", sources)
                .put("runbook.plugin.context", new JsonObject())).body()).getLong("id");

        final var request = new JsonObject().put("session-id", "runbook-ui").put("user.name", "admin");

        Bootstrap.vertx().eventBus().send("ui.action.runbook.plugin.run", request.copy().put("id", id).put("manual.run", "yes").put("ui.event.uuid", "ping-sources"));

        final var results = new JsonObject();

        for (var index = 0; index < 2; index++) {

            final var worklog = reply("runbook.worklog.query").getJsonObject("result");

            results.put(worklog.getString("event.source"), new JsonObject(worklog.getString("runbook.worklog.result")).put("worklog.status", worklog.getString("runbook.worklog.status")));
        }

        Bootstrap.vertx().eventBus().send("ui.action.runbook.plugin.test", request.copy().put("runbook.plugin.name", "ping-sources-test").put("runbook.plugin.type", "Ping")
                .put("runbook.plugin.entity.type", "event.source").put("runbook.plugin.entities", sources).put("runbook.plugin.context", new JsonObject()));

        for (var index = 0; index < 2; index++) {

            final var context = reply("ui.action.runbook.plugin.test");

            results.getJsonObject(context.getString("object.ip")).put("test.status", context.getString("status")).put("test.result", context.getJsonObject("result").getString("status"));
        }

        final var up = results.getJsonObject("127.0.0.1");

        assertEquals(List.of("succeed", "Up", "succeed", "Up"), List.of(up.getString("worklog.status"), up.getString("status"), up.getString("test.status"), up.getString("test.result")), results.encode());

        assertTrue(up.getFloat("ping.latency.ms") >= 0, results.encode());

        final var down = results.getJsonObject("198.51.100.1");

        assertEquals(List.of("fail", "Down", "fail", "Down"), List.of(down.getString("worklog.status"), down.getString("status"), down.getString("test.status"), down.getString("test.result")), results.encode());

        assertEquals(100, down.getFloat("ping.packet.lost.percent"), results.encode());
    }

    // a Trace Route runbook on an event source run from the UI: traceroute's route to the target comes back in the worklog
    @Test
    void traceRouteRunbookReturnsTheRoute() throws Exception {

        final var worklog = run("trace-route", "Trace Route", "127.0.0.7", new JsonObject().put("runbook.plugin.context", new JsonObject()));

        assertEquals("succeed", worklog.getString("runbook.worklog.status"), worklog.encode());

        assertTrue(new JsonObject(worklog.getString("runbook.worklog.result")).getString("output").contains(" 127.0.0.7 "), worklog.encode());
    }

    // an HTTP Script runbook run from the UI: its request (method, path, header, body) reaches an HTTP server on 127.0.0.7, whose status and body come back;
    // with the proxy server asked for, the request goes to the proxy (the same server, which gets the absolute URL); a closed port is the connection failure
    @Test
    void httpScriptRunbookSendsItsRequestAndReturnsTheAnswer() throws Exception {

        final var server = Bootstrap.vertx().createHttpServer().requestHandler(request -> request.body().onSuccess(body -> request.response().setStatusCode(201)
                .end(request.method() + " " + request.uri() + " " + request.getHeader("X-Runbook") + " " + body))).listen(0, "127.0.0.7").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

        try {

            final var context = new JsonObject().put("port", server.actualPort()).put("url.endpoint", "/echo?x=1").put("method", "POST")
                    .put("headers", new JsonObject().put("X-Runbook", "42")).put("body", "hello");

            var worklog = run("http-script", "HTTP Script", "127.0.0.7", new JsonObject().put("runbook.plugin.context", context));

            assertEquals("succeed", worklog.getString("runbook.worklog.status"), worklog.encode());

            assertEquals(new JsonObject().put("status.code", 201).put("body", "POST /echo?x=1 42 hello"), new JsonObject(worklog.getString("runbook.worklog.result")));

            final var proxy = new JsonObject(api("POST", "/api/v1/settings/proxy-server", new JsonObject().put("proxy.server.host", "127.0.0.7").put("proxy.server.port", server.actualPort())).body()).getLong("id");

            try {

                worklog = run("http-proxy", "HTTP Script", "127.0.0.8", new JsonObject().put("runbook.plugin.variables", new JsonObject().put("proxy.enabled", "yes"))
                        .put("runbook.plugin.context", new JsonObject().put("port", 1).put("url.endpoint", "/proxied")));

                assertEquals("GET http://127.0.0.8:1/proxied null ", new JsonObject(worklog.getString("runbook.worklog.result")).getString("body"), worklog.encode());

            } finally {

                api("DELETE", "/api/v1/settings/proxy-server/" + proxy, new JsonObject());
            }

            worklog = run("http-closed", "HTTP Script", "127.0.0.7", new JsonObject().put("runbook.plugin.context", context.copy().put("port", 1)));

            assertEquals("fail", worklog.getString("runbook.worklog.status"), worklog.encode());

            assertTrue(worklog.getString("runbook.worklog.error").contains("Connection failed"), worklog.encode());

        } finally {

            server.close();
        }
    }

    // an SNMP runbook on an SNMP agent on loopback (snmp4j-agent) with an SNMP credential profile, run from the UI: it sets sysContact and gets it back with
    // sysName; on a port where no agent answers it comes back as the connection failure
    @Test
    void snmpRunbookSetsAndGetsTheOIDsItNames() throws Exception {

        final var agent = new DiscoveryAndPollTest.Agent("127.0.0.103");

        agent.start();

        try {

            final var profile = snmpProfile("runbook-snmp");

            final var context = new JsonObject().put("port", agent.port()).put("snmp.set.oids", new JsonObject().put("1.3.6.1.2.1.1.4.0", "runbook-admin"))
                    .put("oid.group.oids", new JsonObject().put("1.3.6.1.2.1.1.4.0", "contact").put("1.3.6.1.2.1.1.5.0", "name"));

            var worklog = run("snmp", "SNMP", "127.0.0.103", new JsonObject().put("runbook.plugin.credential.profile", profile).put("runbook.plugin.context", context));

            assertEquals("succeed", worklog.getString("runbook.worklog.status"), worklog.encode());

            final var result = new JsonObject(worklog.getString("runbook.worklog.result"));

            assertEquals("runbook-admin", result.getString("contact"), worklog.encode());

            assertEquals("loopback-agent", result.getString("name"), worklog.encode());

            worklog = run("snmp-silent", "SNMP", "127.0.0.103", new JsonObject().put("runbook.plugin.credential.profile", profile).put("runbook.plugin.context", context.copy().put("port", 1)));

            assertEquals("fail", worklog.getString("runbook.worklog.status"), worklog.encode());

            assertTrue(worklog.getString("runbook.worklog.error").contains("Connection failed"), worklog.encode());

        } finally {

            agent.stop();
        }
    }

    // a MAC Scanner runbook on an SNMP agent on loopback whose ifTable holds an interface with its MAC and ipAddrTable its address, run from the UI: the
    // interface comes back in the worklog and its MAC, with the device's and the interface's addresses, in the MAC scanners' list
    @Test
    void macScannerRunbookAddsTheDevicesMACs() throws Exception {

        final var agent = new DiscoveryAndPollTest.Agent("127.0.0.104") {

            @Override
            protected void registerManagedObjects() {

                try {

                    server.register(new StaticMOGroup(new OID("1.3.6.1.2.1.2.2"), new VariableBinding[]{new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.2.2"), new OctetString("eth0")),
                            new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.6.2"), OctetString.fromHexString("02:42:ac:11:00:68")), new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.8.2"), new Integer32(1))}), null);

                    server.register(new StaticMOGroup(new OID("1.3.6.1.2.1.4.20"), new VariableBinding[]{new VariableBinding(new OID("1.3.6.1.2.1.4.20.1.2.10.0.0.104"), new Integer32(2))}), null);

                } catch (DuplicateRegistrationException exception) {

                    throw new IllegalStateException(exception);
                }
            }
        };

        agent.start();

        try {

            final var worklog = run("mac-scanner", "MAC Scanner", "127.0.0.104", new JsonObject().put("runbook.plugin.credential.profile", snmpProfile("runbook-mac"))
                    .put("runbook.plugin.context", new JsonObject().put("port", agent.port())));

            assertEquals("succeed", worklog.getString("runbook.worklog.status"), worklog.encode());

            assertTrue(worklog.getString("runbook.worklog.result").contains("02:42:ac:11:00:68"), worklog.encode());

            until(() -> MACScannerConfigStore.getStore().getItemByMACAddress("02:42:ac:11:00:68") != null);

            final var item = new JsonObject(api("GET", "/api/v1/settings/mac-scanners", new JsonObject()).body()).getJsonArray("result").stream().map(JsonObject.class::cast)
                    .filter(entry -> "02:42:ac:11:00:68".equals(entry.getString("mac.scanner.address"))).findFirst().orElseThrow();

            assertEquals("127.0.0.104", item.getString("mac.scanner.device.ip.address"), item.encode());

            assertEquals("10.0.0.104", item.getString("mac.scanner.interface.ip.address"), item.encode());

        } finally {

            agent.stop();
        }
    }
}
