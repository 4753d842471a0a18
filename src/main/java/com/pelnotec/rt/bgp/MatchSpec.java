/*
 * Converts FlowSpec rules between the map form used by callers and the byte form carried in BGP.
 * The constructor walks the component types in ascending order, appends each present component to
 * one byte string that becomes the rule's Prefix, and turns the actions into extended community
 * text. Peer files added rules under that prefix. describe runs the other way on a received NLRI
 * and its PathAttributes, rebuilding both maps. Input that cannot be parsed is reported as
 * IOException.
 */
package com.pelnotec.rt.bgp;

import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A FlowSpec rule (RFC 8955, IPv6 RFC 8956) given as two maps: "match" with the traffic to match
 * and "then" with the action. match keys: version ("4" or "6"), destination and source (CIDR
 * prefixes), protocol, port, destinationport, sourceport, icmptype, icmpcode, tcpflags, length,
 * dscp; a numeric value is a comma-separated list (any may match) of N, =N, !=N, &gt;N, &gt;=N,
 * &lt;N, &lt;=N or N-M. then keys: drop, ratelimit (bytes per second), redirect ("asn:value"),
 * mark (DSCP), nexthop, nexthoplinklocal, communities. The rule travels as the NLRI (prefix,
 * 8 bits a byte, as UpdateMessage reads FlowSpec NLRI) and its actions as extended communities.
 */
final class MatchSpec {

    /**
     * Component type codes; each code is also the index of its match key in NAMES.
     */
    static final int DESTINATION = 1;
    static final int SOURCE = 2;
    static final int TCP_FLAGS = 9;

    /**
     * Index 0 is unused because component types start at 1. The constructor loop and describe both
     * rely on NAMES[type] being the key for that type code.
     */
    static final String[] NAMES = {
        null, "destination", "source", "protocol", "port", "destinationport", "sourceport",
        "icmptype", "icmpcode", "tcpflags", "length", "dscp"
    };

    // extended community type 0x80 (RFC 8955 section 7)
    static final int EC_TYPE = 0x80;
    /**
     * Subtypes of the 0x80 extended community: traffic rate (a rate of 0 means drop), redirect and
     * traffic marking.
     */
    static final int EC_RATE = 0x06;
    static final int EC_REDIRECT = 0x08;
    static final int EC_MARK = 0x09;

    /**
     * The whole encoded match as a prefix whose length is the NLRI size in bits. Peer adds and
     * removes rules under this key, so specs with the same match terms produce the same bytes.
     */
    final Prefix prefix;
    AgentId nextHop;
    AgentId nextHopLinkLocal;
    /**
     * Extended community text joined by '-', the form PathAttributes keeps; null when there are no
     * actions.
     */
    private String communities;

