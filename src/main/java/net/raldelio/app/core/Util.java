/*
 * Small conversions used across the app. It turns dotted IPv4 text into a long with the address in
 * its low 32 bits, and back again. It reads little-endian byte fields from a buffer as signed or
 * unsigned numbers. It reads zero-terminated text from a buffer.
 */
package net.raldelio.app.core;

import java.io.UnsupportedEncodingException;

public class Util {
    /** a.b.c.d with a in the high byte. */
    public static String long2ip(long ip) {
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }

    public static long ip2long(String ip) {
        long result = 0;
        for (String part : ip.split("\\.")) {
            // Each part is masked to one byte, so "300" adds 44, and a part that is not a number
            // throws NumberFormatException.
            result = (result << 8) | (Long.parseLong(part) & 0xff);
        }
        return result;
    }

    /** Little-endian, signed. */
    public static long to_int(byte[] data, int offset, int length) {
        long value = to_number(data, offset, length);
        int bits = length * 8;
        // This is sign extension: when the field's top bit is set, 2^bits is subtracted, so one
        // byte 0xFF reads as 255 and then becomes -1. An 8-byte field is already signed in the
        // long, so that case is skipped.
        if (bits < 64 && (value & (1L << (bits - 1))) != 0) {
            value -= 1L << bits;
        }
        return value;
    }

    /** Little-endian, unsigned. */
    public static long to_number(byte[] data, int offset, int length) {
        long value = 0;
        // The loop walks from the last byte down, so the byte at offset ends up lowest; bytes 01
        // 02 give 0x0201, which is 513.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    /** The text up to the first 0 byte. */
    public static String to_string(byte[] data, int offset, int length, String charset) {
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        try {
            return new String(data, offset, end - offset, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, end - offset);
        }
    }
}
