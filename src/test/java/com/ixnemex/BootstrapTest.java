package com.ixnemex;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;

import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BootstrapTest {

    // a node started before its APP may take two config.init at once: the second start of each engine finds the first
    // one's deployment (a second EventSubscriber would fail to bind its port and abort the boot)
    @Test
    void engineStartedTwiceAtOnceIsDeployedOnce() throws Exception {

        final var starts = new AtomicInteger();

        final var engines = new AbstractVerticle[2];

        for (var index = 0; index < engines.length; index++) {

            engines[index] = new AbstractVerticle() {

                @Override
                public void start(final Promise<Void> promise) {

                    starts.incrementAndGet();

                    vertx.setTimer(200, timer -> promise.complete());
                }
            };
        }

        Future.all(Bootstrap.startWorkerEngine(engines[0], "Twice Started Engine", null), Bootstrap.startWorkerEngine(engines[1], "Twice Started Engine", null))
                .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

        assertEquals(1, starts.get());

        Bootstrap.undeployVerticle("Twice Started Engine").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }
}
