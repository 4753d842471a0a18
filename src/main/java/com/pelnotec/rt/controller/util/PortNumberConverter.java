/*
 * Widens signed wire fields without sign extension, so short -1 gives 65535 and int -1 gives
 * 4294967295.
 */
package com.pelnotec.rt.controller.util;

/**
 * Port numbers (and counts) are unsigned on the wire: 16 bits in OpenFlow 1.0, 32 bits in 1.3.
 */
public class PortNumberConverter {

    public static long toLong(short port) {
        return port & 0xffffL;
    }

    public static long convert(int port) {
        return port & 0xffffffffL;
    }
}
