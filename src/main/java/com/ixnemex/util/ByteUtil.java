/*
 * Encodes and decodes primitive values in little-endian byte order on byte arrays and Vert.x
 * Buffers. Array writers return the offset just past the written bytes so calls can be chained,
 * and readers take an explicit offset or start at zero. No bounds are checked beyond Java's own
 * array index checks.
 */
package com.ixnemex.util;

import io.vertx.core.buffer.Buffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ByteUtil {

    public static int writeByte(final byte[] bytes, final byte b, int offset) {
        bytes[offset] = b;
        return offset + 1;
    }

    /**
     * Returns offset plus b.length; an empty b leaves the offset unchanged.
     */
    public static int writeBytes(final byte[] bytes, final byte[] b, int offset) {

        for (var i = 0; i < b.length; i++) {
            bytes[offset] = b[i];
            offset++;
        }

        return offset;
    }

    /**
     * Low byte first: 0x1234 is stored as 0x34 then 0x12.
     */
    public static int writeShort(final byte[] bytes, final short s, int offset) {

        bytes[offset] = (byte) (s & 0xFF);
        bytes[offset + 1] = (byte) ((s >> 8) & 0xFF);

        return offset + 2;
    }

    public static int writeInt(final byte[] b, final int i, int offset) {

        b[offset] = (byte) (i & 0xFF);
        b[offset + 1] = (byte) ((i >> 8) & 0xFF);
        b[offset + 2] = (byte) ((i >> 16) & 0xFF);
        b[offset + 3] = (byte) ((i >> 24) & 0xFF);

        return offset + 4;
    }

    public static int writeLong(final byte[] b, final long l, int offset) {
        b[offset] = (byte) (l & 0xFF);
        b[offset + 1] = (byte) ((l >> 8) & 0xFF);
        b[offset + 2] = (byte) ((l >> 16) & 0xFF);
        b[offset + 3] = (byte) ((l >> 24) & 0xFF);
        b[offset + 4] = (byte) ((l >> 32) & 0xFF);
        b[offset + 5] = (byte) ((l >> 40) & 0xFF);
        b[offset + 6] = (byte) ((l >> 48) & 0xFF);
        // No mask needed here because the byte cast keeps only the low eight bits.
        b[offset + 7] = (byte) (l >> 56);

        return offset + 8;
    }

    /**
     * Stores the float's IEEE 754 bits with the same layout as writeInt.
     */
    public static int writeFloat(final byte[] b, final float f, int offset) {
        int floatToIntBits = Float.floatToIntBits(f);

        return writeInt(b, floatToIntBits, offset);
    }

    public static int writeDouble(final byte[] bytes, final double d, final int offset) {
        long longBits = Double.doubleToLongBits(d);
        return writeLong(bytes, longBits, offset);
    }

    /**
     * Appends the same eight little-endian bytes that the array writeDouble produces, so
     * readDouble can decode either.
     */
    public static void writeDouble(final Buffer b, final double value) {

        long l = Double.doubleToLongBits(value);

        b.appendByte((byte) (l & 0xFF));
        b.appendByte((byte) ((l >> 8) & 0xFF));
        b.appendByte((byte) ((l >> 16) & 0xFF));
        b.appendByte((byte) ((l >> 24) & 0xFF));
        b.appendByte((byte) ((l >> 32) & 0xFF));
        b.appendByte((byte) ((l >> 40) & 0xFF));
        b.appendByte((byte) ((l >> 48) & 0xFF));
        b.appendByte((byte) ((l >> 56) & 0xFF));
    }

    public static double readDouble(final Buffer buffer, final int offset) {
        // ByteBuffer defaults to big-endian, so little-endian order is set before reading the
        // eight bytes copied from the Buffer.
        return ByteBuffer.wrap(buffer.getBytes(offset, offset + 8)).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    public static long readLongValue(final byte[] b) {

        // Bytes shifted by 24 or more are widened to long first; an int shift of 24 could set the
        // sign bit and sign-extend into the upper half of the result.
        return ((b[0] & 0xFF)) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((long) (b[3] & 0xFF) << 24) | ((long) (b[4] & 0xFF) << 32) | ((long) (b[5] & 0xFF) << 40) | ((long) (b[6] & 0xFF) << 48) | ((long) (b[7] & 0xFF) << 56);
    }

    public static long readLongValue(final int offset, final byte[] b) {

        return ((b[offset] & 0xFF)) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16) | ((long) (b[offset + 3] & 0xFF) << 24) | ((long) (b[offset + 4] & 0xFF) << 32) | ((long) (b[offset + 5] & 0xFF) << 40) | ((long) (b[offset + 6] & 0xFF) << 48) | ((long) (b[offset + 7] & 0xFF) << 56);
    }

    public static int readIntValue(final byte[] b) {

        // The top byte shifted by 24 supplies the sign bit, so values with it set come back
        // negative.
        return ((b[0] & 0xFF)) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
    }

    public static int readIntValue(final int offset, final byte[] b) {

        return ((b[offset] & 0xFF)) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
    }

    public static short readShortValue(final byte[] b){

        return (short) (((b[0] & 0xFF)) | ((b[1] & 0xFF) << 8));
    }

    /**
     * Here length is an exclusive end index, not a count: offset 2 and length 5 copy b[2], b[3],
     * b[4].
     */
    public static byte[] readBytes(final byte[] b, final int offset, final int length) {

        final var bufferBytes = new byte[length - offset];

        var k = 0;

        for (var i = offset; i < length; i++) {
            bufferBytes[k] = b[i];
            k++;
        }

        return bufferBytes;
    }

    public static String readStringValue(final byte[] b, final int offset, final int length) {
        // Unlike readBytes, length here is a byte count starting at offset, decoded as UTF-8.
        return new String(b, offset, length, StandardCharsets.UTF_8);
    }

}
