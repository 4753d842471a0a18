/*
 * format writes each byte as two hex digits joined by colons. parse accepts separated pairs or one
 * unbroken run of digits, and the long variant packs eight parsed bytes into a datapath id.
 */
package com.pelnotec.rt.controller.util;

/**
 * Hex text for MAC addresses and datapath ids: bytes are written as colon-separated lower-case
 * pairs ("00:1b:21:3c:9d:f8"); text is read with ':' or '-' between pairs, or as one run of hex
 * digits.
 */
public class MacAddressFormatter {

    public static String format(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * @throws NumberFormatException unless the text holds exactly nBytes hex pairs
     */
    public static byte[] parse(String text, int nBytes) {
        // The -1 limit keeps empty trailing parts, so "00:11:" yields an empty part that fails
        // below instead of being dropped.
        String[] parts = text.trim().split("[:-]", -1);
        if (parts.length == 1) {
            String digits = parts[0];
            // An unbroken run must have two digits per byte, for example 12 digits for 6 bytes,
            // and is then cut into pairs.
            if (digits.length() != 2 * nBytes) throw new NumberFormatException("expected " + nBytes + " bytes: " + text);
            parts = new String[nBytes];
            for (int i = 0; i < nBytes; i++) parts[i] = digits.substring(2 * i, 2 * i + 2);
        }
        if (parts.length != nBytes) throw new NumberFormatException("expected " + nBytes + " bytes: " + text);
        byte[] bytes = new byte[nBytes];
        for (int i = 0; i < nBytes; i++) {
            // A one-digit pair such as "0:1b" is allowed and reads as 0x00.
            if (parts[i].isEmpty() || parts[i].length() > 2) throw new NumberFormatException("bad byte in " + text);
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * Datapath id text (8 bytes, e.g. "00000000000000FF") to its long value.
     */
    public static long parse(String text) {
        long value = 0;
        // Bytes go in high first, so "00:00:00:00:00:00:01:00" gives 256.
        for (byte b : parse(text, 8)) value = (value << 8) | (b & 0xff);
        return value;
    }
}
