/*
 * Serves the REST endpoints for report definitions and adds each report's run progress from the
 * report cache to read responses. Creation stamps the report with the id of the requesting user.
 * Deletion is refused while an export job for the report is running, and the report's schedulers
 * are removed afterwards. The schedule route recomputes the stored scheduled flag from the
 * report's schedulers, writes it through the configuration database service and then refreshes the
 * in-memory configuration store.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.ReportCacheStore;
import com.ixnemex.store.ReportConfigStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Set;

public class Report extends AbstractAPI {

    public static final Logger logger = new Logger(Report.class, "api", "Report API");

    public static final String REPORT_NAME = "report.name";

    public static final String REPORT_TYPE = "report.type";

    public static final String REPORT_SCHEDULER = "report.scheduler";

    public static final String REPORT_WIDGETS = "report.widgets";

    public static final String REPORT_CONTEXT = "report.context";

    public static final String REPORT_USER = "report.user";

    public static final String REPORT_FORMAT = "report.format";

    public Report() {
        super("reports", ReportConfigStore.getStore(), logger);
    }

    @Override
    public void init(final Router router) {
        super.init(router, Set.of("delete"));
        router.put("/" + endpoint + "/:id/schedule").handler(this::schedule);
        router.delete("/" + endpoint + "/:id").handler(this::validateDelete).handler(this::delete);
    }

    @Override
    protected void get(final RoutingContext routingContext) {
        try {

            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
            final var item = configStore.getItem(id);

            if (item == null || item.isEmpty()) {
                send(routingContext, (new JsonObject().put("response-code", 404).put("status", "succeed").put("message", "Report not found")));
            } else {
                send(routingContext, (new JsonObject().put("response-code", 200).put("status", "succeed").put("result", item.put("progress", ReportCacheStore.getStore().getItem(item.getLong("id"))))));
            }

        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    @Override
    protected void getAll(final RoutingContext routingContext) {
        try {
            final var entities = new JsonArray();
            final var items = configStore.getItems();

            for (var index = 0; index < items.size(); index++) {

                final var item = items.getJsonObject(index);
                item.put("progress", ReportCacheStore.getStore().getItem(item.getLong("id")));
                entities.add(item);
            }

            send(routingContext, (new JsonObject().put("response-code", 200).put("status", "succeed").put("result", entities)));

        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    @Override
    protected Future<JsonObject> beforeCreate(final RoutingContext routingContext) {
        routingContext.body().asJsonObject().put(Report.REPORT_USER, UserConfigStore.getStore().getItemByValue("user.name", routingContext.user().principal().getString("user.name")).getLong("id"));
        return Future.succeededFuture(routingContext.body().asJsonObject());
    }

    private void validateDelete(final RoutingContext routingContext) {

        final var id = CommonUtil.getLong(routingContext.request().getParam("id"));
        if (ReportCacheStore.getStore().isRunning(id)) {

            RequestValidator.sendResponse(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Failed to delete report. Possible reason: %s", "export job is running...")));

        } else {
            routingContext.next();
        }
    }

    @Override
    protected Future<Void> afterDelete(final JsonObject entity, final RoutingContext routingContext) {
        JobScheduler.deleteSchedulers(entity, JobScheduler.JobType.REPORT.getName());
        return super.afterDelete(entity, routingContext);
    }

    private void schedule(final RoutingContext routingContext) {
        // Returns 400 when the report id is unknown. Otherwise it finds schedulers whose context
        // objects include this id and sets report.scheduler to yes if at least one has
        // scheduler.state yes, or to no otherwise, including when none exist. It writes that value
        // to the report row along with the user name and client address.
        try {
            final var id = CommonUtil.getLong(routingContext.request().getParam("id"));

            if (ReportConfigStore.getStore().existItem(id)) {

                final var items = SchedulerConfigStore.getStore().getItems("scheduler.context", "objects", new JsonArray().add(id), JobScheduler.JobType.REPORT.getName());

                // the report counts as scheduled if any of its schedulers is enabled
                var scheduled = "no";
                if (items != null && !items.isEmpty()) {
                    for (var index = 0; index < items.size(); index++) {
                        if (SchedulerConfigStore.getStore().getItem(items.getLong(index)).getString("scheduler.state").equals("yes")) {
                            scheduled = "yes";
                            break;
                        }
                    }
                }

                // The success reply is sent only after the configuration store reloads the item,
                // and it is sent whether that reload succeeds or fails.
                Bootstrap.configDBService().update("report", new JsonObject().put("field", "id").put("value", id), new JsonObject().put(Report.REPORT_SCHEDULER, scheduled), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), asyncResult -> {
                    if (asyncResult.succeeded()) {

                        ReportConfigStore.getStore().updateItem(id).onComplete(result -> send(routingContext, (new JsonObject().put("status", "succeed").put("response-code", 200).put("message", String.format("%s updated successfully", "Report")))));
                    } else {

                        // A failed database update replies 400 with code MD031, the formatted
                        // stack trace and the failure message.
                        send(routingContext, (new JsonObject().put("status", "fail").put("response-code", 400).put("error", asyncResult.failed() ? CommonUtil.formatStackTrace(asyncResult.cause().getStackTrace()) : "Unknown").put("error.code", "MD031").put("message", String.format("Failed to update %s, Possible reason: %s", "Report", asyncResult.cause().getMessage()))));
                    }
                });

            } else {

                send(routingContext, (new JsonObject().put("response-code", 400).put("status", "fail").put("message", "Connection failure: Invalid input parameters")));
            }

        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }
}
