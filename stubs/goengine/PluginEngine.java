// Stand-in for the go plugin-engine worker (./goengine/gopluginengine <context>, spawned by util/WorkerUtil), run by the
// launcher beside it. It reads the Base64 JSON context the app wrote in plugin-contexts/, answers every request of its
// "plugin.contexts" with SNMP v2c GET/GETNEXT (snmp4j) against the target, and writes one Base64 JSON response per
// request, ended by "_|@#|_", in the form WorkerUtil and PluginEngineResponseProcessor parse. It serves SNMP device
// discovery and credential tests, OID group polls and OID group probes (Network Metric), and object status polls (the
// object is Up when it answers SNMP with an SNMP credential, else when its host is reachable); any other request gets
// the app's error form (status fail, errors[error.code MD031]).
// SNMP topology requests get the LLDP or CDP neighbours the device's tables hold (topology()); other protocols the error form.
// Network Interface rediscovery (rediscover of snmp.interface) walks ifTable (ifXTable, ipAddrTable) into one object per interface.
// Config requests (discovery, backup, sync, restore, info), CLI compliance rules and SSH Script runbooks run their commands on the
// target over SSH (Apache MINA sshd client): the config template names them (config.template.running.config.command,
// .startup.config.command, .sync.command, .info.command, .restore.command, which gets the restore file on its input).
// Runbooks: Trace Route runs Debian's traceroute to the target, HTTP Script sends the runbook's request (through the proxy when asked),
// SNMP sets and gets the OIDs the runbook names (or answers the system next hop and interface status runbooks), MAC Scanner reads the
// device's interfaces (on an agent, the host's own); Powershell Script gets the error form.

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class PluginEngine {

    private static final String SEPARATOR = "_|@#|_";

    // sysObjectID.0, sysName.0
    private static final OID SYSTEM_OID = new OID("1.3.6.1.2.1.1.2.0");

    private static final OID SYSTEM_NAME = new OID("1.3.6.1.2.1.1.5.0");

    private static Snmp snmp;

    public static void main(final String[] args) throws Exception {

        final JsonArray contexts;

        try {
            final var file = Path.of(args[0]).isAbsolute() ? Path.of(args[0]) : Path.of("plugin-contexts", args[0]);

            contexts = new JsonObject(new String(Base64.getDecoder().decode(Files.readString(file).trim()), StandardCharsets.UTF_8)).getJsonArray("plugin.contexts");

            snmp = new Snmp(new DefaultUdpTransportMapping());

            snmp.listen();

        } catch (Exception exception) {

            write(new JsonObject().put("worker.error", "yes").put("error", String.valueOf(exception)));

            return;
        }

        for (var index = 0; index < contexts.size(); index++) {

            final var context = contexts.getJsonObject(index);

            try {

                write(answer(context));

            } catch (Exception exception) {

                write(fail(context, "MD031", String.format("Internal error: %s", exception)));
            }
        }

        snmp.close();
    }

    private static JsonObject answer(final JsonObject context) throws Exception {

        final var eventType = context.getString("event.type", "");

        if (eventType.equals("discovery") && "snmp.device".equals(context.getString("metric.plugin"))) {

            return discover(context);

        } else if (eventType.equals("metric.poll") && context.getJsonObject("oid.group.oids") != null) {

            return poll(context, context);

        } else if (eventType.equals("metric.poll") && "object.status".equals(context.getString("metric.plugin"))) {

            return status(context);

        } else if (eventType.equals("plugin.engine") && "Network Metric".equals(context.getString("plugin.engine.request")) && context.getJsonObject("oid.group") != null) {

            return probe(context);

        } else if (eventType.equals("rediscover") && "snmp.interface".equals(context.getString("metric.plugin"))) {

            return interfaces(context);

        } else if (eventType.equals("plugin.engine") && ("Config".equals(context.getString("plugin.engine.request")) || "Compliance".equals(context.getString("plugin.engine.request"))
                || "SSH Script".equals(context.getString("runbook.plugin.type")))) {

            return ssh(context);

        } else if (eventType.equals("topology") && "SNMP".equals(context.getString("topology.plugin.type"))) {

            return topology(context);

        } else if (eventType.equals("plugin.engine") && "Runbook".equals(context.getString("plugin.engine.request"))
                && List.of("Trace Route", "HTTP Script", "SNMP", "MAC Scanner").contains(context.getString("runbook.plugin.type"))) {

            return switch (context.getString("runbook.plugin.type")) {

                case "Trace Route" -> route(context);

                case "HTTP Script" -> http(context);

                case "SNMP" -> snmp(context);

                default -> scan(context);
            };
        }

        final var plugin = context.getString("metric.plugin", context.getString("plugin.engine.request"));

        return fail(context, "MD031", plugin == null ? String.format("the plugin engine stand-in does not serve %s requests", eventType)
                : String.format("the plugin engine stand-in does not serve %s requests of %s", eventType, plugin));
    }

    // tries the credential profiles in turn; the first one the device answers is assigned
    private static JsonObject discover(final JsonObject context) throws Exception {

        final var profiles = context.getJsonArray("discovery.credential.profiles", new JsonArray());

        final var errors = new JsonArray();

        for (var index = 0; index < profiles.size(); index++) {

            final var profile = profiles.getJsonObject(index);

            final var target = target(context, profile, errors);

            if (target != null) {

                final var values = get(target, SYSTEM_OID, SYSTEM_NAME);

                if (values != null) {

                    final var object = new JsonObject().put("object.ip", context.getString("object.ip"));

                    if (values.get(SYSTEM_NAME) != null && !values.get(SYSTEM_NAME).toString().isEmpty()) {

                        object.put("object.name", values.get(SYSTEM_NAME).toString());
                    }

                    if (values.get(SYSTEM_OID) != null) {

                        object.put("object.system.oid", values.get(SYSTEM_OID).toString());
                    }

                    return context.put("status", "succeed").put("object.credential.profile", profile.getLong("id"))
                            .put("credential.profile.name", profile.getString("credential.profile.name")).put("objects", new JsonArray().add(object));
                }

                errors.add(timeout(context, profile));
            }
        }

        return context.put("status", "fail").put("errors", errors.isEmpty() ? new JsonArray().add(new JsonObject().put("error.code", "MD003").put("message", "no SNMP credential profile given")) : errors);
    }

    // scalar groups: one GET of the group's OIDs; tabular groups: a walk of each column, rows keyed by the parent column
    private static JsonObject poll(final JsonObject context, final JsonObject group) throws Exception {

        final var errors = new JsonArray();

        final var target = target(context, context, errors);

        if (target == null) {

            return context.put("status", "fail").put("errors", errors);
        }

        final var oids = group.getJsonObject("oid.group.oids");

        final var result = new JsonObject();

        final var invalid = new JsonArray();

        if ("tabular".equalsIgnoreCase(group.getString("oid.group.type"))) {

            final var instance = group.getString("oid.group.parent.oid", group.getString("oid.group.name", "instance"));

            final var rows = new TreeMap<String, JsonObject>();

            for (final var entry : oids) {

                final var column = walk(target, new OID(entry.getKey()));

                if (column == null) {

                    return context.put("status", "fail").put("errors", new JsonArray().add(timeout(context, context)));
                }

                if (column.isEmpty()) {

                    invalid.add(entry.getKey());
                }

                column.forEach((index, value) -> rows.computeIfAbsent(index, key -> new JsonObject().put(instance, key)).put(String.valueOf(entry.getValue()), value(value)));
            }

            result.put(instance, new JsonArray(rows.values().stream().toList()));

        } else {

            final var values = get(target, oids.fieldNames().stream().map(OID::new).toArray(OID[]::new));

            if (values == null) {

                return context.put("status", "fail").put("errors", new JsonArray().add(timeout(context, context)));
            }

            for (final var entry : oids) {

                final var value = values.get(new OID(entry.getKey()));

                if (value == null) {

                    invalid.add(entry.getKey());

                } else {

                    result.put(String.valueOf(entry.getValue()), value(value));
                }
            }
        }

        if (invalid.size() == oids.size()) {

            return context.put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD088").put("message", "Invalid SNMP OID group.")));
        }

        return context.put("status", "succeed").put("result", result.put("invalid.oids", invalid));
    }

    // the object's status without a ping: an SNMP answer with an SNMP credential, otherwise the host's reachability
    private static JsonObject status(final JsonObject context) throws Exception {

        final var up = "SNMP V1/V2c".equals(context.getString("credential.profile.protocol")) ? get(target(context, context, new JsonArray()), SYSTEM_OID) != null
                : InetAddress.getByName(context.getString("object.ip")).isReachable(context.getInteger("snmp.check.timeout.seconds", 2) * 1000);

        return context.put("status", "succeed").put("result", new JsonObject().put("status", up ? "Up" : "Down"));
    }

    // checks which OIDs of the group the device has, for the metric the app provisions from the group
    private static JsonObject probe(final JsonObject context) throws Exception {

        final var group = context.getJsonObject("oid.group");

        final var response = poll(context.copy(), group);

        if (!"succeed".equals(response.getString("status"))) {

            return context.put("status", "fail").put("errors", response.getJsonArray("errors"));
        }

        return context.put("status", "succeed").put("result", new JsonObject().put("objects", new JsonArray().add(new JsonObject()
                .put("metric.plugin", "tabular".equalsIgnoreCase(group.getString("oid.group.type")) ? "snmp.tabular.metric" : "snmp.scalar.metric")
                .put("oid.group.id", group.getString("oid.group.id"))
                .put("invalid.oids", response.getJsonObject("result").getJsonArray("invalid.oids")))));
    }

    // Network Interface rediscovery: one object per ifTable row (ifXTable name and alias, ipAddrTable address when the device has them)
    private static JsonObject interfaces(final JsonObject context) throws Exception {

        final var errors = new JsonArray();

        final var target = target(context, context, errors);

        if (target == null) {

            return context.put("status", "fail").put("errors", errors);
        }

        final var columns = new TreeMap<String, Map<String, Variable>>();

        for (final var column : List.of("1.3.6.1.2.1.2.2.1.2", "1.3.6.1.2.1.2.2.1.5", "1.3.6.1.2.1.2.2.1.6", "1.3.6.1.2.1.2.2.1.8", "1.3.6.1.2.1.31.1.1.1.1",
                "1.3.6.1.2.1.31.1.1.1.18", "1.3.6.1.2.1.4.20.1.2")) {

            final var values = walk(target, new OID(column));

            if (values == null) {

                return context.put("status", "fail").put("errors", new JsonArray().add(timeout(context, context)));
            }

            columns.put(column, values);
        }

        final var addresses = new TreeMap<String, String>();

        columns.get("1.3.6.1.2.1.4.20.1.2").forEach((address, index) -> addresses.putIfAbsent(index.toString(), address));

        final var objects = new JsonArray();

        columns.get("1.3.6.1.2.1.2.2.1.2").forEach((index, description) -> {

            final var name = columns.get("1.3.6.1.2.1.31.1.1.1.1").getOrDefault(index, description).toString();

            // the instance as the app keys it: object.name the ifIndex (the polled "interface" value, the topology's local port), interface "<name>-<index>"
            final var object = new JsonObject().put("object.name", index).put("interface", name + "-" + index).put("interface.index", index).put("interface.name", name)
                    .put("interface.description", description.toString())
                    .put("status", "1".equals(String.valueOf(columns.get("1.3.6.1.2.1.2.2.1.8").get(index))) ? "Up" : "Down");

            if (columns.get("1.3.6.1.2.1.2.2.1.5").get(index) != null) {

                object.put("interface.speed.bytes.per.sec", columns.get("1.3.6.1.2.1.2.2.1.5").get(index).toLong() / 8);
            }

            if (columns.get("1.3.6.1.2.1.2.2.1.6").get(index) != null) {

                object.put("interface.address", ((OctetString) columns.get("1.3.6.1.2.1.2.2.1.6").get(index)).toHexString());
            }

            if (columns.get("1.3.6.1.2.1.31.1.1.1.18").get(index) != null) {

                object.put("interface.alias", columns.get("1.3.6.1.2.1.31.1.1.1.18").get(index).toString());
            }

            if (addresses.containsKey(index)) {

                object.put("interface.ip.address", addresses.get(index));
            }

            objects.add(object);
        });

        return context.put("status", "succeed").put("objects", objects);
    }

    // MAC Scanner runbooks: the device's interfaces (interfaces()) with their MAC (interface.address) and IP addresses, as result.objects; on an
    // agent (object.agent: the worker runs on the host itself, as for the system MAC scanner runbook of a host agent's server) the host's own
    private static JsonObject scan(final JsonObject context) throws Exception {

        if (context.getValue("object.agent") != null) {

            final var objects = new JsonArray();

            for (final var nic : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {

                if (nic.getHardwareAddress() != null && nic.getHardwareAddress().length > 0) {

                    final var object = new JsonObject().put("interface.index", String.valueOf(nic.getIndex())).put("interface.name", nic.getName())
                            .put("interface.address", new OctetString(nic.getHardwareAddress()).toHexString());

                    nic.inetAddresses().filter(java.net.Inet4Address.class::isInstance).findFirst().ifPresent(address -> object.put("interface.ip.address", address.getHostAddress()));

                    objects.add(object);
                }
            }

            return context.put("status", "succeed").put("result", new JsonObject().put("objects", objects));
        }

        final var response = interfaces(context);

        return response.containsKey("objects") ? response.put("result", new JsonObject().put("objects", response.remove("objects"))) : response;
    }

    // SNMP runbooks: the SET of snmp.set.oids (OID: value, a number as INTEGER, else OCTET STRING) with the credential's snmp.write.community
    // (else snmp.community), then the GET of oid.group.oids (OID: name, as an OID group names them; a walk of each column when oid.group.type
    // is tabular): the values by name, the OIDs the device lacks in invalid.oids. The system runbooks name their request in snmp.request instead.
    private static JsonObject snmp(final JsonObject context) throws Exception {

        if (context.getString("snmp.request") != null) {

            final var errors = new JsonArray();

            final var target = target(context, context, errors);

            return target == null ? context.put("status", "fail").put("errors", errors)
                    : "next.hop".equals(context.getString("snmp.request")) ? hop(context, target) : links(context, target);
        }

        final var values = context.getJsonObject("snmp.set.oids", new JsonObject());

        if (!values.isEmpty()) {

            final var errors = new JsonArray();

            final var target = target(context, context.copy().put("snmp.community", context.getString("snmp.write.community", context.getString("snmp.community"))), errors);

            if (target == null) {

                return context.put("status", "fail").put("errors", errors);
            }

            final var response = snmp.send(new PDU(PDU.SET, values.stream().map(entry -> new VariableBinding(new OID(entry.getKey()),
                    entry.getValue() instanceof Number number ? new Integer32(number.intValue()) : new OctetString(String.valueOf(entry.getValue())))).toList()), target).getResponse();

            if (response == null) {

                return context.put("status", "fail").put("errors", new JsonArray().add(timeout(context, context)));

            } else if (response.getErrorStatus() != PDU.noError) {

                return fail(context, "MD031", String.format("SNMP SET failed: %s", response.getErrorStatusText()));
            }
        }

        if (context.getJsonObject("oid.group.oids") == null) {

            return values.isEmpty() ? fail(context, "MD031", "no OIDs given (oid.group.oids, snmp.set.oids)") : context.put("status", "succeed").put("result", values);
        }

        return poll(context, context);
    }

    // SNMP next hop (snmp.request next.hop, TopologyEngine): the interface (ifIndex) of the device's route toward this host, the longest match of
    // ipRouteTable (ipRouteIfIndex, ipRouteMask by ipRouteDest), by the device's address
    private static JsonObject hop(final JsonObject context, final CommunityTarget<Address> target) throws Exception {

        final var indexes = walk(target, new OID("1.3.6.1.2.1.4.21.1.2"));

        final var masks = walk(target, new OID("1.3.6.1.2.1.4.21.1.11"));

        if (indexes == null || masks == null) {

            return context.put("status", "fail").put("errors", new JsonArray().add(timeout(context, context)));
        }

        final String local;

        try (var socket = new java.net.DatagramSocket()) {

            socket.connect(InetAddress.getByName(context.getString("object.ip")), 161);

            local = socket.getLocalAddress().getHostAddress();
        }

        final var address = integer(local);

        String hop = null;

        var length = -1L;

        for (final var entry : indexes.entrySet()) {

            final var mask = masks.get(entry.getKey()) == null ? 0xFFFFFFFFL : integer(masks.get(entry.getKey()).toString());

            if ((address & mask) == (integer(entry.getKey()) & mask) && mask > length) {

                hop = entry.getValue().toString();

                length = mask;
            }
        }

        return hop == null ? fail(context, "MD031", String.format("%s has no route to %s", context.getString("object.ip"), local))
                : context.put("status", "succeed").put("result", new JsonObject().put(context.getString("object.ip"), hop));
    }

    // interface status (snmp.request interface.status, AvailabilityCorrelationEngine): ifOperStatus of the interfaces the request names
    // (runbook.plugin.variables.objects: instances ending in their ifIndex, "<name>-<ifIndex>"), Up or Down by instance
    private static JsonObject links(final JsonObject context, final CommunityTarget<Address> target) throws Exception {

        final var instances = context.getJsonObject("runbook.plugin.variables", new JsonObject()).getJsonArray("objects", new JsonArray()).stream().map(String::valueOf).toList();

        final var oids = instances.stream().collect(java.util.stream.Collectors.toMap(instance -> instance, instance -> new OID("1.3.6.1.2.1.2.2.1.8." + instance.substring(instance.lastIndexOf('-') + 1)), (first, second) -> first));

        final var values = oids.isEmpty() ? Map.<OID, Variable>of() : get(target, oids.values().toArray(OID[]::new));

        if (values == null) {

            return context.put("status", "fail").put("errors", new JsonArray().add(timeout(context, context)));
        }

        final var result = new JsonObject();

        oids.forEach((instance, oid) -> result.put(instance, values.get(oid) != null && values.get(oid).toInt() == 1 ? "Up" : "Down"));

        return context.put("status", "succeed").put("result", result);
    }

    private static long integer(final String address) throws Exception {

        return Integer.toUnsignedLong(java.nio.ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).getInt());
    }

    // Trace Route runbooks: Debian's traceroute to the target (numeric, one probe per hop, up to max.hops, default 30): the route comes back as
    // result.output; the run fails when traceroute does, or when the last hop is not the target
    private static JsonObject route(final JsonObject context) throws Exception {

        final var target = context.getString("object.ip", context.getString("object.target"));

        final var process = new ProcessBuilder("traceroute", "-n", "-q", "1", "-w", "2", "-m", String.valueOf(context.getInteger("max.hops", 30)), target)
                .redirectErrorStream(true).start();

        final var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();

        if (process.waitFor() != 0) {

            return fail(context, "MD031", output.isEmpty() ? "traceroute failed" : output);
        }

        // "traceroute to <target> (<address>), ..." then a line per hop, the last one " <hop>  <address>  <latency> ms" when the target answered
        final var address = output.replaceFirst("(?s)^traceroute to \\S+ \\(([^)]+)\\).*", "$1");

        context.put("result", new JsonObject().put("output", output));

        return output.substring(output.lastIndexOf('\n') + 1).contains(" " + address + " ") ? context.put("status", "succeed")
                : fail(context, "MD031", String.format("%s not reached in %s hops", target, context.getInteger("max.hops", 30)));
    }

    // HTTP Script runbooks: the runbook's request (method, default GET; headers; body) to the target's URL (object.target, which the app joins
    // with url.endpoint; http:// and the port put in when it names no scheme), through the proxy server the app merges (proxy) when the runbook
    // asks for it; the status (status.code) and body come back, a status of 400 or more as a failure
    private static JsonObject http(final JsonObject context) throws Exception {

        var url = context.getString("object.target", "");

        if (!url.contains("://")) {

            final var path = url.indexOf('/') < 0 ? url.length() : url.indexOf('/');

            url = "http://" + url.substring(0, path) + (context.getValue("port") != null ? ":" + context.getValue("port") : "") + url.substring(path);
        }

        final var vertx = io.vertx.core.Vertx.vertx();

        try {

            final var options = new io.vertx.ext.web.client.WebClientOptions();

            final var proxy = context.getJsonObject("proxy");

            if (proxy != null) {

                options.setProxyOptions(new io.vertx.core.net.ProxyOptions().setHost(proxy.getString("proxy.server.host")).setPort(proxy.getInteger("proxy.server.port"))
                        .setUsername(proxy.getString("proxy.server.username")).setPassword(proxy.getString("proxy.server.password"))
                        .setType(io.vertx.core.net.ProxyType.valueOf(proxy.getString("proxy.server.type", "HTTP").toUpperCase())));
            }

            final var request = io.vertx.ext.web.client.WebClient.create(vertx, options).requestAbs(io.vertx.core.http.HttpMethod.valueOf(context.getString("method", "GET").toUpperCase()), url)
                    .timeout(context.getInteger("timeout", 60) * 1000L);

            context.getJsonObject("headers", new JsonObject()).forEach(header -> request.putHeader(header.getKey(), String.valueOf(header.getValue())));

            final var body = context.getValue("body");

            final var response = (body == null ? request.send() : request.sendBuffer(io.vertx.core.buffer.Buffer.buffer(body instanceof String text ? text : io.vertx.core.json.Json.encode(body))))
                    .toCompletionStage().toCompletableFuture().get();

            context.put("result", new JsonObject().put("status.code", response.statusCode()).put("body", response.bodyAsString()));

            return response.statusCode() < 400 ? context.put("status", "succeed") : fail(context, "MD031", String.format("%s answered %s %s", url, response.statusCode(), response.statusMessage()));

        } catch (java.util.concurrent.ExecutionException exception) {

            return fail(context, "MD047", String.format("%s: %s", url, exception.getCause().getMessage()));

        } catch (RuntimeException exception) {

            return fail(context, "MD083", String.format("%s: %s", url, exception.getMessage()));

        } finally {

            vertx.close().toCompletionStage().toCompletableFuture().get();
        }
    }

    // config operations, CLI compliance rules and SSH Script runbooks: the commands the request carries run on the target over SSH
    private static JsonObject ssh(final JsonObject context) throws Exception {

        final var device = context.getJsonObject("object.context");

        final var port = context.getInteger("port", device == null ? 22 : device.getInteger("port", 22));

        if ("Compliance".equals(context.getString("plugin.engine.request"))) {

            return context.put("status", "succeed").put("result", new JsonObject().put("output", exec(context, port, context.getString("compliance.rule.command"), null)));

        } else if ("Runbook".equals(context.getString("plugin.engine.request"))) {

            return context.put("status", "succeed").put("result", new JsonObject().put("output", exec(context, port, context.getString("command", context.getString("script")), null)));
        }

        final var operation = context.getString("config.operation");

        final var logs = context.getJsonObject("config.work.logs", new JsonObject());

        context.put("config.work.logs", logs).put("file.transfer.protocol", "NONE");

        if ("discovery".equals(operation)) {

            final var templates = context.getJsonArray("config.templates", new JsonArray());

            final var profiles = context.getJsonArray("discovery.credential.profiles", new JsonArray());

            if (templates.isEmpty()) {

                return fail(context, "MD031", "no config template qualifies for the device");
            }

            for (var index = 0; index < profiles.size(); index++) {

                final var credential = context.copy().mergeIn(profiles.getJsonObject(index)).put("config.template", templates.getJsonObject(0));

                try {

                    final var result = backup(credential, port, logs);

                    return context.put("status", "succeed").put("result", result).put("config.template", templates.getJsonObject(0).getLong("id"))
                            .put("object.credential.profile", profiles.getJsonObject(index).getLong("id"));

                } catch (Exception exception) {

                    logs.put("connection", port + "_|@@|_fail");

                    context.put("message", String.valueOf(exception.getMessage()));
                }
            }

            return fail(context, "MD031", context.getString("message", "no SSH credential profile given"));
        }

        final var template = context.getJsonObject("config.template", new JsonObject());

        return switch (operation) {

            case "backup" -> context.put("status", "succeed").put("result", backup(context, port, logs));

            case "restore" -> context.put("status", "succeed").put("result", new JsonObject().put("output", exec(context, port, template.getString("config.template.restore.command"),
                    Files.readString(Path.of("config-management", context.getString("restore.file.name"))))));

            case "sync", "info" -> context.put("status", "succeed").put("result", new JsonObject().put("output", exec(context, port, template.getString("config.template." + operation + ".command"), null)));

            default -> fail(context, "MD031", String.format("the plugin engine stand-in does not serve config %s requests", operation));
        };
    }

    // running and startup configuration by the template's commands (config.template.running.config.command, ...startup.config.command)
    private static JsonObject backup(final JsonObject context, final int port, final JsonObject logs) throws Exception {

        final var result = new JsonObject();

        for (final var type : List.of("running.config", "startup.config")) {

            final var command = context.getJsonObject("config.template").getString("config.template." + type + ".command");

            if (command != null) {

                result.put(type, String.format("%s_%s_%s.cfg", context.getValue("config.object"), type, System.nanoTime())).put(type + ".status", "succeed")
                        .put(type + ".file.content", exec(context, port, command, null));

                logs.put(type + ".status", "_|@@|_succeed");
            }
        }

        logs.put("connection", port + "_|@@|_succeed").put("username", context.getString("username") + "_|@@|_succeed").put("password", "_|@@|_succeed");

        return result;
    }

    // one exec channel per command with the credential's username and password (or private key in ssh.key); the command's output
    private static String exec(final JsonObject context, final int port, final String command, final String input) throws Exception {

        if (command == null || command.isBlank()) {

            throw new IllegalArgumentException("no command given");
        }

        try (var client = org.apache.sshd.client.SshClient.setUpDefaultClient()) {

            client.setServerKeyVerifier(org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier.INSTANCE);

            client.start();

            final var timeout = java.time.Duration.ofSeconds(context.getInteger("timeout", 60));

            try (var session = client.connect(context.getString("username"), context.getString("object.ip"), port).verify(timeout).getSession()) {

                if (context.getString("password") != null) {

                    session.addPasswordIdentity(context.getString("password"));
                }

                if (context.getString("ssh.key") != null) {

                    for (final var key : org.apache.sshd.common.util.security.SecurityUtils.loadKeyPairIdentities(session, null,
                            new java.io.ByteArrayInputStream(context.getString("ssh.key").getBytes(StandardCharsets.UTF_8)), null)) {

                        session.addPublicKeyIdentity(key);
                    }
                }

                session.auth().verify(timeout);

                final var output = new java.io.ByteArrayOutputStream();

                try (var channel = session.createExecChannel(command)) {

                    channel.setOut(output);

                    channel.setErr(output);

                    if (input != null) {

                        channel.setIn(new java.io.ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
                    }

                    channel.open().verify(timeout);

                    channel.waitFor(java.util.EnumSet.of(org.apache.sshd.client.channel.ClientChannelEvent.CLOSED), timeout);
                }

                return output.toString(StandardCharsets.UTF_8);
            }
        }
    }

    // the neighbours of the request's protocol in the form TopologyEngine reads: object (neighbour address, else its name),
    // interface (local ifIndex), interface.name (neighbour port) and, for LLDP, interface.name.port.subtype. LLDP: LLDP-MIB
    // lldpRemTable (index timeMark.localPortNum.remIndex) and IPv4 addresses of lldpRemManAddrTable; CDP: CISCO-CDP-MIB
    // cdpCacheTable (index ifIndex.deviceIndex)
    private static JsonObject topology(final JsonObject context) throws Exception {

        final var protocol = context.getString("topology.plugin.protocol", "");

        final var table = Map.of("LLDP", "1.0.8802.1.1.2.1.4.1.1.", "CDP", "1.3.6.1.4.1.9.9.23.1.2.1.1.").get(protocol);

        if (table == null) {

            return fail(context, "MD031", String.format("the plugin engine stand-in does not read %s neighbours", protocol));
        }

        final var errors = new JsonArray();

        final var device = new JsonObject().mergeIn(context.getJsonObject("object.context", new JsonObject())).mergeIn(context);

        final var target = target(device, context, errors);

        if (target == null) {

            return context.put("status", "fail").put("errors", errors);
        }

        final var lldp = protocol.equals("LLDP");

        // LLDP: lldpRemPortIdSubtype, lldpRemPortId, lldpRemSysName; CDP: cdpCacheAddress, cdpCacheDevicePort, cdpCacheDeviceId
        final var subtypes = walk(target, new OID(table + (lldp ? 6 : 4)));

        final var ports = walk(target, new OID(table + 7));

        final var names = walk(target, new OID(table + (lldp ? 9 : 6)));

        final var addresses = new TreeMap<String, String>();

        if (subtypes == null || ports == null || names == null) {

            return context.put("status", "fail").put("errors", new JsonArray().add(timeout(device, context)));

        } else if (lldp) {

            // lldpRemManAddrIfSubtype, index timeMark.localPortNum.remIndex.addrSubtype(1: IPv4).addrLength(4).address
            final var managed = walk(target, new OID("1.0.8802.1.1.2.1.4.2.1.3"));

            for (final var key : managed == null ? List.<String>of() : managed.keySet()) {

                final var index = new OID(key);

                if (index.size() == 9 && index.get(3) == 1 && index.get(4) == 4) {

                    addresses.putIfAbsent(new OID(index.getValue(), 0, 3).toString(), new OID(index.getValue(), 5, 4).toString());
                }
            }

        } else {

            for (final var entry : subtypes.entrySet()) {

                if (entry.getValue() instanceof OctetString address && address.length() == 4) {

                    addresses.put(entry.getKey(), InetAddress.getByAddress(address.getValue()).getHostAddress());
                }
            }
        }

        final var neighbors = new JsonArray();

        for (final var entry : ports.entrySet()) {

            final var neighbor = new JsonObject().put("object", addresses.getOrDefault(entry.getKey(), names.get(entry.getKey()) != null ? names.get(entry.getKey()).toString() : null))
                    .put("interface", String.valueOf(new OID(entry.getKey()).get(lldp ? 1 : 0))).put("interface.name", entry.getValue().toString());

            if (lldp && subtypes.get(entry.getKey()) != null) {

                neighbor.put("interface.name.port.subtype", subtypes.get(entry.getKey()).toString());
            }

            neighbors.add(neighbor);
        }

        return context.put("status", "succeed").put("result", neighbors);
    }

    private static CommunityTarget<Address> target(final JsonObject context, final JsonObject credential, final JsonArray errors) {

        if (!"SNMP V1/V2c".equals(credential.getString("credential.profile.protocol"))) {

            errors.add(new JsonObject().put("error.code", "MD031").put("message", String.format("the plugin engine stand-in cannot use %s credentials", credential.getString("credential.profile.protocol"))));

            return null;
        }

        final var target = new CommunityTarget<>(GenericAddress.parse(String.format("udp:%s/%s", context.getString("object.ip"), context.getInteger("port", 161))),
                new OctetString(credential.getString("snmp.community", "")));

        target.setVersion(SnmpConstants.version2c);

        target.setTimeout(context.getInteger("snmp.check.timeout.seconds", 2) * 1000L);

        target.setRetries(1);

        return target;
    }

    // values of the OIDs the device has; null when it does not answer
    private static Map<OID, Variable> get(final CommunityTarget<Address> target, final OID... oids) throws Exception {

        final var pdu = new PDU(PDU.GET, Arrays.stream(oids).map(VariableBinding::new).toList());

        final var response = snmp.send(pdu, target).getResponse();

        if (response == null) {

            return null;
        }

        final var values = new TreeMap<OID, Variable>();

        for (final var binding : response.getVariableBindings()) {

            if (response.getErrorStatus() == PDU.noError && !binding.getVariable().isException()) {

                values.put(binding.getOid(), binding.getVariable());
            }
        }

        return values;
    }

    // values of a table column by row index; null when the device does not answer
    private static Map<String, Variable> walk(final CommunityTarget<Address> target, final OID column) throws Exception {

        final var values = new TreeMap<String, Variable>();

        var next = column;

        while (true) {

            final var response = snmp.send(new PDU(PDU.GETNEXT, List.of(new VariableBinding(next))), target).getResponse();

            if (response == null) {

                return null;
            }

            final var binding = response.get(0);

            if (response.getErrorStatus() != PDU.noError || binding.getVariable().isException() || !binding.getOid().startsWith(column)) {

                return values;
            }

            values.put(new OID(binding.getOid().getValue(), column.size(), binding.getOid().size() - column.size()).toString(), binding.getVariable());

            next = binding.getOid();
        }
    }

    private static Object value(final Variable variable) {

        return switch (variable.getSyntax()) {

            case SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_COUNTER32, SMIConstants.SYNTAX_GAUGE32, SMIConstants.SYNTAX_TIMETICKS,
                 SMIConstants.SYNTAX_COUNTER64 -> variable.toLong();

            default -> variable.toString();
        };
    }

    private static JsonObject timeout(final JsonObject context, final JsonObject credential) {

        return new JsonObject().put("error.code", "MD047").put("message", String.format("no SNMP response from %s:%s with credential profile %s",
                context.getString("object.ip"), context.getInteger("port", 161), credential.getString("credential.profile.name")));
    }

    private static JsonObject fail(final JsonObject context, final String errorCode, final String message) {

        return context.put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error.code", errorCode).put("message", message)));
    }

    private static void write(final JsonObject response) {

        System.out.println(Base64.getEncoder().encodeToString(response.encode().getBytes(StandardCharsets.UTF_8)) + SEPARATOR);

        System.out.flush();
    }
}
