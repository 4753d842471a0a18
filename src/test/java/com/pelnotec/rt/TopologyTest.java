package com.pelnotec.rt;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnotec.rt.Records.AgentId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class TopologyTest {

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
        assertEquals(List.of("L12", "L23"), m.shortestPath(null, "s1", "s3").stream().map(LinkKey::toString).toList());
        // with only core nodes, the path goes round s2
        Map<String,Set<String>> core = Map.of("tier", Set.of("core"));
        assertEquals(List.of("L14", "L45", "L53"), m.shortestPath(core, "s1", "s3").stream().map(LinkKey::toString).toList());
        assertNull(m.shortestPath(core, "s1", "s2"));
    }

    @Test
    void linkEndsLearnedFromAgentNames() {
        Merger m = topology();
        AgentId s1 = AgentId.parse("10.0.0.1");
        AgentId s2 = AgentId.parse("10.0.0.2");
        // s2 has no agent in the topology: its interface 7 is unknown until the agent names itself
        assertNull(m.interfaceLink(s2, "7"));
        m.merge(s2, "7", "s2", "e1", 1000L);

        InterfaceLink far = m.interfaceLink(s1, "1");
        assertEquals("L12", far.linkName());
        assertEquals("p1", far.localPort());
        assertEquals("s2", far.remoteNode());
        assertEquals(s2, far.remoteAgent());
        assertEquals("7", far.remoteIfIndex());

        InterfaceLink near = m.interfaceLink(s2, "7");
        assertEquals("s1", near.remoteNode());
        assertEquals("1", near.remoteIfIndex());
        assertEquals(s2, m.agentOfNode("s2"));
        assertEquals(Set.of("s2"), m.nodesForAgent(s2));
        // an older report does not move the port
        m.merge(AgentId.parse("10.0.0.9"), "8", "s2", "e1", 500L);
        assertEquals("7", m.linkInfo("L12").ifIndex2());
    }
}