    MatchSpec(Map<String, Map<String, String>> spec) throws IOException {
        Map<String, String> match = spec.get("match");
        Map<String, String> then = spec.get("then");
        if(match == null || match.isEmpty()) throw new IOException("missing match");
        boolean ipv6 = "6".equals(match.get("version"));
        ByteArrayOutputStream nlri = new ByteArrayOutputStream();
        // Ascending type order matters because FlowSpec components must be sorted by type. Keys
        // missing from NAMES, including "version", are never read here.
        for(int type = 1; type < NAMES.length; type++) {
            String value = match.get(NAMES[type]);
            if(value == null) continue;
            nlri.write(type);
            if(type == DESTINATION || type == SOURCE) {
                writePrefix(nlri, value, ipv6);
            } else {
                writeNumeric(nlri, value, type == TCP_FLAGS);
            }
        }
        byte[] bytes = nlri.toByteArray();
        // A match map that holds only "version" or unknown keys writes nothing and is refused.
        if(bytes.length == 0) throw new IOException("no match terms");
        // Example: a match of port "80" writes type 4, operator 0x81 and value 80, which is 3
        // bytes, so the prefix length is 24.
        prefix = new Prefix((short)(bytes.length * 8), bytes);

        List<String> ecs = new ArrayList<String>();
        if(then != null) {
            try {
                // drop takes precedence over ratelimit. Both use the rate subtype, with drop sent
                // as rate 0, so only one of them is sent.
                if("true".equals(then.get("drop"))) ecs.add(EC_TYPE + ":" + EC_RATE + ":0");
                else if(then.get("ratelimit") != null) {
                    // The rate is the float's bit pattern read as unsigned; for example "1000"
                    // becomes 0x447A0000, which is 1148846080.
                    ecs.add(EC_TYPE + ":" + EC_RATE + ":" + (Float.floatToIntBits(Float.parseFloat(then.get("ratelimit"))) & 0xffffffffL));
                }
                String redirect = then.get("redirect");
                if(redirect != null) {
                    int idx = redirect.indexOf(':');
                    long asn = Long.parseLong(redirect.substring(0, idx));
                    long value = Long.parseLong(redirect.substring(idx + 1));
                    // The ASN fills the 16 bits above the 32-bit value, and only the ASN's low 16
                    // bits are kept. For example "65000:100" becomes 65000 * 2^32 + 100 =
                    // 279172874240100.
                    ecs.add(EC_TYPE + ":" + EC_REDIRECT + ":" + (((asn & 0xffff) << 32) | (value & 0xffffffffL)));
                }
                // Only the low six bits (DSCP 0-63) are kept, so 70 becomes 6.
                if(then.get("mark") != null) ecs.add(EC_TYPE + ":" + EC_MARK + ":" + (Integer.parseInt(then.get("mark")) & 0x3f));
            } catch(NumberFormatException | StringIndexOutOfBoundsException e) {
                // A redirect without ':' makes substring throw with index -1. It is reported as a
                // bad action, like an unparsable number.
                throw new IOException("bad action", e);
            }
            // Communities given by the caller are passed through untouched and joined with the
            // generated ones.
            if(then.get("communities") != null) ecs.add(then.get("communities"));
            if(then.get("nexthop") != null) {
                nextHop = AgentId.parse(then.get("nexthop"));
                if(nextHop == null) throw new IOException("bad nexthop");
            }
            if(then.get("nexthoplinklocal") != null) {
                nextHopLinkLocal = AgentId.parse(then.get("nexthoplinklocal"));
                if(nextHopLinkLocal == null) throw new IOException("bad nexthoplinklocal");
            }
        }
        communities = ecs.isEmpty() ? null : String.join("-", ecs);
    }

    String getCommunities() {
        return communities;
    }

    /**
     * The address family must match the rule's version. A missing "/len" means a host prefix of 32
     * or 128 bits, and a longer length is cut down to the address size.
     */
    private static void writePrefix(ByteArrayOutputStream out, String text, boolean ipv6) throws IOException {
        int slash = text.indexOf('/');
        AgentId addr = AgentId.parse(slash < 0 ? text : text.substring(0, slash));
        if(addr == null || (addr.getAddress().length == 16) != ipv6) throw new IOException("bad prefix " + text);
        int bits = addr.getAddress().length * 8;
        if(slash >= 0) {
            try {
                bits = Math.min(bits, Integer.parseInt(text.substring(slash + 1)));
            } catch(NumberFormatException e) {
                throw new IOException("bad prefix " + text);
            }
        }
        Prefix p = new Prefix((short)bits, addr.getAddress());
        out.write(bits);
        // The IPv6 prefix component carries an offset byte (RFC 8956), always written as 0 here.
        if(ipv6) out.write(0); // offset
        // describe reads back Prefix.bytesForBits(bits) address bytes, so the bytes written here
        // must match that count.
        out.write(p.getAddress());
    }

