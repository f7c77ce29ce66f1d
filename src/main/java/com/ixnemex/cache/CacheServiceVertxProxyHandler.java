/*
 * Routes event-bus requests for a CacheService to its methods, choosing the method by the
 * message's "action" header and answering any failure with a ServiceException carrying status 500.
 * Construction and each handled request stamp a nanoTime access time. When the periodic timer
 * runs, checkTimedOut compares that stamp with timeoutSeconds and closes the handler once it has
 * been idle too long. close cancels the timer before the base class shuts down.
 */
package com.ixnemex.cache;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.serviceproxy.HelperUtils;
import io.vertx.serviceproxy.ProxyHandler;
import io.vertx.serviceproxy.ServiceException;
import io.vertx.serviceproxy.ServiceExceptionMessageCodec;

public class CacheServiceVertxProxyHandler extends ProxyHandler {
  /**
   * Seconds, so the default idle timeout is 300 s.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes 

  private final Vertx vertx;
  private final CacheService service;
  private final long timerID;
  private long lastAccessed;
  private final long timeoutSeconds;
  private final boolean includeDebugInfo;

  public CacheServiceVertxProxyHandler(Vertx vertx, CacheService service) {
    this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
  }

  public CacheServiceVertxProxyHandler(Vertx vertx, CacheService service, long timeoutInSecond) {
    this(vertx, service, true, timeoutInSecond);
  }

  public CacheServiceVertxProxyHandler(Vertx vertx, CacheService service, boolean topLevel, long timeoutInSecond) {
    this(vertx, service, true, timeoutInSecond, false);
  }

  public CacheServiceVertxProxyHandler(Vertx vertx, CacheService service, boolean topLevel, long timeoutSeconds, boolean includeDebugInfo) {
    this.vertx = vertx;
    this.service = service;
    this.includeDebugInfo = includeDebugInfo;
    this.timeoutSeconds = timeoutSeconds;
    // Registering a second default codec for the same class raises IllegalStateException. It is
    // swallowed so further handlers can still be built on the same event bus.
    try{
      this.vertx.eventBus().registerDefaultCodec(ServiceException.class,
          new ServiceExceptionMessageCodec());
    } catch(IllegalStateException ex){}
    // The idle timer runs only when a timeout is set (-1 disables it) and the handler is not top
    // level. The delegating constructors always pass true for topLevel.
    if (timeoutSeconds != -1 && !topLevel) {
      // Checks twice per timeout, but at least every 10 s: 300 s gives 150000 ms, which is cut to
      // 10000; 10 s gives 5000.
      long period = timeoutSeconds * 1000 / 2;
      if (period > 10000) {
        period = 10000;
      }
      this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
    } else {
      this.timerID = -1;
    }
    accessed();
  }

  private void checkTimedOut(long id) {
    long now = System.nanoTime();
    // Compares nanoseconds since the last access with the timeout in nanoseconds, e.g. 300 s is
    // 300000000000 ns.
    if (now - lastAccessed > timeoutSeconds * 1000000000) {
      close();
    }
  }

  @Override
  public void close() {
    if (timerID != -1) {
      vertx.cancelTimer(timerID);
    }
    super.close();
  }

  private void accessed() {
    this.lastAccessed = System.nanoTime();
  }

  public void handle(Message<JsonObject> msg) {
    try{
      JsonObject json = msg.body();
      String action = msg.headers().get("action");
      if (action == null) {
        throw new IllegalStateException("action not specified");
      }
      // Stamped only after the action header is known, so a message without one does not keep the
      // handler alive.
      accessed();
      switch (action) {
        case "getCorrelatedMetrics": {
          service.getCorrelatedMetrics((JsonObject)json.getValue("context"), 
            HelperUtils.createHandler(msg, includeDebugInfo));
          break;
        }
        case "getCorrelationWorklogs": {
          service.getCorrelationWorklogs((JsonObject)json.getValue("context"), 
            HelperUtils.createHandler(msg, includeDebugInfo));
          break;
        }
        case "getTrapAcks": {
          service.getTrapAcks(
            HelperUtils.createHandler(msg, includeDebugInfo));
          break;
        }
        default: {
          throw new IllegalStateException("Invalid action: " + action);
        }
      }
    } catch (Throwable t) {
      // The caller gets the error reply first, and the throwable is then rethrown to the event
      // bus.
      if (includeDebugInfo) {
        msg.reply(new ServiceException(500, t.getMessage(), HelperUtils.generateDebugInfo(t)));
      } else {
        msg.reply(new ServiceException(500, t.getMessage()));
      }
      throw t;
    }
  }
}
