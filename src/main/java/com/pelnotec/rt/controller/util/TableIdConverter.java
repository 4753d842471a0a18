/*
 * Masks a signed byte to 0 to 255, so byte -1 becomes table 255; convert narrows back, keeping
 * only the low eight bits.
 */
package com.pelnotec.rt.controller.util;

/**
 * Table ids are one unsigned byte on the wire and shorts in the controller.
 */
public class TableIdConverter {

    public static short toTableId(byte tableId) {
        return (short) (tableId & 0xff);
    }

    public static byte convert(short tableId) {
        return (byte) tableId;
    }
}
