/*
 * Stand-in for the product's SSH terminal client `./sshutils`, which can't be had here. config/SSHClientManager runs it
 * in the program folder with the UI's CONNECTION event as Base64 JSON (object.ip, port, username, password and, for an
 * object behind a remote event processor, proxy.server/proxy.port/proxy.username/proxy.password) and talks to it as
 * this does: it hands the session to Debian's OpenSSH client (`sshpass -e ssh -tt`, a remote shell on a terminal),
 * answers the connection once ssh says it has authenticated, then passes on the `command` of each EXECUTION event read from
 * stdin (one Base64 JSON per line) and sends back what the shell prints; each answer is Base64 JSON
 * {status, ssh.operation, result: {output}} or {status: fail, errors} followed by the "_|@#|_" marker, one per line. It
 * exits with ssh once the shell ends; when it is ended itself (SSHClientManager kills it on CLOSE), ssh ends with it and the
 * session on the target closes. The target's host key is not checked.
 */

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class SSHUtils {

    private static final List<String> OPTIONS = List.of("-o", "StrictHostKeyChecking=no", "-o", "UserKnownHostsFile=/dev/null", "-o", "LogLevel=VERBOSE");

    private SSHUtils() {
    }

    public static void main(final String[] args) throws Exception {

        final var event = new JsonObject(new String(Base64.getDecoder().decode(args[0]), StandardCharsets.UTF_8));

        // setpriv: sshpass (and so ssh, on its terminal) gets SIGTERM when this JVM ends, even by SIGKILL (SSHClientManager's destroyForcibly), and the session closes
        final var command = new ArrayList<>(List.of("setpriv", "--pdeathsig", "TERM", "sshpass", "-e", "ssh", "-tt", "-p", String.valueOf(event.getValue("port"))));

        command.addAll(OPTIONS);

        final var builder = new ProcessBuilder().redirectErrorStream(true);

        builder.environment().put("SSHPASS", event.getString("password"));

        if (event.getString("proxy.server") != null) {

            // the jump host, with its own password
            builder.environment().put("SSHPROXYPASS", String.valueOf(event.getString("proxy.password")));

            command.addAll(List.of("-o", "ProxyCommand=env SSHPASS=\"$SSHPROXYPASS\" sshpass -e ssh " + String.join(" ", OPTIONS) + " -p " + event.getValue("proxy.port")
                    + " -W %h:%p " + event.getString("proxy.username") + "@" + event.getString("proxy.server")));
        }

        command.add(event.getString("username") + "@" + event.getString("object.ip"));

        final var process = builder.command(command).start();

        final var input = new Thread(() -> {

            try (var reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {

                for (var line = reader.readLine(); line != null; line = reader.readLine()) {

                    final var request = new JsonObject(new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.UTF_8));

                    process.getOutputStream().write((request.getString("command", "") + "\n").getBytes(StandardCharsets.UTF_8));

                    process.getOutputStream().flush();
                }

            } catch (final Exception ignored) {
                // the shell has ended
            }

            process.destroy();
        });

        input.setDaemon(true);

        input.start();

        final var buffer = new byte[8192];

        // ssh's own words (LogLevel=VERBOSE) until it says it has authenticated, then the shell's
        final var pending = new StringBuilder();

        var connected = false;

        for (var length = process.getInputStream().read(buffer); length > 0; length = process.getInputStream().read(buffer)) {

            var output = new String(buffer, 0, length, StandardCharsets.UTF_8);

            if (!connected) {

                pending.append(output);

                final var index = pending.indexOf("Authenticated to ");

                if (index < 0 || pending.indexOf("\n", index) < 0) {

                    continue;
                }

                connected = true;

                answer(new JsonObject().put("status", "succeed").put("ssh.operation", "CONNECTION").put("result", new JsonObject()));

                output = pending.substring(pending.indexOf("\n", index) + 1);
            }

            if (!output.isEmpty()) {

                answer(new JsonObject().put("status", "succeed").put("ssh.operation", "EXECUTION").put("result", new JsonObject().put("output", output)));
            }
        }

        final var status = process.waitFor();

        if (!connected) {

            final var lines = pending.toString().trim().split("\r?\n");

            answer(new JsonObject().put("status", "fail").put("ssh.operation", "CONNECTION").put("errors", new JsonArray().add(new JsonObject().put("error.code", "MD141")
                    .put("message", status == 5 ? "Invalid credentials" : lines[lines.length - 1].isEmpty() ? String.format("Connection to %s failed", event.getString("object.ip")) : lines[lines.length - 1]))));
        }

        System.exit(status);
    }

    private static void answer(final JsonObject result) {

        System.out.println(Base64.getEncoder().encodeToString(result.encode().getBytes(StandardCharsets.UTF_8)) + "_|@#|_");

        System.out.flush();
    }
}
