/*
 * Turns raw flow records from an EventEngine into enriched flow events, and passes
 * already-enriched events straight on. A non-empty remote.event.processor.uuid selects the short
 * path: register the source and its sampling keys, then hand the event to policy, stats and the
 * datastore. Other events get defaults, geo and owner data for both addresses, sampling-scaled
 * counters, a direction split, per-second rates, application, port, protocol, TCS-flag and
 * interface labels. On some bootstrap types they are then written locally; on the others they are
 * sent on "remote". The start method loads the protocol, application and interface-name maps from
 * config stores and keeps them current from event-bus messages. Two Bloom filters record addresses
 * and sampling keys already probed, so those lookups and notifications are not repeated.
 */
package com.ixnemex.flow;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;
import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.eventbus.EventEngine;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.ApplicationMapperConfigStore;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.FlowASMapperConfigStore;
import com.ixnemex.store.FlowGeolocationMapperConfigStore;
import com.ixnemex.store.FlowIPGroupConfigStore;
import com.ixnemex.store.FlowIPMapperConfigStore;
import com.ixnemex.store.FlowSamplingRateConfigStore;
import com.ixnemex.store.FlowSettingsConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.ProtocolMapperConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.GeoDBUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * start builds every map and Bloom filter before it starts the EventEngine, so process never runs
 * on empty lookup tables.
 */
public class FlowProcessor extends AbstractVerticle {

  /**
   * Indexed by the TOS value; decodeTOS turns 3 into "3 (Flash)", while 8 and above get "
   * (Unknown)".
   */
  public static final String[] TOS_FLAGS = {
    " (Routine)",
    " (Priority)",
    " (Immediate)",
    " (Flash)",
    " (Flash Override)",
    " (CRITIC/ECP)",
    " (Inter Network Control)",
    " (Network Control)"
  };

  /**
   * Indexed by bit position, bit 0 first; getTCPFlags turns 18 (binary 10010, bits 1 and 4) into
   * "SYN|ACK".
   */
  public static final String[] TCP_FLAGS = {
    "FIN",
    "SYN",
    "RST",
    "PSH",
    "ACK",
    "URG",
    "ECE",
    "CWR",
    "NONCE",
    "RESERVED"
  };

  private static final Logger LOGGER = new Logger(FlowProcessor.class, "flow", "Flow Processor");
  /**
   * Merged into raw events without overwriting keys they already have; application and user hold
   * lowercase "unknown", which is why the application check in process tests both spellings.
   */
  private static final JsonObject FIELD_DEFAULT_VALUES = new JsonObject()
                                                           .put("source.ip", "Unknown")
                                                           .put("destination.ip", "Unknown")
                                                           .put("egress.volume.bytes", 0)
                                                           .put("ingress.volume.bytes", 0)
                                                           .put("ingress.packets", 0)
                                                           .put("egress.packets", 0)
                                                           .put("volume.bytes", 0)
                                                           .put("packets.per.sec", 0)
                                                           .put("volume.bytes.per.sec", 0)
                                                           .put("application", "Unknown".toLowerCase(Locale.ROOT))
                                                           .put("source.if.index", 0)
                                                           .put("destination.if.index", 0)
                                                           .put("source.port", "0 (Unknown)")
                                                           .put("destination.port", "0 (Unknown)")
                                                           .put("tcp.flags", "Unknown")
                                                           .put("destination.ip.as", "Unknown")
                                                           .put("destination.as", "Unknown")
                                                           .put("source.as", "Unknown")
                                                           .put("volume.bytes.per.packet", 0)
                                                           .put("protocol", "(Unknown)")
                                                           .put("user", "Unknown".toLowerCase(Locale.ROOT));

  /**
   * Created at the end of start and stopped in stop.
   */
  private EventEngine eventEngine;

  /**
   * Sources already announced; seeded with configured flow sources so that only a new peer_ip_src
   * triggers one ADD_EVENT_SOURCE notification per process lifetime.
   */
  private final Set<String> sources = new HashSet<>();

  /**
   * Protocol number mapped to the label "number (name)"; process falls back to "n (Unknown)" when
   * a number is absent.
   */
  private final Map<Integer, String> protocols = new HashMap<>();

  /**
   * Port mapped to an application name, used only when the event's own application is unknown.
   */
  private final Map<Integer, String> apps = new HashMap<>();

