/*
 * Serves HTTP queries about monitored objects and visualizations, with every route registered on
 * the router passed to init. The object endpoints answer at once from in-memory config and cache
 * stores, and the user-aware ones narrow results to the caller's groups. The three visualization
 * endpoints check or look up the request, then send it on the event bus to "visualization.query".
 * They turn the asynchronous reply into a 200, 500, 408, 400 or 404 response. Each handler writes
 * its own answer through send, and the try-guarded handlers pass any exception to
 * APIUtil.sendResponse.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.GroupConfigStore;
import com.ixnemex.store.MetricCacheStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPolicyCacheStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ObjectStatusCacheStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.store.WidgetConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.List;

public class Query extends AbstractAPI {

	/**
	 * Shared by every handler here and also handed to the base class, so all logging from this API
	 * goes through one logger.
	 */
	private static final Logger LOGGER = new Logger(Query.class, "api", "Query API");

	public Query() {

		// Unlike Rebranding, no config store is given to the base class, and init below does not
		// call super.init, so only the routes it adds itself are served.
		super("query", null, LOGGER);
	}

	@Override
	public void init(final Router router) {

		// A failure while registering is logged and swallowed, so routes added before it stay live
		// and the later ones are never added.
		try {

			router.get("/visualization/:id").handler(this::executeVisualizationQuery);

			router.post("/metric/histogram").handler(this::executeHistogramQuery);

			router.post("/metric/aggregations").handler(this::executeAggregationQuery);

			router.get("/objects").handler(this::getObjects);

			router.get("/objects/:id/status").handler(this::getObjectStatus);

			router.get("/objects/:id/poll-info").handler(this::getPollInfo);

			router.get("/objects/:id/instances").handler(this::getInstances);

			router.get("/objects/:id/group").handler(this::getObjectsByGroup);

			// These literal two-segment paths cannot clash with the ":id" routes above, which all
			// need a third segment after the id.
			router.get("/objects/status").handler(this::getObjectsByStatus);

			router.get("/objects/severity").handler(this::getObjectsBySeverity);

		} catch (final Exception exception) {

			LOGGER.error(exception);
		}
	}

	/**
	 * Lists the objects visible to the calling user, found through the user record keyed by the
	 * principal's "id". An optional "filter" query parameter holds JSON with "key" and "value".
	 * For example, filter={"key":"k","value":["a","b"]} passes "k" and ["a","b"] to
	 * getItemsByGroups together with the user's groups. A "value" that is not a JSON array makes
	 * getJsonArray throw, and an unparsable filter throws while decoding, so both end in the catch
	 * block.
	 */
	private void getObjects(final RoutingContext routingContext) {

		try {

			final var user = UserConfigStore.getStore().getItem(routingContext.user().principal().getLong("id").longValue());

			// The account with DEFAULT_ID gets every group id from GroupConfigStore in place of
			// its own membership, so it sees objects of all groups.
			if (user.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {

				user.put("user.groups", GroupConfigStore.getStore().flatItems("id"));
			}

			if (routingContext.request().params().contains("filter")) {

				final var requestParameters = JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter")));

				// A decoded filter that yields no object gets the same 400 MD022 answer as a
				// filter lacking "key" or "value".
				if (requestParameters != null) {

					if (requestParameters.containsKey("key") && requestParameters.containsKey("value")) {

						send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", ObjectConfigStore.getStore().getItems(ObjectConfigStore.getStore().getItemsByGroups(user.getJsonArray("user.groups"), requestParameters.getString("key"), requestParameters.getJsonArray("value")))));
					} else {

						send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", "Connection failure: Invalid input parameters"));
					}
				} else {

					send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", "Connection failure: Invalid input parameters"));
				}
			} else {

				// With no filter, the selection is made by the user's groups alone, and getItems
				// expands it into the returned items.
				send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", ObjectConfigStore.getStore().getItems(ObjectConfigStore.getStore().getItemsByGroups(user.getJsonArray("user.groups")))));
			}
		} catch (final Exception exception) {

			APIUtil.sendResponse(exception, routingContext);
		}
	}

	/**
	 * Returns id and "object.name" pairs for the objects of group ":id", but only when that group
	 * is among the caller's groups. Otherwise the answer is still 200 with an empty result, not an
	 * error. For example, with user groups [3,7], id 7 lists group 7's objects, while id 5 returns
	 * [].
	 */
	private void getObjectsByGroup(final RoutingContext routingContext) {
		try {
			final var user = UserConfigStore.getStore().getItem(routingContext.user().principal().getLong("id").longValue());

			if (user.getLong("id").equals(GlobalConstants.DEFAULT_ID)) {

				user.put("user.groups", GroupConfigStore.getStore().flatItems("id"));
			}

			final long groupId = CommonUtil.getLong(routingContext.request().getParam("id"));

			// Each group entry is converted with CommonUtil.getLong before the primitive
			// comparison, so the match does not depend on how the id is boxed in the array.
			final JsonArray items = user.getJsonArray("user.groups").stream().anyMatch(group -> CommonUtil.getLong(group) == groupId) ? ObjectConfigStore.getStore().getItemsByGroup(groupId) : new JsonArray();

			final JsonArray objects = new JsonArray();

			for (int index = 0; index < items.size(); index++) {

				// Entries returned by getItemsByGroup are treated as object ids, and each name is
				// looked up separately by id.
				final long id = CommonUtil.getLong(items.getValue(index));

				objects.add(new JsonObject().put("id", id).put("object.name", ObjectConfigStore.getStore().getObjectName(id)));
			}

			send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("result", objects));
		} catch (final Exception exception) {
			APIUtil.sendResponse(exception, routingContext);
		}
	}

	/**
	 * Requires a "severity" query parameter, whose value goes to the cache store unchecked.
	 * Without it the answer is 400 MD022. There is no try block, so an exception from the store is
	 * not turned into a response here.
	 */
	private void getObjectsBySeverity(final RoutingContext routingContext) {

		if (!routingContext.queryParams().isEmpty() && routingContext.queryParams().contains("severity")) {

			send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("result", MetricPolicyCacheStore.getStore().getItemsBySeverity(routingContext.queryParams().get("severity"))));
		} else {

			send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error.code", "MD022").put("message", String.format("Missing information: %s is a required field", "severity")));
		}
	}

	/**
	 * Same shape as the severity lookup: a "status" query parameter is required, and its value is
	 * passed straight to ObjectStatusCacheStore.
	 */
	private void getObjectsByStatus(final RoutingContext routingContext) {

		if (!routingContext.queryParams().isEmpty() && routingContext.queryParams().contains("status")) {

			send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("result", ObjectStatusCacheStore.getStore().getItemsByStatus(routingContext.queryParams().get("status"))));
		} else {

			send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error.code", "MD022").put("message", String.format("Missing information: %s is a required field", "status")));
		}
	}

	/**
	 * Builds a map from instance name to the "objects" array in the metric context, over every
	 * metric of object ":id". Only metrics whose "metric.plugin" appears in
	 * DISCOVERABLE_INSTANCE_PLUGINS contribute. For example, metric A with plugin p1 mapped to
	 * name n and objects [x], plus metric B with an unmapped plugin, give {"n":[x]}. When two
	 * metrics map to the same name, the later one in the list overwrites the earlier. With no
	 * matches the result is {} with 200.
	 */
	private void getInstances(final RoutingContext routingContext) {

		try {

			final JsonObject entities = new JsonObject();

			final List<JsonObject> items = MetricConfigStore.getStore().getItemsByObject(CommonUtil.getLong(routingContext.request().getParam("id")));

			for (final JsonObject item : items) {

				if (item.containsKey("metric.context")) {

					// "metric.context" must be a JSON object; a missing or empty "objects" array
					// skips the metric.
					final JsonArray objects = item.getJsonObject("metric.context").getJsonArray("objects");
					if (objects != null && !objects.isEmpty()) {

						final String instanceName = NMSConstants.DISCOVERABLE_INSTANCE_PLUGINS.get(item.getString("metric.plugin"));

						if (CommonUtil.isNotNullOrEmpty(instanceName)) {

							entities.put(instanceName, objects);
						}
					}
				}
			}

			send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("result", entities));
		} catch (final Exception exception) {

			LOGGER.error(exception);

			APIUtil.sendResponse(exception, routingContext);
		}
	}

	/**
	 * Returns the poll timestamps cached for object ":id" with "event.timestamp" taken out. There
	 * is no try block, so an exception is not answered here.
	 */
	private void getPollInfo(final RoutingContext routingContext) {

		final JsonObject pollInfo = MetricCacheStore.getStore().getMetricPollTimestamps(CommonUtil.getLong(routingContext.request().getParam("id")));

		pollInfo.remove("event.timestamp");

		send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("result", pollInfo));
	}

	/**
	 * A missing cached status gives 400 "Item <id> not found", with the id parsed a second time
	 * for the message.
	 */
	private void getObjectStatus(final RoutingContext routingContext) {
		final String status = ObjectStatusCacheStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));
		if (status != null) {
			send(routingContext, new JsonObject().put("status", "succeed").put("response-code", 200).put("result", new JsonObject().put("status", status)));
		} else {
			send(routingContext, new JsonObject().put("status", "fail").put("response-code", 400).put("error.code", "MD022").put("message", String.format("Item %s not found", CommonUtil.getLong(routingContext.request().getParam("id")))));
		}
	}

	/**
	 * Runs a saved widget by id. Ids not above DUMMY_ID are answered as a missing "id", and an
	 * unknown or empty widget gets MD084. Only the histogram, stream, grid and active-alert
	 * categories are run. Only the widget id, the discard flag and the principal's "user.name" are
	 * sent on the event bus.
	 */
	private void executeVisualizationQuery(final RoutingContext routingContext) {

		try {

			final long id = CommonUtil.getLong(routingContext.request().getParam("id"));

			if (id > GlobalConstants.DUMMY_ID) {

				final JsonObject item = WidgetConfigStore.getStore().getItem(id);

				if (item != null && !item.isEmpty()) {

					// A widget without "visualization.category" gives null here, so the next line
					// throws and the outer catch answers.
					final String category = item.getString("visualization.category");

					if (category.equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HISTOGRAM.getName()) || category.equalsIgnoreCase(VisualizationConstants.VisualizationCategory.STREAM.getName()) || category.equalsIgnoreCase(VisualizationConstants.VisualizationCategory.GRID.getName()) || category.equalsIgnoreCase(VisualizationConstants.VisualizationCategory.ACTIVE_ALERT.getName())) {

						final List<String> queryParam = routingContext.queryParam("discard.dummy.rows");

						// The flag defaults to true when the parameter is absent or empty, and is
						// true when the first value is "yes" in any case. Any other first value is
						// false. For example, ?discard.dummy.rows=No&discard.dummy.rows=yes gives
						// false, because later values are ignored.
						final boolean discardDummyRow = queryParam == null || queryParam.isEmpty() || queryParam.getFirst().equalsIgnoreCase("yes");

						// The request is asynchronous: this handler returns at once, and the
						// response is sent later from the reply callback.
						Bootstrap.vertx().eventBus().request("visualization.query", new JsonObject().put("id", item.getLong("id")).put("discard.dummy.rows", discardDummyRow).put("user.name", routingContext.user().principal().getString("user.name")), reply -> {

							try {

								if (reply.succeeded()) {

									// The body is cast to JsonObject, so another body type throws
									// into the catch below. An empty object is answered as 404
									// "Unknown".
									if (reply.result() != null && !((JsonObject) reply.result().body()).isEmpty()) {

										final JsonObject result = (JsonObject) reply.result().body();

										// A "status" of "succeed" yields 200 with the nested
										// result.result array. Otherwise "message" picks the code:
										// "Internal error" gives 500, "Timed out" gives 408 with
										// status "timeout", and anything else gives 400, each
										// copying the reply's "errors". For example,
										// {"message":"Timed out","errors":[e]} gives 408 with [e].
										if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {

											send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", result.getJsonObject("result").getJsonArray("result")));
										} else if (result.containsKey("message") && result.getString("message").equalsIgnoreCase("Internal error")) {

											send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("errors", result.getJsonArray("errors")));
										} else if (result.containsKey("message") && result.getString("message").equalsIgnoreCase("Timed out")) {

											send(routingContext, new JsonObject().put("response-code", 408).put("status", "timeout").put("errors", result.getJsonArray("errors")));
										} else {

											send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("errors", result.getJsonArray("errors")));
										}
									} else {

										send(routingContext, new JsonObject().put("response-code", 404).put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error", "Unknown").put("error.code", "Unknown").put("message", "Unknown"))));
									}
								} else {

									// A failed event-bus request, such as no consumer or a reply
									// timeout, is answered as 400 "Unknown".
									send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error", "Unknown").put("error.code", "Unknown").put("message", "Unknown"))));
								}
							} catch (final Exception exception) {

								LOGGER.error(exception);

								APIUtil.sendResponse(exception, routingContext);
							}
						});
					} else {

						send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error", String.format("Value of %s is invalid", "visualization.category")).put("error.code", "MD022").put("message", String.format("Value of %s is invalid", "visualization.category")))));
					}
				} else {

					send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error", "Item not found").put("error.code", "MD084").put("message", "Item not found"))));
				}
			} else {

				send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error", String.format("Missing information: %s is a required field", "id")).put("error.code", "MD022").put("message", String.format("Missing information: %s is a required field", "id")))));
			}
		} catch (final Exception exception) {
			APIUtil.sendResponse(exception, routingContext);
		}
	}

	/**
	 * Runs an ad-hoc histogram query from the request body. The category is forced to histogram
	 * before checking the body against the histogram rule keys, and a non-empty message from
	 * testQueryRequest is returned as a 400.
	 */
	private void executeHistogramQuery(final RoutingContext routingContext) {

		final String message = APIUtil.testQueryRequest(routingContext.body().asJsonObject().put("visualization.category", VisualizationConstants.VisualizationCategory.HISTOGRAM.getName()), APIConstants.QUERY_RULES.get(VisualizationConstants.VisualizationCategory.HISTOGRAM.getName()).keySet());

		if (message.equalsIgnoreCase("")) {

			final List<String> queryParams = routingContext.queryParam("discard.dummy.rows");

			final boolean discardDummyRow = queryParams == null || queryParams.isEmpty() || queryParams.getFirst().equalsIgnoreCase("yes");

			// The body is merged into a new object first, so the flag, category and "user.name"
			// put afterwards override any same keys in the body. For example, a body carrying
			// "user.name":"x" is sent with the principal's name.
			Bootstrap.vertx().eventBus().request("visualization.query", new JsonObject().mergeIn(routingContext.body().asJsonObject()).put("discard.dummy.rows", discardDummyRow).put("visualization.category", VisualizationConstants.VisualizationCategory.HISTOGRAM.getName()).put("user.name", routingContext.user().principal().getString("user.name")), reply -> {

				try {

					// Reply handling matches executeVisualizationQuery: succeed gives 200,
					// "Internal error" gives 500, "Timed out" gives 408, other failures give 400,
					// an empty body gives 404 and a failed request gives 400.
					if (reply.succeeded()) {

						if (reply.result() != null && !((JsonObject) reply.result().body()).isEmpty()) {

							final JsonObject result = (JsonObject) reply.result().body();

							if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {

								send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", result.getJsonObject("result").getJsonArray("result")));
							} else if (result.containsKey("message") && result.getString("message").equalsIgnoreCase("Internal error")) {

								send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("errors", result.getJsonArray("errors")));
							} else if (result.containsKey("message") && result.getString("message").equalsIgnoreCase("Timed out")) {

								send(routingContext, new JsonObject().put("response-code", 408).put("status", "timeout").put("errors", result.getJsonArray("errors")));
							} else {

								send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("errors", result.getJsonArray("errors")));
							}
						} else {

							send(routingContext, new JsonObject().put("response-code", 404).put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error", "Unknown").put("error.code", "Unknown").put("message", "Unknown"))));
						}
					} else {

						send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error", "Unknown").put("error.code", "Unknown").put("message", "Unknown"))));
					}
				} catch (final Exception exception) {

					LOGGER.error(exception);

					APIUtil.sendResponse(exception, routingContext);
				}
			});
		} else {

			send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", message));
		}
	}

	/**
	 * Same flow as executeHistogramQuery, but the body is checked against the grid rules and the
	 * grid category is forced onto the forwarded request.
	 */
	private void executeAggregationQuery(final RoutingContext routingContext) {

		final String message = APIUtil.testQueryRequest(routingContext.body().asJsonObject().put("visualization.category", VisualizationConstants.VisualizationCategory.GRID.getName()), APIConstants.QUERY_RULES.get(VisualizationConstants.VisualizationCategory.GRID.getName()).keySet());

		if (message.equalsIgnoreCase("")) {

			final List<String> queryParams = routingContext.queryParam("discard.dummy.rows");

			final boolean discardDummyRow = queryParams == null || queryParams.isEmpty() || queryParams.getFirst().equalsIgnoreCase("yes");

			Bootstrap.vertx().eventBus().request("visualization.query", new JsonObject().mergeIn(routingContext.body().asJsonObject()).put("discard.dummy.rows", discardDummyRow).put("visualization.category", VisualizationConstants.VisualizationCategory.GRID.getName()).put("user.name", routingContext.user().principal().getString("user.name")), reply -> {

				try {

					if (reply.succeeded()) {

						if (reply.result() != null && !((JsonObject) reply.result().body()).isEmpty()) {

							final JsonObject result = (JsonObject) reply.result().body();

							if (result.containsKey("status") && result.getString("status").equalsIgnoreCase("succeed")) {

								send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", result.getJsonObject("result").getJsonArray("result")));
							} else if (result.containsKey("message") && result.getString("message").equalsIgnoreCase("Internal error")) {

								send(routingContext, new JsonObject().put("response-code", 500).put("status", "fail").put("errors", result.getJsonArray("errors")));
							} else if (result.containsKey("message") && result.getString("message").equalsIgnoreCase("Timed out")) {

								send(routingContext, new JsonObject().put("response-code", 408).put("status", "timeout").put("errors", result.getJsonArray("errors")));
							} else {

								send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("errors", result.getJsonArray("errors")));
							}
						} else {

							send(routingContext, new JsonObject().put("response-code", 404).put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error", "Unknown").put("error.code", "Unknown").put("message", "Unknown"))));
						}
					} else {

						send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("errors", new JsonArray().add(new JsonObject().put("error", "Unknown").put("error.code", "Unknown").put("message", "Unknown"))));
					}
				} catch (final Exception exception) {

					LOGGER.error(exception);

					APIUtil.sendResponse(exception, routingContext);
				}
			});
		} else {
			// The validation message is returned as-is in "message", not wrapped in an "errors"
			// array like the reply-based failures.
			send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", message));
		}
	}
}