    /**
     * Numeric operators (RFC 8955 section 4.2.1.1): end 0x80, and 0x40, length 0x30, lt 0x04,
     * gt 0x02, eq 0x01; TCP flags use the bitmask form, match 0x01 (all bits set).
     */
    private static void writeNumeric(ByteArrayOutputStream out, String text, boolean bitmask) throws IOException {
        // Each term becomes one or two {operator, value} pairs holding only the lt/gt/eq bits and,
        // for ranges, the and bit. The length and end bits are added when the pairs are written.
        List<int[]> ops = new ArrayList<int[]>(); // {operator, value}
        try {
            for(String term : text.split(",")) {
                term = term.trim();
                // Two-character operators are tested before their one-character prefixes,
                // otherwise ">=5" would be read as ">" with the value "=5". "!=" is encoded as
                // lt|gt (0x06), and a bare N means equal.
                if(bitmask) {
                    // TCP flags go through Integer.decode, so "0x12", "18" and "=18" all give the
                    // match-all-bits operator with value 18.
                    ops.add(new int[] {0x01, Integer.decode(term.startsWith("=") ? term.substring(1) : term)});
                } else if(term.startsWith(">=")) ops.add(new int[] {0x03, Integer.parseInt(term.substring(2))});
                else if(term.startsWith("<=")) ops.add(new int[] {0x05, Integer.parseInt(term.substring(2))});
                else if(term.startsWith("!=")) ops.add(new int[] {0x06, Integer.parseInt(term.substring(2))});
                else if(term.startsWith(">")) ops.add(new int[] {0x02, Integer.parseInt(term.substring(1))});
                else if(term.startsWith("<")) ops.add(new int[] {0x04, Integer.parseInt(term.substring(1))});
                else if(term.startsWith("=")) ops.add(new int[] {0x01, Integer.parseInt(term.substring(1))});
                else if(term.indexOf('-') > 0) {
                    // A '-' after the first character marks a range. N-M becomes >=N followed by
                    // <=M with the and bit 0x40, so both must hold; for example "1024-65535" gives
                    // {0x03,1024} and {0x45,65535}.
                    int idx = term.indexOf('-');
                    ops.add(new int[] {0x03, Integer.parseInt(term.substring(0, idx))});
                    ops.add(new int[] {0x40 | 0x05, Integer.parseInt(term.substring(idx + 1))});
                } else ops.add(new int[] {0x01, Integer.parseInt(term)});
            }
        } catch(NumberFormatException e) {
            throw new IOException("bad value " + text);
        }
        for(int i = 0; i < ops.size(); i++) {
            int value = ops.get(i)[1];
            // The length code selects 2^len value bytes (1, 2 or 4); for example 1024 is above
            // 0xff, so it gets code 1 and two bytes.
            int len = value > 0xffff ? 2 : value > 0xff ? 1 : 0;
            // The operator byte carries the length code in bits 4-5, with the end bit 0x80 on the
            // last pair only. "1024-65535" is written as 0x13 0x04 0x00 and then 0xD5 0xFF 0xFF.
            out.write(ops.get(i)[0] | (len << 4) | (i == ops.size() - 1 ? 0x80 : 0));
            // Writes the value big-endian; ByteArrayOutputStream.write keeps only the low byte of
            // each shifted value.
            for(int b = (1 << len) - 1; b >= 0; b--) out.write(value >>> (8 * b));
        }
    }

