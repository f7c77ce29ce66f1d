package com.ixnemex.job;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.SchedulerCacheStore;
import com.ixnemex.store.SchedulerConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Quartz scheduler of the process: the daily {@link LicenseJob} and one {@link CustomJob} per trigger of every
 * scheduler entry (config collection "scheduler"). The jobs of entry N are in job group "N".
 */
public final class JobScheduler {

    private static final Logger LOGGER = new Logger(JobScheduler.class, "job", "Job Scheduler");

    private static final DateTimeFormatter SCHEDULED_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss");

    private static final DateTimeFormatter SCHEDULED_DATE_FORMATTER = DateTimeFormat.forPattern("dd-MM-yyyy");

    private static volatile Scheduler scheduler;

    private JobScheduler() {

    }

    public static void init() {

        try {

            final var properties = new Properties();

            properties.setProperty("org.quartz.scheduler.instanceName", "motadata-job-scheduler");

            properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");

            properties.setProperty("org.quartz.threadPool.threadCount", "5");

            properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");

            scheduler = new StdSchedulerFactory(properties).getScheduler();

            scheduler.start();

            if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) {

                scheduler.scheduleJob(JobBuilder.newJob(LicenseJob.class).withIdentity("license", "system").build(),
                        TriggerBuilder.newTrigger().withIdentity("license", "system").withSchedule(CronScheduleBuilder.cronSchedule(LicenseJob.LICENSE_JOB_CRON_EXPRESSION)).build());

                final var items = SchedulerConfigStore.getStore().getItems();

                for (int index = 0; index < items.size(); index++) {

                    scheduleCustomJob(items.getJsonObject(index));
                }

                // a run of a scheduler entry is over: the events it gathered become the entry's "result" and its context is released
                Bootstrap.vertx().eventBus().<JsonObject>localConsumer("scheduler.complete", message -> complete(CommonUtil.getLong(message.body().getValue("event.scheduler"))));

                LOGGER.info(String.format("job scheduler started with %d scheduler(s)...", items.size()));

            } else {

                LOGGER.info("job scheduler started...");
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    public static void shutdownJobScheduler() {

        try {

            if (scheduler != null && !scheduler.isShutdown()) {

                scheduler.shutdown(false);

                LOGGER.info("job scheduler stopped...");
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * (Re)schedules a scheduler entry: "scheduler.timeline" Once/Daily/Weekly/Monthly with "scheduler.start.date"
     * (dd-MM-yyyy), "scheduler.times" (HH:mm[:ss]), "scheduler.days", "scheduler.months", "scheduler.dates".
     * A maintenance entry gets the triggers of each of its "event.context" items, with that item's "object.state".
     */
    public static void scheduleCustomJob(final JsonObject item) {

        try {

            if (scheduler != null && item != null) {

                final long id = item.getLong("id");

                removeJob(id);

                final var contexts = new JsonArray();

                if (JobType.MAINTENANCE.getName().equalsIgnoreCase(item.getString("scheduler.job.type")) && item.getJsonObject("scheduler.context") != null
                        && item.getJsonObject("scheduler.context").getJsonArray("event.context") != null) {

                    item.getJsonObject("scheduler.context").getJsonArray("event.context").forEach(context -> contexts.add(item.copy().mergeIn((JsonObject) context)));

                } else {

                    contexts.add(item);
                }

                var index = 0;

                for (int position = 0; position < contexts.size(); position++) {

                    final var context = contexts.getJsonObject(position);

                    for (final var trigger : buildTriggers(context)) {

                        final var jobContext = new JobDataMap();

                        jobContext.put("id", id);

                        jobContext.put("username", item.getString("user.name", "admin"));

                        jobContext.put("remote.address", item.getString("remote.address", "127.0.0.1"));

                        if (context.getString("object.state") != null) {

                            jobContext.put("object.state", context.getString("object.state"));
                        }

                        // a one-shot job is removed by CustomJob once fired
                        if ("Once".equalsIgnoreCase(context.getString("scheduler.timeline"))) {

                            jobContext.put("job.type", context.getString("scheduler.timeline"));
                        }

                        scheduler.scheduleJob(JobBuilder.newJob(CustomJob.class).withIdentity(id + "." + index++, String.valueOf(id)).usingJobData(jobContext).build(), trigger);
                    }
                }

                if (CommonUtil.debugEnabled()) {

                    LOGGER.debug(String.format("scheduler %s of job type %s scheduled with %d trigger(s)", id, item.getString("scheduler.job.type"), index));
                }
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    private static void complete(final long id) {

        final var events = SchedulerCacheStore.getStore().getSchedulerEvents(id);

        final var user = SchedulerCacheStore.getStore().getSchedulerUser(id);

        SchedulerCacheStore.getStore().clearSchedulerContext(id);

        if (events != null) {

            Bootstrap.configDBService().update("scheduler", new JsonObject().put("field", "id").put("value", id), new JsonObject().put("result", events), user, "127.0.0.1", result -> SchedulerConfigStore.getStore().updateItem(id));
        }
    }

    // runs a scheduler entry right now, once (e.g. "run now" from the UI)
    public static void triggerJob(final JsonObject item) {

        try {

            if (scheduler != null && item != null) {

                final var jobContext = new JobDataMap();

                jobContext.put("id", item.getLong("id"));

                jobContext.put("job.type", "trigger");

                jobContext.put("username", item.getString("user.name", "admin"));

                jobContext.put("remote.address", item.getString("remote.address", "127.0.0.1"));

                if (item.getString("session-id") != null) {

                    jobContext.put("session-id", item.getString("session-id"));
                }

                scheduler.scheduleJob(JobBuilder.newJob(CustomJob.class).withIdentity(item.getLong("id") + ".trigger." + System.nanoTime(), String.valueOf(item.getLong("id"))).usingJobData(jobContext).build(),
                        TriggerBuilder.newTrigger().startNow().build());
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    // removes every job of a scheduler entry
    public static void removeJob(final long id) {

        try {

            if (scheduler != null) {

                scheduler.deleteJobs(new ArrayList<>(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(String.valueOf(id)))));
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    public static void removeJob(final JobKey key) {

        try {

            if (scheduler != null) {

                scheduler.deleteJob(key);
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    // deletes the scheduler entries of the given job type that belong to a deleted entity (its "id")
    public static void deleteSchedulers(final JsonObject entity, final String jobType) {

        final var ids = SchedulerConfigStore.getStore().getItems("scheduler.context", JobType.COMPLIANCE_POLICY.getName().equalsIgnoreCase(jobType) ? "compliance.policy.entities" : "objects", new JsonArray().add(entity.getLong("id")), jobType);

        for (int index = 0; index < ids.size(); index++) {

            final long id = ids.getLong(index);

            Bootstrap.configDBService().delete("scheduler", new JsonObject().put("field", "id").put("value", id), entity.getString("user.name", "admin"), entity.getString("remote.address", "127.0.0.1"), result -> {

                if (result.succeeded()) {

                    SchedulerConfigStore.getStore().deleteItem(id);

                    removeJob(id);

                } else {

                    LOGGER.warn(String.format("failed to delete scheduler %s, reason: %s", id, result.cause().getMessage()));
                }
            });
        }
    }

    // sets "scheduler.state" (yes/no) of the scheduler entries of the given job type that belong to an entity (its "id")
    public static void updateSchedulerStatus(final JsonObject event, final String jobType) {

        final var ids = SchedulerConfigStore.getStore().getItems("scheduler.context", "objects", new JsonArray().add(event.getLong("id")), jobType);

        for (int index = 0; index < ids.size(); index++) {

            final long id = ids.getLong(index);

            Bootstrap.configDBService().update("scheduler", new JsonObject().put("field", "id").put("value", id), new JsonObject().put("scheduler.state", event.getString("scheduler.state")), event.getString("user.name", "admin"), event.getString("remote.address", "127.0.0.1"), result -> {

                if (result.succeeded()) {

                    SchedulerConfigStore.getStore().updateItem(id);

                } else {

                    LOGGER.warn(String.format("failed to update scheduler %s, reason: %s", id, result.cause().getMessage()));
                }
            });
        }
    }

    private static List<Trigger> buildTriggers(final JsonObject context) {

        final var triggers = new ArrayList<Trigger>();

        final var timeline = context.getString("scheduler.timeline", "");

        final var times = context.getJsonArray("scheduler.times", new JsonArray());

        final var startDate = context.getString("scheduler.start.date");

        for (final var value : times) {

            final var time = value.toString().split(":").length == 2 ? value + ":00" : value.toString();

            if ("Once".equalsIgnoreCase(timeline)) {

                final var dateTime = SCHEDULED_DATE_TIME_FORMATTER.parseMillis(startDate + " " + time);

                // a one-shot time already passed is not fired again at startup
                if (dateTime > DateTimeUtil.currentMilliSeconds()) {

                    triggers.add(TriggerBuilder.newTrigger().startAt(new Date(dateTime)).build());
                }

            } else {

                final var tokens = time.split(":");

                final String expression;

                switch (timeline) {

                    case "Daily" -> expression = String.format("%s %s %s ? * *", tokens[2], tokens[1], tokens[0]);

                    case "Weekly" -> expression = String.format("%s %s %s ? * %s", tokens[2], tokens[1], tokens[0], join(context.getJsonArray("scheduler.days"), true));

                    case "Monthly" -> expression = String.format("%s %s %s %s %s ?", tokens[2], tokens[1], tokens[0], join(context.getJsonArray("scheduler.dates"), false), join(context.getJsonArray("scheduler.months"), true));

                    default -> expression = null;
                }

                if (expression != null) {

                    final var builder = TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(expression));

                    // a recurring schedule starts on its start date
                    if (CommonUtil.isNotNullOrEmpty(startDate) && SCHEDULED_DATE_FORMATTER.parseMillis(startDate) > DateTimeUtil.currentMilliSeconds()) {

                        builder.startAt(new Date(SCHEDULED_DATE_FORMATTER.parseMillis(startDate)));
                    }

                    triggers.add(builder.build());

                } else {

                    LOGGER.warn(String.format("invalid scheduler timeline %s of scheduler %s", timeline, context.getLong("id")));
                }
            }
        }

        return triggers;
    }

    // cron list of days (Monday -> MON), months (January -> JAN) or dates (1..31)
    private static String join(final JsonArray values, final boolean names) {

        return values.stream().map(value -> names ? value.toString().trim().substring(0, 3).toUpperCase() : value.toString().trim()).distinct().collect(Collectors.joining(","));
    }

    public enum JobType {

        DISCOVERY("Discovery"),

        REDISCOVER("Rediscover"),

        MAINTENANCE("Maintenance"),

        RUNBOOK("Runbook"),

        TOPOLOGY("Topology"),

        REPORT("Report"),

        POLICY_SUPPRESSION("Policy Suppression"),

        POLICY_ACTION_TRIGGER_DISABLE("Policy Action Trigger Disable"),

        EVENT_POLICY("Event Policy"),

        CONFIG_BACKUP_OPERATION("Config Backup Operation"),

        COMPLIANCE_POLICY("Compliance Policy"),

        DATABASE_BACKUP("Database Backup"),

        CONFIG_DB_COMPACT("Config DB Compact"),

        LICENSE_QUOTA_RESET("License Quota Reset"),

        SYSTEM_LOG_RETENTION("System Log Retention");

        private static final Map<String, JobType> VALUES = Collections.unmodifiableMap(Arrays.stream(JobType.values()).collect(Collectors.toMap(JobType::getName, e -> e)));

        private final String name;

        JobType(final String name) {
            this.name = name;
        }

        public static JobType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }
    }
}
