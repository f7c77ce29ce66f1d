/*
 * Holds the JSON keys, report type names and message pattern shared across the report package,
 * plus a preview row limit read from configuration when the class loads. setMaxRecords applies
 * that limit to a widget unless the request is an export. ReportVisualizationType turns display
 * names back into constants through a lookup map built once when the enum loads.
 */
package com.ixnemex.report;

import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public class ReportConstants {

    public static final String REPORT_ID = "report.id";
    /**
     * Read once during class initialization, so later configuration changes are not picked up
     * without a restart.
     */
    public static final int REPORT_PREVIEW_MAX_RECORDS = MotadataConfigUtil.getReportPreviewMaxRecords();
    protected static final String ALIAS = "alias";
    protected static final String TEMPLATE = "template";
    protected static final String COLUMN = "column";
    protected static final String REPORT_SCRIPT_TYPE = "report.script.type";
    protected static final String REPORT_SCRIPT = "report.script";
    protected static final String REPORT_TYPE_CUSTOM_SCRIPT = "custom.script";
    protected static final String REPORT_TYPE_CAPACITY_PLANNING = "capacity.planning";
    protected static final String REPORT_TYPE_FORECAST = "forecast";
    protected static final String REPORT_TYPE_UNHEALTHY_MONITORS = "unhealthy.monitors";
    protected static final String THRESHOLD = "threshold";
    protected static final String CONDITION = "condition";
    protected static final String PREDICTION_INDEX = "prediction.index";
    protected static final String REPORT_FORECAST_THRESHOLD_CONDITIONS = "report.forecast.threshold.conditions";
    protected static final String REPORT_FORECAST_COLUMN = "report.forecast.column";
    protected static final String REPORT_CAPACITY_PLANNING_THRESHOLD_CRITERIA = "report.capacity.planning.threshold.criteria";
    protected static final String REPORT_CAPACITY_PLANNING_CRITERIA = "report.capacity.planning.criteria";
    protected static final String REPORT_CAPACITY_PLANNING_COLUMN = "report.capacity.planning.column";
    protected static final String REPORT_CPU_UTILIZATION = "cpu.utilization";
    protected static final String REPORT_MEMORY_UTILIZATION = "memory.utilization";
    protected static final String REPORT_DISK_UTILIZATION = "disk.utilization";
    /**
     * Has six %s placeholders, so String.format needs six arguments or it throws
     * MissingFormatArgumentException.
     */
    protected static final String REPORT_CAPACITY_PLANNING_MESSAGE = "%s%s of time %s %s %s%s";
    protected static final String REPORT_CPU_STATS = "cpu.stats";
    protected static final String REPORT_MEMORY_STATS = "memory.stats";
    protected static final String REPORT_DISK_STATS = "disk.stats";

    protected static final String COUNT = "count";

    protected static final String THRESHOLD_COUNT = "threshold.count";

    protected static final String TEST_REQUEST_BATCH_SIZE = "test.request.batch.size";


    /**
     * Only the presence of the "report.export" key is tested, not its value, so even a false value
     * counts as an export. In that case any max.records already on the widget stays unchanged.
     */
    protected static void setMaxRecords(final JsonObject event, final JsonObject widget) {
        if (!event.containsKey("report.export")) {
            widget.put("max.records", REPORT_PREVIEW_MAX_RECORDS);
        }
    }




    public enum ReportVisualizationType {

        MULTIPLE_WIDGETS("Multi-Widgets"),

        MULTIPLE_TOP_N("Multi-TopN"),

        MULTIPLE_AVAILABILITY("Multi-Availability"),

        MULTIPLE_CAPACITY_PLANNING_REPORT("Multi-Capacity-Planning-Report"),

        FORECAST("Forecast"),

        UNHEALTHY_MONITORS("Unhealthy Monitors"),

        /**
         * Its empty name means valueOfName("") returns DEFAULT.
         */
        DEFAULT("");

        /**
         * Collectors.toMap throws on duplicate keys, so every constant needs a distinct name or
         * the enum fails to initialize.
         */
        private static final Map<String, ReportVisualizationType> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(ReportVisualizationType::getName, e -> e)));

        public final String name;

        ReportVisualizationType(final String name) {
            this.name = name;
        }

        /**
         * The match is exact and case-sensitive: "Forecast" gives FORECAST, while "forecast" or
         * any unknown name gives null, not DEFAULT.
         */
        public static ReportVisualizationType valueOfName(final String name) {
            return VALUES.get(name);
        }

        public String getName() {
            return name;
        }


    }
}
