/*
 * Serves the scheduler REST endpoint and keeps running jobs in step with stored scheduler records.
 * Create splits maintenance and config-backup requests into one record per target object and saves
 * them through the config database service. It then refreshes the scheduler store off the event
 * loop and hands each new record to JobScheduler. The update and delete hooks reschedule or remove
 * the job by path id. Reads expand each record's timeline fields into a readable
 * scheduler.date.time list, and maintenance records are expanded once per event context. A
 * separate state route writes scheduler.state and reloads that cached record.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.job.JobScheduler;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.SchedulerCacheStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

/**
 * <p>Used to perform CRUD and other operation on Scheduler.</p>
 */
public class Scheduler extends AbstractAPI {

    /**
     * Names the schedule kind; buildSchedulerDateTimeContext recognises Daily, Weekly, Monthly and
     * Once.
     */
    public static final String SCHEDULER_TIMELINE = "scheduler.timeline";

    /**
     * Enabled flag; create always sets it to "yes" and updateState overwrites it with the value
     * from the request body.
     */
    public static final String SCHEDULER_STATE = "scheduler.state";

    public static final String SCHEDULER_START_DATE = "scheduler.start.date";

    public static final String SCHEDULER_JOB_TYPE = "scheduler.job.type";

    public static final String SCHEDULER_TIMES = "scheduler.times";

    public static final String SCHEDULER_MONTHS = "scheduler.months";

    public static final String SCHEDULER_DATES = "scheduler.dates";

    public static final String SCHEDULER_DAYS = "scheduler.days";

    public static final String SCHEDULER_CONTEXT = "scheduler.context";

    public static final String SCHEDULER_EMAIL_RECIPIENTS = "scheduler.email.recipients";

    public static final String SCHEDULER_SMS_RECIPIENTS  = "scheduler.sms.recipients";

    private static final Logger LOGGER = new Logger(Scheduler.class, "api", "Scheduler API");

    /**
     * Key for the expanded list of date-time strings, written by buildSchedulerDateTimeContext
     * each time a record is read.
     */
    private static final String SCHEDULER_DATE_TIME = "scheduler.date.time";

