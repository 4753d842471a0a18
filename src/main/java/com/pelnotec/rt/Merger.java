/*
 * Holds one topology, with its node and link maps as a script gave them, and maps its ports to
 * agent interfaces in both directions. The constructor builds fixed indexes from the agents and
 * ifindexes the topology states, and a graph with one vertex per node and one edge per link.
 * Later, merge and mergeOpenFlowPort fill concurrent learned maps from agent reports, each with a
 * time so that an older report loses. Every lookup tries the fixed index before the learned one,
 * and learning never overrides a stated agent or ifindex. One instance at a time is current, and
 * install replaces it whole.
 */
package com.pelnotec.rt;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.alg.shortestpath.GraphMeasurer;
import org.jgrapht.alg.shortestpath.YenKShortestPath;
import org.jgrapht.alg.spanning.KruskalMinimumSpanningTree;
import org.jgrapht.graph.AsSubgraph;
import org.jgrapht.graph.Pseudograph;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;

/**
 * The topology installed by a script (setTopology), merged with what the agents tell about
 * themselves. A node's agent and a port's ifIndex may be given in the topology; otherwise they are
 * learned from the agents: a node named like an agent's sysName belongs to that agent, its port
 * named like an interface's ifName is that interface, and a port given by datapath id and
 * OpenFlow port number is the interface that reports them.
 */
public final class Merger {

    /**
     * Numbers each Merger in creation order, from 1, so every Merger built in this process has a
     * distinct, increasing version.
     */
    private static final AtomicLong versions = new AtomicLong();
    /**
     * Volatile so a thread calling current sees the latest install without locking; it is null
     * before any install and after install(null).
     */
    private static volatile Merger current = null;

    public static Merger current() {
        return current;
    }

    /**
     * The new topology replaces the old one at once; the agents already known then tell it their
     * interface names.
     */
    public static void install(Merger merger) {
        current = merger;
        // install(null) clears the topology without notifying agents.
        if(merger != null) SflowCounterDecoder.notifyAgents(merger);
    }

    private record Iface(AgentAddress agent, String ifIndex) {}
    private record Port(String node, String port) {}
    /**
     * The report time is kept so that a report with an earlier time than the stored one is
     * ignored; see learn and merge.
     */
    private record Learned(Iface iface, long time) {}
    private record LearnedAgent(AgentAddress agent, long time) {}

    private final long version;
    /**
     * Kept as given, not copied, and handed out as is by nodes() and links().
     */
    private final Map<String,Map<String,Object>> nodes;
    private final Map<String,Map<String,Object>> links;

    // indexes built from the topology
    private final Map<String,AgentAddress> nodeAgents = new HashMap<>();
    /**
     * Several nodes may name the same agent, hence a set.
     */
    private final Map<AgentAddress,Set<String>> agentNodes = new HashMap<>();
    /**
     * Filled only for ports that have an ifindex on nodes that have an agent; if two ports name
     * one interface, ifacePorts keeps the one met last.
     */
    private final Map<Iface,Port> ifacePorts = new HashMap<>();
    private final Map<Port,Iface> portIfaces = new HashMap<>();
    /**
     * Only link ends that name a port are indexed here and in nodeLinks.
     */
    private final Map<Port,String> portLinks = new HashMap<>();
    private final Map<String,Map<String,String>> nodeLinks = new HashMap<>();
    /**
     * A pseudograph allows loops and parallel edges, so a link from a node to itself and several
     * links between the same two nodes all stay as edges.
     */
    private final Graph<String,LinkKey> graph = new Pseudograph<>(LinkKey.class);

    // learned from the agents
    private final Map<String,LearnedAgent> learnedAgents = new ConcurrentHashMap<>();
    private final Map<Port,Learned> learnedIfaces = new ConcurrentHashMap<>();
    private final Map<Iface,Port> learnedPorts = new ConcurrentHashMap<>();

