/*
 * Stand-in for the product's diagnostic utility `diagnostic-utils.jar`, which can't be had here. The build jars it as
 * target/diagnostic-utils.jar (maven-antrun-plugin in pom.xml); util/DiagnosticUtil runs it in the program folder as
 * `jdk/bin/java -jar diagnostic-utils.jar <bootstrap type>` and then zips the folder diagnostic-logs/. It writes there the
 * thread dump and the JVM statistics of the program that started it (its parent process), taken with the JDK's jcmd.
 */

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class DiagnosticUtils {

    // file in diagnostic-logs/ -> the jcmd commands whose output it holds
    private static final Map<String, String[]> DUMPS = Map.of("thread-dump.txt", new String[]{"Thread.print"},
            "jvm-stats.txt", new String[]{"VM.uptime", "GC.heap_info", "VM.flags"});

    private DiagnosticUtils() {
    }

    public static void main(final String[] args) throws Exception {

        final var type = args.length > 0 ? args[0] : "APP";

        final var pid = ProcessHandle.current().parent().orElseThrow().pid();

        final var folder = Files.createDirectories(Path.of("diagnostic-logs"));

        final var jcmd = Path.of(System.getProperty("java.home"), "bin", "jcmd").toString();

        for (final var dump : DUMPS.entrySet()) {

            final var output = new StringBuilder();

            for (final var command : dump.getValue()) {

                final var process = new ProcessBuilder(jcmd, String.valueOf(pid), command).redirectErrorStream(true).start();

                output.append("### ").append(command).append('\n').append(new String(process.getInputStream().readAllBytes())).append('\n');

                process.waitFor();
            }

            Files.writeString(folder.resolve(type + "-" + dump.getKey()), output);
        }
    }
}
