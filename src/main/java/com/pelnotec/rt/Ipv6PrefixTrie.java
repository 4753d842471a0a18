/*
 * Maps IPv6 prefixes to strings and returns the value of the longest stored prefix covering an
 * address, walking a binary tree one address bit at a time, most significant bit first.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.Ipv6Address;

/**
 * IPv6 trie: longest-prefix match over 128-bit addresses, one node per address bit.
 */
class Ipv6PrefixTrie {
    private static final class Node {
        Node zero;
        Node one;
        String value;
    }

    private final Node root = new Node();

    /** Inserting the same prefix again overwrites the earlier value; a /0 matches every address. */
    void addPrefix(Ipv6Address ip, int prefix, String value) {
        byte[] bits = ip.getAddress();
        Node node = root;
        for (int i = 0; i < prefix; i++) {
            boolean one = bit(bits, i);
            Node next = one ? node.one : node.zero;
            if (next == null) {
                next = new Node();
                if (one) node.one = next; else node.zero = next;
            }
            node = next;
        }
        node.value = value;
    }

    String lookup(Ipv6Address ip) {
        byte[] bits = ip.getAddress();
        Node node = root;
        String best = null;
        for (int i = 0; node != null; i++) {
            // The value is checked before the bound so a /128 entry at depth 128 is still seen;
            // the break then stops before reading a 129th bit.
            if (node.value != null) best = node.value;
            if (i == 128) break;
            node = bit(bits, i) ? node.one : node.zero;
        }
        return best;
    }

    private static boolean bit(byte[] bytes, int index) {
        // index >> 3 picks the byte and 0x80 >> (index & 7) the bit in it, so bit 9 tests byte 1
        // with mask 0x40.
        return (bytes[index >> 3] & (0x80 >> (index & 7))) != 0;
    }
}
