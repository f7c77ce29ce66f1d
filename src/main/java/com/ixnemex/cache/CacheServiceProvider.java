/*
 * Starts as a verticle that brings up four cache services and binds each one to a fixed event-bus
 * address on the local node. Each start method creates its service, registers it with a
 * ServiceBinder once the service reports ready, and turns the outcome into a future. The
 * verticle's start promise waits on all four futures together.
 */
package com.ixnemex.cache;

import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.serviceproxy.ServiceBinder;

import java.util.ArrayList;
import java.util.List;

public class CacheServiceProvider extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(CacheServiceProvider.class, "cache", "Cache Service Provider");

    @Override
    public void start(Promise<Void> startPromise) throws Exception {

        // All four starts are begun before any waiting, so none waits for another to finish.
        List<Future<Void>> futures = new ArrayList<>();

        futures.add(startCacheService());

        futures.add(startAvailabilityCacheService());

        futures.add(startConfigCacheService());

        futures.add(startPolicyCacheService());

        // join waits until every future has finished, even after one fails. It then fails the
        // start if any of them failed, so the verticle counts as deployed only when all four
        // succeed.
        Future.join(futures).onComplete(done -> {
            if (done.succeeded()) {
                startPromise.complete();
            } else {

                startPromise.fail(done.cause());

            }
        });
    }

    private Future<Void> startCacheService() {

        Promise<Void> promise = Promise.promise();

        CacheService.create(vertx, done -> {
            if (done.succeeded()) {

                try {

                    ServiceBinder binder = new ServiceBinder(vertx);

                    // registerLocal binds a consumer that only takes messages sent on this node,
                    // so callers on other nodes of a cluster cannot reach cache.service.
                    binder.setAddress("cache.service").registerLocal(CacheService.class, done.result());


                    promise.complete();

                } catch (Exception exception) {

                    LOGGER.error(exception);

                    LOGGER.fatal("failed to start cache service...");

                    // The promise is failed with the exception's cause, while the exception itself
                    // is logged just above.
                    promise.fail(exception.getCause());

                }
            } else {

                // A failed creation is logged and passed on unchanged, so the join in start
                // reports it.
                LOGGER.error(done.cause());

                promise.fail(done.cause());
            }
        });
        return promise.future();
    }

    private Future<Void> startAvailabilityCacheService() {

        Promise<Void> promise = Promise.promise();

        AvailabilityCacheService.create(vertx, done -> {
            if (done.succeeded()) {

                try {

                    ServiceBinder binder = new ServiceBinder(vertx);

                    // The steps match the general cache service, with the service bound at
                    // availability.cache.service.
                    binder.setAddress("availability.cache.service").registerLocal(AvailabilityCacheService.class, done.result());

                    promise.complete();

                } catch (Exception exception) {

                    LOGGER.error(exception);

                    LOGGER.fatal("failed to start availability cache service...");

                    promise.fail(exception.getCause());

                }
            } else {

                LOGGER.error(done.cause());

                promise.fail(done.cause());
            }
        });
        return promise.future();
    }

    private Future<Void> startConfigCacheService() {

        Promise<Void> promise = Promise.promise();

        ConfigCacheService.create(vertx, done -> {
            if (done.succeeded()) {

                try {

                    ServiceBinder binder = new ServiceBinder(vertx);

                    // Bound locally at config.cache.service.
                    binder.setAddress("config.cache.service").registerLocal(ConfigCacheService.class, done.result());

                    promise.complete();

                } catch (Exception exception) {

                    LOGGER.error(exception);

                    LOGGER.fatal("failed to start config cache service...");

                    promise.fail(exception.getCause());

                }
            } else {

                LOGGER.error(done.cause());

                promise.fail(done.cause());
            }
        });
        return promise.future();
    }

    private Future<Void> startPolicyCacheService() {

        Promise<Void> promise = Promise.promise();

        PolicyCacheService.create(vertx, done -> {
            if (done.succeeded()) {

                try {

                    ServiceBinder binder = new ServiceBinder(vertx);

                    // Bound locally at policy.cache.service, with the same failure handling as the
                    // other three start methods.
                    binder.setAddress("policy.cache.service").registerLocal(PolicyCacheService.class, done.result());

                    promise.complete();

                } catch (Exception exception) {

                    LOGGER.error(exception);

                    LOGGER.fatal("failed to start policy cache service...");

                    promise.fail(exception.getCause());

                }
            } else {

                LOGGER.error(done.cause());

                promise.fail(done.cause());
            }
        });
        return promise.future();
    }
}
