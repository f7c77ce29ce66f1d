/*
 * Turns raw log lines into enriched, normalized event records and routes them onward. At start it
 * loads parser plugins and compiles parser configs into per-id caches: patterns, date formats,
 * condition keywords, and a source-to-parser index. It also records per-source time zones and
 * registers event-bus consumers that keep those caches current. An event engine feeds each
 * incoming event to filter, which picks the qualifying parsers; parse runs each one into the
 * shared enrichedEvent, then setEventTime and flush send the result on. Every path fills and
 * clears that single enrichedEvent object, so correctness depends on events being handled one at a
 * time.
 */
package com.ixnemex.log;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;
import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.LogForwarderConfigStore;
import com.ixnemex.store.LogParserConfigStore;
import com.ixnemex.store.LogParserPluginConfigStore;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.GeoDBUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A verticle whose caches are plain, unsynchronized maps and sets. They are read and changed by
 * its event-bus handlers and its event-engine handler.
 */
public class LogParser extends AbstractVerticle {
    private static final Logger LOGGER = new Logger(LogParser.class, "log", "Log Parser");
    /**
     * Read once when the class loads. flush cuts the message with substring, so the limit counts
     * UTF-16 chars of the String rather than encoded bytes.
     */
    private static final int MAX_LOG_SIZE_BYTES = MotadataConfigUtil.getMaxLogSizeBytes();
    /**
     * Field names that enrich stores at the top level of the record under their own name, without
     * the category prefix.
     */
    private static final Set<String> METADATA_FIELDS = Set.of("timestamp", "event.timestamp", "event.source", "event.category", "message", "event.pattern.id", "event.received.time", "event.volume.bytes", "event");
    /**
     * Used to turn every character that is not an ASCII letter or digit into a dot. For example,
     * "web logs.client-ip" becomes "web.logs.client.ip".
     */
    private static final Pattern FIELD_PATTERN = Pattern.compile("[^a-zA-Z0-9]");
    /**
     * On the collector and processor paths, flush uses this to turn hyphens in a category into
     * spaces.
     */
    private static final Pattern CATEGORY_PATTERN = Pattern.compile("-");
    /**
     * A single reusable working record. parse resets it with base fields, the parser helpers add
     * to it, and setEventTime and flush read it. finally blocks clear it so no fields leak into
     * the next event.
     */
    private final JsonObject enrichedEvent = new JsonObject();
    /**
     * Parser config keyed by parser id. Entries are added in compile before anything else, so a
     * parser whose regex failed to compile is still present here.
     */
    private final Map<Long, JsonObject> parsers = new HashMap<>();
    /**
     * Maps an event source to the ids of parsers that may handle it, in insertion order, with no
     * duplicate ids. filter tries them in this order.
     */
    private final Map<String, List<Long>> parsersBySource = new HashMap<>();
    /**
     * Maps a source to its time zone. It feeds formatter-based timestamp conversion and is also
     * copied into events handed to custom plugins.
     */
    private final Map<String, String> timezonesBySource = new HashMap<>();
    /**
     * Lower-cased condition keywords per parser id, only for parsers that have at least one
     * keyword.
     */
    private final Map<Long, List<String>> conditionKeywords = new HashMap<>();
    /**
     * Compiled case-insensitive regexes per parser id. compile only fills a missing entry, so an
     * update must remove the old entry first.
     */
    private final Map<Long, Pattern> patterns = new HashMap<>();
    /**
     * Holds the raw format string per parser id, not a formatter object. setEventTime passes it to
     * DateTimeUtil.
     */
    private final Map<Long, String> dateTimeFormatters = new HashMap<>();
    /**
     * Loaded plugins keyed by plugin config id. A custom parser refers to its plugin through its
     * "log.parser.plugin" value.
     */
    private final Map<Long, Plugin> plugins = new HashMap<>();
    /**
     * Keys of the form source + "-" + plugin id. It is seeded at start from configured sources, so
     * flush announces only pairs it has not seen.
     */
    private final Set<String> sources = new HashSet<>();
    /**
     * Keys of the form source + "-" + category. It is only filled by flush as new categories
     * appear.
     */
    private final Set<String> categories = new HashSet<>();
    /**
     * A buffer that is reused across events and handed to LogEngineConstants.write on every
     * non-collector flush.
     */
    private final StringBuilder builder = new StringBuilder(0);
    /**
     * Caches the normalized output key for each raw prefix.field key, so the regex replacement
     * runs once per distinct key.
     */
    private final Map<String, String> enrichedFields = new HashMap<>();
    /**
     * Only created on the APP role; on other roles it stays null when passed to write. Maps a key
     * to a JSON array of column names.
     */
    private JsonObject indexableColumns;
    /**
     * Created at the end of start and stopped in stop. It delivers incoming events to filter.
     */
    private EventEngine eventEngine;
    /**
     * A Guava Bloom filter of IP strings for which a geo lookup returned nothing, so enrich can
     * skip repeating those lookups.
     */
    private BloomFilter<String> garbageIPAddresses;
    /**
     * Only created on the APP role and passed to write, so it stays null elsewhere.
     */
    private Set<String> mappers;

    /**
     * Loads plugins, parsers, time zones and known sources, then registers role-specific consumers
     * and starts the event engine last. The event engine receives the promise, so it decides when
     * start succeeds. Any exception thrown here fails the promise directly.
     */
    public void start(final Promise<Void> promise) throws Exception {
        try {
            // remembers IP addresses the geo lookup could not resolve, so they are not looked up again
            garbageIPAddresses = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), 5_000_000, 0.005);

            // Plugins load first. loadPlugin catches its own errors, so one broken plugin does not
            // stop the rest or the start.
            var items = LogParserPluginConfigStore.getStore().getItems();

            for (var index = 0; index < items.size(); index++) {
                loadPlugin(items.getJsonObject(index));
            }

            // compile also catches its own errors, so one bad parser config, such as a malformed
            // regex, only affects that parser.
            items = LogParserConfigStore.getStore().getItems();

            for (var index = 0; index < items.size(); index++) {
                compile(items.getJsonObject(index));
            }

            items = EventSourceConfigStore.getStore().getItems();