    /**
     * The match and then maps of a FlowSpec rule received from a peer: the reverse of the
     * constructor.
     */
    static Map<String, Map<String, String>> describe(Prefix nlri, int afi, PathAttributes attr) {
        Map<String, String> match = new HashMap<String, String>();
        // Any AFI other than IPv6 is read as IPv4.
        match.put("version", afi == BgpServer.AFI_IPV6 ? "6" : "4");
        byte[] b = nlri.getAddress();
        int i = 0;
        while(i < b.length) {
            int type = b[i++] & 0xff;
            // An unknown type is named by its number and then decoded as a numeric component.
            String name = type < NAMES.length ? NAMES[type] : Integer.toString(type);
            if(type == DESTINATION || type == SOURCE) {
                int bits = b[i++] & 0xff;
                // The IPv6 offset byte is skipped, not applied.
                if(afi == BgpServer.AFI_IPV6) i++; // offset
                int n = Prefix.bytesForBits(bits);
                byte[] addr = new byte[afi == BgpServer.AFI_IPV6 ? 16 : 4];
                // Copies no more than the address size. A shorter prefix leaves the trailing
                // address bytes zero before formatting.
                System.arraycopy(b, i, addr, 0, Math.min(n, addr.length));
                i += n;
                match.put(name, (afi == BgpServer.AFI_IPV6
                        ? Ipv6Address.format(addr)
                        : IpV4Address.format(addr)) + "/" + bits);
                continue;
            }
            StringBuilder sb = new StringBuilder();
            int op;
            do {
                op = b[i++] & 0xff;
                // The length code in bits 4-5 gives 1, 2, 4 or 8 value bytes.
                int len = 1 << ((op >> 4) & 0x03);
                long value = 0;
                for(int k = 0; k < len; k++) value = (value << 8) | (b[i++] & 0xff);
                // A later term with the and bit joins with '&', otherwise ',' separates
                // alternatives. As a result, a rule built from "1024-65535" comes back as
                // ">=1024&<=65535".
                if(sb.length() > 0) sb.append((op & 0x40) != 0 ? "&" : ",");
                if(type == TCP_FLAGS) {
                    // In the TCP flags form bit 0x02 is "not" and 0x01 is "match", so operator
                    // 0x81 with value 18 reads "=18".
                    sb.append((op & 0x02) != 0 ? "!" : "").append((op & 0x01) != 0 ? "=" : "").append(value);
                } else {
                    // The low three bits (lt, gt, eq) index this table: 0x01 gives "=", 0x03 ">=",
                    // 0x06 "!=", and 0 and 7 give the always-false and always-true forms.
                    sb.append(new String[] {"false", "=", ">", ">=", "<", "<=", "!=", "true"}[op & 0x07]).append(value);
                }
            } while((op & 0x80) == 0 && i < b.length);
            match.put(name, sb.toString());
        }
        Map<String, String> then = new HashMap<String, String>();
        if(attr != null) {
            if(attr.getNextHop() != null) then.put("nexthop", attr.getNextHop().toString());
            if(attr.getNextHopLinkLocal() != null) then.put("nexthoplinklocal", attr.getNextHopLinkLocal().toString());
            // Only two-colon (extended) communities are decoded as actions, and any type other
            // than 0x80 is skipped.
            List<String> ecs = attr.communityList(false, true);
            if(ecs != null) {
                for(String ec : ecs) {
                    String[] parts = ec.split(":");
                    int type = Integer.parseInt(parts[0]);
                    int subtype = Integer.parseInt(parts[1]) & 0xff;
                    long value = Long.parseLong(parts[2]);
                    if(type != EC_TYPE) continue;
                    switch(subtype) {
                        case EC_RATE:
                            float rate = Float.intBitsToFloat((int)(value & 0xffffffffL));
                            // A rate of 0 is reported as drop, mirroring how the constructor
                            // encodes drop.
                            if(rate == 0) then.put("drop", "true");
                            else then.put("ratelimit", Float.toString(rate));
                            break;
                        case EC_REDIRECT:
                            // Splits the value back into the 16-bit ASN and the 32-bit number; for
                            // example 279172874240100 gives "65000:100".
                            then.put("redirect", ((value >>> 32) & 0xffff) + ":" + (value & 0xffffffffL));
                            break;
                        case EC_MARK:
                            then.put("mark", Long.toString(value & 0x3f));
                            break;
                    }
                }
            }
            List<String> standard = attr.communityList(true, false);
            // Standard communities come back as one '-' joined string, the same form the
            // constructor accepts.
            if(standard != null) then.put("communities", String.join("-", standard));
        }
        Map<String, Map<String, String>> rule = new HashMap<String, Map<String, String>>();
        rule.put("match", match);
        rule.put("then", then);
        return rule;
    }
}
