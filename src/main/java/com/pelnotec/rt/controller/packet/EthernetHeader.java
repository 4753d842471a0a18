/*
 * Reads an Ethernet header from a ByteBuffer's current position: destination MAC, then source MAC,
 * then a 2-byte EtherType, 14 bytes in all.
 */
package com.pelnotec.rt.controller.packet;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class EthernetHeader {
    private MacAddress source;
    private MacAddress destination;
    /**
     * Stored as a signed short, so values from 0x8000 up come out negative; for example, 0x8100
     * appears as -32512 in toString.
     */
    private short etherType;
    
    /**
     * Throws BufferUnderflowException if too few bytes remain. The reads follow frame order, with
     * destination first.
     */
    public EthernetHeader(ByteBuffer bb) throws BufferUnderflowException {
        destination = new MacAddress(bb);
        source = new MacAddress(bb);
        etherType = bb.getShort();
    }

    public MacAddress getSource() {
        return source;
    }

    public MacAddress getDestination() {
        return destination;
    }

    public short getEtherType() {
        return etherType;
    }
 
    @Override
    public String toString() {
        return "Ethernet src: " + source 
                + ", dest: " + destination 
                + ", etherType: " + etherType;
    }
}
