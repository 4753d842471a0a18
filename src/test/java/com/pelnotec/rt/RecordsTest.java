/*
 * Tests the address records and the prefix structures built on them. It covers parsing text into
 * IPv4 or IPv6 agent ids, canonical formatting and prefix masking, MAC classification, splitting
 * an address range into CIDR blocks, and longest-prefix lookup through named address groups and
 * through an Ipv4PrefixTrie. Every test builds its own inputs, except the group test, which writes
 * the shared group named "site" and removes it again at the end.
 */
package com.pelnotec.rt;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnotec.rt.Records.AddressGroup;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.Records.MacAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RecordsTest {

    @Test
    void parsesAndFormatsIpAddresses() {
        AgentId v4 = AgentId.parse("10.1.2.3");
        assertInstanceOf(IpV4Address.class, v4);
        assertEquals("10.1.2.3", v4.toString());
        assertEquals(v4, new IpV4Address(ByteBuffer.wrap(new byte[] {10, 1, 2, 3})));
        assertEquals("10.1.0.0", v4.prefixMask(16));

        AgentId v6 = AgentId.parse("2001:DB8:0:0:1:0:0:1");
        assertInstanceOf(Ipv6Address.class, v6);
        // The text is lower case and the zero run right after db8 is collapsed to "::". The later
        // 0:0 run is the same length and stays written out.
        assertEquals("2001:db8::1:0:0:1", v6.toString());
        assertEquals("::1", AgentId.parse("::1").toString());
        assertEquals("2001:db8::", v6.prefixMask(32));
    }

    @Test
    void refusesMalformedAddresses() {
        // parse signals bad input by returning null, not by throwing. That covers an octet above
        // 255, three octets, a host name and a non-hex IPv6 group.
        assertNull(AgentId.parse("10.1.2.256"));
        assertNull(AgentId.parse("10.1.2"));
        assertNull(AgentId.parse("host.example"));
        assertNull(AgentId.parse("2001:db8::g"));
        // The constructors throw instead: Ipv6Address rejects IPv4 text, and MacAddress rejects
        // five octets.
        assertThrows(UnknownHostException.class, () -> new Ipv6Address("10.0.0.1"));
        assertThrows(ParseException.class, () -> new MacAddress("00:11:22:33:44"));
    }

    @Test
    void classifiesMacAddresses() throws ParseException {
        MacAddress mac = new MacAddress("00:0C:29-a1:B2:c3".replace('-', ':'));
        // Separators are dropped and hex is folded to lower case, so the colon form equals the
        // bare twelve-digit form.
        assertEquals("000c29a1b2c3", mac.toString());
        assertEquals(mac, new MacAddress("000c29a1b2c3"));
        assertTrue(mac.isUnicast());
        assertFalse(mac.isMulticast());
        MacAddress broadcast = new MacAddress("ffffffffffff");
        assertTrue(broadcast.isBroadcast());
        // The all-ones address counts as broadcast but not as multicast, while 01:00:5e:00:00:01
        // counts as multicast.
        assertFalse(broadcast.isMulticast());
        assertTrue(new MacAddress("01005e000001").isMulticast());
    }

    @Test
    void rangesBecomeCidrLists() throws UnknownHostException {
        // The range is cut into the largest aligned blocks: .1 alone because it is odd, .2-.3 as a
        // /31, .4-.7 as a /30, then .8 alone.
        assertEquals(List.of("10.0.0.1/32", "10.0.0.2/31", "10.0.0.4/30", "10.0.0.8/32"),
                IpV4Address.range(new IpV4Address("10.0.0.1"), new IpV4Address("10.0.0.8")));
        // The full IPv4 space collapses to a single /0, and an end below the start gives an empty
        // list.
        assertEquals(List.of("0.0.0.0/0"), IpV4Address.range(new IpV4Address("0.0.0.0"), new IpV4Address("255.255.255.255")));
        assertEquals(List.of("2001:db8::/127"), Ipv6Address.range(new Ipv6Address("2001:db8::"), new Ipv6Address("2001:db8::1")));
        assertTrue(IpV4Address.range(new IpV4Address("10.0.0.2"), new IpV4Address("10.0.0.1")).isEmpty());
    }

    @Test
    void addressGroupsMatchTheLongestPrefix() {
        // One group holds both families; set returns true when every prefix parses.
        assertTrue(AddressGroup.set("site", Map.of(
                "private", List.of("10.0.0.0/8", "fc00::/7"),
                "lab", List.of("10.1.0.0/16"))));
        AddressGroup group = AddressGroup.get("site");
        assertEquals("lab", group.lookup(AgentId.parse("10.1.2.3")));
        assertEquals("private", group.lookup(AgentId.parse("10.2.0.1")));
        assertEquals("private", group.lookup(AgentId.parse("fd00::1")));
        assertNull(group.lookup(AgentId.parse("192.0.2.1")));
        // A /33 makes set return false; a null map removes the group, so get returns null
        // afterwards.
        assertFalse(AddressGroup.set("bad", Map.of("x", List.of("10.0.0.0/33"))));
        assertTrue(AddressGroup.set("site", null));
        assertNull(AddressGroup.get("site"));
    }

    @Test
    void ipv4TrieChoosesTheLongestMatchingPrefix() throws UnknownHostException {
        Ipv4PrefixTrie trie = new Ipv4PrefixTrie(1);
        trie.addPrefix(new IpV4Address("0.0.0.0"), 0, "default");
        trie.addPrefix(new IpV4Address("192.168.0.0"), 16, "site");
        trie.addPrefix(new IpV4Address("192.168.10.0"), 24, "lan");
        assertEquals("lan", trie.lookup(new IpV4Address("192.168.10.7")));
        assertEquals("site", trie.lookup(new IpV4Address("192.168.11.7")));
        assertEquals("default", trie.lookup(new IpV4Address("8.8.8.8")));
    }
}
