/*
 * Shared constants for flow processing: direction codes, the dotted field names used as keys in
 * flow records, a timestamp format and sampling-rate keys. The indexable column list is built once
 * at class load as a JsonArray of plain names. Some of its entries, such as source.threat,
 * source.domain and user, have no constant of their own here.
 */
package com.ixnemex.flow;

import io.vertx.core.json.JsonArray;

import java.util.stream.Stream;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class FlowEngineConstants {

    /**
     * Numeric direction codes. The INGRESS and EGRESS strings below are the matching text forms.
     */
    public static final short INGRESS_FLOW = 1;

    public static final short EGRESS_FLOW = 2;

    public static final String EGRESS = "egress";

    public static final String INGRESS = "ingress";

    // header

    public static final String SOURCE_IP = "source.ip";

    public static final String SOURCE_PORT = "source.port";

    public static final String ORIGINAL_SOURCE_PORT = "original.source.port";

    public static final String SOURCE_INTERFACE_INDEX = "source.if.index";

    public static final String SOURCE_AS = "source.as";
    public static final String PEER_SOURCE = "peer.source";
    public static final String SOURCE_COUNTRY = "source.country";
    public static final String SOURCE_CITY = "source.city";
    public static final String SOURCE_LATITUDE = "source.latitude";
    public static final String SOURCE_LONGITUDE = "source.longitude";
    public static final String DESTINATION_IP = "destination.ip";
    public static final String DESTINATION_PORT = "destination.port";
    public static final String ORIGINAL_DESTINATION_PORT = "original.destination.port";
    public static final String DESTINATION_INTERFACE_INDEX = "destination.if.index";
    public static final String DESTINATION_AS = "destination.as";
    public static final String DESTINATION_IP_AS = "destination.ip.as";

    public static final String PEER_DESTINATION = "peer.destination";
    public static final String DESTINATION_COUNTRY = "destination.country";
    public static final String DESTINATION_CITY = "destination.city";
    public static final String DESTINATION_LATITUDE = "destination.latitude";
    public static final String DESTINATION_LONGITUDE = "destination.longitude";
    public static final String TAG = "tag";
    public static final String FLOW_VOLUME_BYTES = "flow.volume.bytes";
    public static final String FLOWS_PER_SEC = "flows.per.sec";
    public static final String FLOW_VOLUME_BYTES_PER_SEC = "flow.volume.bytes.per.sec";
    public static final String TOS = "tos";
    public static final String FLOWS = "flows";
    public static final String PACKETS = "packets";
    public static final String PROTOCOL = "protocol";
    public static final String DURATION = "duration";
    public static final String APPLICATION = "application";
    public static final String TCP_FLAGS = "tcp.flags";
    public static final String TCP_RETRANSMISSIONS = "tcp.retransmissions";
    public static final String VOLUME_BYTES = "volume.bytes";

    // flow engine specific parameters

    public static final String INGRESS_VOLUME_BYTES = "ingress.volume.bytes";

    /**
     * Per-direction volume and packet keys, kept apart from the undirected volume.bytes and
     * packets keys.
     */
    public static final String EGRESS_VOLUME_BYTES = "egress.volume.bytes";

    public static final String INGRESS_PACKETS = "ingress.packets";

    public static final String EGRESS_PACKETS = "egress.packets";

    public static final String VOLUME_BYTES_PER_SEC = "volume.bytes.per.sec";
    public static final String VOLUME_BYTES_PER_PACKET = "volume.bytes.per.packet";
    public static final String PACKETS_PER_SEC = "packets.per.sec";
    public static final String COUNTRY_CODE = "country.code";
    /**
     * The pattern has six fractional-second digits. Joda formatters are immutable, so this single
     * instance can be shared across threads.
     */
    public static final DateTimeFormatter FLOW_DATE_TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    // flow indexable columns
    public static final JsonArray FLOW_INDEXABLE_COLUMNS = new JsonArray(Stream.of("event.source", "destination.ip.as", "protocol", "destination.as", "source.as",
            "source.threat", "destination.threat", "source.ip", "destination.ip", "source.if.index", "destination.if.index", "application", "tcp.flags", "source.port",
            "destination.port", "tos", "source.country", "destination.country", "source.city", "destination.city", "source.aso", "destination.aso", "source.domain",
            "destination.domain", "source.isp", "destination.isp", "user").toList());
    // interface field-name
    public static final String INTERFACE_CUSTOM_SAMPLING_RATE = "interface.custom.sampling.rate";
    /**
     * Sampling-rate key for interface records, kept beside the custom rate key above.
     */
    public static final String INTERFACE_SAMPLING_RATE = "interface.sampling.rate";

    /**
     * The private constructor keeps the class from being instantiated, since it only carries
     * static values.
     */
    private FlowEngineConstants() {

    }
}