            for (var index = 0; index < items.size(); index++) {
                final var item = items.getJsonObject(index);

                // Null entries are skipped rather than failing start.
                if (item == null) {
                    continue;
                }

                // Only sources with a configured time zone are recorded. setEventTime falls back
                // to an empty zone string for the others.
                if (item.containsKey("event.timezone")) {
                    timezonesBySource.put(item.getString("event.source"), item.getString("event.timezone"));
                }
            }

            var eventSources = EventSourceConfigStore.getStore().getItemsByMultiValueField("event.type", "log");

            for (var index = 0; index < eventSources.size(); index++) {
                var item = eventSources.getJsonObject(index);

                var source = item.getString("event.source");

                if (item.containsKey("plugin.id")) {
                    for (var id : item.getJsonArray("plugin.id")) {
                        sources.add(source + "-" + id);
                    }
                }
            }

            // The probe, plugin test and indexable-column consumers, and the mappers and
            // indexableColumns state they use, exist only on the APP role.
            if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.APP) {
                mappers = new HashSet<>();

                indexableColumns = new JsonObject();

                loadIndexableColumns();

                // Test-parses a sample file. The message body is both the request and the parser
                // config used for each line. It replies with the lines read, one true/false status
                // per line, and the fields collected across all lines.
                vertx.eventBus().localConsumer("log.parsing.probe", (Message<JsonObject> message) -> {
                    try {
                        var event = message.body();

                        var fields = new LinkedHashMap<String, List<String>>();

                        // The capacity comes from maximum.events. If that key is missing, unboxing
                        // the null throws and the catch below turns it into a failed reply.
                        var statuses = new ArrayList<Boolean>(event.getInteger("maximum.events"));

                        var events = new JsonArray();

                        if (event.containsKey("sample.file")) {
                            // The uploads directory is made absolute and normalized so it can be
                            // compared with the resolved sample path.
                            var uploadDir = Paths.get(GlobalConstants.CURRENT_DIR.concat(GlobalConstants.PATH_SEPARATOR).concat("uploads")).toAbsolutePath().normalize();

                            var logFile = uploadDir.resolve(event.getString("sample.file")).normalize();

                            // The normalized file must still lie under the uploads directory. A
                            // name such as "../config/x" normalizes outside it, so no lines are
                            // read and the request ends in the failure reply.
                            if (logFile.startsWith(uploadDir) && Bootstrap.vertx().fileSystem().existsBlocking(logFile.toString())) {
                                try (var lines = Files.lines(logFile)) {
                                    // At most maximum.events lines are read. Each line is trimmed
                                    // before it is stored and before it is parsed, so the statuses
                                    // stay aligned with the returned events.
                                    lines.limit(event.getInteger("maximum.events")).forEach(log -> {
                                        events.add(log.trim());

                                        statuses.add(parse(event, log.trim(), fields));
                                    });
                                }
                            }
                        }

                        // Statuses are empty only when no line was read, for example a missing
                        // file or an empty one. A file whose lines all failed to parse still gets
                        // a normal reply with false statuses.
                        if (!statuses.isEmpty()) {
                            message.reply(new JsonObject().put("events", events).put("parsing.statuses", statuses).put("parsed.fields", fields));
                        } else {
                            message.fail(-1, "Failed to parse logs: no valid parser/pattern found");
                        }
                    } catch (final Exception exception) {
                        LOGGER.error(exception);

                        message.fail(-1, exception.getMessage());
                    } finally {
                        // Clears the working record whatever the outcome, because the probe parse
                        // path fills it.
                        enrichedEvent.clear();
                    }
                });

                // Tests one event against a custom plugin. The body carries the event text and the
                // "log.parser.plugin" id used to find the plugin. processFlow is false, so nothing
                // is forwarded as flow. The raw "event" key is dropped from the reply.
                vertx.eventBus().localConsumer("log.parser.plugin.parse", (Message<JsonObject> message) -> {
                    var event = message.body();

                    try {
                        enrichedEvent.clear();

                        // A fresh JsonObject holding only the trimmed event text is what the
                        // plugin receives and mutates.
                        if (parseLogByCustomPlugin(new JsonObject().put("event", event.getString("event").trim()), event, false)) {
                            enrichedEvent.remove("event");

                            message.reply(enrichedEvent);
                        } else {
                            message.fail(-1, "Failed to compile java class");
                        }
                    } catch (final Exception exception) {
                        LOGGER.error(exception);

                        message.fail(-1, "Failed to compile java class");
                    } finally {
                        enrichedEvent.clear();
                    }
                });

                // Merges column names into indexableColumns. Given event.context {"k": {"a": 1,
                // "b": 2}}, key "k" gains "a" and "b" once each, and the values are ignored. An
                // empty body is ignored; a body without event.context throws and gets a failed
                // reply.
                vertx.eventBus().<JsonObject>localConsumer("indexable.column.update").handler(message -> {
                    var event = message.body();

                    try {
                        if (!event.isEmpty()) {
                            final var context = event.getJsonObject("event.context");

                            for (var entry : context.getMap().entrySet()) {
                                // Makes sure the key has an array before the contains and add
                                // calls below read it.
                                indexableColumns.getMap().computeIfAbsent(entry.getKey(), val -> new JsonArray());

                                for (var column : JsonObject.mapFrom(entry.getValue()).getMap().entrySet()) {
                                    if (!indexableColumns.getJsonArray(entry.getKey()).contains(column.getKey())) {
                                        indexableColumns.getJsonArray(entry.getKey()).add(column.getKey());
                                    }
                                }
                            }
                        }
                    } catch (final Exception exception) {
                        message.fail(-1, exception.getMessage());

                        LOGGER.error(exception);
                    }
                }).exceptionHandler(LOGGER::error);
            }

            // Registered on every role. It applies parser, plugin and event-source changes from
            // the store to the local caches, keyed by the notification's id.
            vertx.eventBus().<JsonObject>localConsumer("change.notification").handler(message -> {
                final var event = message.body();

                final var id = event.getLong("id");

                switch (EventBusConstants.ChangeNotificationType.valueOf(event.getString("change.notification.type"))) {
                    // Reloading replaces the plugins entry for that id. If the class file is
                    // missing, loadPlugin asks for a build and fills the entry later,
                    // asynchronously.
                    case ADD_LOG_PARSER_PLUGIN, UPDATE_LOG_PARSER_PLUGIN -> {
                        var item = LogParserPluginConfigStore.getStore().getItem(id);

                        if (item != null) {
                            loadPlugin(item);
                        }
                    }
                    case DELETE_LOG_PARSER_PLUGIN -> plugins.remove(id);
                    case ADD_LOG_PARSER -> compile(LogParserConfigStore.getStore().getItem(id));
                    // The cached regex, format and keywords are removed first because compile only
                    // adds regex and format entries when absent. Without the removal an edited
                    // regex would keep its old compiled form, and cleared keywords would stay in
                    // force.
                    case UPDATE_LOG_PARSER -> {
                        final var item = LogParserConfigStore.getStore().getItem(id);

                        parsers.put(id, item);

                        patterns.remove(id);
                        dateTimeFormatters.remove(id);
                        conditionKeywords.remove(id);

                        compile(item);

                        // When the notification lists entities, this parser is detached from those
                        // sources. Otherwise it is attached to every source in the config's entity
                        // list.
                        if (event.containsKey("entities")) {
                            for (var value : event.getJsonArray("entities")) {
                                var source = CommonUtil.getString(value);

                                if (parsersBySource.containsKey(source)) {
                                    parsersBySource.get(source).removeIf(id::equals);

                                    // An empty list is removed so filter's containsKey no longer
                                    // finds the source.
                                    if (parsersBySource.get(source).isEmpty()) {
                                        parsersBySource.remove(source);
                                    }
                                }
                            }
                        } else if (item.containsKey("log.parser.entities") && !item.getJsonArray("log.parser.entities").isEmpty()) {
                            for (var value : item.getJsonArray("log.parser.entities")) {
                                var source = CommonUtil.getString(value);

                                parsersBySource.computeIfAbsent(source, val -> new ArrayList<>());

                                if (parsersBySource.get(source).stream().noneMatch(id::equals)) {
                                    parsersBySource.get(source).add(id);
                                }
                            }
                        }
                    }
                    // Drops all cached state for the parser. Source lists keep their keys even if
                    // they become empty.
                    case DELETE_LOG_PARSER -> {
                        parsers.remove(id);
                        patterns.remove(id);
                        dateTimeFormatters.remove(id);
                        conditionKeywords.remove(id);

                        parsersBySource.forEach((source, ids) -> ids.removeIf(id::equals));
                    }
                    // The key used here is object.ip, and the time zone is re-read from the store,
                    // not from the message.
                    case UPDATE_EVENT_SOURCE -> {
                        if (event.containsKey("event.timezone")) {
                            timezonesBySource.put(event.getString("object.ip"), EventSourceConfigStore.getStore().getItemByValue("event.source", event.getString("object.ip")).getString("event.timezone"));
                        }
                    }
                    default -> {
                    }
                }
            }).exceptionHandler(LOGGER::error);

            // Collector and processor roles learn about config changes through this consumer. The
            // switch key is the collection name followed directly by the request, e.g.
            // "log.parser" + "update" gives "log.parserupdate".
            if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_PROCESSOR) {
                vertx.eventBus().<JsonObject>localConsumer("config.change").handler(message -> {
                    switch (message.body().getString("collection").concat(message.body().getString("request"))) {
                        case "log.parser.plugincreate" -> {
                            try {
                                final var item = LogParserPluginConfigStore.getStore().getItem(message.body().getLong("id"));

                                if (item != null) {
                                    loadPlugin(item);
                                }
                            } catch (final Exception exception) {
                                LOGGER.error(exception);

                                promise.fail(exception.getMessage());
                            }
                        }
                        case "log.parsercreate" -> compile(LogParserConfigStore.getStore().getItem(message.body().getLong("id")));
                        // compile first adds this id to every source in log.parser.entities, so
                        // the loop then only has to drop it from sources no longer listed. A
                        // source that has no list yet gets one from compile.
                        case "log.parserupdate" -> {
                            final var id = message.body().getLong("id");

                            final var item = LogParserConfigStore.getStore().getItem(id);

                            parsers.put(id, item);

                            patterns.remove(id);
                            dateTimeFormatters.remove(id);
                            conditionKeywords.remove(id);

                            compile(item);

                            for (var entry : parsersBySource.entrySet()) {
                                var source = entry.getKey();

                                var parserIds = entry.getValue();

                                // parserIds holds Long values and id is a Long, so remove(id)
                                // removes that element by value, not by index.
                                if (parserIds.contains(id)) {
                                    if (!item.getJsonArray("log.parser.entities").contains(source)) {
                                        parserIds.remove(id);
                                    }
                                } else {
                                    if (item.getJsonArray("log.parser.entities").contains(source)) {
                                        parserIds.add(id);
                                    }
                                }
                            }
                        }
                        // Source creates and updates carry the source and its time zone inside
                        // "result". Both must be present for the map to change.
                        case "event.sourcecreate", "event.sourceupdate" -> {
                            var result = message.body().getJsonObject("result");

                            if (result.containsKey("event.source") && result.containsKey("event.timezone")) {
                                timezonesBySource.put(result.getString("event.source"), result.getString("event.timezone"));
                            }
                        }
                        default -> {
                        }
                    }
                });
            }

            // The processor role takes events from a remote publisher on the configured port, in
            // addition to the local settings used by the other roles. Both engines hand every
            // event to filter and get the start promise.
            if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_PROCESSOR) {
                eventEngine = new EventEngine().setLogger(LOGGER).setEventType(config().getString("event.type")).setPersistEventOffset(true).setRemoteEventProcessor(true).setRemoteEventPublisher(CommonUtil.getRemoteEventSubscriber()).setRemoteEventPublisherPort(MotadataConfigUtil.getLogProcessorPort()).setEventHandler(event -> filter(event)).start(vertx, promise);

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("For Bootstrap type: %s", Bootstrap.bootstrapType()));
                }
            } else {
                eventEngine = new EventEngine().setLogger(LOGGER).setEventType(config().getString("event.type")).setPersistEventOffset(true).setEventHandler(event -> filter(event)).start(vertx, promise);

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("For Bootstrap type: %s", Bootstrap.bootstrapType()));
                }
            }

            // onComplete fires on failure as well as on success, so this debug line is logged in
            // both cases.
            promise.future().onComplete(completionHandler -> {
                LOGGER.debug(config().getString("event.type") + " started successfully!!!");
            });
        } catch (Exception exception) {
            LOGGER.error(exception);

            promise.fail(exception);
        }
    }

    /**
     * Picks the parsers that may handle an event and starts parsing. Events that already carry a
     * remote processor uuid and no log.collector key were parsed upstream and go straight to
     * flush.
     */
    private void filter(JsonObject event) {
        try {
            event.remove("copy.required");

            if (event.containsKey("remote.event.processor.uuid") && !event.containsKey("log.collector")) {
                flush(event);
            } else {
                var source = event.getString("event.source");

                event.put("event.source", source);

                // Events without a source are dropped here without any record being written.
                if (CommonUtil.isNotNullOrEmpty(source)) {
                    var qualified = new JsonArray();

                    // An explicit "id" on the event selects exactly that parser and skips the
                    // keyword checks.
                    if (event.containsKey("id")) {
                        qualified.add(event.getLong("id"));
                    } else {
                        if (parsersBySource.containsKey(source)) {
                            for (var id : parsersBySource.get(source)) {
                                var parser = parsers.get(id);

                                // With condition "all", every keyword must appear in the
                                // lower-cased event; otherwise one is enough. For keywords [deny,
                                // tcp] and the event "DENY udp", "all" skips the parser while any
                                // other condition keeps it. Parsers without keywords always
                                // qualify.
                                if (!parser.getJsonArray("log.parser.condition.keywords").isEmpty()) {
                                    if (parser.getString("log.parser.condition").equals("all") ? !conditionKeywords.get(parser.getLong("id")).stream().allMatch(event.getString("event").toLowerCase()::contains) : !conditionKeywords.get(parser.getLong("id")).stream().anyMatch(event.getString("event").toLowerCase()::contains)) {
                                        continue;
                                    }
                                }

                                qualified.add(id);
                            }
                        }
                    }

                    // Called even when nothing qualified; parse then writes the event as an
                    // unparsed "other" record.
                    parse(event, qualified);
                }
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Tries the qualified parsers in order. Each one that succeeds produces and flushes its own
     * record, so an event that two parsers accept is written twice. The working record is reset to
     * the same base fields before each attempt.
     */
    private void parse(final JsonObject event, final JsonArray qualifiedParsers) {
        try {
            var parsed = false;

            if (qualifiedParsers != null && !qualifiedParsers.isEmpty()) {
                for (var index = 0; index < qualifiedParsers.size(); index++) {
                    var parser = parsers.get(qualifiedParsers.getLong(index));

                    enrichedEvent.clear().put("event.source", event.getString("event.source")).put("event.received.time", event.getLong("event.received.time")).put("message", event.getString("event")).put("event", event.getString("event")).put("event.volume.bytes", event.getInteger("event.volume.bytes"));

                    if (parse(event, parser)) {
                        // A parser that did not set a category gives its own name as the category.
                        if (CommonUtil.isNullOrEmpty(enrichedEvent.getString("event.category"))) {
                            enrichedEvent.put("event.category", parser.getString("log.parser.name"));
                        }

                        enrichedEvent.put("event.source.type", parser.getString("log.parser.source.type")).put("plugin.id", parser.getInteger("plugin.id"));

                        // Must run before flush, which reads event.timestamp and on non-collector
                        // roles drops records older than the cutoff.
                        setEventTime(parser);

                        flush();

                        parsed = true;
                    }
                }
            }

            // The fallback record uses the "other" category and source type and the unknown-event
            // plugin id. Its timestamp is the received time, read back from the put earlier in
            // this same chain.
            if (!parsed) {
                enrichedEvent.clear().put("event.source", event.getString("event.source")).put("event.received.time", event.getLong("event.received.time")).put("message", event.getString("event")).put("event.category", LogEngineConstants.Type.OTHER.getName()).put("plugin.id", DatastoreConstants.PluginId.UNKNOWN_LOG_EVENT.getName()).put("event.source.type", LogEngineConstants.Type.OTHER.getName()).put("event.timestamp", enrichedEvent.getLong("event.received.time")).put("event.volume.bytes", event.getInteger("event.volume.bytes")).put("event", event.getString("event"));

                flush();
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        } finally {
            enrichedEvent.clear();
        }
    }

    /**
     * Chooses the parser routine by type. A REGEX parser whose pattern failed to compile gets null
     * and reports false. Custom plugins may forward flow data only on the observability edition.
     */
    private boolean parse(final JsonObject event, final JsonObject context) {
        return switch (LogEngineConstants.LogParserType.valueOfName(context.getString("log.parser.type"))) {
            case REGEX -> parseLogByPattern(event, context, patterns.get(context.getLong("id")), false);
            case JSON -> parseJSONLog(event, context, false);
            case DELIMITER -> parseLogByDelimiter(event, context, false);
            case CUSTOM -> (LicenseUtil.LICENSE_EDITION.get() == LicenseUtil.LicenseEdition.OBSERVABILITY) ? parseLogByCustomPlugin(event, context, true) : parseLogByCustomPlugin(event, context, false);
        };
    }

    /**
     * Sends the working record, then clears it so the next parser attempt starts empty.
     */
    private void flush() {
        flush(enrichedEvent);

        enrichedEvent.clear();
    }

    /**
     * On collector and processor roles the record is checked, trimmed and sent to the remote
     * address. On other roles it registers new source/plugin and source/category pairs, then fans
     * the record out to policy, stats, forwarders and storage.
     */
    private void flush(final JsonObject event) {
        if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_PROCESSOR) {
            // Collector-side records without a parsed time are stamped with the current time in
            // seconds.
            if (!event.containsKey("event.timestamp")) {
                event.put("event.timestamp", DateTimeUtil.currentSeconds());
            }

            event.put("event.category", CATEGORY_PATTERN.matcher(event.getString("event.category")).replaceAll(" "));

            // timestamps before 2020-01-01 UTC are treated as invalid
            if (event.getLong("event.timestamp") < 1_577_836_800) {
                LOGGER.warn(String.format("Log dropped due to invalid timestamp, %s", event.encode()));

                return;
            }

            var message = event.getString("message");

            if (message.length() > MAX_LOG_SIZE_BYTES) {
                message = message.substring(0, MAX_LOG_SIZE_BYTES);

                event.put("message", message);

                if (CommonUtil.traceEnabled()) {
                    LOGGER.trace(String.format("%s trimmed to %d bytes, reason: log size is too big", message, MAX_LOG_SIZE_BYTES));
                }
            }

            // The record is tagged with this node's registration id, along with event type "log".
            vertx.eventBus().send("remote", event.put("event.type", "log").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()));
        } else {
            // events forwarded by a remote processor were already trimmed and validated there
            if (!CommonUtil.isNotNullOrEmpty(CommonUtil.getString(event.remove("remote.event.processor.uuid")))) {
                event.put("event.category", event.getString("event.category").replaceAll("-", " "));

                var message = event.getString("message");

                if (message.length() > MAX_LOG_SIZE_BYTES) {
                    message = message.substring(0, MAX_LOG_SIZE_BYTES);

                    event.put("message", message);

                    if (CommonUtil.traceEnabled()) {
                        LOGGER.trace(String.format("%s trimmed to %d bytes, reason: log size is too big", message, MAX_LOG_SIZE_BYTES));
                    }
                }

                if (event.getLong("event.timestamp") < 1_577_836_800) {
                    LOGGER.warn(String.format("Log dropped due to invalid timestamp, %s", event.encode()));

                    return;
                }
            }

            var source = event.getString("event.source");

            if (!(sources.contains(source + "-" + event.getInteger("plugin.id"))) && !(categories.contains(source + "-" + event.getString("event.category")))) {
                if (CommonUtil.debugEnabled()) {
                    LOGGER.debug(source + " registered with plugin id = " + event.getInteger("plugin.id") + " & category = " + event.getString("event.category"));
                }

                sources.add(source + "-" + event.getInteger("plugin.id"));

                categories.add(source + "-" + event.getString("event.category"));

                vertx.eventBus().send("change.local.notification", new JsonObject().put("event.source", source).put("event", "log").put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE).put("event.category", event.getString("event.category")).put("plugin.id", event.getInteger("plugin.id")));

                // The payload is the source type, "``||``", then plugin id + "-" + category.
                vertx.eventBus().publish("event.category.update", event.getString("event.source.type") + "``||``" + event.getInteger("plugin.id") + "-" + event.getString("event.category"));
            } else {
                if (!sources.contains(source + "-" + event.getInteger("plugin.id"))) {
                    if (CommonUtil.debugEnabled()) {
                        LOGGER.debug(source + " registered with plugin id = " + event.getInteger("plugin.id"));
                    }

                    sources.add(source + "-" + event.getInteger("plugin.id"));

                    vertx.eventBus().send("change.local.notification", new JsonObject().put("event.source", source).put("event", "log").put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE).put("plugin.id", event.getInteger("plugin.id")));
                }

                if (!categories.contains(source + "-" + event.getString("event.category"))) {
                    if (CommonUtil.debugEnabled()) {
                        LOGGER.debug(source + " registered with category = " + event.getString("event.category"));
                    }

                    categories.add(source + "-" + event.getString("event.category"));

                    vertx.eventBus().send("change.local.notification", new JsonObject().put("event.source", source).put("event", "log").put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE).put("event.category", event.getString("event.category")));

                    vertx.eventBus().publish("event.category.update", event.getString("event.source.type") + "``||``" + event.getInteger("plugin.id") + "-" + event.getString("event.category"));
                }
            }

            // Every record reaches policy qualification, stats and storage. Forwarding happens
            // only when at least one forwarder config exists.
            vertx.eventBus().send("event.policy.qualify", event);

            // The stat key is source, category and source type joined with "``||``".
            vertx.eventBus().send("log.stat", event.put("event.stat.key", event.getString("event.source") + "``||``" + event.getString("event.category") + "``||``" + event.getString("event.source.type")));

            if (CommonUtil.isNotNullOrEmpty(LogForwarderConfigStore.getStore().getItems())) {
                vertx.eventBus().send("log.forwarder", event);
            }

            LogEngineConstants.write(event, mappers, builder, indexableColumns);
        }
    }

    /**
     * Sets event.timestamp in seconds, starting from the received time. A custom plugin's
     * "timestamp" is taken as-is. Other parsers convert: numeric seconds are taken as-is, numeric
     * millis are divided by 1,000 (1700000000123 becomes 1700000000), and formatter values are
     * converted with the stored format and the source's time zone. Any leftover raw "timestamp" is
     * removed. On an exception the received time, or whatever was already set, remains.
     */
    private void setEventTime(final JsonObject context) {
        try {
            enrichedEvent.put("event.timestamp", enrichedEvent.getValue("event.received.time"));

            if (LogEngineConstants.LogParserType.CUSTOM.equals(LogEngineConstants.LogParserType.valueOfName(CommonUtil.getString(context.getString("log.parser.type"))))) {
                if (enrichedEvent.containsKey("timestamp")) {
                    enrichedEvent.put("event.timestamp", enrichedEvent.remove("timestamp"));
                }
            } else {
                if (enrichedEvent.containsKey("timestamp")) {
                    if (LogEngineConstants.LogDateTimeFormatterType.NUMERIC.getName().equals(context.getString("log.parser.date.time.formatter.type"))) {
                        if (LogEngineConstants.LogDateTimeUnit.SECONDS.getName().equals(context.getString("log.parser.date.time.format"))) {
                            enrichedEvent.put("event.timestamp", enrichedEvent.remove("timestamp"));
                        } else if (LogEngineConstants.LogDateTimeUnit.MILLIS.getName().equals(context.getString("log.parser.date.time.format"))) {
                            enrichedEvent.put("event.timestamp", CommonUtil.getLong(enrichedEvent.remove("timestamp")) / 1_000);
                        }
                    } else if (LogEngineConstants.LogDateTimeFormatterType.FORMATTER.getName().equals(context.getString("log.parser.date.time.formatter.type")) && dateTimeFormatters.get(context.getLong("id")) != null) {
                        enrichedEvent.put("event.timestamp", DateTimeUtil.timestampToSeconds(dateTimeFormatters.get(context.getLong("id")), CommonUtil.getString(enrichedEvent.remove("timestamp")), timezonesBySource.getOrDefault(enrichedEvent.getString("event.source"), "")));
                    }

                    // Covers the cases not converted above, such as an unknown numeric unit or a
                    // missing format, so a raw timestamp never reaches flush.
                    enrichedEvent.remove("timestamp");
                }
            }
        } catch (Exception exception) {
            LOGGER.warn(exception);
        }
    }

    /**
     * Uses find, so the regex may match anywhere in the event. Capture groups are paired with
     * log.parser.fields in order. A null pattern or no match returns false; a match with no field
     * list returns true with nothing extracted.
     */
    private boolean parseLogByPattern(final JsonObject event, final JsonObject context, final Pattern pattern, final boolean testProbe) {
        var parsed = false;
        try {
            if (pattern != null) {
                final var matcher = pattern.matcher(event.getString("event"));

                if (matcher.find()) {
                    final var fields = context.getJsonArray("log.parser.fields");

                    var fieldIndex = 0;

                    if (fields != null) {
                        final var prefix = event.getString("event.category", context.getString("log.parser.name"));

                        // skip the whole-match group when every field has its own capture group
                        final var firstGroup = (matcher.groupCount() == fields.size()) ? 1 : 0;

                        // A group that did not take part in the match is null and is skipped, but
                        // it still consumes its field slot, so later fields keep their group
                        // pairing.
                        for (var groupIndex = firstGroup; groupIndex <= matcher.groupCount() && fieldIndex < fields.size(); groupIndex++, fieldIndex++) {
                            final var field = fields.getJsonObject(fieldIndex);

                            if (matcher.group(groupIndex) != null) {
                                enrich(prefix, matcher.group(groupIndex).trim(), field.getString(com.ixnemex.api.LogParser.LogParserField.NAME.getName()), field.getString(com.ixnemex.api.LogParser.LogParserField.TYPE.getName()), event.getString("event"), testProbe);
                            }
                        }
                    }

                    parsed = true;
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }

        return parsed;
    }

    /**
     * The whole event must be a JSON object, or the parse throws and returns false. With
     * log.parser.log.positions, each position is a top-level key whose value goes to the field at
     * the same index. Without positions, the log's keys are copied over the working record,
     * replacing same-named keys such as "message".
     */
    private boolean parseJSONLog(final JsonObject event, final JsonObject context, final boolean testProbe) {
        var parsed = false;
        try {
            final var log = new JsonObject(event.getString("event"));

            final var positions = context.getJsonArray("log.parser.log.positions");

            if (positions != null && !positions.isEmpty()) {
                final var fields = context.getJsonArray("log.parser.fields");

                final var prefix = event.getString("event.category", context.getString("log.parser.name"));

                for (var index = 0; index < positions.size(); index++) {
                    var field = fields.getJsonObject(index);

                    // getValue reads a plain top-level key, and a missing key yields null, which
                    // enrich ignores.
                    enrich(prefix, log.getValue(positions.getString(index)), field.getString(com.ixnemex.api.LogParser.LogParserField.NAME.getName()), field.getString(com.ixnemex.api.LogParser.LogParserField.TYPE.getName()), event.getString("event"), testProbe);
                }
            } else {
                enrichedEvent.mergeIn(log, false);
            }

            parsed = true;
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }

        return parsed;
    }

    /**
     * Splits the event on the literal delimiter. Column indexes listed in positions take the field
     * at the same position in log.parser.fields. For "a|b|c" with positions [2, 0] and fields [X,
     * Y], "c" becomes X and "a" becomes Y.
     */
    private boolean parseLogByDelimiter(final JsonObject event, final JsonObject context, final boolean testProbe) {
        var parsed = false;
        try {
            final var positions = context.getJsonArray("log.parser.log.positions").getList();

            // Pattern.quote makes characters such as "|" or "." literal. String.split drops
            // trailing empty columns, so "a|b|" yields two.
            final var fields = event.getString("event").split(Pattern.quote(context.getString("log.parser.delimiter")));

            final var keys = context.getJsonArray("log.parser.fields");

            // A line without the delimiter yields one column and is reported as not parsed.
            if (fields.length > 1 && keys != null) {
                parsed = true;

                final var prefix = event.getString("event.category", context.getString("log.parser.name"));

                for (var index = 0; index < fields.length; index++) {
                    if (positions.contains(index)) {
                        final var field = keys.getJsonObject(positions.indexOf(index));

                        enrich(prefix, fields[index].trim(), field.getString(com.ixnemex.api.LogParser.LogParserField.NAME.getName()), field.getString(com.ixnemex.api.LogParser.LogParserField.TYPE.getName()), event.getString("event"), testProbe);
                    }
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }

        return parsed;
    }

    /**
     * Adds the received time and any source time zone to the event, then calls the plugin's parse,
     * which fills the event in place. A null return means success, and every resulting key is fed
     * to enrich with the key as both field name and type. Any other return is treated as an error
     * and logged at trace.
     */
    private boolean parseLogByCustomPlugin(JsonObject event, final JsonObject context, final boolean processFlow) {
        var parsed = false;

        try {
            if (!event.containsKey("event.received.time")) {
                event.put("event.received.time", DateTimeUtil.currentSeconds());
            }

            if (timezonesBySource.containsKey(event.getString("event.source"))) {
                event.put("event.timezone", timezonesBySource.get(event.getString("event.source")));
            }

            // A missing plugin entry throws here, and the catch turns it into a false result.
            var error = plugins.get(context.getLong("log.parser.plugin")).method().invoke(plugins.get(context.getLong("log.parser.plugin")).instance(), event);

            if (error == null) {
                if (processFlow && event.containsKey("flow") && !LicenseUtil.DAILY_FLOW_QUOTA_REACHED.get()) {
                    var flow = event.getJsonObject("flow").put("peer_ip_src", event.getString("event.source"));

                    // The flow quota is only charged on the APP role. Collector and processor
                    // roles forward flow data without the check.
                    if (Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_COLLECTOR || Bootstrap.bootstrapType() == GlobalConstants.BootstrapType.EVENT_PROCESSOR || LicenseUtil.updateUsedFlowQuota(flow.toBuffer().length())) {
                        // Volume is measured as the byte length of the encoded flow object.
                        vertx.eventBus().send("flow", flow.put("event.volume.bytes", flow.toBuffer().length()));

                        if (CommonUtil.traceEnabled()) {
                            LOGGER.trace(String.format("Log to Flow: %s", event.encode()));
                        }
                    }
                }

                // flow is removed so it is not enriched as a field.
                event.remove("flow");

                String prefix = event.getString("event.category", context.getString("log.parser.name"));

                for (var fields : event) {
                    // A plugin key named "timestamp" therefore becomes the record's raw timestamp.
                    // Keys in METADATA_FIELDS, "event" among them, are stored unprefixed.
                    enrich(prefix, fields.getValue(), fields.getKey(), fields.getKey(), event.getString("message", event.getString("event")), false);
                }

                parsed = true;
            } else if (CommonUtil.traceEnabled()) {
                LOGGER.trace(String.format("%s - {%s, %s} [%s]", error, event.getString("event.source"), context.getString("log.parser.name"), event.getString("event")));
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);

            // Reflection wraps exceptions thrown inside the plugin in an
            // InvocationTargetException, so the cause is logged as well.
            LOGGER.error(exception.getCause());
        }

        return parsed;
    }

    /**
     * Loads plugin class "plugins." + the plugin name with hyphens and spaces removed; "My
     * Parser-2" becomes plugins.MyParser2. The class needs a public no-argument constructor and a
     * parse(JsonObject) method. If its compiled class file is absent, a build is requested and the
     * plugin is registered only when the reply reports success.
     */
    private void loadPlugin(final JsonObject plugin) {
        try {
            var fileName = plugin.getString("log.parser.plugin.name").replace("-", "").replace(" ", "");

            if (vertx.fileSystem().existsBlocking(GlobalConstants.CURRENT_DIR.concat(GlobalConstants.PATH_SEPARATOR).concat("plugin-scripts").concat(GlobalConstants.PATH_SEPARATOR).concat("plugins").concat(GlobalConstants.PATH_SEPARATOR).concat(fileName).concat(".class"))) {
                final var pluginClass = Class.forName("plugins.".concat(plugin.getString("log.parser.plugin.name").replace("-", "").replace(" ", "")), true, LogEngineConstants.LOG_PLUGIN_CLASS_LOADER);

                plugins.put(plugin.getLong("id"), new Plugin(pluginClass.getConstructor().newInstance(), pluginClass.getDeclaredMethod("parse", JsonObject.class)));
            } else {
                // the compiled plugin is missing, ask for it to be built and load it once that succeeds
                Bootstrap.vertx().eventBus().<JsonObject>request("change.local.notification", plugin.put("filename", fileName).put(".reply", "yes").put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_LOG_PARSER_PLUGIN), reply -> {
                    if (reply.succeeded()) {
                        try {
                            final var item = reply.result().body();

                            // Only a "succeed" status registers the plugin. Any other reply, or a
                            // failed request, is only logged.
                            if (item.containsKey("status") && "succeed".equalsIgnoreCase(item.getString("status"))) {
                                final var pluginClass = Class.forName("plugins.".concat(plugin.getString("log.parser.plugin.name").replace("-", "").replace(" ", "")), true, LogEngineConstants.LOG_PLUGIN_CLASS_LOADER);

                                plugins.put(plugin.getLong("id"), new Plugin(pluginClass.getConstructor().newInstance(), pluginClass.getDeclaredMethod("parse", JsonObject.class)));

                                LOGGER.info(String.format("%s parser plugin added", plugin.getString("log.parser.plugin.name")));
                            } else {
                                if (item.containsKey("error") && "Failed to find parse method in the script".equalsIgnoreCase(item.getString("error"))) {
                                    LOGGER.warn("Failed to find parse method in the script");
                                } else {
                                    LOGGER.warn("Timed out");
                                }
                            }
                        } catch (final Exception exception) {
                            LOGGER.error(exception);
                        }
                    } else {
                        LOGGER.warn("Timed out");
                    }
                });
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Routes one extracted value into the working record. Null values are ignored. A
     * "timestamp"-typed value is stored raw and its text is removed from the message, so "12:00:01
     * login ok" becomes "login ok". Metadata names are stored as they are. Other values are
     * dropped if empty, "null", "-", "\" or "/"; otherwise they are stored under a normalized
     * prefix.field key, or under the bare field name in probe mode.
     */
    private void enrich(final String prefix, final Object value, final String field, final String type, final String message, final boolean testProbe) {
        if (value != null) {
            if ("timestamp".equalsIgnoreCase(type)) {
                enrichedEvent.put("timestamp", value);

                enrichedEvent.put("message", message.replace(CommonUtil.getString(value), "").trim());
            } else if (METADATA_FIELDS.contains(field)) {
                enrichedEvent.put(field, value);
            } else {
                if (!"event".equalsIgnoreCase(field)) {
                    var token = CommonUtil.getString(value);

                    if (CommonUtil.isNotNullOrEmpty(token) && !token.equalsIgnoreCase("null") && !token.equals("-") && !token.equals("\\") && !token.equals("/")) {
                        // Fields ending in ".ip" get geo data, unless the value is in the
                        // unresolved set. The second argument is the field name without ".ip",
                        // e.g. "source" for "source.ip".
                        if (field.endsWith(".ip") && !garbageIPAddresses.mightContain(CommonUtil.getString(value))) {
                            var result = GeoDBUtil.resolveIP(CommonUtil.getString(value), field.replace(".ip", "").trim());

                            if (result == null) {
                                garbageIPAddresses.put(CommonUtil.getString(value));
                            } else {
                                result.getMap().keySet().forEach(key -> {
                                    // Each geo result key is stored under prefix.key, normalized
                                    // the same way as ordinary field keys. This happens even in
                                    // probe mode, and the IP value itself is still stored below.
                                    enrichedEvent.put(FIELD_PATTERN.matcher((prefix.concat(".").concat(key)).trim().toLowerCase(Locale.ROOT)).replaceAll("."), result.getValue(key));
                                });
                            }
                        }

                        if (!testProbe) {
                            var key = (prefix.concat(".").concat(field)).trim().toLowerCase(Locale.ROOT);

                            // For prefix "Web Logs" and field "client-ip", the lower-cased key
                            // "web logs.client-ip" becomes "web.logs.client.ip".
                            enrichedFields.computeIfAbsent(key, val -> FIELD_PATTERN.matcher(key).replaceAll("."));

                            enrichedEvent.put(enrichedFields.get(key), value);
                        } else {
                            enrichedEvent.put(field, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers a parser config and fills its caches. A REGEX config's pattern text is read from
     * the key named by the REGEX type name and compiled case-insensitively. The config is stored
     * before anything can throw, so a bad regex leaves the parser registered without a pattern.
     * The parser id is added without duplicates to every listed entity and to its event.source.
     */
    public void compile(final JsonObject item) {
        try {
            parsers.put(item.getLong("id"), item);

            if (item.getString("log.parser.type").equalsIgnoreCase(LogEngineConstants.LogParserType.REGEX.getName())) {
                if (!patterns.containsKey(item.getLong("id"))) {
                    patterns.put(item.getLong("id"), Pattern.compile(item.getString(LogEngineConstants.LogParserType.REGEX.getName()), Pattern.CASE_INSENSITIVE));
                }
            }

            if (LogEngineConstants.LogDateTimeFormatterType.FORMATTER.getName().equals(item.getString("log.parser.date.time.formatter.type"))) {
                if ((item.getString("log.parser.date.time.format") != null) && (!dateTimeFormatters.containsKey(item.getLong("id")))) {
                    dateTimeFormatters.put(item.getLong("id"), item.getString("log.parser.date.time.format"));
                }
            }

            if (item.containsKey("log.parser.condition.keywords") && !item.getJsonArray("log.parser.condition.keywords").isEmpty()) {
                conditionKeywords.put(item.getLong("id"), item.getJsonArray("log.parser.condition.keywords").stream().map(filter -> CommonUtil.getString(filter).toLowerCase()).toList());
            }

            if (item.containsKey("log.parser.entities") && !item.getJsonArray("log.parser.entities").isEmpty()) {
                for (var value : item.getJsonArray("log.parser.entities")) {
                    var source = CommonUtil.getString(value);

                    parsersBySource.computeIfAbsent(source, val -> new ArrayList<>());

                    if (parsersBySource.get(source).stream().noneMatch(item.getLong("id")::equals)) {
                        parsersBySource.get(source).add(item.getLong("id"));
                    }
                }
            }

            if (item.containsKey("event.source")) {
                var source = item.getString("event.source");

                parsersBySource.computeIfAbsent(source, val -> new ArrayList<>());

                if (parsersBySource.get(source).stream().noneMatch(item.getLong("id")::equals)) {
                    parsersBySource.get(source).add(item.getLong("id"));
                }
            }
        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Test-parses one probe line with the request body as the parser config. Condition keywords
     * are checked on every call, and a REGEX pattern is compiled afresh each time instead of
     * coming from the cache. On success the extracted fields are appended to the shared fields
     * map.
     */
    private boolean parse(final JsonObject context, final String event, Map<String, List<String>> fields) {
        try {
            enrichedEvent.clear().put("message", event);

            // The ternary reads as (keywords non-empty and condition not "all") ? any keyword must
            // match : all must match. With no keywords, allMatch on an empty stream is true, so
            // the line is parsed.
            if (!context.getJsonArray("log.parser.condition.keywords").isEmpty() && !context.getString("log.parser.condition").equals("all") ? context.getJsonArray("log.parser.condition.keywords").stream().map(item -> CommonUtil.getString(item).toLowerCase()).toList().stream().anyMatch(event.toLowerCase()::contains) : context.getJsonArray("log.parser.condition.keywords").stream().map(item -> CommonUtil.getString(item).toLowerCase()).toList().stream().allMatch(event.toLowerCase()::contains)) {
                return switch (LogEngineConstants.LogParserType.valueOfName(context.getString("log.parser.type"))) {
                    case REGEX -> {
                        if (parseLogByPattern(new JsonObject().put("event", event), context, Pattern.compile(context.getString(LogEngineConstants.LogParserType.REGEX.getName()), Pattern.CASE_INSENSITIVE), true)) {
                            yield parse(fields);
                        } else {
                            yield false;
                        }
                    }
                    case JSON -> {
                        if (parseJSONLog(new JsonObject().put("event", event), context, true)) {
                            yield parse(fields);
                        } else {
                            yield false;
                        }
                    }
                    case DELIMITER -> {
                        if (parseLogByDelimiter(new JsonObject().put("event", event), context, true)) {
                            yield parse(fields);
                        } else {
                            yield false;
                        }
                    }
                    case CUSTOM -> {
                        if (parseLogByCustomPlugin(new JsonObject().put("event", event), context, false)) {
                            yield parse(fields);
                        } else {
                            yield false;
                        }
                    }
                };
            } else {
                return false;
            }
        } catch (Exception exception) {
            LOGGER.error(exception);

            return false;
        } finally {
            enrichedEvent.clear();
        }
    }

    /**
     * Appends each extracted value, or "N/A" for a null, to that key's list after dropping the raw
     * event. Lists grow per line, so for lines that yield {a:1} and then {a:2, b:3}, the result is
     * a:[1,2] and b:[3]. The insertion order of the caller's LinkedHashMap keeps keys in
     * first-seen order.
     */
    private boolean parse(Map<String, List<String>> fields) {
        enrichedEvent.remove("event");

        try {
            enrichedEvent.getMap().keySet().forEach(key -> {
                List<String> values = new ArrayList<>();

                if (fields.containsKey(key)) {
                    values = fields.get(key);
                }

                if (enrichedEvent.getValue(key) != null) {
                    values.add(CommonUtil.getString(enrichedEvent.getValue(key)));
                } else {
                    values.add("N/A");
                }

                fields.put(key, values);
            });

            return true;
        } catch (Exception exception) {
            LOGGER.error(exception);

            return false;
        }
    }

    /**
     * Reads config/indexable-columns, decodes it through CodecUtil.toBytes and merges the
     * resulting JSON into indexableColumns. An empty file leaves the columns empty. A missing file
     * is created empty for later use.
     */
    private void loadIndexableColumns() {
        try {
            var file = new File(GlobalConstants.CURRENT_DIR.concat(GlobalConstants.PATH_SEPARATOR).concat("config").concat(GlobalConstants.PATH_SEPARATOR).concat("indexable-columns"));

            if (file.exists()) {
                var buffer = vertx.fileSystem().readFileBlocking(file.getPath());

                if (buffer != null && buffer.getBytes().length > 0) {
                    indexableColumns.mergeIn(new JsonObject(Buffer.buffer(CodecUtil.toBytes(buffer.getBytes()))));
                }
            } else {
                vertx.fileSystem().createFileBlocking(file.getPath());
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    @Override
    public void stop(final Promise<Void> promise) {
        // Shutdown is delegated to the event engine, which completes the promise.
        eventEngine.stop(vertx, promise);
    }

    /**
     * Pairs a plugin instance with its reflected parse(JsonObject) method so it can be invoked on
     * each event.
     */
    record Plugin(Object instance, Method method) {

    }
}
