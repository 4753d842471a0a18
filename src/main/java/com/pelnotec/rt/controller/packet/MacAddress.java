/*
 * Holds a 6-byte MAC address, either read from a buffer or parsed from text with
 * MacAddressFormatter, with equality and hashing on the byte contents.
 */
package com.pelnotec.rt.controller.packet;

import com.pelnotec.rt.controller.util.MacAddressFormatter;
import com.pelnotec.rt.flow.util.AddressFormatException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class MacAddress {
    private byte[] bytes;
    
    /**
     * Package-private, used by EthernetHeader; it reads the next 6 bytes and throws
     * BufferUnderflowException if fewer remain.
     */
    MacAddress(ByteBuffer bb) throws BufferUnderflowException {
        bytes = new byte[6];
        bb.get(bytes);
    }
    
    public MacAddress(String address) throws AddressFormatException {
        try {
            // Asks the formatter for 6 bytes, and turns its NumberFormatException into
            // AddressFormatException.
            bytes = MacAddressFormatter.parse(address, 6);
        } catch (NumberFormatException e) {
            throw new AddressFormatException("illegal MAC address: " + address);
        }
    }

    public boolean isMulticast() {
        // Tests the lowest bit of the first octet; 01:00:5e:00:00:01 gives 0x01 & 1 = 1, so it is
        // multicast.
        return (bytes[0] & 0x1) == 1;
    }

    public byte[] getBytes() {
        // Returns the internal array, so changing it also changes equals and hashCode, which
        // matters for addresses stored as map keys.
        return bytes;
    }
    
    @Override
    public int hashCode() {
        // Built on the array contents, the same as equals, so equal addresses hash the same.
        return Arrays.hashCode(bytes);
    }
    
    @Override
    public boolean equals(Object other) {
        if(other instanceof MacAddress)
            return Arrays.equals(this.bytes, ((MacAddress)other).bytes);
        else
            return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MacAddressFormatter.format(bytes);
    }
}
