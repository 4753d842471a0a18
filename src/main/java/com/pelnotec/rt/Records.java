/*
 * Address value types and the registry of named address groups. Every address wraps a fixed-length
 * byte array and is compared by exact class and content, so two addresses can serve as
 * interchangeable map keys. IP addresses add unsigned ordering, prefix masking, literal parsing,
 * text formatting and covering an address range with CIDR blocks, and MAC addresses add parsing
 * and classification. AddressGroup compiles named lists of CIDR prefixes into an IPv4 trie and an
 * IPv6 trie and keeps them in one static map, so a group defined by set is visible to every later
 * get.
 */
package com.pelnotec.rt;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The address family: agent and IP addresses, MAC, Fibre Channel and InfiniBand addresses, and
 * the named address groups. Addresses are values: they are map keys and print as the decoder and
 * scripts show them.
 */
public final class Records {

    private Records() {}

    /**
     * Fixed-length address bytes, compared by class and content.
     */
    abstract static class Octets {
        /**
         * Holds the array exactly as given or as read, and no method here changes it after
         * construction, so equals and hashCode stay stable while the object is a map key.
         */
        final byte[] bytes;

        /**
         * The array is kept as passed, not copied, so a caller that changes it afterwards changes
         * this address and its hash too.
         */
        Octets(byte[] bytes) { this.bytes = bytes; }

        /**
         * Reads exactly length bytes and advances the buffer's position by length; ByteBuffer.get
         * throws BufferUnderflowException when fewer bytes remain.
         */
        Octets(ByteBuffer buf, int length) {
            this.bytes = new byte[length];
            buf.get(this.bytes);
        }

        /**
         * Returns the held array itself, so the rule about not changing it applies to callers of
         * this method as well.
         */
        public byte[] getAddress() { return bytes; }

        public int length() { return bytes.length; }

        @Override
        public boolean equals(Object o) {
            // Requires the exact same class, so a GidAddress and an Ipv6Address with the same 16
            // bytes are not equal even though they print the same.
            return o != null && o.getClass() == getClass() && Arrays.equals(bytes, ((Octets) o).bytes);
        }

        @Override
        public int hashCode() { return Arrays.hashCode(bytes); }

