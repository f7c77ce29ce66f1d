package com.ixnemex.compliance;

import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.serviceproxy.ServiceBinder;

public class ComplianceDBServiceProvider extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(ComplianceDBServiceProvider.class, "compliance", "Compliance DB Service Provider");

    @Override
    public void start(final Promise<Void> startPromise) throws Exception {

        ComplianceDBService.execute(vertx, done -> {
            if (done.succeeded()) {

                try {

                    new ServiceBinder(vertx).setAddress("compliance.db.service").registerLocal(ComplianceDBService.class, done.result());

                    startPromise.complete();

                } catch (Exception exception) {

                    LOGGER.error(exception);

                    LOGGER.fatal("failed to start compliance db service...");

                    startPromise.fail(exception);
                }
            } else {

                LOGGER.error(done.cause());

                startPromise.fail(done.cause());
            }
        });
    }
}