  /**
   * Object IP mapped to an index-to-name map; process looks it up with the exporter address, so
   * names appear only when the exporter address equals the object IP.
   */
  private final Map<String, Map<String, String>> interfaceNamesBySource = new HashMap<>();

  /**
   * One buffer handed to every DatastoreConstants.write call rather than a new one per event.
   */
  private final StringBuilder builder = new StringBuilder(0);

  /**
   * Addresses GeoDB failed to resolve, sized for 5,000,000 entries at a 0.5% false-positive rate;
   * a false positive skips the GeoDB lookup and leaves that address with lowercase "unknown" geo
   * fields unless a mapper store fills them.
   */
  private BloomFilter<String> probedIPAddresses;

  /**
   * Keys of the form "source``||``ifIndex" whose sampling rate is configured or already announced;
   * once a key is in, no further ADD_FLOW_SAMPLING_RATE is sent for it.
   */
  private BloomFilter<String> probedSamplingKeys;

  /**
   * Stays empty here and is passed to every datastore write.
   */
  private Set<String> mappers;

  /**
   * Loads the lookups, registers one of two config listeners, then starts the EventEngine with the
   * promise, so the EventEngine decides when start succeeds or fails.
   */
  @Override
  public void start(final Promise<Void> promise) throws Exception {

    mappers = new HashSet<>();

    sources.addAll(
      EventSourceConfigStore.getStore().flatItemsByValues("event.type", new JsonArray().add("flow"), "event.source").getList());

    // Both filters share these sizes; a missed probe costs only a repeated lookup or notification,
    // which is why a lossy set is acceptable.
    probedIPAddresses = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), 5000000, 0.005);

    probedSamplingKeys = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), 5000000, 0.005);

    JsonArray items = ProtocolMapperConfigStore.getStore().getItems();

    for (int i = 0; i < items.size(); i++) {

      JsonObject item = items.getJsonObject(i);

      // Protocol number n with name s gives the label "n (s)", the same format the change handlers
      // use.
      protocols.put(item.getInteger("protocol.mapper.number"),
        item.getInteger("protocol.mapper.number") + " (" + item.getString("protocol.mapper.name") + ")");
    }

    items = ApplicationMapperConfigStore.getStore().getItems();

    for (int i = 0; i < items.size(); i++) {

      JsonObject item = items.getJsonObject(i);

      apps.put(item.getInteger("application.mapper.port"),item.getString("application.mapper.name"));
    }

    items = FlowSamplingRateConfigStore.getStore().getItems();

    for (int i = 0; i < items.size(); i++) {

      JsonObject item = items.getJsonObject(i);

      // Builds keys in the same format process builds them, so sources with a configured rate
      // never trigger a rate notification; index "3" from source S gives "S``||``3".
      probedSamplingKeys.put(item.getString("event.source") + "``||``" +
        CommonUtil.getInteger(item.getString("interface.index")));
    }

    // Only SNMP interface metrics are read, since only their context lists interface names.
    items = MetricConfigStore.getStore().getItemsByValue("metric.plugin", NMSConstants.MetricPlugin.SNMP_INTERFACE.getName());

    for (int i = 0; i < items.size(); i++) {

      setInterfaceName(items.getJsonObject(i));
    }

    // Outside the flow collector, event processor and event collector roles, updates arrive as
    // typed change notifications carrying the new values. In those three roles they arrive as
    // collection/request pairs, and the item is re-read from its store.
    if (Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.FLOW_COLLECTOR && Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.EVENT_PROCESSOR && Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.EVENT_COLLECTOR) {
      vertx.eventBus().localConsumer("change.notification", message -> {

        final JsonObject body = (JsonObject) message.body();

        switch (EventBusConstants.ChangeNotificationType.valueOf(body.getString("change.notification.type"))) {

          // Add and update share one branch because put replaces any existing label for the
          // number.
          case ADD_PROTOCOL, UPDATE_PROTOCOL -> protocols.put(body.getInteger("protocol.mapper.number"),
              body.getInteger("protocol.mapper.number") + " (" + body.getString("protocol.mapper.name") + ")");

          case DELETE_PROTOCOL -> protocols.remove(body.getInteger("protocol.mapper.number"));

          case ADD_APPLICATION_MAPPER, UPDATE_APPLICATION_MAPPER -> apps.put(body.getInteger("application.mapper.port"),
            body.getString("application.mapper.name"));

          case DELETE_APPLICATION_MAPPER -> apps.remove(body.getInteger("application.mapper.port"));

          // The metric is re-read by id, and its interface map replaces the object IP's previous
          // one.
          case ADD_METRIC -> {

            JsonObject item = MetricConfigStore.getStore().getItem(body.getLong("id"));

            if (NMSConstants.MetricPlugin.SNMP_INTERFACE.getName().equalsIgnoreCase(item.getString("metric.plugin"))) {

              setInterfaceName(item);
            }
          }
          case DELETE_OBJECT -> {

            // A non-null metric.instances makes the handler return without touching interface
            // names; otherwise only network-category objects drop their IP's map.
            if(body.containsKey("metric.instances") && body.getValue("metric.instances") != null) {

              return;
            }

            final JsonObject item = ObjectConfigStore.getStore().getItem(body.getLong("id"));

            if(NMSConstants.Category.NETWORK.getName().equalsIgnoreCase(item.getString("object.category"))){

              interfaceNamesBySource.remove(item.getString("object.ip"));
            }
          }
        }
      });
    } else {

      vertx.eventBus().localConsumer("config.change", message -> {

        // The key joins collection and request with no separator, so collection "protocol.mapper"
        // with request "create" matches "protocol.mappercreate".
        switch (((JsonObject) message.body()).getString("collection") + ((JsonObject) message.body()).getString("request")) {

          case "protocol.mappercreate", "protocol.mapperupdate" -> {

            try {

              JsonObject item = ProtocolMapperConfigStore.getStore().getItem(((JsonObject) message.body()).getLong("id"));

              // An id not found in the store leaves the protocol map unchanged.
              if (item != null) {

                protocols.put(item.getInteger("protocol.mapper.number"),
                  item.getInteger("protocol.mapper.number") + " (" + item.getString("protocol.mapper.name") + ")");
              }
            } catch (Exception exception) {

              LOGGER.error(exception);

              promise.fail(exception.getMessage());
            }
          }

          // This branch handles creation only, so an application-mapper update or delete changes
          // nothing in apps here.
          case "application.mappercreate" -> {

            final JsonObject item = ApplicationMapperConfigStore.getStore().getItem(((JsonObject) message.body()).getLong("id"));

            if (item != null) {

              apps.put(item.getInteger("application.mapper.port"), item.getString("application.mapper.name"));
            }
          }

          case "metriccreate", "metricupdate" -> {

            JsonObject item = MetricConfigStore.getStore().getItem(((JsonObject) message.body()).getLong("id"));

            if (NMSConstants.MetricPlugin.SNMP_INTERFACE.getName().equalsIgnoreCase(item.getString("metric.plugin"))) {

              setInterfaceName(item);
            }
          }
        }
      });
    }

    // event.type comes from the verticle config, offsets are persisted, and every event goes to
    // process on this verticle.
    eventEngine = new EventEngine()
                    .setLogger(LOGGER)
                    .setEventType(config().getString("event.type"))
                    .setPersistEventOffset(true)
                    .setEventHandler(event -> process(event))
                    .start(vertx, promise);
  }

  /**
   * The event is changed in place and then forwarded, so later sinks see the enriched object; any
   * exception is logged and the event is dropped.
   */
  private void process(final JsonObject event) {

    try {

      // The uuid is removed so it is never stored. Events this method sends on "remote" carry the
      // registration id in this field, and a non-empty value selects the short path.
      if (CommonUtil.isNotNullOrEmpty(CommonUtil.getString(event.remove("remote.event.processor.uuid")))) {

        final String source = CommonUtil.getString(event.remove("peer_ip_src"));

        if (!sources.contains(source)) {

          sources.add(source);

          vertx.eventBus().send("change.local.notification",
            new JsonObject()
              .put("event.source", source)
              .put("event", "flow")
              .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE)
              .put("plugin.id", Integer.valueOf(DatastoreConstants.PluginId.FLOW_EVENT.getName())));
        }

        // Removed here, because this path keeps the exported rate only for notifications and never
        // scales counters.
        final int samplingRate = CommonUtil.getInteger(event.remove("sampling_rate"));

        // A missing interface index defaults to Integer.MIN_VALUE, so every flow without one
        // shares a single key per source.
        String samplingKey = source + "``||``" + event.getInteger("iface_out", Integer.MIN_VALUE);

        // The Bloom check keeps notifications for a key to at most one per process; a false
        // positive suppresses it.
        if (!probedSamplingKeys.mightContain(samplingKey)) {

          probedSamplingKeys.put(samplingKey);

          vertx.eventBus().send("change.local.notification",
            new JsonObject()
              .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_FLOW_SAMPLING_RATE)
              .put("event.source", source)
              .put("interface.index", event.getInteger("iface_out", Integer.MIN_VALUE))
              .put("interface.sampling.rate", samplingRate));
        }

        samplingKey = source + "``||``" + event.getInteger("iface_in", Integer.MIN_VALUE);

        if (!probedSamplingKeys.mightContain(samplingKey)) {

          probedSamplingKeys.put(samplingKey);

          vertx.eventBus().send("change.local.notification",
            new JsonObject()
              .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_FLOW_SAMPLING_RATE)
              .put("event.source", source)
              .put("interface.index", event.getInteger("iface_in", Integer.MIN_VALUE))
              .put("interface.sampling.rate", samplingRate));
        }

        FlowIPMapperConfigStore.getStore().setUser(event.getString("source.ip"), event);

        // The interface fields are dropped only after both sampling keys are built from them.
        event.remove("iface_out");
        event.remove("iface_in");

        // The same three sinks, in the same order, as the local branch further down.
        vertx.eventBus().send("event.policy.qualify", event);

        vertx.eventBus().send("flow.stat", event);

        DatastoreConstants.write(event.put("datastore.type", DatastoreConstants.DatastoreType.FLOW.ordinal()),
          VisualizationConstants.VisualizationDataSource.FLOW.getName(), mappers, builder);
      } else {

        // The false flag keeps values the exporter sent; defaults only fill the gaps.
        event.mergeIn(FIELD_DEFAULT_VALUES, false);

        event.put("source.ip", CommonUtil.getString(event.remove("ip_src")));

        // decodeIP needs the renamed source.ip value, which is why the rename comes first.
        decodeIP(event.getString("source.ip"), event, "source");

        event.put("destination.ip", CommonUtil.getString(event.remove("ip_dst")));

        decodeIP(event.getString("destination.ip"), event, "destination");

        // Removed so the raw names are not stored; the scaled values are put back as packets and
        // volume.bytes.
        long packets = CommonUtil.getLong(event.remove("packets"));
        long volumeBytes = CommonUtil.getLong(event.remove("bytes"));

        final String source = CommonUtil.getString(event.remove("peer_ip_src"));

        // Read rather than removed, so the exported rate travels with events sent on "remote"; the
        // local branch removes it before storing.
        int samplingRate = CommonUtil.getInteger(event.getString("sampling_rate"));

        String samplingKey = source + "``||``" + event.getInteger("iface_out", Integer.MIN_VALUE);

        // A configured rate for the output interface overrides the exported one; with none, the
        // exported rate is announced once for that key.
        if (FlowSamplingRateConfigStore.getStore().getSamplingRate(samplingKey) != null) {

          samplingRate = FlowSamplingRateConfigStore.getStore().getSamplingRate(samplingKey);

        } else if (!probedSamplingKeys.mightContain(samplingKey)) {

          probedSamplingKeys.put(samplingKey);

          vertx.eventBus().send("change.local.notification",
            new JsonObject()
              .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_FLOW_SAMPLING_RATE)
              .put("event.source", source)
              .put("interface.index", event.getInteger("iface_out", Integer.MIN_VALUE))
              .put("interface.sampling.rate", samplingRate));
        }

        samplingKey = source + "``||``" + event.getInteger("iface_in", Integer.MIN_VALUE);

        // The input interface is checked second, so when both interfaces have configured rates the
        // input one is used; out 100 and in 200 scale by 200.
        if (FlowSamplingRateConfigStore.getStore().getSamplingRate(samplingKey) != null) {

          samplingRate = FlowSamplingRateConfigStore.getStore().getSamplingRate(samplingKey);

        } else if (!probedSamplingKeys.mightContain(samplingKey)) {
          probedSamplingKeys.put(samplingKey);

          vertx.eventBus().send("change.local.notification",
            new JsonObject()
              .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_FLOW_SAMPLING_RATE)
              .put("event.source", source)
              .put("interface.index", event.getInteger("iface_in", Integer.MIN_VALUE))
              .put("interface.sampling.rate", samplingRate));
        }

        // A rate of 0 or 1 leaves counters alone; rate 100 turns 1500 bytes and 2 packets into
        // 150000 bytes and 200 packets.
        if (samplingRate > 1) {

          volumeBytes *= samplingRate;

          packets *= samplingRate;
        }

        // Tagged flows pick a direction directly. Untagged sFlow v5 flows follow the configured
        // sFlow direction. Any other flow keeps 0 for both directions, while totals are still set.
        final short tag = CommonUtil.getShort(event.remove("tag"));

        if (tag == FlowEngineConstants.EGRESS_FLOW) {

          event.put("egress.volume.bytes", volumeBytes);
          event.put("egress.packets", packets);
        } else if (tag == FlowEngineConstants.INGRESS_FLOW) {

          event.put("ingress.volume.bytes", volumeBytes);
          event.put("ingress.packets", packets);
        } else if ("sFlow".equalsIgnoreCase(event.getString("flow_type")) && event.getInteger("export_proto_version", -1) == 5) {

          if ("egress".equalsIgnoreCase(FlowSettingsConfigStore.getStore().getItem().getString("flow.settings.sflow.direction"))) {

            event.put("egress.volume.bytes", volumeBytes);
            event.put("egress.packets", packets);
          } else {

            event.put("ingress.volume.bytes", volumeBytes);
            event.put("ingress.packets", packets);
          }
        }

        event.put("packets", packets);
        event.put("volume.bytes", volumeBytes);

        // An explicit duration is used as it is; 3000 bytes over a duration of 10 gives 300.0 per
        // second, and a zero duration gives 0.
        if (event.containsKey("duration")) {

          final Long duration = event.getLong("duration");

          event.put("packets.per.sec", duration > 0 ? CommonUtil.getFloat((float) packets / duration) : 0);
          event.put("volume.bytes.per.sec", duration > 0 ? CommonUtil.getFloat((float) volumeBytes / duration) : 0);

          event.put("duration", duration);
        } else if (event.containsKey("timestamp_start") && event.containsKey("timestamp_end")) {
          try {

            final long startTime = DateTime.parse(CommonUtil.getString(event.remove("timestamp_start")), FlowEngineConstants.FLOW_DATE_TIME_FORMAT).getMillis();

            final long endTime = DateTime.parse(CommonUtil.getString(event.remove("timestamp_end")), FlowEngineConstants.FLOW_DATE_TIME_FORMAT).getMillis();

            // Millisecond difference divided by 1000 with integer division, so 1500 ms gives 1 and
            // an end at or before the start gives 0 with zero rates. A parse failure is ignored,
            // leaving the default rates of 0.
            final long duration = endTime > startTime ? (endTime - startTime) / 1000 : 0;

            event.put("packets.per.sec", duration > 0 ? CommonUtil.getFloat((float) packets / duration) : 0);
            event.put("volume.bytes.per.sec", duration > 0 ? CommonUtil.getFloat((float) volumeBytes / duration) : 0);

            event.put("duration", duration);
          } catch (Exception ignored) {
          }
        }

        // An exporter-supplied class replaces the application default.
        if (event.getString("class") != null) {

          event.put("application", CommonUtil.getString(event.remove("class")));
        }

        final int sourcePort = CommonUtil.getInteger(event.remove("port_src"));
        final int destinationPort = CommonUtil.getInteger(event.remove("port_dst"));

        // Port lookup runs only for an unknown application, and the destination port is checked
        // last, so it wins. Source 51000 unmapped and destination 443 mapped to N give application
        // N and destination.port "443 (N)", while source.port stays "0 (Unknown)".
        if (event.getString("application").contains("Unknown") || event.getString("application").contains("unknown")) {

          if (apps.containsKey(sourcePort)) {

            event.put("source.port", sourcePort + " (" + apps.get(sourcePort) + ")");
            event.put("application", apps.get(sourcePort));
          }

          if (apps.containsKey(destinationPort)) {

            event.put("destination.port", destinationPort + " (" + apps.get(destinationPort) + ")");
            event.put("application", apps.get(destinationPort));
          }
        } else {

          // A known application labels both ports with its name.
          event.put("source.port", sourcePort + " (" + event.getValue("application") + ")")
            .put("destination.port", destinationPort + " (" + event.getValue("application") + ")");
        }

        // source.if.index holds the raw output index for now and is turned into a name further
        // down, while destination.if.index becomes "interface-index-N" with no name lookup. The
        // flows count defaults to 1, the original ports are kept as integers, and getAS prefers a
        // store-set AS over the raw value.
        event.put("source.if.index", event.getInteger("iface_out", Integer.MIN_VALUE))
          .put("flows", event.getLong("flows", 1L))
          .put("destination.if.index", "interface-index-" + CommonUtil.getString(event.getInteger("iface_in", Integer.MIN_VALUE)))
          .put("original.source.port", sourcePort)
          .put("original.destination.port", destinationPort)
          .put("tcp.flags", getTCPFlags(event.remove("tcp_flags")))
          .put("destination.ip.as", event.remove("peer_as_dst"))
          .put("destination.as", getAS(event, "destination.as", event.remove("as_dst")))
          .put("source.as", getAS(event, "source.as", event.remove("as_src")))
          .put("tos", decodeTOS(event.getInteger("tos", -1)))
          .put("volume.bytes.per.packet", packets > 0 ? CommonUtil.getFloat((float) volumeBytes / packets) : 0)
          .put("protocol", protocols.getOrDefault(CommonUtil.getInteger(event.getValue("ip_proto")), event.getValue("ip_proto") + " (Unknown)"));

        // Raw exporter fields with no place in the stored event are dropped; the timestamps may
        // already be gone after a successful parse.
        event.remove("export_proto_version");
        event.remove("export_proto_seqno");
        event.remove("peer_ip_dst");
        event.remove("flow_type");
        event.remove("ip_proto");
        event.remove("timestamp_start");
        event.remove("timestamp_end");
        event.remove("as_dst");
        event.remove("as_src");

        // Null values are removed, for example destination.ip.as when the exporter sent no
        // peer_as_dst.
        final Iterator<Map.Entry<String, Object>> iterator = event.iterator();

        while (iterator.hasNext()) {

          if (iterator.next().getValue() == null) {

            iterator.remove();
          }
        }

        // Flows without their own timestamp are stamped with the processing time in seconds.
        if (!event.containsKey("event.timestamp")) {

          event.put("event.timestamp", DateTimeUtil.currentSeconds());
        }

        if (!sources.contains(source)) {

          sources.add(source);

          vertx.eventBus().send("change.local.notification",
            new JsonObject()
              .put("event.source", source)
              .put("event", "flow")
              .put("change.notification.type", EventBusConstants.ChangeNotificationType.ADD_EVENT_SOURCE)
              .put("plugin.id", Integer.valueOf(DatastoreConstants.PluginId.FLOW_EVENT.getName())));
        }

        event.put("event.source", source);

        // The raw output index is looked up in the exporter's name map; without a map or a match
        // it becomes "interface-index-N".
        if (interfaceNamesBySource.containsKey(source)) {

          event.put("source.if.index", interfaceNamesBySource.get(source).getOrDefault(event.getString("source.if.index"), "interface-index-" + event.getString("source.if.index")));
        } else {

          event.put("source.if.index", "interface-index-" + event.getString("source.if.index"));
        }

        event.put("plugin.id", DatastoreConstants.PluginId.FLOW_EVENT.getName());

        // In the local roles the fields kept for forwarding are dropped and the event is stored
        // here. In the three listed roles the event is sent on "remote", tagged with the
        // registration id that the first branch of process checks.
        if (Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.FLOW_COLLECTOR && Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.EVENT_COLLECTOR && Bootstrap.bootstrapType() != GlobalConstants.BootstrapType.EVENT_PROCESSOR) {

          event.remove("sampling_rate");
          event.remove("iface_out");
          event.remove("iface_in");

          vertx.eventBus().send("event.policy.qualify", event);

          vertx.eventBus().send("flow.stat", event);

          DatastoreConstants.write(event.put("datastore.type", DatastoreConstants.DatastoreType.FLOW.ordinal()),
            VisualizationConstants.VisualizationDataSource.FLOW.getName(), mappers, builder);

          return;
        }

        vertx.eventBus().send("remote", event.put("event.type", "flow").put("remote.event.processor.uuid", Bootstrap.getRegistrationId()));
      }
    } catch (Exception exception) {

      LOGGER.error(exception);
    }
  }

  /**
   * Fills lowercase "unknown" geo, ISP, domain and AS fields, then lets GeoDB and three mapper
   * stores overwrite them in turn. An IP-group domain is applied last and so overrides every
   * earlier domain; on an exception the values set so far stay.
   */
  private void decodeIP(final String ipAddress, final JsonObject flow, final String flowType) {
    try {

      flow.put(flowType + ".country", "Unknown".toLowerCase(Locale.ROOT))
        .put(flowType + ".city", "Unknown".toLowerCase(Locale.ROOT))
        .put(flowType + ".isp", "Unknown".toLowerCase(Locale.ROOT))
        .put(flowType + ".domain", "Unknown".toLowerCase(Locale.ROOT))
        .put(flowType + ".asn", "Unknown".toLowerCase(Locale.ROOT))
        .put(flowType + ".aso", "Unknown".toLowerCase(Locale.ROOT))
        .put(flowType + ".threat", "no".toLowerCase(Locale.ROOT));

      // addresses the geo database could not resolve are not looked up again
      if (!probedIPAddresses.mightContain(ipAddress)) {

        if (!GeoDBUtil.resolveIP(ipAddress, flowType, flow)) {
          probedIPAddresses.put(ipAddress);
        }
      }

      FlowGeolocationMapperConfigStore.getStore().setGeoLocation(ipAddress, flow, flowType);

      FlowASMapperConfigStore.getStore().setAS(ipAddress, flow, flowType);

      FlowIPMapperConfigStore.getStore().setUser(ipAddress, flow);

      final String domain = FlowIPGroupConfigStore.getStore().getDomain(ipAddress);

      if (domain != null) {

        flow.put(flowType + ".domain", domain);
      }
    } catch (Exception exception) {

      LOGGER.error(exception);
    }
  }

  /**
   * A missing tos arrives as -1 and yields "(Unknown)"; 0 to 7 get their label and larger values
   * get "n (Unknown)".
   */
  private String decodeTOS(final int tos) {
    try {
      if (tos < 0) {

        return "(Unknown)";
      } else if (tos < TOS_FLAGS.length) {

        return tos + TOS_FLAGS[tos];
      }

      return tos + " (Unknown)";
    } catch (Exception exception) {

      return "(Unknown)";
    }
  }

  /**
   * Walks the binary string from its last character, so the character index maps to bit position
   * length-i-1. Bits above position 9 are skipped; no set bit in range, or a conversion failure,
   * gives lowercase "unknown".
   */
  private String getTCPFlags(final Object value) {

    try {

      final int tcp_flag = CommonUtil.getInteger(value);

      final StringBuilder flags = new StringBuilder();

      final String binary = Integer.toBinaryString(tcp_flag);

      for (int i = binary.length() - 1; i >= 0; i--) {
        if (binary.charAt(i) == '1') {
          if ((binary.length() - i - 1) < TCP_FLAGS.length) {
            flags.append(TCP_FLAGS[binary.length() - i - 1]).append("|");
          }
        }
      }

      if (!flags.isEmpty()) {

        flags.deleteCharAt(flags.length() - 1);

        return flags.toString();
      }
    } catch (Exception ignored) {
    }

    return "Unknown".toLowerCase(Locale.ROOT);
  }

  /**
   * The raw value is used only when the store left the default "Unknown" in place: a default with
   * raw 65000 gives 65000, while a store-set value is kept.
   */
  private Object getAS(final JsonObject event, final String key, final Object value) {

    return value != null && "Unknown".equals(event.getValue(key)) ? value : event.getValue(key);
  }

  /**
   * Builds an index-to-name map from metric.context objects and stores it under the IP of the
   * metric's object, replacing any previous map. An empty or missing list leaves the old map in
   * place, and any failure is logged.
   */
  private void setInterfaceName(final JsonObject item) {

    try {

      final JsonArray objects;

      final HashMap<String, String> context = new HashMap<>();

      if ((objects = item.getJsonObject("metric.context").getJsonArray("objects")) != null && !objects.isEmpty()) {

        for (int j = 0; j < objects.size(); j++) {

          context.put(objects.getJsonObject(j).getString("interface.index"), objects.getJsonObject(j).getString("interface.name"));
        }

        interfaceNamesBySource.put(ObjectConfigStore.getStore().getItem(item.getLong("metric.object"), false).getString("object.ip"), context);
      }
    } catch (Exception exception) {

      LOGGER.error(exception);
    }
  }

  /**
   * Stops the EventEngine, which completes the promise.
   */
  @Override
  public void stop(final Promise<Void> promise) {

    eventEngine.stop(vertx, promise);
  }
}
