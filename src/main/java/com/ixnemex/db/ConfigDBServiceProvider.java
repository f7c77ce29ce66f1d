package com.ixnemex.db;

import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.serviceproxy.ServiceBinder;

public class ConfigDBServiceProvider extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(ConfigDBServiceProvider.class, "db", "Config DB Service Provider");

    private ConfigDBService configDBService;

    @Override
    public void start(final Promise<Void> startPromise) throws Exception {

        ConfigDBService.create(vertx, done -> {
            if (done.succeeded()) {

                try {

                    configDBService = done.result();

                    new ServiceBinder(vertx).setAddress("config.db.service").registerLocal(ConfigDBService.class, configDBService);

                    startPromise.complete();

                } catch (Exception exception) {

                    LOGGER.error(exception);

                    LOGGER.fatal("failed to start config db service...");

                    startPromise.fail(exception);
                }
            } else {

                LOGGER.error(done.cause());

                startPromise.fail(done.cause());
            }
        });
    }

    // the service consumer goes away with this verticle, so the store is committed and closed here
    @Override
    public void stop(final Promise<Void> stopPromise) throws Exception {

        if (configDBService != null) {

            configDBService.close(result -> stopPromise.complete());

        } else {

            stopPromise.complete();
        }
    }
}