    public Scheduler() {
        super("schedulers", SchedulerConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(Router router) {
        // super.init is not called; the routes below, including the state toggle, are registered
        // directly, and an exception while registering is only logged.
        try {
            // Route to get an element found at the given id.

            router.get("/" + endpoint + "/:id").handler(this::get);

            // Route to get all the elements.

            router.get("/" + endpoint).handler(this::getAll);

            // Route to post the elements received.

            router.post("/" + endpoint).handler(this::create);

            // Route to update an element found at the given id.

            router.put("/" + endpoint + "/:id").handler(this::update);

            // Route to delete an element found at the given id.

            router.delete("/" + endpoint + "/:id").handler(this::delete);

            // Update scheduler enable state

            router.put("/" + endpoint + "/:id/state").handler(this::updateState);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * {@inheritDoc}
     * <p>Get the Scheduler Dates/Times according to context.</p>
     */
    @Override
    protected void get(RoutingContext routingContext) {
        try {
            // The id path parameter is converted to a long and looked up in the scheduler store;
            // no record yields a 200 reply with an empty result object.
            final JsonObject item = SchedulerConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

            if (item != null) {
                final JsonObject schedulerContext = item.getJsonObject(SCHEDULER_CONTEXT);

                if (item.getString(SCHEDULER_JOB_TYPE).equalsIgnoreCase(JobScheduler.JobType.MAINTENANCE.getName())) {
                    final JsonArray rows = new JsonArray();

                    // Each event context is merged into the record so that its own timeline fields
                    // drive the expansion. The resulting date-time list is copied onto that
                    // context, and the rebuilt rows replace event.context in the reply.
                    final JsonArray eventContexts = schedulerContext.getJsonArray("event.context");

                    for (int index = 0; index < eventContexts.size(); index++) {
                        final JsonObject context = eventContexts.getJsonObject(index);

                        buildSchedulerDateTimeContext(item.mergeIn(context));

                        rows.add(context.put(SCHEDULER_DATE_TIME, item.getValue(SCHEDULER_DATE_TIME)));
                    }

                    item.getJsonObject(SCHEDULER_CONTEXT).put("event.context", rows);
                } else {
                    buildSchedulerDateTimeContext(item);
                }

                // Target object ids are lifted to the top level of the reply only when present and
                // non-empty.
                if (schedulerContext.getJsonArray("objects") != null && !schedulerContext.getJsonArray("objects").isEmpty()) {
                    item.put("objects", schedulerContext.getJsonArray("objects"));
                }

                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", item));
            } else {
                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", new JsonObject()));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * {@inheritDoc}
     * <p>Saved the Scheduler data in the config database.</p>
     */
    @Override
    protected void create(RoutingContext routingContext) {
        try {
            // The entity schema supplies the target collection and the entity name used in reply
            // messages.
            final JsonObject schema = CommonUtil.getEntitySchema(endpoint);

            if (schema != null) {
                final String collection = schema.getString("collection");

                // Every created record gets _type "1" and starts enabled with scheduler.state
                // "yes", whatever the body sent.
                final JsonObject parameter = routingContext.body().asJsonObject().put("_type", "1").put(SCHEDULER_STATE, "yes");

                JsonArray schedulers = new JsonArray();

                // Maintenance and config-backup requests fan out into one record per object id;
                // every other job type is saved as the single posted record.
                if (parameter.getString(SCHEDULER_JOB_TYPE).equalsIgnoreCase(JobScheduler.JobType.MAINTENANCE.getName())
                        || parameter.getString(SCHEDULER_JOB_TYPE).equalsIgnoreCase(JobScheduler.JobType.CONFIG_BACKUP_OPERATION.getName())) {
                    // The shared context is removed from the parameters first, so merging them
                    // into each per-object record does not carry the full object list.
                    final JsonObject schedulerContext = JsonObject.mapFrom(parameter.remove(SCHEDULER_CONTEXT));

                    final JsonArray objects = schedulerContext.getJsonArray("objects");

                    final JobScheduler.JobType jobType = JobScheduler.JobType.valueOfName(parameter.getString(SCHEDULER_JOB_TYPE));

                    for (int index = 0; index < objects.size(); index++) {
                        final JsonObject object = new JsonObject();

                        if (jobType == JobScheduler.JobType.MAINTENANCE) {

                            // Example: objects [11, 12] give two records whose scheduler.context
                            // objects are [11] and [12], both holding the same event.context
                            // array.
                            object.mergeIn(parameter).put(SCHEDULER_CONTEXT, new JsonObject().put("event.context", schedulerContext.getJsonArray("event.context")).put("objects", new JsonArray().add(objects.getLong(index))));

                        } else if (jobType == JobScheduler.JobType.CONFIG_BACKUP_OPERATION) {
                            // A config-backup record is built only for ids whose configuration
                            // item exists and already has config.last.discovery.status; otherwise
                            // the object stays empty and is dropped below.
                            final JsonObject item = ConfigurationConfigStore.getStore().getItem(objects.getLong(index));

                            if (item != null && item.containsKey("config.last.discovery.status")) {
                                object.mergeIn(parameter).put(SCHEDULER_CONTEXT, new JsonObject().put("objects", new JsonArray().add(objects.getLong(index))));
                            }
                        }

                        // Empty objects mark skipped config-backup ids; if every id is skipped, an
                        // empty array is still passed to saveAll.
                        if (!object.isEmpty()) {
                            schedulers.add(object);
                        }
                    }
                } else {
                    schedulers.add(parameter);
                }

                // Saves all records in one call, tagged with the caller's user name and remote
                // host; a successful result is read as a JSON array of the new ids.
                Bootstrap.configDBService().saveAll(collection, schedulers, routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {
                    if (result.succeeded()) {
                        // The success reply is sent before the store refresh and job scheduling,
                        // so a client can receive the ids before the jobs are scheduled.
                        send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", String.format("%s created successfully", schema.getString("entity"))).put("id", result.result()));

                        // Store refresh and scheduling run through executeBlocking with ordered
                        // set to false. Jobs are scheduled in onComplete, which runs whether or
                        // not updateItems succeeded, and the blocking result is ignored.
                        Bootstrap.vertx().executeBlocking(promise -> configStore.updateItems(result.result()).onComplete(asyncResult -> {

                            for (int index = 0; index < result.result().size(); index++) {
                                // Each new record is read back from the refreshed store and tagged
                                // with the creator's user name and remote address before it is
                                // scheduled.
                                JobScheduler.scheduleCustomJob(SchedulerConfigStore.getStore().getItem(result.result().getLong(index)).put("user.name", routingContext.user().principal().getString("user.name")).put("remote.address", routingContext.request().remoteAddress().host()));
                            }

                            promise.complete();
                        }), false, asyncResult -> {

                        });
                    } else {
                        // A save failure replies 500 with MD031, the cause message and a formatted
                        // stack trace.
                        send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("message", String.format("Failed to create %s, Possible reason: %s", schema.getString("entity"), result.cause().getMessage())).put("error.code", "MD031").put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())));
                    }
                });
            } else {
                // Without a schema for this endpoint there is no collection to save into, so the
                // request is rejected with 400.
                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("Schema file not found for %s", endpoint)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * {@inheritDoc}
     * <p>Reschedule the custom job at runtime.</p>
     */
    @Override
    protected Future<JsonObject> afterUpdate(JsonObject response, RoutingContext routingContext) {
        // The reply goes out first; the job is then rebuilt from the store's current copy of the
        // record and rescheduled, and the hook completes with a null result.
        send(routingContext, response);

        JobScheduler.scheduleCustomJob(SchedulerConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id"))).put("user.name", routingContext.user().principal().getString("user.name")).put("remote.address", routingContext.request().remoteAddress().host()));

        return Future.succeededFuture();
    }

    /**
     * {@inheritDoc}
     * <p>Remove custom job at runtime.</p>
     */
    @Override
    protected Future<Void> afterDelete(JsonObject response, RoutingContext routingContext) {
        // The scheduled job is removed by the path id before the base class finishes the delete.
        JobScheduler.removeJob(CommonUtil.getLong(routingContext.request().getParam("id")));

        return super.afterDelete(response, routingContext);
    }

    /**
     * {@inheritDoc}
     * <p>This method is used to get all the Schedulers of similar schedule.</p>
     */
    @Override
    protected void getAll(RoutingContext routingContext) {
        try {
            // The filter query parameter holds a JSON object; it must name scheduler.job.type, and
            // most cases also compare its id.
            final JsonObject requestParameters = JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter")));

            if (requestParameters != null && requestParameters.containsKey(SCHEDULER_JOB_TYPE)) {
                final String jobType = requestParameters.getString(SCHEDULER_JOB_TYPE);

                final JsonArray items = new JsonArray();

                // Each case loads the schedulers of the job type and keeps those tied to the
                // requested id, expanding their date-time lists; an unrecognised type is logged
                // and yields an empty result with 200.
                switch (JobScheduler.JobType.valueOfName(jobType)) {
                    case DISCOVERY:
                    case RUNBOOK:
                    case REPORT:
                    case CONFIG_BACKUP_OPERATION:
                    case DATABASE_BACKUP: {
                        final JsonArray schedulers = SchedulerConfigStore.getStore().getItemsByValue(SCHEDULER_JOB_TYPE, jobType);

                        for (int index = 0; index < schedulers.size(); index++) {
                            final JsonObject item = schedulers.getJsonObject(index);

                            // Only the first entry of objects is compared, which matches the
                            // one-object-per-record split made by create. Example: filter id 5
                            // keeps a record whose objects are [5].
                            if (requestParameters.getLong("id").equals(item.getJsonObject(SCHEDULER_CONTEXT).getJsonArray("objects").getLong(0))) {
                                buildSchedulerDateTimeContext(item);

                                items.add(item);
                            }
                        }
                    }
                    break;

                    case COMPLIANCE_POLICY: {
                        final JsonArray schedulers = SchedulerConfigStore.getStore().getItemsByValue(SCHEDULER_JOB_TYPE, jobType);

                        for (int index = 0; index < schedulers.size(); index++) {
                            final JsonObject item = schedulers.getJsonObject(index);

                            // The running state shows whether the cache store holds events for
                            // this scheduler id; it is set before the id check, but only matching
                            // records are returned.
                            item.put("state", SchedulerCacheStore.getStore().getSchedulerEvents(item.getLong("id")) != null ? "Running" : "Not Running");

                            // Records without compliance.policy.entities are skipped; the others
                            // match on their first entity id.
                            if (item.getJsonObject(SCHEDULER_CONTEXT).containsKey("compliance.policy.entities") && requestParameters.getLong("id").equals(item.getJsonObject(SCHEDULER_CONTEXT).getJsonArray("compliance.policy.entities").getLong(0))) {
                                buildSchedulerDateTimeContext(item);

                                items.add(item);
                            }
                        }
                    }
                    break;

                    case TOPOLOGY: {
                        final JsonArray schedulers = SchedulerConfigStore.getStore().getItemsByValue(SCHEDULER_JOB_TYPE, jobType);

                        for (int index = 0; index < schedulers.size(); index++) {
                            final JsonObject item = schedulers.getJsonObject(index);

                            // Topology ignores the filter id: every topology scheduler is returned
                            // with its stored result removed and the running state added.
                            item.remove("result");

                            item.put("state", SchedulerCacheStore.getStore().getSchedulerEvents(item.getLong("id")) != null ? "Running" : "Not Running");

                            buildSchedulerDateTimeContext(item);

                            items.add(item);
                        }
                    }
                    break;

                    case MAINTENANCE: {
                        final JsonArray schedulers = SchedulerConfigStore.getStore().getItemsByValue(SCHEDULER_JOB_TYPE, jobType);

                        for (int index = 0; index < schedulers.size(); index++) {
                            final JsonObject item = schedulers.getJsonObject(index);

                            // Uses the same per-event-context expansion as get, applied to each
                            // maintenance record whose first object matches the filter id.
                            if (requestParameters.getLong("id").equals(item.getJsonObject(SCHEDULER_CONTEXT).getJsonArray("objects").getLong(0))) {
                                final JsonArray rows = new JsonArray();

                                final JsonArray eventContexts = item.getJsonObject(SCHEDULER_CONTEXT).getJsonArray("event.context");

                                for (int contextIndex = 0; contextIndex < eventContexts.size(); contextIndex++) {
                                    final JsonObject context = eventContexts.getJsonObject(contextIndex);

                                    buildSchedulerDateTimeContext(item.mergeIn(context));

                                    rows.add(context.put(SCHEDULER_DATE_TIME, item.getValue(SCHEDULER_DATE_TIME)));
                                }

                                item.getJsonObject(SCHEDULER_CONTEXT).put("event.context", rows);

                                items.add(item);
                            }
                        }
                    }
                    break;

                    case REDISCOVER: {
                        final String rediscoverJob = requestParameters.getString("rediscover.job");

                        // Records are preselected by the rediscover.job value inside
                        // scheduler.context, then checked again without regard to letter case.
                        final JsonArray schedulers = SchedulerConfigStore.getStore().getItemsByMapValueField(SCHEDULER_CONTEXT, "rediscover.job", rediscoverJob);

                        for (int index = 0; index < schedulers.size(); index++) {

                            final JsonObject item = schedulers.getJsonObject(index);

                            item.remove("result");

                            final JsonObject schedulerContext = item.getJsonObject(SCHEDULER_CONTEXT);

                            item.put("state", SchedulerCacheStore.getStore().getSchedulerEvents(item.getLong("id")) != null ? "Running" : "Not Running");

                            if (rediscoverJob.equalsIgnoreCase(schedulerContext.getString("rediscover.job"))) {
                                buildSchedulerDateTimeContext(item);

                                if (schedulerContext.getJsonArray("objects") != null && !schedulerContext.getJsonArray("objects").isEmpty()) {
                                    item.put("objects", schedulerContext.getJsonArray("objects"));
                                }

                                items.add(item);
                            }
                        }
                    }
                    break;

                    default:
                        LOGGER.warn(String.format("invalid job scheduler type %s", jobType));
                        break;
                }

                send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", items));
            } else {
                // A filter without scheduler.job.type is rejected with 400 and error code MD022.
                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", "Connection failure: Invalid input parameters"));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Expands a record's timeline, times, days, months, dates and start date into date-time
     * strings and stores them under scheduler.date.time on the same object. Any exception,
     * including a missing timeline, is only logged and leaves that key unset.
     */
    private void buildSchedulerDateTimeContext(JsonObject context) {
        try {
            final JsonArray dateTimeContext = new JsonArray();

            final JsonArray timeContext = new JsonArray();

            final JsonArray monthContext = new JsonArray();

            switch (context.getString(SCHEDULER_TIMELINE)) {
                case "Daily":

                    for (final Object time : context.getJsonArray(SCHEDULER_TIMES)) {
                        dateTimeContext.add(time.toString());
                    }

                    break;

                // Times are tagged with "@@ " and split back out, so each day is paired with each
                // time, with days outermost. Example: days [Mon, Fri] and times [10:00] give "Mon
                // 10:00" and "Fri 10:00".
                case "Weekly":
                    for (final Object time : context.getJsonArray(SCHEDULER_TIMES)) {
                        timeContext.add("@@ " + time.toString());
                    }

                    for (final Object day : context.getJsonArray(SCHEDULER_DAYS)) {
                        for (final Object time : timeContext) {
                            dateTimeContext.add(day.toString() + " " + time.toString().split("@@ ")[1]);
                        }
                    }
                    break;

                // Months and times are first paired into "@@ month time" strings, then each date
                // is prefixed, with dates outermost and times innermost. Example: dates [1, 15],
                // months [Jan] and times [10:00] give "1 Jan 10:00" and "15 Jan 10:00".
                case "Monthly":
                    for (final Object time : context.getJsonArray(SCHEDULER_TIMES)) {
                        timeContext.add("@@ ## " + time.toString());
                    }

                    for (final Object month : context.getJsonArray(SCHEDULER_MONTHS)) {
                        for (final Object time : timeContext) {
                            monthContext.add("@@ " + month.toString() + " " + time.toString().split("@@ ## ")[1]);
                        }
                    }

                    for (final Object date : context.getJsonArray(SCHEDULER_DATES)) {
                        for (final Object monthTime : monthContext) {
                            dateTimeContext.add(date.toString() + " " + monthTime.toString().split("@@ ")[1]);
                        }
                    }
                    break;

                // Each time is joined to scheduler.start.date, giving one entry per time.
                case "Once":
                    for (final Object time : context.getJsonArray(SCHEDULER_TIMES)) {
                        dateTimeContext.add(context.getString(SCHEDULER_START_DATE) + " " + time.toString());
                    }
                    break;
            }

            // The key is written even when the timeline matched no case, which leaves an empty
            // list.
            context.put(SCHEDULER_DATE_TIME, dateTimeContext);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * <p>Enable or disable the scheduler given by the id path parameter, using the state in the request body.</p>
     */
    private void updateState(RoutingContext routingContext) {
        // The new state is taken from the body and stored as is; only "yes", in any letter case,
        // is reported as Enabled.
        final String state = routingContext.body().asJsonObject().getString(SCHEDULER_STATE);

        final long schedulerId = CommonUtil.getLong(routingContext.request().getParam("id"));

        try {
            // Updates the scheduler row whose id field equals the path id, then reloads that
            // record into the store before replying.
            Bootstrap.configDBService().update("scheduler", new JsonObject().put("field", "id").put("value", schedulerId), new JsonObject().put(SCHEDULER_STATE, state), routingContext.user().principal().getString("user.name"), routingContext.request().remoteAddress().host(), result -> {
                if (result.succeeded()) {
                    SchedulerConfigStore.getStore().updateItem(schedulerId);

                    send(routingContext, new JsonObject().put("message", "Scheduler " + (state.equalsIgnoreCase("yes") ? "Enabled" : "Disabled") + " successfully...").put("response-code", 200).put("status", "succeed").put("id", schedulerId));
                } else {
                    // A failure replies 500 with MD031, the cause message, a stack trace and the
                    // scheduler id.
                    send(routingContext, new JsonObject().put("message", "Failed to " + (state.equalsIgnoreCase("yes") ? "Enable" : "Disable") + " scheduler" + String.format(", Possible reason: %s", result.cause().getMessage())).put("response-code", 500).put("error", CommonUtil.formatStackTrace(result.cause().getStackTrace())).put("error.code", "MD031").put("status", "fail").put("id", schedulerId));
                }
            });
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }
}
