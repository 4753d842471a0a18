/*
 * Compiles a filter string once, into either an address byte prefix or a regular expression, and
 * matches values against it. compile picks the mode by the text after the last slash and by
 * whether the part before it parses as an address. matches then uses only the fields that mode
 * set.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import java.util.regex.Pattern;

/**
 * One value of a threshold or query filter. An address prefix ("10.0.0.0/8", "2001:db8::/32")
 * matches the addresses inside it; anything else is a regular expression that must match the
 * whole value, so a plain value ("eth0", "10.1.2.3", "true") matches itself.
 */
final class FilterPattern {

    private final String text;
    private final Pattern pattern;
    private final byte[] prefix;
    private final int prefixLength;

    private FilterPattern(String text, Pattern pattern, byte[] prefix, int prefixLength) {
        this.text = text;
        this.pattern = pattern;
        this.prefix = prefix;
        this.prefixLength = prefixLength;
    }

    /**
     * @throws java.util.regex.PatternSyntaxException for a bad regular expression
     * @throws IllegalArgumentException for a prefix length beyond the address
     */
    static FilterPattern compile(String text) {
        int slash = text.lastIndexOf('/');
        // A slash with a non-numeric tail, or a left part that is not an address, falls through to
        // a regular expression, so "a/b" is a pattern.
        if(slash > 0 && text.substring(slash + 1).matches("[0-9]{1,3}")) {
            AgentId address = AgentId.parse(text.substring(0, slash));
            if(address != null) {
                int length = Integer.parseInt(text.substring(slash + 1));
                if(length > address.getAddress().length * 8) {
                    throw new IllegalArgumentException("prefix length " + length + " in " + text);
                }
                return new FilterPattern(text, null, address.getAddress(), length);
            }
        }
        return new FilterPattern(text, Pattern.compile(text), null, 0);
    }

    boolean matches(String value) {
        if(pattern != null) return pattern.matcher(value).matches();
        AgentAddress address = AgentId.parse(value);
        if(address == null) return false;
        byte[] bytes = address.getAddress();
        // An IPv4 value never matches an IPv6 prefix, nor the reverse.
        if(bytes.length != prefix.length) return false;
        int full = prefixLength / 8;
        for(int i = 0; i < full; i++) {
            if(bytes[i] != prefix[i]) return false;
        }
        int rest = prefixLength % 8;
        if(rest == 0) return true;
        int mask = (0xff << (8 - rest)) & 0xff;
        return (bytes[full] & mask) == (prefix[full] & mask);
    }

    @Override
    public String toString() {
        return text;
    }
}
