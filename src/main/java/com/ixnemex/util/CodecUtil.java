package com.ixnemex.util;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.jackson.DatabindCodec;

import org.snmp4j.PDU;
import org.xerial.snappy.Snappy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Snappy compression of events/files (compress <-> toBytes/toJSONObject/toString), JSON (de)serialization of maps
 * and Java serialization of SNMP PDUs.
 */
public final class CodecUtil {

    private static final Logger LOGGER = new Logger(CodecUtil.class, "util", "Codec Util");

    private CodecUtil() {

    }

    public static byte[] compress(final byte[] bytes) {

        try {

            return Snappy.compress(bytes);

        } catch (final IOException exception) {

            throw new UncheckedIOException(exception);
        }
    }

    public static byte[] compress(final String value) {

        return compress(value.getBytes(StandardCharsets.UTF_8));
    }

    // uncompresses what compress wrote
    public static byte[] toBytes(final byte[] bytes) {

        try {

            return Snappy.uncompress(bytes);

        } catch (final IOException exception) {

            throw new UncheckedIOException(exception);
        }
    }

    public static byte[] toBytes(final byte[] bytes, final int offset, final int length) {

        try {

            final var result = new byte[Snappy.uncompressedLength(bytes, offset, length)];

            Snappy.uncompress(bytes, offset, length, result, 0);

            return result;

        } catch (final IOException exception) {

            throw new UncheckedIOException(exception);
        }
    }

    // an event engine's store: compressed events, or a remote event processor's events as they came decrypted (JSON)
    public static byte[] toBytes(final byte[] bytes, final String eventType) {

        final byte[] result;

        try {

            result = Snappy.isValidCompressedBuffer(bytes) ? Snappy.uncompress(bytes) : bytes;

        } catch (final IOException exception) {

            throw new UncheckedIOException(exception);
        }

        if (CommonUtil.traceEnabled()) {

            LOGGER.trace(String.format("%s event of %s bytes uncompressed to %s bytes", eventType, bytes.length, result.length));
        }

        return result;
    }

    // worker process details for the streaming tracker
    public static byte[] toBytes(final Process process) {

        return new JsonObject().put("pid", process.pid()).put("command", process.info().commandLine().orElse("")).encode().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(final PDU pdu) {

        try (var stream = new ByteArrayOutputStream(); var output = new ObjectOutputStream(stream)) {

            output.writeObject(pdu);

            output.flush();

            return stream.toByteArray();

        } catch (final IOException exception) {

            throw new UncheckedIOException(exception);
        }
    }

    public static Object toObject(final byte[] bytes) {

        try (var input = new ObjectInputStream(new ByteArrayInputStream(bytes))) {

            return input.readObject();

        } catch (final IOException exception) {

            throw new UncheckedIOException(exception);

        } catch (final ClassNotFoundException exception) {

            throw new IllegalStateException(exception);
        }
    }

    public static JsonObject toJSONObject(final byte[] bytes) {

        return new JsonObject(Buffer.buffer(toBytes(bytes)));
    }

    public static String toString(final byte[] bytes) {

        return new String(toBytes(bytes), StandardCharsets.UTF_8);
    }

    // JSON: map keys come back as strings and sets as lists (callers convert them)
    public static byte[] serialize(final Map<?, ?> items) {

        try {

            return DatabindCodec.mapper().writeValueAsBytes(items);

        } catch (final IOException exception) {

            throw new UncheckedIOException(exception);
        }
    }

    public static <T> T deserialize(final byte[] bytes, final Class<T> clazz) {

        try {

            return DatabindCodec.mapper().readValue(bytes, clazz);

        } catch (final IOException exception) {

            throw new UncheckedIOException(exception);
        }
    }
}
