package com.ixnemex.util;

import com.ixnemex.TestApp;
import com.ixnemex.store.DNSCacheStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DNSUtilTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    // DNSCacheStore (discovery of host names) asks DNSUtil for what it has not cached
    @Test
    void answersTheLookupsOfTheDNSCacheStore() throws Exception {

        final var store = DNSCacheStore.getStore();

        store.clear();

        assertEquals("localhost", store.reverseLookup("127.0.0.1").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS));

        store.clear();

        assertEquals("127.0.0.1", store.lookup("localhost").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS));
    }
}
