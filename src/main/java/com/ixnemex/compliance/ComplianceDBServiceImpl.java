package com.ixnemex.compliance;

import com.ixnemex.ha.HAConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.pgclient.PgBuilder;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.PoolOptions;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowSet;
import io.vertx.sqlclient.Tuple;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComplianceDBServiceImpl implements ComplianceDBService {

    private static final Logger LOGGER = new Logger(ComplianceDBServiceImpl.class, "compliance", "Compliance DB Service");

    // MotadataConfigUtil has getters only for postgres.database.host/port, so database and user are the PostgreSQL defaults
    private static final String DATABASE = "postgres";

    private static final String USER = "postgres";

    // primary key of each table: conflict target of the upserts and the value returned for a written/deleted row
    private static final Map<String, String> KEYS = Map.of(ComplianceConstants.TABLE_COMPLIANCE_TRAIL, "id", ComplianceConstants.TABLE_COMPLIANCE_STATS_ENTITY, "id", ComplianceConstants.TABLE_COMPLIANCE_STATS_POLICY, "compliance_policy_id");

    private final Pool pool;

    ComplianceDBServiceImpl(final Vertx vertx, final Handler<AsyncResult<ComplianceDBService>> handler) {

        pool = PgBuilder.pool().with(new PoolOptions()).connectingTo(new PgConnectOptions()
                .setHost(MotadataConfigUtil.getPostgresDatabaseHost())
                .setPort(MotadataConfigUtil.getPostgresDatabasePort())
                .setDatabase(DATABASE)
                .setUser(USER)).using(vertx).build();

        pool.query(String.join(";", ComplianceConstants.TABLE_QUERY_COMPLIANCE_TRAIL, ComplianceConstants.TABLE_QUERY_COMPLIANCE_STATS_ENTITY, ComplianceConstants.TABLE_QUERY_COMPLIANCE_STATS_POLICY,
                String.format(ComplianceConstants.INDEX_QUERY_COMPLIANCE_POLICY_ID, ComplianceConstants.TABLE_COMPLIANCE_TRAIL), String.format(ComplianceConstants.INDEX_QUERY_OBJECT_ID, ComplianceConstants.TABLE_COMPLIANCE_TRAIL), ComplianceConstants.INDEX_QUERY_RULE_ID)).execute().onComplete(result -> {

            if (result.succeeded()) {

                LOGGER.info(String.format("compliance db tables ready in database %s at %s:%s", DATABASE, MotadataConfigUtil.getPostgresDatabaseHost(), MotadataConfigUtil.getPostgresDatabasePort()));

                handler.handle(Future.succeededFuture(this));
            } else {

                LOGGER.error(result.cause());

                handler.handle(Future.failedFuture(result.cause()));
            }
        });
    }

    @Override
    public ComplianceDBService save(final String table, final JsonObject data, final String user, final String remoteIP, final Handler<AsyncResult<Long>> handler) {

        final Map<String, Object> columns = columns(data);

        pool.preparedQuery(upsert(table, columns) + " RETURNING " + KEYS.get(table)).execute(Tuple.tuple(new ArrayList<>(columns.values()))).onComplete(result -> {

            if (result.succeeded()) {

                handler.handle(Future.succeededFuture(result.result().iterator().next().getLong(0)));

                if (!remoteIP.equalsIgnoreCase("system") && !remoteIP.equalsIgnoreCase("observer")) {

                    HAConstants.sync(table, null, data, user, remoteIP, HAConstants.HASyncOperation.SAVE.getName().byteValue(), ComplianceConstants.COMPLIANCE_DB);
                }
            } else {

                LOGGER.error(result.cause());

                handler.handle(Future.failedFuture(result.cause()));
            }
        });

        return this;
    }

    // runs a statement of the caller; conditionValue, when given, is its parameter $1 (sent as text)
    @Override
    public ComplianceDBService execute(final String query, final String user, final String remoteIP, final String conditionValue, final Handler<AsyncResult<Long>> handler) {

        (conditionValue != null ? pool.preparedQuery(query).execute(Tuple.of(conditionValue)) : pool.query(query).execute()).onComplete(result -> {

            if (result.succeeded()) {

                handler.handle(Future.succeededFuture(CommonUtil.getLong(result.result().rowCount())));
            } else {

                LOGGER.error(result.cause());

                handler.handle(Future.failedFuture(result.cause()));
            }
        });

        return this;
    }

    // all rows in one transaction; rows with the same columns go in one batch
    @Override
    public ComplianceDBService saveAll(final String table, final JsonArray dataList, final String user, final String remoteIP, final Handler<AsyncResult<Long>> handler) {

        if (dataList.isEmpty()) {

            handler.handle(Future.succeededFuture(0L));

            return this;
        }

        final Map<String, List<Tuple>> batches = new LinkedHashMap<>();

        for (int index = 0; index < dataList.size(); index++) {

            final Map<String, Object> columns = columns(dataList.getJsonObject(index));

            batches.computeIfAbsent(upsert(table, columns), value -> new ArrayList<>()).add(Tuple.tuple(new ArrayList<>(columns.values())));
        }

        pool.withTransaction(connection -> {

            Future<Long> future = Future.succeededFuture(0L);

            for (final Map.Entry<String, List<Tuple>> batch : batches.entrySet()) {

                future = future.compose(count -> connection.preparedQuery(batch.getKey()).executeBatch(batch.getValue()).map(rows -> count + batch.getValue().size()));
            }

            return future;

        }).onComplete(result -> {

            if (result.succeeded()) {

                handler.handle(Future.succeededFuture(result.result()));

                if (!remoteIP.equalsIgnoreCase("system") && !remoteIP.equalsIgnoreCase("observer")) {

                    HAConstants.sync(table, dataList, user, HAConstants.HASyncOperation.SAVE_ALL.getName().byteValue(), ComplianceConstants.COMPLIANCE_DB);
                }
            } else {

                LOGGER.error(result.cause());

                handler.handle(Future.failedFuture(result.cause()));
            }
        });

        return this;
    }

    /*
     * runs condition "query"; columns come back with dotted names (compliance_rule_id -> compliance.rule.id).
     * "transform" (default true): one array per column with scan statuses by name (widgets),
     * false: the rows as objects under "result".
     */
    @Override
    public ComplianceDBService get(final String query, final JsonObject condition, final Handler<AsyncResult<JsonObject>> handler) {

        pool.query(condition.getString(ComplianceConstants.QUERY)).execute().onComplete(result -> {

            if (result.succeeded()) {

                final RowSet<Row> rows = result.result();

                final List<String> names = rows.columnsNames();

                final JsonObject response = new JsonObject();

                if (condition.getBoolean(ComplianceConstants.TRANSFORM, true)) {

                    // no rows, no columns: an empty answer
                    if (rows.size() > 0) {

                        names.forEach(name -> response.put(name.replace("_", "."), new JsonArray()));
                    }

                    for (final Row row : rows) {

                        for (int index = 0; index < names.size(); index++) {

                            Object value = row.getValue(index);

                            if (value != null && names.get(index).endsWith("scan_status")) {

                                value = ComplianceConstants.RuleStatus.valueOfName(CommonUtil.getInteger(value)).name().toLowerCase();
                            }

                            response.getJsonArray(names.get(index).replace("_", ".")).add(value);
                        }
                    }
                } else {

                    final JsonArray records = new JsonArray();

                    for (final Row row : rows) {

                        final JsonObject record = new JsonObject();

                        for (int index = 0; index < names.size(); index++) {

                            record.put(names.get(index).replace("_", "."), row.getValue(index));
                        }

                        records.add(record);
                    }

                    response.put("result", records);
                }

                handler.handle(Future.succeededFuture(response));
            } else {

                LOGGER.error(result.cause());

                handler.handle(Future.failedFuture(result.cause()));
            }
        });

        return this;
    }

    // condition: column = value pairs joined by AND; answers the keys of the deleted rows
    @Override
    public ComplianceDBService delete(final String table, final JsonObject condition, final String user, final String remoteIP, final Handler<AsyncResult<JsonArray>> handler) {

        final StringBuilder query = new StringBuilder();

        ComplianceConstants.delete(table, new JsonObject(columns(condition)), query);

        pool.query(query.append(" RETURNING ").append(KEYS.get(table)).toString()).execute().onComplete(result -> {

            if (result.succeeded()) {

                final JsonArray keys = new JsonArray();

                result.result().forEach(row -> keys.add(row.getValue(0)));

                handler.handle(Future.succeededFuture(keys));

                if (!remoteIP.equalsIgnoreCase("system") && !remoteIP.equalsIgnoreCase("observer")) {

                    HAConstants.sync(table, condition, null, user, remoteIP, HAConstants.HASyncOperation.DELETE.getName().byteValue(), ComplianceConstants.COMPLIANCE_DB);
                }
            } else {

                LOGGER.error(result.cause());

                handler.handle(Future.failedFuture(result.cause()));
            }
        });

        return this;
    }

    @Override
    public void close(final Handler<AsyncResult<Void>> handler) {

        pool.close().onComplete(handler);
    }

    // record keys are the column names with dots (compliance.policy.id -> compliance_policy_id)
    private static Map<String, Object> columns(final JsonObject data) {

        final Map<String, Object> columns = new LinkedHashMap<>();

        data.forEach(entry -> columns.put(entry.getKey().replace(".", "_"), entry.getValue()));

        return columns;
    }

    // ComplianceConstants.upsert writes each placeholder as a bare "$"; PostgreSQL wants $1..$n
    private static String upsert(final String table, final Map<String, Object> columns) {

        final String query = ComplianceConstants.upsert(table, columns, KEYS.get(table), new StringBuilder()).toString();

        final StringBuilder builder = new StringBuilder();

        int index = 0;

        for (final char character : query.toCharArray()) {

            builder.append(character);

            if (character == '$') {

                builder.append(++index);
            }
        }

        return builder.toString();
    }
}
