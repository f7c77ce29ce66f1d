/*
 * Migrates three kinds of config records in one pass. LDAP servers get ldap.server.user.groups
 * filled from ldap.user.groups. Remote event processors and artifacts that have no mode yet are
 * mapped from their old type names to a type plus an installation mode, and their version field is
 * stamped. Each record to change gets a promise in one shared list; its write goes through the
 * config database service by id, and its store entry is refreshed after that write succeeds. A
 * single join over that list decides whether doPatch succeeds.
 */
package com.ixnemex.patch;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.ArtifactConfigStore;
import com.ixnemex.store.LDAPServerConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Patch804 implements Patch {

    private static final Logger LOGGER = new Logger(Patch804.class, "patch", "Patch 8.0.4");
    /**
     * Also written into remote.event.processor.version and artifact.version by the two update
     * helpers, so patched records carry this patch's version.
     */
    private static final String VERSION = "8.0.4";

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public Future<Void> doPatch() {

        // Promise for the whole patch; it is settled either by the join at the end or by the catch
        // block.
        Promise<Void> future = Promise.promise();

        LOGGER.info("changing remote.event.processor.type and remote.event.processor.installation.mode for all remote.event.processor");

        try {
            //updating ldap.server.user.groups
            JsonArray ldapServers = LDAPServerConfigStore.getStore().getItems();

            // Shared by all three sections, so the single join at the end covers LDAP servers,
            // processors and artifacts together.
            List<Future<Void>> futures = new ArrayList<>();

            for (int index = 0; index < ldapServers.size(); index++) {
                // Every LDAP server gets a promise and an update with no skip check, so running
                // the patch again rewrites each server.
                Promise<Void> result = Promise.promise();

                futures.add(result.future());

                JsonObject ldapServer = ldapServers.getJsonObject(index);

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("applying patch for LDAP Server %s", ldapServer.encode()));
                }

                // When ldap.user.groups is absent, an empty array is stored, so the new field
                // exists after a successful write. The old field is left in place.
                Bootstrap.configDBService().update("ldap.server", new JsonObject().put("field", "id").put("value", ldapServer.getLong("id")), ldapServer.put("ldap.server.user.groups", ldapServer.getJsonArray("ldap.user.groups", new JsonArray())), "admin", "system", updateResult -> {
                    if (updateResult.succeeded()) {
                        LDAPServerConfigStore.getStore().updateItem(ldapServer.getLong("id")).onComplete(r -> {
                            if (r.succeeded()) {
                                result.complete();
                                LOGGER.info(String.format("updated LDAP Server : %s", ldapServer.getLong("id")));
                            } else {
                                result.fail(r.cause());

                                LOGGER.warn(r.cause().getMessage());
                            }
                        });

                    } else {
                        result.fail(updateResult.cause());

                        LOGGER.warn(String.format("failed to update LDAP Server : %s ", ldapServer.getLong("id")));
                    }
                });

            }

            //updating remote event processor config
            JsonArray remoteEventProcessors = RemoteEventProcessorConfigStore.getStore().getItems();

            for (int index = 0; index < remoteEventProcessors.size(); index++) {

                JsonObject remoteEventProcessor = remoteEventProcessors.getJsonObject(index);

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("applying patch for remote event processor %s", remoteEventProcessor.encode()));
                }

                //skip items that already have an installation mode
                if (remoteEventProcessor.containsKey("remote.event.processor.installation.mode") && !remoteEventProcessor.getString("remote.event.processor.installation.mode").isEmpty()) {
                    // An item with a non-empty mode counts as migrated and gets no promise, so it
                    // can neither hold up nor fail the join.
                    LOGGER.info(String.format("Not applying patch on item as it contains remote.event.processor.installation.mode: %s", remoteEventProcessor.getString("remote.event.processor.installation.mode")));
                } else {
                    // Registered before dispatch so the join includes it; every branch of the
                    // switch either hands it to the update helper or completes it directly.
                    Promise<Void> result = Promise.promise();

                    futures.add(result.future());

                    // A missing type makes the switch throw; the catch below then fails the patch
                    // while writes already sent keep running.
                    switch (remoteEventProcessor.getString("remote.event.processor.type")) {

                        // Old single-node names map to type APP with a mode: DEFAULT to
                        // STANDALONE, MASTER to PRIMARY, SLAVE to SECONDARY, REPLICA to FAILOVER.
                        // For example, a processor of type MASTER with no mode is written as type
                        // APP, mode PRIMARY, version 8.0.4.
                        case "DEFAULT": {
                            updateRemoteEventProcessorConfigs(remoteEventProcessor.put("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name()).put("remote.event.processor.installation.mode", GlobalConstants.InstallationMode.STANDALONE.name()), result);
                            break;
                        }

                        case "MASTER": {
                            updateRemoteEventProcessorConfigs(remoteEventProcessor.put("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name()).put("remote.event.processor.installation.mode", GlobalConstants.InstallationMode.PRIMARY.name()), result);
                            break;
                        }

                        case "SLAVE": {
                            updateRemoteEventProcessorConfigs(remoteEventProcessor.put("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name()).put("remote.event.processor.installation.mode", GlobalConstants.InstallationMode.SECONDARY.name()), result);
                            break;
                        }

                        case "REPLICA": {
                            updateRemoteEventProcessorConfigs(remoteEventProcessor.put("remote.event.processor.type", GlobalConstants.BootstrapType.APP.name()).put("remote.event.processor.installation.mode", GlobalConstants.InstallationMode.FAILOVER.name()), result);
                            break;
                        }

                        case "PRIMARY": {

                            //only datanode processors are moved to datastore primary
                            if (remoteEventProcessor.getString("remote.event.type").equalsIgnoreCase("DATANODE")) {
                                updateRemoteEventProcessorConfigs(remoteEventProcessor.put("remote.event.processor.installation.mode", GlobalConstants.InstallationMode.PRIMARY.name()).put("remote.event.processor.type", GlobalConstants.BootstrapType.DATASTORE.name()), result);
                            } else {
                                // A non-DATANODE processor is left with its old type and no mode,
                                // so every later run of this patch reaches it again.
                                // remote.event.type must be present, or equalsIgnoreCase throws.
                                result.complete();
                            }
                            break;
                        }

                        case "SECONDARY": {

                            // Same rule as PRIMARY: DATANODE processors become type DATASTORE with
                            // mode SECONDARY, and the rest are completed unchanged.
                            if (remoteEventProcessor.getString("remote.event.type").equalsIgnoreCase("DATANODE")) {
                                updateRemoteEventProcessorConfigs(remoteEventProcessor.put("remote.event.processor.installation.mode", GlobalConstants.InstallationMode.SECONDARY.name()).put("remote.event.processor.type", GlobalConstants.BootstrapType.DATASTORE.name()), result);
                            } else {
                                result.complete();
                            }
                            break;
                        }

                        // These types already name the component, so only mode STANDALONE is added
                        // and the type is kept.
                        case "AGENT":
                        case "COLLECTOR":
                        case "FLOW_COLLECTOR":
                        case "EVENT_COLLECTOR":
                        case "EVENT_PROCESSOR": {
                            updateRemoteEventProcessorConfigs(remoteEventProcessor.put("remote.event.processor.installation.mode", GlobalConstants.InstallationMode.STANDALONE.name()), result);

                            break;
                        }

                        // Handled like the group above: the type stays DATASTORE and the mode
                        // becomes STANDALONE.
                        case "DATASTORE": {
                            updateRemoteEventProcessorConfigs(remoteEventProcessor.put("remote.event.processor.installation.mode", GlobalConstants.InstallationMode.STANDALONE.name()), result);

                            break;
                        }

                        // Unknown types are logged and their promise completed, so they neither
                        // block nor fail the join; they stay without a mode.
                        default:
                            LOGGER.info("Not applying patch for type: " + remoteEventProcessor.getString("remote.event.processor.type"));

                            result.complete();

                    }
                }
            }

            //updating artifact config
            JsonArray artifacts = ArtifactConfigStore.getStore().getItems();

            for (int index = 0; index < artifacts.size(); index++) {

                JsonObject artifact = artifacts.getJsonObject(index);

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("applying patch for artifact %s", artifact.encode()));
                }

                //skip items that already have a mode
                if(artifact.containsKey("artifact.mode") && !artifact.getString("artifact.mode").isEmpty()){
                    LOGGER.info(String.format("Not applying patch on item containing artifact.mode: %s",artifact.getString("artifact.mode")));
                }
                else{
                    // As with processors, every branch below either passes this promise to the
                    // update helper or completes it.
                    Promise<Void> result = Promise.promise();

                    futures.add(result.future());

                    // Types are matched after upper-casing, so lower-case stored names still hit
                    // the cases, while the new type and mode are written in lower case. For
                    // example, an artifact of type slave with no mode becomes type app, mode
                    // secondary, version 8.0.4.
                    switch (artifact.getString("artifact.type").toUpperCase()) {

                        case "DEFAULT": {
                            updateArtifactConfigs(artifact.put("artifact.type", GlobalConstants.BootstrapType.APP.name().toLowerCase()).put("artifact.mode", GlobalConstants.InstallationMode.STANDALONE.name().toLowerCase()), result);
                            break;
                        }

                        case "MASTER": {
                            updateArtifactConfigs(artifact.put("artifact.type", GlobalConstants.BootstrapType.APP.name().toLowerCase()).put("artifact.mode", GlobalConstants.InstallationMode.PRIMARY.name().toLowerCase()), result);
                            break;
                        }

                        case "SLAVE": {
                            updateArtifactConfigs(artifact.put("artifact.type", GlobalConstants.BootstrapType.APP.name().toLowerCase()).put("artifact.mode", GlobalConstants.InstallationMode.SECONDARY.name().toLowerCase()), result);
                            break;
                        }

                        case "REPLICA": {
                            updateArtifactConfigs(artifact.put("artifact.type", GlobalConstants.BootstrapType.APP.name().toLowerCase()).put("artifact.mode", GlobalConstants.InstallationMode.FAILOVER.name().toLowerCase()), result);
                            break;

                        }

                        case "PRIMARY": {
                            // Unlike processors, artifacts of type PRIMARY or SECONDARY move to
                            // DATASTORE without any DATANODE check.
                            updateArtifactConfigs(artifact.put("artifact.type", GlobalConstants.BootstrapType.DATASTORE.name().toLowerCase()).put("artifact.mode", GlobalConstants.InstallationMode.PRIMARY.name().toLowerCase()), result);
                            break;
                        }

                        case "SECONDARY": {
                            updateArtifactConfigs(artifact.put("artifact.type", GlobalConstants.BootstrapType.DATASTORE.name().toLowerCase()).put("artifact.mode", GlobalConstants.InstallationMode.SECONDARY.name().toLowerCase()), result);
                            break;
                        }

                        // These artifacts keep their type and only gain mode standalone.
                        case "AGENT":
                        case "COLLECTOR":
                        case "EVENT_COLLECTOR":
                        case "EVENT_PROCESSOR":
                        case "FLOW_COLLECTOR":
                        case "DATASTORE": {
                            updateArtifactConfigs(artifact.put("artifact.mode", GlobalConstants.InstallationMode.STANDALONE.name().toLowerCase()), result);
                            break;
                        }

                        default:
                            // Unknown artifact types are logged and completed without a write.
                            LOGGER.info("Not applying patch for type: " + artifact.getString("artifact.type"));

                            result.complete();

                    }
                }

            }
            // Waits for every promise from all three sections. An empty list succeeds at once, and
            // one failure fails the patch, though the other writes still finish.
            Future.join(futures).onComplete(result -> {
                if (result.succeeded()) {
                    future.complete();
                } else {
                    future.fail(result.cause());
                }
            });
        } catch (Exception exception) {

            // Reached for errors thrown while reading the stores or switching on a record, not for
            // failures reported inside callbacks. Updates already sent continue, but nothing waits
            // for them.
            future.fail(exception);

            LOGGER.error(exception);
        }

        return future.future();
    }

    //updates the remote event processor record and refreshes the store
    private void updateRemoteEventProcessorConfigs(JsonObject remoteEventProcessor, Promise<Void> result) {
        // Stamps remote.event.processor.version on the same object before it is sent. The store
        // refresh by id runs only after the write succeeds, and either failure fails the caller's
        // promise, which sits in the shared join list.
        Bootstrap.configDBService().update("remote.event.processor", new JsonObject().put("field", "id").put("value", remoteEventProcessor.getLong("id")), remoteEventProcessor.put("remote.event.processor.version", VERSION), "admin", "system", updateResult -> {
            if (updateResult.succeeded()) {
                RemoteEventProcessorConfigStore.getStore().updateItem(remoteEventProcessor.getLong("id")).onComplete(r -> {
                    if (r.succeeded()) {
                        result.complete();
                        // Reads the item back from the store after the refresh, so the log shows
                        // the stored entry rather than the object that was sent.
                        LOGGER.info(String.format("updated remote event processor : %s : item: %s", remoteEventProcessor.getLong("id"), RemoteEventProcessorConfigStore.getStore().getItem(remoteEventProcessor.getLong("id"))));

                    } else {
                        result.fail(r.cause());

                        LOGGER.warn(r.cause().getMessage());
                    }
                });

            } else {
                result.fail(updateResult.cause());

                LOGGER.warn(String.format("failed to update remote event processor : %s ", remoteEventProcessor.getLong("id")));
            }
        });
    }

    //updates the artifact record and refreshes the store
    private void updateArtifactConfigs(JsonObject artifact, Promise<Void> result) {
        // Works like the processor helper: artifact.version is stamped, the artifact is written by
        // id, and the store entry is refreshed only after a successful write.
        Bootstrap.configDBService().update("artifact", new JsonObject().put("field", "id").put("value", artifact.getLong("id")), artifact.put("artifact.version", VERSION), "admin", "system", updateResult -> {
            if (updateResult.succeeded()) {
                ArtifactConfigStore.getStore().updateItem(artifact.getLong("id")).onComplete(r -> {
                    if (r.succeeded()) {
                        result.complete();
                        LOGGER.info(String.format("updated artifact : %s: item: %s", artifact.getLong("id"), ArtifactConfigStore.getStore().getItem(artifact.getLong("id"))));

                    } else {
                        result.fail(r.cause());

                        LOGGER.warn(r.cause().getMessage());
                    }
                });
            } else {
                result.fail(updateResult.cause());

                LOGGER.warn(String.format("failed to update artifact : %s ", artifact.getLong("id")));
            }
        });
    }
}
