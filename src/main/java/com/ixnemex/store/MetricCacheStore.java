/*
 * Holds the in-memory runtime state of the metric polling scheduler. The state covers seconds
 * remaining until each metric's next poll, requests queued per metric id, requests kept after
 * deletion, latencies, health marks and the last poll timestamps. A periodic caller passes elapsed
 * seconds to updateMetricInterval, which collects the metrics due for polling and resets their
 * countdown from MetricConfigStore. queue and dequeue keep at most one pending request per metric
 * id. deleteMetric moves a pending request into the deleted map, where getDeletedMetric can take
 * it once.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricCacheStore extends AbstractCacheStore {

  private static final Logger LOGGER = new Logger(MetricCacheStore.class, "store", "Metric Cache Store");

  private static final MetricCacheStore STORE = new MetricCacheStore();

  /**
   * Metric id mapped to the seconds left before its next poll.
   */
  private final Map<Long, Integer> metrics = new ConcurrentHashMap<>();

  /**
   * At most one pending request per metric id.
   */
  private final Map<Long, JsonObject> queuedMetrics = new ConcurrentHashMap<>();

  private final Map<Long, Long> unhealthyMetrics = new ConcurrentHashMap<>();

  /**
   * Requests that were still queued when their metric was deleted.
   */
  private final Map<Long, JsonObject> deletedMetrics = new ConcurrentHashMap<>();

  private final Map<Long, Integer> latencies = new ConcurrentHashMap<>();

  private final Map<Long, JsonObject> pollingTimestamps = new ConcurrentHashMap<>();

  private MetricCacheStore() {

  }

  public static MetricCacheStore getStore() {

    return STORE;
  }

  public void addMetric(long metric, int interval) {

    this.metrics.put(metric, interval);

  }

  /**
   * Subtracts the elapsed seconds in value from each countdown and appends the ids that fall due
   * to the caller's list; for example, 30 left with value 10 becomes 20, while 5 left becomes -5
   * and is due.
   */
  public void updateMetricInterval(int value, List<Long> metrics) {

    Iterator<Map.Entry<Long, Integer>> iterator = this.metrics.entrySet().iterator();

    try {

      while (iterator.hasNext()) {

        Map.Entry<Long, Integer> metric = iterator.next();

        if (CommonUtil.debugEnabled())
          LOGGER.debug(String.format("metric %s has remaining seconds %s to be polled...", metric.getKey(), metric.getValue()));

        int interval = metric.getValue() - value;

        if (interval <= 0) {

          JsonObject context = MetricConfigStore.getStore().getItem(metric.getKey());

          // A due metric that still has configuration restarts from its polling time; a metric
          // that no longer has configuration is dropped from the schedule.
          if (context != null && !context.isEmpty()) {

            metric.setValue(context.getInteger("metric.polling.time"));

            metrics.add(metric.getKey());

          } else {
            LOGGER.info(String.format("metric %s removed ...", metric.getKey()));

            // The entry is removed through the iterator, which ConcurrentHashMap supports while
            // iterating.
            iterator.remove();
          }

        } else {

          metric.setValue(interval);

        }
      }

      if (!metrics.isEmpty() && CommonUtil.debugEnabled())
        LOGGER.debug(String.format("qualified metrics to be polled: %s", metrics));

    } catch (Exception exception) {

      LOGGER.error(exception);

    }
  }

  /**
   * Returns the sentinel from CommonUtil.getLong(-1) when the request is newly queued, or the
   * event.id of the request already pending for that metric, which is left in place.
   */
  public long queue(JsonObject request) {

    long eventId = CommonUtil.getLong(-1);

    Long id = request.getLong("id");

    if (!queuedMetrics.containsKey(id)) {

      queuedMetrics.put(id, request);
    } else {

      eventId = queuedMetrics.get(id).getLong("event.id");
    }

    return eventId;
  }

  public boolean queuedMetric(long id) {

    return queuedMetrics.containsKey(id);
  }

  public boolean existMetric(long id) {

    return metrics.containsKey(id);
  }

  public JsonObject dequeue(long id) {

    return queuedMetrics.remove(id);
  }

  public JsonObject getDeletedMetric(long id) {

    // Reading removes the entry, so each deleted request can be taken only once.
    return deletedMetrics.remove(id);
  }

  public int getQueuedMetrics() {

    return queuedMetrics.size();
  }

  /**
   * A pending request is moved to the deleted map rather than dropped, and the polling schedule
   * entry is removed only in the APP bootstrap.
   */
  public void deleteMetric(long metricId) {

    if (queuedMetrics.containsKey(metricId)) {

      this.deletedMetrics.put(metricId, queuedMetrics.remove(metricId));
    }

    latencies.remove(metricId);

    unhealthyMetrics.remove(metricId);

    if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) {

      metrics.remove(metricId);
    }
  }

  /**
   * update metric polling time stamp in cache.
   *
   * @param id - metric id.
   * @param metric  - metric unique key.
   * @param timestamp - timestamp.
   */
  public void updateMetricPollTimestamp(final long id, final String metric, final long timestamp) {

    // Each metric id gets one JSON object holding a timestamp per metric key, plus
    // event.timestamp, which always holds the latest one written.
    pollingTimestamps.computeIfAbsent(id, value -> new JsonObject()).put(metric, timestamp).put("event.timestamp", timestamp);
  }

  /**
   * get metric last polling timestamps.
   *
   * @param id - metric id.
   *
   * @return copy of the timestamps, or an empty object.
   */
  public JsonObject getMetricPollTimestamps(final long id) {

    // Returns a copy so callers cannot change the cached timestamps, and an empty object for ids
    // that were never polled.
    return pollingTimestamps.containsKey(id) ? pollingTimestamps.get(id).copy() : new JsonObject();
  }
}