    /**
     * Either map may be null. A link must name both its nodes, and a node's agent must be an
     * address; anything else throws IllegalArgumentException.
     */
    public Merger(Map<String,Map<String,Object>> links, Map<String,Map<String,Object>> nodes) {
        this.version = versions.incrementAndGet();
        this.links = links;
        this.nodes = nodes;
        if(nodes != null) {
            for(Map.Entry<String,Map<String,Object>> n : nodes.entrySet()) {
                String node = n.getKey();
                // Every listed node is a vertex, whether linked or not.
                graph.addVertex(node);
                Object agentName = n.getValue().get("agent");
                AgentAddress agent = null;
                if(agentName != null) {
                    // A null from AgentId.parse is taken as a bad agent and aborts the whole
                    // topology.
                    agent = AgentId.parse(agentName.toString());
                    if(agent == null) throw new IllegalArgumentException("bad agent " + agentName + " for node " + node);
                    nodeAgents.put(node, agent);
                    agentNodes.computeIfAbsent(agent, k -> new HashSet<>()).add(node);
                }
                Map<String,Map<String,Object>> ports = ports(n.getValue());
                // Ports of a node without a stated agent get no fixed interface; they can only be
                // learned later.
                if(agent == null || ports == null) continue;
                for(Map.Entry<String,Map<String,Object>> p : ports.entrySet()) {
                    Object ifIndex = p.getValue().get("ifindex");
                    // A port without an ifindex is left to be learned by name or by OpenFlow
                    // identity.
                    if(ifIndex == null) continue;
                    Iface iface = new Iface(agent, ifIndex.toString());
                    Port port = new Port(node, p.getKey());
                    ifacePorts.put(iface, port);
                    portIfaces.put(port, iface);
                }
            }
        }
        if(links != null) {
            for(Map.Entry<String,Map<String,Object>> l : links.entrySet()) {
                String name = l.getKey();
                Object node1 = l.getValue().get("node1");
                Object node2 = l.getValue().get("node2");
                if(node1 == null || node2 == null) throw new IllegalArgumentException("link " + name + " needs node1 and node2");
                // Nodes named only by a link still become vertices, so paths can run through them.
                graph.addVertex(node1.toString());
                graph.addVertex(node2.toString());
                graph.addEdge(node1.toString(), node2.toString(), new LinkKey(name));
                addNodeLink(node1, l.getValue().get("port1"), name);
                addNodeLink(node2, l.getValue().get("port2"), name);
            }
        }
    }

    private void addNodeLink(Object node, Object port, String link) {
        // An end without a port is in the graph but not in the port indexes, so no interface is
        // ever found for that end of the link.
        if(port == null) return;
        nodeLinks.computeIfAbsent(node.toString(), k -> new HashMap<>()).put(port.toString(), link);
        portLinks.put(new Port(node.toString(), port.toString()), link);
    }

    @SuppressWarnings("unchecked")
    private static Map<String,Map<String,Object>> ports(Map<String,Object> node) {
        // Unchecked: a "ports" value that is not a map of maps fails with ClassCastException where
        // it is used, not here.
        return node == null ? null : (Map<String,Map<String,Object>>)node.get("ports");
    }

    @SuppressWarnings("unchecked")
    private static String tag(Map<String,Object> item, String tag) {
        if(item == null || tag == null) return null;
        // Tags are a map from tag name to string value, held under the item's "tags" key.
        Map<String,String> tags = (Map<String,String>)item.get("tags");
        return tags != null ? tags.get(tag) : null;
    }

    public long version() { return version; }

    public Map<String,Map<String,Object>> nodes() { return nodes; }

    public Map<String,Map<String,Object>> links() { return links; }

    public Map<String,Object> link(String name) {
        return links != null ? links.get(name) : null;
    }

    public boolean hasNodeLinks() {
        // True when at least one link names a port at either end.
        return !nodeLinks.isEmpty();
    }

