package com.ixnemex;

import io.vertx.core.json.JsonObject;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program once per test JVM the way a user does (`Bootstrap APP` in a folder holding config/motadata.json,
 * VERSION and db-files), on a fresh install: surefire runs the tests in target/test-run, which is emptied first.
 */
public final class TestApp {

    public static final String URL = "http://127.0.0.1:8088";

    private static final List<String> STARTED = List.of("APIServer", "EventPolicyInspector", "MetricScheduler");

    private static boolean started;

    private TestApp() {
    }

    public static synchronized void start() throws Exception {

        if (!started) {

            final var folder = new File(System.getProperty("user.dir"));

            final var project = folder.getParentFile().getParentFile();

            FileUtils.cleanDirectory(folder);

            FileUtils.copyFile(new File(project, "config/motadata.json"), new File(folder, "config/motadata.json"));

            // AIOps policies are inspected every 10 seconds instead of every 15 minutes
            FileUtils.writeStringToFile(new File(folder, "config/motadata.json"), new JsonObject(FileUtils.readFileToString(new File(folder, "config/motadata.json"), StandardCharsets.UTF_8))
                    .put("aiops.policy.inspection.timer.seconds", 10).encodePrettily(), StandardCharsets.UTF_8);

            FileUtils.copyFile(new File(project, "config/agent.json"), new File(folder, "config/agent.json"));

            FileUtils.copyFile(new File(project, "config/floating-columns"), new File(folder, "config/floating-columns"));

            FileUtils.copyDirectory(new File(project, "db-files"), new File(folder, "db-files"));

            FileUtils.copyDirectory(new File(project, "uploads"), new File(folder, "uploads"));

            FileUtils.copyFile(new File(project, "VERSION"), new File(folder, "VERSION"));

            FileUtils.copyFile(new File(project, "tag.rule"), new File(folder, "tag.rule"));

            FileUtils.copyFile(new File(project, "custom-timestamps.json"), new File(folder, "custom-timestamps.json"));

            for (final var stub : List.of("motadatadb", "pluginengine", "goengine", "report-engine/report-engine", "sshutils/sshutils")) {

                if (new File(project, "stubs/" + stub).exists()) {

                    Files.createSymbolicLink(new File(folder, new File(stub).getName()).toPath(), new File(project, "stubs/" + stub).toPath());
                }
            }

            // the program folder's JDK, libraries and diagnostic utility, as start.sh links them
            Files.createSymbolicLink(new File(folder, "jdk").toPath(), new File(System.getProperty("java.home")).toPath());

            Files.createSymbolicLink(new File(folder, "lib").toPath(), new File(project, "target/lib").toPath());

            Files.createSymbolicLink(new File(folder, "diagnostic-utils.jar").toPath(), new File(project, "target/diagnostic-utils.jar").toPath());

            Files.createDirectories(new File(folder, "plugin-scripts/plugins").toPath());

            // the datastore stand-in, which MANAGER would start, beside the app
            if (new File(project, "stubs/datastore/Datastore.java").exists()) {

                final var datastore = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                        new File(project, "stubs/datastore/Datastore.java").getPath(), "DATASTORE").directory(folder)
                        .redirectErrorStream(true).redirectOutput(new File(folder, "motadatadb.out")).start();

                Runtime.getRuntime().addShutdownHook(new Thread(datastore::destroy));
            }

            Bootstrap.main(new String[]{"APP"});

            final var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);

            while (!Bootstrap.getDeployedVerticles().keySet().containsAll(STARTED)) {

                if (System.nanoTime() > deadline) {

                    throw new IllegalStateException("the program did not start: " + Bootstrap.getDeployedVerticles().keySet());
                }

                Thread.sleep(200);
            }

            started = true;
        }
    }
}