        /**
         * Two lower-case digits per byte, high nibble first, with no separators: the bytes 0x0A,
         * 0xFF give "0aff".
         */
        static String hex(byte[] bytes) {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(MacAddress.HEX_DIGITS[(b & 0xF0) >> 4]).append(MacAddress.HEX_DIGITS[b & 0x0F]);
            }
            return sb.toString();
        }
    }

    /**
     * An agent's (or any host's) network address.
     */
    public abstract static class AgentAddress extends Octets implements Comparable<AgentAddress> {
        AgentAddress(byte[] bytes) { super(bytes); }

        AgentAddress(ByteBuffer buf, int length) { super(buf, length); }

        /**
         * Lets mask and cidrList build their results as the same subclass as the address they
         * start from.
         */
        abstract AgentAddress create(byte[] bytes);

        /** The address with every bit past the first {@code bits} cleared. */
        public AgentAddress mask(int bits) {
            // Works on a clone so the receiver keeps its own bytes unchanged.
            byte[] masked = bytes.clone();
            for (int i = 0; i < masked.length; i++) {
                int keep = Math.max(0, Math.min(8, bits - i * 8));
                masked[i] &= (byte) (0xFF00 >> keep);
            }
            return create(masked);
        }

        /** The network address of the prefix of {@code bits} bits, as text. */
        public String prefixMask(int bits) { return mask(bits).toString(); }

        /**
         * InetAddress.getByAddress accepts only 4- or 16-byte arrays and does no name lookup, so
         * null comes back only for an array of any other length.
         */
        public InetAddress getInetAddress() {
            try {
                return InetAddress.getByAddress(bytes);
            } catch (UnknownHostException e) {
                return null;
            }
        }

        /**
         * Signum 1 reads the bytes as an unsigned big-endian number, so an address starting with
         * 0x80 or more does not come out negative.
         */
        BigInteger toBigInteger() { return new BigInteger(1, bytes); }

        @Override
        public int compareTo(AgentAddress o) {
            int c = Integer.compare(bytes.length, o.bytes.length);
            return c != 0 ? c : Arrays.compareUnsigned(bytes, o.bytes);
        }
    }

    /**
     * An IP agent address: parsing and formatting of address text.
     */
    public abstract static class AgentId extends AgentAddress {
        AgentId(byte[] bytes) { super(bytes); }

        AgentId(ByteBuffer buf, int length) { super(buf, length); }

        /** Parses an IPv4 or IPv6 address literal (no name lookup); null when it is not one. */
        public static AgentId parse(String text) {
            if (text == null) return null;
            String s = text.trim();
            // Accepts bracketed IPv6 text, as written in URLs, by removing the brackets before any
            // other check.
            if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
            if (s.indexOf(':') >= 0) {
                // The character check lets only hex digits, colons and dots reach getByName, so it
                // is handed a literal and never a host name to resolve.
                if (!s.matches("[0-9A-Fa-f:.]+")) return null;
                try {
                    InetAddress addr = InetAddress.getByName(s);
                    return addr.getAddress().length == 4 ? new IpV4Address(addr.getAddress()) : new Ipv6Address(addr.getAddress());
                } catch (UnknownHostException e) {
                    return null;
                }
            }
            // Text without a colon must be a strict dotted quad; there is no fallback to other
            // forms.
            byte[] v4 = parseIpV4(s);
            return v4 == null ? null : new IpV4Address(v4);
        }

        /** The text form of an address, as the parsed address would print. */
        public static String format(InetAddress address) {
            byte[] raw = address.getAddress();
            return raw.length == 4 ? IpV4Address.format(raw) : Ipv6Address.format(raw);
        }

        /**
         * Turns the null that parseIpV4 returns for bad text into the checked exception that the
         * IpV4Address text constructor declares.
         */
        static byte[] require(byte[] bytes, String text) throws UnknownHostException {
            if (bytes == null) throw new UnknownHostException("bad IPv4 address " + text);
            return bytes;
        }

        static byte[] parseIpV4(String s) {
            // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts and is
            // then rejected because the last part is empty.
            String[] parts = s.split("\\.", -1);
            if (parts.length != 4) return null;
            byte[] out = new byte[4];
            for (int i = 0; i < 4; i++) {
                // Each part must be one to three decimal digits and at most 255; leading zeros are
                // read as decimal, so "010" becomes 10.
                if (!parts[i].matches("[0-9]{1,3}")) return null;
                int v = Integer.parseInt(parts[i]);
                if (v > 255) return null;
                out[i] = (byte) v;
            }
            return out;
        }

        /** The fewest CIDR blocks that cover lo to hi, both included; empty when lo is past hi. */
        static List<String> cidrList(AgentAddress lo, AgentAddress hi) {
            int width = lo.bytes.length * 8;
            BigInteger from = lo.toBigInteger();
            BigInteger to = hi.toBigInteger();
            List<String> out = new ArrayList<>();
            while (from.compareTo(to) <= 0) {
                // The block size is limited by how aligned from is, which is its count of trailing
                // zero bits; zero is aligned to the full width.
                int size = from.signum() == 0 ? width : from.getLowestSetBit();
                // Shrinks the block until its last address, from + 2^size - 1, does not pass to;
                // at size 0 the block is the single address from.
                while (size > 0 && from.add(BigInteger.ONE.shiftLeft(size)).subtract(BigInteger.ONE).compareTo(to) > 0) {
                    size--;
                }
                // toByteArray may add a leading sign byte or drop leading zero bytes, so the copy
                // aligns it to the right of a zeroed array of the address length.
                byte[] raw = from.toByteArray();
                byte[] addr = new byte[lo.bytes.length];
                int n = Math.min(raw.length, addr.length);
                System.arraycopy(raw, raw.length - n, addr, addr.length - n, n);
                // The suffix is the prefix length: a block of 2^size addresses in a width-bit
                // space is /(width - size).
                out.add(lo.create(addr) + "/" + (width - size));
                // After the last block from exceeds to, which ends the loop.
                from = from.add(BigInteger.ONE.shiftLeft(size));
            }
            return out;
        }
    }

    public static final class IpV4Address extends AgentId {
        public IpV4Address(ByteBuffer buf) { super(buf, 4); }

        public IpV4Address(byte[] bytes) { super(bytes); }

        public IpV4Address(String text) throws UnknownHostException {
            // Null text is treated as empty, which fails the parse, so a null argument raises
            // UnknownHostException rather than a NullPointerException.
            super(require(parseIpV4(text == null ? "" : text.trim()), text));
        }

        @Override
        AgentAddress create(byte[] bytes) { return new IpV4Address(bytes); }

        public long toLong() { return new BigInteger(1, bytes).longValue(); }

        /** The 32-bit mask of a prefix length, as an unsigned value. */
        public static long netmask(int prefix) {
            // A prefix of 24 gives 0xFFFFFF00 (4294967040). A prefix above 32 counts as 32, and 0
            // or less gives 0. The final mask drops the bits that the left shift pushes above bit
            // 31 of the long.
            return prefix <= 0 ? 0L : (0xFFFFFFFFL << (32 - Math.min(prefix, 32))) & 0xFFFFFFFFL;
        }

        public static String format(byte[] b) {
            // Each byte is masked with 0xFF so values of 128 and above print as 128..255 instead
            // of negative numbers.
            return (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF);
        }

        public static List<String> range(IpV4Address lo, IpV4Address hi) { return cidrList(lo, hi); }

        @Override
        public String toString() { return format(bytes); }
    }

    public static final class Ipv6Address extends AgentId {
        public Ipv6Address(ByteBuffer buf) { super(buf, 16); }

        public Ipv6Address(byte[] bytes) { super(bytes); }

        public Ipv6Address(String text) throws UnknownHostException {
            // Goes through AgentId.parse, so dotted IPv4 text and IPv4-mapped text both throw
            // here, because that parse yields an IpV4Address for them.
            super(parse6(text));
        }

        private static byte[] parse6(String text) throws UnknownHostException {
            AgentId id = parse(text);
            if (!(id instanceof Ipv6Address)) throw new UnknownHostException("bad IPv6 address " + text);
            return id.bytes;
        }

        @Override
        AgentAddress create(byte[] bytes) { return new Ipv6Address(bytes); }

        /** RFC 5952 text: lower case, the longest run of two or more zero groups as "::". */
        public static String format(byte[] b) {
            int[] g = new int[8];
            for (int i = 0; i < 8; i++) g[i] = ((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF);
            // bestLen starts at 1, so only runs of two or more zero groups are replaced by "::",
            // and the strict > keeps the first run when two runs are equally long.
            int bestStart = -1, bestLen = 1;
            // i jumps past each zero run and otherwise steps by one, so every zero run is measured
            // once. With 2001:db8:0:0:1:0:0:1 the first run wins and the result is
            // "2001:db8::1:0:0:1".
            for (int i = 0; i < 8; ) {
                int j = i;
                while (j < 8 && g[j] == 0) j++;
                if (j - i > bestLen) { bestStart = i; bestLen = j - i; }
                i = j == i ? i + 1 : j;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                if (i == bestStart) {
                    sb.append("::");
                    i += bestLen - 1;
                    continue;
                }
                // A colon goes before each group except the first and except right after "::", so
                // the all-zero address prints as "::" alone.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') sb.append(':');
                sb.append(Integer.toHexString(g[i]));
            }
            return sb.toString();
        }

        public static List<String> range(Ipv6Address lo, Ipv6Address hi) { return cidrList(lo, hi); }

        @Override
        public String toString() { return format(bytes); }
    }

    public static final class MacAddress extends Octets {
        /** Lower-case hex digits, as MAC addresses and payloads are printed. */
        public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

        public MacAddress(ByteBuffer buf) { super(buf, 6); }

        public MacAddress(byte[] bytes) { super(bytes); }

        /** Twelve hex digits, bare or in pairs separated by ':' or '-'. */
        public MacAddress(String text) throws ParseException {
            super(parseMac(text));
        }

        private static byte[] parseMac(String text) throws ParseException {
            String s = text == null ? "" : text.trim();
            // The separated form needs a ':' or '-' between every pair, but the two may be mixed;
            // the separators are removed and the text then goes through the same twelve-digit
            // check as the bare form.
            if (s.matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}")) s = s.replaceAll("[:-]", "");
            if (!s.matches("[0-9A-Fa-f]{12}")) throw new ParseException("bad MAC address " + text, 0);
            byte[] out = new byte[6];
            // Each pair of hex digits becomes one byte, in text order.
            for (int i = 0; i < 6; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            return out;
        }

        public boolean isBroadcast() {
            // Broadcast means all six bytes are 0xFF.
            for (byte b : bytes) if (b != (byte) 0xFF) return false;
            return true;
        }

        /**
         * The group bit, the lowest bit of the first byte, marks multicast; broadcast also has it
         * set, so it is excluded here and counts as neither multicast nor unicast.
         */
        public boolean isMulticast() { return (bytes[0] & 1) != 0 && !isBroadcast(); }

        public boolean isUnicast() { return (bytes[0] & 1) == 0; }

        public boolean isZero() {
            for (byte b : bytes) if (b != 0) return false;
            return true;
        }

        /**
         * Only the all-zero address counts as invalid.
         */
        public boolean isValid() { return !isZero(); }

        @Override
        public String toString() { return hex(bytes); }
    }

    /** A Fibre Channel address (3 bytes). */
    public static final class FcAddress extends Octets {
        public FcAddress(ByteBuffer buf) { super(buf, 3); }

        @Override
        public String toString() { return hex(bytes); }
    }

    /** An InfiniBand global identifier (16 bytes), printed as IPv6 text. */
    public static final class GidAddress extends Octets {
        public GidAddress(ByteBuffer buf) { super(buf, 16); }

        /**
         * Prints like an IPv6 address but stays unequal to an Ipv6Address with the same bytes,
         * because equals compares classes.
         */
        @Override
        public String toString() { return Ipv6Address.format(bytes); }
    }

    /**
     * A named set of groups, each a list of CIDR prefixes; an address belongs to the group of its
     * longest matching prefix.
     */
    public static final class AddressGroup {
        /**
         * Group definitions by name, shared by all threads; set replaces a whole entry at once.
         */
        private static final Map<String, AddressGroup> GROUPS = new ConcurrentHashMap<>();

        private final Ipv4PrefixTrie v4 = new Ipv4PrefixTrie();
        private final Ipv6PrefixTrie v6 = new Ipv6PrefixTrie();

        /** Defines (or, with null groups, removes) the named groups; false when a prefix is bad. */
        public static boolean set(String name, Map<String, List<String>> groups) {
            // A null map removes the name. The return is true whether or not the name was defined.
            if (groups == null) {
                GROUPS.remove(name);
                return true;
            }
            // The new group is filled completely before it is stored, so get sees either the old
            // definition or the complete new one. When a prefix is bad, false is returned and the
            // previous definition stays in place.
            AddressGroup group = new AddressGroup();
            for (Map.Entry<String, List<String>> e : groups.entrySet()) {
                for (String cidr : e.getValue()) {
                    int slash = cidr.indexOf('/');
                    AgentId addr = AgentId.parse(slash < 0 ? cidr : cidr.substring(0, slash));
                    if (addr == null) return false;
                    // A prefix without "/n" covers one address: /32 for IPv4 and /128 for IPv6.
                    int bits = addr.length() * 8;
                    if (slash >= 0) {
                        try {
                            bits = Integer.parseInt(cidr.substring(slash + 1).trim());
                        } catch (NumberFormatException ex) {
                            return false;
                        }
                        if (bits < 0 || bits > addr.length() * 8) return false;
                    }
                    // The trie is chosen by the parsed class, so IPv4-mapped IPv6 text goes into
                    // the IPv4 trie with IPv4 prefix lengths.
                    if (addr instanceof IpV4Address a) {
                        group.v4.addPrefix(a, bits, e.getKey());
                    } else {
                        group.v6.addPrefix((Ipv6Address) addr, bits, e.getKey());
                    }
                }
            }
            GROUPS.put(name, group);
            return true;
        }

        public static AddressGroup get(String name) { return name == null ? null : GROUPS.get(name); }

        /** The name of the group whose prefix matches the address most closely, or null. */
        public String lookup(AgentAddress address) {
            // Each family is looked up only in its own trie; any other kind of address has no
            // group and gives null.
            if (address instanceof IpV4Address a) return v4.lookup(a);
            if (address instanceof Ipv6Address a) return v6.lookup(a);
            return null;
        }
    }
}
