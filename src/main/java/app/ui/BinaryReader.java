/*
 * Reads little-endian numbers and length-prefixed strings in sequence from a byte array, starting
 * at a given offset. Each read advances the wrapped ByteBuffer's position, so calls must follow
 * the field order of the data. A string starts with a one-byte length, and the value 255 means a
 * two-byte little-endian length follows. readString decodes Latin-1, while readUnicodeString tries
 * UTF-8 and falls back to Latin-1. Other reads past the end throw the buffer's
 * BufferUnderflowException, but the string readers check first and throw IllegalStateException.
 */
package app.ui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class BinaryReader {
    public final ByteBuffer buffer;
    public int bitBuffer;

    public BinaryReader(byte[] data, int offset) {
        // Position starts at offset and the limit is the array end, so the positions in error
        // messages are indices into the whole array, not counts from offset.
        this.buffer = ByteBuffer.wrap(data, offset, data.length - offset);
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.bitBuffer = 8;
    }

    public int remaining() {
        return this.buffer.remaining();
    }

    public int readUnsignedByte() {
        return this.buffer.get() & 255;
    }

    public byte[] readBytes(int length) {
        byte[] result = new byte[length];
        this.buffer.get(result);
        return result;
    }

    public int readUInt24() {
        // Unlike the little-endian reads, this builds the value big-endian: bytes 01 02 03 give
        // 0x010203.
        return (readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 8 | readUnsignedByte() & 255;
    }

    public int readInt() {
        return this.buffer.getInt();
    }

    public long readLong() {
        return this.buffer.getLong();
    }

    public int readUnsignedShort() {
        return this.buffer.getShort() & 65535;
    }

    public int readOffsetValue(int limit) {
        int first = readUnsignedByte();
        int second = readUnsignedByte();
        // With limit 256 this matches a little-endian unsigned short: bytes 5 and 2 give 5 + 2*256
        // = 517.
        return first + (second * limit);
    }

    public String readString() {
        int length = readUnsignedByte();
        if (length == 0) {
            return "";
        }
        if (length == 255) {
            // A length of 255 or more always needs this escape, which costs three header bytes in
            // total.
            length = readLength();
            if (length == 0) {
                return "";
            }
        }

        // Checking before allocating makes a bad length fail with its position and limit in the
        // message.
        if (this.buffer.remaining() < length) {
            throw new IllegalStateException(
                    "String underflow: len=" + length + " remaining=" + this.buffer.remaining()
                            + " pos=" + this.buffer.position() + " limit=" + this.buffer.limit()
            );
        }

        byte[] raw = new byte[length];
        this.buffer.get(raw);
        return new String(raw, StandardCharsets.ISO_8859_1);
    }

    public String readUnicodeString() {
        int length = readUnsignedByte();
        if (length == 0) {
            return "";
        }
        if (length == 255) {
            length = readLength();
            if (length == 0) {
                return "";
            }
        }

        if (this.buffer.remaining() < length) {
            throw new IllegalStateException(
                    "String Unicode underflow: len=" + length + " remaining=" + this.buffer.remaining() +
                    " pos=" + this.buffer.position()
            );
        }

        byte[] raw = new byte[length];
        this.buffer.get(raw);

        String utf8 = new String(raw, StandardCharsets.UTF_8);
        // A single U+FFFD is enough to switch the whole string to the Latin-1 fallback.
        int replacementCount = 0;
        for (int i = 0; i < utf8.length(); i++) {
            if (utf8.charAt(i) == '\uFFFD') replacementCount++;
        }

        // Bytes that are not valid UTF-8 are read as Latin-1 instead
        if (replacementCount > 0) {
            return new String(raw, StandardCharsets.ISO_8859_1);
        }

        // Private-use chars U+E000..U+E0FF are expanded to a three-char sequence
        StringBuilder sb = new StringBuilder(utf8.length() + 8);
        for (int i = 0; i < utf8.length(); i++) {
            char c = utf8.charAt(i);
            if (c >= 57344 && c <= 57599) {
                // 57344..57599 is U+E000..U+E0FF, and subtracting 57216 maps it into 128..383, so
                // U+E001 becomes 'î', U+0080, U+0081.
                sb.append('î').append('\u0080').append((char) (c - 57216));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public int readLength() {
        // Two-byte little-endian length: bytes 0x2C and 0x01 give 44 + 256 = 300.
        int length = readUnsignedByte();
        length |= readUnsignedByte() << 8;
        return length;
    }

}
