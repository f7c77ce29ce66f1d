/*
 * Exposes the data retention policy through the base API and, after each update, replies with the
 * saved policy and then notifies the remote event processors.
 */
package com.ixnemex.api;

import com.ixnemex.store.DataRetentionPolicyConfigStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.util.Logger;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public class DataRetentionPolicy extends AbstractAPI {

  public static final String DATA_RETENTION_POLICY_CONTEXT = "data.retention.policy.context";
  private final static Logger LOGGER = new Logger(DataRetentionPolicy.class, "api", "Data Retention Policy");

  public DataRetentionPolicy() {
    super("data-retention-policy", DataRetentionPolicyConfigStore.getStore(), new Logger(DataRetentionPolicyConfigStore.class, "api", "Data Retention Policy API"));
  }

  @Override
  protected Future<JsonObject> afterUpdate(JsonObject config, RoutingContext routingContext) {
    send(routingContext, config);
    // Passes the ids of all remote event processors held in their config store, together with this
    // class's static logger.
    VisualizationConstants.send(LOGGER, RemoteEventProcessorConfigStore.getStore().getIds());
    return Future.succeededFuture();
  }
}
