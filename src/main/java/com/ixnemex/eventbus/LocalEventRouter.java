/*
 * Deploys a set of child verticles at addresses eventType.1 to eventType.N and forwards each
 * message sent to eventType to one of them, either in round-robin order or by pinning each routing
 * key to the child that holds the fewest keys. For event types listed in CONTEXTS, start first
 * reads the router names saved by an earlier run from the config DB. It saves the current names,
 * then asks children over ".read" for the keys they own, so that each key maps back to the child
 * holding its data. Only after that does it register the routing, write, query, context and resize
 * consumers, so no message is routed before the routes map is rebuilt. The routes map (key to
 * child) and the routers map (child to key count) are shared by every consumer, and stop undeploys
 * each recorded child.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.aiops.AIOpsConstants;
import com.ixnemex.streaming.StreamingEngine;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.ThreadingModel;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class LocalEventRouter extends AbstractVerticle {

  /**
   * Key under which each CONTEXTS entry holds the query that selects its config DB record.
   */
  private static final String PROBE = "probe";
  /**
   * Field of that config DB record that lists the child router addresses deployed by a previous
   * start.
   */
  private static final String DEPLOYED_ROUTERS = "deployed.routers";
  /**
   * One options object is shared by every request, and each call sets its send timeout just before
   * use, so it carries the timeout set by the most recent caller.
   */
  private static final DeliveryOptions DELIVERY_OPTIONS = new DeliveryOptions();
  /**
   * Event types whose key ownership is carried across restarts, each mapped to its config DB
   * collection and probe query; other event types skip redistribution.
   */
  private static final Map<String, JsonObject> CONTEXTS = Map.ofEntries(
          Map.entry("availability.correlation", new JsonObject().put("collection", "correlation").put(PROBE, new JsonObject().put("field", "correlation.type").put("value", AIOpsConstants.CorrelationType.AVAILABILITY.getName()))),
          Map.entry("dependency." + AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName(), new JsonObject().put("collection", "dependency").put(PROBE, new JsonObject().put("field", "dependency.type").put("value", AIOpsConstants.DependencyType.LOCAL_DOMAIN.getName()))),
          Map.entry("dependency." + AIOpsConstants.DependencyType.CROSS_DOMAIN.getName(), new JsonObject().put("collection", "dependency").put(PROBE, new JsonObject().put("field", "dependency.type").put("value", AIOpsConstants.DependencyType.CROSS_DOMAIN.getName())))
  );
  private final Logger logger;
  /**
   * Sticky assignment of a routing key value (or a second-of-day string, or an ".add.context"
   * target) to a child address.
   */
  private final Map<Object, String> routes = new HashMap<>();
  /**
   * Child address to the number of keys assigned to it; the smallest count picks the next child,
   * and its key set is the router list returned by getRouters.
   */
  private final Map<String, Integer> routers = new HashMap<>();
  private final String eventType;
  private final String routingKey;
  private final boolean blocking;
  private final String clazz;
  /**
   * Child address to deployment id, used by ".remove.router" and stop to undeploy.
   */
  private final Map<String, String> deployedRouters = new HashMap<>();
  private final boolean enableStats;
  /**
   * Also the highest child suffix, which round-robin routing and the add and remove consumers rely
   * on.
   */
  private int eventRouters; // total local event routers
  /**
   * Messages routed since the last one-second stats tick.
   */
  private long events = 0;
  private boolean streaming = false;
  /**
   * Stays -1 unless given by the third constructor; routing then uses the message's own routing
   * key field unless this equals the ROUND_ROBIN or DYNAMIC value.
   */
  private int routerType = -1;
  /**
   * Counts ".write" calls and resets on every fifth one.
   */
  private int probes = 0;
  /**
   * Suffix of the child chosen last by round robin, kept in 1 to eventRouters.
   */
  private int assignedRouters = 0;

  public LocalEventRouter(String eventType, String routingKey, int eventRouters, String clazz, boolean blocking) {

    this.eventType = eventType;
    this.routingKey = routingKey;
    // A negative count becomes 1, e.g. -3 gives 1, while 0 is kept and deploys no children.
    this.eventRouters = eventRouters >= 0 ? eventRouters : 1;
    this.clazz = clazz;
    this.logger = new Logger(LocalEventRouter.class, "event-bus", String.format("Local Event Router:(%s)", eventType));
    this.enableStats = false;
    this.blocking = blocking;
  }

  public LocalEventRouter(String eventType, String routingKey, int eventRouters, String clazz, boolean blocking, boolean enableStats) {

    this.eventType = eventType;
    this.routingKey = routingKey;
    this.eventRouters = eventRouters >= 0 ? eventRouters : 1;
    this.clazz = clazz;
    this.blocking = blocking;
    this.enableStats = enableStats;
    this.logger = new Logger(LocalEventRouter.class, "event-bus", String.format("Local Event Router:(%s)", eventType));
  }

  /**
   * routerType must not be null, since its value is read here.
   */
  public LocalEventRouter(String eventType, String routingKey, int eventRouters, String clazz, boolean blocking, boolean enableStats, EventBusConstants.EventRouter routerType) {

    this.eventType = eventType;
    this.routingKey = routingKey;
    this.eventRouters = eventRouters >= 0 ? eventRouters : 1;
    this.clazz = clazz;
    this.enableStats = enableStats;
    this.blocking = blocking;
    this.routerType = routerType.getValue();
    this.logger = new Logger(LocalEventRouter.class, "event-bus", String.format("Local Event Router:(%s)", eventType));
  }

  /**
   * Validates the settings, deploys the children, runs key redistribution where CONTEXTS applies,
   * and completes the promise only after every consumer is registered.
   */
  @Override
  public void start(Promise<Void> promise) throws Exception {

    // Failing here stops this verticle before any child is deployed.
    if (CommonUtil.isNullOrEmpty(this.eventType)) {

      promise.fail("event type is invalid...");

      return;
    }

    if (CommonUtil.isNullOrEmpty(this.routingKey)) {

      promise.fail("routing key is invalid...");

      return;
    }

    if (CommonUtil.isNullOrEmpty(this.clazz)) {

      promise.fail("class name is invalid...");

      return;
    }

    final List<Future<Void>> futures = new ArrayList<>();

    // Numbering starts at 1 so child addresses match the suffixes that round robin and
    // ".add.router" produce.
    for (int i = 1; i <= this.eventRouters; i++) {


      final var router = this.eventType + "." + i;

      // Registered with a zero count before deployment finishes so getRouters already lists it.
      routers.put(router, 0);

      final Promise<Void> future = Promise.promise();
      futures.add(future.future());
      // Blocking children each get their own one-thread worker pool, named after the child, so
      // each child's handlers run off the event loop one at a time.
      if (blocking) {

        // The config gives the child its own address and the config file name derived by
        // EventBusConstants.replace.
        this.vertx.deployVerticle(this.clazz, new DeploymentOptions().setConfig(new JsonObject().put("event.router.config", EventBusConstants.replace(router)).put("event.type", router)).setThreadingModel(ThreadingModel.WORKER).setWorkerPoolSize(1).setWorkerPoolName("wp." + router), deploy -> {

          if (deploy.succeeded()) {

            future.complete();

            // The deployment id is kept for later undeploy.
            this.deployedRouters.put(router, deploy.result());
          } else {

            future.fail(deploy.cause());
          }
        });
      } else {

        this.vertx.deployVerticle(this.clazz, new DeploymentOptions().setConfig(new JsonObject().put("event.router.config", EventBusConstants.replace(router)).put("event.type", router)), deploy -> {

          if (deploy.succeeded()) {

            future.complete();

            this.deployedRouters.put(router, deploy.result());
          } else {

            future.fail(deploy.cause());
          }
        });
      }
    }

    if (this.enableStats) {
      // Every second the rate is published only while streaming is on, but the counter is reset on
      // every tick, so each published rate covers one second.
      this.vertx.setPeriodic(1000L, timer -> {

        if (this.streaming) {
          this.vertx.eventBus().send("streaming.broadcast", new JsonObject().put("streaming.type",StreamingEngine.StreamingType.EVENT_ENGINE_STATS.getName()).put("event.context", new JsonObject().put("event.rate", this.events).put("event.timestamp", DateTimeUtil.currentSeconds()).put("engine.type", this.eventType)));
        }

        this.events = 0l;
      });
    }

    // Any failed child deployment fails start as a whole.
    Future.join(futures).onComplete(handler -> {

      if (handler.succeeded()) {

        final Promise<Void> asyncFuture = Promise.promise();

        if (CONTEXTS.containsKey(this.eventType)) {

          //get existing deployed routers
          Bootstrap.configDBService().getOneByQuery(CONTEXTS.get(this.eventType).getString("collection"), CONTEXTS.get(this.eventType).getJsonObject(PROBE), deploymentQueryHandler -> {
            try {

              final ArrayList<String> oldRouters = new ArrayList<>();

              // obtaining old routers
              if (deploymentQueryHandler.succeeded() && deploymentQueryHandler.result().containsKey(DEPLOYED_ROUTERS)) {

                // Addresses deployed by the previous run.
                deploymentQueryHandler.result().getJsonArray(DEPLOYED_ROUTERS).forEach(items -> oldRouters.add(CommonUtil.getString(items)));

                this.logger.info(String.format("handler result : %s ", deploymentQueryHandler.result()));

              } else {

                this.logger.info(String.format("failed to get result for %s , reason : %s ", this.eventType, deploymentQueryHandler.cause()));
              }

              // new routers
              final List<String> newRouters = getRouters(this.eventType);

              // updating new routers

              this.logger.info(String.format("new router %s ", newRouters));
              this.logger.info(String.format("old router %s ", oldRouters));

              // The stored list is overwritten with the current names; the update callback only
              // logs, and startup does not wait for it.
              Bootstrap.configDBService().update(CONTEXTS.get(this.eventType).getString("collection"), CONTEXTS.get(this.eventType).getJsonObject(PROBE), new JsonObject().put(DEPLOYED_ROUTERS, newRouters), "admin", "127.0.0.1", update -> {

                this.logger.info(String.format("new deployed routers %s updated successfully in collection %s", newRouters.toString(), CONTEXTS.get(this.eventType).getString("collection")));
              });

              // An empty list (no record, or a failed query) skips redistribution and only creates
              // config files.
              if (!oldRouters.isEmpty()) {

                final List<Future<JsonObject>> promises = new ArrayList<>();

                // Redistributing hashes

                final Iterator<String> iterator = oldRouters.iterator();

                final var previousRouters = oldRouters.size();

                // When children were added since the last run, the new ones get empty config
                // files.
                if (newRouters.size() > previousRouters) {
                  for (final var router : newRouters) {

                    if (!oldRouters.contains(router)) {

                      save(router);
                    }
                  }
                }

                // Each surviving child is asked for its own keys, which are mapped back to it;
                // removing it from oldRouters leaves only children that no longer exist.
                while (iterator.hasNext()) {

                  final String router = CommonUtil.getString(iterator.next());

                  if (newRouters.contains(router)) {
                    iterator.remove();

                    final Promise<JsonObject> future = Promise.promise();
                    promises.add(future.future());
                    this.vertx.eventBus().request(router + ".read", new JsonObject().put("event.type", router), reply -> {
                      if (reply.succeeded()) {
                        process(future, (JsonArray) reply.result().body(), router);
                      } else {
                        future.fail(reply.cause());
                      }
                    });
                  }
                }

                // Children that no longer exist are spread over the current ones in turn, e.g. old
                // 1..4 and new 1..2 give 3 to the first listed and 4 to the second; the current
                // child reads the old child's data and takes its keys.
                if (!oldRouters.isEmpty()) {
                  int index = 0;

                  for (final var router : oldRouters) {

                    if (index >= newRouters.size()) {

                      index = 0;
                    }

                    final var newRouter = newRouters.get(index);

                    index++;

                    final Promise<JsonObject> future = Promise.promise();
                    promises.add(future.future());

                    this.vertx.eventBus().request(newRouter + ".read", new JsonObject().put("event.type", router), reply -> {

                      if (reply.failed()) {

                        future.fail(reply.cause());

                        return;
                      }

                      process(future, (JsonArray) reply.result().body(), newRouter);


                      // Once the old child's data has been taken over, its config file is deleted.
                      var file = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + EventBusConstants.replace(router);

                      if (this.vertx.fileSystem().existsBlocking(file)) {

                        this.vertx.fileSystem().deleteBlocking(file);

                        this.logger.info(String.format("file deleted : %s after read from router : %s ", file, newRouter + ".read"));
                      }

                    });
                  }
                }

                // Join waits for every read, and startup continues even when some reads failed.
                Future.join(promises).onComplete(future -> {

                  asyncFuture.complete();
                });
              } else {

                // With no previous list, every current child gets an empty config file if it has
                // none.
                getRouters(this.eventType).forEach(this::save);

                asyncFuture.complete();
              }
            } catch (Exception exception) {

              this.logger.error(exception);

              // tryComplete lets startup continue after an error without completing the promise a
              // second time.
              asyncFuture.tryComplete();
            }
          });
        } else {

          asyncFuture.complete();
        }

        // The outcome of redistribution is ignored; the consumers are registered in either case.
        asyncFuture.future().onComplete(response -> {

          this.vertx.eventBus().localConsumer(this.eventType, message -> {

            try {

              // Messages with no body, or with no value under the routing key, are dropped without
              // a reply.
              if (message.body() != null) {
                final var data = ((JsonObject) message.body()).getMap();

                if (data.get(this.routingKey) != null) {

                  String route = "";

                  // Round robin increments and then wraps, so with three children the order is 1,
                  // 2, 3, 1, and routes is not used.
                  if (this.routerType == EventBusConstants.EventRouter.ROUND_ROBIN.getValue()) {

                    if (this.assignedRouters >= this.eventRouters) {

                      this.assignedRouters = 0;
                    }

                    this.assignedRouters++;

                    route = this.eventType + "." + this.assignedRouters;
                  } else {

                    // dynamic routing keys on the second of the day
                    final Object key = this.routerType == EventBusConstants.EventRouter.DYNAMIC.getValue() ? CommonUtil.getString(CommonUtil.getInteger(CommonUtil.getLong(data.containsKey("event.timestamp") ? data.get("event.timestamp") : data.get("event.received.time")) % (60 * 60 * 24))) : data.get(this.routingKey);

                    route = this.routes.get(key);

                    // The first time a key is seen it goes to the child with the fewest keys, and
                    // that child's count is raised; with one child it goes straight to
                    // eventType.1.
                    if (route == null) {

                      route = this.eventRouters > 1 ? this.routers.entrySet().stream().min(Map.Entry.comparingByValue()).get().getKey() : this.eventType + "." + this.eventRouters;

                      this.routes.put(key, route);

                      this.routers.put(route, this.routers.get(route) + 1);
                    }
                  }

                  // When ".reply" is yes the message is forwarded as a request with a timeout of
                  // request.timeout seconds if positive, otherwise five minutes, and the child's
                  // reply or failure (code -1) is passed back.
                  if (data.containsKey(".reply") && CommonUtil.getString(data.get(".reply")).equalsIgnoreCase("yes")) {

                    this.vertx.eventBus().request(route, new JsonObject(data), data.containsKey("request.timeout") && CommonUtil.getLong(data.get("request.timeout")) > 0 ? DELIVERY_OPTIONS.setSendTimeout(TimeUnit.SECONDS.toMillis(CommonUtil.getLong(data.get("request.timeout")))) : DELIVERY_OPTIONS.setSendTimeout(TimeUnit.MINUTES.toMillis(5)), reply -> {

                              if (reply.succeeded()) {
                                message.reply(reply.result().body());
                              } else {
                                message.fail(-1, reply.cause().getMessage());
                              }
                            }
                    );
                  } else {
                    // Otherwise the body is sent on with no reply.
                    this.vertx.eventBus().send(route, message.body());
                  }

                  // Only routed messages are counted.
                  if (this.enableStats) {
                    this.events = this.events + 1;
                  }
                }
              }
            } catch (Exception exception) {

              this.logger.error(exception);
            }
          }).exceptionHandler(this.logger::error);

          // Forwards a write to every child with a five-minute timeout and replies with an empty
          // string once all have answered or failed.
          this.vertx.eventBus().localConsumer(this.eventType + ".write", message -> {

            final ArrayList<Future<JsonObject>> promises = new ArrayList<>();

            this.probes++;

            boolean probe = false;

            if (this.probes == 5) {

              probe = true;

              this.probes = 0;
            }

            for (final var route : getRouters(this.eventType)) {

              final Promise<JsonObject> future = Promise.promise();
              promises.add(future.future());

              this.vertx.eventBus().request(route + ".write", null, DELIVERY_OPTIONS.setSendTimeout(TimeUnit.MINUTES.toMillis(5)), reply -> {

                future.complete();
              });
            }

            Future.join(promises).onComplete(complete -> message.reply(""));
          }).exceptionHandler(this.logger::error);

          // Pins a target key to the given engine.type address without changing the key counts in
          // routers.
          this.vertx.eventBus().localConsumer(this.eventType + ".add.context", message -> {

            final var data = (JsonObject) message.body();

            if (data.containsKey("target") && CommonUtil.isNotNullOrEmpty(data.getString("engine.type"))) {

              this.routes.put(data.getValue("target"), data.getString("engine.type"));

            }
          }).exceptionHandler(this.logger::error);

          // A bulk query merges the arrays returned by every child, and children that fail add
          // nothing; a single query goes only to the child already mapped to its key.
          this.vertx.eventBus().localConsumer(this.eventType + ".query", message -> {

            if (message.body() != null) {

              final JsonObject query = (JsonObject) message.body();

              if (!query.isEmpty()) {

                if (query.containsKey("bulk.query") && query.getString("bulk.query").equalsIgnoreCase("yes")) {

                  final ArrayList<Future<Void>> promises = new ArrayList<>();

                  final var data = new JsonArray();

                  for (final var route : getRouters(this.eventType)) {

                    final Promise<Void> future = Promise.promise();
                    promises.add(future.future());
                    this.vertx.eventBus().request(route + ".query", query, reply -> {

                      if (reply.succeeded()) {
                        data.addAll((JsonArray) reply.result().body());
                      }

                      future.complete();
                    });
                  }

                  Future.join(promises).onComplete(complete -> message.reply(data));

                } else {

                  final Object key = query.getValue(this.routingKey);

                  if (key != null) {

                    final String route = this.routes.get(key);

                    if (route != null) {

                      this.vertx.eventBus().request(route + ".query", query, reply -> {
                        if (reply.succeeded()) {
                          message.reply(reply.result().body());
                        } else {
                          message.fail(-1, reply.cause().getMessage());
                        }
                      });
                    } else {

                      // Keys never routed or pinned have no child, so the query fails.
                      message.fail(-1, String.format("invalid routing value %s for %s", query.getValue(this.routingKey), this.eventType));
                    }
                  } else {

                    message.fail(-1, String.format("invalid query for %s", this.eventType));
                  }
                }
              } else {

                message.fail(-1, String.format("invalid query for %s", this.eventType));
              }
            } else {

              message.fail(-1, String.format("invalid query for %s", this.eventType));
            }
          }).exceptionHandler(this.logger::error);
          // Deploys the next-numbered child with default options and counts it in routers only if
          // deployment succeeds; eventRouters is raised before deployment.
          this.vertx.eventBus().localConsumer(this.eventType + ".add.router", message -> {

            this.eventRouters++;

            final var router = this.eventType + "." + this.eventRouters;
            this.vertx.deployVerticle(this.clazz, new DeploymentOptions().setConfig(new JsonObject().put("event.router.config", EventBusConstants.replace(router)).put("event.type", router)), deploy -> {

              if (deploy.succeeded()) {

                this.deployedRouters.put(router, deploy.result());

                this.routers.put(router, 0);

                message.reply(router);
              } else {

                message.fail(-1, deploy.cause().getMessage());
              }
            });
          }).exceptionHandler(this.logger::error);

          // Removes the highest-numbered child, since suffixes run from 1 up to eventRouters.
          this.vertx.eventBus().localConsumer(this.eventType + ".remove.router", message -> {

            final var router = this.eventType + "." + this.eventRouters;
            this.eventRouters--;

            this.routers.remove(router);

            // Keys that pointed to the removed child are dropped, so each is assigned to a new
            // child the next time it is seen.
            this.routes.entrySet().removeIf(next -> router.equalsIgnoreCase(next.getValue()));

            this.vertx.undeploy(this.deployedRouters.remove(router), deploy -> {

              if (deploy.succeeded()) {

                message.reply(router);
              } else {

                message.fail(-1, deploy.cause().getMessage());
              }
            });
          }).exceptionHandler(this.logger::error);

          // Turns stats streaming on or off for the one-second timer; valueOf throws on an unknown
          // notification type.
          this.vertx.eventBus().localConsumer("change.notification", message -> {

            final var data = (JsonObject) message.body();

            switch (EventBusConstants.ChangeNotificationType.valueOf(data.getString("change.notification.type"))) {

              case START_EVENT_STAT_STREAMING -> this.streaming = true;

              case STOP_EVENT_STAT_STREAMING -> this.streaming = false;
            }
          }).exceptionHandler(this.logger::error);

          promise.complete();
        });
      } else {

        promise.fail(handler.cause());
      }
    });
  }

  /**
   * Creates an empty config file for the child if none exists; errors are logged, not thrown.
   */
  private void save(String router) {

    try {

      final var file = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config" + GlobalConstants.PATH_SEPARATOR + EventBusConstants.replace(router);

      if (!this.vertx.fileSystem().existsBlocking(file)) {
        this.vertx.fileSystem().createFileBlocking(file);

        this.vertx.fileSystem().writeFileBlocking(file, Buffer.buffer("".getBytes()));
        this.logger.info(String.format("file created and written empty : %s ", file));
      }
    } catch (Exception exception) {
      this.logger.error(exception);
    }
  }

  /**
   * Completes the read and maps each returned key to the given child, replacing any earlier
   * mapping; the key counts in routers stay unchanged.
   */
  private void process(Promise<JsonObject> future, JsonArray response, String router) {

    future.complete();

    for (final var object : response) {

      this.routes.put(object, router);
    }
  }

  /**
   * Prefix match on the routers keys; the order follows the HashMap and is not fixed.
   */
  private List<String> getRouters(String internalEventType) {

    return this.routers.keySet().stream().filter(router -> router.startsWith(internalEventType)).collect(Collectors.toList());
  }

  /**
   * Undeploys every recorded child and completes once all attempts finish, whether or not they
   * succeeded.
   */
  @Override
  public void stop(Promise<Void> promise) throws Exception {

    try {

      final List<Future<Void>> futures = new ArrayList<>();

      // un-deploying deployed child verticles
      for (final String deploymentId : this.deployedRouters.values()) {

        final Promise<Void> future = Promise.promise();

        futures.add(future.future());

        this.vertx.undeploy(deploymentId, undeployment -> future.complete());
      }

      Future.join(futures).onComplete(stop -> promise.complete());

    } catch (Exception exception) {

      this.logger.error(exception);

      if (!promise.future().isComplete()) {

        promise.fail(exception);
      }
    }
  }
}
