/*
 * Keeps UI sessions supplied with live object and instance status over the event bus. A query
 * registers a session, answers with a full snapshot from the status cache and opens an empty
 * buffer for it. Each later status change is written into every open buffer, and a ping from a
 * session drains its buffer as one grouped update. Query and ping times are recorded per session
 * so that a periodic sweep can drop sessions that go quiet. Both maps are touched only from this
 * verticle's handlers and timer, which Vert.x runs one at a time on its context.
 */
package com.ixnemex.nms;

import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ObjectStatusChangeEventProcessor extends AbstractVerticle {

	private static final Logger LOGGER = new Logger(ObjectStatusChangeEventProcessor.class, "nms", "Object Status Change Event Processor");

	/**
	 * Pending changes per session, keyed by status key, so only the latest change for each key is
	 * kept until the next ping.
	 */
	private final Map<String, JsonObject> eventsBySessionId = new HashMap<>();

	/**
	 * Last query or ping time per session, in epoch milliseconds, which the sweep reads.
	 */
	private final Map<String, Long> ticksBySessionId = new HashMap<>();

	@Override
	public void start(Promise<Void> promise) throws Exception {

		vertx.eventBus().localConsumer("object.status.query", message -> {
			
			JsonObject event = (JsonObject)message.body();
			
			try {
				
				String sessionId = event.getString("session-id");
				
				ticksBySessionId.put(sessionId, System.currentTimeMillis());
				// The snapshot built below already holds the current state, so any changes
				// buffered earlier are discarded.
				eventsBySessionId.put(sessionId, new JsonObject());
				
				JsonObject response = new JsonObject().put("object.status", JsonObject.mapFrom(ObjectStatusCacheStore.getStore().getItems())).put("instance.status", new JsonObject());

				for (var entry : ObjectStatusCacheStore.getStore().getInstanceItems().entrySet()) {
					for (var valueEntry : entry.getValue().entrySet()) {

						// Keys must have the form "type~name", and a key without "~" throws, so
						// the error handler logs it and no reply is sent. For entry "42" and key
						// "vm~web01", the reply key is "42``||``web01".
						var tokens = valueEntry.getKey().split("~");
						if (tokens[0].toLowerCase().contains("vm") || tokens[0].toLowerCase().contains("system.process") || tokens[0].toLowerCase().contains("access.point") || tokens[0].toLowerCase().contains("system.service")) {
							response.getJsonObject("instance.status").mergeIn(new JsonObject().put(entry.getKey() + "``||``" + tokens[1], valueEntry.getValue()));
						}
					}
				}
				EventBusConstants.publish(sessionId, "object.status.query", response);
			}
			catch (Exception exception) {
				LOGGER.error(exception);
			}
		});

		vertx.eventBus().localConsumer("object.status.change", message -> {

			JsonObject event = (JsonObject)message.body();
			
			if (CommonUtil.traceEnabled()) {
				LOGGER.trace(event.encode());
			}
			try {
				
				eventsBySessionId.forEach((key, value) -> {
					value.put(event.getString("status.key"), new JsonObject().put(event.getString("status.key"), event.getString("status")).put("status.type", event.getString("status.type")));
				});
			}
			catch (Exception exception) {
				LOGGER.error(exception);
			}
		});

		vertx.eventBus().localConsumer("user.ping", message -> {

			JsonObject event = (JsonObject)message.body();

			try {
				String sessionId = event.getString("session-id");
				
				ticksBySessionId.put(sessionId, System.currentTimeMillis());
				
				// Re-creates the buffer for a session that the sweep has already evicted.
				eventsBySessionId.computeIfAbsent(sessionId, value -> new JsonObject());

				if (!eventsBySessionId.get(sessionId).isEmpty()) {
					
					Iterator<Map.Entry<String, Object>> iterator = eventsBySessionId.get(sessionId).iterator();
					
					JsonObject response = new JsonObject();
					
					while (iterator.hasNext()) {
						
						JsonObject status = JsonObject.mapFrom(iterator.next().getValue());

						// Entries are grouped under their status type, so
						// {"k1":{"k1":"Up","status.type":"monitor"}} becomes
						// {"monitor":{"k1":"Up"}}, and entries with no type are skipped.
						var statusType = CommonUtil.getString(status.remove("status.type"));

						if (statusType != null) {

							if (response.containsKey(statusType)) {
								response.getJsonObject(statusType).mergeIn(status);
							}
							else {
								response.put(statusType, new JsonObject().mergeIn(status));
							}
						}
					}
					EventBusConstants.publish(sessionId, "object.status.query", response);
					
					// The buffer is cleared after publishing so that the next ping sends only
					// newer changes.
					eventsBySessionId.get(sessionId).clear();
				}
			}
			catch (Exception exception) {
				LOGGER.error(exception);
			}
		});
		// The sweep runs at the interval of the configured UI session timeout, but it evicts
		// sessions after a fixed five-minute idle limit.
		vertx.setPeriodic(TimeUnit.MINUTES.toMillis(MotadataConfigUtil.getUISessionTimeoutMinutes()), timer -> {

			Iterator<Map.Entry<String, Long>> iterator = ticksBySessionId.entrySet().iterator();

			while (iterator.hasNext()) {
				
				Map.Entry<String, Long> entry = iterator.next();

				if (entry.getValue() < (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5))) {
					if (CommonUtil.debugEnabled()) LOGGER.debug("removing " + entry.getKey());
					
					eventsBySessionId.remove(entry.getKey());
					// Removing through the iterator avoids a ConcurrentModificationException.
					iterator.remove();
				
				}
			}
		});

		promise.complete();

	}
}
