/*
 * Builds a byte array by appending values to one in-memory stream, lowest byte first. toByteArray
 * returns everything written so far, so calls must be made in wire order.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The outgoing twin of BinaryReader: little-endian values appended to a growing buffer, strings as
 * readString reads them (a length byte, or 255 and a 16-bit length from 255 bytes up, then
 * ISO-8859-1 bytes).
 */
public class PacketWriter {
    public final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeByte(int value) {
        // Only the low 8 bits are kept, so 256 writes 0 and -1 writes 255.
        out.write(value & 255);
    }

    public void writeShort(int value) {
        writeByte(value);
        writeByte(value >> 8);
    }

    public void writeInt(int value) {
        // Low half first, so 0x12345678 writes the bytes 78 56 34 12.
        writeShort(value);
        writeShort(value >> 16);
    }

    public void writeBytes(byte[] data) {
        out.write(data, 0, data.length);
    }

    public void writeString(String text) {
        byte[] raw = text.getBytes(StandardCharsets.ISO_8859_1);
        // A length of 254 still fits the single byte; 255 equals the marker, so from there on the
        // long form is used.
        if (raw.length < 255) {
            writeByte(raw.length);
        } else {
            writeByte(255);
            writeShort(raw.length);
        }
        writeBytes(raw);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
