/*
 * Holds a prefix as a bit length plus a canonical byte array, so that equality, hashing and
 * ordering depend only on the covered bits. The three-argument constructor does the trimming and
 * masking that every other method relies on. contains reuses that constructor to cut the longer
 * prefix down before comparing.
 */
package com.pelnotec.rt.bgp;

import java.util.Arrays;

/**
 * An NLRI prefix: a length in bits and the bytes that hold those bits, as carried on the wire.
 * The bytes are cut to the length and the bits past it cleared, so a prefix written as text and
 * the same prefix read from an UPDATE are equal. The ADD-PATH path id travels with the prefix but
 * is no part of its identity. A FlowSpec NLRI is held the same way, its length being 8 bits per
 * byte.
 */
final class Prefix implements Comparable<Prefix> {

    private final short length;
    private final byte[] bytes;
    private final Integer pathId;

    Prefix(short length, byte[] address) {
        this(length, address, null);
    }

    Prefix(short length, byte[] address, Integer pathId) {
        this.length = length;
        // copyOf drops bytes past the length and pads a short address with zeros, so the array
        // always has exactly bytesForBits(length) entries, for example 3 for a /20.
        this.bytes = Arrays.copyOf(address, bytesForBits(length));
        int bits = length % 8;
        if(bits != 0) {
            // For length 20, bits is 4 and 0xff00 >> 4 is 0x0ff0, whose low byte 0xf0 keeps the
            // top four bits of the last byte; whole-byte lengths skip the mask.
            bytes[bytes.length - 1] &= (byte)(0xff00 >> bits);
        }
        this.pathId = pathId;
    }

    static int bytesForBits(int bits) {
        return (bits + 7) / 8;
    }

    short getLength() {
        return length;
    }

    byte[] getAddress() {
        return bytes;
    }

    Integer getPathId() {
        return pathId;
    }

    /**
     * True when this prefix is shorter than other and holds it: other's first length bits are
     * this prefix.
     */
    boolean contains(Prefix other) {
        if(other.length <= length) return false;
        return new Prefix(length, other.bytes).equals(this);
    }

    @Override
    public boolean equals(Object o) {
        // pathId takes no part here or in hashCode, so two ADD-PATH copies of one prefix are
        // equal.
        return o instanceof Prefix p && p.length == length && Arrays.equals(p.bytes, bytes);
    }

    @Override
    public int hashCode() {
        return 31 * length + Arrays.hashCode(bytes);
    }

    @Override
    public int compareTo(Prefix o) {
        // Bytes compare unsigned, so 192.x sorts after 10.x; when the bytes match, as for 10.0/12
        // and 10.0/16, the shorter length comes first.
        int c = Arrays.compareUnsigned(bytes, o.bytes);
        return c != 0 ? c : Integer.compare(length, o.length);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < bytes.length; i++) {
            if(i > 0) sb.append('.');
            sb.append(bytes[i] & 0xff);
        }
        sb.append('/').append(length);
        if(pathId != null) sb.append(" path ").append(pathId);
        return sb.toString();
    }
}
