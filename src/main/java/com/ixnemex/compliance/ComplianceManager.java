package com.ixnemex.compliance;

import com.ixnemex.Bootstrap;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.ComplianceBenchmarkConfigStore;
import com.ixnemex.store.CompliancePolicyCacheStore;
import com.ixnemex.store.CompliancePolicyConfigStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * runs compliance policies: on "compliance.manager" (ui.action.compliance.policy.run, the COMPLIANCE_POLICY scheduler job,
 * a config backup with post operation compliance.policy) it sends each policy with its context and benchmark rules to the
 * rule engine ("rule.engine"), which checks the objects' config backups/CLI output and answers on "compliance.policy.inspection.complete".
 */
public class ComplianceManager extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(ComplianceManager.class, "compliance", "Compliance Manager");

    // scheduler id -> policies of that scheduler run still under inspection
    private final Map<Long, Set<Long>> schedulers = new HashMap<>();

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        vertx.eventBus().<JsonObject>localConsumer("compliance.manager", message -> {

            try {

                final JsonObject event = message.body();

                final JsonArray ids;

                if (event.containsKey("compliance.policy.entities")) {

                    ids = event.getJsonArray("compliance.policy.entities");

                } else if (event.containsKey("config.post.operation")) {

                    ids = getPolicies(event.getJsonArray("objects"));

                } else {

                    ids = new JsonArray().add(event.getValue("id"));
                }

                final Long scheduler = event.getLong("event.scheduler");

                if (scheduler != null) {

                    schedulers.computeIfAbsent(scheduler, value -> new HashSet<>());
                }

                for (int index = 0; index < ids.size(); index++) {

                    final long id = CommonUtil.getLong(ids.getValue(index));

                    if (run(id, event) && scheduler != null) {

                        schedulers.get(scheduler).add(id);
                    }
                }

                if (scheduler != null) {

                    complete(scheduler, null);
                }

            } catch (Exception exception) {

                LOGGER.error(exception);
            }

        }).exceptionHandler(LOGGER::error);

        vertx.eventBus().<JsonObject>localConsumer("compliance.policy.inspection.complete", message -> {

            try {

                final JsonObject event = message.body();

                CompliancePolicyCacheStore.getStore().complete(event.getLong("id"));

                EventBusConstants.publish("compliance.policy.state.change", new JsonObject().mergeIn(event).put("state", "Not Running"));

                LOGGER.info(String.format("compliance policy %s inspected, compliance percentage %s", event.getLong("id"), event.getInteger("compliance.percentage")));

                if (event.getValue("event.scheduler") != null) {

                    complete(event.getLong("event.scheduler"), event.getLong("id"));
                }

            } catch (Exception exception) {

                LOGGER.error(exception);
            }

        }).exceptionHandler(LOGGER::error);

        vertx.eventBus().<JsonObject>localConsumer("change.notification", message -> {

            try {

                final JsonObject event = message.body();

                if (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type")) == EventBusConstants.ChangeNotificationType.DELETE_COMPLIANCE_POLICY) {

                    // results of a deleted policy go with it (its cached last scan statuses are dropped by api/CompliancePolicy)
                    for (final String table : List.of(ComplianceConstants.TABLE_COMPLIANCE_TRAIL, ComplianceConstants.TABLE_COMPLIANCE_STATS_ENTITY, ComplianceConstants.TABLE_COMPLIANCE_STATS_POLICY)) {

                        Bootstrap.complianceDBService().delete(table, new JsonObject().put("compliance.policy.id", event.getLong("id")), "admin", "127.0.0.1", result -> {

                            if (result.failed()) {

                                LOGGER.error(result.cause());
                            }
                        });
                    }
                }

            } catch (Exception exception) {

                LOGGER.error(exception);
            }

        }).exceptionHandler(LOGGER::error);

        promise.complete();
    }

    // sends the policy to the rule engine; true when it has objects to inspect (it is then Running until inspection.complete)
    private boolean run(final long id, final JsonObject event) {

        final JsonObject policy = CompliancePolicyConfigStore.getStore().getItem(id);

        if (policy == null || policy.isEmpty()) {

            LOGGER.warn(String.format("failed to run compliance policy %s, reason: policy not found", id));

            return false;
        }

        if (CompliancePolicyCacheStore.getStore().getItem(id) != -1) {

            LOGGER.warn(String.format("failed to run compliance policy %s, reason: already running", policy.getString("compliance.policy.name")));

            vertx.eventBus().send("user.notification", new JsonObject().put("event.type", "compliance.policy").put("message", String.format("Compliance policy %s is already running", policy.getString("compliance.policy.name"))).put("status", "fail"));

            return false;
        }

        final JsonObject context = getContext(policy);

        final JsonObject benchmark = ComplianceBenchmarkConfigStore.getStore().getItem(context.getLong("compliance.policy.benchmark"));

        if (benchmark == null || benchmark.isEmpty()) {

            LOGGER.warn(String.format("failed to run compliance policy %s, reason: benchmark %s not found", policy.getString("compliance.policy.name"), context.getLong("compliance.policy.benchmark")));

            return false;
        }

        context.put("compliance.benchmark.rule.ids", benchmark.getJsonArray("compliance.benchmark.rule.ids"))
                .put("user.name", event.getString("user.name", "admin"))
                .put("remote.address", event.getString("remote.address", "127.0.0.1"));

        if (event.getValue("event.scheduler") != null) {

            context.put("event.scheduler", event.getLong("event.scheduler"));
        }

        final JsonArray objects = ComplianceConstants.qualifyObjects(context, NMSConstants.Category.valueOfName(context.getString("compliance.policy.category")));

        if (!objects.isEmpty()) {

            CompliancePolicyCacheStore.getStore().updateItem(id, objects.size());

            EventBusConstants.publish("compliance.policy.state.change", new JsonObject().put("id", id).put("state", "Running"));
        }

        LOGGER.info(String.format("running compliance policy %s on %s objects", policy.getString("compliance.policy.name"), objects.size()));

        // with no objects the rule engine itself tells the user that nothing qualified
        vertx.eventBus().send("rule.engine", context);

        return !objects.isEmpty();
    }

    // the policy with its compliance.policy.context (entity.type, entities, benchmark, ...) at top level, as the rule engine reads it
    private JsonObject getContext(final JsonObject policy) {

        final JsonObject context = new JsonObject().mergeIn(policy);

        if (policy.getJsonObject("compliance.policy.context") != null) {

            context.mergeIn(policy.getJsonObject("compliance.policy.context"));

            context.remove("compliance.policy.context");
        }

        return context;
    }

    // policies whose objects include one of the backed up configurations
    private JsonArray getPolicies(final JsonArray configurations) {

        final Set<Integer> objects = new HashSet<>();

        for (int index = 0; index < configurations.size(); index++) {

            final JsonObject item = ConfigurationConfigStore.getStore().getItem(configurations.getLong(index));

            if (item != null) {

                objects.add(item.getInteger("config.object"));
            }
        }

        final JsonArray ids = new JsonArray();

        final JsonArray policies = CompliancePolicyConfigStore.getStore().getItems();

        for (int index = 0; index < policies.size(); index++) {

            final JsonObject context = getContext(policies.getJsonObject(index));

            final JsonArray items = ComplianceConstants.qualifyObjects(context, NMSConstants.Category.valueOfName(context.getString("compliance.policy.category")));

            for (int position = 0; position < items.size(); position++) {

                final JsonObject item = items.getJsonObject(position);

                if (objects.contains(item.containsKey("object.id") ? item.getInteger("object.id") : item.getInteger("config.object"))) {

                    ids.add(context.getLong("id"));

                    break;
                }
            }
        }

        return ids;
    }

    // the scheduler run is over when none of its policies is under inspection any more
    private void complete(final long scheduler, final Long id) {

        final Set<Long> policies = schedulers.get(scheduler);

        if (policies != null) {

            if (id != null) {

                policies.remove(id);
            }

            if (policies.isEmpty()) {

                schedulers.remove(scheduler);

                vertx.eventBus().send("scheduler.complete", new JsonObject().put("event.scheduler", scheduler));
            }
        }
    }
}
