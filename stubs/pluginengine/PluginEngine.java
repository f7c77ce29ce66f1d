// Stand-in for the python plugin engine (python3 ./pluginengine/bootstrap.pyc <context>, spawned by util/WorkerUtil), run by
// bootstrap.pyc/__main__.py beside it. It reads the Base64 JSON context the app wrote in plugin-contexts/ and writes one Base64 JSON
// response per request of its "plugin.contexts", ended by "_|@#|_", as the go stand-in does. It serves Database Script runbooks:
// the runbook's SQL (script) runs over JDBC on the database of the request's credential profile (credential.profile.protocol
// PostgreSQL, or MySQL/MariaDB; object.ip, port, database, username, password) and the result (an object, as the app reads every
// answer's) holds the rows (rows), or the update count (update.count), of its last statement. Ping runbooks on event sources run
// Debian's fping to the target (ping()).
// Any other request gets the app's error form (status fail, errors[error.code MD031]).

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Objects;

public class PluginEngine {

    private static final String SEPARATOR = "_|@#|_";

    public static void main(final String[] args) {

        final JsonArray contexts;

        try {
            final var file = Path.of(args[0]).isAbsolute() ? Path.of(args[0]) : Path.of("plugin-contexts", args[0]);

            contexts = new JsonObject(new String(Base64.getDecoder().decode(Files.readString(file).trim()), StandardCharsets.UTF_8)).getJsonArray("plugin.contexts");

        } catch (Exception exception) {

            write(new JsonObject().put("worker.error", "yes").put("error", String.valueOf(exception)));

            return;
        }

        for (var index = 0; index < contexts.size(); index++) {

            final var context = contexts.getJsonObject(index);

            try {

                if ("plugin.engine".equals(context.getString("event.type")) && "Database Script".equals(context.getString("runbook.plugin.type"))) {

                    write(database(context));

                } else if ("plugin.engine".equals(context.getString("event.type")) && "Ping".equals(context.getString("runbook.plugin.type"))) {

                    write(ping(context));

                } else {

                    write(fail(context, String.format("the plugin engine stand-in does not serve %s requests of %s", context.getString("event.type"),
                            context.getString("metric.plugin", context.getString("plugin.engine.request", context.getString("topology.plugin.type"))))));
                }

            } catch (Exception exception) {

                write(fail(context, String.format("Internal error: %s", exception)));
            }
        }
    }

    // the runbook's script on the credential's database: the rows of a query (one object per row, by column label) or the update count,
    // of its last statement
    private static JsonObject database(final JsonObject context) {

        final var protocol = context.getString("credential.profile.protocol", "");

        final var postgres = protocol.equals("PostgreSQL");

        if (!postgres && !protocol.equals("MySQL") && !protocol.equals("MariaDB")) {

            return fail(context, String.format("the plugin engine stand-in cannot run database scripts with %s credentials", protocol));
        }

        final var url = String.format("jdbc:%s://%s:%s/%s", postgres ? "postgresql" : "mariadb", context.getString("object.ip"),
                Objects.requireNonNullElse(context.getValue("port"), postgres ? 5432 : 3306), context.getString("database", "")) + (postgres ? "" : "?allowMultiQueries=true");

        final var timeout = context.getInteger("timeout", 60);

        DriverManager.setLoginTimeout(timeout);

        try (var connection = DriverManager.getConnection(url, context.getString("username"), context.getString("password", ""));
             var statement = connection.createStatement()) {

            statement.setQueryTimeout(timeout);

            Object result = null;

            // a script of several statements: the result of the last one
            for (var rows = statement.execute(context.getString("script")); rows || statement.getUpdateCount() != -1; rows = statement.getMoreResults()) {

                result = rows ? new JsonObject().put("rows", rows(statement.getResultSet())) : new JsonObject().put("update.count", statement.getUpdateCount());
            }

            return context.put("status", "succeed").put("result", result);

        } catch (SQLException exception) {

            return fail(context, exception.getMessage());
        }
    }

    private static JsonArray rows(final ResultSet result) throws SQLException {

        final var rows = new JsonArray();

        final var columns = result.getMetaData();

        while (result.next()) {

            final var row = new JsonObject();

            for (var column = 1; column <= columns.getColumnCount(); column++) {

                final var value = result.getObject(column);

                row.put(columns.getColumnLabel(column), value == null || value instanceof Number || value instanceof Boolean || value instanceof String ? value : String.valueOf(value));
            }

            rows.add(row);
        }

        result.close();

        return rows;
    }

    // a Ping runbook on an event source (plugin/PluginEngineConstants.getPluginEngine names no engine for Ping, so it comes here): fping of the target
    // (3 packets, as plugin/PluginEngine pings a monitor's), its line "<target> : xmt/rcv/%loss = 3/3/0%, min/avg/max = 0.03/0.04/0.05" read into
    // util/PingUtil.fping's result (with latency.ms, as plugin/PluginEngine adds it): Up with its latencies, or Down with its loss, which fails the run (MD001)
    private static JsonObject ping(final JsonObject context) throws Exception {

        final var target = context.getString("object.ip", context.getString("object.target"));

        final var process = new ProcessBuilder("fping", "-c", "3", "-q", "-u", target).redirectErrorStream(true).start();

        final var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();

        process.waitFor();

        final var summary = java.util.regex.Pattern.compile(" : xmt/rcv/%loss = (\\d+)/(\\d+)/(\\d+)%(?:, min/avg/max = ([\\d.]+)/([\\d.]+)/([\\d.]+))?").matcher(output);

        if (!summary.find()) {

            return fail(context, output.isEmpty() ? "fping failed" : output);
        }

        final var result = new JsonObject().put("object.target", target).put("ping.packet.lost.percent", Float.parseFloat(summary.group(3)))
                .put("ping.sent.packets", Integer.parseInt(summary.group(1))).put("ping.received.packets", Integer.parseInt(summary.group(2)))
                .put("ping.lost.packets", Integer.parseInt(summary.group(1)) - Integer.parseInt(summary.group(2))).put("status", summary.group(4) == null ? "Down" : "Up");

        if (summary.group(4) != null) {

            return context.put("status", "succeed").put("result", result.put("ping.min.latency.ms", Float.parseFloat(summary.group(4)))
                    .put("ping.latency.ms", Float.parseFloat(summary.group(5))).put("ping.max.latency.ms", Float.parseFloat(summary.group(6))).put("latency.ms", Float.parseFloat(summary.group(5))));
        }

        return context.put("status", "fail").put("result", result).put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD001").put("message", String.format("%s is Down, %s%% packet loss", target, summary.group(3)))));
    }

    private static JsonObject fail(final JsonObject context, final String message) {

        return context.put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD031").put("message", message)));
    }

    private static void write(final JsonObject response) {

        System.out.println(Base64.getEncoder().encodeToString(response.encode().getBytes(StandardCharsets.UTF_8)) + SEPARATOR);

        System.out.flush();
    }
}
