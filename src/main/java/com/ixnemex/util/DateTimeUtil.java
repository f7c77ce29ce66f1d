/*
 * Converts between epoch time and text, and turns a visualization timeline request into concrete
 * start and end instants. buildTimeline is the main path: it reads the user's preferred zone,
 * takes the timeline spec from the context or the given timeline, resolves a named range or an
 * offset such as "-15m" into two Joda DateTimes, and merges the epoch-millisecond bounds,
 * duration, zone and an inclusive flag back into the spec. The other static helpers format
 * timestamps, parse arbitrary patterns to epoch seconds by filling missing fields from the current
 * time, floor timestamps to fixed UTC-aligned buckets, and render a coarse month/week/day/hour
 * duration. Joda formatters are immutable and thread-safe, so they are shared constants, whereas
 * SimpleDateFormat is built per call because it is not thread-safe.
 */
package com.ixnemex.util;

import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.json.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings("WeakerAccess")
public final class DateTimeUtil {

    public static final String DAY = "day";

    public static final String HOUR = "hour";

    public static final String MINUTE = "minute";

    public static final String SECOND = "second";

    public static final String TIMESTAMP_FORMAT = "yyyy/MM/dd HH:mm:ss";

    public static final String CORRELATED_METRIC_CACHE_FILE_TIMESTAMP_FORMAT = "yyyy-MM-dd";
    private static final Logger LOGGER = new Logger(DateTimeUtil.class, "util", "DateTime Util");

    /**
     * No zone is set on this formatter, so it prints and parses in the JVM default zone; it serves
     * both timestamp(long) and the CUSTOM timeline parse.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern(TIMESTAMP_FORMAT);

    /**
     * Day-first date and time pattern used only by getScheduledTimestamp.
     */
    private static final DateTimeFormatter SCHEDULED_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss");

    private static final DateTimeFormatter SCHEDULED_DATE_FORMATTER = DateTimeFormat.forPattern("dd-MM-yyyy");

    /**
     * Twelve-hour pattern with abbreviated weekday and month names and an am/pm marker; it is the
     * fallback format of getDateFormat and the output format of getTimeStampFromEpochTimestamp.
     */
    private static final String DAY_DATE_TIME_FORMAT = "EEE, MMM dd, yyyy hh:mm:ss a";

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private DateTimeUtil() {

    }

