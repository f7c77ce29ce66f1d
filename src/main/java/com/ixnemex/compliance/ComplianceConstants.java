/*
 * Holds the names shared by the compliance code: table names, CREATE statements, JSON field keys
 * and regex templates. It also chooses which configured objects a compliance request targets and
 * turns scores and severities into states and weights read from the weighted-calculation config
 * store. The SQL helpers each append to a caller-owned StringBuilder, so a statement is built by
 * calling them in SQL order, for example select, from, where, then groupBy, orderBy and limit.
 * Every helper except keyword and quote writes its text in as given, so callers must vet it before
 * the call. The nested enums map display names and integer codes back to constants.
 */
package com.ixnemex.compliance;

import com.ixnemex.GlobalConstants;
import com.ixnemex.api.APIConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.ComplianceWeightedCalculationConfigStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ComplianceConstants {
    public static final String COMPLIANCE_DB = "Compliance DB";
    public static final String TABLE_COMPLIANCE_TRAIL = "tbl_compliance_trail";
    public static final String TABLE_COMPLIANCE_STATS_ENTITY = "tbl_compliance_stats_entity";
    public static final String TABLE_COMPLIANCE_STATS_POLICY = "tbl_compliance_stats_policy";
    /**
     * Reads the per-rule scan outcome of each object under each policy, with no filter, from the
     * trail table created by TABLE_QUERY_COMPLIANCE_TRAIL.
     */
    public static final String QUERY_COMPLIANCE_TRAIL_TABLE = "SELECT compliance_policy_id, object_id, compliance_rule_id, current_scan_timestamp, current_scan_status FROM tbl_compliance_trail";
    public static final String QUERY_COMPLIANCE_STATS_POLICY_TABLE = "SELECT compliance_policy_id, compliance_percentage FROM tbl_compliance_stats_policy";
    public static final String QUERY = "query";
    public static final String COLUMNS = "columns";
    public static final String COLUMN_ALIASES = "column.aliases";
    public static final String SELECT = "SELECT";
    public static final String WHERE = "WHERE";
    public static final String FROM = "FROM";
    public static final String GROUP_BY = "GROUP BY";
    public static final String AS = "AS";
    public static final String DELETE = "DELETE";
    public static final String INSERT = "INSERT";
    public static final String LIMIT = "LIMIT";
    public static final String ORDER_BY = "ORDER BY";
    public static final String OR = "OR";
    public static final String UPDATE = "UPDATE";
    public static final String SET = "SET";
    public static final String TRANSFORM = "transform";
    /**
     * The CHECK keeps a stored policy percentage between 0 and 100 inclusive. The four state
     * columns default to 0, so a row can be inserted with only the id, percentage and timestamp.
     */
    public static final String TABLE_QUERY_COMPLIANCE_STATS_POLICY = "CREATE TABLE IF NOT EXISTS tbl_compliance_stats_policy (" + "compliance_policy_id BIGINT PRIMARY KEY, " + "compliance_percentage INTEGER CHECK (compliance_percentage BETWEEN 0 AND 100), " + "vulnerable INTEGER DEFAULT 0, poor INTEGER DEFAULT 0, moderate INTEGER DEFAULT 0, secure INTEGER DEFAULT 0, " + "last_scan_timestamp BIGINT NOT NULL)";
    public static final String TABLE_QUERY_COMPLIANCE_TRAIL = "CREATE TABLE IF NOT EXISTS tbl_compliance_trail (id BIGSERIAL PRIMARY KEY, compliance_policy_id BIGINT NOT NULL, compliance_benchmark_id BIGINT NOT NULL, compliance_rule_id BIGINT NOT NULL, object_id INTEGER NOT NULL, compliance_rule_severity VARCHAR NOT NULL, current_scan_status INTEGER NOT NULL, last_scan_status INTEGER NOT NULL, current_scan_timestamp BIGINT NOT NULL, last_scan_timestamp BIGINT NOT NULL)";
    public static final String TABLE_QUERY_COMPLIANCE_STATS_ENTITY = "CREATE TABLE IF NOT EXISTS tbl_compliance_stats_entity (" + "id BIGSERIAL PRIMARY KEY, compliance_policy_id BIGINT NOT NULL, object_id INTEGER NOT NULL, compliance_percentage INTEGER NOT NULL, " + "severity VARCHAR, last_scan_status INTEGER NOT NULL, last_scan_timestamp BIGINT NOT NULL, scanned_rule INTEGER NOT NULL, message VARCHAR NULL)";
    /**
     * A format string whose %s is the table name, so one template indexes either the trail or the
     * entity stats table.
     */
    public static final String INDEX_QUERY_COMPLIANCE_POLICY_ID = "CREATE INDEX IF NOT EXISTS idx_compliance_policy_id ON %s (compliance_policy_id)";
    public static final String INDEX_QUERY_OBJECT_ID = "CREATE INDEX IF NOT EXISTS idx_compliance_object_id ON %s (object_id)";
    public static final String INDEX_QUERY_RULE_ID = "CREATE INDEX IF NOT EXISTS idx_compliance_rule_id ON tbl_compliance_trail (compliance_rule_id)";

    public static final String COMPLIANCE_RULE_ID = "compliance.rule.id";
    public static final String COMPLIANCE_POLICY_ID = "compliance.policy.id";
    public static final String COMPLIANCE_BENCHMARK_ID = "compliance.benchmark.id";
    public static final String RULE_CONDITION = "condition";
    public static final String RULE_OCCURRENCE = "occurrence";
    public static final String RESULT_PATTERN = "result.pattern";
    public static final String CONTENT = "content";
    public static final String LAST_SCAN_TIMESTAMP = "last.scan.timestamp";
    public static final String LAST_SCAN_STATUS = "last.scan.status";
    public static final String CURRENT_SCAN_TIMESTAMP = "current.scan.timestamp";
    public static final String CURRENT_SCAN_STATUS = "current.scan.status";
    public static final String COMPLIANCE_POLICY_EMAIL_NOTIFICATION_RECIPIENT = "compliance.policy.email.notification.recipients";
    public static final String COMPLIANCE_POLICY_USER_NOTIFICATION_RECIPIENT = "compliance.policy.user.notification.recipients";
    public static final String COMPLIANCE_POLICY_NOTIFICATION_CONTEXT = "compliance.policy.notification.context";
    public static final String SCANNED_RULE = "scanned.rule";
    public static final String COMPLIANCE_PERCENTAGE = "compliance.percentage";
    /**
     * Both %s are filled with the start and end text of a block; the lazy .*? stops at the first
     * end text after the start.
     */
    public static final String BLOCK_CRITERIA_REGEX_PATTERN = "%s.*?%s";
    /**
     * With only a start text given, the match runs from it to the end of the line, as . does not
     * cross line breaks unless a flag is set.
     */
    public static final String BLOCK_CRITERIA_REGEX_PATTERN_WITH_START = "%s.*?.*";
    public static final String RULE_WEIGHTAGE = "rule.weightage";
    public static final String OBJECT_STATE_WEIGHTAGE = "object.state.weightage";
    public static final String START_RANGE = "start.range";
    public static final String END_RANGE = "end.range";
    private static final Logger LOGGER = new Logger(ComplianceConstants.class, "compliance", "Compliance Constants");

    // the SQL words a visualization request may choose: aggregate functions and their quantifiers, comparison and logical operators
    private static final Set<String> KEYWORDS = Set.of("count", "sum", "avg", "min", "max", "distinct", "all", "=", "!=", "<>", "<", "<=", ">", ">=", "and", "or");

    /**
     * Returns the objects a request targets, read from context's "entity.type" and its "entities"
     * array of ids. Only the NETWORK category is handled; any other category, or any entity type
     * other than object, group or tag, logs nothing further and yields an empty array.
     */
    public static JsonArray qualifyObjects(JsonObject context, NMSConstants.Category category) {

        JsonArray objects = new JsonArray();

        if (category == NMSConstants.Category.NETWORK) {

            if (context.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.OBJECT.getName())) {

                objects = ObjectConfigStore.getStore().getItems(context.getJsonArray("entities"));

            } else if (context.getString("entity.type").equalsIgnoreCase(APIConstants.Entity.GROUP.getName())) {

                // Group ids become the unique object ids in those groups, then the configuration
                // store keeps only those with a matching discovery status.
                JsonArray items = ConfigurationConfigStore.getStore().getItemsByDiscoveryStatus(ObjectConfigStore.getStore().getUniqueObjectIdsByGroups(context.getJsonArray("entities")));

                // A null from the store is not passed on; the empty array stays, so callers can
                // always iterate the result.
                if (items != null) {
                    objects = items;
                }
            } else if (context.getString("entity.type").equalsIgnoreCase("tag")) {

                HashSet<Long> addedIds = new HashSet<>();

                // Tag values are first turned into tag ids, then any object whose "object.tags"
                // holds at least one of them is returned.
                JsonArray items = ObjectConfigStore.getStore().getItemsByMultiValueFieldAny("object.tags", new JsonArray(TagConfigStore.getStore().getIdsByItems(context.getJsonArray("entities")).stream().map(CommonUtil::getInteger).toList()));

                // an object carrying several of the requested tags is added only once
                for (int index = 0; index < items.size(); index++) {

                    JsonObject item = items.getJsonObject(index);

                    if (addedIds.add(item.getLong("id"))) {

                        objects.add(item);
                    }
                }
            }
        } else {
            LOGGER.warn(String.format("Unsupported category %s", category.getName()));
        }

        return objects;
    }

    /**
     * Walks the state ranges in the default weighted-calculation item and returns the name of the
     * first range holding the score, both ends inclusive. With a range of 40 to 60, a score of 60
     * matches it. A score inside no range falls back to SECURE.
     */
    public static String getState(long score) {

        for (Map.Entry<String, Object> entry : ComplianceWeightedCalculationConfigStore.getStore().getItem(GlobalConstants.DEFAULT_ID).getJsonObject(OBJECT_STATE_WEIGHTAGE)) {

            if (score >= ((JsonObject) entry.getValue()).getInteger(START_RANGE) && score <= ((JsonObject) entry.getValue()).getInteger(END_RANGE)) {
                return entry.getKey();
            }
        }

        return ComplianceState.SECURE.name();
    }

    /**
     * Reads the weight stored under the severity's enum name, such as "HIGH", in the default
     * item's rule weightage. If that key is absent, getInteger gives null and the unboxing to int
     * throws.
     */
    public static int getScoreByRuleWeightage(RuleSeverity severity) {
        return ComplianceWeightedCalculationConfigStore.getStore().getItem(GlobalConstants.DEFAULT_ID).getJsonObject(RULE_WEIGHTAGE).getInteger(severity.name());
    }

    // a column name as a quoted SQL identifier, its dots as underscores, so the name can't end the identifier
    public static String quote(final String column) {
        return "\"" + column.replace(".", "_").replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns the value unchanged when its trimmed, lower-cased form is in KEYWORDS, so " Count "
     * passes and comes back as " Count ". Anything else throws, while null passes through as null.
     */
    public static String keyword(final String value) {

        if (value != null && !KEYWORDS.contains(value.trim().toLowerCase())) {
            throw new IllegalArgumentException(String.format("invalid query keyword %s", value));
        }

        return value;
    }

    /**
     * The filter text is appended as given, so it must already be a complete condition.
     */
    public static void where(StringBuilder filter, StringBuilder query){
        query.append(" ").append(WHERE).append(" ").append(filter);
    }

    /**
     * Reads the "columns" list and an optional "column.aliases" list matched by index, so the
     * alias list must be at least as long. Columns [a.b, c] with aliases ["x", ""] give SELECT a_b
     * AS "x" , c, since an empty alias adds no AS.
     */
    public static void select(Map<String, JsonArray> columns,StringBuilder query){

        query.append(SELECT).append(" ");

        for(int i = 0;i< columns.get(COLUMNS).size();i++){

            // Column names only have dots turned into underscores and are not quoted, so they must
            // already be valid SQL.
            query.append(columns.get(COLUMNS).getString(i).replace(".","_")).append(" ");

            if (columns.containsKey(COLUMN_ALIASES) && !columns.get(COLUMN_ALIASES).getString(i).isEmpty()) {
                query.append(" ").append(AS)
                        .append(" ")
                        .append(quote(columns.get(COLUMN_ALIASES).getString(i)))
                        .append(" ");
            }

            if(i < columns.get(COLUMNS).size()-1){
                query.append(", ");
            }
        }
    }

    /**
     * The condition text is appended verbatim after OR, so it must be a whole predicate.
     */
    public static StringBuilder orWhere(String condition, Object value,StringBuilder query) {

        return query.append(" ").append(OR)
                .append(" ")
                .append(condition);
    }

    public static void from(String table, StringBuilder query){
        query.append(" ").append(FROM).append(" ").append(table);
    }

    /**
     * Appends ASC when ascending is true and DESC otherwise; the column text is not quoted.
     */
    public static StringBuilder orderBy(String column, boolean ascending,StringBuilder query) {
        return query.append(" ").append(ORDER_BY)
                .append(" ")
                .append(column)
                .append(ascending ? " ASC" : " DESC");
    }
    /**
     * Each column goes through quote, so ["object.id", "severity"] gives GROUP BY "object_id",
     * "severity".
     */
    public static void groupBy(JsonArray columns,StringBuilder query) {

        query.append(" ").append(GROUP_BY).append(" ");

        for(int i = 0;i<columns.size();i++){

            query.append(quote(columns.getString(i)));

            if(i < columns.size()-1){
                query.append(", ");
            }
        }

    }
    /**
     * Unlike the aliases in select, this alias is appended without quoting.
     */
    public static StringBuilder AS(String alias,StringBuilder query){

        return query.append(" ").append(AS).
                append(" ").
                append(alias);
    }

    public static StringBuilder limit(int limit,StringBuilder query) {
        return query.append(" ")
                .append(LIMIT)
                .append(" ")
                .append(limit);
    }

    public static StringBuilder update(String table,StringBuilder query){
        return query.append(UPDATE).append(" ").append(table);
    }
    /**
     * The first call on a query adds SET and later calls add a comma. Calls with counts 1 and 2
     * give SET status = $1, ts = $2. The check finds "SET" anywhere in the builder, so text
     * already holding those letters counts as having SET.
     */
    public static StringBuilder set(String column, Object value,Integer Count,StringBuilder query) {

        if (query.indexOf(SET) == -1) {

            query.append(" ").append(SET).append(" ");
        }
        else {
            query.append(", ");
        }

        query.append(column).append(" = $").append(Count);

        return query;
    }

    /**
     * Builds an INSERT with one placeholder per column, in the map's key order. On a clash in the
     * conflict column, DO UPDATE copies each column from the proposed row through excluded.
     */
    public static StringBuilder upsert(String table, Map<String, Object> columns, String conflictColumn,StringBuilder query) {
        query.append("INSERT INTO ").append(table).append(" (");

        String columnNames = String.join(", ", columns.keySet());

        String placeholders = columns.keySet().stream()
                .map(k -> "$")
                .collect(Collectors.joining(", "));

        query.append(columnNames).append(") VALUES (").append(placeholders).append(")");

        // Every listed column, the conflict column included, is overwritten with the incoming
        // value.
        query.append(" ON CONFLICT (").append(conflictColumn).append(") DO UPDATE SET ");
        String updates = columns.keySet().stream()
                .map(column -> column + " = excluded." + column)
                .collect(Collectors.joining(", "));

        query.append(updates);

        return query;
    }

    /**
     * Each condition entry becomes a key = 'value' test, joined by AND in the JsonObject's entry
     * order. Keys are written unquoted, and the condition needs at least one entry for text to
     * follow WHERE.
     */
    public static void delete(String table,JsonObject condition,StringBuilder query){
        query.append(DELETE).append(" ").append(FROM).append(" ").append(table).append(" ").append(WHERE).append(" ");

        boolean first = true;

        for (Map.Entry<String, Object> result : condition.getMap().entrySet()) {

            if (!first) {
                query.append(" AND ");
            }

            first = false;

            // single quotes are doubled so a value cannot leave its literal
            query.append(result.getKey()).append(" = ").append("'").append(String.valueOf(result.getValue()).replace("'", "''")).append("'");
        }
    }

    /**
     * These are the state names getState returns when no configured range matches; SECURE is its
     * fallback.
     */
    public enum ComplianceState {
        VULNERABLE, MODERATE, POOR, SECURE
    }

    /**
     * Each constant carries the name used outside the code, such as "Config File", and valueOfName
     * maps that name back, returning null for an unknown one.
     */
    public enum RuleCheckIn {

        CONFIG_FILE("Config File"), CLI("CLI");
        /**
         * Built once when the enum loads. toMap would fail at that point if two constants shared a
         * name.
         */
        private static final Map<String, RuleCheckIn> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(RuleCheckIn::getName, entity -> entity)));
        private final String name;

        RuleCheckIn(String name) {

            this.name = name;
        }

        public static RuleCheckIn valueOfName(String name) {
            return VALUES.get(name);
        }

        public String getName() {

            return name;
        }
    }

    public enum RuleCheckConfiguration {
        BASIC, ADVANCED
    }

    public enum RuleSeverity {
        CRITICAL, HIGH, MEDIUM, LOW, INFO
    }

    /**
     * Each status has an integer code: 0 unknown, 1 succeeded, 2 failed. valueOfName looks a code
     * up and returns null for any other integer or for null.
     */
    public enum RuleStatus {

        UNKNOWN(0), SUCCEEDED(1), FAILED(2);
        private static final Map<Integer, RuleStatus> VALUES = Collections.unmodifiableMap(Arrays.stream(values()).collect(Collectors.toMap(RuleStatus::getType, e -> e)));
        private final Integer type;

        RuleStatus(Integer type) {

            this.type = type;
        }

        public static RuleStatus valueOfName(Integer type) {
            return VALUES.get(type);
        }

        public Integer getType() {

            return type;
        }
    }
}
