package com.pelnotec.rt.flow.model;

import com.pelnotec.rt.controller.packet.IpAddress;
import com.pelnotec.rt.flow.util.AddressFormatException;
import com.pelnotec.rt.flow.util.NumberParser;

import java.util.regex.Pattern;

/**
 * Represents an IPv4 or IPv6 address with an optional prefix length
 * e.g. 172.0.0.0/8 or 2001:DB8:1:2:3:4::0/56
 * 
 */
public class IpPrefix implements MatchValue {
    private final static Pattern slashPattern = Pattern.compile("/");
    private IpAddress address = null;
    private int prefixLength = 0;

    /**
     * Create an IpPrefix object by parsing the Classless Inter-Domain Routing (CIDR) notation, e.g. 172.0.0.0/8
     * 
     * @param cidr Address with optional prefix length in CIDR notation
     * @throws MatchParseException if the address or prefix length is invalid
     */
    public IpPrefix(String cidr) throws MatchParseException {
        String[] parts = slashPattern.split(cidr);
        if (parts.length > 2) {
            throw new MatchParseException("CIDR.CIDR", "Illegal CIDR: " + cidr);
        }
        try {
            address = new IpAddress(parts[0]);
        } catch(AddressFormatException e) {
            throw new MatchParseException("CIDR:CIDR", e.getMessage());
        }
        if (parts.length == 2) {
            try {
                prefixLength = (int)NumberParser.parseNumber(parts[1],8);
            } catch (AddressFormatException e) {
                throw new MatchParseException("CIDR:CIDR", "Illegal subnet specification: " + parts[1]);
            }
            // Prefix 0 is rejected, so prefixLength 0 always means no prefix was given; valid
            // ranges are 1-32 for IPv4 and 1-128 for IPv6.
            if (prefixLength <= 0 || (isIPv4() && prefixLength > 32) || (!isIPv4() && prefixLength > 128)) {
                throw new MatchParseException("MatchParser.setFromCIDR", "Illegal CIDR prefix: " + prefixLength);
            }
        }
    }

    @Override
    public boolean hasPrefix() {
        return prefixLength > 0;
    }

    public boolean isIPv4() {
        return address.isIPv4();
    }

    @Override
    public Object getAddress() {
        return address.getAddress();
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    /**
     * Calculate the mask corresponding to the prefix length.
     * @return IPv4 a 32-bit integer (if prefix length is 8, mask will be 0xff000000)
     * IPv6 a 16 byte (128 bit) value representing the mask
     */
    @Override
    public Object getMask() {
        if (isIPv4()) {
            // Computed in long because an int shift by 32 wraps to a shift by 0; e.g. prefix 8
            // gives 0xff << 24 = 0xff000000, prefix 32 gives 0xffffffff.
            return new Integer((int)((((1L << prefixLength) - 1L) << (32 - prefixLength))));
        } else {
            byte ipv6mask[] = new byte[16];
            int wholeBytes = prefixLength/8;
            int i = 0;
            while (i < wholeBytes) {
                ipv6mask[i] = (byte)0xff;
                i++;
            }
            // e.g. prefix 60: 7 bytes of 0xff, then 4 leftover bits give 0xf0 in byte 7. At prefix
            // 128 remaining is 0, so index 16 is never written.
            int remaining = prefixLength - i*8;
            if(remaining != 0)
                ipv6mask[i] = (byte)((((1 << remaining) - 1) << (8 - remaining)));
            return ipv6mask;
        }
    }

    /**
     * Convert an IpPrefix to Classless Inter-Domain Routing (CIDR) notation, e.g. 172.0.0.0/8
     * @return the address in Classless Inter-Domain Routing (CIDR) notation
     */
    @Override
    public String toString() {
        if (hasPrefix())
            return address.toString() + '/' + prefixLength;
        else
            return address.toString();
    }
}
