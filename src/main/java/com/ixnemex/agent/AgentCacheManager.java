/*
 * Runs a periodic task over the cache folder. When the event publisher's subscriber port answers,
 * it replays each agent type's cached files oldest first: it decompresses a file with Snappy,
 * splits it into events, sends each event recompressed to the "agent" address and then deletes the
 * file. When the port does not answer and the folder exceeds the configured byte limit, it deletes
 * the oldest file of each type in rounds until the folder fits. A file name gives its agent type
 * (first dash part) and its sequence number (third part, without ".cache").
 */
package com.ixnemex.agent;

import com.ixnemex.BootstrapAgent;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.AgentConfigUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.PortUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.xerial.snappy.Snappy;

public class AgentCacheManager extends AbstractVerticle {

    public final static File CACHE_FOLDER = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "cache");

    private final static Logger LOGGER = new Logger(AgentCacheManager.class, "agent", "Agent Cache Manager");

    @Override
    public void start(Promise<Void> promise) throws Exception {

        // Exceptions within a tick are logged by the outer catch, and the next tick runs as usual.
        vertx.setPeriodic(AgentConfigUtil.getAgentCacheFlushTimerSeconds(), timer -> {

            try {

                File[] files = CACHE_FOLDER.listFiles();

                // listFiles gives null for a missing or unreadable folder, so in that case the
                // tick does nothing.
                if (files != null && files.length > 0) {

                    if (PortUtil.isConnected(CommonUtil.getRemoteEventPublisher(), CommonUtil.getEventSubscriberPort(), GlobalConstants.PORT_TIMEOUT_SECONDS)) {

                        LOGGER.debug("motadata server is up...");

                        // Maps agent type to (absolute path to sequence number), pre-filled with
                        // every known type so the lookups below find a map for those types.
                        HashMap<String, Map<String, Long>> cacheFiles = new HashMap<>();

                        AgentConstants.agents.forEach(agent -> cacheFiles.put(agent, new HashMap<>()));

                        // Names with fewer than three dash parts are skipped. For
                        // "metric-x-42.cache" the parts are metric, x and 42.cache, so the file is
                        // grouped under metric with sequence 42.
                        Arrays.stream(files).filter(item -> (item.getAbsoluteFile().getName().split("-").length >= 3))
                                .collect(Collectors.groupingBy(item -> item.getAbsoluteFile().getName().split("-")[0],
                                        Collectors.groupingBy(File::getAbsolutePath, Collectors.mapping(item -> CommonUtil.getLong(item.getAbsoluteFile().getName().split("-")[2].replace(".cache", "")), Collectors.toList()))))
                                .forEach((key, items) -> {

                                    // Each path occurs once in the listing, so each list holds one
                                    // number and getFirst takes it.
                                    items.entrySet().stream().filter(item -> !cacheFiles.get(key).containsKey(item.getKey())).forEach(entry -> {

                                        cacheFiles.get(key).put(entry.getKey(), entry.getValue().getFirst());

                                    });
                                });

                        for (String agent : AgentConstants.agents) {

                            // Sorts by smallest sequence number first, so older files of a type
                            // are sent before newer ones.
                            cacheFiles.get(agent).entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(item -> {

                                String cacheFile = item.getKey();

                                if (vertx.fileSystem().existsBlocking(cacheFile)) {

                                    try {

                                        byte[] buffer = vertx.fileSystem().readFileBlocking(cacheFile).getBytes();

                                        // An empty file is neither replayed nor deleted.
                                        if (buffer.length > 0) {

                                            // cached events are joined by a fixed delimiter
                                            String[] values = new String(Snappy.uncompress(buffer)).split("_\\|@#\\|_");

                                            for (String value : values) {

                                                vertx.eventBus().send("agent", new JsonObject().put("event.type", "agent.response.stream").put("agent.id", BootstrapAgent.getAgentUUID()).put("copy.required", false).put("agent.type", agent).put("event.context", Snappy.compress(value)));
                                            }

                                            // Deletion follows only after every event was sent; if
                                            // decompression or a send throws, the file stays for
                                            // the next tick and the other files still run.
                                            vertx.fileSystem().deleteBlocking(cacheFile);

                                            LOGGER.debug(String.format("cache file %s is deleted", cacheFile));
                                        }

                                    } catch (Exception exception) {

                                        LOGGER.error(exception);
                                    }
                                }
                            });
                        }

                    } else {

                        LOGGER.warn("motadata server is not reachable...");

                        // Pruning starts only when the whole folder, counting every file in it,
                        // exceeds the byte limit.
                        if (FileUtils.sizeOfDirectory(CACHE_FOLDER) > AgentConfigUtil.getAgentCacheFileMaxSizeBytes()) {

                            HashMap<String, Map<String, Long>> cacheFiles = new HashMap<>();

                            AgentConstants.agents.forEach(agent -> cacheFiles.put(agent, new HashMap<>()));

                            LOGGER.info(String.format("%s size is greater than %s bytes", CACHE_FOLDER.getAbsolutePath(), AgentConfigUtil.getAgentCacheFileMaxSizeBytes()));

                            Arrays.stream(files).filter(item -> (item.getAbsoluteFile().getName().split("-").length >= 3))
                                    .collect(Collectors.groupingBy(item -> item.getAbsoluteFile().getName().split("-")[0],
                                            Collectors.groupingBy(File::getAbsolutePath, Collectors.mapping(item -> CommonUtil.getLong(item.getAbsoluteFile().getName().split("-")[2].replace(".cache", "")), Collectors.toList()))))
                                    .forEach((key, items) -> {
                                        items.entrySet().stream().filter(item -> !cacheFiles.get(key).containsKey(item.getKey())).forEach(entry -> {
                                            cacheFiles.get(key).put(entry.getKey(), entry.getValue().getFirst());
                                        });
                                    });

                            boolean finished = false;

                            // delete the oldest file of each agent in turn until the folder fits the limit or nothing is left
                            while (!finished) {

                                // A pass deletes at most one file per agent type, so the types are
                                // trimmed evenly.
                                for (String agent : AgentConstants.agents) {

                                    if (cacheFiles.get(agent).isEmpty()) {

                                        continue;
                                    }

                                    String file = cacheFiles.get(agent).entrySet().stream().sorted(Map.Entry.comparingByValue()).toList().getFirst().getKey();

                                    if (file == null) {

                                        continue;
                                    }

                                    vertx.fileSystem().deleteBlocking(file);

                                    cacheFiles.get(agent).remove(file);

                                    LOGGER.info(String.format("cache file %s is deleted....", file));

                                    // Size is rechecked after each deletion, and the loop ends
                                    // once it is strictly below the limit, so a folder exactly at
                                    // the limit keeps pruning.
                                    if (FileUtils.sizeOfDirectory(CACHE_FOLDER) < AgentConfigUtil.getAgentCacheFileMaxSizeBytes()) {

                                        finished = true;

                                        break;
                                    }
                                }

                                if (!finished) {

                                    // After a pass that did not fit, the loop ends once no tracked
                                    // file is left; if other files keep the folder above the
                                    // limit, every cache file is deleted and then the loop stops.
                                    finished = AgentConstants.agents.stream().map(item -> cacheFiles.get(item).size()).reduce(0, Integer::sum) == 0;
                                }
                            }
                        }
                    }
                }

            } catch (Exception exception) {

                LOGGER.error(exception);
            }
        });

        // The promise completes once the timer is set, before the first tick.
        promise.complete();
    }
}