    /**
     * Every tag name used on nodes, ports and links, with the values it takes.
     */
    @SuppressWarnings("unchecked")
    public Map<String,Set<String>> tags() {
        // TreeMap and TreeSet return tag names, and each tag's values, in sorted order, with
        // repeats across items merged.
        Map<String,Set<String>> result = new TreeMap<>();
        if(nodes != null) {
            for(Map<String,Object> node : nodes.values()) {
                addTags(result, node);
                Map<String,Map<String,Object>> ports = ports(node);
                if(ports != null) for(Map<String,Object> port : ports.values()) addTags(result, port);
            }
        }
        if(links != null) for(Map<String,Object> link : links.values()) addTags(result, link);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void addTags(Map<String,Set<String>> result, Map<String,Object> item) {
        Map<String,String> tags = (Map<String,String>)item.get("tags");
        if(tags == null) return;
        for(Map.Entry<String,String> t : tags.entrySet()) {
            result.computeIfAbsent(t.getKey(), k -> new TreeSet<>()).add(t.getValue());
        }
    }

    public String nodeTag(String node, String tag) {
        return nodes != null && node != null ? tag(nodes.get(node), tag) : null;
    }

    public String portTag(String node, String port, String tag) {
        if(nodes == null || node == null || port == null) return null;
        Map<String,Map<String,Object>> ports = ports(nodes.get(node));
        return ports != null ? tag(ports.get(port), tag) : null;
    }

    public String linkTag(String link, String tag) {
        return link != null ? tag(link(link), tag) : null;
    }

    /**
     * A port's tag where the port has it, else its node's tag (the attribute: key function).
     */
    public Object merge(Object node, Object port, String attribute) {
        if(node == null) return null;
        String value = port != null ? portTag(node.toString(), port.toString(), attribute) : null;
        return value != null ? value : nodeTag(node.toString(), attribute);
    }

    public Set<String> nodeNames() {
        // The live key set of the topology's node map, or null when there are no nodes.
        return nodes != null ? nodes.keySet() : null;
    }

    public Set<String> portNames(String node) {
        Map<String,Map<String,Object>> ports = nodes != null ? ports(nodes.get(node)) : null;
        return ports != null ? ports.keySet() : null;
    }

    /**
     * Port name to link name for each linked port of the node, or null.
     */
    public Map<String,String> linksOfNode(String node) {
        return nodeLinks.get(node);
    }

    public AgentAddress agentOfNode(String node) {
        if(node == null) return null;
        // A stated agent wins; the learned one is consulted only for nodes without one, which are
        // the only nodes merge learns for.
        AgentAddress agent = nodeAgents.get(node);
        LearnedAgent learned = agent == null ? learnedAgents.get(node) : null;
        return learned != null ? learned.agent() : agent;
    }

    /**
     * The nodes the agent stands for, or null when the topology has none.
     */
    public Set<String> nodesForAgent(AgentAddress agent) {
        // Copies the stated set so that learned agents can be added without changing agentNodes,
        // then scans every learned entry; an empty result becomes null.
        Set<String> result = new HashSet<>(agentNodes.getOrDefault(agent, Collections.emptySet()));
        for(Map.Entry<String,LearnedAgent> e : learnedAgents.entrySet()) {
            if(e.getValue().agent().equals(agent)) result.add(e.getKey());
        }
        return result.isEmpty() ? null : result;
    }

    private Port port(AgentAddress agent, String ifIndex) {
        Iface iface = new Iface(agent, ifIndex);
        // Stated interfaces win over learned ones.
        Port port = ifacePorts.get(iface);
        return port != null ? port : learnedPorts.get(iface);
    }

    private Iface iface(Object node, Object port) {
        if(node == null || port == null) return null;
        Port key = new Port(node.toString(), port.toString());
        Iface iface = portIfaces.get(key);
        if(iface != null) return iface;
        Learned learned = learnedIfaces.get(key);
        return learned != null ? learned.iface() : null;
    }

    public NodeInfo interfacePort(AgentAddress agent, String ifIndex) {
        Port port = port(agent, ifIndex);
        if(port == null) return null;
        // port() yields only ports of nodes in the topology's node map, so nodes and node are
        // non-null here.
        Map<String,Object> node = nodes.get(port.node());
        Map<String,Map<String,Object>> ports = ports(node);
        Map<String,Object> p = ports != null ? ports.get(port.port()) : null;
        // The datapath id comes from the port, else from its node; the OpenFlow port number comes
        // only from the port.
        Object dpid = p != null && p.get("dpid") != null ? p.get("dpid") : node.get("dpid");
        Object ofport = p != null ? p.get("ofport") : null;
        return new NodeInfo(port.node(), port.port(), dpid != null ? dpid.toString() : null,
                ofport != null ? ofport.toString() : null);
    }

    /**
     * The agent and ifindex of a port, or null when neither the topology nor the agents gave them.
     */
    public Map<String,String> portInterface(String node, String port) {
        Iface iface = iface(node, port);
        if(iface == null) return null;
        Map<String,String> result = new HashMap<>();
        result.put("agent", iface.agent().toString());
        result.put("ifindex", iface.ifIndex());
        return result;
    }

    public InterfaceLink interfaceLink(AgentAddress agent, String ifIndex) {
        Port port = port(agent, ifIndex);
        if(port == null) return null;
        // An interface mapped to a port that no link names is not linked.
        String name = portLinks.get(port);
        if(name == null) return null;
        // portLinks is filled only from links, so the link is non-null here.
        Map<String,Object> link = links.get(name);
        // The local end is the one whose node and port are this interface's; a link from a node
        // to itself is told apart by the port.
        boolean first = port.node().equals(link.get("node1")) && port.port().equals(link.get("port1"));
        // Example: a link A:1–A:2 seen from A:2 fails the first-end test, so A:1 is the remote
        // end.
        Object remoteNode = link.get(first ? "node2" : "node1");
        Object remotePort = link.get(first ? "port2" : "port1");
        // The remote interface may be unknown; its agent and ifindex are then null, while the
        // remote node and port names are still given.
        Iface remote = iface(remoteNode, remotePort);
        return new InterfaceLink(name, port.node(), port.port(),
                remote != null ? remote.agent() : null, remote != null ? remote.ifIndex() : null,
                remoteNode != null ? remoteNode.toString() : null, remotePort != null ? remotePort.toString() : null);
    }

    public boolean interfaceLinked(AgentAddress agent, String ifIndex) {
        Port port = port(agent, ifIndex);
        // The same test as interfaceLink, without building the result.
        return port != null && portLinks.containsKey(port);
    }

    public LinkInfo linkInfo(String name) {
        Map<String,Object> link = link(name);
        if(link == null) return null;
        // Each end resolves on its own; an end without a port, or one not mapped, is null.
        Iface end1 = iface(link.get("node1"), link.get("port1"));
        Iface end2 = iface(link.get("node2"), link.get("port2"));
        return new LinkInfo(end1 != null ? end1.agent() : null, end1 != null ? end1.ifIndex() : null,
                end2 != null ? end2.agent() : null, end2 != null ? end2.ifIndex() : null);
    }

    private boolean nodeMatches(String node, ScopeSpec spec) {
        // No spec accepts every node. Otherwise the node's tag named by spec.path() must hold one
        // of the listed values, and an untagged node fails.
        if(spec == null) return true;
        String value = nodeTag(node, spec.path());
        return value != null && spec.matches().contains(value);
    }

    /**
     * A core port: an interface on a topology link. With a spec, both ends' nodes must be in the
     * scope; a link leaving the scope is an edge.
     */
    public boolean matchesDatasourceSpec(AgentAddress agent, String dataSource, ScopeSpec spec) {
        InterfaceLink link = interfaceLink(agent, dataSource);
        if(link == null) return false;
        // Without a spec, any linked interface counts; with one, a link from a node in scope to a
        // node outside it is not matched.
        return nodeMatches(link.localNode(), spec) && (spec == null || nodeMatches(link.remoteNode(), spec));
    }

    /**
     * An agent the topology holds: a node gives it as its agent, or is named like its sysName.
     */
    public boolean matchesAgentSpec(AgentAddress agent, AgentInfo info, ScopeSpec spec) {
        Set<String> agentNodes = nodesForAgent(agent);
        if(agentNodes != null) {
            // Any node of the agent, stated or learned, that is in scope is enough.
            for(String node : agentNodes) if(nodeMatches(node, spec)) return true;
        }
        String sysName = info != null ? info.getSysName() : null;
        // Fallback for an agent not learned yet: a node named like its sysName with no stated
        // agent, which merge would give to this agent.
        return sysName != null && nodes != null && nodes.containsKey(sysName)
                && !nodeAgents.containsKey(sysName) && nodeMatches(sysName, spec);
    }

    /**
     * An agent's names for one of its interfaces. A node named like sysName, with no agent of its
     * own, is the agent's; its port named like ifName, with no ifindex of its own, is the
     * interface. An older report does not replace a newer one.
     */
    public void merge(AgentAddress agent, String ifIndex, String sysName, String ifName, long time) {
        if(agent == null || sysName == null || nodes == null) return;
        Map<String,Object> node = nodes.get(sysName);
        // Nodes with a stated agent are never reassigned by reports.
        if(node == null || nodeAgents.containsKey(sysName)) return;
        LearnedAgent old = learnedAgents.get(sysName);
        // Equal times replace, so among reports with the same time the latest one wins.
        if(old != null && old.time() > time) return;
        // The node's agent is learned even when the interface part below does not apply.
        learnedAgents.put(sysName, new LearnedAgent(agent, time));
        Map<String,Map<String,Object>> ports = ports(node);
        if(ifIndex == null || ifName == null || ports == null || !ports.containsKey(ifName)) return;
        learn(new Port(sysName, ifName), new Iface(agent, ifIndex), time);
    }

    /**
     * An interface's OpenFlow datapath id and port number, matched against the ports the topology
     * gives with dpid (on the port or its node) and ofport.
     */
    public void mergeOpenFlowPort(AgentAddress agent, String ifIndex, String dpid, String ofPort, long time) {
        // Scans every port of every node, so the interface is learned for each port whose dpid and
        // ofport match; there may be several.
        if(nodes == null || dpid == null || ofPort == null) return;
        for(Map.Entry<String,Map<String,Object>> n : nodes.entrySet()) {
            Map<String,Map<String,Object>> ports = ports(n.getValue());
            if(ports == null) continue;
            for(Map.Entry<String,Map<String,Object>> p : ports.entrySet()) {
                Object portDpid = p.getValue().get("dpid") != null ? p.getValue().get("dpid") : n.getValue().get("dpid");
                // ofport is compared with String.equals, so it matches only a stored value that is
                // the same string.
                if(portDpid != null && sameDpid(portDpid.toString(), dpid) && ofPort.equals(p.getValue().get("ofport"))) {
                    learn(new Port(n.getKey(), p.getKey()), new Iface(agent, ifIndex), time);
                }
            }
        }
    }

    // datapath ids compare as numbers, whatever their hex spelling (colons, case, leading zeros)
    private static boolean sameDpid(String a, String b) {
        try {
            // Example: "00:00:00:00:00:00:00:0A" and "a" both parse to 10 and match; text that is
            // not hex of at most 16 digits falls back to a case-insensitive string compare.
            return Long.parseUnsignedLong(a.replace(":", ""), 16) == Long.parseUnsignedLong(b.replace(":", ""), 16);
        } catch(NumberFormatException e) {
            return a.equalsIgnoreCase(b);
        }
    }

    private void learn(Port port, Iface iface, long time) {
        // A port with a stated ifindex is never learned over.
        if(portIfaces.containsKey(port)) return;
        Learned old = learnedIfaces.get(port);
        if(old != null && old.time() > time) return;
        // Removing the old interface's reverse entry stops learnedPorts from still mapping that
        // interface to this port once the port has moved to another interface.
        if(old != null) learnedPorts.remove(old.iface());
        learnedIfaces.put(port, new Learned(iface, time));
        learnedPorts.put(iface, port);
    }

    /**
     * The graph of nodes and links, or with tags only the nodes that, for every tag given, hold one
     * of its values.
     */
    private Graph<String,LinkKey> graph(Map<String,Set<String>> tags) {
        // Without tags, the shared graph itself is returned, so callers must only read it.
        if(tags == null || tags.isEmpty()) return graph;
        Set<String> selected = new HashSet<>();
        for(String node : graph.vertexSet()) {
            boolean match = true;
            for(Map.Entry<String,Set<String>> t : tags.entrySet()) {
                String value = nodeTag(node, t.getKey());
                if(value == null || !t.getValue().contains(value)) {
                    match = false;
                    break;
                }
            }
            if(match) selected.add(node);
        }
        // AsSubgraph is a view holding the selected nodes and only the links with both ends among
        // them. Example: tags {site:[x,y], role:[core]} keep a node tagged site=y, role=core and
        // drop one tagged site=y with no role.
        return new AsSubgraph<>(graph, selected);
    }

    public double diameter(Map<String,Set<String>> tags) {
        Graph<String,LinkKey> g = graph(tags);
        // Every link weighs 1, so the diameter counts the links on the longest shortest path; an
        // empty selection gives 0.
        return g.vertexSet().isEmpty() ? 0 : new GraphMeasurer<>(g).getDiameter();
    }

    public List<LinkKey> shortestPath(Map<String,Set<String>> tags, String start, String end) {
        Graph<String,LinkKey> g = graph(tags);
        // An end missing from the graph, or filtered out by the tags, gives null, as does the lack
        // of any path between the ends.
        if(!g.containsVertex(start) || !g.containsVertex(end)) return null;
        GraphPath<String,LinkKey> path = DijkstraShortestPath.findPathBetween(g, start, end);
        return path != null ? path.getEdgeList() : null;
    }

    public List<GraphPath<String,LinkKey>> shortestPaths(Map<String,Set<String>> tags, String start, String end, int n) {
        Graph<String,LinkKey> g = graph(tags);
        if(!g.containsVertex(start) || !g.containsVertex(end)) return null;
        // Yen's algorithm returns up to n loopless paths, shortest first.
        return new YenKShortestPath<>(g).getPaths(start, end, n);
    }

    /**
     * The n shortest paths of at most maxHops links each.
     */
    public List<GraphPath<String,LinkKey>> shortestPaths(Map<String,Set<String>> tags, String start, String end, int n, int maxHops) {
        Graph<String,LinkKey> g = graph(tags);
        if(!g.containsVertex(start) || !g.containsVertex(end)) return null;
        // The validator admits the next link only while the path so far has fewer than maxHops
        // links: with maxHops 2, a one-link path may grow to two links, but a two-link path may
        // not.
        return new YenKShortestPath<>(g, (path, edge) -> path.getLength() < maxHops).getPaths(start, end, n);
    }

    public Set<LinkKey> spanningTree(Map<String,Set<String>> tags) {
        // On a disconnected graph Kruskal gives a spanning forest; loops never enter it, and of
        // parallel links at most one does.
        return Collections.unmodifiableSet(new KruskalMinimumSpanningTree<>(graph(tags)).getSpanningTree().getEdges());
    }
}
