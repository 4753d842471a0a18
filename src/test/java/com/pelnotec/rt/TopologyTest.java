/*
 * Builds a five-node topology from plain maps, installs it as the current Merger, and checks two
 * uses of it. The first is shortest paths between nodes, optionally limited to nodes whose tags
 * match a filter. The second is placing an sFlow agent into the topology from the host name and
 * port name it reports in counter records. Merger.install replaces global state, so each test
 * installs a fresh topology before calling Merger.current().
 */
package com.pelnotec.rt;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnotec.rt.Records.AgentId;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class TopologyTest {

    /**
     * Varargs come in pairs of port name then ifindex. A null agent or ifindex leaves that key
     * out, so s2's ports can be matched only by name.
     */
    private static Map<String,Object> node(String agent, String tier, String... portIfIndex) {
        Map<String,Object> node = new HashMap<>();
        if(agent != null) node.put("agent", agent);
        node.put("tags", Map.of("tier", tier));
        Map<String,Map<String,Object>> ports = new HashMap<>();
        for(int i = 0; i < portIfIndex.length; i += 2) {
            Map<String,Object> port = new HashMap<>();
            if(portIfIndex[i + 1] != null) port.put("ifindex", portIfIndex[i + 1]);
            ports.put(portIfIndex[i], port);
        }
        node.put("ports", ports);
        return node;
    }

    private static Map<String,Object> link(String node1, String port1, String node2, String port2) {
        // Copying into a HashMap yields a mutable map rather than the fixed one Map.of returns.
        return new HashMap<>(Map.of("node1", node1, "port1", port1, "node2", node2, "port2", port2));
    }

    // s1 - s2 - s3 is the short way, s1 - s4 - s5 - s3 the long one; s2 gives no agent
    private static Merger topology() {
        Map<String,Map<String,Object>> nodes = new HashMap<>();
        nodes.put("s1", node("10.0.0.1", "core", "p1", "1", "p2", "2"));
        nodes.put("s2", node(null, "edge", "e1", null, "e2", null));
        nodes.put("s3", node("10.0.0.3", "core", "p1", "1", "p2", "2"));
        nodes.put("s4", node("10.0.0.4", "core", "p1", "1", "p2", "2"));
        nodes.put("s5", node("10.0.0.5", "core", "p1", "1", "p2", "2"));
        Map<String,Map<String,Object>> links = new HashMap<>();
        links.put("L12", link("s1", "p1", "s2", "e1"));
        links.put("L23", link("s2", "e2", "s3", "p1"));
        links.put("L14", link("s1", "p2", "s4", "p1"));
        links.put("L45", link("s4", "p2", "s5", "p1"));
        links.put("L53", link("s5", "p2", "s3", "p2"));
        return new Merger(links, nodes);
    }

    @Test
    void shortestPathKeepsToTaggedNodes() {
        Merger.install(topology());
        Merger m = Merger.current();
        // Without a filter the two-hop path through the untagged-core node s2 wins.
        assertEquals(List.of("L12", "L23"), m.shortestPath(null, "s1", "s3").stream().map(LinkKey::toString).toList());
        // with only core nodes, the path goes round s2
        Map<String,Set<String>> core = Map.of("tier", Set.of("core"));
        // With the filter allowing only tier=core, the path avoids s2 and takes three hops.
        assertEquals(List.of("L14", "L45", "L53"), m.shortestPath(core, "s1", "s3").stream().map(LinkKey::toString).toList());
        // No allowed path reaches s2 itself, and that is reported as null rather than an empty
        // list.
        assertNull(m.shortestPath(core, "s1", "s2"));
    }

    @Test
    void recordNamesPlaceAnAgentInTheTopology() {
        Merger.install(topology());
        // SNMP off: agent 10.0.0.2 names itself s2 (host record on source 2.1) and its interface 3 e1
        ByteBuffer buf = ByteBuffer.allocate(128);
        buf.putInt(5).putInt(1).put(new byte[] {10, 0, 0, 2}).putInt(0).putInt(1).putInt(1000).putInt(2);
        // First counter sample: length 56, one record.
        buf.putInt(2).putInt(56).putInt(1).putInt(0x02000001).putInt(1);
        // Host record 2000: host name length 2 with "s2" padded to four bytes, a 16-byte zero id,
        // machine type 0, OS code 2 and an empty release string, totalling 36 bytes.
        buf.putInt(2000).putInt(36).putInt(2).put("s2".getBytes()).put(new byte[2]).putLong(0L).putLong(0L).putInt(0).putInt(2).putInt(0);
        // Second sample, source interface 3: length 28 is the 12-byte sample header plus an 8-byte
        // record header and 8 bytes of data.
        buf.putInt(2).putInt(28).putInt(1).putInt(3).putInt(1);
        // Record 1005 carries the port name "e1", padded to four bytes.
        buf.putInt(1005).putInt(8).putInt(2).put("e1".getBytes()).put(new byte[2]);
        buf.flip();
        // The sample time is passed explicitly as 1000.
        SflowCounterDecoder.decodeDatagram(SflowCounterDecoder.parseHeader(buf, InetAddress.getLoopbackAddress()), buf, 1000L);

        AgentId s2 = AgentId.parse("10.0.0.2");
        assertEquals("e1", SflowCounterDecoder.getAgent(s2).getIfName("3"));
        // With SNMP off, the agent's name comes from its host record.
        assertEquals("s2", SflowCounterDecoder.resolveAgentName(s2, "3", false));
        // Agent name s2 and ifName e1 match node s2's port e1 on L12. The far end is therefore s1,
        // port p1, with its agent and ifindex 1.
        InterfaceLink link = Merger.current().interfaceLink(s2, "3");
        assertEquals("L12", link.linkName());
        assertEquals("s1", link.remoteNode());
        assertEquals(AgentId.parse("10.0.0.1"), link.remoteAgent());
        assertEquals("1", link.remoteIfIndex());
        // L12's second end now carries the agent learned from the records.
        assertEquals(s2, Merger.current().linkInfo("L12").agent2());
    }
}
