package com.ixnemex.log;

import com.ixnemex.Bootstrap;
import com.ixnemex.TestApp;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.LocalEventRouter;
import com.ixnemex.util.DateTimeUtil;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.json.JsonObject;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static com.ixnemex.TestSupport.until;
import static com.ixnemex.log.LogPipelineTest.SSH_LOG;
import static com.ixnemex.log.LogPipelineTest.SSH_PARSER;
import static com.ixnemex.log.LogPipelineTest.assign;
import static com.ixnemex.log.LogPipelineTest.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Remote log processing: the program's EVENT_COLLECTOR and EVENT_PROCESSOR run beside the test's APP, each in its own
 * folder; the APP loses their first registration (as one sent before its RemoteEventRouter is up), and they register all the
 * same and take their config.init once, also a heartbeat later; the collector sends the syslog it takes parsed or unparsed
 * to the APP, the processor parses the logs the APP's LogProcessor forwards (log.processor = yes); the logs are read back
 * through the Query API.
 */
class RemoteLogTest {

    private static final List<Process> PROCESSES = new ArrayList<>();

    private static final Set<String> LOST = ConcurrentHashMap.newKeySet();

    // the APP loses each mode's first registration, as it does when the mode starts before it
    private static final Handler<DeliveryContext<Object>> INTERCEPTOR = delivery -> {

        if (!"registration".equals(delivery.message().address()) || !List.of("EVENT_COLLECTOR", "EVENT_PROCESSOR").contains(((JsonObject) delivery.message().body()).getString("remote.event.processor.type"))
                || !LOST.add(((JsonObject) delivery.message().body()).getString("remote.event.processor.type"))) {

            delivery.next();
        }
    };

    private static File collector;

    private static File processor;

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();

        // parsers assigned before the remote modes start reach them with their config.init
        assign(SSH_PARSER.copy().put("log.parser.name", "SSH Collected"), "127.0.0.36");

        assign(SSH_PARSER.copy().put("log.parser.name", "SSH Processed"), "127.0.0.38");

        // the APP's log intake with log.processor = yes, as BootstrapStandalone starts it
        Bootstrap.startEngine(new LocalEventRouter("log.process", "event.source", 1, LogProcessor.class.getCanonicalName(), true, true, EventBusConstants.EventRouter.ROUND_ROBIN), LogProcessor.class.getSimpleName(), null)
                .toCompletionStage().toCompletableFuture().get();

        Bootstrap.vertx().eventBus().addOutboundInterceptor(INTERCEPTOR);

        collector = start("EVENT_COLLECTOR", new JsonObject().put("log.listener.tcp.port", 5142).put("log.listener.udp.port", 5517));

        processor = start("EVENT_PROCESSOR", new JsonObject());

        // the geo database: what both open last, once their config.init has started their engines
        for (var second = 0; second < 90 && (logged(collector, "util", "GeoDB Util", "initialized") == 0 || logged(processor, "util", "GeoDB Util", "initialized") == 0); second++) {

            Thread.sleep(1000);
        }

        // a heartbeat later (every 10 seconds) a registered mode is not registered again, which would send it another config.init
        Thread.sleep(12000);
    }

    @AfterAll
    static void stop() {

        Bootstrap.vertx().eventBus().removeOutboundInterceptor(INTERCEPTOR);

        PROCESSES.forEach(Process::destroyForcibly);
    }

    @Test
    void eventCollectorSendsSyslogParsedAndUnparsed() throws Exception {

        try (var socket = new DatagramSocket(new InetSocketAddress("127.0.0.36", 0))) {

            final var log = SSH_LOG.replace("root", "alice").getBytes(StandardCharsets.UTF_8);

            socket.send(new DatagramPacket(log, log.length, new InetSocketAddress("127.0.0.1", 5517)));
        }

        try (var socket = new Socket()) {

            socket.bind(new InetSocketAddress("127.0.0.37", 0));

            socket.connect(new InetSocketAddress("127.0.0.1", 5142));

            socket.getOutputStream().write("a line through the collector\n".getBytes(StandardCharsets.UTF_8));
        }

        until(() -> query("ssh.collected.user", "ssh.collected.remote.ip").toString().contains("alice")
                && query("event.source", "message").toString().contains("127.0.0.37"));

        // one config.init: the collector's listeners and parsers are deployed once
        assertEquals(1, engines(collector, "LogParser"));
    }

    @Test
    void eventProcessorParsesTheLogsTheAppForwards() throws Exception {

        // as the APP's UDP log listener hands on a log
        final var log = SSH_LOG.replace("root", "bob");

        final var sent = new AtomicLong();

        // the APP's LogProcessor pushes the log to a connected log parser of the processor and drops it while none is
        // (ZeroMQ PUSH, send time-out 0); the parsers connect on the processor's config.init: the log goes again until parsed
        until(() -> {

            if (System.currentTimeMillis() - sent.get() > 2000) {

                sent.set(System.currentTimeMillis());

                Bootstrap.vertx().eventBus().send("log.process", new JsonObject().put("event.volume.bytes", log.length()).put("event", log).put("event.source", "127.0.0.38")
                        .put("event.received.time", DateTimeUtil.currentSeconds()).put("event.type", "log"));
            }

            return query("ssh.processed.user", "ssh.processed.remote.ip").toString().contains("bob");
        });

        assertEquals(1, engines(processor, "LogParser"));

        // the parser's remote ip was looked up in the shipped (empty) geo database, and found nothing without an error
        assertEquals(0, logged(processor, "util", "GeoDB Util", "Exception"));
    }

    // runs the program in the given mode in its own folder (config/motadata.json with the settings, VERSION, db-files)
    private static File start(final String mode, final JsonObject settings) throws Exception {

        final var folder = new File(mode);

        final var project = new File(System.getProperty("user.dir")).getParentFile().getParentFile();

        FileUtils.copyFile(new File(project, "VERSION"), new File(folder, "VERSION"));

        FileUtils.copyFile(new File(project, "custom-timestamps.json"), new File(folder, "custom-timestamps.json"));

        FileUtils.copyDirectory(new File(project, "db-files"), new File(folder, "db-files"));

        FileUtils.writeStringToFile(new File(folder, "config/motadata.json"), new JsonObject(Files.readString(new File(project, "config/motadata.json").toPath())).mergeIn(settings).encode(), StandardCharsets.UTF_8);

        PROCESSES.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "com.ixnemex.Bootstrap", mode)
                .directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "out.log")).start());

        return folder;
    }

    // how often the mode started an engine (or found it started) on a config.init
    private static long engines(final File folder, final String engine) throws Exception {

        return logged(folder, "system", "Bootstrap", " " + engine + " ");
    }

    // how many lines of the mode's logs/<directory>/*-<logger>.log hold the text
    private static long logged(final File folder, final String directory, final String logger, final String text) throws Exception {

        final var logs = new File(folder, "logs/" + directory).listFiles((parent, name) -> name.endsWith("-" + logger + ".log"));

        var count = 0L;

        for (final var file : logs == null ? new File[0] : logs) {

            count += Files.readAllLines(file.toPath()).stream().filter(line -> line.contains(text)).count();
        }

        return count;
    }
}