    /**
     * A new SimpleDateFormat per call keeps concurrent callers apart; it formats the current time
     * in the JVM default zone with the same pattern as timestamp(long).
     */
    public static String timestamp() {

        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date());
    }

    /**
     * Prints epoch milliseconds through the shared Joda formatter, in the JVM default zone.
     */
    public static String timestamp(final long timeInMilliSeconds) {

        return DATE_TIME_FORMATTER.print(timeInMilliSeconds);
    }

    public static String getScheduledTimestamp(final long timeInMilliseconds) {

        return SCHEDULED_DATE_TIME_FORMATTER.print(timeInMilliseconds);
    }

    public static long currentMilliSeconds() {

        return System.currentTimeMillis();
    }

    /**
     * Integer division truncates, so 1999 ms since the epoch gives 1 second.
     */
    public static long currentSeconds() {

        return System.currentTimeMillis() / 1000;
    }


    /**
     * Returns how many seconds ago the given epoch second was: if now is 1000 and the input is
     * 940, the result is 60; an input in the future gives a negative result.
     */
    public static long convertTime(final long timeInSeconds) {

        return DateTimeUtil.currentSeconds() - timeInSeconds;
    }


    /**
     * Translates a display pattern into SimpleDateFormat letters: "ddd" becomes "EEE" (weekday
     * name), "DD" becomes "dd" (day of month, since D means day of year there) and "A" becomes "a"
     * (am/pm marker), so "DD/MM hh:mm A" becomes "dd/MM hh:mm a". A null pattern, a missing user
     * or preferences object, or an illegal pattern all end in the fallback format in the JVM
     * default zone; exceptions are logged, not thrown.
     */
    public static SimpleDateFormat getDateFormat(final String dateFormat, final JsonObject user) {

        try {
            if (dateFormat != null) {

                final JsonObject userPreferences = user.getJsonObject("user.preferences");

                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat.replaceAll("ddd", "EEE")
                        .replaceAll("DD", "dd").replaceAll("A", "a"));

                // The zone comes from the user preference when present, else the JVM default;
                // TimeZone.getTimeZone maps an unrecognized ID to GMT rather than failing.
                simpleDateFormat.setTimeZone(userPreferences.getString("user.preference.time.zone") != null
                        ? TimeZone.getTimeZone(userPreferences.getString("user.preference.time.zone")) : TimeZone.getDefault());

                return simpleDateFormat;
            }
        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return new SimpleDateFormat(DAY_DATE_TIME_FORMAT);
    }

    /**
     * When seconds is true the value is scaled to milliseconds, so 1500 becomes 1,500,000 ms; time
     * is unboxed and so must not be null, and output is in the JVM default zone.
     */
    public static String getTimeStampFromEpochTimestamp(final Long time, boolean seconds) {

        return new SimpleDateFormat(DAY_DATE_TIME_FORMAT).format(new Date(seconds ? time * 1000 : time));
    }

    /**
     * Resolves the "visualization.timeline" object into bounds and merges from.datetime,
     * to.datetime (epoch ms), duration (seconds), visualization.timezone and the inclusive flag
     * into that same object in place. Nothing is returned; any exception is logged and, since the
     * merge is the last step, the object is then left unchanged.
     */
    public static void buildTimeline(JsonObject timeline, JsonObject context, JsonObject user) {

        final JsonObject response = new JsonObject();

        try {

            final JsonObject userPreferences = user.getJsonObject("user.preferences");

            // Falls back to the JVM default zone ID; DateTimeZone.forID rejects unknown IDs with
            // an exception, which reaches the outer catch so nothing is merged.
            final String timeZone = userPreferences.getString("user.preference.time.zone", DateTimeZone.getDefault().getID());

            // Both bounds start at the current instant in the user's zone and each case below
            // moves them; they are read separately, so they can differ by a few milliseconds.
            DateTime fromDate = new DateTime().withZone(DateTimeZone.forID(timeZone));

            DateTime toDate = new DateTime().withZone(DateTimeZone.forID(timeZone));

            // A context carrying its own "visualization.timeline" takes precedence, and the
            // reassigned local is also where the results are merged.
            timeline = context.containsKey("visualization.timeline") ? context : timeline;

            // This value is either a known timeline name or an offset string such as "-15m",
            // handled in the else branch below.
            final String timelineName = timeline.getJsonObject("visualization.timeline").getString("relative.timeline");

            response.put("visualization.timezone", timeZone);

            // relative visualization

            VisualizationConstants.VisualizationTimeline visualizationTimeline = VisualizationConstants.VisualizationTimeline.valueOfName(timelineName);

            // Optional "from.time" and "to.time" values in "HH:mm" form replace the hour and
            // minute of the computed bounds; a value without a colon makes index 1 fail, ending in
            // the outer catch.
            String fromTimeString = null;
            String toTimeString = null;

            if (timeline.getJsonObject("visualization.timeline").containsKey("from.time")) {
                fromTimeString = timeline.getJsonObject("visualization.timeline").getString("from.time").trim();
            }

            if (timeline.getJsonObject("visualization.timeline").containsKey("to.time")) {
                toTimeString = timeline.getJsonObject("visualization.timeline").getString("to.time").trim();
            }

            // A null here means the name did not match a known timeline, so it is treated as an
            // offset.
            if (visualizationTimeline != null) {

                switch (visualizationTimeline) {

                    // Rolling windows ending now: the start is now minus the timeline's duration
                    // in minutes. If that duration is 60 and now is 10:30:15, the start is
                    // 09:30:15, or 08:00:15 with from.time "08:00", because seconds and millis are
                    // kept.
                    case LAST_5_MINUTES:
                    case LAST_15_MINUTES:
                    case LAST_30_MINUTES:
                    case LAST_1_HOUR:
                    case LAST_6_HOURS:
                    case LAST_12_HOURS:
                    case LAST_24_HOURS:
                    case LAST_48_HOURS:
                    case LAST_7_DAYS:
                    case LAST_15_DAYS:
                    case LAST_30_DAYS:
                    case LAST_DAY:

                        if (fromTimeString != null) {
                            fromDate = fromDate.minusMinutes(visualizationTimeline.getDuration()).withHourOfDay(CommonUtil.getInteger(fromTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(fromTimeString.split(":")[1])).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            fromDate = fromDate.minusMinutes(visualizationTimeline.getDuration()).withZone(DateTimeZone.forID(timeZone));
                        }

                        // The end stays now unless to.time sets its hour and minute on the current
                        // day.
                        if (toTimeString != null) {
                            toDate = toDate.withHourOfDay(CommonUtil.getInteger(toTimeString.split(":")[0])).withMinuteOfHour(CommonUtil.getInteger(toTimeString.split(":")[1])).withZone(DateTimeZone.forID(timeZone));
                        }

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;

                    // From midnight today (or from.time today) up to now (or to.time today).
                    case TODAY:

                        if (fromTimeString != null) {
                            fromDate = fromDate.withHourOfDay(CommonUtil.getInteger(fromTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(fromTimeString.split(":")[1])).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            fromDate = fromDate.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        }

                        if (toTimeString != null) {
                            toDate = toDate.withHourOfDay(CommonUtil.getInteger(toTimeString.split(":")[0])).withMinuteOfHour(CommonUtil.getInteger(toTimeString.split(":")[1]));
                        } else {
                            toDate = toDate.withZone(DateTimeZone.forID(timeZone));
                        }

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;

                    // Covers all of yesterday: 00:00:00.000 to 23:59:59, with from.time and
                    // to.time moving the hour and minute. The end's millis are not cleared, so
                    // they keep the current value.
                    case YESTERDAY:

                        if (fromTimeString != null) {
                            fromDate = fromDate.minusDays(1).withHourOfDay(CommonUtil.getInteger(fromTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(fromTimeString.split(":")[1])).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            fromDate = fromDate.minusDays(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        }

                        if (toTimeString != null) {
                            toDate = toDate.withHourOfDay(CommonUtil.getInteger(toTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(toTimeString.split(":")[1])).withSecondOfMinute(59).minusDays(1).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            toDate = toDate.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).minusDays(1).withZone(DateTimeZone.forID(timeZone));
                        }

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;

                    // Joda's ISO weeks run from Monday (1) to Sunday (7), so on any day this week
                    // the range is the previous Monday 00:00:00.000 to that week's Sunday
                    // 23:59:59.
                    case LAST_WEEK:

                        if (fromTimeString != null) {
                            fromDate = fromDate.minusWeeks(1).withDayOfWeek(1).withHourOfDay(CommonUtil.getInteger(fromTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(fromTimeString.split(":")[1])).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            fromDate = fromDate.minusWeeks(1).withDayOfWeek(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        }

                        if (toTimeString != null) {
                            toDate = toDate.minusWeeks(1).withDayOfWeek(fromDate.dayOfWeek().getMaximumValue()).withHourOfDay(CommonUtil.getInteger(toTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(toTimeString.split(":")[1])).withSecondOfMinute(59).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            toDate = toDate.minusWeeks(1).withDayOfWeek(fromDate.dayOfWeek().getMaximumValue()).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withZone(DateTimeZone.forID(timeZone));
                        }

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;

                    // First day of the previous month to its last day; fromDate is already in that
                    // month, so its maximum day of month (28 to 31) is the right last day for
                    // toDate.
                    case LAST_MONTH:

                        if (fromTimeString != null) {
                            fromDate = fromDate.minusMonths(1).withDayOfMonth(1).withHourOfDay(CommonUtil.getInteger(fromTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(fromTimeString.split(":")[1])).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            fromDate = fromDate.minusMonths(1).withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        }

                        if (toTimeString != null) {
                            toDate = toDate.minusMonths(1).withDayOfMonth(fromDate.dayOfMonth().getMaximumValue()).
                                    withHourOfDay(CommonUtil.getInteger(toTimeString.split(":")[0])).withMinuteOfHour(CommonUtil.getInteger(toTimeString.split(":")[1])).withSecondOfMinute(59).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            toDate = toDate.minusMonths(1).withDayOfMonth(fromDate.dayOfMonth().getMaximumValue()).
                                    withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withZone(DateTimeZone.forID(timeZone));
                        }

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;

                    // Moves back three months, then (month - 1) / 3 * 3 + 1 picks the first month
                    // of that quarter: 1-3 give 1, 4-6 give 4, 7-9 give 7, 10-12 give 10. In May,
                    // going back gives month 2, so the quarter starts in month 1; in February it
                    // gives November of the previous year, starting in month 10.
                    case LAST_QUARTER:

                        fromDate = fromDate.minusMonths(3);

                        if (fromTimeString != null) {
                            fromDate = fromDate.withMonthOfYear((fromDate.monthOfYear().get() - 1) / 3 * 3 + 1).withDayOfMonth(1).
                                    withHourOfDay(CommonUtil.getInteger(fromTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(fromTimeString.split(":")[1])).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            fromDate = fromDate.withMonthOfYear((fromDate.monthOfYear().get() - 1) / 3 * 3 + 1).withDayOfMonth(1).
                                    withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        }

                        // toDate is moved back the same three months so its year matches
                        // fromDate's, then set to the quarter's third month (start month plus 2),
                        // e.g. month 3 for a quarter starting in month 1.
                        toDate = toDate.minusMonths(3);

                        toDate = toDate.withMonthOfYear(fromDate.getMonthOfYear() + 2);

                        if (toTimeString != null) {
                            toDate = toDate.withDayOfMonth(toDate.dayOfMonth().getMaximumValue()).
                                    withHourOfDay(CommonUtil.getInteger(toTimeString.split(":")[0])).withMinuteOfHour(CommonUtil.getInteger(toTimeString.split(":")[1])).
                                    withSecondOfMinute(59).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            toDate = toDate.withDayOfMonth(toDate.dayOfMonth().getMaximumValue()).
                                    withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withZone(DateTimeZone.forID(timeZone));
                        }

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;

                    // January 1 of the previous year at 00:00 to December 31 at 23:59:59; month of
                    // year has a maximum of 12.
                    case LAST_YEAR:

                        if (fromTimeString != null) {
                            fromDate = fromDate.minusYears(1).withMonthOfYear(1).withDayOfMonth(1).
                                    withHourOfDay(CommonUtil.getInteger(fromTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(fromTimeString.split(":")[1])).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            fromDate = fromDate.minusYears(1).withMonthOfYear(1).withDayOfMonth(1).
                                    withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        }

                        toDate = toDate.minusYears(1).withMonthOfYear(toDate.monthOfYear().getMaximumValue());

                        if (toTimeString != null) {
                            toDate = toDate.withDayOfMonth(toDate.dayOfMonth().getMaximumValue()).
                                    withHourOfDay(CommonUtil.getInteger(toTimeString.split(":")[0])).withMinuteOfHour(CommonUtil.getInteger(toTimeString.split(":")[1])).
                                    withSecondOfMinute(59).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            toDate = toDate.withDayOfMonth(toDate.dayOfMonth().getMaximumValue()).
                                    withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withZone(DateTimeZone.forID(timeZone));
                        }

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;

                    // Monday 00:00:00.000 of the current week up to now, with from.time and
                    // to.time moving the hour and minute.
                    case THIS_WEEK:

                        if (fromTimeString != null) {
                            fromDate = fromDate.withDayOfWeek(1).withHourOfDay(CommonUtil.getInteger(fromTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(fromTimeString.split(":")[1])).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            fromDate = fromDate.withDayOfWeek(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        }

                        if (toTimeString != null) {
                            toDate = toDate.withHourOfDay(CommonUtil.getInteger(toTimeString.split(":")[0])).withMinuteOfHour(CommonUtil.getInteger(toTimeString.split(":")[1])).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            toDate = toDate.withZone(DateTimeZone.forID(timeZone));
                        }

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;
                    // First day of the current month up to now.
                    case THIS_MONTH:

                        if (fromTimeString != null) {
                            fromDate = fromDate.withDayOfMonth(1).withHourOfDay(CommonUtil.getInteger(fromTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(fromTimeString.split(":")[1])).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            fromDate = fromDate.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        }

                        if (toTimeString != null) {
                            toDate = toDate.withHourOfDay(CommonUtil.getInteger(toTimeString.split(":")[0])).withMinuteOfHour(CommonUtil.getInteger(toTimeString.split(":")[1])).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            toDate = toDate.withZone(DateTimeZone.forID(timeZone));
                        }

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;

                    // First day of the current quarter up to now; in month 8, (8 - 1) / 3 * 3 + 1
                    // gives 7.
                    case THIS_QUARTER:

                        if (fromTimeString != null) {
                            fromDate = fromDate.withMonthOfYear((fromDate.monthOfYear().get() - 1) / 3 * 3 + 1).withDayOfMonth(1).
                                    withHourOfDay(CommonUtil.getInteger(fromTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(fromTimeString.split(":")[1])).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            fromDate = fromDate.withMonthOfYear((fromDate.monthOfYear().get() - 1) / 3 * 3 + 1).withDayOfMonth(1).
                                    withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        }

                        if (toTimeString != null) {
                            toDate = toDate.withHourOfDay(CommonUtil.getInteger(toTimeString.split(":")[0])).withMinuteOfHour(CommonUtil.getInteger(toTimeString.split(":")[1])).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            toDate = toDate.withZone(DateTimeZone.forID(timeZone));
                        }

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;

                    // January 1 of the current year up to now.
                    case THIS_YEAR:

                        if (fromTimeString != null) {
                            fromDate = fromDate.withMonthOfYear(1).
                                    withDayOfMonth(1).withHourOfDay(CommonUtil.getInteger(fromTimeString.split(":")[0])).
                                    withMinuteOfHour(CommonUtil.getInteger(fromTimeString.split(":")[1])).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            fromDate = fromDate.withMonthOfYear(1).
                                    withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).withZone(DateTimeZone.forID(timeZone));
                        }

                        if (toTimeString != null) {
                            toDate = toDate.withHourOfDay(CommonUtil.getInteger(toTimeString.split(":")[0])).withMinuteOfHour(CommonUtil.getInteger(toTimeString.split(":")[1])).withZone(DateTimeZone.forID(timeZone));
                        } else {
                            toDate = toDate.withZone(DateTimeZone.forID(timeZone));
                        }

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;

                    // Joins "from.date" and "from.time" (likewise for "to") into one string and
                    // parses it with TIMESTAMP_FORMAT, so the date must use slashes and the time
                    // needs seconds. The formatter has no zone, so the instant is read in the JVM
                    // default zone; withZone afterwards changes only the zone of the DateTime, not
                    // its instant. A missing key fails on trim and ends in the outer catch.
                    case CUSTOM:

                        fromDate = DATE_TIME_FORMATTER.parseDateTime(timeline.getJsonObject("visualization.timeline").getString("from.date").trim()
                                .concat(" ").concat(timeline.getJsonObject("visualization.timeline").getString("from.time").trim())).withZone(DateTimeZone.forID(timeZone));

                        toDate = DATE_TIME_FORMATTER.parseDateTime(timeline.getJsonObject("visualization.timeline").getString("to.date").trim()
                                .concat(" ").concat(timeline.getJsonObject("visualization.timeline").getString("to.time").trim())).withZone(DateTimeZone.forID(timeZone));

                        response.put("from.datetime", fromDate.getMillis());

                        response.put("to.datetime", toDate.getMillis());

                        break;

                }

            } else {

                // Offsets end in m, h or d and minus signs are stripped, so "-15m" and "15m" both
                // mean 15 minutes back, "-2h" means 120 minutes and "-1d" means 1440; any other
                // suffix falls back to 60 minutes.
                if (timelineName.endsWith("m")) {
                    fromDate = fromDate.minusMinutes(CommonUtil.getInteger(timelineName.replace("-", "").replace("m", "").trim())).withZone(DateTimeZone.forID(timeZone));
                } else if (timelineName.endsWith("h")) {
                    fromDate = fromDate.minusMinutes(CommonUtil.getInteger(timelineName.replace("-", "").replace("h", "").trim()) * 60).withZone(DateTimeZone.forID(timeZone));
                } else if (timelineName.endsWith("d")) {
                    fromDate = fromDate.minusMinutes(CommonUtil.getInteger(timelineName.replace("-", "").replace("d", "").trim()) * 60 * 24).withZone(DateTimeZone.forID(timeZone));
                } else {

                    fromDate = fromDate.minusMinutes(60).withZone(DateTimeZone.forID(timeZone));
                }

                response.put("from.datetime", fromDate.getMillis());

                // For offsets the end bound is always the current time.
                response.put("to.datetime", toDate.withZone(DateTimeZone.forID(timeZone)).getMillis());
            }

            // Duration is the absolute gap in whole seconds: 09:30:15 to 10:30:15 gives 3600. The
            // Vert.x mergeIn that follows overwrites any existing keys of the same name.
            response.put("duration", TimeUnit.SECONDS.convert(Math.abs(fromDate.getMillis() - toDate.getMillis()), TimeUnit.MILLISECONDS));

            response.put("visualization.time.range.inclusive", "yes");

            // merge timeline
            timeline.getJsonObject("visualization.timeline").mergeIn(response);

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    /**
     * Parses a value with an arbitrary Joda pattern into epoch seconds, returning the current
     * second when no pattern is given. Each missing field is prepended to both the pattern and the
     * value using the current time: "HH:mm" with "14:05" becomes "ss dd MM yyyy HH:mm" with the
     * current second, day, month and year in front. The hour check is case-insensitive, so "hh" or
     * "HH" both count as present.
     */
    public static long timestampToSeconds(String dateFormat, String dateValue, String timezone) {

        if (dateFormat == null) {

            return currentSeconds();
        }

        DateTime currentTimestamp = DateTime.now();

        if (!dateFormat.contains("yy")) {

            dateFormat = "yyyy" + " " + dateFormat;

            dateValue = currentTimestamp.getYear() + " " + dateValue;
        }

        if (!dateFormat.contains("M")) {

            dateFormat = "MM" + " " + dateFormat;

            dateValue = currentTimestamp.getMonthOfYear() + " " + dateValue;
        }

        if (!dateFormat.contains("d")) {

            dateFormat = "dd" + " " + dateFormat;

            dateValue = currentTimestamp.getDayOfMonth() + " " + dateValue;
        }

        if (!dateFormat.toLowerCase().contains("hh")) {

            dateFormat = "HH" + " " + dateFormat;

            dateValue = currentTimestamp.getHourOfDay() + " " + dateValue;
        }

        if (!dateFormat.contains("m")) {

            dateFormat = "mm" + " " + dateFormat;

            dateValue = currentTimestamp.getMinuteOfHour() + " " + dateValue;
        }

        if (!dateFormat.contains("ss")) {

            dateFormat = "ss" + " " + dateFormat;

            dateValue = currentTimestamp.getSecondOfMinute() + " " + dateValue;
        }

        // When the pattern carries both Z and z, or no zone is given, the parse uses the zone from
        // the text or the JVM default; otherwise the given zone ID is applied. timezone must not
        // be null, since isEmpty is called on it.
        if ((dateFormat.contains("Z") && dateFormat.contains("z")) || timezone.isEmpty()) {

            // Milliseconds are divided by 1000 with integer truncation.
            return DateTimeFormat.forPattern(dateFormat).parseDateTime(dateValue).getMillis() / 1000;
        } else {

            return DateTimeFormat.forPattern(dateFormat).withZone(DateTimeZone.forID(timezone)).parseDateTime(dateValue).getMillis() / 1000;
        }

    }

    /**
     * Builds "<from> to <to>" from the epoch-millisecond bounds that buildTimeline writes,
     * formatted in the JVM default zone; returns null unless both keys are present.
     */
    public static String getDateTime(JsonObject context) {

        String dateTime = null;

        if (context.containsKey("to.datetime") && context.containsKey("from.datetime")) {

            dateTime = timestamp(context.getLong("from.datetime")) + " to " + timestamp(context.getLong("to.datetime"));
        }

        return dateTime;
    }

    /**
     * Truncates to the whole hour, then floors epoch seconds to a multiple of hours * 3600 counted
     * from the epoch, so buckets align with UTC. With hours = 6, 39600 seconds (11:00 UTC) leaves
     * remainder 18000 and gives 21600 seconds, returned as 21,600,000 ms. hours must not be zero.
     */
    public static long roundOffHours(long timeInMilliSeconds, int hours) {

        final OffsetDateTime offsetDateTime = Instant.ofEpochMilli(timeInMilliSeconds).truncatedTo(ChronoUnit.HOURS).atOffset(ZoneOffset.UTC);

        long secondsEpoch = offsetDateTime.toEpochSecond();

        long remainingSeconds = secondsEpoch % (hours * 60 * 60L);

        // floor value
        return (secondsEpoch - remainingSeconds) * 1000;
    }

    /**
     * Bucket sizes of an hour or more go to roundOffHours with integer division, so 5400 seconds
     * becomes a 1-hour bucket. Smaller sizes floor whole epoch seconds to a multiple: 125 seconds
     * with a bucket of 60 gives 120, returned as 120,000 ms. seconds must not be zero.
     */
    public static long roundOffSeconds(final long timeInMilliSeconds, final int seconds) {

        if (seconds >= 60 * 60) {

            return roundOffHours(timeInMilliSeconds, seconds / 3600);
        } else {

            final OffsetDateTime offsetDateTime = Instant.ofEpochMilli(timeInMilliSeconds).truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC);

            final long secondsEpoch = offsetDateTime.toEpochSecond();

            final long remainingSeconds = secondsEpoch % seconds;

            // floor value
            return (secondsEpoch - remainingSeconds) * 1000;
        }
    }

    /**
     * Prints only the day-first date of epoch milliseconds, in the JVM default zone.
     */
    public static String getScheduledDate(final long timeInMilliSeconds) {

        return SCHEDULED_DATE_FORMATTER.print(timeInMilliSeconds);
    }

    /**
     * Breaks a span into 30-day months, 7-day weeks, leftover days and leftover hours, dropping
     * minutes and smaller. For 40 days and 5 hours: 1 month, 10 days left, giving 1 week, 3 days
     * and 5 hours, that is "1 month 1 week 3 days 5 hours ". Zero parts are omitted, the text ends
     * with a space, and spans under an hour yield an empty string.
     */
    public static String millisToDuration(final long millisDuration) {

        final long months = TimeUnit.MILLISECONDS.toDays(millisDuration) / 30;

        final long weeks = (TimeUnit.MILLISECONDS.toDays(millisDuration) % 30) / 7;

        final long days = (TimeUnit.MILLISECONDS.toDays(millisDuration) % 30) % 7;

        final long hours = TimeUnit.MILLISECONDS.toHours(millisDuration) % 24;

        final StringBuilder duration = new StringBuilder();

        if (months > 0) {

            duration.append(months).append(" month").append(months > 1 ? "s " : " ");
        }

        if (weeks > 0) {

            duration.append(weeks).append(" week").append(weeks > 1 ? "s " : " ");
        }

        if (days > 0) {

            duration.append(days).append(" day").append(days > 1 ? "s " : " ");
        }

        if (hours > 0) {

            duration.append(hours).append(" hour").append(hours > 1 ? "s " : " ");

        }

        return duration.toString();
    }
}
