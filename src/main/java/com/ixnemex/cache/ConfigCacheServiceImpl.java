/*
 * Builds summary data for network-device configuration widgets from the configuration, object,
 * template, tag, group and status stores. getDeviceConfigSummary runs buildConfigSummary on a
 * worker thread. That method fetches the configuration items for the requested entities, and
 * filterItems keeps the managed ones that match the request's data filter. The request's instance
 * type or visualization name then selects one builder: status counts, counts per object type, a
 * per-type/vendor/OS device table, or a per-item column table. An empty result is reported as a
 * failure.
 */
package com.ixnemex.cache;

import com.ixnemex.config.ConfigConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.ConfigTemplateConfigStore;
import com.ixnemex.store.ConfigurationConfigStore;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.RemoteEventProcessorConfigStore;
import com.ixnemex.store.TagConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConfigCacheServiceImpl implements ConfigCacheService {

  private final Vertx vertx;

  private static final Logger LOGGER = new Logger(ConfigCacheServiceImpl.class, "cache", "Config Cache Service");

  ConfigCacheServiceImpl(Vertx vertx, Handler<AsyncResult<ConfigCacheService>> resultHandler) {

    this.vertx = vertx;

    resultHandler.handle(Future.succeededFuture(this));

  }

  @Override
  public ConfigCacheService getDeviceConfigSummary(JsonObject context, Handler<AsyncResult<JsonObject>> handler) {
    // ordered=false lets several summaries run on worker threads at once. An exception thrown
    // inside the blocking code fails the future and reaches the handler through the error branch.
    vertx.executeBlocking(future -> {
      JsonObject configDeviceByKeys = buildConfigSummary(context, context.getJsonArray("entities"));

      // A request without entities, with no qualifying items, or for which nothing was built ends
      // here as "Invalid data source".
      if (!configDeviceByKeys.isEmpty()) {
        future.complete(configDeviceByKeys);
      } else {
        future.fail("Invalid data source");
      }
    }, false, result -> {
      if (result.succeeded()) {
        handler.handle(Future.succeededFuture((JsonObject) result.result()));
      } else {
        LOGGER.error(result.cause());
        handler.handle(Future.failedFuture(result.cause()));
      }
    });
    return this;
  }

  private JsonObject buildConfigSummary(JsonObject context, JsonArray ids) {

    JsonObject result = new JsonObject();

    if (ids != null && !ids.isEmpty()) {

      JsonArray items = filterItems(ConfigurationConfigStore.getStore().getItemsByStatus(ids, new JsonArray().add(NMSConstants.Category.NETWORK.getName()), "yes"), context);

      if (items.isEmpty()) {
        return result;
      }

      // The instance type is read without a null check, so every request reaching this point must
      // carry it. Startup is tested before baseline, which is tested before backup.status, and the
      // first match names the status field to count.
      if (context.getString("instance.type").contains("startup") || context.getString("instance.type").contains("baseline") || context.getString("instance.type").contains("backup.status")) {

        buildConfigStats(items, result, context.getString("instance.type").contains("startup") ? "config.running.startup.file.conflict.status" : context.getString("instance.type").contains("baseline") ? "config.running.baseline.file.conflict.status" : "config.last.backup.status", false);

        // Adds a zero for each requested status that no item had, e.g. counts {"succeeded": 3}
        // with status ["succeeded", "failed"] become {"succeeded": 3, "failed": 0}.
        context.getJsonArray("status").stream().filter(status -> !result.containsKey(CommonUtil.getString(status))).forEach(status -> result.put(CommonUtil.getString(status), 0));

      } else if (context.getString("visualization.name") != null && context.getString("visualization.name").equals("Device Overview")) {

        // Counts devices per object type, looked up from the object store rather than taken from
        // the item.
        buildConfigStats(items, result, null, true);

      } else if (context.getString("visualization.name") != null && context.getString("visualization.name").equals("Device Summary")) {
        buildDeviceSummary(items, context, result);

      } else if (context.getString("visualization.name") != null && context.getString("visualization.name").equals("Firmware Upgrade Overview")) {
        buildConfigStats(items, result, "config.last.upgrade.status", false);
      } else {
        buildRecentBackupSummary(items, result, context);
      }
    }
    return result;
  }

  /**
   * Produces a column-oriented table in which each requested data point maps to an array with one
   * entry per qualified item, in item order. Index i of every column therefore describes the same
   * device. Any exception is logged and whatever was filled so far is returned.
   */
  private void buildRecentBackupSummary(JsonArray qualifiedItems, JsonObject result, JsonObject context) {

    try {

      JsonArray dataPoints = context.getJsonArray("data.points");

      for (int i = 0; i < qualifiedItems.size(); i++) {

        JsonObject object = ObjectConfigStore.getStore().getItemByObjectId(qualifiedItems.getJsonObject(i).getInteger("config.object"));

        ConfigConstants.removeGarbageFields(object);

        // The cleaned object record is merged into the configuration item, so object fields win on
        // a shared key.
        JsonObject item = qualifiedItems.getJsonObject(i).mergeIn(object);

        if (item.containsKey("config.template")) {

          JsonObject template = ConfigTemplateConfigStore.getStore().getItem(item.getLong("config.template"));

          // Dropping the template's id keeps it from overwriting the merged item's id.
          template.remove("id");
          item.mergeIn(template);

        }

        setObjectColumns(item);

        for (int index = 0; index < dataPoints.size(); index++) {
          
          String dataPoint = dataPoints.getJsonObject(index).getString("data.point");

          // The array is created even when no item has the field, so every requested column is
          // present.
          result.getMap().computeIfAbsent(dataPoint, value -> new JsonArray());
          
          if (item.containsKey(dataPoint)) {
            result.getJsonArray(dataPoint).add(item.getValue(CommonUtil.getString(dataPoint)));
          } else {
            // A blank placeholder keeps all columns the same length.
            result.getJsonArray(dataPoint).add("");
          }

        }
      }
    } catch (Exception e) {
      LOGGER.error(e);
    }
  }

  /**
   * Groups items by object type, vendor and template OS type and emits one row per group, using
   * the same column layout as the backup table plus a device count. Exceptions are logged and the
   * partial table is kept.
   */
  private void buildDeviceSummary(JsonArray qualifiedItems, JsonObject context, JsonObject result) {

    try {

      JsonObject configDeviceByKey = new JsonObject();

      for (int i = 0; i < qualifiedItems.size(); i++) {

        JsonObject object = ObjectConfigStore.getStore().getItemByObjectId(qualifiedItems.getJsonObject(i).getInteger("config.object"));

        ConfigConstants.removeGarbageFields(object);

        JsonObject item = qualifiedItems.getJsonObject(i).mergeIn(object);

        if (item.containsKey("config.template")) {

          JsonObject template = ConfigTemplateConfigStore.getStore().getItem(item.getLong("config.template"));

          template.remove("id");

          item.mergeIn(template);
        }

        setObjectColumns(item);

        // A missing OS type becomes a single space so the key still has three parts.
        String key = item.getString("object.type") + "``||``" + item.getString("object.vendor") + "``||``" + (item.containsKey("config.template.os.type") ? item.getString("config.template.os.type") : " ");

        // Counts items per key, e.g. two items with type T, vendor V and OS O give
        // "T``||``V``||``O" -> 2.
        configDeviceByKey.getMap().put(key, configDeviceByKey.getInteger(key, 0) + 1);

      }

      if (!configDeviceByKey.isEmpty()) {

        JsonArray dataPoints = context.getJsonArray("data.points");

        Iterator<Map.Entry<String, Object>> iterator = configDeviceByKey.stream().iterator();

        while (iterator.hasNext()) {

          Map.Entry<String, Object> entry = iterator.next();

          String[] values = entry.getKey().split("``\\|\\|``");

          for (int index = 0; index < dataPoints.size(); index++) {

            String dataPoint = dataPoints.getJsonObject(index).getString("data.point");

            result.getMap().computeIfAbsent(dataPoint, value -> new JsonArray());

            // The "devices" column takes the group count, and every other column takes the key
            // part at the same index. Data points must therefore list type, vendor and OS at
            // positions 0, 1 and 2. For example, [type, vendor, os, devices] with key
            // T``||``V``||``O and count 4 gives the row T, V, O, "4". Columns past the third part
            // are blank.
            String columnValue = dataPoint.equalsIgnoreCase("devices") ? CommonUtil.getString(entry.getValue()) : index < values.length ? values[index] : "";

            if (CommonUtil.isNotNullOrEmpty(columnValue)) {

              result.getJsonArray(dataPoint).add(columnValue);

            } else {

              result.getJsonArray(dataPoint).add("");

            }
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error(e);
    }
  }

  /**
   * Replaces the tag, group and event-processor id arrays with comma-joined tag names, group names
   * and processor IPs. It also sets status from the status cache, or "Unknown" if the object is
   * not cached. A key present with a null or empty array becomes an empty string.
   */
  private void setObjectColumns(JsonObject item) {

    StringBuilder builder = new StringBuilder();

    if (item.containsKey("object.tags")) {

      JsonArray tags = item.getJsonArray("object.tags");

      if (tags != null && !tags.isEmpty()) {

        for (Object tag : tags) {

          if (!builder.isEmpty()) {

            builder.append(",");
          }

          builder.append(TagConfigStore.getStore().getTag(CommonUtil.getLong(tag)));

        }
      }
      item.put("object.tags", builder.toString());

      // Clears the shared builder so the next column starts empty.
      builder.setLength(0);

    }

    if (item.containsKey("object.groups")) {

      JsonArray groups = item.getJsonArray("object.groups");

      if (groups != null && !groups.isEmpty()) {

        for (Object group : groups) {

          if (!builder.isEmpty()) {

            builder.append(",");
          }

          builder.append(GroupConfigStore.getStore().getItem(CommonUtil.getLong(group), false).getString("group.name"));

        }
      }
      item.put("object.groups", builder.toString());

      builder.setLength(0);

    }

    if (item.containsKey("object.event.processors")) {

      JsonArray processors = item.getJsonArray("object.event.processors");

      builder.setLength(0);

      if (processors != null && !processors.isEmpty()) {

        for (Object objectEventProcessor : processors) {

          if (!builder.isEmpty()) {

            builder.append(",");
          }

          builder.append(RemoteEventProcessorConfigStore.getStore().getItem(CommonUtil.getLong(objectEventProcessor)).getString("remote.event.processor.ip"));

        }
      }

      item.put("object.event.processors", builder.toString());

      builder.setLength(0);

    }

    item.put("status", ObjectStatusCacheStore.getStore().existItem(item.getLong("config.object.id")) ? ObjectStatusCacheStore.getStore().getItem(item.getLong("config.object.id")) : "Unknown");
  }

  /**
   * Counts items per column value, taken from the item's field or, when widget is set, from the
   * object's type in the object store. Null or empty values are skipped. E.g. field values
   * "succeeded", "failed", "succeeded" give {"succeeded": 2, "failed": 1}.
   */
  private void buildConfigStats(JsonArray qualifiedItems, JsonObject result, String field, boolean widget) {

    try {
      for (int i = 0; i < qualifiedItems.size(); i++) {

        String column = widget ? ObjectConfigStore.getStore().getItemByObjectId(qualifiedItems.getJsonObject(i).getInteger("config.object")).getString("object.type") : qualifiedItems.getJsonObject(i).getString(field);

        if (CommonUtil.isNotNullOrEmpty(column)) {

          result.put(column, result.getInteger(column, 0) + 1);

        }
      }
    } catch (Exception e) {
      LOGGER.error(e);
    }
  }

  /**
   * Keeps items whose config.management.status is "yes" and that have a config.last.backup.status.
   * If the request has a non-empty filters.data.filter, each of its keys must also be present on
   * the item with an equal string value. Any exception ends the scan and returns the items
   * accepted so far.
   */
  private JsonArray filterItems(JsonArray items, JsonObject context) {

    JsonArray qualifiedItems = new JsonArray();

    try {

      if (items != null && !items.isEmpty()) {

        // A request with filters but no data.filter gives null here, which is treated like no
        // filter.
        JsonObject dataFilter = context.containsKey("filters") ? context.getJsonObject("filters").getJsonObject("data.filter") : new JsonObject();

        Set<String> filterKeys = (dataFilter != null && !dataFilter.isEmpty()) ? dataFilter.getMap().keySet() : null;

        for (int i = 0; i < items.size(); i++) {
          JsonObject item = items.getJsonObject(i);

          if (item != null && item.getString("config.management.status").equals("yes") && item.containsKey("config.last.backup.status")) {

            if (filterKeys != null) {
              if (filterKeys.stream().allMatch(key -> item.containsKey(key) && item.getString(key).equals(CommonUtil.getString(dataFilter.getString(key))))) {
                qualifiedItems.add(item);
              }
            } else {
              qualifiedItems.add(item);
            }
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error(e);
    }

    return qualifiedItems;
  }

}
