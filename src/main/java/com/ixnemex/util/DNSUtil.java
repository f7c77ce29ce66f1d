package com.ixnemex.util;

import com.ixnemex.store.DNSCacheStore;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

// answers the "dns.lookup" (host -> ip) and "dns.reverse.lookup" (ip -> host) requests of DNSCacheStore; a null body means no record
public class DNSUtil extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(DNSUtil.class, "util", "DNS Util");

    @Override
    public void start(final Promise<Void> promise) throws Exception {

        vertx.eventBus().<String>localConsumer("dns.lookup", message -> resolve(message, false)).exceptionHandler(LOGGER::error);

        vertx.eventBus().<String>localConsumer("dns.reverse.lookup", message -> resolve(message, true)).exceptionHandler(LOGGER::error);

        // resolved records are forgotten periodically so that changed records get resolved again
        vertx.setPeriodic(TimeUnit.HOURS.toMillis(MotadataConfigUtil.getDNSCacheFlushTimerHours()), timer -> DNSCacheStore.getStore().clear());

        promise.complete();
    }

    private void resolve(final Message<String> message, final boolean reverse) {

        final var target = message.body();

        vertx.<String>executeBlocking(() -> {

            final var address = InetAddress.getByName(target);

            if (reverse) {

                final var host = address.getCanonicalHostName();

                // the resolver gives back the address itself when no PTR record exists
                return host.equalsIgnoreCase(address.getHostAddress()) ? null : host;
            }

            return address.getHostAddress();

        }, false).onComplete(result -> {

            if (result.succeeded()) {

                if (CommonUtil.debugEnabled()) {
                    LOGGER.debug(String.format("%s of %s resolved to %s", reverse ? "reverse lookup" : "lookup", target, result.result()));
                }

                message.reply(result.result());
            } else {

                LOGGER.warn(String.format("failed to resolve %s, reason: %s", target, result.cause().getMessage()));

                message.fail(-1, result.cause().getMessage());
            }
        });
    }
}
