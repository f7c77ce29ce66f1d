/*
 * Starts pmacct collector daemons for sFlow and NetFlow and stops them again. start runs
 * startFlowListener for the sfacctd and nfacctd processes together. Only when both succeed and BGP
 * is enabled in the flow settings does it start a second, BGP-aware pair. startFlowListener writes
 * a <flow>.conf file in the current directory, launches the daemon on its own thread and settles
 * its future from the launch result. Each config names a <flow>.pid file, which stop reads to kill
 * the matching daemon.
 */
package com.ixnemex.flow;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.FlowSettingsConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.ProcessUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class FlowListener extends AbstractVerticle {

    // LOGGER initiation

    private final static Logger LOGGER = new Logger(FlowListener.class, "flow", "Flow Listener");

    // sFlow & Net Flow port

    private final static int SFLOW_PORT = FlowSettingsConfigStore.getStore().getsFlowPort();

    /**
     * Ports are read from the flow settings store once, when the class loads, and stay fixed for
     * the life of the loaded class.
     */
    private final static int NET_FLOW_PORT = FlowSettingsConfigStore.getStore().getNetFlowPort();

    private final static int BGP_SFLOW_PORT = FlowSettingsConfigStore.getStore().getBGPsFlowPort();

    private final static int BGP_NET_FLOW_PORT = FlowSettingsConfigStore.getStore().getBGPNetFlowPort();

    // start pmacct engine

    @Override
    public void start(Promise<Void> promise) throws Exception {
        // Both base listeners start together, and the BGP pair starts only after both succeed. A
        // failure of either base listener fails deployment and skips BGP.
        CompositeFuture.all(startFlowListener("sfacctd", "sFlow", SFLOW_PORT),
                startFlowListener("nfacctd", "NetFlow", NET_FLOW_PORT)).onComplete(result -> {
            if (result.succeeded()) {
                // The BGP flag is read at start time, unlike the ports above.
                if(FlowSettingsConfigStore.getStore().getBGPFlowEnabled()) {
                    LOGGER.info("BGP enabled: " + FlowSettingsConfigStore.getStore().getBGPFlowEnabled());
                    CompositeFuture.all(startFlowListener("sfacctd", "bgp_sFlow", BGP_SFLOW_PORT),
                            startFlowListener("nfacctd", "bgp_NetFlow", BGP_NET_FLOW_PORT)).onComplete(response -> {
                        if (response.succeeded()) {
                            promise.complete();
                        } else {
                            LOGGER.fatal(String.format("failed to start flow engine, reason: %s", response.cause()));
                            promise.fail(response.cause());
                        }
                    });
                }else{
                    promise.complete();
                }
            } else {
                LOGGER.fatal(String.format("failed to start flow engine, reason: %s", result.cause()));
                promise.fail(result.cause());
            }
        });
    }

    /**
     * Returns a future that completes when the daemon launch reports success and fails on any
     * config or launch error. process is sfacctd or nfacctd. flow is both the print plugin name
     * and the base of the .conf, .pid and output file names.
     */
    private Future<Void> startFlowListener(String process, String flow, int port) {
        var promise = Promise.<Void>promise();

        try {
            var configFile = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + flow + ".conf");

            // Any earlier config is removed first so the file holds only this run's lines.
            FileUtils.deleteQuietly(configFile);

            var parameters = new ArrayList<String>();

            parameters.add("plugins: print[" + flow + "]");

            /*
             * for sFlow it is sfacctd_port for NetFlow it is nfacctd_port
             */
            parameters.add(process + "_port:" + port);
            // Output goes over ZeroMQ to the local event subscriber base port, the same base port
            // that the non-manager session check restarts subscribers on.
            parameters.add("zmq_address: tcp://localhost:" + CommonUtil.getEventSubscriberPort());
            // The log file name carries the start time in milliseconds, so every start writes a
            // new log file.
            parameters.add("logfile: " + GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "logs" + GlobalConstants.PATH_SEPARATOR + "flow" + GlobalConstants.PATH_SEPARATOR + flow + "_" + System.currentTimeMillis() + ".log");
            parameters.add("loglevel: " + MotadataConfigUtil.getFlowLogLevel());
            parameters.add("snaplen: 65535");
            parameters.add("use_ip_next_hop: true");
            parameters.add("classifier_num_roots: 10240");
                /*
                Minimal aggregation criteria: Source and destination IP address, IP protocol and source and destination port
                */
            if("bgp_sFlow".equals(flow) || "bgp_NetFlow".equals(flow)) {
                // BGP flows add source, destination and peer AS numbers to the aggregation keys.
                // Every other flow uses the base key set.
                parameters.add("aggregate[" + flow + "]: " + "src_host, dst_host, peer_src_ip, peer_dst_ip, in_iface, out_iface, src_port, dst_port, proto, sampling_rate, flows, tcpflags, tag, export_proto_version, tos, class" + ", src_as, dst_as, peer_dst_as");
            }else{
                parameters.add("aggregate[" + flow + "]: " + "src_host, dst_host, peer_src_ip, peer_dst_ip, in_iface, out_iface, src_port, dst_port, proto, sampling_rate, flows, tcpflags, tag, export_proto_version, tos, class");

            }
            parameters.add("print_output_file[" + flow + "]:" + flow);
            parameters.add("print_output[" + flow + "]: json");

            // With no items in the flow settings store, the aggregation interval comes from the
            // config utility. Otherwise it comes from the store: 5 gives print_history 5m.
            if (FlowSettingsConfigStore.getStore().getItems().isEmpty()) {
                parameters.add("print_history[" + flow + "]: " + MotadataConfigUtil.getFlowEngineAggregationTimerMinutes() + "m");
            } else {
                parameters.add("print_history[" + flow + "]: " + FlowSettingsConfigStore.getStore().getFlowEngineAggregationTimerMinutes() + "m");
            }

            parameters.add("print_history_roundoff[" + flow + "]: m");
            parameters.add("print_refresh_time[" + flow + "]: 300");
            parameters.add("plugin_pipe_zmq: true");
            // Concatenating the boolean writes the text true.
            parameters.add("print_num_protos: " + true);

            /*
            to classify flow based on interface line starting with 'tag'.
            */

            parameters.add("pre_tag_map: " + GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "tag.rule");

            parameters.add("print_cache_entries[" + flow + "]: " + MotadataConfigUtil.getFlowEngineCacheEntries());

            // Every known flow gets its daemon's time_new option. The BGP flows also set the net
            // and AS sources and peer AS, and bgp_NetFlow also sets tmp_asa_bi_flow. Any other
            // flow name adds nothing here.
            switch (flow) {

                case "sFlow" -> {
                    parameters.add("sfacctd_time_new: true");
                }

                case "NetFlow" -> {
                    parameters.add("nfacctd_time_new: true");
                }

                case "bgp_sFlow" -> {
                    parameters.add("sfacctd_net : sflow");
                    parameters.add("sfacctd_as : sflow");
                    parameters.add("sfacctd_peer_as : true");
                    parameters.add("sfacctd_time_new: true");
                }

                case "bgp_NetFlow" -> {
                    parameters.add("tmp_asa_bi_flow : true");
                    parameters.add("nfacctd_net : netflow");
                    parameters.add("nfacctd_as : netflow");
                    parameters.add("nfacctd_peer_as : true");
                    parameters.add("nfacctd_time_new: true");
                }

            }

            // The daemon runs in the background and records its pid in <flow>.pid, which stop
            // relies on.
            parameters.add("daemonize: true");
            parameters.add("pidfile: " + GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + flow + ".pid");

            //only used for test cases.
            if (MotadataConfigUtil.devMode()) {
                // In dev mode the parameter list is also sent on the event bus before the file is
                // written.
                vertx.eventBus().send("test.flow.config", parameters);
            }
            // Each parameter is written as one line, and the file is read back only to log it.
            FileUtils.writeLines(configFile, parameters);
            LOGGER.info(process + " config file:" + FileUtils.readFileToString(configFile, StandardCharsets.UTF_8));

            var arguments = new ArrayList<String>();

            arguments.add(process);
            arguments.add("-f");
            arguments.add(flow + ".conf");

            // The launch runs on a new thread named after the flow, off the event loop. The
            // promise is settled from that launch's completion callback.
            new Thread(() -> ProcessUtil.startDaemon(process, arguments, GlobalConstants.CURRENT_DIR)
                    .onComplete(result -> {
                        if (result.succeeded()) {
                            promise.complete();
                        } else {
                            LOGGER.fatal(String.format("failed to start flow engine %s, reason: %s", flow, result.cause().getMessage()));
                            promise.fail(result.cause());
                        }
                    }), flow).start();
        } catch (Exception exception) {
            // Errors while writing the config or setting up the launch fail the promise directly,
            // so start sees the failure.
            LOGGER.error(exception);

            promise.fail(exception);
        }

        return promise.future();
    }

    @Override
    public void stop() throws Exception {

        try{

            // Each pid file holds a daemon's pid as text. ProcessHandle.of gives an empty Optional
            // when no such process runs, so a stale file kills nothing. All four kills share one
            // try, so an error in one skips those after it.
            if (Bootstrap.vertx().fileSystem().existsBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "sFlow.pid")) {
                var process = ProcessHandle.of(CommonUtil.getLong(CommonUtil.getString(Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "sFlow.pid"))));

                process.ifPresent(ProcessHandle::destroyForcibly);
            }

            if (Bootstrap.vertx().fileSystem().existsBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "NetFlow.pid")) {
                var process = ProcessHandle.of(CommonUtil.getLong(CommonUtil.getString(Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "NetFlow.pid"))));

                process.ifPresent(ProcessHandle::destroyForcibly);
            }

            if (Bootstrap.vertx().fileSystem().existsBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "bgp_sFlow.pid")) {
                var process = ProcessHandle.of(CommonUtil.getLong(CommonUtil.getString(Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "bgp_sFlow.pid"))));

                process.ifPresent(ProcessHandle::destroyForcibly);
            }

            if (Bootstrap.vertx().fileSystem().existsBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "bgp_NetFlow.pid")) {
                var process = ProcessHandle.of(CommonUtil.getLong(CommonUtil.getString(Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "bgp_NetFlow.pid"))));

                process.ifPresent(ProcessHandle::destroyForcibly);
            }


        }catch (Exception exception){
            LOGGER.error(exception);
        }
    }
}
