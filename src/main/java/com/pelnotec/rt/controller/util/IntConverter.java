/*
 * Narrows an int to a 16-bit field and widens it back unsigned, so 65535 becomes short -1 and
 * returns as 65535.
 */
package com.pelnotec.rt.controller.util;

/**
 * Between ints and the unsigned 16-bit fields of OpenFlow messages.
 */
public class IntConverter {

    public static short convert(int value) {
        return (short) value;
    }

    public static int convert(short value) {
        return value & 0xffff;
    }
}
