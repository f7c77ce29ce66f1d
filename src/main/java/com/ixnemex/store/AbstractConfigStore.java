/*
 * Keeps an in-memory cache of configuration records for one database collection, keyed by each
 * record's numeric "id", and offers lookup, projection and counting queries over that cache.
 * initStore loads the whole collection once, and updateStore forces a reload. addItem(id),
 * updateItem and updateItems re-read single records from the config database, deleteItem and
 * deleteItems drop them, and each of these publishes a change notification on the event bus when
 * the store was built with a collection and notify set. getConfigStore maps a ConfigStore constant
 * to a concrete store, which the reference methods use to find records in other stores that point
 * at an id held here.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.api.APIConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public abstract class AbstractConfigStore {

	/**
	 * Cache shared by every method, keyed by the record's "id" value as a Long; a concurrent map
	 * lets database callbacks and the parallel-stream queries below touch it at the same time.
	 */
	protected final Map<Long, JsonObject> items = new ConcurrentHashMap<>();
	
	/**
	 * When false, notify and enrich do nothing, so changes stay local to this process.
	 */
	protected final boolean notify;

	/**
	 * Name of the database collection backing the store; when null, initStore only logs a warning
	 * and no notifications are sent.
	 */
	private final String collection;
	private final Logger logger;
	/**
	 * Whitelist of top-level keys kept by filter; null keeps every key.
	 */
	private final JsonArray filters;
	/**
	 * Set by the first initStore call so that later calls skip the database load; reset on a
	 * failed load and by updateStore.
	 */
	private final AtomicBoolean initDone = new AtomicBoolean(false);
	/**
	 * Descriptors read by the reference methods, each a map with "ref.entity.store",
	 * "ref.entity.prop", "ref.entity.prop.type", "ref.entity" and, for some types, extra
	 * "ref.entity.nested.prop" or "ref.entity.context.prop.*" keys.
	 */
	private final List<Map<String, Object>> referenceEntities;

	protected AbstractConfigStore(final String collection, final Logger logger, final boolean notify) {
		this.collection = collection;
		this.logger = logger;
		this.referenceEntities = null;
		this.notify = notify;
		this.filters = null;
	}

	/**
	 * Store with no collection: initStore completes without loading, and notify and enrich never
	 * act.
	 */
	protected AbstractConfigStore(final Logger logger) {
		this.collection = null;
		this.logger = logger;
		this.referenceEntities = null;
		this.notify = false;
		this.filters = null;
	}

	/**
	 * The descriptor list is wrapped read-only, so later edits through this store's field fail.
	 */
	protected AbstractConfigStore(final String collection, final Logger logger, final boolean notify,
			final List<Map<String, Object>> referenceEntities) {
		this.collection = collection;
		this.logger = logger;
		this.referenceEntities = Collections.unmodifiableList(referenceEntities);
		this.notify = notify;
		this.filters = null;
	}

	protected AbstractConfigStore(final String collection, final Logger logger, final boolean notify,
			final JsonArray filters, final List<Map<String, Object>> referenceEntities) {
		this.collection = collection;
		this.logger = logger;
		this.referenceEntities = Collections.unmodifiableList(referenceEntities);
		this.notify = notify;
		this.filters = filters;
	}

	public enum ConfigStore {
		METRIC_PLUGIN, RUNBOOK_PLUGIN, TOPOLOGY_PLUGIN, MAC_SCANNER, AGENT, APPLICATION_MAPPER, AUTH_TOKEN, BUSINESS_HOUR, CREDENTIAL_PROFILE, OBJECT, ARCHIVED_OBJECT, CUSTOM_MONITORING_FIELD, DISCOVERY, GROUP, LDAP_SERVER, LOG_PARSER, MAIL_SERVER, METRIC, PASSWORD_POLICY, PROTOCOL_MAPPER, PROXY_SERVER, REMOTE_EVENT_PROCESSOR, SCHEDULER, SMS_GATEWAY, SNMP_DEVICE_CATALOG, SNMP_OID_GROUP, SNMP_TRAP_PROFILE, SNMP_TRAP_FORWARDER, SNMP_TRAP_LISTENER, SYSTEM_FILE, SYSTEM_PROCESS, SYSTEM_SERVICE, USER, MY_ACCOUNT, REBRANDING, USER_ROLE, MISC, DEPENDENCY_MAPPER, DASHBOARD, WIDGET, TEMPLATE, FLOW_SAMPLING_RATE, FLOW_IP_GROUP, EVENT_SOURCE, LOG_PARSER_PLUGIN, METRIC_POLICY, FLOW_SETTINGS, REPORT, EVENT_POLICY, DATA_RETENTION_POLICY, CONFIG_TEMPLATE, CONFIGURATION, BACKUP_PROFILE, STORAGE_PROFILE, ARTIFACT, INTEGRATION, PERSONAL_ACCESS_TOKEN, LOG_FORWARDER, FLOW_AS_MAPPER, FLOW_GEOLOCATION_MAPPER, FLOW_IP_MAPPER, LOG_COLLECTOR, SINGLE_SIGN_ON, TAG,INTEGRATION_PROFILE, COMPLIANCE_RULE, COMPLIANCE_BENCHMARK, COMPLIANCE_POLICY, COMPLIANCE_WEIGHTED_CALCULATION, TWO_FACTOR_AUTHENTICATION, TAG_RULE
	}

	/**
	 * Returns whatever the matching class's getStore() gives, or null for a null argument; USER
	 * and MY_ACCOUNT both resolve to the user store.
	 */
	public static AbstractConfigStore getConfigStore(ConfigStore store) {

		AbstractConfigStore abstractConfigStore = null;

		if (store != null) {

			switch (store) {
			case METRIC_PLUGIN -> abstractConfigStore = MetricPluginConfigStore.getStore();
			case RUNBOOK_PLUGIN -> abstractConfigStore = RunbookPluginConfigStore.getStore();
			case TOPOLOGY_PLUGIN -> abstractConfigStore = TopologyPluginConfigStore.getStore();
			case MAC_SCANNER -> abstractConfigStore = MACScannerConfigStore.getStore();
			case AGENT -> abstractConfigStore = AgentConfigStore.getStore();
			case APPLICATION_MAPPER -> abstractConfigStore = ApplicationMapperConfigStore.getStore();
			case AUTH_TOKEN -> abstractConfigStore = AuthTokenConfigStore.getStore();
			case BUSINESS_HOUR -> abstractConfigStore = BusinessHourConfigStore.getStore();
			case CREDENTIAL_PROFILE -> abstractConfigStore = CredentialProfileConfigStore.getStore();
			case OBJECT -> abstractConfigStore = ObjectConfigStore.getStore();
			case ARCHIVED_OBJECT -> abstractConfigStore = ArchivedObjectConfigStore.getStore();
			case CUSTOM_MONITORING_FIELD -> abstractConfigStore = CustomMonitoringFieldConfigStore.getStore();
			case DISCOVERY -> abstractConfigStore = DiscoveryConfigStore.getStore();
			case GROUP -> abstractConfigStore = GroupConfigStore.getStore();
			case LDAP_SERVER -> abstractConfigStore = LDAPServerConfigStore.getStore();
			case LOG_PARSER -> abstractConfigStore = LogParserConfigStore.getStore();
			case MAIL_SERVER -> abstractConfigStore = MailServerConfigStore.getStore();
			case METRIC -> abstractConfigStore = MetricConfigStore.getStore();
			case PASSWORD_POLICY -> abstractConfigStore = PasswordPolicyConfigStore.getStore();
			case PROTOCOL_MAPPER -> abstractConfigStore = ProtocolMapperConfigStore.getStore();
			case PROXY_SERVER -> abstractConfigStore = ProxyServerConfigStore.getStore();
			case REMOTE_EVENT_PROCESSOR -> abstractConfigStore = RemoteEventProcessorConfigStore.getStore();
			case SCHEDULER -> abstractConfigStore = SchedulerConfigStore.getStore();
			case SMS_GATEWAY -> abstractConfigStore = SMSGatewayConfigStore.getStore();
			case SNMP_DEVICE_CATALOG -> abstractConfigStore = SNMPDeviceCatalogConfigStore.getStore();
			case SNMP_OID_GROUP -> abstractConfigStore = SNMPOIDGroupConfigStore.getStore();
			case SNMP_TRAP_PROFILE -> abstractConfigStore = SNMPTrapProfileConfigStore.getStore();
			case SNMP_TRAP_FORWARDER -> abstractConfigStore = SNMPTrapForwarderConfigStore.getStore();
			case SNMP_TRAP_LISTENER -> abstractConfigStore = SNMPTrapListenerConfigStore.getStore();
			case SYSTEM_FILE -> abstractConfigStore = SystemFileConfigStore.getStore();
			case SYSTEM_PROCESS -> abstractConfigStore = SystemProcessConfigStore.getStore();
			case SYSTEM_SERVICE -> abstractConfigStore = SystemServiceConfigStore.getStore();
			case USER, MY_ACCOUNT -> abstractConfigStore = UserConfigStore.getStore();
			case REBRANDING -> abstractConfigStore = RebrandingConfigStore.getStore();
			case USER_ROLE -> abstractConfigStore = UserRoleConfigStore.getStore();
			case MISC -> abstractConfigStore = MiscConfigStore.getStore();
			case DEPENDENCY_MAPPER -> abstractConfigStore = DependencyMapperConfigStore.getStore();
			case DASHBOARD -> abstractConfigStore = DashboardConfigStore.getStore();
			case WIDGET -> abstractConfigStore = WidgetConfigStore.getStore();
			case TEMPLATE -> abstractConfigStore = TemplateConfigStore.getStore();
			case FLOW_SAMPLING_RATE -> abstractConfigStore = FlowSamplingRateConfigStore.getStore();
			case FLOW_IP_GROUP -> abstractConfigStore = FlowIPGroupConfigStore.getStore();
			case EVENT_SOURCE -> abstractConfigStore = EventSourceConfigStore.getStore();
			case LOG_PARSER_PLUGIN -> abstractConfigStore = LogParserPluginConfigStore.getStore();
			case METRIC_POLICY -> abstractConfigStore = MetricPolicyConfigStore.getStore();
			case FLOW_SETTINGS -> abstractConfigStore = FlowSettingsConfigStore.getStore();
			case REPORT -> abstractConfigStore = ReportConfigStore.getStore();
			case EVENT_POLICY -> abstractConfigStore = EventPolicyConfigStore.getStore();
			case DATA_RETENTION_POLICY -> abstractConfigStore = DataRetentionPolicyConfigStore.getStore();
			case CONFIG_TEMPLATE -> abstractConfigStore = ConfigTemplateConfigStore.getStore();
			case CONFIGURATION -> abstractConfigStore = ConfigurationConfigStore.getStore();
			case BACKUP_PROFILE -> abstractConfigStore = BackupProfileConfigStore.getStore();
			case STORAGE_PROFILE -> abstractConfigStore = StorageProfileConfigStore.getStore();
			case ARTIFACT -> abstractConfigStore = ArtifactConfigStore.getStore();
			case INTEGRATION -> abstractConfigStore = IntegrationConfigStore.getStore();
			case PERSONAL_ACCESS_TOKEN -> abstractConfigStore = PersonalAccessTokenConfigStore.getStore();
			case LOG_FORWARDER -> abstractConfigStore = LogForwarderConfigStore.getStore();
			case FLOW_AS_MAPPER -> abstractConfigStore = FlowASMapperConfigStore.getStore();
			case FLOW_GEOLOCATION_MAPPER -> abstractConfigStore = FlowGeolocationMapperConfigStore.getStore();
			case FLOW_IP_MAPPER -> abstractConfigStore = FlowIPMapperConfigStore.getStore();
			case LOG_COLLECTOR -> abstractConfigStore = LogCollectorConfigStore.getStore();
			case SINGLE_SIGN_ON -> abstractConfigStore = SingleSignOnConfigStore.getStore();
			case TAG -> abstractConfigStore = TagConfigStore.getStore();
			case INTEGRATION_PROFILE -> abstractConfigStore = IntegrationProfileConfigStore.getStore();
			case COMPLIANCE_RULE -> abstractConfigStore = ComplianceRuleConfigStore.getStore();
			case COMPLIANCE_BENCHMARK -> abstractConfigStore = ComplianceBenchmarkConfigStore.getStore();
			case COMPLIANCE_POLICY -> abstractConfigStore = CompliancePolicyConfigStore.getStore();
			case COMPLIANCE_WEIGHTED_CALCULATION -> abstractConfigStore = ComplianceWeightedCalculationConfigStore.getStore();
			case TWO_FACTOR_AUTHENTICATION -> abstractConfigStore = TwoAuthenticationConfigStore.getStore();
			case TAG_RULE -> abstractConfigStore = TagRuleConfigStore.getStore();
			}
		}

		return abstractConfigStore;
	}

	/**
	 * The promise completes only after the asynchronous load finishes, or at once when the load is
	 * skipped; callers should wait on the returned future before reading items.
	 */
	public Future<Void> initStore() {

		final Promise<Void> promise = Promise.promise();

		try {

			// getAndSet flips the flag before the collection check, so concurrent callers cannot
			// both start a load; a null collection still sets the flag and falls through to the
			// warning branch.
			if (!initDone.getAndSet(true) && collection != null) {

				Bootstrap.configDBService().getAll(collection, result -> {

					if (result.succeeded()) {

						// Cleared inside the success callback, so a reload replaces the old
						// contents only once fresh data has arrived.
						items.clear();

						if (result.result() != null && !result.result().isEmpty()) {

							for (int index = 0; index < result.result().size(); index++) {

								JsonObject response = result.result().getJsonObject(index);

								// Records are keyed by their own "id" field; a later record with
								// the same id overwrites an earlier one.
								items.put(response.getLong("id"), response);

								if (CommonUtil.debugEnabled()) {

									logger.debug(String.format("item added %s into the store",
											CommonUtil.removeSensitiveFields(response, false)
													.encodePrettily()));
								}
							}

						}

						promise.complete();

						logger.info(String.format("store %s initialized...", AbstractConfigStore.this.getClass().getSimpleName()));
					} else {

						// Resetting the flag lets a later initStore call retry the load.
						initDone.set(false);

						promise.fail(result.cause());

						logger.fatal(String.format("failed to init store %s , reason : %s...", AbstractConfigStore.this.getClass().getSimpleName(), result.cause()));
					}

				});

			} else {

				// The warning text depends only on whether collection is null, and the returned
				// future still succeeds.
				logger.warn((collection != null ? "store already initialized..." : "collection is missing..."));

				promise.complete();
			}

		} catch (Exception exception) {

			promise.fail(exception);

			logger.error(exception);
		}

		return promise.future();
	}

	/**
	 * Returns a copy, so callers can edit the result without changing the cache; null when the id
	 * is absent.
	 */
	public JsonObject getItem(long id) {

		return items.containsKey(id) ? items.get(id).copy() : null;
	}

	/**
	 * With copy false the caller gets the cached object itself, and any change to it alters the
	 * store for every reader.
	 */
	public JsonObject getItem(long id, boolean copy) {

		return items.containsKey(id) ? (copy ? items.get(id).copy() : items.get(id)) : null;
	}

	/**
	 * Copies first, then strips keys outside filters, so the cached record keeps all its fields.
	 */
	public JsonObject getFilteredItem(long id) {

		return items.containsKey(id) ? filter(items.get(id).copy()) : null;
	}

	public boolean existItem(long id) {

		return items.containsKey(id);
	}

	public boolean existItems() {

		return !items.isEmpty();
	}

	public JsonObject getItem() {

		// Picks whichever value the concurrent map iterates first; the map fixes no order, so with
		// several items the choice is arbitrary.
		return !items.isEmpty() ? items.values().stream().findFirst().get().copy() : null;
	}

	/**
	 * Returns null for a null or empty ids array but an empty array when none of the ids are
	 * cached.
	 */
	public JsonArray getItems(JsonArray ids) {

		JsonArray items = null;

		if (ids != null && !ids.isEmpty()) {

			// Keys are Long, so only elements held as Long values match; ids stored as Integer are
			// not found.
			items = new JsonArray(ids.stream().filter(this.items::containsKey).map(id -> this.items.get((Long) id).copy()).collect(Collectors.toList()));
		}

		return items;
	}

	public JsonArray getItems() {

		return new JsonArray(
				items.values().parallelStream().map(JsonObject::copy).collect(Collectors.toList()));
	}

	public JsonArray getFilteredItems() {

		// mergeIn onto a new object gives a shallow copy, and filter removes only top-level keys
		// from it, leaving the cached item intact.
		return new JsonArray(items.values().parallelStream().map(item -> filter(new JsonObject().mergeIn(item)))
				.collect(Collectors.toList()));
	}

	/**
	 * Keeps only keys listed in filters; for example filters ["id","name"] turn
	 * {id:1,name:"a",secret:"x"} into {id:1,name:"a"}. With null filters nothing is removed.
	 */
	protected JsonObject filter(final JsonObject item) {

		final Iterator<Map.Entry<String, Object>> iterator = item.iterator();

		while (iterator.hasNext()) {

			final Map.Entry<String, Object> entry = iterator.next();

			if (filters != null && !filters.contains(entry.getKey())) {

				iterator.remove();
			}
		}

		return item;
	}

	/**
	 * Maps every cached id to that record's string value for field; records without the field map
	 * to null.
	 */
	public Map<Long, String> flatMap(String field) {

		final Map<Long, String> items = new HashMap<>();

		this.items.forEach((id, item) -> items.put(id, item.getString(field)));

		return items;
	}

	public Map<Long, String> flatMap(String field, JsonArray ids) {

		final Map<Long, String> items = new HashMap<>();

		// Each id must be present in the cache, because the lookup result is dereferenced without
		// a check.
		ids.forEach(id -> items.put((long) id, this.items.get((Long) id).getString(field)));

		return items;
	}

	public Map<Long, JsonObject> flatMap() {

		final Map<Long, JsonObject> items = new HashMap<>();

		// Each value passes through JsonObject.mapFrom before it is put into the new map.
		this.items.forEach((id, item) -> items.put(id, JsonObject.mapFrom(item)));

		return items;
	}

	/**
	 * Collects the distinct non-null values of field across all items; items holding "a", "a" and
	 * "b" yield two entries.
	 */
	public JsonArray flatItems(String field) {

		return new JsonArray(items.values().parallelStream().filter(item -> item.getValue(field) != null)
				.map(item -> item.getValue(field)).distinct().collect(Collectors.toList()));
	}

	/**
	 * The notification is sent even when the id was not cached.
	 */
	public void deleteItem(final long id) {

		items.remove(id);
		
		notify("delete", id, null);
	}

	/**
	 * Each id is removed and notified one at a time; a null or empty array does nothing.
	 */
	public void deleteItems(final JsonArray ids) {

		if (ids != null && !ids.isEmpty()) {

			for (int index = 0; index < ids.size(); index++) {

				Long id = ids.getLong(index);

				items.remove(id);

				notify("delete", id, null);
			}
		}

	}

	/**
	 * Reads the record from the database and announces it with request "create"; the id must
	 * already exist there.
	 */
	public Future<Void> addItem(final long id) {

		return update(id, "create");
	}

	/**
	 * Only empties the map: initDone stays set and nothing is notified, so a following initStore
	 * will not reload; use updateStore to refill.
	 */
	public void clear() {

		items.clear();
	}

	/**
	 * Queries the collection for records whose "id" is among ids, then caches each returned record
	 * and sends an "update" notification for it.
	 */
	public Future<Void> updateItems(final JsonArray ids) {

		final Promise<Void> promise = Promise.promise();

		Bootstrap.configDBService().get(collection, new JsonObject().put("field", "id").put("value", ids), result -> {

			if (result.succeeded()) {

				for (int index = 0; index < result.result().size(); index++) {

					JsonObject response = result.result().getJsonObject(index);

					items.put(response.getLong("id"), response);

					notify("update", response.getLong("id"), response);
				}

				promise.complete();
			} else {

				promise.fail(result.cause());
			}
		});

		return promise.future();
	}

	public Future<Void> updateItem(final long id) {

		return update(id, "update");
	}

	/**
	 * Puts the given object straight into the cache with no database read and no notification; a
	 * null item is ignored.
	 */
	public void addItem(final long id, final JsonObject item) {

		if (item != null) {

			items.put(id, item);
		}
	}

	/**
	 * Shared by addItem(id) and updateItem; request becomes the notification's "request" field.
	 */
	private Future<Void> update(final long id, final String request) {

		final Promise<Void> promise = Promise.promise();

		try {

			Bootstrap.configDBService().getById(collection, id, result -> {

				if (result.succeeded()) {

					if (result.result() != null) {

						// A missing record leaves the cache unchanged, yet the promise still
						// succeeds and the notification below still goes out with a null result.
						items.put(id, result.result());
					}

					promise.complete();

					// Sent after the promise completes, so callers waiting on the future may
					// resume before the notification is dispatched.
					notify(request, id, result.result());
				} else {

					promise.fail(result.cause());
				}
			});

		} catch (Exception exception) {

			promise.fail(exception);

			logger.error(exception);
		}

		return promise.future();
	}

	/**
	 * Wraps all cached records under the collection name, e.g. {"<collection>": [...]}; returns
	 * null when there is no collection or notify is false. The array holds the cached objects
	 * themselves, not copies.
	 */
	public JsonObject enrich() {
		
		JsonObject event = null;
		
		if (collection != null && notify) {
			
			JsonArray items = new JsonArray();

			for (JsonObject item : this.items.values()) {
				
				items.add(item);
			}

			event = new JsonObject();
			
			event.put(collection, items);
		}
		
		return event;
	}
	
	/**
	 * Sends to the "publication" event-bus address; a "delete" request (matched ignoring case)
	 * carries only the id, while other requests also carry the record as "result".
	 */
	public void notify(String request, long id, JsonObject item) {
		
		if (collection != null && notify) {

			if (request.equalsIgnoreCase("delete")) {
			
				Bootstrap.vertx().eventBus()
						.send("publication", new JsonObject().put("event.type", "change.notification")
								.put("event.topic", "remote.event.processor ").put("collection", collection)
								.put("change.notification.type",
										EventBusConstants.ChangeNotificationType.CONFIG_CHANGE.name())
								.put("request", request).put("id", id));
				
			} else {
				
				Bootstrap.vertx().eventBus()
						.send("publication", new JsonObject().put("event.type", "change.notification")
								.put("event.topic", "remote.event.processor ").put("collection", collection)
								.put("change.notification.type",
										EventBusConstants.ChangeNotificationType.CONFIG_CHANGE.name())
								.put("request", request).put("id", id).put("result", item));
			}
			
		}
	}

	/**
	 * Clearing the flag first makes initStore reload the whole collection even after a successful
	 * earlier load.
	 */
	public Future<Void> updateStore() {

		initDone.set(false);

		return initStore();
	}

	/**
	 * Snapshot of the current keys; later cache changes do not affect the returned array.
	 */
	public JsonArray getIds() {

		return new JsonArray(new ArrayList<>(items.keySet()));
	}

	public JsonArray getItemsByValues(final String field, final JsonArray values) {

		// The "id" field is served by the direct key lookup in getItems, which returns null for an
		// empty values array rather than an empty one.
		if (field.equalsIgnoreCase("id")) {

			return getItems(values);
		} else {

			return new JsonArray(
					items.values().parallelStream().filter(item -> values.contains(item.getValue(field)))
							.map(JsonObject::copy).collect(Collectors.toList()));
		}
	}

	/**
	 * Case-insensitive match on a string field; items lacking the field are skipped.
	 */
	public JsonArray getItemsByValue(final String field, final String value) {

		return new JsonArray(items.values().parallelStream()
				.filter(item -> item.containsKey(field) && item.getString(field).equalsIgnoreCase(value))
				.map(JsonObject::copy).collect(Collectors.toList()));
	}

	/**
	 * Selects items whose array field contains value and returns their flatField values, which may
	 * include nulls.
	 */
	public JsonArray flatItemsByMultiValueField(final String field, final Object value, final String flatField) {

		return new JsonArray(items.values().parallelStream()
				.filter(item -> item.getJsonArray(field) != null && item.getJsonArray(field).contains(value))
				.map(item -> item.getValue(flatField)).collect(Collectors.toList()));
	}

	/**
	 * Uses equals, so types must agree: an Integer 5 in the item does not match a Long 5 argument.
	 */
	public JsonArray flatItemsByValueField(final String field, final Object value, final String flatField) {

		return new JsonArray(items.values().parallelStream()
				.filter(item -> item.containsKey(flatField) && item.getValue(field) != null
						&& item.getValue(field).equals(value))
				.map(item -> item.getValue(flatField)).collect(Collectors.toList()));
	}

	/**
	 * Like flatItemsByMultiValueField, but an item also needs a non-empty array in field2 to be
	 * selected.
	 */
	public JsonArray flatItemsByMultiValueFields(final String field1, final Object value, final String flatField,
			final String field2) {

		return new JsonArray(items.values().parallelStream()
				.filter(item -> item.getJsonArray(field1) != null && item.getJsonArray(field2) != null
						&& !item.getJsonArray(field2).isEmpty() && item.getJsonArray(field1).contains(value))
				.map(item -> item.getValue(flatField)).collect(Collectors.toList()));
	}

	public JsonArray getItemsByMultiValueField(final String field, final Object value) {

		return new JsonArray(items.values().stream().filter(item -> item.getJsonArray(field) != null && item.getJsonArray(field).contains(value))
				.map(JsonObject::copy).collect(Collectors.toList()));
	}

	/**
	 * Matches on a field nested one level down inside the object at key.
	 */
	public JsonArray getItemsByMapValueField(final String key, final String field, final Object value) {

		return new JsonArray(items.values().stream().filter(item -> item.getJsonObject(key) != null && item.getJsonObject(key).containsKey(field)
				&& item.getJsonObject(key).getValue(field).equals(value)).map(JsonObject::copy).collect(Collectors.toList()));
	}

	/**
	 * Selects items whose nested array key.field contains value.
	 */
	public JsonArray getItemsByMapMultiValueField(final String key, final String field, final Object value) {

		return new JsonArray(items.values().stream().filter(item -> item.getJsonObject(key) != null && item.getJsonObject(key).containsKey(field)
				&& item.getJsonObject(key).getJsonArray(field).contains(value)).map(JsonObject::copy)
				.collect(Collectors.toList()));
	}
	
	/**
	 * Reverse of the overload above: the nested scalar key.field must be one of values.
	 */
	public JsonArray getItemsByMapMultiValueField(final String key, final String field, final JsonArray values) {

		return new JsonArray(items.values().stream().filter(item -> item.getJsonObject(key) != null && item.getJsonObject(key).containsKey(field)
				&& values.contains(item.getJsonObject(key).getValue(field))).map(JsonObject::copy)
				.collect(Collectors.toList()));
	}

	/**
	 * Keeps items whose array shares at least one element with values; an item holding [1,2]
	 * matches values [1].
	 */
	public JsonArray getItemsByMultiValueFieldAny(final String field, final JsonArray values) {

		return new JsonArray(items.values().stream()
				.filter(item -> item.getJsonArray(field) != null && !item.getJsonArray(field).isEmpty()
						&& item.getJsonArray(field).stream().anyMatch(values::contains))
				.map(JsonObject::copy).collect(Collectors.toList()));
	}

	/**
	 * Keeps items whose every array element is in values; [1,2] fails against values [1] but
	 * passes against [1,2,3]. Empty arrays are excluded in both this and the Any variant.
	 */
	public JsonArray getItemsByMultiValueFieldAll(final String field, final JsonArray values) {

		return new JsonArray(items.values().stream()
				.filter(item -> item.getJsonArray(field) != null && !item.getJsonArray(field).isEmpty()
						&& item.getJsonArray(field).stream().allMatch(values::contains))
				.map(JsonObject::copy).collect(Collectors.toList()));
	}

	/**
	 * Returns the distinct Long flatField values of items whose nested key.field equals value.
	 */
	public JsonArray getDistinctMapItems(final String key, final String field, final Object value, final String flatField) {

		return new JsonArray(items.values().stream().filter(item -> item.getJsonObject(key) != null && item.getJsonObject(key).containsKey(field)
				&& item.getJsonObject(key).getValue(field).equals(value) && item.containsKey(flatField)).map(item -> item.getLong(flatField))
				.distinct().collect(Collectors.toList()));
	}

	/**
	 * Returns distinct Long field2 values, not items, for records whose nested key.field equals
	 * value and whose field2 is one of values.
	 */
	public JsonArray getItemsByMapMultiValueField(final String key, final String field, final Object value, final String field2,
			final JsonArray values) {

		return new JsonArray(items.values().stream().filter(
				item -> item.getJsonObject(key) != null && item.getJsonObject(key).containsKey(field) && item.getJsonObject(key).getValue(field).equals(value)
						&& values.contains(item.getValue(field2)))
				.map(item -> item.getLong(field2)).distinct().toList());
	}

	/**
	 * Returns the distinct flatField values of items whose field equals value.
	 */
	public JsonArray flatItems(final String field, final Object value, final String flatField) {

		return new JsonArray(items.values().parallelStream()
				.filter(item -> item.containsKey(field) && item.getValue(field).equals(value))
				.map(item -> item.getValue(flatField)).distinct()
				.collect(Collectors.toList()));
	}

	public JsonArray getItemsByValue(final String field, final int value) {

		// getInteger narrows any stored number to int before the comparison.
		return new JsonArray(items.values().stream().filter(item -> item.getInteger(field) != null && item.getInteger(field) == value)
				.map(JsonObject::copy).collect(Collectors.toList()));
	}

	public JsonArray getItemsByValue(final String field, final Long value) {

		// getLong widens stored numbers to Long, so an int stored in the record still matches.
		return new JsonArray(items.values().stream()
				.filter(item -> item.containsKey(field) && item.getLong(field).equals(value))
				.map(JsonObject::copy).collect(Collectors.toList()));
	}

	public JsonArray getItemsByValue(final String field, final boolean value) {

		return new JsonArray(items.values().stream().filter(item -> item.getBoolean(field) != null && item.getBoolean(field) == value)
				.map(JsonObject::copy).collect(Collectors.toList()));
	}

	/**
	 * First case-insensitive match in the map's iteration order, returned as a copy; null when
	 * none matches.
	 */
	public JsonObject getItemByValue(final String field, final String value) {
		final JsonObject result = items.values().stream().filter(
				item -> item.getString(field) != null && item.getString(field).equalsIgnoreCase(value)).findFirst()
				.orElse(null);
		return result != null ? result.copy() : null;
	}

	public JsonObject getItemByValue(final String field, final Long value) {

		// The "id" field goes straight to the cache key lookup instead of scanning values.
		if (field.equalsIgnoreCase("id")) {

			return getItem(value);
		} else {

			final JsonObject result = items.values().stream()
					.filter(item -> item.containsKey(field) && item.getLong(field).equals(value)).findFirst()
					.orElse(null);
			return result != null ? result.copy() : null;
		}
	}

	public JsonObject getItemByValue(final String field, final int value) {
		final JsonObject result = items.values().stream()
				.filter(item -> item.containsKey(field) && item.getInteger(field) == value).findFirst().orElse(null);
		return result != null ? result.copy() : null;
	}

	public JsonObject getItemByValue(final String field, final boolean value) {
		final JsonObject result = items.values().stream().filter(item -> item.getBoolean(field) != null && item.getBoolean(field) == value).findFirst()
				.orElse(null);
		return result != null ? result.copy() : null;
	}

	/**
	 * Returns flatField values of items whose field is one of values and which contain flatField.
	 */
	public JsonArray flatItemsByValues(final String field, final JsonArray values, final String flatField) {

		return new JsonArray(items.values().stream()
				.filter(item -> item.containsKey(flatField) && values.contains(item.getValue(field)))
				.map(item -> item.getValue(flatField)).collect(Collectors.toList()));
	}

	/**
	 * Returns the ids of items whose field is in values and whose flatField equals the string
	 * flatValue.
	 */
	public JsonArray flatItemsByMultipleValue(final String field, final JsonArray values, final String flatField,
			final String flatValue) {

		return new JsonArray(items.values().stream()
				.filter(item -> values.contains(item.getValue(field)) && item.getValue(flatField) != null && item.getValue(flatField).equals(flatValue))
				.map(item -> item.getLong("id")).collect(Collectors.toList()));
	}

	/**
	 * Returns whole item copies; flatField is converted with CommonUtil.getLong, so numeric forms
	 * of the same id compare equal. getReferenceEntities uses this for CONTEXT_VALUE references.
	 */
	public JsonArray flatItemsByValue(final String field, final Object value, final String flatField,
			final long flatValue) {

		return new JsonArray(items.values().stream()
				.filter(item -> item.getValue(field) != null && item.getValue(field).equals(value)
						&& item.getValue(flatField) != null
						&& CommonUtil.getLong(item.getValue(flatField)) == flatValue)
				.map(JsonObject::copy).collect(Collectors.toList()));
	}

	/**
	 * Both field and flatField are compared to their strings ignoring case, and whole item copies
	 * are returned.
	 */
	public JsonArray flatItemsByValue(final String field, final String value, final String flatField,
			final String flatValue) {

		return new JsonArray(items.values().stream()
				.filter(item -> item.getString(field) != null && item.getString(field).equalsIgnoreCase(value)
						&& item.getString(flatField) != null
						&& item.getString(flatField).equalsIgnoreCase(flatValue))
				.map(JsonObject::copy).collect(Collectors.toList()));
	}

	/**
	 * Returns a copy of the first item matching all three case-insensitive conditions, or null.
	 */
	public JsonObject flatItemByMultipleValues(final String field, final String value, final String flatField,
			final String flatValue, final String flatField2, final String flatValue2) {

		return items.values().stream()
				.filter(item -> item.getString(field) != null && item.getString(field).equalsIgnoreCase(value)
						&& item.getString(flatField) != null && item.getString(flatField).equalsIgnoreCase(flatValue)
						&& item.getString(flatField2) != null
						&& item.getString(flatField2).equalsIgnoreCase(flatValue2))
				.map(JsonObject::copy).findFirst().orElse(null);
	}

	/**
	 * Returns ids of items whose field is in values and whose flatField is in flatValues.
	 */
	public JsonArray flatItemsByMultipleValues(final String field, final JsonArray values, final String flatField,
			final JsonArray flatValues) {

		return new JsonArray(items.values().stream()
				.filter(item -> values.contains(item.getValue(field)) && flatValues.contains(item.getValue(flatField)))
				.map(item -> item.getLong("id")).collect(Collectors.toList()));
	}

	/**
	 * Same selection as getItemsByMultiValueFieldAny, but projects each match to its flatField
	 * value.
	 */
	public JsonArray flatItemsByMultiValueFieldAny(String field, JsonArray values, String flatField) {

		return new JsonArray(items.values().stream()
				.filter(item -> item.getJsonArray(field) != null && !item.getJsonArray(field).isEmpty()
						&& item.getJsonArray(field).stream().anyMatch(values::contains))
				.map(item -> item.getValue(flatField)).collect(Collectors.toList()));
	}

	/**
	 * Counts how often each id appears in field across items; single values {g:5},{g:5},{g:7} give
	 * {5:2,7:1}, and with multiValue the arrays [5,7] and [5] give the same result. An id repeated
	 * in one array is counted each time.
	 */
	public Map<Long, Integer> getUsedCount(String field, boolean multiValue) {

		final Map<Long, Integer> count = new HashMap<>();

		items.values().forEach(item -> {

			if (item.containsKey(field)) {

				if (!multiValue) {

					count.put(item.getLong(field), count.getOrDefault(item.getLong(field), 0) + 1);
				} else {

					item.getJsonArray(field).forEach(id -> {

						count.put(CommonUtil.getLong(id), count.getOrDefault(CommonUtil.getLong(id), 0) + 1);
					});

				}
			}

		});

		return count;
	}

	/**
	 * Finds records in other stores that point at id, grouped under each descriptor's entity name;
	 * the scan runs in executeBlocking, off the event loop. Without descriptors the future
	 * completes at once with an empty object.
	 */
	public Future<JsonObject> getReferenceEntities(long id) {

		final Promise<JsonObject> promise = Promise.promise();

		if (referenceEntities != null && !referenceEntities.isEmpty()) {

			Bootstrap.vertx().executeBlocking(future -> {

				JsonObject referenceEntities = new JsonObject();

				// When two descriptors share an entity name, the later one's result replaces the
				// earlier one under that key.
				this.referenceEntities.forEach(referenceEntity -> {
					
					final AbstractConfigStore store = getConfigStore((ConfigStore) referenceEntity.get("ref.entity.store"));
					
					final String refProperty = CommonUtil.getString(referenceEntity.get("ref.entity.prop"));

					final APIConstants.Entity refEntity = (APIConstants.Entity) referenceEntity.get("ref.entity");

					switch (((APIConstants.ReferenceEntityPropertyType) referenceEntity.get("ref.entity.prop.type"))) {

					// The referencing store's refProperty holds id as a single Long.
					case VALUE:

						JsonArray entities = store.getItemsByValue(refProperty, id);

						if (entities != null && !entities.isEmpty()) {

							referenceEntities.put(refEntity.getName(),
									new JsonArray(entities.stream().map(
											item -> CommonUtil.removeSensitiveFields(JsonObject.mapFrom(item), true))
											.collect(Collectors.toList())));
						}

					break;

					// The referencing store holds id inside a nested array at
					// refProperty."ref.entity.nested.prop".
					case MULTIMAP_VALUE:

						entities = store.getItemsByMapMultiValueField(refProperty,
								CommonUtil.getString(referenceEntity.get("ref.entity.nested.prop")), id);

						if (entities != null && !entities.isEmpty()) {

							referenceEntities.put(refEntity.getName(),
									new JsonArray(entities.stream().map(
											item -> CommonUtil.removeSensitiveFields(JsonObject.mapFrom(item), true))
											.collect(Collectors.toList())));
						}

						break;
						
					// The referencing store must have the context key equal to the context value
					// and the condition field equal to id.
					case CONTEXT_VALUE:
						 entities = store.flatItemsByValue(CommonUtil.getString(referenceEntity.get("ref.entity.context.prop.key")), referenceEntity.get("ref.entity.context.prop.value"), CommonUtil.getString(referenceEntity.get("ref.entity.context.prop.condition")), id);

						if (entities != null && !entities.isEmpty()) {

							referenceEntities.put(refEntity.getName(),
									new JsonArray(
											entities
													.stream().map(item -> CommonUtil
															.removeSensitiveFields(JsonObject.mapFrom(item), true))
													.collect(Collectors.toList())));
						}
					break;
										
					// The referencing store's refProperty is an array that contains id.
					case MULTI_VALUE :
						
						entities = store.getItemsByMultiValueField(refProperty, id);
						
						if (entities != null && !entities.isEmpty()) {

							referenceEntities.put(refEntity.getName(),
									new JsonArray(entities.stream().map(
											item -> CommonUtil.removeSensitiveFields(JsonObject.mapFrom(item), true))
											.collect(Collectors.toList())));
						}
						
					break;

					// Other reference types add nothing to the result.
					default:

					break;
					}
				});

				future.complete(referenceEntities);

			}, result -> {

				if (result.succeeded()) {

					promise.complete((JsonObject) result.result());
				} else {

					logger.error(result.cause());

					promise.fail(result.cause());
				}
			});
		} else {

			promise.complete(new JsonObject());
		}

		return promise.future();
	}

	/**
	 * Sums, per item id in this store, how many records in other stores reference it, keyed by the
	 * id as a string; descriptor A giving {5:2} and descriptor B giving {5:1} yield {"5":3}.
	 */
	public Future<JsonObject> getReferenceCountsByItem() {

		final Promise<JsonObject> promise = Promise.promise();

		if (referenceEntities != null && !referenceEntities.isEmpty()) {
			
			Bootstrap.vertx().executeBlocking(future -> {
				
				final JsonObject referenceCounts = new JsonObject();
				
				for (Map<String, Object> referenceEntity : referenceEntities) {
					
					AbstractConfigStore store = getConfigStore((ConfigStore) referenceEntity.get("ref.entity.store"));
					
					String refProperty = CommonUtil.getString(referenceEntity.get("ref.entity.prop"));
					
					Object type = referenceEntity.get("ref.entity.prop.type");
					
					Map<Long, Integer> entities = null;
					
					// Only VALUE and MULTI_VALUE descriptors are counted; any other type leaves
					// entities null and is skipped.
					if (type.equals(APIConstants.ReferenceEntityPropertyType.VALUE)) {
						
						entities = store.getUsedCount(refProperty, false);
					} else if (type.equals(APIConstants.ReferenceEntityPropertyType.MULTI_VALUE)) {
						
						entities = store.getUsedCount(refProperty, true);
					}

					if (entities != null && !entities.isEmpty()) {
						
						// Counts for ids not cached in this store are ignored, and ids with no
						// references get no key.
						for (final Long id : items.keySet()) {
							
							if (entities.containsKey(id)) {
								
								String key = CommonUtil.getString(id);
								
								referenceCounts.put(key, referenceCounts.containsKey(key) ? referenceCounts.getInteger(key) + entities.get(id) : entities.get(id));
							} 
						}
					}
				}
				
				future.complete(referenceCounts);

			}, result -> {

				if (result.succeeded()) {

					promise.complete((JsonObject) result.result());
				} else {

					logger.error(result.cause());

					promise.fail(result.cause());
				}
			});
		} else {

			promise.complete(new JsonObject());
		}

		return promise.future();
	}
}
