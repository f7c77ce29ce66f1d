/*
 * Stand-in for the product's pmacct build (sfacctd / nfacctd whose print plugin pushes each record over ZeroMQ to
 * zmq_address), which can't be had here. flow/FlowListener runs it as `<sfacctd|nfacctd> -f <flow>.conf` in the program
 * folder; the launcher stubs/pmacct/nfacctd (sfacctd is a link to it) hands it Debian's real daemon of that name.
 * Debian's daemon collects and decodes the flows on the same config, with these changes: it stays in the foreground
 * (no daemonize), in its own session, and its print plugin prints its JSON records to this program (no
 * print_output_file, which FlowListener points at its pidfile) every REFRESH_SECONDS instead of print_refresh_time, so
 * that the records reach the app while they are current. Each record is pushed (jeromq PUSH) to the config's
 * zmq_address in the form eventbus/EventSubscriber reads for "flow": topic length (short, little endian), "flow ", the
 * record's JSON. The pidfile holds the daemon's pid, as FlowListener expects when it stops the flow engine; once the
 * daemon ends, or the program that started this one ends or stops it, the daemon's whole session (its plugins) is killed.
 */

import org.zeromq.SocketType;
import org.zeromq.ZContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

public final class Pmacct {

    private static final int REFRESH_SECONDS = 5;

    private static final byte[] TOPIC = "flow ".getBytes(StandardCharsets.UTF_8);

    public static void main(final String[] args) throws Exception {

        // args: <Debian's daemon> -f <config>
        final var config = new ArrayList<String>();

        var address = "";

        for (final var line : Files.readAllLines(Path.of(args[2]))) {

            final var key = line.split(":", 2)[0].replaceAll("\\[.*", "").trim();

            switch (key) {
                case "zmq_address" -> address = line.split(":", 2)[1].trim();
                case "daemonize", "print_output_file" -> {
                }
                case "print_refresh_time" -> config.add(line.split(":", 2)[0] + ": " + REFRESH_SECONDS);
                default -> config.add(line);
            }
        }

        final var file = Files.createTempFile("pmacct", ".conf");

        file.toFile().deleteOnExit();

        Files.write(file, config);

        final var daemon = new ProcessBuilder("setsid", args[0], "-f", file.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("kill", "-KILL", "--", "-" + daemon.pid()).start().waitFor();
            } catch (final Exception ignored) {
                // nothing left to end
            }
        }));

        daemon.onExit().thenRun(() -> System.exit(0));

        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));

        try (var context = new ZContext(); var reader = new BufferedReader(new InputStreamReader(daemon.getInputStream(), StandardCharsets.UTF_8))) {

            final var socket = context.createSocket(SocketType.PUSH);

            socket.connect(address);

            String line;

            while ((line = reader.readLine()) != null) {

                if (line.startsWith("{")) {

                    final var record = line.getBytes(StandardCharsets.UTF_8);

                    socket.send(ByteBuffer.allocate(2 + TOPIC.length + record.length).order(ByteOrder.LITTLE_ENDIAN)
                            .putShort((short) TOPIC.length).put(TOPIC).put(record).array());
                }
            }
        }
    }
}
